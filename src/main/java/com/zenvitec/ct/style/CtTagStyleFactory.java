/*
 * Single shared factory that creates tag styles either directly by kind or by rebuilding them from
 * a saved model, dispatching on its "type" property.
 */
package com.zenvitec.ct.style;

import com.zenvitec.df.model.IModel;

public final class CtTagStyleFactory {

	private static final CtTagStyleFactory SINGLETON = new CtTagStyleFactory();

	public static CtTagStyleFactory instance() {
		return SINGLETON;
	}

	private CtTagStyleFactory() {
	}

	public CtTagStyle createColorIndexStyle(int colorIndex) {
		return new CtColorIndexTagStyle(colorIndex);
	}
	
	public CtTagStyle createVoiceTagStyle() {
		return new CtVoiceTagStyle();
	}

	public CtTagStyle createStyle(IModel model) {
		CtAbstractTagStyle style = null;

		// A missing "type" gives CT_STYLE_UNKNOWN, so the default branch returns null; an unmapped
		// value throws from enumOf.
		CtTagStyleType type = CtTagStyleType.enumOf(model.getPropertyAsInt("type", CtTagStyleType.CT_STYLE_UNKNOWN.getValue()));
		switch (type) {
		case CT_STYLE_COLORINDEX:
			style = new CtColorIndexTagStyle(model);
			break;
		case CT_STYLE_VOICE:
			style = new CtVoiceTagStyle(model);
			break;
		default:
			break;
		}

		return style;
	}
}
