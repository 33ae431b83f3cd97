/*
 * Builds a small floating panel of undo and redo buttons that pass their clicks to the editor's
 * command manager. Each button's enabled state is read once, when the view is created. Each click
 * looks up the manager again and does nothing if it is null.
 */
package com.zenvitec.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;

/** コマンドフローティング用ビュー
  */
public class CommandFloater extends Fragment {
    /**
     * Returns null when no editor window instance exists, so callers must check the result.
     */
    private NtCommandManager getCommandManager() {
        NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        return (null == editorWindow) ? null
                : editorWindow.getCommandManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate( R.layout.editor_floater, container, false );
        // cm is used below without a null check, so creating this view expects an editor window to
        // exist already.
        final NtCommandManager cm = getCommandManager();
        View button;
        button = root.findViewById(R.id.floater_undo);
        // Enabled state is read only here and is not refreshed while the panel stays on screen.
        button.setEnabled(cm.isCommandEnabled(NtCommand.CMD_UNDO));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up again at click time instead of reusing the manager from creation, so a
                // click after the editor window is gone is simply ignored.
                NtCommandManager cm = getCommandManager();
                if(null != cm)    cm.execCommand(NtCommand.CMD_UNDO, null);
            }
        });
        button = root.findViewById(R.id.floater_redo);
        button.setEnabled(cm.isCommandEnabled(NtCommand.CMD_REDO));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NtCommandManager cm = getCommandManager();
                if(null != cm)    cm.execCommand(NtCommand.CMD_REDO, null);
            }
        });
        return root;
    }
}
