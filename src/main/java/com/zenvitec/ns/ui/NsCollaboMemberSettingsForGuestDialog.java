/*
 * Lets the user choose the room type ("casual", "formal" or "limited") for the member settings
 * dialog in m_memberSettingsDlg, which must be set before showing. Each radio change is written
 * straight into that dialog's m_roomType. Only a Back button is shown, and leaving refreshes the
 * parent's guest button subtitle.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

public class NsCollaboMemberSettingsForGuestDialog extends UiDialog {

	public      NsCollaboMemberSettingsDialog m_memberSettingsDlg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setModal(true);                                     // モーダル
        mViewId  = R.layout.dialog_collabo_member_settings_for_guest;
        mTitleId = R.string.RoomTypeSelectDlg_Title;
        mDone    = false;                                   // DONEボタンなし
        mCancel  = false;                                   // CANCELボタンなし
        mBack    = true;                                    // BACKボタンのみ

        Dialog dlg = super.onCreateDialog(savedInstanceState);
        if( null == savedInstanceState ){
            // 初回だけデータをセットする
            UiRadioGroup group = (UiRadioGroup)dlg.findViewById(R.id.radiogroup_roomType);
            // Wired only on first creation; from then on every selection is written straight into
            // the parent dialog.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    m_memberSettingsDlg.m_roomType = getRoomType(checkedId);
                }
            });
        	group.setCurrentButton( getButtonId(m_memberSettingsDlg.m_roomType) );
        }

        return dlg;
    }

    /**
     * Any value other than "formal" or "limited" selects the casual button.
     */
    int getButtonId( String roomType ){
    	if( roomType.equals("formal")){
    	    return R.id.roomType_formal;
    	} else if( roomType.equals("limited")){
    	    return R.id.roomType_limited;
    	} else {
    	    return R.id.roomType_casual;
    	}
    }

    /**
     * Any button id other than formal or limited maps to "casual", so the parent always gets one
     * of the three types.
     */
    String getRoomType( int btnId ){
    	switch( btnId ){
    	case R.id.roomType_formal:
    	    return "formal";
    	case R.id.roomType_limited:
    	    return "limited";
    	default:
    	    return "casual";
    	}
    }

    @Override
    public void onCancel(View view) {
        // Refreshes the parent's guest button subtitle with the type chosen here before this
        // dialog closes.
        m_memberSettingsDlg.updateGuestBtnLabel();
        super.onCancel(view);
    }
}
