/*
 * Models a freehand stroke as a chain of quadratic Bézier segments stored in the element's points,
 * laid out as start, control, end, control, end and so on, so segment k uses points 2k, 2k+1 and
 * 2k+2. From those points it keeps a drawable path, one bounding rect per segment for covering and
 * hit tests, and cached bounds widened by half the pen width. Edits either move the cached path
 * and rects directly or rebuild them from the points, then refresh lengths and bounds. The pen
 * width is rescaled by the content scale before geometry is rebuilt, so bounds see the new width.
 */
package com.zenvitec.un.draw2.module.element.stroke;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.accessor.DrAcRectArray;
import com.zenvitec.un.draw2.library.accessor.DrAcSprite;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.DrModuleSettings;
import com.zenvitec.un.draw2.module.element.DrEditContext;
import com.zenvitec.un.draw2.module.element.DrEraseContext;
import com.zenvitec.un.draw2.module.element.DrHighlightContext;

public class DrSimpleStrokeElement extends DrStrokeElement {

    // Properties

    private           DrStSimplePenStyle            m_simplePenStyle;

    /**
     * Returns the cached pen style, which is the base element's pen style cast to the simple kind;
     * after destroy it logs and returns null, as the other accessors do.
     */
    public DrStSimplePenStyle simplePenStyle() {
        if(isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_simplePenStyle;
    }

    /**
     * Drawable path built from the points; it is transformed in place by translate, rotate and
     * enlarging edits, and rebuilt from the points otherwise.
     */
    private           Path                          m_bezierPath;

    public Path bezierPath() {
        if(isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_bezierPath;
    }

    /**
     * Opaque rect array holding one bounding rect per quadratic segment, handled only through
     * DrAcRectArray; its count is the cover count used for hit testing.
     */
    private           Object                        m_pathRects;

    public Object pathRects() {
        if(isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }
        return m_pathRects;
    }

    // Cache variables

    private final RectEx m_bounds = new RectEx();

    // Path

    protected void updatePath() {
        // Both caches are cleared first, so an empty point array leaves an empty path and no
        // rects; with points, the path and per-segment rects are rebuilt together and the stroke
        // lengths recomputed from the same points.
        m_bezierPath.reset();
        DrAcRectArray.removeAllRects(m_pathRects);

        if(DrAcPointArray.count(this.points()) > 0) {
            DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, false);
            this.updatePathLengthsWithBezierPoints(this.points());
        }
    }

    protected boolean translatePathWithTransform(Matrix t, float tX, float tY) {
        // A zero offset changes nothing and returns false, so the caller skips the box sync.
        // Otherwise the path takes the full matrix while rects and bounds are shifted by the plain
        // offsets, which keeps them in step without recomputing bounds.
        if(tX == 0 && tY == 0) return false;

        m_bezierPath.transform(t);
        for(int i = 0; i < DrAcRectArray.count(m_pathRects); i++) {
            RectEx rect = DrAcRectArray.rectAtIndex(i, m_pathRects);
            rect.offset(tX, tY);
            DrAcRectArray.replaceRectAtIndex(i, rect, m_pathRects);
        }

        // Null bounds mean an empty path; they stay null rather than being offset.
        if(IOSUtil.CGRectIsNull(m_bounds) == false) {
            m_bounds.offset(tX, tY);
        }

        return true;
    }

    protected boolean resizePathWithTransform(Matrix t, float rX, float rY, PointF fP) {
        // Factors of exactly 1 on both axes are a no-op and request no sync.
        if(rX == 1.0f && rY == 1.0f) return false;

        // Cached path and rects are transformed only when neither axis shrinks (magnitude at least
        // 1, so a mirror flip of size 1 still qualifies) and the stroke is not a single point;
        // e.g. rX 2 with rY 0.5 takes the else branch and rebuilds everything from the current
        // points.
        if(Math.abs(rX) >= 1 && Math.abs(rY) >= 1 && this.isPoint() == false) {
            m_bezierPath.transform(t);
            for(int i = 0; i < DrAcRectArray.count(m_pathRects); i++) {
                RectEx rect = DrAcRectArray.rectAtIndex(i, m_pathRects);
                rect = IOSUtil.CGRectApplyAffineTransform(rect, t);
                DrAcRectArray.replaceRectAtIndex(i, rect, m_pathRects);
            }
        }
        else {
            m_bezierPath.reset();
            DrAcRectArray.removeAllRects(m_pathRects);
            DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, false);
        }

        // Lengths and bounds are refreshed on both branches because the curve size changed either
        // way.
        this.updatePathLengthsWithBezierPoints(this.points());

        this.updateBounds();

        return true;
    }

    protected boolean scalePathWithTransform(Matrix t, float s, PointF fP) {
        if(s == 1.0f) return false;

        // Unlike resize, the factor must be strictly larger than 1 in magnitude; a factor of -1 or
        // 0.5 rebuilds the path and rects from the points.
        if(Math.abs(s) > 1 && this.isPoint() == false) {
            m_bezierPath.transform(t);
            for(int i = 0; i < DrAcRectArray.count(m_pathRects); i++) {
                RectEx rect = DrAcRectArray.rectAtIndex(i, m_pathRects);
                rect = IOSUtil.CGRectApplyAffineTransform(rect, t);
                DrAcRectArray.replaceRectAtIndex(i, rect, m_pathRects);
            }
        }
        else {
            m_bezierPath.reset();
            DrAcRectArray.removeAllRects(m_pathRects);
            DrUtPathUtility.constructPathFromBezierPoints(this.points(), m_bezierPath, m_pathRects, false);
        }

        this.updatePathLengthsWithBezierPoints(this.points());

        this.updateBounds();

        return true;
    }

    protected boolean rotatePathWithTransform(Matrix t, float aID, PointF fP) {
        if(aID == 0.0f) return false;

        // The path can take the rotation matrix, but a rotated axis-aligned rect would not be the
        // curve's bounds, so the rects are recomputed per segment from the current points.
        m_bezierPath.transform(t);

        int count = DrAcRectArray.count(m_pathRects);

        DrAcRectArray.removeAllRects(m_pathRects);

        PointF p1 = DrAcPointArray.pointAtIndex(0, this.points());
        // Walks the segments two points at a time: p1 is the previous end point, p2 the control
        // and p3 the new end, which becomes the next start; with 5 points this yields rects for
        // points 0-1-2 and 2-3-4.
        for(int i = 1; i < DrAcPointArray.count(this.points()); ) {
            PointF p2 = DrAcPointArray.pointAtIndex(i++, this.points());
            PointF p3 = DrAcPointArray.pointAtIndex(i++, this.points());

            DrAcRectArray.addRect(DrUtPathUtility.getQuadCurveBounds(p1, p2, p3, 0.0f), m_pathRects);

            p1 = p3;
        }

        // The rebuilt rect count is expected to match the count before rotation; a mismatch is
        // logged but the new rects are kept.
        if(DrAcRectArray.count(m_pathRects) != count) {
            DrUtLogger.error(0, null);
        }

        this.updateBounds();

        return true;
    }

    // Bounds

    @Override
    protected void updateBounds() {
        // The path box is inset by minus half the pen width, which grows it: a 10 by 10 box with
        // line width 4 becomes 14 by 14. An empty path gives null bounds, and the base update runs
        // last with these bounds in place.
        if(m_bezierPath.resolve().isEmpty() == false) {
            float lineWidth = 0;
            if(m_simplePenStyle != null) {
                lineWidth = -(m_simplePenStyle.lineWidth() / 2.0f);
            }
            IOSUtil.CGRectInset(IOSUtil.CGPathGetPathBoundingBox(m_bezierPath, m_bounds), lineWidth, lineWidth, m_bounds);
        }
        else {
            m_bounds.set(IOSUtil.CGRectNull);
        }

        super.updateBounds();
    }

    // Initializing

    /*override*/ protected boolean initWithTransform_(Matrix t, float angleInDegrees, float contentScale) {
        // Attributes

        m_bezierPath = Path.create();
        // The path and rect containers must exist before updatePath below fills them, and bounds
        // start null until updateBounds runs.
        m_pathRects = DrAcRectArray.newRectArray();

        // Other initializations

        m_bounds.set(IOSUtil.CGRectNull);

        // Logic

        if(super.initWithTransform_(t, angleInDegrees, contentScale) == false) {
            // If the base initialization fails, the element keeps empty containers and false is
            // returned.
            DrUtLogger.error(0, null);
            return false;
        }

        // The base pen style is expected to be a simple one, as checkPenStyle_ enforces, and is
        // cached with that type.
        m_simplePenStyle = (this.penStyle() != null) ? (DrStSimplePenStyle)this.penStyle() : null;

        // Order matters: the width is scaled first, then the path is built, the stroke indexes
        // normalized, and bounds computed from the path and the new width.
        this.updateSimplePenStyleWithTransform(t, angleInDegrees, contentScale);

        this.updatePath();

        this.updateIndexes();

        this.updateBounds();

        return true;
    }

    // Stroke type

    @Override
    protected DrStrokeType strokeType_() {
        return DrStrokeType.SIMPLE;
    }

    // Editing

    @Override
    protected RectEx bounds_() /*override*/ {
        // Returns the cached rect instance itself, the same one that edits offset or reset in
        // place.
        return m_bounds;
    }

    // Covering

    @Override
    protected int coverCount_() /*override*/ {
        // One cover per quadratic segment.
        return DrAcRectArray.count(m_pathRects);
    }

    @Override
    protected RectEx coverAtIndex_(int index) /*override*/ {
        float lineWidth = 0;
        if(m_simplePenStyle != null) {
            lineWidth = -(m_simplePenStyle.lineWidth() / 2.0f);
        }

        // Each cover is the segment's rect widened by half the pen width on every side, matching
        // how updateBounds widens the whole path; with no pen style it is the bare rect.
        return IOSUtil.CGRectInset(DrAcRectArray.rectAtIndex(index, m_pathRects), lineWidth, lineWidth);
    }

    // Editing

    @Override
    protected boolean editWithContext_(DrEditContext eC) /*override*/ {
        boolean needsBoxResizeSync = false;
        // The base edit runs before the point check, so it happens even when the stroke has no
        // points.
        super.editWithContext_(eC);

        // Check point array is empty or not

        if(DrAcPointArray.count(this.points()) == 0) {
            // Without points there is no path to change, so no box sync is requested.
            return false;
        }

        //Update simple pen style with tranform

        this.updateSimplePenStyleWithTransform(eC.transform(), eC.angleInDegrees(), eC.contentScale());

        // Logic

        switch(eC.editType()) {
            case TRANSLATE: {
                // Each branch returns false when its amount is neutral (zero offset, factor 1,
                // zero angle), so needsBoxResizeSync is true only when the geometry changed.
                needsBoxResizeSync = this.translatePathWithTransform(eC.transform(), eC.translateX(), eC.translateY());
                break;
            }
            case RESIZE: {
                needsBoxResizeSync = this.resizePathWithTransform(eC.transform(), eC.resizeX(), eC.resizeY(), eC.fixedPoint());
                break;
            }
            case SCALE: {
                needsBoxResizeSync = this.scalePathWithTransform(eC.transform(), eC.scale(), eC.fixedPoint());
                break;
            }
            case ROTATE: {
                needsBoxResizeSync = this.rotatePathWithTransform(eC.transform(), eC.angleInDegrees(), eC.fixedPoint());
                break;
            }
            case EDIT_EXTRA_HANDLE: {
                // Extra-handle edits leave the path alone and request no sync.
                break;
            }
            default: {
                DrUtLogger.error(0, null);
            }
        }

        return needsBoxResizeSync;
    }

    // Highlighting

    @Override
    protected void highlightWithContext_(DrHighlightContext hC) /*override*/ {
        // Nothing is highlighted without a pen style or with an empty path.
        if(m_simplePenStyle == null) return;

        if(m_bezierPath.resolve().isEmpty() == false) {
            switch(hC.process()) {
                case ADD:
                case REPAINT: {
                    // Drawing happens only into a supplied snapshot.
                    if(hC.snapShot() == null) break;

                    Sprite sprite = DrAcSprite.newSprite();
                    DrModuleSettings settings = this.context().settings();
                    Integer highlightBaseColor = this.highlightBaseColor();
                    // The halo padding is divided by the display zoom so it keeps its on-screen
                    // size; e.g. width 2, blur 8 and zoom 2 give a halo of 2 + 8 × 0.75 × 0.5 = 5.
                    float minScale = 1.0f / this.context().displayZoom();
                    float lineWidth = m_simplePenStyle.lineWidth();
                    // Widths below the minimum pen size are raised to it for both passes.
                    if(lineWidth < settings.minPenSize) lineWidth = settings.minPenSize;
                    DrAcSprite.setLineWidth(lineWidth + settings.highlightDropShadowBlur * 0.75f * minScale, sprite);
                    DrAcSprite.setLineColor(highlightBaseColor, sprite);
                    DrAcSprite.setLineAlpha(settings.highlightEditAlpha * 0.5f, sprite);
                    DrAcSprite.setLineDash(m_simplePenStyle.lineDash(), sprite);
                    DrAcSprite.setLineCap(m_simplePenStyle.lineCap(), sprite);
                    DrAcSprite.setLineJoin(m_simplePenStyle.lineJoin(), sprite);

                    // The miter limit applies only to miter joins.
                    if(m_simplePenStyle.lineJoin() == LineJoin.MITER) {
                        DrAcSprite.setMiterLimit(m_simplePenStyle.miterLimit(), sprite);
                    }

                    PointF drawPointStroke = null;
                    // A stroke of exactly three identical points is drawn as a circle at that
                    // point instead of the path, in both passes.
                    if(DrAcPointArray.count(this.points()) == 3) {
                        PointF startPoint = DrAcPointArray.pointAtIndex(0, this.points());
                        PointF quadPoint = DrAcPointArray.pointAtIndex(1, this.points());
                        PointF endPoint = DrAcPointArray.pointAtIndex(2, this.points());
                        if(IOSUtil.CGPointEqualToPoint(startPoint, quadPoint) && IOSUtil.CGPointEqualToPoint(quadPoint, endPoint)) {
                            DrAcSprite.drawCircleAtPoint(startPoint, sprite);
                            drawPointStroke = startPoint;
                        }
                    }

                    if(drawPointStroke == null) {
                        DrAcSprite.drawPath(m_bezierPath, sprite);
                    }

                    // The second pass on the same sprite draws the stroke in its own width, color
                    // and alpha over the halo, keeping the dash, cap and join set for the first
                    // pass.
                    DrAcSprite.setLineWidth(lineWidth, sprite);
                    DrAcSprite.setLineColor(m_simplePenStyle.lineColor(), sprite);
                    DrAcSprite.setLineAlpha(m_simplePenStyle.lineAlpha(), sprite);

                    if(drawPointStroke != null) {
                        DrAcSprite.drawCircleAtPoint(drawPointStroke, sprite);
                    }
                    else {
                        DrAcSprite.drawPath(m_bezierPath, sprite);
                    }

                    // The sprite joins the snapshot and the cached bounds are reported so the
                    // snapshot covers the highlighted area.
                    DrAcSprite.addChild(sprite, hC.snapShot());

                    hC.addSnapShotBounds(m_bounds);

                    break;
                }
                case REMOVE:
                // Remove and edit passes draw nothing here.
                case EDIT: {
                    break;
                }
                default: {
                    DrUtLogger.error(0, null);
                    break;
                }
            }
        }
    }

    // General spatial query

    @Override
    protected float distanceToPoint_(PointF point, int coveringIndex) /*override*/ {
        PointF p0, p1, p2;
        float pathDistance = 0;

        // Covering index k maps to points 2k to 2k+2; with 5 points, index 1 uses points 2 to 4,
        // while index 2 fails the check and returns the largest float as its distance.
        int index = coveringIndex * 2;
        if(index + 2 >= DrAcPointArray.count(this.points())) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }

        p0 = DrAcPointArray.pointAtIndex(index++, this.points());
        p1 = DrAcPointArray.pointAtIndex(index++, this.points());
        p2 = DrAcPointArray.pointAtIndex(index++, this.points());

        pathDistance = DrUtPathUtility.getDistanceBetweenQuadCurveAndPoint(p0, p1, p2, point);

        if(m_simplePenStyle != null) {
            // Distance is measured from the stroke's outer edge: a centre distance of 5 with width
            // 4 gives 3, and anything within half the width clamps to 0.
            pathDistance -= m_simplePenStyle.lineWidth() / 2.0f;
            if(pathDistance > 0.0f) {
                // noop
            }
            else pathDistance = 0.0f;
        }

        return pathDistance;
    }

    @Override
    protected float distanceToSegment_(PointF startPoint, PointF endPoint, int coveringIndex) /*override*/ {
        PointF p0, p1, p2;
        float pathDistance = 0;

        int index = coveringIndex * 2;
        if(index + 2 >= DrAcPointArray.count(this.points())) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }

        p0 = DrAcPointArray.pointAtIndex(index++, this.points());
        p1 = DrAcPointArray.pointAtIndex(index++, this.points());
        p2 = DrAcPointArray.pointAtIndex(index++, this.points());

        pathDistance = DrUtPathUtility.getDistanceBetweenQuadCurveAndSegment(p0, p1, p2, startPoint, endPoint);

        if(m_simplePenStyle != null) {
            // Same rule as for a point: the segment distance minus half the width, clamped to 0.
            pathDistance -= (0.0f + m_simplePenStyle.lineWidth()) / 2.0f;
            if(pathDistance > 0.0f) {
                // noop
            }
            else pathDistance = 0.0f;
        }

        return pathDistance;
    }

    // Destroying;

    @Override
    protected void destroy_() /*override*/ {
        // The caches are released before the base teardown; the accessors check isDestroyed and
        // return null afterwards.
        m_bezierPath = null;
        m_pathRects = null;
        m_simplePenStyle = null;
        super.destroy_();
    }

    // Repainting

    @Override
    protected void repaint_() /*override*/ {
        // The sprite is cleared first, so an element without a pen style or with an empty path
        // ends up drawing nothing.
        DrAcSprite.clear(this.sprite());

        if(m_simplePenStyle == null) return;

        if(m_bezierPath.resolve().isEmpty() == false) {
            // The drawn width is raised to the minimum pen size when the style is thinner.
            if(m_simplePenStyle.lineWidth() < this.context().settings().minPenSize) {
                DrAcSprite.setLineWidth(this.context().settings().minPenSize, this.sprite());
            }
            else {
                DrAcSprite.setLineWidth(m_simplePenStyle.lineWidth(), this.sprite());
            }

            DrAcSprite.setLineColor(m_simplePenStyle.lineColor(), this.sprite());
            DrAcSprite.setLineAlpha(m_simplePenStyle.lineAlpha(), this.sprite());
            DrAcSprite.setLineDash(m_simplePenStyle.lineDash(), this.sprite());
            DrAcSprite.setLineCap(m_simplePenStyle.lineCap(), this.sprite());
            DrAcSprite.setLineJoin(m_simplePenStyle.lineJoin(), this.sprite());

            if(m_simplePenStyle.lineJoin() == LineJoin.MITER) {
                DrAcSprite.setMiterLimit(m_simplePenStyle.miterLimit(), this.sprite());
            }

            DrAcSprite.drawPath(m_bezierPath, this.sprite());
        }
    }

    // Varying

    @Override
    protected boolean applyPoints_() {
        // New points rebuild the path, indexes and bounds in the same order as initialization,
        // without rescaling the pen width.
        this.updatePath();

        this.updateIndexes();

        this.updateBounds();

        return true;
    }

    protected boolean applyVariationWithTransform_(Matrix t, float angleInDegrees, float contentScale) /*override*/ {
        super.applyVariationWithTransform_(t, angleInDegrees, contentScale);

        // The pen width is rescaled by the content scale before the path and bounds are rebuilt;
        // stroke indexes are left as they are.
        this.updateSimplePenStyleWithTransform(t, angleInDegrees, contentScale);
        this.updatePath();
        this.updateBounds();

        return true;
    }

    // Pen style validation

    @Override
    protected boolean checkPenStyle_(DrStPenStyle pS) /*override*/ {
        // Only simple pen styles are accepted; null fails.
        return (pS != null && pS instanceof DrStSimplePenStyle);
    }

    @Override
    protected boolean applyPenStyle_(DrStPenStyle pS, DrStPenStyle opS) /*override*/ {
        // The new style is cached even when it equals the old one, so the typed reference matches
        // the style just applied.
        m_simplePenStyle = (pS != null) ? (DrStSimplePenStyle)pS : null;

        // An unchanged style reports no change.
        if(pS != null && pS.isEqualToPenStyle(opS)) {
            return false;
        }

        // Bounds depend only on line width, so they are recomputed only when it may have changed:
        // widths 2 to 2 skip, 2 to 3 update, and clearing the style skips when the old style was
        // missing or had width 0.
        boolean needBoundsSync = true;
        if(pS != null) {
            if(opS != null && pS.lineWidth() == opS.lineWidth()) needBoundsSync = false;
        }
        else {
            if(opS == null || opS.lineWidth() == 0) needBoundsSync = false;
        }

        if(needBoundsSync) {
            this.updateBounds();
        }

        return true;
    }

    // Erasing

    @Override
    protected void checkEraseIntervalsBySegmentWithPoints_(PointF point0, PointF point1, float segmentWidth, DrEraseContext eC, int coveringIndex) {
        // index0 and index1 are the segment's start and end in the stroke's index space; if that
        // whole span is already erased for this element, the segment is skipped.
        double index0 = indexFromParameter(coveringIndex, this.points());
        double index1 = indexFromParameter(coveringIndex + 1, this.points());
        if(eC.containsInterval(index0, index1, this.uid())) {
            return;
        }

        int quadIndex = coveringIndex * 2;
        float lineWidth = 0;
        if(m_simplePenStyle != null) {
            lineWidth = m_simplePenStyle.lineWidth();
        }
        // Receives up to two start and end parameter pairs, local to the segment, where the eraser
        // band of segmentWidth meets the stroke widened by its line width.
        float resultParameters[] = {0, 0, 0, 0};

        int intersectionCount = DrUtPathUtility.checkIntersectionParametersOfQuadCurve(DrAcPointArray.pointAtIndex(quadIndex, this.points()), DrAcPointArray.pointAtIndex(quadIndex + 1, this.points()), DrAcPointArray.pointAtIndex(quadIndex + 2, this.points()), lineWidth, point0, point1, segmentWidth, resultParameters);
        float startParameter0 = resultParameters[0];
        float endParameter0 = resultParameters[1];
        float startParameter1 = resultParameters[2];
        float endParameter1 = resultParameters[3];
        // Parameters become global by adding the covering index before conversion; e.g. covering
        // index 2 with range 0.25 to 0.5 adds the interval for 2.25 to 2.5. Counts other than 1
        // and 2 add nothing.
        switch(intersectionCount) {
            case 1: {
                eC.addEraseInterval(indexFromParameter(coveringIndex + startParameter0, this.points()), indexFromParameter(coveringIndex + endParameter0, this.points()), this.uid());
                break;
            }
            case 2: {
                eC.addEraseInterval(indexFromParameter(coveringIndex + startParameter0, this.points()), indexFromParameter(coveringIndex + endParameter0, this.points()), this.uid());
                eC.addEraseInterval(indexFromParameter(coveringIndex + startParameter1, this.points()), indexFromParameter(coveringIndex + endParameter1, this.points()), this.uid());
                break;
            }
            default: {
                break;
            }
        }
    }

    /*override*/ protected DrStrokeElement createSubStrokeWithIndices_(double startIndex, double endIndex) {
        DrSimpleStrokeElement subStroke = null;
        // Indices convert to curve parameters whose whole numbers are segment boundaries, and the
        // sub point array is cut between them.
        float startParameter = parameterFromIndex(startIndex, this.points());
        float endParameter = parameterFromIndex(endIndex, this.points());
        PointArray subPoints = DrUtPathUtility.getSubPointArrayOfQuadCurvesWithPointArray(this.points(), startParameter, endParameter, false);
        // A failed cut is logged and null is returned.
        if(subPoints == null) {
            DrUtLogger.error(0, null);
        } else {
            // The sub stroke shares this element's model family and context, takes the same pen
            // style, then receives the cut points.
            subStroke = newSimpleStrokeElementWithFamily(this.model(), this.context(), null);
            subStroke.setPenStyle(m_simplePenStyle);
            subStroke.setPoints(subPoints);
        }
        return subStroke;
    }

    // Model generator

    public static boolean checkSimpleStrokeElementModel(IModel m) {
        // A model qualifies only when it is a stroke model whose stored stroke type is SIMPLE.
        return DrStrokeElement.checkStrokeElementModel(m) && DrStrokeElement.getStrokeTypeFromModel(m) == DrStrokeType.SIMPLE;
    }

    public static IModel newEmptySimpleStrokeElementModelWithFamily(IModel f) {
        IModel m = DrStrokeElement.newEmptyStrokeElementModelWithFamily(f);
        if(m != null) {
            // The stroke type is written under property "t"; a null base model is logged and
            // returned as null.
            DrAcModel.setIntPropertyForName("t", DrStrokeType.SIMPLE, m);
        }
        else {
            DrUtLogger.error(0, null);
        }
        return m;
    }

    public static DrSimpleStrokeElement newSimpleStrokeElementWithFamily(IModel f, DrModuleContext c, DrEditContext eC) {
        IModel m = null;
        // Without a family the element is initialized from a null model.
        if(f != null) {
            m = newEmptySimpleStrokeElementModelWithFamily(f);
        }
        return (DrSimpleStrokeElement)(new DrSimpleStrokeElement().initWithModel(m, c, eC));
    }

    // Private

    private void updateSimplePenStyleWithTransform(Matrix t, float angleInDegrees, float contentScale) {
        // No style, or a content scale of 1, leaves the width untouched.
        if(m_simplePenStyle == null) {
            return;
        }

        if(contentScale == 1.0f) {
            return;
        }

        // The scale multiplies the width already stored, so repeated calls compound: width 2 at
        // scale 1.5 becomes 3. A clone is edited, its dashes adjusted for the new width before the
        // width is set, and the cache follows only if the base accepts the style.
        float lineWidth = m_simplePenStyle.lineWidth() * contentScale;

        DrStSimplePenStyle penStyle = (DrStSimplePenStyle)m_simplePenStyle.cloneWithFamily(m_simplePenStyle.model());
        penStyle.updateLineDashWithLineWidth(lineWidth);
        penStyle.setLineWidth(lineWidth);

        if(this.updatePenStyle(penStyle)) {
            m_simplePenStyle = (DrStSimplePenStyle)this.penStyle();
        }
    }

    private void updateIndexes() {
        // A stroke not derived from another spans the full range 0 to 1; a derived one with either
        // index above 1 is logged and reset to that same full range.
        if(this.baseStrokeId() == null) {
            this.setIndexesWithBaseStrokeId(null, 0.0, 1.0);
        }
        else if(this.startIndex() > 1.0 || this.endIndex() > 1.0) {
            DrUtLogger.error(0, null);
            this.setIndexesWithBaseStrokeId(null, 0.0, 1.0);
        }
    }

    /**
     * True when every point equals the first, including a single point; a null point array is
     * logged and counts as not a point.
     */
    protected boolean isPoint() {
        PointArray pointArray = this.points();
        if(pointArray != null) {
            PointF startPoint = pointArray.get(0);
            for(int index = 1, size = pointArray.size(); index < size; index++) {
                if(startPoint.equals(pointArray.get(index)) == false) {
                    return false;
                }
            }
        }
        else {
            DrUtLogger.error(0, null);
            return false;
        }

        return true;
    }
}
