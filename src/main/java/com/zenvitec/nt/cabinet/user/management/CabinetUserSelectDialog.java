/*
 * Runs a modal picker in which the user filters a group's members by nickname, ticks users, and on
 * Done hands the ticked user maps to afterAction. onCreateDialog wires the views and calls
 * changeSelectGroup for the current group. If that group has no cached user list, getUserList
 * first refreshes the user cache and then fetches the group's users into the group map; after the
 * first such fetch, getGroupList appends the server's group names to groupDicList. Typing restarts
 * a 300 ms timer that re-filters the adapter on the UI thread. m_selectedItemDicList holds the
 * selection and drives the check boxes, the Done button and the two select-all buttons.
 */
package com.zenvitec.nt.cabinet.user.management;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetAllGroupsParam;
import com.zenvitec.cs.dc.params.CsGetAllUsersParam;
import com.zenvitec.cs.dc.response.CsGetAllGroupsResponse;
import com.zenvitec.cs.dc.response.CsGetAllUsersResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CabinetUserSelectDialog extends UiDialog {
	UiEditText m_searchTextField;
	UiButton   m_groupSelectBtn;
	View	   m_doneBtn;
	View 	   m_indicator;
	UiButton   m_selectAllBtn;
	UiButton   m_selectAllClearBtn;
	String m_saveSearchText = null;
	Timer m_searchTextTimer;
	/**
	 * Index into groupDicList; entry 0 is the all-users group that the constructor adds with an
	 * empty path.
	 */
	int m_currentGroupIndex;
	/**
	 * Text that last filled the adapter, compared with new input to choose between narrowing the
	 * visible rows and rebuilding them; reset to "" on a group switch.
	 */
	String m_searchedText;
	/**
	 * Counts outstanding disable requests so the group button comes back only when every pending
	 * fetch has released it.
	 */
	int m_groupSelectBtnDisableCounter;
	
	public ICabinetUserSelectDialogAfterAction afterAction;
	/**
	 * Ids in this list show the selected label, cannot be toggled, and are skipped by select all
	 * and clear all.
	 */
	public ArrayList<String> alreadyAddedUserIdList;
	
	ArrayAdapter<Map<String, Object>> m_listAdapter;
	/**
	 * Selected user maps; contains and remove compare map contents, so any map with the same
	 * userId and nickname counts as selected.
	 */
	ArrayList<Map<String, Object>> m_selectedItemDicList;
	
	/**
	 * Stays false until group names are appended; while false, each successful user fetch requests
	 * the group list.
	 */
	boolean m_groupDicListInitialized;
	/**
	 * Group maps holding a name, a path and, once fetched, the userList; a missing userList means
	 * the group has not been loaded yet.
	 */
	protected ArrayList<Map<String, Object>> groupDicList; 
	
	public final static String DICKEY_USER_NICKNAME = "nickname";
	public final static String DICKEY_USER_USERID = "userId";
	public final static String DICKEY_GROUP_NAME = "group";
	public final static String DICKEY_GROUP_PATH = "path";
	public final static String DICKEY_GROUP_USERLIST = "userList";
	
	class UserListAdapter extends ArrayAdapter<Map<String, Object>> {
		
		private LayoutInflater m_layoutInflater;
		
		public UserListAdapter(Context context)	{
			
			super(context, 0);
			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				// Recycled rows are reused; a fresh row is inflated without a parent.
				convertView = m_layoutInflater.inflate(R.layout.dialog_cabinet_user_select_listitem, null);
			}
			
			final Map<String, Object> itemData = getItem(position);
			
			TextView textView = (TextView)convertView.findViewById(R.id.labelText);
			String labelText = (String)itemData.get(DICKEY_USER_NICKNAME);
			textView.setText(labelText);
			textView.setClickable(false);
			
			final CheckBox btn = (CheckBox)convertView.findViewById(R.id.checkBox);
			// The checked state is recomputed on every bind because a recycled row still shows the
			// previous item's state.
			btn.setChecked(m_selectedItemDicList.contains(itemData));
			// The check box ignores taps, so a tap on the whole row, through selectChange, is the
			// only way to toggle it.
			btn.setClickable(false);
			
			TextView selectedLabel = (TextView)convertView.findViewById(R.id.selectedLabel);

			String userId = (String)itemData.get(DICKEY_USER_USERID);
			// Users already added are drawn grey with a label instead of a check box and cannot be
			// clicked.
			if (alreadyAddedUserIdList != null && alreadyAddedUserIdList.contains(userId)) {
				btn.setVisibility(View.INVISIBLE);
				selectedLabel.setVisibility(View.VISIBLE);
				textView.setTextColor(Color.rgb(153, 156, 160));
				convertView.setClickable(false);
				// The listener is cleared because a recycled view may still carry one from a
				// selectable row.
				convertView.setOnClickListener(null);
			}
			else {
				btn.setVisibility(View.VISIBLE);
				selectedLabel.setVisibility(View.GONE);
				textView.setTextColor(Color.rgb(0, 0, 0));
				convertView.setClickable(true);
				
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectChange(btn, itemData);
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * Toggles membership in the selection list, then refreshes Done visibility and the
		 * select-all buttons to match.
		 */
		void selectChange(CheckBox btn, Map<String, Object> itemData) {
			if (isSelectedUserDic(itemData)) {
				m_selectedItemDicList.remove(itemData);
				btn.setChecked(false);
			} else {
				m_selectedItemDicList.add(itemData);
				btn.setChecked(true);
			}
			updateDoneBtnVisible();
			updateSelectButtonEnable();
		}
	}

	public CabinetUserSelectDialog() {

		super();
		m_saveSearchText = null;
		m_selectedItemDicList = new ArrayList<Map<String, Object>>();
		m_groupDicListInitialized = false;
		groupDicList = new ArrayList<Map<String, Object>>();
		// The list starts with one all-users group whose empty path is later sent as the group
		// filter.
		groupDicList.add(createGroupDic(CmUtils.loadString(R.string.DcUserSelectDlg_Group_AllUser), ""));
		m_currentGroupIndex = 0;
		m_searchedText = "";
	}
	
	protected Dialog createDialog(Bundle savedInstanceState)
	{
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// コンテンツをセット
		setModal(true);
		mViewId = R.layout.dialog_cabinet_user_select;
		mTitleId = R.string.DcUserSelectDlg_Title;

		// ダイアログをセット
		Dialog		dlg = createDialog(savedInstanceState);

		// Views are looked up and wired only on a fresh creation, when no saved state is passed.
		if (savedInstanceState == null)
		{
			// ビューが生成された直後の処理を記述
			// ビューの初期化処理を記述
			dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			m_doneBtn = dlg.findViewById(R.id.dlg_right_button);
			
			// グループ選択ボタン
			m_groupSelectBtn = (UiButton)dlg.findViewById(R.id.groupSelectBtn);
			m_groupSelectBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleGroupSelectButtonTap();
				}
			});
			
			// 検索キーワード
			m_searchTextField = (UiEditText)dlg.findViewById(R.id.searchText);
			// Puts back the text saved in onSaveInstanceState, then clears it so it is applied
			// only once.
			if (m_saveSearchText != null) {
				m_searchTextField.setText(m_saveSearchText);
				m_saveSearchText = null;
			}
			// Each edit restarts the debounce timer instead of filtering immediately.
			m_searchTextField.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					setSerchTimer();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
				}
			});
			
			// ユーザリスト
			ListView	listView = (ListView)dlg.findViewById(R.id.listView);
			
			// The adapter is kept across dialog creations, so the loaded rows survive a rebuilt
			// view.
			if (m_listAdapter == null) {
				// 初回のみ生成する。
				m_listAdapter = new UserListAdapter(getActivity());
			}
			listView.setAdapter(m_listAdapter);
			
			// インジケータ
			m_indicator = dlg.findViewById(R.id.indicator);
			
			// すべて選択ボタン
			m_selectAllBtn = (UiButton)dlg.findViewById(R.id.selectAllBtn);
			m_selectAllBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleSelectAllButtonTap();
				}
			});
			
			// すべて選択解除ボタン
			m_selectAllClearBtn = (UiButton)dlg.findViewById(R.id.selectAllClearBtn);
			m_selectAllClearBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleSelectAllClearButtonTap();
				}
			});
			
			// Shows the current group, starting a cloud fetch the first time a group has no user
			// list.
			this.changeSelectGroup(m_currentGroupIndex);
			
			updateDoneBtnVisible();
		}
		
		return dlg;
	}
	
	// 全バックグランドへの移動時などで呼ばれる。
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// データを保持
		m_saveSearchText = m_searchTextField.getText().toString();

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Built as an anonymous HashMap subclass with an initializer block; equality is still by
	 * content.
	 */
	Map<String, Object> createGroupDic(final String name, final String path) {
		return new HashMap<String, Object>() 
		{
			{
				put(DICKEY_GROUP_NAME, name);
				put(DICKEY_GROUP_PATH, path);
			}
		};
	}
	
	/**
	 * User maps carry only id and nickname; contains and remove on the selection list rely on both
	 * values matching.
	 */
	Map<String, Object> createUserDic(final String userId, final String nickName) {
		return new HashMap<String, Object>() 
		{
			{
				put(DICKEY_USER_USERID, userId);
				put(DICKEY_USER_NICKNAME, nickName);
			}
		};
	}
	
	boolean isSelectedUserDic(Map<String, Object> userDic) {
		return m_selectedItemDicList.contains(userDic);
	}
	
	/**
	 * Collects the ids of the selected maps, skipping maps without an id.
	 */
	List<String> getSelectedUserIds() {
		List<String> selectedUserIds = new ArrayList<String>();
		for (Map<String, Object> map : m_selectedItemDicList) {
			String checkId = (String)map.get(DICKEY_USER_USERID);
			if (checkId != null) {
				selectedUserIds.add(checkId);
			}
		}
		return selectedUserIds;
	}
	
	boolean isSelectedUserDic(List<String> selectedUserIds, Map<String, Object> userDic) {
		String userId = (String)userDic.get(DICKEY_USER_USERID);
		return isSelectedUserId(selectedUserIds, userId);
	}
	
	boolean isSelectedUserId(List<String> selectedUserIds, String userId) {
		// A null id never counts as selected.
		return (userId != null) ? selectedUserIds.contains(userId) : false;
	}
	
	/**
	 * Disabling increments the counter; enabling decrements it and re-enables only at zero,
	 * clamped there. Example: a user fetch and a group fetch give 2; the first to finish leaves 1
	 * and the button stays off; the second brings it to 0 and turns it on.
	 */
	void changeSelectGroupButtonDisable(boolean disable) {
		if (disable) {
			m_groupSelectBtnDisableCounter++;
			m_groupSelectBtn.setEnabled(false);
		}
		else {
			m_groupSelectBtnDisableCounter--;
			if (m_groupSelectBtnDisableCounter <= 0) {
				m_groupSelectBtnDisableCounter = 0;
				m_groupSelectBtn.setEnabled(true);
			}
		}
		
	}
	
	public void changeSelectGroup(int index) {
		
		// Out-of-range indexes are ignored.
		if (index >= 0 && groupDicList.size() > index) {
			// 違うグループに切り替えた時は検索テキストをクリアする
			if (m_currentGroupIndex != index) {
				// Clearing the last text forces a full rebuild rather than narrowing rows left
				// from the previous group.
				m_searchedText = "";
			}
			m_currentGroupIndex = index;
			
			Map<String, Object> groupDic = groupDicList.get(m_currentGroupIndex);
			m_groupSelectBtn.setMainTitle((String)groupDic.get(DICKEY_GROUP_NAME));
			
			// ユーザリストを取得
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> userDicList = (List<Map<String, Object>>)groupDic.get(DICKEY_GROUP_USERLIST);
			if (userDicList == null) {
				// 存在しない場合はCloudService経由で取得
				clearListData();
				// The adapter is emptied first, so both select buttons turn off while the fetch
				// runs.
				updateSelectButtonEnable();
				getUserList(groupDic);
			}
			else {
				updateList();
			}
		}
	}

	// 検索キーワードでのユーザリスト作成
	void updateList() {
		updateUserList(null);
	}

	/**
	 * Cancels any pending debounce so the timer does not repeat a refresh that runs now.
	 */
	void updateUserList(String searchText) {
		// タイマーをキャンセル
		if (m_searchTextTimer != null) {
			m_searchTextTimer.cancel();
			m_searchTextTimer = null;
		}
		
		// ユーザリスト
		updateDispUserDicList(searchText);
	}
	
	@SuppressLint("DefaultLocale")
	void updateDispUserDicList(String searchText) {
		Map<String, Object> groupDic = groupDicList.get(m_currentGroupIndex);
		if (groupDic != null) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> userDicList = (List<Map<String, Object>>)groupDic.get(DICKEY_GROUP_USERLIST);
			// Until the group's users are loaded nothing is listed, but the select buttons are
			// still re-evaluated.
			if (userDicList != null) {
				// 入力があった場合のみ表示を更新。　全選択する等はリストを更新しない
				if (searchText == null) {
					// A null argument means the current contents of the search box are used.
					searchText = m_searchTextField.getText().toString();
				}
				if (searchText != null && searchText.length() != 0) {
					// 入力がある場合
					if (m_searchedText == null || !searchText.equalsIgnoreCase(m_searchedText)) {
						// 前回の入力と一致しない場合のみ更新
						if (m_searchedText != null && m_searchedText.length() > 0 && searchText.toLowerCase().indexOf(m_searchedText.toLowerCase()) >= 0) {
							// 地道に表示を削除してみる
							if (m_listAdapter.getCount() > 0) {
								// Walks backwards so each removal does not shift rows not yet
								// checked.
								for (int index = m_listAdapter.getCount() - 1; index >= 0; index --) {
									String nickName = (String)m_listAdapter.getItem(index).get(DICKEY_USER_NICKNAME);
									if (nickName == null || nickName.toLowerCase().indexOf(searchText.toLowerCase()) < 0) {
										removeListData(index);
									}
								}
							}
						}
						else {
							// The rebuild adds only users whose nickname contains the text,
							// ignoring case; users with no nickname are left out.
							clearListData();
							for (Map<String, Object> userDic: userDicList) {
								String nickName = (String)userDic.get(DICKEY_USER_NICKNAME);
								if (nickName != null && nickName.toLowerCase().indexOf(searchText.toLowerCase()) >= 0) {
									addListData(userDic);
								}
							}
						}
					}
				}
				else {
					// 入力がない場合
					clearListData();
					for (Map<String, Object> userDic: userDicList) {
						addListData(userDic);
					}
				}
				m_searchedText = searchText;
			}
		}
		// Always re-evaluated against whatever rows are now visible.
		updateSelectButtonEnable();
	}
	
	void clearListData() {
		m_listAdapter.clear();
	}
	
	void removeListData(int index) {
		m_listAdapter.remove(m_listAdapter.getItem(index));
	}
	
	void addListData(Map<String, Object> dic) {
		m_listAdapter.add(dic);
	}

	/**
	 * Debounces typing: each change cancels the previous timer, and filtering runs 300 ms after
	 * the last change.
	 */
	void setSerchTimer() {
		// タイマーがある場合はキャンセル
		if (m_searchTextTimer != null) {
			m_searchTextTimer.cancel();
			m_searchTextTimer = null;
		}
		// タイマー作成
		m_searchTextTimer = new Timer();
		m_searchTextTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// タイマー終了
				if (m_searchTextTimer != null) {
					m_searchTextTimer.cancel();
					m_searchTextTimer = null;
				}
				// UIスレッドでリストを更新
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					public void run() {
						updateList();
					}
				});									
			}
		}, 300);
	}
	
	void updateDoneBtnVisible() {
		// The Done button is hidden (keeping its space) while nothing is selected.
		m_doneBtn.setVisibility(m_selectedItemDicList.size() == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	void handleGroupSelectButtonTap() {
		
		//＜グループ選択ダイアログ表示＞
		CabinetGroupSelectDialog dlg = new CabinetGroupSelectDialog();
		dlg.userSelectDlg = this;
		dlg.show(getFragmentManager(), "CabinetGroupSlectDialog");
	}
	
	/**
	 * Select all turns on when any visible, not-yet-added row is unselected, clear all when any is
	 * selected; the loop stops once both are on. Example: rows A selected and B unselected enable
	 * both buttons; if every row is already added, both stay off.
	 */
	void updateSelectButtonEnable() {
		boolean selectAllBtnEnable = false;
		boolean selectAllClearBtnEnable = false;
		
		List<String> selectedUserIds = getSelectedUserIds();
		for (int index = 0; index < m_listAdapter.getCount(); index ++) {
			String userId = (String)m_listAdapter.getItem(index).get(DICKEY_USER_USERID);
			if (alreadyAddedUserIdList == null || !alreadyAddedUserIdList.contains(userId)) {
				if (isSelectedUserId(selectedUserIds, userId)) {
					selectAllClearBtnEnable = true;
				}
				else {
					selectAllBtnEnable = true;
				}
				if (selectAllClearBtnEnable && selectAllBtnEnable) {
					// 双方Enableの場合はループを抜ける
					break;
				}
			}
		}
		
		m_selectAllBtn.setEnabled(selectAllBtnEnable);
		m_selectAllClearBtn.setEnabled(selectAllClearBtnEnable);
	}
	
	void handleSelectAllButtonTap() {
		selectAllButtonTapInner(true);
	}

	void handleSelectAllClearButtonTap() {
		selectAllButtonTapInner(false);
	}

	/**
	 * Adds or removes every visible, not-yet-added row. The local id list is updated alongside, so
	 * a repeated id in the adapter is not added twice.
	 */
	void selectAllButtonTapInner(boolean bSelect) {
		
		boolean bRefresh = false;
		List<String> selectedUserIds = getSelectedUserIds();
		for (int index = 0; index < m_listAdapter.getCount(); index ++) {
			
			Map<String, Object> userDic = m_listAdapter.getItem(index);
			String userId = (String)userDic.get(DICKEY_USER_USERID);
			if (alreadyAddedUserIdList == null || !alreadyAddedUserIdList.contains(userId)) {
				if (bSelect) {
					if (!isSelectedUserId(selectedUserIds, userId)) {
						m_selectedItemDicList.add(userDic);
						selectedUserIds.add(userId);
						bRefresh = true;
					}
				}
				else {
					if (isSelectedUserId(selectedUserIds, userId)) {
						m_selectedItemDicList.remove(userDic);
						selectedUserIds.remove(userId);
						bRefresh = true;
					}
				}
			}
		}
		// 反映
		if (bRefresh) {
			// Rows are redrawn only when the selection changed.
			m_listAdapter.notifyDataSetChanged();
		}
		updateDoneBtnVisible();
		updateSelectButtonEnable();
	}
	
	@Override
	public void onDone(View v) {
		
		// The dialog closes before the callback, which receives the selection list field itself.
		dismiss();

		if(afterAction != null) {
			afterAction.action(m_selectedItemDicList);
		}
	}
	
	/**
	 * Two chained requests: a user cache refresh, then, if it returns errorCode 0, a fetch of the
	 * users in this group's path. The indicator stays visible and the group button stays disabled
	 * until either branch finishes.
	 */
	void getUserList(final Map<String, Object> groupDic) {
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
		m_indicator.setVisibility(View.VISIBLE);
		changeSelectGroupButtonDisable(true);
		
		// キャッシュ更新のコールバック
		ICsCloudServiceExecutorCallBack callback = new ICsCloudServiceExecutorCallBack() {
			
			@Override
			public void callBack(final CsResponseBaseAbstract resultBase) {
				// A null or failed cache refresh skips the user fetch and only restores the
				// indicator and the group button.
				if (resultBase != null && resultBase.errorCode == 0) {
					// UserList取得処理のコールバック
					ICsCloudServiceExecutorCallBack callbackForGetAllUsers = new ICsCloudServiceExecutorCallBack() {
						
						@Override
						public void callBack(CsResponseBaseAbstract resultBase) {
							final CsGetAllUsersResponse infoResults = (CsGetAllUsersResponse)resultBase;
							
							// UIスレッドへ
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								
								@Override
								public void run() {
									
									ArrayList<Map<String, Object>> userDicList = new ArrayList<Map<String, Object>>();
									if (infoResults != null && infoResults.users != null) {
										for (Map<String, Object> userDic: infoResults.users) {
											// Entries without a uuid or name are dropped; uuid
											// becomes the userId.
											String uuid = (String)userDic.get("uuid");
											String nickName = (String)userDic.get("name");
											if (uuid != null && nickName != null) {
												userDicList.add(createUserDic(uuid, nickName));
											}
										}
									}
									
									// Cached in the group map so switching back to this group
									// skips the fetch; an empty or failed response caches an empty
									// list.
									groupDic.put(DICKEY_GROUP_USERLIST, userDicList);
									
									// インジケータオフ
									CabinetUserSelectDialog.this.m_indicator.setVisibility(View.GONE);
									
									changeSelectGroupButtonDisable(false);
									
									// リスト作成時に、カレントの表示を更新
									updateList();
									
									// GroupListをまだ取得していない場合は取得する
									if (!m_groupDicListInitialized) {
										getGroupList();
									}
								}
							});
						}
					};
					
					CsGetAllUsersParam param = new CsGetAllUsersParam();
					param.group = (String) groupDic.get(DICKEY_GROUP_PATH);
					// This request asks for no user interaction on warnings, while the cache
					// refresh below uses the mode that may prompt.
					CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
					CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeGetAllUsersWithParams", param, userInteractionMode, callbackForGetAllUsers);
					loader.forceLoad();
				}
				else {
					// UIスレッドへ
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							// インジケータオフ
							CabinetUserSelectDialog.this.m_indicator.setVisibility(View.GONE);
							changeSelectGroupButtonDisable(false);
						}
					});
				}
			}
		};

		// キャッシュの更新
		CabinetUserManager manager = new CabinetUserManager();
		manager.UpdateUserInfoCacheAsync(callback, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, activity);
	}
	
	/**
	 * Fetches the group names once and appends one group per name, keeping the all-users entry at
	 * index 0; the group button is disabled until the response is handled.
	 */
	void getGroupList() {
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		
		changeSelectGroupButtonDisable(true);
		
		// GroupList取得処理のコールバック
		ICsCloudServiceExecutorCallBack callbackForGetAllGroups = new ICsCloudServiceExecutorCallBack() {
			
			@Override
			public void callBack(CsResponseBaseAbstract resultBase) {
				final CsGetAllGroupsResponse infoResults = (CsGetAllGroupsResponse)resultBase;
				
				// UIスレッドへ
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if (infoResults != null && infoResults.groups != null) {
							for (Map<String, Object> groupDic: infoResults.groups) {
								String groupName = (String)groupDic.get("name");
								if (groupName != null) {
									// The group name serves as both the button label and the path
									// sent with the user fetch.
									groupDicList.add(createGroupDic(groupName, groupName));
								}
							}
						}
						// Set even when the response is null or empty, so the groups are not
						// requested again.
						m_groupDicListInitialized = true;
						changeSelectGroupButtonDisable(false);
					}
				});
			}
		};
		
		CsGetAllGroupsParam param = new CsGetAllGroupsParam();
		CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode = CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING;
		CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(activity, "executeGetAllGroupsWithParams", param, userInteractionMode, callbackForGetAllGroups);
		loader.forceLoad();
	}
}
