package com.zenvitec.un.draw2.unit.proxy;

public enum DrUnExternalInteractionType {
    /**
     * Touches are accepted but passed to no mode.
     */
    NONE,   // Nothing
    DRAW,   // Draw interaction
    /**
     * Touches go to the eraser mode.
     */
    ERASE   // Eraser interaction
}
