/*
 * Wraps an Android bitmap together with the size of the source it was made from and an optional
 * crop rectangle, and reference-counts it. addRef and release adjust the count, and once it drops
 * to zero, release recycles the bitmap and then tells the listener.
 */
package com.zenvitec.cm;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class BitmapEx implements ISharedResource {
	public interface IOnReleased {
		void onReleased(BitmapEx resource);
	}
	
	private Bitmap _bitmap;
	private Size _orgSize;
	private IOnReleased _released;
	private int _refCount;
	
	public Rect _cropRect;
	public String clientData;
	
	public BitmapEx(Bitmap bitmap, Size orgSize) {
		_bitmap = bitmap;
		_orgSize = new Size(orgSize);
		_cropRect = null;
	}
	
	// Keeps a copy of the crop rectangle.
	public BitmapEx(Bitmap bitmap, Size orgSize, Rect cropRect) {
		this(bitmap, orgSize);
		_cropRect = new Rect(cropRect);
	}
	
	public void setOnReleasedListener(IOnReleased listener) {
		_released = listener;
	}
	
	public Bitmap getBitmap() {
		return _bitmap;
	}
	
	/**
	 * This is the scale of the held bitmap against the source. A 500-pixel-wide bitmap of a
	 * 2000-pixel-wide source gives 0.25.
	 */
	public float getRatioX() {
		return (float)_bitmap.getWidth() / _orgSize.width;
	}
	
	public float getRatioY() {
		return (float)_bitmap.getHeight() / _orgSize.height;
	}
	
	public int getOrgWidth() {
		return _orgSize.width;
	}
	
	public int getOrgHeight() {
		return _orgSize.height;
	}
	
	public boolean isCropped() {
		return _cropRect != null;
	}
	
	public Rect getCropRect() {
		return _cropRect;
	}
	
	public void addRef() {
		_refCount++;
	}
	
	public void release() {
		_refCount--;
		
		// The count starts at zero, so one release with no prior addRef already discards the
		// bitmap.
		if (_refCount <= 0) {
			// when discard failed, do not call onReleased.
			if (discard() && _released != null) {
				_released.onReleased(this);
			}
		}
	}

	public boolean discard() {
		boolean result = false;
		if (_bitmap != null) {
			_bitmap.recycle();
			_bitmap = null;
			result = true;
		}
		return result;
	}
}
