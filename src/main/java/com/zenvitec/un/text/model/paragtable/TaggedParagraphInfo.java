/*
 * TaggedParagraphInfo is a ParagraphInfo that also serves as a CtTaggableObject, so a paragraph
 * can be addressed by an id and tied to its owning UnTextUnit for sprite and bounds. The owner is
 * held weakly, so the owner and sprite accessors return null once it has been collected. The id is
 * either a fixed one given at construction, or the tag id of the paragraph style. That tag id is
 * generated through the owner's generator and stored on the style the first time it is missing.
 */
package com.zenvitec.un.text.model.paragtable;

import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtIdGenerator;
import com.zenvitec.ct.CtOID;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.lang.ref.WeakReference;

public class TaggedParagraphInfo extends ParagraphInfo implements CtTaggableObject
{
	/**
	 * When non-null, this is returned as the id and the paragraph style is never consulted.
	 */
	private String _tagIdOnly;
	private WeakReference<UnTextUnit> _ownerUnit;

	public TaggedParagraphInfo(UnTextUnit ownerTextUnit)
	{
		super();
		_ownerUnit = new WeakReference<UnTextUnit>(ownerTextUnit);
		_tagIdOnly = null;
	}

	public TaggedParagraphInfo(UnTextUnit ownerTextUnit, String tagId)
	{
		super();
		_ownerUnit = new WeakReference<UnTextUnit>(ownerTextUnit);
		_tagIdOnly = tagId;
	}

	private UnTextUnit getOwnerTextUnit()
	{
		return _ownerUnit.get();
	}

	// CtTaggableObject

	public CtObjectType getObjectType()
	{
		return CtObjectType.CT_OBJTYPE_ELEM;
	}

	public String getObjectId()
	{
		// tagged paragraph object は StringWithStrokes と紐付いているので、その ParagraphStyle 由来
		// 無ければオーナーとなる UnTextUnit のジェネレータで生成する

		String retId;
		if (_tagIdOnly!=null)
		{
			retId = _tagIdOnly;
		}
		else
		{
			// When the style has no tag id and the owner is alive, a new OID is generated and
			// stored on the style, so later calls return the same id. A missing StringWithStrokes
			// yields null.
			if (getParagraphStyle()==null || getParagraphStyle().getTagId()==null)
			{
				StringWithStrokes stringWs = this.stringWsReferingParagraphStyle;
				UnTextUnit ownerUnit = getOwnerTextUnit();
				if (ownerUnit!=null)
				{
					if (stringWs==null)
					{
						return null;
					}
					CtOID ctid = ownerUnit.getTagIdGenerator().generateOID();
					stringWs.getParagraphStyle().setTagId(CtIdGenerator.stringFromOID(ctid));
				}
			}
			retId = getParagraphStyle().getTagId();
		}
		return retId;
	}

	public CtTaggableObject getOwnerUnit()
	{
		return getOwnerTextUnit();
	}

	public CtTaggableObject getParentObject()
	{
		return getOwnerTextUnit();
	}

	public Sprite getObjectSprite()
	{
		UnTextUnit owner = getOwnerTextUnit();
		return owner!=null ? owner.getBaseSprite() : null;
	}

	public RectEx getObjectBounds()
	{
		UnTextUnit ownerUnit = getOwnerTextUnit();
		// Bounds come from the owner's rectangle that covers this paragraph.
		RectF frm = ownerUnit.getRectIncludingParagraph(this);
		return new RectEx(frm);
	}
}
