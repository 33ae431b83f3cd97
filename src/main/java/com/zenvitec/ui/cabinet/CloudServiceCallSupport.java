/*
 * Runs a named cloud service method on an AsyncTask and hands the response to a caller's
 * callbacks: first on the worker thread, then on the UI thread. A not-logged-in result triggers a
 * user info cache refresh with login interaction tied to the activity; when that refresh succeeds,
 * the same call is resent with a raised retry count. Any other error is passed to CabinetUserUtils
 * for handling before the callback gets the result.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.os.AsyncTask;

import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;

/**
 * クラウドサービス呼び出しのためのサポート機能を提供します。
 */
public class CloudServiceCallSupport {
    /**
     * Used both for user interaction during the login refresh and for reporting errors.
     */
    private Activity					mActivity;

   /**
    * コンストラクタ
    * @param  activity  Activity  アクティビティ
    */
    public CloudServiceCallSupport(Activity activity) {
        this.mActivity = activity;
    }

   /**
    * クラウドサービスのメソッドを非同期に呼び出します。
    * @param  methodName   String   クラウドサービスのメソッド名
    * @param  params       PT       クラウドサービスのメソッドに指定するパラメータ
    * @param  callbacks    ServiceCallbacks 呼び出し結果を受け取るコールバック
    */
    public <PT extends CsParamBaseAbstract, RT extends CsResponseBaseAbstract>
                                void callMethodAsyncWithLoginDialog(String methodName, PT params,
                                    ServiceCallbacks<RT> callbacks) {

        // Each public call starts with a retry count of 0.
        callMethodAsyncWithLoginDialog(methodName, params, callbacks, 0);
    }

    /**
     * With the check (retryCount + 1) > MAX_RETRY_COUNT, resends happen for counts 0 to 4. That
     * makes at most 5 resends and 6 calls in all before the NOT_LOGIN_EXCEPTION result is passed
     * back.
     */
    private final static int    MAX_RETRY_COUNT                     = 5;
    /**
     * retryCount starts at 0 from the public overload and goes up by one on each resend after an
     * error code NOT_LOGIN_EXCEPTION.
     */
    private <PT extends CsParamBaseAbstract, RT extends CsResponseBaseAbstract>
                        void callMethodAsyncWithLoginDialog(final String methodName, final PT params,
                            final ServiceCallbacks<RT> callbacks, final int retryCount) {

        @SuppressWarnings("unchecked")
        AsyncTask<PT, Void, RT> asyncTask = new AsyncTask<PT, Void, RT>() {

            @Override
            protected RT doInBackground(PT... params) {
                RT result;
                PT param = params[0];

                // The response is cast without a check to the caller's response type RT.
                result = (RT) CsCloudService.executeWithAutoLoginFor(methodName, param);

                // Runs on the worker thread for every result, including errors and null, before
                // onPostExecute.
                callbacks.onPostCallInBackgroundThread(result);

                // doInBackgroundから返した値は、onPostExecuteのパラメータとして渡される
                return result;
            }

            @Override
            protected void onPostExecute(RT result) {
                final RT cloudServiceResult = result;

                // A null result falls through to the last branch, so it is analysed as an error
                // and then delivered as null.
                if (result != null && result.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                    /* 処理正常時の処理 */
                    callbacks.onPostCall(cloudServiceResult);
                    return;
                } else if (result != null && result.errorCode == CsCloudServiceErrorCode.NOT_LOGIN_EXCEPTION ){
                    /* ユーザ情報キャッシュ更新をバックグラウンドで実施 */
                    final AsyncTask<PT, Void, RT> task = this;
                        new CabinetUserManager()
                        .UpdateUserInfoCacheAsync(
                        new ICsCloudServiceExecutorCallBack() {
                            @Override
                            public void callBack(CsResponseBaseAbstract csResponse) {
                                // If the cache refresh fails, the original not-logged-in result is
                                // delivered rather than the refresh response.
                                if (   csResponse == null
                                    || csResponse.errorCode != CsCloudServiceErrorCode.NO_ERROR ) {
                                    /* 処理エラー時の処理 */
                                    callbacks.onPostCall(cloudServiceResult);
                                } else {
                                    // Once more than MAX_RETRY_COUNT resends have been attempted,
                                    // the original NOT_LOGIN_EXCEPTION result is passed back instead of
                                    // retrying again.
                                    if( (retryCount + 1) > MAX_RETRY_COUNT ){
                                        callbacks.onPostCall(cloudServiceResult);
                                    }else{
                                        task.cancel(true);

                                        /*
                                         * 同期が取れた場合は、呼び出し元を再度呼び出す
                                         */
                                        callMethodAsyncWithLoginDialog(
                                            methodName, params, callbacks, retryCount + 1
                                        );
                                    }
                                }
                            }
                        },
                        CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior
                        .MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,
                        mActivity);
                } else {
                    // Error codes other than NO_ERROR and NOT_LOGIN_EXCEPTION are handled with the
                    // activity before the callback receives the result.
                    CabinetUserUtils.analiseCabinetUserError(mActivity, result);
                    callbacks.onPostCall(cloudServiceResult);
                }
            }
        };
        // The single parameter object arrives as params[0] in doInBackground; each resend passes
        // the same object again.
        asyncTask.execute(params);
    }


    /**
     * Callback
     */
    public interface ServiceCallbacks<T extends CsResponseBaseAbstract> {

        /** 非同期処理実行時処理 */
        public void onPostCallInBackgroundThread(T response);

        /** 非同期処理後処理 */
        public void onPostCall(T response);
    }
}
