/*
 * Default drag callbacks: start and move pass the source position through, and stop returns true
 * when the target is valid or a valid source differs from it.
 */
package com.zenvitec.ui.cabinet;

public class SimpleDragListener {
	public int onStartDrag(int positionFrom) {
		return positionFrom;
	}

	public int onDuringDrag(int positionFrom, int positionTo, int x, int y) {
		return positionFrom;
	}

	public boolean onStopDrag(int positionFrom, int positionTo, int x, int y) {
		return (positionFrom != positionTo && positionFrom >= 0) || positionTo >= 0;
	}
}
