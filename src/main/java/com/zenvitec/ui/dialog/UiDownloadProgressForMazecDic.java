/*
 * Shows a full-screen, transparent progress dialog for an LbDownloadUtil download task, with a
 * cancel button, a text label and a check for whether it is visible. setCancelableTask hands over
 * the task, which then reports through setProgress and setProgressBarIndeterminate. Progress
 * values are cached in fields and applied to the bar only when it exists, so the retained instance
 * can rebuild its views in onCreateDialog and register with the task again. The dialog itself is
 * kept in m_dlg so that isShowing can answer without the fragment's own dialog lookup.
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
import android.widget.TextView;

import com.zenvitec.lb.LbDownloadUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButtonHeader;

public class UiDownloadProgressForMazecDic extends DialogFragment implements LbDownloadUtil.ILbDownloadUtilProgress {
    UiButtonHeader m_cancelButton;
    ProgressBar m_progressBar;
    LbDownloadUtil.LbDownloadTask m_task;
    TextView m_dlLabel;
    /**
     * This is set in onCreateDialog and stays null until then.
     */
    Dialog m_dlg;

    /**
     * These fields hold the state replayed onto fresh views; m_downloadSize is the sum of every
     * diff passed to setProgress.
     */
    int m_cancelButtonVisibility = View.VISIBLE;
    boolean m_indeterminate = false;
    int m_maxSize = 0;
    int m_downloadSize = 0;

    public UiDownloadProgressForMazecDic() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);

        // Returning true from both key handlers consumes every key, Back included, so with
        // setCancelable(false) the user can only act through the cancel button.
        m_dlg = new Dialog(getActivity()){
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                return true;
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                return true;
            }
        };
        m_dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        // This must precede setContentView, as the window accepts feature requests only before
        // content is set.
        m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_dlg.setCancelable(false);
        // ダイアログのレイアウト
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_progress, null);
        m_dlg.setContentView(dialogLayout);

        // ダイアログのサイズ
        m_dlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // ダウンロードラベル
        m_dlLabel = (TextView) m_dlg.findViewById(R.id.progressText);

        // プログレス
        m_progressBar = (ProgressBar) m_dlg.findViewById(R.id.progressBar);
        m_progressBar.setIndeterminate(m_indeterminate);
        // The cached totals are replayed: with max 500 and diffs of 100 and 150, the new bar gets
        // max 500 and is incremented by 250.
        if (!m_indeterminate) {
            m_progressBar.setMax(m_maxSize);
            m_progressBar.incrementProgressBy(m_downloadSize);
        }

        // キャンセルボタン
        m_cancelButton = (UiButtonHeader) m_dlg.findViewById(R.id.progressCancelButton);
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
        // The task is registered on every creation, so after a rebuild it reports to this
        // instance; a task set later is still used by the cancel click, which reads m_task when
        // pressed.
        if(m_task != null) {
            m_task.setUiDownloadProgress(this);
        }

        m_dlg.show();
        return m_dlg;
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
        // The bar's max is reset only when the reported max changes.
        if (m_maxSize != maxSize) {
            m_maxSize = maxSize;
            if (m_progressBar != null) {
                m_progressBar.setMax(m_maxSize);
            }
        }

        // The running total is kept even before the bar exists, so early reports are shown once
        // the dialog is built.
        m_downloadSize += downloadSizeDiff;
        if (m_progressBar != null) {
            m_progressBar.incrementProgressBy(downloadSizeDiff);
        }
    }

    @Override
    public void setProgressBarIndeterminate(boolean indeterminate) {
        // onCreateDialog skips max and progress while this is true, yet setProgress keeps summing,
        // so the total appears when it turns false before a rebuild.
        m_indeterminate = indeterminate;
        if (m_progressBar != null) {
            m_progressBar.setIndeterminate(m_indeterminate);
        }
    }

    public void setDownloadLabel(String label) {
        // The text is not stored in a field, so it does nothing before creation, and a rebuilt
        // dialog shows the layout's own text until this is called again.
        if (m_dlLabel != null) {
            m_dlLabel.setText(label);
        }
    }

    public boolean isShowing() {
        // This is false before onCreateDialog has run, because m_dlg is still null.
        return m_dlg != null ? m_dlg.isShowing() : false;
    }
}
