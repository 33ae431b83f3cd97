/*
 * Base for media server tasks that ties each run to MediaUtil's operation counter. doInBackground
 * copies _displayWaitView into dispMessage, counts the task in, and runs the base task. It then
 * queues the count-out as a separate job on the collaboration background executor.
 */
package com.zenvitec.media.service;

import com.zenvitec.media.MediaUtil;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

// メディアサーバーとの通信タスクの基底クラス。
// タスクは MediaUtil の操作キューに積まれ、完了アクションまで終わるとキューから外れる。
public abstract class MediaBgTask extends NsCollaboBgTaskBase {
    
    public interface IMediaAction extends INsCollaboAction {
        /**
         * A do-nothing after-action for callers that only need their own completion callback.
         */
        public static final IMediaAction NOP = new IMediaAction() {
            @Override
            public void action(boolean isCancelled) {
            }
        };
    }
    
    // 待ち画面をパネル付きで表示するか (false なら背景のみ)
    protected boolean _displayWaitView;
    
    public MediaBgTask(IMediaAction afterAction) {
        super(afterAction);
        
        _displayWaitView = false;
    }
    
    @Override
    public void doInBackground() {
        // Set before super.doInBackground, so the value a subclass constructor assigned to
        // _displayWaitView takes effect.
        dispMessage = _displayWaitView;
        
        // Counted in before anything runs, so busyOperationQueue is already true when this method
        // returns.
        MediaUtil.beginOperation();
        try {
            super.doInBackground();
            // The collaboration executor runs one job at a time, so this job runs after the
            // task's onCompleted and its complete action.
            NsCollaboManager.runOnBackground(new NsCollaboManager.SafeRunnable() {
                @Override
                public void doit() {
                    MediaUtil.endOperation();
                }
            });
        }
        catch(RuntimeException e) {
            // If the base call or the scheduling throws, no count-out job is guaranteed.
            // Decrementing here keeps begin and end paired before the exception is rethrown.
            MediaUtil.endOperation();
            throw e;
        }
    }
    
}
