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
		sharedUndoPerformer.setUnitVersion(5);
		sharedUndoPerformer.setUnitRevision(0);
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

}
