/*
 * Maps one row of the CmLocalSubIdEntity table, with the same two columns as CmLocalIdEntity: a
 * counter and a type name, which the Javadoc says names the CmSubIfFileDirItem class whose
 * sub-serial numbers it counts. dictionary writes the base values plus "count" and "type" to a
 * map, and setValues reads them back in the same order, so the keys in both methods must match.
 */
package com.zenvitec.cm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.HashMap;

/**
 *
 * 小連番管理テーブル
 * FIXME: CmLocalIdEntityと構造が同じなのでリファクタリングする
 *
 */
@DatabaseTable(tableName = "CmLocalSubIdEntity")
public class CmLocalSubIdEntity extends DmManagedObjectBase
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
	 * 連番を取得したいCmSubIfFileDirItemクラス名
	 * @return CmSubIfFileDirItemクラス名
	 */
	public String getType() {
		return _type;
	}
	/**
	 * 連番を取得したいCmSubIfFileDirItemクラス名
	 * @param type CmSubIfFileDirItemクラス名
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
