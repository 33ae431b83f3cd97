/*
 * Wraps a Map-based move-pages direction, keeping a local flat list of alternating reference page
 * IDs and page-ID lists that is written back under "ml" after each move. The constructor copies
 * any existing "ml" list. movePage and movePages wrap their input in fresh lists before calling
 * movePagesNoCopy, which stores the given list as is. moveCount, pageIDsAtIndex and
 * refPageIDAtIndex read the pairs back by position.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtMovePagesDirectionData extends NsDirectionData {

    final static private String MMJNT_MODELTYPE_MOVEPAGESDIRECTION = "movepagesdirection";
    final static private int MMJNT_MODELPROPVALUE_MOVEPAGESDIRECTION_VERSION_LATEST = 1;
    final static private String MMJNT_MODELPROP_MOVEPAGESDIRECTION_MOVE_LIST = "ml";
    final static private String MMJNT_MODELPROP_MOVEPAGESDIRECTION_PAGE_ID = "pid";

/*
element: [refPageID, pageIDList, refPageID, pageIDList, ...]
*/
    private List<Object> m_pageMoveList;

    public NtMovePagesDirectionData(Map<String, Object> direction) {
        super(direction);
        // The direction must be non-null, since get is called on it directly.
        Object obj = direction.get(MMJNT_MODELPROP_MOVEPAGESDIRECTION_MOVE_LIST);
        // A missing or non-List "ml" value is ignored and the move list starts empty.
        if (obj != null && obj instanceof List) {
            m_pageMoveList = new ArrayList<Object>((List<Object>)obj); // copy list
        } else {
            m_pageMoveList = new ArrayList<Object>();
        }


    }

    //Create a new instance of the DirectionData
    static public NtMovePagesDirectionData newDirectionDataWithModelManager(IModelManager modelManager) {

        Map<String,Object> directionDict = new HashMap<String, Object>();

        directionDict.put("!type", MMJNT_MODELTYPE_MOVEPAGESDIRECTION);
        directionDict.put("!version", MMJNT_MODELPROPVALUE_MOVEPAGESDIRECTION_VERSION_LATEST);

        return new NtMovePagesDirectionData(directionDict);
    }

    //Abolish the instance
    @Override
    public void destroy() {
        m_pageMoveList = null;
        super.destroy();
    }

    
    //Check the type of direction
    //Since the direction object is Map format in NtMovePagesDirectionData, the method of isDictionaryDirection is used.
    public static boolean isTargetDirection(Object direction) {
        return (NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_MOVEPAGESDIRECTION));
    }

    public void movePage (String pid,String refPageID) {
        // A single page becomes a one-element list, so every entry in the move list has the same
        // shape.
        List<String> pages = new ArrayList<String>(1);
        pages.add(pid);
        movePagesNoCopy(pages, refPageID);
    }
    
    public void movePages (List<String> pids, String refPageID) {
        // The copy keeps later changes to the caller's list from altering the recorded move.
        movePagesNoCopy(new ArrayList<String>(pids), refPageID);
    }
    
    public void movePagesNoCopy (List<String> pageIDs, String refPageID) {
        m_pageMoveList.add(refPageID);
        // The list is stored by reference, so later changes to pageIDs by the caller show up in
        // the direction.
        m_pageMoveList.add(pageIDs);

        //Make sure to update m_pageMoveList to m_direction.
        getDirection().put(MMJNT_MODELPROP_MOVEPAGESDIRECTION_MOVE_LIST, m_pageMoveList);
    }

    //Accessors for members
    @Override
    @SuppressWarnings("unchecked")
	public Map<String, Object> getDirection() {
        // Returns null when the wrapped direction is not a Map; movePagesNoCopy relies on a
        // non-null result.
        if (m_direction instanceof Map) {
            return (Map<String,Object>)m_direction;
        }
        return null;
    }

    public int moveCount() {
        // Each move takes two elements: two moves give size 4 and a count of 2.
        return this.m_pageMoveList.size() / 2;
    }

    public List<String> pageIDsAtIndex(int index) {
        // Page-ID lists sit at odd positions, so index 0 reads element 1.
        return (List<String>)m_pageMoveList.get(index * 2 + 1);
    }
    public String refPageIDAtIndex(int index) {
        // Reference page IDs sit at even positions.
        return (String)m_pageMoveList.get(index * 2);
    }
    
}
