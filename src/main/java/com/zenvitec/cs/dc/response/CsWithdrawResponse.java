/*
 * Declares nothing beyond the inherited response base fields.
 */
package com.zenvitec.cs.dc.response;

public class CsWithdrawResponse extends CsResponseBaseAbstract{

}
