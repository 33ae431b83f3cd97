/*
 * Draws a square grid across the content at gl-pitch spacing. Solid, dotted and dashed styles give
 * full lines, while DOT and CROSS put a dot or a small cross on each grid point. It also registers
 * each row's y for sticky selection. collectDescription maps the same gl- properties to a
 * description without an instance, and init builds the style that updateFormSprite needs.
 */
package com.zenvitec.un.form;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.nt.NtUnitController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UnSquaredUnit extends UnFormBase {
	public static final String MODELTYPE = "$squared";

	/**
	 * Collects the form description of a squared unit.
	 * @return the description, or null if the line style has none
	 */
	public static Map<String, Object> collectDescription(IModel unitModel) {
		Map<String, Object> info = new HashMap<String, Object>();

		int gl_style = unitModel.getPropertyAsInt("gl-style", UnFormLineStyle.LineStyle.SOLID.getIntValue());

		// Solid, dotted and dashed all describe as a grid; any style not listed yields null.
		switch(UnFormLineStyle.LineStyle.valueOf(gl_style)) {
		case SOLID:
		case DOTTED:
		case DASHED:
			info.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_SQUARED_GRID);
			break;
		case DOT:
			info.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_SQUARED_DOT);
			break;
		case CROSS:
			info.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_SQUARED_CROSS);
			break;
		default:
			return null;
		}

		// The description's default pitch is 5 mm, as in pitch(), so units without a stored
		// pitch report the value that is drawn.
		info.put("lsp", DfUtility.mmFromPoint((float) unitModel.getPropertyAsDouble("gl-pitch", DfUtility.pointFromMm(5.0f))));

		return info;
	}

	public UnSquaredUnit(ControllerContext controller, IModel unitModel, String type) {
		super(controller, unitModel, type);
	}

	protected void init(ControllerContext controller) {
		super.init(controller);
		Map<String, Object> defs = new HashMap<String, Object>();
		defs.put("style", UnFormLineStyle.LineStyle.SOLID);
		m_gl_style= new UnFormLineStyle(_model, "gl-", defs);
	}
	protected void initAfter(ControllerContext controller, int restoreIndex) {
		super.initAfter(controller, restoreIndex);
	}

	public class ModelDef extends NtUnitController.ModelDef {
		public static final int VERSION_LATEST = 1;
	};


	UnFormLineStyle m_gl_style;

	public float pitch() {
		float defvalue = DfUtility.pointFromMm(5.0f);
		return (float) _model.getPropertyAsDouble("gl-pitch", defvalue);
	}
	public double radius() {
		float rValue = DfUtility.pointFromMm(0.2f);
		return _model.getPropertyAsDouble("gl-radius", rValue);
	}
	public MMJVAlign valign() {
		return MMJVAlign.valueOf(
				_model.getPropertyAsInt("gl-valign", 2)
		);
	}
	public MMJHAlign halign() {
		return MMJHAlign.valueOf(
				_model.getPropertyAsInt("gl-halign", 2)
		);
	}
	public int border() {
		return _model.getPropertyAsInt("border", 1);
	}

	protected void updateFormSprite(ControllerContext.MediaType mediatype) {
		float width = getContentWidth();
		float height = getContentHeight();

		float pitch = pitch();
		int border = border();
		// With border 1, only whole cells are drawn and halign and valign place the leftover
		// space; any other border rounds up, so the grid can overrun. Width 100 at pitch 15 gives
		// 6 cells and x_limit 90 with border 1, and 7 cells and x_limit 105 otherwise.
		float x_times = (float) (border == 1 ? Math.floor(width / pitch) : Math.ceil(width / pitch));
		float y_times = (float) (border == 1 ? Math.floor(height / pitch) : Math.ceil(height / pitch));
		float x_limit = x_times * pitch;
		float y_limit = y_times * pitch;

		// for halign and valign
		float x_offset = 0;
		float y_offset = 0;
		if(border == 1) {
		  x_offset = boxOffsetX(halign(), width, x_limit);
		  y_offset = boxOffsetY(valign(), height, y_limit);
		}

		HashSet<Float> hLines = new HashSet<Float>(); // store the horizontal line Y coord.
		float hLineOffset = _sprite.getY() + getMarginTop() + getPaddingTop();

		Graphics graphics = m_formSprite.getGraphics();
		m_gl_style.applyToGraphics(graphics);

		UnFormLineStyle.LineStyle ls = m_gl_style.getStyle();
		// DOT and CROSS mark all (x_times + 1) * (y_times + 1) grid points instead of drawing
		// lines.
		if (UnFormLineStyle.LineStyle.DOT == ls || UnFormLineStyle.LineStyle.CROSS == ls) {

			if(UnFormLineStyle.LineStyle.DOT == ls) {
				// A dot is a filled circle in the line colour with zero line width, of radius
				// gl-radius, 0.2 mm by default; each cross arm reaches the same radius on both
				// sides.
				graphics.setFillPaint(graphics.getLinePaint());
				graphics.setLineWidth(0f);
			}
			float radius = (float) radius();
			for (int x = 0; x <= x_times; x++) {
			  float x_pos = x * pitch + x_offset;
			  for (int y = 0; y <= y_times; y++) {
				  float y_pos = y * pitch + y_offset;
					// Each row is recorded once, from the first column.
					if (x == 0) {
						hLines.add(y_pos + hLineOffset);
					}
					if (UnFormLineStyle.LineStyle.DOT == ls) {
						graphics.drawCircle(x_pos, y_pos, radius);
					} else if (UnFormLineStyle.LineStyle.CROSS == ls) {
						graphics.moveTo(x_pos - radius, y_pos);
						graphics.lineTo(x_pos + radius, y_pos);
						graphics.moveTo(x_pos, y_pos - radius);
						graphics.lineTo(x_pos, y_pos + radius);
					} else {
						assert(false);
					}
				}
			}
		} else {
			// Border 1 also draws the edges at index 0; other values skip them, and only border 0
			// still registers the top edge.
			for (int x = (border == 1 ? 0 : 1); x <= x_times; x++) {
				float x_pos = x * pitch + x_offset;
				graphics.moveTo(x_pos, y_offset);
				graphics.lineTo(x_pos, y_offset + y_limit);
			}
			if(border == 0) {
				hLines.add(hLineOffset);
			}
			for (int y = (border == 1 ? 0 : 1); y <= y_times; y++) {
				float y_pos  = y * pitch + y_offset;
				graphics.moveTo(x_offset, y_pos);
				graphics.lineTo(x_offset + x_limit, y_pos);
				// Rows below the form sprite's height are drawn but not registered.
				if (y_pos <= m_formSprite.getHeight()) {
					hLines.add(y_pos + hLineOffset);
				}
			}
		}
		graphics.closePath();

		// regist position of horizontal line for sticky selection
		registHLineInfo(hLines);
	}


}
