/*
 * Adapts UserManagementItem rows to a list, inflating each row view once and caching its views and
 * listeners in a ViewHolder. The listeners read whichever item is bound at click time. For each
 * type, bindView chooses which controls show: a checkbox for addresses outside filtering, a button
 * for titles, an arrow for groups. User actions go back through IUserManagementItemCallBack, which
 * edits the dialog's address field and rebuilds this adapter. The filtering flag must be set
 * before rows bind, because it changes both checkbox visibility and what an address tap does.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;

@SuppressLint("ValidFragment")
public class UserManagementListAdapter extends ArrayAdapter<UserManagementItem>{

	private IUserManagementItemCallBack _callback;
	private LayoutInflater _layoutInflater;
	private boolean _isFiltering;

	/**
	 * When src is given, its items are added in order as the same objects, so a recreated dialog
	 * keeps its rows and their check state without reading history again.
	 */
	public UserManagementListAdapter( Context context, IUserManagementItemCallBack callback, UserManagementListAdapter src ) {
		super( context, 0 );
		_callback = callback;
		_isFiltering = false;
		// Cache the LayoutInflate to avoid asking for a new one each time.
		_layoutInflater = (LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		if( src != null ) {
			int pos;
			for( pos = 0; pos < src.getCount(); pos++ ) {
				add( src.getItem( pos ) );
			}
		}
	}

	// フィルター機能を使っているかを知らせる
	public void setFilteing( boolean flg ) {
		// Listeners read this at click time, so a change also affects rows already on screen.
		_isFiltering = flg;
	}
	
	public View getView( int position, View convertView, ViewGroup parent ) {
		UserManagementItem item = getItem( position );
		ViewHolder holder;
						
		// Rows are recycled: a view is inflated only when none is passed in, and its holder is
		// stored as the tag so later binds reuse the same views and listeners.
		if( convertView == null ) {
			convertView = _layoutInflater.inflate( R.layout.dialog_usermanagement_listitem, null );
			holder = new ViewHolder( convertView );
			convertView.setTag( holder );
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.bindView( item );
		
		return convertView;
	}
	
	private class ViewHolder {
		private TextView  	_text;
		private CheckBox	_checkBox;
		private UiButton  	_btn;
		private ImageView	_image;
		
		public ViewHolder( View convertView ) {
			// 表示する名前
			_text = (TextView)convertView.findViewById( R.id.nameText );
			// 選択用のチェックボックス
			_checkBox = (CheckBox)convertView.findViewById( R.id.checkBox );
			_checkBox.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					// The new state is stored in the bound item so the row shows it again when it
					// is rebound.
					_item._isChecked = _checkBox.isChecked();
					if( _checkBox.isChecked() ) {
						_callback.OnManagementItemAddItemNotFiltering( _text.getText().toString() );
					} else {
						_callback.OnManagementItemRemoveItemNotFiltering( _text.getText().toString() );
					}
				}
			});
			// タイトル用のボタン(履歴の一括削除など)
			_btn = (UiButton)convertView.findViewById( R.id.button );
			// グループを開いた時の矢印
			_image = (ImageView)convertView.findViewById( R.id.image );
			// グループを開けるメニュー
			_openGroupListener = new View.OnClickListener() {
				public void onClick( View v ) {
					// Uses the item bound at click time, so one listener serves every item this
					// row shows over time.
					_callback.OnManagementItemOpenGroup( _item._groupIndex );
				}
			};
			_addressClickListener = new View.OnClickListener() {
				public void onClick( View v ) {
					// While filtering, a tap replaces the typed token. Otherwise it toggles the
					// address, choosing the callback from the box's state before the flip and then
					// flipping the box and the item.
					if( _isFiltering ) {
						// フィルター中は入力中のアドレスを置き換える
						_callback.OnManagementItemAddItem( _text.getText().toString() );
					} else {
						// チェック状態を切り替える
						if( _checkBox.isChecked() ) {
							_callback.OnManagementItemRemoveItemNotFiltering( _text.getText().toString() );
						} else {
							_callback.OnManagementItemAddItemNotFiltering( _text.getText().toString() );
						}
						_checkBox.setChecked( !_checkBox.isChecked() );
						_item._isChecked = _checkBox.isChecked();
					}
				}
			};
			_deleteHistory = new View.OnClickListener() {
				public void onClick( View v ) {
					DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dlg, int which ) {
							_callback.OnManagementItemRemoveAll();
						}
					};
					// History is cleared only after the user confirms in the yes/no dialog.
					CmUtils.yesNoDialog(
						R.string.UserManagement_Msg_Delete_History,
						R.string.UserManagement_Delete_History_Title,
						yesListener, false );
				}
			};
			_insertAllUsers = new View.OnClickListener() {
				public void onClick( View v ) {
					_callback.OnManagementItemAddAll();
				}
			};
			final HorizontalScrollView scrollView = (HorizontalScrollView)convertView.findViewById( R.id.scrollView );
			ViewTreeObserver vto = convertView.getViewTreeObserver();
			// After each layout pass, a name text narrower than the scroll view is widened to the
			// scroll view's width; wider text keeps its own width.
			vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int scrollViewWidth = scrollView.getWidth();
					int textWidth = _text.getWidth();
					if( textWidth < scrollViewWidth ) {
						_text.setWidth( scrollViewWidth );
					}
				}
			});
		}

		public void bindView( UserManagementItem item ) {
			_item = item;
			_text.setTypeface( item._type == UserManagementItem.Type.TITLE ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );
			
			// Non-address rows and all rows during filtering lose the checkbox. An already-added
			// address hides it with INVISIBLE, so it keeps its space, and it is unchecked.
			if( item._type != UserManagementItem.Type.ADDRESS || _isFiltering ) {
				_checkBox.setVisibility( View.GONE );
			} else {
				if( item._isAlreadyAdded ) {
					_checkBox.setChecked( false );
					_checkBox.setVisibility( View.INVISIBLE );
				} else {
					_checkBox.setVisibility( View.VISIBLE );
					_checkBox.setChecked( item._isChecked );
				}
			}
			// Already-added rows are disabled and prefixed with a label, and no click listener is
			// assigned to their text here.
			if( _item._isAlreadyAdded ) {
				_text.setEnabled( false );
				String drawname = CmUtils.loadString( R.string.UserManagement_Already_Title );
				_text.setText( drawname + item._name );
			} else {
				_text.setEnabled( true );
				_text.setText( item._name );
				// The text listener depends on the type: addresses toggle or replace, groups open,
				// and titles get none.
				switch( item._type ) {
					case ADDRESS:
					_text.setOnClickListener( _addressClickListener );
					break;
					
					case GROUP:
					_text.setOnClickListener( _openGroupListener );
					break;
					
					default:
					_text.setOnClickListener( null );
					break;
				}
			}
			
			if( item._type == UserManagementItem.Type.TITLE ) {
				_btn.setVisibility( View.VISIBLE );
				// A MANAGER title gets the delete-history button; any other title gets the
				// insert-all button.
				if( item._titleType == UserManagementItem.TitleType.MANAGER ) {
					_btn.setMainTitle( CmUtils.loadString( R.string.UserManagement_Delete_History_Title ) );
					_btn.setOnClickListener( _deleteHistory );
				} else {
					_btn.setMainTitle( CmUtils.loadString( R.string.UserManagement_Insert_AllUser_Title ) );
					_btn.setOnClickListener( _insertAllUsers );
				}
			} else {
				// The title is cleared as well, so a recycled row keeps no stale label.
				_btn.setMainTitle( "" );
				_btn.setVisibility( View.GONE );
			}
			if( item._type == UserManagementItem.Type.GROUP ) {
				_image.setVisibility( View.VISIBLE );
				// Both the arrow and the group name open the group.
				_image.setOnClickListener( _openGroupListener );
			} else {
				_image.setVisibility( View.GONE );
				_image.setOnClickListener( null );
			}
	    }
		
		private View.OnClickListener _openGroupListener;
		private View.OnClickListener _addressClickListener;
		private View.OnClickListener _deleteHistory;
		private View.OnClickListener _insertAllUsers;
		
		// これ自身が表示するもの
		private UserManagementItem _item;
	}
}
