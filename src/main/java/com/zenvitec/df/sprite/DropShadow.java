package com.zenvitec.df.sprite;

import android.graphics.RectF;

/**
 * A wrapper class for shadow parameter of Canvas object.
 */
public class DropShadow {
	public float x = 4, y = 4, blur = 4;
	public int color = 0xFF000000; // ARGB
	public float alpha = 1.0f;
	
	@Override
	public DropShadow clone() {
		DropShadow d = new DropShadow();
		d.x = this.x;
		d.y = this.y;
		d.blur = this.blur;
		d.color = this.color;
		d.alpha = this.alpha;
		return d;
	}
	
	/**
	 * Modify rectangle for inflate by drop shadow. 
	 */
	RectF inflate(RectF r) {
		if (r != null) {
			// A pooled rectangle avoids allocating on each call and must be returned to the pool.
			RectF tmp = Geometry.rectPool.withdraw();
			tmp.set(r);
			// The blur grows every side, then the shadow offset shifts it; the union keeps the
			// original area as well. For example, blur 4 and offset 4 turn 0,0-10,10 into
			// 0,0-18,18.
			tmp.inset(-blur, -blur);
			tmp.offset(x, y);
			r.union(tmp);
			Geometry.rectPool.deposit(tmp);
		}
		return r;
	}
	
	public int getARGB() {
		// The alpha field replaces the alpha byte of color; 0.5 gives 127, or 0x7F.
		int i = (int)(0xFF*alpha);
		return (i << 24)|(color & 0x00FFFFFF);
	}
	
	public String toString() {
		return "{DropShadow"+
		" x="+x+
		" y="+y+		
		" blur="+blur+
		" color=#"+Integer.toString(color & 0x00FFFFFF, 16)+ // without alpha
		" alpha="+alpha+"}";
	}
}
