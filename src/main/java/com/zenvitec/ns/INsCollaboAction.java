package com.zenvitec.ns;

/**
 * Callback that receives only whether an operation succeeded.
 */
public interface INsCollaboAction {
    /**
     *
     * @param success	操作の結果(成功・失敗）
     */
    public void action(boolean success);
}
