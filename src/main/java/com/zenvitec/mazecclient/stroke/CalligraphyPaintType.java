/*
 * Numbers the three calligraphy paint modes with fixed 16-bit codes 0, 1 and 2 so a mode can be
 * stored as a number and looked up again.
 */
package com.zenvitec.mazecclient.stroke;

/// キャリグラフィのペイント方式.
public enum CalligraphyPaintType {

    DEFAULT((short)0),

    GRADATION((short)1),

    CUBIC((short)2);

    private short v;

    private CalligraphyPaintType(short v) {
        this.v = v;
    }

    public short getInt16Value() {
        return this.v;
    }

    /**
     * Returns null for any code other than 0, 1 or 2.
     */
    public static CalligraphyPaintType valueOf(short v) {
        for (CalligraphyPaintType type : values()) {
            if (type.getInt16Value() == v) {
                return type;
            }
        }
        return null;
    }

}
