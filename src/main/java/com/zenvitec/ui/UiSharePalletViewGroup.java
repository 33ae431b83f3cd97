/*
 * Shows a small collaboration palette with a mode button and a chat button. Orientation, read once
 * in the constructor, fixes the background, the palette size and whether the two slots are stacked
 * or placed in a row. The share and private buttons occupy one slot; update makes one of them
 * visible according to the collaboration mode and connection status, then calls updateStatus to
 * rebuild the chat button image from connection state, user mode bits, the presenter check and the
 * chat-alert flag. Clicks are dispatched by each child's integer tag to a mode-change command or
 * to the editor's collaboration dialog.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.menu.MenuUtils;

// このクラスをNt_EditorWindow以外で使う場合は、ダイアログより呼ばれるメソッドをI/F化する
// その場合は、共通パレットをダイアログで表示させる必要あり
public class UiSharePalletViewGroup extends ViewGroup implements
	View.OnClickListener {

	Context _context;
	MenuUtils _mutl;

	/**
	 * Its look comes only from the state-list background set in initModeChgBtn.
	 */
	View	_shareModeBtn;
	ImageButton _openChatBtn;
	ImageButton _privateModeBtn;

	/**
	 * Values in the units passed to _mutl.conv; each use converts them before they become pixel
	 * positions.
	 */
	final int MARGIN_M = 28;	// モード切替上下
	final int MARGIN_L = 24;	// 左
	final int MARGIN_T = 14;	// 上
	final int MARGIN_R = 24;
	final int MARGIN_B = 14;
	final int BUTTON_SIZE = 72;	//ボタンサイズ。画像サイズもこれに合わせる

	final int LAND_M_M = 16;	// モード切替上下
	final int LAND_M_L = 20;	// 左
	final int LAND_M_T = 20;	// 上

	/**
	 * Fixed at construction; a later orientation change does not update this instance.
	 */
	boolean _landscape;
	/**
	 * Palette bounds in pixels: size set in init, position moved by setLayout.
	 */
	Rect _pallet;
	boolean m_needlayout = false;

	Rect _anchor = new Rect();
	Rect _tmpRect = new Rect();

	/**
	 * When set, updateStatus adds the chat-alert overlay to the chat button; a chat button click
	 * clears it.
	 */
	boolean _chatAlert = false;

	View	_statusView;


	public UiSharePalletViewGroup(Context context, MenuUtils menucontroler) {
		super(context);

		_mutl = menucontroler;
		_context = context;

		if (getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE) {
			_landscape = true;
		} else {
			_landscape = false;
		}

		init();
	}

	void init() {

		if (_landscape) {
			setBackgroundResource(R.drawable.collabo_pallet_land_bg);
		} else {
			setBackgroundResource(R.drawable.collabo_pallet_bg);
		}

		// Button edge in pixels, shared by the mode button's state images, onLayout and the chat
		// image.
		final int w = (int) _mutl.conv(BUTTON_SIZE);

		//共用中ボタン
		_shareModeBtn = new View(_context);
		_shareModeBtn.setClickable(true);
		// Tags 0, 1 and 2 are the keys onClick switches on.
		_shareModeBtn.setTag(0);
		_shareModeBtn.setOnClickListener(this);
		initModeChgBtn(_shareModeBtn, w, w);
		addView(_shareModeBtn);

		//非公開ボタン
		_privateModeBtn = new ImageButton(_context);
		_privateModeBtn.setClickable(true);
		_privateModeBtn.setTag(1);
		_privateModeBtn.setOnClickListener(this);
		_privateModeBtn.setBackgroundResource(R.drawable.control_button_normal);
		_privateModeBtn.setImageResource(R.drawable.collabo_mode_private);
		addView(_privateModeBtn);

		//チャットボタン
		_openChatBtn = new ImageButton(_context);
		_openChatBtn.setClickable(true);
		_openChatBtn.setTag(2);
		_openChatBtn.setOnClickListener(this);
		_openChatBtn.setBackgroundResource(R.drawable.control_button_normal);
		_openChatBtn.setImageResource(R.drawable.collabo_status_speaker);
		addView(_openChatBtn);

		if (_landscape) {
			// In conv units: one column (20 + 72 + 16 = 108) by two stacked buttons with their
			// spacing (20 + 72 + 16 + 72 + 20 = 200).
			int mw = (int) _mutl.conv(108);
			int mh = (int) _mutl.conv(200);
			_pallet = new Rect(0, 0, mw, mh);
		} else {
			// In conv units: two buttons in a row (24 + 72 + 28 + 72 + 24 = 220) by one row (14 +
			// 72 + 14 = 100).
			int mw = (int) _mutl.conv(220);
			int mh = (int) _mutl.conv(100);
			_pallet = new Rect(0, 0, mw, mh);
		}

	}

	/**
	 * Selected states use the online share images, unselected enabled states the offline images,
	 * and the disabled state a different button background; each state image is built at w by h.
	 */
	public static void initModeChgBtn(View v ,int w, int h) {
		Resources res = CmUtils.getApplicationContext().getResources();

		BitmapDrawable normal = new BitmapDrawable(res,
			HoverCm.makeImage(w, h, R.drawable.button_normal_blue, R.drawable.collabo_mode_share));

		BitmapDrawable push = new BitmapDrawable(res,
			HoverCm.makeImage(w, h, R.drawable.button_normal_blue_on, R.drawable.collabo_mode_share_p));

		BitmapDrawable unconect = new BitmapDrawable(res,
			HoverCm.makeImage(w, h, R.drawable.button_normal_blue, R.drawable.collabo_mode_share_offline));

		BitmapDrawable unconect_p = new BitmapDrawable(res,
			HoverCm.makeImage(w, h, R.drawable.button_normal_blue_on, R.drawable.collabo_mode_share_offline));

		BitmapDrawable disable = new BitmapDrawable(res,
			HoverCm.makeImage(w, h, R.drawable.button_normal, R.drawable.collabo_mode_share));

		// StateListDrawable uses the first entry whose states all match; update selects the button
		// while connected or connecting and disables it while connecting, which lands on the last
		// entry.
		StateListDrawable bkDrawable = new StateListDrawable();
		bkDrawable.addState(new int[]{
			android.R.attr.state_enabled,
			android.R.attr.state_selected, -android.R.attr.state_pressed},
			normal);
		bkDrawable.addState(new int[]{
			android.R.attr.state_enabled,
			android.R.attr.state_selected, android.R.attr.state_pressed},
			push);
		bkDrawable.addState(new int[]{
			android.R.attr.state_enabled,
			-android.R.attr.state_selected, -android.R.attr.state_pressed},
			unconect);
		bkDrawable.addState(new int[]{
			android.R.attr.state_enabled,
			-android.R.attr.state_selected, android.R.attr.state_pressed},
			unconect_p);
		bkDrawable.addState(new int[]{
			-android.R.attr.state_enabled,
			-android.R.attr.state_pressed},
			disable);
		v.setBackgroundDrawable(bkDrawable);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (_landscape) {
			final int w = (int) _mutl.conv(BUTTON_SIZE);

			int ml = (int) _mutl.conv(LAND_M_L);
			int x = ml;
			int y = (int) _mutl.conv(LAND_M_T);

			// Share and private buttons get the same square; update keeps one INVISIBLE, which
			// unlike GONE is still laid out here.
			if (_shareModeBtn.getVisibility() != View.GONE) {
				_shareModeBtn.layout(x, y, x + w, y + w);
			}
			if (_privateModeBtn.getVisibility() != View.GONE) {
				_privateModeBtn.layout(x, y, x + w, y + w);
			}

			if (_openChatBtn.getVisibility() != View.GONE) {
				// Below the mode slot: BUTTON_SIZE + (LAND_M_T + LAND_M_M) = 72 + 36 = 108 in conv
				// units.
				y = w + (int) _mutl.conv(LAND_M_T + LAND_M_M);
				_openChatBtn.layout(x, y, x + w, y + w);
			}
		} else {
			final int w = (int) _mutl.conv(BUTTON_SIZE);

			int mt = (int) _mutl.conv(MARGIN_T);
			int ml = (int) _mutl.conv(MARGIN_L);

			int x = ml;

			if (_shareModeBtn.getVisibility() != View.GONE) {
				_shareModeBtn.layout(x, mt, x + w, mt + w);
			}

			if (_privateModeBtn.getVisibility() != View.GONE) {
				_privateModeBtn.layout(x, mt, x + w, mt + w);
			}

			if (_openChatBtn.getVisibility() != View.GONE) {
				// Right of the mode slot: BUTTON_SIZE + (MARGIN_L + MARGIN_M) = 72 + 52 = 124 in
				// conv units.
				x = w + (int) _mutl.conv(MARGIN_L + MARGIN_M);
				_openChatBtn.layout(x, mt, x + w, mt + w);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This view's size comes from View.onMeasure and the given specs; children get the same
		// specs, but onLayout places them at fixed sizes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	void setLayout(int x, int y) {
		// Centers the palette on x, e.g. width 220 and x = 300 give left 190; the top goes to y.
		int l = x - _pallet.width() / 2;

		//scrollview内にはparentを超えない位置にしたいけど、超えても、ひとまず無視する。
		// 超える場合は便宜上0に。X方向だけになる。
		if (l < 0) {
			l = 0;
		}

		// offset moves the rectangle without changing its size.
		_pallet.offset(l - _pallet.left, y - _pallet.top);
	}

	/**
	 * 共通パレットの表示位置
	 * */
	public void calcMyLayout(Rect rc) {

		INtEditor edt = NtEditorWindowController.editorDelegate();
		int offset_y = 0;
		int offset_x = 0;

		if (edt != null) {
			offset_y = edt.getTopAppBarHeight();
			// With no top app bar, a fixed 88 conv-unit shift replaces it, downward in landscape
			// and leftward in portrait; with no editor, no offset applies.
			if (offset_y == 0) {
				if (_landscape) {
					offset_y = (int) _mutl.conv(88);
				} else {
					offset_x = (int) _mutl.conv(88);
				}
			}
		}

		// rc is overwritten in place with palette-sized bounds at its top-right; _pallet's
		// position is untouched.
		int x = rc.right - _pallet.width() - offset_x;
		int y = rc.top + offset_y;

		rc.left = x;
		rc.right = x + _pallet.width();
		rc.top = y;
		rc.bottom = y + _pallet.height();
	}

	/**
	 * Flag stored before update so updateStatus draws it.
	 */
	public void updateInfo(NsCollaboManager.CollaboMode modeKey ,boolean chat) {
		_chatAlert = chat;
		update(modeKey);
	}

	public void update(final NsCollaboManager.CollaboMode modeKey) {

		if (modeKey == NsCollaboManager.CollaboMode.COLLABO) {
			_privateModeBtn.setVisibility(View.INVISIBLE);

			boolean selected = false;
			boolean enabled = true;

			// 共用中ボタンはオンラインかオフライン(≠Connecting)かを示す。
			// オフライン状態でも共用中ボタン(改めモード切替ボタン)を押すと共用ログインが出来るようにする。
			final NsCollaboManager nsCollabo = NsCollaboManager.getInstance();
			// Without a manager or outside collaboration, the button stays enabled and unselected,
			// showing the offline images.
			if ( nsCollabo != null && nsCollabo.isCollabo() ) {
				NsCollaboManager.ConnectStatus connectStatus = nsCollabo.connectStatus();
				if ( connectStatus != NsCollaboManager.ConnectStatus.OFFLINE ) {
					selected = true;
					// Connecting counts as selected but disabled, so the state list shows the
					// disabled image.
					if ( connectStatus == NsCollaboManager.ConnectStatus.CONNECTING ) {
						enabled = false;
					}
				}
			}

			_shareModeBtn.setEnabled(enabled);
			_shareModeBtn.setSelected(selected);
			_shareModeBtn.setVisibility(View.VISIBLE);
		} else {
			_privateModeBtn.setVisibility(View.VISIBLE);
			_shareModeBtn.setVisibility(View.INVISIBLE);
		}
		// The chat button image is rebuilt on every mode update.
		updateStatus();
	}

	public void updateStatus() {
		int		 img = 0;
		boolean pass = true;
		Bitmap		bitmapPresenter = null;
		Bitmap		bitmapChatAlert = null;

		NsCollaboManager nscollabo = NsCollaboManager.getInstance();

		// 会議存在アイコンをここで処理
		pass = nscollabo.existPresenter();

		// pass holds the presenter-overlay flag; it is cleared below when bit 4 of the user mode
		// is set, so that overlay never sits on the presenter image.
		NsCollaboManager.ConnectStatus status = nscollabo.connectStatus();

		if ( status == NsCollaboManager.ConnectStatus.ONLINE ) {
			int mode = nscollabo.collaboUserMode();
			// Bits are tested in order 4, 0x10, 8 and the first set bit picks the image, so 0x10
			// wins over 8; any status other than ONLINE gets the offline image.
			if ((mode & 4) != 0) {
				img = R.drawable.collabo_status_presenter;
				pass = false;
			} else if ((mode & 0x10) != 0) {
				img = R.drawable.collabo_status_clerk_pallet;
			} else if ((mode & 8) != 0) {
				img = R.drawable.collabo_status_speaker_pallet;
			} else {
				img = R.drawable.collabo_status_visitor_pallet;
			}
		} else {
			img = R.drawable.collabo_status_offline;
		}

		final int w = (int) _mutl.conv(BUTTON_SIZE);	// パレットのボタンサイズにあわせる
		Resources res = CmUtils.getApplicationContext().getResources();

		if ( pass ) {
			bitmapPresenter = BitmapFactory.decodeResource(res, R.drawable.share_pallet_presenter);
		}

		// Overlay bitmaps stay null when not needed, and all three go to HoverCm.margBitmap2 with
		// the button size.
		Bitmap bitmapMode = BitmapFactory.decodeResource(res, img);
		if (_chatAlert) {
			bitmapChatAlert = BitmapFactory.decodeResource(res, R.drawable.share_pallet_chat_alert);
		}
		Bitmap image = HoverCm.margBitmap2(bitmapPresenter ,bitmapMode, bitmapChatAlert, w);

		_openChatBtn.setImageBitmap(image);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * GONE also removes the palette from its parent's layout, unlike INVISIBLE.
	 */
	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Only views tagged in init are registered with this listener; the tag is unboxed for the
		// switch.
		Integer index = (Integer)v.getTag();
		switch (index) {
			// 共用中ボタン
			case 0:
				// The share button is visible only in COLLABO mode, so pressing it requests
				// PRIVATE; the private button requests the reverse.
				NsCollaboCommand.handleCollaboModeChange(NsCollaboManager.CollaboMode.PRIVATE);
				break;
			// 非公開ボタン
			case 1:
				NsCollaboCommand.handleCollaboModeChange(NsCollaboManager.CollaboMode.COLLABO);
				break;
			// チャットボタン
			case 2:
				// Clearing the flag before updateStatus removes the alert overlay at once.
				_chatAlert = false;
				updateStatus();

				// 本来はリスナーにするべきだけど、これを作ってるエディタなので
				INtEditor edt = NtEditorWindowController.editorDelegate();
				if (edt != null) {
					NsCollaboModeViewBase mode = edt.getCollaboModeBar();
					// Opens only when the editor's mode bar is an NsCollaboModeDialog; other bar
					// types do nothing here.
					if (mode instanceof NsCollaboModeDialog) {
						((NsCollaboModeDialog) mode).openDialog();
					}
				}
				break;
		}
	}

	void ExecCommandWithIndex(final NtCommand command, final int index ) {
		//////////////////////////////////////////////////
		// set options
		CmContext			options = new CmContext();
		// The index reaches the command under the key "index" in a fresh CmContext.
		options.setExtData("index" ,index);
		ExecCommand(command, options);
	}

	/**
	 * ExecCommand
	 */
	void ExecCommand(final NtCommand command, final CmContext options ){

		NtEditorWindowController 	window = NtEditorWindowController.getInstance();

		// Without an editor window instance the command is dropped silently.
		if ( window != null ){

			NtCommandManager	m = window.getCommandManager();
			m.execCommand( command, options );
		}
	}
}
