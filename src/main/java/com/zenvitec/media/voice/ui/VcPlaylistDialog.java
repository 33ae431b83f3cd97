/*
 * Dialog version of the playlist, built on UiDialog. While it is open it takes over the shared
 * VcPlayerBar: it becomes the bar's listener and hosts the bar's ListView inside its own layout. A
 * header button toggles edit mode and a delete button removes the checked tracks, with both kept
 * in step through the EventListener callbacks. onDestroy() gives everything back so the bar can be
 * hosted elsewhere.
 */
package com.zenvitec.media.voice.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

public class VcPlaylistDialog extends UiDialog implements VcPlayerBar.EventListener
{
	VcPlayerBar              m_playerBar;
	UiButtonHeader           m_rightButton;
	UiButton        		 m_deleteButton;
	CustomMenuView           m_custumMenuView;
	FrameLayout              m_listViewLayer;
	ListView				 m_listView;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Layout, title and button flags are set before the base dialog is created.
    mViewId = R.layout.dialog_voice_playlist;
    mTitleId = R.string.Voice_PlayList_Title;
    mDone = false;
    mCancel = false;
    mCloseLeft = true;
    Dialog dlg = super.onCreateDialog(savedInstanceState);
    restoreInstanceStateIfAvailable(dlg);
    
    m_playerBar = NtEditorWindowController.getInstance().getPlayerBar();
    m_playerBar.setListener(this);

    m_listViewLayer = (FrameLayout) dlg.findViewById(R.id.vc_playlist_listview_layer);
    
    m_listView = m_playerBar.getListView();
    // The ListView is added without being detached from any other parent first, so it must already
    // be free when the dialog opens.
    m_listViewLayer.addView(m_listView);
    
    m_rightButton = (UiButtonHeader) dlg.findViewById(R.id.dlg_right_button);
    m_rightButton.setVisibility(View.VISIBLE);    
    m_rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
    	  m_playerBar.handleEditTrackButtonTouchUp();
      }
    });
    
    m_deleteButton = (UiButton) dlg.findViewById(R.id.vc_playlist_delete);
    m_deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          m_playerBar.handleDeleteTrackButtonTouchUp();
      }
    });
    
    m_custumMenuView = (CustomMenuView) dlg.findViewById(R.id.vc_playlist_CustomMenuView);
    
    boolean canEdit = m_playerBar.canEdit();
    boolean isEditing = m_playerBar.isEditing();
    // Brings the buttons in line with the bar's current state, since no callback fires for state
    // that already existed when the dialog opened.
    onChangedEditable(canEdit, isEditing);
    
    return dlg;
  }
  @Override
  public void onDestroy()
  {
	// The listener is cleared and the ListView removed before leaving edit mode, so the bar's
	// callbacks no longer reach this dialog's destroyed views.
	m_playerBar.setListener(null);
	m_listViewLayer.removeView(m_listView);
	if (m_playerBar.isEditing())
		m_playerBar.handleEditTrackButtonTouchUp();
	super.onDestroy();
  }
  @Override
  public void onHiddenChanged(boolean hidden)
  {
    // 編集モードで hide されたら編集モードを解除
    if(m_playerBar != null && m_playerBar.isEditing()){
      m_playerBar.handleEditTrackButtonTouchUp();
    }
  }
  
  /**
   * 編集可否が切り替わったら呼ばれる
   */
  @Override
  public void onChangedEditable(boolean canEdit, boolean isEditing)
  {
    if(canEdit){
      m_rightButton.setVisibility(View.VISIBLE);
      onChangedEditing(isEditing);
      onChangedChecked(m_playerBar.isEditingAndChecked());
    }
    else{
      // 編集できない場合はボタンを隠す
      m_rightButton.setVisibility(View.GONE);
      m_deleteButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * 編集モードが切り替わったら呼ばれる
   * @param isEditing
   */
  @Override
  public void onChangedEditing(boolean isEditing)
  {
      m_deleteButton.setVisibility(isEditing ? View.VISIBLE : View.GONE);
      m_rightButton.setTitle(isEditing ? R.string.Button_Done_J : R.string.Button_Edit);
      m_rightButton.setImageResource(isEditing
        ? R.drawable.control_button_header_purple : R.drawable.control_button_header_blue);

  }
  
   /**
   * どのプレイリストがチェックされているか切り替わったら呼ばれる
   * @param isChecked ユーザーによりなんらかのプレイリストが選択された場合 true
   */
  @Override
  public void onChangedChecked(boolean isChecked)
  {
    m_deleteButton.setEnabled(isChecked);
  }

  /**
   * プレイバーの ListView が欲しがるので
   * @return
   */
  @Override
  public CustomMenuView getCustumMenuView()
  {
    return m_custumMenuView;
  }
}
