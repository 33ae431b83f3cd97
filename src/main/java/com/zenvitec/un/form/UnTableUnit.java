/*
 * Draws a table of equal cells filling the content: ar-hcells columns by ar-vcells rows, 2 by 4 by
 * default. Inner horizontal and vertical lines each use their own style, and a border rectangle
 * comes last; all three styles default to solid.
 */
package com.zenvitec.un.form;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.nt.NtUnitController;

import java.util.HashMap;
import java.util.Map;

public class UnTableUnit extends UnFormBase {
	public static final String MODELTYPE = "$table";


	/**
	 * Table units contribute no form description.
	 * @return always null
	 */
	public static Map<String, Object> collectDescription(IModel unitModel) {
		return null;
	}

	public UnTableUnit(ControllerContext controller, IModel unitModel, String type) {
		super(controller, unitModel, type);
	}

	protected void init(ControllerContext controller) {
		super.init(controller);
		Map<String, Object> defs = new HashMap<String, Object>();
		defs.put("style", UnFormLineStyle.LineStyle.SOLID);
		m_bl_style = new UnFormLineStyle(_model, "bl-", defs);
		m_hl_style = new UnFormLineStyle(_model, "hl-", defs);
		m_vl_style = new UnFormLineStyle(_model, "vl-", defs);
	}
	protected void initAfter(ControllerContext controller, int restoreIndex) {
		super.initAfter(controller, restoreIndex);
	}


	public class ModelDef extends NtUnitController.ModelDef {
		public static final int VERSION_LATEST = 1;
	};


	UnFormLineStyle m_bl_style, m_hl_style, m_vl_style;

	public int h_cells() {
		return	_model.getPropertyAsInt("ar-hcells", 2);
	}
	public int v_cells() {
		return	_model.getPropertyAsInt("ar-vcells", 4);
	}

	protected void updateFormSprite(ControllerContext.MediaType mediatype) {
		float width = getContentWidth();
		float height = getContentHeight();
		Graphics graphics = m_formSprite.getGraphics();

		int h_cells = h_cells();
		int v_cells = v_cells();
		// Width 200 and height 100 with the defaults give 100 by 25 cells, so horizontal lines at
		// y 25, 50 and 75 and one vertical line at x 100; only the inner v_cells - 1 and h_cells -
		// 1 lines are drawn.
		float cellWidth = width / h_cells;
		float cellHeight = height / v_cells;

		m_hl_style.applyToGraphics(graphics);
		if (m_hl_style.enabled()) {
			for (float y = cellHeight, i = 0; i < v_cells - 1; i++, y += cellHeight) {
				graphics.moveTo(0, y);
				graphics.lineTo(width, y);
			}
			graphics.closePath();
		}

		m_vl_style.applyToGraphics(graphics);
		if (m_vl_style.enabled()) {
			for (float x = cellWidth, i = 0; i < h_cells - 1; i++, x += cellWidth) {
				graphics.moveTo(x, 0);
				graphics.lineTo(x, height);
			}
			graphics.closePath();
		}

		m_bl_style.applyToGraphics(graphics);
		// The border supplies the outer edges that the inner-line loops leave out.
		if (m_bl_style.enabled())
			graphics.drawRect(0, 0, width, height);
	}

}
