/*
 * A retained fragment that shows a collaboration panel with two tabs, a member list and a chat
 * list, switched by a radio group. Incoming chat arrives through handleDirections, is stamped with
 * its receive time, appended to NsCollaboManager's chat model array, and then posted to the chat
 * adapter on the UI thread as a map row. Outgoing chat goes from the send button to an input
 * fragment and back through onDoneChatInput, which sends a direction carrying the nickname. Chat
 * rows keep a model index so that saved state can drop the TextModel and getView can reload it
 * later. m_chatHistoryNum counts the oldest models not yet shown, which the history button reveals
 * in pages.
 */
package com.zenvitec.ns.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.INtAppFrame;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.TextUnitView;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.TextModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the radio group's listener, so tab taps arrive in onCheckedChanged; the retained
 * instance keeps the adapters and flags across activity recreation.
 */
public class NsCollaboModeDialog extends NsCollaboModeViewBase implements RadioGroup.OnCheckedChangeListener {

	/** 一度に表示可能なチャットの件数 */
	static final int CHAT_HISTORY_DISP_NUM = 20;
	
	/** モデルプロパティキー チャットの発言者のニックネーム */
	public static final String MMJDF_MODELPROP_CHAT_NICKNAME = "[chat]nickname";
	/** モデルプロパティキー チャットの発言日時 */
	public static final String MMJDF_MODELPROP_CHAT_TIMESTAMP = "[chat]timestamp";
	
	/** チャットハンドラID */
	private static final String MMJNT_CHAT_HANDLER_ID = "TheChat";

	/**
	 * Tag under which the input fragment is added; initializeChatInputView and onCancelChatInput
	 * look it up by this tag.
	 */
	public static final String TAG_COLLABOCHATINPUTVIEW = "CollaboChatInputView";

	/** ListItemType: 情報メッセージ */
	static final Integer ChatListType_INFO				= 1;
	/** ListItemType: チャットメッセージ */
	static final Integer ChatListType_CHAT				= 2;
	/** ListItemType: チャット履歴ボタン */
	static final Integer ChatListType_CHAT_HISTORY_BTN	= 3;

		
	/**
	 * Only one of the two groups is visible at a time; onCheckedChanged sets which one.
	 */
	private LinearLayout m_userListGroup;
	private LinearLayout m_chatListGroup;
	private ListView m_userList;
	private TextView m_userCountLabel;
	private ListView m_chatList;
	private UiButton m_chatSendBtn;

	/** チャット履歴の表示数 */
	int m_chatHistoryNum = 0;
	
	/**
	 * Non-null while the chat input is open, so onBackKeyDown closes the input first;
	 * onCancelChatInput sets it back to null.
	 */
	NsCollaboChatInputFragment m_inputFragment;

	private UiRadioGroup m_radioGroup;
	/**
	 * Holds the last checked tab, starting on chat, and onStart checks it again so the same group
	 * shows after the view is rebuilt.
	 */
	private int m_checkedId = R.id.button_chat;

	/**
	 * Each row is a map keyed by "chatListType", plus "nickName", "timeStamp", "textModel" and
	 * "textModelIndex" for chat rows, or "infoText" for info rows.
	 */
	ChatListAdapter m_chatListDataAdapter;
	private UserListAdapter m_userListDataAdapter;

	/** 参加中ユーザー数のフォーマット文字列 */
	private String m_msgFormat = null;
	// 表示/非表示制御
	//
	// コラボモード表示画面の表示状態
	boolean m_openCollaboStatusView  = false;
	
	/**
	 * Retaining the instance makes field values survive rotation, and onActivityCreated reuses
	 * them.
	 */
	public NsCollaboModeDialog() {
		// 画面回転時の再作成を抑制する
		setRetainInstance(true);
	}
	
	/** {@inheritDoc} */ 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {  

		// Attach is false because the fragment manager adds the returned view to the container
		// itself.
		View v = inflater.inflate(R.layout.collabo_mode_bar_phone, container, false);

		return v;
	}  

	/** {@inheritDoc} */ 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast requires the hosting activity to implement INtEditor; the top padding keeps the
		// panel below the editor's app bar.
		View root = getView();
		// エディタのトップバーの下から表示する（Back とタブがバーに隠れないように）
		root.setPadding(0, ((INtEditor) getActivity()).getTopAppBarHeight(), 0, 0);

		// Adapters are created only once. On recreation the existing ones are reused and their
		// items are rebuilt from the saved state.
		if (m_userListDataAdapter == null) {
			m_userListDataAdapter = new UserListAdapter(getActivity());
		}
		if (m_chatListDataAdapter == null) {
			m_chatListDataAdapter = new ChatListAdapter(getActivity());
		}

		// The first model index with no row yet; it stays 0 on a first creation, where the
		// catch-up step further down is skipped.
		int showedChatCount = 0;
		if (savedInstanceState != null) {
			// Restores the flag before anything else so that closeView below can re-hide the
			// fragment when it was hidden at save time.
			m_openCollaboStatusView =  savedInstanceState.getBoolean("m_isShow");
			NsCollaboManager manager = NsCollaboManager.getInstance();
			// Without a manager nothing is restored and the adapters keep whatever rows they
			// already hold.
			if (manager != null) {
				// 復元
				m_chatHistoryNum = savedInstanceState.getInt("m_chatHistoryNum");
				showedChatCount = m_chatHistoryNum;
				List<NsCollaboUserInfo> userInfoArray = manager.userInfoArray();
				// Members are rebuilt from the manager's current list rather than from the bundle,
				// so joins and leaves during recreation are picked up.
				m_userListDataAdapter.clear();
				if (userInfoArray != null) {
					// ユーザ情報復元
					for (NsCollaboUserInfo userInfo : userInfoArray) {
						m_userListDataAdapter.add(userInfo);
					}
				}
				// ChatListアイテム情報復元
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String,Object>> chatListDataList =
						(ArrayList<HashMap<String,Object>>) savedInstanceState.getSerializable("chatListDataList");
				// The count starts at the hidden history count and adds the chat rows, so it equals
				// the first model index not yet shown, which lets the step below append just the
				// models that came after.
				m_chatListDataAdapter.clear();
				// Example: 40 hidden models, and saved rows made of a history button, 20 chat rows
				// and 2 info rows; the count ends at 60, so models 0 to 59 are covered and only
				// later ones are appended.
				for (HashMap<String,Object> data : chatListDataList) {
					// Info and history-button rows are added too but don't advance the count,
					// because they have no model index.
					if (data.get("chatListType").equals(ChatListType_CHAT)) {
						showedChatCount++;
					}
					// アダプターへ追加する
					m_chatListDataAdapter.add(data);
				}
				// ディレクションハンドラ登録しなおし
				if (manager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE) {
					// The handler is registered again only when online; offline there is nothing
					// to receive.
					registerDirectionHandler();
				}
			}
			// A hidden panel is hidden again, because the recreated fragment comes back in the
			// shown state.
			if (m_openCollaboStatusView == false) {
				closeView();
			}
		}

		
		// 下地、Back ボタン
		//
		UiButton btn = (UiButton)root.findViewById(R.id.button_back);
		// Back only hides the fragment through closeView; the chat rows and the member list stay
		// as they are.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 非表示設定にする
				closeView(); 
			}
		});
		
		
		// 「ユーザー/チャット」ボタン用ラジオグループ
		//
		m_radioGroup = (UiRadioGroup)root.findViewById(R.id.radiogroup);
		// Listener set before onStart calls check, so the restored tab also updates group
		// visibility.
		m_radioGroup.setOnCheckedChangeListener(this);


		// チャットリスト
		//
		m_chatListGroup = (LinearLayout)root.findViewById(R.id.chatListGroup);
		m_userListGroup = (LinearLayout)root.findViewById(R.id.userListGroup);
		
		m_chatList = (ListView)root.findViewById(R.id.chatList);
		m_chatList.setAdapter(m_chatListDataAdapter);
		
		// チャット送信ボタン
		//
		m_chatSendBtn = (UiButton)root.findViewById(R.id.chatSendBtn);
		// The button doesn't send anything itself; it opens the input fragment, whose result comes
		// back through onDoneChatInput.
		m_chatSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatInputShow();
			}
		});
		if (savedInstanceState != null) {
			// Restores the enabled state, which initializePanel and updateStatusBtn otherwise
			// decide.
			m_chatSendBtn.setEnabled(savedInstanceState.getBoolean("chatSendBtnEnabled"));
		}
		
		// チャットリストの項目をクリックされたとき
		//
		m_chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row tag is the row type set by ChatListAdapter.getView, so only chat rows
				// open the text unit's context menu.
				if (view.getTag().equals(ChatListType_CHAT)) {
					// チャットの場合：テキストユニットビューのコンテキストメニューを表示させる
					TextUnitView textUnitView = 
							(TextUnitView)view.findViewById(R.id.textUnit);
					textUnitView.appearContextMenu();
				}
			}
		});

		// ユーザーカウントラベル
		//
		m_userCountLabel = (TextView)root.findViewById(R.id.userCountLabel);
		
		// ユーザリスト
		//
		m_userList = (ListView)root.findViewById(R.id.userList);
		// The user adapter was filled above, before it was attached to the list.
		m_userList.setAdapter(m_userListDataAdapter);

		if (savedInstanceState != null) {
			NsCollaboManager manager = NsCollaboManager.getInstance();
			if (manager != null) {
				// 再作成の場合、まだ表示していないチャットデータを読み込む
				List<Object> chatModelArray = manager.chatModelArray();
				// Models that arrived while the view was gone are appended at the end, starting
				// from the count derived above; example: 63 models and a count of 60 append 60, 61
				// and 62.
				if (chatModelArray != null && showedChatCount < chatModelArray.size()) {
					for (; showedChatCount < chatModelArray.size(); showedChatCount++) {
						TextModel model = (TextModel) chatModelArray.get(showedChatCount);
						// Each append is posted to the UI thread and scrolls to the bottom.
						appendChatMessage(model, showedChatCount);
					}
				}
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onActivityCreated.
		outState.putBoolean("m_isShow", m_openCollaboStatusView);		
		outState.putInt("m_chatHistoryNum", m_chatHistoryNum);
		ArrayList<HashMap<String,Object>> chatListDataList = new ArrayList<HashMap<String,Object>>();
		// Walks every adapter row, including the info and history-button rows, so the restored
		// list keeps the same order.
		for (int index = 0; index < m_chatListDataAdapter.getCount(); index++) {
			@SuppressWarnings("unchecked")
			HashMap<String,Object> data = (HashMap<String, Object>) m_chatListDataAdapter.getItem(index);

			// チャットメッセージは TextModel を持っているため、それは除外しておく
			if (data.get("chatListType").equals(ChatListType_CHAT)) {
				// The shallow clone lets the saved copy drop the TextModel while the live row
				// keeps it; restored rows reload the model in getView through "textModelIndex".
				data = (HashMap<String, Object>) data.clone(); 	 //---浅いコピーでよい
				data.remove("textModel");
			}
			chatListDataList.add(data);
		}
		// NOTE: HashMap が Serializable インターフェイスのため、すべての値がシリアライズ可能である必要がある
		outState.putSerializable("chatListDataList", chatListDataList);

		// アイテムチャット送信ボタン
		outState.putBoolean("chatSendBtnEnabled", m_chatSendBtn.isEnabled());

		// Called after the custom keys are written so the base class saves its own state in the
		// same bundle.
		super.onSaveInstanceState(outState);
	}

	
	// Overrides
	/** {@inheritDoc} */
	@Override
 	public void initForShareNoteMode() {
		// Share-note mode resets the send button, the member count and the member list, but leaves
		// the chat rows in place.
		initializePanel();
	}

	/** {@inheritDoc} */
	@Override
 	public void initForGuidanceMode() {
		// Guidance mode clears only the chat side.
		terminatePanel();
	}

	/** {@inheritDoc} */
	@Override
	public void initializePanel() {
		// チャット送信ボタン
		//
		m_chatSendBtn.setEnabled(false);
		
		// ユーザーカウントラベル
		//
		m_userCountLabel.setText("");
		
		// ユーザーリスト
		//
		m_userListDataAdapter.clear();
	}
	
	/** チャットリストと履歴数をクリアする */
	public void terminatePanel() {
		// チャットリスト
		//
		m_chatListDataAdapter.clear();
		// Reset together with the rows because the history button row is gone too.
		m_chatHistoryNum = 0;
	}
	
	/** {@inheritDoc} */
	@Override
	public void updateStatusBtn() {
		// Refreshes the hover icon first, then looks at the send button.
		updateSubMemberIcon();
		
		// チャットボタン
		if (m_chatSendBtn.isEnabled() == false) {
			// コラボオンライン状態の時はチャット送信可能
			NsCollaboManager collabo = NsCollaboManager.getInstance();
			if (collabo != null) {
				// The button is only ever enabled here; disabling happens in initializePanel, so
				// it stays enabled until the panel is re-initialized.
				if (collabo.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE) {
					// ボタンを有効(コラボチャットが送信可能な状態)に変える
					m_chatSendBtn.setEnabled(true);
				}
			}
		}
		
	}
	
	/** モード領域表示更新（メンバーアイコン表示更新） */
	@Override
	public void updateModeArea() {
		// Same icon refresh as updateStatusBtn, without touching the send button.
		updateSubMemberIcon();
	}

	@Override
	public void updateGuidanceCommandState() {
		
	}
	/**
	 * Shows the member adapter's current size, so it must run after any insert or remove on that
	 * adapter.
	 */
	void updateUserCount() {
		// 参加中ユーザー数のフォーマット文字列（遅延読み込み）
		if (m_msgFormat == null) {
			// Loaded once and cached, then formatted with the count each time.
			m_msgFormat = CmUtils.loadString(R.string.ShareBar_Participants_Count);
		}
		
		// ほかメンバ参加
		//
		m_userCountLabel.setText(String.format(m_msgFormat, m_userListDataAdapter.getCount()));
		
	}
	
	/** コラボメンバ表示ボタンアイコンを更新する */
	void updateSubMemberIcon() {
		// With no editor open there is no hover to update, so nothing happens.
		final INtEditor editor = NtEditorWindowController.editorDelegate();
		if (editor == null) {
			return;		// 編集画面が閉じられている場合
		}
		// The hover update is posted through the task manager's UI-thread runner and happens after
		// this call returns.
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				CustomHoverSelectorView hover = editor.getHover();
				hover.updateSharePallet(false);
			}
		});
	}
	

	/** {@inheritDoc} */
	@Override
	public void appendUserInfo(NsCollaboUserInfo userInfo, int index) {
		// ArrayAdapter.insert needs an index from 0 to the current count; anything outside that
		// range throws.
		m_userListDataAdapter.insert(userInfo, index);
		
		// ほかメンバ更新
		updateUserCount();
		updateSubMemberIcon();
	}

	/** {@inheritDoc} */
	@Override
	public void updateUserInfo(NsCollaboUserInfo userInfo, int index,
			int preIndex) {
		// A move is a remove followed by an insert; example: preIndex 2 and index 0 take the third
		// member out and put it at the top. The count label isn't refreshed because the size
		// doesn't change.
		NsCollaboUserInfo preData = m_userListDataAdapter.getItem(preIndex);
		if (preData != null) {
			m_userListDataAdapter.remove(preData);
		}
		m_userListDataAdapter.insert(userInfo, index);
		updateSubMemberIcon();
	}

	/** {@inheritDoc} */
	@Override
	public void removeUserInfo(NsCollaboUserInfo userInfo, int index) {
		// The entry is found by position, then the count label and the member icon are refreshed.
		NsCollaboUserInfo data = m_userListDataAdapter.getItem(index);
		if (data != null) {
			m_userListDataAdapter.remove(data);
		}

		// あと始末
		updateUserCount();
		updateSubMemberIcon();
	}
	
	/** {@inheritDoc} */
	@Override
	public void registerDirectionHandler() {
		
		// The handler is registered with the main sheet's direction manager; if there is no sheet
		// or manager, nothing happens.
		INtAppFrame appFrame =
				NtEditorWindowController.getInstance().getMainSheet();
		if (appFrame != null) {
			NsDirectionManager directionManager =
					appFrame.getDirectionManager();
			if (directionManager != null) {
				directionManager.registerHandler(this);
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void unregisterDirectionHandler() {
		
		// Mirrors registerDirectionHandler on the same manager.
		INtAppFrame appFrame =
				NtEditorWindowController.getInstance().getMainSheet();
		if (appFrame != null) {
			NsDirectionManager directionManager =
					appFrame.getDirectionManager();
			if (directionManager != null) {
				directionManager.unregisterHandler(this);
			}
		}
	}
	
	/** チャットのディレクションを送信する */
	void sendChatDirection(TextModel model) {
		
		// ニックネームをプロパティに付与
		model.setProperty(MMJDF_MODELPROP_CHAT_NICKNAME,
				NsCollaboManager.getInstance().getNickName());
		
		// メインシートを取得
		NtEditorWindowController editorViewController =
				NtEditorWindowController.getInstance();
		INtAppFrame appFrame = editorViewController.getMainSheet();
		
		// directionの作成
		NsDirectionManager directionManager =
				appFrame.getDirectionManager();
		// With the receivable flag true, the sender's own message comes back through
		// handleDirections; nothing here adds the message to the list locally.
		if (directionManager != null) {
			// directionMyselfReceivable はtrue
			directionManager.sendDirection(model,
					getDirectionHandlerID(), false, true, "CHAT");
		}
		
	}

	/** {@inheritDoc} */
	@Override
	public String getDirectionHandlerID() {
		// チャットハンドラのIDを返す
		return MMJNT_CHAT_HANDLER_ID;
	}
	/** {@inheritDoc} */
	@Override
	public void handleDirections(List<NsReceivedDirection> receivedDirections,
			INsDirectionObserver observer, Runnable onCompleted) {
		
		// The finally block runs onCompleted even if a cast or an append throws partway through
		// the batch.
		try {
			// 受信情報の配列を回す
			for (NsReceivedDirection direction : receivedDirections) {
				
				// Each direction payload is cast to TextModel; a null payload is logged with its
				// sequence number and skipped.
				TextModel model = (TextModel)direction.direction();
				if (model == null) {
					CmLog.error("[Chat] direction model is nill... sequenceNo:%d",
										direction.receiveInfo().sequenceNo);
					continue;
				}
				
				// タイムスタンプをプロパティへセット
				model.setProperty(MMJDF_MODELPROP_CHAT_TIMESTAMP,
						direction.receiveInfo().timestamp);
				
				// モデルを管理クラスに追加する
				int modelIndex =
						NsCollaboManager.getInstance().appendChatModel(model);
				
				// チャットリストに追加する
				if (modelIndex >= 0) {

					// A negative index from appendChatModel means the model wasn't stored, so no
					// row is added and no alert is shown.
					appendChatMessage(model, modelIndex);

					// The alert marks unread chat on the hover only while the panel is hidden.
					if (m_openCollaboStatusView == false) {
						// 表示されていない場合
						chatAlert(true);
					}
				}
			}
		} finally {
			// 必ず呼び出す
			onCompleted.run();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void showChatHistoryButton(int hiddenNum) {
		// A count of 0 means every model is already shown, so no button row is added.
		if (hiddenNum != 0) {
			// チャット履歴ビューを先頭に追加する
			m_chatHistoryNum = hiddenNum;

			// Double-brace initialization: an anonymous HashMap subclass with a single key.
			HashMap<String, Object> itemData =
				new HashMap<String, Object>() {
					{
						put("chatListType", ChatListType_CHAT_HISTORY_BTN);
					}
				};
			// The button always takes the top row, above the oldest shown chat.
			m_chatListDataAdapter.insert(itemData, 0);
		}
	}
	
	/** チャット履歴ボタンが押されたとき */
	private void handleChatHistoryButtonTap() {
		
		// The history button in each row delegates here.
		showChatHistory();
	}

	/** 隠れているチャット履歴を最大 CHAT_HISTORY_DISP_NUM 件表示する */
	void showChatHistory() {
		// Pages backwards by up to 20 models. Example: 45 hidden gives count 20 and start 25, so
		// models 25 to 44 go to positions 1 to 20 under the button and 25 stay hidden. The next
		// tap gives models 5 to 24, and the one after that gives start 0, so the button is removed
		// and models 0 to 4 go in from position 0.
		if (m_chatHistoryNum != 0) {
			int hiddenNum = m_chatHistoryNum;
			int count = Math.min(hiddenNum, CHAT_HISTORY_DISP_NUM);
			int start = Math.max(0, hiddenNum - count);
			
			// モデルアレイを取得（現在のモデル数）
			List<Object> chatModelArray =
					NsCollaboManager.getInstance().chatModelArray();
			int insertPos = 1;
			// When start reaches 0 nothing older remains, so the button row is taken out
			// synchronously before the inserts and the positions count from 0.
			if (chatModelArray == null || start == 0) {
				// 一番初めの「チャットデータの読み込み」ボタンを削除する
				@SuppressWarnings("unchecked")
				Map<String, Object> preData =
						m_chatListDataAdapter.getItem(0);
				if (preData != null) {
					Integer type = (Integer)preData.get("chatListType");
					if (ChatListType_CHAT_HISTORY_BTN.equals(type)) {
						m_chatListDataAdapter.remove(preData);
					}
				}
				// Both the counter and the button are cleared in this branch.
				m_chatHistoryNum = 0;
				insertPos = 0;
			} else {
				m_chatHistoryNum = start;
			}
			
			// 新しいチャットデータを挿入位置から順に表示する
			for (int i = 0; i < count; i++) {
				// The models come out oldest first, and the rising insertPos keeps them in
				// ascending order.
				int modelIndex = start + i;

				// チャットデータ情報を集める
				TextModel model = (TextModel) chatModelArray.get(modelIndex);
				
				// Scrolling is off so the view doesn't jump to the bottom while older history is
				// loaded.
				appendChatMessage(model, modelIndex, insertPos++, false);
			}
		}
	}
	
	/** チャットメッセージをリスト末尾に追加する */
	void appendChatMessage(TextModel model, int modelIndex) {
		
		// A negative position means append at the end, with a scroll to the last row.
		appendChatMessage(model, modelIndex, -1, true);
	}
	
	/** チャットメッセージを指定位置に追加する */
	void appendChatMessage(TextModel model, int modelIndex, int pos) {
		
		appendChatMessage(model, modelIndex, pos, true);
	}
	
	/** モデルのプロパティからニックネームと日時を取得して追加する */
	void appendChatMessage(TextModel model, final int modelIndex,
			final int pos, boolean isScroll) {
		
		// チャットデータ情報を集める
		final String nickName = 
				model.getPropertyAsString(MMJDF_MODELPROP_CHAT_NICKNAME);
		final String timestamp = 
				model.getPropertyAsString(MMJDF_MODELPROP_CHAT_TIMESTAMP);
		// The timestamp property is the string set in handleDirections; it is parsed here and
		// formatted again on the UI thread.
		final Date date = NsCollaboUtils.parseTimestampString(timestamp);

		appendChatMessage(model, modelIndex, pos, nickName, date, isScroll);
	}
	
	/** UIスレッドでチャットメッセージをアダプターに追加する（pos が負なら末尾） */
	void appendChatMessage(final TextModel model, final int modelIndex,
			final int pos, final String nickName, final Date date,
			final boolean isScroll) {
	
		// The adapter is changed only inside the posted Runnable, so the row appears after this
		// method returns.
		CmTaskManager.getInstance().runOnUIThreadAsync(
			new Runnable() {
				@Override
				public void run() {
					
					// Formatted inside the Runnable, when the row is built.
					String timestampString =
							NsCollaboUtils.timestampString(date);
					// アダプターに追加
					HashMap<String, Object> itemData
							= new HashMap<String, Object>() {
								{
									put("chatListType", ChatListType_CHAT);
									put("nickName", nickName);
									put("timeStamp", timestampString);
									put("textModel", model);
									// The index lets the row find its model again after save and
									// restore dropped "textModel".
									put("textModelIndex", modelIndex);
								}
							};
					// A negative pos appends; otherwise insert needs pos to be within the current
					// row count.
					if (pos < 0) {
						m_chatListDataAdapter.add(itemData);
					} else {
						m_chatListDataAdapter.insert(itemData, pos);
					}
					
					// Only calls that ask for it scroll to the last row; history loading passes
					// false.
					if (isScroll && m_chatList != null) {
						// 必ず一番したまでスクロールする。
				        m_chatList.setSelection(
				        		m_chatList.getCount() - 1);
					}
				}
			});
	}
	
	/** {@inheritDoc} */
	@Override
	public void appendRoomUpdateMessage(String message, String timestamp) {
		
		// ルーム情報を受信したことを、チャットリストに表示する
		//

		// ユーザー環境設定でそれが許可されている場合のみ
		if (NtUserDefaults.getInstance().
				getBoolValue("CollaboDispMemberInOut", false)) {
			
			// タイムスタンプ情報
			String timestampString = "";
			// A null timestamp leaves an empty time label rather than failing in the parser.
			if (timestamp != null) {
				Date date = NsCollaboUtils.parseTimestampString(timestamp);
				timestampString =NsCollaboUtils.timestampString(date);
			}
			// Copied into a final local because the anonymous map initializer can capture only
			// final or effectively final variables, and timestampString is reassigned.
			final String timestampForItem = timestampString;
			
			// アダプターに追加
			HashMap<String, Object> itemData
					= new HashMap<String, Object>() {
						{
							put("chatListType", ChatListType_INFO);
							put("timeStamp", timestampForItem);
							put("infoText", message);
						}
					};
			// Unlike chat rows, info rows are added at once on the calling thread, not posted.
			m_chatListDataAdapter.add(itemData);
	
			if (m_chatList != null) {
		        m_chatList.setSelection(
		        		m_chatList.getCount() - 1);
			}
		}
	}

	/** テキストからチャットデータを作成して送信する */
	void sendChatData(String text) {
		
		// Empty or null text sends nothing.
		if ((text == null) || (text.length() == 0)) {
			return;
		}
		
		// TextModel を作成
		TextModel model = TextUnitView.createTextModelForChat(text);
		
		// Sent the same way as text typed in the input fragment, with the nickname added in
		// sendChatDirection.
		sendChatDirection(model);
	}

	
	@Override
	public void onStart() {
		// Checks the remembered tab again so the matching group is visible after restart.
		m_radioGroup.check(m_checkedId);
		super.onStart();
	}
	
	private void hideSoftInput() {

		// Hides the keyboard using the panel view's window token.
		View v = getView();
		InputMethodManager inputMethodManager =
				(InputMethodManager)CmUtils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		super.onResume();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Remembered so that onStart can restore the tab.
		m_checkedId = checkedId;
		// Any id other than the user button shows the chat group.
		if (checkedId == R.id.button_user) {
			m_userListGroup.setVisibility(View.VISIBLE);
			m_chatListGroup.setVisibility(View.GONE);		
		} else {
			m_userListGroup.setVisibility(View.GONE);
			m_chatListGroup.setVisibility(View.VISIBLE);		
		}
	}
	
	/**
	 * チャット受信アラート表示の切り替え
	 * @param on trueで表示
	 */
	void chatAlert(final boolean on) {
		// With no editor open, there is no hover to flag.
		final INtEditor editor = NtEditorWindowController.editorDelegate();
		if (editor == null) {
			return;		// エディタが終了か？
		}
		CmTaskManager.getInstance().runOnUIThreadAsync(
			new Runnable() {
				@Override
				public void run() {
					CustomHoverSelectorView hover = editor.getHover();
					// true lights the unread-chat indicator and false clears it.
					hover.updateInfoSharePallet(on);
				}
			});
	}
	
	/**
	 * ダイアログを開く
	 */
	public void openDialog() {
		// The fragment is found by the tag "CollaboModeBar"; if it hasn't been added, nothing
		// changes, including the shown flag.
		INtEditor editor = NtEditorWindowController.editorDelegate();
		FragmentManager fm = editor.getActivity().getFragmentManager();
		String tag = "CollaboModeBar";
		FragmentTransaction ft = fm.beginTransaction();
		// フラグメントが存在するかどうか調べる
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment != null) {

			ft.show(fragment);

			ft.commit();
			
			// 表示状態に切り替え
			m_openCollaboStatusView = true;
			// The keyboard is hidden first, then focus moves to the send button so that keys go to
			// the panel.
			hideSoftInput();
			// チャット送信ボタンをフォーカス可能にする
			m_chatSendBtn.setFocusable(true);
			m_chatSendBtn.setFocusableInTouchMode(true);
			// requestFocusFromTouch is the fallback when plain focus is refused, for example in
			// touch mode.
			if (!m_chatSendBtn.requestFocus()) {
				m_chatSendBtn.requestFocusFromTouch();
			}
		}
	}
	
	/**
	 * 表示・非表示切り替え状態の取得
	 * @return true 表示状態
	 */
	public boolean isShow() {
		// Reflects only openDialog and closeView calls plus restored state, not the real fragment
		// visibility.
		return m_openCollaboStatusView;
	}
	
	/** Chatの表示状態を閉じる
	 */
	public void closeView() {
		// Same tag lookup as openDialog; a missing fragment leaves the flag unchanged.
		INtEditor editor = NtEditorWindowController.editorDelegate();
		FragmentManager fm = editor.getActivity().getFragmentManager();
		String tag = "CollaboModeBar";
		FragmentTransaction ft = fm.beginTransaction();
		// フラグメントが存在するかどうか調べる
		Fragment fg = fm.findFragmentByTag(tag);
		if (fg != null) {
			ft.hide(fg);

			ft.commit();
			
			// 非表示状態に切り替え
			m_openCollaboStatusView = false;

		}
		
		// フォーカスをもとに戻す
		UnTextUnit textUnit = UnTextUnit.getFocusedTextUnit();
		// Runs even when the fragment wasn't found, giving focus and the keyboard back to the
		// focused text unit, if there is one.
		if (textUnit != null) {
			// フォーカスを移動
			textUnit.focusToViewForSoftInputAndShowSoftInput();
		}
	}
	/**
	 * The first back closes the input; a later back hides the panel.
	 */
	public void onBackKeyDown() {
		if (m_inputFragment != null) {
			onCancelChatInput();
		} else {
			closeView();
		}
	}
	/**
	 * The same input instance is reused until onCancelChatInput clears it.
	 */
	public void chatInputShow() {
		if (m_inputFragment == null) {
			m_inputFragment = new NsCollaboChatInputFragment();
		}
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fm.beginTransaction().add(R.id.collabo_mode_dialog_layer, m_inputFragment, TAG_COLLABOCHATINPUTVIEW).commit();
		
		ft.show(m_inputFragment);
		ft.commit();
	}
	@Override
	public void initializeChatInputView() {
		// Asks the open input fragment, if any, to reset its view.
		FragmentManager manager = getFragmentManager();
		Fragment fragment = manager.findFragmentByTag(TAG_COLLABOCHATINPUTVIEW);
		
        // instanceof is false for null, so a missing fragment is skipped.
        if (fragment instanceof NsCollaboChatInputFragment) {
            NsCollaboChatInputFragment chat = (NsCollaboChatInputFragment) fragment;
            chat.initializeChatInputView();
        }
	}
	/**
	 * Removes the input fragment through the editor activity's fragment manager.
	 */
	public void onCancelChatInput() {
		// テキスト入力ダイアログを閉じる
		INtEditor editor = NtEditorWindowController.editorDelegate();
		FragmentManager fm = editor.getActivity().getFragmentManager();
		String tag = TAG_COLLABOCHATINPUTVIEW;
		FragmentTransaction ft = fm.beginTransaction();
		// フラグメントが存在するかどうか調べる
		Fragment fg = fm.findFragmentByTag(tag);
		if (fg != null) {
			ft.remove(fg);
			ft.commit();
			
			// Cleared only when a fragment was removed, so a missing fragment leaves the reference
			// set.
			m_inputFragment = null;

		}
	}
	
	/**
	 * チャットデータの送信
	 * @param model チャットデータ
	 */
	public void onDoneChatInput(TextModel model) {
		// 送信
		sendChatDirection(model);
		
		// テキストモデルを破棄
		model.destroy();

		// テキスト入力ダイアログを閉じる
		onCancelChatInput();

	}

	
	// 以下、コラボ画面用自前アダプタクラス

	/**
	 * コラボ画面：チャットリスト用アダプタクラス
	 */
	class ChatListAdapter extends ArrayAdapter<Map<String, Object>> {
		
		/**
		 * Used to build each row layout from its row type.
		 */
		private LayoutInflater m_layoutInflater;
		
		/**
		 * The layout resource 0 is never inflated because getView builds every row itself.
		 */
		public ChatListAdapter(Context context) {
			super(context, 0);
			
			// レイアウトインフレータ
			m_layoutInflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Every row map has "chatListType", and that key chooses both the layout and the
			// binding.
			Map<String, Object> itemData = getItem(position);
			Integer type = (Integer) itemData.get("chatListType");
			
			// 種類が異なる際は、コンバートビューを使わない
			if (convertView != null) {
				// Recycled views carry their row type as tag; example: a recycled info view
				// offered for a chat row is discarded and a chat layout is inflated.
				Object tag = convertView.getTag();
				if (tag.equals(type) == false) {
					convertView = null;
				}
			}
			
			// The tag set here is what the recycling check above and the chat list's click handler
			// compare against.
			if (convertView == null) {
				if (ChatListType_INFO.equals(type)) {
					// 情報メッセージ
					convertView = m_layoutInflater.inflate(
							R.layout.collabo_mode_bar_chatlist_info, null);
					convertView.setTag(ChatListType_INFO);
				} else if (ChatListType_CHAT.equals(type)) {
					// チャットメッセージ
					convertView = m_layoutInflater.inflate(
							R.layout.collabo_mode_bar_chatlist_chat, null);
					convertView.setTag(ChatListType_CHAT);
				} else if (ChatListType_CHAT_HISTORY_BTN.equals(type)) {
					// チャット履歴ボタン
					convertView = m_layoutInflater.inflate(
							R.layout.collabo_mode_bar_chatlist_chat_history_btn, null);
					convertView.setTag(ChatListType_CHAT_HISTORY_BTN);
				}
			}
			// Info rows bind the time and the message text only.
			if (ChatListType_INFO.equals(type)) {
				// 情報メッセージのタイプ
				String timeStamp = (String) itemData.get("timeStamp");
				TextView timeStampView =
						(TextView) convertView.findViewById(R.id.timeStamp);
				timeStampView.setText(timeStamp);
				String infoText = (String) itemData.get("infoText");
				TextView infoTextView =
						(TextView) convertView.findViewById(R.id.infoText);
				infoTextView.setText(infoText);
			} else if (ChatListType_CHAT.equals(type)) {
				// チャットメッセージのタイプ
				String nickName = (String) itemData.get("nickName");
				TextView nickNameView =
						(TextView) convertView.findViewById(R.id.nickName);
				nickNameView.setText(nickName);
				String timeStamp = (String) itemData.get("timeStamp");
				TextView timeStampView = 
						(TextView) convertView.findViewById(R.id.timeStamp);
				timeStampView.setText(timeStamp);
				
				// モデル取得
				TextModel model = (TextModel) itemData.get("textModel");
				if (model == null) {
					// Restored rows have no model, so it is fetched from the manager by index and
					// cached back into the map so the next bind skips the lookup.
					int modelIndex = (Integer) itemData.get("textModelIndex");
					List<Object> chatModelArray =
							NsCollaboManager.getInstance().chatModelArray();
					model = (TextModel) chatModelArray.get(modelIndex);
					itemData.put("textModel", model);
				}
				// テキストをセットする
				TextUnitView textUnitView =
						(TextUnitView) convertView.findViewById(R.id.textUnit);
				// The text unit displays the chat model itself; tapping the row opens its context
				// menu.
				textUnitView.setTextModel(model);
			} else if (ChatListType_CHAT_HISTORY_BTN.equals(type)) {
				// チャット履歴ボタンのタイプ
				UiButton btn = (UiButton)
						convertView.findViewById(R.id.chatHistoryBtn);
				// The listener is set on every bind, so a recycled button always calls this
				// fragment's history handler.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleChatHistoryButtonTap();
					}
				});
				
			}
			// Rows of any other type return only what was passed in.
			return convertView;
		}
	}
	
	/**
	 * コラボ画面：ユーザリスト用アダプタクラス
	 */
	class UserListAdapter extends ArrayAdapter<NsCollaboUserInfo> {
		
		/**
		 * Inflates the single row layout used for members.
		 */
		private LayoutInflater m_layoutInflater;
		
		public UserListAdapter(Context context) {
			super(context, 0);
			
			// レイアウトインフレータ
			m_layoutInflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The member at this position is bound to the row.
			NsCollaboUserInfo userInfo = getItem(position);
			if (convertView == null) {
				// コンバートビューがnullならインフレイト
				convertView = m_layoutInflater.inflate(
						R.layout.collabo_mode_bar_userlist_item, null);
			}
			// Only recycling is handled here; filling the row is left to createUserInfoCtrl from
			// the base class, whose return value becomes the row view.
			return createUserInfoCtrl(convertView, userInfo);
		}
	}

}
