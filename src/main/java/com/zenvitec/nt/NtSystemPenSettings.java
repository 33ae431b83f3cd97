/*
 * Keeps the built-in pen templates as child models of one settings model, and looks them up by
 * their id property by walking the sibling chain. buildInitModel fills a fresh model with ten
 * templates in a fixed order. updateModel brings a stored model up to date: it adds templates that
 * are missing and replaces the third and fourth fountain pen templates unless they are at version
 * 2, keeping each one ahead of the template that follows it. Each defaultPenTemplateN factory
 * builds one child with an id, type, version, creation time, a map of boolean availability flags,
 * a map of default values and a list of ink type names.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class NtSystemPenSettings extends Settings {

	// model type and subtype
	static public final String MODELTYPE = "MMJNtSystemPenSettings";
	/**
	 * Model type passed to newModel for every template child created by the factories below.
	 */
	static public final String SUBTYPE = "MMJNtPenTemplate";

	// get time
	private static double getCurrentTimeFromEPOCH() {
		// Calendar.getTime returns an absolute instant whatever the time zone, so the UTC zone
		// does not shift the value; TimeUtils.date2unixtime turns it into the number stored as
		// createdDate.
		double time;
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar now = Calendar.getInstance(tz);
		Date date_now = now.getTime();
		time = TimeUtils.date2unixtime(date_now);
		return time;
	}
	
// Constructors
	public NtSystemPenSettings(SettingsManager parent, String name, IModel model) {
	    // All model state lives in the IModel handed to Settings; this class adds no fields of its
	    // own.
	    super(parent, name, model);
	}

	//
	// Pen Template Specific Methods
	//

	// PenTemplates
	static public final String PT_MODEL_PENTEMPLATE = "pentemplates";
	// attributes
	static final String PT_ATTR_ID = "id";
	/**
	 * Property keys set on each template child; lookup reads id, updateModel and
	 * debugPenTemplateIdList read version with a fallback of 1.
	 */
	static final String PT_ATTR_TYPE = "type";
	static final String PT_ATTR_VERSION = "version";
	static final String PT_ATTR_CREATED_DATE = "createdDate";
	static final String PT_ATTR_AVAILABLE = "available";
	static final String PT_ATTR_DEFAULT = "default";
	/**
	 * Key for a list of ink type names, either just "standard" or "standard", "gradation" and
	 * "2colors".
	 */
	static final String PT_ATTR_AVAILABLE_TYPES = "availableInkTypes";
	// ID
	static final String PT_ID_STD1 = "com.zenvitec.pen.builtin.standard1";
	/**
	 * Ids are matched by exact string equality against stored children, so changing any of these
	 * strings makes updateModel treat the stored template as missing and add a second one under
	 * the new id.
	 */
	static final String PT_ID_STD2 = "com.zenvitec.pen.builtin.standard2";
	static final String PT_ID_CAL1 = "com.zenvitec.pen.builtin.calligraphy1";
	static final String PT_ID_CAL2 = "com.zenvitec.pen.builtin.calligraphy2";
	static final String PT_ID_CAL_PLUS = "com.zenvitec.pen.calligraphy.plus";
    static final String PT_ID_FOUNTAIN1 = "com.zenvitec.pen.builtin.fountainpen1";
    static final String PT_ID_FOUNTAIN2 = "com.zenvitec.pen.builtin.fountainpen2";
    static final String PT_ID_FOUNTAIN3 = "com.zenvitec.pen.builtin.fountainpen3";
    static final String PT_ID_FOUNTAIN4 = "com.zenvitec.pen.builtin.fountainpen4";
    static final String PT_ID_MARKER = "com.zenvitec.pen.buildin.markerpen";
	// TYPE
	static final String PT_TYPE_STANDARD = "standard";
	/**
	 * Type value written under the "type" key; three templates share the calligraphy type and four
	 * share the fountain pen type.
	 */
	static final String PT_TYPE_CALLIGRAPHY = "calligraphy";
	static final String PT_TYPE_FOUNTAIN = "fountainpen";
	static final String PT_TYPE_MARKER = "markerpen";
	
	/**
	 * Counts every child of the settings model, including any child that has no id property.
	 */
	public int getCount() {
		List<IModel> models = getModel().getChildModels();
		return models.size();
	}
	
	public boolean existsPenTemplateById(String id) {
		IModel model = this.getPenTemplateModelById(id);
		return (model != null);
	}
	
	/**
	 * A stored child without a version property counts as version 1. Example: a stored FOUNTAIN3
	 * at version 1 checked against 2 gives false, and so does an id that is not found at all.
	 */
	public boolean existsPenTemplateById(String id, int version) {
		IModel model = this.getPenTemplateModelById(id);
		int comp_ver = 1;
		if(model != null) {
			comp_ver = model.getPropertyAsInt(PT_ATTR_VERSION, 1);
		}
		// True only when the template exists and its version equals the requested one exactly; a
		// higher stored version also gives false.
		return !(model == null || version != comp_ver);
	}
	
	/**
	 * Index is a position in the child list, which follows insertion order; an out-of-range index,
	 * negative ones included, gives null. Each call wraps the child in a new NtPenTemplate.
	 */
	public NtPenTemplate getPenTemplateAt(int index) {
		NtPenTemplate penTemplate = null;
		if(index >= 0 && index < getModel().getChildModels().size()) {
			IModel pmodel = getModel().getChildModels().get(index);
			penTemplate = new NtPenTemplate(pmodel);
		}
		return penTemplate;
	}
	
	/**
	 * Returns null when no child carries the id; otherwise a new NtPenTemplate wrapping the stored
	 * child.
	 */
	public NtPenTemplate getPenTemplateById(String id) {
		NtPenTemplate nt = null;
		IModel model = this.getPenTemplateModelById(id);
		if(model != null) {
			nt = new NtPenTemplate(model);
		}
		return nt;
	}
	
	/**
	 * Linear walk from getFirstChild along getNextSibling; children without an id are skipped, and
	 * the first match wins, so a later child with the same id is never returned. A null id matches
	 * nothing, because equals(null) is false.
	 */
	private IModel getPenTemplateModelById(String id) {
		IModel retval = null;

		for (IModel item = getModel().getFirstChild(); item != null; item = item.getNextSibling()) {
			String compId = item.getPropertyAsString(PT_ATTR_ID);
			if(compId != null && compId.equals(id)) {
				retval = item;
				break;
			}
		}
		
		return retval;
	}
	/**
	 *  logs the id and version of each pen template
	 */
	public void debugPenTemplateIdList() {
		// Counter is incremented before logging, so positions appear as 1, 2, 3 and so on.
		int cnt = 0;
		for (IModel item = getModel().getFirstChild(); item != null; item = item.getNextSibling()) {
			String compId = item.getPropertyAsString(PT_ATTR_ID);
			int compVersion = item.getPropertyAsInt(PT_ATTR_VERSION, 1);

			cnt++;
			// A child without an id logs null for it, and one without a version logs 1.
			CmLog.debug("[%d]%s:%d", cnt, compId, compVersion);
		}
		
	}	
	/**
	 * update model
	 */
	public void updateModel() {

		// FOUNTAIN1, FOUNTAIN2 and MARKER are added at the end only when absent at any version;
		// their stored contents are never replaced here.
		if(! existsPenTemplateById(NtSystemPenSettings.PT_ID_FOUNTAIN1)) {
			IModel model = NtSystemPenSettings.defaultPenTemplate6(getModel().getModelManager());
			getModel().add(model);
		}

        if(! existsPenTemplateById(NtSystemPenSettings.PT_ID_FOUNTAIN2)) {
            IModel model = NtSystemPenSettings.defaultPenTemplate7(getModel().getModelManager());
            getModel().add(model);
        }

        // Example: a stored FOUNTAIN3 at version 1 fails the check, so a version 2 model is built,
        // the old child is removed and the new one goes in before FOUNTAIN4 if present, otherwise
        // at the end.
        if(! existsPenTemplateById(NtSystemPenSettings.PT_ID_FOUNTAIN3, 2)) {
            IModel model = NtSystemPenSettings.defaultPenTemplate8(getModel().getModelManager());

            // Only the first child with this id is removed, because the lookup stops at the first
            // match.
            IModel deleteModel = getPenTemplateModelById(NtSystemPenSettings.PT_ID_FOUNTAIN3);
            if (deleteModel != null) {
                getModel().remove(deleteModel);
            }
            IModel existModel  = getPenTemplateModelById(NtSystemPenSettings.PT_ID_FOUNTAIN4);
            if (existModel != null) {
                // Inserting before FOUNTAIN4 keeps the same relative order that buildInitModel
                // produces.
                getModel().insertBefore(existModel, model);
            } else {
                getModel().add(model);
            }
        }

        // Runs after the FOUNTAIN3 step, so a new FOUNTAIN3 may already sit before the old
        // FOUNTAIN4; once the old one is removed and the new one inserted before MARKER, the order
        // is FOUNTAIN3, FOUNTAIN4, MARKER. If MARKER is absent, FOUNTAIN4 is appended and the step
        // below then appends MARKER after it.
        if(! existsPenTemplateById(NtSystemPenSettings.PT_ID_FOUNTAIN4, 2)) {
            IModel model = NtSystemPenSettings.defaultPenTemplate9(getModel().getModelManager());

            IModel deleteModel = getPenTemplateModelById(NtSystemPenSettings.PT_ID_FOUNTAIN4);
            if (deleteModel != null) {
                getModel().remove(deleteModel);
            }
            IModel existModel  = getPenTemplateModelById(NtSystemPenSettings.PT_ID_MARKER);
            if (existModel != null) {
                getModel().insertBefore(existModel, model);
            } else {
                getModel().add(model);
            }
        }

        // Checked last, so a missing MARKER lands after the fountain templates.
        if(! existsPenTemplateById(NtSystemPenSettings.PT_ID_MARKER)) {
            IModel model = NtSystemPenSettings.defaultPenTemplate10(getModel().getModelManager());
            getModel().add(model);
        }
	}

	/**
	 * Appends all ten templates without checking for existing ones, so calling it on a populated
	 * model produces duplicate ids that lookups never reach. Each factory call reads the clock
	 * separately, so created dates can differ slightly between templates.
	 */
	public static void buildInitModel(IModel modelSource)
	{
		
		// PT_ID_STD1
		IModel model = NtSystemPenSettings.defaultPenTemplate1(modelSource.getModelManager());
		modelSource.add(model);
		
		// PT_ID_STD2
		model = NtSystemPenSettings.defaultPenTemplate2(modelSource.getModelManager());
		modelSource.add(model);
		
		// PT_ID_CAL1
		model = NtSystemPenSettings.defaultPenTemplate3(modelSource.getModelManager());
		modelSource.add(model);
		
		// PT_ID_CAL2
		model = NtSystemPenSettings.defaultPenTemplate4(modelSource.getModelManager());
		modelSource.add(model);
		
		// PT_ID_CAL_PLUS
		model = NtSystemPenSettings.defaultPenTemplate5(modelSource.getModelManager());
		modelSource.add(model);
		
		// PT_ID_FOUNTAIN1
		model = NtSystemPenSettings.defaultPenTemplate6(modelSource.getModelManager());
		modelSource.add(model);
		
        // PT_ID_FOUNTAIN2
        model = NtSystemPenSettings.defaultPenTemplate7(modelSource.getModelManager());
        modelSource.add(model);
        
        // PT_ID_FOUNTAIN3
        model = NtSystemPenSettings.defaultPenTemplate8(modelSource.getModelManager());
        modelSource.add(model);
        
        // PT_ID_FOUNTAIN4
        model = NtSystemPenSettings.defaultPenTemplate9(modelSource.getModelManager());
        modelSource.add(model);
        
        // PT_ID_MARKER
        model = NtSystemPenSettings.defaultPenTemplate10(modelSource.getModelManager());
        modelSource.add(model);
        
	}
	
	// Pen Templates
	static IModel defaultPenTemplate1(IModelManager modelManager) {
		 // First standard template: version 1, and the only template whose default map is empty.
		 IModel model = modelManager.newModel(SUBTYPE);
		 //attributes
		 model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_STD1);
		 model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_STANDARD);
		 model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 1);
		 double date = getCurrentTimeFromEPOCH();
		 model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);

		 // Double-brace initialisation creates an anonymous HashMap subclass holding one boolean
		 // per setting key; lineDash is false in every template.
		 Map<String, Object> available1 = new HashMap<String, Object>()
		 {{
		      put("lineAlpha", true);
		      put("lineColor", true);
		      put("lineDash", false);
		      put("lineWidth", true);
		   }};
		model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);

        Map<String, Object> default1 = new HashMap<String, Object>();
		model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

        // Only the "standard" ink type is listed, the same as for STD2 and MARKER.
        List<String> availabeTypes = Arrays.asList("standard");
        model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
		return model;
	}
	
	
	/**
	 * Same as STD1 except for a default lineDash value; both stay at version 1.
	 */
	static IModel defaultPenTemplate2(IModelManager modelManager) {
	   IModel model = modelManager.newModel(SUBTYPE);
	   //attributes
	   model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_STD2);
	   model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_STANDARD);
	   model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 1);
	   double date = getCurrentTimeFromEPOCH();
	   model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
	   
	   Map<String, Object> available1 = new HashMap<String, Object>()
	   {{
	      put("lineAlpha", true);
	      put("lineColor", true);
	      put("lineDash", false);
	      put("lineWidth", true);
	   }};
	   model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
	   
	   Map<String, Object> default1 = new HashMap<String, Object>()
	   {{
	      // The two lengths are Float values, so readers of this entry get floats, not doubles.
	      put("lineDash", Arrays.asList( 10.0f, 5.0f ));    // [Float, Float] dashed line
	   }};
	   model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);
	   
       List<String> availabeTypes = Arrays.asList("standard");
       model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
		return model;
	}

	/**
	 * The calligraphy templates add penAngle and penRate keys to both the availability map and the
	 * default map.
	 */
	static IModel defaultPenTemplate3(IModelManager modelManager) {
	    IModel model = modelManager.newModel(SUBTYPE);
	    //attributes
	    model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_CAL1);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_CALLIGRAPHY);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 1);
	    double date = getCurrentTimeFromEPOCH();
	    model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
	    
	    Map<String, Object> available1 = new HashMap<String, Object>()
	    {{
	       put("lineAlpha", true);
	       put("lineColor", true);
	       put("lineDash", false);
	       put("lineWidth", true);
	       put("penAngle", false);
	       put("penRate", false);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
	    
	    Map<String, Object> default1 = new HashMap<String, Object>()
	    {{
	    	// Float literals, so the map stores Float objects: angle 225 and rate 0.03.
	    	put("penAngle", 225.f);
	        put("penRate", 0.03f);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

	    List<String> availabeTypes = Arrays.asList("standard", "gradation", "2colors");
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
	    return model;
	}

	/**
	 * Differs from CAL1 only in its defaults, an angle of 355 and a rate of 0.15.
	 */
	static IModel defaultPenTemplate4(IModelManager modelManager) {
	    IModel model = modelManager.newModel(SUBTYPE);
	    //attributes
	    model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_CAL2);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_CALLIGRAPHY);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 1);
	    double date = getCurrentTimeFromEPOCH();
	    model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
	    
	    Map<String, Object> available1 = new HashMap<String, Object>()
	    {{
	       put("lineAlpha", true);
	       put("lineColor", true);
	       put("lineDash", false);
	       put("lineWidth", true);
	       put("penAngle", false);
	       put("penRate", false);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
	    
	    Map<String, Object> default1 = new HashMap<String, Object>()
	    {{
	    	put("penAngle", 355.f);
	        put("penRate", 0.15f);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

	    List<String> availabeTypes = Arrays.asList("standard", "gradation", "2colors");
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
	    return model;
	}

	/**
	 * Same defaults as CAL1, but penAngle and penRate are flagged true here, while the other
	 * calligraphy templates flag them false.
	 */
	static IModel defaultPenTemplate5(IModelManager modelManager) {
	    IModel model = modelManager.newModel(SUBTYPE);
	    //attributes
	    model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_CAL_PLUS);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_CALLIGRAPHY);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 1);
	    double date = getCurrentTimeFromEPOCH();
	    model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
	    
	    Map<String, Object> available1 = new HashMap<String, Object>()
	    {{
	       put("lineAlpha", true);
	       put("lineColor", true);
	       put("lineDash", false);
	       put("lineWidth", true);
	       put("penAngle", true);
	       put("penRate", true);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
	    
	    Map<String, Object> default1 = new HashMap<String, Object>()
	    {{
	    	put("penAngle", 225.f);
	        put("penRate", 0.03f);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

	    List<String> availabeTypes = Arrays.asList("standard", "gradation", "2colors");
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
	    return model;
	}

	/**
	 * First fountain pen template; updateModel adds it only when no child with this id exists at
	 * all.
	 */
	static IModel defaultPenTemplate6(IModelManager modelManager) {
	    
	    IModel model = modelManager.newModel(SUBTYPE);
	    //attributes
	    model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_FOUNTAIN1);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_FOUNTAIN);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 1);
	    double date = getCurrentTimeFromEPOCH();
	    model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
	    
	    Map<String, Object> available1 = new HashMap<String, Object>()
	    {{
	       put("lineAlpha", true);
	       put("lineColor", true);
	       put("lineDash", false);
	       put("lineWidth", true);
	       put("penAngle", false);
	       put("penRate", false);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
	    
	    // Fountain defaults are a trans value plus six phases, beginStay, beginRun, endStay,
	    // endRun, tailStay and tailRun, each with a base value and Rate and Delta companions.
	    Map<String, Object> default1 = new HashMap<String, Object>()
	    {{
	       // Same trans value as FOUNTAIN4; every phase here has rate 0.2 and delta 35.
	       put("trans", 0.33f);

	       put("beginStay", 1.5f);
	       put("beginStayRate", 0.2f);
	       put("beginStayDelta", 35.f);

	       put("beginRun", 0.9f);
	       put("beginRunRate", 0.2f);
	       put("beginRunDelta", 35.f);

	       put("endStay", 1.2f);
	       put("endStayRate", 0.2f);
	       put("endStayDelta", 35.f);

	       put("endRun", 1.2f);
	       put("endRunRate", 0.2f);
	       put("endRunDelta", 35.f);

	       put("tailStay", 0.9f);
	       put("tailStayRate", 0.2f);
	       put("tailStayDelta", 35.f);

	       put("tailRun", 0.9f);
	       put("tailRunRate", 0.2f);
	       put("tailRunDelta", 35.f);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

	    List<String> availabeTypes = Arrays.asList("standard", "gradation", "2colors");
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
	    return model;
	}

	/**
	 * Same keys as FOUNTAIN1 with smaller base values, from 1.0 down to 0.6, and the same rate 0.2
	 * and delta 35.
	 */
	static IModel defaultPenTemplate7(IModelManager modelManager) {
	    IModel model = modelManager.newModel(SUBTYPE);
	    //attributes
	    model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_FOUNTAIN2);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_FOUNTAIN);
	    model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 1);
	    double date = getCurrentTimeFromEPOCH();
	    model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
	    
	    Map<String, Object> available1 = new HashMap<String, Object>()
	    {{
	       put("lineAlpha", true);
	       put("lineColor", true);
	       put("lineDash", false);
	       put("lineWidth", true);
	       put("penAngle", false);
	       put("penRate", false);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
	    
	    Map<String, Object> default1 = new HashMap<String, Object>()
	    {{
	       put("trans", 0.2f);
	       
	       put("beginStay", 1.0f);
	       put("beginStayRate", 0.2f);
	       put("beginStayDelta", 35.f);
	       
	       put("beginRun", 0.7f);
	       put("beginRunRate", 0.2f);
	       put("beginRunDelta", 35.f);
	       
	       put("endStay", 0.9f);
	       put("endStayRate", 0.2f);
	       put("endStayDelta", 35.f);
	       
	       put("endRun", 0.9f);
	       put("endRunRate", 0.2f);
	       put("endRunDelta", 35.f);
	       
	       put("tailStay", 0.6f);
	       put("tailStayRate", 0.2f);
	       put("tailStayDelta", 35.f);
	       
	       put("tailRun", 0.6f);
	       put("tailRunRate", 0.2f);
	       put("tailRunDelta", 35.f);
	    }};
	    model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

	    List<String> availabeTypes = Arrays.asList("standard", "gradation", "2colors");
	    model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
	    return model;
	}

    /**
     * Version 2 template; updateModel rebuilds it whenever the stored version is not exactly 2.
     */
    static IModel defaultPenTemplate8(IModelManager modelManager) {
        IModel model = modelManager.newModel(SUBTYPE);
        //attributes
        model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_FOUNTAIN3);
        model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_FOUNTAIN);
        // This number must match the 2 that updateModel passes for FOUNTAIN3, or the stored
        // template is replaced on every update.
        model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 2);
        double date = getCurrentTimeFromEPOCH();
        model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
        
        Map<String, Object> available1 = new HashMap<String, Object>()
        {{
           put("lineAlpha", true);
           put("lineColor", true);
           put("lineDash", false);
           put("lineWidth", true);
           put("penAngle", false);
           put("penRate", false);
        }};
        model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
        
        Map<String, Object> default1 = new HashMap<String, Object>()
        {{
           // Base values range from 0.37 to 1.23, and every delta is 100 instead of the 35 used by
           // the first two fountain templates.
           put("trans", 0.652f);
           
           put("beginStay", 1.01f);
           put("beginStayRate", 0.2f);
           put("beginStayDelta", 100.f);
           
           put("beginRun", 1.2f);
           put("beginRunRate", 0.2f);
           put("beginRunDelta", 100.f);
           
           put("endStay", 1.23f);
           put("endStayRate", 0.2f);
           put("endStayDelta", 100.f);
           
           put("endRun", 0.44f);
           put("endRunRate", 0.2f);
           put("endRunDelta", 100.f);
           
           put("tailStay", 0.44f);
           put("tailStayRate", 0.2f);
           put("tailStayDelta", 100.f);
           
           put("tailRun", 0.37f);
           put("tailRunRate", 0.2f);
           put("tailRunDelta", 100.f);
        }};
        model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

        List<String> availabeTypes = Arrays.asList("standard", "gradation", "2colors");
        model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
        return model;
    }

    /**
     * Version 2 template that updateModel places before MARKER when it replaces it.
     */
    static IModel defaultPenTemplate9(IModelManager modelManager) {
        IModel model = modelManager.newModel(SUBTYPE);
        //attributes
        model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_FOUNTAIN4);
        model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_FOUNTAIN);
        // Must stay equal to the 2 checked for FOUNTAIN4 in updateModel.
        model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 2);
        double date = getCurrentTimeFromEPOCH();
        model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
        
        Map<String, Object> available1 = new HashMap<String, Object>()
        {{
           put("lineAlpha", true);
           put("lineColor", true);
           put("lineDash", false);
           put("lineWidth", true);
           put("penAngle", false);
           put("penRate", false);
        }};
        model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
        
        Map<String, Object> default1 = new HashMap<String, Object>()
        {{
           put("trans", 0.33f);
           
           // Every phase has a base value of 0.1, rate 0.2 and delta 40.
           put("beginStay", 0.1f);
           put("beginStayRate", 0.2f);
           put("beginStayDelta", 40.f);
           
           put("beginRun", 0.1f);
           put("beginRunRate", 0.2f);
           put("beginRunDelta", 40.f);
           
           put("endStay", 0.1f);
           put("endStayRate", 0.2f);
           put("endStayDelta", 40.f);
           
           put("endRun", 0.1f);
           put("endRunRate", 0.2f);
           put("endRunDelta", 40.f);
           
           put("tailStay", 0.1f);
           put("tailStayRate", 0.2f);
           put("tailStayDelta", 40.f);
           
           put("tailRun", 0.1f);
           put("tailRunRate", 0.2f);
           put("tailRunDelta", 40.f);
        }};
        model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

        List<String> availabeTypes = Arrays.asList("standard", "gradation", "2colors");
        model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
        return model;
    }

    /**
     * Marker template at version 1; updateModel only checks that it exists and never replaces it.
     */
    static IModel defaultPenTemplate10(IModelManager modelManager) {
        IModel model = modelManager.newModel(SUBTYPE);
        //attributes
        model.setProperty(NtSystemPenSettings.PT_ATTR_ID, NtSystemPenSettings.PT_ID_MARKER);
        model.setProperty(NtSystemPenSettings.PT_ATTR_TYPE, NtSystemPenSettings.PT_TYPE_MARKER);
        model.setProperty(NtSystemPenSettings.PT_ATTR_VERSION, 1);
        double date = getCurrentTimeFromEPOCH();
        model.setProperty(NtSystemPenSettings.PT_ATTR_CREATED_DATE, date);
        
        Map<String, Object> available1 = new HashMap<String, Object>()
        {{
           put("lineAlpha", true);
           put("lineColor", true);
           put("lineDash", false);
           put("lineWidth", true);
        }};
        model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE, available1);
        
        Map<String, Object> default1 = new HashMap<String, Object>()
        {{
           // Unlike the other templates, the marker sets defaults for the line keys themselves
           // rather than for pen shape keys.
           put("lineAlpha", 0.4f);
           // Colour is stored as a list of three Integer values, not floats.
           put("lineColor", Arrays.asList(255, 212, 221));
           put("lineWidth", 10.0f);
        }};
        model.setProperty(NtSystemPenSettings.PT_ATTR_DEFAULT, default1);

        List<String> availabeTypes = Arrays.asList("standard");
        model.setProperty(NtSystemPenSettings.PT_ATTR_AVAILABLE_TYPES, availabeTypes);
        return model;
    }
}
