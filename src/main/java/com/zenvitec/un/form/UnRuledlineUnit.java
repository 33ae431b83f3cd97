/*
 * Draws a ruled-paper background: horizontal lines at a fixed pitch, optional boxes beside each
 * line, an optional vertical margin line and optional diagonal lines, all read from model
 * properties under the rl-, cb-, ml-, dl- and ar- prefixes. init builds one line style per prefix
 * and adds a clipped child sprite for the diagonals; updateFormSprite needs that sprite, and
 * destroyController detaches it. updateFormSprite redraws the diagonals first, then the boxes,
 * whose column pushes the ruled lines right, then the ruled lines and margin line. It also
 * registers the ruled lines' y positions for sticky selection. collectDescription summarises the
 * same properties from a bare model, without an instance.
 */
package com.zenvitec.un.form;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtUnitController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UnRuledlineUnit extends UnFormBase {
	public static final String MODELTYPE = "$ruledline";

	/**
	 * Line styles for the boxes, diagonals, margin line and ruled lines, each read from the model
	 * under its own prefix.
	 */
	UnFormLineStyle m_cb_style;
	UnFormLineStyle m_dl_style;
	UnFormLineStyle m_ml_style;
	UnFormLineStyle m_rl_style;

	/**
	 * Collects the form description of a ruledline unit.
	 * @return the description, or null if the unit has none
	 */
	public static Map<String, Object> collectDescription(IModel unitModel) {
		Map<String, Object> info = null;
		int max_repeat   = unitModel.getPropertyAsInt("ar-repeat", 1024);

		// Only a unit whose ar-repeat is 1024, the same value as the default for a missing
		// property, is described; any other repeat limit, or an rl-style of NONE, yields null.
		if (max_repeat == 1024) {
			/* line */

			int rl_style = unitModel.getPropertyAsInt("rl-style", UnFormLineStyle.LineStyle.SOLID.getIntValue());
			if (rl_style != UnFormLineStyle.LineStyle.NONE.getIntValue()) {
				float pitch = (float) unitModel.getPropertyAsDouble("ar-pitch", DfUtility.pointFromMm(8));
				info = new HashMap<String, Object>();
				info.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_RULEDLINE);
				info.put("lsp", DfUtility.mmFromPoint(pitch));
			}
		}

		return info;
	}

	public UnRuledlineUnit(ControllerContext controller, IModel unitModel, String type) {
		super(controller, unitModel, type);
	}

	protected void init(ControllerContext controller) {
		super.init(controller);

		Map<String, Object> defs = new HashMap<String, Object>();
		defs.put("style", UnFormLineStyle.LineStyle.SOLID);
		// Only the ruled-line style gets a default, solid; the margin, box and diagonal styles
		// take whatever their properties hold.
		m_rl_style= new UnFormLineStyle(_model, "rl-", defs);
	  m_ml_style  = new UnFormLineStyle(_model, "ml-", null);
	  m_cb_style  = new UnFormLineStyle(_model, "cb-", null);
	  m_dl_style  = new UnFormLineStyle(_model, "dl-", null);

		// The diagonals live on their own clipped child sprite, so lines running past the content
		// are trimmed; drawDiagonalLine resizes it on every update.
		this.m_diagonalSprite = new Sprite();
	  m_diagonalSprite.setClipping(true);
	  m_diagonalSprite.setVisible(true);
	  m_diagonalSprite.setX(0);
	  m_diagonalSprite.setY(0);
	  m_diagonalSprite.setWidth(0);
	  m_diagonalSprite.setHeight(0);
	  m_formSprite.addChild(m_diagonalSprite);
	}
	protected void initAfter(ControllerContext controller, int restoreIndex) {
		super.initAfter(controller, restoreIndex);
	}
	public void destroyController(ControllerContext controller) {
	  if (m_diagonalSprite != null) {
		  m_formSprite.removeChild(m_diagonalSprite);
		  m_diagonalSprite.getGraphics().clear();
		  m_diagonalSprite = null;
	  }
	  super.destroyController(controller);
	}

	public class ModelDef extends NtUnitController.ModelDef {
		public static final int VERSION_LATEST = 1;
	};

	public float pitch() {
		return (float) _model.getPropertyAsDouble("ar-pitch", DfUtility.pointFromMm(8));
	}
	public int max_repeat() {
		return _model.getPropertyAsInt("ar-repeat", 1024);
	}
	public int rl_type() {
		return _model.getPropertyAsInt("rl-type", 1); // 1=with margin, 2=full
	}
	public int ml_type() {
		return _model.getPropertyAsInt("ml-type", 0); // 0=none, 1=full, 2=clipped
	}
	public float ml_offset() {
		return (float) _model.getPropertyAsDouble("ml-offset", 0);
	}
	public MMJUNFORM_LENGTH_TYPE ml_offsettype() {
		int def = MMJUNFORM_LENGTH_TYPE.PERCENT.getIntValue();
		return MMJUNFORM_LENGTH_TYPE.valueOf(_model.getPropertyAsInt("ml-offset-type", def));
	}
	public float box_width() {
		return (float) _model.getPropertyAsDouble("cb-width", DfUtility.pointFromMm(4));
	}
	public float box_height() {
		return (float) _model.getPropertyAsDouble("cb-height", DfUtility.pointFromMm(4));
	}
	public float box_margin_left() {
		return (float) _model.getPropertyAsDouble("cb-margin-left", DfUtility.pointFromMm(2));
	}
	public float box_margin_right() {
		return (float) _model.getPropertyAsDouble("cb-margin-right", DfUtility.pointFromMm(2));
	}
	public float box_margin_bottom() {
		return (float) _model.getPropertyAsDouble("cb-margin-bottom", DfUtility.pointFromMm(2));
	}
	public float dl_pitch() {
		return (float) _model.getPropertyAsDouble("dl-pitch", DfUtility.pointFromMm(8));
	}
	public float dl_offset() {
		return (float) _model.getPropertyAsDouble("dl-offset", 0);
	}
	public double dl_angle() {
		return toRad(_model.getPropertyAsDouble("dl-angle", 120));
	}


	/**
	 * Maps d degrees to (180 - d mod 180) degrees in radians: the default 120 gives π/3 and 90
	 * gives π/2, the vertical case. Java's % keeps the sign, so -30 gives 210 degrees.
	 */
	public double toRad(double digree) {
		return Math.PI * (180 - (digree % 180)) / 180;
	}

	protected void updateFormSprite(ControllerContext.MediaType mediatype) {
		float width = getContentWidth();
		float height = getContentHeight();
		Graphics graphics = m_formSprite.getGraphics();

		// The diagonal sprite is cleared here even when the dl style is disabled.
		drawDiagonalLine();

		//	ruled line
		float pitch = pitch();
		int limit = max_repeat();
		// Stays 0 without boxes; with them it becomes the box column's width, and the ruled lines
		// start at its right edge.
		float left_margin = 0;

		//- ccell for ruledline, ovlpruledline
		if (m_cb_style.enabled()) {
			float box_width  = box_width();
			float box_height = box_height();
			float box_margin_left = box_margin_left();
			float box_margin_right = box_margin_right();
			float box_margin_bottom = box_margin_bottom();
			left_margin = box_margin_left + box_width + box_margin_right;
			float bx = box_margin_left;
			// Puts each box's bottom edge box_margin_bottom above its line: with 8 mm pitch, 4 mm
			// boxes and 2 mm margins, the first box spans y 2 mm to 6 mm.
			float by = - (box_margin_bottom + box_height);

			m_cb_style.applyToGraphics(graphics);
			float y  = pitch;
			int lim = limit;

			// Stops at the content height or after ar-repeat rows, whichever comes first.
			while (lim > 0 && y <= height) {
				graphics.drawRect(bx,y + by, box_width, box_height);
				y += pitch;
				lim--;
			}
		}

		//- ruled line
		if (m_rl_style.enabled()) {
			float rstart = 0;
			// Type 1 starts one pitch down, leaving the top edge unruled; type 2 rules the top
			// edge; any other type also starts at 0.
			switch (rl_type()) {
				case 1: rstart = pitch; break;
				case 2: rstart = 0; break;
			}
			m_rl_style.applyToGraphics(graphics);

			float y = rstart;
			int lim = limit;
			HashSet<Float> hLines = new HashSet<Float>(); // store the horizontal line Y coord.
			// Registered positions are shifted by the sprite's y plus the top margin and padding.
			float offset = _sprite.getY() + getMarginTop() + getPaddingTop();

			while (lim > 0 && y <= height) {
				line(graphics, left_margin, y, width, y, 0.0f, 0.0f);
				// Lines are recorded only for a pitch above 10; a smaller pitch registers an empty
				// set.
				if (10 < pitch) {
					hLines.add(offset + y);
				}
				y += pitch;
				lim--;
			}

			// regist position of horizontal line for sticky selection
			registHLineInfo(hLines);

			graphics.closePath();
		}

		//- margin line
		if (m_ml_style.enabled()) {
			float moffset = 0.0f;
			// A PERCENT offset is a share of the content width: 25 on a width of 200 gives x 50.
			// LENGTH uses the value as it is, and any other type leaves 0.
			switch (ml_offsettype()) {
				case LENGTH:  moffset = ml_offset(); break;
				case PERCENT: moffset = ml_offset(); moffset = moffset * width / 100;	break;
			}
			switch (ml_type()) {
				// Type 1 extends the line through the top and bottom margins and padding; type 2
				// keeps it within the content; any other type draws no margin line.
				case 1: {
					m_ml_style.applyToGraphics(graphics);
					float top = getMarginTop() + getPaddingTop();
					float bottom = getMarginBottom() + getPaddingBottom();
					height += bottom;
					line(graphics, moffset, -top, moffset, height, 0.0f, 0.0f);
					graphics.closePath();
				}
				break;

				case 2: m_ml_style.applyToGraphics(graphics);
				line(graphics, moffset, 0.0f, moffset, height, 0.0f, 0.0f);
				graphics.closePath();
				break;
			}
		}
	}

	Sprite m_diagonalSprite;
	/**
	 * Fills the diagonal sprite with parallel lines at dl_angle, pitch apart measured across the
	 * lines and shifted right by dl_offset.
	 */
	protected void drawDiagonalLine() {
		float width = getContentWidth();
		float height = getContentHeight();

		m_diagonalSprite.setWidth(width);
		m_diagonalSprite.setHeight(height);
		Graphics graphics = m_diagonalSprite.getGraphics();
		graphics.clear();

		if ( ! m_dl_style.enabled()) // skip and hide diagonal line section.
			return;

		m_dl_style.applyToGraphics(graphics);
		float pitch = dl_pitch();
		double angle = dl_angle();
		float offset = dl_offset();

		// Angles within 1e-8 of π/2 give ceil(width/pitch)+1 vertical lines: width 100 and pitch
		// 30 give lines at x 0, 30, 60, 90 and 120.
		if (Math.abs(angle - Math.PI / 2) < 0.00000001) { // vertical line
			int xtimes = (int) Math.ceil(width / pitch) + 1;
			for (int i = 0; i < xtimes; i++) {
				line(graphics, pitch * i, 0, pitch * i, height, offset, 0);
			}
			graphics.closePath();
			return;
		} else if (Math.abs(angle - Math.PI) < 0.00000001 || Math.abs(angle) < 0.00000001) { // horizontal line
			return; // render no lines
		}

		float slope = (float) Math.tan(angle);
		double area_slope = height / width;

		boolean negative_slope;
		if (slope < 0) { negative_slope = true; } else { negative_slope = false; }

		double abs_sl = Math.abs(slope);
		// The gaps along the x and y axes that keep neighbouring lines pitch apart: with pitch 10
		// at π/3, dx is about 11.55 and dy is 20.
		float dx = (float) Math.abs(pitch / Math.sin(angle));
		float dy = (float) Math.abs(pitch / Math.cos(angle));
		int x_times = (int) Math.ceil(width / dx);
		int y_times = (int) Math.ceil(height / dy);
		float x, y;
		// When the lines are steeper than the content diagonal, each runs from the top edge to the
		// bottom edge, and x is the sideways shift between its ends. Otherwise each runs from the
		// left edge to the right edge, and y is its rise. For a width of 100 and a height of 50 at
		// π/3, 0.5 is below 1.73, so x is about 28.87.
		if (area_slope < abs_sl) { // y > x
			x = height / slope;
			y = height;
		} else {
			x = width;
			y = width * slope;
		}

		int i;
		if (area_slope < abs_sl) {
			// With a negative slope the bottom ends lie to the left, so 2 * x_times lines start at
			// x 0 and step right. With a positive slope, y_times - 1 extra lines start left of 0.
			// In the example, 9 lines start at x 0 to 92.4, and 2 more at -11.55 and -23.09.
			if (negative_slope) {
				for (i = 0; i < x_times * 2; i++) {
					line(graphics, dx * i, 0, x + i * dx, height, offset, 0);
				}
			} else {
				for (i = 0; i < x_times; i++) {
					line(graphics, dx * i, 0, x + i * dx, height, offset, 0);
				}
				for (i = 1; i < y_times; i++) {
					line(graphics, i * -dx, 0, x + -i * dx, height, offset, 0);
				}
			}
		} else {
			// Same split with the axes swapped: lines start down the left edge every dy, and for a
			// positive slope x_times - 1 more start along the top edge every dx.
			if (negative_slope) {
				for (i = 0; i < y_times * 2; i++) {
					line(graphics, 0, dy * i, width, y + i * dy, offset, 0);
				}
			} else {
				for (i = 0; i < y_times; i++) {
					line(graphics, 0, dy * i, width, y + i * dy, offset, 0);
				}
				for (i = 1; i < x_times; i++) {
					line(graphics, dx * i, 0, width, y - i * dy, offset, 0);
				}
			}
		}

		graphics.closePath();
	}


	/**
	 * Shifts both ends by (ox, oy); each call starts its own segment with moveTo.
	 */
	protected void line(Graphics g, float x1, float y1, float x2, float y2, float ox, float oy) {
		g.moveTo(ox + x1, oy + y1);
		g.lineTo(ox + x2, oy + y2);
	}

}
