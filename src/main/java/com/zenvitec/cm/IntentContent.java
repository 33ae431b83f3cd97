/*
 * Wraps content handed to the app by an incoming Intent as a file, an HTTP(S) download stream or a
 * content-provider stream, together with a MIME type and a display name. getContent routes by
 * action to getContentForView or getContentForSend. These fill in unknown MIME types, add a
 * default extension to the name, and refuse files inside the app's own data directory. getFile
 * copies a stream into a temporary file on demand. dispose closes the stream and deletes that
 * temporary file, so each instance should be disposed after use.
 */
package com.zenvitec.cm;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class IntentContent
{
	private static final String TEMP_PREFIX = "imp";
	/**
	 * Sixty seconds in milliseconds, used as both the connection and the socket timeout for
	 * downloads.
	 */
	public static final long TIMEOUT_INTERVAL = 60*1000;
	private static final String DEFAULT_NAME = "import";
	
	private File 		_file;
	private InputStream _stream;
	private String 		_mimeType;
	private String		_name;
	/**
	 * Set only by realizeFile. Files passed in by the caller are therefore never deleted by
	 * dispose.
	 */
	private boolean		_deleteOnDispose = false;

	/**
	 * 	コンストラクタ
	 */
	private IntentContent(File file,InputStream stream,String mimeType,String name)
	{
		_file = file;
		_stream = stream;
		_mimeType = mimeType;
		_name = name;
	}
	
	private IntentContent(File file, String mimeType)
	{
		this(file, null, mimeType, null);
	}
	
	private IntentContent(InputStream stream, String mimeType, String name)
	{
		this(null, stream, mimeType, name);
	}

	/**
	 * 	コンテントリソースを破棄
	 */
	public void dispose()
	{
		if (_stream != null) {
			try {
				_stream.close();
			}
			catch (IOException e) {
				CmLog.error(e);
			}
			_stream = null;
		}
		if (_deleteOnDispose && _file != null) {
			_file.delete();
			_file = null;
		}
	}

	/**
	 * ファイル取得
	 */
	public File getFile()
	{
		// Returns null when the stream could not be copied to a temporary file.
		realizeFile() ;
		return _file ;
	}
	
	/**
	 * ファイル名を取得
	 */
	public String getFilename() {
		// File-based content has no name, so the file's own name is used.
		if (_name != null && _name.length() > 0) {
			return _name;
		}
		return _file.getName();
	}

	/**
	 * ストリームを取得
	 */
	public InputStream getInputStream()
	{
		// The stream is opened once and cached. Repeated calls return the same stream, sharing its
		// read position, and dispose closes it.
		if (_stream == null && _file != null) {
			try {
				_stream = new FileInputStream(_file);
			}
			catch (FileNotFoundException e) {
				CmLog.error(e);
				return null;
			}
		}
		return _stream;
	}

	/**
	 * 	コンテントのMIMEタイプを取得
	 */
	public String getMimeType()
	{
		return _mimeType;
	}

	/**
	 * Intentからコンテントを生成（デフォルトの拡張子付き）
	 */
	public static IntentContent getContent(Intent i, ContentResolver r, String defaultExt)
	{
		IntentContent content = null;
		String action = i.getAction();

		// The custom edit action is handled like ACTION_VIEW. Any other action yields null.
		if (Intent.ACTION_VIEW.equals(action) || "com.zenvitec.note.CUSTOM_EDIT".equals(action)) {
			content = getContentForView(i, r, defaultExt);
		}
		else if (Intent.ACTION_SEND.equals(action)) {
			content = getContentForSend(i, r, defaultExt);
		}

		return content;
	}

	/**
	 * ACTION_VIEW の Intentからコンテントを生成（デフォルトの拡張子付き）
	 */
	public static IntentContent getContentForView(Intent i, ContentResolver r, String defaultExt)
	{
		String scheme = i.getScheme();
		IntentContent ret = null;
		String mime = getMimeType(i);
		
		if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			String path = i.getData().getPath();
			File file = new File(path);
			// A file under the app's private data directory is refused, and null is returned.
			if (!isInPrivateDataDirectory(file)) {
				mime = fillMimeType(mime, path);
				ret = new IntentContent(file, mime);
			}
		} else if ("http".equals(scheme) || "https".equals(scheme)) {
			Uri uri = i.getData();
			// A downloaded stream has no name of its own. It gets the default name plus an
			// extension from the MIME type or defaultExt.
			String fn = setDefaultExtension(DEFAULT_NAME, mime,defaultExt);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet();
			
			final HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, (int)TIMEOUT_INTERVAL);
			HttpConnectionParams.setSoTimeout(params, (int)TIMEOUT_INTERVAL);

			try {
				httpGet.setURI(new URI(uri.toString()));
				HttpResponse hr = client.execute(httpGet);
				int status = hr.getStatusLine().getStatusCode();
				// Only status 200 is accepted. The open response stream becomes the content
				// stream, and any failure is logged and gives null.
				if (status == 200) {
					InputStream is = hr.getEntity().getContent();
					mime = fillMimeType(mime, fn);
					ret = new IntentContent(is, mime, fn);
				}
			} catch (Exception e) {
				CmLog.error("Failed to download uri [" + uri.toString() + "]", e);
			}
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			InputStream in = null;
			String fileName = null;
			String[] queryColumns = new String[]{android.provider.OpenableColumns.DISPLAY_NAME};
			Cursor c = null;
			try {
				// The provider is asked only for a display name. A failed or empty query falls
				// back to the default name.
				c = r.query(i.getData(), queryColumns, null, null, null);
				if (c != null) {
					c.moveToFirst();
					int fileNameIndex = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
					if (fileNameIndex >= 0) {
						fileName = c.getString(fileNameIndex);
					}
				}
			} catch (SQLiteException ex) {
				// ignore
			} catch (Exception e) {
				CmLog.debug("IntentContent: ContentResolver#query throws error " + e.toString());
			} finally {
				if (c != null) {
					c.close();
				}
			}
			if (fileName == null || fileName.isEmpty()) {
				fileName = DEFAULT_NAME;
			}
			fileName = setDefaultExtension(fileName,mime,defaultExt);
			mime = fillMimeType(mime, fileName);
			try {
				in = r.openInputStream(i.getData());
				ret = new IntentContent(in, mime, fileName);
			} catch (FileNotFoundException e) {
			}
		}
			
		return ret;
	}
	
	/**
	 * ACTION_SEND の Intentからコンテントを生成（デフォルトの拡張子付き）
	 */
	public static IntentContent getContentForSend(Intent i, ContentResolver r, String defaultExt)
	{
		IntentContent ret = null;
		String mime = getMimeType(i);
		
		// EXTRA_STREAMからUriを取得
		String  fileName = null;
		// The stream URI taken from the extras may be null, and no content is then returned.
		Uri imageUri = (i.getExtras() != null) ? (Uri)i.getExtras().get(Intent.EXTRA_STREAM) : null;
		// mimeタイプがunknownもしくはワイルドカードの場合はデフォルトのセットを試みる
		if ((CmUtils.isUnknownMimeType(mime) || (mime.indexOf('*') >= 0)) && imageUri != null) {
			// An unknown or wildcard type is replaced by one guessed from the extension of the
			// stream URI's path, but only when that guess is known.
			String retExt = CmUtils.getExtension(imageUri.getPath());
			String retMime = CmUtils.getMimeTypeByExtension(retExt);
			if (CmUtils.isUnknownMimeType(retMime) == false) {
				mime = retMime;
			}
		}
		fileName = setDefaultExtension(DEFAULT_NAME, mime, defaultExt);
		mime = fillMimeType(mime, fileName);
		// The private-directory check applies only to file URIs. Content URIs are opened as given.
		if (imageUri != null && ContentResolver.SCHEME_FILE.equals(imageUri.getScheme())
				&& imageUri.getPath() != null && isInPrivateDataDirectory(new File(imageUri.getPath()))) {
			return ret;
		}
		if (imageUri == null) {
			return ret;
		}
		InputStream in = null;
		try {
			in = r.openInputStream(imageUri);
			ret = new IntentContent(in, mime, fileName);
		} catch (FileNotFoundException e) {
		}
		
		return ret;
	}

	/**
	 * ファイルがアプリのデータディレクトリ配下にあるかを判定する
	 */
	private static boolean isInPrivateDataDirectory(File file)
	{
		try {
			String dataDir = new File(CmUtils.getApplicationContext().getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve links and ".." segments. The separator suffix keeps a
			// sibling directory whose name merely starts with the data directory's name from
			// matching.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		}
		catch (IOException e) {
			CmLog.error(e);
			// When the paths cannot be resolved, the file is treated as private and refused.
			return true;
		}
	}

	/**
	 * 与えられた名前に拡張子が含まれない場合、Mimeタイプから拡張子を推測し付加する
	 */
	private static String setDefaultExtension(String aName, String mime, String defaultExt)
	{
		String ext = CmUtils.getExtension(aName);
		String ret = aName;
		
		// A name that already has an extension is left unchanged. Otherwise the MIME mapping is
		// tried first, then defaultExt. If both are null the name stays bare.
		if (ext.isEmpty()) {
			// mimeを元に拡張子を付加する（mimeが不定の場合はデフォルトの拡張子を適用）
			ext = CmUtils.getExtensionByMimeType(mime);
			if (ext == null) {
				ext = defaultExt;
			}
			if (ext != null) {
				ret = aName + ext;
			}
		}
		
		return ret;
	}
	
	private boolean realizeFile()
	{
		File f = _file;
		if (f == null) {
			FileOutputStream out = null;
			String ext = CmUtils.getExtension(_name);
			try {
				// The temporary file takes its suffix from the content name's extension.
				f = File.createTempFile(TEMP_PREFIX, ext, CmUtils.getTemporaryDataDirectory());
				out = new FileOutputStream(f);
				if (CmUtils.copyStream(out, _stream)) {
					// On a successful copy, the file is adopted and marked for deletion in
					// dispose. Clearing f stops the finally block from deleting it.
					_file = f;
					f = null;
					_deleteOnDispose = true;
				}
			}
			catch (IOException e) {
				CmLog.error(e);
			}
			finally {
				if (out != null) {
					try {
						out.close();
					}
					catch (IOException e) {
						CmLog.error(e);
					}
				}
				// f is still set only when the copy failed or threw, so the partial file is
				// removed.
				if (f != null) {
					f.delete();
				}
			}
		}
		return _file != null;
	}

	public static String getMimeType(Intent intent) 
	{
		String mime = intent.getType();
		if (CmUtils.isUnknownMimeType(mime)) {
			// Unknown types are normalised to the generic binary type, which the other methods
			// then try to refine from a file name.
			mime = "application/octet-stream";
		}
		return mime;
	}
	
	private static String fillMimeType(String mime, String fn) 
	{
		// Only unknown or wildcard types are refined. A name-derived type equal to the generic
		// binary type is ignored, so the original value is kept.
		if (CmUtils.isUnknownMimeType(mime) || (mime.indexOf('*') >= 0)) {
			if (fn != null) {
				String retMime = CmUtils.getMimeTypeByFileName(fn);		
				// ファイル名から得たmimeタイプがデフォルトの場合は元のmimeタイプのままにする
				if (!"application/octet-stream".equals(retMime)) {
					mime = retMime;
				}
			}
		}
		
		return mime;
	}
}
