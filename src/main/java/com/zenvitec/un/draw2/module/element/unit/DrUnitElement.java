/*
 * Wraps a unit controller in a rectangle-based drawing element and keeps the element's rect, angle
 * and content scale in step with that unit. The unit's own model is stored under the "u" property
 * of the element model. On init, the unit is rebuilt from that stored model through the module
 * context. The init variation is then folded into the element geometry and reported back to the
 * unit with notifyUnit. After each geometry change, a closed four-corner frame path is rebuilt and
 * used for point and segment hit-testing. Activation registers the unit with the context,
 * deactivation unregisters it, and destroy detaches sprites and asks the context to destroy the
 * unit.
 */
package com.zenvitec.un.draw2.module.element.unit;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;

// --------------------------------------------------------
// Unit Element

public class DrUnitElement extends DrRectBaseElement
{
    // --------------------------------------------------------
    // public access
    public NtUnitController unit() {
        // Once the element is destroyed this logs an error and returns null, so callers must
        // handle null even after a unit was set.
        NtUnitController ret = null;
        
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
        } else {
            ret = m_unit;
        }
        
        return ret;
    }
    
    
    /** Unit */
    public void setUnit(NtUnitController unit) {
        // Each guard logs a distinct code and leaves the element unchanged, so a unit can only be
        // swapped while the element is inactive, alive, and given a unit that passes the accessor
        // check.
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (isActive()) {
            DrUtLogger.error(1, null);
            return;
        }
        if (unit == null) {
            DrUtLogger.error(2, null);
            return;
        }
        if (! DrAcUnit.checkUnit(unit)) {
            DrUtLogger.error(3, null);
            return;
        }
        
        // The single-pass loop lets the same-unit case break out before any geometry or model
        // update; otherwise the new unit's model is written into the element model at the end.
        do {
            // same
            if (unit == m_unit) {
                break;
            }
            
            // Update
            m_unit = unit;
            
            // contentScale
            {
                // Geometry is copied straight from the new unit, not combined with the current
                // element values as the init path does.
                float contentScale = DrAcUnit.contentScale(m_unit);
                if (contentScale != contentScale()) {
                    updateContentScale(contentScale);
                }
            }
            
            // angleInDegrees
            {
                float angleInDegrees = DrAcUnit.angleInDegrees(m_unit);
                if (angleInDegrees != angleInDegrees()) {
                    updateAngleInDegrees(angleInDegrees);
                }
            }
            
            // rect
            {
                // The frame path is built from the corners, so it is rebuilt only together with a
                // rect change.
                RectEx rect = DrAcUnit.rect(m_unit);
                if (! IOSUtil.CGRectEqualToRect(rect, rect())) {
                    updateRect(rect);
                    updateFramePath();
                }
            }
            
            // model
            saveUnitToModel(model(), m_unit);
        } while (false);
    }
    
    
    /** Unit ID - derived from Unit */
    public String unitId() {
        // Returns null when no unit is held, for example when init found no unit model.
        return m_unit != null ? DrAcUnit.unitId(m_unit) : null;
    }
    
    /** Focusable - derived from Unit */
    public boolean isFocusable() {
        // Without a unit the element reports itself as not focusable.
        return m_unit != null ? DrAcUnit.focusable(m_unit) : false;
    }
    
    
    // --------------------------------------------------------
    // Public override
    
    @Override
    public void setRect(RectEx rect) {
        // Direct rect assignment is refused and only logged; the rect follows the unit in setUnit
        // or changes through edits and variations.
        DrUtLogger.error(0, null);
    }
    
    
    // --------------------------------------------------------
    // Initializer
    
    /** Protected - Initialize with variation (impl) */
    @Override
    protected boolean initWithTranslate_(
                                float translateX, float translateY,
                                float scaleWidth, float scaleHeight,
                                boolean reverseX, boolean reverseY,
                                float angleInDegrees, float contentScale)
    {
        // The path is created before any unit work, so it exists even when no unit is built; in
        // that case it stays empty.
        m_framePath = Path.create();
        
        // Create unit from model
        if (model() != null) {
            // With no element model or no "u" property, m_unit stays null and init still returns
            // true.
            IModel unitModel = getUnitModelFromModel(model());
            if (unitModel != null) {
                m_unit = context().createUnitByModel(unitModel);
                if (m_unit != null) {
                    // contentScale
                    {
                        // The unit's stored scale is multiplied by the init scale, e.g. a unit
                        // scale of 2 with contentScale 1.5 gives 3.0.
                        float unitContentScale = DrAcUnit.contentScale(m_unit) * contentScale;
                        if (unitContentScale != contentScale()) {
                            updateContentScale(unitContentScale);
                        }
                    }
                    
                    // angleInDegrees
                    {
                        // The unit angle and the init rotation are summed, and the sum is passed
                        // through adjustDegree before it is compared with the current angle.
                        float unitAngleInDegrees = DrUtMathUtility.adjustDegree(
                                                        DrAcUnit.angleInDegrees(m_unit) + angleInDegrees);
                        if (unitAngleInDegrees != angleInDegrees()) {
                            updateAngleInDegrees(unitAngleInDegrees);
                        }
                    }
                    
                    // rect
                    {
                        // The origin is only translated, while width and height are only scaled.
                        // For example, unit rect (10,20,100,50) with translate (5,-5) and scale
                        // (2,1) becomes (15,15,200,50).
                        RectEx unitRect = DrAcUnit.rect(m_unit);
                        unitRect.x += translateX;
                        unitRect.y += translateY;
                        unitRect.width *= scaleWidth;
                        unitRect.height *= scaleHeight;
                        if (! IOSUtil.CGRectEqualToRect(unitRect, rect())) {
                            updateRect(unitRect);
                        }
                    }
                    
                    // Notify unit of any variation
                    if (translateX != 0.0f || translateY != 0.0f
                            || scaleWidth != 1.0f || scaleHeight != 1.0f
                            || angleInDegrees != 0.0f || contentScale != 1.0f) {
                        context().notifyUnit(m_unit, rect(), angleInRadians(), contentScale());
                    }
                } else {
                    // A stored unit model that the context could not turn into a unit is logged,
                    // and the element continues without a unit.
                    DrUtLogger.error(0, null);
                }
            }
        }
        
        if (m_unit != null) {
            updateFramePath();
        }
        
        return true;
    }
    
    
    // --------------------------------------------------------
    // Property
    
    /** Protected Class - Type */
    @Override
    protected DrElementType type_() {
        // Matches the type value that newEmptyUnitElementModelWithFamily writes under "T".
        return DrElementType.UNIT;
    }
    
    
    // --------------------------------------------------------
    // Protected, internal method
    
    /** Protected Class - Cover count */
    @Override
    protected int coverCount_() {
        // A unit element has exactly one cover, whose area is the element bounds.
        return 1;
    }
    
    /** Protected Class - Cover at index */
    @Override
    protected RectEx coverAtIndex_(int coverIndex) {
        return bounds();
    }
    
    
    /** Protected Class - Repaint highlight always (hook) */
    @Override
    protected boolean repaintHighlightAlways_() {
        return false;
    }
    
    
    /** Protected Class - Selectable (hook) */
    @Override
    protected boolean isSelectable_() {
        return true;
    }
    
    
    /** Protected Class - Movable (hook) */
    @Override
    protected boolean isMovable_() {
        return true;
    }
    
    
    /** Protected Class - Resizable (hook) */
    @Override
    protected boolean isResizable_() {
        return true;
    }
    
    
    /** Protected Class - Reversible (hook) */
    @Override
    protected boolean isReversible_() {
        return true;
    }
    
    
    /** Protected Class - Rotatable (hook) */
    @Override
    protected boolean isRotatable_() {
        return true;
    }
    
    
    /** Protected Class - Erasable (hook) */
    @Override
    protected boolean isErasable_() {
        return false;   // not erasable by eraser
    }
    
    
    
    /** Protected - Edit element with context (impl) */
    @Override
    protected boolean editWithContext_(DrEditContext editContext) {
        // The base class applies the edit first, so the frame path is rebuilt from the new
        // corners. Only an active unit is notified; an inactive one is brought in line on
        // activation if its rect differs.
        super.editWithContext_(editContext);
        
        // Update resources
        updateFramePath();
        
        if (isActive()) {
            context().notifyUnit(m_unit, rect(), angleInRadians(), contentScale());
        }
        
        return true;
    }
    
    
    /** Protected - Highlight element with context (impl) */
    @Override
    protected void highlightWithContext_(DrHighlightContext highlightContext) {
        super.highlightWithContext_(highlightContext);
    }
    
    
    /** Protected - Distance to point and segment (impl) */
    @Override
    protected float distanceToPoint_(PointF point, int coverIndex) {
        // Returns 0 when the point lies inside the filled frame; otherwise it returns the smallest
        // distance to the four frame edges. For example, with an axis-aligned frame from (0,0) to
        // (10,10), the point (13,4) is outside and its nearest edge is the right one, giving 3.
        float ret = Float.MAX_VALUE;
        
        do {
            if (m_framePath.fillContainsPoint(point)) {
                ret = 0.0f;
                break;
            }
            
            {
                float distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(
                                                        leftTop(),
                                                        rightTop(),
                                                        point);
                ret = Math.min(ret, distance);
            }
            
            {
                float distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(
                                                        rightTop(),
                                                        rightBottom(),
                                                        point);
                ret = Math.min(ret, distance);
            }
            
            {
                float distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(
                                                        rightBottom(),
                                                        leftBottom(),
                                                        point);
                ret = Math.min(ret, distance);
            }
            
            {
                float distance = DrUtPathUtility.getDistanceBetweenSegmentAndPoint(
                                                        leftBottom(),
                                                        leftTop(),
                                                        point);
                ret = Math.min(ret, distance);
            }
        } while (false);
        
        return ret;
    }
    
    
    @Override
    protected float distanceToSegment_(PointF segmentPoint1, PointF segmentPoint2, int coverIndex) {
        // Returns 0 if either endpoint lies inside the frame; otherwise it returns the minimum
        // segment-to-segment distance over the four edges, taken in the same corner order as the
        // frame path.
        float ret = Float.MAX_VALUE;
        
        do {
            if (m_framePath.fillContainsPoint(segmentPoint1)) {
                ret = 0.0f;
                break;
            }
            
            if (m_framePath.fillContainsPoint(segmentPoint2)) {
                ret = 0.0f;
                break;
            }
            
            {
                float distance = DrUtPathUtility.getDistanceBetweenSegments(
                                                        leftTop(),
                                                        rightTop(),
                                                        segmentPoint1,
                                                        segmentPoint2);
                ret = Math.min(ret, distance);
            }
            
            {
                float distance = DrUtPathUtility.getDistanceBetweenSegments(
                                                        rightTop(),
                                                        rightBottom(),
                                                        segmentPoint1,
                                                        segmentPoint2);
                ret = Math.min(ret, distance);
            }
            
            {
                float distance = DrUtPathUtility.getDistanceBetweenSegments(
                                                        rightBottom(),
                                                        leftBottom(),
                                                        segmentPoint1,
                                                        segmentPoint2);
                ret = Math.min(ret, distance);
            }
            
            {
                float distance = DrUtPathUtility.getDistanceBetweenSegments(
                                                        leftBottom(),
                                                        leftTop(),
                                                        segmentPoint1,
                                                        segmentPoint2);
                ret = Math.min(ret , distance);
            }
        } while (false);
        
        return ret;
    }
    
    
    /** Protected - Destroy (impl) */
    @Override
    protected void destroy_() {
        // Remove unit sprite
        if (DrAcSprite.parent(sprite()) != null) {
            // Children are cleared from the element's sprite only while that sprite is still
            // attached to a parent.
            DrAcSprite.removeChildren(sprite());
        }
        
        // Destroy unit
        if (m_unit != null) {
            // While deallocating, the context is not asked to destroy the unit, but the reference
            // is dropped in both cases.
            if (! isDeallocating()) {
                context().destroyUnit(m_unit);
            }
            m_unit = null;
        }
        
        // The path is released before the base class finishes its own teardown.
        m_framePath = null;
        
        // Super
        super.destroy_();
    }
    
    
    /** Protected - Repaint */
    @Override
    protected void repaint_() {
        // The unit's sprite is attached only if it is not already a child of this element's
        // sprite, so repeated repaints do not re-add it.
        if (m_unit != null) {
            Sprite sprite = DrAcUnit.sprite(m_unit);
            if (sprite != null) {
                if (DrAcSprite.parent(sprite) != sprite()) {
                    DrAcSprite.addChild(sprite, sprite());
                }
            }
        }
    }
    
    
    /** Protected - Activation changed */
    @Override
    protected void activate_() {
        // Super
        super.activate_();
        
        if (m_unit != null) {
            // check RectEx
            if (! IOSUtil.CGRectEqualToRect(rect(), DrAcUnit.rect(m_unit))) {
                context().notifyUnit(m_unit, rect(), angleInRadians(), contentScale());
            }
            context().registerUnit(m_unit);
        }
    }
    
    @Override
    protected void deactivate_() {
        if (m_unit != null) {
            // Unregistering happens before the base deactivation, the reverse of the order used in
            // activate_.
            context().unregisterUnit(m_unit);
        }
        
        // Super
        super.deactivate_();
    }
    

    
    /** Protected - Variation (impl) */
    @Override
    protected boolean applyVariationWithTranslate_(
                                float translateX, float translateY,
                                float scaleWidth, float scaleHeight,
                                boolean reverseX, boolean reverseY,
                                float angleInDegrees, float contentScale)
    {
        // Update resources
        updateFramePath();
        
        // The variation arguments are not read here; the frame path is rebuilt from the current
        // corners, and an active unit is told the current geometry.
        if (isActive()) {
            context().notifyUnit(m_unit, rect(), angleInRadians(), contentScale());
        }
        
        return true;
    }
    
    
    @Override
    protected RectEx highlightRectWithContext_(
                        DrHighlightContext highlightContext,
                        RectEx baseRect,
                        float baseAngleInRadians)
    {
        // Super
        return super.highlightRectWithContext_(highlightContext, baseRect, baseAngleInRadians);
    }
    
    
    /** Protected - Highlight StSimplePenStyle **/
    @Override
    protected DrStSimplePenStyle highlightFrameStyle_() {
        DrStSimplePenStyle ret = null;
        
        // The cast expects the context's default unit frame style to clone into a simple pen
        // style; the fill colors are then set to a single entry, the highlight base color.
        ret = (DrStSimplePenStyle) context().defaultUnitFrameStyle().cloneWithFamily(null);
        ret.setFillColors(IOSUtil.listWithObjects(new Integer[]{highlightBaseColor()}));
        
        return ret;
    }
    
    
    /** Protected - Highlight Frame Padding **/
    @Override
    protected float highlightFramePadding_() {
        // Padding comes from the context settings rather than being fixed per element.
        return context().settings().unitFramePadding;
    }
    
    
    // --------------------------------------------------------
    // Private property
    
    private NtUnitController m_unit;
    /**
     * Holds the closed corner quadrilateral used for hit-testing; it is null after destroy.
     */
    private Path m_framePath;
    
    
    // --------------------------------------------------------
    // Consts
    
    final public static String MODEL_PROPERTY_UNIT_MODEL = "u";
    
    
    // --------------------------------------------------------
    // Model methods
    
    public static boolean checkUnitElementModel(IModel unitElementModel) {
        // A model is valid only if it passes the rect-base element check and its stored type is
        // UNIT.
        boolean ret = true;
        
        do {
            // Super check
            if (! DrRectBaseElement.checkRectBaseElementModel(unitElementModel)) {
                ret = false;
                break;
            }
            // Type check
            if (! (DrElement.getTypeFromModel(unitElementModel) == DrElementType.UNIT)) {
                ret = false;
                break;
            }
            
        } while (false);
        
        return ret;
    }
    
    public static IModel getUnitModelFromModel(IModel unitElementModel) {
        IModel ret = null;
        
        if (unitElementModel != null) {
            // Returns the nested unit model stored under "u", or null when the element model is
            // null or has no such property.
            ret = DrAcModel.modelPropertyForName(MODEL_PROPERTY_UNIT_MODEL, unitElementModel);
        }
        
        return ret;
    }
    

    /**
     * Builds the rect-base model from the given family and stamps its type "T" as UNIT; it returns
     * null after logging if the base model cannot be created.
     */
    public static IModel newEmptyUnitElementModelWithFamily(IModel model) {
        IModel ret = null;
        
        do {
            // Base
            ret = DrRectBaseElement.newEmptyRectBaseElementModelWithFamily(model);
            if (ret == null) {
                DrUtLogger.error(0, null);
                break;
            }
            
            // Type
            DrAcModel.setIntPropertyForName("T", DrElementType.UNIT, ret);
            
        } while (false);
        
        return ret;
    }
    
    
    /**
     * The unit model serves both as the family for the new element model and as the value stored
     * under "u". A null or failing unit model logs code 0 and returns null, and a failed base
     * creation logs code 1.
     */
    public static IModel newUnitElementModelWithUnitModel(IModel unitModel) {
        IModel ret = null;
        
        // Model
        if (unitModel != null && DrAcModel.checkModel(unitModel)) {
            ret = newEmptyUnitElementModelWithFamily(unitModel);
            if (ret == null) {
                DrUtLogger.error(1, null);
                return null;
            }
            DrAcModel.setModelPropertyForName(MODEL_PROPERTY_UNIT_MODEL, unitModel, ret);
            
        } else {
            DrUtLogger.error(0, null);
        }
        
        return ret;
    }
    
    
    /**
     * A null family leaves the model null, so init finds no unit model and the element starts
     * without a unit.
     */
    public static DrUnitElement newUnitElementWithFamily(
                                        IModel family,
                                        DrModuleContext context,
                                        DrEditContext editContext) {
        IModel model = null;
        if (family != null) {
            model = newEmptyUnitElementModelWithFamily(family);
        }
        
        return (DrUnitElement) new DrUnitElement().initWithModel(model, context, editContext);
    }
    
    
    /** Private - Update framePath **/
    private void updateFramePath() {
        // FramePath
        m_framePath.reset();
        // The corners are visited in the same order the distance methods use, and close() joins
        // leftBottom back to leftTop so that fillContainsPoint sees a closed shape.
        m_framePath.moveTo(leftTop().x, leftTop().y);
        m_framePath.lineTo(rightTop().x, rightTop().y);
        m_framePath.lineTo(rightBottom().x, rightBottom().y);
        m_framePath.lineTo(leftBottom().x, leftBottom().y);
        m_framePath.close();
    }
    
    
    /**
     * With no model nothing is written. A missing unit or unit model removes "u", so no stale unit
     * model is left behind; otherwise the unit's current model is stored.
     */
    private static void saveUnitToModel(IModel model, NtUnitController unit) {
        do {
            // Model is required!
            if (model == null) {
                break;
            }
            if (unit == null || DrAcUnit.model(unit) == null) {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_UNIT_MODEL, model);
                break;
            }
            DrAcModel.setModelPropertyForName(MODEL_PROPERTY_UNIT_MODEL, DrAcUnit.model(unit), model);
        } while (false);
    }

}
