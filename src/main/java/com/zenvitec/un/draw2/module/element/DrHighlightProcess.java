/*
 * Lists the highlight steps DrHighlightContext records; NONE is set at creation and on destroy.
 */
package com.zenvitec.un.draw2.module.element;

public enum DrHighlightProcess
{
    NONE,
    ADD,
    REMOVE,
    REPAINT,
    EDIT,
}
