/*
 * Holds the shared state of one drawing module: its model and canvas, the managers it works
 * through, the canvas layer ids, the content transform, and per-touch pen styles and lassoes keyed
 * by each touch's uid. Each per-touch map and the stock set is guarded by locking on that
 * collection. Hit tests run a coarse mesh search first, then confirm each candidate by its exact
 * distance to the point. Subclasses supply the display geometry, unit lifecycle and default pen
 * styles. settings must be set before hit tests, handle setup or destroy, and destroy must be the
 * last call on a context.
 */
package com.zenvitec.un.draw2.module;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.mesh.DrMsMeshManager;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.information.DrUtInformation;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.collaboration.DrCollaborationManager;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.selection.DrLasso;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;
import com.zenvitec.un.draw2.module.undo.DrUndoManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DrModuleContext {

    // internal parameters
    private int m_version;
    private int m_revision;
    private int m_directionVersion;
    private long m_startCount;
    private IModel m_model;
    private Sprite m_canvas;
    private IModel m_temporaryModel;
    private DrModuleSettings m_settings;
    private boolean m_readOnly;
    private long m_idPrefix;
    /**
     * Starts as null, meaning no content bounds yet; both setContentBounds and updateContentBounds
     * store a new RectEx built from the argument rather than the caller's instance.
     */
    private RectEx m_contentBounds = null;
    /**
     * Together with m_contentScale this starts as the identity transform (no rotation, scale 1)
     * until updateContentBounds or the individual setters change it.
     */
    private float m_contentAngleInDegrees = 0;
    private float m_contentScale = 1;

    // resources
    private DrCollaborationManager m_collaborationManager;
    private DrUndoManager m_undoManager;
    private DrCommandManager m_commandManager;
    private DrElementManager m_elementManager;
    private DrGrGroupManager m_groupManager;
    private DrInIntervalManager m_intervalManager;
    private DrMsMeshManager m_meshManager;
    private DrSelectionManager m_selectionManager;
    private DrStStyleManager m_styleManager;

    // canvas layer id
    private int m_strokeLayerId;
    private int m_lassoLayerId;
    private int m_rubberBandLayerId;
    private int m_eraserLayerId;
    private int m_highlightLayerId;
    private int m_highlightImageLayerId;
    private int m_effectLayerId;
    private int m_maskLayerId;

    // distributed state
    private boolean m_isCollaboratingIndirectly;
    private boolean m_editWithVariationAlways;
    private DrEditContext m_editContextOfInteraction;

    // touch based manuscript setting
    private SparseArray<DrStPenStyle> m_strokeStyleMap = new SparseArray<DrStPenStyle>();
    private SparseArray<DrStSimplePenStyle> m_lassoStyleMap = new SparseArray<DrStSimplePenStyle>();
    private SparseArray<DrStSimplePenStyle> m_rubberBandStyleMap = new SparseArray<DrStSimplePenStyle>();
    private SparseArray<DrStSimplePenStyle> m_groupFrameStyleMap = new SparseArray<DrStSimplePenStyle>();
    private SparseArray<DrStSimplePenStyle> m_unitFrameStyleMap = new SparseArray<DrStSimplePenStyle>();
    private SparseArray<DrStSimplePenStyle> m_eraserStyleMap = new SparseArray<DrStSimplePenStyle>();
    /**
     * Each touch uid maps to the lassoes kept for it, in the order keepLassoForTouch added them; a
     * list exists only after the first lasso for that uid.
     */
    private SparseArray<List<DrLasso>> m_lassoMap = new SparseArray<List<DrLasso>>();

    // default setting
    private DrStSimplePenStyle m_defaultRubberBandFrameStyle;
    private DrStSimplePenStyle m_defaultGroupFrameStyle;
    private DrStSimplePenStyle m_defaultUnitFrameStyle;
    private DrStSimplePenStyle m_defaultShapeFrameStyle;
    private DrStSimplePenStyle m_defaultLongPressEffectStyle;
    private DrStSimplePenStyle m_defaultMaskStyle;

    // unit manager setting
    private boolean m_notifyUnit;
    private boolean m_disableUndoRegistrationForUnit;

    /**
     * Holds strong references, so stocked objects stay reachable until unstockObject or destroy;
     * being a set, stocking the same object twice keeps it only once.
     */
    private HashSet<Object> m_stocks = new HashSet<Object>();

    /**
     * notifyUnit defaults to true, while the other boolean flags start as false.
     */
    public DrModuleContext() {
        setNotifyUnit(true);
    }

    /**
     *  access methods
     */
    public int version() {
        return m_version;
    }

    public void setVersion(int value) {
        m_version = value;
    }

    public int revision() {
        return m_revision;
    }

    public void setRevision(int value) {
        m_revision = value;
    }

    public int directionVersion() {
        return m_directionVersion;
    }

    public void setDirectionVersion(int value) {
        m_directionVersion = value;
    }

    public long startCount() {
        return m_startCount;
    }

    public void setStartCount(long value) {
        m_startCount = value;
    }

    public IModel model() {
        return m_model;
    }

    public void setModel(IModel model) {
        m_model = model;
    }

    public Sprite canvas() {
        return m_canvas;
    }

    public void setCanvas(Sprite canvas) {
        m_canvas = canvas;
    }

    public IModel temporaryModel() {
        return m_temporaryModel;
    }

    public void setTemporaryModel(IModel model) {
        m_temporaryModel = model;
    }

    public DrModuleSettings settings() {
        return m_settings;
    }

    public void setSettings(DrModuleSettings value) {
        m_settings = value;
    }

    public boolean readOnly() {
        return m_readOnly;
    }

    public void setReadOnly(boolean value) {
        m_readOnly = value;
    }

    public long idPrefix() {
        return m_idPrefix;
    }

    public void setIdPrefix(long value) {
        m_idPrefix = value;
    }

    public RectEx contentBounds() {
        return m_contentBounds;
    }

    public void setContentBounds(RectEx value) {
        // Passing null clears the bounds.
        m_contentBounds = value != null ? new RectEx(value) : null;
    }

    public float contentAngleInDegrees() {
        return m_contentAngleInDegrees;
    }

    /**
     * Stores the angle exactly as given, while updateContentBounds first passes it through
     * DrUtMathUtility.adjustDegree.
     */
    public void setcontentAngleInDegrees(float value) {
        m_contentAngleInDegrees = value;
    }

    /**
     * The angle is stored only in degrees, so the radian getter and setter convert on each call
     * and both forms always describe the same field.
     */
    public float contentAngleInRadians() {
        return DrUtMathUtility.radianFromDegree(m_contentAngleInDegrees);
    }

    public void setContentAngleInRadians(float value) {
        m_contentAngleInDegrees = DrUtMathUtility.degreeFromRadian(value);
    }

    public float contentScale() {
        return m_contentScale;
    }

    public void setContentScale(float value) {
        m_contentScale = value;
    }

    /**
     * Sets bounds, angle and scale together; only the angle is passed through adjustDegree, and a
     * null contentBounds clears the bounds.
     */
    public void updateContentBounds(RectEx contentBounds, float contentAngleInDegrees, float contentScale) {
        m_contentBounds = contentBounds != null ? new RectEx(contentBounds) : null;
        m_contentAngleInDegrees = DrUtMathUtility.adjustDegree(contentAngleInDegrees);
        m_contentScale = contentScale;
    }

    public DrCollaborationManager collaborationManager() {
        return m_collaborationManager;
    }

    public void setCollaborationManager(DrCollaborationManager value) {
        m_collaborationManager = value;
    }

    public DrUndoManager undoManager() {
        return m_undoManager;
    }

    public void setUndoManager(DrUndoManager value) {
        m_undoManager = value;
    }

    public DrCommandManager commandManager() {
        return m_commandManager;
    }

    public void setCommandManager(DrCommandManager value) {
        m_commandManager = value;
    }

    public DrElementManager elementManager() {
        return m_elementManager;
    }

    public void setElementManager(DrElementManager value) {
        m_elementManager = value;
    }

    public DrGrGroupManager groupManager() {
        return m_groupManager;
    }

    public void setGroupManager(DrGrGroupManager value) {
        m_groupManager = value;
    }

    public DrInIntervalManager intervalManager() {
        return m_intervalManager;
    }

    public void setIntervalManager(DrInIntervalManager value) {
        m_intervalManager = value;
    }

    public DrMsMeshManager meshManager() {
        return m_meshManager;
    }

    public void setMeshManager(DrMsMeshManager value) {
        m_meshManager = value;
    }

    public DrSelectionManager selectionManager() {
        return m_selectionManager;
    }

    public void setSelectionManager(DrSelectionManager value) {
        m_selectionManager = value;
    }

    public DrStStyleManager styleManager() {
        return m_styleManager;
    }

    public void setStyleManager(DrStStyleManager value) {
        m_styleManager = value;
    }

    public int strokeLayerId() {
        return m_strokeLayerId;
    }

    public void setStrokeLayerId(int value) {
        m_strokeLayerId = value;
    }

    public int lassoLayerId() {
        return m_lassoLayerId;
    }

    public void setLassoLayerId(int value) {
        m_lassoLayerId = value;
    }

    public int eraserLayerId() {
        return m_eraserLayerId;
    }

    public void setEraserLayerId(int value) {
        m_eraserLayerId = value;
    }

    public int rubberBandLayerId() {
        return m_rubberBandLayerId;
    }

    public void setRubberBandLayerId(int value) {
        m_rubberBandLayerId = value;
    }

    public int highlightLayerId() {
        return m_highlightLayerId;
    }

    public void setHighlightLayerId(int value) {
        m_highlightLayerId = value;
    }

    public int highlightImageLayerId() {
        return m_highlightImageLayerId;
    }

    public void setHighlightImageLayerId(int value) {
        m_highlightImageLayerId = value;
    }

    public int effectLayerId() {
        return m_effectLayerId;
    }

    public void setEffectLayerId(int value) {
        m_effectLayerId = value;
    }

    public int maskLayerId() {
        return m_maskLayerId;
    }

    public void setMaskLayerId(int value) {
        m_maskLayerId = value;
    }

    /**
     * Depends only on whether a collaboration manager is set, not on m_isCollaboratingIndirectly;
     * after destroy sets the manager to null this returns false.
     */
    public boolean isCollaborating() {
        return collaborationManager() != null;
    }

    public boolean isCollaboratingIndirectly() {
        return m_isCollaboratingIndirectly;
    }

    public void setIsCollaboratingIndirectly(boolean value) {
        m_isCollaboratingIndirectly = value;
    }

    public boolean editWithVariationAlways() {
        return m_editWithVariationAlways;
    }

    public void setEditWithVariationAlways(boolean value) {
        m_editWithVariationAlways = value;
    }

    public DrEditContext editContextOfInteraction() {
        return m_editContextOfInteraction;
    }

    public void setEditContextOfInteraction(DrEditContext value) {
        m_editContextOfInteraction = value;
    }

    /**
     * touch based manuscript setting
     */
    public void setStrokeStyleForTouch(DrOvTouch touch, DrStPenStyle style) {
        if(touch == null) {
            DrUtLogger.error(0, null);
        }
        else if(style == null) {
            DrUtLogger.error(1, null);
        }
        else {
            synchronized (m_strokeStyleMap) {
                m_strokeStyleMap.put(touch.uid(), style);
            }
        }
    }

    /**
     * Same null checks and replace-by-uid rule as setStrokeStyleForTouch, for the lasso style map.
     */
    public void setLassoStyleForTouch(DrOvTouch touch, DrStSimplePenStyle style) {
        if(touch == null) {
            DrUtLogger.error(0, null);
        }
        else if(style == null) {
            DrUtLogger.error(1, null);
        }
        else {
            synchronized(m_lassoStyleMap) {
                m_lassoStyleMap.put(touch.uid(), style);
            }
        }
    }

    /**
     * Same null checks and replace-by-uid rule, for rubber band frame styles.
     */
    public void setRubberBandFrameStyleForTouch(DrOvTouch touch, DrStSimplePenStyle style) {
        if(touch == null) {
            DrUtLogger.error(0, null);
        }
        else if(style == null) {
            DrUtLogger.error(1, null);
        }
        else {
            synchronized (m_rubberBandStyleMap) {
                m_rubberBandStyleMap.put(touch.uid(), style);
            }
        }
    }

    /**
     * Same null checks and replace-by-uid rule, for eraser styles.
     */
    public void setEraserStyleForTouch(DrOvTouch touch, DrStSimplePenStyle style) {
        if(touch == null) {
            DrUtLogger.error(0, null);
        }
        else if(style == null) {
            DrUtLogger.error(1, null);
        }
        else {
            synchronized (m_eraserStyleMap) {
                m_eraserStyleMap.put(touch.uid(), style);
            }
        }
    }

    /**
     * Returns null both for a null touch (after reporting an error) and for a touch with no stored
     * style, so callers must handle null.
     */
    public DrStPenStyle getStrokeStyleForTouch(DrOvTouch touch) {
        if(touch == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        synchronized (m_strokeStyleMap) {
            return m_strokeStyleMap.get(touch.uid());
        }
    }

    public DrStSimplePenStyle getLassoStyleForTouch(DrOvTouch touch) {
        if(touch == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        synchronized(m_lassoStyleMap) {
            return m_lassoStyleMap.get(touch.uid());
        }
    }

    public DrStSimplePenStyle getRubberBandFrameStyleForTouch(DrOvTouch touch) {
        if(touch == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        synchronized(m_rubberBandStyleMap) {
            return m_rubberBandStyleMap.get(touch.uid());
        }
    }

    public DrStSimplePenStyle getEraserStyleForTouch(DrOvTouch touch) {
        if(touch == null) {
            DrUtLogger.error(0, null);
            return null;
        }
        synchronized(m_eraserStyleMap) {
            return m_eraserStyleMap.get(touch.uid());
        }
    }

    public DrStSimplePenStyle defaultRubberBandFrameStyle() {
        return m_defaultRubberBandFrameStyle;
    }

    public void setDefaultRubberBandFrameStyle(DrStSimplePenStyle value) {
        m_defaultRubberBandFrameStyle = value;
    }

    public DrStSimplePenStyle defaultGroupFrameStyle() {
        return m_defaultGroupFrameStyle;
    }

    public void setDefaultGroupFrameStyle(DrStSimplePenStyle value) {
        m_defaultGroupFrameStyle = value;
    }

    public DrStSimplePenStyle defaultUnitFrameStyle() {
        return m_defaultUnitFrameStyle;
    }

    public void setDefaultUnitFrameStyle(DrStSimplePenStyle value) {
        m_defaultUnitFrameStyle = value;
    }

    public DrStSimplePenStyle defaultShapeFrameStyle() {
        return m_defaultShapeFrameStyle;
    }

    public void setDefaultShapeFrameStyle(DrStSimplePenStyle value) {
        m_defaultShapeFrameStyle = value;
    }

    public DrStSimplePenStyle defaultLongPressEffectStyle() {
        return m_defaultLongPressEffectStyle;
    }

    public void setDefaultLongPressEffectStyle(DrStSimplePenStyle value) {
        m_defaultLongPressEffectStyle = value;
    }

    public DrStSimplePenStyle defaultMaskStyle() {
        return m_defaultMaskStyle;
    }

    public void setDefaultMaskStyle(DrStSimplePenStyle value) {
        m_defaultMaskStyle = value;
    }

    /**
     * Creates the list for this uid on first use; adding the same lasso twice stores it twice,
     * since the list is not checked for duplicates.
     */
    public void keepLassoForTouch(DrOvTouch touch, DrLasso lasso) {
        if(touch == null) {
            DrUtLogger.error(0, null);
        }
        else if(lasso == null) {
            DrUtLogger.error(1, null);
        }
        else {
            synchronized(m_lassoMap) {
                int id = touch.uid();
                List<DrLasso> lassoes = m_lassoMap.get(id);
                if(lassoes == null) {
                    lassoes = new ArrayList<DrLasso>();
                    m_lassoMap.put(id, lassoes);
                }
                lassoes.add(lasso);
            }
        }
    }

    /**
     * Returns the list held in the map itself, not a new list, so later keepLassoForTouch calls on
     * the same touch show up in it; null if the touch is null or has no lassoes.
     */
    public List<DrLasso> getLassoesForTouch(DrOvTouch touch) {
        if(touch == null) {
            DrUtLogger.error(0, null);
        }
        else {
            synchronized (m_lassoMap) {
                return m_lassoMap.get(touch.uid());
            }
        }

        return null;
    }

    /**
     * Removes the touch's entry and hands its list to the caller without destroying any lasso;
     * clearLassoesForTouch does the same removal but destroys them.
     */
    public List<DrLasso> releaseLassoesForTouch(DrOvTouch touch) {
        if(touch == null) {
            DrUtLogger.error(0, null);
        }
        else {
            synchronized(m_lassoMap) {
                int id = touch.uid();
                List<DrLasso> lassoes = m_lassoMap.get(id);
                if(lassoes == null) {
                    return null;
                }

                m_lassoMap.remove(id);

                return lassoes;
            }
        }

        return null;
    }

    /**
     * Gathers every touch's lassoes into one new list, following the SparseArray index order,
     * which is ascending uid order. It then empties the map, so the result is an empty list, never
     * null, when nothing is kept.
     */
    public List<DrLasso> releaseAllLassoes() {
        synchronized(m_lassoMap) {
            List<DrLasso> lassoes = new ArrayList<DrLasso>();

            int count = m_lassoMap.size();
            for(int i = 0; i < count; i++) {
                List<DrLasso> list = m_lassoMap.valueAt(i);
                lassoes.addAll(list);
                // Emptying each stored list as well means a list previously returned by
                // getLassoesForTouch is also empty afterwards.
                list.clear();
            }

            m_lassoMap.clear();

            return lassoes;
        }
    }

    /**
     * Removes the entry while holding the lock but calls destroy on each lasso after the lock is
     * released, so destroy work never holds up other threads that touch m_lassoMap.
     */
    public void clearLassoesForTouch(DrOvTouch touch) {
        if(touch == null) {
            DrUtLogger.error(0, null);
        }
        else {
            List<DrLasso> lassoes;

            synchronized(m_lassoMap) {
                int id = touch.uid();
                lassoes = m_lassoMap.get(id);
                if(lassoes == null) {
                    return;
                }

                m_lassoMap.remove(id);
            }

            if(lassoes.size() != 0) {
                for(DrLasso lasso: lassoes) {
                    lasso.destroy();
                }
            }
        }
    }

    /**
     * Like releaseAllLassoes, but destroys every collected lasso after the lock is released
     * instead of returning them.
     */
    public void clearAllLassoes() {
        List<DrLasso> localLassoes = new ArrayList<DrLasso>();
        synchronized(m_lassoMap) {
            int count = m_lassoMap.size();
            for(int i = 0; i < count; i++) {
                List<DrLasso> list = m_lassoMap.valueAt(i);
                localLassoes.addAll(list);
                list.clear();
            }

            m_lassoMap.clear();
        }

        if(localLassoes.size() != 0) {
            for(DrLasso lasso: localLassoes) {
                lasso.destroy();
            }
        }
    }

    /**
     * For each handle position listed in settings, looks up its function type and installs a new
     * DrOvRubberBandHandle built from that position's bitmap. A position is skipped if its type is
     * outside the accepted list, if it is STEP_ROTATE while step rotation is disabled, or if it
     * has no image (the last is reported). Skipped positions leave the rubber band's existing
     * handle there unchanged. For example, a STEP_ROTATE position with
     * rubberBandStepRotationEnabled() false gets no handle.
     */
    public void setRubberBandHandleSettingsForRubberBand(DrOvRubberBand rubberBand) {
        if(rubberBand == null) {
            DrUtLogger.error(0, null);
        }
        else {
            // Read once before the loop so every position is judged against the same value.
            boolean rubberBandStepRotationEnabled = rubberBandStepRotationEnabled();

            Set<DrOvRubberBandHandle.Position> positions = settings().getAllRubberBandHandlePositions();
            for(DrOvRubberBandHandle.Position position: positions) {
                DrOvRubberBandHandle.FunctionType functionType = settings().getRubberBandHandleFunctionTypeForPosition(position);
                switch(functionType) {
                    case MOVE:
                    case RESIZE:
                    case RESIZE_X:
                    case RESIZE_Y:
                    case SCALE:
                    case ROTATE:
                        break;
                    case STEP_ROTATE:
                        if(!rubberBandStepRotationEnabled) {
                            // Inside the switch, continue moves on to the next position in the for
                            // loop; break only leaves the switch and goes on to the image lookup.
                            continue;
                        }
                        break;
                    default:
                        continue;
                }

                Bitmap image = settings().getRubberBandHandleImageForPosition(position);
                if(image == null) {
                    DrUtLogger.error(1, null);
                    continue;
                }

                rubberBand.setHandle(new DrOvRubberBandHandle(image), position);
            }
        }
    }

    abstract public boolean rubberBandStepRotationEnabled();

    /**
     * A null handle gives NONE. Otherwise the type is looked up from settings by the handle's
     * position at call time, so it follows the current settings rather than those in place when
     * the handle was made.
     */
    public DrOvRubberBandHandle.FunctionType getFunctionTypeOfRubberBandHandle(DrOvRubberBandHandle rubberBandHandle) {
        if(rubberBandHandle == null) {
            DrUtLogger.error(0, null);
            return DrOvRubberBandHandle.FunctionType.NONE;
        }

        return settings().getRubberBandHandleFunctionTypeForPosition(rubberBandHandle.position());
    }

    public boolean notifyUnit() {
        return m_notifyUnit;
    }

    public void setNotifyUnit(boolean value) {
        m_notifyUnit = value;
    }

    public boolean disableUndoRegistrationForUnit() {
        return m_disableUndoRegistrationForUnit;
    }

    public void setDisableUndoRegistrationForUnit(boolean value) {
        m_disableUndoRegistrationForUnit = value;
    }

    /**
     *
     * abstract methods
     */
    abstract public RectEx displayTotalBounds();
    abstract public float displayZoom();
    abstract public float displayAngleInRadians();
    abstract public float displayAngleInDegrees();
    abstract public RectEx areaBounds();
    abstract public RectEx displayBounds();
    abstract public PointF displayLeftTop();
    abstract public PointF displayLeftBottom();
    abstract public PointF displayRightTop();
    abstract public PointF displayRightBottom();

    abstract public void registerUnit(NtUnitController unitController);
    abstract public void notifyUnit(NtUnitController unitController, RectEx bounds, float angle, float scale);
    abstract public void unregisterUnit(NtUnitController unitController);

    abstract public void setCanvasQueueing(boolean value);
    abstract public boolean canvasQueueing();

    abstract public Integer getHighlightBaseColorForElement(DrElement element);

    abstract public DrStSimplePenStyle defaultSimplePenStyle();
    abstract public DrStFountainPenStyle defaultFountainPenStyle();
    abstract public DrStCalligraphicPenStyle defaultCalligraphicPenStyle();
    abstract public DrStArrowPenStyle defaultArrowPenStyle();

    /**
     * This base version returns 0 for every point; a subclass may override it.
     */
    public int getMarkingOrderAtPoint(PointF point) {
        return 0;
    }

    /**
     *
     * for subclass
     */
    public DrUtInformation generateInformation() {
        DrUtLogger.error(0, null);
        return null;
    }

    /**
     * Coarse mesh search first, then an exact check: an id is kept once any of its cover orders
     * lies within the margin of the point. A null targetElementTypes accepts every element type.
     * The result is an empty set, never null, when nothing is hit.
     */
    public Set<DrUtId> hitTestAtPoint(PointF point, Set<DrElementType> targetElementTypes) {
        // The margin is turned from screen units into content units: a hitTestMargin of 10 at
        // displayZoom 2 gives 5. If the zoom is 0, float division gives infinity and every valid
        // cover passes.
        float marginWithoutScaleFactor = settings().hitTestMargin / displayZoom();

        DrMsSearchContext searchContext = new DrMsSearchContext();
        searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
        searchContext.point1 = point;
        searchContext.hitTestMargin = marginWithoutScaleFactor;

        Map<DrUtId, int[]> searchResult = meshManager().directSearchWithContext(searchContext);

        HashSet<DrUtId> elements = new HashSet<DrUtId>();

        if(searchResult != null && searchResult.size() > 0) {
            Set<DrUtId> ids = searchResult.keySet();

            for(DrUtId id: ids) {
                DrElement element = elementManager().getElementById(id);
                // An id the mesh found but the element manager does not know is reported and
                // skipped.
                if(element == null) {
                    DrUtLogger.error(0, DrUtIdGenerator.stringFromId(id));
                    continue;
                }

                if(targetElementTypes != null && !targetElementTypes.contains(element.type())) {
                    continue;
                }

                int[] coverOrders = searchResult.get(id);

                if(coverOrders == null || coverOrders.length == 0) {
                    DrUtLogger.error(1, DrUtIdGenerator.stringFromId(id));
                    continue;
                }

                // Cover orders outside 0 to coverCount()-1 are reported and skipped. The first
                // cover within the margin adds the id and stops checking that element.
                for(int coverOrder: coverOrders) {
                    if(coverOrder < 0 || coverOrder >= element.coverCount()) {
                        DrUtLogger.error(2, DrUtIdGenerator.stringFromId(id));
                        continue;
                    }

                    float distance = element.distanceToPoint(point, coverOrder);
                    if(distance <= marginWithoutScaleFactor) {
                        elements.add(id);
                        break;
                    }
                }
            }
        }

        return elements;
    }

    /**
     * Finds the same candidates as hitTestAtPoint, keeping only elements inside the given
     * selection when one is passed. It then walks from the topmost order down, and only the first
     * candidate met decides the result. A focusable unit returns its controller, while a
     * non-focusable unit or any other element type returns null. For example, with a unit hit at
     * order 1 and a stroke hit at order 3, the walk reaches 3 first and returns null.
     */
    public NtUnitController focusableUnitHitTestAtPoint(PointF point, DrSelection selection) {
        float marginWithoutScaleFactor = settings().hitTestMargin / displayZoom();

        DrMsSearchContext searchContext = new DrMsSearchContext();
        searchContext.owner = null;
        searchContext.type = DrMsSearchContext.DrMsSearchType.HIT_TEST_WITH_POINT;
        searchContext.point1 = point;
        searchContext.hitTestMargin = marginWithoutScaleFactor;

        Map<DrUtId, int[]> searchResult = meshManager().directSearchWithContext(searchContext);

        if(searchResult == null || searchResult.size() == 0) {
            return null;
        }

        HashSet<DrUtId> elementUids = new HashSet<DrUtId>();

        Set<DrUtId> uids = searchResult.keySet();

        for(DrUtId uid: uids) {
            DrElement element = elementManager().getElementById(uid);
            if(element == null) {
                DrUtLogger.error(DrUtIdGenerator.stringFromId(uid));
                continue;
            }

            // Drops elements whose containing selection is not this exact selection object.
            if(selection != null && selectionManager().getSelectionContainsElementWithId(uid) != selection) {
                continue;
            }

            int[] coverOrders = searchResult.get(uid);

            if(coverOrders == null || coverOrders.length == 0) {
                DrUtLogger.error(DrUtIdGenerator.stringFromId(uid));
                continue;
            }

            for (int coverOrder : coverOrders) {
                if (coverOrder < 0 || coverOrder >= element.coverCount()) {
                    DrUtLogger.error(DrUtIdGenerator.stringFromId(uid));
                    continue;
                }

                float distance = element.distanceToPoint(point, coverOrder);
                if (distance <= marginWithoutScaleFactor) {
                    elementUids.add(uid);
                    break;
                }
            }
        }

        if(elementUids.size() == 0) {
            return null;
        }

        NtUnitController unitController = null;

        // With a selection, orders index that selection's own elements from elementCount()-1
        // downward; otherwise they are global orders starting at lastElementOrder().
        int elementOrder;
        if(selection != null) {
            elementOrder = selection.elementCount() - 1;
        }
        else {
            elementOrder = elementManager().lastElementOrder();
        }

        // search from the topmost element; only the first hit element decides the result
        while(0 <= elementOrder) {
            DrElement element;
            if(selection != null) {
                element = selection.getElementAtOrder(elementOrder);
            }
            else {
                element = elementManager().getElementByOrder(elementOrder);
            }
            if(elementUids.contains(element.uid())) {
                switch (element.type()) {
                    case UNIT:
                        if(!((DrUnitElement)element).isFocusable()) {
                            return null;
                        }

                        // element.type() was already matched as UNIT, so this switch always takes
                        // its UNIT branch here.
                        switch (element.type()) {
                            case UNIT:
                                unitController = ((DrUnitElement) element).unit();
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }

                break;
            }
            --elementOrder;
        }

        return unitController;
    }

    abstract public boolean checkDrawabilityAtPoint(PointF point);

    abstract public NtUnitController createUnitByModel(IModel model);
    abstract public void destroyUnit(NtUnitController unitController);

    /**
    *
    * stock / unstock
    */
    public void stockObject(Object object) {
        // Null is reported and not stored; the lock on m_stocks keeps concurrent stock and unstock
        // calls consistent.
        if (object == null) {
            DrUtLogger.error(0, null);
        }
        else {
            synchronized(m_stocks) {
                m_stocks.add(object);
            }
        }
    }

    /**
     * Removing an object that was never stocked leaves the set unchanged.
     */
    public void unstockObject(Object object) {
        if (object == null) {
            DrUtLogger.error(0, null);
        }
        else {
            synchronized(m_stocks) {
                m_stocks.remove(object);
            }
        }
    }

    /**
     *  destruction
     */
    abstract public boolean cancelInitialization();

    /**
     * Clears each per-touch map and the stock set under its own lock and sets them to null, so the
     * per-touch and stock methods cannot be used afterwards. Kept lassoes are dropped from the map
     * here without having destroy called on them; clearAllLassoes is the path that destroys them.
     */
    public void destroy() {
        // release touch based settings and all holding lassoes
        if (m_strokeStyleMap != null) {
            synchronized(m_strokeStyleMap) {
                m_strokeStyleMap.clear();
                m_strokeStyleMap = null;
            }
        }
        if(m_lassoStyleMap != null) {
            synchronized(m_lassoStyleMap) {
                m_lassoStyleMap.clear();
                m_lassoStyleMap = null;
            }
        }
        if(m_rubberBandStyleMap != null) {
            synchronized(m_rubberBandStyleMap) {
                m_rubberBandStyleMap.clear();
                m_rubberBandStyleMap = null;
            }
        }
        if(m_groupFrameStyleMap != null) {
            synchronized(m_groupFrameStyleMap) {
                m_groupFrameStyleMap.clear();
                m_groupFrameStyleMap = null;
            }
        }
        if(m_unitFrameStyleMap != null) {
            synchronized(m_unitFrameStyleMap) {
                m_unitFrameStyleMap.clear();
                m_unitFrameStyleMap = null;
            }
        }
        if(m_eraserStyleMap != null) {
            synchronized(m_eraserStyleMap) {
                m_eraserStyleMap.clear();
                m_eraserStyleMap = null;
            }
        }

        if(m_lassoMap != null) {
            synchronized (m_lassoMap) {
                m_lassoMap.clear();
                m_lassoMap = null;
            }
        }

        if(m_stocks != null) {
            synchronized(m_stocks) {
                m_stocks.clear();
                m_stocks = null;
            }
        }

        // Runs before setSettings(null) below, so settings must still be set when destroy is
        // called.
        settings().destroy();

        // Dropping the model, canvas and managers releases this context's references to them. It
        // also makes isCollaborating return false.
        setModel(null);
        setCanvas(null);
        setTemporaryModel(null);
        setSettings(null);
        setCollaborationManager(null);
        setUndoManager(null);
        setCommandManager(null);
        setElementManager(null);
        setGroupManager(null);
        setMeshManager(null);
        setSelectionManager(null);
        setIntervalManager(null);
        setStyleManager(null);
        setEditContextOfInteraction(null);

        setDefaultRubberBandFrameStyle(null);
        setDefaultGroupFrameStyle(null);
        setDefaultUnitFrameStyle(null);
    }
}
