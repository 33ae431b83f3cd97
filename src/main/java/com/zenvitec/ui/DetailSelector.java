/*
 * Builds a bar of pen or eraser buttons once in init, according to the note mode, and reports taps
 * to the DetailWindow. Each button carries its index through a ButtonHandler, and onSelect passes
 * that index on together with whether it was already selected. _current tracks the selected index,
 * starts from the settings' stored index, and is changed through select. For pen mode, update and
 * updateAll redraw previews from the pen settings. The background is widened to fit the number of
 * buttons.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtEraserSettings;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;

/**
 * ペン、消しゴムのセレクター
 */
public class DetailSelector extends FrameLayout {

    /**
     * Binds one button's index to its click, so that every button goes through onSelect.
     */
    private class ButtonHandler implements View.OnClickListener {

        int _index;

        ButtonHandler(int index) {
            _index = index;
        }

        @Override
        public void onClick(View v) {
            onSelect(_index);
        }
    }

    private static final float BUTTON_SIZE = 40.0f;

    private DetailWindow _dwindow;
    private NtNoteController.NoteMode _mode;
    /**
     * Index of the selected button, or -1 for none.
     */
    private int _current = -1;

    public DetailSelector(Context context) {
        super(context);
    }

    public DetailSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The close button is wired in every mode; only PEN and ERASER get selector buttons.
     */
    public void init(DetailWindow dwindow, NtNoteController.NoteMode mode) {
        _dwindow = dwindow;
        _mode = mode;
        inflate(getContext(), R.layout.dwindow_selector, this);
        View button = findViewById(R.id.dwindow_bar_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dwindow.closeSelector();
            }
        });
        switch (mode) {
            case PEN:
                addPenButtons();
                break;
            case ERASER:
                addEraserButtons();
                break;
            default:
                break;
        }
    }

    /**
     * 選択位置を更新します。
     */
    // TODO: イベント設定など_currentの管理をもう一度考え直す
    public void select(int index) {
        // Deselects the old child and selects the new one; a negative index clears the selection.
        // A non-negative index must name a child of the bar.
        if (index == _current) {
            // do nothing
        } else {
            LinearLayout bar = (LinearLayout) findViewById(R.id.dwindow_bar);
            if (_current >= 0)
                bar.getChildAt(_current).setSelected(false);
            if (index >= 0)
                bar.getChildAt(index).setSelected(true);
            _current = index;
        }
    }

    /**
     * Only pen mode refreshes, and it rereads the style for that index from the pen settings.
     */
    public void update(int index) {
        if (_mode == NtNoteController.NoteMode.PEN) {
            LinearLayout bar = (LinearLayout) findViewById(R.id.dwindow_bar);
            // The bar's last child is left out; only indices 0 to child count − 2 are refreshed,
            // and others are ignored.
            if (index >= 0 && index < bar.getChildCount() - 1) {
                DetailSelectorButton button = (DetailSelectorButton) bar.getChildAt(index);
                button.setPenImage(index);
            }
        }
    }

    public void updateAll() {
        if (_mode == NtNoteController.NoteMode.PEN) {
            LinearLayout bar = (LinearLayout) findViewById(R.id.dwindow_bar);
            // Uses the same range as update, redrawing every pen button's preview.
            for (int i = 0; i < bar.getChildCount() - 1; ++i) {
                DetailSelectorButton button = (DetailSelectorButton) bar.getChildAt(i);
                button.setPenImage(i);
            }
        }
    }

    // ========================================
    // UI
    // ========================================

    private void onSelect(int index) {
        // The third argument tells the window whether the tapped button was already selected.
        _dwindow.onSelect(_mode, index, index == _current);
    }

    // ========================================
    // 内部メソッド
    // ========================================

    private void addPenButtons() {
        LinearLayout bar = (LinearLayout) findViewById(R.id.dwindow_bar);
        int size = (int) CmUtils.dipToPx(BUTTON_SIZE);

        // TODO: このあたりは NoteAnyTime 独自要素なので、処理を NoteAnyTime へと移動する
        NtPenSettings settings = (NtPenSettings) NtSystemSettings.getInstance().getSettings(
                "MMJNtPenSettings");
        int count = settings.getCount();
        // Only the button whose index matches is marked selected; if the stored index is out of
        // range, none is.
        _current = settings.getCurrentIndex();

        for (int i = 0; i < count; ++i) {

            DetailSelectorButton button = new DetailSelectorButton(getContext());

            // ペンを設定
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            button.setLayoutParams(params);
            button.setPenImage(settings.getPenAt(i));
            if (i == _current)
                button.setSelected(true);
            button.setOnClickListener(new ButtonHandler(i));

            // Inserting at index i puts the buttons in order, ahead of the bar's existing
            // children.
            bar.addView(button, i);
        }

        // Update background image size.
        View back = findViewById(R.id.dwindow_selector_back);
        ViewGroup.LayoutParams bp = back.getLayoutParams();
        // The width leaves room for one slot beyond the buttons, so four buttons at 40 dp give 200
        // dp, converted to pixels.
        bp.width = (count + 1) * size;
        back.requestLayout();
    }

    /**
     * 作画クリアの有効判定
     */
    private static boolean isDrawClearAvailable() {
        // Returns false when no document is open or the document is a collaboration; otherwise the
        // feature manager decides.
        NtDocument doc = NtEditorWindowController.getInstance().getDocument();
        if (doc == null || doc.isCollabo()) {
            return false;
        }
        return NtFeatureManager.getInstance().isAvailable(NtFeature.DrawClear);
    }

    private void addEraserButtons() {
        LinearLayout bar = (LinearLayout) findViewById(R.id.dwindow_bar);
        int size = (int) CmUtils.dipToPx(BUTTON_SIZE);

        // TODO: 独自拡張してるので NtEraserSettings がまともに使えるようにする
        NtEraserSettings settings = (NtEraserSettings) NtSystemSettings.getInstance().getSettings(
                "MMJNtEraserSettings");
        int count = DetailSelectorButton.ERASER_BUTTONS;
        // Dropping one from the count removes the last entry of DetailSelectorButton's eraser
        // table, the clear icon.
        if (!isDrawClearAvailable()) {
            count--;
        }
        // The stored index is not checked against the reduced count; if it lies beyond it, no
        // button is marked.
        _current = settings.getCurrentIndex();

        for (int i = 0; i < count; ++i) {

            DetailSelectorButton button = new DetailSelectorButton(getContext());

            // 消しゴムを設定
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            button.setLayoutParams(params);
            button.setEraserImage(i);
            if (i == _current)
                button.setSelected(true);
            button.setOnClickListener(new ButtonHandler(i));

            bar.addView(button, i);
        }

        // Update background image size.
        View back = findViewById(R.id.dwindow_selector_back);
        ViewGroup.LayoutParams bp = back.getLayoutParams();
        bp.width = (count + 1) * size;
        back.requestLayout();
    }
}
