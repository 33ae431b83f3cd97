/*
 * Builds a thumbnail for a background-image library entry. After inflating the note layout, a
 * background task sizes the thumbnail view to fit a square frame scaled from the page's thumbnail
 * width. It then decodes a subsampled bitmap and posts that bitmap and the frame's visibility
 * change to the UI thread. The remaining hooks do nothing.
 */
package com.zenvitec.ui.library.bgimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.Size;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.library.item.LibraryPartView;

public class LibraryBgImagePartView extends LibraryPartView {

	static final int ICON_MARGIN_HEIGHT = 10;
	static final int ICON_MARGIN_WIDTH  = 20;
	static final int ICON_WIDTH = 90;

	public LibraryBgImagePartView(Context context) {
		super(context);
	}

	@Override
	protected void initCanvas() {
		Size thumbnailSize = m_pageView.getThumbnailSize();
		// Scale is relative to the base width of 130. For example, a thumbnail width of 195 gives
		// a scale of 1.5 and a frame of 90 × 1.5 = 135. A non-positive scale skips all setup.
		float scale = thumbnailSize.width/(float)LibraryBgImagePageView.THUMBNAIL_WIDTH;
		if (!(scale<=0)) {

			final int frameSize = (int)(ICON_WIDTH*scale);

			
			inflate(getContext(), R.layout.library_note, this);
			setClipChildren(false);
			
			String path = (String)m_partDic.get("imagePath");
			
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
	
					int iconWidth  = frameSize;
					int iconHeight = frameSize;
					boolean noImage;
					// A null or empty path leaves the thumbnail as a frameSize square with no
					// bitmap.
					if (null==path || path.length()==0) {
						noImage = true;
					} else {
						noImage = false;
					}
					int imageWidth = 0;
					int imageHeight = 0;

					BitmapFactory.Options option = new BitmapFactory.Options();
					
					if (!noImage) {
						option.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, option);
						imageWidth = option.outWidth;
						imageHeight = option.outHeight;
						
						// The longer side fills frameSize and the other side keeps the aspect
						// ratio; for example, 400 by 200 in a 135 frame gives 135 by 67. Zero
						// bounds are treated as no image.
						if (imageWidth!=0 && imageHeight!=0) {
							if (imageWidth > imageHeight) {
								iconHeight = (int)(frameSize * ((float)imageHeight/(float)imageWidth));
							} else {
								iconWidth = (int)(frameSize * ((float)imageWidth/(float)imageHeight));
							}
						} else {
							noImage = true;
						}
					}

					m_thumbnail = (ImageView)findViewById(R.id.image_library_thumbnail);
					

					{
						ViewGroup.LayoutParams tp = m_thumbnail.getLayoutParams();
						tp.width  = iconWidth;
						tp.height = iconHeight;
						
						if (!noImage) {

							option.inJustDecodeBounds = false;
							// 実画像の解像度を下げるためにinSampleSizeを設定して読み込み時に縮小する
							int scaleW = (imageWidth + Math.max(iconWidth, 1) - 1) / Math.max(iconWidth, 1);
							int scaleH = (imageHeight + Math.max(iconHeight, 1) - 1) / Math.max(iconHeight, 1);
							
							option.inSampleSize = Math.max(scaleW, scaleH);
							
							final Bitmap bm = BitmapFactory.decodeFile(path, option);

							try {
								// An exception while posting to the UI thread is caught and
								// ignored.
								CmTaskManager.getInstance().runOnUIThread(new Runnable() {
									@Override
									public void run() {
										m_thumbnail.setImageBitmap(bm);
									}
								});
							}
							catch (Exception e) {
								
							}
						}
					}
					
					final FrameLayout thumbnailFrame = (FrameLayout)findViewById(R.id.image_library_thumbnail_layout);
					try {
						CmTaskManager.getInstance().runOnUIThread(new Runnable() {
							@Override
							public void run() {
								// The frame is shown whether or not a bitmap was decoded.
								thumbnailFrame.setVisibility(View.VISIBLE);
							}
						});
					}
					catch (Exception e) {
						
					}
					return null;
				}
			};

			thumbnailTaskExecute(task);

		}
	}

	/**
	 * Context menu, long press and selection are all ignored for background images.
	 */
	@Override
	protected void showContextMenu(LbConstants.LbPageType _pageType) {
	}

	@Override
	public void onLongPressed(MotionEvent e) {
	}

	@Override
	public void onSelect(View view, Object partView, Object arg1) {
	}

}
