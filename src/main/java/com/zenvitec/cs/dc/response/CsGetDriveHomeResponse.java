/*
 * Adds homeDir and maintenanceText strings to the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsGetDriveHomeResponse extends CsResponseBaseAbstract{

public String homeDir; //root DriveUid(ホームディレクトリ)

public String maintenanceText;

}
