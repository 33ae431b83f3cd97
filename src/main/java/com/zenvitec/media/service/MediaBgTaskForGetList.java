/*
 * Fetches the list of media already uploaded to the media server and hands it to a callback.
 * taskExec shows a requesting message, sends the request through MediaGetList, and stores each
 * reply item as a map of strings in _mediaList. onCompleted then passes that list to the complete
 * action, or null when the task did not complete.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// メディアサーバーにアップロード済みのメディアの一覧を取得する。
public class MediaBgTaskForGetList extends MediaBgTask {
    
    public interface IMediaBgTaskForGetListCompleteAction {
        // mediaList == null -> failed. Each item is a Map of strings.
        abstract public void action(List<Object> mediaList);
    }
    
    // The key of the media array in the GetMediaList reply.
    static final String RESPONSE_JSONDIC_KEY_MEDIALIST = "mediaList";
    
    /**
     * Must not be null: onCompleted calls it without a check.
     */
    IMediaBgTaskForGetListCompleteAction _completeAction;
    /**
     * Stays null until a reply is parsed. A null reply or a caught request exception returns early
     * and leaves it null, and onCompleted passes that null on.
     */
    List<Object> _mediaList;
    
    public MediaBgTaskForGetList(IMediaAction afterAction, IMediaBgTaskForGetListCompleteAction completeAction) {
        super(afterAction);
        
        _displayWaitView = true;
        _completeAction = completeAction;
        _mediaList = null;
    }
    
    @Override
    protected void taskExec() {
        NsCollaboWaitView waitView = getWaitView();
        if(waitView != null) {
            waitView.setMessage(R.string.PostGallery_Requesting);
        }
        
        MediaGetList connector = new MediaGetList(this);
        Map<String, Object> response = null;
        try {
            response = connector.responseJsonFromRequest();
            if(response == null) {
                return;
            }
        }
        catch(Exception e) {
            CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
            return;
        }
        
        // A reply without the mediaList key gives an empty list, not null, so the callback can
        // tell no media apart from failure.
        List<?> items = (List<?>)response.get(RESPONSE_JSONDIC_KEY_MEDIALIST);
        List<Object> mediaList = new ArrayList<Object>();
        if(items != null) {
            for(Object item : items) {
                // The list dialog reads every field as a string.
                Map<String, String> media = new HashMap<String, String>();
                // Each item must be a JSON object. Keys are cast to String and every value goes
                // through CmUtils.toString, so each entry is a string to string map.
                for(Map.Entry<?, ?> entry : ((Map<?, ?>)item).entrySet()) {
                    media.put((String)entry.getKey(), CmUtils.toString(entry.getValue()));
                }
                mediaList.add(media);
            }
        }
        _mediaList = mediaList;
    }
    
    @Override
    protected void onCompleted(boolean completed, Throwable exception) {
        super.onCompleted(completed, exception);
        _completeAction.action(completed ? _mediaList : null);
    }
    
}
