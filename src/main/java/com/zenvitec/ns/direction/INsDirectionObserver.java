package com.zenvitec.ns.direction;

import com.zenvitec.nt.NtPageController;

/**
 * ディレクションの反映によるドキュメントの変更を受け取る。
 */
public interface INsDirectionObserver {
    /**
     * ドキュメントが変更された
     */
    public void documentModified();

    /**
     * ページの内容が変更された
     *
     * @param pageController	変更されたページ
     */
    public void pageContentsChanged(NtPageController pageController);
}
