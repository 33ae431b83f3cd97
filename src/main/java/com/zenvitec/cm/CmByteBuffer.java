/*
 * Shares one lazily allocated 32 KB byte array among callers. Whenever the shared array is already
 * lent out or cannot be allocated, the caller gets a fresh 8 KB array instead. getBuffer locks the
 * shared array and releaseBuffer unlocks it, and initialize must set up the singleton first.
 * Low-memory warnings and the idle callback drop the shared array so it can be collected; the idle
 * callback does so only after the array has gone unused for over a minute.
 */
package com.zenvitec.cm;

public class CmByteBuffer implements ICmAppLowMemory.ILowMemoryListener, CmTaskManager.IOnIdleProcess
{
    private static final int BUFF_SIZE_S = 1024 * 8;
    private static final int BUFF_SIZE = 1024 * 32;
    private static final int FREE_INTERVAL = 1000 * 60;

    private static CmByteBuffer sInstance = null;
    private static ICmAppLowMemory sAppLowMemory = null;
    
    public static void initialize(ICmAppLowMemory appLowMemory)
    {
        if (null == sInstance)
        {
            sInstance = new CmByteBuffer();
            sAppLowMemory = appLowMemory;
            appLowMemory.addLowMemoryEventListener(sInstance);
            CmTaskManager.getInstance().addOnIdleListener(sInstance);
        }
    }
    
    public static void terminate()
    {
        if (null != sInstance)
        {
            sInstance.didReceiveMemoryWarning();
            sAppLowMemory.removeLowMemoryEventListener(sInstance);
            CmTaskManager.getInstance().removeOnIdleListener(sInstance);
            sInstance = null;
            sAppLowMemory = null;
        }
    }
    
    private byte[] mBuffer = null;
    private boolean mLocked = false;
    private boolean mToBeReleased;
    private long mLastAccessed = 0;

    public void didReceiveMemoryWarning()
    {
        synchronized (this)
        {
            // A buffer that is lent out cannot be dropped now, so unlock drops it when it comes
            // back.
            if (mLocked)
            {
                mToBeReleased = true;
            }
            else
            {
                mBuffer = null;
            }
            // Zero means no idle timeout is pending, so onIdle does nothing until the next unlock
            // stamps a time.
            mLastAccessed = 0;
        }
    }

    public void onIdle()
    {
        // For example, with the buffer released at t = 0, idle callbacks before 60000 ms keep it,
        // and the first one after that frees it.
        if (0 != mLastAccessed
                && (null != mBuffer)
                && (!mLocked)
                && System.currentTimeMillis() - mLastAccessed > FREE_INTERVAL)
        {
            didReceiveMemoryWarning();
        }
    }
    
    private byte[] safeAlloc(int size)
    {
    	byte[] buffer = null;
    	try
    	{
    		buffer = new byte[size];
    	}
    	catch(Exception e)
    	{
            CmLog.error(e);
    	}
    	return buffer;
    }
    
    private CmByteBuffer()
    {
    }

    private byte[] lock()
    {
        if (mLocked)
        {
            // When the shared array is already lent out, the caller gets a private 8 KB array,
            // which unlock will not recognise.
            return safeAlloc(BUFF_SIZE_S);
        }
        mLastAccessed = 0;
        if (null == mBuffer)
        {
            mBuffer = safeAlloc(BUFF_SIZE);
            if (mBuffer == null) {
            	return safeAlloc(BUFF_SIZE_S);
            }
        }
        mLocked = true;
        return mBuffer;
    }

    private void unlock(byte[] buffer)
    {
        // Only the shared array unlocks. Fallback arrays and a second release of the same array
        // are ignored, and the fallbacks are left for the garbage collector.
        if (mLocked && null != buffer && buffer == mBuffer)
        {
            mLocked = false;
            if (mToBeReleased)
            {
                mBuffer = null;
            }
            else
            {
                mLastAccessed = System.currentTimeMillis();
            }
        }
    }

    public static byte[] getBuffer()
    {
        // synchronized on a null sInstance throws NullPointerException, so initialize must have
        // run first.
        synchronized (sInstance)
        {
            return sInstance.lock();
        }
    }

    public static void releaseBuffer(byte[] buffer)
    {
        CmByteBuffer instance = sInstance;
        if (null == instance)
        {
            return;
        }
        synchronized (instance)
        {
            instance.unlock(buffer);
        }
    }

}
