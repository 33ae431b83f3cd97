/*
 * Copies a range of a TextModel to the system clipboard in two forms and reads either form back.
 * One form is a versioned, serialized list of StringWithStrokes stored as a byte-array extra in an
 * Intent; the other is the plain formatted text. copy writes the version string before the list,
 * and getPasteContent reads that version first and only deserializes when its first token matches.
 * canPaste and getPasteContent walk the clip items in order, and for each item they check the
 * Intent data before the item's text.
 */
package com.zenvitec.un.text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.ArrayList;
import java.util.List;

public class ClipboardUtils
{
// ====== ClipboardUtils#PasteContent クラス ======
	public static class PasteContent
	{
		/**
		 * getPasteContent fills at most one of these two fields, at the first item that yields
		 * data; it leaves the other field untouched.
		 */
		public List<StringWithStrokes>	swsArray;
		public CharSequence				plainText;
	}

// ====== ClipboardUtils クラス ======
	private static final String		MMJEdStringWsUTI2			=	"com.zenvitec.mmjeditor.stringws.2";
	private static final String		pasteboardDataVersion2		=	"2.0 2.0";
	private static final String		pasteboardAvailableDataVersion2 = "2.0";

	// クリップボードにペーストするものがあれば true を返す
	public static boolean canPaste ()
	{
		// クリップボード取得
		final ClipboardManager clipboard =
			(ClipboardManager) CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		final ClipData clip = clipboard.getPrimaryClip();
		if (clip != null) {

			int clipItemSize = clip.getItemCount();
			for (int ni = 0; ni < clipItemSize; ni ++) {
				ClipData.Item item = clip.getItemAt(ni);
				Intent intent = item.getIntent();
				if (intent != null) {
					// Only the presence of the extra is tested here; the version string is not
					// read.
					if (intent.getByteArrayExtra(MMJEdStringWsUTI2) != null) {
						return true;
					}
				}

				CharSequence str = item.getText();
				if (str != null) {
					return true;
				}
			}
		}

		return false;
	}

	// 文字列をクリップボードにコピー
	@SuppressWarnings("deprecation")
	public static void copy (TextModel model, TextRange textRange)
	{
		// The lock covers both the list extraction and the text formatting. Both clipboard forms
		// therefore come from the same model state, and the finally block also releases the lock
		// on the early return below.
		model.getModelManager().lock();
		try {
			// A null range means the whole document, from beginningOfDocument to endOfDocument.
			if (textRange == null)
				textRange = new TextRange(model.beginningOfDocument(), model.endOfDocument());

			List<StringWithStrokes>	swsArray = model.getStringWsArrayObject().getAsStringWsArrayWithRange(textRange);
			if (swsArray == null)
				return;

			// 内部データ設定
			DataArchiver	ar = new DataArchiver();
			// The version string must precede the list, because getPasteContent reads and checks
			// it before deserializing anything.
			ar.writeString(pasteboardDataVersion2);
			ListUtils.serialize(swsArray, ar, StringWithStrokes.class);

			Intent intent = new Intent();
			intent.putExtra(MMJEdStringWsUTI2, ar.getWrittenData().toByteArray());

			// 外部向けデータ
			CharSequence	str = model.formatSubstring(textRange, false);
			if (str != null) {
				// 空文字列ならテキストは設定しない
				if (str.length() == 0)
					str = null;
			}
			ClipboardManager clipboard =
				(ClipboardManager) CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			// A single item carries both the plain text and the Intent holding the serialized
			// strokes.
			clipboard.setPrimaryClip(new ClipData("", new String[] { "text/plain" }, new ClipData.Item(str, intent, null)));

		} finally {
			model.getModelManager().unlock();
		}
	}

	public static boolean getPasteContent(PasteContent outputPasteContent)
	{
		// クリップボード取得
		ClipboardManager clipboard =
			(ClipboardManager) CmUtils.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);

		boolean getData = false;

		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null)
			return false;

		int clipItemSize = clip.getItemCount();
		for (int ni = 0; ni < clipItemSize; ni ++) {
			ClipData.Item item = clip.getItemAt(ni);

			Intent intent = item.getIntent();
			if (intent != null) {
				byte[] data = intent.getByteArrayExtra(MMJEdStringWsUTI2);
				if (data != null) {
					String compVersionString = "2.0";
					String compatibleVerString = null;
					DataArchiver ar = new DataArchiver(data, 0, data.length);
					String version = ar.readString();
					// For example, "2.0 2.0" splits into "2.0" and "2.0", and the first token is
					// compared with compVersionString.
					String[] strs = version.split(" ");
					if (strs.length > 0) {
						compatibleVerString = strs[0];
					}
					if (compatibleVerString != null && compatibleVerString.equals(compVersionString)) {
						List<StringWithStrokes>	swsArray = new ArrayList<StringWithStrokes>();
						// The archiver is now positioned after the version string, and the list
						// produced through ListUtils.serialize is handed back.
						ListUtils.serialize(swsArray, ar, StringWithStrokes.class);
						// クリップボードから取得したデータ
						outputPasteContent.swsArray = swsArray;
						getData = true;
						break;
					}
				}
			}

			// When the Intent data is absent or its version does not match, this item's plain text
			// is used instead.
			CharSequence pasteStr = item.getText();
			if (pasteStr != null) {
				outputPasteContent.plainText = pasteStr;
				getData = true;
				break;
			}
		}
		return getData;
	}
}
