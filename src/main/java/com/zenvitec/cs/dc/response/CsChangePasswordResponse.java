package com.zenvitec.cs.dc.response;

/**
* レスポンスデータ
* 
*/
public class CsChangePasswordResponse extends CsResponseBaseAbstract{

}
