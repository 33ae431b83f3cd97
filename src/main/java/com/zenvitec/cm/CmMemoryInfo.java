/*
 * Checks whether native heap use plus used Java heap stays within a percentage of the Java heap
 * maximum. When it does not, the method logs the sizes and requests garbage collection.
 */
package com.zenvitec.cm;

import android.os.Debug;

/**
  メモリ使用量を測定の取得を行います。
 */
public class CmMemoryInfo {
	
//--------------------------------------------------------------------------------
	
	/** 危険域の閾値（最大メモリに対する%）。 これを超えるとGCを呼び出す */
	private int mThreshold = 80;
	
//--------------------------------------------------------------------------------
	
	/**
	  現在のメモリ使用量をチェックし、危険域に到達したかどうか返します。
	  
	  @return	危険域に到達した場合 false を返します。
	 */
	public boolean checkMemory() {
		
		Runtime runtime = Runtime.getRuntime();
		
		// Native
		long nativeSize = Debug.getNativeHeapAllocatedSize();
		// Java
		long javaSize = runtime.totalMemory() - runtime.freeMemory();
		// 最大
		long maxSize = runtime.maxMemory();
		// 閾値
		long limit = (((long)mThreshold * maxSize) / 100);

		// Example: with maxMemory at 268435456 bytes, the limit is 80 * 268435456 / 100 =
		// 214748364 after integer division. True means use is within the limit and false means it
		// is over.
		boolean succeeded = (nativeSize + javaSize <= limit);
		if ( !succeeded )
		{
			CmLog.info("Low Memory: Allocated: native=%d, java=%d, total=%d, Max=%d",
					nativeSize,
					javaSize,
					(nativeSize + javaSize),
					maxSize
					);

			// GCを呼び出す
			runtime.gc();
		}
		return succeeded;
	}

//--------------------------------------------------------------------------------
}
