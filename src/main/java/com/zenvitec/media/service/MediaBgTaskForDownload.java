/*
 * Downloads one media file from a URL and hands the local file, or null, to a callback. taskExec
 * optionally sets up a cancellable wait view and fetches the file through MediaDownload. It
 * discards the file on a non-success status and renames it to carry the URL's extension.
 * onCompleted deletes any file left by an incomplete run before reporting, so the callback
 * receives only files from completed runs.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.io.File;

// メディアファイルをダウンロードする。
public class MediaBgTaskForDownload extends MediaBgTask {
    
    public interface IMediaBgTaskForDownloadCompleteAction {
        // downloadFile == null -> download fail
        abstract public void action(File downloadFile);
    }
    
    private String _url;
    public void setUrl(String value) {
        _url = value;
    }
    
    IMediaBgTaskForDownloadCompleteAction _completeAction;
    File _downloadFile;
    
    public MediaBgTaskForDownload(IMediaAction afterAction, boolean waiting, IMediaBgTaskForDownloadCompleteAction completeAction) {
        super(afterAction);
        
        // The same flag also makes MediaBgTask show the wait view with its panel.
        _displayWaitView = waiting;
        _completeAction = completeAction;
        _downloadFile = null;
    }
    
    @Override
    protected void taskExec() {
        // The message and the cancel option are set only when the panel is requested and a wait
        // view exists.
        if(_displayWaitView == true) {
            NsCollaboWaitView waitView = getWaitView();
            if(waitView != null) {
                waitView.setMessage(R.string.PostGallery_Requesting);
                waitView.cancelable(true);
            }
        }
        
        MediaDownload connector = new MediaDownload(this);
        connector.setUrl(_url);
        cancellableConnection = connector;
        try {
            _downloadFile = connector.downloadFileFromRequest();
        }
        catch(Exception e) {
            CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
            // On an exception the callback receives null.
            _downloadFile = null;
            return;
        }
        // A non-2xx reply is an error page, not the media file.
        if(_downloadFile != null && !MediaServiceUtil.isSuccessStatusCode(connector.m_statusCode)) {
            CmLog.debug("[MMJMediaBgTaskForDownload] status %d", connector.m_statusCode);
            _downloadFile.delete();
            _downloadFile = null;
        }
        // 受け取ったファイルにはメディアの拡張子 (URL の拡張子) を付ける。録音の登録は拡張子から種類を判断する
        if(_downloadFile != null) {
            // CmUtils.getExtension takes the extension from the URL's last path segment. If
            // renameTo fails, the file keeps its original name and is still reported.
            File named = new File(_downloadFile.getPath() + CmUtils.getExtension(_url.substring(_url.lastIndexOf('/') + 1)));
            if(_downloadFile.renameTo(named)) _downloadFile = named;
        }
    }
    
    @Override
    protected void onCompleted(boolean completed, Throwable exception) {
        super.onCompleted(completed, exception);
        // A cancelled or failed run deletes any downloaded file and reports null, even if the
        // download itself succeeded.
        if(!completed && _downloadFile != null) {
            _downloadFile.delete();
            _downloadFile = null;
        }
        // A non-null file passed here is left in place. Deleting it is up to the receiver.
        _completeAction.action(_downloadFile);
    }
    
}
