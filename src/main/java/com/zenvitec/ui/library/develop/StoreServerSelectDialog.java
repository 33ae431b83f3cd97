/*
 * A developer dialog for choosing the base URL of one of four servers and saving it in
 * NtUserDefaults. The constructor loads the saved URL for the chosen ServerType and the initial
 * switch state. onCreateDialog wires up the preset list, the switch and the free-entry URL field.
 * onStart restores the selection, and onDone writes the result back. m_selectIndex is the shared
 * selection state: a preset row number, or -1 when the free-entry field is chosen.
 * onSaveInstanceState parks the switch and text in fields so that the next onStart can reapply
 * them.
 */
package com.zenvitec.ui.library.develop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ValidFragment", "UseValueOf" })
public class StoreServerSelectDialog extends UiDialog implements AdapterView.OnItemClickListener {

	private ListView	m_serverList;
	private UiSwitch 	m_switch;
	private EditText	m_anyUrlEdit;
	private ImageView	m_anyImageView;
	private View		m_anyUrlView;
	
	// Each value picks its own settings key in userDefaultsKey(). FOR_DC_SERVER also changes what
	// the switch means.
	public enum ServerType {
		FOR_DC_SERVER,
		FOR_STORE_SERVER,
		FOR_LOBBY_SERVER,
		FOR_EDITIT_SERVER
	};
	private ServerType 			m_serverType;
	private List<String> 		m_serverURLArray;
	private List<String> 		m_serverNamesArray;
	private String				m_url;
	// Starts at 0 only so that the first onStart replaces it with the saved URL's row; once it is
	// -1 (free entry), onStart keeps it at -1.
	private int					m_selectIndex;
	// Non-null means a switch state waits to be applied by the next onStart, which then clears it;
	// m_tempUrl likewise carries the free-entry text across onSaveInstanceState.
	private Boolean				m_tempSwitch = null;
	private String				m_tempUrl;	

	
	@SuppressLint("UseValueOf")
	public StoreServerSelectDialog(ServerType serverType) {
		m_serverType = serverType;

		// 選択肢を用意
		m_serverURLArray  = new ArrayList<String>();
		m_serverNamesArray = new ArrayList<String>();
		
		// The URL and label lists are parallel, so index i in each describes the same preset, and
		// ListAdapter reads both by position.
		m_serverURLArray.add("https://dev.server.example/");
		m_serverNamesArray.add("（試験環境）");
		
		m_serverURLArray.add("http://beta.server.example/");
		m_serverNamesArray.add("（β環境）");
		
		m_serverURLArray.add("https://server.example/");
		m_serverNamesArray.add("（本番環境）");
		
		// 設定を用意
		NtUserDefaults  defaults = NtUserDefaults.getInstance();
		m_url = defaults.getStringValue( userDefaultsKey(), "" );
		
		// テンポラリスイッチを用意
		if ( m_serverType == ServerType.FOR_DC_SERVER ) {
			// For the DC server the switch means "check maintenance info", and it defaults to on
			// when nothing is stored.
			m_tempSwitch = new Boolean(defaults.getBoolValue("DevDigitalCabinetServerCheckMaintInfo", true));
		}
		else {
			// For the other servers the switch is on when no URL of their own is stored, because
			// onDone stores an empty string when the DC setting is to be used.
			m_tempSwitch = new Boolean(m_url == null  ||  m_url.length() == 0);
		}
		
		// 設定が無いときはDefaultを設定
		if ( m_url == null  ||  m_url.length() == 0 ) {
			// The fallback equals the last preset, so onStart finds it at row 2 and preselects it.
			m_url = "https://server.example/";
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The layout and title ids are assigned before the base dialog is created; the
		// type-specific title is then written over the dlg_title view.
		mViewId = R.layout.dialog_store_server_select;
		mTitleId = R.string.ServerSelect_Dialog_Title;

		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
	   // タイトルを上書き.
		String  title = null;
		// FOR_STORE_SERVER reaches default, leaves title null and keeps the resource title.
		switch ( m_serverType ) {
		case FOR_DC_SERVER:
			title = "接続先DCサーバー選択";
			break;
		case FOR_LOBBY_SERVER:
			title = "接続先ロビーサーバー選択";
			break;
		case FOR_EDITIT_SERVER:
			title = "接続先メディア/EditItサーバー選択";
			break;
		default:
			break;
		}
		if ( title != null ) {
			TextView viewTitle = (TextView)dlg.findViewById(R.id.dlg_title);
			viewTitle.setText(title);
		}
		
		UiTextView switchLabel = (UiTextView)dlg.findViewById(R.id.switchLabel);
		switchLabel.setText( m_serverType == ServerType.FOR_DC_SERVER
							? "メンテナンスチェックを行う"
							: "［接続先DCサーバー選択］の設定を使う" );
		
		// スイッチの処理
		m_switch = (UiSwitch)dlg.findViewById(R.id.uiSwitch);
		m_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				StoreServerSelectDialog.this.updateListEnabled();
			}
		});
		
		// リストの処理
		m_serverList = (ListView)dlg.findViewById(R.id.serverList);
		ListAdapter adapter = new ListAdapter(getActivity());
		m_serverList.setAdapter(adapter);
		m_serverList.setOnItemClickListener(this);
		
		// [任意URL]の処理
		m_anyUrlView = dlg.findViewById(R.id.serverText);
		
		m_anyUrlEdit = (EditText)dlg.findViewById(R.id.url_edit);
		m_anyUrlEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
					selectAnyUrl();
				}
			}
		});
		
		m_anyImageView = (ImageView)dlg.findViewById(R.id.check_area);
		m_anyImageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectAnyUrl();
			}
		});
		
		return dlg;
	}

	private void updateListEnabled() {
		// For the DC server the switch does not control the list, so nothing is dimmed. For other
		// types, an on switch means the DC setting is used, so the list and the free-entry field
		// are disabled at half opacity.
		if ( m_serverType != ServerType.FOR_DC_SERVER ) {

			boolean	enabled = !m_switch.isChecked();
			float	alpha = enabled ? 1.0f : 0.5f;
			m_serverList.setEnabled(enabled);
			m_serverList.setAlpha(alpha);
			m_anyUrlView.setEnabled(enabled);
			m_anyUrlView.setAlpha(alpha);
			m_anyImageView.setEnabled(enabled);
			m_anyUrlEdit.setEnabled(enabled);
		}
	}
	
	private	void	selectAnyUrl() {
		// This clears the check mark on the previously chosen preset row before marking the
		// free-entry option.
		if ( m_selectIndex >= 0 )
			{
			View	childView = m_serverList.getChildAt(m_selectIndex);
			if ( childView != null )
				{
				childView.findViewById( R.id.check_area ).setActivated( false );
				}
			}

		m_selectIndex = -1;
		m_anyImageView.setActivated( true );
	}
	

	@Override
	public void onStart() {
		ListView  list = (ListView)getDialog().findViewById(R.id.serverList);
		ListAdapter	adapter = (ListAdapter)list.getAdapter();
		int urlIndex = adapter.getPosition(m_url);
		// On the first start, 0 becomes the saved URL's row, or -1 if the URL is not a preset,
		// which selects free entry. A later start keeps -1 if free entry was chosen.
		if ( m_selectIndex != -1 )
			m_selectIndex = urlIndex;
		list.setSelection(m_selectIndex);

		// The pending switch state is applied once and then dropped, so later starts keep whatever
		// the user has set.
		if ( m_tempSwitch != null ) {
			m_switch.setChecked(m_tempSwitch.booleanValue());
			m_tempSwitch = null;
		}
		
		m_anyUrlEdit.setText(m_tempUrl);
		// In free-entry mode the field shows the saved URL only when it matches no preset;
		// otherwise it keeps the restored text.
		if ( m_selectIndex == -1 )
			{
			m_anyImageView.setActivated(true);
			if ( urlIndex == -1 )
				m_anyUrlEdit.setText(m_url);
			}
		
		super.onStart();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// m_selectIndex is an adapter position, so subtracting the first visible position turns it
		// into a child index. With m_selectIndex -1 the index is negative, getChildAt returns
		// null, and no row is cleared.
		m_url = (String)parent.getItemAtPosition(position);

		// 現在選択しているのを非選択化
		View v = parent.getChildAt(m_selectIndex - parent.getFirstVisiblePosition());
        if (v != null) {
            v.findViewById(R.id.check_area).setActivated(false);
        }

        // 今クリックしたものを選択化
        view.findViewById(R.id.check_area).setActivated(true);
        
        // 選択位置を更新.
        m_selectIndex = position;
        
        // 任意URLを非選択化し、リストにフォーカスを移す
        m_anyImageView.setActivated(false);
        m_serverList.requestFocus();
        
	}	
	
	@SuppressLint("UseValueOf")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// These values let onStart restore the switch and the typed URL after the views are
		// rebuilt.
		m_tempSwitch = new Boolean(m_switch.isChecked());
		m_tempUrl = m_anyUrlEdit.getText().toString();
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDone(View view) {
		
		// Free-entry text gets a trailing slash, so "abc" is saved as "abc/".
		if ( m_selectIndex == -1 ) {
			m_url = m_anyUrlEdit.getText().toString();
			if ( ! m_url.endsWith("/") )
				m_url = m_url + "/";
		}
		
		// An empty string saved here is read back by the constructor as "switch on" for non-DC
		// types.
		if ( m_serverType != ServerType.FOR_DC_SERVER  &&  m_switch.isChecked() ) {
			m_url = "";
		}
		
		NtUserDefaults  defaults = NtUserDefaults.getInstance();
		defaults.setValue(userDefaultsKey(), m_url);
		
		if ( m_serverType == ServerType.FOR_DC_SERVER ) {
			// Only the DC server stores the switch, as its maintenance-check flag.
			defaults.setValue("DevDigitalCabinetServerCheckMaintInfo", m_switch.isChecked());
		}
		
		super.onDone(view);
	}

	// Every ServerType value has a case, so the key is never null for a valid type.
	String  userDefaultsKey() {
		String  key = null;
		
		switch( m_serverType ) {
		case FOR_DC_SERVER:
			key = "DevDigitalCabinetServer";
			break;
		case FOR_LOBBY_SERVER:
			key = "DevLobbyServer";
			break;
		case FOR_EDITIT_SERVER:
			key = "DevEditItServer";
			break;
		case FOR_STORE_SERVER:
			key = "DevStoreServer";
			break;
		}
		
		return key;
	}
	
	private class ListAdapter extends BaseAdapter {

		private Context context;

		public ListAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return m_serverURLArray.size();
		}

		public Object getItem(int position) {
			return m_serverURLArray.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A linear search by equals that returns -1 when no preset matches. The url must be
		 * non-null; the constructor's default ensures this for m_url.
		 */
		public int getPosition(String url) {
			for ( int i = 0; i < m_serverURLArray.size(); i++ ) {
				if ( url.equals(m_serverURLArray.get(i)) ) {
					return i;
				}
			}

			return -1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			// Recycled rows are reused, so the check mark below is always reset from m_selectIndex
			// instead of keeping a stale state.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_store_server_select, parent, false);
			}
			
			String  url = (String)getItem(position);
			
			TextView	urlView = (TextView)view.findViewById(R.id.url);
			urlView.setText(url);

			String	name = m_serverNamesArray.get(position);
			TextView	nameView = (TextView)view.findViewById(R.id.name);
			nameView.setText(name);
			
			View	checkView = view.findViewById(R.id.check_area);
			checkView.setActivated( position == m_selectIndex );
			
			
			return view;
		}
	}
}
