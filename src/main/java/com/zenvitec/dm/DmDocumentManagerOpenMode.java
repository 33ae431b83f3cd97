package com.zenvitec.dm;

/**
 * Modes in which a document can be opened.
 */
public enum DmDocumentManagerOpenMode {
	/**
	 * create new
	 */
	New,
	/**
	 * edit current
	 */
	Edit,
	/**
	 * copy current to new
	 */
	Copy,

	/**
	 * edit current (quick edit)
	 */
	QuickEdit
}
