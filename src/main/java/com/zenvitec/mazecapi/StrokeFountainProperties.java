/*
 * Holds nineteen double parameters of a pen style as an immutable value: trans, plus a stay group
 * and a run group for each of begin, end and tail, each group with a rate and a delta.
 * fountainPropertiesFromPenStyle copies them from an NtPenStyle. equals, hashCode and clone all
 * treat the nineteen fields together as the value.
 */
package com.zenvitec.mazecapi;

import com.zenvitec.nt.share.NtPenStyle;

public class StrokeFountainProperties {

	private double mTrans;
	private double mBeginStay;
	private double mBeginStayRate;
	private double mBeginStayDelta;
	private double mBeginRun;
	private double mBeginRunRate;
	private double mBeginRunDelta;
	private double mEndStay;
	private double mEndStayRate;
	private double mEndStayDelta;
	private double mEndRun;
	private double mEndRunRate;
	private double mEndRunDelta;
	private double mTailStay;
	private double mTailStayRate;
	private double mTailStayDelta;
	private double mTailRun;
	private double mTailRunRate;
	private double mTailRunDelta;
	
	public StrokeFountainProperties(double trans, double beginStay, double beginStayRate, double beginStayDelta,
			double beginRun, double beginRunRate, double beginRunDelta, 
			double endStay, double endStayRate, double endStayDelta,
			double endRun, double endRunRate, double endRunDelta,
			double tailStay, double tailStayRate, double tailStayDelta,
			double tailRun, double tailRunRate, double tailRunDelta) {
		
		this.mTrans = trans;
		this.mBeginStay = beginStay;
		this.mBeginStayRate = beginStayRate;
		this.mBeginStayDelta = beginStayDelta;
		this.mBeginRun = beginRun;
		this.mBeginRunRate = beginRunRate;
		this.mBeginRunDelta = beginRunDelta;
		this.mEndStay = endStay;
		this.mEndStayRate = endStayRate;
		this.mEndStayDelta = endStayDelta;
		this.mEndRun = endRun;
		this.mEndRunRate = endRunRate;
		this.mEndRunDelta = endRunDelta;
		this.mTailStay = tailStay;
		this.mTailStayRate = tailStayRate;
		this.mTailStayDelta = tailStayDelta;
		this.mTailRun = tailRun;
		this.mTailRunRate = tailRunRate;
		this.mTailRunDelta = tailRunDelta;
	}
	
	public double getTrans() { return this.mTrans; }
	public double getBeginStay() { return this.mBeginStay; }
	public double getBeginStayRate() { return this.mBeginStayRate; }
	public double getBeginStayDelta() { return this.mBeginStayDelta; }
	public double getBeginRun() { return this.mBeginRun; }
	public double getBeginRunRate() { return this.mBeginRunRate; }
	public double getBeginRunDelta() { return this.mBeginRunDelta; }
	public double getEndStay() { return this.mEndStay; }
	public double getEndStayRate() { return this.mEndStayRate; }
	public double getEndStayDelta() { return this.mEndStayDelta; }
	public double getEndRun() { return this.mEndRun; }
	public double getEndRunRate() { return this.mEndRunRate; }
	public double getEndRunDelta() { return this.mEndRunDelta; }
	public double getTailStay() { return this.mTailStay; }
	public double getTailStayRate() { return this.mTailStayRate; }
	public double getTailStayDelta() { return this.mTailStayDelta; }
	public double getTailRun() { return this.mTailRun; }
	public double getTailRunRate() { return this.mTailRunRate; }
	public double getTailRunDelta() { return this.mTailRunDelta; }
	
	
	/**
	 * Copies the nineteen NtPenStyle fields in constructor order; a null penStyle throws
	 * NullPointerException.
	 */
	public static StrokeFountainProperties fountainPropertiesFromPenStyle(NtPenStyle penStyle) {
		
		return new StrokeFountainProperties(
				penStyle.trans,
				penStyle.beginStay,
				penStyle.beginStayRate,
				penStyle.beginStayDelta,
				penStyle.beginRun,
				penStyle.beginRunRate,
				penStyle.beginRunDelta,
				penStyle.endStay,
				penStyle.endStayRate,
				penStyle.endStayDelta,
				penStyle.endRun,
				penStyle.endRunRate,
				penStyle.endRunDelta,
				penStyle.tailStay,
				penStyle.tailStayRate,
				penStyle.tailStayDelta,
				penStyle.tailRun,
				penStyle.tailRunRate,
				penStyle.tailRunDelta);
	}

	@Override
	public boolean equals(Object other) {
		// Null and other types fail the instanceof test; otherwise the private overload compares
		// the fields one by one.
		if (!(other instanceof StrokeFountainProperties)) {
			return false;
		}
		
		return equals((StrokeFountainProperties)other);
	}

	private boolean equals(StrokeFountainProperties other) {
		if (this == other) {
			return true;
		}
		
		if (other == null) {
			return false;
		}
		
		// Doubles are compared with !=, so 0.0 equals -0.0, and a NaN field makes two distinct
		// objects unequal even when both hold NaN.
		if((mTrans != other.mTrans)
				|| (mBeginStay != other.mBeginStay)
				|| (mBeginStayRate != other.mBeginStayRate)
				|| (mBeginStayDelta != other.mBeginStayDelta)
				|| (mBeginRun != other.mBeginRun)
				|| (mBeginRunRate != other.mBeginRunRate)
				|| (mBeginRunDelta != other.mBeginRunDelta)
				|| (mEndStay != other.mEndStay)
				|| (mEndStayRate != other.mEndStayRate)
				|| (mEndStayDelta != other.mEndStayDelta)
				|| (mEndRun != other.mEndRun)
				|| (mEndRunRate != other.mEndRunRate)
				|| (mEndRunDelta != other.mEndRunDelta)
				|| (mTailStay != other.mTailStay)
				|| (mTailStayRate != other.mTailStayRate)
				|| (mTailStayDelta != other.mTailStayDelta)
				|| (mTailRun != other.mTailRun)
				|| (mTailRunRate != other.mTailRunRate)
				|| (mTailRunDelta != other.mTailRunDelta))
		{
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// Each field becomes an int in -255..255 and the results are ORed together. Most fields
		// are multiplied by 256 first, so a trans of 0.5 gives 128; the four Delta fields are only
		// truncated, so 3.7 gives 3. Negative inputs give negative remainders whose sign bits
		// carry through the OR. Objects that are equal under equals always produce the same hash.
		return ( (int)(mTrans * 256.0) % 256 |
				(int)(mBeginStay * 256.0) % 256 |
				(int)(mBeginStayRate * 256.0) % 256 |
				(int)(mBeginStayDelta) % 256 |
				(int)(mBeginRun * 256.0) % 256 |
				(int)(mBeginRunRate * 256.0) % 256 |
				(int)(mBeginRunDelta) % 256 |
				(int)(mEndStay * 256.0) % 256 |
				(int)(mEndStayRate * 256.0) % 256 |
				(int)(mEndStayDelta) % 256 |
				(int)(mEndRun * 256.0) % 256 |
				(int)(mEndRunRate * 256.0) % 256 |
				(int)(mEndRunDelta) % 256 |
				(int)(mTailStay * 256.0) % 256 |
				(int)(mTailStayRate * 256.0) % 256 |
				(int)(mTailStayDelta) % 256 |
				(int)(mTailRun * 256.0) % 256 |
				(int)(mTailRunRate * 256.0) % 256 |
				(int)(mTailRunDelta) % 256 );
	}
	
	@Override
	public StrokeFountainProperties clone() {
		// Builds a new instance through the constructor rather than Object.clone, so Cloneable is
		// not needed; the copy equals the original unless a field is NaN.
		return new StrokeFountainProperties(mTrans, mBeginStay, mBeginStayRate, mBeginStayDelta,
				mBeginRun, mBeginRunRate, mBeginRunDelta,
				mEndStay, mEndStayRate, mEndStayDelta,
				mEndRun, mEndRunRate, mEndRunDelta,
				mTailStay, mTailStayRate, mTailStayDelta,
				mTailRun, mTailRunRate, mTailRunDelta);
	}
	
	public boolean isValid() {
		// Only trans decides validity: any nonzero value, NaN included, counts as valid.
		if(mTrans != 0) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		// Uses the default locale with three decimals, and no separator follows the bracketed
		// class name's entries, e.g. trans:0.500beginStay:1.000.
		String str = String.format("[%s] ", getClass());
		str += String.format("trans:%.03f", mTrans);
		str += String.format("beginStay:%.03f", mBeginStay);
		str += String.format("beginStayRate:%.03f", mBeginStayRate);
		str += String.format("beginStayDelta:%.03f", mBeginStayDelta);
		str += String.format("beginRun:%.03f", mBeginRun);
		str += String.format("beginRunRate:%.03f", mBeginRunRate);
		str += String.format("beginRunDelta:%.03f", mBeginRunDelta);
		str += String.format("endStay:%.03f", mEndStay);
		str += String.format("endStayRate:%.03f", mEndStayRate);
		str += String.format("endStayDelta:%.03f", mEndStayDelta);
		str += String.format("endRun:%.03f", mEndRun);
		str += String.format("endRunRate:%.03f", mEndRunRate);
		str += String.format("endRunDelta:%.03f", mEndRunDelta);
		str += String.format("tailStay:%.03f", mTailStay);
		str += String.format("tailStayRate:%.03f", mTailStayRate);
		str += String.format("tailStayDelta:%.03f", mTailStayDelta);
		str += String.format("tailRun:%.03f", mTailRun);
		str += String.format("tailRunRate:%.03f", mTailRunRate);
		str += String.format("tailRunDelta:%.03f", mTailRunDelta);
		
		return str;
	}

}
