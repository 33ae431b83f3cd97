/*
 * Base class for promotions. By default a milestone is due at newDocumentCount and, if
 * intervalDocumentCount is positive, at every interval after that; subclasses override the counts,
 * the checks and performPromotion.
 */
package com.zenvitec.nt.cabinet;

import android.app.Activity;

abstract public class PromotionItem {
    public int promotionPriority() { return 100; }
    public int newDocumentCount() { return 0; }
    public int intervalDocumentCount() { return 0; }
    
    public int shouldPerformPromotionOnCurrentCount(int currentCount, int lastCount) {
        int initialTerm = newDocumentCount();
        int commonDiff = intervalDocumentCount();
        if (commonDiff>0) {
            if (currentCount<initialTerm) {
                return -1;
            } else {
                // Float division with floor rounds negative results down. With initial 10 and
                // interval 10, last 5 gives index -1 rather than 0, so current 10 yields 10.
                // Current 25 with last 15 gives indices 1 and 0, so the result is 20.
                int indexCurrent = (int) Math.floor((float) (currentCount-initialTerm) / commonDiff);
                int indexLast = (int) Math.floor((float) (lastCount-initialTerm) / commonDiff);
                return indexLast<indexCurrent?initialTerm+indexCurrent*commonDiff:-1;
            }
        } else {
            // Without an interval the item fires once, when the count crosses initialTerm.
            return (lastCount<initialTerm && initialTerm<=currentCount)?initialTerm:-1;
        }
        
    }
    
    public boolean performPromotion(double width, Activity activity) {
        return true;
    }
}
