/*
 * Adds no members, so only the base class's status and error fields apply.
 */
package com.zenvitec.cs.dc.response;

public class CsDeleteDriveResponse extends CsResponseBaseAbstract{

}
