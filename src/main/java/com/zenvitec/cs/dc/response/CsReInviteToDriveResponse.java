package com.zenvitec.cs.dc.response;

/**
* レスポンスデータ
* 
*/
public class CsReInviteToDriveResponse extends CsResponseBaseAbstract {
}
