/*
 * A search bar view with a keyword field and next, previous and close buttons, each of which runs
 * a command through the editor's command manager. Search commands carry the word, with ignore-case
 * always false, in the extra data. While the field has focus, a barrier view in the editor
 * activity is shown; touches on it outside the bar send focus back to the focused text unit or to
 * the viewport. hide moves focus away and closes the keyboard before hiding. As a command
 * processor the bar only answers enable requests, for its next and previous buttons.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.text.UnTextUnit;

public class NtSearchTextBar extends LinearLayout implements ICommandProcessor {
    /**
     * Keys under which the search word and the case flag are stored in the command options.
     */
    public static final String EXTINFO_SEARCH_WORD = "searchWord";
    public static final String EXTINFO_IGNORE_CASE = "ignoreCase";

    private EditText _editText;

    public NtSearchTextBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public NtSearchTextBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public NtSearchTextBar(Context context)
    {
        super(context);
        init(context);
    }

    // getEditorActivity : エディタの拠点になる Activity を返す
    private Activity getEditorActivity()
    {
        // Returns null when no editor delegate is registered.
        INtEditor editorDelegate = NtEditorWindowController.editorDelegate();
        Activity editorActivity = null;
        if (editorDelegate != null) {
            editorActivity = editorDelegate.getActivity();
        }
        return editorActivity;
    }

    // init : 初期化。コンストラクターから呼ばれる。
    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated into this bar itself, so findViewById below resolves its
        // children.
        inflater.inflate(R.layout.searchtextbar, this);

        _editText = (EditText)findViewById(R.id.stb_keyword);
        _editText.setHint(R.string.SEARCH_TEXT);
        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed; returning false leaves every other action to
                // its default handling.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    handleEditorAction();
                    handled = true;
                }
                return handled;
            }
        });
        _editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handleEditTextFocusChanged(hasFocus);
            }
        });

        ImageButton btnNext = (ImageButton)findViewById(R.id.stb_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNextClicked();
            }
        });

        ImageButton btnPrev = (ImageButton)findViewById(R.id.stb_prev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePrevClicked();
            }
        });

        ImageButton btnClose = (ImageButton)findViewById(R.id.stb_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCloseClicked();
            }
        });

        // 透明な View を触れた際に、ソフトウェアキーボード入力の UN をフォーカスするためのもの

        View barrierView = getEditorActivity().findViewById(R.id.barrier_for_searchtextbar);
        // Construction needs the editor activity and its barrier view to exist, because both are
        // used without null checks.
        barrierView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleBarrierViewTouched(event);
            }
        });
    }

    // updatePosition : 表示位置を更新する
    public void updatePosition(boolean fBelowTop, int nToolbarHeight)
    {
        // The top margin is converted from dp, e.g. a toolbar height of 48 gives 48 dp; when the
        // bar is not placed below the top, a fixed 50 dp is used.
        int topMargin = (fBelowTop ? nToolbarHeight : 50);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.setMargins(0, (int)CmUtils.dipToPx(topMargin), 0, 0);
        setLayoutParams(rlp);
    }

    // show : 表示する
    public void show()
    {
        setVisibility(View.VISIBLE);
    }

    // hide : 表示しない
    public void hide()
    {
        // Focus and keyboard are handled only when the keyword field holds focus; otherwise the
        // bar is just hidden.
        if (_editText.hasFocus()) {
            NtNoteController noteController = NtEditorWindowController.getInstance().getMainSheet();
            if (noteController != null) {
                View searchReceiver = noteController.getViewport();
                searchReceiver.requestFocus();
            }

            InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0, null);
            }
        }

        // INVISIBLE, unlike GONE, keeps the bar's place in the layout.
        setVisibility(View.INVISIBLE);
    }

    // getSearchWord : 検索キーワードを返す
    public String getSearchWord()
    {
        return _editText.getText().toString();
    }

    // handleBarrierViewTouched : バリア用 View のタッチハンドラー
    private boolean handleBarrierViewTouched(MotionEvent event)
    {
        // Returning false lets touches that fall inside the bar's on-screen rectangle pass through
        // to the bar; touches elsewhere are consumed.
        boolean eventProcessed = true;
        Rect myRect = new Rect();
        getGlobalVisibleRect(myRect);
        if (myRect.contains((int) event.getRawX(), (int) event.getRawY())) {
            // 検索ボックスが touch されたので何もしない
            eventProcessed = false;
        } else {
            NtNoteController noteController = NtEditorWindowController.getInstance().getMainSheet();
            NtUnitController unit = noteController != null ? noteController.getFocusUnit() : null;
            // instanceof is false for a null unit, so having no focused unit takes the viewport
            // branch.
            if (unit instanceof UnTextUnit) {
                // UN にフォーカスしキーボードを出す（そのまま検索ボックスにはフォーカスしない）。こうしないと再び UN をタップし直さないといけなくなる。
                ((UnTextUnit)unit).focusToViewForSoftInputAndShowSoftInput();
            } else {
                // viewport にフォーカスし、キーボードをしまう。
                // （同一ノート上の UN もキーボードでは UN と思ったが、UN ではないようだった。viewport にフォーカスする）
                if (noteController != null) {
                    View searchReceiver = noteController.getViewport();
                    searchReceiver.requestFocus();
                }

                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0, null);
                }
            }
        }
        return eventProcessed;
    }

    // handleEditorAction : テキストボックスの Enter ハンドラー
    private void handleEditorAction()
    {
        NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();
        NtDocument.EditMode mode = mainSheet.getEditMode();
        // Both view and edit mode search forward; in any other mode the key does nothing.
        if (mode == NtDocument.EditMode.VIEWMODE) {
            handleNextClicked();
        } else if (mode == NtDocument.EditMode.EDITMODE) {
            handleNextClicked();
        }
    }

    // handleEditTextFocusChanged : テキストボックスフォーカス変更ハンドラー
    private void handleEditTextFocusChanged(boolean hasFocus)
    {
        Activity editorPage = getEditorActivity();
        if (editorPage != null) {
            // フォーカスを得たら、一番前面にする。
            // フォーカスを失ったら、一番背面にする。こうしておけば、タッチイベントのバリアが張れる

            View barrierView = editorPage.findViewById(R.id.barrier_for_searchtextbar);
            barrierView.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // handleNextClicked : 次へボタン押下ハンドラー
    private void handleNextClicked()
    {
        String text = _editText.getText().toString();
        // An empty keyword sends no command.
        if (text.length() != 0) {
            CmContext options = new CmContext();
            options.setExtData(EXTINFO_SEARCH_WORD, text);
            // Searches are always case sensitive.
            options.setExtData(EXTINFO_IGNORE_CASE, false);
            NtCommandManager commandManager = NtEditorWindowController.getInstance().getCommandManager();
            commandManager.execCommand(NtCommand.CMD_SEARCH_TEXT_NEXT, options);
        }
    }

    // handlePrevClicked : 前へボタン押下ハンドラー
    private void handlePrevClicked()
    {
        String text = _editText.getText().toString();
        if (text.length() != 0) {
            CmContext options = new CmContext();
            options.setExtData(EXTINFO_SEARCH_WORD, text);
            options.setExtData(EXTINFO_IGNORE_CASE, false);
            NtCommandManager commandManager = NtEditorWindowController.getInstance().getCommandManager();
            commandManager.execCommand(NtCommand.CMD_SEARCH_TEXT_PREV, options);
        }
    }

    // handleCloseClicked : 閉じるボタン押下ハンドラー
    private void handleCloseClicked()
    {
        NtCommandManager commandManager = NtEditorWindowController.getInstance().getCommandManager();
        // Closing needs no options, so null is passed.
        commandManager.execCommand(NtCommand.CMD_HIDE_SEARCH_TEXT_BAR, null);
    }

    // performCommand : 実行要求
    @Override
    public boolean performCommand(NtCommand command, CmContext options) {
        // The bar runs no commands itself; its buttons send them to the command manager instead.
        return false;
    }

    // processEnableCommand : 有効無効制御
    @Override
    public boolean processEnableCommand(NtCommand command, boolean bEnable) {
        boolean ret = true;
        View button = null;

        // Only the next and previous commands map to buttons here; returning false for the rest
        // tells the caller that this processor did not handle them.
        switch (command) {
            case CMD_SEARCH_TEXT_NEXT:
                button = findViewById(R.id.stb_next);
                button.setEnabled(bEnable);
                break;
            case CMD_SEARCH_TEXT_PREV:
                button = findViewById(R.id.stb_prev);
                button.setEnabled(bEnable);
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    // processSelectCommand : 選択制御
    @Override
    public boolean processSelectCommand(NtCommand command, int selSetting) {
        // There is no selection state to show.
        return false;
    }

    // processInhibitCommand : 自動無効化
    @Override
    public boolean processInhibitCommand(NtCommand command) {
        // Nothing here is disabled automatically.
        return false;
    }

}
