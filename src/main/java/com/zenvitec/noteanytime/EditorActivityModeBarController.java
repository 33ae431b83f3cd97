/*
 * Drives the editor's mode bar and command-bar buttons: it builds each button's state-list
 * background from bitmaps composed at runtime, keeps one mode button selected to match the note
 * mode, and turns taps into note-mode commands. setEtc and setPenBtn produce a base image and hand
 * it to setSelectBtn, which layers it on a highlight frame through selectImage and adds a pushed
 * variant. Notifications from the note sheet arrive through notifySelectCommand and
 * notifyEnableCommand and are replayed on the UI thread to update the selection, the pen icon, the
 * laser icon or the bar's visibility. Shared mode is read from NsCollaboManager on each call and
 * switches button frames and bar backgrounds to their share variants; collaboModeChanged reapplies
 * all of them. m_currentMode and _modebarenable carry state between these calls.
 */
package com.zenvitec.noteanytime;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiTinyPalletViewGroup;

import java.util.List;

/**
 * One instance serves as the click listener of every bar button that setButtonImage finds; it
 * keeps only the activity and looks views up again on each call instead of caching them.
 */
public class EditorActivityModeBarController implements View.OnClickListener {

    /**
     * Source of every view lookup, of resources, the main sheet and the hover selector; set once
     * by the public constructor and left null by the protected one.
     */
    EditorActivity                                _editorActivity;
    /**
     * Last enabled state applied by setModeBarEnabled; it starts true, so a first call with true
     * changes nothing, and collaboModeChanged and changeModeBarVisible read it to choose
     * backgrounds or skip work.
     */
    boolean _modebarenable = true;

    // バーボタン用
    final int[] buttons =
        {
            R.id.editor_commandbar_btn_done,
            R.id.editor_commandbar_btn_newdoc
        };
    /**
     * Parallel to buttons: entry i is the image for the view whose id is buttons[i], so both
     * arrays must keep the same length and order.
     */
    final int[] buttonsRes =
    {
        R.drawable.bar_btn_done,
        R.drawable.bar_btn_newdoc,
    };
    
    // 通常モード用
    final int[] barBtnDrawables =
    {
        R.drawable.bar_hover_view,
        R.drawable.bar_hover_pointer,
        R.drawable.bar_hover_pen_std1,
        R.drawable.bar_hover_eraser,
        R.drawable.bar_hover_select,
        R.drawable.bar_hover_text
    };
    
    // シェアモード用
    final int[] barBtnDrawablesShare =
    {
        R.drawable.bar_hover_view_share,
        R.drawable.bar_hover_pointer_share,
        R.drawable.bar_hover_pen_std1_share,
        R.drawable.bar_hover_eraser_share,
        R.drawable.bar_hover_select_share,
        R.drawable.bar_hover_text_share
    };

    /**
     * Its length is also the offset of the share half in _barsbackres, so each id here needs a
     * normal and a share background at matching positions there.
     */
    final int[] _barsid = {
        R.id.actionbar_base,
        R.id.actionbar_base2,
        R.id.editor_modebar,
        R.id.actionbar_left_sep,
        R.id.actionbar_right_sep
    };

    // 前半が通常モード、後半がシェアモードの背景
    final int[] _barsbackres = {
            R.drawable.actionbar_back_normal,
            R.drawable.actionbar_back_normal2,
            R.drawable.actionbar_mode_back,
            R.drawable.actionbar_left_sep,
            R.drawable.actionbar_right_sep,
            
            R.drawable.actionbar_back_share,
            R.drawable.actionbar_back_share2,
            R.drawable.actionbar_mode_back_share,
            R.drawable.actionbar_left_sep_share,
            R.drawable.actionbar_right_sep_share,
    };

    /**
     * Index of the pen last read from the pen settings by setPenBtn, or 0 when no settings
     * instance exists.
     */
    private int m_currentSelection = 0;

    /**
     * Mode last applied by modeSelect; it stays NONE until then, and onClick derives it from the
     * selected button in that case.
     */
    private NoteMode m_currentMode = NtNoteController.NoteMode.NONE;
    
    //----------------------------------------------------
    protected EditorActivityModeBarController()
    {
        // pass
    }
    /**
     * Images and listeners are set up at once, so the activity's bar views must already be
     * inflated when this runs.
     */
    public EditorActivityModeBarController(EditorActivity activity){
        _editorActivity = activity;
        this.init();
    }
    
    
    /**
     * Selects the button matching the main sheet's current note mode; modes without a case keep
     * the view button id. Nothing is selected when there is no main sheet or the button is absent,
     * and other buttons are not cleared here.
     */
    private void init() {
        setButtonImage();
        NtNoteController notectrl = _editorActivity.getMainSheet();
        if( notectrl != null ){
            int id = R.id.editor_modebar_btn_view;
            NoteMode mode = notectrl.getNoteMode();
            switch( mode ){
              case VIEW:
                id = R.id.editor_modebar_btn_view;
                break;
              case SELECT:
                id = R.id.editor_modebar_btn_select;
                break;
              case ERASER:
                  id = R.id.editor_modebar_btn_eraser;
                  break;
              case PEN:
                  id = R.id.editor_modebar_btn_pen;
                  break;
              case TEXT:
                  id = R.id.editor_modebar_btn_text;
                  break;
              case LASER:
                  id = R.id.editor_modebar_btn_laser;
              default:
                break;
            }
            Button button = (Button)_editorActivity.findViewById(id);

            if( button != null ){
                button.setSelected( true );
            }        
        }
    }

    
    //----------------------------------------------------
    void setButtonImage()
    {
        // Every bar button is a 40 dip square converted to pixels; at a density of 2.0, for
        // example, that is 80 by 80.
        int w = (int)CmUtils.dipToPx(40);
        int h = w;
        boolean share = isShare() ;
        
        int[] btns = HoverCm.barBtns ;
        // count follows the position in HoverCm.barBtns, not the number of buttons found, so
        // barBtnDrawables[count] takes the drawable at the same position even when earlier buttons
        // are missing; the two arrays must line up.
        int count = 0;
        
        for( int id : btns ){
            Button btn = (Button)_editorActivity.findViewById(id);
            if( btn != null ){
                if(id == R.id.editor_modebar_btn_pen ){
                    setPenBtn( btn, w,h,share);
                }else if(id == R.id.editor_modebar_btn_laser ){
                    // The laser button is hidden instead of drawn; it still gets this listener
                    // below.
                    btn.setVisibility(View.GONE);
                }else{
                    setEtc(btn,barBtnDrawables[count],w,h,share);
                    // Tag 0 marks the view button as showing its own image; modeSelect and
                    // UpdateLaser set 1 when it shows the laser image, and onClick reads the tag.
                    if(id == R.id.editor_modebar_btn_view)
                        btn.setTag(0);
                }

                // Only buttons that exist get the listener, so a missing view simply has no click
                // handling.
                btn.setOnClickListener(this);
            }
            count++;
        }
        
        int count2 = 0;
        for( int id : buttons ){
            Button btn = (Button)_editorActivity.findViewById(id);
            if( btn != null ){
                int res = buttonsRes[count2];
                setEtc(btn,res,w,h,share);
            }
            count2++;
        }
        // Called last so the voice button matches the recorder's current status, also after a
        // share-mode change.
        setVoiceBtn();
        
    }// setButtonImage

    //----------------------------------------------------
    // 音声ボタン: 録音中は録音中の画像
    private void setVoiceBtn(){
        Button btn = (Button)_editorActivity.findViewById(R.id.editor_commandbar_btn_voice);
        if( btn != null ){
            int w = (int)CmUtils.dipToPx(40);
            // Only the RECORDING status selects the recording image; any other status shows the
            // hover image.
            boolean recording = VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING;
            setEtc(btn, recording ? R.drawable.bar_btn_voice_recording : R.drawable.bar_hover_voice, w, w, isShare());
        }
    }

    //----------------------------------------------------
    private void setPenBtn(Button btn,  int w, int h, boolean isshare ){
        // 選択されているペンをとる。
        NtSystemSettings settings = NtSystemSettings.getInstance();
        if( settings != null ){
            // Pen settings are fetched by this key and cast; the current index decides which pen
            // style the icon shows.
            NtPenSettings pen = (NtPenSettings)settings.getSettings("MMJNtPenSettings");
            m_currentSelection = pen.getCurrentIndex();
        }else
            m_currentSelection = 0;
        // pen
        Bitmap penimage = createModePenImage( w, h, m_currentSelection, isshare );        
        // The composed pen icon goes through the same state-list build as every other button.
        setSelectBtn(btn, penimage, w,  h, isshare);
    }
    

    // 共有モードではマスク画像から色付けしたボタン画像を使う
    //
    public static void setEtc(View btn, int resId,  int w, int h, boolean isshare ){
        Bitmap image;
    	// For example, in share mode a hover drawable becomes a mask image tinted light grey
    	// (240,240,240) at w by h, while the recording voice image is always used at real size.
    	if( EditorActivityModeBarController.isMakeMaskImageForShareMode(resId,isshare) ){
            // マスク画像などの変則に対応する場合はこう処理する。
            int defcolor = Color.argb( 255 , 240,240,240 );
            image = HoverCm.makeMaskImage( resId, w, h, defcolor );
        }else{
            // 実サイズの画像を使い、サイズ合わせは selectImage() で行う。
            image = HoverCm.getRealSizeImage( resId );
        }

    	
    	setSelectBtn(btn, image, w, h, isshare);
      }

    // 録音ボタンのみ、シェアモードでもフレームの色付けをしない。false を返す。
  public static boolean isMakeMaskImageForShareMode(int resId, boolean isshare) {
    switch( resId ){
    case R.drawable.bar_btn_voice_recording:  
      return false;
    default:
      break;
    }
    
    // 他は何もしない。
    return isshare ;
  }

    
    
    //----------------------------------------------------
    public static void setSelectBtn(View btn, 
                               Bitmap image, 
                               int w,
                               int h, 
                               boolean isshare ){
      // Does nothing off the UI thread, so callers on other threads must post through
      // CmTaskManager as notifySelectCommand does; otherwise the button keeps its old background.
      CmTaskManager taskManager = CmTaskManager.getInstance() ;
      if( !taskManager.isUIThread() )
          return ;
      Resources res = CmUtils.getApplicationContext().getResources();
      
      // normal is the bare image, shown when the button is neither selected nor pressed.
      BitmapDrawable normal = new BitmapDrawable(res, image );

      // 選択時の画像
      Bitmap image_p = selectImage( w, h, image, isshare);
      BitmapDrawable select = new BitmapDrawable(res, image_p );
      // 選択中に押した時の画像
      Bitmap selectmask = HoverCm.makePushImage(image_p);
      // select_p overlays the push mask from HoverCm.makePushImage on the selected image, giving
      // the look for pressing a button that is already selected.
      BitmapDrawable select_p = new BitmapDrawable(res, HoverCm.margBitmap(image_p, selectmask,w,h) ) ;
      
      StateListDrawable bkDrawable = new StateListDrawable();
      // A StateListDrawable uses the first state set that matches; these four sets cover every
      // combination of selected and pressed, and pressing an unselected button shows the same
      // image as the selected state.
      bkDrawable.addState(new int[]{-android.R.attr.state_selected,-android.R.attr.state_pressed},normal);
      bkDrawable.addState(new int[]{-android.R.attr.state_selected,android.R.attr.state_pressed},select);
      bkDrawable.addState(new int[]{android.R.attr.state_selected,-android.R.attr.state_pressed},select);
      bkDrawable.addState(new int[]{android.R.attr.state_selected,android.R.attr.state_pressed},select_p);

      btn.setBackgroundDrawable(bkDrawable);        
    }

    //----------------------------------------------------
    // 非選択、押した時の画像を作る
    //
    Bitmap modeImage(
            int w,  // Bitmapサイズ
            int h,   
            int id ){
        // Draws the push base and then resource id, both stretched to w by h, so the icon sits on
        // top of the frame; a resource that fails to decode is skipped and leaves that layer
        // transparent.
        Resources res = _editorActivity.getResources();

        final BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inScaled        = true;
        // The final size is set by drawing into dstRect, whatever size the decoder returns.
        options.inDensity       = CmUtils.getDisplayMetrics().densityDpi;
        options.inPurgeable     = true;


        Bitmap final_bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(final_bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap b;
        Rect srcRect;
        Rect dstRect;

        // 押した時の画像
        b = BitmapFactory.decodeResource(res, R.drawable.bar_btn_base_push, options);
        if( b != null ){
            srcRect = new Rect( 0, 0, b.getWidth(), b.getHeight() );
            dstRect = new Rect( 0, 0, w , h );
            canvas.drawBitmap(b, srcRect, dstRect, paint );
        }

        b = BitmapFactory.decodeResource(res, id, options);
        if( b != null ){
            srcRect = new Rect( 0, 0, b.getWidth(), b.getHeight() );
            dstRect = new Rect( 0, 0, w , h );
            canvas.drawBitmap(b, srcRect, dstRect, paint );
        }
        return final_bitmap;
    }

    //----------------------------------------------------
    // 選択時に画像を作る
    // 共有モードの場合はbar_btn_base_push_share.pngを使う
    public static Bitmap selectImage(
            int w,  // Bitmapサイズ
            int h,   
            Bitmap image ,
            boolean isshare){
        // Layers the share or normal push frame under image, both stretched to fill w by h; a null
        // image yields just the frame, and a source of another aspect ratio is stretched, not
        // letterboxed.
        Bitmap final_bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(final_bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bitmap b = null;
        Rect srcRect;
        Rect dstRect;

        // 押した時の画像
        if(isshare)
            b = HoverCm.getRealSizeImage(R.drawable.bar_btn_base_push_share);
        else
            b = HoverCm.getRealSizeImage(R.drawable.bar_btn_base_push);

        if( b != null ){
            srcRect = new Rect( 0, 0, b.getWidth(), b.getHeight() );
            dstRect = new Rect( 0, 0, w , h );
            canvas.drawBitmap(b, srcRect, dstRect, paint );
        }

        if( image != null ){
            srcRect = new Rect( 0, 0, image.getWidth(), image.getHeight() );
            dstRect = new Rect( 0, 0, w , h );
            canvas.drawBitmap(image, srcRect, dstRect, paint );
        }
        return final_bitmap;
    }

    
	
	
	
	 // noteSheetからの通知(cmd)
    public void notifySelectCommand( final NtCommand cmd , final int SelectedIndex)
    {
    	final CmTaskManager taskManager = CmTaskManager.getInstance() ;
        // Work is posted to the UI thread because setSelectBtn skips any call made elsewhere; cmd
        // and SelectedIndex are final so the runnable can capture them.
        taskManager.safeRunOnUIThread(new Runnable(){
            @Override
            public void run() {
                if(cmd  == NtCommand.CMD_SET_NOTEMODE){
                    // For CMD_SET_NOTEMODE the index is turned into a note mode by
                    // NoteMode.valueOf.
                    modeSelect(NoteMode.valueOf(SelectedIndex));
                }
                else{
                    switch (cmd){
                    case CMD_PEN_UPDATE:
                        // The pen icon is rebuilt from the current pen index that setPenBtn reads
                        // from the settings.
                        UpdatePen(SelectedIndex);
                        break;
                    case CMD_SELECTPEN:
                        SelectPen(SelectedIndex);
                        break;
                    case CMD_LASER_POINTER_COLOR_CHANGED:
                        UpdateLaser();
                        break;
                    case CMD_VC_START_RECORDING:
                        // setVoiceBtn picks the image from the recorder's live status at the
                        // moment this runs.
                        setVoiceBtn();
                        break;
                        
                      default:
                    }
                }
            }
          }); // end of runner
    }

    
    // noteSheetからの通知(cmd)
    public void notifyEnableCommand( final NtCommand cmd , final boolean enable)
    {
        final CmTaskManager taskManager = CmTaskManager.getInstance() ;
        taskManager.safeRunOnUIThread(new Runnable(){
            @Override
            public void run() {
                // Only CMD_SET_NOTEMODE has an effect here: its flag shows or hides the mode bar
                // through setModeBarEnabled.
                switch (cmd){
                case CMD_SET_NOTEMODE:
                    setModeBarEnabled(enable);
                    break;
                    
                  default:
                }
            }
        }); // end of runner
    }

    
    
    public void updateButtonState(){
    	// Polls the command manager for the current enablement and applies it, for refreshing
    	// without a notification.
    	NtEditorWindowController ncontrol = NtEditorWindowController.getInstance();
    	NtCommandManager cManager = ncontrol.getCommandManager();
    
        // レーザーの有効無効
        boolean isEnable = cManager.isCommandEnabled(NtCommand.CMD_CAN_NOTEMODE_LASER);
        enableButton(R.id.editor_modebar_btn_laser, isEnable );

        isEnable = cManager.isCommandEnabled(NtCommand.CMD_SET_NOTEMODE);
        setModeBarEnabled( isEnable );
    }

    private void enableButton(int id, boolean isEnable) {
        Button btn = (Button)_editorActivity.findViewById(R.id.editor_modebar_btn_laser);
        if( btn != null ){
            // A disabled button is drawn at half opacity as well as refusing input.
            btn.setAlpha( isEnable ? 1.0f : 0.5f );
            btn.setEnabled(isEnable);
        }
    }

    private void modeSelect(NoteMode notemode) {
        // NONE is ignored entirely, leaving the selection, m_currentMode and the pallet unchanged.
        if( notemode != NtNoteController.NoteMode.NONE ){
            boolean isshare = isShare() ;
            m_currentMode = notemode;
            // Every other bar button is cleared before the new one is selected, so at most one of
            // HoverCm.barBtns is selected after this call.
            unselectButton(m_currentMode);
            
            int btnid = HoverCm.getAndroidId(notemode);
            Button btn = (Button)_editorActivity.findViewById(btnid);
            if( btn != null ){
                btn.setSelected( true );
                // ビューボタンはビューとレーザーの画像を切り替える
                if( btnid == R.id.editor_modebar_btn_view  && HoverCm.hasSubAtView() ){
                    int w = (int)CmUtils.dipToPx(40);
                    if( m_currentMode == NtNoteController.NoteMode.VIEW  ){
                        setEtc(btn, barBtnDrawables[0], w,w,false);
                        btn.setTag(0);
                    }else{
                        Bitmap image = HoverCm.getImage(R.id.editor_modebar_btn_laser,w,w,false);
                        setSelectBtn(btn, image,w,w,isshare);
                        btn.setTag(1);
                    }
                }
            }
            CustomHoverSelectorView hover = _editorActivity.getHover();
            UiTinyPalletViewGroup palletViewGroup = hover.getTinyPallet(); // 新しいサブメニュー
            // The pallet gets the new mode and the button, which is null when the button was not
            // found.
            palletViewGroup.setNoteMode(m_currentMode,btn);
        }
    }

    
    
    /**
     * Rebuilds the pen button icon for the current pen and share state.
     */
    void SelectPen(int row){
        boolean isshare = isShare() ;
        int id = R.id.editor_modebar_btn_pen;
        Button btn = (Button)_editorActivity.findViewById(id);
        if( btn != null ){
            int w = (int)CmUtils.dipToPx(40);
            setPenBtn(btn, w, w, isshare);
            
        }
    }
    
    /**
     * Same rebuild as SelectPen, for a change to a pen's style.
     */
    void UpdatePen(int row){
        boolean isshare = isShare() ;
        int id = R.id.editor_modebar_btn_pen;
        Button btn = (Button)_editorActivity.findViewById(id);
        if( btn != null ){
            int w = (int)CmUtils.dipToPx(40);
            setPenBtn(btn, w, w, isshare);
        }
    }

    /**
     * Redraws the view button as the laser after a laser color change, marking it selected and
     * tagged 1 so that an unselected tap on it is later handled as the laser.
     */
    void UpdateLaser(){
        int selectid = 1 ;  // タグ 1 がVIEWボタンのレーザー

        int id = R.id.editor_modebar_btn_view;
        Button btn = (Button)_editorActivity.findViewById(id);
        if( btn != null ){
            btn.setSelected( true );
            
            btn.setTag(selectid);
            
            int w = (int)CmUtils.dipToPx(40);
            Bitmap image = HoverCm.getImage(R.id.editor_modebar_btn_laser,w,w,isShare());
            EditorActivityModeBarController.setSelectBtn(btn, image, w, w, isShare());
                
        }
    }

    //----------------------------------------------------
    private void unselectButton( NoteMode notemode ){
        // The button for notemode is skipped and so keeps its current state; only buttons that are
        // selected are touched.
        int btnselect = HoverCm.getAndroidId(notemode);
        for( int id : HoverCm.barBtns ){
            if( id == btnselect )
                continue;
            Button btn = (Button)_editorActivity.findViewById(id);
            if( btn != null && btn.isSelected() ){
                btn.setSelected(false);
            }
        }
    }
    
    //----------------------------------------------------
    Bitmap createModePenImage(
            int w,   // imageのサイズ 
            int h,   
            int index,   // ペンのindex 
            boolean isshare)   // 共有モード用のフレームを使う
    {
        // Returns null when there is no settings instance.
        NtSystemSettings settings = NtSystemSettings.getInstance();
        if( settings == null )
            return null;

        NtPenSettings pen = (NtPenSettings)settings.getSettings("MMJNtPenSettings");
        
        NtPenStyle penStyle = pen.getPenAt(index);
        Bitmap basebitmap = makeBaseImage( w, h, penStyle );
        Bitmap mask = makeMaskImage( w, h, penStyle ); // この画像がペンの色を構成する。
        int frameid = R.drawable.bar_hover_pen_std1;
        if(isshare)
            frameid = R.drawable.bar_hover_pen_std1_share;
        
        // Layer order is frame, then a white copy of the pen mask, then the same mask in the pen's
        // ink, so translucent ink shows over white instead of over the frame.
        final Bitmap finalbitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalbitmap);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor( Color.WHITE ); 
        Rect dstRect = new Rect(0,0,w,h);
        Bitmap bf =  HoverCm.getRealSizeImage(frameid);
        Rect srcRect = new Rect(0, 0, bf.getWidth(), bf.getHeight() );
        canvas.drawBitmap( bf , srcRect, dstRect, paint );
        
        srcRect = new Rect(0, 0, mask.getWidth(), mask.getHeight() );
        // basebitmap and mask are both w by h, so the mask's rectangle is a valid source for both.
        canvas.drawBitmap(basebitmap, srcRect, dstRect, paint ); // 白塗りの下地
        canvas.drawBitmap(mask, srcRect, dstRect, paint ); // このマスクが描いた色になる。
        return finalbitmap;
    
    }

    //----------------------------------------------------
    private Bitmap makeMaskImage(
            int w, 
            int h,
            NtPenStyle penStyle ){
        // Only the red, green and blue parts of this color are used below; the alpha comes from
        // lineAlpha instead.
        int index = penStyle.getLineColor();
        float alpha = penStyle.lineAlpha;
        
        List<Integer> gradationColors = penStyle.getInkColors();
        String inkType = penStyle.inkType;
        Size lcOerlay = new Size(w,h);
        Bitmap finalbitmap = Bitmap.createBitmap( w,h, Config.ARGB_8888 );
        Canvas canvas = new Canvas(finalbitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        Bitmap bitmap;
        Rect srcRect;
        Rect dstRect;

        int maskResourceBitmap = 
                R.drawable.bar_pen_std1_mask;
        bitmap = HoverCm.getRealSizeImage( maskResourceBitmap );
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight() );
        dstRect = new Rect( 0,0, w,h );
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint );
        // The mask is drawn first and SRC_IN set afterwards, so the following fill keeps only the
        // mask's coverage: color appears where the mask is opaque, scaled by its alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // A single color is used when there is no ink list, fewer than two ink colors, or an ink
        // type other than "gradation"; the gradation branch uses only the first two colors.
        if( gradationColors == null || gradationColors.size() <= 1 || !inkType.equals( "gradation" ) )
            // 単色の場合
        {
            int red   = Color.red(index);
            int green = Color.green(index);
            int blue  = Color.blue(index);
            Path path = new Path();
            path.addRect(0f, 
                         0f, 
                         lcOerlay.width, 
                         lcOerlay.height ,
                         Path.Direction.CCW);
            // alpha is a 0 to 1 fraction; 0.5, for example, gives (int)127.5 = 127.
            paint.setColor( Color.argb( (int)(255.0f * alpha), red, green, blue ) ); 
            paint.setStyle( Paint.Style.FILL ); 
            canvas.drawPath( path, paint );
        }
        else
        {
            // グラデーションの場合
            int color1 = gradationColors.get(0);
            int color2 = gradationColors.get(1);
            int red1 = Color.red(color1);
            int green1 = Color.green(color1);
            int blue1 = Color.blue(color1);
            int red2 = Color.red(color2);
            int green2 = Color.green(color2);
            int blue2 = Color.blue(color2);

            color1 = Color.argb( (int)(255.0f * alpha), red1, green1, blue1 );
            color2 = Color.argb( (int)(255.0f * alpha), red2, green2, blue2 );

            // The gradient runs horizontally from 10% to 90% of the width and is clamped beyond;
            // for a width of 80 it spans x=8 to x=72, so the first color fills the left 8 pixels
            // and the second the right 8.
            Point startPoint = new Point( (int)((float)w * 0.1f), 0);
            Point endPoint = new Point( (int)((float)w * 0.9f), 0);
            Shader gradient = new LinearGradient( 
                    startPoint.x, 
                    startPoint.y, 
                    endPoint.x, 
                    endPoint.y, 
                    color1, 
                    color2, 
                    Shader.TileMode.CLAMP);
            paint.setShader( gradient );
            // drawPaint covers the whole canvas, and SRC_IN limits the gradient to the mask's
            // shape.
            canvas.drawPaint( paint );
        }
        return finalbitmap;
    }
    
    //----------------------------------------------------
    private Bitmap makeBaseImage(
            int w, 
            int h,
            NtPenStyle penStyle ){

        // Same mask shape as makeMaskImage but filled opaque white, giving an underlay that
        // matches the ink area exactly.
        Size lcOerlay = new Size(w,h);
        Bitmap finalbitmap = Bitmap.createBitmap( w,h, Config.ARGB_8888 );
        Canvas canvas = new Canvas(finalbitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        Bitmap bitmap;
        Rect srcRect;
        Rect dstRect;

        int maskResourceBitmap = 
                R.drawable.bar_pen_std1_mask;
        bitmap = HoverCm.getRealSizeImage( maskResourceBitmap );
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight() );
        dstRect = new Rect( 0,0, w,h );
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint );
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));


            // 白の単色で塗る
        {
            Path path = new Path();
            path.addRect(0f, 
                         0f, 
                         lcOerlay.width, 
                         lcOerlay.height ,
                         Path.Direction.CCW);
            paint.setColor( Color.argb( 255, 255, 255, 255 ) ); 
            paint.setStyle( Paint.Style.FILL ); 
            canvas.drawPath( path, paint );
        }

        return finalbitmap;
    }

    
    
    //----------------------------------------------------
    public int getCurrentBtn(){
        // Returns the id of the first selected button in HoverCm.barBtns order, or 0 when none is
        // selected or found.
        int[] btns = HoverCm.barBtns ;
        for( int id : btns ){
            Button btn = (Button)_editorActivity.findViewById(id);
            if( btn != null ){
                if( btn.isSelected() ){
                    return id;
                }
            }
        }
        return 0;
        }

    //----------------------------------------------------
    public void resumeEtc(boolean isShowBarBtn, boolean paletteOpen ){
        // 選択ボタンに応じて処理をさせる。
        CustomHoverSelectorView hover = _editorActivity.getHover();
        UiTinyPalletViewGroup palletViewGroup = hover.getTinyPallet(); // 新しいサブメニュー
        // When the bar buttons were hidden, the show button is displayed; the pallet is reopened
        // only when the bar buttons are shown and the pallet was open.
        if( isShowBarBtn == false ){
            hover.showShowBarBtn();
        }
        int selectedBtn = getCurrentBtn();   // 選択されているボタン
        palletViewGroup.resume(selectedBtn, paletteOpen );
        if( isShowBarBtn && paletteOpen ){
                palletViewGroup.open();
        }
    }

    
    
    
    //----------------------------------------------------
    // バーボタンクリックコールバック
    //----------------------------------------------------
    @Override
    public void onClick(View view) {
        
        NtEditorWindowController _editorWindow = NtEditorWindowController.getInstance();

        // Taps are ignored until the note is prepared.
        if( _editorWindow.isNotePrepared() == false )
            return;

        int id = view.getId();

        // Until a mode notification arrives, m_currentMode is derived from the selected button;
        // getCurrentBtn's 0 when nothing is selected is passed on as is.
        if( m_currentMode == NoteMode.NONE ){
            int currentid = getCurrentBtn();
            m_currentMode = HoverCm.getModeFormAndroidId(currentid);
        }
        CmContext ctx;

    
        // Tapping the selected tool does not change mode: the laser cycles its style, other tools
        // toggle the pallet and save its open state under BarHoverPalletOpen, and a view button
        // without a sub mode does nothing.
        if(view.isSelected() ){
            if( id == R.id.editor_modebar_btn_laser ){
                // 選択中のレーザーを再度押したときはレーザーのスタイルを変更する。
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_LASERPOINTER_STYLE, null);
            }
            else if( id != R.id.editor_modebar_btn_view || HoverCm.hasSubAtView() ){ // サブのないビューボタンではパレットを開かない
            // 既に選択しているツールがまたタップされた
                CustomHoverSelectorView hover = _editorActivity.getHover();
                UiTinyPalletViewGroup palletViewGroup = hover.getTinyPallet(); // 新しいサブメニュー
                palletViewGroup.switchVisible();
                boolean isOpen = palletViewGroup.isOpen();
                NtUserDefaults.getInstance().setValue("BarHoverPalletOpen",isOpen);
            }
        }else{
            if( id == R.id.editor_modebar_btn_view && HoverCm.hasSubAtView() ){
                // A view button showing the laser image (tag 1) acts as the laser; the tag comes
                // from setButtonImage, modeSelect or UpdateLaser, so the cast and unboxing expect
                // one of them to have run.
                Integer ot = (Integer)view.getTag();
                if( ot.intValue() == 1 )
                    id = R.id.editor_modebar_btn_laser; // 切り替えた画像がレーザーポインターの時 
            }
            
            // Each mode button only requests CMD_SET_NOTEMODE with its NoteMode under the key
            // index; the highlight itself is changed by modeSelect, not here.
            switch( id ){
            case  R.id.editor_modebar_btn_view:
            {
                ctx = new CmContext();
                ctx.setExtData("index", NoteMode.VIEW);
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
            }
              break;
              
            case  R.id.editor_modebar_btn_pen:
            {
                ctx = new CmContext();
                ctx.setExtData("index", NoteMode.PEN);
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
            }
              break;

            case  R.id.editor_modebar_btn_laser:
            {
                ctx = new CmContext();
                ctx.setExtData("index", NoteMode.LASER);
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
            }
              break;
                
              
            case  R.id.editor_modebar_btn_eraser:
            {
                ctx = new CmContext();
                ctx.setExtData("index", NoteMode.ERASER);
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
            }
              break;
                
            case  R.id.editor_modebar_btn_select:
            {
                ctx = new CmContext();
                ctx.setExtData("index", NoteMode.SELECT);
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
            }
              break;
            
            case  R.id.editor_modebar_btn_text:
            {
                ctx = new CmContext();
                ctx.setExtData("index", NoteMode.TEXT);
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, ctx);
            }
              break;
              default:
                break;
            } // switch
        }// end of cmd 
    } // end of onClick

    
    
	public void collaboModeChanged() {
		
		// count walks _barsbackres in step with _barsid, starting at the share half in share mode;
		// with five bar ids, the mode bar in share mode reads entry 2 + 5 = 7.
		int count=0;
		if( isShare() )
			count = _barsid.length;  // シェアモード用の背景から始める
		
		for( int id : _barsid ){
			
			int resid = _barsbackres[count];
			// The mode bar gets a background only on a phone in portrait; elsewhere resid 0 leaves
			// its current background unchanged.
			if(id == R.id.editor_modebar )
		        {
		        	if(!isPhoneAndPortrait())
		            	resid = 0;
		        }
		        if( isPhoneAndPortrait() ){
		            // 縦向きでは区切りの背景を設定しない。
		            if( id == R.id.actionbar_left_sep || id == R.id.actionbar_right_sep ){
		                resid = 0;
		            }
		        }
		        // Matches setModeBarEnabled: with the mode bar hidden in phone portrait, the
		        // second bar takes the plain top background.
		        if( id == R.id.actionbar_base2 && _modebarenable==false && isPhoneAndPortrait() ){
		            // 縦向きかつバー隠れなら、上部のバーを普通の画像に。
		            if( isShare() )
		                resid = R.drawable.actionbar_back_share;
		            else
		                resid = R.drawable.actionbar_back_normal;
		        }
		        
		        // Zero means no change, not a cleared background.
		        if( resid > 0 ){
		            
	
		            LinearLayout view = (LinearLayout)_editorActivity.findViewById(id);
		            if( view != null)
		          	  view.setBackgroundResource(resid);
		        }
	         
		    	count++;
	     }// for all
		
        
        // バーボタンの背景も色変更が行われる。
        setButtonImage( );
        
        // On tablets the title text is white in share mode and near black otherwise.
        if (CmUtils.isTabletSize() )
        {
            TextView textView = (TextView)_editorActivity.findViewById(R.id.editor_title_text);
            if( textView != null ){
                if( isShare() )
                    textView.setTextColor( Color.WHITE );
                else
                    textView.setTextColor( Color.argb(255,10,10,10) );
            }
        }

	}

    private boolean isShare()
    {
        // Read on every call, so each image build reflects the collaboration state at that moment.
        return NsCollaboManager.isShare();
    }

    private void setModeBarEnabled(boolean isenable) {
        // Acts only on a change, so repeated calls with the same flag neither close the pallet
        // again nor reset backgrounds.
        if( _modebarenable != isenable){
            _modebarenable = isenable;
            LinearLayout modeBarLayout = (LinearLayout)_editorActivity.findViewById(R.id.editor_modebar);;
            if( _modebarenable ){
                modeBarLayout.setVisibility(LinearLayout.VISIBLE);
            }else{
            	modeBarLayout.setVisibility(LinearLayout.GONE);
            	hidePallet(); // ツールバーがクローズ時にはパレットが開かないようにする。
            }
            // In phone portrait the second bar's background pairs with the mode bar: the variant
            // ending in 2 while it is shown, the plain one while hidden, in the share or normal
            // set.
            if( isPhoneAndPortrait() ){
                
                int resid = R.drawable.actionbar_back_normal;
                if( isShare() ){
                    if( _modebarenable ){
                        resid = R.drawable.actionbar_back_share2; 
                    }else{
                        resid = R.drawable.actionbar_back_share;
                    }
                }else{
                    if( _modebarenable ){
                        resid = R.drawable.actionbar_back_normal2; 
                    }else{
                        resid = R.drawable.actionbar_back_normal;
                    }
                }
                LinearLayout view = (LinearLayout)_editorActivity.findViewById(R.id.actionbar_base2);
                if( view != null )
                    view.setBackgroundResource(resid);
            }
        }
    }


    /**
     * Acts only on tablets in portrait and only while the mode bar is enabled; it changes
     * visibility without touching _modebarenable, so setModeBarEnabled still sees the bar as
     * enabled.
     */
    public void changeModeBarVisible(boolean isOpen) {
        if( _modebarenable ){
            if( CmUtils.isTabletSize() ){
                Configuration configuration = _editorActivity.getResources().getConfiguration();
                if( configuration.orientation == Configuration.ORIENTATION_PORTRAIT ){
                     LinearLayout modeBarLayout = (LinearLayout)_editorActivity.findViewById(R.id.editor_modebar);;
                     if( isOpen ){
                         if( modeBarLayout.getVisibility() == View.GONE )
                             modeBarLayout.setVisibility(LinearLayout.VISIBLE);
                     }else{
                         if( modeBarLayout.getVisibility() != View.GONE ){
                             // The pallet is closed before the bar disappears so it is not left
                             // open without its bar.
                             hidePallet(); // ツールバーがクローズ時にはパレットが開かないようにする。
                             modeBarLayout.setVisibility(LinearLayout.GONE);
                         }
                     }
                }
            }
        }
    }
    
    /**
     * Closes the tiny pallet only when it is open; an already closed pallet is left alone.
     */
    private void hidePallet(){
    	CustomHoverSelectorView hover = _editorActivity.getHover();
        UiTinyPalletViewGroup palletViewGroup = hover.getTinyPallet(); // 新しいサブメニュー
        if(palletViewGroup.isOpen())
            palletViewGroup.close();
    }
    

    
    /**
     * Tablets return false in every orientation; only non-tablet sizes check for portrait.
     */
    private boolean isPhoneAndPortrait(){
        boolean ret = false;
        if( !CmUtils.isTabletSize() ){
            return Configuration.ORIENTATION_PORTRAIT == _editorActivity.getResources().getConfiguration().orientation;
        }
        return ret;
    }
	
}
