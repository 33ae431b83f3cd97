/*
 * Stand-in for the closed native library TextNoTextClassifyComponent (the text / non-text
 * classifier behind com.zenvitec.tntc.TextLineUtFigSeparation, LineResultList and LineResultRef).
 * The engine is not rebuilt: this one groups the strokes of an ink page into lines by vertical
 * overlap (../TextLineExtractorComponent/strokelines.h, no gap cut) and detects no figures, so
 * every stroke lands in a line.
 *
 * _init makes a classifier and an ink page and sets their handles into the Java fields
 * _textNoTextClassify and _inkPage. _classify groups the page's strokes into the classifier's
 * result and closes the ink page. _getResult hands that result to a new LineResultList (empty when
 * nothing was classified) and closes the classifier; the list owns its lines until its dispose.
 * _dispose closes whichever of the two handles is still open (0 is none).
 *
 * A line result has 4 bound points (left-top, right-top, right-bottom, left-bottom), 2 baseline
 * points (the bottom edge, left to right) and its stroke ids in the order they were added.
 */
#include "../TextLineExtractorComponent/strokelines.h"
#include "com_zenvitec_tntc_TextLineUtFigSeparation.h"
#include "com_zenvitec_tntc_LineResultList.h"
#include "com_zenvitec_tntc_LineResultRef.h"

typedef struct TnClassifier {
	SlLines *result;                /* after _classify */
} TnClassifier;

static void tn_closeInkPage(int handle)
{
	SlStrokes *page = sl_get(handle, SL_INK_PAGE);
	if (page == NULL) return;
	sl_drop(handle);
	sl_clearStrokes(page);
	free(page);
}

static void tn_closeClassifier(int handle)
{
	TnClassifier *classifier = sl_get(handle, SL_CLASSIFIER);
	if (classifier == NULL) return;
	sl_drop(handle);
	sl_freeLines(classifier->result);
	free(classifier);
}

JNIEXPORT void JNICALL Java_com_zenvitec_tntc_TextLineUtFigSeparation__1init(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID classifierId = (*env)->GetFieldID(env, cls, "_textNoTextClassify", "I");
	jfieldID inkPageId = (*env)->GetFieldID(env, cls, "_inkPage", "I");
	TnClassifier *classifier = calloc(1, sizeof(TnClassifier));
	SlStrokes *page = calloc(1, sizeof(SlStrokes));
	int classifierHandle = 0, pageHandle = 0;

	if (classifierId == NULL || inkPageId == NULL) {
		free(classifier);
		free(page);
		return;
	}
	if (classifier != NULL && page != NULL
			&& (classifierHandle = sl_put(SL_CLASSIFIER, classifier)) != 0
			&& (pageHandle = sl_put(SL_INK_PAGE, page)) != 0) {
		(*env)->SetIntField(env, self, classifierId, classifierHandle);
		(*env)->SetIntField(env, self, inkPageId, pageHandle);
		return;
	}
	sl_drop(classifierHandle);
	free(classifier);
	free(page);
	sl_throw(env, "java/lang/OutOfMemoryError", "TextLineUtFigSeparation");
}

JNIEXPORT void JNICALL Java_com_zenvitec_tntc_TextLineUtFigSeparation__1dispose(JNIEnv *env, jobject self, jint classifier, jint inkPage)
{
	tn_closeClassifier(classifier);
	tn_closeInkPage(inkPage);
}

JNIEXPORT void JNICALL Java_com_zenvitec_tntc_TextLineUtFigSeparation__1addStrokePoint(JNIEnv *env, jobject self, jint inkPage, jstring strokeId, jobject ptList)
{
	SlStrokes *page = sl_require(env, inkPage, SL_INK_PAGE);
	/* a stroke without id or points has nothing to classify */
	if (page != NULL && sl_addStroke(env, page, strokeId, ptList) == SL_NO_MEMORY) {
		sl_throw(env, "java/lang/OutOfMemoryError", "TextLineUtFigSeparation stroke");
	}
}

JNIEXPORT void JNICALL Java_com_zenvitec_tntc_TextLineUtFigSeparation__1classify(JNIEnv *env, jobject self, jint classifierHandle, jint inkPage)
{
	TnClassifier *classifier = sl_require(env, classifierHandle, SL_CLASSIFIER);
	SlStrokes *page = classifier ? sl_require(env, inkPage, SL_INK_PAGE) : NULL;
	SlLines *lines;
	if (page == NULL) return;
	lines = sl_groupLines(page, 0);
	if (lines == NULL) {
		sl_throw(env, "java/lang/OutOfMemoryError", "TextLineUtFigSeparation classify");
		return;
	}
	sl_freeLines(classifier->result);
	classifier->result = lines;
	tn_closeInkPage(inkPage);
}

JNIEXPORT jobject JNICALL Java_com_zenvitec_tntc_TextLineUtFigSeparation__1getResult(JNIEnv *env, jobject self, jint classifierHandle)
{
	TnClassifier *classifier = sl_require(env, classifierHandle, SL_CLASSIFIER);
	SlLines *lines;
	int handle;
	if (classifier == NULL) return NULL;
	lines = classifier->result;
	/* nothing classified: an empty list */
	if (lines == NULL && (lines = calloc(1, sizeof(SlLines))) == NULL) goto nomem;
	classifier->result = NULL;
	if (!sl_registerLines(lines) || (handle = sl_put(SL_LINE_LIST, lines)) == 0) {
		sl_freeLines(lines);
		goto nomem;
	}
	tn_closeClassifier(classifierHandle);
	return sl_newRef(env, "com/zenvitec/tntc/LineResultList", handle);
nomem:
	sl_throw(env, "java/lang/OutOfMemoryError", "TextLineUtFigSeparation result");
	return NULL;
}

JNIEXPORT void JNICALL Java_com_zenvitec_tntc_LineResultList__1dispose(JNIEnv *env, jobject self, jint handle)
{
	SlLines *lines = sl_get(handle, SL_LINE_LIST);
	if (lines == NULL) return;
	sl_drop(handle);
	sl_freeLines(lines);
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tntc_LineResultList__1getLineResultCount(JNIEnv *env, jobject self, jint handle)
{
	SlLines *lines = sl_require(env, handle, SL_LINE_LIST);
	return lines ? lines->count : 0;
}

JNIEXPORT jobject JNICALL Java_com_zenvitec_tntc_LineResultList__1getLineResultRefAt(JNIEnv *env, jobject self, jint handle, jint index)
{
	SlLines *lines = sl_require(env, handle, SL_LINE_LIST);
	if (lines == NULL || !sl_checkIndex(env, index, lines->count)) return NULL;
	return sl_newRef(env, "com/zenvitec/tntc/LineResultRef", lines->items[index]->handle);
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tntc_LineResultRef__1getBoundPtCount(JNIEnv *env, jobject self, jint handle)
{
	return sl_require(env, handle, SL_LINE) ? 4 : 0;
}

JNIEXPORT void JNICALL Java_com_zenvitec_tntc_LineResultRef__1getBoundPtAt(JNIEnv *env, jobject self, jint handle, jint index, jfloatArray xy)
{
	SlLine *line = sl_require(env, handle, SL_LINE);
	float point[2];
	if (line == NULL || !sl_checkIndex(env, index, 4)) return;
	sl_boundVertex(line, index, point);
	sl_setXY(env, xy, point);
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tntc_LineResultRef__1getBaselinePtCount(JNIEnv *env, jobject self, jint handle)
{
	return sl_require(env, handle, SL_LINE) ? 2 : 0;
}

JNIEXPORT void JNICALL Java_com_zenvitec_tntc_LineResultRef__1getBaselinePtAt(JNIEnv *env, jobject self, jint handle, jint index, jfloatArray xy)
{
	SlLine *line = sl_require(env, handle, SL_LINE);
	float point[2];
	if (line == NULL || !sl_checkIndex(env, index, 2)) return;
	/* the bottom edge: left-bottom, then right-bottom */
	sl_boundVertex(line, index == 0 ? 3 : 2, point);
	sl_setXY(env, xy, point);
}

JNIEXPORT jint JNICALL Java_com_zenvitec_tntc_LineResultRef__1getStrokeIdCount(JNIEnv *env, jobject self, jint handle)
{
	SlLine *line = sl_require(env, handle, SL_LINE);
	return line ? line->strokes.count : 0;
}

JNIEXPORT jstring JNICALL Java_com_zenvitec_tntc_LineResultRef__1getStrokeIdAt(JNIEnv *env, jobject self, jint handle, jint index)
{
	SlLine *line = sl_require(env, handle, SL_LINE);
	if (line == NULL || !sl_checkIndex(env, index, line->strokes.count)) return NULL;
	return (*env)->NewStringUTF(env, line->strokes.items[index]->id);
}
