/*
 * Quick-edit editor that reports itself as read-only, so openStateFile restores the model
 * read-only.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;

public class NtDocumentEditorForReadonlyQuickEdit extends NtDocumentEditorForQuickEdit {

    public boolean isReadonlyQuickEdit() {
        return true;
    }

}
