package com.zenvitec.un.draw2.module.undo;

import com.zenvitec.df.model.IModel;

/**
 * 操作のアンドゥ/リドゥを司るクラスです。
 */
public interface DrUndoManager {

    
    /**
     * アンドゥ/リドゥモデルデータを登録します。
     * @param  model  登録するモデルデータ
     */
    public void registerUndoModel(IModel model);
    
    
    /**
     * ユニットの操作に伴う一連の登録のスタートを告げます。
     */
    public void beginRegistration();
    
    /**
     * ユニットの操作に伴う一連の登録のエンドを告げます。
     */
    public void endRegistration();

    /**
     * ユニットの操作に伴う一連の履歴登録の中断を告げます。
     */
    public void cancelRegistration();


    /**
     * 操作に伴う一連のエンド履歴登録を遅らせるか否かを設定します。
     * @param  delay  操作に伴う一連のエンド履歴登録を遅らせる場合に true
     */
    public void setDelayEndRegistration(boolean  delay);

    
    /**
     * 操作に伴う一連のエンド履歴登録を遅らせているか否かを取得します。
     * @return  操作に伴う一連の履歴登録を遅らせている場合に true
     */
    public boolean delayEndRegistration();

    
    /**
     * アンドゥモデルデータを取得します。
     * @return  アンドゥモデルデータ
     */
    public IModel undoModel();
}
