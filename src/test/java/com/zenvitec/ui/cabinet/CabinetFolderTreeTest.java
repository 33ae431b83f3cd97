/*
 * Tests the cabinet's folder tree pane inside a minimal host activity that lays out the tree and
 * note-list fragments side by side. The host implements the callbacks those fragments call:
 * opening a folder shows it in the note list, and a folder change reinitializes the tree's
 * adapter. setUp initializes the document manager, settings and factories, then resets the static
 * current folder to the cabinet root, because that value is shared between tests. Folders and
 * notes are created through DmDocumentManager before the screen opens, so the tree reads them when
 * it loads.
 */
package com.zenvitec.ui.cabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.Screens;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The cabinet's folder tree pane: it lists the fixed folders and the tagged drive's folders, a tap
 * opens a folder's notes in the note list (held back while a sync holds the tag store), and the
 * current folder falls back to an existing one when its folder is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetFolderTreeTest {

    /** A cabinet screen with the tree and the note list, as MainActivity lays them out on a tablet. */
    public static class Cabinet extends Activity implements FolderTreeViewFragment.OnFolderClickListener,
            FolderTreeChangeEventListener, CabinetActivityInterface {
        /**
         * The last folder passed to onFolderOpened, so a test can check what the fragment opened
         * on its own.
         */
        CabinetTreeItem opened;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            FrameLayout tree = new FrameLayout(this);
            // tree() and notes() find the fragments by the same container ids they are added
            // under.
            tree.setId(R.id.folder_tree_view_fragmnet);
            FrameLayout notes = new FrameLayout(this);
            notes.setId(R.id.cabinet_node_view);
            root.addView(tree, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // A weight of 1 on zero width gives the note list all the width the tree leaves.
            root.addView(notes, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            setContentView(root);
            // commit() is asynchronous; open() idles the main looper so the fragments exist before
            // tree() or notes() are called.
            getFragmentManager().beginTransaction()
                    .add(R.id.folder_tree_view_fragmnet, new FolderTreeViewFragment())
                    .add(R.id.cabinet_node_view, new NoteListViewFragment())
                    .commit();
        }

        FolderTreeViewFragment tree() { return (FolderTreeViewFragment) getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet); }
        NoteListViewFragment notes() { return (NoteListViewFragment) getFragmentManager().findFragmentById(R.id.cabinet_node_view); }

        public void onFolderItemClick(CabinetTreeItem folder) { notes().update(folder, false); }
        /**
         * Records the folder, makes it current and only then fills the note list, so the list
         * shows the new current folder.
         */
        public void onFolderOpened(CabinetTreeItem folder) { opened = folder; FolderTreeViewFragment.setCurrentFolder(this, folder); onFolderItemClick(folder); }
        /**
         * Reinitializing the adapter makes the tree reread the folders from the store.
         */
        public void onFolderChanged() { ((TreeAdapter<?>) tree()._treeView.getAdapter()).reinitialize(); }
        public void reloadAllView() { onFolderChanged(); notes().reloadAllView(); }
        /**
         * The remaining interface callbacks are left empty; none of these tests checks them.
         */
        public void ShowContextMenu(ArrayList<UiMenuItem> items, MenuEventListener listener, Rect anchor) { }
        public void setDeletedNoteCount(int count) { }
        public void showNoteListSyncInfo(String uid, boolean force) { }
        public void hideNoteListSyncInfo(String uid) { }
        public void showNoteListSyncInfo(ArrayList<String> uids, boolean force) { }
        public void hideNoteListSyncInfo(ArrayList<String> uids) { }
        public void showSyncStatusView(String message) { }
        public void hideSyncStatusView() { }
        public void ShowThumbView(Rect anchorRect, String noteId, int pageIndex) { }
    }

    private DmDocumentManager dm;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // DfUtility gets an activity, then settings, the document manager and the factory maps are
        // set up before the first document or folder call.
        DfUtility.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        NtSystemSettings.initialize(context);
        DmDocumentManagerInitializer.doInitialize();
        NtFactoryMaps.registerUnitContainerExtenders();
        NtFactoryMaps.registerModelCreators();
        dm = DmDocumentManager.getInstance();
        // The current folder is static and would otherwise carry over from the previous test.
        FolderTreeViewFragment.setCurrentFolder(null, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
    }

    /** A top-level folder made as the cabinet's CreateFolder makes it: its tag, then the folder. */
    private CabinetTreeItem createFolder(String name) {
        // The tag must exist before the folder that is built from its tag list.
        dm.createTag(TdTagInfoBean.beanWithTagNameAndColor(name, 0L), true);
        dm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList(name))));
        // A new item built from the same tag list; the asserts compare it with the tree's items by
        // equality, not identity.
        return CabinetTreeItem.createFromTags(Arrays.asList(name));
    }

    private String newNote(CabinetTreeItem folder) {
        IDmDocumentEditor editor = dm.openNewDocument(folder.getTagsObject(), CmMimeType.MIMETYPE_MODEL_ATDOC);
        String docId = editor.getDocumentID();
        dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
        return docId;
    }

    private static Cabinet open() {
        // setup() runs create, start and resume; the idle lets the fragment commit and the tree's
        // first load finish.
        Cabinet cabinet = Robolectric.buildActivity(Cabinet.class).setup().get();
        ShadowLooper.idleMainLooper();
        return cabinet;
    }

    @SuppressWarnings("unchecked")
    private static TreeAdapter<CabinetTreeItem> adapter(Cabinet cabinet) {
        return (TreeAdapter<CabinetTreeItem>) cabinet.tree()._treeView.getAdapter();
    }

    private static View row(Cabinet cabinet, CabinetTreeItem folder) {
        // Resolves the row through the adapter position of the folder. A folder not in the tree
        // has position −1.
        return cabinet.tree()._treeView.getChildByIndex(adapter(cabinet).getPosition(folder));
    }

    private static String title(View row) {
        return ((TextView) row.findViewWithTag("FolderTreeViewFragment.titleText")).getText().toString();
    }

    /** The count the folder's badge shows. */
    private static int badge(Cabinet cabinet, CabinetTreeItem folder) {
        View icon = row(cabinet, folder).findViewWithTag("FolderTreeViewFragment.iconImage");
        // The badge count is read through reflection from the icon's private _noteCount field.
        return (Integer) ReflectionHelpers.getField(icon, "_noteCount");
    }

    @Test
    public void treeShowsTheFixedFoldersAndACreatedFolder() {
        CabinetTreeItem work = createFolder("Work");
        Cabinet cabinet = open();

        TreeAdapter<CabinetTreeItem> adapter = adapter(cabinet);
        // Expected order: all notes, the cabinet root, the created folder, templates, then the
        // recycle bin.
        assertEquals(Arrays.asList(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO, work,
                FolderTreeViewFragment.TEMPLATE_FOLDER_INFO, FolderTreeViewFragment.RECYCYLE_BIN_FOLDER_INFO),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2), adapter.getItem(3), adapter.getItem(4)));
        assertEquals(CmUtils.loadString(R.string.Cabinet_All), title(row(cabinet, FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO)));
        assertEquals("Work", title(row(cabinet, work)));
    }

    @Test
    public void tappingAFolderShowsItsNotes() {
        CabinetTreeItem work = createFolder("Projects");
        String inWork = newNote(work);
        String inRoot = newNote(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
        Cabinet cabinet = open();

        TreeView treeView = cabinet.tree()._treeView;
        int position = adapter(cabinet).getPosition(work);
        // The position is passed both as the item position and as its id.
        treeView.performItemClick(row(cabinet, work), position, position);
        ShadowLooper.idleMainLooper();

        assertEquals(work, FolderTreeViewFragment.getCurrentFolder());
        ArrayList<String> shown = new ArrayList<String>();
        // The grid's adapter items are NoteListViewFragment.Item; their ids are collected to check
        // which notes are listed.
        android.widget.Adapter list = ((NoteListGridView) cabinet.notes().getView().findViewById(R.id.cabinet_normal_view)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(((NoteListViewFragment.Item) list.getItem(i)).getDocId());
        }
        assertTrue(shown.contains(inWork));
        // A note in the root does not appear when the Projects folder is shown.
        assertFalse(shown.contains(inRoot));

        // while the tagged drive sync holds the tag store, a tap is held back with the app's message
        // and a reload reads no folder; the sync's end shows the folder it brought
        MainActivity.syncEventHandler_TaggedDriveStart(cabinet, null);
        CabinetTreeItem synced = createFolder("Synced");
        position = adapter(cabinet).getPosition(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
        treeView.performItemClick(row(cabinet, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO), position, position);
        cabinet.tree().reloadTree();
        ShadowLooper.idleMainLooper();
        // The held-back tap shows the sync message and leaves Projects current.
        assertEquals(CmUtils.loadString(R.string.Cabinet_Msg_Error_Sync_Stop), Screens.alertMessage());
        assertEquals(work, FolderTreeViewFragment.getCurrentFolder());
        // While the sync runs, the reload leaves the new folder out of the tree.
        assertEquals(-1, adapter(cabinet).getPosition(synced));
        MainActivity.syncEventHandler_TaggedDriveEnd(cabinet, null);
        ShadowLooper.idleMainLooper();
        // Greater than 0 because position 0 always holds the all-notes folder.
        assertTrue(adapter(cabinet).getPosition(synced) > 0);
    }

    @Test
    public void aRemovedCurrentFolderFallsBackToItsParent() {
        CabinetTreeItem gone = createFolder("Old");
        Cabinet cabinet = open();
        FolderTreeViewFragment.setCurrentFolder(cabinet, gone);
        // The folder is deleted while still current, so the current folder points at nothing.
        dm.deleteFolder(gone.getAbsPath());

        // Replaces the missing folder with the cabinet root and reports it through onFolderOpened,
        // which sets opened.
        FolderTreeViewFragment.correctCurrent(cabinet, cabinet);

        // assertSame checks that the shared root instance is used, not an equal copy.
        assertSame(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO, FolderTreeViewFragment.getCurrentFolder());
        assertSame(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO, cabinet.opened);
        // The fixed folders stay the same instances, which the note list compares with ==.
        FolderTreeViewFragment.setCurrentFolder(cabinet, CabinetTreeItem.createAsTemplateFolder());
        // Setting a freshly built template item still leaves the shared TEMPLATE_FOLDER_INFO
        // instance as current.
        assertSame(FolderTreeViewFragment.TEMPLATE_FOLDER_INFO, FolderTreeViewFragment.getCurrentFolder());
    }

    @Test
    public void aMovedNoteCountsInItsNewFolderAtOnce() {
        CabinetTreeItem from = createFolder("From");
        CabinetTreeItem to = createFolder("To");
        String docId = newNote(from);
        Cabinet cabinet = open();
        // The badge counts the one note created in From.
        assertEquals(1, badge(cabinet, from));

        // More > Move and a note dropped on the tree both put the note on the clipboard to move, then paste it
        NoteListViewFragment.moveNoteForContextmenu(Arrays.asList(docId), from.getAbsPath(), null);
        // Pasting into To performs the move and updates both badges without reopening the screen.
        MainActivity.pasteForContextmenu(cabinet, to, from, cabinet);
        ShadowLooper.idleMainLooper();

        assertEquals(0, badge(cabinet, from));
        assertEquals(1, badge(cabinet, to));
    }
}
