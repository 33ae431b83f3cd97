/*
 * Shows six preset background buttons, an album button and a preview of the current background.
 * Tapping a preset writes it into the shared UiPaperSettingsParam and finishes at once, sending
 * that parameter to the editor as a paper-background command. The album button opens
 * PaperBackground, seeded with the current parameter, for a gallery image. set_param,
 * set_background and set_bgImageParams fill the parameter from other callers before or while the
 * dialog is shown.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.un.bgimage.UnBGImageUnit;

public class PaperBackgroundPreset extends UiDialog implements View.OnClickListener {

    static String TAG = "PaperBackgroundPreset";

    private UiPaperSettingsParam _param = new UiPaperSettingsParam();

    /**
     * Holds one button per entry of btnid; its size, six, must match btnid and the loops below.
     */
    private ImageButton [] _prebtn = new ImageButton[6];

	ImageView _preview;
	
    private static int[] btnid = {
        R.id.dlg_paper_pre_img_btn_0,
        R.id.dlg_paper_pre_img_btn_1,
        R.id.dlg_paper_pre_img_btn_2,
        R.id.dlg_paper_pre_img_btn_3,
        R.id.dlg_paper_pre_img_btn_4,
        R.id.dlg_paper_pre_img_btn_5,
    };
    
    /**
     * One drawable for each preset button after the first: button i uses imgid[i-1]. Button 3, for
     * example, shows sheet_background_3.
     */
    public static int[] imgid = {
    	R.drawable.sheet_background_1,
    	R.drawable.sheet_background_2,
    	R.drawable.sheet_background_3,
    	R.drawable.sheet_background_4,
    	R.drawable.sheet_background_5,
        };  
    

    UiButton btn_bk;
    
    PaperBackground _dlgPaperBackground;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            _param  = (UiPaperSettingsParam)savedInstanceState.getParcelable(TAG);
        }
        mViewId  = R.layout.dialog_paperbackground_preset;
        mTitleId = R.string.SheetSettings_SheetBackGround;
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        for (int i = 0; i < 6; i++) {
            _prebtn[i] = (ImageButton)dlg.findViewById(btnid[i]);
            _prebtn[i].setOnClickListener(this);
        }
        btn_bk = (UiButton)dlg.findViewById(R.id.paperbackground_preset_btn_album);
        if(btn_bk != null){
            btn_bk.setOnClickListener(new View.OnClickListener(){
    
                @Override
                public void onClick(View view) {
                    _dlgPaperBackground = new PaperBackground();
                    // The album dialog gets the current parameter, but applies its own defaults
                    // when created.
                    _dlgPaperBackground.set_param(_param);
                    _dlgPaperBackground.show(getFragmentManager(),"PaperBackground");
                }
            });
        }
        
        _preview = (ImageView)dlg.findViewById(R.id.dlg_paper_bk_alb_btn_img);
        if(_preview != null){
            // Refreshes the preview from the restored or preset parameter; a null bitmap clears
            // any earlier image.
            if(_param.bgImage != null){
                _preview.setImageBitmap(_param.bgImage);
            }else{
                _preview.setImageBitmap(null);
            }
        }
        
        restoreInstanceStateIfAvailable(dlg);
        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {

            outState.putBoolean(Key_ReconstructDialogFlag, true);
            // Saves the whole parameter, bitmap included, under the dialog's tag; onCreateDialog
            // reads it back from the same key.
            outState.putParcelable(TAG, _param);
        }
    }

    @Override
    public void onDone(View view) {
        super.onDone(view);

        NtEditorWindowController editor = NtEditorWindowController.getInstance();
        if (editor != null) {
            CmContext context = new CmContext();

            // The command handler reads the settings under this key, so the key must match the one
            // PaperBackground uses in sheet mode.
            context.setExtData("UiPaperSettingsParam", _param);

            editor.performCommand(NtCommand.CMD_PAPER_BACK_SETTING_DONE, context);
        }
    }

    @Override
    public void onCancel(View view) {
        super.onCancel(view);
    }
    
    /**
     * Unlike set_background, a null source bitmap leaves the current one in place. Opacity is not
     * copied, and the preview is not refreshed.
     */
    public void set_param(UiPaperSettingsParam param)
    {
    	if(param.bgImage != null){
    		_param.bgImage = Bitmap.createBitmap(param.bgImage);
    	}
    	
        _param.bgImageLayout = param.bgImageLayout;
        _param.bgImageJpeg = param.bgImageJpeg;
        _param.bgImageUsed = param.bgImageUsed;
        _param.bgImageResHigh = param.bgImageResHigh;
    	_param.bgImageUri = param.bgImageUri;
    	_param.bgImagePresetNo = param.bgImagePresetNo;
    }
    
    /**
     * Imports a page's existing background image. Only a PNG MIME type clears bgImageJpeg; any
     * other type leaves the flag as it was. The blob is reduced to a 64 by 64 thumbnail. The
     * preset number becomes -1 and the URI null, because the image comes from the page, not from a
     * preset or the gallery.
     */
    public void set_bgImageParams(NtPageController.BGImageParams bgImageParams){
    	if(bgImageParams != null){
    		_param.bgImageLayout = bgImageParams.Style_2;
    		 if("image/png".equals(bgImageParams.ImageBlob.getMimeType())){
    			 _param.bgImageJpeg = false; 
    		 }
    		_param.bgImageUsed = true; 
    		_param.bgImage = ImageUtils.createBitmapFromBlob(bgImageParams.ImageBlob, 64, 64, ImageUtils.getBitmapSizeFromBlob(bgImageParams.ImageBlob));
    		_param.bgImagePresetNo = -1; 
    		_param.bgImageUri = null; 
    		
    	}
    }

    @Override
    public void onClick(View btn) {
        final int id = btn.getId();
        
        for (int i = 0; i < 6; i++) {
            if (id == btnid[i]) {
            	_param.bgImagePresetNo = i;
            	// Preset 0 means no background image at all.
            	if(i == 0){
            		_param.bgImageUsed = false;
            		_param.bgImage = null;
            	}else{
                	Context context = NtEditorWindowController.getCurrentActivity().getApplicationContext(); 
            		_param.bgImage = BitmapFactory.decodeResource(context.getResources(), imgid[i-1]);
            		_param.bgImageUsed = true;
        			// Built-in presets are always tiled, high-resolution PNG.
        			_param.bgImageResHigh = true;
        			_param.bgImageJpeg = false;
        			_param.bgImageLayout = UnBGImageUnit.Style.TILED;
            	}
        		// Choosing a preset finishes the dialog at once, with no separate Done step.
        		onDone(btn);
            }
        }
    }
    
    public UiPaperSettingsParam get_param()
    {
    	return _param;
    	
    }

    /**
     * Like set_param, but also copies bgImageUsed's gated bitmap and updates the preview when the
     * dialog is already showing.
     */
    public void set_background(UiPaperSettingsParam param){
      	_param.bgImageUsed 	 = param.bgImageUsed;
    	_param.bgImageResHigh  = param.bgImageResHigh;
    	_param.bgImageJpeg  = param.bgImageJpeg;
    	_param.bgImageLayout = param.bgImageLayout;
    	_param.bgImageUri = param.bgImageUri;
    	_param.bgImagePresetNo = param.bgImagePresetNo;
    	
    	if(param.bgImageUsed && (param.bgImage != null)){
    		_param.bgImage = Bitmap.createBitmap(param.bgImage);
    	}else{
    		_param.bgImage = null;
    	}
    	
    	if(_preview != null){
    		if(_param.bgImage != null){
    			_preview.setImageBitmap(_param.bgImage);
    		}else{
    			_preview.setImageBitmap(null);
    		}
    	}
    }
}
