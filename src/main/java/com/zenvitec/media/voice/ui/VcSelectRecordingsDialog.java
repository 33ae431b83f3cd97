/*
 * Shows a list of recordings and lets the user pick one. init copies the given row maps into the
 * fragment arguments, and onCreateDialog reads them back to build the adapter and the list, then
 * checks the first row. Tapping a row calls onDone. getSelectItem then returns the map at the
 * list's checked position. Each row shows the "$title", "$startDate" and "$nickname" map entries,
 * plus a duration from VcUtil.
 */
package com.zenvitec.media.voice.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.TimeUtils;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VcSelectRecordingsDialog extends UiDialog implements AdapterView.OnItemClickListener {
	private final static String KEY_RECORDINGS_LIST = "recordingsList";
	
	/**
	 * Call this before the dialog is created, because onCreateDialog reads the list only from the
	 * arguments. The copy into an ArrayList gives putSerializable a Serializable list, so the rows
	 * survive fragment recreation.
	 */
	public void init(List<Map<String, Object>> ticketData) {
		Bundle args = new Bundle();
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String,Object>>(ticketData);
		args.putSerializable(KEY_RECORDINGS_LIST, data);
		setArguments(args);
	}

	/**
	 * Row 0 is checked in onCreateDialog, so this returns the first recording until the list's
	 * checked row changes.
	 */
	public Map<String, Object> getSelectItem() {
		int position = _list.getCheckedItemPosition();
		return _adapter.getItem(position);
	}

	ArrayAdapter<Map<String, Object>> _adapter;
	List<Map<String, Object>> _items;
	private ListView _list;
	class RecordingsListAdapter extends ArrayAdapter<Map<String, Object>> {
		public RecordingsListAdapter(Context context, List<Map<String, Object>> items) {
			super(context, android.R.layout.simple_list_item_2, items);
		}
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			Context context = getContext();
			Map<String, Object> item = getItem(index);
			// A recycled row is refilled in place, and a new row is inflated only when none is
			// offered.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.vc_playlist_item_record, parent, false);
			}

			TextView titleView = (TextView) convertView.findViewById(R.id.vc_playlist_item_title);
			String titleStr = (String) item.get("$title");
			titleView.setText(titleStr);

			TextView dateView = (TextView) convertView.findViewById(R.id.vc_playlist_item_date_and_author);
			String registor = (String) item.get("$nickname");
			Number time = (Number) item.get("$startDate");
			// The Number is read through doubleValue, so an Integer, Long or Double start time all
			// convert the same way.
			Date date = TimeUtils.unixtime2datetime(time.doubleValue());
			String dateStr = TimeUtils.getDateTimeText(date);
			// An empty nickname shows only the date. Otherwise the row reads "date - nickname".
			if (registor.isEmpty()) {
				dateView.setText(dateStr);
			} else {
				dateView.setText(dateStr + " - " + registor);
			}

			TextView durationView = (TextView) convertView.findViewById(R.id.vc_playlist_item_duration);
			String durationStr = VcUtil.getDurationString(item);
			durationView.setText(durationStr);
			return convertView;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These are set before super.onCreateDialog, which builds the dialog that the list view is
		// then looked up in.
		mViewId = R.layout.dialog_voice_select_recordings;
		mTitleId = R.string.Voice_SelectPlayFile;
		mClose = false;
		mDone = false;
		
		List<Map<String, Object>> items = (List<Map<String, Object>>) getArguments().getSerializable(KEY_RECORDINGS_LIST);
		_items = items;
		// The adapter is built only once per fragment instance, so a later onCreateDialog reuses
		// it.
		if(_adapter == null) {
			_adapter = new RecordingsListAdapter(getActivity(), _items);
		}
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		_list = (ListView)dlg.findViewById(R.id.voice_select_recordigns_list);
		_list.setAdapter(_adapter);
		// Checking row 0 up front gives getSelectItem a valid position even if the user taps
		// nothing.
		_list.setItemChecked(0, true);
		_list.setOnItemClickListener(this);
		
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onDone(view);
    }

}
