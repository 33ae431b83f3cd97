package com.zenvitec.sd;

import java.util.Date;
import java.util.List;

/**
 * SDドキュメント検索条件
 */
public class SdDocumentSearchConditions {

    /**
     * ドキュメントの作成日(開始)
     */
    private Date            m_createFrom;
    /**
     * ドキュメントの作成日(終了)
     */
    private Date            m_createTo;
    /**
     * ドキュメントの最終更新日(開始)
     */
    private Date            m_updateFrom;
    /**
     * ドキュメントの最終更新日(終了)
     */
    private Date            m_updateTo;
    /**
     * ドキュメントタイトル(部分一致)
     */
    private String          m_title;
    /**
     * ドキュメントのMIMETYPE
     */
    private String          m_mimeType;
    /**
     * ドキュメントが指定したフォルダ直下のみかどうか
     */
    private boolean         m_onlyFolderTag;
    /**
     * ドキュメントタグ(完全一致)
     */
    private List<String>    m_tags;
    /**
     * ソート条件
     */
    private List<SdSortCondition>   m_sort;
    
    /**
     * 作成日開始を取得する
     * @return 作成日開始
     */
    public Date getCreateFrom() {
        // Null means no lower bound on the creation date; the same holds for every other unset
        // condition.
        return m_createFrom;
    }
    
    /**
     * 作成日開始を設定する
     * @param value 作成日開始
     */
    public void setCreateFrom(Date value) {
        // Holds the caller's Date object itself, so later changes to that Date also change the
        // condition.
        m_createFrom = value;
    }
    
    /**
     * 作成日終了を取得する
     * @return 作成日終了
     */
    public Date getCreateTo() {
        return m_createTo;
    }
    
    /**
     * 作成日終了を設定する
     * @param value 作成日終了
     */
    public void setCreateTo(Date value) {
        m_createTo = value;
    }
    
    /**
     * 最終更新日開始を取得する
     * @return 最終更新日開始
     */
    public Date getUpdateFrom() {
        return m_updateFrom;
    }
    
    /**
     * 最終更新日開始を設定する
     * @param value 最終更新日開始
     */
    public void setUpdateFrom(Date value) {
        m_updateFrom = value;
    }
    
    /**
     * 最終更新日終了を取得する
     * @return 最終更新日終了
     */
    public Date getUpdateTo() {
        return m_updateTo;
    }
    
    /**
     * 最終更新日終了を設定する
     * @param value 最終更新日終了
     */
    public void setUpdateTo(Date value) {
        m_updateTo = value;
    }
    
    /**
     * タイトルを取得する
     * @return タイトル
     */
    public String getTitle() {
        return m_title;
    }
    
    /**
     * タイトルを設定する
     * @param value タイトル
     */
    public void setTitle(String value) {
        m_title = value;
    }
    
    /**
     * MimeTypeを取得する
     * @return MimeType
     */
    public String getMimeType() {
        return m_mimeType;
    }
    
    /**
     * MimeTypeを設定する
     * @param value MimeType
     */
    public void setMimeType(String value) {
        m_mimeType = value;
    }

    /**
     * 指定したフォルダ直下のみかどうかを取得する
     * @return 指定したフォルダ直下のみかどうか
     */
    public boolean getOnlyFolderTag() {
        return m_onlyFolderTag;
    }

    /**
     * 指定したフォルダ直下のみかどうかを設定する
     * @param value 指定したフォルダ直下のみかどうか
     */
    public void setOnlyFolderTag(boolean value) {
        // When true, only documents directly under the given folder match, not those in its
        // subfolders.
        m_onlyFolderTag = value;
    }

    /**
     * タグ条件を取得する
     * @return タグ条件
     */
    public List<String> getTags() {
        // Tags must match exactly, while the title matches on a part of it.
        return m_tags;
    }
    
    /**
     * タグ条件を設定する
     * @param value タグ条件
     */
    public void setTags(List<String> value) {
        // Keeps the caller's list as it is, so the caller should not change the list after setting
        // it.
        m_tags = value;
    }

    /**
     * ソート条件を取得する
     * @return ソート条件
     */
    public List<SdSortCondition> getSort() {
        return m_sort;
    }

    /**
     * ソート条件を設定する
     * @param value ソート条件
     */
    public void setSort(List<SdSortCondition> value) {
        // The order of the list decides which sort key takes precedence.
        m_sort = value;
    }
    
    
}
