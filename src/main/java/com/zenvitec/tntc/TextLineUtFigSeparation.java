/*
 * Separates ink strokes into those forming text lines and those that do not, using a native
 * library loaded once for the class. Calls go in order: construct, addStrokePoint per stroke,
 * classify, getResult, then dispose. Each handle is zeroed once its native object is consumed, so
 * calls made out of order pass 0.
 */
package com.zenvitec.tntc;

import android.graphics.PointF;

import java.util.List;

 // 문자/비문자 분리(textline 구성 / 미구성 분리)
 
public class TextLineUtFigSeparation
{
    static {
        System.loadLibrary("TextNoTextClassifyComponent");
    }

    public TextLineUtFigSeparation()
    {
        _init();
    }
    
    public void dispose()
    {
        _dispose(_textNoTextClassify, _inkPage);
        _textNoTextClassify = 0;
        _inkPage            = 0;
    }
    
    /**
     * Only works before classify, since classify sets the page handle to 0.
     */
    public void addStrokePoint(String strokeId, List<PointF> ptList)
    {
        _addStrokePoint(_inkPage, strokeId, ptList);
    }
    
    public void classify()
    {
        _classify(_textNoTextClassify, _inkPage);
        // _classifyでinkPageがclosedになるため
        _inkPage = 0;
    }
    
    public LineResultList getResult()
    {
        // The returned list is released by its own dispose; zeroing this handle means a later
        // dispose here passes 0 for the classifier.
        LineResultList ret = _getResult(_textNoTextClassify);
        _textNoTextClassify = 0;
        return ret;
    }
    
    private int _textNoTextClassify;
    private int _inkPage;
    
    private native void             _init();
    private native void             _dispose(int textNoTextClassify, int inkPage);

    private native void             _addStrokePoint(int inkPage, String strokeId, List<PointF> ptList );
    private native void             _classify(int textNoTextClassify, int inkPage);
    private native LineResultList   _getResult(int textNoTextClassify);

}
