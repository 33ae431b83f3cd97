/*
 * Turns a drag into a position relative to a base point, optionally snapping the movement to one
 * axis once its direction is clear. begin records the touch origin and base and picks the starting
 * state; each move lets the current state filter the offset and possibly replace itself, then
 * publishes base plus the filtered offset in x and y.
 */
package com.zenvitec.df.sprite;

import android.graphics.PointF;

/**
 * DirectionalLock detect direction of panning target in order to lock
 * something of pan direction.
 * 
 */
class DirectionalLock {

	private PointF begin = new PointF();
	private PointF base = new PointF();
	private St st = new St(0,0);
	
	float x;
	float y;
	
	private boolean enabled;
	
	boolean isEnabled() {
		return enabled;
	}
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	void begin(float xo, float yo, PointF base) {
		begin.set(xo, yo);
		this.base.set(base);
		st = enabled ? new Undetermined(0,0) : new St(0,0);
	}
	 
	void move(float x, float y) {
		float dx = x-begin.x;
		float dy = y-begin.y;
		
		st = st.process(dx, dy);
		this.x = base.x+st.dx;
		this.y = base.y+st.dy;
	}
	
	/// displacement without any lock
	static class St {
		float dx, dy;
		
		St(float dx, float dy) {
			this.dx = dx;
			this.dy = dy;
		}
		
		St process(float dx, float dy) {
			this.dx = dx;
			this.dy = dy;
			return this;
		}
	}

	/// direction not decided yet
	static class Undetermined extends St {

		Undetermined(float dx, float dy) {
			super(dx, dy);
		}

		@Override
		St process(float dx, float dy) {
			St st = this;
			float ax = Math.abs(dx);
			float ay = Math.abs(dy);
			// Traced: a drag of (50, 10) stays undetermined but reports dy as 0; (120, 20) locks
			// Horizontal; the diagonal (110, 90) becomes an unlocked St for the rest of the
			// gesture.
			if (ax > 0 && ay / ax < 0.3) {
				dy = 0;
				if (ax > 100) {
					return new Horizontal(dx, 0);
				}
			}
			else if (ay > 0 && ax / ay < 0.3) {
				dx = 0;
				if (ay > 100) {
					return new Vertical(0, dy);
				}
			}
			else if (ax > 100 || ay > 100) {
				return new St(dx, dy);
			}
			this.dx = dx;
			this.dy = dy;
			return st;
		}
	}
	
	/// locked to vertical movement
	static class Vertical extends St {

		Vertical(float dx, float dy) {
			super(dx, dy);
		}

		@Override
		St process(float dx, float dy) {
			this.dx = 0;
			this.dy = dy;
			return this;
		}
	}
	
	/// locked to horizontal movement
	static class Horizontal extends St {

		Horizontal(float dx, float dy) {
			super(dx, dy);
		}

		@Override
		St process(float dx, float dy) {
			this.dx = dx;
			this.dy = 0;
			return this;
		}
	}
	
}
