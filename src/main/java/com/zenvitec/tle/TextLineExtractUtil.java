/*
 * Geometry helpers for extracted text lines. addBaseLine picks one edge of a four-vertex bounding
 * polygon as the baseline and appends its two end points. getTextLineRotateInfo reads those points
 * to find the tilt angle and the centre. It then uses rotateBound and boundToRect to turn the
 * polygon upright and drops the angle for near-square boxes. toUseableFontSize rounds a size down
 * to an entry in a fixed list of font sizes.
 */
package com.zenvitec.tle;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TextLineExtractUtil {
    //------------------------------------------------------------------------------
    // private property
    //------------------------------------------------------------------------------
    // 使用可能なフォントサイズ一覧.
    private static final List<Integer> _useableFontSizeList = Collections.unmodifiableList(Arrays.asList(
            4, 5, 6, 7, 8, 9, 10, 12, 14, 16,
            18, 20, 22, 24, 26, 28, 32, 36, 40, 44,
            48, 56, 64, 72, 96));

    //------------------------------------------------------------------------------
    // static method
    //------------------------------------------------------------------------------
    /**
     * CPolygon情報からベースライン情報を算出して追加する.
     * @param boundPoints   CPolygon
     * @param baseLines        (out)ベースライン配列
     */
    static public void addBaseLine(List<PointF> boundPoints, List<PointF> baseLines) {
        // With fewer than 4 vertices, baseLines is left unchanged. With more than 4, only the
        // first three vertices after sorting are used.
        if (boundPoints.size() < 4)
            return;

        // 四角形の頂点をY座標の大きい順 -> X座標の大きい順にソート
        List<PointF> tempPoints = new ArrayList<PointF>(boundPoints);
        // Sorts by y descending, then x descending. Index 0 is the vertex with the largest y, or
        // the one with the largest x on a tie.
        Collections.sort(tempPoints, new Comparator<PointF>() {
            public int compare(PointF pt1, PointF pt2) {
                int ret = 0;
                if (pt1.y < pt2.y) {
                    ret = 1;
                } else if (pt1.y > pt2.y) {
                    ret = -1;
                } else {
                    if (pt1.x < pt2.x) {
                        ret = 1;
                    } else if (pt1.x > pt2.x) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
                }

                return ret;
            }
        });

        // 先頭の頂点から伸びる2辺を、X座標の小さい方を始点として取得する。
        PointF ptFirst1 = tempPoints.get(0) ;
        PointF ptFirst2 = tempPoints.get(1) ;
        if(ptFirst1.x > ptFirst2.x) {
            PointF swap;
            swap = ptFirst1; ptFirst1 = ptFirst2; ptFirst2 = swap;      
        }
        PointF ptSecond1 = tempPoints.get(0) ;
        PointF ptSecond2 = tempPoints.get(2) ;
        if(ptSecond1.x > ptSecond2.x) {
            PointF swap;
            swap = ptSecond1; ptSecond1 = ptSecond2; ptSecond2 = swap;      
        }

        // 2辺の傾き角度を求める。
        float xs1 = Math.abs(ptFirst2.x - ptFirst1.x);
        float ys1 = Math.abs(ptFirst2.y - ptFirst1.y);
        float xs2 = Math.abs(ptSecond2.x - ptSecond1.x);
        float ys2 = Math.abs(ptSecond2.y - ptSecond1.y);
        double radian1 = Math.atan2(ys1, xs1);
        double radian2 = Math.atan2(ys2, xs2);
        boolean useFirst = false ;

        // 角度差が20°未満なら長い方の辺、それ以外は傾きの小さい方の辺を採用する。
        if (Math.abs(radian1 - radian2) < Math.PI / 9.0) {
            if (Math.pow(ptFirst1.x - ptFirst2.x, 2) + Math.pow(ptFirst1.y - ptFirst2.y, 2) >
                    Math.pow(ptSecond1.x - ptSecond2.x, 2) + Math.pow(ptSecond1.y - ptSecond2.y, 2)) {
                useFirst = true ;
            } else {
                useFirst = false ;
            }
        } else {
            if (radian1 < radian2) {
                useFirst = true ;
            } else {
                useFirst = false ;
            }
        }

        PointF bStart ;
        PointF bEnd ;
        if(useFirst) {
            // New points are made, so the baseline does not share PointF objects with the caller's
            // bounds.
            bStart = new PointF(ptFirst1.x, ptFirst1.y);
            bEnd = new PointF(ptFirst2.x, ptFirst2.y);
        } else {
            bStart = new PointF(ptSecond1.x, ptSecond1.y);
            bEnd = new PointF(ptSecond2.x, ptSecond2.y);
        }
        baseLines.add(bStart);
        baseLines.add(bEnd);
    }

    /**
     * CPolygonとベースラインを入力し、回転に参考となる要素を出力する。
     */
    static public TextLineRotateInfo getTextLineRotateInfo(List<PointF> bounds, List<PointF> baseLineArray) {
        TextLineRotateInfo rotateInfo = new TextLineRotateInfo();
        rotateInfo.cx = 0;
        rotateInfo.cy = 0;

        rotateInfo.radian = 0.0;

        // The centre and angle are only computed for exactly 4 bounds and 2 baseline points;
        // otherwise they stay 0.
        if (bounds != null && baseLineArray != null && 4 == bounds.size() && 2 == baseLineArray.size()) {
            PointF[] bPoints = {bounds.get(0), bounds.get(1), bounds.get(2), bounds.get(3)};

            // 重心
            rotateInfo.cx = (bPoints[0].x + bPoints[1].x + bPoints[2].x + bPoints[3].x) / 4;
            rotateInfo.cy = (bPoints[0].y + bPoints[1].y + bPoints[2].y + bPoints[3].y) / 4;

            // 回転補正角度
            PointF bStart = baseLineArray.get(0);
            PointF bEnd = baseLineArray.get(1);

            // Signed angle from start to end. Since addBaseLine puts the smaller x first, dx ≥ 0
            // and the angle lies within [-π/2, π/2].
            rotateInfo.radian = Math.atan2(bEnd.y - bStart.y, bEnd.x - bStart.x);
        }

        // Null bounds return all zeros. Non-null bounds of the wrong size still reach boundToRect,
        // which gives an empty rect.
        if (bounds == null) {
            return rotateInfo;
        }

        // Undoing the tilt about the centre makes rect the line's upright box, so the width/height
        // ratio is measured along the line.
        RectF rect = boundToRect(rotateBound(bounds, rotateInfo.radian, rotateInfo.cx, rotateInfo.cy));
        // An empty rect gives 0/0 = NaN, which fails both range tests below, so the angle is kept.
        float ratio =  rect.width() / rect.height();

        // Ratios from 0.70 up to but not including 1.30 reset the angle to 0, while the centre is
        // kept. For example, a 100x90 box gives 1.11 and is not rotated.
        if(0.70 <= ratio && ratio < 1.30) {
            rotateInfo.radian = 0 ;
        }

        return rotateInfo;
    }

    static public RectF boundToRect(List<PointF> bounds) {
        RectF rect = new RectF();
        // Any size other than 4 returns an empty RectF with all sides 0.
        if (4 == bounds.size()) {
            PointF pt = bounds.get(0);
            float left = pt.x;
            float top =  pt.y;
            float right = pt.x;
            float bottom = pt.y;
            for (int ni = 1; ni < 4; ni++) {
                PointF pt1 = bounds.get(ni);
                left = Math.min(left, pt1.x);
                top = Math.min(top, pt1.y);
                right = Math.max(right, pt1.x);
                bottom = Math.max(bottom, pt1.y);
            }

            rect = new RectF(left, top, right, bottom);
        }

        return rect;
    }

    static public List<PointF> rotateBound(List<PointF> bounds, double radian, float cx, float cy) {
        List<PointF> ret = new ArrayList<PointF>();

        for (PointF value : bounds) {
            PointF pt = rotatePoint(value, radian, cx, cy);
            ret.add(pt);
        }

        return ret;
    }

    static public PointF rotatePoint(PointF pt, double radian, float cx, float cy) {
        // Rotates by -radian about (cx, cy), undoing a tilt of radian. For example, radian π/2
        // with centre (0,0) maps (0,1) to (1,0).
        double x = (pt.x - cx) * Math.cos(-radian) - (pt.y - cy) * Math.sin(-radian) + cx;
        double y = (pt.x - cx) * Math.sin(-radian) + (pt.y - cy) * Math.cos(-radian) + cy;
        return new PointF((float) x, (float) y);
    }

    static public float toUseableFontSize(float size) {
        // Starts at the smallest size, 4, so any size below 4 (negatives included) returns 4.
        // Otherwise the result is the largest entry not above size: 30 gives 28, and 200 gives 96.
        float useableSize = _useableFontSizeList.get(0);

        for (int ix = 1; ix < _useableFontSizeList.size(); ix++) {
            if (_useableFontSizeList.get(ix) > size) {
                break;
            }
            useableSize = _useableFontSizeList.get(ix);
        }

        return useableSize;
    }
}
