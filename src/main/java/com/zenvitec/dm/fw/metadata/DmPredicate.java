/*
 * Pairs an ORMLite Where clause with a map from SelectArg placeholders to their string values. The
 * driver assigns those values just before running the query. The second constructor lets a
 * DmSearchCondition fill both at once from a list of candidate ids.
 */
package com.zenvitec.dm.fw.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused")
public class DmPredicate {
	Where<?,Integer> m_predicate;
	HashMap<SelectArg, String> m_bindings;
	DmSearchCondition m_searchCondition;
	ArrayList<String> m_idList;

	public <T extends DmManagedObjectBase> DmPredicate(Where<T,Integer> predicate) {
		super();
		this.m_predicate = predicate;
		m_bindings = new HashMap<SelectArg, String>();
		this.m_searchCondition = null;
		this.m_idList = null;
	}

	/**
	 * searchCondition must be non-null, because createCondition is called on it to add clauses to
	 * predicate and entries to m_bindings.
	 */
	public <T extends DmManagedObjectBase> DmPredicate(Where<T,Integer> predicate, DmSearchCondition searchCondition, ArrayList<String> docIdList) {
		this(predicate);
		this.m_searchCondition = searchCondition;
		this.m_idList = docIdList;
		this.m_searchCondition.createCondition(m_idList, predicate, m_bindings);
	}
	/**
	 * The cast is unchecked: the caller picks T, and nothing verifies it matches the Where's
	 * entity type.
	 */
	@SuppressWarnings("unchecked")
	public <T extends DmManagedObjectBase> Where<T,Integer> getPredicate() {
		return (Where<T, Integer>) (this.m_predicate);
	}

	public HashMap<SelectArg, String> getBindings() {
		return this.m_bindings;
	}
}
