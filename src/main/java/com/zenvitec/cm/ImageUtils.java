/*
 * Converts Android bitmaps to in-memory Blob images and back, decodes images from Blobs, files,
 * content URIs and app resources under size limits, and reads image dimensions without decoding
 * pixels. The size-limited loaders decode twice. The first pass reads bounds only
 * (inJustDecodeBounds). A sample size is then derived from the ratio of the original size to the
 * limits, and the second pass decodes at that size. Blob creation compresses through
 * Bitmap.compress and tags the bytes with the type from getMimeType. createImageBlobFromStream
 * keeps the source bytes when their type already matches the wanted format. Most decode failures
 * are caught and returned as null.
 */
package com.zenvitec.cm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	
	/*package*/ static String getMimeType(CompressFormat format) {
		// Formats not matched below fall to the default branch and yield this empty string.
		String mimetype = "";
		
		switch (format) {
		case PNG:
			mimetype = "image/png";
			break;
		case JPEG:
			mimetype = "image/jpeg";
			break;
		case WEBP:
			mimetype = "image/webp";
			break;
		default:
			break;
		}

		return mimetype;
	}
	
	/**
	 * 	画像からBlobを生成します。
	 * 
	 * @param [in] srcbitmap		生成元画像
	 * @param [in] format			画像の圧縮形式
	 * @return						生成されたBlob
	 */
	public static Blob createBlobFromBitmap(Bitmap srcbitmap, CompressFormat format) {
		// 画像を圧縮して出力する
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// compress reports failure by returning false, and no Blob is built then.
		if (!srcbitmap.compress(format, 100, output)) {
			return null;
		}
		
		//  BLOBにする
		Blob imageblob = new Blob(output.toByteArray(), getMimeType(format));
		
		return imageblob;
	}

	/**
	 * 	画像からBlobを生成します。
	 * 
	 * @param [in] srcbitmap		生成元画像
	 * @param [in] format			画像の圧縮形式
	 * @param [in] quality			品位(0〜100)
	 * @return						生成されたBlob
	 */
	public static Blob createBlobFromBitmap(Bitmap srcbitmap, CompressFormat format, int quality) {
		// 画像を圧縮して出力する
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (!srcbitmap.compress(format, quality, output)) {
			return null;
		}
		
		//  BLOBにする
		Blob imageblob = new Blob(output.toByteArray(), getMimeType(format));
		
		return imageblob;
	}
	
	/**
	 * 画像からPNG形式のBlobを生成します。
	 * 
	 * @param [in] srcbitmap	生成元画像
	 * @return					生成されたBlob
	 */
	public static Blob createBlobFromBitmap(Bitmap srcbitmap) {
		// PNG is the format used when the caller names none.
		return createBlobFromBitmap(srcbitmap, CompressFormat.PNG);
	}
	
	public static Bitmap createCroppedBitmapFromBlob(
			Blob srcBlob,	// 画像のBlob
			Rect  cropRect,	// 切り出した画像を保存するのに必要な矩形
			int shortSide,	// 短い辺の最大幅
			int longSide	// 長い辺の最大幅
			) {

		Bitmap dstbitmap;

		try {
			// A zero limit means no downsampling, so the region is decoded at full resolution.
			// Otherwise the sample size comes from the crop rectangle, not the whole image.
			// Example: a 4000x3000 crop with shortSide 1000 and longSide 1500 gives
			// max(4000/1500=2.67, 3000/1000=3) = 3.
			if (longSide == 0 || shortSide == 0) {
				BitmapFactory.Options factoryOptions = new BitmapFactory.Options();

				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(srcBlob.getData(), 0, srcBlob.getData().length, true);
				dstbitmap = decoder.decodeRegion(cropRect, factoryOptions);
			} else {
				BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
				factoryOptions.inSampleSize = (int) Math.ceil(getBitmapScale(cropRect.width(), cropRect.height(), shortSide, longSide));

				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(srcBlob.getData(), 0, srcBlob.getData().length, true);
				dstbitmap = decoder.decodeRegion(cropRect, factoryOptions);
			}
		} catch (Exception ex) {
			dstbitmap = null;
		}

		return dstbitmap;
	}


	/**
	 * Returns how many times the image exceeds its limits, measured on the worse of the two sides,
	 * and 1.0 when it already fits. Callers pass only non-zero limits here, since float division
	 * by zero would give Infinity. Example: 800x600 with shortSide 300 and longSide 400 gives
	 * max(800/400, 600/300) = 2.0.
	 */
	public static float getBitmapScale(
			int w,			// 横方向の画素数
			int h,			// 縦方向の画素数
			int shortSide,	// 短い辺の最大幅
			int longSide	// 長い辺の最大幅
			) {
		float fScaleL = 1.0f;
		float fScaleS = 1.0f;
		
		// 元画像サイズとの比較
		int longSideOriginal = (h > w) ? h : w;
		int shortSideOriginal = (w < h) ? w : h;
		if (longSideOriginal > longSide) {
			fScaleL = (float)longSideOriginal / longSide;
		}
		if (shortSideOriginal > shortSide) {
			fScaleS =  (float)shortSideOriginal / shortSide;
		}
		
		return Math.max(fScaleL, fScaleS);
	}
	
	/**
	 * Blobからbitmapを読み込みます。
	 *
	 * @param srcBlob 画像のBlob
	 * @param shortSide 短い辺の最大幅
	 * @param longSide 長い辺の最大幅
	 * @param rSize 元画像のサイズの格納先
	 * @return 生成された画像
	 */
	public static Bitmap createBitmapFromBlob(Blob srcBlob, int shortSide, int longSide, Size rSize) {

		Bitmap dstbitmap = null;
		
		if (srcBlob == null) {
			return null;
		}

		try {
			// With a zero limit, rSize is read from the decoded bitmap. If the data cannot be
			// decoded, getWidth throws and the catch below returns null.
			if (longSide == 0 || shortSide == 0) {
				dstbitmap = BitmapFactory.decodeByteArray(srcBlob.getData(), 0, srcBlob.getData().length);
				if (rSize != null) {
					rSize.width = dstbitmap.getWidth();
					rSize.height = dstbitmap.getHeight();
				}
			}
			else {
				BitmapFactory.Options factoryOptions = new BitmapFactory.Options();

				// 元画像サイズを取得
				factoryOptions.inJustDecodeBounds = true;
				// The bounds-only pass allocates no pixels. rSize therefore receives the original
				// size, not the size after sampling.
				BitmapFactory.decodeByteArray(srcBlob.getData(), 0, srcBlob.getData().length, factoryOptions);
				if (rSize != null) {
					rSize.width = factoryOptions.outWidth;
					rSize.height = factoryOptions.outHeight;
				}
				// The flag must be cleared, or the second decode would again return bounds only
				// and no bitmap.
				factoryOptions.inJustDecodeBounds = false;
				
				// Example: a 3000x2000 source with shortSide 500 and longSide 800 gives
				// ceil(max(3.75, 4.0)) = 4.
				factoryOptions.inSampleSize = (int)Math.ceil(getBitmapScale(factoryOptions.outWidth,  factoryOptions.outHeight, shortSide, longSide));
				
				dstbitmap = BitmapFactory.decodeByteArray(srcBlob.getData(), 0, srcBlob.getData().length, factoryOptions);
			}
		} catch (Exception ex) {
			dstbitmap = null;
		}

		return dstbitmap;
	}
	
	/**
	 * ファイルからbitmapを読み込みます。
	 *
	 * @param strPath 画像ファイルまでのパス
	 * @param shortSide 短い辺の最大幅
	 * @param longSide 長い辺の最大幅
	 * @param rSize 元画像のサイズの格納先
	 * @return 生成された画像
	 */
	public static Bitmap createBitmapFromFile(String strPath, int shortSide, int longSide, Size rSize) {
		
		Bitmap dstbitmap = null;
		
		try {
			if (longSide == 0 || shortSide == 0) {
				dstbitmap = BitmapFactory.decodeFile(strPath);
				if (rSize != null) {
					rSize.width = dstbitmap.getWidth();
					rSize.height = dstbitmap.getHeight();
				}
			}
			else {
				BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
				
				// 元画像サイズを取得
				factoryOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strPath, factoryOptions);
				if (rSize != null) {
					rSize.width = factoryOptions.outWidth;
					rSize.height = factoryOptions.outHeight;
				}
				
				// 縮小サイズを算出
				int longSideOriginal = factoryOptions.outHeight > factoryOptions.outWidth ? factoryOptions.outHeight : factoryOptions.outWidth;
				int shortSideOriginal = factoryOptions.outWidth < factoryOptions.outHeight ? factoryOptions.outWidth : factoryOptions.outHeight;
				float fScaleL = 1.0f;
				float fScaleS = 1.0f;
				if (longSideOriginal > longSide) {
					fScaleL = (float) longSideOriginal / longSide;
				}
				if (shortSideOriginal > shortSide) {
					fScaleS = (float) shortSideOriginal / shortSide;
				}
				
				factoryOptions.inJustDecodeBounds = false;
				factoryOptions.inSampleSize = (int)Math.ceil(Math.max(fScaleL, fScaleS));
				
				dstbitmap = BitmapFactory.decodeFile(strPath, factoryOptions);
			}
		} catch(Exception ex) {
			dstbitmap = null;
		}
		
		return dstbitmap;
	}

	/****************************************************************
	 * ビットマップのデコード用コールバック
	 */
	private interface IBitmapDecoder {
		public abstract Bitmap decode(Options options);
	}

	/**
	 * Decodes through the callback twice, first for bounds and then for pixels, and scales the
	 * result to fit inside maxWidth x maxHeight. The aspect ratio is kept. Images smaller than the
	 * box are enlarged.
	 */
	private static Bitmap decodeBitmap(final IBitmapDecoder decoder, int maxWidth, int maxHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap decodeBmp = decoder.decode(options);
		Bitmap resizedBmp;
		// A zero dimension from the bounds pass means the source could not be read, so null is
		// returned without a second decode.
		if (options.outWidth == 0 || options.outHeight == 0) {
			resizedBmp = null;
		} else {
			float fScaleW = 1.0f;
			float fScaleH = 1.0f;
			if (options.outWidth > maxWidth) {
				fScaleW = (float) options.outWidth / maxWidth;
			}
			if (options.outHeight > maxHeight) {
				fScaleH = (float) options.outHeight / maxHeight;
			}

			options.inJustDecodeBounds = false;
			// floor is used here, not the ceil of the other loaders. This keeps the sampled bitmap
			// at or above the box, and the matrix below does the exact fit. Example: 1000x800 into
			// 300x300 gives floor(max(3.33, 2.67)) = 3.
			options.inSampleSize = (int) Math.floor(Math.max(fScaleW, fScaleH));
			decodeBmp = decoder.decode(options);
			if (decodeBmp == null) {
				resizedBmp = null;
			} else {
				// リサイズ
				int bmpWidth = decodeBmp.getWidth();
				int bmpHeight = decodeBmp.getHeight();

				fScaleW = (float) maxWidth / bmpWidth;
				fScaleH = (float) maxHeight / bmpHeight;
				// The smaller ratio makes both sides fit. Example: a 100x50 bitmap in a 300x300
				// box gives min(3, 6) = 3, so the result is 300x150.
				float ratio = Math.min(fScaleW, fScaleH);

				Matrix matrix = new Matrix();
				matrix.postScale(ratio, ratio);
				resizedBmp = Bitmap.createBitmap(decodeBmp, 0, 0, bmpWidth, bmpHeight, matrix, true);

				// リサイズした結果が異なった場合、リソースを回収
				if (!decodeBmp.equals(resizedBmp)) {
					decodeBmp.recycle();
				}
			}
		}
		return resizedBmp;
	}

	/** 
	 * ファイルから bitmap を読み込み、最大幅・最大高に収まるよう拡大縮小した画像を生成する。
	 * 
	 * @param strPath	画像ファイルまでのパス
	 * @param maxWidth	画像の最大幅
	 * @param maxHeight	画像の最大高
	 * @return 生成された画像 
	 */
	public static Bitmap createBitmapFromFile2(final String strPath, int maxWidth, int maxHeight) {
		// Both decode passes reopen the file through decodeFile with the shared options object.
		return decodeBitmap(new IBitmapDecoder() {
			@Override
			public Bitmap decode(Options options) {
				return BitmapFactory.decodeFile(strPath, options);
			}
		}, maxWidth, maxHeight);
	}
	
	/**
	 * Blobからbitmapを読み込みます。
	 *
	 * @param srcBlob 画像のBlob
	 * @param shortSide 短い辺の最大幅
	 * @param longSide 長い辺の最大幅
	 * @return 生成された画像
	 */
	public static BitmapEx createBitmapExFromBlob(Blob srcBlob, int shortSide, int longSide) {

		BitmapEx    dstbitmapEx = null;
		Size		size = new Size();
		// The Size is filled by createBitmapFromBlob with the original, unsampled dimensions.
		Bitmap		dstbitmap = createBitmapFromBlob(srcBlob, shortSide, longSide, size);
				
		if (dstbitmap != null) {
			dstbitmapEx = new BitmapEx(dstbitmap, size);
			// addRef is called once on the new object before it is returned.
			dstbitmapEx.addRef();
		}

		return dstbitmapEx;
	}
	
	/**
	 * Blob画像のサイズを返します。
	 *
	 * @param srcBlob 画像ファイルのBlob
	 * @return 画像のサイズ
	 */
	public static Size getBitmapSizeFromBlob(Blob srcBlob) {

		// null is returned for a null Blob or when the bounds pass throws. Otherwise the size
		// holds whatever the bounds pass reported.
		Size		dstSize = null;
		
		try {
			if (srcBlob != null) {
				BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
				
				factoryOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(srcBlob.getData(), 0, srcBlob.getData().length, factoryOptions);
				
				dstSize = new Size(factoryOptions.outWidth, factoryOptions.outHeight);
			}
		}
		catch(Exception ex) {
		}
		
		return dstSize;
	}

	/**
	 * URI画像のサイズを返します。
	 *
	 * @param context Context
	 * @param imageUri 画像のUri
	 * @return 画像のサイズ
	 */
	public static SizeF getBitmapSizeFromUri(Context context, Uri imageUri) {
		SizeF imageSize;
		try {
			ContentResolver contetRsolver = context.getContentResolver();
			InputStream instream = contetRsolver.openInputStream(imageUri);

			// 画像サイズを取得する為、読み込みはしない
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			Rect outPadding = new Rect();
			// Only the bounds are read. The stream opened here is closed afterwards.
			try {
				// Only the header is read. The stream is closed even when decoding throws, and any
				// error, such as an unopenable URI, is logged and gives null.
				BitmapFactory.decodeStream(instream, outPadding, options);
			} finally {
				if (instream != null) {
					instream.close();
				}
			}

			// サイズ取得
			imageSize = new SizeF(options.outWidth, options.outHeight);

		} catch (Exception e) {
			CmLog.error(e);
			imageSize = null;
		}

		return imageSize;
	}
	
	/**
	 * URIから読み込んだ画像からBlobを生成します。
	 * 
	 * @param [in] context		Context
	 * @param [in] uri			読み込み元URI
	 * @param [in] format		画像の圧縮形式
	 * @return					生成されたBlob
	 */
	public static Blob createImageBlobFromUri(Context context, Uri uri, CompressFormat format) {
		
		Blob imageBlob = null;
		InputStream inStream = null;
		try {
			final ContentResolver resolver =  context.getContentResolver();
			inStream = resolver.openInputStream(uri);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			final Rect outPadding = new Rect();
			// This first pass only learns outMimeType. It consumes the stream, so the URI is
			// opened again below for the real read.
			BitmapFactory.decodeStream(inStream, outPadding, options);
			inStream.close();
			// Clearing the reference after close keeps the finally block from closing this first
			// stream a second time. The second stream is the one closed there.
			inStream = null;
			
			inStream = resolver.openInputStream(uri);
			imageBlob = createImageBlobFromStream(inStream, options.outMimeType, format);
		}
		catch (Exception e) {
			CmLog.error(e);
			imageBlob = null;
		}
		finally {
			if (inStream != null) {
				try {
					inStream.close();
				}
				catch (IOException e) {
					CmLog.error(e);
				}
			}
		}
		
		return imageBlob;
	}
	
	/**
	 * Stremから読み込んだ画像からBlobを生成します。
	 * 外部で指定されたMimetypeに応じて内部で指定されたフォーマットに変換する
	 * 
	 * @param [in] inStream		読み込み元ストリーム
	 * @param [in] outMimeType	読み込む画像のMIMEタイプ
	 * @param [in] compFormat	画像の圧縮形式
	 * @return					生成されたBlob
	 */
	public static Blob createImageBlobFromStream(InputStream inStream, String outMimeType, CompressFormat compFormat) {
		Blob imageBlob;

		// mimetypeと実フォーマットの合致チェック
		boolean bConvert = true;
		// With no target format, PNG and JPEG are kept as they are and any other type is
		// converted. The conversion then uses PNG.
		if (compFormat == null) {
			// PNG,JPEG以外の形式は変換が必要
			if (outMimeType.equalsIgnoreCase("image/png") || outMimeType.equalsIgnoreCase("image/jpeg")) {
				bConvert = false;
			}
		}
		else {
			if (outMimeType.equalsIgnoreCase(ImageUtils.getMimeType(compFormat))) {
				bConvert = false;
			}
		}

		if (bConvert == false) {
			// 変換の必要がない場合
			imageBlob = new Blob(CmUtils.loadStreamInBuffer(inStream), outMimeType);
		}
		else {
			final Bitmap bm = BitmapFactory.decodeStream(inStream);
			// Re-encoding uses default quality 100, PNG when compFormat is null. The decoded
			// bitmap is recycled once the bytes are in the Blob.
			imageBlob = (compFormat == null) ? createBlobFromBitmap(bm) : createBlobFromBitmap(bm,  compFormat);
			bm.recycle();
		}

		return imageBlob;
	}
	
	public static boolean saveBitmapToImageFile(Bitmap bitmap, File file, CompressFormat Format, int quality) {
		FileOutputStream fileOutputStream = null;
		boolean bRet = false;
		try {
			fileOutputStream = new FileOutputStream(file);
			// The result is compress's own success flag. An unopenable file is logged and gives
			// false, and the stream is closed in every case.
			bRet = bitmap.compress(Format, quality, fileOutputStream);
		}
		catch (FileNotFoundException e) {
			CmLog.error(e);
		}
		finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				}
				catch (IOException e) {
					CmLog.error(e);
				}
			}
		}
		return bRet;
	}
	
	public static Bitmap loadAssetBitmap(int resId) {
		// Resources come from the application context, so no Context parameter is needed.
		final Resources res = CmUtils.getApplicationContext().getResources();
		return BitmapFactory.decodeResource(res, resId);
	}
	
	public static Bitmap loadAssetBitmap(final int resId, int maxWidth, int maxHeight) {
		// The sized variant reuses decodeBitmap's two-pass fit with a callback that decodes the
		// resource.
		return decodeBitmap(new IBitmapDecoder() {
			@Override
			public Bitmap decode(Options options) {
				final Resources res = CmUtils.getApplicationContext().getResources();
				return BitmapFactory.decodeResource(res, resId, options);
			}
		}, maxWidth, maxHeight);
	}
}
