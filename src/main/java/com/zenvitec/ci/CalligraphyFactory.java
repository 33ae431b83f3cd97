/*
 * Turns the bezierPoints chain into filled outlines in shapes. solve picks the even-index span
 * from roiStart to the last section end. createShape samples that span with sample and offsets
 * each sample on both sides by nibExtent along the normal. It then joins the two sides with
 * half-nib caps built by capPoint. init must run before solve, because solve reads bezierPoints
 * and always replaces shapes; pen fields and type are read afresh on every solve.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import com.zenvitec.cm.share.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the filled outline of a calligraphy pen stroke: an elliptic nib, penWidth long at
 * penAngle (degrees) and penWidth * penRate across, swept along a chain of quadratic Bezier
 * sections (start, control, end, control, end, ...). At each point of the curve the outline passes
 * through the nib's extreme points across the direction of motion, so the stroke is wide where it
 * moves across the nib and thin where it moves along it; both ends are closed by half the nib.
 */
public class CalligraphyFactory {
	/**
	 * 全区間をひとつの輪郭にまとめる
	 */
	public static final int TYPE_UNI_SURFACE = 1;

	/**
	 * Laid out as start, control, end, control, end, so section i uses indices 2i, 2i+1 and 2i+2.
	 */
	public List<PointF> bezierPoints;

	// input time related
	public double scaleOfInputTime = 1.0;
	/**
	 * The sampling step along a section is deltaOfInputTime / scaleOfInputTime curve units; with
	 * the defaults, a section whose control polygon is 9.5 long gets 9.5 / 0.95 = 10 samples.
	 */
	public double deltaOfInputTime = 0.95;

	// pen
	public double penWidth = 7.0;
	/**
	 * In degrees; 0 puts the nib's long axis along +x.
	 */
	public double penAngle = 0.0;
	/**
	 * The short axis is this ratio of the long one, so the defaults give a nib 7 long and 2.1
	 * across.
	 */
	public double penRate = 0.3;

	/**
	 * 長さのない面（点だけのストローク）をペン先の形として出力するか
	 */
	public boolean degenerateSurface = false;

	/**
	 * TYPE_UNI_SURFACE: one shape for the region; any other type: one shape per section.
	 */
	public int type = TYPE_UNI_SURFACE;

	/**
	 * 計算する範囲（region of interest）の先頭のbezierPointsの位置
	 */
	public int roiStart;

	/**
	 * A new list is assigned by roiReset and by every solve, so a list reference held by a caller
	 * is not updated.
	 */
	public List<Path> shapes = new ArrayList<Path>();

	/**
	 * CAP_DIVISION steps cover half a turn of the nib at each end; SECTION_DIVISION_MAX caps the
	 * samples per section however long the section is.
	 */
	static final int CAP_DIVISION = 8;
	static final int SECTION_DIVISION_MAX = 32;

	public CalligraphyFactory() {
	}

	/**
	 * The list is kept as it is, so later changes to it are seen by solve.
	 */
	public void init(List<PointF> bezierPointsArg) {
		bezierPoints = bezierPointsArg;
		roiReset();
	}

	public void roiReset() {
		roiStart = 0;
		shapes = new ArrayList<Path>();
	}

	/**
	 * 方向(dx,dy)に対するペン先の端の点（中心からの変位）
	 */
	PointF nibExtent(double dx, double dy) {
		double rad = penAngle * Math.PI / 180.0;
		double ux = Math.cos(rad), uy = Math.sin(rad);
		double a = penWidth / 2;
		double b = a * penRate;
		// du and dv are the direction expressed in the nib's own frame: u along the long axis, v
		// across it.
		double du = dx * ux + dy * uy;
		double dv = -dx * uy + dy * ux;
		double k = Math.sqrt(a * a * du * du + b * b * dv * dv);
		// A zero direction or a zero-size nib has no extreme point, so the centre offset is
		// returned.
		if (k == 0) {
			return new PointF(0, 0);
		}
		// The ellipse point farthest along the direction is (a²du, b²dv)/k. For example, with the
		// default pen, direction (0,1) gives k = 1.05 and extent (0, 1.05), which is half the 2.1
		// width; direction (1,0) gives (3.5, 0).
		double eu = a * a * du / k, ev = b * b * dv / k;
		return new PointF((float)(eu * ux - ev * uy), (float)(eu * uy + ev * ux));
	}

	/**
	 * 曲線上の点列（位置と進行方向）
	 */
	void sample(int st, int en, List<PointF> points, List<PointF> tangents) {
		// A zero, negative or NaN ratio fails the test and falls back to a step of 1.
		double step = deltaOfInputTime / scaleOfInputTime;
		if (!(step > 0)) step = 1;
		PointF first = bezierPoints.get(st);
		points.add(first);
		// The first tangent is filled in after the loop, once it is known whether any sample
		// followed the start.
		tangents.add(null);
		// Only whole sections are walked, so a trailing lone control point is never reached.
		for (int i = st; i + 2 <= en; i += 2) {
			PointF s = bezierPoints.get(i), c = bezierPoints.get(i + 1), e = bezierPoints.get(i + 2);
			// The control polygon's length bounds the section's arc length and sets its sample
			// count; for example, length 3 with step 0.95 gives ceil(3.16) = 4 samples, at t =
			// 0.25, 0.5, 0.75 and 1.
			double len = CI.dist(s, c) + CI.dist(c, e);
			int div = (int)Math.ceil(len / step);
			if (div < 1) div = 1;
			if (div > SECTION_DIVISION_MAX) div = SECTION_DIVISION_MAX;
			for (int j = 1; j <= div; j++) {
				float t = (float)j / div;
				PointF p = CI.bezier(s, c, e, t);
				PointF prev = points.get(points.size() - 1);
				// Coincident samples are skipped, so each stored tangent lies between distinct
				// points and a normal can always be formed.
				if (CI.dist(p, prev) == 0) {
					continue;
				}
				// 区間の接線（制御点が端点に重なるところでは弦の向き）
				PointF d = new PointF(2 * (1 - t) * (c.x - s.x) + 2 * t * (e.x - c.x), 2 * (1 - t) * (c.y - s.y) + 2 * t * (e.y - c.y));
				if (d.x == 0 && d.y == 0) {
					d = CI.sub(p, prev);
				}
				points.add(p);
				tangents.add(d);
			}
		}
		// 先頭の接線は最初の区間のもの
		if (tangents.size() > 1) {
			// The start direction runs from s to c; if c sits on s, the first chord between
			// samples is used instead.
			PointF s = bezierPoints.get(st), c = bezierPoints.get(st + 1);
			PointF d = CI.sub(c, s);
			if (d.x == 0 && d.y == 0) {
				d = CI.sub(points.get(1), points.get(0));
			}
			tangents.set(0, d);
		}
	}

	/**
	 * 方向dから左回りに角度angleだけ回した向きのペン先の端
	 */
	PointF capPoint(PointF p, PointF n, PointF d, double angle) {
		// The direction is cos(angle)·n + sin(angle)·d: angle 0 gives the left normal, π/2 the
		// direction of motion and π the right normal.
		double cs = Math.cos(angle), sn = Math.sin(angle);
		PointF e = nibExtent(cs * n.x + sn * d.x, cs * n.y + sn * d.y);
		return new PointF(p.x + e.x, p.y + e.y);
	}

	/**
	 * Every tangent is nonzero once more than one sample exists, so the length is never zero when
	 * createShape calls this.
	 */
	static PointF unit(PointF v) {
		double l = Math.sqrt(v.x * v.x + v.y * v.y);
		return new PointF((float)(v.x / l), (float)(v.y / l));
	}

	/**
	 * bezierPoints[st..en]の輪郭（nullなら面がない）
	 */
	Path createShape(int st, int en) {
		List<PointF> points = new ArrayList<PointF>();
		List<PointF> tangents = new ArrayList<PointF>();
		sample(st, en, points, tangents);
		Path path = Path.create();
		int n = points.size();
		// One sample means the span has no length: either it has a single point or all its samples
		// coincide.
		if (n == 1) {
			// 点だけ：ペン先の形
			if (!degenerateSurface) {
				return null;
			}
			PointF p = points.get(0);
			PointF x = new PointF(1, 0), y = new PointF(0, 1);
			// 2·CAP_DIVISION steps make a full turn, so with the x and y axes as n and d the
			// outline is the whole nib.
			for (int k = 0; k < CAP_DIVISION * 2; k++) {
				PointF q = capPoint(p, x, y, Math.PI * k / CAP_DIVISION);
				if (k == 0) path.moveTo(q.x, q.y); else path.lineTo(q.x, q.y);
			}
			path.close();
			return path;
		}
		// Tangents are normalised in place, and each normal points to the left of the motion.
		List<PointF> normals = new ArrayList<PointF>(n);
		for (int i = 0; i < n; i++) {
			PointF d = unit(tangents.get(i));
			tangents.set(i, d);
			normals.add(new PointF(-d.y, d.x));
		}
		// 左側を前へ
		for (int i = 0; i < n; i++) {
			PointF p = points.get(i), e = nibExtent(normals.get(i).x, normals.get(i).y);
			if (i == 0) path.moveTo(p.x + e.x, p.y + e.y); else path.lineTo(p.x + e.x, p.y + e.y);
		}
		// 終端：ペン先の前半分
		{
			PointF p = points.get(n - 1), nn = normals.get(n - 1), d = tangents.get(n - 1);
			// k runs from 1 to CAP_DIVISION-1 so the cap does not repeat its ends: angle 0 is the
			// last left point and angle π is the first right point, because nibExtent(-n) =
			// -nibExtent(n).
			for (int k = 1; k < CAP_DIVISION; k++) {
				PointF q = capPoint(p, nn, d, Math.PI * k / CAP_DIVISION);
				path.lineTo(q.x, q.y);
			}
		}
		// 右側を後ろへ
		for (int i = n - 1; i >= 0; i--) {
			PointF p = points.get(i), e = nibExtent(normals.get(i).x, normals.get(i).y);
			path.lineTo(p.x - e.x, p.y - e.y);
		}
		// 始端：ペン先の後ろ半分
		{
			PointF p = points.get(0), nn = normals.get(0), d = tangents.get(0);
			// With the normal and direction both reversed, the sweep runs from the right start
			// point round the back to the left start point, which close then joins.
			PointF bn = new PointF(-nn.x, -nn.y), bd = new PointF(-d.x, -d.y);
			for (int k = 1; k < CAP_DIVISION; k++) {
				PointF q = capPoint(p, bn, bd, Math.PI * k / CAP_DIVISION);
				path.lineTo(q.x, q.y);
			}
		}
		path.close();
		return path;
	}

	public void solve() {
		shapes = new ArrayList<Path>();
		if (bezierPoints == null || bezierPoints.isEmpty()) {
			return;
		}
		// 区間の終点だけを使う（制御点で終わっていれば最後の端点まで）
		int en = bezierPoints.size() - 1;
		// An odd last index is a dangling control point; dropping it ends the span on a section
		// end, so 6 points (indices 0..5) give en = 4.
		if (en % 2 != 0) en--;
		// roiStart is rounded down to a section start and clamped into 0..en; for example, 5
		// becomes 4.
		int st = roiStart - roiStart % 2;
		if (st > en) st = en;
		if (st < 0) st = 0;
		// A single-point span always goes through createShape, so it can still yield the nib
		// shape.
		if (type == TYPE_UNI_SURFACE || st == en) {
			Path shape = createShape(st, en);
			if (shape != null) {
				shapes.add(shape);
			}
		}
		else {
			// Otherwise each section is outlined on its own, so 5 points give two shapes.
			for (int i = st; i + 2 <= en; i += 2) {
				Path shape = createShape(i, i + 2);
				if (shape != null) {
					shapes.add(shape);
				}
			}
		}
	}
}
