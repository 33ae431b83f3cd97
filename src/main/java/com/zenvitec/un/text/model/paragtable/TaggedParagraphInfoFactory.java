/*
 * TaggedParagraphInfoFactory produces TaggedParagraphInfo objects bound to one UnTextUnit;
 * installing it through setFactory makes ParagraphTable append tagged paragraphs.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.un.text.UnTextUnit;

public class TaggedParagraphInfoFactory extends ParagraphInfoFactory {
	/*
	 * member variables
	 */
	private UnTextUnit _ownerUnit;

	/*
	 * constructor
	 */
	public TaggedParagraphInfoFactory(UnTextUnit ownerTextUnit) {
		super();
		_ownerUnit = ownerTextUnit;
	}

	@Override
	public ParagraphInfo newInstance() {
		// No fixed tag id is given, so each paragraph's id comes from its paragraph style.
		return new TaggedParagraphInfo(_ownerUnit);
	}
}
