package com.zenvitec.nt;

import com.zenvitec.ct.CtObjectListener;

/**
 * A NtController is an object that responds to user interaction.
 * 
 */
public interface INtController {
    /**
     * @return The assigned event listener
     */
    public CtObjectListener getObjectListener();
}
