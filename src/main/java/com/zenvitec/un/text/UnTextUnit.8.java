package com.zenvitec.un.text;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IFountainProperties;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenInfo;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.mazecclient.stroke.StrokeStylePropertyFlag;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTextUnitSettings;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.BackgroundColor;
import com.zenvitec.ui.dialog.TextUnitStyle;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController implements
IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler,
LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener,
INsDirectionHandler, IStringWithStrokesArrayDelegate {

	private boolean editing;
	private List<Object>	undoDatas = null;
	
	/**
	 * Applies text color and/or background color to the current selection. A null textColor or
	 * bgColor leaves that property untouched, because only non-null values add their overwrite
	 * flag.
	 */
	public void changeAttrTextAndBackgroundColor(Integer textColor,boolean toDefault,
			   String inkType,List<Integer> inkColors,String inkId,Integer bgColor,boolean useBgColor) {
		//判断是否需要更新attributes
		EnumSet<Attributes.PropertyFlag> attrOverwriteFlag = EnumSet.noneOf(Attributes.PropertyFlag.class);
		//not nil mean has changed
		MutableStringAttributes attributes=new MutableStringAttributes();
		
		// When useBgColor is false, only the use flag is cleared and no background color value is
		// set.
		if(bgColor!=null) {
			if(useBgColor){
				ColorComponent cc = new ColorComponent(bgColor);
				attributes.setBackgroundColor(cc);
				attributes.setUseBackgroundColor(true);
			}else{
				attributes.setUseBackgroundColor(false);
			}
			attrOverwriteFlag.add(Attributes.PropertyFlag.BackgroundColor);
		}	
		
		if(textColor!=null) {
			attrOverwriteFlag.add(Attributes.PropertyFlag.Color);
		}
		
		//create ink
		if (textColor!=null && !toDefault) {		
			
			EnumSet<StrokeStyleOverwriteFlag> strokeOverwriteFlag = EnumSet
					.of(StrokeStyleOverwriteFlag.LINE_COLOR_RGB,
							StrokeStyleOverwriteFlag.LINE_COLOR_A);
			
			IStrokeInk ink = null;
			IStrokePenInfo penInfo = null;

			// The INK overwrite flag is added whenever an inkType is given, even when too few
			// inkColors were supplied or the type is unrecognised. In that case a null ink is
			// written, which replaces any existing ink.
			if (inkType != null) {
				if ("gradation".equals(inkType)) {
					// Only the first two colors are used. Fewer than two leaves ink null.
					if (inkColors != null && inkColors.size() >= 2) {
						int gradationStartColor = inkColors.get(0);
						int gradationEndColor = inkColors.get(1);
						ink = StrokeInk.strokeInkGradation(gradationStartColor,
								gradationEndColor);
					}

				} else if ("2colors".equals(inkType)) {
					if (inkColors != null && inkColors.size() >= 2) {
						int mainColor = inkColors.get(0);
						int subColor = inkColors.get(1);
						ink = StrokeInk.strokeInkCubic2Surface(mainColor,
								subColor);
					}

				}
				strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
			}

			if (inkId != null) {
				NtPenStyle penStyle = new NtPenStyle();
				// Only the ink id is carried over. penId is kept null so no pen is taken from this
				// style.
				penStyle.penId = null;
				penStyle.inkId = inkId;
				penInfo = StrokePenInfo
						.strokePenInfoFromPenStyle(penStyle);
			}

			// The stroke style is built from textColor with a fixed width of 10. Only the
			// LINE_COLOR and INK flags are overwritten on strokes, so the width itself is not
			// applied to them.
			IStrokeStyle strokeStyle =
					StrokeStyle.standartStyle(textColor, 10.0f, ink);
			
			attributes.setColor(new ColorComponent(textColor));
			
			getTextModel().putTextAttributes(attributes, attrOverwriteFlag, strokeStyle, penInfo, strokeOverwriteFlag, null);
			
		} else {
			// Clearing the use flag reverts the selection to the unit's default text color instead
			// of storing an explicit color.
			attributes.setUseColor(false);
			getTextModel().putStringAttributes(attributes, null, attrOverwriteFlag);
		}
	}
	
	private void handleCharDecoTextParticalBackgroundColorTap(
			Integer color, boolean isNone) {
		// With the "none" option, 0 is passed as the initial color rather than the current one.
		BackgroundColor dlg = new BackgroundColor(isNone ? Integer.valueOf(0) : color,
				R.string.CHARDECORATION_BACKGROUNDCOLOR);

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			public void onDialogClosed(String tag, Bundle args, boolean done) {
				Integer selectedColor = dlg.getColor();
				if (done) {

					// Nothing is written when the dialog returns no color and "none" is not
					// checked.
					if(dlg.isNoneChecked()||selectedColor != null){
						final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet
								.of(Attributes.PropertyFlag.BackgroundColor);

						MutableStringAttributes newAttr = new MutableStringAttributes();

						if (!dlg.isNoneChecked()) {
							newAttr.setBackgroundColor(new ColorComponent(
									selectedColor));
						} else {
							newAttr.setUseBackgroundColor(false);
						}

						getTextModel().putStringAttributes(newAttr, null,
								owFlag);
					}
					
				}

				// The context menu is brought back whether the dialog was confirmed or cancelled.
				appearContextMenu();
			}
		});

		FragmentManager manager = getEditorDelegate().getActivity()
				.getFragmentManager();
		dlg.show(manager, "CharDecoTextParticalBackgroundColor");
	}
	
	
	/**
	 * Each character decoration handler applies the attribute, then refreshes the style bar so it
	 * reflects the new state, then reopens the context menu.
	 */
	private void handleCharDecoTextBoldTap(int newValue) {
		 changeAttrFontWeight(newValue);
		 updateInputStyleBar();
		 appearContextMenu();
	}


    /**
     * Only the FontWeight flag is set, so other attributes of the selection are left as they are.
     */
    public void changeAttrFontWeight(int newValue) {
		final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet.of(Attributes.PropertyFlag.FontWeight);
		 final int newFontWeightValue = newValue;
		 MutableStringAttributes newAttr = new MutableStringAttributes();
		 newAttr.setFontWeight(newFontWeightValue);
		 getTextModel().putStringAttributes(newAttr, null, owFlag);
		 
	}
	
	
	private void handleCharDecoTextItalicTap(boolean newValue) {
		 changeAttrFontItalic(newValue);
		 updateInputStyleBar();
		 appearContextMenu();
	}


	public void changeAttrFontItalic(boolean newValue) {
		final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet
				.of(Attributes.PropertyFlag.Italic);
		 final boolean newFontItalicValue = newValue;
		 MutableStringAttributes newAttr = new MutableStringAttributes();
		 newAttr.setItalic(newFontItalicValue);
		 getTextModel().putStringAttributes(newAttr, null, owFlag);
	}
	
	private void handleCharDecoTextUnderLineTap(boolean newValue) {
		 changeAttrFontUnderline(newValue);
		 updateInputStyleBar();
		 appearContextMenu();
		
	}


	public void changeAttrFontUnderline(boolean newValue) {
		final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet.of(Attributes.PropertyFlag.Underline);
		 final boolean newFontUnderlineValue = newValue;
		 MutableStringAttributes newAttr = new MutableStringAttributes();
		 newAttr.setUnderline(newFontUnderlineValue);
		 getTextModel().putStringAttributes(newAttr, null, owFlag);
	}
	private void handleCharDecoTextStrikeThroughTap(boolean newValue) {
		 changeAttrFontStrikeThrough(newValue);
		 updateInputStyleBar();
		 appearContextMenu();
	}


	public void changeAttrFontStrikeThrough(boolean newValue) {
		 final EnumSet<Attributes.PropertyFlag> owFlag = EnumSet.of(Attributes.PropertyFlag.Strikeout);
		 final boolean newFontStrikeoutValue = newValue;
		 MutableStringAttributes newAttr = new MutableStringAttributes();
		 newAttr.setStrikeout(newFontStrikeoutValue);
		 getTextModel().putStringAttributes(newAttr, null, owFlag);
	}
	
	
	/**
	 * Inserting the date is allowed only while the unit is being edited.
	 */
	private boolean canPerformInsertCurrentDateString(){
		
		return editing;
	}
	private void commandInsertCurrentDateString(){
		// The date string is built from the device's default locale and time zone when the command
		// runs.
		DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.LONG, DateFormat.MEDIUM);
        String dateStr = df.format(new Date());
        TextModel textModel = getTextModel();
        textModel.insertText(dateStr);
        // After the text is inserted, the caret sits at the end of the selection. This schedules a
        // check of whether it is still visible.
        setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
		
	}
	public void commandInsertLineSeparator() {
		insertStrokes(null, TextModel.UNICODE_LINE_SEPARATOR_STRING);
	}
	
	public void commandTextUnitStyle() {
		TextUnitStyle dlg = new TextUnitStyle(getTextModel().getUnitStyles());

		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {

			public void onDialogClosed(String tag, Bundle args, boolean done) {
				if (done) {
					handleChangeTextStyleAttributes(
							dlg.getUnitStyles());
				}
			}
		});

		FragmentManager manager = getEditorDelegate().getActivity()
				.getFragmentManager();
		dlg.show(manager, "TextUnitStyle");
	}
	/**
	 * Copies this unit's current style into the system text unit settings, but only when a
	 * document with document settings is open. Each value is written only if it differs from the
	 * stored one.
	 */
	public void commandTextUnitStyleToSystem(){
		NtDocumentSettings doc = null;
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
        if(null != ewc){
        	NtDocument document = ewc.getDocument();
            if(null != document){
                ISettings documentSettingsItem = document.getDocumentSettingsForType("MMJNtDocumentSettings");
                if(null != documentSettingsItem && documentSettingsItem instanceof NtDocumentSettings){
                	doc = (NtDocumentSettings) documentSettingsItem;
                }
            }
        }
        
        NtTextUnitSettings NtSystemSettingTextUnitSettings = null;
        if(null != doc){
            // システムのTextUnitSettingsを取得
        
            ISettings textUnitSettingItem = NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");
            if(null != textUnitSettingItem && textUnitSettingItem instanceof NtTextUnitSettings){
                NtSystemSettingTextUnitSettings = (NtTextUnitSettings) textUnitSettingItem;
            }
        }
        
        //後の処理はこのsetting(NtSystemSettingTextUnitSettings)に則って動くようにする
        NtTextUnitSettings primarySetting = null;
        if(NtSystemSettingTextUnitSettings!=null){
            primarySetting = NtSystemSettingTextUnitSettings;
        }
        
        if(primarySetting!=null){
            // The stored line height is the model's line spacing plus one.
            float textUnitLineHeight = getTextModel().getLineSpacing()+1;
            if(primarySetting.getTextUnitLineHeight()!=textUnitLineHeight){
            	primarySetting.setTextUnitLineHeight(textUnitLineHeight);
            }
            
            float textUnitFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
            if(primarySetting.getTextUnitFontSize()!=textUnitFontSize){
            	primarySetting.setTextUnitFontSize(textUnitFontSize);
            }
            
            String textUnitRuledLineStyle = DataUtil.createRuledLineStyleString(getTextModel().getRuledLineStyle());
            if(!primarySetting.getTextUnitRuledLineStyle().equals(textUnitRuledLineStyle)){
            	primarySetting.setTextUnitRuledLineStyle(textUnitRuledLineStyle);
            }
            
            String textUnitBorderStyle = DataUtil.createTextUnitBorderStyleString(getTextModel().getUnitBorderStyle());
            if(!primarySetting.getTextUnitBorderStyle().equals(textUnitBorderStyle)){
            	primarySetting.setTextUnitBorderStyle(textUnitBorderStyle);
            }
            
            float bgColorAlpha = getTextModel().getUnitBackgroundColor().alpha;
            if(primarySetting.getTextUnitBackgroundColorAlpha()!=bgColorAlpha){
            	primarySetting.setTextUnitBackgroundColorAlpha(bgColorAlpha);
            }
            
            // A fully transparent background is stored as an empty string. Otherwise the color is
            // stored opaque, because its alpha is kept in its own setting above.
            String textUnitBackgroundColor = "";
            if(0.0f != bgColorAlpha){
            	ColorComponent color = new ColorComponent(getTextModel().getUnitBackgroundColor());
                color.alpha = 1.0f;
                textUnitBackgroundColor = DataUtil.createCSSColorStringFromMMJEdColorComponent(color);
            }
            if(!primarySetting.getTextUnitBackgroundColor().equals(textUnitBackgroundColor)){
            	primarySetting.setTextUnitBackgroundColor(textUnitBackgroundColor);
            }
            
            // Opaque black is stored as an empty string. Any other default text color is stored as
            // a CSS color string.
            String textUnitFontColor = "";
            float alpha = getTextModel().getDefaultStringAttributes().getColor().alpha;
            float red = getTextModel().getDefaultStringAttributes().getColor().red;
            float blue = getTextModel().getDefaultStringAttributes().getColor().blue;
            float green = getTextModel().getDefaultStringAttributes().getColor().green;
            if(1.0f != alpha || 0.0f != red || 0.0f != green || 0.0f != blue){
                ColorComponent color = new ColorComponent(alpha,red,green,blue);
                textUnitFontColor = DataUtil.createCSSColorStringFromMMJEdColorComponent(color);
            }
            if(!primarySetting.getTextUnitFontColor().equals(textUnitFontColor)){
            	primarySetting.setTextUnitFontColor(textUnitFontColor);
            }
        }
	}
	
	private List<Map<String,Object>> changeFontSizeOfWholeChar(float sizeDelta){

		final float oldSize = getTextModel().getDefaultStringAttributes().getFontSize();
		List<Map<String,Object>> ret;
		// Nothing changes when the default size already sits at a bound and the delta pushes
		// further out; null tells the caller to record no undo step.
		if( (sizeDelta > 0 && oldSize >= 96.0f) || (sizeDelta < 0 && oldSize <= 4.0f) ){
			ret = null;
		}else{
			// The default size is clamped into 4..96 and the delta shrunk to match. For example,
			// old 94 and delta +4 gives 98, so the new size becomes 96 and the delta becomes +2.
			float newSize = oldSize+sizeDelta;
			if(newSize >= 96.0f){
				newSize = 96.0f;
				sizeDelta = newSize-oldSize;
			}
			if(newSize <= 4.0f){
				newSize = 4.0f;
				sizeDelta = newSize-oldSize;
			}
			
			
			final List<TextRange> rangesFontSizeDesignated = getTextModel().rangesFontSizeDesignated();
			final float[] maxmin = getTextModel().maxFontSize(rangesFontSizeDesignated);
			
			// Ranges with their own font size are checked separately. If the largest is already 96
			// while growing, or the smallest is already 4 while shrinking, the whole change is
			// dropped, including the default size.
			if( (sizeDelta > 0 && maxmin[0] >= 96.0f) || (sizeDelta < 0 && maxmin[1] <= 4.0f) ){
				ret = null;
			}else{
				// The delta is cut so the largest designated range lands exactly on 96. For
				// example, a max of 95 and a delta of +2 gives +1. The default size computed above
				// is not recomputed from this smaller delta.
				if(maxmin[0]+sizeDelta >= 96.0f){
                    sizeDelta = 96.0f-maxmin[0];
                }
                // The delta applied to ranges is limited separately so the smallest range stops at
                // 4. For example, a min of 5 and a delta of -3 gives -1; otherwise the current
                // delta is kept.
                float minFontSizeDelta = maxmin[1]+sizeDelta <= 4.0f ? 4.0f-maxmin[1] : sizeDelta;
				ret = new ArrayList<Map<String,Object>>();
				// The first undo entry restores the old default size. The entries that follow, one
				// per range, come from expandOrReduceFontSizeCore in the order it returns them.
				final UnitStyles oldStyles = new UnitStyles() { {this.fontSize = oldSize;}};
				final Map<String,Object> undoData = TextUndoDataCreator.createUnitStyleParams
                (oldStyles, Float.valueOf(newSize),false);
				ret.add(undoData);
				UnitStyles newStyles = new UnitStyles();
                newStyles.fontSize = newSize;
                // The unit default size is applied before the ranges are rescaled, so the returned
                // list holds the unit-level entry first.
                getTextModel().setUnitStyles(newStyles, true, false);
                //全フォントサイズを一括変更
                List<Map<String,Object>> undoDatas = getTextModel().expandOrReduceFontSizeCore(minFontSizeDelta,rangesFontSizeDesignated);
                for(Map<String,Object> rangeUndoData : undoDatas){
                	ret.add(rangeUndoData);
                }
			}
		}
		return ret;
	}
	
	private void commandTextUnitFontSizeIncDec(float sizeDelta){
		// A zero delta does nothing, not even the style bar refresh.
		if(0.0f != sizeDelta){
            List<Map<String,Object>> undoDatas = changeFontSizeOfWholeChar(sizeDelta);
            // The undo entries are grouped inside one "textUnitStyle" edit task, so a single undo
            // reverts the default size and every range together.
            if(undoDatas!=null){
                startEditTextTask("textUnitStyle");
                for(Map<String,Object> undoData : undoDatas){
                    addUndoData(undoData);
                }
                endEditTextTask();
                getTextModel().setModified(true);
                getTextModel().needsRemakeLineTableWithUnitSizeSelfAdjustmentFromPosition(null);
            }
            // The style bar is refreshed even when the change was refused at a size bound, so it
            // shows the size that actually applies.
            updateInputStyleBar(EnumSet.of(Attributes.PropertyFlag.FontSize));
		}
	}
	
	private  void  commandTextAlign(ParagraphStyle.Align inAlign)
	{
		changeTextAlign(inAlign);
	}

	public void changeTextAlign(ParagraphStyle.Align inAlign) {
		//do directly
		this.getTextModel().applyParagraphAlign(inAlign);
		setNeedsDisplay();
	}
	
	/**
	 * Runs only when the selection holds strokes. Each pen style field is taken only when
	 * strokeStyleMask reports it. Otherwise the field is set to -1, or to null for the type and
	 * ink colors, for the command to read.
	 */
	private void commandStrokePenStyle(){
		EnumSet<TextKind> textKind;
		textKind = getTextModel().textKindInRange(null);
		if(textKind.contains(TextKind.Stroke)){
			PenStyleSet penStyleSet = new PenStyleSet();
			EnumSet<StrokeStylePropertyFlag> strokeStyleMask = EnumSet.noneOf(StrokeStylePropertyFlag.class);
			penStyleSet.strokeStyle = getTextModel().getStrokeStyleInRange(null, strokeStyleMask);
			penStyleSet.penStyle = new NtPenStyle();
			String penType = null;
			if(strokeStyleMask.contains(StrokeStylePropertyFlag.PenType)){
				if(StrokePenType.CALLIGRAPHY == penStyleSet.strokeStyle.getPenType()){
					penType = "calligraphy";
				}else if(StrokePenType.FOUNTAIN == penStyleSet.strokeStyle.getPenType()){
					penType = "fountainpen";
				}else{
					penType = "standard";
				}
			}
			penStyleSet.penStyle.type = penType;
			
			//strokeline color
			int lineColor;
            if(strokeStyleMask.contains(StrokeStylePropertyFlag.LineColor)){
                lineColor = penStyleSet.strokeStyle.getLineColor();
                // The line color's 0..255 alpha is scaled to 0..1. For example, 128 becomes about
                // 0.502.
                penStyleSet.penStyle.lineAlpha = (float)Color.alpha(lineColor)/255.0f;
            }else{
                penStyleSet.penStyle.lineAlpha = -1.0f;
            }
			
			List<Integer> inkColors = null;
			if(strokeStyleMask.contains(StrokeStylePropertyFlag.Ink)){
				final IStrokeInk ink = penStyleSet.strokeStyle.getInk();
				StrokeInkType inkType;
				if(ink != null){
					inkType = ink.getType();
				}else{
					inkType = StrokeInkType.NONE;
				}
				// Gradient ink passes start and end colors. Other ink types pass only the main
				// color. With no ink, the line color is passed forced to full alpha.
				if(StrokeInkType.GRADIATION == inkType){
					inkColors = new ArrayList<Integer>(){{this.add(ink.getGradationStartColor());this.add(ink.getGradationEndColor());}};
                }else if(StrokeInkType.NONE != inkType){
                	inkColors = new ArrayList<Integer>(){{this.add(ink.getMainColor());}};
                }else{
                	final int color = ColorUtils.colorWithAlpha(penStyleSet.strokeStyle.getLineColor(),255);
                	inkColors = new ArrayList<Integer>(){{this.add(color);}};
                }
			}
			penStyleSet.penStyle.setInkColors(inkColors);
			penStyleSet.penStyle.lineDash = null;
			
			//stroke line width
            float lineWidth;
            if(strokeStyleMask.contains(StrokeStylePropertyFlag.LineWidthRatio)){
            	lineWidth = penStyleSet.strokeStyle.getLineWidthRatio();
            	penStyleSet.penStyle.lineWidth = lineWidth;
            }else{
                penStyleSet.penStyle.lineWidth = -1.0f;
            }
            float calliAngle;
            if(strokeStyleMask.contains(StrokeStylePropertyFlag.LineCalliAngle)){
            	calliAngle = penStyleSet.strokeStyle.getCalliAngle();
            	penStyleSet.penStyle.penAngle = calliAngle;
            }else{
                penStyleSet.penStyle.penAngle = -1.0f;
            }
            float calliRate;
            if(strokeStyleMask.contains(StrokeStylePropertyFlag.LineCalliRate)){
            	calliRate = penStyleSet.strokeStyle.getCalliRate();
            	penStyleSet.penStyle.penRate = calliRate;
            }else{
                penStyleSet.penStyle.penRate = -1.0f;
            }
			
			if(strokeStyleMask.contains(StrokeStylePropertyFlag.FountainProps)){
				final IFountainProperties fountainProps = penStyleSet.strokeStyle.getFountainProperties();
				// Fountain properties are copied only when present. If they are absent, those pen
				// style fields keep their NtPenStyle defaults.
				if(fountainProps!=null){
					penStyleSet.penStyle.trans = (float)fountainProps.getTrans();
					penStyleSet.penStyle.beginStay = (float)fountainProps.getBeginStay();
					penStyleSet.penStyle.beginStayRate = (float)fountainProps.getBeginStayRate();
					penStyleSet.penStyle.beginStayDelta = (float)fountainProps.getBeginStayDelta();
					penStyleSet.penStyle.beginRun = (float)fountainProps.getBeginRun();
					penStyleSet.penStyle.beginRunRate = (float)fountainProps.getBeginRunRate();
					penStyleSet.penStyle.beginRunDelta = (float)fountainProps.getBeginRunDelta();
					penStyleSet.penStyle.endStay = (float)fountainProps.getEndStay();
					penStyleSet.penStyle.endStayRate = (float)fountainProps.getEndStayRate();
					penStyleSet.penStyle.endStayDelta = (float)fountainProps.getEndStayDelta();
					penStyleSet.penStyle.endRun = (float)fountainProps.getEndRun();
					penStyleSet.penStyle.endRunRate = (float)fountainProps.getEndRunRate();
					penStyleSet.penStyle.endRunDelta = (float)fountainProps.getEndRunDelta();
					penStyleSet.penStyle.tailStay = (float)fountainProps.getTailStay();
					penStyleSet.penStyle.tailStayRate = (float)fountainProps.getTailStayRate();
					penStyleSet.penStyle.tailStayDelta = (float)fountainProps.getTailStayDelta();
					penStyleSet.penStyle.tailRun = (float)fountainProps.getTailRun();
					penStyleSet.penStyle.tailRunRate = (float)fountainProps.getTailRunRate();
					penStyleSet.penStyle.tailRunDelta = (float)fountainProps.getTailRunDelta();
				}
			}
			
			// The collected style is handed to CMD_CHANGE_STYLE under the "selectInfo" key.
			CmContext context = new CmContext();
			context.setExtData("selectInfo", penStyleSet);
			getCommandManager().execCommand(NtCommand.CMD_CHANGE_STYLE, context);
		}
	}
	
	private static class PenStyleSet{
		public NtPenStyle penStyle;
		public IStrokeStyle strokeStyle;
	}
}
