/*
 * Base class for drawing elements that keep their state in a persistent key-value model.
 * initWithModel restores the common state from the model: angle, content scale, id, capability
 * flags, information and any pending pre-edit transforms. Later changes are written back through
 * the update and save helpers, and type-specific work goes to overridable hooks whose names end in
 * an underscore. restoreElementFromModel reads the stored type keys, builds the matching subclass
 * and runs initWithModel on it. The expected order is initWithModel, then activate (which
 * registers covers with the context's mesh manager and repaints), edits through editWithContext,
 * deactivate and finally destroy; after destroy most public methods log an error and return a
 * neutral default.
 */
package com.zenvitec.un.draw2.module.element;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.mesh.DrMsMeshManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtApplicationUtility;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.information.DrUtInformation;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowType;
import com.zenvitec.un.draw2.module.element.arrow.DrLineArrowElement;
import com.zenvitec.un.draw2.module.element.arrow.DrUnknownArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrArrowShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrBalloonShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrDiskShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrRectangleElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeType;
import com.zenvitec.un.draw2.module.element.shape.DrSimpleShapeElement;
import com.zenvitec.un.draw2.module.element.shape.DrTriangleElement;
import com.zenvitec.un.draw2.module.element.shape.DrUnknownShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrCalligraphicStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrFountainStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrReducedStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrSimpleStrokeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;

import java.util.HashMap;

/**
 * Subclasses override the underscore hooks. The base hooks return neutral values (NONE types, null
 * rectangles, zero counts, false capabilities, Float.MAX_VALUE distances), so an element that
 * overrides nothing has no covers and allows no edits.
 */
public abstract class DrElement
{
    // Constants
    protected static final String MODEL_PROPERTY_TYPE                       = "T";  // DrElementType

    /**
     * Model keys are short strings written into the element's model. Renaming one would stop the
     * getters below from finding values saved under the old key, and they would then fall back to
     * their defaults.
     */
    protected static final String MODEL_PROPERTY_BASE_TYPE                  = "B";  // DrElementBaseType

    protected static final String MODEL_PROPERTY_ID                         = "I";  // DrUtId

    protected static final String MODEL_PROPERTY_ANGLE                      = "A";  // degrees

    protected static final String MODEL_PROPERTY_CONTENT_SCALE              = "C";

    /**
     * The six capability keys are stored only when false; the getIs...FromModel getters read an
     * absent key as true.
     */
    protected static final String MODEL_PROPERTY_IS_SELECTABLE              = "S?";

    protected static final String MODEL_PROPERTY_IS_MOVABLE                 = "M?";

    protected static final String MODEL_PROPERTY_IS_RESIZABLE               = "R?";

    protected static final String MODEL_PROPERTY_IS_REVERSIBLE              = "V?";

    protected static final String MODEL_PROPERTY_IS_ROTATABLE               = "O?";

    protected static final String MODEL_PROPERTY_IS_ERASABLE                = "E?";

    /**
     * The four bounds keys are written together by saveBoundsToModel and read together by
     * getBoundsFromModel, which needs all four to be present.
     */
    protected static final String MODEL_PROPERTY_BOUNDS_X                   = "BX";

    protected static final String MODEL_PROPERTY_BOUNDS_Y                   = "BY";

    protected static final String MODEL_PROPERTY_BOUNDS_WIDTH               = "BW";

    protected static final String MODEL_PROPERTY_BOUNDS_HEIGHT              = "BH";



    /**
     * The pre-edit keys carry an angle and scale delta recorded through the applyPreEdit helpers;
     * initWithModel applies them once and then removes them.
     */
    protected static final String MODEL_PROPERTY_WAS_PRE_EDITED  = "PE";
    protected static final String MODEL_PROPERTY_PRE_EDIT_ANGLE              = "PR";
    protected static final String MODEL_PROPERTY_PRE_EDIT_CONTENT_SCALE              = "PS";

    // Model type
    public static final String MODEL_TYPE                                   = "E";

    // Properties
    private DrModuleContext                 m_context;
    /**
     * The model this element mirrors its state into. It may be null, in which case every save
     * helper is skipped and the state lives only in these fields.
     */
    private IModel                   m_model;
    /**
     * Read from the model at init and used as the key for this element's blocks in the mesh
     * manager; updateCovers does nothing while it is null.
     */
    private DrUtId                          m_uid;

    /**
     * Created fresh in initWithModel; visibility is read from and written to this sprite through
     * DrAcSprite.
     */
    private Sprite                          m_sprite;

    /**
     * Set by activate and cleared by deactivate. updateCovers and editWithContext branch on it to
     * decide whether covers are registered and whether to repaint.
     */
    private boolean                         m_isActive;     // is activated
    /**
     * True only while initWithModel runs, including its initWithEditContext_ call, so subclass
     * code can tell restore-time work apart from later edits.
     */
    private boolean                         m_isInitializing;   // is performing initWithModel
    /**
     * True only while editWithContext_ runs inside editWithContext.
     */
    private boolean                         m_isEditing;    // is being editing
    /**
     * Once true, most public methods log and return defaults, and destroy runs its body only while
     * it is false.
     */
    private boolean                         m_isDestroyed;  // is destroyed already
    /**
     * True only while finalize is calling destroy, so destroy_ can learn through isDeallocating()
     * that teardown comes from finalization.
     */
    private boolean                         m_isDeallocating;   // is in dealloc process
    /**
     * The three pre-edit fields hold values read in initWithModel and are reset to false, 0 and 1
     * at its end. The package accessors therefore report them only during initWithEditContext_.
     */
    private boolean					m_wasPreEdited;
    private float							m_preEditAngleInDegrees;
    private float							m_preEditContentScale;

    // Information
    // how much user can select/edit/remove the element.

    private boolean                         m_isSelectable;
    /**
     * Each capability flag combines the subclass hook (isMovable_ and the like) with the value
     * stored in the model: initWithModel sets a flag only when both allow it, and editWithContext
     * refuses any edit whose flag is false.
     */
    private boolean                         m_isMovable;
    private boolean                         m_isResizable;
    private boolean                         m_isReversible;
    private boolean                         m_isRotatable;
    private boolean                         m_isErasable;

    // the information properties (e.g. meta data) attached to the element.
    private DrUtInformation                   m_information;

    // angles. radians are calculated from degrees and cached.
    private float                           m_angleInDegrees;
    /**
     * Recomputed from m_angleInDegrees whenever the degrees change, so the two stay consistent;
     * only the degrees are stored in the model.
     */
    private float                           m_angleInRadians;

    // content scale
    private float                           m_contentScale;

    // Highlighting
    private Integer                         m_highlightBaseColor;

    // user defined external properties
    private HashMap<String, Object>         m_externalProperties;


    // Initialization

    public <T extends DrElement> T initWithModel(IModel model, DrModuleContext context, DrEditContext editContext)
    {
        // Every field is reset first because a model is optional. Angle 0, scale 1 and
        // capabilities taken from the subclass hooks are what a null model leaves in place.
        m_context                           = context;
        m_model                             = model;
        m_sprite                            = DrAcSprite.newSprite();
        m_isActive                          = false;
        m_isInitializing                    = true;
        m_isEditing                         = false;
        m_isDestroyed                       = false;
        m_isDeallocating                    = false;
        m_wasPreEdited 						= false;
        m_preEditAngleInDegrees				= 0;
        m_preEditContentScale				= 1;

        m_angleInDegrees                    = 0;
        m_angleInRadians                    = 0;
        m_contentScale                      = 1;

        // The capability hooks are asked once here; the model below can only narrow a flag to
        // false, never widen it to true.
        m_isSelectable                      = isSelectable_();
        m_isMovable                         = isMovable_();
        m_isResizable                       = isResizable_();
        m_isReversible                      = isReversible_();
        m_isRotatable                       = isRotatable_();
        m_isErasable                        = isErasable_();

        // angle and scale applied after restoring (from pre-edit values and the edit context)
        float tmpCurrentAngle = 0;
        // These collect the transforms to apply after restoring: a stored pre-edit delta plus the
        // angle or scale carried by a ROTATE or SCALE edit context. The values 0 and 1 mean there
        // is nothing to apply.
        float tmpCurrentScale = 1;

        // With a null model nothing is restored and m_uid stays null, so updateCovers never
        // registers blocks for this element.
        if(m_model != null) {
            // angle
            m_angleInDegrees = checkAngleInDegreesFromModel(m_model, m_angleInDegrees);
            // Radians are derived from the restored degrees so both cached angles agree before any
            // transform is applied.
            m_angleInRadians = DrUtMathUtility.radianFromDegree(m_angleInDegrees);

            // content scale
            m_contentScale = checkContentScaleFromModel(m_model, m_contentScale);

            // id
            m_uid = getIdFromModel(m_model);

            // information
            if (!getIsSelectableFromModel(m_model)) {
                // A false value in the model wins over a subclass true. If the model allows a flag
                // the subclass forbids, false is written back so the model records the effective
                // value. Example: isSelectable_() false and no S? key give m_isSelectable false
                // and store S? as false.
                m_isSelectable = false;
            }
            else if (!m_isSelectable) {
                saveIsSelectableToModel(model, false);
            }

            // The same narrowing rule applies to the movable, resizable, reversible, rotatable and
            // erasable flags below.
            if (!getIsMovableFromModel(m_model)) {
                m_isMovable = false;
            }
            else if (!m_isMovable) {
                saveIsMovableToModel(model, false);
            }

            if (!getIsResizableFromModel(m_model)) {
                m_isResizable = false;
            }
            else if (!m_isResizable) {
                saveIsResizableToModel(m_model, false);
            }

            if (! getIsReversibleFromModel(m_model)) {
                m_isReversible = false;
            }
            else if (!m_isReversible) {
                saveIsReversibleToModel(m_model, false);
            }

            if (! getIsRotatableFromModel(m_model)) {
                m_isRotatable = false;
            }
            else if (!m_isRotatable) {
                saveIsRotatableToModel(m_model, false);
            }

            if (! getIsErasableFromModel(m_model)) {
                m_isErasable = false;
            }
            else if (!m_isErasable) {
                saveIsErasableToModel(m_model, false);
            }

            // information
            m_information                   = DrUtInformation.restoreFromModel(m_model);

            {
                // read the pre-edit (in other application) value
                {
                    // A true flag means a delta for angle and scale was recorded in the model and
                    // has not yet been applied to this element.
                    m_wasPreEdited = getWasPreEditedFromModel(m_model);
                    if(m_wasPreEdited) {
                        // A missing pre-edit angle leaves m_preEditAngleInDegrees at 0, so only a
                        // stored non-zero delta is consumed.
                        Number num = checkPreEditAngleInDegreesFromModel(m_model);
                        if(num != null) {
                            m_preEditAngleInDegrees = num.floatValue();
                        }
                        if(m_preEditAngleInDegrees != 0) {
                            // Saving 0 removes the PR key, so the delta is applied at most once
                            // even if the same model is restored again.
                            savePreEditAngleToModel(m_model,0);
                            // Example: a stored delta of 30 sets tmpCurrentAngle to 30, which
                            // applyAngleInDegrees later adds to the restored angle.
                            tmpCurrentAngle = m_preEditAngleInDegrees;
                        }
                        else {
                            // nothing to do.
                        }

                        num = checkPreEditContentScaleFromModel(m_model);
                        if(num != null) {
                            m_preEditContentScale = num.floatValue();
                        }
                        if(m_preEditContentScale != 1) {
                            // Saving 1 removes the PS key. Example: a stored delta of 2 makes
                            // tmpCurrentScale 2, which is later multiplied into the restored
                            // content scale.
                            savePreEditContentScaleToModel(m_model,1);
                            tmpCurrentScale = m_preEditContentScale;
                        }
                        else {
                                // nothing to do.
                            }

                        // The flag is cleared last, after any non-neutral delta has been removed
                        // from the model.
                        saveWasPreEditedToModel(m_model,false);
                    }
                    else {
                        // nothing to do.
                    }
                }
            }

        }

        //clear unsupported
        {
            // An edit context the element does not support is replaced by null here rather than
            // rejected, so initWithEditContext_ still runs but receives no edit.
            if (editContext != null) {
                switch (editContext.editType()) {

                    case TRANSLATE: {
                        // moving is not supported, clear it.
                        if (!m_isMovable) {
                            editContext = null;
                        }
                    }
                    break;

                    case RESIZE: {

                        // resising is not supported, clear it.
                        if (!m_isResizable) {
                            editContext = null;
                        }

                        // reversing is not supported, clear reverse of resising.
                        if (!m_isReversible && editContext != null && editContext.isReverse()) {
                            editContext = null;
                        }
                    }
                    break;

                    case ROTATE: {
                        // rotating is not supported, clear it.
                        if (!m_isRotatable) {
                            editContext = null;
                        }
                        if (editContext != null) {
                            // The edit angle is added to any pre-edit angle. Example: a pre-edit
                            // 30 and a ROTATE of 15 give 45.
                            tmpCurrentAngle = tmpCurrentAngle + editContext.angleInDegrees();
                        }
                    }
                    break;

                    case SCALE: {
                        // resising is not supported, clear it.
                        if (!m_isResizable) {
                            editContext = null;
                        }

                        // reversing is not supported, clear reverse of resising.
                        if (!m_isReversible && editContext != null && editContext.isReverse()) {
                            editContext = null;
                        }
                        if (editContext != null) {
                            // The edit scale multiplies any pre-edit scale. Example: a pre-edit 2
                            // and a SCALE of 1.5 give 3.
                            tmpCurrentScale = tmpCurrentScale * editContext.contentScale();
                        }
                    }
                    break;
                }
            }

        }
        // perform initial edit transformation.
        if(tmpCurrentAngle != 0) {
            // Both transforms are relative: applyAngleInDegrees adds to the restored angle and
            // applyContentScale multiplies the restored scale, and each writes its result to the
            // model. Example: a restored angle of 10 plus 45 passes 55 through adjustDegree.
            applyAngleInDegrees(tmpCurrentAngle);
        }
        if(tmpCurrentScale != 1) {
            applyContentScale(tmpCurrentScale);
        }
        // create element-specified content or structure
        if (!initWithEditContext_(editContext)) {
            // A failing subclass init is only logged; the element is still returned to the caller.
            DrUtLogger.error(0, null);
        }

        // Resetting the pre-edit fields here limits their visible values to the
        // initWithEditContext_ call above.
        m_isInitializing                    = false;
        m_wasPreEdited = false;
        m_preEditAngleInDegrees = 0;
        m_preEditContentScale = 1;

        // The cast is unchecked. T is fixed by the caller's assignment, so a mismatched target
        // type fails there with a ClassCastException rather than here.
        @SuppressWarnings("unchecked")
        T ret = (T) this;
        return ret;
    }

    // override
    @Override
    protected void finalize() throws Throwable
    {
        try {
            // An element that was already destroyed explicitly is not destroyed again; otherwise
            // destroy runs with m_isDeallocating raised so destroy_ can detect finalization.
            m_isDeallocating                = true;

            if (!m_isDestroyed) {
                destroy();
            }

            m_isDeallocating                = false;
        }
        finally {
            // super.finalize runs in the finally block, so it is reached even if destroy throws.
            super.finalize();
        }
    }

    // Public Interface

    /**
     * Gets this element's context.
     * @return
     */
    public DrModuleContext context()
    {
        // Returns null after destroy, as model, sprite and uid also do, so callers must expect
        // null from a destroyed element.
        DrModuleContext ret = null;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_context;
        }

        return ret;
    }

    /**
     * Gets the element type of this element.
     * @return
     */
    public DrElementType type()
    {
        DrElementType ret;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            // A destroyed element reports NONE, so type switches such as
            // checkNecessityOfForwardCompatibilityOfElement treat it as neither shape nor arrow.
            ret = DrElementType.NONE;
        }
        else {
            ret = type_();
        }

        return ret;
    }

    /**
     * Gets the base type of this element.
     * @return
     */
    public DrElementBaseType baseType()
    {
        DrElementBaseType ret;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            ret = DrElementBaseType.NONE;
        }
        else {
            ret = baseType_();
        }

        return ret;
    }

    public IModel model()
    {
        IModel ret = null;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_model;
        }

        return ret;
    }

    // 現状要素毎にスプライトを使っている
    public Sprite sprite()
    {
        Sprite ret = null;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_sprite;
        }

        return ret;
    }

    public boolean isActive()
    {
        // The flag getters return false after destroy instead of the stored value.
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isActive;
        }

        return ret;
    }

    public boolean isInitializing()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isInitializing;
        }

        return ret;
    }

    public boolean isEditing()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isEditing;
        }

        return ret;
    }

    /**
     * Gets the bounding box info of this element.
     * @return
     */
    public RectEx bounds()
    {
        RectEx ret = null;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // Delegates to bounds_, which in the base class returns a null rectangle.
            ret = bounds_();
        }

        return ret;
    }

    /**
     * Gets the displaying position and size of this element.
     * Currently the same as bounds.
     * @return
     */
    public RectEx displayBounds()
    {
        RectEx ret = null;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // Reads bounds_ directly, so overriding the public bounds() method in a subclass does
            // not change this result.
            ret = bounds_();
        }

        return ret;
    }

    /**
     * Gets the rotating angle in degrees of this element.
     * @return
     */
    public float angleInDegrees()
    {
        float ret = 0;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_angleInDegrees;
        }

        return ret;
    }

    /**
     * Gets the rotating angle in radians of this element.
     * @return
     */
    public float angleInRadians()
    {
        float ret = 0;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // Returns the cached value kept in step with m_angleInDegrees, not a fresh conversion.
            ret = m_angleInRadians;
        }

        return ret;
    }

    /**
     * Gets the content scale of this element.
     * @return
     */
    public float contentScale()
    {
        // After destroy this returns 1, the neutral scale, rather than 0.
        float ret = 1;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_contentScale;
        }

        return ret;
    }

    /**
     * Gets the min scale to scale
     * @return
     */
    public float minScale()
    {
        // The minimum scales come from the subclass; the base hooks return 0.
        float ret = 0;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = minScale_();
        }

        return ret;
    }

    /**
     * Gets the min scale for width to scale
     * @return
     */
    public float minScaleX()
    {
        float ret = 0;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = minScaleX_();
        }

        return ret;
    }

    /**
     * Gets the min scale for height to scale
     * @return
     */
    public float minScaleY()
    {
        float ret = 0;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = minScaleY_();
        }

        return ret;
    }

    /**
     * Gets how many covers this element has.
     * @return
     */
    public int coverCount()
    {
        int ret = 0;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // The cover count bounds coverAtIndex, both distance methods and updateCovers, so it
            // must match the indices coverAtIndex_ can serve.
            ret = coverCount_();
        }

        return ret;
    }

    public int samplePointCount()
    {
        int ret = 0;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // samplePointAtIndex does not check its index against this count, so callers bound the
            // index themselves.
            ret = samplePointCount_();
        }

        return ret;
    }

    /**
     * Whether the highlight of this element is always repainted.
     */
    public boolean repaintHighlightAlways()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = repaintHighlightAlways_();
        }

        return ret;
    }

    /**
     * Gets the uid of the element.
     * @return
     */
    public DrUtId uid()
    {
        DrUtId ret = null;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_uid;
        }

        return ret;
    }

    /**
     * Sets the uid to the element.
     * @param uid
     */
    public void setUid(DrUtId uid)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            m_uid = uid;

            if (m_model != null) {
                if (uid != null) {
                    DrAcModel.setIdForName(MODEL_PROPERTY_ID, m_uid, m_model);
                }
                else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_ID, m_model);
                }
            }
        }
    }

    /**
     * Checks if the element is visible or not.
     * @return
     */
    public boolean isVisible()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // Visibility is read from the sprite; no field of this class holds it.
            ret = DrAcSprite.visible(m_sprite);
        }

        return ret;
    }


    /**
     * Sets the visibility.
     * @param isVisible
     */
    public void setIsVisible(final boolean isVisible)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // The sprite change is posted through performActionOnMainThread, so isVisible called
            // right afterwards may not yet reflect it if the action is queued.
            DrUtApplicationUtility.performActionOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DrAcSprite.setVisible(isVisible, m_sprite);
                }
            });
        }
    }


    /**
     * Checks if the element is selectable or not.
     * @return
     */
    public boolean isSelectable()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isSelectable;
        }

        return ret;
    }

    /**
     * Sets the selectability of the element.
     * @param isSelectable
     */
    public void setIsSelectable(boolean isSelectable)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // changing isSelectable property is supported only when isSelectable_ method allows it.
            if (isSelectable_()) {
                // When isSelectable_() returns false the call is ignored, so a subclass that
                // forbids selection can never be made selectable. When it is allowed,
                // updateIsSelectable writes only a real change. The other setIs... setters below
                // follow the same gating with their own hook.
                updateIsSelectable(isSelectable);
            }
        }
    }


    /**
     * Checks if the element is movable or not.
     * @return
     */
    public boolean isMovable()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isMovable;
        }

        return ret;
    }

    /**
     * Sets the movability of the element.
     * @param isMovable
     */
    public void setIsMovable(boolean isMovable)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // changing isMovable property is supported only when isMovable_ method allows it.
            if (isMovable_()) {
                updateIsMovable(isMovable);
            }
        }
    }


    /**
     * Checks if the element is resizable or not.
     * @return
     */
    public boolean isResizable()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isResizable;
        }

        return ret;
    }

    /**
     * Sets the resizability of the element.
     * @param isResizable
     */
    public void setIsResizable(boolean isResizable)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // changing isResizable property is supported only when isResizable_ method allows it.
            if (isResizable_()) {
                updateIsResizable(isResizable);
            }
        }
    }


    /**
     * Checks if the element is reversible or not.
     * @return
     */
    public boolean isReversible()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isReversible;
        }

        return ret;
    }

    /**
     * Sets the reversibility of the element.
     * @param isReversible
     */
    public void setIsReversible(boolean isReversible)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // changing isReversible property is supported only when isReversible_ method allows it.
            if (isReversible_()) {
                updateIsReversible(isReversible);
            }
        }
    }


    /**
     * Checks if the element is rotatable or not.
     * @return
     */
    public boolean isRotatable()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isRotatable;
        }

        return ret;
    }

    /**
     * Sets the rotatability of the element.
     * @param isRotatable
     */
    public void setIsRotatable(boolean isRotatable)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // changing isRotatable property is supported only when isRotatable_ method allows it.
            if (isRotatable_()) {
                updateIsRotatable(isRotatable);
            }
        }
    }


    /**
     * Checks if the element is erasable or not.
     * @return
     */
    public boolean isErasable()
    {
        boolean ret = false;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            ret = m_isErasable;
        }

        return ret;
    }


    /**
     * Sets the erasability of the element.
     * @param isErasable
     */
    public void setIsErasable(boolean isErasable)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // changing isErasable property is supported only when isErasable_ method allows it.
            if (isErasable_()) {
                updateIsErasable(isErasable);
            }
        }
    }

    /**
     * Gets the information of the element.
     * @return
     */
    public DrUtInformation information()
    {
        // This getter does not check m_isDestroyed; after destroy it returns null because destroy
        // clears the field.
        return m_information;
    }

    /**
     * Sets the information of the element and saves it into the model.
     */
    public void setInformation(DrUtInformation information)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // Setting null over null does nothing. Otherwise the field is replaced and the model
            // is rewritten, or every information key is removed when the new value is null.
            if ((m_information == null) && (information == null)) {
                // nothing to do.
            }
            else {
                m_information = information;

                if (m_model != null) {
                    if (m_information != null) {
                        m_information.saveToModel(m_model);
                    }
                    else {
                        DrUtInformation.removeAllPropertiesFromModel(m_model);
                    }
                }
            }
        }
    }

    /**
     * Gets the highlight base color.
     */
    public Integer highlightBaseColor()
    {
        // Not checked against m_isDestroyed; null means no color is cached yet, and
        // highlightWithContext fills it on the next ADD.
        return m_highlightBaseColor;
    }

    /**
     * Sets the highlight base color.
     */
    public void setHighlightBaseColor(Integer value)
    {
        // Setting null makes highlightWithContext fetch the color from the context again on the
        // next ADD.
        m_highlightBaseColor = value;
    }

    /**
     * Gets the covered frame of the specified index.
     * @return
     */
    public RectEx coverAtIndex(int index)
    {
        RectEx ret;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            ret = IOSUtil.CGRectNull();
        }
        else {
            // An index at or beyond coverCount_ is logged and answered with a null rectangle, the
            // same value the base coverAtIndex_ returns.
            int coverCount = coverCount_();
            if (index >= coverCount) {
                DrUtLogger.error(1, null);
                ret = IOSUtil.CGRectNull();
            }
            else {
                ret = coverAtIndex_(index);
            }
        }

        return ret;
    }

    /**
     * Edits the element in accordance with editContext.
     */
    public void editWithContext(DrEditContext editContext)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // A null context is logged and nothing changes; m_isEditing is not raised.
            if (editContext == null) {
                DrUtLogger.error(1, null);
            }
            else {
                // editing is performed only when the element supports it according to the settings for itself.

                switch (editContext.editType()) {

                    case TRANSLATE: {

                        // moving is not supported
                        if (!m_isMovable) {
                            // A rejected edit returns before m_isEditing is set and before
                            // editWithContext_ runs, so neither the element nor its model is
                            // touched.
                            DrUtLogger.error(2, null);
                            return;
                        }
                    }
                    break;

                    case RESIZE: {

                        // resizing is not supported
                        if (!m_isResizable) {
                            DrUtLogger.error(3, null);
                            return;
                        }

                        // reversing of resize is not supported
                        if (!m_isReversible && editContext.isReverse()) {
                            // A reverse resize is refused when the element is not reversible, even
                            // though plain resizing is allowed.
                            DrUtLogger.error(4, null);
                            return;
                        }
                    }
                    break;

                    case SCALE: {

                        // resizing is not supported
                        if (!m_isResizable) {
                            DrUtLogger.error(5, null);
                            return;
                        }

                        // reversing of resize is not supported
                        if (!m_isReversible && editContext.isReverse()) {
                            DrUtLogger.error(6, null);
                            return;
                        }
                        // SCALE multiplies the stored content scale before the subclass sees the
                        // context. Example: a current scale of 2 and a context scale of 1.5 leave
                        // 3 in both the field and the model.
                        applyContentScale(editContext.contentScale());
                    }
                    break;

                    case ROTATE: {

                        // rotating is not supported
                        if (!m_isRotatable) {
                            DrUtLogger.error(7, null);
                            return;
                        }
                        // ROTATE adds to the current angle before the subclass edit. TRANSLATE and
                        // RESIZE change no base state here and are left entirely to
                        // editWithContext_.
                        applyAngleInDegrees(editContext.angleInDegrees());
                    }
                    break;

                    default:
                        break;
                }

                // start edit transaction.
                m_isEditing = true;

                // edit content according to the editType of editContext.
                if (editWithContext_(editContext)) {

                    // if the element is active, update covers and repaint it.
                    if (m_isActive) {
                        // Covers are updated and the element repainted only when the subclass
                        // reports a change and the element is active; an inactive element is
                        // brought up to date when activate runs.
                        updateCovers();
                        repaint_();
                    }
                }

                // end edit transaction.
                m_isEditing = false;
            }
        }
    }

    /**
     * Highlights or unhighlights the element.
     * @param highlightContext
     */
    public void highlightWithContext(final DrHighlightContext highlightContext)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            if (highlightContext == null) {
                DrUtLogger.error(1, null);
            }
            else {
                if (highlightContext.process() == DrHighlightProcess.ADD) {
                    // when adding highlight, the base color is obtained once (units obtain it every time).
                    if (m_highlightBaseColor == null || type_() == DrElementType.UNIT) {
                        // The color is fetched from the context on the first ADD and then reused,
                        // while units fetch it on every ADD. Removing a highlight does not clear
                        // the cache.
                        m_highlightBaseColor = m_context.getHighlightBaseColorForElement(this);
                    }
                }

                highlightWithContext_(highlightContext);
            }
        }
    }

    /**
     * Gets the minimum distance of the element from a point.
     * @param point
     * @return
     */
    public float distanceToPoint(PointF point)
    {
        if (!m_isDestroyed) {
            int coverCount = coverCount_();
            // Takes the minimum over every cover and stops as soon as a cover reports 0. Example:
            // covers at 5, 2 and 7 give 2; an element with no covers gives Float.MAX_VALUE.
            float min = Float.MAX_VALUE;
            for (int i = 0; i < coverCount; i++) {
                float distance = distanceToPoint_(point, i);
                if (distance < min) {
                    min = distance;
                }

                if (min == 0)  return 0;
            }
            return min;
        }
        else {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }
    }

    /**
     * Gets the distance of the element indicated by coverIndex from a point.
     * @param point
     * @param coverIndex
     * @return
     */
    public float distanceToPoint(PointF point, int coverIndex)
    {
        float ret = Float.MAX_VALUE;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // An index at or beyond coverCount_ is logged and the result stays Float.MAX_VALUE,
            // the same value that means no hit.
            if (coverIndex >= coverCount_()) {
                DrUtLogger.error(1, null);
            }
            else {
                ret = distanceToPoint_(point, coverIndex);
            }
        }

        return ret;
    }

    /**
     * Gets the minimum distance of the element from a line segment.
     * @param startPoint
     * @param endPoint
     * @return
     */
    public float distanceToSegment(PointF startPoint, PointF endPoint)
    {
        if (!m_isDestroyed) {
            int coverCount = coverCount_();
            // Same minimum-over-covers rule as distanceToPoint, with the same early exit at 0 and
            // Float.MAX_VALUE when there are no covers.
            float min = Float.MAX_VALUE;

            for (int i = 0; i < coverCount; i++) {
                float distance = distanceToSegment_(startPoint, endPoint, i);
                if (distance < min) {
                    min = distance;
                }

                if (min == 0)  return 0;
            }
            return min;
        }
        else {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }
    }

    public float distanceToSegment(PointF startPoint, PointF endPoint, int coverIndex)
    {
        float ret = Float.MAX_VALUE;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            if (coverIndex >= coverCount_()) {
                DrUtLogger.error(1, null);
            }
            else {
                ret = distanceToSegment_(startPoint, endPoint, coverIndex);
            }
        }

        return ret;
    }

    public PointF samplePointAtIndex(int index)
    {
        PointF ret;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
            ret = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        else {
            // The index goes straight to samplePointAtIndex_. The base hook returns
            // (Float.MAX_VALUE, Float.MAX_VALUE), the same sentinel returned after destroy.
            ret = samplePointAtIndex_(index);
        }

        return ret;
    }

    public void clearAngle()
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // updateAngleInDegrees writes only when the angle changes, and
            // saveAngleInDegreesToModel stores a zero angle by removing the A key.
            updateAngleInDegrees(0);
        }
    }

    public void clearContentScale()
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            // A scale of 1 is stored by removing the C key, and nothing is written when the scale
            // is already 1.
            updateContentScale(1);
        }
    }

    /**
     * 外部プロパティセット
     * @param name
     * @param value
     */
    public void setExternalPropertyForName(String name, Object value)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            if (name == null) {
                DrUtLogger.error(1, null);
            }
            else {
                // The map is created lazily and set back to null when its last entry is removed,
                // so a null map means there are no external properties. A null value removes the
                // name instead of storing null. These values live only in memory; this class never
                // writes them to the model.
                if (m_externalProperties == null) {
                    m_externalProperties = new HashMap<String, Object>();
                }

                if (value != null) {
                    m_externalProperties.put(name, value);
                }
                else {
                    m_externalProperties.remove(name);

                    if (m_externalProperties.size() == 0) {
                        m_externalProperties = null;
                    }
                }
            }
        }
    }

    /**
     * 外部プロパティゲット
     * @param name
     * @return
     */
    public Object getExternalPropertyForName(String name)
    {
        Object ret = null;

        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            if (name == null) {
                DrUtLogger.error(1, null);
            }
            else {
                if (m_externalProperties != null) {
                    ret = m_externalProperties.get(name);
                }
            }
        }

        return ret;
    }

    /**
     * 外部プロパティクリア
     */
    public void removeExternalPropertyForName(String name)
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            if (name == null) {
                DrUtLogger.error(1, null);
            }
            else {
                if (m_externalProperties != null) {
                    m_externalProperties.remove(name);

                    if (m_externalProperties.size() == 0) {
                        m_externalProperties = null;
                    }
                }
            }
        }
    }

    public void removeAllExternalProperties()
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            m_externalProperties = null;
        }
    }

    /**
     * Destroys all resources of the element.
     */
    public void destroy()
    {
        // destroy_ runs first, while context, model and sprite are still set, so subclasses can
        // use them while releasing their own state; repeated calls do nothing.
        if (!m_isDestroyed) {

            // subclass destructor
            destroy_();

            // Clear properties
            m_context                   = null;
            m_model                     = null;
            m_sprite                    = null;
            m_uid                       = null;
            m_information               = null;
            m_highlightBaseColor        = null;
            m_externalProperties        = null;
            // Set last, so the getters above still behave normally while destroy_ runs.
            m_isDestroyed               = true;
        }
    }


    // Protected Interface

    void activate()
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            if (m_isActive) {
                // Calling activate on an element that is already active logs and changes nothing.
                DrUtLogger.error(1, null);
            }
            else {
                // The flag is raised before updateCovers because updateCovers adds blocks only for
                // an active element; in the reverse order it would remove them instead.
                m_isActive = true;

                //subclasses might have methods to activate its sprite contents.
                activate_();

                // register the up-to-date covers.
                updateCovers();

                // repaint sprites to face the element.
                repaint_();
            }
        }
    }

    void deactivate()
    {
        if (m_isDestroyed) {
            DrUtLogger.error(0, null);
        }
        else {
            if (!m_isActive) {
                DrUtLogger.error(1, null);
            }
            else {
                // Clearing the flag first makes updateCovers remove every block registered under
                // m_uid.
                m_isActive = false;

                //subclasses might have methods to deactivate its sprite contents.
                deactivate_();

                // remove the covers of the inactive element.
                updateCovers();
            }
        }
    }

    protected void updateAngleInDegrees(float angleInDegrees)
    {
        // The angle is normalized by adjustDegree before the comparison, so an angle that equals
        // the current one after normalization writes nothing to the model.
        angleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees);

        if (m_angleInDegrees != angleInDegrees) {

            m_angleInDegrees                = angleInDegrees;
            m_angleInRadians                = DrUtMathUtility.radianFromDegree(m_angleInDegrees);

            if (m_model != null) {
                saveAngleInDegreesToModel(m_model, m_angleInDegrees);
            }
        }
    }

    protected void updateAngleInRadians(float angleInRadians)
    {
        // The degrees converted from the input are stored, and the radian cache is recomputed from
        // them, so both fields derive from the same degree value.
        float angleInDegrees = DrUtMathUtility.degreeFromRadian(angleInRadians);

        if (m_angleInDegrees != angleInDegrees) {

            m_angleInDegrees                = angleInDegrees;
            m_angleInRadians                = DrUtMathUtility.radianFromDegree(m_angleInDegrees);

            if (m_model != null) {
                saveAngleInDegreesToModel(m_model, m_angleInDegrees);
            }
        }
    }

    protected void updateContentScale(float contentScale)
    {
        // Zero or negative scales are refused with a log and leave the field unchanged.
        if (contentScale <= 0) {
            DrUtLogger.error(0, null);
        }
        else if (m_contentScale != contentScale) {
            m_contentScale                  = contentScale;

            if (m_model != null) {
                saveContentScaleToModel(m_model, m_contentScale);
            }
        }
    }

    protected void updateIsSelectable(boolean isSelectable)
    {
        // Writes only on a change; saveIsSelectableToModel stores false or removes the key for
        // true. The other update methods below follow the same pattern.
        if (m_isSelectable != isSelectable) {

            m_isSelectable                  = isSelectable;

            if (m_model != null) {
                saveIsSelectableToModel(m_model, m_isSelectable);
            }
        }
    }

    protected void updateIsMovable(boolean isMovable)
    {
        if (m_isMovable != isMovable) {

            m_isMovable                     = isMovable;

            if (m_model != null) {
                saveIsMovableToModel(m_model, m_isMovable);
            }
        }
    }

    protected void updateIsResizable(boolean isResizable)
    {
        if (m_isResizable != isResizable) {

            m_isResizable                   = isResizable;

            if (m_model != null) {
                saveIsResizableToModel(m_model, m_isResizable);
            }
        }
    }

    protected void updateIsReversible(boolean isReversible)
    {
        if (m_isReversible != isReversible) {

            m_isReversible                  = isReversible;

            if (m_model != null) {
                saveIsReversibleToModel(m_model, m_isReversible);
            }
        }
    }

    protected void updateIsRotatable(boolean isRotatable)
    {
        if (m_isRotatable != isRotatable) {

            m_isRotatable                   = isRotatable;

            if (m_model != null) {
                saveIsRotatableToModel(m_model, m_isRotatable);
            }
        }
    }

    protected void updateIsErasable(boolean isErasable)
    {
        if (m_isErasable != isErasable) {

            m_isErasable                    = isErasable;

            if (m_model != null) {
                saveIsErasableToModel(m_model, m_isErasable);
            }
        }
    }

    protected void updateCovers()
    {
        // m_context must be set here; a null mesh manager or a null uid makes the call do nothing.
        DrMsMeshManager meshManager = m_context.meshManager();
        if ((meshManager != null) && (m_uid != null)) {
            // An inactive element keeps no blocks in the mesh manager.
            if (m_isActive == false) {
                // if the element is not active, all covers shall be removed from mesh manager
                meshManager.removeBlocksWithId(m_uid);
            }
            else {
                int newCount = coverCount_();
                int oldCount = meshManager.blockCountWithId(m_uid);

                // When the count changed, all blocks are dropped and re-added; when it matches,
                // each block is updated in place by index. Example: old 3 and new 2 removes all
                // and adds 2; old 3 and new 3 updates blocks 0 to 2; old 0 and new 2 skips the
                // removal and adds 2.
                boolean shouldsUpdateAllCovers = (oldCount != newCount);

                if ((oldCount > 0) && shouldsUpdateAllCovers) {
                    meshManager.removeBlocksWithId(m_uid);
                }

                if (newCount != 0) {
                    for (int i = 0; i < newCount; i++) {
                        if (shouldsUpdateAllCovers) {
                            meshManager.addBlock(coverAtIndex_(i), m_uid);
                        }
                        else {
                            meshManager.updateBlock(coverAtIndex_(i), i, m_uid);
                        }
                    }
                }
            }
        }
    }

    protected void updateBounds()
    {
        // Stores the current bounds_ as BX, BY, BW and BH, or removes all four when bounds_ is a
        // null rectangle.
        if (m_model != null) {
            saveBoundsToModel(m_model, bounds_());
        }
    }

    boolean wasPreEdited()
    {
        // Meaningful only during initWithModel, which resets it to false at its end.
        return m_wasPreEdited;
    }

    float preEditAngleInDegrees()
    {
        return m_preEditAngleInDegrees;
    }

    float preEditContentScale()
    {
        return m_preEditContentScale;
    }

    protected boolean isDestroyed()
    {
        return m_isDestroyed;
    }

    protected boolean isDeallocating()
    {
        // True only while finalize is running destroy.
        return m_isDeallocating;
    }

    // Abstract Interface

    /// Method for initialization which is run in initWithModel() and not publicly visible.
    protected boolean initWithEditContext_(DrEditContext context)
    {
        // Returning false only causes initWithModel to log an error; the element is still
        // returned.
        return true;
    }


    // Abstract Methods

    protected DrElementType type_()
    {
        return DrElementType.NONE;
    }

    protected DrElementBaseType baseType_()
    {
        return DrElementBaseType.NONE;
    }

    protected RectEx bounds_()
    {
        // A null rectangle is the base answer. bounds and displayBounds pass it on, and
        // updateBounds then removes the stored bounds keys.
        return IOSUtil.CGRectNull();
    }

    protected float minScale_()
    {
        return 0;
    }

    protected float minScaleX_()
    {
        return 0;
    }

    protected float minScaleY_()
    {
        return 0;
    }

    protected int coverCount_()
    {
        // With zero covers updateCovers registers no blocks and the distance queries return
        // Float.MAX_VALUE.
        return 0;
    }

    /**
     * Gets the covered frame of the specified index.
     * @return
     */
    protected RectEx coverAtIndex_(int index)
    {
        return IOSUtil.CGRectNull();
    }

    /**
     * Override to return true if the highlight shall always be repainted.
     */
    protected boolean repaintHighlightAlways_()
    {
        return false;
    }

    protected boolean isSelectable_()
    {
        // The capability hooks default to false. initWithModel reads them once, and the setIs...
        // setters consult them again on every call to decide whether a change is allowed.
        return false;
    }

    protected boolean isMovable_()
    {
        return false;
    }

    protected boolean isResizable_()
    {
        return false;
    }

    protected boolean isReversible_()
    {
        return false;
    }

    protected boolean isRotatable_()
    {
        return false;
    }

    protected boolean isErasable_()
    {
        return false;
    }

    protected boolean editWithContext_(DrEditContext editInfo)
    {
        // Returning false tells editWithContext that nothing changed, so no cover update or
        // repaint follows.
        return false;
    }

    /**
     * Repaints its content along with the highlight context.
     * @param highlightContextInfo
     */
    protected void highlightWithContext_(DrHighlightContext highlightContextInfo)
    {
    }

    /**
     * Calculates the minimum distance between this element and a specified point.
     * @param pointForDistance The target point of doing calculation with this element.
     */
    protected float distanceToPoint_(PointF pointForDistance, int coverIndex)
    {
        // Float.MAX_VALUE is the no-hit value; it never lowers the minimum computed in
        // distanceToPoint.
        return Float.MAX_VALUE;
    }

    /**
     * Calculates the minimum distance between this element and a line segment.
     * @param startPointForDistance The start point of the segment.
     * @param endPointForDistance The end point of the segment.
     */
    protected float distanceToSegment_(PointF startPointForDistance, PointF endPointForDistance, int coverIndex)
    {
        return Float.MAX_VALUE;
    }

    protected int samplePointCount_()
    {
        return 0;
    }

    protected PointF samplePointAtIndex_(int index)
    {
        return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
    }


    // Abstract Methods for Protectd

    protected void destroy_()
    {

    }
    
    /**
     * Called by activate after m_isActive is set and before covers are registered and the element
     * is repainted.
     */
    protected void activate_()
    {
        
    }
    
    /**
     * Called by deactivate after m_isActive is cleared and before covers are removed.
     */
    protected void deactivate_()
    {
        
    }
    
    /**
     * Called by activate and after a successful edit of an active element.
     */
    protected void repaint_()
    {

    }


    // Static Methods

    public static boolean checkElementModel(IModel model)
    {
        boolean ret;

        // The constant is the receiver of equals, so a model whose type is null yields false
        // instead of throwing.
        if (MODEL_TYPE.equals(DrAcModel.type(model))) {
            ret = true;
        }
        else {
            ret = false;
        }

        return ret;
    }

    public static DrElementType getTypeFromModel(IModel model)
    {
        DrElementType ret;

        if (model == null) {
            ret = DrElementType.NONE;
        }
        else {
            // A missing T key yields UNKNOWN while a null model yields NONE, so the two cases can
            // be told apart.
            ret = DrAcModel.intPropertyForName(MODEL_PROPERTY_TYPE, DrElementType.UNKNOWN, model);
        }

        return ret;
    }

    public static DrElementBaseType getBaseTypeFromModel(IModel model)
    {
        DrElementBaseType ret;

        if (model == null) {
            ret = DrElementBaseType.NONE;
        }
        else {
            // Unlike the element type, a missing B key yields NONE.
            ret = DrAcModel.intPropertyForName(MODEL_PROPERTY_BASE_TYPE, DrElementBaseType.NONE, model);
        }

        return ret;
    }

    public static DrUtId getIdFromModel(IModel model)
    {
        DrUtId ret;

        if (model == null) {
            ret = null;
        }
        else {
            ret = DrAcModel.idForName(MODEL_PROPERTY_ID, model);
        }

        return ret;
    }

    public static float checkAngleInDegreesFromModel(IModel model, float fallbackAngle)
    {
        float ret;

        if (model != null) {
            // fallbackAngle is passed as the default, so an absent A key, which is how
            // saveAngleInDegreesToModel stores 0, returns the caller's fallback.
            ret = DrAcModel.floatPropertyForName(MODEL_PROPERTY_ANGLE, fallbackAngle, model);
        }
        else {
            ret = fallbackAngle;
        }

        return ret;
    }

    public static float checkAngleInRadiansFromModel(IModel model, float fallbackAngle)
    {
        float ret;

        if (model != null) {
            // The stored degrees are converted when present. The fallback is returned as given,
            // without conversion, so callers pass it in radians.
            Number angleInDegrees = DrAcModel.floatPropertyForName(MODEL_PROPERTY_ANGLE, model);

            if (angleInDegrees != null) {
                ret = DrUtMathUtility.radianFromDegree(angleInDegrees.floatValue());
            }
            else {
                ret = fallbackAngle;
            }
        }
        else {
            ret = fallbackAngle;
        }

        return ret;
    }

    public static float checkContentScaleFromModel(IModel model, float fallbackScale)
    {
        float ret;

        if (model != null) {
            // An absent C key, which is how a scale of 1 is stored, returns fallbackScale.
            ret = DrAcModel.floatPropertyForName(MODEL_PROPERTY_CONTENT_SCALE, fallbackScale, model);
        }
        else {
            ret = fallbackScale;
        }

        return ret;
    }

    public static boolean getIsSelectableFromModel(IModel model)
    {
        boolean ret;

        if (model != null) {
            // The default of true pairs with saveIsSelectableToModel, which stores only false; the
            // five getters below work the same way.
            ret = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_SELECTABLE, true, model);
        }
        else {
            ret = true;
        }

        return ret;
    }

    public static boolean getIsMovableFromModel(IModel model)
    {
        boolean ret;

        if (model != null) {
            ret = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_MOVABLE, true, model);
        }
        else {
            ret = true;
        }

        return ret;
    }

    public static boolean getIsResizableFromModel(IModel model)
    {
        boolean ret;

        if (model != null) {
            ret = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_RESIZABLE, true, model);
        }
        else {
            ret = true;
        }

        return ret;
    }

    public static boolean getIsReversibleFromModel(IModel model)
    {
        boolean ret;

        if (model != null) {
            ret = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSIBLE, true, model);
        }
        else {
            ret = true;
        }

        return ret;
    }

    public static boolean getIsRotatableFromModel(IModel model)
    {
        boolean ret;

        if (model != null) {
            ret = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_ROTATABLE, true, model);
        }
        else {
            ret = true;
        }

        return ret;
    }

    public static boolean getIsErasableFromModel(IModel model)
    {
        boolean ret;

        if (model != null) {
            ret = DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_ERASABLE, true, model);
        }
        else {
            ret = true;
        }

        return ret;
    }

    public static boolean getWasPreEditedFromModel(IModel model)
    {
        boolean ret;

        // Only saveWasPreEditedToModel(true) creates the PE key, so its absence reads as false.
        if (model != null) {
        	// default は false
            ret = DrAcModel.boolPropertyForName(MODEL_PROPERTY_WAS_PRE_EDITED, false, model);
        }
        else {
            ret = false;
        }

        return ret;
    }
    
    public static Number checkPreEditAngleInDegreesFromModel(IModel model) {
    	Number ret = null;
        if(model == null) {
            ret = null;
        }
        else {
            // initWithModel treats a null result as no angle delta and keeps 0.
            ret = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_ANGLE, model);
        }

        return ret;
    }

    public static Number checkPreEditAngleInRadiansFromModel(IModel model) {
    	Number ret = null;
    	if(model != null) {
            Number ret2 = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_ANGLE, model);
            // The stored degrees are converted only when present; otherwise the result stays null.
            if(ret2 != null) ret = DrUtMathUtility.radianFromDegree(ret2.floatValue());
        }

        return ret;
    }

    public static Number checkPreEditContentScaleFromModel(IModel model)
    {
        Number ret;

        if(model == null) {
            ret = null;
        }
        else {
            ret = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_CONTENT_SCALE, model);
        }

        return ret;
    }

    public static RectEx getBoundsFromModel(IModel model)
    {
        RectEx ret = null;

        if (model == null) {
            ret = IOSUtil.CGRectNull();
        }
        else {
            // Each key is checked in turn and the first missing one returns a null rectangle, so
            // partly stored bounds never produce a rectangle.
            Number x        = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BOUNDS_X, model);
            if (x == null) return IOSUtil.CGRectNull();
            Number y        = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BOUNDS_Y, model);
            if (y == null) return IOSUtil.CGRectNull();
            Number width    = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BOUNDS_WIDTH, model);
            if (width == null) return IOSUtil.CGRectNull();
            Number height   = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BOUNDS_HEIGHT, model);
            if (height == null) return IOSUtil.CGRectNull();

            ret = IOSUtil.CGRectMake(x.floatValue(), y.floatValue(), width.floatValue(), height.floatValue());
        }

        return ret;
    }


    protected static IModel newEmptyElementModelWithFamily(IModel parent)
    {
        IModel ret;

        // The new model carries MODEL_TYPE, which checkElementModel requires when the element is
        // restored.
        ret = DrAcModel.newModelWithType(MODEL_TYPE, parent);

        if (ret == null) {
            DrUtLogger.error(0, null);
        }

        return ret;
    }

    // Runtime Methods

    public static DrElement restoreElementFromModel(IModel model, DrModuleContext context, DrEditContext editContext)
    {
        DrElement ret = null;

        // Models not typed as elements are rejected before any subclass is built.
        if (!checkElementModel(model)) {
            DrUtLogger.error(0, null);
            ret = null;
        }
        else {
            // Dispatch has two levels: the element type, then a subtype read by the subclass
            // family's own static getter. Each branch builds the subclass and runs initWithModel
            // with the same model, context and edit context.
            switch (getTypeFromModel(model)) {

                case STROKE: {
                    switch (DrStrokeElement.getStrokeTypeFromModel(model)) {

                        case FOUNTAIN:
                            ret = new DrFountainStrokeElement().initWithModel(model, context, editContext);
                            break;

                        case CALLIGRAPHIC:
                            ret = new DrCalligraphicStrokeElement().initWithModel(model, context, editContext);
                            break;

                        case SIMPLE:
                            ret = new DrSimpleStrokeElement().initWithModel(model, context, editContext);
                            break;

                        case REDUCED:
                            ret = new DrReducedStrokeElement().initWithModel(model, context, editContext);
                            break;

                        // An unrecognised stroke type leaves ret null, so the base-type check
                        // below decides what happens.
                        default:
                            break;
                    }
                }
                break;

                case SHAPE: {
                    switch (DrShapeElement.getShapeTypeFromModel(model)) {

                        case SIMPLE_SHAPE:
                            ret = new DrSimpleShapeElement().initWithModel(model, context, editContext);
                            break;

                        case TRIANGLE:
                            ret = new DrTriangleElement().initWithModel(model, context, editContext);
                            break;

                        case RECTANGLE:
                            ret = new DrRectangleElement().initWithModel(model, context, editContext);
                            break;

                        case DISK_SHAPE:
                            ret = new DrDiskShapeElement().initWithModel(model, context, editContext);
                            break;

                        case ARROW_SHAPE:
                            ret = new DrArrowShapeElement().initWithModel(model, context, editContext);
                            break;

						case BALLOON_SHAPE:
                            ret = new DrBalloonShapeElement().initWithModel(model, context, editContext);
                           break;
                           
						default: {
                            // An unrecognised shape type is kept only when the model marks it as
                            // segmental; otherwise ret stays null.
                            if (DrShapeElement.getIsSegmentalFromModel(model)) {
                                // a segmental shape of unknown type is restored as a compatible unknown shape.
                                ret = new DrUnknownShapeElement().initWithModel(model, context, editContext);
                            }
                            else
                                ret = null;
                        }
                        break;
                    }
                }
                break;

                case ARROW: {
                    switch (DrArrowElement.getArrowTypeFromModel(model)) {
                        // an arrow of unknown type is restored as a compatible unknown arrow.
                        case LINE:
                            ret = new DrLineArrowElement().initWithModel(model, context, editContext);
                            break;

                        // Every arrow type other than LINE is restored as DrUnknownArrowElement,
                        // so an arrow model always yields an element here.
                        default:
                            ret = new DrUnknownArrowElement().initWithModel(model, context, editContext);
                            break;
                    }
                }
                break;

                case UNIT: {
                    // Units have no subtype, so every UNIT model builds a DrUnitElement.
                    ret = new DrUnitElement().initWithModel(model, context, editContext);
                }
                break;

                default:
                    break;
			}

            // When nothing was built, POINTS and RECT base types return null without logging; any
            // other base type, including NONE, is logged as an error.
            if (ret == null) {
                switch (getBaseTypeFromModel(model)) {

                    case POINTS:
                    case RECT: {

                        //未対応のエレメント種類を読み込む場合
                        ret = null;
                    }
                    break;

                    default:
                        DrUtLogger.error(1, null);
                        ret = null;
                        break;
                }
            }
		}
		
		return ret;
	}

    /**
     * initWithModel reads the pre-edit angle and scale only when this flag is present, so it has
     * to be set true along with them.
     */
    protected static void applyWasPreEditedToModel(IModel model, boolean wasPreEdited)
    {
        if(model != null) {
            saveWasPreEditedToModel(model,wasPreEdited);
        }
    }

    protected static void applyPreEditAngleInDegreesToModel(IModel model, float angleInDegrees)
    {
        // Deltas accumulate: the new delta is added to any stored one and normalized. Example: a
        // stored 30 and a new 40 store adjustDegree(70). A zero delta writes nothing.
        if(model != null && angleInDegrees != 0) {
            Number preEditAngle = checkPreEditAngleInDegreesFromModel(model);
            if (preEditAngle!=null)
                angleInDegrees = angleInDegrees + preEditAngle.floatValue();

            angleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees);
            savePreEditAngleToModel(model,angleInDegrees);
        }
    }

    protected static void applyPreEditAngleInRadiansToModel(IModel model, float angleInRadians)
    {
        // The radians are converted to degrees and accumulated in the same way as a degree delta.
        float angleInDegrees = DrUtMathUtility.degreeFromRadian(angleInRadians);
        applyPreEditAngleInDegreesToModel(model, angleInDegrees );
    }

    protected static void applyPreEditContentScaleToModel(IModel model, float contentScale)
    {
        if(model != null) {
            // Scale deltas multiply: a stored 2 and a new 1.5 store 3. A delta of 1 writes
            // nothing, and zero or a negative value is logged.
            if (contentScale <= 0) {
                DrUtLogger.error(0, null);
            }
            else if (contentScale != 1) {

                Number preEditScale = checkPreEditContentScaleFromModel(model);
                if (preEditScale!=null)
                    contentScale = contentScale * preEditScale.floatValue();

                savePreEditContentScaleToModel(model,contentScale);
            }
        }
    }

    protected static boolean checkNecessityOfForwardCompatibilityOfElement(DrElement drElement)
    {
        // true if the shape or arrow type is newer than the newest type known here.

        boolean ret = false;
        if(drElement == null) {
            DrUtLogger.error(0, null);
        }
        else {
            // A SHAPE type is taken to mean the object is a DrShapeElement, and an ARROW type a
            // DrArrowElement. Any other type, including NONE from a destroyed element, returns
            // false.
            switch (drElement.type()) {
                case SHAPE:
                    // A shape type numbered above BALLOON_SHAPE, or an arrow type above LINE, is
                    // newer than the types this code knows.
                    if(((DrShapeElement) drElement).shapeType().intValue() > DrShapeType.BALLOON_SHAPE.intValue()) ret = true;
                    break;
                case ARROW:
                    if(((DrArrowElement) drElement).arrowType().intValue() > DrArrowType.LINE.intValue()) ret = true;
                    break;
            }
        }
        return ret;
    }

    // Internal Methods

    /**
     * Apply the rotating angles to the element and its model.
     */
    private void applyAngleInDegrees(float angleInDegrees)
    {
        // Relative rotation: adds to the current angle, normalizes the sum with adjustDegree and
        // saves it; a zero delta changes nothing. initWithModel and editWithContext use this,
        // whereas updateAngleInDegrees sets an absolute angle.
        if( angleInDegrees != 0 ) {
            m_angleInDegrees = DrUtMathUtility.adjustDegree(m_angleInDegrees + angleInDegrees);
            m_angleInRadians = DrUtMathUtility.radianFromDegree(m_angleInDegrees);
            saveAngleInDegreesToModel(m_model, m_angleInDegrees);
        }
    }

    private void applyAngleInRadians(float angleInRadians)
    {
        float angleInDegrees = DrUtMathUtility.degreeFromRadian(angleInRadians);
        applyAngleInDegrees(angleInDegrees);
    }

    private void applyContentScale(float contentScale)
    {
        // Relative scaling: multiplies the current scale, so 2 times 1.5 gives 3; a factor of 1
        // changes nothing.
        if(contentScale != 1) {
            m_contentScale = m_contentScale * contentScale;
            saveContentScaleToModel(m_model, m_contentScale);
        }
    }

    private static void saveAngleInDegreesToModel(IModel model, float angleInDegrees)
    {
        if (model != null) {
            // A zero angle is stored by removing the A key, matching the 0 fallback used when
            // restoring.
            if (angleInDegrees != 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_ANGLE, angleInDegrees, model);
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ANGLE, model);
            }
        }
    }

    private static void saveAngleInRadiansToModel(IModel model, float angleInRadians)
    {
        if (model != null) {
            float angleInDegrees = DrUtMathUtility.degreeFromRadian(angleInRadians);
            saveAngleInDegreesToModel(model, angleInDegrees);
        }
    }

    private static void saveContentScaleToModel(IModel model, float contentScale)
    {
        if (model != null) {
            // A scale of 1 is stored by removing the C key, matching the 1 fallback used when
            // restoring.
            if (contentScale != 1) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_CONTENT_SCALE, contentScale, model);
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_CONTENT_SCALE, model);
            }
        }
    }

    /**
     * editable properties: only false is saved; true removes the property.
     */
    private static void saveIsSelectableToModel(IModel model, boolean isSelectable)
    {
        if (model != null) {
            // True removes the key because an absent key already reads back as true.
            if (isSelectable) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_SELECTABLE, model);
            }
            else {
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_SELECTABLE, false, model);
            }
        }
    }

    private static void saveIsMovableToModel(IModel model, boolean isMovable)
    {
        if (model != null) {
            if (isMovable) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_MOVABLE, model);
            }
            else {
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_MOVABLE, false, model);
            }
        }
    }

    private static void saveIsResizableToModel(IModel model, boolean isResizable)
    {
        if (model != null) {
            if (isResizable) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_RESIZABLE, model);
            }
            else {
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_RESIZABLE, false, model);
            }
        }
    }

    private static void saveIsReversibleToModel(IModel model, boolean isReversible)
    {
        if (model != null) {
            if (isReversible) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSIBLE, model);
            }
            else {
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSIBLE, false, model);
            }
        }
    }

    private static void saveIsRotatableToModel(IModel model, boolean isRotatable)
    {
        if (model != null) {
            if (isRotatable) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_ROTATABLE, model);
            }
            else {
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_ROTATABLE, false, model);
            }
        }
    }

    private static void saveIsErasableToModel(IModel model, boolean isErasable)
    {
        if (model != null) {
            if (isErasable) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_ERASABLE, model);
            }
            else {
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_ERASABLE, false, model);
            }
        }
    }

    private static void saveWasPreEditedToModel(IModel model, boolean wasPreEdited)
    {
        if (model != null) {
            // Only true is stored; false removes PE, matching the false default in
            // getWasPreEditedFromModel.
            if (wasPreEdited) {
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_WAS_PRE_EDITED, true, model);
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_WAS_PRE_EDITED, model);
            }
        }
    }

    private static void savePreEditAngleToModel(IModel model, float angleInDegrees)
    {
        if (model != null)
        {
            // Zero removes PR, which is how initWithModel consumes the delta by saving 0.
            if(angleInDegrees != 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_ANGLE, angleInDegrees, model);
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_ANGLE, model);
            }

        }
    }

    private static void savePreEditContentScaleToModel(IModel model, float contentScale)
    {
        if (model != null) {
            // A scale of 1 removes PS, which is how initWithModel consumes the delta by saving 1.
            if (contentScale != 1) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_CONTENT_SCALE, contentScale, model);
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_CONTENT_SCALE, model);
            }
        }
    }

    /**
     * calling updateBounds method causes element x, y, width, height properties are saved into the model.
     */
    private static void saveBoundsToModel(IModel model, RectEx bounds)
    {
        if (model != null) {
            // All four keys are written or removed together, so getBoundsFromModel, which needs
            // all four, sees either a whole rectangle or none.
            if (!IOSUtil.CGRectIsNull(bounds)) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BOUNDS_X, bounds.x, model);
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BOUNDS_Y, bounds.y, model);
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BOUNDS_WIDTH, bounds.width, model);
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BOUNDS_HEIGHT, bounds.height, model);
            }
            else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BOUNDS_X, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BOUNDS_Y, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BOUNDS_WIDTH, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BOUNDS_HEIGHT, model);
            }
        }
    }
}
