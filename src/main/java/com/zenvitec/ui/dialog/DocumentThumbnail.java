/*
 * A child dialog of DocumentSettings for choosing whether a user thumbnail is used and which image
 * it shows. State lives in _param. set_param seeds it from the parent before showing, the radio
 * group toggles the used flag, and the import button asks the editor to pick an image, which is
 * applied through setSelectImage. On Done the parent is found by its fragment tag and receives
 * _param through set_background. _param is parcelled under TAG, so it survives recreation.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;

import java.io.ByteArrayOutputStream;

public class DocumentThumbnail extends UiDialog {
	/**
	 * DocumentSettings uses this tag to avoid opening a second instance; it is also the key for
	 * the saved parameters.
	 */
	public static String TAG = "DocumentThumbnail";
	private ImageView _bgImageView;
	private UiRadioGroup _groupBackgroundEnable;
	
	private UiButton _importImgBtn;

	ThumbnailSettingsParam _param = new ThumbnailSettingsParam();

	public boolean is_thumbUsed() {
		return _param.bgImageUsed;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
            _param = savedInstanceState.getParcelable(TAG);
        }
        
    	mViewId = R.layout.dialog_doc_thumb;
        mTitleId = R.string.Documentsetting_Thumbnail;

        Dialog dlg = super.onCreateDialog(savedInstanceState);
        
        _groupBackgroundEnable = (UiRadioGroup) dlg.findViewById(R.id.dlg_doc_thumb_grp_used);
        _importImgBtn = (UiButton) dlg.findViewById(R.id.dlg_doc_thumb_btn_import);

        // The button is selected before the listener is attached, so this initial selection does
        // not run the listener.
        if(_param.bgImageUsed) {
        	_groupBackgroundEnable.setCurrentButton(R.id.dlg_doc_thumb_btn_use);
        }
        else {
        	_groupBackgroundEnable.setCurrentButton(R.id.dlg_doc_thumb_btn_none);
        }

        _groupBackgroundEnable.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the "use" button means no user thumbnail.
                if (checkedId == R.id.dlg_doc_thumb_btn_use) {
                	_param.bgImageUsed = true;
                }
                else {
                	_param.bgImageUsed = false;
                }
                changeEnable();
            }
        });

        _bgImageView = (ImageView) dlg.findViewById(R.id.dlg_doc_thumb_preview);

        // 現在のImageの設定
        if ( _param.bgImage != null ) {
        	_bgImageView.setImageBitmap( _param.bgImage );
        }
        
            // ギャラリー起動ボタンのクリック
    		_importImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	wakeupGallery();
                }
    		});
        
        // Applies the enable and visibility state for the seeded or restored flag.
        this.changeEnable();
        
        restoreInstanceStateIfAvailable(dlg);
        
        return dlg;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (outState != null) {
            // flag to reconstruct
            outState.putBoolean(Key_ReconstructDialogFlag, true);
            outState.putParcelable(TAG, _param);
        }
    }
    
    /**
     * 
     * @param param 
     */
    public void set_param( DocumentSettings.DocSetParam param ) {
    	// Only the used flag and the image are taken; the parent's thumbUri is not copied, and
    	// bgImageUri is set only by setSelectImage. A null parent image leaves any existing
    	// bgImage in place.
    	_param.bgImageUsed = param.thumbUsed;
    	if ( param.thumbImg != null ) {
    		_param.bgImage = Bitmap.createBitmap(param.thumbImg);
    	}
    }
    
    /**
     * 
     * @param used
     */
    public void set_bgImageUsed( boolean used ) {
    	_param.bgImageUsed = used;
    }
    
    /**
     * 
     * @param img
     */
    public void set_bgImage( Bitmap img ) {
    	// A null image is ignored, so the existing image is kept.
    	if ( img != null ) {
    		_param.bgImage = Bitmap.createBitmap(img);
        }
    }
    
    public ThumbnailSettingsParam get_param() {
    	return (_param);
    }
    
	@Override
	public void onDone(View v) {
		super.onDone(v);
		
		// Show ダイアログのFragmentを取得
        final INtEditor activity = NtEditorWindowController.editorDelegate();
        if (activity != null)
		{
			// The parent is looked up in the editor activity's fragment manager; if it is not
			// found, the choice is dropped.
			DocumentSettings dlg = (DocumentSettings) activity.getActivity().getFragmentManager().findFragmentByTag(DocumentSettings.TAG);
			if (dlg != null) {
				dlg.set_background(_param); 
			}
		}
	}

	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

    /**
     * When the thumbnail is not used, the import button is disabled and the preview is removed
     * from the layout with GONE.
     */
    private void changeEnable() {
            _importImgBtn.setEnabled(_param.bgImageUsed);
            if(_param.bgImageUsed) {
            	_bgImageView.setVisibility( View.VISIBLE );
            }
            else {
            	_bgImageView.setVisibility( View.GONE );
            }
    }

    /**
     * Wake up gallery.
     */
    protected void wakeupGallery() {
        // Without an editor delegate the tap does nothing; otherwise the editor handles image
        // selection.
        final INtEditor activity = NtEditorWindowController.editorDelegate();
        if (activity != null) {
            activity.selectDocThumbnailImage();
        }
    }
    
    /**
     * 
     * @param data
     */
    public void setSelectImage(Uri data) {
        final INtEditor activity = NtEditorWindowController.editorDelegate();
        if (activity != null) {
	        Blob blob = ImageUtils.createImageBlobFromUri(activity.getActivity(),
	                data, null);
	        // The image is loaded into a blob and decoded with a 64 by 64 target, matching
	        // DocumentSettings.set_Thumbnail. The URI string is kept so the parent can return it
	        // from get_ThumbnailUri.
	        _param.bgImage = ImageUtils.createBitmapFromBlob(blob, 64, 64, ImageUtils.getBitmapSizeFromBlob(blob));
	        _param.bgImageUri = data.toString();
	        
	        _bgImageView.setImageBitmap( _param.bgImage );
        }
    }

    /*-------------------------------------------------------------------*/
    public static class ThumbnailSettingsParam implements Parcelable {
    	public boolean bgImageUsed = false;
        public Bitmap  bgImage;
        
        public String  bgImageUri;
        
        /**
         * 
         * @param in
         */
        public ThumbnailSettingsParam( Parcel in ) {
            // The parcel layout is: image length, then the image bytes, or zero followed by a
            // one-byte placeholder; then a one-element boolean array; then the URI. writeToParcel
            // must write in this same order.
            int size = in.readInt();
            if (size > 0) {
                final byte[] background = new byte[size];
                in.readByteArray(background);
                bgImage = BitmapFactory.decodeByteArray(background, 0,
                        background.length);
            }
            else {
                final byte[] background = new byte[1];
                in.readByteArray(background);
            }

            boolean[] array=new boolean[1];
            in.readBooleanArray(array);
            bgImageUsed = array[0];

            bgImageUri = in.readString();
        }

        public ThumbnailSettingsParam() {
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
            if (bgImage != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bgImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] outImg = baos.toByteArray();
                out.writeInt(outImg.length);
                out.writeByteArray(outImg);
            }
            else {
                final byte[] background = new byte[1];
                out.writeInt(0);
                out.writeByteArray(background);
            }
            
            boolean[] array=new boolean[1];
            array[0] = bgImageUsed;
            out.writeBooleanArray(array);

            out.writeString(bgImageUri);
       }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<ThumbnailSettingsParam> CREATOR = new Parcelable.Creator<ThumbnailSettingsParam>() {
            public ThumbnailSettingsParam createFromParcel(Parcel in) {
                return new ThumbnailSettingsParam(in);
            }

            public ThumbnailSettingsParam[] newArray(int size) {
                return new ThumbnailSettingsParam[size];
            }
        };
    }
}
