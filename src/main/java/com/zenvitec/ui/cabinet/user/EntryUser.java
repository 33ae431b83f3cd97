/*
 * Shows a modal registration dialog that collects a nickname, mail address, password and password
 * confirmation, checks them locally and hands them to a CsShowRegisterDialogCallback. The callback
 * is expected to send the request and then call onHandleEntryResponseSuccess or
 * onHandleEntryResponseFail. The callback travels inside an EntryUserParam so it survives the
 * fragment being recreated: onSaveInstanceState parcels it, and onCreateDialog restores it before
 * wiring the buttons. While a request is pending every input is disabled; failure re-enables them,
 * and success closes the dialog through onDone, which notifies the callback before the base class
 * finishes.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.cs.dc.CsShowRegisterDialogCallback;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.HashMap;

public class EntryUser extends UiDialog {
    
    /**
     * Used as the fragment tag in showDialog and, through TAG, as the bundle key for the saved
     * EntryUserParam.
     */
    public static final String Tag_EntryUser = "EntryUser";

    /**
     * Not final, and both onSaveInstanceState and onCreateDialog read it at call time, so it must
     * hold the same value on both sides or the restore will not find the saved parameters.
     */
    public static String TAG = Tag_EntryUser; 
    
    // Parameters
    EntryUserParam _param = new EntryUserParam();
           
  
    /**
     * Kept equal to _param.callback; onCreateDialog reloads it from _param, so after a restore it
     * holds the deserialized callback rather than the one given to the constructor.
     */
    CsShowRegisterDialogCallback m_callback ;

    // view constructor
    public EntryUser() {
    }
    
    /**
     * Stores the callback in both the field and the parcelable parameters. The no-argument
     * constructor leaves both null, and the framework uses that constructor when it recreates the
     * fragment, so the callback then comes only from saved state.
     */
    public EntryUser(CsShowRegisterDialogCallback callback) {
        m_callback = callback;
        _param.callback = callback;

    }
    
    public void showDialog(FragmentManager param_fragmantManager) {
        FragmentManager fm = param_fragmantManager;
        // Shows nothing when a fragment with this tag is already attached, so repeated calls
        // before the first dialog closes produce a single instance; a null manager is ignored.
        if (fm != null && fm.findFragmentByTag(Tag_EntryUser) == null) {
            show(fm, Tag_EntryUser);
        }
    }
           
  
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Marks the state for UiDialog's reconstruction handling and saves the parameters so
            // onCreateDialog can recover the callback.
            outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
            outState.putParcelable(TAG, _param);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        disableAutoDetectTextViewMode();
           
        if (savedInstanceState != null) {
            // On recreation the saved EntryUserParam replaces the fresh one, and its callback is
            // rebuilt through readSerializable.
            _param = savedInstanceState.getParcelable(TAG);
        }
        // These base-class fields must be set before super.onCreateDialog, which builds the dialog
        // from them.
        mViewId = R.layout.dialog_entry_user;
        mTitleId = R.string.MMJID_SIGNIN_DLG_MAKE_BTN;
        mDone = false;
        mCancel = false;

        // Must follow the restore above so the button listeners below call the callback that
        // survived recreation.
        m_callback = _param.callback;

        setModal(true);

        // Gives the anonymous listeners below a reference to the dialog itself.
        _this = this;
        
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        
        // Text in the previous views is captured before the lookup below replaces them, so
        // rebuilding the dialog on the same instance keeps what the user typed. On a first
        // creation the fields are null and every box starts empty.
        String strTemp = "";
        
        if (m_nickname != null) {
            strTemp = m_nickname.getText().toString();
        }
        
        m_nickname = (EditText) dlg.findViewById(R.id.EditText_Nickname);
        if (m_nickname != null) {
            /**
             * initiate the text views
             */
            m_nickname.setText( strTemp );
            m_nickname.setHint( R.string.MMJID_MAKE_DLG_NICKNAME_DEF_TEXT);
            
        }

        // Same carry-over for the mail address. strTemp is reset to empty when there is no
        // previous view so the nickname text cannot leak into this box.
        if (m_mailAddress != null) {
            strTemp = m_mailAddress.getText().toString();
        } else {
            strTemp = "";
        }
        
        m_mailAddress = (EditText) dlg.findViewById(R.id.EditText_Mainaddress);
        if (m_mailAddress != null) {
            m_mailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            m_mailAddress.setText(strTemp);
            m_mailAddress.setHint( R.string.MMJID_DLG_METAMOJIID_DEF_TEXT);
        }
        
        if (m_password != null) {
            strTemp = m_password.getText().toString();
        } else {
            strTemp = "";
        }

        m_password = (EditText) dlg.findViewById(R.id.EditText_Password);
        if (m_password != null) {
            // The password variation masks typed characters; the confirmation box below uses the
            // same setting.
            m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            m_password.setText(strTemp);
        }
        
        if (m_confirmPassword != null) {
            strTemp = m_confirmPassword.getText().toString();
        } else {
            strTemp = "";
        }
        
        m_confirmPassword = (EditText) dlg.findViewById(R.id.EditText_ConfirmPassword);
        if (m_confirmPassword != null) {
            m_confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            m_confirmPassword.setText(strTemp);
        }
        

        m_aboutusButton = (UiButton) dlg.findViewById(R.id.button_termofuse);
        if (m_aboutusButton != null) {
            // Opens the terms of use under the key "tos"; the privacy button below does the same
            // with "privacy".
            m_aboutusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                   // terms of use
                    CabinetUserUtils.jumpURL(_this.getFragmentManager(),  _this.getActivity(), "tos", R.string.Cabinet_User_Policy);
                }
            });
        }
        
        m_policyButton = (UiButton) dlg.findViewById(R.id.button_privacy);
        if (m_policyButton != null) {
            m_policyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // privacy policy
                    CabinetUserUtils.jumpURL(_this.getFragmentManager(),  _this.getActivity(), "privacy", R.string.Cabinet_User_Privacy);
                }
            });
        }
        
        
        m_entryButton = (UiButton ) dlg.findViewById(R.id.button_go_entry);
        if (null != m_entryButton) {
            // Runs checkInput first. Only when it passes are the controls disabled and three
            // values sent in a map keyed "nickname", "mailaddress" and "password"; the
            // confirmation is not sent. The inputs stay disabled until onHandleEntryResponseFail
            // re-enables them or the dialog closes.
            m_entryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // register button clicked
                    if (checkInput()) {
                        //input is ok
                        _this.setInputControlEnabled(false);
                        
                        HashMap<String, Object> paramMap = new HashMap<String, Object>();
                        paramMap.put("nickname", m_nickname.getText().toString());
                        paramMap.put("mailaddress", m_mailAddress.getText().toString());
                        paramMap.put("password", m_password.getText().toString());
                        
                        m_callback.OnClickEntryButton_EntryUserTaskCallBack(paramMap);
                    }
                }
            });
        }

        m_cancelButton = (UiButton) dlg.findViewById(R.id.button_cancel);
        if (null != m_cancelButton) {
            m_cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routed through onCancel so the callback hears of the cancel before the base
                    // class handles it.
                    _this.onCancel(v);
                }
            });
        }
        
        // update the network state
        NtSysInfoManager.updateStateAsync();
        
        return dlg;
    }
    
    @Override
    public void onDone(View view) {
        // Notifies the callback before super.onDone, while the dialog is still showing.
        m_callback.OnDone_EntryUserTaskCallBack();
        super.onDone(view);
    }
    
    @Override
    public void onCancel(View view) {
        // As with onDone, the callback is told before the base class cancels.
        m_callback.OnClickCancelButton_EntryUserTaskCallBack();
        super.onCancel(view);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The dismissal is reported only when a callback exists, as it can be null after the
        // no-argument constructor.
        if (m_callback != null) {
            m_callback.OnDismiss_EntryUserTaskCallBack();
        }
                
    }
    
    
    /**
     * On View Destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
    }
    
    

    /**
     * Checks the fields in order and stops at the first failure, showing one message. A nickname
     * is optional, but if given it must be 2 to 100 characters. The mail address must not be
     * empty. The password must not be empty, must be 8 to 64 characters, and must equal the
     * confirmation. For example, a 1-character nickname fails even with a valid password, while an
     * empty nickname with "abcdefgh" in both password boxes passes.
     */
    private boolean checkInput(){
        boolean boolresult = true;
        
        if (m_nickname.getText().length() > 0 
                && (m_nickname.getText().length() < 2 || m_nickname.getText().length() > 100)) {
            // nickname error
            CabinetUtils.showMsgDialog(getActivity(),
                    getResources().getString(R.string.Cabinet_User_Msg_Faild_Nickname_Count));
           boolresult = false;
        } else if (m_mailAddress.getText().length() <= 0 ) {
            // Mail Address error
            CabinetUtils.showMsgDialog(getActivity(),
                    getResources().getString(R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL));
            boolresult = false;
        } else if (m_password.getText().length() <= 0 ) {
            // Password error
            CabinetUtils.showMsgDialog(getActivity(),
                    getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
            boolresult = false;
        } else if (m_password.getText().length() < 8 || m_password.getText().length() > 64 ) {
            // Password error
            CabinetUtils.showMsgDialog(getActivity(),
                    getResources().getString(R.string.Cabinet_User_Msg_Faild_Password_Count));
            boolresult = false;
        } else if (!m_password.getText().toString().equals(m_confirmPassword.getText().toString()) ) {
            // Confirm Password error
            CabinetUtils.showMsgDialog(getActivity(),
                    getResources().getString(R.string.Cabinet_User_Msg_Failed_Password));
            boolresult = false;
        }
            
        return boolresult;
    }
    
    
    /**
     * Switches every input and button together. It is called with false while a registration
     * request is pending and with true when the request fails, so the user cannot edit or resubmit
     * mid-request.
     */
    private void setInputControlEnabled(boolean bEnabled) {
        m_nickname.setEnabled(bEnabled);
        m_mailAddress.setEnabled(bEnabled);
        m_password.setEnabled(bEnabled);
        m_confirmPassword.setEnabled(bEnabled);
        
        m_entryButton.setEnabled(bEnabled);
        m_cancelButton.setEnabled(bEnabled);
        
        m_aboutusButton.setEnabled(bEnabled);
        m_policyButton.setEnabled(bEnabled);

        
    }

    EditText m_nickname;
    EditText m_mailAddress;
    EditText m_password;
    EditText m_confirmPassword;

    UiButton m_aboutusButton;
    UiButton m_policyButton;
    
    UiButton m_entryButton;
    UiButton m_cancelButton;
    
    EntryUser _this;


    /**
     * Re-enables the inputs so the user can correct them and retry, then shows the error derived
     * from the response; it always returns true.
     */
    public boolean onHandleEntryResponseFail(CsRegisterResponse response)
    {
        setInputControlEnabled(true);
        
        CabinetUserUtils.analiseCabinetUserError(this.getActivity(), response);
        
        return true;
    }
    
    /**
     * Closes through onDone, which first sends OnDone to the callback.
     */
    public boolean onHandleEntryResponseSuccess(CsRegisterResponse response)
    {
        //succeed to entry to my cabinet
        _this.onDone(null);
        return true;
    }
   
    /**
     * Parameters.
     */
    static public class EntryUserParam implements Parcelable {

        /**
         * Written with writeSerializable, so the callback implementation must be Serializable for
         * saving state to succeed.
         */
        public CsShowRegisterDialogCallback callback;
        
        public EntryUserParam() {
        }
        
        /**
         * Reads back the single field in the same order writeToParcel writes it.
         */
        public EntryUserParam(Parcel in) {
            callback = (CsShowRegisterDialogCallback) in.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {

            out.writeSerializable(callback);
        }

        /*
         * An object implementing the Parcelable interface must also have a
         * static field called CREATOR, which is an object implementing the
         * Parcelable.Creator interface.
         */
        public static final Parcelable.Creator<EntryUserParam> CREATOR = new Parcelable.Creator<EntryUserParam>() {
            public EntryUserParam createFromParcel(Parcel in) {
                return new EntryUserParam(in);
            }

            public EntryUserParam[] newArray(int size) {
                return new EntryUserParam[size];
            }
        };
    }
    
}
