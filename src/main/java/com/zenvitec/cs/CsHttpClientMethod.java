/*
 * HTTP verbs that CsHttpClient can turn into requests.
 */
package com.zenvitec.cs;

public enum CsHttpClientMethod{
    GET,
    PUT,
    POST,
    DELETE,
}
