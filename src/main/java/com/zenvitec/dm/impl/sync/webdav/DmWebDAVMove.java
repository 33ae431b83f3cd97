/*
 * Reuses HttpPost to send a WebDAV MOVE request. getMethod returns MOVE in place of POST, while
 * the inherited URI and entity handling stay unchanged.
 */
package com.zenvitec.dm.impl.sync.webdav;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class DmWebDAVMove extends HttpPost {
	public final static String METHOD_NAME = "MOVE";
    public DmWebDAVMove() {
        super();
    }
    
    public DmWebDAVMove(final URI uri) {
        super(uri);
    }

    public DmWebDAVMove(final String uri) throws IllegalArgumentException {
        super(uri);
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    } 
}
