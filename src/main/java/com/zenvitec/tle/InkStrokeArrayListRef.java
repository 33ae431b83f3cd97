/*
 * Wraps an int handle to a native list of ink strokes. getCount and getRefAt pass the handle to
 * JNI, and native code builds each InkStrokeRef it returns.
 */
package com.zenvitec.tle;

public class InkStrokeArrayListRef {
	private int _pInkStrokeArrayList ;
	// method <<//////////////////////////////////////////////////////////////////////////
	InkStrokeArrayListRef(int pInkStrokeArrayList){
		_pInkStrokeArrayList = pInkStrokeArrayList;
	}
	// method >>/////////////////////////////////////////////////////////////////////////
	
	// method <<//////////////////////////////////////////////////////////////////////////
	public int getCount(){
		return _getCount(_pInkStrokeArrayList) ;
	}
	private native int _getCount(int pInkStrokeArrayList) ;
	// method >>/////////////////////////////////////////////////////////////////////////
	
	// method <<//////////////////////////////////////////////////////////////////////////
	public InkStrokeRef getRefAt(int index){
		return _getRefAt(_pInkStrokeArrayList, index) ;
	}
	private native InkStrokeRef _getRefAt(int pInkStrokeArrayList, int index) ;
	// method >>/////////////////////////////////////////////////////////////////////////
}
