/*
 * Stores four float margins and moves them through a Parcel. writeToParcel writes top, left,
 * bottom, right, and CREATOR reads them back in the same order, so the two must change together.
 * The copy constructor copies all four values from another instance.
 */
package com.zenvitec.cm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 上下左右の余白 (UIEdgeInsets 相当).
 * UnitStyles が Parcel から読むため Parcelable にしている。
 */
public class EdgeInsets implements Parcelable {
	public float top;
	public float left;
	public float bottom;
	public float right;
	
	public EdgeInsets(float top, float left, float bottom, float right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
	
	/**
	 * src must not be null.
	 */
	public EdgeInsets(EdgeInsets src) {
		top = src.top;
		left = src.left;
		bottom = src.bottom;
		right = src.right;
	}
	
	public String toString() {
		return "EdgeInsets{"
				+ "top=" + top
				+ ", left=" + left
				+ ", bottom=" + bottom
				+ ", right=" + right
				+ '}';
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel below.
		dest.writeFloat(top);
		dest.writeFloat(left);
		dest.writeFloat(bottom);
		dest.writeFloat(right);
	}
	
	public static final Parcelable.Creator<EdgeInsets> CREATOR = new Parcelable.Creator<EdgeInsets>() {
		@Override
		public EdgeInsets createFromParcel(Parcel in) {
			float top = in.readFloat();
			float left = in.readFloat();
			float bottom = in.readFloat();
			float right = in.readFloat();
			return new EdgeInsets(top, left, bottom, right);
		}
		
		@Override
		public EdgeInsets[] newArray(int size) {
			return new EdgeInsets[size];
		}
	};
}
