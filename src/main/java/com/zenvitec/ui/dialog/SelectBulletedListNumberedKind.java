/*
 * Lets the user pick one numbered list kind, showing each kind as three sample prefixes and
 * marking the choice with an activated check area. Each item pairs a
 * ParagraphStyle.NumberedListKind with its samples; onItemClick moves the mark and stores the
 * tapped position in _selIdx, and getNumberedListKind returns the kind at that index, so the first
 * kind is returned until a row is tapped.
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
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;

import java.util.Arrays;
import java.util.List;

public class SelectBulletedListNumberedKind extends UiDialog implements AdapterView.OnItemClickListener {

    /**
     * Pairs a list kind with the three prefixes shown for it in one row.
     */
    private static class NumberedListKindAndString {
	public ParagraphStyle.NumberedListKind _numberedListKind;
	public String[] _prefixStrings;

	public NumberedListKindAndString(ParagraphStyle.NumberedListKind numberedListKind, String[] prefixStrings) {
	    _numberedListKind = numberedListKind;
	    _prefixStrings = prefixStrings;
	}
    }

    /**
     * Every entry has exactly three prefixes, matching the three prefix views that getView fills
     * by index.
     */
    private static NumberedListKindAndString[] _listItems = new NumberedListKindAndString[] {
	    new NumberedListKindAndString(ParagraphStyle.NumberedListKind.ArabicNumeralsAndPeriod, new String[] { "1.", "2.", "3." }),
	    new NumberedListKindAndString(ParagraphStyle.NumberedListKind.ArabicNumeralsWithRightParenthesis, new String[] { "1)", "2)", "3)" }),
	    new NumberedListKindAndString(ParagraphStyle.NumberedListKind.ArabicNumeralsWithParenthesis, new String[] { "(1)", "(2)", "(3)" }),
	    new NumberedListKindAndString(ParagraphStyle.NumberedListKind.AlphabetCapital, new String[] { "A.", "B.", "C." }),
	    new NumberedListKindAndString(ParagraphStyle.NumberedListKind.Alphabet, new String[] { "a.", "b.", "c." }) };
    private int _selIdx = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	this.mViewId = R.layout.dialog_select_bulleted_list_numbered_kind;
	this.mTitleId = R.string.CONTEXTMENU_TEXT_NUMBEREDLIST;
	Dialog dlg = super.onCreateDialog(savedInstanceState);
	ListView listView = (ListView) dlg.findViewById(R.id.list);
	ListAdapter adapter = new ListAdapter(getActivity());
	listView.setAdapter(adapter);
	listView.setOnItemClickListener(this);
	return dlg;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Turns the old selection into a child index among visible rows: _selIdx 3 with first visible
	// position 1 gives child 2. An off-screen old row is not cleared here; getView sets its state
	// when it is bound again.
	int childIdx = _selIdx - parent.getFirstVisiblePosition();
	if (childIdx >= 0 && childIdx < parent.getChildCount()) {
	    View parentView = parent.getChildAt(childIdx);
	    parentView.findViewById(R.id.check_area).setActivated(false);
	}
	view.findViewById(R.id.check_area).setActivated(true);

	_selIdx = position;
    }

    public ParagraphStyle.NumberedListKind getNumberedListKind() {
	return _listItems[_selIdx]._numberedListKind;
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
	    // Returns the whole pair, not just the kind.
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
		// Uses the same row layout as SelectBulletedListChar; only the texts put into it differ.
		convertView = inflater.inflate(R.layout.item_select_bulleted_list, parent, false);
		convertView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

	    List<TextView> tvs = Arrays.asList((TextView) convertView.findViewById(R.id.prefix_tv1),
		    (TextView) convertView.findViewById(R.id.prefix_tv2), (TextView) convertView.findViewById(R.id.prefix_tv3));
	    // ni 0, 1 and 2 pair prefix_tv1, prefix_tv2 and prefix_tv3 with the first, second and
	    // third prefix, so ArabicNumeralsWithParenthesis shows "(1)", "(2)", "(3)".
	    for (int ni = 0; ni < tvs.size(); ++ni) {
		TextView tv = tvs.get(ni);
		tv.setText(_listItems[position]._prefixStrings[ni]);
	    }

	    View checkView = convertView.findViewById(R.id.check_area);
	    // Set on every bind, so a recycled row never keeps another row's mark.
	    checkView.setActivated(position == _selIdx);

	    return convertView;
	}
    }

}
