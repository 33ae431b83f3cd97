/*
 * Holds a color as four float channels, alpha, red, green and blue, normally between 0 and 1, and
 * converts between that form, packed Android ARGB ints and a DataArchiver stream. Int inputs are
 * split with Color and divided by 255, and getUIColor scales the floats back the other way.
 * serialize handles both directions, choosing by the archiver's mode, and its channel order is
 * red, green, blue, alpha, not the constructor's argument order. equals compares all four floats
 * exactly.
 */
package com.zenvitec.un.text.model;

import android.graphics.Color;

import com.zenvitec.cm.DataArchiver;

/**
 * 色情報を保持するクラスです。
 */
public class ColorComponent {

	/**
	 * Fills the fields through serialize, so with a reading archiver the four channels come from
	 * the stream in red, green, blue, alpha order.
	 */
	public ColorComponent(final DataArchiver ar) {
		serialize(ar);
	}

	public ColorComponent(ColorComponent src) {
		this.alpha = src.alpha;
		this.red   = src.red;
		this.green = src.green;
		this.blue  = src.blue;
	}

	public ColorComponent(float a, float r, float g, float b) {
		this.alpha = a;
		this.red   = r;
		this.green = g;
		this.blue  = b;
	}

	public ColorComponent(int color) {
		// Each 0..255 channel is divided by 255; for example 0x80FF0000 gives alpha 128/255 ≈
		// 0.502, red 1, green 0 and blue 0.
		this.alpha = Color.alpha(color) / 255.0f;
		this.red = Color.red(color) / 255.0f;
		this.green = Color.green(color) / 255.0f;
		this.blue = Color.blue(color) / 255.0f;
	}


	@Override
	public boolean equals(Object obj) {

		boolean ret = true;
		if (this == obj) {
			ret = true;
		}
		else if (obj == null) {
			ret = false;
		}
		else if (!(obj instanceof ColorComponent)) {
			ret = false;
		}
		else {
			ColorComponent objSrc = (ColorComponent)obj;

			if (this.alpha != objSrc.alpha ||
				this.red   != objSrc.red ||
				this.green != objSrc.green ||
				this.blue  != objSrc.blue) {
				ret = false;
			}
		}

		return ret;
	}

	public void set(float a, float r, float g, float b) {
		this.alpha = a;
		this.red   = r;
		this.green = g;
		this.blue  = b;
	}

	public void set(int color) {
		this.alpha = Color.alpha(color) / 255.0f;
		this.red = Color.red(color) / 255.0f;
		this.green = Color.green(color) / 255.0f;
		this.blue = Color.blue(color) / 255.0f;
	}

	public void set(ColorComponent color) {
		this.alpha = color.alpha;
		this.red = color.red;
		this.green = color.green;
		this.blue = color.blue;
	}

	public int getUIColor() {
		// Each channel is multiplied by 255, truncated toward zero and capped at 255, so 0.5 gives
		// 127 and 1.2 gives 255.
		return Color.argb(Math.min((int)(this.alpha * 255.0f), 255),
						  Math.min((int)(this.red   * 255.0f), 255),
						  Math.min((int)(this.green * 255.0f), 255),
						  Math.min((int)(this.blue  * 255.0f), 255));
	}

	/** アルファ値 */
	public float alpha;
	/** 赤色値 */
	public float red;
	/** 緑色値 */
	public float green;
	/** 青色値 */
	public float blue;

	
	/**
	 * 色の描画アトリビュートのアーカイブ／アンアーカイブを行います。
	 */
	public int serialize(final DataArchiver ar) {

		// Sums the values writeFloat32 returns, so only storing yields a nonzero total and reading
		// returns 0.
		int totalDataSize = 0;

		if (ar.isStoring()) {

			//	赤色
			totalDataSize += ar.writeFloat32(this.red);
			//	緑色
			totalDataSize += ar.writeFloat32(this.green);
			//	青色
			totalDataSize += ar.writeFloat32(this.blue);
			//	アルファ値
			totalDataSize += ar.writeFloat32(this.alpha);
		}
		else {
			this.red    = ar.readFloat32();
			this.green  = ar.readFloat32();
			this.blue   = ar.readFloat32();
			this.alpha  = ar.readFloat32();
		}

		return totalDataSize;
	}
}
