/*
 * Builds sample shape outlines as Path objects fitted to a caller's bounds, plus the line and
 * arrow-head paths for an arrow stroke. createPathForType picks one private builder per shape
 * type. Most builders read the bounds' min, mid and max coordinates and join them with straight
 * segments. The star and balloon builders instead draw in a fixed box around the origin and map it
 * onto the bounds with a Matrix. constructLineArrowPath turns string options into arrow-head
 * settings, gets head points from DrUtArrowUtility and passes them to addQuadCurvesToPath; no
 * state is shared between calls.
 */
package com.zenvitec.un.draw2.library.utility.example;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcPointArray;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.arrow.DrUtArrowUtility;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

/**
 * 各種図形の描画に使用するPathの生成クラス
 */
public class DrUtShapeExamples
{
    /**
    * CGPathの生成をおこなう.
    * 
    * @param shapeExampleType 形のタイプ
    * @param bounds 生成したパスのバウンズ
    * @return 生成したパス
    */
    public static Path createPathForType(final DrUtShapeExampleType shapeExampleType, final RectEx bounds)
    {
        final Path path;
        // Each case hands the same bounds to its builder, and every builder returns its own newly
        // created Path. A null shapeExampleType makes the enum switch throw NullPointerException
        // before any case runs.
        switch (shapeExampleType) {
        case TRIANGLE_1:    path = pathOfTriangle1WithBounds(bounds);       break;
        case TRIANGLE_2:    path = pathOfTriangle2WithBounds(bounds);       break;
        case RECTANGLE_1:   path = pathOfRectangle1WithBounds(bounds);      break;
        case RECTANGLE_2:   path = pathOfRectangle2WithBounds(bounds);      break;
        case RECTANGLE_3:   path = pathOfRectangle3WithBounds(bounds);      break;
        case CIRCLE_1:      path = pathOfCircle1WithBounds(bounds);         break;
        case CIRCLE_2:      path = pathOfCircle2WithBounds(bounds);         break;
        case CIRCLE_3:      path = pathOfCircle3WithBounds(bounds);         break;
        case BLOCK_ARROW_1: path = pathOfBlockArrow1WithBounds(bounds);     break;
        case BLOCK_ARROW_2: path = pathOfBlockArrow2WithBounds(bounds);     break;
        case BLOCK_ARROW_3: path = pathOfBlockArrow3WithBounds(bounds);     break;
        case STAR_1:        path = pathOfStar1WithBounds(bounds);           break;
        case STAR_2:        path = pathOfStar2WithBounds(bounds);           break;
        // BALLOON_2 reaches a builder that ignores the bounds and returns an empty Path, so
        // callers get no geometry for it.
        case BALLOON_1:     path = pathOfBalloon1WithBounds(bounds);        break;
        case BALLOON_2:     path = pathOfBalloon2WithBounds(bounds);        break;
        case LINE_1:        path = pathOfLine1WithBounds(bounds);           break;
        case LINE_2:        path = pathOfLine2WithBounds(bounds);           break;
        case LINE_3:        path = pathOfLine3WithBounds(bounds);           break;
        case LINE_4:        path = pathOfLine4WithBounds(bounds);           break;
        default:
            // A type with no case is logged and answered with an empty Path rather than null, so
            // callers can always draw or transform the result.
            DrUtLogger.error(0, null);
            path = Path.create();
        }
        return path;
    }
    
    /**
     * 線の矢印のパスを構築する.
     * 
     * @param lineArrowPath, startHeadPath, endHeadPath 線の矢印の線、始点矢頭、終点矢頭へ描画するパス
     * @param startPoint 線の始点
     * @param endPoint 線の終点
     * @param arrowType 矢頭の位置("start", "end", "both")
     * @param arrowKind 矢印のカインド(default or 不明)
     * @param lineWidth 線の幅
     * @param arrowHeadScale 矢頭のスケール
     */
    public static void constructLineArrowPath(final Path lineArrowPath, final Path startHeadPath, final Path endHeadPath, final PointF startPoint, final PointF endPoint, final String arrowType, final String arrowKind, final float lineWidth, final float arrowHeadScale)
    {
        // Any arrowType other than exactly "start", "end" or "both" (including null, since the
        // literal is the receiver of equals) leaves the position at NONE.
        DrStArrowPenStyle.DrStArrowHeadPosition arrowHeadPosition = DrStArrowPenStyle.DrStArrowHeadPosition.NONE;
        if ("start".equals(arrowType)) {
            arrowHeadPosition = DrStArrowPenStyle.DrStArrowHeadPosition.START;
        } else if ("end".equals(arrowType)) {
            arrowHeadPosition = DrStArrowPenStyle.DrStArrowHeadPosition.END;
        } else if ("both".equals(arrowType)) {
            arrowHeadPosition = DrStArrowPenStyle.DrStArrowHeadPosition.BOTH;
        }
        
        // The head kind becomes HAT only when some head position was chosen and arrowKind is
        // "default"; every other combination keeps NONE.
        DrStArrowPenStyle.DrStArrowHeadType arrowHeadKind = DrStArrowPenStyle.DrStArrowHeadType.NONE;
        if (arrowHeadPosition != DrStArrowPenStyle.DrStArrowHeadPosition.NONE) {
            if ("default".equals(arrowKind)) {
                arrowHeadKind = DrStArrowPenStyle.DrStArrowHeadType.HAT;
            }
        }

        // 矢印の線を設定する
        if (lineArrowPath != null) {
            // The shaft is always drawn from start to end, whatever arrowType says; each of the
            // three target paths is optional and skipped when null.
            lineArrowPath.moveTo(startPoint.x, startPoint.y);
            lineArrowPath.lineTo(endPoint.x, endPoint.y);
        }

        // 始点矢頭
        if (startHeadPath != null) {
            final PointArray arrowHead = DrAcPointArray.newPointArray();
            // The points are passed as (endPoint, startPoint), the reverse of the end-head call,
            // so the same utility builds the head at the start end. The AND with START treats
            // intValue as bit flags: BOTH yields a head here only because its value shares START's
            // bit, otherwise NONE is requested.
            DrUtArrowUtility.addHeadPointsToArray(arrowHead, endPoint, startPoint, (arrowHeadPosition.intValue() & DrStArrowPenStyle.DrStArrowHeadPosition.START.intValue()) != 0 ? arrowHeadKind : DrStArrowPenStyle.DrStArrowHeadType.NONE, lineWidth, arrowHeadScale);
            // The begin point is set at positive infinity, which a finite first head point is not
            // expected to match, so the head contour opens with its own moveTo instead of
            // continuing the shaft.
            addQuadCurvesToPath(startHeadPath, arrowHead, IOSUtil.CGPointMake(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY));
        }

        // 終点矢頭
        if (endHeadPath != null) {
            final PointArray arrowHead = DrAcPointArray.newPointArray();
            // Mirrors the start-head step with the points in forward order and the END bit, so
            // "start" alone gives this path a NONE head.
            DrUtArrowUtility.addHeadPointsToArray(arrowHead, startPoint, endPoint, (arrowHeadPosition.intValue() & DrStArrowPenStyle.DrStArrowHeadPosition.END.intValue()) != 0 ? arrowHeadKind : DrStArrowPenStyle.DrStArrowHeadType.NONE, lineWidth, arrowHeadScale);
            addQuadCurvesToPath(endHeadPath, arrowHead, IOSUtil.CGPointMake(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY));
        }
    }
    
    //--------------------------------------------------------------------------------
	//
	// 各種図形のパス生成.
	//
	//--------------------------------------------------------------------------------
    
    /**
     * 三角形1を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfTriangle1WithBounds(final RectEx bounds)
    {
        // Apex at the horizontal middle of the top edge, base along the bottom edge; for bounds
        // 0..100 by 0..80 the vertices are (50,0), (100,80), (0,80).
        final float mx = IOSUtil.CGRectGetMidX(bounds);
        final float minx = IOSUtil.CGRectGetMinX(bounds);
        final float miny = IOSUtil.CGRectGetMinY(bounds);
        final float maxx = IOSUtil.CGRectGetMaxX(bounds);
        final float maxy = IOSUtil.CGRectGetMaxY(bounds);
        
        final Path path = Path.create();
        path.moveTo(mx, miny);
        path.lineTo(maxx, maxy);
        path.lineTo(minx, maxy);
        path.close();
        return path;
    }
    
    /**
     * 三角形2を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfTriangle2WithBounds(final RectEx bounds)
    {
        // Right triangle whose right angle sits at (minx, maxy): the hypotenuse runs from the
        // top-left corner to the bottom-right corner.
        final float minx = IOSUtil.CGRectGetMinX(bounds);
        final float miny = IOSUtil.CGRectGetMinY(bounds);
        final float maxx = IOSUtil.CGRectGetMaxX(bounds);
        final float maxy = IOSUtil.CGRectGetMaxY(bounds);
        
        final Path path = Path.create();
        path.moveTo(minx, miny);
        path.lineTo(maxx, maxy);
        path.lineTo(minx, maxy);
        path.close();
        return path;
    }
    
    /**
     * 四角形1(無変形)を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfRectangle1WithBounds(final RectEx bounds)
    {
        // Plain rectangle traced corner to corner starting at (minx, miny); close() supplies the
        // fourth edge back to the start.
        final float minx = IOSUtil.CGRectGetMinX(bounds);
        final float miny = IOSUtil.CGRectGetMinY(bounds);
        final float maxx = IOSUtil.CGRectGetMaxX(bounds);
        final float maxy = IOSUtil.CGRectGetMaxY(bounds);
        
        final Path path = Path.create();
        path.moveTo(minx, miny);
        path.lineTo(maxx, miny);
        path.lineTo(maxx, maxy);
        path.lineTo(minx, maxy);
        path.close();
        return path;
    }

    /**
     * 四角形2(角丸め)を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfRectangle2WithBounds(final RectEx bounds)
    {
        // Corner radii are a quarter of each side, so a 100 by 60 bounds gets elliptical corners
        // of 25 by 15.
        final float r1x = IOSUtil.CGRectGetWidth(bounds)/4;
        final float r1y = IOSUtil.CGRectGetHeight(bounds)/4;
        
        final Path path = Path.create();
        final RectF rect = bounds.getRectF();
        path.addRoundRect(rect, r1x, r1y, android.graphics.Path.Direction.CW);
        return path;
    }

    /**
     * 四角形3(十字)を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfRectangle3WithBounds(final RectEx bounds)
    {
        final float minx = IOSUtil.CGRectGetMinX(bounds);
        final float miny = IOSUtil.CGRectGetMinY(bounds);
        final float maxx = IOSUtil.CGRectGetMaxX(bounds);
        final float maxy = IOSUtil.CGRectGetMaxY(bounds);
        
        // The cross's arms are the middle half of each side: a quarter is cut from every edge, so
        // for bounds 0..100 the arms span 25..75.
        final float r1x = IOSUtil.CGRectGetWidth(bounds)/4;
        final float r1y = IOSUtil.CGRectGetHeight(bounds)/4;
        
        final float innerminx = minx + r1x;
        final float innerminy = miny + r1y;
        final float innermaxx = maxx - r1x;
        final float innermaxy = maxy - r1y;
        
        final Path path = Path.create();
        // Twelve vertices, starting at the lower corner of the right arm and tracing the outline
        // of all four arms in order before close() returns to the start.
        path.moveTo(maxx, innermaxy);
        path.lineTo(innermaxx, innermaxy);
        path.lineTo(innermaxx, maxy);
        path.lineTo(innerminx, maxy);
        path.lineTo(innerminx, innermaxy);
        path.lineTo(minx, innermaxy);
        path.lineTo(minx, innerminy);
        path.lineTo(innerminx, innerminy);
        path.lineTo(innerminx, miny);
        path.lineTo(innermaxx, miny);
        path.lineTo(innermaxx, innerminy);
        path.lineTo(maxx, innerminy);
        path.close();
        return path;
    }
    
    /**
     * 円1を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfCircle1WithBounds(final RectEx bounds)
    {
        final Path path = Path.create();
        final RectF rectf = bounds.getRectF();
        // The oval is inscribed in the bounds, so unequal width and height give an ellipse, not a
        // circle.
        path.addOval(rectf, android.graphics.Path.Direction.CW);
        return path;
    }
    
    /**
     * 円2(パイ)を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfCircle2WithBounds(final RectEx bounds)
    {
        final float centerX = IOSUtil.CGRectGetMidX(bounds);
        final float centerY = IOSUtil.CGRectGetMidY(bounds);
                
        final Path path = Path.create();
        final RectF rect = bounds.getRectF();
        // The arc sweeps 270 of 360 degrees starting at 0, leaving a 90-degree gap between its end
        // and start angles.
        path.addArc(rect, 0.0f, 270.0f);
        // Drawing to the centre and closing turns the open arc into a pie wedge, so the missing
        // quarter shows as a notch.
        path.lineTo(centerX,centerY);
        path.close();
        
        return path;
    }

    /**
     * 円3(リング)を生成する。
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfCircle3WithBounds(final RectEx bounds)
    {
        final Path path = Path.create();
        final RectF rect = bounds.getRectF();
        // The outer oval and the inner one are added in opposite directions, so under a nonzero
        // winding fill the inner oval becomes a hole and the result is a ring.
        path.addOval(rect, android.graphics.Path.Direction.CCW);
        
        // Insetting by a quarter on each side halves the oval; bounds 100 by 60 give an inner oval
        // of 50 by 30.
        rect.inset(bounds.width/4, bounds.height/4);
        path.addOval(rect, android.graphics.Path.Direction.CW);
        
        return path;
    }
     
    /**
     * ブロック矢印1を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfBlockArrow1WithBounds(final RectEx bounds)
    {
        final float mx = IOSUtil.CGRectGetMidX(bounds);
        final float my = IOSUtil.CGRectGetMidY(bounds);
        final float minx = IOSUtil.CGRectGetMinX(bounds);
        final float miny = IOSUtil.CGRectGetMinY(bounds);
        final float maxx = IOSUtil.CGRectGetMaxX(bounds);
        final float maxy = IOSUtil.CGRectGetMaxY(bounds);
        // The shaft is half the bounds' height, centred vertically: a quarter is trimmed from top
        // and bottom.
        final float ry = IOSUtil.CGRectGetHeight(bounds)/4;
        
        final float innerminy = miny + ry;
        final float innermaxy = maxy - ry;
        
        final Path path = Path.create();
        // Left-pointing arrow: tip at the middle of the left edge, full-height head back to mx,
        // then the shaft out to maxx.
        path.moveTo(minx, my);
        path.lineTo(mx, maxy);
        path.lineTo(mx, innermaxy);
        path.lineTo(maxx, innermaxy);
        path.lineTo(maxx, innerminy);
        path.lineTo(mx, innerminy);
        path.lineTo(mx, miny);
        path.close();

        return path;
    }
    
    /**
     * ブロック矢印2を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfBlockArrow2WithBounds(final RectEx bounds)
    {
        final float mx = IOSUtil.CGRectGetMidX(bounds);
        final float my = IOSUtil.CGRectGetMidY(bounds);
        final float minx = IOSUtil.CGRectGetMinX(bounds);
        final float miny = IOSUtil.CGRectGetMinY(bounds);
        final float maxx = IOSUtil.CGRectGetMaxX(bounds);
        final float maxy = IOSUtil.CGRectGetMaxY(bounds);
        final float ry = IOSUtil.CGRectGetHeight(bounds)/4;
        
        final float innerminy = miny + ry;
        final float innermaxy = maxy - ry;
        
        final Path path = Path.create();
        // Mirror of block arrow 1: the tip is at the middle of the right edge and the shaft runs
        // left from mx to minx.
        path.moveTo(maxx, my);
        path.lineTo(mx, maxy);
        path.lineTo(mx, innermaxy);
        path.lineTo(minx, innermaxy);
        path.lineTo(minx, innerminy);
        path.lineTo(mx, innerminy);
        path.lineTo(mx, miny);
        path.close();

        return path;
    }

    /**
     * ブロック矢印3を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfBlockArrow3WithBounds(final RectEx bounds)
    {
        final float my = IOSUtil.CGRectGetMidY(bounds);
        final float minx = IOSUtil.CGRectGetMinX(bounds);
        final float miny = IOSUtil.CGRectGetMinY(bounds);
        final float maxx = IOSUtil.CGRectGetMaxX(bounds);
        final float maxy = IOSUtil.CGRectGetMaxY(bounds);
        // Each head takes a third of the width and the shaft the middle third; for width 90 the
        // heads end at minx+30 and maxx-30.
        final float rx = IOSUtil.CGRectGetWidth(bounds)/3;
        final float ry = IOSUtil.CGRectGetHeight(bounds)/4;
        
        final float innerminx = minx + rx;
        final float innerminy = miny + ry;
        final float innermaxx = maxx - rx;
        final float innermaxy = maxy - ry;
        
        final Path path = Path.create();
        // Double-headed arrow traced as ten vertices: left tip, lower side of the left head, shaft
        // bottom, right head, shaft top, then back up the left head.
        path.moveTo(minx, my);
        path.lineTo(innerminx, maxy);
        path.lineTo(innerminx, innermaxy);
        path.lineTo(innermaxx, innermaxy);
        path.lineTo(innermaxx, maxy);
        path.lineTo(maxx, my);
        path.lineTo(innermaxx, miny);
        path.lineTo(innermaxx, innerminy);
        path.lineTo(innerminx, innerminy);
        path.lineTo(innerminx, miny);
        path.close();

        return path;
    }
    
    /**
     * 星1を生成する.
     * 
     * @param bounds
     * @return Path
     */
    private static Path pathOfStar1WithBounds(final RectEx bounds)
    {
        final float mx = IOSUtil.CGRectGetMidX(bounds);
        final float my = IOSUtil.CGRectGetMidY(bounds);
        final float minx = IOSUtil.CGRectGetMinX(bounds);
        final float miny = IOSUtil.CGRectGetMinY(bounds);
        final float maxx = IOSUtil.CGRectGetMaxX(bounds);
        final float maxy = IOSUtil.CGRectGetMaxY(bounds);
        
        final Path path = Path.create();
        // Despite the name this traces a diamond through the midpoints of the four edges, starting
        // at the right edge.
        path.moveTo(maxx, my);
        path.lineTo(mx, maxy);
        path.lineTo(minx, my);
        path.lineTo(mx, miny);
        path.close();
        
        return path;
    }

    /**
     * 星2を生成する.
     * 
     * @param bounds 生成したパスのバウンズ
     * @return Path
     */
    private static Path pathOfStar2WithBounds(final RectEx bounds)
    {
        // The star is first drawn centred on the origin in this fixed 100 by 100 box and only
        // later mapped onto the bounds.
        final float polygonWidth = 100;  // 多角形を生成するためのボックスサイズ
        final float polygonHeight = 100; // 多角形を生成するためのボックスサイズ
        final float outerR = polygonWidth/2.0f;
        final float innerR = 19.0983f;
        float basePointAngle = 18.0f;
        // Ten steps of 36 degrees alternate inner and outer radius, giving five outer points;
        // starting at 18 degrees, outer points fall at 54, 126, 198, 270 and 342 degrees.
        final float dt = 360.0f/10.0f;
        
        PointF p;
        final Matrix mat = new Matrix();
        // When CGRectIsNull reports the bounds, the matrix stays identity and the star is returned
        // at the origin in its 100-unit box.
        if (!IOSUtil.CGRectIsNull(bounds)) {
            mat.setTranslate(IOSUtil.CGRectGetMidX(bounds), IOSUtil.CGRectGetMidY(bounds));
            // preScale runs before the translation, so box points are first scaled by bounds size
            // over 100 and then moved to the bounds' centre; a 200 by 100 bounds doubles x and
            // keeps y.
            mat.preScale(IOSUtil.CGRectGetWidth(bounds)/polygonWidth, IOSUtil.CGRectGetHeight(bounds)/polygonHeight);
        }
        
        final Path path = Path.create();
        
        p = DrUtMathUtility.pointOnCircleWithCenterInDegrees(IOSUtil.CGPointZero, innerR, basePointAngle);
        path.moveTo(p.x, p.y);
        for(int i=0; i<5; ++i) {
            basePointAngle += dt;
            p = DrUtMathUtility.pointOnCircleWithCenterInDegrees(IOSUtil.CGPointZero, outerR, basePointAngle);
            path.lineTo(p.x, p.y);
            basePointAngle += dt;
            p = DrUtMathUtility.pointOnCircleWithCenterInDegrees(IOSUtil.CGPointZero, innerR, basePointAngle);
            path.lineTo(p.x, p.y);
        }
        path.close();
        
        path.transform(mat);
        
        return path;
    }

    /**
     * 吹き出し1を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfBalloon1WithBounds(final RectEx bounds)
    {
        final Path path = Path.create();
        // The base balloon lives in a 50 by 50 box centred on the origin, spanning -25..25 on both
        // axes, and the tail tip sits at its corner (25,25).
        final float balloonW = 50.0f; // ベースパスの幅
        final float balloonH = 50.0f; // ベースパスの高さ
        final float centerX = 25.0f;  // 吹き出しの尾の先端x
        final float centerY = 25.0f;  // 吹き出しの尾の先端y
        
        // 吹き出し形状の生成 (楕円部分は下側を短くして尾を付ける)
        path.addArc(new RectF(-25.0f, -25.0f, 25.0f, 15.0f), 62.6f, 336.1f);
        
        // The arc leaves a gap between its end and start angles; drawing to the tail tip and
        // closing turns that gap into the balloon's tail.
        path.lineTo(centerX, centerY);
        path.close();
        
        // バウンズにあわせて移動・拡大
        final Matrix mat = new Matrix();
        // Unlike the star, this builder applies the bounds-based matrix without checking
        // CGRectIsNull; a bounds of width 100 scales the 50-unit box by 2.
        mat.setTranslate(IOSUtil.CGRectGetMidX(bounds), IOSUtil.CGRectGetMidY(bounds)); // バウンズ中央に移動
        mat.preScale(IOSUtil.CGRectGetWidth(bounds)/balloonW, IOSUtil.CGRectGetHeight(bounds)/balloonH); // バウンズサイズにあわせて拡大
        path.transform(mat);
        
        return path;
    }

    /**
     * 吹き出し2を生成する.
     * 
     * @param bounds
     * @return
     */
    private static Path pathOfBalloon2WithBounds(final RectEx bounds)
    {
        return Path.create();
    }
    
    /**
     * 線1(横)を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfLine1WithBounds(final RectEx bounds)
    {
        // Open horizontal segment at mid height across the full width; no close(), so it stays a
        // single stroke.
        final float my = IOSUtil.CGRectGetMidY(bounds);
        
        final Path path = Path.create();
        path.moveTo(IOSUtil.CGRectGetMinX(bounds), my);
        path.lineTo(IOSUtil.CGRectGetMaxX(bounds), my);
        return path;
    }

    /**
     * 線2(縦)を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfLine2WithBounds(final RectEx bounds)
    {
        // Open vertical segment at mid width across the full height.
        final float mx = IOSUtil.CGRectGetMidX(bounds);
        
        final Path path = Path.create();
        path.moveTo(mx, IOSUtil.CGRectGetMinY(bounds));
        path.lineTo(mx, IOSUtil.CGRectGetMaxY(bounds));
        return path;
    }

    /**
     * 線3(右上→左下)を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfLine3WithBounds(final RectEx bounds)
    {
        final Path path = Path.create();
        // Diagonal from the top-right corner (maxx, miny) to the bottom-left corner (minx, maxy),
        // left open.
        path.moveTo(IOSUtil.CGRectGetMaxX(bounds), IOSUtil.CGRectGetMinY(bounds));
        path.lineTo(IOSUtil.CGRectGetMinX(bounds), IOSUtil.CGRectGetMaxY(bounds));
        return path;
    }

    /**
     * 線4(左上→右下)を生成する.
     * 
     * @param RectEx bounds
     * @return Path
     */
    private static Path pathOfLine4WithBounds(final RectEx bounds)
    {
        final Path path = Path.create();
        // Diagonal from the top-left corner to the bottom-right corner, left open.
        path.moveTo(IOSUtil.CGRectGetMinX(bounds), IOSUtil.CGRectGetMinY(bounds));
        path.lineTo(IOSUtil.CGRectGetMaxX(bounds), IOSUtil.CGRectGetMaxY(bounds));
        return path;
    }
    
    //--------------------------------------------------------------------------------
    //
    // 汎用的なメソッドだが、ここでしか使うものがない.
    //
    //--------------------------------------------------------------------------------
   
    /**
     * 二次Bezier曲線を繋げたパスを生成する. 
     * 
     * @param Path
     * @param PointArray
     * @param PointF
     */
    private static void addQuadCurvesToPath(final Path path, final PointArray pointArray, final PointF beginPoint) {
        PointF controlPoint, endPoint;
        // The array is read as one start point followed by (control, end) pairs, so it needs at
        // least one point and a count of 1 + 2n; an odd number of points after the first makes the
        // loop read one index past the end.
        int arrayIndex = 0;

        // 始点がbeginPointと一致する場合はmoveToを呼ばない
        PointF p = DrAcPointArray.pointAtIndex(arrayIndex++, pointArray);
        // Skipping moveTo when the first point matches beginPoint lets the curves continue a
        // contour the caller has already reached.
        if (!DrUtMathUtility.checkEquality(p, beginPoint, 5))
        {
            path.moveTo(p.x, p.y);
        }

        // 制御点と終点が一致する場合はlineToを使う．
        while (arrayIndex < DrAcPointArray.count(pointArray)) {
            controlPoint = DrAcPointArray.pointAtIndex(arrayIndex++, pointArray);
            endPoint =  DrAcPointArray.pointAtIndex(arrayIndex++, pointArray);
            // A control point equal to its end point would give a straight quad, so a plain lineTo
            // is emitted for that pair instead.
            if (DrUtMathUtility.checkEquality(controlPoint, endPoint, 5))
                path.lineTo(endPoint.x, endPoint.y);
            else
                path.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
        }
    }


}
