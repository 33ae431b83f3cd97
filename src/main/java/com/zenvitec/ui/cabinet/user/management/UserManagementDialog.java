/*
 * Shows a dialog for entering mail addresses to share a note or invite people to a drive, and
 * lists past recipients and groups from the stored history for quick selection. onCreateDialog
 * wires the address field, the contact-picker button, the history-type radio group and the list.
 * Edits to the field, radio changes and list taps all lead to rebuildAdapter, which refills the
 * adapter from three cached lists built from UserManagement history. The adapter calls back
 * through IUserManagementItemCallBack to add, remove or replace addresses in the field, and a
 * group tap opens UserGroupDialog. onDone validates the addresses, rejects any that are already
 * registered, then hands the list and optional message to the caller's callback.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiMailAddressEditText;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class UserManagementDialog extends UiDialog
	implements IUserManagementItemCallBack, IUserManagementCallBack {
	
	public static String TAG = "UserManagement";
	
	// 何かのイベントを受け取るためのもの
	private static UserManagementDialog _instance = null;
	/**
	 * Returns the dialog held in _instance, or builds a new one with no callback or mode if none
	 * is held. Only the no-argument constructor stores itself here; the five-argument constructor
	 * does not, and onDismiss clears it.
	 */
	public static UserManagementDialog getInstance() {
		if( _instance == null ) {
			_instance = new UserManagementDialog();
		}
		return _instance;
	}
	public UserManagementDialog() {
		_instance = this;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cleared on dismiss so the next getInstance call builds a new dialog.
		_instance = null;
	}
	
	// コンストラクタ
	UserManagementDialogParam _param = new UserManagementDialogParam();
	/**
	 * Receives the final address list and message from onDone.
	 */
	IUserManagementCallBack m_callback;
	int     m_instructionStringId;
	/**
	 * Addresses that are already registered, compared ignoring case; may be null, which the String
	 * overload of containsIgnoreCase treats as an empty list.
	 */
	ArrayList<String> m_alreadyList;
	/**
	 * SHARE_NOTE shows the history-type radio group and hides the invite message; INVITE_DRIVE
	 * forces the address view, hides the group and shows the message field.
	 */
	public enum Mode {
		SHARE_NOTE,
		INVITE_DRIVE
	}
	private Mode m_mode;
	/**
	 * mTitleId is an inherited field; the other arguments decide the instruction text, which
	 * addresses are blocked, and which controls are visible.
	 */
	public UserManagementDialog( IUserManagementCallBack callback, int titleStrId, ArrayList<String> alreadyList, int instructionStrId, Mode mode ) {
		mTitleId = titleStrId;
		m_callback = callback;
		m_alreadyList = alreadyList;
		m_instructionStringId = instructionStrId;
		m_mode = mode;
	}
	
	UserManagementDialog _this;
	/**
	 * Kept across onCreateDialog calls; when it already exists, the new adapter copies its rows
	 * instead of rebuilding them from history.
	 */
	UserManagementListAdapter _adapter;
	private UiMailAddressEditText	m_mailaddressText;
	private UiRadioGroup m_historyTypeGroup;
	private EditText	 m_inviteMsgText;

	/**
	 * Request code that onActivityResult matches for the contact picker.
	 */
	static final int PICK_CONTACT_REQUEST = 1;	// アドレス帳から選んだ時に
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		mViewId  = R.layout.dialog_usermanagement;
		_this = this;
		final Dialog dlg = super.onCreateDialog( savedInstanceState );
		// All view lookup and listener wiring happens only when there is no saved state.
		if( savedInstanceState == null ) {
			TextView instructionText = (TextView)dlg.findViewById( R.id.InstructionText );
			instructionText.setText( m_instructionStringId );
			
			m_mailaddressText = (UiMailAddressEditText)dlg.findViewById( R.id.MailaddressText );
			m_mailaddressText.setText( _param.address );
			// Every text change re-filters the list against the token currently being typed.
			m_mailaddressText.addTextChangedListener( new TextWatcher() {
				@Override
				public void afterTextChanged( Editable s ) {}
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count ) {
					rebuildAdapter();
				}
			});
			
			// アドレス帳から選んだ時に
			final UiButton btn = (UiButton)dlg.findViewById( R.id.selectButton );
			if( btn != null ) {
				// Asks the package manager for an activity that can pick an email contact; if none
				// resolves, the button is disabled and no click listener is attached.
				final Intent intent = new Intent( Intent.ACTION_PICK );
				intent.setType( ContactsContract.CommonDataKinds.Email.CONTENT_TYPE );
				final List<ResolveInfo> infos =
					getActivity().getPackageManager().queryIntentActivities( intent, 0);
				if( infos == null || infos.isEmpty() ) {
					btn.setEnabled( false );
				} else {
					btn.setEnabled( true );
					btn.setOnClickListener( new View.OnClickListener() {
						public void onClick( View v ) {
							try {
								// Errors while launching the picker are swallowed and the dialog
								// stays as it is.
								startActivityForResult( intent, PICK_CONTACT_REQUEST );
							} catch( Exception e ) {}
						}
					});
				}
			}
			
			// 基準を選択する
			m_historyTypeGroup = (UiRadioGroup)dlg.findViewById( R.id.history_type_radiogroup );
			m_historyTypeGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged( RadioGroup group, int checkId ) {
					rebuildAdapter();
				}
			} );
			// In SHARE_NOTE the radio choice kept in _param is restored, and switching is allowed
			// only while the address field is empty.
			if( m_mode == Mode.SHARE_NOTE ) {
				m_historyTypeGroup.setCurrentButton( _param.currentRadioId  );
				// 入力が無い所で選択と出来る
				m_historyTypeGroup.setEnabled( _param.address.isEmpty() );
			} else {
				m_historyTypeGroup.setCurrentButton( R.id.history_address_btn );
				m_historyTypeGroup.setVisibility( View.GONE );
			}
			
			// 表示する値を構築
			ListView listView = (ListView)dlg.findViewById( R.id.listview );
			listView.setDividerHeight( 1 );
			// On first creation the list is filled from history; on a later creation the previous
			// rows are copied and rebuildAdapter is not called.
			if( _adapter == null ) {
				_adapter = new UserManagementListAdapter( getActivity(), this, null );
				rebuildAdapter();
			} else {
				_adapter = new UserManagementListAdapter( getActivity(), this, _adapter );
			}
			listView.setAdapter( _adapter );
			m_inviteMsgText = (EditText)dlg.findViewById( R.id.edittext_invite_msg );
			if( m_mode == Mode.INVITE_DRIVE ) {
				m_inviteMsgText.setText( _param.inviteMessage );
			} else {
				TextView inviteLabel = (TextView)dlg.findViewById( R.id.label_invite );
				inviteLabel.setVisibility( View.GONE );
				m_inviteMsgText.setVisibility( View.GONE );
			}
		}
		return dlg;
	}
	
	// アドレス帳から選んだ時に呼ばれる
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Reads the data1 column of the picked row, which for the Email content type holds the
		// address, appends it to the field and refreshes the list. Any failure, such as null data
		// or an empty cursor, is ignored.
		if( requestCode == PICK_CONTACT_REQUEST ) {
			if( resultCode == Activity.RESULT_OK ) {
				try {
					final String SE  = "data1";
					Uri result = data.getData();
					String[] projection = new String[] { SE };
					ContentResolver cr = getActivity().getContentResolver();
					Cursor cursor = cr.query(result, projection, null, null, null);
					cursor.moveToFirst();
					String str = cursor.getString(cursor.getColumnIndex(SE));
					m_mailaddressText.addMailAddr( str );
					rebuildAdapter();
				} catch( Exception e ) {}
			}
		}
	}
	
	// 表示するものを作り直す
	public void rebuildAdapter() {
		if( _adapter != null ) {
			_adapter.clear();
			// フィルター機能を付けるか
			String filterText = m_mailaddressText.currentText();
			if( filterText != null ) {
				// 既に入力済みならフィルター機能を消す
				List<Object> history = UserManagement.getUserManagementHistory();
				for( Object item: history ) {
					List<String> addressList = (List<String>)((Map<String, Object>)item).get( "usermgr_addresslist" );
					for( String address: addressList ) {
						if( address.toUpperCase().equals( filterText.toUpperCase() ) ) {
							filterText = null;
							break;
						}
					}
					if( filterText == null ) break;
				}
			}
			
			// Filtering is on only for a non-empty, unmatched token, and the radio group is
			// disabled while it is on.
			boolean isFiltering = filterText != null && filterText.length() > 0;
			m_historyTypeGroup.setEnabled( !isFiltering );
			boolean isAddress = R.id.history_address_btn == m_historyTypeGroup.getCurrentButton();
			// Set before rows are added so that bindView hides checkboxes and address taps replace
			// the token.
			_adapter.setFilteing( isFiltering );
			// 共有履歴を追加
			if( !isFiltering ) {
				UserManagementItem item = new UserManagementItem();
				item.initAsTitle( CmUtils.loadString( R.string.UserManagement_History_Title ),
						UserManagementItem.TitleType.MANAGER );
				_adapter.add( item );
			}

			// リストを追加
			if( isFiltering ) {
				// フィルター機能を生かす、既に選択済みのリストは表示しない
				for( UserManagementItem item: getNormalAddressList() ) {
					// The prefix test is case-sensitive, and addresses already in the field are
					// left out; already-registered addresses are kept in a separate list and never
					// appear here.
					if( !m_mailaddressText.containsMailAddr( item._name ) &&
						item._name.startsWith( filterText ) ) {
						_adapter.add( item );
					}
				}
			} else {
				if( isAddress ) {
					// 入力されているアドレスを選択状態に
					for( UserManagementItem item: getNormalAddressList() ) {
						// These items are cached and shared, so their check state mirrors the
						// field until the next rebuild.
						item._isChecked = m_mailaddressText.containsMailAddr( item._name );
						_adapter.add( item );
					}
					// 既に登録済みのアドレスを追加
					_adapter.addAll( getAlreadyAddressList() );
				} else {
					// グループ機能を追加
					_adapter.addAll( getGroupList() );
				}
			}
		}
	}

	private ArrayList<UserManagementItem> _groupList = null;				// UserManagementItem型のグループリスト
	private ArrayList<UserManagementItem> _normalAddressList = null;		// UserManagementItem型のアドレスリスト
	private ArrayList<UserManagementItem> _alreadyAddressList = null;	// UserManagementItem型の既にアドレスリスト
	private List<Object> _groupHistory = null;	// グループの履歴
	/**
	 * All three getters build the three lists together on first use. The lists stay cached until
	 * OnManagementItemRemoveAll rebuilds them, so history is read only once per build.
	 */
	private ArrayList<UserManagementItem> getGroupList() {
		if( _groupList == null ) buildInnerList();
		return _groupList;
	}
	private ArrayList<UserManagementItem> getNormalAddressList() {
		if( _normalAddressList == null ) buildInnerList();
		return _normalAddressList;
	}
	private ArrayList<UserManagementItem> getAlreadyAddressList() {
		if( _alreadyAddressList == null ) buildInnerList();
		return _alreadyAddressList;
	}
	
	/**
	 * Walks the history once. Each address becomes an item in either the already-registered list
	 * or the normal list, with duplicates removed by name ignoring case. Each entry with a
	 * non-empty group title adds a group item, plus its deduplicated addresses, to _groupHistory.
	 * Example: the entries [untitled: a] and [Team: a, A, b] give one group item, Team with index
	 * 0 and addresses [a, b].
	 */
	private void buildInnerList() {
		// アドレスを追加
		_groupList = new ArrayList<UserManagementItem>();
		_normalAddressList = new ArrayList<UserManagementItem>();
		_alreadyAddressList = new ArrayList<UserManagementItem>();
		_groupHistory = new ArrayList<Object>();
		List<Object> history = UserManagement.getUserManagementHistory();	// 履歴
		int index = 0;
		for( Object item: history ) {
			Map<String, Object> udnMap = (Map<String, Object>)item;
			String groupTitle = (String)udnMap.get( "usermgr_grouptitle" );	// グループ名
			List<String> addressesGroup = new ArrayList<String>();	// このグループのアドレス
			List<String> addressList;
			addressList = (List<String>)udnMap.get( "usermgr_addresslist" );
			for( String address: addressList ) {
				// メールアドレスを追加
				boolean isAlreadyAdd = containsIgnoreCase( m_alreadyList, address ); // 既に登録済みか
				UserManagementItem info = new UserManagementItem();
				info.initAsAddress( address, isAlreadyAdd );
				if( isAlreadyAdd ) {
					// 既に登録済み
					if( !containsIgnoreCase( _alreadyAddressList, info ) ) _alreadyAddressList.add( info );
				} else {
					if( !containsIgnoreCase( _normalAddressList, info ) ) _normalAddressList.add( info );
				}
				if( !containsIgnoreCase( addressesGroup, address ) ) addressesGroup.add( address );
			}
			if( groupTitle != null && groupTitle.length() > 0 ) {
				Map<String, Object> group = new HashMap<String, Object>();
				group.put( "usermgr_grouptitle", groupTitle );	// グループ名
				group.put( "usermgr_addresslist", addressesGroup );	// 一応二重アドレスが起きないようにセットする
				_groupHistory.add( group );
				UserManagementItem info = new UserManagementItem();
				// The index counts only titled entries, so it equals the group's position in
				// _groupHistory.
				info.initAsGroup( groupTitle, index++ );
				_groupList.add( info );
			}
		}
	}

	// 画面回転の時に内容を保存するために
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		// Captures the field text, radio choice and invite message into _param, then stores it
		// under TAG.
		super.onSaveInstanceState( outState );
		_param.address = m_mailaddressText.getText().toString();
		_param.currentRadioId = m_historyTypeGroup.getCurrentButton();
		_param.inviteMessage = m_inviteMsgText.getText().toString();
		outState.putParcelable( TAG, _param );
	}
	@Override
	public void onDone( View v ) {
		// An empty field leaves the dialog open and shows no message.
		if( m_mailaddressText.getText().length() > 0 ) {
			// 一応正常かを確認
			if( !m_mailaddressText.validateMailAddress() ) {
				CmUtils.confirmDialog( R.string.UserManagement_Invalid_Mailaddress, 0, null );
				return;
			}
			ArrayList<String> list = (ArrayList<String>)m_mailaddressText.emailAddresses();
			// 招待済みが入っていないか確認
			for( String str: list ) {
				// Any already-registered address, compared ignoring case, stops completion before
				// the callback runs.
				if( containsIgnoreCase( m_alreadyList, str ) ) {
					// 招待済みだよ
					CmUtils.confirmDialog( R.string.UserManagement_Already_Mailaddress, 0, null );
					return;
				}
			}
			// The message stays null in SHARE_NOTE mode.
			String message = null;
			if( m_mode == Mode.INVITE_DRIVE ) {
				message = m_inviteMsgText.getText().toString();
			}
			// The callback runs before super.onDone.
			m_callback.OnDone_UserManagementCallBack( list, message );
			super.onDone( v );
		}
	}
	
	// 大文字小文字を区別せずに含まれているか
	public static boolean containsIgnoreCase(List<String> valueList, String target) {
		// A null list counts as not containing the target; the target itself must be non-null
		// because equalsIgnoreCase is called on it.
		if(valueList != null){
			for (String listString : valueList) {
				if (target.equalsIgnoreCase(listString)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * Matches by name only, ignoring case and item type; unlike the String overload, it needs a
	 * non-null list.
	 */
	public static boolean containsIgnoreCase(List<UserManagementItem> valueList, UserManagementItem target) {
		for (UserManagementItem listString : valueList) {
			if (target._name.equalsIgnoreCase(listString._name)) {
				return true;
			}
		}
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	// IUserManagementItemCallBack

	// フィルター中のアドレスを選択
	@Override
	public void OnManagementItemAddItem( String name ) {
		// 入力中のアドレスを置き換える
		m_mailaddressText.replaceMailAddr( name );
		// Rebuilt so the list reflects the field after the typed token has been replaced.
		rebuildAdapter();
	}
	@Override
	public void OnManagementItemRemoveAll() {
		// 全共有の削除
		UserManagement.allRemoveUserManagementHistory();
		// The caches are rebuilt right after the history is cleared, so removed addresses and
		// groups drop out of the list.
		buildInnerList();
		rebuildAdapter();
	}

	// アイテムがグループ
	@Override
	public void OnManagementItemOpenGroup( int groupIndex ) {
		// グループの内容を表示
		Map<String, Object> mapGroup = (Map<String, Object>)_groupHistory.get( groupIndex );
		// groupIndex comes from initAsGroup and indexes _groupHistory directly; this dialog is
		// passed to the group dialog as its callback.
		UserGroupDialog dlg = new UserGroupDialog( this, m_alreadyList, mapGroup );
		dlg.show( getActivity().getFragmentManager(), "UserGroupDialig" );
	}
	
	@Override
	public void OnManagementItemAddAll() {
		// 何もしない
	}

	// アイテムがアドレス
	@Override
	public void OnManagementItemAddItemNotFiltering( String name ) {
		// Rebuilt so the check marks and filtering follow the new field content.
		m_mailaddressText.addMailAddr( name );
		rebuildAdapter();
	}
	@Override
	public void OnManagementItemRemoveItemNotFiltering( String name ) {
		m_mailaddressText.removeMailAddr( name );
		rebuildAdapter();
	}

	//////////////////////////////////////////////////////////////////////
	// UserGroupDialogから呼ばれる
	@Override
	public void OnDone_UserManagementCallBack( ArrayList<String> mailaddressList, String message ) {
		// m_mailaddressTextに含まれていなければそのまま追加
		for( String mailaddress: mailaddressList ) {
			// Addresses already in the field are skipped; the list is not rebuilt here.
			if( !m_mailaddressText.containsMailAddr( mailaddress ) ) {
				m_mailaddressText.addMailAddr( mailaddress );
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// 画面回転時に残す内容を記録
	public static class UserManagementDialogParam implements Parcelable {
		public String	address;
		public int      currentRadioId;
		public String	inviteMessage;
		
		/**
		 * Defaults are an empty address and message, with the address-history radio button
		 * selected.
		 */
		public UserManagementDialogParam() {
			address = "";
			currentRadioId = R.id.history_address_btn;
			inviteMessage = "";
		}
		/**
		 * Reads the fields in the same order writeToParcel writes them, so any change to one must
		 * be made to the other.
		 */
		@SuppressWarnings("unused")	// getParcelが参照 CREATOR
		public UserManagementDialogParam( Parcel in ) {
			address = in.readString();
			currentRadioId = in.readInt();
			inviteMessage = in.readString();
		}
		
		public void writeToParcel( Parcel out, int flg ) {
			out.writeString( address );
			out.writeInt( currentRadioId );
			out.writeString( inviteMessage );
		}
		public int describeContents() {
			return 0;
		}
		/**
		 * Required by Parcelable so the saved parameters can be rebuilt from a Bundle.
		 */
		public static final Parcelable.Creator<UserManagementDialogParam> CREATOR =
			new Parcelable.Creator<UserManagementDialogParam>() {
			public UserManagementDialogParam createFromParcel( Parcel in) {
				return new UserManagementDialogParam( in );
			}
			public UserManagementDialogParam[] newArray( int size ) {
				return new UserManagementDialogParam[size];
			}
		};
	}
}
