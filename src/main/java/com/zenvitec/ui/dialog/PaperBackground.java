/*
 * Lets the user pick a gallery image as a paper background, preview it at a chosen opacity, and
 * pick its layout, format and resolution. Settings live in one UiPaperSettingsParam, which
 * set_param fills, setSelectImage updates, and setSelectValus syncs from the controls before
 * saving or finishing. onDone has two paths, chosen by setIsSheet. In sheet mode the parameters go
 * to the editor as a paper-background command. Otherwise the full image is reloaded from its URI,
 * re-encoded and added as a library cover, and any open library background dialog is cancelled.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;

public class PaperBackground extends UiDialog{

	private static String TAG = "PaperBackground";
	private UiPaperSettingsParam _param = new UiPaperSettingsParam(); 
	private UiRadioGroup _groupLayout;
	private UiRadioGroup _groupKind;
	private UiRadioGroup _groupResolution;
	private UiButton _importImgBtn;
	private ImageView _bgImageView;
	private UiPlainSlider _imageOpacitySlider;
	private UiButtonHeader _btnDone;
	/**
	 * Chooses the onDone path: true sends settings to the editor, false builds a library cover
	 * image.
	 */
	private boolean _isSheet = false; 
	
	public void setIsSheet(boolean apply){
		_isSheet = apply;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			_param  = (UiPaperSettingsParam)savedInstanceState.getParcelable(TAG);
			_isSheet = savedInstanceState.getBoolean("IsSheet");
		}
		// Runs on every creation, after any restore and after set_param, so layout, format,
		// resolution and opacity always start from these values. The URI, bitmap and preset number
		// are kept.
		_param.bgImageUsed   = true;
		_param.bgImageLayout = UnBGImageUnit.Style.CENTER;
		_param.bgImageJpeg	 = true;
		_param.bgImageResHigh = false;
		_param.bgImageOpacity = 1.0f;
		
		mViewId  = R.layout.dialog_paperbackground;
		mTitleId = R.string.SheetBackGround_Image_Album;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_btnDone = (UiButtonHeader) dlg.findViewById(R.id.dlg_right_button);
		// Stays hidden until setSelectImage has an image to apply, so Done cannot run without a
		// URI.
		_btnDone.setVisibility(View.INVISIBLE);
		
		_groupLayout = (UiRadioGroup)dlg.findViewById(R.id.dlg_paper_bk_gr2);
		_groupKind = (UiRadioGroup)dlg.findViewById(R.id.dlg_paper_bk_gr_imgtype);
		_groupResolution = (UiRadioGroup)dlg.findViewById(R.id.dlg_paper_bk_gr_resolution);
		_importImgBtn = (UiButton)dlg.findViewById(R.id.dlg_paper_bk_btn_inport);
		_bgImageView = (ImageView)dlg.findViewById(R.id.dlg_paper_bk_img_preview);
		
		_imageOpacitySlider = (UiPlainSlider)dlg.findViewById(R.id.image_opacity);
		// The track is opaque black faded to alpha 25, against full black.
		int colorRGB = Color.argb(255, 0, 0, 0);
		_imageOpacitySlider.setSliderColor(ColorUtils.colorWithAlpha(colorRGB, 25), colorRGB);
		
		// Slider positions run 0 to 1000 and are divided by 1000 to get opacity, so 1000 starts it
		// fully opaque. The ticks label positions 0, 250, 500, 750 and 1000 with values 1, 25, 50,
		// 75 and 100.
		_imageOpacitySlider.setCurrentPos(1000);
		_imageOpacitySlider.setTickList(new UiPlainSlider.TickInfo[]{
				new UiPlainSlider.TickInfo(0, 1), 
				new UiPlainSlider.TickInfo(250, 25),
				new UiPlainSlider.TickInfo(500, 50), 
				new UiPlainSlider.TickInfo(750, 75), 
				new UiPlainSlider.TickInfo(1000, 100), 
		});
		_imageOpacitySlider.setValueChangedListener(new UiPlainSlider.IOnValueChanged() {
			
			@Override
			public void onValueChanged(int pos, int value, boolean finished) {
				// Fires on every move, not only when finished, so the preview fades live.
				updateThumbnail();
			}
		});
		
		// Must run after the radio groups are looked up, since it checks their default buttons.
		changeEnable();
		
		_importImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				wakeupGallery();
			}
		});
		
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// Copies the current control state into _param before it is parcelled, so a recreated
		// dialog gets the latest choices.
		setSelectValus();
		if(outState != null){
			outState.putBoolean(Key_ReconstructDialogFlag, true);
			outState.putParcelable(TAG, _param);
			outState.putBoolean("IsSheet", _isSheet);
		}
	}
	
	@Override
	public void onDone(View view) {
		// Syncs _param from the controls first, because both paths below read it.
		setSelectValus();
		super.onDone(view);
		
        NtEditorWindowController editor = NtEditorWindowController.getInstance();
        if (editor != null) {
            CmContext context = new CmContext();
            if(_isSheet){
                context.setExtData("UiPaperSettingsParam", _param);
                
                editor.performCommand(NtCommand.CMD_PAPER_BACK_SETTING_DONE, context);
            }else{
            	// Position 750, for example, gives opacity 0.75.
            	float opacity =  (float)_imageOpacitySlider.getCurrentPos()/1000.0f;
            	NtPageController.BGImageParams bgImageParams = new NtPageController.BGImageParams(); 
            	
            	// Depends on bgImageUri, which setSelectImage stores before Done becomes visible.
            	Uri uri = Uri.parse(_param.bgImageUri);
            	INtEditor activity = NtEditorWindowController.editorDelegate();
            	Blob blob = ImageUtils.createImageBlobFromUri(activity.getActivity(), uri, null);
            	// The resolution choice sets the bounds the full-size bitmap is scaled into.
            	int maxShortSide = AttachmentsManager.getBitmapShortSideSize(_param.bgImageResHigh);
            	int maxLongSide = AttachmentsManager.getBitmapLongSideSize(_param.bgImageResHigh);
            	Bitmap b = ImageUtils.createBitmapFromBlob(blob, maxShortSide, maxLongSide, null);
            	// JPEG quality is 80 for high resolution and 50 for normal. PNG passes 100, a
            	// value Android ignores for lossless PNG.
            	int cmp = 100;
            	if(_param.bgImageJpeg){
            		if(_param.bgImageResHigh){
                		cmp = 80;
                	}else{
                		cmp = 50;
                	}
            	}
            	bgImageParams.ImageBlob = ImageUtils.createBlobFromBitmap(b, _param.bgImageJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, cmp);
            	bgImageParams.Opacity = opacity;
            	bgImageParams.Style_2 = _param.bgImageLayout; 
            	// No background colour is used here; only the image carries the background.
            	bgImageParams.Color = null;
            	bgImageParams.ColorOpacity = 1.0f; 
            	LibraryBgImageViewDialog.addCoverFromLibrary(context, bgImageParams); 
            }
        }
        
		// This runs on both paths, so a library background dialog left open beneath this one is
		// cancelled as well.
		INtEditor activity = NtEditorWindowController.editorDelegate();
		Fragment fragment = activity.getActivity().getFragmentManager()
				.findFragmentByTag(LibraryBgImageViewDialog.TAG);
		if (fragment != null && fragment instanceof UiDialog) {
			((UiDialog)fragment).onCancel(view);
		}
	}
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}
	
	/**
	 * Layout index 0 is CENTER, 1 is FIT_TO_PAPER and 2 is FIT_TO_WHOLE_PAPER. Any other index,
	 * including none checked, falls to TILED. Kind index 0 means JPEG and anything else PNG. Any
	 * resolution index other than 0 means high.
	 */
	private void setSelectValus(){
		
		int id = _groupLayout.getCurrentButtonIndex();
		if(id == 0){
			_param.bgImageLayout = UnBGImageUnit.Style.CENTER;
		}else if(id == 1){
			_param.bgImageLayout = UnBGImageUnit.Style.FIT_TO_PAPER;
		}else if(id == 2){
			_param.bgImageLayout = UnBGImageUnit.Style.FIT_TO_WHOLE_PAPER;
		}else{
			_param.bgImageLayout = UnBGImageUnit.Style.TILED;
		}
		_param.bgImageJpeg = (_groupKind.getCurrentButtonIndex() == 0);
		_param.bgImageResHigh = (_groupResolution.getCurrentButtonIndex() != 0);
		_param.bgImageOpacity =  (float)_imageOpacitySlider.getCurrentPos()/1000.0f;
	}
	
	/**
	 * Sets the radio groups' starting choices by view id, not by index.
	 */
	private void changeEnable(){
		
		int id = R.id.dlg_paper_bk_btn_3;
		_groupLayout.setCurrentButton(id);
		
		id = R.id.dlg_paper_bk_btn_jpg;
		_groupKind.setCurrentButton(id);
		
		id = R.id.dlg_paper_bk_btn_normal;
		_groupResolution.setCurrentButton(id);
		
	}
	
	/**
	 * A bitmap is kept only when the source has bgImageUsed set and holds one; otherwise it is
	 * cleared. The opacity copied here is replaced by the default when onCreateDialog runs
	 * afterwards.
	 */
	public void set_param(UiPaperSettingsParam param){
		_param.bgImageUsed 	 = param.bgImageUsed;
		_param.bgImageResHigh  = param.bgImageResHigh;
		_param.bgImageJpeg  = param.bgImageJpeg;
		_param.bgImageLayout = param.bgImageLayout;
		_param.bgImageUri = param.bgImageUri;
		_param.bgImageOpacity = param.bgImageOpacity;
		_param.bgImagePresetNo = param.bgImagePresetNo;
		
		if(param.bgImageUsed && (param.bgImage != null)){
			_param.bgImage = Bitmap.createBitmap(param.bgImage);
		}else{
			_param.bgImage = null;
		}
	}
	
	/**
	 * Only starts the editor's image picker; the chosen image arrives later through
	 * setSelectImage.
	 */
	protected void wakeupGallery(){
		final INtEditor activity = NtEditorWindowController.editorDelegate();
		if(activity != null){
			activity.selectImageForPaperBackground();
		}
	}
	
	public void setSelectImage(Uri uri){
		// -1 marks a custom image rather than one of the built-in presets.
		_param.bgImagePresetNo = -1;
		_param.bgImageUri = uri.toString();
		
		INtEditor activity = NtEditorWindowController.editorDelegate();
		Blob _blob = ImageUtils.createImageBlobFromUri(activity.getActivity(), uri, null);
		// Only a thumbnail bounded to 64 by 64 is decoded here; onDone reloads the full image from
		// the URI.
		_param.bgImage = ImageUtils.createBitmapFromBlob(_blob, 64, 64, ImageUtils.getBitmapSizeFromBlob(_blob));
		_bgImageView.setImageBitmap(_param.bgImage);
		// Reapplies the current slider opacity to the new preview.
		updateThumbnail();
		_btnDone.setVisibility(View.VISIBLE);
	}
	
	private void updateThumbnail()
	{
		// Animates the preview's alpha to the slider ratio instead of changing the bitmap itself.
		float alpha =  (float)_imageOpacitySlider.getCurrentPos()/1000.0f;
		_bgImageView.animate().alpha(alpha);
	}
}
