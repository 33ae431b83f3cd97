/*
 * Receives progress as a float percentage, a text label and a finish call.
 */
package com.zenvitec.nt;

public interface INtProgressUI {
	public void progress(float percentage);
	public void finish();
	public void setProgressText(String text);
}
