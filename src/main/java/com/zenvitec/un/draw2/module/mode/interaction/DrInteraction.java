package com.zenvitec.un.draw2.module.mode.interaction;

import com.zenvitec.un.draw2.library.overlay.DrOvTouch;

/**
 * A touch-driven mode of the drawing view; handleTouch receives each touch phase in turn.
 */
public interface DrInteraction {

    /**
     * Public Types
     */
    public enum Type {
        SIMPLE_DRAW,        // simple draw
        REDUCIBLE_DRAW,     // reducible draw
        CALLIGRAPHIC_DRAW,  // calligraphic pen draw
        FOUNTAIN_DRAW,      // fountain pen draw
        ERASE,              // erase
        LASSO,              // lasso
        LONG_PRESS,         // long press
        EDIT

    };

    /**
     * Public
     */
    public DrInteraction.Type type();
    public void handleTouch(DrOvTouch touch);
    /**
     * Releases what the interaction holds; an implementation may put off the actual teardown.
     */
    public void destroy();
    public boolean isActive();
    public void setIsActive(boolean active);
}
