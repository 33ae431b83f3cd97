/*
 * Checks the calligraphy outline that DrUtCalligrapher builds from input points. The outline
 * helper sets up a nib, reduces the points, builds the bezier paths and requires exactly one
 * closed path. The bounds helper then measures that path's straight-segment endpoints. The tests
 * compare those bounds with the nib's size and angle, and the smoothing test runs
 * DrUtMiddlePointSmoother's output through the same outline.
 */
package com.zenvitec.un.draw2.library.utility.calligrapher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.utility.smoother.DrUtMiddlePointSmoother;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A calligraphy pen stroke is drawn as the filled outline of its nib swept along the curve. */
@RunWith(RobolectricTestRunner.class)
public class CalligraphyStrokeOutlineTest {

    @Before
    public void recordPaths() {
        // Set before each test, since the helpers read paths back through size and get; set back
        // to true after each test.
        Path.setDirect(false);
    }

    @After
    public void drawPaths() {
        Path.setDirect(true);
    }

    /** The one closed shape of a stroke drawn with a nib 8 long and 2 across, at the given angle. */
    private static Path outline(float penAngle, PointF... points) {
        DrUtCalligrapher calligrapher = new DrUtCalligrapher();
        calligrapher.setDelta(1);
        // A width of 8 times a rate of 0.25 gives the 2 that the nib measures across.
        calligrapher.setPenWidth(8);
        calligrapher.setPenAngle(penAngle);
        calligrapher.setPenRate(0.25f);
        PointArray input = new PointArray();
        for (PointF p : points) {
            input.add(p);
        }
        calligrapher.setPoints(input);
        assertTrue(calligrapher.reducePoints());
        assertTrue(calligrapher.updateBezierPaths());
        assertEquals(1, calligrapher.bezierPaths().size());
        Path path = calligrapher.bezierPaths().get(0).getPath();
        assertTrue(path.get(0) instanceof Path.Segment.MoveTo);
        assertTrue(path.get(path.size() - 1) instanceof Path.Segment.Close);
        return path;
    }

    private static RectF bounds(Path path) {
        // Starts inverted so the first endpoint sets every edge; a path with no such segments
        // stays inverted.
        RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int i = 0; i < path.size(); i++) {
            Path.Segment s = path.get(i);
            float x, y;
            // Only MoveTo and LineTo endpoints are measured and other segments are skipped, so
            // curve control points never widen the bounds.
            if (s instanceof Path.Segment.MoveTo) { x = ((Path.Segment.MoveTo) s).x; y = ((Path.Segment.MoveTo) s).y; }
            else if (s instanceof Path.Segment.LineTo) { x = ((Path.Segment.LineTo) s).x; y = ((Path.Segment.LineTo) s).y; }
            else continue;
            r.set(Math.min(r.left, x), Math.min(r.top, y), Math.max(r.right, x), Math.max(r.bottom, y));
        }
        return r;
    }

    @Test
    public void aPenStrokeIsWideAcrossTheNibAndThinAlongIt() {
        PointF[] stroke = new PointF[21];
        for (int i = 0; i <= 20; i++) {
            stroke[i] = new PointF(5 * i, 0);
        }
        // At 90 the nib's 8 stand across the horizontal stroke from 0 to 100, giving a height of
        // 8, while its 2 add 1 past each end: -1 to 101.
        RectF across = bounds(outline(90, stroke));
        assertEquals(8f, across.height(), 0.01f);
        assertEquals(-1f, across.left, 0.01f);
        assertEquals(101f, across.right, 0.01f);

        // At 0 the nib lies along the stroke: a height of 2, and half of 8 past each end, giving
        // -4 to 104.
        RectF along = bounds(outline(0, stroke));
        assertEquals(2f, along.height(), 0.01f);
        assertEquals(-4f, along.left, 0.01f);
        assertEquals(104f, along.right, 0.01f);
    }

    @Test
    public void aTapLeavesTheShapeOfTheNib() {
        // A single point still yields the nib's whole 8 by 2 shape, centred on x 50.
        RectF dot = bounds(outline(0, new PointF(50, 50)));
        assertEquals(8f, dot.width(), 0.01f);
        assertEquals(2f, dot.height(), 0.01f);
        assertEquals(50f, dot.centerX(), 0.01f);
    }

    @Test
    public void aSmoothedStrokeReachesThePointWhereThePenLifts() {
        DrUtMiddlePointSmoother smoother = new DrUtMiddlePointSmoother();
        smoother.setSmoothness(3);
        smoother.beginAtPoint(new PointF(0, 0));
        for (int i = 1; i < 8; i++) {
            smoother.moveAtPoint(new PointF(5 * i, 0));
        }
        // The moves stop at 35, yet the lift point at 40 must still end the smoothed points.
        smoother.endAtPoint(new PointF(40, 0));
        PointArray smoothed = smoother.resultPoints();
        PointF last = smoothed.get(smoothed.size() - 1);
        assertEquals(40f, last.x, 0.01f);
        assertEquals(0f, last.y, 0.01f);

        RectF along = bounds(outline(0, smoothed.getBackingStoreList().toArray(new PointF[0])));
        // The last point, 40, plus half the nib's 8 along the stroke gives 44.
        assertEquals(44f, along.right, 0.01f);
    }
}
