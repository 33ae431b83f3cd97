/*
 * Holds an ink type and its colours as Android ARGB ints, built by three static factories, and
 * reads or writes itself through a DataArchiver. On store, the body goes to a temporary buffer
 * first so its byte length can be written as a 16-bit prefix ahead of it. On load, that length
 * lets the reader jump to the end of the record however much of the body it parsed. equals and
 * hashCode both use the type and the colours element by element.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.Color;

import com.zenvitec.cm.DataArchiver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * MazecJcli用のストロークのインク情報
 */
public class StrokeInk implements IStrokeInk {
	/// ストローク画像のインクの種類
	StrokeInkType _inkType;
	
	/// インクカラーの組です
	/// インクの種類によって個数とカラーの順番が変化します
	/// {PLAIN}は１色です
	/// {GRADIATION}は２色です{ startColor, endColor }
	/// {CUBIC2SURFACE}は２色です{ mainColor, subColor }
	int[] _colors;

	/* class methods */
	public static IStrokeInk strokeInkPlain(final int mainColor) {
		return new StrokeInk(StrokeInkType.PLAIN, new int[] { mainColor });
	}
	public static IStrokeInk strokeInkGradation(final int startColor, final int endColor) {
		return new StrokeInk(StrokeInkType.GRADIATION, new int[] { startColor, endColor });
	}
	public static IStrokeInk strokeInkCubic2Surface(final int mainColor, final int subColor) {
		return new StrokeInk(StrokeInkType.CUBIC2SURFACE, new int[] { mainColor, subColor });
	}
	
	/* init methods */
	protected StrokeInk(final StrokeInkType inkType, final int[] colors) {
		super();
		_inkType = inkType;
		// Cloned so that a caller changing its array afterwards does not change this ink.
		_colors = colors.clone();
	}
	
	// IStrokeInk
	/// [implements IStrokeInk getter] type
	public StrokeInkType getType() {
		return _inkType;
	}
	/// [implements IStrokeInk getter] color
	public int getColor() {
		return _colors[0];
	}
	/// [implements IStrokeInk getter] gradationStartColor
	public int getGradationStartColor() {
		return _colors[0];
	}
	/// [implements IStrokeInk getter] gradationEndColor
	public int getGradationEndColor() {
		// No type check: on a PLAIN ink the array has one element, so this and the other index-1
		// getters throw ArrayIndexOutOfBoundsException.
		return _colors[1];
	}
	/// [implements IStrokeInk getter] cubic2surfaceMainColor
	public int getCubic2SurfaceMainColor() {
		return _colors[0];
	}
	/// [implements IStrokeInk getter] cubic2surfaceSubColor
	public int getCubic2SurfaceSubColor() {
		return _colors[1];
	}
	/// [implements IStrokeInk getter] mainColor
	public int getMainColor() {
		return _colors[0];
	}
	/// [implements IStrokeInk getter] colors / count
	public int getCountOfColor() {
		return _colors.length;
	}
	/// [implements IStrokeInk getter] colors / color
	public int getColorAt(int index) {
		return _colors[index];
	}
	/// [implements IStrokeInk getter] colors / colors (EOC)
	public int[] getColors() {
		// Returns the internal array itself; writing into it changes this ink, its equality and
		// its hash code.
		return _colors;
	}
	
	// ISerializable
	/// [implements ISerializable init] with dar
	public StrokeInk(final DataArchiver dar) {
		// Set before reading so that a zero-length record leaves the type as NONE and the colours
		// null.
		_inkType = StrokeInkType.NONE;
		this.serialize(dar);
	}
	
	/// [implements ISerializable serialize] with dar
	public int serialize(final DataArchiver dar) {
		int archiveSize = 0;
		if ( dar.isStoring() == true ) {
			// The body is collected separately so its size is known before the length prefix is
			// written.
			dar.switchDataToTemporary();
			{
				dar.writeInt16(_inkType.getInt16Value());
				
				dar.writeInt16((short) _colors.length);
				for (int color: _colors) {
					// float rgba
					dar.writeFloat32(Color.red(color) / 255.0f);
					dar.writeFloat32(Color.green(color) / 255.0f);
					dar.writeFloat32(Color.blue(color) / 255.0f);
					dar.writeFloat32(Color.alpha(color) / 255.0f);
				}
			}
			ByteArrayOutputStream baos = dar.switchDataBackToMain();
			archiveSize += baos.size();
			// The returned size is the body bytes plus the bytes writeInt16 reports for the
			// prefix.
			archiveSize += dar.writeInt16((short) archiveSize);
			dar.appendData(baos);
		} else {
			int archiveLength = dar.readInt16();
			// A zero length means an empty record: nothing is read and the fields keep their
			// current values.
			if ( archiveLength == 0 ) {
				archiveSize = 0;
			} else {
				// Saved before the body so the pointer can later be set to exactly archiveLength
				// bytes past this point.
				int readPointer = dar.getReadPointer();
				{
					// valueOf returns null for a code with no matching type.
					_inkType = StrokeInkType.valueOf( dar.readInt16() );
					int count = dar.readInt16();
					if ( count > 0 ) {
						int[] colors = new int[count];
						for (int i = 0; i < count; ++i) {
							// The float is scaled, truncated and clamped to 0..255; for example
							// 0.502 gives 128, 1.2 gives 255 and -0.1 gives 0.
							int r = Math.max(0, Math.min( (int)(dar.readFloat32() * 0xFF), 0xFF));
							int g = Math.max(0, Math.min( (int)(dar.readFloat32() * 0xFF), 0xFF));
							int b = Math.max(0, Math.min( (int)(dar.readFloat32() * 0xFF), 0xFF));
							int a = Math.max(0, Math.min( (int)(dar.readFloat32() * 0xFF), 0xFF));
							// colorizing
							int color = (a << 24) | (r << 16) | (g << 8) | (b << 0); // android color
							colors[i] = color;
						}
						_colors = colors;
					} else {
						// A stored count of zero leaves no colour array at all.
						_colors = null;
					}
				}
				// Skips to the record end given by the prefix, even if the body held more than was
				// read.
				dar.setReadPointer(readPointer + archiveLength);
			}
		}
		return archiveSize;
	}
	
	// Override
	/// [implements Object / equals]
	@Override
	public boolean equals(Object other) {
		boolean isEqual;
		if ( this == other ) {
			isEqual = true;
		} else if ( (other instanceof StrokeInk) == false ) {
			isEqual = false;
		} else {
			StrokeInk another = (StrokeInk)other;
			if ( this._inkType != another._inkType ) {
				isEqual = false;
			} else if ( this._colors.length != another._colors.length ) {
				isEqual = false;
			} else {
				isEqual = true;
				for (int i = 0; i < this._colors.length; ++i) {
					if ( this._colors[i] != another._colors[i] ) {
						isEqual = false;
						break;
					}
				}
			}
		}
		return isEqual;
	}
	/// [implements Object / hashCode]
	@Override
	public int hashCode() {
		// Equal inks have the same type and element-wise equal arrays, so this yields equal hashes
		// for them.
		return _inkType.hashCode() ^ Arrays.hashCode(_colors);
	}
}
