/*
 * Gives cm code the app's low-memory manager, UI provider and debug flag, and a tablet check for a
 * context.
 */
package com.zenvitec.cm;

import android.content.Context;

/**
 * cm が Application に求めるもの. CmUtils.initialize に渡される。
 */
public interface ICmApplication {
	ICmAppLowMemory getLowMemoryManager();
	ICmUIProvider getUIProvider();
	boolean isDebug();
	boolean isTabletSize(Context context);
}
