/*
 * Wraps a direction object for the text unit and tells which of three shapes it holds: a model of
 * type "$text", a model of type MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL, or a HashMap carrying "!type",
 * "!version" and a kind entry. The static factories build the last two shapes with the latest
 * version and a kind value, and the static tests let callers check a raw object before wrapping
 * it. getVersion and getDirectionKind read those values back from whichever shape is present,
 * falling back to -1 and the NONE kind.
 */
package com.zenvitec.un.text.collabo;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.un.text.model.TextModel;

import java.util.HashMap;
import java.util.Map;

/**
 * UnTextUnit(IME)へのDirectionDataを作成する
 */
public class UnTextUnitDirectionData extends NsDirectionData
{
	// UnTextUnitDirectionData 用の定数定義
	enum MMJUNTEXTUNIT_DIRECTIONKIND
	{
		/**
		 * The only kind defined; parseInt and getDirectionKind fall back to it for any unknown or
		 * missing value.
		 */
		MMJUNTEXTUNIT_DIRECTIONKIND_NONE(0),	// 不明な種類

		;

		// コンストラクタ
		MMJUNTEXTUNIT_DIRECTIONKIND(int value) {
			_value = value;
		}
		
		// int 値取得
		public int intValue() {

			return _value;
		}

		// int を列挙型に変換する
		public static MMJUNTEXTUNIT_DIRECTIONKIND parseInt(int value) {
			
			// Linear search over values(); an int with no matching constant, which here is every
			// value except 0, maps to NONE.
			for (MMJUNTEXTUNIT_DIRECTIONKIND directionkind : MMJUNTEXTUNIT_DIRECTIONKIND.values() ) {
				
				if (directionkind.intValue() == value) return directionkind;
			}
			
			return MMJUNTEXTUNIT_DIRECTIONKIND_NONE;
		}

		private int _value;
	}

	// Direction データの種類を定義
	private static final MMJUNTEXTUNIT_DIRECTIONKIND MMJUNTEXTUNIT_DIRECTIONKIND_NONE	            = MMJUNTEXTUNIT_DIRECTIONKIND.MMJUNTEXTUNIT_DIRECTIONKIND_NONE;
	
	// Direction のタイプ（モデル・辞書タイプ）を定義
	public static final String MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL						    = "textunitdirection.model";
	public static final String MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY						= "textunitdirection.dictionary";
	
	// 最新のモデルバージョンを定義
	public static final int MMJUN_MODELPROPVALUE_TEXTUNITDIRECTION_VERSION_LATEST   = 1;

	// モデルプロパティキーなど
	public static final String MMJUNTEXTUNIT_DIRECTIONDATA_KIND                 = "textunit.directiondata.kind";
	
	// メンバ変数
	private boolean _bySendBack;

	// コンストラクタ
	// Constructor
	public UnTextUnitDirectionData(Object direction) {
		// The send-back flag defaults to false.
		this(direction, false);
	}
	
	public UnTextUnitDirectionData(Object direction, boolean bySendBack) {
		super(direction);
		_bySendBack = bySendBack;
	}
	
	public boolean bySendback() {
		return _bySendBack;
	}
	
	// static factory methods
	public static Object newDirectionDataWithTextModel(TextModel model) {

		// Wraps the text model as it is, without setting a version or a kind.
		return new UnTextUnitDirectionData(model);
	}
	
	/**
	 * Creates a model through the given manager and stamps it with version 1 and the kind's int
	 * value, which getVersion and getDirectionKind read back.
	 */
	public static Object newModelDirectionDataWithModelManager(IModelManager modelManager, MMJUNTEXTUNIT_DIRECTIONKIND kind)
	{
		// モデル型 IME データの作成
		IModel directionModel = modelManager.newModel(MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL);

		// モデルバージョンの設定
		directionModel.setVersion(MMJUN_MODELPROPVALUE_TEXTUNITDIRECTION_VERSION_LATEST);
		
		// モデルプロパティに方向データ種類のセット
		directionModel.setProperty(MMJUNTEXTUNIT_DIRECTIONDATA_KIND, kind.intValue());
		
		// 返す
		return new UnTextUnitDirectionData(directionModel);
	}
	
	/**
	 * Builds the same content without a model manager; the kind is autoboxed to an Integer, which
	 * is the only form getDirectionKind accepts from a dictionary.
	 */
	public static Object newDictionaryDirectionData(MMJUNTEXTUNIT_DIRECTIONKIND kind)
	{
		// 辞書型データの作成
		HashMap<String, Object>	basicDataDic = new HashMap<String, Object>();
		
		// 辞書タイプ情報の格納
		basicDataDic.put("!type", MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY);

		// バージョン情報の格納
		basicDataDic.put("!version", MMJUN_MODELPROPVALUE_TEXTUNITDIRECTION_VERSION_LATEST); 
		
		// データ種別の格納
		basicDataDic.put(MMJUNTEXTUNIT_DIRECTIONDATA_KIND, kind.intValue());

		// 返す
		return new UnTextUnitDirectionData(basicDataDic);
	}

	// 渡されたディレクションデータがTextModel形式かを判定する
	public static boolean isTargetTextModelDirection(Object directionData) {
		
		return NsDirectionData.isModelDirection(directionData, "$text");
	}
	
	// 渡されたディレクションデータがTextModel/UnTextUnitDirectionDataモデル形式かを判定する
	public static boolean isTargetDirection(Object directionData) {

		// TextModel か UnTextUnitDirectionData
		if (NsDirectionData.isModelDirection(directionData, MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL) ||
			isTargetTextModelDirection(directionData) ||
			NsDirectionData.isDictionaryDirection(directionData, UnTextUnitDirectionData.MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY)) {
			// Accepts any of the three shapes, the text model included.
			return true;
		}
		
		return false;
	}

	// TextModel型フォーマットのディレクションデータか？
	public boolean isTextModelTypeDirection() {
		
		// ディレクションデータの種類とバージョンをチェック
		return NsDirectionData.isModelDirection(m_direction, "$text");
	}
	
	// モデル型のディレクションデータか、を判定する
	public boolean isModelTypeDirection()
	{
		// ディレクションデータの種類とバージョンをチェック
		return NsDirectionData.isModelDirection(m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL);
	}
	
	// 辞書型のディレクションデータか、を判定する
	public boolean isDictionaryTypeDirection()
	{
		// ディレクションデータの種類とバージョンをチェック
		return NsDirectionData.isDictionaryDirection(m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY);
	}

	// DirectionData のバージョンを取得する (TextModel の場合であっても Unit のバージョンを返す)
	public int getVersion()
	{
		// 指定されたモデルが、IME utility にて定められている IME 形式なら、バージョンを取得して返す
		if ((    NsDirectionData.isModelDirection(m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL)) ||
			(    NsDirectionData.isModelDirection(m_direction, "$text"))) {
		
			// バージョンを取り出す（すべて共通）
			IModel updateIMEData = (IModel) m_direction;
			
			// Both model shapes, a text model included, report the version stored on the model
			// itself.
			return updateIMEData.getVersion();
		}
		
		// 指定された辞書が IME utility にて定められている形式なら、それを返す
		if (NsDirectionData.isDictionaryDirection(m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY)) {

			Map<String, Object> directionMapData = (Map<String, Object>)m_direction;

			Object directionDataVerObj = directionMapData.get("!version");

			if (directionDataVerObj != null) {

				// A "!version" entry that is missing or not an Integer, for example a Long or a
				// String, falls through to -1.
				if (directionDataVerObj instanceof Integer) {

					Integer directionDataVer = (Integer)directionDataVerObj;
					
					return directionDataVer;
				}
			}
		}
		
		// -1 marks an unrecognized object or a dictionary without an Integer version.
		return -1;
	}
	
	// DirectionData の種類を取得する
	public MMJUNTEXTUNIT_DIRECTIONKIND getDirectionKind()
	{
		MMJUNTEXTUNIT_DIRECTIONKIND directionKind = MMJUNTEXTUNIT_DIRECTIONKIND_NONE;
		
		// モデルと辞書で分岐する
		if (NsDirectionData.isModelDirection(m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_MODEL)) {
			
			IModel updateIMEData = (IModel) m_direction;
			// A model without the kind property yields NONE's value, 0.
			int directionKindInt = updateIMEData.getPropertyAsInt(MMJUNTEXTUNIT_DIRECTIONDATA_KIND, MMJUNTEXTUNIT_DIRECTIONKIND_NONE.intValue());
			
			directionKind = MMJUNTEXTUNIT_DIRECTIONKIND.parseInt(directionKindInt);
			
		} else if (NsDirectionData.isDictionaryDirection(m_direction, MMJUNTEXTUNIT_DIRECTIONTYPE_DICTIONARY)) {
			
			Map<String, Object> directionData = (Map<String, Object>) m_direction;
			Object directionKindObject = directionData.get(MMJUNTEXTUNIT_DIRECTIONDATA_KIND);
			
			if (directionKindObject != null) {
				
				if (directionKindObject instanceof Integer) {
					
					Integer directionKindInteger = (Integer) directionKindObject;
					
					directionKind = MMJUNTEXTUNIT_DIRECTIONKIND.parseInt(directionKindInteger);
				}
			}
		}
		
		// A text model direction matches neither branch, so like any unrecognized object it yields
		// NONE.
		return directionKind;
	}
}
