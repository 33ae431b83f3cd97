package com.zenvitec.un.text;
import android.app.FragmentManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.zenvitec.cm.CmContext;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokePenInfo;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInk;
import com.zenvitec.mazecclient.stroke.StrokePenInfo;
import com.zenvitec.mazecclient.stroke.StrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.dialog.TextColor;
import com.zenvitec.ui.dialog.TextSize;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.paragtable.TaggedParagraphInfo;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController
				implements IUnTextUnitDelegate,
				ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler,
				LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener,
				INsDirectionHandler, IStringWithStrokesArrayDelegate
{
	private ViewForSoftInput _viewForSI;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Map<String,Object> preResizeUndoData = null;
	private boolean inhibitAddSelfResizeUndo = false;
	private boolean duringChangeFontSizeAttr = false;
	private boolean editing;
	private SelectionModifierCursorController selModCurCtrl;
	enum CancelModeType{
		Menu,
		MenuAndStrokeReedit,
	}

	/**
	 * for Reedit value
	 *
	 */
	enum ReeditMode {
		ReNone(0),
		Reedit(1),
		Reconvert(2),
		RePendingReedit(-1),
		RePendingReconvert(-2);

		private int _value;
		ReeditMode(int value) {
			_value = value;
		}
		public int toIntValue() {
			return _value;
		}
		/**
		 * Returns null for any value that is not one of the five modes. The negative values mark
		 * the pending variants of Reedit and Reconvert.
		 */
		static public ReeditMode fromIntValue(int value) {
			for (ReeditMode mode : ReeditMode.values()) {
				if (mode.toIntValue() == value)
				{
					return mode;
				}
			}
			return null;
		}
	}

	/**
	 * IDs of all commands to display in context menu
	 */
	public enum CommandId {
		Copy,
		Cut,
		Paste,
		Delete,
		Select,
		SelectAll,

		Reedit,
		Reconvert,

		CharDeco,
		AlignLeft,
		AlignCenter,
		AlignRight,
		StrokePen,
		Font,
		TextSize,
		TextColor,
		TextParticalBackgroundColor,

		TextBold,
		TextUnderLine,
		TextStrikeTrough,
		TextItalic,

		InsertDateTime,
		InsertLineSeparator,

		TextUnitStyle,

		SeparateUnit,

		BulletedList,
		BulletedListNumberd,
		BulletedListLevelDemote,
		BulletedListLevelPromote,
		BulletedListRemove,

		TextUnitStyleToSystem,

		ViewAuthorInfo,
		VoicePlayFromAuthorInfo,
		VoicePlayFromVoiceTag,
		VoiceAttachVoiceTag,
		VoiceDetachVoiceTag,

		None,
	}

	/**
	 * Returns false for any command without a case, such as the voice commands and None, because
	 * canPerform starts false.
	 */
	public boolean canPerformCommand(CommandId cmdId) {
		boolean canPerform = false;

		switch (cmdId) {
			case Copy:
				// Copy and Cut are never allowed in trial mode, even with a non-empty selection.
				// Delete has no such check.
				if (!NtTrialManager.getInstance().isTrialMode()) {
					canPerform = !getSelectedTextRange().isEmpty();
				}
				break;
			case Cut:
				if (!NtTrialManager.getInstance().isTrialMode()) {
					canPerform = !getSelectedTextRange().isEmpty();
				}
				break;
			case Delete:
				canPerform = !getSelectedTextRange().isEmpty();
				break;
			case Paste:
				canPerform = ClipboardUtils.canPaste();
				break;
			case Select:
			case SelectAll:
				// Select and SelectAll are offered only when there is content and no selection
				// exists yet.
				canPerform = !isContentEmpty() && getSelectedTextRange().isEmpty();
				break;
			case Reedit:
				if(NtFeatureManager.getInstance().isAvailable(NtFeature.TextReedit)){
					if (isSupportReedit())
						canPerform = !this.isContentEmpty();
				}
				else{
					canPerform = false;
				}
				break;
			case Reconvert:
				if(NtFeatureManager.getInstance().isAvailable(NtFeature.TextReconvert)) {
					if (isSupportReedit())
						canPerform = !this.isContentEmpty();
				}
				else{
					canPerform = false;
				}
				break;
			case CharDeco:
			case StrokePen:
			case Font:
			case TextSize:
			case TextColor:
			case TextBold:
			case TextItalic:
			case TextUnderLine:
			case TextStrikeTrough:
				{
					if(!getSelectedTextRange().isEmpty()) {
						TextModel textModel = getTextModel();
						// Decoration commands also need the model to report at least one kind of
						// text in the selection.
						canPerform =  !textModel.textKindInRange(null).isEmpty();
					}
					break;
				}
			case TextParticalBackgroundColor:
				{
					TextModel textModel = getTextModel();
					canPerform = !getSelectedTextRange().isEmpty()
						&& !textModel.textKindInRange(null).isEmpty();
				}
				break;
			case AlignLeft:
			case AlignCenter:
			case AlignRight:
				canPerform = true;
				break;
			case InsertDateTime:
				canPerform = canPerformInsertCurrentDateString();
				break;
			case InsertLineSeparator:
				canPerform = editing ? true : false;
				break;
			case TextUnitStyle:
			case TextUnitStyleToSystem:
				canPerform = true;
				break;
			case SeparateUnit:
				canPerform = canPerformSeparateUnit();
				break;
			case BulletedList:
			case BulletedListNumberd:
				if(!NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList)){
					canPerform = false;
				}else {
					canPerform = true;
				}
				break;
			case BulletedListLevelDemote:
			case BulletedListLevelPromote:
			case BulletedListRemove:
				if(!NtFeatureManager.getInstance().isAvailable(NtFeature.TextParagraphList)){
					canPerform = false;
				}else {
					canPerform = true;
					// Objects that are not TaggedParagraphInfo are skipped. If the list is empty,
					// the command stays enabled.
					List<CtTaggableObject> objs = getTextModel().selectedParagraphInfos(null);
					// Only enabled when every selected paragraph is already a list item.
					for(CtTaggableObject obj : objs){
						TaggedParagraphInfo paragraphInfo = null;
						if((obj instanceof TaggedParagraphInfo)){
							paragraphInfo = (TaggedParagraphInfo) obj;
						}
						if(paragraphInfo != null) {
							ParagraphStyle paragStyle = paragraphInfo.getParagraphStyle();
							if(paragStyle == null || ParagraphStyle.ListKind.NoList == paragStyle.getListKind()){
								canPerform = false;
								break;
							}
						}
					}
				}
				break;
			case ViewAuthorInfo:
				canPerform = false;
				break;
		}
		return canPerform;
	}

	/**
	 * command is selected
	 */
	private void handleCommandMenu(CommandId cmdId, Object option) {

		switch (cmdId)
		{
		case Copy:
			commandCopy();
			break;
		case Cut:
			commandCut();
			break;
		case Delete:
			commandDelete();
			break;
		case Paste:
			commandPaste();
			break;
		case Select:
			commandSelect();
			break;
		case SelectAll:
			commandSelectAll();
			break;
		case Reedit:
		case Reconvert:
				commandReedit(cmdId);
			break;
		case StrokePen:
			commandStrokePenStyle();
			break;
		case TextSize:
			{
				// For TextSize the option must be an Object[] of {Float size, Boolean isDefault}.
				// TextColor and TextParticalBackgroundColor use {Integer, Boolean}, and a wrong
				// shape throws ClassCastException.
				Object[] params = (Object[])option;
				handleCharDecoTextSizeTap((Float)params[0], (Boolean)params[1]);
			}
			break;
		case TextColor:
			{
				Object[] params = (Object[])option;
				handleCharDecoTextColorTap((Integer)params[0], (Boolean)params[1]);
			}
			break;
		case TextBold:
			handleCharDecoTextBoldTap((Integer)option);
			break;
		case TextItalic:
			handleCharDecoTextItalicTap((Boolean)option);
			break;
		case TextUnderLine:
			handleCharDecoTextUnderLineTap((Boolean)option);
			break;
		case TextStrikeTrough:
			handleCharDecoTextStrikeThroughTap((Boolean)option);
			break;
		case TextParticalBackgroundColor:
			{
				Object[] params = (Object[])option;
				handleCharDecoTextParticalBackgroundColorTap((Integer)params[0], (Boolean)params[1]);
			}
			break;
		case AlignLeft:
			commandTextAlign(ParagraphStyle.Align.Left);
			break;
		case AlignCenter:
			commandTextAlign(ParagraphStyle.Align.Centering);
			break;
		case AlignRight:
			commandTextAlign(ParagraphStyle.Align.Right);
			break;
		case InsertDateTime:
			commandInsertCurrentDateString();
			break;
		case InsertLineSeparator:
			commandInsertLineSeparator();
			break;
		case TextUnitStyle:
			commandTextUnitStyle();
			break;
		case TextUnitStyleToSystem:
			commandTextUnitStyleToSystem();
			break;
		case SeparateUnit:
			commandSeparateUnit();
			break;
		case BulletedList:
			commandInsertBulletedList();
			break;
		case BulletedListNumberd:
			commandInsertBulletedListNumbered();
			break;
		case BulletedListLevelDemote:
			commandBulletedListLevelDemote();
			break;
		case BulletedListLevelPromote:
			commandBulletedListLevelPromote();
			break;
		case BulletedListRemove:
			commandBulletedListRemove();
			break;
		case VoicePlayFromAuthorInfo:
			{
				CmContext cxt = new CmContext();
				cxt.setExtData("authorInfos", option);
				getCommandManager().execCommand( NtCommand.CMD_VC_PLAY_FROM_AUTHOR_INFO, cxt );
			}
			break;
		case VoicePlayFromVoiceTag:
			{
				getCommandManager().execCommand( NtCommand.CMD_VC_PLAY_FROM_VOICE_TAG, null );
			}
			break;
		case VoiceAttachVoiceTag:
			{
				getCommandManager().execCommand( NtCommand.CMD_VC_ADD_INDEX_AND_TAG, null );
			}
			break;
		case VoiceDetachVoiceTag:
			{
				getCommandManager().execCommand( NtCommand.CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS, null );
			}
			break;
		}
	}
	private void commandCopy()
	{
		if (!canPerformCommand(CommandId.Copy))
		{
			return;
		}
		TextModel textModel = this.getTextModel();
		ClipboardUtils.copy(textModel, textModel.getSelectedTextRange());
	}

	/*---------------------------------------------------------------
	 Helper methods
	 ---------------------------------------------------------------*/
	private void  commandCut() {
		if (!canPerformCommand(CommandId.Cut))
		{
			return;
		}
		// The selection is copied to the clipboard before cut() removes it, because after the cut
		// the range is empty and Copy would be refused.
		commandCopy();

		endReconvertTaskIfNeeded();
		// The model edit is wrapped in stage queueing, which is switched on before the change and
		// off after it. Paste and Delete follow the same pattern.
		getStage().setQueueing(true);
		this.getTextModel().cut();
		getStage().setQueueing(false);
		notifySelectedRangeChanged();
		cancelMode(CancelModeType.MenuAndStrokeReedit);
	}

	private void commandPaste()
	{
		// Paste is ignored while input composition is in progress.
		if(isInComposition()){
			return;
		}
		ClipboardUtils.PasteContent content = new ClipboardUtils.PasteContent();
		if(!ClipboardUtils.getPasteContent(content)){
			return;
		}

		endReconvertTaskIfNeeded();
		getStage().setQueueing(true);

		// Stroke content takes priority over plain text. If both are null, nothing is inserted,
		// but the mode is still cancelled.
		if (content.swsArray != null)  {
			this.getTextModel().paste(content.swsArray);
		}else
		if (content.plainText != null) {
			this.getTextModel().paste(content.plainText);
		}
		setNeedsCheckCaretHideOrNot(getSelectedTextRange().getEnd());
		getStage().setQueueing(false);
		notifySelectedRangeChanged();
		cancelMode(CancelModeType.MenuAndStrokeReedit);
	}

	private void commandDelete() {
		if (!canPerformCommand(CommandId.Delete))
		{
			return;
		}

		getStage().setQueueing(true);
		this.getTextModel().deleteBackward();
		getStage().setQueueing(false);
		notifySelectedRangeChanged();
	}

	private void commandSelect() {
		TextModel textModel = this.getTextModel();
		TextRange uiRange = textModel.characterRangeAtPosition(textModel.getSelectedTextRange().getStart());

		if (uiRange != null)
			textModel.setSelectedTextRange(uiRange);
		notifySelectedRangeChanged(true);
		setNeedsDisplay();

		selModCurCtrl.show();
		NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
		// The context menu is posted to the main looper so it appears after the current work,
		// including hiding the soft input, has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				appearContextMenu();
			}
		});
	}

	private void commandSelectAll() {
		TextRange uiRange = getTextModel().getSelectedTextRange();
		// This changes the model's own range object in place rather than creating a new one, so
		// observers learn of the change only through notifySelectedRangeChanged.
		uiRange.setEmpty(false);

		uiRange.setStart(getTextModel().beginningOfDocument());
		uiRange.setEnd(getTextModel().endOfDocument());
		uiRange.setSelectedAll(true);
		notifySelectedRangeChanged();
		setNeedsDisplay();

		selModCurCtrl.show();
		NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
		handler.post(new Runnable() {
			@Override
			public void run() {
				appearContextMenu();
			}
		});

	}
	
	/**
	 * Collapses a non-empty selection to a caret at its end. An empty selection is left as it is.
	 */
	public void commandClearSelect() {
		if(!getTextModel().getSelectedTextRange().isEmpty()) {
			TextRange uiRange;
			TextPosition newPos = getTextModel().getSelectedTextRange().getEnd();
			uiRange = new TextRange(newPos);
			setSelectedTextRange(uiRange);
		}
	}

	/**
	 * Selects the whole paragraph under the tap point and then opens the context menu. If no line
	 * at or above the tapped line has paragraphTop set, nothing is selected and no menu appears.
	 */
	private void commandSelectParagraphWithTapPoint(PointF point) {
		LineTable lineTable = getTextModel().getLineTable();
		if (lineTable != null) {
			int lineCount = lineTable.getLineCount();
			TextPosition newPos = getTextModel().closestPositionToPoint(point);
			// 選択範囲の始めは、段落の一行目。
			// 始めまで見てゆく。
			int lineIndex = lineTable.getLineIndex(newPos);
			LineInfo startLineInfo = null;
			// The search runs upward from the tapped line down to index 0, so the tapped line
			// itself counts when it is the first line of its paragraph.
			for (int i = lineIndex; 0 <= i; i --) {
				LineInfo lineInfo = lineTable.getLineInfoAtIndex(i);
				if (lineInfo.paragraphTop) {
					startLineInfo = lineInfo;
					break;
				}
			}
			// 存在していた。
			if (startLineInfo != null) {

				// 選択範囲の終わりは、段落の最終行。
				// 終わり（改行文字）まで見てゆく。
				int endLineIndex = lineCount;	// 見つからない場合は末尾。
				for (int i = lineIndex; i < lineCount; i ++) {
					LineInfo lineInfo = lineTable.getLineInfoAtIndex(i);
					if (lineInfo.endOfParagraph) {
						endLineIndex = i; // これが段落の最終行。
						break;
					}
				}

				// 範囲を準備する。
				TextPosition startPos = startLineInfo.position;
				TextPosition endPos = null;
				// The end is one position before the start of the next line, so the paragraph's
				// trailing line break is not selected. For example, if the next line starts at
				// offset 20, the selection ends at 19.
				if (endLineIndex+1 < lineCount) {
					// 段落の末尾の一つ前は、段落の終り（改行文字）の一つ前。
					// つまり、次の行の一つ前。
					TextPosition nextLinePos = lineTable.getLineInfoAtIndex(endLineIndex+1).position;
					endPos = getTextModel().positionFromPosition(nextLinePos, -1);
				}
				// This covers the last paragraph, where there is no next line, and also a null
				// result from positionFromPosition.
				if (endPos == null) {
					// 最後の段落だった。
					endPos = getTextModel().endOfDocument();
				}
				TextRange uiRange = new TextRange(startPos,endPos);

				// 範囲を設定する。
				if (uiRange != null)
					getTextModel().setSelectedTextRange(uiRange);
				notifySelectedRangeChanged(true);
				setNeedsDisplay();

				// メニューを表示する。
				selModCurCtrl.show();
				NtEditorWindowController.getInstance().hideSoftInput(_viewForSI);
				handler.post(new Runnable() {
					@Override
					public void run() {
						appearContextMenu();
					}
				});
			}
		}
	}

	/**
	 * The switch runs in a posted Runnable, so isSupportReedit() is checked again at run time,
	 * after the menu that issued the command has been handled; a state change in between makes the
	 * command do nothing.
	 */
	private void commandReedit(final CommandId commandId) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				if(isSupportReedit()){
					switch (commandId)
					{
					case Reedit:
						enterStrokeReeditMode(ReeditMode.Reedit);
						break;
					case Reconvert:
						enterStrokeReeditMode(ReeditMode.Reconvert);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	private void handleCharDecoTextSizeTap(Float fontSize, boolean isDefault)
	{
		float defSize = this.getTextModel().getDefaultStringAttributes().getFontSize();
		final TextSize dlg = new TextSize(fontSize, isDefault, defSize);
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle data, boolean isComplete) {
				// A NaN size means the dialog produced no size. Unless the user chose the default,
				// nothing is applied in that case.
				if (isComplete && (dlg.isToDefault() || !Float.isNaN(dlg.getTextSize()))) {
					changeAttrFontSize(adjustFontSize(dlg.getTextSize()), dlg.isToDefault());
					updateInputStyleBar();
					if(enableSendTextUnitEdittingData()) {
						sendTextUnitEdittingData();
					}
				}
				// The context menu is shown again whether the dialog completed or was cancelled.
				appearContextMenu();
			}
		});
		FragmentManager manager = this.getEditorDelegate().getActivity().getFragmentManager();
		dlg.show(manager, "TextSize");
	}

	/**
	 * FontSizeを変更する。
	 *
	 * <p>ユーザが選択したフォントサイズを、作成中のテキストオブジェクトの属性に反映する。
	 *
	 * @param fontSize
	 */
	public void changeAttrFontSize(float fontSize, boolean toDefault){
		// Both undo-related fields are reset before every font size change, so resize undo data
		// left over from an earlier change is never reused for this one.
		preResizeUndoData = null;
		inhibitAddSelfResizeUndo = false;
		// The try/finally guarantees duringChangeFontSizeAttr returns to false even if
		// putStringAttributes throws, so later resizes are not treated as part of a font size
		// change.
		try {
			duringChangeFontSizeAttr = true;
			// Only the FontSize property is overwritten, so other attributes already in the
			// selection keep their values.
			EnumSet<Attributes.PropertyFlag> owFlag = EnumSet.of(Attributes.PropertyFlag.FontSize);
			MutableStringAttributes newAttr = new MutableStringAttributes();
			if(toDefault) {
				// 設定にフォントサイズ指定を解除。
				newAttr.setUseFontSize(false);
			} else {
				// 指定サイズを反映。
				newAttr.setFontSize(fontSize);
			}
			getTextModel().putStringAttributes(newAttr, null, owFlag);
		} finally {
			duringChangeFontSizeAttr = false;
		}
	}

	/*---------------------------------------------------------------
	 Helper methods
	 ---------------------------------------------------------------*/
	private void handleCharDecoTextColorTap(Integer color, boolean isDefault)
	{
		int defColor = this.getTextModel().getDefaultStringAttributes().getColor().getUIColor();
		final TextColor dlg = new TextColor(color, isDefault, defColor);
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
				public void onDialogClosed(String tag, Bundle data,
				boolean isComplete) {
					if (isComplete && (dlg.isToDefault() || dlg.getInkColors() != null)) {
						changeAttrTextColor((Integer) dlg.getInkColors().get(0), dlg.isToDefault(), dlg.getInkType(), dlg.getInkColors(), dlg.getInkId());
						updateInputStyleBar();
						if(enableSendTextUnitEdittingData()) {
							sendTextUnitEdittingData();
						}
					}
				// The context menu is shown again whether the dialog completed or was cancelled.
				appearContextMenu();
			}
		});
		FragmentManager manager = this.getEditorDelegate().getActivity().getFragmentManager();
		dlg.show(manager, "TextColor");
	}

	/**
	 * <p>ユーザが選択したフォントの カラーを、作成中のオブジェクトの属性に反映する。
	 * @param textColor
	 */
	public void changeAttrTextColor(int textColor, boolean toDefault, String inkType, List<Integer> inkColors, String inkId){
		EnumSet<Attributes.PropertyFlag> attrOverwriteFlag = EnumSet.of(Attributes.PropertyFlag.Color);
		MutableStringAttributes attributes = new MutableStringAttributes();
		if(toDefault) {
			// 設定に色指定を解除。
			attributes.setUseColor(false);
			getTextModel().putStringAttributes(attributes, null, attrOverwriteFlag);
		} else {
			// 指定色を反映。
			EnumSet<StrokeStyleOverwriteFlag> strokeOverwriteFlag
					= EnumSet.of(StrokeStyleOverwriteFlag.LINE_COLOR_RGB, StrokeStyleOverwriteFlag.LINE_COLOR_A);

			IStrokeInk ink = null;
			IStrokePenInfo penInfo = null;

			// Any non-null inkType adds the INK overwrite flag, even when no ink object was built
			// and ink stays null.
			if(inkType != null) {
				if("gradation".equals(inkType)){
					// A gradation or two-color ink needs at least two colors; only the first two
					// are used.
					if (inkColors != null && inkColors.size() >= 2){
						ink = StrokeInk.strokeInkGradation( inkColors.get(0), inkColors.get(1) );
					}
				}else if("2colors".equals(inkType)){
					if (inkColors.size() >= 2){
						ink = StrokeInk.strokeInkCubic2Surface( inkColors.get(0), inkColors.get(1) );
					}
				}
				strokeOverwriteFlag.add(StrokeStyleOverwriteFlag.INK);
			}
			if(inkId != null){
				NtPenStyle tmpPenStyle = new NtPenStyle();
				// Only the ink id is carried over into the pen info; penId is left null.
				tmpPenStyle.penId = null;
				tmpPenStyle.inkId = inkId;
				penInfo = StrokePenInfo.strokePenInfoFromPenStyle( tmpPenStyle );
			}

			// The stroke style uses the chosen color with a fixed width of 10.0f.
			IStrokeStyle strokeStyle = StrokeStyle.standartStyle( textColor, 10.0f, ink);
			attributes.setColor(new ColorComponent(textColor));
			// The character color and the stroke style are applied in one call, and the ink flags
			// limit which stroke properties are overwritten.
			getTextModel().putTextAttributes(attributes, attrOverwriteFlag, strokeStyle, penInfo, strokeOverwriteFlag, null);
		}
	}

	}
