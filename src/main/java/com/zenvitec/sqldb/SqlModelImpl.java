/*
 * Backs a model with an SQLite database file and persists its content in two forms: a binary value
 * stream written with PlainValueSerializer, and an XML document under its own namespace. Table
 * names and their CREATE statements are registered first; createDatabase runs them when a fresh
 * file is needed, and both the save and XML paths walk tableNames in order, writing each table's
 * CREATE list, live column infos and rows. Loading opens an existing file as is, or otherwise
 * replays the stream in exactly the order saveAdditionalContent wrote it. The delegate is cleared
 * by prepareDatabase during setup and attached afterwards so that databaseDidChange then raises
 * databaseModified. A registered converter runs after loading when the model version is below the
 * required one.
 */
package com.zenvitec.sqldb;

import android.util.Base64;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.df.model.Model;
import com.zenvitec.df.model.ModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerImportContext;
import com.zenvitec.df.model.PlainValueSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

// SQLite用モデルクラス
class SqlModelImpl extends Model implements SqlModel, SqlDatabaseDelegate {
	// フィールド定義
	private String databaseFilePath = null;     // データベースファイルのパス
	private SqlDatabase databaseInstance = null;// データベースのハンドル
	/**
	 * Set by databaseDidChange and cleared only when saveAdditionalContent finishes writing every
	 * table.
	 */
	private boolean databaseModified = false;   // 変更フラグ
	/**
	 * Copied into databaseModified when loadAdditionalContent finds an existing database file, so
	 * setMaybeModified must be called before that load to carry the earlier state over.
	 */
	private boolean maybeModified = false;		// コンテンツ読み込み時に使う変更フラグ
	/**
	 * Keeps registration order without duplicates; every save, XML write and createTables walks
	 * tables in this order.
	 */
	private List<String> tableNames = new ArrayList<String>();                      // 登録済みのテーブル名リスト
	/**
	 * Holds the CREATE statements run for each name in tableNames; a second registration of a name
	 * replaces its list.
	 */
	private Map<String, List<String>> tableNameToCreateSqls = new HashMap<String, List<String>>();// テーブル名 -> CREATE実行済み文字列リスト のマップ
	/**
	 * Only one converter is kept; a later registDataConverter call replaces it and its required
	 * version.
	 */
	private SqlDatabaseConverter converter = null;// データベースコンバーターのハンドル
	private int requiredVersion;				// コンバーター使用時の要求バージョン

	// CV XML namespace
	private static final String SQL_CV_NAMESPACE_URI 		= "http://xmlns.zenvitec.com/noteanytime/sqldb/1.0";
	/**
	 * These names form the XML layout: tables > table(name) > creates > statement, columnInfos >
	 * columnInfo(name, type), and rows(count) > row > column, where a column carries a type
	 * attribute for ANY columns and null="yes" for NULL values.
	 */
	private static final String SQL_CV_ELEMENT_TABLES 		= "tables";
	private static final String SQL_CV_ELEMENT_TABLE 		= "table";
	private static final String SQL_CV_ELEMENT_CREATES 		= "creates";
	private static final String SQL_CV_ELEMENT_STATEMENT 	= "statement";
	private static final String SQL_CV_ELEMENT_COLUMN_INFOS = "columnInfos";
	private static final String SQL_CV_ELEMENT_COLUMN_INFO 	= "columnInfo";
	private	static final String SQL_CV_ELEMENT_ROWS 		= "rows";
	private static final String SQL_CV_ELEMENT_ROW 			= "row";
	private static final String SQL_CV_ELEMENT_COLUMN 		= "column";

	private static final String SQL_CV_ATTRIBUTE_NAME 		= "name";
	private static final String SQL_CV_ATTRIBUTE_TYPE 		= "type";
	private static final String SQL_CV_ATTRIBUTE_COUNT 		= "count";
	private static final String SQL_CV_ATTRIBUTE_NULL 		= "null";

	// インスタンス生成
	// コンストラクタ
	SqlModelImpl(ModelManager modelManager, int modelId) {
		super(modelManager, modelId);
	}

	// 前処理

	// モデルを解体し、登録を解除します。
	// Override
	@Override
	public void destruct() {
		super.destruct();
		// Removes this model from SqlModelCreator's registry once the base class has run its own
		// destruct.
		SqlModelCreator.unregister(this);
	}

	// プロパティへの読み書き
	// データベースパスの取得・設定
	@Override
	public String getDatabaseFilePath() {
		return this.databaseFilePath;
	}
	@Override
	public void setDatabaseFilePath(String databaseFilePath) {
		this.databaseFilePath = databaseFilePath;
	}
	// 変更フラグの設定
	@Override
	public void setMaybeModified(boolean maybeModified) {
		this.maybeModified = maybeModified;
	}
	// テーブル名の追加
	@Override
	public void registTableName(String tableName, List<String> createSqls) {
		// A repeated name keeps its original position in tableNames, while its CREATE list below
		// is overwritten.
		if (!tableNames.contains(tableName)) {
			tableNames.add(tableName);
		}
		tableNameToCreateSqls.put(tableName, createSqls);
	}
	// データベースコンバーターの追加
	// バージョンアップ対応にてコンバーターを登録する。
	@Override
	public void registDataConverter(SqlDatabaseConverter converter, int reqVersion) {
		// The converter is only invoked by loadAdditionalContent, after the database has been
		// opened or rebuilt.
		this.converter = converter;
		this.requiredVersion = reqVersion;
	}

	// データベースの取得
	@Override
	public SqlDatabase getSqlDatabase() throws SqlDatabaseException{
		// The path is a precondition; without it no database file can be opened.
		if (databaseFilePath == null) {
			throw new IllegalStateException("databaseFilePath is null");
		}
		// The base class readies the content first; if no handle exists after that, createDatabase
		// opens the file and runs every registered CREATE statement.
		super.readyContent();
		if (databaseInstance == null) {
			createDatabase();
		}
		return databaseInstance;
	}


	// データベースの状態取得
	@Override
	public boolean isDatabaseModified() {
		return databaseModified;
	}
	@Override
	public void databaseDidChange(SqlDatabase db){
		// SqlDatabaseDelegateメソッド
		databaseModified = true;
	}


	// VFSへのコンテント読み書き

	// コンテントの保存をリクエストします
	// Override
	@Override
	public void rememberContentModified() {
		super.rememberContentModified();
	}


	// ハンドラ的メソッド
	// 追加コンテンツを保存します。
	// Override
	@Override
	protected void saveAdditionalContent(final ByteData data) {
		// Stream layout per save: table count, then for each table its name, CREATE count and
		// statements, column count with (name, type value) pairs, row count, and finally every
		// row's column values; loadAdditionalContent reads in this same order.
		try {
			if (databaseInstance == null) {
				createDatabase();
			}
			// The save only reads; auto-commit is turned off and the finally block always rolls
			// back, so no change is kept from this transaction.
			databaseInstance.setAutoCommit(false);
			try {
				databaseInstance.lock();
				final PlainValueSerializer serializer = new PlainValueSerializer(getModelManager());
				// データベース全体を扱う
				
				// 1. テーブル群を保存する
				// テーブル名を保存する
				serializer.writeValue(tableNames.size(), data);
				for (String tableName : tableNames) {
					serializer.writeValue(tableName, data);
					// CREATE SQLを保存する
					List<String> createSqls = tableNameToCreateSqls.get(tableName);
					// registTableName stores each name together with its list, so every name in
					// tableNames has an entry here.
					serializer.writeValue(createSqls.size(), data);
					for (String createSql : createSqls) {
						serializer.writeValue(createSql, data);
					}
					// カラム情報を取得する
					List<SqlColumnInfo> columnInfos = databaseInstance.getColumnInfos(tableName);
					// カラム情報を保存する
					serializer.writeValue(columnInfos.size(), data);
					for (SqlColumnInfo columnInfo : columnInfos) {
						serializer.writeValue(columnInfo.getName(), data);
						serializer.writeValue(columnInfo.getType().getValue(), data);
					}
					// SELECT COUNTを実行する。レコード件数を取得する。
					String selectCountSql = generateSelectCountSqlForTableName(tableName);
					// The count is written ahead of the rows so the loader knows how many INSERTs
					// to run; an empty result yields 0.
					selectAggregateWithAction(new SqlSelectAggregateAction() {
						@Override
						public void doAction(long aggregatedValue)throws SqlDatabaseException {
							serializer.writeValue(aggregatedValue, data);	
						}
					}, selectCountSql);
					// SELECT文を実行する。DBから全範囲を取得し、各レコードの内容を保存する。
					String selectAllSql = generateSelectAllSqlForTableName(tableName, columnInfos);
					// The SELECT lists columns in columnInfos order, so result column col + 1
					// corresponds to columnInfos[col] in the 1-based result set indexing used
					// here.
					selectWithAction(new SqlSelectAction() {
						@Override
						public void doAction(SqlResultSet resultSet) throws SqlDatabaseException {
							// カラム情報の種類ごとに保存する。
							for (int col = 0, lastCol = columnInfos.size(); col < lastCol; col++) {
								SqlColumnInfo columnInfo = columnInfos.get(col);
								SqlColumnType columnType = columnInfo.getType();
								// For an ANY column the value's actual type is written ahead of
								// the value; for example, an ANY column holding text "a" writes
								// the TEXT type value, then "a".
								if (columnType == SqlColumnType.SQL_COLUMN_TYPE_ANY) {
									// カラムの型がANYの場合、実際の型を取得する。
									columnType = resultSet.type(col + 1);
									serializer.writeValue(columnType.getValue(), data);
								} else if (resultSet.type(col + 1) == SqlColumnType.SQL_COLUMN_TYPE_NULL) {
									// 値がNULLの場合はnullとして保存する。
									columnType = SqlColumnType.SQL_COLUMN_TYPE_NULL;
								}
								// An ANY column whose actual type is NULL reaches the default
								// branch, so its stream entry is the NULL type value followed by
								// null.
								switch (columnType) {
								case SQL_COLUMN_TYPE_INTEGER:
									serializer.writeValue(resultSet.getLong(col + 1), data);
									break;
								case SQL_COLUMN_TYPE_REAL:
									serializer.writeValue(resultSet.getDouble(col + 1), data);
									break;
								case SQL_COLUMN_TYPE_TEXT:
									serializer.writeValue(resultSet.getString(col + 1), data);
									break;
								case SQL_COLUMN_TYPE_BLOB:
									// A NULL value is saved as null above; a blob, even an empty one, is saved as it is.
									byte[] blob = resultSet.getBlob(col + 1);
									serializer.writeValue(new Blob(blob != null ? blob : new byte[0], "application/octet-stream"), data);
									break;
								case SQL_COLUMN_TYPE_ANY:
								default:
									// 上記以外の型の値はnullとして保存する。
									serializer.writeValue((Object)null, data);
									break;
								}
							}
						}
					}, selectAllSql);
				}
			} finally {
				// Runs even when writing fails, so the read transaction is always ended.
				databaseInstance.rollback();
			}
			// Cleared only after every table was written; if an exception escapes, the flag stays
			// set.
			databaseModified = false;
		}
		catch (SqlDatabaseException e) {
			// SqlDatabaseException is rewrapped as CmException because this override declares no
			// checked exceptions.
			throw new CmException(e.getMessage(), e);
		}
	}


	// 追加コンテンツを読み込みします。
	// Override
	@Override
	protected void loadAdditionalContent(byte[] data, final int offset) {
		try {
			// ここでファイルが存在していれば、既存DBを開くだけ
			File dest = new File(databaseFilePath);
			if (dest.exists() && dest.canRead() && dest.isFile()) {
				// すでにデータベースファイルが存在するので、復元は不要。
				prepareDatabase();
				// An existing readable regular file is assumed to hold the current data, so the
				// stream is not replayed.
				databaseModified = maybeModified;	// 変更フラグは前回の状態で設定
			} else {
				// データベースファイルが無いので、
				// データベースファイルを作成して保存済みの内容から復元する
				prepareDatabase();
				databaseInstance.setAutoCommit(false);
				try {
					final PlainValueSerializer serializer = new PlainValueSerializer(getModelManager());
					// offsetRef is shared with the insert callback below, so each read advances
					// one cursor through the same byte array.
					final MutableInt offsetRef = new MutableInt(offset);
					// 1. テーブル群を復元する
					// テーブルの数を取得し、その回数分CREATE TABLEを実行する
					int tableCount = ((Number)serializer.readValue(data, offsetRef)).intValue();
					for (int table = 0; table < tableCount; table++) {
						// テーブル名を取得する
						String tableName = (String)serializer.readValue(data, offsetRef);
						// CREATE文の数を取得し、その回数分CREATE TABLEを実行する。
						int createSqlsCount = ((Number)serializer.readValue(data, offsetRef)).intValue();
						// CREATE SQL実行済みリストを新規作成する。
						List<String> createSqls = new ArrayList<String>();
						for (int create = 0; create < createSqlsCount; create++) {
							String createSql = (String)serializer.readValue(data, offsetRef);
							createSqls.add(createSql);
							// Each CREATE runs as soon as it is read, before its table's rows are
							// inserted.
							databaseInstance.executeUpdate(createSql);
						}
						// Re-registers the table so later saves and createTables see the same
						// names and statements.
						registTableName(tableName, createSqls);

						// カラム情報を保持
						List<SqlColumnInfo> columnInfos = new ArrayList<SqlColumnInfo>();
						// カラム情報の種類ごとに復元する
						int columnInfosCount = ((Number)serializer.readValue(data, offsetRef)).intValue();
						for (int col = 0; col < columnInfosCount; col++) {
							String columnName = (String)serializer.readValue(data, offsetRef);
							SqlColumnType columnType = SqlColumnType.enumOf(((Number)serializer.readValue(data, offsetRef)).intValue());
							SqlColumnInfo columnInfo = SqlFactory.instance().createColumnInfo(columnName, columnType);
							columnInfos.add(columnInfo);
						}
						// レコード件数を取得
						final long rowCount = ((Number)serializer.readValue(data, offsetRef)).longValue();
						
						// INSERT文の文字列を生成する。
						String insertSql = generateInsertSqlForTableName(tableName, columnInfos);
						// INSERT文を実行する。
						insertWithAction(new SqlInsertAction() {
							@Override
							public Object[] doAction(long index) throws SqlDatabaseException {
								// 1レコード分のパラメータを読み込む
								List<Object> parameters = new ArrayList<Object>();
								// カラムを挿入するためのループ
								for (SqlColumnInfo columnInfo : columnInfos) {
									SqlColumnType columnType = columnInfo.getType();
									// Mirrors the save: an ANY column is preceded by its actual
									// type value in the stream.
									if (columnType == SqlColumnType.SQL_COLUMN_TYPE_ANY) {
										// カラムの型がANYの場合、実際の型を取得する。
										columnType = SqlColumnType.enumOf(((Number)serializer.readValue(data, offsetRef)).intValue());
									}
									switch (columnType) {
									case SQL_COLUMN_TYPE_INTEGER:
										Number numberAny = (Number)serializer.readValue(data, offsetRef);
										// Null numbers stay null, so a NULL saved from a typed
										// column is inserted as SQL NULL.
										parameters.add(numberAny != null ? numberAny.longValue() : null);
										break;
									case SQL_COLUMN_TYPE_REAL:
										Number doubleAny = (Number)serializer.readValue(data, offsetRef);
										parameters.add(doubleAny != null ? doubleAny.doubleValue() : null);
										break;
									case SQL_COLUMN_TYPE_TEXT:
										String textAny = (String)serializer.readValue(data, offsetRef);
										parameters.add(textAny);
										break;
									case SQL_COLUMN_TYPE_BLOB:
										Blob blobAny = (Blob)serializer.readValue(data, offsetRef);
										parameters.add(blobAny != null ? blobAny.getData() : null);
										break;
									case SQL_COLUMN_TYPE_ANY:
									// Covers values whose type is NULL or not listed above; the
									// value read, usually the null the save wrote, is bound
									// unchanged.
									default:
										// 上記以外の型の場合は読み込んだ値をそのまま設定する。
										Object any = serializer.readValue(data, offsetRef);
										parameters.add(any);
										break;
									}
								}
								// カラムの値の配列を戻す
								return parameters.toArray(new Object[parameters.size()]);
							}
						}, insertSql, rowCount);
					}
					// All tables commit together; any failure in the loop rolls back every table
					// and is rethrown, then rewrapped as CmException below.
					databaseInstance.commit();
				} catch (Throwable t) {
					databaseInstance.rollback();
					throw new SqlDatabaseException(t);
				}
			}
			// Runs on both branches once data is in place; for example, with requiredVersion 3 and
			// getVersion() 2, convert is called before the delegate is attached.
			if (converter != null && getVersion() < requiredVersion) {
				// コンバーターが登録されていて、バージョンが要求バージョンより古い場合に
				// マイグレーションを実行する。
				converter.convert(this, databaseInstance);				
			}
			// Attached last so that neither the restore nor the conversion reaches
			// databaseDidChange.
			databaseInstance.setDelegate(this);
		}
		catch (SqlDatabaseException e) {
			throw new CmException(e.getMessage(), e);
		}
	}


	// メモリを解放します。
	// Override
	// 処理内容詳細：本モデルでは何もしません。
	@Override
	public void freeUpMemory() {
	}


	// 追加コンテンツを消去します。
	// Override
	@Override
	protected void unloadAdditionalContent() {
		if (databaseInstance != null) {
			// delegateをnullにして例外が発生してもdatabaseDidChangeが呼ばれないようにする。
			databaseInstance.setDelegate(null); 
			try {
				// A close failure is ignored so the file is still removed and the fields still
				// reset.
				databaseInstance.close();
			} catch (SqlDatabaseException e) {
			}
			// With the file gone, the next load finds no database file and rebuilds it from the
			// saved stream.
			removeDatabaseFileAtPath(databaseFilePath);

		}
		// The path is cleared, so setDatabaseFilePath must be called again before the next
		// getSqlDatabase or load.
		databaseFilePath = null;
		databaseInstance = null;
	}


	// 追加コンテンツをインポートします。
	// Override
	@Override
	protected void importAdditionalContent(final Model srcModel, final ModelManagerImportContext importContext) {
		// 処理なし
	}


	// クリーンアップの際に追加コンテンツをクリーンアップします。
	// Override
	@Override
	protected void cleanupAdditionalContent(final ModelManagerCleanupContext cleanupContext) {
		// 処理なし
	}

	//
	// interface SqlModel members
	//
	// XMLファイルに書き出します
	@Override
	public void writeTo(File file, CvDirectoryConvertContext context)
			throws SqlDatabaseException {
		
		// The same ready-then-create sequence as getSqlDatabase, so the XML reflects a database
		// whose tables exist.
		super.readyContent();
		if (databaseInstance == null) {
			createDatabase();
		}
		Document doc = XmlUtils.newDocument();
		// The tables element is the document root and carries one table element per registered
		// name.
		doc.appendChild(generateTablesElement(doc, context));
		XmlUtils.saveXMLFile(doc, file);
	}

	// XMLファイルから読み込みます
	@Override
	public void readFrom(File file, CvDirectoryConvertContext context)
			throws SqlDatabaseException {
		// The file is parsed before the database is touched, so a parse failure leaves the current
		// registrations in place.
		Document doc = XmlUtils.loadXMLFile(file);
		// writeTo()時点の状態にDBファイルを作り直す
		prepareDatabase();
		
		// Registrations are rebuilt from the XML by parseTableElement, so old entries must not
		// remain.
		tableNames.clear();
		tableNameToCreateSqls.clear();
		
		databaseInstance.setAutoCommit(false);
		try {
			Element rootElement = doc.getDocumentElement();
			// Both the local name and the namespace must match; an element with the right name in
			// another namespace is rejected.
			if (SQL_CV_ELEMENT_TABLES.equals(rootElement.getLocalName()) 
				&& SQL_CV_NAMESPACE_URI.equals(rootElement.getNamespaceURI())) {
				// 正しく形式を解釈できるタグ
				parseTablesElement(rootElement, context);
			} else {
				// 解釈できないタグ
				throw new CmException("SQLDB0007", String.format(Locale.US, "failed to read xml: {%s}%s (expected {%s}%s)", 
						rootElement.getNamespaceURI(), rootElement.getLocalName(), SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_TABLES));
			}
			// All tables are committed at once; any failure, including the CmException thrown for
			// a bad root, rolls back and is rewrapped as SQLDB0008.
			databaseInstance.commit();
		} catch (Throwable t) {
			databaseInstance.rollback();
			throw new CmException("SQLDB0008", t.getMessage(), t);
		}
	}

	//
	// inner methods
	// 対象のデータベースファイルを削除する
	void removeDatabaseFileAtPath(String path) {
		// An empty path deletes nothing, and a directory at the path is never deleted; the delete
		// result is ignored.
		if (path.length() > 0) {
			File dest = new File(path);
			if (dest.exists() && !dest.isDirectory()) {
				dest.delete();
			}
		}
	}
	// 対象のデータベースがなければ生成する
	void createDatabase() throws SqlDatabaseException {
		// Does nothing when a handle is already held, so repeated calls do not rerun CREATE
		// statements.
		if (databaseInstance == null) {
			// データベースを開く
			prepareDatabase();
			databaseInstance.setAutoCommit(false);
			try {
				createTables();
				databaseInstance.commit();
				// The delegate is attached only after the commit, so table creation does not set
				// databaseModified.
				databaseInstance.setDelegate(this);
			} catch (Throwable t) {
				// 例外が発生した場合は状態をリストアする。
				databaseInstance.rollback();
				throw new SqlDatabaseException(t);
			}
		}
	}
	// 対象のデータベースファイルの実体のハンドルを保持する
	void prepareDatabase() throws SqlDatabaseException {
		databaseInstance = SqlFactory.instance().createDatabase(databaseFilePath);
		// The delegate is cleared before open so that setup work is not reported to any previous
		// delegate.
		databaseInstance.setDelegate(null);
		databaseInstance.open();
	}

	// データベース内のテーブルを作成する
	void createTables() throws SqlDatabaseException {
		// 登録済みのCREATE文からテーブル群を生成する
		for (String tableName : tableNames) {
			// Statements run in tableNames order and, within a table, in their registered order.
			List<String> createSqls = tableNameToCreateSqls.get(tableName);
			for (String createSql : createSqls) {
				databaseInstance.executeUpdate(createSql);
			}
		}
	}

	// SELECT COUNT文を生成する
	String generateSelectCountSqlForTableName(String tableName) {
		// The table name is inserted as given; for table notes this yields "SELECT count(*) FROM
		// notes".
		return String.format(Locale.US, "SELECT count(*) FROM %s", tableName);
	}
	// SELECT文を生成する
	String generateSelectAllSqlForTableName(String tableName, List<SqlColumnInfo> columnInfos) {
		// For columns id and body of table notes this builds "SELECT id,body FROM notes"; with no
		// columns it returns null.
		StringBuilder sb = new StringBuilder();
		for (SqlColumnInfo columnInfo : columnInfos) {
			if (sb.length() > 0) { sb.append(","); }
			sb.append(columnInfo.getName());
		}
		String selectAllSql = null;
		if (sb.length() > 0) {
			sb.insert(0, "SELECT ");
			sb.append(String.format(Locale.US, " FROM %s", tableName));
			selectAllSql = sb.toString();
		} else {
			// 取得対象なし
		}
		return selectAllSql;
	}
	// INSERT文を生成する
	String generateInsertSqlForTableName(String tableName, List<SqlColumnInfo> columnInfos) {
		// For columns id and body of table notes this builds "INSERT INTO notes (id,body) VALUES
		// (?,?)", with one placeholder per column in columnInfos order.
		StringBuilder sb = new StringBuilder();
		for (int col = 0, lastCol = columnInfos.size(); col < lastCol; col++) {
			SqlColumnInfo columnInfo = columnInfos.get(col);
			if (col > 0) { sb.append(","); }
			sb.append(columnInfo.getName());
		}
		sb.insert(0, String.format(Locale.US, "INSERT INTO %s (", tableName));
		sb.append(") VALUES (");
		for (int col = 0, lastCol = columnInfos.size(); col < lastCol; col++) {
			if (col > 0) { sb.append(","); }
			sb.append("?");
		}
		sb.append(")");
		return sb.toString();
	}

	// SELECT COUNT(*)結果を取得する
	void selectAggregateWithAction(SqlSelectAggregateAction action, String statement, Object... parameters) throws SqlDatabaseException {
		SqlPreparedStatement preparedStatement = null;
		SqlResultSet resultSet = null;
		try {
			preparedStatement = databaseInstance.prepareStatement(statement);
			resultSet = preparedStatement.executeQuery(parameters);
			// Stays 0 when the query returns no row; the action is called exactly once either way.
			long count = 0;
			if (resultSet.next()) {
				// 件数を取得
				count = resultSet.getLong(1);
			}
			if (action != null) { action.doAction(count); }
		} finally {
			// The result set is closed before its statement, even when the query or the action
			// throws.
			if (resultSet != null) { resultSet.close(); }
			if (preparedStatement != null) { preparedStatement.close(); }
		}
	}
	// SELECT結果を取得する
	void selectWithAction(SqlSelectAction action, String statement, Object... parameters) throws SqlDatabaseException {
		SqlPreparedStatement preparedStatement = null;
		SqlResultSet resultSet = null;
		try {
			preparedStatement = databaseInstance.prepareStatement(statement);
			resultSet = preparedStatement.executeQuery(parameters);
			// The action is called once per row, with the result set positioned on that row.
			while(resultSet.next()) {
				if (action != null) { action.doAction(resultSet); }
			}
		} finally {
			if (resultSet != null) { resultSet.close(); }
			if (preparedStatement != null) { preparedStatement.close(); }
		}
	}
	// INSERT文をレコード件数分実行する
	void insertWithAction(SqlInsertAction action, String statement, long rowcount) throws SqlDatabaseException {
		SqlPreparedStatement preparedStatement = null;
		try {
			preparedStatement = databaseInstance.prepareStatement(statement);
			// The index is passed to the action; with a null action nothing is inserted, and each
			// returned array is bound to the same prepared statement.
			for (int index = 0; index < rowcount; index++) {
				if (action != null) {
					Object[] parameters = action.doAction(index);
					preparedStatement.executeUpdate(parameters);
				}
			}
		} finally {
			if (preparedStatement != null) { preparedStatement.close(); }
		}
	}

	//
	// XML convert/parse methods
	//
	Element generateTablesElement(Document doc, CvDirectoryConvertContext context) throws SqlDatabaseException {
		// tables
		Element tablesElement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_TABLES);
		// The registration order of tables is kept in the XML, and readFrom replays them in
		// document order.
		for (String tableName : tableNames) {
			Element tableElement = generateTableElement(doc, context, tableName);
			tablesElement.appendChild(tableElement);
		}
		return tablesElement;
	}
	void parseTablesElement(Element tablesElement, CvDirectoryConvertContext context) throws SqlDatabaseException {
		// tables
		NodeList childNodes = tablesElement.getChildNodes();
		// Children that are not table elements in this namespace, such as whitespace text nodes,
		// are skipped.
		for (int idx = 0, last = childNodes.getLength(); idx < last; idx++) {
			Node childNode = childNodes.item(idx);
			if (SQL_CV_ELEMENT_TABLE.equals(childNode.getLocalName()) && SQL_CV_NAMESPACE_URI.equals(childNode.getNamespaceURI())) {
				// table
				parseTableElement((Element)childNode, context);
			}
		}
	}
	Element generateTableElement(Document doc, CvDirectoryConvertContext context, String tableName) throws SqlDatabaseException {
		// table
		List<SqlColumnInfo> columnInfos = databaseInstance.getColumnInfos(tableName);
		// table
		Element table = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_TABLE);
		// The name attribute has no namespace, matching the getAttributeNS(null, ...) lookup on
		// read.
		table.setAttributeNS(null, SQL_CV_ATTRIBUTE_NAME, tableName);
		// creates
		Element creates = generateCreatesElement(doc, context, tableName);
		table.appendChild(creates);
		// columnInfos
		Element columnInfosElement = generateColumnInfosElement(doc, context, columnInfos);
		table.appendChild(columnInfosElement);
		// rows
		Element rowsElement = generateRowsElement(doc, context, tableName, columnInfos);
		table.appendChild(rowsElement);
		return table;
	}
	void parseTableElement(Element tableElement, CvDirectoryConvertContext context) throws SqlDatabaseException {
		// table
		String tableName = tableElement.getAttributeNS(null, SQL_CV_ATTRIBUTE_NAME);
		// DOM returns an empty string for a missing attribute, so both null and empty are
		// rejected.
		if (tableName == null || tableName.length() <= 0) {
			throw new CmException("SQLDB0009", "failed to read table name");
		}
		// creates
		NodeList childNodes = tableElement.getChildNodes();
		for (int idx = 0, last = childNodes.getLength(); idx < last; idx++) {
			Node childNode = childNodes.item(idx);
			// Only the first creates element is used; its statements run while it is parsed,
			// before rows are inserted.
			if (SQL_CV_ELEMENT_CREATES.equals(childNode.getLocalName()) && SQL_CV_NAMESPACE_URI.equals(childNode.getNamespaceURI())) {
				// creates
				List<String> createSqls = parseCreatesElement((Element)childNode, context, tableName);
				// table creationsの登録（新規）
				registTableName(tableName, createSqls);
				break;
			}
		}
		// columnInfos
		List<SqlColumnInfo> columnInfos = null;
		childNodes = tableElement.getChildNodes();
		for (int idx = 0, last = childNodes.getLength(); idx < last; idx++) {
			Node childNode = childNodes.item(idx);
			if (SQL_CV_ELEMENT_COLUMN_INFOS.equals(childNode.getLocalName()) && SQL_CV_NAMESPACE_URI.equals(childNode.getNamespaceURI())) {
				// columnInfos
				columnInfos = parseColumnInfosElement((Element)childNode, context);
				break;
			}
		}
		// At least one column info is required, since the INSERT statement is built from them.
		if (columnInfos == null || columnInfos.size() <= 0) {
			throw new CmException("SQLDB0010", "failed to read xml: empty column informations");
		}
		// rows
		childNodes = tableElement.getChildNodes();
		for (int idx = 0, last = childNodes.getLength(); idx < last; idx++) {
			Node childNode = childNodes.item(idx);
			// Only the first rows element is read; a table without one gets no rows.
			if (SQL_CV_ELEMENT_ROWS.equals(childNode.getLocalName()) && SQL_CV_NAMESPACE_URI.equals(childNode.getNamespaceURI())) {
				// rows
				parseRowsElement((Element)childNode, context, tableName, columnInfos);
				break;
			}
		}
	}
	Element generateCreatesElement(Document doc, CvDirectoryConvertContext context, String tableName) {
		// creates
		Element creates = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_CREATES);
		// A table with no registered list produces an empty creates element.
		List<String> createSqls = tableNameToCreateSqls.get(tableName);
		if (createSqls != null) {
			for (String createSql : createSqls) {
				Element statement = generateStatementElement(doc, context, createSql);
				creates.appendChild(statement);
			}
		}
		return creates;
	}
	List<String> parseCreatesElement(Element creates, CvDirectoryConvertContext context, String tableName) throws SqlDatabaseException {
		List<String> createSqls = new ArrayList<String>();
		// creates
		NodeList childNodes = creates.getChildNodes();
		for (int idx = 0, last = childNodes.getLength(); idx < last; idx++) {
			Node childNode = childNodes.item(idx);
			if (SQL_CV_ELEMENT_STATEMENT.equals(childNode.getLocalName()) && SQL_CV_NAMESPACE_URI.equals(childNode.getNamespaceURI())) {
				// statement
				String statement = parseStatementElement((Element)childNode, context);
				// Each statement runs before it is recorded; a failure aborts readFrom, which
				// rolls back.
				databaseInstance.executeUpdate(statement);
				createSqls.add(statement);
			}
		}
		return createSqls;
	}
	Element generateStatementElement(Document doc, CvDirectoryConvertContext context, String createSql) {
		// statement
		Element statement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_STATEMENT);
		// The SQL is stored as a text node, so special characters are escaped when the document is
		// serialized.
		Text sqlText = doc.createTextNode(createSql);
		statement.appendChild(sqlText);
		return statement;
	}
	String parseStatementElement(Element statement, CvDirectoryConvertContext context) {
		// statement
		String statementSql = statement.getTextContent();
		if (statementSql == null || statementSql.length() <= 0) {
			throw new CmException("SQLDB0011", "failed to read xml: empty statement value");
		}
		return statementSql;
	}

	Element generateColumnInfosElement(Document doc, CvDirectoryConvertContext context, List<SqlColumnInfo> columnInfos) {
		// columnInfos
		Element columnInfosElement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_COLUMN_INFOS);
		if (columnInfos != null) {
			// Column order in the XML follows the live column infos, which parseRowElement relies
			// on to match values by position.
			for (int idx = 0, last = columnInfos.size(); idx < last; idx++) {
				SqlColumnInfo columnInfo = columnInfos.get(idx);
				Element columnInfoElement = generateColumnInfoElement(doc, context, columnInfo, idx);
				columnInfosElement.appendChild(columnInfoElement);
			}
		}
		return columnInfosElement;
	}
	List<SqlColumnInfo> parseColumnInfosElement(Element columnInfosElement, CvDirectoryConvertContext context) {
		List<SqlColumnInfo> columnInfos = new ArrayList<SqlColumnInfo>();
		// columnInfos 
		NodeList childNodes = columnInfosElement.getChildNodes();
		for (int idx = 0, last = childNodes.getLength(); idx < last; idx++) {
			Node childNode = childNodes.item(idx);
			if (SQL_CV_ELEMENT_COLUMN_INFO.equals(childNode.getLocalName()) && SQL_CV_NAMESPACE_URI.equals(childNode.getNamespaceURI())) {
				// columnInfo
				SqlColumnInfo columnInfo = parseColumnInfoElement((Element)childNode, context);
				columnInfos.add(columnInfo);
			}
		}
		return columnInfos;
	}
	Element generateColumnInfoElement(Document doc, CvDirectoryConvertContext context, SqlColumnInfo columnInfo, int index) {
		// columnInfo
		Element columnInfoElement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_COLUMN_INFO);
		columnInfoElement.setAttributeNS(null, SQL_CV_ATTRIBUTE_NAME, columnInfo.getName());
		// The type is stored as the decimal form of its numeric value, which
		// parseColumnInfoElement reads back with Integer.parseInt.
		columnInfoElement.setAttributeNS(null, SQL_CV_ATTRIBUTE_TYPE, String.format(Locale.US, "%d", columnInfo.getType().getValue()));
		return columnInfoElement;
	}
	SqlColumnInfo parseColumnInfoElement(Element columnInfoElement, CvDirectoryConvertContext context) {
		// columnInfo
		String columnName = columnInfoElement.getAttributeNS(null, SQL_CV_ATTRIBUTE_NAME);
		if (columnName == null || columnName.length() <= 0) {
			throw new CmException("SQLDB0012", "failed to read xml: empty name value");
		}
		String columnTypeString = columnInfoElement.getAttributeNS(null, SQL_CV_ATTRIBUTE_TYPE);
		if (columnTypeString == null || columnTypeString.length() <= 0) {
			throw new CmException("SQLDB0013", "failed to read xml: empty type value");
		}
		// A non-numeric type throws NumberFormatException, which readFrom catches and rewraps as
		// SQLDB0008.
		SqlColumnType columnType = SqlColumnType.enumOf(Integer.parseInt(columnTypeString));
		return new SqlColumnInfoImpl(columnName, columnType);
	}

	Element generateRowsElement(final Document doc, CvDirectoryConvertContext context, String tableName, final List<SqlColumnInfo> columnInfos) throws SqlDatabaseException {
		// rows
		final Element rowsElement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_ROWS);
		String sql = generateSelectAllSqlForTableName(tableName, columnInfos);
		// An AtomicInteger serves as a mutable counter that the anonymous callback can update.
		final AtomicInteger rowCount = new AtomicInteger(0);
		selectWithAction(new SqlSelectAction() {
			@Override
			public void doAction(SqlResultSet resultSet) throws SqlDatabaseException {
				// row
				Element rowElement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_ROW);
				// column
				if (columnInfos != null) {
					for (int col = 0, lastCol = columnInfos.size(); col < lastCol; col++) {
						SqlColumnInfo columnInfo = columnInfos.get(col);
						Element columnElement = doc.createElementNS(SQL_CV_NAMESPACE_URI, SQL_CV_ELEMENT_COLUMN);
						
						SqlColumnType columnType = columnInfo.getType();
						// The actual value type is checked for every column, not only ANY ones, so
						// NULL values are detected in typed columns too.
						SqlColumnType valueType = resultSet.type(col + 1);
						
						if (columnType == SqlColumnType.SQL_COLUMN_TYPE_ANY) {
							// ANYカラムの場合は動的にカラムの型を判断する。
							columnType = valueType;
							// Only ANY columns carry a type attribute, which parseRowElement needs
							// to pick the value's type.
							columnElement.setAttributeNS(null, SQL_CV_ATTRIBUTE_TYPE, String.format(Locale.US, "%d", columnType.getValue()));
						}
						if (valueType == SqlColumnType.SQL_COLUMN_TYPE_NULL) {
							columnType = SqlColumnType.SQL_COLUMN_TYPE_NULL;
							// A NULL value gets null="yes" and no text; for example, an ANY column
							// holding NULL carries both the NULL type value and null="yes".
							columnElement.setAttributeNS(null, SQL_CV_ATTRIBUTE_NULL, "yes");
						}
						
						switch (columnType) {
						case SQL_COLUMN_TYPE_INTEGER:
							columnElement.appendChild(doc.createTextNode(String.valueOf(resultSet.getLong(col + 1))));
							break;
						case SQL_COLUMN_TYPE_REAL:
							columnElement.appendChild(doc.createTextNode(String.valueOf(resultSet.getDouble(col + 1))));
							break;
						case SQL_COLUMN_TYPE_TEXT:
							columnElement.appendChild(doc.createTextNode(String.valueOf(resultSet.getString(col + 1))));
							break;
						case SQL_COLUMN_TYPE_BLOB:
							// Blob bytes are Base64 text without line breaks, so the column
							// element holds them on one line.
							columnElement.appendChild(doc.createTextNode(Base64.encodeToString(resultSet.getBlob(col + 1), Base64.NO_WRAP)));
							break;
						case SQL_COLUMN_TYPE_ANY:
						default:
							break;
						}
						rowElement.appendChild(columnElement);
					}
				}
				rowsElement.appendChild(rowElement);
				rowCount.addAndGet(1);
			}
		}, sql);
		// The count is set after every row has been appended, so it equals the number of row
		// elements.
		rowsElement.setAttributeNS(null, SQL_CV_ATTRIBUTE_COUNT, String.valueOf(rowCount.get()));
		return rowsElement;
	}
	void parseRowsElement(Element rowsElement, CvDirectoryConvertContext context, String tableName, final List<SqlColumnInfo> columnInfos) throws SqlDatabaseException {
		// rows
		String rowCountString = rowsElement.getAttributeNS(null, SQL_CV_ATTRIBUTE_COUNT);
		// The count attribute is required, and parseRowsElement checks it against the row elements
		// it finds.
		if (rowCountString == null || rowCountString.length() <= 0) {
			throw new CmException("SQLDB0014", "failed to read xml: empty count value");
		}
		String insertSql = generateInsertSqlForTableName(tableName, columnInfos);
		SqlPreparedStatement stmt = null;
		int rowCount = 0;

		// Prepared before the try, so a failure here leaves no statement to close.
		stmt = databaseInstance.prepareStatement(insertSql);

		try {
			// row
			rowCount = Integer.parseInt(rowCountString);
			NodeList childNodes = rowsElement.getChildNodes();
			int rows = 0;
			for (int idx = 0, last = childNodes.getLength(); idx < last; idx++) {
				Node childNode = childNodes.item(idx);
				if (SQL_CV_ELEMENT_ROW.equals(childNode.getLocalName()) && SQL_CV_NAMESPACE_URI.equals(childNode.getNamespaceURI())) {
					Object[] parameters = parseRowElement((Element)childNode, context, columnInfos);
					// Rows are inserted as they are parsed; if the count then mismatches,
					// readFrom's rollback discards them.
					stmt.executeUpdate(parameters);
					rows++;
				}
			}
			if (rowCount != rows) {
				throw new CmException("SQLDB0015", String.format(Locale.US, "failed to read xml: invalid count value: rowCount=%d, rowElements.count=%d", rowCount, rows));
			}
		} finally {
			if (stmt != null) { stmt.close(); }
		}
	}
	Object[] parseRowElement(Element rowElement, CvDirectoryConvertContext context, final List<SqlColumnInfo> columnInfos) {
		List<Object> columns = new ArrayList<Object>();
		// column
		NodeList childNodes = rowElement.getChildNodes();
		
		// ANYに対応するためのカウンタ
		int columnInfoIndex = 0;
		
		for (int idx = 0, last = childNodes.getLength(); idx < last; idx++) {
			Node childNode = childNodes.item(idx);
			if (SQL_CV_ELEMENT_COLUMN.equals(childNode.getLocalName()) && SQL_CV_NAMESPACE_URI.equals(childNode.getNamespaceURI())) {
				Element columnElement = (Element) childNode;

				SqlColumnInfo columnInfo = columnInfos.get(columnInfoIndex);
				SqlColumnType columnType = columnInfo.getType();
				if (columnType == SqlColumnType.SQL_COLUMN_TYPE_ANY) {
					// ANYカラムの場合は動的にカラムの型を判断する。
					columnType= SqlColumnType.enumOf(Integer.parseInt(columnElement.getAttributeNS(null, SQL_CV_ATTRIBUTE_TYPE)));
				}
				
				// The null attribute wins over any type, so the value falls through to the default
				// branch and binds as null.
				if(columnElement.hasAttributeNS(null, SQL_CV_ATTRIBUTE_NULL)) {
					columnType = SqlColumnType.SQL_COLUMN_TYPE_NULL;	// null属性を持つカラムに対し、明示的に NULLを設定する
				}
				switch (columnType) {
				case SQL_COLUMN_TYPE_INTEGER:
					// Integer and real text is parsed back with Long.valueOf and Double.valueOf;
					// malformed text throws and aborts readFrom.
					columns.add(Long.valueOf(columnElement.getTextContent()));
					break;
				case SQL_COLUMN_TYPE_REAL:
					columns.add(Double.valueOf(columnElement.getTextContent()));
					break;
				case SQL_COLUMN_TYPE_TEXT:
					columns.add(columnElement.getTextContent());
					break;
				case SQL_COLUMN_TYPE_BLOB:
					// Base64.DEFAULT decoding accepts the single-line NO_WRAP output written by
					// generateRowsElement.
					columns.add(Base64.decode(columnElement.getTextContent(), Base64.DEFAULT));
					break;
				case SQL_COLUMN_TYPE_ANY:
				default:
					columns.add(null);
					break;
				}
				columnInfoIndex++;
			}
		}
		return columns.toArray(new Object[columns.size()]);
	}


}
