/*
 * Overlays popup name labels above text units that other users are editing, and keeps them
 * positioned as the note scrolls and zooms. Labels live in a map keyed by each text unit's
 * direction handler ID, so all users editing one unit share one label. The showLabel methods add
 * entries, rebuild that unit's label view and make the overlay visible; the hide methods remove
 * entries and hide the whole overlay once the map is empty. Placement is deferred until a freshly
 * built label finishes its first layout, and most map work is posted to the UI thread. While
 * shown, the view is registered as a viewport listener, so scroll and zoom gestures hide the
 * overlay temporarily and restore it with re-laid-out labels.
 */
package com.zenvitec.un.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
 * テキストを編集中のユーザーを示すラベルをポップアップ表示するビュー
*/
public class UnTextEditUserInfoView extends FrameLayout implements ViewportListener
{
	/**
	 * 表示物表示用情報クラスのハッシュテーブル
	*/
	private HashMap<String, UnTextEditUserLabelInfo> _popupInfos;
	
	/**
	 * Set by temporarilyHide and cleared by temporarilyRestore, showInfoView and clearPopupInfos.
	 * It makes repeated hide or restore calls during one gesture act only once.
	 */
	private boolean _hideTemp;
	
	/**
	 * コンストラクタ
	 * important: Viewクラスのコンストラクタ(1引数)を参照
	*/
	public UnTextEditUserInfoView(Context context)
	{
		super(context);
		
		// The map stays null until the first label is added, and it is set back to null whenever
		// it empties, so every reader checks for null first.
		_popupInfos = null;
		_hideTemp = false;
	}
	
	/**
	 * コンストラクタ(2引数)
	 * important: Viewクラスのコンストラクタ(2引数)を参照
	*/
	public UnTextEditUserInfoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		_popupInfos = null;
		_hideTemp = false;
	}
	
	/**
	 * コンストラクタ(3引数)
	 * important: Viewクラスのコンストラクタ(3引数)を参照
	*/
	public UnTextEditUserInfoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		_popupInfos = null;
		_hideTemp = false;
	}
	
	/**
	 * Reaches this view through the editor window controller's current editor delegate. It returns
	 * null when either of them is absent.
	 */
	public static UnTextEditUserInfoView getUnTextEditUserInfoView()
	{
		UnTextEditUserInfoView unTextEditUserInfoView = null;
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		if ( editorViewController!=null ) {
			INtEditor editorPage = editorViewController.getEditorDelegate();
			if ( editorPage!=null ) {
				unTextEditUserInfoView = editorPage.getUnTextEditUserInfoView();
			}
		}
		return unTextEditUserInfoView;
	}
	
	/**
	 * Becoming VISIBLE re-runs placement, because the labels may have been left at old positions
	 * while the overlay was hidden or gone.
	 */
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		
		if ( visibility==View.VISIBLE )
		{
			// 表示時はラベルの位置合わせをする
			layoutLabels();
		}
	}
	
	/**
	 * Both branches return early when the view is already in the requested state, so the viewport
	 * listener is not registered twice. Showing registers the listener and applies the
	 * collaboration alpha. Hiding tears down every label through clearPopupInfos, which also
	 * unregisters the listener.
	 */
	public void showInfoView(final boolean show)
	{
		if ( show ) {
			if ( getVisibility()==View.VISIBLE ) {
				// すでに表示しているときは何もしない
				return;
			}
			
			addEditAreaEventListener();
			
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			if (editorViewController != null) {
				editorViewController.getEditorDelegate().setTextEditUserInfoViewVisibility(View.VISIBLE);
			}
			checkTargetLayer();
		} else {
			if ( getVisibility()!=View.VISIBLE ) {
				// すでに非表示のときは何もしない
				return;
			}
			
			clearPopupInfos();
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			if (editorViewController != null) {
				editorViewController.getEditorDelegate().setTextEditUserInfoViewVisibility(View.GONE);
			}
		}
		
		_hideTemp = false;
	}
	
	/**
	 * The label teardown is posted to the UI thread. Resetting _hideTemp and unregistering the
	 * listener happen outside that block, on the calling thread.
	 */
	public void clearPopupInfos()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(
				new Runnable() { public void run() {
					Set<Map.Entry<String, UnTextEditUserLabelInfo>> entrySet= null;
					if( _popupInfos != null ) {
						entrySet = _popupInfos.entrySet();
					}
					if( entrySet != null ) {
						for ( Map.Entry<String, UnTextEditUserLabelInfo> entry : entrySet ) {
							UnTextEditUserLabelInfo labelInfo = entry.getValue();
							labelInfo.getPopupLabel().setVisibility( View.GONE );
							removeView( labelInfo.getPopupLabel() );
							labelInfo.setPopupLabel(null);
							labelInfo.setTargetTextUnit(null);
						}
						
						_popupInfos.clear();
						_popupInfos = null;
					}
				} } );
		
		_hideTemp = false;
		removeEditAreaEventListener();
	}
	
	/**
	 * The alpha is 0.6 while collaboration is in PRIVATE mode and 1.0 in every other case,
	 * including when no collaboration manager exists.
	 */
	public void checkTargetLayer()
	{
		float viewAlpha;
		viewAlpha = 1.0f;
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		if ( null!=collaboManager )
		{
			if ( NsCollaboManager.CollaboMode.PRIVATE==collaboManager.collaboMode() )
			{
				// コラボレーション中かつプライベートモード中はアルファ値を下げる
				viewAlpha = 0.6f;
			}
		}
		
        // The value is copied into a final local so that the anonymous Runnable can capture it.
        final float setViewAlpha = viewAlpha;
		CmTaskManager.getInstance().safeRunOnUIThread(
			new Runnable(){
				public void run() {
					setAlpha(setViewAlpha);
				}
		});
	}
	
	/**
	 * Registration with the main sheet's interactive event manager is what delivers the scroll and
	 * zoom callbacks further down.
	 */
	private void addEditAreaEventListener()
	{
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		if ( editorViewController!=null ) {
			NtNoteController noteController = editorViewController.getMainSheet();
			if ( noteController!=null ) {
				NtInteractiveEventManager iem = noteController.getInteractiveEventManager();
				iem.addViewportListener(this);
			}
		}
	}
	
	private void removeEditAreaEventListener()
	{
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		if ( editorViewController!=null ) {
			NtNoteController noteController = editorViewController.getMainSheet();
			if ( noteController!=null ) {
				NtInteractiveEventManager iem = noteController.getInteractiveEventManager();
				if ( iem!=null ) {
					iem.removeViewportListener(this);
				}
			}
		}
	}
	
	/**
	 * UnTextEditUserLabelInfoをもとにポップアップラベルを作成／更新する
	 * @note
	 * すでにポップアップラベルが設定されている場合は、既存のラベルをViewから削除し、新規にラベルを作成します。
	*/
	private void updateLabelWithLabelInfo(UnTextEditUserLabelInfo labelInfo)
	{
		// The label is always rebuilt rather than edited, so its text reflects the current
		// getDispLabel result. The new TextViewLayout starts with its layout flag false, so it is
		// positioned only after its own first onLayout.
		if ( labelInfo!=null ) {
			View oldlabel = labelInfo.getPopupLabel();
			if ( oldlabel!=null ) {
				oldlabel.setVisibility(View.GONE);
				removeView(oldlabel);
				labelInfo.setPopupLabel(null);
			}
			String dispLabel = labelInfo.getDispLabel();
			
			// ラベルを新規作成する
			TextViewLayout popupLayout = new TextViewLayout( getContext() );
			LayoutParams layoutParams = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			// The label is anchored at the top left, so the translations set in layoutLabel act as
			// absolute offsets inside this view.
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.setMargins(0, 0, 0, 0);
			popupLayout.setLayoutParams(layoutParams);
			
			popupLayout.setBackgroundResource(R.drawable.textedit_userinfo_label_background);
			
			TextView popupLabel = new TextView( getContext() );
			
			// These paddings are raw pixel values and are not scaled by display density.
			final int padding_width = 8;
			final int padding_height = 5;
			popupLabel.setPadding( padding_width, padding_height, padding_width, padding_height );
			
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT );
			popupLabel.setText(dispLabel);
			popupLabel.setLayoutParams(textParams);
			popupLabel.setTextColor(Color.WHITE);
			popupLabel.setGravity(Gravity.CENTER);
			popupLabel.setLines(1);
			popupLayout.addView(popupLabel);
			
			addView(popupLayout);
			
			labelInfo.setPopupLabel(popupLayout);
	    }
	}
	
	/**
	 * The four corners of the unit are converted into this view's coordinates. They are sorted by
	 * y, with ties broken by x, and the first one anchors the label. The method returns null when
	 * the resulting rectangle lies entirely outside this view.
	 */
	private RectF getLayoutLabelRect( UnTextUnit targetTextUnit, TextViewLayout popupView )
	{
		RectF frame = null;
		
		if ( targetTextUnit!=null && popupView!=null )
		{
			// 文字列の座標から一番左上になるような点を求める
			float tw = targetTextUnit.getWidth();
			float th = targetTextUnit.getHeight();
			PointF lt = new PointF( 0f, 0f );
			PointF rt = new PointF( tw, 0f );
			PointF lb = new PointF( 0f, th );
			PointF rb = new PointF( tw, th );
			
			lt = targetTextUnit.localToViewPoint( lt, this );
			rt = targetTextUnit.localToViewPoint( rt, this );
			lb = targetTextUnit.localToViewPoint( lb, this );
			rb = targetTextUnit.localToViewPoint( rb, this );
			
			// 最上位かつ最左位の点を求める
			ArrayList<PointF> array = new ArrayList<PointF>();
			array.add( lt );
			array.add( rt );
			array.add( lb );
			array.add( rb );
			
			Collections.sort(array, new Comparator<PointF>() {
				@Override public int compare(PointF pt1, PointF pt2) {
					if ( pt1.y < pt2.y ) {
						return -1;
					} else if ( pt2.y < pt1.y ) {
						return 1;
					} else if ( pt1.x < pt2.x ) {
						return -1;
					} else if ( pt2.x < pt1.x ) {
						return 1;
					} else {
						return 0;
					}
				}
			});
			
			// Example: an unrotated 100x20 unit at view position (50,200) has corners (50,200),
			// (150,200), (50,220) and (150,220). The sort picks (50,200).
			PointF ptTopLeft = array.get(0);
			
			// ラベルの矩形を計算する
			frame = new RectF( (float)popupView.getLeft(), (float)popupView.getTop(), (float)popupView.getRight(), (float)popupView.getBottom() );
			frame.offsetTo(ptTopLeft.x, ptTopLeft.y);
			// The label sits above the anchor with a gap of 5 px. Example: a label 30 px tall
			// anchored at y=200 gets top = 200 - 35 = 165.
			frame.offset(0f, -(frame.height()+5));
			
			// 回転してる文字列にラベルも追従させる
			if( 0.0 != targetTextUnit.getRotation()){
				
				Path path = new Path();
				path.moveTo( lt.x, lt.y );
				path.lineTo( rt.x, rt.y );
				path.lineTo( rb.x, rb.y );
				path.lineTo( lb.x, lb.y );
				path.close();
				
				RectF ptRect = new RectF();
				path.computeBounds(ptRect, true);
				
				// When the unit is rotated, the label is kept horizontally within the bounding box
				// of the rotated quad. Example: bounds from 40 to 200 with a 60 px label starting
				// at 180 would overhang to 240, so the label moves to 200 - 60 = 140.
				if ( ptRect.width() <= frame.width() ) {
					// 文字列の外接矩形がラベル幅以下なら左端にあわせる
					frame.offsetTo(ptRect.left, frame.top);
				}else {
					if ( frame.left < ptRect.left ) {
						// 外接矩形の左にはみ出す場合は左にあわせる
						frame.offsetTo(ptRect.left, frame.top);
					} else if ( frame.right > ptRect.right ) {
						// 外接矩形の右にはみ出す場合は右にあわせる
						frame.offsetTo(ptRect.right-frame.width(), frame.top);
					}
				}
			}
			
			// The check runs against this view's own bounds in local coordinates. A label that
			// lies wholly off-screen makes the method return null, and the caller then hides that
			// label.
			RectF selfBounds = new RectF( 0, 0, this.getWidth(), this.getHeight() );
			if (!RectF.intersects(selfBounds, frame)) {
				frame = null;
			}
		}
		
		return frame;
	}
	
	/**
	 * Called from a label's first onLayout. It finds that label by identity and positions it. A
	 * label view that is no longer in the map is ignored.
	 */
	private void layoutLabelWithTextViewLayout(TextViewLayout popupView)
	{
		Set<Map.Entry<String, UnTextEditUserLabelInfo>> entrySet= null;
		if( _popupInfos != null ) {
			entrySet = _popupInfos.entrySet();
		}
		if( entrySet != null ) {
			for ( Map.Entry<String, UnTextEditUserLabelInfo> entry : entrySet ) {
				UnTextEditUserLabelInfo labelInfo = entry.getValue();
				// The match is by object identity, and only the first match is positioned.
				if( labelInfo.getPopupLabel() == popupView ){
					layoutLabel( labelInfo.getTargetTextUnit(), popupView );
					break;
				}
			}
			
		}
	}
	
	private void layoutLabel(final UnTextUnit targetTextUnit, final TextViewLayout view)
	{
		// Labels that have not yet been laid out are skipped, because their bounds would still be
		// zero. Their own first onLayout positions them later.
		if ( view!=null && view.isLayoutDone() )
		{
			final UnTextUnit targetUnit = targetTextUnit;
			final TextViewLayout targetView = view;
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
					if ( targetUnit!=null && targetView!=null ) {
						RectF labelFrame = getLayoutLabelRect(targetUnit, targetView);
						if ( labelFrame == null )
						{
							targetView.setVisibility(View.GONE);
						}
						else
						{
							// The frame coordinates are truncated to whole pixels before being
							// used as translations.
							targetView.setTranslationX( (int)labelFrame.left );
							targetView.setTranslationY( (int)labelFrame.top );
							targetView.setVisibility(View.VISIBLE);
						}
					}
			} } );
		}
	}
	
	/**
	 * 位置合わせ
	*/
	public void layoutLabels()
	{
		// Each entry is passed to layoutLabel, which posts its own placement work, so this queues
		// one more UI task per visible label.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
				Set<Map.Entry<String, UnTextEditUserLabelInfo>> entrySet= null;
				if( _popupInfos != null ) {
					entrySet = _popupInfos.entrySet();
				}
				if( entrySet != null ) {
					for ( Map.Entry<String, UnTextEditUserLabelInfo> entry : entrySet ) {
						UnTextEditUserLabelInfo labelInfo = entry.getValue();
						layoutLabel( labelInfo.getTargetTextUnit(), (TextViewLayout)labelInfo.getPopupLabel() );
					}
				}
		} } );
	}
	
	/**
	 * UnitIDからUnTextEditUserLabelInfoを検索
	*/
	private UnTextEditUserLabelInfo getPopupViewInfo(String unitID)
	{
		UnTextEditUserLabelInfo popupInfo = null;
		
		// The result is null both when the map does not exist and when no entry exists for the
		// given ID.
		if ( _popupInfos!=null && _popupInfos.containsKey(unitID) ) {
			popupInfo = _popupInfos.get(unitID);
		}
		
		return popupInfo;
	}
	
	/**
	 * ラベルを追加する
	 * @param label 編集ユーザー名/IDを含むラベル
	 * @param textUnit ラベル表示対象のテキスト
	 * @param editUserId ラベルを追加する編集ユーザーID
	*/
	public void showLabel(final String label, final UnTextUnit textUnit, final String editUserId)
	{
		final UnTextUnit targetUnit = textUnit;
		final String targetEditUserId = editUserId;
		// The conditional yields label unchanged. A null label is dropped inside the posted block,
		// where nothing happens for it.
		final String dispLabel = (label==null) ? null: label;
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
			if ( dispLabel!=null ) {
				UnTextEditUserLabelInfo labelInfo = null;
				// The key comes from the unit, not from the user, so several users editing one
				// unit share a single entry and label.
				String unitID = targetUnit.getDirectionHandlerID();
				labelInfo = getPopupViewInfo(unitID);
				
				if ( _popupInfos==null ) {
					_popupInfos = new HashMap<String, UnTextEditUserLabelInfo>();
				}
				
				if ( labelInfo==null ) {
					// ラベルの初期化
					labelInfo = new UnTextEditUserLabelInfo();
					_popupInfos.put(unitID, labelInfo);
				}
				
				// The view is changed only when addLabel returns true. In that case the overlay is
				// shown, the label is rebuilt and it is made visible; its placement waits for its
				// first onLayout.
				if ( labelInfo.addLabel(dispLabel, targetEditUserId) ) {
					showInfoView(true);
					labelInfo.setTargetTextUnit(targetUnit);
					updateLabelWithLabelInfo(labelInfo);
					labelInfo.getPopupLabel().setVisibility( View.VISIBLE );
				}
			}
		} } );
	}
	
	/**
	 * 複数のラベルを追加する
	 * 同じtargetTextUnitに対して複数のラベルを一度に設定する場合に利用する。
	 */
	public void showLabelWithLabels(final ArrayList<HashMap<String, String>> labels, final UnTextUnit textUnit)
	{
		final UnTextUnit targetUnit = textUnit;
		final ArrayList<HashMap<String, String>> targetLabels = labels;
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
			if ( targetLabels!=null )
			{
				UnTextEditUserLabelInfo showLabel = null;
				
				// Each map needs both a "label" key and a "userid" key, and entries missing either
				// are skipped. All accepted entries go to the same unit key.
				for ( Map<String, String> labelDic : targetLabels ) {
					
					String label = null;
					String editUserId = null;
					
					if( labelDic.containsKey("label") ){
						label = labelDic.get("label");
					}
					if( labelDic.containsKey("userid") ){
						editUserId = labelDic.get("userid");
					}
					
					if ( label!=null && editUserId!=null ) {
						
						UnTextEditUserLabelInfo labelInfo = null;
						String unitID = targetUnit.getDirectionHandlerID();
						labelInfo = getPopupViewInfo(unitID);
						
						if ( _popupInfos==null ) {
							_popupInfos = new HashMap<String, UnTextEditUserLabelInfo>();
						}
						
						if ( labelInfo==null ) {
							// ラベルの初期化
							labelInfo = new UnTextEditUserLabelInfo();
							_popupInfos.put(unitID, labelInfo);
						}
						if ( labelInfo.addLabel(label, editUserId) ) {
							labelInfo.setTargetTextUnit(targetUnit);
							showLabel = labelInfo;
						}
					}
				}
				
				// The label is rebuilt once after the loop, rather than once per entry, and only
				// if at least one addLabel call returned true.
				if( showLabel != null ){
					showInfoView(true);
					updateLabelWithLabelInfo( showLabel );
					showLabel.getPopupLabel().setVisibility( View.VISIBLE );
				}
				
			}
		} } );
	}
	
	/**
	 * ラベルを削除する
	 * @param editUserId ラベルを削除する編集ユーザーID
	*/
    public void hideLabel(final String editUserId)
    {
    	final String targetEditUserId = editUserId;
    	
    	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
			Set<Map.Entry<String, UnTextEditUserLabelInfo>> entrySet= null;
			if( _popupInfos != null ) {
				entrySet = _popupInfos.entrySet();
			}
			
			if( entrySet != null ){
				// The loop stops after the first entry that removes this user, so one call clears
				// the user from at most one unit. Stopping also avoids continuing to iterate the
				// entry set after _popupInfos.remove has changed the map.
				for ( Map.Entry<String, UnTextEditUserLabelInfo> entry : entrySet ) {
					UnTextEditUserLabelInfo labelInfo = entry.getValue();
					boolean remove = labelInfo.removeLabel(targetEditUserId);
					if( remove ) {
						if (labelInfo.getEditUserCount()<=0) {
							labelInfo.getPopupLabel().setVisibility( View.GONE );
							removeView( labelInfo.getPopupLabel() );
							labelInfo.setPopupLabel(null);
							labelInfo.setTargetTextUnit(null);
							_popupInfos.remove(entry.getKey());
						} else {
							// When other users remain, the label is rebuilt with the remaining
							// text. The following layoutLabel call does nothing for the new, not
							// yet laid out view, so its position comes from that view's onLayout.
							updateLabelWithLabelInfo( labelInfo );
							layoutLabel( labelInfo.getTargetTextUnit(), (TextViewLayout)labelInfo.getPopupLabel() );
						}
						break;
					}
				}
				
				// An empty map is dropped and the overlay is hidden. The same happens when there
				// was no map at all.
				if ( _popupInfos.size() <= 0 ) {
					_popupInfos = null;
					showInfoView(false);
				}
			} else {
				showInfoView(false);
			}
    	} } );
    }
    
	/**
	 * 指定したテキストに表示しているラベルを削除する
	*/
    public void hideLabelWithTextUnit(final UnTextUnit textUnit)
    {
    	final UnTextUnit targetUnit = textUnit;
    	
    	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
			Set<Map.Entry<String, UnTextEditUserLabelInfo>> entrySet= null;
			if( _popupInfos != null ) {
				entrySet = _popupInfos.entrySet();
			}
			
			if( entrySet != null ){
				for ( Map.Entry<String, UnTextEditUserLabelInfo> entry : entrySet ) {
					UnTextEditUserLabelInfo labelInfo = entry.getValue();
					// Units are compared by identity, so only the exact UnTextUnit instance stored
					// with the label matches.
					if ( targetUnit==labelInfo.getTargetTextUnit() ) {
						labelInfo.getPopupLabel().setVisibility( View.GONE );
						removeView( labelInfo.getPopupLabel() );
						labelInfo.setPopupLabel(null);
						labelInfo.setTargetTextUnit(null);
						_popupInfos.remove(entry.getKey());
						break;	// 削除したので次の要素には移れないのだ
					}
				}

				if ( _popupInfos.size() <= 0 ) {
					_popupInfos = null;
					showInfoView(false);
				}
			} else {
				showInfoView(false);
			}
    	} } );
    }
	
    /*
     * すべてのラベルを削除して非表示にする
    */
	public void hideAllLabels()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			public void run() {
				Set<Map.Entry<String, UnTextEditUserLabelInfo>> entrySet = null;
				if (_popupInfos != null) {
					entrySet = _popupInfos.entrySet();
				}

				// With no map, the overlay is still hidden. Otherwise every label view is removed
				// before the map is discarded, and the showInfoView(false) call that follows then
				// finds nothing left to clear.
				if (entrySet == null) {
					showInfoView(false);
				} else {
					for (Map.Entry<String, UnTextEditUserLabelInfo> entry : entrySet) {
						UnTextEditUserLabelInfo labelInfo = entry.getValue();
						labelInfo.getPopupLabel().setVisibility(View.GONE);
						UnTextEditUserInfoView.this
								.removeView(labelInfo.getPopupLabel());
						labelInfo.setPopupLabel(null);
						labelInfo.setTargetTextUnit(null);
					}
					_popupInfos.clear();
					_popupInfos = null;
					showInfoView(false);
				}
			}
		});
	}
	
	/**
	 * Unlike the other public methods, this one searches the map on the calling thread. Only the
	 * posted placement inside layoutLabel moves to the UI thread.
	 */
	public void updateLayoutLabelWithTextUnit(UnTextUnit textUnit)
	{
		Set<Map.Entry<String, UnTextEditUserLabelInfo>> entrySet= null;
		if( _popupInfos != null ) {
			entrySet = _popupInfos.entrySet();
		}
		
		if( entrySet != null ) {
			for ( Map.Entry<String, UnTextEditUserLabelInfo> entry : entrySet ) {
				UnTextEditUserLabelInfo labelInfo = entry.getValue();
				if( labelInfo.getTargetTextUnit() == textUnit ) {
					layoutLabel( textUnit, (TextViewLayout)labelInfo.getPopupLabel() );
					break;
				}
			}
		}
	}
	
	/**
	 * Hiding uses INVISIBLE rather than GONE and leaves the map untouched, so the labels can be
	 * restored in place. The _hideTemp check makes back-to-back starts, such as scrollStart
	 * followed by scrollInertiaStart, hide only once.
	 */
	private void temporarilyHide()
	{
		// スクロール／ズーム中は非表示にするが、一時的なものなので、ここでは_popupInfosは変更しない
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
			if ( !_hideTemp ) {
				_hideTemp = true;
				NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
				if (editorViewController != null) {
					editorViewController.getEditorDelegate().setTextEditUserInfoViewVisibility(View.INVISIBLE);
				}
			}
		} } );
	}
	
	/**
	 * Restoring acts only after a temporarilyHide. Labels are re-laid out before the overlay is
	 * made visible again. If every label was removed during the gesture, the overlay is hidden
	 * completely instead.
	 */
	private void temporarilyRestore()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() { public void run() {
			if ( _hideTemp ) {
				_hideTemp = false;
				NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
				if (editorViewController != null) {
					layoutLabels();
					editorViewController.getEditorDelegate().setTextEditUserInfoViewVisibility(View.VISIBLE);
				}
				
				if ( _popupInfos==null || _popupInfos.size() <= 0 ) {
					_popupInfos = null;
					showInfoView(false);
				}
			}
		} } );
	}
	
	
    @Override
    public void scrollStart()
    {
    	temporarilyHide();
    }
    
    @Override
    public void scrollChanging()
    {
    	// do nothing
    }
    
    @Override
    public void scrollEnd(boolean inertia)
    {
    	// 慣性スクロールが続かないときだけ再表示する
    	if ( !inertia ) {
    		temporarilyRestore();
    	}
    }
    
    @Override
    public void scrollInertiaStart()
    {
    	temporarilyHide();
    }
    
    @Override
    public void scrollInertiaEnd(boolean complete)
    {
    	if ( complete ) {
    		temporarilyRestore();
    	}
    }
    
    @Override
    public void scrollChanged()
    {
    	//ラベルが更新されるようにpost
    	post( new Runnable() { public void run() {
        	layoutLabels();
		} } );
    }
    
    @Override
    public void zoomStart()
    {
    	temporarilyHide();
    }
    
    @Override
    public void zoomChanging()
    {
    	// do nothing
    }
    
    @Override
    public void zoomEnd(boolean rebound)
    {
    	// リバウンドされないときだけ再表示する
    	if ( !rebound ) {
    		temporarilyRestore();
    	}
    }
    
    @Override
    public void zoomReboundStart()
    {
    	temporarilyHide();
    }
    
    @Override
    public void zoomReboundEnd(boolean complete)
    {
    	if ( complete ) {
    		temporarilyRestore();
    	}
    }
    
    @Override
    public void zoomChanged()
    {
    	// do nothing
    }
    
	@Override
	public void sizeChanged(int width, int height)
	{
    	//ラベルが更新されるようにpost
    	post( new Runnable() { public void run() {
	    	layoutLabels();
		} } );
	}
	
	/**
	 * UnTextEditUserInfoViewにaddViewするViewクラスとして働くクラス
	 * レイアウトが済んでいない状態ではViewの位置合わせを呼びたくないので、
	 * onLayout呼び出しを使ってViewの位置合わせをします。
	*/
	public class TextViewLayout extends LinearLayout
	{
		/**
		 * Set to true on the first onLayout and never cleared. A rebuilt label is a new instance
		 * and therefore starts again at false.
		 */
		private boolean _layout;
		
		public TextViewLayout(Context context)
		{
			super(context);
			_layout = false;
		}
		
		public boolean isLayoutDone(){
			return _layout;
		}
		
		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b)
		{
			super.onLayout(changed, l, t, r, b);
			// Only the first layout triggers placement through the outer view. Later layouts keep
			// the translations that were already set.
			if ( !_layout ) {
				_layout = true;
				layoutLabelWithTextViewLayout(this);
			}
		}
	}
}
