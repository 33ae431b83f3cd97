package com.zenvitec.ct.template;

import com.zenvitec.ct.tag.CtTagClass;

import java.util.List;

// システムのデフォルトテンプレート(※定数用途)と
// ユーザーが設定したテンプレートのインターフェースとなる。
public interface CtTagTemplates {

	/**
	 * 定義された Template を取得する
	 */
	public List<CtTagClass> getTagClasses();
	
	/**
	 * TagClass を取得する
	 * 
	 * @param tagId タグID
	 */
	public CtTagClass getTagClass(String tagId);
	
	/**
	 * TagClass を作成する
	 * @param tagClass
	 */
	public void createTagClass(CtTagClass tagClass);
	
	/**
	 * TagClass を削除する
	 * @param tagId
	 */
	public void deleteTagClass(String tagId);

	/**
	 * TagClass を更新する
	 * @param tagClass
	 */
	public void updateTagClass(CtTagClass tagClass);	
	
	/**
	 * TagId のリネーム（Rename)をする
	 * 
	 * @param fromTagId
	 * @param toTagId
	 */
	public void renameTag(String fromTagId, String toTagId);

}
