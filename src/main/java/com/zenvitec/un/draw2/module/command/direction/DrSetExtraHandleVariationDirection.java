/*
 * Sets a new variation on one extra handle of each target element and keeps the handle's earlier
 * variation so the same object can undo or reverse the change. setExtraHandleVariation queues one
 * entry per element id before execution, and executeAndCreateReverseDirection_ walks those
 * entries, applying the next or previous variation according to the execution type. Entries are
 * stored as typed child models by saveToModel_ and rebuilt by restoreFromModel_. beforeSendModel
 * and afterSendModel form a pair: the first removes or swaps variation properties in the outgoing
 * model and parks them in m_variationMap, and the second puts them back and records the
 * collaboration id per element.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandleOwner;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * <p>The direction that changes a variation of the extra handle of elements.</p>
 */
public class DrSetExtraHandleVariationDirection extends DrDirection {
	
	//==========================================================
	// constant
	//------------------------------------------
	private static final String MODEL_PROPERTY_ELEMENT_ID = "i"; //$NON-NLS-1$
	/**
	 * Short property keys used inside each entry's child model for its element id, handle index
	 * and next and previous variations.
	 */
	private static final String MODEL_PROPERTY_HANDLE_INDEX = "h"; //$NON-NLS-1$
	private static final String MODEL_PROPERTY_NEXT_VARIATION = "n"; //$NON-NLS-1$
	private static final String MODEL_PROPERTY_PREV_VARIATION = "p"; //$NON-NLS-1$

	/**
	 * Type name given to every child model that saveToModel_ creates, one per queued entry.
	 */
	private static final String MODEL_TYPE_INTERNAL = "i"; //$NON-NLS-1$

	//==========================================================
	// Variables
	//------------------------------------------
	private IModel m_model;
	
	/**
	 * Entries keyed by element id, so a second setExtraHandleVariation call for the same element
	 * replaces the earlier entry.
	 */
	private HashMap<DrUtId, DrSetExtraHandleVariationInternal> m_internalMap;
	
	/**
	 * Variations taken out of the outgoing model by beforeSendModel, keyed by element id;
	 * afterSendModel writes them back and clears the map.
	 */
	private HashMap<DrUtId, Map<String, ?>> m_variationMap;
	
	/**
	 * Optional set supplied by the caller; when it is non-null, execution adds the id of every
	 * element whose handle actually changed.
	 */
	private HashSet<DrUtId> m_updatedElementIds;

	//==========================================================
	// Private class which describes internal data of a target element.
	//==========================================================
	private static class DrSetExtraHandleVariationInternal {
		
		/**
		 * The child model this entry was restored from; it is non-null only after restoreFromModel
		 * and lets undo and redo write newly captured variations back into it.
		 */
		private IModel m_model;

		private DrUtId m_elementId;
		/**
		 * -1 marks an unset index: saveHandleIndexToModel then drops the property, and
		 * restoreFromModel uses it as the default when the key is absent.
		 */
		private int m_handleIndex = -1;

		/**
		 * The next variation is applied on forward runs; the previous one is taken from the handle
		 * during a capturing run and applied on undo or reverse.
		 */
		private Map<String, Number> m_nextVariation;
		private Map<String, Number> m_prevVariation;

		//==========================================================
		// Properties
		//------------------------------------------
		/**
		 * The IModel object of the internal data.
		 */
		private IModel model() {
			return m_model;
		}
		private void setModel(IModel value) {
			m_model = value;
		}

		/**
		 * The id of the element.
		 */
		private DrUtId elementId() {
			return m_elementId;
		}
		private void setElementId(DrUtId value) {
			m_elementId = value;
		}
		
		/**
		 * The index of the extra handle.
		 */
		private int handleIndex() {
			return m_handleIndex;
		}
		private void setHandleIndex(int value) {
			m_handleIndex = value;
		}

		/**
		 * The next variation of the extra handle.
		 */
		private Map<String, Number> nextVariation() {
			return m_nextVariation;
		}
		private void setNextVariation(Map<String, Number> value) {
			m_nextVariation = value;
		}

 		/**
		 * The previous variation of the extra handle.
		 */
		private Map<String, Number> prevVariation() {
			return m_prevVariation;
		}
		private void setPrevVariation(Map<String, Number> value) {
			m_prevVariation = value;
		}

		//==========================================================
		// Public methods
		//------------------------------------------
		public void restoreFromModel(IModel model) {
			m_model = model;
			m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
			// m_handleIndex still holds -1 on a fresh entry, so a model without the "h" key
			// restores as unset.
			m_handleIndex = DrAcModel.intPropertyForName(MODEL_PROPERTY_HANDLE_INDEX, m_handleIndex, model);
			m_nextVariation = DrAcModel.variationPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, model);
			m_prevVariation = DrAcModel.variationPropertyForName(MODEL_PROPERTY_PREV_VARIATION, model);
		}
		/**
		 * Each field writer removes its key when the field is unset, so a reused model keeps no
		 * stale value.
		 */
		public void saveToModel(IModel model) {
			this.saveElementIdToModel(model);
			this.saveHandleIndexToModel(model);
			this.saveNextVariationToModel(model);
			this.savePrevVariationToModel(model);
		}
		public void saveElementIdToModel(IModel model) {
			if (m_elementId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
			}
		}
		public void saveHandleIndexToModel(IModel model) {
			if (m_handleIndex != -1) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_HANDLE_INDEX, m_handleIndex, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_HANDLE_INDEX, model);
			}
		}
		public void saveNextVariationToModel(IModel model) {
			if (m_nextVariation != null) {
				DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, m_nextVariation, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, model);
			}
		}
		public void savePrevVariationToModel(IModel model) {
			if (m_prevVariation != null) {
				DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, m_prevVariation, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, model);
			}
		}
		/**
		 * Static so the send hooks can read an element id straight from a child model without
		 * building an entry.
		 */
		public static DrUtId getElementIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
		}
	}

	//==========================================================
	// Properties
	//------------------------------------------
	/**
	 * <p>This property shows a set of updated element IDs after execution.</p>
	 */
	public HashSet<DrUtId> updatedElementIds() {
		return m_updatedElementIds;
	}
	public void setUpdatedElementIds(HashSet<DrUtId> value) {
		m_updatedElementIds = value;
	}

	//==========================================================
	// Public methods
	//------------------------------------------
	/**
	 * <p>Adds next extra handle variation.</p>
	 * @param variation
	 *   The variation of extra handle.
	 * @param extraHandleOwner  [DrElement].<br/>
	 *   The element which contains an extra handle corresponding to the variation.
	 * @param extraHandleIndex
	 *   The index of an extra handle in the element
	*/
	public void setExtraHandleVariation(Map<String, Number> variation,
			DrOvRubberBandHandleOwner extraHandleOwner, int extraHandleIndex) {

		// The checks run in order, and each failure logs its own code and returns without queuing
		// anything; queuing is allowed only before execution.
		if (this.wasExecuted()) {
			DrUtLogger.error(0x00, null); return;
		}
		if (variation == null) {
			DrUtLogger.error(0x01, null); return;
		}
		if (extraHandleOwner == null) {
			DrUtLogger.error(0x02, null); return;
		}
		if (!(extraHandleOwner instanceof DrElement)) {
			DrUtLogger.error(0x03, null); return;
		}
		if (extraHandleIndex >= extraHandleOwner.getHandleCount()) {
			DrUtLogger.error(0x04, null); return;
		}

		DrElement element = (DrElement)extraHandleOwner;
		if (!element.isActive()) {
			DrUtLogger.error(0x05, null); return;
		}

		// The previous variation starts null and is filled from the handle's current variation
		// during the first execution that captures variations.
		DrSetExtraHandleVariationInternal internal = new DrSetExtraHandleVariationInternal();
		internal.setElementId(element.uid());
		internal.setHandleIndex(extraHandleIndex);
		internal.setNextVariation(variation);

		m_internalMap.put(internal.elementId(), internal);
	}

	//==========================================================
	// Internal methods
	//------------------------------------------
	@Override /*package*/ boolean init_() {
		m_internalMap = new HashMap<DrUtId, DrSetExtraHandleVariationInternal>();
		return (true);
	}
	@Override /*package*/ DrDirectionType type_() {
		return (DrDirectionType.SET_EXTRA_HANDLE_VARIATION);
	}
	@Override /*package*/ boolean hasReverse_() {
		return (true);
	}
	@Override /*package*/ boolean canSave_() {
		return (true);
	}

	/**
	 * Returns this object as its own reverse, because the direction is chosen at run time from the
	 * execution type rather than by a separate instance.
	 */
	@Override /*package*/ DrDirection executeAndCreateReverseDirection_(
			boolean createReverseDirection) {

		// With nothing queued, execution changes nothing but still hands back the reverse.
		if (m_internalMap.size() == 0) {
			return (createReverseDirection ? this : null);
		}

		// NORMAL applies next without capturing; REGISTER applies next and captures the current
		// value as previous; REDO does the same capture only when restored from a model; UNDO
		// applies previous and, when restored, captures the current value as next; REVERSE applies
		// previous without capturing.
		boolean doNormal = true;
		boolean updateInternal = false;
		boolean updateModel = false;
		switch (this.executionType()) {
		case NORMAL:
			break;
		case REGISTER:
			updateInternal = true;
			break;
		case UNDO:
			doNormal = false;
			updateModel = (m_model != null) ? true : false;
			break;
		case REDO:
			updateModel = (m_model != null) ? true : false;
			break;
		case REVERSE:
			doNormal = false;
			break;
		default:
			DrUtLogger.error(0x00, null);
			return (createReverseDirection ? this : null);
		}

		// setup variables
		//------------------------------------------
		ArrayList<DrSetExtraHandleVariationInternal> removeInternals = null;
		// The removal list exists only on capturing runs, so entries whose element has vanished
		// are dropped then and are merely skipped on other runs.
		if (updateInternal || updateModel) {
			removeInternals = new ArrayList<DrSetExtraHandleVariationInternal>();
		}
		
		// Keyed by selection uid, so a selection that holds several updated elements is refreshed
		// once.
		Map<DrUtId, DrSelection> selectionMap = new HashMap<DrUtId, DrSelection>();
		
		DrCommandManager commandManager = this.context().commandManager();
		DrElementManager elementManager = this.context().elementManager();
		
		DrUtId collaborationId = this.collaborationId();

		// do update
		//------------------------------------------
		for (DrSetExtraHandleVariationInternal internal : m_internalMap.values()) {
			if (collaborationId != null) {
				// For this client's own current collaboration, the count is compared with the
				// latest recorded for the element: an equal count clears the record and applies, a
				// smaller count skips the element, and a larger or missing record is logged and
				// still applied.
				if (this.bySelf() && commandManager.checkCurrentCollaborationId(collaborationId)) {
					DrUtId latestCollaborationId = commandManager.getLatestCollaborationIdOfTarget(
							internal.elementId(), DrDirectionType.SET_EXTRA_HANDLE_VARIATION);
					if (latestCollaborationId != null) {
						if (collaborationId.count() == latestCollaborationId.count()) {
							commandManager.setLatestCollaborationIdOfTarget(internal.elementId(),
									DrDirectionType.SET_EXTRA_HANDLE_VARIATION, null);
						} else if (collaborationId.count() < latestCollaborationId.count()) {
							continue;
						} else {
							DrUtLogger.error(0x01, DrUtIdGenerator.stringFromId(collaborationId));
						}
					} else {
						DrUtLogger.error(0x02, DrUtIdGenerator.stringFromId(collaborationId));
					}
				} else {
					// Otherwise any add/remove or erase collaboration record for this element is
					// cleared before the change is applied.
					commandManager.setLatestCollaborationIdOfTarget(internal.elementId(),
							DrDirectionType.ADD_REMOVE, null);
					commandManager.setLatestCollaborationIdOfTarget(internal.elementId(),
							DrDirectionType.ERASE, null);
				}
			}

			DrElement element = elementManager.getElementById(internal.elementId());
			if (element == null) {
				if (removeInternals != null) {
					removeInternals.add(internal);
				}
				continue;
			}

			// An element that cannot own rubber-band handles is logged and skipped, but its entry
			// is kept.
			if (!(element instanceof DrOvRubberBandHandleOwner)) {
				DrUtLogger.error(0x03,
						DrUtIdGenerator.stringFromId(internal.elementId()));
				continue;
			}

			DrOvRubberBandHandleOwner owner = (DrOvRubberBandHandleOwner)element;

			Map<String, Number> srcVar = (doNormal) ?
				internal.nextVariation() : internal.prevVariation();
			if (srcVar == null) {
				DrUtLogger.error(0x04,
						DrUtIdGenerator.stringFromId(internal.elementId()));
				continue;
			}

			boolean updateHandle = false;
			// A handle that cannot be found by index falls to applyUnknownVariation, whose result
			// decides whether anything changed.
			DrOvRubberBandHandle extraHandle = owner.getHandleAtIndex(internal.handleIndex());
			if (extraHandle != null) {
				Map<String, Number> dstVar = owner.getVariationOfHandle(extraHandle);
				if (updateInternal || updateModel) {
					boolean updateVariation = false;
					if (dstVar != null) {
						// Going forward, the handle's current value becomes the previous
						// variation; going backward, it becomes the next one. Either is replaced
						// only when missing or different.
						if (doNormal) {
							if ((internal.prevVariation() == null) ||
								(!owner.checkVariationsEqualityOfHandle(extraHandle, internal.prevVariation(), dstVar))) {
								internal.setPrevVariation(dstVar);
								updateVariation = true;
							}
						} else {
							if ((internal.nextVariation() == null) ||
								(!owner.checkVariationsEqualityOfHandle(extraHandle, internal.nextVariation(), dstVar))) {
								internal.setNextVariation(dstVar);
								updateVariation = true;
							}
						}
					} else {
						DrUtLogger.error(0x05,
								DrUtIdGenerator.stringFromId(internal.elementId()));
					}
					// Only the field that was just captured is written back, and only for entries
					// restored from a model.
					if (updateModel && updateVariation && (internal.model() != null)) {
						if (doNormal) {
							internal.savePrevVariationToModel(internal.model());
						} else {
							internal.saveNextVariationToModel(internal.model());
						}
					}
				}
				
				// The handle is set only when the target differs from its current value, so
				// applying an equal variation leaves the model and canvas unmarked.
				if (!(owner.checkVariationsEqualityOfHandle(extraHandle, srcVar, dstVar))) {
					owner.setVariationOfHandle(extraHandle, srcVar);
					updateHandle = true;
				}
			} else {
				updateHandle = owner.applyUnknownVariation(srcVar);
			}
			
			if (updateHandle) {
				DrSelection selection = this.context().selectionManager().getSelectionContainsElement(element);
				if (selection != null) {
					selectionMap.put(selection.uid(), selection);
				}
				if (m_updatedElementIds != null) {
					m_updatedElementIds.add(element.uid());
				}
				this.setModifiedModel(true);
				this.setModifiedCanvas(true);
			}
		}

		// remove elements
		//------------------------------------------
		if ((removeInternals != null) && (removeInternals.size() > 0)) {
			for (DrSetExtraHandleVariationInternal internal : removeInternals) {
				m_internalMap.remove(internal.elementId());
				if (updateModel && (internal.model() != null)) {
					DrAcModel.removeChild(internal.model());
				}
			}
		}
		
		if (selectionMap.size() > 0) {
			DrSelectionManager selectionManager = this.context().selectionManager();
			for (DrSelection selection : selectionMap.values()) {
				// Selections being edited are left alone; only idle ones are refreshed to fit the
				// changed elements.
				if (!selection.isEditing()) {
					selectionManager.updateSelection(selection);
				}
			}
			selectionMap.clear();
		}

		return (createReverseDirection ? this : null);
	}
	/**
	 * Each child model becomes one entry; a child without an element id is logged and dropped, and
	 * a repeated id overwrites the earlier entry.
	 */
	@Override /*package*/ boolean restoreFromModel_(IModel model) {
		m_model = model;

		IModel subModel = DrAcModel.firstChild(model);
		while (subModel != null) {
			DrSetExtraHandleVariationInternal internal = new DrSetExtraHandleVariationInternal();
			internal.restoreFromModel(subModel);

			if (internal.elementId() != null) {
				m_internalMap.put(internal.elementId(), internal);
			} else {
				DrUtLogger.error(0x00, null);
			}

			subModel = DrAcModel.nextSibling(subModel);
		}

		return (true);
	}
	/**
	 * Writes one typed child model per queued entry under the given model.
	 */
	@Override /*package*/ boolean saveToModel_(IModel model) {
		
		for (DrSetExtraHandleVariationInternal internal : m_internalMap.values()) {
			IModel subModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(subModel);
			DrAcModel.addChild(subModel, model);
		}

		return (true);
	}
	@Override /*package*/ void destroy_() {
		m_model = null;

		if (m_internalMap != null) {
			m_internalMap.clear();
			m_internalMap = null;
		}
		
		if (m_variationMap != null) {
			m_variationMap.clear();
			m_variationMap = null;
		}
		
		m_updatedElementIds = null;
	}
	/**
	 * Forward runs strip "p" from each child and park it. Backward runs park "n" and move "p" into
	 * "n", removing "n" when there is no "p". For example, n=A and p=B under UNDO are sent as n=B
	 * with A parked.
	 */
	@SuppressWarnings("null")
	@Override public void beforeSendModel(IModel model) {
		super.beforeSendModel(model);
		
		boolean doNormal = true;
		switch (this.executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			if (m_variationMap == null) {
				m_variationMap = new HashMap<DrUtId, Map<String, ?>>();
			}			
			break;
		case UNDO:
		case REVERSE:
			if (m_variationMap == null) {
				m_variationMap = new HashMap<DrUtId, Map<String, ?>>();
			}			
			doNormal = false;
			break;
		default:
			DrUtLogger.error(0x00, null);
			return;
		}
		
		for (IModel internalModel = DrAcModel.firstChild(model);
			 internalModel != null;
			 internalModel = DrAcModel.nextSibling(internalModel)) {

			DrUtId elementId = 
				DrSetExtraHandleVariationInternal.getElementIdFromModel(internalModel);
			
			if (doNormal) {
				Map<String, ?> variation =
					DrAcModel.dictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, internalModel);
				if (variation != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, internalModel);
					m_variationMap.put(elementId, variation);
				}
			} else {
				Map<String, ?> variation =
					DrAcModel.dictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, internalModel);
				if (variation != null) {
					m_variationMap.put(elementId, variation);
				}
				
				variation = DrAcModel.dictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, internalModel);
				if (variation != null) {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_VARIATION, internalModel);					
					DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, variation, internalModel);
				} else {
					DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, internalModel);
				}
			}
		}
	}
	@Override
	public void afterSendModel(IModel model) {
		super.afterSendModel(model);
		
		// When nothing was parked, no property is restored and no collaboration id is recorded.
		if (m_variationMap.size() != 0) {
			boolean doNormal = true;
			switch (this.executionType()) {
			case NORMAL:
			case REGISTER:
			case REDO:
				break;
			case UNDO:
			case REVERSE:
				doNormal = false;
				break;
			default:
				DrUtLogger.error(0x00, null);
				return;
			}
			
			for (IModel internalModel = DrAcModel.firstChild(model);
				 internalModel != null;
				 internalModel = DrAcModel.nextSibling(internalModel)) {

				DrUtId elementId = 
					DrSetExtraHandleVariationInternal.getElementIdFromModel(internalModel);
				
				Map<String, ?> variation = m_variationMap.get(elementId);
				
				if (doNormal) {
					if (variation != null) {
						DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, variation, internalModel);
					}	
				} else {
					Map<String, ?> prevVariation =
						DrAcModel.dictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, internalModel);
					if (prevVariation != null) {
						DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_PREV_VARIATION, prevVariation, internalModel);
					}
					if (variation != null) {
						DrAcModel.setDictionaryPropertyForName(MODEL_PROPERTY_NEXT_VARIATION, variation, internalModel);
					} else {
						DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_VARIATION, internalModel);
					}
				}
				
				// Records this direction's collaboration id as the latest for the element; the
				// count comparison during execution relies on it.
				this.context().commandManager().setLatestCollaborationIdOfTarget(
						elementId, DrDirectionType.SET_EXTRA_HANDLE_VARIATION, this.collaborationId());
			}
			
			m_variationMap.clear();
		}
	}
}
