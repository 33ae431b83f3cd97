/*
 * Maps one row of the CmLocalIdEntity table: a counter paired with the name of the entity class
 * whose serial numbers it tracks, per the existing Javadoc. dictionary and setValues move these
 * two extra columns to and from a map under the keys "count" and "type", on top of what the base
 * class handles, so the keys used in both methods must stay identical.
 */
package com.zenvitec.cm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.HashMap;

@DatabaseTable(tableName = "CmLocalIdEntity")
public class CmLocalIdEntity extends DmManagedObjectBase
{
	@DatabaseField(columnName = "count")
	private int _count;

    @DatabaseField(columnName = "type")
	private String _type;

	// getter/setter

	/**
	 * 連番取得用カウンタ
	 * @return カウンタ
	 */
	public int getCount() {
		return _count;
	}
	/**
	 * カウンタ
	 * @param count 連番取得用カウンタ
	 */
	public void setCount(int count) {
		this._count = count;
	}
	/**
	 * 連番を取得したいエンティティクラス名
	 * @return エンティティクラス名
	 */
	public String getType() {
		return _type;
	}
	/**
	 * 連番を取得したいエンティティクラス名
	 * @param type エンティティクラス名
	 */
	public void setType(String type) {
		this._type = type;
	}


	@Override
	public HashMap<String, Object> dictionary()
	{
		HashMap<String, Object> dic = super.dictionary();

		// 追加分をセットします。
		dic.put("count", _count);
		dic.put("type", _type);

		return dic;
	}

	@Override
	public void setValues(HashMap<String, Object> dic)
	{
		// The base class fields are read first, and then the two columns this class adds.
		super.setValues(dic);

		// 追加分を読み込みます。
		_count = (Integer)dic.get("count");
		_type  = (String)dic.get("type");
	}


	/* -------------------------------------------------------------------
	 * List of Sorting Key Items
	 -------------------------------------------------------------------*/
	public static String sortKeyItemOfString() { return "type"; }


}
