package com.zenvitec.cs.dc.response;

/**
 * Register response, also inherited by CsUpdateUserInfoResponse, so a field added here appears in
 * both.
 */
public class CsRegisterResponse extends CsResponseBaseAbstract{

public String uuid ;
public String name;//userName
public String email;//e-mail
public String locale;//"user's language"
public String timezone;//user's time zone.
public String password;//user's password

}
