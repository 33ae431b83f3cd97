/*
 * Sends WebDAV MKCOL requests through HttpPost. Only getMethod changes, so URI handling and any
 * attached body behave as they do for a POST.
 */
package com.zenvitec.dm.impl.sync.webdav;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class DmWebDAVMkcol extends HttpPost {
	public final static String METHOD_NAME = "MKCOL";
    public DmWebDAVMkcol() {
        super();
    }
    
    public DmWebDAVMkcol(final URI uri) {
        super(uri);
    }

    /**
     * A malformed string makes the inherited constructor throw IllegalArgumentException.
     */
    public DmWebDAVMkcol(final String uri) throws IllegalArgumentException {
        super(uri);
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }  
}
