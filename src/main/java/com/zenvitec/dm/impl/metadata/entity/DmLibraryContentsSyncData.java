/*
 * Base class for the server-sync state of library content: sync type and the previous sync type,
 * status, timestamps, server ID and last synced revision, each persisted as an ORMLite column.
 * dictionary() and setValues() extend the superclass map with these fields. The revision is
 * normalized on read: a comma decimal separator is changed to a period and written back to the
 * field. Subclasses must report which library type they belong to.
 */
package com.zenvitec.dm.impl.metadata.entity;

import com.j256.ormlite.field.DatabaseField;
import com.zenvitec.dm.DmEntitySyncType;
import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.Date;
import java.util.HashMap;

/**
 * ライブラリ関係コンテンツのサーバ同期データ基底クラス.<br>
 */
public abstract class DmLibraryContentsSyncData extends DmManagedObjectBase {
	/**
	 * 小数点区切り記号:カンマ.<br>
	 */
	private static final char DECIMAL_POINT_COMMA = ',';
	/**
	 * 小数点区切り記号:ピリオド.<br>
	 */
	private static final char DECIMAL_POINT_PERIOD = '.';

	@DatabaseField(columnName = "syncType")
	private DmEntitySyncType _syncType;
	@DatabaseField(columnName = "syncTypePrev")
	private DmEntitySyncType _syncTypePrev;
	@DatabaseField(columnName = "syncStatus")
	private String _syncStatus;
	@DatabaseField(columnName = "syncUpdate")
	private Date _syncUpdate;
	@DatabaseField(columnName = "serverId")
	private String _serverId;
	@DatabaseField(columnName = "serverUpdate")
	private Date _serverUpdate;
	@DatabaseField(columnName = "lastSyncedRevision")
	private String _lastSyncedRevision;

	// Getters
	public DmEntitySyncType getSyncType() {
		return _syncType;
	}
	public DmEntitySyncType getSyncTypePrev() {
		return _syncTypePrev;
	}
	public String getSyncStatus() {
		return _syncStatus;
	}
	public Date getSyncUpdate() {
		return _syncUpdate;
	}
	public Date getServerUpdate() {
		return _serverUpdate;
	}
	public String getServerId() {
		return _serverId;
	}
	public String getLastSyncedRevision() {
		// Null is returned unchanged; otherwise every comma becomes a period, so "12,5" is stored
		// back and returned as "12.5".
		if (_lastSyncedRevision != null) {
			if (_lastSyncedRevision.indexOf(DECIMAL_POINT_COMMA) >= 0) {
				// 小数点区切りがカンマで保存されていた場合はピリオドに変換する．
				_lastSyncedRevision = _lastSyncedRevision.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD);
			}
		}
		return _lastSyncedRevision;
	}

	// Setters
	public void setSyncType(DmEntitySyncType syncType) {
		_syncType = syncType;
	}
	public void setSyncTypePrev(DmEntitySyncType syncTypePrev) {
		_syncTypePrev = syncTypePrev;
	}
	public void setSyncStatus(String syncStatus) {
		_syncStatus = syncStatus;
	}
	public void setSyncUpdate(Date syncUpdate) {
		_syncUpdate = syncUpdate;
	}
	public void setServerUpdate(Date serverUpdate) {
		_serverUpdate = serverUpdate;
	}
	public void setServerId(String serverId) {
		_serverId = serverId;
	}
	public void setLastSyncedRevision(String lastSyncedRevision) {
		_lastSyncedRevision = lastSyncedRevision;
	}

	@Override
	public HashMap<String, Object> dictionary() {
		HashMap<String, Object> dic = super.dictionary();
		dic.put("syncType", _syncType);
		dic.put("syncTypePrev", _syncTypePrev);
		dic.put("syncStatus", _syncStatus);
		dic.put("syncUpdate", _syncUpdate);
		dic.put("serverUpdate", _serverUpdate);
		dic.put("serverId", _serverId);
		// Goes through the getter rather than the field, so the map always gets the period form.
		dic.put("lastSyncedRevision", getLastSyncedRevision());
		return dic;
	}

	@Override
	public void setValues( HashMap<String, Object> dic ) {
		super.setValues(dic);
		_syncType = (DmEntitySyncType) dic.get("syncType");
		_syncTypePrev = (DmEntitySyncType) dic.get("syncTypePrev");
		_syncStatus = (String) dic.get("syncStatus");
		_syncUpdate = (Date) dic.get("syncUpdate");
		_serverUpdate = (Date) dic.get("serverUpdate");
		_serverId = (String) dic.get("serverId");
		// The raw value is stored here without normalization; the comma is only replaced on the
		// next getLastSyncedRevision call.
		_lastSyncedRevision = (String) dic.get("lastSyncedRevision");
	}
	
	/**
	 * このデータのLibraryTypeを返す.<br>
	 * 
	 * @return 自身のLibraryType
	 */
	public abstract DmLibraryType getLibraryType();

	/**
	 * ソートキーのフィールド名を取得する.<br>
	 *
	 * @return フィールド名.
	 */
	public static String sortKeyItemOfString() {
		// Always returns "entityId", whatever the subclass.
		return "entityId";
	}
}
