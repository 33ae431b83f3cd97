/*
 * Stand-in for the closed native library TextLineExtractorComponent (the text line extraction
 * engine behind com.zenvitec.tle.TextLineExtractor, TextLineArrayList, TextLineRef,
 * InkStrokeArrayListRef, InkStrokeRef and CPolygonRef). The engine is not rebuilt: this one groups
 * the added strokes into lines by vertical overlap (strokelines.h), with no figure detection.
 *
 * TextLineExtractor is a singleton, so the engine state is process-wide: the attached dictionary,
 * the strokes added since the last extraction, and the last extraction until getResult hands it
 * over. The dictionary is the three files of TextLineExtractorDic.zip; they must open, and their
 * content is not read (there are no trained models here). Without a dictionary, adding strokes
 * and extracting answer NotAvailable. The line coefficient (setLineCoef) cuts a band of overlapping
 * strokes where a gap is wider than coefficient x band height.
 *
 * getResult returns a TextLineArrayList that owns the lines until its dispose; a TextLineRef,
 * InkStrokeArrayListRef and CPolygonRef of one line share the line's handle, and InkStrokeRef has
 * the stroke's. close() drops the dictionary, the pending strokes and an unclaimed result.
 *
 * Status codes are those of ProcessingStatus.fromInt.
 */
#include <stdio.h>

#include "strokelines.h"
#include "com_zenvitec_tle_TextLineExtractor.h"
#include "com_zenvitec_tle_TextLineArrayList.h"
#include "com_zenvitec_tle_TextLineRef.h"
#include "com_zenvitec_tle_InkStrokeArrayListRef.h"
#include "com_zenvitec_tle_InkStrokeRef.h"
#include "com_zenvitec_tle_CPolygonRef.h"

enum { ST_SUCCESS = 0, ST_NOT_AVAILABLE = 1, ST_MEMORY_ALLOC = 2, ST_FILE_OPEN = 3, ST_ILLEGAL_ARG = 4 };

#define TLE_DICT_FILES 3

static int s_attached = 0;
static float s_lineCoef = 0;
static SlStrokes s_strokes;             /* added since the last extraction */
static SlLines *s_result = NULL;        /* last extraction, until getResult */

JNIEXPORT void JNICALL Java_com_zenvitec_tle_TextLineExtractor_close(JNIEnv *env, jobject self)
{
	sl_clearStrokes(&s_strokes);
	sl_freeLines(s_result);
	s_result = NULL;
	s_attached = 0;
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tle_TextLineExtractor__1attachDictionary(JNIEnv *env, jobject self, jobjectArray paths)
{
	int i;
	s_attached = 0;
	if (paths == NULL || (*env)->GetArrayLength(env, paths) < TLE_DICT_FILES) return ST_ILLEGAL_ARG;
	for (i = 0; i < TLE_DICT_FILES; i++) {
		jstring path = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
		const char *cpath;
		FILE *file;
		if (path == NULL) return ST_ILLEGAL_ARG;
		cpath = (*env)->GetStringUTFChars(env, path, NULL);
		if (cpath == NULL) return ST_MEMORY_ALLOC;
		file = fopen(cpath, "rb");
		(*env)->ReleaseStringUTFChars(env, path, cpath);
		(*env)->DeleteLocalRef(env, path);
		if (file == NULL) return ST_FILE_OPEN;
		fclose(file);
	}
	s_attached = 1;
	return ST_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tle_TextLineExtractor__1addStrokePoint(JNIEnv *env, jobject self, jstring strokeId, jobject points)
{
	if (!s_attached) return ST_NOT_AVAILABLE;
	switch (sl_addStroke(env, &s_strokes, strokeId, points)) {
	case SL_OK: return ST_SUCCESS;
	case SL_NO_MEMORY: return ST_MEMORY_ALLOC;
	default: return ST_ILLEGAL_ARG;
	}
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tle_TextLineExtractor__1extractTextLine(JNIEnv *env, jobject self)
{
	SlLines *lines;
	if (!s_attached) return ST_NOT_AVAILABLE;
	lines = sl_groupLines(&s_strokes, s_lineCoef);
	if (lines == NULL) return ST_MEMORY_ALLOC;
	sl_freeLines(s_result);
	s_result = lines;
	return ST_SUCCESS;
}

JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_TextLineExtractor_getResult(JNIEnv *env, jobject self)
{
	SlLines *lines = s_result;
	int handle;
	/* nothing extracted: an empty list */
	if (lines == NULL && (lines = calloc(1, sizeof(SlLines))) == NULL) goto nomem;
	if (!sl_registerLines(lines) || (handle = sl_put(SL_LINE_LIST, lines)) == 0) {
		sl_freeLines(lines);
		s_result = NULL;
		goto nomem;
	}
	s_result = NULL;
	return sl_newRef(env, "com/zenvitec/tle/TextLineArrayList", handle);
nomem:
	sl_throw(env, "java/lang/OutOfMemoryError", "TextLineExtractor result");
	return NULL;
}

JNIEXPORT void JNICALL Java_com_zenvitec_tle_TextLineExtractor_setLineCoef(JNIEnv *env, jobject self, jfloat coef)
{
	s_lineCoef = coef;
}

JNIEXPORT void JNICALL Java_com_zenvitec_tle_TextLineArrayList__1dispose(JNIEnv *env, jobject self, jint handle)
{
	SlLines *lines = sl_get(handle, SL_LINE_LIST);
	if (lines == NULL) return;
	sl_drop(handle);
	sl_freeLines(lines);
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tle_TextLineArrayList__1getCount(JNIEnv *env, jobject self, jint handle)
{
	SlLines *lines = sl_require(env, handle, SL_LINE_LIST);
	return lines ? lines->count : 0;
}

JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_TextLineArrayList__1getRefAt(JNIEnv *env, jobject self, jint handle, jint index)
{
	SlLines *lines = sl_require(env, handle, SL_LINE_LIST);
	if (lines == NULL || !sl_checkIndex(env, index, lines->count)) return NULL;
	return sl_newRef(env, "com/zenvitec/tle/TextLineRef", lines->items[index]->handle);
}

JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_TextLineRef__1getStrokesRef(JNIEnv *env, jobject self, jint handle)
{
	if (sl_require(env, handle, SL_LINE) == NULL) return NULL;
	return sl_newRef(env, "com/zenvitec/tle/InkStrokeArrayListRef", handle);
}

JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_TextLineRef__1getBoundRef(JNIEnv *env, jobject self, jint handle)
{
	if (sl_require(env, handle, SL_LINE) == NULL) return NULL;
	return sl_newRef(env, "com/zenvitec/tle/CPolygonRef", handle);
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tle_InkStrokeArrayListRef__1getCount(JNIEnv *env, jobject self, jint handle)
{
	SlLine *line = sl_require(env, handle, SL_LINE);
	return line ? line->strokes.count : 0;
}

JNIEXPORT jobject JNICALL Java_com_zenvitec_tle_InkStrokeArrayListRef__1getRefAt(JNIEnv *env, jobject self, jint handle, jint index)
{
	SlLine *line = sl_require(env, handle, SL_LINE);
	if (line == NULL || !sl_checkIndex(env, index, line->strokes.count)) return NULL;
	return sl_newRef(env, "com/zenvitec/tle/InkStrokeRef", line->strokes.items[index]->handle);
}

JNIEXPORT jstring JNICALL Java_com_zenvitec_tle_InkStrokeRef__1getId(JNIEnv *env, jobject self, jint handle)
{
	SlStroke *stroke = sl_require(env, handle, SL_STROKE);
	return stroke ? (*env)->NewStringUTF(env, stroke->id) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zenvitec_tle_InkStrokeRef__1isFigure(JNIEnv *env, jobject self, jint handle)
{
	sl_require(env, handle, SL_STROKE);
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tle_CPolygonRef__1getVertexNum(JNIEnv *env, jobject self, jint handle)
{
	return sl_require(env, handle, SL_LINE) ? 4 : 0;
}

JNIEXPORT void JNICALL Java_com_zenvitec_tle_CPolygonRef__1getVertex(JNIEnv *env, jobject self, jint handle, jint index, jfloatArray xy)
{
	SlLine *line = sl_require(env, handle, SL_LINE);
	float vertex[2];
	if (line == NULL || !sl_checkIndex(env, index, 4)) return;
	sl_boundVertex(line, index, vertex);
	sl_setXY(env, xy, vertex);
}
