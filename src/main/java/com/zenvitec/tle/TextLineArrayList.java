/*
 * Wraps an int handle to the native list of extracted text lines. Count and element access go
 * through JNI, and dispose releases the native list.
 */
package com.zenvitec.tle;

public class TextLineArrayList {
	/**
	 * Stays 0 until the package-private constructor, typically called from native getResult,
	 * stores the handle.
	 */
	private int _pTextLineArrayList = 0 ;
	// method << ///////////////////////////////////////////////////////////////////////
	TextLineArrayList(int pTextLineArrayList){
		_pTextLineArrayList = pTextLineArrayList ;
	}
	// method >> //////////////////////////////////////////////////////////////////////
	
	
	// method << ///////////////////////////////////////////////////////////////////////
	public void dispose(){
		// Passes the handle to native code to free the list; the Java object holds nothing else to
		// release.
		_dispose(_pTextLineArrayList) ;
	}
	private native void _dispose(int _pTextLineArrayList) ;
	// method >> //////////////////////////////////////////////////////////////////////
	
	// method << ///////////////////////////////////////////////////////////////////////
	public int getCount(){
		return _getCount(_pTextLineArrayList) ;
	}
	private native int _getCount(int _pTextLineArrayList) ;	
	// method >> //////////////////////////////////////////////////////////////////////
	
	// method << ///////////////////////////////////////////////////////////////////////
	public TextLineRef getRefAt(int index){
		// Native code builds the returned TextLineRef around a handle into this list.
		return _getRefAt(_pTextLineArrayList, index) ;
	}
	private native TextLineRef _getRefAt(int pTextLineArrayList, int index) ;	
	// method >> //////////////////////////////////////////////////////////////////////
		
		
}
