/*
 * Base of all mushrooms: it holds the type, expiration date and antidote flag, fills them from a
 * string dictionary, and turns them back into one with genom. Dates are encoded as hex strings.
 * Subclasses decide where eat stores a mushroom, how vomit restores it and how detox removes it.
 * Callers use isValid to decide whether eating may proceed.
 */
package com.zenvitec.nt.pm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The PoisonousMushroom class is an abstract expression of 
 * certain thing which unlock special feature. 
 * It is expired with a given limit date. 
 * A mushroom is stored in user defaults by {@code eat}, restored by {@code vomit}
 * and removed by {@code detox}.
 */
public abstract class PmPoisonousMushroom 
{
	/** the base nano100 time for 1970-01-01T00:00:00Z */
	private static long NANO100_TIME_19700101 = 621355968000000000L;


	/**
	 * Keys in mushroom dictionary
	 */
	public static class Key 
	{
		public static final String TYPE = "PMTYPE";
		public static final String ANTIDOTE = "ANTIDOTE";
		public static final String EXPIRATION_DAY = "PMLM";
	}
	
	/**
	 * Types of poisonous mushrooms
	 */
	public static class Type
	{		
		/**
		 * Same string as PmPurchasedProductMushroom.TYPE.
		 */
		public static String PURCHASED_PRODUCT = "PMPCDPD";
	}
	
	/** The type id of this mushroom. */
	protected String mType;
	
	/** The date limit for this mushroom. */
	protected Date mExpirationDate;

	/** whether this mushroom should be removed from medicine cabinet */
	protected boolean mAntidote;
	
	public PmPoisonousMushroom ( String type )
	{
		mType = type;
		mExpirationDate = null;
		mAntidote = false;
	}

	/** initialize mushroom by dictionary */
	public void initByDic ( Map<String, String> mushroomDic )
	{
		String expiredDate = mushroomDic.get(PmPoisonousMushroom.Key.EXPIRATION_DAY);
		mExpirationDate = parseDate(expiredDate);

		String antidote = mushroomDic.get(PmPoisonousMushroom.Key.ANTIDOTE);
		// Only the exact, case-sensitive string "true" sets the flag; any other value or a missing
		// entry leaves it false.
		mAntidote = ( antidote != null && antidote.equals("true") );
	}

	/** returns type of poisonous mushroom */
	public String getType ( )
	{
		return mType;
	}
	
	/** returns true if this mushroom is a antidote */
	public boolean isAntidote ( )
	{
		return mAntidote;
	}

	/** returns true if the mushroom is not expired */
	public boolean isValid ( )
	{
		return !isExpired(mExpirationDate);
	}


	/** eat the mushroom and store it in user defaults */
	public abstract boolean eat ( );

	/** vomit a mushroom from user defaults */
	public abstract void vomit ( );

	/** 
	 * detox a mushroom
	 * @param force if {@code true}, then detox a mushroom from user defaults regardless
	 * of whether it has expired. 
	 * @return true if we detoxed a mushroom
	 */
	public abstract boolean detox ( boolean force );


	protected static boolean isExpired ( Date expirationDay )
	{
		// A null date counts as expired, and so does a date equal to the current millisecond.
		return ( expirationDay == null || (expirationDay.getTime() <= (new Date()).getTime() ) );
	}

	public HashMap<String, String> genom ( )
	{
		HashMap<String, String> dic = new HashMap<String, String>();

		dic.put(PmPoisonousMushroom.Key.TYPE, mType);
		dic.put(PmPoisonousMushroom.Key.EXPIRATION_DAY, getDateStr(mExpirationDate));
		if ( mAntidote )
		{
			dic.put(PmPoisonousMushroom.Key.ANTIDOTE, "true");
		}
		return dic;
	}

	public static String getDateStr ( Date dateTime )
	{
		// dateTime must be non-null. With getTime() of 1 the value is 10000 plus the base, written
		// as lowercase hex without a prefix.
		long dayInNano100Time = dateTime.getTime() * 10000 + NANO100_TIME_19700101;
		return String.format("%1$x", dayInNano100Time);
	}

	public static Date parseDate ( String expiredDate )
	{
		Date date = null;
		if ( expiredDate != null )
		{
			try
			{
				// The "0x" prefix makes Long.decode read the stored hex. A malformed string is
				// swallowed and yields null, which isExpired treats as expired.
				long day = Long.decode("0x" + expiredDate);
                day -= PmPoisonousMushroom.NANO100_TIME_19700101;
                // Reverses getDateStr; the division drops any sub-millisecond remainder.
                day /= 10000;
				date = new Date(day);
			}
			catch ( Exception e )
			{

			}
		}
		return date;
	}

}
