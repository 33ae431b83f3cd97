/*
 * Binds the generic library contents-and-meta proxy to the item library type, the item metadata
 * manager, the label "item" and the item contents manager. It casts every metadata object it
 * fetches or creates to DmLibraryItemMetaData. Lookups by client document ID fall back to false or
 * null when no metadata exists. newMutableObject creates metadata for a document ID, and
 * putJsonDictionaryForMetaData fills it from a sync dictionary.
 */
package com.zenvitec.dm.impl.sync.library.item.contentsandmeta;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;
import com.zenvitec.dm.impl.contents.DmLibraryItemContentsManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmSyncClientLibraryContentsAndMetaProxy;

import java.util.HashMap;

/**
 * ライブラリUP/DWアイテムに関する同期処理を行うためのクラス
 * @see DmSyncClientLibraryContentsAndMetaProxy ライブラリUP/DWアイテムに関する同期処理のベースとなるクラス
 */
public class DmSyncClientItemContentsAndMetaProxy extends DmSyncClientLibraryContentsAndMetaProxy 
{
	public DmSyncClientItemContentsAndMetaProxy()
	{
		// These constructor arguments fix which library type, managers and label the inherited
		// sync logic in the base class works on.
		super(DmLibraryType.LibraryTypeItem,
				DmLibraryItemMetaDataManager.getInstance(),
				"item",
				DmLibraryItemContentsManager.getInstance());
	}

	/**
	 * 試用版ファイルであるか
	 * @return true : 試用版ファイルであること　false : 試用版ファイルでないこと
	 */
	@Override
	public boolean isTrialClientContents(String clientDocumentId) 
	{
		// This stays false when the document has no metadata, so unknown IDs are reported as not
		// trial.
		boolean result = false;
		DmLibraryItemMetaData metaData = (DmLibraryItemMetaData)this.metaDataManager.getMetaData(clientDocumentId);
		if(metaData != null){
			result = metaData.isTrial();
		}
		return result;
	}


	/**
	 * クライアント側に保存されているメタデータをJsonPostしやすい形で提供
	 * @param clientDocumentId ドキュメントID クライアント内でコンテンツごとにユニークなID
	 * @return Jsonポスト形態のdictionary
	 */
	@Override
	public HashMap<String, Object> getClientMetaDictionaryForJson(String clientDocumentId) 
	{
		// This stays null when no metadata exists for the ID, so callers must handle a null
		// dictionary.
		HashMap<String,Object> result = null;
		DmLibraryItemMetaData metaData = (DmLibraryItemMetaData)this.metaDataManager.getMetaData(clientDocumentId);
		if(metaData != null){
			result = metaData.dictionaryForSync();
		}
		return result;
	}
	
	/**
	 * createItemのための新規追加
	 * @param clientDocumentId ドキュメントID クライアント内でコンテンツごとにユニークなID
	 * @return メタデータオブジェクト
	 */
	@Override
	public DmManagedObjectBase newMutableObject(String clientDocumentId)
	{
		// The manager supplies a fresh mutable object. Only its entity ID is set here, and sync
		// values are applied later through putJsonDictionaryForMetaData.
		DmLibraryItemMetaData itemMutableMetaData = (DmLibraryItemMetaData) this.metaDataManager
				.newMutableDataObject();
		itemMutableMetaData.setEntityId(clientDocumentId);
		return itemMutableMetaData;
	}
	/**
	 * 与えられたメタデータオブジェクトに、新しい値を設定
	 * @param properties メタデータ　Jsonから取得したメタデータ（dictionnary）
	 * @param metaData メタデータオブジェクト　ライブラリアイテム内のメタ情報のアクセスに利用するオブジェクト
	 * @return メタデータオブジェクト
	 */
	@Override
	public DmManagedObjectBase putJsonDictionaryForMetaData(HashMap<String, Object> properties,
			DmManagedObjectBase metaData){
		DmLibraryItemMetaData itemMutableMetaData = (DmLibraryItemMetaData) metaData;
		// The passed object is changed in place and the same instance is returned. A non-item
		// metadata object would fail the cast above with a ClassCastException.
		itemMutableMetaData.setValuesForSync(properties);
		return itemMutableMetaData;
	}

}
