package com.zenvitec.df.sprite;

import android.graphics.Bitmap;

	/**
	 * Thumbnail Request
	 */
	public interface ThumbnailRequest {
		// 相対インデックス
		public int relativeIndex();
		
		// イメージサイズの設定
		public void putSize(float width, float height);
		
		// イメージの設定
		public void putThumbnail(Bitmap b);
	}
