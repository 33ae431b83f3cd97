/*
 * Tests DrUtPathGenerator's lasso operations on paths whose sections are all straight. lasso()
 * builds the start, control and end layout, square() closes a four-corner loop, and area()
 * measures a result with the shoelace sum. Two overlapping squares must merge into one loop around
 * their union. Two disjoint squares keep both areas, a figure eight simplifies to its two
 * triangles, and a path enclosing nothing comes back as the very same instance.
 */
package com.zenvitec.un.draw2.library.utility.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.PointF;

import com.zenvitec.cm.PointArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The image editor's lasso: a new lasso is simplified, a further one merged into the selection. */
@RunWith(RobolectricTestRunner.class)
public class LassoOutlineTest {

    /** Lasso layout: start, then control and end for each section (here straight sections). */
    private static PointArray lasso(float... xy) {
        // Each section's control point is the midpoint of its ends, so every quadratic section is
        // a straight line; n coordinate pairs give 1 + 2(n-1) points, e.g. 9 for a square's 5
        // corners.
        List<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(xy[0], xy[1]));
        for (int i = 2; i < xy.length; i += 2) {
            points.add(new PointF((xy[i - 2] + xy[i]) / 2, (xy[i - 1] + xy[i + 1]) / 2));
            points.add(new PointF(xy[i], xy[i + 1]));
        }
        return new PointArray(points);
    }

    /**
     * Corners (x,y), (x+size,y), (x+size,y+size), (x,y+size) and back to the start close the loop,
     * so the shoelace area is +size², 100 for size 10.
     */
    private static PointArray square(float x, float y, float size) {
        return lasso(x, y, x + size, y, x + size, y + size, x, y + size, x, y);
    }

    /** Signed area enclosed by the section ends (the sections here are straight). */
    private static float area(PointArray path) {
        float a = 0;
        // Stepping by 2 visits only the section ends and skips the midpoint controls;
        // square(0,0,10) sums 0 + 100 + 100 + 0 = 200, halved to 100.
        for (int i = 2; i < path.size(); i += 2) {
            PointF p = path.get(i - 2), q = path.get(i);
            a += p.x * q.y - q.x * p.y;
        }
        return a / 2;
    }

    @Test
    public void twoOverlappingSquaresMergeIntoOneOutline() {
        // The union's area is 100 + 100 - 25 for the 5x5 overlap, i.e. 175, and its outline has 8
        // corners; abs() because the merged loop's direction is not fixed.
        PointArray merged = DrUtPathGenerator.mergeBezierPointArray(square(0, 0, 10), square(5, 5, 10), true);

        assertEquals(175f, Math.abs(area(merged)), 1e-3f);
        // one loop of the 8 corners: start, 8 sections, back at the start
        assertEquals(1 + 2 * 8, merged.size());
        // Delta 0: the loop must end exactly on its start point.
        assertEquals(merged.get(0).x, merged.get(merged.size() - 1).x, 0f);
        assertEquals(merged.get(0).y, merged.get(merged.size() - 1).y, 0f);
    }

    @Test
    public void separateLassosStayBothSelectedAndACrossedLassoKeepsBothLoops() {
        // Disjoint squares enclose 100 + 100 = 200, so neither lasso is lost.
        PointArray merged = DrUtPathGenerator.mergeBezierPointArray(square(0, 0, 10), square(20, 0, 10), true);
        assertEquals(200f, Math.abs(area(merged)), 1e-3f);

        // a figure eight: its two loops turn opposite ways and cancel out before simplifying
        PointArray eight = lasso(0, 0, 10, 10, 10, 0, 0, 10, 0, 0);
        // Shoelace terms 0, -100, +100, 0: the loops cancel.
        assertEquals(0f, area(eight), 1e-3f);
        PointArray simplified = DrUtPathGenerator.simplifyBezierPointArray(eight);
        // The loops cross at (5,5), leaving triangles (0,0),(5,5),(0,10) and (5,5),(10,10),(10,0)
        // of 25 each, so 50 once both turn the same way.
        assertEquals(50f, Math.abs(area(simplified)), 1e-3f);
    }

    @Test
    public void aLassoEnclosingNothingLeavesTheSelectionAsItWas() {
        // Out to (10,10) and straight back encloses zero area.
        PointArray line = lasso(0, 0, 10, 10, 0, 0);
        // assertSame requires the very same instance back, not an equal copy.
        assertSame(line, DrUtPathGenerator.simplifyBezierPointArray(line));
        PointArray selection = square(0, 0, 10);
        // Merging a zero-area lasso must return the existing selection object itself.
        assertSame(selection, DrUtPathGenerator.mergeBezierPointArray(selection, line, true));
    }
}
