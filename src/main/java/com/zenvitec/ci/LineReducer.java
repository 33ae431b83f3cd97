/*
 * Shrinks a stroke of PointF points, with optional per-point times in msec, to a short list of
 * vertices and labels every segment between them as straight, curved with dropped points, or
 * curved without. Batch use is reducePoints: reduce splits recursively at the point farthest from
 * the chord. Sequential use is initSequential, then addPoint per point, with findNext committing
 * vertices as the stroke grows. Both modes fill reducedIndexes through addIndex, then trim
 * vertices crowding the end and let insertLinearMarker rebuild reducedPoints, segmentAttr and
 * penAttr. makeEquation leaves a, b, c for distToLine, and the farthest-point searches leave
 * maxDist, so each result must be read before the next call. reducedPoints is only cleared here,
 * never created, so it must be assigned before use.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * I_点列縮約（LineReducer）
 * 
 * 入力                 PointFの点列
 *                     時間（オプション）点列と同じ数の時間点列（msec）
 *                     パラメータ
 * 出力                 縮約された点列(PointF)
 *                     連続性アノテーション（バイト列）
 *                     ペンアノテーション（バイト列）
 * 依存モジュール         CI
 * 
 *                     入力タイミングが与えられた場合は、始点・終点での停留判定にタイミング情報を利用する
 */

public class LineReducer {

	/**
	 * Stay-time window radius, divided by scaleOfInputTime: stayTimeFor widens its window until
	 * the near-side and far-side distances sum to at least this.
	 */
	static final int lambda = 15;	// 停留時間を測る範囲の距離（scaleOfInputTimeで割る）
	
	/**
	 * 始点（orgPoints[0]）で停留したとみなす時間（秒）。
	 */
	static final double first_t = 0.1;
	/**
	 * 終点（orgPoints[last]）で停留したとみなす時間（秒）。
	 */
	static final double last_t = 0.05;
	                            
	/**
	 * 入力として送り込まれた点列。
	 */
	List<PointF> orgPoints;
	/**
	 * orgPointsの各点のタイミング。
	 * 
	 * orgTimes.size()==orgPoints.size()であることを仮定するが、orgTimes.size()==0（タイミング情報が指定されなかった場合）でも許容する。
	 */
	List<Long> orgTimes;
	
	/**
	 * addIndexによりreducedPointsに追加されるべき点のオリジナルの点列（orgPoints）上での位置。
	 */
	List<Integer> reducedIndexes;

	/**
	 * 縮約された点列。
	 */
	public List<PointF> reducedPoints;
	/**
	 * reducedPointsによる各セグメントの属性（1セグメント2ビット、1バイトに4セグメント）。
	 * 
	 * 0: 直線、1: 曲線（間に縮約された点あり）、2: 曲線（間に縮約された点なし）
	 */
	public List<Byte> segmentAttr;
	/**
	 *  reducedPointsによる曲線に対するペン属性を入れる配列。
	 *  
	 *  <ul>
	 *  <li>[0]  0xf0</li>
	 *  <li>[1]  0</li>
	 *  <li>[2]  始点で停留したか（1:停留）</li>
	 *  <li>[3]  終点で停留したか（1:停留）</li>
	 *  <li>[4..] セグメントごとに、下位2ビットがセグメント属性、その上の4ビットが縮約された点の数（最大15）</li>
	 *  </ul>
	 */
	public List<Byte> penAttr;

	
	//---------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	// パラメータ
	
	// ---- 縮約調整のためのパラメータ
	
	/**
	 * 入力座標のスケール。距離の閾値はこの値で割られる。
	 */
	public double scaleOfInputTime = 1.0;

	/**
	 * 縮約時に無視する点の距離。
	 */
	public double deltaOfInputTime = 0.95; 
	
	/**
	 * 直線とみなす線分乖離度の閾値。
	 */
	public double linearThreshold = 0.03;   
	/**
	 * 隣接線分との長さの比による直線化キャンセルの閾値。
	 */
	public double linearCancelThreshold = 0.03;	
	/**
	 * 始点につけるdeltaOfInputTimeに対するノイズ除去の倍率。
	 */
	public double headingNoiseFactor = 2.0;
	/**
	 * 以降の各点につけるdeltaOfInputTimeに対するノイズ除去の倍率。
	 */
	public double continuousNoiseFactor = 0.0;
	/**
	 * 終点につけるdeltaOfInputTimeに対するノイズ除去の倍率。
	 */
	public double tailingNoiseFactor = 2.0;	
	

	
	// ---- 直線化のためのパラメータ
	
	/**
	 * 曲度の限度角度（度）。
	 */
	public double curvedLimitAngle = 67.1053;	
	/**
	 * 直線とみなす最小の長さ（deltaOfInputTimeに対する倍率）。
	 */
	public double minimumLineLength = 0.0;

	/**
	 * 逐次縮約を行うか。
	 */
	boolean isSequentialReduce = false;
	/**
	 * 前の線分が直線化されていない場合にcurvedLimitAngleに掛ける倍率。
	 */
	public double curvePriority = 4.0;

	/**
	 * 逐次縮約で一度に縮約する最大距離。scaleOfInputTimeで割られる。
	 */
	public double longestReduceDistance = 20.0;



	//---------------------------------------------------------------------------------------------------------------------------------------------------

	// 内部

	int lastAddedIndex;


	// equation for line
	
	double a;
	/**
	 * Coefficients of a*x + b*y + c = 0, rewritten by every makeEquation, so distToLine and
	 * findFarest refer only to the latest pair.
	 */
	double b;
	double c;
	
	// maximum distance result
	
	double maxDist;

	// for sequential reduce

	int sequentialStart;
	
	/**
	 * Set by insertLinearMarker before each decision and read by isCancelAngle to widen the angle
	 * limit after a curved segment.
	 */
	boolean isPrevLinearlized;

	//---------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * 2点間の距離
	 */
	double dist(PointF p1, PointF p2) {
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
	 * 入力点列の2点間の距離
	 */
	double distIndex(int q, int r) {
		return dist(orgPoints.get(q), orgPoints.get(r));
	}

	/**
	 * reducedIndexesに追加する。
	 * 
	 * depends：lastAddedIndex, deltaOfInputTime, headingNoiseFactor, continuousNoiseFactor
	 */
	void addIndex(int q) {
		// The first index is always taken. The second must clear
		// deltaOfInputTime*headingNoiseFactor/scale, later ones
		// deltaOfInputTime*continuousNoiseFactor/scale. With the defaults the second point needs
		// distance at least 1.9 from the head, while the later threshold is 0, so no later point
		// is dropped.
		boolean add = true;
		int count = reducedIndexes.size();
		if (count == 1) {	// 先頭点の直後はheadingNoiseFactorでチェックする
			if (distIndex(lastAddedIndex, q) < (deltaOfInputTime * headingNoiseFactor)/scaleOfInputTime)
				add = false;
		}
		else if (count > 1) {
			if (distIndex(lastAddedIndex, q) < (deltaOfInputTime * continuousNoiseFactor)/scaleOfInputTime)
				add = false;
		}
		if (add) {
			lastAddedIndex = q;
			reducedIndexes.add(q);
		}
	}

	/**
	 * 直線方程式を作る。
	 */	
	void makeEquation(int q, int r) {
		PointF pq = orgPoints.get(q);
		PointF pr = orgPoints.get(r);
		double dx = pr.x - pq.x;
		double dy = pr.y - pq.y;
		// a*x + b*y + c is zero at both pq and pr. For q=(0,0), r=(2,0): a=0, b=2, c=0, and point
		// (1,1) gives (0+2+0)/2 = 1. If q and r coincide, a and b are both zero, which is why
		// reduce handles equal ends separately.
		a = -dy; b = dx; c = pq.x*dy - pq.y*dx;
	}

	/**
	 * 作られた直線方程式から点と直線の距離（符号付き）。makeEquationが先にcallされる前提。<br/>
	 */
	
	double distToLine(int n) {
		PointF pn = orgPoints.get(n);
		return (a * pn.x + b * pn.y + c)/Math.sqrt(a*a + b*b);
	}

	/**
	 * 作られた直線方程式から点と直線の距離の絶対値。
	 */
	double distToLineAbs(int n) {
		double dl = distToLine(n);
		return dl < 0 ? -dl : dl;
	}

	
	/**
	 * 作られた直線方程式からの最遠点を求める。q<x<rの範囲で探し、見つかった距離はmaxDistに入る。
	 */
	int findFarest(int q, int r) {
		// Two-pass search. Spans of 6 or more first sample every third index, then scan
		// exhaustively within 3 of the best sample. For q=0, r=10 the samples are 3, 6 and 9; if 6
		// wins, indices 4..8 are checked. It returns -1 with maxDist 0 when r <= q+1.
		maxDist = 0;
		int sepr = -1;
		int ss = 3;	// サンプル
		
		// 簡略化
		
		int qq, rr;
		if (r - q >= ss<<1) {
			for (qq=q+ss; qq<r; qq+=ss) {
				double d = distToLineAbs(qq);
				if (sepr==-1 || maxDist < d) {
					sepr = qq;
					maxDist = d;
				}
			}
			qq = sepr - ss;
			rr = sepr + ss;
			if (rr >= r)
				rr = r;
		}
		else {			
			qq=q;
			rr=r;
		}
		
		// Makes the fine scan exclusive of its lower bound, so q itself is never a candidate.
		qq++;
		for (; qq < rr; qq++) {
			double d = distToLineAbs(qq);
			if (sepr==-1 || maxDist < d) {
				sepr = qq;
				maxDist = d;
			}
		}
		return sepr;
	}
	
	
	/**
	 * Grows the chord q-r one point at a time. As soon as some interior point strays at least
	 * deltaOfInputTime/scale from the chord, that point is returned. Otherwise the chord stops at
	 * q+5 or beyond longestReduceDistance/scale. With straight points 1 unit apart and the
	 * defaults, it returns q+5. The result is always greater than q, so the loops in reducePoints
	 * and addPoint advance.
	 */
	int findNext(int q) {
		int r = q + 1;
		while (r < orgPoints.size()) {
			if (r >= q+2) {
				makeEquation(q, r);
				int sepr = findFarest(q, r);
				if (maxDist >= deltaOfInputTime / scaleOfInputTime)
					return sepr;
			}
			if (r == q+5 || (distIndex(q, r) > longestReduceDistance / scaleOfInputTime))
				return r;
			r++;
		}
		return orgPoints.size() - 1;
	}
			
			
	/**
	 * 点bpからの最遠点を求める。q<x<rの範囲で探し、見つかった距離はmaxDistに入る。
	 */
	int findEuclidFarest(PointF bp, int q, int r) {
		// Same coarse-then-fine scheme as findFarest, but measures straight distance to bp instead
		// of distance to the chord.
		maxDist = 0;
		int sepr = -1;
		int ss = 3;	// サンプル
		
		// 簡略化
		
		int qq, rr;
		if (r - q >= ss<<1) {
			for (qq=q+ss; qq<r; qq+=ss) {
				double d = dist(bp, orgPoints.get(qq));
				if (sepr==-1 || maxDist < d) {
					sepr = qq;
					maxDist = d;
				}
			}
			qq = sepr - ss;
			rr = sepr + ss;
			if (rr >= r)
				rr = r;
		}
		else {			
			qq=q;
			rr=r;
		}
		
		qq++;
		for (; qq < rr; qq++) {
			double d = dist(bp, orgPoints.get(qq));
			if (sepr==-1 || maxDist < d) {
				sepr = qq;
				maxDist = d;
			}
		}
		return sepr;
	}

	/**
	 * depends:deltaOfInputTime, scaleOfInputTime
	 */
	void reduce(int q, int r) {
		// Recursion runs left part, split point, right part, so reducedIndexes stays ascending, as
		// addIndex's distance filter and insertLinearMarker's triple walk need.
		if (q == r || q + 1== r)
			return;
		PointF pq = orgPoints.get(q);
		PointF pr = orgPoints.get(r);
		// Equal endpoints would give a degenerate line, so the split uses the point farthest from
		// the start instead.
		if (pq.x == pr.x && pq.y == pr.y) {
			// 始点と終点が一致するので、始点からの最遠点で分割して再帰する
			int sepr = findEuclidFarest(pq, q, r);
			reduce(q, sepr);
			addIndex(sepr);
			reduce(sepr, r);
		}
		else {
			makeEquation(q, r);
			int sepr = findFarest(q, r);
			if (maxDist >= deltaOfInputTime / scaleOfInputTime) {
				reduce(q, sepr);
				addIndex(sepr);
				reduce(sepr, r);
			}
			else {
				// 直線からは外れていないが、中点からの最遠点が線分の半分より遠ければ（折り返し）その点を追加する
				PointF cp = new PointF((pq.x + pr.x)/2.0f, (pq.y + pr.y)/2.0f);
				sepr = findEuclidFarest(cp, q, r);
				if (maxDist > distIndex(q, r)/2.0)
					addIndex(sepr);
			}
		}
	}
	
	
	// ----
	
	/**
	 * set segmentAttr and penAttr element at pos.
	 */
	void putSegmentAttr(int pos, int ver, int rc) {
		if (segmentAttr != null) {
			// Four 2-bit codes per byte: pos 5 lands in byte 1 at bits 2-3. Only one byte is
			// appended per call, so positions must arrive in increasing order.
			int bytepos = pos / 4;
			if (segmentAttr.size() <= bytepos)
				segmentAttr.add((byte)0);
			int bitpos = pos % 4;
			byte value = segmentAttr.get(bytepos);
			value &= ~(CI.SEGMENT_ATTR_MASK << (bitpos * 2));
			value |= (ver << (bitpos * 2));
			segmentAttr.set(bytepos, value);
		}
	
		if (penAttr != null) {
			// Four header bytes written by reset come first, so segment pos sits at pos+4. The
			// reduce count is capped at PEN_ATTR_REDUCE_COUNT_MAX before shifting.
			int apos = (pos + 1) + 3;
			assert(apos == penAttr.size()); // assumption
			int val = ver | ((rc > CI.PEN_ATTR_REDUCE_COUNT_MAX ? CI.PEN_ATTR_REDUCE_COUNT_MAX : rc)
					<< CI.PEN_ATTR_REDUCE_COUNT_BITOFF);
			if (apos == penAttr.size())
				penAttr.add((byte)val);
			else
				penAttr.set(apos, (byte)val);
		}
	}
	

	void addReduced(int p, boolean isLinear) {
		reducedPoints.add(orgPoints.get(p));
		// Segment index is vertex count minus 2, so the head vertex (pos -1) writes nothing. Here
		// lastAddedIndex is the previous vertex: with previous 4 and p=9, four points were dropped
		// and the code is REDUCED; with p=5 it is NONREDUCED.
		int pos = reducedPoints.size() - 2;
		if (pos != -1)	// not head point
			putSegmentAttr(pos, (isLinear ? CI.SEGMENT_ATTR_LINEAR : (p == lastAddedIndex + 1)
					? CI.SEGMENT_ATTR_NONREDUCED : CI.SEGMENT_ATTR_REDUCED), p - lastAddedIndex - 1);
		lastAddedIndex = p;
	}
	
	/**
	 * 指定の３点を２つのベクトルとしてみたときの角度差（度、sinが負なら負の値）
	 */
	double angle(int q, int r, int s) {
		PointF pq = orgPoints.get(q);
		PointF pr = orgPoints.get(r);
		PointF ps = orgPoints.get(s);
		double ax, ay;
		double bx, by;
		double c;
		double alpha;
		double cos_alpha;

		ax = pr.x - pq.x;
		ay = pr.y - pq.y;
		bx = ps.x - pr.x;
		by = ps.y - pr.y;

		c = Math.sqrt(ax*ax + ay*ay) * Math.sqrt(bx*bx + by*by);
		// The cross product gives the sign, acos gives the magnitude. For (0,0),(1,0),(1,1) the
		// cross is 1 and the cosine 0, so the result is +90; a reversal gives 180 in magnitude.
		alpha = (ax*by - bx*ay)/c;	// sin
		alpha = Math.asin(alpha) * 180.0/Math.PI;
		cos_alpha = (ax*bx + ay*by)/c;	// cos 
		cos_alpha = Math.acos(cos_alpha) * 180.0/Math.PI;
		if (alpha < 0.0) cos_alpha *= -1.0;	// sinが負のときは負の角度にする
		return cos_alpha;
	}


	/**
	 * q-rは直線として成立するか。
	 */
	boolean isLinear(int q, int r, double deltaInput) {
		makeEquation(q, r);
		findFarest(q, r);
		// deltaInput is the chord length passed by the caller, so this compares deviation relative
		// to length: with threshold 0.03, a 100-long chord is straight if no original point
		// between lies 3 or more away.
		return maxDist / deltaInput < linearThreshold;
	}

	/**
	 * 次線分との関係でのキャンセル判定
	 */
	boolean isCancelAngle(double angle) {
		double t = curvedLimitAngle;
		if (!isPrevLinearlized) {
			t *= curvePriority;	// 前の線分が直線化されていなければ限度角度を広げる
		}
		// True means the joint turns gently, within plus or minus t. With defaults, t is 67.1053,
		// or 268.42 after a curved segment, which exceeds 180, so every angle then counts as
		// gentle.
		return (t > 180) || (-t < angle && angle < t);
	}
	
	double stayTimeFor(int pos) {
		// return stay time of orgPoints[pos]
		
		PointF pt = orgPoints.get(pos);
		
		// The window [low, hi] grows toward whichever neighbour is nearer to pt, and each side
		// keeps the distance of its latest point from pt. If every point lies within lambda of pt,
		// both sides run out and 0 is returned. For points 1 unit apart every 10 ms, pos 0 stops
		// at hi=15, giving 0.15 s, which exceeds first_t.
		int low, hi;
		low = hi = pos;
		double lowdist = 0.0;
		double hidist = 0.0;
		
		while (lowdist + hidist < lambda / scaleOfInputTime) {
			double ld = Double.MAX_VALUE;
			if (low - 1 >= 0)
				ld = CI.dist(pt, orgPoints.get(low-1));
			double hd = Double.MAX_VALUE;
			if (hi + 1 < orgPoints.size())
				hd = CI.dist(pt, orgPoints.get(hi+1));
			if (ld == Double.MAX_VALUE && hd == Double.MAX_VALUE)
				return 0.0;
			if (ld < hd) {
				lowdist = ld;
				low--;
			}
			else {
				hidist = hd;
				hi++;
			}
		}
		
		return (orgTimes.get(hi) - orgTimes.get(low)) / 1000.0;	// sec
	}
	
	void updateGoStop() {
		// 始点・終点で停留したかをorgTimesから判定してpenAttrに記録する
		
		if (penAttr != null && orgPoints.size() > 0 && orgPoints.size() == orgTimes.size()) {
			// head
			byte type;
			type = (stayTimeFor(0) > first_t) ? CI.PEN_ATTR_STOP_EDGE_TYPE :  CI.PEN_ATTR_GO_EDGE_TYPE;
			penAttr.set(2, type);
			// tail
			type = (stayTimeFor(orgPoints.size() - 1) > last_t) ? CI.PEN_ATTR_STOP_EDGE_TYPE :  CI.PEN_ATTR_GO_EDGE_TYPE;
			penAttr.set(3, type);
		}
	}
	
	
	/**
	 * 直線化処理
	 * 
	 * depends:deltaOfInputTime, minimumLineLength, curvedLimitAngle, linearThreshold, linearCancelThreshold 
	 */
	void insertLinearMarker() {
		int q, r, s;
		double qr, rs;
		double qrs;
		int si;

		boolean isLinearlized;
		
		// make space
		
		reducedPoints.clear();
		
		// Rebuilt from scratch each call: clears outputs and cuts penAttr back to its 4-byte
		// header so putSegmentAttr's offsets hold. Relies on reducedIndexes starting with 0 and
		// holding at least 2 entries.
		if (segmentAttr != null)
			segmentAttr.clear();
		if (penAttr != null && penAttr.size() > 4)
			penAttr.subList(4, penAttr.size()).clear();
		updateGoStop();

		// head point

		addReduced(0, false);

		// A lone segment is never marked straight.
		if (reducedIndexes.size() == 2) { // 2点のみの場合
			addReduced(reducedIndexes.get(reducedIndexes.size()-1), false);
		}
		else {
			
			// 最初の入力：q, r

			q = 0;
			r = reducedIndexes.get(1);			
			s = reducedIndexes.get(2);
			qr = distIndex(q,r);
			rs = distIndex(r,s);
			qrs = angle(q,r,s);

			isPrevLinearlized = true;
			isLinearlized = false;
			if (isLinear(q,r,qr)) {
				if (qr > (minimumLineLength * deltaOfInputTime) / scaleOfInputTime) {
					// 角度によるキャンセル判定
					if (!isCancelAngle(qrs) || !(rs > linearCancelThreshold * qr))
						isLinearlized = true;
				}
			}
			addReduced(r, isLinearlized);

			// 入力を一個ずつずらして

			for (si=3; si<reducedIndexes.size(); si++) {

				// Slides the triple one vertex on; pq and pqr keep the previous segment length and
				// joint angle for the two-sided test.
				q = r;
				r = s;
				double pq = qr;
				qr = rs;
				s = reducedIndexes.get(si);
				
				rs = distIndex(r,s);
				double pqr = qrs;
				qrs = angle(q,r,s);

				isPrevLinearlized = isLinearlized;
				isLinearlized = false;
				if (isLinear(q,r,qr)) {
					if (qr > (minimumLineLength * deltaOfInputTime) / scaleOfInputTime) {
												
						// L型キャンセリング判定（含むクロス）
						if (!isCancelAngle(pqr) || !(pq > linearCancelThreshold * qr)
								|| !isCancelAngle(qrs) || !(rs > linearCancelThreshold * qr))
							isLinearlized = true;
					}
				}
				addReduced(r, isLinearlized);

			}

			// 最終点

			{

				// The last segment looks only backward, at joint r and the previous segment.
				isPrevLinearlized = isLinearlized;
				isLinearlized = false;
				if (isLinear(r,s,rs)) {
					if (rs > (minimumLineLength * deltaOfInputTime) / scaleOfInputTime) {
												
						// L型キャンセリング判定（含むクロス）
						
						if (!isCancelAngle(qrs) || !(qr > linearCancelThreshold * rs))
							isLinearlized = true;
					}
				}
				addReduced(s, isLinearlized);

			}
		}	// not 2 points case
	}


	void reset() {
		reducedPoints.clear();
		if (segmentAttr != null)
			segmentAttr.clear();
		if (penAttr != null) {
			penAttr.clear();
			penAttr.add(CI.PEN_ATTR_VER);
			penAttr.add(CI.PEN_ATTR_DENSITY_RECORD);
			penAttr.add(CI.PEN_ATTR_GO_EDGE_TYPE);
			penAttr.add(CI.PEN_ATTR_GO_EDGE_TYPE);
		}
		// Fresh work lists each run, so earlier results are not mixed in; isSequentialReduce is
		// not cleared here.
		reducedIndexes = new ArrayList<Integer>();
		orgPoints = new ArrayList<PointF>();
		orgTimes = new ArrayList<Long>();
	}
	
	
	/**
	 * 点列縮約
	 */
	public List<PointF> reducePoints(List<PointF> pointsArg, List<Long> timesArg) {
		reset();
		orgPoints.addAll(pointsArg);
		if (timesArg != null)
			orgTimes.addAll(timesArg);
		// Two or fewer points are copied unchanged, with no segment entries written.
		if (pointsArg.size() <= 2) {
			reducedPoints.addAll(pointsArg);
			return reducedPoints;
		}
		int i = orgPoints.size() - 1;
		addIndex(0);
		// Sequential mode applies only if initSequential ran earlier on this instance.
		if (isSequentialReduce) {
			int q = 0;
			while ((q = findNext(q)) != i)
				addIndex(q);
		}
		else
			reduce(0, i);
		// 終点の近くに集まった点を取り除く
		while (reducedIndexes.size() > 1 && 
				distIndex(reducedIndexes.get(reducedIndexes.size() - 1), i) < ((deltaOfInputTime * tailingNoiseFactor)/scaleOfInputTime)) {
			// Drops vertices within deltaOfInputTime*tailingNoiseFactor/scale (1.9 by default) of
			// the last point, never the head, before the end index is appended.
			reducedIndexes.remove(reducedIndexes.size() - 1);
		}
		reducedIndexes.add(i);
		insertLinearMarker();
		return reducedPoints;
	}
	
	
	/**
	 * 点列縮約（タイミング情報なし）
	 */
	public List<PointF> reducePoints(List<PointF> pointsArg) {
		return reducePoints(pointsArg, null);
	}


	// ------ 逐次縮約 reduce sequentially

	// -- initSequential
	// - 領域初期化
	// - parameter は事前に設定しておくこと
	//
	// -- addPoint
	// - 点を一つずつ追加し、縮約結果を更新する
	// - isLastで最終点を示す
	
	public void initSequential() {
		reset();
		isSequentialReduce = true;
		sequentialStart = 0;
	}
	
	public void addPoint(PointF p, long t, boolean isLast) {
		orgPoints.add(p);
		// Times are stored only when given; mixing timed and untimed calls desynchronises the
		// counts, and updateGoStop then ignores them.
		if (t != -1)	// -1 for no time recording mode
			orgTimes.add(t);
		int i = orgPoints.size() -1;
		if (i == 0) {
			addIndex(0);
		}
		else if (isLast == false) {
			// The newest point is never committed before the stroke ends; only a vertex findNext
			// places before it is fixed and becomes the next start. reducedPoints therefore shows
			// only committed vertices until isLast.
			if (i != 1) {
				int q = findNext(sequentialStart);
				if (q != i) {
					addIndex(q);
					sequentialStart = q;
				}
			}
		}
		else {
			if (i <= 1) {
				reducedPoints.clear();
				reducedPoints.addAll(orgPoints);
				return;
			}
			// 終点の近くに集まった点を取り除く
			while (reducedIndexes.size() > 1 && 
					distIndex(reducedIndexes.get(reducedIndexes.size() - 1), i) < ((deltaOfInputTime * tailingNoiseFactor)/scaleOfInputTime)) {
				reducedIndexes.remove(reducedIndexes.size() - 1);
			}
			reducedIndexes.add(i);
		}
		if (reducedIndexes.size() >= 2)
			insertLinearMarker();
	}
	
	public void addPoint(PointF p, boolean isLast) {
		addPoint(p, -1, isLast);
	}

}
