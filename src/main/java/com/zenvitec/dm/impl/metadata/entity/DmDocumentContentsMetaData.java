/*
 * Maps one row of the DmDocumentContentsMetaData table through ORMLite, holding thumbnail counts
 * and thumbnail creation dates. Plain accessors read and write the four fields. dictionary and
 * setValues copy those fields to and from a map whose keys match the column names, layered on top
 * of the base class's own entries.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * DmDocumentContentsMetaDataクラス
 * <pre>
 * [説明]
 * 　コンテンツ管理用のメタデータクラス
 * </pre>
 */
@DatabaseTable(tableName = "DmDocumentContentsMetaData")
public class DmDocumentContentsMetaData extends DmManagedObjectBase {

    /**
     * @~japanese
     * サムネイルのサムネイル数
     * @~english
     * Number of thumbnails
     * @~
     */
    @DatabaseField(columnName = "pageThumbnailsCount")
    private int _pageThumbnailsCount;

    /**
     * Date column stored and round-tripped under the key "pageThumbnailsCreate"; it may be null.
     */
    @DatabaseField(columnName = "pageThumbnailsCreate")
    private Date _pageThumbnailsCreate;

    /**
     * @~japanese
     * サムネイルのサムネイル数（ＨＴＭＬない）
     * @~english
     * Number of thumbnails
     * @~
     */
    @DatabaseField(columnName = "pageThumbnailsHtmlCount")
    private int _pageThumbnailsHtmlCount;

    /**
     * @~japanese
     * サムネイル作成日時
     * @~english
     * Thumbnail creation date
     * @~
     */
    @DatabaseField(columnName = "thumbnailCreate")
    private Date _thumbnailCreate;

    /**
     * ORMLite needs a no-argument constructor so it can build instances when it reads rows.
     */
    public DmDocumentContentsMetaData(){
    }

    public int getPageThumbnailsCount()
    {
        return _pageThumbnailsCount;
    }

    public void setPageThumbnailsCount(int pageThumbnailsCount)
    {
        _pageThumbnailsCount = pageThumbnailsCount;
    }

    public Date getPageThumbnailsCreate()
    {
        return _pageThumbnailsCreate;
    }

    public void setPageThumbnailsCreate(Date pageThumbnailsCreate)
    {
        _pageThumbnailsCreate = pageThumbnailsCreate;
    }

    public int getPageThumbnailsHtmlCount()
    {
        return _pageThumbnailsHtmlCount;
    }

    public void setPageThumbnailsHtmlCount(int pageThumbnailsHtmlCount)
    {
        _pageThumbnailsHtmlCount = pageThumbnailsHtmlCount;
    }

    public Date getThumbnailCreate()
    {
        return _thumbnailCreate;
    }

    public void setThumbnailCreate(Date thumbnailCreate)
    {
        _thumbnailCreate = thumbnailCreate;
    }

    @Override
    public HashMap<String, Object> dictionary(){
        // Base entries go in first, so any key written below replaces a base entry with the same
        // name.
        HashMap<String, Object> dic = super.dictionary();

        dic.put("pageThumbnailsCount", _pageThumbnailsCount);
        dic.put("pageThumbnailsCreate", _pageThumbnailsCreate);
        dic.put("pageThumbnailsHtmlCount", _pageThumbnailsHtmlCount);
        dic.put("thumbnailCreate", _thumbnailCreate);

        return dic;
    }

    @Override
    public void setValues(HashMap<String, Object> dic) {
        // Restores the base fields before this class reads its own keys from the same map.
        super.setValues(dic);

        // Both count keys must be present with non-null Integer values, because each cast is
        // unboxed into an int; the two date keys may be absent, which leaves the fields null.
        _pageThumbnailsCount = (Integer)dic.get("pageThumbnailsCount");
        _pageThumbnailsCreate = (Date)dic.get("pageThumbnailsCreate");
        _pageThumbnailsHtmlCount = (Integer)dic.get("pageThumbnailsHtmlCount");
        _thumbnailCreate = (Date)dic.get("thumbnailCreate");
    }
}
