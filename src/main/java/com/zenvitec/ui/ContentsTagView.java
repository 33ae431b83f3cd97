/*
 * Transparent view that draws a tag marker in its bottom-right corner. setTagInstances stores a
 * read-only copy of the list and asks for a redraw. onDraw has the first tag's class draw itself
 * into a 16 dp square at the bottom right. isHit tests whether a point falls in that same square.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.tag.CtTagClass;
import com.zenvitec.ct.tag.CtTagInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentsTagView extends View {

    /**
     * Reused on every draw so that no rectangle is allocated per frame; isHit builds its own.
     */
    private RectEx rect = new RectEx();
	private List<CtTagInstance> tagInstances;

	public ContentsTagView(Context context) {
		super(context);
		initialize();
	}
	public ContentsTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	public ContentsTagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}	
	
	void initialize() {
		
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	public List<CtTagInstance> getTagInstances() {
		
		return this.tagInstances;
	}
	
	public void setTagInstances(List<CtTagInstance> tagInstances) {
		
		// A null list is ignored and the previous tags are kept, but the view is still
		// invalidated.
		if (tagInstances != null) {

			// Copied and then wrapped, so later changes to the caller's list do not change what is
			// drawn, and getTagInstances callers cannot modify it.
			this.tagInstances = Collections.unmodifiableList(new ArrayList<CtTagInstance>(tagInstances));
		}
		this.invalidate();
	}
	
	public boolean isHit(Point point) {
		
		RectEx rect = new RectEx();
		
		// Same 16 dp square as onDraw. At 32 px in a 200x100 view the hit area spans x 168 to 200
		// and y 68 to 100, so the point must be in this view's own coordinates.
		rect.width = this.dpToPx(16);
		rect.height = this.dpToPx(16);
		rect.x = this.getWidth() - rect.width;
		rect.y = this.getHeight() - rect.height;

		return rect.getRect().contains(point.x, point.y);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST);
		
		if (null == this.tagInstances) {
			return;
		}

		for (CtTagInstance tagInstance : this.tagInstances) {
			
			CtTagClass tagClass = tagInstance.getTagClass();
			
			// 暫定で 16 dp に対応する px 数固定
			rect.width = this.dpToPx(16);
			rect.height = this.dpToPx(16);
			rect.x = this.getWidth() - rect.width;
			rect.y = this.getHeight() - rect.height;
			
			tagClass.drawForThumbnail(canvas, rect);
			// Returns after the first tag, so only the first instance is drawn even when the list
			// holds several; an empty list draws nothing.
			return;
		}
	}
	
	private int dpToPx(int dp) {
		
		Resources r = this.getResources();
       
        // applyDimension scales by display density and the cast truncates, so 16 dp at density 1.5
        // gives 24 px.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()
        );
	}
}
