/*
 * Shows the note templates found in the template folder as a grid and reports taps on them. The
 * constructor asks the document manager for the IDs of every document of one MIME type in that
 * folder, wraps each with its metadata and icon path in a SelectNoteItem, and binds that list to
 * an ArrayAdapter whose getView inflates or reuses the item views. A tap or long press maps the
 * grid position back to the same list and passes the item's document ID to the Listener. _activity
 * is set before the list is built because the error path and the adapter both read it, and the
 * Listener is read only when an item is touched.
 */
package com.zenvitec.ui.library.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.NormalGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class NoteTemplateSelector extends NormalGridView {
	
	/**
	 * Used as the adapter's context and passed to the error handler, so it must be assigned before
	 * getItemList and prepareNormalView run.
	 */
	private Activity _activity;
	private ArrayList<SelectNoteItem> _itemList;
	
	/**
	 * Checked by setThumbnailImage before a thumbnail file is decoded; being a WeakHashMap, an
	 * entry can vanish once its key is no longer strongly reachable elsewhere.
	 */
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();
	
	private Activity getActivity() {
		return _activity;
	}
	
	public void setOnNoteTemplateSelectorListener(Listener listener) {
		this._listener = listener;
	}
	
	/**
	 * Read by both click handlers at the moment of the touch, so it can be registered after
	 * construction but must be set before the user touches an item.
	 */
	private Listener _listener;
	
	
	/**
	 * コンストラクタ
	 */
	public NoteTemplateSelector(Context context, Activity activity) {
		super(context);

		// セレクタ
		setSelector(new ColorDrawable(0));

		//------------------------------------------
		// 変数をセット
		//------------------------------------------
		this._activity = activity;
		// getItemList must run after _activity is assigned, because on failure it passes
		// getActivity() to the error handler; prepareNormalView in turn hands this same list to
		// the adapter.
		_itemList = getItemList();
		
		//------------------------------------------
		// ノーマル用の準備
		//------------------------------------------
		prepareNormalView();
		
		//------------------------------------------
		// タップ
		//------------------------------------------
		OnItemClickListener onClick = new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter wraps this same _itemList, so a grid position is also an index into
				// the list.
				SelectNoteItem selectedNote = getItem(position);
				
				_listener.onItemClicked( selectedNote.getDocumentId() );
			}
		};
		
		this.setOnItemClickListener(onClick);
		
		//------------------------------------------
		// 長押し
		//------------------------------------------
		OnItemLongClickListener onLongClick = new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				SelectNoteItem selectedNote = getItem(position);
				
				_listener.onItemLongClicked( selectedNote.getDocumentId() );
				// Returning true marks the long press as consumed, so the grid does not also treat
				// the same gesture as a plain tap.
				return true;
			}
		};
		
		this.setOnItemLongClickListener(onLongClick);
	}
	
	/**
	 * 指定ポジションの項目を取得
	 */
	private SelectNoteItem getItem(int pos) {
		// Positions outside 0..size-1 yield null; for example, with 3 items, -1 and 3 both return
		// null.
		if ( 0 <= pos && this._itemList.size() > pos) {
			return this._itemList.get(pos);
		}
		return null;
	}
	
	/**
	 * 表示するノートアイテムリストを取得
	 */
	private ArrayList<SelectNoteItem> getItemList() {
		ArrayList<SelectNoteItem> itemList = null;
		try {
			itemList = new ArrayList<SelectNoteItem>();

			//===================================
			// リストを生成
			//===================================
			DmDocumentManager documentManager = DmDocumentManager.getInstance();

			CabinetTreeItem currentNode = this.getCurrentNode();
			
			// 現在のフォルダからテンプレートファイルのIDを取得
			List<String> documentIds = CabinetUtils.getDocumentIDs(currentNode, "application/vnd.zenvitec.model.atdoc");

			// Each ID becomes one item in folder order, with its metadata and icon path fetched up
			// front so binding needs no further document manager calls.
			int size = documentIds.size();
			
			for (int i = 0; i < size; i++) {
				String documentId = documentIds.get(i);

				boolean isContinue = true;
				if (isContinue) {
					// ドキュメントIDからメタデータを取得し、アイテムを生成
					DmDocumentMetaData metaData = documentManager.getDocumentInfo(documentId);
					
					// サムネイルパス
					String thumbPath = documentManager.getDocumentIconImagePath(documentId);
					
					// アイテムを追加
					itemList.add(
							new SelectNoteItem(
									NoteListItemType.NoteListItemType_Note,
									documentId,
									metaData,
									thumbPath
							)
					);
				}
			}
		} catch (CmException e) {
			// Any CmException logs, runs the shared error handler, and then replaces a partly
			// filled list with an empty one, so the grid shows nothing instead of a partial set.
			CmLog.error(e, "[SelectNote] :: ERROR getItemList:");
			// エラー処理
			CabinetUtils.dmErrorAnalise(this.getActivity(), e);
			itemList = new ArrayList<SelectNoteItem>();
		}
		return itemList;
	}
	
	
	/**
	 * フォルダのカレントノードを取得する
	 */
	private CabinetTreeItem getCurrentNode() {
		CabinetTreeItem currentNode = null;
		
		// The node is always the template folder, so the list holds templates only.
		currentNode = CabinetTreeItem.createAsTemplateFolder();
		
		return currentNode;
	}
	
	//---------------------------------------------------------------------------------------
	//	ビュー
	//---------------------------------------------------------------------------------------
	
	/**
	 * ノーマル用の View 作成
	 */
	private void prepareNormalView() {
		//-------------------------------------------------------
		// Adapter の作成
		//-------------------------------------------------------
		ArrayAdapter<SelectNoteItem> normalViewAdapter = new ArrayAdapter<SelectNoteItem>(this.getActivity(), 0, _itemList) {
			// The layout resource 0 passed to ArrayAdapter is never inflated, because this
			// override inflates item_notetemplateselector_doc itself.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				
				// An out-of-range position gets an empty placeholder View instead of an exception.
				if(position <0 || _itemList.size() <= position) {
					return new View(getActivity());
				}
				
				NormalViewHolder holder = null;
				
				//=============================
				// アイテムを取得
				//=============================
				SelectNoteItem currentItem = this.getItem(position);

				//=============================
				// 表示項目の View を取得・生成
				//=============================
				if (view != null && ((NormalViewHolder)view.getTag()).getType() == currentItem._type) {
					// キャッシュがあれば再利用
					holder = (NormalViewHolder)view.getTag();
				}else {
					// 無ければ新規 View を生成
					LayoutInflater inflater = UiCurrentActivityManager.getInstance().getCurrentActivity().getLayoutInflater();
					// Inflating with attachToRoot false lets the grid attach the view itself while
					// the parent still supplies layout params.
					View newView = inflater.inflate(
							R.layout.item_notetemplateselector_doc,
							parent,
							false);
    				
    				// The holder keeps the child views found here, so a reused view is rebound
    				// without another findViewById.
    				NormalDocumentViewHolder documentHolder = new NormalDocumentViewHolder();
					
					documentHolder._thumbnail = (ImageView)newView.findViewById(R.id.thumbnail);
					documentHolder._mainText = (TextView)newView.findViewById(R.id.mainText);
					documentHolder._templateIcon = (ImageView)newView.findViewById(R.id.cabinetnotetemplateicon);
	
					//=============================
					// テンプレート表示を制御
					//=============================
					NoteTemplateSelector.this.setTemplateIconVisibility(documentHolder._templateIcon, NoteTemplateSelector.this.isTemplate(currentItem._metadata));
					
					holder = documentHolder;
					view = newView;
					if(view != null) {
						view.setTag(holder);
					}
				}
				
				//=============================
				// 項目に応じて表示項目を設定
				//=============================
				//ThumbnailにItemを保持
				holder._thumbnail.setTag(currentItem);
				
				String label = NoteTemplateSelector.this.getTitleString(currentItem);
				holder._mainText.setText(label);
				// Visibility is set again on every bind because a reused view may last have shown
				// an item with the opposite template flag.
				NoteTemplateSelector.this.setTemplateIconVisibility(((NormalDocumentViewHolder)holder)._templateIcon, NoteTemplateSelector.this.isTemplate(currentItem._metadata));

				if (NoteListItemType.NoteListItemType_Note == currentItem._type) {
					// Thumbnails load only for note items, which is currently the only item type.
					NoteTemplateSelector.this.setThumbnailImage(currentItem, holder._thumbnail);
				}
				
				return view;
			}
		};
		//---------------------------------------------------------------------------
		// 作成した Adapter を Grid View にセット
		//---------------------------------------------------------------------------
		this.setAdapter(normalViewAdapter);
		normalViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * テンプレート用フラグ取得
	 */
	private boolean isTemplate(Object metaData) {
		
		// Anything that is not DmDocumentMetaData, including null, counts as not a template.
		if (metaData instanceof DmDocumentMetaData) {
			DmDocumentMetaData metaDataObject = (DmDocumentMetaData) metaData;
			return metaDataObject.getTemplateFlg();
		}
		return false;
	}
	
	/**
	 * テンプレート用アイコンの表示切替をセットする
	 */
	private void setTemplateIconVisibility(ImageView templateIcon, boolean templateFlg) {

		// GONE, unlike INVISIBLE, also frees the icon's space in the layout.
		if (templateFlg) {
			// ノートアイテム(doc,mhc)にテンプレート用アイコンをセット
			templateIcon.setVisibility(View.VISIBLE);
		}else {
			// ノートアイテムにテンプレート用アイコンをセットしない
			templateIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * テキストを取得
	 * @param item 表示するITEM
	 * @return String 表示するテキスト
	 */
	private String getTitleString(SelectNoteItem item) {
	
		String title = "";
		title = item.getTitle();
    	return title;
	}
	
	/**
	 * CurrentItemからサムネイルイメージを取得セットする
	 * @param currentItem 表示するITEM
	 * @param thumbnail サムネイルを表示する ImageView
	 */
	private void setThumbnailImage(SelectNoteItem currentItem, ImageView thumbnail) {
		
		Bitmap thumbnailImage = null;
		
		// Without an icon path the placeholder image is shown directly.
		if (currentItem._thumbnailPath != null) {

			String docid = currentItem.getDocumentId();
			if(docid != null) {
				thumbnailImage = _imageCache.get(currentItem);
			}
			
			// When no cached bitmap is found, the file is decoded at the normal thumbnail size
			// without the shadow; if decoding returns null, the placeholder branch below is used.
			if (thumbnailImage == null) {
				Bitmap bmap = ImageUtils.createBitmapFromFile2(currentItem._thumbnailPath,
						CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
						CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
				if(bmap != null) {
					thumbnailImage = bmap;
				}
			}
			if (thumbnailImage != null) {
				// The drawable takes its resources from whichever activity is current now, not
				// from _activity.
				Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				Drawable drawable = new BitmapDrawable(activity.getResources(), thumbnailImage);
				thumbnail.setImageDrawable(drawable);
				drawable.setCallback(null);
			} else {
				//--------------------------------------------
				// サムネイルがセット出来ない場合
				//--------------------------------------------
				thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
			}
		}else{
			//--------------------------------------------
			// パスが取れない場合
			//--------------------------------------------
			thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
		}
		//--------------------------------------------
		// 背景画像は共通
		//--------------------------------------------
		thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
	}
	
	//---------------------------------------------------------------------------------------
	//	タイプ
	//---------------------------------------------------------------------------------------
	
	/**
	 * ノートリストアイテムタイプ
	 */
	private enum NoteListItemType {
		/**
		 * The only value, so every holder and item uses it and the type check in getView always
		 * passes for reused views.
		 */
		NoteListItemType_Note, // ノート
	};

	//---------------------------------------------------------------------------------------
	//	ビューホルダーベース
	//---------------------------------------------------------------------------------------
	
	/**
	 * ビューホルダーベース
	 */
	abstract static class ViewHolder {
		/**
		 * getView compares this with the item's type to decide whether a reused view can be
		 * rebound.
		 */
		abstract NoteListItemType getType();
	}
	
	//---------------------------------------------------------------------------------------
	//	ノーマルビューホルダー
	//---------------------------------------------------------------------------------------
	
	/**
	 * ノーマルビューホルダー
	 */
	abstract static class NormalViewHolder extends ViewHolder{
		public ImageView _thumbnail;
		public TextView _mainText;
	}
	
	/**
	 * The only concrete holder; getView casts to it to reach the template icon.
	 */
	private static class NormalDocumentViewHolder extends NormalViewHolder {
		public ImageView _templateIcon;
		
		@Override
		public NoteListItemType getType() {
			return NoteListItemType.NoteListItemType_Note;
		}
	}
	
	/**
	 * ノーマルモードのアイテム
	 */
	class SelectNoteItem {
		
		/**
		 * For note items, content holds the document ID as a String, and metadata is expected to
		 * be DmDocumentMetaData.
		 */
		public SelectNoteItem(NoteListItemType type, Object content, Object metadata, String thumbnailPath) {
			this._type = type;
			this._content = content;
			this._metadata = metadata;
			this._thumbnailPath = thumbnailPath;
		}
		
		public SelectNoteItem(NoteListItemType type, Object content) {
			this(type, content, null, null);
		}
		
		public String getDocumentId() {
			
			String documentId = null;
			
			// Only note items yield an ID; the cast requires content to be a String.
			if (NoteListItemType.NoteListItemType_Note == this._type) {
				documentId = (String)this._content;
			} else {
				documentId = null;
			}
			return documentId;
		}
		
		private NoteListItemType _type; // タイプ

		private Object _content; // コンテンツ(ドキュメントIDが入ってる)

		private Object _metadata;
		
		private String _thumbnailPath;
		
		/**
		 * タイトル取得
		 */
		private String getTitle() {
			// Requires _metadata to be a DmDocumentMetaData, which getItemList always supplies.
			return ((DmDocumentMetaData) _metadata).getTitle();
		}
	}
	
	/**
	 * Both callbacks receive the document ID of the touched item.
	 */
	public interface Listener {
		public void onItemClicked(String noteID);
		public void onItemLongClicked(String noteID);
	}
}
