/*
 * Dialog fragment that lets the user pick a RuledLineStyle from a fixed list. Each row shows a
 * sample line drawn by TextUnitRuledLineStyleSampleView, plus a check area. The current choice is
 * kept in ruledLineStyle. It is saved to the instance state as a string through DataUtil and read
 * back in onCreateDialog. onStart turns the choice into the list index selIdx, which getView and
 * onItemClick use to mark the selected row. Callers read the result with getRuledLineStyle.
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
import android.widget.ListView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.RuledLineStyle;

import java.util.Arrays;

public class TextUnitRuledLineStyle extends UiDialog implements AdapterView.OnItemClickListener {
	private class ListAdapter extends BaseAdapter {
		/**
		 * getPosition uses binarySearch, which needs this array sorted in the enum's natural
		 * (declaration) order; reordering this array or the enum breaks the lookup.
		 */
		private RuledLineStyle[] ITEMS = {
				RuledLineStyle.None,
				RuledLineStyle.L10,
				RuledLineStyle.L11,
				RuledLineStyle.L12,
				RuledLineStyle.L13,
				RuledLineStyle.L14,
				RuledLineStyle.L15,
				RuledLineStyle.L16,
				RuledLineStyle.L17,
				RuledLineStyle.L20,
				RuledLineStyle.L22,
		};
		private Context context;

		public ListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return ITEMS.length;
		}

		@Override
		public Object getItem(int position) {
			return ITEMS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getPosition(RuledLineStyle item) {
			// Returns a negative value when the style is not in ITEMS.
			return Arrays.binarySearch(ITEMS, item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is passed in.
			if (convertView == null) {
				LayoutInflater inflater =
						(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_textunit_ruledlinestyle, parent, false);
			}

			RuledLineStyle style = (RuledLineStyle) getItem(position);
			{
				View v = convertView.findViewById(R.id.textview_for_none);
				// The "none" label shows only on the None row; INVISIBLE keeps its space so the
				// rows stay aligned.
				v.setVisibility(RuledLineStyle.None == style ? View.VISIBLE : View.INVISIBLE);
			}
			{
				TextUnitRuledLineStyleSampleView v =
						(TextUnitRuledLineStyleSampleView) convertView.findViewById(R.id.sampleview);
				v.setRuledLineStyle(style);
			}
			{
				View v = convertView.findViewById(R.id.check_area);
				// Must be reset on every bind, because a recycled row may still carry the
				// activated state of another position.
				v.setActivated(position == selIdx);
			}

			return convertView;
		}
	}

	private RuledLineStyle ruledLineStyle;
	private int selIdx;

	public TextUnitRuledLineStyle() {}

	public TextUnitRuledLineStyle(RuledLineStyle ruledLineStyle) {
		this.ruledLineStyle = ruledLineStyle;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restoring here replaces the constructor-supplied style with the saved one.
		if(savedInstanceState != null){
			restoreInstanceState(savedInstanceState);
		}

		// Layout and title are assigned ahead of super.onCreateDialog.
		mViewId = R.layout.dialog_textunit_ruledlinestyle;
		mTitleId = R.string.TextUnitStyle_RuledLine;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		ListView listView = (ListView) dlg.findViewById(R.id.list);
		ListAdapter adapter = new ListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The style is saved as the string form produced by DataUtil and parsed back in
		// restoreInstanceState.
		outState.putString(TEXTUNIT_RULEDLINESTYLE_DIALOGPARAMS, DataUtil.createRuledLineStyleString(ruledLineStyle));
	}
    private static final String TEXTUNIT_RULEDLINESTYLE_DIALOGPARAMS = "TextUnitRuledLineStyleDialogParams";

	private void restoreInstanceState(Bundle inState){
		ruledLineStyle = DataUtil.createRuledLineStyleFromString(inState.getString(TEXTUNIT_RULEDLINESTYLE_DIALOGPARAMS));
	}

	@Override
	public void onStart() {
		ListView listView = (ListView) getDialog().findViewById(R.id.list);
		ListAdapter adapter = (ListAdapter) listView.getAdapter();
		// selIdx is computed here, after the adapter exists; setSelection scrolls that row into
		// view.
		selIdx = adapter.getPosition(ruledLineStyle);
		listView.setSelection(selIdx);

		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ruledLineStyle = (RuledLineStyle) parent.getItemAtPosition(position);

		// Child views exist only for visible rows, so the old index is shifted by the first
		// visible position. For example, selIdx 7 with first visible 5 gives child 2. A row that
		// is off screen needs no change, because getView resets it when it scrolls in.
		int vpos = selIdx - parent.getFirstVisiblePosition();
		if (0 <= vpos && vpos < parent.getChildCount()) {
			View v = parent.getChildAt(vpos);
			v.findViewById(R.id.check_area).setActivated(false);
		}

		View v = view;
		// The clicked row's own view receives the new check.
		v.findViewById(R.id.check_area).setActivated(true);

		selIdx = position;
	}

	public RuledLineStyle getRuledLineStyle() {
		return ruledLineStyle;
	}
}
