/*
 * Hook that adds search clauses to a Where and registers placeholder values in bindings, given
 * candidate ids.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused")
public abstract class DmSearchCondition {
	public abstract <T> void createCondition(ArrayList<String> candidateIds, Where<T,Integer> where, HashMap<SelectArg, String> bindings);
}
