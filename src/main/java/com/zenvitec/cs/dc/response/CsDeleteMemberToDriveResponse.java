/*
 * Empty subclass whose instances hold only the common response base fields.
 */
package com.zenvitec.cs.dc.response;

public class CsDeleteMemberToDriveResponse extends CsResponseBaseAbstract{

}
