/*
 * Runs a two-step media upload as a background task: first a tentative registration built from the
 * task's file path, title, room or drive id, nickname and date, then, only when that returns
 * status 0, an upload of the file tagged with the record id from the reply. The setters must be
 * called before the task runs, because taskExec copies the fields into each connector. Results go
 * into _statusCode, _recordId and _url. onCompleted hands these to the completion callback.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Date;

// メディアの仮登録を行い、成功した場合にファイルをアップロードする。
public class MediaBgTaskForUpload extends MediaBgTask {
    
    /**
     * Receives the last parsed status, the ticket as last set through setTicket, and the record id
     * and URL taken from the registration reply.
     */
    public interface IMediaBgTaskForUploadCompleteAction {
        abstract public void action(int statusCode, String ticket, String recordId, String url);
    }
    
    /**
     * Third line of the registration reply. It is reset to null on each status-0 registration and
     * stays null when the reply has fewer than three lines.
     */
    String _url;
    
    private String _shareFile;
    public String getShareFile() {
        return _shareFile;
    }
    public void setShareFile(String value) {
        _shareFile = value;
    }
    
    private String _title;
    public String getTitle() {
        return _title;
    }
    public void setTitle(String value) {
        _title = value;
    }
    
    private String _roomId;
    public String getRoomId() {
        return _roomId;
    }
    public void setRoomId(String value) {
        _roomId = value;
    }
    
    private String _driveId;
    public String getDriveId() {
        return _driveId;
    }
    public void setDriveId(String value) {
        _driveId = value;
    }
    
    private String _nickname;
    public String getNickname() {
        return _nickname;
    }
    public void setNickname(String value) {
        _nickname = value;
    }
    
    private Date _date;
    public Date getDate() {
        return _date;
    }
    public void setDate(Date value) {
        _date = value;
    }
    
    private String _ticket;
    public String getTicket() {
        return _ticket;
    }
    public void setTicket(String value) {
        _ticket = value;
    }
    
    private String _recordId;
    public String getRecordId() {
        return _recordId;
    }
    public void setRecordId(String value) {
        _recordId = value;
    }
    
    IMediaBgTaskForUploadCompleteAction _completeAction;
	int _statusCode;
	
	public MediaBgTaskForUpload(IMediaAction afterAction, IMediaBgTaskForUploadCompleteAction completeAction) {
		super(afterAction);
		
		_completeAction = completeAction;
		
		// -1 marks that no status was parsed. It stays -1 when the path is empty, or when the
		// registration returns null or throws, so the callback can tell these cases from a server
		// status.
		_statusCode = -1;
	}
	
	@Override
	protected void taskExec() {
		// A null or empty path sends nothing, and the task completes with status -1.
		if(_shareFile != null && _shareFile.length() != 0) {
			if(_displayWaitView == true) {
				NsCollaboWaitView waitView = getWaitView();
				waitView.setMessage(R.string.PostGallery_Requesting);
				waitView.cancelable(true);
			}
			
			MediaTentativeRegist connector = new MediaTentativeRegist(this);
			connector.setShareFile(_shareFile);
			connector.setTitle(_title);
			connector.setRoomId(_roomId);
			connector.setDriveId(_driveId);
			connector.setNickname(_nickname);
			connector.setDate(_date);
			
			String response = null;
			try {
				// A null reply ends the task without parsing. A thrown exception is only logged.
				// Both leave _statusCode unchanged.
				response = connector.responseStringFromRequest();
				if(response == null) {
					return;
				}
			}
			catch(Exception e) {
				CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
				return;
			}
			CmLog.debug("[MMJMediaBgTaskForUploadMedia] response\n%s", response);
			// The status is the text before the first comma. For example, a reply whose first line
			// is "0,..." gives 0 and goes on to the upload.
			int idx = response.indexOf(',');
			String statusCode = response.substring(0, idx);
			_statusCode = Integer.parseInt(statusCode);
			if(_statusCode != 0) {
				CmLog.debug(String.format("%s\n(%s)", CmUtils.loadString(R.string.PostGallery_Msg_Failed), response));
			}
			else {
				// Splits on CRLF, CR or LF, so any line ending works. Row 1 becomes the record id
				// and row 2 the URL. A missing row 1 leaves _recordId as it was.
				String[] rows = response.split("\r\n|\r|\n");
				if(rows != null && rows.length >= 2) {
					_recordId = rows[1];
				}
				_url = null;
				if(rows != null && rows.length >= 3) {
					_url = rows[2];
				}
				
				// The upload sends the file with the record id read from the registration reply.
				MediaUpload postMedia = new MediaUpload(this);
				postMedia.setShareFile(_shareFile);
				postMedia.setRecordId(_recordId);
				response = null;
				try {
					response = postMedia.responseStringFromRequest();
					if(response == null) {
						return;
					}
				}
				catch(Exception e) {
					CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
					return;
				}
				CmLog.debug("[MMJMediaBgTaskForUploadMedia] response\n%s", response);
				rows = response.split("\r\n|\r|\n");
				// The upload status is read from the end of the reply. Only when the
				// second-to-last line is exactly "finish" is the text before the last line's comma
				// parsed as the new status. Otherwise _statusCode keeps the registration's 0.
				if(rows.length >= 2) {
					String secondLastRow = rows[rows.length - 2];
					if("finish".equals(secondLastRow)) {
						String lastRow = rows[rows.length - 1];
						idx = lastRow.indexOf(',');
						statusCode = lastRow.substring(0, idx);
						_statusCode = Integer.parseInt(statusCode);
						if(_statusCode != 0) {
							CmLog.debug(String.format("%s\n(%s)", CmUtils.loadString(R.string.PostGallery_Msg_Failed), response));
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onCompleted(boolean completed, Throwable exception) {
		super.onCompleted(completed, exception);
		// The callback runs only when completed is true, and then even if no status was parsed
		// (-1).
		if(completed == true) {
			_completeAction.action(_statusCode, _ticket, _recordId, _url);
		}
	}
	
}
