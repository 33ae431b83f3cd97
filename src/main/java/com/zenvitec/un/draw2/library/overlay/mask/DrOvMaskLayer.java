/*
 * Draws a mask that fills the viewport area except for a rectangular hole at the clipping bounds,
 * using a pen style. Each setter that changes state, and internalUpdate, calls updateContent,
 * which clears the sprite and redraws the whole shape from the current bounds, style, zoom and
 * viewport. Contents are marked visible only after a successful draw, so a layer without bounds or
 * style shows nothing.
 */
package com.zenvitec.un.draw2.library.overlay.mask;

import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.sprite.FillRule;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.un.draw2.library.overlay.DrOvLayer;
import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvSpriteLayer;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

public class DrOvMaskLayer extends DrOvSpriteLayer implements DrOvLayer
{
    public RectEx clippingBounds() {
        return m_clippingBounds;
    }
    /**
     * An empty rectangle is stored as the null rectangle, which makes updateContent hide the
     * layer. This setter redraws on every call, even when the bounds are unchanged.
     */
    public void   setClippingBounds(RectEx clippingBounds) {
        if (IOSUtil.CGRectIsEmpty(clippingBounds)) {
            clippingBounds = IOSUtil.CGRectNull;
        }
        m_clippingBounds.set(clippingBounds);
        updateContent();
    }
    private final RectEx m_clippingBounds = new RectEx();
    
    public DrStSimplePenStyle style() {
        return m_style;
    }
    public void setStyle(DrStSimplePenStyle style) {
        // Compares references only, so passing the same style object again does not redraw.
        if (style != m_style) {
            m_style = style;
            updateContent();
        }
    }
    private DrStSimplePenStyle m_style;
    
    public boolean optimizeStyleForZoom() {
        return m_optimizeStyleForZoom;
    }
    public void    setOptimizeStyleForZoom(boolean optimizeStyleForZoom) {
        if (optimizeStyleForZoom != m_optimizeStyleForZoom) {
            m_optimizeStyleForZoom = optimizeStyleForZoom;
            updateContent();
        }
    }
    private boolean m_optimizeStyleForZoom;
    
    public DrOvLayerType type() {
        return DrOvLayerType.MASK;
    }
    
    // クリア
    public void clear()
    {
        // Resets the bounds without calling updateContent; the style and zoom setting are kept for
        // the next redraw.
        m_clippingBounds.set(IOSUtil.CGRectNull);
        super.setHasVisibleContents(false);
        super.clear();
    }
    
    // 廃棄
    public void destroy()
    {
        m_style = null;
        m_scaledStyle = null;
        m_clippingBounds.set(IOSUtil.CGRectNull);
        super.destroy();
    }
    
    // データの変更を処理
    public void internalUpdate()
    {
        super.internalUpdate();
        updateContent();
    }
    
    //------------------------------------------------------------------------------------------------------------
    // 補助
    private void updateContent()
    {
        // Scales a clone by the inverse of the overlay zoom; for example, zoom 2 gives a clone
        // scaled by 0.5. Without an overlay, m_scaledStyle becomes null, and the check below
        // returns before m_overlay is used.
        if (m_style != null && m_overlay != null) {
            if (m_optimizeStyleForZoom && !m_ignoreCoordinates) {
                float zoom = (1.0f / m_overlay.zoom());
                m_scaledStyle = (DrStSimplePenStyle)m_style.cloneWithScale(zoom, null);
            } else {
                m_scaledStyle = m_style;
            }
        } else {
            m_scaledStyle = null;
        }
        
        // まずはクリア
        super.clear();
        
        // クリッピング範囲かスタイルが設定されていない場合は無効
        if (IOSUtil.CGRectIsNull(m_clippingBounds) || m_scaledStyle == null) {
            super.setHasVisibleContents(false);
            return;
        }
        
        // ビューポートがない場合は何もしない
        Viewport viewport = m_overlay.getViewport();
        // Returns without changing the visible flag, so it keeps its previous value over a cleared
        // sprite.
        if (viewport == null) {
            return;
        }
        
        // パスを作成(ビューのサイズの四角形に、クリッピング範囲の穴が空いた形にする)
        Path path = Path.create();
        // The inner rectangle is clockwise and the outer one counter-clockwise, so with the
        // winding fill rule the hole has winding number 0 and is left unfilled. The outer
        // rectangle goes through the overlay-to-canvas matrix unless m_ignoreCoordinates is set.
        path.addRect(m_clippingBounds.getRectF(), android.graphics.Path.Direction.CW);
        RectF overlayBounds = new RectF(0,0,viewport.getWidth(),viewport.getHeight());
        if (!m_ignoreCoordinates) {
            m_overlay.matrixFromOverlayToCanvas().mapRect(overlayBounds);
        }
        path.addRect(overlayBounds, android.graphics.Path.Direction.CCW);
        
        // スプライトに描画
        Graphics graphics = super.sprite().getGraphics();
        m_scaledStyle.applyTo(graphics);
        graphics.setFillRule(FillRule.WINDING);
        graphics.drawBezierPath(path);
        
        super.setHasVisibleContents(true);
    }
    /* 拡大・縮小時にスタイルを修正する。このクラスではペンスタイルだけ */
    private DrStSimplePenStyle m_scaledStyle;
}
