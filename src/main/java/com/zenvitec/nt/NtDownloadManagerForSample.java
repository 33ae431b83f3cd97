/*
 * Downloads a sample note archive and installs it, showing progress either on the startup screen's
 * own widgets or in a dialog. performDownload posts UI setup to the UI thread, polls
 * NtSysInfoManager until its state leaves pending, and reads the "sample_note" URL. It then calls
 * doDownload to fetch into a fresh temporary directory, installs the file through NtStartup, and
 * restores the UI in a finally block. The fields m_progressBar, m_cancelBtn and
 * m_downloadProgressDlg are shared between those posted runnables and the ILbDownloadUtilProgress
 * callbacks below; when no dialog exists, this object receives the progress itself. Messages go
 * through showMsg, which skips showing an alert while one with its tag is already present.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbDownloadUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDownloadProgress;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class NtDownloadManagerForSample implements LbDownloadUtil.ILbDownloadUtilProgress {

    /**
     * Prefix handed to File.createTempFile to name the unique temporary download directory.
     */
    static final String DOWNLOAD_TEMP_DIR = "sample_dl";
    /**
     * Fixed name of the downloaded file inside that temporary directory.
     */
    static final String DOWNLOAD_TEMP_FILE = "download_sample";

    /**
     * Set only in the user-operation style; whether it is non-null decides which progress receiver
     * doDownload passes to LbDownloadUtil.
     */
    UiDownloadProgress m_downloadProgressDlg;
    ProgressBar m_progressBar;
    UiButtonHeader m_cancelBtn;

    /**
     * Held weakly so that keeping this manager around does not keep the startup activity alive.
     */
    WeakReference<Activity> m_activity;
    public void setStartupActivity(Activity activity) {
        m_activity = new WeakReference<Activity>(activity);
    }

    /**
     * Prefers the activity given to setStartupActivity and falls back to
     * UiCurrentActivityManager's current activity when none was set or the reference has been
     * cleared.
     */
    public Activity getActivity() {
        Activity activity = null;
        if (m_activity != null) {
            activity = m_activity.get();
        }
        if (activity == null) {
            activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        }
        return activity;
    }

    /**
     * Startup variant: progress appears on the startup screen's bar and cancel button, and no
     * completion message is shown on success.
     */
    public boolean sampleNoteDownloadOnStartup() {
        return performDownload(false, false, true);
    }

    /**
     * User-triggered variant: progress appears in a dialog, and a completion message is shown on
     * success.
     */
    public boolean sampleNoteDownloadOnUserOperation() {
        return performDownload(true, true, false);
    }

    /**
     * Returns true only when both download and installation succeed. It sleeps while polling the
     * system-info state, so it blocks the calling thread until the whole download finishes.
     */
    private boolean performDownload(boolean showCheckMsg, boolean showResultMsg, final boolean isStartupStyle) {
        final Activity act = getActivity();
        FragmentManager fm = act.getFragmentManager();
        Resources res = act.getResources();

        boolean isCancel = false;
        try {
            // 進捗表示を出す (startup時は起動画面のプログレスを使う)
            CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                public void run() {
                    // Startup style swaps the spinning ring for the determinate bar and shows the
                    // cancel button; these are the fields that setProgress and setCancelableTask
                    // act on.
                    if (isStartupStyle) {
                        // プログレスバーを進捗率表示に
                        ((ProgressBar)act.findViewById(R.id.progressRing)).setVisibility(View.GONE);
                        ((TextView)act.findViewById(R.id.progressText)).setText(R.string.Now_Downloading);
                        m_progressBar = (ProgressBar)act.findViewById(R.id.progressBar);
                        m_progressBar.setVisibility(View.VISIBLE);
                        m_cancelBtn = (UiButtonHeader)act.findViewById(R.id.progressCancelButton);
                        m_cancelBtn.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Not cancelable, so the back key or an outside touch cannot dismiss it
                        // mid-download.
                        m_downloadProgressDlg = new UiDownloadProgress();
                        m_downloadProgressDlg.setCancelable(false);
                        m_downloadProgressDlg.show(fm, "Download_Progress");
                    }
                }
            });
        }
        catch (Exception e) {
            // If the UI work cannot even be posted, the method gives up before any network access.
            CmLog.error(e, "[NtDownloadmanagerForSample] performDownload Failed.");
            return false;
        }

        // Declared outside the try so the finally block can delete the directory whatever path the
        // try takes.
        File tempDir = null;
        String errMsg;
        try {
            // get latest NtSysInfo
            NtSysInfoManager.updateStateAsync();
            // 0 = 状態未取得
            while (NtSysInfoManager.GetState() == NtSysInfoManager.STATE_PENDING) {
                // Polls every 500 ms with no timeout, so this waits as long as the state stays
                // pending; an interrupt is swallowed and polling continues.
                try { Thread.sleep(500); } catch (InterruptedException ex){};
            }

            // offline (3)
            if (NtSysInfoManager.GetState() == NtSysInfoManager.STATE_OFFLINE) {
                // The offline case reports to the user and returns false; the finally block still
                // restores the UI, and with tempDir still null nothing is deleted.
                String msg = res.getString(R.string.Sample_Note_Msg_Offline);
                showMsg(msg);
                return false;
            }

            // get URL
            String url = NtSysInfoManager.GetStringData("sample_note");
            // A missing or empty URL ends the attempt with false and no message.
            if (url == null || url.length() == 0) {
                return false;
            }

            // Download
            Map<String, Object> retDic = doDownload(url);
            // doDownload returns null only when the temporary directory could not be created.
            if (retDic == null) return false;

            // Taken before the result is inspected, so the finally block removes the directory in
            // every outcome, including cancellation.
            tempDir = (File)retDic.get("tempDir");

            // 完了(=cancelできない)になったらcancelボタンを押せなくする
            try {
                // Once the download has ended, installation cannot be cancelled, so the cancel
                // control is hidden and the bars switch to indeterminate.
                CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                    public void run() {
                        if (m_cancelBtn != null) m_cancelBtn.setVisibility(View.INVISIBLE);
                        if (m_progressBar != null) m_progressBar.setIndeterminate(true);
                        if (m_downloadProgressDlg != null) {
                            m_downloadProgressDlg.setCancelButtonVisibility(View.INVISIBLE);
                            m_downloadProgressDlg.setProgressBarIndeterminate(true);
                        }
                    }
                });
            } catch (Exception e) {
                // ignore
            }

            // retDic={"file"=tempDir/download_sample, "errorMessage"=...}
            errMsg = (String)retDic.get("errorMessage");
            // A null message means either success, when "file" is set, or cancellation, when
            // neither key was set; a null file therefore returns false without any message.
            if (errMsg == null) {
                File zipfile = (File)retDic.get("file");
                if (zipfile == null) return false;
                // An installation failure turns into the register-failed message, which is shown
                // after cleanup.
                if (!NtStartup.installSampleDocumentsToDocumentManager(zipfile, null)) {
                    errMsg = res.getString(R.string.Sample_Note_Msg_Register_Failed);
                }
            }
            else if (errMsg.length() == 0) {
                // An empty message means the download failed without detail, so the generic
                // failure text is used.
                errMsg = res.getString(R.string.Sample_Note_Msg_Download_Failed);
            }
            else {
                String format = res.getString(R.string.Sample_Note_Msg_Download_Failed_With_Error);
                // The resource uses "%@" as its placeholder; it is rewritten to "%s" for
                // String.format, so "Error: %@" with "timeout" yields "Error: timeout".
                format = format.replace("%@", "%s");
                errMsg = String.format(format, errMsg);
            }
        }
        finally {
            try {
                CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                    public void run() {
                        // Startup style puts back the initializing text and ring, then hides and
                        // nulls the bar and button so later null-checked progress callbacks do
                        // nothing.
                        if (isStartupStyle) {
                            // 起動画面の表示に戻す
                            ((TextView)act.findViewById(R.id.progressText))
                                    .setText(R.string.Msg_First_Time_Initializing);
                            ((ProgressBar)act.findViewById(R.id.progressRing)).setVisibility(View.VISIBLE);
                            if (m_progressBar != null) {
                                m_progressBar.setVisibility(View.GONE);
                                m_progressBar = null;
                            }
                            if (m_cancelBtn != null) {
                                m_cancelBtn.setVisibility(View.GONE);
                                m_cancelBtn = null;
                            }
                        } else {
                            if (m_downloadProgressDlg != null) {
                                // Dismissed and cleared, so a later doDownload without a new
                                // dialog passes this object as the progress receiver.
                                m_downloadProgressDlg.dismiss();
                                m_downloadProgressDlg = null;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CmLog.error(e, "[NtDownloadmanagerForSample] performDownload Failed.");
            }
            // Runs after the UI restore on every path, including the early returns above.
            if (tempDir != null) CmUtils.deleteDirOrFile(tempDir);
        }

        // Any error text, whether from download, exception or installation, is shown and the
        // result is false.
        if (errMsg != null) {
            if (!isCancel) {
                showMsg(errMsg);
            }
            return false;
        }
        // Only the user-operation style confirms success; the startup screen continues silently.
        if (!isStartupStyle) {
            showMsg(res.getString(R.string.Download_Msg_Completed));
        }
        return true;
    }

    /**
     * Returns null when no temporary directory can be made. Otherwise the map always holds
     * "tempDir", plus "file" on success or "errorMessage" on error; a cancelled download, where
     * the utility returns null, adds neither key.
     */
    public Map<String, Object> doDownload(String url) {
        // create temp
        File tempDir = createTempDirectory();
        if (tempDir == null) return null;

        // download
        Map<String, Object> retDic = new HashMap<String, Object>();
        retDic.put("tempDir", tempDir);
        try {
            File tempPath = new File(tempDir, DOWNLOAD_TEMP_FILE);
            // The dialog receives progress when it exists; otherwise this object does, driving the
            // startup-screen widgets.
            Map<String, Object> ret = LbDownloadUtil.downloadWithProgressDialog(url, tempPath, m_downloadProgressDlg != null ? m_downloadProgressDlg : this);
            if (ret == null) {
                CmLog.error("Download Cancel");
            }
            else if(!(Boolean)ret.get("error")) {
                retDic.put("file", tempPath);
            }
            else {
                CmLog.error("Download Error");
                String msg = (String)ret.get("errorMessage");
                // A missing message is normalized to "" so performDownload can tell an error,
                // where the key is present, from a cancellation, where it is absent, and pick the
                // generic text.
                if (msg == null) msg = "";
                retDic.put("errorMessage", msg);
            }
        }
        catch (Exception e) {
            CmLog.error(e, "Download Error");
            // An exception is recorded as an error with its message stored as returned.
            retDic.put("errorMessage", e.getMessage());
        }
        return retDic;
    }

    /**
     * Posts to the UI thread, so it can be called from the background download thread.
     */
    void showMsg(final String msg) {
        try {
            CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                public void run() {
                    final Activity act = getActivity();
                    FragmentManager fm = act.getFragmentManager();
                    Resources res = act.getResources();
                    String tag = "NtDownloadManagerForSample#showMsg";
                    // すでに出ていたら無視
                    if (fm.findFragmentByTag(tag) == null) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act,R.style.UiAlertDialogTheme);
                        alertDialogBuilder.setTitle(res.getString(R.string.Sample_Note_Title_Download));
                        alertDialogBuilder.setMessage(msg);
                        alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_OK), null);
                        new UiAlertDialog(alertDialogBuilder).show(fm, tag);
                    }
                }
            });
        } catch (Exception e) {
            CmLog.error(e, "[NtDownloadManagerForSample] showMsg Error.");
        }
    }

    /**
     * Gets a unique name by creating a temp file, deletes that file, and makes a directory at the
     * same path; it returns null if any step fails.
     */
    private static File createTempDirectory() {
        File tempFile = null;
        try {
            File temp = CmUtils.getTemporaryDataDirectory();
            tempFile = File.createTempFile(DOWNLOAD_TEMP_DIR, "", temp);
            try {
                CmUtils.deleteDirOrFile(tempFile);
            }
            catch (Exception ignore) {}
            // A failed mkdir, for example because the path was recreated in between, yields null
            // rather than a plain file.
            if (!tempFile.mkdir()) {
                CmLog.warn("cannot create temporary directory.");
                tempFile = null;
            }
        } catch (Exception e) {
            tempFile = null;
            CmLog.warn("failed to create temporary directory. : " + e.toString());
        }
        return tempFile;
    }

    // ILbDownloadUtilProgress
    @Override
    public void setCancelableTask(final LbDownloadUtil.LbDownloadTask task) {
        // Only the startup style has a cancel button; clicking it cancels the download task with
        // interruption allowed.
        if (m_cancelBtn != null) {
            m_cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    task.cancel(true);
                }
            });
        }
    }

    @Override
    public void setProgress(int _max, int _progressDiff) {
        // The max is reapplied on every call and progress is incremented by the difference; for
        // example, max 1000 with diffs 200 then 300 leaves the bar at 500.
        if (m_progressBar != null) {
            m_progressBar.setMax(_max);
            m_progressBar.incrementProgressBy(_progressDiff);
        }
    }

    @Override
    public void setProgressBarIndeterminate(boolean indeterminate) {
        // Does nothing when no startup-screen bar is active.
        if (m_progressBar != null) {
            m_progressBar.setIndeterminate(indeterminate);
        }
    }
}
