/*
 * Package-private tuning constants that DrUtReducer's factory methods copy into each new
 * LineReducer and CurveInterpolator; the private constructor keeps the class from being created.
 */
package com.zenvitec.un.draw2.library.utility.reducer;

public class DrUtReducerSettings {

	static final float HEADING_NOISE_FACTOR = 2.0F;
	static final float CONTINUOUS_NOISE_FACTOR = 0.0F;
	static final float TAILING_NOISE_FACTOR = 2.0F;
	static final float LINEAR_THRESHOLD = 0.03F;
	static final float LINEAR_CANCEL_THRESHOLD = 0.03F;
	static final float CURVED_LIMIT_ANGLE = 67.89F;
	static final float CURVE_PRIORITY = 4.0F;
	static final float MINIMUM_LINE_LENGTH = 0.0F;
	static final int INFLECT_ALGORITHM = 0;
	static final float THETA = 75.0F;
	static final float LEAVE_FACTOR = 4.0F;
	static final float ECCENTRICITY = 20.0F;
	
	private DrUtReducerSettings(){}
	
}
