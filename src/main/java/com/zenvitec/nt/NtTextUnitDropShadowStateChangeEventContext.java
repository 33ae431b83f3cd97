/*
 * Broadcast payload that carries a single flag saying whether text-unit drop shadows are hidden;
 * it is created through eventWithHideSetting and read back with getDropShadowHideSetting.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

public class NtTextUnitDropShadowStateChangeEventContext extends BroadcastContext
{
	private boolean _hideSetting = false;
	
	public static NtTextUnitDropShadowStateChangeEventContext eventWithHideSetting(boolean hideFlag)
	{
		NtTextUnitDropShadowStateChangeEventContext ctx = new NtTextUnitDropShadowStateChangeEventContext();
		ctx._hideSetting = hideFlag;
		return ctx;
	}
	
	public boolean getDropShadowHideSetting()
	{
		return _hideSetting;
	}
}
