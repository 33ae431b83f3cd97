/*
 * Defines what a stroke drawer offers: it collects control points through addPoints, clearPoints
 * and getPoints, takes a line width and optional gradation parameters, and renders into a sprite
 * Context on draw. Callers set points and attributes first, then call draw, which reads them.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.PointF;

import com.zenvitec.df.sprite.Context;

import java.util.List;

//================================================================
/// @brief	ストロークを描画するオブジェクトに実装すべきプロトコルを定義.
//================================================================
public interface IStrokeDraw
{
    //------------------------------------------------------------------------
    // props
    //------------------------------------------------------------------------
    //================================================================
    /// @brief	線の太さを設定.
    ///         線の太さを設定する.
    /// @param	lineWidth	線の太さ.
    //----------------------------------------------------------------
    public void setLineWidth(float lineWidth);

    /**
     * In StrokeDraw this may replace the given parameters, filling missing gradation colors from
     * the stroke's ink.
     */
    public void setGradationParams(StrokeGradationParams gradParms);
    
    //------------------------------------------------------------------------
    // public methods
    //------------------------------------------------------------------------
    //================================================================
    /// @brief	ストロークの構成点（制御点）を追加する.
    /// @param  pts ストロークを形成する点の配列.
    //----------------------------------------------------------------
    public void addPoints(List<PointF> pts);

    public void clearPoints();
    
    /**
     * StrokeDraw returns its held list itself, so changes made to it alter the stroke.
     */
    public List<PointF> getPoints();
    
    //================================================================
    /// @brief	ストロークを描画する.
    /// @param ctx コンテキスト
    //----------------------------------------------------------------
    public void draw(Context ctx);
}
