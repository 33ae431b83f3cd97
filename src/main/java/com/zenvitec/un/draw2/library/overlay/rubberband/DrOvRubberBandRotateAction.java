/*
 * Turns a rubber-band frame about the centre of its content bounds during a drag. prepare records
 * the starting angle, the pivot and the pointer's starting bearing from the pivot. start reads the
 * rotation step and the optional snap angles. Each update turns the pointer's change in bearing
 * into a whole number of steps and applies it only when that number changes. cancel puts the
 * starting angle back, and start must run before update because update divides by m_step.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

//-----------------------------------------------------------------------------
class DrOvRubberBandRotateAction extends DrOvRubberBandAction
{
	float	m_angle;
	float	m_offset;
	float[]	m_adsorptionAngles;
	float	m_adsorptionMargin;
	float	m_step;
	int		m_count;
	
	//-------------------------------------------------------------------------
	@Override
	void prepare()
	{
		m_type = DrOvRubberBandAction.Type.FRAME_ROTATED;
		super.prepare();
		
		m_angle = m_rubberband.angleInRadians() ;
		
		RectEx bounds = m_rubberband.contentBounds();
		m_fixedPoint = new PointF(IOSUtil.CGRectGetMidX(bounds), IOSUtil.CGRectGetMidY(bounds));
		
		// Bearing of the press point from the pivot; update subtracts it so the frame turns by how
		// far the pointer has swung, not by where the frame was grabbed.
		m_offset = (float ) Math.atan2((m_start.y - m_fixedPoint.y), (m_start.x - m_fixedPoint.x));
	}
	
	//-------------------------------------------------------------------------
	@Override
	void start()
	{
		int stepInDegrees = m_rubberband.rotationStep();
		// A step of 0 becomes 0.1 degree, so update never divides by zero; a step of 15 gives
		// about 0.2618 radians.
		m_step = (float) Math.toRadians(stepInDegrees == 0 ? 0.1 : stepInDegrees);
		
		float[] adsorptionAnglesInDegrees = m_rubberband.adsorptionAngles();
		if (adsorptionAnglesInDegrees != null)
		{
			int length = adsorptionAnglesInDegrees.length;
			if (length > 0)
			{
				m_adsorptionAngles = new float[length];
				for (int i= 0; i < length; ++i)
					m_adsorptionAngles[i] = principal_angle(Math.toRadians(adsorptionAnglesInDegrees[i]));
				m_adsorptionMargin = m_rubberband.adsorptionMargin() * m_rubberband.scale();
			}
		}
	}
	
	//-------------------------------------------------------------------------
	@Override
	boolean update()
	{
		if (!super.update())
			return false;
		
		float dx = m_point.x - m_fixedPoint.x;
		float dy = m_point.y - m_fixedPoint.y;
		float delta = principal_angle(Math.atan2(dy, dx) - m_offset);
		if (m_adsorptionAngles != null)
		{
			// snap to an adsorption angle when within the margin (converted to an angle at distance r)
			float r = (float) Math.hypot(dx, dy);
			// A margin of 10 at r = 100 gives theta = atan(0.1), about 5.7 degrees, so the snap
			// zone narrows as the pointer moves away from the pivot.
			float theta = (float) Math.atan(m_adsorptionMargin / r);
			for (float adsorptionAngle : m_adsorptionAngles)
			{
				float diff = principal_angle(m_angle + delta - adsorptionAngle);
				if ((-theta <= diff) && (diff <= theta))
				{
					// The first match in array order wins, and the snapped delta is still rounded
					// to whole steps below.
					delta = principal_angle(adsorptionAngle - m_angle);
					break;
				}
			}
		}

		// With a 15 degree step, a swing of 0.3 radians gives 0.3 / 0.2618, about 1.15, which
		// rounds to count 1, so the frame turns exactly 15 degrees. An unchanged count returns
		// false and leaves the frame as it is.
		int count = Math.round(delta / m_step);
		if (count == m_count)
			return false;
		m_count = count;
		
		m_deltaAngle = m_count * m_step;
		
		m_rubberband.setAngleInRadians(m_angle + m_deltaAngle);
		
		return true;
	}
	
	//-------------------------------------------------------------------------
	@Override
	void cancel()
	{
		super.cancel();

		m_rubberband.setAngleInRadians(m_angle);
	}
	
	//-------------------------------------------------------------------------
	// normalizes an angle into (-PI, PI]
	private float principal_angle(double angleInRadians)
	{
		final double ANGLE_2PI = Math.PI * 2.0;
		// Java's % keeps the sign of the dividend, so both ends are folded: 3π/2 becomes -π/2 and
		// -π becomes π.
		double angleOnPI = (angleInRadians % ANGLE_2PI);
		if (angleOnPI > Math.PI)
			return (float) (angleOnPI - ANGLE_2PI);
		else if (angleOnPI <= -Math.PI)
			return (float) (angleOnPI + ANGLE_2PI);
		else
			return (float) angleOnPI;
	}
}
