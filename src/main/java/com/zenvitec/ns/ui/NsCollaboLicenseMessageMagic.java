/*
 * Fills a text label with a license message fetched from a cloud service, showing a progress bar
 * while requests run. getServerMessageWithShowLoginDlg first refreshes the cabinet user info
 * cache. On success it requests share info, or, when the constructor received a simulation product
 * ID, requests user info and then a simulated purchase for that product. Both final requests
 * report to the same callback, which writes the server message or an error text into the label and
 * hides the progress bar. Label and indicator updates and loader starts are each wrapped in
 * CmTaskManager's safeRunOnUIThread.
 */
package com.zenvitec.ns.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetShareInfoParam;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsSimulationPurchaseParam;
import com.zenvitec.cs.dc.response.CsGetShareInfoResponse;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ライセンスのメッセージをサーバから取得して表示するクラス。
 */
public class NsCollaboLicenseMessageMagic {

	TextView m_label;
	ProgressBar m_indicator;
	/**
	 * When null, the share-info request is used; when set, the purchase simulation path runs for
	 * this product.
	 */
	String m_simulationProductId;

	/**
	 * ライセンスのメッセージを構築するためのクラスのコンストラクタ。
	 * 
	 * @param mainTextView
	 * @param indicator
	 */
	public NsCollaboLicenseMessageMagic(TextView mainTextView, ProgressBar indicator) {
		m_label = mainTextView;
		m_indicator = indicator;
	}

	/**
	 * ライセンスのメッセージを構築するためのクラスのコンストラクタ。
	 * 
	 * @param mainTextView
	 * @param indicator
	 * @param simulationProductId
	 */
	public NsCollaboLicenseMessageMagic(TextView mainTextView, ProgressBar indicator, String simulationProductId) {

		// The two-argument constructor sets the views, then the product ID is stored.
		this(mainTextView, indicator);
		m_simulationProductId = simulationProductId;
	}

	/**
	 * 現在のステータスにより、サーバからメッセージを取得して構築するためのメソッド。
	 * 
	 * @param showLoginDlg
	 */
	public void getServerMessageWithShowLoginDlg(boolean showLoginDlg) {
		// Clears any earlier message before the requests start.
		m_label.setText("");

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

			@Override
			public void run() {
				m_indicator.setVisibility(View.VISIBLE);
			}
		});

		// The activity is captured once here and reused by every loader created in the callbacks
		// below.
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		final ICsCloudServiceExecutorCallBack callback = new ICsCloudServiceExecutorCallBack() {

			@Override
			public void callBack(final CsResponseBaseAbstract resultBase) {
				// An errorCode of 0 from the cache refresh counts as success; any other code, or a
				// null response, shows the login or offline message instead.
				if (resultBase != null && (resultBase.errorCode == 0)) {
					final ICsCloudServiceExecutorCallBack callbackForGetShareInfo = new ICsCloudServiceExecutorCallBack() {

						@Override
						public void callBack(final CsResponseBaseAbstract results) {
							final CsGetShareInfoResponse infoResults = (CsGetShareInfoResponse) results;

							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

								@Override
								public void run() {
									// errorMsg stays null only on full success. For example,
									// errorMessage "X" with errorCode 5 gives the error string
									// followed by a newline and "X(5)", while a null response
									// (cancel or failed user info) shows the error string alone.
									String errorMsg = null;
									if (results != null) {

										// Success needs errorCode 0, a version that parses to 1.0
										// ("1" also passes) and a result that parses to 0; if
										// message is then null the label stays empty from the
										// earlier clear.
										if ((infoResults.errorCode == 0) && (infoResults.version != null) && (Double.parseDouble(infoResults.version) == 1.0) && (Integer.parseInt(infoResults.result) == 0)) {
											// MMJID 共有
											if (infoResults.message != null) {
												m_label.setText(infoResults.message);
											}
										} else if (infoResults.isUnderMaintenance) {
											// During maintenance the maintenance message is shown
											// instead of the regular error message.
											errorMsg = "\n" + results.maintMessage + "(" + results.errorCode + ")";
										} else {
											errorMsg = "\n" + results.errorMessage + "(" + results.errorCode + ")";
										}
									} else {
										// cancel
										errorMsg = "";
									}

									if (errorMsg != null) {
										// エラーメッセージ
										Resources res = CmUtils.getApplicationContext().getResources();
										m_label.setText(res.getString(R.string.Share_License_Msg_Error) + errorMsg);
									}

									// The indicator is hidden on every path through this callback.
									m_indicator.setVisibility(View.GONE);

								}
							});
						}
					};

					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

						@Override
						public void run() {
							if (m_simulationProductId == null) {
								// MMJID 共有
								CsGetShareInfoParam param = new CsGetShareInfoParam();
								// This loader never asks the user to log in, whatever showLoginDlg
								// was; only the cache refresh honours that flag.
								CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
								CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeGetShareInfoWithParams",
										param, userInteractionMode, callbackForGetShareInfo);
								loader.forceLoad();
							} else {
								// 購入アイテム表示（シミュレーション）
								ICsCloudServiceExecutorCallBack callbackForGetUserInfo = new ICsCloudServiceExecutorCallBack() {

									@Override
									public void callBack(final CsResponseBaseAbstract results) {
										// Get Purchase Simulation
										CsGetUserInfoResponse getUserInfoResults = (CsGetUserInfoResponse) results;

										if ((getUserInfoResults != null) && (getUserInfoResults.errorCode == 0)) {
											// Declared final so the posted runnable below can read
											// the collected parameters.
											final ArrayList<NameValuePair> paramDic = new ArrayList<NameValuePair>();

											// 課金関連の共通パラメータ
											LbInAppPurchaseManager.addParams(paramDic, LbInAppPurchaseUtils.postParameter());

											// キー情報
											paramDic.add(new BasicNameValuePair("key", getUserInfoResults.key.toString()));

											// アプリパッケージ名
											paramDic.add(new BasicNameValuePair("packageName", "com.zenvitec.noteanytime"));

											// プロダクトID
											paramDic.add(new BasicNameValuePair("productId", m_simulationProductId));

											CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

												@Override
												public void run() {
													CsSimulationPurchaseParam param = new CsSimulationPurchaseParam(paramDic);

													CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
													CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeSimulationPurchaseWithParams",
															param, userInteractionMode, callbackForGetShareInfo);

													loader.forceLoad();
												}
											});

										} else {
											// A failed user info request is passed on as null,
											// which shows the generic error text without a suffix
											// and hides the indicator.
											callbackForGetShareInfo.callBack(null);
										}
									}
								};

								// First UserInfo
								CsGetUserInfoParam param = new CsGetUserInfoParam();
								CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
								CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeGetUserInfoWithParams", param,
										userInteractionMode, callbackForGetUserInfo);

								// forceLoad starts the user info request; the purchase simulation
								// follows from its callback.
								loader.forceLoad();
							}
						}
					});
				} else {
					// ユーザ情報の取得に失敗した場合
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

						@Override
						public void run() {
							// DC未登録またはオフラインのメッセージ
							m_label.setText(LbInAppPurchaseUtils.isNetworkAvailable() ? R.string.MMJID_SHARE_LICENSE_MSG_NOT_DC_LOGIN : R.string.Share_License_Msg_Offline);
							m_indicator.setVisibility(View.GONE);
						}
					});
				}
			}
		};

		CabinetUserManager cabinetUserManager = new CabinetUserManager();
		// showLoginDlg picks the refresh mode: user interaction on warnings for registered users
		// when true, none when false.
		cabinetUserManager.UpdateUserInfoCacheAsync(callback, showLoginDlg ? CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD : CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING,
				activity);
	}
}
