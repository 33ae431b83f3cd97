package com.zenvitec.noteanytime;

/** Automatically generated class to expose some build-settings.
 * 
 * Access fields from your java code like this:
 *     if (BuildConfig.DEBUG) Log.i("MyActivity", "Debugging enabled");
 * 
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
