/*
 * Tracks ink quotas for the ink template models stored as children of a settings model, and builds
 * the five default templates. Remaining ink is derived as currentQuantity plus serverQuantity
 * minus usedQuantity, floored at zero. The setters and reduceQuantity change these counters on a
 * child found by its "id" property, clear warningDone when ink is available again, and stamp epoch
 * times. Ids in relatedInkIds share one quota, so a write to any of them is repeated for each of
 * them. showQuantityWarningMessage relies on warningDone so that each depletion produces a single
 * dialog until the quantity is restored.
 */
package com.zenvitec.nt;

import android.app.AlertDialog;
import android.content.res.Resources;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class NtSystemInkSettings extends Settings {

	public static final String MODELTYPE = "MMJNtSystemInkSettings";
	/**
	 * Model type given to every template child created by the defaultInkTemplate methods.
	 */
	public static final String SUBTYPE = "MMJNtInkTemplate";

	/* 1つのクォーターを全インクで分けあうためのID */
	static List<String> relatedInkIds = Arrays.asList(new String[] {
		"com.zenvitec.ink.builtin.standard2",
		"com.zenvitec.ink.builtin.standard3",
		"com.zenvitec.ink.builtin.standard4",
	});

	/**
	 * Converts the current instant via TimeUtils.date2unixtime into the double stored in
	 * createdDate, usedDate and updatedDate.
	 */
	private static double getCurrentTimeFromEPOCH() {
		return TimeUtils.date2unixtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
	}

	public NtSystemInkSettings(SettingsManager manager, String tagName, IModel model) {
		super(manager, tagName, model);
	}

	/**
	 * Counts every child model of the settings model, which are the ink templates added by
	 * buildInitModel or later.
	 */
	public int getCount() {
		return getModel().getChildModels().size();
	}

	/**
	 * Returns null for an index outside 0..size-1, and a new NtInkTemplate wrapper on each call,
	 * so wrappers are not cached.
	 */
	public NtInkTemplate getInkTemplateAt(int idx) {
		NtInkTemplate inkTemplate = null;
		if (idx >= 0 && idx < getModel().getChildModels().size()) {
			IModel inkModel = getModel().getChildModels().get(idx);
			inkTemplate = new NtInkTemplate(inkModel);
		}

		return inkTemplate;
	}

	/**
	 * Null when no child has a matching id.
	 */
	public NtInkTemplate getInkTemplateById(String inkId) {
		IModel inkModel = getInkTemplateModelById(inkId);
		return (inkModel != null) ? new NtInkTemplate(inkModel) : null;
	}

	/**
	 * Returns 0 both for an unknown id and for a template without currentQuantity, so callers
	 * cannot tell the two apart.
	 */
	public int getClientInkProperty(String inkId) {
		IModel inkModel = getInkTemplateModelById(inkId);
		return (inkModel != null) ? inkModel.getPropertyAsInt("currentQuantity", 0) : 0;
	}

	public int getServerInkProperty(String inkId) {
		IModel inkModel = getInkTemplateModelById(inkId);
		return (inkModel != null) ? inkModel.getPropertyAsInt("serverQuantity", 0) : 0;
	}

	public int getUsedInkProperty(String inkId) {
		IModel inkModel = getInkTemplateModelById(inkId);
		return (inkModel != null) ? inkModel.getPropertyAsInt("usedQuantity", 0) : 0;
	}

	/**
	 * For a shared id every related ink gets the same value: setClientInkProperty(100,
	 * "com.zenvitec.ink.builtin.standard3") writes 100 into standard2, standard3 and standard4.
	 */
	public void setClientInkProperty(int quantity, String inkId) {

		/* 1つのクォーターを全インクで分けあうインクならば、関連する全インクに同じ値を設定する */
		if(relatedInkIds.contains(inkId)) {
			for (String id : relatedInkIds) {
				setClientInkPropertyInner(quantity, id);
			}
		}
		else
		{
			setClientInkPropertyInner(quantity, inkId);
		}
	}

	/**
	 * Only metered inks, those with maxQuantity >= 0, are written; template 1 has -1, so calls for
	 * it change nothing, not even updatedDate. warningDone is cleared when the new total leaves
	 * ink remaining, so a later depletion can warn again.
	 */
	protected void setClientInkPropertyInner(int quantity, String inkId) {
		IModel inkModel = getInkTemplateModelById(inkId);

		if (inkModel != null) {
			int maxQuantity = inkModel.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity >= 0) {
				inkModel.setProperty("currentQuantity", quantity);
				int remaining = getCurrentInkQuantityInner(inkModel);
				if (remaining > 0) {
					inkModel.setProperty("warningDone", false);
				}

				updateUpdatedTime(inkModel);
			 }
		}
	}

	/**
	 * Same fan-out over relatedInkIds as setClientInkProperty, applied to serverQuantity.
	 */
	public void setServerInkProperty(int quantity, String inkId) {

		/* 1つのクォーターを全インクで分けあうインクならば、関連する全インクに同じ値を設定する */
		if(relatedInkIds.contains(inkId)) {
			for (String id : relatedInkIds) {
				setServerInkPropertyInner(quantity, id);
			}
		}
		else
		{
			setServerInkPropertyInner(quantity, inkId);
		}
	}

	/**
	 * Same rules as setClientInkPropertyInner: unmetered inks are skipped, and a positive
	 * remaining value clears warningDone.
	 */
	protected void setServerInkPropertyInner(int quantity, String inkId) {
		IModel inkModel = getInkTemplateModelById(inkId);

		if (inkModel != null) {
			int maxQuantity = inkModel.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity >= 0) {
				inkModel.setProperty("serverQuantity", quantity);
				int remaining = getCurrentInkQuantityInner(inkModel);
				if (remaining > 0) {
					inkModel.setProperty("warningDone", false);
				}

				updateUpdatedTime(inkModel);
			 }
		}
	}

	/**
	 * Same fan-out over relatedInkIds, applied to usedQuantity.
	 */
	public void setUsedInkProperty(int quantity, String inkId) {

		/* 1つのクォーターを全インクで分けあうインクならば、関連する全インクに同じ値を設定する */
		if(relatedInkIds.contains(inkId)) {
			for (String id : relatedInkIds) {
				setUsedInkPropertyInner(quantity, id);
			}
		}
		else
		{
			setUsedInkPropertyInner(quantity, inkId);
		}
	}

	/**
	 * Overwrites usedQuantity rather than adding to it; reduceQuantityInner is the path that
	 * accumulates usage.
	 */
	protected void setUsedInkPropertyInner(int quantity, String inkId) {
		IModel inkModel = getInkTemplateModelById(inkId);

		if (inkModel != null) {
			int maxQuantity = inkModel.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity >= 0) {
				inkModel.setProperty("usedQuantity", quantity);
				int remaining = getCurrentInkQuantityInner(inkModel);
				if (remaining > 0) {
					inkModel.setProperty("warningDone", false);
				}

				updateUpdatedTime(inkModel);
			 }
		}
	}

	/**
	 * Returns -1 for an unknown id. Unlike the other quantity methods it does not check
	 * maxQuantity, so an unmetered ink returns its computed remaining value.
	 */
	public int getCurrentQuantityById(String inkId) {
		int result = -1;
		IModel inkModel = getInkTemplateModelById(inkId);
		if (inkModel != null) {
			result = getCurrentInkQuantityInner(inkModel);
		}
		return result;
	}
	
	/**
	 * -1 means either an unknown id or an unmetered ink.
	 */
	public int getMaxQuantityById(String inkId) {
		int result = -1;
		IModel inkModel = getInkTemplateModelById(inkId);
		if (inkModel != null) {
			result = inkModel.getPropertyAsInt("maxQuantity", -1);
		}
		return result;
	}
	
	/**
	 * With a shared id each related ink has its own usedQuantity raised by the same amount, and
	 * the returned fraction is the one computed last, for standard4.
	 */
	public float reduceQuantity(int reduceQuantityVal, String inkId) {
		float result = 1.0f;

		/* 1つのクォーターを全インクで分けあうインクならば、関連する全インクから減らす */
		if(relatedInkIds.contains(inkId)) {
			for (String id : relatedInkIds) {
				result = reduceQuantityInner(reduceQuantityVal, id);
			}
		}
		else
		{
			result = reduceQuantityInner(reduceQuantityVal, inkId);
		}
		
		return result;
	}

	/**
	 * In trial mode only negative amounts, which give ink back, are applied; positive ones leave
	 * the model unchanged and 1.0 is returned. Unknown or unmetered inks also return 1.0. The
	 * result is the remaining fraction, e.g. 250000 of 2500000 gives 0.1.
	 */
	private float reduceQuantityInner(int reduceQuantityVal, String inkId) {
		float result = 1.0f;
		if (!NtTrialManager.getInstance().isTrialMode() || reduceQuantityVal < 0) {
			IModel inkModel = getInkTemplateModelById(inkId);
			if (inkModel != null) {
				int maxQuantity = inkModel.getPropertyAsInt("maxQuantity", -1);
				if (maxQuantity >= 0) {
					int remaining = getCurrentInkQuantityInner(inkModel);
					// Clamp example: remaining 100, reduce 150 gives -50, so the reduction becomes
					// 100, usedQuantity grows by 100 and remaining is 0. Usage is never recorded
					// beyond what was available.
					remaining = remaining - reduceQuantityVal;
					
					if (remaining <= 0) {
						reduceQuantityVal = reduceQuantityVal + remaining; // remainingはマイナスの値
						remaining = 0;
					}
					int usedQuantity = inkModel.getPropertyAsInt("usedQuantity", 0);
					inkModel.setProperty("usedQuantity", usedQuantity + reduceQuantityVal);
					// Both times are stamped even when the amount is negative or zero.
					updateUsedTime(inkModel);
					updateUpdatedTime(inkModel);
					// A give-back makes ink available again, so the next depletion may warn again.
					if (reduceQuantityVal < 0) {
	    					inkModel.setProperty("warningDone", false);
					}
					// Cast before dividing to get a fraction rather than integer division;
					// maxQuantity 0 would give NaN for 0/0.
					result = (float)remaining / maxQuantity;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Nothing is shown in trial mode. The loop stops at the first ink that needs a warning, so
	 * only that ink gets warningDone set; later ids in the list are checked on a later call.
	 */
	public void showQuantityWarningMessage(List<String> maybeTarget) {
		if (!NtTrialManager.getInstance().isTrialMode()) {
			boolean needMsg = false;
	    	for (String inkId : maybeTarget) {
	 		if (checkWarningMessageById(inkId)) {
	 			needMsg = true;
	 			break;
	 		}
	 	}
	    	if (needMsg) {
	    		// The dialog is attached to the editor's current activity, using the app's dialog
	    		// theme.
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NtEditorWindowController.getCurrentActivity(), R.style.UiAlertDialogTheme);
			alertDialogBuilder.setMessage(R.string.Ink_Msg_Warning_Message);
			alertDialogBuilder.setTitle(R.string.Ink_Msg_Warning_Title);
			// A null listener means OK only dismisses the dialog.
			alertDialogBuilder.setPositiveButton(R.string.Msg_OK, null);
			alertDialogBuilder.setCancelable(true);
			UiAlertDialog alert = new UiAlertDialog(alertDialogBuilder);
			// Shown through the activity's fragment manager with a fixed tag.
			alert.show(NtEditorWindowController.getCurrentActivity().getFragmentManager(), "showQuantityWarningMessage");
	    	}
		}
	}
	
	/**
	 * Unmetered inks, those with maxQuantity below 0, never count as empty, whatever their
	 * counters hold.
	 */
	public boolean isNoQuantityById(String inkId) {
		boolean result = false;
		IModel inkModel = getInkTemplateModelById(inkId);
		if (inkModel != null) {
			int maxQuantity = inkModel.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity >= 0) {
				int remaining = getCurrentInkQuantityInner(inkModel);
				if (remaining <= 0) {
					result = true;
				}
			}
		}
		else {
			/* 存在しないIDはインクが無い事にする */
			result = true;
		}
		return result;
	}
	
	/**
	 * Example: currentQuantity 250000, serverQuantity 0 and usedQuantity 300000 give -50000, which
	 * is returned as 0. Missing counters are read as 0.
	 */
	private int getCurrentInkQuantityInner(IModel inkModel) {
		int result = 0;
		int clientQuantity = inkModel.getPropertyAsInt("currentQuantity", 0);
		int serverQuantity = inkModel.getPropertyAsInt("serverQuantity", 0);
		int usedQuantity = inkModel.getPropertyAsInt("usedQuantity", 0);
		result = clientQuantity + serverQuantity -usedQuantity;
		
		/* 使用量がクォーターより多い場合は、0とする */
		if(result  < 0)
		{
			result = 0;
		}
		return result;
	}

	/**
	 * Linear scan of the sibling chain; the first child with a matching id wins. The loop ends
	 * with inkModel null when nothing matches, and that null is what callers test for.
	 */
	private IModel getInkTemplateModelById(String inkId) {
		IModel inkModel = getModel().getFirstChild();
		while (inkModel != null) {
			String id = inkModel.getPropertyAsString("id");
			if (id.equals(inkId)) {
				break;
			}
			inkModel = inkModel.getNextSibling();
		}

		return inkModel;
	}
	
	/**
	 * Has a side effect: it sets warningDone to true, so a depleted ink reports true only once
	 * until a setter or a give-back clears the flag.
	 */
	private boolean checkWarningMessageById(String inkId) {
		boolean result = false;
		IModel inkModel = getInkTemplateModelById(inkId);
		if (inkModel != null) {
			int maxQuantity = inkModel.getPropertyAsInt("maxQuantity", -1);
			if (maxQuantity >= 0) {
				int remaining = getCurrentInkQuantityInner(inkModel);
				if (remaining <= 0) {
					boolean warningDone = inkModel.getPropertyAsBool("warningDone", false);
					if (!warningDone) {
						inkModel.setProperty("warningDone", true);
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Records the last quantity change; the default templates do not set updatedDate, so it first
	 * appears on the first write.
	 */
	private void updateUpdatedTime(IModel inkModel) {
		double updated = getCurrentTimeFromEPOCH();
		inkModel.setProperty("updatedDate", updated);
	}
	
	/**
	 * Records the last consumption; set only by reduceQuantityInner.
	 */
	private void updateUsedTime(IModel inkModel) {
		double updated = getCurrentTimeFromEPOCH();
		inkModel.setProperty("usedDate", updated);
	}
	
	/**
	 * Insertion order fixes the indexes used by getInkTemplateAt: index 0 is standard1 and index 4
	 * is the gradation ink.
	 */
	public static void buildInitModel(IModel parentModel) {
		IModel template1 = defaultInkTemplate1(parentModel.getModelManager());
		parentModel.add(template1);
		IModel template2 = defaultInkTemplate2(parentModel.getModelManager());
		parentModel.add(template2);
		IModel template3 = defaultInkTemplate3(parentModel.getModelManager());
		parentModel.add(template3);
		IModel template4 = defaultInkTemplate4(parentModel.getModelManager());
		parentModel.add(template4);
		IModel template5 = defaultInkTemplate5(parentModel.getModelManager());
		parentModel.add(template5);
	}
	
	/**
	 * Boxes one color as three integer components into a List<Object> so it can be stored in the
	 * "colors" property.
	 */
	static List<Object> NUMARRAY(int a, int b, int c) {
		return Arrays.asList(a, b, c);
	}
	
	/**
	 * Six-component variant, used only by the "gradation" template.
	 */
	static List<Object> NUMARRAY2(int a, int b, int c, int d, int e, int f) {
		return Arrays.asList(a, b, c, d, e, f);
	}
	
	/**
	 * Built-in ink with an empty group and 24 colors. serverQuantity and usedQuantity are not set
	 * and are read as 0.
	 */
	static IModel defaultInkTemplate1(IModelManager modelManager) {
		IModel model = modelManager.newModel(SUBTYPE);
		model.setProperty("id", "com.zenvitec.ink.builtin.standard1");
		model.setProperty("group", "");
		String name = CmUtils.getApplicationContext().getResources().getString(R.string.Ink_Default_Name1);
		model.setProperty("name", name);
		model.setProperty("type", "standard");
		model.setProperty("version", 1);
		List<List<Object>> colors = Arrays.asList(
				NUMARRAY(255, 212, 221),
				NUMARRAY(255, 153, 153),
				NUMARRAY(255,   0,   0),
				NUMARRAY(136,   0,   0),
				NUMARRAY(187, 255, 187),
				NUMARRAY(  0, 255,   0),
				NUMARRAY(  0, 170,   0),
				NUMARRAY(  0,  85,   0),
				NUMARRAY(221, 221, 255),
				NUMARRAY(170, 170, 255),
				NUMARRAY(  0,   0, 255),
				NUMARRAY(  0,   0, 153),
				NUMARRAY(255, 255,  51),
				NUMARRAY(255, 204,   0),
				NUMARRAY(187, 136,   0),
				NUMARRAY( 85,  68,   0),
				NUMARRAY(255, 136,   0),
				NUMARRAY(255, 102, 255),
				NUMARRAY(  0, 170, 255),
				NUMARRAY(  0, 153, 153),
				NUMARRAY(255, 255, 255),
				NUMARRAY(204, 204, 204),
				NUMARRAY(153, 153, 153),
				NUMARRAY(  0,   0,   0)
				);
		model.setProperty("colors", colors);
		// -1 marks this ink as unmetered, so every quantity setter, reduceQuantity and the warning
		// check skip it.
		model.setProperty("maxQuantity", -1);
		model.setProperty("currentQuantity", 0);
		double currentTime = getCurrentTimeFromEPOCH();
		model.setProperty("createdDate", currentTime);
		model.setProperty("usedDate", currentTime);
		return model;
	}
	
	/**
	 * Metered ink with its group taken from a string resource shared with templates 3 and 4, and
	 * 16 colors. It starts at 250000 of 2500000, a remaining fraction of 0.1.
	 */
	static IModel defaultInkTemplate2(IModelManager modelManager) {
		IModel model = modelManager.newModel(SUBTYPE);
		model.setProperty("id", "com.zenvitec.ink.builtin.standard2");
		Resources res = CmUtils.getApplicationContext().getResources();
		String group = res.getString(R.string.Inapppurchase_Ink_Optionset_Short);
		model.setProperty("group", group);
		String name = res.getString(R.string.Ink_Default_Name2);
		model.setProperty("name", name);
		model.setProperty("type", "standard");
		model.setProperty("version", 1);
		List<List<Object>> colors = Arrays.asList(
				NUMARRAY(255, 230, 230),
				NUMARRAY(255, 204, 204),
				NUMARRAY(255, 230, 255),
				NUMARRAY(255, 204, 255),
				NUMARRAY(204, 255, 153),
				NUMARRAY(153, 255,  51),
				NUMARRAY(187, 255, 230),
				NUMARRAY(0  , 255, 221),
				NUMARRAY(204, 238, 255),
				NUMARRAY(153, 221, 255),
				NUMARRAY(230, 230, 255),
				NUMARRAY(204, 204, 255),
				NUMARRAY(255, 255, 153),
				NUMARRAY(255, 230,  51),
				NUMARRAY(238, 230, 196),
				NUMARRAY(213, 204, 170)
				);
		model.setProperty("colors", colors);
		// This id is in relatedInkIds, so its counters are kept equal to those of standard3 and
		// standard4 by the shared-id setters.
		model.setProperty("maxQuantity", 2500000);
		model.setProperty("currentQuantity", 250000);
		double currentTime = getCurrentTimeFromEPOCH();
		model.setProperty("createdDate", currentTime);
		model.setProperty("usedDate", currentTime);
		return model;
	}
	
	/**
	 * Same quota and group as template 2, with a different 16-color palette; also one of the
	 * shared-quota ids.
	 */
	static IModel defaultInkTemplate3(IModelManager modelManager) {
		IModel model = modelManager.newModel(SUBTYPE);
		model.setProperty("id", "com.zenvitec.ink.builtin.standard3");
		Resources res = CmUtils.getApplicationContext().getResources();
		String group = res.getString(R.string.Inapppurchase_Ink_Optionset_Short);
		model.setProperty("group", group);
		String name = res.getString(R.string.Ink_Default_Name3);
		model.setProperty("name", name);
		model.setProperty("type", "standard");
		model.setProperty("version", 1);
		List<List<Object>> colors = Arrays.asList(
				NUMARRAY(238, 170,  68),
				NUMARRAY(221, 119,   0),
				NUMARRAY(187,  68,   0),
				NUMARRAY(136,  51,   0),
				NUMARRAY(170, 204,   0),
				NUMARRAY(102, 153,   0),
				NUMARRAY( 85, 119,   0),
				NUMARRAY( 51,  85,   0),
				NUMARRAY(153, 187, 238),
				NUMARRAY(102, 153, 221),
				NUMARRAY( 51, 102, 187),
				NUMARRAY(  0,  51, 102),
				NUMARRAY(221, 204, 102),
				NUMARRAY(196, 162,   0),
				NUMARRAY(153, 102,   0),
				NUMARRAY(102,  68,   0)
				);
		model.setProperty("colors", colors);
		model.setProperty("maxQuantity", 2500000);
		model.setProperty("currentQuantity", 250000);
		double currentTime = getCurrentTimeFromEPOCH();
		model.setProperty("createdDate", currentTime);
		model.setProperty("usedDate", currentTime);
		return model;
	}
	
	/**
	 * Third shared-quota ink, with the same quota values as templates 2 and 3 and a different
	 * 16-color palette.
	 */
	static IModel defaultInkTemplate4(IModelManager modelManager) {
		IModel model = modelManager.newModel(SUBTYPE);
		model.setProperty("id", "com.zenvitec.ink.builtin.standard4");
		Resources res = CmUtils.getApplicationContext().getResources();
		String group = res.getString(R.string.Inapppurchase_Ink_Optionset_Short);
		model.setProperty("group", group);
		String name = res.getString(R.string.Ink_Default_Name4);
		model.setProperty("name", name);
		model.setProperty("type", "standard");
		model.setProperty("version", 1);
		List<List<Object>> colors = Arrays.asList(
				NUMARRAY(238, 221, 221),
				NUMARRAY(221, 187, 179),
				NUMARRAY(187, 136, 119),
				NUMARRAY(136, 85,  68),
				NUMARRAY(204, 238, 221),
				NUMARRAY(170, 204, 187),
				NUMARRAY(119, 170, 153),
				NUMARRAY(77,  102, 85),
				NUMARRAY(213, 221, 238),
				NUMARRAY(187, 204, 221),
				NUMARRAY(136, 162, 187),
				NUMARRAY(77, 102, 128),
				NUMARRAY(221, 221, 204),
				NUMARRAY(204, 204, 187),
				NUMARRAY(170, 170, 153),
				NUMARRAY(119, 102, 85)
				);
		model.setProperty("colors", colors);
		model.setProperty("maxQuantity", 2500000);
		model.setProperty("currentQuantity", 250000);
		double currentTime = getCurrentTimeFromEPOCH();
		model.setProperty("createdDate", currentTime);
		model.setProperty("usedDate", currentTime);
		return model;
	}
	
	/**
	 * Type "gradation" with six-value color entries. Its id is not in relatedInkIds, so its 250000
	 * of 2500000 quota is kept on its own.
	 */
	static IModel defaultInkTemplate5(IModelManager modelManager) {
		IModel model = modelManager.newModel(SUBTYPE);
		model.setProperty("id", "com.zenvitec.ink.gradation");
		model.setProperty("group", "");
		Resources res = CmUtils.getApplicationContext().getResources();
		String name = res.getString(R.string.Ink_Default_Name5);
		model.setProperty("name", name);
		model.setProperty("type", "gradation");
		model.setProperty("version", 1);
		List<List<Object>> colors = Arrays.asList(
				NUMARRAY2(255, 204, 0, 255, 0, 0),
				NUMARRAY2(128, 230, 0, 255, 0, 0),
				NUMARRAY2(255, 153, 255, 136, 0, 51),
				NUMARRAY2(51, 221, 238, 255, 51, 187),
				NUMARRAY2(204, 255, 0, 0, 119, 0),
				NUMARRAY2(255, 170, 0, 0, 136, 0),
				NUMARRAY2(0, 255, 204, 0, 68, 85),
				NUMARRAY2(170, 136, 255, 0, 128, 128),
				NUMARRAY2(0, 255, 255, 51, 85, 255),
				NUMARRAY2(0, 238, 145, 85, 85, 255),
				NUMARRAY2(221, 196, 255, 68, 51, 230),
				NUMARRAY2(247, 179, 0, 68, 51, 230),
				NUMARRAY2(255, 221, 0, 119, 77, 0),
				NUMARRAY2(77, 247, 153, 153, 119, 0),
				NUMARRAY2(221, 221, 119, 102, 102, 94),
				NUMARRAY2(221, 221, 221, 51, 51, 51)		
				);
		model.setProperty("colors", colors);
		model.setProperty("maxQuantity", 2500000);
		model.setProperty("currentQuantity", 250000);
		double currentTime = getCurrentTimeFromEPOCH();
		model.setProperty("createdDate", currentTime);
		model.setProperty("usedDate", currentTime);
		return model;
	}
}
