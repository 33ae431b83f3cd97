/*
 * Broadcast payload that names which pen or eraser aspect changed (settings or selected index)
 * along with an index. Both are fixed at construction.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

public class NtToolChangedContext extends BroadcastContext
{
	public static enum Kind
	{
		PenSettings,
		PenIndex,
		EraserSettings,
		EraserIndex,
	}
	
	private Kind _kind;
	private int _index;

	public int getIndex()
	{
		return _index;
	}
	
	public Kind getKind()
	{
		return _kind;
	}
	
	public NtToolChangedContext(Kind aKind, int anIndex)
	{
		_kind = aKind;
		_index = anIndex;
	}
}
