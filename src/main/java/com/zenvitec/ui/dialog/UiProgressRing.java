/*
 * Provides a transparent, non-cancelable progress ring that swallows key events, and
 * UiWaitingScreen, which the task manager drives through start and end. Both calls post
 * asynchronously to the UI thread. UiWaitingScreen also listens for current-activity changes and,
 * while active, moves the ring onto the new activity's fragment manager.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

public class UiProgressRing extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setRetainInstance(true);
		// Both key handlers return true, so back and every other key are consumed while the ring
		// is up.
		Dialog dlg = new Dialog(getActivity(), R.style.UiProgressRingTheme) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				return true;
			}

			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				return true;
			}
		};
		// A fully transparent window background leaves only the ring layout visible.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		dlg.setCancelable(false);
		dlg.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_ring, null));
		dlg.show();
		return dlg;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dlg = getDialog();
		if (dlg != null) {
			// The window animation is set once the dialog exists, giving a fade on show and hide.
			dlg.getWindow().setWindowAnimations(R.style.UiDialogFade);
		}
	}

	@Override
	public void onDestroyView() {
		// 回避対応: retainInstance 時は dismiss メッセージを消す。
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * 処理待ちのくるくる画面を提供。
	 */
	public static class UiWaitingScreen implements CmTaskManager.IWaitingScreen, ICmEventHandler<UiCurrentActivityManager.ActivityInfo> {
		UiProgressRing mProgress = null;
		/**
		 * Records whether the ring should be visible, separately from mProgress, so it can be
		 * shown again after an activity switch.
		 */
		boolean mActive = false;
		Activity mOwner = null;

		public UiWaitingScreen() {
			UiCurrentActivityManager.getInstance().addActivityChangeListener(this, this);
		}

		private void show() {
			// With no owner yet, nothing is shown, but mActive stays true and the next activity
			// change shows the ring.
			if (mProgress == null && mOwner != null) {
				mProgress = new UiProgressRing();
				mProgress.show(mOwner.getFragmentManager(), "waitScreen");
			}
		}

		private void hide() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		Runnable toShow = new Runnable() {
			@Override
			public void run() {
				mActive = true;
				show();
			}
		};

		Runnable toHide = new Runnable() {
			@Override
			public void run() {
				mActive = false;
				hide();
			}
		};

		@Override
		public void start(boolean cancelable) {
			// 非同期で: 待ち画面の監視スレッドはロックを持ったまま呼ぶので, UIスレッドを待つとinvokeWaitScreenNowと行き詰まる
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(toShow);
		}

		@Override
		public void end() {
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(toHide);
		}

		@Override
		public void invoke(UiCurrentActivityManager.ActivityInfo info) {
			assert CmTaskManager.getInstance().isUIThread();
			Activity old = mOwner;
			mOwner = info.getNewActivity();
			if (mActive) {
				hide();
				if(mOwner != null){
					show();
				}
			}
		}
	};

}
