/*
 * Mushroom that stores an expiration date under its own user defaults key and reports through
 * isMushroomEnabled whether that date is still in the future. eat, detox and the lazy first read
 * all update a static cache shared by every instance. eat and detox also tell the feature manager
 * that conditions changed.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtUserDefaults;

import java.util.Date;

/**
 * Disable browsing feature.
 */
public class PmNoBrowsingMushroom extends PmPoisonousMushroom 
{
	public static final String TYPE = "PMNOBRWS";
	
	public static final String LIMIT_DAY = "MMJPMNoBrowsingLimit";

	/**
	 * True until the stored date has been read once, or until eat or detox has set the cache.
	 */
	private static boolean sNeedCheck = true;
	private static Date sCheckedExpirationDate = null;

	public PmNoBrowsingMushroom ( )
	{
		super(PmNoBrowsingMushroom.TYPE);
	}

	@Override
	public boolean eat ( )
	{
		boolean mushEnabled = false;
		if ( isValid() )
		{
			NtUserDefaults ud = NtUserDefaults.getInstance();
			// Stores the hex string from getDateStr; an expired mushroom stores nothing, and eat
			// returns false.
			ud.setValue(PmNoBrowsingMushroom.LIMIT_DAY, getDateStr(mExpirationDate));
			sCheckedExpirationDate = mExpirationDate;
			sNeedCheck = false;
			NtFeatureManager.getInstance().notifyConditionChanged();
			mushEnabled = true;
		}
		return mushEnabled;
	}

	@Override
	public void vomit()
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		String expiredDate = ud.getStringValue(PmNoBrowsingMushroom.LIMIT_DAY);
		mExpirationDate = PmPoisonousMushroom.parseDate(expiredDate);
	}

	@Override
	public boolean detox ( boolean force )
	{
		boolean mushDisabled = false;
		if ( force || !isValid() )
		{
			NtUserDefaults ud = NtUserDefaults.getInstance();
			ud.removeValue(PmNoBrowsingMushroom.LIMIT_DAY);
			// A null cache counts as expired, so isMushroomEnabled returns false right after
			// detox.
			sCheckedExpirationDate = null;
			sNeedCheck = false;
			NtFeatureManager.getInstance().notifyConditionChanged();
			mushDisabled = true;
		}
		return mushDisabled;
	}

	/** return true if a mushroom has been eaten */
	public static boolean isMushroomEnabled()
	{
		if ( PmNoBrowsingMushroom.sNeedCheck )
		{
			PmNoBrowsingMushroom.sNeedCheck = false;
			NtUserDefaults ud = NtUserDefaults.getInstance();
			String expiredDate = ud.getStringValue(PmNoBrowsingMushroom.LIMIT_DAY);
			PmNoBrowsingMushroom.sCheckedExpirationDate = PmPoisonousMushroom.parseDate(expiredDate);
		}
		
		return !PmPoisonousMushroom.isExpired(PmNoBrowsingMushroom.sCheckedExpirationDate);
	}
}
