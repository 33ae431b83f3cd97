/*
 * Stand-in part shared by the two closed handwriting engines TextLineExtractorComponent and
 * TextNoTextClassifyComponent (included by both; each library keeps its own copy of the state).
 * Neither engine is rebuilt: this plain grouping takes their place.
 *
 * Handles: the Java side keeps every engine object as a Java int, so objects are kept in a handle
 * table and a handle is the slot number + 1 (0 is no object). Each entry has a kind; a handle read
 * with another kind, or after it was dropped, is refused.
 *
 * Grouping: each stroke is taken as its bounding box. Strokes whose vertical spans overlap (chained,
 * top to bottom) form one band; with a line coefficient above 0, a band is also cut where the gap
 * between strokes, left to right, is wider than coefficient x band height. Each part is a line whose
 * bound is the rectangle around its strokes (4 vertices: left-top, right-top, right-bottom,
 * left-bottom) and whose baseline is that rectangle's bottom edge, left to right. Lines come top to
 * bottom, then left to right; the strokes of a line keep the order they were added in. There is no
 * figure detection: every stroke is text.
 */
#ifndef STROKELINES_H
#define STROKELINES_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

enum { SL_FREE = 0, SL_LINE_LIST, SL_LINE, SL_STROKE, SL_INK_PAGE, SL_CLASSIFIER };

typedef struct SlStroke {
	char *id;
	float left, top, right, bottom;
	int handle;                     /* table handle while the stroke sits in a result, else 0 */
} SlStroke;

typedef struct SlStrokes {
	SlStroke **items;
	int count, cap;
} SlStrokes;

typedef struct SlLine {
	SlStrokes strokes;              /* the line's strokes (owned) */
	float left, top, right, bottom;
	int handle;
} SlLine;

typedef struct SlLines {
	SlLine **items;
	int count;
} SlLines;

typedef struct SlEntry {
	int kind;
	void *ptr;
} SlEntry;

static SlEntry *sl_table = NULL;
static int sl_tableSize = 0;

/* Puts ptr into the table; returns its handle, or 0 when memory runs out. */
static int sl_put(int kind, void *ptr)
{
	int i;
	for (i = 0; i < sl_tableSize; i++) {
		if (sl_table[i].kind == SL_FREE) break;
	}
	if (i == sl_tableSize) {
		int size = sl_tableSize ? sl_tableSize * 2 : 64;
		SlEntry *table = realloc(sl_table, size * sizeof(SlEntry));
		if (table == NULL) return 0;
		memset(table + sl_tableSize, 0, (size - sl_tableSize) * sizeof(SlEntry));
		sl_table = table;
		sl_tableSize = size;
	}
	sl_table[i].kind = kind;
	sl_table[i].ptr = ptr;
	return i + 1;
}

static void *sl_get(int handle, int kind)
{
	if (handle < 1 || handle > sl_tableSize || sl_table[handle - 1].kind != kind) return NULL;
	return sl_table[handle - 1].ptr;
}

static void sl_drop(int handle)
{
	if (handle >= 1 && handle <= sl_tableSize) {
		sl_table[handle - 1].kind = SL_FREE;
		sl_table[handle - 1].ptr = NULL;
	}
}

static void sl_throw(JNIEnv *env, const char *className, const char *message)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

/* Fetches the object of a handle, or throws IllegalStateException and returns NULL. */
static void *sl_require(JNIEnv *env, int handle, int kind)
{
	void *ptr = sl_get(handle, kind);
	if (ptr == NULL) sl_throw(env, "java/lang/IllegalStateException", "invalid or released engine handle");
	return ptr;
}

static int sl_checkIndex(JNIEnv *env, int index, int count)
{
	if (index >= 0 && index < count) return 1;
	sl_throw(env, "java/lang/IndexOutOfBoundsException", "index out of range");
	return 0;
}

/* Builds a Java wrapper through its (int) constructor. */
static jobject sl_newRef(JNIEnv *env, const char *className, int handle)
{
	jclass cls = (*env)->FindClass(env, className);
	jmethodID init;
	if (cls == NULL) return NULL;
	init = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
	if (init == NULL) return NULL;
	return (*env)->NewObject(env, cls, init, (jint) handle);
}

static void sl_freeStroke(SlStroke *stroke)
{
	if (stroke == NULL) return;
	sl_drop(stroke->handle);
	free(stroke->id);
	free(stroke);
}

static void sl_clearStrokes(SlStrokes *strokes)
{
	int i;
	for (i = 0; i < strokes->count; i++) sl_freeStroke(strokes->items[i]);
	free(strokes->items);
	strokes->items = NULL;
	strokes->count = strokes->cap = 0;
}

static int sl_appendStroke(SlStrokes *strokes, SlStroke *stroke)
{
	if (strokes->count == strokes->cap) {
		int cap = strokes->cap ? strokes->cap * 2 : 16;
		SlStroke **items = realloc(strokes->items, cap * sizeof(SlStroke *));
		if (items == NULL) return 0;
		strokes->items = items;
		strokes->cap = cap;
	}
	strokes->items[strokes->count++] = stroke;
	return 1;
}

/* Frees the lines with their strokes and drops their handles. */
static void sl_freeLines(SlLines *lines)
{
	int i;
	if (lines == NULL) return;
	for (i = 0; i < lines->count; i++) {
		sl_clearStrokes(&lines->items[i]->strokes);
		sl_drop(lines->items[i]->handle);
		free(lines->items[i]);
	}
	free(lines->items);
	free(lines);
}

enum { SL_OK = 0, SL_NO_MEMORY, SL_BAD_ARG };

/*
 * Reads one stroke (its id and List<PointF>) and appends its bounding box to strokes. A stroke
 * without id or points is refused (SL_BAD_ARG).
 */
static int sl_addStroke(JNIEnv *env, SlStrokes *strokes, jstring strokeId, jobject points)
{
	jclass listCls, pointCls;
	jmethodID sizeId, getId;
	jfieldID xId, yId;
	SlStroke *stroke;
	const char *id;
	int count, i, found = 0;

	if (strokeId == NULL || points == NULL) return SL_BAD_ARG;
	listCls = (*env)->FindClass(env, "java/util/List");
	pointCls = (*env)->FindClass(env, "android/graphics/PointF");
	if (listCls == NULL || pointCls == NULL) return SL_BAD_ARG;
	sizeId = (*env)->GetMethodID(env, listCls, "size", "()I");
	getId = (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;");
	xId = (*env)->GetFieldID(env, pointCls, "x", "F");
	yId = (*env)->GetFieldID(env, pointCls, "y", "F");
	if (sizeId == NULL || getId == NULL || xId == NULL || yId == NULL) return SL_BAD_ARG;

	stroke = calloc(1, sizeof(SlStroke));
	if (stroke == NULL) return SL_NO_MEMORY;
	count = (*env)->CallIntMethod(env, points, sizeId);
	for (i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
		jobject pt = (*env)->CallObjectMethod(env, points, getId, (jint) i);
		float x, y;
		if (pt == NULL) continue;
		x = (*env)->GetFloatField(env, pt, xId);
		y = (*env)->GetFloatField(env, pt, yId);
		(*env)->DeleteLocalRef(env, pt);
		if (!found || x < stroke->left) stroke->left = x;
		if (!found || y < stroke->top) stroke->top = y;
		if (!found || x > stroke->right) stroke->right = x;
		if (!found || y > stroke->bottom) stroke->bottom = y;
		found = 1;
	}
	if (!found || (*env)->ExceptionCheck(env)) {
		free(stroke);
		return SL_BAD_ARG;
	}
	id = (*env)->GetStringUTFChars(env, strokeId, NULL);
	if (id == NULL) {
		free(stroke);
		return SL_NO_MEMORY;
	}
	stroke->id = strdup(id);
	(*env)->ReleaseStringUTFChars(env, strokeId, id);
	if (stroke->id == NULL || !sl_appendStroke(strokes, stroke)) {
		free(stroke->id);
		free(stroke);
		return SL_NO_MEMORY;
	}
	return SL_OK;
}

static SlStroke **sl_sortBase;

static int sl_byTop(const void *a, const void *b)
{
	const SlStroke *sa = sl_sortBase[*(const int *) a], *sb = sl_sortBase[*(const int *) b];
	if (sa->top != sb->top) return sa->top < sb->top ? -1 : 1;
	return *(const int *) a - *(const int *) b;
}

static int sl_byLeft(const void *a, const void *b)
{
	const SlStroke *sa = sl_sortBase[*(const int *) a], *sb = sl_sortBase[*(const int *) b];
	if (sa->left != sb->left) return sa->left < sb->left ? -1 : 1;
	return *(const int *) a - *(const int *) b;
}

static int sl_byPosition(const void *a, const void *b)
{
	const SlLine *la = *(SlLine * const *) a, *lb = *(SlLine * const *) b;
	if (la->top != lb->top) return la->top < lb->top ? -1 : 1;
	if (la->left != lb->left) return la->left < lb->left ? -1 : 1;
	return 0;
}

/*
 * Groups the strokes into lines (see the top of this file). The strokes move into the lines, so
 * strokes is left empty. Returns NULL when memory runs out (strokes then stay as they were).
 */
static SlLines *sl_groupLines(SlStrokes *strokes, float lineCoef)
{
	int n = strokes->count, i, j, lineCount = 0;
	int *order = malloc((n ? n : 1) * sizeof(int));
	int *lineOf = malloc((n ? n : 1) * sizeof(int));
	SlLines *lines = calloc(1, sizeof(SlLines));

	if (order == NULL || lineOf == NULL || lines == NULL) goto fail;
	sl_sortBase = strokes->items;
	for (i = 0; i < n; i++) order[i] = i;
	qsort(order, n, sizeof(int), sl_byTop);

	/* bands of vertical overlap: order[i..j) */
	for (i = 0; i < n; i = j) {
		float bandTop = strokes->items[order[i]]->top, bandBottom = strokes->items[order[i]]->bottom;
		float right = 0;
		int k;
		for (j = i + 1; j < n && strokes->items[order[j]]->top < bandBottom; j++) {
			if (strokes->items[order[j]]->bottom > bandBottom) bandBottom = strokes->items[order[j]]->bottom;
		}
		/* cut the band at gaps wider than lineCoef x its height */
		qsort(order + i, j - i, sizeof(int), sl_byLeft);
		for (k = i; k < j; k++) {
			SlStroke *s = strokes->items[order[k]];
			if (k == i || (lineCoef > 0 && s->left - right > lineCoef * (bandBottom - bandTop))) {
				lineCount++;
				right = s->right;
			} else if (s->right > right) {
				right = s->right;
			}
			lineOf[order[k]] = lineCount - 1;
		}
	}

	lines->items = calloc(lineCount ? lineCount : 1, sizeof(SlLine *));
	if (lines->items == NULL) goto fail;
	for (i = 0; i < lineCount; i++) {
		lines->items[i] = calloc(1, sizeof(SlLine));
		if (lines->items[i] == NULL) goto fail;
		lines->count++;
	}
	/* strokes join their lines in the order they were added */
	for (i = 0; i < n; i++) {
		SlLine *line = lines->items[lineOf[i]];
		SlStroke *s = strokes->items[i];
		if (line->strokes.count == 0 || s->left < line->left) line->left = s->left;
		if (line->strokes.count == 0 || s->top < line->top) line->top = s->top;
		if (line->strokes.count == 0 || s->right > line->right) line->right = s->right;
		if (line->strokes.count == 0 || s->bottom > line->bottom) line->bottom = s->bottom;
		if (!sl_appendStroke(&line->strokes, s)) goto fail;
	}
	qsort(lines->items, lines->count, sizeof(SlLine *), sl_byPosition);

	free(strokes->items);
	strokes->items = NULL;
	strokes->count = strokes->cap = 0;
	free(order);
	free(lineOf);
	return lines;

fail:
	/* the strokes still belong to strokes: only the line arrays are freed */
	if (lines != NULL) {
		for (i = 0; i < lines->count; i++) {
			free(lines->items[i]->strokes.items);
			free(lines->items[i]);
		}
		free(lines->items);
		free(lines);
	}
	free(order);
	free(lineOf);
	return NULL;
}

/* Gives each line and each of its strokes a handle; 0 when memory runs out. */
static int sl_registerLines(SlLines *lines)
{
	int i, k;
	for (i = 0; i < lines->count; i++) {
		SlLine *line = lines->items[i];
		if ((line->handle = sl_put(SL_LINE, line)) == 0) return 0;
		for (k = 0; k < line->strokes.count; k++) {
			SlStroke *s = line->strokes.items[k];
			if ((s->handle = sl_put(SL_STROKE, s)) == 0) return 0;
		}
	}
	return 1;
}

/* Vertex index of the bound rectangle: left-top, right-top, right-bottom, left-bottom. */
static void sl_boundVertex(const SlLine *line, int index, float *xy)
{
	xy[0] = (index == 1 || index == 2) ? line->right : line->left;
	xy[1] = (index >= 2) ? line->bottom : line->top;
}

static void sl_setXY(JNIEnv *env, jfloatArray xy, const float *values)
{
	if (xy == NULL || (*env)->GetArrayLength(env, xy) < 2) {
		sl_throw(env, "java/lang/IllegalArgumentException", "xy needs 2 elements");
		return;
	}
	(*env)->SetFloatArrayRegion(env, xy, 0, 2, values);
}

#endif
