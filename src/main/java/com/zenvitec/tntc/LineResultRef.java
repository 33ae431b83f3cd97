/*
 * Reads one native line result through an int handle, giving counts and indexed access for bound
 * points, baseline points and stroke ids. The point getters write coordinates into a float array
 * supplied by the caller instead of returning a new one, so one array can serve every index.
 */
package com.zenvitec.tntc;

public class LineResultRef
{
    public LineResultRef(int lineResult)
    {
        _lineResult = lineResult;
    }
    
    /**
     * This class has no dispose, so the handle is never released from here, unlike in
     * LineResultList.
     */
    private int _lineResult;
    
    public int getBoundPtCount()
    {
        return _getBoundPtCount(_lineResult);
    }
    
    /**
     * Pair index with getBoundPtCount(); the point's coordinates land in xy.
     */
    public void getBoundPtAt(int index, float[] xy)
    {
        _getBoundPtAt(_lineResult, index, xy);
    }
    
    public int getBaselinePtCount()
    {
        return _getBaselinePtCount(_lineResult);
    }
    
    public void getBaselinePtAt(int index, float[] xy)
    {
        _getBaselinePtAt(_lineResult, index, xy);
    }

    public int getStrokeIdCount()
    {
        return _getStrokeIdCount(_lineResult);
    }
    
    public String getStrokeIdAt(int index)
    {
        return _getStrokeIdAt(_lineResult, index);
    }
    

    private native int      _getBoundPtCount(int lineResult);
    private native void     _getBoundPtAt(int lineResult, int index, float[] xy);
    private native int      _getBaselinePtCount(int lineResult);
    private native void     _getBaselinePtAt(int lineResult, int index, float[] xy);

    private native int      _getStrokeIdCount(int lineResult);
    private native String   _getStrokeIdAt(int lineResult, int index);


}
