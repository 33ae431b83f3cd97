package com.zenvitec.dm.fw.sync;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService内のクラスと外のクラスとの間でデータを転送するためのクラス。
 */
public class DmIntentServiceRuntimeContext implements Serializable{

	/**
	 * Must stay unchanged so previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = 4097217868221747599L;
	/* プライベートメンバ */
	private ConcurrentHashMap<String, Serializable> _data = new ConcurrentHashMap<String, Serializable>();
	
	/**
	 * データを取得する。
	 * @param key 取得するデータのキー。
	 * @return 取得したデータ。取得対象のデータがない場合はnullが返る。
	 */
	public Serializable getValue(String key){
		// Null is returned for an absent key, since the map cannot store nulls.
		return this._data.get(key);
	}
	
	/** 
	 * データを追加する。
	 * @param key 追加するデータに振られるキー。
	 * @param data 追加するデータ。
	 */
	public void putValu(String key, Serializable data){
		// A null key or data throws NullPointerException from ConcurrentHashMap.
		this._data.put(key, data);
	}
	
	/** 
	 * キーに一致するデータがContextに含まれているかどうかの確認する。 
	 *  @param key 特定するためのキー。
	 *  @return Contextにデータが含まれている場合はtrue、そうでない場合はfalse
	 */
	public boolean containsKey(String key){
		return this._data.containsKey(key);
	}
	
	/** 
	 * Contextに含まれているデータが引数と一致するものがないかどうかの確認する。
	 * @param data 確認するデータ。
	 * @return データが含まれている場合はtrue、そうでない場合はfalse。
	 */
	public boolean containsValue(Serializable data){
		// Matches on values, as ConcurrentHashMap.contains is the same as containsValue.
		return this._data.contains(data);
	}
	
	/** Contextに含まれているデータをイテレーターを取得する。  */
	public Iterator<Map.Entry<String, Serializable>> iterator(){
		// A weakly consistent iterator: it never throws on concurrent change, and its remove()
		// deletes from the context.
		Set<Map.Entry<String, Serializable>> set = _data.entrySet();
		return set.iterator();
	}
}
