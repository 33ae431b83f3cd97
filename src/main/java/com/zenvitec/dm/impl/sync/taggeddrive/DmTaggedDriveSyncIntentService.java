/*
 * Synchronises the tagged-drive database (folders, tags and tag order) between this device and a
 * WebDAV server through a master copy built in temporary files. beforeProcess downloads
 * taggeddrive.zip from the user's home URL, or exports local data when the server has none, and
 * imports it into a master DB built from a bundled template. It then takes the tagged-drive write
 * lock and copies the live DB to a client work DB. processOne pushes the client's deleted and
 * updated folders, tags and tag order into the master inside open transactions, uploads the
 * re-exported master, and installs it as the live DB on the UI thread. The File fields set in
 * beforeProcess are read by the later steps, so the order beforeProcess, processOne, afterProcess
 * matters; afterProcess unlocks and deletes the work tree.
 */
package com.zenvitec.dm.impl.sync.taggeddrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.sync.DmIntentService.StatusCode;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetSyncIntentService;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.convert.TdTaggedDriveExporter;
import com.zenvitec.td.convert.TdTaggedDriveImporter;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.TdFolderManagerTransaction;
import com.zenvitec.td.manager.TdTagInfoManagerTransaction;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.TdTaggedDriveManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.td.manager.bean.TdTagOrderBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class DmTaggedDriveSyncIntentService extends DmDigitalCabinetSyncIntentService{

	/**
	 * Read and replaced only through getName and setName; the log prefixes below are literal
	 * strings and do not use it.
	 */
	private String _name = "DmTaggedDriveSyncIntentService";

	//export/import用の一時work用ファイルパス
	private File _downloadFile;
	/**
	 * Root of every temporary folder and file created in beforeProcess, so the single recursive
	 * delete in afterProcess removes them all.
	 */
	private File _syncWorkDir;
	private File _exportDir;
	/**
	 * Starts as the unzip target, but the rescue path can replace it with the rescue export
	 * folder; either way it is the source of the master import.
	 */
	private File _unzipDir;
	private File _exportZipDir;
	/**
	 * Created in beforeProcess, filled by the compress step in putTaggedDriveToWebDAV and uploaded
	 * from there.
	 */
	private File _exportZipFile;

	/**
	 * Set only when lockAndCopyDbFile succeeds, so it stays null until the write lock is held;
	 * processOne reads its path straight away.
	 */
	private File _clientDbFile;
	private File _clientDbWorkDir;
	/**
	 * The master DB starts as the bundled template, receives the server or rescue import and then
	 * the client's changes, and is finally uploaded and handed to DmDocumentManager as the live
	 * DB.
	 */
	private File _masterDbFile;
	private File _masterDbWorkDir;
	private File _downloadDir;
	/**
	 * Supplies the home URL used for both the GET and the PUT of taggeddrive.zip, so it must be
	 * loaded before any network step.
	 */
	private DmSyncUserInfoBean _dmSyncUserInfoBean;
	/**
	 * Must hold the keys exportDate and tdModelVersion; a missing key throws a
	 * NullPointerException in beforeProcess, which its catch reports as error 1001.
	 */
	private HashMap<String,Object> _exportContext;

	public String getName() {
		return _name;
	}


	public void setName(String value) {
		_name = value;
	}

	// -----------------------------------
	// スケジューラー
	// -----------------------------------
	@Override
	@SuppressLint("UseValueOf")
	public StatusCode beforeProcess() {

		// Loaded first because downloadSyncedResource builds its URL from this bean.
		_dmSyncUserInfoBean = getDmSyncUserInfoBean("mmjdm.sync.fw.extparam.key.userInfoBean");

		// The start broadcast goes out before any setup, so listeners receive it even when setup
		// fails and reports an error.
		fireStartTaggedDriveSyncEvent();

		//ディレクトリ作成
		_syncWorkDir = DmUtils.createTempFolderWithPrefix("tdsyncwork");
		// Every work folder is made inside _syncWorkDir; a folder placed elsewhere would survive
		// the cleanup in afterProcess.
		_downloadDir = DmUtils.createTempFolderInFolder(_syncWorkDir, "download");
		_unzipDir = DmUtils.createTempFolderInFolder(_syncWorkDir, "unzip");
		_exportDir  = DmUtils.createTempFolderInFolder(_syncWorkDir, "export");
		_exportZipDir  = DmUtils.createTempFolderInFolder(_syncWorkDir, "exportzipped");
		// REMOVE_EXISTING keeps a leftover zip from being uploaded by mistake.
		_exportZipFile = CmUtils.safeCreateFile(_exportZipDir, "taggeddrive.zip", CmUtils.CreationOption.REMOVE_EXISTING);

		//マスターDB&コピー用ファイルを作成
		_clientDbWorkDir = DmUtils.createTempFolderInFolder(_syncWorkDir, "clientdb");
		_masterDbWorkDir = DmUtils.createTempFolderInFolder(_syncWorkDir, "masterdb");
		// The master DB file is replaced here and then overwritten by copyBundleDB with the
		// bundled empty template.
		_masterDbFile = CmUtils.safeCreateFile(_masterDbWorkDir, "taggeddrive.db", CmUtils.CreationOption.REMOVE_EXISTING);

   		// Any exception in this block lands in the catch below, which releases the write lock and
   		// fires 1014 or 1001. This includes the RuntimeException from copyBundleDB, the
   		// status-code exception from downloadSyncedResource and a JSONException from
   		// loadExportContext.
   		try {

   			//マスタテンプレートテーブル作成
   			copyBundleDB(_masterDbFile);
   			// The same importer runs twice: once to fill the master from a folder, and once to
   			// move document data between the two DBs after the lock is taken.
   			TdTaggedDriveImporter importer = TdTaggedDriveImporter.getInstance();

   			//サーバーからファイルのダウンロード
   			_downloadFile =downloadSyncedResource(_downloadDir);

   			// A null file means the server answered 404; every other non-200 status has already
   			// thrown.
   			boolean resourceExistsFlg = (_downloadFile != null ? true : false);
   			if (resourceExistsFlg){
   				//ファイルの解凍
   				if (unzipDownloadFile()==false){
   					// Unzip failure is reported as error 1003 and stops the sync before anything
   					// is locked.
   					CmLog.error("[DmTaggedDriveSyncIntentService] " + ":: ERROR beforeProcesses: unzip faild. zip:%s", _downloadFile.getPath());
   					fireErrorEvent(1003);
   		   			return StatusCode.FatalStopError;
   				}
   				// The context is read from CONTEXT.json inside the unzipped archive and copied
   				// into a HashMap.
   				_exportContext = new HashMap<String,Object>(loadExportContext(_unzipDir));
   				if (_exportContext == null) {
   		   			CmLog.error("[DmTaggedDriveSyncIntentService] " + ":: ERROR beforeProcesses: load export context faild.");
   		   			fireErrorEvent(1004);
   		   			return StatusCode.FatalStopError;
   				}
   			}else{
				// Reached only when the server has no taggeddrive.zip, so the master is built from
				// local data instead.
				CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: server resource download failed.");

   				//最終リビジョンからサーバーユーザーが存在するか
				TdFolderManager tm = TdFolderManager.getInstance();
				// The root folder's lastSyncedRevision shows whether this device has completed a
				// sync before.
				TdFolderInfoBean rootBean = tm.getFolder("/");

				CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();

	   			// True only for a non-null, non-empty revision that is not the text "null" in any
	   			// letter case. For example "" gives false, "NULL" gives false and "1234.500" gives
	   			// true.
	   			boolean isLastRevision =
	   					((rootBean != null
	   					&& rootBean.lastSyncedRevision != null
	   					&& rootBean.lastSyncedRevision.length() > 0
	   					&& "null".equalsIgnoreCase(rootBean.lastSyncedRevision)==false)	?
	   							true : false);

   				TdTaggedDriveExporter exporter = TdTaggedDriveExporter.getInstance();

   				// Rescue runs only when the user settings ask for recovery and the device has
   				// synced before. A copy of the live DB is exported to rescueDir, and on success
   				// _unzipDir points there, so the master import below rebuilds the server data from
   				// local data. If the export fails, _unzipDir stays the empty unzip folder.
   				if(userInfo.needRecovery && isLastRevision){
   					//ユーザーレスキューの場合
   					//一時ファイル用フォルダ作成
   					File rescueDir = DmUtils.createTempFolderInFolder(_syncWorkDir, "rescue");
   					File rescueWorkDir = DmUtils.createTempFolderInFolder(_syncWorkDir, "rescueWork");
   					DmDocumentManager dm = DmDocumentManager.getInstance();
   					// The export reads a copy taken into rescueWorkDir, not the live DB file.
   					File copyDbFile = dm.copyTaggedDriveDbFile(rescueWorkDir);

   					if(exporter.exportTaggedDrive(copyDbFile, rescueDir) == true){
   		   				_unzipDir = rescueDir;

   					}
   				}
				// In both sub-cases the context comes from the live DB file, not from the rescue
				// export.
				_exportContext = new HashMap<String,Object>(exporter.createExportContext(DmDocumentManager.taggedDriveDbFile() ));
   			}

   			// The value goes through toString before parsing, so both a JSON number and a numeric
   			// string work. The date is only logged.
   			double exportDateNum = new Double(_exportContext.get("exportDate").toString());
   			Date exportDate = DmUtils.dateFromNumber(exportDateNum);
   			CmLog.debug("[DmTaggedDriveSyncIntentService] " + ":: master exportDate:%s",exportDate);

   			// The master's model version is compared with 0; a mismatch is only logged and the
   			// sync continues.
   			int masterModelVersionI = new Integer(_exportContext.get("tdModelVersion").toString()).intValue();
   			if (masterModelVersionI > 0 /*TD_MODEL_VERSION*/){
   				CmLog.error("[DmTaggedDriveSyncIntentService] " + ":: ERROR unknown model version : client:%s master:%s",0/*TD_MODEL_VERSION*/,String.valueOf(masterModelVersionI));
   			}else if(masterModelVersionI < 0 /*TD_MODEL_VERSION*/){
   				CmLog.error("[DmTaggedDriveSyncIntentService] " + ":: ERROR unknown model version : client:%s master:%s",0/*TD_MODEL_VERSION*/,String.valueOf(masterModelVersionI));
   			}

   			//マスターDBへのインポート
   			if(importer.importTaggedDrive(_masterDbFile, _unzipDir)==false){
   	   			// A failed import of the unzipped data into the master is reported as 1007.
   	   			CmLog.error("[DmTaggedDriveSyncIntentService] " + ":: ERROR beforeProcesses : import faild. src:%s db:%s",_unzipDir.getPath(),_masterDbFile.getPath());
   	   			fireErrorEvent(1007);
   	   			return StatusCode.FatalStopError;
   			}

   			//タグドライブＤＢのロック＆クライアント作業ＤＢへのコピー
   			if(lockAndCopyDbFile()==false){
   	   			// The lock is taken only after download and master import, so the live DB stays
   	   			// writable during the network and import work. A failed lock or copy is reported
   	   			// as 1008.
   	   			fireErrorEvent(1008);
   	   			return StatusCode.FatalStopError;
   			}

			// The master DB is the first argument and the client copy the second. A failure reuses
			// error 1007.
			if (importer.importTaggedDriveDocument(_masterDbFile, _clientDbFile) == false) {
				CmLog.error("[DmTaggedDriveSyncIntentService] "
						+ ":: ERROR beforeProcesses : copy faild. src db:%s master db:%s",
						_clientDbFile.getPath(), _masterDbFile.getPath());
				fireErrorEvent(1007);
				return StatusCode.FatalStopError;
   			}
   		}catch (Exception ex){
   			CmLog.error("[DmTaggedDriveSyncIntentService] " + ":: ERROR beforeProcesses : %s",ex.getMessage());
   			// The unlock is called even when the failure came before lockAndCopyDbFile took the
   			// lock.
   			TdTaggedDriveManager.getInstance().getTaggedDriveLockManager().unlockTaggedDriveForWrite();
			CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: unlock tagged drive.");

   			// downloadSyncedResource throws with the HTTP status as its message, so a server 401
   			// maps to 1014 and every other exception maps to 1001.
   			if(ex != null && "401".equals(ex.getMessage())){
   				fireErrorEvent(1014);
	   		}else{
	   			fireErrorEvent(1001);
	   		}
			return StatusCode.FatalStopError;
   		}

		return StatusCode.Success;
	}

	@Override
	public StatusCode processOne() {
   		// Both DAOs stay open with a transaction each across the folder and tag steps; the two
   		// commits are reached only when both steps succeed.
   		TdTaggedDriveDAO clientDAO = new TdTaggedDriveDAO(_clientDbFile.getPath());
   		TdTaggedDriveDAO masterDAO = new TdTaggedDriveDAO(_masterDbFile.getPath());
   		try{
   			boolean syncStatus = false;
   			clientDAO.openDB();
   			masterDAO.openDB();
   			clientDAO.beginTransaction();
   			masterDAO.beginTransaction();

   			// Folders go before tags. Folder sync may create tags in the master for new folders,
   			// and tag deletion checks which master folders use a tag, so it must see the folders
   			// added in this run.
   			if (syncFolders(clientDAO,masterDAO)==false){
   				// These early returns leave the write lock held; afterProcess also calls the
   				// unlock.
   				return StatusCode.FatalStopError;
   			}
   			syncStatus = syncTags(clientDAO,masterDAO);
   			if (syncStatus==false){
   				return StatusCode.FatalStopError;
   			}

   			if(syncStatus){
   				clientDAO.commit();
   				masterDAO.commit();
   			}else{
   				TdUtils.rollbackQuietly(clientDAO);
   				TdUtils.rollbackQuietly(masterDAO);
   				TdTaggedDriveManager.getInstance().getTaggedDriveLockManager().unlockTaggedDriveForWrite();
   				CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: unlock tagged drive.");
   			}
   		}catch (Exception e){
       		// Any exception rolls back both transactions, so neither DB keeps part of the folder
       		// or tag changes.
       		TdUtils.rollbackQuietly(clientDAO);
       		TdUtils.rollbackQuietly(masterDAO);
       		return StatusCode.FatalStopError;
   		}finally{
   			// Both DBs are closed before the export below reads the master file.
   			clientDAO.closeDBQuietly();
   			masterDAO.closeDBQuietly();
   		}

		try{
   			// Upload comes before the swap, so a failed upload leaves the live DB unreplaced.
   			if (putTaggedDriveToWebDAV()==false){
   				return StatusCode.FatalStopError;
   			}
   			boolean syncStatus = false;
   			try{
   				// The swap runs through CmTaskManager on the UI thread, and its Boolean is read
   				// back here. If that call throws, the error is logged, syncStatus stays false and
   				// the result is FatalStopError.
   				syncStatus = CmTaskManager.getInstance().runOnUIThread(new Callable<Boolean>() {
   				@Override
   				public Boolean call() throws Exception {
   						return switchSyncedDb();
   					}
   				}).booleanValue();
   			}catch (Exception e){
		   		CmLog.error("[DmTaggedDriveSyncIntentService] " + ":: ERROR switchSyncedDb : %s", e.getMessage());
			}

			if(syncStatus==true){
				return StatusCode.Success;
			}else{
				return StatusCode.FatalStopError;
			}

		}finally{
	   		// The write lock is released whether the upload or swap succeeded or failed.
	   		TdTaggedDriveManager.getInstance().getTaggedDriveLockManager().unlockTaggedDriveForWrite();
	   		CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: unlock tagged drive.");
		}

	}

	@Override
	public StatusCode afterProcess() {

		// Unlocks again so that failure paths which returned while holding the lock end unlocked;
		// it is called even if the lock is already free.
		TdTaggedDriveManager.getInstance().getTaggedDriveLockManager().unlockTaggedDriveForWrite();
		CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: unlock tagged drive.");

		try{
			// Deletes the whole temporary tree, including the master DB file and the client copy;
			// a failure here is only logged.
			CmUtils.deleteDirOrFile(_syncWorkDir);
		}catch (Exception ex){
	   		CmLog.error("[DmTaggedDriveSyncIntentService] " + ":: ERROR afterProcesses can not remove temp dir : %s",ex.getMessage());
		}

		// The end broadcast is sent and Success returned no matter how the earlier steps ended.
		fireEndTaggedDriveSyncEvent();
		return StatusCode.Success;
	}

	@Override
	protected IDmSyncClientContentsCproxy getContentsProxy() {
		// Supplies no contents proxy to the base class.
		return null;
	}

	private boolean unzipDownloadFile(){
		// Extracts the downloaded zip into _unzipDir; any result other than Success counts as
		// failure.
		CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocument(_downloadFile, _unzipDir, null);
		return result == CvResult.Import.Success;
	}

	/**
	 * Copies the asset init/td/taggeddrive.db into dbFile through a pooled buffer that is released
	 * in finally. It returns true whether or not that asset is listed; when it is absent, dbFile
	 * is not written. An IOException is rethrown as a RuntimeException, which beforeProcess
	 * reports as 1001.
	 */
	private static boolean copyBundleDB(File dbFile){
		Context ctx = CmUtils.getApplicationContext();
		AssetManager as = ctx.getResources().getAssets();
		byte[] buffer = CmByteBuffer.getBuffer();

		try {
			String[] files = as.list("init/td");
			for (String fileName : files) {
				if ("taggeddrive.db".equals(fileName)){
					InputStream is = as.open("init/td/" + fileName);
					FileOutputStream os = new FileOutputStream(dbFile);
					// Reads chunks of up to the buffer size and writes exactly n bytes each time,
					// stopping when read returns -1 at end of stream.
					while (true){
						int n = is.read(buffer);
						if (-1 == n){
							break;
						}
						os.write(buffer, 0, n);
					}
					os.close();
					is.close();
					return true;
				}
			}
			return true;
		}catch (IOException e){
			throw new RuntimeException(e);
		}finally{
			CmByteBuffer.releaseBuffer(buffer);
		}
	}

	/**
	 * Issues a WebDAV GET for taggeddrive.zip under the user's home URL. On 200 it moves the
	 * response into downloadDir and returns it; on 404 it returns null. Any other status throws an
	 * Exception whose message is the status code, which beforeProcess checks for "401".
	 */
	private File downloadSyncedResource(File downloadDir)throws Exception{
   		URI url;
   		url = new URI(_dmSyncUserInfoBean.getUserHomeUrl() + "taggeddrive.zip");
   		FMWebDAVRequest req = getAccessUtils().prepareRequest();
		req.setUrlString(url.toString());
   		req.get();
   		File file;

   		int responseCode = req.responseStatusCode();
   		if(200==responseCode){

   			file = CmUtils.safeCreateFile(downloadDir, "taggeddrive.zip", CmUtils.CreationOption.REMOVE_EXISTING);
   			File responseFile = req.responseFile();
   			// renameTo can fail, for example across file systems, so the response is copied
   			// instead when the move does not succeed.
   			if (responseFile.renameTo(file) == false){
   				CmUtils.copyFileByBuffer(responseFile, file);
   			}
   			CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: save server taggeddrive : %s",file.getPath());

   		}else if(404 == responseCode){
   			CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: server resource not found. url: %s",url.toString());
   			file = null;
   		}else{
   			CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: WebDAV GET error. response : %s",responseCode);
   			throw new Exception(String.valueOf(responseCode));
   		}
   		return file;
	}

	//-----------------------------------
   	// エラー通知
   	//-----------------------------------
	private void fireErrorEvent(int errorCode){
   		// Every error goes out as one broadcast action with an integer errorCode extra. Codes used
   		// here: 1001 for unexpected exceptions, 1003 unzip, 1004 context, 1007 import, 1008 lock
   		// or swap, 1009 and 1010 folder steps, 1012 tag steps, 1014 HTTP 401.
   		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("errorCode", errorCode);
   		sendBroadcast("taggedDriveSyncError", null, exParams);
   	}

	//syncタグドライブ全体の開始
   	private void fireStartTaggedDriveSyncEvent(){
   		sendBroadcast("taggedDriveSyncStart",null,null);
   	}

   	//syncタグドライブ・フォルダ全体の開始
   	private void fireStartEventForFolderSync(int count){
   		// The count is deleted plus updated folders, so a listener can size its progress before
   		// the per-folder events arrive.
   		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("count", count);

   		sendBroadcast("foldersSyncStart",null,exParams);
   	}

   	//フォルダを削除同期開始
   	private void fireStartEventForDeleteAFolder(TdFolderInfoBean bean){

		// Each folder gets one start and one end event keyed by absPath and action, including
		// folders that are skipped; an exception stops the loop before the end event.
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("action", "delete");
   		exParams.put("absPath", bean.absPath);

   		sendBroadcast("onefolderSyncStart",null,exParams);
   	}
   	//フォルダを削除同期終了
   	private void fireEndEventForDeleteAFoldr(TdFolderInfoBean bean){
  		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("action", "delete");
   		exParams.put("absPath", bean.absPath);

		sendBroadcast("onefolderSyncEnd",null,exParams);
   	}
   	//フォルダを更新同期開始
   	private void fireStartEventForUpdateAFolder(TdFolderInfoBean bean){
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("action", "update");
   		exParams.put("absPath", bean.absPath);

		sendBroadcast("onefolderSyncStart",null,exParams);
   	}
   	//フォルダを更新同期終了
   	private void fireEndEventForUpdateAFolder(TdFolderInfoBean bean){
   		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("action", "update");
   		exParams.put("absPath", bean.absPath);

   		sendBroadcast("onefolderSyncEnd",null,exParams);
   	}
   	//フォルダエラー
   	private void fireErrorEventForFolder(int errorCode){
   		// Folder errors share the common error broadcast.
   		fireErrorEvent(errorCode);
   	}
   	//フォルダ同期終了
   	private void fireEndEventForFolderSync(){

   		sendBroadcast("foldersSyncEnd",null,null);
   	}

   	//タグ同期開始イベント
   	private void fireStartEventForTagSync(int count){
   		// The count is deleted plus updated tags, matching the number of per-tag start events that
   		// follow.
   		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("count", count);

   		sendBroadcast("tagDefsSyncStart",null,exParams);
   	}

   	//タグを削除同期開始
   	private void fireStartEventForDeleteATag(TdTagInfoBean bean){

		// Per-tag events are keyed by tagId and carry the action, like the folder events.
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("action", "delete");
   		exParams.put("tagId", bean.tagId);

   		sendBroadcast("oneTagDefSyncStart",null,exParams);
   	}
   	//タグを削除同期終了
   	private void fireEndEventForDeleteATag(TdTagInfoBean bean){
  		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("action", "delete");
   		exParams.put("tagId", bean.tagId);

		sendBroadcast("oneTagDefSyncEnd",null,exParams);
   	}
   	//タグを更新同期開始
   	private void fireStartEventForUpdateATag(TdTagInfoBean bean){
		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("action", "update");
   		exParams.put("tagId", bean.tagId);

		sendBroadcast("oneTagDefSyncStart",null,exParams);
   	}
   	//タグを更新同期終了
   	private void fireEndEventForUpdateATag(TdTagInfoBean bean){
  		HashMap<String, Serializable> exParams = new HashMap<String, Serializable>();
   		exParams.put("action", "update");
   		exParams.put("tagId", bean.tagId);

   		sendBroadcast("oneTagDefSyncEnd",null,exParams);
   	}
   	//タグエラー
   	private void fireErrorEventForTag(int errorCode){
		fireErrorEvent(errorCode);
   	}

   	//タグ同期終了イベント
	private void fireEndEventForTagSync(){

		sendBroadcast("tagDefsSyncEnd",null,null);
   	}
	//TaggedDriveDBのロック＆コピー開始・終了
	private void fireStartEventForLockDB(){

		// The lock start and end events bracket the replacement of the live DB in switchSyncedDb.
		sendBroadcast("taggedDriveLockStart",null,null);
	}
	private void fireEndEventForLockDB(){

		sendBroadcast("taggedDriveLockEnd",null,null);
	}

	//Sync終了通知
	private void fireEndTaggedDriveSyncEvent(){

		sendBroadcast("taggedDriveSyncEnd",null,null);
	}

	/**
	 * Keys the beans by tagId; a later bean with the same tagId replaces an earlier one.
	 */
	private HashMap<String,TdTagInfoBean> tagNameDictionaryFromList(List<TdTagInfoBean> tagInfos){

		HashMap<String,TdTagInfoBean> result = new HashMap<String,TdTagInfoBean>();
		for(TdTagInfoBean bean : tagInfos){
			result.put(bean.tagId, bean);
		}
		return result;
	}

	//-----------------------------------
   	//コンテキスト情報の取得
   	//-----------------------------------
	private Map<String, Object> loadExportContext(File unzipFolder) throws JSONException {
		String jsonFileName = "CONTEXT.json";
		// The context file is expected at the top of the unzipped folder. A parse failure throws
		// JSONException, which beforeProcess turns into error 1001.
		final File fullPath = CmUtils.safeCreateFile(unzipFolder,jsonFileName, CmUtils.CreationOption.IGNORE);
		final String contents = CmUtils.readStringFromFile(fullPath);
		final JSONObject jobj = new JSONObject(contents);

		return CmJson.createMapFromJson(jobj);
	}

	/**
	 * Formats the current time number with three decimals, for example 1234.5 becomes "1234.500".
	 * Every call reads the clock again, so beans written in one run can get different revisions.
	 * Revisions are compared as strings when deleting, so this format must stay stable.
	 */
	protected String generateLastSyncedRevision(){

		double now = DmUtils.nowDateAsNumber();
		DecimalFormat formatF3 = DmUtils.getDecimalFormatForSync("#.000");
		return formatF3.format(now);
	}
	//タグドライブＤＢのロック＆クライアント作業ＤＢへのコピー
	private boolean lockAndCopyDbFile(){
		boolean result = false;
		TdTaggedDriveManager taggedDriveManager = TdTaggedDriveManager.getInstance();
		if(taggedDriveManager.getTaggedDriveLockManager().lockTaggedDriveForWrite()==false){
			CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR beforeProcesses: can not lock tagged drive. locked: %s"
								,taggedDriveManager.getTaggedDriveLockManager().isLockedTaggedDriveForWrite());
   		}else{
			DmDocumentManager dm = DmDocumentManager.getInstance();
			_clientDbFile = dm.copyTaggedDriveDbFile(_clientDbWorkDir);
			result = true;
   		}
		return result;
	}

	//Syncメイン処理（フォルダ関連）
	private boolean syncFolders(TdTaggedDriveDAO clientDAO,TdTaggedDriveDAO masterDAO){
		// The managers get null and work on whichever DAO each call passes, so one manager type
		// serves both DBs.
		TdFolderManagerTransaction clientFolderMgr = new TdFolderManagerTransaction(null);
		TdFolderManagerTransaction masterFolderMgr = new TdFolderManagerTransaction(null);

		TdTagInfoManagerTransaction clientTagMgr = new TdTagInfoManagerTransaction(null);
		TdTagInfoManagerTransaction masterTagMgr = new TdTagInfoManagerTransaction(null);

		boolean result = false;
		try{
			ArrayList<TdFolderInfoBean> deletedFolders = clientFolderMgr.getDeletedFolderAll(clientDAO);
			ArrayList<TdFolderInfoBean> updatedFolders = clientFolderMgr.getUpdatedFolderAll(clientDAO);

			// A null list from the manager is treated as empty so the count and loops below still
			// work.
			if(deletedFolders == null){
				deletedFolders = new ArrayList<TdFolderInfoBean>(0);
			}
			if(updatedFolders == null){
				updatedFolders = new ArrayList<TdFolderInfoBean>(0);
			}
			int syncCount = deletedFolders.size() + updatedFolders.size();
			fireStartEventForFolderSync(syncCount);

			// Deletions run before updates. A failure fires 1009 or 1010 and skips the rest, and
			// the method returns false, which makes processOne stop.
			if(syncDeletedFolders(deletedFolders, masterFolderMgr, masterDAO)==false){
				CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncDeletedFolders: failed.");
				fireErrorEventForFolder(1009);
			}else if(syncUpdateFolders(updatedFolders,clientFolderMgr,masterFolderMgr,clientTagMgr,masterTagMgr,clientDAO,masterDAO)==false){
				CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncUpdatedFolders: failed.");
				fireErrorEventForFolder(1010);
			}else{
				fireEndEventForFolderSync();
				result = true;
			}
		}catch (Exception ex){
			CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncFolders: failed.%s",ex.getMessage());
			fireErrorEventForFolder(1001);
		}
		return result;

	}

	//Sync時の削除フォルダ処理
	private boolean syncDeletedFolders(ArrayList<TdFolderInfoBean> deletedFolders
								,TdFolderManagerTransaction masterFolderMgr
								,TdTaggedDriveDAO dao){
		// A client deletion is applied to the master only if the folder still exists there, has
		// the same lastSyncedRevision, and has no children. For example, client "100.000" against
		// master "105.000" means the master changed since the client's last sync, so the master
		// folder is kept.
		boolean result = false;
		for(TdFolderInfoBean delFolder : deletedFolders){
			try{
				fireStartEventForDeleteAFolder(delFolder);
				if(masterFolderMgr.existsFolder(delFolder.absPath,dao)==false){
					//既にマスター側に存在しない場合は無視
					CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: cancel delete folder. folder is not defined.%s"
										,delFolder.absPath);
					fireEndEventForDeleteAFoldr(delFolder);
					continue;
				}

				TdFolderInfoBean masterFolder = masterFolderMgr.getFolder(delFolder.absPath,dao);
				// Exact string equality, so revisions must be produced by the same format.
				if(masterFolder.lastSyncedRevision.equals(delFolder.lastSyncedRevision)==false){
					//マスター側のリビジョンが異なる場合は無視
					CmLog.info("[DmTaggedDriveSyncIntentService] " + "::cancel delete folder. revision not equal. client:%s master:%s"
										,delFolder.lastSyncedRevision , masterFolder.lastSyncedRevision);
					fireEndEventForDeleteAFoldr(delFolder);
					continue;
				}

				// A folder that still has children in the master is kept, even if those children
				// were created after the client deleted it.
				if(masterFolderMgr.isLeafFolder(delFolder.absPath,dao)==false){
					//依存するフォルダがまだある場合は無視（マスター側フォルダの作成日付は考慮しない）
					CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: cancel delete folder. folder is not leaf.%s"
									,delFolder.absPath);
					fireEndEventForDeleteAFoldr(delFolder);
					continue;
				}

				//マスター側のフォルダを削除
				masterFolderMgr.removeLeafFolder(delFolder.absPath, dao);
				CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: removed folder :%s",delFolder.absPath);
				fireEndEventForDeleteAFoldr(delFolder);
			}catch (Exception ex){
				CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncDeletedFolders: failed.%s",ex.getMessage());
				// An exception stops the loop and returns false. Deletions already made remain
				// inside the open transaction until processOne rolls back or returns.
				return result;
			}
		}

		result = true;
		return result;
	}

	//Sync時の更新フォルダ処理
	private boolean syncUpdateFolders(ArrayList<TdFolderInfoBean> updateFolders
								,TdFolderManagerTransaction clientFolderMgr
								,TdFolderManagerTransaction masterFolderMgr
								,TdTagInfoManagerTransaction clientTagMrg
								,TdTagInfoManagerTransaction masterTagMgr
								,TdTaggedDriveDAO clientDAO,TdTaggedDriveDAO masterDAO){
		// Folders missing from the master are added together with any missing ancestors. An
		// existing master folder is overwritten only when its lastUpdate is earlier than the
		// client's. Tags used by newly added folders are then copied to the master if it lacks
		// them.
		boolean result = false;

		//新規にタグを定義した場合にマスタに作成する
		Set<String> addFolderTagSet = new HashSet<String>();

		for(TdFolderInfoBean updateFolder : updateFolders){
			try{
				fireStartEventForUpdateAFolder(updateFolder);
				if(masterFolderMgr.existsFolder(updateFolder.absPath,masterDAO)==false){

					List<TdFolderInfoBean> addFolderList = new ArrayList<TdFolderInfoBean>(updateFolders.size());
					addFolderList.add(updateFolder);
					TdFolderInfoBean parentFolder = clientFolderMgr.getFolder(updateFolder.parentPath,clientDAO);
					// Walks up the client tree until there is no parent, the parent is the root
					// (null parentPath), or the parent already exists in the master. For example,
					// a new /a/b/c where only /a exists in the master gives [/a/b, /a/b/c].
					while(parentFolder != null && parentFolder.parentPath != null
							&& masterFolderMgr.existsFolder(parentFolder.absPath, masterDAO) == false){
						// Inserting at index 0 keeps ancestors before children, so each parent is
						// added to the master before its child.
						addFolderList.add(0,parentFolder);
						parentFolder = clientFolderMgr.getFolder(parentFolder.parentPath, clientDAO);
					}

					for(TdFolderInfoBean addFolderBean : addFolderList){
						//クライアントでの更新中フラグがオフの状態で同期
						addFolderBean.updateFlg = false;
						addFolderBean.lastSyncedRevision = generateLastSyncedRevision();
						masterFolderMgr.addFolder(addFolderBean, masterDAO);
						addFolderTagSet.add(addFolderBean.tagId);

						CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: add folder :%s",updateFolder.absPath);
					}
				}else {

					//更新日付を確認
					TdFolderInfoBean masterFoldr = masterFolderMgr.getFolder(updateFolder.absPath,masterDAO);
					// Only a strictly newer client lastUpdate overwrites; on a tie, or when the
					// master is newer, the master folder stays.
					if (masterFoldr.lastUpdate.compareTo(updateFolder.lastUpdate)<0){
						//クライアントでの更新中フラグがオフの状態で同期
						updateFolder.updateFlg = false;
						updateFolder.lastSyncedRevision = generateLastSyncedRevision();
						masterFolderMgr.updateFolderForSync(updateFolder,masterDAO);
						CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: update folder :%s",updateFolder.absPath);
					}
				}

				fireEndEventForUpdateAFolder(updateFolder);
			}catch (Exception ex){
				CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncDeletedFolders: failed.%s",ex.getMessage());
				return result;
			}
		}

		//更新されたフォルダで新規のタグを使用したフォルダがマスタに存在しない場合
		//タグをマスタにコピーして同期化する
		//同期したタグは更新中フラグをクリアする
		List<TdTagInfoBean> clientTagAll = clientTagMrg.getTagInfoAll(clientDAO);
		// Client tags are scanned from the end, and each matched tagId is removed from the set, so
		// the scan stops early once every collected tag is handled. A collected tagId that the
		// client lacks keeps the scan going to index 0.
		for (int i=clientTagAll.size()-1;i>=0;i--){
			TdTagInfoBean tagInfo = clientTagAll.get(i);

			if(addFolderTagSet.contains(tagInfo.tagId)){

				// An existing master tag is left untouched; only missing tags are created.
				if(masterTagMgr.existsTagInfo(tagInfo.tagId, masterDAO)==false){
					//クライアントでの更新中フラグがオフの状態で同期
					tagInfo.updateFlg = false;
					tagInfo.lastSyncedRevision = generateLastSyncedRevision();
					masterTagMgr.createTagInfo(tagInfo, masterDAO);
				}
				//処理済みのタグはリストから削除
				addFolderTagSet.remove(tagInfo.tagId);

				if(addFolderTagSet.size() == 0){
					break;
				}
			}
		}
		result = true;

		return result;
	}

	//Syncメイン処理（タグ関連）
	private boolean syncTags(TdTaggedDriveDAO clientDAO,TdTaggedDriveDAO masterDAO){
		// Runs tag deletions, then updates, then tag order. Any step returning false fires 1012,
		// and an exception fires 1001; the method then returns false.
		boolean result = false;

		TdFolderManagerTransaction masterFolderMgr = new TdFolderManagerTransaction(null);
		TdTagInfoManagerTransaction clientTagMgr = new TdTagInfoManagerTransaction(null);
		TdTagInfoManagerTransaction masterTagMgr = new TdTagInfoManagerTransaction(null);

		try{
			ArrayList<TdTagInfoBean> updateTags = clientTagMgr.getUpdatedTagInfoAll(clientDAO);
			ArrayList<TdTagInfoBean> deletedTags = clientTagMgr.getDeletedTagInfoAll(clientDAO);
			if(deletedTags == null){
				deletedTags = new ArrayList<TdTagInfoBean>(0);
			}
			if(updateTags == null){
				updateTags = new ArrayList<TdTagInfoBean>(0);
			}
			int syncCount = deletedTags.size() + updateTags.size();

			fireStartEventForTagSync(syncCount);

			if(syncDeletedTags(deletedTags,masterTagMgr,masterFolderMgr,masterDAO)==false){
				CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncDeletedTags: failed.");
				fireErrorEventForTag(1012);
			}else if(syncUpdateTags(updateTags,masterTagMgr,masterDAO)==false){
				CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncUpdatedTags: failed.");
				fireErrorEventForTag(1012);
			}else if(syncTagOrder(clientTagMgr,masterTagMgr,clientDAO,masterDAO)==false){
				CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncTagOrder: failed.");
				fireErrorEventForTag(1012);
			}else{
				fireEndEventForTagSync();
				result = true;
			}
		}catch (Exception ex){
			CmLog.error("[DmTaggedDriveSyncIntentService] " + "::ERROR syncTags: failed.%s",ex.getMessage());
			fireErrorEventForTag(1001);
		}
		return result;
	}

	//Sync時の削除タグ処理
	private boolean syncDeletedTags(ArrayList<TdTagInfoBean> deletedTags
										,TdTagInfoManagerTransaction masterTagMgr
										,TdFolderManagerTransaction masterFolderMgr
										,TdTaggedDriveDAO masterDAO){
		// A deletion is applied only when the master has the tag, the revisions match, and no
		// master folder uses the tag. Exceptions are not caught per tag; they reach syncTags and
		// are reported as 1001.
		for(TdTagInfoBean delTag : deletedTags){
			fireStartEventForDeleteATag(delTag);
			TdTagInfoBean masterTagInfo = masterTagMgr.getTagInfo(delTag.tagId,masterDAO);
			if(masterTagInfo == null){
				CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: cancel delete tag. tag is not defined. : %s"
								,delTag.tagId);
				fireEndEventForDeleteATag(delTag);
				continue;
			}else if(masterTagInfo.lastSyncedRevision.equals(delTag.lastSyncedRevision)==false){
				//マスター側のリビジョンが異なる場合は無視
				CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: cancel delete tag. revision not equal. client:%s master:%s"
									,delTag.lastSyncedRevision , masterTagInfo.lastSyncedRevision);
				fireEndEventForDeleteATag(delTag);
				continue;
			}

			// Folder sync has already run, so folders added to the master in this run also keep a
			// tag from being deleted.
			if(masterFolderMgr.existsTagInFolderTree(delTag.tagId, masterDAO)){
				//このタグを使用したフォルダが存在する場合には無視（マスタ側タグの作成日付は考慮しない）
				CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: cancel delete tag. tag use folder def. client: %s",delTag.tagId);
			}else{
				masterTagMgr.removeTagForSync(delTag.tagId, masterDAO);
				CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: delete tag. client: %s",delTag.tagId);
			}
			fireEndEventForDeleteATag(delTag);
		}

		return true;
	}

	//Sync時の更新タグ処理
	private boolean syncUpdateTags(ArrayList<TdTagInfoBean> updateTags
										,TdTagInfoManagerTransaction masterTagMgr
										,TdTaggedDriveDAO masterDAO){
		// A missing master tag is created, an older master tag is overwritten, and a master tag
		// that is equal or newer wins. Each processed bean is marked not-updated first.
		for(TdTagInfoBean updateTagInfo : updateTags){
			fireStartEventForUpdateATag(updateTagInfo);
			updateTagInfo.updateFlg = false;

			TdTagInfoBean masterTagInfo = masterTagMgr.getTagInfo(updateTagInfo.tagId,masterDAO);
			if(masterTagInfo == null){
				updateTagInfo.updateFlg = false;
				updateTagInfo.lastSyncedRevision = generateLastSyncedRevision();
				masterTagMgr.createTagInfo(updateTagInfo, masterDAO);
			}else if(masterTagInfo.lastUpdate.compareTo(updateTagInfo.lastUpdate)<0){
				updateTagInfo.updateFlg = false;
				updateTagInfo.lastSyncedRevision = generateLastSyncedRevision();
				masterTagMgr.updateTag(updateTagInfo, masterDAO);
			}else{
				CmLog.info("[DmTaggedDriveSyncIntentService] " + ":: cancel update tag."
						+ "client lastupdatet:%s master:%s",updateTagInfo.lastSyncedRevision,masterTagInfo.lastSyncedRevision);
			}
			fireEndEventForUpdateATag(updateTagInfo);
		}

		return true;
	}

	//Sync時のタグオーダー更新処理
	private boolean syncTagOrder(TdTagInfoManagerTransaction clientTagMgr
									,TdTagInfoManagerTransaction masterTagMgr
									,TdTaggedDriveDAO clientDAO
									,TdTaggedDriveDAO masterDAO){
		// The client's tag order is always written into the master. If the master has none, the
		// client order is stored as is; otherwise both are merged, with the more recently updated
		// order passed first. On a tie the master order goes first.
		TdTagOrderBean clientTagOrder = clientTagMgr.getTagOrder(clientDAO);//クライアント
		clientTagOrder.updateFlg = false;

		TdTagOrderBean masterTagOrder = masterTagMgr.getTagOrder(masterDAO);//マスタ側
		if(masterTagOrder == null){
			clientTagOrder.updateFlg = false;
			// In every branch the client bean gets a fresh revision, even when the master order
			// takes precedence.
			clientTagOrder.lastSyncedRevision = generateLastSyncedRevision();
			masterTagMgr.setTagOrder(clientTagOrder,masterDAO);
		}else if(masterTagOrder.lastUpdate.compareTo(clientTagOrder.lastUpdate)<0){
			clientTagOrder.updateFlg = false;
			clientTagOrder.lastSyncedRevision = generateLastSyncedRevision();
			masterTagMgr.mergeTagOrderForSyncToMaster(clientTagOrder,masterTagOrder,masterDAO); //クライアント：マスタ
		}else{//マスター優先
			clientTagOrder.updateFlg = false;
			clientTagOrder.lastSyncedRevision = generateLastSyncedRevision();
			masterTagMgr.mergeTagOrderForSyncToMaster(masterTagOrder,clientTagOrder,masterDAO); //マスタ：クライアント
		}

		return true;

	}

	//エクスポート＆サーバーにアップ
	private boolean putTaggedDriveToWebDAV(){
		// Exports the master DB into _exportDir, zips it into _exportZipFile, and PUTs it to the
		// same URL used for the download. Only status 201 or 204 counts as success; each failed
		// step logs and returns false.
		boolean result = false;
		TdTaggedDriveExporter exporter = TdTaggedDriveExporter.getInstance();
		if(exporter.exportTaggedDrive(_masterDbFile,_exportDir)==false){
			CmLog.error("[DmTaggedDriveSyncIntentService] " + "::putTaggedDriveToWebDAV export failed.");
		}else{
			CvResult.Export compressResult = CvZippedXMLConvertUtils.compressDocumentInDirectory(_exportDir, _exportZipFile, null);
			if (compressResult != CvResult.Export.Success){
				CmLog.error("[DmTaggedDriveSyncIntentService] " + "::putTaggedDriveToWebDAV compress failed.:%s",compressResult);
			}else{
				URI url;
				try{
					url = new URI(_dmSyncUserInfoBean.getUserHomeUrl() + "taggeddrive.zip");
				}catch (URISyntaxException e){
					// A malformed URL is handled here and returns false, not through processOne's
					// catch.
					CmLog.error("[DmTaggedDriveSyncIntentService] " + "::putTaggedDriveToWebDAV URISyntaxException URI=%s%s",_dmSyncUserInfoBean.getUserHomeUrl(),"taggeddrive.zip");
		   			return result;
		   		}
		   		FMWebDAVRequest req = getAccessUtils().prepareRequest();
				req.setUrlString(url.toString());
		   		req.putData(_exportZipFile);
		   		int responseCode = req.responseStatusCode();
		   		if(201 != responseCode && 204 != responseCode){
		   			CmLog.error("[DmTaggedDriveSyncIntentService] "  + "::putTaggedDriveToWebDAV  error upload.:%s",responseCode);
		   		}else{
					result = true;
		   		}
			}
		}
		return result;
	}

	//マスタＤＢへファイルの差替
	private boolean switchSyncedDb(){
		// Runs on the UI thread from processOne. The lock start and end broadcasts bracket the
		// call that hands the master file to DmDocumentManager as the live DB.
		fireStartEventForLockDB();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		boolean result = dm.setTaggedDriveDbFile(_masterDbFile);
		try{
			if(result == false){
				// A failed replacement is reported with the same code, 1008, as a failed lock.
				fireErrorEvent(1008);
				result = false;
			}else{
				result = true;
			}
			return result;
		}finally	{
			// The end broadcast is sent from finally, so it goes out even if the error broadcast
			// throws.
			fireEndEventForLockDB();
		}
	}

	/**
	 * 作業ファイルディレクトリの削除(同期に使用した一時ファイル&同期前のDBファイル)
	 */
	private void cleanupWorkDir(){
		File folderName = new File(DmUtils.getDmCacheDir(),_syncWorkDir.getPath());
		CmUtils.deleteDirOrFile(folderName);
	}
}
