/*
 * Lets the user pick a text-unit border style from a fixed list of eight and keeps the pick in
 * unitBorderStyle. The style survives recreation as a string converted through DataUtil. onStart
 * finds its list position by binary search and scrolls to it, and the inner adapter draws a check
 * mark on the row whose index equals selIdx. A click moves that mark directly on the visible row
 * views and updates both the style and selIdx.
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
import com.zenvitec.un.text.model.UnitBorderStyle;

import java.util.Arrays;

/**
 * TextUnitの枠線スタイルを変更するためのダイアログです.
 *
 * ユーザーが選択した枠線スタイルは {@link #getUnitBorderStyle()} で取得します。
 */
public class TextUnitBorderStyle extends UiDialog
	implements AdapterView.OnItemClickListener
{
    /**
     * UnitBorderStyle
     */
    private UnitBorderStyle	unitBorderStyle;
    /**
     * UnitBorderStyleが選択された状態を描画時に反映させておくため、
     * 選択した行のインデックスを保持しておく
     */
    private int				selIdx;
    
    /**
     * Constructor.
     */
    public TextUnitBorderStyle()
	{
	}

    /**
     * Constructor with unit border style.
     * @param unitBorderStyle UnitBorderStyle
     */
    public TextUnitBorderStyle(UnitBorderStyle unitBorderStyle)
	{
    	this.unitBorderStyle = unitBorderStyle;
	}

    /**
     * Dialog表示処理
     *
     * @param savedInstanceState
     *
     * @return dialog
     */
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        if (savedInstanceState != null) {
            // The saved string replaces the constructor argument, which the no-argument
            // constructor used on recreation never sets.
            restoreInstanceState(savedInstanceState);
        }

        mViewId = R.layout.dialog_textunit_unitborderstyle;
        mTitleId = R.string.TextUnitStyle_BorderLine;

        Dialog dialog = super.onCreateDialog(savedInstanceState);
		ListView listView = (ListView)dialog.findViewById(R.id.list);
		ListAdapter adapter = new ListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return dialog;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The style is stored as a string through DataUtil, and restoreInstanceState parses it
        // back with the matching DataUtil call.
        outState.putString("TextUnitBorderStyleDialogParams", DataUtil.createTextUnitBorderStyleString(unitBorderStyle));
    }

    private void restoreInstanceState(Bundle inState) {
    	unitBorderStyle = DataUtil.createBorderStyleFromString(inState.getString("TextUnitBorderStyleDialogParams"));
    }

	/**
	 * Dialog開始処理
	 */
	@Override
	public void onStart() {
		ListView listView = (ListView)getDialog().findViewById(R.id.list);
		// Arrays.binarySearch compares enum constants by declaration order, so ITEMS must stay
		// sorted that way; a style not in ITEMS gives a negative index. The resulting selIdx also
		// decides which row getView marks.
		selIdx =  ((ListAdapter)listView.getAdapter()).getPosition(unitBorderStyle);
		listView.setSelection(selIdx);
		super.onStart();
	}

	/**
	 * UnitBorderStyle選択の表示反映
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		unitBorderStyle = (UnitBorderStyle)parent.getItemAtPosition(position);
		// The previous row is unmarked only if it is on screen, and its child index is its
		// position minus the first visible position. For example, selIdx 5 with row 3 first
		// visible gives child 2; off-screen rows pick up the new selIdx when getView rebinds them.
		int childIdx = selIdx - parent.getFirstVisiblePosition();
		if(childIdx >= 0 && childIdx < parent.getChildCount()) {
			parent.getChildAt(childIdx).findViewById(R.id.check_area).setActivated(false);
		}
		view.findViewById(R.id.check_area).setActivated(true);
		// selIdx is updated last so that the old index is still available for unmarking above.
		selIdx = position;
	}
    
    /**
     * UnitBorderStyleの取得
     *
     * @return UnitBorderStyle
     */
	public UnitBorderStyle getUnitBorderStyle()
	{
		return unitBorderStyle;
	}
    
    /**
     * リストデータ
     */
	private class ListAdapter
		extends BaseAdapter
	{
        /**
         * 表示する枠線スタイル
         * (binarySearchで検索するため、列挙の順に並べる)
         */
		private UnitBorderStyle ITEMS[] = new UnitBorderStyle[]{
				UnitBorderStyle.None,
				UnitBorderStyle.Style1,
				UnitBorderStyle.Style2,
				UnitBorderStyle.Style3,
				UnitBorderStyle.Style4,
				UnitBorderStyle.Style5,
				UnitBorderStyle.Style6,
				UnitBorderStyle.Style7
			};
		
		/**
		 * コンテキスト
		 */
		private Context context;

		/**
		 * Constructor with context
		 *
		 * @param context コンテキスト
		 */
		public ListAdapter(final Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return ITEMS.length;
		}

		@Override
		public Object getItem(int position)
		{
			return ITEMS[position];
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id because the item list is fixed.
			return position;
		}

        public int getPosition(UnitBorderStyle item)
        {
            return Arrays.binarySearch(ITEMS, item);
        }

        /**
		 * 各項目表示処理
		 *
		 * @param position　項目の番号
		 * @param convertView 表示対象となるUIコンポーネント
		 * @param parent UIコンポーネントの親
		 *
		 * @return view　UIコンポーネント
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;

			// 新しい View を作成
			if (convertView != null) {
				view = convertView;
			} else {
				// A row is inflated only when no recycled view is supplied. Recycled rows are
				// fully rebound below, including the check mark.
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_textunit_unitborderstyle, parent, false);
			}

			// UI部品に値をセット
			UnitBorderStyle unitBorderStyle = (UnitBorderStyle)getItem(position);

			// Noneの場合、サンプル表示がないため、代わりにテキストを表示
			View view_for_none = view.findViewById(R.id.textview_for_none);
			// INVISIBLE rather than GONE keeps the label's space, so every row keeps the same
			// layout whether or not the label shows.
			view_for_none.setVisibility(UnitBorderStyle.None == unitBorderStyle ? View.VISIBLE : View.INVISIBLE);
            
            TextUnitBorderStyleSampleView sampleview =
				  (TextUnitBorderStyleSampleView)view.findViewById(R.id.sampleview);
            sampleview.setUnitBorderStyle((UnitBorderStyle)getItem(position));
            
            View check_view = view.findViewById(R.id.check_area);
            // Rebinding the mark from selIdx stops recycled rows from carrying a stale check mark
            // from another position.
            check_view.setActivated(position == TextUnitBorderStyle.this.selIdx);

            return view;
		}
	}
}
