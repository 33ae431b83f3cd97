/*
 * Wraps a direction object that is either an IModel or a map, of model type "weburldirection", and
 * exposes two string properties through the shared getString and setString helpers. New instances
 * come from the static factory, which asks the model manager for a model of that type and stamps
 * it with the latest version. isTargetDirection accepts both model-backed and dictionary-backed
 * directions of the type. Reads work for either backing, while writes go only through the model.
 */
package com.zenvitec.un.web.direction;

import java.util.Map;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.un.image.direction.UnImageMaskingDirectionData;

public class UnWebURLDirectionData extends UnImageMaskingDirectionData {

	public UnWebURLDirectionData(Object direction) {
		super(direction);
	}
	
	public static UnWebURLDirectionData newDirectionDataWithModelManager(IModelManager modelManager){
		
		UnWebURLDirectionData lebaDirectionData = null;
		
		// The same type constant is what isTargetDirection checks for, so directions built here
		// are recognised by it; the version is set to 2 before wrapping.
		IModel model = modelManager.newModel(MMJUN_MODELTYPE_WEBURLDIRECTION);
		model.setVersion(MMJUN_MODELPROPVALUE_WEBURLDIRECTION_VERSION_LATEST);
		
		lebaDirectionData = new UnWebURLDirectionData(model);
		
		return lebaDirectionData;
	}

	public static boolean isTargetDirection(Object direction){
		return isModelDirection(direction, MMJUN_MODELTYPE_WEBURLDIRECTION) ||
		isDictionaryDirection(direction, MMJUN_MODELTYPE_WEBURLDIRECTION);
	}

	/**
	 * 文字列プロパティ値を取得する
	 * @param key
	 * @return
	 */
	private String getString(String key){
		
		IModel model = this.getDirectionAsModel();
		// When no model backs the direction, it is read as a map and the raw value is converted
		// with CmUtils.toString.
		if (null!=model){
			return model.getPropertyAsString(key);
		}
		else{
			Map<String, Object> direction = this.getDirectionAsMap();
			return CmUtils.toString(direction.get(key));
		}
	}

	/**
	 * 文字列プロパティ値を設定する
	 * @param key
	 */
	private void setString(String key, String value){
		IModel model = this.getDirectionAsModel();
		// Writes go only to the model, so this expects a model-backed direction; after any write
		// the inherited mAvailable flag is set true.
		model.setProperty(key, value);

		//mAvailable値更新
		mAvailable = true;
	}

	/**
	 * Each getter and setter pair shares one property key, so a getter returns what its setter
	 * stored.
	 */
	public String getRequestURL(){ return getString(MMJUN_MODELPROP_WEBURLDIRECTION_REQUEST_URL); }
	
	public void setRequestURL(String value){ setString(MMJUN_MODELPROP_WEBURLDIRECTION_REQUEST_URL, value); }

	public String getTicket(){ return getString(MMJUN_MODELPROP_WEBURLDIRECTION_TICKET); }
	
	public void setTicket(String value){ setString(MMJUN_MODELPROP_WEBURLDIRECTION_TICKET, value); }

	/*
	 * constants
	 */
	private static final String MMJUN_MODELTYPE_WEBURLDIRECTION							= "weburldirection";

	private static final String MMJUN_MODELPROP_WEBURLDIRECTION_REQUEST_URL				= "reu";
	private static final String MMJUN_MODELPROP_WEBURLDIRECTION_TICKET					= "tic";

	private static final int MMJUN_MODELPROPVALUE_WEBURLDIRECTION_VERSION_LATEST = 2;
}
