/*
 * Immutable solid-colour Paint whose resolve fills an Android paint. The shared WHITE and BLACK
 * instances can be reused because their colour field is final.
 */
package com.zenvitec.df.sprite;

/**
 * Paints with a single colour.
 */
public class PaintSolid implements Paint {

    /** Opaque white. */
    public static final PaintSolid WHITE = new PaintSolid(0xffffffff);

    /** Opaque black. */
    public static final PaintSolid BLACK = new PaintSolid(0xff000000);

    /** The colour, as ARGB. */
    private final int color;

    /**
     * Instantiates a new paint.
     *
     * @param argb the colour
     */
    public PaintSolid(int argb) {
        this.color = argb;
    }

    /**
     * Gets the colour.
     *
     * @return the colour, as ARGB
     */
    public int getColor() {
        return color;
    }

    /**
     * {@inheritDoc}
     *
     */
    public android.graphics.Paint resolve(android.graphics.Paint result) {
        // When no paint is passed in, a new anti-aliased one is made. A paint that is passed in is
        // changed in place and returned with its other settings kept.
        if (result == null) {
            result = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        }
        // A shader left by an earlier gradient would hide the colour.
        result.setShader(null);
        result.setColor(color);
        return result;
    }

}
