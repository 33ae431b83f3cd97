/*
 * cut takes the inputs and two parameters on the stroke's visible Bezier chain and fills the
 * cutted fields, which stay null on failure. It interpolates the source through Q2bInterpolator2
 * to learn where each extended point's step begins, and maps the visible parameters onto the
 * extended chain. It then picks the extended points whose steps shape the cut sections and
 * re-interpolates them to place the cut on the new chain; those points and parameters become
 * hidden point records. Three-point strokes without records go through cutShortStroke instead. The
 * private fields are set during cut and read by its helpers.
 */
package com.zenvitec.ci;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a fountain stroke (reduced points, segment and pen attributes) between two parameters of
 * its Bezier curve, the chain of sections Q2bInterpolator makes from it.
 *
 * The cut stroke's reduced points are the curve points at the two parameters with the reduced
 * points between them. Its curve is kept exactly: the points of the original stroke just outside
 * the cut go into hidden point records of the pen attributes, with the parameters where the
 * visible curve begins and ends, and Q2bInterpolator2 rebuilds the piece from them.
 */
public class StrokeCutter {

	// in

	public List<PointF> reducedPoints;
	/**
	 * Holds two bits per segment, four segments per byte, with the lowest bits first.
	 */
	public List<Byte> segmentAttr;
	public List<Byte> penAttr;

	// out (cuttedReducedPointsがnullなら失敗)

	public List<PointF> cuttedReducedPoints;
	public List<Byte> cuttedSegmentAttr;
	public List<Byte> cuttedPenAttr;

	// private

	Q2bInterpolator2 source;
	List<PointF> sourceBezier;
	int[] stepSections;
	int headHiddenCount;

	/**
	 * 区間secが属するステップ（その区間の形を決める中央の点の番号）
	 */
	int stepOfSection(int sec) {
		// Starts at 1 because step 0 always starts at section 0, and returns the last m whose step
		// starts at or before sec. For example, stepSections {0,0,1,2} with sec 1 gives 2.
		int m = 1;
		while (m + 1 < stepSections.length && stepSections[m + 1] <= sec) {
			m++;
		}
		return m;
	}

	/**
	 * 見えている曲線のパラメータを延長した点列の曲線のパラメータに変える
	 */
	static float toExtended(List<float[]> visible, float param) {
		// The integer part picks the visible piece, clamped to the first or last, and the fraction
		// is mapped linearly into that piece's local range. For example, pieces {3,0.5,1}, {4,0,1}
		// with param 0.5 give 3 + 0.5 + 0.5·0.5 = 3.75.
		int i = (int)Math.floor(param);
		if (i >= visible.size()) i = visible.size() - 1;
		if (i < 0) i = 0;
		float[] piece = visible.get(i);
		float f = Math.min(Math.max(param - i, 0.0f), 1.0f);
		return piece[0] + piece[1] + f * (piece[2] - piece[1]);
	}

	/**
	 * 元のストロークの区間attrを2bitで返す（延長点列の区間番号から）
	 */
	int segmentAttrOf(int extSegment) {
		// The first headHiddenCount extended points stand for visible point 0, so extended segment
		// e maps to visible segment e - headHiddenCount + 1, clamped to 0..size-2; for example, e
		// = 2 with two hidden head points gives 1.
		int pos = extSegment - headHiddenCount + 1;
		int last = reducedPoints.size() - 2;
		if (pos > last) pos = last;
		if (pos < 0) pos = 0;
		int bytepos = pos / 4;
		// Missing attribute bytes read as non-reduced.
		if (segmentAttr == null || bytepos >= segmentAttr.size()) {
			return CI.SEGMENT_ATTR_NONREDUCED;
		}
		return (segmentAttr.get(bytepos) >> ((pos % 4) * 2)) & CI.SEGMENT_ATTR_MASK;
	}

	byte entryOf(int extSegment) {
		List<Byte> entries = source.extendedEntries;
		// Segments outside the entries read as 0.
		return (extSegment >= 0 && extSegment < entries.size()) ? entries.get(extSegment) : 0;
	}

	static void putSegmentAttr(List<Byte> attr, int pos, int ver) {
		int bytepos = pos / 4;
		// The list grows with zero bytes, and bits are OR-ed in, so each position is expected to
		// be written once into a zeroed slot.
		while (attr.size() <= bytepos) {
			attr.add((byte)0);
		}
		byte value = attr.get(bytepos);
		value |= (ver << ((pos % 4) * 2));
		attr.set(bytepos, value);
	}

	static HiddenPointsRecord record(byte magic, PointF p1, PointF p2, float param) {
		HiddenPointsRecord r = new HiddenPointsRecord();
		r.magic = magic;
		r.point1 = p1;
		r.point2 = p2;
		// Splits a chain parameter into whole sections and a fraction, the form headParam and
		// tailParam add back together; for example, 2.75 becomes offset 2 and param 0.75.
		r.offset = (float)Math.floor(param);
		r.param = param - r.offset;
		return r;
	}

	public void cut(float startParam, float endParam) {
		cuttedReducedPoints = null;
		cuttedSegmentAttr = null;
		cuttedPenAttr = null;
		// Fewer than two points, or a range that is empty, inverted or NaN, gives no result.
		if (reducedPoints == null || reducedPoints.size() < 2 || !(startParam < endParam)) {
			return;
		}

		source = new Q2bInterpolator2();
		source.parse(reducedPoints, penAttr);
		List<PointF> ext = source.extendedPoints;
		int n = ext.size();
		if (n == 3 && source.headRecord == null && source.tailRecord == null) {
			// 3点のストロークはQ2bInterpolatorが別の形で補間するので、その曲線上の点で切る
			cutShortStroke(startParam, endParam);
			return;
		}
		sourceBezier = new ArrayList<PointF>();
		// Fresh lists are given so that interpolateExtended writes into sourceBezier.
		source.bezierPoints = sourceBezier;
		source.penAttrArray = new ArrayList<Number>();
		stepSections = source.interpolateExtended();
		// The count is also 1 when there is no head record, because the first visible point then
		// sits at index 0.
		headHiddenCount = source.headRecord == null ? 1 : (CI.isHiddenPoint2Record(source.headRecord.magic) ? 2 : 1);
		int sections = (sourceBezier.size() - 1) / 2;
		// This is the visible part of the source chain; if it is empty there is nothing to cut.
		List<float[]> visible = Q2bInterpolator2.pieces(sections, source.headParam(), sections - source.tailParam());
		if (visible.isEmpty()) {
			return;
		}
		// These are the cut ends as parameters on the extended chain; clamping in toExtended can
		// make them equal, which fails below.
		float a = toExtended(visible, startParam);
		float b = toExtended(visible, endParam);
		if (!(a < b)) {
			return;
		}

		// 切り口の区間と、その形を決めるステップ
		int ka = Math.min((int)Math.floor(a), sections - 1);
		int kb = Math.min((int)Math.ceil(b) - 1, sections - 1);
		int ma = stepOfSection(ka);
		int mb = stepOfSection(kb);
		// Two points are kept before a's step and one after b's step, clamped to the list.
		int from = Math.max(ma - 2, 0);
		int to = Math.min(mb + 1, n - 1);

		// 新しい延長点列 ext[from..to] は、ext[from+1]のステップより後ろの区間が元と同じになる。
		// その曲線での切り口のパラメータ
		float headParam = a - stepSections[from + 1];
		Q2bInterpolator2 cutted = new Q2bInterpolator2();
		cutted.extendedPoints = new ArrayList<PointF>(ext.subList(from, to + 1));
		cutted.extendedEntries = new ArrayList<Byte>();
		// One entry is kept for each segment of the sub-list.
		for (int s = from; s < to; s++) {
			cutted.extendedEntries.add(entryOf(s));
		}
		// 切り口の端は止めずに走る形にする
		cutted.goType = (startParam == 0.0f) ? source.goType : CI.PEN_ATTR_GO_EDGE_TYPE;
		// The start keeps the source's type only when startParam is 0, and the end keeps it only
		// when b reaches the source's visible end.
		cutted.stopType = (b >= sections - source.tailParam()) ? source.stopType : CI.PEN_ATTR_GO_EDGE_TYPE;
		cutted.bezierPoints = new ArrayList<PointF>();
		cutted.penAttrArray = new ArrayList<Number>();
		cutted.interpolateExtended();
		int subSections = (cutted.bezierPoints.size() - 1) / 2;
		// The visible length b - a is kept, so whatever remains after headParam plus that length
		// is hidden at the tail; a negative result clamps to 0.
		float tailParam = subSections - (headParam + (b - a));
		if (tailParam < 0.0f) tailParam = 0.0f;

		// The cut points are taken on the source chain, so the visible ends lie on the original
		// curve.
		PointF startPoint = CI.bezier(sourceBezier, a);
		PointF endPoint = CI.bezier(sourceBezier, b);

		// 見える点列
		List<PointF> points = new ArrayList<PointF>();
		points.add(startPoint);
		// The inner visible points are the extended points from a's step up to just before b's
		// step.
		for (int m = ma; m <= mb - 1 && m <= n - 2; m++) {
			points.add(ext.get(m));
		}
		points.add(endPoint);

		// 隠れ点レコード
		List<Byte> attr = new ArrayList<Byte>();
		attr.add(CI.PEN_ATTR_VER);
		if (headParam > 0.0f) {
			// from == ma - 2 means two points fit before the first visible step; otherwise the
			// clamp at 0 left room for only one.
			HiddenPointsRecord r = (from == ma - 2)
					? record(CI.PEN_ATTR_HIDDEN_HEAD_POINTS2_RECORD, ext.get(from), ext.get(from + 1), headParam)
					: record(CI.PEN_ATTR_HIDDEN_HEAD_POINTS1_RECORD, ext.get(from), null, headParam);
			r.toBytes(attr);
		}
		if (tailParam > 0.0f) {
			// to == mb + 1 keeps ext[mb] and ext[to]; otherwise the clamp at n - 1 leaves only
			// ext[to].
			HiddenPointsRecord r = (to == mb + 1)
					? record(CI.PEN_ATTR_HIDDEN_TAIL_POINTS2_RECORD, ext.get(mb), ext.get(to), tailParam)
					: record(CI.PEN_ATTR_HIDDEN_TAIL_POINTS1_RECORD, ext.get(to), null, tailParam);
			r.toBytes(attr);
		}
		// 密度エントリは延長点列の区間ごと（隠れ点がなければ見える点列と同じ）
		attr.add(CI.PEN_ATTR_DENSITY_RECORD);
		attr.add(cutted.goType);
		attr.add(cutted.stopType);
		attr.addAll(cutted.extendedEntries);

		// 見える区間sは元の延長点列の区間ma-1+sの上にある
		List<Byte> segAttr = null;
		if (segmentAttr != null) {
			segAttr = new ArrayList<Byte>();
			// One 2-bit value is written for each visible segment.
			for (int s = 0; s < points.size() - 1; s++) {
				putSegmentAttr(segAttr, s, segmentAttrOf(ma - 1 + s));
			}
		}

		cuttedReducedPoints = points;
		cuttedSegmentAttr = segAttr;
		cuttedPenAttr = attr;
	}

	/**
	 * 3点のストローク: 曲線上の切り口の点と、その間にある中央の点で新しいストロークを作る
	 */
	void cutShortStroke(float startParam, float endParam) {
		// The stroke is interpolated as it stands with the base interpolator, so both parameters
		// refer to that chain.
		Q2bInterpolator q = new Q2bInterpolator();
		q.reducedPoints = reducedPoints;
		q.penAttr = penAttr;
		q.bezierPoints = new ArrayList<PointF>();
		q.penAttrArray = new ArrayList<Number>();
		q.solve();
		int sections = (q.bezierPoints.size() - 1) / 2;
		// The range is clamped to the chain; if it is empty after clamping, there is no result.
		float a = Math.max(startParam, 0.0f), b = Math.min(endParam, sections);
		if (!(a < b)) {
			return;
		}
		List<PointF> points = new ArrayList<PointF>();
		points.add(CI.bezier(q.bezierPoints, a));
		PointF middle = reducedPoints.get(1);
		// The middle point is kept only if its nearest parameter lies strictly inside the cut.
		float mp = q.searchNearestParam(middle);
		if (a < mp && mp < b) {
			points.add(middle);
		}
		points.add(CI.bezier(q.bezierPoints, b));
		List<Byte> attr = new ArrayList<Byte>();
		attr.add(CI.PEN_ATTR_VER);
		attr.add(CI.PEN_ATTR_DENSITY_RECORD);
		// An uncut end takes its type from the first or second weight of the interpolator; a cut
		// end takes the go-edge type.
		attr.add(a == 0.0f && q.penAttrArray.size() > 0 ? q.penAttrArray.get(0).byteValue() : CI.PEN_ATTR_GO_EDGE_TYPE);
		attr.add(b == sections && q.penAttrArray.size() > 1 ? q.penAttrArray.get(1).byteValue() : CI.PEN_ATTR_GO_EDGE_TYPE);
		List<Byte> segAttr = segmentAttr == null ? null : new ArrayList<Byte>();
		for (int s = 0; s < points.size() - 1; s++) {
			// Each entry packs reducedCount(s), shifted up by PEN_ATTR_REDUCE_COUNT_BITOFF,
			// together with the non-reduced flag.
			attr.add((byte)((q.reducedCount(s) << CI.PEN_ATTR_REDUCE_COUNT_BITOFF) | CI.SEGMENT_ATTR_NONREDUCED));
			if (segAttr != null) {
				putSegmentAttr(segAttr, s, CI.SEGMENT_ATTR_NONREDUCED);
			}
		}
		cuttedReducedPoints = points;
		cuttedSegmentAttr = segAttr;
		cuttedPenAttr = attr;
	}

	/**
	 * 隠れ点レコードの点を行列で移す（ストロークの点と一緒に変形するため）
	 */
	public static void penAttrDataApplyMatrix(List<Byte> penAttr, Matrix matrix) {
		if (penAttr == null || matrix == null || penAttr.size() < 2 || penAttr.get(0) != CI.PEN_ATTR_VER) {
			return;
		}
		int off = 1;
		// At most two records, head and then tail, follow the version byte; the loop stops at the
		// first byte that is neither.
		for (int i = 0; i < 2 && off < penAttr.size(); i++) {
			byte magic = penAttr.get(off);
			if (!(CI.isHiddenHeadRecord(magic) || CI.isHiddenTailRecord(magic))) {
				break;
			}
			HiddenPointsRecord r = new HiddenPointsRecord(penAttr, off);
			boolean hasPoint2 = CI.isHiddenPoint2Record(magic);
			float[] pts = {r.point1.x, r.point1.y, r.point2.x, r.point2.y};
			// Only one point is mapped for a one-point record, and its second slot is then
			// dropped.
			matrix.mapPoints(pts, 0, pts, 0, hasPoint2 ? 2 : 1);
			r.point1 = new PointF(pts[0], pts[1]);
			r.point2 = hasPoint2 ? new PointF(pts[2], pts[3]) : null;
			List<Byte> bytes = new ArrayList<Byte>();
			r.toBytes(bytes);
			// The re-encoded bytes overwrite the record in place, and off advances by their count
			// to the next record.
			for (int k = 0; k < bytes.size(); k++) {
				penAttr.set(off + k, bytes.get(k));
			}
			off += bytes.size();
		}
	}
}
