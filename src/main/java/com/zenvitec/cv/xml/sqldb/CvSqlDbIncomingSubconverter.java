/*
 * Loads a SQL database model inside accept rather than convert. The item is first prepared under
 * the $sqldb model key. The SqlModel then gets a new database file under the sqldb directory of
 * the private data directory, named with a random UUID. Finally the external source is read into
 * the model. convert does nothing; I/O and database failures surface as CmExceptions with distinct
 * codes.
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

public class CvSqlDbIncomingSubconverter implements ICvSubconverter {
	
	/*********************************************
	 * コンストラクタ
	 */
	
	public CvSqlDbIncomingSubconverter() {
	}

	
	/*********************************************
	 * インタフェースメソッド
	 */
	
	public boolean accept(CvConvertItem item) {
		try {
			do {
				final CvDirectoryConvertContext context = CmUtils.as(item.context, CvDirectoryConvertContext.class);
				if (context == null) {
					break;
				}
				
				context.fillIncomingItem(item, "$sqldb");
				
				// The cast relies on fillIncomingItem having set a SqlModel for the $sqldb key;
				// any other model type throws ClassCastException.
				final SqlModel model = (SqlModel)item.model;
				
				// DB ファイルを作成するディレクトリを決定
				final File dbDir = new File(CmUtils.getPrivateDataDirectory(), "sqldb");
				// mkdirs returns false when the directory already exists, so isDirectory tells
				// that case apart from a real failure.
				if (!dbDir.mkdirs() && !dbDir.isDirectory()) {
					throw new CmException("SQLDB0001",
							String.format("cannot create cache directory: %s", dbDir));
				}
				
				// DB ファイル名生成
				final String filenameTemplate = "%s.%s";
				final String fname = UUID.randomUUID().toString();
				// The name has the form <uuid>.ctagdb; getCanonicalPath can throw IOException,
				// which is reported as SQLDB0002.
				final String dbFilePath = new File(dbDir, String.format(filenameTemplate, fname, "ctagdb")).getCanonicalPath();
				
				// DB ファイルのパスを設定
				model.setDatabaseFilePath(dbFilePath);
				
				final File srcDir = context.makeExternalFilePath(item.externalRef, false);
				// The model reads its data from the external path and the context right away, so
				// the item is fully loaded once accept returns.
				model.readFrom(srcDir, context);
				
				return true;
			} while (false);
			
			// Reached only through a break, when the context is not a directory context.
			return false;
		} catch (IOException e) {
			throw new CmException("SQLDB0002", e.getMessage(), e);
		} catch (SqlDatabaseException e) {
			throw new CmException("SQLDB0003", e.getMessage(), e);
		}
	}
	
	public void convert(CvConvertItem item) {
	}
	
	public String getKey() {
		return "sqldb";
	}
	
}
