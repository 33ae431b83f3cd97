/*
 * Connects a drawing unit's elements, groups and selections to the tag system reached through the
 * unit controller. checkTaggedElement asks the controller's CtTaggedObjectFilter and caches the
 * answer on the element under "EX!tagged". invoke, which receives tag-change events once
 * setHandlerEnablement(true) registers it, rewrites that cached flag and the element's highlight
 * colour, then refreshes the selections involved. The builders wrap elements, groups or encoded
 * object ids as CtTaggableObject, and checkSelectedTaggableObjects walks every selection through
 * groups, nested groups and loose elements to collect or count what a filter accepts. The notify
 * methods pass geometry, removal, division and unification changes to the CtObjectListener after
 * setNotifierEnablement(true), and destroy closes the proxy so its guarded methods return empty
 * results.
 */
package com.zenvitec.un.draw2.unit.tag;

import android.graphics.Color;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtEventTagChanged;
import com.zenvitec.ct.CtObjectListener;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.ct.CtTaggedObjectFilter.CtObject;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.un.draw2.library.accessor.DrAcUnit;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.unit.DrUnitElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;
import com.zenvitec.un.draw2.unit.DrUnUnitContext;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.draw2.unit.tag.DrUnTaggableObject.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 * タグ
 * NOTE: 子ユニットのタグの状態を管理しないため、子ユニットがタグ付されている場合、再度子ユニットにタグ付されたかチェックが必要
 */
public class DrUnTagProxy implements ICmEventHandler<List<CtEventTagChanged>> {
	
	/*
	 * ELEMENTのExternalPropertyに設定されるProperty名定数
	 */
	private static final String ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED = "EX!tagged";	/*タグ付加フラグ*/

	/*
	 * 変数
	 */
	private DrUnUnitContext m_context;											/*コンテキスト*/
	/**
	 * Looked up once in the constructor. While it is null, every requireNotificationFor method
	 * returns false and setNotifierEnablement(true) leaves notifications off.
	 */
	private CtObjectListener m_objectListener;									/*オブジェクトリスナー*/
	/**
	 * True only while this proxy is registered as the controller's tag event handler.
	 * checkTaggedElement also reads it: a cached flag is current only while invoke is receiving
	 * the events that rewrite it.
	 */
	private boolean m_handlerEnablement;										/*ハンドラ状態*/
	/**
	 * Gates every notify method. Each one returns without doing anything while this is false.
	 */
	private boolean m_notifierEnablement;										/*通知状態*/
	/**
	 * Set by destroy and never cleared. Once it is true, the guarded methods report false, zero or
	 * null, or do nothing.
	 */
	private boolean m_closed;													/*有効性*/

	/**
	 * コンストラクタ
	 */
	public DrUnTagProxy(DrUnUnitContext context) {

		// The object listener is read from the controller only here, so a listener the controller
		// gains later is never used by this proxy.
		m_context = context;

		if (null != m_context.controller()) {
			m_objectListener = m_context.controller().getObjectListener();
			if (null == m_objectListener) {
				DrUtLogger.error(0, null);
			}
		}
		else {
			DrUtLogger.error(1, null);
		}

		// Both switches start off, so the proxy neither receives tag events nor sends
		// notifications until its owner turns them on.
		m_handlerEnablement = false;
		m_notifierEnablement = false;
		m_closed = false;
	}
	
	/**
	 * 状態取得
	 * @return ハンドラ状態
	 */
	public boolean handlerEnablement() {
		
		// The closed check is applied on read, so this returns false after destroy whatever the
		// field holds.
		return (m_closed ? false : m_handlerEnablement);
	}
	
	/**
	 * 状態設定
	 * @param handlerEnablement 状態
	 */
	public void setHandlerEnablement(boolean handlerEnablement) {
		
		if (!m_closed) {
			
			/*ハンドラ状態変更*/
			if (handlerEnablement) {
				// Registration needs a controller. Without one the error is logged and the flag
				// stays false, so the flag always matches whether this proxy was actually added.
				if (null != m_context.controller()) {
					m_context.controller().addTagEventHandler(this);
					m_handlerEnablement = true;
				}
				else {
					DrUtLogger.error(0, null);
					m_handlerEnablement = false;
				}
			}
			else {
				// Disabling clears the flag even when no controller exists to unregister from, so
				// a later enable starts from a consistent state.
				if (null != m_context.controller()) {
					m_context.controller().removeTagEventHandler(this);
				}
				else {
					DrUtLogger.error(1, null);
				}
				m_handlerEnablement = false;
			}
		}
	}
	
	/**
	 * 状態取得
	 * @return 通知状態
	 */
	public boolean notifierEnablement() {
		
		// destroy does not reset m_notifierEnablement, so this closed check is what makes the
		// value read false after destroy.
		return (m_closed ? false : m_notifierEnablement);
	}
	
	/**
	 * 状態設定
	 * @param notifierEnablement 状態
	 */
	public void setNotifierEnablement(boolean notifierEnablement) {
		
		if (!m_closed) {
        	if (notifierEnablement) {
        		// Enabling takes effect only if a listener was found at construction. For example,
        		// with a null listener the flag stays false and every notify method returns early.
        		m_notifierEnablement = (null != m_objectListener ? true : false);
        	}
        	else {
        		m_notifierEnablement = false;
        	}
		}
	}
	
	/**
	 * 要素のタグ付チェック
	 * @param element 要素
	 * @return タグ付状態
	 */
	public boolean checkTaggedElement(DrElement element) { 
		
		// The checks run in order: closed, null element, missing controller. Each one returns
		// false before the filter is ever consulted.
		if (m_closed) {
			return false;
		}
		else if (null == element) {
			DrUtLogger.error(0, null);
			return false;
		}
		else if (null == m_context.controller()) {
			DrUtLogger.error(1, null);
			return false;
		}
		else {
			/*参照型は最初にnullチェックする*/
			Boolean tagged = CmUtils.as(element.getExternalPropertyForName(DrUnTagProxy.ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED),Boolean.class);
			// The cached flag is trusted only if it is present, the handler is enabled so invoke
			// keeps it current, and the element is not a unit. Unit elements are always re-queried
			// because child-unit tag state is not tracked here. For example, a shape cached as
			// true with the handler enabled returns true without asking the filter.
			if ((null != tagged) && m_handlerEnablement && (DrElementType.UNIT != element.type())) {
				return tagged;
			}
			else {
				/*参照する前にnullチェックする*/
				CtTaggedObjectFilter filter = m_context.controller().getObjectFilterForTag();
				if (null == filter) {
					DrUtLogger.error(2, null);
					return false;
				}
				else {
					/*要素単体の状態を確認*/
					switch (element.type()) {
					case STROKE:
						tagged = filter.select(CtObject.CT_OBJECT_STROKE, m_context.unitId(), DrUnTaggableObject.objectIdFromType(Type.ELEMENT,element.uid()));
						break;
					case SHAPE:
					case ARROW:
						tagged = filter.select(CtObject.CT_OBJECT_SHAPE, m_context.unitId(), DrUnTaggableObject.objectIdFromType(Type.ELEMENT, element.uid()));
						break;
					case UNIT:
						tagged = filter.select(CtObject.CT_OBJECT_UNIT, ((DrUnitElement)element).unitId(), null);
						break;
					default:
						DrUtLogger.error(3, null);
						return false;
					}
					// The fresh answer is stored, so later calls for non-unit elements can skip
					// the filter while the handler is enabled.
					element.setExternalPropertyForName(DrUnTagProxy.ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED, tagged);
				}
				
				return tagged;
			}
		}
	}
	
	/**
	 * 要素のタグ付チェック
	 * @param elementId 要素ID
	 * @return タグ付状態
	 */
	public boolean checkTaggedElementWithId(DrUtId elementId) {
		
		// An id that the element manager cannot resolve yields a null element, which
		// checkTaggedElement logs and reports as untagged.
		boolean result = false;
		
		if (!m_closed) {
			if (null == m_context.elementManager()) {
				DrUtLogger.error(0, null);
			}
			else {
				DrElement element = m_context.elementManager().getElementById(elementId);
				result = checkTaggedElement(element);
			}
		}
		return result;
	}
	
	/**
	 * グループのタグ付チェック
	 * @param groupId グループID
	 * @return タグ付状態
	 */
	public boolean checkTaggedGroupWithId(DrUtId groupId) { //未実装

		return false;
	}
	
	/**
	 * オブジェクト生成
	 * @param element 要素
	 * @return タグ同種オブジェクト
	 */
	public CtTaggableObject getTaggableObjectForElement(DrElement element) {
	
		CtTaggableObject object = null;
		
		if (!m_closed) {
			if (null == element) {
				DrUtLogger.error(0, null);
			}
			else if (null == m_context.controller()) {
				DrUtLogger.error(1, null);
			}
			else {
				// Strokes, shapes and arrows get a new ELEMENT wrapper carrying their current
				// bounds and the controller's base sprite. A unit element returns its existing
				// unit object instead of a wrapper. Other types log an error and give null.
				switch (element.type()) {
				case STROKE:
				case SHAPE:
				case ARROW:
					object = DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT,element.uid(), element.bounds(), m_context.controller().getBaseSprite(), m_context.controller());
					break;
				case UNIT:
					object = ((DrUnitElement)element).unit();
					break;
				default:
					DrUtLogger.error(2, null);
					break;
				}
			}
		}
		
		return object;
	}
	
	/**
	 * オブジェクト生成
	 * @param groupId グループID
	 * @param withoutBounds 枠を導出しないフラグ
	 * @return タグ同種オブジェクト
	 */
	public DrUnTaggableObject getTaggableObjectForGroupWithId(DrUtId groupId, boolean withoutBounds) {
	
		DrUnTaggableObject object = null;
		
		if (!m_closed) {
			if (null == groupId) {
				DrUtLogger.error(0, null);
			}
			else if (null == m_context.controller()) {
				DrUtLogger.error(1, null);
			}
			else {
				// The frame starts as the null rectangle and each member's bounds are unioned into
				// it. If withoutBounds is set, or the group has no members, the null rectangle is
				// passed unchanged. Members the element manager no longer knows are skipped.
				RectEx frame = IOSUtil.CGRectNull;
				
				if (!withoutBounds) {
					Set<DrUtId> memberIds = m_context.groupManager().getMembersOfGroup(groupId);
					if ((null != memberIds) && (memberIds.size() > 0)) {
						for (DrUtId memberId : memberIds) {
							/*要素を取得*/
							DrElement element = m_context.elementManager().getElementById(memberId);
							if (null != element) {
								frame = IOSUtil.CGRectUnion(element.bounds(), frame);
							}
						}
					}
				}
				
				object = DrUnTaggableObject.newTaggableObjectWithType(Type.GROUP, groupId, frame, m_context.controller().getBaseSprite(), m_context.controller());
			}
		}
		
		return object;
	}
	
	/**
	 * オブジェクト生成
	 * @param objectId オブジェクトID
	 * @param withoutBounds 枠を導出しないフラグ
	 * @return タグ同種オブジェクト
	 */
	public DrUnTaggableObject getTaggableObjectWithObjectId(String objectId, boolean withoutBounds) {
		
		DrUnTaggableObject object = null;
		
		if (!m_closed) {
			if (null == objectId) {
				DrUtLogger.error(0, null);
			}
			else {
				/*uid(ElementId or GroupId)とtype(Element or Group)の取得*/
				DrUtId uid = DrUnTaggableObject.idFromObjectId(objectId);
				if (null == uid) {
					DrUtLogger.error(1, null);
				}
				else {
					Type type = DrUnTaggableObject.typeFromObjectId(objectId);
					// An ELEMENT id gives null if the element no longer exists. A GROUP id
					// produces a wrapper only when the group manager confirms that the group
					// exists. The frame is then derived from the members' bounds, just as in
					// getTaggableObjectForGroupWithId.
					switch (type) {
					case ELEMENT:
						{
							/*要素を取得*/
							DrElement element = m_context.elementManager().getElementById(uid);
							if (null != element) {
								RectEx frame;
								if (withoutBounds) {
									frame = IOSUtil.CGRectNull;
								}
								else {
									frame = element.bounds();
								}
								
								object = DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT, uid, frame, m_context.controller().getBaseSprite(), m_context.controller());
							}
						}
						break;
					case GROUP:
						if ((m_context.groupManager().checkGroup(uid))) {
							RectEx frame = IOSUtil.CGRectNull;
							if (!withoutBounds) {
								Set<DrUtId> memberIds = m_context.groupManager().getMembersOfGroup(uid);
								if ((null != memberIds) && (memberIds.size() > 0)) {
									for (DrUtId memberId : memberIds) {
										/*要素を取得*/
										DrElement element = m_context.elementManager().getElementById(memberId);
										if (null != element) {
											frame = IOSUtil.CGRectUnion(element.bounds(), frame);
										}
									}
								}
							}
							
							object = DrUnTaggableObject.newTaggableObjectWithType(Type.GROUP, uid, frame, m_context.controller().getBaseSprite(), m_context.controller());
						}
						break;
						default:
							DrUtLogger.error(2, null);
							break;
					}
				}
			}
		}
		
		return object;
	}
	
	/**
	 * 選択対象件数取得
	 * @param filter フィルタ
	 * @return チェック件数
	 */
	public int getSelectedTaggableObjectCountByFilter(CtTaggedObjectFilter filter) {

		// Passing a null list selects count mode in the helper, which gathers matching ids into
		// sets instead of building wrapper objects.
		return m_closed ? 0 : checkSelectedTaggableObjects(null, filter);
	}
	
	/**
	 * 選択対象取得
	 * @param filter フィルタ
	 * @return 選択対象リスト
	 */
	public ArrayList<CtTaggableObject> getSelectedTaggableObjectsByFilter(CtTaggedObjectFilter filter) {

		ArrayList<CtTaggableObject> taggableObjects;
		
		if (m_closed) {
			taggableObjects = null;
		}
		else {
			taggableObjects = new ArrayList<CtTaggableObject>();
			// An empty result is returned as null, not as an empty list, so callers see null both
			// when the proxy is closed and when nothing matched.
			if (checkSelectedTaggableObjects(taggableObjects, filter) <= 0) {
				taggableObjects = null;
			}
		}

		return taggableObjects;
	}
	
	/**
	 * 更新通知の要否
	 * @return 要否
	 */
	public boolean requireNotificationForUpdate() {
		// All four requireNotificationFor methods use this same rule. They depend only on whether
		// a listener exists, not on m_notifierEnablement.
		return (m_closed ? false : (null != m_objectListener ? true : false));
	}
	
	/**
	 * 削除通知の要否
	 * @return 要否
	 */
	public boolean requireNotificationForRemove() {
		return (m_closed ? false : (null != m_objectListener ? true : false));
	}
	
	/**
	 * 分割通知の要否
	 * @return 要否
	 */
	public boolean requireNotificationForDivide() {
		return (m_closed ? false : (null != m_objectListener ? true : false));
	}
	
	/**
	 * 結合通知の要否
	 * @return 要否
	 */
	public boolean requireNotificationForUnify() {
		return (m_closed ? false : (null != m_objectListener ? true : false));
	}

	/**
	 * 更新要素通知
	 * @param elementIds // 要素IDセット
	 */
	public void notifyUpdatedElementIds(Set<DrUtId> elementIds) {

		// Notification needs an open proxy, the notifier switched on and at least one id.
		// Otherwise nothing is sent.
		if (m_closed || !m_notifierEnablement || (null == elementIds) || (0 == elementIds.size())) {
			return;
		}
		else {
			/*elementManager*/
			DrElementManager elementManager = m_context.elementManager();
			if (null == elementManager) {
				DrUtLogger.error(0, null);
			}
			else {
				/*context*/
				DrUnUnitController controller = m_context.controller();
				// The base sprite is fetched once and shared by every wrapper built in the loop
				// below.
				Sprite baseSprite = controller.getBaseSprite();
				
				/*タグ付要素の確認*/
				ArrayList<CtTaggableObject> taggableObjects = new ArrayList<CtTaggableObject>(elementIds.size());
				// Ids whose element is gone, or whose type is not stroke, shape, arrow or unit,
				// are dropped. The list can therefore be shorter than the id set, and it is still
				// sent even if it ends up empty.
				for (DrUtId elementId : elementIds) {
					DrElement element = elementManager.getElementById(elementId);
					if (null != element) {
						switch (element.type()) {
						case STROKE:
						case SHAPE:
						case ARROW:
							taggableObjects.add(DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT,element.uid(), element.bounds(), baseSprite, controller));
							break;
						case UNIT:
							taggableObjects.add(((DrUnitElement)element).unit());
							break;
						default:
							break;
						}
					}
				}
				
				/*通知*/
				m_objectListener.notifyObjectsGeometricChanged(taggableObjects);
			}
		}
	}

	/**
	 * 削除要素通知
	 * @param elementIds // 要素IDセット
	 */
	public void notifyRemovedElementIds(Set<DrUtId> elementIds) {
	
		// The same guard as for updates: closed, notifier off, or a null or empty id set sends
		// nothing.
		if (m_closed || !m_notifierEnablement || (null == elementIds) || (0 == elementIds.size())) {
			return;
		}
		else {
			/*elementManager*/
			DrElementManager elementManager = m_context.elementManager();
			if (null == elementManager) {
				DrUtLogger.error(0, null);
			}
			else {
				/*context*/
				DrUnUnitController controller = m_context.controller();
				Sprite baseSprite = controller.getBaseSprite();
				
				/*タグ付要素の確認*/
				ArrayList<CtTaggableObject> taggableObjects = new ArrayList<CtTaggableObject>(elementIds.size());
				// Ids are wrapped directly without an element lookup, so this works for elements
				// already gone from the manager. Every id is wrapped as ELEMENT with a null frame.
				for (DrUtId elementId : elementIds) {
					taggableObjects.add(DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT, elementId, IOSUtil.CGRectNull, baseSprite, controller));
				}
				
				/*通知*/
				m_objectListener.notifyObjectsRemoving(taggableObjects);
			}
		}
	}
	
	/**
	 * 削除ユニット通知
	 * @param unit 削除ユニット
	 */
	public void notifyRemovedUnit(NtUnitController unit) {

		// Besides the usual guards, DrAcUnit.checkUnit must accept the unit before the listener
		// hears of its removal.
		if (m_closed || !m_notifierEnablement || (null == unit) || (DrAcUnit.checkUnit(unit) == false) ) {
			return;
		}
		else {
			m_objectListener.notifyObjectRemoving(unit);
		}
	}
	
	/**
	 * 分割要素通知
	 * @param elementId 要素ID
	 * @param divisionIds 分割要素ID
	 */
	public void notifyDividedElementId(DrUtId elementId, Set<DrUtId> divisionIds) {

		if (m_closed || !m_notifierEnablement || (null == elementId) || (null == divisionIds) || (0 == divisionIds.size())) {
			return;
		}
		else {
			/*elementManager*/
			DrElementManager elementManager = m_context.elementManager();
			if (null == elementManager) {
				DrUtLogger.error(0, null);
			}
			else {
				/*context*/
				DrUnUnitController controller = m_context.controller();
				Sprite baseSprite = controller.getBaseSprite();
				
				/*タグ付要素の確認*/
				ArrayList<CtTaggableObject> divisionTaggableObjects = new ArrayList<CtTaggableObject>(divisionIds.size());
				// Each division is looked up to get its bounds, and divisions that cannot be found
				// are left out. The original element is wrapped by id alone with a null frame,
				// since no bounds are read for it.
				for (DrUtId divisionId : divisionIds) {
					DrElement element = elementManager.getElementById(divisionId);
					if (null != element) {
						divisionTaggableObjects.add(DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT, element.uid(), element.bounds(), baseSprite, controller));
					}
				}
				
				/*通知*/
				m_objectListener.notifyObjectDivided(
						DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT, elementId, IOSUtil.CGRectNull, baseSprite, controller),
						divisionTaggableObjects);
			}
		}
	}
	
	/**
	 * 統合要素通知
	 * @param elementId 要素ID
	 * @param componentIds 統合要素ID
	 */
	public void notifyUnifiedElementId(DrUtId elementId, Set<DrUtId> componentIds) {

		if (m_closed || !m_notifierEnablement || (null == elementId) || (null == componentIds) || (0 == componentIds.size())) {
			return;
		}
		else {
			/*elementManager*/
			DrElementManager elementManager = m_context.elementManager();
			if (null == elementManager) {
				DrUtLogger.error(0, null);
			}
			else {
				// The unified result must still exist, because its type decides what is sent. The
				// components are wrapped by id only, with null frames.
				DrElement unifiedElement = elementManager.getElementById(elementId);
				if (null != unifiedElement) {
					
					/*context*/
					DrUnUnitController controller = m_context.controller();
					Sprite baseSprite = controller.getBaseSprite();
					
					/*タグ付要素の確認*/
					ArrayList<CtTaggableObject> componentTaggableObjects = new ArrayList<CtTaggableObject>(componentIds.size());
					for (DrUtId componentId : componentIds) {
						componentTaggableObjects.add(DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT, componentId, IOSUtil.CGRectNull, baseSprite, controller));
					}

					/*通知*/
					switch (unifiedElement.type()) {
					case STROKE:
					case SHAPE:
					case ARROW:
						m_objectListener.notifyObjectUnificated(
								componentTaggableObjects,
								DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT, unifiedElement.uid(), unifiedElement.bounds(), baseSprite, controller));
						break;
					case UNIT:
						m_objectListener.notifyObjectUnificated(
								componentTaggableObjects,
								((DrUnitElement)unifiedElement).unit());
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 無効化
	 */
	public void destroy() {
		
		// Unregistering must come before context is cleared, because setHandlerEnablement reads
		// the controller through m_context. A second call does nothing because m_closed is already
		// set.
		if (!m_closed) {
			if (m_handlerEnablement) {
				setHandlerEnablement(false);
			}
			m_closed = true;
			m_context = null;
			m_objectListener = null;
		}
	}

	//-------------------------------------------------------------------------
	//protocol
	//-------------------------------------------------------------------------

	/**
	 * オブジェクトへのイベントハンドラ
	 */
	@Override
	public void invoke(List<CtEventTagChanged> event) {
		
		/*events*/
		List<CtEventTagChanged> tagEvents = null;
		// A null event list is logged and ignored.
		if ((null != event) && (event instanceof List<?>)) {
			tagEvents = event;
		}
		else {
			DrUtLogger.error(0, null);
			return;
		}
		
		// Selection ids are collected in a set, so a selection touched by several events is
		// refreshed only once, after the loop.
		HashSet<DrUtId> selectionIds = new HashSet<DrUtId>();
		
		String unitId = m_context.controller().getUnitId();
		DrElementManager elementManager = m_context.elementManager();
		DrSelectionManager selectionManager = m_context.selectionManager();
		DrModuleSettings settings = m_context.settings();
		for (CtEventTagChanged tagEvent : tagEvents) {
			DrElement element = null;
			boolean tagged = false;
			switch (tagEvent.getObjectType()) {
				case CT_OBJTYPE_ELEM:
					// An element event owned by a different unit concerns a child unit's content.
					// The unit element hosting that child is marked instead, using
					// containsTagInstance. Events whose owner maps to no unit element change
					// nothing.
					if (!unitId.equals(tagEvent.getOwnerId())) {
						// エレメントが子ユニットにタグ付けされた or タグ付け解除された場合。
						element = m_context.getUnitElementByChildUnitControllerId(tagEvent.getOwnerId());
						if (null != element) {
							tagged = tagEvent.containsTagInstance();
						}
						break;
					}
					// An event for this unit's own element must carry an ELEMENT-typed object id
					// whose uid decodes. Otherwise the event is logged and skipped.
					Type type = DrUnTaggableObject.typeFromObjectId(tagEvent.getObjectId());
					if (type != Type.ELEMENT) {
						DrUtLogger.error(1, null);
						break;
					}
					DrUtId elementId = DrUnTaggableObject.idFromObjectId(tagEvent.getObjectId());
					if (null == elementId) {
						DrUtLogger.error(2, null);
						break;
					}
					element = elementManager.getElementById(elementId);
					tagged = tagEvent.isExistTagInstance();
					break;
				case CT_OBJTYPE_UNIT:
					// ユニットが子ユニットにタグ付けされた or タグ付け解除された場合。
					element = m_context.getUnitElementByChildUnitControllerId(tagEvent.getObjectId());
					tagged = tagEvent.isExistTagInstance();
					break;
				default:
					break;
			}
			if (null != element) {
				// タグストロークの色をハイライト表示
				if (tagged) {
					element.setExternalPropertyForName(ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED, true);
					element.setHighlightBaseColor(settings.highlightBaseColor3);
				} else {
					element.setExternalPropertyForName(ELEMENT_EXTERNAL_PROPERTY_NAME_TAGGED, false);
					// タグがついていない場合はデフォルトのハイライト表示で書く
					switch (element.type()) {
						case STROKE:
							// 消しゴムで消せない線は別の色でハイライト表示
							element.setHighlightBaseColor(element.isErasable() ? settings.highlightBaseColor : settings.highlightBaseColor2);
							break;
						case SHAPE:
						case ARROW:
							element.setHighlightBaseColor(settings.highlightBaseColor2);
							break;
						case UNIT:
							// 子ユニットはユニットフレームの色でハイライトを書く
							element.setHighlightBaseColor(Color.rgb(UIUtils.unitFrameFillColorR(), UIUtils.unitFrameFillColorG(), UIUtils.unitFrameFillColorB()));
							break;
						default:
							DrUtLogger.error(3, null);
							element.setHighlightBaseColor(settings.highlightBaseColor);
							break;
					}
				}
				// Only selections that are not currently being edited are queued for refresh.
				DrSelection selection = selectionManager.getSelectionContainsElementWithId(element.uid());
				if (null != selection && !selection.isEditing()) {
					selectionIds.add(selection.uid());
				}
			}
		}
		// Each queued id is looked up again, so a selection that has vanished by now is skipped
		// rather than updated.
		if (selectionIds.size() > 0) {
			Iterator<DrUtId> iterator = selectionIds.iterator();
			while (iterator.hasNext()) {
				DrUtId selectionId = iterator.next();
				DrSelection selection = selectionManager.getSelectionById(selectionId);
				if (null != selection) {
					selectionManager.updateSelection(selection);
				}
			}
		}
		
	}

	//-------------------------------------------------------------------------
	//private
	//-------------------------------------------------------------------------
	
	/**
	 * 選択対象チェック
	 * @param taggableObjects 選択対象
	 * @param filter フィルタ
	 */
	private int checkSelectedTaggableObjects(ArrayList<CtTaggableObject> taggableObjects,CtTaggedObjectFilter filter) {

		// The helper works in two modes. With a list it appends taggable objects and returns the
		// list size; with null it collects accepted element and group ids and returns how many
		// there are.
		DrSelectionManager selectionManager = m_context.selectionManager();
		
		int result = 0;
		
		if (0 == selectionManager.selectionCount()) {
			return 0;
		}
		else {
			
			// Exactly one of these is set up: the frame cache for list mode, or the two result id
			// sets for count mode.
			HashMap<DrUtId, RectEx> cacheFrameMap = null; //Element
			HashSet<DrUtId> resultElementIds = null; //Element
			HashSet<DrUtId> resultGroupIds = null; //Group
			if (null != taggableObjects) {
				cacheFrameMap = new HashMap<DrUtId, RectEx>();
			}
			else {
				resultElementIds = new HashSet<DrUtId>();
				resultGroupIds = new HashSet<DrUtId>();
			}
			
			// These work sets span all selections, so a group or element shared by several
			// selections is evaluated only once.
			HashSet<DrUtId> workElementIds = new HashSet<DrUtId>();
			HashSet<DrUtId> workGroupIds = new HashSet<DrUtId>();
			
			DrGrGroupManager groupManager = m_context.groupManager();
			DrElementManager elementManager = m_context.elementManager();
			
			/*context*/
			DrUnUnitController controller = m_context.controller();
			String unitId = controller.getUnitId();
			Sprite baseSprite = controller.getBaseSprite();
			
			List<DrSelection> selections = selectionManager.getAllSelections();
			
			for (DrSelection selection : selections) {
				
				/*Group*/
				if ((null != selection.groupIds()) && (selection.groupIds().size() > 0)) {

					// Top-level groups are tested as CT_OBJECT_MAXIMUM_GROUP, and their frame
					// comes from the selection's groupFrameMap rather than from member bounds.
					Set<DrUtId> groupIds = selection.groupIds();
					for (DrUtId groupId : groupIds) {
						if (!workGroupIds.contains(groupId)) { 
							
							workGroupIds.add(groupId);
							
							Set<DrUtId> memberIds = groupManager.getMembersOfGroup(groupId);
							// A group with no members is skipped entirely, and so are the groups
							// nested in it.
							if ((null != memberIds) && (memberIds.size() != 0)) {
								
								/*maximumGroup*/
								if ((null == filter) || filter.select(
										CtObject.CT_OBJECT_MAXIMUM_GROUP,
										unitId,
										DrUnTaggableObject.objectIdFromType(Type.GROUP, groupId))) {
									if (null != taggableObjects) {
										RectEx frame= selection.groupFrameMap().get(groupId);
										taggableObjects.add(DrUnTaggableObject.newTaggableObjectWithType(Type.GROUP, groupId, frame, baseSprite, controller));
									}
									else {
										resultGroupIds.add(groupId);
									}
								}
								
								/*Element*/
								for (DrUtId memberId : memberIds) {
									if (!workElementIds.contains(memberId)) { //同一Elementの重複登録を回避
										
										DrElement element = elementManager.getElementById(memberId);
										if (null != element) {
											
											CtObject typeObject = CtObject.CT_OBJECT_UNKNOWN;
											String checkUnitId = unitId;
											String checkObjectId = null;
											// Member types map to GROUP_MEMBER variants, and any
											// unknown type becomes GROUP_MEMBER_ELEM. For a unit,
											// the child's unit id is checked with a null object
											// id; that null later chooses the unit object instead
											// of a new wrapper.
											switch (element.type()) {
											case STROKE:
												typeObject = CtObject.CT_OBJECT_GROUP_MEMBER_STROKE;
												checkObjectId = DrUnTaggableObject.objectIdFromType(Type.ELEMENT,memberId);
												break;
											case SHAPE:
											case ARROW:
												typeObject = CtObject.CT_OBJECT_GROUP_MEMBER_SHAPE;
												checkObjectId = DrUnTaggableObject.objectIdFromType(Type.ELEMENT,memberId);
												break;
											case UNIT:
												typeObject = CtObject.CT_OBJECT_GROUP_MEMBER_UNIT;
												checkUnitId = ((DrUnitElement)element).unitId();
												break;
											default:
												typeObject = CtObject.CT_OBJECT_GROUP_MEMBER_ELEM;
												checkObjectId = DrUnTaggableObject.objectIdFromType(Type.ELEMENT,memberId);
												break;
											}
											
											if ((null == filter) || filter.select(
													typeObject, 
													checkUnitId, 
													checkObjectId)) {
												if (null != taggableObjects) {
													if (null != checkObjectId) {
														taggableObjects.add(DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT, memberId, element.bounds(), baseSprite, controller));
													}
													else {
														taggableObjects.add(((DrUnitElement)element).unit());
													}
													// Member bounds are cached so that frames for nested
													// groups below can reuse them without another
													// element lookup.
													cacheFrameMap.put(memberId, element.bounds());
												}
												else {
													resultElementIds.add(memberId);
												}
											}
											
											// A member is marked as processed even if the filter
											// rejected it. This keeps it from being tested again
											// as a member or as a loose element.
											workElementIds.add(memberId);
										}
									}
								}
								
								/*included Group*/
								Set<DrUtId> groupIds2 = groupManager.getGroupsIncludedInGroup(groupId);
								if ((null != groupIds2) && (groupIds2.size() != 0)) {
									
									for (DrUtId groupId2 : groupIds2) {
										if (!workGroupIds.contains(groupId2)) {
											workGroupIds.add(groupId2);
											
											Set<DrUtId> memberIds2 = groupManager.getMembersOfGroup(groupId2);
											
											if ((null != memberIds2) && (memberIds2.size() != 0)) {
												
												if ((null == filter) || filter.select(
														CtObject.CT_OBJECT_GROUP,
														unitId,
														DrUnTaggableObject.objectIdFromType(Type.GROUP, groupId2))) {
													
													if (null != taggableObjects) {
														// A fresh null rectangle is taken for each nested
														// group. The unions below write their result back
														// into it.
														RectEx frame = IOSUtil.CGRectNull();
														for (DrUtId memberId2 : memberIds2) {
															/*キャッシュから*/
															RectEx cacheFrame = cacheFrameMap.get(memberId2);
															if (null != cacheFrame) {
																IOSUtil.CGRectUnion(frame, cacheFrame,frame);
															}
															else {
																/*Element取得*/
																DrElement element = elementManager.getElementById(memberId2);
																if (null != element) {
																	cacheFrameMap.put(memberId2, element.bounds());
																	IOSUtil.CGRectUnion(frame, element.bounds(), frame);
																}
															}
														}
														
														taggableObjects.add(DrUnTaggableObject.newTaggableObjectWithType(Type.GROUP, groupId2, frame, baseSprite, controller) );
													}
													else {
														resultGroupIds.add(groupId2);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				
				/*Element*/
				for (int index = 0; index < selection.elementCount(); index++) {
					DrElement element = selection.getElementAtOrder(index);
					
					/*グループ経由で確認済みの要素は除く*/
					if (!workElementIds.contains(element.uid())) { 
						
						CtObject typeObject = CtObject.CT_OBJECT_UNKNOWN;
						String checkUnitId = unitId;
						String checkObjectId = null;
						
						// Loose elements use the non-member object types, so a filter can treat an
						// element differently depending on whether it was reached through a group.
						switch (element.type()) {
						case STROKE:
							typeObject = CtObject.CT_OBJECT_STROKE;
							checkObjectId = DrUnTaggableObject.objectIdFromType(Type.ELEMENT,element.uid());
							break;
						case SHAPE:
						case ARROW:
							typeObject = CtObject.CT_OBJECT_SHAPE;
							checkObjectId = DrUnTaggableObject.objectIdFromType(Type.ELEMENT,element.uid());
							break;
						case UNIT:
							typeObject = CtObject.CT_OBJECT_UNIT;
							checkUnitId = ((DrUnitElement)element).unitId();
							break;
						default:
							typeObject = CtObject.CT_OBJECT_ELEM;
							checkObjectId = DrUnTaggableObject.objectIdFromType(Type.ELEMENT,element.uid());
							break;
						}
						
						if ((null == filter) || filter.select(
								typeObject,
								checkUnitId,
								checkObjectId) ) {
							if (null != taggableObjects) {
								if (null != checkObjectId) {
									taggableObjects.add(DrUnTaggableObject.newTaggableObjectWithType(Type.ELEMENT, element.uid(), element.bounds(), baseSprite, controller));
								}
								else {
									taggableObjects.add(((DrUnitElement)element).unit());
								}
							}
							else {
								resultElementIds.add(element.uid());
							}
						}
						
						// Marking the element here stops a later selection that lists the same
						// element from testing it again.
						workElementIds.add(element.uid());
					}
				}
			}
			
			// In count mode, groups and elements are added together. For example, one accepted
			// group and three accepted elements give 4.
			result = (null != taggableObjects ? taggableObjects.size() : (resultElementIds.size() + resultGroupIds.size()));
		}

		return result;
	}
}
