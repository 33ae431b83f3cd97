/*
 * A dialog showing a library item's thumbnail and letting the user edit its title and bookmark
 * flag. init must run before the dialog is shown: it stores the owner, ids and original values and
 * seeds the editable copies. onStart sizes and loads the thumbnail and then pushes the editable
 * copies into the views. onSaveInstanceState and onDone pull the view values back into those
 * fields. Done reports to the owner, through partInfoDlgDone, which values differ from the
 * originals; cancel reports no changes.
 */
package com.zenvitec.ui.library.item;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

import java.util.Map;

public class LibraryInfoDialog extends UiDialog {
    /** アイコンサイズ（DPI）. */
    private static final float THUMBNAIL_SIZE = 80.0f;
    /** アイコンパディング（DPI）. */
    private static final float THUMBNAIL_PADDING = 8.0f / 3.0f;

    /** オーナー.
     */
    private LibraryViewDialog mLibraryDlg;

    private String mEntityId;

    /**
     * ライブラリパート情報.
     */
    private Map<String, Object> mPartDic;

    /** サムネイルの格納パス. */
    private String mThumbnailPath;

    /** タイトル（編集時に利用される）. */
    private String mTitle;
    /** タイトル（元の）. */
    private String mPrevTitle;

    /** ブックマーク（編集時に利用される）.
     * true- ブックマークされている
     * false- ブックマークされていない
     */
    private boolean mBookmarked;
    /** ブックマーク（元の）. */
    private boolean mPrevBookmarked;

    /** エンティティIDを取得する.
     */
    public String getEntityId() {
        return mEntityId;
    }

    /** パート情報辞書を取得する.
     */
    public Map<String, Object> getPartDic() {
        return mPartDic;
    }

    /** タイトル（編集時に利用される）文字列を取得する.
     */
    public String getTitle() {
        return mTitle;
    }

    /** ブックマーク（編集時に利用される）を取得する.
     * @return true=ブックマークされている, false=ブックマークされていない
     */
    public boolean isBookmarked() {
        return mBookmarked;
    }

    /**
     * 初期化.
     * @param libraryDlg オーナー.
     * @param dlgTitleId 表示するタイトル.
     * @param entityId エンティティID
     * @param partDic ライブラリパート情報辞書
     * @param thumbnailPath サムネイルのパス
     * @param prevTitle 現在のタイトル（編集時に利用される）
     * @param prevBookmarked 現在のブックマーク状態（編集時に利用される）
     *          true- ブックマークされている
     *          false- ブックマークされていない
     */
    public void init(LibraryViewDialog libraryDlg, int dlgTitleId, String entityId, Map<String, Object> partDic, String thumbnailPath, String prevTitle, boolean prevBookmarked) {
        mLibraryDlg = libraryDlg;
        mEntityId = entityId;
        mPartDic = partDic;
        // A null title becomes "", so the equals comparison in onDone cannot fail on null.
        mPrevTitle = (prevTitle != null) ? prevTitle : "";
        mPrevBookmarked = prevBookmarked;
        mThumbnailPath = thumbnailPath;

        mViewId = R.layout.dialog_library_info;
        mTitleId = dlgTitleId;

        // The editable copies start equal to the originals, so closing without edits reports no
        // change.
        mTitle = mPrevTitle;
        mBookmarked = mPrevBookmarked;

    }

    /** 表示開始イベント.
     */
    @Override
    public void onStart() {
        // ダイアログを取得する
        Dialog dlg = getDialog();

        // サムネイルを設定する
        setThumbnail(dlg);
        // 各種データを更新する
        updateData(false);

        // 親クラスで処理
        super.onStart();
    }

    /** サムネイル画像の設定を行う.
     * @param dlg Dialogクラス
     */
    private void setThumbnail(Dialog dlg) {

        // サムネイルのデフォルトサイズを算出する
        int size = Math.round(CmUtils.dipToPx(THUMBNAIL_SIZE));
        // The canvas starts as a square of 80 dp in pixels and is narrowed to the image's aspect
        // ratio below.
        int canvas_width  = size;
        int canvas_height = size;

        boolean isNoImage = false;
        // サムネイルの存在を確認する
        if ( mThumbnailPath == null || mThumbnailPath.length() == 0) {
            // 画像は存在しない
            isNoImage = true;
        }

        // サムネイルのサイズを確認する
        int x = 0;
        int y = 0;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        if (isNoImage == false) {
            // サムネイル画像のサイズを取得する
            opt.inJustDecodeBounds = true;
            // A bounds-only decode reads outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(mThumbnailPath, opt);
            x = opt.outWidth;
            y = opt.outHeight;
            // A zero dimension is treated like a missing path, so nothing is decoded or drawn.
            if ((x == 0) || (y == 0)) {
                // サイズが0×0であるため画像は存在しない
                isNoImage = true;
            } else if (x > y) {
                // Example with size 240 and a 1000x500 image: canvas_height = 240 * 0.5 = 120.
                // Math.max keeps each side at least 1, so the divisions below never divide by
                // zero.
                canvas_height = Math.max(1, (int)(canvas_width * ((float)y / x)));
            } else {
                canvas_width = Math.max(1, (int)(canvas_height * ((float)x / y)));
            }
        }

        // キャンバスのImageViewを取得する
        ImageView canvas = (ImageView) dlg.findViewById(R.id.image_libinfo_thumbnail);
        // キャンバスのImageViewサイズを変更する
        ViewGroup.LayoutParams params = canvas.getLayoutParams();

        // 使用先ごとに挙動を変える
        if (mLibraryDlg instanceof LibraryNoteViewDialog) {
            // ノートで使用する場合は実サイズに変更する
            params.width  = canvas_width;
            params.height = canvas_height;
        } else  {
            // ノートで使用しない場合は一定サイズに変更する
            params.width  = size;
            // Owners other than LibraryNoteViewDialog get a fixed square with padding, while a
            // note owner gets the aspect-fitted canvas size.
            params.height = size;

            // キャンバスにパディングを設定する
            int padding = Math.round(CmUtils.dipToPx(THUMBNAIL_PADDING));
            canvas.setPadding(padding, padding, padding, padding);
        }

        // サムネイルが存在する場合
        if (isNoImage == false) {
            // 縮小後のサイズに変更する
            opt.inJustDecodeBounds = false;
            // Ceiling division gives the sample factor. With 1000x500 on 240x120, (1000+239)/240 =
            // 5 and (500+119)/120 = 5, so inSampleSize is 5, and the larger ratio keeps both sides
            // near or under the canvas.
            int wRatio = (x + canvas_width - 1) / canvas_width;
            int hRatio = (y + canvas_height - 1) / canvas_height;
            opt.inSampleSize = Math.max(wRatio, hRatio);
            // 縮小後のサムネイルを取得する
            Bitmap bmp = BitmapFactory.decodeFile(mThumbnailPath, opt);
            // キャンバスにBitmapを設定する
            canvas.setImageBitmap(bmp);
        }
    }

    /** 各種（タイトル、ブックマーク）編集部品へのデータの更新を行う.
     * @param saveAndVaildate true= 各種編集部品のデータを対応するフィールドに格納する(save) / false= 各種編集部品へ対応するフィールドのデータを更新する(update)
     */
    private void updateData(boolean saveAndVaildate) {
        // ダイアログを取得する
        Dialog dlg = getDialog();
        // Without a live dialog there are no views, so neither direction copies anything.
        if (dlg != null) {
            // 編集部品を取得する
            EditText editTitle = (EditText) dlg.findViewById(R.id.edit_libinfo_title);
            UiSwitch switchBookmar = (UiSwitch) dlg.findViewById(R.id.switch_libinfo_bookmark);
            // データの保存・更新を行う
            if (saveAndVaildate) {
                // 値をフィールドへ格納する
                mTitle = editTitle.getText().toString();
                mBookmarked = switchBookmar.isChecked();
            } else {
                // フィールドの値を更新する
                editTitle.setText(mTitle);
                switchBookmar.setChecked(mBookmarked);
            }
        }
    }

    /** インスタンス状態保存要求イベント.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // ダイアログの値をフィールドに保存する
        updateData(true);
        // 親クラスで処理を行う
        super.onSaveInstanceState(outState);
    }

    /** 完了要求イベント.
     * @param view 対応するView
     */
    @Override
    public void onDone(View view) {

        // フィールドのデータを更新する
        updateData(true);

        // 元のデータと異なるか否かを確認する
        boolean isChangeBookmarked = (mPrevBookmarked != mBookmarked);
        // Both flags compare the saved edits with the originals from init, so the owner is told
        // exactly what changed.
        boolean isChangeTitle = (mPrevTitle.equals(mTitle) == false);

        // 親クラスに処理をさせる
        super.onDone(view);

        // ライブラリダイアログに通知する
        mLibraryDlg.partInfoDlgDone(true, this, isChangeBookmarked, isChangeTitle);
    }

    /** キャンセル要求イベント
     * @param view 対応するView
     */
    @Override
    public void onCancel(View view) {

        // 親クラスに処理を行わせる
        super.onCancel(view);

        // ライブラリヴューダイアログにキャンセルされたことを通知する
        mLibraryDlg.partInfoDlgDone(false, this, false, false);
    }

}
