/*
 * Lets the user adjust an image's mask and opacity and returns both the starting and the edited
 * values. The bitmap, mask and opacity come from intent extras. When no bitmap extra is present,
 * the static targetBitmap is used instead. A seek bar from 0 to 100 edits the opacity, Done
 * returns the results with RESULT_OK, and Cancel just finishes.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvitec.cm.BitmapEx;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.ui.common.UiButton;

@Deprecated
public class ImageEditActivity extends Activity {
	/**
	 * Fallback image source, read only when the intent has no "bitmap" extra; it must be set
	 * before launching in that case.
	 */
	public static BitmapEx targetBitmap; // FIXME: ええんかこんな方法
	UiImageEditorView _imageView;
	TextView _alphaDisp;

	float _alpha;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NtStartup.initialize(this);
		
		setContentView(R.layout.activity_image_edit);
        Bundle bundle = getIntent().getExtras();
		
        Bitmap bmp = (Bitmap)bundle.getParcelable("bitmap");
        if ( bmp == null ) {
        	bmp = targetBitmap.getBitmap();  // FIXME: ええんかこんな方法
        }

        final Rect mask = (Rect)bundle.getParcelable("mask");
        // A missing "opacity" extra reads as 0, which starts the slider at 0%.
        final float orgAlpha = bundle.getFloat("opacity");
        _alpha = orgAlpha;
        _imageView = new UiImageEditorView(ImageEditActivity.this);   
        _imageView.setId(R.id.image_edit_view);        
        _imageView.setBitmap(bmp, mask, null);
		
        UiScrollView scrollView = (UiScrollView)findViewById(R.id.scrollView);			
		scrollView.addView(_imageView);
        
		// 完了ボタン
		View v = findViewById(R.id.done);
        ((UiButton)v).setOnClickListener(new UiButton.OnClickedListener()
        {
	   		public void onClick(View view)
	   		{
	   			Intent data = new Intent();
	   			Bundle bundle = new Bundle();
	   			
	   			bundle.putParcelable("org_mask", mask);
	   			// The result mask is read from the editor view at the moment Done is pressed.
	   			bundle.putParcelable("result_mask", _imageView.getResultMaskRect());
	   			bundle.putFloat("org_opacity", orgAlpha);
	   			bundle.putFloat("result_opacity", _alpha);
	   			data.putExtras(bundle);
	   			setResult(Activity.RESULT_OK, data);
	   			finish();
	   		}
        });
        
        // キャンセルボタン
		v = findViewById(R.id.cancel);
        ((UiButton)v).setOnClickListener(new UiButton.OnClickedListener()
        {
	   		public void onClick(View view)
	   		{
	   			// No result is set here, so the caller receives RESULT_CANCELED.
	   			finish();
	   		}
        });
        
        _alphaDisp = (TextView)findViewById(R.id.text_percent);
        // The opacity fraction is turned into slider units, for example 0.75 becomes 75.
        int progress = Math.round(orgAlpha * 100);
        showAlpha(progress);
        
        SeekBar sb = (SeekBar)findViewById(R.id.seek_bar);
        sb.setMax(100);
        sb.setProgress(progress);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    	{
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    		{
				// Only the label follows the slider while it moves; the value that gets returned
				// is updated separately.
				showAlpha(progress);
    		}
    		@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
    		@Override
			public void onStopTrackingTouch(SeekBar seekBar) { _alpha = seekBar.getProgress() / 100f; }
		});
	}

	void showAlpha(int alpha)
	{
		// "%%" prints a literal percent sign, so 75 shows as "75%".
		_alphaDisp.setText(String.format("%d%%", alpha));
	}
}
