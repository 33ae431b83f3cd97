/*
 * Shows the required-EULA dialog from a worker thread and blocks that thread until the user
 * answers or the dialog goes away. executeSync posts the display work to the UI thread, then polls
 * waitForUICallback. The dialog callback reaches this singleton through getInstance and clears the
 * flag through onHandeAgree, onHandleCancel or onDestroyView, each of which also leaves a
 * response. Sub-executor results are stored in the same response field. A stored NO_ERROR response
 * stops the next executeSync from showing the dialog again. clear resets the response and version
 * but leaves ui and endAfterProc.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;
import android.app.FragmentManager;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.RequiredEula;

import java.util.concurrent.Callable;

class CsShowRequiredEulaDialogExecutor implements ICsUISyncExecutor {

	private RequiredEula ui;
	/**
	 * Copied into the agreement response; clear resets it to 0.
	 */
	int requiredEulaVersion = 0;
	private volatile boolean waitForUICallback = false;
	/**
	 * Set once the dialog view has been destroyed; it lets a later run with a successful response
	 * stop waiting at once.
	 */
	private volatile boolean endAfterProc = false;
	private volatile CsResponseBaseAbstract agreeEULAResponsee;

	/**
	 * One shared instance, so its state carries over between runs until clear is called.
	 */
	private static CsShowRequiredEulaDialogExecutor _instance = new CsShowRequiredEulaDialogExecutor();

	private CsShowRequiredEulaDialogExecutor()
	{
		;
	}

	public static CsShowRequiredEulaDialogExecutor getInstance()
	{
		return _instance;
	}

	@Override
	public void executeSync() throws InterruptedException {
		CmTaskManager.getInstance().safeRunOnUIThread( new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				waitForUICallback = true;
			// 成功のレスポンスがすでにセットされている場合はUI表示しない
			if( agreeEULAResponsee != null && agreeEULAResponsee.errorCode==CsCloudServiceErrorCode.NO_ERROR ) {
				// With a successful response but no destroyed view yet, the flag stays true and
				// the wait lasts until onDestroyView.
				if( endAfterProc ) {
					waitForUICallback = false;
					closeUI();
				}
			} else {
				// If a dialog is already held, nothing new is shown and the wait ends on that
				// dialog's callbacks.
				if( ui == null ) {
					final RequiredEula newUI = new RequiredEula( new CsShowRequiredEULADialogCallback() );
					Activity topAvtivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
					if( topAvtivity != null ) {
						final FragmentManager manager = topAvtivity.getFragmentManager();
						newUI.showDialog(manager);
						ui = newUI;
						waitForUICallback = true;
					} else {
						// With no foreground activity, the run ends as a user cancellation instead
						// of showing the dialog.
						onHandleCancel();
						waitForUICallback = false;
					}
				}
			}
			return null;
			}
		} );

		// Polls every 10 ms; any handler that clears the flag ends the wait.
		while(waitForUICallback)
		{
			Thread.sleep(10);
		}
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		final RequiredEula _ui = ui;
		// The cast requires the sub-executor's response to be a CsAgreeEulaResponse.
		final CsAgreeEulaResponse agreeEulaResponse = (CsAgreeEulaResponse)sub.getResponseState();
		// Without a held dialog, the failure is neither stored nor cleared from the sub-executor.
		if( _ui != null ) {
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
				@Override
				public void run() {
					// Reads the copy, not the field, so this call still reaches the dialog if
					// closeUI has run first.
					_ui.onHandleAgreeEulaResponseFail(agreeEulaResponse);
				}
			} );
			agreeEULAResponsee = agreeEulaResponse;
			sub.clear();
		}
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		final RequiredEula _ui = ui;
		final CsAgreeEulaResponse agreeEulaResponse = (CsAgreeEulaResponse)sub.getResponseState();
		if( _ui != null ) {
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
				@Override
				public void run() {
					_ui.onHandleAgreeEulaResponseSuccess(agreeEulaResponse);
				}
			} );
			// A NO_ERROR response stored here makes the next executeSync skip the dialog.
			agreeEULAResponsee = sub.getResponseState();
			sub.clear();
		}
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		agreeEULAResponsee = sub.getResponseState();
		sub.clear();
	}

	@Override
	public Object getCreatedView() {
		return ui;
	}

	private void closeUI()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// UI参照の破棄
				if( ui != null ) {
					ui = null;
				}
			}
		});

	}

	public void onDestroyView() {
		// The UI reference is dropped first, then the flags mark the view as gone and release the
		// waiting thread.
		closeUI();
		endAfterProc = true;
		waitForUICallback = false;
	}

	public void onHandeAgree() {
		CsAgreeEulaResponse response = new CsAgreeEulaResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.requiredEULAVersion = requiredEulaVersion;
		response.errorCode = CsCloudServiceErrorCode.TODO_AGREE_EULA;
		agreeEULAResponsee = response;
		waitForUICallback = false;
	}

	public void onHandleCancel() {
		// Same shape as the agreement response, but with CANCEL_FROM_USER and no version.
		final CsAgreeEulaResponse response = new CsAgreeEulaResponse();
		response.errorMessage = "";
		response.httpStatusCode = 500;
		response.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
		agreeEULAResponsee = response;
		waitForUICallback = false;
	}

	@Override
	public void clear() {
		agreeEULAResponsee = null;
		requiredEulaVersion = 0;
		waitForUICallback = false;
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return agreeEULAResponsee;
	}
}
