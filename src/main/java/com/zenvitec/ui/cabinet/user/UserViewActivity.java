/*
 * Offers the same registration, login or back choice as a full activity, with the callback passed
 * in the starting intent. Each choice finishes the activity, calls one choice method on the
 * callback with this activity, then OnDestroy_UserViewActivityTaskCallBack. The hardware back key
 * takes the same cancel path as the back button. The activity registers itself with
 * UiCurrentActivityManager on create and resume, unregisters on pause, and closes all UiDialogs
 * when it is finishing. The question button opens a help page online or an offline alert offline.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.cabinet.user.UserViewActivityTaskCallBack;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * ユーザ登録またはログインを選択するユーザビューです．
 *
 */
public class UserViewActivity extends Activity {
	/**
	 * The intent extra must hold a serializable UserViewActivityTaskCallBack under this key;
	 * without it m_callback is null.
	 */
	public static String Key_SerializableObject = "serializablebject";

	UserViewActivityTaskCallBack m_callback;
	private Activity _activity;


	private UserViewActivity _this;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Startup initialization runs before the layout or any callback is used.
    	NtStartup.initialize(this);

    	// _activity and _this both hold this activity so the anonymous listeners can reach it.
    	_activity = this;
    	Intent intent = getIntent();
    	m_callback = (UserViewActivityTaskCallBack)intent.getSerializableExtra(Key_SerializableObject);
		_this = this;
    	setContentView(R.layout.activity_cabinet_user);

    	// ユーザー登録ボタン
    	UiButton btnEntry = (UiButton)findViewById(R.id.button_user_entry);
    	btnEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if ( m_callback != null ){
            		// finish only requests closing, so the activity is still valid when the
            		// callback receives _activity right after.
            		_this.finish();
            		m_callback.OnClickEntryUserButton_UserViewActivityTaskCallBack(_activity);
            		m_callback.OnDestroy_UserViewActivityTaskCallBack();

            	}
            }
        });

    	// ログインボタン
    	UiButton btnLogin = (UiButton)findViewById(R.id.button_user_login);
    	btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if ( m_callback != null ){
            		_this.finish();
            		m_callback.OnClickLoginUserButton_UserViewActivityTaskCallBack(_activity);
            		m_callback.OnDestroy_UserViewActivityTaskCallBack();
            	}
            }
        });

    	// 「戻る」ボタン
    	UiButton btnBack = (UiButton)findViewById(R.id.button_back);
    	btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if ( m_callback != null ){
            		_this.handleOnCancelClose();
            	}
            }
        });

    	// ? ボタン
    	ImageButton imgBtn = (ImageButton)findViewById(R.id.button_question);
    	imgBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			jumpURL("about_cabinet", R.string.Cabinet_User_Main_Whats);
    		}
    	});

    	UiCurrentActivityManager.getInstance().registerActivity(this);
    }

    @Override
    protected void onResume() {
    	super.onResume();

		// onPause unregisters, so each resume registers again to stay the current activity.
		UiCurrentActivityManager.getInstance().registerActivity(this);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Dialogs are dismissed only when the activity is really closing, not on a plain pause.
    	if(isFinishing()) {
    		UiDialog.dismissAllDialogs();
    	}
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
    }

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch ( keyCode ){
		// Back is consumed here, returning true so the default back handling does not also run;
		// other keys go to the superclass.
		case KeyEvent.KEYCODE_BACK:
			handleOnCancelClose();
			ret = true;
       		break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	private void handleOnCancelClose() {
		// The activity is finished even when m_callback is null; only the callback calls depend on
		// it.
		this.finish();
		if (m_callback != null) {
			m_callback.OnClickCancelButton_UserViewActivityTaskCallBack(_activity);
			m_callback.OnDestroy_UserViewActivityTaskCallBack();
		}
	}

    private void jumpURL(String key, int title){
    	// Online opens the help page. Offline shows the offline alert. Any other state does
    	// nothing.
    	if(NtSysInfoManager.GetState() == NtSysInfoManager.STATE_ONLINE){
	    	String tag = "DigitalCabinet_Question";
	    	FragmentManager fm = getFragmentManager();
	    	Fragment prev = fm.findFragmentByTag(tag);
	    	// Shows no second preview while one with this tag is still present.
	    	if (prev == null ) {
		    	String url = NtSysInfoManager.GetStringData(key);
		        PreviewView dlg = new PreviewView();
		        dlg.setHeaderButton(false);
		    	dlg.setTitle(title);
		    	dlg.setUrl(url);
		        dlg.show(getFragmentManager(), tag);
	    	}
    	}else if (NtSysInfoManager.GetState() == NtSysInfoManager.STATE_OFFLINE){
    		// The alert uses this activity and the app's alert theme, with a single OK button that
    		// only closes it.
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);

    		Resources rsrc = getResources();
    		alertDialogBuilder.setTitle(rsrc.getString(title));
            alertDialogBuilder.setMessage(rsrc.getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
            alertDialogBuilder.setPositiveButton(rsrc.getString(R.string.Msg_OK), null);

   			UiAlertDialog dlg = new UiAlertDialog(alertDialogBuilder);
   	        dlg.show(getFragmentManager(), "DigitalCabinet_Question");
    	}
    }
}
