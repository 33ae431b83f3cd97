/*
 * Holds one object's tag instances before and after a change, together with the object's type, id
 * and owner id. It derives the added and removed instances as set differences. The two sets are
 * kept as passed in, while every derived set is a new HashSet the caller may change. The
 * differences depend on CtTagInstance equality, because HashSet and removeAll use equals and
 * hashCode.
 */
package com.zenvitec.ct;

import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;

import java.util.HashSet;
import java.util.Set;

/**
 * CtDocTagManagerのイベントリスナに通知するときのイベントデータクラス
 *
 */
public class CtEventTagChanged {

	/** CtTagManagerのタグインスタンスが更新された. 引数型:CtEventTagChanged */
	public static final String CT_EVENT_TAG_CHANGED = "CT_EVENT_TAG_CHANGED";
	
	private CtObjectType objectType;
	private String objectId;
	private String ownerId;
	
	/**
	 * Stored and returned as given; no other method here reads it.
	 */
	private boolean containsTagInstance;
	
	/**
	 * Both sets must be non-null, because the derived methods copy or iterate them without a
	 * check.
	 */
	private Set<CtTagInstance> before;
	private Set<CtTagInstance> after;
	
	// コンストラクタはパッケージプライベート
	CtEventTagChanged(CtObjectType objectType, String objectId, String ownerId, boolean containsTagInstance, Set<CtTagInstance> before, Set<CtTagInstance> after) {
		this.objectType = objectType;
		this.objectId = objectId;
		this.ownerId = ownerId;
		this.containsTagInstance = containsTagInstance;
		this.before = before;
		this.after = after;
	}
	
	public CtObjectType getObjectType() {
		return objectType;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * タグインスタンスの変更の前
	 */
	public Set<CtTagInstance> getBefore() {
		return before;
	}

	/**
	 * タグインスタンスの変更の後
	 */
	public Set<CtTagInstance> getAfter() {
		return after;
	}
	
	/**
	 * 削除されたタグインスタンスを返す
	 */
	public Set<CtTagInstance> getRemovedTagInstances() {
		// Example: before {A, B} and after {B, C} give removed {A}.
		Set<CtTagInstance> removed = new HashSet<CtTagInstance>(before);
		removed.removeAll(after);
		return removed;
	}
	
	/**
	 * 指定したシステムタグIDを持つ削除されたタグインスタンスを返す
	 * @param systemTagId
	 */
	public Set<CtTagInstance> getRemovedTagInstances(CtSystemTagId systemTagId) {
		Set<CtTagInstance> removed = new HashSet<CtTagInstance>();
		for (CtTagInstance inst : getRemovedTagInstances()) {
			// Compares by reference, so a removed instance matches only when its id is the very
			// same CtSystemTagId instance.
			if (inst.getSystemTagId() == systemTagId) {
				removed.add(inst);
			}
		}
		return removed;
	}
	
	/**
	 * 追加されたタグインスタンスを返す
	 */
	public Set<CtTagInstance> getAddedTagInstances() {
		// Example: before {A, B} and after {B, C} give added {C}.
		Set<CtTagInstance> added = new HashSet<CtTagInstance>(after);
		added.removeAll(before);
		return added;
	}
	
	/**
	 * 指定したシステムタグIDを持つ追加されたタグインスタンスを返す
	 * @param systemTagId
	 */
	public Set<CtTagInstance> getAddedTagInstances(CtSystemTagId systemTagId) {
		Set<CtTagInstance> added = new HashSet<CtTagInstance>();
		for (CtTagInstance inst : getAddedTagInstances()) {
			if (inst.getSystemTagId() == systemTagId) {
				added.add(inst);
			}
		}
		return added;
	}
	
	/**
	 * 指定したシステムタグIDのタグインスタンスが存在するかどうかを返す
	 * @param systemTagId
	 */
	public boolean isExistTagInstance(CtSystemTagId systemTagId) {
		boolean exist = false;
		// Looks only at the after set and stops at the first instance with a matching id.
		for (CtTagInstance inst : after) {
			if (inst.getSystemTagId() == systemTagId) {
				exist = true;
				break;
			}
		}
		return exist;
	}
	
	/**
	 * タグインスタンスが存在するかどうかを返す.
	 */
	public boolean isExistTagInstance() {
		// True when the after set has at least one instance, whatever the before set holds.
		return after.size() > 0;
	}

	
	/**
	 * 生成時に渡されたcontainsTagInstanceの値を返す。
	 */
	public boolean containsTagInstance() {
		return containsTagInstance;
	}
}
