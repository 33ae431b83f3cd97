/*
 * Draws a note-count badge over an ImageView's image: a blurred, downward-offset shadow circle,
 * then a red circle, then the count in white. Counts of 1 to 9 and 10 to 99 are drawn at different
 * x positions, 100 or more shows "...", and zero or negative counts draw no badge. Setting a count
 * does not redraw the view; it shows on the next draw.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

public class TreeIconView extends ImageView {
	
	private Paint _shadowPaint = new Paint();
	private Paint _paintBadge = new Paint();
	private Paint _paintText = new Paint();
	private int _noteCount = 0;

	// コンストラクタ
	public TreeIconView(Context context) {
		super(context);

		// ソフトウェアレイヤーで描画する
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		_shadowPaint.setStyle(Paint.Style.FILL );
		_shadowPaint.setColor(Color.argb(0x80,0,0,0));
		// The blur radius is a third of the badge radius.
		BlurMaskFilter blur = new BlurMaskFilter((float) (CabinetDef.FOLDER_TREE_ICON_BADGE_SIZE/3), BlurMaskFilter.Blur.NORMAL); 
		_shadowPaint.setMaskFilter(blur);

		_paintBadge.setAntiAlias(true);
		_paintBadge.setColor(Color.RED);
		
		_paintText.setAntiAlias(true);
		_paintText.setColor(Color.WHITE);
		_paintText.setTextSize(CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_SIZE);
		
	}

	void setNoteCount(int noteCount) {
		_noteCount = noteCount;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (_noteCount > 0) {
			// The shadow is drawn first and offset down by FOLDER_TREE_ICON_BADGE_SHADOW, so the
			// badge covers all of it except a blurred lower edge.
			canvas.drawCircle( CabinetDef.FOLDER_TREE_ICON_BADGE_X,
							   CabinetDef.FOLDER_TREE_ICON_BADGE_Y + CabinetDef.FOLDER_TREE_ICON_BADGE_SHADOW,
							   CabinetDef.FOLDER_TREE_ICON_BADGE_SIZE,
							   _shadowPaint);

			canvas.drawCircle( CabinetDef.FOLDER_TREE_ICON_BADGE_X,
							   CabinetDef.FOLDER_TREE_ICON_BADGE_Y,
							   CabinetDef.FOLDER_TREE_ICON_BADGE_SIZE,
							   _paintBadge);

			if (_noteCount > 0 && _noteCount < 10) {
				// A count of 7 is drawn at TEXT_X, 42 at TEXT_X2, and 150 becomes "..." at
				// TEXT_X2.
				canvas.drawText(_noteCount + "",          CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_X,  CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_Y, _paintText );
			} else if (10 <= _noteCount && _noteCount < 100) {
				canvas.drawText(_noteCount + "",          CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_X2, CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_Y, _paintText );
			} else if (100 <= _noteCount) {
				canvas.drawText("...",                    CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_X2, CabinetDef.FOLDER_TREE_ICON_BADGE_TEXT_Y, _paintText );
			}
		}
	}
}
