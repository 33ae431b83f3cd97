/*
 * Mushroom that persists a purchased product's expiration date and reports through
 * isMushroomEnabled whether it is still in the future. eat writes the date and primes a public
 * static cache, and detox removes the date and clears the cache. isMushroomEnabled reads user
 * defaults only while sNeedCheck is set, and trusts the cache after that.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.nt.NtUserDefaults;

import java.util.Date;
import java.util.HashMap;

/**
 * Mushroom which keeps the expiration date of a purchased product.
 */
public class PmPurchasedProductMushroom extends PmPoisonousMushroom 
{
	public static final String TYPE = "PMPCDPD";
	
	/**
	 * Same string as PmPoisonousMushroom.Key.EXPIRATION_DAY, so the genome key and the user
	 * defaults key coincide.
	 */
	public static final String LIMIT_DAY = "PMLM";
	
	/** whether the expiration date needs to be re-read from user defaults */
	public static boolean sNeedCheck = true;
	
	/** the cached expiration date */
	public static Date sCheckedExpirationDate = null;

	public PmPurchasedProductMushroom ( )
	{
		super(PmPurchasedProductMushroom.TYPE);
	}

	/** eat a mushroom */
	public boolean eat ( )
	{
		boolean mushEnabled = false;
		// An already expired mushroom is neither stored nor cached, and eat returns false.
		if ( isValid() )
		{
			NtUserDefaults ud = NtUserDefaults.getInstance();
			ud.setValue(PmPurchasedProductMushroom.LIMIT_DAY, getDateStr(mExpirationDate));
			sCheckedExpirationDate = mExpirationDate;
			sNeedCheck = false;
			mushEnabled = true;
		}
		return mushEnabled;
	}

	/** vomit a mushroom from user defaults */
	public void vomit ( )
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		String expiredDate = ud.getStringValue(PmPurchasedProductMushroom.LIMIT_DAY);
		mExpirationDate = PmPoisonousMushroom.parseDate(expiredDate);
	}
	
	/** detox a mushroom */
	public boolean detox ( boolean force )
	{
		boolean mushDisabled = false;
		
		// With force false, a date that is still valid is kept and false is returned, which leaves
		// the type in PmCentre's list.
		if ( force || !isValid() )
		{		
			NtUserDefaults ud = NtUserDefaults.getInstance();
			ud.removeValue(PmPurchasedProductMushroom.LIMIT_DAY);
			sCheckedExpirationDate = null;
			sNeedCheck = false;
			mushDisabled = true;
		}
			
		return mushDisabled;
	}

	/** return the dictionary composed of the data members of this instance */
	public HashMap<String, String> genom ( )
	{
		// Adds nothing to the base genome.
		HashMap<String, String> dic = super.genom();
		return dic;
	}

	/** return true if a mushroom has been eaten */
	public static boolean isMushroomEnabled()
	{
		if ( PmPurchasedProductMushroom.sNeedCheck )
		{
			// Cleared before reading, so a missing or unreadable value is not retried; the cache
			// stays null, which means not enabled.
			PmPurchasedProductMushroom.sNeedCheck = false;
			NtUserDefaults ud = NtUserDefaults.getInstance();
			String expiredDate = ud.getStringValue(PmPurchasedProductMushroom.LIMIT_DAY);
			PmPurchasedProductMushroom.sCheckedExpirationDate = PmPoisonousMushroom.parseDate(expiredDate);
		}
		
		return !PmPoisonousMushroom.isExpired(PmPurchasedProductMushroom.sCheckedExpirationDate);
	}
}
