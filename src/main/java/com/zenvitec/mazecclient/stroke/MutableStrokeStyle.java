/*
 * Adds setters to the StrokeStyle base that write its inherited fields directly, and a bulk copy
 * that takes only the properties selected by a flag set from another style. cloneImmutable passes
 * this object to StrokeStyle.searchStyle and returns whatever that gives back. The placeholder
 * factory starts from the protected no-argument constructor and fills in a fixed set of defaults.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.Color;

import com.zenvitec.cm.ColorUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * [MazecClientLib用] 変更可能なストロークのスタイル
 */
public class MutableStrokeStyle extends StrokeStyle implements IMutableStrokeStyle 	{
	/* init methods */
	protected MutableStrokeStyle() {
		super();
	}
	public MutableStrokeStyle(final IStrokeStyle src) {
		super(src);
	}
	
	/* [implements IStrokeStyle] clone */
	public IStrokeStyle cloneImmutable() {
		return StrokeStyle.searchStyle(this);
	}
	/* [implements IMutableStrokeStyle setter] */
	public void setPenType(final StrokePenType penType) {
		_penType = penType;
	}
	public void setInk(final IStrokeInk ink) {
		_ink = ink;
	}
	public void setLineColor(final int lineColor) {
		_lineColor = lineColor;
	}
	public void setLineWidthRatio(final float lineWidthRatio) {
		_lineWidthRatio = lineWidthRatio;
	}
	/**
	 * The list is copied, so later changes to the caller's list do not reach this style; null
	 * clears the dash.
	 */
	public void setLineDash(final List<Float> lineDash_) {
		if (lineDash_ != null) {
			_lineDash = new ArrayList<Float>(lineDash_);
		} else {
			_lineDash = null;
		}
	}
	public void setCalliAngle(final float calliAngle) {
		_calliAngle = calliAngle;
	}
	public void setCalliRate(final float calliRate) {
		_calliRate = calliRate;
	}
	public void setCalliPaintType(final CalligraphyPaintType calliPaintType) {
		_calliPaintType = calliPaintType;
	}
	public void setFountainProperties(final IFountainProperties fountainProps) {
		_fountainProps = fountainProps;
	}
	/* other methods */
	/// [implements IMutableStrokeStyle]
	public void applyProperties(final IStrokeStyle src, final EnumSet<StrokeStyleOverwriteFlag> overwritePropFlags) {
		// PEN_TYPE also copies the calligraphy paint type, so the two always move together even
		// when CALLI_PAINT_TYPE is not in the set.
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.PEN_TYPE) ) {
			this.setPenType(src.getPenType());
			this.setCalliPaintType(src.getCalliPaintType());
		}
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.LINE_COLOR_RGB) ) {
			// With both colour flags the whole colour is copied; with only RGB, this style's
			// current alpha is read first and recombined with the source colour through
			// ColorUtils.colorWithAlpha.
			if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.LINE_COLOR_A) ) {
				this.setLineColor(src.getLineColor());
			} else {
				int alpha = Color.alpha(this.getLineColor());
				this.setLineColor(ColorUtils.colorWithAlpha(src.getLineColor(), alpha));
			}
		}
		// This also runs after the full copy at the RGB branch when both flags are set; with only
		// LINE_COLOR_A, the source alpha is combined with this style's own colour.
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.LINE_COLOR_A) ) {
			int alpha = Color.alpha(src.getLineColor());
			this.setLineColor(ColorUtils.colorWithAlpha(this.getLineColor(), alpha));
		}
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.LINE_WIDTH_RATIO) ) {
			this.setLineWidthRatio(src.getLineWidthRatio());
		}
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.CALLI_ANGLE) ) {
			this.setCalliAngle(src.getCalliAngle());
		}
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.CALLI_RATE) ) {
			this.setCalliRate(src.getCalliRate());
		}
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.CALLI_PAINT_TYPE) ) {
			this.setCalliPaintType(src.getCalliPaintType());
		}
		// Goes through setLineDash, so the source list is copied rather than shared.
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.LINE_DASH) ) {
			this.setLineDash(src.getLineDash());
		}
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.INK) ) {
			// The ink and fountain property objects are shared by reference with the source, not
			// copied.
			this.setInk(src.getInk());
		}
		if ( overwritePropFlags.contains(StrokeStyleOverwriteFlag.FOUNTAIN_PROPS) ) {
			this.setFountainProperties(src.getFountainProperties());
		}
	}
	
	/* class methods */
	/// プレースホルダ用インスタンスを作成して返します
	public static MutableStrokeStyle createPlaceholderInstance() {
		MutableStrokeStyle ss = new MutableStrokeStyle();
		// Color.BLACK is the opaque value 0xFF000000, so full alpha.
		ss._lineColor = Color.BLACK; // alpha=1.0
		ss._lineWidthRatio = 3.0f;
		ss._calliAngle = 45.0f;
		ss._calliRate = 0.2f;
		ss._calliPaintType = CalligraphyPaintType.DEFAULT;
		
		return ss;
	}
}
