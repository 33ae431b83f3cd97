/*
 * Keeps a process-wide stack of dialog tags so that nested DialogFragment dialogs behave as one
 * chain. Show pushes the new tag and hides the dialog beneath it; onDismiss pops the tag, re-shows
 * the parent and dismisses any children above. Each dialog inflates its layout from fragment
 * arguments and wires header buttons, outside touches and IME Go/Done actions to onCancel or
 * onDone. The close result goes to an OnClosedListener if one is set, otherwise to a Callback
 * found on the controller, target fragment or activity. Static lookups resolve tags through the
 * fragment manager of the activity UiCurrentActivityManager reports as current. On handsets a
 * shared translucent view covers the activity content while dialogs are open, and restored
 * instances are torn down in onCreateDialog unless the saved state asks for reconstruction.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButtonHeader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * ダイアログクラスの基底クラス。
 */
public class UiDialog extends DialogFragment implements TextView.OnEditorActionListener {
    
    /**
     * Bundle keys for the saved instance state; onSaveInstanceState here writes only the
     * visibility and tag keys, and the cancel and reconstruct flags are read with a default of
     * false.
     */
    public static String Key_ReconstructDialogFlag = "reconstructdialogflag";
    public static String Key_CancelDialogFlag = "canceldialogflag";
    public static String Key_DialogVisibility = "dialogvisibility";
    public static String Key_OonoTag = "oonotag";

    /**
     * 表示中のダイアログのタグのスタック。
     * スタックの末尾が一番上に表示されるダイアログになる。
     */
    private static ArrayList<String > mStackDialog = null;

    /**
     * ダイアログ背景ビューのレイアウト属性。
     */
    private final static ViewGroup.LayoutParams BACKGROUND_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * ダイアログ表示/消去イベントリスナー。
     * このリスナーが動作するのは、UiDialogを継承したダイアログに限られる。
     */
    private static List<OnGlobalShowDismissListener> mOnGlobalShowDismissListeners = new ArrayList<OnGlobalShowDismissListener>();

    /**
     * Listeners are held statically and shared by every UiDialog; registration is not
     * deduplicated, so adding one listener twice makes it fire twice per event.
     */
    public static void addOnGlobalShowDismissListener(OnGlobalShowDismissListener listener) {
        mOnGlobalShowDismissListeners.add(listener);
    }

    /**
     * Removes only the first occurrence, so a listener registered twice needs two calls.
     */
    public static void removeOnGlobalShowDismissListener(OnGlobalShowDismissListener listener) {
        mOnGlobalShowDismissListeners.remove(listener);
    }

    /**
     * Fired from show just before super.show commits the fragment, not from the Dialog's own show
     * callback.
     */
    private void callOnGlobalShow() {
        for (OnGlobalShowDismissListener listener : mOnGlobalShowDismissListeners) {
            listener.onGlobalDialogShow();
        }
    }

    /**
     * Fired from onCancel(View) and onDone after the result is delivered, not from onDismiss, so a
     * dialog closed only through dismiss and onDismiss, as in dismissChildDialog, does not trigger
     * it.
     */
    private void callOnGlobalDismiss() {
        for (OnGlobalShowDismissListener listener : mOnGlobalShowDismissListeners) {
            listener.onGlobalDialogDismiss();
        }
    }


    /**
     * ダイアログの表示チェック。true = 表示している。false = 表示していない。
     */
    public static boolean Exists() {
        UiDialog dlg = getCurrentDialog();
        if (dlg == null) return false;
        // With at most one tag stacked the answer comes from the underlying Dialog's isShowing;
        // with two or more it is true whenever getCurrentDialog found a visible stacked dialog.
        if (1 >= mStackDialog.size()) {
            return dlg.mOonoDialog.isShowing();
        } else {
            return true;
        }
    }

    /**
     * Walks the stack from the top down and returns the first tag that resolves to a UiDialog
     * whose visibility flag is true, so a hidden top dialog is skipped for a visible one beneath
     * it; for example with stack [A, B, C] and C hidden through hide(), B is returned.
     */
    public static UiDialog getCurrentDialog() {
        UiDialog dialog = null;
        // カレントのダイアログを返す。
        if (mStackDialog == null || mStackDialog.size() == 0) return null;
        // Tags are resolved only in the current activity's fragment manager; a stacked tag whose
        // fragment is not found there is passed over.
        Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        for (int idx = mStackDialog.size() - 1; idx >= 0; -- idx) {
            String tag = mStackDialog.get(idx);
            Fragment fragment = act.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof UiDialog) {
                dialog = (UiDialog) fragment;
                if (dialog.getDialogVisibility()) return dialog;
            }
        }
        return null;
    }

    /**
     * thisTagのダイアログの親ダイアログを返す。
     */
    public static UiDialog getParentDialog(String thisTag) {
        if (mStackDialog == null || mStackDialog.size() <= 1) return null;
        Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        // Stops before index 0 because the bottom entry has no parent; with stack [A, B, C],
        // thisTag C gives B and thisTag A gives null.
        for (int idx = mStackDialog.size() - 1; idx > 0; -- idx) {
            String tag = mStackDialog.get(idx);
            if (tag.equals(thisTag)) {
                Fragment parent = act.getFragmentManager().findFragmentByTag(mStackDialog.get(idx - 1));
                if (parent != null && parent instanceof UiDialog) {
                    return (UiDialog)parent;
                }
            }
        }
        return null;
    }

    public static boolean hasChildDialog(String thisTag) {
        if (mStackDialog == null || mStackDialog.size() <= 1) return false;
        final int ci = mStackDialog.size();
        for (int i = 0; i < ci; ++ i) {
            String tag = mStackDialog.get(i);
            if (tag.equals(thisTag)) {
                // Only the first occurrence of thisTag is checked, and any entry after it counts
                // as a child: with stack [A, B], A gives true and B gives false.
                return i + 1 < ci;
            }
        }
        return false;
    }

    public static UiDialog getDialog(String thisTag) {
        Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        Fragment f = act.getFragmentManager().findFragmentByTag(thisTag);
        // Returns null both when no fragment has the tag and when the tag belongs to a fragment of
        // another type.
        if (f instanceof UiDialog) {
            f = (UiDialog) f;
        } else {
            f = null;
        }
        return (UiDialog)f;
    }

    /**
     * thisTagを持つダイアログには触れずにその子ダイアログをdismissする。
     * つまり、thisTagのダイアログがあって、そのネストしたダイアログたちを消す。
     */
    public static void dismissChildDialog(String thisTag) {
        if (!(mStackDialog == null || mStackDialog.size() == 0)) {
            // Nothing happens when thisTag is not on the stack.
            if (0 <= mStackDialog.indexOf(thisTag)) {
                Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                // Walks down from the top and stops at thisTag, so only entries stacked above it
                // are closed; with [A, B, C] and thisTag A, C is closed first, then B.
                for (int idx = mStackDialog.size() - 1; idx >= 0; -- idx) {
                    String tag = mStackDialog.get(idx);
                    if (tag.equals(thisTag)) break;
                    Fragment fragment = act.getFragmentManager().findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof UiDialog) {
                        final UiDialog dlg = (UiDialog) fragment;
                        // The tag leaves the stack before dismiss, so when the child's own
                        // onDismiss runs it finds its tag absent and neither re-shows a parent nor
                        // cascades again.
                        mStackDialog.remove(tag);
                        dlg.dismiss();
                        // For a dialog marked in onCreateDialog as restored without
                        // reconstruction, onDismiss is also invoked directly with the Dialog it
                        // built.
                        if (dlg.getDestructDialog()) {
                            dlg.onDismiss(dlg.mOonoDialog);
                        }
                    }
                }
            }
        }
    }

    /**
     * すべてのダイアログを消去する。dismissAllowingStateLossを呼ぶ。
     */
    public static void __dismissAllDialogs() {
        if (mStackDialog == null || mStackDialog.size() == 0) return;
        Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        // The overridden dismissAllowingStateLoss routes a dialog not yet closed through onCancel,
        // so each one still reports a cancelled result before it goes.
        for (int idx = mStackDialog.size() - 1; idx >= 0; -- idx) {
            String tag = mStackDialog.get(idx);
            Fragment fragment = act.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof UiDialog) {
                final UiDialog dlg = (UiDialog) fragment;
                // The tag is removed first so the dialog's onDismiss does not re-show a parent
                // that this same loop is about to dismiss.
                mStackDialog.remove(tag);
                dlg.dismissAllowingStateLoss();
            }
        }
        // The handset background is removed once at the end rather than per dialog.
        removeDialogBackground(act);
    }

    /**
     * 表示されている全てのダイアログを消去する。
     */
    public static void dismissAllDialogs() {
        // The three other dialog classes are swept first through their own dismissAllDialogs, then
        // every tag left in the shared stack.
        PDFImportOption.dismissAllDialogs();
        UiPasswordDialog.dismissAllDialogs();
        UiAlertDialog.dismissAllDialogs();
        __dismissAllDialogs();
    }

    /**
     * ダイアログを非表示にする。
     */
    public static void hideAllDialogs() {
        if (mStackDialog == null || mStackDialog.size() == 0) return;
        Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        // Each hide clears that dialog's visibility flag, so getCurrentDialog will skip it
        // afterwards; tags stay on the stack.
        for (int idx = mStackDialog.size() - 1; idx >= 0; -- idx) {
            String tag = mStackDialog.get(idx);
            Fragment fragment = act.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof UiDialog) {
                final UiDialog dlg = (UiDialog) fragment;
                dlg.hide();
            }
        }
    }

    public static void showTopDialog() {
        if (mStackDialog == null || mStackDialog.size() == 0) return;
        Activity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        // Starts one below the top: every lower dialog is hidden and only the last stacked tag is
        // shown, e.g. [A, B, C] hides B and A, then shows C.
        for (int idx = mStackDialog.size() - 2; idx >= 0; -- idx) {
            String tag = mStackDialog.get(idx);
            Fragment fragment = act.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment instanceof UiDialog) {
                final UiDialog dlg = (UiDialog) fragment;
                dlg.hide();
            }
        }
        String tag = mStackDialog.get(mStackDialog.size() - 1);
        Fragment fragment = act.getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof UiDialog) {
            final UiDialog dlg = (UiDialog) fragment;
            dlg.show();
        }
    }


    /**
     * These defaults are overwritten in onCreateDialog from the view_id, title_id, done_button,
     * cancel_button, back_button, close_button and close_left_button arguments when present; an
     * mViewId below zero means no content is inflated.
     */
    protected int mViewId = -1;
    protected int mTitleId = -1;
    protected boolean mDone = true;
    protected boolean mCancel = true;
    /**
     * Set once the dialog is closed through onCancel or onDone and reset in onCreateDialog;
     * dismissAllowingStateLoss uses it to decide whether a cancel still has to be reported.
     */
    protected boolean mDealt = false;
    /**
     * When true, onCancel dismisses with state loss instead of a normal dismiss; only
     * dismissAllowingStateLoss sets it.
     */
    protected boolean mAbort = false;
    protected boolean mBack = false;
    protected boolean mClose = false;
    protected boolean mCloseLeft = false;

    // trueならダイアログ外をタッチしても閉じない。
    protected boolean mModal = false;
    // falseでタッチアウトサイドするとキャンセル、trueだと完了。
    protected boolean mDoneOnTouchOutsize = false;
    // タブレットで背景を半透明の黒にするか。falseなら背景は透明。
    protected boolean mBackgroundBlack = false;
    // タブレットでダイアログを中央に配置するか。
    protected boolean mCentering = false;

    // trueのとき、保存状態からの破棄処理をこのインスタンスの最初のonCreateDialogに限る。
    protected boolean mV4Compatible = false;

    /**
     * Refreshed from the stack each time this dialog hides or re-shows its parent.
     */
    protected UiDialog mParentDialog = null;

    // ダイアログの現在の表示状態。
    private boolean mVisibility = true;
    /**
     * Whether showing this dialog hides the one below it, and whether closing it calls show on
     * that parent again.
     */
    private boolean mParentHide = true;
    /**
     * Reused by the outside-touch hit test so no rectangle is allocated per touch event.
     */
    private Rect mViewRect = new Rect();
    private Rect mDialogRect = new Rect();

    // onCreateDialogで生成したダイアログを保持しておく。
    private Dialog mOonoDialog = null;
    /**
     * Tag this dialog was shown under; saved and restored with the instance state, and filled from
     * getTag wherever it is still null.
     */
    private String mOonoTag = null;

    /**
     * Set in onCreateDialog when a restored instance is torn down instead of rebuilt.
     */
    private boolean mDestructDialog = false;

    /**
     * Becomes true on the first onCreateDialog of this instance; because the fragment is retained
     * it stays set for later recreations.
     */
    private boolean mV4Checker = false;
    private Object mController = null;
    private OnClosedListener mListener = null;
    private OnDisMissListener mDisMissListener = null;
    private Callback mCallback;
    /**
     * Dialog state bundle captured in onSaveInstanceState and consumed once by
     * restoreInstanceStateIfAvailable.
     */
    Bundle mSavedData = null;
    /**
     * Root of the inflated layout, used by the outside-touch listener and by EditText
     * auto-detection.
     */
    View mDlgView = null;
    /**
     * Id of the view focused at onPause, or -1 when none.
     */
    private int _resumeFocusViewId = -1;
    private IPreCloseConfirm mPreCloseConfirm = null;
    private boolean mAutoDetectTextView = false;
    /**
     * EditTexts whose Go or Done IME action completes the dialog; created lazily and emptied by
     * onDone.
     */
    private HashSet<EditText> mTextViewsAwareIme = null;


    
    /**
     * Receives the close result only when no OnClosedListener is set; viewId is the layout
     * resource id and done is true only from onDone.
     */
    public interface Callback {
        public void onDialogClosed(int viewId, String dialogTag, Bundle params, boolean done);
    }

    public interface OnClosedListener {
        public void onDialogClosed(String dialogTag, Bundle params, boolean done);
    }

    public interface OnGlobalShowDismissListener {
        public void onGlobalDialogShow();
        public void onGlobalDialogDismiss();
    }

    public interface OnDisMissListener {
        public void onDisMiss();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // 同じタグのダイアログが既に追加されている場合は二重に表示しない。
        Fragment fragment = manager.findFragmentByTag(tag);
        // A UiDialog with the same tag already in the manager causes an early return, so nothing
        // is pushed and listeners are not notified twice.
        if (fragment != null && fragment instanceof UiDialog) return;

        mOonoTag = tag;
        callOnGlobalShow();

        super.show(manager, tag);
        if (mStackDialog == null) {
            mStackDialog = new ArrayList<String>();
        }
        // The tag is pushed before hideParentDialog because the parent is found as the entry
        // directly below this tag.
        mStackDialog.add(tag);
        hideParentDialog();
        // 追加したトランザクションをすぐに反映させる。
        manager.executePendingTransactions();
    }

    /**
     * Throws CmException when called off the UI thread; otherwise shows through the activity
     * runWithActivity hands to the callback.
     */
    public void safeShow(final String tag) {
        CmTaskManager tm = CmTaskManager.getInstance();
        if (!tm.isUIThread()) {
            throw new CmException("UiDialog.safeShow must be called in UI Thread.");
        }
        UiCurrentActivityManager.getInstance().runWithActivity(new UiCurrentActivityManager.ICallWithActivity() {
            @Override
            public void run(Activity activity) {
                UiDialog.this.show(activity.getFragmentManager(), tag);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance lets this same object, with its listeners and controller, outlive
        // activity recreation, which is what lets mV4Checker tell a first call from a later one.
        setRetainInstance(true);
        // Each new Dialog starts undealt so close results can be reported again.
        mDealt = false;
        mAbort = false;
        boolean v4renew = false;

        // このインスタンスで最初のonCreateDialogかどうかを記録する。
        if (!mV4Checker) {
            mV4Checker = true;
            v4renew = true;
        }

        // A dialog saved while hidden comes back with mVisibility false and is kept hidden by the
        // onShow listener and onResume.
        if (savedInstanceState != null) {
            mVisibility = savedInstanceState.getBoolean(Key_DialogVisibility);
            mOonoTag = savedInstanceState.getString(Key_OonoTag);
        }

        // クローズ通知先の決定。コントローラ、ターゲットフラグメント、アクティビティの順に探す。
        if (!(mListener instanceof OnClosedListener)) {
            // Reached only when no OnClosedListener is set; the first match wins and the last
            // fallback is an empty Callback, so mCallback is never left null on this path.
            if (mController instanceof Callback) {
                mCallback = (Callback)mController;
            } else if ((getTargetFragment() != null) && (getTargetFragment() instanceof Callback)) {
                mCallback = (Callback)getTargetFragment();
            } else if (getActivity() instanceof Callback) {
                mCallback = (Callback)getActivity();
            } else {
                mCallback = new Callback(){
                    public void onDialogClosed(int dialogId, String dialogTag, Bundle params, boolean isOk) {
                    }
                };
            }
        }

        // 先に作っておくこと(setContentViewで使う)
        mOonoDialog = new Dialog(getActivity(), R.style.UiDialogTheme);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("view_id")) {
                mViewId = args.getInt("view_id");
            }
            if (args.containsKey("title_id")) {
                mTitleId = args.getInt("title_id");
            }
            if (args.containsKey("done_button")) {
                mDone = args.getBoolean("done_button");
            }
            if (args.containsKey("cancel_button")) {
                mCancel = args.getBoolean("cancel_button");
            }
            if (args.containsKey("back_button")) {
                mBack = args.getBoolean("back_button");
            }
            if (args.containsKey("close_button")) {
                mClose = args.getBoolean("close_button");
            }
            if (args.containsKey("close_left_button")) {
                mCloseLeft = args.getBoolean("close_left_button");
            }
        }
        // The arguments must be read first because setContentView inflates mViewId and configures
        // the buttons from these flags.
        setContentView(mOonoDialog);

        // 再構築の指定がない状態から復元された場合は、ダイアログを破棄する。
        if (savedInstanceState != null) {
            // With mV4Compatible the teardown applies only to the first onCreateDialog of this
            // instance; otherwise every restore is checked.
            if (!mV4Compatible || v4renew) {
                boolean cancel = savedInstanceState.getBoolean(Key_CancelDialogFlag, false);
                boolean reconstruct = savedInstanceState.getBoolean(Key_ReconstructDialogFlag, false);
                // Unless the saved state carries the reconstruct flag as true, the restored dialog
                // closes at once: a true cancel flag reports a cancel through onCancel, otherwise
                // it is dismissed silently, and in both cases onDismiss runs to pop the stack.
                if (!reconstruct) {
                    mDestructDialog = true;

                    if (cancel) {
                        onCancel(mOonoDialog);
                    } else {
                        dismiss();
                    }
                    onDismiss(mOonoDialog);
                    // On handsets the background view added by setContentView is taken down again.
                    if (CmUtils.isTabletSize()==false) {
                        removeDialogBackground();
                    }
                }
            }
        }

        return mOonoDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the Dialog's own state, stored by super under the platform key, so a subclass can
        // reapply it through restoreInstanceStateIfAvailable.
        mSavedData = outState.getBundle("android:savedDialogState");
        outState.putBoolean(Key_DialogVisibility, mVisibility);
        outState.putString(Key_OonoTag, mOonoTag);
    }

    /**
     * バンドルデータがある場合はインスタンスをリストアする。
     * @param   dlg         リストアするダイアログ。
     * @return  リストアした場合はtrue。
     */
    protected boolean restoreInstanceStateIfAvailable(Dialog dlg) {
        // One-shot: the bundle is cleared after use, so a second call returns false.
        if (mSavedData != null) {
            dlg.onRestoreInstanceState(mSavedData);
            mSavedData = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * ダイアログキャンセル。キャンセルボタンと同じ動作をする。
     *
     * @param   dialog      キャンセルされたダイアログ
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Back-key and other system cancels therefore report done=false exactly like the cancel
        // button.
        onCancel(getView());
    }

    /**
     * コンテントビューの作成。
     * @param   dlg         ビューを設定するダイアログ
     */
    private void setContentView(final Dialog dlg) {
        // Without a layout id nothing is built: the Dialog gets no content, no background is added
        // and it is not shown here.
        if (mViewId >= 0) {
            final View dlgView = getActivity().getLayoutInflater().inflate(mViewId, null);
            if (mTitleId != -1) {
                TextView viewTitle = (TextView)dlgView.findViewById(R.id.dlg_title);
                if (viewTitle != null) {
                    viewTitle.setText(mTitleId);
                }
            }

            UiButtonHeader btnLeft = (UiButtonHeader)dlgView.findViewById(R.id.dlg_left_button);
            if (btnLeft != null) {

                // Left button label priority is cancel, then back, then close, and any of them
                // cancels when tapped; with none enabled the button is made invisible but still
                // takes its space.
                if (!mCancel && !mBack && !mCloseLeft) {
                    btnLeft.setVisibility(View.INVISIBLE);
                } else {
                    if (mCancel) {
                        btnLeft.setTitle(R.string.Button_Cancel_J);
                        btnLeft.setImageResource(R.drawable.control_button_header_blue);
                    } else if (mBack) {
                        btnLeft.setTitle(R.string.Button_Back_J);
                        btnLeft.setImageResource(R.drawable.control_button_header_blue);
                    } else if (mCloseLeft) {
                        btnLeft.setTitle(R.string.Button_Close_J);
                        btnLeft.setImageResource(R.drawable.control_button_header_blue);
                    }
                    btnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCancel(v);
                        }
                    });
                } 
            }
            UiButtonHeader btnRight = (UiButtonHeader)dlgView.findViewById(R.id.dlg_right_button);
            if (btnRight != null) {
                // Done takes precedence over close on the right button; done completes, while
                // close cancels.
                if (!mDone && !mClose) {
                    btnRight.setVisibility(View.INVISIBLE);
                } else {
                    if (mDone) {
                        btnRight.setTitle(R.string.Button_Done_J);
                        btnRight.setImageResource(R.drawable.control_button_header_purple);
                        btnRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onDone(v);
                            }
                        });
                    } else {
                        btnRight.setTitle(R.string.Button_Close_J);
                        btnRight.setImageResource(R.drawable.control_button_header_blue);
                        btnRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCancel(v);
                            }
                        });
                    }
                }
            }

            if (CmUtils.isTabletSize()) {
                // Tablets tint the window background instead: alpha 127 of 255 gives roughly
                // half-transparent black, alpha 0 is fully transparent.
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(getBackgroundBlack() ? Color.argb(127, 0, 0, 0) : Color.argb(0, 0, 0, 0)));
                if (getCentering()) {
                    LinearLayout layoutDialog = (LinearLayout)dlgView.findViewById(R.id.control_dialog);
                    if (layoutDialog != null) {
                        // 親がRelativeLayoutである前提。
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The new params replace any size or margins from the layout XML with
                        // wrap_content and centre control_dialog inside its parent.
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        layoutDialog.setLayoutParams(params);
                    }
                }
            } else {
                // ハンドセットでは半透明の背景ビューを追加する。
                addDialogBackground();
            }
            // Covers a dialog recreated while hidden: the platform shows it, and this hides it
            // again straight away.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // 非表示状態のまま表示された場合は隠す。
                    if (!mVisibility){
                        if (mOonoDialog == null) {
                            mOonoDialog = getDialog();
                        }
                        Dialog dlg = mOonoDialog;
                        if (dlg != null) {
                            dlg.hide();
                        }
                    }
                }
            });
            // ダイアログ外をタッチしたらキャンセルまたは完了する。
            mDlgView = dlgView;
            dlgView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (!getModal()) {
                        int x = (int)e.getX();
                        int y = (int)e.getY();
                        View view = mDlgView.findViewById(R.id.control_dialog);
                        if (view != null) {
                            view.getGlobalVisibleRect(mDialogRect);
                            mDlgView.getGlobalVisibleRect(mViewRect);
                            // Touch coordinates are relative to mDlgView, so its screen offset is
                            // added before comparing with control_dialog's screen rectangle; with
                            // mDlgView at screen top 50, a touch at (10, 20) becomes (10, 70) and
                            // counts as outside unless that rectangle contains it.
                            x += mViewRect.left;
                            y += mViewRect.top;
                            if (!mDialogRect.contains(x, y)) {
                                if (getDoneOnTouchOutsize()) {
                                    onDone(getView());
                                } else {
                                    onCancel(getView());
                                }
                            }
                        }
                    }
                    // Returning false leaves the event unconsumed, so the touch still reaches
                    // other handlers.
                    return false;
                }
            });
            // EditTexts are collected only after inflation so auto-detection sees the whole view
            // tree.
            detectTextViewAndSetActionListener();
            dlg.show();
            dlg.setContentView(dlgView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // フォーカスのあるビューを記憶しておき、onResumeで戻す。
        _resumeFocusViewId = -1;
        Dialog dlg = getDialog();
        if (dlg != null) {
            View v = dlg.getCurrentFocus();
            if (v != null){
                _resumeFocusViewId = v.getId();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden dialog is hidden again after resume; focus is restored only for a visible one.
        if (!mVisibility) {
            if (mOonoDialog == null) {
                mOonoDialog = getDialog();
            }
            Dialog dlg = mOonoDialog;
            if (dlg != null) {
                dlg.hide();
            }
        } else {
            // onPauseで記憶したビューにフォーカスを戻す。
            if (-1 != _resumeFocusViewId) {
                Dialog dlg = getDialog();
                if (dlg != null) {
                    // The view is looked up by id again because the view saved at onPause may no
                    // longer be the one in the Dialog.
                    View v = dlg.findViewById(_resumeFocusViewId);
                    if (v != null) {
                        v.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * ダイアログクローズドリスナーの設定。
     * このリスナーがセットされたら、コールバックへのonDialogClosedは
     * 呼ばれずに、このリスナのonDialogClosedが呼ばれる。
     * @param   listener    クローズドリスナー
     */
    public void setOnClosedListener(OnClosedListener listener) {
        mListener = listener;
    }

    /**
     * オンクローズドリスナーを取得する(setで呼ぶのと対)。
     */
    public OnClosedListener getOnClosedListener() {
        return mListener;
    }

    /**
     * ダイアログDismissリスナーの設定。
     */
    public void setOnDisMissListener(OnDisMissListener listener) {
        mDisMissListener = listener;
    }

    /**
     * コントローラの設定。Callbackを実装していればクローズ通知先になる。
     */
    public void setController(Object controller) {
        // Only takes effect at the next onCreateDialog, where the close callback is chosen.
        mController = controller;
    }

    /**
     * 完了で閉じる前の確認。falseを返すと完了処理を行わない。
     */
    public interface IPreCloseConfirm {
        /**
         * Called from onDone before anything else; returning false leaves the dialog open and
         * reports nothing.
         */
        boolean confermBeforeClose(UiDialog dlg);
    }

    public void setPreCloseConfirmListener(IPreCloseConfirm listener) {
        mPreCloseConfirm = listener;
    }

    /**
     * Dismisses first, then reports done=false with the params bundle from the arguments; an
     * OnClosedListener, if set, replaces the Callback.
     */
    public void onCancel(View view) {
        mDealt = true;
        // mAbort means the close came from dismissAllowingStateLoss; calling it again here reaches
        // super because mDealt is already true.
        if (mAbort) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
        Bundle params = null;
        Bundle args = getArguments();
        if (args != null) {
            params = args.getBundle("params");
        }
        // FragmentManagerの存在が不確かなので、ここでもOonoTagをとっておく。
        if (mOonoTag == null) {
            mOonoTag = getTag();
        }
        if (mListener != null) {
            mListener.onDialogClosed(mOonoTag, params, false);
        } else if (mCallback != null) {
            mCallback.onDialogClosed(mViewId, mOonoTag, params, false);
        }
        callOnGlobalDismiss();
    }

    public void onDone(View view) {
        // A null confirm hook always allows completion.
        if (mPreCloseConfirm == null || mPreCloseConfirm.confermBeforeClose(this)) {
            // Detaching the IME listeners and emptying the set stops further Go or Done actions on
            // these fields from calling onDone again.
            clearImeActionListener();
            mDealt = true;
            // Unlike onCancel, done calls onDismiss directly instead of dismiss, so the stack pop,
            // parent re-show and child cleanup run right away.
            onDismiss(getDialog());
            Bundle params = null;
            Bundle args = getArguments();
            if (args != null) {
                params = args.getBundle("params");
            }
            // FragmentManagerの存在が不確かなので、ここでもOonoTagをとっておく。
            if (mOonoTag == null) {
                mOonoTag = getTag();
            }
            if (mListener != null) {
                mListener.onDialogClosed(mOonoTag, params, true);
            } else if (mCallback != null) {
                mCallback.onDialogClosed(mViewId, mOonoTag, params, true);
            }
            callOnGlobalDismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the flag makes getCurrentDialog skip this dialog from now on.
        mVisibility = false;

        if (mOonoTag == null) {
            mOonoTag = getTag();
        }
        // The bookkeeping runs only while this tag is still stacked, so a second onDismiss for the
        // same dialog does nothing more; with no stack at all, showParentDialog finds no parent
        // and removes the background.
        if (mStackDialog == null || 0 <= mStackDialog.indexOf(mOonoTag)) {
            showParentDialog();

            if (mStackDialog != null) {
                // Children are dismissed before this tag is removed, since dismissChildDialog
                // finds them as the entries above it.
                dismissChildDialog(mOonoTag);
                mStackDialog.remove(mOonoTag);
            }

            if (mDisMissListener != null) {
                mDisMissListener.onDisMiss();
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        // First call on an unclosed dialog sets mAbort and reports the cancel through onCancel,
        // which calls back into this method; that second call sees mDealt true and performs the
        // real dismissal.
        if (!mDealt) {
            mAbort = true;
            onCancel(getView());
        } else {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        // retainInstance時はダイアログのdismissメッセージを外しておく。
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the Dialog's dismissal during view destruction
            // from reaching onDismiss, so a retained dialog's tag stays stacked across recreation.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * このダイアログがモーダルかどうかの設定。
     */
    public void setModal(boolean modal) {
        mModal = modal;
    }

    /**
     * Read by the outside-touch listener and copied to a child dialog in hideParentDialog.
     */
    private boolean getModal() {
        return mModal;
    }

    /**
     * Touch Outsideでダイアログを完了扱いにするかキャンセル扱いにするかの設定。
     */
    public void setDoneOnTouchOutsize(boolean done) {
        mDoneOnTouchOutsize = done;
    }

    private boolean getDoneOnTouchOutsize() {
        return mDoneOnTouchOutsize;
    }

    /**
     * 背景を黒にするか。trueにすると背景は黒。
     */
    public void setBackgroundBlack(boolean black) {
        mBackgroundBlack = black;
    }

    private boolean getBackgroundBlack() {
        return mBackgroundBlack;
    }

    public void setCentering(boolean centering) {
        mCentering = centering;
    }

    private boolean getCentering() {
        return mCentering;
    }

    // 表示時に親ダイアログを隠すかどうかの設定。
    public void setHideParentDialog(boolean hide) {
        // Must be set before show, since show hides the parent immediately; closing reads it again
        // to decide whether to re-show the parent.
        mParentHide = hide;
    }

    /**
     * Changes only the flag; the Dialog itself is neither hidden nor shown here.
     */
    protected void setDialogVisibility(boolean visible) {
        mVisibility = visible;
    }

    protected boolean getDialogVisibility() {
        return mVisibility;
    }

    private boolean getDestructDialog() {
        return mDestructDialog;
    }

    /**
     * Falls back to the Dialog built in onCreateDialog when the fragment reports none.
     */
    public Dialog getDialogSafety() {
        Dialog dlg = getDialog();
        if (dlg == null) {
            dlg = mOonoDialog;
        }
        return dlg;
    }

    // ダイアログを非表示にする。
    public void hide() {
        // Lazily adopts the fragment's Dialog; when neither exists the call does nothing and the
        // visibility flag stays unchanged.
        if (mOonoDialog == null) {
            mOonoDialog = getDialog();
        }
        if (mOonoDialog != null) {
            setDialogVisibility(false);
            mOonoDialog.hide();
        }
    }

    // ダイアログを表示する。
    public void show() {
        if (mOonoDialog == null) {
            mOonoDialog = getDialog();
        }

        if (mOonoDialog != null) {
            setDialogVisibility(true);
            mOonoDialog.show();
        }
    }

    private void hideParentDialog() {
        // FragmentManagerの存在が不確かなので、ここでもOonoTagをとっておく。
        if (mOonoTag == null) {
            mOonoTag = getTag();
        }
        // Relies on this tag already being on top of the stack, as show arranges before calling
        // this.
        mParentDialog = getParentDialog(mOonoTag);
        if (mParentDialog != null) {
            // The parent is marked invisible and hidden only when mParentHide is set; either way
            // this child takes over the parent's modal setting.
            if (mParentHide) {
                mParentDialog.setDialogVisibility(false);
                Dialog dlg = mParentDialog.mOonoDialog;
                if (dlg != null) {
                    dlg.hide();
                }
            }
            // 親のモーダル属性を引き継ぐ。
            setModal(mParentDialog.getModal());
        }
    }

    private void showParentDialog() {
        // FragmentManagerの存在が不確かなので、ここでもOonoTagをとっておく。
        if (mOonoTag == null) {
            mOonoTag = getTag();
        }
        mParentDialog = getParentDialog(mOonoTag);
        if (mParentDialog != null) {
            // The parent's flag is set back to visible even if it was never hidden, but its Dialog
            // is shown again only under this child's mParentHide.
            mParentDialog.setDialogVisibility(true);
            if (mParentHide) {
                Dialog dlg = mParentDialog.mOonoDialog;
                if (dlg != null) {
                    dlg.show();
                }
            }
        } else {
            // No parent means the bottom dialog is closing, so the handset background goes with
            // it.
            removeDialogBackground();
        }
    }

    /**
     * ハンドセット用の半透明背景ビューをつける。
     */
    private void addDialogBackground() {

        // The view is added to the current activity's content frame only when that id is absent,
        // so nested dialogs share one background; being clickable, it takes touches meant for
        // views beneath it.
        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();

        // メインビューを取得。
        ViewGroup content = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content != null) {
            FrameLayout dbg = (FrameLayout)content.findViewById(R.id.dialog_background_for_handset);
            if (dbg == null) {
                // 追加する。
                FrameLayout dbg1 = new FrameLayout(activity);
                dbg1.setId(R.id.dialog_background_for_handset);
                dbg1.setBackgroundColor(getResources().getColor(R.color.dialog_background));
                dbg1.setClickable(true);
                content.addView(dbg1, BACKGROUND_PARAMS);
            }
        }

    }

    private void removeDialogBackground() {

        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        removeDialogBackground(activity);

    }

    /**
     * Static so __dismissAllDialogs can call it without an instance; does nothing when no
     * background view is present.
     */
    private static void removeDialogBackground(Activity activity) {

        ViewGroup content = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content != null) {
            FrameLayout dbg = (FrameLayout)content.findViewById(R.id.dialog_background_for_handset);
            if (dbg != null) {
                content.removeView(dbg);
            }
        }
    }

    // EditTextを自動で検出し、IMEアクションでダイアログを完了させるモードの切り替え。
    protected void disableAutoDetectTextViewMode() {
        mAutoDetectTextView = false;
    }

    protected void enableAutoDetectTextViewMode() {
        mAutoDetectTextView = true;
    }

    /**
     * A HashSet keeps each EditText once even when auto-detection and manual registration overlap.
     */
    protected void addTextViewAwareIme(EditText v) {
        if (mTextViewsAwareIme == null) {
            mTextViewsAwareIme = new HashSet<EditText>();
        }
        mTextViewsAwareIme.add(v);
    }

    private void detectTextViewAndSetActionListener() {
        // Auto-detection adds to the same set, so manually added fields are wired as well.
        if (mAutoDetectTextView) {
            detectTextView(mDlgView);
        }
        if (mTextViewsAwareIme != null) {
            for (EditText v : mTextViewsAwareIme) {
                v.setOnEditorActionListener(this);
            }
        }
    }

    private void clearImeActionListener() {
        if (mTextViewsAwareIme != null) {
            for (EditText text : mTextViewsAwareIme) {
                text.setOnEditorActionListener(null);
            }
            // Releasing.
            mTextViewsAwareIme.clear();
        }
    }

    /**
     * Subclasses may override this to accept other actions; any id other than Go and Done returns
     * false here.
     */
    protected boolean isImeActionAcceptable(int actionId) {
        // GoとDoneのIMEアクションでダイアログを完了させる。
        boolean ok = false;
        switch (actionId) {
        case EditorInfo.IME_ACTION_GO:
        case EditorInfo.IME_ACTION_DONE:
            ok = true;
            break;
        }
        return ok;
    }

    private void detectTextView(View v) {
        // ViewGroups are searched recursively; EditText is not a ViewGroup, so each EditText
        // reached in the tree is registered.
        if (v instanceof ViewGroup) {
            // 子ビューを再帰的に調べる
            final int ci = ((ViewGroup)v).getChildCount();
            for (int i = 0; i < ci; ++ i) {
                detectTextView(((ViewGroup)v).getChildAt(i));
            }
        } else if (v instanceof EditText) {
            addTextViewAwareIme((EditText)v);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ok = false;
        // Returning true consumes an accepted action; other actions return false and are left to
        // the editor.
        if (isImeActionAcceptable(actionId)) {
            onDone(v);
            ok = true;
        }
        return ok;
    }

    public void addRightButton(View button) {
        // Needs the Dialog from onCreateDialog and a layout with a dlg_right_button_base frame;
        // the button is stacked in that FrameLayout with anything it already holds.
        FrameLayout layout = (FrameLayout)mOonoDialog.findViewById(R.id.dlg_right_button_base);
        layout.addView(button);
    }
}
