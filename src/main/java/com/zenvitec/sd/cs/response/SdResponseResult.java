/*
 * Fields shared by every response result: a maintenance flag and message, the HTTP status line and
 * numeric status code, a parsed body map, and the error name, message, code and data map.
 */
package com.zenvitec.sd.cs.response;

import java.util.HashMap;

import org.apache.http.StatusLine;

public abstract class SdResponseResult
	{
	public boolean isUnderMaintenance;
	public String maintMessage;
	
	public StatusLine statusLine;		//HTTP レスポンスステータスライン
	public HashMap<String, Object> bodyMessage;
	public String errorMessage;			//エラーメッセージ
	public String errorName;			//エラー名
	public HashMap<String, Object> errorData;	//エラーデータ
	public int errorCode = 0;				//エラーコード
	public int httpStatusCode;			//HTTPステータスコード
	}
