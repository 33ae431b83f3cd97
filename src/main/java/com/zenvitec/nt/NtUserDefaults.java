/*
 * Wraps a private SharedPreferences file named "UserDefaults" as a process-wide store. initialize
 * creates the instance and terminate drops it, so getInstance returns null outside that window.
 * Scalar values are written with a synchronous commit, and maps and lists are stored as JSON
 * strings. Change handlers are kept per key, and the instance registers itself with the
 * preferences only while at least one handler exists.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NtUserDefaults implements SharedPreferences.OnSharedPreferenceChangeListener{
    
    private static final String _storageName = "UserDefaults";
    private static NtUserDefaults _defaults;

    private SharedPreferences _storage;
    private HashMap<String, CmEventListener<NtUserDefaults>> _listeners;

    /**
     * Later calls are ignored while an instance exists, even when they pass a different context.
     */
    public static void initialize(Context ctx){
        if( _defaults == null ){
            _defaults = new NtUserDefaults(ctx);
        }
    }
    
    /**
     * Stops preference callbacks and forgets the instance; after this, getInstance returns null
     * until initialize runs again.
     */
    public static void terminate(Context ctx){
        if( _defaults != null ){
            _defaults.unregisterListener();
            _defaults = null;
        }
    }
    
    public static NtUserDefaults getInstance(){
        return _defaults;
    }
    
    private NtUserDefaults(Context ctx){
        _storage = ctx.getSharedPreferences(_storageName, Context.MODE_PRIVATE);
    }

    public SharedPreferences getStorage(){ return _storage;}

    public void setValue(String key, int value){
        SharedPreferences.Editor edit = _storage.edit();
        edit.putInt(key,value);
        // commit writes synchronously, so every setter blocks until its single value is stored.
        edit.commit();
    }

    public void setValue(String key, float value){
        SharedPreferences.Editor edit = _storage.edit();
        edit.putFloat(key,value);
        edit.commit();
    }

    public void setValue(String key, boolean value){
        SharedPreferences.Editor edit = _storage.edit();
        edit.putBoolean(key,value);
        edit.commit();
    }

    public void setValue(String key, String value){
        SharedPreferences.Editor edit = _storage.edit();
        edit.putString(key,value);
        edit.commit();
    }

    public void setValue(String key, Map<?,?> map){
        // The map is stored as a JSON object string and read back by getMapValue.
        JSONObject jo = new JSONObject(map);
        setValue( key, jo.toString() );
    }

    /**
     * The list is wrapped as an object whose only key is the preference key itself, which is the
     * shape getListValue expects. For example, key "recent" with ["a","b"] is stored as
     * {"recent":["a","b"]}. JSON failures are rethrown as CmException.
     */
    public void setValue(String key, List<?> list) {
        JSONObject jo = new JSONObject();
        try {
            JSONArray ary = (JSONArray) CmJson.createJsonValue(list);
            jo.put(key, ary);
            setValue(key, jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new CmException("JSON Error.", e);
        }
    }
    
    public int getIntValue(String key, int defValue){
        return _storage.getInt(key,defValue);
    }

    public float getFloatValue(String key, float defValue){
        return _storage.getFloat(key,defValue);
    }

    public boolean getBoolValue(String key, boolean defValue){
        return _storage.getBoolean(key,defValue);
    }

    public String getStringValue(String key){
        return _storage.getString(key,null);
    }

    public String getStringValue(String key, String defValue){
        return _storage.getString(key,defValue);
    }

    @SuppressWarnings("unchecked")
    public Map<?,?> getMapValue(String key){
        String v = getStringValue(key);
        Map<String, Object> map = null;
        if( v != null ){
            try{
                JSONObject jo = new JSONObject( v );
                map = CmJson.createMapFromJson(jo);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public List<?> getListValue(String key){
        Map<?, ?> v = getMapValue(key);
        // Reads the wrapper object written by setValue(String, List) and returns the value stored
        // under the same key, converted by CmUtils.as. It returns null when nothing is stored for
        // the key.
        return v == null ? null : CmUtils.as(v.get(key), List.class);
    }

    public void removeValue( String key ){
        SharedPreferences.Editor edit = _storage.edit();
        edit.remove(key);
        edit.commit();
    }
    
    private CmEventListener<NtUserDefaults> getListenerOf( String key ){
        return (_listeners == null) ? null : _listeners.get(key);
    }
    
    /**
     * The first handler for any key registers this instance with the preferences. Several handlers
     * for one key share a single CmEventListener.
     */
    public void addOnChangeListener( String key, ICmEventHandler<NtUserDefaults> handler ){
        if( _listeners == null ){
            _listeners = new HashMap<String, CmEventListener<NtUserDefaults>>();
            _storage.registerOnSharedPreferenceChangeListener(this);
        }
        CmEventListener<NtUserDefaults> listener = _listeners.get(key);
        if( listener == null ){
            listener = new CmEventListener<NtUserDefaults>();
            _listeners.put(key, listener);
        }
        listener.add(handler);
    }
    
    /**
     * Removing the last handler of the last key unregisters the instance and nulls the map, so the
     * next addOnChangeListener registers again.
     */
    public void removeOnChangeListener( String key, ICmEventHandler<NtUserDefaults> handler ){
        CmEventListener<NtUserDefaults> listener = getListenerOf(key);
        if( listener != null ){
            listener.remove(handler);
            if( listener.isEmpty() ){
                _listeners.remove(key);
                if( _listeners.isEmpty() ){
                    _storage.unregisterOnSharedPreferenceChangeListener(this);
                    _listeners = null;
                }
            }
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        CmEventListener<NtUserDefaults> listener = getListenerOf(key);
        if( listener != null ){
            listener.fire(this);
        }
    }
    
    /**
     * Called only by terminate; the handler map itself is left as it is.
     */
    private void unregisterListener(){
        if( _storage != null  && _listeners != null){
            _storage.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
