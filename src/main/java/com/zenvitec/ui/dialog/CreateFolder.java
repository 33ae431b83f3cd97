/*
 * Builds a dialog that creates a child folder under the current cabinet folder, using the name the
 * user types. onDone first checks the name against the parent's own tags and its direct children.
 * For a cloud drive it then requests a tag and, from that request's callbacks, calls createFolder.
 * For local storage it creates the tag and then the folder directly through DmDocumentManager.
 * Both paths then make the new folder current and tell the activity, when it listens for
 * folder-tree changes, that the tree changed and the folder opened. The typed text survives view
 * destruction in _folderName, so a rebuilt dialog shows it again.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.beans.SdFolderBean;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.List;

public class CreateFolder extends UiDialog {
	
	private EditText _editText;
	/**
	 * Holds the text saved by onDestroyView for the next onCreateDialog; isInputCheck overwrites
	 * it with the checked name that every create call uses.
	 */
	private String _folderName = null;
	
	/**
	 * Parent of the new folder, set only by the one-argument constructor; onDone, createFolder,
	 * isInputCheck and getDriveId all dereference it.
	 */
	private CabinetTreeItem _currentFolder;
	public CabinetTreeItem getCurrentFolder() { return _currentFolder; }
	
	// コンストラクタ
	// Fragmentフラグメントインスタンスが再生成の時にクラスのコンストラクタで引数を取ることはできない（端末回転時などにParcelableでの復帰に対応するためdefaultコンストラクタが必要）
	public CreateFolder() {
		super();
	}
	
	public CreateFolder(CabinetTreeItem currentFolder) {
		super();
		_currentFolder = currentFolder;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 複数行入力の可能性があるなしで、自動改行モードを選択
		enableAutoDetectTextViewMode();
		
		mViewId = R.layout.dialog_create_folder;
		mTitleId = R.string.Cabinet_CreateFolder_Title;
		
		// ダイアログ生成
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		// 「タグを選択」ボタンを設定
		UiButton selectTagBtn = (UiButton) dlg.findViewById(R.id.cabinet_create_folder_select_tag_btn);
		selectTagBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectTag dlg = new SelectTag(CreateFolder.this);
				dlg.show(getFragmentManager(), "SelectTag");
			}
		});

		// 入力欄（EditText）を設定
		_editText = (EditText)dlg.findViewById(R.id.CreateFolder_EditText);
		// Null on first show, so the field starts empty; after the view is rebuilt it restores
		// what the user had typed.
		if (_folderName != null) {
			_editText.setText(_folderName);
		}
		
		// ダイアログを返す
		return dlg;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 画面が破棄される前にダイアログ中の入力内容を保存しておく
		if (_editText != null) {
			_folderName = _editText.getText().toString();
		}
	}
	
	
	// 完了ボタン
	@Override
	public void onDone(View view) {
		if (isInputCheck()) {
			// クラウドドライブかローカルストレージかで挙動を分岐
			String driveId = _currentFolder.getDriveId(); 
			// A non-empty drive id selects the cloud path; null or "" selects local storage.
			if(driveId != null && !driveId.isEmpty()) {
				// クラウドドライブ上に対して、タグ・フォルダの追加を行う
				SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
				// The folder is created only from these callbacks, not here, and super.onDone
				// below is reached right after this call is issued.
				sdDocMan.createTag( 
					SdTagBean.beanWithTagName(_folderName, 0), 
					new SdSuccessBlock() {
						@Override
						public Void call() throws Exception {
							createFolder();
							return null;
						}
					},
					new SdFailureBlock() {
						@Override
						public Void call() throws Exception {
							SdError sderr = getArgument();
							// A same-name tag only means the tag already exists, so the folder is
							// still created under that name; any other error is reported and no
							// folder is made.
							if( sderr.getErrCode() == SdErrCode.TagAlreadyExistsError ) {
								// 同名称のタグが存在した場合、それを再利用する
								createFolder();
							}
							else {
								CabinetUtils.sdErrorAnalize(getActivity(), sderr);
							}
							return null;
						}
					} );
			}
			else {
				// ローカルストレージに対して、フォルダの追加を行う
				// （タグの作成→フォルダの作成）
				try {
				    // タグの作成
					if (!dmCreateTag(_folderName)) {
						return;
					}
					
					// フォルダの作成
					DmDocumentManager dm = DmDocumentManager.getInstance();
					// Example: parent tags [Work, Projects] plus "Notes" give [Work, Projects,
					// Notes], the list that both identifies the new folder and builds its tree
					// item.
					ArrayList<Object> parentFolderTags = TdUtils.getTagNameList(_currentFolder.getAbsPath());
					parentFolderTags.add(_folderName);
					TdFolderInfoBean folderInfo = TdFolderInfoBean.beanWithTagsList(parentFolderTags);
					folderInfo.folderOrder = 1L;	// 新規フォルダは先頭に作成
					dm.createFolder(folderInfo);
					
					// フォルダの選択＆表示を更新
					CabinetTreeItem folderItem = CabinetTreeItem.createFromTags(parentFolderTags);
					FolderTreeViewFragment.setCurrentFolder(getActivity(), folderItem);
					Activity activity = getActivity();
					if(activity instanceof FolderTreeChangeEventListener) {
						((FolderTreeChangeEventListener) activity).onFolderChanged();
						((FolderTreeChangeEventListener) activity).onFolderOpened(folderItem);
					}
				}
				catch (CmException ex) {
					// After the error is logged and shown, control still reaches super.onDone, so
					// the dialog closes.
					CmLog.error(ex, "[CreateFolder] :: ERROR onDone:");
					CabinetUtils.dmErrorAnalise(getActivity(), ex);
				}
			}
			// 親ダイアログを閉じるイベント処理を実行
			super.onDone(view);
		}
	}
	/**
	 * Creates the folder at the parent path's tags plus _folderName on the parent's drive; the
	 * success callback rebuilds the same tag list to select and open the new tree item, and
	 * failures are only reported.
	 */
	void createFolder() {
		List<String> tags = SdUtils.tagsFromPath(_currentFolder.getAbsPath());
		tags.add(_folderName);
		SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(_currentFolder.getDriveId());
		sdDocMan.createFolder( 
				SdFolderBean.beanWithAbsPath(SdUtils.pathFromTags(tags),null), 
				new SdSuccessBlock() {
					@Override
					public Void call() throws Exception {
						List<String> tags = SdUtils.tagsFromPath(_currentFolder.getAbsPath());
						tags.add(_folderName);
						
						CabinetTreeItem folderItem = CabinetTreeItem.createFromTags(tags, _currentFolder.getDriveId());
						Activity activity = getActivity();
						FolderTreeViewFragment.setCurrentFolder(activity, folderItem);
						if(activity instanceof FolderTreeChangeEventListener) {
							((FolderTreeChangeEventListener) activity).onFolderChanged();
							((FolderTreeChangeEventListener) activity).onFolderOpened(folderItem);
						}
						return null;
					}
				},
				new SdFailureBlock() {
					@Override
					public Void call() throws Exception {
						CabinetUtils.sdErrorAnalize(getActivity(), getArgument() );
						return null;
					}
				} );
	}
	
	// キャンセルボタン
	@Override
	public void onCancel(View view) {
		// 親ダイアログを閉じるイベント処理を実行
		super.onCancel(view);
	}
	
	// 入力チェック
	private boolean isInputCheck() {
		// タイトル入力チェック
		_folderName = _editText.getText().toString();
		// toString never returns null, so only the empty string is rejected here; names made of
		// spaces pass.
		if (_folderName == null || _folderName.length() == 0) {
			// 未入力エラー
			// タイトルが入力されていません
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_CreateFolder_Alert_No_Title));
			return false;
		} else {
			// 作成フォルダの階層(親フォルダ)と同じタグがあればエラー
			boolean isAlready = false;
			// Rejects a name equal to any tag on the parent's path, e.g. "Work" when the parent's
			// tags are [Work, Projects].
			List<String> tags = _currentFolder.getTags();
			for (String tag : tags) {
				if (tag.equals(_folderName)) {
					isAlready = true;
					break;
				}
			}
			if (isAlready) {
				// 同じタグ名は使用できません
				CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_CreateFolder_Alert_Error2));
				return false;
			}

			// 現時点では直下のフォルダとだけ名前が重複していないかチェック
			// 同じ階層に同名のフォルダが複数存在すると、フォルダへの対応付け設定が正しくできなくなる
			List<CabinetTreeItem> children = _currentFolder.getChildren();
			// Only direct children are compared, by tag id; a deeper descendant with the same name
			// is allowed.
			for(CabinetTreeItem child : children) {
				if(_folderName.equals(child.getTagId())) {
					isAlready = true;
					break;
				}
			}
			if (isAlready) {
				// 同じタグ名は使用できません
				CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_CreateFolder_Msg_Alert_Error3));
				return false;
			}
		}
		return true;
	}
	
	// タグの作成
	private boolean dmCreateTag(String folderName)
	{
		boolean ret = false;
		try {
		    // データ管理オブジェクトとタグ情報オブジェクトを生成して、タグを登録する。
		    DmDocumentManager dm = DmDocumentManager.getInstance();
		    TdTagInfoBean tagInfo = TdTagInfoBean.beanWithTagNameAndColor(folderName, 0L);
		    // 既に同じタグ名のタグが存在する場合には、新しいタグ名をつける。
		    dm.createTag(tagInfo, !dmIsExistTagName(folderName));
		    ret = true;
        }
        catch (CmException ex) {
        	// 既に同じタグが存在する場合は、そのまま使用する。
        	if (ex.getCode() == 1007) {
        		ret = true;
        	} else {
        		// タグ作成エラー.
        		CmLog.error(ex, "[CreateFolder] :: ERROR createTag:");
        		CabinetUtils.dmErrorAnalise(getActivity(), ex);
        	}
        }
		return ret;
	}
	// タグ名の重複チェック
	private boolean dmIsExistTagName(String tagName)
	{
		// Linear scan over every tag; if listing fails, the error is shown and false is returned,
		// the same as finding no duplicate.
		try {
		    DmDocumentManager dm = DmDocumentManager.getInstance();
		    // 全タグリストを取得する
		    ArrayList<TdTagInfoBean> taglist = dm.getTagList();
		    int tagCount = taglist.size();
		    for (int i = 0; i < tagCount; i++) {
		        TdTagInfoBean tagInfo = taglist.get(i);
		        if(tagName.equals(tagInfo.name)) {
		        	return true;	// 重複あり
		        }
		    }
		} catch (CmException ex) {
			// タグの重複チェックエラー.
			CmLog.error(ex, "[CreateFolder] :: ERROR isExistTagName:");
			CabinetUtils.dmErrorAnalise(getActivity(), ex);
		}
        return false;	// 重複なし
	}
	
	// フォルダ名をEditTextに設定
	public void setFolderName(String folderName) {
		// _editText is assigned only in onCreateDialog, so this needs the dialog to have been
		// built; the caret is placed after the last character.
		_editText.setText(folderName);
		_editText.setSelection(folderName.length());	// ユーザ編集用に末尾にフォーカスを移動
	}
	public String getDriveId() {
		return _currentFolder.getDriveId();
	}
}
