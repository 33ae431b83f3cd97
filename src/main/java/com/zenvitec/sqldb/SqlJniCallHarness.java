/*
 * Loads the sqldbjni native library and runs its native initializer once, when the class loads.
 * Constructing an instance triggers that load.
 */
package com.zenvitec.sqldb;

/* package */ class SqlJniCallHarness {
	static {
		System.loadLibrary("sqldbjni");
		initialize_();
	}

	public SqlJniCallHarness() {
	}
	
	/* native */ static native void initialize_() throws RuntimeException;
}
