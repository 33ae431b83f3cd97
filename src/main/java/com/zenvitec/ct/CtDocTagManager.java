package com.zenvitec.ct;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.NtPageController;

import java.util.List;
import java.util.Set;

/**
 * ドキュメントレベルでタグの管理を担うクラス.
 * 
 * それぞれのタグをページと紐付けて管理している.
 */
public interface CtDocTagManager 
	extends CtTagManager, CtObjectListenerWithPage, INsDirectionHandler {
	// イベント
	String MMJCT_EVENT_REMOVE_TAG_INSTANCES = "REMOVE_TAG_INSTANCES"; // タグインスタンスが削除された. Event arg : Set<CtTagInstance>
	
	// 基本のタグインターフェース
	/**
	 * タグを付ける
	 * @param objectReference タグ付けされる対象
	 * @param pageref タグ付けされる対象のページ
	 * @param tagInstances 付けるタグインスタンス
	 * @param undoModel Undo情報を残すためのModelオブジェクト
	 */
	void attachTags(CtObjectReference objectReference, NtPageController pageref, List<CtTagInstance> tagInstances, IModel undoModel);
	
	/**
	 * The undo flag selects whether the state recorded in undoState is undone or redone.
	 */
	void performUndoOrRedo(boolean undo, IModel undoState);
	
	/**
	 * タグインスタンスの削除.
	 * @param tagInstance 削除するタグインスタンス
	 * @param undoModel Undo情報を残すためのModelオブジェクト 
	 */
	void removeTagInstance(CtTagInstance tagInstance, IModel undoModel);
	
	/**
	 * システムタグの設定
	 * @param tagInstance システムタグインスタンス
	 * @param objectReference システムタグを設定するオブジェクト
	 * @param pageController タグを設定するオブジェクトのページ
	 * @param undoModel Undo情報を残すためのModelオブジェクト
	 */
	void setSystemTagInstance(CtTagInstance tagInstance, CtObjectReference objectReference, NtPageController pageController, IModel undoModel);
	
	
	/**
	 * 通常の {@link #setSystemTagInstance} と同様だが、<b>同じSystemTagIDのタグがすでに存在している場合は、古いものを削除する</b>点が異なる。
	 * @param systemTagId
	 * @param objectReference
	 * @param pageController
	 * @param undoModel
	 */
	void resetSystemTagInstance(CtSystemTagId systemTagId, CtObjectReference objectReference, NtPageController pageController, IModel undoModel);
	
	/**
	 * 特定のシステムタグインスタンスを取得する.
	 * @param systemTagId システムタグID
	 * @param object 対象のオブジェクト
	 * @return オブジェクトの持つ指定したシステムタグインスタンス
	 */
	CtTagInstance getSystemTagInstance(CtSystemTagId systemTagId, CtTaggableObject object);
	
	/**
	 * システムタグが設定されているオブジェクトを返す
	 * @param systemTagId
	 * @param objs
	 * @param includeContents
	 */
	List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId, List<CtTaggableObject> objs, boolean includeContents);
	/**
	 * This overload differs from the includeContents one only by its extra boolean. A call with
	 * two booleans binds here, and a call with one boolean binds to the other.
	 */
	List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId, List<CtTaggableObject> objs, boolean limitUnit,boolean limitPage );
	/**
	 * 指定したシステムタグを含むタグインスタンスを全て返す.
	 * @param systemTagId システムタグID
	 * @return タグインスタンスの集合
	 */
	List<CtTagInstance> getSystemTagInstances(CtSystemTagId systemTagId);

	
	/**
	 * 特定のシステムタグが設定されたオブジェクトが存在するかを返す。
	 * 
	 * @param systemTagId システムタグID
	 * @param objectType オブジェクトタイプ
	 * @param objectId オブジェクトID
	 * @param pageId ページID
	 */
	boolean hasSystemTagInstance(CtSystemTagId systemTagId, CtObjectType objectType, String objectId, String pageId);
	
	/**
	 * 特定のシステムタグが設定されたオブジェクトが同期しているユニット内で存在するかチェックする。
	 * @param systemTagId システムタグID
	 * @param unitId ユニットID
	 */
	boolean hasSystemTagInstanceInUnit(CtSystemTagId systemTagId, String unitId);
	
	/**
	 * Called after an object's position or size changes. Any tag state that changes is recorded
	 * into undoModel.
	 */
	void geometricPropsChanged(CtTaggableObject object,NtPageController pageController, EditContext context, IModel undoModel);
	                 
	/**
	 * Removes the tag data of all objects on the given page, with undo information written to
	 * undoModel.
	 */
	void removeObjectsInPage(String pageId, IModel undoModel);
	
	void removeObjectsInUnit(String unitId, NtPageController pageController, IModel undoModel);
	
	void removeObjects(List<CtTaggableObject> taggableObjects, IModel undoModel);
	
	/**
	 * Looks up by taggable object rather than by CtObjectReference, which is the CtTagManager
	 * overload.
	 */
	List<CtTagInstance> getTagInstances(CtTaggableObject object);
	
	/**
	 * Directionに対応する
	 */
	void makeDirectable(NsDirectionManager directionManager, String directionHandlerId);
	
	/**
	 * Directionへの対応を解除する
	 */
	void unmakeDirectable();
	
	/**
	 * 指定したtaggable object内のオブジェクトIDを取得する。
	 * @param taggableObject
	 */
	List<String> getObjectIdsInTaggableObject(CtTaggableObject taggableObject);
	
	// for CmEventListener
	/**
	 * DocTagManager独自のイベントで発行するイベントリスナを追加する。
	 * @see CmEventListener#add(ICmEventHandler)
	 * @param eventHandler
	 */
	void addTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler);
	/**
	 * Removing a handler that was never added is delegated to the event listener implementation.
	 */
	void removeTagChangedEventHandler(ICmEventHandler<List<CtEventTagChanged>> eventHandler);
	
	void addTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> eventHandler);
	void removeTagRemovedEventHandler(ICmEventHandler<Set<CtTagInstance>> eventHandler);
}
