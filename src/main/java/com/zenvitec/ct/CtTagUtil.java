/*
 * Builds and parses the string keys that identify taggable objects, and adds helpers for system
 * tag ids, filter-kind mapping, page-controller lookup, bounds conversion and display text for
 * property values. toObjectKey packs the type, the id length, the id and the owner id into one
 * string. toObjectType, toObjectId and toOwnerId read back that same layout: a two-digit decimal
 * type, then a two-digit hex length. All methods are static and keep no state. Most bad input is
 * logged through CmLog and answered with null, an empty string or an unknown enum value rather
 * than an exception.
 */
package com.zenvitec.ct;

import android.graphics.Matrix;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.property.CtPropertyType;
import com.zenvitec.ct.search.CtDateValue;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUnitController;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * オブジェクトタグ関連のユーティリティクラスです。
 * \internal
 * インスタンス化されません。
 * \endinternal
 */
public final class CtTagUtil {
	
	/**
	 * タグ付け可能なオブジェクトを識別する文字列(Key)を生成します。
	 * @param objectType オブジェクトの種類です。
	 * @param objectId オブジェクトIDです。
	 * @param ownerId オブジェクトの所有Unit IDです。
	 * @return タグ付け可能なオブジェクトを一意に識別するキーです。nullまたは空文字列は指定できません。null 文字列または 空文字列は処理に使用されます。
	 *  以下の形式に従います。
	 *	  - 先頭の２桁:オブジェクトの種類を表す数値(0padding)。
	 *	  - 次の２桁:objectIdの桁数(16進数)。
	 *	  - 次にobjectId:
	 *	  - 残りがownerId(Paperの時は無し)
	 *
	 */
	public static String toObjectKey(CtObjectType objectType, String objectId, String ownerId) {
		// Stays null when objectId is null; the problem is only logged, so callers must check for
		// null.
		String objectKey = null;
		if (objectId == null) {
			CmLog.error("objectId must not be null");
		} else {
			// Example: type value 3, id "abc" and owner "u1" give "03" + "03" + "abc" + "u1" =
			// "0303abcu1"; a null owner leaves nothing after the id. The readers parse exactly two
			// characters for each prefix field, so keys round-trip only while the type value stays
			// at or below 99 and the id length at or below 255 (ff). objectType must be non-null.
			objectKey = String.format(Locale.US, "%02d%02x%s%s",
					objectType.getValue(), objectId.length(), objectId,
					CtUtils.emptyIfNull(ownerId));
		}
		return objectKey;
	}

	/**
	 * CtTaggableObject オブジェクトを識別する文字列(Key)を生成します。
	 * @note toObjectKey(CtObjectType objectType, String objectId, String ownerId) の糖衣関数です。
	 * @param taggableObject タグ付け可能な CtTaggableObject 派生クラスのオブジェクトです。
	 * @retval タグ付け可能なオブジェクトを一意に識別するキーです。
	 * @see toObjectKey(CtObjectType objectType, String objectId, String ownerId)
	 */
	public static String toObjectKey(CtTaggableObject taggableObject) {
		// taggableObject must be non-null, because getObjectType is called before getOwnerId's own
		// null check is reached.
		CtObjectType objectType = taggableObject.getObjectType();
		String objectId = taggableObject.getObjectId();
		// An object without an owner unit gets a key with no owner suffix, the same as a
		// Paper-style key.
		String ownerId = getOwnerId(taggableObject);
		return toObjectKey(objectType, objectId, ownerId);
	}

	/**
	 * CtTaggableObject オブジェクト群を識別する文字列群(Key)を生成します。
	 * @param objects タグ付け可能なオブジェクトの配列です。
	 * @retval 指定されたオブジェクトを識別する文字列リスト(Key)です。
	 * @see toObjectKey(CtObjectType objectType, String objectId, String ownerId)
	 */
	public static List<String> toObjectKeys(List<CtTaggableObject> objects) {
		List<String> objectKeys = new ArrayList<String>();
		// Keys keep the order of objects. A null id yields a null entry in the list rather than a
		// skipped one.
		for (CtTaggableObject obj : objects) {
			String objectKey = toObjectKey(obj);
			objectKeys.add(objectKey);
		}
		return objectKeys;
	}

	/**
	 * オブジェクトを識別する文字列からオブジェクトの種類を取り出します。
	 *  関数toObjectKey()の逆変換を行います。
	 *  識別文字列がnullまたは短すぎる場合は'CT_OBJTYPE_UNKNOWN'を返却します。
	 *  @param objectKey オブジェクトを識別する文字列(Key)です。
	 *  @retval objectKey が指す対象のオブジェクトタイプです。
	 */
	public static CtObjectType toObjectType(String objectKey) {
		CtObjectType objType;
		if (objectKey == null) {
			CmLog.error("objectKey must not be null");
			objType = CtObjectType.CT_OBJTYPE_UNKNOWN;
		} else if (objectKey.length() < 4) {
			// 4文字目までがTAGエントリーキー　objectTypeと文字列id長さ
			CmLog.error("object Key must have object type number and object id length: objectKey=%s", objectKey);
			objType = CtObjectType.CT_OBJTYPE_UNKNOWN;
		} else {
			// Reads the first two characters as a decimal number, so "0303abcu1" gives 3. A
			// non-numeric prefix makes parseInt throw NumberFormatException to the caller.
			objType = CtObjectType.enumOf(Integer.parseInt(objectKey.substring(0, 2)));
		}
		return objType;
	}

	/**
	 * オブジェクトを識別する文字列からオブジェクトIDを取り出します。
	 * 識別文字列がUnitの場合は、UnitIDが返却されます。
	 * 逆に所有Unit IDを取得する場合は、toOwnerId() を使います。
	 * @param objectKey オブジェクトを識別する文字列(Key)です。
	 * @retval objectKey が指す対象のオブジェクトIDです。
	 */
	public static String toObjectId(String objectKey) {
		String objectId = null;
		if (objectKey == null) {
			CmLog.error("objectKey must not be null");
		} else if (objectKey.length() < 4) {
			// 4文字目までがTAGエントリーキー　objectTypeと文字列id長さ
			CmLog.error("object Key must have object type number and object id length: objectKey=%s", objectKey);
		} else {
			int idLength = 0;
			try {
				// Radix 16: in "0303abcu1" the "03" means an id length of 3, and "ff" would mean
				// 255.
				idLength = Integer.parseInt(objectKey.substring(2, 4),16); // hex表記の文字列ID長さ
			} catch(Throwable t) {
				// After a parse failure idLength stays 0, so the bounds check passes and the
				// method returns an empty id instead of null.
				CmLog.error("invalid object id length: objectKey=%s", objectKey);
			}
			// Example: "0305abc" has length 7, and 5 + 4 = 9 > 7, so the key is rejected and null
			// is returned.
			if (idLength + 4 > objectKey.length()) {
				CmLog.error("invalid object id length: objectKey=%s", objectKey);
			} else {
				// For "0303abcu1" this takes characters 4 to 6, which gives "abc".
				objectId = objectKey.substring(4, idLength + 4);
			}
		}
		return objectId;
	}

	/**
	 * オブジェクトを識別する文字列から所有Unit IDを取り出します。
	 * 無い場合は、nullを返します。
	 * @param objectKey オブジェクトを識別する文字列(Key)です。
	 * @retval objectKey が指す対象の所有Unit IDです。
	 */
	public static String toOwnerId(String objectKey) {
		String ownerId = null;
		if (objectKey == null) {
			CmLog.error("objectKey must not be null");
		} else if (objectKey.length() < 4) {
			// 4文字目までがTAGエントリーキー　objectTypeと文字列id長さ
			CmLog.error("object Key must have object type number and object id length: objectKey=%s", objectKey);
		} else {
			int idLength = 0;
			try {
				idLength = Integer.parseInt(objectKey.substring(2, 4),16); // hex表記の文字列ID長さ
			} catch(Throwable t) {
				CmLog.error("invalid object id length: objectKey=%s", objectKey);
			}
			// An exact fit ("0303abc": 3 + 4 = 7) means there is no owner, and ownerId stays null.
			// After a length-parse failure idLength is 0, so everything after the four-character
			// prefix is returned as the owner id.
			if (idLength + 4 > objectKey.length()) {
				CmLog.error("invalid object id length: objectKey=%s", objectKey);
			} else if (idLength + 4 < objectKey.length()) {
				// For "0303abcu1" the owner id starts at index 7, which gives "u1".
				ownerId = objectKey.substring(idLength + 4);
			}
		}
		return ownerId;
	}

	/**
	 * CtTaggableObject オブジェクトからUnit IDを取り出します。
	 * @param taggableObject タグ付け可能な CtTaggableObject 派生クラスのオブジェクトです。
	 * @retval taggableObject がUnitの場合は、ObjectID。それ以外の場合は、null。
	 */
	public static String getUnitId(CtTaggableObject taggableObject) {
		String unitId = null;
		if (taggableObject == null) {
			CmLog.error("CtTaggableObject must not be null");
		} else if (taggableObject instanceof DfUnitController) {
			unitId = taggableObject.getObjectId();
		}
		return unitId;
	}

	/**
	 * CtTaggableObject オブジェクトから所有Unit IDを取り出します。
	 *  所有Unitが無い場合は、null
	 * @param taggableObject タグ付け可能な CtTaggableObject 派生クラスのオブジェクトです。
	 * @retval taggableObject の所有Unit IDです。
	 */
	public static String getOwnerId(CtTaggableObject taggableObject) {
		String ownerId = null;
		if (taggableObject == null) {
			CmLog.error("CtTaggableObject must not be null");
		} else {
			// Only the direct owner unit's id is used; that unit's own owner is not consulted.
			CtTaggableObject ownerObj = taggableObject.getOwnerUnit();
			if (ownerObj != null)
				ownerId = ownerObj.getObjectId();
		}
		return ownerId;
	}
	
	/**
	 * システムタグの タグID を生成します。
	 * @param systemTagId システムタグID
	 * @retval システムタグのタグID
	 */
	public static String getTagId(CtSystemTagId systemTagId) {
		// 先頭にゼロ幅スペースを付けてシステムタグであることを示します。
		return String.format(Locale.US, "\u200B%d", systemTagId.getValue());
	}
	
	/**
	 * システムタグかを取得します。
	 * @param tagId タグID
	 * @retval システムタグか
	 */
	public static boolean isSystemTagId(String tagId) {
		// The marker check reads charAt(0) directly, so tagId must be non-null and at least one
		// character long.
		return (tagId.charAt(0) == '\u200B');
	}
	
	/**
	 * システムタグIDを取得します。
	 * @param tagId タグID
	 * @retval CtSystemTagId
	 */
	public static CtSystemTagId getSystemTagId(String tagId) {
		// The inverse of getTagId: the leading marker is dropped and the rest is parsed as
		// decimal. Ids without the marker give CT_TAGID_UNKNOWN without any parsing.
		return isSystemTagId(tagId) ? CtSystemTagId.enumOf(Integer.parseInt(tagId.substring(1)))
				: CtSystemTagId.CT_TAGID_UNKNOWN;
	}

	
	/**
	 * CtTaggedObjectFilterに指定されたフィルタオブジェクトの種類をCtObjectTypeのオブジェクトの種類に変換します。
	 * @param filterObjType フィルタオブジェクトの種類。
	 * @retval CtTaggableObject のオブジェクトの種類。
	 */
	public static CtObjectType getObjectType(CtTaggedObjectFilter.CtObject filterObjType) {
		CtObjectType objType = null;
		// Merges the filter's finer kinds. Strokes, shapes, paragraphs and group-member elements
		// all become elements, a group-member unit becomes a unit, and both group kinds become
		// groups. A null argument throws NullPointerException at the switch.
		switch (filterObjType) {
	    case CT_OBJECT_ELEM:
	    case CT_OBJECT_STROKE:
	    case CT_OBJECT_SHAPE:
	    case CT_OBJECT_GROUP_MEMBER_ELEM:
	    case CT_OBJECT_GROUP_MEMBER_STROKE:
	    case CT_OBJECT_GROUP_MEMBER_SHAPE:
	    case CT_OBJECT_PARAGRAPH:
	    	objType = CtObjectType.CT_OBJTYPE_ELEM;
	    	break;
	    case CT_OBJECT_UNIT:
	    case CT_OBJECT_GROUP_MEMBER_UNIT:
	    	objType = CtObjectType.CT_OBJTYPE_UNIT;
	    	break;
	    case CT_OBJECT_GROUP:
	    case CT_OBJECT_MAXIMUM_GROUP:
	    	objType = CtObjectType.CT_OBJTYPE_GROUP;
	    	break;
	    case CT_OBJECT_UNKNOWN:
	    default:
	    	objType = CtObjectType.CT_OBJTYPE_UNKNOWN;
	    	break;
		}
		return objType;
	}
	
	/**
	 * 指定のCtTaggableObject派生クラスオブジェクトのTagSpriteを更新します。
	 * @param taggableObject
	 */
	public static void updateTagSprite(CtTaggableObject taggableObject) {
		// Only unit and page controllers are refreshed, both with MEDIATYPE_NONE; other taggable
		// objects are silently ignored.
		if(taggableObject instanceof NtUnitController) {
			((NtUnitController)taggableObject).updateTagSprite(ControllerContext.MediaType.MEDIATYPE_NONE);
		}
		else if(taggableObject instanceof NtPageController) {
			((NtPageController)taggableObject).updateTagSprite(ControllerContext.MediaType.MEDIATYPE_NONE);
		}
	}
	
	/**
	 * 指定のCtTaggableObject派生クラスオブジェクトのPageControllerを取得します。
	 * @param taggableObject
	 * @return NtPageController
	 */
	public static NtPageController getPageController(CtTaggableObject taggableObject) {
		NtPageController pageController = null;
		// Each cast assumes the concrete class matches the reported type. A page must be an
		// NtPageController, a unit must be an NtUnitController, and an element's or group's owner
		// must be an NtUnitController; otherwise a ClassCastException is thrown. Other types
		// return null.
		switch (taggableObject.getObjectType()) {
		case CT_OBJTYPE_PAGE:
			pageController = ((NtPageController)taggableObject);
			break;
			
		case CT_OBJTYPE_UNIT:
			pageController = ((NtUnitController)taggableObject).getPageController();
			break;
			
		case CT_OBJTYPE_ELEM:
		case CT_OBJTYPE_GROUP:
			NtUnitController unitController = (NtUnitController)taggableObject.getOwnerUnit();
			// An element or group without an owner unit gives a null page controller.
			if(unitController != null) {
				pageController = unitController.getPageController();
			}
			break;
			
		default:
			break;
		}
		return pageController;
	}

	/**
	 * 指定されたSpriteに対するCtTaggableObject派生クラスオブジェクトの
	 * 座標系で変換した矩形を返します。
	 * @param baseSprite 基準とする座標系。
	 * @param taggableObject 変換対象 CtTaggableObject 派生クラスのオブジェクト
	 * @retval 変換された矩形
	 */
	public static RectEx getTransformRect(Sprite baseSprite, CtTaggableObject taggableObject) {
		RectEx rect = null;
		// With no base sprite, with no object sprite, or with the object already in the base
		// sprite, the bounds are returned unconverted.
		if (baseSprite == null) {
			rect = taggableObject.getObjectBounds();
		} else {
			if ((taggableObject.getObjectSprite() == null) ||
					(taggableObject.getObjectSprite() == baseSprite)) {
				rect = taggableObject.getObjectBounds();
			} else {
				// オブジェクトのSprite座標系 => グローバル座標系
				rect = IOSUtil.CGRectApplyAffineTransform(taggableObject.getObjectBounds(), taggableObject.getObjectSprite().getGlobalMatrix());
				// グローバル座標系 => 基準Sprite座標系 の変換行列
				Matrix rankMtx = new Matrix();
				// Maps object space to global space with the object sprite's global matrix, then
				// global space to base space with the inverse of the base sprite's global matrix.
				// If that matrix cannot be inverted, Matrix.invert leaves rankMtx as the identity,
				// and the result stays in global coordinates.
				baseSprite.getGlobalMatrix().invert(rankMtx);
				// 基準Sprite座標系へ変換
				rect = IOSUtil.CGRectApplyAffineTransform(rect, rankMtx);
			}
		}
		return rect;
	}
	
	/**
	 * CtTaggableObject派生クラスの種類を文字列で返します。
	 * @param objectType
	 * @return オブジェクトの種類を表す文字列
	 */
	public static String getObjectTypeString(CtObjectType objectType) {
		return objectType.toString();
	}

	/**
	 * Returns the enum's toString text; propertyType must be non-null.
	 */
	public static String getPropertyTypeString(CtPropertyType propertyType) {
		return propertyType.toString();
	}

	public static String getValueString(Object value, CtPropertyType propertyType) {
		// The fallback text is kept for any property type that no case handles.
		String valueString = "不明な型の値";
		switch(propertyType) {
		case CT_PROPTYPE_BOOL:
			// value must be a non-null Boolean here; any other type throws ClassCastException, and
			// null fails on unboxing.
			valueString = (Boolean)value ? "TRUE" : "FALSE";
			break;
		case CT_PROPTYPE_NUMBER:
		case CT_PROPTYPE_INTEGER:
		case CT_PROPTYPE_STRING:
			// String.valueOf renders a null value as "null".
			valueString = String.valueOf(value);
			break;
		case CT_PROPTYPE_DATE:
			// Date-typed values may be a CtDateValue (absolute or relative) or a plain Date. Plain
			// dates use the default locale's SHORT date style for DATE and SHORT date plus time
			// for DATETIME.
			if(value instanceof CtDateValue) {
				valueString = getString((CtDateValue)value, propertyType);
			}
			else {
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
				valueString = dateFormat.format((Date) value);
			}
			break;
		case CT_PROPTYPE_DATETIME:
			if(value instanceof CtDateValue) {
				valueString = getString((CtDateValue)value, propertyType);
			}
			else {
				DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				valueString = dateFormat.format((Date) value);
			}
			break;
		default:
			break;
		}
		return valueString;
	}
	
	public static String getString(CtDateValue dateTimeValue, CtPropertyType propertyType) {
		String postfix = "";
		// Absolute values are formatted as dates. Relative values hold a Number offset from the
		// run date: its sign picks the "後" or "前" wording, its absolute value is printed, and zero
		// refers to the current period. Unhandled types return an empty string.
		switch(dateTimeValue.getType()) {
		case CT_VALUE_TYPE_ABSOLUTE:
			{
				DateFormat dateFormat;
				// Only CT_PROPTYPE_DATE drops the time part; every other property type gets a
				// date-time format.
				if(propertyType == CtPropertyType.CT_PROPTYPE_DATE) {
					dateFormat= DateFormat.getDateInstance(DateFormat.SHORT);
				}
				else {
					dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				}
				Date date = (Date) dateTimeValue.getValue();
				postfix = dateFormat.format(date);
			}
			break;
		case CT_VALUE_TYPE_RELATIVE_DAY:
			{
				// Example: -2 is printed as 2 with the "日前" wording, which gives "実行日の2日前の0時0分".
				int value = ((Number)dateTimeValue.getValue()).intValue();
				if(value > 0) {
					postfix = String.format(Locale.getDefault(),
							"%s%d%s", 
							"実行日の",
							value,
							"日後の0時0分");
				}
				else if(value < 0) {
					postfix = String.format(Locale.getDefault(),
							"%s%d%s", 
							"実行日の",
							-value,
							"日前の0時0分");
				}
				else {
					postfix = String.format(Locale.getDefault(),
							"%s%s", 
							"実行日の",
							"0時0分");
				}
			}
			break;
		case CT_VALUE_TYPE_RELATIVE_WEEK:
		{
			// Example: 1 gives "実行日の1週後の週初の0時0分", and 0 gives "実行日の週初の0時0分".
			int value = ((Number)dateTimeValue.getValue()).intValue();
			if(value > 0) {
				postfix = String.format(Locale.getDefault(),
						"%s%d%s", 
						"実行日の",
						value,
						"週後の週初の0時0分");
			}
			else if(value < 0) {
				postfix = String.format(Locale.getDefault(),
						"%s%d%s", 
						"実行日の",
						-value,
						"週前の週初の0時0分");
			}
			else {
				postfix = String.format(Locale.getDefault(),
						"%s%s", 
						"実行日の",
						"週初の0時0分");
			}
			}
			break;
		case CT_VALUE_TYPE_RELATIVE_MONTH:
		{
			// Example: 0 gives "実行日の月の1日0時0分", which is the first day of the run date's month.
			int value = ((Number)dateTimeValue.getValue()).intValue();
			if(value > 0) {
				postfix = String.format(Locale.getDefault(),
						"%s%d%s", 
						"実行日の",
						value,
						"ヶ月後の1日0時0分");
			}
			else if(value < 0) {
				postfix = String.format(Locale.getDefault(),
						"%s%d%s", 
						"実行日の",
						-value,
						"ヶ月前の1日0時0分");
			}
			else {
				postfix = String.format(Locale.getDefault(),
						"%s%s", 
						"実行日の",
						"月の1日0時0分");
			}
			}
			break;
		case CT_VALUE_TYPE_RELATIVE_YEAR:
		{
			// Example: 3 gives "実行日の3年後の1月1日0時0分".
			int value = ((Number)dateTimeValue.getValue()).intValue();
			if(value > 0) {
				postfix = String.format(Locale.getDefault(),
						"%s%d%s", 
						"実行日の",
						value,
						"年後の1月1日0時0分");
			}
			else if(value < 0) {
				postfix = String.format(Locale.getDefault(),
						"%s%d%s", 
						"実行日の",
						-value,
						"年前の1月1日0時0分");
			}
			else {
				postfix = String.format(Locale.getDefault(),
						"%s%s", 
						"実行日の",
						"年の1月1日0時0分");
			}
			}
			break;
		default:
			break;
		}
		return postfix;
	}
	
	private CtTagUtil() {
		// インスタンス化を抑制します。
	}
}
