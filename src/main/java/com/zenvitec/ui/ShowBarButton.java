/*
 * A fixed 40-dip square button that shows the current note mode's icon, grayed, on a base image
 * with separate normal and pressed backgrounds, and opens the full-screen menu when tapped. The
 * constructor converts the size to pixels, builds the background once and registers the button as
 * its own click listener. notifySelectCommand rebuilds the background later, but only when a
 * note-mode selection changes the mode shown.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

/**
 * ShowBar上のボタン
 *
 */
public class ShowBarButton extends View implements View.OnClickListener
{
	int   _layoutwidth = 40;
	int   _layoutheight = 40;
	private NtNoteController.NoteMode _noteMode = NtNoteController.NoteMode.VIEW;

    public ShowBarButton(Context context) {
        super(context);
        
        setClickable(true);
        setFocusable(false);
        
        // Converted here so onMeasure reports the same physical size on any screen density; until
        // this line runs, the field defaults of 40 are raw pixels.
        _layoutwidth =  (int)CmUtils.dipToPx(40.0f);
        _layoutheight = (int)CmUtils.dipToPx(40.0f);
        updateImage();
        setOnClickListener(this);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, so the button keeps its fixed size even when a
		// layout offers more or less room.
		setMeasuredDimension(_layoutwidth, _layoutheight);
	}

	
	//ボタン実行・・・ＦＸを呼び出す
	@Override
	public void onClick(View v) {

		//ＦＸを呼び出す
		INtEditor editor = NtEditorWindowController.editorDelegate();
		// The editor is looked up through the static delegate on every click, and the full-screen
		// menu is anchored to the tapped view with the TOP anchor state.
		FxManager fxmanager = editor.getFxmanager();

		// フルスクリーンメニューを表示
		fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_FULLSCREEN_MENU, v, null, FxManager.FxAnchorState.TOP);
	}

	public void notifySelectCommand(NtCommand command, int selected)
	{
		// Only note-mode commands matter here; for any other command the selected value is
		// ignored.
		if( command == NtCommand.CMD_SET_NOTEMODE )
		{
			NtNoteController.NoteMode sel = NtNoteController.NoteMode.valueOf(selected);
			
			switch( sel )
			{
			case VIEW:
			case LASER:
			case SELECT:
			case ERASER:
			case PEN:
			case TEXT:
				break;
			// Any mode other than the six listed falls back to VIEW, so the button shows only
			// those icons.
			default:
				sel = NtNoteController.NoteMode.VIEW;
			}
		
			// Re-selecting the current mode skips rebuilding the bitmaps.
			if( _noteMode != sel )
			{
				_noteMode = sel;
				updateImage();
			}
		}
	}
	
	//イメージを設定する
	void updateImage()
	{
		int w = (int)CmUtils.dipToPx( 40.0f );
		//通常のイメージ
		Bitmap image = HoverCm.getImage(_noteMode, w, w, false);
		
		//イメージをグレーのマスクイメージにする
		int grayColor = Color.rgb(0x75, 0x79, 0x80);
		image = HoverCm.makeMaskImage( image, grayColor );

		//ボタンの背景イメージを読み込む
		Bitmap image_b_n =  HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base);
		Bitmap image_b_p =  HoverCm.getRealSizeImage(R.drawable.fullscreen_btn_base_p);
		// Both states use the same grayed icon merged over a different base, so pressing changes
		// only the base image.
		Bitmap image_n = HoverCm.margBitmap(image_b_n, image, w, w);
		Bitmap image_p = HoverCm.margBitmap(image_b_p, image, w, w);

		//StateListDrawableに設定して背景イメージにする
		Resources res = CmUtils.getApplicationContext().getResources();
		BitmapDrawable normal = new BitmapDrawable(res, image_n);
		BitmapDrawable push = new BitmapDrawable(res, image_p);
		StateListDrawable bkDrawable = new StateListDrawable();
		// The not-pressed entry matches whenever the button is not pressed, and the pressed entry
		// covers the rest.
		bkDrawable.addState(new int[]{-android.R.attr.state_pressed}, normal);
		bkDrawable.addState(new int[]{android.R.attr.state_pressed}, push);
		setBackgroundDrawable(bkDrawable);
	}
}
