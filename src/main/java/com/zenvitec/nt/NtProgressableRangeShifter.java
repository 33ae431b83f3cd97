/*
 * Passes progress calls on to another progress UI, mapping a fraction from 0 to 1 into the
 * sub-range between min and max, so that one step can report its share of a larger job. Text
 * updates and finish are forwarded unchanged.
 */
package com.zenvitec.nt;

import javax.annotation.Nonnull;

public class NtProgressableRangeShifter implements INtProgressUI
{
    @Nonnull
    private final INtProgressUI m_progress;
    private final float m_minValue;
    private final float m_maxValue;
    
    public float getMinValue() { return m_minValue; }
    public float getMaxValue() { return m_maxValue; }
    
    public NtProgressableRangeShifter(@Nonnull INtProgressUI progress, float min, float max)
    {
    	m_progress = progress;
    	m_minValue = min;
    	m_maxValue = max;
    }

	public void setProgressText(String msg)
	{
		m_progress.setProgressText(msg);
	}
	
	public void progress(float n)
	{
		// For example, min 0.5 and max 0.8 with n 0.5 give 0.65. n is not clamped, so values
		// outside 0 to 1 map outside the range.
		float shiftedProgress = m_minValue + (m_maxValue - m_minValue) * n;
		m_progress.progress(shiftedProgress);
	}
	
	public void finish()
	{
		m_progress.finish();
	}
}
