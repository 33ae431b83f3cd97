/*
 * Adds no fields and relies entirely on the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsExcludeMemberFromDriveResponse extends CsResponseBaseAbstract{

}
