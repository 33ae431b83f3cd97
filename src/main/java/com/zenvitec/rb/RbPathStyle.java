/*
 * Line and fill settings for the rubber-band outline, which applyToGraphics pushes into a Graphics
 * scaled by a factor. The defaults are a dashed line with butt caps in the UI's rubber-band color,
 * an alpha taken from that color and no fill.
 */
package com.zenvitec.rb;

import android.graphics.Color;

import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.ui.UIUtils;

// ****************************************************************
//
// RbPathStyle
//
// ================================================================
public class RbPathStyle
{
    //--------
    private float     _lineWidth;
    private float[]   _lineDash;
    private LineCap   _lineCap;
    private int       _lineColor;
    private float     _lineAlpha;
    /**
     * A null fill color means applyToGraphics sets no fill at all.
     */
    private Integer      _fillColor;
    private float     _fillAlpha;

    //--------
    public float     lineWidth    ()			{ return _lineWidth; }
    public void      setLineWidth   (float value_)   { _lineWidth = value_; }

    public LineCap   lineCap      ()			{ return _lineCap; }
    public void      setLineCap   (LineCap value_)        { _lineCap = value_; }

    public int       lineColor    ()			{ return _lineColor; }
    public void      setLineColor   (int  value_)   { _lineColor = value_; }

    public float     lineAlpha    ()			{ return _lineAlpha; }
    public void      setLineAlpha   (float    value_)   { _lineAlpha = value_; }

    public float[]   lineDash     ()			{ return _lineDash; }
    public void      setLineDash   (float[]  value_)   { _lineDash = value_; }

    public Integer      fillColor   ()			{ return _fillColor; }
    public void      setFillColor   (Integer  value_)   { _fillColor = value_; }

    public float     fillAlpha   ()			{ return _fillAlpha; }
    public void      setFillAlpha   (float    value_)   { _fillAlpha = value_; }

    //--------
    public RbPathStyle()
    {
        _lineWidth = 4.285714F;
        _lineCap = LineCap.BUTT;
        _lineDash = new float[]{ 8.571428F, 5.714286F };
        _lineColor = UIUtils.rubberBandFrameLineColor();
        // The alpha byte of the color is turned into 0 to 1; for example, 255 gives 1.0 and 128
        // gives about 0.502.
        _lineAlpha = Color.alpha(_lineColor) / 255f;
        _fillColor = null;
        _fillAlpha = 0f;
    }

    //--------
    public void applyToGraphics( Graphics cg_, float scale_ )
    {
        // Width and dash lengths are multiplied by the scale. At scale 2, the width becomes
        // 8.571428 and the dash becomes about 17.14 on, 11.43 off.
        cg_.setLineWidth( _lineWidth * scale_ );
        cg_.setLineCap( _lineCap );
        // At exactly 1 the stored array is passed as it is. Any other scale gets a scaled copy, so
        // the stored pattern never changes.
        if( scale_ == 1 ){
            cg_.setLineDash( _lineDash );
        }
        else
        {
            float[] tmpLineDash = new float[_lineDash.length];
            for( int i = 0; i < _lineDash.length; i++ )
            {
                tmpLineDash[i] = _lineDash[i] * scale_;
            }
            cg_.setLineDash( tmpLineDash );
        }
        cg_.setLinePaint( new PaintSolid( _lineColor ));
        cg_.setLineAlpha( _lineAlpha );
        // With no fill color, whatever fill paint and alpha cg_ already had stay in effect.
        if( _fillColor != null ) {
            cg_.setFillPaint( new PaintSolid( _fillColor ));
            cg_.setFillAlpha( _fillAlpha );
        }
    }
};
