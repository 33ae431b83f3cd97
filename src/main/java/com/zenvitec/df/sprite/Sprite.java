/*
 * Builds a display tree of sprites, each holding its own Graphics, an ordered child list,
 * position, scale, rotation, alpha, and optional clipping and drop shadow. The local matrix, its
 * inverse and the local bounds are cached lazily, with validity bits in flags; matrixChanged and
 * boundsChange clear those bits and push bounds invalidation up through every ancestor. Property
 * setters report the old and new screen areas to the root's SpriteOwner as global dirty
 * rectangles. paint concatenates each node's matrix onto the Context and maps the shared dirty
 * rectangle into local space, so paintContent can skip subtrees outside it. Hit lists walk
 * children from last to first, converting the point into each child's space.
 */
package com.zenvitec.df.sprite;

import static com.zenvitec.df.sprite.Geometry.intersects;
import static com.zenvitec.df.sprite.Geometry.invert;
import static com.zenvitec.df.sprite.Geometry.matrixPool;
import static com.zenvitec.df.sprite.Geometry.rectPool;
import static com.zenvitec.df.sprite.Geometry.transform;
import static com.zenvitec.df.sprite.Geometry.union;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.share.Path;

import java.util.ArrayList;
import java.util.List;

public class Sprite {

	// ------------------------------------------------------------------------
	// Property
	// ------------------------------------------------------------------------
	
	// common
	public String name;
	/**
	 * Only the root's owner is read (getStage, invalidate, removeChild, setQueueing, setFrozen all
	 * go through getRoot()), so an owner set on a non-root sprite is ignored by these methods.
	 */
	private SpriteOwner owner;
	
	// display tree
	private Graphics graphics = new Graphics(this);
	private Sprite parent;
	/**
	 * Mutation and iteration lock on the list itself; getNumChildren, getChildAt and getChildIndex
	 * read it without locking.
	 */
	private List<Sprite> children = new ArrayList<Sprite>();

	// transform and posture
	private float x, y;
	private float width, height;
	private float scaleX = 1, scaleY = 1;
	private float rotation;
	private float alpha = 1;
	private DropShadow dropShadow;
	private Path clippingPath;
	/**
	 * Packs the display flags and three cache-validity bits; it starts with only VISIBLE set, so
	 * the matrix, inverse and bounds are all built on first access.
	 */
	private int flags = VISIBLE;

	// ------------------------------------------------------------------------
	// Flags
	// ------------------------------------------------------------------------

	private static final int VISIBLE 					= 0x0001;
	private static final int CLIPPING 					= 0x0002;
	private static final int PDFVIEW 					= 0x0100;
	/**
	 * The ENABLED_* bits mean the cached bounds, matrix or inverse matrix is current; clearing a
	 * bit forces a rebuild in the matching getter.
	 */
	private static final int ENABLED_BOUNDS				= 0x0008;
	private static final int ENABLED_MATRIX 			= 0x0010;
	private static final int ENABLED_INVERSE_MATRIX 	= 0x0020;
	
	private boolean IS_VISIBLE() { return (flags & VISIBLE) != 0; }
	/**
	 * Each SET_* helper returns the new flags value, which callers here discard.
	 */
	private int SET_VISIBLE(boolean b) { 
		if (b) 	return flags |=  VISIBLE;
		else 	return flags &= ~VISIBLE;
	}
	private boolean IS_CLIPPING() { return (flags & CLIPPING) != 0; }
	private int SET_CLIPPING(boolean b) { 
		if (b) 	return flags |=  CLIPPING;
		else 	return flags &= ~CLIPPING;
	}
	private boolean IS_PDFVIEW() { return (flags & PDFVIEW) != 0; }
	private int SET_PDFVIEW(boolean b) { 
		if (b) 	return flags |=  PDFVIEW;
		else 	return flags &= ~PDFVIEW;
	}
	private boolean IS_ENABLED_BOUNDS() { return (flags & ENABLED_BOUNDS) != 0; }
	private int SET_ENABLED_BOUNDS(boolean b) {
		if (b) 	return flags |=  ENABLED_BOUNDS;
		else	return flags &= ~ENABLED_BOUNDS;
	}
	private boolean IS_ENABLED_MATRIX() { return (flags & ENABLED_MATRIX) != 0; }
	private int SET_ENABLED_MATRIX(boolean b) {
		if (b) 	return flags |=  ENABLED_MATRIX;
		else	return flags &= ~ENABLED_MATRIX;
	}
	private boolean IS_ENABLED_INVERSE_MATRIX() { return (flags & ENABLED_INVERSE_MATRIX) != 0; }
	private int SET_ENABLED_INVERSE_MATRIX(boolean b) {
		if (b) 	return flags |=  ENABLED_INVERSE_MATRIX;
		else	return flags &= ~ENABLED_INVERSE_MATRIX;
	}

	// ------------------------------------------------------------------------
	// Member
	// ------------------------------------------------------------------------

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public SpriteOwner getOwner() { return owner; }
	public void setOwner(SpriteOwner d) { owner = d; }

	public Graphics getGraphics() { return graphics; }

	public Sprite getParent() { return parent; }
	public Sprite getRoot() { 
		return (parent != null )? parent.getRoot() : this; 
	}

	/**
	 * Returns null when the root has no owner, e.g. for a detached subtree.
	 */
	public Stage getStage() { 
		SpriteOwner v = getRoot().getOwner();
		return (v != null)? v.toStage() : null;
	}

	public int getNumChildren() {
		return children.size();
	}
	public List<Sprite> getChildren() {
		// 破壊的な操作に対するプロテクトとして、リストのコピーを渡す
		return new ArrayList<Sprite>(children);
	}
	/**
	 * Detaching from the old parent first keeps a sprite in at most one list and invalidates its
	 * old global area; re-adding to the same parent moves it to the end. invalidate runs after
	 * parent is set, so the dirty rectangle is mapped through the new ancestor chain.
	 */
	public void addChild(Sprite child) {
		if (child.parent != null) {
			child.parent.removeChild(child);
		}
		child.parent = this;
		synchronized(children) {
			children.add(child);
		}
		child.invalidate();
		boundsChange();
	}
	/**
	 * The index applies to the list after any removal, so if the child already sat lower in this
	 * list the list has shrunk by one; an index above size throws IndexOutOfBoundsException.
	 */
	public void addChildAt(Sprite child, int index) {
		if (child.parent != null) {
			child.parent.removeChild(child);
		}
		child.parent = this;
		synchronized(children) {
			children.add(index, child);
		}
		child.invalidate();
		boundsChange();
	}
	/**
	 * The global rectangle is taken before parent is cleared, because afterwards localToGlobal
	 * would apply only the child's own matrix. The owner comes from this sprite's root, as the
	 * child is then detached. A sprite that is not a child here is ignored.
	 */
	public void removeChild(Sprite child) {
		if (child.parent == this) {
			RectF tmp = rectPool.withdraw();
			RectF r = child.localToGlobal(tmp, child.getBounds());
			child.parent = null;
			synchronized(children) {
				children.remove(child);
			}
			SpriteOwner v = getRoot().getOwner();
			if (v != null) {
				v.invalidateSpriteRect(r);
			}
			rectPool.deposit(tmp);
			boundsChange();
		}
	}
	/**
	 * An out-of-range index throws from List.get rather than being ignored.
	 */
	public void removeChildAt(int index) {
		Sprite child = children.get(index);
		removeChild(child);
	}
	/**
	 * Invalidates this sprite's bounds, which already enclose the union of the children, instead
	 * of each child in turn. The bounds are copied because boundsChange zeroes the cached
	 * rectangle and must run only after the dirty area is reported.
	 */
	public void removeChildren() {
		RectF tmp = null;
		synchronized(children) {
			int n = children.size();
			if (n > 0) {
				tmp = rectPool.withdraw();
				tmp.set(getBounds());
				for (int i=0; i<n; ++i) {
					Sprite child = children.get(i);
					child.parent = null;
				}
				children.clear();
			}
		}
		if (tmp != null) {
			invalidate(tmp);
			rectPool.deposit(tmp);
			boundsChange();
		}
	}
	/**
	 * Example with [A,B,C,D]: moving A (j=0) to index 2 removes it giving [B,C,D], then inserts at
	 * 1 giving [B,A,C,D]; moving D (j=3) to 1 gives [A,D,B,C]. An unknown child is a no-op, and no
	 * boundsChange is needed because the union of frames does not depend on order.
	 */
	public void setChildIndex(Sprite child, int index) {
		synchronized(children) {
			int j = children.indexOf(child);
			if ((j >= 0) && (j != index)) {
				children.remove(j);
				// 移動が上方向だったときはインデックスが変わるのでそれもケア
				int i = (j < index)? (index - 1) : index;
				children.add(i, child);
				child.invalidate();
			}		
		}
	}
	/**
	 * Returns null instead of throwing for an out-of-range index.
	 */
	public Sprite getChildAt(int index) {
		return ((index >= 0) && (index < children.size()))? children.get(index) : null;
	}
	public int getChildIndex(Sprite child) {
		return children.indexOf(child);
	}

	/**
	 * p must already be in this sprite's local coordinates.
	 */
	private boolean containsLocalPoint(PointF p) {
		return getBounds().contains(p.x, p.y);
	}
	
	/**
	 * p is in this sprite's local space. Invisible sprites skip their whole subtree. Each child's
	 * hits are added before this sprite, visiting the last-drawn child first, so the deepest and
	 * topmost sprite comes first and this sprite comes last; the test uses bounding boxes, not
	 * shapes.
	 */
	public List<Sprite> getObjectsUnderPoint(PointF p) {
		List<Sprite> result = new ArrayList<Sprite>();
		if (IS_VISIBLE() == true) {
			if (containsLocalPoint(p) == true) {
				// prevent ConcurrentModificationException
				// ズレるのでイテレータじゃ駄目
				synchronized(children) {
					for (int i=children.size()-1; i>=0; --i) {
						Sprite child = children.get(i);
						result.addAll(child.getObjectsUnderPoint(child.parentToLocal(p)));
					}
				}
				result.add(this);
			}
		}
		return result;
	}
	
	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	public RectF bounds() { 
		// Returns a new frame in parent coordinates; localBounds instead returns the cached field
		// itself, which callers must not modify.
		return getFrame(new RectF());
	}
	public RectF localBounds() { 
		return getBounds(); 
	}
	public RectF boundsOfChildren() { 
		return boundsOfChildren(new RectF()); 
	}
	/**
	 * Unions the frames of visible children in this sprite's coordinates, reusing one pooled
	 * rectangle for every child's frame; returns null when no child is visible.
	 */
	private RectF boundsOfChildren(RectF out) {
		RectF b = null;
		synchronized(children) {
			int n = children.size();
			if (n > 0) {
				RectF work = rectPool.withdraw();
				for (int i=0; i<n; ++i) {
					Sprite child = children.get(i);
					if (child.IS_VISIBLE() == true) {
						// union()はnullだったらコピーするのでcloneしなくてもよい
						b = union(b, child.getFrame(work), out);
					}
				}
				rectPool.deposit(work);
			}
		}
		// no visible children yields null
		if (b != null) {
			out.set(b);
		} else {
			out = null;
		}
		return out;
	}
	
	/**
	 * Tests only this sprite's Graphics; children are not consulted.
	 */
	public boolean hitTestPoint(PointF p) {
		return graphics.containsPoint(p);
	}
	
	@Override
	public Sprite clone() {
		// The clone gets no owner and no parent, so it is detached until added somewhere.
		return copyTo(new Sprite());
	}
	/**
	 * Children are cloned recursively and appended to dst's existing children, not replacing them.
	 * The drop shadow is cloned but the clipping path is shared by reference. Only the visible,
	 * clipping and pdf-view bits are copied; matrixChanged and boundsChange then clear dst's cache
	 * bits.
	 */
	public Sprite copyTo(Sprite dst) {
		dst.name = name;
		dst.x = x;
		dst.y = y;
		dst.width = width;
		dst.height = height;
		dst.alpha = alpha;
		dst.scaleX = scaleX;
		dst.scaleY = scaleY;
		dst.rotation = rotation;
		dst.dropShadow = (dropShadow != null)? dropShadow.clone() : null;
		dst.clippingPath = (clippingPath != null)? clippingPath : null;
		dst.SET_VISIBLE(IS_VISIBLE());
		dst.SET_CLIPPING(IS_CLIPPING());
		dst.SET_PDFVIEW(IS_PDFVIEW());
		synchronized (children) {
			int n = children.size();
			for (int i=0; i<n; ++i) {
				Sprite child = children.get(i);
				dst.addChild(child.clone());
			}
		}
		graphics.copyTo(dst.graphics);
		dst.matrixChanged();
		dst.boundsChange();
		return dst;
	}
	
	public float getX() { return x; }
	/**
	 * Equal values are a no-op. Invalidating before and after the change repaints both the old and
	 * new screen areas; matrixChanged in between makes the second call use the new matrix.
	 */
	public void setX(float x) { 
		if (this.x != x) {
			invalidate(); // 旧位置
			this.x = x; 
			matrixChanged();
			invalidate(); // 新位置
		}
	}
	public float getY() { return y; }
	public void setY(float y) { 
		if (this.y != y) {
			invalidate();
			this.y = y;
			matrixChanged();
			invalidate();
		}
	}
	public float getWidth() { return width; }
	/**
	 * Width affects bounds only through the clipping rectangle in buildBounds and paint.
	 */
	public void setWidth(float width) { 
		if (this.width != width) {
			invalidate();
			this.width = width;
			boundsChange();
			invalidate();
		}
	}
	public float getHeight() {return height; }
	public void setHeight(float height) { 
		if (this.height != height) {
			invalidate();
			this.height = height;
			boundsChange();
			invalidate();
		}
	}
	public float getAlpha() { return alpha; }
	/**
	 * Alpha does not move anything, so one invalidate of the current area is enough.
	 */
	public void setAlpha(float alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			invalidate();
		}
	}
	public float getRotation() { return rotation; }
	/**
	 * rotation is in radians; buildMatrix converts it to degrees, e.g. π/2 becomes 90.
	 */
	public void setRotation(float rotation) {
		if (this.rotation != rotation) {
			invalidate();
			this.rotation = rotation;
			matrixChanged();
			invalidate();
		}
	}
	public float getScaleX() { return scaleX; }
	public void setScaleX(float scaleX) {
		if (this.scaleX != scaleX) {
			invalidate();
			this.scaleX = scaleX;
			matrixChanged();
			invalidate();
		}
	}
	public float getScaleY() { return scaleY; }
	public void setScaleY(float scaleY) {
		if (this.scaleY != scaleY) {
			invalidate();
			this.scaleY = scaleY;
			matrixChanged();
			invalidate();
		}
	}
	public boolean isVisible() { return IS_VISIBLE(); }
	/**
	 * The parent's bounds change because boundsOfChildren skips invisible children; invalidate
	 * uses this sprite's own bounds, so the area is repainted whether it appears or disappears.
	 */
	public void setVisible(boolean visible) {
		if (IS_VISIBLE() != visible) {
			SET_VISIBLE(visible);
			if (parent != null) {
				parent.boundsChange();
			}
			invalidate();
		}
	}
	public boolean isClipping() { return IS_CLIPPING(); }
	public void setClipping(boolean clipping) {
		if (IS_CLIPPING() != clipping) {
			invalidate();
			SET_CLIPPING(clipping);
			boundsChange();
			invalidate();
		}
	}
	public boolean isPdfView() { return IS_PDFVIEW(); }
	/**
	 * The pdf-view bit is stored, copied and repainted here but does not alter painting in this
	 * class.
	 */
	public void setPdfView(boolean pdfview) {
		if (IS_PDFVIEW() != pdfview) {
			SET_PDFVIEW(pdfview);
			invalidate();
		}
	}
	public Path getClippingPath() { 
		return clippingPath; 
	}
	/**
	 * Compared by reference, so changing the same Path in place is not detected.
	 */
	public void setClippingPath(Path path) {
		if (clippingPath != path) {
			invalidate();
			clippingPath = path;
			boundsChange();
			invalidate();
		}
	}
	public DropShadow getDropShadow() { 
		return dropShadow; 
	}
	/**
	 * Compared by reference; mutating the current DropShadow in place does not trigger a repaint.
	 */
	public void setDropShadow(DropShadow dropShadow) {
		if (this.dropShadow != dropShadow) {
			invalidate();
			this.dropShadow = dropShadow;
			boundsChange();
			invalidate();
		}
	}
	
	// ------------------------------------------------------------------------
	// Coordinate
	// ------------------------------------------------------------------------

	private Matrix matrix = new Matrix();
	/**
	 * Each cached matrix is guarded by its own lock, held while its validity bit is checked and
	 * rebuilt.
	 */
	private Matrix inverseMatrix = new Matrix();
	
	/**
	 * This sprite's local bounds do not depend on its own matrix, but the parent's do, since it
	 * unions child frames.
	 */
	private void matrixChanged() {
		synchronized(matrix) {
			SET_ENABLED_MATRIX(false);
		}
		synchronized(inverseMatrix) {
			SET_ENABLED_INVERSE_MATRIX(false);
		}
		
		if (parent != null) {
			parent.boundsChange();
		}
	}
	
	/**
	 * The pre-operations make a point rotate first, then scale, then translate: with x=10,
	 * scaleX=2 and rotation 0, local (1,0) becomes (2,0) then (12,0).
	 */
	private void buildMatrix(Matrix m) {
		m.reset();															// RESET
		m.preTranslate(x, y);
		m.preScale(scaleX, scaleY);
		m.preRotate((float)Math.toDegrees(rotation));
	}
	
	/**
	 * Returns the cached instance; a caller that modifies it corrupts the cache until the next
	 * matrixChanged.
	 */
	public Matrix getMatrix() {
		synchronized(matrix) {
			if (IS_ENABLED_MATRIX() == false) {
				buildMatrix(matrix);
				SET_ENABLED_MATRIX(true);
			}
			return matrix;
		}
	}
	
	private Matrix getInverseMatrix() {
		synchronized(inverseMatrix) {
			if (IS_ENABLED_INVERSE_MATRIX() == false) {
				getMatrix().invert(inverseMatrix);
				SET_ENABLED_INVERSE_MATRIX(true);
			}
			return inverseMatrix;
		}
	}
	
	public Matrix getGlobalMatrix() {
		// スレッドセーフ
		return getGlobalMatrix(new Matrix());
	}
	
	/**
	 * postConcat while walking up yields root·…·parent·this, so a local point passes through this
	 * sprite's matrix first; the owner adds no transform.
	 */
	private Matrix getGlobalMatrix(Matrix out) {
		out.reset();
		for (Sprite s=this; s!=null; s=s.parent) {
			out.postConcat(s.getMatrix());
		}
		return out;
	}
	
	public PointF localToGlobal(PointF p) {
		return transform(getGlobalMatrix(), p);
	}
	public PointF globalToLocal(PointF p) {
		return transform(invert(getGlobalMatrix()), p);
	}
	public RectF localToGlobal(RectF r) {
		return transform(getGlobalMatrix(), r);
	}

	/**
	 * Pooled variant that avoids allocation; each withdrawn matrix is deposited before returning.
	 */
	private RectF localToGlobal(RectF out, RectF in) {
		out.set(in);
		Matrix m = matrixPool.withdraw();
		getGlobalMatrix(m);
		m.mapRect(out);
		matrixPool.deposit(m);
		return out;
	}

	public RectF globalToLocal(RectF r) {
		return transform(invert(getGlobalMatrix()), r);
	}

	public PointF localToParent(PointF p) {
		return transform(getMatrix(), p);
	}
	/**
	 * Uses the cached inverse rather than inverting again on each call.
	 */
	public PointF parentToLocal(PointF p) {
		return transform(getInverseMatrix(), p);
	}
	public RectF localToParent(RectF r) {
		return transform(getMatrix(), r);
	}
	private RectF localToParent(RectF out, RectF r) {
		out.set(r);
		getMatrix().mapRect(out);
		return out;
	}
	public RectF parentToLocal(RectF r) {
		return transform(getInverseMatrix(), r);
	}

	// ------------------------------------------------------------------------
	// Drawing
	// ------------------------------------------------------------------------
	
	public void invalidate() {
		invalidate(getBounds());
	}
	
	/**
	 * The owner receives the axis-aligned global box of r; with no owner on the root nothing
	 * happens.
	 */
	public void invalidate(RectF r) {
		if (r != null) {
			SpriteOwner v = getRoot().getOwner();
			if (v != null) {
				RectF tmp = rectPool.withdraw();
				v.invalidateSpriteRect(localToGlobal(tmp, r));
				rectPool.deposit(tmp);
			}
		}
	}
	
	/**
	 * Forwarded to the root's owner; a no-op for a detached tree.
	 */
	public void setQueueing(boolean enable) {
		SpriteOwner v = getRoot().getOwner();
		if (v != null) {
			v.setQueueing(enable);
		}
	}
	
	public void setFrozen(boolean enable) {
		SpriteOwner v = getRoot().getOwner();
		if (v != null) {
			v.setFrozen(enable);
		}
	}
	
	/**
	 * Zeroes and marks stale the cached bounds, then recurses so every ancestor rebuilds too; the
	 * bounds lock is released before recursing.
	 */
	public void boundsChange() {
		synchronized(bounds) {
			SET_ENABLED_BOUNDS(false);
			bounds.set(0, 0, 0, 0);
		}
		if (parent != null) {
			parent.boundsChange();
		}
	}
	
	/**
	 * The Context's dirty rectangle is mapped in place into local space for culling by
	 * paintContent and descendants, then restored from the saved fields, since the same object is
	 * shared with the caller. Alpha multiplies down the tree (0.5 under 0.5 gives 0.25), and a
	 * sprite without a drop shadow inherits the current one.
	 */
	public void paint(Context ctx) {
		if (IS_VISIBLE() == true) {
			ctx.save();
			ctx.concat(getMatrix());
			RectF r = ctx.getDirtyRect();
			float saveL = r.left, saveT = r.top, saveR = r.right, saveB = r.bottom;
			getInverseMatrix().mapRect(r);
			float saveAlpha = ctx.getAlpha();
			ctx.setAlpha(ctx.getAlpha()* alpha);
			DropShadow saveDS = ctx.getDropShadow();
			if (this.dropShadow != null) {
				ctx.setDropShadow(this.dropShadow);
			}
			if (IS_CLIPPING() == true) {
				ctx.clipRect(0, 0, width, height);
			}
			if (this.clippingPath != null) {
				ctx.clipPath(this.clippingPath);
			}
			paintContent(ctx);
			ctx.setDropShadow(saveDS);
			ctx.setAlpha(saveAlpha);
			r.left = saveL;
			r.top = saveT;
			r.right = saveR;
			r.bottom = saveB;
			ctx.restore();
		}
	}
	
	/**
	 * The whole subtree is skipped when its local bounds miss the local dirty rectangle. Graphics
	 * are drawn before children, and children in list order, so later children appear on top.
	 */
	protected void paintContent(Context ctx) {
		if (intersects(getBounds(), ctx.getDirtyRect())) {
			graphics.paint(ctx);
			// prevent ConcurrentModificationException
			synchronized(children) {
				int n = children.size();
				for (int i=0; i<n; ++i) {
					Sprite child = children.get(i);
					child.paint(ctx);
				}
			}
		}
	}
	
	// ------------------------------------------------------------------------
	// Bounds
	// ------------------------------------------------------------------------

	private RectF bounds = new RectF();

	/**
	 * @param r receives the computed bounds
	 */
	public boolean buildBounds(RectF r) {
		// Unions visible children's frames and own graphics bounds, intersects with the width and
		// height box when clipping and with the clipping path's bounds, then lets the drop shadow
		// inflate the result. It writes r and returns true only for a non-null result.
		RectF b = null;
		// r is the union target from the start, so the children's union lands in it; from
		// getBounds it is the cached field, filled in place.
		b = union(b, boundsOfChildren(r), r);

		b = union(b, graphics.getBounds(), r);
		if ((b != null) && (IS_CLIPPING() == true)) {
			b.intersect(0, 0, width, height);
		}
		if ((b != null) && (clippingPath != null)) {
			RectF t = new RectF();
			clippingPath.computeBounds(t);
			b.intersect(t);
		}
		if (dropShadow != null) {
			b = dropShadow.inflate(b);
		}
		boolean result = false;
		if (b != null) {
			r.set(b);
			result = true;
		}
		return result;
	}
	
	public RectF getBounds() {
		synchronized(bounds) {
			if (IS_ENABLED_BOUNDS() == false) {
				// 作り直すだけ
				if (buildBounds(bounds) == true) {
					SET_ENABLED_BOUNDS(true);
				}
			}
			return bounds;
		}
	}
	
	/**
	 * Maps local bounds through this sprite's own matrix, giving the axis-aligned box in parent
	 * coordinates.
	 */
	private RectF getFrame(RectF out) {
		return localToParent(out, getBounds());
	}

	// ------------------------------------------------------------------------
	// Debugging
	// ------------------------------------------------------------------------

	public String shortDescription() {
		// Falls back to the identity hash in hex when the sprite has no name.
		return (name != null)? (" name=\"" + name + "\"") : (" 0x" + Integer.toHexString(super.hashCode()));
	}
	
	@Override
	public String toString() {
		// Only values that differ from the defaults are listed, keeping the output short.
		StringBuilder s = new StringBuilder();
		s.append("{Sprite");
		s.append(shortDescription());
		if (x != 0) s.append(" x=" + x);
		if (y != 0) s.append(" y=" + y);
		if (width != 0) s.append(" width=" + width);
		if (height != 0) s.append(" height=" + height);
		if (scaleX != 1) s.append(" scaleX=" + scaleX);
		if (scaleY != 1) s.append(" scaleY=" + scaleY);
		if (rotation != 0) s.append(" rotation=" + rotation);
		if (! IS_VISIBLE()) s.append(" visible=false");
		if (alpha != 1) s.append(" alpha=" + alpha);
		if (IS_CLIPPING()) s.append(" clipping=true");
		if (clippingPath != null) s.append(" clippingPath=" + clippingPath);
		if (dropShadow != null) s.append(" dropShadow=" + dropShadow);
		if (! graphics.isEmpty()) s.append(" graphics=" + graphics);
		s.append("}");
		return s.toString();
	}
	
}
