/*
 * Builds the note editor's mode menu: one row of mode buttons (view, laser, pen, eraser, select,
 * text), plus a second row of tool-variant buttons when the note mode is pen, eraser or select.
 * The constructor reads the mode once, and init creates every child button through makepallet and
 * makeSubPallet. onMeasure and onLayout split the children at _modeBtnCount: the first row holds
 * UiHoverButtons and the rest are FxPalletButtons. A click closes the enclosing menu and runs an
 * NtCommand through the editor's command manager, passing the chosen mode or index under "index"
 * in a CmContext.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiHoverButton;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.flexible.FxPalletButton;

public class UiMenuModeLayoutView extends ViewGroup implements View.OnClickListener {
	
	Paint 		      _paint;
	Rect              _pallet;
	/**
	 * Margins are in dip and are converted with CmUtils.dipToPx wherever they are used.
	 */
	final int 		  MARGIN_L, MARGIN_T, MARGIN_R, MARGIN_B;	
	boolean		      m_needlayout = false;
	
	Rect              _anchor = new Rect();
	Rect              _tmpRect = new Rect();

	static int MARGIN = 10;

	/**
	 * Set only in the constructor, so a mode change made elsewhere shows only in a newly built
	 * view.
	 */
	NtNoteController.NoteMode	_currentNoteMode;
	
	
	Context _context;
	CustomMenuView _menubase;

	public UiMenuModeLayoutView(Context context, CustomMenuView menubase) {
		super(context);

		MARGIN_L = 4;
		MARGIN_T = 4;
		MARGIN_R = 8;
		MARGIN_B = 8;
	    setLayerType(LAYER_TYPE_SOFTWARE, null);
	    // A ViewGroup skips onDraw unless this flag is cleared, and the grey band depends on
	    // onDraw.
	    setWillNotDraw(false);
	    
		this._context = context;
		_menubase = menubase;
		
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		
		// The mode must be read before init, because makepallet uses it to pick the selected
		// button and to decide whether to add the second row.
		_currentNoteMode = editor.getMainSheet().getNoteMode();
		
		init();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}	
	
	void init() {
		if (_pallet == null) {
			// Starts as 80x40 dip; makepallet and makeSubPallet later reset right, and onLayout
			// resets right and bottom from the real bounds.
			_pallet = new Rect(0, 0, (int)CmUtils.dipToPx(80), (int)CmUtils.dipToPx(40));
		}
		
		makepallet();
		
		_paint = new Paint();
		float w = CmUtils.dipToPx(1);
		_paint.setColor(Color.argb(0xff, 0xd2, 0xd2, 0xd2));
		_paint.setStrokeWidth(w);
		_paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float w = CmUtils.dipToPx(1);
		// In the three modes with a second row, the band is 48 dip tall and sits behind that row;
		// in other modes it is a 1 dip line along the bottom edge.
		if(_currentNoteMode ==  NtNoteController.NoteMode.PEN || 
		   _currentNoteMode ==  NtNoteController.NoteMode.ERASER || 
		   _currentNoteMode ==  NtNoteController.NoteMode.SELECT) {
			w = CmUtils.dipToPx(48);
		}
		
		canvas.drawRect(0, _pallet.bottom - w, _pallet.right, _pallet.bottom, _paint);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		int count = getChildCount();
		if(count != 0){
			int top = (int)CmUtils.dipToPx(MARGIN_T);
			int left = (int)CmUtils.dipToPx(MARGIN_L);

			int i = 0;
			// The index i is shared with the second loop, so that loop starts right after the last
			// mode button; children that are not UiHoverButton leave left unchanged.
			for ( ; i < count && i < _modeBtnCount; i++) {
				View      child = getChildAt(i);
			    if (child.getVisibility() != GONE) {
					if (child instanceof UiHoverButton) {
						UiHoverButton btn = (UiHoverButton) child;
						int h = (int) btn.get_layoutheight();
						int w = (int) btn.get_layoutwidth();
						child.layout(left, top, left+w, top+h);
						left += w;
					}
			    }
			}
			
			/*
			 * Sub Pallet
			 */
			top = (int)CmUtils.dipToPx(48 + MARGIN_T);
			left = (int)CmUtils.dipToPx(MARGIN_L);
			// The second row starts 48 dip plus the top margin from the top, directly under the 48
			// dip first row.
			for ( ; i < count; i++) {
				View      child = getChildAt(i);
			    if (child.getVisibility() != GONE) {
			    	if (child instanceof FxPalletButton) {
						FxPalletButton btn = (FxPalletButton) child;
						int h = (int) btn.get_layoutheight();
						int w = (int) btn.get_layoutwidth();
						child.layout(left, top, left+w, top+h);
						left += w;
			    	}
			    }
			}
			
			// Keeps _pallet in step with the laid-out bounds so that onDraw puts the band at the
			// real bottom.
			_pallet.right = r;
			_pallet.bottom = b - t;
		}
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = 0, height = 0;
		int count = getChildCount();

		// The width starts at twice the left margin and then adds only the mode buttons, so the
		// second row never widens the view.
		width = (2 * (int)CmUtils.dipToPx(MARGIN_L));
		height = (int)CmUtils.dipToPx(48);
		
		// One 48 dip row, or 96 dip when the second row is present.
		if(_currentNoteMode ==  NtNoteController.NoteMode.PEN || 
		   _currentNoteMode ==  NtNoteController.NoteMode.ERASER || 
		   _currentNoteMode ==  NtNoteController.NoteMode.SELECT) {
			height *= 2;
		}		
		
	    for(int i = 0; i < count && i < _modeBtnCount; i++) {
	        final View      child = getChildAt(i);
	        // Each child is measured with this view's own specs, unchanged.
	        child.measure(widthMeasureSpec,heightMeasureSpec);
	        if (child.getVisibility() != GONE) {
	        	if (child instanceof UiHoverButton) {
	        		int w = child.getMeasuredWidth();
	        		width += w;
	        	}
	        }
	    }
	    if(width == 0){
	    	width = 160;
	    	height = 80;
	    }
		setMeasuredDimension(width, height);
	}	
	
    private void makepallet() {
		
    	/* FxManager Load */
		EditorActivity activity = ((EditorActivity)NtEditorWindowController.getCurrentActivity());
		FxManager fxmanager = null;
		if (activity != null) {
			fxmanager = activity.getFxmanager(); 
		}    	
        
    	int width = 0;
    	
		int w = (int)CmUtils.dipToPx(40);
    	
    	int ix = 0, total = 0;
    	int count = _tools.length;
    	FxId selection = FxId.FXUIID_VIEW_MODE;
    	// Maps the current mode to its button; any mode not listed here selects the view button.
    	switch(_currentNoteMode) {
    	case LASER:
    		selection = FxId.FXUIID_LASER_MODE; break;
    	case PEN:
    		selection = FxId.FXUIID_PEN_MODE; break;
    	case ERASER:
    		selection = FxId.FXUIID_ERASER_MODE; break;
    	case SELECT:
    		selection = FxId.FXUIID_SELECT_MODE; break;
    	case TEXT:
    		selection = FxId.FXUIID_TEXT_MODE; break;
    	default:
    		selection = FxId.FXUIID_VIEW_MODE; break;
    	}
		for(ix = 0; ix < count; ix++) {
			FxId fxid = _tools[ix];
			FxManager.getImage(fxid);
			UiHoverButton btn = new UiHoverButton(_context);
			if (fxmanager != null) {
				boolean enabled = fxmanager.isEnable(fxid);
				btn.setEnabled(enabled);
			}
			// The normal image gives two others: a disabled version tinted with half-transparent
			// white and a selected version, which is also used for the pressed state.
			Bitmap n = HoverCm.getImage(fxid, w, w, false);
			Bitmap d = HoverCm.makePushImage(n, Color.argb(0x7F, 0xFF, 0xFF, 0xFF));
			Bitmap p = HoverCm.selectImage(w, w, n, false);
			setButtonImage(btn, w, n, p, d);
			btn.setSize(w, w);
			btn.setVisibility(View.VISIBLE);
			if (fxid == selection) {
				btn.setSelected(true);
			}
			btn.setOnClickListener(this);
			// The tag carries the FxId so that onClick can tell which mode was tapped.
			btn.setTag(fxid);
			
			addView(btn);
			width += w;
			total++;
    	}
		// Replaces the field's initial value with the number of buttons actually added, which
		// onMeasure and onLayout use as the row boundary.
		_modeBtnCount = total;
		
		// Six 40 dip buttons give a row 240 dip wide.
		_pallet.right = _pallet.left + width;
		
		if(_currentNoteMode ==  NtNoteController.NoteMode.PEN || 
		   _currentNoteMode ==  NtNoteController.NoteMode.ERASER || 
		   _currentNoteMode ==  NtNoteController.NoteMode.SELECT) {
			makeSubPallet();
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so _tools is filled by the time init
	 * calls makepallet.
	 */
	int _modeBtnCount = 6;
	FxId[] _tools = {
			FxId.FXUIID_VIEW_MODE,
			FxId.FXUIID_LASER_MODE,
			FxId.FXUIID_PEN_MODE,
			FxId.FXUIID_ERASER_MODE,
			FxId.FXUIID_SELECT_MODE,
			FxId.FXUIID_TEXT_MODE
		};
	
    /**
     * Array order is the pen number: isSelected looks up pens[currentIndex] to find the active
     * pen.
     */
    static FxId[]    pens = {
    	FxId.FXUIID_PEN_INDEX0,
    	FxId.FXUIID_PEN_INDEX1,
    	FxId.FXUIID_PEN_INDEX2,
    	FxId.FXUIID_PEN_INDEX3,
    	FxId.FXUIID_PEN_INDEX4,
    };
    
    static FxId[]    select = {
    	FxId.FXUIID_SELECT_OVERLAP, 
    	FxId.FXUIID_SELECT_CONTAIN, 
    };
    
    /**
     * isSelected maps THIN, NOR and WIDE to eraser indices 0, 1 and 2, while onClick derives the
     * index from the ordinal offset.
     */
    static FxId[]    eraser = {
    	FxId.FXUIID_ERASER_THIN, 
    	FxId.FXUIID_ERASER_NOR, 
    	FxId.FXUIID_ERASER_WIDE, 
    };		
    
	private void makeSubPallet() {

		// Stays 80 dip only when no mode matches and no button is added.
		int width = (int)CmUtils.dipToPx(80);
		
		FxId[] pallet = null;
		int w = (int)CmUtils.dipToPx(40);
		
		if (_currentNoteMode == NtNoteController.NoteMode.PEN) {

			pallet = pens;

		} else if (_currentNoteMode == NtNoteController.NoteMode.ERASER) {

			pallet = eraser;

		} else if (_currentNoteMode == NtNoteController.NoteMode.SELECT) {

			pallet = select;
		}
		if (pallet != null) {
			
			int ix = 0;
			for (FxId fxid : pallet) {
				FxPalletButton btn = new FxPalletButton(_context, fxid);

				HoverCm.setBitmap(btn, fxid);
				btn.setSize(w, w);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(this);
				
				// Each variant button starts selected only if it matches the stored setting for
				// its kind.
				btn.setSelected(isSelected(fxid));
				addView(btn);
				ix++;
			}
			// For example, the five pens give 5 × 40 = 200 dip; this replaces the mode-row width
			// that makepallet set.
			width = w * ix;
		}
		_pallet.right = _pallet.left + width;
	}
	
	boolean isSelected(FxId fxid) {
		boolean ret = false;
		switch(fxid) {
		case FXUIID_PEN_INDEX0:
		case FXUIID_PEN_INDEX1:
		case FXUIID_PEN_INDEX2:
		case FXUIID_PEN_INDEX3:
		case FXUIID_PEN_INDEX4:
        {
            NtSystemSettings          instance = NtSystemSettings.getInstance();
            if(instance != null) {
            	NtPenSettings  settings = (NtPenSettings) instance.getSettings("MMJNtPenSettings");
        		// A stored index at or beyond the pens array length leaves every pen unselected.
        		int ix = settings.getCurrentIndex();
        		if (ix < pens.length) {
            		FxId select = pens[ix];
            		if ( select == fxid) {
            			ret = true;
            		}
        		}
            }
        }
		break;

		case FXUIID_SELECT_OVERLAP:
        case FXUIID_SELECT_CONTAIN:
        {
        	int defaultValue = 0;
        	String key = "RubberBandKindIndex";
        	int index = NtUserDefaults.getInstance().getIntValue(key, defaultValue);
        	// A stored value of 0 means overlap, and any other value means contain.
        	FxId select = (index == 0) ? FxId.FXUIID_SELECT_OVERLAP : FxId.FXUIID_SELECT_CONTAIN;
        	if(select == fxid) {
        		ret = true;
        	}
		}
		break;
		
		case FXUIID_ERASER_THIN:
		case FXUIID_ERASER_NOR:
		case FXUIID_ERASER_WIDE:
		{
			NtEraserSettings  settings = (NtEraserSettings)NtSystemSettings.getInstance().getSettings("MMJNtEraserSettings");
			int select = settings.getCurrentIndex();	
			int index = 0;
			if (fxid == FxId.FXUIID_ERASER_NOR) {
				index = 1;
			} else if (fxid == FxId.FXUIID_ERASER_WIDE) {
				index = 2;
			}
			if ( select == index) {
				ret = true;
			}
		}
		break;
		}
		return ret;
	}
	
    private void setButtonImage(UiHoverButton btn, int w, Bitmap n, Bitmap p, Bitmap d) {
        Resources res = CmUtils.getApplicationContext().getResources();
        
        // StateListDrawable uses the first entry whose states match, so each entry names the
        // pressed, enabled and selected flags it needs to tell normal, pushed, selected and
        // selected-pushed apart.
        StateListDrawable    bkDrawable = new StateListDrawable();
        BitmapDrawable       normal;
        BitmapDrawable       push;
        BitmapDrawable       dis;

        normal = new BitmapDrawable(res, n);
        push = new BitmapDrawable(res, p);
        dis = new BitmapDrawable(res, d);

        BitmapDrawable       select = new BitmapDrawable(res, p);
        Bitmap            selectmask = HoverCm.makePushImage(p);
        // The selected-pushed look is the selected image merged with a mask derived from it.
        BitmapDrawable       select_p = new BitmapDrawable(res, HoverCm.margBitmap(p, selectmask, w, w));  

        int[] enable_normal = {-android.R.attr.state_pressed, android.R.attr.state_enabled, -android.R.attr.state_selected};
        int[] enable_push = {android.R.attr.state_pressed, android.R.attr.state_enabled, -android.R.attr.state_selected};         
        // The disabled entry ignores the selected flag, so a disabled button looks the same
        // whether or not it is selected.
        int[] disable = {-android.R.attr.state_pressed, -android.R.attr.state_enabled};
    	int[] enable_normal_select = {-android.R.attr.state_pressed, android.R.attr.state_enabled, android.R.attr.state_selected}; 
    	int[] enable_push_select = {android.R.attr.state_pressed, android.R.attr.state_enabled, android.R.attr.state_selected}; 

	    bkDrawable.addState(enable_normal, normal);
	    bkDrawable.addState(enable_push, push);
	    bkDrawable.addState(enable_normal_select, select);
	    bkDrawable.addState(enable_push_select, select_p);
	    bkDrawable.addState(disable, dis);
	    
	    btn.setBackgroundDrawable(bkDrawable);
	}
    
    /**
     * ボタンタップ処理
     * モードボタンとパレットボタンに対応
     * 
     * @params
     * v: ボタン
     */
	@Override
	public void onClick(View v) {
		// タッチ処理中のメニューを閉じる
		_menubase.CloseMenu();

		if(v instanceof UiHoverButton) {
			FxId fxid = (FxId)v.getTag();
			NtNoteController.NoteMode mode = NtNoteController.NoteMode.UNKNOWN;
			switch (fxid) {
			case FXUIID_VIEW_MODE:
				mode = NtNoteController.NoteMode.VIEW;
				break;

			case FXUIID_LASER_MODE:
			    // Tapping the laser button while it is already selected changes the pointer style
			    // and leaves the mode unchanged.
			    if(v.isSelected()) {
			    	ExecCommand(NtCommand.CMD_LASERPOINTER_STYLE, null);
			    }
			    else {
			    	mode = NtNoteController.NoteMode.LASER;
			    }
				break;
				
			case FXUIID_PEN_MODE:
				mode = NtNoteController.NoteMode.PEN;
				break;
				
			case FXUIID_ERASER_MODE:
				mode = NtNoteController.NoteMode.ERASER;
				break;
				
			case FXUIID_SELECT_MODE:
				mode = NtNoteController.NoteMode.SELECT;
				break;
				
			case FXUIID_TEXT_MODE:
				mode = NtNoteController.NoteMode.TEXT;
				break;
			}
			
			// UNKNOWN, the value left when no case matched, sends no command.
			if(mode != NtNoteController.NoteMode.UNKNOWN) {
				CmContext options = new CmContext();
				options.setExtData("index", mode);
				ExecCommand(NtCommand.CMD_SET_NOTEMODE, options);
			}
		}
		else if(v instanceof FxPalletButton) {
			FxId fxid = ((FxPalletButton)v).get_fxid();
			switch (fxid) {
			// ペン
			case FXUIID_PEN_INDEX0:
			case FXUIID_PEN_INDEX1:
			case FXUIID_PEN_INDEX2:
			case FXUIID_PEN_INDEX3:
			case FXUIID_PEN_INDEX4:
			{
				// The pen number is the ordinal distance from FXUIID_PEN_INDEX0; for example,
				// FXUIID_PEN_INDEX0 gives 0.
				Integer index = fxid.ordinal() - FxId.FXUIID_PEN_INDEX0.ordinal();
				CmContext	ct = new CmContext();
				ct.setExtData("index", index);
				ExecCommand(NtCommand.CMD_SELECTPEN, ct);
			}
				break;

			case FXUIID_SELECT_OVERLAP:
			case FXUIID_SELECT_CONTAIN:
			{
				// Uses the same 0 for overlap and 1 for contain that isSelected reads from
				// RubberBandKindIndex.
				Integer	index = fxid == FxId.FXUIID_SELECT_OVERLAP ? 0 : 1;
				CmContext	ct = new CmContext();
				ct.setExtData("index", index);
				ExecCommand(NtCommand.CMD_SELECTRUBBERBANDKIND, ct);
			}
				break;
			case FXUIID_ERASER_THIN:
			case FXUIID_ERASER_NOR:
			case FXUIID_ERASER_WIDE:
			{
				Integer index = fxid.ordinal() - FxId.FXUIID_ERASER_THIN.ordinal();
				CmContext	ct = new CmContext();
				ct.setExtData("index", index);
				ExecCommand(NtCommand.CMD_SELECTERASER, ct);
			}
			break;
				
			default:
				break;
			}
		}
		
	}    

	/**
	 * When there is no editor window controller, the command is silently dropped.
	 */
	private void ExecCommand(NtCommand command, CmContext options) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
    	if (window != null) {
    		NtCommandManager m = window.getCommandManager();
			m.execCommand(command, options);
    	}
	}	
}
