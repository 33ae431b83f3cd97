/*
 * Fetches document thumbnails from the cloud service and shows them in image views. addTask queues
 * each task on one single-thread executor, so downloads run one at a time in the order they were
 * submitted. Each task checks drive access and then requests the thumbnail for the current
 * contents revision, unless the document is known to have none for that revision. It saves the
 * thumbnail through the drive's document manager and then decodes the saved file on the UI thread
 * into the given view.
 */
package com.zenvitec.sd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.params.SdGetDocumentThumbnailParams;
import com.zenvitec.sd.cs.response.SdFileResult;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * サムネイルをオンラインで取得するためのクラス。
 */
public final class SdThumbnailLoader {
	
	private static SdThumbnailLoader _instance = new SdThumbnailLoader();
	private ExecutorService _executor = Executors.newSingleThreadExecutor();
	
	public static SdThumbnailLoader getInstance() {
		return _instance;
	}
	
	private SdThumbnailLoader() {
		
	}
	
	/** サムネイル取得 (オンライン)*/
	private class Task implements Runnable {
		
		private String _driveId;
		private String _docId;
		private Activity _activity;
		private ImageView _imageView;
		private Size _size;
			
		Task(String driveId, String docId, Activity activity, ImageView imageView, Size size) {
			_driveId = driveId;
			_docId = docId;
			_activity = activity;
			_imageView = imageView;
			_size = size;
		}
		
		@Override
		public void run() {
			SdDriveManager driveMan = SdDriveManager.getInstance();
			// Drives whose status has the access-denied bit set are skipped, and no request is
			// made for them.
			if ((driveMan.getDriveStatus(_driveId) & SdDriveBean.STATUS_ACCESS_DENIED) != SdDriveBean.STATUS_ACCESS_DENIED) {
				SdDriveDocumentManager docMan = driveMan.getDocumentManagerByDriveId(_driveId);
				SdDocumentMetaDataBean metadata = docMan.getDocumentInfo(_docId);
				String revision = metadata.getContentsRevision();		
				if (!docMan.isNothingThumbnailDocument(_docId, revision)) {
					SdCloudService cs = docMan.getCloudService();
					SdGetDocumentThumbnailParams params = new SdGetDocumentThumbnailParams();
					params.documentId = _docId;
					params.revision = revision;
					CmLog.debug("★");
					SdFileResult result = (SdFileResult)cs.executeWithAutoLoginFor("executeGetDocumentThumbnailWithParams", params);
					// An error code of zero marks success. The downloaded file is deleted after
					// the save attempt, including when reading it throws an IOException.
					if (result != null && result.errorCode == 0) {
						try {
							if (docMan.saveDocumentThumbnailWithData(SdUtils.readFileAsByte(result.file), _docId, revision, null)) {
								String thumbnailPath = docMan.getDocumentIconImagePath(_docId);
								if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
									// Views must be updated on the UI thread, so the bitmap is
									// decoded there from the saved path at the requested width and
									// height.
									CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
											@Override
											public void run() {
												Bitmap bmp = ImageUtils.createBitmapFromFile2(thumbnailPath, _size.width, _size.height);
												Drawable d = new BitmapDrawable(_activity.getResources(), bmp);
												_imageView.setImageDrawable(d);
												d.setCallback(null);
											}
										});
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						result.file.delete();
					}
					try {
						// Pauses the single worker after each request, so queued thumbnails are
						// fetched at least 200 ms apart.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public Future<?> addTask(String driveId, String docId, Activity activity, ImageView imageView, Size size) {
		return _executor.submit(new Task(driveId, docId, activity, imageView, size));
	}
	
	public void clearTask() {
	}
}
