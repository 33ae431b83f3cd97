/*
 * Shows a dialog with one button that disconnects the cabinet user from the server after a yes/no
 * confirmation. Confirming disables the button and starts the disconnect through the user manager.
 * On success, DisconnectCallback reloads all views, clears the in-app purchase sync products and
 * shows a message whose OK dismisses this dialog; on failure it enables the button again and
 * reports the error. The callback reaches the dialog only through the static _instance, which the
 * constructor sets and onDismiss clears.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudServiceErrorCode;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

public class DisconnectUser extends UiDialog{
	Button m_disconnectButton;
	private static DisconnectUser		_instance = null;
	/**
	 * Returns the live dialog or creates one; the constructor also records itself, so a dialog the
	 * framework re-creates becomes the instance.
	 */
	public static DisconnectUser getInstance()
	{
		if( _instance == null ){
			_instance = new DisconnectUser();
		}
		return _instance;
	}
	public DisconnectUser(){
		_instance = this;
	}

	/**
	 * Set in onCreateDialog so the nested listeners can reach this dialog.
	 */
	DisconnectUser self;

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Once this is cleared, the callback finds null and skips showing messages or enabling the
		// button.
		_instance = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These are set before super.onCreateDialog, whose returned dialog is searched for the
        // button below.
        mViewId  	= R.layout.dialog_systemoption_disconnect;
        mTitleId	= R.string.SystemOption_CabinetUser_Disconnect;
        mDone = false;
        mCancel = false;
        mBack = true;
        self = this;
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        m_disconnectButton = (Button)dlg.findViewById(R.id.button_disconnect);
        if( m_disconnectButton != null ){
        	m_disconnectButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.UiAlertDialogTheme);
    		    	alertDialogBuilder.setMessage( getResources().getString(R.string.Cabinet_User_Disconnect_Confirm) );
    		    	// Only Yes starts the disconnect; No or cancelling the confirmation does
    		    	// nothing and leaves the button enabled.
    		    	alertDialogBuilder.setPositiveButton( getResources().getString(R.string.Msg_YES),
    						new DialogInterface.OnClickListener() {
    		    		public void onClick(DialogInterface dialog,int id) {
    		    			// 動作中は入力とOKボタンを無効にする
    				        self.setInputControlEnabled(false);
    				        
    				        DisconnectCallback callback = new DisconnectCallback();
    				        CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
    				        mgr.disconnectFromServer(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
            						self.getActivity(), callback);
    		    		}
    		    	});
    		    	alertDialogBuilder.setCancelable(true);
    		    	alertDialogBuilder.setNegativeButton(getResources().getString(R.string.Msg_NO),
						new DialogInterface.OnClickListener() {
    		    		public void onClick(DialogInterface dialog,int id){}
    		    	});
    		    	UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
    		    	alertDialog.show(getActivity().getFragmentManager(), "Disconnect_showMsgDialog");
        		}
        	}
        	);
        }

        return dlg;
    }
    
    private class DisconnectCallback implements ICsCloudServiceExecutorCallBack
    {
        public DisconnectCallback()
        {
        }

        @Override
        public void callBack(final CsResponseBaseAbstract csResponse)
        {
        	boolean ret = false;
        	
        	if (csResponse != null && csResponse.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                ret = true;
            }
        	
        	if (ret) {
        		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
		        	@Override
		            public void run()
		        	{
		            	// The view reload and the purchase clearing run before the _instance
		            	// check, so they happen even if the dialog was dismissed meanwhile; this
		            	// activity comes from the enclosing DisconnectUser.
		            	Activity	activity = getActivity();
		        		CabinetUtils.reloadAllView( activity );
		        		// アプリ内課金のシンクＯＫ商品のクリア
		        		LbInAppPurchaseManager.getInstance().clearSyncProducts();

		            	final DisconnectUser current = _instance;
		            	if (current == null || current.getActivity() == null) {
		            		return;
		            	}
		            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(current.getActivity(),R.style.UiAlertDialogTheme);
		            	alertDialogBuilder.setMessage( current.getResources().getString(R.string.Cabinet_User_Disconnect_Success) );
		            	alertDialogBuilder.setPositiveButton( current.getResources().getString(R.string.Msg_OK),
						new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog,int id)
		            		{
		            			DisconnectUser disDialog = _instance;
		            			if (disDialog != null) disDialog.dismiss();
		            		}
		            	});
		            	alertDialogBuilder.setCancelable(true);
		            	UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
		            	alertDialog.show(current.getActivity().getFragmentManager(), "Disconnect_showMsgDialog2");
		        	}
		        });
        	} else {
        		// Enables the button before reporting the error, and does nothing when no dialog
        		// is current.
        		DisconnectUser disDialog = _instance;
        		if (disDialog == null) {
        			return;
        		}
	       		disDialog.setInputControlEnabled(true);
	       		CabinetUserUtils.analiseCabinetUserError(disDialog.getActivity(), csResponse);
        	}
        	
        }
    }
    
    /**
     * Only the disconnect button is switched; it must have been found in onCreateDialog.
     */
    private void setInputControlEnabled(boolean bEnabled)
    {
        m_disconnectButton.setEnabled(bEnabled);
    }
}
