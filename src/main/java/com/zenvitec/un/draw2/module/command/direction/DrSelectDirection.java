/*
 * Builds one new selection from queued elements and adds it to the selection manager, widening it
 * to whole groups unless ignoreGroup is set. Before the direction runs, selectElement stores one
 * DrSelectInternal record per element id. For strokes, that record keeps the range and the base
 * stroke id, so a stroke that has since been replaced can be found again through the interval
 * manager. Execution resolves each record to current elements and passes each one to
 * addInformationOfElement. That method fills the shared sets of element ids and group ids, the
 * group-member count and the map from each member to its groups. The elements are then added in
 * sorted order. The direction has no reverse, is never saved, and its execution always returns
 * null.
 */
package com.zenvitec.un.draw2.module.command.direction;

import android.graphics.PointF;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 選択。
 */
public class DrSelectDirection extends DrDirection {
	/**
	 * Required at execution; the new selection is built on it.
	 */
	private DrOvOverlay m_overlay;
	private DrOvTouch m_touch;
	/**
	 * Reset to Float.MAX_VALUE on both axes in init_ until a caller sets a position; copied into
	 * the new selection.
	 */
	private final PointF m_touchPosition = new PointF();
	/**
	 * When true, no groups are collected and each element is selected alone.
	 */
	private boolean m_ignoreGroup = false;
	/**
	 * One record per element uid; created in init_ and cleared in destroy_.
	 */
	private HashMap<DrUtId, DrSelectInternal> m_internalMap;

	public DrOvOverlay overlay() {
		return m_overlay;
	}
	public void setOverlay(DrOvOverlay overlay) {
		m_overlay = overlay;
	}
	public DrOvTouch touch() {
		return m_touch;
	}
	public void setTouch(DrOvTouch touch) {
		m_touch = touch;
	}
	public PointF touchPosition() {
		return m_touchPosition;
	}
	public void setTouchPosition(PointF touchPosition) {
		m_touchPosition.set(touchPosition);
	}
	
	public boolean ignoreGroup() {
		return m_ignoreGroup;
	}
	public void setIgnoreGroup(boolean ignoreGroup) {
		m_ignoreGroup = ignoreGroup;
	}
	
	/**
	 * Rejects calls after execution, null or inactive elements, and elements already in any
	 * selection; the last check uses the selection state at queue time.
	 */
	public void selectElement(DrElement element) {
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
		// 要素単位でそもそも既に選択されてたらハネる.
		if (this.context().selectionManager().getSelectionContainsElement(element) != null) {
			DrUtLogger.error(3, null);
			return;
		}
		
		// Later calls for the same element keep the first record.
		DrSelectInternal internal = m_internalMap.get(element.uid());
		if (internal == null) {
			internal = new DrSelectInternal();
			internal.elementId = element.uid();
			// Only stroke records get a range and a base id; other records keep -1, so they are
			// dropped at execution if their element has gone.
			if (element.type() == DrElementType.STROKE) {
				DrStrokeElement strokeElement = (DrStrokeElement) element;
				internal.strokeStartIndex = strokeElement.startIndex();
				internal.strokeEndIndex = strokeElement.endIndex();
				internal.baseStrokeId = strokeElement.baseStrokeId();
			}
			m_internalMap.put(element.uid(), internal);
		}
	}
	
	@Override
	boolean init_() {
		m_internalMap = new HashMap<DrUtId, DrSelectInternal>();
		setTouchPosition(IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE));
		setIgnoreGroup(false);
		return true;
	}
	@Override
	DrDirectionType type_() {
		return DrDirectionType.SELECT;
	}
	@Override
	boolean hasReverse_() {
		return false;
	}
	@Override
	boolean canSave_() {
		return false;
	}
	@Override
	DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection) {
		// Without an overlay no selection can be built, so the error is logged and nothing
		// happens.
		if (this.overlay() == null) {
			DrUtLogger.error(0, null);
			return null;
		}
		
		// m_internalMap に content が無いなら何もしない.
		if (m_internalMap.size() == 0) {
			return null;
		}

		// 選択対象の要素IDを集める
		HashSet<DrUtId> elementIds = new HashSet<>();
		// A null set tells addInformationOfElement to add each element alone.
		HashSet<DrUtId> groupIds = null;
		if (!ignoreGroup()) {
			groupIds = new HashSet<>();
		}
		// Counts ids brought in through groups; it is compared with the final element count to
		// decide group-member-only.
		int groupMemberCount = 0;
		
		// 集めたグループメンバーごとの所属グループのリスト
		HashMap<DrUtId, Set<DrUtId>> intersectionMap = !ignoreGroup() ? new HashMap<DrUtId, Set<DrUtId>>() : null;

		DrElementManager elementManager = this.context().elementManager();
		DrInIntervalManager intervalManager = this.context().intervalManager();
		// Every step adds to the same sets, so an element reached by several records appears once.
		for (DrSelectInternal selectInternal: m_internalMap.values()) {
			// element 取得
			DrUtId elementId = selectInternal.elementId;
			DrElement element = elementManager.getElementById(elementId);

			// 要素が存在すればそのまま追加
			if (element != null) {
				// The fallbacks below apply only when the recorded id no longer resolves.
				groupMemberCount = addInformationOfElement(element, elementIds, groupIds, groupMemberCount, intersectionMap);
				continue;
			}

			// ストロークの範囲が無ければ何もしない.
			if (selectInternal.strokeStartIndex < 0 || selectInternal.strokeEndIndex < 0) {
				// Missing elements whose record has no stroke range cannot be recovered.
				continue;
			}
			
			List<DrUtId> strokeIds = null;
			if (selectInternal.baseStrokeId != null) {
				// 元ストロークがある場合
				DrStrokeElement baseStrokeElement = (DrStrokeElement) elementManager.getElementById(selectInternal.baseStrokeId);
				// 元ストロークが無ければ、範囲を含む区間か範囲内の区間を探す.
				if (baseStrokeElement == null) {
					// With the base stroke gone, one interval for this range and base id is tried
					// first; if there is none, a list of sub-intervals is fetched instead.
					DrUtId strokeId = intervalManager.getIntervalContainingInterval(selectInternal.strokeStartIndex, selectInternal.strokeEndIndex, selectInternal.baseStrokeId);
					if (strokeId != null) {
						DrElement strokeElement = elementManager.getElementById(strokeId);
						if (strokeElement != null) {
							groupMemberCount = addInformationOfElement(strokeElement, elementIds, groupIds, groupMemberCount, intersectionMap);
						}
						else {
							DrUtLogger.error(1, DrUtIdGenerator.stringFromId(strokeId));
						}
					}
					else {
						// The list is processed in the loop below.
						strokeIds = intervalManager.getSubIntervalsOfInterval(selectInternal.strokeStartIndex, selectInternal.strokeEndIndex, selectInternal.baseStrokeId);
					}
				}
				else {
					// The base stroke still exists, so it is used whole in place of the missing
					// piece.
					groupMemberCount = addInformationOfElement(baseStrokeElement, elementIds, groupIds, groupMemberCount, intersectionMap);
				}
			}
			else {
				// グループ
				strokeIds = intervalManager.getIntervalsInGroup(elementId);
			}
			
			// 上記で StrokeIds が取れているのであれば
			if (strokeIds != null && strokeIds.size() != 0) {
				// それぞれの情報で処理する。
				for (DrUtId strokeId: strokeIds) {
					// Ids that no longer resolve are logged and skipped.
					DrElement strokeElement = elementManager.getElementById(strokeId);
					if (strokeElement != null) {
						groupMemberCount = addInformationOfElement(strokeElement, elementIds, groupIds, groupMemberCount, intersectionMap);
					}
					else {
						DrUtLogger.error(2, DrUtIdGenerator.stringFromId(strokeId));
						continue;
					}
				}
			}
		}
		
		if (elementIds.size() != 0) {
			List<DrElement> elements = elementManager.getSortedElementsByAscending(true, elementIds);
			
			// 所属グループが一つだけのメンバーは取り除いておく
			if (intersectionMap != null) {
				// Iterates over a copy of the keys so that entries can be removed during the loop
				// without a ConcurrentModificationException.
				for (DrUtId memberId: intersectionMap.keySet().toArray(new DrUtId[intersectionMap.size()])) {
					Set<DrUtId> memberGroupIds = intersectionMap.get(memberId);
					// Only members shared by two or more selected groups remain; this map is
					// passed to createConnectedComponentsOfGroups.
					if (memberGroupIds.size() <= 1) {
						intersectionMap.remove(memberId);
					}
				}
			}
			
			DrSelection selection = new DrSelection(overlay());
			selection.setTouch(touch());
			selection.setTouchPosition(touchPosition());
			for (DrElement element: elements) {
				selection.addElement(element);
			}
			
			if (groupIds != null && groupIds.size() > 0) {
				// グループメンバーのみ
				selection.setGroupIds(groupIds);
				// Example: two groups with 3 members in all gives 3 == 3, so true; one extra
				// ungrouped element gives 3 against 4, so false.
				selection.setGroupMemberOnly(groupMemberCount == selection.elementCount());
				// 複合グループ情報を保存
				selection.setConnectedGroupComponents(this.context().groupManager().createConnectedComponentsOfGroups(groupIds, intersectionMap));
			}
			this.context().selectionManager().addSelection(selection);
			// Links the touch to the new selection by uid.
			if (touch() != null) {
				touch().setTargetSelectionId(selection.uid());
			}
		}

		// There is no reverse, even when createReverseDirection is true.
		return null;
	}
	@Override
	boolean restoreFromModel_(final IModel model) {
		// Selections are not stored, so restore and save both report false.
		return false;
	}
	@Override
	boolean saveToModel_(final IModel model) {
		return false;
	}
	
	@Override
	void destroy_() {
		// Null check allows destroy_ to run when init_ never did.
		if (m_internalMap != null) {
			m_internalMap.clear();
			m_internalMap = null;
		}
		this.setOverlay(null);
		this.setTouch(null);
	}

	/**
	 * @param element 選択するエレメント
	 * @param ids エレメントID
	 * @param groupIds グループID
	 * @param groupMemberCount グループメンバーの数
	 * @param intersectionMap 選択されたグループに含まれているメンバーが所属するグループのリスト
	 * @return グループメンバーの数
	 */
	private int addInformationOfElement(final DrElement element, final HashSet<DrUtId> ids, final HashSet<DrUtId> groupIds, int groupMemberCount, final HashMap<DrUtId, Set<DrUtId>> intersectionMap)
	{
		// Fills ids, groupIds and intersectionMap in place, and returns the updated count because
		// the int is passed by value.
		DrSelectionManager selectionMgr = this.context().selectionManager();

		// 既に選択に含まれていれば何もしない。
		if (selectionMgr.getSelectionContainsElement(element) != null) {
			// Elements already selected add nothing, not even their groups.
			return groupMemberCount;
		}

		// グループIDが有ったら ( グループを触ってもいいモードの場合 )...
		if (groupIds != null) {
			DrGrGroupManager groupManager =  this.context().groupManager();
			Set<DrUtId> grIds = groupManager.getGroupsContainingMember(element.uid(), true, true);

			// A null result and an empty result are handled the same way: the element is added
			// alone.
			if (grIds != null && grIds.size() != 0) {
				for (DrUtId groupId: grIds) {
					// 未登録のグループのみ
					if (!groupIds.contains(groupId)) {
						// メンバーが他の選択に含まれていないグループのみ追加する
						boolean isBrandNewGroup = true;

						// A group is taken only if none of its members is in any existing
						// selection; otherwise it is skipped, and the element may still be added
						// alone below.
						Set<DrUtId> groupElements = groupManager.getMembersOfGroup(groupId);
						for (DrUtId tmpGroupElementId: groupElements) {
							DrSelection groupElementSel = selectionMgr.getSelectionContainsElementWithId(tmpGroupElementId);
							if (groupElementSel != null) {
								isBrandNewGroup = false;
								break;
							}
						}
						if (isBrandNewGroup) {
							groupIds.add(groupId);

							// The count rises only for ids not yet collected, so a member reached
							// through two groups counts once, while its entry in intersectionMap
							// lists both groups.
							for (DrUtId tmpGroupElementId: groupElements) {
								if (!ids.contains(tmpGroupElementId)) {
									ids.add(tmpGroupElementId);
									groupMemberCount++;
								}

								// グループ特定のためにエレメントが所属しているグループIDリストも保持
								if (intersectionMap != null) {
									Set<DrUtId> set = intersectionMap.get(tmpGroupElementId);
									if (set != null) {
										set.add(groupId);
									}
									else {
										set = new HashSet<DrUtId>();
										set.add(groupId);
										intersectionMap.put(tmpGroupElementId, set);
									}
								}
							}
						}
					}
				}

				// 何も追加されていなければ単体で追加
				if (!ids.contains(element.uid())) {
					// This covers the case where every group of the element was skipped; an
					// element added here is not counted as a group member.
					ids.add(element.uid());
				}
			}
			// グループに所属していなければ単体で追加
			else {
				ids.add(element.uid());
			}
		}
		// グループIDが無ければ ( グループは無視だよ、のモード、だったら ) ...
		// 単体で突っ込む
		else {
			ids.add(element.uid());
		}
		
		// The count is unchanged when no new group members were added.
		return groupMemberCount;
	}
}
