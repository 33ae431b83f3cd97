/*
 * Records a batch of element additions and removals as one reversible, saveable drawing command
 * and replays it against the element, group, selection and interval managers of context(). Entries
 * are queued with addElement and removeElement, or restored from child models, after init_ has
 * run. executeAndCreateReverseDirection_ then runs them in order, or in reverse order with ADD and
 * REMOVE swapped, depending on the inherited execution type. When an element is gone but stroke
 * pieces of it survive, those pieces are moved, restyled or removed instead, and the entry can be
 * replaced by one entry per piece in both m_internals and m_model. beforeSendModel and
 * afterSendModel strip and restore element payloads around sending, and stamp targets with the
 * collaboration id that checkWhetherExecuteInternal later compares against.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.Matrix;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.DrPointsBaseElement;
import com.zenvitec.un.draw2.module.element.DrRectBaseElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * init_ creates m_internals and m_selectionMap, so it must run before entries are queued, restored
 * or executed.
 */
public class DrAddRemoveDirection extends DrDirection {
	/**
	 * This is the model type of every child written per entry; it shares its letter with
	 * MODEL_PROPERTY_ELEMENT_ID but is used as a type, not as a property key.
	 */
	private final static String MODEL_TYPE_INTERNAL                    = "i";

	/**
	 * Written on the outgoing model only while an UNDO or REVERSE run is being sent, so that
	 * restoreFromModel_ on the receiving side reads the entries backwards with ADD and REMOVE
	 * swapped.
	 */
	private final static String MODEL_PROPERTY_RESTORE_TYPE            = "r";
	/**
	 * The save methods write each key only when its value is meaningful and remove it otherwise,
	 * so a missing key reads back as the default: ADD, -1 or null.
	 */
	private final static String MODEL_PROPERTY_EXECUTION_TYPE          = "t";
	private final static String MODEL_PROPERTY_ELEMENT_ID              = "i";
	private final static String MODEL_PROPERTY_ELEMENT_MODEL           = "m";
	private final static String MODEL_PROPERTY_ELEMENT_ORDER           = "o";
	private final static String MODEL_PROPERTY_GROUPS                  = "g";
	private final static String MODEL_PROPERTY_STROKE_START_INDEX      = "s";
	private final static String MODEL_PROPERTY_STROKE_END_INDEX        = "e";
	private final static String MODEL_PROPERTY_BASE_STROKE_ID          = "b";
	
	/**
	 * NORMAL reads entries first to last as stored; REVERSE reads them last to first and swaps
	 * each ADD and REMOVE.
	 */
	private enum DrRestoreType {
		NORMAL, REVERSE
	}
	/**
	 * ADD is the default and is never written, so only REMOVE appears in a saved entry.
	 */
	private enum DrExecutionType {
		ADD, REMOVE
	}
	
	/**
	 * One queued add or remove. model is the entry's own child model and is filled only on restore
	 * or for sub-stroke replacements. element is non-null only for entries built from a live
	 * object, and that sends addElementWithInternal down its direct-add branch.
	 */
	private static class DrAddRemoveInternal {
		IModel         model;
		DrExecutionType executionType;
		DrElement          element;
		DrUtId             elementId;
		IModel         elementModel;
		int               elementOrder;
		List<DrUtId>        groups;
		double            strokeStartIndex;
		double            strokeEndIndex;
		DrUtId             baseStrokeId;

		/**
		 * -1 marks order and stroke indices as unset. A start index of 0 or more is what later
		 * code uses to tell a stroke entry from any other entry.
		 */
		DrAddRemoveInternal() {
			executionType = DrExecutionType.ADD;
			elementOrder  = -1;
			strokeStartIndex = -1;
			strokeEndIndex   = -1;
		}

		/**
		 * Reads the fields back from one entry model. element stays null, so a restored entry is
		 * re-added from elementModel rather than from an object.
		 */
		void restoreFromModel(IModel model_) {
			model         = model_;
			executionType = getExecutionTypeFromModel(model);
			elementId     = getElementIdFromModel(model);

			elementModel  = DrAcModel.modelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, model);
			elementOrder  = DrAcModel.intPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, elementOrder, model);
			// Group ids are stored as strings. groups stays null when the array is absent or
			// empty, and ids that fail to parse are logged and dropped, so three stored ids with
			// one bad one restore as two.
			List<String> stringArray = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_GROUPS, model);
			if (stringArray != null && stringArray.size()> 0) {
				List<DrUtId> groups_ = new ArrayList<DrUtId>(stringArray.size());
				for (String str : stringArray) {
					DrUtId id = DrUtIdGenerator.idFromString(str);
					if (id != null) {
						groups_.add(id);
					} else {
						DrUtLogger.error(0,str);
					}
				}
				groups = groups_;
			}

			strokeStartIndex = getStrokeStartIndexFromModel(model);
			strokeEndIndex   = getStrokeEndIndexFromModel(model);
			baseStrokeId     = getBaseStrokeIdFromModel(model);
		}

		/**
		 * Each field goes through its own save method. removeElementWithInternal also calls these
		 * methods one at a time, so that only the fields that changed are patched.
		 */
		void saveToModel(IModel model_) {
			saveExecutionTypeToModel(model_);
			saveElementIdToModel(model_);
			saveElementModelToModel(model_);
			saveElementOrderToModel(model_);
			saveGroupsToModel(model_);
			saveStrokeStartIndexToModel(model_);
			saveStrokeEndIndexToModel(model_);
			saveBaseStrokeIdToModel(model_);
		}

		/**
		 * ADD is left implicit by removing the key, which matches the ADD default in
		 * getExecutionTypeFromModel.
		 */
		void saveExecutionTypeToModel(IModel model_) {
			if (executionType == DrExecutionType.REMOVE) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, model_);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, model_);
			}
		}

		void saveElementIdToModel(IModel model_) {
			if (elementId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, elementId, model_);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model_);
			}
		}

		void saveElementModelToModel(IModel model_) {
			if (elementModel != null) {
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, elementModel, model_);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, model_);
			}
		}

		/**
		 * Orders below zero mean unset and are not written.
		 */
		void saveElementOrderToModel(IModel model_) {
			if (elementOrder >= 0) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, elementOrder, model_);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, model_);
			}
		}

		/**
		 * Ids that cannot be turned into strings are logged and skipped. A null or empty list
		 * removes the key instead.
		 */
		void saveGroupsToModel(IModel model_) {
			if (groups != null && groups.size() > 0) {
				List<String> groups_ = new ArrayList<String>(groups.size());
				for (DrUtId group : groups) {
					String groupStr = DrUtIdGenerator.stringFromId(group);
					if (groupStr != null) {
						groups_.add(groupStr);
					} else {
						DrUtLogger.error(0,null);
					}
				}
				DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_GROUPS, groups_, model_);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_GROUPS, model_);
			}
		}

		/**
		 * A negative index means the entry is not a stroke and leaves no key; the same rule
		 * applies to the end index.
		 */
		void saveStrokeStartIndexToModel(IModel model_) {
			if (strokeStartIndex >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, strokeStartIndex, model_);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model_);
			}
		}

		void saveStrokeEndIndexToModel(IModel model_) {
			if (strokeEndIndex >= 0) {
				DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, strokeEndIndex, model_);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model_);
			}
		}

		void saveBaseStrokeIdToModel(IModel model_) {
			if (baseStrokeId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, baseStrokeId, model_);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model_);
			}
		}

		/**
		 * These static readers let beforeSendModel and afterSendModel inspect entry models without
		 * building a DrAddRemoveInternal.
		 */
		static DrExecutionType getExecutionTypeFromModel(IModel model) {
			return DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, model);
		}

		static DrUtId getElementIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
		}

		static double getStrokeStartIndexFromModel(IModel model) {
			return DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, -1, model);
		}

		static double getStrokeEndIndexFromModel(IModel model) {
			return DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, -1, model);
		}

		static DrUtId getBaseStrokeIdFromModel(IModel model) {
			return DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
		}
	}
	
	/**
	 * Entries in recording order. Forward runs walk the list front to back, and reverse runs walk
	 * it back to front.
	 */
	private List<DrAddRemoveInternal>      m_internals;
	/**
	 * Optional sets supplied by the caller. When non-null, they collect the ids of elements added
	 * or removed during execution.
	 */
	private HashSet<DrUtId>                m_addedElementIds;
	private HashSet<DrUtId>                m_removedElementIds;

	/**
	 * Built only when registerReverse is on. It maps an original entry's element id to the
	 * per-piece entries that replace it after the run.
	 */
	private Map<DrUtId, List<DrAddRemoveInternal>> m_replacementMap;
	/**
	 * Selections touched during execution, keyed by uid, so that each one is refreshed once at the
	 * end and then cleared.
	 */
	private Map<DrUtId, DrSelection>               m_selectionMap;
	/**
	 * Payloads stashed by beforeSendModel and put back by afterSendModel, keyed by element id.
	 * They are created lazily on the first send.
	 */
	private Map<DrUtId, IModel> m_elementModelMap;
	private Map<DrUtId, Integer> m_elementOrderMap;
	private Map<DrUtId, List<String>> m_groupsMap;

	/**
	 * The model this direction was restored from. Its children are kept in step with m_internals,
	 * and it must be non-null for UNDO and REDO runs to register reverse entries.
	 */
	private IModel m_model;

	/**
	 * Queues an addition, allowed only before execution. elementId is left unset here and is taken
	 * from the element when the element is actually added.
	 */
	public void addElement(DrElement element, int elementOrder_, List<DrUtId> groups_) {
		if (wasExecuted()) {
			DrUtLogger.error(0, null);
			return;
		}
		if (element == null) {
			DrUtLogger.error(1, null);
			return;
		}

		// Any negative order collapses to -1, the unset value; for example, -5 becomes -1 and is
		// then not saved.
		if (elementOrder_ < 0) {
			elementOrder_ = -1;
		}
		DrAddRemoveInternal internal = new DrAddRemoveInternal();
		internal.executionType = DrExecutionType.ADD;
		internal.element       = element;
		internal.elementModel  = element.model();
		internal.elementOrder  = elementOrder_;
		internal.groups        = groups_;

		// Stroke pieces keep their index range and base stroke, so that a later re-add can find
		// sibling pieces through the interval manager.
		if (element.type() == DrElementType.STROKE) {
			DrStrokeElement strokeElement = (DrStrokeElement)element;
			internal.strokeStartIndex = strokeElement.startIndex();
			internal.strokeEndIndex   = strokeElement.endIndex();
			internal.baseStrokeId     = strokeElement.baseStrokeId();
		}


		m_internals.add(internal);
	}

	/**
	 * Queues the removal of an active element. Order and groups are not captured here;
	 * removeElementWithInternal reads them from the live element at execution time.
	 */
	public void removeElement(DrElement element) {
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

		DrAddRemoveInternal internal = new DrAddRemoveInternal();
		internal.executionType = DrExecutionType.REMOVE;
		internal.element       = element;
		internal.elementId     = element.uid();
		internal.elementModel  = element.model();

		if (element.type() == DrElementType.STROKE) {
			DrStrokeElement strokeElement = (DrStrokeElement)element;
			internal.strokeStartIndex = strokeElement.startIndex();
			internal.strokeEndIndex   = strokeElement.endIndex();
			internal.baseStrokeId     = strokeElement.baseStrokeId();
		}

		m_internals.add(internal);
	}

	public HashSet<DrUtId> addedElementIds() {
		return m_addedElementIds;
	}

	public void setAddedElementIds(HashSet<DrUtId> value) {
		m_addedElementIds = value;
	}

	public HashSet<DrUtId> removedElementIds() {
		return m_removedElementIds;
	}

	public void setRemovedElementIds(HashSet<DrUtId> value) {
		m_removedElementIds = value;
	}

	/**
	 * m_selectionMap is needed by every run, and m_internals is appended to by addElement,
	 * removeElement and restoreFromModel_.
	 */
	@Override
	protected boolean init_() {
		m_internals    = new ArrayList<DrAddRemoveInternal>();
		m_selectionMap = new HashMap<DrUtId, DrSelection>();
		return true;
	}

	@Override
	protected DrDirectionType type_() {
		return DrDirectionType.ADD_REMOVE;
	}

	/**
	 * This is always true, because executeAndCreateReverseDirection_ hands back this same object
	 * as the reverse.
	 */
	@Override
	protected boolean hasReverse_() {
		return true;
	}

	@Override
	protected boolean canSave_() {
		return true;
	}

	/**
	 * Runs the queued entries and returns this object as its own reverse, or null when the caller
	 * does not want a reverse registered. An empty batch changes nothing.
	 */
	@Override
	protected DrDirection executeAndCreateReverseDirection_(boolean registerReverseDirection_) {
		DrDirection direction = this;

		if (m_internals.size() == 0) {
			if (!registerReverseDirection_) {
				direction = null;
			}

			return direction;
		}

		// The inherited execution type picks the walk and whether replacements are recorded.
		// NORMAL, REGISTER and REDO walk forward; REVERSE and UNDO walk backward with ADD and
		// REMOVE swapped. Only UNDO and REDO on a restored direction, where m_model is set,
		// rebuild entries.
		boolean doNormalAlgorithm = true;
		boolean registerReverse = true;
		switch (executionType()) {
		case NORMAL:
			doNormalAlgorithm = true;
			registerReverse = false;
			break;
		case REGISTER:
			doNormalAlgorithm = true;
			registerReverse = false;		break;
		case REVERSE:
			doNormalAlgorithm = false;
			registerReverse = false;
			break;
		case UNDO:
			doNormalAlgorithm = false;
			if (m_model != null) {
				registerReverse = true;
			} else {
				registerReverse = false;
			}
			break;
		case REDO:
			doNormalAlgorithm = true;
			if (m_model != null) {
				registerReverse = true;
			} else {
				registerReverse = false;
			}
			break;
		default:
			DrUtLogger.error(0, null);
			if (!registerReverseDirection_) {
				direction = null;
			}
			return direction;
		}

	 	// The map must exist before the walk, because the add and remove helpers put replacements
	 	// into it whenever registerReverse is true.
	 	if (registerReverse) {
			m_replacementMap = new HashMap<DrUtId, List<DrAddRemoveInternal>>();
		}

		if (doNormalAlgorithm) {
			for (DrAddRemoveInternal iElement : m_internals) {
				switch (iElement.executionType) {
				case ADD:
					addElementWithInternal(iElement, doNormalAlgorithm, registerReverse);
					break;
				case REMOVE:
					removeElementWithInternal(iElement, doNormalAlgorithm, registerReverse);
					break;
				default:
					DrUtLogger.error(1, null);
					break;
				}
			}
		} else {
			// Walking backwards handles later entries first. An element that was added and then
			// removed in one batch is re-added and then removed again, ending where the batch
			// started.
			Iterable<DrAddRemoveInternal> reversedList = IOSUtil.reversedList(m_internals);
			for (DrAddRemoveInternal iElement : reversedList) {
				switch (iElement.executionType) {
				case ADD:
					removeElementWithInternal(iElement, doNormalAlgorithm, registerReverse);
					break;
				case REMOVE:
					addElementWithInternal(iElement, doNormalAlgorithm, registerReverse);
					break;
				default:
					DrUtLogger.error(2, null);
					break;
				}
			}
		}

		// Rebuilds the entry list and the children of m_model in the same order, splicing each
		// replaced entry's per-piece entries into its place. For example, entries [A, B, C] where
		// B was split into B1 and B2 become [A, B1, B2, C].
		if (registerReverse && m_replacementMap.size() > 0) {
			List<DrAddRemoveInternal> newInternals = new ArrayList<DrAddRemoveInternal>();
			DrAcModel.removeChildren(m_model);
			for (DrAddRemoveInternal internal1 : m_internals) {
				List<DrAddRemoveInternal> replacements1 = m_replacementMap.get(internal1.elementId);
				if (replacements1 != null) {
					for (DrAddRemoveInternal internal2 : replacements1) {
						newInternals.add(internal2);
						DrAcModel.addChild(internal2.model, m_model);
					}
				} else {
					newInternals.add(internal1);
					DrAcModel.addChild(internal1.model, m_model);
				}
			}
			m_internals = newInternals;
		}

		// Selections are refreshed only after all entries have run, and any selection still being
		// edited is skipped, so a selection hit by several entries updates once.
		if (m_selectionMap.size() > 0) {
			DrSelectionManager selectionManager = context().selectionManager();
			for (DrSelection selection : m_selectionMap.values()) {
				if (!selection.isEditing()) {
					selectionManager.updateSelection(selection);
				}
			}
			m_selectionMap.clear();
		}

		if (!registerReverseDirection_) {
			direction = null;
		}
		return direction;
	}

	/**
	 * Keeps the model so that later UNDO and REDO runs can rewrite its children. The restore type
	 * defaults to NORMAL when the key is absent.
	 */
	@Override
	protected boolean restoreFromModel_(IModel model) {
		boolean ans = false;
		m_model = model;

		DrRestoreType restoreType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.NORMAL, model);
		switch (restoreType) {
		case NORMAL:
		case REVERSE:
              {
				  // REVERSE clears the flag and falls through to NORMAL's break, so only REVERSE
				  // reads backwards.
				  boolean doNormalAlgorithm = true;
				  switch(restoreType) {
				  case REVERSE:
					  doNormalAlgorithm = false;
				  case NORMAL:
				  default:
					  break;
				  }

				  IModel internalModel;
				  if (doNormalAlgorithm) {
					  internalModel = DrAcModel.firstChild(model);
				  } else {
					  internalModel = DrAcModel.lastChild(model);
				  }

				  // In REVERSE mode the last child becomes the first entry and each ADD or REMOVE
				  // is swapped, so the restored list is the inverse of the saved batch. For
				  // example, children [ADD X, REMOVE Y] restore as [ADD Y, REMOVE X].
				  while (internalModel != null) {
						DrAddRemoveInternal internal = new DrAddRemoveInternal();
						internal.restoreFromModel(internalModel);
						if (!doNormalAlgorithm) {
							switch(internal.executionType) {
							case ADD:
								internal.executionType = DrExecutionType.REMOVE; break;
							case REMOVE:
								internal.executionType = DrExecutionType.ADD; break;
							default:
								break;
							}
						}
						m_internals.add(internal);
						if (doNormalAlgorithm) {
							internalModel = DrAcModel.nextSibling(internalModel);
						} else {
							internalModel = DrAcModel.prevSibling(internalModel);
						}
					}

				  ans = true;
                 } break;
		default:
			DrUtLogger.error(0, null);
			break;
		}

		return ans;
	}

	/**
	 * Creates a fresh child under the given model for each entry, in list order, and fills it from
	 * that entry's fields.
	 */
	@Override
	protected boolean saveToModel_(IModel model) {
		for (DrAddRemoveInternal internal : m_internals) {
			IModel internalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(internalModel);

			DrAcModel.addChild(internalModel, model);
		}

		return true;
	}

	/**
	 * Drops references to entries and maps; the elements held by entries are not destroyed here.
	 */
	@Override
	protected void destroy_() {
		m_model = null;
		if (m_internals != null) {
			m_internals.clear();
			m_internals = null;
		}
		if (m_replacementMap != null) {
			m_replacementMap.clear();
			m_replacementMap = null;
		}
		if (m_selectionMap != null) {
			m_selectionMap.clear();
			m_selectionMap = null;
		}
		if (m_elementModelMap != null) {
			m_elementModelMap.clear();
			m_elementModelMap = null;
		}
		if (m_elementOrderMap != null) {
			m_elementOrderMap.clear();
			m_elementOrderMap = null;
		}
		if (m_groupsMap != null) {
			m_groupsMap.clear();
			m_groupsMap = null;
		}
		m_addedElementIds   = null;
		m_removedElementIds = null;
	}

	/**
	 * Before sending, entries whose effect is a removal lose their element model, order and
	 * groups, which are parked in the maps by element id. In UNDO and REVERSE runs these are the
	 * ADD entries, and the REVERSE restore type is set so the receiver reads the batch backwards.
	 */
	@Override
	public void beforeSendModel(IModel model) {
		super.beforeSendModel(model);

		// UNDO and REVERSE clear doNormal and fall through to REDO's break, while REDO keeps
		// doNormal true.
		boolean doNormal = true;
		switch (executionType()) {
		case NORMAL:
		case REGISTER:
			doNormal = true;
			break;
		case UNDO:
		case REVERSE:
			doNormal = false;
		case REDO:
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}

		if (!doNormal) {
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.REVERSE, model);
		}

		// All three maps are created together, so checking one of them is enough.
		if (m_elementModelMap == null) {
			m_elementModelMap = new HashMap<DrUtId, IModel>();
			m_elementOrderMap = new HashMap<DrUtId, Integer>();
			m_groupsMap = new HashMap<DrUtId, List<String>>();
		}

		IModel internalModel = DrAcModel.firstChild(model);
		while (internalModel != null) {
			DrExecutionType executionType = DrAddRemoveInternal.getExecutionTypeFromModel(internalModel);

			// Entries that will add on the receiving side keep their payload, because the restored
			// add path needs elementModel. A removal needs only the id and the stroke fields.
			if (doNormal) {
				if (executionType == DrExecutionType.ADD) {
					internalModel = DrAcModel.nextSibling(internalModel);
					continue;
				}
			} else {
				if (executionType == DrExecutionType.REMOVE) {
					internalModel = DrAcModel.nextSibling(internalModel);
					continue;
				}
			}

			DrUtId elementId = DrAddRemoveInternal.getElementIdFromModel(internalModel);
			if (elementId == null) {
				DrUtLogger.error(1, null);
				internalModel = DrAcModel.nextSibling(internalModel);
				continue;
			}

			IModel elementModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, internalModel);
			if (elementModel == null) {
				DrUtLogger.error(2, null);
				internalModel = DrAcModel.nextSibling(internalModel);
				continue;
			}

			// The payload is removed from the outgoing model and kept only in memory until
			// afterSendModel.
			DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, internalModel);
			m_elementModelMap.put(elementId, elementModel);

			// Order and groups are stashed only when present, so afterSendModel writes back only
			// what was there.
			int elementOrder = DrAcModel.intPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, -1, internalModel);
			if (elementOrder >= 0) {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, internalModel);
				m_elementOrderMap.put(elementId, elementOrder);
			}

			List<String> groups = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_GROUPS, internalModel);
			if (groups != null && groups.size() > 0) {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_GROUPS, internalModel);
				m_groupsMap.put(elementId, groups);
			}

			internalModel = DrAcModel.nextSibling(internalModel);
		}
	}

	/**
	 * Undoes the changes beforeSendModel made to the model, then stamps the target element of each
	 * processed entry, and the base stroke of stroke entries, with this direction's collaboration
	 * id.
	 */
	@Override
	public void afterSendModel(IModel model) {
		super.afterSendModel(model);

		boolean doNormal = true;
		switch (executionType()) {
		case NORMAL:
		case REGISTER:
			doNormal = true;
			break;
		case UNDO:
		case REVERSE:
			doNormal = false;
		case REDO:
			break;
		default:
			DrUtLogger.error(0, null);
			return;
		}


		if (!doNormal) {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTORE_TYPE, model);
		}

		DrCommandManager commandManager = context().commandManager();
		DrUtId collaborationId = collaborationId();

		IModel internalModel = DrAcModel.firstChild(model);
		while (internalModel != null) {
			DrUtId elementId = DrAddRemoveInternal.getElementIdFromModel(internalModel);
			if (elementId == null) {
				DrUtLogger.error(1, null);
				internalModel = DrAcModel.nextSibling(internalModel);
				continue;
			}

			DrExecutionType executionType = DrAddRemoveInternal.getExecutionTypeFromModel(internalModel);

			// Mirrors the filter in beforeSendModel, so the same removal entries get their payload
			// back. An entry with nothing stashed is left as is, and the continue also skips the
			// stamping below for it.
			if ((doNormal &&  executionType == DrExecutionType.REMOVE) 
				||
				(!doNormal && executionType == DrExecutionType.ADD)
				) {
				IModel elementModel = m_elementModelMap.get(elementId);
				if (elementModel == null) {
					internalModel = DrAcModel.nextSibling(internalModel);
					continue;
				}

				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_ELEMENT_MODEL, elementModel, internalModel);

				Integer elementOrder = m_elementOrderMap.get(elementId);
				if (elementOrder != null) {
					DrAcModel.setIntPropertyForName(MODEL_PROPERTY_ELEMENT_ORDER, (int)elementOrder, internalModel);
				}

				List<String> groups = m_groupsMap.get(elementId);
				if (groups != null) {
					DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_GROUPS, groups, internalModel);
				}
			}

			// checkWhetherExecuteInternal later compares a direction's collaboration count with
			// these stamps.
			commandManager.setLatestCollaborationIdOfTarget(elementId, DrDirectionType.ADD_REMOVE, collaborationId);
			// A start index of 0 or more marks a stroke entry. Without a base stroke id the
			// element is its own base, so an unsplit stroke S is stamped under S for ERASE.
			if (DrAddRemoveInternal.getStrokeStartIndexFromModel(internalModel) >= 0) {
				DrUtId baseStrokeId = DrAddRemoveInternal.getBaseStrokeIdFromModel(internalModel);
				if (baseStrokeId == null) {
					baseStrokeId = elementId;
				}
				commandManager.setLatestCollaborationIdOfTarget(baseStrokeId, DrDirectionType.ERASE, collaborationId);
			}

			internalModel = DrAcModel.nextSibling(internalModel);
		}

		// The maps are emptied, not dropped, so the next send reuses them.
		m_elementModelMap.clear();
		m_elementOrderMap.clear();
		m_groupsMap.clear();
	}

	/**
	 * Adds one entry's element. A live element object is added directly; otherwise the element is
	 * rebuilt from elementModel, reconciled with an element of the same id that is still present,
	 * or reassembled from surviving stroke pieces.
	 */
	private void addElementWithInternal(DrAddRemoveInternal internal, boolean doNormalAlgorithm, boolean registerReverse) {
		DrElementManager  elementManager  = context().elementManager();
		DrGrGroupManager     groupManager    = context().groupManager();
		DrSelectionManager selectionManager = context().selectionManager();

		// Only entries from addElement or sub-stroke replacements carry an element object;
		// restored entries take the else branch.
		if (internal.element != null) {

			elementManager.addElement(internal.element, internal.elementOrder);
			internal.elementId = internal.element.uid();
			if (internal.groups != null) {
				for (DrUtId group : internal.groups) {
					groupManager.addMember(internal.elementId, group);
				}
			}

			if (m_addedElementIds != null) {
				m_addedElementIds.add(internal.elementId);
			}

			setModifiedModel (true);
			setModifiedCanvas(true);
		} else {
			// A restored entry needs both the id and the saved model to do anything.
			if (internal.elementId == null) {
				DrUtLogger.error(0, null);
				return;
			}
			if (internal.elementModel == null) {
				DrUtLogger.error(1, null);
				return;
			}


			// Skips entries that an equal or newer collaboration stamp already covers.
			if (!checkWhetherExecuteInternal(internal, true)) {
				return;
			}

			boolean isChanged = false;
			DrElement element = elementManager.getElementById(internal.elementId);

			// An element with this id is still present, so only differences are applied: missing
			// group memberships first, then geometry and order for units, or a full rebuild for
			// other types.
			if (element != null) {

				if (internal.groups != null) {
					for (DrUtId group : internal.groups) {
						if (!groupManager.checkMember(internal.elementId, group)) {
							groupManager.addMember(internal.elementId, group);
							isChanged = true;
						}
					}
				}

				// A unit is moved by the difference between its saved and current geometry rather
				// than rebuilt. Translations subtract, scales and content scale divide, reversal
				// flags are XORed, and the angle difference goes through adjustDegree. For
				// example, saved translateX 30 over current 10 gives 20, and saved scaleWidth 2
				// over current 4 gives 0.5.
				if (element.type() == DrElementType.UNIT) {
                    DrRectBaseElement unitElement = (DrRectBaseElement)element;
					float  unitDeltaAngleInDegrees = 0.0f;
					float  unitDeltaContentScale   = 1.0f;
					float  unitDeltaTranslateX    = DrRectBaseElement.getTranslateXFromModel(internal.elementModel);
					float  unitDeltaTranslateY    = DrRectBaseElement.getTranslateYFromModel(internal.elementModel);
					float  unitDeltaScaleWidth   = DrRectBaseElement.getScaleWidthFromModel(internal.elementModel);
					float  unitDeltaScaleHeight  = DrRectBaseElement.getScaleHeightFromModel(internal.elementModel);
					boolean unitDeltaIsReversingX  = DrRectBaseElement.getIsReversingXFromModel(internal.elementModel);
					boolean unitDeltaIsReversingY  = DrRectBaseElement.getIsReversingYFromModel(internal.elementModel);
					unitDeltaAngleInDegrees = DrElement.checkAngleInDegreesFromModel(internal.elementModel, unitDeltaAngleInDegrees);
					unitDeltaContentScale   = DrElement.checkContentScaleFromModel(internal.elementModel, unitDeltaContentScale);

					unitDeltaTranslateX   = unitDeltaTranslateX   - unitElement.translateX();
					unitDeltaTranslateY   = unitDeltaTranslateY   - unitElement.translateY();
					unitDeltaScaleWidth  = unitDeltaScaleWidth  / unitElement.scaleWidth();
					unitDeltaScaleHeight = unitDeltaScaleHeight / unitElement.scaleHeight();
					unitDeltaIsReversingX   = unitDeltaIsReversingX ^ unitElement.isReversingX();
					unitDeltaIsReversingY   = unitDeltaIsReversingY ^ unitElement.isReversingY();
					unitDeltaAngleInDegrees = DrUtMathUtility.adjustDegree(unitDeltaAngleInDegrees - unitElement.angleInDegrees());
					unitDeltaContentScale   = unitDeltaContentScale / unitElement.contentScale();

					// Deltas that checkEquality finds equal to identity are snapped to it exactly,
					// so rounding noise does not trigger a change below.
					if (DrUtMathUtility.checkEquality(unitDeltaTranslateX,   0,   5)) {
						unitDeltaTranslateX   = 0;
					}
					if (DrUtMathUtility.checkEquality(unitDeltaTranslateY,   0,   5)) {
						unitDeltaTranslateY   = 0;
					}
					if (DrUtMathUtility.checkEquality(unitDeltaScaleWidth,  1,   5)) {
						unitDeltaScaleWidth  = 1;
					}
					if (DrUtMathUtility.checkEquality(unitDeltaScaleHeight, 1,   5)) {
						unitDeltaScaleHeight = 1;
					}
					if (DrUtMathUtility.checkEquality(unitDeltaAngleInDegrees, 0.0f, 5)) {
						unitDeltaAngleInDegrees = 0.0f;
					}
					if (DrUtMathUtility.checkEquality(unitDeltaContentScale,   1,   5)) {
						unitDeltaContentScale   = 1;
					}
					if (unitDeltaTranslateX   != 0
						 ||
							 unitDeltaTranslateY   != 0
						 ||
							 unitDeltaScaleWidth  != 1
						 ||
							 unitDeltaScaleHeight != 1
						 ||
							 unitDeltaIsReversingX   == true
						 ||
							 unitDeltaIsReversingY   == true
						 ||
							 unitDeltaAngleInDegrees != 0
						 ||
							 unitDeltaContentScale   != 1) {
						// Undo registration for units is switched off around the call so the
						// correction is not recorded separately; it must be switched back on right
						// after.
						context().setDisableUndoRegistrationForUnit(true);
						unitElement.applyVariationWithTranslate(unitDeltaTranslateX,
						 unitDeltaTranslateY,
						 unitDeltaScaleWidth,
						 unitDeltaScaleHeight,
						 unitDeltaIsReversingX,
						 unitDeltaIsReversingY,
						 unitDeltaAngleInDegrees,
						 unitDeltaContentScale);
						context().setDisableUndoRegistrationForUnit(false);
						isChanged = true;
					}

					// An unset or out-of-range order means the top. With lastElementOrder 9, both
					// -1 and 12 become 9.
					int newElementOrder = internal.elementOrder;
					if (!(newElementOrder >= 0 && newElementOrder <= elementManager.lastElementOrder())) {
						newElementOrder = elementManager.lastElementOrder();
					}
					// The element is moved only when a different element occupies the target
					// order.
					if (elementManager.getElementByOrder(newElementOrder) != element) {
						elementManager.changeOrderOfElement(element, newElementOrder);
						isChanged = true;
					}

				} else {
					// Other types are compared model to model. Any difference replaces the element
					// with one restored from the saved model, placed at the entry's order and in
					// the old element's selection slot, before the old element is destroyed.
					if (!DrAcModel.equalCompletely(internal.elementModel, element.model(), true)) {
						elementManager.removeElement(element);
						DrElement newElement = DrElement.restoreElementFromModel(internal.elementModel, context(), null);
						elementManager.addElement(newElement, internal.elementOrder);

						DrSelection selection = selectionManager.getSelectionContainsElement(element);
						if (selection != null) {
							int selectionElementOrder = selection.getOrderOfElement(element);
							if (selectionElementOrder >= 0) {
								selection.removeElementAtOrder(selectionElementOrder);
								selection.addElement(newElement, selectionElementOrder);
							} else {
								DrUtLogger.error(2, null);
								selection.addElement(newElement);
							}
						}
						element.destroy();
						isChanged   = true;
					}
				}
				// The selection is queued for the final refresh in
				// executeAndCreateReverseDirection_.
				if (isChanged) {
					setModifiedModel (true);
					setModifiedCanvas(true);
					DrSelection selection = selectionManager.getSelectionContainsElement(element);
					if (selection != null) {
						m_selectionMap.put(selection.uid(), selection);
					}
				}
			} else {
				// With no element of that id, a stroke may survive as pieces that the interval
				// manager tracks under a base stroke.
				if (DrElement.getTypeFromModel(internal.elementModel) == DrElementType.STROKE) {
					DrInIntervalManager intervalManager = context().intervalManager();
					List<DrUtId> subStrokeIds;
					{
						// An entry with a base stroke does nothing when the base stroke exists or
						// getIntervalContainingInterval finds an interval for its range; otherwise
						// the sub-intervals of that range are used. Without a base stroke, the
						// intervals grouped under the entry's own id are used.
						if (internal.baseStrokeId != null) {
							if (elementManager.getElementById(internal.baseStrokeId) != null) {
								return;
							}
							if (intervalManager.getIntervalContainingInterval(internal.strokeStartIndex,
								internal.strokeEndIndex,
								internal.baseStrokeId) != null) {
								return;
							}
							subStrokeIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex,
								internal.strokeEndIndex,
								internal.baseStrokeId);
						} else {
							subStrokeIds = intervalManager.getIntervalsInGroup(internal.elementId);
						}
					}
					if (subStrokeIds != null && subStrokeIds.size() > 0) {
						// The pieces are sorted by ascending order and moved together to the
						// clamped target order. The first piece's resulting order becomes the base
						// for the replacement orders below.
						List<DrElement> subStrokeList = elementManager.getSortedElementsByAscending(true, new HashSet<DrUtId>(subStrokeIds));
						List<DrAddRemoveInternal> replacements = null;
						if (registerReverse) {
							replacements = new ArrayList<DrAddRemoveInternal>(subStrokeList.size());
						}

						int newElementOrder = internal.elementOrder;
						if (!(newElementOrder >= 0 && newElementOrder <= elementManager.lastElementOrder())) {
							newElementOrder = elementManager.lastElementOrder();
						}
						elementManager.changeOrderOfElements(subStrokeList, newElementOrder);
						int firstSubStrokeOrder = elementManager.getOrderOfElement(subStrokeList.get(0));
						// The saved stroke's transform, angle, content scale and pen style are
						// what every piece is brought back to.
						Matrix  baseTransform      = DrPointsBaseElement.getTransformFromModel(internal.elementModel);
						float baseAngleInDegrees = 0.0f;
						float baseContentScale   = 1.0f;
						baseAngleInDegrees = DrElement.checkAngleInDegreesFromModel(internal.elementModel, baseAngleInDegrees);
						baseContentScale   = DrElement.checkContentScaleFromModel(internal.elementModel, baseContentScale);

						IModel     styleModel = DrStrokeElement.getPenStyleModelFromModel(internal.elementModel);
						DrStPenStyle    style      = null;
						// A style the style manager already knows is cloned. Otherwise one is
						// restored from the saved model with its uid cleared. A missing style
						// model is logged, and the pieces keep their own style.
						if (styleModel != null) {
							style = (DrStPenStyle)context().styleManager().getStyleByModel(styleModel);
							if (style != null) {
								style = style.cloneWithScale(1, style.model());
							} else if (style == null) {
								style = (DrStPenStyle)DrStStyle.restoreStyleFromModel(styleModel);
								if (style != null) {
									style.setUid(null);
								} else {
									DrUtLogger.error(3, null);
								}
							}
						} else {
							DrUtLogger.error(4, DrUtIdGenerator.stringFromId(internal.elementId));
						}

						// REMOVE entries reach this add path only during reverse walks. Their
						// replacements are prepended, so the stored list runs opposite to the
						// visit order.
						boolean doNormalAlgorithm2 = true;
						if (internal.executionType == DrExecutionType.REMOVE) {
							doNormalAlgorithm2 = false;
						}

						for (DrElement element1 : subStrokeList) {
							DrStrokeElement strokeElement = (DrStrokeElement)element1;
							if (strokeElement == null) {
								DrUtLogger.error(5, null);
								continue;
							}

							// Only pieces that differ get a correction. The delta transform
							// combines the inverse of the piece's transform with the base
							// transform. The angle delta is a normalised difference and the scale
							// delta a ratio; for example, base scale 2 over piece scale 4 gives
							// 0.5.
							if (!DrUtMathUtility.checkEquality(baseTransform, strokeElement.transform(), 5)
								||
									!DrUtMathUtility.checkEquality(baseAngleInDegrees, strokeElement.angleInDegrees(), 5)
								||
									!DrUtMathUtility.checkEquality(baseContentScale , strokeElement.contentScale(), 5)) {
								Matrix deltaTransform = IOSUtil.CGAffineTransformConcat(IOSUtil.CGAffineTransformInvert(strokeElement.transform()), baseTransform);
								float deltaAngleInDegrees = DrUtMathUtility.adjustDegree(baseAngleInDegrees - strokeElement.angleInDegrees());
								float deltaContentScale   = baseContentScale / strokeElement.contentScale();
								strokeElement.applyVariationWithTransform(deltaTransform, deltaAngleInDegrees, deltaContentScale);
							}
							if (style != null) {
								// Restyling can return a different element. If it does, the new
								// element takes the old one's order and selection slot, and the
								// old one is destroyed.
								DrElement newElement = DrStrokeElement.changePenStyleOfStrokeElement(strokeElement, style);
								if (newElement != strokeElement) {
									int elementOrder = elementManager.getOrderOfElement(strokeElement);
									elementManager.removeElement(strokeElement);
									elementManager.addElement(newElement, elementOrder);
									DrSelection selection = selectionManager.getSelectionContainsElement(strokeElement);
									if (selection != null) {
										int selectionElementOrder = selection.getOrderOfElement(strokeElement);
										if (selectionElementOrder >= 0) {
											selection.removeElementAtOrder(selectionElementOrder);
											selection.addElement(newElement, selectionElementOrder);
										} else {
											DrUtLogger.error(6, null);
											selection.addElement(newElement);
										}
									}
									strokeElement.destroy();
									strokeElement = (DrStrokeElement)newElement;
								}
							}
							if (internal.groups != null) {
								for (DrUtId group : internal.groups) {
									groupManager.addMember(strokeElement.uid(), group);
								}
							}

							// Each piece gets its own entry and child model, capturing its current
							// id, model, groups and stroke range, so that a later run can address
							// the pieces directly.
							if (registerReverse) {
								DrAddRemoveInternal internal2 = new DrAddRemoveInternal();
								internal2.model         = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, internal.model);
								internal2.executionType = internal.executionType;
								internal2.element       = strokeElement;
								internal2.elementId     = strokeElement.uid();
								internal2.elementModel  = strokeElement.model();
								internal2.groups        = new ArrayList<DrUtId>(groupManager.getGroupsContainingMember(strokeElement.uid(), false, false));
								internal2.strokeStartIndex = strokeElement.startIndex();
								internal2.strokeEndIndex   = strokeElement.endIndex();
								internal2.baseStrokeId     = strokeElement.baseStrokeId();
								internal2.saveToModel(internal2.model);
								if (doNormalAlgorithm2) {
									replacements.add(internal2);
								} else {
									replacements.add(0, internal2);
								}
							}
							DrSelection selection = selectionManager.getSelectionContainsElement(strokeElement);
							if (selection != null) {
								m_selectionMap.put(selection.uid(), selection);
							}
						}

						// Replacement orders run consecutively from the first piece's order. With
						// the first piece at 7 and three pieces, they are 7, 8 and 9.
						if (registerReverse) {
							int elementOrder = firstSubStrokeOrder;
							int j = 0;
							int replacementsCount = replacements.size();
							while (j < replacementsCount) {
								DrAddRemoveInternal internal2 = replacements.get(j);
								internal2.elementOrder = elementOrder + j;
								j++;
							}
							// Keyed by the original entry's id, so the splice in
							// executeAndCreateReverseDirection_ can find the replacements.
							m_replacementMap.put(internal.elementId, replacements);
						}

						setModifiedModel (true);
						setModifiedCanvas(true);
						return;
					}
				}

				// No sub strokes to reuse: rebuild the element from its saved model
				element = DrElement.restoreElementFromModel(internal.elementModel, context(), null);
				// Group membership and m_addedElementIds use the entry's saved id rather than the
				// uid read from the rebuilt element.
				elementManager.addElement(element, internal.elementOrder);
				if (internal.groups != null) {
					for (DrUtId group : internal.groups) {
						groupManager.addMember(internal.elementId, group);
					}
				}

				if (m_addedElementIds != null) {
					m_addedElementIds.add(internal.elementId);
				}

				setModifiedModel (true);
				setModifiedCanvas(true);
			}
		}
	}

	/**
	 * Removes one entry's element. The entry's model, order and groups are refreshed from the live
	 * element first, so a later reverse run restores the state at removal time. If the element is
	 * gone, its surviving stroke pieces are removed instead.
	 */
	private void removeElementWithInternal(DrAddRemoveInternal internal, boolean doNormalAlgorithm, boolean registerReverse) {
		DrElementManager  elementManager  = context().elementManager();
		DrGrGroupManager     groupManager    = context().groupManager();
		DrSelectionManager selectionManager = context().selectionManager();

		if (internal.elementId == null) {
			DrUtLogger.error(0, null);
			return;
		}

		if (!checkWhetherExecuteInternal(internal, false)) {
			return;
		}

		DrElement element = elementManager.getElementById(internal.elementId);

		if (element != null) {
			boolean needsUpdateElementModel = false;

			// Only fields that actually changed are rewritten into the entry model, and only when
			// reverse registration is on.
			if (!DrAcModel.equals(element.model(), internal.elementModel)) {
				needsUpdateElementModel = true;
			}
			if (needsUpdateElementModel) {
				internal.elementModel = element.model();
			}

			boolean needsUpdateElementOrder = false;
			if (elementManager.getOrderOfElement(element) != internal.elementOrder) {
				needsUpdateElementOrder = true;
			}
			if (needsUpdateElementOrder) {
				internal.elementOrder = elementManager.getOrderOfElement(element);
			}

			Set<DrUtId> groupMemberCache = groupManager.getGroupsContainingMember(element.uid(), false, false);
			boolean needsUpdateGroups = false;
			if (groupMemberCache != null) {
				if (internal.groups != null) {
					// Groups count as unchanged only when both sides are null, or when the sizes
					// match and every saved group is still present. For example, saved {g1} and
					// live {g1, g2} differ by size.
					if (groupMemberCache.size() == internal.groups.size()) {
						for (DrUtId group : internal.groups) {
							if (!groupMemberCache.contains(group)) {
								needsUpdateGroups = true;
								break;
							}
						}
					} else {
						needsUpdateGroups = true;
					}
				} else {
					needsUpdateGroups = true;
				}
			} else {
				if (internal.groups != null) {
					needsUpdateGroups = true;
				} else {
					needsUpdateGroups = false;
				}
			}
			if (needsUpdateGroups) {
				internal.groups = (groupMemberCache != null) ? new ArrayList<DrUtId>(groupMemberCache) : null;
			}
			if (registerReverse) {
				if (needsUpdateElementModel) {
					internal.saveElementModelToModel(internal.model);
				}
				if (needsUpdateElementOrder) {
					internal.saveElementOrderToModel(internal.model);
				}
				if (needsUpdateGroups) {
					internal.saveGroupsToModel(internal.model);
				}
			}

			// removeMember is called with only the element id, and only when the element belongs
			// to at least one group.
			if (internal.groups != null && internal.groups.size() > 0) {
				groupManager.removeMember(element.uid());
			}

			// The element leaves its selection before the manager removes it, and it is destroyed
			// last.
			DrSelection selection = selectionManager.getSelectionContainsElement(element);
			if (selection != null) {
				selection.removeElement(element);
				m_selectionMap.put(selection.uid(), selection);
			}

			elementManager.removeElement(element);
			if (m_removedElementIds != null) {
				m_removedElementIds.add(element.uid());
			}
			element.destroy();

			setModifiedModel (true);
			setModifiedCanvas(true);
		} else {
			// Same interval lookup as in addElementWithInternal: nothing is done when the base
			// stroke exists or a containing interval is found.
			DrInIntervalManager intervalManager = context().intervalManager();
			List<DrUtId> subStrokeIds;
			{
				if (internal.baseStrokeId != null) {
					if (elementManager.getElementById(internal.baseStrokeId) != null) {
						return;
					}
					if (intervalManager.getIntervalContainingInterval(internal.strokeStartIndex,
						internal.strokeEndIndex,
						internal.baseStrokeId) != null) {
						return;
					}
					subStrokeIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex,
						internal.strokeEndIndex,
						internal.baseStrokeId);
				} else {
					subStrokeIds = intervalManager.getIntervalsInGroup(internal.elementId);
				}
			}
			if (subStrokeIds != null && subStrokeIds.size() != 0) {
				// Orders are fetched once, before any removal. Each piece is then looked up by its
				// order after earlier pieces in this loop were removed, so the sequence of
				// subStrokeOrders decides which element each order hits.
				List<Integer> subStrokeOrders = elementManager.getSortedElementOrdersByAscending(false,new HashSet<DrUtId>(subStrokeIds));
				List<DrAddRemoveInternal> replacements = null;
				if (registerReverse) {
					replacements = new ArrayList<DrAddRemoveInternal>(subStrokeOrders.size());
				}

				// ADD entries reach this path only during reverse walks, so their replacements are
				// prepended.
				boolean doNormalAlgorithm2 = true;
				if (internal.executionType == DrExecutionType.ADD) {
					doNormalAlgorithm2 = false;
				}

				for (int subStrokeOrder : subStrokeOrders) {
					DrStrokeElement strokeElement = (DrStrokeElement)elementManager.getElementByOrder(subStrokeOrder);
					if (strokeElement == null) {
						DrUtLogger.error(1, null);
						continue;
					}

					if (registerReverse) {
						DrAddRemoveInternal internal2 = new DrAddRemoveInternal();
						internal2.model         = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, internal.model);
						internal2.executionType = internal.executionType;
						internal2.element       = strokeElement;
						internal2.elementId     = strokeElement.uid();
						internal2.elementModel  = strokeElement.model();
						// Unlike the add path, each replacement keeps the exact order its piece
						// had before removal.
						internal2.elementOrder  = subStrokeOrder;
						internal2.groups        = new ArrayList<DrUtId>(groupManager.getGroupsContainingMember(strokeElement.uid(), false, false));
						internal2.strokeStartIndex = strokeElement.startIndex();
						internal2.strokeEndIndex   = strokeElement.endIndex();
						internal2.baseStrokeId     = strokeElement.baseStrokeId();

						internal2.saveToModel(internal2.model);
						if (doNormalAlgorithm2) {
							replacements.add(internal2);
						} else {
							replacements.add(0, internal2);
						}
					}

					groupManager.removeMember(strokeElement.uid());
					DrSelection selection = selectionManager.getSelectionContainsElement(strokeElement);
					if (selection != null) {
						selection.removeElement(strokeElement);
						m_selectionMap.put(selection.uid(), selection);
					}
					elementManager.removeElement(strokeElement);
					if (m_removedElementIds != null) {
						m_removedElementIds.add(strokeElement.uid());
					}
					strokeElement.destroy();

					setModifiedModel (true);
					setModifiedCanvas(true);
				}

				if (registerReverse) {
					m_replacementMap.put(internal.elementId, replacements);
				}
			}
		}
	}


	/**
	 * Decides whether an entry runs under collaboration, and clears matching stamps. Without a
	 * collaboration id it returns true. Counts are compared only for this side's own directions
	 * under the current collaboration id; otherwise the element's stamp, and for strokes the base
	 * stroke's stamp, are cleared and the entry runs.
	 */
	private boolean checkWhetherExecuteInternal(DrAddRemoveInternal internal, boolean add) {
		boolean ans = true;

		DrCommandManager commandManager = context().commandManager();
		DrUtId collaborationId = collaborationId();
		if (collaborationId == null) {
			return ans;
		}
		ans = true;
		boolean needsClearRegistration = true;
		boolean needsClearRegistrationForBaseStroke = (internal.strokeStartIndex >= 0);
		DrUtId elementId = internal.elementId;
		DrUtId baseStrokeId = null;
		if (needsClearRegistrationForBaseStroke) {
			baseStrokeId = internal.baseStrokeId;
			if (baseStrokeId == null) {
				baseStrokeId = elementId;
			}
		}
		// Against the ADD_REMOVE stamp, count 3 versus stamp 5 skips and keeps the stamp, and 5
		// versus 5 skips and clears it. Count 6 versus 5 logs and runs, keeping the stamp. With no
		// stamp, the entry runs and nothing is cleared.
		if (bySelf() && commandManager.checkCurrentCollaborationId(collaborationId)) {
			DrUtId id = commandManager.getLatestCollaborationIdOfTarget(elementId, DrDirectionType.ADD_REMOVE);
			if (id != null) {
				if (collaborationId.count() <= id.count()) {
					ans = false;
					if (collaborationId.count() == id.count()) {
						needsClearRegistration = true;
					} else {
						needsClearRegistration = false;
					}
				} else {
					DrUtLogger.error(0, DrUtIdGenerator.stringFromId(collaborationId));
					needsClearRegistration = false;
				}
			} else {
				needsClearRegistration = false;
			}
			// For stroke entries, the base stroke's ERASE stamp is checked the same way, and its
			// outcome sets the result: an absent or older stamp sets it back to true.
			if (needsClearRegistrationForBaseStroke) {
				id = commandManager.getLatestCollaborationIdOfTarget(baseStrokeId, DrDirectionType.ERASE);
				if (id != null) {
					if (collaborationId.count() <= id.count()) {
						ans = false;
						if (collaborationId.count() == id.count()) {
							needsClearRegistrationForBaseStroke = true;
						} else {
							needsClearRegistrationForBaseStroke = false;
						}
					} else {
						DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId));
						ans = true;
						needsClearRegistrationForBaseStroke = false;
					}
				} else {
					ans = true;
					needsClearRegistrationForBaseStroke = false;
				}
			}
		}

		// A cleared stamp reads back as null and no longer stops later directions on the same
		// target.
		if (needsClearRegistration) {
			commandManager.setLatestCollaborationIdOfTarget(elementId, DrDirectionType.ADD_REMOVE, null);
		}
		if (needsClearRegistrationForBaseStroke) {
			commandManager.setLatestCollaborationIdOfTarget(baseStrokeId, DrDirectionType.ERASE, null);
		}


		return ans;
	}
}
