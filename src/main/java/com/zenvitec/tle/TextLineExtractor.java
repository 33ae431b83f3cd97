/*
 * JNI front for the native text-line extractor. The static block loads the native library when the
 * class initializes, and getInstance hands out one lazily created instance. Stroke points go in
 * through addStrokePoint, extractTextLine runs the extraction, and getResult returns a
 * TextLineArrayList wrapping the native result. The Java object holds no state beyond the
 * singleton; native int codes are turned into ProcessingStatus values by fromInt.
 */
package com.zenvitec.tle;

import android.graphics.PointF;

import java.util.List;

// 認識結果からステートを取得し、上位に返す。
public class TextLineExtractor {
	// member変数 <<////////////////////////////////////////////////////////
	private static TextLineExtractor _instance = null ;
	// member変数 >>///////////////////////////////////////////////////////
	
	// method <<//////////////////////////////////////////////////////
	static{
		// If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("TextLineExtractorComponent");		
	}
	public native void create();
	private TextLineExtractor(){}
	public static TextLineExtractor getInstance(){
		// Created on the first call; the constructor is private, so this is the only way to get an
		// instance.
		if(_instance == null){
			_instance = new TextLineExtractor();
		}
		return _instance ;
	}
	public native void close();
	// method >>/////////////////////////////////////////////////////	
	
	public ProcessingStatus attachDictionary(String[] dictFilePaths){
		// Any native code outside 0 to 4 comes back as Other.
		int ret = _attachDictionary(dictFilePaths) ;
		return ProcessingStatus.fromInt(ret) ;
	}
	private native int _attachDictionary(String[] dictFilePaths) ;

	
	// method <<//////////////////////////////////////////////////////
	public ProcessingStatus addStrokePoint(String strokeId, List<PointF> points){
		// Each call passes one stroke's id and point list to native code.
		int ret = _addStrokePoint(strokeId, points) ;
		return ProcessingStatus.fromInt(ret) ;		
	}
	private native int _addStrokePoint(String strokeId, List<PointF> points) ;
	// method >>/////////////////////////////////////////////////////

	// method <<//////////////////////////////////////////////////////
	public ProcessingStatus extractTextLine(){
		int ret = _extractTextLine() ;
		return ProcessingStatus.fromInt(ret) ;
	}
	private native int _extractTextLine() ;
	// method >>/////////////////////////////////////////////////////
	
	// method <<//////////////////////////////////////////////////////
	public native TextLineArrayList getResult();
	// method >>/////////////////////////////////////////////////////
	
	// method <<//////////////////////////////////////////////////////
	public native void setLineCoef(final float coef);
	// method >>/////////////////////////////////////////////////////	
}
