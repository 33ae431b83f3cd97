/*
 * Static helpers that send one blocking HTTP GET or JSON POST with Apache HttpClient and pull a
 * value out of newline-separated key=value text. Each request builds its own client with connect
 * and read timeouts. It returns the response body only for status 200. Any other status and any
 * exception both become null, so callers cannot tell a timeout from a rejected request. The
 * client's connection manager is shut down in finally on every path, so no connection outlives the
 * call.
 */
package com.zenvitec.lc;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    // url に対して HTTP GET メソッドでアクセスする。
    // 文字列で返す。
    public static String get(String url, int connectionTimeout, int socketTimeout, final String charSet) {
        // Both timeouts are in milliseconds. connectionTimeout limits opening the connection and
        // socketTimeout limits each wait for data; in HttpClient a value of 0 means no limit.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        try {
            HttpGet httpGet = new HttpGet(url);

            // The handler reads the entity inside execute, which lets the client release the
            // connection. Any final status other than 200 gives null even when a body was sent.
            String ret = httpClient.execute(httpGet, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        // charSet is only the fallback used when the response's Content-Type
                        // declares no charset.
                        return EntityUtils.toString(response.getEntity(), charSet);
                    }
                    return null;
                }
            });
            return ret;
        } catch (ConnectTimeoutException e) {
        } catch(SocketTimeoutException e) {
        } catch (ClientProtocolException e) {
        } catch (Exception e) {
        } finally {
            // This also runs after the return value on the success path has been computed, so
            // every call ends by closing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        // Reached only when one of the catch blocks above swallowed an exception.
        return null;
    }

    // url に対して HTTP POST (application/json) メソッドでアクセスする。
    // 文字列で返す。
    public static String postJson(String url, String param, int connectionTimeout, int socketTimeout) {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams,socketTimeout);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        try {
            HttpPost httpPost = new HttpPost(url);
            // The one-argument StringEntity encodes param as ISO-8859-1, so characters outside
            // that set do not reach the server intact.
            StringEntity stringEntity = new StringEntity(param);
            // Not chunked, so the request carries a Content-Length header for the whole JSON body.
            stringEntity.setChunked(false);
            // The content type carries no charset parameter, so the server sees the body's
            // encoding only through the ISO-8859-1 bytes above.
            stringEntity.setContentType("application/json");
            httpPost.setEntity(stringEntity);

            String ret = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                    switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        // No default charset is passed, so a body without a declared charset is
                        // decoded with HttpClient's own default rather than a caller's choice.
                        return EntityUtils.toString(response.getEntity());
                    }
                    return null;
                }
            });
            return ret;
        } catch (ConnectTimeoutException e) {
        } catch(SocketTimeoutException e) {
        } catch (ClientProtocolException e) {
        } catch (Exception e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * input からフィールド名が field のものを取り出す
     * (key=value
     * の形式だと仮定)
     * @param field フィールド名
     * @param input 改行区切りの key=value 列
     * @return 値。見つからなければ null
     */
    public static String getListValue(String field, String input) {
        // The match is a plain prefix test, not a regex, so field is taken literally. The first
        // matching line wins: for field "id" and input "a=1\nid=7\r\nid=8", the result is "7". A
        // line "id=" gives "", not null, and a null input throws.
        String pattern = field + "=";

        // Any run of CR and LF characters is one separator, so blank lines and Windows line
        // endings never yield a line that matches by accident.
        String[] lines = input.split("[\\r\\n]+",-1);
        for(String line: lines) {
            if(line.startsWith(pattern)){
                // Only the prefix is removed, so an "=" inside the value and trailing spaces are
                // kept.
                String v = line.substring(pattern.length());
                return v;
            }
        }
        return null;
    }

}
