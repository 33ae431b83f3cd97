package com.zenvitec.sd;

/**
 * SDInternalのメソッド呼び出しを同期型からブロック渡しに変更する際
 * に使用するブロック
 */
public interface SdBlock<T> {
    /**
     * ブロック
     */
    public abstract T call() throws Exception;
}
