/*
 * Builds the bitmaps and drawables for the editor's mode bar buttons and hover pallet buttons, and
 * maps between note modes, flexible-UI element ids, Android view ids and drawable resources. The
 * lookup methods are switches, and some of them read live editor, recorder or player state to pick
 * an on or off icon. Laser and pen faces tint a mask resource with PorterDuff SRC_IN, using the
 * saved laser color or the current pen's ink, and lay it over a frame. setBitmap ties these
 * together: it renders a normal image, derives a pressed image, and installs both, plus
 * frame-overlaid selected variants, as a StateListDrawable on an FxPalletButton.
 */
package com.zenvitec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcPlayer.VC_PLAYING_STATUS;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.audio.VcRecorder.VC_RECORDING_STATUS;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.flexible.FxPalletButton;

import java.util.List;

public class HoverCm 
{
	public static final class Defs
	{
		/**
		 * Pallet button width in dip. setBitmap halves it before converting to pixels, so each
		 * pallet button image is built from 40 dip.
		 */
		public static final int PALLET_BTN_W		= 80;
	}
	
	/**
	 * Android view ids of the six mode bar buttons under short names.
	 */
	public static final class BarBtnId
	{
		public static final int VIEW				= R.id.editor_modebar_btn_view;
		public static final int LASER				= R.id.editor_modebar_btn_laser;
		public static final int PEN					= R.id.editor_modebar_btn_pen;
		public static final int ERASER				= R.id.editor_modebar_btn_eraser;
		public static final int SELECT				= R.id.editor_modebar_btn_select;
		public static final int TEXT				= R.id.editor_modebar_btn_text;
	}
    /**
     * Bar button ids in bar order. The two drawable tables below use the same slot order, so slot
     * 2 is PEN in all three arrays.
     */
    public static final int[] barBtns =	{
			BarBtnId.VIEW,			BarBtnId.LASER,			BarBtnId.PEN,
			BarBtnId.ERASER,		BarBtnId.SELECT,		BarBtnId.TEXT };
	
	/**
	 * Normal button face for each slot: 0 view, 1 laser, 2 pen, 3 eraser, 4 select, 5 text. The
	 * getImage overloads pick a slot by mode, so reordering entries changes which icon each mode
	 * shows.
	 */
	static final int[] barBtnDrawables =
	{
			R.drawable.bar_hover_view,
			R.drawable.bar_hover_pointer,
			R.drawable.bar_hover_pen_std1,
			R.drawable.bar_hover_eraser,
			R.drawable.bar_hover_select,
			R.drawable.bar_hover_text,
	};
	
	
	/**
	 * Share-layout faces in the same slot order. getImage reads this table instead of the one
	 * above when its compress flag is true.
	 */
	static final int[] barBtnDrawablesShare =
	{
			R.drawable.bar_hover_view_share,
			R.drawable.bar_hover_pointer_share,
			R.drawable.bar_hover_pen_std1_share,
			R.drawable.bar_hover_eraser_share,
			R.drawable.bar_hover_select_share,
			R.drawable.bar_hover_text_share,
	};

	
	/**
	 * Returns the number of pallet buttons for a mode, or -1 when the mode has no pallet, as for
	 * PEN and any other unlisted mode. TEXT gets 4 on tablets and 3 on handsets. A mazec button is
	 * added only on Kindle when mazec is purchased, and isKindle returns false, so a handset gets
	 * 3.
	 */
	public static int getPalletBtnCount(NoteMode notemode)
	{
		int count = -1;
		switch (notemode)
		{
		case ERASER:
			count = 4;
			break;
			
		case SELECT:
			count = 2;
			break;
			
		case TEXT:
			if( CmUtils.isTabletSize() )
			{	// tablet
				count = 4;
			}
			else
			{	// handset
				count = 3;
			}
			if( isKindle() )
			{	// kindle
				if (NtMazecImsManager.isPurchasedMazec()) {
					count += 1;	// for mazec button
				}
			}
			break;
			
		case VIEW:
		case LASER:
			// hasSubAtView returns true, so VIEW and LASER each get a two-button pallet.
			if( hasSubAtView() )
			{
				count = 2;
			}
			break;
			
		default:
			break;
		}
		
		return count;
	}
	
	/**
	 * Maps a pallet slot of a mode to its icon resource; index follows the count from
	 * getPalletBtnCount. Unlisted modes return -1. ERASER treats index 0 and any index outside
	 * 1..3 as the thin eraser, and SELECT treats every nonzero index as contain.
	 */
	public static int getPalletBtnResId( NoteMode notemode, int index )
	{
		int resid = -1;
		
		switch (notemode)
		{
		case ERASER:
			resid = R.drawable.hover_icon_eraser_thin;
			if (index == 1) {
				resid = R.drawable.hover_icon_eraser_nor;
			} else if (index == 2) {
				resid = R.drawable.hover_icon_eraser_wide;
			} else if (index == 3) {
				resid = R.drawable.hover_icon_eraser_clear;
			}
			break;
			
		case SELECT:
			if (index == 0) {
				resid = R.drawable.hover_icon_lasso_overlap;
			} else {
				resid = R.drawable.hover_icon_lasso_contain;
			}
			break;
			
		case TEXT:
		{
			// On a Kindle handset the text pallet has three base slots, so slot 3 is the mazec
			// button. Remapping it to 4 sends it to the final else branch. Example: 3 base slots
			// plus mazec gives indexes 0..3, and index 3 then shows the mazec icon instead of the
			// style toggle.
			if (index == 3  && isKindle() && !CmUtils.isTabletSize()) {
				// kindle and smartphone size !!!!
				index = 4;
			}
			if (index == 0) {
				resid = R.drawable.hover_icon_text_plus;
			} else if (index == 1) {
				resid = R.drawable.hover_icon_text_minus;
			} else if (index == 2) {
				// The menu icon follows whether the editor popup is showing right now, so callers
				// must fetch it again to refresh the icon after the popup opens or closes.
				if (NtEditorWindowController.isCurrentPopupVisible()) {
					resid = R.drawable.hover_icon_text_menu_on;
				} else {
					resid = R.drawable.hover_icon_text_menu;
				}
			} else if (index == 3) {
				// index == 3
				if( NtEditorWindowController.editorDelegate().getTextUnitInputStyleBarVisible() )
				{
					resid = R.drawable.hover_icon_text_unit_on;
				} else {
					resid = R.drawable.hover_icon_text_unit;
				}
			} else {
				// Reached by any index of 4 or more, including the remapped Kindle slot.
				resid = R.drawable.hover_icon_text_mazec;
			}
		}
			break;
			
		case VIEW:
		case LASER:
			// VIEW and LASER share one two-slot pallet: slot 0 switches to view and any other slot
			// switches to laser.
			if (index == 0) {
				resid = R.drawable.bar_hover_view_s;
			} else {
				resid = R.drawable.bar_hover_pointer_s;
			}
			break;
			
		default:
			break;
		}
		
		return resid;
	}
	
	
	
	/**
	 * Delegates with enable set to true, so an idle record button shows its normal icon rather
	 * than the disabled one.
	 */
	public static int getPalletBtnResId( FxId fxid )
	{
		return getPalletBtnResId(fxid, true);
	}
	/**
	 * Maps a flexible-UI element id to its icon resource and returns -1 for ids not listed, such
	 * as the pen slots, which setBitmap renders another way. Several cases read live state from
	 * the popup, the text style bar and the shared VcRecorder and VcPlayer, so the result can
	 * change between calls.
	 */
	public static int getPalletBtnResId( FxId fxid , boolean enable)
	{
		int resid = -1;
		
		switch (fxid)
		{
		case FXUIID_SELECT_OVERLAP:
			resid = R.drawable.hover_icon_lasso_overlap;
			break;
			
		case FXUIID_SELECT_CONTAIN:
			resid = R.drawable.hover_icon_lasso_contain;
			break;
			
		case FXUIID_ERASER_THIN:
			resid = R.drawable.hover_icon_eraser_thin;
			break;
			
		case FXUIID_ERASER_NOR:
			resid = R.drawable.hover_icon_eraser_nor;
			break;
			
		case FXUIID_ERASER_WIDE:
			resid = R.drawable.hover_icon_eraser_wide;
			break;
			
		case FXUIID_ERASER_CLEAR_PAGE:
			resid = R.drawable.hover_icon_eraser_clear;
			break;
			
		case FXUIID_TEXT_PALLET_PLUS:
			resid = R.drawable.hover_icon_text_plus;
			break;
			
		case FXUIID_TEXT_PALLET_MINUS:
			resid = R.drawable.hover_icon_text_minus;
			break;
			
		case FXUIID_TEXT_PALLET_CONTEXT:
			if( NtEditorWindowController.isCurrentPopupVisible() )
			{
				resid = R.drawable.hover_icon_text_menu_on;
			} else {
				resid = R.drawable.hover_icon_text_menu;
			}
			break;
			
		case FXUIID_TEXT_PALLET_STYLE:
			if( NtEditorWindowController.editorDelegate().getTextUnitInputStyleBarVisible() )
			{
				resid = R.drawable.hover_icon_text_unit_on;
			} else {
				resid = R.drawable.hover_icon_text_unit;
			}
			break;
			
		case FXUIID_TEXT_PALLET_MAZEC:
			resid = R.drawable.hover_icon_text_mazec;
			break;
			
		case FXUIID_VIEW_MODE:
			resid = R.drawable.bar_hover_view_s;
			break;
			
		case FXUIID_LASER_MODE:
			resid = R.drawable.bar_hover_pointer_s;
			break;
			
		case FXUIID_VC_PALLET_REC_STOP:
			// While recording, this button shows stop whatever enable says. The enable flag only
			// picks between the normal and disabled record icons when not recording.
			if ( VcRecorder.getSharedInstance().getRecordingStatus() == VC_RECORDING_STATUS.RECORDING ){
				resid = R.drawable.hover_icon_voice_rec_stop;
			} else {
				if ( enable )
					resid = R.drawable.hover_icon_voice_rec;
				else
					resid = R.drawable.hover_icon_voice_rec_disabled;
			}
			break;
			
		case FXUIID_VC_PALLET_PLAY_PAUSE_INDEX:
			// While recording, the play/pause slot becomes an add-label button. Otherwise it shows
			// pause while playing or prepared to play, and play in every other player state.
			if ( VcRecorder.getSharedInstance().getRecordingStatus() == VC_RECORDING_STATUS.RECORDING ){
				resid = R.drawable.hover_icon_voice_add_label;
			} else {
				VcPlayer.VC_PLAYING_STATUS playing_status = VcPlayer.getSharedInstance().getPlayingStatus();
				if ( playing_status == VC_PLAYING_STATUS.PLAYING || playing_status == VC_PLAYING_STATUS.PREPARED_TO_PLAY ) {
					resid = R.drawable.hover_icon_voice_pause;
				} else {
					resid = R.drawable.hover_icon_voice_play;
				}
			}
			break;
		case FXUIID_VC_PALLET_SETTING:
			resid = R.drawable.hover_icon_voice_setting;
			break;
		default:
			break;
		}
		
		return resid;
	}	
	
	/**
	 * Returns the mode bar button view id for a mode, or 0 for modes not listed.
	 */
	public static int getAndroidId( NoteMode notemode )
	{
		int id = 0;
		switch (notemode)
		{
		case ERASER:
			id = R.id.editor_modebar_btn_eraser;
			break;
			
		case SELECT:
			id = R.id.editor_modebar_btn_select;
			break;
			
		case TEXT:
			id = R.id.editor_modebar_btn_text;
			break;
		
		case VIEW:
			id = R.id.editor_modebar_btn_view;
			break;
			
		case LASER:
			id = R.id.editor_modebar_btn_laser;
			// isKindOfShare returns false, so LASER maps to the view button id. Passing that id to
			// getModeFormAndroidId gives VIEW, not LASER.
			if( !isKindOfShare() ) id = R.id.editor_modebar_btn_view;
			break;
			
		case PEN:
			id = R.id.editor_modebar_btn_pen;
			break;
		
		default:
			break;
		}
		
		return id;
	}
	
	public static NoteMode getModeFormAndroidId(int androidId)
	{
		// The view button maps back to VIEW (it also stands for LASER, which has the same pallet);
		// the hidden laser button yields NONE.
		NoteMode mode = NoteMode.NONE;
		switch(androidId){
		case R.id.editor_modebar_btn_view:
			mode = NoteMode.VIEW;
			break;
		case R.id.editor_modebar_btn_pen:
			mode = NoteMode.PEN;
			break;
		case R.id.editor_modebar_btn_eraser:
			mode = NoteMode.ERASER;
			break;
		case R.id.editor_modebar_btn_select:
			mode = NoteMode.SELECT;			
			break;
		case R.id.editor_modebar_btn_text:
			mode = NoteMode.TEXT;
			break;
		default:
			break;
		}
		return mode;
	}
	
	/**
	 * Returns false. getAndroidId checks it to decide whether LASER maps to the laser button id or
	 * the view button id.
	 */
	static boolean isKindOfShare()
	{
		return false;
	}

	
	/**
	 * Returns true, which gives VIEW and LASER their two-button pallet in getPalletBtnCount.
	 */
	public static boolean hasSubAtView()
	{
		return true;
	}
	
	/**
	 * Returns false, so the Kindle branches in getPalletBtnCount and getPalletBtnResId never run.
	 */
	static boolean isKindle() {
		return false;
	}
	
	/**
	 * For the laser view id, tints bar_pointer_mask with the saved laser color and lays it over
	 * the pointer frame; marge selects the share frame. Every other id returns null.
	 */
	public static Bitmap getImage( int androidId, int w, int h, boolean marge )
	{
		Bitmap bkImage = null;
		
		switch (androidId)
		{
		case R.id.editor_modebar_btn_laser:
		{
			NtUserDefaults pref = NtUserDefaults.getInstance();
			// Reads the saved laser color and falls back to the default constant. SRC_IN paints
			// this color, alpha included, inside the mask shape.
			int color = pref.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
			Bitmap mask = makeMaskImage(R.drawable.bar_pointer_mask, w, h, color);
			Bitmap base;
			if( marge )
			{
				base = getRealSizeImage(R.drawable.bar_hover_pointer_share);
			} else {
				base = getRealSizeImage(R.drawable.bar_hover_pointer);
			}
			bkImage = margBitmap(base, mask, w, h);
		}
			break;
			
		default:
			break;
		}
		
		return bkImage;
	}
	
	/**
	 * LASER is built the same way as in the id-based overload. Other modes return a prebuilt face
	 * from the tables, with VIEW and any unlisted mode left at slot 0, the view face. w and h only
	 * shape the laser image; other faces come back at their decoded size.
	 */
	public static Bitmap getImage( NoteMode notemode, int w, int h, boolean compress )
	{
		Bitmap image = null;
		
		if( notemode == NoteMode.LASER )
		{
			NtUserDefaults pref = NtUserDefaults.getInstance();
			int color = pref.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
			Bitmap mask = makeMaskImage(R.drawable.bar_pointer_mask, w, h, color);
			Bitmap base;
			if( compress )
			{
				base = getRealSizeImage(R.drawable.bar_hover_pointer_share);
			} else {
				base = getRealSizeImage(R.drawable.bar_hover_pointer);
			}
			image = margBitmap(base, mask, w, h);
		} else {
			int idx = 0;
			switch (notemode)
			{
			case ERASER:
				idx = 3;
				break;
				
			case SELECT:
				idx = 4;
				break;
				
			case TEXT:
				idx = 5;
				break;

			case PEN:
				idx = 2;
				break;
			
			default:
				break;
			}
			if( compress == false )
			{
				image = getRealSizeImage(barBtnDrawables[idx]);
			} else {
				image = getRealSizeImage(barBtnDrawablesShare[idx]);
			}
		}
		
		return image;
	}
	
	/**
	 * FXUIID_LASER_MODE uses the same laser path as the other overloads. FXUIID_PEN_MODE builds a
	 * frame, a white base and an ink layer from the current pen. Any other id picks a table face,
	 * and unlisted ids stay at slot 0, the view face.
	 */
	public static Bitmap getImage( FxId fxid, int w, int h, boolean compress )
	{
		Bitmap image = null;
		
		if( fxid == FxId.FXUIID_LASER_MODE )
		{
			NtUserDefaults pref = NtUserDefaults.getInstance();
			int color = pref.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
			Bitmap mask = makeMaskImage(R.drawable.bar_pointer_mask, w, h, color);
			Bitmap base;
			if( compress )
			{
				base = getRealSizeImage(R.drawable.bar_hover_pointer_share);
			} else {
				base = getRealSizeImage(R.drawable.bar_hover_pointer);
			}
			image = margBitmap(base, mask, w, h);
		} else if( fxid == FxId.FXUIID_PEN_MODE ){
			NtSystemSettings sys = NtSystemSettings.getInstance();
			// Fetches the pen settings by key and takes the pen at the current index. That pen's
			// color, alpha and ink type shape the ink layer.
			NtPenSettings pens = (NtPenSettings)sys.getSettings("MMJNtPenSettings");
			NtPenStyle pen = pens.getPenAt(pens.getCurrentIndex());
			
			Bitmap baseImage = makeBaseImage(w, h, pen);
			Bitmap maskImage = makeMaskImage(w, h, pen);
			int penBtnId = 0;
			if(compress){
				penBtnId = R.drawable.bar_hover_pen_std1_share;
			}else{
				penBtnId = R.drawable.bar_hover_pen_std1;
			}
			
			// Layers go back to front, each stretched over the whole w x h canvas: frame, white
			// base, then ink. The ink must come last to stay visible.
			Bitmap canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			paint.setColor(Color.WHITE);
			
			Rect canvasRc = new Rect(0, 0, w, h);
			
			//frame 
			Bitmap frame = getRealSizeImage(penBtnId);
			Rect frmSrc = new Rect(0, 0, frame.getWidth(), frame.getHeight());
			canvas.drawBitmap(frame, frmSrc, canvasRc, paint);

			//baseImage
			Rect baseSrc = new Rect(0,0,maskImage.getWidth(),maskImage.getHeight());
			canvas.drawBitmap(baseImage, baseSrc, canvasRc, paint);

			//maskImage
			Rect maskSrc = new Rect(0,0,maskImage.getWidth(),maskImage.getHeight());
			canvas.drawBitmap(maskImage, maskSrc, canvasRc, paint);
			
			image = canvasBitmap;
		}else{
			int idx = 0;
			switch (fxid)
			{
			case FXUIID_ERASER_MODE:
				idx = 3;
				break;
				
			case FXUIID_SELECT_MODE:
				idx = 4;
				break;
				
			case FXUIID_TEXT_MODE:
				idx = 5;
				break;
			
			default:
				break;
			}
			
			if( compress == false )
			{
				image = getRealSizeImage(barBtnDrawables[idx]);
			} else {
				image = getRealSizeImage(barBtnDrawablesShare[idx]);
			}
		}
		
		return image;
	}
	
	/**
	 * Returns a w x h image that is opaque white wherever bar_pen_std1_mask has coverage. The mask
	 * is stretched onto the canvas, then a full white fill under SRC_IN keeps only the mask's
	 * alpha. With scale 1, dst is the whole canvas.
	 */
	private static Bitmap makeBaseImage(int w, int h, NtPenStyle pen)
	{
		Size sz = new Size(w, h);
		
		// create a bitmap for the result
		Bitmap imageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// create a canvas object using the bitmap above
		Canvas cvs = new Canvas(imageBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		int resId = 0;
		float scale = 1.0f;
		resId = R.drawable.bar_pen_std1_mask;
		// マスク画像描画
		Bitmap bm = getRealSizeImage(resId);
		Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		Rect dst = new Rect(0, 0, (int)(w*scale), (int)(h*scale));
		cvs.drawBitmap(bm, src, dst, paint);
		// マスク→ペン画像の重ね合わせ
		paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
		{
			// make a rect path
			Path    path = new Path();
			float x1 = sz.width;
			float y1 = sz.height;

			path.addRect(0f, 0f, x1, y1, Direction.CCW);
			
			// set color and style
			paint.setColor(Color.argb(255, 255, 255, 255));
			paint.setStyle(Paint.Style.FILL);
			
			// draw
			cvs.drawPath(path, paint);
			
		}
		
		return imageBitmap;
	}
	

	/**
	 * Gives the pen's ink the mask's shape: the mask is stretched to w x h, then filled under
	 * SRC_IN with either a horizontal gradient or a solid color, both at the pen's lineAlpha.
	 */
	private static Bitmap makeMaskImage(int w, int h, NtPenStyle pen)
	{
		// color
		int penColor = pen.getLineColor();

		// alpha
		float	alpha = pen.lineAlpha;
		
		List<Integer>	colors = pen.getInkColors();
    	String	inkType = pen.inkType;
		
		
		Size sz = new Size(w, h);
		
		// create a bitmap for the result
		Bitmap imageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// create a canvas object using the bitmap above
		Canvas cvs = new Canvas(imageBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		int resId = 0;
		float scale = 1.0f;
		resId = R.drawable.bar_pen_std1_mask;
		// マスク画像描画
		Bitmap bm = getRealSizeImage(resId);
		Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		Rect dst = new Rect(0, 0, (int)(w*scale), (int)(h*scale));
		cvs.drawBitmap(bm, src, dst, paint);
		// マスク→ペン画像の重ね合わせ
		paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
		// A gradient is used only when the ink type is gradation and at least two colors exist.
		// The first two colors are the endpoints and any more are ignored. A null list or a
		// single-color list falls back to solid.
		if( colors != null && colors.size() > 1 && inkType.equals("gradation") )
		{
			// グラデーション
			int color1;
			int color2;
			
			// Get the colors composing the gradation.
			{
				int	rgb;
				int	r, g, b;
				
				rgb	 = colors.get(0);
				r	 = Color.red( rgb );
				g	 = Color.green( rgb );
				b	 = Color.blue( rgb );
				// The fractional lineAlpha is scaled to 0..255 and replaces each color's own
				// alpha. Example: lineAlpha 0.5 gives (int)127.5 = 127.
				color1 = Color.argb( (int)(alpha*255), r, g, b );

				rgb	 = colors.get(1);
				r	 = Color.red( rgb );
				g	 = Color.green( rgb );
				b	 = Color.blue( rgb );
				color2 = Color.argb( (int)(alpha*255), r, g, b );
			}

			// Get coodinates used to generate gradation.
			Point	p1 = new Point((int)(w * 0.1f), 0);
			Point	p2 = new Point((int)(w * 0.9f), 0);
			
			// グラデーション付ペンの描画
			Shader s = new LinearGradient( p1.x, p1.y, p2.x, p2.y, color1, color2, Shader.TileMode.CLAMP );
		 	paint.setShader( s );
		 	// drawPaint covers the whole canvas, and SRC_IN limits the gradient to the mask shape.
		 	cvs.drawPaint (paint);
		}
		else
		{
			// ソリッド
			int r	= Color.red( penColor );
			int g	= Color.green(penColor);
			int b	= Color.blue(penColor);
			{
				// make a rect path
				Path    path = new Path();
				float x1 = sz.width;
				float y1 = sz.height;
				
				path.addRect(0f, 0f, x1, y1, Direction.CCW);
				
				// set color and style
				paint.setColor(Color.argb( (int)(alpha*255), r, g, b));
				paint.setStyle(Paint.Style.FILL);
				
				// draw
				cvs.drawPath(path, paint);
				
			}
		}
		
		return imageBitmap;
	}
	
	
	/**
	 * Pallet-size laser icon, built like the laser face in getImage but with the small mask and
	 * small pointer frame. Returns null for any other id.
	 */
	public static Bitmap getPalletImage( int androidId, int w, int h )
	{
		Bitmap bkImage = null;
		
		switch (androidId)
		{
		case R.id.editor_modebar_btn_laser:
		{
			NtUserDefaults pref = NtUserDefaults.getInstance();
			int color = pref.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
			Bitmap mask = makeMaskImage(R.drawable.bar_pointer_mask_s, w, h, color);
			Bitmap base = getRealSizeImage(R.drawable.bar_hover_pointer_s);
			bkImage = margBitmap(base, mask, w, h);
		}
			break;
			
		default:
			break;
		}
		
		return bkImage;
	}
	
	/**
	 * Tints a drawable's shape. The resource is decoded and stretched to far x high, then a
	 * fgcolor fill under SRC_IN replaces its colors but keeps its alpha, so transparent areas stay
	 * transparent.
	 */
	public static Bitmap makeMaskImage(int src, int far, int high, int fgcolor)
	{
		int w = far;
		int h = high;
		
		Size sz = new Size(w, h);
		
		// create a bitmap for the result
		Bitmap imageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// create a canvas object using the bitmap above
		Canvas cvs = new Canvas(imageBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// マスク画像描画
		Bitmap bm = getRealSizeImage(src);
		Rect rc = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		Rect dst = new Rect(0, 0, w, h);
		cvs.drawBitmap(bm, rc, dst, paint);
		// マスク→ペン画像の重ね合わせ
		paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
		{
			// make a rect path
			Path    path = new Path();
			float x1 = sz.width;
			float y1 = sz.height;
			
			path.addRect(0f, 0f, x1, y1, Direction.CCW);
			
			// set color and style
			paint.setColor(fgcolor);
			paint.setStyle(Paint.Style.FILL);
			
			// draw
			cvs.drawPath(path, paint);
			
		}
		
		return imageBitmap;
	}
	
	
	/**
	 * Same tinting for a bitmap that already exists. The bitmap is drawn at its own size into a
	 * new one, and the input is not changed.
	 */
	public static Bitmap makeMaskImage(Bitmap bmap, int fgcolor)
	{
		int w = bmap.getWidth();
		int h = bmap.getHeight();
		
		// create a bitmap for the result
		Bitmap imageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// create a canvas object using the bitmap above
		Canvas cvs = new Canvas(imageBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// マスク画像描画
		Rect rc = new Rect(0, 0, w, h);
		Rect dst = new Rect(0, 0, w, h);
		cvs.drawBitmap(bmap, rc, dst, paint);
		// マスク→ペン画像の重ね合わせ
		paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
		{
			// make a rect path
			Path    path = new Path();
			float x1 = w;
			float y1 = h;
			
			path.addRect(0f, 0f, x1, y1, Direction.CCW);
			
			// set color and style
			paint.setColor(fgcolor);
			paint.setStyle(Paint.Style.FILL);
			
			// draw
			cvs.drawPath(path, paint);
			
		}
		
		return imageBitmap;
	}
	
	
	
	/**
	 * Draws bk and then mask onto a new ARGB bitmap, each stretched over the whole destination
	 * rect. On any exception, such as a null input, it logs the error and returns null, so callers
	 * must check the result.
	 */
	public static Bitmap margBitmap( Bitmap bk, Bitmap mask, int far, int high )
	{
		Bitmap bitmap = null;
		try {
			int w = far;
			int h = far;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas mainCanvas = new Canvas(bitmap);
			Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Rect desRect = new Rect(0, 0, w, h);
			Rect srcRect = new Rect(0, 0, bk.getWidth(), bk.getHeight());
			mainCanvas.drawBitmap(bk, srcRect, desRect, mainPaint);
			Rect r = new Rect(0, 0, mask.getWidth(), mask.getHeight());
			mainCanvas.drawBitmap(mask, r, desRect, mainPaint);
			
		} catch (Exception e) {
			Log.e("Hover@CreatePenButton", e.toString());
			bitmap = null;
		}
		
		return(bitmap);
	}
	
	
	/**
	 * Square variant that centers its layers instead of stretching them. It draws bk, then frame,
	 * then mask on a far x far canvas, skips any null layer, and returns null after logging if
	 * drawing throws.
	 */
	public static Bitmap margBitmap2( Bitmap bk, Bitmap frame, Bitmap mask, int far )
	{
		Bitmap bitmap = null;
		try {
			int w = far;
			int h = far;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas mainCanvas = new Canvas(bitmap);
			Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			if (bk != null) {
				centerLayout(mainCanvas, mainPaint, bk, far);
			}
			if (frame != null) {
				centerLayout(mainCanvas, mainPaint, frame, far);
			}
			if (mask != null) {
				centerLayout(mainCanvas, mainPaint, mask, far);
			}
			
		} catch (Exception e) {
			Log.e("Hover@CreatePenButton", e.toString());
			bitmap = null;
		}
		
		return(bitmap);
	}
	
	/**
	 * Centers b in a length x length square when b is narrower than length; otherwise b is
	 * stretched to fill the square. Example: length 48 with a 40x40 bitmap gives the destination
	 * (4,4)-(44,44).
	 */
	private static void centerLayout(Canvas c, Paint p, Bitmap b, int length) {
		Rect desRect = new Rect(0, 0, length, length);
		Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
		if( length > b.getWidth() )
		{	// 少し大きいボタン分の処理が入っている
			desRect.left	= (length-b.getWidth())/2;
			desRect.top		= (length-b.getHeight())/2;
			desRect.right	= desRect.left + b.getWidth();
			desRect.bottom	= desRect.top + b.getHeight();
		}
		c.drawBitmap(b, srcRect, desRect, p);
		
	}
	
	/**
	 * Pressed-state image. It copies sb, then a black fill at alpha 100 under SRC_IN replaces each
	 * pixel's color while keeping sb's shape, giving about 39% opacity scaled by the source alpha.
	 * setBitmap passes this result, together with the original, to HoverSelector.margBitmap.
	 */
	public static Bitmap makePushImage( Bitmap sb )
	{
		Bitmap background = null;
		
		try {
			float w = sb.getWidth();
			float h = w;
			h = sb.getHeight();
			background = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
			Canvas mainCanvas = new Canvas(background);
			Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Rect desRect = new Rect(0, 0, (int)w, (int)h);			
			mainCanvas.drawBitmap(sb, desRect, desRect, mainPaint);
			mainPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
			mainPaint.setColor(Color.argb(100, 0, 0, 0));
			mainPaint.setStyle(Paint.Style.FILL);
			mainCanvas.drawRect(0, 0, w, w, mainPaint);
			mainPaint.setXfermode( null );
			
		} catch (Exception e) {
			Log.e("Hover@CreateButton", e.toString());
			background = null;
		}
		
		return(background);
	}
	
	
	
	/********************************************************************************/
	/*	PUSH																		*/
	/********************************************************************************/
	public static Bitmap makePushImage( Bitmap sb, int color )
	{
		// Colored variant using SRC_ATOP. The color is painted only where sb has alpha, and sb's
		// alpha is kept. An opaque color recolors the shape fully, while a translucent color tints
		// over the original pixels.
		Bitmap background = null;
		
		try {
			float w = sb.getWidth();
			float h = w;
			h = sb.getHeight();
			background = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
			Canvas mainCanvas = new Canvas(background);
			Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Rect desRect = new Rect(0, 0, (int)w, (int)h);			
			mainCanvas.drawBitmap(sb, desRect, desRect, mainPaint);
			mainPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) );
			mainPaint.setColor(color);
			mainPaint.setStyle(Paint.Style.FILL);
			mainCanvas.drawRect(0, 0, w, w, mainPaint);
			mainPaint.setXfermode( null );
			
		} catch (Exception e) {
			Log.e("Hover@CreateButton", e.toString());
			background = null;
		}
		
		return(background);
	}
	
	
	
	/********************************************************************************/
	/*	DISABLE																		*/
	/********************************************************************************/
	public static Bitmap makeDisableImage( Bitmap sb )
	{
		// Disabled-state image. DST_IN with a paint of alpha 127 multiplies sb's alpha by 127/255
		// and leaves its colors as they are. Example: an opaque pixel ends with alpha 127.
		Bitmap background = null;
		
		try {
			float w = sb.getWidth();
			float h = w;
			h = sb.getHeight();
			background = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
			Canvas mainCanvas = new Canvas(background);
			Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Rect desRect = new Rect(0, 0, (int)w, (int)h);			
			mainCanvas.drawBitmap(sb, desRect, desRect, mainPaint);
			mainPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_IN) );
			mainPaint.setColor(Color.argb(127, 255, 255, 255));
			mainPaint.setStyle(Paint.Style.FILL);
			mainCanvas.drawRect(0, 0, w, w, mainPaint);
			mainPaint.setXfermode( null );
			
		} catch (Exception e) {
			Log.e("Hover@CreateButton", e.toString());
			background = null;
		}
		
		return(background);
	}
	
	
	
	/********************************************************************************/
	/*	LOAD BITMAP																	*/
	/********************************************************************************/
	public static Bitmap getRealSizeImage( int resId )
	{
	    // Sets inDensity to the display dpi. decodeResource fills in the target density from the
	    // resources, which is the same display dpi, so the bitmap is decoded at the file's own
	    // pixel size and is not scaled for its density folder.
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    
	    options.inScaled = true;
	    options.inDensity = CmUtils.getDisplayMetrics().densityDpi;
	    options.inPurgeable = true;

	    return BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), resId, options);
	}
	
	
	
	/********************************************************************************/
	/*	PALLET BUTTON																*/
	/********************************************************************************/
	public static Bitmap CreatePalletBtn(NoteMode mode, int index,
			float _button_w, float _density) {
		// Draws one pallet button into a square of _button_w pixels. The preview frame is
		// stretched to fill it, then an icon is drawn at its own size from the top-left. PEN uses
		// a HoverSelector preview of the pen at index, LASER uses the small laser image, and other
		// modes use the icon from getPalletBtnResId.
		Bitmap picture = null;
		Bitmap background = null;

		float w = _button_w;
		float h = w;
		
		NtPenSettings pens = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");

		background = Bitmap.createBitmap((int) w, (int) h,
				Bitmap.Config.ARGB_8888);
		Canvas mainCanvas = new Canvas(background);
		Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Bitmap bk = null;
		Rect srcRect;
		Rect desRect;
		bk = Compress(R.drawable.hoverselector_pen_preview_frame);
		
		srcRect = new Rect(0, 0, bk.getWidth(), bk.getHeight());
		desRect = new Rect(0, 0, (int) w, (int) w);
		mainCanvas.drawBitmap(bk, srcRect, desRect, mainPaint);
		
		if( mode == NoteMode.PEN )
		{
			NtPenStyle pen = pens.getPenAt(index);
			
			// Passes half the button width and 2 x _density to HoverSelector.CreatePenPreview,
			// together with the pen's preview weight.
			picture = HoverSelector.CreatePenPreview(pen, HoverSelector.getPenPreviewWeight(pen), _button_w  / 2.0f, 2.0f * _density, false);
		} else if( mode == NoteMode.LASER ) {
			
			picture = getPalletImage( R.id.editor_modebar_btn_laser, (int)w, (int)w);
			
		} else {
			int resId = getPalletBtnResId(mode, index);
			picture = Compress(resId);
		}
		if (picture != null) {
			srcRect = new Rect(0, 0, picture.getWidth(), picture.getHeight());
			// srcRect is also the destination, so the icon is drawn unscaled at the top-left, and
			// any part larger than the button is clipped.
			mainCanvas.drawBitmap(picture, srcRect, srcRect, mainPaint);
		}

		return (background);
	}
	
	/**
	 * 他のbitmapの重ね合わせcanvas である
	 *	width, height : bitmapの大きさ
	 *	backID, id : 重ねる画像
	 */
	public static Bitmap makeImage( int width, int height, int backID, int id)
	{

		// Stretches the nine-patch backID over the full size, then centers id at its decoded size.
		// The cast throws if backID is not a nine-patch. Example: a 60x40 canvas with a 20x20 icon
		// gives the destination (20,10)-(40,30).
		Resources res = CmUtils.getApplicationContext().getResources();
		Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// basback
		{		
			NinePatchDrawable b = (NinePatchDrawable) res.getDrawable(backID);
			if( b != null )
			{
				b.setBounds(0, 0, width, height);
				b.draw(canvas);
			}
		}
		// front
		{
			Bitmap b = BitmapFactory.decodeResource(res, id);
			if( b != null )
			{
				Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
				// If the icon is larger than the canvas, dx and dy go negative and the overflow is
				// clipped equally on both sides.
				int dx = (width - src.width()) / 2;
				int dy = (height - src.height()) / 2;
				Rect des = new Rect(dx, dy, dx + src.width(), dy + src.height());
				canvas.drawBitmap(b, src, des, paint);
			}
		}
		
		return canvasBitmap;
	}
	
	/**
	 * Same centered placement as the overload above, without a background.
	 */
	public static Bitmap makeImage( int width, int height, int id)
	{

		Resources res = CmUtils.getApplicationContext().getResources();
		Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// front
		{
			Bitmap b = BitmapFactory.decodeResource(res, id);
			if( b != null )
			{
				Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
				int dx = (width - src.width()) / 2;
				int dy = (height - src.height()) / 2;
				Rect des = new Rect(dx, dy, dx + src.width(), dy + src.height());
				canvas.drawBitmap(b, src, des, paint);
			}
		}
		
		return canvasBitmap;
	}
	
	/**
	 * Uses decodeResource with default options, so unlike getRealSizeImage the bitmap is scaled
	 * from its density folder to the display density.
	 */
	private static Bitmap Compress(int res_id)
	{
		Bitmap bitmap = null;

		final Resources cRes = CmUtils.getApplicationContext().getResources();
		bitmap = BitmapFactory.decodeResource(cRes, res_id);

		return (bitmap);
	}
	
	/**
	 * Selected-button face. It stretches the pushed base, share or normal according to compress,
	 * and then image over a width x height canvas, skipping either layer if it is null.
	 */
	public static Bitmap selectImage( int width, int height, Bitmap image, boolean compress )
	{
		Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Bitmap base;
		if( compress )
		{
			base = getRealSizeImage(R.drawable.bar_btn_base_push_share);
		} else {
			base = getRealSizeImage(R.drawable.bar_btn_base_push);
		}
		// basback
		if( base != null )
		{
			Rect src = new Rect(0, 0, base.getWidth(), base.getHeight());
			Rect des = new Rect(0, 0, width, height);
			canvas.drawBitmap(base, src, des, paint);
		}
		if( image != null )
		{
			Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
			Rect des = new Rect(0, 0, width, height);
			canvas.drawBitmap(image, src, des, paint);
		}
		
		return canvasBitmap;
	}
	
	public static void setBitmap(FxPalletButton btn, FxId fxId)
	{
		// Uses half of PALLET_BTN_W, 40, converted from dip to pixels. The density passed on is
		// half the display density, for example 1.0 on a 2.0 display.
		int length = (int)CmUtils.dipToPx(HoverCm.Defs.PALLET_BTN_W / 2);
		float density = CmUtils.getDisplayMetrics().density / 2.0f;
		Bitmap n, p;
		
		
		switch(fxId) {
		case FXUIID_LASER_MODE :
			n = CreatePalletBtn(NoteMode.LASER, 0, length, density);
			p = makePushImage(n);
			p = HoverSelector.margBitmap(n, p);
			setPenBtn(btn, n, p);
			break;
		case FXUIID_PEN_INDEX0:
		case FXUIID_PEN_INDEX1:
		case FXUIID_PEN_INDEX2:
		case FXUIID_PEN_INDEX3:
		case FXUIID_PEN_INDEX4:
			// The pen slots are consecutive in FxId, so the offset from FXUIID_PEN_INDEX0 gives
			// pen index 0..4. Adding constants between them would shift these indexes.
			int index = fxId.ordinal() - FxId.FXUIID_PEN_INDEX0.ordinal();
			n = HoverSelector.CreatePenButton(index,length, density);
			p = makePushImage(n);
			p = HoverSelector.margBitmap(n, p);
			setPenBtn(btn, n, p);
			break;
		default:
			// Any other id gets its icon from getPalletBtnResId, which reads live editor, recorder
			// and player state, so this method must run again to refresh toggled icons.
			int resId = HoverCm.getPalletBtnResId(fxId);
			n = HoverSelector.CreatePalletButton(resId, length, density);
			p = makePushImage(n);
			p = HoverSelector.margBitmap(n, p);
			setPenBtn(btn, n, p);
			break;
		}
	}
	/**
	 * Installs a StateListDrawable covering all four pressed and selected combinations: normal,
	 * pushed, and each of those with the hover_selection overlay for selected. A negative
	 * attribute means that state must be absent, so each entry matches exactly one combination and
	 * their order does not matter.
	 */
	private static void setPenBtn(FxPalletButton btn,Bitmap n,Bitmap p){
		Resources res = CmUtils.getApplicationContext().getResources();
		// The selection overlay is decoded again on every call, once per button set up.
		Bitmap f = BitmapFactory.decodeResource(CmUtils.getApplicationContext().getResources(), R.drawable.hover_selection);
		StateListDrawable bkDrawable = new StateListDrawable();
		BitmapDrawable normal = new BitmapDrawable(res, n);
		BitmapDrawable push = new BitmapDrawable(res, p);
		BitmapDrawable select = new BitmapDrawable(res, HoverSelector.margBitmap(n, f));
		BitmapDrawable selectp = new BitmapDrawable(res, HoverSelector.margBitmap(p, f));
		int s_pressed = android.R.attr.state_pressed;
		int s_selected = android.R.attr.state_selected;
		bkDrawable.addState(new int[] { s_pressed,-s_selected}, push);
		bkDrawable.addState(new int[] { -s_pressed,-s_selected}, normal);
		bkDrawable.addState(new int[] { -s_pressed,s_selected}, select);
		bkDrawable.addState(new int[] { s_pressed,s_selected}, selectp);
		
		btn.setBackgroundDrawable(bkDrawable);
	}
	
}
