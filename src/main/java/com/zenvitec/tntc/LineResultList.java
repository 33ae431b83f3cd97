/*
 * Wraps a native list of line results held as an int handle, handing out LineResultRef entries by
 * index; dispose releases the list and zeroes the handle.
 */
package com.zenvitec.tntc;

public class LineResultList 
{
    public LineResultList(int lineResultList)
    {
        _lineResultList = lineResultList;
    }
    
    /**
     * Once disposed, the handle is 0, and any later call passes 0 on to the native side.
     */
    public void dispose()
    {
        _dispose( _lineResultList );
        _lineResultList = 0;
    }
    
    private int _lineResultList;
    
    public int getLineResultCount()
    {
        return _getLineResultCount( _lineResultList );
    }
    
    public LineResultRef getLineResultRefAt(int index)
    {
        return  _getLineResultRefAt(_lineResultList, index);
    }
    
    private native void             _dispose(int lineResultList);
    private native int              _getLineResultCount(int lineResultList);
    private native LineResultRef    _getLineResultRefAt(int lineResultList, int index);
}
