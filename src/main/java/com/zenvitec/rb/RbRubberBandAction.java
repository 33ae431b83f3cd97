/*
 * Result record of one rubber-band interaction: an action kind, an Activity, five float deltas,
 * and a center and a scale point. Code outside reads it through the public getters, and the
 * package or subclasses fill it through the protected setters. It starts as REACTED with Activity
 * NONE, every float at zero and both points at (0,0).
 */
package com.zenvitec.rb;

import android.graphics.PointF;

// ****************************************************************
//
// RbRubberBandAction
//
// ================================================================
public class RbRubberBandAction
{
    //--------
    private RbConstants.ActionType   m_type;
    private RbConstants.Activity     m_activity;
    private float       m_dx;
    private float       m_dy;
    private float       m_dw;
    private float       m_dh;
    private float       m_da;
    private PointF      m_center;
    private PointF      m_scale;

    //---------
    public RbConstants.ActionType  type()        { return m_type; }
    public RbConstants.Activity    activity()    { return m_activity; }

    public float     dx()        { return m_dx; }
    public float     dy()        { return m_dy; }
    public float     dw()        { return m_dw; }
    public float     dh()        { return m_dh; }
    public float     da()        { return m_da; }

    /**
     * These return the record's own PointF objects rather than copies.
     */
    public PointF  center()    { return m_center; }
    public PointF  scale()     { return m_scale; }

    //--------
    public RbRubberBandAction()
    {
        m_type     = RbConstants.ActionType.REACTED;
        m_activity = RbConstants.Activity.NONE;
        m_center   = new PointF();
        m_scale    = new PointF();
    }

    //--------
    protected void setType    (RbConstants.ActionType  type_     ) { m_type     = type_; }
    protected void setActivity(RbConstants.Activity    activity_ ) { m_activity = activity_; }
    protected void setDx    (float dx_ ) { m_dx = dx_; }
    protected void setDy    (float dy_ ) { m_dy = dy_; }
    protected void setDw    (float dw_ ) { m_dw = dw_; }
    protected void setDh    (float dh_ ) { m_dh = dh_; }
    protected void setDa    (float da_ ) { m_da = da_; }

    /**
     * The coordinates are copied into points this record owns, so the caller's PointF can be
     * reused afterwards.
     */
    protected void setCenter    (PointF xy_ ) { m_center.set(xy_); }
    protected void setScale     (PointF xy_ ) { m_scale.set(xy_); }

}
