/*
 * Lays out a background form made of nested row and column frames, and gathers a description of
 * the units inside it. The model's "frame" property holds a tree: inner nodes are "rows" or "cols"
 * frames, and leaves are unit models whose type starts with "$". layoutFrames walks this tree from
 * the full paper size, splits space through layoutForModel, and passes each leaf's rectangle to
 * its unit controller. It runs after initialisation and again when the paper size changes, while
 * the static collect methods walk the same tree to build a list of description maps.
 */
package com.zenvitec.un.form;

import android.graphics.PointF;
import android.os.Build;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfPageController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnBGFormUnit extends NtUnitController {
	/*=================================================================*\
     * Constants
    \*=================================================================*/
	public static final String FORM_REVISION = "formRev";
	public static final String MODELTYPE = "$bgform";
	
    /**
     * Kinds of entry the description maps carry under FORMDESC_KEY_TYPE; this class sets only
     * TEXTSETTINGS itself.
     */
    public static enum FORMDESC_VAL_TYPE
    {
    	 FORMDESC_VAL_TYPE_RULEDLINE,
		 FORMDESC_VAL_TYPE_SQUARED_GRID,
		 FORMDESC_VAL_TYPE_SQUARED_DOT,
		 FORMDESC_VAL_TYPE_SQUARED_CROSS,
		 FORMDESC_VAL_TYPE_CALENDER_MONTHLY,
		 FORMDESC_VAL_TYPE_CALENDER_YEARLY,
		 FORMDESC_VAL_TYPE_TEXTSETTINGS
    }
    
    /**
     * Keys into the description maps; the text-settings entry built here uses only the type, font
     * size and line height keys.
     */
    public static final String FORMDESC_KEY_TYPE = "type";
	public static final String FORMDESC_KEY_SPACING = "lsp";
	public static final String FORMDESC_KEY_YEAR = "cy";
	public static final String FORMDESC_KEY_MONTH = "cm";
	public static final String FORMDESC_KEY_STARTDAYOFTHEWEEK = "csd";
	public static final String FORMDESC_KEY_STARTMONTHOFTHEYEAR = "csm";
	public static final String FORMDESC_KEY_CALENDER_TITLE = "ct";
	
	public static final String FORMDESC_KEY_FONTSIZE = "tfs";
	public static final String FORMDESC_KEY_LINEHEIGHT = "tlh";

    /*=================================================================*\
     * Constructor
    \*=================================================================*/
    public UnBGFormUnit(ControllerContext context, IModel model, String oid) {
        super(context, model, oid);
    }

    /*=================================================================*\
     * Public Methods
    \*=================================================================*/
    @Override
    protected void init(ControllerContext context)
    {
        super.init(context);
    }

    @Override
    protected void initAfter(ControllerContext context, int flags)
    {
        super.initAfter(context, flags);
        
        // When the context asks to ignore layout frames, child units are not repositioned here.
        if(! context.isIgnoreLayoutFrames()){
	        // Layout frames.
	        layoutFrames();	        
        }
    }

    /**
     * The root frame always spans the whole paper, so a paper size change recomputes every unit
     * rectangle.
     */
    @Override
    public void paperSizeChanged(DfPageController pagecontroller)
    {

    	layoutFrames();
    }

    @Override
    public boolean canFocus()           // Cannot be focused.
    {
        return false;
    }

    @Override
    public boolean isContainer()
    {
        return true;
    }

    /**
     * How a frame entry's value is read in layoutForModel: LENGTH is an absolute size, PERCENT is
     * a percentage of the parent dimension, and AUTO shares the leftover space with its value as a
     * weight. valueOf returns null for an int with no matching constant.
     */
    public enum MMJUNFORM_LENGTH_TYPE {
        MMJUNFORM_TYPE_AUTO(0),
        MMJUNFORM_TYPE_LENGTH(1),
        MMJUNFORM_TYPE_PERCENT(2);
        
        private int m_value;
        MMJUNFORM_LENGTH_TYPE(int value){ m_value = value; }
        private int getIntValue(){ return m_value; }
        public static MMJUNFORM_LENGTH_TYPE valueOf(int value){
        	for(MMJUNFORM_LENGTH_TYPE v : values()){
        		if(v.getIntValue() == value){
        			return v;
        		}
        	}
        	assert false;
        	return null;
        }
    };

    /**
     * One child's placement along the split axis: its offset from the parent frame's start and its
     * size along that axis.
     */
    protected class LOCATION {
        public float offset;
        public float size;
        LOCATION(float _offset, float _size){
            offset = _offset;
            size = _size;
        }
    }
    

    /**
     * Returns an empty list if either model is null. Unit descriptions are appended in depth-first
     * frame order. The text-settings entry always comes last, and it is built only when the page's
     * text unit settings hold both a line height and a font size.
     */
    public static List<Map<String, Object>> collectFormDescription(IModel thisunitmodel, IModel pagemodel)
    {
    	ArrayList<Map<String, Object>> q = new ArrayList<Map<String, Object>>();
		
		if( thisunitmodel != null && pagemodel != null){
			IModel rootframe = thisunitmodel.getPropertyAsModel("frame");
			if(rootframe != null){
				collectFrameDescription(rootframe, q);
			}
			
			IModel setting = NtPageController.textUnitSettingsModelFromPageModel(pagemodel);
			if(setting != null){
				Object lineheight = setting.getPropertyAsObject("textUnitLineHeight");
				Object fontsize = setting.getPropertyAsObject("textUnitFontSize");
				if(lineheight != null && fontsize != null){
					Map<String, Object> desc = new HashMap<String, Object>();
					desc.put(FORMDESC_KEY_TYPE, FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_TEXTSETTINGS);
					desc.put(FORMDESC_KEY_FONTSIZE, fontsize);
					desc.put(FORMDESC_KEY_LINEHEIGHT, lineheight);
					q.add(desc);
				}
			}
		}
		return q;
    }
    
    /**
     * A frame whose type starts with "$" is itself a unit; "rows" and "cols" frames recurse into
     * their "frames" list; any other frame type contributes nothing.
     */
    static void collectFrameDescription(IModel frame, ArrayList<Map<String, Object>> q)
    {
    	if(frame.getModelType().startsWith("$")) {// units
    		collectUnitDescription(frame, q);
        } else if(frame.getModelType().equals("rows") || frame.getModelType().equals("cols")){
            List<Object> frames = frame.getPropertyAsList("frames");
            if(frames!=null){
		        int count = frames.size();
			    for(int i = 0; i < count; ++i){
		            IModel child = (IModel)frames.get(i);
			        // A unit child is described directly; a non-unit child recurses and is dropped
			        // there if it is neither rows nor cols.
			        if(child.getModelType().startsWith("$")) {// units
			    	    collectUnitDescription(child, q);
			        }
			        else{
			    	    collectFrameDescription(child, q);		    	
			        }
			    }
            }
        }
    }
    
    /**
     * Only the five listed unit types are described; any other type, a null unit or a null
     * description adds nothing to q.
     */
    static void collectUnitDescription(IModel unit, ArrayList<Map<String, Object>> q)
    {
    	Map<String, Object> desc = null;

        if(unit != null){
        	if(unit.getModelType().equals("$ruledline")){
        		desc = UnRuledlineUnit.collectDescription(unit);
        	}
        	else if(unit.getModelType().equals("$squared")){
        		desc = UnSquaredUnit.collectDescription(unit);
        	}
        	else if(unit.getModelType().equals("$schedule")){
        		desc = UnScheduleUnit.collectDescription(unit);
        	}
        	else if(unit.getModelType().equals("$table")){
        		desc = UnTableUnit.collectDescription(unit);        		
        	}
        	else if(unit.getModelType().equals("$labeledlist")){
        		desc = UnLabeledlistUnit.collectDescription(unit);
        	}
        }
        if(desc != null){
        	q.add(desc);
        }
    }
    
    
    /**
     * Property names of the form model: FRAME holds the root frame, and each rows or cols frame
     * keeps its children in FRAMES with parallel per-child TYPES and VALUES lists.
     */
    public class ModelDef extends NtUnitController.ModelDef {
		public final static int VERSION_LATEST = 1;

		// Properties.
		public static final String FRAME = "frame";
		public static final String FRAMES = "frames";
		public static final String TYPES = "types";
		public static final String VALUES = "values";
		public static final String BLANK = "blank";
		public static final String ROWS = "rows";
		public static final String COLS = "cols";

        public final static int FORM_REVISION_LATEST = 1;
	}


    /**
     * One EditContext is shared by every setGeometricProps call in the pass and is destroyed once
     * the whole tree is laid out; nothing is positioned when the model has no root frame.
     */
    public void layoutFrames(){
    	EditContext editcontext = new EditContext();

        // Layout frames recursively.
        IModel rootframe = this._model.getPropertyAsModel(ModelDef.FRAME);
        if (rootframe != null){
            NtPageController pagecontroller = this.getPageController();
            float paperwidth = pagecontroller.getPaperWidth();
            float paperheight = pagecontroller.getPaperHeight();
            // The root occupies the full paper from (0, 0), so every child rectangle is in page
            // coordinates.
            layoutFrame(rootframe, 0, 0, paperwidth, paperheight, editcontext);
        }

        // Cleanup.
        editcontext.destroy();
    }

    protected void layoutFrame(
        IModel frame, float x, float y, float w, float h, EditContext editcontext)
    {
        String modeltype = frame.getModelType();

        // A rows frame stacks its children vertically: each child gets the full width and a slice
        // of the height at y plus its offset. FRAMES must not be longer than TYPES, since
        // location.get(i) is indexed by frame position.
        if(ModelDef.ROWS.equals(modeltype)){
            List<LOCATION> location = layoutForModel(frame, h);
            List<Object> frames = frame.getPropertyAsList(ModelDef.FRAMES);
            int count = frames.size();
            for(int i = 0; i < count; ++i) {
                LOCATION loc = location.get(i);
                IModel child = (IModel)frames.get(i);
                if(child.getModelType().startsWith("$")) {// units
                    layoutUnit(child, x, y + loc.offset, w, loc.size, editcontext);
                }
                else{
                    layoutFrame(child, x, y + loc.offset, w, loc.size, editcontext);
                }
            }
        }
        else if(ModelDef.COLS.equals(modeltype)){
            List<LOCATION> location = layoutForModel(frame, w);
            List<Object> frames = frame.getPropertyAsList(ModelDef.FRAMES);
            int count = frames.size();
            for(int i = 0; i < count; ++i) {
                LOCATION loc = location.get(i);
                IModel child = (IModel)frames.get(i);
                if(child.getModelType().startsWith("$")) {// units
                    layoutUnit(child, x + loc.offset, y, loc.size, h, editcontext);
                }
                else{
                    layoutFrame(child, x + loc.offset, y, loc.size, h, editcontext);
                }
            }   
        }
        else if(modeltype.startsWith("$")) {// units
            layoutUnit(frame, x, y, w, h, editcontext);
        }
    }

    protected void layoutUnit(
        IModel unitmodel, float x, float y, float w, float h, EditContext editcontext)
    {
        NtUnitController unitcontroller = (NtUnitController)this.getControllerOf(unitmodel);

        if(unitcontroller != null){
            GeometricProps props = new GeometricProps(
                new PointF(x, y), new SizeF(w, h) , null, null);
            unitcontroller.setGeometricProps(
                props, editcontext, NtUnitController.GeometricPropsOption.None);
        }
    }
    
    /**
     * Splits dimension among the TYPES/VALUES entries in two passes. The first pass subtracts
     * every LENGTH and PERCENT size to find the remainder for AUTO entries, and sums the AUTO
     * values as weights. The second pass gives each entry its size, with its offset as the running
     * sum. VALUES must have at least as many entries as TYPES.
     */
    protected List<LOCATION> layoutForModel(IModel model, float dimension)
    {
    	List<Object> types = model.getPropertyAsList(ModelDef.TYPES);
    	List<Object> values = model.getPropertyAsList(ModelDef.VALUES);

        List<Integer> atypes = intListFromObjectList(types);
        List<Float> adims = doubleListFromObjectList(values);
        float unitdim;
        float fixeddim = dimension;
        float autounits = 0;
        float autodim = 0;
        {
            int count = atypes.size();
            for(int i = 0; i < count; ++i){
                MMJUNFORM_LENGTH_TYPE type = MMJUNFORM_LENGTH_TYPE.valueOf(atypes.get(i));
                float value = adims.get(i);
                switch(type){
                case MMJUNFORM_TYPE_LENGTH: fixeddim -= value; break;
                case MMJUNFORM_TYPE_PERCENT: fixeddim -= (dimension * value / 100); break;
                case MMJUNFORM_TYPE_AUTO: ++autounits; autodim += value; break;
                }
            }
            // Example with dimension 100 and entries LENGTH 20, PERCENT 30, AUTO 0, AUTO 0:
            // fixeddim = 100 − 20 − 30 = 50. Two zero-weight AUTO entries split it equally at 25
            // each, giving locations (0,20), (20,30), (50,25) and (75,25).
            if(autounits>1 && autodim==0){
                fixeddim /= autounits;
            }
            // This starting value is overwritten for every entry in the second pass, whatever its
            // type.
            unitdim = dimension / (float)count;
        }

        float sum = 0;
        List<LOCATION> location = new ArrayList<LOCATION>(atypes.size());
        {
            int count = atypes.size();
            for(int i = 0; i < count; ++i){
                MMJUNFORM_LENGTH_TYPE type = MMJUNFORM_LENGTH_TYPE.valueOf(atypes.get(i));
                float value = adims.get(i);
                switch(type){
                case MMJUNFORM_TYPE_LENGTH: unitdim = value; break;
                case MMJUNFORM_TYPE_PERCENT: unitdim = (dimension * value / 100); break;
                // Non-zero weights share the remainder proportionally: AUTO values 1 and 3 over a
                // remainder of 50 give 12.5 and 37.5. A single AUTO entry gets the whole remainder
                // either way.
                case MMJUNFORM_TYPE_AUTO:
                    if(autodim == 0){
                        unitdim = fixeddim;
                    }
                    else{
                        unitdim = fixeddim * value / autodim;
                    }
                    break;
                }

                // Offsets accumulate in list order, so sizes exceeding dimension push later
                // entries past its end and can make the AUTO share negative.
                LOCATION loc = new LOCATION(sum, unitdim);
                location.add(loc);
                sum += unitdim;
            }
        }

        return location;
    }

    /** Converts a list of objects into a list of floats (0 for unconvertible values).
     */
    private List<Float> doubleListFromObjectList(
        List<Object> src)
    {
        List<Float> dst;
        // A null source list gives null rather than an empty list.
        if(src == null){
            dst = null;
        }
        else{
            dst = new ArrayList<Float>(src.size());
            for(Object srcval : src){
                Float dstval = Float.valueOf(CmUtils.toFloat(srcval, 0f));
                dst.add(dstval);
            }
        }
        return dst;
    }

    /** Converts a list of objects into a list of integers (0 for unconvertible values).
     */
    private List<Integer> intListFromObjectList(
        List<Object> src)
    {
        List<Integer> dst;
        if(src == null){
            dst = null;
        }
        else{
            dst = new ArrayList<Integer>(src.size());
            for(Object srcval : src){
                Integer dstval = Integer.valueOf(CmUtils.toInt(srcval, 0));
                dst.add(dstval);
            }
        }
        return dst;
    }

    /*=================================================================*\
     * Test unit for sampling
    \*=================================================================*/
    public void sampling() {

    	// Records the device manufacturer and model, plus the display width and height in pixels,
    	// as DEBUG_ properties on this unit's model, then shows a confirmation dialog with the
    	// same values.
    	IModel model = this.getModel();

    	String deviceInfo = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    	int width = CmUtils.getDisplayMetrics().widthPixels;
    	int height = CmUtils.getDisplayMetrics().heightPixels;

    	model.setProperty("DEBUG_deviceInfo", deviceInfo);
    	model.setProperty("DEBUG_width", width);
    	model.setProperty("DEBUG_height", height);

        CmUtils.confirmDialog("機種と画面情報を記録しました。（device:" + deviceInfo + ", width:" + width + ", height:" + height + "）", "画面情報", null);

    }
}
