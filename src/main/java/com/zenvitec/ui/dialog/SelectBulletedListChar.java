/*
 * Lets the user pick one bullet character from a fixed list of five, marking the choice with an
 * activated check area. onItemClick moves the mark and stores the tapped position in _selIdx, and
 * getBulletedChar reads the character at that index, so the first character is returned until a
 * row is tapped.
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
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

import java.util.Arrays;
import java.util.List;

public class SelectBulletedListChar extends UiDialog implements AdapterView.OnItemClickListener {

    /**
     * An index into this array is the selection; row positions map one to one onto it.
     */
    private static String[] _listItems = new String[] { "*", ">", "-", "+", "\u2022" };
    private int _selIdx = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	this.mViewId = R.layout.dialog_select_bulleted_list_char;
	this.mTitleId = R.string.CONTEXTMENU_TEXT_BULLETEDLIST;
	Dialog dlg = super.onCreateDialog(savedInstanceState);
	ListView listView = (ListView) dlg.findViewById(R.id.list);
	ListAdapter adapter = new ListAdapter(getActivity());
	listView.setAdapter(adapter);
	listView.setOnItemClickListener(this);
	return dlg;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Turns the old selection into a child index among visible rows: _selIdx 4 with first visible
	// position 2 gives child 2. If the old row is off screen nothing is cleared here, and getView
	// sets its state when it is bound again.
	int childIdx = _selIdx - parent.getFirstVisiblePosition();
	if (childIdx >= 0 && childIdx < parent.getChildCount()) {
	    View parentView = parent.getChildAt(childIdx);
	    parentView.findViewById(R.id.check_area).setActivated(false);
	}
	view.findViewById(R.id.check_area).setActivated(true);

	_selIdx = position;
    }

    public String getBulletedChar() {
	return _listItems[_selIdx];
    }

    private class ListAdapter extends BaseAdapter {

	private Context context;

	public ListAdapter(Context context) {
	    super();
	    this.context = context;
	}

	@Override
	public int getCount() {
	    return _listItems.length;
	}

	@Override
	public Object getItem(int position) {
	    return _listItems[position];
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    if (convertView == null) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.item_select_bulleted_list, parent, false);
		convertView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

	    // Each row shows its character three times, once per prefix view.
	    List<TextView> tvs = Arrays.asList((TextView) convertView.findViewById(R.id.prefix_tv1),
		    (TextView) convertView.findViewById(R.id.prefix_tv2), (TextView) convertView.findViewById(R.id.prefix_tv3));
	    for (TextView tv : tvs) {
		tv.setText(_listItems[position]);
	    }

	    View checkView = convertView.findViewById(R.id.check_area);
	    // Set on every bind, so a recycled row never keeps another row's mark.
	    checkView.setActivated(position == _selIdx);

	    return convertView;
	}
    }

}
