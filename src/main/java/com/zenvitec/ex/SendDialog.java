/*
 * Runs a dialog where the user chooses an output format and a page range for a note, plus whether
 * voice recordings go with it, and hands the choices back to its caller. The constructor reads
 * page count, cover settings and current page from the editor singleton and derives the page
 * bounds. onCreateDialog binds the views and hides options the command or document cannot use, and
 * onStart restores the last format from NtUserDefaults. Format and page radio listeners keep the
 * two groups in step through adjustsPageCheckedState. After the exec button fires onDone, the
 * caller reads the result through getSelectedType, getSelectedPage, getPageRange and
 * isIncludeVoiceFile.
 */
package com.zenvitec.ex;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.util.ArrayList;

public class SendDialog extends UiDialog
{
    // @enum Type
    public enum Type
    {
        /**
         * The int values are what execBtnClicked stores under "MMJNtSendType" and what onStart
         * reads back through valueOf(int), so changing a number breaks the saved choice.
         */
        Jpeg(0),	// JPEG画像
        Pdf(1), 	// PDF
        NoteAnytime(2),		// NoteAnytime
        Godc(3), 		// Godc
        Text(4),	// Text
        TextFile(5),		// TextFile
        ;

        private int	value = 0;
        //------------------------------------------------------------------------------
        private Type(int value)
        {
            this.value = value;
        }
        //------------------------------------------------------------------------------
        public int getIntValue()
        {
            return value;
        }
        //------------------------------------------------------------------------------
        public static Type valueOf(int value)
        {
            // Linear search over every constant, overloading the generated valueOf(String); for
            // example valueOf(1) returns Pdf.
            Type[] types = Type.values();
            for(Type type : types) {
                if(type.getIntValue() == value) {

                    return type;
                }
            }
            // Returns null when no constant carries the value.
            return null;
        }
        //------------------------------------------------------------------------------
    }

    // @enum Page
    public enum Page
    {
        /**
         * getPageRange gives a range for All, Current and Selected, and null for SelectedArea.
         */
        All,	// 全体
        Current,	// 現在のページ
        Selected,	// ページ選択
        SelectedArea,	// 選択エリア
    }

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created; when false the
     * Text and TextFile format buttons are hidden.
     */
    public boolean textEnabled;

    /**
     * Decides the dialog's mode: the album command hides the format group, and the application
     * command is the only one that computes page bounds and restores a saved format.
     */
    private PopupCommand _command = null;
    /**
     * Last format picked in the type group; onStart keeps it across restarts and only loads the
     * saved default while it is null.
     */
    private Type _type = null;
    private boolean _canCreatePDF;
    private boolean _canPrint;
    /**
     * Page bounds below stay 0 unless the constructor takes the application branch with PDF
     * creation and printing both available.
     */
    private int _pageCount;
    private boolean _hasFrontCover;
    private boolean _noFrontCoverOnPrinting;
    private int _currentPageNum;
    private int _minPageNum;		// 0 or 1
    private int _maxPageNum;        // (_pageCount - 1) or _pageCount
    private int _fromPageNum;       // _minPageNum
    private int _toPageNum;         // _maxPageNum

    private UiRadioGroup _typeRadioGroup;
    private UiRadioGroup _pageRadioGroup;
    private View _pageGroup;
    private View _pageNumRangeGroup;
    private View _pageSelectedAreaBtn;
    private UiRadioButton _pageAllBtn;
    private UiRadioButton _pageCurrentBtn;
    private UiRadioButton _pageNumRangeBtn;

    private CustomMenuView _menu;

    private View _mediaGroup;
    private View _includeVoiceFilesGroup;
    private UiSwitch _includeVoiceFilesSwitch;
    private View _shareVoiceFilesGroup;
    private UiTextView _shareVoiceFilesText;
    private UiSwitch _shareVoiceFilesSwitch;
    /**
     * Together with the NoteAnytime format, gates whether the voice options group is shown.
     */
    private boolean _hasTicket;

    //------------------------------------------------------------------------------
    // 再生成フラグ
    boolean		mReConstructed = false;

    /**
     * Sets mReConstructed, so onCreateDialog skips all view binding and every view field stays
     * null.
     */
    public SendDialog()
    {
        mReConstructed = true;
    }

    /**
     * Snapshots document state when the dialog is constructed; later edits to the note do not
     * change these bounds.
     */
    public SendDialog(PopupCommand command)
    {
        _command = command;

        final NtEditorWindowController editor = NtEditorWindowController.getInstance();
        _canCreatePDF = editor.getDocument().canCreatePdf();
        _canPrint = NtPrintPDF.canPrint();

        // Only this command, with both PDF creation and printing available, fills the page fields.
        if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == _command) {
            if (_canCreatePDF && _canPrint) { // Application
                final NtNoteController noteController = editor.getMainSheet();
                _pageCount = noteController.getNumberOfPages();
                final NtDocumentSettings docSettings = (NtDocumentSettings) (editor.getDocument().getDocumentSettingsForType("MMJNtDocumentSettings"));
                _hasFrontCover = docSettings.hasFrontCover();
                _noFrontCoverOnPrinting = docSettings.getNoFrontCoverOnPrinting();
                _currentPageNum = noteController.getCurrentPageIndex();
                // With a front cover the cover is page 0 and indexes are used as they are, e.g. 10
                // pages with the cover excluded from printing gives a range of 1..9, and 0..9 when
                // it is included.
                if (_hasFrontCover) {
                    if (_noFrontCoverOnPrinting) {
                        _minPageNum = 1;
                    } else {
                        _minPageNum = 0;
                    }
                    _maxPageNum = _pageCount - 1;
                } else {
                    // Without a cover, pages are shown 1-based: 10 pages gives 1..10, and a
                    // current index of 3 becomes page 4.
                    _currentPageNum++;
                    _minPageNum = 1;
                    _maxPageNum = _pageCount;
                }
                // The custom range starts as the whole allowed range.
                _fromPageNum = _minPageNum;
                _toPageNum = _maxPageNum;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // These fields must be set before super.onCreateDialog, which builds the dialog from them.
        mViewId = R.layout.dialog_senddialog;
        mTitleId = getTitleId();
        mDone = false;

        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // The whole binding block is skipped for a dialog built with the no-argument constructor.
        if (!mReConstructed) {
            final NtUserDefaults userDefaults = NtUserDefaults.getInstance();

            _typeRadioGroup = (UiRadioGroup)dlg.findViewById(R.id.radioGroupType);

            _pageGroup = dlg.findViewById(R.id.groupPage);
            _pageRadioGroup = (UiRadioGroup)dlg.findViewById(R.id.radioGroupPage);
            _pageSelectedAreaBtn = dlg.findViewById(R.id.pageSelectedAreaBtn);
            _pageAllBtn = (UiRadioButton)dlg.findViewById(R.id.pageAllBtn);
            _pageCurrentBtn = (UiRadioButton)dlg.findViewById(R.id.pageCurrentBtn);
            _pageNumRangeBtn = (UiRadioButton)dlg.findViewById(R.id.pageNumRangeBtn);
            _pageNumRangeGroup = dlg.findViewById(R.id.groupPageNumRange);
            _mediaGroup = dlg.findViewById(R.id.groupMedia);
            _includeVoiceFilesGroup = dlg.findViewById(R.id.groupIncludeVoiceFile);
            _includeVoiceFilesSwitch = (UiSwitch)dlg.findViewById(R.id.switchIncludeVoiceFile);
            _shareVoiceFilesGroup = dlg.findViewById(R.id.groupShareVoiceFile);
            _shareVoiceFilesText = (UiTextView)dlg.findViewById(R.id.textShareVoiceFile);
            _shareVoiceFilesSwitch = (UiSwitch)dlg.findViewById(R.id.switchShareVoiceFile);

            _typeRadioGroup.setOnCheckedChangeListener(_onTypeGroupCheckChanged);

            _pageRadioGroup.setOnCheckedChangeListener(_onPageGroupCheckChanged);

            _includeVoiceFilesSwitch.setOnCheckedChangeListener(_onIncludeVoiceFilesSwitchChanged);

            final NtEditorWindowController editor = NtEditorWindowController.getInstance();

            // Album mode offers no format choice and no page-number range.
            if (PopupCommand.SEND_TARGET_SERVICE_ALBUM == _command) {
                dlg.findViewById(R.id.groupType).setVisibility(View.GONE);
                _pageNumRangeBtn.setVisibility(View.GONE);
                _pageCurrentBtn.setRadioButtonType(15);
            } else {
                final boolean canCreatePDF = editor.getDocument().canCreatePdf();
                // The range pickers and their popup menu are only wired when PDF is possible and
                // the bounds are non-empty; otherwise the PDF button is hidden and the range
                // buttons get no listeners.
                if (NtPrintPDF.canPrint() && canCreatePDF && (_maxPageNum >= _minPageNum)) {
                    final Button pageNumRangeFromBtn = (Button)dlg.findViewById(R.id.fromPageNumBtn);
                    final Button pageNumRangeToBtn = (Button)dlg.findViewById(R.id.toPageNumBtn);
                    pageNumRangeFromBtn.setText(String.valueOf(_fromPageNum));
                    pageNumRangeToBtn.setText(String.valueOf(_toPageNum));

                    pageNumRangeFromBtn.setOnClickListener(_onPageNumRangeFromBtnClicked);
                    pageNumRangeToBtn.setOnClickListener(_onPageNumRangeToBtnClicked);

                    // _menu exists only on this branch; showActionMenu is reached only from the
                    // range buttons wired just above.
                    _menu = new CustomMenuView(getActivity());

                    // The menu view is added next to the dialog's content in the same parent, so
                    // the popup can be drawn over the controls.
                    View content = dlg.findViewById(R.id.control_dialog);
                    ViewGroup parent = (ViewGroup)content.getParent();

                    parent.addView(_menu);
                } else {
                    dlg.findViewById(R.id.typePdfBtn).setVisibility(View.GONE);

                    final UiRadioButton jpegBtn = (UiRadioButton)dlg.findViewById(R.id.typeJpegBtn);
                    jpegBtn.setRadioButtonType(13);
                }
                // textEnabled must already be set at this point, because nothing shows these
                // buttons again later.
                if (! textEnabled) {
                    dlg.findViewById(R.id.typeTextBtn).setVisibility(View.GONE);
                    dlg.findViewById(R.id.typeTextFileBtn).setVisibility(View.GONE);
                }
            }

            boolean canRasterizeSelection = false;

            // The selected-area option is available only in album mode, and only when the current
            // root unit is a DrUnUnitController that can rasterize its selection.
            if (PopupCommand.SEND_TARGET_SERVICE_ALBUM == _command) {
                final NtNoteController noteController = editor.getMainSheet();
                if (null != noteController) {
                    final DrUnUnitController currentRootNewDrawUnit = CmUtils.as(noteController.getCurrentRootUnitController(), DrUnUnitController.class);
                    if (null != currentRootNewDrawUnit) {
                        canRasterizeSelection = currentRootNewDrawUnit.canRasterizeSelection();
                    }
                }
            }

            // When the selected-area button is hidden, the All button takes a different style
            // code.
            if (!canRasterizeSelection) {
                _pageSelectedAreaBtn.setVisibility(View.GONE);
                _pageAllBtn.setRadioButtonType(13);
            }

            final VcRecordingsManager recMgr = editor.getDocument().getRecordingsManager();
            // A missing recordings manager counts as having no ticket.
            _hasTicket = (recMgr != null) ? recMgr.hasTicket() : false;
            // Starts hidden; the type listener shows it only for NoteAnytime with a ticket.
            _mediaGroup.setVisibility(View.GONE);
            // Saved defaults: include voice files is on and share recordings is off when nothing
            // has been stored.
            _includeVoiceFilesSwitch.setChecked(userDefaults.getBoolValue("MMJNtSendVoice", true));
            _shareVoiceFilesSwitch.setChecked(userDefaults.getBoolValue("MMJNtSendRecordings", false));
            // The share option depends on including voice files; the switch listener applies the
            // same rule after the user toggles it.
            if (!_includeVoiceFilesSwitch.isChecked()) {
                _shareVoiceFilesText.setEnabled(false);
                _shareVoiceFilesSwitch.setEnabled(false);
            }
            if (!CabinetUserUtils.isUseSync()) {
                // 同期を使わない場合は、共有ﾎﾞｲｽの項目、説明文表示を非表示
                hideShareVoiceFilesGroup();
            }

            final Resources res = getResources();
            final UiButton execBtn = (UiButton)dlg.findViewById(R.id.execBtn);
            execBtn.setMainTitle(res.getString(getExecBtnTitleId()));

            execBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    execBtnClicked();
                }
            });

            // Runs last so restored state overrides the defaults set above.
            restoreInstanceStateIfAvailable(dlg);
        }

        return dlg;
    }

    // 共有ﾎﾞｲｽの項目、説明文を非表示にする
    private void hideShareVoiceFilesGroup()
    {
        // Hides both the share row and its switch; isIncludeVoiceFile checks the switch's
        // visibility, so it can no longer report SHARED.
        _shareVoiceFilesGroup.setVisibility(View.GONE);
        _shareVoiceFilesSwitch.setVisibility(View.GONE);

        // The include group is now the only item left, so it gets the standalone background and
        // the padding from the shared group dimensions.
        _includeVoiceFilesGroup.setBackgroundResource(R.drawable.group_background_up);

        final Resources res = getResources();
        final int paddingLeft = res.getDimensionPixelSize(R.dimen.groupPaddingLeft);
        final int paddingRight = res.getDimensionPixelSize(R.dimen.groupPaddingRight);
        final int paddingTop = res.getDimensionPixelSize(R.dimen.groupPaddingTop);
        final int paddingBottom = res.getDimensionPixelSize(R.dimen.groupPaddingBottom);
        _includeVoiceFilesGroup.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void onStart()
    {
        // Format selection runs before super.onStart, while the dialog from onCreateDialog already
        // exists, because setSelectedType looks its buttons up through getDialog().
        if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == _command) {
            if (_type == null) {
                final NtUserDefaults userDefaults = NtUserDefaults.getInstance();
                // With nothing stored, this falls back to Pdf's value 1.
                _type = Type.valueOf(userDefaults.getIntValue("MMJNtSendType", Type.Pdf.getIntValue()));
            }
            setSelectedType(_type);
        } else if (!mReConstructed) {
            // Other modes have no format to restore, so only the page selection is settled,
            // preferring All.
            adjustsPageCheckedState(R.id.pageAllBtn);
        }

        super.onStart();
    }

    private RadioGroup.OnCheckedChangeListener _onTypeGroupCheckChanged = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // Each case records the format and then sets which page options are enabled.
            switch (checkedId) {
                case R.id.typePdfBtn:
                    _type = Type.Pdf;
                    onTypePdfBtnCheckChanged();
                    break;
                case R.id.typeJpegBtn:
                    _type = Type.Jpeg;
                    onTypeJpegBtnCheckChanged();
                    break;
                case R.id.typeTextBtn:
                    _type = Type.Text;
                    onTypeTextBtnCheckChanged();
                    break;
                case R.id.typeTextFileBtn:
                    _type = Type.TextFile;
                    onTypeTextFileBtnCheckChanged();
                    break;
                case R.id.typeNoteAnytimeBtn:
                    _type = Type.NoteAnytime;
                    onTypeNoteAnytimeBtnCheckChanged();
                    break;
            }
            // Text formats have no pages, so the whole page group is hidden for them.
            _pageGroup.setVisibility((R.id.typeTextBtn == checkedId) || (R.id.typeTextFileBtn == checkedId) ? View.GONE : View.VISIBLE);
            // The voice group appears only for NoteAnytime when the document has a ticket;
            // execBtnClicked and isIncludeVoiceFile both depend on this visibility.
            _mediaGroup.setVisibility((R.id.typeNoteAnytimeBtn == checkedId) && _hasTicket ? View.VISIBLE : View.GONE);
        }
    };

    private void onTypePdfBtnCheckChanged()
    {
        // Current is enabled only when the current page lies inside the range; with a cover
        // excluded from printing (min 1) and the cover open (index 0), it is disabled.
        _pageAllBtn.setEnabled(true);
        _pageCurrentBtn.setEnabled(_currentPageNum >= _minPageNum);
        _pageNumRangeBtn.setEnabled(true);
        adjustsPageCheckedState(R.id.pageAllBtn);
    }

    private void onTypeJpegBtnCheckChanged()
    {
        // JPEG exports only the current page.
        _pageAllBtn.setEnabled(false);
        _pageCurrentBtn.setEnabled(true);
        _pageNumRangeBtn.setEnabled(false);
        adjustsPageCheckedState(R.id.pageCurrentBtn);
    }

    private void onTypeTextBtnCheckChanged()
    {
        // Clearing the check leaves getSelectedPage returning null for text formats.
        _pageAllBtn.setEnabled(false);
        _pageCurrentBtn.setEnabled(false);
        _pageNumRangeBtn.setEnabled(false);
        _pageRadioGroup.clearCheck();
    }

    private void onTypeTextFileBtnCheckChanged()
    {
        _pageAllBtn.setEnabled(false);
        _pageCurrentBtn.setEnabled(false);
        _pageNumRangeBtn.setEnabled(false);
        _pageRadioGroup.clearCheck();
    }

    private void onTypeNoteAnytimeBtnCheckChanged()
    {
        // NoteAnytime sends the whole document only.
        _pageAllBtn.setEnabled(true);
        _pageCurrentBtn.setEnabled(false);
        _pageNumRangeBtn.setEnabled(false);
        adjustsPageCheckedState(R.id.pageAllBtn);
    }

    private RadioGroup.OnCheckedChangeListener _onPageGroupCheckChanged = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // The from/to pickers are shown only while the custom range is checked.
            if (R.id.pageNumRangeBtn == checkedId) {
                _pageNumRangeGroup.setVisibility(View.VISIBLE);
            } else {
                _pageNumRangeGroup.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener _onPageNumRangeFromBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View clickedView)
        {
            final ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
            UiMenuItem menu;
            int visibleItemIndex = -1;
            // Lists pages from _toPageNum down to _minPageNum, so the start page can never be set
            // past the end page.
            for (int pageNum = _toPageNum; pageNum >= _minPageNum; pageNum--) {
                menu = new UiMenuItem(null, pageNum, String.valueOf(pageNum));
                if (pageNum == _fromPageNum) {
                    menu.set_NormalIcon_resid(R.drawable.design1_check_34);
                    menu.set_PushIcon_resid(R.drawable.design1_check_34);
                    // Index of the checked entry in the descending list, e.g. to=5 and from=2
                    // gives entries 5,4,3,2,1 and index 3; it stays -1 if from is not in the list.
                    visibleItemIndex = _toPageNum - pageNum;
                }
                menuItems.add(menu);
            }
            showActionMenu(menuItems, new MenuEventListener() {
                            @Override
                            public void onSelect(View view, Object command, Object options)
                            {
                                // The selected entry's options value is taken as the page number
                                // and also shown as the button's label.
                                _fromPageNum = (Integer)options;
                                ((Button)clickedView).setText(String.valueOf(_fromPageNum));
                            }
                        },
                        clickedView, visibleItemIndex);
        }
    };

    private View.OnClickListener _onPageNumRangeToBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View clickedView)
        {
            final ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
            UiMenuItem menu;
            int visibleItemIndex = -1;
            // Lists pages from _maxPageNum down to _fromPageNum, so the end page can never fall
            // before the start page.
            for (int pageNum = _maxPageNum; pageNum >= _fromPageNum; pageNum--) {
                menu = new UiMenuItem(null, pageNum, String.valueOf(pageNum));
                if (pageNum == _toPageNum) {
                    menu.set_NormalIcon_resid(R.drawable.design1_check_34);
                    menu.set_PushIcon_resid(R.drawable.design1_check_34);
                    // For example max=9 and to=7 gives index 2 in the list 9..from.
                    visibleItemIndex = _maxPageNum - pageNum;
                }
                menuItems.add(menu);
            }

            showActionMenu(menuItems, new MenuEventListener() {
                        @Override
                        public void onSelect(View view, Object command, Object options)
                        {
                            _toPageNum = (Integer)options;
                            ((Button)clickedView).setText(String.valueOf(_toPageNum));
                        }
                    },
                    clickedView, visibleItemIndex);
        }
    };

    private CompoundButton.OnCheckedChangeListener _onIncludeVoiceFilesSwitchChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Applies the same dependency that onCreateDialog set up from the saved defaults.
            _shareVoiceFilesText.setEnabled(isChecked);
            _shareVoiceFilesSwitch.setEnabled(isChecked);
        }
    };

    private void adjustsPageCheckedState(int enableBtnId)
    {
        // A negative id is treated as no checked page button.
        final int id = _pageRadioGroup.getCurrentButton();
        final UiRadioButton checkedButton = (id >= 0) ? (UiRadioButton)getDialog().findViewById(id) : null;
        // Keeps the current choice while it is still enabled; otherwise it prefers a visible,
        // enabled selected-area button and then the fallback id given by the caller.
        if ((null == checkedButton) || !checkedButton.isEnabled()) {
            if ((_pageSelectedAreaBtn.getVisibility() == View.VISIBLE) && _pageSelectedAreaBtn.isEnabled()) {
                _pageRadioGroup.setCurrentButton(R.id.pageSelectedAreaBtn);
            } else {
                _pageRadioGroup.setCurrentButton(enableBtnId);
            }
        } else {
            _pageRadioGroup.setCurrentButton(id);
        }
    }

    private void showActionMenu(ArrayList<UiMenuItem> menus, MenuEventListener listener, View view, int visibleItemIndex) {
        // The anchor starts as the view's own bounds and is passed through CmUtils.transformRect
        // before the menu uses it.
        Rect anchor = new Rect(0, 0, view.getWidth(), view.getHeight());
        anchor = CmUtils.transformRect(anchor, view, null);

        // Rect.inset with a negative value grows the rectangle, here by 2dp on each side.
        int inset = (int)CmUtils.dipToPx(-2.0F);
        anchor.inset(inset, inset);

        _menu.ShowActionMenu(menus, listener, anchor, CustomMenuView.MenuDirection.MENU_DOWN, 3, visibleItemIndex);
    }

    private void execBtnClicked()
    {
        final NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        // Saves the format so the next onStart can restore it.
        userDefaults.setValue("MMJNtSendType", getSelectedType().getIntValue());
        // Voice choices are saved only when the user could see them.
        if (_mediaGroup.getVisibility() == View.VISIBLE) {
            userDefaults.setValue("MMJNtSendVoice", _includeVoiceFilesSwitch.isChecked());
            userDefaults.setValue("MMJNtSendRecordings", _shareVoiceFilesSwitch.isChecked());
        }

        // Completion goes through onDone; the caller reads the result through the public getters.
        onDone(null);
    }

    /**
     * ダイアログタイトル取得
     * @return タイトル
     */
    private int getTitleId()
    {
        // Any command other than the album one uses the application title, and so does a null
        // command.
        int titleId = R.string.SendWindow_Application;

        if (_command != null) {
            switch(_command) {
                case SEND_TARGET_SERVICE_ALBUM:
                    titleId = R.string.Save_To_Album;
                    break;
                default:
                    break;
            }
        }

        return titleId;
    }

    /**
     * ダイアログ実行ボタンのタイトル取得
     * @return 実行ボタンタイトル
     */
    private int getExecBtnTitleId()
    {
        int titleId;

        // The album command uses the save label; every other command uses the send label.
        switch(_command) {
            case SEND_TARGET_SERVICE_ALBUM:
                titleId = R.string.SEND_BUTTON_SAVE;
                break;
            default:
                titleId = R.string.Menu_Send;
        }

        return titleId;
    }

    public Type getSelectedType()
    {
        Type selectedType = null;

        // Album mode has no format group and always yields JPEG.
        if(_command == PopupCommand.SEND_TARGET_SERVICE_ALBUM) {
            selectedType = Type.Jpeg;
        } else {
            // Returns null if no format button is checked.
            switch(_typeRadioGroup.getCurrentButton()) {
                case R.id.typePdfBtn:
                    selectedType = Type.Pdf;
                    break;
                case R.id.typeJpegBtn:
                    selectedType = Type.Jpeg;
                    break;
                case R.id.typeTextBtn:
                    selectedType = Type.Text;
                    break;
                case R.id.typeTextFileBtn:
                    selectedType = Type.TextFile;
                    break;
                case R.id.typeNoteAnytimeBtn:
                    selectedType = Type.NoteAnytime;
                    break;
            }
        }

        return selectedType;
    }

    private void setSelectedType(Type type)
    {
        int targetId;

        // For a type without a case here, nothing is selected and the method returns early.
        switch(type) {
            case Pdf:
                targetId = R.id.typePdfBtn;
                break;
            case Jpeg:
                targetId = R.id.typeJpegBtn;
                break;
            case Text:
                targetId = R.id.typeTextBtn;
                break;
            case TextFile:
                targetId =  R.id.typeTextFileBtn;
                break;
            case NoteAnytime:
                targetId =  R.id.typeNoteAnytimeBtn;
                break;
            default:
                return;
        }

        View target = getDialog().findViewById(targetId);
        // A hidden target, such as PDF when it cannot be created, falls back to the JPEG button.
        if (target.getVisibility() != View.VISIBLE) {
            targetId = R.id.typeJpegBtn;
        }
        _typeRadioGroup.setCurrentButton(targetId);
    }

    public Page getSelectedPage()
    {
        Page selectedPage = null;

        // Returns null when the page group has no checked button, as after a text format clears
        // it.
        switch(_pageRadioGroup.getCurrentButton()) {
            case R.id.pageSelectedAreaBtn:
                selectedPage = Page.SelectedArea;
                break;
            case R.id.pageAllBtn:
                selectedPage = Page.All;
                break;
            case R.id.pageCurrentBtn:
                selectedPage = Page.Current;
                break;
            case R.id.pageNumRangeBtn:
                selectedPage = Page.Selected;
                break;
        }

        return selectedPage;
    }

    public int[] getPageRange()
    {
        int[] range = null;

        // Both values in a range are inclusive, e.g. All without a cover on 10 pages gives {1,
        // 10}; SelectedArea gives null.
        switch (getSelectedPage()) {
            case All:
                range = new int[] { _minPageNum, _maxPageNum };
                break;
            case Current:
                range = new int[] { _currentPageNum, _currentPageNum };
                break;
            case Selected:
                range = new int[] { _fromPageNum, _toPageNum };
                break;
        }
        return range;
    }

    public VcRecordingsDef.VcConvOption isIncludeVoiceFile()
    {
        VcRecordingsDef.VcConvOption convOption;
        // Voice files are kept only when the media group is visible and include is on; sharing
        // also requires the share switch to be visible and on.
        if ((_mediaGroup.getVisibility() == View.VISIBLE) && _includeVoiceFilesSwitch.isChecked()) {
            if ((_shareVoiceFilesSwitch.getVisibility() == View.VISIBLE) && _shareVoiceFilesSwitch.isChecked()) {
                convOption = VcRecordingsDef.VcConvOption.SHARED;
            } else {
                convOption = VcRecordingsDef.VcConvOption.INCLUDED;
            }
        } else {
            convOption = VcRecordingsDef.VcConvOption.REMOVED;
        }
        return convOption;
    }
}
