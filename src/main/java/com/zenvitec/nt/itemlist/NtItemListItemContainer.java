/*
 * Keeps a fixed-size slot in an item list that can hold an inflated item view or drop it. load
 * inflates the item layout and wraps its child views in a Holder stored as the item's tag. It then
 * lets the adapter fill the label and thumbnail, and applies the saved check, selection, icon
 * visibility and tag state. purge reads that state back from the item before destroying and
 * removing it. Setters write to the live item when one exists and always to the fields, so calls
 * made while purged take effect on the next load.
 */
package com.zenvitec.nt.itemlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.noteanytime.R;

import java.util.ArrayList;
import java.util.List;

/**
 *	アイテムリストのアイテム表示用のコンテナ
 *	
 *	本クラスがTableViewでいうところのCellにあたる
 *	内部にNTItemListItemを保持し、Viewリサイクルの中心となるクラス
 *	NtItemListAdapterに対応する
 *	@see,NtItemListItem
 *	@see,NtItemListAdapter
 */
@SuppressLint("ViewConstructor")
public class NtItemListItemContainer extends LinearLayout {

	// =========================================================================
	// インスタンス変数
	// =========================================================================

	private NtItemListItem	m_contents = null;	// 中に内包するアイテムへの参照
	/**
	 * These state fields and m_tagInstances hold the copy used while no item is loaded; purge
	 * refreshes them from the item and load pushes them back, so they persist across a purge and
	 * load cycle.
	 */
	private boolean 	m_checked = false;		// destroyの際にチェック状態を保存するためのメンバ変数
	private boolean 	m_selected = false;		// destroyの際にアイテム選択状態を保存するためのメンバ変数
	private int 		m_checkIconVisibility = INVISIBLE;// destroyの際にチェックアイコンの表示状態を保存するための変数
	private int 		m_jumpIconVisibility = INVISIBLE;// destroyの際にジャンプアイコンの表示状態を保存するための変数
	private int			m_infoIconVisibility = INVISIBLE;	// インフォメーションアイコンの表示/非表示状態を保存する
	/**
	 * Index into the items list passed to load; load returns false when it is at or past the list
	 * size.
	 */
	private int     	m_position;  // アイテム位置
	private List<CtTagInstance> m_tagInstances;

	// =========================================================================
	// Public instance 関数群
	// =========================================================================

	//	インスタンスの作成
	public NtItemListItemContainer(Context context, int position) {
		super(context);
		m_position = position;
		m_tagInstances = null;
	}

	//	処理の終了(内包するアイテムをpurgeする)
	public void destroy(){
		// destroy only purges, so the saved state fields survive and a later load can rebuild the
		// item.
		purge();
	}

	/**
	 * dpサイズを、pxサイズに変化
	 * @param iDp
	 */
    private int dpToPx (int iDp) {
		Resources iResources = getResources();
		// applyDimension returns a float that the cast truncates; for example 134 dp at density
		// 2.75 gives 368.5, which becomes 368 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iDp,  iResources.getDisplayMetrics());
    }
	
	// Viewの準備(主にPx関連)
	public void initialize(){
		if (m_contents != null) {
			m_contents.initialize();
		}
		// Fixes the container at 124 by 134 dp whether or not an item is loaded, so a purged slot
		// keeps its size in the list.
		ViewGroup.LayoutParams iLayoutParams = new ViewGroup.LayoutParams(
				dpToPx(124), dpToPx(134));
		setLayoutParams(iLayoutParams);
	}
	
	//	NtItemListItemが生成されているかを判別する(purgeの状態)
	public boolean isPurged() {
		return (m_contents == null);
	}

	// チェック状態をセットする
	public void setChecked(boolean checked) {
		if (m_contents != null) {
			m_contents.setChecked(checked);
		}
		// 実体にチェック状態をセットし、Containerの状態も更新しておく
		// この値はload時に利用される
		m_checked = checked;
	}
	
	// NtItemListItemがチェックされているかを判別する
	public boolean isChecked() {
		// While purged the saved field answers; once loaded, the item's own state is read instead.
		return(m_contents != null ? m_contents.isChecked() : m_checked);
	}
	
	// アイテムのチェックアイコンの表示/非表示をセットする
	public void setCheckIconVisibility(int visibility){
		if (m_contents != null) {
			m_contents.setCheckIconVisibility(visibility);
		}
		m_checkIconVisibility = visibility;
	}
	
	// アイテムのインフォメーションアイコンの表示/非表示をセットする
	public void setInfoIconVisibility(int visibility){
		if (m_contents != null) {
			m_contents.setInfoIconVisibility(visibility);
		}
		m_infoIconVisibility = visibility;
	}
	
	// アイテムのインスタンスタグをセットする
	public void setTagInstances(List<CtTagInstance> tagInstances) {
		if (m_contents != null) {
			m_contents.setTagInstances(tagInstances);
		}
		m_tagInstances = tagInstances;
	}
	
	// アイテムのインスタンスタグを取得する
	public List<CtTagInstance> getTagInstances(){
		// Returns the field rather than the item's value; it follows this class's setter and is
		// refreshed from the item only in purge.
		return m_tagInstances;
	}
	
	// 選択状態を設定する
	public void setSelected(boolean selected){
		// The container's own selected state is set as well as the item's, and the field keeps it
		// for the next load.
		super.setSelected(selected);
		//	本体に選択状態を適用
		if (m_contents != null) {
			m_contents.setSelected(selected);
		}
		// 選択状態の保存
		m_selected = selected;
	}
	
	//	アイテムリストのアイテムとしての値を設定(アイテムのposition：位置設定)
	public void setPosition(int position){
		m_position = position;
	}
	
	//	アイテムリストのアイテムとしての値を取得(アイテムのposition：位置取得)
	public int getPosition(){
		return m_position;
	}
	
	/**
	 * [アイテムリスト]内包するHolderを返す
	 * @return getTag()で保持しているHolder(未読み込みの場合はnull)
	 */
	@SuppressWarnings("unchecked")
	public<T> Holder<T> getHolder() {
		// load sets the tag to the Holder, and the unchecked cast relies on the caller's T
		// matching the adapter that loaded it.
		return m_contents == null ? null : (Holder<T>) m_contents.getTag();
	}
	
	//	描画処理の読み込み(アイテムの読み込み)
	public<T> boolean load(NtItemListAdapter<T> adapter, ArrayList<T> items) {
		
		//	すでに読み込み終わっている場合はここでreturnすればよい
		if (m_contents != null) return false;	// すでにコンテンツを作成している場合は何もせずに戻る
		
		//	アイテムの取得
		T item = null;
		// Locking on items makes the size check and get see the same list, provided other code
		// changing the list locks the same object.
		synchronized(items) {
			//	サイズを確認して存在しない場合はfalseを返す
			if (items.size() <= m_position) {
				return false;
			}
			//	元のデータを取得
			item = items.get(m_position);
		}

		//	layoutファイルからコンテンツを生成
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating against the parent without attaching lets the parent's layout params apply;
		// the item is added to this container at the end of load.
		m_contents = (NtItemListItem) inflater.inflate(R.layout.nt_pagelist_item, (ViewGroup)getParent(), false);
		m_contents.initialize();
		//	コンテンツを作成
		Holder<T> dataWrapper = new Holder<>(m_contents);
		// holderInitialize runs before the tag is set and before item is assigned, so it sees item
		// as null. updateLabel receives this container, so the tag must already be set for
		// getHolder to reach the Holder.
		adapter.holderInitialize(dataWrapper);
		m_contents.setTag(dataWrapper);
		dataWrapper.item = item;
		//	ラベルにデータを設定
		adapter.updateLabel(this);
		adapter.setThumbnail(dataWrapper);
		// 選択状態、チェック状態を実際のViewに適用
		m_contents.setChecked(m_checked);
		m_contents.setCheckIconVisibility(m_checkIconVisibility);
		m_contents.setSelected(m_selected);
		// アイコンの表示状態、タグを復元
		m_contents.setJumpIconVisibility(m_jumpIconVisibility);
		m_contents.setInfoIconVisibility(m_infoIconVisibility);
		m_contents.setTagInstances(m_tagInstances);
		// コンテンツをコンテナに追加
		this.addView(m_contents);
		return true;
	}
	
	//	内包するアイテムを破棄し、その状態をコンテナに保存する
	public<T> void purge() {
		if (m_contents != null) {
			// 選択状態、チェック状態を実体から回収しておく
			m_selected = m_contents.isSelected();
			m_checked =  m_contents.isChecked();
			m_checkIconVisibility = m_contents.getCheckIconVisibility();
			m_jumpIconVisibility = m_contents.getJumpIconVisibility();
			m_infoIconVisibility = m_contents.getInfoIconVisibility();
			m_tagInstances = m_contents.getTagInstances();
			//	NtItemListItemContainerの中身をdestroyする
			m_contents.destroy();
			this.removeAllViews();
			m_contents =  null;
		}
	}

	// =========================================================================
	// Public インナークラス型
	// =========================================================================

	/**
	 *	アイテムの表示要素とデータを保持する、NtItemListItemContainerが持つ情報
	 */
	public class Holder<T> {
	
		public ImageView	thumbnail;
		public TextView		label;
		public T item; // 表示するアイテム
		public ImageView jump;
		
		/**
		 * Finds the thumbnail, label and jump views by id in the inflated item and gives the
		 * thumbnail a drop-shadow background; item stays null until load assigns it.
		 */
		Holder(NtItemListItem v) {
			this.thumbnail	= (ImageView)v.findViewById(R.id.nt_pagelist_item_thumbnail);
			this.thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
			this.label		= (TextView) v.findViewById(R.id.nt_pagelist_item_label);
			this.jump		= (ImageView)v.findViewById(R.id.nt_itemlist_item_jump);
			this.item = null;
		}
		
		// 中身をdestroyする
		void destroy() {
			// サムネイル
			if (this.thumbnail != null) {
				// Each drawable is cast to BitmapDrawable to reach and recycle its bitmap before
				// the references are cleared.
				Drawable drawable = this.thumbnail.getDrawable();
				if (drawable != null) {((BitmapDrawable) drawable).getBitmap().recycle();}
				thumbnail.setImageDrawable(null);
				Drawable background = this.thumbnail.getBackground();
				if (background != null) {((BitmapDrawable) background).getBitmap().recycle();}
				this.thumbnail = null;
			}
			this.label		= null;
			if (jump != null) {
				jump.setImageDrawable(null);
				this.jump = null;
			}
			this.item = null;
		}
	}
	
}
