/*
 * Records a batch of group additions and removals, applies them to the context's group manager
 * when executed, and plays them back for undo or reverse runs. Callers queue operations before
 * dispatch with addGroupWithElements and removeGroup. Each queued operation is a DrGroupInternal
 * that holds the group id, the operation and a snapshot of member ids and stroke ranges. Execution
 * walks the queue forward for normal, register and redo runs. For undo and reverse runs it walks
 * the queue backward and inverts each operation. Affected selections are collected in
 * m_selectionMap and refreshed at the end. The queue is saved to and restored from child models,
 * and beforeSendModel and afterSendModel detach and reattach member snapshots around sending.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DrGroupDirection extends DrDirection {

//---------------------------------- public method ----------------------------------
	/**
	 * 栞グループを加える
	 * (dispatchする前に呼ぶこと)
	 * @param elements 栞グループに追加するElement list
	 */
	public void addGroupWithElements(List<DrElement> elements) {
		// After execution the queue is frozen, because a later addition would never be applied, so
		// the call is logged and ignored.
		if (wasExecuted()) {
			// dispatch済みのdirectionには追加しない
			DrUtLogger.error(0, null);	// プログラムエラー
			return;
		}
		// A null or empty list is logged and ignored, and no group id is allocated for it.
		if (elements == null || elements.size() == 0) {
			// 引数エラー
			DrUtLogger.error(1, null);
			return;
		}

		// The group id is allocated now, at queue time, but members join the group only when the
		// direction executes. The list reference is kept as given.
		DrGroupInternal internal = new DrGroupInternal();
		internal.executionType = DrExecutionType.ADD;
		internal.groupId = context().groupManager().createGroup();	// 新しい栞グループIDを作る
		internal.elements = elements;
		m_internals.add(internal);
	}

	/**
	 * 栞グループを削除する
	 * (dispatchする前に呼ぶこと)
	 * @param groupId 削除する栞グループのID
	 */
	public void removeGroup(DrUtId groupId) {
		if (wasExecuted()) {
			// dispatch済みのdirectionには追加しない
			DrUtLogger.error(0, null);	// プログラムエラー
			return;
		}
		if (groupId == null) {
			// 引数エラー
			DrUtLogger.error(1, null);
			return;
		}

		// Only groups that exist at queue time can be queued. removeGroupWithInternal checks again
		// at execution and skips a group that has vanished.
		if (!context().groupManager().checkGroup(groupId)) {
			// 渡された栞グループIDは存在しません
			DrUtLogger.error(2, null);
			return;
		}

		DrGroupInternal internal = new DrGroupInternal();
		internal.executionType = DrExecutionType.REMOVE;
		internal.groupId = groupId;
		m_internals.add(internal);
	}

//---------------------------------- DrDirection method ----------------------------------
	@Override protected boolean init_() {
		// m_membersModelMap is not created here; beforeSendModel creates it on first use.
		m_internals = new ArrayList<DrGroupInternal>();
		m_selectionMap = new HashMap<DrUtId, DrSelection>();
		return true;
	}

	@Override protected DrDirectionType type_() {
		return DrDirectionType.GROUP;
	}

	@Override protected boolean hasReverse_() {
		return true;
	}

	@Override protected boolean canSave_() {
		return true;
	}

	/**
	 * Returns this same object as its own reverse, because backward behaviour comes from
	 * executionType() at run time rather than from a separate direction. Returns null when no
	 * reverse is requested.
	 */
	@Override protected DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		DrDirection reverseDirection = this;

		// 登録する栞グループがない場合、dispatchする必要がないのでここで処理する
		// もし逆方向のdirectionが必要な場合、ここでそのまま自分を渡してreturnする
		if (m_internals.size() == 0) {
			if (!createReverseDirection) {
				reverseDirection = null;
			}
			return reverseDirection;
		}

		boolean normalExecution = true;
		boolean updateMembers = false;

		// UNDO deliberately falls through into REVERSE, so it sets both flags: it runs backward
		// and updates the snapshot. REVERSE only runs backward. REGISTER and REDO run forward and
		// update the snapshot. NORMAL runs forward and leaves the snapshot alone.
		switch (executionType()) {
		case NORMAL:
			break;
		case UNDO:
			updateMembers = true;
		case REVERSE:
			normalExecution = false;
			break;
		case REGISTER:
		case REDO:
			updateMembers = true;
			break;
		default:
			// プログラムエラー
			DrUtLogger.error(0, null);
			if (!createReverseDirection) {
				reverseDirection = null;
			}
			return reverseDirection;
		}

		if (normalExecution) {
			// Forward run: operations are applied in the order they were queued.
			for (DrGroupInternal internal : m_internals) {
				switch (internal.executionType) {
				case ADD:
					// 栞グループ生成
					addGroupWithInternal(internal, normalExecution, updateMembers);
					break;
				case REMOVE:
					// 栞グループ削除
					removeGroupWithInternal(internal, normalExecution, updateMembers);
					break;
				default:
					// プログラムエラー
					DrUtLogger.error(1, null);
					break;
				}
			}
		} else {
			// Backward run: the queue is walked last to first with each operation inverted. For
			// example, the batch [add A, remove B] is undone as re-create B, then remove A.
			for (DrGroupInternal internal : IOSUtil.reversedList(m_internals)) {
				switch (internal.executionType) {
				case ADD:
					// 栞グループ削除
					removeGroupWithInternal(internal, normalExecution, updateMembers);
					break;
				case REMOVE:
					// 栞グループ生成
					addGroupWithInternal(internal, normalExecution, updateMembers);
					break;
				default:
					// プログラムエラー
					DrUtLogger.error(2, null);
					break;
				}
			}
		}

		// Selections gathered by the add and remove helpers are refreshed once, after every
		// operation has run. Selections still being edited are skipped. Clearing the map keeps one
		// execution's selections out of the next.
		if (m_selectionMap.size() > 0) {
			DrSelectionManager selectionManager = context().selectionManager();
			for (DrSelection selection : m_selectionMap.values()) {
				if (!selection.isEditing()) {
					selectionManager.updateSelection(selection);
				}
			}
			m_selectionMap.clear();
		}

		if (!createReverseDirection) {
			reverseDirection = null;
		}
		return reverseDirection;
	}

	/**
	 * Rebuilds the queue from the child models written by saveToModel_. For a REVERSE restore type
	 * the children are read last to first and ADD and REMOVE are swapped, so a forward execution
	 * of the result matches a backward run of the sender's batch.
	 */
	@Override protected boolean restoreFromModel_(IModel model) {
		boolean result = false;

		m_model = model;

		// A missing property reads as NORMAL, because beforeSendModel writes this property only
		// for backward runs.
		DrRestoreType restoreType = DrAcModel.intPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.NORMAL, model);
		boolean normalExecution = true;
		IModel memberModel = null;
		switch(restoreType) {
		case NORMAL:
			break;
		case REVERSE:
			normalExecution = false;
			break;
		default:
			// プログラムエラー
			DrUtLogger.error(0, null);
			return result;
		}

		memberModel = normalExecution ? DrAcModel.firstChild(model) : DrAcModel.lastChild(model);
		while (memberModel != null) {
			DrGroupInternal internal = new DrGroupInternal();
			// The internal keeps a reference to memberModel, so later snapshot edits through
			// addMember and removeMemberWithId are written into this child model as well.
			internal.restoreFromModel(memberModel);
			if (!normalExecution) {
				// 逆方向復元ならexecution typeを反転させる
				switch (internal.executionType) {
				case ADD:
					internal.executionType = DrExecutionType.REMOVE;
					break;
				case REMOVE:
					internal.executionType = DrExecutionType.ADD;
					break;
				default:
					break;
				}
			}
			m_internals.add(internal);

			memberModel = normalExecution ? DrAcModel.nextSibling(memberModel) : DrAcModel.prevSibling(memberModel);
		}

		result = true;

		return result;
	}

	@Override protected boolean saveToModel_(IModel model) {
		for (DrGroupInternal internal : m_internals) {
			// Each operation becomes one child model in queue order, and restoreFromModel_ depends
			// on that order to replay or reverse the batch.
			IModel memberModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
			internal.saveToModel(memberModel);
			DrAcModel.addChild(memberModel, model);
		}

		return true;
	}

	@Override protected void destroy_() {
		m_model = null;
		if (m_internals != null) {
			m_internals.clear();
			m_internals = null;
		}
		if (m_selectionMap != null) {
			m_selectionMap.clear();
			m_selectionMap = null;
		}
		// m_membersModelMap stays null if the direction was never sent, hence the null check.
		if (m_membersModelMap != null) {
			m_membersModelMap.clear();
			m_membersModelMap = null;
		}
	}

//---------------------------------- send model method ----------------------------------
	@Override public void beforeSendModel(IModel model) {
		// Before the model is sent, the member snapshot is detached from each entry whose
		// execution removes a group in this direction. Forward runs detach REMOVE entries and
		// backward runs detach ADD entries. The detached snapshots are kept in m_membersModelMap
		// until afterSendModel puts them back.
		super.beforeSendModel(model);

		boolean normalExecution = true;
		switch (executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break;
		case UNDO:
		case REVERSE:
			normalExecution = false;
			break;
		default:
			// プログラムエラー
			DrUtLogger.error(0, null);
			return;
		}

		// The REVERSE marker lets the receiver's restoreFromModel_ invert the batch.
		// afterSendModel removes the marker again.
		if (!normalExecution) {
			DrAcModel.setIntPropertyForName(MODEL_PROPERTY_RESTORE_TYPE, DrRestoreType.REVERSE, model);
		}

		if (m_membersModelMap == null) {
			m_membersModelMap = new HashMap<String, IModel>();
		}

		IModel memberModel = DrAcModel.firstChild(model);
		while (memberModel != null) {
			// The default is ADD because saveExecutionTypeToModel writes the property only for
			// REMOVE.
			DrExecutionType executionType = DrExecutionType.ADD;
			executionType = DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, executionType, memberModel);
			if (normalExecution) {
				if (executionType == DrExecutionType.ADD) {
					memberModel = DrAcModel.nextSibling(memberModel);
					continue;
				}
			} else {
				if (executionType == DrExecutionType.REMOVE) {
					memberModel = DrAcModel.nextSibling(memberModel);
					continue;
				}
			}

			// groupIdをmapのkeyにする
			String modelKey = DrAcModel.stringPropertyForName(MODEL_PROPERTY_GROUP_ID, memberModel);
			if (modelKey == null) {
				// groupIdがない不正なmodel
				DrUtLogger.error(1, null);
				memberModel = DrAcModel.nextSibling(memberModel);
				continue;
			}

			IModel membersModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, memberModel);
			// An entry with no snapshot has nothing to detach and is left untouched.
			if (membersModel == null) {
				memberModel = DrAcModel.nextSibling(memberModel);
				continue;
			}

			// 送信前にmembersのmodelをmemberModelから外して保持しておく
			DrAcModel.removePropertyForName(MODEL_PROPERTY_MEMBERS, memberModel);
			m_membersModelMap.put(modelKey, membersModel);

			memberModel = DrAcModel.nextSibling(memberModel);
		}
	}

	/**
	 * Undoes the changes beforeSendModel made to the model, so the local model is whole again
	 * after sending. Must be called after beforeSendModel, which creates m_membersModelMap; the
	 * size check below dereferences it directly.
	 */
	@Override public void afterSendModel(IModel model) {
		super.afterSendModel(model);

		boolean normalExecution = true;
		switch (executionType()) {
		case NORMAL:
		case REGISTER:
		case REDO:
			break;
		case UNDO:
		case REVERSE:
			normalExecution = false;
			break;
		default:
			// プログラムエラー
			DrUtLogger.error(0, null);
			return;
		}

		// beforeSendModelで保存した情報をmodelに戻す
		if (!normalExecution) {
			DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTORE_TYPE, model);
		}

		if (m_membersModelMap.size() == 0) {
			return;
		}

		IModel memberModel = DrAcModel.firstChild(model);
		while (memberModel != null) {
			// groupIdからmapのkeyを作る
			String modelKey = DrAcModel.stringPropertyForName(MODEL_PROPERTY_GROUP_ID, memberModel);
			if (modelKey == null) {
				// groupIdがない不正なmodel
				DrUtLogger.error(1, null);
				memberModel = DrAcModel.nextSibling(memberModel);
				continue;
			}

			// A snapshot is reattached to every child whose group id has an entry in the map,
			// whatever that child's execution type.
			IModel membersModel = m_membersModelMap.get(modelKey);
			if (membersModel != null) {
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_MEMBERS, membersModel, memberModel);
			}

			memberModel = DrAcModel.nextSibling(memberModel);
		}

		// Cleared so snapshots from this send cannot be attached during a later one.
		m_membersModelMap.clear();
	}

//---------------------------------- private method ----------------------------------
	private void addGroupWithInternal(DrGroupInternal internal, boolean normalExecution, boolean updateMembers) {
		DrElementManager elementManager = context().elementManager();
		DrInIntervalManager intervalManager = context().intervalManager();
		// Holds the single selection shared by every member so far. It becomes null once any
		// member lies in no selection or in another selection, and after that no further selection
		// checks run.
		HashSet<DrUtId> selectionIds = new HashSet<DrUtId>();

		// elements is non-null only for operations queued through addGroupWithElements. Restored
		// operations have only a snapshot and take the else branch.
		if (internal.elements != null) {
			// 新しく栞グループが作られた時は、渡されたelementsから栞Elementを取り出して栞に登録する
			for (DrElement element : internal.elements) {
				if (element.isActive()) {
					// 栞に登録できる
					addMemberWithElement(element, internal, internal.groupId);
					if (selectionIds != null) {
						// 選択範囲用の情報を更新
						if (!checkSelectionWithElement(element, selectionIds)) {
							selectionIds = null;
						}
					}
				} else {
					// An inactive element that is not a stroke contributes no member and is
					// dropped without logging.
					if (element.type() == DrElementType.STROKE) {
						DrStrokeElement strokeElement = CmUtils.as(element, DrStrokeElement.class);
						List<DrUtId> subIntervalIds = null;
						if (strokeElement.baseStrokeId() != null) {
							DrElement baseStrokeElement = elementManager.getElementById(strokeElement.baseStrokeId());
							DrStrokeElement baseStroke = CmUtils.as(baseStrokeElement, DrStrokeElement.class);
							if (baseStroke != null) {
								// base strokeが存在する場合はbase strokeを登録する
								addMemberWithElement(baseStroke, internal, internal.groupId);
								if (selectionIds != null) {
									// 選択範囲用の情報を更新
									if (!checkSelectionWithElement(baseStroke, selectionIds)) {
										selectionIds = null;
									}
								}
							} else {
								// base strokeがない場合はこのintervalを含むintervalを登録する
								DrUtId topIntervalId = intervalManager.getIntervalContainingInterval(strokeElement.startIndex(), strokeElement.endIndex(), strokeElement.baseStrokeId());
								if (topIntervalId != null) {
									DrElement topIntervalStrokeElement = elementManager.getElementById(topIntervalId);
									if (topIntervalStrokeElement != null) {
										addMemberWithElement(topIntervalStrokeElement, internal, internal.groupId);
										if (selectionIds != null) {
											// 選択範囲用の情報を更新
											if (!checkSelectionWithElement(topIntervalStrokeElement, selectionIds)) {
												selectionIds = null;
											}
										}
									} else {
										// intervalのelementが存在しない
										DrUtLogger.error(0, DrUtIdGenerator.stringFromId(topIntervalId));
									}
								} else {
									// subintervalを登録する
									subIntervalIds = intervalManager.getSubIntervalsOfInterval(strokeElement.startIndex(), strokeElement.endIndex(), strokeElement.baseStrokeId());
								}
							}
						} else {
							// base strokeはない
							subIntervalIds = intervalManager.getIntervalsInGroup(strokeElement.uid());
						}

						if (subIntervalIds != null && subIntervalIds.size() != 0) {
							for (DrUtId subIntervalId : subIntervalIds) {
								DrElement subIntervalStrokeElement = elementManager.getElementById(subIntervalId);
								if (subIntervalStrokeElement != null) {
									addMemberWithElement(subIntervalStrokeElement, internal, internal.groupId);
									if (selectionIds != null) {
										// 選択範囲用の情報を更新
										if (!checkSelectionWithElement(subIntervalStrokeElement, selectionIds)) {
											selectionIds = null;
										}
									}
								} else {
									// 栞グループが参照するsub intervalはすでに消去されている
									DrUtLogger.error(1, DrUtIdGenerator.stringFromId(subIntervalId));
								}
							}
						}
					}
				}
			}
		} else {
			// 栞グループが削除後に再度作成された場合は登録済みの栞グループを復帰させるために、あらかじめ栞に登録されていたIDでelementを取得し、栞に登録する
			Collection<DrGroupMember> members = internal.getAllMembers();
			if (members == null || members.size() == 0) {
				return;
			}
			ArrayList<DrUtId> removingMemberIds = null;
			if (updateMembers) {
				removingMemberIds = new ArrayList<DrUtId>();
			}
			// Iterates over a copy because addMemberWithElement can add to the snapshot map during
			// the loop when updateMembers is set.
			for (DrGroupMember member : new ArrayList<DrGroupMember>(members)) {
				DrElement element = elementManager.getElementById(member.uid);
				if (element != null) {
					// 栞グループにmemberを復帰させる
					addMemberWithElement(element, null, internal.groupId);
					if (selectionIds != null) {
						// 選択範囲用の情報を更新
						if (!checkSelectionWithElement(element, selectionIds)) {
							selectionIds = null;
						}
					}
				} else {
					// A member whose element no longer exists is dropped from the snapshot after
					// the loop, and only when updateMembers is set. What its stroke range still
					// reaches may take its place.
					if (updateMembers) {
						// elementが存在しないmemberは後でinternalから削除する
						removingMemberIds.add(member.uid);
					}
					// A start or end of -1 marks a member with no stroke range, which leaves
					// nothing to substitute.
					if (member.strokeStartIndex < 0 || member.strokeEndIndex < 0) {
						// strokeのinterval情報がない場合は何もしない
						continue;
					}
					List<DrUtId> subIntervalIds = null;
					if (member.baseStrokeId != null) {
						DrElement baseStrokeElement = elementManager.getElementById(member.baseStrokeId);
						DrStrokeElement baseStroke = CmUtils.as(baseStrokeElement, DrStrokeElement.class);
						if (baseStroke != null) {
							// The substitute is recorded in the snapshot only for UNDO, REGISTER
							// and REDO runs. On NORMAL and REVERSE runs only the group manager
							// receives it.
							if (updateMembers) {
								// internalのmember情報も更新する
								addMemberWithElement(baseStroke, internal, internal.groupId);
							} else {
								addMemberWithElement(baseStroke, null, internal.groupId);
							}
							if (selectionIds != null) {
								// 選択範囲用の情報を更新
								if (!checkSelectionWithElement(baseStroke, selectionIds)) {
									selectionIds = null;
								}
							}
						} else {
							// base strokeがない場合はこのintervalを含むintervalを探す
							DrUtId topIntervalId = intervalManager.getIntervalContainingInterval(member.strokeStartIndex, member.strokeEndIndex, member.baseStrokeId);
							if (topIntervalId != null) {
								DrElement topIntervalStrokeElement = elementManager.getElementById(topIntervalId);
								if (topIntervalStrokeElement != null) {
									if (updateMembers) {
										addMemberWithElement(topIntervalStrokeElement, internal, internal.groupId);
									} else {
										addMemberWithElement(topIntervalStrokeElement, null, internal.groupId);
									}
									if (selectionIds != null) {
										// 選択範囲用の情報を更新
										if (!checkSelectionWithElement(topIntervalStrokeElement, selectionIds)) {
											selectionIds = null;
										}
									}
								} else {
									// intervalのelementが存在しない
									DrUtLogger.error(2, DrUtIdGenerator.stringFromId(topIntervalId));
								}
							} else {
								// subintervalを登録する
								subIntervalIds = intervalManager.getSubIntervalsOfInterval(member.strokeStartIndex, member.strokeEndIndex, member.baseStrokeId);
							}
						}
					} else {
						// base strokeはない
						subIntervalIds = intervalManager.getIntervalsInGroup(member.uid);
					}
					if (subIntervalIds != null && subIntervalIds.size() != 0) {
						for (DrUtId subIntervalId : subIntervalIds) {
							DrElement subIntervalStrokeElement = elementManager.getElementById(subIntervalId);
							if (subIntervalStrokeElement != null) {
								if (updateMembers) {
									addMemberWithElement(subIntervalStrokeElement, internal, internal.groupId);
								} else {
									addMemberWithElement(subIntervalStrokeElement, null, internal.groupId);
								}
								if (selectionIds != null) {
									// 選択範囲用の情報を更新
									if (!checkSelectionWithElement(subIntervalStrokeElement, selectionIds)) {
										selectionIds = null;
									}
								}
							} else {
								// 栞グループが参照するsub intervalはすでに消去されている
								DrUtLogger.error(3, DrUtIdGenerator.stringFromId(subIntervalId));
							}
						}
					}
				}
			}
			// Stale ids are removed here, after the loop, so the snapshot stays intact while it is
			// being read.
			if (updateMembers) {
				if (removingMemberIds != null && removingMemberIds.size() > 0) {
					for (DrUtId removingId : removingMemberIds) {
						internal.removeMemberWithId(removingId);
					}
				}
			}
		}

		// A selection is queued for refresh only when every member found lies in that one
		// selection. The set is empty when no member was in a selection, and then nothing is
		// queued.
		if (selectionIds != null && selectionIds.size() == 1) {
			// 選択範囲を更新する必要がある場合
			DrSelectionManager selectionManager = context().selectionManager();
			for (DrUtId selectionId: selectionIds) {
				m_selectionMap.put(selectionId, selectionManager.getSelectionById(selectionId));
			}
		}
	}

	/**
	 * Removes the group if it still exists and ignores it silently otherwise. When updateMembers
	 * is set, the snapshot is first brought in line with the group's current members, so a later
	 * addGroupWithInternal can rebuild the group exactly.
	 */
	private void removeGroupWithInternal(DrGroupInternal internal, boolean normalExecution, boolean updateMembers) {
		DrGrGroupManager groupManager = context().groupManager();
		if (groupManager.checkGroup(internal.groupId)) {
			if (updateMembers) {
				DrElementManager elementManager = context().elementManager();
				// 栞グループに登録されているelementsを取得してinternalに保存する
				Set<DrUtId> group = groupManager.getMembersOfGroup(internal.groupId);
				// An empty snapshot simply takes every current member.
				if (internal.memberCount() == 0) {
					for (DrUtId memberId : group) {
						// 現在のmemberをすべてinternalに保存する
						DrElement removingElement = elementManager.getElementById(memberId);
						if (removingElement != null) {
							// A null group id records the member in the snapshot only and leaves
							// the group manager untouched.
							addMemberWithElement(removingElement, internal, null);
						} else {
							// memberのelementが取得できない(プログラムエラー)
							DrUtLogger.error(0, DrUtIdGenerator.stringFromId(memberId));
						}
					}
				} else {
					// internalのmemberと現在のmemberの差分を調べる
					Collection<DrGroupMember> members = internal.getAllMembers();
					// 現在のmemberのうちinternalにないもの
					HashSet<DrUtId> addingMemberIds = new HashSet<DrUtId>(group);
					ArrayList<DrUtId> removingMemberIds = new ArrayList<DrUtId>();
					for (DrGroupMember member : members) {
						if (group.contains(member.uid)) {
							// 継続member
							addingMemberIds.remove(member.uid);
						} else {
							// 削除member
							removingMemberIds.add(member.uid);
						}
					}
					if (addingMemberIds.size() > 0) {
						// 新しいmemberをinternalに追加する
						for (DrUtId addingId : addingMemberIds) {
							DrElement element = elementManager.getElementById(addingId);
							if (element != null) {
								addMemberWithElement(element, internal, null);
							} else {
								DrUtLogger.error(1, DrUtIdGenerator.stringFromId(addingId));
							}
						}
					}
					if (removingMemberIds.size() > 0) {
						for (DrUtId removingId : removingMemberIds) {
							internal.removeMemberWithId(removingId);
						}
					}
				}
			}
			// The group disappears before selections are scanned, but the scan matches on the
			// saved internal.groupId, so it is unaffected.
			groupManager.removeGroup(internal.groupId);
			// model保存でmodelを最新の状態にするためにmodelを更新する
			setModifiedModel(true);

			// 削除されるgroupを含むselectionを更新対象にする
			List<DrSelection> selections = context().selectionManager().getAllSelections();
			// Every selection that lists the removed group is queued, and execution refreshes it
			// at the end.
			for (DrSelection selection : selections) {
				if (selection.groupIds() != null && selection.groupIds().contains(internal.groupId)) {
					m_selectionMap.put(selection.uid(), selection);
				}
			}
		}
	}

	/**
	 * Records element in internal's snapshot unless its uid is already there, adding the stroke
	 * range and base id for strokes. It also adds the element to the group when groupId is
	 * non-null. Passing null for either argument skips that half.
	 */
	private void addMemberWithElement(DrElement element, DrGroupInternal internal, DrUtId groupId) {
		if (internal != null && !internal.checkMemberWithId(element.uid())) {
			DrGroupMember member = new DrGroupMember();
			member.uid = element.uid();
			if (element.type() == DrElementType.STROKE) {
				DrStrokeElement strokeElement = CmUtils.as(element, DrStrokeElement.class);
				member.strokeStartIndex = strokeElement.startIndex();
				member.strokeEndIndex = strokeElement.endIndex();
				member.baseStrokeId = strokeElement.baseStrokeId();
			}
			internal.addMember(member);
		}

		if (groupId != null) {
			context().groupManager().addMember(element.uid(), groupId);
			// model保存でmodelを最新の状態にするためにmodelを更新する
			setModifiedModel(true);
		}
	}

	/**
	 * 栞グループに入れるelementが、これまでのelementと同じ選択範囲に含まれているか確認する
	 * @param element 栞対象のelement
	 * @param selectionIds inout dataで選択範囲のuidを保存する
	 * @return 同じ選択範囲に含まれていればtrue
	 */
	private boolean checkSelectionWithElement(DrElement element, HashSet<DrUtId> selectionIds) {
		boolean result = false;

		// Returns false when the element lies in no selection. For example, with an empty set, an
		// element in S1 stores S1 and returns true; a later element in S2, or in no selection,
		// returns false.
		DrSelection selection = context().selectionManager().getSelectionContainsElement(element);
		if (selection != null) {
			if (selectionIds.size() == 0) {
				// 最初の選択範囲を記録する
				selectionIds.add(selection.uid());
			} else if (!selectionIds.contains(selection.uid())) {
				return result;
			}

			// ここまで通ってきたら栞グループのメンバーはすべて選択範囲に含まれている
			result = true;
		}

		return result;
	}

//---------------------------------- private type ----------------------------------
	private static class DrGroupInternal {

		// construction
		DrGroupInternal() {
			// ADD is the default, matching the default used when an execution type is read from a
			// model.
			m_memberMap = new HashMap<DrUtId, DrGroupMember>();
			executionType = DrExecutionType.ADD;
		}

		// public method
		int memberCount() {
			return m_memberMap.size();
		}

		/**
		 * When the internal was restored from a model, snapshot changes are written through to
		 * that model so a later save stays consistent.
		 */
		void addMember(DrGroupMember member) {
			m_memberMap.put(member.uid, member);
			if (model != null) {
				// modelに登録されているGroupへもMemberを追加する
				saveMemberToModel(model, member);
			}
		}

		void removeMemberWithId(DrUtId uid) {
			DrGroupMember removingMember = m_memberMap.get(uid);
			if (removingMember != null) {
				if (model != null) {
					removeMemberFromModel(model, uid);
				}
				m_memberMap.remove(uid);
			}
		}

		void removeAllMembers() {
			if (model != null) {
				removeAllMembersFromModel(model);
			}
			m_memberMap.clear();
		}

		DrGroupMember getMemberWithId(DrUtId uid) {
			return m_memberMap.get(uid);
		}

		Collection<DrGroupMember> getAllMembers() {
			// Returns the map's live view, so a caller that adds members while iterating must copy
			// it first, as addGroupWithInternal does.
			return m_memberMap.values();
		}

		boolean checkMemberWithId(DrUtId uid) {
			return m_memberMap.get(uid) != null;
		}

		/**
		 * Each property name in the members model is a member uid string, and its array value
		 * holds that member's stroke range. Names that do not parse as ids and values that are not
		 * arrays are skipped.
		 */
		void restoreFromModel(IModel model) {
			this.model = model;
			this.executionType = DrAcModel.intPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.ADD, model);
			this.groupId = DrAcModel.idForName(MODEL_PROPERTY_GROUP_ID, model);
			IModel membersModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
			if (membersModel != null) {
				for (String stringUid : DrAcModel.allPropertyNames(membersModel)) {
					List<?> memberProperties = DrAcModel.arrayPropertyForName(stringUid, membersModel);
					if (memberProperties != null) {
						DrUtId memberUid = DrUtIdGenerator.idFromString(stringUid);
						if (memberUid != null) {
							DrGroupMember groupMember = new DrGroupMember();
							groupMember.uid = memberUid;
							groupMember.setProperties(memberProperties);
							m_memberMap.put(memberUid, groupMember);
						}
					}
				}
			}
		}

		void saveToModel(IModel model) {
			// とりあえず全部保存させるように
			saveExecutionTypeToModel(model);
			saveGroupIdToModel(model);
			saveAllMembersToModel(model);
		}

		void saveExecutionTypeToModel(IModel model) {
			// Only REMOVE is written. ADD is represented by the property's absence, which reads
			// back as ADD.
			if (executionType == DrExecutionType.REMOVE) {
				DrAcModel.setIntPropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, DrExecutionType.REMOVE, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_EXECUTION_TYPE, model);
			}
		}

		void saveGroupIdToModel(IModel model) {
			if (this.groupId != null) {
				DrAcModel.setIdForName(MODEL_PROPERTY_GROUP_ID, this.groupId, model);
			} else {
				DrAcModel.removePropertyForName(MODEL_PROPERTY_GROUP_ID, model);
			}
		}

		void saveAllMembersToModel(IModel model) {
			IModel membersModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
			// Existing entries for other uids in an existing members model are kept. Each member
			// overwrites the entry under its own uid string.
			if (membersModel == null) {
				membersModel = DrAcModel.newModelWithType(MODEL_PROPERTY_MEMBERS, model);
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_MEMBERS, membersModel, model);
			}
			for (DrGroupMember member : m_memberMap.values()) {
				String stringUid = DrUtIdGenerator.stringFromId(member.uid);
				List<Object> memberProperties = member.getProperties();
				DrAcModel.setArrayPropertyForName(stringUid, memberProperties, membersModel);
			}
		}

		void saveMemberToModel(IModel model, DrGroupMember member) {
			IModel membersModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
			if (membersModel == null) {
				membersModel = DrAcModel.newModelWithType(MODEL_PROPERTY_MEMBERS, model);
				DrAcModel.setModelPropertyForName(MODEL_PROPERTY_MEMBERS, membersModel, model);
			}
			String stringUid = DrUtIdGenerator.stringFromId(member.uid);
			List<Object> memberProperties = member.getProperties();
			DrAcModel.setArrayPropertyForName(stringUid, memberProperties, membersModel);
		}

		void removeMemberFromModel(IModel model, DrUtId uid) {
			IModel membersModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
			if (membersModel != null) {
				String stringUid = DrUtIdGenerator.stringFromId(uid);
				DrAcModel.removePropertyForName(stringUid, membersModel);
			}
		}

		void removeAllMembersFromModel(IModel model) {
			IModel membersModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_MEMBERS, model);
			if (membersModel != null) {
				// The members model is detached from its parent before it is destroyed.
				DrAcModel.removePropertyForName(MODEL_PROPERTY_MEMBERS, model);
				DrAcModel.destroy(membersModel);
			}
		}

		// properties
		DrUtId groupId;
		DrExecutionType executionType;
		/**
		 * Set only for operations queued through addGroupWithElements; null after restore.
		 */
		List<DrElement> elements;
		/**
		 * The model this internal was restored from, or null. While it is set, member edits are
		 * mirrored into it.
		 */
		IModel model;
		HashMap<DrUtId, DrGroupMember> m_memberMap;
	}

	private static class DrGroupMember {

		// construction
		DrGroupMember() {
			// -1 means the member has no stroke range, and getProperties then writes an empty
			// list.
			strokeStartIndex = -1;
			strokeEndIndex = -1;
		}

		void setProperties(List<?> properties) {
			if (properties != null && properties.size() != 0) {
				// Length 3 reads the base id and then falls through to read the range from the
				// first two items, and length 2 reads the range only. Any other length resets all
				// three fields. For example, [0.0, 4.5, id] gives start 0.0, end 4.5 and the
				// parsed base id, with -1 passed as the fallback for each index.
				switch (properties.size()) {
				case 3:
					// base stroke id
					baseStrokeId = DrUtIdGenerator.idFromString(CmUtils.toString(properties.get(2)));
				case 2:
					// stroke elementのintervalのindex
					strokeStartIndex = CmUtils.toDouble(properties.get(0), -1);
					strokeEndIndex = CmUtils.toDouble(properties.get(1), -1);
					break;
				default:
					// プログラムエラー
					DrUtLogger.error(0, null);
					strokeStartIndex = -1;
					strokeEndIndex = -1;
					baseStrokeId = null;
					break;
				}
			} else {
				strokeStartIndex = -1;
				strokeEndIndex = -1;
				baseStrokeId = null;
			}
		}
		/**
		 * Inverse of setProperties: a full range gives two or three items, and anything else gives
		 * an empty list that reads back as the defaults. A range with either end negative saves as
		 * empty, so its base id is not kept.
		 */
		List<Object> getProperties() {
			List<Object> properties = null;
			if (!(strokeStartIndex < 0) && !(strokeEndIndex < 0)) {
				if (baseStrokeId != null) {
					properties = IOSUtil.listWithObjects(strokeStartIndex, strokeEndIndex, DrUtIdGenerator.stringFromId(baseStrokeId));
				} else {
					properties = IOSUtil.listWithObjects(strokeStartIndex, strokeEndIndex);
				}
			} else {
				properties = new ArrayList<Object>();
			}
			return properties;
		}

		// properties
		DrUtId uid;
		double strokeStartIndex;
		double strokeEndIndex;
		DrUtId baseStrokeId;
	}

	private enum DrExecutionType {
		ADD,	// 栞グループを追加する
		REMOVE,	// 栞グループを削除する
	}

	private enum DrRestoreType {
		NORMAL,	// 順方向
		REVERSE,	// 逆方向
	}

	/**
	 * These names tie saved models to restoreFromModel_ and must match on both sides of a save.
	 */
	private static final String MODEL_PROPERTY_RESTORE_TYPE = "r";
	private static final String MODEL_TYPE_INTERNAL = "i";
	private static final String MODEL_PROPERTY_EXECUTION_TYPE = "t";
	private static final String MODEL_PROPERTY_GROUP_ID = "g";
	private static final String MODEL_PROPERTY_MEMBERS = "m";

	// properties
	private ArrayList<DrGroupInternal> m_internals;
	private IModel m_model;
	/**
	 * Filled by beforeSendModel and emptied by afterSendModel, so it is non-empty only between
	 * those two calls.
	 */
	private HashMap<String, IModel> m_membersModelMap;	// 一時的にmodelに保存するためのmemberのmodelを保持するmap
	private HashMap<DrUtId, DrSelection> m_selectionMap;	// 登録されるグループで選択範囲を更新する可能性がある場合に利用する
}
