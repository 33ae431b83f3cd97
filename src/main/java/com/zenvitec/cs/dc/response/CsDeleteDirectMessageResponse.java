/*
 * Declares nothing of its own and exposes only the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsDeleteDirectMessageResponse extends CsResponseBaseAbstract{

}
