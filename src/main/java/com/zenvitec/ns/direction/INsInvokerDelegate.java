package com.zenvitec.ns.direction;

/**
 * NsInvoker の処理の前後と破棄の通知を受け取る。どれも invoker のスレッドから呼ばれます。
 */
public interface INsInvokerDelegate {
    /**
     * 処理を始める前
     */
    public void invokerWillBeginOperation(NsInvoker invoker);

    /**
     * 処理が終わった後
     */
    public void invokerDidEndOperation(NsInvoker invoker);

    /**
     * dispose() 後、受け付け済みの処理がすべて終わり、スレッドが終了する時
     */
    public void onInvokerDisposed();
}
