/*
 * Adds no fields and carries only the common response base fields.
 */
package com.zenvitec.cs.dc.response;

public class CsAgreeEulaResponse extends CsResponseBaseAbstract{
;}
