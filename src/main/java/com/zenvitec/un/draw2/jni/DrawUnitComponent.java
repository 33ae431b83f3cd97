package com.zenvitec.un.draw2.jni;

public final class DrawUnitComponent {
	public static final String moduleName = DrawUnitComponent.class.getSimpleName();
	
	static {
		// The library file name is derived from the simple class name, so renaming this class
		// changes which native library is loaded.
		System.loadLibrary(moduleName);
	}
	
	private DrawUnitComponent() {
	}
	
	/**
	 * Does nothing itself; calling it loads the native library through the static initializer.
	 */
	public static void use() {
	}

}
