/*
 * Lets the user pick one entry from a fixed two-item list, enter an expiry date-time in UTC and
 * optionally tick an antidote box, then passes these to the editor's command manager as an export
 * command. The selected row index m_selectIndex is shared by the click handler, the list adapter
 * and onDone, so the highlighted row and the exported type agree. The limit text is carried in
 * m_tempLimitStr through the constructor, onCreateDialog and the save and done handlers.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.pm.PmPoisonousMushroom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PoisonousMushroomCreatorDialog extends UiDialog implements AdapterView.OnItemClickListener {

	/**
	 * Each entry maps "TYPE" to the code sent on as PMTYPE and "TITLE" to the row label; list
	 * order gives the position used by the adapter and by m_selectIndex.
	 */
	static final ArrayList<Map<String, String>> mushroomList = new ArrayList<Map<String, String>>() {
		{
			add(new HashMap<String, String>() {{put("TYPE", "PMPCDPD"); put("TITLE", "機能解除型商品を購入済みにするキノコ"); }});
			add(new HashMap<String, String>() {{put("TYPE", "PMVLOGMR"); put("TITLE", "デバッグログ出力を開始/終了するキノコ"); }});
		}
	};

	private int m_selectIndex = 0;
	private String m_tempLimitStr;
	private TextView m_limitEdit; 

	public PoisonousMushroomCreatorDialog() {
		// The default limit is now plus 60,480,000 ms, which is 16.8 hours ahead, formatted in UTC
		// with the same pattern that onDone parses.
		Date limit = new Date(System.currentTimeMillis() + 60480000L);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		m_tempLimitStr = formatter.format(limit);
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		mViewId = R.layout.dialog_poisonousmushroom_creator;

		Dialog dlg = super.onCreateDialog(savedInstanceState);
	
		// タイトル設定
		TextView title = (TextView)dlg.findViewById(R.id.dlg_title);
		title.setText("毒キノコの栽培");
		
		ListView listView = (ListView)dlg.findViewById(R.id.list);
		ListAdapter adapter = new ListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setBackgroundResource(R.drawable.group_background_down);
		
		// Kept in a field so onSaveInstanceState and onDone can read whatever the user has typed.
		m_limitEdit = (TextView)dlg.findViewById(R.id.datetime_edit);
		m_limitEdit.setText(m_tempLimitStr);
		
		return dlg;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Converts the old adapter position to an index among the visible children; for example,
		// selection 5 with first visible row 3 gives child 2. If the old row is scrolled off,
		// nothing is cleared here, and getView draws it unchecked when the row is bound again.
		int childIdx = m_selectIndex - parent.getFirstVisiblePosition();
		if (childIdx >= 0 && childIdx < parent.getChildCount()) {
			parent.getChildAt(childIdx)
				.findViewById(R.id.check_area)
				.setActivated(false);
		}
		
		view.findViewById(R.id.check_area).setActivated(true);
		m_selectIndex = position;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copies the edited text so that a later onCreateDialog on this instance shows it instead
		// of the default limit.
		m_tempLimitStr = m_limitEdit.getText().toString();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDone(View view) {
		
		String type = mushroomList.get(m_selectIndex).get("TYPE");
	
		m_tempLimitStr = m_limitEdit.getText().toString();
		
		Date limit = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			// A parse failure leaves limit null, which leads to the error message below instead of
			// an exception.
			limit = formatter.parse(m_tempLimitStr);
		} catch (Exception e) {
			;
		}
		
		Dialog dlg = getDialog();
		CheckBox checkbox = (CheckBox)dlg.findViewById(R.id.for_detox);
		boolean antidote = checkbox.isChecked();
		
		// The dialog closes only for valid input; otherwise it stays open and shows an
		// invalid-value message.
		if (type != null && limit != null) {
			super.onDone(view);
			final NtEditorWindowController window = NtEditorWindowController.getInstance();
			if (null != window) {
				final CmContext options = new CmContext();
				options.setExtData("PMTYPE", type);
				options.setExtData("PMLM", PmPoisonousMushroom.getDateStr(limit));
				if (antidote) {
					options.setExtData("ANTIDOTE", "true");
				}
				// Execution is posted to the task manager's handler, so the command runs after
				// onDone returns instead of inside the click.
				CmTaskManager.getInstance().getHandler().post(new Runnable() {
		            @Override
		            public void run() {
		            	
		            	window.getCommandManager().execCommand(NtCommand.CMD_EXPORT_POISONOUS_MUSHROOM_EXEC, options);
		            }
				});
			}
		} else {
			CmUtils.confirmDialog("指定した値が不正です。", null, null);
		}
	}

	private class ListAdapter extends BaseAdapter {

		private Context context;
		
		public ListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mushroomList.size();
		}

		@Override
		public Object getItem(int position) {
			return mushroomList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null==convertView) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_poisonousmushroom_creator, parent, false);
			}
			// 対象となるデータを取得
			HashMap<String, String> map = (HashMap<String, String>)getItem(position);
			
			// アイテムを作成
			TextView title_text =(TextView)convertView.findViewById(R.id.title);
			title_text.setText(map.get("TITLE"));

			View mark = convertView.findViewById(R.id.check_area);
			// The check state is recomputed on every bind so recycled rows never keep a stale
			// mark.
			mark.setActivated(position == m_selectIndex);
			
			return convertView;
		}
	}
	
}
