package com.zenvitec.nt.cabinet;

import java.util.ArrayList;
import java.util.List;

/**
 * Note cabinet の クリップボードです。<br>
 * アプリ内でしか共有されません。<br>
 * ctrl+x, v 、ctrl+c, v に相当します。<br>
 * 
 */
public class NtCabinetClipboard {

    public static final int Type_None       = 0;
    public static final int Type_Folder     = 1;
    public static final int Type_Note       = 2;

    public static final int Mode_Copy       = 1;
    public static final int Mode_Move       = 2;

    public static class Data{
        public int _type;
        public int _mode;
        public List<String> _objectIDs;
        public String _driveID;
        public String _absPath;
    }

    public static boolean hasData()
    {
        // getData returns the object even when it holds nothing, so callers check this first.
        return (_data!=null && _data._type != Type_None);
    }

    public static void setData(int type, int mode, String objectID, String absPath, String driveID)
    {
        ArrayList<String> objectIDs = new ArrayList<String>();
        objectIDs.add(objectID);
        setData(type, mode, objectIDs, absPath, driveID);
    }

    public static void setData(int type, int mode, List<String> objectIDs, String absPath, String driveID)
    {
        _data._type = type;
        _data._mode = mode;
        // Stores the caller's list itself rather than a copy, so later changes by the caller show
        // through.
        _data._objectIDs = objectIDs;
        _data._absPath = absPath;
        _data._driveID = driveID;
    }

    public static Data getData()
    {
        return _data;
    }

    public static void clearData()
    {
        if(_data != null)
        {
            // Only the type is reset, so the old IDs and paths remain but hasData reports false.
            _data._type = Type_None;
        }
    }

    static private Data _data;
    /**
     * Creates the object up front, so _data is never null when setData writes to it.
     */
    static
    {
        _data = new Data();
        _data._type = Type_None;
    }
}
