/*
 * Draws a form unit's background, attached images, scaled vector shapes and per-side border lines
 * from model properties, and also provides static helpers for alignment offsets, attachment ticket
 * collection and paper-size selection. init creates a hidden, unclipped child sprite inside the
 * clipped unit sprite. setGeometricProps writes position, size and rotation to both the model and
 * the sprite, fits the child to the content area, redraws through updateSprite and then shows both
 * sprites. updateSprite clears both graphics and draws in a fixed order: background and shapes on
 * the unit sprite, images on the child sprite, then the updateFormSprite hook for subclasses, and
 * borders last. The paper-size functions reduce a width/height ratio by its greatest common
 * divisor and search for an integer size whose diagonal is nearest a reference length.
 */
package com.zenvitec.un.form;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.AttachmentsModelVisitContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * フォームユニットの基底となるクラス
 * 　全てのフォームユニットで共通の背景、画像、図形、罫線の描画とプロパティの取得を行う。
 * 　各ユニット固有の描画は、派生クラスでオーバーライドしたupdateFormSprite関数の中で実行する。
 */
public class UnFormBase extends NtUnitController {
    /**
     * Length kinds keyed by an integer code. valueOf(int) scans values() for a matching code; for
     * an unknown code it trips the assertion when assertions are enabled and otherwise returns
     * null.
     */
    public enum MMJUNFORM_LENGTH_TYPE {
        AUTO(0), LENGTH(1), PERCENT(2);

        private MMJUNFORM_LENGTH_TYPE(int value) {
            m_value = value;
        }

        public int getIntValue() {
            return m_value;
        }

        public static MMJUNFORM_LENGTH_TYPE valueOf(int value) {
            for(MMJUNFORM_LENGTH_TYPE type : values()) {
                if(type.getIntValue() == value) {
                    return type;
                }
            }
            assert false;
            return null;
        }

        private int m_value;
    }

    /**
     * Horizontal alignment codes read from the halign property. boxOffsetX treats EQUALLY like
     * LEFT, giving an offset of 0.
     */
    public enum MMJHAlign {
        EQUALLY(0), LEFT(1), CENTER(2), RIGHT(3);

        private MMJHAlign(int value) {
            m_value = value;
        }

        private int getIntValue() {
            return m_value;
        }

        /**
         * Linear scan over values(). An unknown code fails the assertion when assertions are
         * enabled and yields null otherwise. getIntValue is private but still reachable here
         * because the enum is nested.
         */
        public static MMJHAlign valueOf(int value) {
            for(MMJHAlign halign : values()) {
                if(halign.getIntValue() == value) {
                    return halign;
                }
            }
            assert false;
            return null;
        }

        private int m_value;
    };

    /**
     * Vertical alignment codes read from the valign property. boxOffsetY treats EQUALLY like TOP,
     * giving an offset of 0.
     */
    public enum MMJVAlign {
        EQUALLY(0), TOP(1), CENTER(2), BOTTOM(3);

        private MMJVAlign(int value) {
            m_value = value;
        }

        private int getIntValue() {
            return m_value;
        }

        public static MMJVAlign valueOf(int value) {
            for(MMJVAlign valign : values()) {
                if(valign.getIntValue() == value) {
                    return valign;
                }
            }
            assert false;
            return null;
        }

        private int m_value;
    };

    /**
     * Child of _sprite whose graphics receive the image drawing. setGeometricProps moves it to the
     * content area, and destroyController sets it back to null.
     */
    protected Sprite m_formSprite = null;

    // プロパティ名の定義
    static final String PROP_IMAGES = "images"; // 画像のリスト
    static final String PROP_HEIGHT = "height"; // 高さ
    static final String PROP_WIDTH = "width"; // 幅

    // 図形
    static final String SHAPES = "shapes";
    static final String SHAPE = "shape";

    // 図形定義のタイプ用
    static final String RECT = "rect";
    /**
     * The shape type names, with RECT above, are matched against each shape child's model type in
     * updateFormShapes. A child of any other type still has its style applied but draws nothing.
     */
    static final String CIRCLE = "circle";
    static final String ARC = "arc";
    static final String LINE = "line";

    // 座標
    static final String PROP_X = "x";
    static final String PROP_Y = "y";

    // 配置
    static final String PROP_HALIGN = "halign"; // 水平位置
    static final String PROP_VALIGN = "valign"; // 垂直位置

    // 画像系
    static final String PROP_IMAGE_TICKET = "imageTicket";
    static final String PROP_IMAGE = "image";

    // 線系
    static final String PROP_START_X = "sx"; // 線系の始点の座標
    static final String PROP_START_Y = "sy";
    static final String PROP_END_X = "ex"; // 線系の終点の座標
    static final String PROP_END_Y = "ey";

    // 円系
    static final String PROP_RADIUS = "r";

    // 放物線系
    static final String PROP_BEZIERPATH = "path"; // 描画パス
    static final String PROP_OTHER_X = "ox";
    static final String PROP_OTHER_Y = "oy";

    public UnFormBase(ControllerContext context, IModel model, String name) {
        super(context, model, name);
    }

    @Override
    protected void init(ControllerContext context) {
        // The parent's init must run first because the lines below configure and add children to
        // _sprite.
        super.init(context);

        _sprite.setClipping(true); // 本ユニットの座標系にクリッピング

        // The child starts hidden so nothing of it shows until setGeometricProps has sized it,
        // drawn it and made it visible.
        m_formSprite = new Sprite();
        m_formSprite.setClipping(false);
        m_formSprite.setVisible(false); // 非表示で作成しておく
        _sprite.addChild(m_formSprite);
    }

    @Override
    protected void initAfter(ControllerContext context, int flags) {
        super.initAfter(context, flags);
    }

    @Override
    public void destroyController(ControllerContext context) {
        // The null check lets a second destroy call pass without touching a sprite that was
        // already removed.
        if(m_formSprite != null)
        {
            _sprite.removeChild(m_formSprite);
            m_formSprite.getGraphics().clear();
            m_formSprite = null;
        }

        super.destroyController(context);
    }

    @Override
    public boolean canFocus() {
        // Form units never take focus.
        return false;
    }

    // 本ユニットは、コンテナ系ユニットではない
    @Override
    public boolean isContainer() {
        return false;
    }

    @Override
    public SizeF getMinSize() {
        return new SizeF(0,0);
    }

    @Override
    public void setGeometricProps(GeometricProps props, EditContext editContext, GeometricPropsOption geometricPropsOption) {
        // Origin, size and rotation are each applied only when non-null, to both the model
        // property and the sprite. A partial update therefore leaves the other values as they
        // were.
        IModel modelUnit = getModel();

        if(props.origin != null) {
            float x = props.origin.x;
            float y = props.origin.y;

            modelUnit.setProperty(PROP_X, x);
            modelUnit.setProperty(PROP_Y, y);
            _sprite.setX(x);
            _sprite.setY(y);
        }

        if(props.size != null) {
            float height = props.size.height;
            float width = props.size.width;

            modelUnit.setProperty(PROP_HEIGHT, height);
            modelUnit.setProperty(PROP_WIDTH, width);
            _sprite.setWidth(width);
            _sprite.setHeight(height);
        }

        if(props.rotation != null) {
            modelUnit.setProperty("rotation", props.rotation);
            _sprite.setRotation(props.rotation);
        }

        // 枠内のスプライトに、コンテンツサイズを設定
        m_formSprite.setX(getMarginLeft() + getPaddingLeft());
        m_formSprite.setY(getMarginTop() + getPaddingTop());
        // The child is offset by the left/top margin plus padding. Its size comes from
        // getContentWidth/Height, which subtract both margins but only the right and bottom
        // padding.
        m_formSprite.setWidth(getContentWidth());
        m_formSprite.setHeight(getContentHeight());

        // The redraw comes after the child is resized because image placement reads m_formSprite's
        // width and height.
        updateSprite(ControllerContext.MediaType.MEDIATYPE_NONE);

        // Showing the sprites only after the redraw means the child hidden in init first appears
        // with its content already drawn.
        if(!_sprite.isVisible())
            _sprite.setVisible(true);
        if(!m_formSprite.isVisible())
            m_formSprite.setVisible(true);
    }

    @Override
    public float getWidth() {
        // A width of 0, which includes an unset one, falls back to the page's paper width. Content
        // size, border positions and shape scaling all follow from this.
        float value = super.getWidth();
        if(value == 0) // 未設定の場合は用紙の幅
        {
            value = pageController().getPaperWidth();
        }
        return value;
    }

    @Override
    public float getHeight() {
        float value = super.getHeight();
        if(value == 0) // 未設定の場合は用紙の高さ
        {
            value = pageController().getPaperHeight();
        }
        return value;
    }

    /**
     * @return コンテンツ有効領域 幅
     */
    public float getContentWidth() {
        // Example: width 100, margin-left 5, margin-right 5 and padding-right 3 give 100 - 13 =
        // 87.
        float reduceSize = getMarginLeft() + getMarginRight() + getPaddingRight(); // X方向のpaddingは右側だけ
        return getWidth() - reduceSize;
    }

    /**
     * @return コンテンツ有効領域 高さ
     */
    public float getContentHeight() {
        // Example: height 50, margin-top 2, margin-bottom 2 and padding-bottom 4 give 50 - 8 = 42.
        float reduceSize = getMarginTop() + getMarginBottom() + getPaddingBottom(); // Y方向のpaddingは底辺だけ
        return getHeight() - reduceSize;
    }

    public float getMarginTop() {
        // Each margin, padding and border-weight getter reads a numeric model property and returns
        // 0 when it is absent.
        return (float)_model.getPropertyAsDouble("margin-top", 0);
    }

    public float getMarginRight() {
        return (float)_model.getPropertyAsDouble("margin-right", 0);
    }

    public float getMarginBottom() {
        return (float)_model.getPropertyAsDouble("margin-bottom", 0);
    }

    public float getMarginLeft() {
        return (float) _model.getPropertyAsDouble("margin-left", 0);
    }

    public float getPaddingTop() {
        return (float) _model.getPropertyAsDouble("padding-top", 0);
    }

    public float getPaddingRight() {
        return (float) _model.getPropertyAsDouble("padding-right", 0);
    }

    public float getPaddingBottom() {
        return (float) _model.getPropertyAsDouble("padding-bottom", 0);
    }

    public float getPaddingLeft() {
        return (float) _model.getPropertyAsDouble("padding-left", 0);
    }

    protected RectEx spriteRect() {
        // Bounds of the unit sprite in its parent's coordinates. registHLineInfo passes them to
        // the page position data.
        return new RectEx(_sprite.getX(), _sprite.getY(), _sprite.getWidth(), _sprite.getHeight());
    }

    // 枠線の上幅
    public float getBorderWeightTop() {
        return (float) _model.getPropertyAsDouble("border-weight-top", 0);
    }

    // 枠線の右幅
    public float getBorderWeightRight() {
        return (float) _model.getPropertyAsDouble("border-weight-right", 0);
    }

    // 枠線の下幅
    public float getBorderWeightBottom() {
        return (float) _model.getPropertyAsDouble("border-weight-bottom", 0);
    }

    // 枠線の左幅
    public float getBorderWeightLeft() {
        return (float) _model.getPropertyAsDouble("border-weight-left", 0);
    }

    // 枠線の色
    public String getBorderColor() {
        String value = _model.getPropertyAsString("border-color");
        if(value == null) {
            value = "#000000"; // 存在しない場合は、黒色
        }
        return value;
    }

    public float getBorderAlpha() {
        // Border alpha defaults to fully opaque (1) when absent; background alpha below uses the
        // same default.
        return (float) _model.getPropertyAsDouble("border-alpha", 1);
    }

    // 背景の色
    public String getBgColor() {
        // Null when unset, in which case updateSprite draws no background at all.
        return _model.getPropertyAsString("background-color");
    }

    public float getBgAlpha() {
        return (float) _model.getPropertyAsDouble("background-alpha", 1);
    }

    /**
     * 表示スプライトの更新(主にプロパティ変更に伴う、表示への内容の反映)
     * 　背景、画像、図形を描画した後、各ユニットごとに異なる処理をupdateFormSprite関数で行い、最後に罫線を描画する
     */
    protected void updateSprite(ControllerContext.MediaType type) {
        // Both box sizes fall back to the paper size when 0, through getWidth and getHeight.
        float boxWidth = getWidth();
        float boxHeight = getHeight();

        Graphics graphics = _sprite.getGraphics();
        Graphics formGraphics = m_formSprite.getGraphics();
        // Clearing both graphics first makes each call a full redraw rather than adding to earlier
        // drawing.
        graphics.clear();
        formGraphics.clear();

        String bgColor = getBgColor();
        if (bgColor != null) {
            // Line width 0 so the background rectangle is only filled. It covers the whole box
            // including margins, whereas the border is inset by the margins.
            graphics.setLineWidth(0);
            graphics.setFillPaint(new PaintSolid(ColorUtils.parseColor(bgColor)));
            graphics.setFillAlpha(getBgAlpha());
            graphics.drawRect(0, 0, boxWidth, boxHeight);
        }

        // Images go to the child sprite and shapes to the unit sprite. Both run before the
        // subclass hook, and borders are drawn after it.
        updateFormImages(type);
        updateFormShapes(type);

        updateFormSprite(type);

        // 罫線の描画
        float marginTop = getMarginTop();
        float marginRight = getMarginRight();
        float marginBottom = getMarginBottom();
        float marginLeft = getMarginLeft();

        float borderWidthTop = getBorderWeightTop();
        float borderWidthRight = getBorderWeightRight();
        float borderWidthBottom = getBorderWeightBottom();
        float borderWidthLeft = getBorderWeightLeft();
        // Borders are drawn only when at least one side has a positive weight; otherwise the
        // border color is never parsed.
        if(0 < borderWidthTop || 0 < borderWidthRight || 0 < borderWidthBottom || 0 < borderWidthLeft) {
            int borderColor = ColorUtils.parseColor(getBorderColor());
            float borderAlpha = getBorderAlpha();

            graphics.setLinePaint(new PaintSolid(borderColor));
            graphics.setLineAlpha(borderAlpha);
            graphics.setLineCap(LineCap.ROUND);
            graphics.setLineJoin(LineJoin.ROUND);

            final int MODE_TOP = 1;
            final int MODE_RIGHT = 2;
            final int MODE_BOTTOM = 3;
            // prevDrawMode records the last side drawn, so a side that directly follows it
            // continues the path instead of moving. Example: with only top and left set, right and
            // bottom are skipped and prevDrawMode stays TOP, so the left side starts with its own
            // moveTo.
            int prevDrawMode = -1; // コーナーを滑らかにする

            // Sides are drawn clockwise from the top-left corner along the rectangle inset by the
            // margins: top, right, bottom, left.
            if(0 < borderWidthTop) // 上側の罫線(marginを考慮し、正確なサイズ指定行う)
            {
                graphics.setLineWidth(borderWidthTop);
                graphics.moveTo(marginLeft, marginTop);
                graphics.lineTo(boxWidth - marginRight, marginTop);
                prevDrawMode = MODE_TOP;
            }
            if(0 < borderWidthRight) // 右側の罫線
            {
                graphics.setLineWidth(borderWidthRight);
                if(prevDrawMode != MODE_TOP) { // 線の描画に続きがない場合
                    graphics.moveTo(boxWidth - marginRight, marginTop);
                }
                graphics.lineTo(boxWidth - marginRight, boxHeight - marginBottom);
                prevDrawMode = MODE_RIGHT;
            }
            if(0 < borderWidthBottom) // 下側の罫線
            {
                graphics.setLineWidth(borderWidthBottom);
                if(prevDrawMode != MODE_RIGHT) { // 線の描画に続きがない場合
                    graphics.moveTo(boxWidth - marginRight, boxHeight - marginBottom);
                }
                graphics.lineTo(marginLeft, boxHeight - marginBottom);
                prevDrawMode = MODE_BOTTOM;
            }
            if(0 < borderWidthLeft) // 左側の罫線
            {
                graphics.setLineWidth(borderWidthLeft);
                if(prevDrawMode != MODE_BOTTOM) { // 線の描画に続きがない場合
                    graphics.moveTo(marginLeft, boxHeight - marginBottom);
                }
                graphics.lineTo(marginLeft, marginTop);
            }

            // The path is closed once, after all enabled sides.
            graphics.closePath();
        }
    }

    // 各ユニット独自の処理(派生クラスで実装する)
    protected void updateFormSprite(ControllerContext.MediaType type) {
    }

    /**
     * 各ユニットに設定された画像を描画する(配置が重なった場合などの、表示ルールは特になく、定義順に順次描画される)
     * 　images -> 内容物
     * 　 [
     * 　 　　0 -> 画像0の内容物
     * 　 　　{
     * 　　　　　 halign -> 水平位置の調整(@SEE MMJHAlign)
     * 　　　　　 valign -> 垂直位置の調整(@SEE MMJVAlign)
     * 　　　　　 style -> リサイズの指定(@SEE FormImageStyle)
     * 　　　　　 　　　(0:オリジナルサイズ 1:指定サイズに合わせる(縦横比率は維持) 2:繰り返し配置)
     * 　　　　　 repeat -> 繰り返し配置の指定(@SEE FormImageRepeat)
     * 　　　　　 　　　(0:縦横に繰り返し 1:横方向へ繰り返し 2:縦方向へ繰り返し)
     * 　　　　　 imageTicket -> 画像実体のチケット
     * 　　　}
     * 　 ]
     */
    private void updateFormImages(ControllerContext.MediaType type) {
        // Each list element is cast to IModel, and null elements are skipped.
        List<?> imageList = _model.getPropertyAsList(PROP_IMAGES);
        if ((imageList == null) || (imageList.isEmpty())) {
            return;
        }

        for (Object imageData : imageList) {
            // 個々の画像描画
            IModel model = (IModel) imageData;
            if(model != null) {
                updateFormImage(model, type);
            }
        }
    }

    // 画像の配置、リサイズ
    private void updateFormImage(IModel model, ControllerContext.MediaType type) {
        if(model == null) {
            return;
        }

        // style, halign and valign default to ORGSIZE, CENTER and CENTER when the properties are
        // absent.
        int imageStyle = model.getPropertyAsInt("style", FormImageStyle.ORGSIZE.getIntValue());
        FormImageStyle style = FormImageStyle.valueOf(imageStyle);
        MMJHAlign halign = MMJHAlign.valueOf(model.getPropertyAsInt(PROP_HALIGN, MMJHAlign.CENTER.getIntValue()));
        MMJVAlign valign = MMJVAlign.valueOf(model.getPropertyAsInt(PROP_VALIGN, MMJVAlign.CENTER.getIntValue()));

        Graphics g = m_formSprite.getGraphics();

        // Drawing happens only when the ticket exists, the document's attachment manager returns a
        // blob for it, and the blob decodes to a bitmap. If any step fails, nothing is drawn.
        String imageTicket = model.getPropertyAsString(PROP_IMAGE_TICKET);
        if (imageTicket != null) {
            // 画像が存在する場合だけ、操作を実行
            Blob blob = getDocument().getAttachmentManager().getAttachment(imageTicket);
            if (blob != null) {
                Bitmap image = ImageUtils.createBitmapFromBlob(blob, 0, 0, null);
                if (image != null) {
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();

                    switch (style) {
                        // A style value with no listed case falls into the original-size branch
                        // through the default label.
                        default:
                        case ORGSIZE: {
                            // 枠内にイメージを配置する(配置方法はhalign,valignに依存)
                            // 但し、オリジナルサイズを優先するので、枠からはみ出す部分はクリッピングされる
                            float x = boxOffsetX(halign, m_formSprite.getWidth(), imageWidth);
                            float y = boxOffsetY(valign, m_formSprite.getHeight(), imageHeight);

                            // Drawn at scale 1 on both axes. Example: a 400-wide image centered in
                            // a 300-wide frame gets x = -50, so it extends 50 past each side.
                            g.drawImage(x, y, image, 1, 1);
                        }
                        break;

                        case FIT_TO_RECT: {
                            float x = 0.0f;
                            float y = 0.0f;

                            // 縦横比を維持して枠内に収まるようにイメージを配置する(余った方向はhalign,valignに依存)
                            float width = m_formSprite.getWidth() / imageWidth;
                            float scale = width;

                            boolean fitToPaperWidth = true;
                            if ((imageHeight * scale) > m_formSprite.getHeight()) // イメージの高さが枠を超える為、枠の高さを基準にした拡大
                            {
                                fitToPaperWidth = false;
                                scale = m_formSprite.getHeight() / imageHeight;
                            }

                            // Only the axis with spare room gets an alignment offset; the fitted
                            // axis stays at 0.
                            if (fitToPaperWidth)
                                y = boxOffsetY(valign, m_formSprite.getHeight(), imageHeight * scale);
                            else
                                x = boxOffsetX(halign, m_formSprite.getWidth(), imageWidth * scale);

                            g.drawImage(x, y, image, scale, scale);
                        }
                        break;

                        case TILED: {
                            // 枠内をタイルで隙間なく配置する(配置方法はhalign,valignは無視)
                            FormImageRepeat repeatStyle = FormImageRepeat.valueOf(model.getPropertyAsInt("repeat", FormImageRepeat.XY.getIntValue())); // レイアウト
                            RectEx rect;
                            // The repeat style chooses the tiled area, always starting at the
                            // frame origin. XY fills the full frame, X covers one image height
                            // across the frame, and Y covers one image width down the frame.
                            switch(repeatStyle) {
                                case XY:
                                    rect = new RectEx(0, 0, m_formSprite.getWidth(), m_formSprite.getHeight()); // 枠内いっぱいに繰り返し配置
                                    break;
                                case X:
                                    rect = new RectEx(0, 0, m_formSprite.getWidth(), imageHeight); // 横方向に繰り返し配置
                                    break;
                                case Y:
                                    rect = new RectEx(0, 0, imageWidth, m_formSprite.getHeight()); // 縦方向に繰り返し配置
                                    break;
                                default:
                                    assert false;
                                    rect = null;
                                    break;
                            }
                            // Tiles are drawn at scale 1 inside rect.
                            g.drawTiledImage(rect.getRectF(), image, 1, 1);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * 各ユニットに設定された図形を描画する(図形の重なり順序は、プロパティに設定された定義順となる)
     * 　画像の後に処理される為、図形が上となる
     * 　 　　shapes -> 内容物
     * 　 　　{
     * 　 　　　　0 -> 内容物
     * 　 　　　　{
     * 　 　　　　　　(図形の構成情報)
     * 　 　　　　　　モデルタイプ -> rect/line/circle/arc(@SEE shape構成要素)
     * 　 　　　　　　x,y,...
     * 　 　　　　　　style -> 線や塗り潰しのスタイル
     * 　 　　　　}
     * 　 　　}
     * 　shape構成要素
     * 　　　　　　・rect -> 矩形基本
     * 　　　　　　　　x,y,width,height
     * 　　　　　　・circle -> 円形基本
     * 　　　　　　　　x,y,r(半径)
     * 　　　　　　・arc -> 放物線ベース
     * 　　　　　　　　path: x0,y0,(ox,oy,x,y)*
     * 　　　　　　　　　　　ox,oyは放物線制御点に利用
     * 　　　　　　・line -> (始点,終点)ベース
     * 　　　　　　　　sx,sy,ex,ey
     */
    private void updateFormShapes(ControllerContext.MediaType mediaType) {
        // shapes is a child model whose own width and height give the design size the shape
        // coordinates are expressed in. Without it, nothing is drawn.
        IModel container = this._model.getPropertyAsModel(SHAPES);
        if(container == null) {
            return; // 図形が存在しない場合は、何も表示しない
        }

        // 図形はスプライトそのものを利用して描画する
        Graphics graphics = this._sprite.getGraphics();

        float boxWidth = getWidth();
        float boxHeight = getHeight();

        // 表示単体の描画サイズは、boxサイズ(marginが設定されていれば、それを差し引いたサイズ)で、containerの図形を表示
        float marginHorizontal = getMarginLeft() + getMarginRight();
        float marginVertical = getMarginTop() + getMarginBottom();
        float boxWidthAfterMargin = boxWidth - marginHorizontal; // marginを引いた後のboxサイズ
        float boxHeightAfterMargin = boxHeight - marginVertical; // marginを引いた後のboxサイズ

        // containerのサイズ(未指定の場合はmarginを引いた後のboxサイズ)
        float containerWidth_cm = (float)container.getPropertyAsDouble("width", boxWidthAfterMargin);
        float containerHeight_cm = (float)container.getPropertyAsDouble("height", boxHeightAfterMargin);

        // 拡大率は、縦横それぞれ算出された値が異なる場合は、低い方の値を利用する(そうしないと枠の一部分からはみ出す)
        float scaleX = boxWidthAfterMargin/containerWidth_cm;
        float scaleY = boxHeightAfterMargin/containerHeight_cm;
        // Example: a 300x200 box with no margins and a 150x50 container gives scaleX 2 and scaleY
        // 4. The smaller scale, 2, keeps the shapes inside and makes the bounds 300x100, so CENTER
        // valign gives y = 50 and x = 0. When the container has no size, the scale is 1.
        float scale = Math.min(scaleX, scaleY);

        MMJHAlign halign = MMJHAlign.valueOf(container.getPropertyAsInt(PROP_HALIGN, MMJHAlign.CENTER.getIntValue()));
        MMJVAlign valign = MMJVAlign.valueOf(container.getPropertyAsInt(PROP_VALIGN, MMJVAlign.CENTER.getIntValue()));

        float boundsWidth = containerWidth_cm * scale; // 拡大率を考慮したコンテナサイズ
        float boundsHeight = containerHeight_cm * scale; // 拡大率を考慮したコンテナサイズ

        // Alignment offsets are measured against the full box, not the margin-reduced size.
        float x = boxOffsetX(halign, boxWidth, boundsWidth);
        float y = boxOffsetY(valign, boxHeight, boundsHeight);

        PointF containerOrigin = new PointF(x, y); // 図形の基準座標系

        // 図形のルールに従って、図形を描画
        HashMap<String, Object> defaultOption = new HashMap<String, Object>();
        // Solid line style is passed as the default option to every UnFormShapeStyle built below.
        defaultOption.put("style", UnFormLineStyle.LineStyle.SOLID);
        UnFormShapeStyle shapeStyle;

        List<IModel> modelUnits = container.getChildModels(); // 図形項目
        int nChildren = modelUnits.size();
        for (int i=0; i<nChildren; i++) {
            IModel model = modelUnits.get(i);
            // A shape whose style is not enabled is skipped entirely. Otherwise its style is
            // applied to the shared unit-sprite graphics before the shape is drawn.
            shapeStyle = new UnFormShapeStyle(model, "", defaultOption);
            if(shapeStyle.enabled()) {
                shapeStyle.applyToGraphics(graphics);

                String modelName = model.getModelType();
                if(RECT.equals(modelName)) {
                    updateFormRect(graphics, model, scale, containerOrigin);
                }
                else if(ARC.equals(modelName)) {
                    updateFormArc(graphics, model, scale, containerOrigin);
                }
                else if(LINE.equals(modelName)) {
                    updateFormLine(graphics, model, scale, containerOrigin);
                }
                else if(CIRCLE.equals(modelName)) {
                    updateFormCircle(graphics, model, scale, containerOrigin);
                }
            }
        }
    }

    // 矩形基本 x,y,width,height
    private void updateFormRect(Graphics g, IModel modelUnit, float scale, PointF containerOrigin) {
        // Missing properties default to 0. Position is scaled and then offset by the container
        // origin, and size is only scaled. Example: x 10 with scale 2 and origin x 50 becomes 70.
        float x = (float) modelUnit.getPropertyAsDouble(PROP_X, 0.0);
        float y = (float) modelUnit.getPropertyAsDouble(PROP_Y, 0.0);
        float width = (float) modelUnit.getPropertyAsDouble(PROP_WIDTH, 0.0);
        float height = (float) modelUnit.getPropertyAsDouble(PROP_HEIGHT, 0.0);

        // スケーリングと基準座標を適用する
        x = containerOrigin.x + x * scale;
        y = containerOrigin.y + y * scale;
        width = width * scale;
        height = height * scale;
        g.drawRect(x, y, width, height);
    }

    // 放物線基本 path: x0,y0,(ox,oy,x,y)*
    private void updateFormArc(Graphics g, IModel modelUnit, float scale, PointF containerOrigin) {
        // path holds x0,y0 followed by groups of four numbers. The assertions check its presence
        // and length only when assertions are enabled.
        List<Object> path = modelUnit.getPropertyAsList(PROP_BEZIERPATH);
        assert(path != null);

        int nPathXY = path.size();
        assert(2 <= nPathXY);
        float sx = CmUtils.toFloat(path.get(0));
        float sy = CmUtils.toFloat(path.get(1));

        // Round caps are set after the shape style was applied, so they replace any cap that style
        // set.
        g.setLineCap(LineCap.ROUND);
        float offsetX = containerOrigin.x;
        float offsetY = containerOrigin.y;
        sx = offsetX + sx * scale;
        sy = offsetY + sy * scale; // スケーリングと基準座標を適用する
        g.moveTo(sx, sy);

        // Only whole groups of four are read. A path of 6 values yields one curve (i = 2) and 10
        // values yield two (i = 2, 6). With 8 values there is one curve and the last two values
        // are not read.
        for(int i = 2; i < nPathXY - 3; i += 4) {
            // ox,oy(i,i+1),x,y(i+2,i+3)が何度も出現する可能性がある為、繰り返し処理
            float ox = CmUtils.toFloat(path.get(i));
            float oy = CmUtils.toFloat(path.get(i + 1));
            float x = CmUtils.toFloat(path.get(i + 2));
            float y = CmUtils.toFloat(path.get(i + 3));
            ox = offsetX + ox * scale;
            oy = offsetY + oy * scale; // スケーリングと基準座標を適用する
            x = offsetX + x * scale;
            y = offsetY + y * scale; // スケーリングと基準座標を適用する
            g.quadTo(x, y, ox, oy); // 放物線を構成(各式の描画終点を基準に描画するので、moveは呼ばない)
        }
        // The whole path is stroked once, after all curves have been added.
        g.draw();
    }

    // 線基本 sx, sy, ex, ey
    private void updateFormLine(Graphics g, IModel modelUnit, float scale, PointF containerOrigin) {
        // Missing endpoints default to 0, so a model with none draws a zero-length line at the
        // container origin.
        float sx = (float) modelUnit.getPropertyAsDouble(PROP_START_X, 0.0);
        float sy = (float) modelUnit.getPropertyAsDouble(PROP_START_Y, 0.0);
        float ex = (float) modelUnit.getPropertyAsDouble(PROP_END_X, 0.0);
        float ey = (float) modelUnit.getPropertyAsDouble(PROP_END_Y, 0.0);

        float offsetX = containerOrigin.x;
        float offsetY = containerOrigin.y;
        sx = offsetX + sx * scale;
        sy = offsetY + sy * scale; // スケーリングと基準座標を適用する
        ex = offsetX + ex * scale;
        ey = offsetY + ey * scale; // スケーリングと基準座標を適用する
        g.moveTo(sx, sy); // 始点へ移動
        g.lineTo(ex, ey); // 線描画
        g.closePath();
    }

    // 円基本 x, y, r
    private void updateFormCircle(Graphics g, IModel modelUnit, float scale, PointF containerOrigin) {
        float x = (float) modelUnit.getPropertyAsDouble(PROP_X, 0.0);
        float y = (float) modelUnit.getPropertyAsDouble(PROP_Y, 0.0);
        float r = (float) modelUnit.getPropertyAsDouble(PROP_RADIUS, 0.0);

        float offsetX = containerOrigin.x;
        float offsetY = containerOrigin.y;
        x = offsetX + x * scale;
        y = offsetY + y * scale;
        // Only the center is offset by the container origin; the radius is only scaled.
        r = r * scale; // スケーリングと基準座標を適用する
        g.drawCircle(x, y, r);
    }

    /**
     * 行座標情報の登録
     * @param hLinesSet 座標群
     */
    protected void registHLineInfo(HashSet<Float> hLinesSet) {
        // Fewer than two values registers nothing.
        if(hLinesSet == null || hLinesSet.size() <= 1) {
            return;
        }

        // 予め指定値をソートした状態で処理
        ArrayList<Float> hLines = new ArrayList<Float>(hLinesSet);
        // Sorting gives the y values in ascending order, since a HashSet keeps no order.
        Collections.sort(hLines);

        // The page controller is cast to NtPageController to reach its shared form position data.
        UnFormPositionData posData = ((NtPageController) pageController()).formPosData();
        // sx and ex bound the lines horizontally inside the left and right padding and margin, in
        // coordinates taken from the sprite's x.
        float sx = _sprite.getX() + getPaddingLeft() + getMarginLeft(); // 原点はページ原点
        float ex = _sprite.getX() + _sprite.getWidth() - (getPaddingRight() + getMarginRight());
        posData.addInfoY(spriteRect(), hLines, sx, ex);
    }

    // 添付画像のチケット処理
    public static void visitModelForAttachments(
            IModel model,
            AttachmentsModelVisitContext attContext) {

        // CollectTicket adds the ticket of every image entry that has one. ReplaceTicket changes
        // nothing, and any other command is logged as an error.
        switch(attContext.getCommand()) {
            case CollectTicket:
                List<?> imageList = model.getPropertyAsList(PROP_IMAGES);
                if (imageList == null || imageList.isEmpty()) {
                    break;
                }
                for (Object imageModel : imageList) {
                    // Image entries without an imageTicket are skipped.
                    String ticket = ((IModel) imageModel).getPropertyAsString(PROP_IMAGE_TICKET);
                    if (ticket != null) {
                        attContext.getTickets().add(ticket);
                    }
                }
                break;

            case ReplaceTicket:
                break;

            default:
                CmLog.error("UnFormBase.visitModelForAttachments: unknown command.");
                break;
        }
    }

    // halignに応じたx方向のオフセット量を返す(CENTER,RIGHT以外は0)
    protected static float boxOffsetX(MMJHAlign halign, float boxWidth, float targetWidth) {
        // Example: box 200 and target 50 give 75 for CENTER and 150 for RIGHT. A target wider than
        // the box gives a negative offset, e.g. box 100 and target 160 give -30 for CENTER.
        float x = 0;

        switch(halign)
        {
            case CENTER:
                x = (boxWidth - targetWidth)/2;
                break;

            case RIGHT:
                x = (boxWidth - targetWidth);
                break;

            case LEFT:
            default:
                x = 0;
                break;
        }
        return x; // x座標のoffset量が返る
    }

    // valignに応じたy方向のオフセット量を返す(CENTER,BOTTOM以外は0)
    protected static float boxOffsetY(MMJVAlign valign, float boxHeight, float targetHeight) {
        // Same rule vertically: TOP and EQUALLY give 0, CENTER gives half the spare height and
        // BOTTOM gives all of it.
        float y = 0;
        switch(valign)
        {
            case CENTER:
                y = (boxHeight - targetHeight)/2;
                break;
            case BOTTOM:
                y = (boxHeight - targetHeight);
                break;
            case TOP:
            default:
                y = 0;
                break;
        }
        return y;
    }

    /**
     * 指定された縦横比に近い用紙サイズを算出する(縦横は入れ替え可)
     * @param width 幅
     * @param height 高さ
     * @return 算出された用紙サイズ
     */
    public static Size calcPaperSize(int width, int height) {
        // 695 is the reference diagonal. Candidates are compared by squared diagonal, so no square
        // root is needed.
        final int kDiagonalMax = 695; // 対角線の基準長

        final int PHY_WIDTH_3_2 = 576; // 3:2サイズ
        final int PHY_HEIGHT_3_2 = 384;
        final int PHY_WIDTH_16_9 = 608; // 16:9サイズ
        final int PHY_HEIGHT_16_9 = 342;

        // 一番 縦横比の近い値を探す
        boolean isPortrait = (0 < (height - width)); // 縦長か

        int paperLength = Math.max(width, height);
        int paperShort = Math.min(width, height);

        // 特殊サイズの優先
        if((paperLength == 1136) && (paperShort == 640)) {
            // The special 1136x640 input maps straight to the fixed 16:9 size, in the input's
            // orientation.
            return ((isPortrait) ? new Size(PHY_HEIGHT_16_9, PHY_WIDTH_16_9) : new Size(PHY_WIDTH_16_9, PHY_HEIGHT_16_9));
        }

        {
            // The sides are divided by their greatest common divisor only when it exceeds 2.
            // Example: 1920x1080 has gcd 120 and becomes 16x9, while 6x4 (gcd 2) stays 6x4 and so
            // does not match the 3:2 check.
            int gcd = gcd(paperLength, paperShort);
            if(2 < gcd) {
                width /= gcd;
                height /= gcd;
            }
            int paperLength_ = Math.max(width, height);
            int paperShort_ = Math.min(width, height);
            // A reduced 3:2 ratio returns the fixed 576x384 size, swapped for portrait.
            if((paperLength_ == 3) && (paperShort_ == 2)) {
                return ((isPortrait) ? new Size(PHY_HEIGHT_3_2, PHY_WIDTH_3_2) : new Size(PHY_WIDTH_3_2, PHY_HEIGHT_3_2));
            }
        }

        // 候補(長辺を、基準となる整数値にしたもの)
        int targetShort = 0;

        // 縦長の場合は、widthが長辺となるように入れ替える
        if(isPortrait) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        int SIZE_MAX_VALUE = Integer.MAX_VALUE;

        int startSizeShort = 100; // 長辺の探索開始値
        int endSizeShort = 1000; // 長辺の探索終了値
        // width - (100 % width) + 100 is the first multiple of width above 100, so every candidate
        // iS is a whole multiple of the reduced long side. Example: width 16 gives 100 % 16 = 4
        // and a start of 112, then 128 and so on up to 992.
        int shortPaperRatio = 100 % width;
        int minDiagonal2 = SIZE_MAX_VALUE;
        double ratioLS = ((double)height / width); // S/L
        for(int iS = width - shortPaperRatio + startSizeShort; iS <= endSizeShort; iS += width) {
            double iL = iS * ratioLS;
            // Example for 16x9: iS 608 gives iL 342, and 608² + 342² = 486628, which is 3603 from
            // 695² = 483025. 592 (iL 333) is 21672 away and 624 (iL 351) is 29552 away, so 608
            // wins.
            int diag2 = Math.abs(((iS * iS) + (int)iL * (int)iL) - (kDiagonalMax * kDiagonalMax)); // sqrtを通さず2乗値のまま比較
            // The strict comparison keeps the earliest candidate when two are equally close.
            if(diag2 < minDiagonal2) {
                targetShort = iS;
                minDiagonal2 = diag2;
            }
        }

        // 候補が見つからない場合、荒い値で再算出
        if(targetShort != 0) {
            // targetShort holds the chosen long side. The short side is targetShort * height /
            // width with integer division, e.g. 608 * 9 / 16 = 342, and portrait swaps the pair.
            return ((isPortrait) ? new Size(targetShort * height/width, targetShort) : new Size(targetShort, targetShort * height/width));
        }
        else {
            // No candidate is found when the reduced long side exceeds 1000, because the loop body
            // then never runs. In that case the rough method is given the sides in portrait or
            // landscape order to match the input.
            return ((isPortrait) ? calcPaperSize2InnerRough(height, width) : calcPaperSize2InnerRough(width, height));
        }
    }

    /**
     * 指定された縦横比に近い用紙サイズを算出する(縦横は入れ替え不可)
     * @param width 幅
     * @param height 高さ
     * @return 算出された用紙サイズ
     */
    public static Size calcPaperSize2(int width, int height) {
        // Unlike calcPaperSize, orientation is taken directly from the arguments, and the search
        // is done by calcPaperSize2Inner.
        final int PHY_WIDTH_16_9 = 608; // 16:9サイズ
        final int PHY_HEIGHT_16_9 = 342;

        int paperLength = Math.max(width, height);
        int paperShort = Math.min(width, height);

        // 特殊サイズの優先
        if((paperLength == 1136) && (paperShort == 640)) {
            // width > height gives landscape; equal or taller sides give portrait.
            return ((width > height) ? new Size(PHY_WIDTH_16_9, PHY_HEIGHT_16_9) : new Size(PHY_HEIGHT_16_9, PHY_WIDTH_16_9));
        }

        int gcd = gcd(paperLength, paperShort);
        if(2 < gcd) {
            width /= gcd;
            height /= gcd;
        }

        return calcPaperSize2Inner(width, height);
    }

    /**
     * calcPaperSize2の中身
     * @param w 幅
     * @param h 高さ
     * @return 算出された用紙サイズ
     */
    private static Size calcPaperSize2Inner(int w, int h) {
        // A reduced 3:2 ratio returns 576x384 or 384x576 according to orientation.
        int paperLength_ = Math.max(w, h);
        int paperShort_ = Math.min(w, h);
        if((paperLength_ == 3) && (paperShort_ == 2)) {
            return ((w > h) ? new Size(576, 384) : new Size(384, 576));
        }

        // 幅が100以上1000以下となる倍率の範囲
        int startShort = 100/w + ((100 % w == 0) ? 0 : 1);
        int endShort = 1000/w;

        // 候補範囲がない場合は、荒い値で算出
        if(endShort < startShort) {
            return calcPaperSize2InnerRough(w, h);
        }

        // 対角線の基準長の2乗
        final int DIAGONAL_VALUE = 483025;
        double ratio = (double)h/w; // 縦横比
        int targetShort = 0;
        // Binary search on k: the candidate's squared diagonal k²w²(1 + (h/w)²) is compared with
        // DIAGONAL_VALUE, and the bound on the matching side moves to k. Once the range spans at
        // most three values, all three are compared directly.
        while(startShort <= endShort) {
            int mid = (startShort + endShort)/2;

            // Example for 16x9: the range 7..62 narrows through mids 34, 48, 41, 37 and 39 to
            // 37..39. Their squared diagonals 461353, 486628 and 512577 make 38 the closest,
            // giving 608.
            if(endShort - startShort <= 2) {
                // ２分探索の収束場合(3点を比較)
                int diffStart = Math.abs(DIAGONAL_VALUE - ((startShort * startShort) * (w * w + h * h)));
                int diffMid = Math.abs(DIAGONAL_VALUE - ((mid * mid) * (w * w + h * h)));
                int diffEnd = Math.abs(DIAGONAL_VALUE - ((endShort * endShort) * (w * w + h * h)));
                // Ties favor the smaller multiplier: start over mid or end, and mid over end.
                if(diffStart <= diffMid) {
                    if(diffStart <= diffEnd) {
                        targetShort = (startShort)* w;
                    }
                    else {
                        targetShort = (endShort)* w;
                    }
                }
                else {
                    if(diffMid <= diffEnd) {
                        targetShort = mid* w;
                    }
                    else {
                        targetShort = endShort* w;
                    }
                }
                break;
            }
            else {
                // mid becomes a width here and is divided by w again when it is stored as a bound.
                mid = mid* w; // 倍率を幅の値に変更

                int diff = (int)(mid * mid * (1.0 + ratio * ratio));
                if(DIAGONAL_VALUE < diff) {
                    // 大きい
                    endShort = (mid)/ w;
                }
                else if(diff < DIAGONAL_VALUE) {
                    // 小さい
                    startShort = (mid)/ w;
                }
                else {
                    // An exact hit stores the width directly.
                    targetShort = (mid);
                    break;
                }
            }
        }

        // Height is targetShort * h / w with integer division, e.g. 608 * 9 / 16 = 342.
        return (new Size(targetShort, targetShort * h/w));
    }

    /**
     * 対角線の基準長から、指定された縦横比に近い整数サイズを荒く算出する
     * @param width 幅
     * @param height 高さ
     * @return 算出された用紙サイズ
     */
    public static Size calcPaperSize2InnerRough(int width, int height) {
        // 対角線の基準長の2乗
        final int DIAGONAL_VALUE = 483025;

        // cl is the width of a width:height rectangle whose diagonal is 695, and cs is its
        // matching height. Example: 16x9 gives about 605.7 and 340.7.
        double ll = (width)*(width);
        double llss = ll + ((height)*(height));
        double cl = Math.sqrt(DIAGONAL_VALUE * ll/llss); // 対角線が基準長となる幅
        double cs = ((height) * cl/(width));

        int nL = (int)Math.floor(cl);
        int nS = (int)Math.floor(cs);

        // 比較用の基準値
        double ratio = ((double)width/height);

        // 切り捨て/切り上げの組み合わせから、縦横比が一番近いものを探す
        double targetDiff = Double.MAX_VALUE;
        int targetL = 0;
        int targetS = 0;

        // The four floor/ceiling pairs are tried, and the one whose L/S ratio is closest to
        // width/height wins, with earlier pairs winning ties. For 16x9, 605/340, 605/341, 606/340
        // and 606/341 differ from 1.7778 by about 0.0016, 0.0036, 0.0046 and 0.0007, giving
        // 606x341.
        for(int iL = nL; iL <= nL + 1; ++iL) {
            double dcL;
            if(iL == nL)
                dcL = (double)nL;
            else
                dcL = (double)(nL + 1);

            for(int iS = nS; iS <= nS + 1; ++iS) {
                double dcS;
                if(iS == nS)
                    dcS = (double)nS;
                else
                    dcS = (double)(nS + 1);

                {
                    double diff = Math.abs(dcL/dcS - ratio);
                    if(diff < targetDiff)
                    {
                        targetDiff = diff;
                        targetL = iL - nL;
                        targetS = iS - nS;
                    }
                }
            }
        }

        return (new Size(nL + targetL, nS + targetS));
    }

    // 最大公約数
    private static int gcd(int a, int b) {
        // Recursive Euclid's algorithm; gcd(a, 0) is a, e.g. gcd(1920, 1080) = 120.
        return (b != 0) ? gcd(b, a % b) : a;
    }

    /**
     * Image placement styles, read from an image entry's style property by updateFormImage.
     */
    public enum FormImageStyle {
        ORGSIZE(0),			// オリジナルサイズで設定
        FIT_TO_RECT(1),     // 領域に合わせてリサイズ
        TILED(2);           // タイリング

        private FormImageStyle(int value) {
            m_value = value;
        }

        private int getIntValue() {
            return m_value;
        }

        public static FormImageStyle valueOf(int value) {
            for(FormImageStyle style : FormImageStyle.values()) {
                if(style.getIntValue() == value) {
                    return style;
                }
            }
            assert false;
            return null;
        }

        private int m_value;
    }

    /**
     * Tiling directions, read from the repeat property when an image's style is TILED.
     */
    public enum FormImageRepeat {
        XY(0),       // 縦横に繰り返し
        X(1),        // 横方向に繰り返し
        Y(2);        // 縦方向に繰り返し

        private FormImageRepeat(int value) {
            m_value = value;
        }

        private int getIntValue() {
            return m_value;
        }

        public static FormImageRepeat valueOf(int value) {
            for(FormImageRepeat repeat : FormImageRepeat.values()) {
                if(repeat.getIntValue() == value) {
                    return repeat;
                }
            }
            assert false;
            return null;
        }

        private int m_value;
    }
}
