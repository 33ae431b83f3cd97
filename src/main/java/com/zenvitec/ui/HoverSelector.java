/*
 * Renders small pen preview images and button bitmaps for a pen selector. CreatePenButton reads a
 * pen style from the system pen settings and draws a background picked from the style's colors. It
 * then lays over that the preview from CreatePenPreview, with the line weight from
 * getPenPreviewWeight. CreatePalletButton and margBitmap stack drawable resources or given bitmaps
 * instead. CreatePenPreview draws a straight stroke, a calligraphy curve built by
 * CalligraphyFactory, or a fountain pen image, chosen by style type, and may then recolor it with
 * a two-color gradient. Sample-mode calligraphy previews also store their points in the shared
 * static _samplePoints.
 */
package com.zenvitec.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.zenvitec.ci.CalligraphyFactory;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.share.Path;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.share.NtPenPreview;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

public class HoverSelector {
    /**
     * Flat table of interleaved x,y values that the sample-mode loop reads two at a time. Each
     * value is scaled by size and shifted by the pen offsets. The length must stay even, or
     * reading index i + 1 runs past the end.
     */
    static float[] _sample = new float[] { 0.855752f, 0.0848274f, 0.852864f, 0.1364064f, 0.84454f, 0.1873908f, 0.839658f, 0.2172894f, 0.831654f,
            0.2464426f, 0.814482f, 0.3090006f, 0.785168f, 0.3862616f, 0.728966f, 0.534387f, 0.6338722f, 0.739865f, 0.5816232f, 0.852765f, 0.5402962f, 0.927515f,
            0.4987182f, 1.002719f, 0.3979986f, 1.160917f, 0.357215f, 1.224975f, 0.3233712f, 1.273249f, 0.287309f, 1.324687f, 0.2660014f, 1.350867f, 0.240564f,
            1.382123f, 0.2210498f, 1.401119f, 0.1809674f, 1.440141f, 0.1431186f, 1.467155f, 0.1261554f, 1.479261f, 0.1103914f, 1.486629f, 0.0920156f, 1.495219f,
            0.0820564f, 1.496579f, 0.0672832f, 1.498597f, 0.0561698f, 1.494863f, 0.043383f, 1.490567f, 0.0331986f, 1.479747f, 0.0232092f, 1.469133f, 0.0155524f,
            1.449031f, 0.0089882f, 1.431797f, 0.0042026f, 1.394823f, 0.0002162f, 1.364021f, 0.000102f, 1.314539f, 0.0f, 1.270301f, 0.0042026f, 1.226265f,
            0.0085896f, 1.180297f, 0.0153192f, 1.149535f, 0.028937f, 1.087281f, 0.0523414f, 1.024023f, 0.070396f, 0.975227f, 0.0997998f, 0.918291f, 0.1119158f,
            0.894831f, 0.1255502f, 0.874497f, 0.141039f, 0.851397f, 0.1520196f, 0.839665f, 0.1671126f, 0.823535f, 0.179966f, 0.815345f, 0.1963736f, 0.804889f,
            0.209409f, 0.802247f, 0.2261236f, 0.798859f, 0.2366556f, 0.802751f, 0.2473302f, 0.806697f, 0.2599768f, 0.821985f, 0.2842308f, 0.866263f, 0.357177f,
            1.037333f, 0.4301234f, 1.208405f, 0.5027492f, 1.344329f, 0.5412642f, 1.405039f, 0.5806806f, 1.449011f, 0.6177098f, 1.490319f, 0.6554052f, 1.518497f,
            0.6885532f, 1.543275f, 0.718956f, 1.556135f, 0.744264f, 1.566841f, 0.775994f, 1.571655f, 0.802688f, 1.575705f, 0.837446f, 1.573835f, 0.870912f,
            1.572035f, 0.906438f, 1.563905f, 0.941124f, 1.555967f, 0.975196f, 1.542109f, 1.005602f, 1.529741f, 1.03548f, 1.511817f, 1.061784f, 1.496037f,
            1.08704f, 1.475389f, 1.110396f, 1.456295f, 1.132496f, 1.432563f, 1.152104f, 1.411509f, 1.172784f, 1.383199f, 1.190848f, 1.358469f, 1.209126f,
            1.327395f, 1.227796f, 1.295659f, 1.242552f, 1.264147f, 1.259464f, 1.228035f, 1.271646f, 1.193329f, 1.285862f, 1.152825f, 1.293936f, 1.117325f,
            1.30949f, 1.048949f, 1.31998f, 0.958029f, 1.324626f, 0.917753f, 1.32577f, 0.872561f, 1.327028f, 0.822879f, 1.3241f, 0.774255f, 1.320514f, 0.714763f,
            1.312498f, 0.6624078f, 1.302742f, 0.5987016f, 1.289954f, 0.5515094f, 1.276182f, 0.5006864f, 1.255516f, 0.4505404f, 1.236444f, 0.4042606f, 1.208252f,
            0.3534662f, 1.17781f, 0.2986194f, 1.14886f, 0.2587938f, 1.111198f, 0.2069834f, 1.07775f, 0.1738288f, 1.036206f, 0.1326494f, 0.991016f, 0.1025268f,
            0.940616f, 0.0689328f, 0.88508f, 0.0463206f, 0.82509f, 0.0218956f, 0.764626f, 0.0109622f, 0.704f, 0.0f, 0.6408298f, 0.0020018f, 0.5838498f, 0.0038072f,
            0.5272366f, 0.0175012f, 0.4769374f, 0.0296678f, 0.4352156f, 0.0499534f, 0.3950616f, 0.0694766f, 0.3669624f, 0.0933238f, 0.3389166f, 0.1171258f,
            0.3164334f, 0.149853f, 0.294914f, 0.181177f, 0.2797608f, 0.2212558f, 0.264197f, 0.2624204f, 0.261337f, 0.2938696f, 0.2582654f, 0.327646f, 0.2652822f,
            0.3525784f, 0.2714544f, 0.3745094f, 0.2900998f, 0.4000658f, 0.3048106f, 0.420229f, 0.3365088f, 0.4470688f, 0.3651938f, 0.4713574f, 0.404762f, 0.4951216f,
            0.4430662f, 0.5181264f, 0.4851224f, 0.5357676f, 0.5188718f, 0.5499242f, 0.5673682f, 0.563578f, 0.5986824f, 0.5723944f, 0.6522568f, 0.5828112f,
            0.701942f, 0.592472f, 0.746164f, 0.5980888f, 0.799648f, 0.6048822f, 0.857132f, 0.6082602f, 0.918128f, 0.6118446f, 0.987576f, 0.611651f, 1.06771f,
            0.6114276f, 1.126278f, 0.6072714f, 1.197182f, 0.60224f, 1.26737f, 0.5916712f, 1.332686f, 0.581836f, 1.41546f, 0.5633766f, 1.496218f, 0.5453662f, 1.56038f,
            0.5263632f, 1.629214f, 0.505977f, 1.68612f, 0.4838806f, 1.741318f, 0.4624478f, 1.795574f, 0.4356664f, 1.927002f, 0.3707916f, 2.05228f, 0.2947174f };

    /**
     * Holds the points of the most recent sample-mode calligraphy preview. Each sample preview
     * builds its own points from its own offsets and size.
     */
    static List<PointF> _samplePoints = new ArrayList<PointF>();

    /**
     * The bucket bounds are inclusive upper limits: 1.0 gives 1, 5.0 gives 3, 5.01 gives 5, and
     * anything above 15 gives 7. A NaN width fails every comparison and so also gives 7.
     */
    public static float getPenPreviewWeight(NtPenStyle style) {
        // 線の幅を1,3,5,7の4種類に分類して返します
        float w = 0.0f;
        if (style.lineWidth <= 1.0f) {
            w = 1.0f;
        } else if (style.lineWidth <= 5.0f) {
            w = 3.0f;
        } else if (style.lineWidth <= 15.0f) {
            w = 5.0f;
        } else {
            w = 7.0f;
        }
        return w;
    }

    /**
     * Returns a square ARGB bitmap whose side is (int)(2r), with w times scale as the stroke
     * width. A style type other than the three handled leaves the bitmap transparent. For example,
     * CreatePenButton passes w = 3 and scale = 2 * density; with density 1.5 this gives a 9px
     * line.
     */
    public static Bitmap CreatePenPreview(NtPenStyle style, float w, float r, float scale, boolean sample) {
        boolean test = true;

        // 引数のwとscaleから線を描画に使う幅(アンチエイリアスのため必ず1px以上)を算出
        float imageLineWidth = w * scale;
        // Example: w = 1 and scale = 0.5 give 0.5, which is raised to 1.
        if (imageLineWidth < 1.0f) {
            imageLineWidth = 1.0f;
        }

        // 引数のrからBitmapの大きさを決定(直径が2rとなるように)
        Bitmap bitmap = Bitmap.createBitmap((int) (r * 2), (int) (r * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // NtPenStyleを元に線の色を設定
        int alpha = (int) (style.getLineAlpha() * 0xff);
        int color = style.getLineColor();
        paint.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));

        paint.setStyle(Paint.Style.FILL);
        // Draws one horizontal stroke from 25% to 75% of the width at half the height. With r =
        // 30, it runs from x = 15 to x = 45 at y = 30.
        if (style.getType().equals("standard") || style.getType().equals("markerpen")) {
            if (style.isPenId() && style.getPenId().equals("com.zenvitec.pen.builtin.standard2")) {
                // 標準ペンの第2世代を選ばれている場合は破線で描画
                paint.setPathEffect(new DashPathEffect(new float[] { 2 + imageLineWidth, 1 + imageLineWidth }, 0));
            }
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(imageLineWidth);

            android.graphics.Path path = new android.graphics.Path();
            float s = 0.25f; // 描画の開始位置
            float offset = 0.5f; // 描画中心位置
            path.moveTo(r * 2 * s, r * 2 * offset);
            path.lineTo(r * 2 * (1 - s), r * 2 * offset);
            // Only this branch switches to STROKE. The calligraphy and fountain pen branches keep
            // the FILL set above, so the calligraphy outlines are filled.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        } else if (style.getType().equals("calligraphy")) {
            // 筆ペンを描画するにはトメやハライが必要
            if (test) {
                // penina spline sample
                canvas.save();

                // Draws into a 0.7r area whose origin is moved 0.3r in from the corner. penAngle
                // is in degrees and is turned into radians. penLenX and penLenY are half the line
                // width projected along the pen angle. At 90 degrees, penLenX is about 0 and
                // penLenY is half the width.
                float size = r * 0.7f;
                canvas.translate(r * 0.3f, r * 0.3f);
                float pen_theta = style.penAngle * (float) Math.PI / 180.0f;
                float penCos = (float) Math.cos(pen_theta);
                float penSin = (float) Math.sin(pen_theta);
                float penLenX = -imageLineWidth * penCos / 2.0f;
                float penLenY = imageLineWidth * penSin / 2.0f;

                List<PointF> pts = new ArrayList<PointF>();
                if (sample) {
                    // The extra offsets move the sample curve down by 0.3 of the size and left by
                    // 0.1.
                    {
                        // Worked example: r = 30 gives size = 21, so the points move 6.3px down
                        // and 2.1px left.
                        penLenY = (float) (penLenY + 0.3 * size);
                        penLenX = (float) (penLenX - 0.1 * size);

                        // ちゃんとしたペンプレビューのための軸データ
                        for (int i = 0; i < _sample.length; i = i + 2) {
                            float x = _sample[i] * size + penLenX;
                            float y = _sample[i + 1] * size + penLenY;
                            pts.add(new PointF(x, y));
                        }
                    }
                    // The static field keeps this list, so nothing below may change pts in sample
                    // mode.
                    _samplePoints = pts;
                } else {
                    // とりあえずサンプル
                    pts.add(new PointF(penLenX + 0.2f * size, penLenY + 0.9f * size));
                    pts.add(new PointF(penLenX + 0.6f * size, penLenY + 1.7f * size));
                    pts.add(new PointF(penLenX + 1.0f * size, penLenY + 1.0f * size));
                    pts.add(new PointF(penLenX + 1.4f * size, penLenY + 0.3f * size));
                    pts.add(new PointF(penLenX + 1.8f * size, penLenY + 1.1f * size));
                }

                // The factory gets the points through init, then the pen width, angle, rate and
                // type, then roiReset and solve, in that order. Only after solve is its shapes
                // list read. Each shape is resolved to an Android path and drawn with the current
                // FILL paint.
                CalligraphyFactory factory = new CalligraphyFactory();
                factory.init(pts);
                factory.penWidth = imageLineWidth;
                factory.penAngle = style.penAngle;
                factory.penRate = style.penRate;
                factory.type = 1;
                factory.roiReset();
                factory.solve();
                List<Path> shapes = factory.shapes;
                for (Path p : shapes) {
                    canvas.drawPath(p.resolve(), paint);
                }

                // Restoring here drops the 0.3r translation, so the gradient pass below works in
                // the bitmap's own coordinates.
                canvas.restore();
            } else {
                android.graphics.Path path = new android.graphics.Path();

                float size = r * 2;
                float vRange = size * 0.25f;
                float hRange = size * 0.42f;
                RectF rect0 = new RectF(vRange, hRange, size - vRange, size - hRange);
                rect0.offset(imageLineWidth / 4, -imageLineWidth / 2);
                RectF rect1 = new RectF(vRange, hRange, size - vRange, size - hRange);
                rect1.offset(-imageLineWidth / 4, imageLineWidth / 2);

                paint.setStrokeWidth(1.0f);

                // 下の底辺から左回りに描画 -> button
                // 1.移動
                // 2.線1つ引く
                // 3.Bezier(3つ点)
                // 4.線1つ引く
                // 5.Bezier(3つ点)
                // 6.最初に戻す
                path.moveTo(rect1.right, rect1.bottom);

                // rect0の右下
                path.lineTo(rect0.right, rect0.bottom);
                float hmraiBasePadding = rect0.width() / 6.0f;
                path.rCubicTo(
                    // rect0の右下
                    -hmraiBasePadding, -rect0.height() / 2 - hmraiBasePadding,
                    // rect0の平行移動したあとの左下
                    -rect0.width() / 2 + hmraiBasePadding, -rect0.height() / 2 - hmraiBasePadding,
                    // rect0の平行移動したあとの左下
                    -rect0.width() / 2, -rect0.height() / 2);
                path.rCubicTo(
                    // rect0の平行移動したあとの左下
                    -hmraiBasePadding, hmraiBasePadding,
                    // rect0の左上
                    -rect0.width() / 2 + hmraiBasePadding, hmraiBasePadding,
                    // rect0の左上
                    -rect0.width() / 2, -rect0.height() / 2);

                // rect1の左上
                path.lineTo(rect1.left, rect1.top);
                path.rCubicTo(
                    // rect1の左上
                    hmraiBasePadding, rect1.height() / 2 + hmraiBasePadding,
                    // rect1の平行移動したあとの右下
                    rect1.width() / 2 - hmraiBasePadding, rect1.height() / 2 + hmraiBasePadding,
                    // rect1の平行移動したあとの右下
                    rect1.width() / 2, rect1.height() / 2);
                path.rCubicTo(
                    // rect1の平行移動したあとの右下
                    hmraiBasePadding, -hmraiBasePadding,
                    // rect1の右下
                    rect1.width() / 2 - hmraiBasePadding, -hmraiBasePadding,
                    // rect1の右下
                    rect1.width() / 2, rect1.height() / 2);
                path.close();

                canvas.drawPath(path, paint);
            }
        } else if (style.getType().equals("fountainpen")) {
            // The image comes from the shared NtPenPreview instance and is drawn through the
            // source rectangle of the full 2r square.
            NtPenPreview preview = NtPenPreview.getInstance(false);
            Bitmap b = preview.createPenPreview(style, imageLineWidth, r);

            // 画像を直接描画
            Rect rc = new Rect(0, 0, (int) (r * 2), (int) (r * 2));
            Rect des = new Rect(rc);

            // When beginRun is above 1, the destination's left edge moves right and the image is
            // squeezed into what remains. With r = 30 and lineWidth = 10, left = 60 * 0.1 * 10 /
            // 20 = 3, so the image fills x = 3 to 60.
            if (style.beginRun > 1.0f) {
                final float LINE_LEN = 0.1f;
                float lineWidth = style.getLineWidth();
                // 始点のオフセットを求める
                des.left = (int) (rc.right * LINE_LEN * lineWidth / 20.0f);
            }

            canvas.drawBitmap(b, rc, des, paint);
        }

        // Applies only with at least two ink colors and ink type "gradation". Only the first two
        // colors are used, at full opacity. SRC_IN keeps each pixel's existing alpha and replaces
        // its color with the gradient, so the line alpha and shape drawn above survive. Alpha is
        // reset to 0xff so the paint's line alpha does not dim the result twice.
        List<Integer> inkColors = style.getInkColors();
        // 線の色がグラデーションで指定された場合、ここで上書き
        if (inkColors != null && inkColors.size() > 1 && style.getInkType().equals("gradation")) {
            float size = r * 2;

            paint.setAlpha(0xff);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            float inkOpacity = 1.0f;
            int firstInkColor = inkColors.get(0);
            int secondInkColor = inkColors.get(1);

            int aColor = Color.argb((int) (inkOpacity * 0xff), Color.red(firstInkColor), Color.green(firstInkColor), Color.blue(firstInkColor));
            int bColor = Color.argb((int) (inkOpacity * 0xff), Color.red(secondInkColor), Color.green(secondInkColor), Color.blue(secondInkColor));

            // The gradient runs horizontally from 10% to 90% of the width. For example, a 60px
            // bitmap goes from x = 6 to x = 54. CLAMP fills the outer margins with the end colors.
            Point startPoint = new Point((int) (size * 0.1f), 0);
            Point endPoint = new Point((int) (size * 0.9f), 0);
            Shader s = new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y, aColor, bColor, Shader.TileMode.CLAMP);
            paint.setShader(s);

            canvas.drawPaint(paint);
        }

        return bitmap;
    }

    // 引数のpenNumはNtPenSettingの何番目のペンかのidを表す
    public static Bitmap CreatePenButton(int penNum, float _button_w, float _density) {
        Bitmap bitmap = null;
        try {
            // The settings object is cast to NtPenSettings. A different type throws
            // ClassCastException, which the catch below turns into null.
            NtPenSettings pen_settings = (NtPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
            NtPenStyle style = pen_settings.getPenAt(penNum);

            int w = (int) _button_w;
            bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // The background drawable id depends on the line color and ink colors. The decoded
            // image is stretched over the whole w × w button.
            int penId = NtInkManager.penPreviewBackgroundId(style.getLineColor(), style.getInkColors());
            Bitmap frame = Compress(penId);
            Rect frameRect = new Rect(0, 0, frame.getWidth(), frame.getHeight());
            Rect bmpRect = new Rect(0, 0, w, w);
            canvas.drawBitmap(frame, frameRect, bmpRect, paint);

            // 背景の上にペンのプレビューを重ねる
            Bitmap pen = CreatePenPreview(style, getPenPreviewWeight(style), _button_w / 2, 2 * _density, false);
            Rect penRect = new Rect(0, 0, pen.getWidth(), pen.getHeight());
            // Source and destination rectangles are the same, so the preview is drawn unscaled at
            // the top-left corner.
            canvas.drawBitmap(pen, penRect, penRect, paint);
        } catch (Exception e) {
            Log.e("Hover@CreatePenButton", e.toString());
            bitmap = null;
        }
        return bitmap;
    }

    // 上部にあるボタンの作成
    public static Bitmap CreatePalletButton(int penId, float _button_w, float _density) {
        Bitmap bitmap = null;
        int w = (int) _button_w;
        int h = (int) _button_w;
        try {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            // 丸枠
            Bitmap frame = Compress(R.drawable.hoverselector_pen_preview_frame);
            Rect frameRect = new Rect(0, 0, frame.getWidth(), frame.getHeight());
            Rect bmpRect = new Rect(0, 0, w, h);
            canvas.drawBitmap(frame, frameRect, bmpRect, paint);

            Bitmap pen = Compress(penId);
            Rect penRect = new Rect(0, 0, pen.getWidth(), pen.getHeight());
            canvas.drawBitmap(pen, penRect, penRect, paint);
        } catch (Exception e) {
            Log.e("Hover@CreateHoverPalletButton", e.toString());
            bitmap = null;
        }
        return bitmap;
    }

    // リソースIDからBitmapを生成
    private static Bitmap Compress(int id) {
        return BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), id);
    }

    // 画像の上に画像を重ねる
    public static Bitmap margBitmap(Bitmap b1, Bitmap b2) {
        Bitmap bitmap = null;
        try {
            float w = b1.getWidth();
            bitmap = Bitmap.createBitmap((int) w, (int) w, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            Rect bmpRect = new Rect(0, 0, (int) w, (int) w);
            canvas.drawBitmap(b1, bmpRect, bmpRect, paint);
            canvas.drawBitmap(b2, bmpRect, bmpRect, paint);
        } catch (Exception e) {
            Log.e("Hover@CreatePenButton", e.toString());
            bitmap = null;
        }
        return bitmap;
    }
}
