/*
 * Shows an AlertDialog that lists one directory, limited by an extension filter and by a flag for
 * whether directories appear, and walks into a directory when it is tapped. Entries are sorted
 * directories first, then by name. When directories are enabled, a ".." entry for the parent is
 * put at the top. Each show builds a new list and adapter and replaces the stored dialog. Tapping
 * any row dismisses the dialog, then either shows the tapped directory or hands the tapped file to
 * the listener.
 */
package com.zenvitec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ファイル選択用ダイアログクラス
 *
 * パラメータで渡したファイル形式のみを表示する。
 */
@Deprecated
public class __UiFileSelectDialog implements AdapterView.OnItemClickListener {
	// コールバックインターフェース
	public interface IOnFileSelectListener {
		void onFileSelect(File f);
	}

	private Context				_parent;				// 親画面		
	private IOnFileSelectListener _listener;					// ファイル選択のコールバックリスナー
	private ExtFilter			_filter;
	
	private AlertDialog				_dialog;
	private FileInfoArrayAdapter	_fileInfoArrayAdapter;

	public __UiFileSelectDialog(Context context, IOnFileSelectListener listener, String[] extensions, boolean directory) {
		_parent		= context;
		_listener	= listener;
		_filter		= new ExtFilter(extensions, directory);
	}
	
	/**
	 * ファイル一覧を表示する
	 * @param fileDirectory ファイルを取得するディレクトリ
	 */
	public void show(File fileDirectory) {
		String strTitle = fileDirectory.getAbsolutePath();

		ListView listview = new ListView(_parent);
		listview.setScrollingCacheEnabled(false);
		listview.setOnItemClickListener(this);
		listview.setItemsCanFocus(true);
		// listFiles gives null when the path cannot be listed as a directory; the list then stays
		// empty apart from a possible parent entry.
		File[]	files = fileDirectory.listFiles(_filter);
		List<FileInfo> listFileInfo = new ArrayList<FileInfo>();;
		if (files != null) {
			for (File f : files) {
				listFileInfo.add(new FileInfo(f));
			}
			// ファイル一覧をソートして表示する
			Collections.sort(listFileInfo);
		}

		// 親ディレクトリの追加
		if (_filter.isDirectoryEnabled()) {
			if (fileDirectory.getParent() != null) {
				// Added after sorting so it stays first. Its File is a directory, so tapping it
				// reopens the listing on the parent.
				listFileInfo.add(0, new FileInfo(new File(fileDirectory.getParent()), true));
			}
		}

		_fileInfoArrayAdapter = new FileInfoArrayAdapter(_parent, listFileInfo);
		listview.setAdapter(_fileInfoArrayAdapter);
		
		// The Cancel button has no listener, so it only closes the dialog.
		_dialog = new AlertDialog.Builder(_parent, R.style.UiAlertDialogTheme)
						.setTitle(strTitle)
						.setPositiveButton("Cancel", null)
						.setView(listview)
						.show();		
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		if (_dialog != null) {
			_dialog.dismiss();
			_dialog = null;
		}
		
		// The position indexes the same list that is shown, so the parent entry, when present, is
		// at position 0.
		FileInfo	fileInfo = _fileInfoArrayAdapter.getItem(position);
		if (fileInfo.getFile().isDirectory()) {
			show(fileInfo.getFile());
		} else {
			_listener.onFileSelect(fileInfo.getFile());
		}
	}
	
	// ファイル情報クラス
	private class FileInfo implements Comparable<FileInfo> {
		boolean _parentDirectory;
		private File _file;
		
		public FileInfo(File file, boolean parent) {
			_parentDirectory	= parent;
			_file				= file;
		}
		public FileInfo(File file) {
			this(file, false);
		}
		
		public String getName(){
			// Directory names get a trailing slash; the parent entry always shows ".." whatever
			// its real name.
			return _parentDirectory ? ".." : _file.isDirectory() ? (_file.getName() + "/") : _file.getName(); 
		}
		
		public File getFile() {
			return _file;
		}

		// ソートのための比較関数
		@Override
		public int compareTo(FileInfo another) {
			int	ret = 0;
			// Example: b.txt, a.txt, A.txt and a folder docs sort as docs/, A.txt, a.txt, b.txt.
			// The exact comparison breaks case-insensitive ties, which puts uppercase first.
			if (this._file.isDirectory() && !another._file.isDirectory()) {
				// ディレクトリを先に
				ret = -1;
			} else if (!this._file.isDirectory() && another._file.isDirectory()) {
				// ファイルは後に
				ret = 1;
			} else {
				// フォルダ同士もしくはファイル同士
				ret = this._file.getName().compareToIgnoreCase(another._file.getName());
				if (ret == 0) {
					// 大文字、小文字が関係なく一致していた場合は大文字を優先
					ret = this._file.getName().compareTo(another._file.getName());
				}
			}
			return ret;
		}
	}

	// 選択可能なファイルのフィルタークラス
	private class ExtFilter implements FileFilter {
		String[]	_extensions;
		boolean		_directory;

		ExtFilter(String[] extensions, boolean directory) {
			_extensions		= extensions;
			_directory		= directory;
		}

		@Override
		public boolean accept(File file) {
			boolean	ret = true;
			// Directories pass only when the directory flag is set. All files pass when extensions
			// is null; otherwise a file's name must end with one of them, case-sensitively. So
			// .txt matches a.txt but not a.TXT, and an empty array accepts no file.
			if (file.isDirectory()) {
				// ディレクトリの時は、ディレクトリ選択フラグを返す
				ret = _directory;
			} else if (_extensions != null) {
				// ファイルの時、拡張子を判断
				ret = false;
				for(String extension : _extensions) {
					if (file.getName().endsWith(extension)) {
						ret = true;
						break;
					}
				}
			}
			return ret;
		}
		
		public boolean isDirectoryEnabled() {
			return _directory;
		}
	}

	// ファイル一覧表示用アダプタ
	private class FileInfoArrayAdapter extends	ArrayAdapter<FileInfo> {
		private List<FileInfo>	_listFileInfo;
		
		public FileInfoArrayAdapter(Context context, List<FileInfo> objects) {
			// -1 is passed as the row layout because getView builds each row itself.
			super(context, -1, objects);
			
			_listFileInfo = objects;
		}
		
		@Override
		public FileInfo getItem(int position) {
			return _listFileInfo.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is a padded LinearLayout around a TextView tagged text; a recycled row's
			// TextView is found again by that tag.
			if (convertView == null) {
				Context context = getContext();
				LinearLayout layout = new LinearLayout(context);
				layout.setPadding(10, 10, 10, 10);
				
				convertView = layout;
				
				TextView	textview = new TextView(context);
				textview.setTag("text");
				textview.setPadding(10, 10, 10, 10);
				
				layout.addView(textview);
			}
			
			FileInfo fileinfo = _listFileInfo.get(position);
			TextView textview = (TextView)convertView.findViewWithTag("text");
			textview.setText(fileinfo.getName());
			
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {	// すべての項目を選択可能にする
			return true;
		}
	}
}
