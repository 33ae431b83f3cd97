/*
 * Shows a fragment where the user picks registration, login or back, and reports the choice to a
 * serializable callback taken from the fragment arguments. Every path first closes the fragment
 * through finish, then calls one choice method on the callback, then
 * OnDestroy_UserViewTaskCallBack. A back-stack listener on the current activity's FragmentManager
 * catches the fragment disappearing by other means and runs the same cancel path. finish detaches
 * that listener before any removal, so one close reports only once. The question button opens a
 * help page or an offline alert, depending on the system state.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.UserViewTaskCallBack;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiAlertDialog;

/**
 * ユーザ登録またはログインを選択するユーザビューです．
 *
 */
public class UserView extends Fragment {
	public static final String TAG_USERVIEW = "UserView";

	/**
	 * Arguments must hold the callback under this key; onCreate reads it with no null check on the
	 * arguments bundle.
	 */
	public static String Key_UserViewTaskCallBack = "userviewtaskcallback";


	/**
	 * While null, the entry, login and back buttons do nothing; only the question button still
	 * works.
	 */
	UserViewTaskCallBack m_callback = null;
    /**
     * Registered on the current activity's FragmentManager, not on this fragment's own, and kept
     * here so finish can detach it.
     */
    FragmentManager.OnBackStackChangedListener m_listener=null;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
    	// Inflated without a parent; the fragment container attaches the returned view.
    	View view = inflater.inflate(R.layout.activity_cabinet_user,null);

    	// ユーザー登録ボタン
    	UiButton btnEntry = (UiButton)view.findViewById(R.id.button_user_entry);
    	btnEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if ( m_callback != null ){
            		// finish runs first so the back-stack listener is already detached when the
            		// fragment is removed, and the cancel path cannot also fire for this close.
            		finish(true);
            		m_callback.OnClickEntryUserButton_UserViewTaskCallBack();
            		m_callback.OnDestroy_UserViewTaskCallBack();

            	}
            }
        });

    	// ログインボタン
    	UiButton btnLogin = (UiButton)view.findViewById(R.id.button_user_login);
    	btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if ( m_callback != null ){
            		finish(true);
            		m_callback.OnClickLoginUserButton_UserViewTaskCallBack();
            		m_callback.OnDestroy_UserViewTaskCallBack();
            	}
            }
        });

    	// 「戻る」ボタン
    	UiButton btnBack = (UiButton)view.findViewById(R.id.button_back);
    	btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if ( m_callback != null ){
            		handleOnCancelClose(true);
            	}
            }
        });

    	// ? ボタン
    	ImageButton imgBtn = (ImageButton)view.findViewById(R.id.button_question);
    	imgBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			jumpURL("about_cabinet", R.string.Cabinet_User_Main_Whats);
    		}
    	});
    	// Returning true consumes every touch on the root view, so touches do not fall through to
    	// views behind the fragment.
    	view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

    	// Viewイベントリスナー定義
    	if(m_listener!=null){
    		UiCurrentActivityManager.getInstance().getCurrentActivity()
                .getFragmentManager().removeOnBackStackChangedListener(m_listener);
            m_listener = null;
        }
    	m_listener = new FragmentManager.OnBackStackChangedListener() {
        	@Override
        	public void onBackStackChanged() {
                // 自分自身が無くなっていた場合、閉じる処理を行う
        		if (UiCurrentActivityManager.getInstance().getCurrentActivity()
        				.getFragmentManager().findFragmentByTag(getTag()) == null) {
        			handleOnCancelClose(false);
        		}
        	}
        };
        UiCurrentActivityManager.getInstance().getCurrentActivity()
            .getFragmentManager().addOnBackStackChangedListener(m_listener);

		return view;
	}

	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);

    	Bundle args = getArguments();

    	// The cast fails if another type was stored under the key; a missing entry leaves
    	// m_callback null.
    	m_callback = (UserViewTaskCallBack)args.getSerializable(UserView.Key_UserViewTaskCallBack);
    }

	@Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    }


	/**
	 * removeFragment is false when the fragment is already gone; the callback is told cancel, then
	 * destroy.
	 */
	private void handleOnCancelClose(boolean removeFragment) {
		finish(removeFragment);
		if (m_callback != null) {
			m_callback.OnClickCancelButton_UserViewTaskCallBack();
			m_callback.OnDestroy_UserViewTaskCallBack();
		}
	}

    private void finish(boolean removeFragment){
    	// Viewイベントリスナー破棄
    	if(m_listener!=null){
    		UiCurrentActivityManager.getInstance().getCurrentActivity()
                .getFragmentManager().removeOnBackStackChangedListener(m_listener);
            m_listener = null;
        }
    	if(removeFragment){
    		// The removal goes through the current activity's FragmentManager, the same one that
    		// holds the listener.
    		FragmentTransaction ft =  UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager().beginTransaction();
    		ft.remove(this);
    		ft.commit();
    	}
    }

    /**
     * key names a string in NtSysInfoManager that is used as the page URL; title is a string
     * resource shown on either dialog.
     */
    private void jumpURL(String key, int title){
    	// Online opens the help page. Offline shows the offline message. Any other state does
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
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);

    		Resources rsrc = getResources();
    		alertDialogBuilder.setTitle(rsrc.getString(title));
            alertDialogBuilder.setMessage(rsrc.getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
            alertDialogBuilder.setPositiveButton(rsrc.getString(R.string.Msg_OK), null);
            alertDialogBuilder.setCancelable(true);

   			UiAlertDialog dlg = new UiAlertDialog(alertDialogBuilder);
   	        dlg.show(getFragmentManager(), "DigitalCabinet_Question");
    	}
    }
}
