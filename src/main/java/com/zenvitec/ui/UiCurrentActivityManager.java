/*
 * Tracks the app's current Activity in one shared instance and guards all access with a private
 * lock. Activities register and unregister themselves. Each change fires listeners with one
 * ActivityInfo that is reused, holding the old and new activity. runWithActivity runs a callback
 * on the current activity at once. With no current activity, the callback is queued and run on the
 * next registerActivity call. After unregisterActivity the last activity is kept as a fallback for
 * getCurrentActivity until another one registers.
 */
package com.zenvitec.ui;

import android.app.Activity;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ICmEventHandler;

import java.util.ArrayList;

public class UiCurrentActivityManager {

	static private UiCurrentActivityManager sInstance = new UiCurrentActivityManager();
    static public UiCurrentActivityManager getInstance()
    {
        return sInstance;
    }
    private UiCurrentActivityManager(){
        super();
    }

	public void registerActivity(Activity activity){
    	synchronized (mLock) {
			// Registering the activity that is already current does nothing, so no event fires and
			// queued work is not run twice.
			if(mCurrent != activity) {
				Activity org = mCurrent;
				mCurrent = activity;
				// A new current activity makes the fallback stale, so it is dropped.
				mPrev = null;
				if (mListeners != null) {
					mInfo.mNew = activity;
					mInfo.mOrg = org;
					// Listeners run inside the lock and receive the shared mInfo, so they should
					// read it during the call rather than keep it.
					mListeners.fire(mInfo);
				}
				// Work queued while no activity was current runs here in queue order; one failing
				// callback is logged and the rest still run.
				if (mPausingProcesses != null) {
					CmLog.debug("#2692 run paused processes.");
					final int ci = mPausingProcesses.size();
					for(int i = 0; i < ci; i++) {
						try {
							mPausingProcesses.get(i).run(mCurrent);
						} catch (Throwable e) {
							CmLog.error("UiCurrentActivityManager.runWithActivity (delayed execution) error.");
						}
					}
					// The queue is cleared and set to null so runWithActivity creates a fresh one
					// next time.
					mPausingProcesses.clear();
					mPausingProcesses = null;
				}
			}
		}
    }

	public void unregisterActivity(Activity activity){
	    synchronized (mLock) {
			// Only the current activity can unregister; a stale call from an activity already
			// replaced is ignored.
			if(mCurrent == activity) {
				mPrev = mCurrent;
				mCurrent = null;
				if (mListeners != null) {
					mInfo.mNew = null;
					mInfo.mOrg = mPrev;
					mListeners.fire(mInfo);
				}
			}
		}
    }

	public Activity getCurrentActivity() {
	    synchronized (mLock) {
            // With no current activity this logs an error and returns the last unregistered
            // activity, which may be null if none has ever unregistered.
            if( mCurrent != null) {
            	return mCurrent;
            }
            else {
    			CmLog.error("bad timing! there is no current activity now.");
    			assert false;
    			return mPrev;
            }
        }
    }

	public Activity getCurrentActivityOrNull(){
	    synchronized (mLock){
		    if( mCurrent != null){
		    	return mCurrent;
		    }else{
		    	return null;
		    }
		}
	}

	public interface ICallWithActivity {
		public void run(Activity activity);
	}

	public void addActivityChangeListener(Object key, ICmEventHandler<ActivityInfo> listener){
		synchronized (mLock){
	        mListeners.add(key, listener);
		}
    }

	public void removeActivityChangeListener(Object key){
        mListeners.remove(key);
    }

	/**
	 * 現在のアクティビティで処理を実行します。アクティビティがない場合は登録されるまで保留します。
	 * @param proc 現在のアクティビティを着信後に実行するデリゲート。
	 */
	public void runWithActivity(ICallWithActivity proc) {
		Activity current;
		synchronized (mLock) {
			current = mCurrent;
			// The check and the enqueue happen under the lock, so registerActivity cannot run in
			// between and miss this callback.
			if (current == null) {
				CmLog.debug("#2692 push pausing processes.");
				if (mPausingProcesses == null) {
					mPausingProcesses = new ArrayList<ICallWithActivity>();
				}
				mPausingProcesses.add(proc);
				return;
			}
		}

		{
			try {
				// Runs outside the lock, so the callback may call back into this manager without
				// blocking.
				proc.run(current);
			} catch (Throwable e) {
				CmLog.error("UiCurrentActivityManager.runWithActivity (direct execution) error.");
			}
		}
	}

	private Activity mCurrent = null;
	private Activity mPrev = null;

	private CmEventListener<UiCurrentActivityManager.ActivityInfo> mListeners = new CmEventListener<UiCurrentActivityManager.ActivityInfo>();
    public class ActivityInfo  {
    	private Activity mOrg=null;
    	private Activity mNew=null;
    	public Activity getPrevActivity(){return mOrg;}
    	public Activity getNewActivity(){return mNew;}
    }
    /**
     * One instance reused for every change event, overwritten before each fire.
     */
    private ActivityInfo mInfo = new ActivityInfo();

    /**
     * Null whenever no callbacks are waiting; created on demand by runWithActivity.
     */
    private ArrayList<ICallWithActivity> mPausingProcesses;

    private Object mLock = new Object();
}
