/*
 * Receives the text result of an OAuth background task on the main thread.
 */
package com.zenvitec.nt.sns;

public interface OAuthTaskCallBack {
	void onPostExecute(final String res);
}
