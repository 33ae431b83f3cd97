/*
 * Builds a scrollable, semi-transparent panel that lists a template document's settings as rows of
 * "title：value" text. The constructor chooses one of two builders by the isNoteTemplate flag. A
 * sheet template is read by restoring its model manager from its library file and walking the form
 * descriptions of its first page. A note template is opened in a quick-edit editor, its settings
 * are copied into an NtNoteTemplateSettings, and the editor is discarded. Both builders append
 * rows in order to one vertical LinearLayout through addItem, with blank spacer views between
 * groups, and touch events can also go to an optional GestureDetector.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiPaperSize;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.TextUnitBorderStyleSampleView;
import com.zenvitec.ui.dialog.TextUnitRuledLineStyleSampleView;
import com.zenvitec.un.form.UnBGFormUnit;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.UnitBorderStyle;

import java.io.File;
import java.util.List;
import java.util.Map;

public class NtSheetInfoView extends ScrollView
{
	/**
	 * A ScrollView may hold only one direct child, so every row goes into this vertical layout.
	 * The layout is filled in the constructor before it is added to the scroll view.
	 */
	private LinearLayout _container;
	/**
	 * Stays null until setGestureDetector is called; while null, touches reach only the
	 * ScrollView's own handling.
	 */
	private GestureDetector _gestureDetector;
	
	/**
	 * Used as sp by TextView.setTextSize, and reused as a dp height for the color swatch in
	 * createColorValueItem.
	 */
	private static final int TEXT_SIZE = 14;
	private static final int TEXT_COLOR = Color.WHITE;
	/**
	 * Shared by the ruled-line and border previews, which are both 10 dp tall.
	 */
	private static final int LINE_PREVIEW_WIDTH = 50;	// unit:dp
	
	public NtSheetInfoView(Context context, String docId, boolean isNoteTemplate)
	{
		super(context);
		
		// Black at alpha 140 of 255 lets the content underneath show through behind the white
		// text.
		setBackgroundColor( Color.argb(140, 0, 0, 0) );
		
		_container = new LinearLayout(context);
		_container.setOrientation( LinearLayout.VERTICAL );
		// Converted from 20 dp to pixels once and applied to all four sides.
		int padding = (int)CmUtils.dipToPx(20.0f);
		_container.setPadding(padding, padding, padding, padding);

		// When false, the id names a library sheet template; when true, it names a note document
		// opened through the document manager.
		if( !isNoteTemplate ){
			// lbtmpl
			createSheetTemplateInfo(docId);
		}else{
			// ntmpl
			createNoteTemplateInfo(docId);
		}

		addView( _container );
	}

	/**
	 * Can be called at any time after construction; the new detector, or null, takes effect from
	 * the next touch event.
	 */
	public void setGestureDetector(GestureDetector gestureDetector)
	{
		// GestureDetector を設定する。
		// GestureDetector が設定されている場合、本クラスが受け取った TouchEvent は
		// GestureDetector にも送る。
		_gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// GestureDetector を設定している場合、GestureDetector にも TouchEvent を送る。
		if(_gestureDetector != null){
			// The detector's return value is ignored and the result always comes from super, so
			// scrolling still works whether or not the detector used the event.
			_gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * The first row is the sheet size. After it, each recognized form description adds a spacer
	 * and one or two rows, in the order collectFormDescription returns them.
	 */
	private void createSheetTemplateInfo(String docId)
	{
		LbLibrarySheetTemplateManager libSheetTempMgr = LbLibrarySheetTemplateManager.getInstance();

		File storageFile = libSheetTempMgr.getLibrarySheetTemplateFile(docId);
		// Restore happens before the try, so close runs only once a manager has actually been
		// returned.
		IModelManager modelMgr = ModelManagerFactory.restoreModelManager(storageFile);
		try{
			View item;

			item = createStringValueItem(R.string.SHEETINFOVIEW_SHEET_SIZE, createSheetSizeString(modelMgr));
			addItem(item);
			
			// Takes the root's first child as the page, the same assumption createSheetSizeString
			// makes.
			IModel pageModel  = modelMgr.getRootModel().getFirstChild();

			// The form model is the first child of the page's layer typed "system:form".
			IModel layerForm = NtPageController.layerModelForType("system:form", pageModel);
			IModel formModel = layerForm.getFirstChild();

			// Each map describes one form element: its "type" entry selects the case below, and
			// the other keys depend on that type.
			List<Map<String,Object>> desc = UnBGFormUnit.collectFormDescription(formModel, pageModel);
			for( Map<String,Object> info : desc ){
				// Types not listed in the switch reach default and add no row.
				UnBGFormUnit.FORMDESC_VAL_TYPE formType = (UnBGFormUnit.FORMDESC_VAL_TYPE)info.get("type");
				switch (formType) {
				case FORMDESC_VAL_TYPE_RULEDLINE:
				case FORMDESC_VAL_TYPE_SQUARED_GRID:
				case FORMDESC_VAL_TYPE_SQUARED_DOT:
				case FORMDESC_VAL_TYPE_SQUARED_CROSS:
				{
					// The spacer comes before each recognized entry, so consecutive entries show
					// as separate groups.
					addItem(craeteGroupMarginItem());
					// The "lsp" value is printed as millimetres with one decimal; for example, 7
					// becomes "7.0 mm".
					float pitch_mm = CmUtils.toFloat( info.get("lsp") );
					String valueStr = String.format("%.1f mm", pitch_mm);
					item = createStringValueItem(R.string.SHEETINFOVIEW_PITCH, valueStr);
					addItem(item);
					break;
				}
				case FORMDESC_VAL_TYPE_CALENDER_MONTHLY:
				{
					addItem(craeteGroupMarginItem());
					String caledarTitle = (String)info.get("ct");
					// The "csd" index becomes a weekday string appended after the "ct" title. For
					// example, csd 6 gives the title, a space and the Sunday text; an index
					// outside 0..6 leaves only the title and a trailing space.
					int start = CmUtils.toInt( info.get("csd") );
					String valueStr = String.format("%s %s", caledarTitle, getCalendarStartDayOfWeekString(start));
					
					item = createStringValueItem(R.string.SHEETINFOVIEW_MONTHLY_CALENDAR, valueStr);
					addItem(item);
					break;
				}
				case FORMDESC_VAL_TYPE_CALENDER_YEARLY:
				{
					addItem(craeteGroupMarginItem());
					String caledarTitle = (String)info.get("ct");
					int start = CmUtils.toInt( info.get("csd") );
					String valueStr = String.format("%s %s", caledarTitle, getCalendarStartDayOfWeekString(start));
					
					item = createStringValueItem(R.string.SHEETINFOVIEW_YEARLY_CALENDAR, valueStr);
					addItem(item);
					break;
				}
				case FORMDESC_VAL_TYPE_TEXTSETTINGS:
				{
					addItem(craeteGroupMarginItem());

					// Text settings add two rows: line height in em with one decimal, and font
					// size.
					float lineHeight = CmUtils.toFloat( info.get("tlh") );
					float fontSize = CmUtils.toFloat( info.get("tfs") );
					
					String lineHeightStr = String.format("%.1f em", lineHeight);
					View tusLineHeightItem = createStringValueItem(R.string.TextUnitStyle_LineSpacing, lineHeightStr);
					addItem(tusLineHeightItem);
					
					// The cast truncates rather than rounds, so a "tfs" of 10.8 is shown as "10".
					String textSizeStr = String.format("%d", (int)fontSize);
					View tusTextSizeItem = createStringValueItem(R.string.TextUnitStyle_FontSize, textSizeStr);
					addItem(tusTextSizeItem);
					
					break;
				}
				default:
					break;
				}
			}
		}finally{
			// The manager is closed even if reading the page, layer or descriptions throws.
			modelMgr.close();
		}
	}
	
	/**
	 * Index 0 is Monday and 6 is Sunday. Any other value returns an empty string without touching
	 * resources.
	 */
	private String getCalendarStartDayOfWeekString(int dayOfWeek)
	{
		int key;
		
		switch (dayOfWeek) {
		case 0:
			key = R.string.SHEETINFOVIEW_CALENDAR_START_MON;
			break;
		case 1:
			key = R.string.SHEETINFOVIEW_CALENDAR_START_TUE;
			break;
		case 2:
			key = R.string.SHEETINFOVIEW_CALENDAR_START_WED;
			break;
		case 3:
			key = R.string.SHEETINFOVIEW_CALENDAR_START_THURS;
			break;
		case 4:
			key = R.string.SHEETINFOVIEW_CALENDAR_START_FRI;
			break;
		case 5:
			key = R.string.SHEETINFOVIEW_CALENDAR_START_SAT;
			break;
		case 6:
			key = R.string.SHEETINFOVIEW_CALENDAR_START_SUN;
			break;
		default:
			return "";
		}
		
		// Strings come from the application context's resources, not from this view's context.
		Resources res = CmUtils.getApplicationContext().getResources();
		return res.getString(key);
	}
	
	/**
	 * All reads from the document happen inside the try while the editor is open. The rows are
	 * built afterwards from tempSettings and sheetSizeStr alone, after the editor has been closed.
	 */
	private void createNoteTemplateInfo(String docId)
	{
		View item;
		NtNoteTemplateSettings tempSettings = new NtNoteTemplateSettings();
		DmDocumentManager docMgr = DmDocumentManager.getInstance();

		// get Parameter from doc.
		String sheetSizeStr;
		IDmDocumentEditor editor = docMgr.openEditorForQuickEdit(docId);
		try{
			tempSettings.applyFromModelMgr( editor.getModelManager() );
			// Assigned after applyFromModelMgr, so this value replaces anything that call left in
			// the field.
			tempSettings.hasRecordings = VcRecordingsManager.hasRecordings(editor.getModelManager().getRootModel());
			// The sheet size must be computed here, because the model manager is unusable once the
			// editor closes.
			sheetSizeStr = createSheetSizeString(editor.getModelManager());
		}finally{
			// Discard mode closes the editor without saving; it sits in finally so the editor
			// closes even if reading fails.
			editor.closeInMode(DmDocumentManagerCloseMode.Discard);
		}

		Resources res = CmUtils.getApplicationContext().getResources();

		// Sheet Size
		item = createStringValueItem(R.string.SHEETINFOVIEW_SHEET_SIZE, sheetSizeStr);
		addItem(item);
		
		addItem(craeteGroupMarginItem());
		
		// Title rule
		item = createStringValueItem(R.string.SHEETINFOVIEW_TITLE_RULE, (tempSettings.titleRule != null) ? tempSettings.titleRule : "");
		addItem(item);
		
		// Password
		String passwordValueStr;
		// Only the presence of a hash is shown, as yes or no; the hash itself is never displayed.
		if(tempSettings.passwordHash != null){
			passwordValueStr = res.getString(R.string.SHEETINFOVIEW_PASSWORD_YES);
		}else{
			passwordValueStr = res.getString(R.string.SHEETINFOVIEW_PASSWORD_NO);
		}
		item = createStringValueItem(R.string.SHEETINFOVIEW_PASSWORD, passwordValueStr);
		addItem(item);
		
		addItem(craeteGroupMarginItem());

		String frontCoverValueStr;
		String printFrontCoverValueStr;

		// Front cover
		if(tempSettings.hasFrontCover){
			frontCoverValueStr = res.getString(R.string.SHEETINFOVIEW_ON);
		}else{
			frontCoverValueStr = res.getString(R.string.SHEETINFOVIEW_OFF);
		}
		item = createStringValueItem(R.string.SHEETINFOVIEW_FRONT_COVER, frontCoverValueStr);
		addItem(item);
		
		// Cover in printing
		if(!tempSettings.noFrontCoverOnPrinting){
			printFrontCoverValueStr = res.getString(R.string.SHEETINFOVIEW_ON);
		}else{
			printFrontCoverValueStr = res.getString(R.string.SHEETINFOVIEW_OFF);
		}
		item = createStringValueItem(R.string.SHEETINFOVIEW_PRINT_COVER, printFrontCoverValueStr);
		addItem(item);
		
		// Header
		item = createStringValueItem(R.string.SHEETINFOVIEW_HEADER, (tempSettings.header != null)?tempSettings.header:"");
		addItem(item);
		
		// Footer
		item = createStringValueItem(R.string.SHEETINFOVIEW_FOOTER, (tempSettings.footer != null)?tempSettings.footer:"");
		addItem(item);
		
		addItem(craeteGroupMarginItem());
		
		String useSystemTextSettingsValueStr;
		// Input INIT value
		if(!tempSettings.useNoteTextSettings){
			useSystemTextSettingsValueStr = res.getString(R.string.SHEETINFOVIEW_TEXTUNITSTYLE_USE_SYSTEM_SETTINGS);
		}else{
			useSystemTextSettingsValueStr = res.getString(R.string.SHEETINFOVIEW_TEXTUNITSTYLE_USE_NOTE_SETTINGS);
		}
		item = createStringValueItem(R.string.SHEETINFOVIEW_TEXTUNITSTYLE_INITVALUE, useSystemTextSettingsValueStr);
		addItem(item);
		if(tempSettings.useNoteTextSettings){
			// Text Settings
			int indent = (int)CmUtils.dipToPx(20.0f);
			
			String lineHeightStr = String.format("%.1f em", tempSettings.textUnitStyles.lineHeight);
			View tusLineHeightItem = createStringValueItem(R.string.TextUnitStyle_LineSpacing, lineHeightStr);
			addItem(tusLineHeightItem, indent);

			View tusRuledLineStyleItem = createRuledLineStyleItem(R.string.TextUnitStyle_RuledLine, tempSettings.textUnitStyles.ruledLineStyle);
			addItem(tusRuledLineStyleItem, indent);

			View tusUnitBorderStyleItem = createUnitBorderStyleItem(R.string.TextUnitStyle_BorderLine, tempSettings.textUnitStyles.unitBorderStyle);
			addItem(tusUnitBorderStyleItem, indent);
			
			View tusBGColorItem = createColorValueItem(R.string.TextUnitStyle_BGColor, tempSettings.textUnitStyles.bgColor);
			addItem(tusBGColorItem, indent);
			
			View tusTextColorItem = createColorValueItem(R.string.TextUnitStyle_TextColor, tempSettings.textUnitStyles.charColor);
			addItem(tusTextColorItem, indent);
			
			// floatValue unboxes the stored Float, and the int cast then truncates, so 12.9 is
			// shown as "12".
			String textSizeStr = String.format("%d", (int)tempSettings.textUnitStyles.fontSize.floatValue());
			View tusTextSizeItem = createStringValueItem(R.string.TextUnitStyle_FontSize, textSizeStr);
			addItem(tusTextSizeItem, indent);
		}
		
		// Spacer that sets off the recordings row from the text-style group.
		addItem(craeteGroupMarginItem());
		
		// Has Recordings (音声メモ)
		item = createStringValueItem(R.string.SHEETINFOVIEW_HAS_RECORDINGS,
				(tempSettings.hasRecordings) ? res.getString(R.string.SHEETINFOVIEW_HAS_RECORDINGS_YES) : res.getString(R.string.SHEETINFOVIEW_HAS_RECORDINGS_NO));
		addItem(item);
		
	}
	
	private void addItem(View item)
	{
		// Rows added this way get no left margin.
		addItem(item, 0);
	}
	
	private void addItem(View item, int marginLeft)
	{
		// Each row fills the container's width and wraps its content's height. A margin is set
		// only when one is requested, so the default params stay untouched otherwise.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if( marginLeft != 0 ){
			lParams.setMargins(marginLeft, 0, 0, 0);
		}
		_container.addView( item, lParams );
	}
	
	/**
	 * Reads paperWidth and paperHeight from the first page, defaulting to 0.0, and looks them up
	 * in UiPaperSize. If the index is negative or the matched entry has no name, the sizes are
	 * converted with mmFromPoint and truncated, so a side that converts to 209.9 prints as 209.
	 */
	private String createSheetSizeString(IModelManager modelMgr)
	{
		IModel pageModel = modelMgr.getRootModel().getFirstChild();
		SizeF size = new SizeF();
		size.width  = (float)pageModel.getPropertyAsDouble("paperWidth", 0.0);
		size.height = (float)pageModel.getPropertyAsDouble("paperHeight", 0.0);
		
		String paperName = null;
		UiPaperSize paperSizeMgr = new UiPaperSize();
		int ret = paperSizeMgr.GetIndex(size);
		if (ret >= 0) {
			paperName = paperSizeMgr.GetPaperSize(ret).name;
		}
		if (paperName == null) {
			paperName = String.format("%d mm x %d mm", (int) DfUtility.mmFromPoint(size.width), (int) DfUtility
					.mmFromPoint(size.height));
		}
		return paperName;
	}
	
	public static String formatString(String title, String value)
	{
		return String.format("%1$s\uff1a%2$s", title, value);
	}
	
	
    /**
     * An empty view whose height comes only from its 14 dp minimum, since addItem gives it
     * WRAP_CONTENT.
     */
    private View craeteGroupMarginItem()
    {
        View item = new View( NtSheetInfoView.this.getContext() );
		item.setMinimumHeight( (int)CmUtils.dipToPx(14.0f) );
        return item;
    }

	/**
	 * A single TextView holding title and value in the shared size and color.
	 */
	private View createStringValueItem(int titleId, String value)
	{
		Resources res = CmUtils.getApplicationContext().getResources();

        TextView item = new TextView( NtSheetInfoView.this.getContext() );
        item.setText( formatString(res.getString(titleId), value) );
        item.setTextSize( TEXT_SIZE );
        item.setTextColor(TEXT_COLOR);
        return item;
	}
	
	/**
	 * Shows the title with an empty value, followed by either the "None" text or a colored swatch,
	 * both centered vertically in a horizontal row.
	 */
	private View createColorValueItem(int titleId, int value)
	{
		Resources res = CmUtils.getApplicationContext().getResources();
		
		// 表題部分を貼る
		LinearLayout retItem = new LinearLayout( NtSheetInfoView.this.getContext() );
		retItem.setOrientation( LinearLayout.HORIZONTAL );
		
		TextView titleItem = new TextView( NtSheetInfoView.this.getContext() );
        titleItem.setText( formatString(res.getString(titleId), "") );
        titleItem.setTextSize( TEXT_SIZE );
        titleItem.setTextColor(TEXT_COLOR);
        
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        retItem.addView(titleItem, lParams);

        // 色プレビュー部分を貼る
        View valueItem = null;
        // A "none" color shows text instead of a swatch, because there is no color to draw.
        if( BackgroundColor.isColorNone(value) ){
    	    TextView tb = new TextView( NtSheetInfoView.this.getContext() );
    	    tb.setText(res.getString(R.string.TextUnitStyle_None));
    		tb.setTextSize( TEXT_SIZE );
    	    tb.setTextColor(TEXT_COLOR);
    	    
    	    valueItem = tb;

    	    lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	    lParams.gravity = Gravity.CENTER_VERTICAL;
        }else{
        	valueItem = new View( NtSheetInfoView.this.getContext() );
        	// mutate() gives this swatch its own drawable state, so setColor does not recolor
        	// other users of the same resource.
        	Drawable drawable = res.getDrawable( R.drawable.sheetinfo_color_preview ).mutate();
        	// If the resource is not a GradientDrawable, it is not used and the view gets a plain
        	// background color instead.
        	if( drawable instanceof GradientDrawable ){
        		((GradientDrawable)drawable).setColor(value);
        		valueItem.setBackgroundDrawable(drawable);
        	}else{
            	valueItem.setBackgroundColor( value );
        	}
        	
        	// The swatch is 14 dp tall and 16:9 wide with integer division; for example, a height
        	// of 42 px gives a width of 672 / 9 = 74 px.
        	int height = (int)CmUtils.dipToPx(TEXT_SIZE);
        	int width = height*16/9;

        	lParams = new LinearLayout.LayoutParams(width, height);
        	lParams.gravity = Gravity.CENTER_VERTICAL;
        }

        retItem.addView(valueItem, lParams);
        
		return retItem;
	}
	
	/**
	 * Same row layout as the color item. RuledLineStyle.None shows the "None" text; any other
	 * style shows a sample view 50 dp wide and 10 dp tall.
	 */
	private View createRuledLineStyleItem(int titleId, RuledLineStyle ruledLineStyle)
	{
		Resources res = CmUtils.getApplicationContext().getResources();
		
		// 表題部分を貼る
		LinearLayout retItem = new LinearLayout( NtSheetInfoView.this.getContext() );
		retItem.setOrientation( LinearLayout.HORIZONTAL );
		
		TextView titleItem = new TextView( NtSheetInfoView.this.getContext() );
        titleItem.setText( formatString(res.getString(titleId), "") );
        titleItem.setTextSize( TEXT_SIZE );
        titleItem.setTextColor(TEXT_COLOR);
        
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        retItem.addView(titleItem, lParams);

        // 線プレビュー部分を貼る
        View valueItem = null;
        if( ruledLineStyle == RuledLineStyle.None ){
    	    TextView tb = new TextView( NtSheetInfoView.this.getContext() );
    	    tb.setText(res.getString(R.string.TextUnitStyle_None));
    		tb.setTextSize( TEXT_SIZE );
    	    tb.setTextColor(TEXT_COLOR);
    	    
    	    valueItem = tb;

    	    lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }else{
        	TextUnitRuledLineStyleSampleView preview = new TextUnitRuledLineStyleSampleView( NtSheetInfoView.this.getContext() );
        	preview.setRuledLineStyle( ruledLineStyle );
        	valueItem = preview;

            lParams = new LinearLayout.LayoutParams( (int)CmUtils.dipToPx(LINE_PREVIEW_WIDTH), (int)CmUtils.dipToPx(10.0f) );
        }
        // Set after either branch so the text and the preview are both centered vertically.
        lParams.gravity = Gravity.CENTER_VERTICAL;
        retItem.addView(valueItem, lParams);
        
		return retItem;
	}

	/**
	 * Mirrors createRuledLineStyleItem, with UnitBorderStyle.None showing text and any other style
	 * shown in a border sample view of the same size.
	 */
	private View createUnitBorderStyleItem(int titleId, UnitBorderStyle unitBorderStyle)
	{
		Resources res = CmUtils.getApplicationContext().getResources();
		
		// 表題部分を貼る
		LinearLayout retItem = new LinearLayout( NtSheetInfoView.this.getContext() );
		retItem.setOrientation( LinearLayout.HORIZONTAL );
		
		TextView titleItem = new TextView( NtSheetInfoView.this.getContext() );
        titleItem.setText( formatString(res.getString(titleId), "") );
        titleItem.setTextSize( TEXT_SIZE );
        titleItem.setTextColor(TEXT_COLOR);
        
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER_VERTICAL;
        retItem.addView(titleItem, lParams);

        // 線プレビュー部分を貼る
        View valueItem = null;
        if( unitBorderStyle == UnitBorderStyle.None ){
    	    TextView tb = new TextView( NtSheetInfoView.this.getContext() );
    	    tb.setText(res.getString(R.string.TextUnitStyle_None));
    		tb.setTextSize( TEXT_SIZE );
    	    tb.setTextColor(TEXT_COLOR);
    	    
    	    valueItem = tb;

    	    lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }else{
        	TextUnitBorderStyleSampleView preview = new TextUnitBorderStyleSampleView( NtSheetInfoView.this.getContext() );
        	preview.setUnitBorderStyle( unitBorderStyle );
        	valueItem = preview;
        
            lParams = new LinearLayout.LayoutParams( (int)CmUtils.dipToPx(LINE_PREVIEW_WIDTH), (int)CmUtils.dipToPx(10.0f) );
        }
        // Applies to whichever params the branch created, matching the ruled-line row.
        lParams.gravity = Gravity.CENTER_VERTICAL;
        retItem.addView(valueItem, lParams);
        
		return retItem;
	}

}
