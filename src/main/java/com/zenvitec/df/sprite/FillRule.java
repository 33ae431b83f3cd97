package com.zenvitec.df.sprite;

/**
 * FillRule where to fill the closed path inside or to fill around the path.
 * 
 */
public enum FillRule {
	
	EVEN_ODD {
		@Override
		android.graphics.Path.FillType toType() {
			return android.graphics.Path.FillType.EVEN_ODD;
		}
	},

	WINDING {
		@Override
		android.graphics.Path.FillType toType() {
			return android.graphics.Path.FillType.WINDING;
		}
	};
	
	abstract android.graphics.Path.FillType toType();
	
	static FillRule valueOf(android.graphics.Path.FillType t) {
		switch (t) {
		case EVEN_ODD:
			return EVEN_ODD;
		case WINDING:
			return WINDING;
		}
		// Inverse fill types fall back to EVEN_ODD.
		return EVEN_ODD;
	}
}
