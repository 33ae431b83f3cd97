/*
 * Sends requests to the cloud service through one Apache DefaultHttpClient and returns the status
 * code and body text. The URL is built from the context's REST host plus a context root and a
 * command. createRequest then builds the request for the method: a UTF-8 JSON body from a string,
 * or a form body from name-value pairs. It also adds the user agent and X-DM headers taken from
 * CsCloudServiceContext. The private sendRequestWithURL runs the request with a response handler
 * that fills an HttpClientResponseBean. Any failure ends as a null bean, so callers must treat
 * null as "no response".
 */
package com.zenvitec.cs;

import com.zenvitec.cm.CmLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CsHttpClient{
    private final static String USERAGENT = "MMJCmCloudService/1.0";
    /**
     * One client per instance: its cookie store and timeout params are shared by every request
     * sent through this object.
     */
    private DefaultHttpClient client = new DefaultHttpClient();
    /**
     * Non-2xx responses are still returned as beans with their status code; body stays null for
     * 404.
     */
    public class HttpClientResponseBean{
        public String body;
        public int httpStatusCode;
        private HttpClientResponseBean(){}
        private HttpClientResponseBean(String body, int statusCode){
            this.body = body;
            this.httpStatusCode = statusCode;
        }
        /**
         * Accepts 200–299 only, e.g. 204 gives true and 300 gives false.
         */
        public boolean isSuccessStatusCode(){
            int code = this.httpStatusCode;
            if(code>199 && code<300 ) return true;
            return false;
        }
    }
    public HttpClientResponseBean sendRequestWithCommand(String contextRoot, String command, CsHttpClientMethod method, String param){
        HttpClientResponseBean bean= null;
        try {
            CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();
            URI uri =  new URI(ctx.getRestHost()+contextRoot+command);
            bean = sendRequestWithURL(uri, method, param);

        } catch (URISyntaxException e) {
        }
        return bean;
    }

    /**
     * Same URL building, but the body is form-encoded from name-value pairs; only POST produces a
     * request.
     */
    public HttpClientResponseBean sendRequestWithCommand(String contextRoot, String command, CsHttpClientMethod method, ArrayList<NameValuePair> paramDic){
        HttpClientResponseBean bean= null;
        try {
            CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();
            URI uri =  new URI(ctx.getRestHost()+contextRoot+command);
            bean = sendRequestWithParamDic(uri, method, paramDic);

        } catch (URISyntaxException e) {
        }
        return bean;
    }

    /**
     * Uses the context's REST base path as the context root.
     */
    public HttpClientResponseBean sendRequestWithCommand(String command, CsHttpClientMethod method, String param){
        CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();        
        return sendRequestWithCommand(ctx.getRestBasePath(), command, method, param);   
    }
    /**
     * GET and DELETE ignore param; POST and PUT send it as a UTF-8 JSON body. An unlisted method
     * returns null.
     */
    private HttpUriRequest createRequest(CsHttpClientMethod m, URI uri, String param) throws UnsupportedEncodingException{
        HttpUriRequest request = null;

        StringEntity paramEntity = null;
        switch (m) {
        case GET: {
            request = new HttpGet(uri);
            break;
        }
        case POST: {
            HttpPost req = new HttpPost(uri);
            req.setHeader(HTTP.CONTENT_TYPE, "application/json");
            paramEntity = new StringEntity(param,HTTP.UTF_8);
            // Not chunked, so the body goes with a Content-Length header.
            paramEntity.setChunked(false);
            paramEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
            paramEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8));
            req.setEntity(paramEntity);
            request = req;
            break;
        }
        case PUT: {
            HttpPut req = new HttpPut(uri);
            req.setHeader(HTTP.CONTENT_TYPE, "application/json");
            paramEntity = new StringEntity(param,HTTP.UTF_8);
            paramEntity.setChunked(false);
            paramEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
            paramEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8));
            req.setEntity(paramEntity);
            request = req;
            break;
        }
        case DELETE: {
            request = new HttpDelete(uri);
            break;
        }
        default: {
            return null;
        }
        }
        // Reached only after a request was built, so every supported method gets the same identity
        // headers.
        CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();
        request.addHeader(HTTP.USER_AGENT, USERAGENT);
        request.addHeader("X-DM-Locale", ctx.getLocale());
        request.addHeader("X-DM-ProductName", ctx.getProductName());
        request.addHeader("X-DM-ProductVersion", ctx.getProductVersion());
        return request;
    }

    /**
     * Only POST is supported here; any other method returns null, and the later execute of that
     * null request ends as a logged error and a null bean.
     */
    private HttpUriRequest createRequest(CsHttpClientMethod m, URI uri, ArrayList<NameValuePair> paramDic) throws UnsupportedEncodingException{
        HttpUriRequest request = null;

        switch (m) {
        case POST: {
            HttpPost req = new HttpPost(uri);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramDic, "UTF_8");		
            req.setEntity(entity);
            request = req;
            break;
        }
        default: {
            return null;
        }
        }
        CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();
        request.addHeader(HTTP.USER_AGENT, USERAGENT);
        request.addHeader("X-DM-Locale", ctx.getLocale());
        request.addHeader("X-DM-ProductName", ctx.getProductName());
        request.addHeader("X-DM-ProductVersion", ctx.getProductVersion());
        return request;
    }

    /**
     * Any Throwable from building or sending the request is logged and turned into a null result.
     */
    public HttpClientResponseBean sendRequestWithURL(URI uri, CsHttpClientMethod method, String param){
        HttpClientResponseBean bean = null;
        try{
            HttpUriRequest req = createRequest(method, uri,param);
            bean = sendRequestWithURL(req);
        }catch(Throwable ex){
            CmLog.error(ex);
        }
        return bean;
    }

    public HttpClientResponseBean sendRequestWithParamDic(URI uri, CsHttpClientMethod method, ArrayList<NameValuePair> paramDic){
        HttpClientResponseBean bean = null;
        try{
            HttpUriRequest req = createRequest(method, uri, paramDic);
            bean = sendRequestWithURL(req);
        }catch(Throwable ex){
            CmLog.error(ex);
        }
        return bean;
    }

    /**
     * The handler reads the entity inside execute, so the body is fully read before the connection
     * is released. UTF-8 is used only when the response names no charset. For 404 the body is not
     * read and stays null.
     */
    private HttpClientResponseBean sendRequestWithURL(HttpUriRequest req) throws ClientProtocolException, IOException{				
        HttpClientResponseBean result = client.execute(req, 
                new ResponseHandler<HttpClientResponseBean>() {
            @Override
            public HttpClientResponseBean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                HttpClientResponseBean bean = new HttpClientResponseBean();
                bean.httpStatusCode = response.getStatusLine().getStatusCode();
                String responseBody;
                switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK: {
                    responseBody = EntityUtils.toString(response.getEntity(),HTTP.UTF_8);
                    bean.body = responseBody;
                    break;
                }
                case HttpStatus.SC_NOT_FOUND: {
                    break;
                }
                default: {	
                    responseBody = EntityUtils.toString(response.getEntity(),HTTP.UTF_8);
                    bean.body = responseBody;
                    break;
                }
                }
                return bean;
            }
        });
        return result;
    }

    /**
     * Emptying the cookie store drops session cookies, so the next request starts a new session.
     */
    public synchronized void clearSession(){
        client.getCookieStore().clear();
    }

    /**
     * Both values are in milliseconds (0 means no limit) and apply to requests sent afterwards
     * through the shared params.
     */
    public void setTimeout(int connectionTimeout, int soTimeout){
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
    }

}
