/*
 * Shows a retained wait dialog that swallows key input and is tied to a background collaboration
 * task identified by m_taskId. onCreateDialog looks the task up, registers this view with it, and
 * builds either a dimmed panel with a message and cancel button or a transparent backdrop; if the
 * task no longer exists, the view dismisses itself. The task can then drive the view through
 * setMessage, cancelable and hide, and the cancel button calls back into the task. While resumed,
 * the view suppresses CmTaskManager's common wait screen.
 */
package com.zenvitec.ns.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;

/**
 * 待ちアニメーション表示。
 * 表示中はキー操作を受け付けない。
 */

public class NsCollaboWaitView extends DialogFragment {

    public boolean m_displayView = false;        // 画面表示するか、背景のみか.
    public int     m_messageId   = 0;            // メッセージリソースID.
    public int     m_taskId      = 0;            // 待ち受けタスクID

    UiButton       m_cancenBtn;                 // キャンセルボタン
    TextView       m_messageText;

    public NsCollaboWaitView() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the fields across activity recreation; onDestroyView clears
        // the dismiss message to match.
        this.setRetainInstance(true);

        // Both key handlers return true, consuming every key including back, so keys cannot
        // dismiss the view.
        Dialog dlg = new Dialog(getActivity(), R.style.UiProgressRingTheme) {
            @Override
            public boolean onKeyDown (int keyCode, KeyEvent event) {
                // 何もしない (非表示にさせない)
                return true;
            }

            @Override
            public boolean onKeyUp (int keyCode, KeyEvent event) {
                // 何もしない (非表示にさせない)
                return true;
            }
        };

        // On recreation the three fields come back from the bundle that onSaveInstanceState
        // writes.
        if (savedInstanceState != null) {
            /**
             * 再構築時.
             */
            m_displayView = savedInstanceState.getBoolean("m_displayView");
            m_messageId   = savedInstanceState.getInt("m_messageId");
            m_taskId      = savedInstanceState.getInt("m_taskId");
        }

        // Registering this view with the task lets the task reach it; onDestroyView removes the
        // registration again.
        NsCollaboBgTaskBase task = NsCollaboBgTaskBase.getTask(m_taskId);
        if (task != null) {
            task.setWaitView(this);

            // 待ち画面を表示させない場合 => 表示させない.
            if (NtUserDefaults.getInstance().getBoolValue("HideWaitIndicator", false)) {
                // The stored user setting overrides m_displayView even when the caller asked for
                // the panel.
                m_displayView = false;
            }

            // Shown mode dims the screen behind with gray at alpha 0x99 (153 of 255, about 60%
            // opacity); hidden mode uses a fully transparent background.
            ColorDrawable colorDrawable = new ColorDrawable(m_displayView ? Color.argb(0x99, 0x80, 0x80, 0x80): Color.argb(0x00, 0x00, 0x00, 0x00));

            dlg.getWindow().setBackgroundDrawable(colorDrawable);
            dlg.setCancelable(false);
            dlg.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_collabo_waitview, null));

            if (!m_displayView) {
                // 画面非表示 => パネル非表示.
                LinearLayout panel = (LinearLayout)dlg.findViewById(R.id.panel);
                if (panel != null) {
                    panel.setVisibility(View.GONE);
                }
            }

            m_messageText = (TextView)dlg.findViewById(R.id.message);

            // A zero id means no message was given, and the layout's own text is kept.
            if (m_messageId != 0) {
                m_messageText.setText(m_messageId);
            }

            m_cancenBtn = (UiButton)dlg.findViewById(R.id.button_cancel);
            if (m_cancenBtn != null) {
                m_cancenBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NsCollaboWaitView.this.handleCancelButtonTap();
                    }
                });
            }

            // 再構築時はキャンセルボタンの表示状態を復元
            if (savedInstanceState != null) {
                // Restores the cancel button state from the flag that onSaveInstanceState stored.
                m_cancenBtn.setVisibility(savedInstanceState.getBoolean("cancenBtnVisibility") ? View.VISIBLE : View.GONE);
            }

            dlg.show();
        } else {
            // With no matching task there is nothing to wait for, so the view dismisses itself and
            // does not show the dialog.
            hide();
        }

        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("m_displayView", m_displayView);
        outState.putInt("m_messageId", m_messageId);
        outState.putInt("m_taskId", m_taskId);

        // Saving the visibility lets a rebuilt dialog show or hide the cancel button as before.
        outState.putBoolean("cancenBtnVisibility", m_cancenBtn.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dlg = getDialog();
        if (dlg != null) {
            // The fade window animation is applied in onStart, once getDialog returns the built
            // dialog.
            dlg.getWindow().setWindowAnimations(R.style.UiDialogFade);
        }
    }

    @Override
    public void onDestroyView() {

        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message stops a retained DialogFragment's dialog from being
            // dismissed when its view is destroyed during recreation.
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();

        // The view is unregistered after it is torn down, so the task stops referring to a
        // destroyed dialog.
        NsCollaboBgTaskBase task = NsCollaboBgTaskBase.getTask(m_taskId);
        if (task != null) {
            task.setWaitView(null);
        }
    }
    /**
     * 表示中は共通の待ち画面を抑止する
     */
    @Override
    public void onResume() {
        super.onResume();
        CmTaskManager.getInstance().suppressWaitScreen(true);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The suppression is lifted on pause, so the common wait screen can appear again while
        // this view is not resumed.
        CmTaskManager.getInstance().suppressWaitScreen(false);
    }

    //==================================================================================================================
    // 進捗表示 (何もしない).

    float progress() {
        // The progress methods do nothing: progress always reports 0 and showProgress always
        // reports false, whatever the setters receive.
        return 0.0f;
    }

    public void setProgress(float inProgress) {
    }

    boolean showProgress() {
        return false;
    }

    public void setShowProgress(boolean inHasProgress) {
    }

    void setAutoLinearProgressFrom(float begin, float end, float endTime) {
    }

    public void show() {
        Activity parent = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (parent != null) {
            // Shown on the current activity's fragment manager under a fixed tag; with no current
            // activity, nothing happens.
            this.show(parent.getFragmentManager(), "NsCollaboWaitView");
        }
    }

    public void hide() {
        this.dismiss();
    }

    public void setMessage(int messageid) {
        // The id is stored first so that a rebuild keeps it, and the text change is posted to the
        // UI thread through CmTaskManager.
        m_messageId = messageid;
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                m_messageText.setText(m_messageId);
            }
        });
    }

    public void cancelable(final boolean cancelable) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                NsCollaboBgTaskBase task = NsCollaboBgTaskBase.getTask(m_taskId);
                // The button is hidden unless the task still exists and cancelable is true. For
                // example, cancelable(true) after the task is gone still hides it.
                boolean hidden = (task == null) ? true: cancelable ? false: true;

                m_cancenBtn.setVisibility(hidden ? View.GONE: View.VISIBLE);
            }
        });
    }

    /**
     * キャンセルボタン押下.
     */
    void handleCancelButtonTap() {
        // A tap after the task has gone does nothing; otherwise the task is asked to cancel.
        NsCollaboBgTaskBase task = NsCollaboBgTaskBase.getTask(m_taskId);
        if (task != null){
            task.cancel();
        }
    }
}
