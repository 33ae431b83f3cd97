/*
 * Wraps an image-shadow direction record that exists only as a string-keyed map, holding a single
 * boolean flag under key "s". The factory builds the map with "!type" and version 1, and
 * isTargetDirection recognizes only that dictionary form.
 */
package com.zenvitec.un.image.direction;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class UnImageShadowDirectionData extends NsDirectionData
{
	private static final String MMJUN_MODELTYPE_IMAGESHADOWDIRECTION = "imageshadowdirection";
	private static final int MMJUN_MODELPROPVALUE_IMAGESHADOWDIRECTION_VERSION_LATEST = 1;
	private static final String MMJUN_MODELPROP_IMAGESHADOWDIRECTION_HAS_SHADOW = "s";

	//-------------------------------------------------------------
	/// コンストラクタ
	//-------------------------------------------------------------
	public UnImageShadowDirectionData(Object direction)
	{
		super(direction);
	}


	//-------------------------------------------------------------
	/// imageShadowディレクションデータを新規作成します。
	///
	/// @param modelManager モデルマネージャです。
	///
	/// @return 画像シャドウディレクションデータです。
	//-------------------------------------------------------------
	public static UnImageShadowDirectionData newDirectionDataWithModelManager( IModelManager modelManager )
	{
			// The model manager is not used; every record made here is a map, which the accessors
			// below rely on.
			HashMap<String, Object> direction = new HashMap<String,Object>();
			direction.put("!type", MMJUN_MODELTYPE_IMAGESHADOWDIRECTION);
			direction.put("!version", MMJUN_MODELPROPVALUE_IMAGESHADOWDIRECTION_VERSION_LATEST);
			return new UnImageShadowDirectionData(direction);
	}

	//-------------------------------------------------------------
	/// ディレクションデータをMapとして取得します。
	///
	/// @return ディレクションデータのMapです。モデルの場合はnullとなります。
	//-------------------------------------------------------------
	private Map<String,Object> getDirectionAsMap()
	{
		if (m_direction instanceof Map<?, ?>)
			return (Map<String,Object>)m_direction;
		return null;
	}

	//影の有効を設定します。
	public void setHasShadow(boolean aHasShadow){
		// Stores a boxed Boolean, the only type hasShadow accepts when reading back.
		getDirectionAsMap().put(MMJUN_MODELPROP_IMAGESHADOWDIRECTION_HAS_SHADOW, aHasShadow); 
	}

	//リソースが画像シャドウ用かを判断します。
	public static boolean isTargetDirection( Object direction )
	{
		return NsDirectionData.isDictionaryDirection(direction, MMJUN_MODELTYPE_IMAGESHADOWDIRECTION);
	}

	//影の有効を取得します。
	public boolean hasShadow(){
		Object val = getDirectionAsMap().get(MMJUN_MODELPROP_IMAGESHADOWDIRECTION_HAS_SHADOW);
		// A missing entry, or one of another type, is logged as a warning and reads as false, so
		// callers cannot tell an absent flag from a disabled shadow.
		if (val != null && val instanceof Boolean)
			return (Boolean)val;
		CmLog.warn("has-shadow value not found in image-shadow-direction.");
		return false;
	}

}
