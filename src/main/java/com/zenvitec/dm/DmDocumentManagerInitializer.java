/*
 * Prepares the document manager's storage at startup, in the order doInitialize fixes: first the
 * tagged drive database file, then the metadata managers. The database step takes one of three
 * branches. A non-standard configured path is used as it is, an existing file at the standard path
 * is migrated, and a missing one is created from bundled assets and then filled from
 * locale-specific JSON seed files imported through a temporary folder. conditioningOnUpgrade is
 * separate: in one transaction it reopens every stored document in quick-edit mode and copies its
 * mimeType into the document metadata.
 */
package com.zenvitec.dm;

import android.content.Context;
import android.content.res.AssetManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmContentsContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectContext;
import com.zenvitec.dm.fw.metadata.DmManagedObjectRequest;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentContentsMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryDocumentTemplateSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryItemSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmLibrarySheetTemplateSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmPrivateItemMetaDataManager;
import com.zenvitec.dm.impl.metadata.DmSystemMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.td.convert.TdTaggedDriveImporter;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.TdTaggedDriveDBManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * DM初期化
 *
 */
public class DmDocumentManagerInitializer {

	/**
	 * A private constructor, so the class is used only through its static methods.
	 */
	private DmDocumentManagerInitializer(){

	}

	/**
	 * DM初期化実行
	 */
	public static void doInitialize(){
		// The default database path is set here, before the metadata managers are reached, and the
		// seed import run inside this step writes through DmDocumentManager.taggedDriveDbFile().
		initTaggedDriveDBFile();
		initTablesForMetadata();
	}

	/**
	 * Tagged Drive DB ファイルの初期化
	 */
	private static void initTaggedDriveDBFile(){

		// DBフォルダの作成
		TdTaggedDriveDBManager tdm = TdTaggedDriveDBManager
				.getInstance();

		File dbFolder = tdm.getDbFolder();
		// A null folder ends the step early, so the DAO's default database path is never set.
		if( dbFolder != null ){
			if( !dbFolder.exists() ) {
				dbFolder.mkdirs();
			}
		}else{
			return;
		}

		// データベースファイルチェック
		File dbFile = tdm.getDbFile();
		// A null database file also returns early, leaving the DAO default path untouched.
		if( dbFile == null ) return;

		File dbFileOriginal = tdm.getOriginalDbFile();

		// Absolute paths are compared as strings; only an exact match sends control to the migrate
		// or seed branches below.
		boolean isStandardPath = dbFile.getAbsolutePath().equals(
					dbFileOriginal.getAbsolutePath());

		// A non-standard path is handed straight to the DAO, with no migration and no seed import.
		if( !isStandardPath ){
			// 標準以外のパスの場合
			TdTaggedDriveDAO.setDefaultDbFilePath(dbFile.getAbsolutePath());
		}else if( dbFileOriginal.exists() ){
			// 既存のDBファイルがある

			// DBのマイグレーション
			File retFile = tdm.migrationDBwithSwitch();

			// Falls back to the original file if migration returns null or a file that is not on
			// disk, so this branch always sets some path.
			if( retFile == null ) retFile = dbFileOriginal;

			if( !retFile.exists() ) retFile = dbFileOriginal;

			TdTaggedDriveDAO.setDefaultDbFilePath(retFile.getAbsolutePath());

		}else{
			// DBを初期化する
			File retFile = tdm.initialDbFromAssets();
			// The path is set and the seed import runs only when the asset copy produced an
			// existing file; otherwise nothing changes.
			if( retFile != null && retFile.exists() ){
				TdTaggedDriveDAO.setDefaultDbFilePath(retFile.getAbsolutePath());

				// ツリー情報への変換実行
				initTaggedDriveDataWithImporter();
			}
		}

	}

	/**
	 * メタデータベーステーブル作成
	 */
	private static void initTablesForMetadata(){
		DmDocumentContentsMetaDataManager cm = DmDocumentContentsMetaDataManager.getInstance();
		// Calls sqlAccessManager on each metadata and sync-data manager singleton in turn; the
		// return values are not used.
		cm.sqlAccessManager();
		DmDocumentMetaDataManager dm = DmDocumentMetaDataManager.getInstance();
		dm.sqlAccessManager();
		DmDocumentSyncDataManager syncDm = DmDocumentSyncDataManager.getInstance();
		syncDm.sqlAccessManager();
		DmLibraryDocumentTemplateSyncDataManager dts = DmLibraryDocumentTemplateSyncDataManager.getInstance();
		dts.sqlAccessManager();
		DmLibraryItemSyncDataManager lis = DmLibraryItemSyncDataManager.getInstance();
		lis.sqlAccessManager();
		DmLibrarySheetTemplateSyncDataManager sts = DmLibrarySheetTemplateSyncDataManager.getInstance();
		sts.sqlAccessManager();
		DmLibraryDocumentTemplateMetaDataManager dtm = DmLibraryDocumentTemplateMetaDataManager.getInstance();
		dtm.sqlAccessManager();
		DmLibraryDocumentTemplateIndexXMLSyncDataManager dtix = DmLibraryDocumentTemplateIndexXMLSyncDataManager.getInstance();
		dtix.sqlAccessManager();
		DmLibraryItemIndexXMLSyncDataManager liix = DmLibraryItemIndexXMLSyncDataManager.getInstance();
		liix.sqlAccessManager();
		DmLibrarySheetTemplateIndexXMLSyncDataManager stix = DmLibrarySheetTemplateIndexXMLSyncDataManager.getInstance();
		stix.sqlAccessManager();
		DmLibraryItemMetaDataManager lim = DmLibraryItemMetaDataManager.getInstance();
		lim.sqlAccessManager();
		DmLibrarySheetTemplateMetaDataManager stm = DmLibrarySheetTemplateMetaDataManager.getInstance();
		stm.sqlAccessManager();
		DmPrivateItemMetaDataManager pim = DmPrivateItemMetaDataManager.getInstance();
		pim.sqlAccessManager();
		DmSystemMetaDataManager sysm = DmSystemMetaDataManager.getInstance();
		sysm.sqlAccessManager();

		DmCacheContext cc = new DmCacheContext(null);
		DmContentsContext ctx = new DmContentsContext(null);

	}



	/**
	 * Tagged Drive ツリー情報ファイルの初期化
	 */
	private static void initTaggedDriveDataWithImporter(){

		// 一時作業用フォルダを作成
		File tempFolder = DmUtils.createTempFolderWithPrefix("tdInitDataJson");

		// import contents folder
		String importContents = getImportContentsFolderRelativePathFromAssets();

		// The finally block deletes the temporary folder even if an asset copy or the import
		// throws.
		try {

			// TAGDEF
			String targetStr = "TAGDEF";
			// Each seed file NAME.json in the asset folder is copied into the temp folder as
			// NAME_0.json, for example init/td/data/default/TAGDEF.json becomes TAGDEF_0.json.
			String fileName = targetStr+".json";
			CmUtils.copyFileFromAsset(importContents + fileName,
					new File(tempFolder, targetStr+"_0.json"));

			// TAGORDER
			targetStr = "TAGORDER";
			fileName = targetStr+".json";
			CmUtils.copyFileFromAsset(importContents + fileName,
					new File(tempFolder, targetStr+"_0.json"));

			// FOLDERDEF
			targetStr = "FOLDERDEF";
			fileName = targetStr+".json";
			CmUtils.copyFileFromAsset(importContents + fileName,
					new File(tempFolder, targetStr+"_0.json"));

			// FOLDERPROPERTY
			targetStr = "FOLDERPROPERTY";
			fileName = targetStr+".json";
			CmUtils.copyFileFromAsset(importContents + fileName,
					new File(tempFolder, targetStr+"_0.json"));

			// TD_Master
			targetStr = "TD_MASTER";
			fileName = targetStr+".json";
			CmUtils.copyFileFromAsset(importContents + fileName,
					new File(tempFolder, targetStr+"_0.json"));

			// インポート実行
			TdTaggedDriveImporter importer = TdTaggedDriveImporter.getInstance();
			// Imports the five copied files into the database whose path was just set; a false
			// result is only logged and not returned to callers.
			boolean success = importer.importTaggedDrive(
					DmDocumentManager.taggedDriveDbFile(), tempFolder);

			if (!success) {
				CmLog.error("[MMJDmDocumentManagerInitializer] error init bundle contents.");
			}

		} finally {

			CmUtils.deleteDirOrFile(tempFolder);

		}
	}

	/**
	 * Import contents folder relative path
	 */
	private static String getImportContentsFolderRelativePathFromAssets() {

		// 現在の端末ロケールを基に、初期データの格納ディレクトリを選択する

		Context ctx = CmUtils.getApplicationContext();
		String	locale = NtLocaleUtils.localeStringFromLocale( NtLocaleUtils.getCurrentLocale() );

		AssetManager as = ctx.getResources().getAssets();
		// The asset folder for the current locale string is tried first.
		String folderRelativePath = "init/td/data/" + locale;

		String[] list;
		try {
			// The locale folder is chosen only if the asset list has at least one entry; a missing
			// folder gives an empty list, and an IOException also falls through to the default.
			list = as.list( folderRelativePath );
			if( list != null && list.length > 0 )
				return folderRelativePath + "/";
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The trailing slash lets callers append file names directly.
		return "init/td/data/default/";
	}

	/**
	 * バージョンアップ時残タスク
	 *
	 *
	 */
	public static boolean conditioningOnUpgrade(){
		// DmDocumentMetaDataManagerのmimetypeを設定


		final DmDocumentMetaDataManager metaManager = DmDocumentMetaDataManager.getInstance();
		// This one context is shared by the transaction and by every read and write inside the
		// callable.
		final DmManagedObjectContext ctx = metaManager.managedObjectContextForUpdate();

		DmManagedObjectRequest request = metaManager.createMyFetchRequest();
		boolean result = false;
		try {


			// result takes the callable's return value; if it throws, the catch below logs the
			// error and result stays false.
			result = metaManager.executeInTransaction(ctx,request,new Callable<Boolean>() {


				@Override
				public Boolean call() throws Exception {

					// 全ドキュメントIDの取得
					ArrayList<String> ids = metaManager.getEntityIdAllForContext(ctx);

					// A null id list counts as success with nothing to update.
					if( ids != null ){

						// mimetypeの登録
						DmDocumentManager dmm = DmDocumentManager.getInstance();
						DmDocumentContentsManager dcm = DmDocumentContentsManager.getInstance();

						for( String id : ids ){
							// metadata取得
							DmDocumentMetaData metaData = (DmDocumentMetaData) metaManager.getMetaData(id);

							// Each document gets a new quick-edit editor, opened on its
							// contents.bin state file.
							IDmDocumentEditor qEditor = dmm.newDocumentEditorForQuickEdit();

							// クイックで開きなおす
							File path = dcm.getContentsFile(id, "contents.bin");
							qEditor.openStateFile(id,path);

							// The editor's mimeType metadata value is cast to String and stored in
							// the document metadata.
							metaData.setMimeType( (String)qEditor.metaDataForKey( "mimeType" ) );

							// 編集エディタをdiscardでclose
							qEditor.closeInMode(DmDocumentManagerCloseMode.Discard);

							// The first failed write stops the loop and returns false, so later
							// documents are not processed.
							if( !metaManager.putMetaDataTrans(metaData, ctx) ) return false;
						}
					}


					return true;
				}
			});


		} catch ( Exception e ) {
			// Only the message is logged, and the method returns false.
			CmLog.error("[DmDocumentManagerInitializer] :: ERROR conditioningOnUpgrade :%s",e.getMessage());
		}

		return result;
	}


}
