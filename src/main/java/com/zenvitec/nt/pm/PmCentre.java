/*
 * Routes mushroom genomes to mushroom objects built by the factory, and keeps a persisted list of
 * eaten mushroom types under one user defaults key. eat either applies a mushroom and records its
 * type, or, for an antidote, hands the type to detox. medicalCheck walks the recorded types,
 * restores each from user defaults through vomit, and drops those whose detox reports removal.
 * detox does the same for one type with force set. Every path that changes the list writes it
 * back, and the key is deleted once the list is empty.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.cm.CmContext;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convenience class that centralize the poisonous mushroom instance.
 */
public class PmCentre 
{	
	/** eat a mushroom */
	public static PmPoisonousMushroom eat ( Map<String, String> genom )
	{
		// Returns null for unknown or unbuildable genomes and for antidotes; only a mushroom whose
		// eat succeeded is returned.
		PmPoisonousMushroom mushroom = PmPoisonousMushroomFactory.create(genom);

		if ( mushroom != null )
		{
			if ( mushroom.isAntidote() )
			{
				PmCentre.detox(mushroom.getType());
				return null;
			}
			else if ( mushroom.eat() )
			{
				String mushroomType = mushroom.getType();

				NtUserDefaults ud = NtUserDefaults.getInstance();

				@SuppressWarnings("unchecked")
				List<String> eatenMushrooms = (List<String>)ud.getListValue(UserDefaultsKey.TYPE_LIST);

				// The list is written back only when the type is newly added, so eating the same
				// type twice leaves a single entry.
				boolean messedUserDefaults = false;

				if ( eatenMushrooms == null )
				{
					eatenMushrooms = new ArrayList<String>();
					eatenMushrooms.add(mushroomType);
					messedUserDefaults = true;
				}
				else if (!eatenMushrooms.contains(mushroomType))
				{
					eatenMushrooms.add(mushroomType);
					messedUserDefaults = true;
				}
				if ( messedUserDefaults )
				{
					ud.setValue(UserDefaultsKey.TYPE_LIST, eatenMushrooms);
				}

				return mushroom;
			}
		}

		return null;
	}


	/** check expiration of all the mushrooms in medicine cabinet */
	public static void medicalCheck ()
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();

		@SuppressWarnings("unchecked")
		List<String> mushrooms = (List<String>)ud.getListValue(UserDefaultsKey.TYPE_LIST);
		if ( mushrooms != null )
		{
			boolean messedUserDefaults = false;
			// Walks backwards so remove(i) only shifts entries that have already been visited.
			for ( int i = mushrooms.size() - 1 ; i >= 0 ; i-- )
			{
				String mushroomType = mushrooms.get(i);
				PmPoisonousMushroom mushroom = vomit(mushroomType);
				// A type the factory can no longer build is dropped, along with any type whose
				// detox(false) reports it as expired.
				if ( mushroom == null || mushroom.detox(false) )
				{
					mushrooms.remove(i);
					messedUserDefaults = true;
				}
			}
			if ( messedUserDefaults )
			{
				if ( mushrooms.isEmpty() )
				{
					ud.removeValue(UserDefaultsKey.TYPE_LIST);
				}
				else
				{
					ud.setValue(UserDefaultsKey.TYPE_LIST, mushrooms);
				}
			}
		}
	}

	/** detox mushrooms */
	public static void detox ( String type )
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		@SuppressWarnings("unchecked")
		List<String> mushrooms = (List<String>)ud.getListValue(UserDefaultsKey.TYPE_LIST);
		if ( mushrooms != null )
		{
			boolean messedUserDefaults = false;
			// Because of the break, only the last matching entry is detoxed; if the type is
			// absent, nothing is touched, including the mushroom's own stored data.
			for ( int i = mushrooms.size() - 1 ; i >= 0 ; i-- )
			{
				if ( mushrooms.get(i).equals(type) )
				{
					PmPoisonousMushroom mushroom = vomit(type);
					if ( mushroom == null || mushroom.detox(true) )
					{
						mushrooms.remove(i);
						messedUserDefaults = true;
						break;
					}
				}
			}
			if ( messedUserDefaults )
			{
				if ( mushrooms.isEmpty() )
				{
					ud.removeValue(UserDefaultsKey.TYPE_LIST);
				}
				else
				{
					ud.setValue(UserDefaultsKey.TYPE_LIST, mushrooms);
				}
			}
		}
	}

	/** vomit a mushroom */
	public static PmPoisonousMushroom vomit ( String type )
	{
		return PmPoisonousMushroomFactory.create(type);
	}
	
	/** get the genom of the poisonous mushroom described by the extra data of a context
	 * <p>
	 * Genom format:
	 * <ul>
	 * <li><b>PMTYPE</b> : the type of poisonous mushroom</li>
	 * <li><b>PMLM</b> : the expiration day</li>
	 * <li><b>ANTIDOTE</b> : present with "true" if the mushroom is an antidote</li>
	 * </ul>
	 */
	public static HashMap<String, String> getGenom ( CmContext context )
	{
		HashMap<String, String> genome;
		// The raw cast lets the extra data be read as string pairs. The result is the mushroom's
		// re-encoded genome, so an ANTIDOTE value other than "true" does not appear in it.
		genome = PmPoisonousMushroomFactory.create((Map<String, String>)(Map)context.extraData()).genom();
		return genome;
	}
	
	public static class UserDefaultsKey
	{
		public static final String TYPE_LIST = "PMTYPLST";
	}
}
