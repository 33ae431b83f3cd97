/*
 * A dialog that lists one folder at a time: its sub-folders always, and its files with the given
 * extensions when _showFiles is set. Clicking a folder, including the ".." entry, lists that
 * folder instead. The three static factories create the dialog, fill the shared fields through
 * setup and set the mode flags, then show it. onCreateDialog finds the views and calls showFolder
 * for the start folder. _current is always the folder on screen, and onDone or onItemClick report
 * it to the callback. Folder mode returns _current, write mode returns _current joined with the
 * typed name, and read mode ends on a file click.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ファイル選択ダイアログ
 *
 * Browses the folders below the file system root from a start folder and picks a folder, or a
 * file name to write. Only files with the given extensions are listed. A new sub-folder can be
 * made with UiFileSelectionCreateFolder.
 */
public class UiFileSelectDialog extends UiDialog implements AdapterView.OnItemClickListener {
	// 選択結果のコールバック
	public interface IFileSelectionResult {
		/** file is the chosen folder or file, baseDir the folder shown when it was chosen. */
		void fileSelected(File file, File baseDir);
	}

	/**
	 * Replaced by every showFolder call, so the baseDir passed to the callback is the last folder
	 * the user opened.
	 */
	private File _current;
	/**
	 * Null lets every file through hasExtension; otherwise matching is a case-sensitive
	 * String.endsWith, so ".txt" does not match "A.TXT".
	 */
	private String[] _extensions;
	private boolean _showFiles;
	private boolean _canCreateFolder;
	/**
	 * The factories are the only code that sets these two flags. selectDirectory leaves both
	 * false, so a file click does nothing and Done returns the folder itself.
	 */
	private boolean _forWrite;
	private boolean _forRead;
	private String _defaultName;
	private String _defaultExt;
	private int _titleId;
	private IFileSelectionResult _result;

	private ListView _listView;
	private EditText _nameEdit;
	private TextView _pathText;

	/**
	 * Picks a folder. showFiles lists the folder's files with the given extensions (for a look, not
	 * to pick); canCreateFolder offers a new sub-folder.
	 */
	public static void selectDirectory(File baseDir, boolean showFiles, String[] extensions, boolean canCreateFolder, int titleId, FragmentManager fm, IFileSelectionResult result) {
		// The settings are kept in plain fields, not in fragment arguments, and are set after
		// construction but before show.
		UiFileSelectDialog dlg = new UiFileSelectDialog();
		dlg.setup(baseDir, extensions, titleId, result);
		dlg._showFiles = showFiles;
		dlg._canCreateFolder = canCreateFolder;
		dlg.show(fm, "UiFileSelectDialog");
	}

	/**
	 * Picks the file to write: a folder and a name, defaultName at first. The name gets defaultExt
	 * unless it ends with one of the extensions.
	 */
	public static void selectFileForWrite(File baseDir, String defaultName, String[] extensions, String defaultExt, int titleId, FragmentManager fm, IFileSelectionResult result) {
		UiFileSelectDialog dlg = new UiFileSelectDialog();
		dlg.setup(baseDir, extensions, titleId, result);
		// Write mode always shows files and offers a new folder, so an existing name can be
		// clicked to overwrite it.
		dlg._showFiles = true;
		dlg._canCreateFolder = true;
		dlg._forWrite = true;
		dlg._defaultName = defaultName;
		dlg._defaultExt = defaultExt;
		dlg.show(fm, "UiFileSelectDialog");
	}

	/**
	 * Picks a file to read: a click on one of the listed files (those with the extensions) chooses
	 * it.
	 */
	public static void selectFileForRead(File baseDir, String[] extensions, int titleId, FragmentManager fm, IFileSelectionResult result) {
		UiFileSelectDialog dlg = new UiFileSelectDialog();
		dlg.setup(baseDir, extensions, titleId, result);
		dlg._showFiles = true;
		dlg._forRead = true;
		dlg.show(fm, "UiFileSelectDialog");
	}

	private void setup(File baseDir, String[] extensions, int titleId, IFileSelectionResult result) {
		_current = baseDir;
		_extensions = extensions;
		_titleId = titleId;
		_result = result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both base fields are set before super.onCreateDialog so they are in place when it runs.
		mViewId = R.layout.dialog_file_selection;
		// 0 means no title of its own: the current path stands there.
		mTitleId = (_titleId != 0) ? _titleId : -1;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		_pathText = (TextView)dlg.findViewById(R.id.file_selection_path);
		_listView = (ListView)dlg.findViewById(R.id.file_selection_list);
		_listView.setOnItemClickListener(this);
		_nameEdit = (EditText)dlg.findViewById(R.id.file_selection_name);
		// GONE rather than INVISIBLE, so the field takes no space outside write mode.
		_nameEdit.setVisibility(_forWrite ? View.VISIBLE : View.GONE);
		if (_forWrite && _defaultName != null) {
			_nameEdit.setText(_defaultName);
		}
		View createFolder = dlg.findViewById(R.id.file_selection_create_folder);
		createFolder.setVisibility(_canCreateFolder ? View.VISIBLE : View.GONE);
		createFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateFolderDialog();
			}
		});
		// showFolder writes to _pathText and _listView, so it can run only after the view lookups
		// above.
		showFolder(_current);
		return dlg;
	}

	/**
	 * Lists the entries that pass the filter, sorts them with FileInfo.compareTo and puts ".."
	 * first. For a folder with sub-folder "b" and files "a.txt" and "c.pdf", with extensions
	 * {".txt"}, the list is "..", "b/", "a.txt". If listFiles returns null (an unreadable path or
	 * not a folder), the list is empty apart from "..".
	 */
	private void showFolder(File folder) {
		_current = folder;
		_pathText.setText(folder.getAbsolutePath());

		List<FileInfo> list = new ArrayList<FileInfo>();
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() || (_showFiles && hasExtension(file.getName()));
			}
		});
		if (files != null) {
			for (File f : files) {
				list.add(new FileInfo(f, false));
			}
			Collections.sort(list);
		}
		// The parent stays first, shown as "..".
		if (folder.getParentFile() != null) {
			// At the root getParentFile is null, so no ".." row is offered.
			list.add(0, new FileInfo(folder.getParentFile(), true));
		}
		// ArrayAdapter shows each row through FileInfo.toString.
		_listView.setAdapter(new ArrayAdapter<FileInfo>(getActivity(), android.R.layout.simple_list_item_1, list));
	}

	/**
	 * True on the first extension that is a suffix. For example, "memo.txt" with {".txt", ".pdf"}
	 * is true and "memo" is false.
	 */
	private boolean hasExtension(String name) {
		if (_extensions == null) {
			return true;
		}
		for (String extension : _extensions) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfo info = (FileInfo)parent.getItemAtPosition(position);
		// isDirectory is checked on the file system at click time, so ".." (the parent folder
		// itself) navigates up.
		if (info.file.isDirectory()) {
			showFolder(info.file);
		} else if (_forWrite) {
			// An existing file is picked by taking its name.
			_nameEdit.setText(info.file.getName());
		} else if (_forRead) {
			// The base onDone runs first. The callback then gets the clicked file together with
			// the folder it was listed in.
			super.onDone(view);
			if (_result != null) {
				_result.fileSelected(info.file, _current);
			}
		}
	}

	@Override
	public void onDone(View view) {
		// In folder mode nothing below changes this, so the callback gets the shown folder.
		File selected = _current;
		if (_forRead) {
			// A file to read is chosen by a click on it, not by Done.
			return;
		}
		if (_forWrite) {
			String name = _nameEdit.getText().toString().trim();
			// A blank name returns before super.onDone, so the dialog stays open and nothing is
			// reported.
			if (name.length() == 0) {
				return;
			}
			// For example, "memo" with extensions {".txt"} and defaultExt ".txt" becomes
			// "memo.txt", and "memo.txt" stays as it is. When _extensions is null, hasExtension is
			// always true, so no extension is added.
			if (!hasExtension(name) && _defaultExt != null) {
				name += _defaultExt;
			}
			selected = new File(_current, name);
		}
		super.onDone(view);
		if (_result != null) {
			_result.fileSelected(selected, _current);
		}
	}

	/**
	 * On Done, it makes or opens the named folder under _current. isDirectory is checked first, so
	 * an existing folder is simply opened. mkdirs also creates any missing parents, and if it
	 * fails a message is shown and the list stays as it was.
	 */
	private void showCreateFolderDialog() {
		final UiFileSelectionCreateFolder dlg = new UiFileSelectionCreateFolder();
		dlg.setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if (!done) {
					return;
				}
				File folder = new File(_current, dlg.getFolderName());
				if (folder.isDirectory() || folder.mkdirs()) {
					showFolder(folder);
				} else {
					CmUtils.confirmDialog(R.string.Msg_Failed_Create_Folder, R.string.Cabinet_CreateFolder_Title, null);
				}
			}
		});
		dlg.show(getFragmentManager(), "UiFileSelectionCreateFolder");
	}

	// 一覧の項目
	private static class FileInfo implements Comparable<FileInfo> {
		/**
		 * parent changes only the label. file is the parent folder itself, so clicking ".."
		 * navigates like any other folder.
		 */
		final File file;
		final boolean parent;

		FileInfo(File file, boolean parent) {
			this.file = file;
			this.parent = parent;
		}

		@Override
		public String toString() {
			return parent ? ".." : file.isDirectory() ? (file.getName() + "/") : file.getName();
		}

		// フォルダが先、名前は大文字小文字を区別せずに比較
		@Override
		public int compareTo(FileInfo another) {
			// Ties on the case-insensitive name fall back to a case-sensitive comparison, so the
			// order is fixed. For example, "b", "a" and "A" sort as "A", "a", "b".
			if (file.isDirectory() != another.file.isDirectory()) {
				return file.isDirectory() ? -1 : 1;
			}
			int ret = file.getName().compareToIgnoreCase(another.file.getName());
			return (ret != 0) ? ret : file.getName().compareTo(another.file.getName());
		}
	}
}
