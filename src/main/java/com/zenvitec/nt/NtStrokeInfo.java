/*
 * Mutable holder for one stroke: its ID and base stroke ID, start and end positions stored as
 * doubles, point array, pen style, segment and pen-attribute byte lists, and author info. The
 * fields are public, so the accessors and direct field access read and write the same storage.
 * Each setter stores the given reference as is, so callers share lists and point arrays with this
 * object. No field has an initializer, so references start null and positions 0.0 until set.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.PointArray;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.List;

/**
 * ストローク基本情報
 */

public class NtStrokeInfo
{
    /**
     * ストロークIDを取得する
     * @return ストロークID
     */
    public String strokeId()
    {
        return strokeId;
    }

    /**
     * ストロークIDを設定する
     * @param id ストロークID
     */
    public void setStrokeId(String id)
    {
        strokeId = id;
    }

    /**
     * ベースのストロークIDを取得する
     * @return ベースストロークID
     */
    public String baseStrokeId()
    {
        return baseStrokeId;
    }

    /**
     * ベースのストロークIDを設定する
     * @param id ストロークID
     */
    public void setBaseStrokeId(String id)
    {
        baseStrokeId = id;
    }

    /**
     * ストロークの開始位置を取得する
     * @return ストロークの開始位置(index)
     */
    public double strokeStartIndex()
    {
        return strokeStartIndex;
    }

    /**
     * ストロークの開始位置を設定する
     * @param index ストロークの開始位置(index)
     */
    public void setStrokeStartIndex(double index)
    {
        strokeStartIndex = index;
    }

    /**
     * ストロークの終了位置を取得する
     * @return ストロークの終了位置
     */
    public double strokeEndIndex()
    {
        return strokeEndIndex;
    }

    /**
     * ストロークの終了位置を設定する
     * @param index ストロークの終了位置(index)
     */
    public void setStrokeEndIndex(double index)
    {
        strokeEndIndex = index;
    }

    /**
     * ストロークを取得する
     * @return ストローク
     */
    public PointArray stroke()
    {
        return stroke;
    }
    /**
     * Stores the caller's PointArray itself, so later changes to it show through stroke().
     */
    public void setStroke(PointArray points)
    {
        stroke = points;
    }

    /**
     * ストロークのペンスタイルを取得する
     * @return ペンスタイル
     */
    public NtPenStyle strokePenStyle()
    {
        return strokePenStyle;
    }
    public void setStrokePenStyle(NtPenStyle style)
    {
        strokePenStyle = style;
    }

    /**
     * ストローク編集用のセグメント情報配列を取得する
     */
    public List<Byte> segmentData()
    {
        return segmentData;
    }
    /**
     * The list is kept, not copied; setPenAttrData works the same way.
     */
    public void setSegmentData(List<Byte> segmentData)
    {
        this.segmentData = segmentData;
    }

    /**
     * ペン属性配列を取得する
     */
    public List<Byte> penAttrData()
    {
        return penAttrData;
    }
    public void setPenAttrData(List<Byte> penAttrData)
    {
        this.penAttrData = penAttrData;
    }
    /**
     * 作者情報を取得する
     * @return 作者情報
     */
    public NtAuthorInfo authorInfo()
    {
        return authorInfo;
    }
    public void setAuthorInfo(NtAuthorInfo authorInfo)
    {
        this.authorInfo = authorInfo;
    }

    // メンバ変数
    public String   strokeId;
    public String   baseStrokeId;
    /**
     * Start and end positions are doubles, so they can hold fractional index values.
     */
    public double   strokeStartIndex;
    public double   strokeEndIndex;
    public PointArray stroke;
    public NtPenStyle strokePenStyle;
    public List<Byte> segmentData; // セグメントに必要な情報を配列に格納
    public List<Byte> penAttrData;
    public NtAuthorInfo authorInfo;

}
