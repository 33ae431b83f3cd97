/*
 * Static helpers that wrap Sprite so callers never hit a null sprite directly: each method checks
 * its sprite argument, logs through DrUtLogger.error on null and then returns a fallback (0,
 * false, null, ROUND or an identity Matrix) instead of throwing. The methods cover visibility and
 * clipping, position, size, scale, rotation and alpha, editing of the child tree, line and fill
 * styles on the sprite's Graphics, drawing commands, drop shadows, rasterizing one sprite or a
 * list into a Bitmap, and conversion between local and global coordinates. Error code 0 marks a
 * null or empty main argument, and codes 1 and 2 mark failures found after that check. The only
 * shared state is the IDENTITY matrix that drawPath uses when copying a path.
 */
package com.zenvitec.un.draw2.library.accessor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.DropShadow;
import com.zenvitec.df.sprite.Geometry;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.LinearGradientPath;
import com.zenvitec.df.sprite.Paint;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.List;

/**	描画制御用Spriteのアクセサ。<br>wrap Sprite class
 */
public class DrAcSprite {
	/**
	 * Shared by every call of drawPath(Path, Sprite) to copy a path without moving it, so changing
	 * this matrix would shift every later copy.
	 */
	private static final Matrix IDENTITY = new Matrix();
	
	/**
	 * Only tests for null, and unlike the other methods it logs nothing.
	 */
	public static boolean checkSprite(final Sprite sprite) {
		if (sprite == null) {
			return false;
		}
		return true;
	}
	
	/** スプライトの生成 */
	public static Sprite newSprite() {
		return new Sprite();
	}

	
	///////////////////////////////////////////////////////////////////////////
	//
	// 基本パラメータ
	//
	///////////////////////////////////////////////////////////////////////////

	/** 表示・非表示 */
	public static boolean visible(final Sprite sprite) {
		// A null sprite reads as hidden, so the returned false alone cannot tell a hidden sprite
		// from a missing one; only the log shows the difference.
		boolean val = false;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.isVisible();
		}
		
		return val;
	}
	public static void setVisible(final boolean val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setVisible(val);
		}
	}

	/** クリップ */
	public static boolean clipped(final Sprite sprite) {
		boolean val = false;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.isClipping();
		}
		
		return val;
	}
	public static void setClipped(final boolean val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setClipping(val);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// ノードツリー
	///////////////////////////////////////////////////////////////////////////

	/** X座標 */
	public static float x(final Sprite sprite) {
		float val = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.getX();
		}
		
		return val;
	}
	public static float y(final Sprite sprite) {
		float val = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.getY();
		}
		
		return val;
	}
	public static float width(final Sprite sprite) {
		float val = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.getWidth();
		}
		
		return val;
	}
	public static float height(final Sprite sprite) {
		float val = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.getHeight();
		}
		
		return val;
	}
	/**
	 * A null sprite yields 0 here, not 1, so it reads as scaled to nothing.
	 */
	public static float scaleX(final Sprite sprite) {
		float val = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.getScaleX();
		}
		
		return val;
	}
	public static float scaleY(final Sprite sprite) {
		float val = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.getScaleY();
		}
		
		return val;
	}
	/**
	 * Sprite rotation is held in radians; the degree accessors below convert through this method.
	 */
	public static float angleInRadians(final Sprite sprite) {
		float val = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.getRotation();
		}
		
		return val;
	}
	public static float angleInDegrees(final Sprite sprite) {
		// For example, a rotation of π/2 gives 90; a null sprite is logged inside angleInRadians
		// and gives 0.
		return (float)(Math.toDegrees(angleInRadians(sprite)));
	}
	public static void setX(final float val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setX(val);
		}
	}
	public static void setY(final float val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setY(val);
		}
	}
	public static void setWidth(final float val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setWidth(val);
		}
	}
	public static void setHeight(final float val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setHeight(val);
		}
	}
	public static void setScaleX(final float val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setScaleX(val);
		}
	}
	public static void setScaleY(final float val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setScaleY(val);
		}
	}
	public static void setAngleInRadians(final float val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.setRotation(val);
		}
	}
	public static void setAngleInDegrees(final float val, final Sprite sprite) {
		// For example, 180 becomes about 3.14159 before storage; the null check happens in
		// setAngleInRadians.
		setAngleInRadians((float)Math.toRadians(val), sprite);
	}

	public static float alpha(final Sprite sprite) {
		float val = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			val = sprite.getAlpha();
		}
		
		return val;
	}
	public static void setAlpha(final float val, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			// The value is passed on as given, with no range check in this method.
			sprite.setAlpha(val);
		}

	}

	/** 同一スプライトかどうか */
	public static boolean equals(final Sprite expected, final Sprite actual) {
		// Two null arguments still return false and log, even though they would be identical under
		// ==.
		if ((expected == null) || (actual == null)) {
			DrUtLogger.error(0, null);
			return false;
		}
		// Compares references, not Object.equals, so two distinct sprites with equal properties
		// are different.
		return expected == actual;
	}
	
	/** 親スプライト */
	public static Sprite parent(final Sprite child) {
		Sprite spr = null;
		if (child == null) {
			DrUtLogger.error(0, null);
		} else {
			spr = child.getParent();
		}
		
		return spr;
	}

	/** ルートとなる親スプライト（親が無ければ自身） */
	public static Sprite root(final Sprite child) {
		Sprite spr = null;
		if (child == null) {
			DrUtLogger.error(0, null);
		} else {
			spr = child;
			// Recurses once per ancestor: for C under B under A, root(C) calls root(B), which
			// calls root(A), which returns A because A has no parent.
			Sprite parent = child.getParent();
			if(parent != null){
				spr = root(parent);
			}
		}
		
		return spr;
	}

	
	/** 指定したインデックスの子スプライト */
	public static Sprite childAtIndex(final int index, final Sprite parent) {
		Sprite spr = null;
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else {
			// The index goes straight to getChildAt, so Sprite's own handling of an out-of-range
			// index applies here.
			spr = parent.getChildAt(index);
		}
		
		return spr;
	}

	/** 先頭の子スプライト */
	public static Sprite firstChild(final Sprite parent) {
		Sprite spr = null;
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else {
			spr = parent.getChildAt(0);
		}
		
		return spr;
	}
	
	/** 最後尾の子スプライト */
	public static Sprite lastChild(final Sprite parent) {
		Sprite spr = null;
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else {
			// The last index is count minus one; for three children this asks for index 2.
			spr = parent.getChildAt(parent.getNumChildren() - 1);
		}
		
		return spr;
	}

	
	/** 子スプライトの有無 */
	public static boolean hasChild(final Sprite parent) {
		// Zero children and a null parent both give false; only the null case logs.
		boolean ret = false;
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else if(parent.getNumChildren() > 0){
			ret = true;
		}
		
		return ret;
	}
	
	
	/** 子スプライトの数 */
	public static int childCount(final Sprite parent) {
		int ret = 0;
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else {
			ret = parent.getNumChildren();
		}
		
		return ret;
	}

	
	/** 子スプライトの追加 */
	public static void addChild(final Sprite child, final Sprite parent) {
		if ((child == null) || (parent == null)) {
			DrUtLogger.error(0, null);
		} else {
			parent.addChild(child);
		}
	}

	/** 指定したインデックスの位置へ子スプライトの追加 */
	public static void addChildAtIndex(final int index, final Sprite child, final Sprite parent) {
		if ((child == null) || (parent == null)) {
			DrUtLogger.error(0, null);
		} else if (index < 0 || index > parent.getNumChildren()) {
			DrUtLogger.error(1, null);
		} else {
			parent.addChildAt(child, index);
		}
	}

	/** 指定したインデックスの子スプライトの置き換え */
	public static void replaceChildAtIndex(final int index, final Sprite replacement, final Sprite parent) {
		if ((replacement == null) || (parent == null)) {
			DrUtLogger.error(0, null);
		} else if ((index < 0) || (index >= parent.getNumChildren())) {
			DrUtLogger.error(1, null);
		} else {
			// Inserting first pushes the old child one place to the right, so it is then removed
			// at index + 1: for [A, B, C], index 1 and replacement R, this gives [A, R, B, C] and
			// then [A, R, C].
			parent.addChildAt(replacement, index);
			parent.removeChildAt(index + 1);
		}
	}

	/** 子スプライトの削除 */
	public static void removeChild(final Sprite child) {
		if (child == null) {
			DrUtLogger.error(0, null);
		} else {
			// The parent is found from the child itself, so a sprite with no parent logs code 1
			// and nothing is removed.
			Sprite parent = child.getParent();
			if (parent == null) {
				DrUtLogger.error(1, null);
			} else {
				parent.removeChild(child);
			}
		}
	}

	/** 指定したインデックスの子スプライトの削除 */
	public static void removeChildAtIndex(final int index, final Sprite parent) {
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else {
			if ((index < 0) || (index >= parent.getNumChildren())) {
				DrUtLogger.error(1, null);
			} else {
				parent.removeChildAt(index);
			}
		}
	}
	
	/** スプライトが持つ最初の子スプライトの削除 */
	public static void removeFirstChild(final Sprite parent) {
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else if(parent.getNumChildren() > 0){
			parent.removeChildAt(0);
		}
	}
	

	/** スプライトの最後の子スプライトの削除 */
	public static void removeLastChild(final Sprite parent) {
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else {
			// The count is read once and the last index is count minus one: with four children,
			// index 3 is removed; with none, nothing happens.
			int numChildren = parent.getNumChildren();
			if(numChildren > 0){
				parent.removeChildAt(numChildren - 1);
			}
		}
	}
	
	/** スプライトの子スプライトすべての削除 */
	public static void removeChildren(final Sprite parent) {
		if (parent == null) {
			DrUtLogger.error(0, null);
		} else {
			parent.removeChildren();
		}
	}

	
	///////////////////////////////////////////////////////////////////////////
	//
	// グラフィックス
	//
	///////////////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////////////////////////////////////
	// 取得系
	///////////////////////////////////////////////////////////////////////////

	/** 線幅の取得 */
	public static float lineWidth(final Sprite sprite) {
		float ret = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			// Graphics getters read the sprite's Graphics object on each call; a null sprite gives
			// width 0.
			ret = sprite.getGraphics().getLineWidth();
		}
		
		return ret;
	}

	/** 線色の取得 */
	public static Integer lineColor(final Sprite sprite) {
		// A null sprite returns 0, whereas a sprite whose line paint is absent or not a solid
		// paint returns null; fillColor below returns null in both cases.
		Integer ret = null;
		if (sprite == null) {
			DrUtLogger.error(0, null);
			ret = 0;
		} else {
			Paint paint = sprite.getGraphics().getLinePaint();
			// Only solid paints carry one color, so any other Paint type, or no paint, leaves the
			// result null.
			if (paint instanceof PaintSolid) {
				PaintSolid paintSolid = (PaintSolid)paint;
				ret = paintSolid.getColor();
			}
		}
		
		return ret;
	}
	
	/** 線端スタイルの取得 */
	public static LineCap lineCap(final Sprite sprite) {
		// ROUND is the fallback for a null sprite only; otherwise the stored cap is returned.
		LineCap ret = LineCap.ROUND;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			ret = sprite.getGraphics().getLineCap();
		}
		
		return ret;
	}
	
	/** 線接合スタイルの取得 */
	public static LineJoin lineJoin(final Sprite sprite) {
		LineJoin ret = LineJoin.ROUND;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			ret = sprite.getGraphics().getLineJoin();
		}
		
		return ret;
	}
	
	/** マイター比 */
	public static float miterLimit(final Sprite sprite) {
		// The result is fixed at 10 and is not read from the sprite; a null sprite is only logged.
		final float ret = 10;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		}
		// TODO 設定値再確認
		return ret;
	}
	
	/** フィル色の取得 */
	public static Integer fillColor(final Sprite sprite) {
		Integer ret = null;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			Paint paint = sprite.getGraphics().getFillPaint();
			if (paint instanceof PaintSolid) {
				PaintSolid paintSolid = (PaintSolid)paint;
				ret = paintSolid.getColor();
			}
		}
		
		return ret;
	}
	
	/** フィルの透明度の取得 */
	public static float fillAlpha(final Sprite sprite) {
		// A null sprite reads as fully transparent fill, 0.
		float ret = 0;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			ret = sprite.getGraphics().getFillAlpha();
		}
		
		return ret;
	}
	
	/** 線点線パターンの取得 */
	public static float[] lienDash(final Sprite sprite) {
		// Returns the dash array held by the sprite's Graphics, or null for a null sprite.
		float [] ret = null;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			ret = sprite.getGraphics().getLineDash();
		}
		
		return ret;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// 設定系
	///////////////////////////////////////////////////////////////////////////
	
	/** 線幅の設定 */
	public static void setLineWidth(final float lineWidth, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.getGraphics().setLineWidth(lineWidth);
		}
	}

	/** 線色の設定 */
	public static void setLineColor(final Integer lineColor, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			// A null color stores a null line paint, after which lineColor returns null; a
			// non-null color is wrapped in a new PaintSolid on each call.
			PaintSolid paintSolid = null;
			if (lineColor != null) {
				paintSolid = new PaintSolid(lineColor);
			}
			sprite.getGraphics().setLinePaint(paintSolid);
		}
	}
	
	/** 線の透明度 */
	public static void setLineAlpha(final float lineAlpha, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.getGraphics().setLineAlpha(lineAlpha);
		}
	}

	/** 線端スタイルの設定 */
	public static void setLineCap(final LineCap lineCap, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.getGraphics().setLineCap(lineCap);
		}
	}

	/** 線接合スタイルの設定 */
	public static void setLineJoin(final LineJoin lineJoin, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.getGraphics().setLineJoin(lineJoin);
		}
	}
	
	/** マイター比の設定 */
	public static void setMiterLimit(final float miterLimit, final Sprite sprite) {
		// The miterLimit argument is not stored anywhere, and miterLimit() keeps returning 10.
		if (sprite == null) {
			DrUtLogger.error(0, null);
		}
		// TODO 設定値再確認
	}

	/** 線点線パターンの設定 */
	public static void setLineDash(final float[] lineDash, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.getGraphics().setLineDash(lineDash);
		}

	}
	
	/** フィル色の設定 */
	public static void setFillColor(final Integer fillColor, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			// Same rule as the line color: null stores a null fill paint, so fillColor then
			// returns null.
			PaintSolid paintSolid = null;
			if (fillColor != null) {
				paintSolid = new PaintSolid(fillColor);
			}
			sprite.getGraphics().setFillPaint(paintSolid);
		}
	}

	/** フィルの透明度 */
	public static void setFillAlpha(final float fillAlpha, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.getGraphics().setFillAlpha(fillAlpha);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// 描画系
	///////////////////////////////////////////////////////////////////////////

	/** 四角を描く */
	public static void drawRect(final RectEx rect, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			// The rect must be non-null, since its x, y, width and height are read without a
			// check.
			sprite.getGraphics().drawRect(rect.x, rect.y, rect.width, rect.height);
		}
	}

	/** 点を描く */
	public static void drawCircleAtPoint(final PointF point, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			// TODO 半径の再確認
			float radius = 0;
			// Draws a circle of radius 0 centred on the point, which must be non-null.
			sprite.getGraphics().drawCircle(point.x, point.y, radius);
		}
	}
	
	/** パスを描く（コピーしたパスを使用） */
	public static void drawPath(final Path path, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else if (path == null) {
			DrUtLogger.error(1, null);
		} else {
			// Writes the wrapped path, transformed by the identity matrix, into a new path object
			// and draws that object, so the Graphics holds its own path rather than the caller's.
			com.zenvitec.cm.share.Path scaledPath = com.zenvitec.cm.share.Path.create();
			path.getPath().transform(IDENTITY, scaledPath);
			sprite.getGraphics().drawBezierPath(scaledPath);
		}
	}
	/** パスを描く */
	public static void drawPath(final com.zenvitec.cm.share.Path path, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else if (path == null) {
			DrUtLogger.error(1, null);
		} else {
			// Unlike the overload above, the caller's path object itself is handed to the
			// Graphics, with no copy.
			sprite.getGraphics().drawBezierPath(path);
		}
	}
	
	/** グラデーションパスを描く */
	public static void drawLinearGradientPath(final Path path,
              final PointF startPoint, final Integer startColor, final float startAlpha,
              final PointF endPoint,   final Integer endColor,   final float endAlpha,
              final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else if ((path != null) &&
			(startPoint != null) &&
			(endPoint != null)) {
			Integer startColor_ = startColor;
			if(startColor_ == null) {
				// Null colors fall back to opaque black at the start and opaque white at the end,
				// as ARGB ints; the alpha arguments are still applied separately.
				startColor_ = 0xFF000000;
			}
			Integer endColor_ = endColor;
			if(endColor_ == null) {
				endColor_ = 0xFFFFFFFF;
			}
			
			LinearGradientPath gradientPath = new LinearGradientPath();
			gradientPath.setPath(path);
			gradientPath.setStartPoint(startPoint);
			gradientPath.setEndPoint(endPoint);
			// The start color and alpha go into the fill fields and the end values into the
			// alter-fill fields, and the result is appended to the sprite's Graphics as one
			// instruction.
			gradientPath.setFillColor(startColor_);
			gradientPath.setFillAlpha(startAlpha);
			gradientPath.setAlterFillColor(endColor_);
			gradientPath.setAlterFillAlpha(endAlpha);
			
			sprite.getGraphics().addInstruction(gradientPath);
		}

	}
	/** グラデーションパスを描く */
	public static void drawLinearGradientPath(final com.zenvitec.cm.share.Path path,
			final PointF startPoint, final Integer startColor, final float startAlpha,
			final PointF endPoint,   final Integer endColor,   final float endAlpha,
			final Sprite sprite) {
		// Wraps the shared path in a sprite Path before any null check, so even a null sprite
		// causes a wrapper to be built before the delegate logs the error.
		Path adoptedPath = new Path(path);
		DrAcSprite.drawLinearGradientPath(adoptedPath, startPoint, startColor, startAlpha, endPoint, endColor, endAlpha, sprite); 
	}
	
	/** 画像を描く */
	public static void drawImage(final Bitmap image, final PointF rectOrigin, final float scaleX, final float scaleY, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else if (image == null) {
			DrUtLogger.error(1, null);
		} else {
			// The origin must be non-null; the image is drawn at its x and y with the given
			// scales.
			sprite.getGraphics().drawImage(rectOrigin.x, rectOrigin.y, image, scaleX, scaleY);
		}
	}

	/** クリア */
	public static void clear(final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			sprite.getGraphics().clear();
		}
	}

	/** ドロップシャドウの設定 */
	public static void setDropShadowWithColor(final Integer color, final float alpha, final float offsetX, final float offsetY, final float width, final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else if (color != null) {
			DropShadow dropShadow = new DropShadow();
			dropShadow.x = offsetX;
			dropShadow.y = offsetY;
			// The width argument becomes the shadow's blur.
			dropShadow.blur = width;
			dropShadow.color = color;
			dropShadow.alpha = alpha;
			sprite.setDropShadow(dropShadow);
		}
	}
	
	/** ドロップシャドウの除去 */
	public static void clearDropShadow(final Sprite sprite) {
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			// Storing null removes the shadow, after which checkDropShadow returns false.
			sprite.setDropShadow(null);
		}
	}
	
	/** ドロップシャドウの設定状態 */
	public static boolean checkDropShadow(final Sprite sprite) {
		boolean ret = false;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else if (sprite.getDropShadow() != null) {
			ret = true;
		}
		
		return ret;
	}
	
	/** スプライトをビットマップにレンダリング */
	public static Bitmap rasterizeWithBounds(final RectEx rect, final float scaleX, final float scaleY, final Sprite sprite) {
		Bitmap thumbnailImage = null;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			try {
				Rasterizer rasterizer = new Rasterizer();
				// The output size is the rect size times the scale, truncated by the int cast: a
				// width of 150 at scale 0.5 gives 75 pixels, and 10.7 at scale 1 gives 10.
				rasterizer.setWidth((int)(rect.width * scaleX));
				rasterizer.setHeight((int)(rect.height * scaleY));
				// Places the sprite relative to the rect's origin in output pixels: sprite x 120,
				// rect x 100 and scale 0.5 give an offset of 10.
				float offsetX = (sprite.getX() - rect.x) * scaleX;
				float offsetY = (sprite.getY() - rect.y) * scaleY;
				rasterizer.paint(sprite, offsetX, offsetY, scaleX, scaleY);
				thumbnailImage = rasterizer.getImage();
			} catch (Exception e) {
				DrUtLogger.error(1, null, e);
			}
		}

		return thumbnailImage;
	}

	/** スプライトリストをビットマップにレンダリング */
	public static Bitmap rasterizeWithBounds(final RectEx rect, final float scaleX, final float scaleY, final boolean background, final List<Sprite> sprites) {
		Bitmap thumbnailImage = null;
		// A null or empty list logs code 0 and returns null without creating a rasterizer.
		if (sprites == null || sprites.size() == 0) {
			DrUtLogger.error(0, null);
		} else {
			try {
				Rasterizer rasterizer = new Rasterizer();
				rasterizer.setWidth((int)(rect.width * scaleX));
				rasterizer.setHeight((int)(rect.height * scaleY));
				
				// You can select here to draw white sprite at bottom.
				if (background) {
					// The background sprite covers the whole output size at the origin and is
					// painted at scale 1 before the list, so the listed sprites are drawn over it.
					Sprite bckGrnd = new Sprite();
					bckGrnd.setX(0);
					bckGrnd.setY(0);
					bckGrnd.setWidth(rasterizer.getWidth());
					bckGrnd.setHeight(rasterizer.getHeight());
					
					Graphics grphx = bckGrnd.getGraphics();
					grphx.setLinePaint(null);
					grphx.setFillPaint(PaintSolid.WHITE);
					grphx.drawRect(0, 0, bckGrnd.getWidth(), bckGrnd.getHeight());
					rasterizer.paint(bckGrnd, 0, 0, 1, 1);
				}

				// Draw list of sprite
				for (Sprite sprite : sprites) {
					// Null entries log code 1 and are skipped while the rest are still painted, in
					// list order, each offset against the rect origin in the same way as the
					// single-sprite version.
					if (sprite == null) {
						DrUtLogger.error(1, null);
					} else {
						float offsetX = (sprite.getX() - rect.x) * scaleX;
						float offsetY = (sprite.getY() - rect.y) * scaleY;
						rasterizer.paint(sprite, offsetX, offsetY, scaleX, scaleY);
					}
				}
				
				// Get bitmap
				thumbnailImage = rasterizer.getImage();
			} catch (Exception e) {
				// An exception at any step logs code 2 and discards whatever was painted, so the
				// method returns null.
				DrUtLogger.error(2, null, e);
			}
		}
		return thumbnailImage;
	}

	/** グローバル座標系からローカル座標系へ変換するマトリックスの取得 */
	public static Matrix matrixFromGlobalToLocal(final Sprite sprite) {
		Matrix ret = null;
		if (sprite == null) {
			DrUtLogger.error(0, null);
			// A null sprite gets a new Android Matrix, which is the identity, so callers receive a
			// transform that leaves points unchanged.
			ret = new Matrix();
		} else {
			// The global-to-local matrix is the inverse of the sprite's local-to-global matrix.
			ret = Geometry.invert(sprite.getGlobalMatrix());
		}
		
		return ret;
	}

	/** ローカル座標系からグローバル座標系へ変換するマトリックスの取得 */
	public static Matrix matrixFromLocalToGlobal(final Sprite sprite) {
		Matrix ret = null;
		if (sprite == null) {
			DrUtLogger.error(0, null);
			ret = new Matrix();
		} else {
			// For a null sprite this also falls back to an identity matrix, as in
			// matrixFromGlobalToLocal.
			ret = sprite.getGlobalMatrix();
		}
		
		return ret;
	}

	/** ローカル座標系からグローバル座標系へ点の変換 */
	public static PointF globalPointFromLocalPoint(final PointF localPoint, final Sprite sprite) {
		// Unlike the matrix methods, the point converters return null for a null sprite.
		PointF ret = null;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			ret = sprite.localToGlobal(localPoint);
		}
		
		return ret;
	}

	/** グローバル座標系からローカル座標系へ点の変換 */
	public static PointF localPointFromGlobalPoint(final PointF globalPoint, final Sprite sprite) {
		// The point must be in global coordinates; the result is in the sprite's local space.
		PointF ret = null;
		if (sprite == null) {
			DrUtLogger.error(0, null);
		} else {
			ret = sprite.globalToLocal(globalPoint);
		}
		
		return ret;
	}
}
