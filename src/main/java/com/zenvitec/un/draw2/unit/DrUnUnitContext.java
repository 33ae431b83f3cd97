/*
 * Connects a drawing module to the host note application's unit controller. It answers the
 * module's questions about the visible viewport, zoom, drawable area and pen styles by reading the
 * controller's page, stage and sprite tree. It pushes module changes back as unit geometry, focus
 * requests and model children. Most geometry methods share one path: take the page viewport in
 * paper-sprite coordinates, lift it to global coordinates, then drop it into the canvas sprite's
 * local space. When controller() or canvas() is absent, most methods log and return a sentinel
 * such as a null rect, a point at Float.MAX_VALUE, a zero angle or a unit zoom. Default pen styles
 * are built once and cached until destroy(); the frame, lasso, eraser and mask styles are built
 * fresh on every call.
 */
package com.zenvitec.un.draw2.unit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtEraserStyle;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.information.DrUtInformation;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Extends the module context with answers backed by a unit controller. Constants such as
 * MIN_EXTERNAL_FINGER_NUMBER and the *_LINE_WIDTH names are used unqualified and come from the
 * inherited types.
 */
public class DrUnUnitContext extends DrModuleContext implements DrUnUnitDefinitions {

    /**
     * Host controller that supplies the page, stage, model, note and app frame. It is set through
     * setController and cleared in destroy; once it is null, the null checks make most methods log
     * an error and return their fallback value.
     */
    private DrUnUnitController m_controller;
    private DrUnTagProxy m_tagProxy;

    private ControllerContext m_controllerContext;
    /**
     * While true, destroyUnit neither notifies the tag proxy nor detaches the unit's controller.
     */
    private boolean m_controllerIsClosing;

    /**
     * Next value returned by generateExternalFingerNumber; it counts upward from
     * MIN_EXTERNAL_FINGER_NUMBER.
     */
    private int m_externalFingerCount = MIN_EXTERNAL_FINGER_NUMBER;
    /**
     * Next value returned by generateExternalOverlayId; it starts at -1 and counts downward,
     * giving -1, -2, -3 and so on.
     */
    private int m_externalOverlayCount = -1;

    /**
     * Edit context that notifyUnit passes to unit.setGeometricProps on its synchronous path when
     * undo registration for units is not disabled.
     */
    private EditContext m_undoEditContext;
    private IModel m_undoModel;
	/**
	 * Undo and redo flags carry no logic in this class; they are only stored and returned by their
	 * accessors.
	 */
	private boolean m_undoRegistering;
	private boolean m_undoBySelf;
	private boolean m_isUndoing;
	private boolean m_isRedoing;

    /**
     * Zoom returned by canvasZoom in place of the computed value while the controller lacks focus;
     * only a value above 0 takes effect.
     */
    private float m_externalDisplayZoom;

    /**
     * Cached default styles, built on first request by the default*PenStyle getters and dropped in
     * destroy.
     */
    private DrStSimplePenStyle m_defaultSimplePenStyle;
    private DrStCalligraphicPenStyle m_defaultCalligraphicPenStyle;
    private DrStFountainPenStyle m_defaultFountainPenStyle;
    private DrStArrowPenStyle m_defaultArrowPenStyle;



    //region Initialize

    DrUnUnitContext() {
        // Starting at 0 leaves the external zoom override in canvasZoom off until a positive value
        // is set.
        setExternalDisplayZoom(0.0f);
    }

    //endregion



    @Override
	public void updateContentBounds(RectEx contentBounds, float contentAngleInDegrees, float contentScale) {
    	// The base context records the new bounds first, and then the controller is asked to apply
    	// content properties; without a controller, only an error is logged.
    	super.updateContentBounds(contentBounds, contentAngleInDegrees, contentScale);
		if( this.controller() != null){
			this.controller().applyContentProperties();
		} else {
			DrUtLogger.error(0, (String)null);
		}
	}

	@Override
    public RectEx displayBounds() {
        // Returns the visible viewport as a rectangle in canvas-local coordinates, with the
        // display rotation turned back about the viewport's midpoint. Example: a viewport offset
        // of (100, 50) with size 800x600 starts as paper-local corners (100, 50) and (900, 650)
        // before the conversions.
        RectEx result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGRectNull;
        } else if( canvas() == null){
            result = IOSUtil.CGRectNull;
        } else {
            // The page viewport offset, width and height are all expressed in the paper sprite's
            // coordinate space.
            DfPageController page = controller().getPageController();
            if (page != null) {
                // 画面の左上・右下座標を用意
                PointF leftTop = page.getViewportOffset();
                PointF rightBottom = new PointF(
                        leftTop.x + page.getViewportWidth(),
                        leftTop.y + page.getViewportHeight());
                // global座標に変換
                leftTop = DrAcSprite.globalPointFromLocalPoint(leftTop, page.getPaperSprite());
                rightBottom = DrAcSprite.globalPointFromLocalPoint(rightBottom, page.getPaperSprite());
                // ローカル座標に変換
                leftTop = DrAcSprite.localPointFromGlobalPoint(leftTop, canvas());
                rightBottom = DrAcSprite.localPointFromGlobalPoint(rightBottom, canvas());
                // 回転している場合は、座標を戻す
                float angleInRadians = -displayAngleInRadians();
                if( angleInRadians != 0.0f){
                    float centerX = (leftTop.x + rightBottom.x)/2.0f;
                    float centerY = (leftTop.y + rightBottom.y)/2.0f;

                    // Both corners are rotated about their shared midpoint, so the midpoint of the
                    // resulting rectangle matches that of the converted corners.
                    Matrix transform = new Matrix();
                    // Matrix.setRotate takes degrees, hence the conversion from the radian value.
                    transform.setRotate((float)Math.toDegrees(angleInRadians), centerX, centerY);

                    leftTop = IOSUtil.CGPointApplyAffineTransform( leftTop, transform);
                    rightBottom = IOSUtil.CGPointApplyAffineTransform( rightBottom, transform);
                }
                // RectExに変換
                result = IOSUtil.CGRectMake(leftTop.x, leftTop.y, rightBottom.x - leftTop.x, rightBottom.y - leftTop.y);
            } else {
                DrUtLogger.error(1, (String)null);
                result = IOSUtil.CGRectNull;
            }
        }
        return result;
    }

    @Override
    public float displayAngleInDegrees() {
        // Same value as displayAngleInRadians, converted to degrees.
        return DrUtMathUtility.degreeFromRadian(displayAngleInRadians());
    }

    @Override
    public float displayAngleInRadians() {
        // Sums the rotation of the canvas and each ancestor sprite up to the root, then flips the
        // sign, giving the angle that undoes the canvas's accumulated rotation. Example: a canvas
        // at 0.2 rad inside a parent at 0.3 rad returns -0.5. Missing controller or canvas yields
        // 0.
        float result = 0.0f;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = 0.0f;
        } else if( canvas() == null){
            result = 0.0f;
        } else {
            // 現在の累積角度を求める
            float angleInRadians = 0.0f;
            // The walk ends when DrAcSprite.parent returns null, so every sprite between the
            // canvas and the root contributes its angle.
            for( Sprite sprite = canvas(); sprite != null; sprite = DrAcSprite.parent(sprite)){
                angleInRadians += DrAcSprite.angleInRadians(sprite);
            }
            result = -angleInRadians;  // 符号を反転
        }
        return result;
    }

    @Override
    public PointF displayLeftTop() {
        // Viewport top-left corner in canvas-local coordinates, with no rotation undone. Failure
        // returns a point at Float.MAX_VALUE on both axes rather than null, so callers must test
        // for that value.
        PointF result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        } else if( canvas() == null){
            result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        } else {
            DfPageController page = controller().pageController();
            if( page != null){
                //左上を取得 global座標
                PointF leftTop = DrAcSprite.globalPointFromLocalPoint( page.getViewportOffset(), page.getPaperSprite());
                // local座標へ変更
                result = DrAcSprite.localPointFromGlobalPoint(leftTop, canvas());

            } else {
                DrUtLogger.error(1, (String)null);
                result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
            }
        }
        return result;
    }

    @Override
    public PointF displayRightTop() {
        // Viewport top-right corner in canvas-local space; the failure value is again the
        // Float.MAX_VALUE point.
        PointF result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        } else if( canvas() == null){
            result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        } else {
            DfPageController page = controller().pageController();
            if( page != null){
                //右上を取得 global座標
                PointF rightTop = page.getViewportOffset();
                // x is the offset plus the viewport width, while y stays at the offset.
                rightTop = IOSUtil.CGPointMake( rightTop.x + page.getViewportWidth(), rightTop.y);
                rightTop = DrAcSprite.globalPointFromLocalPoint( rightTop, page.getPaperSprite());
                // local座標へ変更
                result = DrAcSprite.localPointFromGlobalPoint( rightTop, canvas());

            } else {
                DrUtLogger.error(1, (String)null);
                result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
            }
        }
        return result;
    }

    @Override
    public PointF displayLeftBottom() {
        // Viewport bottom-left corner in canvas-local space, with the same Float.MAX_VALUE failure
        // point.
        PointF result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        } else if( canvas() == null){
            result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        } else {
            DfPageController page = controller().pageController();
            if( page != null){
                //左下を取得 global座標
                PointF leftBottom = page.getViewportOffset();
                // x stays at the offset, while y adds the viewport height.
                leftBottom = IOSUtil.CGPointMake( leftBottom.x, leftBottom.y + page.getViewportHeight());
                leftBottom = DrAcSprite.globalPointFromLocalPoint( leftBottom, page.getPaperSprite());
                // local座標へ変更
                result = DrAcSprite.localPointFromGlobalPoint( leftBottom, canvas());

            } else {
                DrUtLogger.error(1, (String)null);
                result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
            }
        }
        return result;
    }

    @Override
    public PointF displayRightBottom() {
        // Viewport bottom-right corner in canvas-local space, with the same Float.MAX_VALUE
        // failure point.
        PointF result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        } else if( canvas() == null){
            result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        } else {
            DfPageController page = controller().pageController();
            if( page != null){
                //右下を取得 global座標
                PointF rightBottom = page.getViewportOffset();
                // Both axes add the viewport extent: width to x and height to y.
                rightBottom = IOSUtil.CGPointMake( rightBottom.x + page.getViewportWidth(), rightBottom.y + page.getViewportHeight());
                rightBottom = DrAcSprite.globalPointFromLocalPoint( rightBottom, page.getPaperSprite());
                // local座標へ変更
                result = DrAcSprite.localPointFromGlobalPoint( rightBottom, canvas());

            } else {
                DrUtLogger.error(1, (String)null);
                result = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
            }
        }
        return result;
    }

    @Override
    public RectEx displayTotalBounds() {
        // Returns the axis-aligned box in canvas space that encloses the viewport without undoing
        // rotation, unlike displayBounds. With rotation, all four corners are converted and
        // bounded, so the box grows to cover the tilted viewport.
        RectEx result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGRectNull();
         }else if( canvas() == null){
            result = IOSUtil.CGRectNull();
        }  else {
            DfPageController page = controller().pageController();
            if( page != null){
                // Global,表示サイズ取得
                PointF leftTop = page.getViewportOffset();
                PointF rightBottom = IOSUtil.CGPointMake(
                        leftTop.x + page.getViewportWidth(),
                        leftTop.y + page.getViewportHeight());
                leftTop = DrAcSprite.globalPointFromLocalPoint(leftTop, page.getPaperSprite());
                rightBottom = DrAcSprite.globalPointFromLocalPoint(rightBottom, page.getPaperSprite());
                // local変換
                if( -displayAngleInRadians() != 0.0f){
                    // 回転している
                    PointF rightTop = IOSUtil.CGPointMake(rightBottom.x, leftTop.y);
                    PointF leftBottom = IOSUtil.CGPointMake(leftTop.x, rightBottom.y);
                    leftTop = DrAcSprite.localPointFromGlobalPoint(leftTop, canvas());
                    rightTop = DrAcSprite.localPointFromGlobalPoint(rightTop, canvas());
                    leftBottom = DrAcSprite.localPointFromGlobalPoint(leftBottom, canvas());
                    rightBottom = DrAcSprite.localPointFromGlobalPoint(rightBottom, canvas());
                    // CGRect
                    result = DrUtMathUtility.boundsOfPoints( leftTop, rightTop, leftBottom, rightBottom);
                } else {
                    // 角度なし
                    leftTop = DrAcSprite.localPointFromGlobalPoint(leftTop, canvas());
                    rightBottom = DrAcSprite.localPointFromGlobalPoint(rightBottom, canvas());
                    // Without rotation, the two diagonal corners are enough, and the size is
                    // simply their difference.
                    result = IOSUtil.CGRectMake(leftTop.x, leftTop.y, rightBottom.x - leftTop.x, rightBottom.y - leftTop.y);
                }
            } else {
                DrUtLogger.error(1, (String)null);
                result = IOSUtil.CGRectNull();
            }
        }
        return result;
    }

    public float canvasZoom() {
		// Computes the effective zoom from the stage to the canvas: the stage zoom times the scale
		// of the canvas and each ancestor. It returns 1 when the controller, stage or canvas is
		// missing. It returns externalDisplayZoom instead while the controller lacks focus and
		// that zoom is positive.
		if ( controller() == null) {
			DrUtLogger.error(0, (String)null);
			return 1.0f;
		}
		if ( controller().getStage() == null) {
			return 1.0f;
		}
		if (canvas() == null) {
			return 1.0f;
		}
		if ( (controller().hasFocus() == false) && (externalDisplayZoom() > 0.0f) ) {
			return externalDisplayZoom();
		}
		// Android では x, y の倍率が異なる可能性があるので算出し直し

		float result = controller().getStage().getZoom();
		for( Sprite sprite = canvas(); sprite != null; sprite = DrAcSprite.parent(sprite)){
			float scaleX = DrAcSprite.scaleX(sprite);
			float scaleY = DrAcSprite.scaleY(sprite);
			// Unequal x and y scales are merged by their geometric mean; for example, scaleX 2 and
			// scaleY 0.5 contribute sqrt(1) = 1. Equal scales contribute their value directly, and
			// a scale of 1 is skipped because it would not change the product.
			if( scaleX != scaleY){
				// Math.sqrt returns a double, and the compound assignment narrows the product back
				// to float.
				result *= Math.sqrt( scaleX * scaleY);
			} else if( scaleX != 1.0f){
				result *= scaleX;
			}
		}
		return result;
	}
	//端末の密度も考慮した倍率。
    @Override
    public float displayZoom() {
		// Divides canvasZoom by the screen density from the viewport's display metrics. Example: a
		// canvasZoom of 3 at density 2 gives 1.5.
		float density = controller().getViewport().getResources().getDisplayMetrics().density;
		return this.canvasZoom()/density;
	}
	@Override
    public RectEx areaBounds() {
        // Maps the page draw bounds to global space and widens them to a square on the longer side
        // about the same center. It then maps that square into canvas-local space. Example: global
        // 200x100 centered at (150, 50) becomes the square from (50, -50) to (250, 150).
        RectEx result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGRectNull();
        }else if( canvas() == null){
            result = IOSUtil.CGRectNull();
        } else {
            DfPageController page = controller().pageController();
            if( page != null){
                // paperのGlobal座標のrect
                Sprite paper = page.getPaperSprite();
				//Rectを取得
				RectF drawBounds = page.getDrawBounds();
				Matrix m = DrAcSprite.matrixFromLocalToGlobal(paper);
				// mapRect writes the axis-aligned bounds of the mapped rectangle back into
				// drawBounds, which is then reused as the working rectangle.
				m.mapRect(drawBounds);

				float width = drawBounds.width();
				float height = drawBounds.height();

				// Equal sides are already square and keep their exact bounds.
				if( width != height){
					float wCenter = drawBounds.centerX();
					float hCenter = drawBounds.centerY();
					float edge = Math.max(width, height)/2;
					drawBounds.set(wCenter-edge, hCenter-edge, wCenter+edge, hCenter+edge);
				}
				m = DrAcSprite.matrixFromGlobalToLocal(canvas());
				// A second mapRect takes the square into canvas space as an axis-aligned box, so a
				// rotated canvas yields a larger box than the square itself.
				m.mapRect(drawBounds);
				result = new RectEx(drawBounds);
            } else {
                DrUtLogger.error(1, (String)null);
                result = IOSUtil.CGRectNull();
            }
        }
        return result;
    }

    @Override
    public boolean checkDrawabilityAtPoint(PointF point) {
    	// Takes a point in canvas-local coordinates. With a page, the point must lie inside any
    	// non-empty content bounds and inside the paper rectangle, both compared in global space.
    	// Without a page, only the content bounds apply, and null content bounds allow every
    	// point. A missing controller or canvas gives false.
    	boolean result = false;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        }else if( canvas() == null){
        }else {
            DfPageController current = controller().pageController();
            if(current != null)
            {
            // 有効範囲超えたら描画しない
	            if (IOSUtil.CGRectIsEmpty(this.contentBounds()) == false){
	                if( point.x < 0.0f || point.x > contentBounds().width ||
	                	point.y < 0.0f || point.y > contentBounds().height){
	                	return false;
	                }
	            }
	            // Paperのサイズと比較
	            RectF paper = new RectF(0, 0, current.getPaperWidth(), current.getPaperHeight());
				Matrix m = DrAcSprite.matrixFromLocalToGlobal(current.getPaperSprite());
				m.mapRect(paper);
				point = DrAcSprite.globalPointFromLocalPoint(point, canvas());
				result = IOSUtil.CGRectContainsPoint(paper, point);
            }
            else
            {
                // 有効範囲の中のみ描画出来る
                if( IOSUtil.CGRectIsNull(this.contentBounds()) == true){
                    result = true;
                }else{
                    result = ( point.x >= 0 && point.x <= contentBounds().width &&
                			  point.y >= 0 && point.y <= contentBounds().height);
                }
            }
        }
        return result;
    }

    @Override
    public boolean canvasQueueing() {
        // Reads the stage queueing flag on the calling thread; it is false when the canvas,
        // controller or stage is missing.
        boolean result = false;
        // check
        if( canvas() != null){
            // View所持かどうか確認
            if( controller() == null){
                DrUtLogger.error(0, (String)null);
            } else {
                if( controller().getStage() != null){
                    result = controller().getStage().isQueueing();
                }
            }
        }
        return result;
    }

    @Override
    public void setCanvasQueueing(final boolean canvasQueueing) {
        // check
        if( canvas() != null){
            // View所持かどうか確認
            if( controller() == null){
                DrUtLogger.error(0, (String)null);
            } else {
                if( controller().getStage() != null){
                	DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
						@Override
						public void run() {
		                    controller().getStage().setQueueing(canvasQueueing);
						}
                	});
                }
            }
        }
    }

    @Override
    public boolean cancelInitialization() {
    	// True only when a controller context is set and reports cancellation; a null context
    	// counts as not cancelled.
    	return( controllerContext() != null && controllerContext().isCancelled());
    }

    @Override
    public DrStSimplePenStyle defaultSimplePenStyle() {
    	// Built on the first call from the SIMPLE_STROKE_* constants and then cached, so every
    	// caller receives the same instance until destroy() clears it.
    	DrStSimplePenStyle result;
    	if( m_defaultSimplePenStyle != null){
            result = m_defaultSimplePenStyle;
        } else {
            m_defaultSimplePenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
            m_defaultSimplePenStyle.setLineWidth( SIMPLE_STROKE_LINE_WIDTH);
            m_defaultSimplePenStyle.setLineColorRGB( SIMPLE_STROKE_LINE_COLOR_RED,
                    SIMPLE_STROKE_LINE_COLOR_GREEN, SIMPLE_STROKE_LINE_COLOR_BLUE);
            m_defaultSimplePenStyle.setLineAlpha(SIMPLE_STROKE_LINE_ALPHA);
            m_defaultSimplePenStyle.setLineCap( SIMPLE_STROKE_LINE_CAP);
            m_defaultSimplePenStyle.setLineJoin( SIMPLE_STROKE_LINE_JOIN);
            m_defaultSimplePenStyle.setLineDash( SIMPLE_STROKE_LINE_DASH);
            m_defaultSimplePenStyle.setFillType( SIMPLE_STROKE_FILL_TYPE);
            m_defaultSimplePenStyle.setFillColors( SIMPLE_STROKE_FILL_COLORS);
            m_defaultSimplePenStyle.setFillAlpha( SIMPLE_STROKE_FILL_ALPHA);
            m_defaultSimplePenStyle.setInkId( null);
            result = m_defaultSimplePenStyle;
        }
        return result;
    }

    @Override
    public DrStCalligraphicPenStyle defaultCalligraphicPenStyle() {
        // Same lazy caching, using the CALLIGRAPHIC_STROKE_* constants.
        DrStCalligraphicPenStyle result;
        if( m_defaultCalligraphicPenStyle != null){
            result = m_defaultCalligraphicPenStyle;
        } else {
            m_defaultCalligraphicPenStyle = DrStCalligraphicPenStyle.newCalligraphicPenStyleWithFamily(null);
            m_defaultCalligraphicPenStyle.setLineWidth( CALLIGRAPHIC_STROKE_LINE_WIDTH);
            m_defaultCalligraphicPenStyle.setLineColorRGB( CALLIGRAPHIC_STROKE_LINE_COLOR_RED,
                    CALLIGRAPHIC_STROKE_LINE_COLOR_GREEN, CALLIGRAPHIC_STROKE_LINE_COLOR_BLUE);
            m_defaultCalligraphicPenStyle.setLineAlpha( CALLIGRAPHIC_STROKE_LINE_ALPHA);
            m_defaultCalligraphicPenStyle.setInkType( CALLIGRAPHIC_STROKE_INK_TYPE);
            // The ink colors are a one-entry list holding the line color set just above, so
            // setLineColorRGB must run before this line.
            m_defaultCalligraphicPenStyle.setInkColors( IOSUtil.listWithObjects(m_defaultCalligraphicPenStyle.lineColor()));
            m_defaultCalligraphicPenStyle.setPenAngle( CALLIGRAPHIC_STROKE_PEN_ANGLE);
            m_defaultCalligraphicPenStyle.setPenRate( CALLIGRAPHIC_STROKE_PEN_RATE);
            m_defaultCalligraphicPenStyle.setInkId( null);
            result = m_defaultCalligraphicPenStyle;
        }
        return result;
    }

    @Override
    public DrStFountainPenStyle defaultFountainPenStyle() {
        // Same lazy caching, using the FOUNTAIN_STROKE_* constants.
        DrStFountainPenStyle result;
        if( m_defaultFountainPenStyle != null){
            result = m_defaultFountainPenStyle;
        } else {
            m_defaultFountainPenStyle = DrStFountainPenStyle.newFountainPenStyleWithFamily(null);
            m_defaultFountainPenStyle.setLineWidth( FOUNTAIN_STROKE_LINE_WIDTH);
            m_defaultFountainPenStyle.setLineColorRGB( FOUNTAIN_STROKE_LINE_COLOR_RED,
                    FOUNTAIN_STROKE_LINE_COLOR_GREEN, FOUNTAIN_STROKE_LINE_COLOR_BLUE);
            m_defaultFountainPenStyle.setLineAlpha( FOUNTAIN_STROKE_LINE_ALPHA);
            m_defaultFountainPenStyle.setInkType( FOUNTAIN_STROKE_INK_TYPE);
            // As with the calligraphic default, the ink color list reuses the line color that has
            // already been set.
            m_defaultFountainPenStyle.setInkColors( IOSUtil.listWithObjects(m_defaultFountainPenStyle.lineColor()));
            m_defaultFountainPenStyle.setInkId( null);
            // After trans, a stay, rate and delta trio and a run, rate and delta trio are set for
            // each of the begin, end and tail phases from their matching constants.
            m_defaultFountainPenStyle.setTrans( FOUNTAIN_STROKE_TRANS);
            m_defaultFountainPenStyle.setBeginStay( FOUNTAIN_STROKE_BEGIN_STAY);
            m_defaultFountainPenStyle.setBeginStayRate( FOUNTAIN_STROKE_BEGIN_STAY_RATE);
            m_defaultFountainPenStyle.setBeginStayDelta( FOUNTAIN_STROKE_BEGIN_STAY_DELTA);
            m_defaultFountainPenStyle.setBeginRun( FOUNTAIN_STROKE_BEGIN_RUN);
            m_defaultFountainPenStyle.setBeginRunRate( FOUNTAIN_STROKE_BEGIN_RUN_RATE);
            m_defaultFountainPenStyle.setBeginRunDelta( FOUNTAIN_STROKE_BEGIN_RUN_DELTA);
            m_defaultFountainPenStyle.setEndStay( FOUNTAIN_STROKE_END_STAY);
            m_defaultFountainPenStyle.setEndStayRate( FOUNTAIN_STROKE_END_STAY_RATE);
            m_defaultFountainPenStyle.setEndStayDelta( FOUNTAIN_STROKE_END_STAY_DELTA);
            m_defaultFountainPenStyle.setEndRun( FOUNTAIN_STROKE_END_RUN);
            m_defaultFountainPenStyle.setEndRunRate( FOUNTAIN_STROKE_END_RUN_RATE);
            m_defaultFountainPenStyle.setEndRunDelta( FOUNTAIN_STROKE_END_RUN_DELTA);
            m_defaultFountainPenStyle.setTailStay( FOUNTAIN_STROKE_TAIL_STAY);
            m_defaultFountainPenStyle.setTailStayRate( FOUNTAIN_STROKE_TAIL_STAY_RATE);
            m_defaultFountainPenStyle.setTailStayDelta( FOUNTAIN_STROKE_TAIL_STAY_DELTA);
            m_defaultFountainPenStyle.setTailRun( FOUNTAIN_STROKE_TAIL_RUN);
            m_defaultFountainPenStyle.setTailRunRate( FOUNTAIN_STROKE_TAIL_RUN_RATE);
            m_defaultFountainPenStyle.setTailRunDelta( FOUNTAIN_STROKE_TAIL_RUN_DELTA);
            result = m_defaultFountainPenStyle;
        }
        return result;
    }

    @Override
    public DrStArrowPenStyle defaultArrowPenStyle() {
        // Same lazy caching as the other defaults, but it returns directly from each branch
        // instead of through a result variable.
        if(m_defaultArrowPenStyle != null){
            return  m_defaultArrowPenStyle;
        } else {
            m_defaultArrowPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(null);
            m_defaultArrowPenStyle.setLineWidth( ARROW_STROKE_LINE_WIDTH);
            m_defaultArrowPenStyle.setLineColorRGB( ARROW_STROKE_LINE_COLOR_RED,
                    ARROW_STROKE_LINE_COLOR_GREEN, ARROW_STROKE_LINE_COLOR_BLUE);
            m_defaultArrowPenStyle.setLineAlpha( ARROW_STROKE_LINE_ALPHA);
            m_defaultArrowPenStyle.setLineCap( ARROW_STROKE_LINE_CAP);
            m_defaultArrowPenStyle.setLineJoin( ARROW_STROKE_LINE_JOIN);
            m_defaultArrowPenStyle.setLineDash( ARROW_STROKE_LINE_DASH);
            m_defaultArrowPenStyle.setFillType( ARROW_STROKE_FILL_TYPE);
            m_defaultArrowPenStyle.setFillColors( ARROW_STROKE_FILL_COLORS);
            m_defaultArrowPenStyle.setFillAlpha( ARROW_STROKE_FILL_ALPHA);
            m_defaultArrowPenStyle.setHeadType( ARROW_STROKE_HEAD_TYPE);
            m_defaultArrowPenStyle.setHeadPosition( ARROW_STROKE_HEAD_POSITION);
            m_defaultArrowPenStyle.setInkId( null);
            return m_defaultArrowPenStyle;
        }
    }

	@Override
	public boolean rubberBandStepRotationEnabled() {
		// Enabled only when LbInAppPurchaseUtils reports the 45-degree rotation product as
		// purchased.
		String productId = LbInAppPurchaseConstants.PRODUCTID_45DEGREE_ROTATION;
		return LbInAppPurchaseUtils.isPurchaseProduct(productId);
	}

	@Override
    public NtUnitController createUnitByModel( IModel unitModel) {
        // Reuses the controller already attached for this model, or else attaches a new child
        // controller built from it, passing -1 as the index argument. The result is returned only
        // when it is an NtUnitController; otherwise an error is logged and null is returned. An
        // invalid model logs an error and returns null.
        NtUnitController result = null;
        // check
        if( DrAcModel.checkModel(unitModel) == false){
            DrUtLogger.error(0, (String)null);
        } else {
            // 既にControllerが存在するかチェック
            DfController currentChild = controller().getControllerOf(unitModel);
            if( currentChild == null){
                // Controllerがない場合は新規に生成
                currentChild = DfUtility.attachChildControllerFromModel( unitModel, controller(), -1);
            }
            // check
            if( currentChild != null && currentChild instanceof NtUnitController){
                result = CmUtils.as(currentChild, NtUnitController.class);
            } else {
                DrUtLogger.error(1, (String)null);
            }
        }
        return result;
    }

    @Override
    public void destroyUnit( NtUnitController unit) {
    	// check
        if( DrAcUnit.checkUnit(unit) == false ){
            DrUtLogger.error(0, (String)null);
        } else {
            if( controllerIsClosing() == false){
                // tagProxyから削除
                tagProxy().notifyRemovedUnit(unit);
                // subControllerから削除
                DfUtility.detachChildController(unit);
            }
        }
    }

    @Override
    public void registerUnit( NtUnitController unit) {
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        } else if( DrAcUnit.checkUnit(unit) == false){
            DrUtLogger.error(1, (String)null);
        } else {
            // ModelのChildに加える
            IModel child = DrAcUnit.model(unit);
            IModel model = controller().getModel();
            DrAcModel.addChild( child, model);
        }
    }

    @Override
    public void unregisterUnit( NtUnitController unit) {
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        } else if( DrAcUnit.checkUnit(unit) == false){
            DrUtLogger.error(1, (String)null);
        } else {
            // ModelのChildから削除
            IModel child = DrAcUnit.model(unit);
            if( DrAcModel.parent(child) == controller().getModel()){
                DrAcModel.removeChild( child);
            }
        }

    }

    @Override
    public void notifyUnit(final NtUnitController unit, final RectEx rect_, final float angleInRadians_, final float contentScale_) {
        // check
        if( unit == null){
            DrUtLogger.error(0, (String)null);
        } else {
        	// 同じだったら設定しない
            final RectEx rect = new RectEx(rect_);
            if(DrUtMathUtility.checkEquality( rect.x, unit.getX(), 5)){
                rect.x = unit.getX();
            }
            if(DrUtMathUtility.checkEquality( rect.y, unit.getY(), 5)){
                rect.y = unit.getY();
            }
            if(DrUtMathUtility.checkEquality( rect.width, unit.getWidth(), 5)){
                rect.width = unit.getWidth();
            }
            if(DrUtMathUtility.checkEquality( rect.height, unit.getHeight(), 5)){
                rect.height = unit.getHeight();
            }
            float angleInRadians = angleInRadians_;
            if( DrUtMathUtility.checkEquality( angleInRadians_, (float)unit.getRotation(), 5)){
                angleInRadians = (float) unit.getRotation();
            }
            float contentScale = contentScale_;
            if( DrUtMathUtility.checkEquality( contentScale_, (float)unit.getContentScale(), 5)){
                contentScale = (float) unit.getContentScale();
            }
            // 同じだったら、とっとと返す
            if( rect.x == unit.getX()
                    && rect.y == unit.getY()
                    && rect.width == unit.getWidth()
                    && rect.height == unit.getHeight()
                    && angleInRadians == (float)unit.getRotation()
                    && contentScale == (float)unit.getContentScale()){
                return;
            }
            // 関数に入った時点でスレッド変更
            if( notifyUnit() == false){
            	// Effectively final copies, so the anonymous Runnable can capture the snapped
            	// angle and scale.
            	final float rotation = angleInRadians;
            	final float scale = contentScale;
            	CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

					@Override
					public void run() {
		            	// The unit is checked with isValid when the task runs, because the task
		            	// executes after this method has returned.
		            	if( unit.isValid()){
	                		GeometricProps geometricProps = new GeometricProps();
	                        geometricProps.origin = new PointF( rect.x, rect.y);
	                        geometricProps.size =  new SizeF( rect.width, rect.height);
	                        geometricProps.rotation = rotation;
                            geometricProps.contentScale = scale;

	                        unit.setGeometricProps( geometricProps, null, NtUnitController.GeometricPropsOption.None);
			            }
					}
            	});
            } else {
            	GeometricProps geometricProps = new GeometricProps();
                geometricProps.origin = new PointF( rect.x, rect.y);
                geometricProps.size =  new SizeF( rect.width, rect.height);
                geometricProps.rotation = angleInRadians;
                geometricProps.contentScale = contentScale;
                // On the synchronous path, the undo edit context is passed only when undo
                // registration for units is not disabled; otherwise null is passed in its place.
                if( disableUndoRegistrationForUnit() == false){
                	unit.setGeometricProps( geometricProps, undoEditContext(), NtUnitController.GeometricPropsOption.None);
                }else{
                	unit.setGeometricProps( geometricProps, null, NtUnitController.GeometricPropsOption.None);
                }
            }
        }
    }

    @Override
    public int getMarkingOrderAtPoint( PointF point) {
        // Hit-tests the mesh at a canvas point and returns one plus the order of the first UNIT
        // element whose cover lies within the margin, or 0 when nothing qualifies. A result of 0
        // therefore means no hit, and any positive result is order + 1. Example: a hit at order 4
        // returns 5.
        int result = 0;
        // The hit-test margin setting is divided by displayZoom to convert it to canvas units; for
        // example, a margin of 10 at displayZoom 2 becomes 5.
        float margin = settings().hitTestMargin / displayZoom();
        DrMsSearchContext context = new DrMsSearchContext();
        context.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
        context.point1 = point;
        context.hitTestMargin = margin;
        // Maps each hit element's uid to the cover indices the search returned; each index is
        // checked again below by exact distance.
        Map<DrUtId,int[]> uidForCoverIndicesDic = meshManager().directSearchWithContext(context);

        // check
        if( uidForCoverIndicesDic == null || uidForCoverIndicesDic.size() == 0){
            result = 0;
        } else {
            // ヒットしたuidの要素の順序を取得
            List<Integer> sortedElementOrders = elementManager().getSortedElementOrdersByAscending( false, uidForCoverIndicesDic.keySet());

            if( sortedElementOrders.size() == 0){
                DrUtLogger.error(0, (String)null);
                result = 0;
            } else {

                // UNITのみを対象とし、最初にヒットしたものを返す
                for ( int sortedElementOrder : sortedElementOrders){
                    DrElement element = elementManager().getElementByOrder(sortedElementOrder);
                    // Non-unit elements are skipped even when the search hit them.
                    if( element.type() == DrElementType.UNIT){
                    	int[] coverIndices = uidForCoverIndicesDic.get( element.uid());
                        if( coverIndices == null || coverIndices.length == 0){
                            DrUtLogger.error(1, DrUtIdGenerator.stringFromId(element.uid()));
                        } else {
                            for( int coverIndex : coverIndices){
                                // Indices outside the range 0 to coverCount-1 are logged and
                                // skipped rather than measured.
                                if( coverIndex < 0 || coverIndex >= element.coverCount()){
                                    DrUtLogger.error(2, DrUtIdGenerator.stringFromId(element.uid()));
                                }else{
                                    float distance = element.distanceToPoint(point, coverIndex);
                                    // A distance exactly equal to the margin still counts as a
                                    // hit.
                                    if( distance <= margin){
                                        return sortedElementOrder + 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public DrUtInformation generateInformation() {
    	// Copies the current author info into a DrUtInformation holding the creator id, the action
    	// time as a Unix timestamp and the collaboration room id; returns null when no author info
    	// is available.
    	NtAuthorInfo authorInfo = NtAuthorInfo.newAuthorInfoOfNow();
    	DrUtInformation result;
    	if( authorInfo == null){
    		result = null;
    	} else {
    		result = new DrUtInformation();
    		result.setCreator( authorInfo.getUserId());
    		result.setCreationTime( authorInfo.getActionTimeInUnixTimestamp());
    		result.setCollaborationRoom( authorInfo.getRoomId());
    	}
    	return result;
    }

	@Override
	public Integer getHighlightBaseColorForElement( DrElement element) {
        // Tagged elements always get highlightBaseColor3, whatever their type. Otherwise, erasable
        // strokes use highlightBaseColor, while non-erasable strokes, shapes and arrows use
        // highlightBaseColor2. Units use the unit frame fill RGB from UIUtils. Any other type logs
        // an error and falls back to highlightBaseColor.
        Integer result;
        // tagされている場合
        if( tagProxy().checkTaggedElement(element)){
            result = settings().highlightBaseColor3;
        } else {
            switch ( element.type()) {
                case STROKE:
                    if( element.isErasable()){
                        result = settings().highlightBaseColor;
                    } else {
                        result = settings().highlightBaseColor2;
                    }
                    break;
                case SHAPE:
                case ARROW:
                    result = settings().highlightBaseColor2;
                    break;
                case UNIT:
                    // Color.rgb packs the three components into an opaque ARGB int, so the unit
                    // frame fill alpha is not part of this value.
                    result = Color.rgb( UIUtils.unitFrameFillColorR(), UIUtils.unitFrameFillColorG(), UIUtils.unitFrameFillColorB());
                    break;
                default:
                    DrUtLogger.error(0, (String)null);
                    result = settings().highlightBaseColor;
                    break;
            }
        }
        return result;
	}

    // デストラクタ
    @Override
    public void destroy(){
        // Clears the controller, controller context, undo context and model, and the tag proxy,
        // then drops the cached default styles so that a later getter call would rebuild them, and
        // finally lets the base class tear down.
        setController( null);
        setControllerContext(null);
        setUndoEditContext( null);
        setUndoModel( null);
        setTagProxy(null);

        m_defaultSimplePenStyle = null;
        m_defaultCalligraphicPenStyle = null;
        m_defaultFountainPenStyle = null;
        m_defaultArrowPenStyle = null;
        super.destroy();
    }

    //----------------------------------------------------------------------
    // property getter, setter 定義
    //----------------------------------------------------------------------
    public DrUnUnitController controller() {
        return m_controller;
    }
    public void setController( DrUnUnitController value) {
        m_controller = value;
    }
    public ControllerContext controllerContext() {
        return m_controllerContext;
    }
    public void setControllerContext( ControllerContext value) {
        m_controllerContext = value;
    }
    public boolean controllerIsClosing() {
        return m_controllerIsClosing;
    }
    public void setControllerIsClosing( boolean value) {
        m_controllerIsClosing = value;
    }
    public String unitId() {
        // Returns null, with an error logged, when there is no controller.
        String result = null;
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        } else {
            result = controller().getUnitId();
        }
        return result;
    }

    public DrUnUnitController collaboratingAnotherController() {
    	// Looks up the page layer of type system:edit and takes its first child. That child is
    	// returned only when it is a DrUnUnitController other than this context's own controller;
    	// otherwise the result is null. Each missing step logs a distinct error code.
    	DrUnUnitController result = null;
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        } else {
	    	NtPageController pageController = controller().getPageController();
	        if(pageController == null){
	            DrUtLogger.error(1, (String)null);
	        } else {
	            // Editレイヤーを検索
			    int layerIndex = pageController.layerIndexForType("system:edit");
			    NtLayerController editLayer = pageController.getLayer( layerIndex);
			    if(editLayer == null){
			    	DrUtLogger.error(2, (String)null);
			    } else {
					DfController anotherController = editLayer.getChild(0);
					if( anotherController != null && anotherController instanceof DrUnUnitController){
						// An edit layer whose first child is this same controller yields null
						// without logging.
						result = (anotherController != controller() ? (DrUnUnitController)anotherController : null);
					} else {
			        	DrUtLogger.error(3, (String)null);
	                }
            	}
	        }
	    }
    	return result;
    }

    public boolean applicationIsCollaborating() {
    	// Collaboration is judged only by whether the app frame has a direction manager.
    	return controller() != null && controller().getAppFrame().getDirectionManager() != null;
    }

    public NtEditorWindowController editorWindowController() {
    	return NtEditorWindowController.getInstance();
    }

    public NtDocument.EditMode currentEditType() {
    	// Falls back to VIEWMODE when the controller or note controller is missing, so an unbound
    	// context reports view mode.
    	NtDocument.EditMode result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = NtDocument.EditMode.VIEWMODE;
        } else {
            NtNoteController note = controller().getNoteController();
            if( note == null){
                DrUtLogger.error(1, (String)null);
                result = NtDocument.EditMode.VIEWMODE;
            } else {
                result = note.getEditMode();
            }
        }
        return result;
    }
    public NtDocument.ToolMode currentToolMode() {
    	// Same fallback pattern as currentEditType, reporting NONE when the controller or note is
    	// missing.
    	NtDocument.ToolMode result;
        // check
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
            result = NtDocument.ToolMode.NONE;
        } else {
        	NtNoteController note = controller().getNoteController();
            if( note == null){
                DrUtLogger.error(1, (String)null);
                result = NtDocument.ToolMode.NONE;
            } else {
                result = note.getToolMode();
            }
        }
        return result;
    }
    public DrStPenType currentPenType() {
    	// Maps the current pen's type string from the system pen settings. standard and markerpen
    	// both map to SIMPLE, calligraphy to CALLIGRAPHIC and fountainpen to FOUNTAIN. Any other
    	// string, a missing pen or missing settings gives NONE.
    	DrStPenType penType;
    	// ペン設定取得
    	NtPenSettings sysenSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings( "MMJNtPenSettings");
        // check
    	if( sysenSettings == null){
            DrUtLogger.error(0, (String)null);
            penType = DrStPenType.NONE;
        } else {
        	NtPenStyle ntPenStyle = sysenSettings.getPenAt( sysenSettings.getCurrentIndex());
        	// NtPenStyleから種類を判別
        	if( ntPenStyle == null){
                DrUtLogger.error(1, (String)null);
                penType = DrStPenType.NONE;
            } else {
                String type = ntPenStyle.getType();

            	// The literal comes first in each equals call, so a null type string falls through
            	// to NONE without throwing.
            	if( "standard".equals(type) || "markerpen".equals(type)){
               		penType = DrStPenType.SIMPLE;
               	} else if( "calligraphy".equals(type)){
               		penType = DrStPenType.CALLIGRAPHIC;
               	} else if( "fountainpen".equals(type)){
               		penType = DrStPenType.FOUNTAIN;
               	} else {
               		penType = DrStPenType.NONE;
               	}
            }
        }
    	return penType;
    }
    public boolean markerModeEnabled() {
    	// Marker pens share the SIMPLE type, so this separate test tells them apart; it returns
    	// false when the settings or the pen are missing.
    	boolean result = false;
    	// ペン設定取得
    	NtPenSettings sysenSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings( "MMJNtPenSettings");
        // check
    	if( sysenSettings == null){
            DrUtLogger.error(0, (String)null);
        } else {
        	NtPenStyle ntPenStyle = sysenSettings.getPenAt( sysenSettings.getCurrentIndex());
        	// NtPenStyleから種類を判別
        	if( ntPenStyle == null){
                DrUtLogger.error(1, (String)null);
            } else {
                result = "markerpen".equals( ntPenStyle.getType());
            }
        }
    	return result;
    }

    public DrStPenStyle currentPenStyle() {
    	// ペン設定取得
        NtPenStyle ntPenStyle = null;
    	NtPenSettings sysenSettings = (NtPenSettings)NtSystemSettings.getInstance().getSettings( "MMJNtPenSettings");
    	if( sysenSettings != null){
    		ntPenStyle = sysenSettings.getPenAt( sysenSettings.getCurrentIndex());
    	} else {
            DrUtLogger.error(0, (String)null);
        }
    	if( ntPenStyle !=  null){
		   	String type = ntPenStyle.getType();
		   	if( "standard".equals( type) || "markerpen".equals( type)){
            	return simplePenStyleFromNtPenStyle( ntPenStyle, null);
            } else if( "calligraphy".equals( type)){
            	return calligraphicPenStyleFromNtPenStyle( ntPenStyle, null);
            } else if( "fountainpen".equals( type)){
            	return fountainPenStyleFromNtPenStyle( ntPenStyle, null);
            } else {
               DrUtLogger.error(1, (String)null);
            }
        } else {
            DrUtLogger.error(2, (String)null);
        }
    	return defaultSimplePenStyle();
    }
    public DrStSimplePenStyle currentLassoStyle() {
        // Builds a new style on every call. Colors and alphas come from UIUtils, while the width,
        // cap, join and two-interval dash come from the LASSO_* constants; the fill is set to
        // STANDARD using the lasso fill color.
        DrStSimplePenStyle lassoStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        lassoStyle.setLineWidth(LASSO_LINE_WIDTH);
        lassoStyle.setLineColorRGB(UIUtils.lassoLineColorR(), UIUtils.lassoLineColorG(), UIUtils.lassoLineColorB());
        lassoStyle.setLineAlpha((float)UIUtils.lassoLineAlpha());
        lassoStyle.setLineCap( LASSO_LINE_CAP);
        lassoStyle.setLineJoin( LASSO_LINE_JOIN);
        lassoStyle.setLineDash( new float[]{LASSO_LINE_DASH_INTERVAL_1, LASSO_LINE_DASH_INTERVAL_2});
        lassoStyle.setFillType( DrStSimplePenStyle.FillType.STANDARD);
        lassoStyle.setFillColors( IOSUtil.listWithObjects(UIUtils.lassoFillColor()));
        lassoStyle.setFillAlpha( (float)UIUtils.lassoFillAlpha());

        return lassoStyle;
    }

    public DrStSimplePenStyle currentRubberBandFrameStyle() {
    	// Outline only: no fill type, colors or alpha are set, so the style keeps whatever fill
    	// newSimplePenStyleWithFamily starts with.
    	DrStSimplePenStyle rubberBandFrameStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
    	rubberBandFrameStyle.setLineWidth(RUBBER_BAND_FRAME_LINE_WIDTH);
    	rubberBandFrameStyle.setLineColorRGB(UIUtils.rubberBandFrameLineColorR(), UIUtils.rubberBandFrameLineColorG(), UIUtils.rubberBandFrameLineColorB());
    	rubberBandFrameStyle.setLineAlpha((float)UIUtils.rubberBandFrameLineAlpha());
    	rubberBandFrameStyle.setLineCap( RUBBER_BAND_FRAME_LINE_CAP);
    	rubberBandFrameStyle.setLineJoin( RUBBER_BAND_FRAME_LINE_JOIN);
    	rubberBandFrameStyle.setLineDash( new float[]{RUBBER_BAND_FRAME_LINE_DASH_INTERVAL_1,
    			RUBBER_BAND_FRAME_LINE_DASH_INTERVAL_2});

    	return rubberBandFrameStyle;
    }

    public DrStSimplePenStyle currentGroupFrameStyle() {
    	// Same outline-only pattern as the rubber band frame, with the group colors from UIUtils
    	// and the GROUP_FRAME_* constants.
    	DrStSimplePenStyle groupFrameStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
    	groupFrameStyle.setLineWidth(GROUP_FRAME_LINE_WIDTH);
    	groupFrameStyle.setLineColorRGB(UIUtils.groupFrameLineColorR(), UIUtils.groupFrameLineColorG(), UIUtils.groupFrameLineColorB());
    	groupFrameStyle.setLineAlpha((float)UIUtils.groupFrameLineAlpha());
    	groupFrameStyle.setLineCap( GROUP_FRAME_LINE_CAP);
    	groupFrameStyle.setLineJoin( GROUP_FRAME_LINE_JOIN);
    	groupFrameStyle.setLineDash( new float[]{GROUP_FRAME_LINE_DASH_INTERVAL_1, GROUP_FRAME_LINE_DASH_INTERVAL_2});

    	return groupFrameStyle;
    }

    public DrStSimplePenStyle currentUnitFrameStyle() {
    	// Sets the fill colors and alpha but not the fill type, unlike the lasso and mask styles,
    	// which set STANDARD explicitly.
    	DrStSimplePenStyle unitFrameStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
    	unitFrameStyle.setLineWidth(UNIT_FRAME_LINE_WIDTH);
    	unitFrameStyle.setLineColorRGB(UIUtils.unitFrameLineColorR(), UIUtils.unitFrameLineColorG(), UIUtils.unitFrameLineColorB());
    	unitFrameStyle.setLineAlpha((float)UIUtils.unitFrameLineAlpha());
    	unitFrameStyle.setLineCap( UNIT_FRAME_LINE_CAP);
    	unitFrameStyle.setLineJoin( UNIT_FRAME_LINE_JOIN);
    	unitFrameStyle.setLineDash( new float[]{UNIT_FRAME_LINE_DASH_INTERVAL_1, UNIT_FRAME_LINE_DASH_INTERVAL_2});
    	unitFrameStyle.setFillColors( IOSUtil.listWithObjects(UIUtils.unitFrameFillColor()));
    	unitFrameStyle.setFillAlpha( (float)UIUtils.unitFrameFillAlpha());

    	return unitFrameStyle;
    }

    public DrStSimplePenStyle currentShapeFrameStyle() {
    	// Built entirely from SHAPE_FRAME_* constants; no dash or fill is set.
    	DrStSimplePenStyle shapeFrameStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        shapeFrameStyle.setLineWidth(SHAPE_FRAME_LINE_WIDTH);
        shapeFrameStyle.setLineColorRGB(SHAPE_FRAME_LINE_COLOR_RED,
                SHAPE_FRAME_LINE_COLOR_GREEN, SHAPE_FRAME_LINE_COLOR_BLUE);
        shapeFrameStyle.setLineAlpha(SHAPE_FRAME_LINE_ALPHA);
        shapeFrameStyle.setLineCap( SHAPE_FRAME_LINE_CAP);
        shapeFrameStyle.setLineJoin( SHAPE_FRAME_LINE_JOIN);

    	return shapeFrameStyle;
    }

    public DrStSimplePenStyle currentEraserStyle() {
    	// The width comes from the current eraser in the system eraser settings, and falls back to
    	// ERASER_LINE_WIDTH with a logged error when the eraser or its settings are missing. Color
    	// and alpha come from UIUtils, and the remaining values come from ERASER_* constants.
    	NtEraserStyle eraserStyle = null;
    	float lineWidth;
    	NtEraserSettings sysenSettings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings( "MMJNtEraserSettings");
    	if( sysenSettings != null){
    		eraserStyle = sysenSettings.getEraserAt( sysenSettings.getCurrentIndex());
    	} else {
            DrUtLogger.error(0, (String)null);
        }
    	if( eraserStyle != null){
    		lineWidth = eraserStyle.getLineWidth();
    	} else {
    		// 仮の値を確保
    		lineWidth = ERASER_LINE_WIDTH;
            DrUtLogger.error(1, (String)null);
        }

    	DrStSimplePenStyle eraserPenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
    	eraserPenStyle.setLineWidth(lineWidth);
    	eraserPenStyle.setLineColorRGB(UIUtils.eraserLineColorR(), UIUtils.eraserLineColorG(), UIUtils.eraserLineColorB());
    	eraserPenStyle.setLineAlpha((float)UIUtils.eraserLineAlpha());
    	eraserPenStyle.setLineCap( ERASER_LINE_CAP);
    	eraserPenStyle.setLineJoin( ERASER_LINE_JOIN);
    	eraserPenStyle.setLineDash( ERASER_LINE_DASH);

    	return eraserPenStyle;
    }

    public DrStSimplePenStyle currentLongPressEffectStyle() {
    	// Reuses the lasso line and fill colors and alphas from UIUtils, combined with its own
    	// LONG_PRESS_EFFECT_* width, caps and dash.
    	DrStSimplePenStyle longPressEffectStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
    	longPressEffectStyle.setLineWidth(LONG_PRESS_EFFECT_LINE_WIDTH);
    	longPressEffectStyle.setLineColorRGB(UIUtils.lassoLineColorR(), UIUtils.lassoLineColorG(), UIUtils.lassoLineColorB());
    	longPressEffectStyle.setLineAlpha((float)UIUtils.lassoLineAlpha());
    	longPressEffectStyle.setLineCap(LONG_PRESS_EFFECT_LINE_CAP);
    	longPressEffectStyle.setLineJoin(LONG_PRESS_EFFECT_LINE_JOIN);
    	longPressEffectStyle.setLineDash( new float[]{LONG_PRESS_EFFECT_LINE_DASH_INTERVAL_1,
    			LONG_PRESS_EFFECT_LINE_DASH_INTERVAL_2});
    	longPressEffectStyle.setFillColors( IOSUtil.listWithObjects(UIUtils.lassoFillColor()));
    	longPressEffectStyle.setFillAlpha( (float)UIUtils.lassoFillAlpha());

    	return longPressEffectStyle;
    }

    public DrStSimplePenStyle currentMaskStyle() {
        // The fill color is packed with Color.rgb and is therefore opaque, so the fill's
        // transparency comes only from MASK_FILL_ALPHA.
        DrStSimplePenStyle maskStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(null);
        maskStyle.setLineWidth(MASK_LINE_WIDTH);
        maskStyle.setLineColorRGB(MASK_LINE_COLOR_RED, MASK_LINE_COLOR_GREEN, MASK_LINE_COLOR_BLUE);
        maskStyle.setLineAlpha(MASK_LINE_ALPHA);
        maskStyle.setLineCap( MASK_LINE_CAP);
        maskStyle.setLineJoin( MASK_LINE_JOIN);
        maskStyle.setLineDash( MASK_LINE_DASH);
        maskStyle.setFillType( DrStSimplePenStyle.FillType.STANDARD);
        maskStyle.setFillColors( IOSUtil.listWithObjects(Color.rgb(MASK_FILL_COLOR_RED,
                MASK_FILL_COLOR_GREEN, MASK_FILL_COLOR_BLUE)));
        maskStyle.setFillAlpha( MASK_FILL_ALPHA);

        return maskStyle;
    }

    public boolean longPressEnabled() {
    	// Reads a stored user default and returns true when nothing has been stored.
    	final boolean defaultValue = true;
        String key = "DrawLongPressJudge";
        return NtUserDefaults.getInstance().getBoolValue(key, defaultValue);
    }
    public float longPressDuration() {
    	// Rounds the stored value to one decimal place. Example: 0.46 times 10 is 4.6, Math.round
    	// gives 5, and 5 times 0.1 gives 0.5. The default before rounding is 0.5.
    	final float defaultValue = 0.5f;
        String key = "DrawLongPressTime";
        float value = NtUserDefaults.getInstance().getFloatValue(key, defaultValue);
        return Math.round(value * 10.0f) * 0.1f;  // 小数一桁数で四捨五入
    }
    public boolean inclusiveLassoEnabled() {
    	// The inclusive lasso corresponds to stored index 1; the default 0 and any other index
    	// return false.
    	int defaultValue = 0;
        String key = "RubberBandKindIndex";
        return NtUserDefaults.getInstance().getIntValue(key, defaultValue) == 1;
    }
    public boolean autoWristGuardEnabled() {
    	// Both wrist-guard queries return false unconditionally, independent of any stored
    	// setting.
    	return false;
    }
    public boolean autoWristGuardForLefty() {
    	return false;
    }
    public float toolBarHeight() {
    	// Taken from the editor delegate's top app bar height on each call.
    	return NtEditorWindowController.editorDelegate().getTopAppBarHeight();
    }
    public EditContext undoEditContext() {
        return m_undoEditContext;
    }
    public void setUndoEditContext( EditContext value) {
        m_undoEditContext = value;
    }
    public IModel undoModel() {
        return m_undoModel;
    }
    public void setUndoModel( IModel value) {
        m_undoModel = value;
    }
    public boolean undoRegistering() {
        return m_undoRegistering;
    }
    public void setUndoRegistering( boolean value) {
        m_undoRegistering = value;
    }
    public boolean undoBySelf() {
        return m_undoBySelf;
    }
    public void setUndoBySelf( boolean value) {
        m_undoBySelf = value;
    }
    public boolean isUndoing() {
        return m_isUndoing;
    }
    public void setIsUndoing( boolean value) {
        m_isUndoing = value;
    }
    public boolean isRedoing() {
        return m_isRedoing;
    }
    public void setIsRedoing( boolean value) {
        m_isRedoing = value;
    }
    public float externalDisplayZoom() {
        return m_externalDisplayZoom;
    }
    /**
     * Any value at or below 0 leaves the canvasZoom override off.
     */
    public void setExternalDisplayZoom( float value) {
        m_externalDisplayZoom = value;
    }

    /**
     * Package-private; returns false when the controller or stage is missing, logging an error
     * only for a missing controller.
     */
    boolean stageFreezing(){
        boolean result = false;
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        } else if( controller().getStage() != null){
            result = controller().getStage().isFrozen();
        }
        return result;
    }
    /**
     * Applies the freeze on the calling thread, unlike setCanvasQueueing, which hands its update
     * to the main thread.
     */
    void setStageFreezing( boolean stageFreezing){
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        } else if( controller().getStage() != null){
            controller().getStage().setFrozen(stageFreezing);
        }
    }

    public boolean isTrialMode(){
    	return NtTrialManager.getInstance().isTrialMode();
    }

    public boolean contextMenuIsVisible(){
    	return NtEditorWindowController.isCurrentPopupVisible();
    }

    public void dismissContextMenuWithAnimation( final boolean animation){
    	// Visibility is checked again inside the main-thread runnable, so a menu that is no longer
    	// visible when the runnable runs is not closed again.
    	DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
		    	if( NtEditorWindowController.isCurrentPopupVisible()){
		    		NtEditorWindowController.closeMenu();
		    	}
			}
    	});
    }


    public PointF stagePointFromCanvasPoint( PointF point) {
        // Converts from canvas-local to global through the sprite tree, then from global to stage
        // coordinates through the stage. A failure returns a point at Float.MAX_VALUE; here the
        // canvas is checked before the controller, so a missing canvas logs code 0.
        PointF result;

        // check
        if( canvas() == null){
            DrUtLogger.error(0, (String)null);
            result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        } else if( controller() == null){
            DrUtLogger.error(1, (String)null);
            result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        } else if( controller().getStage() == null){
            result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        } else {
        	PointF spritePoint = DrAcSprite.globalPointFromLocalPoint(point, canvas());
                result = controller().getStage().spriteToStage(spritePoint);
        }

        return result;
    }
    public PointF canvasPointFromStagePoint( PointF point) {
        // The reverse path: from stage to global sprite space through the stage, then into
        // canvas-local space.
        PointF result;

        // check
        if( canvas() == null){
            DrUtLogger.error(0, (String)null);
            result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        } else if( controller() == null){
            DrUtLogger.error(1, (String)null);
            result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        } else if( controller().getStage() == null){
            result = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        } else {
     	   PointF canvasGlobalPoint = controller().getStage().stageToSprite(point);
                result = DrAcSprite.localPointFromGlobalPoint( canvasGlobalPoint, canvas());
        }

        return result;
    }
    public RectEx stageRectFromCanvasRect( RectEx rect) {
        // Each mapRect step keeps only axis-aligned bounds, so under rotation the result is a
        // bounding box. Converting there and back with canvasRectFromStageRect can therefore
        // return a larger rectangle than the original.
        RectEx result;

        // check
        if( canvas() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGRectNull();
        } else if( controller() == null){
            DrUtLogger.error(1, (String)null);
            result = IOSUtil.CGRectNull();
        } else if( controller().getStage() == null){
            result = IOSUtil.CGRectNull();
        } else {
        	// local global座標に変換
        	RectF src = rect.getRectF();
			Matrix m = DrAcSprite.matrixFromLocalToGlobal(canvas());
			m.mapRect(src);
        	// global stage座標に変換
			m = controller().getStage().getStageMatrix();
			m.mapRect(src);
            result = new RectEx(src);
        }

        return result;
    }
    public RectEx canvasRectFromStageRect( RectEx rect) {
        // Applies the stage inverse matrix and then the canvas global-to-local matrix, reversing
        // the order used in stageRectFromCanvasRect.
        RectEx result;

        // check
        if( canvas() == null){
            DrUtLogger.error(0, (String)null);
            result = IOSUtil.CGRectNull();
        } else if( controller() == null){
            DrUtLogger.error(1, (String)null);
            result = IOSUtil.CGRectNull();
        } else if( controller().getStage() == null){
            result = IOSUtil.CGRectNull();
        } else {
            // stage global座標に変換
        	RectF src = rect.getRectF();
			Matrix m = controller().getStage().getStageInverseMatrix();
			m.mapRect(src);
        	// global local座標に変換
			m = DrAcSprite.matrixFromGlobalToLocal(canvas());
			m.mapRect(src);
            result = new RectEx(src);
        }

        return result;
    }
    public int generateExternalFingerNumber() {
        // Post-increment: returns the current value and then advances it, so the first call
        // returns MIN_EXTERNAL_FINGER_NUMBER.
        return m_externalFingerCount++;
    }
    public int generateExternalOverlayId() {
        // Post-decrement: the first call returns -1 and the next returns -2, so these ids stay
        // negative.
        return m_externalOverlayCount--;
    }

    /**ライブラリ内のauthorInfoを作成*/
    public NtAuthorInfo createAuthorInfoFromInformation( DrUtInformation info) {
    	// Performs the reverse of generateInformation. It copies the creator and room, and also
    	// the creation time as a double when present; a null creation time leaves the action time
    	// as set by the NtAuthorInfo constructor.
    	NtAuthorInfo result;

    	if( info == null){
    		result = null;
    	} else {
    		result = new NtAuthorInfo();
    		result.setUserId( info.creator());
    		if( info.creationTime() != null){
    			result.setActionTime( info.creationTime().doubleValue());
    		}
    		result.setRoomId( info.collaborationRoom());
    	}
    	return result;
    }

    public Bitmap getImageWithResourceName( String resourceName, boolean convertName, Integer baseColor) {
        // Resolves a drawable by reflection: it reads the static int field named resourceName on
        // R.drawable and loads the bitmap with that resource id. A null name, an unknown name or a
        // failed field access all log an error and return null.
        Bitmap result;
        // check
        if( resourceName == null){
            DrUtLogger.error(0, (String)null);
            result = null;
        } else {
            try {
                Field field = R.drawable.class.getField( resourceName);
                // field.get(null) works because the R.drawable fields are static; the Integer
                // result is auto-unboxed into resId.
                int resId = (Integer)field.get(null);
                result = ImageUtils.loadAssetBitmap( resId);
            } catch (NoSuchFieldException e) {
                DrUtLogger.error(2, (String)null, e);
                result = null;
            } catch (IllegalAccessException e) {
                DrUtLogger.error(3, (String)null, e);
                result = null;
            }
        }

        return result;
    }

    void focusToUnit(final NtUnitController unit, boolean onBackgroundThread) {
        // check
        if( DrAcUnit.checkUnit(unit) == false){
            DrUtLogger.error(0, (String)null);
        } else {
            // 関数に入った時点でスレッド変更
            if( onBackgroundThread == true){
	            DrUtApplicationUtility.performActionOnBackgroundThread(new Runnable() {
					@Override
					public void run() {
	                	controller().getAppFrame().requestSetFocus(unit);
					}
	            });
            } else {
            	controller().getAppFrame().requestSetFocus(unit);
            }
        }
    }
    void focusToUnit(final NtUnitController unit, PointF point, boolean onBackgroundThread) {
        // check
        if( DrAcUnit.checkUnit(unit) == false){
            DrUtLogger.error(0, (String)null);
        } else {
        	// global座標に変換
            point = DrAcSprite.globalPointFromLocalPoint( point, canvas());
            // unitのLocal座標に再度変換
            point = DrAcSprite.localPointFromGlobalPoint( point, unit.getBaseSprite());
            final NtFocusOption focusOption = new NtFocusOption();
            focusOption.setTapPos(point);
            // 関数に入った時点でスレッド変更
            if( onBackgroundThread == true){
	            DrUtApplicationUtility.performActionOnBackgroundThread(new Runnable() {
					@Override
					public void run() {
	                	controller().getAppFrame().requestSetFocus(unit, focusOption);
					}
	            });
            } else {
            	controller().getAppFrame().requestSetFocus(unit, focusOption);
            }
        }
    }

    void blurOnBackgroundThread(boolean onBackgroundThread) {
        // Requests focus loss only while the controller has focus; that check runs on the calling
        // thread before any hand-off.
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        } else {
            if( controller().hasFocus() == true){
	            if( onBackgroundThread == true){
		            DrUtApplicationUtility.performActionOnBackgroundThread(new Runnable() {
						@Override
						public void run() {
		                	controller().getAppFrame().requestKillFocus();
						}
		            });
	            } else {
                	controller().getAppFrame().requestKillFocus();
	            }
            }
        }
    }
    void blurAtPoint(PointF point, boolean onBackgroundThread) {
        // Same as blurOnBackgroundThread, but it also passes the given point, unconverted, in the
        // focus option.
        if( controller() == null){
            DrUtLogger.error(0, (String)null);
        } else {
            if( controller().hasFocus() == true){
            	final NtFocusOption focusOption = new NtFocusOption();
                focusOption.setTapPos(point);
	            if( onBackgroundThread == true){
		            DrUtApplicationUtility.performActionOnBackgroundThread(new Runnable() {
						@Override
						public void run() {
		                	controller().getAppFrame().requestKillFocus(focusOption);
						}
		            });
	            } else {
                	controller().getAppFrame().requestKillFocus(focusOption);
	            }
            }
        }
    }
    public DrUnitElement getUnitElementByChildUnitController( DfController childUnitController) {
        // Scans element orders upward from 0 and compares unit controllers by identity; returns
        // the lowest-order match, or null when no unit element holds this controller.
        DrUnitElement result = null;

        DrElementManager em = elementManager();
        for( int order = 0; order < em.elementCount(); ++order){
            DrElement element = em.getElementByOrder(order);
            if( element.type() == DrElementType.UNIT){
                DrUnitElement unitElement = (DrUnitElement)element;
                if( unitElement.unit() == childUnitController){
                    result = unitElement;
                    break;
                }
            }
        }

        return result;
    }

    public DrUnitElement getUnitElementByChildUnitControllerId(String childUnitControllerId) {
        // Same scan, but matches by string equality on unitId; a null argument simply matches no
        // element.
        DrUnitElement result = null;

        DrElementManager em = elementManager();
        for( int order = 0; order < em.elementCount(); ++order){
            DrElement element = em.getElementByOrder(order);
            if( element.type() == DrElementType.UNIT){
                DrUnitElement unitElement = (DrUnitElement)element;
                if( unitElement.unitId().equals(childUnitControllerId)){
                    result = unitElement;
                    break;
                }
            }
        }

        return result;
    }

    public DrUnTagProxy tagProxy() {
        return m_tagProxy;
    }
    public void setTagProxy( DrUnTagProxy value) {
        m_tagProxy = value;
    }


    // NtPenStyle -> PenStyle
    public static DrStSimplePenStyle simplePenStyleFromNtPenStyle( NtPenStyle ntPenStyle, IModel family) {
        DrStSimplePenStyle simplePenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(family);
        simplePenStyle.setLineWidth( ntPenStyle.getLineWidth());
        simplePenStyle.setLineColorWithColor( ntPenStyle.getLineColor());
        simplePenStyle.setLineAlpha( ntPenStyle.getLineAlpha());
        simplePenStyle.setLineDashByList( ntPenStyle.getLineDash());

    	if( ntPenStyle.getHasFill() == true){
        	if( "standard".equals( ntPenStyle.getFillType()) == true){
            	simplePenStyle.setFillType( DrStSimplePenStyle.FillType.STANDARD);
            	if( ntPenStyle.getFillColors() == null){
            		// When no fill colors are given, the line color is reused: as a one-entry list
            		// for a standard fill, and duplicated into two entries for a gradation fill so
            		// that both gradient ends have a color.
            		simplePenStyle.setFillColors( IOSUtil.listWithObjects(ntPenStyle.getLineColor()));
            	} else {
            		simplePenStyle.setFillColors( ntPenStyle.getFillColors());
            	}
            	simplePenStyle.setFillAlpha( ntPenStyle.getFillAlpha());
        	} else if( "gradation".equals( ntPenStyle.getFillType()) == true){
            	// A gradation fill always maps to the left-top to right-bottom direction.
            	simplePenStyle.setFillType( DrStSimplePenStyle.FillType.GRADATION_LEFTTOP_RIGHTBOTTOM);
            	if(ntPenStyle.getFillColors() == null){
            		simplePenStyle.setFillColors( IOSUtil.listWithObjects(ntPenStyle.getLineColor(), ntPenStyle.getLineColor()));
            	} else {
            		simplePenStyle.setFillColors( ntPenStyle.getFillColors());
            	}
            	simplePenStyle.setFillAlpha( ntPenStyle.getFillAlpha());
        	} else {
            	simplePenStyle.setFillType( DrStSimplePenStyle.FillType.NONE);
        	}
        } else {
        	simplePenStyle.setFillType( DrStSimplePenStyle.FillType.NONE);
        }

        simplePenStyle.setInkId( ntPenStyle.getInkId());

        return simplePenStyle;
    }
    public static DrStCalligraphicPenStyle calligraphicPenStyleFromNtPenStyle( NtPenStyle ntPenStyle, IModel family) {
        // The ink type strings gradation and 2colors map to their enum values, and anything else,
        // including null, maps to STANDARD. Missing ink colors fall back to a one-entry list of
        // the line color.
        DrStCalligraphicPenStyle calligraphicPenStyle = DrStCalligraphicPenStyle.newCalligraphicPenStyleWithFamily(family);
        calligraphicPenStyle.setLineWidth( ntPenStyle.getLineWidth());
        calligraphicPenStyle.setLineColorWithColor( ntPenStyle.getLineColor());
        calligraphicPenStyle.setLineAlpha( ntPenStyle.getLineAlpha());
    	if( "gradation".equals( ntPenStyle.getInkType()) == true){
    		calligraphicPenStyle.setInkType( DrStCalligraphicInkType.GRADATION);
    	} else if( "2colors".equals( ntPenStyle.getInkType()) == true){
    		calligraphicPenStyle.setInkType( DrStCalligraphicInkType.TWO_COLORS);
    	} else {
    		calligraphicPenStyle.setInkType( DrStCalligraphicInkType.STANDARD);
    	}
        if( ntPenStyle.getInkColors() == null){
    		calligraphicPenStyle.setInkColors( IOSUtil.listWithObjects(ntPenStyle.getLineColor()));
    	} else {
    		calligraphicPenStyle.setInkColors( ntPenStyle.getInkColors());
    	}
        calligraphicPenStyle.setPenAngle( ntPenStyle.getPenAngle());
        calligraphicPenStyle.setPenRate( ntPenStyle.getPenRate());
        calligraphicPenStyle.setInkId( ntPenStyle.getInkId());

        return calligraphicPenStyle;
    }
    public static DrStFountainPenStyle fountainPenStyleFromNtPenStyle( NtPenStyle ntPenStyle, IModel family) {
        // Handles ink type and ink colors the same way as the calligraphic conversion, then copies
        // trans and eighteen stay and run parameters for the begin, end and tail phases directly
        // from public fields.
        DrStFountainPenStyle fountainPenStyle = DrStFountainPenStyle.newFountainPenStyleWithFamily(family);
        fountainPenStyle.setLineWidth( ntPenStyle.getLineWidth());
        fountainPenStyle.setLineColorWithColor( ntPenStyle.getLineColor());
        fountainPenStyle.setLineAlpha( ntPenStyle.getLineAlpha());
        if( "gradation".equals( ntPenStyle.getInkType()) == true){
    		fountainPenStyle.setInkType( DrStFountainInkType.GRADATION);
    	} else if( "2colors".equals( ntPenStyle.getInkType()) == true){
    		fountainPenStyle.setInkType( DrStFountainInkType.TWO_COLORS);
    	} else {
    		fountainPenStyle.setInkType( DrStFountainInkType.STANDARD);
    	}
    	if( ntPenStyle.getInkColors() == null){
    		fountainPenStyle.setInkColors( IOSUtil.listWithObjects(ntPenStyle.getLineColor()));
    	} else {
    		fountainPenStyle.setInkColors( ntPenStyle.getInkColors());
    	}
    	fountainPenStyle.setInkId( ntPenStyle.getInkId());
    	fountainPenStyle.setTrans( ntPenStyle.trans);
    	fountainPenStyle.setBeginStay( ntPenStyle.beginStay);
    	fountainPenStyle.setBeginStayRate( ntPenStyle.beginStayRate);
    	fountainPenStyle.setBeginStayDelta( ntPenStyle.beginStayDelta);
    	fountainPenStyle.setBeginRun( ntPenStyle.beginRun);
    	fountainPenStyle.setBeginRunRate( ntPenStyle.beginRunRate);
    	fountainPenStyle.setBeginRunDelta( ntPenStyle.beginRunDelta);
    	fountainPenStyle.setEndStay( ntPenStyle.endStay);
    	fountainPenStyle.setEndStayRate( ntPenStyle.endStayRate);
    	fountainPenStyle.setEndStayDelta( ntPenStyle.endStayDelta);
    	fountainPenStyle.setEndRun( ntPenStyle.endRun);
    	fountainPenStyle.setEndRunRate( ntPenStyle.endRunRate);
    	fountainPenStyle.setEndRunDelta( ntPenStyle.endRunDelta);
    	fountainPenStyle.setTailStay( ntPenStyle.tailStay);
    	fountainPenStyle.setTailStayRate( ntPenStyle.tailStayRate);
    	fountainPenStyle.setTailStayDelta( ntPenStyle.tailStayDelta);
    	fountainPenStyle.setTailRun( ntPenStyle.tailRun);
    	fountainPenStyle.setTailRunRate( ntPenStyle.tailRunRate);
    	fountainPenStyle.setTailRunDelta( ntPenStyle.tailRunDelta);

        return fountainPenStyle;
    }
    public static DrStArrowPenStyle arrowPenStyleFromNtPenStyle( NtPenStyle ntPenStyle, IModel family) {
        // Reads NtPenStyle's public fields directly for everything except the line color, which
        // comes from getLineColor. The fill handling mirrors the simple conversion and reuses
        // DrStSimplePenStyle.FillType.
        DrStArrowPenStyle arrowPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(family);
        arrowPenStyle.setLineWidth( ntPenStyle.lineWidth);
        arrowPenStyle.setLineColorWithColor( ntPenStyle.getLineColor());
        arrowPenStyle.setLineAlpha( ntPenStyle.lineAlpha);
        arrowPenStyle.setLineDashByList( ntPenStyle.lineDash);

    	if( ntPenStyle.hasFill == true){
        	if( "standard".equals( ntPenStyle.fillType) == true){
            	arrowPenStyle.setFillType( DrStSimplePenStyle.FillType.STANDARD);
            	if( ntPenStyle.fillColors == null){
                       arrowPenStyle.setFillColors( IOSUtil.listWithObjects(ntPenStyle.getLineColor()));
            	} else {
            		arrowPenStyle.setFillColors( ntPenStyle.fillColors);
            	}
            	arrowPenStyle.setFillAlpha( ntPenStyle.fillAlpha);
        	} else if( "gradation".equals( ntPenStyle.fillType) == true){
            	arrowPenStyle.setFillType( DrStSimplePenStyle.FillType.GRADATION_LEFTTOP_RIGHTBOTTOM);
            	if(ntPenStyle.fillColors == null){
                    arrowPenStyle.setFillColors( IOSUtil.listWithObjects(ntPenStyle.getLineColor(), ntPenStyle.getLineColor()));
            	} else {
            		arrowPenStyle.setFillColors( ntPenStyle.fillColors);
            	}
            	arrowPenStyle.setFillAlpha( ntPenStyle.fillAlpha);
        	} else {
            	arrowPenStyle.setFillType( DrStSimplePenStyle.FillType.NONE);
        	}
        } else {
        	arrowPenStyle.setFillType( DrStSimplePenStyle.FillType.NONE);
        }

        arrowPenStyle.setInkId( ntPenStyle.inkId);

        // arrow情報
        if( ntPenStyle.hasArrow == true){
        	if( "default".equals( ntPenStyle.arrowKinds) == true){
        		arrowPenStyle.setHeadType( DrStArrowPenStyle.DrStArrowHeadType.HAT);
        	} else {
        		arrowPenStyle.setHeadType( DrStArrowPenStyle.DrStArrowHeadType.NONE);
        	}
        	if( "start".equals( ntPenStyle.arrowType) == true){
        		arrowPenStyle.setHeadPosition( DrStArrowPenStyle.DrStArrowHeadPosition.START);
        	} else if( "end".equals( ntPenStyle.arrowType)){
        		arrowPenStyle.setHeadPosition( DrStArrowPenStyle.DrStArrowHeadPosition.END);
        	} else if( "both".equals( ntPenStyle.arrowType)){
        		arrowPenStyle.setHeadPosition( DrStArrowPenStyle.DrStArrowHeadPosition.BOTH);
        	} else {
        		arrowPenStyle.setHeadPosition( DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
        	}
        } else {
        	arrowPenStyle.setHeadType( DrStArrowPenStyle.DrStArrowHeadType.NONE);
        	arrowPenStyle.setHeadPosition( DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
        }

        return arrowPenStyle;
    }

}
