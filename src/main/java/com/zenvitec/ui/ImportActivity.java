/*
 * Imports a document handed over by another app as a new note. onCreate starts the work, after the
 * editor has saved and closed its note when closeDocument is set, and runs importContent on a
 * background thread, which dispatches on the MIME type to importNote, importPdf or
 * importOfficeFile. Those may wait on dialogs from that thread and report through mProgressUI,
 * showError, finishOnUIThread or imported, each of which posts to the UI thread. showError and
 * finishOnUIThread end a failed or cancelled import; imported refreshes the note list and may open
 * the new note in the editor.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtPDFImportOptions;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.dialog.PDFImportOption;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 外部から渡された文書(VIEW / SEND)を新規ノートとして取り込む。
 * zipped XML (atdoc / atshare, 種類不明のものも試す) はそのまま、PDFは取り込みオプションを聞いてから
 * ノートにし、Office文書はGoogle Driveでの変換に回す。パスワード付きノートは取り込み中にパスワードを聞く。
 * extra "closeDocument" がtrueなら、編集中のノートを保存して閉じてから取り込み、取り込んだノートを開く。
 * falseならノート一覧に加えるだけで元の画面に戻る。
 */
public class ImportActivity extends Activity {
	private static final String KEY_CLOSE_DOCUMENT = "closeDocument";

	/**
	 * Longer side of the PDF thumbnail in pixels.
	 */
	private static final int THUMBNAIL_SIZE = 256;

	private ProgressBar		mProgressBar;
	private TextView		mProgressText;
	/**
	 * Read once in onCreate; imported reads it later on the UI thread.
	 */
	private boolean			mCloseDocument;

	/*===========================================================================
	 * UI Methods
	 *===========================================================================
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NtStartup.initialize(this);

		/* register activity */
		UiCurrentActivityManager.getInstance().registerActivity(this);

		setContentView(R.layout.activity_import);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressText = (TextView) findViewById(R.id.progressText);

		// A recreated activity does not import again.
		if (savedInstanceState != null) {
			CmLog.debug("ImportActivity: never restored.");
			finish();
			return;
		}

		final Intent intent = getIntent();
		mCloseDocument = intent.getBooleanExtra(KEY_CLOSE_DOCUMENT, false);
		// The task only queues the background work, so it can run at once or be handed to
		// closeLastEditingDocument as its callback.
		final Runnable importTask = new Runnable() {
			@Override
			public void run() {
				CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
					@Override
					public void run() {
						// The password and PDF option dialogs are waited for on this thread, so
						// the wait screen stays away while they are open.
						CmTaskManager.getInstance().suppressWaitScreen(true);
						try {
							importContent(intent);
						}
						finally {
							// In a finally so the wait screen is allowed again even when the
							// import throws.
							CmTaskManager.getInstance().suppressWaitScreen(false);
						}
					}
				});
			}
		};
		if (mCloseDocument) {
			// 編集中のノートを保存して閉じてから取り込む
			NtEditorWindowController.closeLastEditingDocument(importTask);
		}
		else {
			importTask.run();
		}
	}

	/*===========================================================================
	 * import
	 *===========================================================================
	 */
	private void importContent(Intent intent) {
		IntentContent content = IntentContent.getContent(intent, getContentResolver(), CmMimeType.EXT_ATDOC);
		// Content that cannot be read from the intent ends with the invalid-type error.
		if (content == null) {
			CmLog.debug("ImportActivity: no content in the intent.");
			showError(R.string.Msg_Error_ImportInvalidFileType_Message, R.string.Menu_ImportNote);
			return;
		}
		try {
			String mime = content.getMimeType();
			// PDF is tested first; ExGoogleDriveManager.supportMimeType decides which types go to
			// conversion.
			if (CmMimeType.MIMETYPE_APPLICATION_PDF.equalsIgnoreCase(mime)) {
				importPdf(content);
			}
			else if (ExGoogleDriveManager.supportMimeType(mime)) {
				importOfficeFile();
			}
			else if (CmMimeType.MIMETYPE_APPLICATION_HAYABUSADOC.equalsIgnoreCase(mime) ||
					CmMimeType.MIMETYPE_APPLICATION_HAYABUSADOC_COMPAT.equalsIgnoreCase(mime) ||
					CmUtils.isUnknownMimeType(mime)) {
				// Generic binaries are tried as notes; a file that is not one fails to unzip.
				importNote(content, false);
			}
			else if (CmMimeType.MIMETYPE_APPLICATION_ATCOLLABO.equalsIgnoreCase(mime) ||
					CmMimeType.MIMETYPE_APPLICATION_ATCOLLABO_COMPAT.equalsIgnoreCase(mime)) {
				// The collaboration types differ from notes only in the isCollabo flag.
				importNote(content, true);
			}
			else {
				CmLog.debug("ImportActivity: reject type %s.", mime);
				showError(R.string.Msg_Error_ImportInvalidFileType_Message, R.string.Menu_ImportNote);
			}
		}
		finally {
			// Disposed after whichever branch ran, error branches included, so the content's file
			// is used only inside these calls.
			content.dispose();
		}
	}

	private void importNote(IntentContent content, boolean isCollabo) {
		setProgressText(R.string.Msg_Import_Note_Importing);
		File file = content.getFile();
		String docId = null;
		try {
			// A null file leaves docId null and falls to the error below.
			if (file != null) {
				// May ask for a password while running; this background thread waits for the
				// answer.
				docId = NtDocument.importHayabusaDoc(file, mProgressUI, currentFolderTags(), null, isCollabo);
			}
		}
		catch (CmException e) {
			// パスワード入力をキャンセルした
			if (e.getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
				CmLog.debug("ImportActivity: password authentication is canceled.");
				// A cancelled password closes the screen without an error dialog; any other
				// failure is logged and reported as an invalid file.
				finishOnUIThread();
				return;
			}
			CmLog.error(e, "ImportActivity: failed to import the note.");
		}
		if (docId == null) {
			showError(R.string.Msg_Error_ImportInvalidFileType_Message, R.string.Menu_ImportNote);
			return;
		}
		imported(docId);
	}

	private void importPdf(IntentContent content) {
		File file = content.getFile();

		/* first page: its size and a thumbnail for the option dialog */
		float width = 0;
		float height = 0;
		Bitmap thumbnail = null;
		PDFReader reader = new PDFReader();
		PDFDocument doc = null;
		try {
			// Opened with an empty password; a protected file raises SecurityException, handled
			// below.
			doc = (file != null) ? reader.createDocument(file.getAbsolutePath(), "") : null;
			if (doc != null && doc.size() > 0) {
				PDFPage page = doc.getPage(0);
				width = page.getWidth();
				height = page.getHeight();
				if (width > 0 && height > 0) {
					// Scaled so the longer side is 256: a 612x792 page gives a scale of about
					// 0.323 and a 197x256 thumbnail. The max with 1 keeps a very thin page from
					// giving a zero-size bitmap.
					float scale = THUMBNAIL_SIZE / Math.max(width, height);
					thumbnail = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
					// White background so transparent parts of the page show as white.
					thumbnail.eraseColor(0xffffffff);
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale);
					page.renderToBitmap(thumbnail, 0, matrix);
				}
				// Skipped if rendering throws; the document is still closed in the finally.
				page.close();
			}
		}
		catch (SecurityException e) {
			// パスワードで保護されたPDFは開けない
			CmLog.debug("ImportActivity: encrypted pdf.");
			showError(R.string.Msg_Import_PDF_Encrypted_Message, R.string.Msg_Import_PDF_Title);
			// The finally still closes the document and releases the reader before this return.
			return;
		}
		catch (Exception e) {
			// Any other read failure leaves thumbnail null and is reported below as an invalid
			// PDF.
			CmLog.error(e, "ImportActivity: cannot read the pdf.");
		}
		finally {
			if (doc != null) {
				doc.close();
			}
			reader.release();
		}
		// Also covers an empty document and a first page without a size.
		if (thumbnail == null) {
			showError(R.string.Msg_Import_PDF_Invalid_PDF_Message, R.string.Msg_Import_PDF_Title);
			return;
		}

		/* rotation and placement */
		NtPDFImportOptions options;
		try {
			// Shows the option dialog with the first page's size and thumbnail and waits for it on
			// this thread.
			options = PDFImportOption.setPdfImportOption(new NtPDFImportOptions(), width, height, thumbnail);
		}
		catch (Exception e) {
			CmLog.error(e, "ImportActivity: pdf import option.");
			options = null;
		}
		// A null result, or a failure, ends the import without an error dialog.
		if (options == null) {
			finishOnUIThread();
			return;
		}

		/* import as a new note titled after the file */
		setProgressText(R.string.Msg_Import_PDF_Importing);
		// A fixed name in the temporary directory: deleted first so leftovers of an earlier run
		// cannot interfere, and again in the finally whatever the outcome.
		File stateFile = new File(CmUtils.getTemporaryDataDirectory(), "importpdf.state");
		CmUtils.deleteDirOrFile(stateFile);
		String docId = null;
		try {
			IModelManager modelManager = NtDocumentTemplate.newDocumentFromPDF(stateFile, file, options, mProgressUI);
			if (modelManager != null) {
				try {
					// The title is the file name without its extension, set before the model is
					// saved to the state file.
					IModel meta = modelManager.getRootModel().getPropertyAsModel("docMetaData");
					if (meta != null) {
						meta.setProperty("title", CmUtils.stripExtension(content.getFilename()));
					}
					modelManager.ensureSavedToStateData(new ModelManagerSaveContext());
				}
				finally {
					// Closed after saving, before the state file is copied into storage.
					modelManager.close();
				}
				// Reads the state file written above and files the note under the current folder's
				// tags.
				docId = DmDocumentManager.getInstance().importDocumentBinaryToStorageWithTags(stateFile, currentFolderTags());
			}
		}
		catch (CmException e) {
			CmLog.error(e, "ImportActivity: failed to import the pdf.");
		}
		finally {
			CmUtils.deleteDirOrFile(stateFile);
		}
		// A null model manager and a CmException both leave docId null.
		if (docId == null) {
			showError(R.string.Msg_Import_PDF_Invalid_PDF_Message, R.string.Msg_Import_PDF_Title);
			return;
		}
		imported(docId);
	}

	private void importOfficeFile() {
		setProgressText(R.string.MsgConvertingByGoogleDrive);
		// Office文書はGoogle DriveでPDFに変換してから取り込む。サービスが使えなければ変換できない。
		if (!ExGoogleDriveManager.isSupport()) {
			CmLog.debug("ImportActivity: Google Drive is not available.");
			showError(R.string.MsgConvertingByGoogleDriveFailed, R.string.app_name);
		}
	}

	/** New notes go into the cabinet's current folder. */
	private static ArrayList<Object> currentFolderTags() {
		// Never null: an empty list stands for no current folder.
		ArrayList<Object> tags = DmDocumentManager.getInstance().getCurrentFolder();
		return (tags != null) ? tags : new ArrayList<Object>();
	}

	/** The note list shows the new note; with closeDocument the editor opens it. */
	private void imported(final String docId) {
		CmLog.debug("ImportActivity: imported as %s.", docId);
		// Posted because imports end on the background thread.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				// The note list reloads whether or not the editor opens.
				NoteListObserver.getInstance().notifyRequest(null);
				if (mCloseDocument) {
					Intent intent = new Intent(ImportActivity.this, EditorActivity.class);
					intent.putExtra("command", "editNote");
					intent.putExtra("docid", docId);
					// CLEAR_TOP returns to an editor already in the task, closing the activities
					// above it, instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				// Without closeDocument the screen simply closes, back to where the user came
				// from.
				finish();
			}
		});
	}

	/*===========================================================================
	 * utilities for GUI
	 *===========================================================================
	 */
	private INtProgressUI mProgressUI = new INtProgressUI() {

		// Called by the import on the background thread; each update is posted, since views may
		// only be changed on the UI thread.
		@Override
		public void setProgressText(final String text) {
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					mProgressText.setText(text);
				}
			});
		}

		@Override
		public void progress(final float progress) {
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					// Progress 0 to 1 becomes 0 to 100, rounded down: 0.427 shows 42.
					mProgressBar.setProgress((int) Math.floor(progress * 100));
				}
			});
		}

		// The import's own finish signal is ignored; imported, showError or finishOnUIThread close
		// the screen instead.
		@Override
		public void finish() {
			// nop
		}
	};

	/**
	 * Can be called from the background thread, as the text is posted through mProgressUI.
	 */
	private void setProgressText(int resId) {
		mProgressUI.setProgressText(getResources().getString(resId));
	}

	/** Reports the failure, then closes this screen when the user answers. */
	private void showError(final int messageId, final int titleId) {
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				// The screen stays until the user closes the dialog.
				CmUtils.confirmDialog(messageId, titleId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
		});
	}

	private void finishOnUIThread() {
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/*===========================================================================
	 * Lifecycle methods
	 *===========================================================================
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/* register-activity */
		UiCurrentActivityManager.getInstance().registerActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are dismissed only when the activity is finishing, not on an ordinary pause.
		if (isFinishing()) {
			/* dismiss dialogs */
			UiDialog.dismissAllDialogs();
		}
		/* unregister activity */
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}
}
