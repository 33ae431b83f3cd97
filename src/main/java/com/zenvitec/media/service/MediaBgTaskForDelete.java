/*
 * Deletes one media record on the server and reports the outcome to a callback. taskExec sends the
 * request with the ID given to setRecordId and parses the status code at the head of the reply.
 * onCompleted then passes true only when the task completed and that code is 0.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.R;

// メディアサーバーに登録済みのメディアを削除する。
public class MediaBgTaskForDelete extends MediaBgTask {
    
    public interface IMediaBgTaskForDeleteCompleteAction {
        abstract public void action(boolean finishedNormally);
    }
    
    private String _recordId;
    public void setRecordId(String value) {
        _recordId = value;
    }
    
    IMediaBgTaskForDeleteCompleteAction _completeAction;
    int _statusCode;
    
    public MediaBgTaskForDelete(IMediaAction afterAction, IMediaBgTaskForDeleteCompleteAction completeAction) {
        super(afterAction);
        
        _completeAction = completeAction;
        
        // Stays at -1 unless a reply is parsed, so a null reply or a request error is reported as
        // failure.
        _statusCode = -1;
    }
    
    @Override
    protected void taskExec() {
        MediaDelete connector = new MediaDelete(this);
        connector.setRecordId(_recordId);
        String response = null;
        try {
            response = connector.responseStringFromRequest();
            if(response == null) {
                return;
            }
        }
        catch(Exception e) {
            // Errors are only logged here. The callback learns of them through the unchanged -1
            // status.
            CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
            return;
        }
        CmLog.debug("[MMJMediaBgTaskForDelete] response\n%s", response);
        // "<status>,<message>"
        int idx = response.indexOf(',');
        // The status is the text before the first comma: "0,deleted" gives 0. If there is no
        // comma, the whole trimmed reply is parsed.
        String statusCode = (idx < 0) ? response.trim() : response.substring(0, idx);
        _statusCode = Integer.parseInt(statusCode);
    }
    
    @Override
    protected void onCompleted(boolean completed, Throwable exception) {
        super.onCompleted(completed, exception);
        // Runs after the base class's completion handling. A cancelled or failed task reports
        // false even if the status was 0.
        _completeAction.action(completed && _statusCode == 0);
    }
    
}
