/*
 * Moves pages and drawing items between the system clipboard and a cache file by means of three
 * fixed content URIs. putClipboard puts one of these URIs on the clipboard, and getType and
 * openFile later resolve it; openFile always returns a read-only descriptor on the shared exchange
 * file in the cache directory. getClipboardType classifies the current clip as text, page or
 * drawing item by its MIME type. getClipboard returns the exchange file directly for this
 * provider's own URIs, or first copies any other matching URI's stream into that file, and
 * getImportSource copies any URI into a separate import work file the same way. Query, insert,
 * delete and update are not served.
 */
package com.zenvitec.nt;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NtNoteDataProvider extends ContentProvider {

	/**
	 * MIME types returned by getType for each URI and compared in getClipboardType; the two
	 * drawitem types differ only by suffix, so they must stay distinct.
	 */
	public static final String MIMETYPE_PAGE = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.page";
	public static final String MIMETYPE_DRAWITEM = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.drawitem.3";
	//note5 drawitem
	public static final String MIMETYPE_DRAWITEM_5 = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.drawitem.5";
	
	/**
	 * Clip kinds returned by getClipboardType: N_INVALID (0) means nothing recognised, N_TEXT (-1)
	 * plain text, and the positive values double as UriMatcher codes and getUri arguments.
	 */
	public static final int N_INVALID = 0;	
	public static final int N_TEXT = -1;
	public static final int N_PAGE = 1;
	public static final int N_DRAWITEM = 2;
	public static final int N_DRAWITEM_5 = 3;
	
	/**
	 * Path segments under the provider authority; the same strings register the matcher and build
	 * the URIs below, so both must stay in step.
	 */
	private static final String URI_TYPE_PAGE = "page";
	private static final String URI_TYPE_DRAWITEM = "drawitem";
	private static final String URI_TYPE_DRAWITEM_5 = "drawitem5";
	private static final Uri URI_PAGE = Uri.parse("content://com.zenvitec.noteanytime2.provider/" + URI_TYPE_PAGE);
	private static final Uri URI_DRAWITEM = Uri.parse("content://com.zenvitec.noteanytime2.provider/" + URI_TYPE_DRAWITEM);
	private static final Uri URI_DRAWITEM_5 = Uri.parse("content://com.zenvitec.noteanytime2.provider/" + URI_TYPE_DRAWITEM_5);
	
	/**
	 * Both work files live in the application cache directory; the separate names keep an import
	 * from overwriting clipboard data.
	 */
	private static final String CLIPBOARD_EXCHANGE_FILENAME = "__exchange.state";
	private static final String IMPORT_WORK_FILENAME = "__importing.state";
	
	/**
	 * Maps each of the three provider URIs to its N_ code; any other URI matches NO_MATCH (-1).
	 */
	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.zenvitec.noteanytime2.provider", URI_TYPE_PAGE, N_PAGE);
		sUriMatcher.addURI("com.zenvitec.noteanytime2.provider", URI_TYPE_DRAWITEM, N_DRAWITEM);
		sUriMatcher.addURI("com.zenvitec.noteanytime2.provider", URI_TYPE_DRAWITEM_5, N_DRAWITEM_5);
	}


	static final boolean dupsrcfile = false;
	
	@Override
	public boolean onCreate() {
		// Nothing to set up; the provider keeps no state besides the static matcher.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Queries are not served; data is reached only through openFile.
		return null;
	}
	
	@Override
	public String getType(Uri uri) {

		// An unknown URI yields null, which getClipboardType reads as N_INVALID.
		switch (sUriMatcher.match(uri)) {
		case N_DRAWITEM:
			return MIMETYPE_DRAWITEM;
		case N_DRAWITEM_5:
			return MIMETYPE_DRAWITEM_5;
		case N_PAGE:
			return MIMETYPE_PAGE;
		default:
			return null;
		}
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("cannot insert data.");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("cannot delete data.");
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("cannot delete data.");
	}
	
	private File getWorkFile(String name) {
		return getWorkFile(getContext(), name);
	}
	/**
	 * Resolves name inside the application context's cache directory; the file itself is not
	 * created here.
	 */
	private static File getWorkFile(Context ctx, String name) {
		File workFolder = ctx.getApplicationContext().getCacheDir();
		return new File(workFolder, name);
	}
	
	@Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

		ParcelFileDescriptor ret = null;
		
        // Every URI of this provider is served from the same exchange file
        File file = getWorkFile(CLIPBOARD_EXCHANGE_FILENAME);

        // Opened read-only whatever mode is requested; if the exchange file does not exist, open
        // throws FileNotFoundException to the caller.
        ret = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WORLD_READABLE);

        return ret;
    }
	
	/**
	 * Returns the provider URI for an N_ code, or null for N_INVALID, N_TEXT or any other value,
	 * which putClipboard treats as nothing to copy.
	 */
	public static Uri getUri(int type) {
		Uri ret = null;
		
		switch (type) {
			case N_PAGE:
				ret = URI_PAGE;
				break;
			case N_DRAWITEM:
				ret = URI_DRAWITEM;
				break;
			case N_DRAWITEM_5:
				ret = URI_DRAWITEM_5;
				break;
		}
		return ret;
	}
	
	public static void putClipboard(Context context, int type) {
		Uri uri = getUri(type);
		if(uri != null){
			//				Clipbaordに格納
			String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_URILIST}; 
			// The clip carries only the URI, described as a URI list; the data stays in the
			// exchange file until a reader opens it through openFile.
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData.Item item = new ClipData.Item(null, null, uri);
			ClipData clip = new ClipData("URI", mimeTypes, item);
			clipboard.setPrimaryClip(clip);
		}
	}

	
	/**
	 * Resolves the MIME type through the content resolver, so a foreign URI is classified by
	 * whatever type its own provider reports; a null or unknown type stays N_INVALID.
	 */
	public static int getClipboardType(Context ctx, Uri uri) {
		int ntype = N_INVALID;
		
		ContentResolver cr = ctx.getContentResolver();
        String type = cr.getType(uri);

        if (type != null) {
        	if (type.equalsIgnoreCase(MIMETYPE_DRAWITEM)) {
        		ntype = N_DRAWITEM;
        	}
        	// This chain is separate from the test above; a plain drawitem type fails both tests
        	// below and so keeps N_DRAWITEM.
        	if (type.equalsIgnoreCase(MIMETYPE_DRAWITEM_5)) {
        		ntype = N_DRAWITEM_5;
        	}
        	else if (type.equalsIgnoreCase(MIMETYPE_PAGE)) {
        		ntype = N_PAGE;
        	}
        }
        return ntype;
	}
	
	/**
	 * Inspects only the first clip item: a URI is classified by its MIME type, a text-only item
	 * gives N_TEXT, and no clip, no item or no text gives 0 (N_INVALID).
	 */
	public static int getClipboardType(Context ctx) {
		int ntype = 0;
		
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null) {
			ClipData.Item item = clip.getItemAt(0);
			if (item != null) {
				Uri uri = item.getUri();
				if (uri == null) {
					if (item.getText() != null) {
						ntype = N_TEXT;
					}
				}
				else {
					ntype = getClipboardType(ctx, uri);
				}
			}
		}
		return ntype;
	}
	
	/**
	 * True only for the three exact provider URIs; Uri.compareTo compares string forms, so a URI
	 * with an extra path or query does not count.
	 */
	private static boolean isMine(Uri uri) {
		return (URI_DRAWITEM.compareTo(uri) == 0 || URI_DRAWITEM_5.compareTo(uri)==0 || URI_PAGE.compareTo(uri) == 0);
	}
	
	/**
	 * Copies the stream behind uri into the named cache file, overwriting it, and returns that
	 * file; if the source or destination cannot be opened it logs and returns null, and both
	 * streams are closed in finally either way.
	 */
	private static File getResourceFile(Context ctx, ContentResolver cr, Uri uri, String filename) {
		File dstFile = null;
		InputStream is = null;
		OutputStream os = null;

		try{
			dstFile = getWorkFile(ctx, filename);
			is = cr.openInputStream(uri);
			os=new BufferedOutputStream(new FileOutputStream(dstFile));
			CmUtils.copyStream(os, is);
		} catch (FileNotFoundException e) {
			CmLog.error(e);
			dstFile = null;
		}finally{
			if(is!=null){try {	is.close();	} catch (IOException e) {CmLog.error(e);}}
			if(os!=null){try {	os.close();	} catch (IOException e) {CmLog.error(e);}}
		}

		return dstFile;
	}
	
	/**
	 * Returns a file holding clipboard data only when the first clip item is a URI whose type
	 * equals nType, otherwise null. Example: with N_PAGE requested and this provider's page URI on
	 * the clipboard, the exchange file is returned as is, while a page URI from another provider
	 * is first copied into that same file.
	 */
	public static File getClipboard(Context ctx, int nType) {
		File dstFile = null;

		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null) {
			ClipData.Item item = clip.getItemAt(0);
			if (item != null) {
				Uri uri = item.getUri();
				if (uri != null) {
					ContentResolver cr = ctx.getContentResolver();
					int nClipboardType = getClipboardType(ctx, uri);
					if (nType == nClipboardType) {
						// This provider's own URIs already point at the exchange file, so copying
						// would read and write the same file.
						if (isMine(uri)) {
							dstFile = getWorkFile(ctx, CLIPBOARD_EXCHANGE_FILENAME);
						}else{
							dstFile = getResourceFile(ctx, cr, uri, CLIPBOARD_EXCHANGE_FILENAME);
						}
					}
				}
			}
		}
		return dstFile;
	}
	
	/**
	 * Always copies, even for this provider's URIs, into the import work file; null when the copy
	 * cannot open its files.
	 */
	public static File getImportSource(Context ctx, Uri uri) {
		File dstFile = null;

		ContentResolver cr = ctx.getContentResolver();
		dstFile = getResourceFile(ctx, cr, uri, IMPORT_WORK_FILENAME);
		
		return dstFile;
	}
}
