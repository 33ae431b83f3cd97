/*
 * An OrmLite SQLite helper that counts its users. The count starts at 1 for the creator,
 * addReference adds one, and releaseReference closes the helper once the count reaches zero or
 * below. All three methods lock on the helper itself.
 */
package com.zenvitec.sd;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.zenvitec.cm.CmUtils;

public abstract class SdDatabaseHelper extends OrmLiteSqliteOpenHelper {

    protected int m_referenceCounter;
    
    public SdDatabaseHelper(String dbpath, int dbVersion) {
        super(CmUtils.getApplicationContext(), dbpath, null, dbVersion);
        
        this.m_referenceCounter = 1;
    }
    
    public synchronized void addReference() {
        this.m_referenceCounter++;
    }
    
    public synchronized int getReferenceCount() {
        return this.m_referenceCounter;
    }
    
    public synchronized void releaseReference() {
        this.m_referenceCounter--;
        if (this.m_referenceCounter <= 0) {
            this.close();
        }
    }
}
