/*
 * Rebuilds the Bezier chain of a cut stroke. parse reads the visible points and pen attributes
 * into the extended point list and density entries. interpolateExtended then runs the inherited
 * interpolator over that list, and trim cuts the chain down to the part between headParam and the
 * chain's end minus tailParam. solve swaps the inherited reducedPoints and penAttr for the
 * extended data and restores them afterwards. StrokeCutter calls parse, interpolateExtended and
 * pieces directly and reads the fields they leave behind.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Q2bInterpolator for pen attributes that carry hidden point records (strokes cut out of a longer
 * stroke by StrokeCutter).
 *
 * The first and last reduced points of such a stroke are the visible ends of the cut. The curve
 * itself comes from the extended points: the hidden head points, the inner reduced points and the
 * hidden tail points, which are the points of the original stroke around the cut. They are
 * interpolated as one chain, whose head and tail are then cut off at the parameters the records
 * hold (offset sections plus param; the tail one is counted from the end), so the result is the
 * piece of the original curve. The density entries of such pen attributes follow the segments of
 * the extended points.
 */
public class Q2bInterpolator2 extends Q2bInterpolator {

	// 隠れ点レコード（なければnull）
	HiddenPointsRecord headRecord;
	/**
	 * Both records stay null when the attributes carry no record of that kind.
	 */
	HiddenPointsRecord tailRecord;

	// 延長した点列と、その区間ごとの密度エントリ
	List<PointF> extendedPoints;
	/**
	 * Holds one density byte per segment of extendedPoints, copied from the attribute bytes after
	 * the go and stop types.
	 */
	List<Byte> extendedEntries;
	/**
	 * Both types stay 0 when the attributes are too short to hold them.
	 */
	byte goType;
	byte stopType;

	/**
	 * penAttrを読み、隠れ点レコードと延長した点列を取り出す
	 */
	void parse(List<PointF> points, List<Byte> attr) {
		headRecord = null;
		tailRecord = null;
		goType = 0;
		stopType = 0;
		extendedEntries = new ArrayList<Byte>();
		int entryOff = -1;
		// Records are read only after the version byte, and a head record is looked for only
		// before a tail record.
		if (attr != null && attr.size() > 0 && attr.get(0) == CI.PEN_ATTR_VER) {
			int off = 1;
			if (off < attr.size() && CI.isHiddenHeadRecord(attr.get(off))) {
				headRecord = new HiddenPointsRecord(attr, off);
				off += CI.hiddenRecordSize(attr.get(off));
			}
			if (off < attr.size() && CI.isHiddenTailRecord(attr.get(off))) {
				tailRecord = new HiddenPointsRecord(attr, off);
				off += CI.hiddenRecordSize(attr.get(off));
			}
			// The byte at off is not read; the go and stop types follow it, and the entries start
			// three bytes on.
			if (off + 2 < attr.size()) {
				goType = attr.get(off + 1);
				stopType = attr.get(off + 2);
			}
			entryOff = off + 3;
		}
		if (entryOff >= 0) {
			for (int i = entryOff; i < attr.size(); i++) {
				extendedEntries.add(attr.get(i));
			}
		}

		extendedPoints = new ArrayList<PointF>();
		int n = points.size();
		// A head record replaces the first visible point with one or two hidden points. For
		// example, 3 visible points with a two-point head record and no tail record give h1, h2,
		// p1, p2.
		if (headRecord != null) {
			extendedPoints.add(headRecord.point1);
			if (CI.isHiddenPoint2Record(headRecord.magic)) {
				extendedPoints.add(headRecord.point2);
			}
		}
		else if (n > 0) {
			extendedPoints.add(points.get(0));
		}
		// The inner visible points are kept whether or not records exist.
		for (int i = 1; i < n - 1; i++) {
			extendedPoints.add(points.get(i));
		}
		if (tailRecord != null) {
			extendedPoints.add(tailRecord.point1);
			if (CI.isHiddenPoint2Record(tailRecord.magic)) {
				extendedPoints.add(tailRecord.point2);
			}
		}
		else if (n > 1) {
			extendedPoints.add(points.get(n - 1));
		}
	}

	/**
	 * Gives the chain parameter where the visible curve starts: the whole sections in offset plus
	 * the fraction in param, or 0 with no record.
	 */
	float headParam() {
		return headRecord == null ? 0.0f : headRecord.offset + headRecord.param;
	}

	/**
	 * Gives the same kind of parameter, counted back from the chain's end.
	 */
	float tailParam() {
		return tailRecord == null ? 0.0f : tailRecord.offset + tailRecord.param;
	}

	/**
	 * 延長した点列を補間する（点数が少なくても特別扱いせず、常に同じ規則で区間を作る）。
	 * stepSections[m]には、m番目の点のステップが始まる区間番号が入る。
	 */
	int[] interpolateExtended() {
		List<PointF> points = extendedPoints;
		// The attributes are rebuilt in the layout parse reads (version, density marker, go, stop,
		// entries) so the inherited update can read them.
		List<Byte> pseudoAttr = new ArrayList<Byte>();
		pseudoAttr.add(CI.PEN_ATTR_VER);
		pseudoAttr.add(CI.PEN_ATTR_DENSITY_RECORD);
		pseudoAttr.add(goType);
		pseudoAttr.add(stopType);
		pseudoAttr.addAll(extendedEntries);

		List<PointF> growing = new ArrayList<PointF>();
		// reducedPoints and penAttr are left pointing at the extended data; only solve puts the
		// visible inputs back.
		reducedPoints = growing;
		penAttr = pseudoAttr;
		reset();
		int n = points.size();
		int[] stepSections = new int[n];
		// Points are fed one at a time with update(false) after each, so the count of complete
		// sections at that moment marks where the point's step starts.
		for (int i = 0; i < n; i++) {
			growing.add(points.get(i));
			update(false);
			// (size - 1) / 2 counts complete sections; a chain of 5 points has 2.
			stepSections[i] = (bezierPoints.size() - 1) / 2;
		}
		// Forced to 0, whatever the chain held after the first point.
		stepSections[0] = 0;
		if (n >= 2) {
			// 最終区間
			PointF q = points.get(n - 2), r = points.get(n - 1);
			// The final section, ending on the last point, is appended here rather than by update.
			bezierPoints.add(CI.im(q, r, 1 / 2.0f));
			bezierPoints.add(r);
			addReduceCount(reducedCount(n - 2));
		}
		return stepSections;
	}

	/**
	 * Pieces of the sections kept between the chain parameters from and to: for each kept piece,
	 * its section and the local parameters where it starts and ends.
	 */
	static List<float[]> pieces(int sectionCount, float from, float to) {
		List<float[]> result = new ArrayList<float[]>();
		// Starts at the section that holds from and stops at the last section or at to, clamping
		// each piece to local 0..1. For example, 3 sections with from 0.5 and to 2.25 give
		// {0,0.5,1}, {1,0,1} and {2,0,0.25}.
		for (int sec = (int)Math.floor(from); sec < sectionCount && sec < to; sec++) {
			float t0 = Math.max(from - sec, 0.0f);
			float t1 = Math.min(to - sec, 1.0f);
			// Empty pieces, such as a from that lies exactly on a section edge, are dropped.
			if (t1 > t0) {
				result.add(new float[] {sec, t0, t1});
			}
		}
		return result;
	}

	/**
	 * Blossom of the section st-ct-en: (u,u) is the curve point at u, (u,v) the control point of
	 * the piece from u to v.
	 */
	static PointF blossom(PointF st, PointF ct, PointF en, float u, float v) {
		// This is the polar form of the quadratic, symmetric in u and v, so (0,1) gives ct and
		// (0,0) gives st.
		float a = (1 - u) * (1 - v), b = u * (1 - v) + v * (1 - u), c = u * v;
		return new PointF(a * st.x + b * ct.x + c * en.x, a * st.y + b * ct.y + c * en.y);
	}

	/**
	 * Replaces bezier with its pieces, and the per-section weights of weights (after the four
	 * header slots) likewise.
	 */
	static void trim(List<PointF> bezier, List<Number> weights, List<float[]> kept) {
		// Copies are taken first because bezier and weights are refilled in place.
		List<PointF> src = new ArrayList<PointF>(bezier);
		List<Number> srcWeights = weights == null ? null : new ArrayList<Number>(weights);
		bezier.clear();
		if (weights != null) {
			weights.clear();
			// The first four weight slots are kept as a header; slot 4 + s belongs to section s.
			weights.addAll(srcWeights.subList(0, Math.min(4, srcWeights.size())));
		}
		for (float[] piece : kept) {
			int sec = (int)piece[0];
			PointF st = src.get(sec * 2), ct = src.get(sec * 2 + 1), en = src.get(sec * 2 + 2);
			// pieces yields consecutive pieces, so after the first piece each one starts at the
			// previous end and only its control and end points are added.
			if (bezier.isEmpty()) {
				// At t = 0 or 1 the source point itself is reused, so the ends match the source
				// chain exactly.
				bezier.add(piece[1] == 0.0f ? st : blossom(st, ct, en, piece[1], piece[1]));
			}
			bezier.add(blossom(st, ct, en, piece[1], piece[2]));
			bezier.add(piece[2] == 1.0f ? en : blossom(st, ct, en, piece[2], piece[2]));
			// A section with no weight in the source gets none here.
			if (weights != null && sec + 4 < srcWeights.size()) {
				weights.add(srcWeights.get(sec + 4));
			}
		}
	}

	@Override
	public void solve() {
		List<PointF> visiblePoints = reducedPoints;
		List<Byte> visibleAttr = penAttr;
		// parse and interpolateExtended overwrite reducedPoints and penAttr, so the saved visible
		// inputs are restored at the end.
		parse(visiblePoints, visibleAttr);
		interpolateExtended();
		int sections = (bezierPoints.size() - 1) / 2;
		// Drops headParam from the front and tailParam from the back, and trims penAttrArray
		// alongside.
		trim(bezierPoints, penAttrArray, pieces(sections, headParam(), sections - tailParam()));
		reducedPoints = visiblePoints;
		penAttr = visibleAttr;
	}
}
