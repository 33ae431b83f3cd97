/*
 * Checks DrMsMeshManager's stroke search. Blocks are rectangles added per stroke id, and a search
 * by point with a margin, by an area path or by a segment reports each block it hits as the stroke
 * id plus the block's index within that stroke. Owner records hits as "A" or "B" with that index,
 * keeps the hit rectangles and answers exclusion queries from its set. Each mesh test ends with
 * destroy. One test also checks that DrInIntervalManager keeps two intervals with the same range
 * in one group.
 */
package com.zenvitec.un.draw2.library.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.mesh.DrMsSearchContext.DrMsSearchType;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The eraser and the lasso find strokes through the mesh of their blocks (native DrawUnitComponent). */
@RunWith(RobolectricTestRunner.class)
public class StrokeHitSearchTest {

    /**
     * Two stroke ids that differ only in the first argument of idWithCount.
     */
    private static final DrUtId STROKE_A = DrUtId.idWithCount(1, 7);
    private static final DrUtId STROKE_B = DrUtId.idWithCount(2, 7);

    /** Records the hits as "id:index"; excluded ids are asked about and skipped. */
    private static class Owner implements DrMsSearchOwner {
        final Set<DrUtId> excluded = new HashSet<DrUtId>();
        final List<String> hits = new ArrayList<String>();
        final List<RectEx> rects = new ArrayList<RectEx>();

        @Override public boolean checkExclusionWithId(DrUtId id) { return excluded.contains(id); }

        @Override public void receiveHitReportWithId(DrUtId id, RectEx rect, int blockIndex) {
            // Any id other than STROKE_A is recorded as B.
            hits.add((id.equals(STROKE_A) ? "A:" : "B:") + blockIndex);
            // Copied, so the record does not depend on the instance passed in.
            rects.add(new RectEx(rect));
        }
    }

    private static DrMsMeshManager meshWithTwoStrokes(RectEx bounds) {
        DrMsMeshManager mesh = new DrMsMeshManager(bounds);
        List<RectEx> blocksA = new ArrayList<RectEx>();
        // RectEx takes x, y, width, height: A's blocks span x 10 to 30 and 30 to 50 at y 10 to 15,
        // and B's single block spans 100 to 110 on both axes.
        blocksA.add(new RectEx(10, 10, 20, 5));
        blocksA.add(new RectEx(30, 10, 20, 5));
        // Indices follow list order, 0 and 1 for A; B's single block is index 0.
        mesh.addBlocks(blocksA, STROKE_A);
        mesh.addBlock(new RectEx(100, 100, 10, 10), STROKE_B);
        return mesh;
    }

    private static List<String> searchPoint(DrMsMeshManager mesh, Owner owner, float x, float y, float margin) {
        DrMsSearchContext context = new DrMsSearchContext();
        context.type = DrMsSearchType.HIT_TEST_WITH_POINT;
        context.point1 = new PointF(x, y);
        context.hitTestMargin = margin;
        context.owner = owner;
        // Only hits are cleared, not rects, so rects.get(0) stays the first hit since the Owner
        // was made.
        owner.hits.clear();
        mesh.searchWithContext(context);
        return owner.hits;
    }

    private static List<String> searchArea(DrMsMeshManager mesh, Owner owner, RectF area) {
        DrMsSearchContext context = new DrMsSearchContext();
        context.type = DrMsSearchType.HIT_TEST_WITH_AREA;
        // The area is a path holding one clockwise rectangle.
        context.area = Path.create();
        context.area.addRect(area, android.graphics.Path.Direction.CW);
        context.owner = owner;
        owner.hits.clear();
        mesh.searchWithContext(context);
        return owner.hits;
    }

    @Test
    public void blocksOfTwoStrokesAreFoundByPointAndRectangleUntilRemoved() {
        DrMsMeshManager mesh = meshWithTwoStrokes(new RectEx(0, 0, 200, 200));
        Owner owner = new Owner();
        assertEquals(3, mesh.blockCount());

        // (35, 12) lies only inside A's second block, which spans x 30 to 50 and y 10 to 15.
        assertEquals("[A:1]", searchPoint(mesh, owner, 35, 12, 1).toString());
        assertEquals(30f, owner.rects.get(0).x, 0f);
        assertEquals(20f, owner.rects.get(0).width, 0f);
        // x = 111.5 is 1.5 right of B's edge at 110, so a margin of 2 reaches the block and a
        // margin of 1 does not.
        assertEquals("[B:0]", searchPoint(mesh, owner, 111.5f, 105, 2).toString());
        assertEquals("[]", searchPoint(mesh, owner, 111.5f, 105, 1).toString());
        // The area spans x 15 to 105 and so overlaps A's block 0 (10 to 30), A's block 1 and B's
        // block (100 to 110); the string also fixes the order of the hits.
        assertEquals("[A:0, A:1, B:0]", searchArea(mesh, owner, new RectF(15, 0, 105, 120)).toString());

        // Removing by id leaves B's block in place.
        mesh.removeBlocksWithId(STROKE_A);
        assertEquals(0, mesh.blockCountWithId(STROKE_A));
        assertEquals("[]", searchPoint(mesh, owner, 35, 12, 1).toString());
        assertEquals("[B:0]", searchArea(mesh, owner, new RectF(15, 0, 105, 120)).toString());
        mesh.removeAllBlocks();
        // After removeAllBlocks, even an area covering the whole bounds finds nothing.
        assertEquals("[]", searchArea(mesh, owner, new RectF(0, 0, 200, 200)).toString());
        // Releases the mesh.
        mesh.destroy();
    }

    @Test
    public void excludedStrokesAreSkippedAndDirectSearchGroupsIndicesById() {
        DrMsMeshManager mesh = meshWithTwoStrokes(new RectEx(0, 0, 200, 200));
        Owner owner = new Owner();
        // The owner is asked about each id and answers that A is excluded.
        owner.excluded.add(STROKE_A);
        assertEquals("[B:0]", searchArea(mesh, owner, new RectF(0, 0, 200, 200)).toString());

        DrMsSearchContext context = new DrMsSearchContext();
        // A segment from (10, 12) to (105, 105) with a margin of 20 passes near both of A's blocks
        // and B's.
        context.type = DrMsSearchType.HIT_TEST_WITH_SEGMENT;
        context.point1 = new PointF(10, 12);
        context.point2 = new PointF(105, 105);
        context.hitTestMargin = 20;
        // No owner is set here; the hits come back as a map from stroke id to the indices of its
        // hit blocks.
        Map<DrUtId, int[]> hits = mesh.directSearchWithContext(context);
        assertEquals(2, hits.size());
        assertEquals(2, hits.get(STROKE_A).length);
        // B's only block has index 0.
        assertEquals(0, hits.get(STROKE_B)[0]);
        mesh.destroy();
    }

    @Test
    public void blocksMovedOrQueuedBeforeTheBoundsAreFoundWhereTheyAre() {
        // An infinite origin with zero size stands for bounds not yet set; per the test name, the
        // blocks added now are queued and replayed when updateBounds gives real bounds.
        RectEx unset = new RectEx(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, 0, 0);
        DrMsMeshManager mesh = meshWithTwoStrokes(unset);
        Owner owner = new Owner();
        // The bounds cover 0 to 50 on both axes, so B's block at 100 to 110 lies outside them and
        // must still be found.
        mesh.updateBounds(new RectEx(0, 0, 50, 50));
        // outside the mesh bounds, and moved there after the replay
        assertEquals("[B:0]", searchPoint(mesh, owner, 105, 105, 0).toString());
        // Moves A's block 1 to 300 to 310; true means the update was applied.
        assertTrue(mesh.updateBlock(new RectEx(300, 300, 10, 10), 1, STROKE_A));
        assertEquals("[A:1]", searchPoint(mesh, owner, 305, 305, 0).toString());
        // A's block 1 no longer covers (35, 12), and block 0 (x 10 to 30) never did.
        assertEquals("[]", searchPoint(mesh, owner, 35, 12, 0).toString());

        List<RectEx> tooFew = new ArrayList<RectEx>();
        tooFew.add(new RectEx(0, 0, 1, 1));
        // A has two blocks, so a list of one rectangle is refused.
        assertEquals(false, mesh.updateBlocks(tooFew, STROKE_A));
        // Index 2 is past A's last block (index 1), so the update is refused.
        assertEquals(false, mesh.updateBlock(new RectEx(0, 0, 1, 1), 2, STROKE_A));
        // Neither refused update moved block 1 from where it was put.
        assertEquals("[A:1]", searchPoint(mesh, owner, 305, 305, 0).toString());
        mesh.destroy();
    }

    @Test
    public void subStrokesWithTheSameRangeOfOneStrokeAreBothKept() {
        DrInIntervalManager intervals = new DrInIntervalManager();
        // Adds STROKE_A over the range 0 to 5 in group STROKE_B; the copy below uses the same
        // range and group.
        intervals.addInterval(STROKE_A, 0, 5, STROKE_B);
        DrUtId copy = DrUtId.idWithCount(3, 7);
        intervals.addInterval(copy, 0, 5, STROKE_B);
        assertEquals(2, intervals.getIntervalsInGroup(STROKE_B).size());
        assertEquals(STROKE_B, intervals.getGroupOfInterval(copy));
        intervals.removeInterval(copy);
        // Removing the copy leaves STROKE_A as the only member of the group.
        assertEquals(STROKE_A, intervals.getIntervalsInGroup(STROKE_B).get(0));
        assertEquals(1, intervals.getIntervalsInGroup(STROKE_B).size());
    }
}
