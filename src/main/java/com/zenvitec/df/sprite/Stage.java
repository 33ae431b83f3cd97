/*
 * Wraps one Sprite, scales it by a uniform zoom when painting, and converts invalidated areas from
 * sprite coordinates into stage coordinates before passing them to the owning Layer. Behaviour
 * flags (visible, queueing, frozen, ignore draw) and the validity of the cached forward and
 * inverse matrices all live as bits in one int. Changing the sprite or the zoom invalidates the
 * area once before and once after the change, so both the old and the new area get repainted.
 * While queueing, invalidated rectangles are merged into queueingRect and sent to the layer in one
 * call when queueing ends. While frozen, invalidations are dropped.
 */
package com.zenvitec.df.sprite;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Spriteにズーム倍率の変換をかけて表示を行うステージ。
 */
public class Stage implements SpriteOwner {

	/**
	 * The stage owns this sprite: setSprite sets the sprite's owner to this stage, and dispose
	 * clears that owner only if it still points here.
	 */
	private Sprite sprite; // 処理対象のSprite
	
	/**
	 * Used as both the x and the y scale of the stage matrix, so 1.0 leaves sprite coordinates
	 * unchanged.
	 */
	private float zoom = 1.0f;		// 拡大率
	
	
	// VISIBLE
	private static final int VISIBLE = 1;
	private boolean IS_VISIBLE() {
		return (flags & VISIBLE) != 0;
	}
	/**
	 * Each SET_ helper sets or clears its bit with a compound assignment and returns the resulting
	 * flags value, which no caller here uses.
	 */
	private int SET_VISIBLE(boolean x) {
		return (x) ? (flags |= VISIBLE) : (flags &= ~VISIBLE);
	}
	
	
	// QUEUEING
	// キューイング中はinvalidate範囲をqueueingRectにためておく
	private static final int QUEUEING = 2;
	private boolean IS_QUEUEING() {
		return (flags & QUEUEING) != 0;
	}
	private int SET_QUEUEING(boolean x) {
		return (x) ? (flags |= QUEUEING) : (flags &= ~QUEUEING);		
	}
	
		
	
	// FROZEN
	// 凍結中はinvalidateを無視する
	private static final int FROZEN = 4;
	private boolean IS_FROZEN() {
		return (flags & FROZEN) != 0;
	}
	private int SET_FROZEN(boolean x) {
		return (x) ? (flags |= FROZEN) : (flags &= ~FROZEN);		
	}
	
	
	// IGNORE_DRAW
	// 描画を行わない
	private static final int IGNORE_DRAW = 8;
	private boolean IS_IGNORE_DRAW() {
		return (flags & IGNORE_DRAW) != 0;
	}
	private int SET_IGNORE_DRAW(boolean x) {
		return (x) ? (flags |= IGNORE_DRAW) : (flags &= ~IGNORE_DRAW);		
	}

	
	
	// ENABLED_MATRIX
	// matrixが構築済みかどうか
	private static final int ENABLED_MATRIX = 16;
	private boolean IS_ENABLED_MATRIX() {
		return (flags & ENABLED_MATRIX) != 0;
	}
	private int SET_ENABLED_MATRIX(boolean x) {
		return (x) ? (flags |= ENABLED_MATRIX) : (flags &= ~ENABLED_MATRIX);		
	}
	
	
	// ENABLED_INVERSE_MATRIX
	// inverseMatrixが構築済みかどうか
	private static final int ENABLED_INVERSE_MATRIX = 32;
	private boolean IS_ENABLED_INVERSE_MATRIX() {
		return (flags & ENABLED_INVERSE_MATRIX) != 0;
	}
	private int SET_ENABLED_INVERSE_MATRIX(boolean x) {
		return (x) ? (flags |= ENABLED_INVERSE_MATRIX) : (flags &= ~ENABLED_INVERSE_MATRIX);		
	}
	
	
	// ENABLED_QUEUEING_RECT
	// queueingRectに有効な範囲が入っているかどうか
	private static final int ENABLED_QUEUEING_RECT = 64;
	/**
	 * setQueueing clears this bit when queueing starts, so the first rectangle queued replaces
	 * stale contents instead of being unioned with them.
	 */
	private boolean IS_ENABLED_QUEUEING_RECT() {
		return (flags & ENABLED_QUEUEING_RECT) != 0;
	}
	private int SET_ENABLED_QUEUEING_RECT(boolean x) {
		return (x) ? (flags |= ENABLED_QUEUEING_RECT) : (flags &= ~ENABLED_QUEUEING_RECT);		
	}
	
	
	// QUEUEINGされた際にその間のinvalidate範囲をあらわす。
	// この領域がQUEUEING終了時に一括で更新される。
	private RectF queueingRect = new RectF();
	
	// sprite座標系-->stage座標系への同次変換行列
	private Matrix matrix   = new Matrix();		
	
	
	// stage座標系-->sprite座標系への同次変換行列
	private Matrix inverseMatrix = new Matrix();
	
	// フラグ
	private int flags = VISIBLE;
	
	
	/**
	 * Delegates to the layer and gives null while no layer is attached.
	 */
	public Viewport getViewport() {
		return this.layer != null ? this.layer.getViewport() : null;
	}
	
	// 自身の後片づけ
	public void dispose() {
		// The sprite is released only when its owner is still this stage, so a sprite that has
		// already moved to another owner keeps that owner.
		this.layer = null;
		if (this.sprite != null && this.sprite.getOwner() == this) {
			this.sprite.setOwner(null);
			this.sprite = null;
		}
	}
	
	
	// Layer
	private Layer layer;
	public Layer getLayer() {return this.layer;}
	public void  setLayer(Layer layer) {this.layer = layer;}
	
	
	// Visibility
	public boolean isVisible() {return IS_VISIBLE();}	
	/**
	 * A single invalidation covers both cases, because the sprite bounds are the same area whether
	 * the stage is being shown or hidden.
	 */
	public void    setVisible(boolean visible) {
		if (IS_VISIBLE() != visible) {
			SET_VISIBLE(visible);
			invalidate();			
		}
	}
	
	
	// Sprite.
	public Sprite getSprite() {
		return sprite;
	}

	/**
	 * The first invalidate covers the old sprite's area and the second the new one's; the old
	 * sprite's owner is cleared before the new one is attached.
	 */
	public void setSprite(Sprite sprite) {
		if (this.sprite != sprite) {
			this.invalidate();
			if (this.sprite != null) this.sprite.setOwner(null);
			this.sprite = sprite;
			if (this.sprite != null) this.sprite.setOwner(this);
			this.invalidate();			
		}
	}

	// Zoom
	public float getZoom() {
		return zoom;
	}
	/**
	 * Invalidate at the old scale, drop the cached matrices so the next getStageMatrix rebuilds
	 * them, then invalidate at the new scale; e.g. bounds (0,0,100,50) with zoom going from 1 to 2
	 * invalidates (0,0,100,50) and then (0,0,200,100).
	 */
	public void setZoom(float zoom) {
		if (this.zoom != zoom) {
			invalidate();
			this.zoom = zoom;
			clearStageMatrix();	
			invalidate();			
		}
	}

	
	
	// Queueing.
	public boolean isQueueing() {return IS_QUEUEING();}
	
	@Override
	public void setQueueing(boolean queueing) {
		// When queueing ends, the collected rectangle goes through invalidate(RectF), which now
		// reaches the layer because the queueing bit is already cleared (unless the stage is
		// frozen).
		if (IS_QUEUEING() != queueing) {
			SET_QUEUEING(queueing);
			if  (queueing) SET_ENABLED_QUEUEING_RECT(false);
			else           invalidate(queueingRect);
		}
	}
	
	
	// Frozen
	public boolean isFrozen() {return IS_FROZEN();}
	@Override
	public void setFrozen(boolean frozen) {
		// Only toggles the flag; invalidations dropped while frozen are not replayed when the
		// stage is unfrozen.
		if (IS_FROZEN() != frozen) SET_FROZEN(frozen);
	}
	
	
	// Ignore draw.
	public boolean isIgnoreDraw() {return IS_IGNORE_DRAW();}
	/**
	 * Affects only paint; invalidation continues as normal while drawing is ignored.
	 */
	public void setIgnoreDraw(boolean ignoreDraw) {
		if (IS_IGNORE_DRAW() != ignoreDraw)	SET_IGNORE_DRAW(ignoreDraw);		
	}

	
	
	
	// ZoomedSize.
	PointF zoomedSize(float scale) {
		// Scales by the given argument rather than the zoom field, and needs a non-null sprite.
		return new PointF(sprite.getWidth() * scale, sprite.getHeight() * scale);
	}

	// ズーム倍率だけをかけたステージ行列を構築する
	private void buildStageMatrix(Matrix m) {
		// reset comes first so that earlier contents do not accumulate; the result is a pure scale
		// about the origin.
		m.reset();
		m.postScale (zoom, zoom);
	}

	
	public Matrix getStageMatrix() {
		// Checking the flag and building the matrix happen under one lock; the shared cached
		// instance is returned, so modifying it would change the stage transform until
		// clearStageMatrix is next called.
		synchronized (this) {
			if (!IS_ENABLED_MATRIX()) {
				buildStageMatrix(matrix);
				SET_ENABLED_MATRIX(true);						
			}
			return matrix;
		}
	}
	
	
	public Matrix getStageInverseMatrix() {
		synchronized (this) {
			if (!IS_ENABLED_INVERSE_MATRIX()) {
				// Going through getStageMatrix ensures the forward matrix is rebuilt first if it
				// is stale.
				getStageMatrix().invert(inverseMatrix);
				SET_ENABLED_INVERSE_MATRIX(true);
			}
			return inverseMatrix;			
		}
	}
	
	
	private void clearStageMatrix() {
		synchronized (this) {
			// Both are cleared together because the inverse is derived from the forward matrix.
			SET_ENABLED_MATRIX(false);
			SET_ENABLED_INVERSE_MATRIX(false);
		}
	}
	
	
	
	
	
	// Stage座標系からSprite座標系への座標変換。
	public PointF stageToSprite(PointF p) {
		// For example, with zoom 2 the stage point (10,20) maps to the sprite point (5,10), and
		// spriteToStage maps it back.
		return Geometry.transform(getStageInverseMatrix(), p);
	}

	// Sprite座標系からStage座標系への座標変換。
	public PointF spriteToStage(PointF p) {
		return Geometry.transform(getStageMatrix(), p);
	}

	// Stage座標系からSprite座標系への座標変換。
	// stage座標系のrectをsprite座標系のrectに変換して返す。
	public RectF stageToSprite(RectF r) {
		return Geometry.transform(getStageInverseMatrix(), r);
	}

	// Sprite座標系からStage座標系への座標変換。
	// sprite座標系のrectをstage座標系のrectに変換して返す。
	public RectF spriteToStage(RectF r) {
		return Geometry.transform(getStageMatrix(), r);
	}
	
	// Sprite座標系からStage座標系へ変換する(outに変換したrectを設定する)
	private RectF spriteToStage(RectF out, RectF in) {
		// Writes into the caller's rectangle so invalidateSpriteRect can use a pooled object;
		// mapRect leaves out holding the axis-aligned bounds of the mapped rectangle.
		out.set(in);
		getStageMatrix().mapRect(out);
		return out;
	}


	
	// ステージ行列をかけた状態でSpriteを描画する。
	public void paint(Context ctx) {
                // save and restore limit the zoom concat to this stage's drawing.
                if (!IS_IGNORE_DRAW() && IS_VISIBLE()) {
                    ctx.save();
                    ctx.concat(getStageMatrix());

                    // ContextのgetDirtyRect();の値もsprite座標系へ変換しておき、描画後に元へ戻す
                    RectF r = ctx.getDirtyRect();
                    // mapRect rewrites the context's dirty rect in place, so its fields are saved
                    // and put back after the content paints; e.g. with zoom 2, a dirty rect of
                    // (0,0,200,100) reads as (0,0,100,50) while the sprite draws.
                    float saveL = r.left; float saveT = r.top; float saveR = r.right; float saveB = r.bottom;
                    getStageInverseMatrix().mapRect(r);
                    paintContent(ctx);
                    r.left = saveL; r.top = saveT; r.right = saveR; r.bottom = saveB;
                    ctx.restore();          // セーブ状態へ復帰
                }
	}
	
	
	/**
	 * Nothing is drawn when no sprite is set.
	 */
	protected void paintContent(Context ctx) {
		if (sprite != null) sprite.paint(ctx);
	}

	
	
	/**
	 * Spriteの領域全体を無効化する。
	 */
	public void invalidate() {
		// Does nothing when there is no sprite; null bounds are also ignored by
		// invalidateSpriteRect.
		if (sprite != null) invalidateSpriteRect(sprite.getBounds());
	}

		
	// 無効化領域rはstage座標系で与えられているものとする。
	public void invalidate(RectF r) {
		// Frozen drops the rectangle, queueing collects it, and otherwise it goes to the layer in
		// stage coordinates; with no layer and no queueing it is dropped.
		if (!IS_FROZEN()) {			
			if (IS_QUEUEING()){
				if (IS_ENABLED_QUEUEING_RECT()) {
					// Assigns the result to the field, so queueingRect may become a different
					// object after a merge.
					queueingRect = Geometry.union(queueingRect, r);
				} else {
					// Copies the values, so the caller may reuse its rectangle, such as the pooled
					// one from invalidateSpriteRect.
					queueingRect.set(r);	
					SET_ENABLED_QUEUEING_RECT(true);
				}
			} else if (layer != null) {
				layer.invalidateStageRect(r);
			}			
		}
	}

	
	
	/**
	 * Sets the sprite and then the zoom, so each step invalidates its own before and after areas.
	 */
	public void transship(Sprite root, float zoom) {
		setSprite(root);
		setZoom(zoom);
	}

	// 背景カラーの変更。(未サポート)
	public void setBackgroundColor(String cssColor) {}

	/**
	 * Needs a non-null sprite; gives the sprite size multiplied by the zoom, the same as
	 * zoomedSize(zoom).
	 */
	public float getWidth() {return sprite.getWidth() * zoom;}
	public float getHeight() {return sprite.getHeight() * zoom;}

	// Sprite座標系からStage座標系へ変換して無効化を行う。
	@Override
	public void invalidateSpriteRect(RectF r) {
		if (r != null) {
			// The temporary rectangle is borrowed from the pool, and it is deposited back once
			// invalidate returns.
			RectF tmp = Geometry.rectPool.withdraw();			
			invalidate(spriteToStage(tmp, r));
			Geometry.rectPool.deposit(tmp);
		}
	}

	@Override
	public Stage toStage() {return this;}

	
	@Override
	public String toString() {
		// Zoom and flags are printed only when they differ from their defaults: zoom 1, visible,
		// and not queueing, frozen or ignoring draw.
		StringBuilder buf = new StringBuilder();
		buf.append("{Stage");
		if (zoom != 1) buf.append(" zoom=" + zoom);
		buf.append(" sprite=" + sprite);	
		if (!IS_VISIBLE()) buf.append(" visible=" + IS_VISIBLE());
		if (IS_QUEUEING()) 	buf.append(" queueing=" + IS_QUEUEING());
		if (IS_FROZEN()) 	buf.append(" frozen=" + IS_FROZEN());
		if (IS_IGNORE_DRAW()) buf.append(" ignoreDraw=" + IS_IGNORE_DRAW());
		buf.append("}");
		return buf.toString();
	}}
