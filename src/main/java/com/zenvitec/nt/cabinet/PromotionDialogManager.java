/*
 * Decides which single promotion dialog, if any, to show, based on a persisted count of new
 * documents. countupNewDocumentCount raises NewDocumentCount. mayShowPromotionDialog then asks
 * each item which milestone it is due at, given that count and LastPromotionCount, sorts the due
 * ones and shows the first that succeeds. LastPromotionCount is written as each target is tried,
 * so a milestone is used up even when its dialog is not shown.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PromotionDialogManager {
    // singleton
    private static PromotionDialogManager _Instance = new PromotionDialogManager();
    public static PromotionDialogManager Instance() {
        if (_Instance==null) _Instance = new PromotionDialogManager();
        return _Instance;
    }
    
    private List<PromotionItem> m_promotionItems = new ArrayList<PromotionItem>();
    
    /**
     * List order matters only for items tied on both count and priority, because Collections.sort
     * is stable.
     */
    private PromotionDialogManager() {
        m_promotionItems.add(new SNSPromotionItem());
        m_promotionItems.add(new CustomerRatingPromotionItem());
        m_promotionItems.add(new DigitalCabinetPromotionItem());
        m_promotionItems.add(new ShareAnytimeFreePromotionItem());
        m_promotionItems.add(new NoteAnytimePromotionItem());
        m_promotionItems.add(new GoldservicePromotionItem());
    }
    
    public void mayShowPromotionDialog(double width, Activity activity) {
        FragmentManager fm; 
        fm = activity.getFragmentManager();
        
        // すでに表示済みなら表示しない
        if (fm.findFragmentByTag("PromotionDialog")!=null) return;
        
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        int currentCount=userDefaults.getIntValue("NewDocumentCount", 0);
        int lastPromotionCount=userDefaults.getIntValue("LastPromotionCount", 0);
        
        // 実行可能なPromotionを集める
        ArrayList<PromotionTarget> targets = new ArrayList<PromotionTarget>();
        for (Iterator<PromotionItem> i = m_promotionItems.iterator(); i.hasNext(); ) {
            PromotionItem item = i.next();
            int count = item.shouldPerformPromotionOnCurrentCount(currentCount, lastPromotionCount);
            // A value of -1 means the item is not due; any other value is the milestone count it
            // reached.
            if (count>=0) {
                PromotionTarget promotionTarget = new PromotionTarget();
                promotionTarget.item = item;
                promotionTarget.count = count;
                targets.add(promotionTarget);
            }
        }
        
        if (targets.size()>0) {
            // PromotionにCountに従ったソート
            Collections.sort(targets, new Comparator<PromotionTarget>() {
                @Override
                public int compare(PromotionTarget obj1, PromotionTarget obj2) {
                    // Sorts ascending by milestone, so 10 comes before 20. On equal counts the
                    // higher promotionPriority goes first, so a default item at 100 beats
                    // DigitalCabinetPromotionItem at 30.
                    if (obj1.count==obj2.count) {
                        // Countが同じときはpriority値の大きい方が先にくるように
                        return obj2.item.promotionPriority()-obj1.item.promotionPriority();
                    } else {
                        return obj1.count-obj2.count;
                    }
                }           
            });
            // Promotionの実行
            for (Iterator<PromotionTarget> i = targets.iterator(); i.hasNext(); ) {
                PromotionTarget target = i.next();
                // The count is saved before each attempt, so if every item returns false, the last
                // tried count remains.
                userDefaults.setValue("LastPromotionCount", target.count);
                // Stops at the first item that actually showed something.
                if (target.item.performPromotion(0, activity)) break;
            }
        }
    }
    
    public void countupNewDocumentCount() {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        // A missing value counts as 0, so the first call stores 1.
        int count =userDefaults.getIntValue("NewDocumentCount", 0);
        count++;
        userDefaults.setValue("NewDocumentCount", count);
    }

    public void debugSetCounter(int count) {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        if (count==0){
            // Zero clears both counters and all three opt-out flags, which makes every item
            // eligible again.
            userDefaults.removeValue("NewDocumentCount");
            userDefaults.removeValue("LastPromotionCount");
            userDefaults.removeValue("NoMoreShareAnytimeFreePromotion");
            userDefaults.removeValue("NoMoreNoteAnytimeFreePromotion");
            userDefaults.removeValue("NoMoreGoldservicePromotion");
            
        } else {
            userDefaults.setValue("NewDocumentCount", count);
            // Stores one below the count, so a milestone at exactly that count fires on the next
            // check: 23 stores 22, and NoteAnytimePromotionItem returns 23.
            userDefaults.setValue("LastPromotionCount", count -1 );
        }
    }
    public void debugSetCounterUP() {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        int count =userDefaults.getIntValue("NewDocumentCount",0);
        // Adds 5 without touching LastPromotionCount, so any milestones passed along the way
        // become due together.
        userDefaults.setValue("NewDocumentCount", count+5);
    }
    
    /**
     * Pairs an item with the milestone count it returned.
     */
    class PromotionTarget {
        PromotionItem item;
        int count;
    }

}
