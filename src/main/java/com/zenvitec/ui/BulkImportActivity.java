/*
 * Runs a bulk import or export of notes on a background task and shows its progress in this
 * screen. The static doImport and doExport methods each ask the user for a folder, then start this
 * activity with intent extras. onCreate reads those extras and builds mSource: document IDs for
 * export, or .atdoc/.atshare files for import. It then hands the work to CmTaskManager. The worker
 * loop updates the progress bars and the report text through UI-thread posts, and checks mCancel
 * between items. The back key sets mCancel. done() shows the return button once the loop ends.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.td.TdUtils;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.io.File;
import java.io.FileFilter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BulkImportActivity extends Activity {
	public static final String	KEY_IS_EXPORT = "isExport";
	public static final String	KEY_SOURCE_ID = "source";
	public static final String	KEY_DESTINATION_ID = "destination";
	public static final String	KEY_DRIVE_ID = "drive";
	public static final String	KEY_DOC_IDS = "docids";
	/**
	 * The same extensions are passed to every folder-selection dialog started from this class, and
	 * AtdocFilter accepts the same two.
	 */
	private static final String[]	_export_extensions = { ".atdoc",  ".atshare" };
	
	/*===========================================================================
	 * instance variables
	 *===========================================================================
	 */
	private boolean			mDone = false;
	/**
	 * Chooses both the worker method and the wording of every message. It stays false if onCreate
	 * fails before reading the extras.
	 */
	private boolean			mIsExport;
	/**
	 * Written on the UI thread by the back-key dialog and read by the worker loops between items,
	 * so cancelling takes effect only after the current item finishes.
	 */
	private boolean			mCancel = false;
	private ProgressBar		mEachBar, mTotalBar;
	private TextView		mEachMessage, mTotalMessage;
	private UiButton		mBack;
	private TextView		mReports;
	private ScrollView		mScroller;
	/**
	 * Holds String document IDs when exporting and File objects when importing; the loops cast
	 * each element according to mIsExport.
	 */
	private ArrayList<Object>	mSource;
	/**
	 * For export, the output directory path; for import, the destination cabinet path, which
	 * importAtdocs uses to look up tag names.
	 */
	private String					mDestId;
	private String          mDriveId;
	/**
	 * Counts items actually processed, whether they succeeded or failed, so the cancel messages
	 * can tell if anything was left undone.
	 */
	private int				mDealt = 0;

    /*===========================================================================
     * UI Methods
     *===========================================================================
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires up the views, then starts the job only for a fresh ACTION_VIEW launch; a recreated
        // activity does not restart the work.
        super.onCreate(savedInstanceState);

		// Initialised before the activity is registered and before any note or document manager is
		// used.
		NtStartup.initialize(this);

		/* register activity */
		UiCurrentActivityManager.getInstance().registerActivity(this);
		
		/* ready view */
        setContentView(R.layout.activity_bulk_import);
        mEachBar = (ProgressBar) findViewById(R.id.progress_bar_each);
        mTotalBar = (ProgressBar) findViewById(R.id.progress_bar_total);
        mEachMessage = (TextView) findViewById(R.id.each_text);
        mTotalMessage = (TextView) findViewById(R.id.total_text);
        mReports = (TextView) findViewById(R.id.report_view);
        mScroller = (ScrollView) findViewById(R.id.report_scroller);
        mBack = (UiButton) findViewById(R.id.button_return);
        mBack.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				finish();
			}
        });
     
        /* retrieve parameter */
        try{
            // With saved state present, the earlier job is not resumed; done() is called at once
            // so the return button appears.
            if (savedInstanceState == null ) {
	       		Intent intent = getIntent();
	    		// Only ACTION_VIEW starts a job. Every launcher in this class sets that action.
	    		if (intent.getAction().equals(Intent.ACTION_VIEW)) {
	    			Bundle extras = intent.getExtras();
	    			mIsExport = extras.getBoolean(KEY_IS_EXPORT);
	    			mDestId = extras.getString(KEY_DESTINATION_ID);
	    			String srcId = extras.getString(KEY_SOURCE_ID);
	    			mDriveId = extras.getString(KEY_DRIVE_ID);
	    			ArrayList<String> docIDs = extras.getStringArrayList(KEY_DOC_IDS);
	    			
	    			mSource = new ArrayList<>();
	    			// An explicit ID list takes precedence over the source path. For example,
	    			// doExport with docIDs sets no KEY_SOURCE_ID, and the folder branches are
	    			// never reached.
	    			if (docIDs != null) {
	    				mSource.addAll(docIDs);
	    			}
	    			else if (mIsExport) {
	    				listNotesInFolder(mDriveId,srcId,mSource);
	    			}
	    			else {
		    			listAtdocsInDirectory(new File(srcId),mSource);
	    			}
	    			// The source list is built on the UI thread before this call; only the import
	    			// or export itself runs in the background.
	    			CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
						@Override
						public void run() {
							
							// The wait screen is suppressed for the whole run because this
							// activity shows its own progress. The finally block restores it even
							// after an error.
							CmTaskManager.getInstance().suppressWaitScreen(true);


							try {
								if (mIsExport) {
									exportFiles();
								}
								else {
									importAtdocs();
								}
							}
							catch (Exception e) {
								CmLog.error(e,"bulk import/export error." );
							}
							finally {
								CmTaskManager.getInstance().suppressWaitScreen(false);

								// Always reached, so the return button appears and the final
								// cancel text is set whether the run finished, was cancelled or
								// threw.
								done();
							}
						}
	    			});
	    		}
            }
            else {
            	done();
            }
        } catch (Exception e) {
        	// Any failure while reading extras or listing the source lands here, before a
        	// background task is queued.
        	mReports.setText(getResources().getText(mIsExport ? R.string.Msg_ExportError : R.string.Msg_ImportNoteError) );
        	done();
        }
    }
    /*===========================================================================
     * import
     *===========================================================================
     */
    private static class AtdocFilter implements FileFilter { 
		/**
		 * Directories are accepted so listAtdocsInDirectory can descend into them; plain files
		 * must end in one of the two note extensions.
		 */
		@Override
		public boolean accept(File pathName) {
			return pathName.isDirectory() || pathName.getName().endsWith(".atdoc") || pathName.getName().endsWith(".atshare");
		}
		
	}; 
	/**
	 * Depth-first and recursive. Files are appended in the order listFiles returns them, and a
	 * subdirectory's files are inserted where that directory appears.
	 */
	private void listAtdocsInDirectory(File dir, ArrayList<Object> result) {
		File files[] = dir.listFiles(mAtdocFilter);
		for (int i = 0, ci = files.length; i < ci; i++) {
			if (files[i].isDirectory()) {
				listAtdocsInDirectory(files[i],result);
			}
			else {
				result.add(files[i]);
			}
		}
	}
	/**
	 * Shared by every recursive call of listAtdocsInDirectory.
	 */
	final AtdocFilter mAtdocFilter = new AtdocFilter();
	/**
	 * Imports each file in mSource in turn and adds one result line per file to the report.
	 */
	private void importAtdocs() {
		DmDocumentManager.getInstance();
		// Tags are resolved once from the destination path and applied to every imported note.
		ArrayList<Object> tags = TdUtils.getTagNameList(mDestId);
		StringBuffer  sb = new StringBuffer();

		mTotalBar.setProgress(0);

		// The cancel check is part of the loop condition, so the loop stops before the next file
		// and no further lines are reported.
		for (int i = 0, ci = mSource.size(); i < ci && !mCancel; i++) {
			updateTotalText(i+1,ci);
			File file = (File)mSource.get(i);
			String docId = null;
			try {
				mEachBar.setProgress(0);
				updateEachText(file.getName());
				// Per-file progress arrives through mProgressUI, which drives mEachBar while the
				// import runs.
				docId = NtDocument.importHayabusaDoc(file,mProgressUI, tags,null,false);
				// A null ID is treated like an exception, so it is reported as Failed.
				if (docId == null) {
					throw new CmException("no docid");
				}
				sb.append(getResources().getString(R.string.Msg_Succeeded));
				mEachBar.setProgress(100);
			}
			catch (Exception e) {
				sb.append(getResources().getString(R.string.Msg_Failed));
			}
			mDealt++;
			// Rounds the share of files done. For example, with 3 files the bar goes 33, 67, then
			// 100.
			mTotalBar.setProgress(Math.round((float)100*(i+1)/ci));
			sb.append(" ");
			sb.append(file.getName());
			sb.append("\n");
			// The report holds the whole log so far, so each call replaces the text view's
			// contents with every line written up to now.
			report(sb.toString());
		}
	}

	/**
	 * Adds the document IDs of the folder itself first and then recurses into each child, so
	 * parent notes come before those of subfolders.
	 */
	private void listNotesInFolder(String driveId, String absPath, ArrayList<Object> result) throws Exception {
		CabinetTreeItem item = CabinetTreeItem.createFromAbsPath(absPath, driveId);
		result.addAll(CabinetUtils.getDocumentIDs(item, null));

		List<CabinetTreeItem> subFolders = item.getChildren();
		for (CabinetTreeItem subFolder : subFolders) {
			listNotesInFolder(driveId, subFolder.getAbsPath(), result);
		}

	}

	/**
	 * Writes one open editor to a uniquely named file in outDir. Any failure surfaces as an
	 * exception, which the caller reports as Failed.
	 */
	private void exportSingleFile (NtDocumentEditorForQuickEdit editor, String title, File outDir) throws Exception {
		try {
			boolean isCollabo = editor.isCollabo();
			// Turns the title into a form usable as a file name before a unique name is chosen, so
			// an existing export is not overwritten.
			title = NtDocument.getDocumentTitleForFileName(title);

			String ext = isCollabo ? ".atshare" : ".atdoc";
			// Collaborative documents get .atshare; all others get .atdoc.
			File outFile = CmUtils.getUniqueFilename(outDir, title, ext);

			/* password */
			PBE pbe = null;
			String hashedPwd = editor.getHashedPassword();
			// A protected note needs the user's password before export. A dismissed prompt becomes
			// a cancel error carrying its own error code.
			if (hashedPwd != null) {
				/* password authentication */
				pbe = UiPasswordDialog.checkPassword(hashedPwd);
				if (pbe == null) {
					throw new CmException("BX0001", "authentication is canceled.",NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
				}
			}

			/* build export option */
			HashMap<String, Object> exportOption = new HashMap<>();
			// The attachment tickets collected from the root model travel to the exporter through
			// the option map under "attachmentTickets".
			HashSet<String> tickets = NtDocument.attachmentTicketsForExportingAsHayabusadoc(editor.getModelManager().getRootModel(), true, null, true, null);
			exportOption.put("attachmentTickets", tickets);

			/* export */
			if (!NtDocument.exportAsHayabusadoc(exportOption, editor.getModelManager(),true,outFile, null, null, pbe, mProgressUI, isCollabo, true)){
				throw new CmException("BX0002", "export error");
			}
		}
		finally {
			// The editor is disposed whether the export succeeded or threw, so callers must not
			// reuse it after this call.
			editor.dispose();
		}
	}

	private void exportFiles() {
		// An empty or missing drive ID means the notes come from the local document manager;
		// otherwise they come from that drive.
		if (mDriveId == null || mDriveId.isEmpty()) {
			dmExportFiles();
		}
		else {
			sdExportFiles();
		}
	}

	/**
	 * Exports locally stored notes. It skips .atshare documents and warns about them once at the
	 * end.
	 */
	private void dmExportFiles() {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		StringBuffer  sb = new StringBuffer();
		File outDir = new File(mDestId);
		boolean bShareFile = false;

		mTotalBar.setProgress(0);
		// Returning on cancel also skips the closing .atshare alert.
		for (int i = 0, ci = mSource.size(); i < ci; i++) {
			if (mCancel) {
				return;
			}
			String docId = (String)mSource.get(i);

			DmDocumentMetaData info = dm.getDocumentInfo(docId);
			String mimetype = info.getMimeType();
			// Shared notes are not exported and get no report line. They are not counted in mDealt
			// and do not move the progress bars.
			if ( mimetype.equals("application/vnd.zenvitec.model.atshare")){
//				ATSHAREは書き出さないようにする
				bShareFile = true;	//	共有されていることを記憶しておく
			}else{

				// The total counter uses the position in mSource, so skipped shared notes leave
				// gaps. For example, skipping item 2 shows 1/3 and then 3/3.
				updateTotalText(i+1,ci);

				boolean result = true;
				String title = null;

				try {
					mEachBar.setProgress(0);

					NtDocumentEditorForQuickEdit editor = (NtDocumentEditorForQuickEdit)dm.openEditorForQuickEdit(docId);
					title = (String)editor.metaDataForKey("title");
					updateEachText(title);

					exportSingleFile(editor, title, outDir);

					mEachBar.setProgress(100);
				}
				catch (Exception e) {
					// Any failure, including a cancelled password prompt, only marks this note as
					// Failed; the loop goes on with the next one.
					result = false;
				}

				mTotalBar.setProgress(Math.round((float)100*(i+1)/ci));
				mDealt++;

				sb.append(getResources().getString(result ? R.string.Msg_Succeeded : R.string.Msg_Failed));
				sb.append(" ");
				// A note whose editor never opened has no title and is reported as "?".
				if (title == null) title = "?";
				sb.append(title);
				sb.append("\n");
				report(sb.toString());
			}
		}
//		ATSHAREは書き出さないようにする
		if (bShareFile == true){
			// Shown once, however many shared notes were skipped.
			String message = CmUtils.getApplicationContext().getResources().getString(R.string.CabinetExportFolderNoteList_Share_Failed);
			CabinetUtils.showCabinetAlertDialog(this, message);

		}
	}



	/**
	 * Drive-backed version of dmExportFiles. Each note's contents are fetched through the drive
	 * document manager and exported from the local contents file.
	 */
	private void sdExportFiles() {
		final SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(mDriveId);
		StringBuffer sb = new StringBuffer();
		File outDir = new File(mDestId);
		mTotalBar.setProgress(0);

		// The loop runs directly on the caller's background task, so the caller's finally calls
		// done() only after the loop ends.
		new Runnable(){

			@Override
			public void run() {

				// Mutable holders let the anonymous callbacks report back to the loop, which can
				// only capture final locals.
				final MutableBoolean containsShareFile = new MutableBoolean(false);
				final MutableBoolean isFailure = new MutableBoolean(false);

				for (int i = 0, ci = mSource.size(); i < ci; i++) {
					if (mCancel) {
						return;
					}
					final String docId = (String)mSource.get(i);
					final int count = i;
					// The success block does the per-note export. Its result is reported the same
					// way as in dmExportFiles.
					sd.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
						@Override
						public Void call() throws Exception {

							SdDocumentMetaDataBean docInfo;
							docInfo = sd.getDocumentInfo(docId);
							String mimeType = docInfo.getContentsMimeType();

							// As in the local export, shared notes are skipped silently and only
							// remembered for the closing alert.
							if (mimeType.equals("application/vnd.zenvitec.model.atshare")){
								//	 ATSHAREは書き出さないようにする
								containsShareFile.setValue(true);	//	共有されていることを記憶しておく
								return null;
							}
							// count is a final copy of i, so the callback shows the position of
							// this note and not a later loop value.
							updateTotalText(count + 1, ci);
							boolean result = true;
							String title = null;
							try {
								mEachBar.setProgress(0);
								final File contentsFile = new File(sd.contentsPathWithDocId(docId));
								NtDocumentEditorForQuickEdit editor = (NtDocumentEditorForQuickEdit)DmDocumentManager.getInstance().newDocumentEditorForQuickEdit();
								editor.openStateFile(docId, contentsFile);
								title = (String)editor.metaDataForKey("title");
								updateEachText(title);
								exportSingleFile(editor, title, outDir);
								mEachBar.setProgress(100);
							}
							catch (Exception e) {
								result = false;
							}

							// Uses the same rounding as the local export. For example, count 1 of
							// 4 gives 50.
							mTotalBar.setProgress(Math.round((float)100*(count+1)/ci));
							mDealt++;

							sb.append(getResources().getString(result ? R.string.Msg_Succeeded : R.string.Msg_Failed));
							sb.append(" ");
							if (title == null) title = "?";
							sb.append(title);
							sb.append("\n");
							report(sb.toString());
							return null;
						}
					},new SdFailureBlock() {
						@Override
						public Void call() throws Exception {
							isFailure.setValue(true);
							return null;
						}
					});
					// Stops the whole export after the first failed fetch. This only takes effect
					// if the failure block has already run by the time getDocumentContents
					// returns.
					if (isFailure.getValue()){
						break;
					}
				}

				//		ATSHAREは書き出さないようにする
				if (containsShareFile.getValue() == true){
					// As in the local export, returning on cancel skips this alert.
					String message = CmUtils.getApplicationContext().getResources().getString(R.string.CabinetExportFolderNoteList_Share_Failed);
					CabinetUtils.showCabinetAlertDialog(BulkImportActivity.this, message);

				}
			}
		}.run();

	}

	/*===========================================================================
	 * utilities for GUI
	 *===========================================================================
	 */
    private INtProgressUI 	mProgressUI = new INtProgressUI () {

		// Looks up the progress_text view on each post instead of caching it. The text is applied
		// on the UI thread because callers may run in the background.
		@Override
		public void setProgressText(String text) {
			final String pass = text;
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable () {
				@Override
				public void run() {
					TextView feed = (TextView) findViewById(R.id.progress_text); 
					feed.setText(pass);
				}
			});
		}

		@Override
		public void progress(float progress) {
			final float pass = progress;
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable (){
				@Override
				public void run() {
					// Maps a 0–1 fraction to a whole percent, rounding down. For example, 0.456
					// becomes 45.
					mEachBar.setProgress((int)Math.floor(pass * 100));
				}
			});
		}

		// Belongs to the progress callback, not the activity; the activity's own finish() further
		// down is unaffected.
		@Override
		public void finish() {
			// nop
		}
    	
    };
	/**
	 * Sets the text directly when already on the UI thread; otherwise it posts the change.
	 */
	void updateEachTextSub(final String s) {
		CmTaskManager tm= CmTaskManager.getInstance();
		if (tm.isUIThread()) {
			mEachMessage.setText(s);
		}
		else {
			tm.safeRunOnUIThread(new Runnable () {
				@Override
				public void run() {
					mEachMessage.setText(s);
				}
			});
		}
	}
	void updateEachText(String title){
		updateEachTextSub(getResources().getString(mIsExport ? R.string.Msg_Exporting : R.string.Msg_Importing)+"  " + title);
	}
	void updateEachTextCancelling() {
		// The Cancelling text is shown only if items remain. If the last item is already done, the
		// message line is left as it is.
		if (mDealt < mSource.size()) {
			updateEachTextSub(getResources().getString(R.string.Msg_Cancelling));
		}
	}
	void updateEachTextDone() {
		// The Cancelled text appears only when a cancel actually cut the run short; otherwise the
		// line is cleared.
		updateEachTextSub( (mCancel && mDealt < mSource.size()) ? getResources().getString(R.string.Msg_Cancelled) : "");
	}
	void updateTotalText(int progress, int total) {
        // The number format follows the device locale, so large counts may be grouped. For
        // example, 1234 of 2000 becomes "1,234/2,000" in an English locale.
        NumberFormat nf = NumberFormat.getNumberInstance();
		String s = getResources().getString(R.string.Cabinet_Note)+ "  "+nf.format(progress)+"/"+nf.format(total);
		CmTaskManager tm= CmTaskManager.getInstance();
		if (tm.isUIThread()) {
			mTotalMessage.setText(s);
		}
		else {
			tm.safeRunOnUIThread(new Runnable () {
				@Override
				public void run() {
					mTotalMessage.setText(s);
				}
			});
		}
	}
	void report(final String msg) {
		CmTaskManager tm= CmTaskManager.getInstance();
		// Only the posted branch scrolls to the bottom; a call made on the UI thread just replaces
		// the text.
		if (tm.isUIThread()) {
			mReports.setText(msg);
		}
		else {
			tm.safeRunOnUIThread(new Runnable () {
				@Override
				public void run() {
					mReports.setText(msg);
					int hc = mReports.getHeight();
					int ht = mScroller.getHeight();
					// Scrolls to the last line. For example, text 800 high in a 500-high scroller
					// gives scrollY 300, and shorter text gives 0.
					int i = hc < ht ? 0 : hc - ht;
					mScroller.setScrollY(i);
				}
			});
		}
	}
	void done() {
		CmTaskManager tm= CmTaskManager.getInstance();
		// Set before the UI work is posted, so the back key stops being intercepted as soon as the
		// worker ends.
		mDone = true;
		if (tm.isUIThread()) {
			mBack.setVisibility(View.VISIBLE);
			updateEachTextDone();
		}
		else {
			tm.safeRunOnUIThread(new Runnable () {
				@Override
				public void run() {
					mBack.setVisibility(View.VISIBLE);
					updateEachTextDone();
				}
			});
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// While the job runs, the back key is consumed so the activity cannot be left
				// mid-run; the dialog is the only way to stop it.
				if (!mDone) {
					// After the user confirms a cancel, further back presses are swallowed without
					// asking again until done() runs.
					if (!mCancel) {
						CmUtils.yesNoDialog(mIsExport ? R.string.Query_CancelExport  : R.string.Query_CancelImport, mIsExport ? R.string.Menu_ExportNote : R.string.Menu_ImportNote, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									mCancel = true;
									updateEachTextCancelling(); 
								}
							}
						}, false);
					}
					return true;
				}
			}
		}
		// After done(), back falls through to the default handling, which leaves the activity and
		// so calls finish().
		return super.dispatchKeyEvent(event);
	}

	/*===========================================================================
	 * class methods
	 *===========================================================================
	 */
	public static void doExport(final Activity callerActivity, final CabinetTreeItem source) {
		try {
	        // Starts the folder picker in the last directory used for notes.
	        // MainActivity.ensureInitialFileDirExist supplies the base when none is saved.
	        String path = NtUserDefaults.getInstance().getStringValue("LastAtdocDir", null);
	        File baseDir = MainActivity.ensureInitialFileDirExist(path== null ? null : new File(path));
			UiFileSelectDialog.selectDirectory(baseDir, true, _export_extensions, true, R.string.Title_Export_Notes_SelectFolder, callerActivity.getFragmentManager(),
					new UiFileSelectDialog.IFileSelectionResult() {
				@Override
				public void fileSelected(File file, File baseDir) {
					/* start bulk export with the selected folder */
					if (file!= null) {
						// The chosen folder is remembered before launch, so the next import or
						// export starts there.
						NtUserDefaults.getInstance().setValue("LastAtdocDir", file.getPath());

						Intent intent = new Intent(callerActivity,BulkImportActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra(KEY_IS_EXPORT, true);
						// Only a source path is passed, without document IDs, so onCreate collects
						// the notes recursively from this cabinet folder.
						intent.putExtra(KEY_SOURCE_ID, source.getAbsPath());
						intent.putExtra(KEY_DESTINATION_ID, file.getPath());
						intent.putExtra(KEY_DRIVE_ID, source.getDriveId());
						callerActivity.startActivity(intent);
					}
				}
			});
		}
		catch (Exception e) {
			CmLog.error(e); 
			CmUtils.confirmDialog(R.string.Msg_ExportError, R.string.Menu_ExportNote, null);
		}
    }
	public static void doExport(final Activity callerActivity, final ArrayList<String> docIDs, final String driveId) {
		try {
	        String path = NtUserDefaults.getInstance().getStringValue("LastAtdocDir", null);
	        File baseDir = MainActivity.ensureInitialFileDirExist(path== null ? null : new File(path));
			UiFileSelectDialog.selectDirectory(baseDir, true, _export_extensions, true, R.string.Title_Export_Notes_SelectFolder, callerActivity.getFragmentManager(),
					new UiFileSelectDialog.IFileSelectionResult() {
				@Override
				public void fileSelected(File file, File baseDir) {
					/* start bulk export with the selected folder */
					if (file!= null) {
						NtUserDefaults.getInstance().setValue("LastAtdocDir", file.getPath());

						Intent intent = new Intent(callerActivity,BulkImportActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.putExtra(BulkImportActivity.KEY_IS_EXPORT, true);
						// The explicit ID list makes onCreate skip the folder walk, and no source
						// ID is set.
						intent.putStringArrayListExtra(BulkImportActivity.KEY_DOC_IDS, docIDs);
						intent.putExtra(BulkImportActivity.KEY_DESTINATION_ID, file.getPath());
						intent.putExtra(BulkImportActivity.KEY_DRIVE_ID, driveId);
						callerActivity.startActivity(intent);
					}
				}
			});
		}
		catch (Exception e) {
			CmLog.error(e); 
			CmUtils.confirmDialog(R.string.Msg_ExportError, R.string.Menu_ExportNote, null);
		}
	}

		public static void doImport(final Activity callerActivity, final CabinetTreeItem destination) {
		  	   
			// While the tag database is locked, an alert is shown instead of the folder picker, so
			// no import starts.
			if (MainActivity.getTagDBLockedFlg()) {
				CabinetUtils.showCabinetAlertDialog(callerActivity, callerActivity.getResources().getString(R.string.Cabinet_Msg_Error_Sync_Stop));
			} else {
                try {
                    String path = NtUserDefaults.getInstance().getStringValue("LastAtdocDir", null);
                    File baseDir = MainActivity.ensureInitialFileDirExist(path == null ? null : new File(path));

									    UiFileSelectDialog.selectDirectory(
											  baseDir, true, _export_extensions, false,
									       R.string.Title_Import_Notes_SelectFolder, 
										   callerActivity.getFragmentManager(),
									        new UiFileSelectDialog.IFileSelectionResult() {
														
											    @Override
												public void fileSelected(File file, File baseDir) {
														
													if (file!= null) {
														NtUserDefaults.getInstance().setValue("LastAtdocDir", file.getPath());

														Intent intent = new Intent(callerActivity,BulkImportActivity.class);
														intent.setAction(Intent.ACTION_VIEW);
														intent.putExtra(KEY_IS_EXPORT, false);
														intent.putExtra(KEY_SOURCE_ID, file.getPath());
														// The destination cabinet path becomes mDestId, from
														// which importAtdocs reads the tags for each
														// imported note.
														intent.putExtra(KEY_DESTINATION_ID,destination.getAbsPath());
														intent.putExtra(KEY_DRIVE_ID,destination.getDriveId());
														callerActivity.startActivity(intent);
													}
												}

											 });
					
                } catch (Exception e) {
  				  CmLog.error(e); 
				  CmUtils.confirmDialog(R.string.Msg_ImportNoteError, R.string.Menu_ImportNote, null);
				  }
			}

		}
	/*===========================================================================
	 * Lifecycle methods
	 *===========================================================================
	 */
	/**
	  * Android Lifecycle method. 
	  * 
	  *<p>This method means that this activity is going to restart, pause or stop.
	  *See {@link android.app.Activity}, API Document.</p>
	  */
	 @Override
	 protected void onPause() {
		 super.onPause();
		 // Dialogs are dismissed only when the activity is really going away, not on every pause.
		 if (isFinishing()) {
			 /* dismiss dialogs */
			 UiDialog.dismissAllDialogs();
		 }
		 /* unregister activity */
		 UiCurrentActivityManager.getInstance().unregisterActivity(this);
	 }
	/**
	  * Android Lifecycle method. 
	  *
	  *<p>This method means that this activity is going to run.
	  *See {@link android.app.Activity}, API Document.</p>
	  */
	 @Override
	 protected void onResume() {
		 // Registration here pairs with the unregister in onPause, so the activity is registered
		 // whenever it is in the foreground.
		 super.onResume();
		 /* register-activity */
		 UiCurrentActivityManager.getInstance().registerActivity(this);
	 }
	
	@Override
	public void finish() {
		// The note list is notified on every finish, whether through the return button or the back
		// key, so any imported notes appear there.
		super.finish();

		/* notifies to note list that updated */
		NoteListObserver.getInstance().notifyRequest(null);
	}
}
