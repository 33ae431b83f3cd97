/*
 * Stores text-unit formatting (line height, font, size, ruled-line and border styles, background
 * colour and alpha, font colour) as properties on a model, and falls back to a shared default map.
 * Getters go through valueOrDefault, which writes a missing default back into the model so that
 * later reads find it stored. buildInitModel seeds a new model with the version and every default,
 * and equalsToDefault compares the current values with the same map. The default map is built once
 * and reused, and its font family depends on the locale at first use.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.text.IUnTextSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NtTextUnitSettings extends Settings implements IUnTextSettings
{
	public static final String  TEXT_SETTINGS_TYPE = "MMJNtTextSettings";
	public static final int     MMJNT_MODELPROPVALUE_TEXTSETTINGS_VERSION_LATEST = 0x01;
	
	/**
	 * Built on the first call to getDefaultValues and reused afterwards, so a later locale change
	 * does not alter these defaults.
	 */
	private static Map<String, Object> _defaultValues = null;
	                     
	private static Map<String, Object> getDefaultValues()
	{
		if(_defaultValues == null)
		{
			_defaultValues = new HashMap<String, Object>(16)
					{{
						put("textUnitLineHeight", 1.2f);
						put("textUnitFontFamily", "Helvetica");
						put("textUnitFontSize", 12.0f);
						put("textUnitRuledLineStyle", "none");
						put("textUnitBorderStyle", "none");
						put("textUnitBackgroundColor", "");
						put("textUnitBackgroundColorAlpha", 0.0f);
						put("textUnitFontColor", "");
					}};

			// 日本語ロケールの場合だけフォントの初期値を明朝にする
			if(NtLocaleUtils.getCurrentLocale() == NtLocale.ja)
			{
				_defaultValues.put("textUnitFontFamily", "Hiragino Mincho ProN");
			}
		}
		
		return _defaultValues;
	}
	
	public NtTextUnitSettings(SettingsManager parentMgr, String srl, IModel model)
	{
		super(parentMgr, srl, model);
	}
	 
	/**
	 * Sets the version first, then copies each non-null default into the model. Iteration follows
	 * the hash map, so properties are written in no fixed order.
	 */
	public static void buildInitModel(IModel model)
	{
		model.setVersion(MMJNT_MODELPROPVALUE_TEXTSETTINGS_VERSION_LATEST);

		Map<String, Object> defaultValues = NtTextUnitSettings.getDefaultValues();
		Set<String> keySet = defaultValues.keySet();
		for(String key : keySet)
		{
			Object defaultValue = defaultValues.get(key);
			if(defaultValue != null)
			{
				model.setPropertyWithObject(key, defaultValue);
			}
		}
	}
	
	/**
	 * With the stored family deleted, the next getTextUnitFontFamily falls back to the
	 * locale-dependent default through valueOrDefault and stores it again.
	 */
	public void removeLocaleDependantSettings()
	{
		IModel model = getModel();
		if(model != null)
		{
			model.deleteProperty("textUnitFontFamily");
		}
	}

	/**
	 * Floats match within 1e-05 and strings by equals; any mismatch or missing default key leaves
	 * the result false. The getters it calls go through valueOrDefault, so this check can write
	 * defaults into the model.
	 */
	public boolean equalsToDefault()
	{
		boolean result = false;
		
		Map<String, Object> defaultValues = NtTextUnitSettings.getDefaultValues();
		Object obj = defaultValues.get("textUnitLineHeight");
		if(obj != null && Math.abs(this.getTextUnitLineHeight() - CmUtils.toFloat(obj, 0.0f)) < 1e-05)
		{
			obj = defaultValues.get("textUnitFontFamily");
			if(obj != null)
			{
				Object propertyFamily = getModel().getPropertyAsObject("textUnitFontFamily");
				// A model with no stored font family skips the family comparison; the
				// remaining properties are still compared.
				if(propertyFamily == null || this.getTextUnitFontFamily().equals(CmUtils.toString(obj)))
				{
					obj = defaultValues.get("textUnitFontSize");
					if(obj != null && Math.abs(this.getTextUnitFontSize() - CmUtils.toFloat(obj, 0.0f)) < 1e-05)
					{
						obj = defaultValues.get("textUnitRuledLineStyle");
						if(obj != null && this.getTextUnitRuledLineStyle().equals(CmUtils.toString(obj)))
						{
							obj = defaultValues.get("textUnitBorderStyle");
							if(obj != null && this.getTextUnitBorderStyle().equals(CmUtils.toString(obj)))
							{
								obj = defaultValues.get("textUnitBackgroundColor");
								if(obj != null && this.getTextUnitBackgroundColor().equals(CmUtils.toString(obj)))
								{
									obj = defaultValues.get("textUnitBackgroundColorAlpha");
									if(obj != null && Math.abs(this.getTextUnitBackgroundColorAlpha() - CmUtils.toFloat(obj, 0.0f)) < 1e-05)
									{
										obj = defaultValues.get("textUnitFontColor");
										if(obj != null && this.getTextUnitFontColor().equals(CmUtils.toString(obj)))
										{
											result = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the stored value, or the default when nothing is stored. A key with no default trips
	 * the assert when assertions are enabled, and otherwise returns null.
	 */
	public Object valueOrDefault(String key)
	{
		Object result = getModel().getPropertyAsObject(key);

		if(result == null)
		{
			Object defaultValue = NtTextUnitSettings.getDefaultValues().get(key);
			if(defaultValue == null)
			{
				assert false;
				result = null;
			}
			else
			{
				// Writing the default back makes later reads and equalsToDefault treat it as a
				// stored value.
				result = defaultValue;
				
				// defaultの場合はそのまま格納
				getModel().setPropertyWithObject(key, result);
			}
		}
		
		return result;
	}
	

	// プロパティの読み書き

	@Override
	public float getTextUnitLineHeight()
	{
		return CmUtils.toFloat( valueOrDefault("textUnitLineHeight"), 0.0f);
	}
	@Override
	public void setTextUnitLineHeight(float newValue)
	{
		getModel().setProperty("textUnitLineHeight", newValue);
	}
	
	@Override
	public String getTextUnitFontFamily()
	{
		// If the stored value is not a String, this cast throws ClassCastException.
		return  (String)valueOrDefault("textUnitFontFamily");
	}
	@Override
	public void setTextUnitFontFamily(String newValue)
	{
		getModel().setProperty("textUnitFontFamily", newValue);
	}
	
	@Override
	public float getTextUnitFontSize()
	{
		return CmUtils.toFloat( valueOrDefault("textUnitFontSize"), 0.0f);
	}
	@Override
	public void setTextUnitFontSize(float newValue)
	{
		getModel().setProperty("textUnitFontSize", newValue);
	}
	
	@Override
	public String getTextUnitRuledLineStyle()
	{
		return (String)valueOrDefault("textUnitRuledLineStyle");
	}
	@Override
	public void setTextUnitRuledLineStyle(String newValue)
	{
		getModel().setProperty("textUnitRuledLineStyle", newValue);
	}
	
	@Override
	public String getTextUnitBorderStyle()
	{
		return (String)valueOrDefault("textUnitBorderStyle");
	}
	@Override
	public void setTextUnitBorderStyle(String newValue)
	{
		getModel().setProperty("textUnitBorderStyle", newValue);
	}
	
	@Override
	public String getTextUnitBackgroundColor()
	{
		return (String)valueOrDefault("textUnitBackgroundColor");
	}
	@Override
	public void setTextUnitBackgroundColor(String newValue)
	{
		getModel().setProperty("textUnitBackgroundColor", newValue);
	}
	
	@Override
	public float getTextUnitBackgroundColorAlpha()
	{
		// Reads the raw property first because the alpha may be stored as a string, and a parsable
		// string is returned directly. An unparsable string is still non-null, so valueOrDefault
		// returns that string rather than the default and leaves it to CmUtils.toFloat.
		Object propValue = getModel().getPropertyAsObject("textUnitBackgroundColorAlpha");
		
		if(propValue != null && propValue instanceof String)
		{
			final String strValue = (String)propValue;
			try{
				return Float.parseFloat(strValue);	// 文字列で格納されている場合は数値に変換する
			}
			catch(NumberFormatException e){
			}
		 }
		return CmUtils.toFloat(valueOrDefault("textUnitBackgroundColorAlpha"), 0.0f);
	}
	@Override
	public void setTextUnitBackgroundColorAlpha(float newValue)
	{
		getModel().setProperty("textUnitBackgroundColorAlpha", newValue);
	}
	
	@Override
	public String getTextUnitFontColor()
	{
		return (String)valueOrDefault("textUnitFontColor");
	}
	@Override
	public void setTextUnitFontColor(String newValue)
	{
		getModel().setProperty("textUnitFontColor", newValue);
	}
}
