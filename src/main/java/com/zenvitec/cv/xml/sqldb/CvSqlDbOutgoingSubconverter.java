/*
 * Writes a SqlModel to an external file. accept needs a directory context and a SqlModel, and
 * gives the model a new UUID-named database file path under the private sqldb directory if it has
 * none. Only then does accept check that the datakind property equals CT_SQLDB and ask the context
 * for an external reference. convert resolves that reference to a path and has the model write
 * itself there.
 */
package com.zenvitec.cv.xml.sqldb;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.sqldb.SqlDatabaseException;
import com.zenvitec.sqldb.SqlModel;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class CvSqlDbOutgoingSubconverter implements ICvSubconverter {
	
	/*********************************************
	 * コンストラクタ
	 */
	
	public CvSqlDbOutgoingSubconverter() {
	}
	
	
	/*********************************************
	 * インタフェースメソッド
	 */
	
	public boolean accept(CvConvertItem item) {
		do {
			CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
			if (context == null) {
				break;
			}
			
			final SqlModel model = CmUtils.as(item.model, SqlModel.class);
			if (model == null) {
				break;
			}
			// The path is assigned before the datakind check, so a model the datakind check turns
			// away still keeps the new path.
			if (model.getDatabaseFilePath() == null) {
				// DB ファイルを作成するディレクトリを決定
				final File dbDir = new File(CmUtils.getPrivateDataDirectory(), "sqldb");
				// mkdirs returns false when the directory already exists; only a path that is
				// still not a directory fails with SQLDB0004.
				if (!dbDir.mkdirs() && !dbDir.isDirectory()) {
					throw new CmException("SQLDB0004",
							String.format("cannot create cache directory: %s", dbDir));
				}
				
				// DB ファイル名生成
				final String filenameTemplate = "%s.%s";
				final String fname = UUID.randomUUID().toString();
				final String dbFilePath;
				try {
					// Produces a path ending in <uuid>.ctagdb, made canonical; an IOException here
					// becomes SQLDB0005.
					dbFilePath = new File(dbDir, String.format(filenameTemplate, fname, "ctagdb")).getCanonicalPath();
				} catch (IOException e) {
					throw new CmException("SQLDB0005", e.getMessage(), e);
				}
				
				// DB ファイルのパスを設定
				model.setDatabaseFilePath(dbFilePath);
			}
			final String dataKind = model.getPropertyAsString("datakind");
			// A missing or different datakind, for example null, declines the item without filling
			// its external reference.
			if (!"CT_SQLDB".equals(dataKind)) {
				break;
			}
			
			context.fillOutgoingItem(item, CvSqlDbDef.CV_SQLDB_MODELFILE_PREFIX, CvSqlDbDef.CV_SQLDB_MODELFILE_EXTENSION);
			
			return true;
		} while (false);
		
		return false;
	}
	
	public void convert(CvConvertItem item) {
		try {
			final CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
			final File outputFile = context.makeExternalFilePath(item.externalRef, true);
			
			final SqlModel model = (SqlModel)item.model;
			// The model writes its own data to the output path; database errors are rethrown as
			// SQLDB0006.
			model.writeTo(outputFile, context);
			return;
		} catch (SqlDatabaseException e) {
			throw new CmException("SQLDB0006", e.getMessage(), e);
		}
	}
	
	public String getKey() {
		// Same key the incoming side passes to fillIncomingItem, so both directions agree on the
		// model type.
		return "$sqldb";
	}
}
