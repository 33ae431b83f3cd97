/*
 * Settings dialog for voice recording. A radio group chooses among three sampling rates, and a
 * button deletes every recording after the user confirms. The rate is read from NtUserDefaults
 * when the dialog is constructed and shown through setQuality(). It is written back and applied to
 * the shared VcRecorder only in onDone(), so cancelling leaves it unchanged. The delete-all button
 * is re-enabled or disabled whenever the recordings may have changed: when the dialog opens, after
 * the deletion runs, and when the uploaded-files list closes.
 */
package com.zenvitec.media.voice.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

public class VcPreferencesDialog extends UiDialog
{
  UiRadioGroup m_qualityRadioGroup;
  float m_quality;
  UiButton m_removeAllPlaylistButton;
  
  /**
   * Each radio button maps to exactly one of these rates; any other stored value is shown as
   * standard.
   */
  static float SAMPLING_RATE_BEST     = 44100;
  static float SAMPLING_RATE_HIGH     = 22050;
  static float SAMPLING_RATE_STANDARD = 11025;

  /**
   * コンストラクタ
   */
  public VcPreferencesDialog()
  {
    // The same key names the stored preference here and the value kept in the saved Bundle, with
    // 11025 as the default.
    m_quality = NtUserDefaults.getInstance().getFloatValue("VcRecordingSamplingRate", 11025.0f);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    mViewId = R.layout.dialog_voice_preferences;
    mTitleId = R.string.Voice_Settings_Title;
    Dialog dlg = super.onCreateDialog(savedInstanceState);

    m_qualityRadioGroup = (UiRadioGroup)dlg.findViewById(R.id.recording_quality);
    setQuality(m_quality);

    // 録音中は品質を変更させない
    if(VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING){
      m_qualityRadioGroup.setEnabled(false);
    }

    // プレイリストの全削除
    m_removeAllPlaylistButton = (UiButton)dlg.findViewById(R.id.delete_all_playlist);
    m_removeAllPlaylistButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleRemoveAllPlaylistButtonTap();
      }
    });
    updateRemoveAllPlaylistButtonEnable();
    
    // サーバーアップロード済みファイル管理
    View uploadFileBtn = dlg.findViewById(R.id.upload_files);
    // When managing uploaded files is not allowed, the button, its label and its spacer are all
    // hidden together.
    if(MediaUtil.processInhibitMediaServerUploadedFiles()){
      // 管理が禁止されている場合はボタン等表示させない
      uploadFileBtn.setVisibility(View.GONE);
      dlg.findViewById(R.id.upload_files_label).setVisibility(View.GONE);
      dlg.findViewById(R.id.upload_files_space).setVisibility(View.GONE);
    }else{
      uploadFileBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          MediaUtil.openMediaListDialog(true, new UiDialog.OnClosedListener(){
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean done)
            {
              // ダイアログを閉じたら全削除ボタンの可否を判定し直す
              updateRemoveAllPlaylistButtonEnable();
            }
          });
        }
      });
    }

    restoreInstanceStateIfAvailable(dlg);
    return dlg;
  }

  @Override
  public void onDone(View view)
  {
    // 録音品質変更
    float samplingRate = getQuality();
    NtUserDefaults.getInstance().setValue("VcRecordingSamplingRate", samplingRate);
    VcRecorder recorder = VcRecorder.getSharedInstance();
    // The new rate is stored and passed to the recorder before the base class handles closing the
    // dialog.
    recorder.setSamplingRate(samplingRate);

    super.onDone(view);
  }
  
  /**
   * 再構築情報を保存する
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // 再構築フラグを立てる
    outState.putBoolean(Key_ReconstructDialogFlag, true);
    outState.putFloat("VcRecordingSamplingRate", getQuality());
  }
  
  float getQuality()
  {
    int id = m_qualityRadioGroup.getCheckedRadioButtonId();
    float quality;
    switch(id){
    case R.id.recording_quality_high:
      // 高品質
      quality = SAMPLING_RATE_BEST;
      break;
    case R.id.recording_quality_middle:
      // 中品質
      quality = SAMPLING_RATE_HIGH;
      break;
    // Any id that is not one of the three buttons, including no selection, falls through to the
    // standard rate.
    default:
    case R.id.recording_quality_standard:
      // 標準
      quality = SAMPLING_RATE_STANDARD;
      break;
    }
    return quality;
  }
  
  void setQuality(float quality)
  {
    // The float comparison is exact, so a stored rate such as 16000 selects the standard button,
    // and pressing Done would then save 11025.
    if(quality == SAMPLING_RATE_BEST){
      m_qualityRadioGroup.check(R.id.recording_quality_high);
    }
    else if(quality == SAMPLING_RATE_HIGH){
      m_qualityRadioGroup.check(R.id.recording_quality_middle);
    }
    else{
      m_qualityRadioGroup.check(R.id.recording_quality_standard);
    }
  }
  
  /**
   * 全プレイリスト削除
   */
  void handleRemoveAllPlaylistButtonTap()
  {
    // 確認ダイアログ
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
    Resources res = this.getResources();
    builder.setTitle(res.getString(R.string.Voice_DeleteAllPlayList));
    builder.setMessage(res.getString(R.string.VOICE_DELETE_ALL_PLAYLIST_ALERT));
    builder.setPositiveButton(res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        NtCommandManager commandManager = NtEditorWindowController.getInstance().getCommandManager();
        // Only the Yes button runs the delete; No just dismisses the confirmation.
        commandManager.execCommand(NtCommand.CMD_VC_REMOVE_ALL_RECORDINGS, null);
        updateRemoveAllPlaylistButtonEnable();
      }
    });
    builder.setNegativeButton(res.getString(R.string.Msg_NO), null);
    builder.show();
  }
  
  /**
   * 全プレイリストボタンが押せるかの判定
   */
  void updateRemoveAllPlaylistButtonEnable()
  {
    // チケットがあり、録音開始コマンドが有効な場合のみ押せる
    NtEditorWindowController editor = NtEditorWindowController.getInstance();
    VcRecordingsManager recordingsManager = editor.getDocument().getRecordingsManager();
    NtCommandManager commandManager = editor.getCommandManager();

    // The button is enabled only when a ticket exists and the start-recording command is enabled;
    // failing either check disables it.
    if( ! recordingsManager.hasTicket()){
      m_removeAllPlaylistButton.setEnabled(false);
    }
    else if( ! commandManager.isCommandEnabled(NtCommand.CMD_VC_START_RECORDING)){
      m_removeAllPlaylistButton.setEnabled(false);
    }
    else{
      m_removeAllPlaylistButton.setEnabled(true);
    }
  }
}
