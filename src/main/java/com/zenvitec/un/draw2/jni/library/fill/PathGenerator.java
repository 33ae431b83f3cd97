/*
 * Gives subclasses and this package two native routines over float-array polygons; the static
 * block loads the native library before either can be called.
 */
package com.zenvitec.un.draw2.jni.library.fill;

import com.zenvitec.un.draw2.jni.DrawUnitComponent;

public class PathGenerator {
	
	static {
		DrawUnitComponent.use();
	}
	
	protected PathGenerator() {}
	
	protected static native float[] native_merge(final float[] _polygon1, final float[] _polygon2, boolean isAbsorbingEdgeOptical);
	
	protected static native float[] native_simplify(final float[] polygon);
}
