/*
 * Toggles the fragment's squeeze-share mode on each click: it sets the share button image to the
 * new mode, flips the flag and reloads the current folder.
 */
package com.zenvitec.ui.cabinet;

import android.view.View;

class ShareButtonClickListener implements View.OnClickListener {

    final NoteListViewFragment fragment;

    ShareButtonClickListener(NoteListViewFragment fragment_) {
        fragment = fragment_;
    }

    @Override
    public void onClick(View v) {
        // 画像を変更しスクイーズモードを切り替える
        if (fragment._squeezeShare) {
            fragment.changeShareBtnImage(fragment.getActivity(), fragment._shareBtn, false);
        } else {
            fragment.changeShareBtnImage(fragment.getActivity(), fragment._shareBtn, true);
        }
        fragment._squeezeShare = (fragment._squeezeShare) ? false : true;

        // スクイーズモードに応じた共有ノートを表示
        fragment.update(fragment._currentDisplayedFolder, true);
    }

}
