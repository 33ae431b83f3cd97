/*
 * Manages the signed-in cloud cabinet user: most operations build a request param and hand it to a
 * CsCloudServiceExecutorAsyncTaskLoader or a CsCloudServiceStateMachine together with the name of
 * a server method, such as "executeGetUserInfoWithParams". On NO_ERROR they copy the result into
 * the CsDCUserInfo held by CsDCUserInfoSettings, and most then pass the response to the caller's
 * callback. Loader-based calls are first posted to the UI thread through CmTaskManager, while the
 * "Sync" methods run inline and are wrapped by DmAsyncTaskLoaderHelper for their async forms.
 * Withdraw and disconnect refuse while DmDCSyncManager is processing, then stop sync and clear
 * stored user info and sessions under the CsCloudService disconnect lock. Lock and unlock keep a
 * random lock token in the cached user info between the two calls.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.params.CsChangePasswordParam;
import com.zenvitec.cs.dc.params.CsDeleteDirectMessageParam;
import com.zenvitec.cs.dc.params.CsGetDirectMessageParam;
import com.zenvitec.cs.dc.params.CsGetUserAndSystemInfoParam;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsLockUserParam;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.params.CsUnlockUserParam;
import com.zenvitec.cs.dc.params.CsUpdateUserInfoParam;
import com.zenvitec.cs.dc.params.CsWithdrawParam;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.cs.dc.response.CsGetDirectMessageResponse;
import com.zenvitec.cs.dc.response.CsGetUserAndSystemInfoResopnse;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.response.CsUnlockUserResponse;
import com.zenvitec.cs.dc.response.CsUpdateUserInfoResponse;
import com.zenvitec.cs.dc.response.CsWithdrawResponse;
import com.zenvitec.cs.dc.user.CsDCPremiumUserAutoSyncInterval;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmAsyncTaskLoaderHelper;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.CabinetUserAccount;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Has no fields of its own; every method reads and writes the shared CsDCUserInfoSettings
 * instance, so a fresh instance, as signOut creates, acts on the same cached user.
 */
public class CsDigitalCabinetUserManager {
	public CsResponseBaseAbstract updateUserInfoCacheSync(final int userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		return null;
	}
	/**
	 * Wraps updateUserInfoCacheSync in a DmAsyncTaskLoaderHelper; the callback is invoked inside
	 * the Callable on whatever thread the helper runs it, and is not posted to the UI thread here.
	 */
	public void updateUserInfoCache(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		DmAsyncTaskLoaderHelper helper = new DmAsyncTaskLoaderHelper(ctx, new Callable<Void>(){
			@Override
			public Void call() throws Exception {
				// userInteractionMode is an AutoLoginBehavior here, so this resolves to the
				// overload below that makes the two server requests.
				final CsResponseBaseAbstract csResponse = CsDigitalCabinetUserManager.this.updateUserInfoCacheSync(userInteractionMode);
				if (callback != null) {
					callback.callBack(csResponse);
				}
				return null;
			}
			
		});
		helper.forceLoad();
	}
	/**
	 * Makes two requests in order: user and system settings first, then user info only if the
	 * first returned NO_ERROR. The returned response is from the last request run, so if the first
	 * fails (for example with REQUEST_FAIL_FOR_SYNC) that error is returned and getUserInfoSync is
	 * never called.
	 */
	public CsResponseBaseAbstract updateUserInfoCacheSync(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode) {
		CsGetUserAndSystemInfoParam param = new CsGetUserAndSystemInfoParam();
		CsResponseBaseAbstract csResponse = getUserAndSystemSettingsSync(param, userInteractionMode);
		if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
			CsGetUserInfoParam getUseerParam = new CsGetUserInfoParam();
			csResponse = getUserInfoSync(getUseerParam, userInteractionMode);
		}
		return csResponse;
	}

	/**
	 * Withdraw account
	 */
	public void withdrawAsync(final String password, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		// The sync check, the stopSync call and the loader creation all happen in this Runnable
		// posted to the UI thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){public void run() {
			final DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
			// While a sync is running the withdraw is refused at once with REQUEST_FAIL_FOR_SYNC
			// and no server call is made.
			if (syncMgr.isProcessing()) {
				CsWithdrawResponse resp = new CsWithdrawResponse();
				resp.errorCode = CsCloudServiceErrorCode.REQUEST_FAIL_FOR_SYNC;
				if (callback != null) {
					callback.callBack(resp);
				}
			} else {
				//Stop sync task
				syncMgr.stopSync();
	
				//Do withdraw
				CsWithdrawParam param = new CsWithdrawParam();
				// The password is sent with the withdraw request so the server can confirm it.
				param.password = password;
	
				// The loader runs the server method named by the string with param and the given
				// auto-login behaviour, then calls the anonymous callback below with the result.
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, "executeWithdrawWithParams", param, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
	
					@Override
					public void callBack(CsResponseBaseAbstract csResponse) {
						// Local cleanup happens only after the server confirms the withdraw; on
						// any error the stored login and sync info are left as they were.
						if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
							//remove user info
							final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
							// Removing user info, resetting sync info and clearing both sessions
							// are done under the shared disconnect lock so other code holding the
							// same lock never sees them half done.
							synchronized (CsCloudService.getDisconnectLockObject()) {
								settings.removeUserInfo();
								//clear sync task application temporary settings info
								DmDCSyncManager.getInstance().resetAllSyncInfo();
								//clear session info of syncTask
								CsCloudService.clearSession();
								FMWebDAVRequest.clearSession();
							}
							// Drive data is cleared after the lock is released.
							CabinetUtils.clearAllDrive(true);
						}
						// The caller is told the outcome in every case, success or failure.
						if (callback != null) {
							callback.callBack(csResponse);
						}
					}
				});
				loader.forceLoad();
			}
		}});
	}

	/**
	 * Change password
	 */
	public void changePasswordAsync(final CsChangePasswordParam param, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, "executeChangePasswordWithParams", param, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
					public void callBack(CsResponseBaseAbstract csResponse) {
						// The cache is only changed when the server accepted the new password.
						if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
							//Update cache of UserInfo (password)
							final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
							final CsDCUserInfo userInfo = settings.getUserInfo();
							// Both password and loginedPassword take the new value so the cached
							// credentials match the server after the change.
							userInfo.password = param.passwordNew;
							userInfo.loginedPassword	= param.passwordNew;
							settings.updateUserInfoForSettings(userInfo);
						}
						if (callback != null) {
							callback.callBack(csResponse);
						}
					}
				});
				loader.forceLoad();
			}
		});
	}

	/**
	 * Update user info to server only
	 */
	public void updateUserToServer(final CsUpdateUserInfoParam param, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, "executeUpdateUserInfoWithParams", param, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
					public void callBack(CsResponseBaseAbstract csResponse) {
						// Only the nickname is written back to the cache, whatever other fields
						// the param carried.
						if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
							//Update cache of UserInfo (nickname)
							final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
							final CsDCUserInfo userInfo = settings.getUserInfo();
							userInfo.nickname = param.name;
							settings.updateUserInfoForSettings(userInfo);
						}
						if (callback != null) {
							callback.callBack(csResponse);
						}
					}
				});
				loader.forceLoad();
			}
		});
	}

	/**
	 * Update user info to both of server and cache
	 */
	public void updateUserToServerAndCache(final CsDCUserInfo userInfo, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				// The server request is built from the caller's userInfo; autologin is not part of
				// the param and is only stored locally.
				CsUpdateUserInfoParam param = new CsUpdateUserInfoParam();
				param.email = userInfo.email;
				param.password = userInfo.password;
				param.name = userInfo.nickname;
				param.updateLocale = userInfo.locale;
				param.updateTimezone = userInfo.timezone;
			
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, "executeUpdateUserInfoWithParams", param, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
					public void callBack(CsResponseBaseAbstract csResponse) {
						if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
							final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
							final CsDCUserInfo uinfo = settings.getUserInfo();
							// On NO_ERROR the response is cast to CsUpdateUserInfoResponse, so the
							// executor must return that type for this method.
							CsUpdateUserInfoResponse response = (CsUpdateUserInfoResponse)csResponse;
							//Update email,nickname info
							uinfo.email		= response.email;
							uinfo.nickname	= response.name;
							//Update autologin info
							uinfo.autologin = userInfo.autologin;
							uinfo.locale = userInfo.locale;
							uinfo.timezone = userInfo.timezone;
							settings.updateUserInfoForSettings(uinfo);
						}
						if (callback != null) {
							callback.callBack(csResponse);
						}
					}
				});
				loader.forceLoad();
			}
		});
	}

	/**
	 * Update cache of UserInfo
	 * @param param
	 * @param userInteractionMode
	 */
	public void getUserInfo(final CsGetUserInfoParam param, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final ICsCloudServiceExecutorCallBack callback) {
		// Uses the application context, so this can be called without an Activity.
		Context ctx = CmUtils.getApplicationContext();
		DmAsyncTaskLoaderHelper helper = new DmAsyncTaskLoaderHelper(ctx, new Callable<Void>(){
			@Override
			public Void call() throws Exception {
				final CsResponseBaseAbstract csResponse = CsDigitalCabinetUserManager.this.getUserInfoSync(param, userInteractionMode);
				if (callback != null) {
					callback.callBack(csResponse);
				}
				return null;
			}
			
		});
		helper.forceLoad();
	}
	public CsResponseBaseAbstract getUserInfoSync(final CsGetUserInfoParam param, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode) {
		final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		final CsDCUserInfo userInfo = settings.getUserInfo();
		
		// A new state machine with a single executor is built per call; executeWithState runs it
		// according to the cached userType and the auto-login behaviour.
		CsCloudServiceStateMachine stateMachine = new CsCloudServiceStateMachine();
		CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeGetUserInfoWithParams", param);
		stateMachine.pushExecutor(executor);

		// The result is cast to CsGetUserInfoResponse before the error check, so the state machine
		// must return that type or null.
		CsResponseBaseAbstract csResponse = (CsGetUserInfoResponse)stateMachine.executeWithState(userInfo.userType, userInteractionMode);

		if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
			CsGetUserInfoResponse userInfoResponse = (CsGetUserInfoResponse)csResponse;
			//Update cache of UserInfo
			userInfo.nickname = userInfoResponse.name;
			userInfo.email = userInfoResponse.email;
			userInfo.locale = userInfoResponse.locale;
			userInfo.timezone = userInfoResponse.timezone;
			settings.updateUserInfoForSettings(userInfo);
		}
		return csResponse;
	}
	/**
	 * Disconnect the user from server
	 * This process is only delete local saved login information and login session 
	 * (does not disconnect a session)
	 */
	public void disconnectFromServer(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		// Runs the disconnect synchronously on the caller's thread and then calls the callback;
		// the interaction mode and context play no part.
		CsDisconnectFromServerResponse response = disconnectFromServer();
		if (callback != null) {
			callback.callBack(response);
		}
	}
	/**
	 * Performs the same local cleanup as a successful withdraw but without any server request and
	 * without resetAllSyncInfo; it refuses with REQUEST_FAIL_FOR_SYNC while a sync is processing.
	 */
	public CsDisconnectFromServerResponse disconnectFromServer() {
		CsDisconnectFromServerResponse resp = new CsDisconnectFromServerResponse();

		final DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
		if (syncMgr.isProcessing()) {
			resp.errorCode = CsCloudServiceErrorCode.REQUEST_FAIL_FOR_SYNC;
		} else {
			//Stop sync task
			syncMgr.stopSync();

			//remove user info
			final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			synchronized (CsCloudService.getDisconnectLockObject()) {
				settings.removeUserInfo();
				//clear session info of syncTask
				CsCloudService.clearSession();
				FMWebDAVRequest.clearSession();
			}
			CabinetUtils.clearAllDrive(true);
			
			// NO_ERROR is set only after the user info, sessions and drives have all been cleared.
			resp.errorCode = CsCloudServiceErrorCode.NO_ERROR;
		}
		return resp;
	}
	/**
	 * An empty response subclass whose only use here is to carry errorCode back from
	 * disconnectFromServer.
	 */
	private static class CsDisconnectFromServerResponse extends CsResponseBaseAbstract {}
	/**
	 * resetPassword
	 * @param param
	 * @param userInteractionMode
	 * @param ctx
	 * @param callback
	 */
	public void resetPassword(final CsResetPasswordParam param, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		// ctx is cast to Activity, so it must be one. The forget-password UI runs first, and the
		// server reset request is sent only from its onSuccess.
		CabinetUserUtils.forgetPassword(param.email, (Activity)ctx, new CabinetUserUtils.OnSuccessListener() {
			@Override
			public void onSuccess() {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					public void run() {
						CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, "executeResetPasswordWithParams", param, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
							public void callBack(CsResponseBaseAbstract csResponse) {
								if (callback != null) {
									callback.callBack(csResponse);
								}
							}
						});
						loader.forceLoad();
					}
				});
			}

			@Override
			public void onClose() {
				if (callback != null) {
					// Closing the forget-password UI reports CANCEL_FROM_USER, carried in a
					// CsAgreeEulaResponse instance, and no server request is made.
					CsAgreeEulaResponse csResponse = new CsAgreeEulaResponse();
					csResponse.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
					callback.callBack(csResponse);
				}
			}
		});
	}

	/**
	 * Get user and system settings and update userInfo cache
	 */
	public void getUserAndSystemSettings(final CsGetUserAndSystemInfoParam param, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		DmAsyncTaskLoaderHelper helper = new DmAsyncTaskLoaderHelper(ctx, new Callable<Void>(){
			@Override
			public Void call() throws Exception {
				final CsResponseBaseAbstract csResponse = CsDigitalCabinetUserManager.this.getUserAndSystemSettingsSync(param, userInteractionMode);
				if (callback != null) {
					callback.callBack(csResponse);
				}
				return null;
			}
			
		});
		helper.forceLoad();
	}
	public CsResponseBaseAbstract getUserAndSystemSettingsSync(final CsGetUserAndSystemInfoParam param, final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode) {
		final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		final CsDCUserInfo uinfo = settings.getUserInfo();

		CsCloudServiceStateMachine stateMachine = new CsCloudServiceStateMachine();
		CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeGetUserAndSystemInfoWithParams", param);
		stateMachine.pushExecutor(executor);
		CsResponseBaseAbstract csResponse = stateMachine.executeWithState(uinfo.userType, userInteractionMode);
		if (csResponse != null && csResponse.errorCode == 0) {
			CsGetUserAndSystemInfoResopnse response = (CsGetUserAndSystemInfoResopnse)csResponse;
			// Reads the user info from settings again rather than reusing uinfo, and all updates
			// below go to this object.
			final CsDCUserInfo userInfo = settings.getUserInfo();
			userInfo.dcPlanName				= response.dcplan;
			userInfo.userUsageDiskSpace		= response.userUsageDiskSpace;
			
			// The free-user auto-sync interval changes only when userActionInfo holds a Number
			// under "autoSyncPeriod"; e.g. 30 becomes 30.0, and a missing or null entry keeps the
			// previously cached value.
			Number autoSyncPeriodForFree = null;
			final HashMap<String,Object> userActionInfo = response.userActionInfo;
			if (userActionInfo != null) {
				autoSyncPeriodForFree = (Number)userActionInfo.get("autoSyncPeriod");
			}
			if (autoSyncPeriodForFree != null) {
				userInfo.autoSyncIntervalForFree = autoSyncPeriodForFree.doubleValue();
			}

			userInfo.licenseInfoCache		= response.licenseInfo;
			userInfo.userActionInfoCache	= response.userActionInfo;

			//update for server date time
			userInfo.serverDate = DmUtils.dateFromNumber(CmUtils.toDouble(response.serverTime));

			// The license cache must contain a "licenselist" list; each entry is read as a map
			// with "licenseId", "expireDate", "expireDateVal" and "remainingMonths".
			@SuppressWarnings("unchecked")
			ArrayList<Object> licenseList = (ArrayList<Object>)userInfo.licenseInfoCache.get("licenselist");
			// Gold state, expiry string and remaining months are reset before scanning so values
			// from an earlier response do not survive when no license matches.
			Date expireDate = null;
			userInfo.expireDateStr = null;
			userInfo.isGold = false;
			userInfo.remainingMonths = -1;
			// The first pass looks only for ".goldservice.base1"; the first matching entry sets
			// isGold, the expiry values and remainingMonths, then the loop stops.
			for (int i = 0; i < licenseList.size(); i++) {
				@SuppressWarnings("unchecked")
				final HashMap<String,Object> entity =(HashMap<String,Object>)licenseList.get(i);
				String licenseId = (String)entity.get("licenseId");
				if (licenseId != null &&
					licenseId.equals(".goldservice.base1")) {
					userInfo.isGold = true;
					Object v1 = entity.get("expireDate");
					userInfo.expireDateStr = CmUtils.toString(v1);
					Object v2 = entity.get("expireDateVal");
					// expireDateVal is divided by 1000 before conversion: 86400000 gives 86400.0,
					// and a missing value gives 0.0.
					expireDate =DmUtils.dateFromNumber(CmUtils.toDouble(v2, 0.0) / 1000.0);
					// remainingMonths falls back to -1 when the entry has no usable value.
					userInfo.remainingMonths = CmUtils.toInt(entity.get("remainingMonths"),-1);
					break;
				}
			}
			// The trial license is consulted only when no gold license was found; it sets the
			// expiry values but leaves isGold false and remainingMonths at -1.
			if (!userInfo.isGold) {
				for (int i = 0; i < licenseList.size(); i++) {
					@SuppressWarnings("unchecked")
					final HashMap<String,Object> entity = (HashMap<String,Object>)licenseList.get(i);
					String licenseId = (String)entity.get("licenseId");
					if (licenseId != null &&
						licenseId.equals(".anytimeservice.trial")) {
						Object v1 = entity.get("expireDate");
						userInfo.expireDateStr = CmUtils.toString(v1);
						Object v2 = entity.get("expireDateVal");
						expireDate =DmUtils.dateFromNumber(CmUtils.toDouble(v2, 0.0) / 1000.0);
						break;
					}
				}
			}
			// expireDate stays null when neither license is in the list.
			userInfo.expireDate = expireDate;
			settings.updateUserInfoForSettings(userInfo);
			// Feature conditions are notified after the new license data has been saved.
			NtFeatureManager.getInstance().notifyConditionChanged();
			// If the gold license is present but not valid, the auto-sync interval is forced to
			// INTERVAL60MIN and saved again; the trial is checked the same way only when there is
			// no gold license.
			if (userInfo.hasLicense(".goldservice.base1")) {
				if (! userInfo.isLicenseValid(".goldservice.base1")) {
					userInfo.autoSyncInterval = CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN;
					settings.updateUserInfoForSettings(userInfo);
				}
			} else {
				if (userInfo.hasLicense(".anytimeservice.trial")) {
					if (! userInfo.isLicenseValid(".anytimeservice.trial")) {
						userInfo.autoSyncInterval = CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN;
						settings.updateUserInfoForSettings(userInfo);
					}
				}
			}
		}
		return csResponse;
	}
	public void openCabinetUserDialog(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
			// stub executor that reports "not logged in" so that the user interaction runs
			CsStubThrowNotLoginExceptionExecutor executor = new CsStubThrowNotLoginExceptionExecutor();
			
			// This loader takes an executor object instead of a method name; the stub's
			// not-logged-in result makes the loader's user interaction run.
			CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, executor, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
				public void callBack(CsResponseBaseAbstract csResponse) {
					// On success the login result is not passed on; updateUserInfoCache runs next
					// and the callback receives its response instead.
					if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
						//success
						updateUserInfoCache(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,ctx,callback);
					} else {
						//other errors
						if (callback != null) {
							callback.callBack(csResponse);
						}
					}
				}
			});
			loader.forceLoad();
			}
		});
	}
	public void getDirectMessage(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		// Kept so the dialog's OK handler can call deleteDirectMessage on this same manager.
		final CsDigitalCabinetUserManager manager = this;
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				final CsGetDirectMessageParam param = new CsGetDirectMessageParam();
				CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeGetDirectMessageWithParams", param);
		
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, executor, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
					@Override
					public void callBack(CsResponseBaseAbstract csResponse) {
						if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
							final CsGetDirectMessageResponse response = (CsGetDirectMessageResponse)csResponse;
							final String directMessage = response.message;
							// When a non-empty message arrives it is shown and this method returns
							// without calling the callback; the callback is passed to
							// deleteDirectMessage and fires from there after OK is pressed.
							if (directMessage != null && directMessage.length() > 0) {
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
									@Override
									public void run() {
										UiCurrentActivityManager cam = UiCurrentActivityManager.getInstance();
										Activity ca = cam.getCurrentActivity();
										// The dialog is attached to whatever activity is current
										// when the Runnable runs, not to ctx.
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ca, R.style.UiAlertDialogTheme);
										alertDialogBuilder.setMessage(directMessage);
										alertDialogBuilder.setPositiveButton(ctx.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// delete direct message
												manager.deleteDirectMessage(userInteractionMode, ctx, callback);
											}
										});
										CabinetUtils.showCabinetAlertDialog(ca, alertDialogBuilder);
									}
								});
								return;
							}
						}
						// Errors and empty or null messages go straight to the callback.
						if (callback != null) {
							callback.callBack(csResponse);
						}
					}
				});
				loader.forceLoad();
			}
		});
	}
	public void deleteDirectMessage(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				final CsDeleteDirectMessageParam param = new CsDeleteDirectMessageParam();
				CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeDeleteDirectMessageWithParams", param);
		
				// The delete request's response, success or failure, goes straight to the caller's
				// callback.
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, executor, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
					@Override
					public void callBack(CsResponseBaseAbstract csResponse) {
						if (callback != null) {
							callback.callBack(csResponse);
						}
					}
				});
				loader.forceLoad();
			}
		});
	}

	public void lockUser(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context ctx, final ICsCloudServiceExecutorCallBack callback) {
		// One random token is made before posting to the UI thread and shared by the lock request
		// and both dialog handlers.
		final String lockToken = CmLocalIdManager.generateRandomId();
		final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				CsLockUserParam lockUserParam = new CsLockUserParam();
				lockUserParam.lockToken = lockToken;
				CsLockUserExecutor executor = new CsLockUserExecutor(lockUserParam);
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(ctx, executor, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
					@Override
					public void callBack(final CsResponseBaseAbstract csResponse) {
						// Three outcomes: NO_ERROR stores the token; ALREADY_LOCKED_EXCEPTION is
						// passed on unchanged without storing a token; any other error asks the
						// user whether to take the lock anyway.
						if (csResponse.errorCode != CsCloudServiceErrorCode.NO_ERROR) {
							if (csResponse.errorCode != CsCloudServiceErrorCode.ALREADY_LOCKED_EXCEPTION) {
								UiCurrentActivityManager cam = UiCurrentActivityManager.getInstance();
								Activity ca = cam.getCurrentActivity();
								// show message
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx, R.style.UiAlertDialogTheme);
								alertDialogBuilder.setMessage(ctx.getResources().getString(R.string.Cabinet_Msg_Confrict_SyncProcess));
								alertDialogBuilder.setPositiveButton(ctx.getResources().getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// lock overwrite.
								       	csResponse.errorCode = CsCloudServiceErrorCode.NO_ERROR;
										CsDCUserInfo userInfo = settings.getUserInfo();
										userInfo.userLockToken = lockToken;
										settings.updateUserInfoForSettings(userInfo);
										if (callback != null) {
											callback.callBack(csResponse);
										}
									}
								});
								alertDialogBuilder.setNegativeButton(ctx.getResources().getString(R.string.Msg_NO), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// can not lock
								       	csResponse.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
							       		CsDCUserInfo userInfo = settings.getUserInfo();
							       		userInfo.userLockToken = null;
							       		settings.updateUserInfoForSettings(userInfo);
							       		if (callback != null) {
							       			callback.callBack(csResponse);
							       		}
									}
								});
								CabinetUtils.showCabinetAlertDialog(ca, alertDialogBuilder);
							} else if (callback != null) {
								callback.callBack(csResponse);
							}
						} else {
							CsDCUserInfo userInfo = settings.getUserInfo();
							userInfo.userLockToken = lockToken;
							settings.updateUserInfoForSettings(userInfo);
							if (callback != null) {
								callback.callBack(csResponse);
							}
						}
					}
				});	
				loader.forceLoad();
			}
		});
	}
	
	public void unlockUser(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode, final Context context, final ICsCloudServiceExecutorCallBack callback) {
		final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		// The token is read on the calling thread before anything is posted.
		final String lockToken = settings.getUserInfo().userLockToken;
		// token is null or empty -> no lock
		if (lockToken == null || lockToken.length() == 0) {
			// callback response
			if (callback != null) {
				// With no stored token there is nothing to unlock, so NO_ERROR is reported at once
				// without a server call.
				CsUnlockUserResponse response = new CsUnlockUserResponse();
				response.errorCode = CsCloudServiceErrorCode.NO_ERROR;
				callback.callBack(response);
			}
			return;
		}
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				// exec api
				CsUnlockUserParam unlockUserParam = new CsUnlockUserParam();
				unlockUserParam.lockToken = lockToken;
				CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeUnlockUserWithParams", unlockUserParam);
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(context, executor, userInteractionMode, new ICsCloudServiceExecutorCallBack() {
					@Override
					public void callBack(final CsResponseBaseAbstract csResponse) {
						// The stored token is cleared whatever the server answered, error or not.
						CsDCUserInfo userInfo = settings.getUserInfo();
						userInfo.userLockToken = null;
						settings.updateUserInfoForSettings(userInfo);
						if (callback != null) {
							callback.callBack(csResponse);
						}
					}
				});	
				loader.forceLoad();
			}
		});
	}
	public void signOut(final Activity ac) {
		// Asks for confirmation before signing out; only the positive button starts the
		// disconnect.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ac, R.style.UiAlertDialogTheme);
		alertDialogBuilder.setTitle(R.string.MMJID_INFO_DLG_SIGINOUT_BTN);
		alertDialogBuilder.setMessage(ac.getResources().getString(R.string.MMJID_SIGNOUT_ALERT_MSG));
		alertDialogBuilder.setPositiveButton(ac.getResources().getString(R.string.MMJID_INFO_DLG_SIGINOUT_BTN), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Each confirmation uses a new manager and a DisconnectCallback bound to this
				// activity.
				DisconnectCallback callback = new DisconnectCallback(ac);
				CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
				mgr.disconnectFromServer(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, ac, callback);
			}
		});
		alertDialogBuilder.setCancelable(true);
		// Cancel only dismisses the dialog.
		alertDialogBuilder.setNegativeButton(ac.getResources().getString(R.string.Msg_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
		alertDialog.show(ac.getFragmentManager(), "Disconnect_showMsgDialog");
	}	
	/**
	 * Handles the disconnect result for signOut on behalf of the activity it was created with.
	 */
	private class DisconnectCallback implements ICsCloudServiceExecutorCallBack {
		Activity _activity;
		public DisconnectCallback (Activity ac) {
			_activity = ac;
		}
		@Override
		public void callBack(CsResponseBaseAbstract csResponse) {
			// The UI steps are posted to the UI thread before they touch views.
			if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
				// post to UI thread
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// Views are reloaded and the purchase manager's synced products are
						// cleared before the completion message is shown.
						CabinetUtils.reloadAllView(_activity);
						LbInAppPurchaseManager.getInstance().clearSyncProducts();
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
						alertDialogBuilder.setMessage(_activity.getResources().getString(R.string.MMJID_SIGNOUT_FIN));
						alertDialogBuilder.setPositiveButton(_activity.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// On OK the sync button is refreshed only if the activity current
								// at that moment implements CabinetActivityInterface.
								Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
								if (curActivity instanceof CabinetActivityInterface) {
									MainActivity.refreshSyncButton(curActivity);
								}
							}
						});
						alertDialogBuilder.setCancelable(true);
						UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
						alertDialog.show(_activity.getFragmentManager(), "Disconnect_showMsgDialog2");
					}
				});
			} else {
				// Errors, including REQUEST_FAIL_FOR_SYNC when a sync was running, are handed to
				// CabinetUserUtils for display.
				CabinetUserUtils.analiseCabinetUserError(_activity, csResponse);
			}
		}
	}

	public static void showUserAccount(final Activity ac) {
		// The fragment tag check keeps a second account dialog from being shown while one is
		// already present.
		if (ac.getFragmentManager().findFragmentByTag("CabinetUserAccount")==null) {
			CabinetUserAccount dlg = new CabinetUserAccount();
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
				public void onDialogClosed(String alertkey, Bundle optionalData,boolean performOutput) {
					// do nothing
				}
			});
			dlg.show(ac.getFragmentManager(), "CabinetUserAccount");
		}
	}
	
}
