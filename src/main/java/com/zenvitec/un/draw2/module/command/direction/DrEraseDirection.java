/*
 * Records and replays stroke erasure as an undoable, saveable command that takes part in
 * collaboration. Callers queue ERASE records before execution. executeAndCreateReverseDirection_
 * then runs erase(): it clips each record's index intervals onto the live strokes it reaches,
 * replaces each hit stroke with sub strokes for the surviving pieces and, under REGISTER, logs ADD
 * and REMOVE records. A direction restored with only ADD/REMOVE records runs addRemove() instead,
 * which deletes one side and recreates the other. checkWhetherExecuteInternal gates every record
 * against the latest collaboration id registered per stroke, and the send hooks strip records out
 * of the model and restore them around a send.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.Matrix;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandExecutionType;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the records in three maps keyed by element id, and m_doErase picks which of erase() and
 * addRemove() a run performs. The instance is returned as its own reverse. After a
 * non-collaborating erase run the ERASE map is emptied, so saving and restoring the records
 * afterwards yields only the ADD and REMOVE records a registering run wrote, and restoreFromModel_
 * then switches the direction to add-remove mode.
 */
public class DrEraseDirection extends DrDirection
{
    /**
     * Queues an ERASE record for a live stroke. A rejected call only logs and returns: after
     * execution, for a null, inactive or non-erasable stroke, or for a null or empty interval
     * list. The list is kept by reference and is later read as flat start/end pairs, so it must
     * hold an even count. For example, [2, 5, 8, 9] erases indices 2..5 and 8..9.
     */
    public void eraseElement(DrStrokeElement eraseElement, List<Number> eraseIntervalArray_)
    {
        //check execute condition
        if( wasExecuted() ){
            DrUtLogger.error(0, null);
            return;
        }
        if( eraseElement == null ){
            DrUtLogger.error(1, null);
            return;
        }
        if( eraseElement.isActive() == false ){
            DrUtLogger.error(2, null);
            return;
        }
        if( eraseElement.isErasable() == false ){
            DrUtLogger.error(3, null);
            return;
        }
        if( eraseIntervalArray_ == null || eraseIntervalArray_.size() == 0 ){
            DrUtLogger.error(4, null);
            return;
        }

        //create erase internal
        DrEraseInternal internal = new DrEraseInternal();
        // The stroke's range, base id, pen style and transform/angle/scale are copied now. If the
        // stroke is replaced later, erase() still matches surviving pieces against these recorded
        // values.
        internal.setExecutionType(DrExecutionType.ERASE);
        internal.setElementId(eraseElement.uid());
        internal.setStrokeStartIndex(eraseElement.startIndex());
        internal.setStrokeEndIndex(eraseElement.endIndex());
        internal.setBaseStrokeId(eraseElement.baseStrokeId());
        internal.setPenStyle(eraseElement.penStyle());
        internal.setVariationWithTransform(eraseElement.transform(), eraseElement.angleInDegrees(), eraseElement.contentScale());
        // The map below is keyed by element id, so queuing the same element twice keeps only the
        // later record and its intervals.
        internal.setEraseIntervals(eraseIntervalArray_);

        //add a internal to map
        m_eraseInternalMap.put(internal.elementId(), internal);
    }

    /**
     * Does the same as eraseElement for a stroke described only by recorded values. erase() finds
     * the live strokes later through the base stroke id or the element id, so the element does not
     * have to exist now. A null id or pen style, negative indices, or a null or empty interval
     * list is rejected with a log. baseStrokeId_ may be null, and transform_ is passed on without
     * a null check.
     */
    public void eraseElementWithId(DrUtId eraseElementId_, double strokeStartIndex_, double strokeEndIndex_, DrUtId baseStrokeId_, DrStPenStyle penStyle_, Matrix transform_, float angleInDegrees_, float contentScale_, List<Number> eraseIntervalArray_)
    {
        //check execute condition
        if( wasExecuted() ){
            DrUtLogger.error(0, null);
            return;
        }
        if( eraseElementId_ == null ){
            DrUtLogger.error(1, null);
            return;
        }
        if( strokeStartIndex_ < 0 ){
            DrUtLogger.error(2, null);
            return;
        }
        if( strokeEndIndex_ < 0 ){
            DrUtLogger.error(3, null);
            return;
        }
        if( penStyle_ == null ){
            DrUtLogger.error(4, null);
            return;
        }
        if( eraseIntervalArray_ == null || eraseIntervalArray_.size() == 0 ){
            DrUtLogger.error(5, null);
            return;
        }

        //create erase internal
        DrEraseInternal internal = new DrEraseInternal();
        internal.setExecutionType(DrExecutionType.ERASE);
        internal.setElementId(eraseElementId_);
        internal.setStrokeStartIndex(strokeStartIndex_);
        internal.setStrokeEndIndex(strokeEndIndex_);
        internal.setBaseStrokeId(baseStrokeId_);
        internal.setPenStyle(penStyle_);
        internal.setVariationWithTransform(transform_, angleInDegrees_, contentScale_);
        internal.setEraseIntervals(eraseIntervalArray_);

        //add a internal to map
        m_eraseInternalMap.put(internal.elementId(), internal);
    }

    //##DivisionIdsMap
    private HashMap<DrUtId, HashSet<DrUtId>> m_divisionIdsMap;
    
    /**
     * Optional output, set by the caller. When it is non-null, erase() stores, for each original
     * stroke it removes after splitting, the ids of the sub strokes created from it. Strokes that
     * left no piece get no entry, and addRemove() never writes here.
     */
    public HashMap<DrUtId, HashSet<DrUtId>> divisionIdsMap()
    {
        return m_divisionIdsMap;
    }
    public void setDivisionIdsMap(HashMap<DrUtId, HashSet<DrUtId>> value)
    {
        m_divisionIdsMap = value;
    }

    //##AddedElementIds
    private HashSet<DrUtId> m_addedElementIds;
    
    /**
     * Optional output. When it is non-null, addRemove() adds the id of each element it recreates
     * from a record's element model. Strokes updated in place and sub strokes made by erase() are
     * not listed.
     */
    public HashSet<DrUtId> addedElementIds()
    {
        return m_addedElementIds;
    }
    public void setAddedElementIds(HashSet<DrUtId> value)
    {
        m_addedElementIds = value;
    }
    
    //##RemovedElementIds
    private HashSet<DrUtId> m_removedElementIds;
    
    /**
     * Optional output. In erase(), a removed original is listed only while its eraseWhole flag is
     * still true, and that flag turns false only when a sub stroke is recorded under REGISTER. So
     * under any other execution type, every removed original is listed. addRemove() lists every
     * element it destroys.
     */
    public HashSet<DrUtId> removedElementIds()
    {
        return m_removedElementIds;
    }
    public void setRemovedElementIds(HashSet<DrUtId> value)
    {
        m_removedElementIds = value;
    }

    //DrDirection overrides
    //entry
    protected boolean init_()
    {
        //do erase
        m_doErase = true;
        
        //create map
        m_eraseInternalMap = new HashMap<DrUtId, DrEraseInternal>();
        // The direction starts in erase mode with fresh, empty record containers;
        // restoreFromModel_ may switch it to add-remove mode later. The send-time lists and the
        // execute-flag map are created lazily instead. The three optional output collections stay
        // null unless the caller sets them.
        m_addInternalMap = new HashMap<DrUtId, DrEraseInternal>();
        m_removeInternalMap = new HashMap<DrUtId, DrEraseInternal>();
        m_addElementIds = new ArrayList<DrUtId>();
        m_removeElementIds = new ArrayList<DrUtId>();
        m_selectionMap = new HashMap<DrUtId, DrSelection>();
        
        return true;
    }
    
    protected DrDirectionType type_()
    {
        return DrDirectionType.ERASE;
    }
    
    /**
     * The reverse is this same instance, as the returns of executeAndCreateReverseDirection_ show.
     */
    protected boolean hasReverse_()
    {
        return true;
    }

    protected boolean canSave_()
    {
        return true;
    }
    
    /**
     * Runs one pass in the mode chosen by m_doErase and returns itself as the reverse whenever one
     * is requested, even when there was nothing to do. Both passes only collect the selections
     * they touch in m_selectionMap. Those selections are refreshed here, after all element
     * changes, so each is updated once.
     */
    protected DrDirection executeAndCreateReverseDirection_(boolean needsReverseCommand_)
    {
        if( m_doErase ){
            //return if erase map is empty
            if( m_eraseInternalMap.size() == 0 ){
                // An empty queue still yields the reverse, and no element or selection work
                // happens.
                return needsReverseCommand_? this : null;
            }
            
            //erase
            erase();
        }
        else{
            //return if add-remove map is empty
            if( m_addInternalMap.size() == 0 && m_removeInternalMap.size() == 0 ){
                return needsReverseCommand_? this : null;
            }
        
            //add-remove
            addRemove();
        }
        

        //complete
        if( m_selectionMap.size() > 0 ){
            //get
            DrSelectionManager selectionManager = context().selectionManager();

            //update selection
            for( DrSelection selection : m_selectionMap.values() ){
                // Selections being edited are not refreshed; the clear below still drops them, so
                // this command never refreshes them later.
                if( selection.isEditing() ){
                    continue;
                }

                //update selection
                selectionManager.updateSelection(selection);
            }
            m_selectionMap.clear();
        }
        
        //release
        if( m_doErase && context().isCollaborating() == false ){
            // After a non-collaborating run the ERASE records are dropped, so a repeated run
            // returns early at the empty-map check. While collaborating they are kept, so
            // saveToModel_ still writes them.
            m_eraseInternalMap.clear();
        }
        
        return needsReverseCommand_? this : null;
    }

    /**
     * Rebuilds the record containers from the child models of model. The model itself is kept in
     * m_model so that addRemove() can rewrite records later. ADD and REMOVE ids also go to ordered
     * lists in child order; a duplicate id overwrites its map entry but appears twice in the list.
     * Any ERASE child puts the direction in erase mode. If ADD/REMOVE children are also present,
     * an error is logged and they are not replayed by a run.
     */
    protected boolean restoreFromModel_(IModel model)
    {
        //save model
        m_model = model;

        //create internal
        IModel modelTmp = DrAcModel.firstChild(model);
        
        while(modelTmp != null){
            //create
            DrEraseInternal eraseInternal = new DrEraseInternal();
            
            //restore
            eraseInternal.restoreFromModel(modelTmp);
            
            //check element id
            if( eraseInternal.elementId() == null ){
                DrUtLogger.error(0, null);
                // The next sibling must be fetched before continuing, or the loop would revisit
                // the same child forever.
                modelTmp = DrAcModel.nextSibling(modelTmp);
                continue;
            }
        
            //classify
            switch(eraseInternal.executionType()) {
                case ERASE:
                    // ERASE records are kept only in the map, so their relative order is not
                    // preserved.
                    m_eraseInternalMap.put(eraseInternal.elementId(), eraseInternal);
                    break;
                    
                case ADD:
                    m_addInternalMap.put(eraseInternal.elementId(), eraseInternal);
                    m_addElementIds.add(eraseInternal.elementId());
                    break;
                    
                case REMOVE:
                    m_removeInternalMap.put(eraseInternal.elementId(), eraseInternal);
                    m_removeElementIds.add(eraseInternal.elementId());
                    break;
                    
                default:
                    DrUtLogger.error(1, null);
                    break;
            }
            
            //increment
            modelTmp = DrAcModel.nextSibling(modelTmp);
        }
        
        // m_doErase is decided only after every child has been classified, since any ERASE child
        // anywhere in the list switches the mode.
        if( m_eraseInternalMap.size() > 0 ){
            m_doErase = true;
            
            if( m_addElementIds.size() + m_removeElementIds.size() > 0 ){
                DrUtLogger.error(2, null);
            }
        }
        else{
            m_doErase = false;
        }
        
        return true;
    }

    /**
     * Writes each record as a new child of type "i": first the ADD records in list order, then the
     * REMOVE records in list order, then the ERASE records in HashMap iteration order, which is
     * undefined. Ids listed without a map entry are logged and skipped. Each record writes only
     * the fields it holds, so restoring gives back the same record kinds.
     */
    protected boolean saveToModel_(IModel model)
    {
        //add internal
        for(DrUtId id: m_addElementIds){
            //get internal
            DrEraseInternal internal = m_addInternalMap.get(id);
            if( internal == null ){
                DrUtLogger.error(0, DrUtIdGenerator.stringFromId(id));
                continue;
            }
            
            //create model
            IModel modelTmp = DrAcModel.newModelWithType("i", model);
            
            //save
            internal.saveToModel(modelTmp);
            
            //add
            DrAcModel.addChild(modelTmp, model);
        }
        
        //remove internal
        for(DrUtId id: m_removeElementIds){
            //get internal
            DrEraseInternal internal = m_removeInternalMap.get(id);
            if( internal == null ){
                DrUtLogger.error(1, DrUtIdGenerator.stringFromId(id));
                continue;
            }
            
            //create model
            IModel modelTmp = DrAcModel.newModelWithType("i", model);
            
            //save
            internal.saveToModel(modelTmp);
            
            //add
            DrAcModel.addChild(modelTmp, model);
        }

        //erase internal
        for(DrEraseInternal internal : m_eraseInternalMap.values()){
            //create model
            IModel modelTmp = DrAcModel.newModelWithType("i", model);
            
            //save
            internal.saveToModel(modelTmp);
            
            //add
            DrAcModel.addChild(modelTmp, model);
        }

        return true;
    }

    /**
     * Clears and drops every container the direction created. The three optional outputs are set
     * to null without being cleared, so the caller's collections keep their contents.
     */
    protected void destroy_()
    {
        //release map
        if( m_eraseInternalMap != null ){
            m_eraseInternalMap.clear();
            m_eraseInternalMap = null;
        }
        
        if( m_addInternalMap != null ){
            m_addInternalMap.clear();
            m_addInternalMap = null;
        }
        
        if( m_removeInternalMap != null ){
            m_removeInternalMap.clear();
            m_removeInternalMap = null;
        }
        
        if( m_addElementIds != null ){
            m_addElementIds.clear();
            m_addElementIds = null;
        }
        
        if( m_removeElementIds != null ){
            m_removeElementIds.clear();
            m_removeElementIds = null;
        }
        
        if( m_selectionMap != null ){
            m_selectionMap.clear();
            m_selectionMap = null;
        }

        if( m_internalModels != null ){
            m_internalModels.clear();
            m_internalModels = null;
        }
        
        if( m_executeFlagMap != null ){
            m_executeFlagMap.clear();
            m_executeFlagMap = null;
        }
        
        //set null
        m_divisionIdsMap = null;
        m_addedElementIds = null;
        m_removedElementIds = null;
    }

    //internal type
    private static enum DrExecutionType
    {
        /**
         * ERASE records carry intervals to cut; ADD records describe sub strokes a registering
         * erase created, and REMOVE records the strokes it removed. Only ADD and REMOVE are stored
         * in the execution-type property; ERASE is stored as the property's absence and is also
         * the default when reading.
         */
        ERASE,
        ADD,
        REMOVE,
    }

    //erase internal
    private static class DrEraseInternal
    {
        //model
        IModel m_model;
        /**
         * A single record of any kind. model holds the child model the record was restored from or
         * saved into, and addRemove() patches that model field by field. ERASE records use the pen
         * style, variation and intervals; ADD and REMOVE records use the element model, order,
         * groups and eraseWhole. All kinds use the id, the index range and the base stroke id.
         */
        IModel model(){ return m_model; }
        void setModel(IModel value) { m_model = value; }

        //type
        private DrExecutionType m_executionType = DrExecutionType.ERASE;
        /**
         * Defaults to ERASE, so a record built without a type, or read from a model without the
         * property, is an erase record.
         */
        DrExecutionType executionType() { return m_executionType; }
        void setExecutionType(DrExecutionType value) { m_executionType = value; }

        //element id
        DrUtId m_elementId;
        /**
         * The key in the direction's maps. For ERASE it names the erased element; for ADD/REMOVE
         * it names the created or removed stroke, which addRemove() may replace with the id of the
         * element actually found.
         */
        DrUtId elementId() { return m_elementId; }
        void setElementId(DrUtId value) { m_elementId = value; }

        //element model
        IModel m_elementModel;
        /**
         * The full serialized stroke. addRemove() recreates the element from it and also reads the
         * transform, angle, scale and pen style model out of it when updating a stroke in place.
         */
        IModel elementModel() { return m_elementModel; }
        void setElementModel(IModel value) { m_elementModel = value; }
        
        //element order
        int m_elementOrder = -1;
        /**
         * -1 means no order. saveElementOrderToModel omits negative values, so a restore without
         * the property keeps -1. Only the in-place path of addRemove() clamps an out-of-range
         * order to the last one.
         */
        int elementOrder() { return m_elementOrder; }
        void setElementOrder(int value) { m_elementOrder = value; }
        
        //groups
        ArrayList<DrUtId> m_groups;
        /**
         * Group ids the stroke belonged to, or null when it had none. erase() stores one shared
         * list object on every ADD and REMOVE record made for the same original stroke.
         */
        ArrayList<DrUtId> groups() { return m_groups; }
        void setGroups(ArrayList<DrUtId> value) { m_groups = value; }
        
        //(strokeStartIndex, strokeEndIndex)
        private double m_strokeStartIndex = -1.0;
        /**
         * The span of point indices in the base stroke that the record covers. -1 marks unset, and
         * both save methods omit negative values, so a restore falls back to -1. erase() matches
         * surviving pieces against this range, and addRemove() uses it to find overlapping live
         * strokes.
         */
        private double m_strokeEndIndex = -1.0;
        
        double strokeStartIndex() { return m_strokeStartIndex; }
        void setStrokeStartIndex(double value) { m_strokeStartIndex = value; }
        
        double strokeEndIndex() { return m_strokeEndIndex; }
        void setStrokeEndIndex(double value) { m_strokeEndIndex = value; }
        
        private DrUtId m_baseStrokeId;
        /**
         * Id of the stroke the recorded range indexes into. When it is null, the element id takes
         * its place both for locating live strokes and as the collaboration target.
         */
        DrUtId baseStrokeId() { return m_baseStrokeId; }
        void setBaseStrokeId(DrUtId value) { m_baseStrokeId = value; }
        
        //pen style
        private DrStPenStyle m_penStyle;
        private IModel m_penStyleModel;
        
        DrStPenStyle penStyle() { return m_penStyle; }
        /**
         * Also captures the style's model so it can be saved; passing null leaves the earlier
         * model in place. A restored record has only the model, and erase() resolves the style
         * from it on first use and stores the result here.
         */
        void setPenStyle(DrStPenStyle value)
        {
            m_penStyle = value;
            if(value != null){
                m_penStyleModel = value.model();
            }
        }
        
        IModel penStyleModel() { return m_penStyleModel; }
        void setPenStyleModel(IModel value) { m_penStyleModel = value; }
        
        //variation
        private List<Number> m_variation;
        /**
         * The identity transform, angle 0 and scale 1 are the values used when a record carries no
         * valid variation.
         */
        private Matrix m_transform = IOSUtil.CGAffineTransformIdentity;
        private float m_angleInDegrees = 0;
        private float m_contentScale = 1;

        List<Number> variation() { return m_variation; }
        /**
         * Accepts only an 8-number list laid out as a, b, c, d, tx, ty, angle in degrees and
         * content scale. For example, [1, 0, 0, 1, 10, 20, 45, 2] gives a transform with tx 10 and
         * ty 20, angle 45 and scale 2. Any other length is logged and leaves all four fields
         * unchanged.
         */
        void setVariation(List<Number> value)
        {
            if( value != null && value.size() == 8 ){
                m_variation = value;
                m_transform = IOSUtil.CGAffineTransformMake(value.get(0).floatValue(), value.get(1).floatValue(),
                                                            value.get(2).floatValue(), value.get(3).floatValue(),
                                                            value.get(4).floatValue(), value.get(5).floatValue());
                m_angleInDegrees = value.get(6).floatValue();
                m_contentScale = value.get(7).floatValue();
            }
            else{
                DrUtLogger.error(0, null);
            }
        }
        
        Matrix transform() { return m_transform; }
        float angleInDegrees() { return m_angleInDegrees; }
        float contentScale() { return m_contentScale; }
        
        /**
         * Keeps the three values and rebuilds the 8-number variation list in the layout
         * setVariation and restoreFromModel read. Saving and then restoring therefore gives back
         * the same transform, angle and scale, as floats.
         */
        void setVariationWithTransform(Matrix transform, float angleInDegrees, float contentScale)
        {
            m_transform = transform;
            m_angleInDegrees = angleInDegrees;
            m_contentScale = contentScale;
            
            IOSUtil.CGAffineTransform transform_ = new IOSUtil.CGAffineTransform(transform);
            m_variation = IOSUtil.listWithObjects(new Number[]{transform_.a, transform_.b, transform_.c, transform_.d,
                                                  transform_.tx, transform_.ty, angleInDegrees, contentScale});
        }

        //erase intervals
        private List<Number> m_eraseIntervals;
        /**
         * Flat start/end pairs of point indices to erase, read two at a time by erase(). This must
         * not be null for an ERASE record that reaches a live stroke.
         */
        List<Number> eraseIntervals() { return m_eraseIntervals; }
        void setEraseIntervals(List<Number> value) { m_eraseIntervals = value; }
        
        //erase whole
        private boolean m_eraseWhole = false;
        /**
         * Set on a REMOVE record when the registering erase left no recorded sub stroke of that
         * stroke. The send hooks use it to keep such records in the model being sent.
         */
        boolean eraseWhole() { return m_eraseWhole; }
        void setEraseWhole(boolean value) { m_eraseWhole = value; }
        
        //entry
        void restoreFromModel(IModel model)
        {
            //model
            m_model = model;
            
            //type
            m_executionType = DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ERASE, model);
            
            //element id
            m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
            
            //target point index
            m_strokeStartIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
            // Reads the fields common to all kinds first, using the current defaults as fallbacks,
            // and then only the fields of the record's own kind. The pen style object itself is
            // not restored, only its model. A variation of any length other than 8 is kept as read
            // but leaves the default transform, angle and scale in place.
            m_strokeEndIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
            m_baseStrokeId = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
            
            if( m_executionType == DrExecutionType.ERASE ){
                //pen style
                m_penStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PEN_STYLE_MODEL, model);
                
                //variation
                m_variation = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_VARIATION, model);
                if( m_variation != null && m_variation.size() == 8 ){
                    m_transform = IOSUtil.CGAffineTransformMake(m_variation.get(0).floatValue(), m_variation.get(1).floatValue(),
                                                                m_variation.get(2).floatValue(), m_variation.get(3).floatValue(),
                                                                m_variation.get(4).floatValue(), m_variation.get(5).floatValue());
                    m_angleInDegrees = m_variation.get(6).floatValue();
                    m_contentScale = m_variation.get(7).floatValue();
                }
                
                //erase intervals
                m_eraseIntervals = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_ERASE_INTERVALS, model);
            }
            else{
                //element model
                m_elementModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, model);
                
                //element order
                m_elementOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, m_elementOrder, model);
                
                //groups
                List<String> stringArray = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_GROUPS, model);
                // A missing or empty group array leaves m_groups null, matching saveGroupsToModel,
                // which omits empty lists. Id strings that fail to parse are logged and dropped.
                if( stringArray != null && stringArray.size() > 0 ){
                    //create array
                    ArrayList<DrUtId> groups = new ArrayList<DrUtId>(stringArray.size());
                    
                    //read
                    for(String groupIdString : stringArray){
                        //create id
                        DrUtId id = DrUtIdGenerator.idFromString(groupIdString);
                        
                        //add
                        if( id != null ){
                            groups.add(id);
                        }
                        else{
                            DrUtLogger.error(0, groupIdString);
                        }
                    }
                    
                    //set
                    m_groups = groups;
                }
                
                //erase whole
                m_eraseWhole = DrAcModel.boolPropertyForName(MODEL_PROPERTY_ERASE_WHOLE, m_eraseWhole, model);
            }
        }

        /**
         * Writes every field regardless of record kind. Each save method removes the property when
         * its value is null, empty, negative or the default, so fields that do not apply to the
         * kind are absent and a restore falls back to the defaults. addRemove() also calls the
         * single-field methods on their own to patch a stored record.
         */
        void saveToModel(IModel model)
        {
            //type
            saveExecutionTypeToModel(model);
            
            //element id
            saveElementIdToModel(model);
            
            //element model
            saveElementModelToModel(model);
            
            //element order
            saveElementOrderToModel(model);
            
            //groups
            saveGroupsToModel(model);

            //target point index
            saveStrokeStartIndexToModel(model);
            saveStrokeEndIndexToModel(model);
            
            //base stroke id
            saveBaseStrokeIdToModel(model);
            
            //pen style
            savePenStyleModelToModel(model);
            
            //variation
            saveVariationToModel(model);
            
            //erase intervals
            saveEraseIntervalsToModel(model);
            
            //erase whole
            saveEraseWholeToModel(model);
        }

        /**
         * ERASE is written as the absence of the property, which restoreFromModel and
         * getExecutionTypeFromModel both read back as ERASE.
         */
        void saveExecutionTypeToModel(IModel model)
        {
            switch (m_executionType) {
                case ERASE:
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, model);
                    break;
                
                case ADD:
                    DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, model);
                    break;
                
                case REMOVE:
                    DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, model);
                    break;

                default:
                    break;
            }
        }
        
        void saveElementIdToModel(IModel model)
        {
            if(m_elementId != null){
                DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
            }
        }
        
        void saveElementModelToModel(IModel model)
        {
            if(m_elementModel != null){
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, m_elementModel, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, model);
            }
        }
        
        void saveElementOrderToModel(IModel model)
        {
            // An order of 0 is written; only the negative unset marker is omitted.
            if( m_elementOrder >= 0 ){
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, m_elementOrder, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, model);
            }
        }

        void saveGroupsToModel(IModel model)
        {
            // Ids that fail to convert are logged and left out, so the stored list can be shorter
            // than m_groups. An empty or null m_groups is stored as absent.
            if( m_groups != null && m_groups.size() > 0 ){
                //create array
                ArrayList<String> stringArray = new ArrayList<String>(m_groups.size());
            
                //create
                for(DrUtId groupId : m_groups){
                    //string
                    String string = DrUtIdGenerator.stringFromId(groupId);
                    
                    //add
                    if( string != null ){
                        stringArray.add(string);
                    }
                    else{
                        DrUtLogger.error(0, null);
                    }
                }
                
                //set property
                DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_GROUPS, stringArray, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_GROUPS, model);
            }
        }
        
        void saveStrokeStartIndexToModel(IModel model)
        {
            // A start index of 0 is written; only the -1 unset marker is omitted. The end index
            // below follows the same rule.
            if( m_strokeStartIndex >= 0 ){
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
            }
        }

        void saveStrokeEndIndexToModel(IModel model)
        {
            if( m_strokeEndIndex >= 0 ){
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
            }
        }

        void saveBaseStrokeIdToModel(IModel model)
        {
            if(m_baseStrokeId != null){
                DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, m_baseStrokeId, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
            }
        }

        void savePenStyleModelToModel(IModel model)
        {
            if(m_penStyleModel != null){
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PEN_STYLE_MODEL, m_penStyleModel, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PEN_STYLE_MODEL, model);
            }
        }

        void saveVariationToModel(IModel model)
        {
            // Any non-empty list is written without a length check, but restoreFromModel applies
            // only lists of exactly 8 numbers.
            if( m_variation != null && m_variation.size() > 0 ){
                DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_VARIATION, m_variation, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_VARIATION, model);
            }
        }
        
        void saveEraseIntervalsToModel(IModel model)
        {
            if( m_eraseIntervals != null && m_eraseIntervals.size() > 0 ){
                DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_ERASE_INTERVALS, m_eraseIntervals, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ERASE_INTERVALS, model);
            }
        }
        
        void saveEraseWholeToModel(IModel model)
        {
            // Only true is stored; false is stored as absence, matching the false default of
            // getEraseWholeFromModel.
            if( m_eraseWhole ){
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_ERASE_WHOLE, true, model);
            }
            else{
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ERASE_WHOLE, model);
            }
        }

        /**
         * These static readers let the send hooks inspect a child model without building a record.
         * They use the same keys and defaults as restoreFromModel.
         */
        static DrExecutionType getExecutionTypeFromModel(IModel model_)
        {
            return DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ERASE, model_);
        }
        
        static DrUtId getElementIdFromModel(IModel model_)
        {
            return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model_);
        }
        
        static DrUtId getBaseStrokeIdFromModel(IModel model_)
        {
            return DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model_);
        }
        
        static boolean getEraseWholeFromModel(IModel model_)
        {
            return DrAcModel.boolPropertyForName(MODEL_PROPERTY_ERASE_WHOLE, false, model_);
        }
    }

    /**
     * Applies all ERASE records in two passes. The first pass collects, for each live stroke, the
     * clipped erase intervals in a DrEraseContext and the ids of the records that hit it. The
     * second pass walks the hit strokes by element order, asks the context for the surviving
     * pieces, inserts a sub stroke for each piece just below the original, then removes the
     * original. Under REGISTER it also writes ADD records for the sub strokes and a REMOVE record
     * per original, which addRemove() replays.
     */
    private void erase()
    {
        //get
        DrElementManager elementManager = context().elementManager();
        DrInIntervalManager intervalManager = context().intervalManager();
        DrGrGroupManager groupManager = context().groupManager();
        DrStStyleManager styleManager = context().styleManager();
        DrSelectionManager selectionManager = context().selectionManager();
        
        //check register
        boolean register = (executionType() == DrCommandExecutionType.REGISTER);
        
        //create set
        HashSet<DrUtId> targetSet = new HashSet<DrUtId>();

        //create erase context
        DrEraseContext eraseContext = new DrEraseContext();
        
        //intersections map
        HashMap<DrUtId, ArrayList<DrUtId>> intersectionsMap = new HashMap<DrUtId, ArrayList<DrUtId>>();
        
        //create target strokes from intervals
        Iterator<DrEraseInternal> internalItr = m_eraseInternalMap.values().iterator();
        // Records that fail the collaboration check are skipped. The decision is cached per target
        // stroke, so every record for that stroke gets the same answer.
        while (internalItr.hasNext()) {
            //get erase internal
            DrEraseInternal internal = internalItr.next();
            
            //check whether or not to execute internal
            if( checkWhetherExecuteInternal(internal) == false ){
                continue;
            }
            
            //create stroke array
            List<DrUtId> strokeIds = null;
            // If the base stroke still exists as a single element, it is the only candidate;
            // otherwise the interval manager reports the stroke ids for that base within the
            // recorded range. Without a base id, the element itself is used, or, if it is gone,
            // the strokes the interval manager lists under the element id.
            if( internal.baseStrokeId() != null ){
                if( elementManager.getElementById(internal.baseStrokeId()) != null ){
                    strokeIds = IOSUtil.listWithObjects(internal.baseStrokeId());
                }
                else{
                    strokeIds = intervalManager.getIntervalsIntersectingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
                }
            }
            else{
                if( elementManager.getElementById(internal.elementId()) != null ){
                    strokeIds = IOSUtil.listWithObjects(internal.elementId());
                }
                else{
                    strokeIds = intervalManager.getIntervalsInGroup(internal.elementId());
                }
            }
            
            // No live stroke matches, so the record has no effect in this run.
            if( strokeIds == null || strokeIds.size() == 0 ){
                continue;
            }
            
            //add erase interval
            Iterator<DrUtId> strokeItr = strokeIds.iterator();
            while(strokeItr.hasNext()){
                //get stroke id
                DrUtId strokeId = strokeItr.next();
                
                //get stroke
                DrStrokeElement stroke = (DrStrokeElement)elementManager.getElementById(strokeId);
                // A listed id with no element is logged and skipped.
                if( stroke == null ){
                    DrUtLogger.error(0, null);
                    continue;
                }
                
                //flag
                boolean addTarget = false;
                
                //loop
                for(int index=0; index<internal.eraseIntervals().size();){
                    //start & end
                    double start = internal.eraseIntervals().get(index++).doubleValue();
                    // Each pair is clipped to the stroke's own range before it is stored. For a
                    // stroke covering 10..20: (5, 12) becomes (10, 12), (15, 30) becomes (15, 20),
                    // (5, 30) becomes (10, 20), and (2, 8) and (25, 30) are dropped. Touching one
                    // end still counts, so (5, 10) stores (10, 10).
                    double end = internal.eraseIntervals().get(index++).doubleValue();
                    
                    //check point index
                    if( start <= stroke.startIndex() ){
                        if( start == stroke.startIndex() ){
                            if( end < stroke.endIndex() ){
                                eraseContext.addEraseInterval(start, end, strokeId);
                            }
                            else{
                                eraseContext.addEraseInterval(start, stroke.endIndex(), strokeId);
                            }
                            
                            //add target
                            addTarget = true;
                        }
                        else{
                            // A pair starting before the stroke is kept only if it reaches the
                            // stroke's start, which then replaces the pair's start.
                            if( end >= stroke.startIndex() ){
                                if( end < stroke.endIndex() ){
                                    eraseContext.addEraseInterval(stroke.startIndex(), end, strokeId);
                                }
                                else{
                                    eraseContext.addEraseInterval(stroke.startIndex(), stroke.endIndex(), strokeId);
                                }
                                
                                //add target
                                addTarget = true;
                            }
                        }
                    }
                    else if( start <= stroke.endIndex() ){
                        // A pair starting inside the stroke keeps its start, and its end is capped
                        // at the stroke's end.
                        if( end < stroke.endIndex() ){
                            eraseContext.addEraseInterval(start, end, strokeId);
                        }
                        else{
                            eraseContext.addEraseInterval(start, stroke.endIndex(), strokeId);
                        }
                        
                        //add target
                        addTarget = true;
                    }
                }
                
                // A stroke hit by at least one pair becomes a target. The record's id is appended
                // in visiting order so that later pieces can find the records that touched this
                // stroke.
                if( addTarget ){
                    targetSet.add(strokeId);
                    
                    //add intersection
                    ArrayList<DrUtId> intersections = intersectionsMap.get(strokeId);
                    if( intersections == null ){
                        intersections = new ArrayList<DrUtId>();
                        intersectionsMap.put(strokeId, intersections);
                    }
                    intersections.add(internal.elementId());
                }
            }
        }
        
        //check the number of target strokes
        if( targetSet.size() == 0 ){
            // No stroke was hit, so nothing is modified, no ADD or REMOVE records are written and
            // the selection map stays empty.
            return;
        }
        
        //get target orders
        List<Integer> targetOrders = elementManager.getSortedElementOrdersByAscending(true, targetSet);
        
        //shift of element orders caused by added sub strokes and removed strokes
        int orderGap = 0;
        
        //create sub strokes
        Iterator<Integer> orderItr = targetOrders.iterator();
        // orderGap tracks how far later targets have moved: each inserted sub stroke adds one and
        // each removed original subtracts one, so targetOrder + orderGap is the current order when
        // targets come lowest first. Example: targets are at 3 and 7. Splitting the first inserts
        // two pieces at 3 and 4 (gap 2); removing the original brings the gap to 1; the second
        // target is then read at 8.
        while(orderItr.hasNext()){
            //get stroke
            int targetOrder = orderItr.next().intValue();
            int elementOrder = targetOrder+orderGap;
            DrStrokeElement targetStroke = (DrStrokeElement)elementManager.getElementByOrder(elementOrder);
            // A missing or unexpected element at the computed order is logged and skipped, and
            // orderGap is left unchanged for it.
            if( targetStroke == null ){
                DrUtLogger.error(1, null);
                continue;
            }
            
            //intersections
            ArrayList<DrUtId> intersections = intersectionsMap.get(targetStroke.uid());
            if( intersections == null || intersections.size() == 0 ){
                DrUtLogger.error(2, null);
                continue;
            }
            
            //get complement index arrays
            List<Number> complement = eraseContext.getComplementsOfStroke(targetStroke.uid(), targetStroke.startIndex(),  targetStroke.endIndex());
            
            //groups
            Set<DrUtId> tmpSet = groupManager.getGroupsContainingMember(targetStroke.uid(), false, false);
            // The stroke's groups are snapshotted as a list, or null when none are reported. The
            // sub strokes join the same groups.
            ArrayList<DrUtId> groups = (tmpSet != null) ? new ArrayList<DrUtId>(tmpSet) : null;
            
            //remove flag
            boolean remove = true;
            
            //erase whole flag
            boolean eraseWhole = true;
            
            //selection
            DrSelection selection = selectionManager.getSelectionContainsElement(targetStroke);
            int selectionElementOrder = -1;
            // Pieces take the original's place in its selection, inserted from the original's
            // position onward, or appended when that position is not found.
            if( selection != null ){
                selectionElementOrder = selection.getOrderOfElement(targetStroke);
                if( selectionElementOrder < 0 ){
                    selectionElementOrder = selection.elementCount();
                }
            }
            
            //update selection
            boolean updateSelection = true;
            
            //insertion order
            int insertionOrder = elementOrder;
            
            //divisionIds
            HashSet<DrUtId> divisionIds = null;
            // A fresh id set is created for each target, but only when the caller supplied
            // m_divisionIdsMap; the removal step below relies on it being non-null in that case.
            if( m_divisionIdsMap != null ){
                divisionIds =new HashSet<DrUtId>();
            }
            
            //loop
            for(int index=0; index<complement.size();){
                //get indices
                double start = complement.get(index++).doubleValue();
                // The complement holds the surviving pieces as flat start/end pairs; a zero-length
                // piece such as (12, 12) is skipped.
                double end = complement.get(index++).doubleValue();
                
                //check
                if( start == end ){
                    continue;
                }
                
                //pen style
                DrStPenStyle penStyle = null;
                
                //transform, angle in degrees, content scale
                Matrix transform = IOSUtil.CGAffineTransformIdentity;
                // These defaults apply when no record's range overlaps the piece; they are then
                // compared with the stroke's own values below.
                float angleInDegrees = 0;
                float contentScale = 1;
                
                // Records are tried newest first and the loop stops at the first whose range
                // overlaps the piece. A piece covered by several records therefore takes the pen
                // style and variation of the record appended last.
                Iterator<DrUtId> intersectionItr = IOSUtil.reversedList(intersections).iterator();
                while(intersectionItr.hasNext()){
                    //get erase internal
                    DrEraseInternal internal = m_eraseInternalMap.get(intersectionItr.next());
                    if( internal == null ){
                        DrUtLogger.error(3, null);
                        continue;
                    }
                    
                    //check
                    if( start > internal.strokeEndIndex() ||
                        end < internal.strokeStartIndex() ){
                        // Overlap is inclusive here, so a piece (20, 25) still matches a record
                        // covering 10..20.
                        continue;
                    }
                    
                    //pen style
                    penStyle = internal.penStyle();
                    // A record restored from a model has no pen style object yet, so the style is
                    // resolved from the stored style model. The style manager's instance for that
                    // model is reused if there is one; otherwise a new style is restored from the
                    // model and its uid cleared.
                    if( penStyle == null ){
                        //pen style model
                        if( internal.penStyleModel() != null ){
                            if( DrStPenStyle.checkPenStyleModel(internal.penStyleModel()) ){
                                //get pen style
                                penStyle = (DrStPenStyle)styleManager.getStyleByModel(internal.penStyleModel());
                                
                                if( penStyle == null ){
                                    //create pen style
                                    penStyle = (DrStPenStyle)DrStStyle.restoreStyleFromModel(internal.penStyleModel());
                                    
                                    //reset id
                                    if( penStyle != null ){
                                        penStyle.setUid(null);
                                    }
                                }
                                
                                //save
                                internal.setPenStyle(penStyle);
                                
                                // A resolved style is stored on the record, so later pieces skip
                                // the lookup. A null result falls back to the target stroke's
                                // style for this piece, and the next piece tries again.
                                if( penStyle == null ){
                                    DrUtLogger.error(4, null);
                                    penStyle = targetStroke.penStyle();
                                }
                            }
                            else{
                                DrUtLogger.error(5, null);
                                penStyle = targetStroke.penStyle();
                            }
                        }
                        else{
                            DrUtLogger.error(5, null);
                            penStyle = targetStroke.penStyle();
                        }
                    }
                    
                    //transform
                    transform = internal.transform();
                    //angle in degrees
                    angleInDegrees = internal.angleInDegrees();
                    //content scale
                    contentScale = internal.contentScale();
                    
                    break;
                }
                
                // No record overlapped the piece, so it keeps the stroke's own style.
                if( penStyle == null ){
                    DrUtLogger.error(6, null);
                    penStyle = targetStroke.penStyle();
                }
                
                //update variation flag
                boolean updateVariation = false;
                
                //check transform
                if (DrUtMathUtility.checkEquality(transform, targetStroke.transform(), 5) == false) {
                    //flag
                    updateVariation = true;
                }
                //check angle in degrees
                else if (DrUtMathUtility.checkEquality(angleInDegrees, targetStroke.angleInDegrees(), 5) == false) {
                    //flag
                    updateVariation = true;
                }
                //check content scale
                else if (DrUtMathUtility.checkEquality(contentScale, targetStroke.contentScale(), 5) == false) {
                    //flag
                    updateVariation = true;
                }
                
                // When the variation differs, the style is cloned at scale 1.0, giving the piece
                // its own style object rather than sharing one. The changed variation also forces
                // updatePenStyle to true below.
                if (updateVariation) {
                    //apply scale to thickness
                    penStyle = penStyle.cloneWithScale(1.0f, penStyle.model());
                }
                
                //check pen style
                boolean updatePenStyle = (updateVariation || !(penStyle == targetStroke.penStyle() || penStyle.isEqualToPenStyle(targetStroke.penStyle())))? true : false;
                
                // Outside REGISTER, a single piece spanning the whole stroke means nothing was
                // cut, so the stroke is kept and only restyled if needed. Under REGISTER even an
                // uncut stroke is rebuilt as a sub stroke, so that an ADD and a REMOVE record
                // describe it.
                if (register == false && start == targetStroke.startIndex() && end == targetStroke.endIndex()) {
                    //the whole stroke remains
                    remove = false;
                    
                    //validate
                    if( updatePenStyle || updateVariation ){
                        //update variation
                        if( updateVariation ){
                            // Applied to the existing stroke before the restyle, so the restyle
                            // works on the updated stroke.
                            updateVariationOfElement(targetStroke, transform, angleInDegrees, contentScale);
                        }
                        
                        //update pen style
                        if( updatePenStyle ){
                            //create new stroke
                            DrStrokeElement newStroke = DrStrokeElement.changePenStyleOfStrokeElement(targetStroke, penStyle);
                            
                            // The restyle may return the same object or a new one. A new one takes
                            // the old one's element order and selection position, and the old one
                            // is destroyed.
                            if( newStroke != targetStroke ){
                                //update element
                                elementManager.removeElement(targetStroke);
                                elementManager.addElement(newStroke, elementOrder);
                                
                                //update selection
                                if( selection != null ){
                                    selection.removeElement(targetStroke);
                                    selection.addElement(newStroke, selectionElementOrder);
                                }
                                
                                //release target stroke
                                targetStroke.destroy();
                                
                                //update
                                targetStroke = newStroke;
                            }
                        }

                        //dirty
                        setModifiedModel(true);
                        setModifiedCanvas(true);
                    }
                    else{
                        // Nothing changed, so this stroke's selection is not queued for refresh.
                        updateSelection = false;
                    }
                    
                    break;
                }
                else{
                    //create sub stroke
                    DrStrokeElement subStroke = targetStroke.createSubStrokeWithIndices(start, end);
                    // A piece that cannot be built is logged and skipped. That part of the stroke
                    // is lost, and the original is still removed below.
                    if( subStroke == null ){
                        DrUtLogger.error(7, DrUtIdGenerator.stringFromId(targetStroke.uid()));
                        continue;
                    }
                    
                    //update variation
                    if( updateVariation ){
                        updateVariationOfElement(subStroke, transform, angleInDegrees, contentScale);
                    }
                    
                    //update pen style
                    if( updatePenStyle ){
                        // The variation is applied before the restyle, and the restyle's result
                        // replaces subStroke, so the element added is the restyled one.
                        subStroke = DrStrokeElement.changePenStyleOfStrokeElement(subStroke, penStyle);
                    }
                    
                    //add element
                    elementManager.addElement(subStroke, insertionOrder);
                    //add to groups
                    if( groups != null ){
                        // Each piece is inserted at the original's order plus the number of pieces
                        // already added, which pushes the original up by one each time. The pieces
                        // thus keep complement order just below it.
                        Iterator<DrUtId> groupItr = groups.iterator();
                        while(groupItr.hasNext()){
                            groupManager.addMember(subStroke.uid(), groupItr.next());
                        }
                    }
                    //add to divisionIds
                    if( divisionIds != null ){
                        divisionIds.add(subStroke.uid());
                    }
                    
                    //update map
                    if( register ){
                        //create internal
                        DrEraseInternal addInternal = new DrEraseInternal();
                        // Enough is recorded to recreate the sub stroke later: its full model, its
                        // order at insertion, the shared group list, and its index range and base
                        // id. Any recorded piece clears eraseWhole for the original.
                        addInternal.setExecutionType(DrExecutionType.ADD);
                        addInternal.setElementId(subStroke.uid());
                        addInternal.setElementModel(subStroke.model());
                        addInternal.setElementOrder(insertionOrder);
                        addInternal.setGroups(groups);
                        addInternal.setStrokeStartIndex(subStroke.startIndex());
                        addInternal.setStrokeEndIndex(subStroke.endIndex());
                        addInternal.setBaseStrokeId(subStroke.baseStrokeId());
                        
                        //update map
                        m_addInternalMap.put(addInternal.elementId(), addInternal);
                        m_addElementIds.add(addInternal.elementId());
                        
                        //reset erase whole
                        eraseWhole = false;
                    }
                    
                    //update selection
                    if( selection != null ){
                        selection.addElement(subStroke, selectionElementOrder);
                        // Consecutive selection positions keep the pieces in complement order
                        // within the selection.
                        ++selectionElementOrder;
                    }
                    
                    //increment insertion order
                    ++insertionOrder;
                    //increment order gap
                    ++orderGap;
                    
                    //dirty
                    setModifiedModel(true);
                    setModifiedCanvas(true);
                }
            }
            
            //update map
            if( register ){
                //create internal
                DrEraseInternal removeInternal = new DrEraseInternal();
                // The original is recorded with its order from before this run (targetOrder, not
                // the shifted elementOrder), together with its model, groups and index range, and
                // with whether no piece of it was recorded.
                removeInternal.setExecutionType(DrExecutionType.REMOVE);
                removeInternal.setElementId(targetStroke.uid());
                removeInternal.setElementModel(targetStroke.model());
                removeInternal.setElementOrder(targetOrder);
                removeInternal.setGroups(groups);
                removeInternal.setStrokeStartIndex(targetStroke.startIndex());
                removeInternal.setStrokeEndIndex(targetStroke.endIndex());
                removeInternal.setBaseStrokeId(targetStroke.baseStrokeId());
                removeInternal.setEraseWhole(eraseWhole);
                
                //update map
                m_removeInternalMap.put(removeInternal.elementId(), removeInternal);
                m_removeElementIds.add(removeInternal.elementId());
            }
            
            //remove element
            if( remove ){
                //update element
                elementManager.removeElement(targetStroke);
                // Removing the original shifts later targets down by one.
                --orderGap;
                
                //remove from group
                if( groups != null ){
                    // Group membership is dropped only when the stroke had groups.
                    groupManager.removeMember(targetStroke.uid());
                }
                
                //remove from selection
                if( selection != null ){
                    selection.removeElement(targetStroke);
                }
                
                //update division id
                if( m_divisionIdsMap != null ){
                    // Only originals that left at least one piece get a division entry.
                    if( divisionIds.size() > 0 ){
                        m_divisionIdsMap.put(targetStroke.uid(), divisionIds);
                    }
                }
                
                //update removed element ids
                if( eraseWhole && m_removedElementIds != null ){
                    m_removedElementIds.add(targetStroke.uid());
                }
                
                //release target stroke
                targetStroke.destroy();
                
                //dirty
                setModifiedModel(true);
                setModifiedCanvas(true);
            }
            
            // The selection is queued when pieces were added or the stroke was restyled; an
            // unchanged, whole-kept stroke has updateSelection false. A stroke outside any
            // selection queues nothing.
            if( updateSelection && selection != null ){
                m_selectionMap.put(selection.uid(), selection);
            }
        }
    }
    
    /**
     * Replays ADD and REMOVE records in one of two directions. Going forward it deletes the
     * elements of REMOVE records and recreates those of ADD records; UNDO and REVERSE swap the two
     * sides. It first clears live strokes overlapping the ranges to be recreated, then deletes the
     * other side, and finally recreates each element from its stored model. A live stroke with
     * exactly the recorded range is updated in place instead of being recreated.
     */
    private void addRemove()
    {
        //get
        DrElementManager elementManager = context().elementManager();
        DrInIntervalManager intervalManager = context().intervalManager();
        DrGrGroupManager groupManager = context().groupManager();
        DrStStyleManager styleManager = context().styleManager();
        DrSelectionManager selectionManager = context().selectionManager();
        
        //flag
        boolean doNormal = true;
        boolean updateModel = false;
        // Case fall-through sets the flags. REDO, REGISTER and NORMAL run forward, and REDO also
        // rewrites the stored records when a model is attached. UNDO runs backward and rewrites
        // records only when there is a model; REVERSE runs backward without rewriting. For
        // example, UNDO with m_model set gives doNormal false and updateModel true, while UNDO
        // without a model gives false and false.
        switch (executionType()) {
            case REDO:
                //check model
                updateModel = (m_model != null)? true : false;
                
            // REDO falls through to here, leaving doNormal true.
            case REGISTER:
            case NORMAL:
                break;
                
            case UNDO:
                //check model
                if( m_model != null ){
                    doNormal = false;
                    updateModel = true;
                }
                
            // UNDO falls through to here, so doNormal ends up false whether or not there is a
            // model.
            case REVERSE:
                doNormal = false;
                break;
                
            default:
                DrUtLogger.error(0, null);
                return;
        }

        //get internal map and element ids
        HashMap<DrUtId, DrEraseInternal> internalMap = doNormal? m_addInternalMap : m_removeInternalMap;
        // The side to restore: ADD records going forward, REMOVE records going backward. The
        // opposite side is picked further down for deletion.
        ArrayList<DrUtId> elementIds = doNormal? m_addElementIds : m_removeElementIds;
        
        //update target map
        HashMap<DrUtId, DrUtId> updateTargetIdMap = new HashMap<DrUtId, DrUtId>();
        
        //remove target ids
        HashSet<DrUtId> removeTargetIds = null;
        // With updateModel, deletions are collected instead of done at once, so the stored records
        // can be rewritten to match the elements actually removed.
        if( updateModel ){
            removeTargetIds = new HashSet<DrUtId>();
        }
        
        //remove stroke from stroke interval manager
        Iterator<DrUtId> elementItr = elementIds.iterator();
        while(elementItr.hasNext()){
            //get element id
            DrUtId elementId = elementItr.next();
            
            //get erase internal
            DrEraseInternal internal = internalMap.get(elementId);
            if( internal == null ){
                DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
                continue;
            }
            
            //check whether or not to execute internal
            if( checkWhetherExecuteInternal(internal) == false ){
                continue;
            }
            
            //create stroke array
            List<DrUtId> strokeIds = null;
            // Candidate strokes are found the same way as in erase(), through the base stroke id
            // or else the element id.
            if( internal.baseStrokeId() != null ){
                if( elementManager.getElementById(internal.baseStrokeId()) != null ){
                    strokeIds = IOSUtil.listWithObjects(internal.baseStrokeId());
                }
                else{
                    strokeIds = intervalManager.getIntervalsIntersectingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
                }
            }
            else{
                if( elementManager.getElementById(elementId) != null ){
                    strokeIds = IOSUtil.listWithObjects(elementId);
                }
                else{
                    strokeIds = intervalManager.getIntervalsInGroup(elementId);
                }
            }
            
            if( strokeIds == null || strokeIds.size() == 0 ){
                continue;
            }
            
            //remove elements
            Iterator<DrUtId> strokeItr = strokeIds.iterator();
            while(strokeItr.hasNext()){
                //get stroke id
                DrUtId strokeId = strokeItr.next();
                
                //get stroke
                DrStrokeElement stroke = (DrStrokeElement)elementManager.getElementById(strokeId);
                if( stroke == null ){
                    DrUtLogger.error(2, DrUtIdGenerator.stringFromId(strokeId));
                    continue;
                }
                
                // Overlap is strict: a stroke 10..20 and a record 20..30 only touch and are left
                // alone. Outside updateModel, an exact range match marks that stroke for an
                // in-place update and stops the scan for this record, so no further candidate of
                // this record is removed.
                if( stroke.startIndex() < internal.strokeEndIndex() && stroke.endIndex() > internal.strokeStartIndex() ){
                    //check target
                    if( updateModel == false && stroke.startIndex() == internal.strokeStartIndex() && stroke.endIndex() == internal.strokeEndIndex() ){
                        //update target
                        updateTargetIdMap.put(elementId, strokeId);
                        
                        //prevent element removal
                        break;
                    }
                    
                    // Under updateModel, overlapping strokes are only collected here and are
                    // removed during the rewrite below.
                    if( updateModel ){
                        //add to remove target ids
                        removeTargetIds.add(strokeId);
                    }
                    else{
                        //remove element from element manager
                        elementManager.removeElement(stroke);
                        
                        //remove from group
                        groupManager.removeMember(strokeId);
                        
                        //update selection
                        DrSelection selection = selectionManager.getSelectionContainsElement(stroke);
                        if( selection != null ){
                            selection.removeElement(stroke);
                            
                            //update selection
                            m_selectionMap.put(selection.uid(), selection);
                        }
                        
                        //removed element ids
                        if( m_removedElementIds != null ){
                            m_removedElementIds.add(stroke.uid());
                        }
                        
                        //release stroke
                        stroke.destroy();
                        
                        //dirty
                        setModifiedModel(true);
                        setModifiedCanvas(true);
                    }
                }
            }
        }
        
        //erase whole target ids
        HashSet<DrUtId> eraseWholeTargetIds = null;
        if (updateModel) {
            eraseWholeTargetIds = new HashSet<DrUtId>();
        }
        
        //get internal map and element ids to remove
        HashMap<DrUtId, DrEraseInternal> removeInternalMap = doNormal? m_removeInternalMap : m_addInternalMap;
        // The side to delete: REMOVE records going forward, ADD records going backward.
        ArrayList<DrUtId> removeElementIds = doNormal? m_removeElementIds : m_addElementIds;
        
        //remove elements or collect them as targets
        elementItr = removeElementIds.iterator();
        while(elementItr.hasNext()){
            //get element id
            DrUtId elementId = elementItr.next();
            
            //skip for update
            if( updateModel && removeTargetIds.contains(elementId) ){
                // Already collected by the overlap scan, so the element is not counted twice.
                continue;
            }
            
            //get element
            DrElement element = elementManager.getElementById(elementId);
            // Elements that are already gone, or whose record fails the collaboration check, are
            // skipped.
            if( element == null || checkWhetherExecuteInternal(removeInternalMap.get(elementId)) == false ){
                continue;
            }
            
            // Elements deleted through their own record are also flagged eraseWhole for the
            // rewrite; strokes collected only by overlap are not.
            if( updateModel ){
                //add target id
                removeTargetIds.add(elementId);
                //add erase whole target id
                eraseWholeTargetIds.add(elementId);
                continue;
            }
            
            //remove element from element manager
            elementManager.removeElement(element);
            
            //remove from group
            groupManager.removeMember(elementId);
            
            //update selection
            DrSelection selection = selectionManager.getSelectionContainsElement(element);
            if( selection != null ){
                selection.removeElement(element);
                
                //update selection
                m_selectionMap.put(selection.uid(), selection);
            }
            
            //removed element ids
            if( m_removedElementIds != null ){
                m_removedElementIds.add(elementId);
            }
            
            //release element
            element.destroy();
            
            //dirty
            setModifiedModel(true);
            setModifiedCanvas(true);
        }
        
        // Rewrite stage, reached only with updateModel. The records of the delete side are made to
        // describe the elements being removed now, with type REMOVE going forward and ADD going
        // backward, which is the kind that side should carry.
        if( updateModel && removeTargetIds.size() > 0 ){
            //check execution type
            DrExecutionType executionType = doNormal? DrExecutionType.REMOVE : DrExecutionType.ADD;
            
            //get orders
            List<Integer> orders = elementManager.getSortedElementOrdersByAscending(false, removeTargetIds);
            
            //create set
            HashSet<DrUtId> updateTargetIds = new HashSet<DrUtId>(updateTargetIdMap.values());
            
            // When the number of elements to remove equals the number of delete-side records, each
            // record is patched in place. Orders are paired from the start of their list with ids
            // from the end of the id list; for example, with ids [x, y, z] the first order pairs
            // with z. Each field is written back to the record's own child model only when it
            // differs.
            if( orders.size() == removeElementIds.size() ){
                //update models
                int index = orders.size() - 1;
                for(int i=0; i<orders.size(); ++i){
                    //get order
                    int order = orders.get(i).intValue();
                    
                    //get stroke element
                    DrStrokeElement element = (DrStrokeElement)elementManager.getElementByOrder(order);
                    if( element == null ){
                        DrUtLogger.error(3, null);
                        continue;
                    }
                    
                    //check element id
                    DrUtId elementId = removeElementIds.get(index--);
                    
                    //get erase internal
                    DrEraseInternal internal = removeInternalMap.get(elementId);
                    if( internal == null ){
                        DrUtLogger.error(4, DrUtIdGenerator.stringFromId(elementId));
                        continue;
                    }
                    
                    //update execution type
                    if (executionType != internal.executionType()) {
                        // A record of the wrong kind is logged and corrected in its model.
                        DrUtLogger.error(5, DrUtIdGenerator.stringFromId(elementId));
                        internal.setExecutionType(executionType);
                        internal.saveExecutionTypeToModel(internal.model());
                    }
                    
                    //update element id & model & order & groups
                    {
                        //get groups
                        Set<DrUtId> groups = groupManager.getGroupsContainingMember(element.uid(), false, false);
                        
                        //update id
                        if( element.uid().isEqualToId(internal.elementId()) == false ){
                            internal.setElementId(element.uid());
                            internal.saveElementIdToModel(internal.model());
                        }
                        
                        //update model
                        if( DrAcModel.equals(element.model(), internal.elementModel()) == false ){
                            internal.setElementModel(element.model());
                            internal.saveElementModelToModel(internal.model());
                        }
                        
                        //update order
                        if( order != internal.elementOrder() ){
                            internal.setElementOrder(order);
                            internal.saveElementOrderToModel(internal.model());
                        }
                        
                        //update groups
                        if( groups != null ){
                            // Groups count as changed when a recorded group is missing from the
                            // current set or the current set is larger. Recorded [A] against
                            // current {A, B} differs by size; recorded [A, B] against current {A}
                            // differs by membership. A null recorded list always counts as
                            // changed.
                            boolean changedGroups = false;
                            if( internal.groups() != null ){
                                Iterator<DrUtId> groupsItr = internal.groups().iterator();
                                while (groupsItr.hasNext() && changedGroups == false) {
                                    if( groups.contains(groupsItr.next()) == false ){
                                        changedGroups = true;
                                    }
                                }
                                if( changedGroups == false && groups.size() > internal.groups().size() ){
                                    changedGroups = true;
                                }
                            }
                            else{
                                changedGroups = true;
                            }
                            
                            //update groups
                            if( changedGroups ){
                                internal.setGroups(new ArrayList<DrUtId>(groups));
                                internal.saveGroupsToModel(internal.model());
                            }
                        }
                        else{
                            // With no current groups, a recorded list is cleared and its property
                            // removed.
                            if( internal.groups() != null ){
                                internal.setGroups(null);
                                internal.saveGroupsToModel(internal.model());
                            }
                        }
                    }
                    
                    //update point indices & base stroke id
                    if( element.startIndex() != internal.strokeStartIndex() ){
                        internal.setStrokeStartIndex(element.startIndex());
                        internal.saveStrokeStartIndexToModel(internal.model());
                    }
                    if( element.endIndex() != internal.strokeEndIndex() ){
                        internal.setStrokeEndIndex(element.endIndex());
                        internal.saveStrokeEndIndexToModel(internal.model());
                    }
                    // A base id is written only when it differs or was missing, and a recorded one
                    // is removed when the element has none.
                    if( element.baseStrokeId() != null ){
                        if( internal.baseStrokeId() == null || element.baseStrokeId().isEqualToId(internal.baseStrokeId()) == false ){
                            internal.setBaseStrokeId(element.baseStrokeId());
                            internal.saveBaseStrokeIdToModel(internal.model());
                        }
                    }
                    else{
                        if( internal.baseStrokeId() != null ){
                            internal.setBaseStrokeId(null);
                            internal.saveBaseStrokeIdToModel(internal.model());
                        }
                    }
                    
                    //update erase whole
                    {
                        //check erase whole flag
                        boolean eraseWhole = eraseWholeTargetIds.contains(element.uid());
                        
                        //update
                        if( eraseWhole != internal.eraseWhole() ){
                            // eraseWhole ends true only for elements deleted through their own
                            // record, and false for strokes collected only by overlap.
                            internal.setEraseWhole(eraseWhole);
                            internal.saveEraseWholeToModel(internal.model());
                        }
                    }

                    //skip
                    if( updateTargetIds.contains(element.uid()) ){
                        continue;
                    }
                    
                    //remove element from element manager
                    elementManager.removeElement(element);
                    
                    //remove from group
                    if( internal.groups() != null ){
                        // Group removal here depends on the record's groups as just patched above.
                        groupManager.removeMember(element.uid());
                    }
                    
                    //update selection
                    DrSelection selection = selectionManager.getSelectionContainsElement(element);
                    if( selection != null ){
                        selection.removeElement(element);
                        
                        //update selection
                        m_selectionMap.put(selection.uid(), selection);
                    }
                    
                    //update removed element ids
                    if( m_removedElementIds != null ){
                        m_removedElementIds.add(element.uid());
                    }
                    
                    //release element
                    element.destroy();
                    
                    //dirty
                    setModifiedModel(true);
                    setModifiedCanvas(true);
                }
            }
            else{
                //remove erase internals
                elementItr = removeElementIds.iterator();
                // The counts differ, so the stored records cannot be paired. All delete-side child
                // models are detached from m_model and replaced by fresh records built from the
                // elements being removed.
                while(elementItr.hasNext()){
                    //get element id
                    DrUtId elementId = elementItr.next();
                    
                    //get internal
                    DrEraseInternal internal = removeInternalMap.get(elementId);
                    if( internal != null ){
                        //remove child
                        DrAcModel.removeChild(internal.model());
                    }
                    else{
                        DrUtLogger.error(6, DrUtIdGenerator.stringFromId(elementId));
                        continue;
                    }
                }
                
                //create element redo models
                IModel lastModel = null;
                // New records are chained: the first is added to m_model, and each later one is
                // inserted with insertChild relative to the previous new child, so they stay
                // together in the order of the orders list.
                for(int i=0; i<orders.size(); ++i){
                    //get order
                    int order = orders.get(i).intValue();
                    
                    //get stroke element
                    DrStrokeElement element = (DrStrokeElement)elementManager.getElementByOrder(order);
                    if( element == null ){
                        DrUtLogger.error(7, null);
                        continue;
                    }

                    //create erase internal
                    DrEraseInternal internal = new DrEraseInternal();
                    internal.setExecutionType(executionType);
                    internal.setElementId(element.uid());
                    internal.setElementModel(element.model());
                    internal.setElementOrder(order);
                    
                    //update groups
                    Set<DrUtId> groups = groupManager.getGroupsContainingMember(element.uid(), false, false);
                    // An empty group set is stored as null, matching what restoreFromModel
                    // produces.
                    internal.setGroups((groups != null && groups.size() > 0)? new ArrayList<DrUtId>(groups) : null);
                    
                    //point index
                    internal.setStrokeStartIndex(element.startIndex());
                    internal.setStrokeEndIndex(element.endIndex());
                    
                    //base stroke id
                    internal.setBaseStrokeId(element.baseStrokeId());
                    
                    //erase whole
                    //check erase whole flag
                    boolean eraseWhole = eraseWholeTargetIds.contains(element.uid());
                    //update
                    internal.setEraseWhole(eraseWhole);
                    
                    //model
                    internal.setModel(DrAcModel.newModelWithType("i", m_model));
                    // The child model is created under m_model and filled here, then attached
                    // below by addChild or insertChild.
                    internal.saveToModel(internal.model());
                    
                    //add child
                    if (lastModel != null) {
                        DrAcModel.insertChild(internal.model(), lastModel);
                    }
                    else {
                        DrAcModel.addChild(internal.model(), m_model);
                    }
                    lastModel = internal.model();

                    //skip
                    if( updateTargetIds.contains(element.uid()) ){
                        continue;
                    }
                    
                    //remove element from element manager
                    elementManager.removeElement(element);
                    
                    //remove from group
                    if( internal.groups() != null ){
                        groupManager.removeMember(element.uid());
                    }
                    
                    //update selection
                    DrSelection selection = selectionManager.getSelectionContainsElement(element);
                    if( selection != null ){
                        selection.removeElement(element);
                        
                        //update selection
                        m_selectionMap.put(selection.uid(), selection);
                    }
                    
                    //update removed element ids
                    if( m_removedElementIds != null ){
                        m_removedElementIds.add(element.uid());
                    }
                    
                    //release element
                    element.destroy();
                    
                    //dirty
                    setModifiedModel(true);
                    setModifiedCanvas(true);
                }
            }
        }
        
        //restore stroke elements from internals
        elementItr = elementIds.iterator();
        // Restore stage. It runs after all deletions, so recorded orders are applied to the
        // element list without the removed elements.
        while(elementItr.hasNext()){
            //get element id
            DrUtId elementId = elementItr.next();
            
            //get erase internal
            DrEraseInternal internal = internalMap.get(elementId);
            if( internal == null ){
                DrUtLogger.error(8, DrUtIdGenerator.stringFromId(elementId));
                continue;
            }
            
            if( checkWhetherExecuteInternal(internal) == false ){
                continue;
            }
            
            //check target
            DrUtId blankId = updateTargetIdMap.get(elementId);
            // A stroke that already had exactly the recorded range is brought back to the recorded
            // state instead of being recreated.
            if( blankId != null ){
                DrUtId strokeId = blankId;
                DrStrokeElement stroke = (DrStrokeElement)elementManager.getElementById(strokeId);
                if( stroke == null ){
                    DrUtLogger.error(9, DrUtIdGenerator.stringFromId(strokeId));
                    continue;
                }
                
                //flag
                boolean modified = false;
            
                //update order
                int newOrder;
                {
                    // The recorded order is used when it is valid. A negative order, or one at or
                    // beyond elementCount(), moves the stroke to lastElementOrder(); for example,
                    // order 9 with 5 elements becomes the last order.
                    if( internal.elementOrder() >= 0 ){
                        if( internal.elementOrder() < elementManager.elementCount() ){
                            newOrder = internal.elementOrder();
                        }
                        else{
                            newOrder = elementManager.lastElementOrder();
                        }
                    }
                    else{
                        newOrder = elementManager.lastElementOrder();
                    }
                    
                    // A stroke that is already at that order is not moved.
                    if( elementManager.getElementByOrder(newOrder) != stroke ){
                        //change order
                        elementManager.changeOrderOfElement(stroke, newOrder);
                        
                        //flag
                        modified = true;
                    }
                }
                
                //update variation
                {
                    //update variation flag
                    boolean updateVariation = false;
                    
                    //get transform, angle in degrees, & content scale
                    Matrix transform = DrPointsBaseElement.getTransformFromModel(internal.elementModel());
                    // The target variation comes from the recorded element model, with angle 0 and
                    // scale 1 as fallbacks.
                    float angleInDegrees = DrElement.checkAngleInDegreesFromModel(internal.elementModel(), 0);
                    float contentScale = DrElement.checkContentScaleFromModel(internal.elementModel(), 1);

                    //check transform
                    if (DrUtMathUtility.checkEquality(transform, stroke.transform(), 5) == false) {
                        //flag
                        updateVariation = true;
                    }
                    //check angle in degrees
                    else if (DrUtMathUtility.checkEquality(angleInDegrees, stroke.angleInDegrees(), 5) == false) {
                        //flag
                        updateVariation = true;
                    }
                    //check content scale
                    else if (DrUtMathUtility.checkEquality(contentScale, stroke.contentScale(), 5) == false) {
                        //flag
                        updateVariation = true;
                    }
                    
                    //pen style model
                    IModel penStyleModel = DrStrokeElement.getPenStyleModelFromModel(internal.elementModel());
                    
                    //pen style
                    DrStPenStyle penStyle = null;
                    
                    // penStyle null means keep the stroke's own style. A managed style equal to
                    // the stroke's is kept as is, or cloned at scale 1.0 when the variation
                    // changes. A managed style that differs is not used directly; a fresh copy is
                    // restored from the model with its uid cleared. Without a managed style, a
                    // restored copy is used only if it differs from the stroke's or the variation
                    // changes.
                    if( penStyleModel != null ){
                        //get pen style
                        penStyle = (DrStPenStyle)styleManager.getStyleByModel(penStyleModel);
                        
                        if( penStyle != null ){
                            if( penStyle != stroke.penStyle() && penStyle.isEqualToPenStyle(stroke.penStyle()) == false ){
                                penStyle = (DrStPenStyle)DrStStyle.restoreStyleFromModel(penStyleModel);
                                
                                if( penStyle != null ){
                                    penStyle.setUid(null);
                                }
                                else{
                                    DrUtLogger.error(10, null);
                                }
                            }
                            else{
                                if( updateVariation ){
                                    penStyle = penStyle.cloneWithScale(1.0f, penStyle.model());
                                }
                                else{
                                    penStyle = null;
                                }
                            }
                        }
                        else{
                            penStyle = (DrStPenStyle)DrStStyle.restoreStyleFromModel(penStyleModel);
                            
                            if( penStyle != null ){
                                if( updateVariation || penStyle.isEqualToPenStyle(stroke.penStyle()) == false ){
                                    penStyle.setUid(null);
                                }
                                else{
                                    penStyle = null;
                                }
                            }
                            else{
                                DrUtLogger.error(11, null);
                            }
                        }
                    }
                    else{
                        // The record has no pen style model, so only the order, variation and
                        // groups are brought back.
                        DrUtLogger.error(12, DrUtIdGenerator.stringFromId(elementId));
                    }
                    
                    // The variation is applied before the restyle, so the restyle starts from the
                    // updated stroke.
                    if( updateVariation ){
                        updateVariationOfElement(stroke, transform, angleInDegrees, contentScale);
                        
                        //flag
                        modified = true;
                    }
                    
                    if( penStyle != null ){
                        //create new stroke
                        DrStrokeElement newStroke = DrStrokeElement.changePenStyleOfStrokeElement(stroke, penStyle);
                        
                        // A new stroke object replaces the old one at newOrder and at the same
                        // selection position, or is appended to the selection when that position
                        // is not found.
                        if( newStroke != stroke ){
                            //update element
                            elementManager.removeElement(stroke);
                            elementManager.addElement(newStroke, newOrder);
                            
                            DrSelection selection = selectionManager.getSelectionContainsElement(stroke);
                            if( selection != null ){
                                int selectionOrder = selection.getOrderOfElement(stroke);
                                if( selectionOrder >= 0 ){
                                    //remove & add
                                    selection.removeElementAtOrder(selectionOrder);
                                    selection.addElement(newStroke, selectionOrder);
                                }
                                else{
                                    DrUtLogger.error(13, null);
                                    selection.addElement(newStroke);
                                }
                                
                                //update map
                                m_selectionMap.put(selection.uid(), selection);
                            }
                            
                            //release target stroke
                            stroke.destroy();
                        }
                        
                        //flag
                        modified = true;
                    }
                }
                
                //update groups
                {
                    //check now
                    if( internal.groups() != null ){
                        // Only missing memberships are added; groups the stroke has beyond those
                        // recorded are kept.
                        Iterator<DrUtId> groupItr = internal.groups().iterator();
                        while(groupItr.hasNext()){
                            DrUtId groupId = groupItr.next();
                            
                            //check group
                            if( groupManager.checkMember(strokeId, groupId) == false ){
                                //add group
                                groupManager.addMember(strokeId, groupId);
                                
                                //flag
                                modified = true;
                            }
                        }
                    }
                }
                
                if( modified ){
                    //dirty
                    setModifiedModel(true);
                    setModifiedCanvas(true);
                }
            }
            else{
                //check element
                {
                    DrElement existingElement = elementManager.getElementById(elementId);
                    // An element with this id already exists, so it is not created a second time.
                    if( existingElement != null ){
                        DrUtLogger.error(14, DrUtIdGenerator.stringFromId(elementId));
                        continue;
                    }
                }
                
                //create stroke
                DrElement element = DrElement.restoreElementFromModel(internal.elementModel(), context(), null);
                // The element is rebuilt from the stored element model, with this direction's
                // context.
                if( element == null ){
                    DrUtLogger.error(15, DrUtIdGenerator.stringFromId(elementId));
                    continue;
                }
                
                //add element
                elementManager.addElement(element, internal.elementOrder());
                //add to groups
                if( internal.groups() != null ){
                    // The element was inserted at the recorded order as stored, without the
                    // clamping used on the in-place path, and then joins the recorded groups.
                    Iterator<DrUtId> groupItr = internal.groups().iterator();
                    while(groupItr.hasNext()){
                        groupManager.addMember(elementId, groupItr.next());
                    }
                }
                
                //update added element ids
                if( m_addedElementIds != null ){
                    m_addedElementIds.add(elementId);
                }
                
                //dirty
                setModifiedModel(true);
                setModifiedCanvas(true);
            }
        }
    }
    
    /**
     * Turns absolute target values into a change relative to the element's current ones and
     * applies that change. The matrix applies the inverse of the current transform and then the
     * target. The angle is the difference normalized by adjustDegree, and the scale is a ratio.
     * For example, current angle 30 and scale 2 with targets 45 and 3 give 15 and 1.5. The
     * element's scale is the divisor, so a zero scale gives an infinite or NaN factor.
     */
    private void updateVariationOfElement(DrStrokeElement element, Matrix transform, float angleInDegrees, float contentScale)
    {
        //variation relative to the current one of the element
        Matrix transform_ = new Matrix();
        element.transform().invert(transform_);
        transform_.postConcat(transform);
        float angleInDegrees_ = DrUtMathUtility.adjustDegree(angleInDegrees - element.angleInDegrees());
        float contentScale_ = contentScale / element.contentScale();
        element.applyVariationWithTransform(transform_, angleInDegrees_, contentScale_);
    }
    
    //command collaboration support >>>>>
    private HashMap<DrUtId, Boolean> m_executeFlagMap;

    /**
     * Decides whether a record runs under command collaboration; with no collaboration id, every
     * record runs. The target is the base stroke id, or the element id when there is none. The
     * first decision per target is cached in m_executeFlagMap, so all records sharing a target
     * follow it. Only commands made by this side with the current collaboration id consult the
     * manager's latest ERASE id for the target; any other command runs and clears the
     * registrations.
     */
    private boolean checkWhetherExecuteInternal(DrEraseInternal internal)
    {
        //execute flag
        boolean doExecute = true;
        
        //collaboration id
        DrUtId collaborationId = collaborationId();
        
        if( collaborationId != null ){
            //target id
            DrUtId targetId = internal.baseStrokeId();
            if( targetId == null ){
                targetId = internal.elementId();
            }
                
            //update flag map
            if( m_executeFlagMap != null ){
                //get execute flag
                Boolean executeFlag = m_executeFlagMap.get(targetId);
                
                // A cached answer is returned as is; the manager is not consulted again for this
                // target until destroy_ drops the map.
                if( executeFlag != null ){
                    //return
                    return executeFlag.booleanValue();
                }
            }
            
            //flag
            boolean clearRegistration = true;
                
            //command manager
            DrCommandManager commandManager = context().commandManager();

            // Counts are compared. A count of 3 against a registered latest of 5 means a
            // higher-count erase id is already registered for the target, so this record is
            // skipped and the registration kept. Equal counts run and clear the registration. A
            // higher count runs, logs an error and keeps the registration. With no registration
            // the record runs and there is nothing to clear.
            if( bySelf() != false && commandManager.checkCurrentCollaborationId(collaborationId) != false ){
                //check register
                DrUtId latestCollaborationId = commandManager.getLatestCollaborationIdOfTarget(targetId, DrDirectionType.ERASE);
                
                if( latestCollaborationId != null ){
                    if( collaborationId.count() < latestCollaborationId.count() ){
                        //skip
                        doExecute = false;
                        
                        //reset clear registration para
                        clearRegistration = false;
                    }
                    else if( collaborationId.count() > latestCollaborationId.count() ){
                        DrUtLogger.error(0, DrUtIdGenerator.stringFromId(collaborationId));
                        
                        //reset clear registration para
                        clearRegistration = false;
                    }
                    else{
                        //execute
                    }
                }
                else{
                    //execute
                    
                    //reset clear registration para
                    clearRegistration = false;
                }
            }
            else{
                //reset
                commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ADD_REMOVE, null);
                // Both registrations are cleared for the element id; the ERASE one is also cleared
                // for the target id below, which differs from the element id when a base stroke id
                // is present.
                commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ERASE, null);
            }
            
            if( clearRegistration ){
                commandManager.setLatestCollaborationIdOfTarget(targetId, DrDirectionType.ERASE, null);
            }

            //update flag map
            if( m_executeFlagMap == null ){
                m_executeFlagMap = new HashMap<DrUtId, Boolean>();
            }
            m_executeFlagMap.put(targetId, Boolean.valueOf(doExecute));
        }
        
        return doExecute;
    }
    //command collaboration support <<<<<
    
    //erase flag
    private boolean m_doErase;

    //internal model
    private ArrayList<IModel> m_internalModels;
    //exclusion model
    private ArrayList<IModel> m_exclusionModels;

    //internal map
    private HashMap<DrUtId, DrEraseInternal> m_eraseInternalMap;
    /**
     * Record stores keyed by element id: ERASE records that were queued or restored, and
     * ADD/REMOVE records written by a registering erase or restored. m_doErase selects the mode.
     * m_internalModels and m_exclusionModels hold child models taken out around a send, and
     * m_model is the model the records were restored from.
     */
    private HashMap<DrUtId, DrEraseInternal> m_addInternalMap;
    private HashMap<DrUtId, DrEraseInternal> m_removeInternalMap;
    
    //element ids
    private ArrayList<DrUtId> m_addElementIds;
    /**
     * Ids of the ADD and REMOVE records, in insertion order. They fix the order in which records
     * are saved, replayed and paired in addRemove(), and they may hold duplicates that the maps do
     * not.
     */
    private ArrayList<DrUtId> m_removeElementIds;
    
    //selection map
    private HashMap<DrUtId, DrSelection> m_selectionMap;
    
    //primary model
    private IModel m_model;

    //model property
    private static final String MODEL_PROPERTY_EXECUTION_TYPE = "t";
    /**
     * Single-letter property keys shared by every record's save and restore methods and by the
     * send hooks; stored models are read back only through these exact keys.
     */
    private static final String MODEL_PROPERTY_ELEMENT_ID = "i";
    private static final String MODEL_PROPERTY_ELEMENT_MODEL = "m";
    private static final String MODEL_PROPERTY_ELEMENT_ORDER = "o";
    private static final String MODEL_PROPERTY_GROUPS = "g";
    private static final String MODEL_PROPERTY_STROKE_START_INDEX = "s";
    private static final String MODEL_PROPERTY_STROKE_END_INDEX = "e";
    private static final String MODEL_PROPERTY_BASE_STROKE_ID = "b";
    private static final String MODEL_PROPERTY_PEN_STYLE_MODEL = "p";
    private static final String MODEL_PROPERTY_VARIATION = "v";
    private static final String MODEL_PROPERTY_ERASE_INTERVALS = "r";
    private static final String MODEL_PROPERTY_ERASE_WHOLE = "w";
    //model type
    private static final String MODEL_TYPE_INTERNAL = "i";
    
    //beforeSendModel, afterSendModel
    public void beforeSendModel(IModel model)
    {
    	// Prepares model for sending by taking out the records that should not go out and keeping
    	// them in m_internalModels so that afterSendModel can put them back. In erase mode only
    	// ERASE records stay. In add-remove mode going forward, REMOVE records are held back.
    	// Going backward, ADD records are held back (those marked eraseWhole are first retyped
    	// REMOVE), and REMOVE records are retyped ADD for the send.
    	super.beforeSendModel(model);
    			
        //create internal models
        if( m_internalModels == null ){
            m_internalModels = new ArrayList<IModel>();
        }
        
        //create exclusion models
        if( m_doErase == false && m_exclusionModels == null ){
            // The exclusion list is needed only in add-remove mode, the only mode that fills it.
            m_exclusionModels = new ArrayList<IModel>();
        }
        
        if( m_doErase ){
            //get first internal model
            IModel internalModel = DrAcModel.firstChild(model);
            
            while (internalModel != null) {
                //get type etc
                switch (DrEraseInternal.getExecutionTypeFromModel(internalModel)) {
                    case ADD:
                    case REMOVE:
                        //add
                        m_internalModels.add(internalModel);
                        break;
                        
                    default:
                        break;
                }
                
                //get next model
                internalModel = DrAcModel.nextSibling(internalModel);
            }
        }
        else{
            //flag
            boolean doNormal = true;
            switch (executionType()) {
                case REDO:
                case REGISTER:
                case NORMAL:
                    break;
                    
                case UNDO:
                case REVERSE:
                    doNormal = false;
                    break;
                    
                default:
                    DrUtLogger.error(1, null);
                    // An unknown execution type logs and returns after the base call and the list
                    // creation, leaving the model untouched.
                    return;
            }

            //get first internal model
            IModel internalModel = DrAcModel.firstChild(model);
            
            while (internalModel != null) {
                //get type etc
                switch (DrEraseInternal.getExecutionTypeFromModel(internalModel)) {
                    case ADD:
                        if( doNormal == false ){
                            //add
                            m_internalModels.add(internalModel);
                            
                            //check erase whole
                            if( DrEraseInternal.getEraseWholeFromModel(internalModel) ){
                                //change type to remove
                                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, internalModel);
                            }
                        }
                        break;
                        
                    case REMOVE:
                        if( doNormal ){
                            //add
                            m_internalModels.add(internalModel);
                        }
                        else{
                            //change type to add
                            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, internalModel);
                        }
                        break;
                        
                    default:
                        DrUtLogger.error(2, null);
                        break;
                }
                
                //get next model
                internalModel = DrAcModel.nextSibling(internalModel);
            }
        }
        
        // In add-remove mode, held-back records marked eraseWhole stay in the sent model and are
        // only listed in m_exclusionModels; every other held-back record is detached now.
        if( m_internalModels.size() > 0 ){
            //remove child
            Iterator<IModel> modelItr = m_internalModels.iterator();
            while (modelItr.hasNext()) {
                //get model
                IModel internalModel = modelItr.next();
                
                //process
                if( m_doErase == false && DrEraseInternal.getEraseWholeFromModel(internalModel) ){
                    m_exclusionModels.add(internalModel);
                }
                else{
                    DrAcModel.removeChild(internalModel);
                }
            }
        }
    }
    
    /**
     * Undoes beforeSendModel and registers this command as the latest ERASE collaboration on every
     * stroke it sent. In erase mode every remaining child, that is each sent ERASE record, is
     * detached and destroyed, so afterwards the model holds only the held-back ADD and REMOVE
     * records. In add-remove mode going backward, the sent records' types are flipped back.
     */
    public void afterSendModel(IModel model)
    {
    	super.afterSendModel(model);
    	
        //create base stroke id set for this command collaboration
        HashSet<DrUtId> baseStrokeIds = new HashSet<DrUtId>();
        
        if( m_doErase ){
            // The loop always re-reads the first child, because the current one has just been
            // detached.
            IModel internalModel = DrAcModel.firstChild(model);
            
            while (internalModel != null) {
                //check base stroke id to add to the base stroke id set
                DrUtId baseStrokeId = DrEraseInternal.getBaseStrokeIdFromModel(internalModel);
                // The collaboration target is the base stroke id, falling back to the element id;
                // checkWhetherExecuteInternal uses the same rule.
                if (baseStrokeId == null) {
                    baseStrokeId = DrEraseInternal.getElementIdFromModel(internalModel);
                }
                if( baseStrokeId != null ){
                    baseStrokeIds.add(baseStrokeId);
                }
                else{
                    DrUtLogger.error(0, null);
                }
                
                //remove child
                DrAcModel.removeChild(internalModel);
                DrAcModel.destroy(internalModel);
                
                //get next model
                internalModel = DrAcModel.firstChild(model);
            }
        }
        else{
            //flag
            boolean doNormal = true;
            switch (executionType()) {
                case REDO:
                case REGISTER:
                case NORMAL:
                    break;
                    
                case UNDO:
                case REVERSE:
                    doNormal = false;
                    break;
                    
                default:
                    DrUtLogger.error(1, null);
                    return;
            }

            IModel internalModel = DrAcModel.firstChild(model);
            
            while (internalModel != null) {
                //check base stroke id to add to the base stroke id set
                DrUtId baseStrokeId = DrEraseInternal.getBaseStrokeIdFromModel(internalModel);
                if (baseStrokeId == null) {
                    baseStrokeId = DrEraseInternal.getElementIdFromModel(internalModel);
                }
                if( baseStrokeId != null ){
                    baseStrokeIds.add(baseStrokeId);
                }
                else{
                    DrUtLogger.error(2, null);
                }
                
                //get type etc
                if( doNormal == false ){
                    //change type
                    switch (DrEraseInternal.getExecutionTypeFromModel(internalModel)) {
                        // Reverts the retyping done before sending. An ADD record that was held
                        // back and excluded as eraseWhole was retyped REMOVE and is still in the
                        // model, so it is flipped back to ADD here as well.
                        case ADD:
                            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, internalModel);
                            break;
                            
                        case REMOVE:
                            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, internalModel);
                            break;
                            
                        default:
                            break;
                    }
                }
                
                //get next model
                internalModel = DrAcModel.nextSibling(internalModel);
            }
        }
        
        // Excluded models are still attached, so they are detached first and then re-added with
        // the rest. Every held-back record ends up after the records that were sent.
        if( m_internalModels.size() > 0 ){
            //remove exclusion model
            if (m_exclusionModels != null && m_exclusionModels.size() > 0) {
                Iterator<IModel> modelItr = m_exclusionModels.iterator();
                while (modelItr.hasNext()) {
                    //get model
                    IModel internalModel = modelItr.next();
                    
                    //process
                    DrAcModel.removeChild(internalModel);
                }
            }
            
            //add child
            Iterator<IModel> modelItr = m_internalModels.iterator();
            while (modelItr.hasNext()) {
                //get model
                IModel internalModel = modelItr.next();
                
                //process
                DrAcModel.addChild(internalModel, model);
            }

            //release
            m_internalModels.clear();
            // Both lists are emptied only when something was held back.
            if( m_exclusionModels != null ){
                m_exclusionModels.clear();
            }
        }
        
        //register the collaboration id as the latest one of the target strokes
        {
            //get collaboration id
            DrUtId collaborationId = collaborationId();
            
            //get command manager
            DrCommandManager commandManager = context().commandManager();
            
            //target stroke
            Iterator<DrUtId> strokeItr = baseStrokeIds.iterator();
            // The ids come from the records that were in the model during the send;
            // checkWhetherExecuteInternal later compares commands against these registrations.
            while(strokeItr.hasNext()){
                DrUtId strokeId = strokeItr.next();
                
                //update latest collaboration id of target
                commandManager.setLatestCollaborationIdOfTarget(strokeId, DrDirectionType.ERASE, collaborationId);
            }
        }
    }
}
