/*
 * Kinds of overlay layer, as reported by DrOvLayer.type().
 */
package com.zenvitec.un.draw2.library.overlay;

////////////////////////////////////////////////////////////////
// DrOvLayerの種別
//
public enum DrOvLayerType {
	DRAWER,
	EFFECT,
	GRAPHICS,
	POINTER,
	RUBBER_BAND,
	MASK
}
