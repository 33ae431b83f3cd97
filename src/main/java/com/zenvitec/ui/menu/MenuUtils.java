/*
 * Measures and draws the items of context menus and action menus for a display density chosen at
 * construction. The constructor multiplies the instance float sizes by that density once, and rv()
 * scales the base table in vv() the same way. Item size comes from getItemW, getItemH and
 * getTextLayoutLeftPos, which switch on the menu style and measure captions with FONT_SIZE.
 * CreateBitmapImage2 composes one item image, using newFramePathWithStyle for its background and
 * private helpers that decode resources at _densitydpi. makeBalloonPath builds a rounded outline
 * with a pointer for a popup.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiMenuItem;

public class MenuUtils {

    /**
     * Static sizes are unscaled base values. getItemW, getItemH and calcSubMenuW multiply them by
     * _density, while CreateBitmapImage2 uses them as-is on the bitmap it draws before scaling it
     * to the requested size.
     */
    static int MNU_L_W = 72;
    static int MNU_R_W = 72;
    static public int MNU_H = 80;

    static int SMNU_L_W = 32;
    static int SMNU_R_W = 32;
    static public int SMNU_H = 64;

    static public int MNU_ICON_W = 60;
    static public int MNU_ICON_H = 80;
    static public int MNU_ICON_MARGIN_L = 16;
    static public int MNU_ICON_MARGIN_T = 8;

    static public int MNU_TITLE_MARGIN_L = 24;

    static public int MNU_TITLE_MARGIN_R = 30;
    static public int MNU_MARGIN_R = 48;

    static int CTX_L_W = 16;
    static int CTX_ROUND_L_W = 48;
    static int CTX_R_W = 16;
    static int CTX_ROUND_R_W = 48;
    static public int CTX_H = 80;
    static int CTX_ARROW_H = 30;
    static int CTX_ARROW_W = 20;
    static int CTX_ARROW_D_H = 20;

    static int CTX_ARROW_SPACE = 40;
    static int CTX_ARROW_MARGIN_T = 24;

    static int CTX_MORE_MARGIN_L = 32;
    static int CTX_MORE_MARGIN_T = 36;
    static int CTX_MORE_W = 48;
    static int CTX_MORE_H = 8;

    static int CTX_SUB_L_W = 16;
    static int CTX_SUB_R_W = 40;
    static public int CTX_SUB_H = 64;
    static public int CHK_BOX_SIZE = 50;
    static public int CHK_BOX_MARGIN_R = 4;
    static public int CHK_BOX_MARGIN_L = 20;

    static int FONT_SIZE = 30;
    static public int ARROW_IMG_H = 40;
    static public int ARROW_IMG_W = 64;

    static public int CTX_SHADOW_COLOR = Color.argb(255, 100, 100, 100);
    static public int CTX_BACK_COLOR = Color.argb(255, 66, 76, 91);
    static public int ACT_BACK_COLOR = Color.argb(255, 236, 236, 236);

    /**
     * Instance sizes are multiplied by _density once in the constructor, so afterwards they are
     * pixels for this instance; at density 2, CTX_MARGIN goes from 32 to 64.
     */
    public float CTX_MARGIN = 32;
    public float CTX_HIGHT = 80;

    public float CTX_SUB_HIGHT = 64;

    public float CTX_SUB_SPACE = 16;

    public float CTX_MORE_WIDTH = 112;

    public float MENU_SHADOW_LEFT_MARGIN = 10;
    public float MENU_SHADOW_RIGHT_MARGIN = 30;
    float MENU_SHADOW_TOP_MARGIN = 10;
    float MENU_SHADOW_BOTTOM_MARGIN = 60;

    public float MENU_TEXT_MARGIN = 24;

    public float SUBTITLE_SPACE = 20;

    public float COLOR_WIDTH = 140;

    public float SPACE = 10;

    public float ARROW_SPACE = 12;

    public float ARROW_IMAGE_OFFSET_Y = 12;

    public float ARROW_H = 28;

    /**
     * Starts from the unscaled ARROW_IMG_H (40) and is scaled in the constructor with the rest,
     * giving 80 at density 2.
     */
    public float ARROW_BODY_H = ARROW_IMG_H;

    public float ARROW_W = 64;

    public float CTX_SHADOW_MARGIN = 20;
    public float CTX_SHADOW_OFFSET_Y = 10;
    public float CTX_SHADOW_RADIUS = 8;

    private Context _context;

    /**
     * Stays null until set_contextSubMenuGroupSize is called.
     */
    private Size _ontextSubMenuGroupSize;
    private Size _contextSubMenuItemSize;
    private String _normalstring;
    private float _density;
    /**
     * Passed as inDensity whenever a resource bitmap is decoded, so decoded images are scaled from
     * this density to the target density.
     */
    private float _densitydpi;
    private Bitmap _arrowImage;
    private Rect _arrowRect;
    public Rect _displayArea;
    public Paint _paint;
    public Paint _paintShadow;

    /**
     * Field initializers run before this body, so each scaled field is multiplied exactly once per
     * instance; every later method that reads them relies on this.
     */
    public MenuUtils(Context context, float displaymgnification, float densitydpi)
    {
        _context = context;
        _density = displaymgnification;
        _densitydpi = densitydpi;

        CTX_MARGIN *= _density;
        CTX_HIGHT *= _density;
        CTX_SUB_HIGHT *= _density;
        CTX_SUB_SPACE *= _density;
        CTX_MORE_WIDTH *= _density;

        MENU_SHADOW_LEFT_MARGIN *= _density;
        MENU_SHADOW_RIGHT_MARGIN *= _density;
        MENU_SHADOW_TOP_MARGIN *= _density;
        MENU_SHADOW_BOTTOM_MARGIN *= _density;

        MENU_TEXT_MARGIN *= _density;
        SUBTITLE_SPACE *= _density;
        COLOR_WIDTH *= _density;
        SPACE *= _density;
        ARROW_SPACE *= _density;
        ARROW_IMAGE_OFFSET_Y *= _density;
        ARROW_H *= _density;
        ARROW_W *= _density;
        ARROW_BODY_H *= _density;

        CTX_SHADOW_MARGIN *= _density;
        CTX_SHADOW_OFFSET_Y *= _density;
        CTX_SHADOW_RADIUS *= _density;

        // Width starts at 0 and height is the scaled submenu height, e.g. 64 at density 1.5 gives
        // 96.
        _contextSubMenuItemSize = new Size(0,0);
        _contextSubMenuItemSize.height = (int)CTX_SUB_HIGHT;

        // Loaded once here because calcSubMenuW measures this text for each item whose color is
        // marked normal.
        _normalstring = _context.getResources().getString(R.string.ContextMenu_NormalPrefix);

        _paint = new  Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        _paintShadow = new  Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        _paintShadow.setStyle(Paint.Style.FILL);
        _paintShadow.setColor(CTX_SHADOW_COLOR);
        // The blur radius uses the already scaled CTX_SHADOW_RADIUS, so the line order above
        // matters.
        _paintShadow.setMaskFilter(new BlurMaskFilter(CTX_SHADOW_RADIUS, BlurMaskFilter.Blur.NORMAL));
    }

    public void set_contextSubMenuGroupSize(int w, int h)
    {
        // Each call replaces the stored Size with a new object.
        _ontextSubMenuGroupSize = new Size(w,h);
    }

    public Size get_contextSubMenuGroupSize()
    {
        return _ontextSubMenuGroupSize;
    }

    public Size get_contextSubMenuItemSize()
    {
        return _contextSubMenuItemSize;
    }

    /**
     * Stores the given reference as it is.
     */
    public void set_contextSubMenuItemSize(Size size)
    {
        _contextSubMenuItemSize = size;
    }

    /**
     * Builds a closed outline of the rectangle (0,0)-(w,h) with corner radius c = rv(CTX_R), which
     * is 5 times density. CTX_LEFT_ROUND rounds only the left corners, CTX_RIGHT_ROUND and
     * CTX_MORE only the right, and CTX_BOTH_ROUND and CTX_SUBMENU all four; any other style gives
     * a plain rectangle. At density 2, c is 10 and d is 20, so a 100x80 CTX_LEFT_ROUND item arcs
     * inside (0,60,20,80) and (0,0,20,20).
     */
    public Path newFramePathWithStyle(int w, int h, CustomMenuView.MMJUIMenuStyle _menuStyle, float linewidth)
    {
        final float l = 0;
        final float t = 0;
        final float r = w;
        final float b = h;
        float c = rv(Def.CTX_R);
        float d = c*2;


        Path path = new Path();

        if (_menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_LEFT_ROUND) {
            path.moveTo(r, t);

            path.lineTo(r, b);

            // arcTo adds a straight line from the current point to the start of each arc, so the
            // straight edges between corners come from these joins.
            path.arcTo(new RectF(l, b-d, l+d, b), 90, 90);
            // This arc ends at (c,0), and close() then draws the top edge back to the start point
            // (r,0).
            path.arcTo(new RectF(l, t, l+c*2, t+c*2), 180, 90);
        }else if (_menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_RIGHT_ROUND || _menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_MORE) {
            path.moveTo(l, t);

            path.arcTo(new RectF(r-d, t, r, t+d), 270, 90);
            path.arcTo(new RectF(r-d, b-d, r, b), 0, 90);

            path.lineTo(l, b);
        }else if (_menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_BOTH_ROUND || _menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_SUBMENU) {

            // The start point lies left of the first arc's start at (r-c,0); the join line covers
            // that gap along the top edge.
            path.moveTo(r-d, t);

            path.arcTo(new RectF(r-d, t, r, t+d), 270, 90);
            path.arcTo(new RectF(r-d, b-d, r, b), 0, 90);
            path.arcTo(new RectF(l, b-d, l+d, b), 90, 90);
            path.arcTo(new RectF(l, t, l+c*2, t+c*2), 180, 90);
        }else{
            path.moveTo(l, t);

            path.lineTo(r, t);
            path.lineTo(r, b);
            path.lineTo(l, b);
        }


        // Closing adds the last straight edge, which is the top or left side depending on the
        // branch taken.
        path.close();

        return path;
    }

    /**
     * Resets the given path and draws a rounded rectangle with a triangular pointer centred on cx,
     * of half-width rv(BALLOON_SIZE) (22 times density). The pointer sits above t when down is
     * false and below b when down is true. At density 1, with cx 100 and t 50, the pointer points
     * are (78,50), (100,28) and (122,50). Sizes are truncated to int, so density 1.5 gives a
     * pointer size of 33 and a radius of 7.
     */
    public void makeBalloonPath(Path path, int l, int t, int r, int b, int cx, boolean down) {
        if (!down) {
            path.reset();

            int BALLOON_SIZE = (int)rv(Def.BALLOON_SIZE);

            int c = (int)rv(Def.CTX_R);

            path.moveTo(cx - BALLOON_SIZE, t);
            path.lineTo(cx, t - BALLOON_SIZE);
            path.lineTo(cx + BALLOON_SIZE, t);

            // Corners run clockwise from top-right; the join line before this arc forms the top
            // edge from the pointer to the right corner.
            path.arcTo(new RectF(r - c * 2, t, r, t + c * 2), 270, 90);
            path.arcTo(new RectF(r - c * 2, b - c * 2, r, b), 0, 90);
            path.arcTo(new RectF(l, b - c * 2, l + c * 2, b), 90, 90);
            path.arcTo(new RectF(l, t, l + c * 2, t + c * 2), 180, 90);

            // close() draws the rest of the top edge, from the top-left arc end (l+c, t) back to
            // the pointer base.
            path.close();
        }else {
            path.reset();

            int BALLOON_SIZE = (int)rv(Def.BALLOON_SIZE);

            int c = (int)rv(Def.CTX_R);

            path.moveTo(cx + BALLOON_SIZE, b);
            path.lineTo(cx, b + BALLOON_SIZE);
            path.lineTo(cx - BALLOON_SIZE, b);


            // In the downward case the corners start at bottom-left, so the join from the pointer
            // base forms the bottom edge and close() finishes it after the bottom-right arc.
            path.arcTo(new RectF(l, b - c * 2, l + c * 2, b), 90, 90);
            path.arcTo(new RectF(l, t, l + c * 2, t + c * 2), 180, 90);
            path.arcTo(new RectF(r - c * 2, t, r, t + c * 2), 270, 90);
            path.arcTo(new RectF(r - c * 2, b - c * 2, r, b), 0, 90);
            path.close();
        }
    }

    /**
     * Decodes the resource with inScaled and inDensity set to _densitydpi, then tiles it across
     * the box. A negative w means the bitmap's own width and height are used. A negative y centres
     * the box vertically on the canvas. The bitmap is drawn left to right starting at x until x+w
     * is passed, and the clip trims the last copy. For example, a 10-pixel-wide bitmap with w 48
     * is drawn at x, x+10, x+20, x+30 and x+40.
     */
    private void DrawBitmapByRes(Canvas canvas, Paint drawpaint, int resid, int x, int y, int w, int h)
    {
        Resources res = _context.getResources();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inDensity = (int)_densitydpi;
        Bitmap bl = BitmapFactory.decodeResource(res
                , resid,opt);
        // save and restore keep the clip below from reaching later drawing on the same canvas.
        canvas.save();

        if (w < 0) {
            w = bl.getWidth();
            h = bl.getHeight();
        }
        if (y < 0) {
            // Integer centring: a canvas 80 high and a bitmap 40 high give y = 20.
            y = (canvas.getHeight() - h)/2;
        }

        canvas.clipRect(x,y,x+w, y+h);
        // tile the bitmap horizontally across the clipped area
        int width = bl.getWidth();
        int cw = x;
        while (cw < x+w) {
            canvas.drawBitmap(bl, cw, y, drawpaint);
            cw += width;
        }
        canvas.restore();
    }

    /**
     * Same as DrawBitmapByRes except that the box is centred on centerX. In CreateBitmapImage2
     * centerX is 60/2 + 16 = 46, so a 60-pixel-wide icon starts at x = 16.
     */
    private void DrawBitmapByResCenterX(Canvas canvas, Paint drawpaint, int resid, int centerX, int y, int w, int h)
    {
        Resources res = _context.getResources();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = true;
        opt.inDensity = (int)_densitydpi;
        Bitmap bl = BitmapFactory.decodeResource(res
                , resid,opt);
        canvas.save();

        if (w < 0) {
            w = bl.getWidth();
            h = bl.getHeight();
        }
        if (y < 0) {
            y = (canvas.getHeight() - h)/2;
        }


        int x = centerX - w/2;
        canvas.clipRect(x,y,x+w, y+h);
        // tile the bitmap horizontally across the clipped area
        int width = bl.getWidth();
        int cw = x;
        while (cw < x+w) {
            canvas.drawBitmap(bl, cw, y, drawpaint);
            cw += width;
        }
        canvas.restore();
    }


    /**
     * Draws the drawable into a box. A negative w selects a square of 35 dp, using the density
     * from CmUtils display metrics rather than _density, and moves x right by one fifth of that
     * side. At density 2 the side is 70 and x moves by 14. A negative y centres the box
     * vertically.
     */
    private void DrawDrawable(Canvas canvas, Paint drawpaint, Drawable btnDrawable, int x, int y, int w, int h)
    {
        canvas.save();
        if (w < 0) {
            w = (int)(35 * CmUtils.getDisplayMetrics().density);
            h = w;
            x += w/5;
        }
        if (y < 0) {
            y = (canvas.getHeight() - h)/2;
        }

        btnDrawable.setBounds(x,y,x + w,y + h);
        btnDrawable.draw(canvas);

        canvas.restore();

    }

    /**
     * Draws an item at the design size w x h, then stretches that image into a new r_w x r_h
     * bitmap and returns it. Layers are drawn in this order: background, action icon, submenu
     * arrow, the CTX_MORE image, and the check mark. push selects the pressed images and colors.
     * item must be non-null for action styles and CTX_SUBMENU, because its getters are called
     * directly there.
     */
    public Bitmap CreateBitmapImage2(UiMenuItem item
            , CustomMenuView.MMJUIMenuStyle _menuStyle
            , int r_w
            , int r_h
            , int w
            , int h
            , boolean select
            , boolean push) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint drawpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        drawpaint.setAntiAlias(true);
        float linewidth = 0;

        // Only the six context styles set this flag; action and undo/redo styles fall through to
        // default and get no background here.
        boolean contextMenuUsePushing = false;
        switch (_menuStyle) {
            case CTX_NORMAL:
            case CTX_BOTH_ROUND:
            case CTX_LEFT_ROUND:
            case CTX_RIGHT_ROUND:
            case CTX_MORE:
            case CTX_SUBMENU:
            {
                contextMenuUsePushing = true;
            }
                break;
            default:
                break;
        }

        // context menu background: submenu items always, other items only while pushed
        if (contextMenuUsePushing) {

            // Unpushed, only CTX_SUBMENU gets a fill, the same dark color values as
            // CTX_BACK_COLOR, and other context items stay transparent. Pushed, every context
            // style is filled with the highlight color inside its style-specific frame.
            if (!push) {
                if (_menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_SUBMENU) {
                    Path path = newFramePathWithStyle(w, h, _menuStyle, linewidth);
                    drawpaint.setStyle(Paint.Style.FILL);
                    drawpaint.setColor(Color.argb(255, 66, 76, 91));
                    canvas.drawPath(path, drawpaint);
                }
            } else {
                Path path = newFramePathWithStyle(w, h, _menuStyle, linewidth);
                drawpaint.setStyle(Paint.Style.FILL);
                drawpaint.setColor(Color.argb(255, 13, 159, 190));
                canvas.drawPath(path, drawpaint);
            }
        }

        // action menu icon
        if ( _menuStyle == CustomMenuView.MMJUIMenuStyle.ACTION_NORMAL
                || _menuStyle == CustomMenuView.MMJUIMenuStyle.ACTION_HASSUBMENUS
                || _menuStyle == CustomMenuView.MMJUIMenuStyle.ACTION_SUBMENU) {
            // A resource id of 0 means no resource icon. The drawable is tried next, and if
            // neither is set no icon is drawn. The icon is centred vertically because y and w are
            // passed as -1.
            if (item.get_NormalIcon_resid() != 0) {
                DrawBitmapByResCenterX(canvas,drawpaint,item.get_NormalIcon_resid(),MNU_ICON_W/2 + MNU_ICON_MARGIN_L,-1,-1,-1);
            } else if (item.get_NormalIcon_drawable() != null) {
                DrawDrawable(canvas, drawpaint, item.get_NormalIcon_drawable(), MNU_ICON_MARGIN_L, -1, -1, -1);
            }
        }

        // Context items show a right arrow at top margin 24 when unpushed, and a down arrow when
        // pushed at y = (80 - 20) / 2 = 30. Action items show a right arrow centred vertically at
        // w - 46.
        if (item != null && item.is_haveSubMenu()) {
            if (contextMenuUsePushing) {

                if (!push) {
                    DrawBitmapByRes(canvas,drawpaint,R.drawable.context_has_submenu_arrow_right,w - CTX_ARROW_SPACE -2, CTX_ARROW_MARGIN_T,-1,-1);
                }else {
                    DrawBitmapByRes(canvas,drawpaint,R.drawable.context_has_submenu_arrow_down_p,w - CTX_ARROW_SPACE - 6, (int)(CTX_H  - (float)CTX_ARROW_D_H)/2,-1,-1);
                }
            }else {
                DrawBitmapByRes(canvas,drawpaint,R.drawable.menu_right_arrow,w - CTX_ARROW_SPACE - 6, -1, -1, -1);
            }
        }

        if (_menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_MORE) {


            if (!push) {
                // The 48x8 box at (32,36) is tiled with the image, using the white variant while
                // pushed.
                DrawBitmapByRes(canvas,drawpaint,R.drawable.context_menu_ten,CTX_MORE_MARGIN_L,CTX_MORE_MARGIN_T, CTX_MORE_W, CTX_MORE_H);
            }else {

                DrawBitmapByRes(canvas,drawpaint,R.drawable.context_menu_ten_white,CTX_MORE_MARGIN_L,CTX_MORE_MARGIN_T, CTX_MORE_W, CTX_MORE_H);
            }
        }

        if ( _menuStyle == CustomMenuView.MMJUIMenuStyle.CTX_SUBMENU) {

            drawCheckMark(canvas,drawpaint,w,h,item.get_checkState(),push);
        }



        // src covers the whole drawn bitmap and des the whole result, so the image is stretched
        // without keeping its aspect ratio. A 200x80 drawing into 100x40 halves everything.
        Bitmap retimage = Bitmap.createBitmap(r_w, r_h, Bitmap.Config.ARGB_8888);
        Canvas ret = new Canvas(retimage);
        Rect src = new Rect(0,0,w,h);
        Rect des = new Rect(0,0,r_w,r_h);

        ret.drawBitmap(bitmap,src,des,drawpaint);

        return retimage;
    }

    /**
     * Chooses the checkbox image from the state. ON and NONE have separate pressed and normal
     * images, and OFF uses one image whatever push is. Any other state, such as
     * MMJUI_MENU_CHECKSTATE_HIDDEN, matches no case, leaves image null and draws nothing. The box
     * sits at the unscaled left margin CHK_BOX_MARGIN_L (20) and is centred vertically.
     */
    void drawCheckMark(Canvas canvas,Paint paint, int w, int h, UiMenuItem.MMJUIMenuCheckState m_checkState, boolean push) {

        Bitmap image = null;

        {
            Resources res = _context.getResources();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = true;
            opt.inDensity = (int) _densitydpi;

            switch (m_checkState) {
                case MMJUI_MENU_CHECKSTATE_ON: {

                    int z;

                    if (push) {
                        z = R.drawable.checkbox_on_p;
                    } else {
                        z = R.drawable.checkbox_on_n;
                    }
                    image = BitmapFactory.decodeResource(res, z, opt);

                }
                break;
                case MMJUI_MENU_CHECKSTATE_OFF: {
                    image = BitmapFactory.decodeResource(res
                            , R.drawable.checkbox, opt);

                }
                break;
                case MMJUI_MENU_CHECKSTATE_NONE: {

                    image = BitmapFactory.decodeResource(res
                            , push ? R.drawable.checkbox_minus_p : R.drawable.checkbox_minus_n, opt);

                }
                break;
            }


        }


        if (image != null) {

            // The integer division happens before the conversion to float: with h 64 and an image
            // 45 high, y is 9.
            float y = (h - image.getHeight())/2;

            float x = CHK_BOX_MARGIN_L;

            canvas.drawBitmap(image,x,y,paint);

        }
    }


    /**
     * Width is the caption's measured width at FONT_SIZE times density, or 64 dp when there is no
     * caption, plus 32 dp of padding; height is a fixed 40 dp. At density 2, a caption measuring
     * 120 gives 184 x 80.
     */
    Size desiredSize(UiMenuItem _item){
        int w = (int)(64* _density);
        if (_item.get_caption() != null) {
            Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);

            caption.setTextSize(FONT_SIZE * _density);
            caption.setColor(Color.WHITE);

            w = (int)caption.measureText(_item.get_caption());
        }
        w += (int)(32 * _density);
        int h = (int)(40 * _density);
        return new Size(w,h);
    }

    /**
     * Decodes the resource at _densitydpi and stretches the whole image to exactly w x h.
     */
    public Bitmap makeBitmap(int resid,int w,int h) {

        {
            Resources res = _context.getResources();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = true;
            opt.inDensity = (int) _densitydpi;
            Bitmap bl = BitmapFactory.decodeResource(res
                    , resid, opt);

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint drawpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            drawpaint.setAntiAlias(true);

            Rect src = new Rect(0,0,bl.getWidth(),bl.getHeight());
            Rect des = new Rect(0,0,w,h);

            canvas.drawBitmap(bl,src,des, drawpaint);

            return bitmap;
        }
    }

    public float conv(int value) {
        return value * _density;
    }

    /**
     * Returns the pixel width an item needs in the given style. For context body styles it is the
     * caption width, plus 40 times density when the item has a submenu, plus CTX_MARGIN. A null
     * item stands for the "more" button, which takes 48 times density plus two margins; at density
     * 2 that is 96 + 128 = 224. Styles not listed return 0.
     */
    public int getItemW(UiMenuItem uiitem,CustomMenuView.MMJUIMenuStyle menuStyle) {
        int w = 0;
        switch (menuStyle) {
            case CTX_NORMAL:
            case CTX_BOTH_ROUND:
            case CTX_LEFT_ROUND:
            case CTX_RIGHT_ROUND:
            case CTX_MORE:
                if (uiitem != null) {
                    Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);
                    caption.setTextSize(FONT_SIZE * _density);
                    w = (int) caption.measureText(uiitem.get_caption());
                    if (uiitem.is_haveSubMenu()) {
                        w = w + (int) (CTX_ARROW_SPACE * _density);
                    }
                    // CTX_MARGIN was already scaled in the constructor, so it is added without
                    // multiplying by _density again.
                    w = w + (int) CTX_MARGIN;
                } else {
                    w = (int) (CTX_MORE_W * _density);
                    w = w + (int) (CTX_MARGIN * 2);
                }
                break;
            case CTX_SUBMENU:
                w = calcSubMenuW(uiitem,false);

                break;
            case ACTION_NORMAL:
            case ACTION_HASSUBMENUS:
            case ACTION_SUBMENU: {
                // The fixed part is 16 + 60 + 24 + 30 + 48 = 178 base units, e.g. 356 at density
                // 2, added to the caption width.
                int fw = (int) ((MNU_ICON_MARGIN_L + MNU_ICON_W + MNU_TITLE_MARGIN_L + (float) MNU_TITLE_MARGIN_R + MNU_MARGIN_R) * _density);
                Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);

                caption.setTextSize(FONT_SIZE * _density);
                w = (int) caption.measureText(uiitem.get_caption()) + fw;

            }
            break;

            case UNDO_REDO_COMBO_MENU: {
                // Undo/redo items have no icon, so only the title margins and the right margin
                // count: 102 base units times density.
                int fw = (int) ((MNU_TITLE_MARGIN_L + (float) MNU_TITLE_MARGIN_R + MNU_MARGIN_R) * _density);
                Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);

                caption.setTextSize(FONT_SIZE * _density);
                w = (int) caption.measureText(uiitem.get_caption()) + fw;

            }
            break;

            default:
                break;
        }

        return w;
    }

    /**
     * Adds widths from left to right in this order: title left margin, then the checkbox and its
     * gap unless the state is HIDDEN. With textileftposition true it stops there and returns where
     * the text starts; at density 1 with a checkbox that is 24 + 54 = 78. Otherwise it goes on to
     * add caption, subtitle, color swatch, normal-prefix text and the right margin to give the
     * full item width.
     */
    private int calcSubMenuW(UiMenuItem uiitem, boolean textileftposition) {
        int w = (int) ((float) MNU_TITLE_MARGIN_L * _density);

        if (uiitem.get_checkState() != UiMenuItem.MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_HIDDEN) {
            w += (int) ((CHK_BOX_SIZE + CHK_BOX_MARGIN_R) * _density);

        }
        //計算するだけの時
        if (!textileftposition) {
            Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);

            caption.setTextSize(FONT_SIZE * _density);
            caption.setColor(Color.WHITE);

            w += Math.round(caption.measureText(uiitem.get_caption()));

            String subtitle = uiitem.get_subTitle();
            if (subtitle != null) {
                // SUBTITLE_SPACE, COLOR_WIDTH and SPACE are already scaled instance values; each
                // sum is truncated to int as it goes.
                w = (int) (w + Math.round(caption.measureText(subtitle)) + SUBTITLE_SPACE);
            }

            if (uiitem.is_colorEnable()) {
                w = (int) ((int) (w + COLOR_WIDTH) + SUBTITLE_SPACE);
                if (uiitem.is_colorNormal()) {
                    w = (int) ((int) (w + caption.measureText(_normalstring)) + SPACE);
                }
            }
            w = w + (int) ((float)MNU_TITLE_MARGIN_R*_density);
        }
        return w;
    }

    /**
     * Picks the base height by style and scales it once at the end; CTX_SUBMENU at density 1.5
     * gives 96, and styles not listed give 0.
     */
    public int getItemH(CustomMenuView.MMJUIMenuStyle menuStyle) {
        int w = 0;
        switch (menuStyle) {
            case CTX_NORMAL:
            case CTX_BOTH_ROUND:
            case CTX_LEFT_ROUND:
            case CTX_RIGHT_ROUND:
            case CTX_MORE:
                w = CTX_H;

                break;
            case CTX_SUBMENU:
                w = CTX_SUB_H;
                break;
            case ACTION_NORMAL:
            case ACTION_HASSUBMENUS:
            case ACTION_SUBMENU:
            case UNDO_REDO_COMBO_MENU: {
                w = MNU_H;
            }
            break;

            default:
                break;
        }
        return (int)(w* _density);

    }
    
    /**
     * Returns the x offset where the caption starts. Context body styles use half the scaled
     * CTX_MARGIN, and CTX_SUBMENU uses the checkbox-aware prefix from calcSubMenuW. Action styles
     * use (16 + 60 + 24) times density, undo/redo uses 24 times density, and any other style gets
     * 0.
     */
    public int getTextLayoutLeftPos(UiMenuItem uiitem, CustomMenuView.MMJUIMenuStyle menuStyle) {
        int w = 0;
        switch (menuStyle) {
            case CTX_NORMAL:
            case CTX_BOTH_ROUND:
            case CTX_LEFT_ROUND:
            case CTX_RIGHT_ROUND:
            case CTX_MORE:
                w = (int) (CTX_MARGIN / 2.0f);
                break;
            case CTX_SUBMENU:
                w = calcSubMenuW(uiitem,true);
                break;
            case ACTION_NORMAL:
            case ACTION_HASSUBMENUS:
            case ACTION_SUBMENU:
                int fw = (int)((MNU_ICON_MARGIN_L + MNU_ICON_W + MNU_TITLE_MARGIN_L) * _density);
                w += fw;
                break;

            case UNDO_REDO_COMBO_MENU:
                w += (int)(MNU_TITLE_MARGIN_L * _density);
                break;

            default:
                break;
        }

        return w;
    }

    public float get_density()
    {
        return _density;
    }

    public Paint get_paint()
    {
        return _paint;
    }

    public Bitmap get_arrowImage()
    {
        return _arrowImage;
    }

    public void set_arrowImage(Bitmap _arrowImage)
    {
        this._arrowImage = _arrowImage;
    }

    public Rect get_arrowRect()
    {
        return _arrowRect;
    }

    public void set_arrowRect(Rect _arrowRect)
    {
        this._arrowRect = _arrowRect;
    }

    public void set_displayArea(Rect displayArea)
    {
        _displayArea = displayArea;
    }

    /**
     * Keys for the base sizes returned by vv and scaled by rv.
     */
    public enum  Def {
        BALLOON_SIZE,   //パレットの吹き出し矢印のサイズ
        CTX_R,          //コンテキストメニューの丸み
        CTX_ITEM_MARGIN,//コンテキストメニューのアイテムの横幅マージン(コンテキストメニューの幅から含まない)
        CTX_SUB_M_L,    //コンテキストメニューのサブメニューの横幅マージン(左はサブメニュー表示のチェックスペースがいるので)
                        // (コンテキストメニューの幅から含まない)
        ACT_SHADOW_M,   //アクションメニューの影のマージン
        ACT_FRAME_M,    //アクションメニューの枠のマージン
        ACT_ANCHOR_SPACE,//アクションメニューの表示基準点・辺とのスペース
        /**
         * PALLET_BTN_W has no case in vv, so vv returns 0 for it.
         */
        PALLET_BTN_W,//アクションメニューのパレットボタンのサイズ
        ACT_SUB_TITLE_H,
        ACT_BACK_W,
        ACT_BACK_H,
        ACT_BACK_M,

    };
    
    /**
     * Returns unscaled base values; callers that need pixels use rv. For example, CTX_R is 5 here
     * and rv gives 15 at density 3.
     */
    public int vv(Def defType) {
        int ret = 0;
        switch  (defType) {

            case ACT_FRAME_M:
                ret = 8;
                break;
            case ACT_SHADOW_M:
                ret = 10;
                break;
            case BALLOON_SIZE:
                ret = 22;
                break;
            case CTX_R:
                ret = 5;
                break;

            case CTX_ITEM_MARGIN:
                ret = 16;
                break;
            case CTX_SUB_M_L:
                ret = 10;
                break;
            case ACT_ANCHOR_SPACE:
                ret = 16;
                break;
            case ACT_SUB_TITLE_H:
                ret = 84;
                break;
            case ACT_BACK_W:
                ret = 70;
                break;
            case ACT_BACK_H:
                ret = 60;
                break;
            case ACT_BACK_M:
                ret = 10;
                break;
        }
        return ret;
    }


    public float rv(Def defType) {
        return (float)vv(defType) * _density;
    }

    /**
     * True only for CTX_NORMAL, CTX_LEFT_ROUND, CTX_RIGHT_ROUND and CTX_MORE; CTX_BOTH_ROUND and
     * CTX_SUBMENU return false.
     */
    public static boolean isContextBody(CustomMenuView.MMJUIMenuStyle style) {
        boolean ret = false;
        switch (style) {
            case CTX_NORMAL:
            case CTX_LEFT_ROUND:
            case CTX_RIGHT_ROUND:
            case CTX_MORE:
                ret = true;
                break;
        };
        return ret;
    }

    /**
     * True for the three action styles and the undo/redo combo; every context style returns false.
     */
    public static boolean isActionMenuColor(CustomMenuView.MMJUIMenuStyle style) {
        boolean ret = false;
        switch (style) {
            case ACTION_NORMAL:
            case ACTION_HASSUBMENUS:
            case ACTION_SUBMENU:
            case UNDO_REDO_COMBO_MENU:
                ret = true;
                break;
        }
        return ret;
    }

}
