/*
 * Holds tuning values for drawing, selection, highlighting and rubber-band handling as public
 * fields that callers assign directly. It also keeps per-position rubber-band handle settings in
 * two EnumMaps keyed by handle position: one holds the function type and the other the image. The
 * set and clear methods always update both maps together. destroy empties and drops the maps and
 * releases the bitmap and color references, so the handle methods must not be used after it.
 */
package com.zenvitec.un.draw2.module;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.EnumMap;
import java.util.Set;

/**
 * No defaults are assigned here, so numeric fields start at zero and object fields at null until
 * the caller sets them.
 */
public class DrModuleSettings
{
    /** ペンタイプ別描画設定：最大ペンサイズ */
    public float maxPenSize;
    /** ペンタイプ別描画設定：最小ペンサイズ */
    public float minPenSize;

    /** ペンタイプ別描画設定：万年筆距離感度(single-click) */
    public float fountainerSCDistance;
    /** ペンタイプ別描画設定：万年筆距離感度(with-click) */
    public float fountainerWCDistance;
    /** ペンタイプ別描画設定：万年筆ストロークスムーズネス */
    public int   fountainStrokeSmoothness;
    /** ペンタイプ別描画設定：書道筆ストロークスムーズネス */
    public int   calligraphicStrokeSmoothness;
    /** ペンタイプ別描画設定：単純線ストロークスムーズネス */
    public int simpleStrokeSmoothness;

    /** セレクタ制限：登録済みIDのペンのみ受け付ける */
    public boolean restrictPenToRegisteredId;
    /** セレクタ制限：マウスを認識する */
    public boolean recognizeMouse;
    /** セレクタ制限：許可する指本数 */
    public int     permittedFingerCount;

    /** キャンセル解除の閾値 */
    public float uncancelThreshold;

    /** 点減らしの閾値 */
    public float  reducerDelta;
    /** 点減らしの閾値(リアルタイム) */
    public float  reducerRealtimeDelta;
    /** 長押し判定時間 */
    public double longPressDuration;
    /** 長押し判定の許容移動量 */
    public float longPressMovement;
    /** 長押しエフェクトの表示時間 */
    public double longPressEffectDuration;
    /** 長押しエフェクトの円の半径 */
    public float longPressEffectCircleRadius;

    /** ハイライト：最小線幅 */
    public float highlightMinLineWidth;

    /** 画像ハイライト：画像更新の閾値 */
    public float highlightImageUpdateThreshold;
    /** 画像ハイライト：描画画像の余剰分の比率 */
    public float highlightImageSurplusRatio;
    /** 画像ハイライト：ハイライト色ベースアルファ値 */
    public float highlightBaseAlpha;
    /** 画像ハイライト：ハイライト編集中の色アルファ値 */
    public float highlightEditAlpha;
    /** 画像ハイライト：ハイライト色(第一色) */
    public Integer highlightBaseColor;
    /** 画像ハイライト：ハイライト色(第二色) */
    public Integer highlightBaseColor2;
    /** 画像ハイライト：ハイライト色(第三色) */
    public Integer highlightBaseColor3;
    /** 画像ハイライト：ハイライト時のストローク周辺マージン */
    public float highlightBaseMargin;
    /** 画像ハイライト：ドロップシャドウぼかし量 */
    public float highlightDropShadowBlur;
    /** 画像ハイライト：ドロップシャドウオフセット量 */
    public PointF highlightDropShadowOffset;

    /** グループのフレーム余白 */
    public float groupFramePadding;

    /** ヒットテストのマージン */
    public float hitTestMargin;

    /** 破線の基本間隔(1) */
    public float lineDashBaseInterval1;
    /** 破線の基本間隔(2) */
    public float lineDashBaseInterval2;

    /** 消しゴムの移動量閾値 */
    public float eraserMovementThreshold;
    /** 消しゴムのスムーズネス */
    public int eraserSmoothness;
    /** 投げなわのスムーズネス */
    public int lassoSmoothness;
    /** 投げなわの移動量閾値 */
    public float lassoMovementThreshold;

    /** 書道筆の推測比率 */
    public float calligrapherInferenceRatio;

    /** 中間点スムージングの推測比率(1) */
    public float middlePointSmootherInferenceRatio1;
    /** 中間点スムージングの推測比率(2) */
    public float middlePointSmootherInferenceRatio2;

    /** ラバーバンドの移動量閾値 */
    public float rubberBandMovementThreshold;
    /** ラバーバンドの吸着マージン */
    public float rubberBandAdsorptionMargin;
    /** ラバーバンドの最小サイズ */
    public SizeF minRubberBandSize;
    /** 拡張ハンドルを表示するための最小サイズ */
    public SizeF minExtraHandleableSize;

    /** ユニットのフレーム余白 */
    public float  unitFramePadding;

    /** 図形のフレーム余白 */
    public float  shapeFramePadding;

    /** ラバーバンドの拡張ハンドル画像 */
    public Bitmap rubberBandExtraHandleImage;
    /** ラバーバンドのフレーム余白 */
    public float  rubberBandFramePadding;

    /** 回転のステップ角度 */
    public int rotationStep;

    /** タップ判定の閾値 */
    public float  tapThreshold;

    // コンストラクタ
    public DrModuleSettings()
    {
        // Both maps are created here because EnumMap needs the key class up front; the handle
        // methods rely on them being non-null until destroy.
        m_rubberBandHandleFunctionTypeMap = new EnumMap<DrOvRubberBandHandle.Position, DrOvRubberBandHandle.FunctionType>(DrOvRubberBandHandle.Position.class);
        m_rubberBandHandleImageMap        = new EnumMap<DrOvRubberBandHandle.Position, Bitmap>(DrOvRubberBandHandle.Position.class);
    }

    /** ラバーバンドハンドル設定 */
    private EnumMap<DrOvRubberBandHandle.Position, DrOvRubberBandHandle.FunctionType> m_rubberBandHandleFunctionTypeMap;
    /**
     * Kept in step with the function-type map: every put, remove and clear touches both maps under
     * the same position.
     */
    private EnumMap<DrOvRubberBandHandle.Position, Bitmap>  m_rubberBandHandleImageMap;

    /**
     * Replaces any earlier setting for the position in both maps. A null position makes
     * EnumMap.put throw NullPointerException, while a null functionType is stored as given and
     * later read back as NONE.
     */
    public void setRubberBandHandleSettingsForPosition(DrOvRubberBandHandle.Position    position,
                                                       DrOvRubberBandHandle.FunctionType functionType,
                                                       Bitmap image)
    {
        // A null image is logged and nothing is stored, so any previous setting for that position
        // remains.
        if(image == null)
        {
            // 画像の指定は必須
            DrUtLogger.error(0, null);
        }
        else
        {
            m_rubberBandHandleFunctionTypeMap.put(position, functionType);
            m_rubberBandHandleImageMap.put(position, image);
        }
    }
    public Set<DrOvRubberBandHandle.Position> getAllRubberBandHandlePositions()
    {
        // Returns the live key view of the function-type map, so it reflects later set and clear
        // calls and iterates in Position declaration order; because both maps are written
        // together, these are also the positions that have an image.
        return m_rubberBandHandleFunctionTypeMap.keySet();
    }
    public DrOvRubberBandHandle.FunctionType getRubberBandHandleFunctionTypeForPosition(DrOvRubberBandHandle.Position position)
    {
        // 指定の position の functionType がなければ NONE を返す
        DrOvRubberBandHandle.FunctionType functionType = m_rubberBandHandleFunctionTypeMap.get(position);
        if(functionType == null)
        {
            // A position that was never set, or that was set with a null function type, yields
            // NONE rather than null.
            functionType = DrOvRubberBandHandle.FunctionType.NONE;
        }
        return functionType;
    }
    public Bitmap getRubberBandHandleImageForPosition(DrOvRubberBandHandle.Position position)
    {
        // 指定の position の画像がなければ null を返す
        Bitmap image = m_rubberBandHandleImageMap.get(position);
        // Null for a position that was never set or has been cleared.
        return image;
    }
    public void clearRubberBandHandleSettingsForPosition(DrOvRubberBandHandle.Position position)
    {
        // 指定の position の設定を削除する
        m_rubberBandHandleFunctionTypeMap.remove(position);
        m_rubberBandHandleImageMap.remove(position);
    }
    public void clearAllRubberBandHandleSettings()
    {
        m_rubberBandHandleFunctionTypeMap.clear();
        m_rubberBandHandleImageMap.clear();
    }

    /**
     * After the maps are set to null, any later handle method call would dereference null, so the
     * object is finished here.
     */
    public void destroy()
    {
        m_rubberBandHandleFunctionTypeMap.clear();
        m_rubberBandHandleImageMap.clear();
        m_rubberBandHandleFunctionTypeMap = null;
        m_rubberBandHandleImageMap = null;

        rubberBandExtraHandleImage = null;

        highlightBaseColor = null;
        highlightBaseColor2 = null;
        highlightBaseColor3 = null;
    }
}
