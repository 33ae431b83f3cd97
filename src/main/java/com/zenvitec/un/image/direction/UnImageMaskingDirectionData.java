/*
 * Wraps one image-masking direction record, which is either an IModel or a plain string-keyed Map,
 * and reads and writes its float properties through a private getValue/setValue pair that picks
 * the backing form on each call. The factory chooses the form from NtDocument.isAzami(): a model
 * stamped with version 2, or a map carrying "!type" and "!version" 1. isTargetDirection recognizes
 * both forms by the same type name. The quadratic-curve mask path exists only in the model form.
 * mAvailable turns true once any float setter has written a value.
 */
package com.zenvitec.un.image.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.nt.NtDocument;

import java.util.HashMap;
import java.util.Map;

public class UnImageMaskingDirectionData extends NsDirectionData
{
	/**
	 * Serves as the model type for the model form, as the "!type" value for the map form, and as
	 * the type both checks in isTargetDirection match against.
	 */
	private static final String MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION = "imagemaskingdirection";
	/**
	 * Map-form records are created at version 1 and model-form records at version 2; nothing in
	 * this class reads the version back.
	 */
	private static final int MMJUN_MODELPROPVALUE_IMAGEMASKINGDIRECTION_VERSION_1 = 1;
	private static final int MMJUN_MODELPROPVALUE_IMAGEMASKINGDIRECTION_VERSION_LATEST = 2;
	/**
	 * These short keys are stored inside the record, so changing one makes existing records read
	 * the getter's default instead of their saved value.
	 */
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_X = "ux";
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_Y = "uy";
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_WIDTH = "uw";
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_HEIGHT = "uh";
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_X = "mx";
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_Y = "my";
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_WIDTH = "mw";
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_HEIGHT = "mh";

	/**
	 * Only the model form reads or writes this key.
	 */
	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_QCURVE_PATH = "mqp";

	private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_IMAGE_OPACITY = "io";

	/**
	 * Starts false even when the wrapped record already holds values; only setValue sets it, so it
	 * marks a write through this wrapper, not the record's content.
	 */
	protected boolean mAvailable = false;

	public boolean isAvailable() { return mAvailable; }

	//-------------------------------------------------------------
	/// コンストラクタ
	//-------------------------------------------------------------
	public UnImageMaskingDirectionData(Object direction)
	{
		super(direction);
	}


	//-------------------------------------------------------------
	/// ディレクションデータをMapとして取得します。
	///
	/// @return ディレクションデータのMapです。モデルの場合はnullとなります。
	//-------------------------------------------------------------
	public Map<String,Object> getDirectionAsMap()
	{
		// Returns the wrapped map object itself, so puts through it change the record.
		if (m_direction instanceof Map<?, ?>)
			return (Map<String,Object>)m_direction;
		return null;
	}

	//-------------------------------------------------------------
	/// ディレクションデータをモデルとして取得します。
	///
	/// @return ディレクションデータのモデルです。マップの場合はnullとなります。
	//-------------------------------------------------------------
	public IModel getDirectionAsModel()
	{
		if (m_direction instanceof IModel)
			return (IModel)m_direction;
		return null;
	}


	//-------------------------------------------------------------
	/// imageMaskingディレクションデータを新規作成します。
	///
	/// @param modelManager モデルマネージャです。
	///
	/// @return 画像マスキングディレクションデータです。
	//-------------------------------------------------------------
	public static UnImageMaskingDirectionData newDirectionDataWithModelManager( IModelManager modelManager )
	{
		if( NtDocument.isAzami() )
		{
			// When NtDocument.isAzami() is true, the model manager creates the record as a model
			// at version 2.
			IModel direction = modelManager.newModel(MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION);
			direction.setVersion(MMJUN_MODELPROPVALUE_IMAGEMASKINGDIRECTION_VERSION_LATEST);
			return new UnImageMaskingDirectionData(direction);
		}
		else
		{
			// Otherwise the record is a plain map tagged with its type and version 1, and the
			// model manager goes unused on this path.
			HashMap<String, Object> direction = new HashMap<String,Object>();
			direction.put("!type", MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION);
			direction.put("!version", MMJUN_MODELPROPVALUE_IMAGEMASKINGDIRECTION_VERSION_1);
			return new UnImageMaskingDirectionData(direction);
		}
	}


	//-------------------------------------------------------------
	/// 画像マスキング用ディレクションデータかを判断します。
	///
	/// @param direction ディレクションデータです。
	///
	/// @return 判断結果です。
	//-------------------------------------------------------------
	public static boolean isTargetDirection( Object direction )
	{
		// Accepts either form, so callers can test a record before wrapping it without knowing its
		// backing type.
		return NsDirectionData.isModelDirection(direction, MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION)
			|| NsDirectionData.isDictionaryDirection(direction, MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION);
	}


	//-------------------------------------------------------------
	/// 各プロパティの値を取得します。
	//-------------------------------------------------------------
	private float getValue( String prop, float defVal )
	{
		// The model form is tried first; the map form passes its raw entry and the same default
		// through CmUtils.toFloat.
		IModel direction = getDirectionAsModel();
		if (direction != null)
			return (float)direction.getPropertyAsDouble(prop, defVal);
		else
			return CmUtils.toFloat(getDirectionAsMap().get(prop), defVal);
	}

	//-------------------------------------------------------------
	/// 各プロパティの値を設定します。
	//-------------------------------------------------------------
	private void setValue( String prop, float val )
	{
		// Writes to whichever form backs the record; in the map form the float is stored boxed as
		// a Float.
		IModel direction = getDirectionAsModel();
		if (direction != null)
			direction.setProperty(prop, val);
		else
			getDirectionAsMap().put(prop, val);
		// Runs after either branch, so every float setter marks the data as available.
		mAvailable = true;
	}

	/**
	 * Each getter/setter pair maps one key to a float, and all of these default to 0, so an unset
	 * mask reads as a zero-sized rectangle at the origin.
	 */
	public float getOffsetX                 (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_X,0.0f); }
	public void  setOffsetX                 (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_X,val); }
	public float getOffsetY                 (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_Y,0.0f); }
	public void  setOffsetY                 (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_Y,val); }
	public float getWidth                   (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_WIDTH ,0.0f); }
	public void  setWidth                   (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_WIDTH,val); }
	public float getHeight                  (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_HEIGHT,0.0f); }
	public void  setHeight                  (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_HEIGHT,val); }
	public float getMaskOffsetX             (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_X,0.0f); }
	public void  setMaskOffsetX             (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_X,val); }
	public float getMaskOffsetY             (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_Y,0.0f); }
	public void  setMaskOffsetY             (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_Y,val); }
	public float getMaskWidth               (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_WIDTH ,0.0f); }
	public void  setMaskWidth               (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_WIDTH,val); }
	public float getMaskHeight              (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_HEIGHT,0.0f); }
	public void  setMaskHeight              (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_HEIGHT,val); }



	/**
	 * Map-backed records have no curve path, so this returns null for them.
	 */
	public PointArray getMaskQCurvePathPoints (){
		IModel direction = getDirectionAsModel();
		if (direction != null)
			return direction.getPropertyAsPointArray(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_QCURVE_PATH);
		else
			return null;
	}
	/**
	 * A null argument deletes the property rather than storing null. On a map-backed record the
	 * call changes nothing, and unlike the float setters it leaves mAvailable untouched.
	 */
	public void  setMaskQCurvePathPoints    (PointArray val){
		IModel direction = getDirectionAsModel();
		if (direction != null){
			if(val != null){
				getDirectionAsModel().setProperty(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_QCURVE_PATH,val);
			}
			else{
				getDirectionAsModel().deleteProperty(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_QCURVE_PATH);
			}
		}
	}
	/**
	 * A missing opacity reads as 1, so the image stays fully opaque.
	 */
	public float getImageOpacity            (){ return getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_IMAGE_OPACITY ,1.0f); }
	/**
	 * Goes through setValue like the other floats, so it also marks the data available.
	 */
	public void  setImageOpacity            (float val){ setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_IMAGE_OPACITY,val); }
}
