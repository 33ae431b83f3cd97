/*
 * Renders a fountain-pen style sample into a square bitmap and caches the last one per instance.
 * createPenPreview samples a fixed curve and passes the points to Q2bInterpolator. FountainFactory
 * then turns that output and the style's parameters into a path. The path is filled with the
 * style's color and alpha. Both the singleton getter and the drawing method are synchronized, so
 * two threads never draw on one instance at the same time.
 */
package com.zenvitec.nt.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.zenvitec.ci.FountainFactory;
import com.zenvitec.ci.Q2bInterpolator;
import com.zenvitec.cm.share.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * 万年筆スタイルの見本(ホバーセレクタのペンボタン用)を描く。
 * 見本は左下から右上へ流れる1本の曲線で、ペンの入り・抜きのパラメータで太さが変わる。
 * 共有インスタンスは直前に描いた見本を覚えていて、同じスタイル・太さ・大きさなら描き直さない。
 */
public class NtPenPreview {

    /**
     * Number of points sampled along the curve; t steps by 1/23 between neighbours.
     */
    private static final int SAMPLE_POINTS = 24;

    private static NtPenPreview s_shared = null;

    /**
     * These fields key the one-entry cache. Until the first draw _lastBitmap is null, and that
     * alone forces a redraw whatever the -1 defaults are.
     */
    private NtPenStyle _lastStyle = null;
    private float _lastLineWidth = -1.0f;
    private float _lastRadius = -1.0f;
    private Bitmap _lastBitmap = null;

    /**
     * @param newInstance trueなら共有しない新しいインスタンスを返す(別スレッドで描くときなど)
     */
    public static synchronized NtPenPreview getInstance(boolean newInstance) {
        // A new instance starts with its own empty cache and is never stored, so it does not
        // replace the shared instance's bitmap.
        if (newInstance) {
            return new NtPenPreview();
        }
        if (s_shared == null) {
            s_shared = new NtPenPreview();
        }
        return s_shared;
    }

    /**
     * 一辺 r*2 ピクセルの見本画像を返す。
     *
     * @param style 万年筆のスタイル
     * @param lineWidth 見本での線幅
     * @param r 見本の半径
     */
    public synchronized Bitmap createPenPreview(NtPenStyle style, float lineWidth, float r) {
        // A recycled cached bitmap is drawn again rather than returned. On a hit every caller gets
        // the same Bitmap object, so recycling it empties the cache for all of them.
        if (_lastBitmap != null && !_lastBitmap.isRecycled() && style.equals(_lastStyle)
                && lineWidth == _lastLineWidth && r == _lastRadius) {
            return _lastBitmap;
        }
        // The side is 2r rounded up and at least 1: r = 10.3 gives 21, and r = 0 gives 1.
        int size = Math.max(1, (int)Math.ceil(r * 2));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Path path = createFountainPath(style, lineWidth, r);
        // A null path leaves the bitmap transparent, and that empty bitmap is still cached.
        if (path != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.getLineColor());
            float alpha = style.getLineAlpha();
            // An alpha outside 0 to 1 keeps the alpha of the color itself; 0.5 becomes 127 after
            // truncation.
            if (alpha >= 0.0f && alpha <= 1.0f) {
                paint.setAlpha((int)(alpha * 255));
            }
            new Canvas(bitmap).drawPath(path.resolve(), paint);
        }
        // A separate NtPenStyle built from style is kept, so the next equals check compares
        // against it rather than the caller's object.
        _lastStyle = new NtPenStyle(style);
        _lastLineWidth = lineWidth;
        _lastRadius = r;
        _lastBitmap = bitmap;
        return bitmap;
    }

    private static Path createFountainPath(NtPenStyle style, float lineWidth, float r) {
        // 見本の筆跡: 左下から右上への緩いS字
        List<PointF> points = new ArrayList<PointF>();
        // With r = 10 the first point is (2, 13) and the last is (18, 7). The sine swings the
        // curve between about y 6 and y 14, inside the 20-pixel square.
        for (int i = 0; i < SAMPLE_POINTS; i++) {
            float t = (float)i / (SAMPLE_POINTS - 1);
            float x = r * (0.2f + 1.6f * t);
            float y = r * (1.3f - 0.6f * t) + r * 0.25f * (float)Math.sin(t * 2 * Math.PI);
            points.add(new PointF(x, y));
        }

        // Fresh empty output lists are handed in before solve(), so each preview starts from none.
        // The factory then reads what bezierPoints and penAttrArray hold afterwards.
        Q2bInterpolator interpolator = new Q2bInterpolator();
        interpolator.bezierPoints = new ArrayList<PointF>();
        interpolator.penAttrArray = new ArrayList<Number>();
        interpolator.reducedPoints = points;
        interpolator.solve();

        FountainFactory factory = new FountainFactory();
        factory.bezierPoints = interpolator.bezierPoints;
        factory.penAttrArray = interpolator.penAttrArray;
        // Only a positive trans is used, which also keeps the division away from zero: trans 2
        // gives 0.5.
        if (style.getTrans() > 0) {
            factory.highDensityFatness = 1.0 / style.getTrans();
        }
        // 未設定(負)のパラメータはFountainFactoryの既定値のまま
        if (style.getBeginStay() >= 0) factory.mu = style.getBeginStay();
        if (style.getBeginRun() >= 0) factory.mu0 = style.getBeginRun();
        if (style.getTailStay() >= 0) factory.nu = style.getTailStay();
        if (style.getTailRun() >= 0) factory.nu0 = style.getTailRun();
        if (style.getEndStay() >= 0) factory.omega = style.getEndStay();
        if (style.getEndRun() >= 0) factory.omega0 = style.getEndRun();
        if (style.getBeginStayRate() >= 0) factory.muRate = style.getBeginStayRate();
        if (style.getBeginStayDelta() >= 0) factory.muDelta = style.getBeginStayDelta();
        if (style.getBeginRunRate() >= 0) factory.mu0Rate = style.getBeginRunRate();
        if (style.getBeginRunDelta() >= 0) factory.mu0Delta = style.getBeginRunDelta();
        if (style.getTailStayRate() >= 0) factory.nuRate = style.getTailStayRate();
        if (style.getTailStayDelta() >= 0) factory.nuDelta = style.getTailStayDelta();
        if (style.getTailRunRate() >= 0) factory.nu0Rate = style.getTailRunRate();
        if (style.getTailRunDelta() >= 0) factory.nu0Delta = style.getTailRunDelta();
        if (style.getEndStayRate() >= 0) factory.omegaRate = style.getEndStayRate();
        if (style.getEndStayDelta() >= 0) factory.omegaDelta = style.getEndStayDelta();
        if (style.getEndRunRate() >= 0) factory.omega0Rate = style.getEndRunRate();
        if (style.getEndRunDelta() >= 0) factory.omega0Delta = style.getEndRunDelta();
        factory.penWidth = lineWidth;
        factory.reset();
        return factory.createPath();
    }
}
