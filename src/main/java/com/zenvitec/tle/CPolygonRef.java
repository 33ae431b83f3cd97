/*
 * Wraps an int handle to a native polygon. Every call passes that handle back to JNI to read the
 * vertex count or one vertex's coordinates. The constructor is package-private, so instances come
 * from package code or from native code such as TextLineRef.getBoundRef.
 */
package com.zenvitec.tle;

public class CPolygonRef {
	private int _pCPolygon ;
	// method <<//////////////////////////////////////////////////////////////////////////
	CPolygonRef(int pCPolygon){
		_pCPolygon = pCPolygon ;
	}
	// method >>/////////////////////////////////////////////////////////////////////////
	
	// method <<//////////////////////////////////////////////////////////////////////////
	public int getVertexNum(){
		return _getVertexNum(_pCPolygon) ;
	}
	private native int _getVertexNum(int _pCPolygon) ;
	// method >>/////////////////////////////////////////////////////////////////////////

	// method <<//////////////////////////////////////////////////////////////////////////
	public void getVertex(int index, float[] xy){
		_getVertex(_pCPolygon, index, xy) ;
	}
	private native void _getVertex(int _pCPolygon, int index, float[] xy) ;
	// method >>/////////////////////////////////////////////////////////////////////////
}
