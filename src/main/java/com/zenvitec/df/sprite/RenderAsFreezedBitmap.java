/*
 * Draws a layer from a bitmap captured under an earlier viewport scroll and zoom (state A) while
 * the viewport may since have moved (state B). The constructor stores the inverse of A's matrix
 * and asks the turn-over mediator for a thumbnail. Each paint rebuilds B's matrix, draws the
 * thumbnail (or a white paper rectangle) under B as a background, then draws the frozen bitmap
 * with a translation and scale that carry A's screen pixels to B's. setOwner must be called before
 * paint, which reads the owner's viewport.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

class RenderAsFreezedBitmap implements Renderer {

	private Layer owner;

	private float scaleA = 1;

	private Bitmap bitmap;
	private float width, height;
	private Matrix mAi;
	private Bitmap thumbBitmap;
	private android.graphics.Paint white = new android.graphics.Paint();

	/**
	 * Creates this.
	 *
	 * @param viewport viewborad
	 * @param bitmap freezed bitmap
	 * @param width the paper width
	 * @param height the paper height
	 */
	RenderAsFreezedBitmap( Viewport viewport, Bitmap bitmap, float width, float height )
	{
		this.bitmap = bitmap;
		this.width	= width;
		this.height	= height;

		TurnOverMediator turnOver = viewport.getTurnOverMediator();

		PointF translateA = viewport.getScrollTranslate();
		scaleA = viewport.getZoomScale();

		Matrix mA = new Matrix();
		mA.preTranslate(translateA.x, translateA.y);
		mA.preScale(scaleA, scaleA);

		// Maps A's screen coordinates back to world coordinates; it is fixed at construction and
		// reused by every paint.
		mAi = Geometry.invert(mA);

		white.setColor( Color.WHITE );

		// サムネイルをリクエストします.
		// おそらく内部ではシンクロナス呼び出しになります…
		final ThumbnailRequest thumbReq = new ThumbnailRequest()
		{
			@Override
			public int relativeIndex()
			{
				return 0;
			}
			public void putSize(float width, float height)
			{
				;
			}
			public void putThumbnail(Bitmap thumbnail)
			{
				// If this callback is never called, paintThumb falls back to the white rectangle.
				thumbBitmap = thumbnail;
			}
		};
		turnOver.requestThumbnail(thumbReq);
	}

	private void paintThumb(Canvas canvas)
	{
		if( thumbBitmap == null )
			canvas.drawRect(0, 0, width, height, white);
		else
		{
			RectF thumbRect = new RectF( 0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight() );
			RectF paperRect = new RectF( 0, 0, width, height );
			Matrix m = new Matrix();
			// CENTER keeps the thumbnail's aspect ratio and centres it inside the paper rectangle.
			m.setRectToRect(thumbRect, paperRect, Matrix.ScaleToFit.CENTER);
			canvas.drawBitmap( thumbBitmap, m, null );
		}
	}

	@Override
	public void setOwner(Layer owner)
	{
		this.owner = owner;
	}

	@Override
	public void paint(CanvasContext ctx)
	{
		Viewport viewport = owner.getViewport();

		// 変換行列を生成します
		PointF translateB = viewport.getScrollTranslate();
		float scaleB = viewport.getZoomScale();

		Matrix mB = new Matrix();
		mB.preTranslate(translateB.x, translateB.y);
		mB.preScale(scaleB, scaleB);

		// ビットマップ転送座標を算出します
		PointF spOrigin = Geometry.transform(mAi, new PointF(0, 0));	// pAの物理座標系-->(ワールド)座標系に変換します
		PointF vpOrigin = Geometry.transform(mB, spOrigin);				// pAの座標系-->pBの座標系に変換します
		float tx = vpOrigin.x;
		float ty = vpOrigin.y;

		// Example: A translate (10,0) zoom 2, B translate (20,0) zoom 3. The origin maps to world
		// (-5,0), then to (5,0) under B, and scale is 1.5, so pixel p lands at 5 + 1.5p.
		float scale = scaleB / scaleA;	// pA-->pBへの倍率を算出

		Matrix m = new Matrix();
		m.preTranslate(tx, ty);
		m.preScale(scale, scale);

		// ビットマップ転送
		Canvas canvas = ctx.getCanvas();
		canvas.save();
		canvas.concat(mB);
		paintThumb( canvas );
		canvas.restore();
		// Drawn after restore because m already maps into B's screen coordinates; concatenating mB
		// again would apply B twice.
		if( bitmap != null )
			canvas.drawBitmap(bitmap, m, null);
	}

}
