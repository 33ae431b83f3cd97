/*
 * Keeps a list of pen slots as child models of one settings model, and stores the selected slot
 * index on the parent model. It converts between those child models and NtPenStyle objects.
 * getPenAt decodes a slot through penStyleFromModel, and updatePen writes a style back. updatePen
 * sets only the properties that apply to the pen's type and deletes the rest, so values from an
 * earlier type do not stay behind. Colors are packed ints on the NtPenStyle side and flat r,g,b
 * integer lists on the model side. buildInitModel appends five starting slots, and
 * checkInkQuantityForAllPen rewrites any slot whose ink is out of quantity to black standard ink.
 */
package com.zenvitec.nt;

import android.graphics.Color;

import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NtPenSettings extends Settings {
	public static final String MODELTYPE = "MMJNtPenSettings";
	/**
	 * Model type given to every child pen model that the defaultPen factories create.
	 */
	public static final String SUBTYPE = "MMJNtPenStyle";

	/**
	 * CURRENTINDEX is read and written on the settings model itself; every other key is a property
	 * of one child pen model.
	 */
	public class ModelProp {
		public static final String CURRENTINDEX = "currentIndex";

		public static final String PENTYPE = "penType";
		public static final String LINECOLOR = "lineColor";
		public static final String LINEALPHA = "lineAlpha";
		public static final String LINEDASH = "lineDash";
		public static final String LINEWIDTH = "lineWidth";
		/**
		 * The angle and rate keys are written only for "calligraphy" pens and read back as -1 when
		 * absent.
		 */
		public static final String PENANGLE = "penAngle";
		public static final String PENRATE = "penRate";
		public static final String PENID = "penId";
		public static final String INKID = "inkId";
		public static final String INKTYPE = "inkType";
		/**
		 * Ink colors are stored as one flat list of integers, three entries (r, g, b) per color,
		 * with no alpha.
		 */
		public static final String INKCOLORS = "inkColors";
		/**
		 * The FOUNTAIN_ keys are written only when the pen type is "fountainpen" and read back as
		 * -1 when absent.
		 */
		public static final String FOUNTAIN_TRANS = "trans";
		public static final String FOUNTAIN_BEGIN_STAY = "beginStay";
		public static final String FOUNTAIN_BEGIN_STAY_RATE = "beginStayRate";
		public static final String FOUNTAIN_BEGIN_STAY_DELTA = "beginStayDelta";
		public static final String FOUNTAIN_BEGIN_RUN = "beginRun";
		public static final String FOUNTAIN_BEGIN_RUN_RATE = "beginRunRate";
		public static final String FOUNTAIN_BEGIN_RUN_DELTA = "beginRunDelta";
		public static final String FOUNTAIN_END_STAY = "endStay";
		public static final String FOUNTAIN_END_STAY_RATE = "endStayRate";
		public static final String FOUNTAIN_END_STAY_DELTA = "endStayDelta";
		public static final String FOUNTAIN_END_RUN = "endRun";
		public static final String FOUNTAIN_END_RUN_RATE = "endRunRate";
		public static final String FOUNTAIN_END_RUN_DELTA = "endRunDelta";
		public static final String FOUNTAIN_TAIL_STAY = "tailStay";
		public static final String FOUNTAIN_TAIL_STAY_RATE = "tailStayRate";
		public static final String FOUNTAIN_TAIL_STAY_DELTA = "tailStayDelta";
		public static final String FOUNTAIN_TAIL_RUN = "tailRun";
		public static final String FOUNTAIN_TAIL_RUN_RATE = "tailRunRate";
		public static final String FOUNTAIN_TAIL_RUN_DELTA = "tailRunDelta";
	}

    public NtPenSettings(SettingsManager manager, String type, IModel model) {
        super(manager, type, model);
    }

    /**
     * Slot count is the number of child models; every index check in this class compares against
     * it.
     */
    public int getCount()
    {
    	IModel model = this.getModel();
    	return model.getChildModels().size();
    }

    public int getCurrentIndex()
    {
    	// Returns 0 when the property was never set; the stored value is returned without checking
    	// it against getCount.
    	return this.getModel().getPropertyAsInt(ModelProp.CURRENTINDEX, 0);
    }

	public void setCurrentIndex(int index)
	{
		// Out-of-range indices are dropped silently: with 5 slots, 5 is ignored and 4 is stored,
		// and with no slots nothing can be selected.
		if (index >= 0 && index < getCount())
		{
			this.getModel().setProperty(ModelProp.CURRENTINDEX, index);
		}
	}

    /**
     * Returns a newly decoded NtPenStyle on each call, or null outside 0..getCount()-1; edits to
     * the returned object reach the model only through updatePen.
     */
    public NtPenStyle getPenAt(int index)
    {
    	NtPenStyle pen = null;
    	if (index >= 0 && index < getCount())
    	{
        	IModel model = getModel().getChildModels().get(index);
        	pen = penStyleFromModel(model);
    	}
    	return pen;
    }

    public void updatePen(NtPenStyle pen, int index)
    {
    	// Overwrites the existing child model at index in place; an out-of-range index does
    	// nothing, and no slot is ever added or removed here.
    	if (index >= 0 && index < getCount())
    	{
    		IModel model = getModel().getChildModels().get(index);
    		model.setProperty(ModelProp.PENTYPE, pen.getType());
    	    model.setProperty(ModelProp.LINEALPHA, pen.getLineAlpha());
    	    model.setProperty(ModelProp.LINECOLOR, pen.getLineColor());

    	    // A null dash deletes the stored property, so TO_LINEDASH later hands null back to the
    	    // style.
    	    if (pen.getLineDash() != null)
    	    {
    	    	model.setProperty(ModelProp.LINEDASH, pen.getLineDash());
    	    }
    	    else
    	    {
   	    		model.deleteProperty(ModelProp.LINEDASH);
    	    }

    	    model.setProperty(ModelProp.LINEWIDTH, pen.getLineWidth());

    	    // カリグラフィー
    	    if ("calligraphy".equals(pen.getType()))
    	    {
    	    	// Angle and rate are kept only for calligraphy pens; other types have them
    	    	// deleted, so penStyleFromModel gives them the -1 default.
    	    	model.setProperty(ModelProp.PENANGLE, pen.getPenAngle());
    	    	model.setProperty(ModelProp.PENRATE, pen.getPenRate());
    	    }
    	    else
    	    {
    	    	model.deleteProperty(ModelProp.PENANGLE);
    	    	model.deleteProperty(ModelProp.PENRATE);
    	    }

    	    // Pen and ink ids follow one rule: set when non-null, deleted when null.
    	    if (pen.getPenId() != null)
    	    {
    	        model.setProperty(ModelProp.PENID, pen.getPenId());
    	    }
    	    else
    	    {
    	        model.deleteProperty(ModelProp.PENID);
    	    }

    	    if (pen.getInkId() != null)
    	    {
    	        model.setProperty(ModelProp.INKID, pen.getInkId());
    	    }
    	    else
    	    {
    	        model.deleteProperty(ModelProp.INKID);
    	    }
			// Unlike the ids, the ink type is written without a null check.
			model.setProperty(ModelProp.INKTYPE, pen.getInkType());

    	    if (pen.getInkColors() != null)
    	    {
    	        // Each packed int is split into its red, green and blue bytes and alpha is
    	        // dropped; e.g. [0xFF336699] is stored as [51, 102, 153].
    	        model.setProperty(ModelProp.INKCOLORS, getRGBFromList(pen.getInkColors()));
    	    }
    	    else
    	    {
    	        model.deleteProperty(ModelProp.INKCOLORS);
		    }

    	    // The fountain-pen values come straight from NtPenStyle's public fields; for any other
    	    // type every FOUNTAIN_ key is deleted, so switching away from a fountain pen leaves
    	    // none of its values behind.
    	    if ("fountainpen".equals(pen.type)) {
    	    	model.setProperty(ModelProp.FOUNTAIN_TRANS, pen.trans);
    	    	model.setProperty(ModelProp.FOUNTAIN_BEGIN_STAY, pen.beginStay);
    	    	model.setProperty(ModelProp.FOUNTAIN_BEGIN_STAY_RATE, pen.beginStayRate);
    	    	model.setProperty(ModelProp.FOUNTAIN_BEGIN_STAY_DELTA, pen.beginStayDelta);
    	    	model.setProperty(ModelProp.FOUNTAIN_BEGIN_RUN, pen.beginRun);
    	    	model.setProperty(ModelProp.FOUNTAIN_BEGIN_RUN_RATE, pen.beginRunRate);
    	    	model.setProperty(ModelProp.FOUNTAIN_BEGIN_RUN_DELTA, pen.beginRunDelta);
    	    	model.setProperty(ModelProp.FOUNTAIN_END_STAY, pen.endStay);
    	    	model.setProperty(ModelProp.FOUNTAIN_END_STAY_RATE, pen.endStayRate);
    	    	model.setProperty(ModelProp.FOUNTAIN_END_STAY_DELTA, pen.endStayDelta);
    	    	model.setProperty(ModelProp.FOUNTAIN_END_RUN, pen.endRun);
    	    	model.setProperty(ModelProp.FOUNTAIN_END_RUN_RATE, pen.endRunRate);
    	    	model.setProperty(ModelProp.FOUNTAIN_END_RUN_DELTA, pen.endRunDelta);
    	    	model.setProperty(ModelProp.FOUNTAIN_TAIL_STAY, pen.tailStay);
    	    	model.setProperty(ModelProp.FOUNTAIN_TAIL_STAY_RATE, pen.tailStayRate);
    	    	model.setProperty(ModelProp.FOUNTAIN_TAIL_STAY_DELTA, pen.tailStayDelta);
    	    	model.setProperty(ModelProp.FOUNTAIN_TAIL_RUN, pen.tailRun);
    	    	model.setProperty(ModelProp.FOUNTAIN_TAIL_RUN_RATE, pen.tailRunRate);
    	    	model.setProperty(ModelProp.FOUNTAIN_TAIL_RUN_DELTA, pen.tailRunDelta);
    	    }
    	    else
    	    {
   	    		model.deleteProperty(ModelProp.FOUNTAIN_TRANS);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_STAY);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_STAY_RATE);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_STAY_DELTA);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_RUN);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_RUN_RATE);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_RUN_DELTA);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_END_STAY);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_END_STAY_RATE);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_END_STAY_DELTA);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_END_RUN);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_END_RUN_RATE);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_END_RUN_DELTA);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_TAIL_STAY);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_TAIL_STAY_RATE);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_TAIL_STAY_DELTA);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_TAIL_RUN);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_TAIL_RUN_RATE);
    	    	model.deleteProperty(ModelProp.FOUNTAIN_TAIL_RUN_DELTA);
    	    }
    	}
    }

    // インク容量チェック
    // 全てのペンの色をチェックし、容量が不足している場合は黒に変更。
    public boolean checkInkQuantityForAllPen()
    {
    	// Every slot is checked even after one has changed, so one pass resets all out-of-quantity
    	// pens; returns true if at least one changed and false when there are zero slots.
    	boolean result = false;
    	int count = getCount();
    	for (int i = 0; i < count; ++i)
    	{
    		if (changeDefaultInkAt(i))
    		{
    			result = true;
    		}
    	}
    	return result;
    }

	// インク容量不足時にデフォルトに変更
	//
	// -- retval: 
	//	 変更が無かった場合  : false
	//	 変更が有った場合    : true
    private boolean changeDefaultInkAt(int index)
	{
		// Only in-range slots that have an ink id are checked; any other slot is left unchanged
		// and reports false.
		boolean result = false;
    	if (index >= 0 && index < getCount()) {

    		IModel model = getModel().getChildModels().get(index);

    		String inkId = model.getPropertyAsString(ModelProp.INKID);
			if (inkId != null) {
				// Ink quantities come from the ink settings looked up by name on the
				// NtSystemSettings singleton; the cast requires that entry to be an
				// NtSystemInkSettings.
				NtSystemInkSettings inkSettings = (NtSystemInkSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");
				if (inkSettings.isNoQuantityById(inkId)) {
					// インク容量不足なのでペンの色とインクを黒に戻す
					model.setProperty(ModelProp.LINECOLOR, NUMCOLOR(0, 0, 0));
					// Ink id and type are reset to the values defaultPen1 uses, and the ink colors
					// to one black triple, so the slot decodes as a single opaque black color; the
					// pen id and width are kept.
					model.setProperty(ModelProp.INKID  , "com.zenvitec.ink.builtin.standard1");
					model.setProperty(ModelProp.INKTYPE  , "standard");
					model.setProperty(ModelProp.INKCOLORS, NUMCOLOR(0, 0, 0));
					result = true;
				}
			}
		}
		return result;
	}


//	color helpers
	static List<Object> getRGB(Integer color) {
		// Extracts each byte by shifting and masking with 0xff, and returns [0, 0, 0] for null;
		// e.g. 0xFF336699 gives [51, 102, 153].
		return (color!=null?Arrays.asList((Object)(0x00ff&(color.intValue()>>16)),(0x00ff&(color.intValue()>>8)),(0x00ff &(color.intValue()>>0))):Arrays.asList((Object)(0),0,0));
	}
	/**
	 * Flattens packed colors into r,g,b triples in input order; an empty list gives an empty
	 * result.
	 */
	static List<Object> getRGBFromList(List<Integer> colorList) {
		List<Object> result = new ArrayList<Object>();
		for (int color: colorList) {
			result.add(0x00ff&(color>>16));
			result.add(0x00ff&(color>>8));
			result.add(0x00ff&(color>>0));
		}
		return result;
	}
	/**
	 * Rebuilds a packed color with alpha 255 from three Number elements, e.g. (51, 102, 153) gives
	 * 0xFF336699; a non-Number element throws ClassCastException.
	 */
	static int COLOR_RGB(Object colorRGBr, Object colorRGBg, Object colorRGBb) { return Color.argb(255,((Number)colorRGBr).intValue(),((Number)colorRGBg).intValue(),((Number)colorRGBb).intValue()); }
	/**
	 * Passes null through as null, so a deleted dash property survives the round trip with
	 * updatePen as null.
	 */
	static List<Float> TO_LINEDASH(List<Object> lineDash) {
		List<Float> result = null;
		if (lineDash != null) {
			result = new ArrayList<Float>();
			for (Object lineDashObject: lineDash)	result.add(((Number)lineDashObject).floatValue());
		}
		return result;
	}

	/**
	 * Decodes one child pen model into a new NtPenStyle; a missing alpha or width defaults to 1,
	 * and missing calligraphy or fountain-pen values default to -1.
	 */
	static NtPenStyle penStyleFromModel(IModel model)
    {
    	NtPenStyle pen = new NtPenStyle();
    	pen.setType(model.getPropertyAsString(ModelProp.PENTYPE));
    	pen.setLineAlpha((float)(model.getPropertyAsDouble(ModelProp.LINEALPHA, 1)));
    	pen.setLineDash(TO_LINEDASH(model.getPropertyAsList(ModelProp.LINEDASH)));
    	pen.setLineWidth((float)(model.getPropertyAsDouble(ModelProp.LINEWIDTH, 1)));
    	pen.setPenAngle((float)(model.getPropertyAsDouble(ModelProp.PENANGLE, -1)));
    	pen.setPenRate((float)(model.getPropertyAsDouble(ModelProp.PENRATE, -1)));

    	pen.setPenId(model.getPropertyAsString(ModelProp.PENID));
    	pen.setInkId(model.getPropertyAsString(ModelProp.INKID));
		pen.setInkType(model.getPropertyAsString(ModelProp.INKTYPE));
    	List<Object> array = model.getPropertyAsList(ModelProp.INKCOLORS);
    	if (array != null) {
    		List<Integer> colors = new ArrayList<Integer>();
    		// Only whole r,g,b groups are read: 7 entries give len 6, so two colors are made and
    		// the last entry is ignored; an empty list yields an empty color list.
    		for (int i = 0, len = array.size()/3*3; i < len; i += 3) { // must be with group of 3 (r,g,b,)*
				int color = COLOR_RGB(array.get(i),array.get(i+1),array.get(i+2));
	    		colors.add(color);
			}
    		pen.setInkColors(colors);
    	} else {
    		// A pen with no stored ink colors gets exactly one opaque black color.
    		pen.setInkColors(Arrays.asList(Color.argb(255,0,0,0)));
    	}
    	pen.trans = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_TRANS, -1));
    	pen.beginStay = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_STAY, -1));
    	pen.beginStayRate = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_STAY_RATE, -1));
    	pen.beginStayDelta = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_STAY_DELTA, -1));
    	pen.beginRun = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_RUN, -1));
    	pen.beginRunRate = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_RUN_RATE, -1));
    	pen.beginRunDelta = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_RUN_DELTA, -1));
    	pen.endStay = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_END_STAY, -1));
    	pen.endStayRate = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_END_STAY_RATE, -1));
    	pen.endStayDelta = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_END_STAY_DELTA, -1));
    	pen.endRun = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_END_RUN, -1));
    	pen.endRunRate = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_END_RUN_RATE, -1));
    	pen.endRunDelta = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_END_RUN_DELTA, -1));
    	pen.tailStay = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_STAY, -1));
    	pen.tailStayRate = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_STAY_RATE, -1));
    	pen.tailStayDelta = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_STAY_DELTA, -1));
    	pen.tailRun = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_RUN, -1));
    	pen.tailRunRate = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_RUN_RATE, -1));
    	pen.tailRunDelta = (float)(model.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_RUN_DELTA, -1));


    	return pen;
    }

	/**
	 * The order of the appends fixes the slot layout: slot i holds defaultPen(i+1), and index 0
	 * (the 0.6-width pen) starts out selected.
	 */
	public static void buildInitModel(IModel model)
    {
    	model.setProperty(ModelProp.CURRENTINDEX, 0);
    	IModel pen1 = defaultPen1(model.getModelManager());
		model.add(pen1);

    	IModel pen2 = defaultPen2(model.getModelManager());
		model.add(pen2);

    	IModel pen3 = defaultPen3(model.getModelManager());
		model.add(pen3);

    	IModel pen4 = defaultPen4(model.getModelManager());
		model.add(pen4);

    	IModel pen5 = defaultPen5(model.getModelManager());
		model.add(pen5);
    }

    /**
     * Builds color values in the flat r,g,b layout that penStyleFromModel reads; the six-argument
     * form holds two colors.
     */
    static List<Object> NUMCOLOR(int r, int g, int b) { return Arrays.asList((Object)r, (Object)g, (Object)b); }
    static List<Object> NUMCOLOR(int r1,int g1,int b1,int r2,int g2,int b2) { return Arrays.asList((Object)r1, (Object)g1, (Object)b1, (Object)r2, (Object)g2, (Object)b2); }
    static List<Object> NUMDASH(float l1, float l2) { return Arrays.asList((Object)l1, (Object)l2); }

    /**
     * Default pens 1 to 4 differ only in line width (0.6, 1.0, 2.0, 1.4) and in pen 4's ink (251,
     * 0, 0); all four use the standard type, alpha 1 and the same pen and ink ids.
     */
    static IModel defaultPen1(IModelManager modelManager) {
    	IModel pen = modelManager.newModel(SUBTYPE);
	    pen.setProperty(ModelProp.PENTYPE, "standard");
	    pen.setProperty(ModelProp.LINEALPHA, 1.0f);
	    pen.setProperty(ModelProp.LINEWIDTH, 0.60f);
	    pen.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
	    pen.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
		pen.setProperty(ModelProp.INKTYPE  , "standard");
	    pen.setProperty(ModelProp.INKCOLORS, NUMCOLOR(0,0,0));
	    return pen;
    }

    static IModel defaultPen2(IModelManager modelManager) {
    	IModel pen = modelManager.newModel(SUBTYPE);
	    pen.setProperty(ModelProp.PENTYPE, "standard");
	    pen.setProperty(ModelProp.LINEALPHA, 1.0f);
	    pen.setProperty(ModelProp.LINEWIDTH, 1.0f);
	    pen.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
	    pen.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
		pen.setProperty(ModelProp.INKTYPE  , "standard");
	    pen.setProperty(ModelProp.INKCOLORS, NUMCOLOR(0,0,0));
	    return pen;
    }

    static IModel defaultPen3(IModelManager modelManager) {
    	IModel pen = modelManager.newModel(SUBTYPE);
	    pen.setProperty(ModelProp.PENTYPE, "standard");
	    pen.setProperty(ModelProp.LINEALPHA, 1.0f);
	    pen.setProperty(ModelProp.LINEWIDTH, 2.0f);
	    pen.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
	    pen.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
		pen.setProperty(ModelProp.INKTYPE  , "standard");
	    pen.setProperty(ModelProp.INKCOLORS, NUMCOLOR(0,0,0));
		return pen;
    }

    static IModel defaultPen4(IModelManager modelManager) {
    	IModel pen = modelManager.newModel(SUBTYPE);
	    pen.setProperty(ModelProp.PENTYPE, "standard");
	    pen.setProperty(ModelProp.LINEALPHA, 1.0f);
	    pen.setProperty(ModelProp.LINEWIDTH, 1.4f);
	    pen.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
	    pen.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
		pen.setProperty(ModelProp.INKTYPE  , "standard");
	    pen.setProperty(ModelProp.INKCOLORS, NUMCOLOR(251,0,0));
		return pen;
    }

    static IModel defaultPen5(IModelManager modelManager) {
    	IModel pen = modelManager.newModel(SUBTYPE);
	    // The only calligraphy default, so it alone sets angle and rate, the keys that updatePen
	    // keeps just for that type.
	    pen.setProperty(ModelProp.PENTYPE, "calligraphy");
	    pen.setProperty(ModelProp.LINEALPHA, 1.0f);
	    pen.setProperty(ModelProp.LINEWIDTH, 4.0f);
	    pen.setProperty(ModelProp.PENANGLE, 225.0f);
	    pen.setProperty(ModelProp.PENRATE, 0.03f);
	    pen.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.calligraphy1");
	    pen.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
		pen.setProperty(ModelProp.INKTYPE  , "standard");
	    pen.setProperty(ModelProp.INKCOLORS, NUMCOLOR(0,0,0));
		return pen;
    }

	@SuppressWarnings("unused")
    static IModel defaultPen6(IModelManager modelManager) {
    	IModel pen = modelManager.newModel(SUBTYPE);
	    pen.setProperty(ModelProp.PENTYPE, "standard");
	    pen.setProperty(ModelProp.LINEALPHA, 1.0f);
	    pen.setProperty(ModelProp.LINEWIDTH, 4.0f);
	    pen.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
	    pen.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
		pen.setProperty(ModelProp.INKTYPE  , "standard");
	    pen.setProperty(ModelProp.INKCOLORS, NUMCOLOR(0,0,251));
		return pen;
    }

}
