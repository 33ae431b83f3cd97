/*
 * Shows a full-screen, transparent, non-cancelable progress dialog for an LbDownloadUtil download
 * task, with a button that cancels the task. The task is handed over through setCancelableTask and
 * then reports through setProgress and setProgressBarIndeterminate. These calls keep their values
 * in fields and touch the bar only once it exists. Because the instance is retained,
 * onCreateDialog can rebuild the bar from those fields and register itself with the task again.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ProgressBar;

import com.zenvitec.lb.LbDownloadUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButtonHeader;

public class UiDownloadProgress extends DialogFragment implements LbDownloadUtil.ILbDownloadUtilProgress {
    UiButtonHeader m_cancelButton;
    ProgressBar m_progressBar;
    LbDownloadUtil.LbDownloadTask m_task;

    /**
     * These fields hold the state that onCreateDialog applies to fresh views; m_downloadSize is
     * the running sum of all reported diffs, not the last one.
     */
    int m_cancelButtonVisibility = View.VISIBLE;
    boolean m_indeterminate = false;
    int m_maxSize = 0;
    int m_downloadSize = 0;

    public UiDownloadProgress() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);

        // Both key handlers return true, so every key, Back included, is consumed; together with
        // setCancelable(false), the cancel button is the only user control.
        Dialog dlg = new Dialog(getActivity()){
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                return true;
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                return true;
            }
        };
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        // requestWindowFeature has to run before setContentView, or the window rejects it.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(false);
        // ダイアログのレイアウト
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_progress, null);
        dlg.setContentView(dialogLayout);

        // ダイアログのサイズ
        dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // プログレス
        m_progressBar = (ProgressBar) dlg.findViewById(R.id.progressBar);
        m_progressBar.setIndeterminate(m_indeterminate);
        // The cached totals are replayed onto the new bar: after diffs of 200 and 300 against a
        // max of 1000, the bar is set to max 1000 and incremented by 500.
        if (!m_indeterminate) {
            m_progressBar.setMax(m_maxSize);
            m_progressBar.incrementProgressBy(m_downloadSize);
        }

        // キャンセルボタン
        m_cancelButton = (UiButtonHeader) dlg.findViewById(R.id.progressCancelButton);
        m_cancelButton.setTitle(R.string.Button_Cancel_J);
        m_cancelButton.setImageResource(R.drawable.control_button_header_blue);
        m_cancelButton.setVisibility(m_cancelButtonVisibility);
        m_cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(m_task != null) {
                    m_task.cancel(true);
                }
            }
        });
        // The task is registered again on each creation, so it reports to this instance after a
        // rebuild as well; a task set after creation is only used by the cancel button.
        if(m_task != null) {
            m_task.setUiDownloadProgress(this);
        }

        dlg.show();
        return dlg;
    }

    public void setCancelButtonVisibility(int visibility) {
        m_cancelButtonVisibility = visibility;
        if (m_cancelButton != null) {
            m_cancelButton.setVisibility(m_cancelButtonVisibility);
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void setCancelableTask(LbDownloadUtil.LbDownloadTask task) {
        m_task = task;
    }

    @Override
    public void setProgress(int maxSize, int downloadSizeDiff) {
        // The max is pushed to the bar only when it differs from the cached value, so repeated
        // calls with the same max cost nothing.
        if (m_maxSize != maxSize) {
            m_maxSize = maxSize;
            if (m_progressBar != null) {
                m_progressBar.setMax(m_maxSize);
            }
        }

        // The total is updated even while the bar is null, so progress reported before the dialog
        // exists is not lost.
        m_downloadSize += downloadSizeDiff;
        if (m_progressBar != null) {
            m_progressBar.incrementProgressBy(downloadSizeDiff);
        }
    }

    @Override
    public void setProgressBarIndeterminate(boolean indeterminate) {
        // While indeterminate, onCreateDialog skips restoring max and progress, but setProgress
        // still accumulates, so switching back shows the full total.
        m_indeterminate = indeterminate;
        if (m_progressBar != null) {
            m_progressBar.setIndeterminate(m_indeterminate);
        }
    }
}
