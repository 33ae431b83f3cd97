/*
 * Abstract base for overlay layers drawn into one owned Sprite, which DrOvOverlay adds under its
 * root. When attached, internalUpdate either resets the sprite to identity or, with
 * ignoreCoordinates set, places it at the canvas position of the overlay origin with scale 1/zoom
 * and the overlay's angle. Visibility is either set directly or, with autoVisible on, driven by
 * what subclasses report through setHasVisibleContents.
 */
package com.zenvitec.un.draw2.library.overlay;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

public abstract class DrOvSpriteLayer implements DrOvLayer {

	/**
	 * Created with the layer and kept for its whole life; destroy only empties it.
	 */
	protected		final	Sprite		m_sprite	= new Sprite();
	protected 		DrOvOverlay 	m_overlay;
	protected		boolean		m_ignoreCoordinates = false;
	protected		boolean		m_autoVisible = false;
	/**
	 * The latest content state from the subclass, kept even while autoVisible is off so that
	 * turning autoVisible on can apply it.
	 */
	private			boolean 	m_hasVisibleContents = false;
	private			int			m_uid; 
	
	@Override
	public DrOvOverlay overlay() { 
		synchronized (this) {
			return m_overlay;
		}
	}

	@Override
	public void setOverlay(DrOvOverlay value) 
	{
		synchronized (this) {
			// Re-attaching the same overlay does nothing; detaching (null) leaves the sprite's
			// last transform as it was.
			if (m_overlay != value) {
				m_overlay = value;
				if (m_overlay != null) {
					internalUpdate();
				}
			}
		}
	}

	@Override
	public boolean ignoreCoordinates()
	{
		return	m_ignoreCoordinates;
	}

	@Override
	public void setIgnoreCoordinates(boolean flag)
	{
		if (m_ignoreCoordinates != flag) {
			m_ignoreCoordinates = flag;
			// internalUpdate reads the overlay, so it runs only when one is attached; setOverlay syncs on attach.
			if (m_overlay != null) {
				internalUpdate();
			}
		}
	}
	
	@Override
	public boolean isVisible() 
	{
		return m_sprite.isVisible();
	}
	
	@Override
	public void setIsVisible(boolean flag) 
	{
		// 自動指定時は無視する
		if (m_autoVisible == false) {
			m_sprite.setVisible(flag);
		}
	}

	@Override
	public boolean autoVisible()
	{
		synchronized (this) {
			return	m_autoVisible;
		}		
	}

	@Override
	public	void setAutoVisible(boolean flag)
	{
		synchronized (this) {
			if (m_autoVisible != flag) {
				m_autoVisible = flag;
				if (m_autoVisible) {
					// 自動指定になった場合は描画内容の有無に合わせる
					m_sprite.setVisible(m_hasVisibleContents);
				}
			}
		}
	}

	@Override
	public int uid()
	{
		return m_uid;
	}
	
	@Override
	public void setUid(int uid)
	{
		m_uid = uid;
	}
	
	@Override
	public void repaint()
	{
		m_sprite.invalidate();
	}

	@Override
	public void repaintWithRect(RectF rect){
		m_sprite.invalidate(rect);
	}
	
	@Override
	public void clear()
	{
		m_sprite.getGraphics().clear();
	}
	
	@Override
	public void destroy()
	{
		// Empties the sprite but leaves it attached to the overlay's root.
		m_sprite.removeChildren();
		m_sprite.getGraphics().clear();
	}
	
	@Override
	public void internalUpdate()
	{
		if(m_ignoreCoordinates){
			// Requires an attached overlay, because it reads it without a null check.
			PointF point  = m_overlay.canvasPointFromOverlayPoint(IOSUtil.CGPointZero);
			m_sprite.setX(point.x);
			m_sprite.setY(point.y);
			// Example: at zoom 2 the sprite is scaled to 0.5.
			float reversedZoom = 1.0f / m_overlay.zoom();
			m_sprite.setScaleX(reversedZoom);
			m_sprite.setScaleY(reversedZoom);
		   	m_sprite.setRotation(m_overlay.angleInRadians());
		}else{
			// Identity transform, so the sprite follows the parent layer's coordinates.
			m_sprite.setX(0);
			m_sprite.setY(0);
			m_sprite.setScaleX(1);
			m_sprite.setScaleY(1);
		   	m_sprite.setRotation(0);
		}
	}

	@Override
	public Sprite sprite() { return m_sprite; }

	protected boolean hasVisibleContents() { return m_hasVisibleContents; }
	/**
	 * Called by subclasses when their content becomes empty or non-empty; repeated calls with the
	 * same value do nothing.
	 */
	protected void setHasVisibleContents(boolean flag) {
		
		if (m_hasVisibleContents != flag) {
			m_hasVisibleContents = flag;// 保持
			if (m_autoVisible) {
				// 自動指定時のみ
				m_sprite.setVisible(m_hasVisibleContents);
			}
		}
	}	
}
