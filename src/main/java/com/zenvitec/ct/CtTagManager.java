package com.zenvitec.ct;

import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.search.CtSearchCondition;
import com.zenvitec.ct.search.CtSearchResult;
import com.zenvitec.ct.tag.CtTagClass;
import com.zenvitec.ct.tag.CtTagInstance;

import java.util.List;

/**
 * タグの管理を担うクラス.
 * 
 * それぞれのタグをCtTaggableObjectと紐付けて管理している。
 */
public interface CtTagManager {
	
	// 基本のタグインターフェース

	/**
	 * すべてのタグ名を返す
	 * @return list of tags
	 */
	List<String> getAllUsedTagNames();
	/**
	 * Returns the tag classes in use, the counterpart of getAllUsedTagNames.
	 */
	List<CtTagClass> getAllUsedTagClasses();
	

	/**
	 * 特定の対象のタグを取得する
	 * @param objRef
	 * @return list of tags
	 */
	public List<CtTagInstance> getTagInstances(CtObjectReference  objRef);
	
	/**
	 * タグで検索
	 */
	public CtSearchResult searchTaggedObjects(CtSearchCondition condition);
	
	/**
	 * ドキュメントを閉じるときに呼ばれる。ドキュメントのモデルを利用する場合は手動で開放などしなければならない(The Manager take no owner of the model.)
	 */
	public void close();
}
