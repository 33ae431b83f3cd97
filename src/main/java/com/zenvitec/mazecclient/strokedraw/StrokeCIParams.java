/*
 * Holds a single step value, delta, which StrokeDrawCIStd passes to its curve interpolator,
 * raising it to 0.75 when smaller.
 */
package com.zenvitec.mazecclient.strokedraw;

//================================================================
/// @brief  ストロークの曲線に補間するためのカーブインタポレーションの為に必要なパラメータ
///         カーブインタポレーションの為に必要なパラメータを管理する.
//================================================================
public class StrokeCIParams
{
    private double  delta_; ///< 補間曲線を算出する刻み
    
    public void setDelta(double delta)
    {
        delta_ = delta;
    }
    
    public double getDelta()
    {
        return delta_;
    }
}
