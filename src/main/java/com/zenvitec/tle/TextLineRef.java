/*
 * Wraps an int handle to one native text line. Its strokes and bounding polygon come back as
 * handle wrappers that native code creates.
 */
package com.zenvitec.tle;

public class TextLineRef {
	/**
	 * Stays 0 until the package-private constructor stores the handle from native code.
	 */
	private int _pTextLine = 0 ;
	// method <<//////////////////////////////////////////////////////////////////////////
	TextLineRef(int pTextLine){
		_pTextLine = pTextLine;
	}
	
	public InkStrokeArrayListRef getStrokesRef(){
		return _getStrokesRef(_pTextLine) ;
	}
	private native InkStrokeArrayListRef _getStrokesRef(int pTextLine) ;
	// method >>/////////////////////////////////////////////////////////////////////////

	// method <<//////////////////////////////////////////////////////////////////////////
	public CPolygonRef getBoundRef(){
		return _getBoundRef(_pTextLine) ;
	}
	private native CPolygonRef _getBoundRef(int pTextLine) ;	
	// method >>/////////////////////////////////////////////////////////////////////////
}
