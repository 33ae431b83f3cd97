package com.zenvitec.un.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiMenuItem.MMJUIMenuCheckState;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.Attributes.PropertyFlag;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class UnTextUnit extends NtUnitController implements
			IUnTextUnitDelegate ,ITUInputConnectionClient,
			ITextUndoManager, IUndoOrRedoEventHandler,
			LongPressListener,
			ViewportListener,
			UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener,
			INsDirectionHandler,
			IStringWithStrokesArrayDelegate
{

	//----------------------------------------------------------------------------------------------
	// ContextMenu
	//----------------------------------------------------------------------------------------------

    public enum	CommandId
    {
        Copy ,
        Cut ,
        Paste ,
        Delete ,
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
        None
    }

	/**
	 * This is true while this unit's context menu is on screen. It is cleared on select, on close
	 * and by clearContextMenu.
	 */
	private boolean        _visibleContextMenu = false;

    private void appearContextMenu() {
    	// No context menu is built while strokes are being re-edited.
    	if(isStrokeReeditMode() == false){
			Context context = CmUtils.getApplicationContext();
			Resources res = context.getResources();
			ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
			UiMenuItem item;
			if (canPerformCommand(CommandId.Select)) {
				menus.add(new UiMenuItem(CommandId.Select, null, R.string.ContextMenu_Select));
			}
			if (canPerformCommand(CommandId.SelectAll)) {
				menus.add(new UiMenuItem(CommandId.SelectAll, null, R.string.ContextMenu_SelectAll));
			}

            if (canPerformCommand(CommandId.Cut)) {
                menus.add(new UiMenuItem(CommandId.Cut, null, R.string.ContextMenu_Cut));
            }

            if (canPerformCommand(CommandId.Copy)) {
                menus.add(new UiMenuItem(CommandId.Copy, null, R.string.ContextMenu_Copy));
            }

            if (canPerformCommand(CommandId.Paste)) {
                menus.add(new UiMenuItem(CommandId.Paste, null, R.string.ContextMenu_Paste));
            }

            if (canPerformCommand(CommandId.Delete)) {
                menus.add(new UiMenuItem(CommandId.Delete, null, R.string.ContextMenu_Remove));
            }
            if(canPerformCommand(CommandId.CharDeco)){
        		ArrayList<UiMenuItem> decoItems = new ArrayList<UiMenuItem>();

				EnumSet<TextKind> textKind = getTextModel().textKindInRange(null);
				EnumSet<PropertyFlag> attrMask = EnumSet.noneOf(PropertyFlag.class);
				Attributes attr = getTextModel().getAttributesInRange(null, attrMask);
				StringAttributes strAttr = CmUtils.as(attr,StringAttributes.class);

        		if(textKind.contains(TextKind.Stroke)){
					decoItems.add(new UiMenuItem(CommandId.StrokePen, null, R.string.ContextMenu_TextStroke_Pen));
        		}
        		{
					// A flag is read only if getAttributesInRange added it to attrMask, which
					// starts empty. If FontSize is absent, value stays null and the item gets no
					// subtitle. When the range does not set a size, the default size is shown and
					// marked as inherited.
					Boolean inherited = false;
					Float value = null;
					if (attrMask.contains(PropertyFlag.FontSize)) {
						if (attr.isUseFontSize()) {
							value = attr.getFontSize();
						} else {
							inherited = true;
							value = getTextModel().getDefaultStringAttributes().getFontSize();
						}
					}
					item = new UiMenuItem(CommandId.TextSize,
							new Object[] { value, inherited}, R.string.ContextMenu_TextSize);
					if (value != null) {
						// The size is shown with no decimals, so 12.4 is shown as "12". An
						// inherited size is wrapped in the normal prefix, giving "prefix(12)".
						String str = String.format("%.0f", value);
						if (inherited)
							str = String.format("%s(%s)",
									res.getString(R.string.ContextMenu_NormalPrefix), str);
						item.set_subTitle(str);
					}
					decoItems.add(item);
        		}
				if (textKind.contains(TextKind.String)) {
					// Colour follows the same rule as size: null when the flag is absent, and the
					// default colour marked as inherited when the range does not set one.
					Boolean inherited = false;
					Integer color = null;
					if (attrMask.contains(PropertyFlag.Color)) {
						if (attr.isUseColor()) {
							color = attr.getColor().getUIColor();
						} else {
							inherited = true;
							color = getTextModel().getDefaultStringAttributes().getColor().getUIColor();
						}
					}
					item = new UiMenuItem(CommandId.TextColor,
							new Object[] { color, inherited}, R.string.ContextMenu_TextColor);
					if (color != null)
						item.set_color(color, inherited);
					decoItems.add(item);
				}

				/**
				 * 部分背景色
				 */
				if (canPerformCommand(CommandId.TextParticalBackgroundColor)) {
					Integer bgclr = null;
					// isNone means the range agrees on having no background colour. In that case
					// set_color receives null. When the flag is absent, the colour stays unset and
					// the range is treated as mixed.
					boolean isNone = false;
					if (attrMask.contains(PropertyFlag.BackgroundColor)) {
						if (attr.isUseBackgroundColor()) {
							bgclr = attr.getBackgroundColor().getUIColor();
						}
						else {
							isNone = true;
						}
					}

					item = new UiMenuItem(
							CommandId.TextParticalBackgroundColor,
							new Object[] { bgclr, isNone},
							R.string.CHARDECORATION_BACKGROUNDCOLOR);
					// The swatch is set for a known colour and also for an agreed "none". It is
					// left unset only when the range is mixed.
					if ((bgclr != null) || isNone) {
						item.set_color(bgclr);
					}
					decoItems.add(item);
				}

				if (textKind.contains(TextKind.String)) {
					MMJUIMenuCheckState cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
					// The value stored in the Bold item is the weight to apply when it is chosen,
					// so the item toggles. A range whose weight is above 400, such as 700, offers
					// 400. Anything else, including a weight that is not in use, offers 700.
					// Without the FontWeight flag the range is mixed, so the check state stays
					// NONE and 700 is offered.
					int w = 700;
					if (attrMask.contains(PropertyFlag.FontWeight)) {
						if (attr.isUseFontWeight() && attr.getFontWeight() > 400) {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
							w = 400;
						}
						else {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
							w = 700;
						}
					}
					item = new UiMenuItem(CommandId.TextBold,
							w, R.string.ContextMenu_TextBold);
					item.set_checkState(cs);
					decoItems.add(item);
				}
				if (textKind.contains(TextKind.String)) {
					MMJUIMenuCheckState cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
					// The italic item carries the value to apply when chosen. It is false when the
					// range is already italic and true otherwise. A null strAttr counts as not
					// italic.
					boolean b = true;
					if (attrMask.contains(PropertyFlag.Italic)) {
						if (strAttr != null && strAttr.isItalic()) {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
							b = false;
						}
						else {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
							b = true;
						}
					}
					item = new UiMenuItem(CommandId.TextItalic,
							b, R.string.CONTEXTMENU_TEXTITALIC);
					item.set_checkState(cs);
					decoItems.add(item);
				}

				{
					MMJUIMenuCheckState cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
					boolean b = true;
					if (attrMask.contains(PropertyFlag.Underline)) {
						if (attr.isUnderline()) {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
							b = false;
						}
						else {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
							b = true;
						}
					}

					item = new UiMenuItem(CommandId.TextUnderLine,
							b,	R.string.ContextMenu_TextUnderline);
					item.set_checkState(cs);
					decoItems.add(item);
				}

				{
					MMJUIMenuCheckState cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_NONE;
					boolean b = true;
					if (attrMask.contains(PropertyFlag.Strikeout)) {
						if (attr.isStrikeout()) {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON;
							b = false;
						}
						else {
							cs = MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF;
							b = true;
						}
					}
					item = new UiMenuItem(CommandId.TextStrikeTrough,
							b, R.string.ContextMenu_TextStriketrough);
					item.set_checkState(cs);
					decoItems.add(item);
				}



        		// A submenu is added only when at least one of its items passed its check. The
        		// same rule applies to the align, list, voice and other groups.
        		if(decoItems.size()>0){
        			menus.add(new UiMenuItem(decoItems, R.string.ContextMenu_CharDeco, 0, 0));
        		}
            }
            ArrayList<UiMenuItem> alignItems = new ArrayList<UiMenuItem>();
			if(canPerformCommand(CommandId.AlignLeft)){
				alignItems.add(new UiMenuItem(CommandId.AlignLeft, null, R.string.ContextMenu_TextAlign_Left));
			}
			if(canPerformCommand(CommandId.AlignCenter)){
				alignItems.add(new UiMenuItem(CommandId.AlignCenter, null, R.string.ContextMenu_TextAlign_Center));
			}
			if(canPerformCommand(CommandId.AlignRight)){
				alignItems.add(new UiMenuItem(CommandId.AlignRight, null, R.string.ContextMenu_TextAlign_Right));
			}
			if(alignItems.size()>0){
				menus.add(new UiMenuItem(alignItems, R.string.ContextMenu_TextAlign, 0, 0));
			}

            ArrayList<UiMenuItem> paragListItems = new ArrayList<UiMenuItem>();
			if (canPerformCommand(CommandId.BulletedList)) {
				paragListItems.add(new UiMenuItem(CommandId.BulletedList, null, R.string.CONTEXTMENU_TEXT_BULLETEDLIST));
			}
			if (canPerformCommand(CommandId.BulletedListNumberd)) {
				paragListItems.add(new UiMenuItem(CommandId.BulletedListNumberd, null, R.string.CONTEXTMENU_TEXT_NUMBEREDLIST));
			}
			if (canPerformCommand(CommandId.BulletedListLevelDemote)) {
				paragListItems.add(new UiMenuItem(CommandId.BulletedListLevelDemote, null, R.string.CONTEXTMENU_TEXT_DEMOTE_LISTLEVEL));
			}
			if (canPerformCommand(CommandId.BulletedListLevelPromote)) {
                paragListItems.add(new UiMenuItem(CommandId.BulletedListLevelPromote, null, R.string.CONTEXTMENU_TEXT_PROMOTE_LISTLEVEL));
			}
			if (canPerformCommand(CommandId.BulletedListRemove)) {
				paragListItems.add(new UiMenuItem(CommandId.BulletedListRemove, null, R.string.CONTEXTMENU_TEXT_REMOVE_LISTFORMAT));
			}
			if (paragListItems.size() > 0) {
				menus.add(new UiMenuItem(paragListItems, R.string.CONTEXTMENU_TEXT_BULLETEDLIST_COMMAND, 0, 0));
			}

            ArrayList<UiMenuItem> voiceItems = new ArrayList<UiMenuItem>();
            List<NtAuthorInfo> authorInfos = new ArrayList<NtAuthorInfo>();
            // The collected author infos become the item's payload, so the handler receives
            // exactly the list that the enable check saw.
            collectSelectedAuthorInfos(authorInfos);
            if (canPerformPlayFromAuthorInfo(authorInfos)) {
                voiceItems.add(new UiMenuItem(CommandId.VoicePlayFromAuthorInfo, authorInfos, R.string.Voice_PlayFromCreateTime));
            }
            if (canPerformPlayFromVoiceTag()) {
                voiceItems.add(new UiMenuItem(CommandId.VoicePlayFromVoiceTag, null, R.string.Voice_PlayTag));
            }
            if (canPerformAttachVoiceTag()) {
                voiceItems.add(new UiMenuItem(CommandId.VoiceAttachVoiceTag, null, R.string.Voice_AssociateTag));
            }
            if (canPerformDetachVoiceTagSelectedObjects()) {
                voiceItems.add(new UiMenuItem(CommandId.VoiceDetachVoiceTag, null, R.string.Voice_DetachLink));
            }
            if (voiceItems.size() > 0) {
                menus.add(new UiMenuItem(voiceItems, R.string.Voice_Menu, 0, 0));
            }

            ArrayList<UiMenuItem> otherItems = new ArrayList<UiMenuItem>();
        	if(canPerformCommand(CommandId.Reedit)){
				otherItems.add(new UiMenuItem(CommandId.Reedit, null, R.string.ContextMenu_ReEdit));
        	}

        	if(canPerformCommand(CommandId.Reconvert)){
				otherItems.add(new UiMenuItem(CommandId.Reconvert, null, R.string.CONTEXTMENU_RECONVERT));
        	}

        	if(canPerformCommand(CommandId.InsertDateTime)){
				otherItems.add(new UiMenuItem(CommandId.InsertDateTime, null, R.string.ContextMenu_InsertDate));
        	}
        	if(canPerformCommand(CommandId.InsertLineSeparator)){
				otherItems.add(new UiMenuItem(CommandId.InsertLineSeparator, null, R.string.ContextMenu_InsertLineSeparator));
        	}
        	// Unit style commands are offered only when nothing is selected, meaning the caret is
        	// collapsed.
        	if(canPerformCommand(CommandId.TextUnitStyle) && getTextModel().getSelectedTextRange().isEmpty()){
				otherItems.add(new UiMenuItem(CommandId.TextUnitStyle, null, R.string.ContextMenu_TextUnitStyle));
        	}
			if(canPerformCommand(CommandId.TextUnitStyleToSystem) && getTextModel().getSelectedTextRange().isEmpty()){
				otherItems.add(new UiMenuItem(CommandId.TextUnitStyleToSystem, null, R.string.ContextMenu_TextUnitStyle_To_System));
			}
			if(canPerformCommand(CommandId.SeparateUnit)){
				otherItems.add(new UiMenuItem(CommandId.SeparateUnit, null, R.string.SEPARATE_TEXTUNIT));
			}

			if (otherItems.size() > 0) {
				menus.add(new UiMenuItem(otherItems, R.string.ContextMenu_TextUnitOthers, 0, 0));
			}

			MenuEventListener menuEventListener = new MenuEventListener() {
				@Override
				public void onSelect(View view, Object index, Object options){
					// The flag is cleared before the command runs, so a command that opens another
					// menu or dialog sees no context menu as showing.
					_visibleContextMenu = false;
					// The menu index is the CommandId given to the UiMenuItem, and options is that
					// item's payload, or null.
					handleCommandMenu((CommandId)index, options);
				}
			};
			appearContextMenuInPosition(menus, menuEventListener);
		}
	}

	private void appearContextMenuInPosition(ArrayList<UiMenuItem> menus, MenuEventListener menuEventListener) {
		// With no items, nothing is shown and _visibleContextMenu is left unchanged.
		if (menus.size() > 0) {
			// メニューを表示する矩形を、選択範囲に基づいて算出する。
			RectF targetRect;
			TextRange selRange = getTextModel().getSelectedTextRange();
			// The menu is anchored to the caret at the start of the selection. For a collapsed
			// selection, this is the whole anchor.
			RectF startRect = getTextModel().caretRectInWholeViewForPosition(selRange.getStart());
			if (!selRange.isEmpty()) {
				// 範囲選択時は終端のキャレット矩形を算出し、上記 startRect とマージする。
				RectF endRect = getTextModel().caretRectInWholeViewForPosition(selRange.getEnd());
				LineTable lineTable = getTextModel().getLineTable();
				int startLineIx = lineTable.getLineIndex(selRange.getStart());
				int endLineIx = lineTable.getLineIndex(selRange.getEnd());
				// A selection that spans lines covers the full sprite width, from the top of the
				// first caret to the bottom of the last.
				if (startLineIx != endLineIx) {
					// 複数行のときはスプライトの幅全体を対象とする。
					targetRect = new RectF(0, startRect.top, _sprite.getWidth(), endRect.bottom);
				} else {
					// 単一行のときには独自の union を実行する。
					targetRect = RectUtils.union(startRect, endRect);
				}
			} else {
				targetRect = startRect;
			}
			// The rectangle is converted from sprite coordinates to viewport coordinates before it
			// is padded and made absolute.
			targetRect = spriteToViewPort(targetRect);

			// 矩形の下端を 35dp 分広げる。
			Context context = CmUtils.getApplicationContext();
			Resources res = context.getResources();
			float density = res.getDisplayMetrics().density;
			// The bottom edge is padded by 35dp so the menu has room below the anchor. At a
			// density of 2.0, this adds 70 pixels.
			targetRect.bottom += 35 * density;

			Rect targetRect2 = new Rect();
			// roundOut rounds outward to whole pixels, so the integer rect always contains the
			// float rect. For example, 10.2–20.7 becomes 10–21.
			targetRect.roundOut(targetRect2);
			Rect rect = new Rect();
			getViewport().getGlobalVisibleRect(rect);
			// This shifts from viewport-local coordinates to the viewport's global visible
			// position, which ShowContextMenu is given.
			targetRect2.offset(rect.left, rect.top);

			MenuCloseEventListener menuCloseEventListener = new MenuCloseEventListener() {
				@Override
				public void onClose() {
					// Closing the menu without choosing an item also clears the flag.
					_visibleContextMenu = false;
				}
			};
			NtEditorWindowController.ShowContextMenu(menus, menuEventListener, menuCloseEventListener, targetRect2);
			// The flag follows whether the popup is actually visible after the show request, not
			// whether a show was attempted.
			_visibleContextMenu = NtEditorWindowController.isCurrentPopupVisible();
		}
	}

    /**
     * This dismisses menus only when this unit believes its context menu is showing. Note that
     * cancelAllMenus closes every menu, not only this one.
     */
    public void clearContextMenu() {
        if (_visibleContextMenu) {
            NtEditorWindowController.cancelAllMenus();
            _visibleContextMenu = false;
        }
    }

}
