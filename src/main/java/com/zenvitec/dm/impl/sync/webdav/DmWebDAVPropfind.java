/*
 * Builds WebDAV PROPFIND requests on top of HttpPost, so a request body can be attached as with
 * POST. Only the reported method name differs.
 */
package com.zenvitec.dm.impl.sync.webdav;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class DmWebDAVPropfind extends HttpPost {
	public final static String METHOD_NAME = "PROPFIND";
    public DmWebDAVPropfind() {
        super();
    }
    
    public DmWebDAVPropfind(final URI uri) {
        super(uri);
    }

    /**
     * A malformed string makes the inherited constructor throw IllegalArgumentException.
     */
    public DmWebDAVPropfind(final String uri) throws IllegalArgumentException {
        super(uri);
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }      
}
