/*
 * Reorders drawing elements in the element manager's stacking order as a direction that has a
 * reverse and can be saved. It either moves a recorded set of elements to the front or back, or
 * replays orders recorded earlier. Elements are added with changeOrderOfElement before execution.
 * executeAndCreateReverseDirection_ then maps the execution type to a forward or backward mode,
 * dispatches on the change type, and returns this same object as its reverse. Per-element records
 * hold each element's order before and after the move, and saveToModel_ and restoreFromModel_
 * write and read them as child models. In collaborative sessions, elements that no longer exist
 * are replaced by the stroke intervals found for their recorded range; beforeSendModel and
 * afterSendModel rewrite the model around a send, and a shared target id lets a change sent by
 * this side be skipped when a later one has been recorded.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.util.SparseArray;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * A change-order direction whose behaviour on each run depends on the change type, the execution
 * type and whether the context was collaborating when init_ ran.
 */
@SuppressWarnings("nls")
public class DrChangeOrderDirection extends DrDirection {

	/**
	 * RESTORE is set in init_ and is also the value read back when the model has no change-type
	 * property. BRING_TO_FRONT and SEND_TO_BACK move the recorded elements to an edge of the
	 * order; RESTORE replays stored orders.
	 */
	private DrChangeType m_changeType;
	/**
	 * One record per element id, holding the element's previous and next order and, in
	 * collaboration, the stroke range needed to find its replacement intervals.
	 */
	private HashMap<DrUtId, DrChangeOrderInternal> m_internalMap;
	/**
	 * Target ids for the collaborative paths; changeOrderWithUpdateInternal replaces this set with
	 * one where missing elements are swapped for their sub-stroke ids.
	 */
	private HashSet<DrUtId> m_elementIdSet;
	/**
	 * Ids in the order they were moved during REGISTER, or in the order read back when not
	 * collaborating; the non-collaborative save and replay both follow this order.
	 */
	private ArrayList<DrUtId> m_elementIdList;
	/**
	 * Created in beforeSendModel and read in afterSendModel; it holds the order values removed or
	 * overwritten in the outgoing model so they can be put back.
	 */
	private HashMap<DrUtId, Number> m_orderMap;

	/**
	 * The model this direction was restored from; when non-null, UNDO and REDO also rewrite its
	 * child models, and sortWithUpdateModel adds new children to it.
	 */
	private IModel m_model;
	private boolean m_collaborating;
	/**
	 * A fresh id made per direction in init_; it is only the key under which the command manager
	 * keeps the latest collaboration id for CHANGE_ORDER.
	 */
	private DrUtId m_commonTargetId;

	public DrChangeType changeType() { return m_changeType; }
	public void setChangeType(DrChangeType changeType) { m_changeType = changeType; }

	/**
	 * Records one target element; calls after execution and calls with a null or inactive element
	 * are logged and ignored. Adding the same element twice keeps one set entry and replaces its
	 * record with a fresh one. The list is not touched here; it is filled during REGISTER.
	 */
	public void changeOrderOfElement(DrElement element) {
		if (wasExecuted()) {
			DrUtLogger.error(0, null);
			return;
		}

		if (element == null) {
			DrUtLogger.error(1, null);
			return;
		}

		if (!element.isActive()) {
			DrUtLogger.error(2, null);
			return;
		}

		m_elementIdSet.add(element.uid());
		DrChangeOrderInternal internal = new DrChangeOrderInternal();
		internal.setElementId(element.uid());
		// Stroke range and base stroke are kept so that, if the stroke is gone at execution time,
		// the interval manager can supply the strokes that now cover that range.
		if (m_collaborating) {
			if (element.type() == DrElementType.STROKE) {
				DrStrokeElement strokeElement = (DrStrokeElement)element;
				internal.setStrokeStartIndex(strokeElement.startIndex());
				internal.setStrokeEndIndex(strokeElement.endIndex());
				internal.setBaseStrokeId(strokeElement.baseStrokeId());
			}
		}
		m_internalMap.put(element.uid(), internal);
	}

	@Override
	protected boolean init_() {
		m_internalMap = new HashMap<DrUtId, DrChangeOrderInternal>();
		m_elementIdSet = new HashSet<DrUtId>();
		m_elementIdList = new ArrayList<DrUtId>();
		m_changeType = DrChangeType.RESTORE;
		if (context().isCollaborating()) {
			m_collaborating = true;
			m_commonTargetId = new DrUtId();
		}

		return true;
	}

	@Override
	protected DrDirectionType type_() {
		return DrDirectionType.CHANGE_ORDER;
	}

	@Override
	protected boolean hasReverse_() {
		return true;
	}

	@Override
	protected boolean canSave_() {
		return true;
	}

	@Override
	protected DrDirection executeAndCreateReverseDirection_(boolean needReverseDirection) {
		if (m_internalMap.size() == 0) {
			return needReverseDirection ? this : null;
		}
		// The staleness check applies only to a direction from this side whose collaboration id
		// the command manager accepts as current; the latest id is the one afterSendModel stored
		// for m_commonTargetId.
		if (m_collaborating) {
			DrCommandManager commandManager = context().commandManager();
			DrUtId collaborationId = this.collaborationId();
			if ((collaborationId != null) && this.bySelf() && commandManager.checkCurrentCollaborationId(collaborationId)) {
				DrUtId latestCollaborationId = commandManager.getLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.CHANGE_ORDER);
				if (latestCollaborationId != null) {
					// Equal counts mean this is the latest sent change, so the marker is cleared
					// and the reorder proceeds. A lower count means a later change was recorded,
					// and this one is skipped. A higher count, or no latest id, is logged but
					// still proceeds.
					if (collaborationId.count() == latestCollaborationId.count()) {
						commandManager.setLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.CHANGE_ORDER, null);
					} else if (collaborationId.count() < latestCollaborationId.count()) {
						return needReverseDirection ? this : null;
					} else {
						DrUtLogger.error(0, DrUtIdGenerator.stringFromId(collaborationId));
					}
				} else {
					DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId));
				}
			}
		}

		// doNormal selects forward (next orders) or backward (previous orders); updateInternal
		// lets REGISTER record orders; updateModel lets UNDO and REDO rewrite m_model. Both
		// branches of UNDO and REDO give the same doNormal, so updateModel is simply whether
		// m_model is set.
		boolean doNormal = true;
		boolean updateInternal = false;
		boolean updateModel = false;
		switch (this.executionType()) {
		case NORMAL:
			break;
		case UNDO:
			if (m_model != null) {
				updateModel = true;
				doNormal = false;
			} else {
				updateModel = false;
				doNormal = false;
			}
			break;
		case REVERSE:
			doNormal = false;
			break;
		case REGISTER:
			doNormal = true;
			updateInternal = true;
			break;
		case REDO:
			if (m_model != null) {
				updateModel = true;
				doNormal = true;
			} else {
				updateModel = false;
				doNormal = true;
			}
			break;
		default:
			// An unknown execution type leaves the order unchanged.
			DrUtLogger.error(2, null);
			return needReverseDirection ? this : null;
		}

		switch (m_changeType) {
		case RESTORE:
			// In collaboration the stored orders are merged with the current order by
			// sortWithUpdateModel. Otherwise restoreOrderInReverse applies them one by one,
			// reversed when running backward.
			if (m_collaborating) {
				sortWithUpdateModel(updateModel, doNormal);
			} else {
				restoreOrderInReverse(!doNormal);
			}
			break;
		case BRING_TO_FRONT:
		case SEND_TO_BACK:
			// Both edge moves ignore doNormal; only REGISTER, through updateInternal, records
			// previous and next orders.
			changeOrderWithUpdateInternal(updateInternal);
			break;
		default:
			DrUtLogger.error(3, null);
			break;
		}
		return needReverseDirection ? this : null;
	}

	@Override
	protected boolean restoreFromModel_(IModel model) {
		boolean result = false;
		m_model = model;
		DrRestoreType restoreType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.NORMAL, model);
		boolean restoreNormal;
		switch (restoreType) {
		case NORMAL:
			restoreNormal = true;
			break;
		case REVERSE:
			restoreNormal = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return result;
		}

		DrChangeType changeType = DrAcModel.intPropertyForName(MODEL_PROPERTY_CHANGE_TYPE, DrChangeType.RESTORE, model);
		switch (changeType) {
		case RESTORE:
		case BRING_TO_FRONT:
		case SEND_TO_BACK:
			m_changeType = changeType;
			result = true;
			break;
		default:
			DrUtLogger.error(1, null);
			return result;
		}

		IModel internalModel;
		// For example, children A, B, C read with REVERSE give the list C, B, A.
		if (restoreNormal) {
			internalModel = DrAcModel.firstChild(model);
		} else {
			internalModel = DrAcModel.lastChild(model);
		}
		while (internalModel != null) {
			DrChangeOrderInternal internal = new DrChangeOrderInternal();
			internal.restoreFromModel(internalModel);
			if (internal.elementId() != null) {
				m_internalMap.put(internal.elementId(), internal);
				if (m_collaborating) {
					m_elementIdSet.add(internal.elementId());
				} else {
					m_elementIdList.add(internal.elementId());
				}
			} else {
				DrUtLogger.error(2, null);
			}
			if (restoreNormal) {
				internalModel = DrAcModel.nextSibling(internalModel);
			} else {
				internalModel = DrAcModel.prevSibling(internalModel);
			}
		}

		return result;
	}

	@Override
	protected boolean saveToModel_(IModel model) {
		if (m_collaborating) {
			for (Iterator<Entry<DrUtId, DrChangeOrderInternal>> it = m_internalMap.entrySet().iterator(); it.hasNext(); ) {
				Entry<DrUtId, DrChangeOrderInternal> entry = it.next();
				DrChangeOrderInternal internal = entry.getValue();
				IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
				internal.saveToModel(internalModel);
				DrAcModel.addChild(internalModel, model);
			}
		} else {
			for (Iterator<DrUtId> it = m_elementIdList.iterator(); it.hasNext(); ) {
				DrUtId elementId = it.next();
				DrChangeOrderInternal internal = m_internalMap.get(elementId);
				if (internal != null) {
					IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
					internal.saveToModel(internalModel);
					DrAcModel.addChild(internalModel, model);
				} else {
					DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
				}
			}
		}

		return true;
	}

	@Override
	protected void destroy_() {
		m_model = null;
		m_commonTargetId = null;
		if (m_internalMap != null) {
			m_internalMap.clear();
			m_internalMap = null;
		}
		if (m_elementIdSet != null) {
			m_elementIdSet.clear();
			m_elementIdSet = null;
		}
		if (m_elementIdList != null) {
			m_elementIdList.clear();
			m_elementIdList = null;
		}
		if (m_orderMap != null) {
			m_orderMap.clear();
			m_orderMap = null;
		}
	}

	@Override
	public void beforeSendModel(IModel model) {
		super.beforeSendModel(model);

		boolean doNormal = true;
		switch (this.executionType()) {
		case NORMAL:
		case REDO:
		case REGISTER:
			doNormal = true;
			break;
		case UNDO:
		case REVERSE:
			doNormal = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}

		if (!doNormal) {
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.REVERSE, model);
		}
		switch (m_changeType) {
		case RESTORE:
			DrAcModel.removePropertyForName(MODEL_PROPERTY_CHANGE_TYPE, model);
			break;
		case BRING_TO_FRONT:
		case SEND_TO_BACK:
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_CHANGE_TYPE, m_changeType, model);
			break;
		default:
			DrUtLogger.error(1, null);
			return;
		}
		// Entries persist across sends and are overwritten per element id.
		if (m_orderMap == null) {
			m_orderMap = new HashMap<DrUtId, Number>();
		}

		Number order;
		DrUtId elementId;
		for (IModel interalModel = DrAcModel.firstChild(model); interalModel != null; interalModel = DrAcModel.nextSibling(interalModel)) {
			elementId = DrChangeOrderInternal.getElementIdFromModel(interalModel);
			if (doNormal) {
				order = DrAcModel.numberPropertyForName(MODEL_PROPERTY_PREV_ORDER, interalModel);
				if (order != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_ORDER, interalModel);
					m_orderMap.put(elementId, order);
				}
			} else {
				order = DrAcModel.numberPropertyForName(MODEL_PROPERTY_NEXT_ORDER, interalModel);
				if (order != null) {
					m_orderMap.put(elementId, order);
				}
				order = DrAcModel.numberPropertyForName(MODEL_PROPERTY_PREV_ORDER, interalModel);
				if (order != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_ORDER, interalModel);
					DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_NEXT_ORDER, order, interalModel);
				} else {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_ORDER, interalModel);
				}
			}
		}
	}

	@Override
	public void afterSendModel(IModel model) {
		super.afterSendModel(model);

		boolean doNormal = true;
		switch (this.executionType()) {
		case NORMAL:
		case REDO:
		case REGISTER:
			doNormal = true;
			break;
		case UNDO:
		case REVERSE:
			doNormal = false;
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}

		if (!doNormal) {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTORE_TYPE, model);
		}
		DrAcModel.removePropertyForName(MODEL_PROPERTY_CHANGE_TYPE, model);
		DrUtId elementId;
		Number order, nextOrder;
		for (IModel internalModel = DrAcModel.firstChild(model); internalModel != null; internalModel = DrAcModel.nextSibling(internalModel)) {
			elementId = DrChangeOrderInternal.getElementIdFromModel(internalModel);
			order = m_orderMap.get(elementId);
			if (order == null) {
				continue;
			}
			if (doNormal) {
				DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PREV_ORDER, order, internalModel);
			} else {
				nextOrder = DrAcModel.numberPropertyForName(MODEL_PROPERTY_NEXT_ORDER, internalModel);
				if (nextOrder != null) {
					DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PREV_ORDER, nextOrder, internalModel);
				}
				DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_NEXT_ORDER, order, internalModel);
			}
		}

		// This stored id is what executeAndCreateReverseDirection_ compares against when this
		// direction later runs.
		DrCommandManager commandManager = context().commandManager();
		commandManager.setLatestCollaborationIdOfTarget(m_commonTargetId, DrDirectionType.CHANGE_ORDER, this.collaborationId());
	}

	/**
	 * In collaboration the target set is rebuilt first. Live elements stay. A missing element is
	 * dropped, and its record too when updateInternal is set. Only a stroke record with both
	 * indices set is then looked up: with a base stroke, it is skipped if the base still exists or
	 * an interval containing the range exists, otherwise the sub-intervals of the range are used;
	 * without one, the intervals grouped under its own id are used.
	 */
	private void changeOrderWithUpdateInternal(boolean updateInternal){
		DrElementManager elementManager = context().elementManager();
		if(m_collaborating){
			DrInIntervalManager iintervalManager = context().intervalManager();
			HashSet<DrUtId> elementIds = new HashSet<DrUtId>();
			for(Iterator<DrUtId> it = m_elementIdSet.iterator(); it.hasNext();){
				DrUtId elementId = it.next();
				DrElement element = elementManager.getElementById(elementId);
				if(element != null){
					elementIds.add(elementId);
					continue;
				}

				DrChangeOrderInternal internal = m_internalMap.get(elementId);
				if(internal == null){
					DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
					continue;
				}
				if(updateInternal){
					m_internalMap.remove(elementId);
				}
				if(internal.strokeStartIndex() < 0 || internal.strokeEndIndex() < 0){
					continue;
				}

				List<DrUtId> subStrokeIds;
				if(internal.baseStrokeId() != null){
					element = elementManager.getElementById(internal.baseStrokeId());
					if(element != null){
						continue;
					}
					if(iintervalManager.getIntervalContainingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId()) != null){
						continue;
					}
					subStrokeIds = iintervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
				} else{
					subStrokeIds = iintervalManager.getIntervalsInGroup(internal.elementId());
				}
				if(subStrokeIds == null || subStrokeIds.size() == 0){
					continue;
				}
				for(DrUtId subStrokeId : subStrokeIds){
					elementIds.add(subStrokeId);

					// Each substitute gets a new record built from the live stroke, so later saves
					// describe strokes that exist.
					if(updateInternal){
						DrStrokeElement strokeElement = (DrStrokeElement)elementManager.getElementById(subStrokeId);
						DrChangeOrderInternal subInternal = new DrChangeOrderInternal();
						subInternal.setElementId(subStrokeId);
						subInternal.setStrokeStartIndex(strokeElement.startIndex());
						subInternal.setStrokeEndIndex(strokeElement.endIndex());
						subInternal.setBaseStrokeId(strokeElement.baseStrokeId());

						m_internalMap.put(subStrokeId, subInternal);
					}
				}
			}
			m_elementIdSet = elementIds;
		}

		// Bring-to-front scans from the top order downward and fills from the top; send-to-back
		// scans from order 0 upward and fills from the bottom. insertOrder is the next edge slot
		// and currentOrder the slot being inspected.
		boolean bringToFront = (m_changeType == DrChangeType.BRING_TO_FRONT) ? true : false;
		int max, step;
		int insertOrder, currentOrder;
		currentOrder = insertOrder = 0;
		int elementCount = elementManager.elementCount();
		max = elementCount - 1;
		if(bringToFront){
			insertOrder = currentOrder = max;
			step = -1;
		} else{
			insertOrder = currentOrder = 0;
			step = 1;
		}
		// Example: five elements with targets at orders 1 and 3, bring to front. Order 4 is
		// skipped, the target at 3 is moved to 4, order 2 is skipped, and the target at 1 is moved
		// to 3.
		for(int i = 0; i < elementCount; ++i){
			DrElement element = elementManager.getElementByOrder(currentOrder);
			DrUtId elementId = element.uid();
			if(!m_elementIdSet.contains(elementId)){
				currentOrder += step;
				continue;
			}

			if(insertOrder != currentOrder){
				elementManager.changeOrderOfElement(element, insertOrder);
			}
			// REGISTER records where each element was (previous) and where it went (next), and
			// appends it to the list in move order for later replay.
			if(updateInternal){
				DrChangeOrderInternal internal = m_internalMap.get(elementId);
				if(internal != null){
					internal.setNextOrder(insertOrder);
					internal.setPrevOrder(currentOrder);
				} else{
					DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
				}
				m_elementIdList.add(elementId);
			}
			// The list grows only when updateInternal is set; the scan ends as soon as the list
			// size equals the target set size.
			if(m_elementIdList.size() == m_elementIdSet.size()){
				break;
			}

			insertOrder += step;
			currentOrder += step;
		}
	}

	/**
	 * Forward replay moves each listed element to its next order in move order. Backward replay
	 * moves each one to its previous order with the list reversed, so the last move is undone
	 * first. Missing elements or records are logged and skipped.
	 */
	private void restoreOrderInReverse(boolean reverse) {
		DrElementManager elementManager = context().elementManager();

		Iterable<DrUtId> elementIdEnumerator;
		if (reverse) {
			elementIdEnumerator = IOSUtil.reversedList(m_elementIdList);
		} else {
			elementIdEnumerator = m_elementIdList;
		}

		for (Iterator<DrUtId> it = elementIdEnumerator.iterator(); it.hasNext();) {
			DrUtId elementId = it.next();
			DrElement element = elementManager.getElementById(elementId);
			if (element == null) {
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}
			DrChangeOrderInternal internal = m_internalMap.get(elementId);
			if (internal == null) {
				DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}
			if (reverse) {
				elementManager.changeOrderOfElement(element, internal.prevOrder());
			} else {
				elementManager.changeOrderOfElement(element, internal.nextOrder());
			}
		}
	}

	/**
	 * Merges the stored target orders with the current order. Phase one collects each target's
	 * desired order (next when forward, previous when backward) into orderIdMap. Phase two walks
	 * the current order, collecting non-targets and grouping sub-strokes. Phase three fills slots
	 * from 0: a slot claimed by a target takes that element, or its sub-strokes, and any other
	 * slot takes the next non-target in its existing relative order.
	 */
	private void sortWithUpdateModel(boolean updateModel, boolean doNormal) {
		SparseArray<DrUtId> orderIdMap = new SparseArray<DrUtId>();
		HashMap<DrUtId, DrUtId> strokeIdMap = new HashMap<DrUtId, DrUtId>();
		HashSet<DrUtId> targetIds = new HashSet<DrUtId>();

		int maxOrder = -1;
		DrElement element;
		DrChangeOrderInternal internal;
		DrElementManager elementManager = context().elementManager();
		DrInIntervalManager intervalManager = context().intervalManager();
		for (Iterator<DrUtId> it = m_elementIdSet.iterator(); it.hasNext();) {
			DrUtId elementId = it.next();
			internal = m_internalMap.get(elementId);
			if (internal == null) {
				DrUtLogger.error(0, DrUtIdGenerator.stringFromId(elementId));
				continue;
			}

			int order;
			if (doNormal) {
				order = internal.nextOrder();
			} else {
				order = internal.prevOrder();
			}
			if (maxOrder < order) {
				maxOrder = order;
			}
			element = elementManager.getElementById(elementId);

			// Live targets claim their desired slot directly.
			if (element != null) {
				orderIdMap.put(order, elementId);
				targetIds.add(elementId);
				continue;
			}

			// With updateModel, a missing element's record and its child model are dropped, since
			// substitutes will be stored in its place.
			if (updateModel) {
				m_internalMap.remove(elementId);
				DrAcModel.removeChild(internal.model());
			}

			if (internal.strokeStartIndex() < 0 || internal.strokeEndIndex() < 0) {
				continue;
			}

			List<DrUtId> subStrokeIds;
			if (internal.baseStrokeId() != null) {
				element = elementManager.getElementById(internal.baseStrokeId());
				if (element != null) {
					continue;
				}
				if (intervalManager.getIntervalContainingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId()) != null) {
					continue;
				}
				subStrokeIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
			} else {
				subStrokeIds = intervalManager.getIntervalsInGroup(internal.elementId());
			}

			if (subStrokeIds == null || subStrokeIds.size() == 0) {
				continue;
			}
			// The missing element still claims its slot; strokeIdMap maps each substitute back to
			// it so phase three can place the group there.
			orderIdMap.put(order, elementId);
			for (DrUtId subStrokeId : subStrokeIds) {
				targetIds.add(subStrokeId);
				strokeIdMap.put(subStrokeId, elementId);
				if (updateModel) {
					DrStrokeElement strokeElement = (DrStrokeElement) elementManager.getElementById(subStrokeId);
					DrChangeOrderInternal subInternal = new DrChangeOrderInternal();
					subInternal.setElementId(subStrokeId);
					subInternal.setStrokeStartIndex(strokeElement.startIndex());
					subInternal.setStrokeEndIndex(strokeElement.endIndex());
					subInternal.setBaseStrokeId(strokeElement.baseStrokeId());

					m_internalMap.put(subStrokeId, subInternal);
					// New records are also added to m_model, and setModel keeps the link so later
					// order writes update that child in place.
					IModel interalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, m_model);
					subInternal.saveToModel(interalModel);
					DrAcModel.addChild(interalModel, m_model);
					subInternal.setModel(interalModel);
				}
			}
		}
		if (targetIds.size() == 0) {
			return;
		}

		ArrayList<DrUtId> untargetIds = new ArrayList<DrUtId>();
		HashMap<DrUtId, Integer> untargetOrderMap = new HashMap<DrUtId, Integer>();
		HashMap<DrUtId, ArrayList<DrUtId>> subStrokeIdsMap = new HashMap<DrUtId, ArrayList<DrUtId>>();
		DrUtId elementId;
		int order;
		// Non-targets keep their current relative order. With updateModel, each target's current
		// order is saved in the opposite slot, previous when forward and next when backward, so
		// the record can run the other way.
		for (order = 0; order < elementManager.elementCount(); ++order) {
			elementId = elementManager.getElementByOrder(order).uid();
			if (!targetIds.contains(elementId)) {
				untargetIds.add(elementId);
				untargetOrderMap.put(elementId, order);
			} else {
				DrUtId strokeId = strokeIdMap.get(elementId);
				if (strokeId != null) {
					ArrayList<DrUtId> subStrokeIds = subStrokeIdsMap.get(strokeId);
					if (subStrokeIds == null) {
						subStrokeIds = new ArrayList<DrUtId>();
						subStrokeIdsMap.put(strokeId, subStrokeIds);
					}
					subStrokeIds.add(elementId);
				}

				if (updateModel) {
					internal = m_internalMap.get(elementId);
					if (internal != null) {
						if (doNormal) {
							if (internal.prevOrder() != order) {
								internal.setPrevOrder(order);
								if (internal.model() != null) {
									internal.savePrevOrderToModel(internal.model());
								}
							}
						} else {
							if (internal.nextOrder() != order) {
								internal.setNextOrder(order);
								if (internal.model() != null) {
									internal.saveNextOrderToModel(internal.model());
								}
							}
						}
					} else {
						DrUtLogger.error(1, DrUtIdGenerator.stringFromId(elementId));
					}
				}
			}
		}

		int insertOrder = 0, currentOrder = 0;
		int elementCountInTarget = targetIds.size();
		// Example: current order A, B, C with only A targeted and desired order 2. Slot 0 gets B,
		// slot 1 gets C, slot 2 gets A. The loop ends once every target is placed, and any
		// non-targets left keep their places.
		while (elementCountInTarget > 0 && orderIdMap.size() > 0) {
			if (currentOrder > maxOrder) {
				DrUtLogger.error(2, null);
				return;
			}

			// An unclaimed slot with no non-targets left only advances currentOrder.
			elementId = orderIdMap.get(currentOrder);
			if (elementId == null) {
				if (untargetIds.size() == 0) {
					++currentOrder;
					continue;
				}
				elementId = untargetIds.get(0);
				// This is the order from phase two; a mismatch triggers a move to insertOrder.
				order = untargetOrderMap.get(elementId);
				if (order != insertOrder) {
					element = elementManager.getElementById(elementId);
					if (element != null) {
						elementManager.changeOrderOfElement(element, insertOrder);
					} else {
						DrUtLogger.error(3, DrUtIdGenerator.stringFromId(elementId));
					}
				}

				untargetIds.remove(0);
				untargetOrderMap.remove(elementId);

				++insertOrder;
				++currentOrder;
				continue;
			}

			orderIdMap.remove(currentOrder);
			element = elementManager.getElementById(elementId);
			if (element != null) {
				// Only the current holder of insertOrder is checked to decide if a move is needed;
				// the placed order is then stored back as next or previous.
				if (elementManager.getElementByOrder(insertOrder) != element) {
					elementManager.changeOrderOfElement(element, insertOrder);
				}
				if (updateModel) {
					internal = m_internalMap.get(elementId);
					if (internal != null) {
						if (doNormal) {
							if (internal.nextOrder() != insertOrder) {
								internal.setNextOrder(insertOrder);
								if (internal.model() != null) {
									internal.saveNextOrderToModel(internal.model());
								}
							}
						} else {
							if (internal.prevOrder() != insertOrder) {
								internal.setPrevOrder(insertOrder);
								if (internal.model() != null) {
									internal.savePrevOrderToModel(internal.model());
								}
							}
						}
					} else {
						DrUtLogger.error(4, DrUtIdGenerator.stringFromId(elementId));
					}
				}

				--elementCountInTarget;
				++insertOrder;
				++currentOrder;
				continue;
			}

			ArrayList<DrUtId> subStrokeIds = subStrokeIdsMap.get(elementId);
			if (subStrokeIds == null || subStrokeIds.size() == 0) {
				DrUtLogger.error(5, DrUtIdGenerator.stringFromId(elementId));
				++currentOrder;
				continue;
			}

			subStrokeIdsMap.remove(elementId);

			// A sub-stroke group takes several consecutive insert positions but only one slot, so
			// insertOrder advances once per stroke and currentOrder once per group. Missing
			// strokes still count as placed.
			for (DrUtId subStrokeId : subStrokeIds) {
				DrElement strokeElement = elementManager.getElementById(subStrokeId);
				if (strokeElement == null) {
					DrUtLogger.error(6, DrUtIdGenerator.stringFromId(subStrokeId));
					--elementCountInTarget;
					continue;
				}

				if (elementManager.getElementByOrder(insertOrder) != strokeElement) {
					elementManager.changeOrderOfElement(strokeElement, insertOrder);
				}
				if (updateModel) {
					internal = m_internalMap.get(subStrokeId);
					if (internal != null) {
						if (doNormal) {
							if (internal.nextOrder() != insertOrder) {
								internal.setNextOrder(insertOrder);
								if (internal.model() != null) {
									internal.saveNextOrderToModel(internal.model());
								}
							}
						} else {
							if (internal.prevOrder() != insertOrder) {
								internal.setPrevOrder(insertOrder);
								if (internal.model() != null) {
									internal.savePrevOrderToModel(internal.model());
								}
							}
						}
					} else {
						DrUtLogger.error(7, DrUtIdGenerator.stringFromId(subStrokeId));
					}
				}

				--elementCountInTarget;
				++insertOrder;
			}
			++currentOrder;
		}
	}

	/**
	 * Per-element record. Orders and stroke indices use -1 for unset, and the save helpers remove
	 * a property rather than write a negative or null value. restoreFromModel passes the current
	 * fields as defaults, so absent properties read back as unset. m_model is the child model it
	 * was read from or written to, which lets single orders be rewritten or the child removed.
	 */
	private static class DrChangeOrderInternal {
		private IModel m_model;
		private DrUtId m_elementId;
		private int m_nextOrder = -1;
		private int m_prevOrder = -1;
		private double m_strokeStartIndex = -1;
		private double m_strokeEndIndex = -1;
		private DrUtId m_baseStrokeId;
		private IModel model() { return m_model; }
		private void setModel(IModel model) { m_model = model; }

		private DrUtId elementId() { return m_elementId; }
		private void setElementId(DrUtId elementId) { m_elementId = elementId; }
		private int nextOrder() { return m_nextOrder; }
		private void setNextOrder(int nextOrder) { m_nextOrder = nextOrder; }
		private int prevOrder() { return m_prevOrder; }
		private void setPrevOrder(int prevOrder) { m_prevOrder = prevOrder; }
		private double strokeStartIndex() { return m_strokeStartIndex; }
		private void setStrokeStartIndex(double strokeStartIndex) { m_strokeStartIndex = strokeStartIndex; }
		private double strokeEndIndex() { return m_strokeEndIndex; }
		private void setStrokeEndIndex(double strokeEndIndex) { m_strokeEndIndex = strokeEndIndex; }
		private DrUtId baseStrokeId() { return m_baseStrokeId; }
		private void setBaseStrokeId(DrUtId baseStrokeId) { m_baseStrokeId = baseStrokeId; }

		private void restoreFromModel(IModel model) {
			m_model = model;
			m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
			m_nextOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_NEXT_ORDER, m_nextOrder, model);
			m_prevOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_PREV_ORDER, m_prevOrder, model);
			m_strokeStartIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
			m_strokeEndIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
			m_baseStrokeId = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
		}

		private void saveToModel(IModel model) {
			saveElementIdToModel(model);
			saveNextOrderToModel(model);
			savePrevOrderToModel(model);
			saveStrokeStartIndexToModel(model);
			saveStrokeEndIndexToModel(model);
			saveBaseStrokeIdToModel(model);
		}

		private void saveElementIdToModel(IModel model) {
			if (m_elementId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
			}
		}

		private void saveNextOrderToModel(IModel model) {
			if (m_nextOrder >= 0) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_NEXT_ORDER, m_nextOrder, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_ORDER, model);
			}
		}

		private void savePrevOrderToModel(IModel model) {
			if (m_prevOrder >= 0) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_PREV_ORDER, m_prevOrder, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_ORDER, model);
			}
		}

		private void saveStrokeStartIndexToModel(IModel model) {
			if (m_strokeStartIndex >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
			}
		}

		private void saveStrokeEndIndexToModel(IModel model) {
			if (m_strokeEndIndex >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
			}
		}

		private void saveBaseStrokeIdToModel(IModel model) {
			if (m_baseStrokeId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, m_baseStrokeId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
			}
		}

		/**
		 * Reads only the id, so the send hooks can match children to m_orderMap without building a
		 * record.
		 */
		private static DrUtId getElementIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
		}
	}

	/**
	 * Public, so callers pick the kind of reorder through setChangeType before execution.
	 */
	public enum DrChangeType {
		RESTORE,
		BRING_TO_FRONT,
		SEND_TO_BACK
	}

	/**
	 * Only REVERSE is ever written, by beforeSendModel; an absent property reads as NORMAL.
	 */
	private enum DrRestoreType {
		NORMAL,
		REVERSE,
	}

	/**
	 * The change-type and restore-type keys are set on the direction's own model; the others are
	 * set on each child model.
	 */
	private static final String MODEL_PROPERTY_CHANGE_TYPE = "t";
	private static final String MODEL_PROPERTY_RESTORE_TYPE = "r";
	private static final String MODEL_PROPERTY_NEXT_ORDER = "n";
	private static final String MODEL_PROPERTY_PREV_ORDER = "p";
	private static final String MODEL_PROPERTY_ELEMENT_ID = "i";
	private static final String MODEL_PROPERTY_STROKE_START_INDEX = "s";
	private static final String MODEL_PROPERTY_STROKE_END_INDEX = "e";
	private static final String MODEL_PROPERTY_BASE_STROKE_ID = "b";

	/**
	 * The type given to every child model created by saveToModel_ and sortWithUpdateModel.
	 */
	private static final String MODEL_TYPE_INTERNAL = "i";
}
