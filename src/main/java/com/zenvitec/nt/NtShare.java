/*
 * Exports a document, a page or a piece of text to a file in a private temp folder and hands it to
 * another app through an intent. Each public share method checks its arguments, shows the wait
 * screen, and does the export on a background thread; if the task cannot be scheduled, the wait
 * screen is revoked right away. The background task then passes the file to an ISendAction, which
 * builds the intent on the UI thread. SendAction sends it with ACTION_SEND and ViewAction opens it
 * with ACTION_VIEW. The overloads without an action parameter use SendAction.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.util.Locale;

public class NtShare {
	/**
	 * Hidden folder name under the app's private external directory; every exported file is
	 * written here.
	 */
	static final String		TEMP_FOLDER_NAME = ".sharedData";
	/**
	 * Cached after the first successful getTempFolder() call and shared by all exports in the
	 * process.
	 */
	static File				_tempFolder = null;


	/**
	 * 一時フォルダの場所を取得します
	 * @return 一時フォルダ
	 */
	public static File getTempFolder() {
		// The first call wipes any folder left from before and recreates it, so old exports are
		// removed once per process; later calls reuse the cached folder and keep files written
		// since.
		if (_tempFolder == null) {
			_tempFolder = new File(CmUtils.getPrivateExtDirectory(),TEMP_FOLDER_NAME);
			CmUtils.deleteDirOrFile(_tempFolder);
			_tempFolder.mkdir();
			if (!_tempFolder.isDirectory()) {
				// The cache is reset before throwing, so the next call tries again to create the
				// folder.
				_tempFolder = null;
				throw new CmException("create tempdir failed");
			}
		}
		return _tempFolder;
	}

	/**
	 * 現在のページを画像ファイルとして外部アプリに送信します。
	 * @param doc ドキュメントオブジェクト
	 */
	public static void shareCurrentPageAsImage(final NtDocument doc) {
		shareCurrentPageAsImage(doc, SendAction.instance);
	}
	/**
	 * Exports page 1's snapshot as a JPEG and sends it with the document title as the subject; if
	 * the image cannot be made, nothing is sent.
	 */
	public static void shareCurrentPageAsImage(final NtDocument doc, final ISendAction action) {
		// 引数チェック
		if (doc == null) return;

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.invokeWaitScreenNow();
		if (!tm.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				// イメージを作成
				File imageFile = getCurrentPageAsImage(doc);
				if (imageFile != null) {
					// 画像ファイルを送信
					action.sendFile(imageFile, "image/jpeg", doc.getDocumentTitle(), null, null);
				}
		}})) {
			// safeRunOnBackground returned false, meaning the task was not started, so the wait
			// screen would otherwise stay up.
			tm.revokeWaitScreenNow();
		}
	}

	/**
	 * 指定されたページをPDF形式で送るアプリを起動
	 * @param doc ドキュメントオブジェクト
	 * @param pages 出力するページ
	 */
	public static void shareAsPdf(final NtDocument doc, final int [] pages) {
		shareAsPdf(doc, pages, SendAction.instance);
	}
	/**
	 * Does nothing when PDF output is unavailable or doc is null; the pages array is passed to the
	 * exporter unchanged, and a null file means no send.
	 */
	public static void shareAsPdf(final NtDocument doc, final int [] pages, final ISendAction action) {
		// PDF出力が利用可能ではない場合、または引数チェック
		if ((!NtPrintPDF.canPrint()) || (doc == null)) return;

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.invokeWaitScreenNow();
		if (!tm.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				//特定ページをPDF出力
				File file = NtPrintPDF.export2(doc, NtShare.getTempFolder(), pages);
				if (file != null) {
					action.sendFile(file, "application/pdf", doc.getDocumentTitle(), null, null);
				}
		}})) {
			tm.revokeWaitScreenNow();
		}
	}

	/**
	 * 印刷可能なドキュメントを印刷
	 * @param doc ドキュメントオブジェクト
	 */
	public static void printDocument(final NtDocument doc) {
		// PDF出力が利用可能ではない場合、または引数チェック
		if ((!NtPrintPDF.canPrint()) || (doc == null)) return;

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.invokeWaitScreenNow();
		// Printing goes straight to the PDF printer with the current activity; no temp file or
		// ISendAction is involved.
		if (!tm.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				//印刷装置に対してPDFを送信
				NtPrintPDF.print(UiCurrentActivityManager.getInstance().getCurrentActivity(), doc);
		}})) {
			tm.revokeWaitScreenNow();
		}
	}

	/**
	 * ATDoc形式のファイルとしてドキュメントを外部アプリに送信します。
	 * @param doc ドキュメントオブジェクト
	 * @param recordings 録音データの変換オプション
	 */
	public static void shareAsAtdoc(final NtDocument doc, final VcRecordingsDef.VcConvOption recordings) {
		shareAsAtdoc(doc, recordings, SendAction.instance);
	}
	/**
	 * Writes the document as a .atdoc file using the given recording conversion option, then sends
	 * it with a fixed body text; any export failure shows a dialog instead of sending.
	 */
	public static void shareAsAtdoc(final NtDocument doc, final VcRecordingsDef.VcConvOption recordings, final ISendAction action) {
		// 引数チェック
		if (doc == null) return;

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.invokeWaitScreenNow();
		if (!tm.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				// ファイルパスを作成
				String title = doc.getDocumentTitleForFileName();
				// For example, a file-name title of "Memo" gives "Memo.atdoc" in the temp folder.
				String filename = String.format("%s.atdoc", title);
				// ファイルを保存
				File file = null;
				String errorMsg = null;
				StringBuffer buffOut = new StringBuffer();
				try {
					file = new File(NtShare.getTempFolder(), filename);
					if (!doc.exportAsHayabusadoc(file, null, buffOut, null, true, true, recordings)) {
						// An error text from the exporter is preferred; when the exporter gave
						// none, the generic export-error message is used.
						if (buffOut.length() > 0) errorMsg = buffOut.toString();
						else errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
					}
				} catch (Throwable th) {
					CmLog.error(th, "NtShare#shareAsAtdoc: caught an unexpected exception.");
					errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
				}
				if (errorMsg != null) {
					final String msg = errorMsg;
					// The dialog is posted to the UI thread because this code runs on the
					// background thread.
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							CmUtils.confirmDialog(msg, CmUtils.loadString(R.string.app_name), null);
						}
					});
					return;
				}
				// ファイルを送信
				action.sendFile(file, "application/vnd.zenvitec.atdoc", doc.getDocumentTitle(), CmUtils.loadString(R.string.SendMail_WithAtdoc_BodyText), null);
		}})) {
			tm.revokeWaitScreenNow();
		}
	}

	/**
	 * ATShare形式のファイルとしてドキュメントを外部アプリに送信します。
	 * @param doc ドキュメントオブジェクト
	 * @param addressArray 宛先アドレス
	 */
	public static void shareAsAtshare(final NtDocument doc, final String [] addressArray) {
		shareAsAtshare(doc, addressArray, SendAction.instance);
	}
	public static void shareAsAtshare(final NtDocument doc, final String [] addressArray, final ISendAction action) {
		// 引数チェック
		if ((doc == null) || (!doc.isCollabo())) return;

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.invokeWaitScreenNow();
		if (!tm.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				// ファイルパスを作成
				String title = doc.getDocumentTitleForFileName();
				String filename = String.format("%s%s", title, ".atshare");
				// ファイルを保存
				File file = null;
				String errorMsg = null;
				StringBuffer buffOut = new StringBuffer();
				try {
					file = new File(NtShare.getTempFolder(), filename);
					// Differs from the .atdoc export in one boolean flag and in always using the
					// SHARED recording option.
					if (!doc.exportAsHayabusadoc(file,null, buffOut, null, true, false, VcRecordingsDef.VcConvOption.SHARED)) {
						if (buffOut.length() > 0) errorMsg = buffOut.toString();
						else errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
					}
				} catch (Throwable th) {
					CmLog.error(th, "NtShare#shareAsShare: caught an unexpected exception.");
					errorMsg = CmUtils.loadString(R.string.Msg_ExportError);
				}
				if (errorMsg != null) {
					final String msg = errorMsg;
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							CmUtils.confirmDialog(msg, CmUtils.loadString(R.string.app_name), null);
						}
					});
					return;
				}
				// ファイルを送信
				action.sendFile(file, "application/vnd.zenvitec.atshare", doc.getDocumentTitle(), CmUtils.loadString(R.string.SendMail_WithAtshare_BodyText), addressArray);
		}})) {
			tm.revokeWaitScreenNow();
		}
	}


	/**
	 * テキスト型ファイルとしてテキストを外部アプリに送信します。
	 * @param text テキスト
	 * @param doc ドキュメントオブジェクト
	 */
	public static void shareAsTextFile(final String text, final NtDocument doc) {
		shareAsTextFile(text, doc, SendAction.instance);
	}
	public static void shareAsTextFile(final String text, final NtDocument doc, final ISendAction action) {
		// 引数チェック
		if ((text == null) || (text.length() <= 0)) return;

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.invokeWaitScreenNow();
		if (!tm.safeRunOnBackground(new Runnable() {
			@Override
			public void run() {
				// ファイルパスを作成
				String title = doc.getDocumentTitleForFileName();
				String filename = String.format("%s.txt", title);
				// ファイルに保存
				File file = new File(NtShare.getTempFolder(), filename);
				// On a write failure the error is logged and nothing is sent, with no message
				// shown to the user.
				if (!CmUtils.writeStringToFile(file, text, false)) {
					CmLog.error("NtShare#shareAsTextFile: writeStringToFile() failed.");
					return;
				}
				// ファイルを送信
				action.sendFile(file, "text/plain", doc.getDocumentTitle(), null, null);
		}})) {
			tm.revokeWaitScreenNow();
		}
	}

	/**
	 * テキストを外部アプリに送信します。
	 * @param text テキスト
	 * @param addressArray 宛先アドレス
	 */
	public static void shareAsText(final String text,final String [] addressArray) {
		// 引数チェック
		if ((text == null) || (text.isEmpty() == true)) return;

		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				if(addressArray!=null && addressArray.length>0){
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, addressArray);
				}
				Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				// 起動チェック
				if (activity.getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
					showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					return;
				}
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
				}
		}});
	}

	/**
	 * ファイルを外部アプリに送信します。
	 * @param file 送信したい画像ファイルのインスタンス
	 * @param mimeType 送信したい画像ファイルのMIME-Type
	 * @param subject 送信したい画像ファイルの名前
	 */
	public static void shareFile(File file, String mimeType, String subject) {
		// 引数チェック
		if (file == null) return;
		if (mimeType == null) mimeType = "application/octet-stream";
		if (subject == null) subject = CmUtils.loadString(R.string.Cabinet_NoTitle);

		SendAction.instance.sendFile(file, mimeType, subject, null, null);
	}

	/**
	 * エラーメッセージを表示
	 * @param context 表示に使うコンテキスト
	 * @param msgId メッセージ
	 */
	static void showErrorMessage(Context context, int msgId) {
		// The text comes from the application context's resources, while the toast is shown with
		// the given context.
		Resources resources = CmUtils.getApplicationContext().getResources();
		String message = resources.getString(msgId);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}


	/*
	 ****************************************************************************
	  ドキュメントのタイトルを取得
	 ****************************************************************************
	 */
	static String getDocumentTitle(NtDocument document) {
		// Falls back to the no-title string when the title is null or empty.
		String documentTitle = document.getDocumentTitle();
		if (documentTitle == null || documentTitle.isEmpty()) {
			documentTitle = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_NoTitle);
		}
		return documentTitle;
	}

	/**
	 * 指定したページをJPEG形式の画像ファイルを生成して、そのファイルのインスタンスを返します
	 * @param pageController 対象ページ
	 * @param index ファイル名に付ける番号
	 * @return 画像ファイルのインスタンスを返します。イメージ生成に失敗した場合はnullを返します
	 */
	static File getImageAtPage(NtPageController pageController, int index){
		if (pageController == null) return null;

		// Snapshots are taken at 6x zoom unless the GenerateHDImage setting is false, which gives
		// 1x; a missing setting counts as true, and a null defaults object keeps 6x.
		float zoom = 6;
		NtUserDefaults defaults = NtUserDefaults.getInstance();
		if (defaults != null) {
			boolean isGenerateHDImage = defaults.getBoolValue("GenerateHDImage", true);
			if (!isGenerateHDImage) {
				zoom = 1;
			}
		}
		Bitmap thumbnail = pageController.takeSnapshot(zoom, pageController.getDocument().isPrivate());
		if (thumbnail == null) return null;

		Blob blob = ImageUtils.createBlobFromBitmap(thumbnail, Bitmap.CompressFormat.JPEG);
		// Locale.US keeps the index in ASCII digits; for example, title "Memo" and index 1 give
		// "Memo1.jpg".
		String filename = String.format(Locale.US, "%s%d.jpg", pageController.getDocument().getDocumentTitleForFileName(), index);
		File file = new File(getTempFolder(), filename);
		// A failed save yields null, the same result as a failed snapshot.
		if (!CmUtils.saveBufferToFile(file, blob.getData())){
			file = null;
		}
		return file;
	}


	/**
	 * 現在表示中のページを画像にします。
	 * @param doc ドキュメントオブジェクト
	 * @return 画像ファイル。生成に失敗した場合はnull
	 */
	static File getCurrentPageAsImage(NtDocument doc) {
		// Uses the main sheet's current page and always numbers the file 1.
		NtPageController p = doc.getMainSheet().getCurrentPage();
		return getImageAtPage(p, 1);
	}

	/**
	 * インテントに飛ばすインターフェイス
	 *
	 */
	public interface ISendAction{
		/**
		 * @param file 送信したいファイルのインスタンス
		 * @param mimeType 送信したいファイルのMIME-Type
		 * @param subject 送信したいファイルの名前
		 * @param text 本文テキスト
		 * @param array 宛先アドレス
		 */
		public void sendFile(File file, String mimeType, String subject, String text, String[] array);
	}

	/**
	 * インテントに飛ばすクラス
	 *
	 */
	public static class SendAction implements ISendAction{
		/**
		 * Shared default instance used by every share overload that takes no action.
		 */
		public static ISendAction instance = new SendAction();

		@Override
		public void sendFile(final File file, final String mimeType, final String subject, final String text, final String [] addressArray) {
			// The URI is built on the calling thread; the intent is assembled and started on the
			// UI thread.
			Uri uri = Uri.fromFile(file);
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType(mimeType);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					// Subject, body text and recipients are added only when present and non-empty,
					// so receiving apps see no blank extras.
					if ((subject != null) && (!subject.isEmpty())) {
						intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					}
					if ((text != null) && (!text.isEmpty())) {
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					if(addressArray!=null && addressArray.length>0){
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, addressArray);
					}
					Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
					// 起動チェック
					if (activity.getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
						showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
						return;
					}
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					}
			}});
		}

	}
	/**
	 * ACTION_VIEWのインテントでファイルを開くクラス
	 *
	 */
	public static class ViewAction implements ISendAction{
		/**
		 * Opens the file for viewing instead of sending it; subject, body text and addresses are
		 * ignored.
		 */
		public static ISendAction instance = new ViewAction();

		@Override
		public void sendFile(final File file, final String mimeType, final String subject, final String text, final String [] addressArray) {
			Uri uri = Uri.fromFile(file);
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Data and type are set together because setting one alone clears the other in
					// an Intent.
					intent.setDataAndType(uri, mimeType);
					Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
					// 起動チェック
					if (activity.getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
						showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
						return;
					}
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showErrorMessage(activity, R.string.Msg_Error_ExportApp_Fail_Message);
					}
			}});
		}

	}
}
