package com.zenvitec.un.draw2.unit;

import android.graphics.PointF;
import android.util.SparseArray;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IAutoScrollSupporter;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureEventListener;
import com.zenvitec.un.draw2.library.gesture.DrGsGestureRecognizer;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.drawer.DrOvDrawerLayer;
import com.zenvitec.un.draw2.library.overlay.effect.DrOvEffectLayer;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.overlay.mask.DrOvMaskLayer;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandLayer;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.DrModule;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommandEventListener;
import com.zenvitec.un.draw2.module.mode.DrMode;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;
import com.zenvitec.un.draw2.unit.converter.DrUnModelCompatibilityHandler;
import com.zenvitec.un.draw2.unit.tag.DrUnTagProxy;
import com.zenvitec.un.draw2.unit.undo.DrUnSharedUndoPerformer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.df.controller.BroadcastContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.controller.MediaChangedBroadcastContext;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbPartsUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtControllerUndoPerformer;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteDataProvider;
import com.zenvitec.nt.NtPasteDataUtil;
import com.zenvitec.nt.NtSelectModeChangedContext;
import com.zenvitec.nt.NtStrokeInfo;
import com.zenvitec.nt.NtToolChangedContext;
import com.zenvitec.nt.NtToolModeChangedContext;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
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
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.order.DrUtOrderUtility;
import com.zenvitec.un.draw2.library.utility.order.DrUtOrderUtility.DrUtBasePosition;
import com.zenvitec.un.draw2.library.utility.order.DrUtOrderUtility.DrUtOrderType;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationTarget;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationType;
import com.zenvitec.un.draw2.module.command.DrCommand;
import com.zenvitec.un.draw2.module.command.DrCommandEventType;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.direction.DrAddRemoveDirection;
import com.zenvitec.un.draw2.module.command.direction.DrApplyVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrChangeOrderDirection;
import com.zenvitec.un.draw2.module.command.direction.DrChangeStyleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDeselectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;
import com.zenvitec.un.draw2.module.command.direction.DrEditExtraHandleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrEraseDirection;
import com.zenvitec.un.draw2.module.command.direction.DrGroupDirection;
import com.zenvitec.un.draw2.module.command.direction.DrResizeDirection;
import com.zenvitec.un.draw2.module.command.direction.DrRotateDirection;
import com.zenvitec.un.draw2.module.command.direction.DrScaleDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSelectDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetContentPropertiesDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetExtraHandleVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrSetVariationDirection;
import com.zenvitec.un.draw2.module.command.direction.DrTranslateDirection;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrCalligraphicStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrFountainStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrReducedStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.mode.interaction.DrCalligraphicDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrEditInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrEraseInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrFountainDrawInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrLassoInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrLongPressInteraction;
import com.zenvitec.un.draw2.module.mode.interaction.DrReducibleDrawInteraction;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;
import com.zenvitec.un.draw2.unit.proxy.DrUnExternalInteractionProxy;
import com.zenvitec.un.draw2.unit.tag.DrUnTaggableObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DrUnUnitController extends NtUnitController implements DrUnUnitDefinitions, ViewportListener, MenuEventListener, INsDirectionHandler, DrGsGestureEventListener, DrUndoManager, DrCollaborationManager, DrCommandEventListener {
	
	private class DrUnUnitMode {
		DrUnAppMode appMode;
		boolean markerModeEnabled;
		DrUnAppPenType appPenType;
		DrUnAppLassoType appLassoType;
	}

	private static final String CONTEXT_MENU_NEXT_SELECTION_TARGET_ID = "DrN";
	private static final String CONTEXT_MENU_TARGET_RECT = "DrR";
	private static final String CONTEXT_MENU_TARGET_SELECTION_ID = "DrS";
	private static final String MIMETYPE_IMAGE_JPG = "image/jpeg";
	/**
	 * Both MODELTYPE and MODEL_TYPE hold "$draw". The public constant is the one visible outside
	 * this class.
	 */
	public static final String MODELTYPE = "$draw";
	private static final String MODEL_PROPERTY_LOADED_REVISION = "LR";
	private static final String MODEL_PROPERTY_LOADED_VERSION = "LV";
	private static final String MODEL_PROPERTY_MODIFIED_REVISION = "MR";
	private static final String MODEL_PROPERTY_MODIFIED_VERSION = "MV";
	private static final String MODEL_PROPERTY_REVISION = "R";
	private static final String MODEL_PROPERTY_START_COUNT = "SC";
	private static final String MODEL_TYPE = "$draw";
	private static final String PB_MODEL_PROPERTY_HEIGHT = "height";
	private static final String PB_MODEL_PROPERTY_VERSION = "version";
	private static final String PB_MODEL_PROPERTY_WIDTH = "width";
	private static final String PB_MODEL_PROPERTY_X = "x";
	private static final String PB_MODEL_PROPERTY_Y = "y";
	private static final String PB_MODEL_TYPE_GROUPS = "groups";
	private static final String PB_MODEL_TYPE_PBDRAWELEMENTS = "pbdrawelements";
	private static final String PT_MODEL_PROPERTY_HEIGHT = "height";
	private static final String PT_MODEL_PROPERTY_MODEL_VERSION = "modelVersion";
	private static final String PT_MODEL_PROPERTY_VERSION = "version";
	private static final String PT_MODEL_PROPERTY_WIDTH = "width";
	private static final String PT_MODEL_PROPERTY_X = "x";
	private static final String PT_MODEL_PROPERTY_Y = "y";
	private static final String PT_MODEL_TYPE_DRAWELEMENTS = "drawelements";
	private static final String PT_MODEL_TYPE_GROUPS_FOR_INSERT = "groups";
	/**
	 * The group model type has two keys: "GM" is used for registration and "groups" is used for
	 * insertion.
	 */
	private static final String PT_MODEL_TYPE_GROUPS_FOR_REGISTER = "GM";
	private static final String PT_MODEL_TYPE_STYLES = "SM";
	private static final String PT_PART_FILE_KEY = "storageFile";
	private static final String PT_SHAPE_FILE_KEY = "storageFile";
	private static final String PT_SHAPE_STYLE_KEY = "style";
	private static final String PT_THUMBNAIL_DATA_KEY = "thumbnail";
	private static final String UNDO_MODEL_TYPE = "U";

	/**
	 * One performer is shared by every instance of this class. It is configured once in the static
	 * block, so the undo model type, unit version 5 and revision 0 apply to all draw units alike.
	 */
	private static DrUnSharedUndoPerformer sharedUndoPerformer = new DrUnSharedUndoPerformer();

	/**
	 * Captures the base class's _model and _sprite when this object's field initializers run,
	 * which is after the superclass constructor has returned. If the superclass constructor calls
	 * init, m_model is still null at that point and init stops at the error 7 branch.
	 */
	private IModel           m_model = _model;
	private Sprite           m_sprite = _sprite;
	private DrUnUnitContext  m_context;
	private DrModule         m_module;
	private DrOvOverlay      m_overlay;
	private DrOvEffectLayer  m_effectLayer;
	private DrOvDrawerLayer  m_strokeLayer;
	private DrOvDrawerLayer  m_eraserLayer;
	private DrOvDrawerLayer  m_lassoLayer;
	private DrOvMaskLayer    m_maskLayer;
	private DrOvGraphicsLayer m_highlightLayer;
	private DrOvGraphicsLayer m_highlightImageLayer;
	private DrOvRubberBandLayer m_rubberBandLayer;
	private DrMode           m_penMode;
	private DrMode           m_eraserMode;
	private DrMode           m_lassoMode;
	private final PointF     m_autoScrollDisplayOrigin = new PointF();
	private IAutoScrollSupporter m_autoScrollSupporter;
	private DrSelection      m_autoScrollTargetSelection;
	private boolean          m_autoScrollEnabled;
	private boolean          m_autoWristGuardEnabled;
	private boolean          m_autoClipping;
	private boolean          m_applyEditDataWithUndoRegistration;
	private boolean          m_registerEditDataWhenUndoOrRedo;
	private boolean          m_notifyingTouch;
	private boolean          m_contextMenuWasShownWhenTouchBegan;
	private DrUtId           m_selectionIdForContextMenu;
	/**
	 * Keyed by an int, and each entry holds one saved combination of app mode, marker flag, pen
	 * type and lasso type.
	 */
	private SparseArray<DrUnUnitMode> m_unitModeMap;
	private boolean          m_delayEndRegistration;
	private boolean          m_delayingEndRegistration;
	private boolean          m_active;
	private boolean          m_closed;
	private boolean          m_coordinatesUpdated;
	private boolean          m_scrollStarted;
	private boolean          m_zoomStarted;
	private int              m_touchCount;
	private int              m_penIdCounter;
	private DrGsGestureRecognizer m_gestureRecognizer;
	private DrGsGestureRecognizer m_gestureRecognizer2;
	private SparseArray<DrOvTouch> m_fingerTouchMap;
	private Map<String, DrOvTouch> m_penTouchMap;
	private DrOvTouch        m_mouseTouch;
	float                    m_defaultDragThreshold;
	long                     m_defaultHoldThreshold;
	boolean                  m_disableCaptureEdit;
	HashMap<DrUtId, HashSet<DrUtId>> m_divisionIdsMap;
	HashSet<DrUtId>          m_removedElementIds;
	HashSet<DrUtId>          m_updatedElementIds;
	DrUnTagProxy             m_tagProxy;
	boolean                  m_watchCommandForTag;

	static {
		// The revision property key "R" is the same key as MODEL_PROPERTY_REVISION. Changing
		// either one would make the undo records and the model disagree.
		sharedUndoPerformer.setModelType(UNDO_MODEL_TYPE);
		sharedUndoPerformer.setUnitVersion(VERSION);
		sharedUndoPerformer.setUnitRevision(REVISION);
		sharedUndoPerformer.setUnitRevisionProperty(MODEL_PROPERTY_REVISION);
		DrUtLogger.setEnable(true);
	}
	
	/**
	 * Returns the context's own visibility state, which this controller does not cache. m_context
	 * must be set before this is called.
	 */
	private boolean showingContextMenu() { return m_context.contextMenuIsVisible(); }

	public DrUnUnitController(ControllerContext controllerContext, IModel model, String type) {
		super(controllerContext, model, type);
	}
	
	@Override
	protected void init(ControllerContext controllerContext) {
		super.init(controllerContext);
		// Once the controller has been closed it is never initialized again. Each failure path
		// logs its own numeric code (0 to 7), so the log shows which check stopped init.
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}
		// A non-null module means init already ran to completion on this instance. Running it
		// twice would rebuild state that is already live, so the call is rejected.
		if (m_module != null) {
			DrUtLogger.error(1, null);
			return;
		}
		// The model must be readable by this unit before any state is set up. A NeedConvert result
		// gets exactly one conversion attempt. If the model still reports NeedConvert afterwards,
		// or cannot be read, init returns with an error code, and the flags below keep their
		// defaults.
		if (m_model != null) {
			DrUnModelCompatibilityHandler handler = new DrUnModelCompatibilityHandler();
			switch (handler.checkCompatibilityOfModel(m_model).result) {
			case Compatible: break;
			case NeedConvert: {
				switch (handler.convertModel(m_model).result) {
				case Compatible: break;
				case NeedConvert: DrUtLogger.error(2, null); return;
				case CantRead: DrUtLogger.error(3, null); return;
				default: DrUtLogger.error(4, null); return;
				}
			}
				// Reached only when the conversion reported Compatible. Execution then falls
				// through to the shared setup below.
				break;
			case CantRead: DrUtLogger.error(5, null); return;
			default: DrUtLogger.error(6, null); return;
			}
		} else {
			DrUtLogger.error(7, null); return;
		}
	
		// These defaults are applied only after the model check passes. m_closed is reset here
		// even though the earlier check already guarantees it is false. Auto clipping and
		// edit-data undo registration start out enabled.
		m_active = false;
		m_closed = false;
		m_autoClipping = true;
		m_applyEditDataWithUndoRegistration = true;
		m_registerEditDataWhenUndoOrRedo = true;
	}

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
        m_context.setVersion(VERSION);
        m_context.setRevision(REVISION);
        m_context.setDirectionVersion(DIRECTION_VERSION);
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
        settings.minPenSize = MIN_PEN_SIZE; // 太さの下限
        settings.lineDashBaseInterval1 = SYSTEM_PEN_LINE_DASH_BASE_INTERVAL_1; // 破線の長さ
        settings.lineDashBaseInterval2 = SYSTEM_PEN_LINE_DASH_BASE_INTERVAL_2; // 破線の間隔
        settings.rotationStep = ROTATION_STEP; // 角度刻み幅
        // 精度設定を行う。
        settings.simpleStrokeSmoothness = SIMPLE_STROKE_SMOOTHNESS;
        settings.calligraphicStrokeSmoothness = CALLIGRAPHIC_STROKE_SMOOTHNESS;
        settings.fountainStrokeSmoothness = FOUNTAIN_STROKE_SMOOTHNESS;
        settings.lassoSmoothness = LASSO_SMOOTHNESS;
        settings.eraserSmoothness = ERASER_SMOOTHNESS;
        // アプリ動作に依存する設定を行う。
        settings.permittedFingerCount = PERMITTED_FINGER_COUNT;
        settings.restrictPenToRegisteredId = true;
        settings.recognizeMouse = false;
        settings.longPressDuration = LONG_PRESS_DURATION;
        settings.longPressMovement = LONG_PRESS_MOVEMENT;
        settings.tapThreshold = TAP_THRESHOLD;
        settings.uncancelThreshold = UNCANCEL_THRESHOLD;
        settings.lassoMovementThreshold = LASSO_MOVEMENT_THRESHOLD;
        settings.eraserMovementThreshold = ERASER_MOVEMENT_THRESHOLD;
        settings.hitTestMargin = HIT_TEST_MARGIN; // ヒットテストのマージン
        settings.rubberBandMovementThreshold = RUBBER_BAND_MOVEMENT_THRESHOLD;
        settings.rubberBandAdsorptionMargin = RUBBER_BAND_ADSORPTION_MARGIN;
        settings.minRubberBandSize = MIN_RUBBER_BAND_SIZE;
        settings.minExtraHandleableSize = MIN_EXTRA_HANDLEABLE_SIZE;
        settings.rubberBandFramePadding = RUBBER_BAND_FRAME_PADDING; // ラバーバウンドゆとり幅
        settings.groupFramePadding = GROUP_FRAME_PADDING; // グルーピングゆとり幅
        settings.unitFramePadding = UNIT_FRAME_PADDING; // ユニットゆとり幅
        settings.shapeFramePadding = SHAPE_FRAME_PADDING; // シェイプゆとり幅
        settings.reducerDelta = REDUCER_DELTA;
        settings.reducerRealtimeDelta = REDUCER_REALTIME_DELTA;
        settings.fountainerSCDistance = FOUNTAINER_SC_DISTANCE;
        settings.fountainerWCDistance = FOUNTAINER_WC_DISTANCE;
        // 推論比率を設定する。
        settings.middlePointSmootherInferenceRatio1 = MIDDLE_POINT_SMOOTHER_INFERENCE_RATIO_1;
        settings.middlePointSmootherInferenceRatio2 = MIDDLE_POINT_SMOOTHER_INFERENCE_RATIO_2;
        settings.calligrapherInferenceRatio = CALLIGRAPHER_INFERENCE_RATIO;
        // ハイライトのパラメータを設定する。
        settings.highlightBaseColor = Color.rgb(HIGHLIGHT_BASE_COLOR_RED, HIGHLIGHT_BASE_COLOR_GREEN,
                HIGHLIGHT_BASE_COLOR_BLUE);
        settings.highlightBaseColor2 = Color.rgb(HIGHLIGHT_BASE_COLOR_2_RED, HIGHLIGHT_BASE_COLOR_2_GREEN,
                HIGHLIGHT_BASE_COLOR_2_BLUE);
        settings.highlightBaseColor3 = Color.rgb(HIGHLIGHT_BASE_COLOR_3_RED, HIGHLIGHT_BASE_COLOR_3_GREEN,
                HIGHLIGHT_BASE_COLOR_3_BLUE);
        settings.highlightBaseAlpha = HIGHLIGHT_BASE_ALPHA;
        settings.highlightEditAlpha = HIGHLIGHT_EDIT_ALPHA; // 編集時のハイライトのアルファ値
        settings.highlightBaseMargin = HIGHLIGHT_BASE_MARGIN; // ハイライトのマージン量
        settings.highlightDropShadowOffset = HIGHLIGHT_DROP_SHADOW_OFFSET;
        settings.highlightDropShadowBlur = HIGHLIGHT_DROP_SHADOW_BLUR;
        settings.highlightImageSurplusRatio = HIGHLIGHT_IMAGE_SURPLUS_RATIO;
        settings.highlightImageUpdateThreshold = HIGHLIGHT_IMAGE_UPDATE_THRESHOLD;
        // ハイライトの最小線幅
        settings.highlightMinLineWidth = HIGHLIGHT_MIN_LINE_WIDTH;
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
        settings.longPressEffectCircleRadius = LONG_PRESS_EFFECT_CIRCLE_RADIUS;
        settings.longPressEffectDuration = LONG_PRESS_EFFECT_DURATION;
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
        m_context.setStrokeLayerId(LAYER_ID_STROKE);
        m_context.setLassoLayerId(LAYER_ID_LASSO);
        m_context.setEraserLayerId(LAYER_ID_ERASER);
        m_context.setRubberBandLayerId(LAYER_ID_RUBBER_BAND);
        m_context.setHighlightLayerId(LAYER_ID_HIGHLIGHT);
        m_context.setHighlightImageLayerId(LAYER_ID_HIGHLIGHT_IMAGE);
        m_context.setEffectLayerId(LAYER_ID_EFFECT);
        m_context.setMaskLayerId(LAYER_ID_MASK);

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
            DrAcModel.setIntPropertyForName("LV", VERSION, m_model);
            DrAcModel.setIntPropertyForName("LR", REVISION, m_model);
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
                m_overlay.setUid(OVERLAY_ID_DEFAULT);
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

    @Override
    public void preDestroyController(ControllerContext context) {
        // A second call after close only forwards to super, so teardown runs at most once.
        if (m_closed) {
            super.preDestroyController(context);
            return;
        }

        // disable contents activity
        m_context.setControllerIsClosing(true);

        if (isDirectable()) {
            // direction
            NsDirectionManager directionManager = getAppFrame()
                    .getDirectionManager();
            if (directionManager != null) {
                directionManager.unregisterHandler(this);
            }
        } else {
            // multiselect for lasso
            if( m_context != null && m_context.groupManager().groupCount() > 0) {
                m_context.groupManager().removeAllSingletons();
            }
        }

        // check mode
        if (m_active) {
            deactivate();
        }

        // close
        m_closed = true;

        // sprite
        if( m_sprite != null) {
            // remove canvas
            DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
                @Override
                public void run() {
                    DrAcSprite.removeChild(m_context.canvas());
                }
            });
        }
        
        // gesture
        if (m_gestureRecognizer != null) {
            m_gestureRecognizer.cancelAll();
            m_gestureRecognizer.removeAllEventListeners();
            m_gestureRecognizer = null;
        }

        if (m_gestureRecognizer2 != null) {
            m_gestureRecognizer2.cancelAll();
            m_gestureRecognizer2.removeAllEventListeners();
            m_gestureRecognizer2 = null;
        }

        // touch
        if (m_fingerTouchMap != null) {
            int count = m_fingerTouchMap.size();
            for (int i = 0; i < count; i++) {
                DrOvTouch touch = m_fingerTouchMap.valueAt(i);
                touch.destroy();
            }
            m_fingerTouchMap.clear();
            m_fingerTouchMap = null;
        }

        if (m_mouseTouch != null) {
            m_mouseTouch.destroy();
            m_mouseTouch = null;
        }

        if (m_penTouchMap != null) {
            for (DrOvTouch touch : m_penTouchMap.values()) {
                touch.destroy();
            }
            m_penTouchMap.clear();
            m_penTouchMap = null;
        }

        // mode
        if( m_penMode != null) {
            m_penMode.destroy();
            m_penMode = null;
        }
        if( m_lassoMode != null) {
            m_lassoMode.destroy();
            m_lassoMode = null;
        }
        if( m_eraserMode != null) {
            m_eraserMode.destroy();
            m_eraserMode = null;
        }

        m_unitModeMap = null;

        // overlay
        if( m_overlay != null) {
            //   do with main thread
            DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if( null != m_overlay) {
                        // layers
                        for (int i = 0; i < m_overlay.layerCount(); i++) {
                            m_overlay.layerAtIndex(i).destroy();
                        }
                        m_overlay.removeAllLayers();

                        // destroy
                        m_overlay.destroy();
                        m_overlay = null;

                        // overlay
                        m_strokeLayer = null;
                        m_eraserLayer = null;
                        m_effectLayer = null;
                        m_lassoLayer = null;
                        m_highlightLayer = null;
                        m_highlightImageLayer = null;
                        m_rubberBandLayer = null;
                        m_maskLayer = null;
                    }
                }
            });
        }

        // save content properties
        saveContentProperties();

        // free tag proxy(release)
        m_tagProxy.destroy();

        m_removedElementIds = null;
        m_updatedElementIds = null;
        m_divisionIdsMap = null;

        // module
        if (m_module != null) {
            m_module.destroy();
            m_module = null;
        }

        // context
        if (m_context != null) {
            m_context.destroy();
            m_context = null;
        }

        // super
        super.preDestroyController(context);
    }

    @Override
    public void destroyController(ControllerContext context) {
        // Destroying without preDestroyController first is logged as an error, but super still
        // runs.
        if (!m_closed) {
            DrUtLogger.error(0, null);
        }
        super.destroyController(context);
    }

    @Override
    public void bindToSpriteTree(DfController child, int index) {
    }

    @Override
    public void unbindFromSpriteTree(DfController child) {
    }

    @Override
    public float getX() {
        float ret = 0.0f;

        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            if( m_context != null) {
                // A null content rect gives 0 rather than its coordinates.
                if (!IOSUtil.CGRectIsNull(m_context.contentBounds())) {
                    ret = m_context.contentBounds().x;
                }
            }
        }

        return ret;
    }


    @Override
    public float getY() {
        float ret = 0.0f;

        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            if( m_context != null) {
                if( !IOSUtil.CGRectIsNull(m_context.contentBounds())) {
                    ret = m_context.contentBounds().y;
                }
            }
        }

        return ret;
    }


    @Override
    public float getHeight() {
        float ret = 0.0f;

        if( m_closed) {
            DrUtLogger.error( 0, null);
        } else {
            if( m_context != null) {
                // Height and width are reported in scaled units (stored size times content scale).
                // x and y are not scaled.
                if( !IOSUtil.CGRectIsNull(m_context.contentBounds()))
                ret = m_context.contentBounds().height * m_context.contentScale();
            }
        }

        return ret;
    }

    @Override
    public float getWidth() {
        float ret = 0.0f;

        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            if( m_context != null) {
                if ( !IOSUtil.CGRectIsNull(m_context.contentBounds()) ) {
                    ret = m_context.contentBounds().width * m_context.contentScale();
                }
            }
        }

        return ret;
    }

    @Override
    public double getRotation() {
        // rotation
        double ret = 0.0;

        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            if( m_context != null) {
                ret = m_context.contentAngleInRadians();
            }
        }
        return ret;
    }

    @Override
    public double getContentScale() {
            // contents scale
        double ret;

        // A closed controller reports scale 0. A missing context falls back to 1.
        if (m_closed) {
            DrUtLogger.error(0, null);
            ret = 0.0f;
        } else {
            ret = m_context != null ? m_context.contentScale() : 1.0;
        }

        return ret;
    }

    @Override
    public boolean geometricPropsChanged(GeometricProps geometricProps, DfController childController, EditContext editContext) {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return false;
        }

        // check element
        DrUnitElement element = m_context
                .getUnitElementByChildUnitController(childController);
        if (element == null) {
            return false;
        }

        // create variation direction
        // unit the current property
        RectEx tmpRect = element.rect();
        PointF origin = new PointF(tmpRect.x, tmpRect.y);
        SizeF size = new SizeF(tmpRect.width, tmpRect.height);
        float rotation = element.angleInRadians();

        // notify property
        if (geometricProps.origin != null) {
            origin = geometricProps.origin;
        }
        if (geometricProps.size != null) {
            size = geometricProps.size;
        }
        if (geometricProps.rotation != null) {
            rotation = geometricProps.rotation;
        }

        // variation
        float varTranslateX = origin.x - tmpRect.x;
        float varTranslateY = origin.y - tmpRect.y;

        // A zero-width or zero-height rect keeps a scale factor of 1 instead of dividing by zero.
        // For example, width 100 resized to 150 gives 1.5.
        float varScaleWidth = 1.0f;
        if (tmpRect.width != 0) {
            varScaleWidth = size.width / tmpRect.width;
        }
        float varScaleHeight = 1.0f;
        if (tmpRect.height != 0) {
            varScaleHeight = size.height / tmpRect.height;
        }
        
        float varAngleInDegrees = DrUtMathUtility.degreeFromRadian(rotation - element.angleInRadians());

        // Deltas within the tolerance of checkEquality (precision argument 5) snap to neutral
        // values. This keeps float noise from producing a command.
        if( DrUtMathUtility.checkEquality(varTranslateX, 0.0f, 5)){
            varTranslateX = 0.0f;
        }
        if( DrUtMathUtility.checkEquality(varTranslateY, 0.0f, 5)){
            varTranslateY = 0.0f;
        }
        if( DrUtMathUtility.checkEquality(varScaleWidth, 1.0f, 5)){
            varScaleWidth = 1.0f;
        }
        if( DrUtMathUtility.checkEquality(varScaleHeight, 1.0f, 5)){
            varScaleHeight = 1.0f;
        }
        if( DrUtMathUtility.checkEquality(varAngleInDegrees, 0.0f, 5)){
            varAngleInDegrees = 0.0f;
        }

        // compare
        if (varTranslateX == 0.0f && varTranslateY == 0.0f
                && varScaleWidth == 1.0f && varScaleHeight == 1.0f
                && varAngleInDegrees == 0.0f) {
            // nothing to do
        } else {

            // Create a variation direction
            Object direction = null;
            // In this branch the deltas are folded into the element's stored variation:
            // translation is added, scale is multiplied and the angle is normalized. For example,
            // stored scale 2 with a delta of 1.5 becomes 3.
            if( m_context.editWithVariationAlways()){
                // has variation
                DrSetVariationDirection dir = (DrSetVariationDirection) new DrSetVariationDirection().initWithContext(m_context);

                float translateX = element.translateX() + varTranslateX;
                float translateY = element.translateY() + varTranslateY;
                float scaleWidth = element.scaleWidth() * varScaleWidth;
                float scaleHeight = element.scaleHeight() * varScaleHeight;

                boolean keepWhRatio = false;
                float angleInDegrees = DrUtMathUtility.adjustDegree(element.angleInDegrees() + varAngleInDegrees);

                dir.setVariationToRectBaseElement(element, translateX, translateY, scaleWidth, scaleHeight, false, keepWhRatio, angleInDegrees, element.contentScale());

                direction = dir;
            } else {
                // In this branch the raw deltas are applied as a relative variation with content
                // scale 1.
                DrApplyVariationDirection dir = (DrApplyVariationDirection) new DrApplyVariationDirection().initWithContext(m_context);


                float translateX = varTranslateX;
                float translateY = varTranslateY;
                float scaleWidth = varScaleWidth;
                float scaleHeight = varScaleHeight;

                boolean keepWhRatio = false;
                float angleInDegrees = varAngleInDegrees;
                float contentScale = 1.0f;

                dir.applyVariationToRectBaseElement(element, translateX, translateY, scaleWidth, scaleHeight, false, keepWhRatio, angleInDegrees, contentScale);
                direction = dir;
            }

            // Create a command
            DrCommandExecutionType executionType = DrCommandExecutionType.NONE;
            // With an edit context the command is registered under that context, and unit
            // notification is off during execution. Both flags are restored after executeCommand.
            if (editContext != null) {
                // register event
                executionType = DrCommandExecutionType.REGISTER;
                m_context.setUndoEditContext(editContext);
                m_context.setNotifyUnit(false);

            } else {
                // normal register
                executionType = DrCommandExecutionType.NORMAL;
            }

            // command
            DrCommand command = new DrCommand(m_context);
            command.setDirection((DrDirection) direction);

            // register and execute
            m_context.commandManager()
                    .executeCommand(command, executionType);

            // event
            if (editContext != null) {
                m_context.setUndoEditContext(null);
            }
            if (editContext != null) {
                m_context.setNotifyUnit(true);
            }
        }
        return true;
    }

    @Override
    public void workareaChanged(DfPageController pagecontroller) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {

            // cancel touch
            cancelAllTouches();

            // update coordinates
            updateCoordinates();
        }
    }

    @Override
    public void paperSizeChanged(DfPageController pagecontroller) {
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else {
            // same to workareaChanged
            workareaChanged(pagecontroller);
        }
    }

    @Override
    public boolean listenBroadcast(BroadcastContext inContext) {
        if (m_closed) {
            return false;
        }

        boolean ret = false;

        // handle event
        if (inContext instanceof NtToolChangedContext) {
            NtToolChangedContext ctx = (NtToolChangedContext) inContext;
            switch (ctx.getKind()) {
                case PenIndex:
                case PenSettings:
                    handlePenChangedEvent(ctx);
                    ret = true;
                    break;
                case EraserIndex:
                case EraserSettings:
                    handleEraserChangedEvent(ctx);
                    ret = true;
                    break;
                default:
                    break;
            }
        } else if (inContext instanceof NtToolModeChangedContext) {
            NtToolModeChangedContext ctx = (NtToolModeChangedContext) inContext;
            handleToolModeChangedEvent(ctx);
            ret = true;
        } else if (inContext instanceof NtSelectModeChangedContext) {
            handleLassoChangedEvent((NtSelectModeChangedContext) inContext);
        }

        return ret;
    }

    @Override
    public boolean canFocus() {
        return true;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public void setFocus(NtFocusOption nsfocusOption) {
        // check activate
        if (m_closed) {
            DrUtLogger.error(0, null);
        } else if (m_active) {
            DrUtLogger.error(1, null);
        } else {
            activate();
        }
    }

    @Override
    public void killFocus(boolean isFocusOutFromDescendents) {
        // deactivate
        if (!m_closed) {
            if (!m_active) {
                DrUtLogger.error(0, null);
            } else {
                deactivate();
            }
        }
    }

    @Override
    public SizeF getMinSize() {
        return new SizeF(0.0f, 0.0f);
    }

    @Override
    public SizeF getScalingMinSize() {
        return new SizeF(0.0f, 0.0f);
    }

    @Override
    public void setGeometricProps(GeometricProps geometricProps, EditContext editContext, GeometricPropsOption options) {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // get content props
        float rotation = m_context.contentAngleInRadians();
        if (geometricProps.rotation != null) {
            rotation = geometricProps.rotation;
        }

        float contentScale = m_context.contentScale();
        if (geometricProps.contentScale != null) {
            contentScale = geometricProps.contentScale;
        }

        // A copy is made so that the context's own rect stays untouched until the command applies
        // it.
        RectEx contentBounds = new RectEx(m_context.contentBounds());
        if (geometricProps.origin != null) {
            contentBounds.x = geometricProps.origin.x;
            contentBounds.y = geometricProps.origin.y;
        }

        if (geometricProps.size != null) {
            contentBounds.width = geometricProps.size.width;
            contentBounds.height = geometricProps.size.height;

            if (contentScale != 1.0f) {
                contentBounds.width /= contentScale;
                contentBounds.height /= contentScale;
            }
        }

        // compare properties
        if (!DrUtMathUtility.checkEquality(contentBounds, m_context.contentBounds(), 5)
        || !DrUtMathUtility.checkEquality(rotation, m_context.contentAngleInRadians(), 5)
        || !DrUtMathUtility.checkEquality(contentScale, m_context.contentScale(), 5)) {

            // Create direction
            DrSetContentPropertiesDirection dir = (DrSetContentPropertiesDirection) new DrSetContentPropertiesDirection().initWithContext(m_context);

            dir.setContentBounds(contentBounds);
            dir.setContentAngleInRadians(rotation);
            dir.setContentScale(contentScale);

            // Create a command
            DrCommandExecutionType executionType = DrCommandExecutionType.NONE;

            // The undo edit context is set only around this command and cleared again after it.
            if (editContext != null) {
                // register event
                executionType = DrCommandExecutionType.REGISTER;
                m_context.setUndoEditContext(editContext);
            } else {
                // normal register
                executionType = DrCommandExecutionType.NORMAL;
            }

            // command
            DrCommand command = new DrCommand(m_context);
            command.setDirection(dir);

            // register and execute
            m_context.commandManager()
                    .executeCommand(command, executionType);

            // event
            if (editContext != null) {
                m_context.setUndoEditContext(null);
            }
        }
    }

    @Override
    public String extractText() {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return "";
        }

        DrElementManager elementManager = m_context.elementManager();
        int count = elementManager.elementCount();
        // no item
        if (count == 0) {
            return "";
        }

        // enum unit elements
        ArrayList<DrUnitElement> elements = new ArrayList<DrUnitElement>();
        // Walks from the highest order index down to 0. The bound check below skips an index that
        // no longer exists if the element count shrinks while walking.
        count -= 1; // back iteration
        while (count >= 0) {
            if (count < elementManager.elementCount()) {
                DrElement element = elementManager.getElementByOrder(count);
                if (element.type() == DrElementType.UNIT) {
                    elements.add((DrUnitElement)element);
                }
            }
            count--;
        }
        // no unit
        if (elements.size() == 0) {
            return "";
        }
        // sort by y coordinate, then by x
        Collections.sort(elements, new Comparator<DrUnitElement>() {
            @Override
            public int compare(DrUnitElement lhs, DrUnitElement rhs) {
                RectEx lhsBounds = lhs.bounds();
                RectEx rhsBounds = rhs.bounds();
                int result = Float.compare(lhsBounds.y, rhsBounds.y);
                if (result == 0) {
                    result = Float.compare(lhsBounds.x, rhsBounds.x);
                }
                return result;
            }
        });

        // extract
        StringBuilder sb = new StringBuilder();
        for (DrUnitElement element : elements) {
            String text = DrAcUnit.extractText(element.unit());
            // Units with null or empty text add nothing, so no blank lines appear between texts.
            if (text != null && text.length() != 0) {
                sb.append(text).append("\n");
            }
        }
        // no text in any unit
        if (sb.length() == 0) {
            return "";
        }
        // Drops the trailing newline appended after the last text, so "a\nb\n" becomes "a\nb"; sb
        // is known to be non-empty here.
        return sb.substring(0, sb.length() - 1);
    }

    public Bitmap extractImage() {
        return null;
    }
	//@}
    
	// ////////////////////////////////////////////////////////////////////
	//! @name Accessor
	//@{
	//-------------------------------------------------------------------------
	/**
	 * @fn public Set<NtPenStyle> extractPenStyles()
	 * @brief 使用中のペンスタイルからNtPenStyleのセットを生成します。
	 */
	@Override
	public Set<NtPenStyle> extractPenStyles() {
        // Returns null when closed, and also when the style manager has no style ids. Callers must
        // handle null as well as an empty set.
        if (m_closed) { DrUtLogger.error(0, null); return null; }
        
        Set<NtPenStyle> resultStyles = null;
        
        DrStStyleManager styleManager = m_context.styleManager();
        Set<DrUtId> styleIds = styleManager.allStyleIds();
        
        if (styleIds != null && styleIds.size() != 0) {
            resultStyles = new HashSet<NtPenStyle>();
            
            Iterator<DrUtId> it = styleIds.iterator();
            while (it.hasNext()) {
                DrUtId styleId = it.next();
                DrStStyle style = styleManager.getStyleById(styleId);
                
                // Only pen styles that at least one element still uses are exported. Unused,
                // missing or non-pen styles in the manager are skipped.
                if (style == null || style.type() != DrStStyleType.PEN || style.userCount() == 0) continue;
                
                NtPenStyle newPenStyle = new NtPenStyle();
                {
                    DrStPenStyle drPenStyle = (DrStPenStyle)style;
                    
                    switch (drPenStyle.penType()) {
                        case ARROW:
                        {
                            DrStArrowPenStyle arrowPenStyle = (DrStArrowPenStyle)drPenStyle;
                            
                            // 矢印
                            newPenStyle.setHasArrow(true); // YES
                            switch (arrowPenStyle.headPosition()) {
                                case START:
                                    newPenStyle.setArrowType("start");  break;
                                    
                                case END:
                                    newPenStyle.setArrowType("end");    break;
                                    
                                case BOTH:
                                    newPenStyle.setArrowType("both");   break;
                                    
                                default:
                                    // Any head position other than START, END or BOTH is exported
                                    // as having no arrow, which also skips the head-type mapping
                                    // below.
                                    newPenStyle.setArrowType("none");   newPenStyle.setHasArrow(false); // NO
                                    break;
                            }
                            
                            // Arrow kinds are only set when a head position was recognised. A HAT
                            // head maps to "default", and any other head type leaves the arrow
                            // kinds untouched.
                            if (newPenStyle.hasArrow) {
                                switch (arrowPenStyle.headType()) {
                                    case HAT:
                                        newPenStyle.setArrowKinds("default");
                                        break;
                                        
                                    default:
                                        break;
                                }
                            }
                        }
                            
                            // そのまま
                        case SIMPLE:
                        {
                            DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)drPenStyle;
                            
                            newPenStyle.setType("standard");
                            
                            // 線幅
                            newPenStyle.setLineWidth( simplePenStyle.lineWidth() );
                            
                            // 線色
                            newPenStyle.setLineColor( simplePenStyle.lineColor() );
                            
                            // 線の透明度
                            newPenStyle.setLineAlpha( simplePenStyle.lineAlpha() );
                            
                            // 点線
                            if (simplePenStyle.lineDash() != null) {
                                // Only whether a dash is present is carried over. The exported
                                // pattern is always the two base intervals from settings, whatever
                                // the style's own dash values are.
                                newPenStyle.setLineDash(IOSUtil.listWithObjects(m_context.settings().lineDashBaseInterval1, m_context.settings().lineDashBaseInterval2));
                            } else {
                                newPenStyle.setLineDash(null);
                            }
                            
                            // Fill is assumed present until the fill type is known. The default
                            // branch below turns it off for styles without fill.
                            newPenStyle.setHasFill(true);
                            
                            // 塗りつぶし
                            switch (simplePenStyle.fillType()) {
                                case STANDARD:
                                    newPenStyle.setFillType("standard");
                                    break;
                                    
                                // All four gradient directions export as the same "gradation" fill
                                // type, so the direction is not carried into NtPenStyle.
                                case GRADATION_LEFT_RIGHT:
                                case GRADATION_TOP_BOTTOM:
                                case GRADATION_LEFTTOP_RIGHTBOTTOM:
                                case GRADATION_RIGHTTOP_LEFTBOTTOM:
                                    newPenStyle.setFillType("gradation");
                                    break;
                                    
                                default:    // 塗りつぶしなし
                                    newPenStyle.setFillType("none");
                                    newPenStyle.setHasFill(false);
                                    break;
                            }
                            
                            // 塗りつぶし色
                            if (newPenStyle.getHasFill()) {
                                newPenStyle.setFillColors(simplePenStyle.fillColors());
                                newPenStyle.setFillAlpha(simplePenStyle.fillAlpha());
                            }
                            
                            // インクの色
                            // ペンの形状
                            newPenStyle.setInkType("standard");
                            // Simple and arrow pens have no ink settings of their own, so the line
                            // colour becomes the single ink colour.
                            newPenStyle.setInkColors(IOSUtil.listWithObjects(simplePenStyle.lineColor()));
                        }
                            break;
                            
                        case CALLIGRAPHIC:
                        {
                            DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)drPenStyle;
                            
                            newPenStyle.setType("calligraphy");
                            
                            // 線幅
                            newPenStyle.setLineWidth( calligraphicPenStyle.lineWidth() );
                            
                            // 線色
                            newPenStyle.setLineColor( calligraphicPenStyle.lineColor() );
                            
                            // 線の透明度
                            newPenStyle.setLineAlpha( calligraphicPenStyle.lineAlpha() );
                            
                            // 点線
                            newPenStyle.setLineDash(null);
                            
                            // インクの色
                            switch (calligraphicPenStyle.inkType()) {
                                case STANDARD:
                                    newPenStyle.setInkType("standard");
                                    break;
                                    
                                case GRADATION:
                                    newPenStyle.setInkType("gradation");
                                    break;
                                    
                                case TWO_COLORS:
                                    newPenStyle.setInkType("2colors");
                                    break;
                                    
                                default:
                                    DrUtLogger.error(1, null);
                                    // This continue applies to the enclosing while loop, not the
                                    // switch. A calligraphic style with an unknown ink type is
                                    // logged and left out of the result.
                                    continue;
                            }
                            newPenStyle.setInkColors(calligraphicPenStyle.inkColors());
                            newPenStyle.setPenAngle(calligraphicPenStyle.penAngle());
                            
                            newPenStyle.setPenRate(calligraphicPenStyle.penRate());
                        }
                            break;
                            
                        case FOUNTAIN:
                        {
                            DrStFountainPenStyle fountainPenStyle = (DrStFountainPenStyle)drPenStyle;
                            
                            newPenStyle.setType("fountainpen");
                            
                            // 線幅
                            newPenStyle.setLineWidth( fountainPenStyle.lineWidth() );
                            
                            // 線色
                            newPenStyle.setLineColor( fountainPenStyle.lineColor() );
                            
                            // 線の透明度
                            newPenStyle.setLineAlpha( fountainPenStyle.lineAlpha() );
                            
                            // 点線
                            newPenStyle.setLineDash(null);
                            
                            // インクの色
                            switch (fountainPenStyle.inkType()) {
                                case STANDARD:
                                    newPenStyle.setInkType("standard");
                                    break;
                                    
                                case GRADATION:
                                    newPenStyle.setInkType("gradation");
                                    break;
                                    
                                case TWO_COLORS:
                                    newPenStyle.setInkType("2colors");
                                    break;
                                    
                                default:
                                    DrUtLogger.error(2, null);
                                    // This continue skips to the next style id, so a fountain
                                    // style with an unknown ink type is never added to the result
                                    // set.
                                    continue;
                            }
                            newPenStyle.setInkColors(fountainPenStyle.inkColors());
                            newPenStyle.setTrans(fountainPenStyle.trans());
                            
                            newPenStyle.setBeginStay(fountainPenStyle.beginStay());
                            newPenStyle.setBeginStayRate(fountainPenStyle.beginStayRate());
                            newPenStyle.setBeginStayDelta(fountainPenStyle.beginStayDelta());
                            newPenStyle.setBeginRun(fountainPenStyle.beginRun());
                            newPenStyle.setBeginRunRate(fountainPenStyle.beginRunRate());
                            newPenStyle.setBeginRunDelta(fountainPenStyle.beginRunDelta());
                            newPenStyle.setEndStay(fountainPenStyle.endStay());
                            newPenStyle.setEndStayRate(fountainPenStyle.endStayRate());
                            newPenStyle.setEndStayDelta(fountainPenStyle.endStayDelta());
                            newPenStyle.setEndRun(fountainPenStyle.endRun());
                            newPenStyle.setEndRunRate(fountainPenStyle.endRunRate());
                            newPenStyle.setEndRunDelta(fountainPenStyle.endRunDelta());
                            newPenStyle.setTailStay(fountainPenStyle.tailStay());
                            newPenStyle.setTailStayRate(fountainPenStyle.tailStayRate());
                            newPenStyle.setTailStayDelta(fountainPenStyle.tailStayDelta());
                            newPenStyle.setTailRun(fountainPenStyle.tailRun());
                            newPenStyle.setTailRunRate(fountainPenStyle.tailRunRate());
                            newPenStyle.setTailRunDelta(fountainPenStyle.tailRunDelta());
                        }
                            break;
                            
                        default:
                            DrUtLogger.error(3, null);
                            // An unknown pen type is logged and skipped before it is added, so
                            // every returned NtPenStyle has a known type.
                            continue;
                    }
                }
                
                // The result is a HashSet, so two styles that map to equal NtPenStyle values may
                // appear only once, depending on NtPenStyle's equality.
                resultStyles.add(newPenStyle);
            }
            
        }
        
        return resultStyles;
	}
	
        
	/**
	 * @fn public NtPenStyle penStyleFromSelection(Object selectInfo)
	 * @brief 選択項目のペンスタイルを取得します。
	 * @param selectInfo 選択中の項目
	 */
	@Override
	public NtPenStyle penStyleFromSelection(Object selectInfo)  {
        if      (m_closed) { DrUtLogger.error(0, null); }
        else if (selectInfo == null) { DrUtLogger.error(1, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(2, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(3, null); }
        else {
            DrUtId selectionId = (DrUtId)selectInfo;
            // Pen style lookup ignores shapes and arrows in the selection and only considers the
            // remaining element types, such as strokes.
            HashSet<DrElementType> nontargetElementTypes = new HashSet<DrElementType>();
            nontargetElementTypes.add(DrElementType.SHAPE);
            nontargetElementTypes.add(DrElementType.ARROW);
            return extractNtPenStyleFromSelectionWithId(selectionId, nontargetElementTypes);
        }
        
        return null;
    }
	
	/**
	 * @fn public void applyPenStyle(NtPenStyle penStyle, Object selectInfo)
	 * @brief 選択項目にペンスタイルを適用します。
	 * @param penStyle ペンスタイル　選択項目に適用するペンスタイル
	 * @param selectInfo 選択中の項目
	 */
	@Override
	public void applyPenStyle(NtPenStyle penStyle, Object selectInfo) {
        if      (m_closed) { DrUtLogger.error(0, null); }
        else if (selectInfo == null) { DrUtLogger.error(1, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(2, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(3, null); }
        else {
            DrUtId selectionId = (DrUtId)selectInfo;
            // Pen style changes are not applied to shape or arrow elements. Those are handled by
            // applyShapeStyle.
            HashSet<DrElementType> nontargetElementTypes = new HashSet<DrElementType>();
            nontargetElementTypes.add(DrElementType.SHAPE);
            nontargetElementTypes.add(DrElementType.ARROW);
            applyNtPenStyleToSelectionWithId(selectionId, penStyle, nontargetElementTypes);
        }
    }
	
	/**
	 * @fn public NtPenStyle shapeStyleFromSelection(Object selectInfo)
	 * @brief 選択項目の図形スタイルを取得します。
	 * @param selectInfo 選択中の項目
	 */
	@Override
	public NtPenStyle shapeStyleFromSelection(Object selectInfo) {
        if      (m_closed) { DrUtLogger.error(0, null); }
        else if (selectInfo == null) { DrUtLogger.error(1, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(2, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(3, null); }
        else {
            DrUtId selectionId = (DrUtId)selectInfo;
            // Shape style lookup excludes strokes, so shapes and arrows in the same selection are
            // what it reads.
            HashSet<DrElementType> nontargetElementTypes = new HashSet<DrElementType>();
            nontargetElementTypes.add(DrElementType.STROKE);
            return extractNtPenStyleFromSelectionWithId(selectionId, nontargetElementTypes);
        }
        
        return null;
    }
	
	/**
	 * @fn public  void applyShapeStyle(NtPenStyle penStyle, Object selectInfo)
	 * @brief 選択項目に図形スタイルを適用します。
	 * @param penStyle 図形スタイル　選択項目に適用する図形スタイル
	 * @param selectInfo 選択中の項目
	 */
	@Override
	public  void applyShapeStyle(NtPenStyle penStyle, Object selectInfo) {
        if      (m_closed) { DrUtLogger.error(0, null); }
        else if (selectInfo == null) { DrUtLogger.error(1, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(2, null); }
        else if (!(selectInfo instanceof DrUtId)) { DrUtLogger.error(3, null); }
        else {
            DrUtId selectionId = (DrUtId)selectInfo;
            // Strokes are excluded so that a shape style change leaves freehand strokes in the
            // selection unchanged.
            HashSet<DrElementType> nontargetElementTypes = new HashSet<DrElementType>();
            nontargetElementTypes.add(DrElementType.STROKE);
            applyNtPenStyleToSelectionWithId(selectionId, penStyle, nontargetElementTypes);
        }
    }
	
	/**
	 * @fn public boolean isBusy()
	 * @brief ビジー状態かチェックします。
	 */
	@Override
	public boolean isBusy() {
        return false;
	}
	
	
    /**
     * @fn public String linkHitTest(PointF touchPoint)
     * @param touchPoint 判定点
     * @brief 指定された座標にインクがあれば、そのオーナーユニットからリンク文字列を取得します。取得できない場合はnullを返します。
     */
    @Override
    public String linkHitTest(PointF touchPoint) {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return null;
        }
        NtUnitController unitController = unitHitTest(touchPoint);
        String link = null;
        if (unitController != null) {
            // The touch point is given in this unit's coordinates, and it is converted into the
            // hit child unit's base-sprite space before being passed down.
            PointF basePoint = unitController.getBaseSprite().parentToLocal(touchPoint);
            link = unitController.linkHitTest(basePoint);
        }
        return link;
    }
    
	/**
	 * @fn public List<NtUnitController> getSelectedUnitControllers()
	 * @brief 選択ユニットコントローラの配列を返します。
	 */
	@Override
	public List<NtUnitController> getSelectedUnitControllers()
	{
        if (m_closed) {
            DrUtLogger.error(0, null);
            // A new empty list is returned rather than null, both when closed and when nothing is
            // selected, so callers can iterate without checking.
            return new ArrayList<NtUnitController>();
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        
        if (selectionManager.selectionCount() == 0) {
            return new ArrayList<NtUnitController>();
        } else {
            ArrayList<NtUnitController> unitControllers = new ArrayList<NtUnitController>();
            List<DrSelection> selections = selectionManager.getAllSelections();
            for (DrSelection selection : selections) {
                // Only UNIT elements contribute, in selection order and then element order.
                // Strokes and shapes count in getSelectedCount but are not returned here.
                for (int eI=0; eI<selection.elementCount(); eI++) {
                    DrElement element = selection.getElementAtOrder(eI);
                    if (element.type() == DrElementType.UNIT) {
                        DrUnitElement unitElement = (DrUnitElement)element;
                        unitControllers.add(unitElement.unit());
                    }
                }
            }
            return unitControllers;
        }
    }
	
	
	/**
	 * @fn public int getSelectedCount()
	 * @brief 選択項目数を返します。
	 */
	@Override
	public int getSelectedCount() {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return 0;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        
        if (selectionManager.selectionCount() == 0) {
            return 0;
        } else {
            int count = 0;
            List<DrSelection> selections = selectionManager.getAllSelections();
            for (DrSelection __selection : selections) {
                count += __selection.elementCount();
            }
            return count;
        }

    }


    // ---------------------------------------------------------------------------------------------
    //! @name Tag methods
    //@{

    /**
     * タグ対象項目を以下のフィルタリング指定に対応してリスト形式で返します。
     * タグ対象項目としては下記のものが含まれます。
     *
     * - 選択しているユニットおよびその中でさらにタグ対象項目が選択されている場合の、ユニット内のタグ対象項目。
     *
     * リスト形式において、選択した順に配置されます。
     *
     * @param filter CtTaggableObjectFilterが返却する対象
     * @return タグ付与対象
     */
    @Override
    public List<CtTaggableObject> getSelectedTaggableObjects(CtTaggedObjectFilter filter) {
        List<CtTaggableObject> selectedData = null;

        if (m_closed) {
            DrUtLogger.error(0, null);
            return selectedData;
        }

        selectedData = m_tagProxy.getSelectedTaggableObjectsByFilter(filter);

        return selectedData;
    }

    /**
     * フィルタリング指定に対応したタグ対象項目の個数を返却する
     * @param filter CtTaggedObjectFilterを指定します。
     * @return int 個数を返却
     */
    @Override
    public int getSelectedTaggableObjectCount(CtTaggedObjectFilter filter) {
        int count = 0;

        if (m_closed) {
            DrUtLogger.error(0, null);
            return count;
        }

        count = m_tagProxy.getSelectedTaggableObjectCountByFilter(filter);

        return count;
    }

    /// 選択状態にある項目のauthorsデータを入れます。
    /// @param authorInfos 選択状態にある項目のauthorsデータを入れるリスト
    @Override
    public void collectSelectedAuthorInfos(List<NtAuthorInfo> authorInfos) {
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrSelectionManager selectionManager = m_context.selectionManager();

        if (selectionManager.selectionCount() == 0) {
            return;
        } else {
            List<DrSelection> selections = selectionManager.getAllSelections();
            for (DrSelection selection : selections) {
                for (int eI=0; eI<selection.elementCount(); eI++) {
                    DrElement element = selection.getElementAtOrder(eI);
                    // An element may add its own author and also, if it is a unit, its children's
                    // authors, so one element can add several entries.
                    if(element.information() != null) {
                        // 自大Elementの場合
                        NtAuthorInfo authorInfo = m_context.createAuthorInfoFromInformation(element.information());
                        if(authorInfo == null) {
                            DrUtLogger.error(1, null);
                            // A failed conversion skips the rest of this element, including the
                            // unit recursion below.
                            continue;
                        } else {
                            authorInfos.add(authorInfo);
                        }
                    }
                    if (element.type() == DrElementType.UNIT) {
                        // ユニットの場合
                        NtUnitController unitController = null;
                        unitController = ((DrUnitElement)element).unit();

                        if(unitController == null) {
                            DrUtLogger.error(2, null);
                        } else {
                            // ユニットの子Elementまで取得対象にする。
                            unitController.collectSelectedAuthorInfos(authorInfos);
                        }
                    }
                }
            }
        }
    }

	/**
	 * @fn public void selectUnit(NtUnitController unitController)
	 * @brief 指定されたユニットを選択状態にします。
	 */
	@Override
	public void selectUnit(NtUnitController unitController) {
        if (m_closed) { DrUtLogger.error(0, null); return; }
        
        DrUnitElement unitElement = m_context.getUnitElementByChildUnitController(unitController);
        // Nothing happens when the controller is not a direct child unit of this controller.
        if (unitElement != null) {
            // The current selection is cleared first, so after this call the given unit is the
            // only thing selected.
            deselect();
            DrSelectDirection directionSelect = (DrSelectDirection)new DrSelectDirection().initWithContext(m_context);
            directionSelect.setOverlay(m_overlay);
            directionSelect.setTouch(getFingerTouchWithFinger(1));
            directionSelect.selectElement(unitElement);
            DrCommand command = new DrCommand(m_context);
            command.setDirection(directionSelect);
            // The selection runs as a command so it goes through the command manager like
            // user-made selections.
            m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
        }
    }
	
	
	/**
	 * @fn public void deselect()
	 * @brief 選択中の項目を選択解除します。
	 */
	@Override
	public void deselect() {
        if (m_closed) { DrUtLogger.error(0, null); return; }
        
        DrDeselectDirection directionDeselect = (DrDeselectDirection)new DrDeselectDirection().initWithContext(m_context);
        directionDeselect.removeAllSelections();
        DrCommand command = new DrCommand(m_context);
        command.setDirection(directionDeselect);
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
        // Lassoes are cleared after the deselect command, so any lasso outline left behind by the
        // removed selection disappears as well.
        m_context.clearAllLassoes();
    }

	/**
    * @fn public void addUnit(IModel unitModel, CmContext options)
    * @brief ユニットを追加します。
    * @param unitModel ユニットモデル 追加するモデル
    * @param options オプション nullを許容しない
    */
	@Override
    public void addUnit(IModel unitModel, CmContext options)
	{
        if (m_closed) { DrUtLogger.error(0, null); return; }
        
        NtUnitController unitController = m_context.createUnitByModel(unitModel);
        
        if (unitController == null) {
            DrUtLogger.error(1, null);
            return;
        }
        {
            // The selection is cleared before the new unit is placed, so the unit is never added
            // into an existing selection.
            deselect();
            
            // UnitControllerから各種指定データを取得
            {
                RectEx rectEx = DrAcUnit.rect(unitController);
                
                // 画面上の位置を取得
                PointF addPoint = new PointF(0, 0);
                
                // オプションに座標(PointF)が渡されていれば、その座標を使用する
                Object locationObj;
                // options must not be null, because it is read here without a check. A "location"
                // that is not a PointF is ignored.
                if (    (locationObj = options.getExtData("location")) != null 
                     && locationObj instanceof PointF) {
                    addPoint.set((PointF) locationObj);
                 } else {
                     String type = DrAcModel.type(unitModel);
                     // Text units are placed near the visible top-left corner, below the toolbar
                     // and padded. Other units are centred in the visible area.
                     if ("$text".equals(type)) {
                         // テキストユニットの場合は位置補正する必要あり
                         //--p1:左上座標の取得：画面座標系から見たローカル座標
                         addPoint = DrAcSprite.globalPointFromLocalPoint(m_context.displayLeftTop(), m_context.canvas());
                         
                         //--p2:ペーパー状の座標を取得
                         addPoint.y += m_context.toolBarHeight();
                         //--p3:ページの位置から、ペーパーの座標をとる
                         float x = 20.0f, y = 17.0f; // パディング
                         // Example: with a visible top-left at (100, 50) in global coordinates and
                         // a toolbar height of 44, the point becomes (120, 111).
                         addPoint.x += x;
                         addPoint.y += y;

                         DfPageController pageController = pageController();
                         if(pageController != null) {
                             PointF paperLeftTop = DrAcSprite.globalPointFromLocalPoint(IOSUtil.CGPointZero, pageController.getPaperSprite());
                             paperLeftTop.x += x;
                             paperLeftTop.y += y;
                             // Each axis is clamped separately so that the text never starts left
                             // of or above the padded paper corner, even when the view is scrolled
                             // past the paper.
                             if(addPoint.x < paperLeftTop.x) { addPoint.x = paperLeftTop.x; }
                             if(addPoint.y < paperLeftTop.y) { addPoint.y = paperLeftTop.y; }
                         }
                         
                         //--p.4:ローカル座標系に変換
                         addPoint = DrAcSprite.localPointFromGlobalPoint(addPoint, m_context.canvas());
                     } else {
                         // 表示領域の中心座標の取得
                         PointF displayLT = m_context.displayLeftTop();
                         PointF displayRB = m_context.displayRightBottom();
                         addPoint  = IOSUtil.CGPointMake( (displayLT.x + displayRB.x)/2, (displayLT.y + displayRB.y)/2);
                     }
                 }
                 
                 // The translation moves the unit's rect origin onto addPoint. Example: with
                 // addPoint (300, 200) and a rect at (10, 10), the translation is (290, 190).
                 float translateX = addPoint.x - rectEx.x;
                 float translateY = addPoint.y - rectEx.y;
                 
                 Object tapposObj;
                 if (    (tapposObj = options.getExtData("tapPos")) != null 
                     && tapposObj instanceof NtUnitController.AddUnitPosition) {
                     // tapPos chooses which corner of the rect sits on addPoint. Example:
                     // RIGHTBOTTOM with a 100x40 rect shifts the translation by (-100, -40). A
                     // missing or unknown value keeps the top-left corner.
                     switch ((NtUnitController.AddUnitPosition) tapposObj) {
                         case RIGHTTOP:
                             translateX -= rectEx.width;
                             break;
                         case RIGHTBOTTOM:
                             translateX -= rectEx.width;
                             translateY -= rectEx.height;
                             break;
                         case LEFTBOTTOM:
                             translateY -= rectEx.height;
                             break;
                         case CENTERCENTER:
                             translateX -= rectEx.width / 2;
                             translateY -= rectEx.height / 2;
                             break;
                         default:
                             break;
                     }
                 }
                 // フォーカスのバックアップ
                 boolean toFocus    = options.getExtData("toFocus", false);
                 // 選択した状態にするか
                 boolean toSelect   = options.getExtData("toSelect", false);
                 
                 // New units are always added unscaled and unrotated. Only the position comes from
                 // options.
                 float scaleX = 1.0f;
                 float scaleY = 1.0f;
                 float angleInRadians = 0.0f;
                 addUnit(unitController, translateX, translateY, scaleX, scaleY, angleInRadians, toSelect, toFocus);
            }
            
        }
    }

    // Delete child unit controller
    @Override
    public void removeUnit(NtUnitController childUnitController, CmContext commandContext) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

  		// Only a child that maps to a unit element is removed. The removal runs as a registered
  		// command shared permanently with everyone, so it can be undone and is sent to
  		// collaborators. An unknown child is ignored.
  		DrUnitElement unitElement = m_context.getUnitElementByChildUnitController(childUnitController);
        if (unitElement != null) {
            DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
            addRemoveDirection.removeElement(unitElement);

            DrCommand command = new DrCommand(m_context);
            command.setDirection(addRemoveDirection);
            command.setCollaborationType(DrCollaborationType.PERMANENT);
            command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
            m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
        }
    }

    // Find unit by point
    @Override
    public NtUnitController unitHitTest(PointF point) {
        NtUnitController unitController = null;

        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return unitController;
        }

        // Find element by point
        DrElementManager elementManager = m_context.elementManager();
        // The search walks from the highest order down, so the topmost unit that contains the
        // point wins when units overlap. Only a distance of exactly 0 counts as a hit.
        for (int order = elementManager.lastElementOrder(); order >= 0; order--) {
            DrElement element = elementManager.getElementByOrder(order);
            if (element.type() == DrElementType.UNIT) {
                DrUnitElement unitElement = (DrUnitElement)element;
                if (unitElement.distanceToPoint(point) == 0) {
                    unitController = unitElement.unit();
                    break;
                }
            }
        }

        return unitController;
    }

    // Get tag object by specified ID
    public CtTaggableObject getTaggableObject(String objectId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return null;
        }

        // Argument check
        if (objectId == null) {
            DrUtLogger.error(1, null);
            return null;
        }

        return m_tagProxy.getTaggableObjectWithObjectId(objectId, false);
    }
    // Find tag object by point(local for self)
    @Override
    public CtTaggableObject tagHitTest(PointF point) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return null;
        }

        // Find unit by point
        NtUnitController unitController = unitHitTest(point);
        if (unitController == null) {
            return null;
        }

        // Parent to Local
        point = unitController.getBaseSprite().parentToLocal(point);
        // Call in unit
        return unitController.tagHitTest(point);
    }

    // Perform command
    @Override
    public boolean performCommand(NtCommand command, CmContext commandContext) {
        boolean response = true;

        // ViewController are already closed -> do nothing
        if (m_closed) {
            // After close, commands still go to the superclass so the base behaviour and the
            // return value are kept.
            DrUtLogger.error(0, null);
            response = super.performCommand(command, commandContext);
            return response;
        }

        switch (command) {
        // Share layer
        case CMD_COLLABO_MOVE_TO_SHARELAYER:
        // Edit
        case CMD_COPY:
        case CMD_PASTE:
        case CMD_CUT:
        case CMD_REMOVE:
        // Group
        case CMD_GROUP:
        case CMD_UNGROUP:
        // Order
        case CMD_BRING_TO_FRONT:
        case CMD_SEND_TO_BACK:
        // Parts
        case CMD_REGISTERMYITEM:
        case CMD_INSERT_PARTS:
        // Other
        case CMD_INSERT_SHAPE:
        case CMD_SELECT_BELOW:
        case CMD_ORDER_LEFT:
        case CMD_ORDER_RIGHT:
        case CMD_ORDER_TOP:
        case CMD_ORDER_BOTTOM:
        case CMD_ORDER_HORIZONTAL:
        case CMD_ORDER_VERTICAL:
        case CMD_ORDER_HORIZONTAL_ADJUST:
        case CMD_ORDER_VERTICAL_ADJUST:
        case CMD_ORDER_LATTICE:
        case CMD_DRAW_CLEAR:
        case CMD_DRAW_CHANGE_LONGPRESSSETTING:
            // Cancel any touches and lassoes
            cancelAllTouches();
            m_context.clearAllLassoes();

            switch (command) {
            // Share layer
            case CMD_COLLABO_MOVE_TO_SHARELAYER:
                // Move to share layer
                handleMoveToShareLayerCommand(commandContext);
                break;
            // Edit
            case CMD_COPY:
                // Copy
                handleCopyCommand(commandContext);
                break;
            case CMD_PASTE:
                // Paste
                handlePasteCommand(commandContext);
                break;
            case CMD_CUT:
                // Cut
                handleCutCommand(commandContext);
                break;
            case CMD_REMOVE:
                // Delete
                handleRemoveCommand(commandContext);
                break;
            // Group
            case CMD_GROUP:
                // Group
                handleGroupCommand(commandContext);
                break;
            case CMD_UNGROUP:
                // Ungroup
                handleUngroupCommand(commandContext);
                break;
            // Order
            case CMD_BRING_TO_FRONT:
                // Bring to front
                handleBringToFrontCommand(commandContext);
                break;
            case CMD_SEND_TO_BACK:
                // Send to back
                handleSendToBackCommand(commandContext);
                break;
            // Parts
            case CMD_REGISTERMYITEM:
                // Register favorite item
                handleRegisterPartsCommand(commandContext);
                break;
            case CMD_INSERT_PARTS:
                // Insert parts
                handleInsertPartsCommand(commandContext);
                break;
            // Other
            case CMD_INSERT_SHAPE:
                // Insert shape
                handleInsertShapeCommand(commandContext);
                break;
            case CMD_SELECT_BELOW:
                // Select below element
                handleSelectBelowCommand(commandContext);
                break;
            case CMD_ORDER_LEFT:
            case CMD_ORDER_RIGHT:
            case CMD_ORDER_TOP:
            case CMD_ORDER_BOTTOM:
            case CMD_ORDER_HORIZONTAL:
            case CMD_ORDER_VERTICAL:
            case CMD_ORDER_HORIZONTAL_ADJUST:
            case CMD_ORDER_VERTICAL_ADJUST:
            case CMD_ORDER_LATTICE:
                // Align
                handleOrderCommand(command, commandContext);
                break;
            case CMD_DRAW_CLEAR:
                // Remove all
                handleRemoveAllCommand(commandContext);
                break;
            case CMD_DRAW_CHANGE_LONGPRESSSETTING:
                // Change longpress setting
                handleChangeLongPressSettingCommand(commandContext);
                break;
            }
            break;
        default:
            // Commands not listed above are left to NtUnitController, and its result is returned.
            // Listed commands always report true.
            response = super.performCommand(command, commandContext);
            break;
        }

        return response;
    }
    @Override
    public boolean processInhibitCommand(NtCommand command) {
        boolean isInhibit = false;

        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            isInhibit = super.processInhibitCommand(command);
            return isInhibit;
        }

    	switch (command)
        {
        // Draw order
    	case CMD_ORDER:
    		// CMD_ORDER is blocked only when the DrawOrder feature is unavailable. Otherwise the
    		// superclass decides.
    		if (!NtFeatureManager.getInstance().isAvailable(NtFeature.DrawOrder)) {
    			isInhibit = true;
            	return isInhibit;
    		}
    		break;
    	}

    	isInhibit = super.processInhibitCommand(command);
        return isInhibit;
    }

    // Perform undo or redo
    @Override
    public void performUndoOrRedo(boolean isUndo, IModel undoModel) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // CommandManager are not created -> do nothing
        if (m_context.commandManager() == null) {
            DrUtLogger.error(1, null);
            return;
        }

        // The undo or redo flag stays set for the whole rebuild and execution, and is cleared
        // after executeCommands returns.
        if (isUndo)
            m_context.setIsUndoing(true);
        else
            m_context.setIsRedoing(true);

        // Cancel any touches and lassoes
        cancelAllTouches();
        m_context.clearAllLassoes();

    	// Set not notify
    	m_context.setNotifyUnit(false);

    	// From Undo, Redo Model create DrCommand list.
        List<DrCommand> commandList = new ArrayList<DrCommand>();

        // Each child of the undo model is expected to be one serialized command. Children that
        // fail the check or fail to restore are logged and skipped, so an empty or partly broken
        // model replays only the valid commands, in sibling order.
        IModel child = DrAcModel.firstChild(undoModel);
    	while (child != null) {
    		if (DrCommand.checkCommandModel(child)) {
    			DrCommand command = new DrCommand(m_context);
                // Restore for undo or for redo
                if (command.restoreFromModel(child, isUndo, !isUndo)) {
    			    commandList.add(command);
                } else {
                    DrUtLogger.error(2, null);
                    // A command that fails to restore is destroyed right away, because it is never
                    // handed to the command manager.
                    command.destroy();
                }
			} else {
				DrUtLogger.error(3, null);
			}

    		child = DrAcModel.nextSibling(child);
    	}

        if (isUndo) {
            m_context.commandManager().executeCommands(commandList, DrCommandExecutionType.UNDO);
            m_context.setIsUndoing(false);
        } else {
            m_context.commandManager().executeCommands(commandList, DrCommandExecutionType.REDO);
            m_context.setIsRedoing(false);
        }

    	// Set notify
    	m_context.setNotifyUnit(true);
    }

    // Scroll view
    @Override
    public void scrollStart() {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Already started -> do nothing
        if (m_scrollStarted) {
            return;
        }
        m_scrollStarted = true;

        // Dismiss context menu with animation
        if (showingContextMenu()) {
            dismissContextMenuWithAnimation(true);
        }
        // Hide overlay
        m_overlay.setIsVisible(false);
    }
    @Override
    public void scrollEnd(boolean inertia) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Inertia scrolling follows -> do nothing
        if (inertia) {
            return;
        }

        // When already ended -> do nothing
        if (!m_scrollStarted) {
            return;
        }
        m_scrollStarted = false;

        // During auto-scroll only the first coordinate update is requested. Otherwise the other
        // flags are passed too, which the comment in scrollChanged ties to clearing selection and
        // lasso.
        if (m_autoScrollSupporter != null) {
            repaintOverlayWithUpdateCoordinates(true, false, false, false);
        } else {
            repaintOverlayWithUpdateCoordinates(true, true, true, false);
        }
    }
    @Override
    public void scrollChanging() {
    }
    @Override
    public void scrollChanged() {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Auto scrolling -> do not clear selection and lasso
        if ((m_autoScrollSupporter != null) && (m_autoScrollTargetSelection != null) && (m_autoScrollTargetSelection.touch() != null)) {
            // Update coordinates
            repaintOverlayWithUpdateCoordinates(true, false, false, false);

            // Acquire current position on the display (logical position)
            PointF displayLeftTop = m_context.displayLeftTop();

            // Get current touch position
            PointF currentPoint = m_autoScrollTargetSelection.touch().point();

            // Compensated touch coordinates (add delta of display position to currentPoint)
            currentPoint.x += displayLeftTop.x - m_autoScrollDisplayOrigin.x;
            currentPoint.y += displayLeftTop.y - m_autoScrollDisplayOrigin.y;

            // Disable auto scroll before emulate touch pan
            m_autoScrollEnabled = false;

            // Emulate touch move
            PointF point = currentPoint;
            DrOvTouch touch = m_autoScrollTargetSelection.touch();
            // The elapsed time is measured from the real start of the touch, so the synthetic move
            // carries a time that matches the ongoing gesture.
            long timeElapsed = Calendar.getInstance().getTimeInMillis() - m_autoScrollTargetSelection.touch().startDateTime().getTimeInMillis();

            // A gesture id of -1 marks this move as synthetic, not as coming from the gesture
            // recognizer.
            touchMovedAtPoint(point, touch, timeElapsed, -1);

            // Reenable auto scrolling
            m_autoScrollEnabled = true;

            // Update current position
            m_autoScrollDisplayOrigin.set(displayLeftTop);
        } else {
            repaintOverlayWithUpdateCoordinates(true, true, true, false);
        }
    }
    @Override
    public void scrollInertiaStart() {
    }
    @Override
    public void scrollInertiaEnd(boolean complete) {
        if (complete) {
            scrollChanged();
        }
    }

    // Zoom view
    @Override
    public void zoomStart() {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Already started -> do nothing
        if (m_zoomStarted) {
            return;
        }
        m_zoomStarted = true;

        // Dismiss context menu with animation
        if (showingContextMenu()) {
            dismissContextMenuWithAnimation(true);
        }
        // Hide overlay
        m_overlay.setIsVisible(false);
    }
    @Override
    public void zoomEnd(boolean isRebound) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // In rebound
        if (isRebound) {
            return;
        }

        // When already ended -> do nothing
        if (!m_zoomStarted) {
            return;
        }
        m_zoomStarted = false;

        if (m_autoScrollSupporter != null) {
            repaintOverlayWithUpdateCoordinates(true, false, false, false);
        } else {
            repaintOverlayWithUpdateCoordinates(true, true, true, false);
        }
    }
    @Override
    public void zoomChanging() {
    }
    @Override
    public void zoomChanged() {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        if (m_autoScrollSupporter != null) {
            repaintOverlayWithUpdateCoordinates(true, false, false, false);
        } else {
            repaintOverlayWithUpdateCoordinates(true, true, true, false);
        }
    }
    @Override
    public void zoomReboundStart() {
    }
    @Override
    public void zoomReboundEnd(boolean isCanceled) {
        // The argument is the inverse of isCanceled. A cancelled rebound goes through the normal
        // zoom end.
        zoomEnd(!isCanceled);
    }

    // Size changed
    @Override
    public void sizeChanged(int w, int h) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        if (m_autoScrollSupporter != null) {
            repaintOverlayWithUpdateCoordinates(true, false, false, false);
        } else {
            // A size change outside auto-scroll also sets the fourth update flag. Scroll and zoom
            // ends leave it off.
            repaintOverlayWithUpdateCoordinates(true, true, true, true);
        }
    }

    // Handle menu event
    public void onSelect(View view, Object tag, Object optionalInfo) {
        Map<String, ?> optionalInfoMap;
        // Menu info that is not a Map is replaced by an empty map, so the handler always receives
        // a map. Keys are assumed to be Strings and are not checked.
        if (optionalInfo instanceof Map<?, ?>) {
            optionalInfoMap = (Map<String, ?>)optionalInfo;
        } else {
            optionalInfoMap = new HashMap<String,Object>();
        }
        // The menu item's tag must be an NtCommand, or this cast throws.
        fireCommandForContextMenuComponent(view, (NtCommand)tag, optionalInfoMap);
    }

    // Handle finger events
    // Finger touch began
    @Override
    public void fingerTouchBeganAtPoint(PointF point, int finger, Calendar startDateTime, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Each finger number maps to its own touch object, so simultaneous fingers are tracked
        // apart. All input kinds then go through the same touch pipeline.
        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchBeganAtPoint(point, touch, startDateTime, gestureId);
    }
    // Finger touch moved
    @Override
    public void fingerTouchMovedAtPoint(PointF point, int finger, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchMovedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Finger touch ended
    @Override
    public void fingerTouchEndedAtPoint(PointF point, int finger, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchEndedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Finger touch longpressed
    @Override
    public void fingerTouchLongPressedAtPoint(PointF point, int finger, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchLongPressedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Finger touch canceled
    @Override
    public void fingerTouchCanceled(int finger, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getFingerTouchWithFinger(finger);
        touchCanceled(touch, timeElapsed, gestureId);
    }

    // Handle pen events
    // Pen touch began
    @Override
    public void penTouchBeganAtPoint(PointF point, String penId, Calendar startDateTime, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // Pens are told apart by their id, so each pen keeps its own touch state.
        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchBeganAtPoint(point, touch, startDateTime, gestureId);
    }
    // Pen touch moved
    @Override
    public void penTouchMovedAtPoint(PointF point, String penId, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchMovedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Pen touch ended
    @Override
    public void penTouchEndedAtPoint(PointF point, String penId, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchEndedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Pen touch longpressed
    @Override
    public void penTouchLongPressedAtPoint(PointF point, String penId, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchLongPressedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Pen touch canceled
    @Override
    public void penTouchCanceled(String penId, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getPenTouchWithPenId(penId);
        touchCanceled(touch, timeElapsed, gestureId);
    }

    // Handle mouse events
    // Mouse(Pen) touch begin
    @Override
    public void mouseTouchBeganAtPoint(PointF point, Calendar startDateTime, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        // There is only one mouse touch, so mouse events always share one touch object.
        DrOvTouch touch = getMouseTouch();
        touchBeganAtPoint(point, touch, startDateTime, gestureId);
    }
    // Mouse(Pen) touch moved
    @Override
    public void mouseTouchMovedAtPoint(PointF point, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getMouseTouch();
        touchMovedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Mouse(Pen) touch ended
    @Override
    public void mouseTouchEndedAtPoint(PointF point, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getMouseTouch();
        touchEndedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Mouse(Pen) touch longpressed
    @Override
    public void mouseTouchLongPressedAtPoint(PointF point, long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getMouseTouch();
        touchLongPressedAtPoint(point, touch, timeElapsed, gestureId);
    }
    // Mouse(Pen) touch canceled
    @Override
    public void mouseTouchCanceled(long timeElapsed, int gestureId) {
        // ViewController are already closed -> do nothing
        if (m_closed) {
            DrUtLogger.error(0, null);
            return;
        }

        DrOvTouch touch = getMouseTouch();
        touchCanceled(touch, timeElapsed, gestureId);
    }

    // Undo
    // Get undo model
    public IModel undoModel() {
        // Not undo registering
        if (!m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return null;
        }

        return m_context.undoModel();
    }
    // Returns true if delays endRegistration.
    public boolean delayEndRegistration() {
        return m_delayEndRegistration;
    }
    // Sets the flag to delay endRegistration.
    public void setDelayEndRegistration(boolean is) {
        // Turning the delay on, or turning it off while no end is pending, only changes the flag.
        // Turning it off after endRegistration was deferred runs the deferred end here, so the
        // pending undo registration is closed before the flag changes.
        if (is || !m_delayingEndRegistration) {
            // immediately
            m_delayEndRegistration = is;
        } else {
            // end registration immediately and  set flag
            // Undo by self
            if (m_context.undoBySelf()) {
                endEdit(m_context.undoEditContext());
                m_context.setUndoEditContext(null);
                m_context.setUndoBySelf(false);
            }
            // Clear undo information
            m_context.setUndoModel(null);
            m_context.setUndoRegistering(false);

            // reset Flag
            m_delayingEndRegistration = false;

            // setting new flag
            m_delayEndRegistration = is;
        }

    }

    // Begin undo
    public void beginRegistration() {
        // Already undo registering
        if (m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return;
        }

        // Start undo registering
        m_context.setUndoRegistering(true);

        // undo: Begin an own edit if the caller has no undo edit context
        if (m_context.undoEditContext() == null) {
            m_context.setUndoEditContext(beginEdit(null));
            m_context.setUndoBySelf(true);
        }
        // undo: Undo edit context could not be created
        if (m_context.undoEditContext() == null) {
            // logical error or out of memory
            DrUtLogger.error(1, null);

            // This rolls back only what this method began. A caller's edit context is left alone.
            if (m_context.undoBySelf()) {
                // undo: By self
                endEdit(null);
                // undo: By self
                m_context.setUndoBySelf(false);
            }
            m_context.setUndoRegistering(false);
            return;
        }

        // Create an undo model
        m_context.setUndoModel(NtControllerUndoPerformer.makeNewUndoModelForController(this, "U"));
        // create undo model is failed
        if (m_context.undoModel() == null) {
            // logical error or out of memory
            DrUtLogger.error(2, null);

            if (m_context.undoBySelf()) {
                // End undo edit context
                endEdit(m_context.undoEditContext());
                // undo edit context nil
                m_context.setUndoEditContext(null);
                m_context.setUndoBySelf(false);
            }
            m_context.setUndoRegistering(false);
            return;
        }

        // Set the version
        int ver = 5;
        DrAcModel.setVersion(ver, m_context.undoModel());

        // Sets the type
        DrAcModel.setIntPropertyForName("R", 0, m_context.undoModel());

        // Add undo model by the edit context
        m_context.undoEditContext().addUndo(m_context.undoModel(), true);
    }

    // Register undo model
    public void registerUndoModel(IModel undoModel) {
        // Not undo registering
        if (!m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return;
        }

        // Argument check
        if (undoModel == null) {
            DrUtLogger.error(1, null);
            return;
        }
        // Only models that pass the command-model check are added as children. performUndoOrRedo
        // applies the same check when it rebuilds commands from these children.
        if (!DrCommand.checkCommandModel(undoModel)) {
            DrUtLogger.error(2, null);
            return;
        }

        // Add the command model as a child of the undo model
        DrAcModel.addChild(undoModel, m_context.undoModel());
    }

    // End undo
    public void endRegistration() {
        // Not undo registering
        if (!m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return;
        }

        // While the delay flag is set, the end is only recorded in m_delayingEndRegistration. The
        // undo model and edit context stay open until setDelayEndRegistration(false) finishes
        // them.
        if (m_delayEndRegistration) {
            // Register the end but deferred process
            m_delayingEndRegistration = true;
            return;
        }

        // Undo by self
        if (m_context.undoBySelf()) {
            // End the undo edit context
            endEdit(m_context.undoEditContext());
            // undo editing context should nil
            m_context.setUndoEditContext(null);
            // undo flag by its own
            m_context.setUndoBySelf(false);
        }

        // Initialize the undo model
        m_context.setUndoModel(null);

        // Reset undo registration
        m_context.setUndoRegistering(false);
    }

    // Cancel undo
    public void cancelRegistration() {
        // Not undo registering
        if (!m_context.undoRegistering()) {
            DrUtLogger.error(0, null);
            return;
        }

        // Initialize the undo model
        DrAcModel.removeChildren(m_context.undoModel());

        // Undo by self
        if (m_context.undoBySelf()) {
            // End the undo edit context
            endEdit(m_context.undoEditContext());
            // undo editing context should nil
            m_context.setUndoEditContext(null);
            // undo flag by its own
            m_context.setUndoBySelf(false);
        }
        // Initialize the undo model
        m_context.setUndoModel(null);

        // reset registration
        m_context.setUndoRegistering(false);
        // reset Flag
        m_delayingEndRegistration = false;
    }

	// フレームワークからユニットへの通知：
	@Override public void pauseReceiver()
	{
		if(!isDirectable()){   // ディレクション不可
			DrUtLogger.error(0,null);
			return;
		}
		final DrUnUnitController controller = this;
		// Pausing is done on the main thread, and the direction manager is looked up when the
		// runnable runs, so a missing manager is skipped quietly.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() { public void run()
		{
			NsDirectionManager directionManager = controller.getAppFrame().getDirectionManager();
			if(directionManager != null) directionManager.pauseDispatching();
		}});
	}
	@Override public void resumeReceiver()	// アプリフレームワークから通知
	{
		if(!isDirectable()){   // ディレクション不可
			DrUtLogger.error(0,null);
			return;
		}
		final DrUnUnitController controller = this;
		// Like pause, resuming runs on the main thread and does nothing if there is no direction
		// manager.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() { public void run()
		{
			NsDirectionManager directionManager = controller.getAppFrame().getDirectionManager();
			if(directionManager != null) directionManager.resumeDispatching();
		}});
	}
    
    // ディレクションの送信
    @Override
    public void sendModel(IModel model, DrCollaborationType collaborationType, DrCollaborationTarget collaborationTarget)
    {
        if(!isDirectable()){   // ディレクション不可
            DrUtLogger.error(0,null);
            return;
        }
        if(!DrAcModel.checkModel(model)){ 
            DrUtLogger.error(1,null);
            return;
        }
        NsDirectionManager directionManager = getAppFrame().getDirectionManager();
        if(directionManager == null){
            DrUtLogger.error(2,null);
            return;
        }
        
        // Permanent collaboration is sent as non-ad-hoc and ad-hoc as ad-hoc; any other type is
        // logged and nothing is sent.
        boolean adhoc = false;
        switch(collaborationType){
            case PERMANENT:
                adhoc = false;
                break;
            case AD_HOC:
                adhoc = true;
                break;
            default:
                DrUtLogger.error(3,null);
                return;
        }
        
        boolean echoBack = false;
        // Sending to everyone asks for an echo back to this client too; sending to others does
        // not.
        switch(collaborationTarget){
            case EVERYONE:
                echoBack = true;
                break;
            case OTHERS:
                echoBack = false;
                break;
            default:
                DrUtLogger.error(4,null);
                return;
        }
        
        directionManager.sendDirection(model, getUnitId(), adhoc, echoBack);
    }
    
    // コマンドイベントタイプの取捨選択
    // ～trueで無視/falseで受容
    @Override
    public boolean ignoreCommandEventType(DrCommandEventType type, DrCommand command, DrDirection direction)
    {
        // 処理不要なディレクションはここで弾く
        boolean ignore = true;
        // Selection-only directions and empty directions are never of interest here, whatever the
        // event type.
        switch(direction.type()){
            case NONE:
            case SELECT:
            case DESELECT:
                return ignore;
            default:
                break;
        }
        // 受容するイベントタイプ
        switch(type){
            case WILL_END_COMMAND:
            case WILL_EXECUTE_COMMAND:
            case DID_EXECUTE_COMMAND:
                ignore = false;
                break;
            default:
                break;
        }
        return ignore;
    }
    @Override
    public void handleDidBeginCommand(DrCommand command, DrDirection direction)
    {
    }
    @Override 
    public void handleWillEndCommand(DrCommand command, DrDirection direction)
    {
    }
    @Override
    public void handleWillExecuteCommand(DrCommand command, DrDirection direction)
    {
    	// タグのノーティファイヤが有効で、コマンドを監視している場合には、
    	// 下位のディレクションに情報を設定してもらう：
        if(m_watchCommandForTag && m_tagProxy.notifierEnablement()){
			switch(direction.type()){
				case ADD_REMOVE:
					if(m_tagProxy.requireNotificationForRemove())
					{
						((DrAddRemoveDirection)direction).setRemovedElementIds(m_removedElementIds);
					}
					break;
				// An erase can both split elements into pieces and remove them, so it may receive
				// both the division map and the removed-ID set.
				case ERASE:
					if(m_tagProxy.requireNotificationForDivide())
					{
						((DrEraseDirection)direction).setDivisionIdsMap(m_divisionIdsMap);
					}
					if(m_tagProxy.requireNotificationForRemove())
					{
						((DrEraseDirection)direction).setRemovedElementIds(m_removedElementIds);
					}
					break;
				case TRANSLATE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrTranslateDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case RESIZE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrResizeDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case SCALE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrScaleDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case ROTATE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrRotateDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case SET_VARIATION:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrSetVariationDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case SET_EXTRA_HANDLE_VARIATION:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrSetExtraHandleVariationDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case CHANGE_STYLE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrChangeStyleDirection)direction).setUpdatedElementIds(m_updatedElementIds);
						// ＜スタイルの変更を受けたモデルのIDを収集してもらう＞
					}
					break;
				case APPLY_VARIATION:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrApplyVariationDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				case EDIT_EXTRA_HANDLE:
					if(m_tagProxy.requireNotificationForUpdate())
					{
						((DrEditExtraHandleDirection)direction).setUpdatedElementIds(m_updatedElementIds);
					}
					break;
				default: break;
			}
		}
    }
    @Override 
    public void handleDidExecuteCommand(DrCommand command, DrDirection direction)
    {
    	// タグのノーティファイヤが有効で、コマンドを監視している場合には、
    	// 収集された情報を通知する：
        if(m_watchCommandForTag && m_tagProxy.notifierEnablement()){
            if(m_removedElementIds.size()>0) {
                m_tagProxy.notifyRemovedElementIds(m_removedElementIds);
                m_removedElementIds.clear();
            }
            if(m_updatedElementIds.size()>0) {
                m_tagProxy.notifyUpdatedElementIds(m_updatedElementIds);
                m_updatedElementIds.clear();
            }
            if(m_divisionIdsMap.size()>0) {
                // Each divided element is reported with the set of IDs it was split into.
                for(DrUtId id: m_divisionIdsMap.keySet()) {
                    m_tagProxy.notifyDividedElementId(id,m_divisionIdsMap.get(id));
                }
                m_divisionIdsMap.clear();
            }
        }
    }
    @Override 
    public void handleWillRegisterUndoModel(IModel undoModel, DrCommand command, DrDirection direction)
    {
    }
    @Override 
    public void handleDidRegisterUndoModel(IModel undoModel, DrCommand command, DrDirection direction)
    {
    }
    @Override 
    public void handleWillSendCollaborationData(Object collaborationData, DrCommand command, DrDirection direction)
    {
    }
    @Override 
    public void handleDidSendCollaborationData(Object collaborationData, DrCommand command, DrDirection direction)
    {
    }
    
    
    /** ＜INsDirectionHandler実装＞ **/
    
    // ハンドラの識別子を返す
    @Override public String getDirectionHandlerID()
    {
        // The unit ID doubles as the handler ID, the same ID passed as the sender when directions
        // are sent.
        return    getUnitId();
    }
    
    // 受信したディレクションをコマンドとして順に実行し、選択・コンテキストメニューの更新とオブザーバーへの通知を行う
    @Override
    public void handleDirections(List<NsReceivedDirection> directions, final INsDirectionObserver observer, final Runnable completeBlock)
    {
    	if(m_closed){ 
    		// すでに閉じられている
    		DrUtLogger.error(0,null);
    		return;
    	}
    	if(!isDirectable()){   // ディレクション不可
    		DrUtLogger.error(1,null);
    		return;
    	}
    	// Null and empty batches return quietly, without a log and without running completeBlock.
    	if(directions == null || directions.size() == 0){
    		return;
    	}
    	
        // If canvas queueing was already on, the caller owns it and it is left on; it is only
        // switched off at the end when this method turned it on.
        boolean canvasQueueing = true;
        if(!m_context.canvasQueueing()){    // キャンバスへの描画
            m_context.setCanvasQueueing(true);
            canvasQueueing = false;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        // These lists are handed to the selection manager so that commands executed below record
        // which selections changed or were removed; they are read after the loop.
        final ArrayList<DrUtId> updatedSelectionIds = new ArrayList<DrUtId>();
        selectionManager.setUpdatedSelectionIds(updatedSelectionIds);
        final ArrayList<DrUtId> removedSelectionIds = new ArrayList<DrUtId>();
        selectionManager.setRemovedSelectionIds(removedSelectionIds);
        
        boolean isModifiedModel = false; // 行程内にてドキュメントモデルの変更があるかどうかのフラグ
        boolean isModifiedCanvas = false; // 行程内にてキャンバスの変更があるかどうかのフラグ        
        
        for(NsReceivedDirection receivedDirection : directions){
            Object obj = receivedDirection.direction();
            if(!(obj instanceof IModel)){
                DrUtLogger.error(2,null);
                continue;
            }
            IModel model = (IModel)obj;
            // A direction with a newer version than this context understands is skipped rather
            // than restored, so newer senders cannot feed unknown formats into the command
            // manager.
            int version = DrDirection.getVersionFromModel(model);
            if(version > m_context.directionVersion()){
                DrUtLogger.error(3,null);
                continue;
            }
            
            // 受け取ったデータからディレクションを復元
            DrDirection direction = DrDirection.restoreDirectionFromModel(model, m_context);
            if(direction==null){
                DrUtLogger.error(4,null);
                continue;
            }
            
            
            // Marks whether this direction is an echo of one this client sent, so commands can
            // tell local from remote origin.
            direction.setBySelf(receivedDirection.receiveInfo().bySendBack);
            
            // 付加データの取得
            model = CmUtils.as(receivedDirection.direction(),IModel.class);
            IModel symbolModel = DrDirection.getAdditionalDataFromModel(model);

            // 情報を一つ一つコマンドとして処理していく
            DrCommand command = new DrCommand(m_context);
            command.setDirection(direction);
            if(symbolModel!=null)
                command.setExtraData(symbolModel);
            
            // Auto-destroy is turned off only around this execution so the direction's modified
            // flags can still be read afterwards; the command is destroyed explicitly below, and
            // the flag is restored for other callers.
            m_context.commandManager().setAutoDestroyCommand(false);
            m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
            m_context.commandManager().setAutoDestroyCommand(true);
            
            if(direction.modifiedModel()){
                isModifiedModel = true;
            }
            if(direction.modifiedCanvas()){
                isModifiedCanvas = true;
            }
            
            command.destroy();

        }
        
        
        if(!canvasQueueing){
            m_context.setCanvasQueueing(false);
        }
        
    	// The context menu is only reconsidered when it is showing and tied to a known selection
    	// id.
    	boolean isShowingContextMenu = showingContextMenu() != false && m_selectionIdForContextMenu != null;
    	if(updatedSelectionIds.size() > 0){
    		// 選択の更新の処理：
    		for(DrUtId id : updatedSelectionIds){
    			DrSelection selection = selectionManager.getSelectionById(id);
    			if(selection.touch()!=null)
    				m_context.clearLassoesForTouch(selection.touch());
    			// When the selection under the open context menu was updated, the menu is closed
    			// without animation and reopened at the selection's new position; only one
    			// selection can own the menu, so the loop stops there.
    			if(isShowingContextMenu && id.isEqualToId(m_selectionIdForContextMenu))
    			{
    				dismissContextMenuWithAnimation(false);
    				showContextMenuOnSelection(selection);
    				break;
    			}
    		}
    	}
    	
    	if(removedSelectionIds.size() > 0){
    		// Any removal clears all lassoes, not only those of the removed selections.
    		m_context.clearAllLassoes();
    		
    		if(isShowingContextMenu)
    		{
    			for (DrUtId id : removedSelectionIds)
    			{
    				// A removed selection under the open context menu closes the menu with
    				// animation; there is nothing to reopen it on.
    				if(id.isEqualToId(m_selectionIdForContextMenu))
    				{
    					dismissContextMenuWithAnimation(true);
    					break;
    				}
    			}
    		}
    	}
    	
    	// Only the updated list is detached here; the removed list stays registered with the
    	// selection manager.
    	selectionManager.setUpdatedSelectionIds(null);
    	
    	// オブザーバーへドキュメントモデルの変更を通知
    	if(isModifiedModel){
    	    observer.documentModified();
    	}
    	
    	// オブザーバーへキャンバスの変更を通知
    	if(isModifiedCanvas){
    	    observer.pageContentsChanged(this.getPageController());
    	}
        
        // The completion block runs only when the method gets this far; the early returns for a
        // closed unit, an undirectable unit or an empty list never call it.
        completeBlock.run();
    }
    
    
    // 外部インタラクション ; 問い合わせ情報
    public boolean isSelectingStroke()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.STROKE, false);
        }
        return  bRetval;
    }
    public boolean isSelectingStrokeOnly()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.STROKE, true);
        }
        return  bRetval;
    }
    public boolean isSelectingUnit()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.UNIT, false);
        }
        return  bRetval;
    }
    public boolean isSelectingUnitOnly()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.UNIT, true);
        }
        return  bRetval;
    }
    /* ****************************************************************/
    
    public boolean isSelectingShape()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.SHAPE, false);
        }
        return  bRetval;
    }
    public boolean isSelectingShapeOnly()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.SHAPE, true);
        }
        return  bRetval;
    }
    public boolean isSelectingArrow()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.ARROW, false);
        }
        return  bRetval;
    }
    public boolean isSelectingArrowOnly()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = checkSelectingElementWithType(DrElementType.ARROW, true);
        }
        return  bRetval;
    }
    /* ****************************************************************/

    public boolean isSelectingGroup(){
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return false;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        // Any selection that carries at least one group ID makes this true.
        if(selectionManager.selectionCount() != 0){
            List<DrSelection> selections = m_context.selectionManager().getAllSelections();
            for(DrSelection selection : selections){
                if(selection.groupIds() != null && selection.groupIds().size() > 0){
                    return true;
                }
            }
        }
        
        return false;
    }
    public boolean isSelectingGroupOnly(){
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return false;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        if(selectionManager.selectionCount() != 0){
            boolean containsGroup = false;
            
            List<DrSelection> selections = m_context.selectionManager().getAllSelections();
            for(DrSelection selection : selections){
                // True only when every selection is a group-member-only selection; a single other
                // selection makes it false.
                if(selection.groupMemberOnly()){
                    containsGroup = true;
                }
                else{
                    containsGroup = false;
                    break;
                }
            }
            
            return containsGroup;
        }
        else{
            return false;
        }
    }
    
    public int selectedGroupCount(){
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return 0;
        }
        
        DrSelectionManager selectionManager = m_context.selectionManager();
        if(selectionManager.selectionCount() != 0){
            int count = 0;
            
            List<DrSelection> selections = m_context.selectionManager().getAllSelections();
            for(DrSelection selection : selections){
                // Counts group IDs across all selections, so a group whose ID appears in two
                // selections is counted twice.
                if(selection.groupIds() != null){
                    count += selection.groupIds().size();
                }
            }
            
            return count;
        }
        else{
            return 0;
        }
    }
    
    public boolean canRasterizeSelection()
    {
        boolean bRetval = false;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            bRetval = m_context.selectionManager().hasSelection();
        }
        return  bRetval;
    }
    public byte[] rasterizeSelection(float scaleFactor)
    {
        byte[] bRetval = null;
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
        }
        else{
            // Only the first selection is rasterized; any further selections are ignored. An empty
            // or null list returns null.
            List<DrSelection> selections = m_context.selectionManager().getAllSelections();
            if(selections != null && selections.size() != 0)
            {
                // 先頭の選択領域のスナップショットイメージをJPEGで返す
                DrSelection selection = selections.get(0);
                // The snapshot covers both the logical bounds and the display bounds of the first
                // selection, so nothing drawn outside the model bounds is clipped.
                RectEx targetRect = IOSUtil.CGRectUnion(selection.bounds(), selection.displayBounds());
                // Selections whose shorter side is over 94 keep the default factor of 1.5 before
                // the caller's scaleFactor is applied.
                float sc = 1.5f;
                float length = Math.min(targetRect.width, targetRect.height);
                if(length > 94.f)
                {
                    // 既定の倍率のまま
                }
                else
                {
                    // Short sides are scaled up so the shorter side reaches 94, and never below
                    // 3.5x; for example a 20-wide side gives 94/20 = 4.7, and a 40-wide side gives
                    // 2.35, which is raised to 3.5.
                    sc = 94.f / length;
                    if(sc < 3.5f)
                        sc = 3.5f;
                }
                sc *= scaleFactor;
                // The inset is negative, so the rectangle grows; dividing by the final scale keeps
                // the margin at 3 output pixels, e.g. at sc 3.0 the rect grows by 1 unit on each
                // side.
                float inset = -3.f;
                inset /= sc;
                targetRect = IOSUtil.CGRectInset(targetRect, inset, inset);
                
                Bitmap image = getSnapShotImageOfSelection(selection, targetRect, sc, sc);
            
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG has no alpha channel, so transparent areas of the snapshot will not survive
                // in the returned bytes; quality is fixed at 100.
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                bRetval = stream.toByteArray();
            }
        }
        return  bRetval;
    }
    
    
    // 外部インタラクションのプロキシ提供
    public DrUnExternalInteractionProxy getExternalInteractionProxy()
    {
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return null;
        }
        
        // Coordinates are brought up to date before the first proxy is created so it sees current
        // geometry.
        if(!m_coordinatesUpdated){
            updateCoordinates();
        }
        
        // 生成して返却
        return new DrUnExternalInteractionProxy(m_context);
    }
    
    // ペーストボードデータを展開して要素を挿入
    public void addPasteboardData(File pasteboardData, EditContext ec)
    {
        if(m_closed){ 
            // すでに閉じられている
            DrUtLogger.error(0,null);
            return;
            
        }
        if(pasteboardData == null){
            DrUtLogger.error(1,null);
            return;
        }
        
        try{
            RectEx elementsBounds = new RectEx();
            List<IModel> elementAndGroupsModelList = 
                NtPasteDataUtil.importModelsFromFile(
                        pasteboardData, 
                        getDocument(), 
                        new NtPasteDataUtil.IPreChecker(){
                            @Override
                            public void preCheck(IModel rootModel) {
                                String modelType = rootModel.getModelType();
                                // Only "pbdrawelements" data at version 3 is accepted; anything
                                // else throws, and the exception is caught and logged below, so no
                                // element is added.
                                if(!"pbdrawelements".equals(modelType)){
                                    DrUtLogger.error(2,"[addPasteboardData:] Unsupported pasteboard data.");
                                    throw new CmException("DRAW", "[addPasteboardData:] Unsupported pasteboard data.");
                                }
                                
                                int pbVersion = rootModel.getPropertyAsInt("version",-1);
                                if(pbVersion != PASTEBOARD_DATA_VERSION){
                                    DrUtLogger.error(3,"[addPasteboardData:] Unsupported pasteboard data version.");
                                    throw new CmException("DRAW", "[addPasteboardData:] Unsupported pasteboard data version.");
                                }
                                
                                // The recorded bounds are read into elementsBounds, and missing
                                // values default to 0.
                                float rx = (float)rootModel.getPropertyAsDouble("x", 0.0);
                                float ry = (float)rootModel.getPropertyAsDouble("y", 0.0);
                                float rw = (float)rootModel.getPropertyAsDouble("width", 0.0);
                                float rh = (float)rootModel.getPropertyAsDouble("height", 0.0);
                                elementsBounds.set(rx, ry, rw, rh);
                            }
                        });

                    // 先頭がグループモデル、残りが要素モデル
                    if(elementAndGroupsModelList != null && elementAndGroupsModelList.size() >= 2){
                        List<IModel> elementModelList = new ArrayList<IModel>(elementAndGroupsModelList);
                        IModel groupsModel = elementModelList.get(0);
                        // If the first model is not a valid "groups" model, nothing is pasted at
                        // all.
                        if(!DrAcModel.checkModel(groupsModel) || !"groups".equals(DrAcModel.type(groupsModel))){
                            DrUtLogger.error(5,null);
                        }
                        else{
                            // 先頭をpop
                            elementModelList.remove(0);
                            // Elements are pasted at their stored positions, with no offset and a
                            // scale of 1.
                            float offsetX = 0.f;
                            float offsetY = 0.f;
                            // The edit context is set only for this insertion so the added
                            // elements undo with the caller's edit, then it is cleared again.
                            if(ec != null){
                                m_context.setUndoEditContext(ec);
                            }
                            addElementModels(elementModelList, groupsModel, offsetX, offsetY, 1, IOSUtil.CGPointZero, false);
                            if(ec != null){
                                m_context.setUndoEditContext(null);
                            }
                        }
                    }
                    else{
                        DrUtLogger.error(4,null);
                    }
        }
        catch(Exception e){
	        DrUtLogger.error(6, String.format("Failed to restore pasteboard data, %s", e));
        }
    }

	//------------------------------------------------------------------------------
	//! @name Public API
	//------------------------------------------------------------------------------
	//@{

	/**
	 * グローバル境界をローカル座標情報へ変換する。
	 * 
	 *@param globalBounds グローバル境界
	 *@param globalZoom グローバル拡大率
	 *@param (out) localGeometry ローカル座標情報
	 *@return true(成功)
	 */
	public boolean checkLocalValueOfGlobalBounds( final RectF globalBounds, final float globalZoom, final GeometricProps localGeometry )
	{
		boolean result = false;
		
		// A closed controller leaves localGeometry untouched and returns false.
		if( m_closed ){
			DrUtLogger.error( 0, null );
			return result;
		}
		
		float viewportAngle = m_context.displayAngleInRadians(); // ラジアン
		// 変換前: ワールド座標
		PointF leftTop = new PointF(globalBounds.left, globalBounds.top);
		PointF rightBottom = IOSUtil.CGPointMake(globalBounds.right, globalBounds.bottom);
		
		// 変換実行
		leftTop = DrAcSprite.localPointFromGlobalPoint(leftTop, m_context.canvas());
		rightBottom = DrAcSprite.localPointFromGlobalPoint(rightBottom, m_context.canvas());
		
		// Undo the display rotation about the rect's own center so width and height are measured
		// unrotated; rotating about the origin would move the rect away from the converted
		// corners.
		if( viewportAngle != 0.0f ){
			float centerX = (leftTop.x + rightBottom.x) / 2;
			float centerY = (leftTop.y + rightBottom.y) / 2;
			// 中心点を軸に表示角度の分だけ逆回転させる
			Matrix transform = new Matrix();
			transform.setRotate( (float) Math.toDegrees(-viewportAngle), centerX, centerY );
			leftTop = IOSUtil.CGPointApplyAffineTransform( leftTop, transform );
			rightBottom = IOSUtil.CGPointApplyAffineTransform( rightBottom, transform );
		}
		
		// A missing stage or a zero stage zoom falls back to 1 rather than dividing by zero.
		// Example: canvas zoom 2 on a stage at zoom 0.5 gives a content scale of 4.
		float viewportZoom = getStage() != null && getStage().getZoom() != 0.0f ? m_context.canvasZoom() / getStage().getZoom() : 1.0f; // キャンバス倍率をステージ倍率で割る
		
		// ローカルRectエリア
		localGeometry.origin = new PointF( leftTop.x, leftTop.y );
		// Width or height comes out negative if the rotated corners cross over; nothing here
		// normalizes them.
		localGeometry.size = new SizeF( rightBottom.x - leftTop.x, rightBottom.y - leftTop.y );
		// The stored rotation is the display angle in radians, the same value that was undone
		// above.
		localGeometry.rotation = viewportAngle;
		localGeometry.contentScale = viewportZoom;
		result = true;
		return result;
	
	}
	
	//@}


	//------------------------------------------------------------------------------
	//! @name Property accessors
	//------------------------------------------------------------------------------
	//@{

	//
	// Basic
	//

	/**
	 * [R/W] 範囲外を裁断する（部分クリップ）
	 * <br>
	 */
	public boolean autoClipping() {
		return m_autoClipping;
	}
	
	public void setAutoClipping( boolean autoClipping ) {
		if( m_closed ){
			DrUtLogger.error( 0, null );
			return;
		}
		m_autoClipping = autoClipping;

		// The flag is stored even when no clipping can be applied yet, so a later activate or
		// deactivate still honors it.
		if( m_sprite == null || IOSUtil.CGRectIsEmpty(m_context.contentBounds()) ){
			return;
		}
		
		// 編集中はクリップを外し、非編集中はクリップする
		if( m_autoClipping ){
			if( m_active ){
				if( m_sprite.isClipping() ){
					DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
						public void run() {
							m_sprite.setClipping( false );
						}
					});
				}
			}else{
				if( m_sprite.isClipping() == false ){
					DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
						public void run() {
							m_sprite.setClipping( true );
						}
					});
				}
			}
		}else{
			if( m_sprite.isClipping() ){
				DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
					public void run() {
						m_sprite.setClipping( false );
					}
				});
			}
		}
	}


	/**
	 * [R/W] 編集データ適用時にundo登録するか
	 * <br>
	 */
	public boolean applyEditDataWithUndoRegistration() {
		return m_applyEditDataWithUndoRegistration;
	}
	
	public void setApplyEditDataWithUndoRegistration( boolean value ) {
		m_applyEditDataWithUndoRegistration = value;
	}


	/**
	 * [R/W] undo/redo時に編集データを登録するか
	 * <br>
	 */
	public boolean registerEditDataWhenUndoOrRedo() {
		return m_registerEditDataWhenUndoOrRedo;
	}
	
	public void setRegisterEditDataWhenUndoOrRedo( boolean value ) {
		m_registerEditDataWhenUndoOrRedo = value;
	}

	//@}
	
	//------------------------------------------------------------------------------
	/**
	 * コンテンツプロパティを適用する.
	 */
	void applyContentProperties()
	{
		// スプライトにコンテント情報を設定する.
		this.updateBaseSprite();
		// Must run after updateBaseSprite only in that both read the same context values; the
		// saved model keeps only non-default properties.
		this.saveContentProperties();
		
		
		// Coordinates and mask are only refreshed while editing; activate refreshes them itself
		// when editing starts.
		if( m_active )
		{
			// 座標系を更新する.
			this.updateCoordinates();

			// 切り抜きを更新する.
			this.updateMask();
		}
	}

	//------------------------------------------------------------------------------
	//! @name Factory methods
	//------------------------------------------------------------------------------
	//@{

	//
	// Info
	//
	
	/**
	 * [W/R] [static]
	 * @return {Number} モデルバージョン番号
	 */
	public static int VERSION() {
		// Must match the version written by createEmptyModel.
		return VERSION;
	}
	/**
	 * [W/R] [static]
	 * @return {String} モデルタイプ
	 */
	public static String MODEL_TYPE() {
		return MODEL_TYPE;
	}

	
	//
	// Actions
	//
	
	/**
	 * [static] 空ユニットを生成する.
	 */
	public static IModel createEmptyModel( final IModelManager targetModelManager )
	{
		// A null rect, zero angle and scale 1 leave all content properties at their defaults, so
		// none are written.
		return createEmptyModel( targetModelManager, IOSUtil.CGRectNull, 0, 1 );
	}
	
	/**
	 * [static] 空ユニットを生成する.
	 */
	public static IModel createEmptyModel( final IModelManager targetModelManager, RectF rect, float angle, float scale )
	{
		return createEmptyModel( targetModelManager, ( null != rect ) ? new RectEx(rect) : null, angle, scale );
	}
	
	/**
	 * [static] 空ユニットを生成する.
	 */
	public static IModel createEmptyModel( final IModelManager targetModelManager, RectEx rect, float angle, float scale )
	{
		// 対象モデルマネージャーが未設定
		if( null == targetModelManager ){
			// エラー発生
			DrUtLogger.error( 0, null );
			return null;
		}
		
		// --------------------
		// モデル生成
		// --------------------
		IModel targetModel = targetModelManager.newModel( MODEL_TYPE );

		// 
		// バージョン
		// 
		
		// バージョンは新規作成時の現在のバージョンに設定する.
		targetModel.setVersion( VERSION );
		
		// 
		// 動的プロパティ
		// 
		
		DrAcModel.setIntPropertyForName( "R", 0, targetModel );
		DrAcModel.setIntPropertyForName( "LV", VERSION, targetModel );
		DrAcModel.setIntPropertyForName( "LR", REVISION, targetModel );
		DrAcModel.setIntPropertyForName( "MV", VERSION, targetModel );
		DrAcModel.setIntPropertyForName( "MR", REVISION, targetModel );
		// ユニットID
		String unitID = CmLocalIdManager.getInstance().generateSubIdWithType( "unit" );
		DrAcModel.setStringPropertyForName( "unitId", unitID, targetModel );
		

		// 
		// 静的プロパティ
		// 

		// コンテントプロパティ
		float contentAngle = DrUtMathUtility.adjustRadian(angle);			// 角度
		float contentScale = scale;									// 倍率
		
		// A zero scale is logged and replaced by 1, since sizes are later multiplied by it and
		// scales are divided through.
		if( 0 == contentScale ){
			DrUtLogger.error( 1, null );
			contentScale = 1;
		}

		
		// Properties equal to their defaults (0 for position, size and angle, 1 for scale) are not
		// written; readers must treat a missing property as the default.
		if( false == IOSUtil.CGRectIsNull(rect) )
		{
			// 原点
			if( 0 != rect.x ){
				DrAcModel.setFloatPropertyForName( "x", rect.x, targetModel );
			}
			if( 0 != rect.y ){
				DrAcModel.setFloatPropertyForName( "y", rect.y, targetModel );
			}

			// サイズ
			if( 0 != rect.width ){
				DrAcModel.setFloatPropertyForName( "width", rect.width, targetModel );
			}
			if( 0 != rect.height ){
				DrAcModel.setFloatPropertyForName( "height", rect.height, targetModel );
			}
		}
		// 回転角
		if( 0 != contentAngle ){
			// 回転モディファイア（ラジアン）
			DrAcModel.setFloatPropertyForName( "rotation", contentAngle, targetModel );
		}
		// 倍率
		if( 1 != contentScale ){
			DrAcModel.setFloatPropertyForName( "contentScale", contentScale, targetModel );
		}

		// 終了
		return targetModel;
	}
	
	/**
	 * [static] 子ユニットを含むユニットを生成する.
	 */
	public static IModel createModelWithChildUnitModel( final IModel childUnitModel )
	{
		return createModelWithChildUnitModel( childUnitModel, IOSUtil.CGRectNull, 0, 1 );
	}
	
	/**
	 * [static] 子ユニットを含むユニットを生成する.
	 */
	public static IModel createModelWithChildUnitModel( final IModel childUnitModel, final RectEx rect, final float angle, final float scale )
	{
		// 子モデルが未設定
		if( null == childUnitModel ){
			// エラー発生
			DrUtLogger.error( 0, null );
			return null;
		}

		//
		// unitElement作成.
		//
		IModel unitElementModel = DrUnitElement.newUnitElementModelWithUnitModel( childUnitModel );

		if( null == unitElementModel ) {
			// エラー発生
			DrUtLogger.error( 1, null );
			// 終了
			return null;
		}

		//
		// ユニットエレメントマネージャーを生成.
		//
		IModel elementManagerModel = DrElementManager.newElementManagerModelWithElementModels( IOSUtil.listWithObjects(new IModel[]{ unitElementModel }), childUnitModel );

		if( null == elementManagerModel ) {
			// エラー発生
			DrUtLogger.error( 2, null );
			// 終了
			return null;
		}

		//
		// ユニットモジュールモデルを生成.
		//
		IModel moduleModel = DrModule.newModuleModelWithElementManagerModel( elementManagerModel, null, null, childUnitModel );

		if( null == moduleModel ) {
			// エラー発生
			DrUtLogger.error( 3, null );
			// 終了
			return null;
		}
		// --------------------
		// ユニットモデル
		// --------------------
		// ユニット空モデルを生成
		IModel targetModel = createEmptyModel( childUnitModel.getModelManager(), rect, angle, scale );
		if( null == targetModel ) {
			// エラー発生
			DrUtLogger.error( 4, null );
			// 終了
			return null;
		}

		// --------------------
		// モジュールモデルを登録する
		// --------------------
		DrAcModel.setModelPropertyForName( "M", moduleModel, targetModel );

		// 
		// 子モデル（child）
		// 
		DrAcModel.addChild( childUnitModel, targetModel );

		// 終了
		return targetModel;
	}
	
	/**
	 * [static]
	 * 共有のUndoPerformerを登録する。
	 * @param targetModelManager
	 */
	public static void registerPerformer( final IModelManager targetModelManager )
	{
		// One static performer is shared by every controller under the key "U"; registering null
		// under that key removes it.
		targetModelManager.registerUndoPerformer( "U", sharedUndoPerformer );
	}
	
	/**
	 * [static]
	 * 共有のUndoPerformerの登録を解除する。
	 * @param targetModelManager
	 */
	public static void unregisterPerformer( final IModelManager targetModelManager )
	{
		targetModelManager.registerUndoPerformer( "U", null );
	}
	
	//@}


	//------------------------------------------------------------------------------
	//! @name other helpers : model cleanup related
	//------------------------------------------------------------------------------
	//@{

	/**
	 * cleanupの検査対象として無視すべきモデルのタイプを列挙する.
	 */
	public static List<String> getSkippableModelTypesForCleanup()
	{
		// Models of these types are skipped by cleanup checks.
		return IOSUtil.listWithObjects( new String[]{ "E", "G" } );
	}
	//@}

	//------------------------------------------------------------------------------
	//! @name Internal
	//------------------------------------------------------------------------------
	//@{

	/**
	 * コンテント情報をモデルへ保存する.
	 * 既定値のプロパティは削除する.
	 */
	private void saveContentProperties()
	{
		if( m_model == null ){
			return;
		}

		// A null bounds rect is saved as all zeros, which removes the position and size
		// properties.
		RectEx bounds = m_context.contentBounds();
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		if( false == IOSUtil.CGRectIsNull(bounds) ){
			x = bounds.x;
			y = bounds.y;
			width = bounds.width;
			height = bounds.height;
		}
		float contentAngle = m_context.contentAngleInRadians();
		float contentScale = m_context.contentScale();

		if( 0 != x ){
			DrAcModel.setFloatPropertyForName( "x", x, m_model );
		}else{
			DrAcModel.removePropertyForName( "x", m_model );
		}
		if( 0 != y ){
			DrAcModel.setFloatPropertyForName( "y", y, m_model );
		}else{
			DrAcModel.removePropertyForName( "y", m_model );
		}
		// サイズ（倍率を乗算しておく）
		if( 0 != width ){
			DrAcModel.setFloatPropertyForName( "width", width * contentScale, m_model );
		}else{
			DrAcModel.removePropertyForName( "width", m_model );
		}
		if( 0 != height ){
			DrAcModel.setFloatPropertyForName( "height", height * contentScale, m_model );
		}else{
			DrAcModel.removePropertyForName( "height", m_model );
		}
		// Each property is removed when it equals its default, so the model stays in the same
		// minimal form createEmptyModel produces.
		if( 0 != contentAngle ){
			DrAcModel.setFloatPropertyForName( "rotation", contentAngle, m_model );
		}else{
			DrAcModel.removePropertyForName( "rotation", m_model );
		}
		if( 1 != contentScale ){
			DrAcModel.setFloatPropertyForName( "contentScale", contentScale, m_model );
		}else{
			DrAcModel.removePropertyForName( "contentScale", m_model );
		}
	}

	/**
	 * 編集状態にする.
	 */
	private void activate()
	{
		// Guards against registering listeners twice; m_active itself is only set inside the
		// main-thread runnable.
		if( m_active ){
			return;
		}

		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			public void run() {
				Viewport viewport = NtEditorWindowController.getInstance().getDocument().getMainView();
				Layer overLayer = viewport.getOverLayer();
				overLayer.setStage( m_overlay );

				// 既定の閾値を退避する（非編集化時に戻す）
				m_defaultHoldThreshold = viewport.getHoldThreshold();
				m_defaultDragThreshold = viewport.getDragThreshold();

				// 自動リストガードの有無で使うジェスチャ認識器を切り替える
				m_autoWristGuardEnabled = m_context.autoWristGuardEnabled();
				NtInteractiveEventManager eventManager = getAppFrame().getInteractiveEventManager();
				if( m_autoWristGuardEnabled ){
					eventManager.addTouchListener( m_gestureRecognizer2 );
					eventManager.addLongPressListener( m_gestureRecognizer2 );
				}else{
					eventManager.addTouchListener( m_gestureRecognizer );
					eventManager.addLongPressListener( m_gestureRecognizer );
				}
				m_touchCount = 0;
				m_notifyingTouch = false;
				eventManager.addViewportListener( DrUnUnitController.this );

				// Must be true before updateCoordinates, which only updates the recognizers and
				// overlay while active.
				m_active = true;
				updateCoordinates();
				updateMask();

				// 編集中はクリップを外す
				if( m_autoClipping && !IOSUtil.CGRectIsEmpty(m_context.contentBounds()) && m_sprite != null && m_sprite.isClipping() ){
					m_sprite.setClipping( false );
				}
				updateLongPressSettings();
				m_tagProxy.setHandlerEnablement( true );
			}
		});
	}

	/**
	 * 編集状態を解除する.
	 */
	private void deactivate()
	{
		if( !m_active ){
			return;
		}

		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			public void run() {
				// Tag handlers are disabled and touches cancelled first, so no gesture runs while
				// listeners and overlay are being torn down.
				m_tagProxy.setHandlerEnablement( false );
				cancelAllTouches();

				// 描画中の通知を終える
				if( m_notifyingTouch ){
					NtEditorWindowController editorWindowController = m_context.editorWindowController();
					if( editorWindowController != null ){
						editorWindowController.userDrawingEnd();
					}
					m_notifyingTouch = false;
				}

				NtInteractiveEventManager eventManager = getAppFrame().getInteractiveEventManager();
				if( m_autoWristGuardEnabled ){
					eventManager.removeTouchListener( m_gestureRecognizer2 );
					eventManager.removeLongPressListener( m_gestureRecognizer2 );
				}else{
					eventManager.removeTouchListener( m_gestureRecognizer );
					eventManager.removeLongPressListener( m_gestureRecognizer );
				}

				// 非編集中はクリップする
				if( m_autoClipping && !IOSUtil.CGRectIsEmpty(m_context.contentBounds()) && m_sprite != null && !m_sprite.isClipping() ){
					m_sprite.setClipping( true );
				}

				Viewport viewport = NtEditorWindowController.getInstance().getDocument().getMainView();
				viewport.resetOverLayer();
				m_overlay.clearAllLayers();

				// 退避しておいた閾値を戻す
				viewport.setHoldThreshold( m_defaultHoldThreshold );
				viewport.setDragThreshold( m_defaultDragThreshold );
				eventManager.removeViewportListener( DrUnUnitController.this );

				// Selection, unit modes, context menu and auto-scroll state only live while
				// editing and are reset here.
				deselect();
				m_unitModeMap.clear();
				if( showingContextMenu() ){
					dismissContextMenuWithAnimation( true );
				}

				if( m_autoScrollSupporter != null ){
					m_autoScrollSupporter.autoScrollingEnded();
					m_autoScrollSupporter = null;
					m_autoScrollTargetSelection = null;
				}
				// Cleared last, so cancelAllTouches above still sees the controller as active.
				m_active = false;
			}
		});
	}

	/**
	 * 全タッチを取り消す.
	 */
	private void cancelAllTouches()
	{
		if( !m_active ){
			return;
		}

		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			public void run() {
				// Only the recognizer chosen at activation is cancelled.
				if( m_autoWristGuardEnabled ){
					m_gestureRecognizer2.cancelAll();
				}else{
					m_gestureRecognizer.cancelAll();
				}
			}
		});
	}

	/**
	 * 座標系を更新する.
	 */
	private void updateCoordinates()
	{
		final RectEx areaBounds = m_context.areaBounds();
		final RectEx displayBounds = m_context.displayBounds();
		final float displayAngleInRadians = m_context.displayAngleInRadians();
		final float displayZoom = m_context.canvasZoom();

		// Recognizers follow the display geometry only while editing; the mesh bounds below are
		// updated either way.
		if( m_active ){
			m_gestureRecognizer.updateCoordinates( displayBounds, displayAngleInRadians, displayZoom );
			m_gestureRecognizer2.updateCoordinates( displayBounds, displayAngleInRadians, displayZoom );
			DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
				public void run() {
					m_overlay.updateCoordinates( displayBounds, displayAngleInRadians, displayZoom );
				}
			});
		}

		RectEx meshBounds = m_context.meshManager().bounds();
		// With no mesh bounds yet, a square ten times the area width is centered on the area.
		// Example: an area 100 wide centered at (50, 50) gives a 1000 by 1000 square from (-450,
		// -450).
		if( IOSUtil.CGRectIsNull(meshBounds) ){
			// 未設定時は領域の中心を軸に、領域幅の10倍の正方形とする
			float centerX = IOSUtil.CGRectGetMidX( areaBounds );
			float centerY = IOSUtil.CGRectGetMidY( areaBounds );
			float size = areaBounds.width * 10;
			float halfSize = size / 2;
			m_context.meshManager().updateBounds( IOSUtil.CGRectMake(centerX - halfSize, centerY - halfSize, size, size) );
		}else if( !IOSUtil.CGRectContainsRect(meshBounds, areaBounds) ){
			// 領域を含むように拡張する
			m_context.meshManager().updateBounds( IOSUtil.CGRectUnion(meshBounds, areaBounds) );
		}
		m_coordinatesUpdated = true;
	}

	/**
	 * スプライトにコンテント情報を設定する.
	 */
	private void updateBaseSprite()
	{
		if( m_sprite == null ){
			return;
		}

		final float contentAngle = m_context.contentAngleInRadians();
		final float contentScale = m_context.contentScale();
		// Content bounds are centered; the sprite needs origin-based bounds after applying
		// rotation and scale.
		RectEx bounds = DrUtMathUtility.originBaseBoundsFromCenterBaseBoundsInRadians( m_context.contentBounds(), contentAngle, contentScale );
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		if( false == IOSUtil.CGRectIsNull(bounds) ){
			x = bounds.x;
			y = bounds.y;
			width = bounds.width;
			height = bounds.height;
		}
		final float spriteX = x;
		final float spriteY = y;
		final float spriteWidth = width;
		final float spriteHeight = height;

		DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
			public void run() {
				// キューイング中でなければ、ここでまとめて反映する
				boolean queueingBySelf = false;
				// If no one else is queueing canvas updates, queueing is turned on around the
				// seven setters so they apply together, then turned off; queueing begun elsewhere
				// is left on.
				if( !m_context.canvasQueueing() ){
					m_context.setCanvasQueueing( true );
					queueingBySelf = true;
				}
				DrAcSprite.setX( spriteX, m_sprite );
				DrAcSprite.setY( spriteY, m_sprite );
				DrAcSprite.setWidth( spriteWidth, m_sprite );
				DrAcSprite.setHeight( spriteHeight, m_sprite );
				DrAcSprite.setAngleInRadians( contentAngle, m_sprite );
				DrAcSprite.setScaleX( contentScale, m_sprite );
				DrAcSprite.setScaleY( contentScale, m_sprite );
				if( queueingBySelf ){
					m_context.setCanvasQueueing( false );
				}
			}
		});
	}

	/**
	 * 切り抜きを更新する.
	 */
	private void updateMask()
	{
		// The mask is in local content coordinates, so its origin is always (0, 0); it is only
		// reset when the size changed.
		final RectEx clippingBounds = IOSUtil.CGRectMake( 0, 0, m_context.contentBounds().width, m_context.contentBounds().height );
		if( !IOSUtil.CGRectEqualToRect(clippingBounds, m_maskLayer.clippingBounds()) ){
			DrUtApplicationUtility.performActionOnMainThread( new Runnable() {
				public void run() {
					m_maskLayer.setClippingBounds( clippingBounds );
				}
			});
		}
	}
	
	// methods for styles
	
	private DrStPenStyle getCurrentPenStyleForTouch(DrOvTouch t, boolean adjustLineDashOnZoom)
	{
		DrStPenStyle style=m_context.currentPenStyle();
		// update line dash by display zoom
		if(adjustLineDashOnZoom){
			if(style instanceof DrStSimplePenStyle){
				DrStSimplePenStyle simpleStyle=(DrStSimplePenStyle) style;
				if(simpleStyle.lineDash()!=null){
					// Dash lengths are divided by the display zoom so they look the same on
					// screen. For example, at zoom 2.0 the scale is 0.5.
					float scale=1.0f/m_context.displayZoom();
					simpleStyle.updateLineDashWithScale(scale,true);
				}
			}
		}
		return style;
	}
	
	private DrStSimplePenStyle getCurrentEraserStyleForTouch(DrOvTouch t, boolean adjustLineWidthOnZoom)
	{
		DrStSimplePenStyle style=m_context.currentEraserStyle();
		if(adjustLineWidthOnZoom){
			// The line width is divided by the zoom each time this runs. If the context hands back
			// the same object every time, repeated calls keep shrinking it, because the value is
			// not taken from an unscaled base.
			style.setLineWidth(style.lineWidth()/m_context.displayZoom());
		}
		return style;
	}
	
	private DrStSimplePenStyle getCurrentLassoStyleForTouch(DrOvTouch t, boolean adjustLineWidthAndLineDashOnZoom)
	{
		DrStSimplePenStyle style=m_context.currentLassoStyle();
		if(adjustLineWidthAndLineDashOnZoom){
			float scale=1.0f/m_context.displayZoom();
			style.setLineWidth(style.lineWidth()*scale);
			style.updateLineDashWithScale(scale,false);
		}
		return style;
	}
	
	private DrStSimplePenStyle getCurrentRubberBandFrameStyleForTouch(DrOvTouch t, boolean adjustLineWidthAndLineDashOnZoom)
	{
		DrStSimplePenStyle style=m_context.currentRubberBandFrameStyle();
		if(adjustLineWidthAndLineDashOnZoom){
			float scale=1.0f/m_context.displayZoom();
			style.setLineWidth(style.lineWidth()*scale);
			style.updateLineDashWithScale(scale,false);
		}
		return style;
	}
	
	// method for modes
	
	private enum DrUnAppMode
	{
		NONE,
		PEN,
		LASSO,
		ERASER,
	};
	
	private enum DrUnAppPenType
	{
		NONE,
		SIMPLE,
		CALLIGRAPHIC,
		FOUNTAIN,
	};
	
	private enum DrUnAppLassoType
	{
		NONE,
		NORMAL,
		INCLUSIVE,
	};
	
	/**
	 * Copies the context's current tool, pen and lasso settings into the touch's mode entry,
	 * creating the entry on first use. The pen type and marker flag are updated only in pen mode,
	 * so otherwise they keep their earlier values.
	 */
	private DrUnUnitMode updateUnitModeForTouch(DrOvTouch t)
	{
		int tuid=t.uid();
		DrUnUnitMode unitMode=m_unitModeMap.get(tuid);
		if(unitMode==null){
			unitMode=new DrUnUnitMode();
			m_unitModeMap.put(tuid,unitMode);
		}
		
		switch(m_context.currentToolMode()){
			case PEN:
				unitMode.appMode=DrUnAppMode.PEN;
				switch(m_context.currentPenType()){
					case SIMPLE:
						unitMode.appPenType=DrUnAppPenType.SIMPLE;
						break;
					case CALLIGRAPHIC:
						unitMode.appPenType=DrUnAppPenType.CALLIGRAPHIC;
						break;
					case FOUNTAIN:
						unitMode.appPenType=DrUnAppPenType.FOUNTAIN;
						break;
					default:
						DrUtLogger.error(0,null);
						unitMode.appPenType=DrUnAppPenType.NONE;
						break;
				}
				unitMode.markerModeEnabled=m_context.markerModeEnabled();
				break;
			case ERASER:
				unitMode.appMode=DrUnAppMode.ERASER;
				break;
			case SELECT:
				unitMode.appMode=DrUnAppMode.LASSO;
				break;
			default:
				unitMode.appMode=DrUnAppMode.NONE;
				break;
		}
		
		if(m_context.inclusiveLassoEnabled()){
			unitMode.appLassoType=DrUnAppLassoType.INCLUSIVE;
		}else{
			unitMode.appLassoType=DrUnAppLassoType.NORMAL;
		}

		return unitMode;
	}
	
	/**
	 * Refreshes the mode entry of every cached touch, including touches that are already in
	 * progress.
	 */
	private void updateUnitModeForAllTouches()
	{
		{
			final int count=m_fingerTouchMap.size();
			for(int i=0;i<count;i++){
				final DrOvTouch t=m_fingerTouchMap.valueAt(i);
				updateUnitModeForTouch(t);
			}
		}
		
		if(m_mouseTouch!=null){
			updateUnitModeForTouch(m_mouseTouch);
		}
		
		for(final DrOvTouch t : m_penTouchMap.values()){
			updateUnitModeForTouch(t);
		}
	}
	
	/**
	 * One set of interactions is built per touch and shared across the three modes. A change to an
	 * interaction's state through one mode is therefore seen by the others for the same touch.
	 */
	private void resetInteractionsForTouch(DrOvTouch t)
	{
		DrLassoInteraction lasso=new DrLassoInteraction(m_context);
		DrEraseInteraction eraser=new DrEraseInteraction(m_context);
		DrLongPressInteraction longPress=new DrLongPressInteraction(m_context);
		DrEditInteraction edit=new DrEditInteraction(m_context);
		
		longPress.setHideRubberBandHandlesOfNewSelection(true);
		
		// "pen(foundation)" mode
		m_penMode.setInteractionForTouch(t,edit,DrMode.Process.NORMAL_SELECT);
		m_penMode.setInteractionForTouch(t,longPress,DrMode.Process.LONG_PRESS);
		m_penMode.setInteractionForTouch(t,lasso,DrMode.Process.LONG_PRESS_TOUCH);
		
		// "eraser(foundation)" mode
		m_eraserMode.setInteractionForTouch(t,eraser,DrMode.Process.NORMAL_TOUCH);
		m_eraserMode.setInteractionForTouch(t,edit,DrMode.Process.NORMAL_SELECT);
		m_eraserMode.setInteractionForTouch(t,longPress,DrMode.Process.LONG_PRESS);
		m_eraserMode.setInteractionForTouch(t,lasso,DrMode.Process.LONG_PRESS_TOUCH);
		
		// "lasso(foundation)" mode
		m_lassoMode.setInteractionForTouch(t,lasso,DrMode.Process.NORMAL_TOUCH);
		m_lassoMode.setInteractionForTouch(t,edit,DrMode.Process.NORMAL_SELECT);
		m_lassoMode.setInteractionForTouch(t,longPress,DrMode.Process.LONG_PRESS);
	}
	
	/**
	 * Styles are reset only while nothing is selected, so a touch on a selection keeps the styles
	 * it had from before.
	 */
	private void resetStylesForTouch(DrOvTouch t)
	{
		if(m_context.selectionManager().hasSelection()==false){
			DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
			if(unitMode==null){
				unitMode=updateUnitModeForTouch(t);
			}
			
			// stroke style / eraser style
			switch(unitMode.appMode){
				case PEN:
					m_context.setStrokeStyleForTouch(t,getCurrentPenStyleForTouch(t,true));
					break;
				case ERASER:
					m_context.setEraserStyleForTouch(t,getCurrentEraserStyleForTouch(t,true));
					break;
				default:
					break;
			}
			
			// lasso style
			m_context.setLassoStyleForTouch(t,getCurrentLassoStyleForTouch(t,true));
		}
	}
	
	private void resetFixedStylesForTouch(DrOvTouch t)
	{
		// rubber-band frame style
		m_context.setRubberBandFrameStyleForTouch(t,getCurrentRubberBandFrameStyleForTouch(t,false));
	}
	
	// methods for long-press
	
	private void updateLongPressSettings()
	{
		// A duration of -1 means long press is off for pen and eraser when it is disabled, and for
		// any other tool mode. The select tool always uses 0.8.
		double duration=-1.0f;
		
		switch(m_context.currentToolMode()){
			case PEN:
			case ERASER:
				duration=m_context.longPressEnabled() ? m_context.longPressDuration() : -1;
				break;
			case SELECT:
				duration=0.8;
				break;
			default:
				break;
		}
		
		// update settings & gesture recognizers
		m_context.settings().longPressDuration=duration;
		m_gestureRecognizer.setLongPressDuration(duration);
		m_gestureRecognizer2.setLongPressDuration(duration);
		
		// apply long-press settings to the active recognizer
		if(m_context.autoWristGuardEnabled()){
			m_gestureRecognizer2.updateLongPressSettings();
		}else{
			m_gestureRecognizer.updateLongPressSettings();
		}
	}
	
	// ------------------------
	
	private void repaintOverlayWithUpdateCoordinates(boolean updateCoordinates,boolean clearAllLassoes,boolean repaintAllSelections,boolean repaintAllLayers)
	{
		if(clearAllLassoes){
			m_context.clearAllLassoes();
		}
		
		if(updateCoordinates){
			this.updateCoordinates();
		}
		
		if(repaintAllSelections){
			m_context.selectionManager().repaintAllSelections();
		}
		
		if(repaintAllLayers){
			m_overlay.repaintAllLayers();
		}
		
		m_overlay.setIsVisible(true);
	}
	
	// ------------------------
	
	private DrOvTouch getFingerTouchWithFinger(int finger)
	{
		DrOvTouch t=null;
		
		// Finger numbers of 100000 or more are rejected and null is returned, so callers must
		// handle a null touch.
		if(finger>=MIN_EXTERNAL_FINGER_NUMBER){
			DrUtLogger.error(0,null);
			return t;
		}
		// Finger touches use negated finger numbers as uids, so they never collide with pen uids
		// counted up from m_penIdCounter or with the mouse uid 0, provided finger numbers are
		// positive and the counter starts at zero or above. All three kinds share m_unitModeMap,
		// which is keyed by uid.
		final int tuid=-finger;
		final int touchKey=tuid;
		t=m_fingerTouchMap.get(touchKey);
		if(t==null){
			t=new DrOvTouch();
			t.setType(DrOvTouch.Type.NONE);
			t.setDevice(DrOvTouch.Device.FINGER);
			t.setUid(tuid);
			m_fingerTouchMap.put(touchKey,t);
			
			updateUnitModeForTouch(t);
			resetInteractionsForTouch(t);
			resetFixedStylesForTouch(t);
		}
		
		return t;
	}
	
	/**
	 * Each new pen id gets the next counter value as its uid and keeps it for the life of this
	 * controller.
	 */
	private DrOvTouch getPenTouchWithPenId(String penId)
	{
		DrOvTouch t=m_penTouchMap.get(penId);
		if(t!=null){
			return t;
		}else{
			t=new DrOvTouch();
			t.setType(DrOvTouch.Type.NONE);
			t.setDevice(DrOvTouch.Device.PEN);
			t.setUid(m_penIdCounter++);
			m_penTouchMap.put(penId,t);
			
			updateUnitModeForTouch(t);
			resetInteractionsForTouch(t);
			resetFixedStylesForTouch(t);
			
			return t;
		}
	}
	
	/**
	 * The single mouse touch always uses uid 0.
	 */
	private DrOvTouch getMouseTouch()
	{
		if(m_mouseTouch!=null){
			return m_mouseTouch;
		}else{
			m_mouseTouch=new DrOvTouch();
			m_mouseTouch.setType(DrOvTouch.Type.NONE);
			m_mouseTouch.setDevice(DrOvTouch.Device.MOUSE);
			m_mouseTouch.setUid(0);
			updateUnitModeForTouch(m_mouseTouch);
			resetInteractionsForTouch(m_mouseTouch);
			resetFixedStylesForTouch(m_mouseTouch);
			
			return m_mouseTouch;
		}
	}
	
	/**
	 * Only overlay id 1 is mapped. Any other id gives null, which leaves the touch without an
	 * overlay until a later event supplies a valid id.
	 */
	private DrOvOverlay getOverlayWithId(int overlayId)
	{
		DrOvOverlay overlay=null;
		
		switch (overlayId) {
		case OVERLAY_ID_DEFAULT:
			overlay = m_overlay;
			break;
		}

		return overlay;
	}
	
	private void touchBeganAtPoint(PointF p,DrOvTouch t,Calendar cal,int overlayId)
	{
		if(t.overlay()==null){
			t.setOverlay(getOverlayWithId(overlayId));
		}
		
		boolean cancel=false;
		
		t.setType(DrOvTouch.Type.BEGAN);
		t.setPoint(p);
		t.setStartPoint(p);
		t.setMaxDistanceFromStartPoint(0.0f);
		// Every per-stroke field is reset because DrOvTouch objects are cached and reused for each
		// new stroke from the same finger, pen or mouse.
		t.setTimeOffset(0);
		t.setStartDateTime(cal);
		t.setLongPressed(false);
		t.setIsIgnored(false);
		t.setTargetSelectionId(null);
		
		DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
		if(unitMode==null){
			unitMode=updateUnitModeForTouch(t);
		}
		
		// The began event handler may mark the touch ignored. That skips style reset and mode
		// dispatch here, and the moved, ended and long-pressed handlers then do nothing for this
		// touch.
		handleTouchBeganEventByTouch(t);
		cancel=t.isIgnored();
		
		if(cancel==false){
			// reset appearance-related states for touch
			resetStylesForTouch(t);
			
			// dispose of interaction by app mode
			switch(unitMode.appMode){
				case PEN:
				{
					if(m_context.selectionManager().hasSelection()==false){
						DrInteraction inter=null;
						
						// dispose of drawing interaction by pen type
						switch(unitMode.appPenType){
							case SIMPLE:
								inter=new DrReducibleDrawInteraction(m_context);
								((DrReducibleDrawInteraction) inter).setMarkerModeEnabled(unitMode.markerModeEnabled);
								break;
							case CALLIGRAPHIC:
								inter=new DrCalligraphicDrawInteraction(m_context);
								((DrCalligraphicDrawInteraction) inter).setMarkerModeEnabled(unitMode.markerModeEnabled);
							    break;
							case FOUNTAIN:
								inter=new DrFountainDrawInteraction(m_context);
								((DrFountainDrawInteraction) inter).setMarkerModeEnabled(unitMode.markerModeEnabled);
								break;
							default:
								DrUtLogger.error(0,null);
								return;
						}
						
						// register drawing interaction
						m_penMode.setInteractionForTouch(t,inter,DrMode.Process.NORMAL_TOUCH);
					}
					
					// set inclusion-only flag to lasso interaction by app lasso type
					{
						DrLassoInteraction lasso=(DrLassoInteraction) m_penMode.getInteractionForTouch(t,DrMode.Process.LONG_PRESS_TOUCH);
						switch(unitMode.appLassoType){
							case NORMAL:
								lasso.setInclusionOnly(false);
								break;
							case INCLUSIVE:
								lasso.setInclusionOnly(true);
								break;
							default:
								break;
						}
					}
					
					m_penMode.handleTouch(t);
					break;
				}
				case ERASER:
				{
					// set inclusion-only flag to lasso interaction by app lasso type
					{
						// This reads the lasso from m_penMode, not m_eraserMode. Both modes were
						// given the same lasso instance for LONG_PRESS_TOUCH in
						// resetInteractionsForTouch, so setting it here changes the one the eraser
						// mode uses.
						DrLassoInteraction lasso=(DrLassoInteraction) m_penMode.getInteractionForTouch(t,DrMode.Process.LONG_PRESS_TOUCH);
						switch(unitMode.appLassoType){
							case NORMAL:
								lasso.setInclusionOnly(false);
								break;
							case INCLUSIVE:
								lasso.setInclusionOnly(true);
								break;
							default:
								break;
						}
					}
					
					m_eraserMode.handleTouch(t);
					break;
				}
				case LASSO:
				{
					// set inclusion-only flag to lasso interaction by app lasso type
					{
						DrLassoInteraction lasso=(DrLassoInteraction) m_lassoMode.getInteractionForTouch(t,DrMode.Process.NORMAL_TOUCH);
						switch(unitMode.appLassoType){
							case NORMAL:
								lasso.setInclusionOnly(false);
								break;
							case INCLUSIVE:
								lasso.setInclusionOnly(true);
								break;
							default:
								break;
						}
					}
					
					m_lassoMode.handleTouch(t);
					break;
				}
				default:
					DrUtLogger.error(1,null);
					break;
			}
		}
	}
	
	private void touchMovedAtPoint(PointF p,DrOvTouch t,long offset,int overlayId)
	{
		// moved
		if(t.isIgnored()==false){
			// track the maximum distance from the start point
			float distance = DrUtPathUtility.getDistanceBetweenPoints(p,t.startPoint());
			if (distance > t.maxDistanceFromStartPoint()) {
				t.setMaxDistanceFromStartPoint(distance);
			}
			
			if(t.overlay()==null){
				t.setOverlay(getOverlayWithId(overlayId));
			}
			
			t.setType(DrOvTouch.Type.MOVED);
			t.setPoint(p);
			t.setTimeOffset(offset);
			
			DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
			if(unitMode==null){
				unitMode=updateUnitModeForTouch(t);
			}
			
			// dispose of interaction (mode) by app mode
			switch(unitMode.appMode){
				case PEN:
					m_penMode.handleTouch(t);
					break;
				case ERASER:
					m_eraserMode.handleTouch(t);
					break;
				case LASSO:
					m_lassoMode.handleTouch(t);
					break;
				default:
					DrUtLogger.error(0,null);
					return;
			}
			
			handleTouchMovedEventByTouch(t);
		}
	}
	
	private void touchEndedAtPoint(PointF p,DrOvTouch t,long offset,int overlayId)
	{
		// ended
		if(t.isIgnored()==false){
			boolean isTapped=checkTapForTouch(t);
			// A tap is canceled instead of ended only when it lands outside the content bounds,
			// the content bounds are not empty, and nothing is selected. For example, with bounds
			// 800x600, a tap at (900,10) is canceled and a tap at (100,10) is ended.
			boolean shouldBlur=(isTapped && (IOSUtil.CGRectIsEmpty(m_context.contentBounds())==false) && (m_context.selectionManager().hasSelection()==false) ?
				(IOSUtil.CGRectContainsPoint(IOSUtil.CGRectMake(0,0,m_context.contentBounds().width,m_context.contentBounds().height), t.point())==false ? true : false) :
				false);
			
			if(t.overlay()==null){
				t.setOverlay(getOverlayWithId(overlayId));
			}
			
			t.setType(shouldBlur ? DrOvTouch.Type.CANCELED : DrOvTouch.Type.ENDED);
			t.setPoint(p);
			t.setTimeOffset(offset);
			
			DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
			if(unitMode==null){
				unitMode=updateUnitModeForTouch(t);
			}
			
			boolean selected=false;
			final DrUtId prevId=t.targetSelectionId();
			
			// dispose of interaction (mode) by app mode
			switch(unitMode.appMode){
				case PEN:
					m_penMode.handleTouch(t);
					break;
				case ERASER:
					m_eraserMode.handleTouch(t);
					break;
				case LASSO:
					// restore inclusion-only flag to be used for re-selecting.
					// inclusion-only is turned on in inclusive-lasso-mode when the touch begins.
					if(
						(unitMode.appLassoType==DrUnAppLassoType.INCLUSIVE) &&
						isTapped &&
						(shouldBlur==false) &&
						(m_context.selectionManager().hasSelection()==false) &&
						(m_contextMenuWasShownWhenTouchBegan==false)
					){
						// In inclusive-lasso mode, a plain tap that selects nothing switches the
						// lasso back to non-inclusive so the tap can re-select. touchBeganAtPoint
						// turns inclusion-only back on at the next touch start.
						DrLassoInteraction lasso=(DrLassoInteraction) m_lassoMode.getInteractionForTouch(t,DrMode.Process.NORMAL_TOUCH);
						lasso.setInclusionOnly(false);
					}
					
					m_lassoMode.handleTouch(t);
					break;
				default:
					DrUtLogger.error(0,null);
					return;
			}
			
			if(t.targetSelectionId()!=null){
				// A touch counts as selecting only if its handling set a target selection id that
				// differs from the one it had before. Re-hitting the same selection reports false.
				if((prevId!=null) && prevId.isEqualToId(t.targetSelectionId())){
					selected=false;
				}else{
					selected=true;
				}
			}
			
			if(isTapped){
				handleTouchTappedEventByTouch(t,selected,shouldBlur);
			}else{
				handleTouchEndedEventByTouch(t,selected);
			}
		}
	}
	
	private void touchLongPressedAtPoint(PointF p,DrOvTouch t,long offset,int overlayId)
	{
		// long-pressed
		if(t.isIgnored()==false){
			if(t.overlay()==null){
				t.setOverlay(getOverlayWithId(overlayId));
			}
			
			t.setType(DrOvTouch.Type.LONG_PRESSED);
			t.setPoint(p);
			t.setTimeOffset(offset);
			t.setLongPressed(true);
			
			DrUnUnitMode unitMode=m_unitModeMap.get(t.uid());
			if(unitMode==null){
				unitMode=updateUnitModeForTouch(t);
			}
			
			boolean selected=false;
			final DrUtId prevId=t.targetSelectionId();
			
			// dispose of interaction (mode) by app mode
			switch(unitMode.appMode){
				case PEN:
					m_penMode.handleTouch(t);
					break;
				case ERASER:
					m_eraserMode.handleTouch(t);
					break;
				case LASSO:
					m_lassoMode.handleTouch(t);
					break;
				default:
					DrUtLogger.error(0,null);
					return;
			}
			
			if(t.targetSelectionId()!=null){
				if((prevId!=null) && prevId.isEqualToId(t.targetSelectionId())){
					selected=false;
				}else{
					selected=true;
				}
			}
			
			handleTouchLongPressedEventByTouch(t,selected);
		}
	}

	private void touchCanceled(DrOvTouch touch, long time, int overlayId)
	{
		// 処理不要タッチの場合は飛ばす
		if (touch.isIgnored()) {
			return;
		}
		
		// オーバーレイを設定する
		if (touch.overlay() == null) {
			touch.setOverlay(getOverlayWithId(overlayId));
		}
		
		// タイプを設定する
		touch.setType(DrOvTouch.Type.CANCELED);

		// 時間の設定
		touch.setTimeOffset(time);
		
		// タッチごとのユニットモードを取得し、無いときは更新する
		DrUnUnitMode unitMode = m_unitModeMap.get(touch.uid());
		// Touches that began before a mode change may have no stored mode, so it is computed when
		// the cancel arrives.
		if (unitMode == null) {
			unitMode = updateUnitModeForTouch(touch);
		}
		
		// タッチを記録する
		switch (unitMode.appMode) {
		case PEN:
			m_penMode.handleTouch(touch);
			break;
		case ERASER:
			m_eraserMode.handleTouch(touch);
			break;
		case LASSO:
			m_lassoMode.handleTouch(touch);
			break;
		default:
			// An unknown mode is logged and the cancel event is not forwarded.
			DrUtLogger.error(0, null);
			return;
		}
		
		// タッチキャンセルのイベントを転送する
		this.handleTouchCanceledEventByTouch(touch);
	}

	private boolean checkTapForTouch(DrOvTouch touch) {
		// タップのしきい値未満の距離で、長押しタップされていないかチェックする
		if (touch.longPressed()) {
			return false;
		}
		// The tap threshold is in screen units and is divided by the zoom to get document units.
		// For example, a threshold of 10 at zoom 2 allows 5 units of movement.
		return touch.maxDistanceFromStartPoint() < m_context.settings().tapThreshold
				/ m_context.displayZoom();
	}

	private void handleWillChangeOrientationNotification() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}
		
		// コンテキストメニューを表示中の場合、表示を消す
		if (showingContextMenu()) {
			dismissContextMenuWithAnimation(true);
		}

		// オーバーレイを非表示にする
		m_overlay.setIsVisible(false);

		// タッチをキャンセルする
		cancelAllTouches();
		
		// 選択範囲表示のLassoをクリアする
		m_context.clearAllLassoes();
	}

	private void handleDidChangeOrientationNotification() {
		if (m_closed) {
			DrUtLogger.error(0, null);
			return;
		}
		
		// オーバーレイを表示する
		m_overlay.setIsVisible(true);
	}
	
	//
	// Notification
	//
	
	// ペンのツールを切り替えたときの処理
	private void handlePenChangedEvent(NtToolChangedContext cc)
	{
		// タッチをキャンセルする
		cancelAllTouches();
		
		// モード情報を更新する
		this.updateUnitModeForAllTouches();
	}
	
	// 消しゴムツールを切り替えたときの処理
	private void handleEraserChangedEvent(NtToolChangedContext cc) {
		// タッチをキャンセルする
		cancelAllTouches();
	}
	
	// なげなわツールを切り替えたときの処理
	private void handleLassoChangedEvent(NtSelectModeChangedContext cc) {
		// タッチをキャンセルする
		cancelAllTouches();
		
		// モード情報を更新する
		this.updateUnitModeForAllTouches();
	}
	
	// 使用モードを変更されたときの処理
	private void handleToolModeChangedEvent(NtToolModeChangedContext cc) {
		// タッチをキャンセルする
		cancelAllTouches();
		
		// モード情報を更新する
		this.updateUnitModeForAllTouches();
		
		// 長押し設定をアップデートする
		this.updateLongPressSettings();
	}
	
	//
	// Command
	//
	
	// 共有ビューへ移動するとき
	private void handleMoveToShareLayerCommand(CmContext cc) {
		// 連携先のコントローラを取得する、無ければエラー
		DrUnUnitController uc = m_context.collaboratingAnotherController();
		if (uc == null) {
			DrUtLogger.error(0, null);
			return;
		}
		
		// 選択範囲の取得
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(1, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		if (selection == null) {
			return;
		}
		
		// 選択範囲に含まれるエレメントをリスト化
		List<DrElement> elements = selection.getElements();
		int count = elements.size();
		if (count == 0) {
			return;
		}
		
		// Removeコマンドを作成
		DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);
	
		// モデルを作る
		List<IModel> models = new ArrayList<IModel>();
		IModel rootDrawableModel = DrAcModel.newModelWithType("groups", m_model);
		models.add(rootDrawableModel);
		
		// 転記対象のグループ情報を取得
		DrGrGroupManager groupManager = m_context.groupManager();
		Set<DrUtId> groupIds = null;
		// The loop walks from the end so that models.add(1, ...) rebuilds the forward order. The
		// remove direction receives elements last-first.
		for (int i = count - 1; i >= 0; i--) {
			DrElement element = elements.get(i);
			DrUtId elementId = element.uid();
			if (elementId == null) {
				DrUtLogger.error(2, null);
				continue;
			}
			
			// 転記したエレメントは消したいので、Removeコマンドに追加する
			addRemoveDirection.removeElement(element);
						
			// 転記したエレモデを覚える
			models.add(1, element.model());
			
			// 転記対象のエレメントが属しているグループIDを取得する
			groupIds = groupManager.getGroupsContainingMember(elementId, false, false);
			// An element that belongs to no group gets no entry in the root model. Paste then
			// treats it as ungrouped.
			if (groupIds == null || groupIds.size() <= 0) {
				continue;
			}
			
			// グループIDを文字列化
			int gcount = groupIds.size();
			List<String> groupIdStrings = new ArrayList<String>(gcount);
			for (DrUtId gid : groupIds) {
				String gids = DrUtIdGenerator.stringFromId(gid);
				if (gids == null) {
					DrUtLogger.error(3, null);
					continue;
				}
				groupIdStrings.add(gids);
			}
			
			// エレモデにグループ情報を設定する
			String modelId = DrUtIdGenerator.stringFromId(element.uid());
			// The root "groups" model maps each element's id string to the list of id strings of
			// the groups containing it. Paste reads this back to rebuild the groups.
			DrAcModel.setArrayPropertyForName(modelId, groupIdStrings, rootDrawableModel);
		}
		
		// 移動元objetsをファイルに出力する　
		
		final RectEx bounds = selection.bounds();
		// The bounds of the selection are written into the export root so that paste can centre
		// the content on its anchor point. Version 3 is the highest version that paste accepts.
		File file = NtPasteDataUtil.exportModelsAsFile(models, getDocument(), 
				new NtPasteDataUtil.IRootModelCreator() {
			@Override
			public IModel create(IModelManager modelManager) {
				IModel root = modelManager.newModel("pbdrawelements");
				root.setProperty("version", PASTEBOARD_DATA_VERSION);
				root.setProperty("x", bounds.x);
				root.setProperty("y", bounds.y);
				root.setProperty("width", bounds.width);
				root.setProperty("height", bounds.height);
				return root;
			}
		});
		
		// Deselectコマンドを作る
		DrDeselectDirection deselectDirection = (DrDeselectDirection)new DrDeselectDirection().initWithContext(m_context);
		deselectDirection.removeSelection(selection);
	
		// DeselectとRemoveのコマンドを実行する
		DrCommand command = new DrCommand(m_context);
		command.setDirection(deselectDirection);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
		
		// Undo registration is held open from here until after the paste into the collaborating
		// controller, so that the remove and the paste fall into one undo registration. It must be
		// turned back off at the end, or later commands would keep being merged into it.
		m_context.undoManager().setDelayEndRegistration(true);
		
		command = new DrCommand(m_context);
		command.setDirection(addRemoveDirection);
		// The removal is permanent and sent to everyone, so every participant's drawing loses the
		// moved elements.
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
		
		// 連携先のコントローラに貼り付ける
		uc.addPasteboardData(file, m_context.undoEditContext());
		
		m_context.undoManager().setDelayEndRegistration(false);
	}
		
	// コピーするとき
	private void handleCopyCommand(CmContext cc) {
		// 選択範囲の取得
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(1, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		if (selection == null) {
			return;
		}
		
		// 選択範囲に含まれるエレメントをリスト化
		List<DrElement> elements = selection.getElements();
		int count = elements.size();
		if (count == 0) {
			return;
		}
				
		DrElement minIndexElement = elements.get(0);
		
		// モデルを作る
		List<IModel> models = new ArrayList<IModel>();
		// ルートモデルを作成し、追加する
		IModel rootDrawableModel = DrAcModel.newModelWithType("groups", m_model);
		models.add(rootDrawableModel);
		
		List<CtTaggableObject> taggableObjects = new ArrayList<CtTaggableObject>();
		CtTaggableObject taggableObject;
		HashSet<DrUtId> targetGroupIds = new HashSet<DrUtId>();
		
		// 選択範囲に含まれるグループのIDを取得する
		DrGrGroupManager groupManager = m_context.groupManager();
		Set<DrUtId> groupIds = null;
		// Unlike move-to-share, copy walks forwards and appends, which gives the same order: the
		// root model first, then the elements in selection order.
		for (int i = 0; i < count; i++) {
			DrElement element = elements.get(i);
			DrUtId elementId = element.uid();
			if (elementId == null) {
				DrUtLogger.error(2, null);
				continue;
			}
			
			// 転記したエレモデを覚える
			models.add(element.model());
			
			// 転記したエレメントを覚える
			if (element.type() == DrElementType.UNIT || m_tagProxy.checkTaggedElement(element)) {
				taggableObject = m_tagProxy.getTaggableObjectForElement(element);
				if (taggableObject != null) {
					taggableObjects.add(taggableObject);
				}
			}
	
			// 転記対象のエレメントが属しているグループIDを取得する
			groupIds = groupManager.getGroupsContainingMember(elementId, false, false);
			if (groupIds == null || groupIds.size() <= 0) {
				continue;
			}
			
			// グループIDを文字列化
			int gcount = groupIds.size();
			List<String> groupIdStrings = new ArrayList<String>(gcount);
			for (DrUtId gid : groupIds) {
				String gids = DrUtIdGenerator.stringFromId(gid);
				if (gids == null) {
					DrUtLogger.error(3, null);
					continue;
				}
				groupIdStrings.add(gids);
				
				// 取得したグループIDを保持しておく
				targetGroupIds.add(gid);
			}
			
			// エレモデにグループ情報を設定する
			String modelId = DrUtIdGenerator.stringFromId(element.uid());
			DrAcModel.setArrayPropertyForName(modelId, groupIdStrings, rootDrawableModel);
		}
		
		if (targetGroupIds.size() > 0) {
			for (DrUtId gid : targetGroupIds) {
				if (m_tagProxy.checkTaggedGroupWithId(gid)) {
					taggableObject = m_tagProxy.getTaggableObjectForGroupWithId(gid, true);
					taggableObjects.add(taggableObject);
				}
			}
		}
		
		// 移動元objetsをファイルに出力する　
		final RectEx bounds = selection.bounds();
		
		if (taggableObjects.size() > 0) {
		}
		
		File file = NtPasteDataUtil.exportModelsAsFile(models, getDocument(), 
				new NtPasteDataUtil.IRootModelCreator() {
			@Override
			public IModel create(IModelManager modelManager) {
				IModel root = modelManager.newModel("pbdrawelements");
				root.setProperty("version", PASTEBOARD_DATA_VERSION);
				root.setProperty("x", bounds.x);
				root.setProperty("y", bounds.y);
				root.setProperty("width", bounds.width);
				root.setProperty("height", bounds.height);
				return root;
			}
		});

		// クリップボードに登録する
		if (file != null) {
			// The argument 3 marks the current drawing data kind. Paste asks for kind 3 first and
			// falls back to kind 2.
			NtNoteDataProvider.putClipboard(CmUtils.getApplicationContext(), 3);
		} else {
			DrUtLogger.error(4, null);
		}
	}

	// 貼り付けするとき
	private void handlePasteCommand(CmContext cc) {
		// 既存の選択を解除する
		deselect();
		
		// このユニットの貼り付け情報を取得する
		File file = NtNoteDataProvider.getClipboard(CmUtils.getApplicationContext(), 3);
		// A kind-3 entry takes priority, and kind 2 is read only when none exists.
		if (file == null) {
			// 旧の描画コンテンツの貼り付けを試みる
			file = NtNoteDataProvider.getClipboard(CmUtils.getApplicationContext(), 2);
		}
		// With no drawing data on the clipboard, plain text becomes a text unit through the note
		// controller. The method still returns, so no drawing elements are added in that case.
		if (file == null) {
			// テキストから貼り付けを試みる
			String text = CmUtils.getTextFromClipboard();
			if (text != null) {
				NtNoteController nc = this.getNoteController();
				if (nc != null) {
					nc.createTextUnitFromPlainText(text, cc);
				}
			}

			DrUtLogger.error(2, null);
			return;
		}
		
		// Pasteの基準となる点を取得する
		float mx = 0, my = 0;
		// Anchor priority for the paste: first the centre of the "DrR" rect, then the "location"
		// point, and otherwise the centre of the visible display.
		Object obj = cc.getExtData("DrR");
		if (obj != null) {
			// アンカーヒントあり
			RectEx rect = (RectEx)obj;
			mx = IOSUtil.CGRectGetMidX(rect);
			my = IOSUtil.CGRectGetMidY(rect);
		} else {
			// ロケーションヒントあり
			obj = cc.getExtData("location");
			if (obj != null) {
				PointF pf = (PointF)obj;
				mx = pf.x;
				my = pf.y;
			} else {
				// 何もない場合には、中心に貼り付ける
				PointF lt = m_context.displayLeftTop();
				PointF rb = m_context.displayRightBottom();
				// Centre of the visible area, for example corners (0,0) and (800,600) give
				// (400,300).
				mx = (lt.x + rb.x) / 2.0f;
				my = (lt.y + rb.y) / 2.0f;
			}
		}
		
		// 転記するモデルを取得する
		try {
			// オプションを用意する
			final HashMap<String, Object> opts = new HashMap<String, Object>();
			
			final RectEx bounds = new RectEx();

			List<IModel> models = NtPasteDataUtil.importModelsFromFile(file, getDocument(), 
				new NtPasteDataUtil.IPreChecker() {
					@Override
					public void preCheck(IModel model) {
						// モデルタイプ確認
						if (!model.getModelType().equals("pbdrawelements")) {
							DrUtLogger.error(5, model.getModelType());
							throw new CmException("DR0001", "unsupported data in pasteboard");
						}
						
						// バージョンチェック
						int version = model.getPropertyAsInt("version", -1);
						// Newer data than version 3 is refused. A missing version reads as -1 and
						// is accepted.
						if (version > PASTEBOARD_DATA_VERSION) {
							DrUtLogger.error(6, null);
							throw new CmException("DR0002", "unsupported data version in pasteboard");
						}
						
						float x = (float)model.getPropertyAsDouble("x", 0);
						float y = (float)model.getPropertyAsDouble("y", 0);
						float w = (float)model.getPropertyAsDouble("width", 0);
						float h = (float)model.getPropertyAsDouble("height", 0);
						
						// Missing bounds default to 0, so the content is then offset relative to
						// the origin.
						bounds.set(x, y, w, h);
					}
				}
			);
			
			// At least two models are required: the "groups" root plus one or more elements.
			if (models == null || models.size() < 2) {
				DrUtLogger.error(7, null);
				return;
			}

			ArrayList<IModel> elementsInFile = new ArrayList<IModel>(models);	// ペースト用にファイルから読み込んだエレモデのリストへ保存し直しておく
			IModel rootDrawableModel = elementsInFile.get(0);
			if (!DrAcModel.checkModel(rootDrawableModel) || !"groups".equals(DrAcModel.type(rootDrawableModel))) {
				DrUtLogger.error(8, null);
				return;
			}			
			// After this step elementsInFile holds only element models, which is the form
			// addElementModels expects. The root is passed to it separately.
			elementsInFile.remove(0);	// グループ情報のモデルはエレモデのリストから外す
			
			// 利用するTaggableObjectのIDを取得
			Set<String> objectIds = CmUtils.as(opts.get("MMJNT_PASTEBOARD_EXTRAS_ELEMENT_IDS"), Set.class);
			HashMap<String, Object> taggableObject = null;

			if (objectIds != null && objectIds.size() > 0) {
				taggableObject = new HashMap<String, Object>();
				String objectId;
				
				for (IModel model : elementsInFile) {
					// A model whose id yields no object id is skipped and cannot be matched.
					objectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, DrElement.getIdFromModel(model));
					if (objectId == null) {
						continue;
					}
					
					// 利用するTaggableObjectのみ集める
					if (objectIds.contains(objectId)) {
						taggableObject.put(objectId, model);
					}
				}
			}		
			
			// 基準点に合わせて移動量を計算し、エレメントを追加する
			float xOffset = mx - IOSUtil.CGRectGetMidX(bounds);
			float yOffset = my - IOSUtil.CGRectGetMidY(bounds);
			// Elements are added at scale 1.0. The returned map links each old group id to the
			// group id newly created for the paste.
			HashMap<DrUtId, DrUtId> groupIdsMap = addElementModels(elementsInFile, rootDrawableModel, xOffset, yOffset, 1.0f, IOSUtil.CGPointZero, true);
			
			if (taggableObject != null) {
				if (taggableObject.size() > 0) {
					// 複製されたTaggableObjectのIDに差し替え
					IModel model;
					String newObjectId;
					for (String objectId : taggableObject.keySet()) {
						model = (IModel)taggableObject.get(objectId);
						newObjectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.ELEMENT, DrElement.getIdFromModel(model));
						if (newObjectId != null) {
							// The value changes from the source model to the new object id, so the
							// map goes from old id to new id. Entries without a new id are
							// dropped.
							taggableObject.put(objectId, newObjectId);
						} else {
							taggableObject.remove(objectId);
						}
					}
				}

				while (groupIdsMap.size() > 0) {

					for (DrUtId oldGroupId : groupIdsMap.keySet()) {
						String objectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.GROUP, oldGroupId);
						if (!objectIds.contains(objectId)) {
							continue;
						}
						
						DrUtId newGroupId = groupIdsMap.get(oldGroupId);
						String newObjectId = DrUnTaggableObject.objectIdFromType(DrUnTaggableObject.Type.GROUP, newGroupId);
						if (newObjectId != null) {
							taggableObject.put(objectId, newObjectId);
						}
					}
					break;
				}
				
				if (taggableObject.size() > 0) {
					// The old-to-new id map and the owning unit id are stored for tag conversion
					// only when at least one mapping remains.
					opts.put("MMJNT_PASTEBOARD_EXTRAS_CONV_ELEM", taggableObject);
					opts.put("MMJNT_PASTEBOARD_EXTRAS_CONV_ELEM_OWNER", getUnitId());
				}
			}
			
		} catch (Exception e) {
			DrUtLogger.error(9, null);
			return;
		}
	}

	// カットするとき
	private void handleCutCommand(CmContext cc) {
		// コピーをしてから、削除する
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(0, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		if (selection == null) {
			return;
		}
		// Copy runs before remove, because remove destroys the selection that copy reads.
		handleCopyCommand(cc);
		handleRemoveCommand(cc);
	}
	
	// 選択を削除するとき
	private void handleRemoveCommand(CmContext cc) {
		// 選択範囲の取得
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(0, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		if (selection == null) {
			return;
		}
		
		// 選択範囲に含まれるエレメントをリスト化
		List<DrElement> elements = selection.getElements();
		int count = elements.size();
		
		// Deselectコマンドを作る
		DrDeselectDirection deselectDirection = (DrDeselectDirection)new DrDeselectDirection().initWithContext(m_context);
		// The selection is kept alive through deselect so that its element list stays usable. It
		// is destroyed explicitly at the end.
		deselectDirection.setAutoDestroySelection(false);
		deselectDirection.removeSelection(selection);
		
		// Deselectコマンドを先に実行する
		DrCommand command = new DrCommand(m_context);
		command.setDirection(deselectDirection);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.NORMAL);
		
		// An empty selection is still deselected and destroyed, but no remove command is issued.
		if (count > 0) {
			// Removeコマンドを作る
			DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);	
			for (int i = count - 1; i >= 0; i--) {
				DrElement element = elements.get(i);
				DrUtId elementId = element.uid();
				if (elementId == null) {
					DrUtLogger.error(1, null);
					continue;
				}
				addRemoveDirection.removeElement(element);
			}
			
			// Removeコマンドを実行する
			command = new DrCommand(m_context);
			command.setDirection(addRemoveDirection);
			command.setCollaborationType(DrCollaborationType.PERMANENT);
			command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);;
			m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
		}
		
		// 選択範囲の破棄
		selection.destroy();
	}
	
	// グループ化するとき
	private void handleGroupCommand(CmContext cc) {		
		// 選択範囲の取得
		DrUtId selectionId =  (DrUtId)cc.getExtData("DrS");
		if (selectionId == null) {
			DrUtLogger.error(0, null);
			return;
		}
		DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
		
		// 選択範囲・選択グループのアイテムが一つの場合は、
		// すでにグループ化されているので何もしない
		if (selection == null
				|| selection.elementCount() == 1
				|| (selection.groupIds() != null && selection.groupIds().size() == 1 && selection.groupMemberOnly())) {
			return;
		}
				
		// 選択範囲に含まれるエレメントをリスト化
		List<DrElement> elements = selection.getElements();
		int count = elements.size();
		
		// エレメントがある場合のみ実行する
		if (count != 0) {
			// コマンドを実行して、グループ化を行う
			List<DrCommand> commands = new ArrayList<DrCommand>(2);
			
			// グループ化のコマンドを作る
			DrGroupDirection groupdirection = (DrGroupDirection)new DrGroupDirection().initWithContext(m_context);
			groupdirection.addGroupWithElements(selection.getElements());
			DrCommand command = new DrCommand(m_context);
			command.setDirection(groupdirection);
			command.setCollaborationType(DrCollaborationType.PERMANENT);
			// The grouping goes to OTHERS while the reordering goes to EVERYONE. Both commands are
			// run as one registered batch, so they undo together.
			command.setCollaborationTarget(DrCollaborationTarget.OTHERS);
			commands.add(command);
			
			// グループメンバを前面に配置するためのコマンドを作る
			DrChangeOrderDirection changeOrderdirection = (DrChangeOrderDirection)new DrChangeOrderDirection().initWithContext(m_context);
			// The group members are brought to the front so that they sit adjacent in the stacking
			// order.
			changeOrderdirection.setChangeType(DrChangeOrderDirection.DrChangeType.BRING_TO_FRONT);
			for (DrElement element : elements) {
				changeOrderdirection.changeOrderOfElement(element);
			}
			command = new DrCommand(m_context);
			command.setDirection(changeOrderdirection);
			command.setCollaborationType(DrCollaborationType.PERMANENT);
			command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
			commands.add(command);
			
			// グループ化と前面配置のコマンドをまとめて実行する
			m_context.commandManager().executeCommands(commands, DrCommandExecutionType.REGISTER);
		}
	}

    private void handleUngroupCommand(CmContext context) {
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        if (selectionId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
        // A selection without groups has nothing to ungroup, so this returns silently instead of
        // logging an error.
        if (selection == null || selection.groupIds() == null || selection.groupIds().size() == 0) {
            return;
        }
        
        // create direction
        DrGroupDirection direction = (DrGroupDirection) new DrGroupDirection().initWithContext(m_context);
        
        // remove group
        for (DrUtId groupId : selection.groupIds()) {
            direction.removeGroup(groupId);
        }
        
        // execution
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        // Ungrouping is shared as a permanent change with other participants only, while the order
        // changes below target everyone.
        command.setCollaborationType(DrCollaborationType.PERMANENT);     // collaboration
        command.setCollaborationTarget(DrCollaborationTarget.OTHERS);    // collaboration
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
    
    private void handleBringToFrontCommand(CmContext context) {
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        if (selectionId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
        if (selection == null) {
            return;
        }
        
        List<DrElement> elements = selection.getElements();
        if (elements.size() == 0) { return; }
        
        // create direction
        DrChangeOrderDirection direction = (DrChangeOrderDirection) new DrChangeOrderDirection().initWithContext(m_context);
        // Bring to front and send to back differ only in this change type and share the rest of
        // the command setup.
        direction.setChangeType(DrChangeOrderDirection.DrChangeType.BRING_TO_FRONT);   // type
        
        // change order
        for (DrElement element : elements) {
            direction.changeOrderOfElement(element);
        }
        
        // execution
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        command.setCollaborationType(DrCollaborationType.PERMANENT);     // collaboration
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);  // collaboration
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
    
    private void handleSendToBackCommand(CmContext context) {
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        if (selectionId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
        if (selection == null) {
            return;
        }
        
        List<DrElement> elements = selection.getElements();
        if (elements.size() == 0) { return; }
        
        // create direction
        DrChangeOrderDirection direction = (DrChangeOrderDirection) new DrChangeOrderDirection().initWithContext(m_context);
        direction.setChangeType(DrChangeOrderDirection.DrChangeType.SEND_TO_BACK);   // type
        
        // change order
        for (DrElement element : elements) {
            direction.changeOrderOfElement(element);
        }
        
        // execution
        DrCommand command = new DrCommand(m_context);
        command.setDirection(direction);
        command.setCollaborationType(DrCollaborationType.PERMANENT);     // collaboration
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);  // collaboration
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
    }
    
    private void handleRegisterPartsCommand(CmContext context) {
        LbLibraryItemManager manager = LbLibraryItemManager.getInstance();
        if (manager == null) {
            DrUtLogger.error(0, null);
            return;
        }
               
        // get selection
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        if (selectionId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
        if (selection == null) {
            return;
        }
        List<DrElement> elements = selection.getElements();
        int count = elements.size();
        if (count == 0) {
            return;
        }
        
        // model
        List<IModel> models = new ArrayList<>();
        
        // style models
        IModel stylesModel = DrAcModel.newModelWithType("SM", m_model);
        // The styles model goes in first and the groups model second, ahead of the element models,
        // so their position in the list is fixed before any element is added.
        models.add(stylesModel);
        
        // groups model
        IModel groupsModel = DrAcModel.newModelWithType("GM", m_model);
        models.add(groupsModel);
        
        // group manager
        DrGrGroupManager groupManager = m_context.groupManager();
        
        // add elements models, style model, groups model
        for (int i = 0; i < count; i++) {
            DrElement element = elements.get(i);
            // Elements without a uid are skipped entirely, so neither their model nor their style
            // or groups go into the part.
            if (element.uid() == null) {
                DrUtLogger.error(2, null);
                continue;
            }
            
            // origin element model
            models.add(element.model());
            
            // get pen style model
            DrStPenStyle penStyle = null;
            switch (element.type()) {
            case STROKE:
                penStyle = ((DrStrokeElement)element).penStyle();
                break;
            case SHAPE:
                penStyle = ((DrShapeElement)element).penStyle();
                break;
            case ARROW:
                penStyle = ((DrArrowElement)element).penStyle();
                break;
            default:
                break;
            }
            // Pen styles are keyed by their id string in the styles model, so elements sharing one
            // style store it only once.
            if (penStyle != null && penStyle.model() != null) {
                // for style model
                String key = DrUtIdGenerator.stringFromId(penStyle.uid());
                if (key != null) {
                    DrAcModel.setModelPropertyForName(key, penStyle.model(), stylesModel);
                } else {
                    DrUtLogger.error(3, null);
                }
            }
            
            // group model
            Set<DrUtId> groups = groupManager.getGroupsContainingMember(element.uid(), false, false);
            if (groups != null && groups.size() > 0) {
                // for group model
                for (DrUtId groupId : groups) {
                    String key = DrUtIdGenerator.stringFromId(groupId);
                    // check if already have the group
                    IModel model = DrAcModel.modelPropertyForName(key, groupsModel);
                    // Several selected elements can belong to the same group; this check makes
                    // sure each group model is stored only once.
                    if (model != null) {
                        // already have the same key, just continue
                        continue;
                    }
                    model = groupManager.getModelOfGroup(groupId);
                    if (model != null) {
                        DrAcModel.setModelPropertyForName(key, model, groupsModel);
                    }
                }
            }
        } // exit for each element
        
        // catch the bounds
        final RectEx bounds = selection.bounds();
        
        // get snap shot
        RectEx imageBounds = IOSUtil.CGRectUnion(selection.bounds(), selection.displayBounds());
        float setting_parts_icon_max_length = 94.0f;
        // Icon scale maps the longer side of the union of bounds and display bounds to 94 px; e.g.
        // a 470x235 area gives scale 0.2, so the snapshot is 94x47 before the margin.
        float imageScale = setting_parts_icon_max_length / (Math.max(imageBounds.width, imageBounds.height));
        final float setting_parts_icon_margin = 3.0f;
        // The 3 px icon margin is divided by the scale so it stays 3 px after scaling; at scale
        // 0.2 the model rect grows by 15 units on each side. A zero-sized area makes the scale
        // infinite and this inset zero.
        float imageInsetTop = -setting_parts_icon_margin / imageScale;
        float imageInsetHorizontal = -setting_parts_icon_margin / imageScale;
        IOSUtil.CGRectInset(imageBounds, imageInsetHorizontal, imageInsetTop, imageBounds);
        // The same scale is passed for x and y, so the icon keeps the selection's aspect ratio.
        Bitmap snapShotImage = getSnapShotImageOfSelection(selection, imageBounds, imageScale, imageScale);
        if (snapShotImage == null) {
            DrUtLogger.error(4, null);
            return;
        }

        // compress the image to JPEG data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        snapShotImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] snapShotData = baos.toByteArray();
        // toByteArray returns an array that may be empty but is not null, so this branch only
        // guards the contract.
        if (snapShotData == null) {
            DrUtLogger.error(5, null);
            return;
        }
        
        // metaData
        HashMap<String, Object> metaData = new HashMap<>();
        // The JPEG is stored as the part's thumbnail under the "thumbnail" key of the metadata.
        metaData.put("thumbnail", new Blob(snapShotData, "image/jpeg"));
        
        // generate file
        File partFile = LbPartsUtils.exportPartFileFormModelsAsync(metaData, models, 
                new NtPasteDataUtil.IRootModelCreator() {

                    // The root model carries the selection bounds so that insertion can recenter
                    // and scale the elements; handleInsertPartsCommand and
                    // handleInsertShapeCommand read x, y, width and height back from it.
                    @Override
                    public IModel create(IModelManager manager) {
                        IModel rootModel = manager.newModel("drawelements");
                        
                        // set the version
                        rootModel.setProperty("version", PARTS_VERSION);
                        rootModel.setProperty("modelVersion", VERSION);

                        // set the bounds
                        rootModel.setProperty("x", bounds.x);
                        rootModel.setProperty("y", bounds.y);  
                        rootModel.setProperty("width", bounds.width);
                        rootModel.setProperty("height", bounds.height);

                        return rootModel;
                    }});

        // register to library manager
        manager.registerLibraryMyItemFromFile(partFile);
    }
    
    private void handleInsertPartsCommand(CmContext context) {
        // deselect
        deselect();
        
        // real center geom
        float geomCenterX = 0.0f;
        float geomCenterY = 0.0f;
        {
            // The insert center is taken in order of preference from the rect "DrR", then the
            // point "location", then the midpoint of the visible display.
            Object object = context.getExtData("DrR");
            if (object != null) {
                // center of rect
                RectEx rect = (RectEx)object;
                geomCenterX = IOSUtil.CGRectGetMidX(rect);
                geomCenterY = IOSUtil.CGRectGetMidY(rect);
            } else {
                object = context.getExtData("location");
                if (object != null){
                    // by location
                    PointF point     = (PointF)object;
                    geomCenterX = point.x;
                    geomCenterY = point.y;
                } else {
                    // center of the draw window
                    PointF leftTop     = m_context.displayLeftTop();
                    PointF rightBottom = m_context.displayRightBottom();
                    geomCenterX = (leftTop.x + rightBottom.x)/2;
                    geomCenterY = (leftTop.y + rightBottom.y)/2;
                }
            }
        }
        
        
        File partFile = (File)context.getExtData("storageFile");
        if (partFile == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        // get the bounds
        final RectEx bounds = new RectEx();
        
        List<IModel> models = LbPartsUtils.importModelsFromPartFile(partFile, getModelManager(), new NtPasteDataUtil.IPreChecker() {
            @Override
            public void preCheck(IModel rootModel) {
                // Throwing here aborts the import of any root model other than "drawelements", the
                // type written by handleRegisterPartsCommand.
                if (!rootModel.getModelType().equals("drawelements")) {
                    // model type error
                    DrUtLogger.error(1, rootModel.getModelType());
                    throw new CmException("DRAW", "unsupported parts data");
                }
                
                // get the bounds
                bounds.x = (float)rootModel.getPropertyAsDouble("x", 0.0);
                bounds.y = (float)rootModel.getPropertyAsDouble("y", 0.0);
                bounds.width  = (float)rootModel.getPropertyAsDouble("width", 0.0);
                bounds.height = (float)rootModel.getPropertyAsDouble("height", 0.0);
            }
        }, null);
        
        // A valid part holds at least a groups model followed by one element model; anything
        // shorter is rejected before indexing.
        if (models == null || models.size() < 2) {
            // NOTE : at least have a groups model and an element model
            DrUtLogger.error(2, null);
            return;
        }
                
        // generate selection
        ArrayList<IModel> elementModels = new ArrayList<>(models);
        
        // groups Model
        IModel groupsModel = elementModels.get(0);
        // The first imported model must be a valid "groups" model; it is removed from the list so
        // only element models remain.
        if (!DrAcModel.checkModel(groupsModel)) {
            DrUtLogger.error(3, DrAcModel.type(groupsModel));
            return;
        }
                
        // element models
        {
            String type = DrAcModel.type(groupsModel);
            if ("groups".equals(type)) {
                // cut off the first one
                elementModels.remove(0);
            } else {
                DrUtLogger.error(3, type);
                return;
            }
        }
        
        // make center position of elements
        float translateX = 0;
        float translateY = 0;
        float scale = 1;
        
        // virtual center geom
        float virtualCenterX = IOSUtil.CGRectGetMidX(bounds);
        float virtualCenterY = IOSUtil.CGRectGetMidY(bounds);
                   
        // get move offset
        translateX = geomCenterX - virtualCenterX;
        translateY = geomCenterY - virtualCenterY;
        
        // scale: to fit the bounds only when larger than it
        if (bounds.width > 0 && bounds.height > 0) {
            
            // get the max bounds
            PointF leftTop = m_context.displayLeftTop();
            PointF rightTop = m_context.displayRightTop();
            PointF leftBottom = m_context.displayLeftBottom();
            // The allowed size is 70% of the display's edge lengths, measured between corner
            // points, so a rotated display still yields the true side lengths.
            final float maxWidth  = DrUtPathUtility.getDistanceBetweenPoints(leftTop, rightTop) * 0.7f;
            final float maxHeight = DrUtPathUtility.getDistanceBetweenPoints(leftTop, leftBottom) * 0.7f;
            
            // get scale to fit max bounds
            float scaleX = 1;
            float scaleY = 1;
            if (bounds.width > maxWidth) {
                scaleX = maxWidth / bounds.width;
            }
            if (bounds.height > maxHeight) {
                scaleY = maxHeight / bounds.height;
            }
            // Scaling only ever shrinks: each axis stays at 1 unless it overflows, and the smaller
            // factor keeps the aspect ratio; e.g. 1000x200 into 700x500 gives scale 0.7.
            scale = (scaleX < scaleY) ? scaleX : scaleY;
        }
        
        // fixed point
        PointF fixedPoint = IOSUtil.CGPointMake(virtualCenterX, virtualCenterY);

        // add elements
        addElementModels(elementModels, groupsModel, translateX, translateY, scale, fixedPoint, true);

    }
    
    private void handleInsertShapeCommand(CmContext context) {
        
        // deselect
        deselect();
        
        // real center geom
        float geomCenterX = 0.0f;
        float geomCenterY = 0.0f;
        {
            Object object = context.getExtData("DrR");
            if (object != null) {
                // center of rect
                RectEx rect = (RectEx)object;
                geomCenterX = IOSUtil.CGRectGetMidX(rect);
                geomCenterY = IOSUtil.CGRectGetMidY(rect);
            } else {
                object = context.getExtData("location");
                if (object != null){
                    // by location
                    PointF point     = (PointF)object;
                    geomCenterX = point.x;
                    geomCenterY = point.y;
                } else {
                    // center of the draw window
                    PointF leftTop     = m_context.displayLeftTop();
                    PointF rightBottom = m_context.displayRightBottom();
                    geomCenterX = (leftTop.x + rightBottom.x)/2;
                    geomCenterY = (leftTop.y + rightBottom.y)/2;
                }
            }
        }
                
        File shapeFile = (File)context.getExtData("storageFile");
        if (shapeFile == null) {
            DrUtLogger.error(0, null);
            return;
        }
               
        // get the bounds
        final RectEx bounds = new RectEx();

        // import models from part file
        List<IModel> models = LbPartsUtils.importModelsFromPartFile(shapeFile, getModelManager(), new NtPasteDataUtil.IPreChecker() {
            @Override
            public void preCheck(IModel rootModel) {
                if (!rootModel.getModelType().equals("drawelements")) {
                    // model type error
                    DrUtLogger.error(1, rootModel.getModelType());
                    throw new CmException("DRAW", "unsupported shape data");
                }
                
                // get the bounds
                bounds.x = (float)rootModel.getPropertyAsDouble("x", 0.0);
                bounds.y = (float)rootModel.getPropertyAsDouble("y", 0.0);
                bounds.width  = (float)rootModel.getPropertyAsDouble("width", 0.0);
                bounds.height = (float)rootModel.getPropertyAsDouble("height", 0.0);
            }
        }, null);
        
        if (models == null || models.size() < 2) {
            // NOTE : at least have a groups model and an element model
            DrUtLogger.error(2, null);
            return;
        }
                
        // get selection models
        ArrayList<IModel> elementModels = new ArrayList<>(models);
        // groups Model
        IModel groupsModel = elementModels.get(0);
        if (!DrAcModel.checkModel(groupsModel)) {
            DrUtLogger.error(3, DrAcModel.type(groupsModel));
            return;
        }
        // element models
        {
            String type = DrAcModel.type(groupsModel);
            if ("groups".equals(type)) {
                // cut off the first one
                elementModels.remove(0);
            } else {
                DrUtLogger.error(3, type);
                return;
            }
        }
        
        // pens model
        IModel elementModel = elementModels.get(0);
        IModel penStyleModel = null;
        DrElementType type = DrElement.getTypeFromModel(elementModel);
        // get pen style model
        float originlineWidth = 0;
        switch (type) {
        case SHAPE: {
            penStyleModel = DrShapeElement.getPenStyleModelFromModel(elementModel);
            break;
        }
        case ARROW: {
            penStyleModel = DrArrowElement.getPenStyleModelFromModel(elementModel);
            break;
        }
        // Element types other than shape or arrow are refused because the pen style cannot be
        // replaced for them.
        default:
            DrUtLogger.error(4, DrAcModel.type(groupsModel));
            return;
        }
        if (penStyleModel != null) {
            // get line width
            originlineWidth =  DrStPenStyle.getLineWidthFromModel(penStyleModel);
        }
        
        
        // pen style passed with the command
        NtPenStyle ntPenStyle = CmUtils.as(context.getExtData("style"), NtPenStyle.class);
        // A pen style passed with the command is required; without it nothing is inserted.
        if (ntPenStyle == null) {
            DrUtLogger.error(5, null);
            return;
        } else {
            // temporary pen style
            DrStSimplePenStyle tempPenStyle = null;
            switch (type) {
            case SHAPE: {
                tempPenStyle = DrUnUnitContext.simplePenStyleFromNtPenStyle(ntPenStyle, elementModel);
                break;
            }
            case ARROW: {
                tempPenStyle = DrUnUnitContext.arrowPenStyleFromNtPenStyle(ntPenStyle, elementModel);
                break;
            }
            default:
                break;
            }
            if (tempPenStyle == null) {
                DrUtLogger.error(6, null);
                return;
            }
            
            // adjust the line dash to the current zoom
            if (tempPenStyle.lineDash() != null) {
                // The dash pattern is divided by the current zoom so that dashes look the same on
                // screen at any zoom level.
                tempPenStyle.updateLineDashWithScale(1.0f / m_context.displayZoom(), true);
            }
            
            // set pen style to model
            switch (type) {
            case SHAPE: {
                DrShapeElement.setPenStyleModelToModel(elementModel, tempPenStyle.model());
                break;
            }
            case ARROW: {
              DrArrowElement.setPenStyleModelToModel(elementModel, tempPenStyle.model());
                break;
            }
            default:
                break;
            }
            
            // NOTE: get the line width gap
            originlineWidth -= tempPenStyle.lineWidth();
            originlineWidth = originlineWidth / 2;
        }
        
        // update bounds
        {
            // for shape
            if (type == DrElementType.SHAPE) {
                // NOTE: shape user the different rect and display rect
                RectEx rect = DrRectBaseElement.getRectFromModel(elementModel);
                rect = IOSUtil.CGRectInset(rect, originlineWidth, originlineWidth);
                DrRectBaseElement.setRectToModel(elementModel, rect);
            }
        }
        // The bounds get the same inset, so recentering and scaling use the stroke-adjusted size.
        IOSUtil.CGRectInset(bounds, originlineWidth, originlineWidth, bounds);
        
        // virtual center geom
        float virtualCenterX = IOSUtil.CGRectGetMidX(bounds);
        float virtualCenterY = IOSUtil.CGRectGetMidY(bounds);
        
        // make center position of elements
        float translateX = 0;
        float translateY = 0;
        float scale = 1;              
        // get move offset
        translateX = geomCenterX - virtualCenterX;
        translateY = geomCenterY - virtualCenterY;

        // scale: to fit the bounds only when larger than it
        if (bounds.width > 0 && bounds.height > 0) {
            
            // get the max bounds
            PointF leftTop = m_context.displayLeftTop();
            PointF rightTop = m_context.displayRightTop();
            PointF leftBottom = m_context.displayLeftBottom();
            final float maxWidth  = DrUtPathUtility.getDistanceBetweenPoints(leftTop, rightTop) * 0.7f;
            final float maxHeight = DrUtPathUtility.getDistanceBetweenPoints(leftTop, leftBottom) * 0.7f;
            
            // get scale to fit max bounds
            float scaleX = 1;
            float scaleY = 1;
            if (bounds.width > maxWidth) {
                scaleX = maxWidth / bounds.width;
            }
            if (bounds.height > maxHeight) {
                scaleY = maxHeight / bounds.height;
            }
            scale = (scaleX < scaleY) ? scaleX : scaleY;

        }
        
        // fixed point
        PointF fixedPoint = IOSUtil.CGPointMake(virtualCenterX, virtualCenterY);

        // add elements
        addElementModels(elementModels, groupsModel, translateX, translateY, scale, fixedPoint, true);
    }
    
    private void handleSelectBelowCommand(CmContext context) {
        DrUtId elementId = (DrUtId)context.getExtData("DrN");
        if (elementId == null) {
            DrUtLogger.error(0, null);
            return;
        }
        
        DrElement target = m_context.elementManager().getElementById(elementId);
        if (target == null) {
            return;
        }
        
        // remove selection
        DrUtId selectionId = (DrUtId)context.getExtData("DrS");
        // The old selection is cleared first with a NORMAL, unregistered command, so selecting the
        // lower element neither adds to the old selection nor creates undo steps.
        if (selectionId != null) {
            DrSelection selection = m_context.selectionManager().getSelectionById(selectionId);
            if (selection != null) {
                DrDeselectDirection deselectDirection = (DrDeselectDirection) new DrDeselectDirection().initWithContext(m_context);
                deselectDirection.removeSelection(selection);
                DrCommand deselectCommand = new DrCommand(m_context);
                deselectCommand.setDirection(deselectDirection);
                m_context.commandManager().executeCommand(deselectCommand, DrCommandExecutionType.NORMAL);            
            }            
        } else {
            // A missing selection id is logged, but the target is still selected.
            DrUtLogger.error(0, null);
        }
        
        DrSelectDirection selectDirection = (DrSelectDirection) new DrSelectDirection().initWithContext(m_context);
        selectDirection.setOverlay(m_overlay);     
        // The selection is attributed to finger touch 1.
        selectDirection.setTouch(getFingerTouchWithFinger(1));
        selectDirection.selectElement(target);        
        DrCommand selectCommand = new DrCommand(m_context);
        selectCommand.setDirection(selectDirection);
        m_context.commandManager().executeCommand(selectCommand, DrCommandExecutionType.NORMAL);
    }
	

	private void handleOrderCommand( NtCommand ntCommand, 
			 		CmContext			context )
		 {
			DrUtBasePosition baseObjectPosition = DrUtBasePosition.CENTER;
			DrUtOrderType orderType;
			// No base coordinate is given; positive infinity is what is passed to orderRects here.
			float baseLeft = Float.POSITIVE_INFINITY;
			boolean adjustToBounds = false;
			
			switch( ntCommand )
			{
				case CMD_ORDER_LEFT:
					orderType = DrUtOrderType.ALIGNMENT_LEFT;
					baseObjectPosition = DrUtBasePosition.LEFT_TOP;
					break;
				case CMD_ORDER_RIGHT:
					orderType = DrUtOrderType.ALIGNMENT_RIGHT;
					baseObjectPosition = DrUtBasePosition.RIGHT_TOP;
					break;
				case CMD_ORDER_TOP:
					orderType = DrUtOrderType.ALIGNMENT_TOP;
					baseObjectPosition = DrUtBasePosition.LEFT_TOP;
					break;
				case CMD_ORDER_BOTTOM:
					orderType = DrUtOrderType.ALIGNMENT_BOTTOM;
					baseObjectPosition = DrUtBasePosition.LEFT_BOTTOM;
					break;
				case CMD_ORDER_HORIZONTAL:
					orderType = DrUtOrderType.ALIGNMENT_HORIZONTAL_CENTER;
					break;
				case CMD_ORDER_VERTICAL:
					orderType = DrUtOrderType.ALIGNMENT_VERTICAL_CENTER;
					break;
				case CMD_ORDER_HORIZONTAL_ADJUST:
					orderType = DrUtOrderType.JUSTIFICATION_HORIZONTAL_DISTANCE;
					adjustToBounds = true;
					break;
				case CMD_ORDER_VERTICAL_ADJUST:
					orderType = DrUtOrderType.JUSTIFICATION_VERTICAL_DISTANCE;
					adjustToBounds = true;
					break;
				case CMD_ORDER_LATTICE:
					orderType = DrUtOrderType.LATTICE;
					adjustToBounds = true;
					break;
				default:
					DrUtLogger.error( 0, null );
					return;
			}
			
			// The selection to order comes from the context's extra data under the key "DrS". If
			// it is missing, only an error is logged.
			DrUtId selectionId = CmUtils.as( context.getExtData( "DrS" ), DrUtId.class );
			if( selectionId == null )
			{
				DrUtLogger.error( 1, null );
			}
			else
			{
				DrSelection selection = m_context.selectionManager().getSelectionById( selectionId );
				if( selection != null )
				{
					ArrayList<DrElement> elements = new ArrayList<DrElement>();
			    	ArrayList<RectEx> newBoundsArray = new ArrayList<RectEx>();
			    	
			    	if( selection.connectedGroupComponents() != null && 
			    		selection.connectedGroupComponents().size() > 0 )
			    	{
						HashMap<DrUtId, RectEx> groupFrameMap = selection.groupFrameMap();
				    	// Group mode needs a frame for each group. Without the map, nothing can be
				    	// measured, so the command is abandoned.
				    	if( groupFrameMap == null || groupFrameMap.size() == 0 )
				    	{
							DrUtLogger.error( 2, null );
							return;
				    	}
				    	
				    	List<HashSet<DrUtId>> elementIdSets = new ArrayList<HashSet<DrUtId>>();
				    	List<RectEx> newRects = new ArrayList<RectEx>();
				    	List<RectEx> oldRects = new ArrayList<RectEx>();
			    		DrGrGroupManager groupManager = m_context.groupManager();
					    
			    		switch( orderType )
						{
							case ALIGNMENT_LEFT:
							case ALIGNMENT_RIGHT:
							case ALIGNMENT_TOP:
							case ALIGNMENT_BOTTOM:
							case ALIGNMENT_HORIZONTAL_CENTER:
							case ALIGNMENT_VERTICAL_CENTER:
							{
								// Collects every id placed through a group, so grouped elements
								// are not aligned a second time as single units.
								Set<DrUtId> addedIdSet = new HashSet<DrUtId>();
					    	
						    	for( Set<DrUtId> groupComponent : selection.connectedGroupComponents() ) 
						    	{
									if( groupComponent.size() == 0 )
											continue;
									
									HashSet<DrUtId> elementIdSet = new HashSet<DrUtId>();
									
									RectEx totalRect = IOSUtil.CGRectNull();
									for( DrUtId groupId : groupComponent )
									{
										HashSet<DrUtId> groupMemberIds = groupManager.getMembersOfGroup( groupId );
										// Groups with no members or no frame in groupFrameMap are
										// left out and do not widen totalRect.
										if( groupMemberIds == null || groupMemberIds.size() == 0 )
											continue;
										
										RectEx rect = selection.groupFrameMap().get( groupId );
										if( rect == null )
											continue;
										
										elementIdSet.addAll( groupMemberIds );
										addedIdSet.addAll( groupMemberIds );
										IOSUtil.CGRectUnion( totalRect, rect, totalRect );
									}
									
									// A component with no usable groups leaves totalRect null and
									// adds nothing, so the three lists keep equal length.
									if( elementIdSet.size() > 0 && !IOSUtil.CGRectIsNull(totalRect) )
									{
										elementIdSets.add( elementIdSet );
										// A copy goes into newRects and the original into
										// oldRects, so ordering one list leaves the other as the
										// reference.
										newRects.add( new RectEx( totalRect ) );
										oldRects.add( totalRect );
									}
						    	}
						    	
						    	// In the alignment case the groups come first, then each selected
						    	// element outside every group is added as its own one-element unit
						    	// in selection order.
						    	for( int i=0; i<selection.elementCount(); i++ )
						    	{
						    		DrElement element = selection.getElementAtOrder( i );
						    		if( !addedIdSet.contains(element.uid()) )
						    		{
						    			elementIdSets.add( IOSUtil.setWithObjects( new DrUtId[]{element.uid()} ) );
						    			newRects.add( new RectEx(element.bounds()) );
								    	oldRects.add( element.bounds() );
						    		}
						    	}
								break;
							}
							case JUSTIFICATION_HORIZONTAL_DISTANCE:
							case JUSTIFICATION_VERTICAL_DISTANCE:
							case LATTICE:
							{
								ArrayList<HashSet<DrUtId>> idSets = new ArrayList<HashSet<DrUtId>>();
								ArrayList<RectEx> rects = new ArrayList<RectEx>();
								
								// グループごとに枠をまとめる
						    	for( Set<DrUtId> groupComponent : selection.connectedGroupComponents() ) 
						    	{
									if( groupComponent.size() == 0 )
											continue;
									
									HashSet<DrUtId> idSet = new HashSet<DrUtId>();

									RectEx totalRect = IOSUtil.CGRectNull();
									for( DrUtId groupId : groupComponent )
									{
										HashSet<DrUtId> groupMemberIds = groupManager.getMembersOfGroup( groupId );
										if( groupMemberIds == null || groupMemberIds.size() == 0 )
											continue;
										
										RectEx rect = selection.groupFrameMap().get( groupId );
										if( rect == null )
											continue;
										
										idSet.addAll( groupMemberIds );
										IOSUtil.CGRectUnion( totalRect, rect, totalRect );
									}
									
									// 値のセットされたグループがあれば追加
									if( idSet.size() > 0 && !IOSUtil.CGRectIsNull(totalRect) )
									{
										idSets.add( idSet );
										rects.add( totalRect );
									}
						    	}
								    	
						    	// 後ろから処理し、先頭に挿入していく
						    	HashSet<DrUtId> addedIdSet = new HashSet<DrUtId>();
						    	// Walking the selection from the back and inserting at index 0
						    	// keeps the final lists in ascending selection order. Each group
						    	// lands at the slot of its highest-order member, which is where
						    	// the distribution commands expect it.
						    	for( int i=selection.elementCount()-1; i>=0; i-- )
						    	{
						    		DrElement element = selection.getElementAtOrder( i );
						    		if( !addedIdSet.contains(element.uid()) )
						    		{
						    			int elementGroupIndex = -1;
						    			for( int j=0; j<idSets.size(); j++ )
						    			{
						    				HashSet<DrUtId> idSet = idSets.get(j);
						    				if( idSet.contains( element.uid() ) )
						    				{
						    					elementGroupIndex = j;
						    					break;
						    				}
						    			}
						    			
						    			if( elementGroupIndex >= 0 )
						    			{
							    			HashSet<DrUtId> elementIdSet = idSets.get(elementGroupIndex);
							    			RectEx rect = rects.get(elementGroupIndex);

							    			elementIdSets.add( 0, elementIdSet );
							    			newRects.add( 0, new RectEx(rect) );
									    	oldRects.add( 0, rect );
							    			addedIdSet.addAll(elementIdSet);
							    			
							    			// The group is taken out of idSets once it is placed,
							    			// and its ids go into addedIdSet, so later members of
							    			// the same group neither add it again nor become
							    			// single units.
							    			idSets.remove(elementGroupIndex);
							    			rects.remove(elementGroupIndex);
						    			}
						    			else
						    			{
							    			elementIdSets.add( 0, IOSUtil.setWithObjects( new DrUtId[]{element.uid()} ) );
							    			newRects.add( 0, new RectEx(element.bounds()) );
									    	oldRects.add( 0, element.bounds() );
						    			}
						    		}
						    	}
								break;
							}
							default:
							{
								DrUtLogger.error( 3, null );
								return;
							}
						}
			    		
			    		// orderRects rewrites newRects in place, so the copies taken earlier
			    		// matter: oldRects still holds the pre-order frames and each unit's move
			    		// is the difference between the two.
			    		if( !DrUtOrderUtility.orderRects( newRects, orderType, baseLeft, IOSUtil.CGRectNull, baseObjectPosition, adjustToBounds ) )
			    		{
			    			return;
			    		}
			    		
			    		DrElementManager elementManager = m_context.elementManager();
			    		for( int i=0; i<elementIdSets.size(); i++ )
				    	{
			    			HashSet<DrUtId> elementIdSet = elementIdSets.get(i);
			    			RectEx newRect = newRects.get(i);
			    			RectEx oldRect = oldRects.get(i);

			    			// The whole group moves by its frame's shift. For example, a frame
			    			// going from x=10 to x=40 gives translateX=30, which is then added to
			    			// every member's own bounds.
			    			float translateX = newRect.x - oldRect.x;
							float translateY = newRect.y - oldRect.y;
			    			
							// Units whose frame moves by nothing within the given tolerance are
							// skipped, so their members never reach the direction.
							if( DrUtMathUtility.checkEquality( translateX, 0, 5 ) &&
								DrUtMathUtility.checkEquality( translateY, 0, 5 ) )
				    			continue;
							
		    				for( DrUtId elementId : elementIdSet )
		    				{
		    					DrElement element = elementManager.getElementById(elementId);
		    					if( element != null )
		    					{
				    				elements.add( element );
									RectEx newBounds = new RectEx(element.bounds());
									newBounds.x += translateX;
									newBounds.y += translateY;
					    			newBoundsArray.add( newBounds );
		    					}
		    				}
				    	}
			    	}
			    	else
			    	{
			    		// Without groups, each element is its own unit. The copied bounds are
			    		// ordered in place and then compared with element.bounds() below.
			    		for( int i=0; i<selection.elementCount(); i++ )
				    	{
				    		DrElement element = selection.getElementAtOrder( i );
				    		elements.add( element );
					    	newBoundsArray.add( new RectEx(element.bounds()) );
				    	}
				    	// A false result from orderRects ends the command before any direction is
				    	// built.
				    	if( !DrUtOrderUtility.orderRects( newBoundsArray, orderType, baseLeft, IOSUtil.CGRectNull, baseObjectPosition, adjustToBounds ) )
				    		return;
			    	}
			    	
			    	
			    	boolean hasTarget = false;
			    	DrDirection direction;
			    	if( m_context.editWithVariationAlways() )
					{
						// In this mode the target values are written absolutely: the current
						// transform or translation is combined with the shift, and angle, scale
						// and reversal are kept as they are.
						DrSetVariationDirection setVarDirection = (DrSetVariationDirection) new DrSetVariationDirection().initWithContext( m_context );
						
						for( int i=0; i<elements.size(); i++ )
				    	{
							DrElement element = elements.get(i);
			    			RectEx oldBounds = element.bounds();
			    			RectEx newBounds = newBoundsArray.get(i);
			    			
			    			float translateX = newBounds.x - oldBounds.x;
							float translateY = newBounds.y - oldBounds.y;
			    			
							// The index i pairs elements with newBoundsArray, which were filled
							// together, so the two lists must stay the same length.
							if( DrUtMathUtility.checkEquality( translateX, 0, 5 ) &&
								DrUtMathUtility.checkEquality( translateY, 0, 5 ) )
				    			continue;
							
							
							switch( element.baseType() )
							{
								case POINTS:
								{
									DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement)element;
									setVarDirection.setVariationToPointsBaseElement( pointsBaseElement, IOSUtil.CGAffineTransformConcat( pointsBaseElement.transform(), IOSUtil.CGAffineTransformMakeTranslation( translateX, translateY ) ), pointsBaseElement.angleInDegrees(), pointsBaseElement.contentScale() );
								
									break;
								}
								case RECT:
								{
									DrRectBaseElement rectBaseElement = (DrRectBaseElement)element;
									setVarDirection.setVariationToRectBaseElement( rectBaseElement, rectBaseElement.translateX() + translateX, rectBaseElement.translateY() + translateY, rectBaseElement.scaleWidth(), rectBaseElement.scaleHeight(), rectBaseElement.isReversingX(), rectBaseElement.isReversingY(), rectBaseElement.angleInDegrees(), rectBaseElement.contentScale() );
									
									break;
								}
								// An element of another base type is logged and skipped without
								// setting hasTarget.
								default :
								{
									DrUtLogger.error( 4, null );
									continue;
								}
							}
							
							hasTarget = true;
				    	}
						
						direction = setVarDirection;
					}
					else
					{
						// In this mode only the relative change is applied: a pure translation,
						// with zero rotation, unit scale and no reversal.
						DrApplyVariationDirection applyVarDirection = (DrApplyVariationDirection) new DrApplyVariationDirection().initWithContext( m_context );
						
						for( int i=0; i<elements.size(); i++ )
						{
							DrElement element = elements.get(i);
			    			RectEx oldBounds = element.bounds();
			    			RectEx newBounds = newBoundsArray.get(i);
			    			
			    			float translateX = newBounds.x - oldBounds.x;
							float translateY = newBounds.y - oldBounds.y;
			    			
							if( DrUtMathUtility.checkEquality( translateX, 0, 5 ) &&
								DrUtMathUtility.checkEquality( translateY, 0, 5 ) )
				    			continue;
							
							switch( element.baseType() )
							{
								case POINTS:
								{
									DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement)element;
									applyVarDirection.applyVariationToPointsBaseElement( pointsBaseElement, IOSUtil.CGAffineTransformMakeTranslation( translateX, translateY ), 0, 1 );
								
									break;
								}
								case RECT:
								{
									DrRectBaseElement rectBaseElement = (DrRectBaseElement)element;
									applyVarDirection.applyVariationToRectBaseElement( rectBaseElement, translateX, translateY, 1 , 1, false, false, 0, 1 );
									
									break;
								}
								default :
								{
									DrUtLogger.error( 5, null );
									continue;
								}
							}
							
							hasTarget = true;
						}
						
						direction = applyVarDirection;
					}
			    	
			    	// When nothing moved, the unused direction is destroyed and no command is
			    	// registered, so no empty undo step appears.
			    	if( !hasTarget )
			    	{
			    		direction.destroy();
			    	}
			    	else
			    	{
						DrCommand command = new DrCommand( m_context );
						
						command.setDirection( direction );
						
						// The move is sent as a permanent change to every collaborator and
						// registered for undo.
						command.setCollaborationType( DrCollaborationType.PERMANENT );
						command.setCollaborationTarget( DrCollaborationTarget.EVERYONE );

						m_context.commandManager().executeCommand( command, DrCommandExecutionType.REGISTER );
			    	}
				}
			}
	}
	
	
	private void handleRemoveAllCommand( CmContext context )
	{
		DrElementManager elementManager = m_context.elementManager();
		// A negative last order means there are no elements, so no command is created.
		int topLevelOrder = elementManager.lastElementOrder();
		if( topLevelOrder >= 0 )
		{
			// The selection is cleared before removal starts.
			this.deselect();
			
			DrAddRemoveDirection removeDirection = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext( m_context );

			// Elements are removed from the highest order down to 0.
			for( int i =  topLevelOrder; i >= 0; --i )
			{
				// 削除した要素の数だけ、要素数が変化する可能性がある
				if( i >= elementManager.elementCount() )
					continue;
				
				DrElement element = elementManager.getElementByOrder( i );
				if( element != null )
				{
					removeDirection.removeElement( element );
				}
			}
			
			DrCommand command = new DrCommand( m_context );
			
			command.setDirection( removeDirection );
			
			command.setCollaborationType( DrCollaborationType.PERMANENT );
			command.setCollaborationTarget( DrCollaborationTarget.EVERYONE );
	
			m_context.commandManager().executeCommand( command, DrCommandExecutionType.REGISTER );
		}
	}
	
	
	
	private void handleChangeLongPressSettingCommand( CmContext context )
	 {
		this.updateLongPressSettings();
	 }
	
	private void handleChangeAutoWristGuardSettingCommand( CmContext context )
	{
		// Listener swapping happens only while active. When inactive, the stored flag is not
		// updated, so the next call still compares against the old state.
		if( m_active )
		{
			boolean autoWristGuardEnabled = m_context.autoWristGuardEnabled();
			if( autoWristGuardEnabled )
			{
				// The recognizers are swapped only when the setting actually changes, so each
				// recognizer is registered at most once.
				if( !m_autoWristGuardEnabled )
				{
					super.getAppFrame().getInteractiveEventManager().removeTouchListener( m_gestureRecognizer );
					super.getAppFrame().getInteractiveEventManager().addTouchListener( m_gestureRecognizer2 );
				}
			}
			else
			{
				if( m_autoWristGuardEnabled )
				{
					super.getAppFrame().getInteractiveEventManager().removeTouchListener( m_gestureRecognizer2 );
					super.getAppFrame().getInteractiveEventManager().addTouchListener( m_gestureRecognizer );
				}
			}
			
			// This flag chooses which recognizer's touch count the touch-began handler reads.
			m_autoWristGuardEnabled = autoWristGuardEnabled;
		}
	}

	private void handleTouchBeganEventByTouch( DrOvTouch t )
	{
		// タッチ開始時にコンテキストメニューが開いていたの保存する。
		m_contextMenuWasShownWhenTouchBegan = this.showingContextMenu();
		// A touch that closes an open context menu is ignored when nothing is selected, so it does
		// not start drawing.
		if( m_contextMenuWasShownWhenTouchBegan )
		{
			this.dismissContextMenuWithAnimation(true);
			
			// 選択がなければこのタッチは無視する
			if( !m_context.selectionManager().hasSelection() )
			{
				t.setIsIgnored( true );
				return;
			}
		}
		
		// This must pair with the decrement in the touch-ended handler. The ignored path above
		// returns before it.
		this.incrementTouchCountAndNotifyDrawBegan();
		
		// A new touch during auto-scroll ends that scroll and disables it for this touch.
		if( m_autoScrollSupporter != null )
		{
			m_autoScrollSupporter.autoScrollingEnded();
			m_autoScrollSupporter = null;
			m_autoScrollTargetSelection = null;
			
			m_autoScrollEnabled = false;
		}
		else if( m_autoWristGuardEnabled )
		{
			// Auto-scroll is allowed only when the active recognizer holds exactly one touch. A
			// multi-finger touch never auto-scrolls.
			if( m_gestureRecognizer2.touchCount() == 1 )
			{
				m_autoScrollEnabled = true;
			}
			else
			{
				m_autoScrollEnabled = false;
			}
		}
		else
		{
			if( m_gestureRecognizer.touchCount() == 1 )
			{
				m_autoScrollEnabled = true;
			}
			else
			{
				m_autoScrollEnabled = false;
			}
		}
		
		// 全投げ縄消去
		m_context.clearLassoesForTouch( t );
	}
	
	private void handleTouchMovedEventByTouch( DrOvTouch t )
	{
		// Once disabled, auto-scroll stays off for the rest of this touch, because every failed
		// check clears the flag.
		if( m_autoScrollEnabled == false )
			return;
		
		if( getStage() == null )
			return;
		
		if( t.targetSelectionId() == null )
		{
			m_autoScrollEnabled = false;
			return;
		}
		
		m_autoScrollTargetSelection = m_context.selectionManager().getSelectionById( t.targetSelectionId() );
		
		if( m_autoScrollTargetSelection == null ||  
			m_autoScrollTargetSelection.rubberBand() == null ||
			m_autoScrollTargetSelection.rubberBand().action() == null )
		{
			m_autoScrollEnabled = false;
			m_autoScrollTargetSelection = null;
			return;
		}
		
		// 枠の移動・リサイズ時のみ自動スクロールする
		switch( m_autoScrollTargetSelection.rubberBand().action().type() )
		{
			case FRAME_MOVED:
			case FRAME_RESIZED:
				break;
			default:
				m_autoScrollEnabled = false;
				m_autoScrollTargetSelection = null;
				return;
		}
		
		PointF overlayPoint = m_overlay.overlayPointFromCanvasPoint( t.point() );
		// The supporter is created on the first qualifying move, and the display origin is
		// recorded at that moment. Later moves only update it.
		if( m_autoScrollSupporter == null )
		{
			m_autoScrollSupporter = super.getNoteController().getAutoScrollSupporter();
			m_autoScrollSupporter.autoScrollingBegan( overlayPoint, getStage().getViewport() );
			
			m_autoScrollDisplayOrigin.set( m_context.displayLeftTop() );
		}
		else
		{
			m_autoScrollSupporter.autoScrollingMoved( overlayPoint, getStage().getViewport() );
		}
	}
	
	private void handleTouchEndedEventByTouch( DrOvTouch t, boolean touchIsMove )
	{
		this.decrementTouchCountAndNotifyDrawEnded();
		
		// Any running auto-scroll is always stopped when the touch ends.
		if( m_autoScrollSupporter != null )
		{
			m_autoScrollSupporter.autoScrollingEnded();
			m_autoScrollSupporter = null;
			m_autoScrollTargetSelection = null;
		}

		// 選択時または長押し時にコンテキストメニュー表示
		if( touchIsMove == true ||
			t.longPressed() == true )
		{
			if( t.targetSelectionId() != null )
			{
				DrSelection selection = m_context.selectionManager().getSelectionById( t.targetSelectionId() );
				if( selection != null )
				{
					this.showContextMenuOnSelection( selection );
				}
				else
				{
					this.showContextMenuAtPoint( t.point() );
				}
			}
			else
			{
				this.showContextMenuAtPoint( t.point() );
			}
		}
	}
	
	private void handleTouchLongPressedEventByTouch( DrOvTouch t, boolean touchIsMove )
	{
	}

	/**
	 * Ignore fills a menu slot whose command is unavailable, so the argument list passed to
	 * showContextMenuWithOption keeps the same shape.
	 */
	private enum MenuItem {
		Ignore,
		MoveToShareLayer,
		Cut,
		Copy,
		Paste,
		Remove,
		AddTextUnit,
		AddItem,
		AddShape,
		Group,
		UnGroup,
		BringToFront,
		SendToBack,
		SelectBelow,
		RegisterItem,
		ChangeStyle,
		ChangeShapeStyle,
		Order,
		ShowInformationView,
		CombineTextUnits,
		ConvertToFontTextUnit,
		ConvertToStrokeTextUnit,
		UnitMenus,
	}

    /**
     * An internal subroutine for handling a touch-tapped message by the given touch object.
     *
     * @param touch a touch object
     * @param selectionWasTapped true if the selection was tapped
     * @param releaseFocus true if the focused unit should be unfocused, false otherwise
     */
    private void handleTouchTappedEventByTouch(DrOvTouch touch, boolean selectionWasTapped, boolean releaseFocus) {
		// The touch count is lowered first, so the draw-ended notice is sent even if the selection
		// handling below shows a menu or moves focus.
		decrementTouchCountAndNotifyDrawEnded();
		if (m_autoScrollSupporter != null) {
    		m_autoScrollSupporter.autoScrollingEnded();
    		m_autoScrollSupporter = null;
    		m_autoScrollTargetSelection = null;
		}

        if (touch.targetSelectionId() != null) {
            DrSelection selection = m_context.selectionManager().getSelectionById(touch.targetSelectionId());
            if (selection != null) {
				selection.setTouchPosition(touch.point());
				if (selectionWasTapped) {
					showContextMenuOnSelection(selection);
				} else {
					NtUnitController focusableController;
					// A focusable unit under the tap takes focus in place of the menu.
					if ((focusableController = m_context.focusableUnitHitTestAtPoint(touch.point(), selection)) != null) {
						m_context.focusToUnit(focusableController, touch.point(), true);
					} else if (!m_contextMenuWasShownWhenTouchBegan) {
						showContextMenuOnSelection(selection);
					}
				}
            }
        }
		// Blurring runs last, after any focus change or menu request above.
		if (releaseFocus)
			m_context.blurAtPoint(touch.point(), true);
    }

    /**
     * An internal subroutine for handling a touch-canceled message by the given touch object.
     *
     * @param touch a touch object
     */
    private void handleTouchCanceledEventByTouch(DrOvTouch touch) {
		// A cancel ends the touch and any auto-scroll like a tap does, but never opens a menu or
		// changes focus.
		decrementTouchCountAndNotifyDrawEnded();
		if (m_autoScrollSupporter != null) {
    		m_autoScrollSupporter.autoScrollingEnded();
    		m_autoScrollSupporter = null;
    		m_autoScrollTargetSelection = null;
		}
    }


	private void incrementTouchCountAndNotifyDrawBegan() {
		// Out of sync: resync only when the recognizer sees exactly one touch, which is this new
		// touch, so counting restarts from zero.
		if ((m_touchCount < 0)) {
			// With the wrist guard on, the second recognizer is the one whose count is compared.
			if (m_autoWristGuardEnabled) {
				if (m_gestureRecognizer2.touchCount() == 1) {
					m_touchCount = 0;
				}
			} else {
				if (m_gestureRecognizer.touchCount() == 1) {
					m_touchCount = 0;
				}
			}
		}
		if ((m_touchCount >= 0)) {
			m_touchCount++;
			if (m_autoWristGuardEnabled) {
				// Any mismatch with the recognizer marks the count unknown (-1), and no draw-start
				// is sent.
				if (m_touchCount != m_gestureRecognizer2.touchCount()) {
					m_touchCount = -1;
				}
			} else {
				if (m_touchCount != m_gestureRecognizer.touchCount()) {
					m_touchCount = -1;
				}
			}
			if (m_touchCount == 1) {
				// userDrawingStart is sent at most once until the matching userDrawingEnd clears
				// m_notifyingTouch.
				if (! m_notifyingTouch) {
		           	NtEditorWindowController editorViewController = m_context.editorWindowController();
		           	if (null != editorViewController) {
		           		editorViewController.userDrawingStart();
						m_notifyingTouch = true;
		           	}
				}
			}
		}
	}

	private void decrementTouchCountAndNotifyDrawEnded() {
		// A count of zero or -1 is never lowered, so extra end or cancel events cannot push it
		// further down.
		if ((m_touchCount > 0)) {
			m_touchCount--;
			if ((m_touchCount == 0)) {
				if (m_notifyingTouch) {
		           	NtEditorWindowController editorWindowController = m_context.editorWindowController();
		           	if (null != editorWindowController) {
		           		editorWindowController.userDrawingEnd();
		           	}
					m_notifyingTouch = false;
				}
			}
			if (m_autoWristGuardEnabled) {
				if (m_touchCount != m_gestureRecognizer2.touchCount()) {
					m_touchCount = -1;
				}
			} else {
				if (m_touchCount != m_gestureRecognizer.touchCount()) {
					m_touchCount = -1;
				}
			}
		}
		// If the count is unknown, a pending draw-start is still ended here, so the editor is not
		// left in drawing state.
		if ((m_touchCount < 0)) {
			if (m_notifyingTouch) {
	           	NtEditorWindowController editorWindowController = m_context.editorWindowController();
	           	if (null != editorWindowController) {
	           		editorWindowController.userDrawingEnd();
	           	}
				m_notifyingTouch = false;
			}
		}
	}
	
	private void showContextMenuAtPoint(final PointF point) {
		// A zero-size rect anchors the menu at the point itself.
		showContextMenuOnRect(IOSUtil.CGRectMake(point.x, point.y, 0.0f, 0.0f));
	}

	private void showContextMenuOnRect(final RectEx rect) {
		final DrUnUnitController controller = this;
		// Menu building runs on the main thread; the fields read and written here are changed only
		// from this runnable.
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				// No selection owns a menu opened at a point, so any earlier selection id is
				// cleared.
				m_selectionIdForContextMenu = null;

				HashMap<String, Object> option = new HashMap<String, Object>();
				option.put("DrR", rect);

				boolean menuPaste = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PASTE)) {
					int clipboardType = NtNoteDataProvider.getClipboardType(CmUtils.getApplicationContext());
					if (clipboardType == -1
							|| clipboardType == 2
							|| clipboardType == 3) {
						menuPaste = false;
					}
				}
				boolean menuAddText = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ADD_TEXT_UNIT)) {
					menuAddText = false;
				}
				boolean menuAddItem = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PUTIN_PARTS)) {
					menuAddItem = false;
				}
				boolean menuAddShape = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PUTIN_SHAPE)) {
					menuAddShape = false;
				}

				controller.showContextMenuWithOption(
					option, rect,
					menuPaste ? MenuItem.Ignore : MenuItem.Paste,
					menuAddText ? MenuItem.Ignore : MenuItem.AddTextUnit,
					menuAddItem ? MenuItem.Ignore : MenuItem.AddItem,
					menuAddShape ? MenuItem.Ignore : MenuItem.AddShape
				);
			}
		});
    }

	private void showContextMenuOnSelection(final DrSelection selection) {
		final DrUnUnitController controller = this;
		DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Remembered so the chosen menu command can be matched to this selection.
				m_selectionIdForContextMenu = selection.uid();

				RectEx rect;
				// A rubber-band selection anchors the menu on the band's bounds, not on the bounds
				// of its elements.
				if (selection.rubberBand() != null) {
					rect = selection.rubberBand().bounds();
				} else {
		    		rect = selection.bounds();
				}

				HashMap<String, Object> option = new HashMap<String, Object>();
				option.put("DrR", rect);
				option.put("DrS", selection.uid());

				DrElementManager elementManager = m_context.elementManager();
				Set<DrUtId> elementIds = new HashSet<DrUtId>();

				boolean hasStroke = false;
				boolean hasShape = false;
				boolean hasArrow = false;
				boolean hasInformation = false;
				for (int i = 0; i < selection.elementCount(); i++) {
					DrElement element = selection.getElementAtOrder(i);
					elementIds.add(element.uid());
					switch (element.type()) {
					case STROKE: hasStroke = true; break;
					case SHAPE:  hasShape = true; break;
					case ARROW: hasArrow = true; break;
					default: break;
					}
					if (element.information() != null) {
						hasInformation = true;
					}
				}

				// Lowest and highest drawing orders held by the selection. With no element found
				// they stay at -1 and Integer.MAX_VALUE.
				int maxElementOrder = -1;
				int minElementOrder = Integer.MAX_VALUE;
				for (int i = 0; i < elementManager.elementCount(); i++) {
					DrElement element = elementManager.getElementByOrder(i);
					if (elementIds.contains(element.uid())) {
						if (i > maxElementOrder)
							maxElementOrder = i;
						if (i < minElementOrder)
							minElementOrder = i;
					}
				}

				boolean isTrialMode = m_context.isTrialMode();

				// Moving to the share layer also needs another controller to be collaborating.
				boolean disableMoveToShareLayer = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_MOVE_TO_SHARELAYER)) {
		   			if (m_context.collaboratingAnotherController() == null)
		   				disableMoveToShareLayer = true;
		   			else
		   				disableMoveToShareLayer = false;
				}
				boolean disableCut = true;
				if (!isTrialMode) {
					if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CUT)) {
						disableCut = false;
					}
				}
				boolean disableCopy = true;
				if (!isTrialMode) {
					if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COPY)) {
						disableCopy = false;
					}
				}
				boolean disablePaste = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PASTE)) {
					int clipboardType = NtNoteDataProvider.getClipboardType(CmUtils.getApplicationContext());
					if (clipboardType == -1
							|| clipboardType == 2
							|| clipboardType == 3) {
						disablePaste = false;
					}
				}
				boolean disableGroup = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_GROUP)) {
					// Grouping needs more than one element and is not offered when the selection
					// is exactly the members of one existing group.
					if (selection.elementCount() != 1) {
						if (selection.groupIds() != null && selection.groupIds().size() == 1 && selection.groupMemberOnly()) {
							// disable group
						} else {
							disableGroup = false;
						}
					}
				}
				boolean disableUnGroup = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_UNGROUP)) {
					if (selection.groupIds() != null && selection.groupIds().size() != 0) {
						disableUnGroup = false;
					}
				}
				boolean disableBringToFront = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_BRING_TO_FRONT)) {
					// The selection already fills the top block when min order plus its size
					// reaches the count. For example, 10 elements with 3 selected from order 7
					// give 3 + 7 = 10, so the item is hidden; from order 6 it is shown.
					if (selection.elementCount() + minElementOrder < elementManager.elementCount()) {
						disableBringToFront = false;
					}
				}
				boolean disableSendToBack = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SEND_TO_BACK)) {
					// The selection already fills the bottom block when max order + 1 equals its
					// size. For example, 3 selected at orders 0 to 2 give 2 + 1 = 3, so the item
					// is hidden.
					if (maxElementOrder + 1 > selection.elementCount()) {
						disableSendToBack = false;
					}
				}
				boolean disableSelectBelow = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SELECT_BELOW)) {
	            	PointF position = selection.touchPosition();
	            	// A coordinate equal to Float.MAX_VALUE means no touch position is recorded,
	            	// so select-below is not offered.
	            	if (position.x < Float.MAX_VALUE && position.y < Float.MAX_VALUE) {
	            		DrElement element = null;
	    				Set<DrUtId> hitted = m_context.hitTestAtPoint(position, null);
	    				if (hitted != null && hitted.size() > 0) {  	// at least one candidate
	    					// Orders are ascending, so the loop leaves n at the highest hit order
	    					// still below the selection.
	    					List<Integer> orders = elementManager.getSortedElementOrdersByAscending(true, hitted);
	    					if (orders == null) {
	    						DrUtLogger.error(1, null);
	    						orders = new ArrayList<Integer>();
	    					}
	    					int n = -1;
	    					for (Integer order : orders) {
	    						if (order >= minElementOrder) {
	    							break;
	    						}
	    						n = order;
	    					}
	    					// nothing below the selection: take the topmost hit element above it
	    					if (n < 0
	    							&& orders.get(orders.size() - 1) > maxElementOrder) {
	    						n = orders.get(orders.size() - 1);
	    					}
	    					// Guards against an order outside the element list before the lookup.
	    					if (n >= 0 && n < elementManager.elementCount()) {
	    						element = elementManager.getElementByOrder(n);
	    					}
	    				}
	    				if (element != null) {
	                		disableSelectBelow = false;
	                		// The chosen element id goes with the menu under "DrN" so the command
	                		// can select it.
	                		option.put("DrN", element.uid());
	    				}
	            	}
				}
				boolean disableChangeStyle = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CHANGE_STYLE)) {
					if (hasStroke) {
						disableChangeStyle = false;
					}
				}
				boolean disableChangeShapeStyle = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_CHANGE_SHAPE_STYLE)) {
					if (hasShape || hasArrow) {
						disableChangeShapeStyle = false;
					}
				}
				boolean disableShowInformationView = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SHOW_OBJECT_INFO_VIEW)) {
					if (hasInformation) {
						disableShowInformationView = false;
					}
				}
				boolean disableOrder = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_ORDER)) {
					// Ordering needs more than one element and is not offered for members of a
					// single connected group.
					if (selection.elementCount() != 1) {
						if (selection.groupMemberOnly() &&
								selection.connectedGroupComponents().size() == 1) {
							// disable order
						} else {
							disableOrder = false;
						}
					}
				}
				boolean disableCombineTextUnits = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_TEXTUNIT_COMBINE)) {
					disableCombineTextUnits = false;
				}
				boolean disableConvertToFontTextUnit = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT)) {
					disableConvertToFontTextUnit = false;
				}
				boolean disableConvertToStrokeTextUnit = true;
				if (controller.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_EDIT_CONVERTTEXT_TOSTROKE)) {
					disableConvertToStrokeTextUnit = false;
				}
				controller.showContextMenuWithOption(
					option, rect,
					disableMoveToShareLayer ? MenuItem.Ignore : MenuItem.MoveToShareLayer,
					disableCut ? MenuItem.Ignore : MenuItem.Cut,
					disableCopy ? MenuItem.Ignore : MenuItem.Copy,
					disablePaste ? MenuItem.Ignore : MenuItem.Paste,
					MenuItem.Remove,
					disableGroup ? MenuItem.Ignore : MenuItem.Group,
					disableUnGroup ? MenuItem.Ignore : MenuItem.UnGroup,
					disableBringToFront ? MenuItem.Ignore : MenuItem.BringToFront,
					disableSendToBack ? MenuItem.Ignore : MenuItem.SendToBack,
					disableSelectBelow ? MenuItem.Ignore : MenuItem.SelectBelow,
					isTrialMode ? MenuItem.Ignore : MenuItem.RegisterItem,
					disableChangeStyle ? MenuItem.Ignore : MenuItem.ChangeStyle,
					disableChangeShapeStyle ? MenuItem.Ignore : MenuItem.ChangeShapeStyle,
					disableOrder ? MenuItem.Ignore : MenuItem.Order,
					disableShowInformationView ? MenuItem.Ignore : MenuItem.ShowInformationView,
					disableCombineTextUnits ? MenuItem.Ignore : MenuItem.CombineTextUnits,
					disableConvertToFontTextUnit ? MenuItem.Ignore : MenuItem.ConvertToFontTextUnit,
					disableConvertToStrokeTextUnit ? MenuItem.Ignore : MenuItem.ConvertToStrokeTextUnit,
					MenuItem.UnitMenus
				);
			}
		});
	}
    /**
     * Builds and shows the drawing context menu. It holds only the items named by menuItem and
     * otherMenuItems, and every command is given the same map. The menu is not shown if there is
     * no stage.
     */
    private void showContextMenuWithOption(Map<String, Object> map, RectEx rect, MenuItem menuItem, MenuItem... otherMenuItems) {
        // check stage
        if (getStage() == null) {
            DrUtLogger.error(0, null);
            return;
        }
        // create array of Menu Items
        EnumSet<MenuItem> menuItemSet = EnumSet.of(menuItem, otherMenuItems);
        ArrayList<UiMenuItem> list = new ArrayList<UiMenuItem>();
        // CMD_COLLABO_MOVE_TO_SHARELAYER
        if (menuItemSet.contains(MenuItem.MoveToShareLayer)) {
            // add options
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_COLLABO_MOVE_TO_SHARELAYER, map, R.string.ShareMenu_Move_To_ShareLayer);
            list.add(uiMenu);
        }
        // Cut
        if (menuItemSet.contains(MenuItem.Cut)) {
            // add options
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_CUT, map, R.string.ContextMenu_Cut);
            list.add(uiMenu);
        }
        // Copy
        if (menuItemSet.contains(MenuItem.Copy)) {
            // add options
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_COPY, map, R.string.ContextMenu_Copy);
            list.add(uiMenu);
        }
        // Paste
        if (menuItemSet.contains(MenuItem.Paste)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_PASTE, map, R.string.ContextMenu_Paste);
            list.add(uiMenu);
        }
        // Remove
        if (menuItemSet.contains(MenuItem.Remove)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_REMOVE, map, R.string.ContextMenu_Remove);
            list.add(uiMenu);
        }
        // AddTextUnit
        if (menuItemSet.contains(MenuItem.AddTextUnit)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_ADD_TEXT_UNIT, map, R.string.ContextMenu_Add_Text);
            list.add(uiMenu);
        }
        // AddItem
        if (menuItemSet.contains(MenuItem.AddItem)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_PUTIN_PARTS, map, R.string.ContextMenu_Add_Item);
            list.add(uiMenu);
        }
        // AddShape
        if (menuItemSet.contains(MenuItem.AddShape)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_PUTIN_SHAPE, map, R.string.Menu_AddShape);
            list.add(uiMenu);
        }
        
        // items of the operation submenu
        ArrayList<UiMenuItem> arrayInSubMenu = new ArrayList<UiMenuItem>();
        // Group
        if (menuItemSet.contains(MenuItem.Group)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_GROUP, map, R.string.ContextMenu_Group);
            arrayInSubMenu.add(uiMenu);
        }
        // UnGroup
        if (menuItemSet.contains(MenuItem.UnGroup)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_UNGROUP, map, R.string.ContextMenu_Ungroup);
            arrayInSubMenu.add(uiMenu);
        }
        // ChangeStyle
        if (menuItemSet.contains(MenuItem.ChangeStyle)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_CHANGE_STYLE, map, R.string.ContextMenu_Change_Style);
            arrayInSubMenu.add(uiMenu);
        }
        // ChangeShapeStyle
        if (menuItemSet.contains(MenuItem.ChangeShapeStyle)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_CHANGE_SHAPE_STYLE, map, R.string.ShapeChangeStyle);
            arrayInSubMenu.add(uiMenu);
        }
        // BringToFront
        if (menuItemSet.contains(MenuItem.BringToFront)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_BRING_TO_FRONT, map, R.string.ContextMenu_Bring_To_Front);
            arrayInSubMenu.add(uiMenu);
        }
        // SendToBack
        if (menuItemSet.contains(MenuItem.SendToBack)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_SEND_TO_BACK, map, R.string.ContextMenu_Send_To_Back);
            arrayInSubMenu.add(uiMenu);
        }
        // SelectBelow
        if (menuItemSet.contains(MenuItem.SelectBelow)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_SELECT_BELOW, map, R.string.ContextMenu_Select_Below);
            arrayInSubMenu.add(uiMenu);
        }
        // RegisterItem
        if (menuItemSet.contains(MenuItem.RegisterItem)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_REGISTERMYITEM, map, R.string.ContextMenu_Register_Item);
            arrayInSubMenu.add(uiMenu);
        }
        // CMD_SHOW_INFORMATION_VIEW
        if (menuItemSet.contains(MenuItem.ShowInformationView)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_SHOW_INFORMATION_VIEW, map, R.string.CONTEXT_SHARE_OBJECT_INFO_VIEW);
            arrayInSubMenu.add(uiMenu);
        }
        // CMD_TEXTUNIT_COMBINE
        if (menuItemSet.contains(MenuItem.CombineTextUnits)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_TEXTUNIT_COMBINE, map, R.string.COMBINE_TEXTUNIT);
            list.add(uiMenu);
        }
        // CMD_EDIT_CONVERTTEXT_TOFONT
        if (menuItemSet.contains(MenuItem.ConvertToFontTextUnit)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT, map, R.string.CONVERT_TEXT_TO_FONTTEXT);
            list.add(uiMenu);
        }
        // CMD_EDIT_CONVERTTEXT_TOSTROKE
        if (menuItemSet.contains(MenuItem.ConvertToStrokeTextUnit)) {
            UiMenuItem uiMenu = new UiMenuItem(NtCommand.CMD_EDIT_CONVERTTEXT_TOSTROKE, map, R.string.CONVERT_TEXT_TO_STROKETEXT);
            list.add(uiMenu);
        }
        
        // The Operation submenu is added only when it has entries, so an empty submenu is never
        // shown. It lands after the text-conversion items and before the Order submenu.
        if (arrayInSubMenu.size() > 0) {
            UiMenuItem subMenuItem = new UiMenuItem(arrayInSubMenu, R.string.ContextMenu_Operation, 0, 0);
            list.add(subMenuItem);
        }
        
        // The Order submenu always holds all eight alignment commands together; they cannot be
        // requested one by one.
        if (menuItemSet.contains(MenuItem.Order)) {
            ArrayList<UiMenuItem> subArrayInSubMenu = new ArrayList<UiMenuItem>(10);
            UiMenuItem subMenuItem;
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_LEFT, map, R.string.CONTEXTMENU_ORDER_LEFT);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_HORIZONTAL, map, R.string.CONTEXTMENU_ORDER_HORIZONTAL);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_RIGHT, map, R.string.CONTEXTMENU_ORDER_RIGHT);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_TOP, map, R.string.CONTEXTMENU_ORDER_TOP);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_VERTICAL, map, R.string.CONTEXTMENU_ORDER_VERTICAL);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_BOTTOM, map, R.string.CONTEXTMENU_ORDER_BOTTOM);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_HORIZONTAL_ADJUST, map, R.string.CONTEXTMENU_ORDER_HORIZONTAL_ADJUST);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(NtCommand.CMD_ORDER_VERTICAL_ADJUST, map, R.string.CONTEXTMENU_ORDER_VERTICAL_ADJUST);
            subArrayInSubMenu.add(subMenuItem);
            subMenuItem = new UiMenuItem(subArrayInSubMenu, R.string.CONTEXTMENU_ORDER, 0, 0);
            list.add(subMenuItem);
        }
        
        // Menus supplied by the selected units come last. A null or empty command list adds
        // nothing.
        if (menuItemSet.contains(MenuItem.UnitMenus)) {
            List<NtUnitCommandInfo> unitCommands = commandsForSelectedUnits();
            if (unitCommands != null && unitCommands.size() > 0) {
                for (NtUnitCommandInfo unitCommand : unitCommands) {
                    // The menu's canvas origin is stored under "location" in each unit command's
                    // ext-info map. That map is updated in place, so the value is visible to
                    // whoever else holds the map. Commands with no ext-info map get no location.
                    if (unitCommand.getExtInfos() != null) {
                        unitCommand.getExtInfos().put("location", new PointF(rect.x, rect.y));
                    }
                    UiMenuItem mi = new UiMenuItem(unitCommand.getCommand(), unitCommand.getExtInfos(), unitCommand.getDisplayName());
                    list.add(mi);
                }
            }
        }
        
        // show context menu
        RectF rectF = rect.getRectF();
        m_overlay.matrixFromCanvasToOverlay().mapRect(rectF);

        Rect r = new Rect();
        rectF.round(r);
        final INtEditor noteAnyTimeEditor = NtEditorWindowController.editorDelegate();
        FrameLayout parent = (FrameLayout) noteAnyTimeEditor.getActivity().findViewById(R.id.editing_area);
        r = CmUtils.transformRect(r, parent, null);
        NtEditorWindowController.ShowContextMenu(FxManagerDef.FxId.FXUIID_DRAW_MENU, list, this, r);
    }
    
    /**
     * Execute the command with specified command tag and context.
     * 
     * @param view          view of the menu item
     * @param tag           command tag
     * @param map           data for execution.
     */
    private void fireCommandForContextMenuComponent(View view, NtCommand tag, Map<String, ?> map) {
        // clear lassoes
        m_context.clearAllLassoes();
        
        // execute command
        CmContext context = new CmContext();
        RectEx targetRect = null;           // action range
        DrUtId selectionId = null;          // *selection action target
        DrUtId nextTargetId = null;         // *next target
        // The keys "DrR", "DrS" and "DrN" are pulled out of the map and checked by type. A value
        // of the wrong type is logged and ignored. Every other key is copied into the context
        // unchanged.
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object obj = entry.getValue();
            if (key.equals("DrR")) {
                if (obj instanceof RectEx) {
                    targetRect = (RectEx) obj;
                } else {
                    DrUtLogger.error(0, null);
                }
            } else if (key.equals("DrS")) {
                if (obj instanceof DrUtId) {
                    selectionId = (DrUtId) obj;
                } else {
                    DrUtLogger.error(1, null);
                }
            } else if (key.equals("DrN")) {
                if (obj instanceof DrUtId) {
                    nextTargetId = (DrUtId) obj;
                } else {
                    DrUtLogger.error(2, null);
                }
            } else {
                context.setExtData(key, obj);
            }
        }
        // The target rect is stored as a new RectEx built from the map's value. "location" is set
        // to the rect's centre; for example, a rect at x=10, y=20 with width 100 and height 40
        // gives (60, 40).
        if (targetRect != null) {
            context.setExtData("DrR", new RectEx(targetRect));
            RectEx rect = targetRect;
            context.setExtData("location", IOSUtil.CGPointMake(IOSUtil.CGRectGetMidX(rect), IOSUtil.CGRectGetMidY(rect)));
        }
        if (selectionId != null) {
            context.setExtData("DrS", selectionId);
        }
        // Select Below needs the next target, and both style commands need the selection ID under
        // "selectInfo". If a required value is missing, it is logged, but the command still runs.
        switch (tag) {
            case CMD_SELECT_BELOW:
                if (nextTargetId != null) {
                    context.setExtData("DrN", nextTargetId);
                } else {
                    DrUtLogger.error(4, null);
                }
                break;
            case CMD_CHANGE_STYLE:
                if (selectionId != null) {
                    context.setExtData("selectInfo", selectionId);
                } else {
                    DrUtLogger.error(3, null);
                }
                break;
            case CMD_CHANGE_SHAPE_STYLE:
                if (selectionId != null) {
                    context.setExtData("selectInfo", selectionId);
                } else {
                    DrUtLogger.error(3, null);
                }
                break;
            default:
                break;
        }
        getCommandManager().execCommand(tag, context);
    }
    
    /**
     * Dismiss context menu with animation.
     */
    private void dismissContextMenuWithAnimation(boolean withAnimation) {
        m_context.dismissContextMenuWithAnimation(withAnimation);
        m_selectionIdForContextMenu = null;
    }

    /**
	 * Add NtUnitController by executing direction and command.
	 * 
	 * @param unitController	A UnitController to add.
	 * @param x				X-translation of position of the unit.
	 * @param y				Y-translation of position of the unit.
	 * @param scaleX		X-scaling for the unit.
	 * @param scaleY		Y-scaling for the unit.
	 * @param radian		Rotation in radians for the unit.
	 * @param select		True to select the unit.
	 * @param focus			True to focus to the unit.
	 */
	public void addUnit(NtUnitController unitController, float x, float y, float scaleX, float scaleY, float radian, boolean select, boolean focus) {
		// The position is offset by x and y and the size is scaled by scaleX and scaleY. For
		// example, a rect of (5, 5, 20, 10) with x=3, y=4, scaleX=2 and scaleY=1.5 becomes (8, 9,
		// 40, 15). Rotation is not applied to the rect; radian is passed along on its own.
		RectEx rect = DrAcUnit.rect(unitController);
		rect.x += x;
		rect.y += y;
		rect.width *= scaleX;
		rect.height *= scaleY;
		m_context.notifyUnit(unitController, rect, radian, DrAcUnit.contentScale(unitController));
		// In collaboration mode, the unit model's attachments are shared before the add command
		// runs.
		if(isDirectable())
		{
		    final IModel unitModel = DrAcUnit.model(unitController);
            getAppFrame().shareAttachmentsOnCollabo(IOSUtil.listWithObjects(new IModel[]{unitModel}));
		}
		DrUnitElement unitElement = DrUnitElement.newUnitElementWithFamily(m_context.model(), m_context, null);
		unitElement.setUnit(unitController);
        unitElement.setInformation(m_context.generateInformation());
		// An index of -1 is passed when adding the element.
		DrAddRemoveDirection direction = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
		direction.addElement(unitElement, -1, null);
		DrCommand command = new DrCommand(m_context);
		command.setDirection(direction);
		// The add command is a permanent change sent to every collaborator, and it is registered,
		// unlike the select command further down, which runs as NORMAL.
		command.setCollaborationType(DrCollaborationType.PERMANENT);
		command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);

		// Focus takes priority over select. When both are true, the unit is only focused and no
		// select command is issued.
		if (focus) {
			// focus to unit
			m_context.focusToUnit(unitElement.unit(), false);
		} else if (select) {
			// select the unit
			DrSelectDirection selectDirection = (DrSelectDirection) new DrSelectDirection().initWithContext(m_context);
			selectDirection.setOverlay(m_overlay);
			// The selection is carried out as if by a single finger touch.
			selectDirection.setTouch(getFingerTouchWithFinger(1));
			selectDirection.selectElement(unitElement);
			DrCommand command2 = new DrCommand(m_context);
			command2.setDirection(selectDirection);
			m_context.commandManager().executeCommand(command2, DrCommandExecutionType.NORMAL);
		}
	}

    /**
     * Adds elements restored from models, applying optional translation and scaling,
     * and optionally selects them.
     * 
     * @param elementModels
     * @param groupModel
     * @param dx
     * @param dy
     * @param ds
     * @param fixedPoint
     * @param doSelect
     * @return map from old group ids to new group ids
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private HashMap<DrUtId, DrUtId> addElementModels(List<IModel> elementModels, IModel groupModel, float dx, float dy, float ds,
            PointF fixedPoint, boolean doSelect) {
        // Each old group id gets exactly one new group, shared across all elements that named it;
        // an element listing the same old group twice gets the same new id twice.
        DrGrGroupManager groupManager = m_context.groupManager();
        // uid : groupIds from element
        HashMap<DrUtId, List<DrUtId>> groupMap = new HashMap();
        // map exchange table
        HashMap<DrUtId, DrUtId> groupIdMap = new HashMap<DrUtId, DrUtId>();
        // create group map
        for (String keyId : DrAcModel.allPropertyNames(groupModel)) {
            List<String> oldGroups = DrAcModel.stringArrayPropertyForName(keyId, groupModel);
            // Entries with no groups, an unparsable element id or unparsable group ids are
            // dropped, so those elements are added without that grouping.
            if (oldGroups == null || oldGroups.size() == 0) continue;
            DrUtId uid = DrUtIdGenerator.idFromString(keyId);
            if (uid == null) continue;
            ArrayList<DrUtId> newGroups = new ArrayList<DrUtId>();
            for (String oldGroup : oldGroups) {
                DrUtId ogId = DrUtIdGenerator.idFromString(oldGroup);
                if (ogId == null) continue;
                // change group
                DrUtId ngId = groupIdMap.get(ogId);
                if (ngId == null) {
                    ngId = groupManager.createGroup();
                    groupIdMap.put(ogId, ngId);
                }
                newGroups.add(ngId);
            }
            groupMap.put(uid, newGroups);
        }
        // for edit
        DrEditContext translate = null;
        // A shift is applied only when dx or dy differs from zero by the tolerance checkEquality
        // uses; otherwise translate stays null and no translation runs.
        if (!DrUtMathUtility.checkEquality(dx, 0f, 5) || !DrUtMathUtility.checkEquality(dy, 0f, 5)) {
            translate = new DrEditContext();
            translate.setTranslateContext(dx, dy);
        }
        // scale context
        DrEditContext scale = null;
        // Scaling is skipped when ds is 1 within the same tolerance, so a plain paste with no size
        // change leaves the models untouched.
        if (!DrUtMathUtility.checkEquality(ds, 1.0f, 5)) {
            scale = new DrEditContext();
            scale.setScaleContext(ds, fixedPoint);
        }
        ArrayList<DrElement> addedElements = null;
        if (doSelect) {
            addedElements = new ArrayList<DrElement>(elementModels.size());
        }
        // add elements
        DrAddRemoveDirection addDirection = (DrAddRemoveDirection) new DrAddRemoveDirection().initWithContext(m_context);
        ArrayList<DrElement> postEditElements = new ArrayList<DrElement>();
        // for unit
        List<IModel> unitModels = null;
        // Unit models are collected only when the controller is directable, and attachments are
        // shared only if at least one unit element was added.
        if (isDirectable() == true) {
            unitModels = new ArrayList<IModel>();
        }
        // Every element goes into one add direction, so the whole batch runs as a single command.
        for (IModel elementModel : elementModels) {
            // Invalid models and models that fail to restore are logged and skipped; the rest of
            // the batch is still added.
            if (!DrElement.checkElementModel(elementModel)) {
                DrUtLogger.error(0, null);
                continue;
            }
            // Base-stroke ids and indexes are removed from the model before restore, so the new
            // stroke keeps no link to strokes in the source.
            if (DrElement.getTypeFromModel(elementModel) == DrElementType.STROKE) {
                // delete base-stroke Ids and indexes
                DrStrokeElement.removeBaseStrokeIdAndIndexesFromModel(elementModel);
            }
            boolean preEdit = true;
            // check 0 rect
            switch (DrElement.getBaseTypeFromModel(elementModel)) {
            case RECT:
                RectEx rect = DrRectBaseElement.getRectFromModel(elementModel);
                if (rect.width > 0.0f && rect.height > 0.0f) {
                    // 編集コンテキストがあれば先に処理
                    if (scale != null) {
                        DrRectBaseElement.preEditWithContext(scale, elementModel);
                    }
                    if (translate != null) {
                        DrRectBaseElement.preEditWithContext(translate, elementModel);
                    }
                } else {
                    // A rect with zero or negative width or height is not edited in its model;
                    // when a scale or shift is pending, the element is edited after restore
                    // instead, through editWithContext.
                    if (scale != null || translate != null) {
                        preEdit = false;
                    } else {
                        preEdit = true;
                    }
                }
                break;
            case POINTS:
                // 編集コンテキストがあれば先に処理
                if (scale != null) {
                    DrPointsBaseElement.preEditWithContext(scale, elementModel);
                }
                if (translate != null) {
                    DrPointsBaseElement.preEditWithContext(translate, elementModel);
                }
                preEdit = true;
                break;
            default:
                break;
            }
            // restore new element with information
            DrElement element = DrElement.restoreElementFromModel(elementModel, m_context, null);
            if (element == null) {
                DrUtLogger.error(1, null);
                continue;
            }
            // groups of the element
            List<DrUtId> groups = groupMap.get(element.uid());
            // clear uid
            element.setUid(null);

            // Elements edited in their model have their variation cleared right away; post-edited
            // ones are cleared only after their edits run.
            if (preEdit) {
                // 変動値をクリア
                switch (element.baseType()) {
                case POINTS:
                    ((DrPointsBaseElement)element).clearVariation();
                    break;
                case RECT:
                    ((DrRectBaseElement)element).clearVariation();
                    break;
                default:
                    break;
                }
            } else {
                // 後編集
                postEditElements.add(element);
            }
            // set information
            element.setInformation(m_context.generateInformation());
            // add element to direction
            addDirection.addElement(element, -1, groups);
            if (addedElements != null) {
                addedElements.add(element);
            }
            // for unit
            if (unitModels != null && element.type() == DrElementType.UNIT) {
                unitModels.add(DrAcUnit.model( ((DrUnitElement)element).unit() ));
            }
        }
        // post edit
        if (postEditElements.size() > 0) {
            for (DrElement element : postEditElements) {
                if (scale != null) {
                    element.editWithContext(scale);
                }
                if (translate != null) {
                    element.editWithContext(translate);
                }
                switch (element.baseType()) {
                case POINTS:
                    ((DrPointsBaseElement)element).clearVariation();
                    break;
                case RECT:
                    ((DrRectBaseElement)element).clearVariation();
                    break;
                default:
                    break;
                }
            }
        }
        
        // for unit
        if (unitModels != null && unitModels.size() > 0) {
            getAppFrame().shareAttachmentsOnCollabo(unitModels);
        }
        // add command
        DrCommand command = new DrCommand(m_context);
        command.setDirection(addDirection);
        command.setCollaborationType(DrCollaborationType.PERMANENT);
        command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
        // The add command is registered and sent to everyone as permanent; the select command
        // below runs as NORMAL with no collaboration type set, and only after the add command.
        m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
        // selection
        if (doSelect) {
            DrSelectDirection selectDirection = (DrSelectDirection) new DrSelectDirection().initWithContext(m_context);
            selectDirection.setOverlay(m_overlay);
            selectDirection.setTouch(getFingerTouchWithFinger(1));
            // addedElements is non-null here because it is created whenever doSelect is true.
            for (DrElement element : addedElements) {
                selectDirection.selectElement(element);
            }
            // command
            DrCommand selectCommand = new DrCommand(m_context);
            selectCommand.setDirection(selectDirection);
            m_context.commandManager().executeCommand(selectCommand, DrCommandExecutionType.NORMAL);
        }
        // The returned map holds only old group ids that were actually seen; an old id absent from
        // every element's list has no entry.
        return groupIdMap;
    }

/* =============================================================================
	 * <br>Description  : 選択されたエレメントの共通スタイルのペンスタイルを抽出する
	 * </div> */// =========================================================================
	private NtPenStyle extractNtPenStyleFromSelectionWithId( DrUtId selectionId, HashSet<DrElementType> nontargetElementTypes )
	{
		// Null means either that no selection has this id or that no active, non-excluded stroke,
		// shape or arrow was found.
		NtPenStyle			result = null;

		DrSelection		selection	= m_context.selectionManager().getSelectionById( selectionId );
		if( selection == null ) {
			result	= null;
		}
		else {
			DrStPenType					penType				= DrStPenType.NONE;
			float                     lineWidth       	= -1;
			Integer						lineColor		= null;
			float						lineAlpha			= -1;
			List<Float>					lineDash			= null;
			boolean						hasFill				= false;
			DrStSimplePenStyle.FillType	fillType			= DrStSimplePenStyle.FillType.NONE;
			List<Integer>				fillColors			= null;
			float						fillAlpha			= -1;

			boolean						hasArrow			= false;
			DrStArrowPenStyle.DrStArrowHeadType			headType			= DrStArrowPenStyle.DrStArrowHeadType.NONE;
			DrStArrowPenStyle.DrStArrowHeadPosition		headPosition		= DrStArrowPenStyle.DrStArrowHeadPosition.NONE;

			int							inkType				= -1;
			List<Integer>				inkColors			= null;
			float						penAngle			= -1f;
			float						penRate				= -1;

			float						trans				= -1;
			float						beginStay			= -1;
			float						beginStayRate		= -1;
			float						beginStayDelta		= -1;
			float						beginRun			= -1;
			float						beginRunRate		= -1;
			float						beginRunDelta		= -1;
			float						endStay				= -1;
			float						endStayRate			= -1;
			float						endStayDelta		= -1;
			float						endRun				= -1;
			float						endRunRate			= -1;
			float						endRunDelta			= -1;
			float						tailStay			= -1;
			float						tailStayRate		= -1;
			float						tailStayDelta		= -1;
			float						tailRun				= -1;
			float						tailRunRate			= -1;
			float						tailRunDelta		= -1;


			// For each attribute, Exists means every element seen so far agrees on one value,
			// which is held in the variable above. Fixed means a disagreement was found, so later
			// elements are no longer compared. For example, line widths 2, 2 and 3 leave
			// lineWidthExists false and lineWidthFixed true, so no width is written to the result.
			boolean						penTypeExists			= false;
			boolean						lineWidthExists			= false;
			boolean						lineColorExists			= false;
			boolean						lineAlphaExists			= false;
			boolean						lineDashExists			= false;
			boolean						fillTypeExists			= false;
			boolean						fillColorsExists		= false;
			boolean						fillAlphaExists			= false;
			boolean						headTypeExists			= false;
			boolean						headPositionExists		= false;
			boolean						inkTypeExists			= false;
			boolean						inkColorsExists			= false;
			boolean						penAngleExists			= false;
			boolean						penRateExists			= false;
			boolean						transExists				= false;
			boolean						beginStayExists			= false;
			boolean						beginStayRateExists		= false;
			boolean						beginStayDeltaExists	= false;
			boolean						beginRunExists			= false;
			boolean						beginRunRateExists		= false;
			boolean						beginRunDeltaExists		= false;
			boolean						endStayExists			= false;
			boolean						endStayRateExists		= false;
			boolean						endStayDeltaExists		= false;
			boolean						endRunExists			= false;
			boolean						endRunRateExists		= false;
			boolean						endRunDeltaExists		= false;
			boolean						tailStayExists			= false;
			boolean						tailStayRateExists		= false;
			boolean						tailStayDeltaExists		= false;
			boolean						tailRunExists			= false;
			boolean						tailRunRateExists		= false;
			boolean						tailRunDeltaExists		= false;

			boolean						penTypeFixed			= false;
			boolean						lineWidthFixed			= false;
			boolean						lineColorFixed			= false;
			boolean						lineAlphaFixed			= false;
			boolean						lineDashFixed			= false;
			boolean						fillTypeFixed			= false;
			boolean						fillColorsFixed			= false;
			boolean						fillAlphaFixed			= false;
			boolean						headTypeFixed			= false;
			boolean						headPositionFixed		= false;
			boolean						inkTypeFixed			= false;
			boolean						inkColorsFixed			= false;
			boolean						penAngleFixed			= false;
			boolean						penRateFixed			= false;
			boolean						transFixed				= false;
			boolean						beginStayFixed			= false;
			boolean						beginStayRateFixed		= false;
			boolean						beginStayDeltaFixed		= false;
			boolean						beginRunFixed			= false;
			boolean						beginRunRateFixed		= false;
			boolean						beginRunDeltaFixed		= false;
			boolean						endStayFixed			= false;
			boolean						endStayRateFixed		= false;
			boolean						endStayDeltaFixed		= false;
			boolean						endRunFixed				= false;
			boolean						endRunRateFixed			= false;
			boolean						endRunDeltaFixed		= false;
			boolean						tailStayFixed			= false;
			boolean						tailStayRateFixed		= false;
			boolean						tailStayDeltaFixed		= false;
			boolean						tailRunFixed			= false;
			boolean						tailRunRateFixed		= false;
			boolean						tailRunDeltaFixed		= false;

			// Set once any element contributes a pen style; without it the method returns null
			// rather than an empty NtPenStyle.
			boolean						hasTarget				= false;

			// Inactive elements and element types listed in nontargetElementTypes are skipped. A
			// null set excludes nothing.
			for( int iterator = 0; iterator < selection.elementCount(); iterator++ ) {
				DrElement				element		= selection.getElementAtOrder( iterator );
				if( element.isActive() == false ) {
					continue;
				}

				if( nontargetElementTypes != null
				 && nontargetElementTypes.contains( element.type() ) == true )
				{
					continue;
				}

				DrStPenStyle		penStyle	= null;
				boolean				checkFill	= false;
				// Element types other than stroke, shape and arrow leave penStyle null and are
				// ignored.
				switch( element.type() ) {
					case STROKE:				penStyle	= ((DrStrokeElement)element).penStyle();								break;
					case SHAPE:					penStyle	= ((DrShapeElement)element).penStyle();
					if( ((DrShapeElement)element).isFillable() == true ) {
						// A fillable shape turns on hasFill even when its fill type is NONE. The
						// flag is never cleared afterwards, even when the fill attributes
						// disagree.
						hasFill	= true;
						checkFill	= true;
					}																	break;
					case ARROW:					penStyle	= ((DrArrowElement)element).penStyle();					break;

					default: break;
				}

				if( penStyle != null ) {

					hasTarget	= true;

					DrStPenType		stElementPenType	= null;
					if( penTypeFixed == false ) {
						// Arrow pens count as SIMPLE here, so a mix of arrows and simple strokes
						// still shares the "standard" type and its line attributes.
						if( penStyle.penType() == DrStPenType.ARROW ) {
							stElementPenType	= DrStPenType.SIMPLE;
						}
						else {
							stElementPenType	= penStyle.penType();
						}

						if( penTypeExists == false ) {
							penType			= stElementPenType;
							penTypeExists	= true;
						}
						else if( penType != stElementPenType ) {
							// 共通が取れない
							penTypeExists	= false;
							penTypeFixed	= true;

							penType				= DrStPenType.NONE;

							lineDashExists			= false;
							penAngleExists			= false;
							penRateExists			= false;
							transExists				= false;
							beginStayExists			= false;
							beginStayRateExists		= false;
							beginStayDeltaExists	= false;
							beginRunExists			= false;
							beginRunRateExists		= false;
							beginRunDeltaExists		= false;
							endStayExists			= false;
							endStayRateExists		= false;
							endStayDeltaExists		= false;
							endRunExists			= false;
							endRunRateExists		= false;
							endRunDeltaExists		= false;
							tailStayExists			= false;
							tailStayRateExists		= false;
							tailStayDeltaExists		= false;
							tailRunExists			= false;
							tailRunRateExists		= false;
							tailRunDeltaExists		= false;
						}
					}

					if( lineWidthFixed == false ) {
						if( lineWidthExists == false ) {
							lineWidth		= penStyle.lineWidth();
							lineWidthExists	= true;
						}
						else if( lineWidth != penStyle.lineWidth() ) {
							// 共通が取れない
							lineWidthExists	= false;
							lineWidthFixed	= true;
						}
					}
					if( lineColorFixed == false ) {
						if( lineColorExists == false ) {
							lineColor		= penStyle.lineColor();
							lineColorExists = true;
						}
						else if( !DrUtColorUtility.checkEquality( lineColor, penStyle.lineColor() ) ) {
							// 共通が取れない
							lineColorExists = false;
							lineColorFixed 	= true;
						}
					}
					if( lineAlphaFixed == false ) {
						if( lineAlphaExists == false ) {
							lineAlpha		= penStyle.lineAlpha();
							lineAlphaExists	= true;
						}
						else if( lineAlpha != penStyle.lineAlpha() ) {
							// 共通が取れない
							lineAlphaExists	= false;
							lineAlphaFixed	= true;
						}
					}


					switch( penStyle.penType() ) {
						case ARROW:{
							DrStArrowPenStyle		arrowPenStyle	= (DrStArrowPenStyle)penStyle;

							hasArrow	= true;

							if( headTypeFixed == false ) {
								if( headTypeExists == false ) {
									headType		= arrowPenStyle.headType();
									headTypeExists	= true;
								}
								else if( headType != arrowPenStyle.headType() ) {
									// 共通が取れない
									headTypeExists	= false;
									headTypeFixed	= true;
								}
							}
							if( headPositionFixed == false ) {
								if( headPositionExists == false ) {
									headPosition	= arrowPenStyle.headPosition();
									headPositionExists	= true;
								}
								else if( headPosition != arrowPenStyle.headPosition() ) {
									// 共通が取れない
									headPositionExists	= false;
									headPositionFixed	= true;
								}
							}
						}
						// 矢印ペンはシンプルペンの属性も持つので続けて処理する

						case SIMPLE:{
							DrStSimplePenStyle		simplePenStyle	= (DrStSimplePenStyle)penStyle;

							// Simple and arrow pens have no ink, so any ink type or ink colors
							// collected from other elements are discarded for good once one of
							// them is seen.
							inkTypeExists		= false;
							inkTypeFixed		= true;
							inkColorsExists		= false;
							inkColorsFixed		= true;

							// checkFill is true only for fillable shapes, so strokes and arrows
							// never take part in the fill comparison.
							if( checkFill == true ) {
								if( simplePenStyle.fillType() != DrStSimplePenStyle.FillType.NONE ) {
									hasFill	= true;
								}

								if( ! fillTypeFixed ) {
									if( ! fillTypeExists ) {
										fillType			= simplePenStyle.fillType();
										fillTypeExists = true;
									}
									else if( fillType != simplePenStyle.fillType() ) {
										// 共通が取れない
										fillTypeExists = false;
										fillTypeFixed 	= true;
										}
									}

								if( ! fillColorsFixed ) {
									if( ! fillColorsExists ) {
										fillColors			= simplePenStyle.fillColors();
										fillColorsExists	= true;
									}
									else if( fillColors == null || fillColors.size() <= 0 ) {
										if( simplePenStyle.fillColors() != null && simplePenStyle.fillColors().size() > 0 ) {
											// 共通が取れない
											fillColorsExists = false;
											fillColorsFixed 	= true;
											fillColors			= null;
										}
										else {
											// これまでもこたったも無しなので問題無し
										}
									}
									else {
										if( simplePenStyle.fillColors() == null || simplePenStyle.fillColors().size() <= 0 ) {
											// 共通が取れない
											fillColorsExists = false;
											fillColorsFixed 	= true;
											fillColors			= null;
										}
										else if( fillColors.size() != simplePenStyle.fillColors().size() ) {
											// 共通が取れない
											fillColorsExists = false;
											fillColorsFixed 	= true;
											fillColors			= null;
											}
										else{
											// Colors are compared by position, so the same colors
											// in a different order count as a mismatch.
											for( int i = 0; i < fillColors.size(); i++ ) {
												if( !DrUtColorUtility.checkEquality( fillColors.get( i ), simplePenStyle.fillColors().get( i ) ) ) {
													// 共通が取れない
													fillColorsExists = false;
													fillColorsFixed 	= true;
													fillColors			= null;
													break;
												}
											}
										}
									}
								}

								if( ! fillAlphaFixed ) {
									if( ! fillAlphaExists ) {
										fillAlpha			= simplePenStyle.fillAlpha();
										fillAlphaExists = true;
									}
									else if( fillAlpha != simplePenStyle.fillAlpha() ) {
										// 共通が取れない
										fillAlphaExists = false;
										fillAlphaFixed 	= true;
										}
									}
								}

							// This tests the common type so far, not this element's type. The dash
							// is only compared while every element seen has been simple or arrow.
							switch( penType ) {
								case SIMPLE:			// 線の属性は共通で拾っている
									if( lineDashFixed == false ) {
										if( lineDashExists == false ) {
											// Only whether a dash is present is compared, not its
											// pattern. A common dash is reported as the base
											// intervals from settings, not the element's own
											// values.
											if( simplePenStyle.lineDash() != null ) {
												lineDash		= IOSUtil.listWithObjects( (Float)m_context.settings().lineDashBaseInterval1,
																							(Float)m_context.settings().lineDashBaseInterval2 );
											}
											else {
												lineDash		= null;
											}
											lineDashExists	= true;
										}
										else if( lineDash != null ) {
											if( simplePenStyle.lineDash() == null ) {
												// 共通が取れない
												lineDashExists	= false;
												lineDashFixed	= true;
											}
										}
										else {
											if( simplePenStyle.lineDash() != null ) {
												// 共通が取れない
												lineDashExists	= false;
												lineDashFixed	= true;
											}
										}
									}
									break;

								case CALLIGRAPHIC:
								case FOUNTAIN:
								case ARROW:
								default:
									break;
							}
						}break;

						case CALLIGRAPHIC: {
							DrStCalligraphicPenStyle		calligraphicPenStyle	= (DrStCalligraphicPenStyle)penStyle;


							if( inkTypeFixed == false ) {
								if( inkTypeExists == false ) {
									inkType			= calligraphicPenStyle.inkType().intValue();
									inkTypeExists	= true;
								}
								else if( inkType != calligraphicPenStyle.inkType().intValue() ) {
									inkTypeExists	= false;
									inkTypeFixed	= true;
								}
							}

							if( inkColorsFixed == false ) {
								if( inkColorsExists == false ) {
									inkColors		= calligraphicPenStyle.inkColors();
									inkColorsExists	= true;
								}
								else if( inkColors.size() == calligraphicPenStyle.inkColors().size() ) {
									for( int i = 0; i < inkColors.size(); i++ ) {
										if( !DrUtColorUtility.checkEquality( inkColors.get( i ), calligraphicPenStyle.inkColors().get( i ) ) ) {
											inkColorsExists	= false;
											inkColorsFixed	= true;
											break;
										}
									}
								}
								else {
									inkColorsExists	= false;
									inkColorsFixed	= true;
								}
							}

							// Angle and rate are compared only while every element so far has been
							// calligraphic. After a type mismatch they are left unset.
							if( penType == DrStPenType.CALLIGRAPHIC ) {
								if( penAngleFixed == false ) {
									if( penAngleExists == false ) {
										penAngle		= calligraphicPenStyle.penAngle();
										penAngleExists	= true;
									}
									else if( penAngle != calligraphicPenStyle.penAngle() ) {
										penAngleExists	= false;
										penAngleFixed	= true;
									}
								}
								if( penRateFixed == false ) {
									if( penRateExists == false ) {
										penRate			= calligraphicPenStyle.penRate();
										penRateExists	= true;
									}
									else if( penRate != calligraphicPenStyle.penRate() ) {
										penRateExists	= false;
										penRateFixed	= true;
									}
								}
							}
						}break;

						case FOUNTAIN: {
							DrStFountainPenStyle	fountainPenStyle	= (DrStFountainPenStyle)penStyle;

							if( inkTypeFixed == false ) {
								if( inkTypeExists == false ) {
									inkType			= fountainPenStyle.inkType().intValue();
									inkTypeExists	= true;
								}
								else if( inkType != fountainPenStyle.inkType().intValue() ) {
									inkTypeExists	= false;
									inkTypeFixed	= true;
								}
							}
							if( inkColorsFixed == false ) {
								if( inkColorsExists == false ) {
									inkColors		= fountainPenStyle.inkColors();
									inkColorsExists	= true;
								}
								else if( inkColors.size() == fountainPenStyle.inkColors().size() ) {
									for( int i = 0; i < inkColors.size(); i++ ) {
										if( !DrUtColorUtility.checkEquality( inkColors.get( i ), fountainPenStyle.inkColors().get( i ) ) ) {
											inkColorsExists	= false;
											inkColorsFixed	= true;
											break;
										}
									}
								}
								else {
									inkColorsExists	= false;
									inkColorsFixed	= true;
								}
							}

							// The fountain timing values are compared only while every element so
							// far has been a fountain pen.
							if( penType == DrStPenType.FOUNTAIN ) {
								if( transFixed == false ) {
									if( transExists == false ) {
										trans			= fountainPenStyle.trans();
										transExists		= true;
									}
									else if( trans != fountainPenStyle.trans() ) {
										transExists		= false;
										transFixed		= true;
									}
								}

								if( beginStayFixed == false ) {
									if( beginStayExists == false ) {
										beginStay		= fountainPenStyle.beginStay();
										beginStayExists	= true;
									}
									else if( beginStay != fountainPenStyle.beginStay() ) {
										beginStayExists	= false;
										beginStayFixed	= true;
									}
								}
								if( beginStayRateFixed == false ) {
									if( beginStayRateExists == false ) {
										beginStayRate		= fountainPenStyle.beginStayRate();
										beginStayRateExists	= true;
									}
									else if( beginStayRate != fountainPenStyle.beginStayRate() ) {
										beginStayRateExists	= false;
										beginStayRateFixed	= true;
									}
								}
								if( beginStayDeltaFixed == false ) {
									if( beginStayDeltaExists == false ) {
										beginStayDelta		= fountainPenStyle.beginStayDelta();
										beginStayDeltaExists= true;
									}
									else if( beginStayDelta != fountainPenStyle.beginStayDelta() ) {
										beginStayDeltaExists= false;
										beginStayDeltaFixed	= true;
									}
								}

								if( beginRunFixed == false ) {
									if( beginRunExists == false ) {
										beginRun		= fountainPenStyle.beginRun();
										beginRunExists	= true;
									}
									else if( beginRun != fountainPenStyle.beginRun() ) {
										beginRunExists	= false;
										beginRunFixed	= true;
									}
								}
								if( beginRunRateFixed == false ) {
									if( beginRunRateExists == false ) {
										beginRunRate		= fountainPenStyle.beginRunRate();
										beginRunRateExists	= true;
									}
									else if( beginRunRate != fountainPenStyle.beginRunRate() ) {
										beginRunRateExists	= false;
										beginRunRateFixed	= true;
									}
								}
								if( beginRunDeltaFixed == false ) {
									if( beginRunDeltaExists == false ) {
										beginRunDelta		= fountainPenStyle.beginRunDelta();
										beginRunDeltaExists= true;
									}
									else if( beginRunDelta != fountainPenStyle.beginRunDelta() ) {
										beginRunDeltaExists= false;
										beginRunDeltaFixed	= true;
									}
								}



								if( endStayFixed == false ) {
									if( endStayExists == false ) {
										endStay		= fountainPenStyle.endStay();
										endStayExists	= true;
									}
									else if( endStay != fountainPenStyle.endStay() ) {
										endStayExists	= false;
										endStayFixed	= true;
									}
								}
								if( endStayRateFixed == false ) {
									if( endStayRateExists == false ) {
										endStayRate		= fountainPenStyle.endStayRate();
										endStayRateExists	= true;
									}
									else if( endStayRate != fountainPenStyle.endStayRate() ) {
										endStayRateExists	= false;
										endStayRateFixed	= true;
									}
								}
								if( endStayDeltaFixed == false ) {
									if( endStayDeltaExists == false ) {
										endStayDelta		= fountainPenStyle.endStayDelta();
										endStayDeltaExists= true;
									}
									else if( endStayDelta != fountainPenStyle.endStayDelta() ) {
										endStayDeltaExists= false;
										endStayDeltaFixed	= true;
									}
								}

								if( endRunFixed == false ) {
									if( endRunExists == false ) {
										endRun		= fountainPenStyle.endRun();
										endRunExists	= true;
									}
									else if( endRun != fountainPenStyle.endRun() ) {
										endRunExists	= false;
										endRunFixed	= true;
									}
								}
								if( endRunRateFixed == false ) {
									if( endRunRateExists == false ) {
										endRunRate		= fountainPenStyle.endRunRate();
										endRunRateExists	= true;
									}
									else if( endRunRate != fountainPenStyle.endRunRate() ) {
										endRunRateExists	= false;
										endRunRateFixed	= true;
									}
								}
								if( endRunDeltaFixed == false ) {
									if( endRunDeltaExists == false ) {
										endRunDelta		= fountainPenStyle.endRunDelta();
										endRunDeltaExists= true;
									}
									else if( endRunDelta != fountainPenStyle.endRunDelta() ) {
										endRunDeltaExists= false;
										endRunDeltaFixed	= true;
									}
								}




								if( tailStayFixed == false ) {
									if( tailStayExists == false ) {
										tailStay		= fountainPenStyle.tailStay();
										tailStayExists	= true;
									}
									else if( tailStay != fountainPenStyle.tailStay() ) {
										tailStayExists	= false;
										tailStayFixed	= true;
									}
								}
								if( tailStayRateFixed == false ) {
									if( tailStayRateExists == false ) {
										tailStayRate		= fountainPenStyle.tailStayRate();
										tailStayRateExists	= true;
									}
									else if( tailStayRate != fountainPenStyle.tailStayRate() ) {
										tailStayRateExists	= false;
										tailStayRateFixed	= true;
									}
								}
								if( tailStayDeltaFixed == false ) {
									if( tailStayDeltaExists == false ) {
										tailStayDelta		= fountainPenStyle.tailStayDelta();
										tailStayDeltaExists= true;
									}
									else if( tailStayDelta != fountainPenStyle.tailStayDelta() ) {
										tailStayDeltaExists= false;
										tailStayDeltaFixed	= true;
									}
								}

								if( tailRunFixed == false ) {
									if( tailRunExists == false ) {
										tailRun		= fountainPenStyle.tailRun();
										tailRunExists	= true;
									}
									else if( tailRun != fountainPenStyle.tailRun() ) {
										tailRunExists	= false;
										tailRunFixed	= true;
									}
								}
								if( tailRunRateFixed == false ) {
									if( tailRunRateExists == false ) {
										tailRunRate		= fountainPenStyle.tailRunRate();
										tailRunRateExists	= true;
									}
									else if( tailRunRate != fountainPenStyle.tailRunRate() ) {
										tailRunRateExists	= false;
										tailRunRateFixed	= true;
									}
								}
								if( tailRunDeltaFixed == false ) {
									if( tailRunDeltaExists == false ) {
										tailRunDelta		= fountainPenStyle.tailRunDelta();
										tailRunDeltaExists= true;
									}
									else if( tailRunDelta != fountainPenStyle.tailRunDelta() ) {
										tailRunDeltaExists= false;
										tailRunDeltaFixed	= true;
									}
								}
							}
						}break;

						// Only the four pen types above are expected; any other type is logged but
						// still counts toward hasTarget.
						default: {
							DrUtLogger.error( 0, null );
						}break;
					}
				}
			}

			if( hasTarget == false ) {
				result	= null;
			}
			else {
				NtPenStyle		nsPenStyle = new NtPenStyle();
				result = nsPenStyle;
				// Each attribute is written only when it is common to all contributing elements;
				// the rest are left at NtPenStyle's own defaults.
				if( lineWidthExists == true ) {
					nsPenStyle.setLineWidth( lineWidth );
				}
				if( lineColorExists == true ) {
					nsPenStyle.setLineColor( lineColor );
				}
				if( lineAlphaExists == true ) {
					nsPenStyle.setLineAlpha( lineAlpha );
				}
				if( hasFill ) {
					nsPenStyle.setHasFill( hasFill );
					if( fillTypeExists == true ) {
						// All four gradation directions collapse to "gradation", so the direction
						// is not carried into NtPenStyle.
						switch (fillType) {
						case STANDARD:
							nsPenStyle.setFillType( "standard" );
							break;
						case GRADATION_LEFT_RIGHT:
							nsPenStyle.setFillType( "gradation" );
							break;
						case GRADATION_TOP_BOTTOM:
							nsPenStyle.setFillType( "gradation" );
							break;
						case GRADATION_LEFTTOP_RIGHTBOTTOM:
							nsPenStyle.setFillType( "gradation" );
							break;
						case GRADATION_RIGHTTOP_LEFTBOTTOM:
							nsPenStyle.setFillType( "gradation" );
							break;
						default:
							nsPenStyle.setFillType( "none" );
							break;
						}
					}
					if( fillColorsExists == true ) {
						// A shared empty or null color list is written as null.
						if( (fillColors != null) && (fillColors.size() > 0) ) {
							nsPenStyle.setFillColors( fillColors );
						}
						else {
							nsPenStyle.setFillColors( null );
						}
					}
					if( fillAlphaExists == true ) {
						nsPenStyle.setFillAlpha( fillAlpha );
					}
				}
				if( hasArrow ) {
					nsPenStyle.hasArrow	= true;
					if( headTypeExists ) {
						switch( headType ) {
						case HAT:
							nsPenStyle.arrowKinds	= "default";
							break;
						// With no arrow head, the position is meaningless. Clearing
						// headPositionExists keeps arrowType at "none" instead of letting a stale
						// position overwrite it.
						case NONE:
						default:
							nsPenStyle.arrowKinds	= null;
							nsPenStyle.arrowType	= "none";
							headPositionExists		= false;
							break;
						}
					}
					if( headPositionExists ) {
						switch (headPosition) {
						case START:
							nsPenStyle.arrowType	= "start";
							break;
						case END:
							nsPenStyle.arrowType	= "end";
							break;
						case BOTH:
							nsPenStyle.arrowType	= "both";
							break;
						// A NONE position also clears arrowKinds, so a head type with no position
						// reads as no arrow.
						case NONE:
						default:
							nsPenStyle.arrowType	= "none";
							nsPenStyle.arrowKinds	= null;
							break;
						}
					}
				}
				// penType is NONE either when the types were mixed or when they never matched a
				// known type. In that case only the shared ink values are written, with no type
				// string.
				switch( penType ) {
				case SIMPLE:
				{
					nsPenStyle.setType( "standard" );
					if( lineDashExists == true ) {
						nsPenStyle.setLineDash( lineDash );
					}
				}break;

				case CALLIGRAPHIC:
				{
					nsPenStyle.setType( "calligraphy" );
					if( inkTypeExists == true ) {
						// The int ink value is mapped back to the enum; a null result means the
						// value has no enum constant and is only logged.
						DrStCalligraphicInkType calligraphicInkType = DrStCalligraphicInkType.valueOf(inkType);
						if( calligraphicInkType == null ) {
							DrUtLogger.error(-2, null);
						}
						else {
							switch (calligraphicInkType) {
							case STANDARD:
								nsPenStyle.setInkType( "standard" );
								break;
							case GRADATION:
								nsPenStyle.setInkType( "gradation" );
								break;
							case TWO_COLORS:
								nsPenStyle.setInkType( "2colors" );
								break;
							default:
								DrUtLogger.error(2, null);
								break;
							}
						}
					}
					if( inkColorsExists == true ) {
						nsPenStyle.setInkColors( inkColors );
					}
					if( penAngleExists == true ) {
						nsPenStyle.setPenAngle( penAngle );
					}
					if( penRateExists == true ) {
						nsPenStyle.setPenRate( penRate );
					}
				}break;

				case FOUNTAIN:
				{
					nsPenStyle.setType( "fountainpen" );
					if( inkTypeExists == true ) {
						DrStFountainInkType fountainInkType = DrStFountainInkType.valueOf(inkType);
						if( fountainInkType == null ) {
							DrUtLogger.error(-3, null);
						}
						else {
							// valueOf is called again here with the same argument that was just
							// checked for null.
							switch (DrStFountainInkType.valueOf(inkType)) {
							case STANDARD:
								nsPenStyle.setInkType( "standard" );
								break;
							case GRADATION:
								nsPenStyle.setInkType( "gradation" );
								break;
							case TWO_COLORS:
								nsPenStyle.setInkType( "2colors" );
								break;
							default:
								DrUtLogger.error(3, null);
								break;
							}
						}
					}
					if( inkColorsExists == true ) {
						nsPenStyle.setInkColors( inkColors );
					}
					if( transExists == true ) {
						nsPenStyle.setTrans( trans );
					}
					if( beginStayExists == true ) {
						nsPenStyle.setBeginStay( beginStay );
					}
					if( beginStayRateExists == true ) {
						nsPenStyle.setBeginStayRate( beginStayRate );
					}
					if( beginStayDeltaExists == true ) {
						nsPenStyle.setBeginStayDelta( beginStayDelta );
					}
					if( beginRunExists == true ) {
						nsPenStyle.setBeginRun( beginRun );
					}
					if( beginRunRateExists == true ) {
						nsPenStyle.setBeginRunRate( beginRunRate );
					}
					if( beginRunDeltaExists == true ) {
						nsPenStyle.setBeginRunDelta( beginRunDelta );
					}
					if( endStayExists == true ) {
						nsPenStyle.setEndStay( endStay );
					}
					if( endStayRateExists == true ) {
						nsPenStyle.setEndStayRate( endStayRate );
					}
					if( endStayDeltaExists == true ) {
						nsPenStyle.setEndStayDelta( endStayDelta );
					}
					if( endRunExists == true ) {
						nsPenStyle.setEndRun( endRun );
					}
					if( endRunRateExists == true ) {
						nsPenStyle.setEndRunRate( endRunRate );
					}
					if( endRunDeltaExists == true ) {
						nsPenStyle.setEndRunDelta( endRunDelta );
					}
					if( tailStayExists == true ) {
						nsPenStyle.setTailStay( tailStay );
					}
					if( tailStayRateExists == true ) {
						nsPenStyle.setTailStayRate( tailStayRate );
					}
					if( tailStayDeltaExists == true ) {
						nsPenStyle.setTailStayDelta( tailStayDelta );
					}
					if( tailRunExists == true ) {
						nsPenStyle.setTailRun( tailRun );
					}
					if( tailRunRateExists == true ) {
						nsPenStyle.setTailRunRate( tailRunRate );
					}
					if( tailRunDeltaExists == true ) {
						nsPenStyle.setTailRunDelta( tailRunDelta );
					}
				}break;

				// A mix of calligraphic and fountain pens can still share an ink type. That value
				// is decoded with the calligraphic enum, which assumes both enums use the same
				// numbering.
				case NONE:
				{
					if( inkTypeExists == true ) {
						DrStCalligraphicInkType calligraphicInkType = DrStCalligraphicInkType.valueOf(inkType);
						if( calligraphicInkType == null ) {
							DrUtLogger.error(-1, null);
							// This break leaves the NONE case early, so the ink colors are also
							// skipped when the ink type cannot be decoded.
							break;
						}
						else {
							switch (calligraphicInkType) {
							case STANDARD:
								nsPenStyle.setInkType( "standard" );
								break;
							case GRADATION:
								nsPenStyle.setInkType( "gradation" );
								break;
							case TWO_COLORS:
								nsPenStyle.setInkType( "2colors" );
								break;
							default:
								DrUtLogger.error(1, null);
								break;
							}
						}
					}
					if( inkColorsExists == true ) {
						nsPenStyle.setInkColors( inkColors );
					}
				}break;

				default:
					DrUtLogger.error(4, null);
					break;
				}


			}
		}

		return result;
	}
    
    /**
     * Applies toolbar pen settings to every element of the given selection, replacing each pen
     * style with a new one built from the toolbar values, with old values filling the gaps. A
     * selection id with no selection does nothing, and nontargetElementTypes may be null.
     */
    private void applyNtPenStyleToSelectionWithId(DrUtId selectionId, NtPenStyle ntPenStyle,
            HashSet<DrElementType> nontargetElementTypes) {
		// 選択範囲を取得
		final DrSelection selection = this.m_context.selectionManager().getSelectionById(selectionId);
		// Unknown selection id: nothing is changed and no command is made.
		if (selection == null) {
		    // 選択範囲がない
		    return;
		}

		// 各プロパティーを準備
		// ---------------------------------------------------------------------------------
		// 線種を調べる
		final DrStPenType unifiedPenType;
		// Only a known toolbar type name leads to a forced pen type. An unknown name is logged and
		// treated as if no type was given, so every element keeps its own pen type.
		boolean unifyPenType = ntPenStyle.isType();
		if (unifyPenType) {
		    // ツールバーペンスタイル情報に含まれる
		    if ("standard".equals(ntPenStyle.getType()) || "markerpen".equals(ntPenStyle.getType())) {
                unifiedPenType = DrStPenType.SIMPLE;
            } else if ("calligraphy".equals(ntPenStyle.getType())) {
                unifiedPenType = DrStPenType.CALLIGRAPHIC;
            } else if ("fountainpen".equals(ntPenStyle.getType())) {
                unifiedPenType = DrStPenType.FOUNTAIN;
            } else {
		        // NG
                DrUtLogger.error(0, null);
		        unifiedPenType = DrStPenType.NONE;
		        unifyPenType = false;
		    }
		} else {
		    // ツールバーペンスタイル情報に含まれない ⇒ 含まれているペンスタイルから組み立てる
		    unifiedPenType = DrStPenType.NONE;
		}
	
		// 選択範囲のスタイルを一括変更
		// ---------------------------------------------------------------------------------
		boolean hasTarget = false;
		// One direction collects the style change of every element, so the whole selection becomes
		// one command and one undo step.
		final DrChangeStyleDirection direction = (DrChangeStyleDirection)(new DrChangeStyleDirection().initWithContext(this.m_context));
		for (int order = 0; order < selection.elementCount(); order++) {
		    final DrElement element = selection.getElementAtOrder(order);
		    // Inactive elements and the caller's excluded types are left unchanged.
		    if (!element.isActive()) {
		        continue;
		    }
		    if (nontargetElementTypes != null && nontargetElementTypes.contains(element.type())) {
		        continue;
		    }
	
		    DrStPenStyle oldPenStyle = null;
		    // Only shapes have a fill; strokes and arrows skip every fill step in the SIMPLE case,
		    // even though they share that code.
		    boolean fillPropertyCheckNeeded = false;
		    switch(element.type()) {
            case STROKE:
                // 古いペンスタイル
                oldPenStyle = ((DrStrokeElement)element).penStyle();
                break;
            case SHAPE:
                // 古いペンスタイル
                oldPenStyle = ((DrShapeElement)element).penStyle();
                fillPropertyCheckNeeded = true;
                break;
            case ARROW:
                // 古いペンスタイル
                oldPenStyle = ((DrArrowElement)element).penStyle();
                break;
            default:
                break;
		    }
		    // Only strokes, shapes and arrows have a pen style; other element types are skipped
		    // and do not count as targets.
		    if (oldPenStyle != null) {
		        hasTarget = true;
		    } else {
		        continue;
		    }
		    
		    // 新しいペンスタイル作成
	        final DrStPenStyle newPenStyle;
	        if (unifyPenType) {
                // ツールバーペンスタイル情報に含まれている ⇒ 違うペンタイプのときは既定値を構築
                final DrStPenType oldPenTyle = (oldPenStyle.penType() == DrStPenType.ARROW) ? DrStPenType.SIMPLE : oldPenStyle.penType(); // stroke -> arrow -> some -> arrow 対策
	            if (oldPenTyle == unifiedPenType) {
	                // 古いスタイルをコピー
	                newPenStyle = oldPenStyle.cloneWithScale(1.0f, oldPenStyle.model());
	            } else {
	                // 新しいペンスタイルを作成する
	                switch(unifiedPenType) {
                    case SIMPLE:
                        // The unified type is SIMPLE but the old style differs from it; if the old
                        // style is an arrow, an arrow style is built again so the element stays an
                        // arrow instead of turning into a plain line.
                        if (oldPenStyle.penType() == DrStPenType.ARROW) {
                            // 矢印ペンスタイルを作成する
                            final DrStArrowPenStyle arrowPenStyle = DrStArrowPenStyle.newArrowPenStyleWithFamily(oldPenStyle.model());
                            newPenStyle = arrowPenStyle;
                        } else {
                            // シンプルペンスタイルを作成する
                            final DrStSimplePenStyle simplePenStyle = DrStSimplePenStyle.newSimplePenStyleWithFamily(oldPenStyle.model());
                            // A newly built simple style takes the unit's fixed line cap and join
                            // instead of any left over from the old pen.
                            simplePenStyle.setLineCap(SIMPLE_STROKE_LINE_CAP);
                            simplePenStyle.setLineJoin(SIMPLE_STROKE_LINE_JOIN);
                            newPenStyle = simplePenStyle;
                        }
                        break;
                    case CALLIGRAPHIC:
                        // カリグラフィペンを作成する
                        final DrStCalligraphicPenStyle calligraphicPenStyle = DrStCalligraphicPenStyle.newCalligraphicPenStyleWithFamily(oldPenStyle.model());
                        newPenStyle = calligraphicPenStyle;
                        break;
                    case FOUNTAIN:
                        // 万年筆ペンを作成する
                        final DrStFountainPenStyle fountainPenStyle = DrStFountainPenStyle.newFountainPenStyleWithFamily(oldPenStyle.model());
                        newPenStyle = fountainPenStyle;
                        break;
                    case NONE:
                    default:
                        // 想定外ペンタイプ
                        DrUtLogger.error(1, null);
                        // Unexpected unified type: the error is logged and the old style is copied
                        // so the element still gets a valid style.
                        newPenStyle = oldPenStyle.cloneWithScale(1.0f, oldPenStyle.model());
	                    break;
                    }
	            }
	        } else {
	            // ツールバーペンスタイル情報に含まれていない ⇒ 古いペンスタイルを維持する
	            newPenStyle = oldPenStyle.cloneWithScale(1.0f, oldPenStyle.model());
	        }
	        
	        // 各プロパティー値を一括して設定する
	        // ---------------------------------------------------------------------------------
	        // 線の太さ
	        if (ntPenStyle.isLineWidth()) {
	            // Line width, color and alpha follow one rule: the toolbar value wins when
	            // present, else the old value is carried over, because a newly built style starts
	            // from defaults.
	            newPenStyle.setLineWidth(ntPenStyle.getLineWidth());
	        } else {
	            newPenStyle.setLineWidth(oldPenStyle.lineWidth());
	        }
	        
            // 線の色
            if (ntPenStyle.isLineColor()) {
                newPenStyle.setLineColorWithColor(ntPenStyle.getLineColor());
            } else {
                newPenStyle.setLineColorWithColor(oldPenStyle.lineColor());
            }
            
            // 線のアルファ値
            if (ntPenStyle.isLineAlpha()) {
                newPenStyle.setLineAlpha(ntPenStyle.getLineAlpha());
            } else {
                newPenStyle.setLineAlpha(oldPenStyle.lineAlpha());
            }

            // 新しいペンタイルに基づくプロパティ
            switch(newPenStyle.penType()) {
            // No break ends this case on purpose: an arrow style is also handled as a simple
            // style, so control falls into the SIMPLE case and its fill and dash rules apply to
            // arrows too.
            case ARROW: {
                // 古いペンタイルが Arrow 種別 : status copy
                // 比較し違うとき： ArrowPenTypeで初期化
                final DrStArrowPenStyle arrowPenStyle = (DrStArrowPenStyle)newPenStyle;

                // 先端の方向
                if (ntPenStyle.isArrowType()) {
                    // 新しい設定
                    if ("start".equals(ntPenStyle.arrowType)) {
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.START);
                    } else if ("end".equals(ntPenStyle.arrowType)) {
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.END);
                    } else if ("both".equals(ntPenStyle.arrowType)) {
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.BOTH);
                    } else {
                        // なし
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
                        // Any unknown head direction, "none" included, also clears the head type,
                        // so position and type are both NONE together.
                        arrowPenStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.NONE);
                    }
                } else {
                    // 維持する
                    if (oldPenStyle.penType() == DrStPenType.ARROW) {
                        // Without a toolbar direction, the head position is kept only from an old
                        // arrow style; a style newly made into an arrow starts with no head.
                        arrowPenStyle.setHeadPosition(((DrStArrowPenStyle)oldPenStyle).headPosition());
                    } else {
                        // なし
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
                    }
                }

                // 矢印の種類
                if (ntPenStyle.isArrowKinds()) {
                    // 新しい設定
                    if ("default".equals(ntPenStyle.arrowKinds)) {
                        arrowPenStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.HAT);
                    } else {
                        // なし
                        arrowPenStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.NONE);
                        // Any head kind other than "default" clears the position as well, keeping
                        // the head pair consistent.
                        arrowPenStyle.setHeadPosition(DrStArrowPenStyle.DrStArrowHeadPosition.NONE);
                    }
                } else {
                    // 維持する
                    if (oldPenStyle.penType() == DrStPenType.ARROW) {
                        arrowPenStyle.setHeadType(((DrStArrowPenStyle)oldPenStyle).headType());
                    } else {
                        // 代替値を適応
                        arrowPenStyle.setHeadType(DrStArrowPenStyle.DrStArrowHeadType.NONE);
                    }
                }

                // 矢印ペンスタイルもシンプルペンスタイルの設定を続けて行う
            }
            case SIMPLE: {
                // シンプルペンスタイル
                final DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)newPenStyle;

                // フィルタイプ (塗りつぶし有り)
                if (fillPropertyCheckNeeded) {
                    if (ntPenStyle.isFillType()) {
                        // フィルタイプ取り出し
                        if ( "standard".equals(ntPenStyle.getFillType())) {
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.STANDARD);
                        } else if ("gradation".equals(ntPenStyle.getFillType())) {
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.GRADATION_LEFTTOP_RIGHTBOTTOM);
                        } else {
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
                        }
                    } else {
                        // 不変、古い値優先
                        switch (oldPenStyle.penType()) {
                        case SIMPLE:
                            simplePenStyle.setFillType(((DrStSimplePenStyle)oldPenStyle).fillType());
                            break;
                        default:
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
                            break;
                        }
                    }
                }
                
                // フィル色 (塗りつぶし有り)
                if (fillPropertyCheckNeeded) {
	                if (ntPenStyle.isFillColors()) {
	                    final List<Integer> fillColors;
	                    // With no fill type, colors are cleared even when the toolbar sends
	                    // colors, so a shape without fill never keeps stray fill colors.
	                    if (simplePenStyle.fillType() == DrStSimplePenStyle.FillType.NONE) {
	                        fillColors = null;
	                    } else {
	                        fillColors = ntPenStyle.getFillColors();
	                    }
	                    simplePenStyle.setFillColors(fillColors);
	                } else {
	                    // 不変、古い値優先
	                    switch (oldPenStyle.penType()) {
	                    case SIMPLE:
	                        switch (((DrStSimplePenStyle)oldPenStyle).fillType()) {
	                        case STANDARD:
	                            // Colors carried from the old fill are fitted to the new fill
	                            // type: standard to standard copies the whole list, and switching
	                            // between standard and gradation keeps only the first color, in a
	                            // one-element list.
	                            switch (simplePenStyle.fillType()) {
	                            case STANDARD:
	                                simplePenStyle.setFillColors(new ArrayList<Integer>(((DrStSimplePenStyle)oldPenStyle).fillColors()));
	                                break;
	                            case GRADATION_LEFTTOP_RIGHTBOTTOM:
	                                final Integer color = ((DrStSimplePenStyle)oldPenStyle).fillColors().get(0);
	                                simplePenStyle.setFillColors(IOSUtil.listWithObjects(new Integer[]{color}));
	                                break;
	                            default:
	                                // A fill type this mapping does not handle resets the fill to
	                                // none and clears the colors, so type and colors stay
	                                // consistent.
	                                simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
	                                simplePenStyle.setFillColors(null);
	                                break;
	                            }
	                            break;
	                        case GRADATION_LEFTTOP_RIGHTBOTTOM:
	                            switch (simplePenStyle.fillType()) {
	                            case STANDARD:
	                                simplePenStyle.setFillColors(IOSUtil.listWithObjects(new Integer[]{((DrStSimplePenStyle)oldPenStyle).fillColors().get(0)}));
	                                break;
	                            case GRADATION_LEFTTOP_RIGHTBOTTOM:
	                                simplePenStyle.setFillColors(new ArrayList<Integer>(((DrStSimplePenStyle)oldPenStyle).fillColors()));
	                                break;
	                            default:
	                                simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
	                                simplePenStyle.setFillColors(null);
	                                break;
	                            }
                                break;
	                        default:
	                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
	                            simplePenStyle.setFillColors(null);
                                break;
	                        }
	                        break;
	                    default:
                            simplePenStyle.setFillType(DrStSimplePenStyle.FillType.NONE);
                            simplePenStyle.setFillColors(null);
	                    }
	                }
	            }

	            // フィルのアルファ値 (塗りつぶし有り)
	            if (fillPropertyCheckNeeded && ntPenStyle.isFillAlpha()) {
	                final float fillAlpha;
	                // Without fill the alpha is forced to 1.0 no matter what the toolbar asks for.
	                if (simplePenStyle.fillType() == DrStSimplePenStyle.FillType.NONE) {
	                    fillAlpha = 1.0f;
	                } else {
	                    fillAlpha = ntPenStyle.getFillAlpha();
	                }
	                simplePenStyle.setFillAlpha(fillAlpha);
	            }

                // 線種類
                boolean reupdateLineDash = false;
	            // A dash flag with a null list clears the dash; a non-null list keeps a dash the
	            // old simple style already had in preference to the toolbar list.
	            if (ntPenStyle.isLineDash()) {
	                if (ntPenStyle.getLineDash() != null) {
	                    final List<Float> oldLineDash;
                        if (oldPenStyle instanceof DrStSimplePenStyle) {
	                        oldLineDash = ((DrStSimplePenStyle)oldPenStyle).getLineDashAsList();
                        } else {
                            oldLineDash = null;
                        }
                        if (oldLineDash != null) {
                            // 古い定義と同じ
	                        simplePenStyle.setLineDashByList(oldLineDash);
	                        // A dash copied from the old style only needs rescaling when the width
	                        // differs; equal widths leave the copied dash as it is.
	                        if (simplePenStyle.lineWidth() == oldPenStyle.lineWidth()) {
	                            // 線幅が変化していない
	                            reupdateLineDash = false;
	                        } else {
	                            // 線幅が変化したので再計算する
	                            reupdateLineDash = true;
	                        }
	                    } else {
	                        // 新しい値
	                        simplePenStyle.setLineDashByList(ntPenStyle.getLineDash());
	                        // 補正
	                        if (simplePenStyle.lineDash() != null) {
	                            // A toolbar dash is given in on-screen units, so it is scaled by
	                            // the inverse of the display zoom. At zoom 2.0 the scale is 0.5.
	                            simplePenStyle.updateLineDashWithScale(1.0f / this.m_context.displayZoom(), true);
	                        }
	                        reupdateLineDash = false;
	                    }
	                } else {
	                    // nullクリア
	                    simplePenStyle.setLineDash(null);
                        reupdateLineDash = false;
	                }
	            } else {
                    // 線種類の指定なし
                    if (simplePenStyle.lineDash() != null) {
                        if (simplePenStyle.lineWidth() == oldPenStyle.lineWidth()) {
                            // 線幅が変化していない
                            reupdateLineDash = false;
                        } else {
                            // 線幅が変化したので再計算する
                            reupdateLineDash = true;
                        }
	                } else {
	                    // 無変更
	                    reupdateLineDash = false;
                    }
                }
                // 再dash
                if (reupdateLineDash) {
                    // とりあえず値を保つ
                    final float oldUpdateBase = ((DrStSimplePenStyle)oldPenStyle).getLineDashScaleWithBaseDashInterval(this.m_context.settings().lineDashBaseInterval1, true);
                    // とりあえず設定
                    simplePenStyle.setLineDash(new float[]{this.m_context.settings().lineDashBaseInterval1, this.m_context.settings().lineDashBaseInterval2});
                    // 補正
                    simplePenStyle.updateLineDashWithScale(oldUpdateBase, true);
                }
               break;
            }
            case CALLIGRAPHIC: {
                final DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)newPenStyle;

                // インク種類
                if (ntPenStyle.isInkType()) {
                    if ("gradation".equals(ntPenStyle.getInkType())) {
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.GRADATION);
                    } else if ("2colors".equals(ntPenStyle.getInkType())) {
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.TWO_COLORS);
                    } else {
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.STANDARD);
                    }
                } else {
                    // With no ink type from the toolbar, a fountain pen's ink type is mapped to
                    // the matching calligraphic one, so ink survives a change of pen type.
                    switch (oldPenStyle.penType()) {
                    case CALLIGRAPHIC:
                        calligraphicPenStyle.setInkType(((DrStCalligraphicPenStyle)oldPenStyle).inkType());
                        break;
                    case FOUNTAIN:
                        switch (((DrStFountainPenStyle)oldPenStyle).inkType()) {
                        case GRADATION:
                            calligraphicPenStyle.setInkType(DrStCalligraphicInkType.GRADATION);
                            break;
                        case TWO_COLORS:
                            calligraphicPenStyle.setInkType(DrStCalligraphicInkType.TWO_COLORS);
                            break;
                        default:
                            calligraphicPenStyle.setInkType(DrStCalligraphicInkType.STANDARD);
                            break;
                        }
                        break;
                    default:
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.STANDARD);
                        break;
                    }
                }

                // インク色の配列
                if (ntPenStyle.isInkColors()) {
                    calligraphicPenStyle.setInkColors(ntPenStyle.getInkColors());
                } else {
                    // The ink type is read after the step above, so it may come from the toolbar
                    // or from the old style. STANDARD and any other type get one color, the line
                    // color. GRADATION and TWO_COLORS need two colors: they are copied from an old
                    // calligraphic or fountain style that was also multi-color, or else made from
                    // the line color twice.
                    switch (calligraphicPenStyle.inkType()) {
                    default:
                        // 構築
                        calligraphicPenStyle.setInkType(DrStCalligraphicInkType.STANDARD);
                        calligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{calligraphicPenStyle.lineColor()}));
                        break;
                    case GRADATION:
                    case TWO_COLORS:
                        switch (oldPenStyle.penType()) {
                        case CALLIGRAPHIC:
                            switch (((DrStCalligraphicPenStyle)oldPenStyle).inkType()) {
                            case GRADATION:
                            case TWO_COLORS:
                                calligraphicPenStyle.setInkColors(new ArrayList<Integer>(((DrStCalligraphicPenStyle)oldPenStyle).inkColors())); // 配色上段/下段の色古→新も維持している
                                break;
                            default:
                                calligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{calligraphicPenStyle.lineColor(), calligraphicPenStyle.lineColor()}));
                                break;
                            }
                            break;
                        case FOUNTAIN:
                            switch (((DrStFountainPenStyle)oldPenStyle).inkType()) {
                            case GRADATION:
                            case TWO_COLORS:
                                calligraphicPenStyle.setInkColors(new ArrayList<Integer>(((DrStFountainPenStyle)oldPenStyle).inkColors()));
                                break;
                            default:
                                calligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{calligraphicPenStyle.lineColor(), calligraphicPenStyle.lineColor()}));
                                break;
                            }
                            break;
                        default:
                            calligraphicPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{calligraphicPenStyle.lineColor(), calligraphicPenStyle.lineColor()}));
                            break;
                        }
                        break;
                    }
                }

                // ペン角度
                if (ntPenStyle.isPenAngle()) {
                    calligraphicPenStyle.setPenAngle(ntPenStyle.getPenAngle());
                }

                // ペン太さ率
                if (ntPenStyle.isPenRate()) {
                    calligraphicPenStyle.setPenRate(ntPenStyle.getPenRate());
                }
                break;
            }
            case FOUNTAIN: {
                final DrStFountainPenStyle fountainPenStyle = (DrStFountainPenStyle)newPenStyle;

                // インク種類
                if (ntPenStyle.isInkType()) {
                    if ("gradation".equals(ntPenStyle.getInkType())) {
                        fountainPenStyle.setInkType(DrStFountainInkType.GRADATION);
                    } else if ("2colors".equals(ntPenStyle.getInkType())) {
                        fountainPenStyle.setInkType(DrStFountainInkType.TWO_COLORS);
                    } else {
                        fountainPenStyle.setInkType(DrStFountainInkType.STANDARD);
                    }
                } else {
                    // This mirrors the calligraphic mapping: a calligraphic ink type is converted
                    // to the fountain ink type of the same name.
                    switch (oldPenStyle.penType()) {
                    case CALLIGRAPHIC:
                        switch (((DrStCalligraphicPenStyle)oldPenStyle).inkType()) {
                        case GRADATION:
                            fountainPenStyle.setInkType(DrStFountainInkType.GRADATION);
                            break;
                        case TWO_COLORS:
                            fountainPenStyle.setInkType(DrStFountainInkType.TWO_COLORS);
                            break;
                        default:
                            fountainPenStyle.setInkType(DrStFountainInkType.STANDARD);
                            break;
                        }
                        break;
                    case FOUNTAIN:
                        fountainPenStyle.setInkType(((DrStFountainPenStyle)oldPenStyle).inkType());
                        break;
                    default:
                        fountainPenStyle.setInkType(DrStFountainInkType.STANDARD);
                        break;
                    }
                }

                // インク色の配列
                if (ntPenStyle.isInkColors()) {
                    fountainPenStyle.setInkColors(ntPenStyle.getInkColors());
                } else {
                    // Same color rule as the calligraphic branch: one line color for standard ink,
                    // two colors carried over or built for gradation and two-color ink.
                    switch (fountainPenStyle.inkType()) {
                    default:
                        fountainPenStyle.setInkType(DrStFountainInkType.STANDARD);
                        fountainPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{fountainPenStyle.lineColor()}));
                        break;
                    case GRADATION:
                    case TWO_COLORS:
                        switch (oldPenStyle.penType()) {
                        case CALLIGRAPHIC:
                            switch (((DrStCalligraphicPenStyle)oldPenStyle).inkType()) {
                            case GRADATION:
                            case TWO_COLORS:
                                fountainPenStyle.setInkColors(new ArrayList<Integer>(((DrStCalligraphicPenStyle)oldPenStyle).inkColors()));
                                break;
                            default:
                                fountainPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{fountainPenStyle.lineColor(), fountainPenStyle.lineColor()}));
                                break;
                            }
                            break;
                        case FOUNTAIN:
                            switch (((DrStFountainPenStyle)oldPenStyle).inkType()) {
                            case GRADATION:
                            case TWO_COLORS:
                                fountainPenStyle.setInkColors(new ArrayList<Integer>(((DrStFountainPenStyle)oldPenStyle).inkColors()));
                                break;
                            default:
                                fountainPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{fountainPenStyle.lineColor(), fountainPenStyle.lineColor()}));
                                break;
                            }
                            break;
                        default:
                            fountainPenStyle.setInkColors(IOSUtil.listWithObjects(new Integer[]{fountainPenStyle.lineColor(), fountainPenStyle.lineColor()}));
                            break;
                        }
                        break;
                    }
                }
                
                // 半透明率
                if (ntPenStyle.isTrans()) {
                    fountainPenStyle.setTrans(ntPenStyle.getTrans());
                }

                // BeginStay
                if (ntPenStyle.isBeginStay()) {
                    fountainPenStyle.setBeginStay(ntPenStyle.getBeginStay());
                }
                if (ntPenStyle.isBeginStayRate()) {
                    fountainPenStyle.setBeginStayRate(ntPenStyle.getBeginStayRate());
                }
                if (ntPenStyle.isBeginStayDelta()) {
                    fountainPenStyle.setBeginStayDelta(ntPenStyle.getBeginStayDelta());
                }

                // BeginRun
                if (ntPenStyle.isBeginRun()) {
                    fountainPenStyle.setBeginRun(ntPenStyle.getBeginRun());
                }
                if (ntPenStyle.isBeginRunRate()) {
                    fountainPenStyle.setBeginRunRate(ntPenStyle.getBeginRunRate());
                }
                if (ntPenStyle.isBeginRunDelta()) {
                    fountainPenStyle.setBeginRunDelta(ntPenStyle.getBeginRunDelta());
                }

                // EndStay
                if (ntPenStyle.isEndStay()) {
                    fountainPenStyle.setEndStay(ntPenStyle.getEndStay());
                }
                if (ntPenStyle.isEndStayRate()) {
                    fountainPenStyle.setEndStayRate(ntPenStyle.getEndStayRate());
                }
                if (ntPenStyle.isEndStayDelta()) {
                    fountainPenStyle.setEndStayDelta(ntPenStyle.getEndStayDelta());
                }

                // EndRun
                if (ntPenStyle.isEndRun()) {
                    fountainPenStyle.setEndRun(ntPenStyle.getEndRun());
                }
                if (ntPenStyle.isEndRunRate()) {
                    fountainPenStyle.setEndRunRate(ntPenStyle.getEndRunRate());
                }
                if (ntPenStyle.isEndRunDelta()) {
                    fountainPenStyle.setEndRunDelta(ntPenStyle.getEndRunDelta());
                }

                // TailStay
                if (ntPenStyle.isTailStay()) {
                    fountainPenStyle.setTailStay(ntPenStyle.getTailStay());
                }
                if (ntPenStyle.isTailStayRate()) {
                    fountainPenStyle.setTailStayRate(ntPenStyle.getTailStayRate());
                }
                if (ntPenStyle.isTailStayDelta()) {
                    fountainPenStyle.setTailStayDelta(ntPenStyle.getTailStayDelta());
                }

                // TailRun
                if (ntPenStyle.isTailRun()) {
                    fountainPenStyle.setTailRun(ntPenStyle.getTailRun());
                }
                if (ntPenStyle.isTailRunRate()) {
                    fountainPenStyle.setTailRunRate(ntPenStyle.getTailRunRate());
                }
                if (ntPenStyle.isTailRunDelta()) {
                    fountainPenStyle.setTailRunDelta(ntPenStyle.getTailRunDelta());
                }
                break;
            }
            case NONE:
            default:
                // 想定外ペンタイプ
                DrUtLogger.error(2, null);
                break;
            }

            // ID
            if (ntPenStyle.isInkId()) {
                newPenStyle.setInkId(ntPenStyle.getInkId());
            }
            
            // コマンド作成
	        switch(element.type()) {
            case STROKE:
                direction.changeStyleOfStrokeElement((DrStrokeElement)element, newPenStyle);
                break;
            case SHAPE:
                direction.changeStyleOfShapeElement((DrShapeElement)element, newPenStyle);
                break;
            case ARROW:
                direction.changeStyleOfArrowElement((DrArrowElement)element, newPenStyle);
                break;
            default:
                break;
            }
		}

		// 選択範囲が変更できなかった
		if (!hasTarget) {
		    direction.destroy();
		} else {
		
		    // コマンド実行
		    // ---------------------------------------------------------------------------------
		    final DrCommand command = new DrCommand(this.m_context);
		    command.setDirection(direction);
		    // The command is shared with everyone as a permanent change and registered so it can
		    // be undone.
		    command.setCollaborationType(DrCollaborationType.PERMANENT);
		    command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);
		    this.m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
		
		}
    }

	//================================================================================
	// 要素選択判定
	//================================================================================
	
	// elementType の要素タイプを選択しているかどうか。
	// only=falseならそのタイプが一つでも含まれていればtrue、only=trueならそのタイプのみを含んでいる（エレメント種別＝２以内）ならtrue。
	private boolean checkSelectingElementWithType(DrElementType elementType, boolean only)
	{
		boolean resut = false;

		// With no selection the result is false whatever only is.
		if (m_context.selectionManager().selectionCount() != 0)
		{
			// With only=true the result starts true and stays true unless some selection fails the
			// check; with only=false it starts false and turns true on the first selection that
			// contains the type.
			resut = only;
			List<DrSelection> selections = m_context.selectionManager().getAllSelections();
			for (DrSelection selection : selections)
			{
				Set<DrElementType> elementTypes = selection.getElementTypes();
				if ((elementTypes.size() != 0))
				{
					if (only)
					{
						// A selection passes only if it holds at most two element types and one of
						// them is elementType; selections with no types are skipped, so they never
						// make the result false.
						if (elementTypes.size() > 2 || !elementTypes.contains(elementType))
						{
							resut = false;
							break;
						}
					}
					else
					{
						if (elementTypes.contains(elementType))
						{
							resut = true;
							break;
						}
					}
				}
			}
		}
		
        return resut;
	}
	
	/**
	 * Rasterizes the active elements of one selection into a bitmap, with the thumbnail media type
	 * broadcast while drawing; returns null if rasterizing fails or throws.
	 */
	private Bitmap getSnapShotImageOfSelection(DrSelection selection, RectEx boundsRect, float californiaBoundsRate, float viewBoundsRate)
	{
		Bitmap rasteredImage = null;
		
		// The stage is frozen only if it was not frozen already, and unfrozen only by the call
		// that froze it, so a caller that froze it first keeps it frozen.
		boolean freeze = false;
		if (!m_context.stageFreezing())
		{
			m_context.setStageFreezing(true);
			freeze = true;
		}

		try
		{
	    	MediaChangedBroadcastContext eventContext = new MediaChangedBroadcastContext(ControllerContext.MediaType.MEDIATYPE_THUMBNAIL);
			broadcastEventToDescendent(eventContext, true);

			List<DrElement> elements = selection.getElements();
    		List<Sprite> sprites = new ArrayList<Sprite>(elements.size());
			
			for (DrElement element : elements)
			{
				// Inactive elements are left out of the snapshot.
				if (element.isActive())
				{
					sprites.add(element.sprite());
				}
			}
			rasteredImage = DrAcSprite.rasterizeWithBounds(boundsRect, californiaBoundsRate, viewBoundsRate, true, sprites);
			if (rasteredImage == null)
			{
				DrUtLogger.error(0, null);
			}
		}
		catch(Exception exception)
		{
			DrUtLogger.error(1, null, exception);
		}
		finally
		{
	    	MediaChangedBroadcastContext eventContext = new MediaChangedBroadcastContext(ControllerContext.MediaType.MEDIATYPE_NONE);
			broadcastEventToDescendent(eventContext, true);
		}
		
		if (freeze)
		{
			m_context.setStageFreezing(false);
		}
		
		return rasteredImage;
	}
	
	/**
	 * Returns stroke information for every STROKE element across all selections; the list is empty
	 * when closed, when nothing is selected, or when no stroke can be converted.
	 */
	public List<NtStrokeInfo> getSelectedStrokeInformations()
	{
		List<NtStrokeInfo> strokeInformations = new ArrayList<NtStrokeInfo>();

		if (m_closed)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			if (m_context.selectionManager().selectionCount() != 0)
			{
				List<DrSelection> selections = m_context.selectionManager().getAllSelections();

				for (DrSelection selection : selections)
				{
					List<DrElement> elements = selection.getElements();
					for (DrElement element : elements)
					{
						if (element.type() == DrElementType.STROKE)
						{
							NtStrokeInfo strokeInformation = createStrokeInfoFromStrokeElement((DrStrokeElement)element);
							if (strokeInformation != null)
							{
								strokeInformations.add(strokeInformation);
							}
						}
					}
				}
			}
		}

		return strokeInformations;
	}

	/**
	 * Returns stroke information for every STROKE element in element-manager order; empty when
	 * closed or when there are no elements.
	 */
	public List<NtStrokeInfo> getAllStrokeInformations()
	{
		List<NtStrokeInfo> strokeInformations = new ArrayList<NtStrokeInfo>();

		if (m_closed)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			DrElementManager elementManager = m_context.elementManager();
			if (elementManager.elementCount() != 0)
			{
				for (int i = 0; i < elementManager.elementCount(); i++)
				{
					DrElement element = elementManager.getElementByOrder(i);
					if (element.type() == DrElementType.STROKE)
					{
						NtStrokeInfo strokeInformation = createStrokeInfoFromStrokeElement((DrStrokeElement)element);
						if (strokeInformation != null)
						{
							strokeInformations.add(strokeInformation);
						}
					}
				}
			}
		}

		return strokeInformations;
	}
	
	/**
	 * Replaces the strokes described by strokeInformations with units created from textModels, as
	 * one registered command, then either focuses one new unit or selects some of them.
	 */
	public void convertStrokeToTextWithModels(
		final List<? extends IModel> textModels, final List<NtStrokeInfo> strokeInformations, int focusTargetIndex, List<Integer> selectTargetIndexes)
	{
		if (m_closed)
		{
			DrUtLogger.error(0, null);
		}
		else
		{
			// The current selection is cleared before the work is posted to the main thread.
			deselect();

			final DrUnUnitController thisController = this;

			DrUtApplicationUtility.performActionOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					DrElementManager elementManager = m_context.elementManager();
					DrInIntervalManager intervalManager = m_context.intervalManager();

					HashSet<DrUtId> strokeIdSet = new HashSet<DrUtId>();
					for (NtStrokeInfo strokeInformation : strokeInformations)
					{
						DrUtId strokeId = DrUtIdGenerator.idFromString(strokeInformation.strokeId());
						DrElement strokeElement = elementManager.getElementById(strokeId);
						if (strokeElement != null)
						{
							if (strokeElement.type() == DrElementType.STROKE)
							{
								strokeIdSet.add(strokeId);
							}
							else
							{
								DrUtLogger.error(1, strokeInformation.strokeId());
							}
						}
						else
						{
							// The stroke id is not a live element, so it is resolved through
							// intervals: either sub-intervals of its base stroke over the start
							// and end index, or the group of intervals under that id.
							List<DrUtId> strokeElementIds;
							DrUtId baseStrokeId = null;
							if (strokeInformation.baseStrokeId() != null)
							{
								baseStrokeId = DrUtIdGenerator.idFromString(strokeInformation.baseStrokeId());
							}

							if (baseStrokeId != null)
							{
								strokeElement = elementManager.getElementById(baseStrokeId);
								if (strokeElement != null)
								{
									// The base stroke still exists as a whole element, so this
									// entry removes nothing.
									continue;
								}

								DrUtId parentInterval = intervalManager.getIntervalContainingInterval(strokeInformation.strokeStartIndex(), strokeInformation.strokeEndIndex(), baseStrokeId);
								if (parentInterval != null)
								{
									// The range lies inside an existing interval of the base
									// stroke, so this entry removes nothing.
									continue;
								}

								strokeElementIds = intervalManager.getSubIntervalsOfInterval(strokeInformation.strokeStartIndex(), strokeInformation.strokeEndIndex(), baseStrokeId);
							}
							else
							{
								strokeElementIds = intervalManager.getIntervalsInGroup(strokeId);
							}

							if (strokeElementIds != null && strokeElementIds.size() > 0)
							{
								for (DrUtId elementId : strokeElementIds)
								{
									strokeElement = elementManager.getElementById(elementId);
									if (strokeElement != null)
									{
										strokeIdSet.add(elementId);
									}
									else
									{
										DrUtLogger.error(2, DrUtIdGenerator.stringFromId(elementId));
									}
								}
							}
						}
					}

					DrAddRemoveDirection addRemoveDirection = (DrAddRemoveDirection)new DrAddRemoveDirection().initWithContext(m_context);

					// 既存ストローク除去
					if (strokeIdSet.size() > 0)
					{
						// Elements are removed in the order given by
						// getSortedElementsByAscending(false, ...); the set keeps each id only
						// once even when several entries resolve to the same stroke.
						List<DrElement> strokeElements = elementManager.getSortedElementsByAscending(false, strokeIdSet);
						for (DrElement element : strokeElements)
						{
							addRemoveDirection.removeElement(element);
						}
					}

					// テキストユニット型の追加
					List<DrUnitElement> unitElements = new ArrayList<DrUnitElement>();
					if (textModels.size() > 0)
					{
						List<IModel> unitModels = null;
						if (isDirectable()) unitModels = new ArrayList<IModel>(); 
						
						for (int i = 0; i < textModels.size(); i++)
						{
							IModel model = textModels.get(i);
							// Models failing the check are skipped, so indexes into unitElements
							// can be shifted against indexes into textModels.
							if (!DrAcModel.checkModel(model))
							{
								DrUtLogger.error(3, null);
								continue;
							}
							NtUnitController unit = m_context.createUnitByModel(model);
							if (unit == null)
							{
								DrUtLogger.error(4, null);
								// Returning here ends the whole action: no command is executed, so
								// the removals queued so far are not applied.
								return;
							}

							DrUnitElement unitElement = DrUnitElement.newUnitElementWithFamily(m_context.model(), m_context, null);
							unitElement.setUnit(unit);
							unitElement.setInformation(m_context.generateInformation());

							// An index of -1 is passed for the insert position of each new unit.
							addRemoveDirection.addElement(unitElement, -1, null);
							unitElements.add(unitElement);
							
							if (unitModels != null) unitModels.add(DrAcUnit.model(unitElement.unit()));
						}
						// The new unit models are shared for collaboration only when
						// isDirectable() was true and at least one unit was made.
						if (unitModels != null && unitModels.size() > 0) thisController.getAppFrame().shareAttachmentsOnCollabo(unitModels);
					}

					DrCommand command = new DrCommand(m_context);
					command.setDirection(addRemoveDirection);
					command.setCollaborationType(DrCollaborationType.PERMANENT);
					command.setCollaborationTarget(DrCollaborationTarget.EVERYONE);

					// While tags are notified, tag watching is turned off around the command and
					// empty id sets are handed to the direction so it can record what was added
					// and removed.
					if (m_tagProxy.notifierEnablement())
					{
						m_watchCommandForTag = false;

						addRemoveDirection.setAddedElementIds(new HashSet<DrUtId>());
						addRemoveDirection.setRemovedElementIds(new HashSet<DrUtId>());
					}

					// Automatic destruction is turned off for this command so the direction can
					// still be read after execution; it is destroyed explicitly afterwards.
					m_context.commandManager().setAutoDestroyCommand(false);
					m_context.commandManager().executeCommand(command, DrCommandExecutionType.REGISTER);
					m_context.commandManager().setAutoDestroyCommand(true);

					if (m_tagProxy.notifierEnablement())
					{
						if (addRemoveDirection.addedElementIds().size() > 0 &&
							addRemoveDirection.removedElementIds().size() > 0)
						{
							// One added unit replacing removed strokes is reported as a
							// unification; several added units only report the removals.
							if (addRemoveDirection.addedElementIds().size() == 1)
							{
								m_tagProxy.notifyUnifiedElementId(addRemoveDirection.addedElementIds().iterator().next(), addRemoveDirection.removedElementIds());
							}
							else
							{
								m_tagProxy.notifyRemovedElementIds(addRemoveDirection.removedElementIds());
							}
						}

						m_watchCommandForTag = true;
					}

					addRemoveDirection.destroy();

					// A non-negative focus index takes priority over selectTargetIndexes; an index
					// past the new units is only logged.
					if (focusTargetIndex >= 0)
					{
						if (focusTargetIndex < unitElements.size())
						{
							DrUnitElement element = unitElements.get(focusTargetIndex);
							m_context.focusToUnit(element.unit(), false);
						}
						else DrUtLogger.error(5, null);
					}
					else if (selectTargetIndexes != null && selectTargetIndexes.size() > 0)
					{
						DrSelectDirection selectDirection = (DrSelectDirection)new DrSelectDirection().initWithContext(m_context);
						selectDirection.setOverlay(m_overlay);
						selectDirection.setTouch(getFingerTouchWithFinger(1));

						// A negative first index selects every new unit; otherwise each index is
						// checked and out-of-range ones are logged and skipped.
						if (selectTargetIndexes.get(0).intValue() < 0)
						{
							for (DrElement unitElement : unitElements)
							{
								selectDirection.selectElement(unitElement);
							}
						}
						else
						{
							for (int i = 0; i < selectTargetIndexes.size(); i++)
							{
								int index = selectTargetIndexes.get(i).intValue();
								if (index >= 0 && index < unitElements.size())
								{
									DrUnitElement element = unitElements.get(index);
									selectDirection.selectElement(element);
								}
								else DrUtLogger.error(6, null);
							}
						}

						// コマンドとして実行する
						DrCommand selectCommand = new DrCommand(m_context);
						selectCommand.setDirection(selectDirection);
						m_context.commandManager().executeCommand(selectCommand, DrCommandExecutionType.NORMAL);
					}
				}
			});
		}
	}
	
	/**
	 * Builds stroke information from a stroke element; returns null for a null element or an
	 * unknown pen type.
	 */
	private NtStrokeInfo createStrokeInfoFromStrokeElement(DrStrokeElement element)
	{
		NtStrokeInfo strokeInformation = null;

		if (element != null)
		{
			DrStPenStyle drPenStyle = element.penStyle();
			NtPenStyle penStyleInformation = new NtPenStyle();
			penStyleInformation.setPenId(DrUtIdGenerator.stringFromId(drPenStyle.uid()));
			penStyleInformation.setLineWidth(drPenStyle.lineWidth());
			penStyleInformation.setLineAlpha(drPenStyle.lineAlpha());
			// Each pen type is written with its own type name and ink type strings; unknown
			// calligraphic or fountain ink types fall back to "standard" after logging.
			switch (drPenStyle.penType())
			{
				case SIMPLE:
				{
					DrStSimplePenStyle simplePenStyle = (DrStSimplePenStyle)drPenStyle;
					penStyleInformation.setType("standard");
					if (simplePenStyle.lineDash() != null)
					{
						penStyleInformation.setLineDash(simplePenStyle.getLineDashAsList());
					}
					penStyleInformation.setInkType("standard");
					penStyleInformation.setInkColors(IOSUtil.listWithObjects(simplePenStyle.lineColor()));
					break;
				}
				case CALLIGRAPHIC:
				{
					DrStCalligraphicPenStyle calligraphicPenStyle = (DrStCalligraphicPenStyle)drPenStyle;
					penStyleInformation.setType("calligraphy");
					penStyleInformation.setPenAngle(calligraphicPenStyle.penAngle());
					penStyleInformation.setPenRate(calligraphicPenStyle.penRate());
					switch (calligraphicPenStyle.inkType())
					{
						case STANDARD:
							penStyleInformation.setInkType("standard");
							break;
						case GRADATION:
							penStyleInformation.setInkType("gradation");
							break;
						case TWO_COLORS:
							penStyleInformation.setInkType("2colors");
							break;
						default:
							DrUtLogger.error(0, null);
							penStyleInformation.setInkType("standard");
							break;
					}
					penStyleInformation.setInkColors(calligraphicPenStyle.inkColors());
					break;
				}
				case FOUNTAIN:
				{
					DrStFountainPenStyle fountainPenStyle = (DrStFountainPenStyle)drPenStyle;
					penStyleInformation.setType("fountainpen");
					switch (fountainPenStyle.inkType())
					{
						case STANDARD:
							penStyleInformation.setInkType("standard");
							break;
						case GRADATION:
							penStyleInformation.setInkType("gradation");
							break;
						case TWO_COLORS:
							penStyleInformation.setInkType("2colors");
							break;
						default:
							DrUtLogger.error(1, null);
							penStyleInformation.setInkType("standard");
							break;
					}                                                                                         
					penStyleInformation.setInkColors(fountainPenStyle.inkColors());
					penStyleInformation.setTrans(fountainPenStyle.trans());
					penStyleInformation.setBeginStay(fountainPenStyle.beginStay());
					penStyleInformation.setBeginStayRate(fountainPenStyle.beginStayRate());
					penStyleInformation.setBeginStayDelta(fountainPenStyle.beginStayDelta());
					penStyleInformation.setBeginRun(fountainPenStyle.beginRun());
					penStyleInformation.setBeginRunRate(fountainPenStyle.beginRunRate());
					penStyleInformation.setBeginRunDelta(fountainPenStyle.beginRunDelta());
					penStyleInformation.setEndStay(fountainPenStyle.endStay());
					penStyleInformation.setEndStayRate(fountainPenStyle.endStayRate());
					penStyleInformation.setEndStayDelta(fountainPenStyle.endStayDelta());
					penStyleInformation.setEndRun(fountainPenStyle.endRun());
					penStyleInformation.setEndRunRate(fountainPenStyle.endRunRate());
					penStyleInformation.setEndRunDelta(fountainPenStyle.endRunDelta());
					penStyleInformation.setTailStay(fountainPenStyle.tailStay());
					penStyleInformation.setTailStayRate(fountainPenStyle.tailStayRate());
					penStyleInformation.setTailStayDelta(fountainPenStyle.tailStayDelta());
					penStyleInformation.setTailRun(fountainPenStyle.tailRun());
					penStyleInformation.setTailRunRate(fountainPenStyle.tailRunRate());
					penStyleInformation.setTailRunDelta(fountainPenStyle.tailRunDelta());
					break;
				}
				default:
				{
					DrUtLogger.error(2, null);
					return strokeInformation;
				}
			}

			strokeInformation = new NtStrokeInfo();

			strokeInformation.setStrokeId(DrUtIdGenerator.stringFromId(element.uid()));
			strokeInformation.setStroke(DrAcPointArray.newPointArrayWithArray(element.points()));
			strokeInformation.setStrokePenStyle(penStyleInformation);
			strokeInformation.setStrokeStartIndex(element.startIndex());
			strokeInformation.setStrokeEndIndex(element.endIndex());
			strokeInformation.setBaseStrokeId(DrUtIdGenerator.stringFromId(element.baseStrokeId()));

			// Segment data is copied only for reduced, calligraphic and fountain strokes, and pen
			// attribute data only for fountain strokes; other stroke types leave both unset.
			switch (element.strokeType())
			{
				case REDUCED:
				{
					strokeInformation.segmentData = ((DrReducedStrokeElement)element).segmentData();
					break;
				}
				case CALLIGRAPHIC:
				{
					strokeInformation.segmentData = ((DrCalligraphicStrokeElement)element).segmentData();
					break;
				}
				case FOUNTAIN:
				{
					strokeInformation.segmentData = ((DrFountainStrokeElement)element).segmentData();
					strokeInformation.penAttrData = ((DrFountainStrokeElement)element).penAttrData();
					break;
				}
				default:
				{
					break;
				}
			}

			strokeInformation.setAuthorInfo(m_context.createAuthorInfoFromInformation(element.information()));
		}

		return strokeInformation;
	}

}
