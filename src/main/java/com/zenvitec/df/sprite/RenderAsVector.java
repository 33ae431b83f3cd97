/*
 * Paints the owner's stage through the viewport matrix. The context's dirty rect is temporarily
 * mapped in place into stage coordinates for the stage's paint, then restored to its original
 * values.
 */
package com.zenvitec.df.sprite;

import android.graphics.Canvas;
import android.graphics.RectF;

class RenderAsVector implements Renderer {

	private Layer owner;

	private void paintAsVector(Viewport viewport, CanvasContext ctx)
	{
		Canvas canvas = ctx.getCanvas();
		canvas.save();
			canvas.concat(viewport.getViewportMatrix());
			{
				RectF r = ctx.getDirtyRect();

				float saveL = r.left;
				float saveT = r.top;
				float saveR = r.right;
				float saveB = r.bottom;
				// mapRect changes the context's own rect, which is why its four edges are saved
				// above and written back afterwards.
				viewport.getViewportInverseMatrix().mapRect(r);

				paintContent(ctx);

				r.left		= saveL;
				r.top		= saveT;
				r.right		= saveR;
				r.bottom	= saveB;
			}
		canvas.restore();
	}

	private void paintContent(CanvasContext ctx)
	{
		Stage overlay = owner.getStage();
		if( overlay != null )
			overlay.paint(ctx);
	}

	@Override
	public void setOwner(Layer owner)
	{
		this.owner = owner;
	}

	@Override
	public void paint(CanvasContext ctx)
	{
		// ベクター描画の実施
		if( owner != null )
		{
			// Without an owner or a viewport nothing is painted.
			Viewport viewport = owner.getViewport();
			if( viewport != null )
			{
				paintAsVector( viewport, ctx );
			}
		}
	}

}
