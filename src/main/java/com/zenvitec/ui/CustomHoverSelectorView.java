/*
 * ViewGroup over the editing area that holds and positions a hover selector, a show-bar button, a
 * tiny pallet picker and, on phones only, a share pallet for collaboration mode. onLayout places
 * each child that is not GONE by hand. The share pallet's left edge sets _collaboBarWidth, the
 * space kept free at the right edge that the tiny pallet and, on tablets, the show bar stay out
 * of. Most public methods forward to the hover or the pallets. collaboModeBarWidthChanged,
 * reLayoutTinyPallet and updateSharePallet redo parts of the layout outside a layout pass, using
 * the size of the editing_area view.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.menu.MenuUtils;

/**
 * スビア Hover、サイドバーボタン、ピッカーを配置する View
 */

public class CustomHoverSelectorView extends ViewGroup {

	private Context _context;
	private HoverSelectorView _hover;

	private UiTinyPalletViewGroup _pallet;
	/**
	 * Created only when the screen is not tablet-sized, so it is null on tablets and each use
	 * checks for that.
	 */
	private UiSharePalletViewGroup _sharePallet;
	private ShowBarButton _showBar;
	/**
	 * Width in px kept free at the right edge. It is set from the share pallet's layout or by
	 * collaboModeBarWidthChanged, and is reset to 0 when collaboration ends.
	 */
	private int _collaboBarWidth = 0;

	/**
	 * Filled by _hover.preLayout with the bounds that the hover is then laid out to.
	 */
	private Rect _hoverRect = new Rect();
	/**
	 * Scratch rectangle shared by the layout methods and overwritten on each use.
	 */
	private Rect rect = new Rect();

	private MenuUtils _mutl;
	
	public CustomHoverSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		_context = context;
		
		// 仮想画面サイズ取得
		WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		float _densitydpi = displayMetrics.densityDpi;
		// Density relative to 320 dpi, so a 480 dpi screen gives 1.5. It is passed with the raw
		// dpi to the MenuUtils that both pallets share.
		float _density= _densitydpi / 320.0F;
		_mutl = new MenuUtils(_context, _density, _densitydpi);
		
		_showBar = new ShowBarButton(_context);
		// INVISIBLE children are still laid out by onLayout, which only skips GONE ones.
		_showBar.setVisibility(View.INVISIBLE);
		this.addView(_showBar);
		
		_pallet = new UiTinyPalletViewGroup(_context,_mutl);
		_pallet.setVisibility(View.INVISIBLE);
		this.addView(_pallet);

		// 電話では共有モード用パレット（タブレットは共有モードバー）
		if(!CmUtils.isTabletSize()){
			_sharePallet = new UiSharePalletViewGroup(_context,_mutl);
			_sharePallet.setVisibility(View.GONE);
			this.addView(_sharePallet);
		}

		// Added last, so it draws above the other children.
		_hover = new HoverSelectorView(_context);
		this.addView(_hover);

	}

	/*
	 * 子のViewを直接操作します
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// ホバーの設定
		if(_hover.getVisibility() != View.GONE){
			//ホバー表示Rect作成
			rect.left = l;
			rect.right = r;
			rect.top = t;
			rect.bottom = b;
			// Fills rect with this view's visible area in global coordinates, and preLayout fits
			// the hover into that area.
			getGlobalVisibleRect(rect);

			//ホバー表示位置補正
			_hover.preLayout(_hoverRect, rect);

			//ホバー表示
			_hover.layout(_hoverRect.left, _hoverRect.top, _hoverRect.right, _hoverRect.bottom);
		}

		// ShowBar 表示位置補正
		if(_showBar.getVisibility() != View.GONE){
			// A 40 dp square inset by 4 dp from the top and right, moved left by the reserved
			// width on tablets only. With w=80, s=8, m=100 and r=1000 it spans x 812 to 892. m is
			// the width kept from the previous pass, because the share pallet is laid out only
			// below.
			int w = (int)CmUtils.dipToPx(40);
			int s = (int)CmUtils.dipToPx(4);
			int m = _collaboBarWidth;
			if(!CmUtils.isTabletSize())   m= 0;
			_showBar.layout(r-w-s-m, t+s, r-s-m, t+s+w);
		}

		// share pallet の表示位置補正
		if(_sharePallet != null && _sharePallet.getVisibility() != View.GONE){
			rect.set(l, t, r, b);
			_sharePallet.calcMyLayout(rect);
			_sharePallet.layout(rect.left, rect.top, rect.right, rect.bottom);
			// The reserved width is the distance from the pallet's left edge to r, plus 4 dp;
			// r=1000 with rect.left=700 gives 300 plus that gap.
			_collaboBarWidth = (int)(r-rect.left + CmUtils.dipToPx(4));
		}
		
		// tiny pallet 表示位置補正
		if(_pallet.getVisibility() != View.GONE){
			// The tiny pallet gets the area left of the reserved width, which the share pallet
			// block has just updated.
			rect.set(l, t, r-_collaboBarWidth, b);
			_pallet.calcMyLayout(rect);
			_pallet.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// ホバー部分更新
		rect.left = 0;
		rect.right = w;
		rect.top = 0;
		rect.bottom = h;
		getGlobalVisibleRect(rect);

		_hover.preLayout(_hoverRect, rect);

		// 外観チェンジ
		_hover.updateViewImage();
	}

	/*
	 * 各Viewのサイズ調整を行います
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// super sets this view's size; each child is then measured with the same parent specs, so
		// a child may take up the whole view.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/*
	 * コマンド選択通知
	 */
	public boolean notifySelectCommand(NtCommand command, int value){
		return _hover.notifySelectCommand(command, value);
	}

	/*
	 * コマンド有効状態変更通知
	 */
	public void notifyEnableCommand(NtCommand command, boolean enabled){
		if(_pallet != null){
			// Commands that have no flexible UI id map to FXUIID_NON and are ignored.
			FxManagerDef.FxId fxid = FxManager.getFxId(command);
			
			if(fxid != FxManagerDef.FxId.FXUIID_NON){
				_pallet.notifyEnableCommand(fxid, enabled);
			}
		}
	}

	//復帰データセット
	public void resume_restorData(int[] ids){
		_hover.resume_restorData(ids);
	}

	//復帰データ取得
	public int[] get_restorData(){
		return _hover.get_restorData();
	}

	/**
	 *  初回の各ボタンの設定を反映させる
	 */
	public void refresh(){
		if(_hover != null)		_hover.refresh();
	}

	/*
	 * スビアの表示ボタンを非表示にする.
	 */
	public void hide(){
		if(_hover != null)		_hover.setVisibility(View.GONE);
	}

	/*
	 * スビアの表示ボタンを表示する.
	 */
	public void show(){
		// Shows the hover only on tablet-sized screens; on phones the hover keeps its current
		// visibility.
		if(_hover != null && CmUtils.isTabletSize())		_hover.setVisibility(View.VISIBLE);
	}

	/*
	 * スビアが 表示されているか取得
	 */
	public boolean isShow(){
		// INVISIBLE counts as shown; only GONE counts as hidden.
		return _hover != null && _hover.getVisibility() != View.GONE;
	}

	/*
	 * スビア位置取得
	 */
	public void getHoverPosition(Rect r){
		_hover.getHoverPosition(r);
	}

	/*
	 * 真ん中ボタン用の画像作成
	 */
	public Blob CreateCenterButtonImage(){
		// Stays null when there is no hover or it produces no bitmap.
		Blob blob = null;
		if(_hover != null){
			Bitmap bmp = _hover.CreateCenterButtonImage();
			if(bmp != null){
				blob = ImageUtils.createBlobFromBitmap(bmp);
			}
		}
		return blob;
	}

	/*
	 * スビア サイドバー表示
	 */
	public void showShowBarBtn(){
		_showBar.setVisibility(View.VISIBLE);
	}

	/*
	 * スビア サイドバー非表示
	 */
	public void hideShowBarBtn(){
		_showBar.setVisibility(View.GONE);
	}

	/*
	 *  選択ピッカーUIを取得
	 */
	public UiTinyPalletViewGroup getTinyPallet(){
		return _pallet;
	}

	/*
	 * 選択ピッカー表示
	 */
	public void tinyPalletShow(){
		if(_pallet != null){

			// メインスレッドで表示処理を行う
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					_pallet.show();
					CustomHoverSelectorView.this.invalidate();
				}
			});
		}
	}

	/*
	 * 選択ピッカーを非表示
	 */
	public void tinyPalletHide(){
		if(_pallet != null){
			_pallet.hide();
		}
	}

	/*
	 * 共有モード用バーの幅設定
	 */
	public void collaboModeBarWidthChanged(int width){
		// Stored before the layout below and read again by the next onLayout.
		_collaboBarWidth = width;
		// 編集用の画面を取得
		INtEditor editorDelegate = NtEditorWindowController.editorDelegate();
		if(editorDelegate != null){	
			// Sizes come from the activity's editing_area view, not from this view, with the
			// origin at 0,0.
			FrameLayout base = (FrameLayout)editorDelegate.getActivity().findViewById(R.id.editing_area);
			
			int r = base.getWidth();
			int b = base.getHeight();
			int l = 0;
			int t = 0;
		
			//ShowBar 表示位置補正
			int w = (int)CmUtils.dipToPx(40);
			// The inset here is 10 dp, whereas onLayout uses 4 dp; the next layout pass places the
			// button by onLayout's values.
			int s = (int)CmUtils.dipToPx(10);
			int m = _collaboBarWidth;
			if(!CmUtils.isTabletSize())  m = 0;
			_showBar.layout(r-w-s-m, t+s, r-s-m, t+s+w);

			//Tiny Pallet を更新
			if(_pallet.getVisibility() != View.GONE){
				r = r - _collaboBarWidth;
				rect.set(l, t, r, b);
				_pallet.calcMyLayout(rect);
				_pallet.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
		

		}
	}

	/*
	 * 真ん中にある帯のボタンイメージを更新する
	 */
	public void updateBandButtonImage(){
		_hover.updateBandButtonImage();
	}

	/**
	 * 共有モード用バーの幅を除いて tiny pallet をレイアウトし直す
	 */
	public void reLayoutTinyPallet(){
		// Does nothing when the pallet is GONE or there is no editor delegate.
		if(_pallet.getVisibility() != View.GONE){
			// 編集用の画面を取得
			INtEditor editorDelegate = NtEditorWindowController.editorDelegate();
			if(editorDelegate != null){
				FrameLayout base = (FrameLayout)editorDelegate.getActivity().findViewById(R.id.editing_area);

				int r = base.getWidth();
				int b = base.getHeight();
				int l = 0;
				int t = 0;

				r = r - _collaboBarWidth;
				rect.set(l, t, r, b);
				_pallet.calcMyLayout(rect);
				_pallet.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
		}
	}
	
	public void updateInfoSharePallet(boolean bAlert){

		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		// Updates only while collaboration is active and the share pallet exists, which is only on
		// phones.
		boolean bCollaborate = (collaboManager != null && collaboManager.isCollabo());
		if(bCollaborate && _sharePallet != null){
			_sharePallet.updateInfo(collaboManager.collaboMode(), bAlert);
		}
		
	}

	
	/*
	 * 共有モード用ピッカーボタンを設定
	 */
	public void updateSharePallet(boolean bLayout){
		
		if(_sharePallet != null){
			
			//共有モード　開始
			boolean bCollaborate = false;

			//コラボレートモード判定
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			bCollaborate = (collaboManager != null && collaboManager.isCollabo());
			
			if(bCollaborate){

				//チャット更新
				_sharePallet.update(collaboManager.collaboMode());

				// Becomes visible here; its position is set when bLayout is true or at the next
				// onLayout.
				if(_sharePallet.getVisibility() != View.VISIBLE){
					_sharePallet.setVisibility(View.VISIBLE);
				}

				//レイアウトを行う場合最大幅で更新
				if(bLayout){
					// 編集用の画面を取得
					INtEditor editorDelegate = NtEditorWindowController.editorDelegate();
					if(editorDelegate != null){	
						FrameLayout base = (FrameLayout)editorDelegate.getActivity().findViewById(R.id.editing_area);
						
						int r = base.getWidth();
						int b = base.getHeight();
						int l = 0;
						int t = 0;
						
						rect.set(l, t, r, b);
						_sharePallet.calcMyLayout(rect);
						_sharePallet.layout(rect.left, rect.top, rect.right, rect.bottom);
						// Same formula as in onLayout, so the tiny pallet and the show bar avoid
						// the pallet just placed.
						_collaboBarWidth = (int)(r-rect.left + CmUtils.dipToPx(4));
					}
				}

			}else{
				// Leaving collaboration hides the pallet and frees the reserved width; the other
				// children move only at the next layout pass.
				_sharePallet.setVisibility(View.GONE);
				_collaboBarWidth = 0;
			}
		}
	}

	/*
	 * サイドバーのボタンを取得
	 */
	public View getShowBarBtn(){
		return _showBar;
	}

}
