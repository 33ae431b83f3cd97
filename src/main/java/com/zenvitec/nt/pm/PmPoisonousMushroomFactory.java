/*
 * Builds mushrooms from their type string by scanning a fixed table of type-to-class pairs and
 * creating the first match by reflection. One path fills the new instance from a genome dictionary
 * through initByDic; the other restores it from user defaults through vomit. Any failure,
 * including one thrown inside those calls, is logged and becomes null.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.cm.CmLog;

import java.util.Map;

/**
 * This creates poisonous mushrooms.
 */
public class PmPoisonousMushroomFactory 
{
	/** A helper which creates mushrooms of one type */
	private static class MushroomCreator
	{
		private String	mType;
		private Class<? extends PmPoisonousMushroom> mMushroomClass;

		public MushroomCreator ( String type, Class<? extends PmPoisonousMushroom> mushroomClass )
		{
			mType = type;
			mMushroomClass = mushroomClass;
		}

		public PmPoisonousMushroom create ( Map<String, String> genom )
				throws IllegalAccessException, InstantiationException
		{
            // newInstance needs a public no-argument constructor in the mushroom class.
            PmPoisonousMushroom mushroom = mMushroomClass.newInstance();
            mushroom.initByDic(genom);
            return mushroom;
        }
		
		public PmPoisonousMushroom create ( )
				throws IllegalAccessException, InstantiationException
		{
            PmPoisonousMushroom mushroom = mMushroomClass.newInstance();
            mushroom.vomit();
            return mushroom;
        }
	};
	
	/** all mushroom creators */
	private static final MushroomCreator[] mCreators = new MushroomCreator[]
	{
		new MushroomCreator(PmPurchasedProductMushroom.TYPE, PmPurchasedProductMushroom.class),	
		new MushroomCreator(PmVerboseLogMushroom.TYPE, 		PmVerboseLogMushroom.class),
		new MushroomCreator(PmNoBrowsingMushroom.TYPE, 		PmNoBrowsingMushroom.class)
	};

	/** create a poisonous mushroom with a dictionary mapping to the initial value */
	public static PmPoisonousMushroom create ( Map<String, String> mushroomDic )
	{
		// A missing PMTYPE entry leaves type null, so equals throws. The catch logs it and returns
		// null, the same result as for an unknown type.
		String		type = mushroomDic.get(PmPoisonousMushroom.Key.TYPE);
		
		try
		{
			for ( int i = 0, ci = mCreators.length ; i < ci ; i++ )
			{
				if ( type.equals(mCreators[i].mType) )
				{
					return mCreators[i].create(mushroomDic);
				}
			}
		}
		catch ( Throwable e )
		{
			CmLog.error(e, "cannot create poisonous mushroom.");
		}
		return null;
	}

	/** create a poisonous mushroom from UserDefaults */
	public static PmPoisonousMushroom create ( String type )
	{
		try
		{
			for ( int i = 0, ci = mCreators.length ; i < ci ; i++ )
			{
				if ( type.equals(mCreators[i].mType) )
				{
					// Any exception from the subclass vomit, not only reflection errors, ends in
					// the same logged null.
					return mCreators[i].create();
				}
			}
		}
		catch ( Throwable e )
		{
			CmLog.error(e, "cannot create poisonous mushroom.");
		}
		return null;
	}
}
