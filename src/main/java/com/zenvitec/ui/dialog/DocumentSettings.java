/*
 * A dialog fragment for editing a document's settings: user thumbnail, front cover, cover
 * printing, header, footer and text unit styles. All edited values live in _param and _unitStyles.
 * Callers fill them through the setters before the dialog is shown, and onCreateDialog binds the
 * widgets to them. Child dialogs send results back: DocumentThumbnail through set_background,
 * HeaderFooter through set_HeaderFooterString, and TextUnitStyle through a closed listener.
 * onSaveInstanceState parcels both values so a recreated dialog restores them. onDone posts
 * CMD_DOCUMENT_SETTING_DONE with this dialog attached, so the command reads the results through
 * the getters.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.un.text.model.UnitStyles;

import java.io.ByteArrayOutputStream;

public class DocumentSettings extends UiDialog {
    /**
     * Serves two purposes: DocumentThumbnail uses it as the fragment tag to find this dialog, and
     * onDone uses it as the key when attaching this dialog to the command context.
     */
    public static String TAG = "DocumentSettings";
    UiButton _thumbButton;
    ImageView _thumbPreview;
    /**
     * Subtitle shown on the thumbnail button whenever no thumbnail image is set; it is loaded only
     * when the thumbnail group is shown.
     */
    String _notthumbtext;
    /**
     * Single source of truth for the edited settings; getters, setters, widgets and the thumbnail
     * child dialog all read or write this instance.
     */
    DocSetParam _param = new DocSetParam();

	UiButton _headerButton, _footerButton;
	
    UiSwitch _coverPrintCheckView;

    private UnitStyles _unitStyles;
    UiButton _textStyleButton;

    /**
     * Rebuilt on each onCreateDialog, so a TextUnitStyle dialog that is still open can be pointed
     * at the current instance after recreation.
     */
    OnClosedListener _TextUnitStyleListener;
    static String _TextUnitStyleTag = "TextUnitStyle";
    TextUnitStyle _TextUnitStyleDlg;

    /**
     * Defaults are no front cover and cover printing on; the setters usually overwrite them before
     * the dialog is shown.
     */
    public DocumentSettings() {
        _param.coverpage = false;
        _param.coverprint = true;
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // State is restored before any view is set up, because every widget below is initialised
        // from _param.
        if (savedInstanceState != null) {
            _param = savedInstanceState.getParcelable("DocSetParam");
            _unitStyles = savedInstanceState.getParcelable("UnitStyles");
        }

        this.mViewId = R.layout.dialog_doc_settings;
        this.mTitleId = R.string.DocumentSetting_Title;

        Context context = NtEditorWindowController.getCurrentActivity().getApplicationContext();
        final Dialog dlg = super.onCreateDialog(savedInstanceState);

        // The thumbnail group appears only when thumbUsed is true, that is, the thumbnail type is
        // User. With Auto the group is hidden and _thumbButton and _thumbPreview stay null.
        if (!_param.thumbUsed) {
            // Hide the thumbnail group
            RelativeLayout thumb = (RelativeLayout) dlg.findViewById(R.id.dlg_doc_thumb_group);
            thumb.setVisibility(View.GONE);
        }
        else {
            _thumbButton = (UiButton) dlg.findViewById(R.id.dlg_doc_set_btn_thumb);
            if (_thumbButton != null) {
                _notthumbtext = context.getResources().getString(R.string.ThumbnailSetting_NotSpecify);
                _thumbButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 子ダイアログが未だ無かったら生成して開く
                        FragmentManager fm;
                        // Checking the tag first keeps repeated taps from opening a second
                        // thumbnail dialog.
                        if ((fm = getFragmentManager()).findFragmentByTag(DocumentThumbnail.TAG) == null) {
                            DocumentThumbnail subdlg = new DocumentThumbnail();
                            // The child copies the current used flag and image from _param; its
                            // choice comes back later through set_background.
                            subdlg.set_param(_param);
                            subdlg.show(fm, DocumentThumbnail.TAG);
                        }
                    }
                });
            }
            _thumbPreview = (ImageView) dlg.findViewById(R.id.dlg_doc_set_btn_img_thumb);
            // set current status
            if (_param.thumbImg != null) {
                _thumbPreview.setImageBitmap(_param.thumbImg);
            }
            else {
                _thumbButton.setSubTitle(_notthumbtext);
            }
        }

        // set OnCheckListener for front cover
        UiSwitch switchctr = (UiSwitch) dlg.findViewById(R.id.dlg_doc_set_chk_firstpage);
        // The initial state is set before the listener is attached, so this call does not run the
        // listener.
        switchctr.setChecked(_param.coverpage);
        switchctr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _param.coverpage = isChecked;
                // Turning the front cover off also disables the print-cover switch.
                changeCoverSwitch();
            }
        });

        // set presence of the item for print cover page
        if (NtPrintPDF.canPrint()) {
            dlg.findViewById(R.id.dlg_doc_set_cover_prt).setVisibility(View.VISIBLE);
            // set OnCheckListener for Cover Printoff
            _coverPrintCheckView = (UiSwitch) dlg.findViewById(R.id.dlg_doc_set_chk_cover_prt);
            _coverPrintCheckView.setChecked(_param.coverprint);
            _coverPrintCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _param.coverprint = isChecked;
                }
            });
        }

        _headerButton = (UiButton) dlg.findViewById(R.id.dlg_doc_set_btn_header);
        if ( _headerButton != null ) {
		    _headerButton.setSubTitle(_param.header);
		    _headerButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    FragmentManager fm;
				    // Header and footer share one fragment tag, so only one of the two editors can
				    // be open at a time.
				    if ((fm = getFragmentManager()).findFragmentByTag("HeaderFooterDialog") == null) {
					    HeaderFooter subdlg = new HeaderFooter();
					    // The title id also identifies the field: set_HeaderFooterString compares
					    // it with DocumentSetting_Header to decide whether the returned text is
					    // the header or the footer.
					    subdlg.set_dlgtitleid(R.string.DocumentSetting_Header);
					    subdlg.set_string(_param.header);
					    subdlg.show(fm, "HeaderFooterDialog");
				    }
			    }
		    });
        }

        _footerButton = (UiButton) dlg.findViewById(R.id.dlg_doc_set_btn_footer);
        if ( _footerButton != null ) {
		    _footerButton.setSubTitle(_param.footer);
		    _footerButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    FragmentManager fm;
				    if ((fm = getFragmentManager()).findFragmentByTag("HeaderFooterDialog") == null) {
					    HeaderFooter subdlg = new HeaderFooter();
					    subdlg.set_dlgtitleid(R.string.DocumentSetting_Footer);
					    subdlg.set_string(_param.footer);
					    subdlg.show(fm, "HeaderFooterDialog");
				    }
			    }
		    });
        }

        _TextUnitStyleListener = new OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle args, boolean ok) {
                // Styles are copied back only when the child closes with OK; a cancel leaves
                // _unitStyles unchanged.
                if (ok) {
                    _unitStyles = _TextUnitStyleDlg.getUnitStyles();
                }
            }
        };

        _textStyleButton = (UiButton) dlg.findViewById(R.id.dlg_doc_set_btn_textunit_def);
        if (_textStyleButton != null) {
            // set tap listener
            _textStyleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm;
                    if ((fm = getFragmentManager()).findFragmentByTag(_TextUnitStyleTag) == null) {
                        _TextUnitStyleDlg = new TextUnitStyle(_unitStyles, R.string.DocumentSetting_Textunit);
                        _TextUnitStyleDlg.setOnClosedListener(_TextUnitStyleListener);
                        _TextUnitStyleDlg.show(fm, _TextUnitStyleTag);
                    }
                }
            });
        }

        if (savedInstanceState != null) {
            // After recreation, an already open TextUnitStyle fragment is looked up and connected
            // to the new listener, so a later OK still updates _unitStyles here.
            _TextUnitStyleDlg = (TextUnitStyle)getFragmentManager().findFragmentByTag(_TextUnitStyleTag);
            if (_TextUnitStyleDlg != null) {
                _TextUnitStyleDlg.setOnClosedListener(_TextUnitStyleListener);
            }
        }

        // Brings the print-cover switch's enabled state into line with the possibly restored
        // coverpage value.
        changeCoverSwitch();

        restoreInstanceStateIfAvailable(dlg);

        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (outState != null) {
            // flag to reconstruct
            outState.putBoolean(Key_ReconstructDialogFlag, true);
            // Stored under the same keys that the start of onCreateDialog reads.
            outState.putParcelable("DocSetParam", _param);
            outState.putParcelable("UnitStyles", _unitStyles);
        }
    }
    
    @Override
    public void onDone(View v) {
        super.onDone(v);
        
        // With no editor instance, the base onDone still runs but no command is sent.
        final NtEditorWindowController editor = NtEditorWindowController.getInstance();
        if (editor != null) {
            final CmContext context = new CmContext();
            context.setExtData(TAG, this);
            
            // Run the command asynchronously
            CmTaskManager.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    editor.performCommand(NtCommand.CMD_DOCUMENT_SETTING_DONE, context);
                }
            });
        }
    }

    /**
     * Cover printing can only be changed while the document has a front cover.
     */
    void changeCoverSwitch() {
    	if (_coverPrintCheckView != null) {
    		_coverPrintCheckView.setEnabled(_param.coverpage);
    	}
    }

    public void set_HasFrontCover(boolean hasFrontCover) {
        _param.coverpage = hasFrontCover;
    }

    public boolean get_FrontCover() {
        return _param.coverpage;
    }

    public void set_PrintCover(boolean value) {
        _param.coverprint = value;
    }

    /**
     * Inverted meaning: returns true when cover printing is switched off.
     */
    public boolean get_NoFrontCoverOnPrinting() {
        return !_param.coverprint;
    }

    public void set_ThumbnailType(NtDocumentSettings.DocThumbnailType value) {
        // Every type other than Auto counts as a user thumbnail, and get_ThumbnailType maps that
        // back to User.
        if (value == NtDocumentSettings.DocThumbnailType.Auto) {
            _param.thumbUsed = false;
        }
        else {
            _param.thumbUsed = true;
        }
    }

    public NtDocumentSettings.DocThumbnailType get_ThumbnailType() {
        return _param.thumbUsed? NtDocumentSettings.DocThumbnailType.User : NtDocumentSettings.DocThumbnailType.Auto;
    }

    public void set_Thumbnail(Blob blob) {
        // Decoded through ImageUtils with a 64 by 64 target and the blob's own size, the same call
        // DocumentThumbnail uses for a picked image.
        _param.thumbImg = ImageUtils.createBitmapFromBlob(blob, 64, 64, ImageUtils.getBitmapSizeFromBlob(blob));
    }

    public void set_Header(String value) {
        _param.header = value;
    }

    public String get_Header() {
        return (_param.header);
    }

    public void set_Footer(String value) {
        _param.footer = value;
    }

    public String get_Footer() {
        return (_param.footer);
    }

    public UnitStyles get_unitStyles() {
        return _unitStyles;
    }

    public void set_unitStyles(UnitStyles _unitStyles) {
        this._unitStyles = _unitStyles;
    }

    /**
     * from DocumentThumbnail
     * @param param
     */
    public void set_background(DocumentThumbnail.ThumbnailSettingsParam param) {
        _param.thumbUsed = param.bgImageUsed;
        // When the thumbnail is turned off, both image and URI are cleared, so get_ThumbnailUri
        // then returns null.
        if (_param.thumbUsed == true) {
            _param.thumbImg = param.bgImage != null ? Bitmap.createBitmap(param.bgImage) : null;
            _param.thumbUri = param.bgImageUri;
        }
        else {
            _param.thumbImg = null;
            _param.thumbUri = null;
        }
        _thumbPreview.setImageBitmap(_param.thumbImg);
        
        // The "not specified" subtitle appears only while there is no image; otherwise the
        // subtitle is removed.
        if (_param.thumbImg == null) {
            _thumbButton.setSubTitle(_notthumbtext);
        }
        else {
            _thumbButton.setSubTitle(null);
        }
    }

    public boolean get_ThumbnailUsed() {
        return _param.thumbUsed;
    }

    public String get_ThumbnailUri() {
        return _param.thumbUri;
    }

	/**
	 * from HeaderFooter
	 * @param dlgtitleid
	 * @param text
	 */
	public void set_HeaderFooterString(int dlgtitleid, String text) {
		// Any title id other than the header id is treated as the footer.
		if (dlgtitleid == R.string.DocumentSetting_Header) {
			_param.header = text;
			_headerButton.setSubTitle(_param.header);
		}
		else {
			_param.footer = text;
			_footerButton.setSubTitle(_param.footer);
		}
	}

	/*-------------------------------------------------------------------------*/
    /**
     * parameter to pass between notebook & dialog
     */
    public static class DocSetParam implements Parcelable {
        /**
         * Decides whether the thumbnail group is shown at all and whether the image and URI are
         * kept.
         */
        public boolean  thumbUsed;      // see also set_ThumbnailType()
        public boolean  coverpage;      // see also set_HasFrontCover()
        public boolean  coverprint;     // see also set_PrintCover()
        
        public Bitmap   thumbImg;
        public String   thumbUri;
        
        public String   header;         // Header String
        public String   footer;         // Footer String

        @Override
        public int describeContents() {
            return 0;
        }
        
        public DocSetParam() {
        }
        
        /**
         * 
         * @param in
         */
        public DocSetParam(Parcel in) {
            // Reads fields in exactly the order writeToParcel writes them: a boolean array of
            // length 4, header, footer, URI, then the image length and bytes. The fourth boolean
            // is written as false and never read.
            boolean[] data = new boolean[4];
            int pos = 0;
            
            in.readBooleanArray(data);
            thumbUsed   = data[pos++];
            coverpage   = data[pos++];
            coverprint  = data[pos++];
            header = in.readString();
            footer = in.readString();
            
            thumbUri = in.readString();
            
            // A length of zero means no image. The writer still emits a one-byte array in that
            // case, and it is read here so the parcel stays aligned with what was written.
            int bsize = in.readInt();
            if (bsize > 0) {
                final byte[] ts = new byte[bsize];
                in.readByteArray(ts);
                thumbImg = BitmapFactory.decodeByteArray(ts, 0, ts.length);
            }
            else {
                final byte[] background = new byte[1];
                in.readByteArray(background);
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            boolean[] data = new boolean[4];
            int pos = 0;
            
            data[pos++] = thumbUsed;
            data[pos++] = coverpage;
            data[pos++] = coverprint;
            out.writeBooleanArray(data);
            out.writeString(header);
            out.writeString(footer);
            out.writeString(thumbUri);
            
            if (thumbImg != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect, and the bitmap is
                // restored with BitmapFactory.
                thumbImg.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] outImg = baos.toByteArray();
                out.writeInt(outImg.length);
                out.writeByteArray(outImg);
            }
            else {
                final byte[] background = new byte[1];
                out.writeInt(0);
                out.writeByteArray(background);
            }
        }
        /**
         * Required by Parcelable so that Bundle.getParcelable can rebuild the object in
         * onCreateDialog.
         */
        public static final Parcelable.Creator<DocSetParam> CREATOR = new Parcelable.Creator<DocSetParam>() {
            public DocSetParam createFromParcel(Parcel in) {
                return new DocSetParam(in);
            }

            public DocSetParam[] newArray(int size) {
                return new DocSetParam[size];
            }
        };
    }
}
