/*
 * Declares what an editor screen offers its callers: showing and hiding its bars and panels,
 * handing out its widgets, opening and closing a document, taking command and mode notifications,
 * and starting actions that add content. Callers hold an INtEditor rather than a concrete view
 * class; NtAutoScroller, for example, reaches it through the note controller's editor delegate and
 * reads only the top app bar height. The interface keeps no state of its own, so any needed order
 * between calls is set by the implementing class.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.TrialModeBar;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.UnTextEditUserInfoView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Editor部のインターフェース。
 * 
 */
public interface INtEditor {

	//入力モード切り替え
	public void showEditorBars();
	/**
	 * hideEditorBars pairs with showEditorBars above, and isShowEditorBars reports their
	 * visibility as a primitive boolean.
	 */
	public void hideEditorBars();
	public boolean isShowEditorBars();

	/**
	 * setSoftInputDetectable and the soft-input methods further down share the keyboard show and
	 * hide listener type from FrameLayoutDetectableSoftInput.
	 */
	public void setSoftInputDetectable(boolean detectable);
	public void setTextUnitInputStyleBarVisible(boolean isVisible);
	public boolean getTextUnitInputStyleBarVisible();

	
	//メニュー系の取得
	public View getInputViewForTLE();	// TextUnitEditorのsoftinput用のview
	/**
	 * The getters from here to getMenu hand out the editor's own UI components, each typed by its
	 * concrete widget class, so callers can drive those widgets directly.
	 */
	public CustomHoverSelectorView getHover();
	public TrialModeBar getTrialModeBar();
	public INtOwnerView getOwnerView();
	public DetailWindow getDetailWindow();
	public UnTextEditUserInfoView getUnTextEditUserInfoView();
	public NtTextUnitInputStyleBar getTextUnitInputStyleBar();
	public NtSearchTextBar getSearchTextBar();

	public CustomMenuView getMenu();

	//ページジャンプ系
	public RelativeLayout GetJumpLocationView();
	/**
	 * Together with closeSetTextUnitLocationView and showSetTextUnitLocationView, this forms the
	 * text-location view's cancel, close and show calls; only show takes a note controller and an
	 * NtSetTextLocationListener.
	 */
	public void cancelSetTextUnitLocationView();

	//オブジェクトリスナー登録用
	public void setTextEditUserInfoViewVisibility(int visibility);
	/**
	 * The listener passed here is of the
	 * FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener type; attachViewForSoftInput and
	 * detachViewForSoftInput take a View in matching pairs.
	 */
	public void setOnShowHideSoftInputListener(FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener _onShowHideSoftInputListener);
	public boolean isSoftInputVisible();
	public void attachViewForSoftInput(View v);
	public void detachViewForSoftInput(View v);
	public boolean isInstance(Object object);

	// get etc.
	public Activity getActivity();
	public Viewport getViewport();
	public VcPlayerBar getPlayerBar();
	public VcPlaylist getPlaylist();
	public NtJumpList<?> getJumpList();
	/**
	 * isShowPlayerBar and isShowPlaylist return a boxed Boolean, unlike
	 * isShowTextUnitLocationView, so a caller that unboxes them throws NullPointerException if an
	 * implementation returns null.
	 */
	public Boolean isShowPlayerBar();
	public Boolean isShowPlaylist();
	public boolean isShowTextUnitLocationView();
	public FxManager getFxmanager();

	//基本制御
	public void editDocument(String doc_id, String doc_relative_path, PBE pbe,
			NtEditorWindowController.EditOperation editOperation, Map<String, Object> options);
	/**
	 * closeDocument and isClosing pair with editDocument above, which takes a document id, its
	 * relative path, a PBE value, an edit operation and a map of options.
	 */
	public void closeDocument();
	public boolean isClosing();
	public void closeCollaboModeBar();
	public void openCollaboModeBar();
	public void closeSetTextUnitLocationView();
	/**
	 * Both containment checks take a single PointF; the coordinate space of that point is set by
	 * the implementation.
	 */
	public boolean containsInEditorBars(PointF pt);
	public boolean containsInCollaboModeBar(PointF pt);
	public NsCollaboModeViewBase getCollaboModeBar();
	
	
	//エラー系
	public void errorInLoadingNote(Throwable th);
	/**
	 * errorInLoadingNote takes the Throwable from a failed load, while resetNoteLoadingError is
	 * its argument-free counterpart.
	 */
	public void resetNoteLoadingError();

	//通知系
	public boolean notifySelectCommand(NtCommand cmd, int index);
	/**
	 * notifySelectCommand above takes the same command and index pair as
	 * ICommandProcessor.processSelectCommand and returns a boolean, while notifyEnableCommand
	 * returns nothing.
	 */
	public void notifyEnableCommand(NtCommand cmd, boolean enable);
	public void notifyTitleUpdated(String title);
	public void notifyEditModeChanged(NtDocument.EditMode editMode);
	public void showSetTextUnitLocationView(NtNoteController noteController, 
			NtSetTextLocation.NtSetTextLocationListener setTextLocationListener);
	public void collaboModeChanged(boolean collaboMode);

	//ページ移動する 
	public void performLinkJumpBackward();
	public void performLinkJumpForward();
	public void hideBottomBar();
	public void showBottomBar();
	/**
	 * The jump list and page list view states are passed as plain ints, and the interface sets no
	 * allowed range for them.
	 */
	public int getJumpListViewStatus();
	public void setJumpListViewStatus(int status);
	public int getPageListViewStatus();
	public void setPageListViewStatus(int status);
	public void hidePlayerBar();
	/**
	 * showPlayerBar takes a shouldPlay flag, while showPlaylist takes no arguments.
	 */
	public void showPlayerBar(boolean shouldPlay);
	public void hidePlaylist();
	public void showPlaylist();
	public void updateJumpLabel();
	public void showDebugMenu();
	public void updateDocumentEditor(NtDocumentEditor documentEditor);
	public void updateSearchTextBarPosition();
	public void addShape(CmContext context);
	public void addPartsFromLibrary(CmContext context);
	public void captureImageAndAddUnit();
	public void addWebPage();
	public void selectImageForPaperBackground();
	public void selectImageAndAddUnit();
	public void closeDetailWindow();
	public void closeDetailWindowAndEnsurePenMode();
	/**
	 * updatePageButtonInfoIcon is overloaded: this form takes a badge number, and the form further
	 * down takes none.
	 */
	public void updatePageButtonInfoIcon(int badgeNumber);

	///Collabo
	public void setStopUpdateListLabel(boolean stop);

	public ArrayList<UiMenuItem> getMruItemMenu();
	public void prepareWebPage(String baseURL, String emedString);
	
	public SizeF getDisplaySize();
	public void refreshDetailWindow();
	/**
	 * NtAutoScroller.autoScrollingBegan stores this value as its top margin and adds it to the
	 * inset, so the upper scroll band is deeper than the other three by this height.
	 */
	public int getTopAppBarHeight();
	public void updatePageLabel();
	public void selectDocThumbnailImage();
	public void showStatusBar();
	public void setMinPaintInterval(NtUserDefaults ud, Viewport viewport);
	public void updateButtonStatus();
	public void updatePageNavigationButtonsByShowSoftInput(boolean shown);
	public void updatePageButtonInfoIcon();
	/**
	 * Unlike the page button icon update, the page list icon update is keyed by a room id string.
	 */
	public void updatePageListInfoIcon(String roomId);
	public void updateSharePallet(boolean showSharePallet);
}
