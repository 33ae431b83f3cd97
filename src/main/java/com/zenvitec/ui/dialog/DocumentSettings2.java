/*
 * Builds a settings dialog for a note, or for a note template when created with a template type,
 * and collects the title, password, tags, header and footer, thumbnail, cover options, text unit
 * style, voice-file choice and share-template data into fields that the caller reads back through
 * getters. onCreateDialog first restores whatever onSaveInstanceState stored. It then builds the
 * views, hides the sections that do not apply to the dialog type, and wires each button to a child
 * dialog whose result is copied back only when that child closes with done. The plain settings
 * live together in a parcelable DocSetParam, so they survive recreation as one unit. In note mode,
 * onDone checks the title and posts a done command to the editor, passing this dialog as context
 * data.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskForDCLogin;
import com.zenvitec.ns.ui.NsCollaboMemberSettingsDialog;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.UnitStyles;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ノート設定ダイアログです。
 */
public class DocumentSettings2 extends UiDialog {
    /**
     * Used in onDone as the key under which this dialog is attached to the CmContext handed to the
     * editor command.
     */
    public static String TAG = "DocumentSettings2";
    
    /**
     * NoteSettings needs the editor's open document and shows title, tags, thumbnail and dates.
     * The two template types hide those sections and show the title-rule button instead. The
     * ordinal is persisted across recreation, so reordering the constants changes how saved state
     * is read back.
     */
    public enum DlgType {
        NoteSettings,
        NoteTemplateSettings,
        NoteTemplateCreate
    }

    /**
     * ダイアログパラメータを格納します。
     */
    public static class DocSetParam implements Parcelable {
        /**
         * Header text shown as the header button's subtitle and replaced when the header
         * sub-dialog closes with done.
         */
        public String header;
        public String footer;
        /**
         * Whether the first page is a cover; the cover-print switch is enabled only while this is
         * true.
         */
        public boolean coverpage;
        /**
         * Cover-print flag; it defaults to true in the outer constructor, and
         * getNoFrontCoverOnPrinting reports its negation.
         */
        public boolean coverprint;
        /**
         * When true in note mode, the thumbnail group is shown; getThumbnailType maps true to User
         * and false to Auto.
         */
        public boolean thumbUsed;
        public String thumbUri;
        /**
         * Thumbnail image; it travels through the parcel as PNG bytes rather than as a Bitmap
         * object.
         */
        public Bitmap thumbImg;
        /**
         * Title naming rule; setTitleRule stores an empty string in place of null or the localized
         * no-title text.
         */
        public String titleRule;
        public boolean isIncludeVoiceFile;

        /* (非 Javadoc)
         * @see android.os.Parcelable#describeContents()
         */
        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        /* (非 Javadoc)
         * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // booleanの配列を作成してParcelに書き込む。
            boolean[] bools = new boolean[] {
                    this.thumbUsed, this.coverpage, this.coverprint, this.isIncludeVoiceFile
            };
            // The four flags go first as one array, and the constructor below reads them back in
            // exactly this order: thumbUsed, coverpage, coverprint, isIncludeVoiceFile.
            dest.writeBooleanArray(bools);
            // その後は普通に書き込めばいい
            dest.writeString(this.header);
            dest.writeString(this.footer);

            dest.writeString(this.thumbUri);
            dest.writeString(this.titleRule);
            // bitmap
            if (this.thumbImg != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the bytes
                // produced.
                this.thumbImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                byte[] bytebuf = out.toByteArray();

                // The byte count is written first so the reader can size its buffer;
                // writeByteArray also writes its own length before the data.
                dest.writeInt(bytebuf.length);
                dest.writeByteArray(bytebuf);
            } else {
                // With no image, a zero count is followed by a one-byte array, so the reader
                // always finds an array in the stream. This keeps the reads aligned.
                byte[] bytebuf = new byte[1];
                dest.writeInt(0);
                dest.writeByteArray(bytebuf);
            }
        }

        /**
         * Required by the Parcelable contract so Bundle.getParcelable can rebuild DocSetParam
         * through the parcel constructor.
         */
        public static final Parcelable.Creator<DocSetParam> CREATOR
                = new Parcelable.Creator<DocSetParam>() {
            public DocSetParam createFromParcel(Parcel in) {
                return new DocSetParam(in);
            }

            public DocSetParam[] newArray(int size) {
                return new DocSetParam[size];
            }
        };

        /**
         * Leaves every string and the bitmap null and every flag false; the outer constructor then
         * sets the cover defaults.
         */
        public DocSetParam() {
        }

        /**
         * コンストラクタ
         *
         * @param in
         */
        public DocSetParam(Parcel in) {
            // ここの変数は、writeToParcel()で書き込んだ順に読み込む。
            boolean[] bools = new boolean[4];
            // The array must have length 4, because readBooleanArray rejects a length different
            // from the one written. Adding a flag means changing both this size and the writer.
            int currentIndex = 0;
            in.readBooleanArray(bools);
            this.thumbUsed = bools[currentIndex++];
            this.coverpage = bools[currentIndex++];
            this.coverprint = bools[currentIndex++];
            this.isIncludeVoiceFile = bools[currentIndex++];
            // その後は普通に読み込めばいい
            this.header = in.readString();
            this.footer = in.readString();
            this.thumbUri = in.readString();
            this.titleRule = in.readString();
            // Bitmap
            int nSize = in.readInt();
            // A positive count means PNG bytes follow; they are decoded back into a new Bitmap.
            if (0 < nSize) {
                byte[] bytebuf = new byte[nSize];
                in.readByteArray(bytebuf);
                this.thumbImg = BitmapFactory.decodeByteArray(bytebuf, 0, bytebuf.length);
            } else {
                // A count of zero matches the writer's one-byte placeholder, which must still be
                // consumed; thumbImg stays null.
                byte[] bytebuf = new byte[1];
                in.readByteArray(bytebuf);
            }
        }
    }

    /** ダイアログ呼び出し時のパラメータです。 */
    private DocSetParam _param;
    /** ダイアログ結果:作成日時(UTC時間日付文字列) */
    private String _create;
    /** ダイアログ結果:更新日時(UTC時間日付文字列) */
    private String _update;
    /** ダイアログ結果:タイトル */
    private String _title;
    /** ダイアログ結果:パスワード(未暗号化) */
    private String _password;
    /** ダイアログ結果:パスワード(暗号化済み) */
    private String _passwordHash;
    /** ダイアログ結果:タグ情報 */
    private ArrayList<Object> _tagIds;
    /** ダイアログ結果:ノートの文字単位を既定設定と同期するか否か */
    private boolean _useNoteSettingsForText;
    /** ダイアログ結果:文字単位スタイル */
    private UnitStyles _unitStyles;

    /** 個別コントロール:パスワードボタン */
    private UiButton _btnPassword;
    /** 個別コントロール:文字単位ボタン */
    private UiButton _btnTextUnit;
    /** 個別コントロール:カバーの印刷のチェック */
    private UiSwitch _chkCoverPrt;

    /** ノート設定画面を表示していたノート */
    private NtDocument _document;

    /**
     * Chooses which sections onCreateDialog shows and which title resource getDlgTitleResId
     * returns; it is restored from saved state by ordinal.
     */
    private DlgType _dlgType;

    /** コンストラクタ（ノート編集画面から設定する場合にのみ使用） */
    public DocumentSettings2() {
        // Note mode, used when the dialog is opened from the note editor.
        this(DlgType.NoteSettings);
    }

    /**
     * コンストラクタ
     *
     * @param dlgType ダイアログ種別
     */
    public DocumentSettings2(DlgType dlgType) {
        // Creates a fresh DocSetParam with the cover page off and cover printing on, so
        // getNoFrontCoverOnPrinting starts out false.
        _dlgType = dlgType;
        _param = new DocSetParam();
        _param.coverpage = false;
        _param.coverprint = true;
    }

    /**
     * 初期化を行います。
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation, the fields are restored with the same keys that onSaveInstanceState
        // writes; _param is replaced wholesale by the parcelled copy.
        if (savedInstanceState != null) {
            _passwordHash = savedInstanceState.getString("PasswordHash");
            _tagIds = getTagIds(savedInstanceState);
            _param = savedInstanceState.getParcelable("DocSetParam");
            _useNoteSettingsForText = savedInstanceState.getBoolean("UseNoteSettingsForText");
            _unitStyles = savedInstanceState.getParcelable("UnitStyles");
            // Reads the ordinal saved in onSaveInstanceState; for example, 0 maps back to
            // NoteSettings.
            _dlgType = DlgType.values()[savedInstanceState.getInt("DialogType")];
            _isVoiceGroupVisible = savedInstanceState.getBoolean("IsVoiceGroupVisible");
        }

        // Note mode needs the editor's current document; if there is none, no dialog is built and
        // null is returned.
        if(DlgType.NoteSettings == _dlgType) {
            _document = NtEditorWindowController.getInstance().getDocument();
            if (_document == null) {
                return null;
            }
        }

        // パラメータの文字列変換
        if(DlgType.NoteSettings == _dlgType) {
            // Creation and update strings are taken from the document here, before the views
            // exist, and shown later in the date labels.
            _create = _document.getDocumentCreate();
            _update = _document.getDocumentUpdate();
        }

        // レイアウト指定
        mViewId = R.layout.dialog_doc_settings2;
        // The layout and title resource are set ahead of the base call below that builds the
        // dialog.
        mTitleId = getDlgTitleResId();

        // 基底クラスを呼び出し
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // The title field is also read back in onDone, so it is kept in a field rather than a
        // local variable.
        _txtTitle = (EditText) dlg.findViewById(R.id.dlg_doc_set2_txt_title);
        assert _txtTitle != null;
        // In note mode, the localized no-title text is both the hint and the fallback value. An
        // empty or null _title is shown as that text.
        if(DlgType.NoteSettings == _dlgType) {
            String btnTitle = getString(R.string.Cabinet_NoTitle);
            _txtTitle.setHint(btnTitle);
            if( _title==null || _title.length()==0 ){
                _title = btnTitle;
            }
            _txtTitle.setText(_title);
        } else {
            // ノートのタイトル設定欄は必要ない
            View group = dlg.findViewById(R.id.titleGroup);
            // Template types have no document title, so the whole title group is removed from
            // layout.
            group.setVisibility(View.GONE);
        }

        // タイトル命名規則
        if(DlgType.NoteSettings != _dlgType) {
            // さくさく共有テンプレート作成 ※ ノート設定ダイアログ以外では、タイトル命名規則を有効に設定する
            final UiButton titleRuleBtn = (UiButton) dlg.findViewById(R.id.titleRuleBtn);
            // The title-rule button is made visible only for template types; in note mode it is
            // never shown.
            titleRuleBtn.setVisibility(View.VISIBLE);
            titleRuleBtn.setSubTitle(getTitleRule());
            // Opens the title-rule sub-dialog with the current rule. The result is stored through
            // setTitleRule, so a rule equal to the no-title text becomes an empty string.
            titleRuleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ダイアログ表示
                    final DocumentSettings_TitleRule subDlg = new DocumentSettings_TitleRule();
                    subDlg.titleRule = DocumentSettings2.this.getTitleRule();
                    subDlg.setOnClosedListener(new OnClosedListener() {
                        @Override
                        public void onDialogClosed(String tag, Bundle params, boolean done) {
                            if (done) {
                                // OK(ダイアログの終了が選択された場合のみ、結果を保存)
                                DocumentSettings2.this.setTitleRule(subDlg.titleRule);
                                // The subtitle is read back through getTitleRule, so it shows the
                                // normalized value rather than the raw text that was entered.
                                titleRuleBtn.setSubTitle(DocumentSettings2.this.getTitleRule());
                            }
                        }
                    });
                    subDlg.show(DocumentSettings2.this.getFragmentManager(), DocumentSettings_TitleRule.class.getName());
                }
            });
        }

        // isEnablePassword always returns true, so the button is always shown and wired.
        _btnPassword = (UiButton) dlg.findViewById(R.id.dlg_doc_set2_btn_password);
        assert _btnPassword != null;
        // The subtitle shows whether a password exists, judged only by the hash being non-empty.
        if (isEnablePassword()) {
            // パスワードの設定状態の表示
            setPasswordSubTitle(_btnPassword, _passwordHash);
            _btnPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ２重表示禁止
                    String tag = DocumentPassword.class.getName();
                    // A fragment already registered under the same tag means the password dialog
                    // is open, so a second tap does nothing.
                    if (getFragmentManager().findFragmentByTag(tag) == null) {
                        // ダイアログ呼び出し
                        DocumentPassword subDlg = new DocumentPassword();
                        // The password dialog gets this dialog as its parent; setReturnPassword
                        // stores a new password and hash and refreshes this button.
                        subDlg.setParent(DocumentSettings2.this);
                        subDlg.setPasswordHash(_passwordHash);
                        subDlg.show(DocumentSettings2.this.getFragmentManager(), tag);
                    }
                }
            });
        } else {
            _btnPassword.setVisibility(View.GONE);
        }

        // Tags apply only to a real note, so template types hide the button.
        UiButton btnTag = (UiButton) dlg.findViewById(R.id.dlg_doc_set2_btn_tag);
        assert btnTag != null;
        if(DlgType.NoteSettings == _dlgType) {
            btnTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = DocumentInfoTagList.class.getName();
                    // ２重表示禁止
                    if (DocumentSettings2.this.getFragmentManager().findFragmentByTag(tag) == null) {
                        // 現在の設定値をダイアログに設定し、表示する。
                        if( _tagIds == null ){
                            // Tags are fetched from the document on the first tap only. After
                            // that, the edited or restored list in _tagIds is used, so changes
                            // persist while the dialog stays open.
                            _tagIds = (ArrayList<Object>) _document.getDocumentTags();
                        }
                        // The sub-dialog receives the current list; _tagIds is replaced only when
                        // the sub-dialog closes with done.
                        final DocumentInfoTagList subDlg = new DocumentInfoTagList();
                        subDlg.setTagIds(_tagIds);
                        subDlg.setOnClosedListener(new OnClosedListener() {
                            @Override
                            public void onDialogClosed(String dlgTag, Bundle params, boolean done) {
                                if (done) {
                                    // OK(ダイアログの終了が選択された場合のみ、結果を保存)
                                    _tagIds = subDlg.getTagIds();
                                }
                            }
                        });
                        subDlg.show(DocumentSettings2.this.getFragmentManager(), tag);
                    }
                }
            });
        } else {
            btnTag.setVisibility(View.GONE);
        }

        // The header and footer buttons open the same HeaderFooter sub-dialog class, and each
        // passes its own title resource and initial text.
        final UiButton btnHeader = (UiButton) dlg.findViewById(R.id.dlg_doc_set2_btn_header);
        assert btnHeader != null;
        btnHeader.setSubTitle(_param.header);
        btnHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ２重表示禁止
                String tag = "HeaderFooterDialog";
                // Header and footer use the same fragment tag, so while either editor is open, a
                // tap on the other button is ignored.
                if (getFragmentManager().findFragmentByTag(tag) == null) {
                    // ダイアログ呼び出し
                    final HeaderFooter subDlg = new HeaderFooter();
                    subDlg.set_dlgtitleid(R.string.DocumentSetting_Header);
                    subDlg.set_string(_param.header);
                    subDlg.setOnClosedListener(new OnClosedListener() {
                        @Override
                        public void onDialogClosed(String tag, Bundle params, boolean done) {
                            if (done) {
                                String s = subDlg.get_text();
                                _param.header = s;
                                btnHeader.setSubTitle(s);
                            }
                        }
                    });
                    subDlg.show(DocumentSettings2.this.getFragmentManager(), "HeaderFooterDialog");
                }
            }
        });

        // Mirrors the header button but reads and writes _param.footer and uses the footer title.
        final UiButton btnFooter = (UiButton) dlg.findViewById(R.id.dlg_doc_set2_btn_footer);
        assert btnFooter != null;
        btnFooter.setSubTitle(_param.footer);
        btnFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ２重表示禁止
                String tag = "HeaderFooterDialog";
                if (getFragmentManager().findFragmentByTag(tag) == null) {
                    // ダイアログ呼び出し
                    final HeaderFooter subDlg = new HeaderFooter();
                    subDlg.set_dlgtitleid(R.string.DocumentSetting_Footer);
                    subDlg.set_string(_param.footer);
                    subDlg.setOnClosedListener(new OnClosedListener() {
                        @Override
                        public void onDialogClosed(String tag, Bundle params, boolean done) {
                            if (done) {
                                String s = subDlg.get_text();
                                _param.footer = s;
                                btnFooter.setSubTitle(s);
                            }
                        }
                    });
                    subDlg.show(DocumentSettings2.this.getFragmentManager(), "HeaderFooterDialog");
                }
            }
        });

        // The thumbnail group is shown only in note mode, and only when a user thumbnail was in
        // use when the dialog was built. If that is later switched off in the sub-dialog, the
        // group stays visible until the dialog is rebuilt.
        if (_param.thumbUsed && DlgType.NoteSettings == _dlgType) {
            RelativeLayout group = (RelativeLayout) dlg.findViewById(R.id.dlg_doc_set2_group_thumb);
            assert group != null;
            group.setVisibility(View.VISIBLE);

            final UiButton btnThumb = (UiButton) dlg.findViewById(R.id.dlg_doc_set2_btn_thumb);
            assert btnThumb != null;
            final ImageView imgThumb = (ImageView) dlg.findViewById(R.id.dlg_doc_set2_img_thumb);
            assert imgThumb != null;
            // Subtitle text used while no image is set; it is cleared once an image exists so that
            // only the preview shows.
            final String noThumbText = getString(R.string.ThumbnailSetting_NotSpecify);
            btnThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ２重表示禁止
                    String tag = DocumentThumbnail.TAG;
                    // DocumentThumbnail.TAG guards against opening the thumbnail dialog twice.
                    if (getFragmentManager().findFragmentByTag(tag) == null) {
                        // ダイアログ呼び出し
                        final DocumentThumbnail subDlg = new DocumentThumbnail();
                        subDlg.set_bgImageUsed(_param.thumbUsed);
                        subDlg.set_bgImage(_param.thumbImg);
                        subDlg.setOnClosedListener(new OnClosedListener() {
                            @Override
                            public void onDialogClosed(String tag, Bundle params, boolean done) {
                                if (done) {
                                    DocumentThumbnail.ThumbnailSettingsParam param = subDlg.get_param();
                                    // The thumbnail state is replaced only when the sub-dialog
                                    // closes with done. Cancelling keeps the previous flag, image
                                    // and URI.
                                    _param.thumbUsed = param.bgImageUsed;
                                    if(_param.thumbUsed) {
                                        // 背景イメージのコピーを設定
                                        _param.thumbImg = Bitmap.createBitmap(param.bgImage);
                                        _param.thumbUri = param.bgImageUri;
                                    } else {
                                        // Switching the user thumbnail off drops both the image
                                        // and its URI, so getThumbnailUri returns null afterwards.
                                        _param.thumbImg = null;
                                        _param.thumbUri = null;
                                    }
                                    // Passing null clears the preview, and the subtitle then shows
                                    // the not-specified text instead.
                                    imgThumb.setImageBitmap(_param.thumbImg);
                                    if (_param.thumbImg == null) {
                                        btnThumb.setSubTitle(noThumbText);
                                    } else {
                                        btnThumb.setSubTitle(null);
                                    }
                                }
                            }
                        });
                        subDlg.show(DocumentSettings2.this.getFragmentManager(), tag);
                    }
                }
            });
            // Initial state: an existing image fills the preview; otherwise the not-specified
            // subtitle is shown.
            if (_param.thumbImg != null) {
                imgThumb.setImageBitmap(_param.thumbImg);
            } else {
                btnThumb.setSubTitle(noThumbText);
            }
        }

        UiSwitch chkFirstPage = (UiSwitch) dlg.findViewById(R.id.dlg_doc_set2_chk_firstpage);
        assert chkFirstPage != null;
        // The checked state is set before the listener is attached, so this initial value does not
        // fire the listener.
        chkFirstPage.setChecked(_param.coverpage);
        chkFirstPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _param.coverpage = isChecked;
                // _chkCoverPrt is assigned further down, after this listener is attached, so the
                // listener checks for null before enabling it.
                if (_chkCoverPrt != null) {
                    _chkCoverPrt.setEnabled(_param.coverpage);
                }
            }
        });

        // 表紙の設定(先頭位置と表紙)
        {
            // The cover-print group is made visible for every dialog type.
            View group = dlg.findViewById(R.id.dlg_doc_set2_cover_prt);
            assert group != null;
            group.setVisibility(View.VISIBLE);

            _chkCoverPrt = (UiSwitch) dlg.findViewById(R.id.dlg_doc_set2_chk_cover_prt);
            assert _chkCoverPrt != null;
            _chkCoverPrt.setChecked(_param.coverprint);
            // Cover printing can only be changed while the first page is a cover; for example,
            // with coverpage false, the switch stays disabled whatever coverprint holds.
            _chkCoverPrt.setEnabled(_param.coverpage);

            _chkCoverPrt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _param.coverprint = isChecked;
                }
            });

        }

        // 文字入力単位設定の有効化
        UiSwitch chkUseNoteSettingsForText = (UiSwitch) dlg.findViewById(R.id.dlg_doc_set2_chk_use_system);
        assert chkUseNoteSettingsForText != null;
        // The text-unit button is usable only while this switch is on; the listener keeps the two
        // in step.
        chkUseNoteSettingsForText.setChecked(_useNoteSettingsForText);
        chkUseNoteSettingsForText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _useNoteSettingsForText = isChecked;
                if (_btnTextUnit != null) {
                    _btnTextUnit.setEnabled(_useNoteSettingsForText);
                }
            }
        });

        // 文字入力単位
        _btnTextUnit = (UiButton) dlg.findViewById(R.id.dlg_doc_set2_btn_textunit_def);
        // The button's enabled state is set from the flag so that it is correct before the switch
        // is first toggled.
        assert _btnTextUnit != null;
        _btnTextUnit.setEnabled(_useNoteSettingsForText);
        _btnTextUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ２重表示禁止
                String tag = TextUnitStyle.class.getName();
                // The TextUnitStyle class name is used as the tag, so a second tap while the style
                // dialog is open does nothing.
                if (getFragmentManager().findFragmentByTag(tag) == null) {

                    // ノート設定の時
                    if( DlgType.NoteSettings == _dlgType ){
                        // In note mode, the style is built from the document's text-unit settings
                        // on first use. After that, the edited or restored _unitStyles is reused.
                        if( _unitStyles==null ){
                            // ノート設定時
                            NtDocumentSettings docSettings = _document.getDocumentEditor().getDocumentSettings();
                            _unitStyles = new UnitStyles();

                            // フォント名
                            _unitStyles.fontFamilyName = docSettings.getTextUnitFontFamily();

                            // フォントサイズ
                            _unitStyles.fontSize = docSettings.getTextUnitFontSize();

                            // 文字色
                            Integer resInt = DataUtil.createUIColorWithCSSColorString(docSettings.getTextUnitFontColor());
                            // A colour string that DataUtil cannot parse gives null, and black is
                            // used instead.
                            _unitStyles.charColor = (resInt!=null) ? resInt.intValue() : Color.BLACK;

                            // 行の高さ
                            _unitStyles.lineHeight = docSettings.getTextUnitLineHeight();

                            // 罫線スタイル
                            _unitStyles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(docSettings.getTextUnitRuledLineStyle());

                            // 背景色
                            Integer resIntColor = DataUtil.createUIColorWithCSSColorString(docSettings.getTextUnitBackgroundColor());
                            // An unparseable background colour falls back to white before the
                            // alpha is applied.
                            int backgroundColor    = (resIntColor!=null) ? resIntColor.intValue() : Color.WHITE;
                            // The stored alpha is a fraction; for example, 0.5 × 255 = 127.5,
                            // which rounds to 128, and 1.2 × 255 = 306 is capped at 255.
                            int backgroundAlpha    = Math.round(Math.min(docSettings.getTextUnitBackgroundColorAlpha() * 255.0f, 255.0f));
                            // Combines the background colour with the computed alpha, so the
                            // stored bgColor carries the transparency as well as the colour.
                            int newBackgroundColor = ColorUtils.colorWithAlpha(backgroundColor, backgroundAlpha);
                            _unitStyles.bgColor = newBackgroundColor;

                            // 文字入力ユニットの枠
                            _unitStyles.unitBorderStyle = DataUtil.createBorderStyleFromString(docSettings.getTextUnitBorderStyle());
                        }
                    }

                    // ダイアログ呼び出し
                    final TextUnitStyle subDlg = new TextUnitStyle(_unitStyles, R.string.DocumentSetting_Textunit);
                    // The style is replaced only when the sub-dialog closes with done; cancelling
                    // keeps the previous style.
                    subDlg.setOnClosedListener(new OnClosedListener() {
                        @Override
                        public void onDialogClosed(String tag, Bundle params, boolean done) {
                            if (done) {
                                _unitStyles = subDlg.getUnitStyles();
                            }
                        }
                    });
                    subDlg.show(DocumentSettings2.this.getFragmentManager(), tag);
                }
            }
        });

        // 作成/更新日時
        if( DlgType.NoteSettings == _dlgType ){
            // The date labels show the strings read from the document earlier in this method.
            UiTextView lblCreate = (UiTextView) dlg.findViewById(R.id.dlg_doc_set2_lbl_create);
            assert lblCreate != null;
            lblCreate.setText(_create);

            UiTextView lblUpdate = (UiTextView) dlg.findViewById(R.id.dlg_doc_set2_lbl_update);
            assert lblUpdate != null;
            lblUpdate.setText(_update);
        } else {
            // このタイミングで View を所持していないので、View自体を非表示に
            View group = dlg.findViewById(R.id.noteInfoGroup);
            // Template types have no creation or update dates, so the whole info group is hidden.
            group.setVisibility(View.GONE);
        }

        // ボイスグループ
        if (_isVoiceGroupVisible) {
            // The voice group is shown only when setIsVoiceGroupVisible(true) was called before
            // creation, or when that flag was restored from saved state.
            dlg.findViewById(R.id.voiceGroup).setVisibility(View.VISIBLE);
            UiSwitch uiSwitch = (UiSwitch) dlg.findViewById(R.id.isIncludeVoiceFileSwitch);
            uiSwitch.setChecked(_param.isIncludeVoiceFile);
            uiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _param.isIncludeVoiceFile = isChecked;
                }
            });
        }

        // インスタンス復旧
        restoreInstanceStateIfAvailable(dlg);

        // restoreInstanceStateIfAvailable runs above, after all views and listeners are in place,
        // and then the finished dialog is returned.
        return dlg;
    }

    /**
     * Writes the same keys that onCreateDialog reads back; a key renamed in one place and not the
     * other would be lost on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Sets the reconstruct flag declared in the base class, alongside the dialog's own state.
        outState.putBoolean(Key_ReconstructDialogFlag, true);

        outState.putString("PasswordHash", _passwordHash);
        outState.putSerializable("TagIds", _tagIds);
        outState.putParcelable("DocSetParam", _param);
        outState.putBoolean("UseNoteSettingsForText", _useNoteSettingsForText);
        outState.putParcelable("UnitStyles", _unitStyles );
        // The dialog type is stored as its ordinal; for example, NoteTemplateCreate is stored as
        // 2.
        outState.putInt("DialogType", _dlgType.ordinal());
        outState.putBoolean("IsVoiceGroupVisible", _isVoiceGroupVisible);

        // The share-template switch is saved only when it exists, so the key is absent otherwise.
        if (_isShareTemplateSwitch != null) {
            outState.putBoolean("IsShareTemplateSwitch", _isShareTemplateSwitch.isChecked());
        }
    }

    /**
     * 該当するタグIdを取得します。
     *
     * @param savedInstanceState インスタンスデータ
     * @return タグIDリスト
     */
    private ArrayList<Object> getTagIds(Bundle savedInstanceState) {
        // The tag list is stored as a Serializable; the result is null when no tags were saved.
        return (ArrayList<Object>) savedInstanceState.getSerializable("TagIds");
    }

    /**
     * In note mode, the title is checked before the dialog closes. Template types close straight
     * away through the base class.
     */
    @Override
    public void onDone(View v) {
        if(DlgType.NoteSettings == _dlgType) {
            _title = _txtTitle.getText().toString();
            // An empty title is replaced by the localized no-title text, the same fallback used
            // when the dialog was built.
            if( _title==null || _title.length()==0 ){
                _title = getString(R.string.Cabinet_NoTitle);
    	    }
            // A non-empty message means the title is not valid. The message is shown and the
            // dialog stays open, because the base onDone is not called.
            String msg = CabinetUtils.getValidDocumentTitleError(_title);
            if( msg != null && 0 < msg.length() ){
                // 有効でないタイトル
                    CmUtils.confirmDialog( msg, null, null );
            } else {
                // Editorへ、OKタップを通知する。
                super.onDone(v);
                    // The done command is sent only when an editor instance exists.
                    final NtEditorWindowController editor = NtEditorWindowController.getInstance();
                    if( editor != null ){
                    final CmContext context = new CmContext();
                    // The editor receives this dialog under TAG and reads the results through its
                    // getters.
                    context.setExtData(TAG, this);
                    // Posting on the task manager's handler runs the command after onDone has
                    // returned, not inside this call.
                    CmTaskManager.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            editor.performCommand(NtCommand.CMD_DOCUMENT_SETTING2_DONE, context);
                        }
                    });
                }
            }
        } else {
            super.onDone(v);
        }
    }

    /**
     * Adds nothing to the base cancel; the edited fields are simply not sent to the editor.
     */
    @Override
    public void onCancel(View v) {
        super.onCancel(v);
    }

    /**
     * パスワードリターン
     *
     * @param password
     * @param passwordHash
     */
    public void setReturnPassword(String password, String passwordHash) {
        // Stores both the plain and the hashed password and refreshes the password button's
        // subtitle.
        _password = password;
        _passwordHash = passwordHash;
        setPasswordSubTitle(_btnPassword, _passwordHash);
    }

    /**
     * タイトルを取得します。
     *
     * @return タイトル
     */
    public String getTitle() {
        // Holds the value read from the title field in onDone, or the value passed to setTitle
        // before the dialog is built.
        return _title;
    }

    /**
     * タイトルを設定します。
     *
     * @param title タイトル
     */
    public void setTitle(String title) {
        // Read when the dialog is built; a null or empty value is shown as the no-title text.
        _title = title;
    }

    /**
     * パスワードを取得します。
     *
     * @return パスワード
     */
    public String getPassword() {
        return _password;
    }

    /**
     * パスワードHashを取得します。
     *
     * @return パスワードHASH
     */
    public String getPasswordHash() {
        return _passwordHash;
    }

    /**
     * パスワードHash設定します。
     */
    public void setPasswordHash(String passwordHash) {
        _passwordHash = passwordHash;
    }

    /**
     * ノートに紐づいたタグ情報を取得します。
     */
    public ArrayList<Object> getTagIds() {
        // Null unless the tag dialog was opened, tags were restored from saved state, or another
        // path filled the list.
        return _tagIds;
    }

    /**
     * The header and footer accessors read and write DocSetParam directly, so values set before
     * creation become the buttons' initial subtitles.
     */
    public String getHeader() {
        return _param.header;
    }

    public void setHeader(String s) {
        _param.header = s;
    }

    public String getFooter() {
        return _param.footer;
    }

    public void setFooter(String s) {
        _param.footer = s;
    }

    public NtDocumentSettings.DocThumbnailType getThumbnailType() {
    	// A user thumbnail maps to User, and anything else maps to Auto.
    	return _param.thumbUsed ? NtDocumentSettings.DocThumbnailType.User : NtDocumentSettings.DocThumbnailType.Auto;
    }

    /**
     * Returns the raw flag behind getThumbnailType.
     */
    public boolean getThumbnailUsed(){
        return _param.thumbUsed;
    }

    /**
     * Null after the user thumbnail is switched off in the sub-dialog.
     */
    public String getThumbnailUri() {
        return _param.thumbUri;
    }

    public void setThumbnailType(NtDocumentSettings.DocThumbnailType thumbType) {
		// Only Auto clears the flag; any other thumbnail type turns the user thumbnail on.
		if(thumbType ==  NtDocumentSettings.DocThumbnailType.Auto){
			_param.thumbUsed = false;
		} else {
			_param.thumbUsed = true;
		}
    }

    /**
     * サムネイル設定
     *
     * 設定用のダイアログでは画像が外部ファイルの場合もあるけど、NTの設定用では意味ないから Blob にした
     */
    public void setThumbnail(Blob blob) {
        // The source size is read first and passed along with the 64×64 target to build the
        // bitmap.
        Size size = ImageUtils.getBitmapSizeFromBlob(blob);

        // 32px*2の部分も必要なので、64pxの領域を確保する。
        _param.thumbImg = ImageUtils.createBitmapFromBlob(blob, 64, 64, size);
    }

    /**
     * Whether the first page is a cover, as last set by the switch or by setFrontCover.
     */
    public boolean getFrontCover() {
        return _param.coverpage;
    }

    public void setFrontCover(boolean coverpage) {
        _param.coverpage = coverpage;
    }

    /**
     * Inverted view of coverprint; for example, after setPrintCover(true) this returns false.
     */
    public boolean getNoFrontCoverOnPrinting() {
        return !_param.coverprint;
    }

    /**
     * Takes the positive sense, the opposite of getNoFrontCoverOnPrinting.
     */
    public void setPrintCover(boolean coverprint) {
        _param.coverprint = coverprint;
    }

    /**
     * 文字単位でノートの設定を使用するかどうかを取得します。
     *
     * @return true:ノートの設定を使用する
     */
    public boolean getUseNoteSettingsForText() {
        // Also decides whether the text-unit button is enabled when the dialog is built.
        return _useNoteSettingsForText;
    }

    /**
     * 文字単位でノートの設定を使用するかどうかを設定します。
     *
     * @param useNoteSettingsForText ノートの設定を使用するならば true
     */
    public void setUseNoteSettingsForText(boolean useNoteSettingsForText) {
        // Call before the dialog is built so that the switch and the text-unit button start in the
        // right state.
        _useNoteSettingsForText = useNoteSettingsForText;
    }

    /**
     * コンポーネントの文字単位設定を取得します。
     *
     * @return 文字単位の設定
     */
    public UnitStyles getUnitStyles() {
        // In note mode, this is null until the text-unit dialog is opened, unless it was set or
        // restored.
        return _unitStyles;
    }

    /**
     * コンポーネントの文字単位設定を設定します。
     *
     * @param unitStyles 文字単位の設定
     */
    public void setUnitStyles(UnitStyles unitStyles) {
        // A non-null value set here is passed to the text-unit dialog as is, without being rebuilt
        // from the document's settings.
        _unitStyles = unitStyles;
    }

    /**
     * 個別コントロール：パスワードボタンの有効状態を取得します。
     * (現状は常時有効です。)
     *
     * @return パスワードボタンの有効状態
     */
    private boolean isEnablePassword() {
        // Always true, so the password button is never hidden.
        return true;
    }

    /**
     * パスワードボタンの状態に合わせて、サブタイトルを設定します。
     *
     * @param btn 該当ボタン
     * @param passwordHash パスワードHash文字列
     */
    private void setPasswordSubTitle(UiButton btn, String passwordHash) {
        // Any non-empty hash counts as a set password; null and empty both show the none text.
        if (passwordHash != null && passwordHash.length() > 0) {
            btn.setSubTitle(getString(R.string.DocumentSetting_Password_Exist));
        } else {
            btn.setSubTitle(getString(R.string.DocumentSetting_Password_None));
        }
    }

    /**
     * DlgTypeに合わせたタイトル表示文字列を取得します。
     * @return
     */
    private int getDlgTitleResId() {
        // NoteSettings is also the default if the switch does not set the id.
        int id = R.string.DocumentSetting_Note_Setting;
        switch (_dlgType) {
        case NoteSettings:
            id = R.string.DocumentSetting_Note_Setting;
            break;
        case NoteTemplateCreate:
            id = R.string.Editor_NoteTemplate_Create;
            break;
        case NoteTemplateSettings:
            id = R.string.Editor_NoteTemplate_Setting;
            break;
        }

        return id;
    }

    private EditText _txtTitle;

    /**
     * 「タイトル命名規則」を設定します。
     * @param titleRule
     */
    public void setTitleRule(String titleRule){
        
        // The no-title string is loaded through the application context, so this works even before
        // the dialog is attached.
        String title = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_NoTitle);
        // Null, or text equal to the no-title string, is stored as an empty rule; for example,
        // passing the no-title text gives "".
        if( titleRule == null || titleRule.equals(title) ){
            _param.titleRule = "";
        } else {
            // Any other text is stored unchanged.
            _param.titleRule = titleRule;
        }
    }

    /**
     * 「タイトル命名規則」を取得します。
     * @return
     */
    public String getTitleRule(){
        // Returns the normalized rule held in DocSetParam, which is saved and restored with it.
        return _param.titleRule;
    }

    /**
     * Controls whether onCreateDialog shows the voice-file switch; it is saved and restored with
     * the other state.
     */
    private boolean _isVoiceGroupVisible;

    /**
     * ボイスグループを表示するか否かを設定します。
     * <p>
     * このメソッドは、{@link #onCreateDialog}がコールされる前にコールしてください。
     * </p>
     */
    public void setIsVoiceGroupVisible(boolean visible) {
        // Must be set before onCreateDialog runs, because the voice group is shown or hidden only
        // while the dialog is being built.
        _isVoiceGroupVisible = visible;
    }

    /**
     * 音声メモ保存設定を取得します。
     * @return
     */
    public boolean isIncludeVoiceFile() {
        // Reflects the voice switch, or the restored value, when the group is shown.
        return _param.isIncludeVoiceFile;
    }

	// さくさく共有テンプレート作成 関連
	// ------------------------------------------------------------------------

	/** さくさく共有テンプレート作成 ON/OFF スイッチ */
	private UiSwitch _isShareTemplateSwitch;
	/** さくさく共有テンプレート作成 設定ボタン */
	private UiButton _shareTemplateSettingButton;

	/**
	 * Disables the share-template setting button.
	 */
	void handleIsShareTemplateSwitch(){
		_shareTemplateSettingButton.setEnabled( false);
	}

	/**
	 * 「...」ボタンタップ時の処理
	 */
	void handleShareTemplateSettingButtonTap() {
		// Without a network connection, an offline alert is shown and nothing else happens.
		if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
			NsCollaboUtils.showAlertMessage(CmUtils.loadString(R.string.AnytimeNotify_Dialog_Msg_Offline), CmUtils.loadString(R.string.ManageParticipantsDlg_Role_Title));
			return;
		}

		// The validator returns a string resource id for its message; 0 means the dictionary is
		// valid.
		int errorMsg = NsCollaboUtils.validateShareTemplateDic(_shareTemplateDic);
		if (errorMsg != 0) {
			NsCollaboUtils.showAlertMessage(CmUtils.loadString(errorMsg), CmUtils.loadString(R.string.ManageParticipantsDlg_Role_Title));
			return;
		}

		// 初期化
		String roomType = (String) _shareTemplateDic.get("roomType");
		// A missing list becomes an empty one, so the member dialog always receives three non-null
		// lists.
		List<Map<String, Object>> presenterArray = getUserArrayFromTemplateDic("presenterArray");
		List<Map<String, Object>> speakerArray = getUserArrayFromTemplateDic("speakerArray");
		List<Map<String, Object>> visitorArray = getUserArrayFromTemplateDic("visitorArray");

		// 共有設定ダイアログ表示
		INsCollaboAction afterAction = new INsCollaboAction() {
			@Override
			public void action(boolean isCancelled) {
				// The member dialog is shown only when the login step finishes without being
				// cancelled.
				if (!isCancelled) {
					NsCollaboMemberSettingsDialog dlg = new NsCollaboMemberSettingsDialog();
					// The member dialog is given this dialog along with the room type and the
					// three role lists read above.
					dlg.m_documentSettingsDlg = DocumentSettings2.this;
					dlg.m_roomType = roomType;
					// The owner fields and this user's fields are passed as null.
					dlg.m_ownerUserId = null;
					dlg.m_ownerNickName = null;
					dlg.m_ownerAddress = null;
					dlg.m_presenterArray = presenterArray;
					dlg.m_speakerArray = speakerArray;
					dlg.m_visitorArray = visitorArray;
					dlg.m_myUserId = null;
					dlg.m_myAddress = null;
					dlg.show(getFragmentManager(), "NsCollaboMemberSettingsDialog");
				}
			}
		};

		// ドキュメントクラウドへのログイン
		NsCollaboBgTaskForDCLogin bgTask = new NsCollaboBgTaskForDCLogin(afterAction);
		// The login task was created with afterAction, which it receives to act on once login
		// completes.
		bgTask.doInBackground();
	}

	/**
	 * Reads a role list from the template dictionary, using an unchecked cast to the list-of-maps
	 * type.
	 */
	List<Map<String, Object>> getUserArrayFromTemplateDic(String key) {
		List<Map<String, Object>> retArray = (List<Map<String, Object>>) _shareTemplateDic.get(key);
		if (retArray == null) {
			// A missing key gives a new empty list; that list is not written back into the
			// dictionary.
			retArray = new ArrayList<Map<String, Object>>();
		}
		return retArray;
	}


    /**
     * Null until setShareTempateSetting or setShareTemplateDic is called;
     * handleShareTemplateSettingButtonTap reads it.
     */
    Map<String, Object> _shareTemplateDic;

    /**
     * さくさく共有テンプレート作成用の辞書をセットします。
     * @param roomType
     * @param presenterArray
     * @param speakerArray
     * @param visitorArray
     */
	public void setShareTempateSetting(String roomType, List<Map<String, Object>> presenterArray, List<Map<String, Object>> speakerArray, List<Map<String, Object>> visitorArray) {
        // companyId is declared as a local so that the initializer block below can capture it.
        String companyId = null;

        // init _shareTemplateDic
        // The map is rebuilt as version 1 with companyId always null; the lists passed in are
        // stored as given, not copied.
        _shareTemplateDic = new HashMap<String, Object>() {
            {
                // Any previous dictionary is replaced entirely by these six entries.
                put("version",			 Integer.valueOf(1));
                put("companyId",		 companyId);
                put("roomType",			 roomType);
                put("presenterArray",	 presenterArray);
                put("speakerArray",		 speakerArray);
                put("visitorArray",		 visitorArray);
            }
        };
    }

	/**
	 *  共有テンプレートのプロパティセット
	 */
	Map<String,Object> shareTemplateDic() {
		// Returns the stored map itself, so changes made by the caller affect this dialog's
		// dictionary.
		return _shareTemplateDic;
	}
	/**
	 * Replaces the dictionary with the given map as is; null is accepted and stored.
	 */
	void setShareTemplateDic(Map<String,Object> value) {
        _shareTemplateDic = value;
    }
}
