/*
 * Builds a modal settings dialog for values that apply to every user, all kept in the
 * NtUserDefaults singleton. onCreateDialog reads each stored value into a member field and shows
 * it in a switch, radio group or seek bar. Each widget gets a listener that changes only its
 * field, so edits stay in memory while the dialog is open. onDone compares each field with the
 * stored value, writes only those that differ, runs side effects such as showing the hover
 * selector or sending the long-press command, and then asks NtSystemSettings to save. onCancel
 * writes nothing, except that the Tumblr and Google logout buttons have already changed stored
 * state when clicked, and the inner GroupUpStyleStack gives the visible option groups joined top,
 * middle and bottom backgrounds.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDownloadManagerForSample;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------
// @brief 設定ダイアログクラス
// すべてのユーザー共通に適用される設定値の入力UI
//----------------------------------------------------------------------
public class SystemOption extends UiDialog {

    /**
     * Assigned at the start of onCreateDialog and read again by onDone and by the logout handlers,
     * so the dialog must have been created before any of them run.
     */
    private NtUserDefaults mDefaults = null;    ///< システムデフォルト

    // **************
    // メンバ変数：UI
    // **************
    private boolean mShowHover = false; ///< ホバーセレクタ表示
    /// Command buttons display mode
    private UiRadioGroup mGroupCommandButtons = null; ///< CommnadButtons
    /**
     * Index of the checked radio button, stored as-is; the initial 1 matches the fallback used
     * when reading and comparing "CommandButtons".
     */
    private int mCommandButtons = 1;    ///< CommnadButtonsインデックス
    /// Dungeon map
    private UiRadioGroup mGroupPositionMap = null; ///< Dungeon Map
    private UiTextView mTextViewPositionMap = null; ///< Dungeon Map
    /**
     * When false, the position radio group and its label are greyed out, but the chosen position
     * is kept.
     */
    private boolean mPositionMapState = true; ///< Dungeon Map State
    /**
     * Radio index derived from "DungeonMapPos": a stored 16 becomes index 0 and any other value
     * becomes 1; onDone maps index 0 back to 16 and index 1 to 0.
     */
    private int mPositionMapPos = 1; ///< Dungeon Map Pos

    // OneTapScroller
    private SeekBar mSeekBarOneTapScrollerDisplayDelay = null;  ///< OneTapScrollerDisplayDelay
    private UiTextView mTextViewOneTapScrollerDisplayDelay = null;      ///< OneTapScrollerDisplayDelay
    private boolean mOneTapScroller = true; ///< OneTapScroller
    /**
     * Seek bar progress in tenths of the stored float delay, so progress 1 stands for 0.1.
     */
    private int mOneTapScrollerDisplayDelay = 1;    ///< OneTapScrollerDisplayDelay
    /**
     * Text first loaded into the delay label by the layout, kept here as a String.format pattern
     * because the label text is replaced each time the value changes.
     */
    private String mFormatOneTapScrollerDisplayDelay = null;    ///< OneTapScrollerDisplayDelay
    // OneTapScrollerLocation
    private UiRadioGroup mGroupOneTapScrollerLocation = null;   ///< OneTapScrollerLocation
    private UiTextView mTextViewOneTapScrollerLocation = null;  ///< OneTapScrollerLocation
    /**
     * Radio index stored directly under "OneTapScrollerLocation", with 0 as the fallback.
     */
    private int mOneTapScrollerLocation = 0; ///< OneTapScrollerLocation

    // Text mode
    private SeekBar mSeekBarDrawTime = null;    ///< DrawTime
    private UiTextView mTextViewDrawTime = null;        ///< DrawTime
    private boolean mDrawLongPressJudge = true; ///< DrawLongPressJudge
    /**
     * Progress counted in tenths above a 0.2 floor, so 3 stands for 0.5 seconds;
     * setTextViewDrawTime and onDone use the reverse mapping.
     */
    private int mLongPressTime = 3;             ///< DrawTime SeekBar Position
    /**
     * Label text from the layout, kept as the String.format pattern since setTextViewDrawTime
     * overwrites the label on every change.
     */
    private String mFormatDrawTime = null;      ///< DrawTime Format
    
    // Record
    private boolean mSaveCameraRoll = true;     ///< SaveCameraRoll
    
    // Share
    private UiButton mButtonTumblrLogout = null;        ///< TumblrLogout
    /**
     * Status labels and logout buttons are held as fields so the click handlers can disable the
     * button and switch the label to the logged-out text.
     */
    private UiTextView mTextViewTumblrCertifyStatus = null; ///< TumblrCertifyStatus
    private UiButton mButtonGoogleLogout = null;        ///< GoogleLogout
    private UiTextView mTextViewGoogleCertifyStatus = null; ///< GoogleCertifyStatus
    
    /**
     * Replaced by the stored "GenerateHDImage" value, whose fallback is true, before the switch is
     * shown.
     */
    private boolean mHighResolution = false;  ///< 高画質保存
    /**
     * Mirrors "MMJNtHistoryBarShow", edited only through the tablet-only switch.
     */
    private boolean mHistoryTab = true;
    
    private UiRadioGroup mGroupPaintResponse = null;    ///< PaintResponse
    /**
     * Radio index stored directly under "PaintResponse".
     */
    private int mPaintResponse = 0;           ///< PaintResponseインデックス
    
    //----------------------------------------------------------------------
    // @brief ダイアログを生成します。
    //----------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Layout and title are assigned ahead of the base call that creates the dialog; every
        // findViewById below searches the dialog that call returns.
        mViewId = R.layout.dialog_systemoption;
        mTitleId = R.string.SystemOption_Title;
        setModal(true);
        // ユーザデフォルトを利用する
        mDefaults = NtUserDefaults.getInstance();

        // From here on, each section reads a stored value, shows it and attaches a listener that
        // changes only the matching field; nothing reaches the defaults until onDone.
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        //----------------------------------------------------------------------
        // ユーザー設定ボタン
        //----------------------------------------------------------------------
        UiButton buttonUser = (UiButton)dlg.findViewById(R.id.button_user);
        // Handled only if the layout has the button. It stays clickable only when user info exists
        // and its userType equals 4, and is disabled otherwise.
        if (buttonUser != null) {
            CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = settings.getUserInfo();
            if (userInfo == null || userInfo.userType != 4) {
                buttonUser.setEnabled(false);
            }
            buttonUser.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Checking the tag first keeps a second tap from stacking another
                    // SystemOption_User dialog while one is already showing; its close listener
                    // ignores the result.
                    if (getFragmentManager().findFragmentByTag("SystemOption_User") == null) {
                        SystemOption_User dlg = new SystemOption_User();
                        dlg.setOnClosedListener(new OnClosedListener() {
                            @Override
                            public void onDialogClosed(String tag, Bundle params, boolean done) {
                            }
                        });
                        dlg.show(getFragmentManager(), "SystemOption_User");
                    }
                }
            });
        }
        //----------------------------------------------------------------------
        // 手帳をより高画質に保存する
        //----------------------------------------------------------------------
        UiSwitch switchGenerateHDImage = (UiSwitch)dlg.findViewById(R.id.switch_generatehdimage);
        // Read before the null check so onDone compares against the same stored value even when
        // the switch is absent from the layout.
        mHighResolution = mDefaults.getBoolValue("GenerateHDImage", true);
        if (switchGenerateHDImage != null) {
            switchGenerateHDImage.setChecked(mHighResolution);
            switchGenerateHDImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mHighResolution = isChecked;
                }
            });
        }
        GroupUpStyleStack viewPanel = new GroupUpStyleStack();      // グループスタイル適用オブジェクト
        LinearLayout group = null;                                  // 下側の処理に必要なので外部に宣言
        
        //----------------------------------------------------------------------
        // 履歴記録バーを表示する
        //----------------------------------------------------------------------
        //タブレット以外は設定ごと消去
        group = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_ShowHistoryTab);
        // On non-tablet sizes the whole group is hidden and never added to viewPanel, so the
        // joined styling spans only groups that are shown.
        if ( CmUtils.isTabletSize() == false ) {
            group.setVisibility(View.GONE);
        } else {
            UiSwitch switchHistoryTab = (UiSwitch)dlg.findViewById(R.id.switch_history_tab);
            mHistoryTab = mDefaults.getBoolValue("MMJNtHistoryBarShow", true);
            if (switchHistoryTab != null) {
                switchHistoryTab.setChecked(mHistoryTab);
                switchHistoryTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mHistoryTab = isChecked;
                    }
                });
            }
            // Added only when visible; the order of add calls decides which group gets the top and
            // which the bottom background.
            viewPanel.add(group);
        }
        
        //----------------------------------------------------------------------
        // OneTapScroller
        //----------------------------------------------------------------------
        group = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_OneTapScroller);
        // One feature manager lookup serves both the scroller check here and the position map
        // check further down.
        NtFeatureManager ftMgr = NtFeatureManager.getInstance();
        // With the feature unavailable the group is hidden, its widgets are never looked up, and
        // the scroller fields keep their initial values.
        if ( ftMgr.isAvailable(NtFeature.OneTapScroller) == false ) {
            group.setVisibility(View.GONE);
        }
        else
        {
            UiSwitch switchOneTapScroller = (UiSwitch)dlg.findViewById(R.id.switch_onetapscroller);
            mOneTapScroller = mDefaults.getBoolValue("OneTapScroller", true);
            if (switchOneTapScroller != null) {
                switchOneTapScroller.setChecked(mOneTapScroller);
                switchOneTapScroller.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning the scroller off greys out the location radios, the delay bar
                        // and their labels but leaves their values, so they return unchanged when
                        // it is turned back on. The fields are assigned below; the null checks
                        // cover layouts without those views.
                        mOneTapScroller = isChecked;
                        if (mGroupOneTapScrollerLocation != null) {
                            mGroupOneTapScrollerLocation.setEnabled(isChecked);
                        }
                        if (mTextViewOneTapScrollerLocation != null) {
                            mTextViewOneTapScrollerLocation.setEnabled(isChecked);
                        }
                        if (mSeekBarOneTapScrollerDisplayDelay != null) {
                            mSeekBarOneTapScrollerDisplayDelay.setEnabled(isChecked);
                        }
                        if (mTextViewOneTapScrollerDisplayDelay != null) {
                            mTextViewOneTapScrollerDisplayDelay.setEnabled(isChecked);
                        }
                    }
                });
            }

            // 1TapScrollerLocation
            mGroupOneTapScrollerLocation = (UiRadioGroup)dlg.findViewById(R.id.group_onetapscroller_location);
            mTextViewOneTapScrollerLocation = (UiTextView)dlg.findViewById(R.id.textview_onetapscroller_location);

            mOneTapScrollerLocation = mDefaults.getIntValue("OneTapScrollerLocation", 0);
            if (mGroupOneTapScrollerLocation != null) {
                mGroupOneTapScrollerLocation.setCurrentButtonIndex(mOneTapScrollerLocation);
                // The switch listener runs only on later changes, so the enabled state is matched
                // to the loaded switch value here.
                if (! mOneTapScroller) {
                    mGroupOneTapScrollerLocation.setEnabled(false);
                    if (mTextViewOneTapScrollerLocation != null) {
                        mTextViewOneTapScrollerLocation.setEnabled(false);
                    }
                }
                mGroupOneTapScrollerLocation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Stores the button index from the group rather than the checkedId passed
                        // in, matching what onDone writes.
                        mOneTapScrollerLocation = mGroupOneTapScrollerLocation.getCurrentButtonIndex();
                    }
                });
            }

            // OneTapScrollerDisplayDelay
            mSeekBarOneTapScrollerDisplayDelay = (SeekBar)dlg.findViewById(R.id.seekbar_onetapscroller_displaydeelay);
            mTextViewOneTapScrollerDisplayDelay = (UiTextView)dlg.findViewById(R.id.textview_onetapscroller_displaydeelay);
            // The layout's text becomes the format pattern; the cast needs getText to return a
            // plain String.
            mFormatOneTapScrollerDisplayDelay = (String)mTextViewOneTapScrollerDisplayDelay.getText();
            
            {
                // Stored seconds times 10, cast to int, which truncates: the fallback 0.1 becomes
                // progress 1. onDone repeats this exact expression, so an untouched bar compares
                // equal.
                mOneTapScrollerDisplayDelay = (int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay", 0.1f) * 10);
            }
            if (mSeekBarOneTapScrollerDisplayDelay != null) {
                mSeekBarOneTapScrollerDisplayDelay.setProgress(mOneTapScrollerDisplayDelay);
                // The change listener is attached only below, so the label is formatted here for
                // the initial value.
                setTextViewOneTapScrollerDisplayDelay();
                if (! mOneTapScroller) {
                    mSeekBarOneTapScrollerDisplayDelay.setEnabled(false);
                    if (mTextViewOneTapScrollerDisplayDelay != null) {
                        mTextViewOneTapScrollerDisplayDelay.setEnabled(false);
                    }
                }

                mSeekBarOneTapScrollerDisplayDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every progress change updates the field and relabels; for example
                        // progress 4 shows 4 / 10 = 0.4.
                        mOneTapScrollerDisplayDelay = mSeekBarOneTapScrollerDisplayDelay.getProgress();
                        setTextViewOneTapScrollerDisplayDelay();
                    }
                });
            }
            
            viewPanel.add(group);
        }
        
        //----------------------------------------------------------------------
        // ホバーセレクタ
        //----------------------------------------------------------------------
        group = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_ShowHover);
        // The hover selector is tablet-only; on other sizes the group is hidden, mShowHover keeps
        // false and onDone also skips it.
        if (CmUtils.isTabletSize()) {
            UiSwitch switchShowHover = (UiSwitch)dlg.findViewById(R.id.switch_showhover);
            mShowHover = mDefaults.getBoolValue("HoverSelectorEnable", false);
            if (switchShowHover != null) {
                switchShowHover.setChecked(mShowHover);
                switchShowHover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mShowHover = isChecked;
                    }
                });
            }
            viewPanel.add(group);
        }else{
            //タブレット以外分岐
            group.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------------
        // コマンドボタン
        //----------------------------------------------------------------------
        group = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_CommandButton);
        mGroupCommandButtons = (UiRadioGroup)dlg.findViewById(R.id.group_commandbuttons);
        // Always added to viewPanel, regardless of device size or features, so at least this group
        // is styled.
        mCommandButtons = mDefaults.getIntValue("CommandButtons", 1);
        if (mGroupCommandButtons != null) {
            mGroupCommandButtons.setCurrentButtonIndex(mCommandButtons);
            mGroupCommandButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCommandButtons = mGroupCommandButtons.getCurrentButtonIndex();
                }
            });
        }
        viewPanel.add(group);

        //----------------------------------------------------------------------
        // ポジションマップ
        //----------------------------------------------------------------------
        group = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_PositionMap);
        // Hidden when the position map feature is unavailable; its widgets are then never looked
        // up.
        if (ftMgr.isAvailable(NtFeature.PositionMap) == false) {
            group.setVisibility(View.GONE);
        }else{
            UiSwitch switchPositionMap = (UiSwitch)dlg.findViewById(R.id.switch_positionmap);
            mPositionMapState = mDefaults.getBoolValue("DungeonMapState", true);
            if (switchPositionMap != null) {
                switchPositionMap.setChecked(mPositionMapState);
                switchPositionMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // As with the scroller, switching off only disables the position radios
                        // and label; the chosen position is kept.
                        mPositionMapState = isChecked;
                        if (mGroupPositionMap != null) {
                            mGroupPositionMap.setEnabled(isChecked);
                        }
                        if (mTextViewPositionMap != null) {
                            mTextViewPositionMap.setEnabled(isChecked);
                        }
                    }
                });
            }
    
            // Dungeon map
            mGroupPositionMap = (UiRadioGroup)dlg.findViewById(R.id.group_positionmap);
            mTextViewPositionMap = (UiTextView)dlg.findViewById(R.id.textview_positionmap_place);
            // Dungeon Map : 設定値の取得
            mPositionMapPos = (mDefaults.getIntValue("DungeonMapPos", 0) == 16 ? 0: 1);
            if (mGroupPositionMap != null) {
                mGroupPositionMap.setCurrentButtonIndex(mPositionMapPos);
                if (! mPositionMapState) {
                    mGroupPositionMap.setEnabled(false);
                    if (mTextViewPositionMap != null) {
                        mTextViewPositionMap.setEnabled(false);
                    }
                }
                mGroupPositionMap.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        mPositionMapPos = mGroupPositionMap.getCurrentButtonIndex();
                    }
                });
            }
            viewPanel.add(group);
        }
        // Styles every group collected above in add order, so it must follow the last add. On a
        // tablet with both features, five groups get top, three middle and bottom backgrounds; on
        // a non-tablet with neither feature only the command group is left and gets the single
        // rounded background.
        viewPanel.apply();
                
        //----------------------------------------------------------------------
        // 長押し判定を使う
        //----------------------------------------------------------------------
        UiSwitch switchDrawLongPress = (UiSwitch)dlg.findViewById(R.id.switch_drawlongpress);
        // Read before the switch lookup so onDone compares against the stored value even when the
        // switch is missing.
        mDrawLongPressJudge = mDefaults.getBoolValue("DrawLongPressJudge", true);
        if (switchDrawLongPress != null) {
            switchDrawLongPress.setChecked(mDrawLongPressJudge);
            switchDrawLongPress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling long-press judging only enables or disables the time bar and its
                    // label. Those fields are assigned further down and are set by the time the
                    // user can toggle; the null checks cover layouts without them.
                    mDrawLongPressJudge = isChecked;
                    if (mSeekBarDrawTime != null) {
                        mSeekBarDrawTime.setEnabled(isChecked);
                    }
                    if (mTextViewDrawTime != null) {
                        mTextViewDrawTime.setEnabled(isChecked);
                    }
                }
            });
        }

        //----------------------------------------------------------------------
        // テキストモード画面設定ボタン
        //----------------------------------------------------------------------
        UiButton buttonTextModeSettings = (UiButton)dlg.findViewById(R.id.SystemOption_TextModeSettings_btn);
        if (buttonTextModeSettings != null) {
            buttonTextModeSettings.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Same tag check as the user settings button, so repeated taps open one
                    // TextSettings dialog.
                    if (getFragmentManager().findFragmentByTag("SystemOption_TextModeSettings") == null) {
                        TextSettings dlg = new TextSettings();
                        dlg.setOnClosedListener(new OnClosedListener() {
                            @Override
                            public void onDialogClosed(String tag, Bundle params, boolean done) {
                            }
                        });
                        dlg.show(getFragmentManager(), "SystemOption_TextModeSettings");
                    }
                }
            });
        }
        
        // Text Mode DrawTime
        mSeekBarDrawTime = (SeekBar)dlg.findViewById(R.id.seekbar_drawtime);
        mTextViewDrawTime = (UiTextView)dlg.findViewById(R.id.textview_drawtime);
        // Layout text kept as the format pattern; the cast needs getText to return a plain String.
        mFormatDrawTime = (String)mTextViewDrawTime.getText();
        
        {
            // The seek bar runs from a 0.2 second floor in tenths: progress = (seconds - 0.2) *
            // 10. For example, the default 0.5 gives progress 3, which matches the field's initial
            // value. It is rounded, since float error puts values such as 0.7 just below their step.
            mLongPressTime = (int)Math.round((mDefaults.getFloatValue("DrawLongPressTime", 0.5f)-0.2) * 10);
        }
        if (mSeekBarDrawTime != null) {
            // Progress comes from the rounded value above. The label is set directly because the
            // change listener is attached only afterwards.
            mSeekBarDrawTime.setProgress(mLongPressTime);
            setTextViewDrawTime();

            // Greys out the bar and label when long-press judging was stored as off, since the
            // switch listener only reacts to later toggles.
            if (! mDrawLongPressJudge) {
                mSeekBarDrawTime.setEnabled(false);
                if (mTextViewDrawTime != null) {
                    mTextViewDrawTime.setEnabled(false);
                }
            }

            mSeekBarDrawTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // For example, progress 5 shows (5 + 2) / 10 = 0.7 seconds.
                    mLongPressTime = mSeekBarDrawTime.getProgress();
                    setTextViewDrawTime();
                }
            });
        }

        //----------------------------------------------------------------------
        // カメラロール保存
        //----------------------------------------------------------------------
        UiSwitch switchSaveCameraRoll = (UiSwitch)dlg.findViewById(R.id.switch_savecameraroll);
        // Read before the null check, as with the other switches, so onDone has a stored value to
        // compare against.
        mSaveCameraRoll = mDefaults.getBoolValue("SaveCameraRoll", true);
        if (switchSaveCameraRoll != null) {
            switchSaveCameraRoll.setChecked(mSaveCameraRoll);
            switchSaveCameraRoll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSaveCameraRoll = isChecked;
                }
            });
        }

        //----------------------------------------------------------------------
        // 手書き認識辞書更新ボタン
        //----------------------------------------------------------------------
        UiButton buttonUpdateMazecDic = (UiButton)dlg.findViewById(R.id.button_update_mazecdic);
        // When the dictionary update button exists, it is hidden together with its heading and
        // container views.
        if (buttonUpdateMazecDic != null) {
            // ボタンは非表示
            buttonUpdateMazecDic.setVisibility(View.GONE);
            View viewSettingsMazec =  dlg.findViewById(R.id.textview_settings_mazec);
            View viewUpdateMazecDic = dlg.findViewById(R.id.view_update_mazecdic);
            if (viewSettingsMazec != null) {
                viewSettingsMazec.setVisibility(View.GONE);
            }
            if (viewUpdateMazecDic != null) {
                viewUpdateMazecDic.setVisibility(View.GONE);
            }
        }

        //----------------------------------------------------------------------
        // Tumblr ログアウト
        //----------------------------------------------------------------------
        CharSequence status = null;
        boolean tumblrLogin = false;
        // Counts as logged in only when both the token and the secret are non-null and non-empty;
        // if either is missing, the logged-out status is shown and the logout button is disabled.
        CharSequence keyToken = mDefaults.getStringValue("TumblrKeyToken");
        CharSequence keySecret = mDefaults.getStringValue("TumblrKeySecret");
        if (keyToken != null && keySecret != null
            && keyToken.length() != 0 && keySecret.length() != 0) {
            status = getResources().getText(R.string.Tumblr_Login_Status);
            tumblrLogin = true;
        }else{
            status = getResources().getText(R.string.Tumblr_Logout_Status);
            tumblrLogin = false;
        }
        mTextViewTumblrCertifyStatus = (UiTextView)dlg.findViewById(R.id.textview_tumblr_certify_status);
        if (mTextViewTumblrCertifyStatus != null) {
            mTextViewTumblrCertifyStatus.setText(status);
        }
        mButtonTumblrLogout = (UiButton)dlg.findViewById(R.id.button_tumblr_logout);
        if (mButtonTumblrLogout != null) {
            mButtonTumblrLogout.setEnabled(tumblrLogin);
            mButtonTumblrLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the stored credentials at once rather than waiting for onDone, so
                    // pressing Cancel afterwards does not restore the login.
                    mDefaults.setValue("TumblrKeyToken", "");
                    mDefaults.setValue("TumblrKeySecret", "");
                    mButtonTumblrLogout.setEnabled(false);
                    if (mTextViewTumblrCertifyStatus != null) {
                        mTextViewTumblrCertifyStatus.setText(getResources().getText(R.string.Tumblr_Logout_Status));
                    }
                }
            });
        }

        //----------------------------------------------------------------------
        // Google ログアウト
        //----------------------------------------------------------------------
        Activity activity = getActivity();
        // Google controls appear only when there is an activity and Drive support is reported;
        // otherwise both Google views are hidden below. status is reused from the Tumblr section.
        if(activity != null && ExGoogleDriveManager.isSupport()){
            status = null;
            boolean googleLogin = false;
            CharSequence googleAccount = ExGoogleDriveManager.getGoogleDriveAccountName(activity);
            if(googleAccount != null && googleAccount.length() != 0){
                // The Tumblr login and logout strings double as the Google status text.
                status = getResources().getText(R.string.Tumblr_Login_Status);
                googleLogin = true;
            }else{
                status = getResources().getText(R.string.Tumblr_Logout_Status);
                googleLogin = false;
            }
            mTextViewGoogleCertifyStatus = (UiTextView)dlg.findViewById(R.id.textview_google_certify_status);
            if(mTextViewGoogleCertifyStatus != null){
                mTextViewGoogleCertifyStatus.setText(status);
            }

            mButtonGoogleLogout = (UiButton)dlg.findViewById(R.id.button_google_logout);
            if(mButtonGoogleLogout != null){
                mButtonGoogleLogout.setEnabled(googleLogin);
                mButtonGoogleLogout.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // Like the Tumblr logout, removing the account name takes effect
                        // immediately and is not undone by Cancel.
                        mButtonGoogleLogout.setEnabled(false);
                        if(mTextViewGoogleCertifyStatus != null){
                            mTextViewGoogleCertifyStatus.setText(getResources().getText(R.string.Tumblr_Logout_Status));
                        }
                        ExGoogleDriveManager.removeGoogleDriveAccountName(activity);
                    }
                });
            }
        }else{
            // それぞれのサポート情報に応じて、表示/非表示
            for(int id : new int[] { R.id.textview_google_certify, R.id.textview_google_controls }){
                // Hides the Google status and controls views, skipping any the layout lacks.
                View view = dlg.findViewById(id);
                if(view != null){
                    view.setVisibility(View.GONE);
                }
            }
        }

        //----------------------------------------------------------------------
        // 描画応答速度
        //----------------------------------------------------------------------
        mGroupPaintResponse = (UiRadioGroup)dlg.findViewById(R.id.radiogroup_paintresponse);
        // Radio index read and later stored directly, with 0 as the fallback.
        mPaintResponse = mDefaults.getIntValue("PaintResponse", 0);
        if (mGroupPaintResponse != null) {
            mGroupPaintResponse.setCurrentButtonIndex(mPaintResponse);
            mGroupPaintResponse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mPaintResponse = mGroupPaintResponse.getCurrentButtonIndex();
                }
            });
        }

        // サンプルノートのダウンロードボタン
        UiButton buttonDownloadSampleNote = (UiButton)dlg.findViewById(R.id.button_download_samplenote);
        if (buttonDownloadSampleNote != null) {
            buttonDownloadSampleNote.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The Yes button starts a background download; the No button only closes the
                    // alert.
                    if (getFragmentManager().findFragmentByTag("SystemOption_DownloadSampleNote") == null) {
                        final Activity act = getActivity();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act,R.style.UiAlertDialogTheme);
                        Resources res = getResources();
                        alertDialogBuilder.setTitle(res.getString(R.string.Sample_Note_Title_Download));
                        alertDialogBuilder.setMessage(res.getString(R.string.Sample_Note_Msg_Download));
                        alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final CmTaskManager taskManager = CmTaskManager.getInstance();
                                // 待機画面を抑制する
                                taskManager.suppressWaitScreen(true);
                                // Wait screen suppression is turned on before the task and off in
                                // the completion callback, which receives the task's Throwable and
                                // otherwise ignores it.
                                taskManager.runOnBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        //ダウンロード
                                        NtDownloadManagerForSample manager = new NtDownloadManagerForSample();
                                        // Only a successful download reloads the cabinet, posted
                                        // through runOnUIThread; any exception from posting is
                                        // swallowed.
                                        if (manager.sampleNoteDownloadOnUserOperation()) {
                                            try {
                                                taskManager.runOnUIThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        //正常終了したらキャビネットをリロード
                                                        CabinetUtils.reloadAllView(act);
                                                    }
                                                });
                                            }
                                            catch (Exception e) {}
                                        }
                                    }
                                }, new CmTaskManager.IOnCompleted() {
                                    @Override
                                    public void onCompleted(Throwable exception) {
                                        // 待機画面の抑制を解除する
                                        taskManager.suppressWaitScreen(false);
                                    }
                                });
                            }
                        });
                        // A null listener on No just dismisses the alert without further action.
                        alertDialogBuilder.setNegativeButton(res.getString(R.string.Msg_NO), null);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });
        }
        // Runs after every widget has been filled from the defaults and given its listener.
        restoreInstanceStateIfAvailable(dlg);
        return dlg;
    }

    // DrawTimeテキストの表示を更新する
    private void setTextViewDrawTime()
    {
        // Reverse of the mapping in onCreateDialog: value = (progress + 2) / 10, so progress 0
        // shows 0.2 and progress 3 shows 0.5.
        if (mTextViewDrawTime != null) {
            float value;
            value = (mLongPressTime + 2) / 10.0f;
            mTextViewDrawTime.setText(String.format(mFormatDrawTime, value));
        }
    }

    // OneTapScrollerDisplayDelayテキストの表示を更新する
    private void setTextViewOneTapScrollerDisplayDelay()
    {
        // Progress in tenths converted straight to seconds, with no floor offset unlike the draw
        // time; progress 3 shows 0.3.
        if (mTextViewOneTapScrollerDisplayDelay != null) {
            float value;
            value = mOneTapScrollerDisplayDelay / 10.0f;
            mTextViewOneTapScrollerDisplayDelay.setText(String.format(mFormatOneTapScrollerDisplayDelay, value));
        }
    }

    /**
     * Only delegates; the edited values held in the fields are not added to the bundle here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //----------------------------------------------------------------------
    // @brief 完了ボタン押下イベント
    // @param view ボタン
    // @note 設定値を保存する
    //----------------------------------------------------------------------
    @Override
    public void onDone(View view) {
        
        // Fetched once up front and used only to send the long-press command; if it is null, that
        // command is skipped.
        NtEditorWindowController cont = NtEditorWindowController.getInstance();
        
        // Hover切り替え
        if (CmUtils.isTabletSize()) {
            // フラグの変化があれば更新する
            if (mShowHover != mDefaults.getBoolValue("HoverSelectorEnable", false)) {
                // The write and the live show or hide happen only when the flag changed; with no
                // editor delegate the value is still stored.
                mDefaults.setValue("HoverSelectorEnable", mShowHover);
                INtEditor activity = NtEditorWindowController.editorDelegate();
                if (activity != null) {
                    if (mShowHover) {
                        activity.getHover().show();
                    }else{
                        activity.getHover().hide();
                    }
                }
            }
        }
        
        // コマンドボタン
        if (mCommandButtons != mDefaults.getIntValue("CommandButtons", 1)) {
            // Each comparison uses the same fallback as onCreateDialog, so a key that was never
            // stored stays absent when its field is unchanged.
            mDefaults.setValue("CommandButtons", mCommandButtons);
        }

        // ポジションマップ
        // Dungeon Map
        if (mPositionMapState != mDefaults.getBoolValue("DungeonMapState", true)) {
            mDefaults.setValue("DungeonMapState", mPositionMapState);
        }
        // Position Map Pos
        if (mPositionMapPos != (mDefaults.getIntValue("DungeonMapPos", 0) == 16 ? 0: 1)) {
            // Reverse mapping: index 0 stores 16 and index 1 stores 0. The comparison collapses
            // the stored value the same way, so a stored value other than 0 or 16 is left alone
            // while index 1 stays chosen.
            mDefaults.setValue("DungeonMapPos", (mPositionMapPos == 0 ? 16 : 0));
        }
        
        // 1TapScroller
        if (  (mOneTapScroller != mDefaults.getBoolValue("OneTapScroller", true)) ||
              (mOneTapScrollerLocation != mDefaults.getIntValue("OneTapScrollerLocation", 0)) ||
              (mOneTapScrollerDisplayDelay != (int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay", 0.1f) * 10)) )
        {
            // The outer test only gates the block; each key is checked again so only changed ones
            // are written. For example, progress 4 is stored as 4 / 10 = 0.4f.
            if (mOneTapScroller != mDefaults.getBoolValue("OneTapScroller", true)) {
                mDefaults.setValue("OneTapScroller", mOneTapScroller);
            }
            if (mOneTapScrollerLocation != mDefaults.getIntValue("OneTapScrollerLocation", 0)) {
                mDefaults.setValue("OneTapScrollerLocation", mOneTapScrollerLocation);
            }
            if (mOneTapScrollerDisplayDelay != (int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay", 0.1f) * 10)) {
                mDefaults.setValue("OneTapScrollerDisplayDelay", (float)mOneTapScrollerDisplayDelay / (float)10);
            }
        }
        
        // Text Mode DrawTime
        if ( (mDrawLongPressJudge != mDefaults.getBoolValue("DrawLongPressJudge", true)) ||
             (mLongPressTime != (int)Math.round((mDefaults.getFloatValue("DrawLongPressTime", 0.5f)-0.2) * 10)) ) {
            // A change to either key leads to a single CMD_DRAW_CHANGE_LONGPRESSSETTING, sent
            // after both keys are written.
            if (mDrawLongPressJudge != mDefaults.getBoolValue("DrawLongPressJudge", true)) {
              mDefaults.setValue("DrawLongPressJudge", mDrawLongPressJudge);
            }
            if (mLongPressTime != (int)Math.round((mDefaults.getFloatValue("DrawLongPressTime", 0.5f)-0.2) * 10)) {
              // Same mapping as setTextViewDrawTime: progress 5 is stored as 0.7.
              float value = (mLongPressTime + 2) / 10.0f;
              mDefaults.setValue("DrawLongPressTime", value);
            }
            if (cont != null) {
                cont.getCommandManager().execCommand(NtCommand.CMD_DRAW_CHANGE_LONGPRESSSETTING, null);
            }
        }
        
        if (mSaveCameraRoll != mDefaults.getBoolValue("SaveCameraRoll", true)) {
            mDefaults.setValue("SaveCameraRoll", mSaveCameraRoll);
        }
        
        if (mHighResolution != mDefaults.getBoolValue(
                "GenerateHDImage", true)) {
            mDefaults.setValue("GenerateHDImage",
                    mHighResolution);
        }
        
        if( mHistoryTab != mDefaults.getBoolValue( "MMJNtHistoryBarShow", true ) ){
            mDefaults.setValue( "MMJNtHistoryBarShow", mHistoryTab );
        }
        
        // 描画応答速度
        if (mPaintResponse != mDefaults.getIntValue(
                "PaintResponse", 0)) {
            mDefaults.setValue("PaintResponse", mPaintResponse);
        }

        // Saving runs after every changed key is set and before the base onDone.
        NtSystemSettings systemSettings = NtSystemSettings.getInstance();
        if(systemSettings != null){
            systemSettings.ensureSaved(new ModelManagerSaveContext());
        }

        super.onDone(view);
    }

    //----------------------------------------------------------------------
    // @brief キャンセルボタン押下イベント
    // @param view ボタン
    //----------------------------------------------------------------------
    @Override
    public void onCancel(View view) {
        // 設定を保存しないので、特になし
        super.onCancel(view);
    }

    //----------------------------------------------------------------------
    // @brief グルーピングスタイル適用 クラス
    // @note  設定項目のViewに罫線や角丸のスタイルを適用します
    //----------------------------------------------------------------------
    private class GroupUpStyleStack
    {
        /**
         * Views in add order; index 0 gets the top style and the last index the bottom style.
         */
        private List<View> _stack = new ArrayList<View>();
        /**
         * Filled from dimension resources by initPadding on each apply and used for every view in
         * the stack.
         */
        private int _paddingLeft, _paddingRight, _paddingTop, _paddingBottom;

        //----------------------------------------------------------------------
        // @brief Viewの追加
        // @param v 罫線スタイルを適用するView
        //----------------------------------------------------------------------
        public void add(final View v)
        {
            _stack.add(v);
        }

        //----------------------------------------------------------------------
        // @brief スタイルを適用
        //----------------------------------------------------------------------
        public void apply()
        {
            // An empty stack is left unstyled and initPadding is not called.
            if (_stack.size() == 0) { return; }

            initPadding();

            // 要素が１つの場合、角丸にする
            if (_stack.size() == 1) {
                // A lone group gets the single background that rounds both ends.
                setBackground(0, R.drawable.group_background_up);
            }
            // それ以外は角線(上)、中間罫線、角丸(下)にする
            else {
                setBackground(0, R.drawable.group_up_top);
                int size = _stack.size();
                // Each view strictly between first and last gets the middle style; with two views
                // the loop does not run, leaving just top and bottom.
                for (int i = 1; i < size - 1; ++i) {
                    setBackground(i, R.drawable.group_up_mid);
                }
                setBackground(size - 1, R.drawable.group_up_btm);
            }
        }

        //----------------------------------------------------------------------
        // @brief Padding情報の初期化
        //----------------------------------------------------------------------
        private void initPadding()
        {
            Resources res = getResources();

            _paddingLeft   = res.getDimensionPixelSize(R.dimen.groupPaddingLeft);
            _paddingRight  = res.getDimensionPixelSize(R.dimen.groupPaddingRight);
            _paddingTop    = res.getDimensionPixelSize(R.dimen.groupPaddingTop);
            _paddingBottom = res.getDimensionPixelSize(R.dimen.groupPaddingBottom);
        }

        //----------------------------------------------------------------------
        // @brief 罫線スタイルを適用
        //----------------------------------------------------------------------
        private void setBackground(int n, int id)
        {
            View v = _stack.get(n);
            v.setBackgroundResource(id);
            // Padding is set after the background because a background drawable carrying its own
            // padding can replace the view's padding; this gives every group the same resource
            // padding.
            v.setPadding(_paddingLeft, _paddingTop, _paddingRight, _paddingBottom);
        }
    }
}
