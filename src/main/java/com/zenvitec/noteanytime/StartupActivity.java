/*
 * Launch screen that waits for background startup work to finish and then routes the launch intent
 * to the right screen. onCreate finishes at once if the license cache is invalid. It hands the
 * widget-config command off to the widget setup screen. Otherwise it starts NtStartup and shows
 * the progress layout. Each onResume registers five user-default change listeners and makes one
 * direct check; each listener calls startMainActivity, and onPause removes them. Once NtStartup
 * reports startup complete, startMainActivity drops those listeners and attaches the document
 * listeners once per process. It then opens the startup guide or dispatches the intent command to
 * the editor, note list or main screen.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.DmEventDispatcher;
import com.zenvitec.dm.fw.DmEventParam;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.util.ArrayList;

public class StartupActivity extends Activity {
	/**
	 * Key of the launch command extra; the CMD_ values select a branch in processIntentCommand,
	 * except CMD_WidgetConfig, which onCreate handles before any startup work.
	 */
	public static final String EXTRA_CMD = "LaunchCommand";
	public static final String CMD_EditNote = "EditNote";
	public static final String CMD_EditNote2 = "EditNote2";
	public static final String CMD_NewNote = "NewNote";
	public static final String CMD_Folder = "Folder";

    public static final String EXTRA_FOLDER_PATH = "folderPath";

    public static final String EXTRA_ENTITY_ID = "entityId";
    public static final String EXTRA_DOC_ID = "docId";
	public static final String CMD_WidgetConfig = "WidgetConfig";
    
    /**
     * Handler references are kept so clearUserDefaultsListener can remove the same instances; null
     * means not currently registered.
     */
    private ICmEventHandler<NtUserDefaults> _libraryHandler;
    private ICmEventHandler<NtUserDefaults> _sampleHandler;
    private ICmEventHandler<NtUserDefaults> _itemHandler;
    private ICmEventHandler<NtUserDefaults> _sheetHandler;
    private ICmEventHandler<NtUserDefaults> _bgImageHandler;
    
    /**
     * Static, so the document trash and update listeners are attached only once per process even
     * if this activity is created again.
     */
    static private boolean _initDmListener = false;
    
    /**
     * When a document is trashed, its "Open" shortcut is removed from the widget.
     */
    private static ICmEventHandler<DmEventParam> _trashListener = new ICmEventHandler<DmEventParam>() {

		@Override
		public void invoke(DmEventParam arg) {
			String docId = (String)arg.getParam("docId");
			ShortcutManager.removeShortcutFromWidget("Open", docId);
		}

    };
    
    /**
     * Metadata is read only for documents that have an "Open" shortcut in the widget, so the
     * shortcut title follows the document title.
     */
    private static ICmEventHandler<DmEventParam> _updateListener = new ICmEventHandler<DmEventParam>() {

		@Override
		public void invoke(DmEventParam arg) {
			String docId = (String)arg.getParam("docId");
			if (ShortcutManager.isInWidget("Open", docId)) {
				DmDocumentManager dm = DmDocumentManager.getInstance();
				DmDocumentMetaData meta = dm.getDocumentInfo(docId);
				ShortcutManager.updateOpenShortcutInWidget(docId, meta.getTitle());
			}
		}

    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With an invalid license cache the activity closes without initializing startup or
        // showing any layout.
        if ( ! LicenseChecker.isLicenseCacheValid( this ) ) {
            finish();
        } else if (CMD_WidgetConfig.equals((getIntent().getStringExtra(EXTRA_CMD)))) {
        	// Falls back to widget id 0 when the extra is missing, and passes the id on under the
        	// standard AppWidgetManager key.
        	int appWidgetId = getIntent().getIntExtra(ShortcutManager.EXTRA_APPWIDGET_ID, 0);
        	
        	Intent intent = new Intent(CmUtils.getApplicationContext(), AnytimeAppWidgetConfig.class);
        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivity(intent);
			finish();		
        } else {
        	// Startup runs from here; its completion is picked up by startMainActivity through the
        	// listeners registered in onResume.
        	NtStartup.initialize(this);

	        setContentView(R.layout.activity_startup);
	        
	        // Activity レジストリーへの登録
	        UiCurrentActivityManager.getInstance().registerActivity(this);
	
	        UiButtonHeader cancelBtn = (UiButtonHeader) findViewById(R.id.progressCancelButton);
	        cancelBtn.setTitle(R.string.Button_Cancel_J);
	        cancelBtn.setImageResource(R.drawable.control_button_header_blue);
        }
    }

    // サービス側からの通知を受け取る
    public void startMainActivity() {
        
        // サービスが起動していなければMainActivityを起動
        if( ! NtStartup.isNeedDisplayStartupActivity() ) {
        	// Reached only after startup is done; listeners are dropped first so later version
        	// changes do not route the launch a second time.
        	clearUserDefaultsListener();
        	initDmListener();
 
        	// The guide id is only peeked here; popStartupGuideDocID takes it inside the callback,
        	// after the last edited document has been closed.
        	String startupGuideDocID = NtStartup.peekStartupGuideDocID();
        	
            // NtStartupから起動時ガイドの開始の指示が出ていれば起動時ガイドを開始
        	if( startupGuideDocID != null) {
        		// The editor for the guide is started only after the previously edited document is
        		// closed, and this activity finishes afterwards.
        		NtEditorWindowController.closeLastEditingDocument(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent (StartupActivity.this, EditorActivity.class);
			            // 起動時ガイドのドキュメントを開く
			            intent.putExtra("command", "startGuide");
			            intent.putExtra("docid", NtStartup.popStartupGuideDocID());
			            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            StartupActivity.this.startActivity(intent);
			            finish();
					}
        			
        		});
        	} else {
	            // 起動インテントのコマンドを処理
	            processIntentCommand(getIntent());
        	}
        }
    }
    
	private void processIntentCommand(Intent launch) {
		// The progress UI is hidden before routing, so getInfoLabelText returns null from here on.
		findViewById(R.id.progressText).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressRing).setVisibility(View.INVISIBLE);
        
        String cmd = launch.getStringExtra(EXTRA_CMD);
        
        ShortcutManager.checkIntentForWidget(launch);

		String folderPath = launch.getStringExtra(EXTRA_FOLDER_PATH);
		// A folder path in the intent makes that folder current, but only if it still exists; this
		// happens before the command branches so the opened screen sees it.
		CabinetTreeItem folder = (folderPath != null) ? CabinetTreeItem.createFromAbsPath(folderPath) : null;
		if (FolderTreeViewFragment.existsFolder(folder)) {
			FolderTreeViewFragment.setCurrentFolder(this, folder);
		}
        // Explicit note commands take precedence over pending editor restore data; restore data is
        // checked only when none of them matched.
        if( CMD_EditNote.equals(cmd) ) {
        	String docId = launch.getStringExtra(EXTRA_DOC_ID);
        	Intent intent = createOpenDocIntent(docId, false);
            startActivity(intent);
            finish();
        } else if ( CMD_EditNote2.equals(cmd)) {
        	String docId = launch.getStringExtra(EXTRA_DOC_ID);
        	// Unlike EditNote, EditNote2 also selects the document's folder and honours its
        	// template flag.
        	FolderTreeViewFragment.setCurrentFolderForDocument(this, docId);    	
        	Intent intent = createOpenDocIntent(docId, true);
            startActivity(intent);
            finish();
        } else if ( CMD_NewNote.equals(cmd) ) {
        	String entityId = launch.getStringExtra(EXTRA_ENTITY_ID);
        	// The new note is copied from the library template identified by entityId.
        	createDocumentFromDocumentTemplate(entityId);
            finish();
        } else if (NtDocumentEditor.isExistRestoreData()) {
            if (CMD_Folder.equals(cmd)) {
                // A folder command with pending restore data discards the saved editor state and
                // finishes without launching a screen from here.
                EditorActivity.discardActivity(this);
            	finish();
            } else {
                Intent intent = new Intent(this, EditorActivity.class);
                intent.putExtra("command", "restore");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } else {
        	startCabinet(cmd);
        }        	
	}

	/**
	 * Example: followTemplateFlag false always yields "editNote"; true with a template document
	 * yields "copyFromTemplateAsNew" with giveTags set, so a new note is made instead of editing
	 * the template.
	 */
	private Intent createOpenDocIntent(String docId, boolean followTemplateFlag) {
		Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("docid", docId);
        boolean template = false;
        if (followTemplateFlag) {
            DmDocumentManager dm = DmDocumentManager.getInstance();
            // Metadata is fetched only when the template flag must be checked.
            DmDocumentMetaData metadata = dm.getDocumentInfo(docId);
            template= metadata.getTemplateFlg();
        }
        if(!template) {
	        intent.putExtra("command", "editNote");
        } else {
    		boolean giveTag = true;
	        intent.putExtra("command", "copyFromTemplateAsNew");
	        intent.putExtra("giveTags", giveTag);
        }
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
     * 起動中のアクティビティに新しいインテントが届いたときの処理
     * @param intent 起動意図
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // While startup is still running nothing happens here; startMainActivity later reads
        // getIntent(), which this method does not replace, so the new intent's command is not
        // processed.
        CmLog.debug("StartupActivity#onNewIntent() called");
        
        // 起動処理が終わっていれば、ここでコマンドを処理する
        if( ! NtStartup.isNeedDisplayStartupActivity() ) {
        	processIntentCommand(intent);
        }
    }

	private void startCabinet(String cmd) {
    	Intent intent=null;
    	// The folder command goes to the note list on phone-sized screens and to MainActivity on
    	// tablets; any other or missing command opens MainActivity.
    	if ( CMD_Folder.equals(cmd) ) {
    		// タブレットサイズ以外の場合だけNoteListViewへ行く	
    		if ( CmUtils.isTabletSize() ) {
            	intent = new Intent(this, MainActivity.class);	
    		} else {
    				intent = new Intent(this, NoteListViewActivity.class);
    		}
    	} else {
        	intent = new Intent(this, MainActivity.class);
    	}
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

        // 同期のチェックをし、必要なら同期を開始
        DmDCSyncManager.getInstance().checkAndRunAutoSync(this, true, SdDriveManager.getInstance().getCurrentDrive());
    }

    private void createDocumentFromDocumentTemplate(String entityId) {
        // entityId is both the "docid" extra and the key used to find the library template file.
        Intent intent = new Intent (this, EditorActivity.class);
        intent.putExtra("command", "copyFromTemplate");
        intent.putExtra("docid", entityId);

        LbLibrarySheetTemplateManager manager = LbLibrarySheetTemplateManager.getInstance();
        File file = manager.getLibrarySheetTemplateFile(entityId);
        intent.putExtra("contentsFile", file);
        
        DmDocumentManager docManager = DmDocumentManager.getInstance();
        // The new note receives the current folder's tags as plain strings.
        ArrayList<CharSequence> stringTags = getTagNameStringList(docManager.getCurrentFolder());
        intent.putCharSequenceArrayListExtra("tags", stringTags);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

    
    /**
     * Each element is cast to CharSequence, so a non-text element throws ClassCastException; an
     * empty list gives an empty result.
     */
    private static ArrayList<CharSequence> getTagNameStringList(ArrayList<Object> tags) {
        int tagsCount = tags.size();
        ArrayList<CharSequence> stringTags = new ArrayList<CharSequence>(tagsCount);
        for (int i=0; i<tagsCount; i++) {
            stringTags.add((CharSequence)tags.get(i));
        }
        return stringTags;
    }
    
    void registUserDefaultsListener() {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();

        // Each of the five version keys gets its own handler, and every handler just re-runs the
        // startup-complete check.
        _libraryHandler = new ICmEventHandler<NtUserDefaults>() {
			@Override
			public void invoke(NtUserDefaults arg) {
				startMainActivity();
			}
        	
        };
        userDefaults.addOnChangeListener("LibraryDocumentTemplateVersion", _libraryHandler);

        _sampleHandler = new ICmEventHandler<NtUserDefaults>() {
			@Override
			public void invoke(NtUserDefaults arg) {
				startMainActivity();
			}
        	
        };
        userDefaults.addOnChangeListener("SampleDocumentsVersion", _sampleHandler);

        _itemHandler = new ICmEventHandler<NtUserDefaults>() {
			@Override
			public void invoke(NtUserDefaults arg) {
				startMainActivity();
			}
        	
        };
        userDefaults.addOnChangeListener("LibraryItemVersion", _itemHandler);

        _sheetHandler = new ICmEventHandler<NtUserDefaults>() {
			@Override
			public void invoke(NtUserDefaults arg) {
				startMainActivity();
			}
        	
        };
        userDefaults.addOnChangeListener("LibraryTemplateVersion", _sheetHandler);

        _bgImageHandler = new ICmEventHandler<NtUserDefaults>() {
			@Override
			public void invoke(NtUserDefaults arg) {
				startMainActivity();
			}
        	
        };
        userDefaults.addOnChangeListener("LibraryBgImageVersion", _bgImageHandler);

        // onResume時にすでにダウンロード済みの場合があるので呼び出しておく
        startMainActivity();
    }
    
    void clearUserDefaultsListener() {
        NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        // Each handler is removed only if set and then nulled, so the repeated calls from onPause
        // and startMainActivity do no extra work.
        if (_libraryHandler != null) {
	        userDefaults.removeOnChangeListener("LibraryDocumentTemplateVersion", _libraryHandler);
	        _libraryHandler = null;
        }
        if (_sampleHandler != null) {
	        userDefaults.removeOnChangeListener("SampleDocumentsVersion", _sampleHandler);
	        _sampleHandler = null;
        }
        if (_itemHandler != null) {
	        userDefaults.removeOnChangeListener("LibraryItemVersion", _itemHandler);
	        _itemHandler = null;
        }
        if (_sheetHandler != null) {
	        userDefaults.removeOnChangeListener("LibraryTemplateVersion", _sheetHandler);
	        _sheetHandler = null;
        }
        if (_bgImageHandler != null) {
	        userDefaults.removeOnChangeListener("LibraryBgImageVersion", _bgImageHandler);
	        _bgImageHandler = null;
        }
    }
    
    @Override
    protected void onSaveInstanceState ( Bundle outState ) {

        super.onSaveInstanceState( outState );
        // The pending sample-download message is cancelled whenever state is saved.
        NtStartup.cancelSampleDownloadMessage();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Activityレジストリーへの登録
    	UiCurrentActivityManager.getInstance().registerActivity(this);
    	
    	registUserDefaultsListener();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Dialogs are dismissed only when the activity is actually finishing, not on a temporary
    	// pause.
    	if( isFinishing() ) {
    		UiDialog.dismissAllDialogs();
    	}

    	// アクティビティレジストリーからの削除
    	UiCurrentActivityManager.getInstance().unregisterActivity(this);
    	
    	// While paused, startup completion is not acted on; onResume re-registers the listeners
    	// and checks again at once.
    	clearUserDefaultsListener();
    }
    
    private void initDmListener() {
    	// The process-wide flag is set before the listeners are added, so the listeners are added
    	// at most once.
    	if(_initDmListener == false) {
    		_initDmListener = true;
        	DmEventDispatcher dispatcher = DmEventDispatcher.getInstance();
        	dispatcher.getListener("MMJDM_EVENT_DOCUMENT_TRASHED").add(_trashListener);
        	dispatcher.getListener("MMJDM_EVENT_DOCUMENT_UPDATED").add(_updateListener);
    	}
    }
    
    // Info Label テキスト設定・表示
    void showInfoLabelText(String inText){
        // The progress ring is shown only when the label itself is found.
        TextView label = (TextView) findViewById(R.id.progressText);
        if (label != null) {
            label.setText(inText);
            label.setVisibility( View.VISIBLE );
            View imageView = findViewById(R.id.progressRing);
            if (imageView != null) {
            	imageView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void showInfoLabelTextOnMainThread(final String inText){
    	try {
    		// Posted to the UI thread so that startup code on other threads can update the label;
    		// any failure is logged and swallowed.
    		CmTaskManager.getInstance().runOnUIThread(new Runnable() {

				@Override
				public void run() {
					showInfoLabelText(inText);					
				}
    			
    		});
    	} catch (Exception e) {
    		CmLog.error(e, "StartupActivity:showInfoLabelTextOnMainThread error.");
    	}
    }
    
    public String getInfoLabelText() {
        TextView label = (TextView) findViewById(R.id.progressText);
        if (label != null) {
        	// Returns null when the label is missing or hidden, for example after
        	// processIntentCommand has hidden it.
        	if (label.getVisibility() == View.VISIBLE) {
        		return label.getText().toString();
        	}
        }
        return null;
    }
}
