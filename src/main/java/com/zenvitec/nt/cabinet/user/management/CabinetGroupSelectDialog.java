/*
 * Shows the groups of the user select dialog held in userSelectDlg as a searchable list and hands
 * a tapped group back to it. onCreateDialog builds the view from the user dialog's layout, hides
 * its user-selection controls and fills the list. Text changes go to the parent's search timer,
 * while updateGroupList filters the list against the search text. A row tap goes through
 * handleItemClick, which closes this dialog and calls changeSelectGroup on userSelectDlg.
 * userSelectDlg must be set before creation, because the first fill reads its groupDicList.
 */
package com.zenvitec.nt.cabinet.user.management;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;

import java.util.Map;

public class CabinetGroupSelectDialog extends CabinetUserSelectDialog {

	// The user select dialog whose group list is shown and updated.
	protected CabinetUserSelectDialog	userSelectDlg;
	
	// Constructor for CabinetGroupSelectDialog
	public
	CabinetGroupSelectDialog() {
		// Enter initial values on instance fields
		mBack	 = true;
		mCancel  = false;
		mDone	 = false;
	}
	
	// Override for onCreateDialog
	@Override
	public
	Dialog onCreateDialog (
			Bundle		savedInstanceState ) {
		setModal( true );
		mViewId = R.layout.dialog_cabinet_user_select;
		mTitleId = R.string.DcGroupSelectDlg_Title;
		Dialog dlg = createDialog(savedInstanceState);
		// Views are looked up and wired only on a fresh creation. A dialog restored from saved
		// state skips this whole block, including the first list fill.
		if ( savedInstanceState == null ) {
			// set initialize values
			dlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
			// The group-select button and its label are part of the shared layout and are hidden
			// here, since this dialog lists the groups itself.
			m_groupSelectBtn = ( UiButton )dlg.findViewById( R.id.groupSelectBtn );
			m_groupSelectBtn.setVisibility( View.GONE );
			View groupSelectLabel = dlg.findViewById( R.id.groupSelectLabel );
			groupSelectLabel.setVisibility( View.GONE );
			m_searchTextField = ( UiEditText )dlg.findViewById( R.id.searchText );
			// A kept search text is put back once and then cleared, so it is not applied again on
			// a later creation.
			if ( m_saveSearchText != null ) {
				m_searchTextField.setText( m_saveSearchText );
				m_saveSearchText = null;
			}
			m_searchTextField.addTextChangedListener( new TextWatcher() {	
				@Override
				public
				void afterTextChanged (
						Editable			s ) {
				}
				
				@Override
				public
				void beforeTextChanged (
						CharSequence		s,
						int					start,
						int					count,
						int					after ) {
				}
				
				@Override
				public
				void onTextChanged (
						CharSequence		s,
						int					start,
						int					before,
						int					count ) {
					// Each text change only calls the parent's setSerchTimer instead of filtering
					// right away.
					setSerchTimer();	
				}
			} );
			ListView listView = ( ListView )dlg.findViewById( R.id.listView );
			// The adapter is created only when the field is still null, so an existing adapter and
			// its rows are reused.
			if ( m_listAdapter == null )
				m_listAdapter = new GroupListAdapter( getActivity() );
			listView.setAdapter( m_listAdapter );
			m_indicator = dlg.findViewById( R.id.indicator );
			View selectBtnLayout = dlg.findViewById( R.id.selectBtnLayout );
			selectBtnLayout.setVisibility( View.GONE );
			// The first fill uses whatever text is now in the search field, including a restored
			// one.
			updateList();
		}
		return ( dlg );
	}
	
	// Override for updateList of CabinetUserSelectDialog
	@Override
	void updateList() {
		// Passing null makes the filter read the current text of the search field.
		updateGroupList( null );
	}
	
	// Updates the Group list.
	/**
	 * @param	searchText     検索するテキスト
	 */
	void updateGroupList(
			String		searchText ) {
		// Any pending search timer is cancelled before the update, so a queued search does not
		// repeat this one.
		if ( m_searchTextTimer != null ) {
			m_searchTextTimer.cancel();
			m_searchTextTimer = null;
		}
		updateDispGroupDicList( searchText );
	}
	
	// Updates the DispGroupDicList.
	// If searchText is null, the text in the search field is used.
	/**
	 * @param	searchText     検索するテキスト
	 */
	@SuppressLint ( "DefaultLocale" )
	void updateDispGroupDicList(
			String		searchText ) {
		Map<String, Object> groupDic;
		if ( searchText == null )
			searchText = m_searchTextField.getText().toString();
		// An empty search shows every group of userSelectDlg.groupDicList, in list order.
		if ( ( searchText == null ) || ( searchText.length() == 0 ) ) {
			clearListData();
			for ( Map<String, Object> elementDic : userSelectDlg.groupDicList ) {
				addListData( elementDic );
			}
		} else {
			// A search equal to the last one, ignoring case, leaves the list as it is.
			if ( ( m_searchedText == null ) || ( !searchText.equalsIgnoreCase( m_searchedText ) ) ) {
				// The list is rebuilt from all groups unless the new text contains the previous
				// one. For example, after "ab", typing "a" gives "a".indexOf("ab") = -1 and forces
				// a rebuild, while "abc" only narrows the current list.
				if ( ( m_searchedText == null ) || ( m_searchedText.length() <= 0 ) || ( searchText.toLowerCase().indexOf( m_searchedText.toLowerCase() ) < 0 ) ) {
					clearListData();
					for ( Map<String, Object> elementDic : userSelectDlg.groupDicList ) {
						String groupName = ( String )elementDic.get( "group" );
						// Matching is a case-insensitive substring test on the "group" entry, and
						// entries without a name never match.
						if ( ( groupName != null ) && ( groupName.toLowerCase().indexOf( searchText.toLowerCase() ) >= 0 ) )
							addListData( elementDic );
					}
				} else {
					// The new text narrows the previous search, so filter the current list
					if ( m_listAdapter.getCount() > 0 ) {
						// Walking from the last row keeps the indexes of rows not yet visited
						// valid while removeListData deletes items.
						for ( int index = m_listAdapter.getCount() - 1; index >= 0; index-- ) {
							groupDic = m_listAdapter.getItem( index );
							String groupName = ( String )groupDic.get( "group" );
							if ( ( groupName == null ) || ( groupName.toLowerCase().indexOf( searchText.toLowerCase() ) < 0 ) )
								removeListData( index );
						}
					}
				}
			}
		}
		// The text is recorded even when empty, so the next non-empty search rebuilds from the
		// full list.
		m_searchedText = searchText;
	}
	
	/**
	 * @param	groupDic     グループ辞書
	 */
	void handleItemClick (
			Map<String, Object>		groupDic ) {
		if ( groupDic != null ) {
			// indexOf finds the group in the parent's list by Map equality. A null group or one no
			// longer in that list is ignored.
			int groupIndex = userSelectDlg.groupDicList.indexOf( groupDic );
			if ( groupIndex >= 0 ) {
				// This dialog is dismissed before the parent switches to the chosen group index.
				dismiss();
				userSelectDlg.changeSelectGroup( groupIndex );
			}
		}
	}
	
	class GroupListAdapter extends ArrayAdapter<Map<String, Object>> {
		  private LayoutInflater m_layoutInflater;
		  
		  public GroupListAdapter (
				  Context	context ) {
			  // Resource id 0 is passed because getView inflates its own row layout.
			  super( context, 0 );
			  m_layoutInflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		  }
		  
		  @Override
		  public View getView (
				  int					position,
				  View					convertView,
				  ViewGroup				parent ) {
			  // A recycled row is reused, and a new row is inflated only when none is given.
			  if ( convertView == null )
				  convertView = m_layoutInflater.inflate( R.layout.dialog_cabinet_user_select_listitem, null );
			  final Map<String, Object> groupDic = getItem(position);
			  TextView textView = ( TextView )convertView.findViewById( R.id.labelText );
			  String text = ( String )groupDic.get( "group" );
			  textView.setText( text );
			  // The label stays non-clickable, so taps reach the row's click listener.
			  textView.setClickable( false );
			  CheckBox btn = ( CheckBox )convertView.findViewById( R.id.checkBox );
			  // The checkbox and selected label of the shared row layout are hidden, so a group
			  // row shows only its name.
			  btn.setVisibility( View.GONE );
			  TextView selectedLabel = ( TextView )convertView.findViewById( R.id.selectedLabel );
			  selectedLabel.setVisibility( View.GONE );
			  // The listener is set again on every bind, so a recycled row reports the group it
			  // now shows.
			  convertView.setOnClickListener( new View.OnClickListener() {	
				  @Override
				  public
				  void onClick (
						  View		v ) {
					  handleItemClick( groupDic );
				  }
			  });
			  return ( convertView );
		  }
	}
}
