/*
 * Maps one row of the DmDocumentSyncData table through ORMLite, holding a document's sync state:
 * the current and previous sync type, a status string, sync and server update dates, a server id
 * and the last synced revision. The revision is normalized when read, with every comma turned into
 * a period, and the getter writes the normalized value back into the field. dictionary goes
 * through that getter, so exported maps always hold the period form, while setValues and the
 * setter store whatever text they are given.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * DmDocumentSyncDataクラス
 * <pre>
 * [説明]
 * 　同期用メタデータクラス
 * </pre>
 */
@DatabaseTable(tableName = "DmDocumentSyncData")
public class DmDocumentSyncData extends DmManagedObjectBase {


    /**
     * These two separators are used only to rewrite commas as periods in the revision string.
     */
    private static final char   DECIMAL_POINT_COMMA  = ',';
    private static final char   DECIMAL_POINT_PERIOD = '.';

    /**
     * @~japanese
     * コンテンツ更新・同期の種類
     * @~english
     * types of the update/sync flags
     * @~
     */
    @DatabaseField(columnName = "syncType")
    private DmEntitySyncType _syncType;

    /**
     * @~japanese
     * コンテンツ更新・同期の種類(更新前)
     * @~english
     * Previous Sync type
     * @~
     */
    @DatabaseField(columnName = "syncTypePrev")
    private DmEntitySyncType _syncTypePrev;

    /**
     * Free-form status text, stored and returned unchanged.
     */
    @DatabaseField(columnName = "syncStatus")
    private String _syncStatus;

    /**
     * @~japanese
     * 同期情報の更新日時
     * @~english
     * update date of sync information
     * @~
     */
    @DatabaseField(columnName = "syncUpdate")
    private Date _syncUpdate;

    /**
     * @~japanese
     * サーバー側での更新日時
     * @~english
     * Server-side update date/time
     * @~
     */
    @DatabaseField(columnName = "serverUpdate")
    private Date _serverUpdate;

    /**
     * @~english
     * Server ID
     * @~
     */
    @DatabaseField(columnName = "serverId")
    private String _serverId;

    /**
     * @~japanese
     * 最新同期リビジョン
     * @~english
     * Latest revision ID
     * @~
     */
    @DatabaseField(columnName = "lastSyncedRevision")
    private String _lastSyncedRevision;

    public DmDocumentSyncData() {
    }

    public DmEntitySyncType getSyncType() {
        return _syncType;
    }

    public void setSyncType(DmEntitySyncType syncType) {
        _syncType = syncType;
    }

    public DmEntitySyncType getSyncTypePrev() {
        return _syncTypePrev;
    }

    public void setSyncTypePrev(DmEntitySyncType syncType) {
        _syncTypePrev = syncType;
    }

    public String getSyncStatus() {
        return _syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        _syncStatus = syncStatus;
    }

    public Date getSyncUpdate() {
        return _syncUpdate;
    }

    public void setSyncUpdate(Date syncUpdate) {
        _syncUpdate = syncUpdate;
    }

    public Date getServerUpdate() {
        return _serverUpdate;
    }

    public void setServerUpdate(Date serverUpdate) {
        _serverUpdate = serverUpdate;
    }

    public String getServerId() {
        return _serverId;
    }

    public void setServerId(String serverId) {
        _serverId = serverId;
    }


    /**
     * Reading the revision also changes the field: "3,5" is stored back as "3.5" and returned, so
     * later reads and the next save see the period form; null is returned as is.
     */
    public String getLastSyncedRevision() {
        //カンマを含む場合はピリオドに置換して保持する
        if ( _lastSyncedRevision != null )
        {
            // Skips building a new string when there is no comma; replace then changes every
            // comma, not only the first.
            if ( _lastSyncedRevision.indexOf(DECIMAL_POINT_COMMA) >= 0 )
            {
                _lastSyncedRevision = _lastSyncedRevision.replace(DECIMAL_POINT_COMMA,DECIMAL_POINT_PERIOD);
            }
        }
        return _lastSyncedRevision;
    }


    public void setLastSyncedRevision(String lastSyncedRevision) {
        // Stores the raw value; any comma is converted on the next read.
        _lastSyncedRevision = lastSyncedRevision;
    }



    @Override
    public HashMap<String, Object> dictionary(){
        HashMap<String, Object> dic = super.dictionary();

        dic.put("syncType", _syncType);
        dic.put("syncTypePrev", _syncTypePrev);
        dic.put("syncStatus", _syncStatus);
        dic.put("syncUpdate", _syncUpdate);
        dic.put("serverUpdate", _serverUpdate);
        dic.put("serverId", _serverId);
        // Goes through the getter, so the exported value never contains a comma and the field
        // itself is normalized as a side effect.
        dic.put("lastSyncedRevision", this.getLastSyncedRevision() );
        return dic;
    }

    @Override
    public void setValues(HashMap<String, Object> dic) {
        super.setValues(dic);

        // The sync types must already be DmEntitySyncType values in the map, not their names as
        // strings; absent keys give null.
        _syncType = (DmEntitySyncType)dic.get("syncType");
        _syncTypePrev = (DmEntitySyncType)dic.get("syncTypePrev");
        _syncStatus = (String)dic.get("syncStatus");
        _syncUpdate = (Date)dic.get("syncUpdate");
        _serverUpdate = (Date)dic.get("serverUpdate");
        _serverId = (String)dic.get("serverId");
        // Stored raw, so a comma read from the map stays until getLastSyncedRevision is next
        // called.
        _lastSyncedRevision =(String)dic.get("lastSyncedRevision");
    }


    /**
     * Sorts sync rows by entityId, a column that is not declared among this class's own fields.
     */
    public static String sortKeyItemOfString() {
        return "entityId";
    }




}
