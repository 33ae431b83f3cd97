/*
 * Exports a Tagged Drive database as JSON files into a folder. exportTaggedDrive opens one DAO and
 * first writes CONTEXT.json with product, locale, timezone, export date and model version. It then
 * writes the master, folder definition, folder property, tag definition and tag order tables,
 * stopping at the first step that fails. Each table goes through exportTable, which reads the
 * table's column list and runs a search on a single-thread executor. It then streams the DAO's
 * result rows into numbered JSON array files of at most FILE_ROW_MAX records, typing each value by
 * its column type. Every transaction begun here ends in a rollback, never a commit.
 */
package com.zenvitec.td.convert;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdTaggedDriveDAO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Taged Drive Exporter<br>
 */
public class TdTaggedDriveExporter {

	// ==========================================================
	// constants
	// ==========================================================
	private static final String PRODUCT_NAME = "Android-Draw-G-P";
	/**
	 * Records per output file; exportRecordToJson starts a new file once this many are written,
	 * e.g. 2500 rows give three files of 1000, 1000 and 500.
	 */
	private static final int FILE_ROW_MAX = 1000;

	// ==========================================================
	// class variables
	// ==========================================================

	private static TdTaggedDriveExporter _singleton = new TdTaggedDriveExporter();

	/**
	 * Returns the one instance created at class load; the exporter keeps no per-call fields, each
	 * export opening its own DAO.
	 */
	public static TdTaggedDriveExporter getInstance() {
		return _singleton;
	}

	/**
	 * Any failed step or exception returns false, leaving files written by earlier steps in
	 * exportFolder; the DAO is closed in finally on every path.
	 */
	public boolean exportTaggedDrive( File dbFile, File exportFolder ) {

		TdTaggedDriveDAO dao = new TdTaggedDriveDAO( dbFile.getPath() );
		try {

			dao.openDB();

			// The context is written first, built from the same open DAO, before any table is
			// exported.
			boolean bRet = this.exportTaggedDriveExportContext( dao, exportFolder );
			if( bRet == false ) {
				CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportTaggedDriveExportContext");
				return false;
			}

			bRet = this.exportTaggedDrivemaster( dao, exportFolder );
			if( bRet == false ) {
				CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportTaggedDrivemaster");
				return false;
			}

			bRet = this.exportFolderDef( dao, exportFolder );
			if( bRet == false ) {
				CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportFolderDef");
				return false;
			}

			bRet = this.exportFolderProperty( dao, exportFolder );
			if( bRet == false ) {
				CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportFolderProperty");
				return false;
			}

			bRet = this.exportTagDef( dao, exportFolder );
			if( bRet == false ) {
				CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportTagDef");
				return false;
			}

			bRet = this.exportTagOrder( dao , exportFolder);
			if( bRet == false ) {
				CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : exportTagOrder");
				return false;
			}

		} catch( Exception e ) {
			CmLog.error("TdTaggedDriveExporter#exportTaggedDrive ERROR : " + dbFile.getPath() + " : " + e.getMessage());
			return false;

		} finally {
			if (dao != null){
				dao.closeDBQuietly();
			}
		}

		return true;
	}

	/**
	 * Builds the same context map that CONTEXT.json holds, without writing a file; any exception
	 * is logged and turned into a null return.
	 */
	public Map<String, Object> createExportContext( File dbFile ) {
		TdTaggedDriveDAO dao = new TdTaggedDriveDAO( dbFile.getPath() );

		try {
			dao.openDB();
			return this.createExportContext( dao );
		} catch( Exception e ) {
			CmLog.error("[MMJTdTaggedDriveExporter] :: ERROR createExportContext: UnexpectedError : " + e.getMessage());
			return null;
		} finally {
			dao.closeDBQuietly();
		}
	}


	// ----------------------------------------------------------
	//
	// private class methods
	//
	// ----------------------------------------------------------

	/**
	 * タイプが数値型か調べます。
	 * @param type タイプ名
	 * @return 数値型の場合 true
	 */
	private static boolean isNumberType(String type)
	{
		// Any type other than TEXT or BLOB counts as numeric, so INTEGER and BOOLEAN match here
		// too; writeRecord tests isIntegerType first so those stay integers.
		return type.equals("TEXT") == false && type.equals("BLOB") == false ;
	}

	/**
	 * タイプが整数型か調べます。
	 * @param type タイプ名
	 * @return 整数型の場合 true
	 */
	private static boolean isIntegerType(String type)
	{
		return (type.equals("INTEGER") || type.equals("BOOLEAN")) ;
	}

	/**
	 * テーブル情報を取得します。
	 * Key-Value plist のためカラム名を列挙する。
	 *
	 * @param aTaggedDriveDAO TagArrangeDao
	 * @param aTableName テーブル名
	 * @return テーブルに含まれるカラムのリスト
	 */
	private List< Map<String,String> > getTableInfo( TdTaggedDriveDAO aTaggedDriveDAO, String aTableName ) {

		// The table-info query runs in its own transaction, ended by the rollback below once the
		// rows are copied.
		aTaggedDriveDAO.beginTransaction();

		aTaggedDriveDAO.searchTableInfo( aTableName );

		// Fetch the resulting records into an array for return
		List<  Map<String,String> > aRet = new ArrayList<Map<String,String>>();

		while( aTaggedDriveDAO.hasMoreNext() ) {

			Map<String,String> result = aTaggedDriveDAO.next();
			// Each row is copied into a new HashMap before being added; writeRecord later reads
			// each entry's "name" and "type" keys.
			HashMap<String,String> aRecord = new HashMap<String,String>( result );
			aRet.add( aRecord );
		}

		TdUtils.rollbackQuietly( aTaggedDriveDAO );

		return aRet;
	}


	// 書き込み用のファイルを取得します。
	// ・同一ファイルが存在する場合は、既存ファイル削除後、ファイル作成
	private File newWriteStorageFile( File exportFolder, String baseFileName, int aFileCount  ) {

		// The file count goes into the name, so each chunk of FILE_ROW_MAX rows gets its own file;
		// REMOVE_EXISTING replaces a file left by an earlier export.
		String aFilePath = TdUtils.createExportFileName( baseFileName, aFileCount, "json" );

		return CmUtils.safeCreateFile(exportFolder, aFilePath, CmUtils.CreationOption.REMOVE_EXISTING);
	}

	private void exportRecordToJson( TdTaggedDriveDAO aTaggedDriveDAO
										, File exportFolder
										, List< Map<String,String> > aColInfoList
										, String baseFileName
								    )
			throws IOException {

		// ファイル作成
		int aFileCount = 0;
		// Counts records in the current file and is reset to 0 whenever a file is closed, so it
		// also decides whether a comma is needed.
		int aOutputLineCount = 0;

		FileOutputStream fileOutputStream = null;
		OutputStreamWriter streamWriter = null;
		BufferedWriter aWriter = null;

		// / １行ずつファイルに書き込む
		while( aTaggedDriveDAO.hasMoreNext() ){

			// 決まった行数毎に新しいファイルを作成する
			if( aWriter == null) {

				// Jsonファイル作成
				File newFile = this.newWriteStorageFile( exportFolder, baseFileName, aFileCount );
				// A file is opened only when a row is available, so a table with no rows produces
				// no file at all.
				fileOutputStream = new FileOutputStream(newFile, false);
				streamWriter = new OutputStreamWriter(fileOutputStream, "UTF8");
				aWriter = new BufferedWriter(streamWriter);

				aWriter.write("[");
				aWriter.newLine();
				aWriter.flush();
			}

			// A comma goes before every record except the first in a file, keeping each file a
			// valid JSON array.
			if( 0 < aOutputLineCount) {
				aWriter.write(",");
				aWriter.flush();
			}

			Map<String, String> aRecordInfo = aTaggedDriveDAO.next();

			// 1レコード分書き込み
			this.writeRecord( aRecordInfo, aColInfoList, aWriter );

			// 1000行出力毎にファイルを作成する
			aOutputLineCount++;
			// At 1000 records the array is closed and the streams released; the next row opens
			// file aFileCount+1. With exactly 1000 rows this leaves aWriter null, so no empty
			// second file is made.
			if( TdTaggedDriveExporter.FILE_ROW_MAX <= aOutputLineCount )
			{
				aWriter.write("]");
				aWriter.flush();

				aWriter.close();
				aWriter = null;
				streamWriter.close();
				streamWriter = null;
				fileOutputStream.close();
				fileOutputStream = null;

				aFileCount++;
				aOutputLineCount = 0;
			}
		}

		// 作成ファイルのCLOSE処理
		if( aWriter != null) {
			// Closes the last, partly filled file; skipped when the row count was zero or an exact
			// multiple of FILE_ROW_MAX.
			aWriter.write("]");
			aWriter.flush();

			aWriter.close();
			aWriter = null;
			streamWriter.close();
			streamWriter = null;
			fileOutputStream.close();
			fileOutputStream = null;
		}
	}

	private void writeRecord( Map<String, String> aRecordInfo
							, List< Map<String,String> > aColInfoList
							, BufferedWriter aWriter )
							throws IOException{


		// Every column of aColInfoList gets a key, whether or not the record has it, so all
		// records share one key set.
		HashMap<String, Object> aRecDic = new HashMap< String, Object >();

		for( Map<String,String> aColumn : aColInfoList ) {

			String aColName = aColumn.get("name");
			String aType = aColumn.get("type");

			// 出力対象のカラムが存在するかチェック
			if( aRecordInfo.containsKey(aColName) ){

				// データ整合チェック
				if( isIntegerType(aType) ){
					// 整数値
					String aRecordVal = aRecordInfo.get( aColName );
					// A null or non-numeric value throws NumberFormatException, which exportTable
					// catches and reports as a failed table.
					int aInt = Integer.parseInt( aRecordVal );
					aRecDic.put( aColName, aInt );

				} else if( isNumberType(aType) ){
					// 実数値
					String aRecordVal = aRecordInfo.get( aColName );
					// Values of numeric types other than INTEGER and BOOLEAN become Double.
					double aDouble = Double.parseDouble( aRecordVal );
					aRecDic.put( aColName, aDouble );

				} else {
					// 文字列
					String aRecordVal = aRecordInfo.get( aColName );
					aRecDic.put( aColName, aRecordVal );
				}

			} else {

				// レコードに存在しない場合はnull追加
				aRecDic.put( aColName , null );
			}
		}

		// Dictionary単位でjson(type:String)に変換
		JSONObject aDic = new JSONObject(aRecDic);

		// 1レコード出力
		aWriter.write( aDic.toString() );
		// One record per line; with the comma written before it, each file reads as "[", then
		// comma-separated records, then "]".
		aWriter.newLine();
		aWriter.flush();
	}

	/**
	 * The steps must keep this order: getTableInfo runs and rolls back its own query first,
	 * because the search run by callable leaves its rows in the DAO for exportRecordToJson to read
	 * through hasMoreNext and next.
	 */
	private boolean exportTable(final TdTaggedDriveDAO dao, File exportFolder, String tableName, String jsonFileName, Callable<Void> callable){
		try {
			// テーブル情報取得
			List<Map<String, String>> colInfoList = this.getTableInfo(dao, tableName);

			dao.beginTransaction();

			ExecutorService executorService = Executors.newFixedThreadPool(1);
			// The search runs on a one-thread pool and future.get blocks until it ends, so the
			// rows are ready before reading; an exception in the search surfaces from get and is
			// caught below.
			Future<Void> future = executorService.submit(callable);
			executorService.shutdown();

			// 処理完了を待つ
			future.get();

			// レコードをjsonとして出力します。
			this.exportRecordToJson(dao, exportFolder, colInfoList, jsonFileName );

			// Ends the read transaction without committing.
			dao.rollback();

		} catch (Exception exception) {
			// Any failure is logged with the table name and reported as false, which stops
			// exportTaggedDrive.
			TdUtils.rollbackQuietly(dao);
			CmLog.error("[TdTaggedDriveExporter] :: ERROR ExoprtTable[" + tableName + "]: " + exception.getMessage());
			return false;
		}

		return true;
	}

	private boolean exportFolderDef( final TdTaggedDriveDAO dao, File exportFolder )  {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchFolderAll();
				return null;
			}
		};

		// M_FOLDERDEF rows go to files built from the base name FOLDERDEF; the other export
		// methods pair a table with a base name the same way.
		return this.exportTable(dao, exportFolder, "M_FOLDERDEF", "FOLDERDEF", callable);
	}

	private boolean exportFolderProperty( final TdTaggedDriveDAO dao, File exportFolder )  {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchFolderPropertyAll();
				return null;
			}
		};

		return this.exportTable(dao, exportFolder, "M_FOLDERPROPERTY", "FOLDERPROPERTY", callable);
	}

	private boolean exportTagDef( final TdTaggedDriveDAO dao, File exportFolder )  {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchTagInfoAll();
				return null;
			}
		};

		return this.exportTable(dao, exportFolder, "M_TAGDEF", "TAGDEF", callable);
	}

	private boolean exportTagOrder( final TdTaggedDriveDAO dao, File exportFolder )  {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchTagOrder();
				return null;
			}
		};

		return this.exportTable(dao, exportFolder, "M_TAGORDER", "TAGORDER", callable);
	}

	private Map<String, Object> createExportContext( TdTaggedDriveDAO aTaggedDriveDAO) throws Exception {

		HashMap<String, Object> aRet = new HashMap< String, Object >();

		aRet.put( "productName", TdTaggedDriveExporter.PRODUCT_NAME );
		aRet.put( "productVersion", ModelInfo.getProductVersionToMinor() );

		String aLangState = NtLocaleUtils.localeStringFromLocale( NtLocaleUtils.getCurrentLocale() );
		aRet.put( "lang", aLangState );

		TimeZone aTimeZone = TimeZone.getDefault();
		// Whole hours of the raw offset, which excludes daylight saving; integer division
		// truncates, e.g. 32400000 ms gives 9 and "(UTC+9)", while 19800000 ms gives 5.
		Integer aTimeZoneOffset = aTimeZone.getRawOffset() / (1000*3600);
		String aTimeZoneStr = "(UTC+" + String.valueOf(aTimeZoneOffset) + ")";
		aRet.put( "timezone", aTimeZoneStr );

		aRet.put( "exportDate", DmUtils.nowDateAsNumber() );

		try {
			aTaggedDriveDAO.beginTransaction();

			aTaggedDriveDAO.searchFolderAll();

			// The master row's VALUE is parsed as an integer for tdModelVersion; a missing row or
			// key gives null.
			Map<String, String> aMetaData = aTaggedDriveDAO.getTaggedDriveMaster( 0 );

			Integer aTargetVersion;

			if( aMetaData != null && aMetaData.containsKey( "VALUE" ) ) {
				String aModelVersion = aMetaData.get( "VALUE" );
				aTargetVersion = Integer.parseInt( aModelVersion );
			}else{
				// データが存在しない場合はnull
				aTargetVersion = null;
			}

			aRet.put( "tdModelVersion", aTargetVersion );

			// The reads are ended by rollback; on failure the exception is rethrown after rollback
			// so both callers see it.
			TdUtils.rollbackQuietly( aTaggedDriveDAO );

		} catch( Exception e ) {
			TdUtils.rollbackQuietly( aTaggedDriveDAO );

			CmLog.error("[TdTaggedDriveExporter] :: ERROR CreateExportContex: SQLException");
			throw e;
		}

		return aRet;

	}

	private boolean exportTaggedDriveExportContext( TdTaggedDriveDAO dao, File exportFolder )  {
		boolean bRet = false;

		try {
			// Any exception in building or writing the context leaves bRet false, which
			// exportTaggedDrive logs and treats as failure.
			Map<String, Object> aExportContext = this.createExportContext(dao);

			// JSON変換
			HashMap<String, Object> aDict = new HashMap<String, Object>(aExportContext);
			JSONObject aExportContextObj = CmJson.createJsonFromMap(aDict);
			String aExportContextStr = aExportContextObj.toString();

			//対象ファイル削除＆作成
			File aWriteFile = CmUtils.safeCreateFile(
						exportFolder,
						"CONTEXT.json",
						CmUtils.CreationOption.REMOVE_EXISTING
					);

			//ファイル書き込み
			CmUtils.writeStringToFile(aWriteFile, aExportContextStr, false);

			bRet = true;

		} catch( Exception e ) {

		}

		return bRet;
	}

	private boolean exportTaggedDrivemaster( final TdTaggedDriveDAO dao, File exportFolder )  {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchTaggedDriveMasterAll();
				return null;
			}
		};

		// The master table is written under the base name TD_MASTER, while the other tables use
		// their names without the M_ prefix.
		return this.exportTable(dao, exportFolder, "M_TAGGEDDRIVE_MASTER", "TD_MASTER", callable);
	}


	private boolean exportTagToDocumen( final TdTaggedDriveDAO dao, File exportFolder )  {
		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() {
				dao.searchDocumentTagAll();
				return null;
			}
		};

		return this.exportTable(dao, exportFolder, "T_TAG2DOC", "TAG2DOC", callable);
	}

}
