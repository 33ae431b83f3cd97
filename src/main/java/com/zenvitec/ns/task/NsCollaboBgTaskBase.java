/*
 * Base for collaboration background tasks that wrap a subclass's taskExec with a wait view, a task
 * registry and a completion callback. doInBackground registers the task in a static id map, posts
 * creation of a wait view to the UI thread, and runs taskExec on a background thread. onCompleted
 * then unregisters the task, hides the view and reports the outcome. Cancellation goes through
 * cancel and isCancelled under one lock. The maintenance, user-info and server-version helpers run
 * on the caller's thread, polling until a result arrives or the task is cancelled.
 */
package com.zenvitec.ns.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetServletInfo;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public abstract class NsCollaboBgTaskBase {
	/**
	 * Guards m_cancelled so that cancel and isCancelled see a consistent value across threads.
	 */
	private final Object m_lockObject = new Object();
	boolean					m_cancelled = false;
	INsCollaboAction			m_afterAction;
	
	/**
	 * Id under which this task sits in s_taskArray, set by doInBackground and passed to the wait
	 * view.
	 */
	int m_taskId;
	
	NsCollaboWaitView	m_waitView;
	
	/**
	 * Filled by the AsyncTask in isMaintenanceDCServer; null means the response has not arrived
	 * yet, which keeps that method polling.
	 */
	CsGetMaintenanceInfoResponse m_mcheckResult = null;
	/**
	 * Cleared by the user-info callback whether or not the request succeeded, which ends the
	 * polling loop in getCabinetUserInfo.
	 */
	boolean		m_dcUserInfoWaiting = false;
	CsDCUserInfo	m_dcUserInfo = null;
	/**
	 * Copied into the wait view's m_displayView when the view is created; the constructor sets it
	 * to true.
	 */
	public boolean dispMessage;

	/**
	 * Starts at 0, so the first registered task gets id 1.
	 */
	static int s_taskId = 0;
	@SuppressLint("UseSparseArrays")
	static HashMap<Integer, NsCollaboBgTaskBase> s_taskArray = new HashMap<Integer, NsCollaboBgTaskBase>();
	
	protected NsCollaboBgTaskBase(INsCollaboAction argAfterAction) {
		m_afterAction = argAfterAction;
		this.dispMessage = true;
	}
	
	/**
	 * When set, cancel() calls connectionCancel on it so a running request stops along with the
	 * task.
	 */
	public NsCollaboURLConnection	cancellableConnection;


	/**
	 * Runs on the background thread; a Throwable thrown from it is caught and turns into a failed
	 * completion.
	 */
	abstract protected void taskExec();
	
	/**
	 * Registers first so that m_taskId exists before the UI-thread runnable copies it into the
	 * wait view.
	 */
	public void doInBackground() {
		m_taskId = registerTask(NsCollaboBgTaskBase.this);
		
		// WaitView管理を行うためのオブジェクトを生成
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

			@Override
			public void run() {
				m_waitView = new NsCollaboWaitView();
				m_waitView.m_displayView = dispMessage;
				m_waitView.m_taskId = m_taskId;
				m_waitView.show();
			}
		});
		
		NsCollaboManager.runOnBackground(new NsCollaboManager.SafeRunnable() {
			
			@Override
			public void doit() {
				// The outcome counts as success only if taskExec returned normally and the task
				// was not cancelled meanwhile.
				boolean doInBackgroundResult = false;
				Throwable doInBackgroundResultThrowable = null;
				try {
					NsCollaboBgTaskBase.this.taskExec();
					doInBackgroundResult = true;
				}catch (Throwable error) {
					doInBackgroundResultThrowable = error;
					CmLog.error(error, "NsCollaboBgTaskBase:doInBackground");
				} finally {
					// Runs in finally so the task is unregistered and the after-action is called
					// on success, exception or cancellation alike.
					onCompleted(doInBackgroundResult && !isCancelled(), doInBackgroundResultThrowable);
				}
			}
		});
	}

	
	/**
	 * Returns true only for the first call; later calls return false and do not cancel the
	 * connection again.
	 */
	public boolean cancel() {
        synchronized (m_lockObject) {
            if (!m_cancelled) {
                m_cancelled = true;
                if ( cancellableConnection != null ) {
                    cancellableConnection.connectionCancel();
                }
                return true;
            }
            return false;
        }		
	}

	/**
	 * The after-action receives !result, so true means the task failed or was cancelled.
	 */
	protected void onCompleted(boolean result,Throwable argThrowable) {
		unregisterTask(m_taskId);
		if (m_waitView != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

				@Override
				public void run() {
					m_waitView.hide();
				}
			});
			// The hide is posted to the UI thread and the field is cleared straight away.
			m_waitView = null;
		}
		if (m_afterAction != null) {
			m_afterAction.action(!result);
		}
	}
	
	public boolean isCancelled() {
        synchronized (m_lockObject) {
            return m_cancelled;
        }
	}
	
	public NsCollaboWaitView getWaitView() {
		return m_waitView;
	}
	
	/**
	 * Returns true when the server reports maintenance (after the alert is dismissed) or when the
	 * task is cancelled while waiting. It returns false when the check cannot be started or no
	 * maintenance is reported. It blocks the calling thread with 100 ms sleeps and a latch wait.
	 */
	protected boolean isMaintenanceDCServer() {
		// メンテナンスチェック
		m_mcheckResult = null;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				
				CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(true);
				m_mcheckResult = CsCloudService.executeGetMaitenanceInfoWitParams(mcheckParam);
				return null;
			}
		};
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			return false;
		}

		while(m_mcheckResult == null){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (this.isCancelled() == true) {
				return true;
			}
		}
		// Copied to a local and reset so the next call again starts from null and waits for a
		// fresh response.
		CsGetMaintenanceInfoResponse mcheckResult = m_mcheckResult; 
		m_mcheckResult = null;
		if (mcheckResult.isUnderMaintenance){
			// The alert's callback counts the latch down, so the method returns only after the
			// message has been acknowledged.
			final CountDownLatch latch = new CountDownLatch(1);
			NsCollaboUtils.showAlertMessage(mcheckResult.maintMessage, new INsCollaboAction() {
				@Override
				public void action(boolean isCancelled) {
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
			}
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Returns null if the task is cancelled while waiting, or if the update callback reported no
	 * response or a nonzero errorCode, since m_dcUserInfo is then never assigned.
	 */
	public CsDCUserInfo getCabinetUserInfo() {
		m_dcUserInfoWaiting = true;
		m_dcUserInfo = null;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				CabinetUserManager manager = new CabinetUserManager();
				final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				manager.UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {

					@Override
					public void callBack(CsResponseBaseAbstract response) {
						if (response != null && response.errorCode == 0) {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								
								@Override
								public void run() {
									// Successful responses are read back from the user-info
									// settings on the UI thread.
									CsDCUserInfoSettings dcUserInfoSettingws = CsDCUserInfoSettings.getInstanceFromSystemSettings();
									m_dcUserInfo = dcUserInfoSettingws.getUserInfo();
								}
							});
						}
						m_dcUserInfoWaiting = false;
					}
				} ,CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD , activity);
				return null;
			}
		};
		// A failure to start the AsyncTask is ignored here and the loop below then waits on the
		// flag.
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
		}
		
		// Polls every 100 ms until the callback clears the flag or the task is cancelled.
		while(m_dcUserInfoWaiting == true){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (this.isCancelled() == true) {
				return null;
			}
		}
		CsDCUserInfo dcUserInfo = m_dcUserInfo; 
		m_dcUserInfo = null;
		return dcUserInfo;
	}
	
	/**
	 * The request is skipped when protocol version 3 is already supported or the manager is
	 * ONLINE. If the request throws, the failure is logged and the method returns true. A null
	 * response or a failed protocol or direction check, which also shows an alert, returns false.
	 * Missing version fields leave the result true.
	 */
	protected boolean checkServerVersion(){
		boolean result = true;
		NsCollaboManager.initialize();
		NsCollaboManager instance = NsCollaboManager.getInstance();
		if (instance.isSupportedProtocolVersion(3) 
				|| instance.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE){
			// チェック済み
		} else {
			NsCollaboURLConnectionForGetServletInfo connection = new NsCollaboURLConnectionForGetServletInfo(this);
			Map<String,Object> jsonDic 	= null;
			try {
				jsonDic = connection.responseJsonFromRequest();
			} catch (Exception e) {
				CmLog.info("[MMJNsCollaboBgTaskBase] MMJNsCollaboURLConnectionForGetServletInfo Failed. : %s", e.getMessage());
				return result;
			}
			if ( jsonDic == null ) {
				result = false;
			} else {
				// 対応プロトコルのチェック
				String pStr	= (String)NsCollaboManager.GetValue(jsonDic, "serverProtocolVersion");
				String dStr	= (String)NsCollaboManager.GetValue(jsonDic, "clientDirectionVersion");
				if ( pStr != null && dStr != null ) {
					// The version fields arrive as strings, and a non-numeric value makes
					// Integer.parseInt throw out of this method.
					int pInt	= Integer.parseInt(pStr);
					if (!instance.checkProtocolVersion(pInt)){
						NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Protocol);
						result = false;
					} else if (!instance.checkDirectionVersion(Integer.parseInt(dStr))){
						NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Direction);
						result = false;
					}
				}
			}
		}
		return result;
	}


	
	/**
	 * Replaces the wait view that onCompleted will hide.
	 */
	public void setWaitView(NsCollaboWaitView m_waitView) {
		this.m_waitView = m_waitView;
	}

	@SuppressLint("UseValueOf")
	static int registerTask(NsCollaboBgTaskBase task) {
		synchronized (s_taskArray) {
			if (s_taskArray.containsValue(task)) {
				for(Integer taskId : s_taskArray.keySet()) {
					if (task.equals(s_taskArray.get(taskId))) {
						return taskId;
					}
				}
			}
			s_taskId += 1;
			s_taskArray.put(new Integer(s_taskId), task);
			return s_taskId;
		}
	}

	@SuppressLint("UseValueOf")
	static void unregisterTask(int taskId) {
		synchronized (s_taskArray) {
			s_taskArray.remove(new Integer(taskId));
		}
	}
	
	@SuppressLint("UseValueOf")
	public static NsCollaboBgTaskBase getTask(int taskId) {
		synchronized (s_taskArray) {
			return s_taskArray.get(new Integer(taskId));
		}
	}
}
