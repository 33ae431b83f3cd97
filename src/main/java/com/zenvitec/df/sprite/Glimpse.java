/*
 * Draws the neighbouring pages' thumbnails beside the current page, so they slide in as the view
 * scrolls horizontally, and reports whether one has been pulled far enough to turn to. The
 * constructor keeps only the thumbnails the mediator accepts. setOwner then runs connect, which
 * records the scroll position and the outer page edges. paint shifts those edges by the scroll
 * moved since then, and required tests them against pivots.
 */
package com.zenvitec.df.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Paints thumbnails of the previous and next pages beside the current one.
 */
public class Glimpse implements Renderer {
	/**
	 * Static, so setGlimpseMargin changes the margins for every instance; paint and required read
	 * them on each call.
	 */
	static float FIT_WIDTH_MARGIN = 20;
	static float FIT_HEIGHT_MARGIN = 70;
	
	private static final android.graphics.Paint white = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG|android.graphics.Paint.FILTER_BITMAP_FLAG); 

	private Thumb prevThumb, nextThumb;
	private Layer owner;
	private float prevRight;
	private float nextLeft;
	private float prevX, beginTx;
	private float nextX;
	
	public static void setGlimpseMargin(float marginWidth, float marginHeight) {
		FIT_WIDTH_MARGIN = marginWidth;
		FIT_HEIGHT_MARGIN = marginHeight;
	}
	
	Glimpse(TurnOverMediator turnOver) {
		white.setColor(Color.WHITE);
		white.setStyle(android.graphics.Paint.Style.FILL);
				
		Thumb prevThumb = new Thumb() {
			@Override
			public int relativeIndex() {
				return -1;
			}
		};
		if (turnOver.requestThumbnail(prevThumb)) {
			this.prevThumb = prevThumb;
		}
		
		Thumb nextThumb = new Thumb() {
			@Override
			public int relativeIndex() {
				return 1;
			}
		};
		if (turnOver.requestThumbnail(nextThumb)) {
			this.nextThumb = nextThumb;
		}
	}
	
	private Viewport getViewport() {
		return (owner != null) ? owner.getViewport() : null;
	}
	
	/**
	 * The stage rectangle is placed at the current scroll and grown by the scrollable margin. The
	 * next thumbnail starts at whichever is further right, that rectangle or the layer bounds; the
	 * previous one ends at whichever is further left. For a stage width of 800 with margins of 20
	 * and bounds 0..800, nextLeft is 820 and prevRight is -20.
	 */
	private void connect() {
		Viewport viewport = getViewport();
		RectF bounds = owner.getBounds();
		PointF translate = viewport.getScrollTranslate();
		beginTx = translate.x;
		
		Stage stage = viewport.getStage();
		float width, height;
		width = stage.getWidth();
		height = stage.getHeight();
		
		RectF rect = new RectF(0,0,width,height);
		rect.offset(translate.x, translate.y);
		RectF margin = viewport.getScrollableMargin();
		rect = Geometry.inflate(rect, margin);
		
		nextLeft = bounds.right < rect.right ? rect.right : bounds.right;
		prevRight = rect.left < bounds.left ? rect.left : bounds.left;
		
		prevX = prevRight;
		nextX = nextLeft;
		
		// give page size to thumbnails
		if (prevThumb != null) {
			prevThumb.putSize(width, height);
		}
		if (nextThumb != null) {
			nextThumb.putSize(width, height);
		}
	}
	
	private void disconnect() {
		
	}
	
	private void paint(Canvas canvas) {
		Viewport viewport = getViewport();
		PointF translate = viewport.getScrollTranslate();
		
		// Scrolling from translate.x 0 to -300 moves nextX from 820 to 520.
		float dx = translate.x-beginTx;
		
		nextX = nextLeft+dx;
		prevX = prevRight+dx;
		
		Point size = owner.getSize();
		int vw = size.x;
		int vh = size.y;
	
		RectF fitMargin = new RectF(FIT_WIDTH_MARGIN,FIT_HEIGHT_MARGIN,FIT_WIDTH_MARGIN,FIT_HEIGHT_MARGIN);
		RectF boxRect = Geometry.deflate(new RectF(0,0,vw,vh), fitMargin);
	
		// paint prev sprite
		if (prevThumb != null) {
			RectF viewRect = new RectF(prevX-vw, 0, prevX, vh);
			canvas.save();
			canvas.translate(viewRect.left, 0);
			prevThumb.paint(canvas, boxRect);
			canvas.restore();
		}
		
		// paint next sprite
		if (nextThumb != null) {
			RectF viewRect = new RectF(nextX, 0, nextX+vw, vh);
			canvas.save();
			canvas.translate(viewRect.left, 0);
			nextThumb.paint(canvas, boxRect);
			canvas.restore();		
		}
	}
	
	/**
	 * Return which neighbour page is pulled in far enough to turn to, or null. */
	Required required() {
		Required required = null;
		
		Point size = owner.getSize();
		// Integer division runs before the multiply, so width 1001 gives pivots 250 and 750. When
		// both neighbours qualify, the next page wins.
		float pivotNext = size.x/4*3;
		float pivotPrev = size.x/4;
			
		boolean isNext = (nextX < pivotNext) && (nextThumb != null);
		boolean isPrev = (pivotPrev < prevX) && (prevThumb != null);
		
		if (!isNext && !isPrev) {
			return null;
		}
		required = new Required();
		required.next = isNext;
		
		Viewport viewport = getViewport();
		Stage stage = viewport.getStage();
		float width = stage.getWidth();
		RectF margin = viewport.getScrollableMargin();
		if (isNext) {
			required.translate = -(margin.right+width);
		}
		else {
			required.translate = size.x+margin.left;
		}
		
		RectF r = isNext ? nextThumb.getPaperRect() : prevThumb.getPaperRect();
		
		RectF fitMargin = new RectF(FIT_WIDTH_MARGIN,FIT_HEIGHT_MARGIN,FIT_WIDTH_MARGIN,FIT_HEIGHT_MARGIN);
		RectF box = Geometry.deflate(new RectF(0,0,size.x,size.y), fitMargin);

		// The matrix fits the paper rectangle, centered with its aspect kept, into the same margin
		// box that paint uses. The matrix is borrowed from the shared pool and returned after
		// mapping.
		Matrix m= Geometry.matrixPool.withdraw();
		m.setRectToRect(r, box, Matrix.ScaleToFit.CENTER);
		
		required.rect = Geometry.transform(m, r);
		Geometry.matrixPool.deposit(m);
		
		return required;
	}
	
	//
	// implement Renderer
	//
	
	public void setOwner(Layer owner) {
		if (this.owner != null) {
			disconnect();
		}
		this.owner = owner;		
		if (this.owner != null) {
			connect();
		}
	}
	
	@Override
	public void paint(CanvasContext ctx) {
		// Draws on the raw Canvas, so the context's alpha and drop shadow are not applied.
		paint(ctx.getCanvas());
	}
	
	private static abstract class Thumb implements ThumbnailRequest {
		private float width, height;
		private Bitmap thumbnail;

		@Override
		public void putSize(float width, float height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public void putThumbnail(Bitmap thumbnail) {
			this.thumbnail = thumbnail;
		}

		void paint(Canvas canvas, RectF r) {
			Matrix m= Geometry.matrixPool.withdraw();
			// Until putThumbnail delivers a bitmap, a white rectangle of the page size from
			// putSize is drawn in its place, fitted the same way.
			if (thumbnail == null) {
				RectF paperRect = new RectF(0,0,width,height);
				m.setRectToRect(paperRect, r, Matrix.ScaleToFit.CENTER);
				
				canvas.save();
				canvas.concat(m);
				canvas.drawRect(paperRect, white);
				canvas.restore();
			}
			else {
				int w = thumbnail.getWidth();
				int h = thumbnail.getHeight();
				RectF thumbRect = new RectF(0,0,w,h);
				m.setRectToRect(thumbRect, r, Matrix.ScaleToFit.CENTER);
				canvas.drawBitmap(thumbnail, m, white);
			}
			Geometry.matrixPool.deposit(m);
		}
		
		RectF getPaperRect() {
			RectF r;
			if (thumbnail == null) {
				r = new RectF(0,0,width,height);
			}
			else {
				int w = thumbnail.getWidth();
				int h = thumbnail.getHeight();
				r = new RectF(0,0,w,h);
			}
			return r;
		}
	}
	
	static class Required {
		float translate;
		RectF rect;
		boolean next;
	}
}
