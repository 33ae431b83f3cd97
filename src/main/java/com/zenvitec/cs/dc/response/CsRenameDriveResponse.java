/*
 * Adds nothing, so instances carry only the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsRenameDriveResponse extends CsResponseBaseAbstract{

}
