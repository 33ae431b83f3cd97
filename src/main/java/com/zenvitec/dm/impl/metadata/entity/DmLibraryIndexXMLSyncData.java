/*
 * Abstract base for index XML sync records stored through ORMLite columns. Subclasses supply only
 * the library type they track. It records the sync type now and at the previous sync, a status
 * string, the data and server update times, a server id and the last synced revision. dictionary
 * and setValues move these values as a map on top of the base class keys. The revision is stored
 * as given but is always handed out with commas turned into periods.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

public abstract class DmLibraryIndexXMLSyncData extends DmManagedObjectBase {

    /**
     * 同期対象の種別を表すEnumを返す
     */
    abstract public DmLibraryType getLibraryType();
	
	/**
	 *  ソートキーとなる項目名を返す
	 */
	public static String sortKeyItemOfString() {
	    // The sort key is the fixed property name entityId, and no other key is offered here.
	    return "entityId";
	}

    // 同期対象種別
    public DmEntitySyncType getSyncType() {
		return _syncType;
	}
	public void setSyncType(DmEntitySyncType syncType) {
        this._syncType = syncType;
    }

	// 同期対象種別(前回同期時の状態)
    public DmEntitySyncType getSyncTypePrev() {
        return _syncTypePrev;
    }
    public void setSyncTypePrev(DmEntitySyncType syncTypePrev) {
        this._syncTypePrev = syncTypePrev;
    }

    // 同期ステータス
    public String getSyncStatus() {
        return _syncStatus;
    }
    public void setSyncStatus(String syncStatus) {
        this._syncStatus = syncStatus;
    }
    
    // 同期対象データの更新日時    MetaDataで言うupdateではない
    public Date getSyncUpdate() {
        return _syncUpdate;
    }
    public void setSyncUpdate(Date syncUpdate) {
        this._syncUpdate = syncUpdate;
    }

    // サーバーへの最終同期日時
    public Date getServerUpdate() {
        return _serverUpdate;
    }
    public void setServerUpdate(Date serverUpdate) {
        this._serverUpdate = serverUpdate;
    }
	
	// サーバーID
    public String getServerId() {
        return _serverId;
    }
    public void setServerId(String serverId) {
        this._serverId = serverId;
    }

    // 同期対象データの最終同期リビジョン
    public String getLastSyncedRevision() {
        // 小数点文字はピリオドで返却
        if (_lastSyncedRevision != null) {
            if (_lastSyncedRevision.indexOf(DECIMAL_POINT_COMMA) >= 0) {
                _lastSyncedRevision = _lastSyncedRevision.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD);
            }
        }
        return _lastSyncedRevision;
    }
    /**
     * Stores the value unchanged, so a comma in the value stays until the next call to
     * getLastSyncedRevision.
     */
    public void setLastSyncedRevision(String lastSyncedRevision) {
        this._lastSyncedRevision = lastSyncedRevision;
    }

    /**
     * Reads the revision through its getter, so the map always holds the period form. The other
     * fields are put in as raw objects on top of the base class map.
     */
    @Override
    public HashMap<String, Object> dictionary() {
        HashMap<String, Object> dic = super.dictionary();
        dic.put("syncType", _syncType);
        dic.put("syncTypePrev", _syncTypePrev);
        dic.put("syncStatus", _syncStatus);
        dic.put("syncUpdate", _syncUpdate);
        dic.put("serverUpdate", _serverUpdate);
        dic.put("serverId", _serverId);
        dic.put("lastSyncedRevision", getLastSyncedRevision());
        return dic;
    }

    /**
     * The casts require the map to hold DmEntitySyncType, String and Date values under these keys,
     * and a missing key leaves that field null. The revision is taken raw and normalized only when
     * it is read later.
     */
    @Override
    public void setValues(HashMap<String, Object> dic) {
        super.setValues(dic);
        _syncType = (DmEntitySyncType)dic.get("syncType");
        _syncTypePrev = (DmEntitySyncType)dic.get("syncTypePrev");
        _syncStatus = (String)dic.get("syncStatus");
        _syncUpdate = (Date)dic.get("syncUpdate");
        _serverUpdate = (Date)dic.get("serverUpdate");
        _serverId = (String)dic.get("serverId");
        _lastSyncedRevision = (String)dic.get("lastSyncedRevision");
    }

    //-------- Fields --------//
	@DatabaseField(columnName="syncType")
	private DmEntitySyncType _syncType;
	@DatabaseField(columnName="syncTypePrev")
	private DmEntitySyncType _syncTypePrev;
	@DatabaseField(columnName="syncStatus")
	private String _syncStatus;
    @DatabaseField(columnName="syncUpdate")
    private Date _syncUpdate;
    @DatabaseField(columnName="serverUpdate")
	private Date _serverUpdate;
	@DatabaseField(columnName="serverId")
	private String _serverId;
	@DatabaseField(columnName="lastSyncedRevision")
    private String _lastSyncedRevision;
	
	/**
	 * These are the only two decimal separators handled: a comma is rewritten to a period and
	 * nothing else is changed.
	 */
	private static final char DECIMAL_POINT_COMMA  = ',';  // 小数点文字カンマ
	private static final char DECIMAL_POINT_PERIOD = '.';  // 小数点文字ピリオド
}
