/*
 * Cuts fountain pen strokes with StrokeCutter and checks that each piece keeps the curve of the
 * whole. A stroke is built by DrUtFountainReducer through setDelta, then raw or reduced data, then
 * reducePoints and updateBezierPoints, in that order. The cutter is then fed the stroke's reduced
 * points, segment data and pen attributes, and the cut outputs are rebuilt into a new reducer. A
 * curve parameter's integer part picks the quadratic section and its fraction is t inside it.
 * assertPieceOf compares a piece with the whole by end points, arc length and the distance of
 * sampled points to the whole curve.
 */
package com.zenvitec.un.draw2.library.utility.reducer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.ci.StrokeCutter;
import com.zenvitec.cm.PointArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The eraser cuts a fountain pen stroke into sub-strokes that keep the original curve. */
@RunWith(RobolectricTestRunner.class)
public class FountainStrokeCutTest {

    /** A stroke as the fountain element keeps it: reduced points, segment and pen attributes. */
    private static DrUtFountainReducer stroke(List<PointF> reduced, List<Byte> segmentData, List<Byte> penAttrData) {
        // Rebuilds a stroke from already reduced data with the same delta as drawnStroke;
        // updateBezierPoints must succeed before bezierPoints() is read.
        DrUtFountainReducer reducer = new DrUtFountainReducer();
        reducer.setDelta(1.5f);
        reducer.setReducedPoints(new PointArray(reduced));
        reducer.setSegmentData(segmentData);
        reducer.setPenAttrData(penAttrData);
        assertTrue(reducer.updateBezierPoints());
        return reducer;
    }

    private static DrUtFountainReducer drawnStroke() {
        DrUtFountainReducer reducer = new DrUtFountainReducer();
        reducer.setDelta(1.5f);
        PointArray input = new PointArray();
        // 121 samples: for i up to 80 a sine wave with x = 2i; past 80 x runs back from 158.5 and
        // y climbs by 2.5 per step, the sharp turn the cut must survive.
        for (int i = 0; i <= 120; i++) {
            // a wave, then a sharp turn back
            float x = i <= 80 ? 2 * i : 160 - 1.5f * (i - 80);
            float y = i <= 80 ? (float) (30 * Math.sin(i / 10.0)) : 30 + 2.5f * (i - 80);
            input.add(new PointF(x, y));
        }
        reducer.setPoints(input);
        // reducePoints must succeed before the curve is built from the reduced points.
        assertTrue(reducer.reducePoints());
        assertTrue(reducer.updateBezierPoints());
        return reducer;
    }

    private static DrUtFountainReducer cut(DrUtFountainReducer source, float from, float to) {
        StrokeCutter cutter = new StrokeCutter();
        // The cutter reads the three fields set here; cut fills the cutted* fields, and a null
        // result fails the assertion below.
        cutter.reducedPoints = source.reducedPoints().getBackingStoreList();
        cutter.segmentAttr = source.segmentData();
        cutter.penAttr = source.penAttrData();
        cutter.cut(from, to);
        assertNotNull(cutter.cuttedReducedPoints);
        return stroke(cutter.cuttedReducedPoints, cutter.cuttedSegmentAttr, cutter.cuttedPenAttr);
    }

    private static int sections(DrUtFountainReducer stroke) {
        // The Bezier layout is a start plus a control and an end per section, so 2n + 1 points
        // hold n sections.
        return (stroke.bezierPoints().size() - 1) / 2;
    }

    private static PointF at(DrUtFountainReducer stroke, float param) {
        List<PointF> bz = stroke.bezierPoints().getBackingStoreList();
        // The clamp lets param == sections() give the last section at t = 1, its end point; e.g.
        // 6.0 with 6 sections gives sec 5, t 1, and 2.25 gives sec 2, t 0.25.
        int sec = Math.min((int) param, sections(stroke) - 1);
        float t = param - sec, s = 1 - t;
        PointF p = bz.get(2 * sec), c = bz.get(2 * sec + 1), e = bz.get(2 * sec + 2);
        // Quadratic Bezier: (1-t)² times start, plus 2(1-t)t times control, plus t² times end.
        return new PointF(s * s * p.x + 2 * s * t * c.x + t * t * e.x, s * s * p.y + 2 * s * t * c.y + t * t * e.y);
    }

    private static double length(DrUtFountainReducer stroke, float from, float to) {
        double length = 0;
        PointF prev = at(stroke, from);
        // Arc length approximated by 4000 chords between from and to.
        for (int i = 1; i <= 4000; i++) {
            PointF p = at(stroke, from + (to - from) * i / 4000);
            length += Math.hypot(p.x - prev.x, p.y - prev.y);
            prev = p;
        }
        return length;
    }

    /** The piece runs along the whole curve between the two parameters, and only along it. */
    private static void assertPieceOf(DrUtFountainReducer whole, float from, float to, DrUtFountainReducer piece) {
        assertEquals(at(whole, from).x, at(piece, 0).x, 1e-3f);
        assertEquals(at(whole, from).y, at(piece, 0).y, 1e-3f);
        assertEquals(at(whole, to).x, at(piece, sections(piece)).x, 1e-3f);
        assertEquals(at(whole, to).y, at(piece, sections(piece)).y, 1e-3f);
        // The piece spans parameters 0 to sections(piece), so its whole length must equal the
        // whole stroke's length between from and to.
        assertEquals(length(whole, from, to), length(piece, 0, sections(piece)), 1e-2);
        for (int i = 0; i <= 50; i++) {
            PointF p = at(piece, sections(piece) * i / 50f);
            // nearest sample of the whole, then narrowed down between its neighbours
            int best = 0;
            // Coarse search: the nearest of 2001 samples of the whole between from and to.
            for (int k = 0; k <= 2000; k++) {
                if (distance(p, whole, from + (to - from) * k / 2000) < distance(p, whole, from + (to - from) * best / 2000)) {
                    best = k;
                }
            }
            // The bracket is the neighbouring samples around the best one, clamped to the sample
            // range.
            float lo = from + (to - from) * Math.max(best - 1, 0) / 2000, hi = from + (to - from) * Math.min(best + 1, 2000) / 2000;
            // Ternary search over 60 rounds shrinks the bracket to a third each time; it relies on
            // the distance having one minimum inside the bracket.
            for (int n = 0; n < 60; n++) {
                float m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
                if (distance(p, whole, m1) < distance(p, whole, m2)) hi = m2; else lo = m1;
            }
            // A distance near 0 means this point of the piece lies on the whole curve between from
            // and to.
            assertEquals(0, distance(p, whole, lo), 1e-3);
        }
    }

    private static double distance(PointF p, DrUtFountainReducer stroke, float param) {
        PointF q = at(stroke, param);
        return Math.hypot(p.x - q.x, p.y - q.y);
    }

    @Test
    public void cuttingAFountainStrokeKeepsTheCurveBetweenTheParameters() {
        DrUtFountainReducer whole = drawnStroke();
        assertTrue(sections(whole) >= 6);
        // Both ends fall inside sections, 1.3 and 1.6 before the end, so the cut splits sections
        // on both sides; that needs at least 6 sections.
        float from = 1.3f, to = sections(whole) - 1.6f;
        assertPieceOf(whole, from, to, cut(whole, from, to));
        // from the very start, and to the very end
        assertPieceOf(whole, 0, 2.5f, cut(whole, 0, 2.5f));
        // to equal to sections(whole) reaches the very end through the clamp in at().
        assertPieceOf(whole, 3.25f, sections(whole), cut(whole, 3.25f, sections(whole)));
    }

    @Test
    public void aCutStrokeCutAgainOrMovedKeepsItsCurve() {
        DrUtFountainReducer whole = drawnStroke();
        DrUtFountainReducer piece = cut(whole, 1.3f, sections(whole) - 1.6f);
        // A piece rebuilt from cut data must be cuttable again, with parameters counted in its own
        // sections.
        DrUtFountainReducer smaller = cut(piece, 0.5f, sections(piece) - 0.75f);
        assertPieceOf(piece, 0.5f, sections(piece) - 0.75f, smaller);

        Matrix move = new Matrix();
        move.setTranslate(30, -20);
        List<PointF> moved = new ArrayList<PointF>();
        // The reduced points are shifted by hand by the same (30, -20) the matrix holds.
        for (PointF p : piece.reducedPoints().getBackingStoreList()) {
            moved.add(new PointF(p.x + 30, p.y - 20));
        }
        // penAttrDataApplyMatrix is given a copy, so piece's own pen attribute list is left as it
        // was.
        List<Byte> penAttr = new ArrayList<Byte>(piece.penAttrData());
        StrokeCutter.penAttrDataApplyMatrix(penAttr, move);
        DrUtFountainReducer movedPiece = stroke(moved, piece.segmentData(), penAttr);
        // After both shifts the rebuilt curve must have the same points, each moved by exactly
        // (30, -20).
        assertEquals(piece.bezierPoints().size(), movedPiece.bezierPoints().size());
        for (int i = 0; i < piece.bezierPoints().size(); i++) {
            assertEquals(piece.bezierPoints().get(i).x + 30, movedPiece.bezierPoints().get(i).x, 1e-3f);
            assertEquals(piece.bezierPoints().get(i).y - 20, movedPiece.bezierPoints().get(i).y, 1e-3f);
        }
    }

    @Test
    public void aOnePointStrokeGetsItsCurve() {
        // a dot: one pen point
        DrUtFountainReducer reducer = new DrUtFountainReducer();
        reducer.setDelta(1.5f);
        PointArray input = new PointArray();
        input.add(new PointF(10, 20));
        reducer.setPoints(input);
        assertTrue(reducer.reducePoints());
        assertTrue(reducer.updateBezierPoints());
        // One pen point still gives one section: start, control and end.
        assertEquals(3, reducer.bezierPoints().size());
    }
}
