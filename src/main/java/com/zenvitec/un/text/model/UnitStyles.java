/*
 * Bundles text-unit style settings in boxed or object fields, each of which may be null, and
 * carries them through Android Parcels and shallow clones. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order, which puts charColor last. The ruled-line
 * and border styles travel as strings that DataUtil creates and parses.
 */
package com.zenvitec.un.text.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.un.text.DataUtil;

/**
 * テキストユニット編集を行うにあたり、
 * テキストユニットのスタイル設定に使用するクラスです。
 */
public class UnitStyles implements Cloneable, Parcelable {
	/** フォント */
	public String fontFamilyName;
	/** フォントサイズ */
	public Float fontSize;
	/** 文字色 */
	public Integer charColor;
	/** 背景色 */
	public Integer bgColor;
	/** 内側余白 */
	public EdgeInsets paddingRect;
	/** 行高さ */
	public Float lineHeight;
	/** 罫線描画様式 */
	public RuledLineStyle ruledLineStyle;
	/** 囲み線描画様式 */
	public UnitBorderStyle unitBorderStyle;
	
	
	public UnitStyles() {
	}
	
	@Override
	public Object clone() 
	{
		Object o = null;
		try 
		{
			// Object.clone copies field references, so a clone shares the same EdgeInsets object
			// for paddingRect.
			o = super.clone();
		} 
		catch(CloneNotSupportedException e) 
		{
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(fontFamilyName);
		out.writeValue(fontSize);
		out.writeValue(bgColor);
		out.writeValue(paddingRect);
		out.writeValue(lineHeight);
		out.writeValue(DataUtil.createRuledLineStyleString(ruledLineStyle));
		out.writeValue(DataUtil.createTextUnitBorderStyleString(unitBorderStyle));
		out.writeValue(charColor);
	}
	
    /**
     * Android looks up this static CREATOR field to rebuild UnitStyles objects from a Parcel.
     */
    public static final Parcelable.Creator<UnitStyles> CREATOR
    	= new Parcelable.Creator<UnitStyles>() {
	    	public UnitStyles createFromParcel(Parcel in) {
	    		return new UnitStyles(in);
	    	}
	
	    	public UnitStyles[] newArray(int size) {
	    		return new UnitStyles[size];
	    	}
	    };
		
	/**
	 * Parcel から復元します。
	 * @param in 読み込み元の Parcel
	 */
	private UnitStyles(Parcel in) {
		fontFamilyName 	= (String)in.readValue(null);
		fontSize 		= (Float)in.readValue(null);
		bgColor 		= (Integer)in.readValue(null);
		// EdgeInsets is read with its own class loader so that readValue can rebuild a
		// non-platform type; the other values are strings and boxed numbers.
		paddingRect 	= (EdgeInsets)in.readValue(EdgeInsets.class.getClassLoader());
		lineHeight 		= (Float)in.readValue(null);
		ruledLineStyle 	= DataUtil.createRuledLineStyleFromString((String)in.readValue(null));
		unitBorderStyle	= DataUtil.createBorderStyleFromString((String)in.readValue(null));
		charColor		= (Integer)in.readValue(null);
	}
}
