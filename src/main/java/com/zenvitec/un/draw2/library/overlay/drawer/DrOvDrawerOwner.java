/*
 * Callback a drawer uses to report that its end() has completed.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

public interface DrOvDrawerOwner {
	public void receiveCompletionWithDrawer(DrOvDrawer drawer);
}
