/*
 * Wraps an AlertDialog.Builder in a retained DialogFragment. show adds the fragment only when no
 * UiAlertDialog holds the tag, and it records the fragment in a static field that
 * dismissAllDialogs uses and onDestroyView may clear. onCreateDialog builds the dialog from the
 * builder, or dismisses itself when there is nothing to build. onDismiss forwards to an optional
 * listener.
 */
package com.zenvitec.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * AlertDialogをFragment化したクラス。
 */
public class UiAlertDialog extends DialogFragment {

    // show で最後に表示したダイアログ
    private static UiAlertDialog sCurrent = null;

    /**
     * Only the builder constructors set this, so a fragment made with the no-argument constructor
     * dismisses itself in onCreateDialog.
     */
    AlertDialog.Builder mAlertDialogBuilder = null;

    private boolean mIsLightDismiss = false;
    private DialogInterface.OnDismissListener mOnDissmissListener = null;

    public UiAlertDialog() {
        super();
    }

    public UiAlertDialog(AlertDialog.Builder dlg) {
        mAlertDialogBuilder = dlg;
    }

    public UiAlertDialog(AlertDialog.Builder dlg, boolean isLightDismiss) {
        mAlertDialogBuilder = dlg;
        mIsLightDismiss = isLightDismiss;
    }

    /**
     * 同じタグの UiAlertDialog が表示されていない場合のみ表示します。
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        // A fragment of another type under the same tag does not block showing.
        // executePendingTransactions applies the add at once, so a second show with the same tag
        // right after finds this one and is skipped.
        if (f == null || !(f instanceof UiAlertDialog)) {
            sCurrent = this;
            super.show(fm, tag);
            fm.executePendingTransactions();
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDissmissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        Dialog dlg = null;
        // A light-dismiss dialog is built only on first creation; when rebuilt with saved state it
        // is dismissed and null is returned.
        if (!mIsLightDismiss || savedInstanceState == null) {
            if (mAlertDialogBuilder != null) {
                dlg = mAlertDialogBuilder.create();
                if (dlg != null) {
                    dlg.show();
                }
            } else {
                setShowsDialog(false);
                dismiss();
            }
        } else {
            setShowsDialog(false);
            dismiss();
        }
        return dlg;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the dialog's teardown while the view is destroyed
        // from calling onDismiss and removing this retained fragment. sCurrent is cleared only
        // when no dialog exists or the instance is not retained.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        } else if (this == sCurrent){
            sCurrent = null;
        }
        super.onDestroyView();
    }

    // 現在表示中の UiAlertDialog を削除します。
    public static void dismissAllDialogs() {
        if (sCurrent != null) {
            // Acts only on the instance last recorded by show, and allows state loss so it can run
            // after the activity has saved its state.
            sCurrent.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mOnDissmissListener != null) {
            mOnDissmissListener.onDismiss(dialog);
        }
    }
}
