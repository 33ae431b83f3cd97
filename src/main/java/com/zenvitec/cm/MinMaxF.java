/*
 * Keeps a float pair and clamps values into it; only set orders the pair, while setMin and setMax
 * store values as given.
 */
package com.zenvitec.cm;

/**
 * 最小値と最大値の組. set は渡された順によらず小さい方を min にする。
 */
public class MinMaxF {
	private float _min;
	private float _max;
	
	public MinMaxF() {
		_min = 0.0f;
		_max = 0.0f;
	}
	
	public MinMaxF(float a, float b) {
		set(a, b);
	}
	
	public void set(float a, float b) {
		_min = Math.min(a, b);
		_max = Math.max(a, b);
	}
	
	public float getMin() { return _min; }
	public float getMax() { return _max; }
	public void setMin(float min) { _min = min; }
	public void setMax(float max) { _max = max; }
	
	/** value を min..max の範囲に収める. */
	public float limit(float value) {
		// Min is tested first, so an inverted pair gives min: with min 5 and max 2, limit(3)
		// returns 5.
		if (value < _min) return _min;
		if (value > _max) return _max;
		return value;
	}
}
