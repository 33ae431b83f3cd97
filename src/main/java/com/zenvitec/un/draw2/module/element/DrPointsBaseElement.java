/*
 * Keeps a drawing element's point array and an affine "variation" matrix, and mirrors both into
 * its model under short property keys. initWithEditContext_ reads the points and stored transforms
 * from the model, applies any pending pre-edit transform and the edit context's transform to the
 * points, saves them back, then calls the initWithTransform_ hook. Later edits from
 * editWithContext_ and applyVariationWithTransform go through applyTransform, which moves the
 * points in place, saves them, and extends m_transform when the context's editWithVariationAlways
 * flag is on. The static preEditWithContext chains transforms onto a bare model, and the next
 * initWithEditContext_ applies them to the points. Subclasses override the hooks applyPoints_ and
 * applyVariationWithTransform_, returning true to get covers updated and a repaint.
 */
package com.zenvitec.un.draw2.module.element;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

public class DrPointsBaseElement extends DrElement {

/* protected */
    protected static final String MODEL_PROPERTY_POINTS = "P";
    /**
     * The six T* keys hold the components of the current variation. saveTransform and
     * saveTransformToModel store a component only when it differs from identity, and
     * checkTransformFromModel reads a missing key back as the identity value.
     */
    protected static final String MODEL_PROPERTY_TRANSFORM_A = "TA";
    protected static final String MODEL_PROPERTY_TRANSFORM_B = "TB";
    protected static final String MODEL_PROPERTY_TRANSFORM_C = "TC";
    protected static final String MODEL_PROPERTY_TRANSFORM_D = "TD";
    protected static final String MODEL_PROPERTY_TRANSFORM_TX = "TX";
    protected static final String MODEL_PROPERTY_TRANSFORM_TY = "TY";
    /**
     * The six P* keys hold the pre-edit transform that preEditWithContext builds up and that
     * initWithEditContext_ reads when the element was pre-edited.
     */
    protected static final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A = "PA";
    protected static final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B = "PB";
    protected static final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C = "PC";
    protected static final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D = "PD";
    protected static final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX = "PX";
    protected static final String MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY = "PY";
    
/* private */
    // a copy of MODEL_PROPERTY_POINTS
    private PointArray m_points;

    // a copy of MODEL_PROPERTY_TRANSFORM_*
    private final Matrix m_transform = new Matrix();

    
/* public */
    public PointArray points() {
        // Logs and returns null once destroyed; otherwise returns the very PointArray object the
        // element holds.
        PointArray ret = null;
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
        } else {
            ret = m_points;
        }
        return ret;
    }

    /**
     * updatePoints checks, stores and saves the array. Covers and repaint follow only when
     * applyPoints_ returns true and the element is active; the base hook returns false, so this
     * class alone never repaints here.
     */
    public void setPoints(PointArray points) {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
        } else {
            updatePoints(points);
            if (applyPoints_() && isActive()) {
                updateCovers();
                repaint_();
            }
        }
    }

    /**
     * Returns the live m_transform. Changing it directly skips updateTransform, so nothing is
     * written to the model.
     */
    public Matrix transform() {
        Matrix ret = null;
        // condition
        if (isDestroyed()) {
            // destroyed
            DrUtLogger.error(0, null);
        } else {
            ret = m_transform;
        }
        return ret;
    }

    /**
     * A contentScale of zero or below is logged and nothing changes. The angle is added and the
     * scale multiplied onto the current values; for example a current scale of 2 and contentScale
     * 1.5 give 3. The angle sum is passed on as is, without adjustDegree.
     */
    public void applyVariationWithTransform(Matrix transform, float angleInDegrees, float contentScale) {
        if (contentScale <= 0) {
            DrUtLogger.error(0, null);
        } else {
            if (angleInDegrees != 0) {
                updateAngleInDegrees(angleInDegrees() + angleInDegrees);
            }
            
            if (contentScale != 1) {
                updateContentScale(contentScale() * contentScale);
            }

            // An identity transform leaves the points and the variation untouched.
            if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {

                // transform points
                applyTransform(transform);
            }
            
            // The subclass hook sees the same arguments after the points have moved and decides
            // whether covers and repaint are needed.
            if (applyVariationWithTransform_(transform, angleInDegrees, contentScale) && isActive()) {
                updateCovers();
                repaint_();
            }
        }
    }

    public void clearVariation() {
        // The null reaches m_transform.set only when the variation flag is on and the current
        // matrix is judged unequal to null; Android's Matrix.set(null) resets to identity, and
        // saveTransform then removes all six T* keys.
        updateTransform(null);
    }

/* package */
    // called at the end of initWithEditContext_
    protected boolean initWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
        boolean ret = true;
        // do nothing
        return ret;
    }

    /**
     * Called by setPoints after new points are stored; return true to update covers and repaint
     * when active.
     */
    protected boolean applyPoints_() {
        boolean ret = false;
        // do nothing
        return ret;
    }

    /**
     * Called by applyVariationWithTransform after angle, scale and points are updated; return true
     * to update covers and repaint when active.
     */
    protected boolean applyVariationWithTransform_(Matrix transform, float angleInDegrees, float contentScale) {
        boolean ret = false;
        // do nothing
        return ret;
    }

    /**
     * A null array, or one rejected by checkPointArray, is logged and the stored points stay as
     * they were. Otherwise the reference is kept as given and written to the model; an empty array
     * removes the P key instead.
     */
    public void updatePoints(PointArray points) {
        // condition
        if (points == null || !DrAcPointArray.checkPointArray(points)) {
            // bad argument
            DrUtLogger.error(0, null);
        } else {
            m_points = points;
            if (model() != null) {
                savePointsToModel(model(), m_points);
            }
        }
    }

    /**
     * Does nothing unless the context edits with variation always. Equal matrices are skipped, so
     * repeated calls with the same value write nothing to the model.
     */
    protected void updateTransform(Matrix transform) {
        // condition
        if (context().editWithVariationAlways() && !IOSUtil.CGAffineTransformEqualToTransform(m_transform, transform)) {
            m_transform.set(transform);
            if (model() != null) {
                saveTransform();
            }
        }
    }

    @Override
    protected boolean initWithEditContext_(DrEditContext editContext) {
        boolean ret = false;
        // initialize
        m_transform.reset();
        // Collects the transform to apply to the points: first the pending pre-edit transform,
        // then the edit context's transform.
        Matrix transform = new Matrix();

        // read from model
        if (model() != null) {
            // May yield null when the model has no points; the default is handled below.
            m_points = getPointsFromModel(model());
            if (context().editWithVariationAlways()) {
                // The stored variation is loaded only when the context edits with variation
                // always; otherwise m_transform stays identity after the reset above.
                checkTransformFromModel(model(), m_transform);
            }
            if (wasPreEdited()) {
                transform = getPreEditTransformFromModel(model());
                // The pre-edit transform read here is applied once below. When it is not identity,
                // the model's pre-edit entries are rewritten through savePreEditTransformToModel
                // with null.
                if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
                    savePreEditTransformToModel(model(), null);
                }
            }
        }

        // use the default when points is not set
        if (m_points != null) {
            // append the edit context transform when given
            if (editContext != null) {
                if (!IOSUtil.CGAffineTransformIsIdentity(editContext.transform())) {
                    // postConcat puts the edit context's matrix after the pre-edit one, so points
                    // are first pre-edit transformed and then moved by the context.
                    transform.postConcat(editContext.transform());
                }
            }
        } else {
            // Without stored points the element starts with an empty array, and the transform is
            // reset so no pre-edit or context transform is applied.
            m_points = DrAcPointArray.newPointArray();
            transform.reset();
        }

        // apply the transform to points
        if (!IOSUtil.CGAffineTransformIsIdentity(transform)) {
            // Points are transformed in place and saved so the model matches the element.
            DrAcPointArray.applyTransform(transform, m_points);
            if (model() != null) {
                savePointsToModel(model(), m_points);
            }
            // set transform variation
            if (context().editWithVariationAlways()) {
                // The variation becomes the stored one concatenated with this transform, in the
                // argument order of CGAffineTransformConcat.
                updateTransform(IOSUtil.CGAffineTransformConcat(m_transform, transform));
            }
        }

        // target angle in degrees
        float targetAngleInDegrees = editContext != null ? DrUtMathUtility.adjustDegree(preEditAngleInDegrees() + editContext.angleInDegrees()) : preEditAngleInDegrees();

        // target content scale
        float targetContentScale = editContext != null ? preEditContentScale() * editContext.contentScale() : preEditContentScale();

        // initialize
        if (!initWithTransform_(transform, targetAngleInDegrees, targetContentScale)) {
            DrUtLogger.error(0, null);
        } else {
            // success
            ret = true;
        }
        return ret;
    }

    /**
     * Matches the base type that checkPointsBaseElementModel expects and that
     * newEmptyPointsBaseElementModelWithFamily writes under "B".
     */
    @Override
    protected DrElementType type_() {
        return super.type_();
    }

    @Override
    protected DrElementBaseType baseType_() {
        return DrElementBaseType.POINTS;
    }

    @Override
    protected RectEx bounds_() {
        // Bounds come only from the points, not from m_transform.
        return DrUtMathUtility.boundsOfPoints(m_points);
    }

    @Override
    protected float minScale_() {
        // Takes the stricter of the two minimums; for example 0.2 on X and 0.5 on Y give 0.5.
        return Math.max(minScaleX_(), minScaleY_());
    }

    /**
     * The overrides from here through isErasable_ forward straight to DrElement.
     */
    @Override
    protected float minScaleX_() {
        return super.minScaleX_();
    }

    @Override
    protected float minScaleY_() {
        return super.minScaleY_();
    }

    @Override
    protected int coverCount_() {
        return super.coverCount_();
    }

    @Override
    protected RectEx coverAtIndex_(int index) {
        return super.coverAtIndex_(index);
    }

    @Override
    protected boolean repaintHighlightAlways_() {
        return super.repaintHighlightAlways_();
    }

    @Override
    protected boolean isSelectable_() {
        return super.isSelectable_();
    }

    @Override
    protected boolean isMovable_() {
        return super.isMovable_();
    }

    @Override
    protected boolean isResizable_() {
        return super.isResizable_();
    }

    @Override
    protected boolean isReversible_() {
        return super.isReversible_();
    }

    @Override
    protected boolean isRotatable_() {
        return super.isRotatable_();
    }

    @Override
    protected boolean isErasable_() {
        return super.isErasable_();
    }

    @Override
    protected boolean editWithContext_(DrEditContext editContext) {
        boolean ret = false;
        // TRANSLATE, RESIZE, SCALE and ROTATE fall through to one call, because each is carried
        // fully by the context's matrix. EDIT_EXTRA_HANDLE changes nothing, and other types are
        // logged. The method returns false in every case.
        switch (editContext.editType()) {
        case TRANSLATE:
            // continue
        case RESIZE:
            // continue
        case SCALE:
            // continue
        case ROTATE:
            applyTransform(editContext.transform());
            break;
        case EDIT_EXTRA_HANDLE:
            // empty
            break;
        default:
            DrUtLogger.error(0, null);
            break;
        }
        return ret;
    }

    @Override
    protected int samplePointCount_() {
        // Reports one sample point when any point exists, else none.
        return DrAcPointArray.count(m_points) > 0 ? 1 : 0;
    }

    @Override
    protected PointF samplePointAtIndex_(int index) {
        // The first point serves as the sample for any index; an empty array falls back to
        // DrElement.
        return DrAcPointArray.count(m_points) > 0 ? DrAcPointArray.pointAtIndex(0, m_points) : super.samplePointAtIndex_(index);
    }

    /**
     * Drops the points before DrElement's teardown; m_transform is kept as it is.
     */
    @Override
    protected void destroy_() {
        // clear
        m_points = null;

        // super
        super.destroy_();
    }

/* static package */
    protected static boolean checkPointsBaseElementModel(IModel model) {
        // True only for a valid element model whose base type is POINTS.
        return DrElement.checkElementModel(model) && DrElement.getBaseTypeFromModel(model) == DrElementBaseType.POINTS;
    }

    static PointArray getPointsFromModel(IModel model) {
        // A null model yields null.
        return model == null ? null : DrAcModel.pointArrayPropertyForName(MODEL_PROPERTY_POINTS, model);
    }

    /**
     * A null model returns the IOSUtil identity instance itself rather than a new Matrix.
     * Otherwise a fresh Matrix is filled from the T* keys, with missing keys read as identity
     * components.
     */
    public static Matrix getTransformFromModel(IModel model) {
        Matrix ret = null;
        if (model == null) {
            // default
            ret = IOSUtil.CGAffineTransformIdentity;
        } else {
            Matrix transform = new Matrix();
            checkTransformFromModel(model, transform);
            ret = transform;
        }
        return ret;
    }

    /**
     * Same as getTransformFromModel, but reads the P* pre-edit keys.
     */
    static Matrix getPreEditTransformFromModel(IModel model) {
        Matrix ret = null;
        if (model == null) {
            // default
            ret = IOSUtil.CGAffineTransformIdentity;
        } else {
            Matrix transform = new Matrix();
            checkPreEditTransformFromModel(model, transform);
            ret = transform;
        }
        return ret;
    }

    /**
     * Builds a plain element model and marks its base type as POINTS under "B". A null result is
     * logged and returned as null.
     */
    protected static IModel newEmptyPointsBaseElementModelWithFamily(IModel family) {
        // condition
        IModel m = DrElement.newEmptyElementModelWithFamily(family);
        if (m != null) {
            // base type
            DrAcModel.setIntPropertyForName("B", DrElementBaseType.POINTS, m);
        } else {
            DrUtLogger.error(0, null);
        }
        return m;
    }

    // Applies transform to the model
    public static void preEditWithContext(DrEditContext editContext, IModel model) {
        // condition args
        if (!checkPointsBaseElementModel(model)) {
            DrUtLogger.error(0, null);
        } else if (editContext == null) {
            DrUtLogger.error(1, null);
            // TRICKY ignores identity transform
        } else if (!IOSUtil.CGAffineTransformIsIdentity(editContext.transform())) {
            // Each case returns early when the model forbids the edit. RESIZE and SCALE need the
            // element to be resizable, and a reverse edit also needs it to be reversible. Unknown
            // types are logged.
            switch (editContext.editType()) {
            case TRANSLATE:
                // movable
                if (DrElement.getIsMovableFromModel(model)) {
                    break;
                }
                return;
            case RESIZE:
                // continue
            case SCALE:
                // resizable
                if (DrElement.getIsResizableFromModel(model) && (DrElement.getIsReversibleFromModel(model) || !editContext.isReverse())) {
                    break;
                }
                return;
            case ROTATE:
                // rotatable
                if (!DrElement.getIsRotatableFromModel(model)) {
                    return;
                }
                break;
            default:
                DrUtLogger.error(2, null);
                return;
            }
            // Appends the new transform after any earlier pre-edit one, so repeated pre-edits
            // build up. Under standard affine concatenation, two moves of (5, 0) store TX-style
            // component 10 under the PX key.
            DrPointsBaseElement.savePreEditTransformToModel(model, IOSUtil.CGAffineTransformConcat(DrPointsBaseElement.getPreEditTransformFromModel(model), editContext.transform()));
            // angle
            if (editContext.angleInDegrees() != 0) {
                // A zero angle is skipped rather than applied as a no-op.
                DrElement.applyPreEditAngleInDegreesToModel(model, editContext.angleInDegrees());
            }
            // content scale
            if (editContext.contentScale() != 1) {
                // A content scale of exactly 1 is skipped.
                DrElement.applyPreEditContentScaleToModel(model, editContext.contentScale());
            }
            // Set last, and only after the transform has been saved.
            DrElement.applyWasPreEditedToModel(model, true);
        }
    }

    // for applyVariationWithTransform and editWithContext_
    void applyTransform(Matrix transform) {
        // apply transform to m_points
        DrAcPointArray.applyTransform(transform, m_points);
        if (model() != null) {
            savePointsToModel(model(), m_points);
        }
        // set transform variation
        if (context().editWithVariationAlways()) {
            // Concatenates the edit after the existing variation, so successive edits build up in
            // m_transform.
            updateTransform(IOSUtil.CGAffineTransformConcat(m_transform, transform));
        }
    }

    /**
     * Writes each component of m_transform only when it differs from identity (a and d are 1; b,
     * c, tx and ty are 0) and removes the key otherwise. For example a pure move by (10, -4)
     * leaves only TX = 10 and TY = -4 in the model.
     */
    void saveTransform() {
        // for each member
        if (model() != null) {
            IOSUtil.CGAffineTransform transform = new IOSUtil.CGAffineTransform(m_transform);
            if (transform.a != 1) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_A, transform.a, model());
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_A, model());
            }
            
            if (transform.b != 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_B, transform.b, model());
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_B, model());
            }
            
            if (transform.c != 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_C, transform.c, model());
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_C, model());
            }
            
            if (transform.d != 1) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_D, transform.d, model());
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_D, model());
            }
            
            if (transform.tx != 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_TX, transform.tx, model());
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TX, model());
            }
            
            if (transform.ty != 0) {
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_TY, transform.ty, model());
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TY, model());
            }
        }
    }
    
    // for initWithEditContext:
    static void checkTransformFromModel(IModel model, Matrix transform) {
        // A null model leaves the target matrix untouched. Each missing key falls back to its
        // identity value before the matrix is rebuilt from the six components.
        if (model != null) {
            // default
            float transform_a = 1;
            float transform_b = 0;
            float transform_c = 0;
            float transform_d = 1;
            float transform_tx = 0;
            float transform_ty = 0;

            transform_a = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_A, transform_a, model);
            transform_b = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_B, transform_b, model);
            transform_c = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_C, transform_c, model);
            transform_d = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_D, transform_d, model);
            transform_tx = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_TX, transform_tx, model);
            transform_ty = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSFORM_TY, transform_ty, model);

            transform.set(IOSUtil.CGAffineTransformMake(transform_a, transform_b, transform_c, transform_d, transform_tx, transform_ty));
        }
    }

    static void checkPreEditTransformFromModel(IModel model, Matrix transform) {
        // Same as checkTransformFromModel, but reads the P* pre-edit keys.
        if (model != null) {
            // default
            float transform_a = 1;
            float transform_b = 0;
            float transform_c = 0;
            float transform_d = 1;
            float transform_tx = 0;
            float transform_ty = 0;

            transform_a = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A, transform_a, model);
            transform_b = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B, transform_b, model);
            transform_c = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C, transform_c, model);
            transform_d = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D, transform_d, model);
            transform_tx = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX, transform_tx, model);
            transform_ty = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY, transform_ty, model);

            transform.set(IOSUtil.CGAffineTransformMake(transform_a, transform_b, transform_c, transform_d, transform_tx, transform_ty));
        }
    }

    static void savePointsToModel(IModel model, PointArray points) {
        // A null or empty array removes the P key rather than storing an empty one.
        if (model != null) {
            if (points == null || DrAcPointArray.count(points) <= 0) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_POINTS, model);
            } else {
                DrAcModel.setPointArrayPropertyForName(MODEL_PROPERTY_POINTS, points, model);
            }
        }
    }

    static void saveTransformToModel(IModel model, Matrix transform) {
        // Same storage rule as saveTransform, but for any model and matrix. An identity matrix
        // removes all six T* keys at once, without unpacking the components.
        if (model != null) {
            if (IOSUtil.CGAffineTransformIsIdentity(transform)) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_A, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_B, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_C, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_D, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TX, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TY, model);
            } else {
                IOSUtil.CGAffineTransform t = new IOSUtil.CGAffineTransform(transform);
                if (t.a != 1) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_A, t.a, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_A, model);
                }
                
                if (t.b != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_B, t.b, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_B, model);
                }
                
                if (t.c != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_C, t.c, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_C, model);
                }
                
                if (t.d != 1) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_D, t.d, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_D, model);
                }
                
                if (t.tx != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_TX, t.tx, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TX, model);
                }
                
                if (t.ty != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANSFORM_TY, t.ty, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSFORM_TY, model);
                }
            }
        }
    }

    static void savePreEditTransformToModel(IModel model, Matrix transform) {
        // The pre-edit counterpart of saveTransformToModel. It is called with null during
        // initWithEditContext_, and with the chained transform in preEditWithContext.
        if (model != null) {
            if (IOSUtil.CGAffineTransformIsIdentity(transform)) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX, model);
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY, model);
            } else {
                IOSUtil.CGAffineTransform t = new IOSUtil.CGAffineTransform(transform);
                if (t.a != 1) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A, t.a, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_A, model);
                }
                
                if (t.b != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B, t.b, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_B, model);
                }
                
                if (t.c != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C, t.c, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_C, model);
                }
                
                if (t.d != 1) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D, t.d, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_D, model);
                }
                
                if (t.tx != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX, t.tx, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TX, model);
                }
                
                if (t.ty != 0) {
                    DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY, t.ty, model);
                } else {
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSFORM_TY, model);
                }
            }
        }
    }
}
