/*
 * Holds the drawing settings of one stroke: pen type, ink, line color, width ratio, dash pattern,
 * calligraphy settings and fountain-pen properties, all filled through setters after a no-argument
 * constructor. Equality and hashing treat two styles with the same settings as one value, so
 * identical styles can be shared. The calligraphy angle, rate and paint type take part only when
 * the pen type is the calligraphy constant and are ignored for every other pen type.
 */
package com.zenvitec.mazecapi;

/**
 * ストロークスタイル<br>
 * ペンタイプ、インク、線の太さなど、ペンの情報を保持する 
 */    
public class StrokeStyle {
	private int _penType;
	private StrokeInk _ink;
	private int _lineColor;
	private float _lineWidthRatio;
	/**
	 * Null means no dash pattern; the setter stores a copy of the array it is given, while the
	 * getter returns the stored array itself.
	 */
	private float[] _lineDash = null;
	private float _calliAngle;
	private float _calliRate;
	private int _calliPaintType;
	private StrokeFountainProperties _fountainProps;
	
	public StrokeStyle() {		
	}
	
	/**
	 * ペンタイプを取得します。
	 *
	 * @return ペンタイプ
	 */
	public int getPenType() {
		return _penType;
	}

	/**
	 * ペンタイプを設定します。
	 *
	 * @param penType ペンタイプ
	 */
	public void setPenType(int penType) {
		_penType = penType;
	}
	
	/**
	 * ストロークインク情報を取得します。
	 *
	 * @return ストロークインク情報
	 */
	public StrokeInk getInk() {
		return _ink;
	}

	/**
	 * ストロークインク情報を設定します。
	 *
	 * @param ink ストロークインク情報
	 */
	public void setInk(StrokeInk ink) {
		_ink = ink;
	}

	/**
	 * 線の色を取得します。
	 *
	 * @return 線の色
	 */
	public int getLineColor() {
		return _lineColor;
	}

	/**
	 * 線の色を設定します。
	 *
	 * @param color 線の色
	 */
	public void setLineColor(int color) {
		_lineColor = color;
	}

	/**
	 * 基準幅に対する線幅の割合を取得します。
	 *
	 * @return 基準幅に対する線幅の割合を返す
	 */
	public float getLineWidthRatio() {
		return _lineWidthRatio;
	}
	
	/**
	 * 基準幅に対する線幅の割合を設定します。
	 *
	 * @param ratio 基準幅に対する線幅の割合
	 */
	public void setLineWidthRatio(float ratio) {
		_lineWidthRatio = ratio;
	}

	/**
	 * 線の種類を取得します。
	 *
	 * @return 線の種類を返す
	 */
	public float[] getLineDash() {
		return _lineDash;
	}

	/**
	 * 線の種類を設定します。
	 *
	 * @param patterns 線の種類
	 */
	public void setLineDash(float[] patterns) {
		// Copying keeps later edits to the caller's array from changing this style after it has
		// been placed in a hash set.
		_lineDash = patterns != null ? patterns.clone() : patterns;
	}

	/**
	 * カリグラフィペンの場合のペンの角度を取得します。
	 *
	 * @return カリグラフィペンの場合のペンの角度を返す
	 */
	public float getCalliAngle() {
		return _calliAngle;
	}

	/**
	 * カリグラフィペンの場合のペンの角度を設定します。
	 *
	 * @param angle カリグラフィペンの場合のペンの角度
	 */
	public void setCalliAngle(float angle) {
		_calliAngle = angle;
	}

	/**
	 * カリグラフィペンの場合の横線に対する縦線の比率を取得します。
	 *
	 * @return カリグラフィペンの場合の横線に対する縦線の比率を返す
	 */
	public float getCalliRate() {
		return _calliRate;
	}

	/**
	 * カリグラフィペンの場合の横線に対する縦線の比率を設定します。
	 *
	 * @param rate カリグラフィペンの場合の横線に対する縦線の比率
	 */
	public void setCalliRate(float rate) {
		_calliRate = rate;
	}

	/**
	 * カリグラフィペンの場合の塗り種別を取得します。
	 *
	 * @return カリグラフィペンの場合の塗り種別を返す
	 */
	public int getCalliPaintType() {
		return _calliPaintType;
	}

	/**
	 * カリグラフィペンの場合の塗り種別を設定します。
	 *
	 * @param calliPaintType カリグラフィペンの場合の塗り種別
	 */
	public void setCalliPaintType(int calliPaintType) {
		_calliPaintType = calliPaintType;
	}

	/**
	 * 万年筆ペンの場合のプロパティを取得します。
	 *
	 * @return 万年筆ペンの場合のプロパティを返す
	 */
	public StrokeFountainProperties getFountainProperties() {
		return _fountainProps;
	}

	/**
	 * 万年筆ペンの場合のプロパティを設定します。
	 *
	 * @param fountainProps 万年筆ペンの場合のプロパティ
	 */
	public void setFountainProperties(StrokeFountainProperties fountainProps) {
		_fountainProps = fountainProps;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof StrokeStyle)) { return false; }
		StrokeStyle ss = (StrokeStyle)o;

		if (_penType != ss._penType) { return false; }
		if (_ink != ss._ink) {
			if (_ink == null || ss._ink == null) {
				return false;				
			}
			else {
				if (!_ink.equals(ss._ink)) {
					return false;
				}
			}
		}
		if (_lineColor != ss._lineColor) { return false; }
		if (_lineWidthRatio != ss._lineWidthRatio) { return false; }
		if (_lineDash != ss._lineDash) {
			if (_lineDash == null || ss._lineDash == null) {
				return false;
			}
			else {
				int n = _lineDash.length;
				if (n != ss._lineDash.length) {
					return false;
				}
				else {
					for (int i = 0; i < n; i++) {
						if (_lineDash[i] != ss._lineDash[i]) {
							return false;
						}
					}
				}
			}
		}
		// Calligraphy fields are compared only for the calligraphy pen type, so two standard-pen
		// styles that differ only in a leftover angle or rate are still equal.
		if (_penType == StrokeStyleConstants.PEN_TYPE_CALLIGRAPHY) {
			if (_calliAngle != ss._calliAngle) { return false; }
			if (_calliRate != ss._calliRate) { return false; }
			if (_calliPaintType != ss._calliPaintType) { return false; }
		}
		// Same null handling as for the ink: both null or the same object pass, a single null
		// fails, and otherwise the properties' own equals decides.
		if (_fountainProps != ss._fountainProps) {
			if (_fountainProps == null || ss._fountainProps == null) {
				return false;
			}
			else {
				if (!_fountainProps.equals(ss._fountainProps)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Float-valued fields are added into one double and hashed once, while the integer fields
		// and the hash codes of the ink and fountain properties are XORed into the result.
		double sum = 0;
		int hash = _penType;
		if (_ink != null) {
			hash ^= _ink.hashCode();
		}
		hash ^= _lineColor;
		sum += _lineWidthRatio;
		if (_lineDash != null) {
			for (float d : _lineDash) {
				sum += d;
			}
		}
		// Kept in step with equals: calligraphy values contribute only when equals would compare
		// them, so equal styles keep equal hashes.
		if (_penType == StrokeStyleConstants.PEN_TYPE_CALLIGRAPHY) {
			sum += _calliAngle;
			sum += _calliRate;
			hash ^= _calliPaintType;
		}
		if (_fountainProps != null) {
			hash ^= _fountainProps.hashCode();
		}
		// Example: a width ratio of 1.0 and dash {4, 2} on a standard pen give a sum of 7.0, whose
		// Double hash code is XORed with the pen type, line color and ink hash.
		hash ^= Double.valueOf(sum).hashCode();
		return hash;
	}
}
