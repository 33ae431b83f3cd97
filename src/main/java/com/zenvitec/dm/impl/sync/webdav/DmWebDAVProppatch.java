/*
 * Builds WebDAV PROPPATCH requests on top of HttpPost, keeping POST's entity support for the
 * property body. getMethod reports PROPPATCH instead.
 */
package com.zenvitec.dm.impl.sync.webdav;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class DmWebDAVProppatch extends HttpPost {
	public final static String METHOD_NAME = "PROPPATCH";
    public DmWebDAVProppatch() {
        super();
    }
    
    public DmWebDAVProppatch(final URI uri) {
        super(uri);
    }

    /**
     * A malformed string makes the inherited constructor throw IllegalArgumentException.
     */
    public DmWebDAVProppatch(final String uri) throws IllegalArgumentException {
        super(uri);
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }      
}
