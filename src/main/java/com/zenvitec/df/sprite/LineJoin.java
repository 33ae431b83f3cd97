/*
 * Maps each line-join constant to the Android Paint.Join of the same name, and back.
 */
package com.zenvitec.df.sprite;

public enum LineJoin {
    BEVEL {
        @Override
        android.graphics.Paint.Join toJoin() {
            return android.graphics.Paint.Join.BEVEL;
        }
    },
    MITER {
        @Override
        android.graphics.Paint.Join toJoin() {
            return android.graphics.Paint.Join.MITER;
        }
    },
    ROUND {
        @Override
        android.graphics.Paint.Join toJoin() {
            return android.graphics.Paint.Join.ROUND;
        }
    };

    abstract android.graphics.Paint.Join toJoin();

    static LineJoin valueOf(android.graphics.Paint.Join j) {
        // Any Paint.Join not listed falls back to BEVEL. A null argument throws
        // NullPointerException from the switch.
        switch (j) {
        case BEVEL: return BEVEL;
        case MITER: return MITER;
        case ROUND: return ROUND;
        default: return BEVEL;
        }
    }
}
