/*
 * Wraps the cloud account, license and drive REST endpoints as blocking static calls that return
 * typed response objects. Most execute methods follow one path: reject a null parameter where they
 * check for it, run executeGetMaitenanceInfoWitParams on the caller's thread, and, unless that
 * reports maintenance, submit a Callable to the one-thread pool. That task sends the request
 * through the shared m_client, normalizes it with putResponseDataFromNewBean and copies endpoint
 * fields out of bodyMessage. The caller blocks on Future.get and gets null when the task throws.
 * executeWithAutoLoginFor re-invokes any of these methods by reflection after logging in again
 * under the shared disconnect lock, and clearSession and renewConnection reset or replace the
 * client that every queued task reads.
 */
package com.zenvitec.cs.dc;

import android.content.res.Resources;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.CsHttpClient;
import com.zenvitec.cs.CsHttpClient.HttpClientResponseBean;
import com.zenvitec.cs.CsHttpClientMethod;
import com.zenvitec.cs.dc.params.CsAgreeEulaParam;
import com.zenvitec.cs.dc.params.CsChangePasswordParam;
import com.zenvitec.cs.dc.params.CsCreateDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteDirectMessageParam;
import com.zenvitec.cs.dc.params.CsDeleteDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteMemberToDriveParam;
import com.zenvitec.cs.dc.params.CsExcludeMemberFromDriveParam;
import com.zenvitec.cs.dc.params.CsGetAllGroupsParam;
import com.zenvitec.cs.dc.params.CsGetAllUsersParam;
import com.zenvitec.cs.dc.params.CsGetDirectMessageParam;
import com.zenvitec.cs.dc.params.CsGetDriveEntryParam;
import com.zenvitec.cs.dc.params.CsGetDriveHomeParam;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.params.CsGetProvDriveEntryParam;
import com.zenvitec.cs.dc.params.CsGetServerUrlParam;
import com.zenvitec.cs.dc.params.CsGetShareInfoParam;
import com.zenvitec.cs.dc.params.CsGetStorageUsageParam;
import com.zenvitec.cs.dc.params.CsGetUserAndSystemInfoParam;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsInkAmountSyncParams;
import com.zenvitec.cs.dc.params.CsInviteToDriveParam;
import com.zenvitec.cs.dc.params.CsLockUserParam;
import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.params.CsProductLicenseSyncParam;
import com.zenvitec.cs.dc.params.CsPurchaseParam;
import com.zenvitec.cs.dc.params.CsReInviteToDriveParam;
import com.zenvitec.cs.dc.params.CsRegisterParam;
import com.zenvitec.cs.dc.params.CsRenameDriveParam;
import com.zenvitec.cs.dc.params.CsReplyToDriveParam;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.params.CsSimulationPurchaseParam;
import com.zenvitec.cs.dc.params.CsUnlockUserParam;
import com.zenvitec.cs.dc.params.CsUpdateMemberTypeParams;
import com.zenvitec.cs.dc.params.CsUpdateUserInfoParam;
import com.zenvitec.cs.dc.params.CsWithdrawParam;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.cs.dc.response.CsChangePasswordResponse;
import com.zenvitec.cs.dc.response.CsCreateDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteDirectMessageResponse;
import com.zenvitec.cs.dc.response.CsDeleteDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteMemberToDriveResponse;
import com.zenvitec.cs.dc.response.CsExcludeMemberFromDriveResponse;
import com.zenvitec.cs.dc.response.CsGetAllGroupsResponse;
import com.zenvitec.cs.dc.response.CsGetAllUsersResponse;
import com.zenvitec.cs.dc.response.CsGetDirectMessageResponse;
import com.zenvitec.cs.dc.response.CsGetDriveEntryResponse;
import com.zenvitec.cs.dc.response.CsGetDriveHomeResponse;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsGetProvDriveEntryResponse;
import com.zenvitec.cs.dc.response.CsGetServerUrlResponse;
import com.zenvitec.cs.dc.response.CsGetShareInfoResponse;
import com.zenvitec.cs.dc.response.CsGetStorageUsageResponse;
import com.zenvitec.cs.dc.response.CsGetUserAndSystemInfoResopnse;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsInkAmountSyncResponse;
import com.zenvitec.cs.dc.response.CsInviteToDriveResponse;
import com.zenvitec.cs.dc.response.CsLockUserResponse;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsProductLicenseSyncResponse;
import com.zenvitec.cs.dc.response.CsPurchaseResponse;
import com.zenvitec.cs.dc.response.CsReInviteToDriveResponse;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.cs.dc.response.CsRenameDriveResponse;
import com.zenvitec.cs.dc.response.CsReplyToDriveResponse;
import com.zenvitec.cs.dc.response.CsResetPasswordResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.response.CsSimulationPurchaseResponse;
import com.zenvitec.cs.dc.response.CsUnlockUserResponse;
import com.zenvitec.cs.dc.response.CsUpdateMemberTypeResponse;
import com.zenvitec.cs.dc.response.CsUpdateUserInfoResponse;
import com.zenvitec.cs.dc.response.CsWithdrawResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.sd.cs.SdHttpClient;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * アカウント関連API実行サービス
 * 
 *         このクラスが提供しているAPIは単一スレッドのプールで実行され、呼び出し元は結果を待つ
 * 
 * 
 */

public class CsCloudService
{

    /**
     * タスク実行プール（1スレッド）
     */
    private static ExecutorService m_pool = Executors.newSingleThreadExecutor();
    /**
     * The shared client used by the pool tasks. Each Callable reads this field inside call(), when
     * it actually runs, not when it is submitted. So a renewConnection or clearSession issued
     * while tasks are still queued changes the client or session those later tasks use. The
     * maintenance check and the server URL lookup build their own clients instead.
     */
    private static CsHttpClient m_client = new CsHttpClient();
    /**
     * The only monitor that executeWithAutoLoginFor holds while it re-logs in. It is exposed
     * through getDisconnectLockObject so outside code can synchronize on the same instance and
     * keep its own client resets from interleaving with that block.
     */
    private static Object m_disconnectLockObject = new Object();

    /**
     * for static resource with read / write lock.
     * @return lock Object
     */
    public static Object getDisconnectLockObject()
    {
        // Returns the same object on every call. A caller that synchronizes on it excludes the
        // re-login section of executeWithAutoLoginFor for as long as it holds the lock.
        return m_disconnectLockObject;
    }

    /**
     * renew connecion.
     */
    public static void renewConnection()
    {
        // Swaps in a new client without touching the old one. A request already running inside a
        // task finishes on the previous instance. Tasks that start afterwards pick up the new one,
        // because each task reads m_client only when it runs.
        m_client = new CsHttpClient();
    }

    // access control

    /**
     * DCログイン API
     * 
     * 
     * @param loginParam
     *            ログイン APIに必要な情報
     */
    public static CsLoginResponse executeLoginWithParam(final CsLoginParam loginParam)
    {
        // Stays null in two cases: when loginParam is null, and when the pooled task throws or the
        // wait is interrupted. Callers must therefore check for null before reading errorCode.
        CsLoginResponse response = null;
        
        // params check
        if(null == loginParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらログインを発行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        // The check passes true, so it prefers the saved user's maintenanceCheckURL and runs on
        // the calling thread before anything is queued. A failed check also comes back as under
        // maintenance. For example, an unreachable host returns SERVER_UNDER_MAINTENANCE here,
        // with the localized network-error text as maintMessage, and the login endpoint is never
        // contacted.
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsLoginResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final String serverUrl = null;
        final String command = "/users2/login";
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // The parameter is serialized on the caller's thread, and only the resulting String is
        // captured by the task. Changes made to loginParam after this line, while the task waits
        // in the queue, do not reach the request body.
        final String param = loginParam.stringify();
  
        // The task runs on the pool's single worker. Every request submitted by this class
        // therefore runs one at a time, in submission order, and a slow request delays all the
        // others behind it.
        Callable<CsLoginResponse> call = new Callable<CsLoginResponse>()
        {
            @Override
            public CsLoginResponse call() throws Exception
            {
                // 実行
        		CsHttpClient client = m_client;
        		// The request goes through the shared m_client. That is the same instance whose
        		// session clearSession and a successful withdraw reset, so anything the login
        		// leaves on that client is available to the later calls in this class.
        		HttpClientResponseBean response = client.sendRequestWithCommand(command, method, param);

                // paeser
                CsLoginResponse responseInfo = new CsLoginResponse();
                // errorCode becomes NO_ERROR only when the status passes isSuccessStatusCode and
                // the body parses as JSON. The body fields below are read only in that case. Any
                // other outcome returns the bean with just the fields putResponseDataFromNewBean
                // set.
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    // body
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    responseInfo.email = (String) body.get("email");
                    // uuid is read with toString, so a numeric id such as 12345 becomes the text
                    // "12345". If the key is missing, the task throws NullPointerException.
                    // Future.get then rethrows it, the error is logged below, and the method
                    // returns null.
                    responseInfo.userId = body.get("uuid").toString();
                    responseInfo.name = (String) body.get("name");
                    
                    String url = null;
                    // maintchkurl is optional. When it is absent, maintCheckURL keeps the value it
                    // was constructed with. The saved user's maintenanceCheckURL, which the
                    // maintenance check reads when called with true, is a separate value that this
                    // method does not write.
                    if(body.containsKey("maintchkurl"))
                    {
                    	url = (String)body.get("maintchkurl");
                    	responseInfo.maintCheckURL = url;
                    }
                    
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsLoginResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			// Catches both the interrupted wait and the ExecutionException that wraps any
			// exception thrown in call(). Either way the failure is only logged, and the method
			// returns null rather than a response carrying an error code.
			CmLog.error(ex);
		}
        
        return response;
    }

    // login information

    /**
     * ユーザ残容量等ユーザに関する情報取得APIの実行
     * 
     * @param getUserInfoParam
     *            ユーザ情報取得APIに必要な情報
     */
    public static CsGetUserInfoResponse executeGetUserInfoWithParams(final CsGetUserInfoParam getUserInfoParam)
    {
    	
    	// The result is null for a null parameter or a failed task, and a maintenance response
    	// when the check reports maintenance.
    	CsGetUserInfoResponse response = null;
    	
        // params check
    	if(null == getUserInfoParam)
    	{
        	// Among the methods in this class, only this one logs a warning when its parameter is
        	// null. The others return null silently.
        	CmLog.warn("executeGetUserInfoWithParams invalid parameter null...");
        	return response;
    	}
        
    	// メンテチェック 失敗したらユーザ情報取得を行わない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsGetUserInfoResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;	// message
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }

        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        final String param = getUserInfoParam.stringify();
        
        // タスク化
        Callable<CsGetUserInfoResponse> call = new Callable<CsGetUserInfoResponse>()
        {
            @Override
            public CsGetUserInfoResponse call() throws Exception
            {
                // 実行
        		CsHttpClient client = m_client;
        		// Sends GET to /users2/login/user. executeUpdateUserInfoWithParams sends PUT to
        		// the same path, so only the HTTP method tells reading and updating the user
        		// apart.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/login/user", method, param);

                // パース
                CsGetUserInfoResponse responseInfo = new CsGetUserInfoResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    // body
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    // userId is converted with toString, so a missing key fails the task and the
                    // method returns null. Note that the time zone is read from the key timeZone,
                    // with a capital Z, while the response field is timezone.
                    responseInfo.userId = body.get("userId").toString();
                    responseInfo.email = (String) body.get("email");
                    responseInfo.name = (String) body.get("name");
                    responseInfo.appAuthKey = (String) body.get("appAuthKey");
                    responseInfo.locale = (String) body.get("locale");
                    responseInfo.timezone = (String) body.get("timeZone");
                    responseInfo.homeDir = (String) body.get("homeDir");
                    // The cast to Number accepts whatever numeric type the JSON conversion
                    // produces, whether Integer, Long or Double. A string value would throw
                    // ClassCastException inside the task, and the method would return null.
                    responseInfo.key = (Number) body.get("key");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsGetUserInfoResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        return response;
        
    }

    /**
     * ユーザ登録API
     * 
     * @param registerParam
     *            ユーザ登録APIに必要な情報
     */
    public static CsRegisterResponse executeRegisterWithParams(final CsRegisterParam registerParam)
    {
        
        // Null is returned for a null registerParam or a failed task. Otherwise the result is
        // either a maintenance response or a parsed response.
        CsRegisterResponse response = null;
        
        // params check
        if(null == registerParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらユーザー登録を発行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
        // Passing false makes the check ignore the saved user's maintenanceCheckURL. It always
        // fetches ctx.getRestHost() plus maintenance2_common.txt instead, so registration is
        // checked against the shared file even when a user is stored.
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsRegisterResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = registerParam.stringify();
        
        // タスク化
        Callable<CsRegisterResponse> call = new Callable<CsRegisterResponse>()
        {
            @Override
            public CsRegisterResponse call() throws Exception
            {
                // 実行
        		CsHttpClient client = m_client;
        		// Posts the serialized registration data. On success only email, name and locale
        		// are copied out of the body, and they keep whatever String values the server
        		// returned.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/register", method, param);
        
                // パース
                CsRegisterResponse responseInfo = new CsRegisterResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    // body
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    responseInfo.email = (String) body.get("email");
                    responseInfo.name = (String) body.get("name");
                    responseInfo.locale = (String)body.get("locale");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsRegisterResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
        
    }

    /**
     * ユーザ解除API
     * 
     * @param withdrawParam
     *            ユーザ解除APIに必要な情報
     */
    public static CsWithdrawResponse executeWithdrawWithParams(final CsWithdrawParam withdrawParam)
    {
    	
    	// Returns null for a null parameter or a failed task, and a maintenance response when the
    	// check blocks the call.
    	CsWithdrawResponse response = null;
    	
        // params check
        if(null == withdrawParam)
        {
            return response;
        }   
        
        // メンテチェック 失敗したらユーザー削除を発行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsWithdrawResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = withdrawParam.stringify();
        
        // タスク化
        Callable<CsWithdrawResponse> call = new Callable<CsWithdrawResponse>()
        {
            @Override
            public CsWithdrawResponse call() throws Exception
            {
                // 実行
        		CsHttpClient client = m_client;
        		// The withdraw path ends with a slash, unlike most of the other /users2 commands
        		// here. It is sent exactly as written.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/withdraw/", method, param);
                
                // パース
                CsWithdrawResponse responseInfo = new CsWithdrawResponse();
                putResponseDataFromNewBean(response, responseInfo);
                
                // The client session is cleared only when the withdrawal succeeds. Any error
                // leaves the session as it was. Only m_client is cleared here; the static
                // clearSession also clears SdHttpClient cookies, which this path does not do.
                if(responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                	// 成功したらCookieを削除する
                	client.clearSession();	// cookie
                }
                
                return responseInfo;
                
            }
        };

        // 結果
        Future<CsWithdrawResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
        
    }
    /**
     * clear session. (cookies)
     */
    public static void clearSession()
    {
    	
    	// Runs on the caller's thread, not through the pool. It can therefore happen while a task
    	// is in the middle of a request on the worker. It clears both the shared client's session
    	// and SdHttpClient's cookies, in that order.
    	m_client.clearSession();
    	SdHttpClient.clearCookies();
    }

    /**
     * ユーザ情報更新APIの実行
     * 
     * @param updateUserInfoParam
     *            ユーザ情報更新APIに必要な情報
     */
    public static CsUpdateUserInfoResponse executeUpdateUserInfoWithParams(final CsUpdateUserInfoParam updateUserInfoParam)
    {
    	
    	// Returns null for a null parameter or a failed task, and a maintenance response if the
    	// check reports maintenance.
    	CsUpdateUserInfoResponse response = null;
    	
        // params check
        if(null == updateUserInfoParam)
        {
            return response;
        }        
        
        // メンテチェック 失敗したらユーザー情報編集を発行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsUpdateUserInfoResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        // PUT distinguishes this update from the GET read in executeGetUserInfoWithParams, which
        // uses the same /users2/login/user path.
        final CsHttpClientMethod method = CsHttpClientMethod.PUT;
        final String param = updateUserInfoParam.stringify();
        
        // タスク化
        Callable<CsUpdateUserInfoResponse> call = new Callable<CsUpdateUserInfoResponse>()
        {
            @Override
            public CsUpdateUserInfoResponse call() throws Exception
            {
                // 実行
        		CsHttpClient client = m_client;
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/login/user", method, param);
                
                
                // パース
                CsUpdateUserInfoResponse responseInfo = new CsUpdateUserInfoResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    // body
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    responseInfo.email = (String)body.get("email");
                    responseInfo.name = (String)body.get("name");
                    responseInfo.locale = (String)body.get("locale");
                    // As in the user info read, the server key is timeZone while the response
                    // field is timezone. On success all four strings are taken exactly as the
                    // server echoes them back.
                    responseInfo.timezone = (String)body.get("timeZone");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsUpdateUserInfoResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
        
    }

    /**
     * ユーザ、システム情報取得APIの実行
     * 
     * @param getUserAndSystemInfoParam
     *            ユーザ、システム情報取得APIに必要な情報
     */
    public static CsGetUserAndSystemInfoResopnse executeGetUserAndSystemInfoWithParams(final CsGetUserAndSystemInfoParam getUserAndSystemInfoParam)
    {
    	
    	// The local variable is spelled resopnse, matching the response type's name. It stays null
    	// for a null parameter or a failed task.
    	CsGetUserAndSystemInfoResopnse resopnse = null;
    	
        // params check
        if(null == getUserAndSystemInfoParam)
        {
            return resopnse;
        }        
        
        // メンテチェック 失敗したらユーザーシステム情報取得を発行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            resopnse = new CsGetUserAndSystemInfoResopnse();
            resopnse.isUnderMaintenance = true;
            resopnse.maintMessage = mcheckResult.maintMessage;
            resopnse.errorCode = -102;
            return resopnse;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        final String param = getUserAndSystemInfoParam.stringify();
        
        // タスク化
        Callable<CsGetUserAndSystemInfoResopnse> call = new Callable<CsGetUserAndSystemInfoResopnse>()
        {
            @Override
            public CsGetUserAndSystemInfoResopnse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// Sends GET to /system2/user with the serialized parameter. The endpoint returns
        		// usage, transfer, plan, license and action data in a single body.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/system2/user", method, param);
                
                
                // パース
                CsGetUserAndSystemInfoResopnse responseInfo = new CsGetUserAndSystemInfoResopnse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == 0)
                {
                    // body
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    // These values are cast to String. A numeric JSON value for
                    // userUsageDiskSpace, userTransfer or dcplan would throw ClassCastException
                    // inside the task, and the method would then return null.
                    responseInfo.userUsageDiskSpace = (String)body.get("userUsageDiskSpace");
                    responseInfo.userTransfer = (String)body.get("userTransfer");
                    responseInfo.dcplan = (String)body.get("dcplan");
                    // These unchecked casts succeed only if CmJson.createMapFromJson represents
                    // nested objects as HashMap instances. Any other Map class would throw
                    // ClassCastException. A missing key simply leaves the field null.
                    responseInfo.licenseInfo= (HashMap<String, Object>)body.get("userLicenseInfo");
                    responseInfo.userActionInfo = (HashMap<String, Object>)body.get("userActionInfo");
                    // serverTime is taken as a Number, so integer and floating JSON values are
                    // both accepted. Converting it to a concrete type is left to the caller.
                    responseInfo.serverTime = (Number)body.get("serverTime");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsGetUserAndSystemInfoResopnse> future = m_pool.submit(call);
        try
		{
			resopnse = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return resopnse;
        
    }

    /**
     * ユーザパスワード変更APIの実行
     * 
     * @param changePasswordParam
     *            ユーザパスワード変更APIに必要な情報
     */
    public static CsChangePasswordResponse executeChangePasswordWithParams(final CsChangePasswordParam changePasswordParam)
    {
    	// Returns null for a null parameter or a failed task. No body fields are parsed, so
    	// callers decide the outcome from errorCode, httpStatusCode and errorMessage alone.
    	CsChangePasswordResponse response = null;
    	
        // params check
        if(null == changePasswordParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらユーザーパスワードの変更を発行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsChangePasswordResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.PUT;
        // The password data is serialized once on the caller's thread into the captured String.
        // That string is the request body for the PUT to /users2/change/password.
        final String param = changePasswordParam.stringify();
        
        // タスク化
        Callable<CsChangePasswordResponse> call = new Callable<CsChangePasswordResponse>()
        {
            @Override
            public CsChangePasswordResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/change/password", method, param);
                
                // パース
                CsChangePasswordResponse responseInfo = new CsChangePasswordResponse();
                putResponseDataFromNewBean(response, responseInfo);
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsChangePasswordResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * ユーザパスワードリセットAPIの実行
     * 
     * @param resetPasswordParam
     *            ユーザパスワードリセットAPIに必要な情報
     */
    public static CsResetPasswordResponse executeResetPasswordWithParams(final CsResetPasswordParam resetPasswordParam)
    {
    	CsResetPasswordResponse response = null;
    	
        // params check
        if(null == resetPasswordParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらユーザーパスワードリセットを発行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
        // Like registration, the reset check passes false and always uses the rest-host
        // maintenance file, whatever user is stored.
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsResetPasswordResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = resetPasswordParam.stringify();
        
        // タスク化
        Callable<CsResetPasswordResponse> call = new Callable<CsResetPasswordResponse>()
        {
            @Override
            public CsResetPasswordResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// Posts to /users2/reissue/password. The response object carries only the common
        		// fields that putResponseDataFromNewBean fills.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/reissue/password", method, param);
                
                // パース
                CsResetPasswordResponse responseInfo = new CsResetPasswordResponse();
                putResponseDataFromNewBean(response, responseInfo);
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsResetPasswordResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * ユーザロックAPIの実行
     * 
     * @param lockUserParam
     *            ユーザロックAPIに必要な情報
     */
    public static CsLockUserResponse executeLockUserWithParams(final CsLockUserParam lockUserParam)
    {
    	// Returns null for a null parameter or a failed task. Otherwise the result is a
    	// maintenance response or the parsed lock result.
    	CsLockUserResponse response = null;
    	
        // params check
        if(null == lockUserParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらユーザーロックを実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsLockUserResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = lockUserParam.stringify();
        
        // タスク化
        Callable<CsLockUserResponse> call = new Callable<CsLockUserResponse>()
        {
            @Override
            public CsLockUserResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/lock", method, param);
                
                // パース
                CsLockUserResponse responseInfo = new CsLockUserResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    // body
                    Object value = responseInfo.bodyMessage.get("needRecovery");
                    // needRecovery is true only when the key is present and CmUtils.toInt gives 1.
                    // For example, a body value of 1 gives true, while 0 or a missing key gives
                    // false. On an error response the field is not assigned at all.
                    if ((value != null) && CmUtils.toInt(value) == 1)
                    {
                        responseInfo.needRecovery = true;
                    }
                    else
                    {
                        responseInfo.needRecovery = false;
                    }
                }
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsLockUserResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * ユーザアンロックAPIの実行
     * 
     * @param unlockUserParam
     *            ユーザアンロックAPIに必要な情報
     */
    public static CsUnlockUserResponse executeUnlockUserWithParams(final CsUnlockUserParam unlockUserParam)
    {
    	// Returns null for a null parameter or a failed task. Success or failure shows only in the
    	// common response fields.
    	CsUnlockUserResponse response = null;
    	
        // params check
        if(null == unlockUserParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらユーザーアンロックを実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsUnlockUserResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = unlockUserParam.stringify();
        
        // タスク化
        Callable<CsUnlockUserResponse> call = new Callable<CsUnlockUserResponse>()
        {
            @Override
            public CsUnlockUserResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// Posts to /users2/unlock. No body fields are copied out, so the caller reads
        		// errorCode to learn the result.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/unlock", method, param);
                
                // パース
                CsUnlockUserResponse responseInfo = new CsUnlockUserResponse();
                putResponseDataFromNewBean(response, responseInfo);
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsUnlockUserResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * ダイレクトメッセージ取得APIの実行
     * 
     * @param getDirectMessageParam
     *            ダイレクトメッセージ取得APIに必要な情報
     */
    public static CsGetDirectMessageResponse executeGetDirectMessageWithParams(final CsGetDirectMessageParam getDirectMessageParam)
    {
    	// Returns null for a null parameter or a failed task, and a maintenance response when the
    	// check reports maintenance.
    	CsGetDirectMessageResponse response = null;
    	
        // params check
        if(null == getDirectMessageParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらダイレクトメッセージ取得などを実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsGetDirectMessageResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        final String param = getDirectMessageParam.stringify();
        
        // タスク化
        Callable<CsGetDirectMessageResponse> call = new Callable<CsGetDirectMessageResponse>()
        {
            @Override
            public CsGetDirectMessageResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// The read uses /system2/user/directmessage2/, while the delete below uses
        		// /system2/user/directmessage/ without the 2. Both paths are sent exactly as
        		// written.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/system2/user/directmessage2/", method, param);
                
                // パース
                CsGetDirectMessageResponse responseInfo = new CsGetDirectMessageResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    // body
                    responseInfo.message = (String) responseInfo.bodyMessage.get("message");
                }
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsGetDirectMessageResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * ダイレクトメッセージ削除APIの実行
     * 
     * @param deleteDirectMessageParam
     *            ダイレクトメッセージ削除APIに必要な情報
     */
    public static CsDeleteDirectMessageResponse executeDeleteDirectMessageWithParams(final CsDeleteDirectMessageParam deleteDirectMessageParam)
    {
    	// Returns null for a null parameter or a failed task. A successful delete is seen only
    	// through errorCode.
    	CsDeleteDirectMessageResponse response = null;
    	
        // params check
        if(null == deleteDirectMessageParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらダイレクトメッセージの削除を実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsDeleteDirectMessageResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.DELETE;
        final String param = deleteDirectMessageParam.stringify();
        
        // タスク化
        Callable<CsDeleteDirectMessageResponse> call = new Callable<CsDeleteDirectMessageResponse>()
        {
            @Override
            public CsDeleteDirectMessageResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// A DELETE with the serialized parameter as its payload. How the client places
        		// that payload on a DELETE request is decided inside CsHttpClient.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/system2/user/directmessage/", method, param);
                
                // パース
                CsDeleteDirectMessageResponse responseInfo = new CsDeleteDirectMessageResponse();
                putResponseDataFromNewBean(response, responseInfo);

                return responseInfo;
            }
        };
        
        // 結果
        Future<CsDeleteDirectMessageResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    // eula参照フラグ更新
    public static CsAgreeEulaResponse executeAgreeEULAWithParams(final CsAgreeEulaParam agreeEulaParam)
    {
    	// putResponseDataFromNewBean records currentEULAVersion and requiredEULAVersion when a
    	// server error carries REQUIRED_EULA. This method is the POST to /users2/eula/agree that
    	// sends agreeEulaParam's serialized form back to the server.
    	CsAgreeEulaResponse response = null;
    	
        // params check
        if(null == agreeEulaParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらユーザー毎のEULA同意情報の更新を実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsAgreeEulaResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = agreeEulaParam.stringify();
        
        // タスク化
        Callable<CsAgreeEulaResponse> call = new Callable<CsAgreeEulaResponse>()
        {
            @Override
            public CsAgreeEulaResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// On success no body fields are read. A caller that hit REQUIRED_EULA would retry
        		// its original call after this returns NO_ERROR.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/eula/agree", method, param);
                
                // パース
                CsAgreeEulaResponse responseInfo = new CsAgreeEulaResponse();
                putResponseDataFromNewBean(response, responseInfo);

                return responseInfo;
            }
        };
        
        // 結果
        Future<CsAgreeEulaResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * Posts the serialized parameter to /License through the client overload that takes an extra
     * leading "mmjeditor2" argument. On success it copies version, result and licenselist. Null is
     * returned for a null parameter or a failed task.
     */
    public static CsInkAmountSyncResponse executeInkAmountSyncWithParams(final CsInkAmountSyncParams inkAmountParam)
    {
    	CsInkAmountSyncResponse response = null;
    	
        // params check
        if(null == inkAmountParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したら墨情報取得を実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
        	response = new CsInkAmountSyncResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = -102;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = inkAmountParam.stringify();
        
        // タスク化
        Callable<CsInkAmountSyncResponse> call = new Callable<CsInkAmountSyncResponse>()
        {
            @Override
            public CsInkAmountSyncResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// Uses the four-argument sendRequestWithCommand, with "mmjeditor2" before the
        		// command. All of the license methods in this class go through this overload,
        		// while the account and drive methods use the three-argument form.
        		HttpClientResponseBean response = client.sendRequestWithCommand("mmjeditor2", "/License", method, param);
                
                // パース
                CsInkAmountSyncResponse responseInfo = new CsInkAmountSyncResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == 0)
                {
                    // body
                	HashMap<String, Object> body = responseInfo.bodyMessage;
                	responseInfo.version = (String) body.get("version");
                	responseInfo.result = (String) body.get("result");
                	// licenselist must arrive as an ArrayList from CmJson's conversion. Any other
                	// list type throws ClassCastException, and the whole call returns null. A
                	// missing key leaves licenseList null.
                	responseInfo.licenseList = (ArrayList<Object>) body.get("licenselist");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsInkAmountSyncResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * ライセンス購入
     * 
     * @param purchaseParam
     *            ライセンス購入APIに必要な情報
     */
    public static CsPurchaseResponse executePurchaseLicenseWithParams(final CsPurchaseParam purchaseParam)
    {
    	// Returns null for a null parameter or a failed task, and a maintenance response when the
    	// check blocks the purchase.
    	CsPurchaseResponse response = null;
    	
        // params check
        if(null == purchaseParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらライセンス購入を実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsPurchaseResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = -102;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // Unlike most methods here, the purchase sends a list of name/value pairs rather than a
        // serialized string. The list reference is captured as is, not copied, so whatever
        // getParamDic returned is what the task sends when it runs.
        final ArrayList<NameValuePair> paramDic = purchaseParam.getParamDic();
        
        // タスク化
        Callable<CsPurchaseResponse> call = new Callable<CsPurchaseResponse>()
        {
            @Override
            public CsPurchaseResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// Posts the pair list to /Purchase. On success only version and result are read
        		// from the body.
        		HttpClientResponseBean response = client.sendRequestWithCommand("mmjeditor2", "/Purchase", method, paramDic);
                
                // パース
                CsPurchaseResponse responseInfo = new CsPurchaseResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == 0)
                {
                    // body
                	HashMap<String, Object> body = responseInfo.bodyMessage;
                	responseInfo.version = (String) body.get("version");
                	responseInfo.result = (String) body.get("result");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsPurchaseResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * 購入後のダミー処理
     * 
     * @param purchaseParam
     *            ダミー処理APIに必要な情報
     */
    public static CsPurchaseResponse executeDummyPurchaseLicenseWithParams(final CsPurchaseParam purchaseParam)
    {
    	// Same shape as executePurchaseLicenseWithParams, with the same parameter type and
    	// response type, but the request is posted to /DummyPurchase.
    	CsPurchaseResponse response = null;
    	
        // params check
        if(null == purchaseParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらライセンス購入後処理を行わない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsPurchaseResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = -102;
            return response;
        }
        
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final ArrayList<NameValuePair> paramDic = purchaseParam.getParamDic();
        
        // タスク化
        Callable<CsPurchaseResponse> call = new Callable<CsPurchaseResponse>()
        {
            @Override
            public CsPurchaseResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// The pair list from getParamDic is sent to /DummyPurchase, and version and result
        		// are parsed exactly as in the purchase method.
        		HttpClientResponseBean response = client.sendRequestWithCommand("mmjeditor2", "/DummyPurchase", method, paramDic);
                
                // パース
                CsPurchaseResponse responseInfo = new CsPurchaseResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == 0)
                {
                    // body
                	HashMap<String, Object> body = responseInfo.bodyMessage;
                	responseInfo.version = (String) body.get("version");
                	responseInfo.result = (String) body.get("result");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsPurchaseResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * プロダクトID毎のライセンス更新情報取得
     * 
     * @param productLicenseParam
     *            プロダクトID毎のライセンス更新情報取得APIに必要な情報
     */
    public static CsProductLicenseSyncResponse executeProductLicenseSyncWithParams(final CsProductLicenseSyncParam productLicenseParam)
    {
    	// Returns null for a null parameter or a failed task. The body parse matches the ink sync
    	// method: version, result and an ArrayList licenselist.
    	CsProductLicenseSyncResponse response = null;
    	
        // params check
        if(null == productLicenseParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらプロダクトライセンス毎の情報取得を実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
        	response = new CsProductLicenseSyncResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = -102;
            return response;
        }
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = productLicenseParam.stringify();
        
        // タスク化
        Callable<CsProductLicenseSyncResponse> call = new Callable<CsProductLicenseSyncResponse>()
        {
            @Override
            public CsProductLicenseSyncResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// Posts the serialized parameter to /ProductLicense with the "mmjeditor2" leading
        		// argument. The same licenselist cast rules apply here as in the ink sync method.
        		HttpClientResponseBean response = client.sendRequestWithCommand("mmjeditor2", "/ProductLicense", method, param);
                
                // パース
                CsProductLicenseSyncResponse responseInfo = new CsProductLicenseSyncResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == 0)
                {
                    // body
                	HashMap<String, Object> body = responseInfo.bodyMessage;
                	responseInfo.version = (String) body.get("version");
                	responseInfo.result = (String) body.get("result");
                	responseInfo.licenseList = (ArrayList<Object>) body.get("licenselist");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsProductLicenseSyncResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * 参加者共有可能な有料ライセンス残数を取得する
     * 
     * @param shareInfoparam
     *            参加者共有可能な有料ライセンス残数取得APIに必要な情報
     */
    public static CsGetShareInfoResponse executeGetShareInfoWithParams(final CsGetShareInfoParam shareInfoparam)
    {
    	// Returns null for a null parameter or a failed task, and a maintenance response when the
    	// check reports maintenance.
    	CsGetShareInfoResponse response = null;
    	
        // params check
        if(null == shareInfoparam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらゲストとして有料ライセンス残数の確認を行わない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsGetShareInfoResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
        	response.errorCode = -102;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = shareInfoparam.stringify();
        
        // タスク化
        Callable<CsGetShareInfoResponse> call = new Callable<CsGetShareInfoResponse>()
        {
            @Override
            public CsGetShareInfoResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// Posts to /GetShareInfo. On success version, result, message and hasBaseLicense
        		// are copied from the body.
        		HttpClientResponseBean response = client.sendRequestWithCommand("mmjeditor2", "/GetShareInfo", method, param);
                
                // パース
                CsGetShareInfoResponse responseInfo = new CsGetShareInfoResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == 0)
                {
                    // body
                	HashMap<String, Object> body = responseInfo.bodyMessage;
                	responseInfo.version = (String) body.get("version");
                	responseInfo.result = (String) body.get("result");
                	responseInfo.message = (String) body.get("message");
                	// The value is cast to Boolean. A JSON string such as "true" instead of a
                	// boolean would throw ClassCastException inside the task, and the call would
                	// return null.
                	responseInfo.hasBaseLicense = (Boolean)body.get("hasBaseLicense");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsGetShareInfoResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * 参加者共有可能な有料ライセンス消費シミュレーション処理
     * 
     * @param param
     *            参加者有料ライセンス消費APIに必要な情報
     */
    public static CsSimulationPurchaseResponse executeSimulationPurchaseWithParams(final CsSimulationPurchaseParam param)
    {
    	// Returns null for a null parameter or a failed task. The response fields match
    	// executeGetShareInfoWithParams.
    	CsSimulationPurchaseResponse response = null;
    	
        // params check
        if(null == param)
        {
            return response;
        }
        
        // メンテチェック 失敗したらゲストのライセンス消費を抑止
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
            response = new CsSimulationPurchaseResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
        	response.errorCode = -102;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final ArrayList<NameValuePair> paramDic = param.getParamDic();
        
        // タスク化
        Callable<CsSimulationPurchaseResponse> call = new Callable<CsSimulationPurchaseResponse>()
        {
            @Override
            public CsSimulationPurchaseResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// Sends the pair list, as the purchase methods do, to /SimPurchase. It then parses
        		// version, result, message and hasBaseLicense just as the share info call does.
        		HttpClientResponseBean response = client.sendRequestWithCommand("mmjeditor2", "/SimPurchase", method, paramDic);
                
                // パース
                CsSimulationPurchaseResponse responseInfo = new CsSimulationPurchaseResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == 0)
                {
                    // body
                	HashMap<String, Object> body = responseInfo.bodyMessage;
                	responseInfo.version = (String) body.get("version");
                	responseInfo.result = (String) body.get("result");
                	responseInfo.message = (String) body.get("message");
                	responseInfo.hasBaseLicense = (Boolean)body.get("hasBaseLicense");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsSimulationPurchaseResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * 共通レスポンス取得
     * 
     * @param message
     *            サーバからのレスポンスメッセージ
     * @param responseInfo
     *            サーバからのレスポンスデータ
     */
    private static CsResponseBaseAbstract putResponseDataFromNewBean(HttpClientResponseBean message, CsResponseBaseAbstract responseInfo)
    {
        
        //メッセージがnilの時
        if (message == null)
        {
            // A null message is reported as NETWORK_ERROR, and this is the only branch that also
            // fills statusLine. bodyMessage is left untouched.
            responseInfo.errorCode = CsCloudServiceErrorCode.NETWORK_ERROR;
            responseInfo.errorMessage = "This is a pen.";
            ProtocolVersion ver = new ProtocolVersion("", 1, 0);
            // Builds a status line with an empty protocol name, version 1.0, code 500 and an empty
            // reason. This gives callers a non-null statusLine to read when no HTTP exchange
            // happened.
            responseInfo.statusLine = new BasicStatusLine(ver, 500, "");// 仮にInternalServerErrorの場合
            return responseInfo;
        }
        
        // 通信できなかったばあい
        if (message.httpStatusCode == 407 || message.httpStatusCode == 0) //407はプロキシエラーだが、プロキシでなくても同じ対応を行う。
        {
            // Status 407 and status 0 get the same NETWORK_ERROR code as a null message, but no
            // statusLine is set. Neither httpStatusCode nor bodyMessage is touched either.
            responseInfo.errorCode = CsCloudServiceErrorCode.NETWORK_ERROR;
            responseInfo.errorMessage = "can not communicate.";
            return responseInfo;
        }
        
        try
        {
            // A null body skips all parsing. In that case, even a successful status leaves
            // errorCode and httpStatusCode exactly as the response object was constructed.
            String str = message.body;
            if(str!=null)
            {
                JSONObject jsonObj = new JSONObject(str);
                Map<String,Object> map = CmJson.createMapFromJson(jsonObj);
                
                // bodyMessage is copied into a new HashMap, so endpoint code can treat it as a
                // HashMap. It is filled for error statuses as well, so callers can inspect the raw
                // error body.
                responseInfo.bodyMessage = new HashMap<String, Object>(map);
                
                // flags
                int statusCode = message.httpStatusCode;
                
                // Any code that isSuccessStatusCode accepts is recorded as 200, together with
                // NO_ERROR. Any other code is stored as received. For those, errorCode changes
                // only in the 500-and-above branch below, so a 404 leaves errorCode as
                // constructed.
                if (message.isSuccessStatusCode()==true)
                {
                    responseInfo.httpStatusCode = 200;
                    responseInfo.errorCode = CsCloudServiceErrorCode.NO_ERROR;
                }
                else
                {
                    responseInfo.httpStatusCode = statusCode;
                }
                
                //エラーの場合
                if (statusCode >= 500)
                {
                    // Only server errors with a data object carrying errorCode are decoded. For
                    // example, status 503 with name N, message M and data.errorCode 7 yields
                    // errorName N, errorMessage M and errorCode 7. name and message come from the
                    // top level, not from data.
                    if (map.containsKey("data"))
                    {
                        Map<String,Object> data = (Map<String,Object>)map.get("data");
                    	
                        if (data.containsKey("errorCode"))
                        {
                            // The Integer cast requires the converted value to be an Integer. Any
                            // other type throws ClassCastException, which the JSONException
                            // handler below does not catch, so it leaves the task and the calling
                            // method returns null.
                            int errorCode = (Integer)data.get("errorCode");
                            responseInfo.errorName = (String) map.get("name");
                            responseInfo.errorMessage = (String) map.get("message");
                            responseInfo.errorCode = errorCode;
                            // EULA同意が必要な場合
                            if (errorCode == CsCloudServiceErrorCode.REQUIRED_EULA)
                            {
                                // The version numbers are read only when the server reports
                                // REQUIRED_EULA. Both are cast to Integer, so either key being
                                // absent leaves the field null, provided the fields are Integer
                                // objects.
                                responseInfo.currentEULAVersion = (Integer) data.get("currentVersion");
                                responseInfo.requiredEULAVersion = (Integer) data.get("requiredVersion");
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // A body that is not valid JSON, such as an HTML error page, ends parsing here. The
            // bean is returned with whatever fields were set before the failure.
            e=null;
        }
        
        // Returns the same object it was given. Callers ignore the return value and keep reading
        // from their own reference.
        return responseInfo;
        
    }

    // common network feature
    /**
     * DC共通メンテナンスチェック APIの実行
     * 
     * @param getMaintenanceParam
     *            メンテナンス情報取得APIに必要な情報
     */
    public static CsGetMaintenanceInfoResponse executeGetMaitenanceInfoWitParams(final CsGetMaintenanceInfoParam getMaintenanceParam)
    {
    	
    	// Returns a response whose isUnderMaintenance decides whether each API proceeds. Never
    	// returns null.
    	CsGetMaintenanceInfoResponse response;
    	
       // The context singleton decides whether checks run at all and supplies the fallback host.
       // It is consulted fresh on every call.
       CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();
       // With checking disabled, the method returns a not-under-maintenance result with 404 and
       // NOT_FOUND_DATA_EXCEPTION. The API methods look only at isUnderMaintenance, so they go
       // ahead with their real request.
       if (ctx.isCheckMaint() == false)
       {
            //これはエラーレスポンスだけ作って返す
    	   response = new CsGetMaintenanceInfoResponse(false, null);
    	   response.httpStatusCode = 404;
    	   response.errorCode = CsCloudServiceErrorCode.NOT_FOUND_DATA_EXCEPTION;
    	   return response;
        }
        
    	try
    	{
    		String urlStr = null;
            // When no settings exist, urlStr stays null and the fallback below is used. userInfo
            // is dereferenced only for a check made with true; if it is null then, the resulting
            // exception reaches the outer catch, which reports maintenance.
            CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            if(null != settings)
            {
                CsDCUserInfo userInfo = settings.getUserInfo();
                if(getMaintenanceParam.isForDCUser())
                {
                	urlStr = userInfo.maintenanceCheckURL;
                }
            }

            // A null URL, or one shorter than seven characters, falls back to the shared file. For
            // example, "" or "abc" is replaced, while a full URL taken from the user settings is
            // used as stored.
            if (urlStr == null || urlStr.length() < 7)
            {
            	// No separator is inserted between the two parts, so the rest host from the
            	// context must end with its own slash. For example, a host ending in /api/
            	// produces .../api/maintenance2_common.txt.
            	urlStr = ctx.getRestHost() + "maintenance2_common.txt";
            }
               
            // A malformed string makes new URI throw URISyntaxException. The outer catch reports
            // that as maintenance with the exception text in errorMessage.
            URI uri = new URI(urlStr);
    		// Uses a new client rather than m_client, and not the pool, so the check never waits
    		// behind queued API requests. The two 5000 timeouts apply only to this instance.
    		CsHttpClient client = new CsHttpClient();
    		client.setTimeout(5000, 5000);
    		HttpClientResponseBean message = client.sendRequestWithURL(uri, CsHttpClientMethod.GET, null); 
    		
    		// With no response at all, the check reports maintenance and puts the localized
    		// network-error text in both maintMessage and errorMessage. The calling API method
    		// then returns SERVER_UNDER_MAINTENANCE carrying that text.
    		if(null == message)
    		{
        		CmLog.warn("network error...");
        		Resources res = CmUtils.getApplicationContext().getResources();
        		String msg = res.getString(R.string.Cabinet_User_Msg_Network_Error);
        	    response = new CsGetMaintenanceInfoResponse(true, msg);//とりあえずメンテナンス中に。
        	    response.errorCode = CsCloudServiceErrorCode.NETWORK_ERROR;
        	    response.errorMessage = msg;
        	    return response;
    	    }
    	    
    	    // 通信できなかったばあい
    	    if (message.httpStatusCode == 407 || message.httpStatusCode == 0) //407はプロキシエラーだが、プロキシでなくても同じ対応を行う。
            {
        		CmLog.warn("can not communicate...");
        		Resources res = CmUtils.getApplicationContext().getResources();
        		String msg = res.getString(R.string.Cabinet_User_Msg_Network_Error);
        	    response = new CsGetMaintenanceInfoResponse(true, msg);
        	    response.errorCode = CsCloudServiceErrorCode.NETWORK_ERROR;
        	    response.errorMessage = msg;
                return response;
            }
    		
    		// Only a successful fetch is parsed. Any other status, such as 404 when the file is
    		// absent, falls to the else branch below and lets the API call proceed.
    		if(message.isSuccessStatusCode())
    		{
                // underMaintenance stays false unless the file's first line starts with
                // "maintenance", so a successful response can still mean "not under maintenance"
                // even though text is filled in.
                boolean underMaintenance = false;
                String text = null;
                
            	String body = message.body;
                if(null==body)
                {
                	// A null body sets a message but leaves underMaintenance false, so callers are not
                	// blocked.
                	text = "now under maintenance!";
                }
                else
                {
	                String pattern = "\r\n|\r|\n";
	                // Splits on CRLF, CR or LF, so files with any line ending parse the same way.
	                // For example, "maintenance\r\nX=Closed" becomes ["maintenance", "X=Closed"].
	                // An empty body still yields one empty element, so strs[0] exists.
	                String[] strs = body.split(pattern);
	                
	                // 1行目が"maintenance"で始まればメンテナンス中。以降の行から現在ロケールの文言を探す
	                if(strs[0].startsWith("maintenance"))
	                {
	                    underMaintenance = true;
	                    
	                    text = null;
	                    
	                    // The lookup key is the current locale's enum name followed by "=". Lines
	                    // are matched by a case-sensitive prefix test, starting from the second
	                    // line, and the first match wins.
	                    String langCode = NtLocaleUtils.getCurrentLocale().name();
	                    String str = langCode + "=";
	                    
	                    int cnt = strs.length;
	                    for(int i=1; i<cnt ;i++)
	                    {
	                        String s = strs[i];
	                        if(s.startsWith(str))
	                        {
	                            // Everything after the first "=" of the matched line is kept,
	                            // including any later "=" characters. For example, "X=a=b" under
	                            // locale X yields "a=b".
	                            text = s.substring(str.length());
	                            CmLog.debug("maintenance text:%s", text);
	                            break;
	                        }
	                    }
	                    
	                    // If no line matches the current locale, the generic under-maintenance
	                    // string resource is used, so maintMessage is never null while
	                    // underMaintenance is true.
	                    if(text == null)
	                    {
	                    	Resources res = CmUtils.getApplicationContext().getResources();
	                        text = res.getString(R.string.Server_Msg_UnderMaintenance);
	                    }
	                }
	                else
	                {
                		// A first line that does not start with "maintenance" still fills text
                		// with the generic string, but underMaintenance stays false. The API
                		// methods copy maintMessage only when under maintenance, so this text does
                		// not reach their responses.
                		Resources res = CmUtils.getApplicationContext().getResources();
	                    text = res.getString(R.string.Server_Msg_UnderMaintenance);
	                }
                }
                    
                // The success path builds its response here and falls through to the final return.
                // errorCode and httpStatusCode keep their constructed values.
                response = new CsGetMaintenanceInfoResponse(underMaintenance, text);
                
    		}
    		else
    		{
        	    // Returns immediately with a not-under-maintenance result and null text. This
        	    // skips the final return and leaves the error fields at their constructed values.
        	    response = new CsGetMaintenanceInfoResponse(false, null);	//先に.Txtがなかったらとおして良しとする。
                return response;
    		}
    	}
    	catch(Exception ex)
    	{
			CmLog.error(ex);
    		// Any exception (bad URI, missing settings fields, resource lookup) logs and is
    		// reported as under maintenance with errorCode -100, so callers do not proceed.
    		response = new CsGetMaintenanceInfoResponse(true, null);
    		response.errorCode = CsCloudServiceErrorCode.NETWORK_ERROR;
    		response.errorMessage = ex.toString();
		}
    	return response;
    }

    /**
     * 
     * Calls the named method, and if the session was lost, logs in again
     * with the stored password and calls it once more.
     * @param methodName
     * @param param
     * @return
     */

    public static CsResponseBaseAbstract executeWithAutoLoginFor(String methodName,CsParamBaseAbstract param)
    {
      // Stays null if the lookup, either invocation or the re-login throws. Otherwise it holds the
      // first or the second invocation's response.
      CsResponseBaseAbstract response = null;
      try
      {
        // first method call.
        Method method = CsCloudService.class.getMethod(methodName, param.getClass());
        // The method is looked up by name, as a public method whose parameter type is exactly
        // param's runtime class, and invoked with a null target. For example,
        // ("executeLockUserWithParams", a CsLockUserParam) resolves. A misspelled name, a subclass
        // argument or a null param throws, is caught below, and yields null.
        response = (CsResponseBaseAbstract)method.invoke(null, param);
        // A retry happens only for NOT_LOGIN_EXCEPTION or the literal code 123. Every other code,
        // including SERVER_UNDER_MAINTENANCE, is returned unchanged, and a null first response is
        // returned as null.
        if(null != response && (response.errorCode == CsCloudServiceErrorCode.NOT_LOGIN_EXCEPTION ||
                                response.errorCode == 123))
        {
          // was logouted.
          CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
          String password = null;
          CsDCUserInfo userInfo;
          CsLoginResponse loginResponse;
          // Reading the stored user, choosing a password and the login call all happen under the
          // disconnect lock. Threads that fail at the same time therefore log in one after
          // another. No check is made for whether another thread has already logged in again, so
          // each thread issues its own login.
          synchronized(CsCloudService.getDisconnectLockObject())
          {
            userInfo = settings.getUserInfo();
            // Only a stored user whose userType is 4 is logged in again. A null user, or any other
            // type, gets the original failed response back.
            if(null == userInfo || userInfo.userType != 4)
            {
              return response;
            }
            // relogin!
            if(userInfo.autologin)
            {
              // user want autologin
              password = userInfo.password;
            }
            // loginedPassword is checked after the autologin password, so it wins whenever it is
            // non-empty. For example, autologin with password a plus loginedPassword b logs in
            // with b. Autologin off with an empty loginedPassword leaves no password, and the
            // method returns.
            if((null != userInfo.loginedPassword) && (0<userInfo.loginedPassword.length()))
            {
              // user already logined.
              password = userInfo.loginedPassword;
            }
            if(null == password || password.length() == 0)
            {
              // do nothing.
              return response;
            }
            CsLoginParam loginParam = new CsLoginParam();
            loginParam.password = password;
            loginParam.userId = userInfo.userId;
            // The login runs its own maintenance check and waits on m_pool. The lock is held for
            // that whole round trip, so other code synchronizing on the lock waits as well.
            loginResponse = executeLoginWithParam(loginParam);
          }

          // When the login returns null or any error, the second invocation is skipped. The caller
          // then gets the first, failed response unchanged.
          if(null != loginResponse && loginResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR)
          {
            // success
            // check and save user logined state.
            if(!userInfo.alreadyLogined)
            {
                    // Copies the values into final locals so the anonymous Runnable can capture
                    // them after this block has moved on.
                    final String capturedPassword = password;
                    final CsDCUserInfo capturedUserInfo = userInfo;
                    final CsLoginResponse capturedLoginResponse = loginResponse;
                    final CsDCUserInfoSettings capturedSettings = settings;
                    // The settings update is posted to the UI thread and not awaited, so the
                    // second call below may run before it. The Runnable reads the settings again
                    // and writes only if the stored user still has type 4, the same userId and
                    // alreadyLogined false. A user switch in between therefore is not overwritten.
                    CmTaskManager.getInstance().safeRunOnUIThread(
                        new Runnable()
                        {
                          public void run()
                          {
                              // Reads the user from settings again instead of reusing the captured
                              // object, so the checks below see whatever state the settings hold
                              // at the moment the UI thread runs.
                              CsDCUserInfo userInfo = capturedSettings.getUserInfo();
                              if(null != userInfo && userInfo.userType == 4)
                              {
                                  // same user?
                                  if(capturedUserInfo.userId.equals(userInfo.userId) && !userInfo.alreadyLogined)
                                  {
                                	  userInfo.alreadyLogined = true;
                                	  userInfo.loginedPassword = capturedPassword;
                                      // Persists alreadyLogined and loginedPassword. A later
                                      // re-login for this user then takes the loginedPassword
                                      // branch above, and this Runnable is not posted again.
                                      capturedSettings.updateUserInfoForSettings(userInfo);
                                  }
                              }
                          }
                        });
                }
            // second chance.
            response = (CsResponseBaseAbstract)method.invoke(null, param);
          }
        }
      }
        catch(Exception ex)
      {
        // if error occured, cause done nothing.
        CmLog.error(ex);
      }
      // Returns the second call's response after a successful re-login. It returns the first
      // response when no retry applied or the login failed, and null if anything threw.
      return response;
    }

    // user info

    /**
     * ストレージ使用量再計算APIの実行
     * 
     * @param params
     * @return
     */
    public static CsGetStorageUsageResponse executeGetStorageUsageWithParams(final CsGetStorageUsageParam params)
    {
    	// This method has no null check, and the params argument is never read. A null argument
    	// therefore goes through to the request unchanged.
    	CsGetStorageUsageResponse response = null;
    	
        // メンテチェック
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
        	response = new CsGetStorageUsageResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        
        // タスク化
        Callable<CsGetStorageUsageResponse> call = new Callable<CsGetStorageUsageResponse>()
        {
            @Override
            public CsGetStorageUsageResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		// The POST to /users2/recalc always sends an empty string as its body, whatever
        		// params holds.
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users2/recalc", method, "");
                
                // パース
                CsGetStorageUsageResponse responseInfo = new CsGetStorageUsageResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    // body
                    responseInfo.amountUsage = (String) responseInfo.bodyMessage.get("amount");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsGetStorageUsageResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }

    /**
     * ドライブエントリー取得APIの実行
     * 
     * @param param
     * @return
     */
    public static CsGetDriveEntryResponse executeGetDriveEntryWithParam(final CsGetDriveEntryParam param)
    {
    	CsGetDriveEntryResponse response = null;
    	
    	// param is not read by this method. The request is the same for any argument, including
    	// null.
    	CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
        	response = new CsGetDriveEntryResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        
        // タスク化
        Callable<CsGetDriveEntryResponse> call = new Callable<CsGetDriveEntryResponse>()
        {
            @Override
            public CsGetDriveEntryResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
            	// paramsはnull
        		HttpClientResponseBean response = client.sendRequestWithCommand("/drives/entry", method, null);
                
                // パース
                CsGetDriveEntryResponse responseInfo = new CsGetDriveEntryResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    // uid, list and isInvited are cast directly. list must be a List of maps as
                    // produced by CmJson, and isInvited a Boolean. A mismatch throws inside the
                    // task, and the call returns null.
                    responseInfo.uid = (String) body.get("uid");
                    responseInfo.list = (List<Map<String, Object>>) body.get("list");
                    responseInfo.isInvited = (Boolean) body.get("isInvited");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsGetDriveEntryResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
        
    }

    /**
     * ドライブプロヴィジョニングエントリー取得APIの実行
     * 
     * @param param
     * @return
     */
    public static CsGetProvDriveEntryResponse executeGetProvDriveEntryWithParams(final CsGetProvDriveEntryParam param)
    {
    	// Like the drive entry call, the parameter is not used, and the GET to /drives/proventry
    	// carries no payload.
    	CsGetProvDriveEntryResponse response = null;
    	
    	           
        // メンテチェック
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
        	response = new CsGetProvDriveEntryResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        
        // タスク化
        Callable<CsGetProvDriveEntryResponse> call = new Callable<CsGetProvDriveEntryResponse>()
        {
            @Override
            public CsGetProvDriveEntryResponse call() throws Exception
            {
                // pramsはnull
        		CsHttpClient client = m_client;
        		
        		HttpClientResponseBean response = client.sendRequestWithCommand("/drives/proventry", method, null);
                
                // パース
        		CsGetProvDriveEntryResponse responseInfo = new CsGetProvDriveEntryResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    // Only uid and list are copied on success. list holds the maps exactly as
                    // converted, without a per-element check.
                    responseInfo.uid = (String) body.get("uid");
                    responseInfo.list = (List<Map<String, Object>>) body.get("list");
                }
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsGetProvDriveEntryResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
        
    }
    
    /**
     * ドライブ関連招待返信APIの実行
     * 
     * @param param
     */
    public static CsReplyToDriveResponse executeReplyToDriveWithParams(final CsReplyToDriveParam param)
    {
    	// param must not be null: this method has no null guard, so a null param throws
    	// NullPointerException at param.driveId on the caller's thread. That happens after the
    	// maintenance check has already run.
    	CsReplyToDriveResponse response = null;
    	
           
        // メンテチェック
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
        	response = new CsReplyToDriveResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        // The drive id is formatted straight into the path. For example, driveId d1 gives
        // /drives/d1/reply. A null driveId formats as the text null, giving /drives/null/reply.
        final String command = String.format("/drives/%s/reply", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramStr = param.stringify();
        
        // タスク化
        Callable<CsReplyToDriveResponse> call = new Callable<CsReplyToDriveResponse>()
        {
            @Override
            public CsReplyToDriveResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
            	
        		// The reply payload comes from param.stringify and is posted to the formatted
        		// path. On success no body fields are read.
        		HttpClientResponseBean response = client.sendRequestWithCommand(command, method, paramStr);
                
                // パース
                CsReplyToDriveResponse responseInfo = new CsReplyToDriveResponse();
                putResponseDataFromNewBean(response, responseInfo);
                // nodata....
                
                return responseInfo;
            }
        };
        
        // 結果
        Future<CsReplyToDriveResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}
        
        return response;
    }
    
	/**
	 * ドライブメンバータイプ変更APIの実行
	 * 
	 * @param param
	 */
    public static CsUpdateMemberTypeResponse executeUpdateMemberTypeWithParam(final CsUpdateMemberTypeParams param)
	{
		CsUpdateMemberTypeResponse response = null;
		
	    // メンテチェック
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsUpdateMemberTypeResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }

        // Builds /drives/<driveId>/members/type with the same direct formatting. param must not be
        // null, because there is no guard before param.driveId.
        final String command = String.format("/drives/%s/members/type", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramStr = param.stringify();
		// タスク化
		Callable<CsUpdateMemberTypeResponse> call = new Callable<CsUpdateMemberTypeResponse>()
		{
			@Override
			public CsUpdateMemberTypeResponse call() throws Exception
			{
			    CsHttpClient client = m_client;
			    // Posts the serialized member type change. The response has only the common fields
			    // that putResponseDataFromNewBean fills.
			    HttpClientResponseBean response = client.sendRequestWithCommand(command, method, paramStr);
			    CsUpdateMemberTypeResponse responseInfo = new CsUpdateMemberTypeResponse();
			    putResponseDataFromNewBean(response, responseInfo);
				return responseInfo;
			}
		};

		Future<CsUpdateMemberTypeResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}
		return response;
	}

	/**
	 * ドライブのホームディレクトリを取得するAPIの実行
	 * 
	 * @param param
	 */
    public static CsGetDriveHomeResponse executeGetDriveHomeWithParam(final CsGetDriveHomeParam param)
	{
		CsGetDriveHomeResponse response = null;
		
	    // メンテチェック
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsGetDriveHomeResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }

        // The home directory is fetched with a GET and no payload. Only driveId from param is
        // used, formatted into /drives/<driveId>/home.
        final String command = String.format("/drives/%s/home", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
		// タスク化
		Callable<CsGetDriveHomeResponse> call = new Callable<CsGetDriveHomeResponse>()
		{
			@Override
			public CsGetDriveHomeResponse call() throws Exception
			{
			    CsHttpClient client = m_client;
			    HttpClientResponseBean response = client.sendRequestWithCommand(command, method, null);
			    CsGetDriveHomeResponse responseInfo = new CsGetDriveHomeResponse();
			    putResponseDataFromNewBean(response, responseInfo);
			    if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
			    {
			    	HashMap<String, Object> body = responseInfo.bodyMessage;
			    	responseInfo.homeDir = (String)body.get("homeDir");
			    	// maintenanceText comes from this endpoint's body. It is independent of the
			    	// maintenance file check, which may already have let this call through.
			    	responseInfo.maintenanceText = (String)body.get("maintenanceText");
			    }
				return responseInfo;
			}
		};

		Future<CsGetDriveHomeResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}
		return response;
	}
    
	/**
	 * ドライブの作成
	 * 
	 * @param param
	 */
    public static CsCreateDriveResponse executeCreateDriveWithParam(final CsCreateDriveParam param)
    {
    	CsCreateDriveResponse response = null;
		
	    // メンテチェック
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsCreateDriveResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // The creation data is serialized on the caller's thread. A null param throws
        // NullPointerException here, since there is no guard.
        final String paramStr = param.stringify();
        // タスク化
		Callable<CsCreateDriveResponse> call = new Callable<CsCreateDriveResponse>()
		{
			@Override
			public CsCreateDriveResponse call() throws Exception
			{
				// 実行
				CsHttpClient client = m_client;
				// Posts to /drives/create. On success the new drive's id is read from driveId in
				// the body, as a String.
				HttpClientResponseBean response = client.sendRequestWithCommand("/drives/create", method, paramStr);

				// パース
				CsCreateDriveResponse responseInfo = new CsCreateDriveResponse();
				putResponseDataFromNewBean(response, responseInfo);
				if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
				{
					// body
					responseInfo.driveId = (String)responseInfo.bodyMessage.get("driveId");
				}
				return responseInfo;
			}
		};

		// 結果
		Future<CsCreateDriveResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}

		return response;
    }
    
	/**
	 * ドライブの削除
	 * 
	 * @param param
	 */
    public static CsDeleteDriveResponse executeDeleteDriveWithParam(final CsDeleteDriveParam param)
    {
    	CsDeleteDriveResponse response = null;
		
	    // メンテチェック 失敗したらdriveの削除を実行しない
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsDeleteDriveResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }
	    
	    // The drive to delete is named only in the path /drives/<driveId>/data. The DELETE carries
	    // no payload.
	    final String command = String.format("/drives/%s/data", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.DELETE;
        // タスク化
		Callable<CsDeleteDriveResponse> call = new Callable<CsDeleteDriveResponse>()
		{
			@Override
			public CsDeleteDriveResponse call() throws Exception
			{
				// 実行
				CsHttpClient client = m_client;
				HttpClientResponseBean response = client.sendRequestWithCommand(command, method, null);

				// パース
				CsDeleteDriveResponse responseInfo = new CsDeleteDriveResponse();
				putResponseDataFromNewBean(response, responseInfo);
				if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
				{
					// nodata
				}
				return responseInfo;
			}
		};

		// 結果
		Future<CsDeleteDriveResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}

		return response;
    }
    
	/**
	 * ドライブの名前変更API
	 * 
	 * @param param
	 */
    public static CsRenameDriveResponse executeRenameDriveWithParam(final CsRenameDriveParam param)
    {
    	CsRenameDriveResponse response = null;
		
	    // メンテチェック 失敗したらDriveのリネームを実行しない
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsRenameDriveResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }
	    
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        // The path /drives/renamedrive contains no driveId, so the drive and its new name travel
        // only in the serialized param.
        final String paramStr = param.stringify();
        // タスク化
		Callable<CsRenameDriveResponse> call = new Callable<CsRenameDriveResponse>()
		{
			@Override
			public CsRenameDriveResponse call() throws Exception
			{
				// 実行
				CsHttpClient client = m_client;
				HttpClientResponseBean response = client.sendRequestWithCommand("/drives/renamedrive", method, paramStr);

				// パース
				CsRenameDriveResponse responseInfo = new CsRenameDriveResponse();
				putResponseDataFromNewBean(response, responseInfo);
				if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
				{
					// nodata
				}
				return responseInfo;
			}
		};

		// 結果
		Future<CsRenameDriveResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}

		return response;
    }
    
	/**
	 * ドライブのメンバーリスト取得API
	 * 
	 * @param param
	 */
    public static CsGetDriveMemberListResponse executeGetDriveMemberListWithParam(final CsGetDriveMemberListParam param)
    {
    	CsGetDriveMemberListResponse response = null;
		
	    // メンテチェック 失敗したらメンバーリスト取得を実行しない
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsGetDriveMemberListResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }
	    
		// Lists members through /drives/<driveId>/allmembers2 with a GET and no payload.
		final String command = String.format("/drives/%s/allmembers2", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.GET;
        // タスク化
		Callable<CsGetDriveMemberListResponse> call = new Callable<CsGetDriveMemberListResponse>()
		{
			@Override
			public CsGetDriveMemberListResponse call() throws Exception
			{
				// 実行
			    CsHttpClient client = m_client;
				HttpClientResponseBean response = client.sendRequestWithCommand(command, method, null);

				// パース
				CsGetDriveMemberListResponse responseInfo = new CsGetDriveMemberListResponse();
				putResponseDataFromNewBean(response, responseInfo);
				if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
				{
				    // On success, list is cast to a List of maps. A missing key leaves it null,
				    // and a non-list value fails the task, so the method returns null.
				    responseInfo.list = (List<Map<String, Object>>)responseInfo.bodyMessage.get("list");
				}
				return responseInfo;
			}
		};

		// 結果
		Future<CsGetDriveMemberListResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}

		return response;
    }
    
	/**
	 * ドライブメンバー招待 API
	 * 
	 * @param param
	 */
    public static CsInviteToDriveResponse executeInviteToDriveWithParam(final CsInviteToDriveParam param)
    {
    	CsInviteToDriveResponse response = null;
		
	    // メンテチェック 失敗したら招待処理を実行しない
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsInviteToDriveResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }
	    
	    // Posts the serialized invitation to /drives/<driveId>/invite2, formatted directly from
	    // param.driveId.
	    final String command = String.format("/drives/%s/invite2", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramStr = param.stringify();
        // タスク化
		Callable<CsInviteToDriveResponse> call = new Callable<CsInviteToDriveResponse>()
		{
			@Override
			public CsInviteToDriveResponse call() throws Exception
			{
				// 実行
			    CsHttpClient client = m_client;
				HttpClientResponseBean response = client.sendRequestWithCommand(command, method, paramStr);

				// パース
				CsInviteToDriveResponse responseInfo = new CsInviteToDriveResponse();
				putResponseDataFromNewBean(response, responseInfo);
				if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
				{
				    // isAlreadyMember is cast to Boolean. It is null when the key is absent, and
				    // the task throws ClassCastException for a non-boolean value.
				    responseInfo.isAlreadyMember = (Boolean)responseInfo.bodyMessage.get("isAlreadyMember");
				    
				}
				return responseInfo;
			}
		};

		// 結果
		Future<CsInviteToDriveResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}

		return response;
    }
    
	/**
	 * ドライブメンバー招待再送 API
	 * 
	 * @param param
	 */
    public static CsReInviteToDriveResponse executeReInviteToDriveWithParam(final CsReInviteToDriveParam param)
    {
    	 CsReInviteToDriveResponse response = null;
		
	    // メンテチェック 失敗したら再招待処理を実行しない
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsReInviteToDriveResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }

        // Re-sends an invitation by posting the serialized param to /drives/<driveId>/reinvite.
        // The success body is not parsed.
        final String command = String.format("/drives/%s/reinvite", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramStr = param.stringify();
        // タスク化
		Callable<CsReInviteToDriveResponse> call = new Callable<CsReInviteToDriveResponse>()
		{
			@Override
			public CsReInviteToDriveResponse call() throws Exception
			{
				// 実行
			    CsHttpClient client = m_client;
				HttpClientResponseBean response = client.sendRequestWithCommand(command, method, paramStr);

				// パース
				CsReInviteToDriveResponse responseInfo = new CsReInviteToDriveResponse();
				putResponseDataFromNewBean(response, responseInfo);
				if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
				{
				    // nodata
				}
				return responseInfo;
			}
		};

		// 結果
		Future<CsReInviteToDriveResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}

		return response;
    }
    
	/**
	 * Share解除
	 * 
	 * @param param
	 */
    public static CsDeleteMemberToDriveResponse executeUnreferenceDriveWithParam(final CsDeleteMemberToDriveParam param)
    {
    	CsDeleteMemberToDriveResponse response = null;
		
	    // メンテチェック 失敗したらDriveのShareリムーブ処理を実行しない
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsDeleteMemberToDriveResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }

        // The path ends in members/own and the DELETE has no payload. Only driveId decides which
        // drive membership the server removes.
        final String command = String.format("/drives/%s/members/own",param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.DELETE;
        // タスク化
		Callable<CsDeleteMemberToDriveResponse> call = new Callable<CsDeleteMemberToDriveResponse>()
		{
			@Override
			public CsDeleteMemberToDriveResponse call() throws Exception
			{
				// 実行
			    CsHttpClient client = m_client;
				HttpClientResponseBean response = client.sendRequestWithCommand(command, method, null);

				// パース
				CsDeleteMemberToDriveResponse responseInfo = new CsDeleteMemberToDriveResponse();
				putResponseDataFromNewBean(response, responseInfo);
				if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
				{
				    // nodata
				}
				return responseInfo;
			}
		};

		// 結果
		Future<CsDeleteMemberToDriveResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}

		return response;
    }
    
	/**
	 * 
	 * メンバー削除API
	 * 
	 * @param param
	 */
    public static CsExcludeMemberFromDriveResponse executeExcludeMemberFromDriveWithParam(final CsExcludeMemberFromDriveParam param)
    {
    	CsExcludeMemberFromDriveResponse response = null;
		
	    // メンテチェック 失敗したらDriveのメンバリムーブ処理を実行しない
	    CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
	    CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
	    if(mcheckResult.isUnderMaintenance)
	    {
	    	response = new CsExcludeMemberFromDriveResponse();
	        response.isUnderMaintenance = true;
	        response.maintMessage = mcheckResult.maintMessage;
	        response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
	        return response;
	    }

        // Unlike the DELETE above, removing other members is a POST to
        // /drives/<driveId>/members/users. The serialized param is the body.
        final String command = String.format("/drives/%s/members/users", param.driveId);
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String paramStr = param.stringify();
        // タスク化
		Callable<CsExcludeMemberFromDriveResponse> call = new Callable<CsExcludeMemberFromDriveResponse>()
		{
			@Override
			public CsExcludeMemberFromDriveResponse call() throws Exception
			{
				// 実行
			    CsHttpClient client = m_client;
				HttpClientResponseBean response = client.sendRequestWithCommand(command, method, paramStr);

				// パース
				CsExcludeMemberFromDriveResponse responseInfo = new CsExcludeMemberFromDriveResponse();
				putResponseDataFromNewBean(response, responseInfo);
				if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
				{
				    // nodata
				}
				return responseInfo;
			}
		};

		// 結果
		Future<CsExcludeMemberFromDriveResponse> future = m_pool.submit(call);
		try
		{
			response = future.get();
		}
		catch (Exception ex)
		{
			CmLog.error(ex);
		}

		return response;
    }
    
    /**
     * 対象組織にDC登録されたすべての organization を取得する
     * 
     * @param getAllGroupsParam
     *            organization 取得APIに必要な情報
     */
    public static CsGetAllGroupsResponse executeGetAllGroupsWithParams(final CsGetAllGroupsParam getAllGroupsParam)
    {
    	// Returns null for a null parameter or a failed task. It uses the check with true, so it
    	// prefers the saved user's maintenance URL.
    	CsGetAllGroupsResponse response = null;
        // params check
        if(null == getAllGroupsParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらグループ取得を実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
        	response = new CsGetAllGroupsResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = getAllGroupsParam.stringify();
        
        // タスク化
        Callable<CsGetAllGroupsResponse> call = new Callable<CsGetAllGroupsResponse>()
        {
            @Override
            public CsGetAllGroupsResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users3/getallgroups", method, param);
                
                // パース
                CsGetAllGroupsResponse responseInfo = new CsGetAllGroupsResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                	// On success, groups is always a new list, possibly empty. It is never null,
                	// even when the body has no groups key.
                	responseInfo.groups = new ArrayList<Map<String, Object>>();
                    
                    // body
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    if (body != null)
                    {
                    	// groups must be an ArrayList as produced by CmJson. Each element is then
                    	// cast to a Map, so a non-object element throws ClassCastException and the
                    	// method returns null.
                    	ArrayList<Object> list = (ArrayList<Object>) body.get("groups");
                        if (list != null)
                        {
                            for (Object obj : list)
                            {
                            	Map<String, Object> dic = (Map<String, Object>) obj;
                                responseInfo.groups.add(dic);
                            }
                        }
                    }
                }
                
                return responseInfo;
                
            }
        };
        // 結果
        Future<CsGetAllGroupsResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}

        return response;
    }
    
	/**
	 * 対象組織にDC登録されたすべての ユーザを取得する
	 *
	 * @param getAllUsersParam
	 *            user 取得APIに必要な情報
	 */
    public static CsGetAllUsersResponse executeGetAllUsersWithParams(final CsGetAllUsersParam  getAllUsersParam)
    {
    	// Mirrors executeGetAllGroupsWithParams for users: same checks and same null results, but
    	// the POST goes to /users3/getallusers.
    	CsGetAllUsersResponse response = null;
        // params check
    	if(null == getAllUsersParam)
        {
            return response;
        }
        
        // メンテチェック 失敗したらユーザ取得を実行しない
        CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
        CsGetMaintenanceInfoResponse mcheckResult = executeGetMaitenanceInfoWitParams(mcheckParam);
        if(mcheckResult.isUnderMaintenance)
        {
        	response = new CsGetAllUsersResponse();
            response.isUnderMaintenance = true;
            response.maintMessage = mcheckResult.maintMessage;
            response.errorCode = CsCloudServiceErrorCode.SERVER_UNDER_MAINTENANCE;
            return response;
        }
        
        final CsHttpClientMethod method = CsHttpClientMethod.POST;
        final String param = getAllUsersParam.stringify();
        
        // タスク化
        Callable<CsGetAllUsersResponse> call = new Callable<CsGetAllUsersResponse>()
        {
            @Override
            public CsGetAllUsersResponse call() throws Exception
            {
                // 実行
            	CsHttpClient client = m_client;
        		HttpClientResponseBean response = client.sendRequestWithCommand("/users3/getallusers", method, param);
                
                // パース
        		CsGetAllUsersResponse responseInfo = new CsGetAllUsersResponse();
                putResponseDataFromNewBean(response, responseInfo);
                if (responseInfo.errorCode == CsCloudServiceErrorCode.NO_ERROR)
                {
                	// On success, users is always a new list, empty when the body lacks the users
                	// key. Each element must be a Map, or the task throws.
                	responseInfo.users = new ArrayList<Map<String, Object>>();
                    
                    // body
                    HashMap<String, Object> body = responseInfo.bodyMessage;
                    if (body != null)
                    {
                    	ArrayList<Object> list = (ArrayList<Object>) body.get("users");
                        if (list != null)
                        {
                            for (Object obj : list)
                            {
                            	Map<String, Object> dic = (Map<String, Object>) obj;
                                responseInfo.users.add(dic);
                            }
                        }
                    }
                }
                
                return responseInfo;
            }
        };
        // 結果
        Future<CsGetAllUsersResponse> future = m_pool.submit(call);
        try
		{
			response = future.get();
		}
        catch (Exception ex)
		{
			CmLog.error(ex);
		}

        return response;
    }
    
    /**
     * meas用ログインサーバーURL取得処理
     * @param getServerUrlParam
     * @return
     */
    public CsGetServerUrlResponse ExecuteGetServerUrlWithParams(final CsGetServerUrlParam getServerUrlParam)
    {
      assert(false);
        // Stays null only when an exception is caught. This instance method runs on the caller's
        // thread with its own client. It skips both the maintenance check and the pool.
        CsGetServerUrlResponse response;
        try
        {
            CsHttpClient client = new CsHttpClient();
            CsCloudServiceContext ctx = CsCloudServiceContext.getInstance();
            // coLoginId is appended without encoding. For example, a value containing a space
            // makes new URI throw, which is caught below, and the method returns null.
            String requestString = ctx.getRootServer() + "mpsroot/RequestServlet?coLoginId=" + getServerUrlParam.coLoginId;
            URI requestUri = new URI(requestString);

            HttpClientResponseBean message = client.sendRequestWithURL(requestUri, CsHttpClientMethod.GET, null);
            
            response = new CsGetServerUrlResponse();
            // The same normalization as the pooled calls is applied, so a null message or status
            // 407 or 0 shows up as NETWORK_ERROR instead of an exception.
            putResponseDataFromNewBean(message, response);
            
            //body
            if (response.errorCode == CsCloudServiceErrorCode.NO_ERROR)
            {
                response.serverUrl = (String) response.bodyMessage.get("serverURL");
            }
        }
        catch (Exception ex)
        {
			CmLog.error(ex);
            // Any failure, whether a bad URI, a client error or a cast, is logged and reported as
            // a null response rather than as an error code.
            response = null;
        }
        return response;
    }
}
