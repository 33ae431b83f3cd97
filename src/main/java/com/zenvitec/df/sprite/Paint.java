package com.zenvitec.df.sprite;

/**
 * Common interface for painting operations.
 */
public interface Paint {

    /**
     * Fill in the given instance.
     *
     * <p>
     * Create one if a null reference is passed. Returns the paint described by some other means, or perhaps a static instance, if null is passed.
     * </p>
     *
     * @param out
     *            the out
     * @return the paint
     */
    android.graphics.Paint resolve(android.graphics.Paint out);

}
