/*
 * Folder description that can only be built through beanWithAbsPath, which normalizes the path by
 * splitting it into tags and rejoining them. It has no setters.
 */
package com.zenvitec.sd.beans;

import com.zenvitec.sd.SdUtils;

import java.util.List;

public class SdFolderBean extends SdBean
{
	private String m_absPath;
	private String m_folderName;
	private List<String> m_childrenOrder;
	
	/**
	 * "a/b" gives absPath "/a/b/" and folder name b. A null, empty or root "/" path yields no
	 * tags, so the method returns null.
	 */
	public static SdFolderBean beanWithAbsPath(String aAbsPath, List<String> aChildrenOrder) {
		SdFolderBean bean = new SdFolderBean();
		
		List<String> tags = SdUtils.tagsFromPath(aAbsPath);
		
		if (tags.size() == 0) {
			bean = null;
		}
		else {
			bean.m_absPath = SdUtils.pathFromTags(tags);
			bean.m_folderName = tags.get(tags.size() - 1);
			bean.m_childrenOrder = aChildrenOrder;
		}
		
		return bean;
	}
	
	private SdFolderBean() {
		;
	}
	
	/**
	 * フォルダーのAbsPathを返します。
	 * @return aAbsPath
	 */
	public String getAbsPath() {
		return this.m_absPath;
	}
	
	/**
	 * フォルダーの名前を返します。
	 * @return フォルダーの名前
	 */
	public String getFolderName() {
		return this.m_folderName;
	}
	
	/**
	 * フォルダーの子要素のタグ順内容を返します。
	 * @return フォルダーの子要素のタグ順内容
	 */
	public List<String> getChildrenOrder() {
		return this.m_childrenOrder;
	}
}
