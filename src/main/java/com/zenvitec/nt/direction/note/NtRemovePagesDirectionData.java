package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map-based direction that holds only the list of page IDs to remove, under "pil".
 */
public class NtRemovePagesDirectionData extends NsDirectionData {

    final static private String MMJNT_MODELTYPE_REMOVEPAGESDIRECTION = "removepagesdirection";
    final static private int MMJNT_MODELPROPVALUE_REMOVEPAGESDIRECTION_VERSION_LATEST = 1;
    final static private String MMJNT_MODELPROP_REMOVEPAGESDIRECTION_PAGE_ID_LIST = "pil";

    public NtRemovePagesDirectionData(Map<String, Object> direction) {
        super(direction);
    }

    //Create a new instance of the DirectionData
    static public NtRemovePagesDirectionData newDirectionDataWithModelManager(IModelManager modelManager) {

        Map<String,Object> directionDict = new HashMap<String, Object>();

        directionDict.put("!type", MMJNT_MODELTYPE_REMOVEPAGESDIRECTION);
        directionDict.put("!version", MMJNT_MODELPROPVALUE_REMOVEPAGESDIRECTION_VERSION_LATEST);

        return new NtRemovePagesDirectionData(directionDict);
    }

    //Check the type of direction
    //Since the direction object is Map format in NtRemovePagesDirectionData, the method of isDictionaryDirection is used.
    public static boolean isTargetDirection(Object direction) {
        return (NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_REMOVEPAGESDIRECTION));
    }


    //Method to put the ID list of the pages to be deleted into the Direction data
    public void setRemovePageIDs (List<String> pids) {
        // Stores the caller's list by reference and replaces any earlier list.
        getDirection().put(MMJNT_MODELPROP_REMOVEPAGESDIRECTION_PAGE_ID_LIST, pids);
    }

    public List<String> removePageIDs() {
        // Returns null when nothing has been set or the value is not a List; the element type is
        // not checked.
        Object obj = getDirection().get(MMJNT_MODELPROP_REMOVEPAGESDIRECTION_PAGE_ID_LIST);
        if (obj instanceof List) {
            return (List<String>)obj;
        }
        return null;
    }

    //Accessors for members
    @Override
    @SuppressWarnings("unchecked")
	public Map<String, Object> getDirection() {
        if (m_direction instanceof Map) {
            return (Map<String,Object>)m_direction;
        }
        return null;
    }
}
