/*
 * Sends a batch of title changes for media records to the media server and reports which records
 * were changed. Callers fill _titles with setTitle before the task runs. taskExec sends them all
 * in one MediaSetMediaTitle request and reads the status code at the start of the text reply;
 * status 0 marks every requested record as completed. onCompleted reports the status and ids only
 * when the task completed.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// メディアサーバーに登録済みのメディアのタイトルをまとめて変更する。
public class MediaBgTaskForSetMediaTitle extends MediaBgTask {
    
    public interface IMediaBgTaskForSetMediaTitleCompleteAction {
        abstract public void action(int statusCode, List<String> completedRecordIds);
    }
    
    // record id => title
    Map<String, String> _titles = new LinkedHashMap<String, String>();
    
    public void setTitle(String recordId, String title) {
        _titles.put(recordId, title);
    }
    
    public int getCount() {
        return _titles.size();
    }
    
    IMediaBgTaskForSetMediaTitleCompleteAction _completeAction;
    int _statusCode;
    List<String> _completedRecordIds = new ArrayList<String>();
    
    public MediaBgTaskForSetMediaTitle(IMediaAction afterAction, IMediaBgTaskForSetMediaTitleCompleteAction completeAction) {
        super(afterAction);
        
        _completeAction = completeAction;
        
        // -1 means no status was read. It stays -1 for an empty batch, a null reply or a caught
        // request exception.
        _statusCode = -1;
    }
    
    @Override
    protected void taskExec() {
        // With nothing to send no request is made, and a completed task reports -1 with an empty
        // id list.
        if(_titles.isEmpty()) {
            return;
        }
        
        MediaSetMediaTitle connector = new MediaSetMediaTitle(this);
        connector.setTitles(_titles);
        String response = null;
        try {
            response = connector.responseStringFromRequest();
            if(response == null) {
                return;
            }
        }
        catch(Exception e) {
            CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
            return;
        }
        CmLog.debug("[MMJMediaBgTaskForSetMediaTitle] response\n%s", response);
        // "<status>,<message>"
        int idx = response.indexOf(',');
        // Example: for "0,done" the comma is at index 1, so the status text is "0" and the status
        // is 0. A reply with no comma is trimmed as a whole, so "0\n" also gives 0.
        String statusCode = (idx < 0) ? response.trim() : response.substring(0, idx);
        _statusCode = Integer.parseInt(statusCode);
        if(_statusCode == 0) {
            // All or nothing: status 0 marks the whole batch done, and any other status leaves the
            // list empty.
            _completedRecordIds.addAll(_titles.keySet());
        }
    }
    
    @Override
    protected void onCompleted(boolean completed, Throwable exception) {
        super.onCompleted(completed, exception);
        // A task that did not complete calls no callback at all, unlike the media list task, which
        // reports null.
        if(completed == true) {
            _completeAction.action(_statusCode, _completedRecordIds);
        }
    }
    
}
