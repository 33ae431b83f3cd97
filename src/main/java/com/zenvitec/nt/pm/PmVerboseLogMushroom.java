/*
 * Mushroom that raises the file log level for a limited time. Its expiration is not read from the
 * genome but computed as now plus a valid term, one hour by default. eat saves the expiration and
 * level name as a two-entry list under the type key and applies the level; vomit reads that list
 * back and reapplies it; detox deletes it and sets the level to 0. genom writes the level name and
 * any non-default term so the same settings can be rebuilt.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.cm.CmLog;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * verbose logger
 */
public class PmVerboseLogMushroom 
		extends PmPoisonousMushroom
{
	public static class Key extends PmPoisonousMushroom.Key
	{
		public static final String LEVEL = "Level";
		public static final String VALID_TERM = "ValidTerm";
	}
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms.
	 */
	private static final long DEFAULT_VALID_TERM = 1000 * 60 * 60 * 1; // 1h.
	public static final String TYPE = "PMVLOGMR";

	private int mLevel = 2;
	private long mValidTerm = 0;

	public PmVerboseLogMushroom ( )
	{
		super(PmVerboseLogMushroom.TYPE);
	}

	@Override
	public void initByDic ( Map<String, String> mushroomDic )
	{
		// Does not call the base initByDic, so PMLM and ANTIDOTE entries in the dictionary are
		// ignored and mAntidote stays false.
		mLevel = parseLevel(mushroomDic.get(PmVerboseLogMushroom.Key.LEVEL));
		mValidTerm = parseValidTerm(mushroomDic.get(PmVerboseLogMushroom.Key.VALID_TERM));
		// A missing, unparsable, zero or negative term falls back to the default.
		if ( mValidTerm <= 0 )
		{
			mValidTerm = PmVerboseLogMushroom.DEFAULT_VALID_TERM;
		}
		mExpirationDate = new Date(System.currentTimeMillis() + mValidTerm);
	}

	int parseLevel ( String level )
	{
		// Null or unrecognised names give 2, the same as "verbose"; matching ignores case.
		int result = 2;
		if ( level != null )
		{
			if ( level.equalsIgnoreCase("verbose") )
			{
				result = 2;
			}
			else if ( level.equalsIgnoreCase("debug") )
			{
				// debug is higher log then verbose.
				result = 3;
			}
			else if ( level.equalsIgnoreCase("error") )
			{
				result = 6;
			}
			else if ( level.equalsIgnoreCase("warn") )
			{
				result = 5;
			}
			else if ( level.equalsIgnoreCase("info" ) )
			{
				result = 4;
			}
			else if ( level.equalsIgnoreCase("assert") )
			{
				result = 7;
			}
		}
		return result;
		
	}

	String levelString ( int value )
	{
		// Values outside 2 to 7 give null.
		String s = null;
		switch ( value )
		{
			case 2:
				s = "verbose";
				break;
			case 3:
				s = "debug";
				break;
			case 6:
				s = "error";
				break;
			case 5:
				s = "warn";
				break;
			case 4:
				s = "info";
				break;
			case 7:
				s = "assert";
				break;
		}
		
		return s;
	}

	String validTermString ( long value )
	{
		// Writes a 0x prefix so that parseValidTerm's Long.decode reads it back; for example,
		// 3600000 becomes "0x36ee80".
		return String.format("0x%x", value);
	}

	long parseValidTerm  ( String str )
	{
		long validTerm = 0;
		
		if ( str != null )
		{
			try
			{
				// Long.decode also accepts decimal, "#" hex and leading-zero octal; a malformed
				// value leaves 0.
				validTerm = Long.decode(str);
			}
			catch ( Exception e )
			{

			}
		}
		
		return validTerm;
	}

	@Override
	public boolean eat ( )
	{
		boolean mushEnabled = false;
		
		if ( isValid() )
		{
			NtUserDefaults ud = NtUserDefaults.getInstance();
			@SuppressWarnings("unchecked")
			List<String> verboseLogMushr = (List<String>) 
					ud.getListValue(PmVerboseLogMushroom.TYPE);
			
			// The list just read is discarded. A new list holds the expiration at index 0 and the
			// level name at index 1, the order vomit reads back.
			verboseLogMushr = new ArrayList<String>(2);
			verboseLogMushr.add(getDateStr(mExpirationDate));
			verboseLogMushr.add(levelString(mLevel));

			ud.setValue(PmVerboseLogMushroom.TYPE, verboseLogMushr);
			CmLog.setFileLogLevel(mLevel);
			mushEnabled = true;
		}
		
		return mushEnabled;
	}
	
	@Override
	public void vomit ( )
	{
		NtUserDefaults ud = NtUserDefaults.getInstance();
		@SuppressWarnings("unchecked")
		List<String> genom = 
			(List<String>) ud.getListValue(PmVerboseLogMushroom.TYPE);
		
		// Expects the list that eat stored; its entries are decoded the same way they were
		// written.
		mExpirationDate = PmPoisonousMushroom.parseDate((String) genom.get(0));
		mLevel = parseLevel((String) genom.get(1));

		CmLog.setFileLogLevel(mLevel);
	}
	
	@Override
	public boolean detox ( boolean force )
	{
		boolean mushDisabled = false;
		if ( force || !isValid() )
		{
			NtUserDefaults ud = NtUserDefaults.getInstance();
			ud.removeValue(PmVerboseLogMushroom.TYPE);  
			CmLog.setFileLogLevel(0);
			mushDisabled = true;
		}
		return mushDisabled;
	}

	@Override
	public HashMap<String, String> genom ( )
	{
		HashMap<String, String> dic = super.genom();
		dic.put(PmVerboseLogMushroom.Key.LEVEL, levelString(mLevel));
		// The term is written only when it differs from the default, so a rebuilt mushroom still
		// gets the default through initByDic.
		if ( mValidTerm != PmVerboseLogMushroom.DEFAULT_VALID_TERM )
		{
			dic.put(PmVerboseLogMushroom.Key.VALID_TERM, validTermString(mValidTerm));
		}
		return dic;
	}
}
