/*
 * Carries paper and background-image settings and can be passed through an Android Parcel.
 * writeToParcel and the Parcel constructor must stay in step: image byte count and bytes, paper
 * and print sizes, layout as an int, three flags as one boolean array, preset number, URI and
 * opacity, in exactly that order.
 */
package com.zenvitec.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.cm.SizeF;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.io.ByteArrayOutputStream;

public class UiPaperSettingsParam implements Parcelable {
	public SizeF						paperSize = new SizeF();		// 用紙サイズ
	public SizeF						printSize = new SizeF();		// 印刷範囲サイズ
	public boolean						bgImageJpeg;	// 背景画像のJPEG化：false(PNG):true(JPEG)
	public Bitmap						bgImage;		// 背景画像
	public UnBGImageUnit.Style			bgImageLayout;	// 背景画像のレイアウト
	public boolean						bgImageUsed;	// 背景画像の有無：true(用いる):false(用いない)
	public boolean                      bgImageResHigh; // 背景画像の分解能設定 true（ハイレゾ）: false（ノーマル）
	public int							bgImagePresetNo;// 背景画像のプリセットID
	public String						bgImageUri;		// 背景画像のURI
	public float                        bgImageOpacity; // 背景画像の不透明度


	/**
	 * These defaults apply only here; the Parcel constructor reads every field from the stream
	 * instead, apart from first starting opacity at 1.0.
	 */
	public UiPaperSettingsParam ()
	{
		bgImageJpeg     = true;
		bgImageLayout   = UnBGImageUnit.Style.CENTER;
		bgImageUsed     = false;
		bgImageResHigh  = false;
		bgImagePresetNo = -1;
		bgImageOpacity  = 1.0f;
	}


	public UiPaperSettingsParam (Parcel in)
	{
		bgImageOpacity = 1.0f;  // default値は必ず設定する
		int size = in.readInt ();
		// A size of 0 marks no image, but the writer still puts a one-byte array in. It must be
		// read back with a one-byte buffer to keep later fields aligned, since readByteArray
		// expects the same length that was written.
		if (size>0) {
			byte[] b = new byte[size];
            in.readByteArray (b);
            bgImage = BitmapFactory.decodeByteArray (b, 0, b.length);
		} else {
			byte[] b = new byte[1];
            in.readByteArray (b);
		}
        paperSize.width = in.readFloat ();
        paperSize.height = in.readFloat ();
        printSize.width = in.readFloat ();
        printSize.height = in.readFloat ();
        bgImageLayout = UnBGImageUnit.Style.valueOf(in.readInt ());
        boolean[] val  = new boolean[3];
        in.readBooleanArray(val);
        bgImageUsed    = val[0];
        bgImageJpeg    = val[1];
        bgImageResHigh = val[2];

        bgImagePresetNo  = in.readInt ();
        bgImageUri       = in.readString ();
        bgImageOpacity   = in.readFloat();
	}

	@Override
	public void writeToParcel (Parcel out, int flg)
	{
		if (bgImage != null) {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
			// The image is always stored as PNG at quality 100, whatever bgImageJpeg says; only
			// the flag itself travels as a boolean.
			bgImage.compress (Bitmap.CompressFormat.PNG, 100, buffer);
			byte[] bb = buffer.toByteArray ();

			out.writeInt (bb.length);
            out.writeByteArray (bb);
		} else {
			byte[] b = new byte[1];
            out.writeInt (0);
            out.writeByteArray (b);
		}
        out.writeFloat (paperSize.width);
        out.writeFloat (paperSize.height);
        out.writeFloat (printSize.width);
        out.writeFloat (printSize.height);
        out.writeInt (bgImageLayout.intValue());
        // The flag order here is used, JPEG, high resolution, and it must match the indexes read
        // back in the Parcel constructor.
        boolean[] val = {bgImageUsed, bgImageJpeg, bgImageResHigh};
        out.writeBooleanArray(val);
        out.writeInt (bgImagePresetNo);
        out.writeString (bgImageUri);
        out.writeFloat(bgImageOpacity);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	public static final Parcelable.Creator<UiPaperSettingsParam> CREATOR = new Parcelable.Creator<UiPaperSettingsParam>() {
		public UiPaperSettingsParam createFromParcel(Parcel in) {
			return new UiPaperSettingsParam(in);
		}

		public UiPaperSettingsParam[] newArray(int size) {
			return new UiPaperSettingsParam[size];
		}
	};
}
