package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

/**
 * Carries no data; it only signals that the search word changed.
 */
public class NtSearchTextWordChangeEventContext extends BroadcastContext {
    ; // nothing to do.
    // Now, only need to notify. No parameter needed for EventContext.
}
