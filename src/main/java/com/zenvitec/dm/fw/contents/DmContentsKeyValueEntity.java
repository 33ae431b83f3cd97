/*
 * ORMLite-mapped row of the key-value table, holding a string key and a string value. dictionary
 * and setValues extend the base class's map form with both fields, so a map round-trip carries key
 * and value alongside whatever the base class stores.
 */
package com.zenvitec.dm.fw.contents;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zenvitec.dm.fw.metadata.DmManagedObjectBase;

import java.util.HashMap;

@DatabaseTable(tableName = "DmContentsKeyValueEntity")
public class DmContentsKeyValueEntity extends DmManagedObjectBase {
	/**
	 * Unique, so each key has at most one row; updateValue looks the key up before creating a new
	 * entity.
	 */
	@DatabaseField(columnName = "key", unique = true)
	private String m_key;
	
	@DatabaseField(columnName = "value")
	private String m_value;
	
	public HashMap<String,Object> dictionary() {
		HashMap<String,Object> dic = super.dictionary();
		dic.put("key",m_key);
		dic.put("value",m_value);
		
		return dic;
	}
	
	public void setValues(HashMap<String,Object> dic) {
		super.setValues(dic);
		m_key = (String)dic.get("key");
		m_value = (String)dic.get("value");
	}
	
	public void setKey(String key) {
		m_key = key;
	}
	
	public String getKey() {
		return m_key;
	}
	
	public void setValue(String value) {
		m_value = value;
	}
	
	public String getValue() {
		return m_value;
	}
}
