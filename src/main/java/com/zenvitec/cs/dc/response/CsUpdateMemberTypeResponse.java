/*
 * Empty subclass that exposes just the inherited status and error fields.
 */
package com.zenvitec.cs.dc.response;

public class CsUpdateMemberTypeResponse extends CsResponseBaseAbstract{

}
