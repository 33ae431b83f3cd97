/*
 * Turns a chain of quadratic Bezier segments (bezierPoints: end points at even indices, control
 * points at odd ones) and per-stroke pen attributes into a closed outline Path whose width varies
 * along the stroke. Each render refreshes per-anchor angles and cumulative distances, then derives
 * a half-width per anchor from point spacing and head/tail tapers. It offsets every anchor to both
 * sides along its normal, smooths each side with quickInterpolate, and joins the sides with quadTo
 * segments and round caps. createPath(st, en, isStable) renders incrementally and keeps its caches
 * between calls. createPath() swaps in an adjusted copy, clears the caches with reset(), renders
 * the whole stroke and restores the caller's lists.
 */
package com.zenvitec.ci;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.share.Path;

import java.util.ArrayList;
import java.util.List;

public class FountainFactory {
    /**
     * A chain of n segments holds 2n+1 points; it must be set before any render, and its anchor
     * count drives the size of angles, distances and widths.
     */
    public List<PointF> bezierPoints;
    /**
     * Entries 0 and 1 equal to 1 mark a stop at the start and end, entries 2 and 3 are extra
     * distances added at head and tail, and entry 4+k divides the spacing measured on segment k.
     */
    public List<Number> penAttrArray;
    /**
     * Bezier index of the last point whose angle was solved; updateAnglesFromBezier restarts two
     * points before it because that anchor only had an end-point angle until a following anchor
     * existed.
     */
    int solvedAngle;
    public double penWidth = 7.0;
    // input time related
    public double scaleOfInputTime = 1.0;
    /**
     * scaleOfInputTime divides every distance threshold and taper length used by widthOnBezier0.
     */
    public double deltaOfInputTime = 0.95;
    // interpolate parameters
    public double highDensityFatness = 3;
    /**
     * These spacings, doubled and divided by scaleOfInputTime, bound the range in which fatness
     * falls linearly from highDensityFatness to 1.
     */
    public double strongCouplingDistance = 5;
    public double weakCouplingDistance = 20;
    // endings adjustment parameters
    public double mu = 1.5;
    public double mu0 = 1.0;
    public double nu = 0.9;
    public double nu0 = 0.9;
    public double omega = 1.5;
    public double omega0 = 1.3;
    public double omega0Delta = 35;
    public double omegaDelta = 35;
    public double nu0Delta = 35;
    public double nuDelta = 35;
    public double mu0Delta = 35;
    public double muDelta = 35;
    public double omega0Rate = 0.2;
    public double omegaRate = 0.2;
    public double nu0Rate = 0.2;
    public double nuRate = 0.2;
    public double mu0Rate = 0.2;
    public double muRate = 0.2;
    // noise filter
    public double headNoiseFilterRate = 1.5;
    public double tailNoiseFilterRate = 1.0;
    // head adjust
    public boolean headAdjustment = false;
    // mu related enhancement
    public double drawingMaxDelta = 50;
    
    // width limit
    public double widthLimit = 35;
    /**
     * Largest change of half-width per unit of cumulative distance between consecutive anchors,
     * enforced when widths are cached.
     */
    public double widthDisplacementLimit = 0.1;
    
    // how to adjust short stroke
    public boolean shortStrokeAdjustment = true;
    
    /**
     * One entry per anchor (bezier index / 2): tangent angle in radians, cumulative length, and
     * cached half-width.
     */
    List<Double> angles;
    List<Double> distances;
    List<Float> widths;
    
    public FountainFactory() {
        angles = new ArrayList<Double>();
        distances = new ArrayList<Double>();
        widths = new ArrayList<Float>();
    }
    
    /**
     * Forces all angles to be recomputed and drops cached distances and widths; angles keeps its
     * slots and is overwritten in place.
     */
    public void reset() {
        solvedAngle = 0;
        distances.clear();
        widths.clear();
    }

    /**
     * Derivative of the quadratic Bezier s, c, e at parameter t: 2(c − s) + 2t(e − 2c + s).
     */
    PointF dBezier(PointF s, PointF c, PointF e, float t) {
        return new PointF(2*(c.x - s.x)+2*t*(e.x - 2*c.x + s.x),
                2*(c.y - s.y)+2*t*(e.y - 2*c.y + s.y));
    }
    
    /**
     * Direction from p to q in radians, from Math.atan2.
     */
    double angle(PointF p, PointF q) {
        return Math.atan2(q.y - p.y, q.x - p.x);
    }
    
    /**
     * Angle at anchor pos. At the two ends it is the chord to or from the neighbouring anchor.
     * Inside, it is the chord from the previous anchor, turned by half of CI.angle; that result is
     * treated as degrees, converted to radians, and ignored when NaN.
     */
    double angleFromBezier(int pos) {
        double a;
        if (pos == 0) {
            a = angle(bezierPoints.get(pos), bezierPoints.get(pos+2));
        } else if (pos == bezierPoints.size()-1) {
            a = angle(bezierPoints.get(pos-2), bezierPoints.get(pos));
        } else {
            a = angle(bezierPoints.get(pos-2), bezierPoints.get(pos));
            double a2 = CI.angle(
                    bezierPoints.get(pos-2), bezierPoints.get(pos), bezierPoints.get(pos+2));
            if (!Double.isNaN(a2)) {
                a += (a2 * 2 * Math.PI / 360) / 2;
            }
        }
        return a;
    }
    
    void updateAnglesFromBezier() {
        int bzSize = bezierPoints.size();
        // 2n+1 points give n+1 anchor slots; new slots start as null and are filled by the loop
        // below.
        int vecSize = (bzSize + 1) / 2;
        while (angles.size() < vecSize) {
            angles.add(null);
        }
        int st = solvedAngle - 2;
        if (st < 0) st = 0;
        for (int i = st; i <= bzSize; i += 2) {
            angles.set(i/2, angleFromBezier(i));
        }
        solvedAngle = bzSize - 1;
    }

    /**
     * Appends cumulative lengths only for anchors not yet measured. Entry k adds CI.dist of
     * anchors k−1 and k to entry k−1, anchor to anchor rather than along the curve. Existing
     * entries are never rewritten, so replacing bezierPoints needs reset() first.
     */
    void updateDistancesFromBezier() {
        int bzSize = bezierPoints.size();
        int vecSize = (bzSize + 1) / 2;
        while (distances.size() < vecSize) {
            int pos = distances.size();
            double d;
            if (pos == 0) {
                d = 0;
            } else {
                d = distances.get(pos-1) +
                        CI.dist(
                                bezierPoints.get(2*pos-2), bezierPoints.get(2*pos));
            }
            distances.add(d);
        }
    }
    
    /**
     * Divisor for segment pos; the per-segment entries start after the four stroke-level
     * attributes.
     */
    double reduceFactor(int pos) {
        return penAttrArray.get(pos + 4).doubleValue();
    }
    
    // pos : attachment point
    double distance(int pos) {
        int i = pos/2;
        if (i >= distances.size()) i = distances.size() - 1;
        return distances.get(i);
    }
    
    // start -> (fatness)
    // drawing -> shartp at head/tail?,
    //            continued stop -> sharp
    // end -> no-fatness or sharp, without bend
    float widthOnBezier0(int pos) {
        // Uncached half-width at anchor pos: a density factor f from neighbour spacing, tapered
        // near the head and, outside drawing, near the tail, then scaled by penWidth.
        PointF p = bezierPoints.get(pos);
        // distance from nearest pos
        double pd = -1, nd = -1;
        // pd and nd are CI.dist to the previous and next anchor divided by that segment's
        // reduceFactor; −1 marks a missing neighbour, and a zero pd falls through to nd alone.
        if (pos >= 1) {
            pd = CI.dist(p, bezierPoints.get(pos-2)) /
                    reduceFactor((pos-2) / 2);
        }
        if (pos < bezierPoints.size() - 1) {
            nd = CI.dist(p, bezierPoints.get(pos+2)) /
                    reduceFactor(pos / 2);
        }
        double l;
        if (pd > 0 && nd >= 0) {
            l = (pd + nd) / 2;
        } else if (pd > 0) {
            l = pd;
        } else {
            l = nd;
        }
        // interpolate
        double scd = strongCouplingDistance * 2 / scaleOfInputTime;
        double wcd = weakCouplingDistance * 2 / scaleOfInputTime;
        double f;
        if (l < scd) {
            f = highDensityFatness;
        } else if (l >= wcd) {
            f = 1.0;
        } else {
            f = highDensityFatness -
                    ((l - scd)/(wcd - scd))*(highDensityFatness - 1.0);
        }
        // start or end
        byte startStop = penAttrArray.get(0).byteValue();
        byte endStop = penAttrArray.get(1).byteValue();
        boolean isFirstStop = startStop == 1;
        boolean isLastStop = endStop == 1;
        double sc;
        double totalDist = distances.get(distances.size() - 1);
        double dist;
        // While drawing, the head taper length is the full delta; for the finished stroke it is
        // the rate times total length, capped by the delta. Drawing then caps it again by
        // drawingMaxDelta.
        if (isFirstStop) {
            sc = mu;
            if (isDrawing) {
                dist = muDelta/scaleOfInputTime;
            } else {
                dist = totalDist * muRate;
                if (dist > muDelta/scaleOfInputTime) dist = muDelta/scaleOfInputTime;
            }
        } else {
            sc = mu0;
            if (isDrawing) {
                dist = mu0Delta/scaleOfInputTime;
            } else {
                dist = totalDist * mu0Rate;
                if (dist > mu0Delta/scaleOfInputTime) dist = mu0Delta/scaleOfInputTime;
            }
        }
        if (isDrawing && dist > drawingMaxDelta/scaleOfInputTime) {
            dist = drawingMaxDelta/scaleOfInputTime;
        }
        double d = distance(pos) + penAttrArray.get(2).floatValue();
        // Linear taper from multiplier sc at d = 0 to 1 at d = dist. Example: mu = 1.5, dist = 35,
        // d = 17.5 gives f × 1.25.
        if (d < dist) {
            f *= sc - ((sc-1.0)/dist) * d;
        }
        // The tail is tapered only for the finished stroke; here d is the length left to the end
        // plus attribute 3.
        if (!isDrawing) {
            if (isFirstStop) {
                if (isLastStop) {
                    // quick cycle
                    sc = omega;
                    dist = totalDist * omegaRate;
                    if (dist > omegaDelta/scaleOfInputTime) dist = omegaDelta/scaleOfInputTime;
                } else {
                    // long cycle
                    sc = nu;
                    dist = totalDist * nuRate;
                    if (dist > nuDelta/scaleOfInputTime) dist = nuDelta/scaleOfInputTime;
                }
            } else {
                if (isLastStop) {
                    // long cycle
                    sc = omega0;
                    dist = totalDist * omega0Rate;
                    if (dist > omega0Delta/scaleOfInputTime) dist = omega0Delta/scaleOfInputTime;
                } else {
                    // end without bend
                    sc = nu0;
                    dist = totalDist * nu0Rate;
                    if (dist > nu0Delta/scaleOfInputTime) dist = nu0Delta/scaleOfInputTime;
                }
            }
            d = totalDist - distance(pos) + penAttrArray.get(3).floatValue();
            if (d < dist) {
                f *= sc - ((sc-1.0)/dist) * d;
            }
        }
        // line width
        double w;
        // Below widthLimit, f = highDensityFatness yields penWidth (3·7/3 = 7, returned as 3.5).
        // Above it, only widthLimit scales with f and the excess is just divided by
        // highDensityFatness.
        if (penWidth < widthLimit) {
        	w = f * penWidth / highDensityFatness;
        } else {
        	w = (penWidth - widthLimit) / highDensityFatness + widthLimit * f / highDensityFatness;
        }
        return (float)w / 2.0f; // absolute value and adjust
    }

    /*
      contract: a link between pos~pos+1 must be displacementLimit or less
     */
    float widthOnBezier(int pos) {
        // Cached half-width at anchor pos. Widths are filled strictly in anchor order, so each new
        // one can be limited against its predecessor.
        int wpos = pos / 2;
        int last = bezierPoints.size() / 2;
        float f;
        // last equals the anchor index of the final point of an odd-length chain. Values from this
        // branch are never stored in widths, and with an empty cache the uncached rule is used
        // directly.
        if (isDrawing && wpos >= last) {
            // this point is not yet committed. therefore, it should
            // be position of the last committed point.
            if (widths.size() != 0) {
                f = widths.get(widths.size() - 1);
            } else {
                f = widthOnBezier0(pos);
            }
        } else {
            while (wpos >= widths.size()) {
                int cwpos = widths.size();
                double w = widthOnBezier0(cwpos*2);
                // Limits the slope against the previous anchor. Example: pw = 3, d = 10, limit 0.1
                // and raw w = 5 give w = 4.
                if (cwpos != 0) {
                    double d = distances.get(cwpos)-distances.get(cwpos-1);
                    double pw = widths.get(cwpos-1);
                    double wd = (w-pw)/d;
                    if (wd > widthDisplacementLimit) w = pw + widthDisplacementLimit*d;
                    else if (wd < -widthDisplacementLimit) w = pw - widthDisplacementLimit*d;
                }
                widths.add((float)w);
            }
            f = widths.get(wpos);
        }
        return f;
    }

    /**
     * Unit vector for anchor pos; its rotation (−y, x) is the left-side normal used by
     * createPathMain.
     */
    PointF vector(int pos) {
        double d = angles.get(pos);
        return new PointF((float)Math.cos(d), (float)Math.sin(d));
    }
        
    // need at least two points
    List<PointF> quickInterpolate(List<PointF> from) {
        // Turns a polyline into an odd-length anchor/control chain for quadTo. Two points get one
        // middle control, giving 3. Three points become 7 built from CI.im fractions of the two
        // legs, with the middle input as a control. Four or more keep inner inputs as controls
        // with CI.im at 0.5 between them as anchors, giving 2·count − 3.
        List<PointF> to = new ArrayList<PointF>();
        to.add(from.get(0));  // don't move start point
        int count = from.size();
        if (count == 2) {
            PointF p = from.get(0);
            PointF q = from.get(1);
            to.add(CI.im(p, q, 0.5f));
        } else if (count == 3) {
            PointF p = from.get(0);
            PointF q = from.get(1);
            PointF r = from.get(2);
            to.add(CI.im(p, q, 0.4f));
            to.add(CI.im(p, q, 0.8f));
            to.add(q);
            to.add(CI.im(q, r, 0.2f));
            to.add(CI.im(q, r, 0.6f));
        } else {
            for (int i = 1; i <= count-3; i++) {
                PointF p = from.get(i);
                to.add(p);
                PointF q = from.get(i+1);
                to.add(CI.im(p, q, 0.5f));
            }
            to.add(from.get(from.size()-2));
        }
        to.add(from.get(from.size()-1)); // don't move end point
        return to;
    }
    
    // pos must be greater than prev
    double dAngle(int pos, int prev) {
        double pa = angles.get(prev)* 360 / 2 / Math.PI;
        double a = angles.get(pos)* 360 / 2 / Math.PI;
        if (pa < 0) pa += 360;
        if (a < 0) a += 360;
        // decrement cannot be greater than 180
        double da = pa - a;
        if (da > 180) {
            da -= 360;
        } else if (da < -180) {
            da += 360;
        }
        return da;
    }
    
    // st and en may not be equal to real endpoints of the bezierPoints
    Path createPathMain(int st, int en, boolean isStable) {
        // Both walks step only over anchors (even indices) from st to en, so st and en must be
        // even.
        updateAnglesFromBezier();
        updateDistancesFromBezier();
        Path path = Path.create();
        // special case: small dot
        if (st == 0 && en == bezierPoints.size()-1 && !isStable) {
            float rs = widthOnBezier(st);
            if (rs*1.2 > distances.get(distances.size()-1)) {
                PointF p = bezierPoints.get(0); 
                path.addArc(new RectF(p.x-rs, p.y-rs, p.x+rs, p.y+rs), 0.0f, 360.0f);
                return path;
            }
        }
        // normal case
        int tst = 0;
        int tenoff = 0;
        if (isStable) {
            if (st != 0) {
                tst = 2;
            }
            tenoff = 2;
        }
        List<PointF> tmp1 = new ArrayList<PointF>();
        double da = 0;
        {
            PointF prevPoint = null;
            for (int i = st; i <= en; i += 2) {
                PointF p = bezierPoints.get(i);
                PointF v = vector(i / 2);
                float w = widthOnBezier(i);
                // At interior anchors da compares this anchor's angle with the next one's; a turn
                // of more than insideWidthAdjustAngle degrees halves w on this side.
                if (i != st && i != en) {
                    da = dAngle(i / 2, i / 2 + 1);
                    if (da > insideWidthAdjustAngle) {
                        w *= insideWidthAdjustRate;
                    }
                }
                PointF nextPoint = new PointF(p.x - v.y * w, p.y + v.x * w);
                // Only for the finished stroke, points on the inner side of a turn over 10° are
                // dropped when they land within w·innerCurveNoiseFilter of the previous kept
                // point. The st point is always kept, so prevPoint is set by then.
                if (!isDrawing && i != st && i != en &&
                    da > 10 &&
                    CI.dist(nextPoint, prevPoint) < w*innerCurveNoiseFilter) {
                    continue;
                }
                tmp1.add(nextPoint);
                prevPoint = nextPoint;
            }
        }
        // variable oup points
        List<PointF> tmp2 = quickInterpolate(tmp1);
        // The outline starts at tmp2[tst] and takes points in pairs, control at odd and anchor at
        // even index, stopping tenoff points before the end.
        PointF stp1 = tmp2.get(tst);
        PointF enp1 = tmp2.get(tmp2.size()-1-tenoff);
        path.moveTo(stp1.x, stp1.y);
        for (int i = tst+2; i <= tmp2.size()-1-tenoff; i+=2) {
            PointF cp = tmp2.get(i-1);
            PointF p = tmp2.get(i);
            path.quadTo(cp.x, cp.y, p.x, p.y);
        }
        tmp1.clear();
        {
            PointF prevPoint = null;
            // The right side walks from en back to st with the opposite normal, so both sides form
            // one loop; the inner-side tests flip sign to match.
            for (int i = en; i >= st; i -= 2) {
                PointF p = bezierPoints.get(i);
                PointF v = vector(i / 2);
                float w = widthOnBezier(i);
                if (i != st && i != en) {
                    da = dAngle(i / 2, i / 2 + 1);
                    if (da < -insideWidthAdjustAngle) {
                        w *= insideWidthAdjustRate;
                    }
                }
                PointF nextPoint = new PointF(p.x + v.y * w, p.y - v.x * w);
                if (!isDrawing && i != st && i != en &&
                    da < -10 &&
                    CI.dist(nextPoint, prevPoint) < w*innerCurveNoiseFilter) {
                    continue;
                }
                tmp1.add(nextPoint);
                prevPoint = nextPoint;
            }
        }
        tmp2 = quickInterpolate(tmp1);
        {
            // After the reverse walk tmp2 runs from end to start, so index tenoff is at the stroke
            // end and tst from the back is at the start.
            PointF enp2 = tmp2.get(tenoff);
            PointF stp2 = tmp2.get(tmp2.size()-1-tst);
            if (isStable) {
                // first
                path.lineTo(enp2.x, enp2.y);
            } else {
                path.lineTo(enp2.x, enp2.y);
            }
            for (int i = tenoff+2; i <= tmp2.size()-1-tst; i+=2) {
                PointF cp = tmp2.get(i-1);
                PointF p = tmp2.get(i);
                path.quadTo(cp.x, cp.y, p.x, p.y);
            }
            // With tst 0 the right side has reached the start, so a line back to stp1 closes the
            // loop before close().
            if (tst == 0) {
                path.lineTo(stp1.x, stp1.y);
            }
            path.close();
            if (!isStable) {
                // on the end
                float a = (float)(angle(enp1, enp2)/Math.PI*180.0);
                float r = (float)(CI.dist(enp1, enp2)/2);
                PointF p = CI.im(enp1, enp2, 0.5f);
                path.addArc(new RectF(p.x-r, p.y-r, p.x+r, p.y+r), 180.0f+a, -180.0f);
            }
            if (tst == 0) {
                // on the start
                float a = (float)(angle(stp2, stp1)/Math.PI*180);
                float r = (float)(CI.dist(stp2, stp1)/2);
                PointF p = CI.im(stp2, stp1, 0.5f);
                path.addArc(new RectF(p.x-r, p.y-r, p.x+r, p.y+r), 180.0f+a, -180.0f);
            }
        }
        return path;
    }
    
    /**
     * True while rendering incrementally. It switches off tail tapers and inner-curve filtering,
     * and stops the final point's width from being cached. createPath() sets it false.
     */
    boolean isDrawing;
    /**
     * Incremental render of anchors st..en; angles, distances and widths persist across calls
     * until reset().
     */
    public Path createPath(int st, int en, boolean isStable) {
        isDrawing = true;
        return createPathMain(st, en, isStable);
    }
    
    /**
     * Working copies built by fullStrokeAdjustment and swapped in by createPath().
     */
    List<PointF> newBezierPoints;
    List<Number> newPenAttrArray;
    /**
     * Splits the segment holding cumulative distance d at fraction rate of its anchor-to-anchor
     * length. It inserts two points and splits that segment's reduce factor into rate and 1 − rate
     * parts. Example: distances [0, 10, 30] and d = 15 give sec = 1, rate = 0.25, splitting points
     * 2..4.
     */
    void splitNewBezier(double d) {
        int sec = 0;
        while (sec < distances.size() && !(distances.get(sec) > d)) sec += 1;
        sec -= 1;
        float rate = (float)((d - distances.get(sec))/(distances.get(sec+1) - distances.get(sec)));
        int pos = sec*2;
        PointF st = newBezierPoints.get(pos);
        PointF ct = newBezierPoints.get(pos+1);
        PointF en = newBezierPoints.get(pos+2);
        newBezierPoints.add(pos+1, CI.im(st, ct, rate));
        newBezierPoints.set(pos+2, CI.bezier(st, ct, en, rate));
        newBezierPoints.add(pos+3, CI.im(ct, en, rate));
        double density = newPenAttrArray.get(sec+4).doubleValue();
        newPenAttrArray.set(sec+4, rate*density);
        newPenAttrArray.add(sec+5, (1.0f-rate)*density);
    }
    
    /**
     * Copies the chain and attributes, then edits only the copies while measuring on the original
     * lists. A single-segment stroke thinner than 0.7·penWidth at its thinner end gets tail and
     * head split points. Segments whose anchors crowd the first or last point are then removed.
     */
    void fullStrokeAdjustment() {
        newBezierPoints = new ArrayList<PointF>(bezierPoints);
        newPenAttrArray = new ArrayList<Number>(penAttrArray);
        // update infos
        updateAnglesFromBezier();
        updateDistancesFromBezier();
        byte startStop = penAttrArray.get(0).byteValue();
        byte endStop = penAttrArray.get(1).byteValue();
        boolean isFirstStop = startStop == 1;
        boolean isLastStop = endStop == 1;
        double totalDist = distances.get(distances.size() - 1);
        // mu and nu
        {
            double d;
            boolean doShortStrokeAdjustment = false;
            // widthOnBezier0 returns half-widths, so with penWidth 7 the 4.9 threshold is compared
            // against half of the stroke width.
            if (shortStrokeAdjustment && newBezierPoints.size() == 3) {
            	float w = widthOnBezier0(0);
            	float w2 = widthOnBezier0(2);
            	if (w2 < w) w = w2;
            	if (w < penWidth * 0.7) {
            		doShortStrokeAdjustment = true;
            	}
            }
            if (doShortStrokeAdjustment) {
                if (isFirstStop) {
                    if (isLastStop) {
                        d = totalDist * omegaRate;
                        if (omegaDelta < d) d = omegaDelta;
                    } else {
                        d = totalDist * nuRate;
                        if (nuDelta < d) d = nuDelta;
                    }
                } else {
                    if (isLastStop) {
                        d = totalDist * omega0Rate;
                        if (omega0Delta < d) d = omega0Delta;
                    } else {
                        d = totalDist * nu0Rate;
                        if (nu0Delta < d) d = nu0Delta;
                    }
                }
                // The tail split runs before the head split; the caps here use the raw *Delta
                // values, and d = 0 skips a split.
                if (d != 0) {
                    splitNewBezier(totalDist - d);
                }
                if (isFirstStop) {
                    d = totalDist * muRate;
                    if (muDelta < d) d = muDelta;
                } else {
                    d = totalDist * mu0Rate;
                    if (mu0Delta < d) d = mu0Delta;
                }
                if (d != 0) {
                    splitNewBezier(d);
                }
            }
        }
        // head filter
        if (headAdjustment) {
            // Removes control 1 and anchor 2 while the copy's second anchor lies within r of the
            // start, adding reduce factor 5 into 4 so entries stay one per segment; size > 3 keeps
            // at least one segment.
            double r = widthOnBezier(0) * headNoiseFilterRate;
            PointF p = bezierPoints.get(0);
            while (newBezierPoints.size() > 3 &&
                   CI.dist(p, newBezierPoints.get(2)) < r) {
                newBezierPoints.remove(1);
                newBezierPoints.remove(1);
                newPenAttrArray.set(4, newPenAttrArray.get(4).doubleValue() + newPenAttrArray.get(5).doubleValue());
                newPenAttrArray.remove(5);
            }
        }
        // tail filter
        {
            // Mirror of the head filter: removes the last control and the anchor before the end,
            // merging the last two reduce factors.
            double r = widthOnBezier(bezierPoints.size()-1) * tailNoiseFilterRate;
            PointF p = bezierPoints.get(bezierPoints.size()-1);
            while (newBezierPoints.size() > 3 &&
                   CI.dist(p, newBezierPoints.get(newBezierPoints.size()-3)) < r) {
                newBezierPoints.remove(newBezierPoints.size()-2);
                newBezierPoints.remove(newBezierPoints.size()-2);
                int pa = newPenAttrArray.size();
                newPenAttrArray.set(pa-2, newPenAttrArray.get(pa-1).doubleValue() + newPenAttrArray.get(pa-2).doubleValue());
                newPenAttrArray.remove(pa-1);
            }
        }
    }
    
    /**
     * Final render: isDrawing false enables tail tapers, inner-curve filtering and caching of
     * every width.
     */
    public Path createPath() {
        isDrawing = false;
        // full stroke adjustment
        fullStrokeAdjustment();
        // switch
        List<PointF> savedBezier = bezierPoints;
        List<Number> savedAttr = penAttrArray;
        bezierPoints = newBezierPoints;
        penAttrArray = newPenAttrArray;
        // commit
        reset();
        // reset() is required because the caches were built from the original lists; after this
        // render they describe the adjusted copy.
        Path result = createPathMain(0, bezierPoints.size()-1, false);
        // restore
        bezierPoints = savedBezier;
        penAttrArray = savedAttr;
        return result;
    }
    
    /**
     * innerCurveNoiseFilter is the fraction of w below which inner-curve points are dropped;
     * beyond insideWidthAdjustAngle degrees the inner-side width is multiplied by
     * insideWidthAdjustRate.
     */
    final static double innerCurveNoiseFilter = 0.2;
    final static double insideWidthAdjustAngle = 80;
    final static double insideWidthAdjustRate = 0.5;
}
