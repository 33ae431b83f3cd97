package com.zenvitec.df.sprite;

/**
 * Equations of motion that are applied to the sprite animation.
 * They are used to make a slick movement of the contents.
 */
public interface Equations {
	float f(float t, float b, float c, float d);
	
	public static final Equations easeNone = new Equations() {
		@Override
		public float f(float t, float b, float c, float d) {
			// Linear: t is elapsed time, b the start, c the change, d the duration; t equal to d
			// gives b+c. d must not be zero.
			return c * t / d + b;
		}
	};
	
	public static final Equations easeOutQuad = new Equations() {
		@Override
		public float f(float t, float b, float c, float d) {
			t /= d;
			// Decelerating curve: with t normalised to 0..1 the result is b+c*(2t-t²), so it is
			// b+0.75c at t=0.5.
			return -c * t*(t-2) + b;
		}
	};
}
