package com.zenvitec.cs.dc.response;

/**
* レスポンスデータ
* 
*/
public class CsReplyToDriveResponse extends CsResponseBaseAbstract {
}
