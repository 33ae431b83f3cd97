/*
 * Provides one selector button cell inflated from a layout. It shows either a pen preview bitmap
 * drawn by HoverSelector from a pen style or an eraser icon taken from a fixed table by index.
 * Click listeners are sent to the inner button view instead of this frame.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.share.NtPenStyle;

/**
 * ペン、消しゴムのボタン。
 * Hoverと被ってます……。
 */
public class DetailSelectorButton extends FrameLayout {

    private static final float BUTTON_SIZE = 40.0f;
    /**
     * Eraser icons by button index; ERASER_BUTTONS equals the table's length, four.
     */
    private static final int[] BAND_ERASER = {
            R.drawable.hover_icon_eraser_thin, R.drawable.hover_icon_eraser_nor,
            R.drawable.hover_icon_eraser_wide, R.drawable.hover_icon_eraser_clear
    };
    public static int ERASER_BUTTONS = BAND_ERASER.length;

    public DetailSelectorButton(Context context) {
        super(context);
        init(context);
    }

    public DetailSelectorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DetailSelectorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(getContext(), R.layout.dwindow_selector_button, this);
    }

    /**
     * 登録されたペン画像を表示します。
     */
    // TODO: context→NtEditorWindowControllerに変更する
    public void setPenImage(int index) {

        // TODO: このあたりは NoteAnyTime 独自要素なので、処理を NoteAnyTime へと移動する
        NtPenSettings settings = (NtPenSettings) NtSystemSettings.getInstance().getSettings(
                "MMJNtPenSettings");

        // The style is looked up in the pen settings on each call.
        NtPenStyle style = settings.getPenAt(index);
        this.setPenImage(style);
    }

    // TODO: ペンのイメージアイコン設定処理をHoverSelectorと連携してもっとスマートにする
    public void setPenImage(NtPenStyle style) {

        // A null style leaves the current image unchanged.
        if (style != null) {
            ImageView image = (ImageView) findViewById(R.id.dwindow_select_preview);
            // The preview is drawn for a 20 dp pen at the display density, with fg passed as
            // false.
            float penSize = CmUtils.dipToPx(20);
            float scale = CmUtils.getDisplayMetrics().density;
            boolean fg = false;
            Bitmap bm = HoverSelector.CreatePenPreview(style,
                    HoverSelector.getPenPreviewWeight(style), penSize, scale, fg);
            image.setImageBitmap(bm);
        }
    }

    /**
     * 消しゴム画像を表示します。
     */
    public void setEraserImage(int index) {
        ImageView image = (ImageView) findViewById(R.id.dwindow_select_preview);
        // index must be 0 to ERASER_BUTTONS − 1, or the array access throws.
        image.setImageResource(BAND_ERASER[index]);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // 内部のボタンにリスナーを設定する。
        View button = findViewById(R.id.dwindow_select_button);
        // The listener goes to the inner button view, so clicks on that child reach it; the frame
        // itself gets no listener.
        button.setOnClickListener(listener);
    }
}
