/*
 * Spatial index of rectangular blocks for jni.library.mesh.MeshManager.
 *
 * Blocks are grouped by an id given as two longs; the blocks of one id are numbered 0..n-1 in the
 * order they were added, and that number is the layer id (block index) reported on a hit.
 * Rectangles arrive as left, top, right, bottom. The blocks are kept in a uniform grid over the
 * bounds set by native_updateBounds; a block outside the bounds goes into the border cells, so it
 * stays findable whatever the bounds are.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <stdint.h>

#include "com_zenvitec_un_draw2_jni_library_mesh_MeshManager.h"

#define GRID_MAX 64
#define HASH_INITIAL 256

typedef struct {
	float l, t, r, b;
} MsRect;

typedef struct MsEntry {
	jlong id1, id2;
	unsigned long seq;		/* order of creation, for a stable report order */
	MsRect *blocks;
	int count, cap;
	struct MsEntry *next;	/* hash chain */
} MsEntry;

typedef struct {
	MsEntry *entry;
	int index;
} MsRef;

typedef struct {
	MsRef *refs;
	int count, cap;
} MsCell;

typedef struct {
	MsRect bounds;
	int cols, rows;
	float cellW, cellH;
	MsCell *cells;

	MsEntry **table;
	int tableSize;
	int entryCount;
	int blockCount;
	unsigned long nextSeq;

	/* batch state */
	MsEntry *batch;
	MsRect *pending;
	int pendingCount, pendingCap;

	/* search scratch */
	MsRef *hits;
	int hitCount, hitCap;
} MsMesh;

static void *grow(void *p, int *cap, int need, size_t size)
{
	if (need <= *cap) {
		return p;
	}
	int ncap = *cap ? *cap : 8;
	while (ncap < need) {
		ncap *= 2;
	}
	void *q = realloc(p, (size_t)ncap * size);
	if (q == NULL) {
		return NULL;
	}
	*cap = ncap;
	return q;
}

static MsRect normRect(float l, float t, float r, float b)
{
	MsRect rc;
	rc.l = l < r ? l : r;
	rc.r = l < r ? r : l;
	rc.t = t < b ? t : b;
	rc.b = t < b ? b : t;
	return rc;
}

/* ---- grid ---- */

static int cellCoord(float v, float origin, float size, int n)
{
	if (!(size > 0.0f)) {
		return 0;
	}
	float f = floorf((v - origin) / size);
	if (!(f >= 0.0f)) {		/* also NaN */
		return 0;
	}
	if (f >= (float)n) {
		return n - 1;
	}
	return (int)f;
}

static void cellRange(MsMesh *m, const MsRect *rc, int *x0, int *y0, int *x1, int *y1)
{
	*x0 = cellCoord(rc->l, m->bounds.l, m->cellW, m->cols);
	*x1 = cellCoord(rc->r, m->bounds.l, m->cellW, m->cols);
	*y0 = cellCoord(rc->t, m->bounds.t, m->cellH, m->rows);
	*y1 = cellCoord(rc->b, m->bounds.t, m->cellH, m->rows);
}

static void gridInsert(MsMesh *m, MsEntry *e, int index)
{
	int x0, y0, x1, y1;
	cellRange(m, &e->blocks[index], &x0, &y0, &x1, &y1);
	for (int y = y0; y <= y1; y++) {
		for (int x = x0; x <= x1; x++) {
			MsCell *c = &m->cells[y * m->cols + x];
			MsRef *refs = grow(c->refs, &c->cap, c->count + 1, sizeof(MsRef));
			if (refs == NULL) {
				continue;
			}
			c->refs = refs;
			c->refs[c->count].entry = e;
			c->refs[c->count].index = index;
			c->count++;
		}
	}
}

static void gridRemove(MsMesh *m, MsEntry *e, int index)
{
	int x0, y0, x1, y1;
	cellRange(m, &e->blocks[index], &x0, &y0, &x1, &y1);
	for (int y = y0; y <= y1; y++) {
		for (int x = x0; x <= x1; x++) {
			MsCell *c = &m->cells[y * m->cols + x];
			for (int i = 0; i < c->count; i++) {
				if (c->refs[i].entry == e && c->refs[i].index == index) {
					c->refs[i] = c->refs[--c->count];
					break;
				}
			}
		}
	}
}

static void gridFree(MsMesh *m)
{
	if (m->cells != NULL) {
		for (int i = 0; i < m->cols * m->rows; i++) {
			free(m->cells[i].refs);
		}
		free(m->cells);
		m->cells = NULL;
	}
}

/* Lays a new grid over bounds and puts every block into it again. */
static void gridBuild(MsMesh *m, MsRect bounds)
{
	gridFree(m);
	m->bounds = bounds;
	float w = bounds.r - bounds.l, h = bounds.b - bounds.t;
	m->cols = m->rows = 1;
	if (w > 0.0f && h > 0.0f) {
		/* square-ish cells, at most GRID_MAX along the longer side */
		float cell = (w > h ? w : h) / GRID_MAX;
		m->cols = (int)ceilf(w / cell);
		m->rows = (int)ceilf(h / cell);
		if (m->cols < 1) m->cols = 1;
		if (m->rows < 1) m->rows = 1;
		if (m->cols > GRID_MAX) m->cols = GRID_MAX;
		if (m->rows > GRID_MAX) m->rows = GRID_MAX;
	}
	m->cellW = w / m->cols;
	m->cellH = h / m->rows;
	m->cells = calloc((size_t)m->cols * m->rows, sizeof(MsCell));
	if (m->cells == NULL) {
		m->cols = m->rows = 0;
		return;
	}
	for (int i = 0; i < m->tableSize; i++) {
		for (MsEntry *e = m->table[i]; e != NULL; e = e->next) {
			for (int k = 0; k < e->count; k++) {
				gridInsert(m, e, k);
			}
		}
	}
}

/* ---- id table ---- */

static unsigned hashId(jlong id1, jlong id2)
{
	unsigned long long h = (unsigned long long)id1 * 0x9E3779B97F4A7C15ULL;
	h ^= (unsigned long long)id2 + 0x632BE59BD9B4E019ULL + (h << 6) + (h >> 2);
	return (unsigned)(h ^ (h >> 32));
}

static MsEntry *findEntry(MsMesh *m, jlong id1, jlong id2)
{
	for (MsEntry *e = m->table[hashId(id1, id2) & (m->tableSize - 1)]; e != NULL; e = e->next) {
		if (e->id1 == id1 && e->id2 == id2) {
			return e;
		}
	}
	return NULL;
}

static MsEntry *createEntry(MsMesh *m, jlong id1, jlong id2)
{
	if (m->entryCount >= m->tableSize) {
		int nsize = m->tableSize * 2;
		MsEntry **ntable = calloc((size_t)nsize, sizeof(MsEntry *));
		if (ntable == NULL) {
			return NULL;
		}
		for (int i = 0; i < m->tableSize; i++) {
			MsEntry *e = m->table[i];
			while (e != NULL) {
				MsEntry *next = e->next;
				unsigned slot = hashId(e->id1, e->id2) & (nsize - 1);
				e->next = ntable[slot];
				ntable[slot] = e;
				e = next;
			}
		}
		free(m->table);
		m->table = ntable;
		m->tableSize = nsize;
	}
	MsEntry *e = calloc(1, sizeof(MsEntry));
	if (e == NULL) {
		return NULL;
	}
	e->id1 = id1;
	e->id2 = id2;
	e->seq = m->nextSeq++;
	unsigned slot = hashId(id1, id2) & (m->tableSize - 1);
	e->next = m->table[slot];
	m->table[slot] = e;
	m->entryCount++;
	return e;
}

static void appendBlock(MsMesh *m, MsEntry *e, MsRect rc)
{
	MsRect *blocks = grow(e->blocks, &e->cap, e->count + 1, sizeof(MsRect));
	if (blocks == NULL) {
		return;
	}
	e->blocks = blocks;
	e->blocks[e->count] = rc;
	gridInsert(m, e, e->count);
	e->count++;
	m->blockCount++;
}

static void replaceBlock(MsMesh *m, MsEntry *e, int index, MsRect rc)
{
	gridRemove(m, e, index);
	e->blocks[index] = rc;
	gridInsert(m, e, index);
}

static void removeEntry(MsMesh *m, MsEntry *e)
{
	for (int k = 0; k < e->count; k++) {
		gridRemove(m, e, k);
	}
	MsEntry **pp = &m->table[hashId(e->id1, e->id2) & (m->tableSize - 1)];
	while (*pp != e) {
		pp = &(*pp)->next;
	}
	*pp = e->next;
	m->entryCount--;
	m->blockCount -= e->count;
	if (m->batch == e) {
		m->batch = NULL;
	}
	free(e->blocks);
	free(e);
}

static void removeAll(MsMesh *m)
{
	for (int i = 0; i < m->tableSize; i++) {
		MsEntry *e = m->table[i];
		while (e != NULL) {
			MsEntry *next = e->next;
			free(e->blocks);
			free(e);
			e = next;
		}
		m->table[i] = NULL;
	}
	m->entryCount = 0;
	m->blockCount = 0;
	m->batch = NULL;
	for (int i = 0; i < m->cols * m->rows; i++) {
		m->cells[i].count = 0;
	}
}

/* ---- search ---- */

/* Liang-Barsky: does the segment p-q touch the rectangle? */
static int segmentHitsRect(float x1, float y1, float x2, float y2, const MsRect *rc)
{
	double t0 = 0.0, t1 = 1.0;
	double dx = x2 - x1, dy = y2 - y1;
	double p[4] = { -dx, dx, -dy, dy };
	double q[4] = { x1 - rc->l, rc->r - x1, y1 - rc->t, rc->b - y1 };
	for (int i = 0; i < 4; i++) {
		if (p[i] == 0.0) {
			if (q[i] < 0.0) {
				return 0;
			}
		}
		else {
			double r = q[i] / p[i];
			if (p[i] < 0.0) {
				if (r > t1) return 0;
				if (r > t0) t0 = r;
			}
			else {
				if (r < t0) return 0;
				if (r < t1) t1 = r;
			}
		}
	}
	return 1;
}

enum { QUERY_POINT, QUERY_SEGMENT, QUERY_BOUNDS };

typedef struct {
	int kind;
	float x1, y1, x2, y2;	/* point, segment ends, or bounds l,t,r,b */
	float margin;
} MsQuery;

static int blockHit(const MsQuery *q, const MsRect *b)
{
	MsRect rc = { b->l - q->margin, b->t - q->margin, b->r + q->margin, b->b + q->margin };
	switch (q->kind) {
	case QUERY_POINT:
		return rc.l <= q->x1 && q->x1 <= rc.r && rc.t <= q->y1 && q->y1 <= rc.b;
	case QUERY_SEGMENT:
		return segmentHitsRect(q->x1, q->y1, q->x2, q->y2, &rc);
	default:
		return rc.l <= q->x2 && q->x1 <= rc.r && rc.t <= q->y2 && q->y1 <= rc.b;
	}
}

static int compareRefs(const void *a, const void *b)
{
	const MsRef *p = a, *q = b;
	if (p->entry != q->entry) {
		return p->entry->seq < q->entry->seq ? -1 : 1;
	}
	return p->index - q->index;
}

/* Collects the hit blocks into m->hits, each once, ordered by id (creation order) and index. */
static void collectHits(MsMesh *m, const MsQuery *q)
{
	MsRect area;
	if (q->kind == QUERY_BOUNDS) {
		area = normRect(q->x1, q->y1, q->x2, q->y2);
	}
	else if (q->kind == QUERY_SEGMENT) {
		area = normRect(q->x1, q->y1, q->x2, q->y2);
	}
	else {
		area = normRect(q->x1, q->y1, q->x1, q->y1);
	}
	MsQuery nq = *q;
	if (q->kind == QUERY_BOUNDS) {
		nq.x1 = area.l; nq.y1 = area.t; nq.x2 = area.r; nq.y2 = area.b;
	}
	/* blocks are inflated by the margin, so the cells of the area inflated by it hold them all */
	area.l -= q->margin; area.t -= q->margin; area.r += q->margin; area.b += q->margin;

	m->hitCount = 0;
	if (m->cells == NULL) {
		return;
	}
	int x0, y0, x1, y1;
	cellRange(m, &area, &x0, &y0, &x1, &y1);
	for (int y = y0; y <= y1; y++) {
		for (int x = x0; x <= x1; x++) {
			MsCell *c = &m->cells[y * m->cols + x];
			for (int i = 0; i < c->count; i++) {
				MsRef r = c->refs[i];
				if (blockHit(&nq, &r.entry->blocks[r.index])) {
					MsRef *hits = grow(m->hits, &m->hitCap, m->hitCount + 1, sizeof(MsRef));
					if (hits == NULL) {
						return;
					}
					m->hits = hits;
					m->hits[m->hitCount++] = r;
				}
			}
		}
	}
	/* a block spanning several cells is found in each of them */
	qsort(m->hits, (size_t)m->hitCount, sizeof(MsRef), compareRefs);
	int n = 0;
	for (int i = 0; i < m->hitCount; i++) {
		if (n == 0 || m->hits[n - 1].entry != m->hits[i].entry || m->hits[n - 1].index != m->hits[i].index) {
			m->hits[n++] = m->hits[i];
		}
	}
	m->hitCount = n;
}

/* One report per hit block; the owner is asked first whether the block's id is excluded. */
static void search(JNIEnv *env, MsMesh *m, jobject owner, const MsQuery *q)
{
	jclass cls = (*env)->GetObjectClass(env, owner);
	jmethodID checkExclusion = (*env)->GetMethodID(env, cls, "checkExclusion", "(JJ)Z");
	jmethodID receiveHitReport = (*env)->GetMethodID(env, cls, "receiveHitReport", "(JJFFFFI)V");
	if (checkExclusion == NULL || receiveHitReport == NULL) {
		return;
	}
	collectHits(m, q);
	for (int i = 0; i < m->hitCount; i++) {
		MsEntry *e = m->hits[i].entry;
		int index = m->hits[i].index;
		jboolean excluded = (*env)->CallBooleanMethod(env, owner, checkExclusion, e->id1, e->id2);
		if ((*env)->ExceptionCheck(env)) {
			return;
		}
		if (excluded) {
			continue;
		}
		MsRect *b = &e->blocks[index];
		(*env)->CallVoidMethod(env, owner, receiveHitReport, e->id1, e->id2, b->l, b->t, b->r, b->b, (jint)index);
		if ((*env)->ExceptionCheck(env)) {
			return;
		}
	}
}

/* One report per hit id, with the indices of all its hit blocks; no exclusion. */
static void directSearch(JNIEnv *env, MsMesh *m, jobject owner, const MsQuery *q)
{
	jclass cls = (*env)->GetObjectClass(env, owner);
	jmethodID receiveHitsReport = (*env)->GetMethodID(env, cls, "receiveHitsReport", "(JJ[I)V");
	if (receiveHitsReport == NULL) {
		return;
	}
	collectHits(m, q);
	int i = 0;
	while (i < m->hitCount) {
		MsEntry *e = m->hits[i].entry;
		int j = i;
		while (j < m->hitCount && m->hits[j].entry == e) {
			j++;
		}
		jintArray indices = (*env)->NewIntArray(env, j - i);
		if (indices == NULL) {
			return;
		}
		for (int k = i; k < j; k++) {
			jint index = m->hits[k].index;
			(*env)->SetIntArrayRegion(env, indices, k - i, 1, &index);
		}
		(*env)->CallVoidMethod(env, owner, receiveHitsReport, e->id1, e->id2, indices);
		(*env)->DeleteLocalRef(env, indices);
		if ((*env)->ExceptionCheck(env)) {
			return;
		}
		i = j;
	}
}

/* ---- JNI ---- */

#define MESH(h) ((MsMesh *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1create
	(JNIEnv *env, jclass cls)
{
	MsMesh *m = calloc(1, sizeof(MsMesh));
	if (m == NULL) {
		return 0;
	}
	m->tableSize = HASH_INITIAL;
	m->table = calloc(HASH_INITIAL, sizeof(MsEntry *));
	MsRect empty = { 0, 0, 0, 0 };
	gridBuild(m, empty);
	return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1destroy
	(JNIEnv *env, jclass cls, jlong handle)
{
	MsMesh *m = MESH(handle);
	if (m == NULL) {
		return;
	}
	removeAll(m);
	gridFree(m);
	free(m->table);
	free(m->pending);
	free(m->hits);
	free(m);
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1updateBounds
	(JNIEnv *env, jclass cls, jlong handle, jfloat l, jfloat t, jfloat r, jfloat b)
{
	gridBuild(MESH(handle), normRect(l, t, r, b));
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1addBlocksBegin
	(JNIEnv *env, jclass cls, jlong handle, jlong id1, jlong id2)
{
	MsMesh *m = MESH(handle);
	m->batch = findEntry(m, id1, id2);
	if (m->batch == NULL) {
		m->batch = createEntry(m, id1, id2);
	}
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1addBlocksExec
	(JNIEnv *env, jclass cls, jlong handle, jfloat l, jfloat t, jfloat r, jfloat b)
{
	MsMesh *m = MESH(handle);
	if (m->batch != NULL) {
		appendBlock(m, m->batch, normRect(l, t, r, b));
	}
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1addBlocksEnd
	(JNIEnv *env, jclass cls, jlong handle)
{
	MESH(handle)->batch = NULL;
}

/* The new rectangles are held until End, which applies them only when their count matches. */
JNIEXPORT jboolean JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1updateBlocksBegin
	(JNIEnv *env, jclass cls, jlong handle, jlong id1, jlong id2)
{
	MsMesh *m = MESH(handle);
	m->batch = findEntry(m, id1, id2);
	m->pendingCount = 0;
	return m->batch != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1updateBlocksExec
	(JNIEnv *env, jclass cls, jlong handle, jfloat l, jfloat t, jfloat r, jfloat b)
{
	MsMesh *m = MESH(handle);
	if (m->batch == NULL) {
		return;
	}
	MsRect *pending = grow(m->pending, &m->pendingCap, m->pendingCount + 1, sizeof(MsRect));
	if (pending == NULL) {
		return;
	}
	m->pending = pending;
	m->pending[m->pendingCount++] = normRect(l, t, r, b);
}

JNIEXPORT jboolean JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1updateBlocksEnd
	(JNIEnv *env, jclass cls, jlong handle)
{
	MsMesh *m = MESH(handle);
	MsEntry *e = m->batch;
	m->batch = NULL;
	if (e == NULL || m->pendingCount != e->count) {
		return JNI_FALSE;
	}
	for (int k = 0; k < e->count; k++) {
		replaceBlock(m, e, k, m->pending[k]);
	}
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1addBlock
	(JNIEnv *env, jclass cls, jlong handle, jfloat l, jfloat t, jfloat r, jfloat b, jlong id1, jlong id2)
{
	MsMesh *m = MESH(handle);
	MsEntry *e = findEntry(m, id1, id2);
	if (e == NULL) {
		e = createEntry(m, id1, id2);
	}
	if (e != NULL) {
		appendBlock(m, e, normRect(l, t, r, b));
	}
}

JNIEXPORT jboolean JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1updateBlock
	(JNIEnv *env, jclass cls, jlong handle, jfloat l, jfloat t, jfloat r, jfloat b, jint layerId, jlong id1, jlong id2)
{
	MsMesh *m = MESH(handle);
	MsEntry *e = findEntry(m, id1, id2);
	if (e == NULL || layerId < 0 || layerId >= e->count) {
		return JNI_FALSE;
	}
	replaceBlock(m, e, layerId, normRect(l, t, r, b));
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1removeBlocksWithId
	(JNIEnv *env, jclass cls, jlong handle, jlong id1, jlong id2)
{
	MsMesh *m = MESH(handle);
	MsEntry *e = findEntry(m, id1, id2);
	if (e != NULL) {
		removeEntry(m, e);
	}
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1removeAllBlocks
	(JNIEnv *env, jclass cls, jlong handle)
{
	removeAll(MESH(handle));
}

JNIEXPORT jint JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1blockCountWithId
	(JNIEnv *env, jclass cls, jlong handle, jlong id1, jlong id2)
{
	MsEntry *e = findEntry(MESH(handle), id1, id2);
	return e != NULL ? e->count : 0;
}

JNIEXPORT jint JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1blockCount
	(JNIEnv *env, jclass cls, jlong handle)
{
	return MESH(handle)->blockCount;
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1searchWithPoint
	(JNIEnv *env, jclass cls, jlong handle, jobject owner, jfloat x, jfloat y, jfloat threshold)
{
	MsQuery q = { QUERY_POINT, x, y, x, y, threshold };
	search(env, MESH(handle), owner, &q);
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1searchWithSegment
	(JNIEnv *env, jclass cls, jlong handle, jobject owner, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat threshold)
{
	MsQuery q = { QUERY_SEGMENT, x1, y1, x2, y2, threshold };
	search(env, MESH(handle), owner, &q);
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1searchWithBounds
	(JNIEnv *env, jclass cls, jlong handle, jobject owner, jfloat l, jfloat t, jfloat r, jfloat b)
{
	MsQuery q = { QUERY_BOUNDS, l, t, r, b, 0.0f };
	search(env, MESH(handle), owner, &q);
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1directSearchWithPoint
	(JNIEnv *env, jclass cls, jlong handle, jobject owner, jfloat x, jfloat y, jfloat threshold)
{
	MsQuery q = { QUERY_POINT, x, y, x, y, threshold };
	directSearch(env, MESH(handle), owner, &q);
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1directSearchWithSegment
	(JNIEnv *env, jclass cls, jlong handle, jobject owner, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat threshold)
{
	MsQuery q = { QUERY_SEGMENT, x1, y1, x2, y2, threshold };
	directSearch(env, MESH(handle), owner, &q);
}

JNIEXPORT void JNICALL Java_com_zenvitec_un_draw2_jni_library_mesh_MeshManager_native_1directSearchWithBounds
	(JNIEnv *env, jclass cls, jlong handle, jobject owner, jfloat l, jfloat t, jfloat r, jfloat b)
{
	MsQuery q = { QUERY_BOUNDS, l, t, r, b, 0.0f };
	directSearch(env, MESH(handle), owner, &q);
}
