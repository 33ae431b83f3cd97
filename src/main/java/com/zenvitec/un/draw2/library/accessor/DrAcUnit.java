/*
 * Static accessors that read geometry, rotation, scale, identity and content from an
 * NtUnitController without letting a missing unit throw. Each getter logs through DrUtLogger and
 * returns a fallback when the unit is null. The numeric getters also replace any value rejected by
 * DrUtMathUtility.checkValidFloat with a fallback. Callers therefore get a usable number instead
 * of an exception, and the reference-returning getters give null.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.Map;

public class DrAcUnit {

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// common
	
	static public boolean checkUnit(NtUnitController unit) {
		// Only a null test; every accessor below repeats the same check itself, so calling this
		// first is not required.
		return	(unit != null);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// function
	
	static public float x(NtUnitController unit) {
		// 0 is returned both for a null unit and for a rejected coordinate, so callers cannot tell
		// those cases from a real x of 0; y, width and height follow the same pattern.
		float result = 0.0f;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.getX();
			if(!DrUtMathUtility.checkValidFloat(result)) {
				DrUtLogger.error(1, null);
				result = 0.0f;
			}
		}
		return result;
	}

	static public float y(NtUnitController unit) {
		float result = 0.0f;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.getY();
			if(!DrUtMathUtility.checkValidFloat(result)) {
				DrUtLogger.error(1, null);
				result = 0.0f;
			}
		}
		return result;
	}

	static public float width(NtUnitController unit) {
		float result = 0.0f;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.getWidth();
			if(!DrUtMathUtility.checkValidFloat(result)) {
				DrUtLogger.error(1, null);
				result = 0.0f;
			}
		}
		return result;
	}

	static public float height(NtUnitController unit) {
		float result = 0.0f;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.getHeight();
			if(!DrUtMathUtility.checkValidFloat(result)) {
				DrUtLogger.error(1, null);
				result = 0.0f;
			}
		}
		return result;
	}

	static public RectEx rect(NtUnitController unit) {
		// Stays null for a null unit, unlike the scalar getters, which fall back to 0.
		RectEx result = null;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			// Each component is checked on its own with its own logger code (1 to 4 in x, y,
			// width, height order), so one bad value zeroes only that component; for example x 5,
			// y 8 and a rejected width give a RectEx at (5, 8) with width 0 and the read height.
			float _x = unit.getX();
			if(!DrUtMathUtility.checkValidFloat(_x)) {
				DrUtLogger.error(1, null);
				_x = 0.0f;
			}
			float _y = unit.getY();
			if(!DrUtMathUtility.checkValidFloat(_y)) {
				DrUtLogger.error(2, null);
				_y = 0.0f;
			}
			float _width = unit.getWidth();
			if(!DrUtMathUtility.checkValidFloat(_width)) {
				DrUtLogger.error(3, null);
				_width = 0.0f;
			}
			float _height = unit.getHeight();
			if(!DrUtMathUtility.checkValidFloat(_height)) {
				DrUtLogger.error(4, null);
				_height = 0.0f;
			}
			result = new RectEx(_x, _y, _width, _height);
		}
		return result;
	}

	static public float angleInDegrees(NtUnitController unit) {
		float result = 0.0f;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			// getRotation is treated as radians: angleInRadians returns it unchanged while this
			// method converts it, and a rejected angle yields 0 degrees without conversion.
			float angle = (float) unit.getRotation();
			if(!DrUtMathUtility.checkValidFloat(angle)) {
				DrUtLogger.error(1, null);
				result = 0.0f;
			} else {
				result = DrUtMathUtility.degreeFromRadian(angle);
			}
		}
		return result;
	}

	static public float angleInRadians(NtUnitController unit) {
		float result = 0.0f;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = (float) unit.getRotation();
			if(!DrUtMathUtility.checkValidFloat(result)) {
				DrUtLogger.error(1, null);
				result = 0.0f;
			}
		}
		return result;
	}

	static public float contentScale(NtUnitController unit) {
		// The fallback is 1 rather than 0, so a caller multiplying by the scale keeps sizes
		// unchanged when the unit is missing or the value is rejected.
		float result = 1.0f;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = (float) unit.getContentScale();
			if(!DrUtMathUtility.checkValidFloat(result)) {
				DrUtLogger.error(1, null);
				result = 1.0f;
			}
		}
		return result;
	}

	static public SizeF minSize(NtUnitController unit) {
		SizeF result = null;
		if(unit == null) {
			DrUtLogger.error(0, null);
			// A fresh zero size is built for a null unit, so this path does not return null.
			result = new SizeF(0.0f, 0.0f);
		} else {
			// A rejected width or height is set to 0 directly on the object returned by
			// getMinSize, with codes 1 and 2 telling the two cases apart.
			result = unit.getMinSize();
			if(!DrUtMathUtility.checkValidFloat(result.width)) {
				DrUtLogger.error(1, null);
				result.width = 0.0f;
			}
			if(!DrUtMathUtility.checkValidFloat(result.height)) {
				DrUtLogger.error(2, null);
				result.height = 0.0f;
			}
		}
		return result;
	}

	static public String unitId(NtUnitController unit) {
		// Null for a missing unit, as with model, sprite and linkStringAtPoint.
		String result = null;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.getUnitId();
		}
		return result;
	}

	static public IModel model(NtUnitController unit) {
		IModel result = null;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.getModel();
		}
		return result;
	}

	static public Sprite sprite(NtUnitController unit) {
		Sprite result = null;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.getBaseSprite();
		}
		return result;
	}

	static public boolean focusable(NtUnitController unit) {
		boolean result = false;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.canFocus();
		}
		return result;
	}

	static public String extractText(NtUnitController unit) {
		// Starts as the empty string, so a null unit yields an empty text rather than null.
		String result = "";
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			result = unit.extractText();
		}
		return result;
	}
	
	static public String linkStringAtPoint(PointF point, NtUnitController unit) {
		String result = null;
		if(unit == null) {
			DrUtLogger.error(0, null);
		} else {
			// Hit-testing is delegated to the unit's linkHitTest with the point passed unchanged;
			// no coordinate conversion happens here.
			result = unit.linkHitTest(point);
		}
		return result;
	}

	// place Hold.
	static public Map<?, ?> makePasteboardData(Map<?, ?> obj, NtUnitController unit) {
		// Only logs on a null unit; the result is null in every case.
		if(unit == null) {
			DrUtLogger.error(0, null);
		}
		return null;
	}
}
