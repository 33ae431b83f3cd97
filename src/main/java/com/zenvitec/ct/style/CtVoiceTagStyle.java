/*
 * Style for voice tags, drawn as a play-track button image. Each constructor loads two button
 * bitmaps from app resources, one for thumbnails and one for sprites. Equality and hashing depend
 * only on the base type.
 */
package com.zenvitec.ct.style;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.noteanytime.R;

class CtVoiceTagStyle extends CtAbstractTagStyle {
	private Bitmap playTrackBtnOnPages;
	private Bitmap playTrackBtnOnContents;
	
	CtVoiceTagStyle() {
		super(CtTagStyleType.CT_STYLE_VOICE);
		this.playTrackBtnOnPages = ImageUtils.loadAssetBitmap(R.drawable.play_track_btn_on_pages);
		this.playTrackBtnOnContents = ImageUtils.loadAssetBitmap(R.drawable.play_track_btn_on_contents);
	}

	CtVoiceTagStyle(IModel model) {
		super(model);
		this.playTrackBtnOnPages = ImageUtils.loadAssetBitmap(R.drawable.play_track_btn_on_pages);
		this.playTrackBtnOnContents = ImageUtils.loadAssetBitmap(R.drawable.play_track_btn_on_contents);
	}


	@Override
	public void drawForDialog(Canvas c, RectEx r, String name) {
	}

	@Override
	public void drawForThumbnail(Canvas c, RectEx r, String name, CtTagInstance inst) {
		Bitmap playTrackBtn = this.playTrackBtnOnPages;
		// The whole bitmap is stretched into r, so its aspect ratio follows r rather than the
		// image.
		Rect src = new Rect(0, 0, playTrackBtn.getWidth(), playTrackBtn.getHeight());
		Rect dst = r.getRect();
		Paint p = new Paint();
		// Bitmap filtering smooths the scaled image.
		p.setFilterBitmap(true);
		c.drawBitmap(playTrackBtn, src, dst, p);
	}

	@Override
	public void drawForSprite(Sprite spr, RectEx r, String name, CtTagInstance inst) {
		Graphics g = spr.getGraphics();
		Bitmap playTrackBtn = this.playTrackBtnOnContents;
		// Scale fits the image height to r and is reused for the width so the aspect ratio is
		// kept; e.g. r.height 40 with an 80-pixel-high bitmap gives 0.5, so a 60-pixel-wide image
		// draws 30 wide.
		float scale = r.height / (float) playTrackBtn.getHeight();
		g.drawImage(r.x, r.y, playTrackBtn, scale, scale);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj != null && (obj instanceof CtVoiceTagStyle)) ? this.equalsCtVoiceTagStyle((CtVoiceTagStyle) obj) : false;
    }
	
	public boolean equalsCtVoiceTagStyle(CtVoiceTagStyle other) {
        // No extra state to compare; the loaded bitmaps are left out of equality.
        return (super.equalsCtAbstractTagStyle(other));
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
