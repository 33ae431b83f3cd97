/*
 * TaggedParagraphTableCreator holds a delegate for its owning text unit and overrides the
 * per-paragraph hook with an empty body, so paragraphs are grouped exactly as in the base creator.
 */
package com.zenvitec.un.text.model.paragtable;

import com.zenvitec.un.text.IUnTextUnitDelegate;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;

public class TaggedParagraphTableCreator extends ParagraphTableCreator
{
	/*
	 * member variables
	 */
	private IUnTextUnitDelegate _ownerTextUnit;

	/*
	 * constructor
	 */
	public TaggedParagraphTableCreator(IUnTextUnitDelegate textUnit)
	{
		this._ownerTextUnit = textUnit;
	}

	@Override
	protected void setDataToParagraphInfo( ParagraphInfo paragraphInfo, ParagraphStyle paragraphStyle ) {}
}
