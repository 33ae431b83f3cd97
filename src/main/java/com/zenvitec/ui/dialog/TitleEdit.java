/*
 * A dialog for renaming a document. It loads the current title and the creation and update times,
 * lets the user edit the title, and on Done validates the title and saves it if it differs from
 * the loaded one. A non-empty drive id routes both load and save through that drive's document
 * manager; otherwise the local document manager is used. Document id, drive id, loaded title and
 * typed text are mirrored in a TitleEditParam that is saved with the instance state and read back
 * on recreation.
 */
package com.zenvitec.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiTextView;

import java.text.DateFormat;
import java.util.Date;

@SuppressLint("ValidFragment")
public class TitleEdit extends UiDialog
{
	private String		_docId;			// ドキュメントID
	private String		_driveId;		// ドライブID
    private EditText 	_editText;		// タイトル編集欄
    private String		_defaultTitle;	// デフォルトのタイトル名
    public static String TAG = "TitleEditParam";			//savedInstanceStateキー


	/**
	 * A Parcelable snapshot of the dialog state. isReadFlg marks that the dialog has already been
	 * built once, so later builds take the title and ids from here instead of from the metadata.
	 */
	static public class TitleEditParam implements Parcelable {
		public boolean isReadFlg;
		public String title;
		public String docID;
		public String driveID;
		public String defaultTitle;

		public TitleEditParam() {
			isReadFlg = false;
		}

		public TitleEditParam(Parcel in) {
		 boolean[] val = new boolean[1];
		 // The read order must match writeToParcel exactly: the flag as a one-element boolean
		 // array, then title, docID, driveID and defaultTitle.
		 in.readBooleanArray(val);
		 isReadFlg = val[0];
		 title = in.readString();
		 docID = in.readString();
		 driveID = in.readString();
		 defaultTitle = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flg) {
			boolean[] val = {isReadFlg};
			out.writeBooleanArray(val);
			out.writeString(title);
			out.writeString(docID);
			out.writeString(driveID);
			out.writeString(defaultTitle);
		}

		public static final Parcelable.Creator<TitleEditParam> CREATOR
		    = new Parcelable.Creator<TitleEditParam>() {
		  public TitleEditParam createFromParcel(Parcel in) {
		      return new TitleEditParam(in);
		  }
		  public TitleEditParam[] newArray(int size) {
		      return new TitleEditParam[size];
		  }
		};
	}
	public TitleEditParam _param = new TitleEditParam();

    /**
     * Used when the fragment is recreated; the ids then come only from the restored _param.
     */
    public TitleEdit()
    {}

	public TitleEdit(String docId, String driveId)
	{
		super();

		_docId			= docId;
		_driveId		= driveId;
	}


    private String getDateString(Date date)
    {
		DateFormat		df				= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		return df.format(date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// ソフトキーボードを正常に表示させるためにTextView+DummyEditTextモードを使う
    	enableAutoDetectTextViewMode();

    	// _param is restored before the ids are needed. With the no-argument constructor, _docId
    	// and _driveId stay null until they are copied from _param below.
    	if (savedInstanceState != null) {
    		_param = savedInstanceState.getParcelable(TAG);
    	}
        mViewId = R.layout.dialog_title_edit;
        mTitleId = R.string.Cabinet_TitleEdit_Title;
        Dialog dlg = super.onCreateDialog(savedInstanceState);


        if(_param.isReadFlg){
        	_defaultTitle = _param.defaultTitle;
        	_docId = _param.docID;
        	_driveId = _param.driveID;
        }

		// タイトルテキスト
        _editText = (EditText)dlg.findViewById(R.id.Title_EditText);
        _editText.setHint(getResources().getString(R.string.Cabinet_NoTitle));
        _editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {	//テキストに変更があった後に呼ばれる
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	//テキストが変更される前に呼ばれる
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {		//テキストが変更された時に呼ばれる
				// Keeps _param.title in step with the box on every edit, including the setText
				// call below, so a saved state carries the text being typed.
				_param.title = _editText.getText().toString();
			}
		});

        try
        {
        	String		docTitle;
        	Date   	    updateDate;
        	Date        createDate;

        	if (_driveId != null && !_driveId.isEmpty())
        	{
        		// 管理情報からタイトルとタイムスタンプを取得
        		SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveId);
        		SdDocumentMetaDataBean info = sdDocMan.getDocumentInfo(_docId);

        		docTitle = info.getTitle();
        		updateDate = info.getContentsUpdate();
        		createDate = info.getContentsCreate();
		}
        	else
        	{
        		// 管理情報からタイトルとタイムスタンプを取得
        		DmDocumentManager mgr = DmDocumentManager.getInstance();
        		DmDocumentMetaData info = mgr.getDocumentInfo(_docId);

        		docTitle = info.getTitle();
       		updateDate = info.getUpdate();
        		createDate = info.getCreate();
        	}
    		// 元のタイトルを保存
        	// エディタ生成以後、2回目以降の生成の場合はパラメータから取得する。
        	String		title;
        	// On the first build, the stored title is used, with the no-title text substituted
        	// when it is null or empty, and it is remembered as _defaultTitle for the change check
        	// in onDone. Later builds restore whatever was typed.
        	if (!_param.isReadFlg)
        	{
            	title = docTitle;
	    		if (title == null || title.length() == 0)
	    			title = getResources().getString(R.string.Cabinet_NoTitle);
	    		_defaultTitle = title;
        	}else {
        		title = _param.title;
        	}

            // The no-title text is never placed in the box, so an untitled document opens with an
            // empty field showing that same text as a hint.
            if(title != null && !getResources().getString(R.string.Cabinet_NoTitle).equals(title)){
                _editText.setText(title);
                _editText.setSelection(title.length());
            }

    		// 作成日時
	        final UiTextView	createtime	= (UiTextView)dlg.findViewById(R.id.dlg_title_edit_createtime);
	        createtime.setText(getDateString(createDate));

	        // 更新日時
	        final UiTextView	update		= (UiTextView)dlg.findViewById(R.id.dlg_title_edit_timestamp);
	        update.setText(getDateString(updateDate));

        } catch (CmException ex) {
        	// The dialog is still returned. If loading failed on the first build, _defaultTitle
        	// stays null and onDone saves nothing.
        	CmLog.error(ex, "[TitleEdit] :: ERROR onCreateDialog:");
        	CabinetUtils.dmErrorAnalise(getActivity(), ex);
        }

        // エディタ生成以後二回目以降を考慮したパラメータ設定を記録
        _param.isReadFlg = true;
        // With isReadFlg set just above, every later build reuses these values instead of
        // reloading, even after a load failure.
        _param.defaultTitle = _defaultTitle;
        _param.docID = _docId;
        _param.driveID = _driveId;

        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
      super.onSaveInstanceState(outState);
      outState.putParcelable(TAG, _param);
    }

    @Override
    public void onDone(View view)
    {
    	// タイトル文字列の確認
        String title = _editText.getText().toString();
        // An empty entry is saved as the no-title text, so clearing a title stores that text
        // rather than an empty string.
        if (title == null || title.length() == 0)
            title = getResources().getString(R.string.Cabinet_NoTitle);
        String errorMsg = CabinetUtils.getValidDocumentTitleError(title);
        // On a validation error, the message is shown and the dialog stays open, because
        // super.onDone is skipped.
        if (errorMsg != null && errorMsg.length() > 0) {
        	CabinetUtils.showMsgDialog(getActivity(), errorMsg);
        	return;
        }

        // A save happens only when the title differs from the loaded one; pressing Done on an
        // unchanged title writes nothing.
        if (_defaultTitle != null && !_defaultTitle.equals(title))
        {
        	try
        	{
        		if (_driveId != null && !_driveId.isEmpty())
        		{
            		SdDriveDocumentManager sdDocMan	= SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveId);
          			// Failures on the drive path are reported through this block, from its
          			// argument, rather than as a CmException.
          			sdDocMan.updateDocumentTitle(_docId, title, null, new SdFailureBlock() {

						@Override
						public Void call() throws Exception {
							CabinetUtils.sdErrorAnalize(getActivity(), getArgument());
							return null;
						}
          			});
        		}
        		else
        		{
	        		// ドキュメント情報を取得して、タイトルを更新する
	        		DmDocumentManager mgr = DmDocumentManager.getInstance();
	        		// Read-modify-write: the full metadata is fetched, only its title is changed,
	        		// and the whole record is written back.
	        		DmDocumentMetaData info = mgr.getDocumentInfo(_docId);
	        		info.setTitle(title);
	        		mgr.updateDocumentInfo(info);
        		}
        	} catch (CmException ex) {
        		CmLog.error(ex, "[TitleEdit] :: ERROR onDone:");
            	CabinetUtils.dmErrorAnalise(getActivity(), ex);
            }
        }
        // This is reached after a save attempt even when that attempt threw a CmException, which
        // has already been reported above.
        super.onDone(view);
    }

    @Override
    public void onCancel(View view)
    {
        super.onCancel(view);
    }
}
