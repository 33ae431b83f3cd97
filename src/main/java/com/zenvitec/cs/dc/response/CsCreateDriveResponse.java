/*
 * Extends the common response base with one driveId string field.
 */
package com.zenvitec.cs.dc.response;

public class CsCreateDriveResponse extends CsResponseBaseAbstract {

public String driveId;

}
