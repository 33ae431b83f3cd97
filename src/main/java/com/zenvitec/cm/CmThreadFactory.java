/*
 * Names each new thread with the given prefix and a per-factory counter, for example name-1 and
 * then name-2.
 */
package com.zenvitec.cm;

import java.util.concurrent.ThreadFactory;

public class CmThreadFactory implements ThreadFactory{
	private int mIndex;
	private String mName;
	public CmThreadFactory(String name) {
		mName = name;
		mIndex=0;
	}
	public Thread newThread(Runnable r) {
		int index;
		synchronized (this)
		{
			index = ++mIndex;
		}
		return new Thread(r,mName+"-"+index);
	}
	
}
