/*
 * TaggedDriveComponent: the native side of com.zenvitec.td.manager.TdTaggedDriveDAO over SQLite 3.
 *
 * A DAO is a TdDao struct whose address is kept in the Java field pNativeDao. The default DAO is a
 * static struct that follows the process-wide default database path; createNewDAO builds one bound
 * to its own file. Each search* call prepares one statement that hasMoreNext()/next() then walk;
 * next() fills the DAO's shared record map (getRecordContainer) with the non-NULL columns of the
 * row, as text. Values always go to SQLite as bound parameters, text as UTF-16.
 *
 * Folder model (tables named in TdConstants): a folder /A/B/ has the AND conditions {A, B} (the tags
 * of its path) and one NOT condition per child folder tag. A document is in the folder when it has
 * every AND tag and none of the NOT tags; "recursive" ignores the NOT conditions.
 *
 * Errors raise RuntimeException with a message starting "TdTaggedDriveDAO::", the prefix the
 * Java callers test for.
 *
 * Threads: each call that touches a DAO's database, statement or path holds g_lock (recursive, as
 * calls nest), so the UI thread and a sync thread on the shared DAO take turns. A close or a new
 * search finalizes the statement and leaves it NULL, which hasMoreNext()/next() read as the end.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sqlite3.h>

#include "com_zenvitec_td_manager_TdTaggedDriveDAO.h"

#define TDFN(ret, name) JNIEXPORT ret JNICALL Java_com_zenvitec_td_manager_TdTaggedDriveDAO_##name

typedef struct TdDao {
	char *path;            /* own database file; NULL: the default path */
	sqlite3 *db;
	sqlite3_stmt *cursor;  /* statement of the last search */
	int cursorState;       /* 0: step needed, 1: row ready, 2: done */
} TdDao;

/* One text value for a parameter; s == NULL binds NULL. */
typedef struct TdVal {
	jchar *s;
	jsize n;
} TdVal;

static TdDao g_defaultDao;
static char *g_defaultPath;
static pthread_mutex_t g_lock;        /* recursive; see "Threads" above */

static jfieldID  g_daoField;          /* long pNativeDao */
static jmethodID g_recordContainer;   /* HashMap getRecordContainer() */
static jclass    g_hashMapClass;
static jmethodID g_hashMapCtor;
static jmethodID g_hashMapGet;
static jmethodID g_hashMapPut;
static jclass    g_runtimeException;

static const char *const COLS_TAGDEF[] = { "TAGNAME", "DISPLAYNAME", "COLOR", "TAGORDER", "UPDATE_FLG", "LASTUPDATE", "LASTSYNCEDREVISION" };
static const char *const COLS_TAGORDER[] = { "TAGORDER", "UPDATE_FLG", "LASTUPDATE", "LASTSYNCEDREVISION" };
static const char *const COLS_FOLDERDEF[] = { "ABSPATH", "PARENTPATH", "TAGNAME", "FOLDERORDER", "UPDATE_FLG", "LASTUPDATE", "LASTSYNCEDREVISION" };
static const char *const COLS_FOLDERPROPERTY[] = { "ABSPATH", "CHILDRENORDER", "UPDATE_FLG", "LASTUPDATE" };
static const char *const COLS_CONDITION[] = { "ABSPATH", "TAGNAME", "UPDATE_FLG", "LASTUPDATE" };
static const char *const COLS_DOCDEF[] = { "DOCID", "UPDATE_FLG", "LASTUPDATE" };
static const char *const COLS_TAG2DOC[] = { "DOCID", "TAGNAME", "UPDATE_FLG", "LASTUPDATE" };
static const char *const COLS_MASTER[] = { "CODE", "VALUE", "LASTUPDATE" };

#define COUNT(a) ((int)(sizeof(a) / sizeof((a)[0])))

/* ------------------------------------------------------------------------- */
/* helpers */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass cls;
	pthread_mutexattr_t attr;

	(void)reserved;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
	cls = (*env)->FindClass(env, "com/zenvitec/td/manager/TdTaggedDriveDAO");
	if (cls == NULL) {
		return JNI_ERR;
	}
	g_daoField = (*env)->GetFieldID(env, cls, "pNativeDao", "J");
	g_recordContainer = (*env)->GetMethodID(env, cls, "getRecordContainer", "()Ljava/util/HashMap;");
	cls = (*env)->FindClass(env, "java/util/HashMap");
	if (g_daoField == NULL || g_recordContainer == NULL || cls == NULL) {
		return JNI_ERR;
	}
	g_hashMapClass = (jclass)(*env)->NewGlobalRef(env, cls);
	g_hashMapCtor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	g_hashMapGet = (*env)->GetMethodID(env, cls, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	g_hashMapPut = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	cls = (*env)->FindClass(env, "java/lang/RuntimeException");
	if (g_hashMapCtor == NULL || g_hashMapGet == NULL || g_hashMapPut == NULL || cls == NULL) {
		return JNI_ERR;
	}
	g_runtimeException = (jclass)(*env)->NewGlobalRef(env, cls);
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&g_lock, &attr);
	pthread_mutexattr_destroy(&attr);
	return JNI_VERSION_1_6;
}

/* Throws RuntimeException("TdTaggedDriveDAO::<fn>: <message>"), unless one is pending. */
static void throwTd(JNIEnv *env, const char *fn, const char *message)
{
	char buf[512];

	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	snprintf(buf, sizeof(buf), "TdTaggedDriveDAO::%s: %s", fn, message != NULL ? message : "");
	(*env)->ThrowNew(env, g_runtimeException, buf);
}

static TdDao *daoOf(JNIEnv *env, jobject self)
{
	return (TdDao *)(intptr_t)(*env)->GetLongField(env, self, g_daoField);
}

/* The open database of the DAO, or NULL with an exception thrown. */
static sqlite3 *dbOf(JNIEnv *env, jobject self, const char *fn)
{
	TdDao *d = daoOf(env, self);

	if (d == NULL || d->db == NULL) {
		throwTd(env, fn, "database is not open");
		return NULL;
	}
	return d->db;
}

static void finalizeCursor(TdDao *d)
{
	if (d->cursor != NULL) {
		sqlite3_finalize(d->cursor);
		d->cursor = NULL;
	}
	d->cursorState = 2;
}

static char *copyUtf(JNIEnv *env, jstring s)
{
	const char *chars;
	char *ret;

	if (s == NULL) {
		return NULL;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL) {
		return NULL;
	}
	ret = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return ret;
}

/* Copies a Java string into v; NULL stays NULL. Returns -1 when out of memory. */
static int valOfString(JNIEnv *env, jstring s, TdVal *v)
{
	v->s = NULL;
	v->n = 0;
	if (s == NULL) {
		return 0;
	}
	v->n = (*env)->GetStringLength(env, s);
	v->s = (jchar *)malloc(sizeof(jchar) * (size_t)(v->n + 1));
	if (v->s == NULL) {
		throwTd(env, "valOfString", "out of memory");
		return -1;
	}
	(*env)->GetStringRegion(env, s, 0, v->n, v->s);
	return 0;
}

/* The map's value for key (NULL when absent or null). *present tells whether the key is there. */
static int valOfMap(JNIEnv *env, jobject map, const char *key, TdVal *v, int *present)
{
	jstring jkey;
	jobject value;
	int ret;

	v->s = NULL;
	v->n = 0;
	if (present != NULL) {
		*present = 0;
	}
	if (map == NULL) {
		return 0;
	}
	jkey = (*env)->NewStringUTF(env, key);
	if (jkey == NULL) {
		return -1;
	}
	value = (*env)->CallObjectMethod(env, map, g_hashMapGet, jkey);
	(*env)->DeleteLocalRef(env, jkey);
	if ((*env)->ExceptionCheck(env)) {
		return -1;
	}
	if (value == NULL) {
		return 0;
	}
	if (present != NULL) {
		*present = 1;
	}
	ret = valOfString(env, (jstring)value, v);
	(*env)->DeleteLocalRef(env, value);
	return ret;
}

static void valFree(TdVal *v, int n)
{
	int i;

	for (i = 0; i < n; i++) {
		free(v[i].s);
		v[i].s = NULL;
	}
}

/* Prepares sql and binds args to ?1..?n. NULL with an exception thrown on failure. */
static sqlite3_stmt *prepare(JNIEnv *env, sqlite3 *db, const char *fn, const char *sql,
		const TdVal *args, int nargs)
{
	sqlite3_stmt *stmt = NULL;
	int i, rc;

	if (sqlite3_prepare_v2(db, sql, -1, &stmt, NULL) != SQLITE_OK) {
		throwTd(env, fn, sqlite3_errmsg(db));
		return NULL;
	}
	for (i = 0; i < nargs; i++) {
		if (args[i].s == NULL) {
			rc = sqlite3_bind_null(stmt, i + 1);
		} else {
			rc = sqlite3_bind_text16(stmt, i + 1, args[i].s, (int)(args[i].n * sizeof(jchar)), SQLITE_TRANSIENT);
		}
		if (rc != SQLITE_OK) {
			throwTd(env, fn, sqlite3_errmsg(db));
			sqlite3_finalize(stmt);
			return NULL;
		}
	}
	return stmt;
}

/* Runs a statement that returns no rows. */
static void execArgs(JNIEnv *env, jobject self, const char *fn, const char *sql, const TdVal *args, int nargs)
{
	sqlite3 *db;
	sqlite3_stmt *stmt;
	int rc;

	pthread_mutex_lock(&g_lock);
	db = dbOf(env, self, fn);
	if (db == NULL) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	stmt = prepare(env, db, fn, sql, args, nargs);
	if (stmt == NULL) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
	}
	if (rc != SQLITE_DONE) {
		throwTd(env, fn, sqlite3_errmsg(db));
	}
	sqlite3_finalize(stmt);
	pthread_mutex_unlock(&g_lock);
}

/* First column of the first row as an int (0 without a row); -1 with an exception thrown. */
static int queryIntArgs(JNIEnv *env, jobject self, const char *fn, const char *sql, const TdVal *args, int nargs)
{
	sqlite3 *db;
	sqlite3_stmt *stmt;
	int rc, ret = 0;

	pthread_mutex_lock(&g_lock);
	db = dbOf(env, self, fn);
	if (db == NULL) {
		pthread_mutex_unlock(&g_lock);
		return -1;
	}
	stmt = prepare(env, db, fn, sql, args, nargs);
	if (stmt == NULL) {
		pthread_mutex_unlock(&g_lock);
		return -1;
	}
	rc = sqlite3_step(stmt);
	if (rc == SQLITE_ROW) {
		ret = sqlite3_column_int(stmt, 0);
	} else if (rc != SQLITE_DONE) {
		throwTd(env, fn, sqlite3_errmsg(db));
		ret = -1;
	}
	sqlite3_finalize(stmt);
	pthread_mutex_unlock(&g_lock);
	return ret;
}

/* Makes the statement the DAO's cursor. */
static void searchArgs(JNIEnv *env, jobject self, const char *fn, const char *sql, const TdVal *args, int nargs)
{
	TdDao *d = daoOf(env, self);
	sqlite3 *db;
	sqlite3_stmt *stmt;

	pthread_mutex_lock(&g_lock);
	db = dbOf(env, self, fn);
	if (db == NULL) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	finalizeCursor(d);
	stmt = prepare(env, db, fn, sql, args, nargs);
	if (stmt == NULL) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	d->cursor = stmt;
	d->cursorState = 0;
	pthread_mutex_unlock(&g_lock);
}

/* One and two string argument forms. */
static void exec0(JNIEnv *env, jobject self, const char *fn, const char *sql)
{
	execArgs(env, self, fn, sql, NULL, 0);
}

static void exec1(JNIEnv *env, jobject self, const char *fn, const char *sql, jstring a)
{
	TdVal v[1];

	if (valOfString(env, a, &v[0]) == 0) {
		execArgs(env, self, fn, sql, v, 1);
	}
	valFree(v, 1);
}

static void exec2(JNIEnv *env, jobject self, const char *fn, const char *sql, jstring a, jstring b)
{
	TdVal v[2] = { { NULL, 0 }, { NULL, 0 } };

	if (valOfString(env, a, &v[0]) == 0 && valOfString(env, b, &v[1]) == 0) {
		execArgs(env, self, fn, sql, v, 2);
	}
	valFree(v, 2);
}

static jboolean exists1(JNIEnv *env, jobject self, const char *fn, const char *sql, jstring a)
{
	TdVal v[1];
	int ret = -1;

	if (valOfString(env, a, &v[0]) == 0) {
		ret = queryIntArgs(env, self, fn, sql, v, 1);
	}
	valFree(v, 1);
	return ret > 0 ? JNI_TRUE : JNI_FALSE;
}

static jboolean exists2(JNIEnv *env, jobject self, const char *fn, const char *sql, jstring a, jstring b)
{
	TdVal v[2] = { { NULL, 0 }, { NULL, 0 } };
	int ret = -1;

	if (valOfString(env, a, &v[0]) == 0 && valOfString(env, b, &v[1]) == 0) {
		ret = queryIntArgs(env, self, fn, sql, v, 2);
	}
	valFree(v, 2);
	return ret > 0 ? JNI_TRUE : JNI_FALSE;
}

static void search0(JNIEnv *env, jobject self, const char *fn, const char *sql)
{
	searchArgs(env, self, fn, sql, NULL, 0);
}

static void search1(JNIEnv *env, jobject self, const char *fn, const char *sql, jstring a)
{
	TdVal v[1];

	if (valOfString(env, a, &v[0]) == 0) {
		searchArgs(env, self, fn, sql, v, 1);
	}
	valFree(v, 1);
}

static void searchFlag(JNIEnv *env, jobject self, const char *fn, const char *sql, jboolean flag)
{
	jchar c = flag ? '1' : '0';
	TdVal v[1];

	v[0].s = &c;
	v[0].n = 1;
	searchArgs(env, self, fn, sql, v, 1);
}

/*
 * Writes the map's values for the given columns:
 * "<verb> INTO table (cols present in the map) VALUES (...)". The column names are the constants
 * above; only the values come from the map.
 */
static void insertFromMap(JNIEnv *env, jobject self, const char *fn, const char *verb, const char *table,
		const char *const *cols, int ncols, jobject map)
{
	TdVal v[8];
	char sql[512], values[64];
	int i, n = 0, present;
	size_t len;

	memset(v, 0, sizeof(v));
	snprintf(sql, sizeof(sql), "%s INTO %s (", verb, table);
	values[0] = '\0';
	for (i = 0; i < ncols; i++) {
		if (valOfMap(env, map, cols[i], &v[n], &present) != 0) {
			valFree(v, n + 1);
			return;
		}
		if (!present) {
			continue;
		}
		len = strlen(sql);
		snprintf(sql + len, sizeof(sql) - len, "%s%s", n > 0 ? ", " : "", cols[i]);
		len = strlen(values);
		snprintf(values + len, sizeof(values) - len, "%s?", n > 0 ? ", " : "");
		n++;
	}
	if (n == 0) {
		throwTd(env, fn, "no column values");
		return;
	}
	len = strlen(sql);
	snprintf(sql + len, sizeof(sql) - len, ") VALUES (%s)", values);
	execArgs(env, self, fn, sql, v, n);
	valFree(v, n);
}

/*
 * "UPDATE table SET col = ? ... WHERE where": the first nAlways columns are always set (NULL when
 * the map lacks them), the rest only when the map has them. whereArgs follow the column values.
 */
static void updateFromMap(JNIEnv *env, jobject self, const char *fn, const char *table,
		const char *const *cols, int ncols, int nAlways, jobject map,
		const char *where, const TdVal *whereArgs, int nWhere)
{
	TdVal v[10];
	char sql[512];
	int i, n = 0, present;
	size_t len;

	memset(v, 0, sizeof(v));
	snprintf(sql, sizeof(sql), "UPDATE %s SET ", table);
	for (i = 0; i < ncols; i++) {
		if (valOfMap(env, map, cols[i], &v[n], &present) != 0) {
			valFree(v, n + 1);
			return;
		}
		if (!present && i >= nAlways) {
			continue;
		}
		len = strlen(sql);
		snprintf(sql + len, sizeof(sql) - len, "%s%s = ?%d", n > 0 ? ", " : "", cols[i], n + 1);
		n++;
	}
	if (n == 0) {
		return;
	}
	len = strlen(sql);
	snprintf(sql + len, sizeof(sql) - len, " WHERE %s", where);
	for (i = 0; i < nWhere; i++) {
		v[n + i] = whereArgs[i];
	}
	execArgs(env, self, fn, sql, v, n + nWhere);
	valFree(v, n);
}

/* A new HashMap of the current row's non-NULL columns, or the DAO's record container. */
static jobject rowToMap(JNIEnv *env, jobject self, sqlite3_stmt *stmt, int useContainer)
{
	jobject map;
	int i, ncols = sqlite3_column_count(stmt);

	if (useContainer) {
		map = (*env)->CallObjectMethod(env, self, g_recordContainer);
	} else {
		map = (*env)->NewObject(env, g_hashMapClass, g_hashMapCtor);
	}
	if (map == NULL || (*env)->ExceptionCheck(env)) {
		return NULL;
	}
	for (i = 0; i < ncols; i++) {
		const jchar *text;
		jstring key, value;
		jobject old;

		if (sqlite3_column_type(stmt, i) == SQLITE_NULL) {
			continue;
		}
		text = (const jchar *)sqlite3_column_text16(stmt, i);
		if (text == NULL) {
			continue;
		}
		key = (*env)->NewStringUTF(env, sqlite3_column_name(stmt, i));
		value = (*env)->NewString(env, text, sqlite3_column_bytes16(stmt, i) / (int)sizeof(jchar));
		if (key == NULL || value == NULL) {
			return NULL;
		}
		old = (*env)->CallObjectMethod(env, map, g_hashMapPut, key, value);
		(*env)->DeleteLocalRef(env, key);
		(*env)->DeleteLocalRef(env, value);
		if (old != NULL) {
			(*env)->DeleteLocalRef(env, old);
		}
		if ((*env)->ExceptionCheck(env)) {
			return NULL;
		}
	}
	return map;
}

/* The first row of a query as a new map, or NULL when there is none. */
static jobject queryMapArgs(JNIEnv *env, jobject self, const char *fn, const char *sql, const TdVal *args, int nargs)
{
	sqlite3 *db;
	sqlite3_stmt *stmt;
	jobject ret = NULL;
	int rc;

	pthread_mutex_lock(&g_lock);
	db = dbOf(env, self, fn);
	if (db == NULL) {
		pthread_mutex_unlock(&g_lock);
		return NULL;
	}
	stmt = prepare(env, db, fn, sql, args, nargs);
	if (stmt == NULL) {
		pthread_mutex_unlock(&g_lock);
		return NULL;
	}
	rc = sqlite3_step(stmt);
	if (rc == SQLITE_ROW) {
		ret = rowToMap(env, self, stmt, 0);
	} else if (rc != SQLITE_DONE) {
		throwTd(env, fn, sqlite3_errmsg(db));
	}
	sqlite3_finalize(stmt);
	pthread_mutex_unlock(&g_lock);
	return ret;
}

/* The decimal text of an int as a value (buf holds the characters). */
static void valOfInt(jint value, jchar *buf, size_t size, TdVal *v)
{
	char text[16];
	int i, n = snprintf(text, sizeof(text), "%d", (int)value);

	for (i = 0; i < n && (size_t)i < size; i++) {
		buf[i] = (jchar)text[i];
	}
	v->s = buf;
	v->n = i;
}

/* Condition for "ABSPATH starts with ?1". */
#define UNDER(col, p) "substr(" col ", 1, length(" p ")) = " p

/* Documents of the folder ?1: every AND tag and no NOT tag. */
#define SQL_DOCS_IN_FOLDER \
	"SELECT d.DOCID FROM M_DOCDEF d WHERE " \
	"NOT EXISTS (SELECT 1 FROM M_FOLDERCONDITION_AND a WHERE a.ABSPATH = ?1 AND NOT EXISTS " \
	"(SELECT 1 FROM T_TAG2DOC t WHERE t.DOCID = d.DOCID AND t.TAGNAME = a.TAGNAME)) " \
	"AND NOT EXISTS (SELECT 1 FROM M_FOLDERCONDITION_NOT n JOIN T_TAG2DOC t " \
	"ON t.TAGNAME = n.TAGNAME AND t.DOCID = d.DOCID WHERE n.ABSPATH = ?1)"

/* Documents of the folder ?1 and its whole subtree: every AND tag. */
#define SQL_DOCS_IN_TREE \
	"SELECT d.DOCID FROM M_DOCDEF d WHERE " \
	"NOT EXISTS (SELECT 1 FROM M_FOLDERCONDITION_AND a WHERE a.ABSPATH = ?1 AND NOT EXISTS " \
	"(SELECT 1 FROM T_TAG2DOC t WHERE t.DOCID = d.DOCID AND t.TAGNAME = a.TAGNAME))"

/* ------------------------------------------------------------------------- */
/* DAO life cycle, paths, transactions */

TDFN(jlong, createNewDAO)(JNIEnv *env, jobject self, jstring targetDbFile)
{
	TdDao *d = (TdDao *)calloc(1, sizeof(TdDao));

	(void)self;
	if (d == NULL) {
		throwTd(env, "createNewDAO", "out of memory");
		return 0;
	}
	d->path = copyUtf(env, targetDbFile);
	d->cursorState = 2;
	return (jlong)(intptr_t)d;
}

TDFN(jlong, getDefaultDAO)(JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return (jlong)(intptr_t)&g_defaultDao;
}

static int closeDao(TdDao *d)
{
	int rc = SQLITE_OK;

	finalizeCursor(d);
	if (d->db != NULL) {
		rc = sqlite3_close_v2(d->db);
		d->db = NULL;
	}
	return rc;
}

TDFN(void, deleteNativeDAO)(JNIEnv *env, jobject self)
{
	TdDao *d = daoOf(env, self);

	if (d == NULL || d == &g_defaultDao) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	closeDao(d);
	free(d->path);
	free(d);
	pthread_mutex_unlock(&g_lock);
}

TDFN(void, setDefaultDbFilePath)(JNIEnv *env, jclass clazz, jstring path)
{
	(void)clazz;
	pthread_mutex_lock(&g_lock);
	free(g_defaultPath);
	g_defaultPath = copyUtf(env, path);
	/* The default DAO follows the default path from now on. */
	free(g_defaultDao.path);
	g_defaultDao.path = NULL;
	pthread_mutex_unlock(&g_lock);
}

TDFN(jstring, getDefaultDbFilePath)(JNIEnv *env, jclass clazz)
{
	jstring ret;

	(void)clazz;
	pthread_mutex_lock(&g_lock);
	ret = g_defaultPath != NULL ? (*env)->NewStringUTF(env, g_defaultPath) : NULL;
	pthread_mutex_unlock(&g_lock);
	return ret;
}

TDFN(void, setDbFilePath)(JNIEnv *env, jobject self, jstring path)
{
	TdDao *d = daoOf(env, self);

	if (d == NULL) {
		return;
	}
	pthread_mutex_lock(&g_lock);
	free(d->path);
	d->path = copyUtf(env, path);
	pthread_mutex_unlock(&g_lock);
}

TDFN(void, openDB)(JNIEnv *env, jobject self)
{
	TdDao *d = daoOf(env, self);
	const char *path;
	sqlite3 *db = NULL;

	if (d == NULL) {
		throwTd(env, "openDB", "no native DAO");
		return;
	}
	pthread_mutex_lock(&g_lock);
	if (d->db != NULL) {
		pthread_mutex_unlock(&g_lock);
		return;
	}
	path = d->path != NULL ? d->path : g_defaultPath;
	if (path == NULL || path[0] == '\0') {
		throwTd(env, "openDB", "no database path");
		pthread_mutex_unlock(&g_lock);
		return;
	}
	if (sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_FULLMUTEX, NULL) != SQLITE_OK) {
		throwTd(env, "openDB", db != NULL ? sqlite3_errmsg(db) : "cannot open database");
		sqlite3_close_v2(db);
		pthread_mutex_unlock(&g_lock);
		return;
	}
	sqlite3_busy_timeout(db, 5000);
	d->db = db;
	d->cursorState = 2;
	pthread_mutex_unlock(&g_lock);
}

TDFN(void, closeDB)(JNIEnv *env, jobject self)
{
	TdDao *d = daoOf(env, self);

	pthread_mutex_lock(&g_lock);
	if (d != NULL && closeDao(d) != SQLITE_OK) {
		throwTd(env, "closeDB", "close failed");
	}
	pthread_mutex_unlock(&g_lock);
}

TDFN(void, closeDBQuietly)(JNIEnv *env, jobject self)
{
	TdDao *d = daoOf(env, self);

	pthread_mutex_lock(&g_lock);
	if (d != NULL) {
		closeDao(d);
	}
	pthread_mutex_unlock(&g_lock);
}

TDFN(jboolean, isOpenDB)(JNIEnv *env, jobject self)
{
	TdDao *d = daoOf(env, self);
	jboolean ret;

	pthread_mutex_lock(&g_lock);
	ret = (d != NULL && d->db != NULL) ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&g_lock);
	return ret;
}

/* BEGIN outside a transaction; inside one the outer transaction goes on. */
TDFN(void, beginTransaction)(JNIEnv *env, jobject self)
{
	sqlite3 *db;

	pthread_mutex_lock(&g_lock);
	db = dbOf(env, self, "beginTransaction");
	if (db != NULL && sqlite3_get_autocommit(db)) {
		exec0(env, self, "beginTransaction", "BEGIN");
	}
	pthread_mutex_unlock(&g_lock);
}

/* COMMIT and ROLLBACK do nothing when no transaction is open. */
TDFN(void, commit)(JNIEnv *env, jobject self)
{
	sqlite3 *db;

	pthread_mutex_lock(&g_lock);
	db = dbOf(env, self, "commit");
	if (db != NULL && !sqlite3_get_autocommit(db)) {
		exec0(env, self, "commit", "COMMIT");
	}
	pthread_mutex_unlock(&g_lock);
}

TDFN(void, rollback)(JNIEnv *env, jobject self)
{
	TdDao *d = daoOf(env, self);
	sqlite3 *db;

	pthread_mutex_lock(&g_lock);
	db = dbOf(env, self, "rollback");
	if (db != NULL && !sqlite3_get_autocommit(db)) {
		finalizeCursor(d);
		exec0(env, self, "rollback", "ROLLBACK");
	}
	pthread_mutex_unlock(&g_lock);
}

/* ------------------------------------------------------------------------- */
/* cursor */

TDFN(jboolean, hasMoreNext)(JNIEnv *env, jobject self)
{
	TdDao *d = daoOf(env, self);
	jboolean ret;
	int rc;

	pthread_mutex_lock(&g_lock);
	if (d == NULL || d->cursor == NULL) {
		pthread_mutex_unlock(&g_lock);
		return JNI_FALSE;
	}
	if (d->cursorState == 0) {
		rc = sqlite3_step(d->cursor);
		if (rc == SQLITE_ROW) {
			d->cursorState = 1;
		} else {
			if (rc != SQLITE_DONE) {
				throwTd(env, "hasMoreNext", sqlite3_errmsg(d->db));
			}
			finalizeCursor(d);
		}
	}
	ret = d->cursorState == 1 ? JNI_TRUE : JNI_FALSE;
	pthread_mutex_unlock(&g_lock);
	return ret;
}

TDFN(jobject, next)(JNIEnv *env, jobject self)
{
	TdDao *d = daoOf(env, self);
	jobject ret;

	pthread_mutex_lock(&g_lock);
	if (!Java_com_zenvitec_td_manager_TdTaggedDriveDAO_hasMoreNext(env, self)) {
		pthread_mutex_unlock(&g_lock);
		return NULL;
	}
	d->cursorState = 0;
	ret = rowToMap(env, self, d->cursor, 1);
	pthread_mutex_unlock(&g_lock);
	return ret;
}

TDFN(void, searchTableInfo)(JNIEnv *env, jobject self, jstring tableName)
{
	search1(env, self, "searchTableInfo", "SELECT name, type FROM pragma_table_info(?1)", tableName);
}

/* ------------------------------------------------------------------------- */
/* M_DOCDEF, T_TAG2DOC */

TDFN(void, addDocument)(JNIEnv *env, jobject self, jobject kvTable)
{
	insertFromMap(env, self, "addDocument", "INSERT OR REPLACE", "M_DOCDEF", COLS_DOCDEF, COUNT(COLS_DOCDEF), kvTable);
}

TDFN(void, removeDocument)(JNIEnv *env, jobject self, jstring docId)
{
	exec1(env, self, "removeDocument", "DELETE FROM M_DOCDEF WHERE DOCID = ?1", docId);
}

TDFN(jboolean, existsDocument)(JNIEnv *env, jobject self, jstring docId)
{
	return exists1(env, self, "existsDocument", "SELECT COUNT(*) FROM M_DOCDEF WHERE DOCID = ?1", docId);
}

TDFN(void, searchDocumentAll)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchDocumentAll", "SELECT * FROM M_DOCDEF ORDER BY DOCID");
}

TDFN(void, resetSyncDataForDocumentDef)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForDocumentDef", "UPDATE M_DOCDEF SET UPDATE_FLG = 1");
}

TDFN(void, addDocumentTag)(JNIEnv *env, jobject self, jobject kvTable)
{
	insertFromMap(env, self, "addDocumentTag", "INSERT OR REPLACE", "T_TAG2DOC", COLS_TAG2DOC, COUNT(COLS_TAG2DOC), kvTable);
}

TDFN(jboolean, existsDocumentTag)(JNIEnv *env, jobject self, jstring docId, jstring tag)
{
	return exists2(env, self, "existsDocumentTag",
			"SELECT COUNT(*) FROM T_TAG2DOC WHERE DOCID = ?1 AND TAGNAME = ?2", docId, tag);
}

TDFN(void, removeDocumentTagByDocId)(JNIEnv *env, jobject self, jstring docId)
{
	exec1(env, self, "removeDocumentTagByDocId", "DELETE FROM T_TAG2DOC WHERE DOCID = ?1", docId);
}

TDFN(void, resetSyncDataForDocumentTag)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForDocumentTag", "UPDATE T_TAG2DOC SET UPDATE_FLG = 1");
}

/* The tag links of one document. */
TDFN(void, searchDocumentTag)(JNIEnv *env, jobject self, jstring docId)
{
	search1(env, self, "searchDocumentTag", "SELECT * FROM T_TAG2DOC WHERE DOCID = ?1", docId);
}

TDFN(void, searchDocumentIdsHasTag)(JNIEnv *env, jobject self, jstring tagName)
{
	search1(env, self, "searchDocumentIdsHasTag",
			"SELECT DOCID FROM T_TAG2DOC WHERE TAGNAME = ?1 ORDER BY DOCID", tagName);
}

TDFN(void, searchDocumentTagAll)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchDocumentTagAll", "SELECT * FROM T_TAG2DOC ORDER BY DOCID, TAGNAME");
}

TDFN(jboolean, existsDocumentInFolder)(JNIEnv *env, jobject self, jstring docId, jstring absPath)
{
	return exists2(env, self, "existsDocumentInFolder",
			"SELECT COUNT(*) FROM (" SQL_DOCS_IN_FOLDER " AND d.DOCID = ?2)", absPath, docId);
}

TDFN(void, searchFolderDocument)(JNIEnv *env, jobject self, jstring absPath)
{
	search1(env, self, "searchFolderDocument", SQL_DOCS_IN_FOLDER " ORDER BY d.DOCID", absPath);
}

TDFN(void, searchFolderDocumentRecursive)(JNIEnv *env, jobject self, jstring absPath)
{
	search1(env, self, "searchFolderDocumentRecursive", SQL_DOCS_IN_TREE " ORDER BY d.DOCID", absPath);
}

TDFN(void, searchFolderDocumentRecurisive)(JNIEnv *env, jobject self, jstring absPath)
{
	search1(env, self, "searchFolderDocumentRecurisive", SQL_DOCS_IN_TREE " ORDER BY d.DOCID", absPath);
}

/* ------------------------------------------------------------------------- */
/* M_TAGDEF, D_TAGDEF, M_TAGORDER */

TDFN(void, addTag)(JNIEnv *env, jobject self, jobject kvTable)
{
	insertFromMap(env, self, "addTag", "INSERT", "M_TAGDEF", COLS_TAGDEF, COUNT(COLS_TAGDEF), kvTable);
}

TDFN(void, removeTag)(JNIEnv *env, jobject self, jstring tag)
{
	exec1(env, self, "removeTag", "DELETE FROM M_TAGDEF WHERE TAGNAME = ?1", tag);
}

/* Clears the tag definitions together with their order. */
TDFN(void, removeTagAll)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_lock);
	exec0(env, self, "removeTagAll", "DELETE FROM M_TAGDEF");
	if (!(*env)->ExceptionCheck(env)) {
		exec0(env, self, "removeTagAll", "DELETE FROM M_TAGORDER");
	}
	pthread_mutex_unlock(&g_lock);
}

TDFN(void, resetSyncDataForTagDef)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForTagDef", "UPDATE M_TAGDEF SET UPDATE_FLG = 1, LASTSYNCEDREVISION = NULL");
}

TDFN(jobject, getTagInfo)(JNIEnv *env, jobject self, jstring tagName)
{
	TdVal v[1];
	jobject ret = NULL;

	if (valOfString(env, tagName, &v[0]) == 0) {
		ret = queryMapArgs(env, self, "getTagInfo", "SELECT * FROM M_TAGDEF WHERE TAGNAME = ?1", v, 1);
	}
	valFree(v, 1);
	return ret;
}

TDFN(void, searchTagInfoAll)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchTagInfoAll", "SELECT * FROM M_TAGDEF ORDER BY rowid");
}

TDFN(void, searchTagInfoByUpdateFlg)(JNIEnv *env, jobject self, jboolean updateFlg)
{
	searchFlag(env, self, "searchTagInfoByUpdateFlg", "SELECT * FROM M_TAGDEF WHERE UPDATE_FLG = ?1 ORDER BY rowid", updateFlg);
}

TDFN(jint, getTagCount)(JNIEnv *env, jobject self)
{
	int n = queryIntArgs(env, self, "getTagCount", "SELECT COUNT(*) FROM M_TAGDEF", NULL, 0);

	return n < 0 ? 0 : n;
}

/* Replaces the definition of oldTagName by the columns the map holds. */
TDFN(void, updateTagProperty)(JNIEnv *env, jobject self, jstring oldTagName, jobject newTag)
{
	TdVal w[1];

	if (valOfString(env, oldTagName, &w[0]) == 0) {
		updateFromMap(env, self, "updateTagProperty", "M_TAGDEF", COLS_TAGDEF, COUNT(COLS_TAGDEF), 0, newTag,
				"TAGNAME = ?", w, 1);
	}
	valFree(w, 1);
}

TDFN(jboolean, existsDeletedTag)(JNIEnv *env, jobject self, jstring tagName)
{
	return exists1(env, self, "existsDeletedTag", "SELECT COUNT(*) FROM D_TAGDEF WHERE TAGNAME = ?1", tagName);
}

/* Records the tag as deleted (update flag set, lastupdate given) before its definition goes. */
TDFN(void, copyDeletedTagFromTagDef)(JNIEnv *env, jobject self, jstring tagName, jstring lastupdate)
{
	exec2(env, self, "copyDeletedTagFromTagDef",
			"INSERT OR REPLACE INTO D_TAGDEF (TAGNAME, DISPLAYNAME, COLOR, TAGORDER, UPDATE_FLG, LASTUPDATE, LASTSYNCEDREVISION) "
			"SELECT TAGNAME, DISPLAYNAME, COLOR, TAGORDER, 1, ?2, LASTSYNCEDREVISION FROM M_TAGDEF WHERE TAGNAME = ?1",
			tagName, lastupdate);
}

TDFN(void, searchDeletedTagAll)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchDeletedTagAll", "SELECT * FROM D_TAGDEF ORDER BY rowid");
}

TDFN(void, removeDeletedTag)(JNIEnv *env, jobject self, jstring tagName)
{
	exec1(env, self, "removeDeletedTag", "DELETE FROM D_TAGDEF WHERE TAGNAME = ?1", tagName);
}

/* Without sync data the deletion history has no use. */
TDFN(void, resetSyncDataForDeletedTagDef)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForDeletedTagDef", "DELETE FROM D_TAGDEF");
}

TDFN(void, addTagOrder)(JNIEnv *env, jobject self, jobject kvTable)
{
	insertFromMap(env, self, "addTagOrder", "INSERT", "M_TAGORDER", COLS_TAGORDER, COUNT(COLS_TAGORDER), kvTable);
}

/*
 * Rewrites the one order record: TAGORDER, UPDATE_FLG and LASTUPDATE take the map's values (NULL
 * when absent, so an order emptied of its last tag is cleared), LASTSYNCEDREVISION only when given.
 */
TDFN(void, updateTagOrder)(JNIEnv *env, jobject self, jobject dataMap)
{
	updateFromMap(env, self, "updateTagOrder", "M_TAGORDER", COLS_TAGORDER, COUNT(COLS_TAGORDER), 3, dataMap,
			"1 = 1", NULL, 0);
}

TDFN(void, searchTagOrder)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchTagOrder", "SELECT * FROM M_TAGORDER ORDER BY rowid");
}

TDFN(void, resetSyncDataForTagOrder)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForTagOrder", "UPDATE M_TAGORDER SET UPDATE_FLG = 1, LASTSYNCEDREVISION = NULL");
}

/* ------------------------------------------------------------------------- */
/* M_FOLDERDEF, D_FOLDERDEF */

TDFN(void, addFolder)(JNIEnv *env, jobject self, jobject kvTable)
{
	insertFromMap(env, self, "addFolder", "INSERT OR REPLACE", "M_FOLDERDEF", COLS_FOLDERDEF, COUNT(COLS_FOLDERDEF), kvTable);
}

TDFN(void, updateFolder)(JNIEnv *env, jobject self, jstring absPath, jobject kvTable)
{
	TdVal w[1];

	if (valOfString(env, absPath, &w[0]) == 0) {
		updateFromMap(env, self, "updateFolder", "M_FOLDERDEF", COLS_FOLDERDEF, COUNT(COLS_FOLDERDEF), 0, kvTable,
				"ABSPATH = ?", w, 1);
	}
	valFree(w, 1);
}

TDFN(void, setFolderUpdateFlg)(JNIEnv *env, jobject self, jstring absPath, jstring lastUpdate)
{
	exec2(env, self, "setFolderUpdateFlg", "UPDATE M_FOLDERDEF SET UPDATE_FLG = 1, LASTUPDATE = ?2 WHERE ABSPATH = ?1",
			absPath, lastUpdate);
}

TDFN(void, removeFolderByAbsPath)(JNIEnv *env, jobject self, jstring absPath)
{
	exec1(env, self, "removeFolderByAbsPath", "DELETE FROM M_FOLDERDEF WHERE ABSPATH = ?1", absPath);
}

/* The ...ByLikeAbsPath calls act on the rows whose ABSPATH starts with the given path. */
TDFN(void, removeFolderByLikeAbsPath)(JNIEnv *env, jobject self, jstring likeAbsPath)
{
	exec1(env, self, "removeFolderByLikeAbsPath", "DELETE FROM M_FOLDERDEF WHERE " UNDER("ABSPATH", "?1"), likeAbsPath);
}

/* Clears the folder definitions together with their properties. */
TDFN(void, removeFolderAll)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_lock);
	exec0(env, self, "removeFolderAll", "DELETE FROM M_FOLDERDEF");
	if (!(*env)->ExceptionCheck(env)) {
		exec0(env, self, "removeFolderAll", "DELETE FROM M_FOLDERPROPERTY");
	}
	pthread_mutex_unlock(&g_lock);
}

TDFN(jboolean, existsFolder)(JNIEnv *env, jobject self, jstring absPath)
{
	return exists1(env, self, "existsFolder", "SELECT COUNT(*) FROM M_FOLDERDEF WHERE ABSPATH = ?1", absPath);
}

TDFN(jboolean, hasChildFolder)(JNIEnv *env, jobject self, jstring absPath)
{
	return exists1(env, self, "hasChildFolder", "SELECT COUNT(*) FROM M_FOLDERDEF WHERE PARENTPATH = ?1", absPath);
}

TDFN(jboolean, existsTagNameInFolderDef)(JNIEnv *env, jobject self, jstring tagName)
{
	return exists1(env, self, "existsTagNameInFolderDef", "SELECT COUNT(*) FROM M_FOLDERDEF WHERE TAGNAME = ?1", tagName);
}

TDFN(void, searchFolderAll)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchFolderAll", "SELECT * FROM M_FOLDERDEF ORDER BY ABSPATH");
}

TDFN(void, searchFolderByAbsPath)(JNIEnv *env, jobject self, jstring absPath)
{
	search1(env, self, "searchFolderByAbsPath", "SELECT * FROM M_FOLDERDEF WHERE ABSPATH = ?1", absPath);
}

TDFN(void, searchFolderByParentPath)(JNIEnv *env, jobject self, jstring parentPath)
{
	search1(env, self, "searchFolderByParentPath", "SELECT * FROM M_FOLDERDEF WHERE PARENTPATH = ?1 ORDER BY rowid", parentPath);
}

/* Parents come before their children. */
TDFN(void, searchFolderByUpdateFlg)(JNIEnv *env, jobject self, jboolean updateFlg)
{
	searchFlag(env, self, "searchFolderByUpdateFlg", "SELECT * FROM M_FOLDERDEF WHERE UPDATE_FLG = ?1 ORDER BY ABSPATH", updateFlg);
}

TDFN(void, resetSyncDataForFolderDef)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForFolderDef", "UPDATE M_FOLDERDEF SET UPDATE_FLG = 1, LASTSYNCEDREVISION = NULL");
}

TDFN(void, removeDeletedFolder)(JNIEnv *env, jobject self, jstring absPath)
{
	exec1(env, self, "removeDeletedFolder", "DELETE FROM D_FOLDERDEF WHERE ABSPATH = ?1", absPath);
}

TDFN(void, removeDeletedFolderByLikeAbsPath)(JNIEnv *env, jobject self, jstring likeAbsPath)
{
	exec1(env, self, "removeDeletedFolderByLikeAbsPath", "DELETE FROM D_FOLDERDEF WHERE " UNDER("ABSPATH", "?1"), likeAbsPath);
}

TDFN(void, copyDeletedFolderFromFolderDef)(JNIEnv *env, jobject self, jstring absPath, jstring lastUpdate)
{
	exec2(env, self, "copyDeletedFolderFromFolderDef",
			"INSERT OR REPLACE INTO D_FOLDERDEF (ABSPATH, PARENTPATH, TAGNAME, FOLDERORDER, UPDATE_FLG, LASTUPDATE, LASTSYNCEDREVISION) "
			"SELECT ABSPATH, PARENTPATH, TAGNAME, FOLDERORDER, 1, ?2, LASTSYNCEDREVISION FROM M_FOLDERDEF WHERE ABSPATH = ?1",
			absPath, lastUpdate);
}

/*
 * Records every folder under sourceFolder as deleted, its path rebased from sourceFolder to
 * destinationFolder (the same path records the tree where it is).
 */
TDFN(void, copyInsertDeletedFolderFromFolderDefByLikeAbsPath)(JNIEnv *env, jobject self, jstring sourceFolder, jstring destinationFolder)
{
	exec2(env, self, "copyInsertDeletedFolderFromFolderDefByLikeAbsPath",
			"INSERT OR REPLACE INTO D_FOLDERDEF (ABSPATH, PARENTPATH, TAGNAME, FOLDERORDER, UPDATE_FLG, LASTUPDATE, LASTSYNCEDREVISION) "
			"SELECT ?2 || substr(ABSPATH, length(?1) + 1), "
			"CASE WHEN " UNDER("PARENTPATH", "?1") " THEN ?2 || substr(PARENTPATH, length(?1) + 1) ELSE PARENTPATH END, "
			"TAGNAME, FOLDERORDER, 1, LASTUPDATE, LASTSYNCEDREVISION FROM M_FOLDERDEF WHERE " UNDER("ABSPATH", "?1"),
			sourceFolder, destinationFolder);
}

TDFN(void, searchDeletedFolderAll)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchDeletedFolderAll", "SELECT * FROM D_FOLDERDEF ORDER BY length(ABSPATH) DESC, ABSPATH");
}

TDFN(void, resetSyncDataForDeletedFolderDef)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForDeletedFolderDef", "DELETE FROM D_FOLDERDEF");
}

/*
 * Copies the folder tree under sourceFolder's ABSPATH to destinationAbsPath, whose parent is
 * destinationParentPath's ABSPATH; the new rows take its UPDATE_FLG and LASTUPDATE and have no
 * synced revision yet.
 */
TDFN(void, copyInsertFolderTree)(JNIEnv *env, jobject self, jobject sourceFolder, jobject destinationParentPath, jstring destinationAbsPath)
{
	TdVal v[5];

	memset(v, 0, sizeof(v));
	if (valOfMap(env, sourceFolder, "ABSPATH", &v[0], NULL) == 0
			&& valOfString(env, destinationAbsPath, &v[1]) == 0
			&& valOfMap(env, destinationParentPath, "ABSPATH", &v[2], NULL) == 0
			&& valOfMap(env, destinationParentPath, "UPDATE_FLG", &v[3], NULL) == 0
			&& valOfMap(env, destinationParentPath, "LASTUPDATE", &v[4], NULL) == 0) {
		execArgs(env, self, "copyInsertFolderTree",
				"INSERT OR REPLACE INTO M_FOLDERDEF (ABSPATH, PARENTPATH, TAGNAME, FOLDERORDER, UPDATE_FLG, LASTUPDATE, LASTSYNCEDREVISION) "
				"SELECT ?2 || substr(ABSPATH, length(?1) + 1), "
				"CASE WHEN ABSPATH = ?1 THEN ?3 ELSE ?2 || substr(PARENTPATH, length(?1) + 1) END, "
				"TAGNAME, FOLDERORDER, ?4, ?5, NULL FROM M_FOLDERDEF WHERE " UNDER("ABSPATH", "?1"),
				v, 5);
	}
	valFree(v, 5);
}

/* ------------------------------------------------------------------------- */
/* M_FOLDERPROPERTY */

/* Writes the whole property record of ABSPATH; columns the map lacks become NULL. */
TDFN(void, setFolderProperty)(JNIEnv *env, jobject self, jobject folderPropertyMap)
{
	insertFromMap(env, self, "setFolderProperty", "INSERT OR REPLACE", "M_FOLDERPROPERTY",
			COLS_FOLDERPROPERTY, COUNT(COLS_FOLDERPROPERTY), folderPropertyMap);
}

TDFN(void, removeFolderPropertyByAbsPath)(JNIEnv *env, jobject self, jstring absPath)
{
	exec1(env, self, "removeFolderPropertyByAbsPath", "DELETE FROM M_FOLDERPROPERTY WHERE ABSPATH = ?1", absPath);
}

TDFN(void, removeFolderPropertyByLikeAbsPath)(JNIEnv *env, jobject self, jstring likeAbsPath)
{
	exec1(env, self, "removeFolderPropertyByLikeAbsPath", "DELETE FROM M_FOLDERPROPERTY WHERE " UNDER("ABSPATH", "?1"), likeAbsPath);
}

TDFN(void, searchFolderPropertyAll)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchFolderPropertyAll", "SELECT * FROM M_FOLDERPROPERTY ORDER BY ABSPATH");
}

TDFN(void, searchFolderPropertyByAbsPath)(JNIEnv *env, jobject self, jstring absPath)
{
	search1(env, self, "searchFolderPropertyByAbsPath", "SELECT * FROM M_FOLDERPROPERTY WHERE ABSPATH = ?1", absPath);
}

TDFN(void, resetSyncDataForFolderProperty)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForFolderProperty", "UPDATE M_FOLDERPROPERTY SET UPDATE_FLG = 1");
}

/* Copies the properties under sourceFolder's ABSPATH to destinationFolder's, with its flag and date. */
TDFN(void, copyInsertFolderPropertyTree)(JNIEnv *env, jobject self, jobject sourceFolder, jobject destinationFolder)
{
	TdVal v[4];

	memset(v, 0, sizeof(v));
	if (valOfMap(env, sourceFolder, "ABSPATH", &v[0], NULL) == 0
			&& valOfMap(env, destinationFolder, "ABSPATH", &v[1], NULL) == 0
			&& valOfMap(env, destinationFolder, "UPDATE_FLG", &v[2], NULL) == 0
			&& valOfMap(env, destinationFolder, "LASTUPDATE", &v[3], NULL) == 0) {
		execArgs(env, self, "copyInsertFolderPropertyTree",
				"INSERT OR REPLACE INTO M_FOLDERPROPERTY (ABSPATH, CHILDRENORDER, UPDATE_FLG, LASTUPDATE) "
				"SELECT ?2 || substr(ABSPATH, length(?1) + 1), CHILDRENORDER, ?3, ?4 FROM M_FOLDERPROPERTY WHERE "
				UNDER("ABSPATH", "?1"),
				v, 4);
	}
	valFree(v, 4);
}

/* ------------------------------------------------------------------------- */
/* M_FOLDERCONDITION_AND, M_FOLDERCONDITION_NOT */

/* Gives the folder ABSPATH the AND conditions of its PARENTPATH. */
TDFN(void, addParentFolderConditionAnd)(JNIEnv *env, jobject self, jobject kvTable)
{
	TdVal v[4];

	memset(v, 0, sizeof(v));
	if (valOfMap(env, kvTable, "ABSPATH", &v[0], NULL) == 0
			&& valOfMap(env, kvTable, "PARENTPATH", &v[1], NULL) == 0
			&& valOfMap(env, kvTable, "UPDATE_FLG", &v[2], NULL) == 0
			&& valOfMap(env, kvTable, "LASTUPDATE", &v[3], NULL) == 0) {
		execArgs(env, self, "addParentFolderConditionAnd",
				"INSERT OR REPLACE INTO M_FOLDERCONDITION_AND (ABSPATH, TAGNAME, UPDATE_FLG, LASTUPDATE) "
				"SELECT ?1, TAGNAME, ?3, ?4 FROM M_FOLDERCONDITION_AND WHERE ABSPATH = ?2",
				v, 4);
	}
	valFree(v, 4);
}

TDFN(void, addFolderConditionAnd)(JNIEnv *env, jobject self, jobject kvTable)
{
	insertFromMap(env, self, "addFolderConditionAnd", "INSERT OR REPLACE", "M_FOLDERCONDITION_AND",
			COLS_CONDITION, COUNT(COLS_CONDITION), kvTable);
}

TDFN(void, addFolderConditionNot)(JNIEnv *env, jobject self, jobject kvTable)
{
	insertFromMap(env, self, "addFolderConditionNot", "INSERT OR REPLACE", "M_FOLDERCONDITION_NOT",
			COLS_CONDITION, COUNT(COLS_CONDITION), kvTable);
}

TDFN(jboolean, existsFolderConditionAnd)(JNIEnv *env, jobject self, jstring absPath, jstring tagName)
{
	return exists2(env, self, "existsFolderConditionAnd",
			"SELECT COUNT(*) FROM M_FOLDERCONDITION_AND WHERE ABSPATH = ?1 AND TAGNAME = ?2", absPath, tagName);
}

TDFN(jboolean, existsFolderConditionNot)(JNIEnv *env, jobject self, jstring absPath, jstring tagName)
{
	return exists2(env, self, "existsFolderConditionNot",
			"SELECT COUNT(*) FROM M_FOLDERCONDITION_NOT WHERE ABSPATH = ?1 AND TAGNAME = ?2", absPath, tagName);
}

TDFN(void, removeFolderConditionAndByAbsPath)(JNIEnv *env, jobject self, jstring absPath)
{
	exec1(env, self, "removeFolderConditionAndByAbsPath", "DELETE FROM M_FOLDERCONDITION_AND WHERE ABSPATH = ?1", absPath);
}

TDFN(void, removeFolderConditionAndByLikeAbsPath)(JNIEnv *env, jobject self, jstring likeAbsPath)
{
	exec1(env, self, "removeFolderConditionAndByLikeAbsPath",
			"DELETE FROM M_FOLDERCONDITION_AND WHERE " UNDER("ABSPATH", "?1"), likeAbsPath);
}

TDFN(void, removeFolderConditionNotByAbsPathAndTagName)(JNIEnv *env, jobject self, jstring parentPath, jstring removeChild)
{
	exec2(env, self, "removeFolderConditionNotByAbsPathAndTagName",
			"DELETE FROM M_FOLDERCONDITION_NOT WHERE ABSPATH = ?1 AND TAGNAME = ?2", parentPath, removeChild);
}

TDFN(void, removeFolderConditionNotByLikeAbsPath)(JNIEnv *env, jobject self, jstring likeAbsPath)
{
	exec1(env, self, "removeFolderConditionNotByLikeAbsPath",
			"DELETE FROM M_FOLDERCONDITION_NOT WHERE " UNDER("ABSPATH", "?1"), likeAbsPath);
}

TDFN(void, removeFolderConditionAndAll)(JNIEnv *env, jobject self)
{
	exec0(env, self, "removeFolderConditionAndAll", "DELETE FROM M_FOLDERCONDITION_AND");
}

TDFN(void, removeFolderConditionNotAll)(JNIEnv *env, jobject self)
{
	exec0(env, self, "removeFolderConditionNotAll", "DELETE FROM M_FOLDERCONDITION_NOT");
}

/* Tags that may name a new sub folder of absPath: neither on its path nor a child's tag. */
TDFN(void, searchAvailableTagNameInFolder)(JNIEnv *env, jobject self, jstring absPath)
{
	search1(env, self, "searchAvailableTagNameInFolder",
			"SELECT TAGNAME FROM M_TAGDEF WHERE "
			"TAGNAME NOT IN (SELECT TAGNAME FROM M_FOLDERCONDITION_AND WHERE ABSPATH = ?1) "
			"AND TAGNAME NOT IN (SELECT TAGNAME FROM M_FOLDERCONDITION_NOT WHERE ABSPATH = ?1) ORDER BY rowid",
			absPath);
}

/* The number of child folders of absPath. */
TDFN(jint, getFolderConditionNotCountByAbsPath)(JNIEnv *env, jobject self, jstring absPath)
{
	TdVal v[1];
	int n = -1;

	if (valOfString(env, absPath, &v[0]) == 0) {
		n = queryIntArgs(env, self, "getFolderConditionNotCountByAbsPath",
				"SELECT COUNT(*) FROM M_FOLDERCONDITION_NOT WHERE ABSPATH = ?1", v, 1);
	}
	valFree(v, 1);
	return n < 0 ? 0 : n;
}

TDFN(void, resetSyncDataForFolderConditionAnd)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForFolderConditionAnd", "UPDATE M_FOLDERCONDITION_AND SET UPDATE_FLG = 1");
}

TDFN(void, resetSyncDataForFolderConditionNot)(JNIEnv *env, jobject self)
{
	exec0(env, self, "resetSyncDataForFolderConditionNot", "UPDATE M_FOLDERCONDITION_NOT SET UPDATE_FLG = 1");
}

/*
 * AND conditions for a copied tree: the conditions under sourceFolder's ABSPATH that are not its
 * PARENTPATH's move to destinationFolder's ABSPATH, and every copied folder gets those of
 * destinationFolder's PARENTPATH.
 */
TDFN(void, copyInsertFolderConditionAndByLikeAbsPath)(JNIEnv *env, jobject self, jobject sourceFolder, jobject destinationFolder)
{
	TdVal v[6];

	memset(v, 0, sizeof(v));
	if (valOfMap(env, sourceFolder, "ABSPATH", &v[0], NULL) == 0
			&& valOfMap(env, sourceFolder, "PARENTPATH", &v[1], NULL) == 0
			&& valOfMap(env, destinationFolder, "ABSPATH", &v[2], NULL) == 0
			&& valOfMap(env, destinationFolder, "PARENTPATH", &v[3], NULL) == 0
			&& valOfMap(env, destinationFolder, "UPDATE_FLG", &v[4], NULL) == 0
			&& valOfMap(env, destinationFolder, "LASTUPDATE", &v[5], NULL) == 0) {
		pthread_mutex_lock(&g_lock);
		execArgs(env, self, "copyInsertFolderConditionAndByLikeAbsPath",
				"INSERT OR REPLACE INTO M_FOLDERCONDITION_AND (ABSPATH, TAGNAME, UPDATE_FLG, LASTUPDATE) "
				"SELECT ?3 || substr(ABSPATH, length(?1) + 1), TAGNAME, ?5, ?6 FROM M_FOLDERCONDITION_AND WHERE "
				UNDER("ABSPATH", "?1") " AND TAGNAME NOT IN "
				"(SELECT TAGNAME FROM M_FOLDERCONDITION_AND WHERE ABSPATH = ?2)",
				v, 6);
		if (!(*env)->ExceptionCheck(env)) {
			execArgs(env, self, "copyInsertFolderConditionAndByLikeAbsPath",
					"INSERT OR REPLACE INTO M_FOLDERCONDITION_AND (ABSPATH, TAGNAME, UPDATE_FLG, LASTUPDATE) "
					"SELECT c.ABSPATH, p.TAGNAME, ?5, ?6 FROM "
					"(SELECT DISTINCT ABSPATH FROM M_FOLDERCONDITION_AND WHERE " UNDER("ABSPATH", "?3") ") c, "
					"M_FOLDERCONDITION_AND p WHERE p.ABSPATH = ?4",
					v, 6);
		}
		pthread_mutex_unlock(&g_lock);
	}
	valFree(v, 6);
}

/* NOT conditions under sourceFolder's ABSPATH, moved to destinationFolder's. */
TDFN(void, copyInsertFolderConditionNotByLikeAbsPath)(JNIEnv *env, jobject self, jobject sourceFolder, jobject destinationFolder)
{
	TdVal v[4];

	memset(v, 0, sizeof(v));
	if (valOfMap(env, sourceFolder, "ABSPATH", &v[0], NULL) == 0
			&& valOfMap(env, destinationFolder, "ABSPATH", &v[1], NULL) == 0
			&& valOfMap(env, destinationFolder, "UPDATE_FLG", &v[2], NULL) == 0
			&& valOfMap(env, destinationFolder, "LASTUPDATE", &v[3], NULL) == 0) {
		execArgs(env, self, "copyInsertFolderConditionNotByLikeAbsPath",
				"INSERT OR REPLACE INTO M_FOLDERCONDITION_NOT (ABSPATH, TAGNAME, UPDATE_FLG, LASTUPDATE) "
				"SELECT ?2 || substr(ABSPATH, length(?1) + 1), TAGNAME, ?3, ?4 FROM M_FOLDERCONDITION_NOT WHERE "
				UNDER("ABSPATH", "?1"),
				v, 4);
	}
	valFree(v, 4);
}

/* ------------------------------------------------------------------------- */
/* M_TAGGEDDRIVE_MASTER */

TDFN(jobject, getTaggedDriveMaster)(JNIEnv *env, jobject self, jint code)
{
	jchar buf[16];
	TdVal v[1];

	valOfInt(code, buf, 16, &v[0]);
	return queryMapArgs(env, self, "getTaggedDriveMaster", "SELECT * FROM M_TAGGEDDRIVE_MASTER WHERE CODE = ?1", v, 1);
}

/* Inserts the CODE's record, or updates the columns the map holds. */
TDFN(void, updateTaggedDriveMaster)(JNIEnv *env, jobject self, jobject tableMap)
{
	TdVal code[1];
	int present;

	if (valOfMap(env, tableMap, "CODE", &code[0], &present) != 0) {
		return;
	}
	if (!present) {
		throwTd(env, "updateTaggedDriveMaster", "no CODE");
		return;
	}
	pthread_mutex_lock(&g_lock);
	if (queryIntArgs(env, self, "updateTaggedDriveMaster", "SELECT COUNT(*) FROM M_TAGGEDDRIVE_MASTER WHERE CODE = ?1", code, 1) > 0) {
		updateFromMap(env, self, "updateTaggedDriveMaster", "M_TAGGEDDRIVE_MASTER", COLS_MASTER, COUNT(COLS_MASTER), 0, tableMap,
				"CODE = ?", code, 1);
	} else if (!(*env)->ExceptionCheck(env)) {
		insertFromMap(env, self, "updateTaggedDriveMaster", "INSERT", "M_TAGGEDDRIVE_MASTER", COLS_MASTER, COUNT(COLS_MASTER), tableMap);
	}
	pthread_mutex_unlock(&g_lock);
	valFree(code, 1);
}

TDFN(void, searchTaggedDriveMasterAll)(JNIEnv *env, jobject self)
{
	search0(env, self, "searchTaggedDriveMasterAll", "SELECT * FROM M_TAGGEDDRIVE_MASTER ORDER BY CODE");
}

TDFN(void, deleteTaggedDriveMaster)(JNIEnv *env, jobject self, jint dataIndex)
{
	jchar buf[16];
	TdVal v[1];

	valOfInt(dataIndex, buf, 16, &v[0]);
	execArgs(env, self, "deleteTaggedDriveMaster", "DELETE FROM M_TAGGEDDRIVE_MASTER WHERE CODE = ?1", v, 1);
}
