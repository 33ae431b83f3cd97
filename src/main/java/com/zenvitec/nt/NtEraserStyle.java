/*
 * Value holder for one eraser's line width, which defaults to 1.0.
 */
package com.zenvitec.nt;

public class NtEraserStyle {
	private float m_lineWidth = 1.0f;

	public float getLineWidth() {return m_lineWidth;}
	public void setLineWidth(float lineWidth) {m_lineWidth = lineWidth;}

	@Override
	public String toString() {
		return String.format("width=%f", m_lineWidth);
	}
}
