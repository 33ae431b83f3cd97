/*
 * Holds position data for a form: sets of horizontal lines keyed by the form-coordinate rectangle
 * they cover, and a map of named schedule rectangles. addInfoY and setScheduleInfo fill it.
 * inRectHLines returns the line sets that fall inside a given rectangle, in that rectangle's own
 * coordinates. cleanUp empties both maps for reuse.
 */
package com.zenvitec.un.form;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;

import java.util.ArrayList;
import java.util.HashMap;

public class UnFormPositionData{

    /*=================================================================*\
     * TypeDef
    \*=================================================================*/
    public class NtUnitHLineInfo{
    	/*=================================================================*\
         * Fields
        \*=================================================================*/
        // H線のY座標配列
        private ArrayList<Float> m_hLines;
        // H線のX座標
        private float m_startX;
        private float m_endX;

        // Constructor
        public NtUnitHLineInfo(ArrayList<Float> hlines, float startx, float endx){
            m_hLines = hlines;
            m_startX = startx;
            m_endX = endx;
        }

        // public メソッド
        public float startX(){
            return m_startX;

        };
        public float endX(){
            return m_endX;
        }
        public ArrayList<Float> hLines(){
            return m_hLines;
        }
    }

	/*=================================================================*\
     * Fields
    \*=================================================================*/
    private HashMap<RectEx, NtUnitHLineInfo> m_hLines;  // 0.keyはRect(フォームとしての座標),1.NtUnitHLineInfo
    private HashMap<String, RectEx> m_scheduleRectMap;
    
    /*=================================================================*\
     * Public Methods
    \*=================================================================*/
    public void cleanUp(){
        if (m_hLines != null) {
            m_hLines.clear();
        }
        if (m_scheduleRectMap != null) {
            m_scheduleRectMap.clear();
        }
    }

    /**
     * The map is created on first use; adding again with an equal bounds key replaces the earlier
     * entry.
     */
    public void addInfoY(RectEx bounds, ArrayList<Float> hlines, float startx, float endx ){

    	NtUnitHLineInfo lineinfo = new NtUnitHLineInfo(hlines, startx, endx);
    	if(m_hLines == null){
    		m_hLines = new HashMap<RectEx, NtUnitHLineInfo>();
    	}
    	m_hLines.put(bounds, lineinfo);

    }

    public HashMap<RectEx, NtUnitHLineInfo> hLinesInfo(){

    	// Returns null both before anything is added and after cleanUp, never an empty map.
    	if (m_hLines == null || m_hLines.isEmpty()) {
    		return null;
    	}
    	
    	return m_hLines;
    }

    /**
     * Returns null if nothing was ever added; otherwise returns a new map, which is empty when no
     * bounds overlap rect.
     */
    public HashMap<RectEx, NtUnitHLineInfo> inRectHLines(RectEx rect){

        HashMap<RectEx, NtUnitHLineInfo> resultDic = null;

        // 指定領域内にあるH線情報を取得する
        if(m_hLines != null){

            resultDic = new HashMap<RectEx, NtUnitHLineInfo>();
            
            for (RectEx bounds : m_hLines.keySet()) {

            	// 交差部分取得 hit:領域内にあるH線の出力対象
            	RectEx hit = RectEx.Intersection(rect, bounds);

            	// 指定領域とH線の交差部分がない場合は対象外
                if (hit != null) {
                	
                	// 指定座標(rect)からの座標系に修正
                    PointF offset = new PointF(rect.x, rect.y);
                    // Example: with rect at (100, 50) and an overlap starting at (120, 60), the
                    // key lands at (20, 10), and a line starting at X 110 becomes 10. Only X
                    // values are shifted; the Y list is the stored list object itself, unshifted.
                    hit.offset(-offset.x, -offset.y);
                    
                    NtUnitHLineInfo hlineinfo = m_hLines.get(bounds);
                    NtUnitHLineInfo hlineinfoclone = new NtUnitHLineInfo(hlineinfo.hLines(), hlineinfo.startX()-offset.x, hlineinfo.endX()-offset.x);
                    
                    // 指定領域とH線の交差部分の座標を元に、Rect座標、NtUnitHLineInfo座標を追加
                    resultDic.put(hit, hlineinfoclone);
                }
            }
        }

        return resultDic;
    }
    
    
    /**
     * Stores the given map itself, so later changes by the caller show through, and cleanUp clears
     * the caller's map.
     */
    public void setScheduleInfo(HashMap<String, RectEx> dic) {
        m_scheduleRectMap = dic;
    	
    }
    public HashMap<String, RectEx> scheduleInfo() {
    	return m_scheduleRectMap;
    }
}
