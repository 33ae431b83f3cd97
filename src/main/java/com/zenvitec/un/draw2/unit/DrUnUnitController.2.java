package com.zenvitec.un.draw2.unit;

import android.graphics.Color;
import android.util.SparseArray;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureRecognizer;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.effect.DrOvEffectLayer;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.overlay.mask.DrOvMaskLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModule;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.mode.DrMode;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Unit controller of the drawing unit. Sets up the module, its settings and handle images,
 * and creates the overlay layers and gesture recognizers after the controller is attached.
 */
public class DrUnUnitController extends NtUnitController
implements DrUnUnitDefinitions,
ViewportListener,
MenuEventListener,
INsDirectionHandler,
DrGsGestureEventListener,
DrUndoManager,
DrCollaborationManager,
DrCommandEventListener
{
    private DrUnUnitContext m_context;

    // model
    private IModel m_model = _model;
    
    // sprite
    private Sprite m_sprite = _sprite;
    private boolean m_autoClipping;

    // context
    private boolean m_closed;
    private DrModule m_module;
    // layers
    private DrOvOverlay m_overlay;
    private DrOvDrawerLayer m_strokeLayer;
    private DrOvDrawerLayer m_lassoLayer;
    private DrOvDrawerLayer m_eraserLayer;
    private DrOvRubberBandLayer m_rubberBandLayer;
    private DrOvGraphicsLayer m_highlightLayer;
    private DrOvGraphicsLayer m_highlightImageLayer;
    private DrOvEffectLayer m_effectLayer;
    private DrOvMaskLayer m_maskLayer;
    // recognizers
    private DrGsGestureRecognizer m_gestureRecognizer;
    private DrGsGestureRecognizer m_gestureRecognizer2;
    // finger touch management
    private SparseArray<DrOvTouch> m_fingerTouchMap;
    // pen touch management
    private int m_penIdCounter;
    private Map<String, DrOvTouch> m_penTouchMap;
    // touch management
    private int m_touchCount;
    private boolean m_notifyingTouch;
    // tag
    DrUnTagProxy m_tagProxy;
    boolean m_watchCommandForTag;
    HashSet<DrUtId> m_removedElementIds;
    HashSet<DrUtId> m_updatedElementIds;
    HashMap<DrUtId,HashSet<DrUtId>> m_divisionIdsMap;

    private SparseArray<DrUnUnitMode> m_unitModeMap;
    private DrMode m_penMode;
    private DrMode m_lassoMode;
    private DrMode m_eraserMode;

    /*------------------------------------------------------------------------*/
    // Attached / Detached (Initialization / Finalization) (NtUnitController)
    /*------------------------------------------------------------------------*/

    @Override
    protected void initAfter(ControllerContext context, int flag) {
        // Base initialization runs first. Each early return below leaves the unit either closed or
        // untouched, so a second call cannot build a second module.
        super.initAfter(context, flag);

        // A unit that was closed, by an unsupported version or a cancelled module, is never
        // reinitialized.
        if (m_closed) {
        	DrUtLogger.error(0, null);
        	return;
        }
        // A non-null module means initialization already completed, so the controller stays as it
        // is.
        if (m_module != null) {
            DrUtLogger.error(1, null);
            return;
        }
        // Models older than version 5 are marked closed and get no context, module, layers or
        // recognizers. A null model skips this check and initializes with default geometry.
        if(m_model != null && m_model.getVersion() < 5) {
            DrUtLogger.error(2, null);
            // 扱えないバージョンなので閉じた状態にする。
            m_closed = true;
            return;
        }
        // モデルから位置( x , y )、サイズ( width , height )、角度、コンテンツスケールを読み出す。
        float x = 0f;
        float y = 0f;
        float width = 0f;
        float height = 0f;
        float contentAngleInRadians = 0f;
        float contentScale = 1f;
        if (m_model != null) {
            x = DrAcModel.floatPropertyForName("x", x, m_model);
            y = DrAcModel.floatPropertyForName("y", y, m_model);
            width = DrAcModel.floatPropertyForName("width", width, m_model);
            height = DrAcModel.floatPropertyForName("height", height, m_model);
            contentAngleInRadians = DrAcModel.floatPropertyForName("rotation", contentAngleInRadians, m_model);
            contentScale = DrAcModel.floatPropertyForName("contentScale", contentScale, m_model);
        }
        // Width and height are divided by the scale below. A stored scale of 0 is replaced by 1 to
        // avoid an infinite or NaN size.
        if (contentScale == 0f) {
            // コンテンツスケールが 0 の場合は 1 にする。
            DrUtLogger.error(3, null);
            contentScale = 1f;
        }
        // The content bounds are in unscaled units. For example, a stored width of 200 with a
        // scale of 2 gives a content width of 100.
        final RectEx contentBounds = new RectEx(x, y, width / contentScale, height / contentScale);
        // Final copies are needed so the main-thread Runnable below can capture the angle and
        // scale.
        final float contentAngleInRadians_ = contentAngleInRadians;
        final float contentScale_ = contentScale;
        
        // 境界を更新する。
        if (m_sprite != null) {
            // Sprite properties are changed only on the main thread. The bounds are computed there
            // from the captured values.
            DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // 角度を打ち消してスケールをかけたオリジン基準境界を求める。
                    RectEx bounds = DrUtMathUtility.originBaseBoundsFromCenterBaseBoundsInRadians(
                            contentBounds, contentAngleInRadians_, contentScale_);
                    // 各種プロパティ( x,y,width,height,角度,スケール )を設定する。
                    if (bounds.x != 0f) {
                        DrAcSprite.setX(bounds.x, m_sprite);
                    }
                    if (bounds.y != 0f) {
                        DrAcSprite.setY(bounds.y, m_sprite);
                    }
                    if (bounds.width != 0f) {
                        DrAcSprite.setWidth(bounds.width, m_sprite);
                    }
                    if (bounds.height != 0f) {
                        DrAcSprite.setHeight(bounds.height, m_sprite);
                    }
                    if (contentAngleInRadians_ != 0f) {
                        DrAcSprite.setAngleInRadians(contentAngleInRadians_, m_sprite);
                    }
                    if (contentScale_ != 1.f) {
                        DrAcSprite.setScaleX(contentScale_, m_sprite);
                        DrAcSprite.setScaleY(contentScale_, m_sprite);
                    }
                    // Clipping is only ever switched on here, never off. It is set only for
                    // non-empty bounds and only when the sprite is not already clipping.
                    if (m_autoClipping) {
                        // 自動クリッピングを有効にする。
                        if (!IOSUtil.CGRectIsEmpty(bounds) && !m_sprite.isClipping()) {
                            m_sprite.setClipping(true);
                        }
                    }
                }
            });
        }
        
        // コンテキストを構築する。
        m_context = new DrUnUnitContext();
        m_context.setController(this);
        m_context.setControllerContext(context);
        m_context.setContentBounds(contentBounds);
        m_context.setContentAngleInRadians(contentAngleInRadians);
        m_context.setContentScale(contentScale);
        // These are the format numbers this controller writes. The version matches the minimum of
        // 5 accepted above and the "LV" value written later.
        m_context.setVersion(5);
        m_context.setRevision(0);
        m_context.setDirectionVersion(2);
        // 開始カウントを取得する。
        // 注意）
        // カウント情報を持っていなければ 1 にする。
        if (m_model != null) {
            // "SC" holds the start count of the previous session. Each initialization starts at
            // the stored number plus one, and a missing value starts at 1.
            String countString = DrAcModel.stringPropertyForName("SC", m_model);
            if (countString != null) {
                m_context.setStartCount(DrUtIdGenerator.numberFromString(countString) + 1);
            } else {
                m_context.setStartCount(1);
            }
            // 開始カウントを書き戻す。
            DrAcModel.setStringPropertyForName("SC", DrUtIdGenerator.stringFromNumber(m_context.startCount()), m_model);
        }
        // モデルを取得する。
        if (m_model != null) {
            // NOTE モジュールのモデルはプロパティ"M"として扱う。
            m_context.setModel(DrAcModel.modelPropertyForName("M", m_model));
            // A model without an "M" property gets a new empty module model. It is stored back so
            // later sessions find it.
            if (m_context.model() == null) {
                m_context.setModel(DrModule.newEmptyModuleModelWithFamily(m_model));
                DrAcModel.setModelPropertyForName("M", m_context.model(), m_model);
            }
        }
        // Setup canvas to context
        boolean queueingBySelf = false;
        if (m_sprite != null) {
        	// The canvas sprite is created here but attached to the unit sprite on the main
        	// thread.
        	m_context.setCanvas(DrAcSprite.newSprite());
            DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
                @Override
                public void run() {
                	DrAcSprite.addChild(m_context.canvas(), m_sprite);
                }
            });

            // Queueing is switched on only if it was off. queueingBySelf records this so only this
            // method turns it off again, at either exit path that reaches the end.
            if (!m_context.canvasQueueing()) {
                m_context.setCanvasQueueing(true);
                queueingBySelf = true;
            }
        }
        // 一時モデルを取得する。
        // NOTE 編集状態の管理用として使用する。
        if (m_model != null) {
            // "?editstatus" holds edit state. It is created and stored on first use, the same way
            // as "M".
            m_context.setTemporaryModel(DrAcModel.modelPropertyForName("?editstatus", m_model));
            if (m_context.temporaryModel() == null) {
                m_context.setTemporaryModel(DrAcModel.newModelWithType("?editstatus", m_model));
                DrAcModel.setModelPropertyForName("?editstatus", m_context.temporaryModel(), m_model);
            }
        }
        // 動作設定を構築する。
        DrModuleSettings settings = new DrModuleSettings();
        m_context.setSettings(settings);
        // モジュールの動作設定を固定値で行う。
        settings.maxPenSize = Float.MAX_VALUE; // 太さの上限
        settings.minPenSize = 0.02f; // 太さの下限
        settings.lineDashBaseInterval1 = 10f; // 破線の長さ
        settings.lineDashBaseInterval2 = 5f; // 破線の間隔
        settings.rotationStep = 45; // 角度刻み幅
        // 精度設定を行う。
        settings.simpleStrokeSmoothness = 4;
        settings.calligraphicStrokeSmoothness = 3;
        settings.fountainStrokeSmoothness = 1;
        settings.lassoSmoothness = 1;
        settings.eraserSmoothness = 1;
        // アプリ動作に依存する設定を行う。
        settings.permittedFingerCount = 1;
        settings.restrictPenToRegisteredId = true;
        settings.recognizeMouse = false;
        settings.longPressDuration = 0.8;
        settings.longPressMovement = 10f;
        settings.tapThreshold = 10f;
        settings.uncancelThreshold = 20f;
        settings.lassoMovementThreshold = 10f;
        settings.eraserMovementThreshold = 10f;
        settings.hitTestMargin = 15f; // ヒットテストのマージン
        settings.rubberBandMovementThreshold = 10f;
        settings.rubberBandAdsorptionMargin = 10f;
        settings.minRubberBandSize = MIN_RUBBER_BAND_SIZE;
        settings.minExtraHandleableSize = MIN_EXTRA_HANDLEABLE_SIZE;
        settings.rubberBandFramePadding = 17f; // ラバーバウンドゆとり幅
        settings.groupFramePadding = 9f; // グルーピングゆとり幅
        settings.unitFramePadding = 3f; // ユニットゆとり幅
        settings.shapeFramePadding = 3.5f; // シェイプゆとり幅
        settings.reducerDelta = 0.25f;
        settings.reducerRealtimeDelta = 0.0001f;
        settings.fountainerSCDistance = 5f;
        settings.fountainerWCDistance = 20f;
        // 推論比率を設定する。
        settings.middlePointSmootherInferenceRatio1 = 2.0f;
        settings.middlePointSmootherInferenceRatio2 = 2.3f;
        settings.calligrapherInferenceRatio = 5.0f;
        // ハイライトのパラメータを設定する。
        settings.highlightBaseColor = Color.rgb(255, 0, 0);
        settings.highlightBaseColor2 = Color.rgb(255, 0, 0);
        settings.highlightBaseColor3 = Color.rgb(90, 230, 90);
        settings.highlightBaseAlpha = 1.0f;
        settings.highlightEditAlpha = 0.5f; // 編集時のハイライトのアルファ値
        settings.highlightBaseMargin = 3f; // ハイライトのマージン量
        settings.highlightDropShadowOffset = HIGHLIGHT_DROP_SHADOW_OFFSET;
        settings.highlightDropShadowBlur = 6.0f;
        settings.highlightImageSurplusRatio = 0.25f;
        settings.highlightImageUpdateThreshold = 1.0f;
        // ハイライトの最小線幅
        settings.highlightMinLineWidth = 0.3f;
        // ラバーバウンドハンドルの設定を構築する。
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_X_RESIZE_HANDLE_POSITION_0,
            RUBBER_BAND_X_RESIZE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("resize_midpoint", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_X_RESIZE_HANDLE_POSITION_1,
            RUBBER_BAND_X_RESIZE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("resize_midpoint", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_Y_RESIZE_HANDLE_POSITION_0,
            RUBBER_BAND_Y_RESIZE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("resize_midpoint", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_Y_RESIZE_HANDLE_POSITION_1,
            RUBBER_BAND_Y_RESIZE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("resize_midpoint", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_0,
            RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("resize_corner", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_1,
            RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("resize_corner", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_2,
            RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("resize_corner", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_3,
            RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("resize_corner", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_UPPER_SCALE_HANDLE_POSITION,
            RUBBER_BAND_UPPER_SCALE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("scale_upper_left", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_LOWER_SCALE_HANDLE_POSITION,
            RUBBER_BAND_LOWER_SCALE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("scale_lower_right", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_LEFT_ROTATE_HANDLE_POSITION,
            RUBBER_BAND_LEFT_ROTATE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("rotate_left", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_RIGHT_ROTATE_HANDLE_POSITION,
            RUBBER_BAND_RIGHT_ROTATE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("rotate_right", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_POSITION,
            RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("step_rotate_left", true, null));
        settings.setRubberBandHandleSettingsForPosition(
            RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_POSITION,
            RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_FUNCTION_TYPE,
            m_context.getImageWithResourceName("step_rotate_right", true, null));

        // This image is the only one requested with a tint colour. All other handle images pass
        // null.
        settings.rubberBandExtraHandleImage = m_context.getImageWithResourceName(
            "rubberband_extra_handle", true, Color.rgb(255, 150, 0));
        // 長押しエフェクトの設定
        settings.longPressEffectCircleRadius = 25.0f;
        settings.longPressEffectDuration = 0.4;
        // 書き込み許可を取得する。
        // NOTE 常に書き込み可能とする。
        m_context.setReadOnly(false);
        // 方 向 マ ネ ー ジ ャ を 取 得 す る 。
        NsDirectionManager directionManager = this.getAppFrame().getDirectionManager();
        // 装 置 I D プ レ フ ィ ク ス を 取 得 す る 。
        if (directionManager != null) {
            // The id prefix defaults to 0. It stays 0 when the device id is missing, cannot be
            // parsed as a long, or parses to zero or a negative number. Each case logs an error.
            long prefix = 0;
            if (directionManager.getDeviceId() != null) {
                try {
                    prefix = Long.parseLong(directionManager.getDeviceId());
                } catch (Exception e) {
                    CmLog.error(e, "failed to parse device-ID");
                }
                if (prefix <= 0) {
                    DrUtLogger.error(4, null);
                    prefix = 0;
                }
            } else {
                DrUtLogger.error(5, null);
            }
            // A prefix is set only when a direction manager exists. Otherwise the context keeps
            // its own value.
            m_context.setIdPrefix(prefix);
        }

        // 方 向 対 応 が 必 要 か 否 か を 調 べ る 。
        if (this.isDirectable()) {
            // 方 向 ビ ュ ー を 取 得 し て 方 向 対 応 状 態 に す る 。
            if (directionManager != null) {
                // Collaboration is enabled only for a directable unit with a direction manager.
                // This controller then acts as the collaboration manager and as a registered
                // direction handler, and edits always carry a variation.
                m_context.setCollaborationManager(this);
                directionManager.registerHandler(this);
                
                // 共 同 編 集に対応する場合は、常にバリエーションを付加する。
                m_context.setEditWithVariationAlways(true);
            } else {
                DrUtLogger.error(6, null);
            }
        }

        // 読み出し専用データでない場合のみアンドゥマネージャを取得する。
        if (!m_context.readOnly()) {
            // NOTE 常にアンドゥ管理を行う。
            m_context.setUndoManager(this);
        }
        // レイヤーIDを設定する。
        m_context.setStrokeLayerId(1);
        m_context.setLassoLayerId(2);
        m_context.setEraserLayerId(3);
        m_context.setRubberBandLayerId(4);
        m_context.setHighlightLayerId(5);
        m_context.setHighlightImageLayerId(6);
        m_context.setEffectLayerId(7);
        m_context.setMaskLayerId(8);

        // 既定のグラフィックススタイルを設定する。
        m_context.setDefaultRubberBandFrameStyle(m_context.currentRubberBandFrameStyle());
        m_context.setDefaultGroupFrameStyle(m_context.currentGroupFrameStyle());
        m_context.setDefaultUnitFrameStyle(m_context.currentUnitFrameStyle());
        m_context.setDefaultShapeFrameStyle(m_context.currentShapeFrameStyle());
        m_context.setDefaultLongPressEffectStyle(m_context.currentLongPressEffectStyle());
        m_context.setDefaultMaskStyle(m_context.currentMaskStyle());

        // タグプロキシを生成する。
        m_tagProxy = new DrUnTagProxy(m_context);
        m_context.setTagProxy(m_tagProxy);

        // モジュールを生成する。
        m_module = new DrModule(m_context);

        // モジュールを生成した時点で初期化がキャンセルされている場合、すべてを解放して無効ユニットにする。
        if (m_context.cancelInitialization()) {
            // モジュールとコンテキストを解放する。
            m_module.destroy();
            m_module = null;
            m_context.destroy();
            m_context = null;
            m_closed = true;
            return;
        }
        // バージョンを書き込む。
        if (m_model != null) {
            // The written format version is stored only after the module has been created without
            // cancellation.
            DrAcModel.setIntPropertyForName("LV", 5, m_model);
            DrAcModel.setIntPropertyForName("LR", 0, m_model);
        }
        // 読み出し専用データの場合は、以降の処理をしないで初期化完了とする。
        if (m_context.readOnly()) {
        	// 一時キャンバスキューイングを解除する。
            if (queueingBySelf && m_sprite != null) {
                m_context.setCanvasQueueing(false);
            }
            // コントローラーコンテキストを解放する。
            m_context.setControllerContext(null);
            return;
        }

        // レイヤーを構築する。
        DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
            @Override
            public void run() {
            	// レイヤーを生成する。
                m_overlay = new DrOvOverlay();
                m_overlay.setUid(1);
                m_strokeLayer = new DrOvDrawerLayer();
                m_strokeLayer.setUid(m_context.strokeLayerId());
                m_strokeLayer.setAutoVisible(true);
                m_overlay.addLayer(m_strokeLayer);
                m_maskLayer = new DrOvMaskLayer();
                m_maskLayer.setUid(m_context.maskLayerId());
                m_maskLayer.setAutoVisible(true);
                // The mask layer starts with a null clipping rectangle.
                m_maskLayer.setClippingBounds(IOSUtil.CGRectNull);
                m_maskLayer.setStyle(m_context.defaultMaskStyle());
                m_maskLayer.setOptimizeStyleForZoom(true);
                m_overlay.addLayer(m_maskLayer);
                m_eraserLayer = new DrOvDrawerLayer();
                m_eraserLayer.setUid(m_context.eraserLayerId());
                m_eraserLayer.setAutoVisible(true);
                m_overlay.addLayer(m_eraserLayer);
                m_effectLayer = new DrOvEffectLayer();
                m_effectLayer.setUid(m_context.effectLayerId());
                // The effect layer is set to ignore coordinates. It is the only layer configured
                // this way.
                m_effectLayer.setIgnoreCoordinates(true);
                m_effectLayer.setAutoVisible(true);
                m_overlay.addLayer(m_effectLayer);
                m_highlightImageLayer = new DrOvGraphicsLayer();
                m_highlightImageLayer.setUid(m_context.highlightImageLayerId());
                m_highlightImageLayer.setAutoVisible(true);
                m_overlay.addLayer(m_highlightImageLayer);
                m_highlightLayer = new DrOvGraphicsLayer();
                m_highlightLayer.setUid(m_context.highlightLayerId());
                m_highlightLayer.setAutoVisible(true);
                m_highlightLayer.setOptimizeStyleAndMarginForZoom(true);
                m_overlay.addLayer(m_highlightLayer);
                m_lassoLayer = new DrOvDrawerLayer();
                m_lassoLayer.setUid(m_context.lassoLayerId());
                m_lassoLayer.setAutoVisible(true);
                m_overlay.addLayer(m_lassoLayer);
                m_rubberBandLayer = new DrOvRubberBandLayer();
                m_rubberBandLayer.setUid(m_context.rubberBandLayerId());
                m_rubberBandLayer.setAutoVisible(true);
                m_rubberBandLayer.setMovementThreshold(m_context.settings().rubberBandMovementThreshold);
                m_overlay.addLayer(m_rubberBandLayer);
            }
        });

        // ジェスチャー認識機を構築する。
        m_gestureRecognizer = new DrGsGestureRecognizer();
        m_gestureRecognizer.setBaseView(m_overlay);
        m_gestureRecognizer.setPermittedFingerCount(m_context.settings().permittedFingerCount);
        m_gestureRecognizer.setRestrictPenToRegisteredId(m_context.settings().restrictPenToRegisteredId);
        m_gestureRecognizer.setRecognizeMouse(m_context.settings().recognizeMouse);
        m_gestureRecognizer.setLongPressDuration(m_context.settings().longPressDuration);
        m_gestureRecognizer.setLongPressMovement(m_context.settings().longPressMovement);
        m_gestureRecognizer.setUncancelThreshold(m_context.settings().uncancelThreshold);
        m_gestureRecognizer.setUid(m_overlay.uid());
        m_gestureRecognizer.addEventListener(this);
        m_gestureRecognizer2 = new DrGsGestureRecognizer();
        m_gestureRecognizer2.setBaseView(m_overlay);
        m_gestureRecognizer2.setPermittedFingerCount(m_context.settings().permittedFingerCount);
        m_gestureRecognizer2.setRestrictPenToRegisteredId(m_context.settings().restrictPenToRegisteredId);
        m_gestureRecognizer2.setRecognizeMouse(m_context.settings().recognizeMouse);
        m_gestureRecognizer2.setLongPressDuration(m_context.settings().longPressDuration);
        m_gestureRecognizer2.setLongPressMovement(m_context.settings().longPressMovement);
        m_gestureRecognizer2.setUncancelThreshold(m_context.settings().uncancelThreshold);
        m_gestureRecognizer2.setUid(m_overlay.uid());
        m_gestureRecognizer2.addEventListener(this);

        // 指タッチ管理を初期化する。
        m_fingerTouchMap = new SparseArray<DrOvTouch>();

        // ペンタッチ管理を初期化する。
        m_penIdCounter = 1;
        m_penTouchMap = new HashMap<String, DrOvTouch>();

        // タッチ管理を初期化する。
        m_touchCount = 0;
        m_notifyingTouch = false;

        // モードを初期化する。
        m_unitModeMap = new SparseArray<DrUnUnitMode>();
        m_penMode = new DrMode(m_context);
        m_lassoMode = new DrMode(m_context);
        m_eraserMode = new DrMode(m_context);

        // タグをセットアップする。
        m_tagProxy.setHandlerEnablement(false);
        m_tagProxy.setNotifierEnablement(true);
        if (m_tagProxy.notifierEnablement()) {
            m_removedElementIds = new HashSet<DrUtId>();
            m_updatedElementIds = new HashSet<DrUtId>();
            m_divisionIdsMap = new HashMap<DrUtId,HashSet<DrUtId>>();
            m_watchCommandForTag = true;
            m_context.commandManager().setEventListener(this);
        }
        // 一時キャンバスキューイングを解除する。
        if (queueingBySelf && m_sprite != null) {
            m_context.setCanvasQueueing(false);
        }
        // コントローラーコンテキストを解放する。
        m_context.setControllerContext(null);
    }

}
