package com.zenvitec.df.sprite.pdf;

import com.zenvitec.cm.CmLog;

/**
 * PDF reader.
 * 
 */
public class PDFReader {

  // Initialize of a Mutex Lock.
  private static final Object mSync = new Object();

  // Initialize control of instance.
  private static int mRefCount = 0;

  // Initialize of Memory size for Foxit library.
  	private static int mMemSize = 8 * 1024 * 1024;

  // Toolkit
  PDFToolkit mToolkit = null;

  /**
   * constructor
   */
  public PDFReader() {
    synchronized(mSync) {
      PDFToolkit ret = PDFToolkit.getInstance();

      // Is the first instance?
      if (mRefCount == 0) {	// To execute once for each library when the first instance. 
	    // Only the first live instance initializes memory. Failures are logged and construction
	    // still succeeds.
	    try {
	    	ret.InitFoxitFixedMemory(mMemSize);
		} catch(Throwable e) {
		      CmLog.error(e);
		}
      }
      mToolkit = ret;

      mRefCount++;
    }
  }

  /**
   * Release of the instance.
   */
  public void release() {
    synchronized(mSync) {
      // Every constructor call must be paired with one release(). Extra releases drive the count
      // below zero.
      mRefCount--;
      // Is instance released?
      if (mRefCount <= 0 && mToolkit != null) {
    	// Only the instance that drops the count to zero destroys the memory. Other instances keep
    	// their mToolkit reference.
    	mToolkit.DestroyFoxitFixedMemory();
    	mToolkit = null;
      }
    }
  }

  public PDFDocument createDocument(String filename, String pw) {
    if (mToolkit != null) return mToolkit.createDocument(filename, pw);
    return null;
  }
}
