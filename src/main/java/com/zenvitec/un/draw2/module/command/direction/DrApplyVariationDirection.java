/*
 * Records per-element geometric variations, then, when executed, applies them to elements and
 * refreshes the selections that hold those elements. Callers queue work through
 * applyVariationToPointsBaseElement or applyVariationToRectBaseElement before execution. Each call
 * builds a variation and stores it in a map keyed by element id. On execution each entry is
 * matched against the element manager, inverted when the execution type is UNDO or REVERSE, and
 * dispatched by base type. Affected selections are gathered and updated once after the loop. The
 * same instance is returned as its own reverse, and the queued entries are saved as child models
 * and read back from them.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.Matrix;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.variation.DrUtVariation;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Applies the variation to element model object and refresh the view where it's drawn including selections.
 */
public class DrApplyVariationDirection extends DrDirection {
    //*********************************************************
    // public

    /**
     * Prepare to apply the given variation to a points-based element.
     * @param element - The points-based element to apply the given variation.
     * @param transform - A transformation matrix.
     * @param angleInDegrees - A rotation angle in degress.
     * @param contentScale - A content scale.
     */
    public void applyVariationToPointsBaseElement(DrPointsBaseElement element, Matrix transform,
                                                  float angleInDegrees, float contentScale)
    {
        // Queuing after execution only logs error 0 and stores nothing, because execution has
        // already walked the map.
        if (this.wasExecuted()) {
            DrUtLogger.error(0, null);
        } else if (element == null) {
            DrUtLogger.error(1, null);
        } else if (!element.isActive()) {
            DrUtLogger.error(2, null);
        } else {
            // The points path carries a matrix, an angle and a content scale. Rectangle-only
            // fields stay as initAffineTransformVariation leaves them.
            DrUtVariation variation = (new DrUtVariation()).initAffineTransformVariation();
            variation.setTransform(transform);
            variation.setAngleInDegrees(angleInDegrees);
            variation.setContentScale(contentScale);

            DrApplyVariationInternal internal = new DrApplyVariationInternal();
            internal.setElementId(element.uid());
            internal.setBaseType(DrElementBaseType.POINTS);
            internal.setVariation(variation);

            // Entries are keyed by element uid, so queuing the same element twice keeps only the
            // later variation; the two are not combined.
            m_internalMap.put(internal.elementId(), internal);
        }
    }

    /**
     * Prepare to apply the given variation to a rectangular element.
     * @param element - The rectangular element to apply the given variation.
     * @param translateX - A horizontal translation.
     * @param translateY - A vertical translation.
     * @param scaleWidth - A horizontal scale.
     * @param scaleHeight - A vertical scale.
     * @param isReversingX - Whether flip the element horizontally.
     * @param isReversingY - Whether flip the element vertically.
     * @param angleInDegrees - A rotation angle in degress.
     * @param contentScale - A content scale.
     */
    public void applyVariationToRectBaseElement(DrRectBaseElement element,
                                                float translateX, float translateY,
                                                float scaleWidth, float scaleHeight,
                                                boolean isReversingX, boolean isReversingY,
                                                float angleInDegrees, float contentScale)
    {
        if (this.wasExecuted()) {
            DrUtLogger.error(0, null);
        } else if (element == null) {
            DrUtLogger.error(1, null);
        } else if (!element.isActive()) {
            DrUtLogger.error(2, null);
        } else {
            // The rectangle path carries translation, per-axis scale and flip flags instead of a
            // matrix.
            DrUtVariation variation = (new DrUtVariation()).initRectTransformVariation();
            variation.setTranslateX(translateX);
            variation.setTranslateY(translateY);
            variation.setScaleWidth(scaleWidth);
            variation.setScaleHeight(scaleHeight);
            variation.setIsReversingX(isReversingX);
            variation.setIsReversingY(isReversingY);
            variation.setAngleInDegrees(angleInDegrees);
            variation.setContentScale(contentScale);

            DrApplyVariationInternal internal = new DrApplyVariationInternal();
            internal.setElementId(element.uid());
            // This base type is compared with the element's current base type at execution, and a
            // mismatch makes that element be skipped.
            internal.setBaseType(DrElementBaseType.RECT);
            internal.setVariation(variation);

            m_internalMap.put(internal.elementId(), internal);
        }
    }

    /**
     * Returns the updated elements.
     */
    public HashSet<DrUtId> updatedElementIds() {
        // Nothing in this class creates this set, so it stays null, and no ids are collected,
        // unless a caller supplies one.
        return m_updatedElementIds;
    }

    /**
     * Sets the updated elements to the given <i>value</i>.
     */
    public void setUpdatedElementIds(HashSet<DrUtId> value) {
        // Execution adds the uid of each element that actually received a variation to this
        // caller-supplied set; passing null turns the collection off.
        m_updatedElementIds = value;
    }


    //*********************************************************
    // protected (override)

    @Override
    protected boolean init_() {
        // Both the queuing methods and restoreFromModel_ write into this map, so it must exist
        // before either is called.
        m_internalMap = new HashMap<DrUtId, DrApplyVariationInternal>();
        return true;
    }

    @Override
    protected DrDirectionType type_() {
        return DrDirectionType.APPLY_VARIATION;
    }

    @Override
    protected boolean hasReverse_() {
        // The reverse is this same object rather than a separate direction; its variations are
        // inverted when it runs under UNDO or REVERSE.
        return true;
    }

    @Override
    protected boolean canSave_() {
        return true;
    }

    @Override
    protected DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
        // The reverse handed back is this instance. With an empty map it is still returned when a
        // reverse is requested, and no elements are touched.
        DrApplyVariationDirection reversalDirection = this;
        if (m_internalMap.size() == 0) {
            if (!createReverseDirection) {
                reversalDirection = null;
            }
        } else {
            // Only UNDO and REVERSE invert. Any other execution type, including the NONE set by
            // initWithContext, applies the stored variation unchanged.
            boolean doReverse = (this.executionType() == DrCommandExecutionType.UNDO ||
                                 this.executionType() == DrCommandExecutionType.REVERSE);

            // A set is used so that a selection holding several changed elements is refreshed
            // once. For example, two varied elements in one selection lead to a single
            // updateSelection call.
            HashSet<DrSelection> selections = new HashSet<DrSelection>();
            DrElementManager elementManager = this.context().elementManager();
            DrSelectionManager selectionManager = this.context().selectionManager();

            for (DrApplyVariationInternal internal : m_internalMap.values()) {
                DrElement element = elementManager.getElementById(internal.elementId());
                // A missing element or a base-type mismatch is logged with the element id and
                // skipped; the remaining entries are still processed.
                if (element == null) {
                    DrUtLogger.error(0, DrUtIdGenerator.stringFromId(internal.elementId()));
                } else if (internal.baseType() != element.baseType()) {
                    DrUtLogger.error(1, DrUtIdGenerator.stringFromId(internal.elementId()));
                } else {
                    DrUtVariation variation = null;
                    if (doReverse) {
                        // getInverse provides the opposite variation so that undoing restores the
                        // previous geometry; the stored variation itself is left as recorded.
                        variation = internal.variation().getInverse();
                    } else {
                        variation = internal.variation();
                    }
                    // The casts below rely on the base-type check above: an element whose baseType
                    // matches POINTS or RECT is treated as the matching element class.
                    switch (internal.baseType()) {
                    case POINTS:
                        {
                            DrPointsBaseElement pointsBaseElement = (DrPointsBaseElement) element;
                            pointsBaseElement.applyVariationWithTransform(variation.transform(),
                                                                          variation.angleInDegrees(),
                                                                          variation.contentScale());
                        }
                        break;
                    case RECT:
                        {
                            DrRectBaseElement rectBaseElement = (DrRectBaseElement) element;
                            rectBaseElement.applyVariationWithTranslate(variation.translateX(),
                                                                        variation.translateY(),
                                                                        variation.scaleWidth(),
                                                                        variation.scaleHeight(),
                                                                        variation.isReversingX(),
                                                                        variation.isReversingY(),
                                                                        variation.angleInDegrees(),
                                                                        variation.contentScale());
                        }
                        break;
                    default:
                        DrUtLogger.error(2, DrUtIdGenerator.stringFromId(internal.elementId()));
                        // An unrecognised base type skips both the selection refresh and the
                        // updated-id recording for that element.
                        continue;
                    }

                    DrSelection selection = selectionManager.getSelectionContainsElement(element);
                    // Selections currently being edited are left out of the refresh.
                    if (selection != null && !selection.isEditing()) {
                        selections.add(selection);
                    }

                    // Ids are recorded only here, after a variation was actually applied, so
                    // skipped entries never appear in the set.
                    if (m_updatedElementIds != null) {
                        m_updatedElementIds.add(element.uid());
                    }
                }
            }

            // Refresh the view
            if (selections.size() > 0) {
                for (DrSelection selection : selections) {
                    selectionManager.updateSelection(selection);
                }
                selections.clear();
            }

            // Elements have already been changed by this point; the flag decides only whether a
            // reverse is handed back.
            if (!createReverseDirection) {
                reversalDirection = null;
            }
        }
        return reversalDirection;
    }

    @Override
    protected boolean restoreFromModel_(IModel model) {
        m_model = model;

        // Each child model becomes one entry, matching saveToModel_, which writes one child per
        // entry.
        IModel internalModel = DrAcModel.firstChild(model);
        while (internalModel != null) {
            DrApplyVariationInternal internal = new DrApplyVariationInternal();
            internal.restoreFromModel(internalModel);

            // A child without an element id is logged and dropped. A repeated id overwrites the
            // earlier entry.
            if (internal.elementId() != null) {
                m_internalMap.put(internal.elementId(), internal);
            } else {
                DrUtLogger.error(0, null);
            }

            internalModel = DrAcModel.nextSibling(internalModel);
        }

        return true;
    }

    @Override
    protected boolean saveToModel_(IModel model) {
        for (DrApplyVariationInternal internal : m_internalMap.values()) {
            // Children are appended in HashMap iteration order, which is unspecified, so their
            // order in the model can differ from the order of the queuing calls.
            IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
            internal.saveToModel(internalModel);
            DrAcModel.addChild(internalModel, model);
        }
        return true;
    }

    @Override
    protected void destroy_() {
        // The map is owned here and cleared. The updated-ids set belongs to the caller, so only
        // the reference to it is dropped.
        m_model = null;
        if (m_internalMap != null) {
            m_internalMap.clear();
            m_internalMap = null;
        }
        m_updatedElementIds = null;
    }


    //*********************************************************
    // private

    //---------------------------------------------------------
    // Content Model Property Keys
    private final static String MODEL_TYPE_INTERNAL = "i";
    /**
     * These keys name the properties inside each entry's child model; they are written by
     * saveToModel and read by restoreFromModel of the nested class.
     */
    private final static String MODEL_PROPERTY_ELEMENT_ID = "i";
    private final static String MODEL_PROPERTY_BASE_TYPE = "t";
    private final static String MODEL_PROPERTY_VARIATION = "v";

    /**
     * Holds one queued change: the target element id, the base type used for dispatch, and the
     * variation to apply.
     */
    private static class DrApplyVariationInternal {
        DrApplyVariationInternal() {
        }

        DrUtId elementId() {
            return m_elementId;
        }
        void setElementId(DrUtId value) {
            m_elementId = value;
        }
        private DrUtId m_elementId;

        DrElementBaseType baseType() {
            return m_baseType;
        }
        void setBaseType(DrElementBaseType value) {
            m_baseType = value;
        }
        private DrElementBaseType m_baseType;

        DrUtVariation variation() {
            return m_variation;
        }
        void setVariation(DrUtVariation value) {
            m_variation = value;
        }
        private DrUtVariation m_variation;

        void restoreFromModel(IModel model) {
            m_model = model;
            m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
            // A child model without a base-type property restores as POINTS.
            m_baseType = DrAcModel.intPropertyForName(MODEL_PROPERTY_BASE_TYPE, DrElementBaseType.POINTS, model);
            // The variation travels as a number array produced by array() and read by setArray().
            // If the array is absent, the variation stays null.
            List<Number> array = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_VARIATION, model);
            if (array != null) {
                m_variation = new DrUtVariation();
                m_variation.setArray(array);
            }
        }

        void saveToModel(IModel model) {
            // A null id removes the property, so restoring that child yields a null id and
            // restoreFromModel_ drops the entry.
            if (m_elementId != null) {
                DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
            }
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_BASE_TYPE, m_baseType, model);
            if (m_variation != null) {
                DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_VARIATION, m_variation.array(), model);
            } else {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_VARIATION, model);
            }
        }

        private IModel m_model;
    }

    private HashMap<DrUtId, DrApplyVariationInternal> m_internalMap;
    private HashSet<DrUtId> m_updatedElementIds;
    private IModel m_model;
}
