/*
 * Base for link jumps: it keeps the link's URI, its jump type and an optional thumbnail, and
 * builds NtJumpLocation instances from noteanytime or other URIs. The thumbnail is held both as a
 * Blob and as a model. A modified flag tells readyThumbModelWithModelManager whether the model
 * must be rewritten from the blob. The base performJump opens the URI in an external app,
 * NtJumpLocation replaces it with navigation inside the note, and showJumpErrorDialog reports a
 * missing target page.
 */
package com.zenvitec.nt;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.List;

public abstract class NtLinkJump
{
	//==========================================================
	//定数
	//==========================================================
	//"noteanytime:///notes/<note>/pages/<page>?type=<type>&scale=<scale>&offset=<x>,<y>&size=<width>,<height>"

	public final static String MMJNT_NOTE_ANYTIME_SCHEME = "noteanytime";
	public final static String MMJNT_NOTE_ANYTIME_CATEGORY_ROOT = "/";
	public final static String MMJNT_NOTE_ANYTIME_CATEGORY_NOTES = "notes";
	public final static String MMJNT_NOTE_ANYTIME_CATEGORY_PAGES = "pages";
	public final static String MMJNT_NOTE_ANYTIME_PARAM_TYPE = "type";
	public final static String MMJNT_NOTE_ANYTIME_PARAM_SCALE = "scale";
	public final static String MMJNT_NOTE_ANYTIME_PARAM_OFFSET = "offset";
	public final static String MMJNT_NOTE_ANYTIME_PARAM_SIZE = "size";

	public final static int MMJNT_PAGE_LINK_THUMBNAIL_SIZE = 80;

	//==========================================================
	//	リンクジャンプタイプ
	//	1.Generic     外部アプリへのジャンプ
	//	2.Page        ページ単体へのジャンプ
	//	3.Unit        ブロックへのジャンプ
	//	4.Link        破線でくくられたエリアにフィットして移動
	//	5.ActiveLocation その矩形にフィットして移動
	//	6.Location    その矩形にフィットして移動
	//==========================================================
	public enum Type {
		Generic(1),
		Page(2),
		Unit(3),
		Link(4),
		ActiveLocation(5),
		Location(6),
		ERROR(-1);

		final int _intValue;

		private Type(int value) {
			_intValue = value;
		}

		public int intValue() {
			return _intValue;
		}

		/**
		 * Unknown numbers map to ERROR instead of throwing, so a link whose type value is bad
		 * still constructs.
		 */
		public static Type valueOf(int intValue) {
			Type result = ERROR;
			for (Type val : Type.values()) {
				if (val.intValue() == intValue) {
					result = val;
					break;
				}
			}
			return result;
		}
	}


	//==========================================================
	//	リンクジャンプが持つ保存機能
	//==========================================================
	private Uri m_url;
	private Blob m_thumbnail;
	private IModel m_thumbModel;
	/**
	 * True when m_thumbnail has changed since it was last copied into, or loaded from,
	 * m_thumbModel.
	 */
	private boolean m_thumbnailModified;

	public Blob getThumbnail() { return m_thumbnail; }
	public void setThumbnail(Blob value) {
		m_thumbnail = value;
		m_thumbnailModified = true;
	}

	public IModel getThumbModel() { return m_thumbModel; }
	public void setThumbModel(IModel thumbModel){
		m_thumbModel = thumbModel;
		// The blob is read from key "v", the same key readyThumbModelWithModelManager writes, and
		// the flag is cleared because blob and model now agree.
		m_thumbnail = thumbModel.getPropertyAsBlob("v");
		m_thumbnailModified = false;
		thumbModel.purgeMemory(false);
	}

	//	初期化
	public static NtJumpLocation linkJumpWithURL( Uri url )
	{
		// Null input returns null; for the noteanytime scheme only pages/<page> and
		// notes/<doc>/pages/<page> paths, with exact-case segment names, give a link, and any
		// other such path returns null.
		NtJumpLocation link = null;

		if (url != null)
		{
			String scheme = url.getScheme();
			// URIs of any other scheme go straight to NtJumpLocation, which throws CmException
			// unless their path has the pages form.
			if(MMJNT_NOTE_ANYTIME_SCHEME.equals(scheme))
			{
				//pages/page、notes/note/pages/pageいずれかの形式のみ対応
				List<String> pathComponents = url.getPathSegments();
				if(pathComponents.size() >= 2)
				{
					if(MMJNT_NOTE_ANYTIME_CATEGORY_PAGES.equals(pathComponents.get(0)))
					{
						link = new NtJumpLocation(url);
					}
					else if(MMJNT_NOTE_ANYTIME_CATEGORY_NOTES.equals(pathComponents.get(0)) && (pathComponents.size() >= 4))
					{
						if(MMJNT_NOTE_ANYTIME_CATEGORY_PAGES.equals(pathComponents.get(2)))
						{
							link = new NtJumpLocation(url);
						}
					}
				}
			}
			else		link = new NtJumpLocation(url);
		}
		return link;
	}

	public static NtJumpLocation linkJumpWithURLString( String url )
	{
		return (url == null) ? null : linkJumpWithURL(Uri.parse(url));
	}

	protected NtLinkJump( Uri url )
	{
		m_url = url;
		m_thumbnail = null;
		m_thumbModel = null;
		m_thumbnailModified = false;
		// Type starts as Generic; NtJumpLocation overwrites it with the parsed or given type.
		m_linkJumpType = Type.Generic;
	}

	protected NtLinkJump( String url )
	{
		m_url = Uri.parse(url);
		m_thumbnail = null;
		m_thumbModel = null;
		m_thumbnailModified = false;
		m_linkJumpType = Type.Generic;
	}

	//==========================================================
	//	アクセス
	//==========================================================
	//リンクジャンプタイプ定義

	private Type m_linkJumpType;

	public Type getLinkJumpType(){return m_linkJumpType;}
	public void  setLinkJumpType(Type linkJumpType){m_linkJumpType = linkJumpType;}

	public String toURLString()	{return m_url.toString();	}


 	//==========================================================
	//	ユーティリティ
	//==========================================================
	//	リンクジャンプの比較対象はurlの文字列内容による
	public boolean isEqualToURL( NtLinkJump link )	{return m_url.equals(link.m_url);}

	//	アクセス時型の効たぬ場合はfalse;
	public boolean hasMemoryLocation( NtNoteController note ) {	return false;	}

	public boolean performJump( NtNoteController note, NtCommandManager mng )
	{
		boolean sts = false;
		//外部アプリで開く
		Intent intent = new Intent(Intent.ACTION_VIEW, m_url);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Always reports success once the activity is started; returns false if no app
		// handles the URI.
		try {
			CmUtils.getApplicationContext().startActivity(intent);
			sts = true;
		} catch (ActivityNotFoundException e) {
			sts = false;
		}
		return sts;
	}

	public void  showJumpErrorDialog()
	{
		AlertDialog.Builder dialog;

		// The dialog is attached to whichever activity NtEditorWindowController reports as
		// current, and it uses a fixed fragment tag.
		dialog = new AlertDialog.Builder( NtEditorWindowController.getCurrentActivity(), R.style.UiAlertDialogTheme);
		dialog.setTitle(R.string.LinkJump_Msg_Error_Title);
		dialog.setMessage(R.string.LinkJump_Msg_Error_Message);
		dialog.setPositiveButton(R.string.Msg_OK, null);

		UiAlertDialog alertDialog = new UiAlertDialog(dialog);
		alertDialog.show(NtEditorWindowController.getCurrentActivity().getFragmentManager(),
				"showJumpErrorDialog");
	}
	
	/**
	 * Returns the model to persist for the thumbnail. When nothing has changed it is the existing
	 * one. Otherwise the blob is stored under "v" in the existing model or a new "map" model, or
	 * the model is dropped and null returned when the blob is null. In that null case the flag
	 * stays set, so later calls keep returning null until a thumbnail is set.
	 */
	public IModel readyThumbModelWithModelManager( IModelManager manager ){
		if(m_thumbnailModified == false){
			return m_thumbModel;
		}

		if(m_thumbnail != null){
			if(m_thumbModel == null){
				m_thumbModel = manager.newModel("map");
			}
			m_thumbModel.setProperty("v", m_thumbnail);
			m_thumbnailModified = false;
		}else{
			if(m_thumbModel != null){
				m_thumbModel = null;	// ガベージコレクタで伝搬するためnullクリアするだけでOK
			}
		}
		return m_thumbModel;
	}
}
