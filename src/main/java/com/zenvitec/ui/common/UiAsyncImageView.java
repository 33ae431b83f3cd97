/*
 * An image view that fetches an image from a URL on an executor, decodes it subsampled to fit a
 * maximum size, and stays invisible until the result arrives. m_task marks the current load; a
 * task that is no longer current closes its stream, and its result is ignored. m_iStream holds the
 * stream being read, so abort, called by loadImageURL or when the window is hidden, can close it
 * on a background runnable. The view's monitor guards m_iStream.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.Size;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class UiAsyncImageView extends ImageView {
	public UiAsyncImageView(Context context) {
		super(context);
	}

	//-----------------------------------------------------------------
	// Variables
	//-----------------------------------------------------------------
	Size m_maxSize;
	InputStream m_iStream;
	/**
	 * Written on the calling thread and read from the background and completion callbacks, so it
	 * is volatile.
	 */
	volatile LoadImageTask m_task;

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility!=VISIBLE) {
			abort();
		}
	}

	public void abort() {
		synchronized (this) {
			if (m_iStream!=null) {
				final InputStream iStream = m_iStream;
				// The close is handed to a background runnable so abort's caller doesn't wait on
				// it.
				CmTaskManager.getInstance().requestRunOnBackground(new Runnable() {
					@Override
					public void run() {
						try {
							iStream.close();
						}catch(Throwable e) {}
					}

				});
			}
			m_iStream = null;
		}
	}

	public void loadImageURL(String urlString,Size maxSize) {
		loadImageURL(urlString,maxSize,AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadImageTask extends AsyncTask<String,Void,Bitmap> {

		public LoadImageTask() {
		}

		/**
		 * The stream is registered only if this task is still current; otherwise it is closed and
		 * the thrown IOException ends the load with a null bitmap.
		 */
		private InputStream openStream(URL url) throws IOException {
			InputStream iStream = url.openStream();
			synchronized (UiAsyncImageView.this) {
				if (m_task==this) {
					m_iStream = iStream;
					return iStream;
				}
			}
			iStream.close();
			throw new IOException("superseded");
		}

		private void releaseStream(InputStream iStream) {
			synchronized (UiAsyncImageView.this) {
				// Clears the field only if it still holds this stream, so a newer task's stream
				// isn't lost.
				if (m_iStream==iStream) {m_iStream = null;}
			}
			if (iStream!=null) {
				try {
					iStream.close();
				}catch(Throwable e) {}
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap newImage = null;
			InputStream iStream = null;

			try {
				URL url = new URL(params[0]);
				iStream = openStream(url);

				// まずサイズのみ取得
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// The first pass reads only the bounds and consumes the stream, so the URL is
				// opened again for the real decode.
				BitmapFactory.decodeStream(iStream, null, opts);
				iStream.close();

				int w = opts.outWidth;
				int h = opts.outHeight;

				opts.inJustDecodeBounds = false;

				// 最大サイズに収まるように間引き率を決めてデコード
				int sw = (m_maxSize.width+w-1)/m_maxSize.width, sh = (m_maxSize.height+h-1)/m_maxSize.height;
				iStream = openStream(url);
				opts.inSampleSize = Math.max(sw, sh);
				newImage = BitmapFactory.decodeStream(iStream, null, opts);
			} catch (Exception e) {
			} finally {
				// Closes whichever stream was opened last, including on failure.
				releaseStream(iStream);
			}

			return newImage;
		}

		@Override
		protected void onPostExecute(Bitmap tmpBitmap) {
			// Results from a task that has been replaced are dropped.
			if (m_task!=this) {return;}
			// On failure, 10 px padding is applied instead of an image.
			if (tmpBitmap!=null) {setImageBitmap(tmpBitmap);}
			else{setPadding(10, 10, 10, 10);}

			m_maxSize = null;
			setVisibility(VISIBLE);
		}
	}

	public void loadImageURL(final String url,Size maxSize,final Executor executor) {
		abort();

		// A null or empty URL or a null executor clears the image without starting a task.
		if (url==null || url.length()==0 || executor==null) {
			setImageBitmap(null);
			return;
		}

		setVisibility(INVISIBLE);
		m_maxSize = maxSize;
		try {
			// Assigned before execution so openStream sees this task as current.
			m_task = new LoadImageTask();
			m_task.executeOnExecutor(executor,url);
		}

		catch(RejectedExecutionException __) {
			// 実行できなかった場合は少し待って再試行
			Handler handler = CmTaskManager.getInstance().getHandler();
			Runnable job = new Runnable() {
				@Override
				public void run() {
					try {
						m_task = new LoadImageTask();
						m_task.executeOnExecutor(executor,url);
					}catch(RejectedExecutionException e) {
					}catch (IllegalStateException e) {
					}
				}
			};
			// One retry after 500 ms; a second rejection is swallowed with no further attempt.
			handler.postDelayed(job,500);
		}
	}
}
