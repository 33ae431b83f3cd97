/*
 * Maps each line-cap constant to the Android Paint.Cap of the same name, and back.
 */
package com.zenvitec.df.sprite;

public enum LineCap {
    BUTT {
        @Override
        android.graphics.Paint.Cap toCap() {
            return android.graphics.Paint.Cap.BUTT;
        }
    },
    ROUND {
        @Override
        android.graphics.Paint.Cap toCap() {
            return android.graphics.Paint.Cap.ROUND;
        }
    },
    SQUARE {
        @Override
        android.graphics.Paint.Cap toCap() {
            return android.graphics.Paint.Cap.SQUARE;
        }
    };

    abstract android.graphics.Paint.Cap toCap();

    static LineCap valueOf(android.graphics.Paint.Cap c) {
        // Any Paint.Cap not listed falls back to BUTT. A null argument throws NullPointerException
        // from the switch.
        switch (c) {
        case BUTT: return BUTT;
        case ROUND: return ROUND;
        case SQUARE: return SQUARE;
        default: return BUTT;
        }
    }
}
