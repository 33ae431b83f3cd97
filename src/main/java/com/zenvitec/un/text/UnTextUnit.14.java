package com.zenvitec.un.text;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.TextServicesManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtTextUnitDropShadowStateChangeEventContext;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.collabo.UnTextUnitDirectionData;
import com.zenvitec.un.text.hotspot.HotSpotLocation;
import com.zenvitec.un.text.hotspot.HotSpotLocationForSpellCheck;
import com.zenvitec.un.text.hotspot.HotSpotUtil;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextKind;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * テキストユニットコントローラー
 *
 */
public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate, ITUInputConnectionClient, ITextUndoManager, IUndoOrRedoEventHandler, LongPressListener, ViewportListener, UiDialog.OnGlobalShowDismissListener, NtMazecImsManager.ToggleListener, INsDirectionHandler, IStringWithStrokesArrayDelegate {

    private enum SpellCheckCmdId {
        NotReplace,
        Replace,
    }

    private static int s_textUnitOption = -1;

    public enum UnTextUnitOption {
        UnTextUnitOption_None(0),
        UnTextUnitOption_NoSetLocationUI(1),
        UnTextUnitOption_NoOutsideTapLocationUI(1 << 1),
        UnTextUnitOption_HideDropShadow(1 << 2);

        private int _value;

        private UnTextUnitOption(int value) {
            _value = value;
        }

        public int toIntValue() {
            return _value;
        }

        public static UnTextUnitOption fromIntValue(int value) {
            for (UnTextUnitOption option : UnTextUnitOption.values()) {
                if (option.toIntValue() == value) {
                    return option;
                }
            }
            return null;
        }
    }

    private EnumSet<Attributes.PropertyFlag> _inputStyleBarUpdateAttrFlag;
    private Runnable _updateInputStyleBarRunnable;
    /**
     * Applies the style-bar refresh queued in _inputStyleBarUpdateAttrFlag. The flags are taken
     * and cleared under _updateInputStyleBarLock, so one call consumes every flag queued since the
     * last run; a second call with nothing queued returns at once.
     */
    private void timerUpdateInputStyleBar() {
        EnumSet<Attributes.PropertyFlag> updateAttrFlag = null;
        synchronized (_updateInputStyleBarLock) {
            if (null == _inputStyleBarUpdateAttrFlag) {
                return;
            }
            updateAttrFlag = _inputStyleBarUpdateAttrFlag;
            // Clearing the pending runnable here lets the next attribute change schedule a fresh
            // refresh instead of assuming one is still queued.
            _updateInputStyleBarRunnable = null;
            _inputStyleBarUpdateAttrFlag = null;
        }

        INtEditor editor = getEditorDelegate();
        if (null != editor) {
            NtTextUnitInputStyleBar bar = editor.getTextUnitInputStyleBar();
            if (null != bar) {
                bar.clearModifiedFlag();
                TextRange selectedRange = getTextModel().getSelectedTextRange();
                boolean hasSelected = !selectedRange.isEmpty();
                bar.setSelectedStateTextKind(hasSelected ? getTextModel().textKindInRange(null) : EnumSet.noneOf(TextKind.class));

                // Starts empty and is filled by getAttributesInRange with the flags whose value is
                // the same across the whole selection. A flag left out means the selection is
                // mixed, and the bar then shows a neutral value.
                EnumSet<Attributes.PropertyFlag> attrMask = EnumSet.noneOf(Attributes.PropertyFlag.class);
                Attributes attr;
                if (hasSelected) {
                    attr = (Attributes)getTextModel().getAttributesInRange(selectedRange, attrMask);
                } else {
                    attr = (Attributes)getTextModel().getAttributeForInsertTextOrStroke(false);
                }
                StringAttributes strAttr = (StringAttributes)CmUtils.as(attr, StringAttributes.class);

                Float updateFontSize = null;
                boolean updateFontSizeIsDefault = false;
                Boolean updateFontBold = null;
                Boolean updateFontItalic = null;
                Boolean updateFontUnderLine = null;
                Boolean updateFontStrikeThrough = null;
                Integer updateTextColor = null;
                boolean updateTextColorIsDefault = false;
                Integer updateBackgroundColor = null;
                boolean updateUseBackgroundColor = false;

                if (updateAttrFlag.contains(Attributes.PropertyFlag.FontSize)) {
                    // Mixed sizes in the selection are shown as 0.0f. With no selection and no
                    // explicit size, the model default is shown and flagged as default.
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.FontSize)) {
                        updateFontSize = 0.0f;
                    } else if (null != attr && attr.isUseFontSize()) {
                        updateFontSize = attr.getFontSize();
                    } else {
                        updateFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
                        updateFontSizeIsDefault = true;
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.FontWeight)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.FontWeight)) {
                        updateFontBold = false;
                    } else {
                        if (null != attr) {
                            updateFontBold = attr.isBold();
                        } else {
                            updateFontBold = false;
                        }
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.Italic)) {
                    // Italic is read only from StringAttributes, so any other Attributes subtype,
                    // or a null attr, shows as not italic.
                    if (null == strAttr) {
                        updateFontItalic = false;
                    } else if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.Italic)) {
                        updateFontItalic = false;
                    } else {
                        updateFontItalic = strAttr.isItalic();
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.Underline)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.Underline)) {
                        updateFontUnderLine = false;
                    } else if (null != attr) {
                        updateFontUnderLine = attr.isUnderline();
                    } else {
                        updateFontUnderLine = false;
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.Strikeout)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.Strikeout)) {
                        updateFontStrikeThrough = false;
                    } else if (null != attr) {
                        updateFontStrikeThrough = attr.isStrikeout();
                    } else {
                        updateFontStrikeThrough = false;
                    }
                }

                if (updateAttrFlag.contains(Attributes.PropertyFlag.Color)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.Color)) {
                        // Fully transparent black (argb 0,0,0,0) marks a mixed text colour in the
                        // selection.
                        updateTextColor = Color.argb(0, 0, 0, 0);
                    } else if (null != attr && attr.isUseColor()) {
                        updateTextColor = attr.getColor().getUIColor();
                    } else {
                        updateTextColor = getTextModel().getDefaultStringAttributes().getColor().getUIColor();
                        updateTextColorIsDefault = true;
                    }
                }
                if (updateAttrFlag.contains(Attributes.PropertyFlag.BackgroundColor)) {
                    if (hasSelected && !attrMask.contains(Attributes.PropertyFlag.BackgroundColor)) {
                        // Mixed background colours are also shown as transparent black, but with
                        // the background still marked as used. The "none" case below uses
                        // transparent white with used = false, so the two stay distinguishable.
                        updateBackgroundColor = Color.argb(0, 0, 0, 0);
                        updateUseBackgroundColor = true;
                    } else if (null != attr && attr.isUseBackgroundColor()) {
                        updateBackgroundColor = attr.getBackgroundColor().getUIColor();
                        updateUseBackgroundColor = true;
                    } else {
                        updateBackgroundColor = Color.argb(0, 255, 255, 255);
                        updateUseBackgroundColor = false;
                    }
                }

                // Only the properties named in the queued flags are pushed to the bar; the others
                // keep whatever the bar already shows.
                if (null != updateFontSize) {
                    bar.setFontSize(updateFontSize, updateFontSizeIsDefault);
                }
                if (null != updateFontBold) {
                    bar.setFontBold(updateFontBold);
                }
                if (null != updateFontItalic) {
                    bar.setFontItalic(updateFontItalic);
                }
                if (null != updateFontUnderLine) {
                    bar.setFontUnderline(updateFontUnderLine);
                }
                if (null != updateFontStrikeThrough) {
                    bar.setFontStrikeThrough(updateFontStrikeThrough);
                }
                if (null != updateTextColor) {
                    bar.setTextColor(updateTextColor, updateTextColorIsDefault);
                }
                if (null != updateBackgroundColor) {
                    bar.setTextBackgroundColor(updateBackgroundColor, updateUseBackgroundColor);
                }
            }
        }
    }

    @Override
    public Attributes overrideAttributesByStyleBar(Attributes attr) {
        // Without an editor the attributes pass through unchanged. With one, the bar's current
        // settings override them.
        INtEditor editorActivity = (INtEditor)NtEditorWindowController.getInstance().getEditorDelegate();
        if (null != editorActivity) {
            return editorActivity.getTextUnitInputStyleBar().overrideAttributes(attr);
        } else {
            return attr;
        }
    }



    public Attributes GetAttributesInRange(TextRange range) {
        return (Attributes)getTextModel().getAttributesInRange(range);
    }

    public float GetDefaultFontSize() {
        return getTextModel().getDefaultStringAttributes().getFontSize();
    }



    // インプットスタイルバーの表示／非表示
    private void commandTextInputStyleBar() {
        NtTextUnitInputStyleBar.toggleShowSetting();
    }

    // -------------------------------------------------------------------------
    // テキストユニットの設定

    static public int getTextUnitOption() {
        // A negative value means the option has not been loaded yet. It is read lazily from user
        // defaults once and cached for the process.
        if (s_textUnitOption < 0) {
            s_textUnitOption = NtUserDefaults.getInstance().getIntValue("MMJTextUnitOption", UnTextUnitOption.UnTextUnitOption_None.toIntValue());
        }
        return s_textUnitOption;
    }

    static public void setTextUnitOption(int textUnitOption) {
        // Writes to user defaults only when the value really changes.
        if (s_textUnitOption != textUnitOption) {
            s_textUnitOption = textUnitOption;
            NtUserDefaults.getInstance().setValue("MMJTextUnitOption", s_textUnitOption);
        }
    }

    static public boolean isEnableFlagTextUnitOption(UnTextUnitOption textUnitOptionFlag) {
        int textUnitOption = getTextUnitOption();
        // The options are bit flags. UnTextUnitOption_None is 0, so testing it always returns
        // false.
        return (0 != (textUnitOptionFlag.toIntValue() & textUnitOption));
    }

    static public void setEnableFlagTextUnitOption(boolean enable, UnTextUnitOption textUnitOptionFlag) {
        int textUnitOption = getTextUnitOption();
        if (enable) {
            if (0 == (textUnitOptionFlag.toIntValue() & textUnitOption)) {
                textUnitOption |= textUnitOptionFlag.toIntValue();
            }
        } else {
            if (0 != (textUnitOptionFlag.toIntValue() & textUnitOption)) {
                textUnitOption &= ~textUnitOptionFlag.toIntValue();
            }
        }
        setTextUnitOption(textUnitOption);
    }

    //
    // ドロップシャドウ表示の設定
    //
    static public boolean getDispTextUnitDropShadow() {
        // The stored flag means "hide", so the display setting is its negation.
        return !isEnableFlagTextUnitOption(UnTextUnitOption.UnTextUnitOption_HideDropShadow);
    }

    //
    // ドロップシャドウ表示の設定
    //
    static public void setDispTextUnitDropShadow(boolean disp) {
        boolean newSetting = !disp;
        boolean oldSetting = isEnableFlagTextUnitOption(UnTextUnitOption.UnTextUnitOption_HideDropShadow);
        if (oldSetting != newSetting) {
            // After the flag is stored, the new hide setting is broadcast to the current page's
            // descendants so existing text units update their shadows right away.
            setEnableFlagTextUnitOption((newSetting ? true : false), UnTextUnitOption.UnTextUnitOption_HideDropShadow);

            NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if (null != editorViewController) {
                NtNoteController noteController = (NtNoteController)editorViewController.getMainSheet();
                if (null != noteController) {
                    NtTextUnitDropShadowStateChangeEventContext context = NtTextUnitDropShadowStateChangeEventContext.eventWithHideSetting(newSetting);
                    noteController.getCurrentPage().broadcastEventToDescendent(context, false);
                }
            }
        }
    }

    // スペルチェック
    static SpellCheckerSession _spellCheckerSession;
    static private boolean _checkSpelling;
    private static final SpellCheckerSession.SpellCheckerSessionListener _scslForSpellCheckAvailable;


    /** spell check が利用可能か問い合わせる
     *  端末によっては対応していない場合もあるので、調べてみないとわからない。 */
    static public boolean isSpellCheckAvailable() {
        boolean ret = false;
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck)) {
            // 該当端末で利用可能かは、使ってみないと分からない
            SpellCheckerSession scs = newSpellCheckerSession(_scslForSpellCheckAvailable);
            ret = (scs != null);
            if (ret) {
                scs.close();
            }
        }

        return ret;
    }

    /** spell check オブジェクトの生成
        対応していない場合は、nullを返すことがある */
    static public SpellCheckerSession newSpellCheckerSession(SpellCheckerSession.SpellCheckerSessionListener scsl) {
        // Only one session is kept in the static field; any previous one is closed before a new
        // one is made.
        if (_spellCheckerSession != null) {
            _spellCheckerSession.close();
        }
        _spellCheckerSession = null;

        // Spell checker sessions are requested only on API 16 and above. On lower versions the
        // method always returns null.
        if (16 <= android.os.Build.VERSION.SDK_INT) {
            TextServicesManager tsm = (TextServicesManager)CmUtils.getApplicationContext().getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);

            _spellCheckerSession = tsm.newSpellCheckerSession(
                                        null,
                                        null,
                                        scsl,
                                        true);

            // 取得できなければ英語で再試行する
            if (_spellCheckerSession == null) {
                // Falls back to an English session with the referToSpellCheckerLanguageSettings
                // flag off when the default-language request gives nothing.
                _spellCheckerSession = tsm.newSpellCheckerSession(
                                            null,
                                            Locale.ENGLISH,
                                            scsl,
                                            false);
            }
        }

        // With no session, checking while typing is forced off. Otherwise the saved preference is
        // reloaded, but only while the flag is currently off.
        if (_spellCheckerSession == null) {
            if (_checkSpelling) {
                _checkSpelling = false;
            }
        } else if (!_checkSpelling) {
            // 保存設定を読み出す
            _checkSpelling = NtUserDefaults.getInstance().getBoolValue("MMJTextUnitAutoSpellCheck", false);
        }

        return _spellCheckerSession;
    }

    static public boolean isCheckSpellingWhenTyping() {
        return _checkSpelling;
    }

    static public void setCheckSpellingWhenTyping(boolean checkSpelling) {
        // When the TextSpellCheck feature is unavailable the call is ignored, and neither the flag
        // nor the preference changes.
        if (NtFeatureManager.getInstance().isAvailable(NtFeature.TextSpellCheck)) {
            if (_checkSpelling != checkSpelling) {
                _checkSpelling = checkSpelling;

                NtUserDefaults userDefaults = NtUserDefaults.getInstance();
                userDefaults.setValue("MMJTextUnitAutoSpellCheck", _checkSpelling);
            }

        }
    }

    @Override
    public void checkSpellingAt(TextPosition positionEdited, final IAction1<List<HotSpotLocation>> onCompletedAction) {
        // スペルチェック実行
        HotSpotUtil.spellCheck(getTextModel().getStringWsArrayObject(), positionEdited, new IAction1<List<HotSpotLocation>>() {

            @Override
            public void perform(List<HotSpotLocation> spellCheckErrors) {
                // 編集位置近辺のハイライトに絞り込み
                for (HotSpotLocation hotspotLocation : spellCheckErrors) {
                    TextRange range = hotspotLocation.range;
                    range.setEnd(getTextModel().positionFromPosition(range.getEnd(), 1));
                }
                int count = spellCheckErrors.size();
                // Goes backwards so that removing by index does not shift the entries still to be
                // visited.
                for (int ix = count - 1; ix >= 0; --ix) {
                    HotSpotLocation hotspotLocation = spellCheckErrors.get(ix);
                    if (!hotspotLocation.range.contains(positionEdited)) {
                        spellCheckErrors.remove(ix);
                    }
                }

                // ハイライト表示
                count = spellCheckErrors.size();
                List<TextRange> ranges = new ArrayList<TextRange>(count);
                for (HotSpotLocation hotspotLocation : spellCheckErrors) {
                    ranges.add(hotspotLocation.range);
                }
                // Only errors that cover the edited position are marked. Marks already present
                // elsewhere are left as they are.
                putSpellErrorMarkToTextAttributes(ranges);

                if (onCompletedAction != null) {
                    onCompletedAction.perform(spellCheckErrors);
                }
            }

        });
    }

    private void putSpellErrorMarkToTextAttributes(List<TextRange> rangeArray) {
        MutableStringAttributes attributes = new MutableStringAttributes();
        attributes.setSpellErrorMark(true);
        for (TextRange range : rangeArray) {
            getTextModel().putTextAttributesCore(attributes,
                                                 EnumSet.of(Attributes.PropertyFlag.SpellErrorMark),
                                                 null,
                                                 null,
                                                 EnumSet.noneOf(StrokeStyleOverwriteFlag.class),
                                                 range);
        }
    }

    @Override
    public void removeSpellErrorLocations(TextPosition pos) {
        TextModel textModel = getTextModel();
        StringWithStrokesArray swsArray = textModel.getStringWsArrayObject();
        StringAttributes attr = CmUtils.as(swsArray.attributesAt(pos), StringAttributes.class);
        // If the character at pos carries no mark, the one just before it is tried as well, which
        // covers a caret sitting right after a marked word.
        if (attr == null || !attr.isSpellErrorMark()) {
            pos = textModel.positionFromPosition(pos, -1);
            attr = CmUtils.as(swsArray.attributesAt(pos), StringAttributes.class);
        }
        if (attr != null && attr.isSpellErrorMark()) {
            TextRange spellErrorRange = swsArray.rangeForSameAttributes(attr, EnumSet.of(Attributes.PropertyFlag.SpellErrorMark), pos);
            if (spellErrorRange != null) {
                MutableStringAttributes newAttr = new MutableStringAttributes();
                newAttr.setSpellErrorMark(false);
                // The range for the shared mark is widened by one at the end, as in
                // checkSpellingAt, before the mark is cleared.
                TextPosition endPos = textModel.positionFromPosition(spellErrorRange.getEnd(), 1);
                TextRange rangeToClear = new TextRange(spellErrorRange.getStart(), endPos);
                textModel.putTextAttributesCore(newAttr,
                                                EnumSet.of(Attributes.PropertyFlag.SpellErrorMark),
                                                null,
                                                null,
                                                EnumSet.noneOf(StrokeStyleOverwriteFlag.class),
                                                rangeToClear);
            }
        }
    }

    private boolean _visibleContextMenu = false;

    private void appearContextMenuForSpellCheck(final HotSpotLocationForSpellCheck hotspotLoc) {

        ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
        // A null location or an empty suggestion list gives a single "no suggestion" item, which
        // does nothing when chosen.
        if (hotspotLoc == null || hotspotLoc.suggestions == null || hotspotLoc.suggestions.size() == 0) {
            menus.add(new UiMenuItem(SpellCheckCmdId.NotReplace, null, R.string.TEXT_SPELLCHECK_MSG_NO_SUGGESTION));
        } else {
            for (String suggestStr : hotspotLoc.suggestions) {
                menus.add(new UiMenuItem(SpellCheckCmdId.Replace, suggestStr, suggestStr));
            }
        }

        MenuEventListener menuEventListener = new MenuEventListener() {
            @Override
            public void onSelect(View view, Object index, Object options) {
                // Selecting any item closes the menu; only Replace items change the text.
                _visibleContextMenu = false;
                switch ((SpellCheckCmdId)index) {
                case Replace:
                    replaceSpellCheckError(hotspotLoc, (String)options);
                    break;
                }
            }
        };

        appearContextMenuInPosition(menus, menuEventListener);
    }

    private void replaceSpellCheckError(HotSpotLocationForSpellCheck hotspotLoc, String suggestStr) {
        TextModel textModel = getTextModel();
        TextPosition endPos = textModel.positionFromPosition(hotspotLoc.range.getEnd(), 1);
        TextRange replaceRange = new TextRange(hotspotLoc.range.getStart(), endPos);
        // Replacement is done by selecting the error range and inserting over it, so it goes
        // through the normal insert path.
        textModel.setSelectedTextRange(replaceRange);
        textModel.insertText(suggestStr);
    }

    private Object _updateInputStyleBarLock = new Object();

    // -----------------------------------------------------
    // NsDirectionHandlerIF

    private boolean _registerCollabo = false;

    private Timer _timerForSendToCollabo = null;
    private boolean _collaboModified = false;

    /**
     * テキストユニットデータの送信。
     * 入力確定した内容を送信する。
     *
     */
    public void sendTextUnitData() {
        stopSendToCollaboTimer();
        sendTextDataDirection(true);
    }

    /**
     * テキストユニット編集中データの送信。
     * 編集中の内容を送信する。
     *
     */
    public void sendTextUnitEdittingData() {
        // Any pending delayed send is cancelled first, so only the latest edit is sent after 500
        // ms.
        stopSendToCollaboTimer();
        if (enableSendTextUnitEdittingData()) {
            _timerForSendToCollabo = new Timer();
            _timerForSendToCollabo.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerSendToCollabo();
                }
            }, 500);
        }
    }

    private void stopSendToCollaboTimer() {
        if (null != _timerForSendToCollabo) {
            _timerForSendToCollabo.cancel();
            _timerForSendToCollabo = null;
        }
    }

    private void onTimerSendToCollabo() {
        stopSendToCollaboTimer();
        sendTextDataDirection(false);
    }

    private boolean enableSendTextUnitEdittingData() {
        // Always false, so sendTextUnitEdittingData never starts the timer and only cancels it.
        return false; // 入力確定以外の状態では送信しない
    }



    // 入力確定後、変更があれば送信する
    private void sendTextDataDirection(boolean endEdit) {
        // Sends only when the edit is committed, no IME composition is open, and something has
        // changed since the last send. The modified flag is cleared only after a send actually
        // happens.
        if ( endEdit && !isInComposition() &&  _collaboModified) {

            NsDirectionManager directionManager = getSendDirectionManager();
            if (null != directionManager) {
                UnTextUnitDirectionData directionData = (UnTextUnitDirectionData)UnTextUnitDirectionData.newDirectionDataWithTextModel(getTextModel());

                // endEdit is always true here, so the direction is sent as not disposable.
                sendTextUnitDirectionData(directionData, directionManager, (!endEdit), true);
                _collaboModified = false;
            }
        }
    }

    /**
     * テキストユニットのディレクションを送信する
     */
    private void sendTextUnitDirectionData(UnTextUnitDirectionData directionData, NsDirectionManager directionManager, boolean disposable, boolean sendBack) {
        directionManager.sendDirection(directionData.getDirection(), getDirectionHandlerID(), disposable, sendBack);
		// TextModel対象のDirectionなら切り離し、それ以外は破棄する
		if (UnTextUnitDirectionData.isTargetTextModelDirection(directionData.getDirection())) {
			directionData.detachDirection();
		} else {
			directionData.destroy();
		}
    }

    private void registerCollaboHandler() {
        // The _registerCollabo guard stops the handler from being registered twice. The flag is
        // set only when a direction manager exists.
        if (! _registerCollabo && isDirectable()) {
            NsDirectionManager directionManager = getAppFrame().getDirectionManager();
            if (null != directionManager) {
                directionManager.registerHandler(this);
                _registerCollabo = true;
            }
        }
    }

    private void unregisterCollaboHandler() {
        // Unregisters only what was registered. If the unit is no longer directable, the flag
        // stays set.
        if (_registerCollabo && isDirectable()) {
            NsDirectionManager directionManager = getAppFrame().getDirectionManager();
            if (null != directionManager) {
                directionManager.unregisterHandler(this);
                _registerCollabo = false;
            }
        }
    }

    private NsDirectionManager getSendDirectionManager() {
        // Returns null when the unit is not directable or has no model, and callers then send
        // nothing.
        return (isDirectable() && null != getModel()) ? getAppFrame().getDirectionManager() : null;
    }

    @Override
    public String getDirectionHandlerID() {
        // The unit id is used as the handler id, so directions are routed per text unit.
        return getUnitId();
    }
}
