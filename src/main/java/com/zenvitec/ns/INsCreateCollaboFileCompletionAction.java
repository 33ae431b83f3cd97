/*
 * Defines a completion callback that receives a result flag and a resource directory path.
 */
package com.zenvitec.ns;

public interface INsCreateCollaboFileCompletionAction {
    public void onFileCompleted(boolean result,String resourceDirPath);
}
