/*
 * Provides the archive's anytime button and the static helpers that open the notice, manual,
 * support, pen, legal and store pages. A click, or handleCommandExec from any screen, reaches
 * openPage. openPage waits on a worker thread until NtSysInfoManager has a fresh result, then
 * looks up the page URL. It then shows a PreviewView on the UI thread, or shows the offline alert
 * instead. Opening the notice page marks it as read, and then the button's red dot is refreshed
 * through updateNotify.
 */
package com.zenvitec.nt.notify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.NotifyAddonStore;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiAlertDialog;

/**
 * 書庫のエニタイムボタン。押すとお知らせを開き、まだ見ていないお知らせがあれば印を付けて示す。
 * お知らせ・マニュアル・サポート・ストアなどを開く処理(handleCommandExec)はどの画面からも使う。
 */
public class NtAnytimeNotifyButton extends ImageButton implements View.OnClickListener {

    private static final String DIALOG_TAG = "AnytimeNotify";

    /**
     * Used only to draw the unread mark; it is set to red in the constructor.
     */
    private final Paint _markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A cached copy of NtSysInfoManager.existsNotify(), so onDraw does not have to read user
     * defaults on every frame.
     */
    private boolean _existNotify = false;

    public NtAnytimeNotifyButton(Context context) {
        this(context, null);
    }

    public NtAnytimeNotifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _markPaint.setColor(Color.RED);
        setOnClickListener(this);
        // Reads the saved flag at once, so a notice found by an earlier fetch shows without
        // waiting for a new one.
        updateNotify();
    }

    /** お知らせ有無の印を更新する */
    public void updateNotify() {
        boolean exist = NtSysInfoManager.existsNotify();
        // Redraws only when the flag changes, which avoids extra invalidate calls when this is
        // called repeatedly.
        if (exist != _existNotify) {
            _existNotify = exist;
            invalidate();
        }
    }

    @Override
    public void onClick(View view) {
        // Uses the activity that is current when the click happens. If there is none, the click
        // does nothing.
        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (activity != null) {
            handleCommandExec(activity, NtCommand.CMD_LOOK_NOTIFY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_existNotify) {
            // The radius is one eighth of the shorter side. For a 48×48 button, r = 6 and the
            // center is (39, 9), so the dot spans x 33–45 and y 3–15, leaving a 3-pixel margin at
            // the top right.
            float r = Math.min(getWidth(), getHeight()) / 8.0f;
            canvas.drawCircle(getWidth() - r * 1.5f, r * 1.5f, r, _markPaint);
        }
    }

    /** アドオンストアを開く(オフラインなら知らせる) */
    public static void handleAddonStore(Activity activity) {
        // Only the network check decides here; the store does not wait for NtSysInfoManager.
        if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
            showOfflineMsg(activity, R.string.Menu_AddonStore);
            return;
        }
        NotifyAddonStore dialog = new NotifyAddonStore();
        dialog.show(activity.getFragmentManager(), "Add-On Store");
    }

    /** エニタイムメニューのコマンド(CMD_LOOK_*)を実行する */
    public static void handleCommandExec(Activity activity, NtCommand cmd) {
        switch (cmd) {
            case CMD_LOOK_NOTIFY:
                openPage(activity, NtSysInfoManager.KEY_NOTICE, R.string.Menu_Notice);
                break;
            case CMD_LOOK_MANUAL:
                openPage(activity, "manual", R.string.Menu_Manual);
                break;
            case CMD_LOOK_SUPPORT:
                openPage(activity, "support", R.string.Menu_Support);
                break;
            case CMD_LOOK_SUPEN:
                openPage(activity, "supen", R.string.Menu_SuPen);
                break;
            case CMD_LOOK_LEGAL_NOTICES:
                openPage(activity, "legal_notices", R.string.SystemOption_LegalNotices);
                break;
            case CMD_LOOK_STORE:
                handleAddonStore(activity);
                break;
            // Commands without a page of their own are ignored.
            default:
                break;
        }
    }

    /** オフラインで開けないことを知らせる */
    public static void showOfflineMsg(final Context context, final int titleResId) {
        // Posted to the UI thread because openPage calls this from its worker thread. The strings
        // come from the given context, but the dialog is attached to whichever activity is current
        // when the runnable runs. If none is current, nothing is shown.
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                if (activity == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
                builder.setTitle(context.getResources().getString(titleResId));
                builder.setMessage(context.getResources().getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
                builder.setPositiveButton(context.getResources().getString(R.string.Msg_OK), null);
                new UiAlertDialog(builder).show(activity.getFragmentManager(), DIALOG_TAG);
            }
        });
    }

    /** システム情報のキーが示すページを開く。取得が済んでいなければ取得してから開く。 */
    private static void openPage(final Activity activity, final String key, final int titleResId) {
        // Runs on its own thread because it may sleep while the fetch is in progress. The UI
        // thread must not block here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A state that is not online, whether pending or offline, starts a new fetch.
                // updateStateAsync sets the state to pending before it returns, so the loop below
                // always sees the fetch in progress.
                if (NtSysInfoManager.GetState() != NtSysInfoManager.STATE_ONLINE) {
                    NtSysInfoManager.updateStateAsync();
                    while (NtSysInfoManager.GetState() == NtSysInfoManager.STATE_PENDING) {
                        // Polls every 200 ms. An interrupt leaves quietly, with no offline alert.
                        try { Thread.sleep(200); } catch (InterruptedException e) { return; }
                    }
                }
                final String url = NtSysInfoManager.GetStringData(key);
                // Both checks are needed: the state must be online, and the key must exist. If the
                // server answers but lacks this key, the offline alert also appears. Cached values
                // alone never open a page, because the state must be online.
                if (NtSysInfoManager.GetState() != NtSysInfoManager.STATE_ONLINE || url == null) {
                    showOfflineMsg(activity, titleResId);
                    return;
                }
                if (NtSysInfoManager.KEY_NOTICE.equals(key)) {
                    // Marked read once the URL is known, before the dialog appears, so the saved
                    // flag is already cleared when the button is refreshed below.
                    NtSysInfoManager.markNotifyRead();
                }
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the page if a dialog with this tag, including an offline alert, is
                        // already showing, so repeated taps do not stack dialogs.
                        if (activity.getFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
                            return;
                        }
                        PreviewView dlg = new PreviewView();
                        dlg.setHeaderButton(true);
                        dlg.setTitle(titleResId);
                        dlg.setUrl(url);
                        dlg.show(activity.getFragmentManager(), DIALOG_TAG);
                        // The button is found by id in this activity. On screens without it, the
                        // refresh is skipped.
                        View button = activity.findViewById(R.id.cabinet_anytime_button);
                        if (button instanceof NtAnytimeNotifyButton) {
                            ((NtAnytimeNotifyButton)button).updateNotify();
                        }
                    }
                });
            }
        }, "NtAnytimeNotifyButton").start();
    }
}
