package com.zenvitec.df.sprite;

import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.Shader;

/**
 * Paints with a linear gradient.
 */
public class PaintLinearGradient implements Paint {

	/** The start. */
    private PointF start;

	/** The end. */
    private PointF end;

	/** The positions. */
    private float[] positions;

	/** The colors. */
    private int[] colors;

    /**
     * Gets the start.
     *
     * @return the start
     */
    public PointF getStart() {
        return start;
    }

    /**
     * Sets the start.
     *
     * @param start the start to set
     */
    public void setStart(PointF start) {
        this.start = start;
    }

    /**
     * Gets the end.
     *
     * @return the end
     */
    public PointF getEnd() {
        return end;
    }

    /**
     * Sets the end.
     *
     * @param end the end to set
     */
    public void setEnd(PointF end) {
        this.end = end;
    }

    /**
     * Adds the stop.
     *
     * @param pos the pos
     * @param color the color
     * @param alpha the alpha
     */
    public void addStop(float pos, int color, float alpha) {
        addStop(pos, compositeColor(color, alpha));
    }

    /**
     * Adds the stop.
     *
     * @param pos the pos
     * @param color the color
     */
    private void addStop(float pos, int color) {
        // Positions and colors grow together so that each index is one stop; stops must be added
        // in increasing position order.
        positions = appendFloatArray(positions, pos);
        colors = appendIntArray(colors, color);
    }

    /**
     * Composite color.
     *
     * @param color the color
     * @param alpha the alpha
     * @return the int
     */
    private static int compositeColor(int color, float alpha) {
        // Alpha 0..1 is scaled to 0..255 and replaces the color's own alpha byte, e.g. 0.5 gives
        // 127, 0x7F.
        int a = (int) (255.0f * alpha);
        return (a << 24) | (0xffffff & color);
    }

    /**
     * Append float array.
     *
     * @param a the a
     * @param v the v
     * @return the float[]
     */
    private static float[] appendFloatArray(float[] a, float v) {
        // A null array is treated as empty, so the first stop creates the array.
        int n = a != null ? a.length : 0;
        float[] b = new float[n + 1];
        for (int i = 0; i < n; i++) {
            b[i] = a[i];
        }
        b[n] = v;
        return b;
    }

    /**
     * Append int array.
     *
     * @param a the a
     * @param v the v
     * @return the int[]
     */
    private static int[] appendIntArray(int[] a, int v) {
        int n = a != null ? a.length : 0;
		int[] b = new int[n + 1];
		for (int i = 0; i < n; i++) {
			b[i] = a[i];
		}
		b[n] = v;
		return b;
	}

	/**
	 * {@inheritDoc}
	 */
	public android.graphics.Paint resolve(android.graphics.Paint result) {
        if (result == null) {
            result = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        }
        // start, end and at least two stops must be set before this is called; points beyond the
        // ends take the end colors.
        result.setShader(new LinearGradient(start.x, start.y, end.x, end.y,
                colors, positions, Shader.TileMode.CLAMP));
        return result;
	}

}
