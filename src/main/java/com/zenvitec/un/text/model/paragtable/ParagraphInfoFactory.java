/*
 * Holds one shared ParagraphInfo factory, created lazily by getFactory and replaceable through
 * setFactory, so ParagraphTable's appended entries take whatever type the installed factory
 * produces.
 */
package com.zenvitec.un.text.model.paragtable;

public class ParagraphInfoFactory {
	/*
	 * member variables
	 */
	private static ParagraphInfoFactory _factory;

	/*
	 * class methods
	 */
	public static ParagraphInfoFactory getFactory() {
		if (null == _factory) {
			_factory = new ParagraphInfoFactory();
		}
		return _factory;
	}

	/**
	 * Passing null makes the next getFactory call create a plain factory again.
	 */
	public static void setFactory(ParagraphInfoFactory factory) {
		_factory = factory;
	}

	/*
	 * instance methods
	 */
	public ParagraphInfo newInstance() {
		return new ParagraphInfo();
	}
}
