/*
 * Fragment that hosts the playlist owned by the shared VcPlayerBar. Once its view exists, it
 * registers itself as the bar's listener and moves the bar's ListView into its own layer. The bar
 * then calls back through the EventListener methods as edit mode, editability and checked rows
 * change. Those callbacks update the edit and delete buttons and the title label. The fragment's
 * hidden state survives recreation through the saved Bundle, and hiding the fragment while editing
 * switches edit mode off.
 */
package com.zenvitec.media.voice.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.ActionBar;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiTextView;

public class VcPlaylist extends Fragment implements VcPlayerBar.EventListener
{
  private static final String KEY_HIDDEN = "hidden";

  NtEditorWindowController m_editorViewController;
  VcPlayerBar              m_playerBar;
  
  UiTextView m_playlistLabel;
  UiButton   m_editButton;
  UiButton   m_deleteButton;

  /**
  * コンストラクタ
  */
  public VcPlaylist()
  {
    // 端末回転などでの再生成時もインスタンスを保持する
    setRetainInstance(true);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The hidden flag is read back in onViewCreated() to hide the playlist again after the view is
    // recreated.
    outState.putBoolean(KEY_HIDDEN, isHidden());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.vc_playlist, container, false);
  }
  
  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    
    // action bar の高さ分パディングを取る
    ActionBar bar = (ActionBar)this.getFragmentManager().findFragmentById(R.id.actionbar);
    View barView = bar.getView();
    if(barView != null){
      int height = barView.getHeight();
      this.setTopPadding(height);
    }
    
    m_editorViewController = NtEditorWindowController.getInstance();
    m_playerBar = m_editorViewController.getPlayerBar();
    // From here on, editing and selection changes in the bar are reported to this fragment.
    m_playerBar.setListener(this);

    // PlayerBar が管理している ListView を抜き出して FrameLayout に入れる
    CmTaskManager.getInstance().getHandler().post(new Runnable(){
      @Override
      public void run(){
        FrameLayout listViewLayer = (FrameLayout)view.findViewById(R.id.vc_playlist_listview_layer);
        ListView listView = m_playerBar.getListView();
        // The ListView is shared with other hosts, and Android refuses to add a view that still
        // has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) listView.getParent();
        if(parent != null){
          parent.removeView(listView);
        }
        listViewLayer.addView(listView);
      }
    });

    m_playlistLabel = (UiTextView) view.findViewById(R.id.vc_playlist_title);

    m_editButton = (UiButton) view.findViewById(R.id.vc_playlist_edit);
    m_editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        m_playerBar.handleEditTrackButtonTouchUp();
      }
    });
    m_deleteButton = (UiButton) view.findViewById(R.id.vc_playlist_delete);
    m_deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          m_playerBar.handleDeleteTrackButtonTouchUp();
      }
    });

    // The listener was registered after editing may already have begun, so the current state is
    // replayed here to bring the buttons in line.
    if(m_playerBar.isEditing()){
      onChangedEditing(true);
      onChangedChecked(m_playerBar.isEditingAndChecked());
    }
    
    if(savedInstanceState != null && savedInstanceState.getBoolean(KEY_HIDDEN)){
      m_editorViewController.hidePlaylist();
    }
    
    // このタイミングで一応コマンドイネーブルを決めとく
    NtEditorWindowController.getInstance().getCommandManager().enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
  }
  
  /**
  * show / hide イベント
  */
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
    if(m_editButton != null){
      // 編集ボタンの有効/無効を切り替える
      m_editButton.setEnabled(canEdit);
    }
  }
  
  /**
   * 編集モードが切り替わったら呼ばれる
   * @param isEditing
   */
  @Override
  public void onChangedEditing(boolean isEditing)
  {
    if(isEditing){
      m_deleteButton.setVisibility(View.VISIBLE);
      // Delete starts disabled on entering edit mode and is enabled only once
      // onChangedChecked(true) reports a checked row.
      m_deleteButton.setEnabled(false);
      m_playlistLabel.setVisibility(View.INVISIBLE);
      m_editButton.setMainTitle(CmUtils.loadString(R.string.Button_Done_J));
    }
    else{
      m_deleteButton.setVisibility(View.GONE);
      m_playlistLabel.setVisibility(View.VISIBLE);
      m_editButton.setMainTitle(CmUtils.loadString(R.string.Button_Edit));
    }
    // The size is reset to wrap content so the edit button resizes to fit its new title.
    ViewGroup.LayoutParams resize_param = m_editButton.getLayoutParams();
    resize_param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    resize_param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    m_editButton.setLayoutParams(resize_param);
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
    return m_editorViewController.getMenu();
  }
  
  //----------------------------------------------------------
  /**
   * トップのパディングを変更する
   * @param height
   */
  public void setTopPadding(int height)
  {
    // 端末判定
    if(com.zenvitec.cm.CmUtils.isTabletSize() == true){
      View root = getView();
      if (root != null && root.getPaddingTop() != height) {
        root.setPadding(root.getPaddingLeft(), height, root.getPaddingRight(), root.getPaddingBottom());
      }
    }
  }
}
