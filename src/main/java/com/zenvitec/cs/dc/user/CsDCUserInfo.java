/*
 * Mutable holder of one user's account, login, sync and premium-license state, with every field
 * public. onSuccessLogin marks the user as logged in, keeps the password that worked, clears
 * previousUserId and sets userType to 4. isLicenseValid and hasLicense both scan the "licenselist"
 * entries of licenseInfoCache for a matching licenseId. Only isLicenseValid also compares that
 * entry's expiry, against serverDate when the network is available and against the device clock
 * otherwise. clone builds a new instance by copying every field one at a time.
 */
package com.zenvitec.cs.dc.user;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.lb.LbInAppPurchaseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * ユーザ情報格納クラス
 */

public class CsDCUserInfo implements Cloneable {



	/** 会社ID */
	public String companyId; //会社ID
	public String coLoginId; //会社ログインID
	public String restHost;  // DCB/PDSのホスト名
	public String maintenanceCheckURL;
	
	/**
	 * Cleared by onSuccessLogin and copied unchanged by clone.
	 */
	public String previousUserId; //管理用１つ前のログインID

	
	// 危険ユーザか
	public boolean needRecovery;
	// リカバリー済みか
	public boolean completeRecovery;
	

	
	/** 会社種別 */
	public int companyVersion;
	/** 論理ロックトークン */
	public String userLockToken;	

	/** ユーザID */
	public String userId;
	/** Cell用のLogin名 */
	public String loginName;
	/** Cell用のPassc */
	public String passcode;
	
	public String email;

	public String password;


	/**
	 * 最後のユーザログイン結果を記録するBool。
	 * dcbを利用する場合は値の取扱を注意するように
	 */
	public boolean alreadyLogined;

	/**
	 * 最後に成功したログインのときのパスワードを保持する。パスワード変更時に使用
	 */
	public String loginedPassword;

	/** 自動ログインかどうか */
	public boolean autologin;

	public String locale;

	public String timezone;



	/** 会社から発行されたに権限 */

	public int userType;

    /** 最後に同期チェックした時間を記憶する(他者最終編集リストの日時とこの値を比較する) */
    public Date lastSyncedTime;

    /**
     * Basicコースのユーザーを再招待する間隔設定用
     */
    public Date lastInviteToBasicDate;
    /**
     * Basic有料コースで無料利用領域外にコンテンツが書きこまれたかを判定するフラグ
     */
    public double basicCourseCheckPoint;

	/* ************************************************************** */
	/*
	 * 以下シンク関連の、設定プロパティ
	 */
	/* ************************************************************** */

	/** 　PremiumUser用の自動的にどれだけの頻度で同期を行うかのプロパティ */
	public double autoSyncInterval;
	/** 非PremiumUser用のチェックポイントの確認時間 */
	public double autoSyncIntervalForFree;

	public boolean useSync;

	public boolean autoSync;
	public boolean syncWithCellular;
	public Date lastDownloadSyncedTime;

/* ************************************************************** */

    /***** ここからPremium用 ***********************************************/
	public String nickname;
	public String expireDateStr;

	/**
	 * Reference time that isLicenseValid compares expiries against while the network is available,
	 * so it must be non-null before that call is made.
	 */
	public Date serverDate;
	public boolean isGold ;
	public int remainingMonths;
	public Date expireDate;
	public String dcPlanName;
	public HashMap<String, Object> userActionInfoCache;
	
	
	public String userUsageDiskSpace;

	
	public Date serverTimeCache;



	// ライセンスの保持
	public HashMap<String, Object> licenseInfoCache;
	/**
	 * Returns false if licenseId, the cache or its "licenselist" value is null, or if no entry
	 * matches. Otherwise the first entry with an equal licenseId decides: its expireDateVal is
	 * divided by 1000 and turned into a Date. The license is valid only if that date is strictly
	 * after the reference date, so an expiry equal to the reference counts as invalid.
	 */
	public boolean isLicenseValid(String licenseId) {
		boolean ret = false;
		if ((licenseId == null) || (this.licenseInfoCache == null)) {
			return ret;
		}
		
		// The casts here and on each element require an ArrayList of HashMaps; any other type
		// throws ClassCastException.
		ArrayList<Object> licenselist = (ArrayList<Object>) this.licenseInfoCache.get("licenselist");
		if (licenselist == null) {
			return ret;
		}
		
		for (int i = 0; i < licenselist.size(); i++) {
			HashMap<String, Object> e = (HashMap<String, Object>) licenselist.get(i);
			String _licenseId = (String) e.get("licenseId");
			if (_licenseId != null && _licenseId.equals(licenseId)) {
				Date _expireDate = DmUtils
						.dateFromNumber(CmUtils.toDouble(e.get("expireDateVal"), 0) / 1000);
				// With a network connection the server's date is the reference; offline the device
				// clock is used instead.
				if (LbInAppPurchaseUtils.isNetworkAvailable()) {
					ret = (_expireDate.compareTo(serverDate) > 0) ? true : false;
				} else {
					Date now = new Date();
					ret = (_expireDate.compareTo(now) > 0) ? true : false;
				}
				// Stops at the first match, so later entries with the same licenseId are never
				// examined.
				break;
			}
		}
		
		return ret;
	}
	/**
	 * Performs the same lookup as isLicenseValid but ignores expiry, so it returns true for any
	 * entry with a matching licenseId, expired or not.
	 */
	public boolean hasLicense(String licenseId) {
		boolean ret = false;
		if ((licenseId == null) || (this.licenseInfoCache == null)) {
			return ret;
		}
		
		ArrayList<Object> licenselist = (ArrayList<Object>) this.licenseInfoCache.get("licenselist");
		if (licenselist == null) {
			return ret;
		}
		
		for (int i = 0; i < licenselist.size(); i++) {
			HashMap<String, Object> e = (HashMap<String, Object>) licenselist.get(i);
			String _licenseId = (String) e.get("licenseId");
			if (_licenseId != null && _licenseId.equals(licenseId)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	/**
	 * Returns false for every functionType and never reads the argument.
	 */
	public boolean isAvailablePremiumFunction(int functionType){
		return false;
	}
	/**
	 * Expiry-checked test of one fixed license id, delegated to isLicenseValid.
	 */
	public boolean isAppLicenseValid(){
		String licenseId = "NA";
		return this.isLicenseValid(licenseId);
	}

	
	
	/**
	 * Records a successful login by storing the password that worked and the auto-login choice; it
	 * is synchronized on this instance.
	 */
	public synchronized void  onSuccessLogin(String loginedPassword,boolean doAutoLogin){

		if(this.previousUserId!=null){
			this.previousUserId=null;
		}
		
		this.alreadyLogined=true;
		this.loginedPassword=loginedPassword;
		this.autologin=doAutoLogin;
		
		// ログイン後のユーザ種別は常に4
		if(this.userType!=4){
			this.userType=4;
		}
 	}

	
	/**
	 * Builds a new instance field by field instead of calling super.clone(), so any field added
	 * later is lost in copies unless a line is added here. Strings and Dates are shared
	 * references. The two cache maps get new HashMaps, but their values, such as the license list,
	 * stay shared.
	 */
	@Override
	protected CsDCUserInfo clone() throws CloneNotSupportedException {
		CsDCUserInfo cloned=new CsDCUserInfo();
        
		cloned.companyId=this.companyId;
		cloned.coLoginId=this.coLoginId;
		cloned.loginName=this.loginName;
		cloned.passcode=this.passcode;
		
		cloned.restHost=this.restHost;
		
		cloned.companyVersion=this.companyVersion;
		
		cloned.userId=this.userId;
		cloned.email=this.email;
		cloned.password=this.password;
		cloned.autologin=this.autologin;
		cloned.maintenanceCheckURL=this.maintenanceCheckURL;
		cloned.nickname=this.nickname;

		cloned.userType=this.userType;
 

		cloned.alreadyLogined=this.alreadyLogined;
		cloned.previousUserId=this.previousUserId;
		
		cloned.userLockToken=this.userLockToken;
		cloned.lastSyncedTime = this.lastSyncedTime;
		
		cloned.loginedPassword=this.loginedPassword;

		cloned.serverDate=this.serverDate;
		cloned.isGold=this.isGold;
		cloned.remainingMonths=this.remainingMonths;
		cloned.expireDate = this.expireDate;
		cloned.expireDateStr=this.expireDateStr;

		cloned.useSync=this.useSync;
		cloned.autoSync=this.autoSync;
		cloned.syncWithCellular=this.syncWithCellular;
		cloned.autoSyncInterval=this.autoSyncInterval;
		
		cloned.lastDownloadSyncedTime=this.lastDownloadSyncedTime;
		cloned.dcPlanName=this.dcPlanName;
		cloned.userUsageDiskSpace=this.userUsageDiskSpace;
		
		
		// A null cache stays null in the copy rather than becoming an empty map.
		if (this.licenseInfoCache != null) {
			cloned.licenseInfoCache = new HashMap<String, Object>(this.licenseInfoCache);
		}else{
			cloned.licenseInfoCache = null;
		}
		
		if (this.userActionInfoCache != null) {
			cloned.userActionInfoCache = new HashMap<String, Object>(this.userActionInfoCache);
		}else{
			cloned.userActionInfoCache = null;
		}
		
		cloned.serverTimeCache = this.serverTimeCache;
		cloned.lastInviteToBasicDate=this.lastInviteToBasicDate;
		cloned.basicCourseCheckPoint=this.basicCourseCheckPoint;
		cloned.autoSyncIntervalForFree=this.autoSyncIntervalForFree;
		cloned.needRecovery = this.needRecovery;
		cloned.completeRecovery = this.completeRecovery;

		cloned.locale = this.locale;
		cloned.timezone = this.timezone;
		
		cloned.needRecovery = this.needRecovery;
		cloned.completeRecovery = this.completeRecovery;
		return cloned;

	}
}
