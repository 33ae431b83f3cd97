/*
 * sqldbjni: the native side of com.zenvitec.sqldb over SQLite 3.
 *
 * Handles are the sqlite3* and sqlite3_stmt* pointers carried in Java longs.
 * Parameter and column indexes come from Java 1-based (column indexes are turned
 * into SQLite's 0-based ones here). Errors raise SqlDatabaseException with the
 * C file, line, SQLite error code and message.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <sqlite3.h>

#include "com_zenvitec_sqldb_SqlJniCallHarness.h"
#include "com_zenvitec_sqldb_SqlDatabaseImpl.h"
#include "com_zenvitec_sqldb_SqlPreparedStatementImpl.h"
#include "com_zenvitec_sqldb_SqlResultSetImpl.h"

#define DB(h)   ((sqlite3 *)(intptr_t)(h))
#define STMT(h) ((sqlite3_stmt *)(intptr_t)(h))

static jclass    g_exceptionClass;   /* SqlDatabaseException */
static jmethodID g_exceptionCtor;    /* (String file, long line, int code, String message) */
static jclass    g_columnTypeClass;  /* SqlColumnType */
static jmethodID g_columnTypeEnumOf; /* static SqlColumnType enumOf(int) */

/* Throws SqlDatabaseException(file, line, code, message). */
static void throwSqlException(JNIEnv *env, const char *file, int line, int code, const char *message)
{
	jstring jfile = (*env)->NewStringUTF(env, file);
	jstring jmessage = (*env)->NewStringUTF(env, message != NULL ? message : "");
	jobject exception;

	if (jfile == NULL || jmessage == NULL) {
		return; /* OutOfMemoryError pending */
	}
	exception = (*env)->NewObject(env, g_exceptionClass, g_exceptionCtor,
			jfile, (jlong)line, (jint)code, jmessage);
	if (exception != NULL) {
		(*env)->Throw(env, (jthrowable)exception);
	}
}

#define THROW_CODE(env, code, message) throwSqlException((env), __FILE__, __LINE__, (code), (message))
#define THROW_DB(env, db) THROW_CODE((env), sqlite3_errcode(db), sqlite3_errmsg(db))

/* ------------------------------------------------------------------------- */
/* SqlJniCallHarness */

JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlJniCallHarness_initialize_1
	(JNIEnv *env, jclass clazz)
{
	jclass cls;

	cls = (*env)->FindClass(env, "com/zenvitec/sqldb/SqlDatabaseException");
	if (cls == NULL) {
		return;
	}
	g_exceptionClass = (jclass)(*env)->NewGlobalRef(env, cls);
	g_exceptionCtor = (*env)->GetMethodID(env, cls, "<init>",
			"(Ljava/lang/String;JILjava/lang/String;)V");
	if (g_exceptionCtor == NULL) {
		return;
	}

	cls = (*env)->FindClass(env, "com/zenvitec/sqldb/SqlColumnType");
	if (cls == NULL) {
		return;
	}
	g_columnTypeClass = (jclass)(*env)->NewGlobalRef(env, cls);
	g_columnTypeEnumOf = (*env)->GetStaticMethodID(env, cls, "enumOf",
			"(I)Lcom/zenvitec/sqldb/SqlColumnType;");
}

/* ------------------------------------------------------------------------- */
/* SqlDatabaseImpl */

JNIEXPORT jlong JNICALL Java_com_zenvitec_sqldb_SqlDatabaseImpl_open_1
	(JNIEnv *env, jobject self, jstring path)
{
	sqlite3 *db = NULL;
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	int rc;

	if (cpath == NULL) {
		return 0;
	}
	rc = sqlite3_open_v2(cpath, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (rc != SQLITE_OK) {
		if (db != NULL) {
			THROW_CODE(env, rc, sqlite3_errmsg(db));
			sqlite3_close_v2(db);
		} else {
			THROW_CODE(env, rc, sqlite3_errstr(rc));
		}
		return 0;
	}
	return (jlong)(intptr_t)db;
}

/* close_v2: the database closes once the statements still open (executeQuery(sql) leaves its own) are finalized. */
JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlDatabaseImpl_close_1
	(JNIEnv *env, jobject self, jlong db)
{
	int rc = sqlite3_close_v2(DB(db));
	if (rc != SQLITE_OK) {
		THROW_DB(env, DB(db));
	}
}

JNIEXPORT jlong JNICALL Java_com_zenvitec_sqldb_SqlDatabaseImpl_getLastInsertRowId
	(JNIEnv *env, jobject self, jlong db)
{
	return (jlong)sqlite3_last_insert_rowid(DB(db));
}

/* ------------------------------------------------------------------------- */
/* SqlPreparedStatementImpl */

JNIEXPORT jlong JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_prepare_1
	(JNIEnv *env, jobject self, jlong db, jstring sql)
{
	sqlite3_stmt *stmt = NULL;
	const jchar *csql = (*env)->GetStringChars(env, sql, NULL);
	jsize len = (*env)->GetStringLength(env, sql);
	int rc;

	if (csql == NULL) {
		return 0;
	}
	rc = sqlite3_prepare16_v2(DB(db), csql, (int)(len * sizeof(jchar)), &stmt, NULL);
	(*env)->ReleaseStringChars(env, sql, csql);
	if (rc != SQLITE_OK) {
		THROW_DB(env, DB(db));
		return 0;
	}
	return (jlong)(intptr_t)stmt;
}

JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_bindBlob_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint index, jbyteArray value)
{
	jsize len = (*env)->GetArrayLength(env, value);
	jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
	int rc;

	if (bytes == NULL) {
		return;
	}
	/* zeroblob for an empty array, so the value stays a blob and not NULL */
	if (len == 0) {
		rc = sqlite3_bind_zeroblob(STMT(stmt), index, 0);
	} else {
		rc = sqlite3_bind_blob(STMT(stmt), index, bytes, len, SQLITE_TRANSIENT);
	}
	(*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
	if (rc != SQLITE_OK) {
		THROW_DB(env, DB(db));
	}
}

JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_bindDouble_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint index, jdouble value)
{
	if (sqlite3_bind_double(STMT(stmt), index, value) != SQLITE_OK) {
		THROW_DB(env, DB(db));
	}
}

JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_bindLong_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint index, jlong value)
{
	if (sqlite3_bind_int64(STMT(stmt), index, value) != SQLITE_OK) {
		THROW_DB(env, DB(db));
	}
}

JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_bindNull_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint index)
{
	if (sqlite3_bind_null(STMT(stmt), index) != SQLITE_OK) {
		THROW_DB(env, DB(db));
	}
}

JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_bindString_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint index, jstring value)
{
	const jchar *chars = (*env)->GetStringChars(env, value, NULL);
	jsize len = (*env)->GetStringLength(env, value);
	int rc;

	if (chars == NULL) {
		return;
	}
	rc = sqlite3_bind_text16(STMT(stmt), index, chars, (int)(len * sizeof(jchar)), SQLITE_TRANSIENT);
	(*env)->ReleaseStringChars(env, value, chars);
	if (rc != SQLITE_OK) {
		THROW_DB(env, DB(db));
	}
}

JNIEXPORT jint JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_changes_1
	(JNIEnv *env, jobject self, jlong db)
{
	return (jint)sqlite3_changes(DB(db));
}

/* finalize's return code only repeats the last step's error, which was raised then. */
JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_close_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	sqlite3_finalize(STMT(stmt));
}

JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_reset_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	if (sqlite3_reset(STMT(stmt)) != SQLITE_OK) {
		THROW_DB(env, DB(db));
	}
}

/* Steps once; a row or done is success. A failed statement is reset so that it can be bound and run again. */
static int stepStatement(JNIEnv *env, sqlite3 *db, sqlite3_stmt *stmt)
{
	int rc = sqlite3_step(stmt);
	if (rc != SQLITE_ROW && rc != SQLITE_DONE) {
		THROW_DB(env, db);
		sqlite3_reset(stmt);
	}
	return rc;
}

JNIEXPORT void JNICALL Java_com_zenvitec_sqldb_SqlPreparedStatementImpl_step_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	stepStatement(env, DB(db), STMT(stmt));
}

/* ------------------------------------------------------------------------- */
/* SqlResultSetImpl */

JNIEXPORT jboolean JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_step_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	return (stepStatement(env, DB(db), STMT(stmt)) == SQLITE_ROW) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_count_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt)
{
	return (jint)sqlite3_column_count(STMT(stmt));
}

JNIEXPORT jobject JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_type_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	int value;

	switch (sqlite3_column_type(STMT(stmt), column - 1)) {
	case SQLITE_INTEGER: value = 1; break;
	case SQLITE_FLOAT:   value = 2; break;
	case SQLITE_TEXT:    value = 3; break;
	case SQLITE_BLOB:    value = 4; break;
	default:             value = 0; break; /* SQLITE_NULL */
	}
	return (*env)->CallStaticObjectMethod(env, g_columnTypeClass, g_columnTypeEnumOf, (jint)value);
}

/* NULL gives null; an empty blob gives an empty array. */
JNIEXPORT jbyteArray JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getBlob_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	const void *bytes;
	int len;
	jbyteArray result;

	if (sqlite3_column_type(STMT(stmt), column - 1) == SQLITE_NULL) {
		return NULL;
	}
	bytes = sqlite3_column_blob(STMT(stmt), column - 1);
	len = sqlite3_column_bytes(STMT(stmt), column - 1);
	result = (*env)->NewByteArray(env, len);
	if (result != NULL && len > 0) {
		(*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *)bytes);
	}
	return result;
}

/* A date is stored as a double of milliseconds since the epoch. */
JNIEXPORT jlong JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getDate_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	return (jlong)sqlite3_column_double(STMT(stmt), column - 1);
}

JNIEXPORT jboolean JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getBoolean_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	return (sqlite3_column_int64(STMT(stmt), column - 1) != 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jchar JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getChar_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	return (jchar)sqlite3_column_int(STMT(stmt), column - 1);
}

JNIEXPORT jshort JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getShort_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	return (jshort)sqlite3_column_int(STMT(stmt), column - 1);
}

JNIEXPORT jint JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getInt_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	return (jint)sqlite3_column_int(STMT(stmt), column - 1);
}

JNIEXPORT jlong JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getLong_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	return (jlong)sqlite3_column_int64(STMT(stmt), column - 1);
}

JNIEXPORT jfloat JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getFloat_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	return (jfloat)sqlite3_column_double(STMT(stmt), column - 1);
}

JNIEXPORT jdouble JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getDouble_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	return (jdouble)sqlite3_column_double(STMT(stmt), column - 1);
}

/* NULL gives null; text is read as UTF-16, so characters outside the BMP survive. */
JNIEXPORT jstring JNICALL Java_com_zenvitec_sqldb_SqlResultSetImpl_getString_1
	(JNIEnv *env, jobject self, jlong db, jlong stmt, jint column)
{
	const void *chars;
	int bytes;

	if (sqlite3_column_type(STMT(stmt), column - 1) == SQLITE_NULL) {
		return NULL;
	}
	chars = sqlite3_column_text16(STMT(stmt), column - 1);
	bytes = sqlite3_column_bytes16(STMT(stmt), column - 1);
	if (chars == NULL) {
		THROW_DB(env, DB(db));
		return NULL;
	}
	return (*env)->NewString(env, (const jchar *)chars, bytes / (int)sizeof(jchar));
}
