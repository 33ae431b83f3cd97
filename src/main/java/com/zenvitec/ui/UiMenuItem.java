/*
 * Holds the data for one menu entry: an untyped command and options object, a caption given either
 * as a string or as a string resource id, icons as resource ids or a Drawable, a check state, an
 * optional color, an optional list of child items and a MenuKind. Each constructor fills only the
 * fields its arguments cover and then calls init last. So every new item starts with check state
 * HIDDEN and color disabled, and fields a constructor does not set keep Java defaults (null, 0,
 * false). After that everything is read and changed through plain getters and setters, and the
 * child list is stored as passed, not copied.
 */
package com.zenvitec.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;

import java.util.ArrayList;

public class UiMenuItem {
	
	public int tag;

	//	コマンド
	private Object _command;

	//	オプション
	private Object _options;

	//	メニュー・アイテムのキャプション文字列
	private String _caption = null;

	//	メニュー・アイテムのキャプション文字列リソースID
	private int _captionid;

	//	メニュー・アイテムのサブタイトル文字列
	private String _subTitle;
	
	//	ノーマル・アイコンのリソースID
	private int _NormalIcon_resid;

	//	ノーマル・アイコンのドローアブル
	private Drawable _NormalIcon_drawable = null;

	//	押下時アイコンのリソースID
	private int _PushIcon_resid;

	//	チェック状態
	private MMJUIMenuCheckState _checkState;

	/**
	 * Color value stored only by the set_color overloads, each of which also sets _ColorEnable to
	 * true.
	 */
	private int _Color;
	
	//カラーチェック
	private boolean _ColorEnable;
	
	
	/**
	 * Holds the ref argument of set_color(int, boolean); set_color(Integer) with a non-null value
	 * sets it to false.
	 */
	private boolean _ColorNormal;
	
	//	サブメニュー・アイテムである
	private boolean _isSubMenu = false;
	//	サブメニューを持つ
	private boolean _haveSubMenu = false;
	
	//	Customビュー
	private View _customView = null;
	
	/**
	 * Child items, stored by reference; the two submenu constructors set it, and other
	 * constructors leave it null.
	 */
	private ArrayList<UiMenuItem> _menus;
	
	//	Kind of UiMenuItem
	private MenuKind _kind = MenuKind.NORMAL;
	
	public MenuKind get_kind() {
		return _kind;
	}



	/*コンストラクタ*/
	public UiMenuItem() {
		// 初期化
		init();
	}

	//	<PopupCommand, Object>が制約として必要なとき使用
	public UiMenuItem(PopupCommand command, Object options, String caption, int normalicon_resid, int pushicon_resid) {
		set_command(command);
		set_options(options);
		set_caption(caption);
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);

		// 初期化
		init();
	}

	public UiMenuItem(PopupCommand command, Object options, int captionid, int normalicon_resid, int pushicon_resid) {
		set_command(command);
		set_options(options);
		set_captionid(captionid);
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);
		// 初期化
		init();
	}

	public UiMenuItem(NtCommand command, Object options, String caption) {
		set_command(command);
		set_options(options);
		set_caption(caption);

		// 初期化
		init();
	}

	public UiMenuItem(NtCommand command, Object options, int captionid, int normalicon_resid, int pushicon_resid) {
		set_command(command);
		set_options(options);
		set_captionid(captionid);
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);
		// 初期化
		init();
	}

	//	文字列だけのときに使う
	public UiMenuItem(Object command, Object options, String caption) {
		set_command(command);
		set_options(options);
		set_caption(caption);
		// 初期化
		init();
	}

	//	リソースIDだけのときに使う
	public UiMenuItem(Object command, Object options, int captionid) {
		set_command(command);
		set_options(options);
		set_captionid(captionid);
		// 初期化
		init();
	}

	//	Command のみのとき
	public UiMenuItem(NtCommand command, Object options, int captionid) {
		set_command(command);
		set_options(options);
		set_captionid(captionid);
		// 初期化
		init();
	}

	//	サブメニューを持つとき（popupコマンドと同じ）
	public UiMenuItem(ArrayList<UiMenuItem> menus, String caption, int normalicon_resid, int pushicon_resid) {
		set_menus(menus);
		// Submenu items are marked by the PopupCommand.SUBMENU command together with _haveSubMenu,
		// while _options stays null.
		set_command(PopupCommand.SUBMENU);
		set_caption(caption);
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);
		set_haveSubMenu(true);

		// 初期化
		init();
	}

	//	サブメニューを持つとき（popupコマンドと同じ）
	public UiMenuItem(ArrayList<UiMenuItem> menus, int captionid, int normalicon_resid, int pushicon_resid) {
		set_menus(menus);
		set_command(PopupCommand.SUBMENU);
		set_captionid(captionid);
		set_NormalIcon_resid(normalicon_resid);
		set_PushIcon_resid(pushicon_resid);
		set_haveSubMenu(true);

		// 初期化
		init();
	}

	/**	Command, options is no matter.
	 */
	public UiMenuItem(MenuKind kind) {
		// Only the kind is set; command, options and caption stay null and the caption id stays 0.
		_kind = kind;
		// 初期化
		init();
	}

	public UiMenuItem(Object command, Object options, String caption, Drawable icon) {
		set_command(command);
		set_options(options);
		set_caption(caption);
		// The icon comes as a Drawable, so _NormalIcon_resid and _PushIcon_resid stay 0.
		set_NormalIcon_drawable(icon);
		// 初期化
		init();
	}

//	Custom viewを取る場合
	public UiMenuItem(Object command, Object options, View customView) {
		set_command(command);
		set_options(options);
		_customView = customView;
//	type を変更
		_kind = MenuKind.CUSTOM_VIEW;
		// 初期化
		init();
	}

	//	共通の初期化処理
	private void init()
	{
		//	チェック状態の初期化
		set_checkState(MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_HIDDEN);
		
		//色チェックの初期化
		_ColorEnable = false;
	}

// --------------------------------------------------------------------------------------------------------------

	public String get_caption() {
		return _caption;
	}

	public void set_caption(String _caption) {
		this._caption = _caption;
	}

	public int get_PushIcon_resid() {
		return _PushIcon_resid;
	}

	public void set_PushIcon_resid(int _PushIcon_resid) {
		this._PushIcon_resid = _PushIcon_resid;
	}

	public int get_NormalIcon_resid() {
		return _NormalIcon_resid;
	}

	public void set_NormalIcon_drawable(Drawable d) {
		_NormalIcon_drawable =d;
	}

	public Drawable get_NormalIcon_drawable() {
		return _NormalIcon_drawable;
	}

	public void set_NormalIcon_resid(int _NormalIcon_resid) {
		this._NormalIcon_resid = _NormalIcon_resid;
	}

	public ArrayList<UiMenuItem> get_menus() {
		return _menus;
	}

	public void set_menus(ArrayList<UiMenuItem> _menus) {
		this._menus = _menus;
	}

	public Object get_command() {
		return _command;
	}

	public void set_command(Object _command) {
		this._command = _command;
	}

	/**
	 * No constructor sets this flag; it changes only through set_isSubMenu, unlike _haveSubMenu,
	 * which the submenu constructors turn on.
	 */
	public boolean is_isSubMenu() {
		return _isSubMenu;
	}

	public void set_isSubMenu(boolean _isSubMenu) {
		this._isSubMenu = _isSubMenu;
	}

	public int get_captionid() {
		return _captionid;
	}

	public void set_captionid(int _captionid) {
		this._captionid = _captionid;
	}

	//	Kind of UiMenuItem
	public enum MenuKind {
		NORMAL,
		TOOLS,
		VERSION_INFO,
		CUSTOM_VIEW, UNDO_REDO_COMB,
		F_TOOLS, F_MODES
	}

	public void set_kind(MenuKind kind) {
		_kind = kind;
	}

	public boolean is_haveSubMenu() {
		return _haveSubMenu;
	}

	public void set_haveSubMenu(boolean _haveSubMenu) {
		this._haveSubMenu = _haveSubMenu;
	}

	public Object get_options() {
		return _options;
	}

	public void set_options(Object _options) {
		this._options = _options;
	}
	
	public String get_subTitle()
	{
		return _subTitle;
	}

	public void set_subTitle(String _subTitle)
	{
		this._subTitle = _subTitle;
	}
	
	public MMJUIMenuCheckState get_checkState() {
		return _checkState;
	}
	
	public View get_customView() {
		return _customView;
	}

	//	メニューのチェック状態
	public enum MMJUIMenuCheckState {

		MMJUI_MENU_CHECKSTATE_HIDDEN(-2),		//	メニューを表示しない
		MMJUI_MENU_CHECKSTATE_INDENT(-1),		//	OFFのアイコンのbump（押された感じ）
		MMJUI_MENU_CHECKSTATE_OFF(0),			//	OFFのアイコン
		MMJUI_MENU_CHECKSTATE_ON(1),			//	ONのアイコン
		MMJUI_MENU_CHECKSTATE_NONE(2);			//	チェックマークなし

		private int _value;

		MMJUIMenuCheckState(int value) { _value = value;}
		public int toValue() {return _value;}
		/**
		 * Scans every constant and keeps the last one whose number matches, falling back to NONE
		 * when none does; for example fromValue(-1) returns INDENT, and fromValue(5) returns NONE.
		 */
		public static MMJUIMenuCheckState fromValue(int value) {
			MMJUIMenuCheckState ret_val = MMJUI_MENU_CHECKSTATE_NONE;
			for (MMJUIMenuCheckState i : values()) {
				if(i.toValue() == value) {
					ret_val = i;
				}
			}
			return ret_val;
		}
	}
	
	/**
	 * Constructors take no check state and init sets HIDDEN, so callers pick another state with
	 * this after construction.
	 */
	public void set_checkState(MMJUIMenuCheckState _checkState) {
		this._checkState = _checkState;
	}
	
	/**
	 * Unlike the Integer overload, this one never touches the subtitle.
	 */
	public void set_color(int col,boolean ref){
		_ColorEnable = true;
		_Color	= col;
		_ColorNormal = ref;
	}
	
	/**
	 * A null color leaves the color fields as they were and instead puts the TextUnitStyle_None
	 * string resource into the subtitle; this needs CmUtils to supply an application context.
	 */
	public void set_color(Integer col){
		if (col == null)
			{
				set_subTitle(CmUtils.getApplicationContext().getResources().getString(R.string.TextUnitStyle_None));
				return;
			}
			// A non-null value is unboxed into _Color and always clears _ColorNormal.
			_ColorEnable = true;
			_Color	= col;
			_ColorNormal = false;
	}
	
	public int get_Color(){
		return _Color;
	}
	
	public boolean is_colorEnable(){
		return _ColorEnable;
	}
	
	public boolean is_colorNormal(){
		return _ColorNormal;
	}
	

}
