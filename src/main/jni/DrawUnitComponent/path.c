/*
 * Outline operations for jni.library.fill.PathGenerator.
 *
 * A polygon arrives as a flat float array of x, y pairs laid out as a chain of quadratic Bezier
 * sections sharing their ends: P0, C1, P1, C2, P2, ... (the lasso of ui.UiImageEditorView). The
 * sections are flattened into line segments and the area they enclose (non-zero winding, the fill
 * rule the caller draws with) is worked out on the arrangement of all segments: every segment is
 * cut where it meets another, and a piece is kept when the area is inside on one side of it and
 * outside on the other, turned so that the inside lies on its left. The kept pieces are chained
 * into loops and written back in the same layout, each straight piece as a section whose control
 * point is its midpoint. Several loops are joined into one path by going from the first loop's
 * start to each other loop and back along the same line, which adds no area.
 *
 * native_simplify returns the outline of one polygon without self-intersections, native_merge the
 * outline of the union of two. null means failure (nothing is enclosed, or bad input).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#include "com_zenvitec_un_draw2_jni_library_fill_PathGenerator.h"

#define FLATTEN_TOLERANCE 0.25	/* largest distance of a flattened section from its curve */
#define FLATTEN_MAX 64

typedef struct {
	double x, y;
} PgPoint;

typedef struct {
	PgPoint *pts;
	int count, cap;
} PgPoints;

typedef struct {
	PgPoint a, b;
	int poly;
} PgEdge;

typedef struct {
	double t;
	PgPoint p;
	int vertex;
} PgSplit;

typedef struct {
	PgSplit *items;
	int count, cap;
} PgSplits;

typedef struct {
	int from, to;
	int used;
} PgPiece;

static int reserve(void **p, int *cap, int need, size_t size)
{
	if (need <= *cap) {
		return 1;
	}
	int ncap = *cap ? *cap : 16;
	while (ncap < need) {
		ncap *= 2;
	}
	void *q = realloc(*p, (size_t)ncap * size);
	if (q == NULL) {
		return 0;
	}
	*p = q;
	*cap = ncap;
	return 1;
}

static int addPoint(PgPoints *ps, double x, double y)
{
	if (!reserve((void **)&ps->pts, &ps->cap, ps->count + 1, sizeof(PgPoint))) {
		return 0;
	}
	ps->pts[ps->count].x = x;
	ps->pts[ps->count].y = y;
	ps->count++;
	return 1;
}

/*
 * Flattens one chain of sections into a closed ring (no repeated closing point). With isClosed
 * the ring is closed back to its start; otherwise the chain must end where it starts.
 */
static int flatten(JNIEnv *env, jfloatArray array, int isClosed, PgPoints *ring)
{
	if (array == NULL) {
		return 0;
	}
	jsize len = (*env)->GetArrayLength(env, array);
	int n = len / 2;
	if (n < 3) {
		return 0;
	}
	jfloat *v = (*env)->GetFloatArrayElements(env, array, NULL);
	if (v == NULL) {
		return 0;
	}
	int ok = addPoint(ring, v[0], v[1]);
	for (int i = 1; ok && i + 1 < n; i += 2) {
		double x0 = v[2 * i - 2], y0 = v[2 * i - 1];
		double cx = v[2 * i], cy = v[2 * i + 1];
		double x1 = v[2 * i + 2], y1 = v[2 * i + 3];
		double dx = x0 - 2 * cx + x1, dy = y0 - 2 * cy + y1;
		/* the chord of a piece strays from the curve by |P0 - 2C + P1| / (8 k^2) */
		int k = (int)ceil(sqrt(sqrt(dx * dx + dy * dy) / (8 * FLATTEN_TOLERANCE)));
		if (k < 1) k = 1;
		if (k > FLATTEN_MAX) k = FLATTEN_MAX;
		for (int j = 1; ok && j <= k; j++) {
			double t = (double)j / k, s = 1 - t;
			ok = addPoint(ring, s * s * x0 + 2 * s * t * cx + t * t * x1, s * s * y0 + 2 * s * t * cy + t * t * y1);
		}
	}
	(*env)->ReleaseFloatArrayElements(env, array, v, JNI_ABORT);
	if (!ok) {
		return 0;
	}
	PgPoint first = ring->pts[0], last = ring->pts[ring->count - 1];
	if (first.x == last.x && first.y == last.y) {
		ring->count--;
	}
	else if (!isClosed) {
		return 0;
	}
	return ring->count >= 3;
}

/* ---- arrangement ---- */

typedef struct {
	PgEdge *edges;
	int edgeCount, edgeCap;
	PgSplits *splits;
	PgPoint *verts;
	int vertCount, vertCap;
	PgPiece *pieces;
	int pieceCount, pieceCap;
	int polyCount;
	double eps;		/* distance under which two points are one vertex */
} PgArrangement;

static int addEdges(PgArrangement *ar, const PgPoints *ring, int poly)
{
	for (int i = 0; i < ring->count; i++) {
		PgPoint a = ring->pts[i], b = ring->pts[(i + 1) % ring->count];
		if (a.x == b.x && a.y == b.y) {
			continue;
		}
		if (!reserve((void **)&ar->edges, &ar->edgeCap, ar->edgeCount + 1, sizeof(PgEdge))) {
			return 0;
		}
		ar->edges[ar->edgeCount].a = a;
		ar->edges[ar->edgeCount].b = b;
		ar->edges[ar->edgeCount].poly = poly;
		ar->edgeCount++;
	}
	return 1;
}

static int addSplit(PgSplits *s, double t, PgPoint p)
{
	if (!reserve((void **)&s->items, &s->cap, s->count + 1, sizeof(PgSplit))) {
		return 0;
	}
	s->items[s->count].t = t;
	s->items[s->count].p = p;
	s->items[s->count].vertex = -1;
	s->count++;
	return 1;
}

static double cross(double ax, double ay, double bx, double by)
{
	return ax * by - ay * bx;
}

/* Parameter of p projected on edge e. */
static double project(const PgEdge *e, PgPoint p)
{
	double rx = e->b.x - e->a.x, ry = e->b.y - e->a.y;
	return ((p.x - e->a.x) * rx + (p.y - e->a.y) * ry) / (rx * rx + ry * ry);
}

static double distance(PgPoint p, PgPoint q)
{
	return hypot(p.x - q.x, p.y - q.y);
}

/* Cuts edges i and j where they meet, both at the same point. */
static int intersect(PgArrangement *ar, int i, int j)
{
	const PgEdge *e = &ar->edges[i], *f = &ar->edges[j];
	if (fmax(e->a.x, e->b.x) < fmin(f->a.x, f->b.x) - ar->eps || fmax(f->a.x, f->b.x) < fmin(e->a.x, e->b.x) - ar->eps ||
		fmax(e->a.y, e->b.y) < fmin(f->a.y, f->b.y) - ar->eps || fmax(f->a.y, f->b.y) < fmin(e->a.y, e->b.y) - ar->eps) {
		return 1;
	}
	double rx = e->b.x - e->a.x, ry = e->b.y - e->a.y;
	double sx = f->b.x - f->a.x, sy = f->b.y - f->a.y;
	double lr = hypot(rx, ry), ls = hypot(sx, sy);
	double d = cross(rx, ry, sx, sy);
	double qx = f->a.x - e->a.x, qy = f->a.y - e->a.y;
	double te = ar->eps / lr, tf = ar->eps / ls;
	int ok = 1;
	if (fabs(d) <= 1e-12 * lr * ls) {
		/* parallel: cut each at the other's ends when they lie on it */
		if (fabs(cross(qx, qy, rx, ry)) / lr > ar->eps) {
			return 1;
		}
		PgPoint ends[2] = { f->a, f->b };
		for (int k = 0; k < 2 && ok; k++) {
			double t = project(e, ends[k]);
			if (t > te && t < 1 - te) ok = addSplit(&ar->splits[i], t, ends[k]);
		}
		PgPoint ends2[2] = { e->a, e->b };
		for (int k = 0; k < 2 && ok; k++) {
			double u = project(f, ends2[k]);
			if (u > tf && u < 1 - tf) ok = addSplit(&ar->splits[j], u, ends2[k]);
		}
		return ok;
	}
	double t = cross(qx, qy, sx, sy) / d;
	double u = cross(qx, qy, rx, ry) / d;
	if (t < -te || t > 1 + te || u < -tf || u > 1 + tf) {
		return 1;
	}
	int tEnd = t <= te || t >= 1 - te, uEnd = u <= tf || u >= 1 - tf;
	if (tEnd && uEnd) {
		return 1;	/* they meet at ends: the vertices are joined later */
	}
	if (tEnd) {
		PgPoint p = t <= te ? e->a : e->b;
		return addSplit(&ar->splits[j], project(f, p), p);
	}
	if (uEnd) {
		PgPoint p = u <= tf ? f->a : f->b;
		return addSplit(&ar->splits[i], project(e, p), p);
	}
	PgPoint p = { e->a.x + t * rx, e->a.y + t * ry };
	return addSplit(&ar->splits[i], t, p) && addSplit(&ar->splits[j], u, p);
}

static int compareSplits(const void *a, const void *b)
{
	double d = ((const PgSplit *)a)->t - ((const PgSplit *)b)->t;
	return d < 0 ? -1 : d > 0 ? 1 : 0;
}

typedef struct {
	PgPoint p;
	int *slot;
} PgVertexRef;

static int compareVertexRefs(const void *a, const void *b)
{
	const PgVertexRef *p = a, *q = b;
	if (p->p.x != q->p.x) return p->p.x < q->p.x ? -1 : 1;
	if (p->p.y != q->p.y) return p->p.y < q->p.y ? -1 : 1;
	return 0;
}

/* Numbers the cut points; points closer than eps get the same vertex. */
static int numberVertices(PgArrangement *ar)
{
	int total = 0;
	for (int i = 0; i < ar->edgeCount; i++) {
		total += ar->splits[i].count;
	}
	PgVertexRef *refs = malloc((size_t)(total ? total : 1) * sizeof(PgVertexRef));
	int *parent = malloc((size_t)(total ? total : 1) * sizeof(int));
	if (refs == NULL || parent == NULL) {
		free(refs);
		free(parent);
		return 0;
	}
	int n = 0;
	for (int i = 0; i < ar->edgeCount; i++) {
		for (int k = 0; k < ar->splits[i].count; k++) {
			refs[n].p = ar->splits[i].items[k].p;
			refs[n].slot = &ar->splits[i].items[k].vertex;
			n++;
		}
	}
	qsort(refs, (size_t)n, sizeof(PgVertexRef), compareVertexRefs);
	/* sweep in x order; a point joins an earlier one within eps (union by first representative) */
	for (int k = 0; k < n; k++) {
		parent[k] = k;
		for (int m = k - 1; m >= 0 && refs[k].p.x - refs[m].p.x <= ar->eps; m--) {
			if (distance(refs[k].p, refs[m].p) <= ar->eps) {
				parent[k] = parent[m];
				break;
			}
		}
	}
	int ok = 1;
	for (int k = 0; k < n && ok; k++) {
		if (parent[k] == k) {
			ok = reserve((void **)&ar->verts, &ar->vertCap, ar->vertCount + 1, sizeof(PgPoint));
			if (ok) {
				ar->verts[ar->vertCount] = refs[k].p;
				*refs[k].slot = ar->vertCount++;
			}
		}
		else {
			*refs[k].slot = *refs[parent[k]].slot;
		}
	}
	free(refs);
	free(parent);
	return ok;
}

/* Non-zero winding number of polygon poly around p. */
static int winding(const PgArrangement *ar, int poly, PgPoint p)
{
	int w = 0;
	for (int i = 0; i < ar->edgeCount; i++) {
		const PgEdge *e = &ar->edges[i];
		if (e->poly != poly) {
			continue;
		}
		double side = cross(e->b.x - e->a.x, e->b.y - e->a.y, p.x - e->a.x, p.y - e->a.y);
		if (e->a.y <= p.y) {
			if (e->b.y > p.y && side > 0) w++;
		}
		else {
			if (e->b.y <= p.y && side < 0) w--;
		}
	}
	return w;
}

static int inside(const PgArrangement *ar, PgPoint p)
{
	for (int poly = 0; poly < ar->polyCount; poly++) {
		if (winding(ar, poly, p) != 0) {
			return 1;
		}
	}
	return 0;
}

static int comparePieces(const void *a, const void *b)
{
	const PgPiece *p = a, *q = b;
	if (p->from != q->from) return p->from - q->from;
	return p->to - q->to;
}

/* Cuts the edges, keeps the pieces between inside and outside, inside on their left. */
static int buildPieces(PgArrangement *ar)
{
	ar->splits = calloc((size_t)ar->edgeCount, sizeof(PgSplits));
	if (ar->splits == NULL) {
		return 0;
	}
	int ok = 1;
	for (int i = 0; i < ar->edgeCount && ok; i++) {
		ok = addSplit(&ar->splits[i], 0.0, ar->edges[i].a) && addSplit(&ar->splits[i], 1.0, ar->edges[i].b);
	}
	for (int i = 0; i < ar->edgeCount && ok; i++) {
		for (int j = i + 1; j < ar->edgeCount && ok; j++) {
			ok = intersect(ar, i, j);
		}
	}
	if (!ok || !numberVertices(ar)) {
		return 0;
	}
	double offset = ar->eps * 10;
	for (int i = 0; i < ar->edgeCount; i++) {
		PgSplits *s = &ar->splits[i];
		qsort(s->items, (size_t)s->count, sizeof(PgSplit), compareSplits);
		for (int k = 0; k + 1 < s->count; k++) {
			int va = s->items[k].vertex, vb = s->items[k + 1].vertex;
			if (va == vb) {
				continue;
			}
			PgPoint a = ar->verts[va], b = ar->verts[vb];
			double len = distance(a, b);
			PgPoint m = { (a.x + b.x) / 2, (a.y + b.y) / 2 };
			double nx = -(b.y - a.y) / len * offset, ny = (b.x - a.x) / len * offset;
			PgPoint left = { m.x + nx, m.y + ny }, right = { m.x - nx, m.y - ny };
			int inLeft = inside(ar, left), inRight = inside(ar, right);
			if (inLeft == inRight) {
				continue;
			}
			if (!reserve((void **)&ar->pieces, &ar->pieceCap, ar->pieceCount + 1, sizeof(PgPiece))) {
				return 0;
			}
			ar->pieces[ar->pieceCount].from = inLeft ? va : vb;
			ar->pieces[ar->pieceCount].to = inLeft ? vb : va;
			ar->pieces[ar->pieceCount].used = 0;
			ar->pieceCount++;
		}
	}
	/* pieces of edges lying on each other come out twice */
	qsort(ar->pieces, (size_t)ar->pieceCount, sizeof(PgPiece), comparePieces);
	int n = 0;
	for (int k = 0; k < ar->pieceCount; k++) {
		if (n == 0 || comparePieces(&ar->pieces[n - 1], &ar->pieces[k]) != 0) {
			ar->pieces[n++] = ar->pieces[k];
		}
	}
	ar->pieceCount = n;
	return 1;
}

/* First unused piece leaving vertex v (pieces are sorted by their start). */
static int nextPiece(PgArrangement *ar, int v)
{
	int lo = 0, hi = ar->pieceCount;
	while (lo < hi) {
		int mid = (lo + hi) / 2;
		if (ar->pieces[mid].from < v) lo = mid + 1; else hi = mid;
	}
	for (int k = lo; k < ar->pieceCount && ar->pieces[k].from == v; k++) {
		if (!ar->pieces[k].used) {
			return k;
		}
	}
	return -1;
}

/* Drops points where the outline goes straight on. */
static void dropStraightPoints(PgPoints *loop)
{
	int changed = 1;
	while (changed && loop->count >= 3) {
		changed = 0;
		int n = 0;
		for (int k = 0; k < loop->count; k++) {
			PgPoint p = n > 0 ? loop->pts[n - 1] : loop->pts[loop->count - 1];
			PgPoint q = loop->pts[k], r = loop->pts[(k + 1) % loop->count];
			double c = cross(q.x - p.x, q.y - p.y, r.x - q.x, r.y - q.y);
			double dot = (q.x - p.x) * (r.x - q.x) + (q.y - p.y) * (r.y - q.y);
			if (fabs(c) <= 1e-9 * distance(p, q) * distance(q, r) && dot > 0) {
				changed = 1;
				continue;
			}
			loop->pts[n++] = q;
		}
		loop->count = n;
	}
}

static double area(const PgPoints *loop)
{
	double a = 0;
	for (int k = 0; k < loop->count; k++) {
		PgPoint p = loop->pts[k], q = loop->pts[(k + 1) % loop->count];
		a += p.x * q.y - q.x * p.y;
	}
	return a / 2;
}

static int compareLoops(const void *a, const void *b)
{
	double d = fabs(area(b)) - fabs(area(a));
	return d < 0 ? -1 : d > 0 ? 1 : 0;
}

/* Appends the straight section p -> q. */
static int addLine(PgPoints *out, PgPoint p, PgPoint q)
{
	return addPoint(out, (p.x + q.x) / 2, (p.y + q.y) / 2) && addPoint(out, q.x, q.y);
}

static int addLoop(PgPoints *out, const PgPoints *loop)
{
	int ok = 1;
	for (int k = 1; k <= loop->count && ok; k++) {
		ok = addLine(out, loop->pts[k - 1], loop->pts[k % loop->count]);
	}
	return ok;
}

/* Chains the pieces into loops and writes them out as one chain of sections. */
static jfloatArray writeOutline(JNIEnv *env, PgArrangement *ar)
{
	PgPoints *loops = NULL;
	int loopCount = 0, loopCap = 0, ok = 1;
	for (int k = 0; k < ar->pieceCount && ok; k++) {
		if (ar->pieces[k].used) {
			continue;
		}
		PgPoints loop = { NULL, 0, 0 };
		int start = ar->pieces[k].from, cur = k;
		while (cur >= 0 && ok) {
			ar->pieces[cur].used = 1;
			ok = addPoint(&loop, ar->verts[ar->pieces[cur].from].x, ar->verts[ar->pieces[cur].from].y);
			if (ar->pieces[cur].to == start) {
				break;
			}
			cur = nextPiece(ar, ar->pieces[cur].to);
		}
		dropStraightPoints(&loop);
		if (!ok || loop.count < 3 || !reserve((void **)&loops, &loopCap, loopCount + 1, sizeof(PgPoints))) {
			free(loop.pts);
			continue;
		}
		loops[loopCount++] = loop;
	}
	jfloatArray result = NULL;
	if (ok && loopCount > 0) {
		qsort(loops, (size_t)loopCount, sizeof(PgPoints), compareLoops);
		PgPoints out = { NULL, 0, 0 };
		PgPoint home = loops[0].pts[0];
		ok = addPoint(&out, home.x, home.y) && addLoop(&out, &loops[0]);
		for (int k = 1; k < loopCount && ok; k++) {
			ok = addLine(&out, home, loops[k].pts[0]) && addLoop(&out, &loops[k]) && addLine(&out, loops[k].pts[0], home);
		}
		if (ok) {
			result = (*env)->NewFloatArray(env, out.count * 2);
			if (result != NULL) {
				jfloat *v = (*env)->GetFloatArrayElements(env, result, NULL);
				if (v != NULL) {
					for (int k = 0; k < out.count; k++) {
						v[2 * k] = (jfloat)out.pts[k].x;
						v[2 * k + 1] = (jfloat)out.pts[k].y;
					}
					(*env)->ReleaseFloatArrayElements(env, result, v, 0);
				}
			}
		}
		free(out.pts);
	}
	for (int k = 0; k < loopCount; k++) {
		free(loops[k].pts);
	}
	free(loops);
	return result;
}

static jfloatArray outline(JNIEnv *env, PgPoints *rings, int ringCount)
{
	PgArrangement ar;
	memset(&ar, 0, sizeof(ar));
	ar.polyCount = ringCount;
	double extent = 0;
	for (int r = 0; r < ringCount; r++) {
		for (int k = 0; k < rings[r].count; k++) {
			extent = fmax(extent, fmax(fabs(rings[r].pts[k].x), fabs(rings[r].pts[k].y)));
		}
	}
	ar.eps = fmax(extent, 1.0) * 1e-9;
	jfloatArray result = NULL;
	int ok = 1;
	for (int r = 0; r < ringCount && ok; r++) {
		ok = addEdges(&ar, &rings[r], r);
	}
	if (ok && buildPieces(&ar)) {
		result = writeOutline(env, &ar);
	}
	if (ar.splits != NULL) {
		for (int i = 0; i < ar.edgeCount; i++) {
			free(ar.splits[i].items);
		}
		free(ar.splits);
	}
	free(ar.edges);
	free(ar.verts);
	free(ar.pieces);
	return result;
}

JNIEXPORT jfloatArray JNICALL Java_com_zenvitec_un_draw2_jni_library_fill_PathGenerator_native_1merge
	(JNIEnv *env, jclass cls, jfloatArray polygon1, jfloatArray polygon2, jboolean isClosed)
{
	PgPoints rings[2];
	memset(rings, 0, sizeof(rings));
	jfloatArray result = NULL;
	if (flatten(env, polygon1, isClosed, &rings[0]) && flatten(env, polygon2, isClosed, &rings[1])) {
		result = outline(env, rings, 2);
	}
	free(rings[0].pts);
	free(rings[1].pts);
	return result;
}

JNIEXPORT jfloatArray JNICALL Java_com_zenvitec_un_draw2_jni_library_fill_PathGenerator_native_1simplify
	(JNIEnv *env, jclass cls, jfloatArray polygon)
{
	PgPoints ring = { NULL, 0, 0 };
	jfloatArray result = NULL;
	if (flatten(env, polygon, 1, &ring)) {
		result = outline(env, &ring, 1);
	}
	free(ring.pts);
	return result;
}
