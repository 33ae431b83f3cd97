/*
 * Serializable, cloneable holder of one user's sync settings: user ID, password, server and home
 * URLs, application auth key, lock token and a numeric key. With the no-argument constructor every
 * String starts as an empty string and the key as null; the full constructor stores whatever it is
 * given, null included.
 */
package com.zenvitec.dm.fw.sync;

import java.io.Serializable;

/**
 * 同期機能のユーザー情報を取り扱うクラスです。
 *
 */
public class DmSyncUserInfoBean implements Serializable,Cloneable {

	/**
	 * Generated Serial Version UID.
	 */
	private static final long serialVersionUID = -950670454800127820L;
	
	/**
	 * The empty-string defaults let getters return a non-null String until a setter or the full
	 * constructor puts null.
	 */
	private String _userId= "";
	private String _password= "";
	private String _serverUrl= "";
	private String _userHomeUrl= "";
	private String _applicationAuthKey= "";
	private String _userLockToken= "";
	/**
	 * No default, so getKey returns null until a key is set.
	 */
	private Number _key;

	/** デフォルトコンストラクタ. 何もしない。 */
	public DmSyncUserInfoBean() { }

	/** 
	 * コンストラクタ.
	 * 
	 * @param userId
	 * @param password
	 * @param serverUrl
	 * @param userHomeUrl
	 * @param applicationAuthKey
	 * @param userLockToken
	 * @param key アプリケーションライセンス認証キー。
	 */
	public DmSyncUserInfoBean(String userId, String password, String serverUrl, String userHomeUrl, String applicationAuthKey, String userLockToken, Number key) {
		_userId = userId;
		_password = password;
		_serverUrl = serverUrl;
		_userHomeUrl = userHomeUrl;
		_applicationAuthKey = applicationAuthKey;
		_userLockToken = userLockToken;
		_key = key;
	}

	/** ユーザーIDを取得する。
	 * @return 設定されていない場合には空文字列。 */
	public String getUserId() {
		return _userId;
	}

	/** ユーザーIDを設定する。 */
	public void setUserId(String userId) {
		_userId = userId;
	}

	/** パスワードを取得する。
	 * @return 設定されていない場合には空文字列。 */
	public String getPassword() {
		return _password;
	}

	/** パスワードを設定する */
	public void setPassword(String password) {
		_password = password;
	}

	/** 同期対象となるサーバーのURLを取得する。
	 * @return 設定されていない場合は空文字列。 */
	public String getServerUrl() {
		return _serverUrl;
	}

	/** サーバーのURLを設定する */
	public void setServerUrl(String serverUrl) {
		_serverUrl = serverUrl;
	}

	/** ユーザーのHomeURLを取得する
	 * @return 設定されていない場合は空文字列。 */
	public String getUserHomeUrl() {
		return _userHomeUrl;
	}

	/** ユーザーのHomeURLを設定する */
	public void setUserHomeUrl(String userHomeUrl) {
		_userHomeUrl = userHomeUrl;
	}

	/** アプリケーション認証キーを取得する
	 * @return 設定されていない場合は空文字列。 */
	public String getApplicationAuthKey() {
		return _applicationAuthKey;
	}

	/** アプリケーション認証キーを設定する。 */
	public void setApplicationAuthKey(String applicationAuthKey) {
		_applicationAuthKey = applicationAuthKey;
	}

	/** ユーザーのロックトークンを取得する。
	 * @return 設定されていない場合は空文字列。 */
	public String getUserLockToken() {
		return _userLockToken;
	}

	/** ユーザーのロックトークンを設定する。 */
	public void setUserLockToken(String userLockToken) {
		_userLockToken = userLockToken;
	}

	/** アプリケーションライセンス認証キーを取得する。
	 * @return 設定されていない場合は null. */
	public Number getKey() {
		return _key;
	}

	/** アプリケーションライセンス認証キーを設定する。 */
	public void setKey(Number key) {
		this._key = key;
	}

	/** クローンを生成して返す。
	 * @return クローンオブジェクト。
	 */
	@Override
	public DmSyncUserInfoBean clone(){
		// Built with new instead of super.clone, so the result is always exactly
		// DmSyncUserInfoBean and fields added in a subclass are not copied.
		DmSyncUserInfoBean clone = new DmSyncUserInfoBean();
		clone.setApplicationAuthKey(this.getApplicationAuthKey());
		clone.setUserHomeUrl(this.getUserHomeUrl());
		clone.setPassword(this.getPassword());
		clone.setServerUrl(this.getServerUrl());
		clone.setUserHomeUrl(this.getUserHomeUrl());
		clone.setUserId(this.getUserId());
		clone.setUserLockToken(this.getUserLockToken());
		// Copies the Number reference; Strings are immutable, so sharing them is harmless, and the
		// key is shared the same way.
		clone.setKey(this.getKey());
		return clone;
	}
}
