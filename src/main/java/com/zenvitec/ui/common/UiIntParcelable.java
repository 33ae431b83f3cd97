/*
 * Wraps one int as a Parcelable. The value is written and read as a single int, so writeToParcel
 * and the Parcel constructor must stay in step.
 */
package com.zenvitec.ui.common;

import android.os.Parcel;
import android.os.Parcelable;

/**@description to Parcalable
 * 
 *
 */

public class UiIntParcelable implements Parcelable {

	public static final Parcelable.Creator<UiIntParcelable> CREATOR = new Parcelable.Creator<UiIntParcelable>() {
	
		@Override
		public UiIntParcelable createFromParcel(Parcel in) {
			return new UiIntParcelable(in);
		}

		@Override
		public UiIntParcelable[] newArray(int size) {
			return new UiIntParcelable[size];
		}
	};
	
	public int value;
	
	UiIntParcelable(int i){
		value = i;
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(value);		
	}
	
	private UiIntParcelable( Parcel in ){
		value = in.readInt();
	}

}
