package com.zenvitec.dm;

/**
 * Sync data type.
 * 同期データ種別
 *
 */
public enum DmEntitySyncType {

	/** 同期済み */
	Synced,
	/** 新規エンティティ */
	New,
	/** 更新エンティティ */
	Update,
	/** 削除エンティティ */
	Delete


}
