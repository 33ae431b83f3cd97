package com.zenvitec.cs.dc.response;

/**
* レスポンスデータ
* 
*/
public class CsResetPasswordResponse extends CsResponseBaseAbstract{

}
