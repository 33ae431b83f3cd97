/*
 * A fragment that inflates the editor's ActionBarRootLayout and reports shown, hidden and height
 * changes through onStatusChangedListener. Reports come from onHiddenChanged and from the root's
 * height-changed event. The height event is posted to the view's queue and reports the current
 * isHidden(). Building each StatusChangedEventArg also hides or shows the editor's tiny hover
 * pallet and refreshes the share pallet before any listener runs.
 */
package com.zenvitec.noteanytime;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;

public class ActionBar extends Fragment {
    public CmEventListener<StatusChangedEventArg> onStatusChangedListener = new CmEventListener<StatusChangedEventArg>();

    public class StatusChangedEventArg {
        private boolean _hidden;
        private int     _height;

        /**
         * The constructor has side effects. When the fragment has no view, the arg keeps false and
         * 0 and the editor is not told anything.
         */
        private StatusChangedEventArg(boolean hidden) {
            View view = ActionBar.this.getView();
            if (view != null) {
                _hidden = hidden;
                // A hidden bar reports a height of 0, so listeners can treat it as taking no
                // space.
                _height = hidden ? 0 : view.getHeight();
                
                // inform editor delegate
                INtEditor editor = NtEditorWindowController.editorDelegate();
                if (editor != null) {
                    // hide/show tiny hover pallet
                    if (_hidden) {
                        editor.getHover().tinyPalletHide();
                    } else {
                        editor.getHover().tinyPalletShow();
                    }
                    editor.updateSharePallet(true);
                }
            }
        }

        public boolean isHidden() {
            return _hidden;
        }
        public int getHeight() {
            return _height;
        }
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        final ActionBarRootLayout root =
            (ActionBarRootLayout) inflater.inflate(R.layout.editor_actionbar, container, false);
        
        root.onHeightChangedListener.add(
            new ICmEventHandler<ActionBarRootLayout.HeightChangedEventArg>() {
                @Override
                public void invoke(ActionBarRootLayout.HeightChangedEventArg arg) {
                    // Posting moves the notification out of the size-change callback and runs it
                    // later from the view's message queue.
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            fireStatusChanged(isHidden());
                        }
                    });
                } 
            });
        
        return root;
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        fireStatusChanged(hidden);
    }
    
    /**
     * Failures in building the arg or in listeners are only logged, so they never propagate into
     * onHiddenChanged or the layout callback.
     */
    private void fireStatusChanged(boolean hidden) {
        try {
            onStatusChangedListener.fire(new StatusChangedEventArg(hidden));
        } catch (Exception ex) {
            CmLog.error(ex);
        }
    }
}
