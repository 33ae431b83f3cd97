/*
 * A contract for an object that receives the app's low-memory event and passes it on to the
 * registered listeners of the nested type.
 */
package com.zenvitec.cm;

/**
 * メモリ不足の通知をリスナに配る.
 */
public interface ICmAppLowMemory {
	interface ILowMemoryListener {
		void didReceiveMemoryWarning();
	}
	
	void onApplicationLowMemory();
	void addLowMemoryEventListener(ILowMemoryListener listener);
	void removeLowMemoryEventListener(ILowMemoryListener listener);
}
