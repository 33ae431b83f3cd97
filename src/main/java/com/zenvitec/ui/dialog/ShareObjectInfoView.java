/*
 * Shows who acted on the selected objects and when, as a dialog listing name and time pairs.
 * showSelectObjectInfo collects author infos from the selected units, looks up each nickname in
 * the document's share settings, and gathers the keys with no local name so the server is asked
 * for each once. The entries are sorted by time then key; in the server callback a new dialog is
 * filled through addInfo, dropping repeated key and time pairs and entries whose name is still
 * unknown, and then shown. BookAdapter reads the parallel names and times lists for the list view.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.task.INsGetNickNamesMapFromServerAfterAction;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtUnitController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShareObjectInfoView extends UiDialog {	
	ListView	listView;
	Dialog 		_dlg;
	/**
	 * Static, yet replaced with a new adapter on every dialog creation; as an inner class it reads
	 * the names and times of whichever instance created it.
	 */
	static BookAdapter	adapter;
	
	/**
	 * names and times are parallel lists: addInfo appends to both, so position pos in one matches
	 * pos in the other.
	 */
	List<String> names = new ArrayList<String>();
	List<String> times = new ArrayList<String>();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId		= R.layout.dialog_shareobjectinfoview;
		mTitleId	= R.string.CONTEXT_SHARE_OBJECT_INFO_VIEW;
		mDone   	= false;
		mClose		= true;
		mCancel 	= false;		
		
		_dlg =  super.onCreateDialog(savedInstanceState);
		
		ShareObjectInfoView.adapter = new BookAdapter();
		listView = (ListView) _dlg.findViewById(R.id.dlg_shareobjectinfo_list_view);
		if( listView != null ) {
			listView.setAdapter(adapter);
		}

		restoreInstanceStateIfAvailable(_dlg);
		
		return _dlg;
	}	
	
	@Override
	public void	onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	protected void addInfo(String name,String time){
		names.add(name);
		times.add(time);
	}
	
	/**
	 * Zero-padded fields from year down to minute make these strings sort in time order as plain
	 * text, which PartsComparator relies on.
	 */
	static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";
	private static String convertDate2String(Date date) {
		// A new formatter per call, using the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		return sdf.format(date);
	}
	
	private class BookAdapter extends BaseAdapter {
		public int getCount() {
			return names.size();
		}
		
		public Object getItem(int pos) {
			return names.get(pos);
		}
		
		public long getItemId(int pos) {
			return pos;
		}
		
		/**
		 * Fills each row with the name and time at pos, reusing the row view the list passes in
		 * when there is one.
		 */
		public View getView(int pos, View view, ViewGroup parent) {
			View currentView;
			if( view == null ) {
				currentView = _dlg.getLayoutInflater().inflate(R.layout.listviewitem_shareobjectitem,null);
			}else{
				currentView = view;
			}

			TextView text1 = (TextView)currentView.findViewById(R.id.lvitem_textView1);
			TextView text2 = (TextView)currentView.findViewById(R.id.lvitem_textView2);
			text1.setText(names.get(pos));
			text2.setText(times.get(pos));

			return currentView;
		}
	}

    private static class PartsComparator implements Comparator<Parts> {
		
		@Override
		public int compare(Parts lhs, Parts rhs) {
			// Orders by the formatted time text, then by user key, so entries with the same key
			// and minute end up adjacent for the de-duplication in the server callback.
			int result = lhs._time.compareTo(rhs._time);
			if( result == 0 ) {
				result = lhs._key.compareTo(rhs._key);
			}
			return result;
		}
    }
	
	private static class Parts {
		String _key;
		String _name;
		String _time;
		public Parts(String _key, String _name, String _time) {
			super();
			this._key = _key;
			this._name = _name;
			this._time = _time;
		}
	}
	public static void showSelectObjectInfo(final Activity editor,NtUnitController rootunit,NtDocument document) {
	  	
	  	List<NtAuthorInfo> authorInfos = new ArrayList<NtAuthorInfo>();
        rootunit.collectSelectedAuthorInfos(authorInfos);
        NsCollaboSettings collaboSettings = (NsCollaboSettings) document.getDocumentSettingsForType("MMJNsShareSettings");
        Map<?,?> nickNameMap = collaboSettings.getNickNamesMap();
      	final List<Parts> array = new ArrayList<Parts>();
      	final List<String> nickNamesMapKeyArray = new ArrayList<String>();

        for(NtAuthorInfo authorInfo : authorInfos){

        	// The key combines user and room IDs, the same form used by the nickname map and the
        	// server lookup.
        	String key = NsCollaboSettings.makeNickNamesMapKeyForUserID(authorInfo.getUserId(), authorInfo.getRoomId());
        	String name = (String) nickNameMap.get(key);
        	Date date = authorInfo.getActionTime();
        	
        	String datetext = convertDate2String(date);
        	// Keys with no local nickname are queued once each for the server request; the entry
        	// keeps a null name for the server result to fill later.
        	if( name == null && nickNamesMapKeyArray.contains(key) == false ) {
        		nickNamesMapKeyArray.add(key);
        	}
        	array.add(new Parts(key,name,datetext));
        }
        
        Collections.sort(array, new PartsComparator());
        
        NsCollaboCommand.getNickNamesMapFromServer(nickNamesMapKeyArray,new INsGetNickNamesMapFromServerAfterAction(){
			@Override
			public void action(Map<String, String> nickNamesMapFromServer) {
				ShareObjectInfoView dlg = new ShareObjectInfoView();
		        String key = null;
		        String time = null;
				for( Parts parts : array ) {
					// Skips an entry only when both key and time equal the previous one; after
					// sorting, two actions by one user within the same minute therefore show as
					// one row.
					if( time != null  && time.equals(parts._time) && key != null && key.equals(parts._key) ) {
						continue;
					}
					key = parts._key;
					time = parts._time;
			        String name = parts._name;
			        if( name == null ) {
			        	name = nickNamesMapFromServer.get(key);
			        }
			        // Entries whose name is found neither locally nor in the server result are
			        // left out.
			        if( name != null ) {
			        	dlg.addInfo(name, time);
			        }
				}
				// Shown from the callback with whatever entries the lookups produced, possibly
				// none.
				dlg.show(editor.getFragmentManager(), "ShareObjectInfoView");
			}
        });
         
        
	}
}
