/*
 * Draws a fountain-pen stroke from an IHandwriteStroke given at draw time rather than from the
 * held point list. A Q2bInterpolator and a FountainFactory are set up to share the same Bezier
 * point and pen attribute lists. draw copies fountain properties from the style into the factory,
 * solves the curve from the stroke's points, segment types and pen attributes, then builds and
 * fills the outline path.
 */
package com.zenvitec.mazecclient.strokedraw;

import android.graphics.Paint;

import com.zenvitec.ci.FountainFactory;
import com.zenvitec.ci.Q2bInterpolator;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.mazecclient.stroke.IFountainProperties;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;

import java.util.ArrayList;

public class StrokeDrawFountain extends StrokeDraw{
	/**
	 * Default coupling distances, given to the factory once in the constructor.
	 */
	private static final double FOUNTAIN_STRONG_COUPLING_DISTANCE_DEFAULT = 5;
	private static final double FOUNTAIN_WEEK_COUPLING_DISTANCE_DEFAULT = 20;
	
    private Q2bInterpolator _q2bInterpolator;
    private FountainFactory _fountainFactory;

    public StrokeDrawFountain(IStrokeStyle strokeStyle){
        // Keeps the caller's style object itself; gradation completion in setGradationParams reads
        // it.
        strokeStyle_ = strokeStyle;

        _q2bInterpolator = new Q2bInterpolator();
        _q2bInterpolator.bezierPoints = new ArrayList<>();
        _q2bInterpolator.penAttrArray = new ArrayList<>();

        _fountainFactory = new FountainFactory();
        // The factory is given the interpolator's list objects, so both refer to the same Bezier
        // points and pen attributes.
        _fountainFactory.bezierPoints = _q2bInterpolator.bezierPoints;
        _fountainFactory.penAttrArray = _q2bInterpolator.penAttrArray;

        _fountainFactory.strongCouplingDistance = FOUNTAIN_STRONG_COUPLING_DISTANCE_DEFAULT;
        _fountainFactory.weakCouplingDistance = FOUNTAIN_WEEK_COUPLING_DISTANCE_DEFAULT;
    }

    public void draw(Context ctx, IHandwriteStroke stroke){
        // A stroke with no points draws nothing; otherwise properties are copied, the curve solved
        // and only then the path built, and a null path is skipped.
        if(stroke.getCountOfPoints() > 0){
            attachHwStroke();
            solveCurve(stroke);
            final Path path = updateFountain();
            if(path != null){
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // When gradation is set, a shader on a filled paint replaces the line color.
                if (gradationParams_ != null) {
                    paint.setStyle(Paint.Style.FILL);
                    gradationParams_.applyDrawAttribute(paint);
                } else {
                    applyDrawAttribute(paint);
                }
                ctx.getCanvas().drawPath(path.resolve(), paint);
            }
        }
    }

    private void attachHwStroke(){
        IFountainProperties fp = strokeStyle_.getFountainProperties();
        // With no fountain properties the factory keeps whatever values it already holds from a
        // previous draw or its own defaults.
        if(fp != null){
            // A zero trans is skipped to avoid dividing by zero and leaves the previous value; for
            // example, trans 4 gives a fatness of 0.25.
            if(fp.getTrans() != 0){
                _fountainFactory.highDensityFatness = 1.0 / fp.getTrans();
            }
            _fountainFactory.mu = fp.getBeginStay();
            _fountainFactory.mu0 = fp.getBeginRun();
            
            _fountainFactory.nu = fp.getTailStay();
            _fountainFactory.nu0 = fp.getTailRun();
            
            _fountainFactory.omega = fp.getEndStay();
            _fountainFactory.omega0 = fp.getEndRun();


            _fountainFactory.muRate = fp.getBeginStayRate();
            _fountainFactory.muDelta = fp.getBeginStayDelta();
            
            _fountainFactory.mu0Rate = fp.getBeginRunRate();
            _fountainFactory.mu0Delta = fp.getBeginRunDelta();

            _fountainFactory.nuRate = fp.getTailStayRate();
            _fountainFactory.nuDelta = fp.getTailStayDelta();
            
            _fountainFactory.nu0Rate = fp.getTailRunRate();
            _fountainFactory.nu0Delta = fp.getTailRunDelta();
            
            
            _fountainFactory.omegaRate = fp.getEndStayRate();
            _fountainFactory.omegaDelta = fp.getEndStayDelta();
            _fountainFactory.omega0Rate = fp.getEndRunRate();
            _fountainFactory.omega0Delta = fp.getEndRunDelta();
        }
    }
    
    private void solveCurve(IHandwriteStroke stroke){
        _q2bInterpolator.segmentAttr = stroke.getSegmentAttr();
        _q2bInterpolator.reducedPoints = stroke.getPoints();
        _q2bInterpolator.penAttr = stroke.getPenAttr();
        
        _q2bInterpolator.solve();
    }

    private Path updateFountain(){
        // The width is copied on every draw, so setLineWidth applies to the next one; reset and
        // createPath then rebuild the outline, which may be null.
        _fountainFactory.penWidth = lineWidth_;
        _fountainFactory.reset();
        Path path = _fountainFactory.createPath();
        if(path != null) {
            path.resolve();
        }
        
        return path;
    }
    
    @Override
    protected void applyDrawAttribute(Paint paint) {
        super.applyDrawAttribute(paint);
        
        int lineColor = strokeStyle_.getLineColor();

        // The outline is filled in the line color; the base stroke settings stay on the paint.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(lineColor);
    }
}
