package com.zenvitec.df.sprite;

/**
 * Paint as Android Paint interface.  Ignores the out parameter.
 */
public class PaintAndroid implements Paint {

    /** The paint. */
    private android.graphics.Paint paint;

    /**
     * Instantiates a new paint.
     *
     * @param p the p
     */
    public PaintAndroid(android.graphics.Paint p) {
        // The paint is kept by reference, so later changes to it show through.
        this.paint = p;
    }

    /**
     * Gets the paint.
     *
     * @return the paint
     */
    public android.graphics.Paint getPaint() {
        return paint;
    }

    /**
     * Sets the paint.
     *
     * @param paint the paint to set
     */
    public void setPaint(android.graphics.Paint paint) {
        this.paint = paint;
    }

    /**
     * {@inheritDoc}
     *
     */
    public android.graphics.Paint resolve(android.graphics.Paint out) {
        // Always returns the wrapped paint, or null if none is set; out is never filled.
        return paint;
    }

}
