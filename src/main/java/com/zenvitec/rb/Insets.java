/*
 * Mutable float margins for the four sides, with copying from another Insets and a reset to zero.
 * The constructor takes its arguments in the order top, left, bottom, right.
 */
package com.zenvitec.rb;

// ****************************************************************
//
// Insets
//
// ================================================================
final class Insets
{
    //--------
    public float top;
    public float left;
    public float bottom;
    public float right;

    public Insets()
    {
        this(0, 0, 0, 0);
    }
    public Insets(float top_,
                  float left_,
                  float bottom_,
                  float right_)
    {
        top = top_;
        left = left_;
        bottom = bottom_;
        right = right_;
    }
    public void set(Insets in_)
    {
        top = in_.top;
        left = in_.left;
        bottom = in_.bottom;
        right = in_.right;
    }
    public void reset()
    {
        top = left = bottom = right = 0;
    }
}
