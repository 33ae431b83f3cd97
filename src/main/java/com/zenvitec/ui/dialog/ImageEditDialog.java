/*
 * Shows a dialog where the user edits the mask (rectangle or lasso curve) and the opacity of one
 * unit's image, then reports the original and the edited values to a result callback. newInstance
 * keeps the callbacks and bitmap in fields and packs every input into the fragment arguments.
 * onCreateDialog reads those arguments back, gives the bitmap and original mask to the editor
 * view, and wires the opacity seek bar and the two selection-mode buttons. onDone takes the edited
 * mask from the editor and sends it, with the zoom and raw mask values read unchanged from the
 * arguments, to IOnResult. The chosen alpha is written back into the arguments on save, so a
 * rebuilt dialog resumes with it.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.cm.PointArray;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiImageEditorView;
import com.zenvitec.un.image.UnImageUnit;

public class ImageEditDialog extends UiDialog implements UnImageUnit.ICloseImageEditDialog{

    public static final String CTX_BUNDLE="bundle";
    public static final String KEY_BITMAP="bitmap";
    public static final String KEY_OLD_MASK="old_mask";
    public static final String KEY_NEW_MASK="new_mask";
    public static final String KEY_ORG_RAW_MASK="org_raw_mask";
    public static final String KEY_OLD_ALPHA="old_alpha";
    public static final String KEY_NEW_ALPHA="new_alpha";
    public static final String KEY_UNIT_ID="unit_id";
    public static final String KEY_ZOOM_X="zoom_x";
    public static final String KEY_ZOOM_Y="zoom_y";
    public static final String KEY_OLD_QCURVE_PATH="old_qcurve_path";
    public static final String KEY_NEW_QCURVE_PATH="new_qcurve_path";
    public static final String KEY_IS_WEB="is_web";

    boolean mEditWebPage=false;

    String mUnitId=null;
    Bitmap mImage=null;
    /**
     * The Result fields hold what the user edited and are reported by onDone; the Org fields below
     * hold the values the dialog opened with, so the caller can compare the two.
     */
    Rect mMaskRectResult=null;
    PointArray mMaskQCurvePathResult=null;
    float mAlphaResult=1f;

    Rect mMaskRectOrg=null;
    PointArray mMaskQCurvePathOrg=null;
    float mAlphaOrg=1.0f;
    
    UiImageEditorView mImageEditor=null;
    TextView mAlphaDisp=null;
    
    IOnResult mOnResult=null;
    Runnable mOnClosed =null;

    /**
     * The bitmap goes into both the field and the arguments, so onCreateDialog can reload it from
     * the arguments when the field is empty after the fragment is rebuilt.
     */
    public static ImageEditDialog newInstance(String unitid, Bitmap bmp, Rect maskRect, float alpha, boolean isWeb, float zoomX, float zoomY, RectF rawMask, PointArray maskQCurvePath, IOnResult onResult, Runnable onClosed){
        ImageEditDialog dlg = new ImageEditDialog();
        dlg.mOnResult = onResult;
        dlg.mOnClosed = onClosed;
        dlg.mImage = bmp;

        Bundle bundle=new Bundle();
        bundle.putBoolean(KEY_IS_WEB, isWeb);
        bundle.putParcelable(KEY_BITMAP, bmp);
        bundle.putParcelable(KEY_OLD_MASK, maskRect);
        bundle.putFloat(KEY_OLD_ALPHA, alpha);
        bundle.putString(KEY_UNIT_ID, unitid);
        UiImageEditorView.storePointArray(bundle, KEY_OLD_QCURVE_PATH, maskQCurvePath);
        bundle.putFloat(KEY_ZOOM_X, zoomX);
        bundle.putFloat(KEY_ZOOM_Y, zoomY);
        bundle.putParcelable(KEY_ORG_RAW_MASK, rawMask);
        dlg.setArguments(bundle);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle=getArguments();
        mEditWebPage = bundle.getBoolean(KEY_IS_WEB);
        // The field is set by newInstance, so the bitmap in the arguments is read only when the
        // field is still null, as happens after the system rebuilds the fragment.
        if( mImage==null ){
            mImage = (Bitmap)bundle.getParcelable(KEY_BITMAP);
        }
        mUnitId = bundle.getString(KEY_UNIT_ID);
        mMaskRectOrg = (Rect)bundle.getParcelable(KEY_OLD_MASK);
        mMaskQCurvePathOrg = UiImageEditorView.restorePointArray(bundle, KEY_OLD_QCURVE_PATH);
        mAlphaOrg = bundle.getFloat(KEY_OLD_ALPHA);

        // KEY_NEW_ALPHA exists only after onSaveInstanceState has run, so a fresh dialog starts at
        // the original alpha and a rebuilt one keeps the user's last value.
        mAlphaResult = bundle.getFloat(KEY_NEW_ALPHA, mAlphaOrg);
        
        mViewId=R.layout.dialog_image_edit;
        mTitleId= mEditWebPage ? R.string.ContextMenu_EditWebPage : R.string.ContextMenu_EditImage;

        Dialog dlg=super.onCreateDialog(savedInstanceState);

        mImageEditor=(UiImageEditorView)dlg.findViewById(R.id.imageEditor);
        mImageEditor.setBitmap( mImage, mMaskRectOrg, mMaskQCurvePathOrg );
        
        mAlphaDisp = (TextView)dlg.findViewById(R.id.text_percent);
        
        // Alpha is shown as a whole percent, for example 0.55 becomes 55.
        int progress=Math.round(mAlphaResult*100);
        showAlpha(progress);
        SeekBar sb=(SeekBar)dlg.findViewById(R.id.seek_bar);
        // seek bar covers 10%..100%
        sb.setMax(90);
        // Bar position 0 means 10%, so the percent is shifted down by 10: 55% gives position 45.
        sb.setProgress(progress-10);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // The result is stored only when the drag ends, while onProgressChanged updates
                // the label and preview live; position 45 gives (45 + 10) / 100 = 0.55.
                mAlphaResult = (seekBar.getProgress() + 10)/100.0f;
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                showAlpha(progress+10);
            }
        });

        mSelectRect = dlg.findViewById(R.id.select_rect);
        mSelectRect.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mImageEditor.setSelectMode( UiImageEditorView.SELECTMODE_RECT );
                updateSelectModeButtons();
            }
        });

        mSelectLasso = dlg.findViewById(R.id.select_lasso);
        mSelectLasso.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mImageEditor.setSelectMode( UiImageEditorView.SELECTMODE_LASSO );
                updateSelectModeButtons();
            }
        });
        
        // The button highlight is refreshed after this restore step, so it matches whatever mode
        // the editor ends up in.
        restoreInstanceStateIfAvailable(dlg);
        updateSelectModeButtons();
        return dlg;
    }
    
    View mSelectRect = null;
    View mSelectLasso = null;
    
    /**
     * Highlights the button that matches the editor's current mode; any other mode value leaves
     * both buttons unselected.
     */
    void updateSelectModeButtons(){
        int mode = mImageEditor.getSelectMode();
        mSelectRect.setSelected( mode==UiImageEditorView.SELECTMODE_RECT );
        mSelectLasso.setSelected( mode==UiImageEditorView.SELECTMODE_LASSO );
    }
    
    void showAlpha( int alpha ){
        mAlphaDisp.setText( String.format( "%d%%", alpha ) );
        // Turns the percent into the 0..255 range used by the editor, and integer division drops
        // the fraction: 55% gives 55 * 255 / 100 = 140.
        mImageEditor.setImageAlpha( alpha*255/100 );
    }
    
    /**
     * Gets both the original and the edited mask and alpha so the caller can tell what changed;
     * the zoom factors and raw mask come back exactly as they were given to newInstance.
     */
    public interface IOnResult{
        public void onResult( String unitid, Rect maskRectOrg, Rect maskRect, float alphaOrg, float alphaResult, 
                float zoomX, float zoomY, RectF rawMask, PointArray maskQCurvePathResult );
    }

    /**
     * The edited mask is read from the editor before the base handling runs; the unit id, zooms
     * and raw mask are read from the arguments, because the arguments are what survives a rebuild.
     */
    @Override public void onDone( View view ){
        mMaskRectResult = mImageEditor.getResultMaskRect();
        mMaskQCurvePathResult = mImageEditor.getResultMaskQCurvePath();
        
        super.onDone(view);
        Bundle b=getArguments();
        mOnResult.onResult( b.getString(KEY_UNIT_ID), mMaskRectOrg, mMaskRectResult,
                mAlphaOrg, mAlphaResult, 
                b.getFloat(KEY_ZOOM_X), b.getFloat(KEY_ZOOM_Y),
                (RectF)b.getParcelable(KEY_ORG_RAW_MASK),
                mMaskQCurvePathResult);
    }

    @Override public void onCancel(View view) {
        super.onCancel(view);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After the base dismissal handling, runs the close callback if one was given.
        if( mOnClosed!=null ) mOnClosed.run();
    }
    
    /**
     * Lets the image unit close this dialog from outside, through
     * UnImageUnit.ICloseImageEditDialog.
     */
    @Override public void closeImageEditDialog(){
        dismiss();
    }
    
    @Override public void onSaveInstanceState( Bundle outState ){
        super.onSaveInstanceState( outState );

        Bundle bundle=getArguments();
        // The alpha goes into the arguments bundle, not outState, so onCreateDialog finds it under
        // KEY_NEW_ALPHA when the fragment is rebuilt.
        bundle.putFloat(KEY_NEW_ALPHA, mAlphaResult);
    }
}
