/*
 * Keeps the labels shown for one text unit while other users edit it. Each label is stored under
 * an editing-user id, so a user has at most one label, and a later add for the same user is
 * refused rather than replacing it. getDispLabel joins all labels into one string, and
 * getEditUserCount reports how many users hold a label. The target unit is held through a weak
 * reference, so this holder does not keep the unit alive, and the popup view is kept alongside it.
 */
package com.zenvitec.un.text;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

public class UnTextEditUserLabelInfo {
	/**************************************************************************
	 *  private members
	 **************************************************************************/
	private WeakReference<UnTextUnit> _targetTextUnit = new WeakReference<UnTextUnit>(null);
	/**
	 * Created on the first successful addLabel; every reader checks for null, so null simply means
	 * no labels.
	 */
	private HashMap<String,String> _labels = null;
	private View _popupLabel = null;

	/**************************************************************************
	 *  manage members
	 **************************************************************************/
	public UnTextUnit getTargetTextUnit(){ return _targetTextUnit.get(); }
	public void setTargetTextUnit(UnTextUnit targetUnit){
		_targetTextUnit.clear();
		_targetTextUnit = new WeakReference<UnTextUnit>(targetUnit);
	}
	
	public View getPopupLabel(){ return _popupLabel; }
	public void setPopupLabel(View popupLabel){ _popupLabel = popupLabel; }
	
	/**************************************************************************
	 *  manage labels
	 **************************************************************************/
	public boolean addLabel(String label,String editUserId){
		boolean isSuccess;
		
		// A second add for the same user id returns false and keeps the first label; remove it
		// first to change it.
		if(containsEditUserLabel(editUserId) == true)
		{
			isSuccess = false;
		}
		else
		{
			if(_labels == null) { _labels = new HashMap<String,String>(); }
			_labels.put(editUserId, label);
			isSuccess = true;
		}
		return isSuccess;
	}

	public boolean removeLabel(String editUserId){
		boolean isSuccess = false;
		if(containsEditUserLabel(editUserId) == true)
		{
			_labels.remove(editUserId);
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * For labels {u1: "L1", u2: "L2"} the result is "L1 , L2" or "L2 , L1", since HashMap order is
	 * not insertion order; no map or an empty map gives "".
	 */
	public String getDispLabel()
	{
		String dispLabel = "";
		
		if(_labels != null)
		{
			Set<String> set = _labels.keySet();
			for(String key:set)
			{
				String label = _labels.get(key);
				// The separator goes only before the second and later labels, so there is no
				// leading or trailing " , ".
				if(dispLabel.length() > 0)
				{
					dispLabel += " , ";
				}
				dispLabel += label;
			}
		}
		
		return dispLabel;
	}

	public int getEditUserCount()
	{
		int count = 0;
		
		if(_labels != null)
		{
			count = _labels.size();
		}
		
		return count;
	}

	/**
	 * Null-safe lookup used by both add and remove, so neither needs the map to exist yet.
	 */
	private boolean containsEditUserLabel(String editUserId){
		boolean isContains;
		
		if(_labels == null)
		{
			isContains = false;
		}
		else
		{
			isContains = _labels.containsKey(editUserId);
		}
		return isContains;
	}

}
