package com.zenvitec.cs.dc.response;

/**
* レスポンスデータ
* ユーザー情報の登録、更新時で利用する
* 基本的な内容はCsRegisterResponseと同じ。必要な場合は継承しているCsRegisterResponseを利用する。
*/
public class CsUpdateUserInfoResponse extends CsRegisterResponse {

}
