/*
 * Keeps, per stroke id, the erased parts of that stroke as ranges of non-negative numbers. Each
 * stroke's ranges are stored as one flat ascending list of from/to pairs. addEraseInterval merges
 * a new range into that list so that overlapping or touching ranges collapse into one.
 * getComplementsOfStroke and containsInterval read the same list to find the uncovered parts of a
 * query range, or whether a range is already erased. The insert and complement scans both walk the
 * pairs in order with a small stage state, and rely on the list staying sorted and disjoint.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DrEraseContext
{
    /**
     * Maps each stroke to its flat erase list [from0, to0, from1, to1, ...]; addEraseInterval
     * creates an entry only after validation passes and fills it at once, so an entry it creates
     * is never left empty.
     */
    private HashMap<DrUtId, ArrayList<Number>> m_intervalsMap = new HashMap<>();

    /**
     * True once any stroke has an entry, since entries are created only for valid input and always
     * receive a pair.
     */
    public boolean hasEraseIntervals()
    {
        return (m_intervalsMap.size() > 0) ? true : false;
    }
    
    /**
     * Merges [fromValue, toValue] into the stroke's list; an invalid range or a null stroke is
     * logged and ignored. A range starting at or after the current last end is appended, or
     * extends the last pair when it starts exactly at that end; otherwise the list is rebuilt pair
     * by pair.
     */
    public void addEraseInterval(double fromValue, double toValue, DrUtId stroke)
    {
        // validate
        if (fromValue < 0 ||
            toValue   < 0 ||
            toValue   < fromValue)
        {
            DrUtLogger.error(0, null);
            return;
        }
        
        if (stroke == null)
        {
            DrUtLogger.error(1, null);
            return;
        }
        
        // 既存を取得
        ArrayList<Number> orgIntervals = m_intervalsMap.get(stroke);      // 現在の消しinterval
        // The new list is stored before it is filled, so the append branches below update the
        // stored list in place.
        if(orgIntervals == null)
        {
            orgIntervals = new ArrayList<>();
            m_intervalsMap.put(stroke, orgIntervals);
        }
        int intervalCount = orgIntervals.size();
        
        if (intervalCount == 0)
        {
            // 初めての消し
            orgIntervals.add(fromValue);
            orgIntervals.add(toValue);
            return;
        }
        
        // 新たに追加されるinterval(a,b)がa>=orgInterval.lastなら末尾に追加する。
      
        double orgLast = orgIntervals.get(intervalCount - 1).doubleValue();

        if(fromValue >= orgLast)
        {
            // Example: [1,3] plus (3,5) becomes [1,5] rather than [1,3,3,5].
            if (fromValue == orgLast)
            {
                // 前回の消しに連結された場合　前のorgIntervaの終点を上書きする
                orgIntervals.set(intervalCount - 1, toValue);
                return;
            }
            
            // 連結されていない
            orgIntervals.add(fromValue);
            orgIntervals.add(toValue);
            return;
        }
        
        // 既存の消し範囲の末尾より前から始まっている
        ArrayList<Number> newIntervals = new ArrayList<>();
        // Example: [1,3,5,7] plus (2,6): the first pair contains 2, so 1 is kept and the stage
        // moves to absorbing; the second pair contains 6, so 7 closes the merged pair, giving
        // [1,7].
        int stage = STAGE_01_TO_BE_INSERTED;

        for(int i=0; i<intervalCount;)
        {
            Number fromValNum = orgIntervals.get(i++);
            Number toValNum   = orgIntervals.get(i++);

            switch (stage)
            {
                // 未追加
                case STAGE_01_TO_BE_INSERTED:
                    double fromD = fromValNum.doubleValue();
                    double toD   = toValNum.doubleValue();
                    // The new range starts at or before this stored pair.
                    if (fromValue <= fromD)
                    {
                        // 既存の領域の左に追加される場合
                        if (fromValue == fromD)
                        {
                            // 同じfromVal
                            newIntervals.add(fromValNum);
                            
                            // 前方に連結　早々と追加終了
                            if (toValue <= toD)
                            {
                                newIntervals.add(toValNum);
                                stage = STAGE_02_INSERTED;
                                break;
                            }

                            // 前方連結
                            stage = STAGE_03_INSERTED_UNSIDE_RUNNING;
                            break;
                        }
                        
                        // 追加される領域
                        newIntervals.add(fromValue);
                        
                        // 既存範囲にはoverlapすることなく追加完了
                        if (toValue < fromD)
                        {
                            // It ends strictly before this pair, so it goes in as its own pair
                            // ahead of it; toValue equal to fromD instead falls through and
                            // merges.
                            newIntervals.add(toValue);
                            newIntervals.add(fromValNum);
                            newIntervals.add(toValNum);
                            
                            stage = STAGE_02_INSERTED;
                            break;
                        }
                        
                        // 前方に連結した
                        if (toValue <= toD)
                        {
                            // It ends inside this pair, so the stored end closes the merged range.
                            newIntervals.add(toValNum);
                            stage = STAGE_02_INSERTED;
                            break;
                        }

                        // 既存の領域に一部隣接して、追加された領域以降の領域とoverlapしている
                        stage = STAGE_03_INSERTED_UNSIDE_RUNNING;
                        break;
                    }

                    // It starts inside this pair, so the stored start is kept as the merged start.
                    if (fromValue <= toD)
                    {
                        // 既存の領域に内包されている
                        newIntervals.add(fromValNum);
                        
                        // 早々と追加完了
                        if (toValue <= toD)
                        {
                            newIntervals.add(toValNum);
                            stage = STAGE_02_INSERTED;
                            break;
                        }
                        
                        // 既存の領域に右方向に連結されてた
                        stage = STAGE_03_INSERTED_UNSIDE_RUNNING;
                        break;
                    }
                    
                    // 追加領域が既存領域と接していない
                    newIntervals.add(fromValNum);
                    // This pair lies wholly before the new range and is copied unchanged.
                    newIntervals.add(toValNum);
                    break;
                    
                // 追加された消し領域が 隣接する既存領域に右方向に連結してた場合
                case STAGE_03_INSERTED_UNSIDE_RUNNING:
                    
                    // Absorbing: the merged range has a start but no end yet, and each later pair
                    // is tested against toValue.
                    fromD = fromValNum.doubleValue();
                    toD   = toValNum.doubleValue();
                    
                    // 既存の領域の左端以前で終わっている
                    if (toValue <= fromD)
                    {
                        // Touching the next start joins the two; e.g. an open range ending at 5
                        // meeting [5,8] ends at 8.
                        if (toValue == fromD)
                        {
                            // 左端に接しているので既存の領域と連結する
                            newIntervals.add(toValNum);
                        }
                        else
                        {
                            newIntervals.add(toValue);
                            newIntervals.add(fromValNum);
                            newIntervals.add(toValNum);
                        }
                        
                        stage = STAGE_02_INSERTED;
                        break;
                    }
                    
                    // 既存の領域の範囲内で終わっている
                    if (toValue <= toD)
                    {
                        newIntervals.add(toValNum);
                        stage = STAGE_02_INSERTED;
                    }
                    
                    // それ以外は既存の領域を飲み込んで連結を続ける
                    break;
        
                // 追加完了 まだ新しくない既存の領域を追加する段階
                case STAGE_02_INSERTED:
                    // The remaining pairs lie after the merged range and are copied in order.
                    newIntervals.add(fromValNum);
                    newIntervals.add(toValNum);
                    break;
            }
        }
        
        switch (stage)
        {
            case STAGE_01_TO_BE_INSERTED:
                // Not reached from this path: fromValue is below the last stored end, so the last
                // pair at the latest moves the stage on.
                DrUtLogger.error(2, null);
                break;
                
            // Still absorbing after the last pair: toValue lies past every stored end and becomes
            // the merged end.
            case STAGE_03_INSERTED_UNSIDE_RUNNING:
                // 連結作業中 追加された消し領域が 隣接する既存領域にかかっているけど、それの右端を貰ってない
                newIntervals.add(toValue);
                break;
               
            default:
                break;
        }

        // The rebuilt list replaces the old one, so a list handed out earlier by
        // getEraseIntervalsOfStroke no longer reflects this stroke.
        m_intervalsMap.put(stroke, newIntervals);
    }
    
    /**
     * Scan states shared by the rebuild and complement loops: before the query range is placed,
     * while it is open, and once it is closed.
     */
    private static final int STAGE_01_TO_BE_INSERTED         = 0;
    private static final int STAGE_02_INSERTED               = 2;
    private static final int STAGE_03_INSERTED_UNSIDE_RUNNING = 1;

    /**
     * Returns the map's live key view, so it changes with later adds and clear().
     */
    public Set<DrUtId> getStrokes()
    {
        return m_intervalsMap.keySet();
    }
    
    /**
     * Returns the stored list itself, not a copy, or a fresh empty list for a null or unknown
     * stroke.
     */
    public List<Number> getEraseIntervalsOfStroke(DrUtId stroke)
    {
        List<Number> intervals = null;
        
        if (stroke == null)
        {
            DrUtLogger.error(0, null);
            intervals = new ArrayList<Number>();
        }
        else
        {
            intervals = m_intervalsMap.get(stroke);
            if (intervals == null) intervals = new ArrayList<Number>();
        }
        
        return intervals;
    }
    
    /**
     * Returns the parts of [fromValue, toValue] not covered by the stroke's erase ranges, as a
     * flat from/to list. An empty list means fully erased, invalid or zero-length input. Example:
     * erased [2,4,6,8] and query (1,7) give [1,2,4,6].
     */
    public List<Number> getComplementsOfStroke(DrUtId stroke, double fromValue, double toValue)
    {
        // validate
        if (fromValue < 0 ||
            toValue   < 0 ||
            toValue   < fromValue)
        {
            DrUtLogger.error(0, null);
            return new ArrayList<Number>();
        }
        
        if (stroke == null)
        {
            DrUtLogger.error(1, null);
            return new ArrayList<Number>();
        }
        
        if (fromValue == toValue)
        {
            return new ArrayList<Number>();
        }

        // 既存を取得
        ArrayList<Number> eraseIntervals = m_intervalsMap.get(stroke);    // 指定strokeの消しinterval
        // With no erase data, the whole query range is uncovered.
        if(eraseIntervals == null || eraseIntervals.size() == 0)
        {
            return IOSUtil.listWithObjects(new Number[]{fromValue, toValue});
        }
        
        int intervalCount = eraseIntervals.size();
        
        double eraseFirst = eraseIntervals.get(0).doubleValue();
        double eraseLast  = eraseIntervals.get(intervalCount - 1).doubleValue();

        // 既存の消し領域より完全に右にある
        if(fromValue >= eraseLast)
        {
            // Touching the last erased end still counts as uncovered, since the shared point is
            // not interior.
            return IOSUtil.listWithObjects(new Number[]{fromValue, toValue});
        }
        
        // 既存の消し領域より完全に左にある
        if(toValue <= eraseFirst)
        {
            return IOSUtil.listWithObjects(new Number[]{fromValue, toValue});
        }

        ArrayList<Number> complements = new ArrayList<>();
        
        // 消し領域とoverlapしている
        int stage = STAGE_01_TO_BE_INSERTED;

        for(int i=0; i<intervalCount; )
        {
            Number fromValNum = eraseIntervals.get(i++);
            Number toValNum   = eraseIntervals.get(i++);
            double fromD = fromValNum.doubleValue();
            double toD   = toValNum.doubleValue();

            switch (stage)
            {
                // 未追加
                case STAGE_01_TO_BE_INSERTED:
                    // The query starts at or before this erased pair.
                    if (fromValue <= fromD)
                    {
                        // 既存の領域の左に追加される場合
                        if (fromValue == fromD)
                        {
                            // 既存の消し領域の範囲内で終わっている
                            if (toValue <= toD)
                            {
                                return complements;
                            }
                            
                            // 既存の消し領域の右端を補集合となり得る領域の左端として追加
                            complements.add(toValNum);
                            stage = STAGE_03_INSERTED_UNSIDE_RUNNING;
                            break;
                        }
                        
                        // 補集合となり得る領域の左端を追加
                        complements.add(fromValue);
                        
                        // 既存範囲にはoverlapすることなく追加完了
                        if (toValue <= fromD)
                        {
                            // It ends at or before this pair's start, so the whole query is one
                            // gap.
                            complements.add(toValue);
                            
                            return complements;
                        }
                        
                        // 既存の消し領域の区間内にあり　追加終わり
                        if (toValue <= toD)
                        {
                            // It ends inside this pair, so the gap runs from fromValue to the
                            // pair's start.
                            complements.add(fromValNum);
                            return complements;
                        }

                        // 既存の消し領域を越えて、隣の消し領域とoverlapし得る
                        complements.add(fromValNum);
                        complements.add(toValNum);
                        stage = STAGE_03_INSERTED_UNSIDE_RUNNING;
                        break;
                    }

                    // The query starts inside this pair, so a gap can only open at the pair's end.
                    if (fromValue <= toD)
                    {
                        // 既存の消し領域に内包されている
                        if (toValue <= toD)
                        {
                            return complements;
                        }

                        // 既存の消し領域の右端を補集合となり得る領域の左端として追加
                        complements.add(toValNum);
                        stage = STAGE_03_INSERTED_UNSIDE_RUNNING;
                        break;
                    }

                    // 既存の消し領域より右にあるので次の領域へ
                    break;
                    
                // 補集合となり得る領域の左端追加完了
                case STAGE_03_INSERTED_UNSIDE_RUNNING:

                    // 既存の消し領域の左端以前で終わっている 追加終わり
                    if (toValue <= fromD)
                    {
                        // An open gap closes at toValue when the query ends before the next erased
                        // start.
                        complements.add(toValue);
                        return complements;
                    }

                    // 既存の消し領域の範囲内で終わっている 追加終わり
                    if (toValue <= toD)
                    {
                        // It closes at the next erased start when the query ends inside that pair.
                        complements.add(fromValNum);
                        return complements;
                    }

                    // 既存の消し領域を越えている
                    complements.add(fromValNum);
                    // Otherwise the gap closes at this pair's start and a new one opens at its
                    // end.
                    complements.add(toValNum);
                    break;
            }
        }
        
        switch (stage)
        {
            // Not reached: the query starts before the last erased end, so some pair returns or
            // opens a gap.
            case STAGE_01_TO_BE_INSERTED:
                DrUtLogger.error(2, null);
                break;
                
            // The gap is still open past the last erased end, so toValue closes it.
            case STAGE_03_INSERTED_UNSIDE_RUNNING:
                // 連結作業中 またtoValueが加えられていない
                complements.add(toValue);
                break;
        }
       
        return complements;
    }
    
    public void clear()
    {
        // Drops every stroke's entry; lists already handed out keep their contents.
        m_intervalsMap.clear();
    }

    /**
     * True when [from, to] lies inside one stored pair, so a range spanning a gap is false even
     * when both ends are erased. Example: with [1,3,5,7], (2,3) gives true and (2,6) gives false.
     */
    public boolean containsInterval(double from, double to, DrUtId stroke)
    {
        // validate
        if (from < 0 || to < 0 || to < from)
        {
            DrUtLogger.error(0, null);
            return false;
        }
        
        if (stroke == null)
        {
            DrUtLogger.error(1, null);
            return false;
        }
        
        // interval
        ArrayList<Number> eraseIntervals = m_intervalsMap.get(stroke);    // 指定strokeの消しinterval
        if(eraseIntervals == null || eraseIntervals.size() == 0) return false;

        for(int i=0, count=eraseIntervals.size(); i<count; )
        {
            double fromD = eraseIntervals.get(i++).doubleValue();
            double toD   = eraseIntervals.get(i++).doubleValue();

            // Pairs are ascending, so once a pair starts after from, no later pair can contain it.
            if (from < fromD) break;
            if (from <= toD) return to <= toD;
        }
        
        return false;
    }

}
