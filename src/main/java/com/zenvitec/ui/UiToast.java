/*
 * Shows one popup at a time near the bottom of a parent view and can close it by itself after a
 * delay. The popup holds caller-supplied content or an inflated text or progress layout. The
 * static show entry point closes any popup still held in sInstance before it creates and shows a
 * new one, so at most one instance is tracked. Dismissing clears sInstance, both directly and
 * through the shared listener, and removes the pending timed dismissal. A listener, registered
 * once for the class, closes the current popup when the current-activity manager reports no new
 * activity.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.noteanytime.R;

// 可変長テキスト＆アイコン表示クラス。
public class UiToast extends PopupWindow {

	// 現在表示中の UIToast。
	private static UiToast sInstance = null;

	// UIToast がクローズされたら呼び出す。
	// (sInstance を null にするのが目的)
	private static Runnable sOnDismissedListener = new Runnable() {
		@Override
		public void run() {
			sInstance = null;
		}
	};

	// onActivityChange のリスナが登録されているかどうか。
	// (インスタンスごとではなく、クラスで一回だけ登録する方式)
	private static boolean sActivityListenerRegistered = false;


	// AnimationStyle の Id。
	protected int mAnimationStyleId = -1;

	// 表示時間。
	protected int mDuration = -1;

	/**
	 * Both are set only when a positive duration is shown. dismiss clears them together after the
	 * pending callback has been removed.
	 */
	protected Handler mHandler = null;
	protected Runnable mDismissCallback = null;

	// dismiss が呼ばれたときに呼び出す
	protected Runnable mOnDismissed = null;


	public UiToast(View contentView) {
		super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public UiToast(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	public UiToast() {
		this(null, 0, 0);
	}

	// override superclass
	@Override
	public void setAnimationStyle(int animationStyle) {
		mAnimationStyleId = animationStyle; // remember
		super.setAnimationStyle(animationStyle);
	}

	public void setOnDismissedListener(Runnable r) {
		mOnDismissed = r;
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		CmLog.debug("UiToast.showAtLocation()");

		if (mAnimationStyleId != -1) {
			super.setAnimationStyle(mAnimationStyleId); // 保存しておいた元の状態に戻す
		}

		// The duration is in milliseconds for postDelayed: 2000 closes the popup two seconds after
		// showing, while 0 or the default -1 leaves it up until it is dismissed. The Handler binds
		// to the calling thread's looper, so showing must happen on a thread that has one.
		if (mDuration > 0) {
			mHandler = new Handler();
			mDismissCallback = new Runnable() {
				@Override
				public void run() {
					try {
						dismiss();
					} catch (Throwable e) {
						CmLog.error(e, "UIToast/dismiss error.");
					}
				}
			};
			mHandler.postDelayed(mDismissCallback, mDuration);
		}
		super.showAtLocation(parent, gravity, x, y);
	}

	// override superclass
	@Override
	public void dismiss() {
		try {
			if (sInstance == this) {
				sInstance = null; // clear instance variable
			}

			// Runs before the underlying popup closes; for popups created by show this is
			// sOnDismissedListener, which nulls sInstance.
			if (mOnDismissed != null) {
				mOnDismissed.run();
			}

			CmLog.debug("UiToast.dismiss()");
			if (mDismissCallback != null && mHandler != null) {
				mHandler.removeCallbacks(mDismissCallback);
				mHandler = null;
				mDismissCallback = null;
			}
			super.dismiss();
		} catch (Exception e) {
			CmLog.error(e, "UIToast.dismiss error.");
		}
	}

	public void hide() {
		dismiss();
	}


	public void setDuration(int duration) {
		mDuration = duration;
	}

	/**
	 * タイムアウト後に自動的に消失するダイアログを表示する(非ModalなUI)。
	 * 内容(contentView)は自由に変更が可能。
	 * dismiss() で即終了する。
	 */
	public static UiToast show(View parentView, View contentView, int duration) {
		// activity が変化したら dismissAll を呼び出すように設定。
		if (!sActivityListenerRegistered) {
			sActivityListenerRegistered = true;

			UiCurrentActivityManager.getInstance().addActivityChangeListener(
				"UiToast",
				new ICmEventHandler<UiCurrentActivityManager.ActivityInfo>() {
					@Override
					public void invoke(UiCurrentActivityManager.ActivityInfo arg) {
						if (arg.getNewActivity() == null) {
							dismissAll();
						}
					}
				}
			);
		}


		// 多重に起動できないので、すべて消す。
		if (sInstance != null) {
			// Dismissing the previous popup also nulls sInstance through its listener, just before
			// the field is replaced.
			sInstance.dismiss();
		}

		sInstance = new UiToast(contentView);
		sInstance.setDuration(duration);
		sInstance.setOnDismissedListener(sOnDismissedListener);
		// Anchored bottom-centre of the parent's window: horizontally centred and offset 50 px
		// from the bottom edge.
		sInstance.showAtLocation(parentView, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 50);

		// 表示後にアニメーションスタイルを設定する
		sInstance.setAnimationStyle(R.style.ui_toast_animation);

		return sInstance;
	}

	/**
	 * テキストを表示する。
	 */
	private static UiToast _showView(View parentView, int viewId, int duration, String message) {
		LayoutInflater inflater = (LayoutInflater)CmUtils.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		// Inflated without a parent. The layout must contain a TextView with id text, because the
		// cast and setText depend on it.
		View v = inflater.inflate(viewId, null);
		TextView tv = (TextView)v.findViewById(R.id.text);
		tv.setText(message);

		return UiToast.show(parentView, v, duration);
	}

	/*
	 * テキスト表示
	 */
	public static UiToast showText(View parentView, int duration, String message) {
		return _showView(parentView,	R.layout.toast_text_view,	duration, message);
	}

	/*
	 * ProgressBar＆テキスト表示
	 */
	public static UiToast showProgress(View parentView, int duration, String message) {
		return _showView(parentView, R.layout.toast_progress_view,	duration, message);
	}

	public static void dismissAll() {
		if (sInstance != null) {
			sInstance.dismiss();
		}
	}

}
