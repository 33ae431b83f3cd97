/*
 * Adds a single message string to the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsGetDirectMessageResponse extends CsResponseBaseAbstract{

public String message;

}
