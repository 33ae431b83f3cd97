/*
 * Carries an optional tap position with a focus request, plus a flag that says whether that
 * position should be used.
 */
package com.zenvitec.nt;

import android.graphics.PointF;

public class NtFocusOption {
    private PointF _tappos;
    private boolean _tapposAvailable;

    public boolean isTapPosAvailable() {
        return _tapposAvailable;
    }

    public PointF getTapPos() {
        // Callers should check isTapPosAvailable first; otherwise they get the placeholder (0,0).
        assert _tapposAvailable;
        return _tappos;
    }
    
    public NtFocusOption(){
        this.setTapPosUnavailable();
    }

    public void setTapPos(PointF pos) {
        _tapposAvailable = true;
        _tappos = pos;
    }
    
    public void setTapPosUnavailable() {
        _tapposAvailable = false;
        // Resetting to a fresh (0,0) point keeps getTapPos from returning null after construction.
        _tappos = new PointF(0,0);
    }
    
    
}
