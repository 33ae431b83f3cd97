/*
 * Posts a shared note to the gallery and keeps the returned URL. It uploads the note file, its
 * thumbnail bytes, title and text for a room. The server answers in plain text: a reply starting
 * with 0 is success and its second line is the URL; -1 and other prefixes show alerts. When the
 * task completes while closing, onCompleted passes the url field to the complete action given to
 * the constructor. That value is null whenever a step failed or the task returned early.
 */
package com.zenvitec.ns.task;

import android.content.res.Resources;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForPostGallery;
import com.zenvitec.ns.ui.NsCollaboWaitView;

/** NsCollaboBgTaskForPostGallery: Task [PostGallery]
 *  - Post a shared note to the gallery and receive its URL.
 */
public class NsCollaboBgTaskForPostGallery extends NsCollaboBgTaskBase {
	public NsCollaboBgTaskForPostGallery(INsCollaboAction afterAction, INsCollaboBgTaskForPostGalleryCompleteAction _action) {
		super(afterAction); m_completeAction = _action;
	}

	public String roomId;
	public String shareFile;
	public byte[] thumbnailData;
	public String title;
	public String text;
	public String url;
	
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void taskExec() {
		
		// A missing room id, share file or thumbnail returns without an alert, leaving url null.
		if (roomId == null || roomId.length()==0 || shareFile == null || shareFile.length()==0 || thumbnailData == null) {
			return;
		}

		RETRY_LOOP:
		{
			NsCollaboWaitView waitView = this.getWaitView();
			waitView.setMessage(R.string.PostGallery_Requesting);
			// The upload cannot be cancelled from the wait view.
			waitView.cancelable(false);

			String jsonStr = null;

			NsCollaboURLConnectionForPostGallery c = new NsCollaboURLConnectionForPostGallery(this);

			c.roomId = roomId;
			c.shareFile = shareFile;
			c.thumbnailData = thumbnailData;
			c.title = title;
			c.text = text;
			
			try {
				jsonStr = c.responseStringFromRequest();
				if (jsonStr == null) {
					break RETRY_LOOP;
				}
			}
			catch (Exception ex) {
				CmLog.error(ex, "NsCollaboBgTaskForPostGallery.taskExec");

				NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(ex, R.string.PostGallery_Msg_Failed));
				break RETRY_LOOP;
			}
			
			CmLog.debug("[MMJNsCollaboBgTaskForPostGallery] response\n%s", jsonStr);
			
			// Only prefixes are checked. A reply of -1 is not treated as success, and any reply
			// whose first character is 0 is.
			if (!jsonStr.startsWith("0")) {
				if (jsonStr.startsWith("-1")) {
					NsCollaboUtils.showAlertMessage(R.string.PostGallery_Error_1);
				}
				else {
					String resultStr = jsonStr;
					Resources resources = CmUtils.getApplicationContext().getResources();
					// For replies other than -1, the whole raw reply is appended under the failure
					// text.
					NsCollaboUtils.showAlertMessage(String.format("%s\n%s", resources.getString(R.string.PostGallery_Msg_Failed), resultStr));
				}
				break RETRY_LOOP;
			}
			
			// 2行目が URL
			String resultStr = jsonStr;
			String[] params = resultStr.split("\r\n|\r|\n", 0);
			String url1 = null;
			if (params != null) {
				int n = 0;
				for (; n < params.length; ++n) {
					if (n == 1) {
						url1 = params[n];
					}
				}
			}

			this.url = url1;
		}

	}

	@Override
	protected void onCompleted(boolean isClosing, Throwable exception) {
		// The base completion runs first, and only then is the URL handed to the callback.
		super.onCompleted(isClosing, exception);
		
		// The callback fires only when isClosing is true, with url possibly null.
		if (isClosing) {
			m_completeAction.action(this.url);			
		}
	}
	
	/**
	 * The callback that receives the gallery URL; it is assigned only in the constructor.
	 */
	INsCollaboBgTaskForPostGalleryCompleteAction m_completeAction;
}
