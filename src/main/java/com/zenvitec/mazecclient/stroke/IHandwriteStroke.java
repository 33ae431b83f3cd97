/*
 * Read access to a sampled stroke: bounds, line-reducer rate, points, segment and pen attribute
 * bytes, style and pen info. The only changes it allows are setting the style and clearing the pen
 * info, and it inherits archive serialization from ISerializable.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.ISerializable;

import java.util.List;

/**
 * IHandwriteStroke.
 */
public interface IHandwriteStroke extends ISerializable {

    RectF getBounds();

    /** LineReducer サンプリングレートを返します. */
    double getDelta();

    /** サンプリングされた座標値の数を返します. */
    int getCountOfPoints();

    /** サンプリングされた座標値群を返します. */
    List<PointF> getPoints();

    /** サンプリングされたセグメント属性群を返します. */
    List<Byte> getSegmentAttr();
    
    /** サンプリングされたペン属性を返します. */
    List<Byte> getPenAttr();

    /** インクスタイルを返します. */
    IStrokeStyle getStyle();

    /** ストロークスタイルを設定します. */
    void setStyle(IStrokeStyle style);
    
    /** ペン情報を返します. */
    public IStrokePenInfo getPenInfo();
    
    /** ペン情報をクリアーします. */
    public void clearPenInfo();
}
