/*
 * Persists the current user's account, sync and license state in a settings model and hands out
 * copies of it as CsDCUserInfo objects. The user id, email, password, nickname and previous user
 * id are encrypted with a PBE built from a random per-model string before being stored as blobs,
 * and are decrypted the same way on load. A single _cache object is filled lazily from the model
 * by initUserInfo and replaced on every successful updateUserInfoForSettings, while a few
 * session-only values live in m_ fields and never reach the model. The property reads in
 * initUserInfo and the writes in updateUserInfoForSettings run through
 * CmTaskManager.safeRunOnUIThread, and removeUserInfo resets the record by writing a cleared copy
 * back through the same update path.
 */
package com.zenvitec.cs.dc.user;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.PBE;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtSystemSettings;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * This class is used to store current user info.
 * caution: once this class's api called, use this instance not to get from SettingsManager again.
 */
public class CsDCUserInfoSettings extends Settings{
	
	
	//The type of CsCabinetUserInfoSettingsModel
	public static final String MODELTYPE = "CabinetUserInfoSettings";
	
	//Latest model version of CsCabinetUserInfoSettingsModel
	public static final int MMJNT_CABINETUSER_MODEL_VERSION_LATEST = 1;
	
	//The data-type for encrypt data.
	public static final String MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE = "application/octet-stream";
	/**
	 * Key of the property holding the 16-character random string made in buildInitModel; every PBE
	 * in this class is built from it, so encrypted blobs are read back with the same value they
	 * were written with.
	 */
	public static final String MMJNT_CABINETUSER_PEROPERTY_INIT_STATE = "init";
	//The properties of settings
	public static final String MMJNT_CABINETUSER_PROPERTY_USERID = "userId";
	public static final String MMJNT_CABINETUSER_PROPERTY_PASSWORD = "password";
	public static final String MMJNT_CABINETUSER_PROPERTY_NICKNAME = "nickname";
	public static final String MMJNT_CABINETUSER_PROPERTY_EMAIL = "email";
	public static final String MMJNT_CABINETUSER_PROPERTY_AUTOLOGIN = "autologin";
	public static final String MMJNT_CABINETUSER_PROPERTY_TYPE = "type";
	public static final String MMJNT_CABINETUSER_PROPERTY_VERSION = "version";
	public static final String MMJNT_CABINETUSER_PROPERTY_USERLOCKTOKEN = "userLockToken";
	public static final String MMJNT_CABINETUSER_PROPERTY_LASTSYNCEDTIME = "lastSyncedTime";
	public static final String MMJNT_CABINETUSER_PROPERTY_LASTDOWNLOADSYNCEDTIME = "lastDownloadSyncedTime";
	public static final String MMJNT_CABINETUSER_PROPERTY_SYNCWITHCELLULAR = "syncWithCellular";
	public static final String MMJNT_CABINETUSER_PROPERTY_LASTINVITEDTOBASICDATE = "lastInvitedBasicDate";
	public static final String MMJNT_CABINETUSER_PROPERTY_USESYNC = "useSync";
	public static final String MMJNT_CABINETUSER_PROPERTY_AUTOSYNC = "autoSync";
	public static final String MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL = "autoSyncInterval";
	public static final String MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL_FOR_FREE = "autoSyncIntervalForFree";
	public static final String MMJNT_CABINETUSER_PROPERTY_ISPREMIUM = "premium";
	public static final String MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE = "expireDate";
	public static final String MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE_STRING = "expireDateStr";
	public static final String MMJNT_CABINETUSER_PROPERTY_LICENSE_INFO = "licenseInfo";
	public static final String MMJNT_CABINETUSER_PROPERTY_USERSTATUS = "userStatus";
	public static final String MMJNT_CABINETUSER_PROPERTY_COMPANYID = "companyId";
	public static final String MMJNT_CABINETUSER_PROPERTY_COMPANYVERSION = "companyVersion";
	public static final String MMJNT_CABINETUSER_PROPERTY_COLOGINID = "coLoginId";
	public static final String MMJNT_CABINETUSER_PROPERTY_PASSCODE = "passcode";
	public static final String MMJNT_CABINETUSER_PROPERTY_RESTHOST = "restHost";
	public static final String MMJNT_CABINETUSER_PROPERTY_MAINT_URL = "maintCheckURL";
	public static final String MMJNT_CABINETUSER_PROPERTY_PREMIUM_VALIDATE_CHACKPOINT = "basicValidateCheckPoint";
	public static final String MMJNT_CABINETUSER_PROPERTY_PREVIOUS_USERID = "prevUserId";
	public static final String MMJNT_CABINETUSER_PROPERTY_SERVER_DATE = "serverDate";
	public static final String MMJNT_CABINETUSER_PROPERTY_SERVER_LOCALE = "locale";
	public static final String MMJNT_CABINETUSER_PROPERTY_SERVER_TIMEZONE = "timezone";
	public static final String MMJNT_CABINETUSER_PROPERTY_LOGINNAME = "loginName";	
	public static final String MMJNT_CABINETUSER_PROPERTY_COMPLETE_RECOVERY = "completeRecovery";
	public static final String MMJNT_CABINETUSER_COURSE_ID="dcCourceId";
	
	
	public CsDCUserInfoSettings(SettingsManager manager, String modelID, IModel iModel) {
		super(manager, modelID, iModel);
	}
	
	/**
	 * get instance from system settings
	 */
	public synchronized static CsDCUserInfoSettings getInstanceFromSystemSettings(){
		NtSystemSettings systemSettings = NtSystemSettings.getInstance();
		// The cast throws ClassCastException if the settings registered under MODELTYPE are of
		// another class; if getSettings returns null, so does this method.
		CsDCUserInfoSettings userInfoSettings = (CsDCUserInfoSettings) systemSettings.getSettings(MODELTYPE);
		return userInfoSettings;
	}
	
	
	/**
	 * Lazily built decrypted view of the model; callers only ever receive clones of it, so edits
	 * to a returned object change nothing until that object is passed to
	 * updateUserInfoForSettings.
	 */
	private CsDCUserInfo _cache;
	/**
	 * Session-only values: they are never written to the model, only copied from the last
	 * successfully saved CsDCUserInfo and merged into _cache when it is first built, so a new
	 * instance starts again from these defaults (false, null, -1).
	 */
	private boolean m_needRecovery;
	private boolean m_isAlreadyLogined;
    private String m_loginedPassword;
    private String m_dcPlanName;
    private String m_userUsageDiskSpace;
    private boolean m_isGold = false;
    private int m_remainingMonths = -1;
    

	/** sets up the initial properties of a new model.
	 * @param iModel the model of this settings.
	 */
	public static void buildInitModel(IModel iModel){
		// The key string is set first because the encrypted properties are later read and written
		// with a PBE built from it; the remaining identity properties start as null blobs and
		// autologin starts false.
		iModel.setProperty(MMJNT_CABINETUSER_PEROPERTY_INIT_STATE, generateRandomString(16));
		iModel.setVersion(MMJNT_CABINETUSER_MODEL_VERSION_LATEST);
		iModel.setProperty(MMJNT_CABINETUSER_PROPERTY_USERID, (Blob)null);
		iModel.setProperty(MMJNT_CABINETUSER_PROPERTY_EMAIL, (Blob)null);
		iModel.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOLOGIN, false);
		iModel.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSWORD, (Blob)null);
		iModel.setProperty(MMJNT_CABINETUSER_PROPERTY_MAINT_URL, (Blob)null);
		iModel.setProperty(MMJNT_CABINETUSER_PROPERTY_USERLOCKTOKEN, (Blob)null);
	}

	/**
	 * Reads through the model this settings object owns, so once the cache exists the returned
	 * copy reflects _cache rather than a fresh read.
	 */
	public CsDCUserInfo getUserInfo(){
		return this.getUserInfoWithModel(this.getModel());
	}
	
	/**
	 * Returns null when the model's type is not MODELTYPE or when cloning fails. The model is
	 * decoded only while _cache is null, so after that the iModel argument is not read and a clone
	 * of the existing cache is returned.
	 */
	public CsDCUserInfo getUserInfoWithModel(final IModel iModel)
	{
		String type = iModel.getModelType();
		CmLog.debug("model type:%s",type);
		if(MODELTYPE.equals(type)){
			if (_cache == null) {
				// initUserInfo already stores its result in _cache; the session-only fields are
				// then copied on top, because the model holds no values for them.
				CsDCUserInfo cache = initUserInfo(iModel);					
				cache.alreadyLogined = m_isAlreadyLogined;
				cache.loginedPassword = m_loginedPassword;
				cache.dcPlanName = m_dcPlanName;
				cache.userUsageDiskSpace = m_userUsageDiskSpace;
				cache.needRecovery = m_needRecovery;
				cache.isGold = m_isGold;
				cache.remainingMonths = m_remainingMonths;
				
				_cache = cache;
			}
			try {
				// Handing out a clone keeps callers from changing _cache directly.
				return _cache.clone();
			}
			catch (CloneNotSupportedException e) {
				CmLog.error(e);
			}
		}
		return null;
	}

	/**
	 * Encrypts the identity strings on the calling thread, then writes every persisted field,
	 * replaces _cache with a clone of userInfo and calls ensureSaved, all inside one UI-thread
	 * task. Returns false without writing when the model or userInfo is null, and false without
	 * touching the session-only fields when safeRunOnUIThread reports failure; otherwise true.
	 */
	public boolean updateUserInfoForSettings(final CsDCUserInfo userInfo) {
		IModel iModel = this.getModel();
		if (null == iModel) {
			return false;
		}
		if (null == userInfo) {
			return false;
		}
		// One PBE serves all five encryptions and is cleared in the finally block on every exit
		// path, including a failed UI-thread task or an exception while encrypting.
		PBE pbe = new PBE(getModel().getPropertyAsString(MMJNT_CABINETUSER_PEROPERTY_INIT_STATE));
		try {
			final byte[] userIdBytes;
			final byte[] passwordBytes;
			final byte[] nickNameBytes;
			final byte[] emailBytes;
			final byte[] previousUserIdBytes;

			// A null string is not encrypted; it becomes a null blob property in the task below.
			if (null != userInfo.userId) {
				userIdBytes = pbe.encryptString(userInfo.userId);
			}
			else {
				userIdBytes = null;
			}

			if (null != userInfo.email) {
				emailBytes = pbe.encryptString(userInfo.email);
			}
			else {
				emailBytes = null;
			}
			if (null != userInfo.password) {
				passwordBytes = pbe.encryptString(userInfo.password);
			}
			else {
				passwordBytes = null;
			}
			if (null != userInfo.nickname) {
				nickNameBytes = pbe.encryptString(userInfo.nickname);
			}
			else {
				nickNameBytes = null;
			}
			if (null!= userInfo.previousUserId) {
				previousUserIdBytes = pbe.encryptString(userInfo.previousUserId);
			}else {
				previousUserIdBytes = null;
			}
			// must ensure saved
			CmTaskManager manager = CmTaskManager.getInstance();
			// The byte arrays are final locals so the anonymous Runnable can capture them; all
			// model mutations and the ensureSaved call happen together inside it.
			boolean result = manager.safeRunOnUIThread(new Runnable() {

				@Override
				public void run() {
					Blob userdata;
					IModel userInfoSettingModel = CsDCUserInfoSettings.this.getModel();
					if (null != userIdBytes) {
						// Each encrypted value is wrapped with the octet-stream MIME type;
						// initUserInfo reads only the blob data back, not the type.
						userdata = new Blob(userIdBytes, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE);
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_USERID,userdata);
					}
					else {
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_USERID,(Blob)null);
					}					
					if (null != emailBytes) {
						userdata = new Blob(emailBytes, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE);
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_EMAIL,userdata);
					}
					else {
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_EMAIL,(Blob)null);
					}
					if (null != passwordBytes) {
						userdata = new Blob(passwordBytes, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE);
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSWORD,userdata);
					}
					else {
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_PASSWORD,(Blob)null);
					}
					// These fields are stored unencrypted; userType goes under the userStatus key,
					// which initUserInfo reads back with USERTYPE_NOT_REGIST (1) as its default.
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOLOGIN,userInfo.autologin);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_MAINT_URL,userInfo.maintenanceCheckURL);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_USERSTATUS,userInfo.userType);
					if (null != nickNameBytes) {
						userdata = new Blob(nickNameBytes, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE);
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_NICKNAME,userdata);
					}
					else {
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_NICKNAME,(Blob)null);
					}
					
					if (null!= previousUserIdBytes) {
						userdata = new Blob(previousUserIdBytes, MMJNT_CABINETUSER_ENCRYPTDATA_MIMETYPE);
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_PREVIOUS_USERID, userdata);
					}else {
						userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_PREVIOUS_USERID, (Blob)null);
					}
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_USERLOCKTOKEN,userInfo.userLockToken);					
					// missing dates are stored as the epoch
					double lastSyncedTimme = DmUtils.dateAsNumber(userInfo.lastSyncedTime != null ? userInfo.lastSyncedTime : new Date(0));
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_LASTSYNCEDTIME,lastSyncedTimme);
					double lastDownloadSyncedTimmeDouble = DmUtils.dateAsNumber(userInfo.lastDownloadSyncedTime != null ? userInfo.lastDownloadSyncedTime : new Date(0));
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_LASTDOWNLOADSYNCEDTIME,lastDownloadSyncedTimmeDouble);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_USESYNC,userInfo.useSync);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC,userInfo.autoSync);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL,userInfo.autoSyncInterval);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL_FOR_FREE,userInfo.autoSyncIntervalForFree);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_SYNCWITHCELLULAR,userInfo.syncWithCellular);
					// On load, initUserInfo turns stored numbers of 1.0 or less back into null for
					// this date, the last-download time, the expiry date and the server date, but
					// lastSyncedTime is always converted to a Date.
					double lastInvitedTimme = DmUtils.dateAsNumber(userInfo.lastInviteToBasicDate != null ? userInfo.lastInviteToBasicDate : new Date(0));
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_LASTINVITEDTOBASICDATE,lastInvitedTimme);
					double expireDate = DmUtils.dateAsNumber(userInfo.expireDate!=null ? userInfo.expireDate : new Date(0));
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE,expireDate);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE_STRING,userInfo.expireDateStr);
					double serverDate = DmUtils.dateAsNumber(userInfo.serverDate!=null ? userInfo.serverDate : new Date(0));
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_DATE,serverDate);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_LICENSE_INFO,userInfo.licenseInfoCache);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_PREMIUM_VALIDATE_CHACKPOINT, userInfo.basicCourseCheckPoint);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_LOCALE,userInfo.locale);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_SERVER_TIMEZONE,userInfo.timezone);
					userInfoSettingModel.setProperty(MMJNT_CABINETUSER_PROPERTY_COMPLETE_RECOVERY,userInfo.completeRecovery);
					try {
						// _cache becomes a clone of the caller's object, so its session-only
						// fields come from userInfo directly rather than from the m_ fields, and
						// later edits by the caller do not reach the cache.
						_cache = userInfo.clone();
					}
					catch (CloneNotSupportedException e) {
						CmLog.error(e);
					}

					NtSystemSettings.getInstance().ensureSaved(new ModelManagerSaveContext());
				}});
			// On failure the session-only m_ fields keep their old values.
			if (!result) {
				return result;
			}

			// These values never reach the model; they are kept only in memory for the next time
			// _cache is rebuilt.
			m_loginedPassword = userInfo.loginedPassword;
			m_isAlreadyLogined = userInfo.alreadyLogined;
			m_dcPlanName = userInfo.dcPlanName;
			m_userUsageDiskSpace = userInfo.userUsageDiskSpace;
			m_needRecovery = userInfo.needRecovery;
			m_isGold = userInfo.isGold;
			m_remainingMonths =userInfo.remainingMonths;
			
		}
		finally {		
			pbe.clear();
		}			
	
		return true;
	}	
	
	/**
	 * Decodes the whole model into a new CsDCUserInfo on the UI thread, decrypting each identity
	 * blob that is present and applying defaults for absent properties. It also stores the result
	 * in _cache from inside the task, and returns whatever safeRunOnUIThread yields for the
	 * Callable.
	 */
	@SuppressWarnings("unchecked")
	private CsDCUserInfo initUserInfo(final  IModel iModel)
	{
		CmTaskManager manager = CmTaskManager.getInstance();
		CsDCUserInfo result = manager.safeRunOnUIThread(new Callable<CsDCUserInfo>() {
			
			@Override
			public CsDCUserInfo call() throws Exception {
				// Built from the same init-state property that updateUserInfoForSettings uses when
				// encrypting.
				PBE pbe = new PBE(iModel.getPropertyAsString(MMJNT_CABINETUSER_PEROPERTY_INIT_STATE));
				
				CsDCUserInfo cacheModel = new CsDCUserInfo();
				Blob userIdBytes = iModel.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_USERID);
				// An absent blob leaves the field unassigned here, so it keeps whatever a new
				// CsDCUserInfo holds.
				if (null != userIdBytes) {
					cacheModel.userId = pbe.decryptString(userIdBytes.getData());
				}
				Blob emainBytes = iModel.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_EMAIL);
				if (null != emainBytes) {
					cacheModel.email = pbe.decryptString(emainBytes.getData());
				}
				Blob passwordBytes = iModel.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_PASSWORD);
				if (null != passwordBytes) {
					cacheModel.password = pbe.decryptString(passwordBytes.getData());
				}
				cacheModel.autologin = iModel.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_AUTOLOGIN, false);
				cacheModel.maintenanceCheckURL = iModel.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_MAINT_URL);
				
				Blob nickNameBytes = iModel.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_NICKNAME);
				if (null!= nickNameBytes) {
					cacheModel.nickname = pbe.decryptString(nickNameBytes.getData());
				}
				
				cacheModel.userType = iModel.getPropertyAsInt(MMJNT_CABINETUSER_PROPERTY_USERSTATUS, CsDCUserType.USERTYPE_NOT_REGIST);
				
				Blob previousUserIdBytes = iModel.getPropertyAsBlob(MMJNT_CABINETUSER_PROPERTY_PREVIOUS_USERID);
				if (null != previousUserIdBytes) {
					cacheModel.previousUserId = pbe.decryptString(previousUserIdBytes.getData());
				}
				cacheModel.userLockToken = iModel.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_USERLOCKTOKEN);
				cacheModel.lastSyncedTime = DmUtils.dateFromNumber(iModel.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_LASTSYNCEDTIME, 0.0));
				double lastDownloadSyncedTimeDouble = iModel.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_LASTDOWNLOADSYNCEDTIME, 0.0);
				// Values of 1.0 or less, including the 0.0 default for a missing property, yield
				// null instead of a Date; lastSyncedTime above has no such check.
				if(lastDownloadSyncedTimeDouble > 1.0){
					cacheModel.lastDownloadSyncedTime = DmUtils.dateFromNumber(lastDownloadSyncedTimeDouble);
				}else {
					cacheModel.lastDownloadSyncedTime = null;
				}
				cacheModel.useSync = iModel.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_USESYNC,false);
				cacheModel.autoSync = iModel.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC,true);
				cacheModel.syncWithCellular = iModel.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_SYNCWITHCELLULAR, false);
				// With no stored value the premium interval defaults to
				// CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN and the free interval below to 24
				// * 60 * 60.0 = 86400.0.
				double autoSyncInterval =iModel.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL, CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN);
		
				cacheModel.autoSyncInterval = autoSyncInterval;
				double autoSyncIntervalForFree = iModel.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_AUTOSYNC_INTERVAL_FOR_FREE, 24 * 60 * 60.0);
				cacheModel.autoSyncIntervalForFree = autoSyncIntervalForFree;
				
				double lastInvitedToBasicDateNum = iModel.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_LASTINVITEDTOBASICDATE, 0.0);
				if(lastInvitedToBasicDateNum > 1.0){
					cacheModel.lastInviteToBasicDate = DmUtils.dateFromNumber(lastInvitedToBasicDateNum);
				}
				else{
					cacheModel.lastInviteToBasicDate = null;
				}
				
				double expireDateNum = iModel.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE,0.0);
				if(expireDateNum > 1.0){
					cacheModel.expireDate =DmUtils.dateFromNumber(expireDateNum); 
				}else{
					cacheModel.expireDate = null;
				}
				cacheModel.expireDateStr = iModel.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_PREMIUM_EXPIREDATE_STRING);
				// This unchecked cast is why the method suppresses unchecked warnings; a stored
				// object that is not a HashMap fails here with ClassCastException.
				cacheModel.licenseInfoCache = (HashMap<String,Object>)iModel.getPropertyAsObject(MMJNT_CABINETUSER_PROPERTY_LICENSE_INFO);
				
				double serverDateNum = iModel.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_SERVER_DATE,0.0);
				if(serverDateNum > 1.0){
					cacheModel.serverDate = DmUtils.dateFromNumber(serverDateNum); 
				}else{
					cacheModel.serverDate = null;
				}
				// A missing checkpoint defaults to Double.MAX_VALUE, the same value removeUserInfo
				// writes when clearing.
				cacheModel.basicCourseCheckPoint = iModel.getPropertyAsDouble(MMJNT_CABINETUSER_PROPERTY_PREMIUM_VALIDATE_CHACKPOINT, Double.MAX_VALUE);

				cacheModel.locale = iModel.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_SERVER_LOCALE);
				cacheModel.timezone = iModel.getPropertyAsString(MMJNT_CABINETUSER_PROPERTY_SERVER_TIMEZONE);

				cacheModel.completeRecovery = iModel.getPropertyAsBool(MMJNT_CABINETUSER_PROPERTY_COMPLETE_RECOVERY, false);
				_cache = cacheModel;
				return cacheModel;
			}});		
		return result;		
	}	
	
	/**
	 * Clears the signed-in user by taking a copy of the current user info, moving userId into
	 * previousUserId, resetting identity, license and sync fields to defaults, and saving that
	 * copy through updateUserInfoForSettings. The feature manager is notified afterwards even when
	 * no user info could be read, in which case the update returns false and nothing is written.
	 */
	public void removeUserInfo()
	{
		CsDCUserInfo cacheModel = this.getUserInfo();
		if(cacheModel != null){
			// Done before userId is cleared so the id survives as previousUserId, which is stored
			// encrypted.
			cacheModel.previousUserId = cacheModel.userId;
			cacheModel.userType = CsDCUserType.USERTYPE_NOT_REGIST;
			cacheModel.userId = null;
			cacheModel.password = null;
			cacheModel.nickname = null;
			cacheModel.maintenanceCheckURL = null;
			cacheModel.email = null;
			// autologin goes to true, and lastSyncedTime to the epoch, the same value
			// updateUserInfoForSettings substitutes for a null date.
			cacheModel.autologin = true;
			cacheModel.loginedPassword = null;
			cacheModel.alreadyLogined = false;
			cacheModel.userLockToken = null;
			cacheModel.lastSyncedTime = new Date(0);
			cacheModel.serverDate = null;
			cacheModel.isGold = false;
			cacheModel.remainingMonths = -1;
			cacheModel.expireDate = null;
			cacheModel.expireDateStr = null;
			cacheModel.dcPlanName = null;
			cacheModel.userUsageDiskSpace = null;
			cacheModel.licenseInfoCache = null;
			cacheModel.userActionInfoCache = null;

			cacheModel.syncWithCellular = false;

			cacheModel.lastDownloadSyncedTime = null;
			cacheModel.lastInviteToBasicDate = null;
			cacheModel.useSync = false;
			cacheModel.autoSync = true;
			cacheModel.basicCourseCheckPoint = Double.MAX_VALUE;
			cacheModel.autoSyncInterval = CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN;

			cacheModel.locale = null;
			cacheModel.timezone = null;

			cacheModel.needRecovery = false;
			cacheModel.completeRecovery = false;
		}		
				
		// Because _cache is replaced with a clone of this object and the m_ fields are copied from
		// it, the session-only values cleared above, such as alreadyLogined, loginedPassword and
		// dcPlanName, reset in both places.
		this.updateUserInfoForSettings(cacheModel);

		//notify state changed
    	NtFeatureManager manager = NtFeatureManager.getInstance();
    	manager.notifyConditionChanged();
	}
	

	
	/**
	 * Builds a string of cnt characters, each drawn by SecureRandom uniformly from the 62 letters
	 * and digits; for the 16 used by buildInitModel that gives 62^16 possible values, and a cnt of
	 * 0 or less yields an empty string.
	 */
	private static String generateRandomString(int cnt)
	{
		SecureRandom rnd=new SecureRandom();
		java.lang.StringBuilder buf=new java.lang.StringBuilder();
		for(int i=0;i<cnt;i++){
			// nextInt(62) returns 0 to 61, always a valid index into the same alphabet used on the
			// next line.
			int r = rnd.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".length());
			buf.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(r));
		}
		return buf.toString();
	}
}
