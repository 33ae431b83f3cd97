/*
 * Builds, lays out and draws one help balloon for a UI part, with message text taken from
 * HelpController.helpMessage for the item's fxid. layout measures the wrapped text, sizes a frame
 * that leaves room for a web-link button, and places it beside the anchor rect (converted into the
 * base view's coordinates) according to an anchor state. It then clamps the frame into the base
 * view and stores both the frame and the converted anchor rect. drawRect, makeBaloonPath and
 * layoutButton read those stored rects, so layout must run before them; the outline and the arrow
 * pointing at the anchor center depend on anchorStateReal.
 */
package com.zenvitec.ui.help;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiHoverButton;
import com.zenvitec.ui.flexible.FxItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

public class HelpItem extends FxItem {
    // Properties
    private String              m_message;
    /**
     * Both constructors set this to false; in this class it is only read and written through the
     * layoutFin accessors.
     */
    boolean                    m_layoutFin;
    /**
     * When false, drawRect draws nothing, layoutButton returns null and isVisible reports false.
     */
    boolean                    m_enabled;
    public boolean layoutFin() { 
        return m_layoutFin; 
    }
    public void layoutFin(boolean value) {
        m_layoutFin = value;
        return;
    }
    public boolean enabled() {
        return m_enabled;
    }
    public void enabled(boolean b) {
        m_enabled = b;
    }
    /**
     * Returns the same Rect object that layout or setRect stored, not a copy, so changing it moves
     * what drawRect and layoutButton use. It is null until one of those two runs.
     */
    public Rect frame() {
        return m_messageRect;
    }
    /**
     * Anchor rect in the base view's coordinates, with the whole part view used when the anchor
     * rect is empty. Only layout assigns it.
     */
    public Rect anchorRectReal() {
        return m_anchorRectReal;
    }
    
    // 構築
    public HelpItem(FxItem item) {
        // Copies the part view, id, anchor state and anchor rect from an existing item, so layout
        // can convert that rect out of the copied view.
        this.uiPartView = item.uiPartView;
        this.fxid = item.fxid;
        // The path shape reads anchorStateReal while layout positions by its own parameter, so
        // both start from the item's anchor state.
        this.anchorStateReal = this.anchorState = item.anchorState;
        this.anchorRect = item.anchorRect;
        // The message is looked up once here and reused by every later layout and draw.
        m_message = HelpController.helpMessage(item.fxid);
        m_layoutFin = false;
        this.m_enabled = true;
    }
    
    /**
     * Sets only the id and message. The inherited view, anchor rect and anchor states keep
     * whatever FxItem gives them, and layout and isVisible dereference the view and anchor rect.
     */
    public HelpItem(FxManagerDef.FxId fxid) {
        this.fxid = fxid;
        m_message = HelpController.helpMessage(fxid);
        m_layoutFin = false;
        this.m_enabled = true;
    }
    
    // 値
    Rect                     m_messageRect;
    /**
     * Written by layout and read by makeBaloonPath, which aims the arrow at this rect's center.
     */
    Rect                     m_anchorRectReal;
    Path                     m_path;
    Rect                     m_rect;
    /**
     * Selects which balloon outline makeBaloonPath builds. For any value other than TOP, CENTER,
     * BOTTOM or RIGHT, makeBaloonPath returns null.
     */
    public FxManager.FxAnchorState anchorStateReal;

    // メソッド
    public void drawRect(Canvas canvas, Rect rect) {
        // A disabled item skips all drawing, including the outline.
        if (!m_enabled)
            return;
        
        // The outline is rebuilt on every draw from the stored frame and anchor rect, so it
        // follows the latest layout or setRect.
        Path touchPath = makeBaloonPath();

        // Saving here lets the translate below be undone by restore, leaving the caller's canvas
        // untouched.
        canvas.save();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Pale yellow fill drawn first. The grey stroke below is drawn over the same path so the
        // outline sits on top of the fill edge.
        paint.setColor(Color.argb(255, 255, 242, 142));
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(touchPath, paint);
        // A stroke width of 1 is in pixels, not dp, so the outline stays one pixel thick at any
        // density.
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 199, 199, 199));
        canvas.drawPath(touchPath, paint);

        // Font size, margin and wrap width use the same tablet/phone choices as layout, so the
        // text wraps exactly as it did when the frame height was measured.
        float fontSize = 0;
        if (MMJCM_IS_PAD()) {
            fontSize = BH_FONT_SIZE();
        } else {
            fontSize = BH_FONT_SIZE_PHONE();
        }
        int marginSize = (int)(MMJCM_IS_PAD()? BH_M() : BH_M_PHONE());

        // テキスト描画
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        // Wraps at the same width getTextHeight used. Unlike that measurement, includePad is false
        // here, which only affects the reported height and not where lines break.
        StaticLayout layout = new StaticLayout(m_message, textPaint, (int)(MMJCM_IS_PAD()? BH_SIZE_W() : BH_SIZE_W_PHONE()), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Moves the origin to the frame's top-left plus the margin, which matches the marginSize *
        // 2 that layout added around the text.
        canvas.translate(m_messageRect.left + marginSize, m_messageRect.top + marginSize);
        layout.draw(canvas);

        // Undoes the translate so later drawing on this canvas is not offset.
        canvas.restore();    
    }
    
    /**
     * Each size helper converts a fixed dp value with CmUtils.dipToPx on every call. The _PHONE
     * variants are used when MMJCM_IS_PAD is false.
     */
    private float BH_M() {
        return CmUtils.dipToPx(12);
    }
    private float BH_M_PHONE() {
        return CmUtils.dipToPx(8);
    }
    /**
     * MARGIN_B plus BALOON_UNIT minus PADDING give the gap layout leaves between anchor and frame:
     * 4 + 12 - 4 = 12dp.
     */
    private float MARGIN_B() {
        return CmUtils.dipToPx(4);
    }
    /**
     * Inset of the balloon outline inside the frame on tablets. It is also used in layout's gap on
     * both tablets and phones.
     */
    private float PADDING() {
        return CmUtils.dipToPx(4);
    }
    /**
     * Inset of the balloon outline inside the frame on phones, where makeBaloonPath uses it
     * instead of PADDING.
     */
    private float BH_P_PHONE() {
        return CmUtils.dipToPx(2);
    }
    private float BH_SIZE_W() {
        return CmUtils.dipToPx(250);
    }
    private float BH_SIZE_W_PHONE() {
        return CmUtils.dipToPx(208);
    }
    /**
     * Vertical gap unit between the anchor and the frame in layout, and horizontal gap when the
     * frame is placed to the left of the anchor.
     */
    private float BALOON_UNIT() {
        return CmUtils.dipToPx(12);
    }
    private float BALOON_RADIUS() {
        return CmUtils.dipToPx(4);
    }
    private float WEB_LINK_ICON_W() {
        // Space reserved on the right of the frame: the 30dp button from layoutButton plus its 4dp
        // right inset.
        return CmUtils.dipToPx(30 + 4);
    }
    private float BH_FONT_SIZE() {
        return CmUtils.dipToPx(16);
    }
    private float BH_FONT_SIZE_PHONE() {
        return CmUtils.dipToPx(12);
    }
    /**
     * Distance from a balloon edge that decides which arrow variant makeBaloonPathSub draws:
     * 9.5dp.
     */
    private float BH_LIM_P() {
        return CmUtils.dipToPx(9.5f);
    }
    /**
     * Corner and joint radius used throughout the outline. BH_BIG_R is the larger radius where the
     * arrow stem bends.
     */
    private float BH_R() {
        return CmUtils.dipToPx(4);
    }
    private float BH_BIG_R() {
        return CmUtils.dipToPx(7);
    }
    /**
     * Half the thickness of the arrow stem, giving a stem 3dp wide.
     */
    private float BH_LINE_HW() {
        return CmUtils.dipToPx(1.5f);
    }
    /**
     * Length of the arrow head from its base to its tip.
     */
    private float BH_ARROW_H() {
        return CmUtils.dipToPx(8);
    }
    private float BH_ARROW_W() {
        return CmUtils.dipToPx(12);
    }
    /**
     * Half the width of the arrow head, giving a head 12dp wide.
     */
    private float BH_ARROW_HW() {
        return CmUtils.dipToPx(6);
    }
    private float BH_ARROW_LUG() {
        return CmUtils.dipToPx(4.5f);
    }
    /**
     * How far the arrow tip is pulled back from the anchor center toward the balloon.
     */
    private float BH_ARROW_OFFSET() {
        return CmUtils.dipToPx(8);
    }

    
    /**
     * Chooses the tablet sizes over the phone sizes everywhere in this class.
     */
    boolean MMJCM_IS_PAD() {
        return CmUtils.isTabletSize();
    }
    
    /**
     * Measures the wrapped text height with the same width and font size as drawRect. layout adds
     * the margins to this height to size the frame.
     */
    private int getTextHeight(CharSequence source, int width, float fontSize) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        StaticLayout layout = new StaticLayout(source, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getHeight();
    }

    /**
     * Maps a rect from one view's coordinates to another's through CmUtils.transformRect.
     */
    private Rect convertRect(Rect rc, View from, View to){
        return CmUtils.transformRect(rc, from, to);
    }
    
    /**
     * Moves the rect in place so its top-left is (x, y) and keeps its size. For example,
     * (10,20,110,70) moved to (0,5) becomes (0,5,100,55).
     */
    private void MoveRect(Rect rc, int x, int y) {
        int width = rc.width();
        int height = rc.height(); 
        rc.left = x;
        rc.top = y;
        rc.right = x + width;
        rc.bottom = y + height;
    }

    /**
     * Computes, stores and returns the frame in baseview coordinates. The returned Rect is the
     * same object later given by frame() and getRect().
     */
    public Rect layout(View baseview, FxManager.FxAnchorState anchorState) {
        float fontSize = 0;
        if (MMJCM_IS_PAD()) {
            fontSize = BH_FONT_SIZE();
        } else {
            fontSize = BH_FONT_SIZE_PHONE();
        }
        int marginSize = (int)(MMJCM_IS_PAD()? BH_M() : BH_M_PHONE());
        int textWidth = (int) (MMJCM_IS_PAD()? BH_SIZE_W() : BH_SIZE_W_PHONE());
        // Frame size follows from this height. On a phone at density 1 the frame is 208 + 8*2 + 34
        // = 258 px wide and textHeight + 16 px tall.
        int textHeight = getTextHeight(m_message, textWidth, fontSize);

        Rect messageRect = null;

        // 矩形計算
        // 全体
        messageRect = new Rect(0, 
                               0, 
                               (int)(textWidth + marginSize * 2 + WEB_LINK_ICON_W()), 
                               textHeight + marginSize * 2);

        // An empty anchor rect means the whole part view is the anchor. The rect is in part-view
        // coordinates before the conversion below.
        Rect rect = anchorRect.isEmpty() ? new Rect(0, 0, uiPartView.getWidth(), uiPartView.getHeight()) : anchorRect;
        rect = convertRect(rect, uiPartView, baseview);
        m_anchorRectReal = rect;
        // frameRect is the same object as messageRect. TOP or CENTER puts its top 12dp below the
        // anchor, BOTTOM puts its bottom 12dp above, and RIGHT puts its right edge 12dp left of
        // the anchor, centered vertically. Any other state leaves it at (0,0).
        Rect frameRect = messageRect;

        // 吹き出しを描くために対象位置との余白をとった位置にずらす
        if (anchorState == FxManager.FxAnchorState.TOP
            ||anchorState == FxManager.FxAnchorState.CENTER) {
            // 対象位置の下に置く
            MoveRect(frameRect, rect.centerX() - frameRect.width() / 2, 
                    (int)(rect.bottom + MARGIN_B() + BALOON_UNIT() - PADDING()));
        } else if (anchorState == FxManager.FxAnchorState.BOTTOM){
            // 対象位置の上に置く
            MoveRect(frameRect, rect.centerX() - frameRect.width() / 2, 
                    (int)(rect.top - MARGIN_B() - BALOON_UNIT() + PADDING() - frameRect.height()));
        } else if (anchorState == FxManager.FxAnchorState.RIGHT) {
            // 対象位置の左に置く
            MoveRect(frameRect, (int)(rect.left - frameRect.width() - BALOON_UNIT()), 
                    rect.centerY() - frameRect.height() / 2);
        }

        // 画面内に収まるようにずらす
        if (baseview.getWidth() < frameRect.right) { // 右にはみ出ている
            // The right edge is checked before the left one. A frame wider than the base view
            // therefore ends up at left 0, with its right side overflowing.
            MoveRect(frameRect, baseview.getWidth() - frameRect.width(), frameRect.top);
        }
        // Example at density 1: anchor (100,200,140,240) with TOP and a 258 px frame gives left
        // 120 - 129 = -9 and top 252; this step moves left to 0.
        if (frameRect.left < 0) { // 左にはみ出ている
            MoveRect(frameRect, 0, frameRect.top);
        }
        // Only the bottom edge is clamped here; a frame that extends above the top of the base
        // view keeps its position.
        if (baseview.getHeight() < frameRect.bottom) { // 下にはみ出ている
            // Clamping to the bottom edge moves the whole rectangle up and keeps its height.
            MoveRect(frameRect, frameRect.left, baseview.getHeight() - frameRect.height());
        }
        // Stored for drawRect, makeBaloonPath and layoutButton, which read it instead of
        // recomputing.
        m_messageRect = frameRect;

        return frameRect;
    }
    
    /**
     * Builds the outline inside the stored frame, with the arrow aimed at the stored anchor rect's
     * center.
     */
    Path makeBaloonPath() {
        Path path = null;
        
        // The inset is 4dp on tablets and 2dp on phones. A frame at (0,252,258,400) on a phone
        // becomes (2,254,256,398).
        int padding = (int)(MMJCM_IS_PAD()? PADDING() : BH_P_PHONE());
        // Copying first keeps inset from shrinking the stored frame.
        Rect baloonRect = new Rect(m_messageRect);
        baloonRect.inset(padding, padding);

        // All three branches pass the same anchor center. The shape differences live in
        // makeBaloonPathSub, which reads anchorStateReal again.
        if (anchorStateReal == FxManager.FxAnchorState.TOP
            || anchorStateReal == FxManager.FxAnchorState.CENTER) {
            float centerX = m_anchorRectReal.centerX();
            float centerY = m_anchorRectReal.centerY();
            path = makeBaloonPathSub(baloonRect, centerX, centerY);
        } else if (anchorStateReal == FxManager.FxAnchorState.BOTTOM){
            float centerX = m_anchorRectReal.centerX();
            float centerY = m_anchorRectReal.centerY();
            path = makeBaloonPathSub(baloonRect, centerX, centerY);
        } else if (anchorStateReal == FxManager.FxAnchorState.RIGHT) {
            float centerX = m_anchorRectReal.centerX();
            float centerY = m_anchorRectReal.centerY();
            path = makeBaloonPathSub(baloonRect, centerX, centerY);
        }
        return path;
    }

    /**
     * Draws one closed outline that joins a rounded box to an arrow through rounded stems. Each
     * arcTo with forceMoveTo false first draws a line from the current point to the arc start,
     * which links the segments.
     */
    Path makeBaloonPathSub(Rect rcBBox, float centerX, float centerY) {
        Rect baloonRect = rcBBox;
        
        float fx = 0;
        float fy = 0;

        // Radius of 4dp for the box corners and the stem joints.
        float radius = BH_R();

        // 吹き出しの描画
        Path path = new Path();

        // RIGHT places the balloon left of the anchor. The arrow tip stays at the anchor's x, and
        // the branch used depends on the anchor's y relative to the balloon's top and bottom.
        if (anchorStateReal == FxManager.FxAnchorState.RIGHT) {
            fx = centerX;
            fy = centerY;
            
            // This branch is taken when the anchor center is above top + 9.5dp. The tip is then
            // pushed 8dp down and the head opens downward from it.
            if (baloonRect.top + BH_LIM_P() > fy) {
                // 対象が吹き出し上辺付近にある
                fy += BH_ARROW_OFFSET();
                
                // The connector band starts at least one corner radius below the top. It is pushed
                // down so that it starts no higher than the arrow head's base.
                float by1 = baloonRect.top + BH_R();
                if (BH_ARROW_H() + fy > by1) { // 吹き出し上辺の高さは最小値を持つ
                    by1 = fy + BH_ARROW_H();
                }
                // Saved so the stem's lower joint can be placed relative to where the connector
                // began.
                float byStart = by1;
                float bx1 = baloonRect.right;
                
                path.moveTo(bx1, by1);
                by1 += radius;

                // 右上(丸)
                RectF arcRect = new RectF(bx1, by1 - 2 * radius, bx1 + 2 * radius, by1);
                path.arcTo(arcRect, 180, -90);
                
                // 矢印の根元（角丸）
                bx1 = fx - BH_LINE_HW();
                // The arc ends at fx - BH_LINE_HW, the left side of the 3dp stem that rises to the
                // arrow head.
                arcRect = new RectF(bx1 - 2 * radius, by1 - 2 * radius, bx1, by1);
                path.arcTo(arcRect, 90, -90);
                
                // 矢印の根元
                by1 = fy + BH_ARROW_H();
                // Runs down the left side of the stem, then out along the head's base to fx - 6dp.
                path.lineTo(bx1, by1);
                bx1 = fx - BH_ARROW_HW();
                path.lineTo(bx1, by1);
                
                // 矢印の先端
                path.lineTo(fx, fy);
                
                // 矢印
                bx1 = fx + BH_ARROW_HW();
                by1 = fy + BH_ARROW_H();
                path.lineTo(bx1, by1);
                bx1 = fx + BH_LINE_HW();
                path.lineTo(bx1, by1);
                // Bottom of the connector band: byStart + 4 + 3 = byStart + 7dp at density 1,
                // where the stem bends back toward the box with the larger radius.
                by1 = BH_LINE_HW() * 2 + byStart + BH_R();
                
                arcRect = new RectF(bx1 - BH_BIG_R() * 2, by1 - BH_BIG_R() * 2, bx1, by1);
                path.arcTo(arcRect, 0, 90);
                
                bx1 = baloonRect.right;
                arcRect = new RectF(bx1, by1, bx1 + 2 * radius, by1 + 2 * radius);
                path.arcTo(arcRect, 270, -90);
                
                // 吹き出し右辺下角
                by1 = baloonRect.bottom;
                arcRect = new RectF(bx1 - 2 * radius, by1 - 2 * radius, bx1, by1);
                path.arcTo(arcRect, 0, 90);

                // 吹き出し左辺下角
                bx1 = baloonRect.left;
                arcRect = new RectF(bx1, by1 - 2 * radius, bx1 + 2 * radius, by1);
                path.arcTo(arcRect, 90, 90);
                
                // 吹き出し上辺左角
                by1 = baloonRect.top;
                arcRect = new RectF(bx1, by1, bx1 + 2 * radius, by1 + 2 * radius);
                path.arcTo(arcRect, 180, 90);
                
                // 最後の角
                bx1 = baloonRect.right;
                arcRect = new RectF(bx1 - 2 * radius, by1, bx1, by1 + 2 * radius);
                path.arcTo(arcRect, 270, 90);

                path.close();
            } else if (baloonRect.bottom - BH_LIM_P() > fy) {
                // 対象が吹き出しの上辺と下辺の間にある
                fx -= BH_ARROW_OFFSET();
                
                // After the += radius below, this is fy - BH_LINE_HW. The horizontal stem is
                // therefore centered on fy and is 3dp thick.
                float by1 = fy - BH_LINE_HW() - BH_R();
                float bx1 = baloonRect.right;
                
                path.moveTo(bx1, by1);
                by1 += radius;

                // 右上(丸)
                RectF arcRect = new RectF(bx1, by1 - 2 * radius, bx1 + 2 * radius, by1);
                path.arcTo(arcRect, 180, -90);
                
                // The head's base sits 8dp left of the tip, and the tip sits 8dp left of the
                // anchor center. For fy = 300 the head spans 294 to 306 and the stem spans 298.5
                // to 301.5.
                bx1 = fx - BH_ARROW_H();
                
                // 矢印の根元
                path.lineTo(bx1, by1);
                by1 = fy - BH_ARROW_HW();
                path.lineTo(bx1, by1);
                
                // 矢印の先端
                path.lineTo(fx, fy);
                
                // 矢印
                bx1 = fx - BH_ARROW_H();
                by1 = fy + BH_ARROW_HW();
                path.lineTo(bx1, by1);
                by1 = fy + BH_LINE_HW();
                path.lineTo(bx1, by1);
                
                bx1 = baloonRect.right;
                arcRect = new RectF(bx1, by1, bx1 + 2 * radius, by1 + 2 * radius);
                path.arcTo(arcRect, 270, -90);
                
                // 吹き出し右辺下角
                by1 = baloonRect.bottom;
                arcRect = new RectF(bx1 - 2 * radius, by1 - 2 * radius, bx1, by1);
                path.arcTo(arcRect, 0, 90);

                // 吹き出し左辺下角
                bx1 = baloonRect.left;
                arcRect = new RectF(bx1, by1 - 2 * radius, bx1 + 2 * radius, by1);
                path.arcTo(arcRect, 90, 90);
                
                // 吹き出し上辺左角
                by1 = baloonRect.top;
                arcRect = new RectF(bx1, by1, bx1 + 2 * radius, by1 + 2 * radius);
                path.arcTo(arcRect, 180, 90);
                
                // 最後の角
                bx1 = baloonRect.right;
                arcRect = new RectF(bx1 - 2 * radius, by1, bx1, by1 + 2 * radius);
                path.arcTo(arcRect, 270, 90);

                path.close();
            } else {
                // 対象が吹き出し下辺付近にある
                fy -= BH_ARROW_OFFSET();
                
                // Near the bottom the head points down toward a tip 8dp above the anchor center.
                // The connector must start above the head, the stem joint and the stem width.
                float by1 = baloonRect.bottom - (BH_R() * 3 + BH_LINE_HW() * 2);
                // Example at density 1: bottom 400 and fy 380 give 400 - 15 = 385 against the
                // limit 380 - 19 = 361, so by1 becomes 361.
                if (by1 > fy -  (BH_ARROW_H() + BH_R() * 2 + BH_LINE_HW() * 2)) { // 吹き出し下辺の高さは最小値を持つ
                    by1 = fy -  (BH_ARROW_H() + BH_R() * 2 + BH_LINE_HW() * 2);
                }
                float bx1 = baloonRect.right;
                // Saved so the stem's return joint can be placed relative to where the connector
                // began.
                float byStart = by1;
                
                path.moveTo(bx1, by1);
                by1 += radius;
                
                RectF arcRect = new RectF(bx1, by1, bx1, by1);
                path.arcTo(arcRect, 180, -90);
                
                bx1 = fx + BH_LINE_HW();
                // A bend of radius BIG_R turns the connector into the stem at fx + BH_LINE_HW, the
                // right side of the 3dp stem.
                arcRect = new RectF(bx1 - BH_BIG_R() * 2, by1, bx1, BH_BIG_R() * 2 + by1);
                path.arcTo(arcRect, 270, 90);
                
                // 矢印の根元
                by1 = fy - BH_ARROW_H();
                // Runs down the stem to the head's base 8dp above the tip, then out to fx + 6dp.
                path.lineTo(bx1, by1);
                bx1 = fx + BH_ARROW_HW();
                path.lineTo(bx1, by1);
                
                // 矢印の先端
                path.lineTo(fx, fy);
                
                // 矢印
                bx1 = fx - BH_ARROW_HW();
                path.lineTo(bx1, by1);
                bx1 = fx - BH_LINE_HW();
                path.lineTo(bx1, by1);
                // The stem rejoins the connector band at byStart + 4 + 3dp, its lower side.
                by1 = BH_R() + byStart + BH_LINE_HW() * 2;

                arcRect = new RectF(bx1 - 2 * radius, by1, bx1, by1 + 2 * radius);
                path.arcTo(arcRect, 0, -90);

                bx1 = baloonRect.right;
                arcRect = new RectF(bx1, by1, bx1 + 2 * radius, by1 + 2 * radius);
                path.arcTo(arcRect, 270, -90);

                // 吹き出し右辺下角
                by1 = baloonRect.bottom;
                arcRect = new RectF(bx1 - 2 * radius, by1 - 2 * radius, bx1, by1);
                path.arcTo(arcRect, 0, 90);

                // 吹き出し左辺下角
                bx1 = baloonRect.left;
                arcRect = new RectF(bx1, by1 - 2 * radius, bx1 + 2 * radius, by1);
                path.arcTo(arcRect, 90, 90);
                
                // 吹き出し上辺左角
                by1 = baloonRect.top;
                arcRect = new RectF(bx1, by1, bx1 + 2 * radius, by1 + 2 * radius);
                path.arcTo(arcRect, 180, 90);
                
                // 吹き出し上辺右角
                bx1 = baloonRect.right;
                arcRect = new RectF(bx1 - 2 * radius, by1, bx1, by1 + 2 * radius);
                path.arcTo(arcRect, 270, 90);

                path.close();
            }
        } else if (anchorStateReal == FxManager.FxAnchorState.BOTTOM){
            // 矢印は吹き出し下辺から対象へ向ける
            fx = centerX;
            fy = centerY;
            fy -= BH_ARROW_OFFSET();
            
            // The starting point lies one radius plus the stem's half-width right of the tip's x,
            // so the first arc turns down into the stem's right side.
            float bx1 = fx + (BH_R() + BH_LINE_HW());
            float by1 = baloonRect.bottom;
            path.moveTo(bx1, by1);
            
            bx1 = fx + BH_LINE_HW();
            // Saved as the head's base height, which both head corners share.
            float by2 = fy - BH_ARROW_H();
            RectF arcRect = new RectF(bx1, by1, bx1 + 2 * radius, by1 + 2 * radius);
            path.arcTo(arcRect, 270, -90);
            
            // 矢印
            by1 = fy - BH_ARROW_H();
            path.lineTo(bx1, by1);
            bx1 = fx + BH_ARROW_HW();
            by1 = by2;
            path.lineTo(bx1, by1);
            path.lineTo(fx, fy);
            bx1 = fx - BH_ARROW_HW();
            by1 = fy - BH_ARROW_H();
            path.lineTo(bx1, by1);
            bx1 = fx - BH_LINE_HW();
            path.lineTo(bx1, by1);

            // The stem's left side rejoins the bottom edge through an arc before the outline runs
            // along the box.
            by1 = baloonRect.bottom;
            arcRect = new RectF(bx1 - 2 * radius, by1, bx1, by1 + 2 * radius);
            path.arcTo(arcRect, 0, -90);

            // 左下
            bx1 = baloonRect.left;
            arcRect = new RectF(bx1, by1 - 2 * radius, bx1 + 2 * radius, by1);
            path.arcTo(arcRect, 90, 90);
            
            // 左上(丸)
            by1 = baloonRect.top;
            arcRect = new RectF(bx1, by1, bx1 + 2 * radius, by1 + 2 * radius);
            path.arcTo(arcRect, 180, 90);

            // 右上(丸)
            bx1 = baloonRect.right;
            arcRect = new RectF(bx1 - 2 * radius, by1, bx1, by1 + 2 * radius);
            path.arcTo(arcRect, 270, 90);

            // 右下(丸)
            by1 = baloonRect.bottom;
            arcRect = new RectF(bx1 - 2 * radius, by1 - 2 * radius, bx1, by1);
            path.arcTo(arcRect, 0, 90);
            
            path.close();
        } else if (anchorStateReal == FxManager.FxAnchorState.TOP
                || anchorStateReal == FxManager.FxAnchorState.CENTER) {
            // TOP or CENTER places the balloon below the anchor, and the arrow rises from the
            // balloon's top edge.
            fx = centerX;
            fy = centerY;
            // For TOP or CENTER, a target within BH_LIM_P of the right edge gets a sideways arrow
            // from the upper right. A target near the left edge uses the upward arrow, with the tip
            // kept BH_LIM_P inside the left edge.
            if (baloonRect.right - BH_LIM_P() < fx) {
                // 対象が吹き出し右辺付近にある
                fx -= BH_ARROW_OFFSET();
                
                // The connector leaves the top edge 3R + 2*LINE_HW (15dp) left of the right edge,
                // rises to the anchor's center height, and then turns right into a horizontal stem
                // whose head tip is 8dp left of the anchor center.
                float fl = baloonRect.right - (3 * radius + BH_LINE_HW() * 2);
                float ft = baloonRect.top;
                path.moveTo(fl, ft);
                
                fl += radius;
                RectF arcRect = new RectF(fl - 2 * radius, ft - 2 * radius, fl, ft);
                path.arcTo(arcRect, 90, -90);
                
                // The stem is centered on fy, the anchor's center height, and is 2*BH_LINE_HW
                // thick.
                ft = fy - BH_LINE_HW();
                arcRect = new RectF(fl, ft, BH_BIG_R() * 2 + fl, BH_BIG_R() * 2 + ft);
                path.arcTo(arcRect, 180, 90);
                
                // 矢印
                fl = fx - BH_ARROW_H();
                path.lineTo(fl, ft);
                ft = fy - BH_ARROW_HW();
                path.lineTo(fl, ft);
                path.lineTo(fx, fy);
                
                fl = fx - BH_ARROW_H();
                ft = fy + BH_ARROW_HW();
                path.lineTo(fl, ft);
                
                ft = fy + BH_LINE_HW();
                path.lineTo(fl, ft);

                // The stem's lower side turns back down into the box's top edge one corner width
                // in from the right edge.
                fl = baloonRect.right - 2 * radius;
                arcRect = new RectF(fl, ft, fl + 2 * radius, ft + 2 * radius);
                path.arcTo(arcRect, 270, -90);
                
                ft = baloonRect.top;
                arcRect = new RectF(fl, ft - 2 * radius, fl + 2 * radius, ft);
                path.arcTo(arcRect, 180, -90);
                
                // 右上(丸)
                fl = baloonRect.right;
                ft = baloonRect.top;
                arcRect = new RectF(fl - 2 * radius, ft, fl, ft + 2 * radius);
                path.arcTo(arcRect, 270, 90);

                // 右下
                fl = baloonRect.right;
                ft = baloonRect.bottom;
                arcRect = new RectF(fl - 2 * radius, ft - 2 * radius, fl, ft);
                path.arcTo(arcRect, 0, 90);

                // 左下
                fl = baloonRect.left;
                ft = baloonRect.bottom;
                arcRect = new RectF(fl, ft, fl, ft);
                path.arcTo(arcRect, 90, 90);

                // 左上
                fl = baloonRect.left;
                ft = baloonRect.top;
                arcRect = new RectF(fl, ft, fl + 2 * radius, ft + 2 * radius);
                path.arcTo(arcRect, 180, 90);

                path.close();
            } else {
                // 対象が吹き出しの左辺と右辺の間にある
                fx = Math.max(fx, baloonRect.left + BH_LIM_P());
                // The tip sits 8dp below the anchor center. Example on a phone at density 1:
                // anchor (100,200,140,240) gives a center y of 220, a tip at 228, a head base at
                // 236 and a balloon top at 254, so the stem spans 236 to 254.
                fy += BH_ARROW_OFFSET();
                
                // Starts on the top edge one radius plus half the stem width left of the tip, so
                // the arc curves up into the stem's left side.
                float fl = fx - BH_R() - BH_LINE_HW();
                float ft = baloonRect.top;
                path.moveTo(fl, ft);
                
                fl = fx - BH_LINE_HW();
                float ft2 = fy + BH_ARROW_H();
                RectF arcRect = new RectF(fl - 2 * radius, ft - 2 * radius, fl, ft);
                path.arcTo(arcRect, 90, -90);
                
                // 矢印
                ft = fy + BH_ARROW_H();
                path.lineTo(fl, ft);
                fl = fx - BH_ARROW_HW();
                ft = ft2;
                path.lineTo(fl, ft);
                path.lineTo(fx, fy);
                
                fl = fx + BH_ARROW_HW();
                ft = fy + BH_ARROW_H();
                path.lineTo(fl, ft);
                
                // The stem's right side at fx + 1.5dp runs back down to the top edge, where an arc
                // meets the box.
                fl = fx + BH_LINE_HW();
                path.lineTo(fl, ft);
                ft = baloonRect.top;
                arcRect = new RectF(fl, ft - 2 * radius, fl + 2 * radius, ft);
                path.arcTo(arcRect, 180, -90);
                
                // 右上
                fl = baloonRect.right;
                ft = baloonRect.top;
                arcRect = new RectF(fl - 2 * radius, ft, fl, ft + 2 * radius);
                path.arcTo(arcRect, 270, 90);

                // 右下
                fl = baloonRect.right;
                ft = baloonRect.bottom;
                arcRect = new RectF(fl - 2 * radius, ft - 2 * radius, fl, ft);
                path.arcTo(arcRect, 0, 90);

                // 左下
                fl = baloonRect.left;
                ft = baloonRect.bottom;
                arcRect = new RectF(fl, ft - 2 * radius, fl + 2 * radius, ft);
                path.arcTo(arcRect, 90, 90);
                
                // 左上
                fl = baloonRect.left;
                ft = baloonRect.top;
                arcRect = new RectF(fl, ft, fl + 2 * radius, ft + 2 * radius);
                path.arcTo(arcRect, 180, 90);
                
                path.close();
            }
        }
        
        return path;
    }

    /**
     * Also requires that every ViewGroup ancestor be VISIBLE. The walk stops at the first parent
     * that is not a ViewGroup, such as the view root or null.
     */
    boolean isVisible() {
        if (!m_enabled || uiPartView.getVisibility() != View.VISIBLE) {
            return false;
        }
        ViewParent parent = uiPartView.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)parent;
            if (group.getVisibility() != View.VISIBLE) {
                return false;
            }
            parent = group.getParent();
        }
        return true;
    }

    /**
     * Replaces the stored frame without relayout. The anchor rect from the last layout stays in
     * use for the arrow.
     */
    void setRect(Rect rc) {
        m_messageRect = rc;
    }

    UiHoverButton m_webBtn;
    /**
     * Returns the web-link button placed inside the stored frame, or null when disabled. The
     * button is created and added to parentView only on the first call; later calls just move it.
     */
    View layoutButton(FrameLayout parentView) {
        if (!m_enabled) {
            return null;
        }
        int btnSize = (int)CmUtils.dipToPx(30);
        Rect rcBtn = new Rect();
        // Left = frame right - 30 - 4dp, so the button fills the 34dp strip that WEB_LINK_ICON_W
        // reserved.
        rcBtn.left = (int) (m_messageRect.right - btnSize - CmUtils.dipToPx(4));
        // Centers the button vertically in the frame. For a frame 100 px tall and a 30 px button
        // the offset is (100 - 30) / 2 = 35.
        rcBtn.top = m_messageRect.top + (m_messageRect.height() - btnSize) / 2;
        rcBtn.right = rcBtn.left + btnSize;
        rcBtn.bottom = rcBtn.top + btnSize;
        
        // The existing button stays in the parent it was first added to, even if a later call
        // passes a different parentView.
        if (m_webBtn == null) {
            m_webBtn = new UiHoverButton(parentView.getContext());
            m_webBtn.setClickable(true);
            m_webBtn.setFocusable(false);
            m_webBtn.setSize(btnSize, btnSize);
            Bitmap bmp = ImageUtils.loadAssetBitmap(R.drawable.help_web_link);
            Bitmap push = HoverCm.makePushImage(bmp);
            setNoFocusBtn(m_webBtn, bmp, push);
            parentView.addView(m_webBtn);
        }
        // Translation alone sets the position, so the frame's coordinates are taken relative to
        // the child's untranslated spot in parentView.
        m_webBtn.setTranslationX(rcBtn.left);
        m_webBtn.setTranslationY(rcBtn.top);
        
        return m_webBtn;
    }
    
    /**
     * Same stored object that frame() returns.
     */
    Rect getRect() {
        return m_messageRect;
    }
    
    /**
     * Direction result of fixdDir, naming which side of the frame the target lies on.
     */
    private enum HelpBaloonDir {
        H_B_UP,
        H_B_DW,
        H_B_LT,
        H_B_RT,
    }
    
    /**
     * Classifies the target center against the frame. Above the frame with no horizontal overlap,
     * comparing dy/dx with dx/dy picks the larger offset: with frame top 100, right 200 and target
     * (230,60), dy = 40 and dx = 30 give 1.33 > 0.75, so H_B_UP.
     */
    HelpBaloonDir fixdDir(Rect rcFrame, float centerX, float centerY) {
        HelpBaloonDir dir = null;
        if (centerY < rcFrame.top) { // 対象が、吹き出しの上
            if (rcFrame.right < centerX) { // 対象が、吹き出しの右上
                float left  = rcFrame.right;
                float top   = rcFrame.top;
                float rtLeft = (top - centerY) / (centerX - left);
                float rtRight = (centerX - left) / (top - centerY);
                
                if (rtLeft > rtRight) {
                    dir = HelpBaloonDir.H_B_UP;
                } else {
                    dir = HelpBaloonDir.H_B_RT;
                }
            } else if (centerX < rcFrame.left) { // 対象が、吹き出しの左上
                float left  = rcFrame.left;
                float top   = rcFrame.top;
                float lbLeftLength = (top - centerY) / (left - centerX);
                float lbRightLength = (left - centerX) / (top - centerY);
                if (lbLeftLength > lbRightLength) {
                    dir = HelpBaloonDir.H_B_UP;
                } else {
                    dir = HelpBaloonDir.H_B_LT;
                }
            } else {
                dir = HelpBaloonDir.H_B_UP;
            }
        } else if (centerY > rcFrame.bottom) { // 対象が、吹き出しの下
            dir = HelpBaloonDir.H_B_DW;
        } else if (centerX > rcFrame.right) { // 対象が、吹き出しの右
            if (rcFrame.top > centerY) { // 対象が、吹き出しの右上。
                float left  = rcFrame.right;
                float top   = rcFrame.top;
                float ruLeftLength = (top - centerY) / (centerX - left);
                float ruRightLength = (centerX - left) / (top - centerY);
                if (ruLeftLength > ruRightLength) {
                    dir = HelpBaloonDir.H_B_RT;
                } else {
                    dir = HelpBaloonDir.H_B_UP;
                }
                
            } else if (rcFrame.bottom < centerY) { // 対象が、吹き出しの右下。
                float left  = rcFrame.right;
                float top   = rcFrame.bottom;
                float rbLeftLength = (centerY - top) / (centerX - left);
                float rbRightLength = (centerX - left) / (centerY - top);
                if (rbLeftLength > rbRightLength) {
                    dir = HelpBaloonDir.H_B_RT;
                } else {
                    dir = HelpBaloonDir.H_B_UP;
                }
            } else {
                dir = HelpBaloonDir.H_B_RT;
            }
        } else {
            dir = HelpBaloonDir.H_B_DW;
        }
        return dir;
    }
    
    /**
     * StateListDrawable uses the first state entry that matches. The pressed entry is therefore
     * listed first, and the not-pressed entry covers everything else.
     */
    private void setNoFocusBtn(View btn, Bitmap normal, Bitmap push) {
        Resources res = CmUtils.getApplicationContext().getResources();
        StateListDrawable bkDrawable = new StateListDrawable();
        BitmapDrawable normalDrawable = new BitmapDrawable(res, normal);
        BitmapDrawable pushDrawable = new BitmapDrawable(res, push);
        bkDrawable.addState(new int[] {android.R.attr.state_pressed}, pushDrawable);
        bkDrawable.addState(new int[] {-android.R.attr.state_pressed}, normalDrawable);
        btn.setBackgroundDrawable(bkDrawable);
    }
}
