/*
 * Adds an isAlreadyMember flag to the inherited response fields.
 */
package com.zenvitec.cs.dc.response;

public class CsInviteToDriveResponse extends CsResponseBaseAbstract{
public boolean isAlreadyMember;
}
