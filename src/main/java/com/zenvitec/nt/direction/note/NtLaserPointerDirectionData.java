/*
 * Wraps a HashMap-based laser pointer direction, tagged "!type" "laserpointerdirection" with
 * "!version" 1, that stores one payload map under the key "d". newDirectionData builds the tagged
 * map. setLaserPointerData writes the payload into the same map the base class received, and
 * laserPointerData reads it back.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;

public class NtLaserPointerDirectionData extends NsDirectionData {

    static final String MMJNT_MODELTYPE_LASERPOINTERDIRECTION = "laserpointerdirection";
    static final int MMJNT_MODELPROPVALUE_LASERPOINTERDIRECTION_VERSION_LATEST = 1;
    static final String MMJNT_MODELPROP_LASERPOINTERDIRECTION_DATA = "d";
   

    private HashMap<String, Object> _direction;

    public NtLaserPointerDirectionData(Object direction) {
        super(direction);
        // Unchecked cast: a direction that is not a HashMap throws ClassCastException here, and a
        // null direction makes the later put and get calls fail.
        _direction = (HashMap<String, Object>)direction;
    }
    
    //Method for creating laserPointerData
    public static HashMap<String, Object> createLaserPointerData() { 
        // Returns an empty map that callers fill and pass to setLaserPointerData.
        return new HashMap<String,Object>();
    }
    
    public static NtLaserPointerDirectionData newDirectionData() {
        HashMap<String,Object> directionDict = new HashMap<String,Object>();

        directionDict.put("!type", NtLaserPointerDirectionData.MMJNT_MODELTYPE_LASERPOINTERDIRECTION);
        directionDict.put("!version", NtLaserPointerDirectionData.MMJNT_MODELPROPVALUE_LASERPOINTERDIRECTION_VERSION_LATEST);

        return new NtLaserPointerDirectionData(directionDict);
    }

    public void setLaserPointerData (HashMap<String,Object> data) {
        // Replaces any earlier payload, since "d" holds a single map.
        _direction.put(MMJNT_MODELPROP_LASERPOINTERDIRECTION_DATA, data);
    }
    
    //Argument is the direction to be checked
    public static boolean isTargetDirection(Object direction) {
        return (NsDirectionData.isDictionaryDirection(direction, NtLaserPointerDirectionData.MMJNT_MODELTYPE_LASERPOINTERDIRECTION));
    }
    
    //Return direction["d"]
    public HashMap<String,Object> laserPointerData() {
        // Null when no payload has been set.
        return (HashMap<String,Object>)_direction.get(MMJNT_MODELPROP_LASERPOINTERDIRECTION_DATA);
    }
}
