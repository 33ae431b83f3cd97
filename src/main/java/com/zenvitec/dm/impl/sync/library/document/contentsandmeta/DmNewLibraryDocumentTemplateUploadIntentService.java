/*
 * New-upload service for library document templates. isSyncTargetClient drops user templates whose
 * owning document does not use template groups, queueing them for deletion, and defers to the base
 * rule otherwise. lockClientId and unlockClientId extend the base locking, so a user template tied
 * to a document also holds that document's lock. That document ID is kept in _docId between the
 * two calls, and the document is locked before the template. Notifications are ProcessOne
 * broadcasts with an upload action.
 */
package com.zenvitec.dm.impl.sync.library.document.contentsandmeta;

import com.zenvitec.dm.DmLibraryType;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateMetaData;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.common.contentsandmeta.DmNewLibraryContentsAndMetaUploadIntentService;

import java.io.Serializable;
import java.util.HashMap;

public class DmNewLibraryDocumentTemplateUploadIntentService extends
		DmNewLibraryContentsAndMetaUploadIntentService {

	/**
	 * Per-instance proxy returned by getContentsProxy for all base-class data access.
	 */
	DmSyncClientDocumentTemplateContentsAndMetaProxy _proxy = new DmSyncClientDocumentTemplateContentsAndMetaProxy();

	@Override
    protected void sendOneContentUploadStartMessage(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast("ProcessOne",
        		"onelibraryTemplateSyncStart",
                null, exParams);
    }

    @Override
    protected void sendOneContentUploadSkippedMessage(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast("ProcessOne",
        		"onelibraryTemplateSyncSkipped",
                null, exParams);
    }

    @Override
    protected void sendOneContentUploadEndMessage(String clientId) {
        HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
        exParams.put("entityId", clientId);
        exParams.put("action", "upload");
        sendBroadcast("ProcessOne",
        		"onelibraryTemplateSyncEnd",
                null, exParams);
    }

	// アプリ提供テンプレート と ユーザ（同期対象）テンプレートGroup所属テンプレート のとき、同期対象ファイル
	@Override
    protected boolean isSyncTargetClient(String clientId) {

		 // With no template metadata, the entry is queued for delete and false is returned. A user
		 // template whose document has the template flag false is also queued for delete and
		 // returns false. Every other case falls through to the base rule.
		 boolean isTarget = false;

		 // 一度メタデータからタイプ判断を行う
		 DmLibraryDocumentTemplateMetaDataManager tmm = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		 DmLibraryDocumentTemplateMetaData templateMeta = (DmLibraryDocumentTemplateMetaData) tmm.getMetaData(clientId);
		 if (templateMeta != null) {
			 // テンプレートメタデータがある場合
			 if( templateMeta.getType() == DmLibraryDocumentTemplateType.UserDCSynced ||
					 templateMeta.getType() == DmLibraryDocumentTemplateType.UserNotDCSync) {
				 // ユーザテンプレートの場合
				 String docId = tmm.getDocumentIdFromUserTemplateEntityId(clientId);
				 if (docId != null) {
					 // ユーザテンプレートGroup所属テンプレートの場合
					 DmDocumentMetaDataManager dmm = DmDocumentMetaDataManager.getInstance();
					 DmDocumentMetaData docMeta = (DmDocumentMetaData) dmm.getMetaData(docId);
					 if (docMeta != null && docMeta.getTemplateFlg() == false) {
						 // テンプレートGroupを使ってない場合

						 // 対象外とする。
						 DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
						 // Records the entry for deletion under LibraryTypeNoteStyle, the same
						 // call as the no-metadata branch below.
						 syncMgr.putContentsSyncDataForDelete(clientId,DmLibraryType.LibraryTypeNoteStyle);
						 return isTarget;
					 }
				 }
			 }
			 // Reached for non-user template types and for user templates whose document ID or
			 // document metadata is missing, or whose document uses template groups.
			 isTarget = super.isSyncTargetClient(clientId);
		 } else {
			 // テンプレートメタデータ無い場合は、エントリそのものが存在しないのだと考えられるので、対象外とする。
			 // 対象外なのでこのシステムの最終同期日更新は不要だが、エントリがないので早めに更新しておく。
			 DmLibraryContentsSyncDataManager syncMgr = DmLibraryContentsSyncDataManager.getInstance();
			 syncMgr.putContentsSyncDataForDelete(clientId,DmLibraryType.LibraryTypeNoteStyle);
		 }
		 return isTarget;

	}
	
	 /**
	  * Document ID locked alongside the current template; it is non-null only between a successful
	  * lockClientId and the matching unlockClientId.
	  */
	 private String _docId = null;
	/*
	 * クライアントIDをロック。 
	 */
	@Override
	protected boolean lockClientId(String clientId) {
		// 前回のロックしたはずのDocumentIdが残っていたらアンロック
		if (_docId != null) {
			// Releases a document lock left from an earlier call before a new one is taken, so at
			// most one document lock is tracked through _docId.
			super.unlockClientId(_docId);
		}
		_docId = null;

		// アプリ提供テンプレート と ユーザテンプレートGroup所属テンプレート のとき、同期対象ファイル
		// 一度メタデータからタイプ判断を行う
		DmLibraryDocumentTemplateMetaDataManager tmm = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		DmLibraryDocumentTemplateMetaData templateMeta = (DmLibraryDocumentTemplateMetaData) tmm.getMetaData(clientId);
		if (templateMeta != null) {
			if (templateMeta.getType() == DmLibraryDocumentTemplateType.UserDCSynced
					|| templateMeta.getType() == DmLibraryDocumentTemplateType.UserNotDCSync) {

				// ユーザテンプレートの場合
				// まず同じタイミングで DocumentMetaData がロックされているかチェックし、ロックされていたら自分自身もロック失敗として終了
				// ユーザテンプレートの場合はDocumentMetaDataのidを取得。
				String docId = tmm.getDocumentIdFromUserTemplateEntityId(clientId);

				if (docId != null) {
					// ユーザテンプレートGroup所属テンプレートの場合
					_docId = docId;
					// The document lock is taken first; if it cannot be taken, the template is not
					// locked at all and false is returned.
					boolean ret = super.lockClientId(_docId);
					if (ret == false) {
						_docId = null;

						return false;
					}
				}
			}
		}

		// 次に自分のClientIDをロックして参照する。
		boolean childRet = super.lockClientId(clientId);
		// If the template lock fails after the document lock succeeded, the document lock is
		// released. For example, with the document locked and the template busy, the result is
		// false and no locks are left held.
		if (childRet == false) {
			// 正常にロックできなかった時は。ロックしたはずのDocumentIdはアンロック
			if (_docId != null) {
				super.unlockClientId(_docId);
			}
			_docId = null;
		}

		return childRet;
	}

	/**
	 * クライアントIDアンロック
	 */
	@Override
	protected void unlockClientId(String clientId) {

		// 自分自身のクライアントIDのアンロック
		super.unlockClientId(clientId);

		// ロックしたDocumentIdがあればアンロック
		if (_docId != null) {
			// The document is released after the template's own lock, the reverse of the locking
			// order, and _docId is then cleared.
			super.unlockClientId(_docId);
		}
		_docId = null;
	}

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		return _proxy;
	}

}
