/*
 * Wraps a drawing target (element or group) as a CtTaggableObject that holds its type, id, bounds,
 * sprite and owner, and converts between type plus id and a string object id.
 * newTaggableObjectWithType fills every field and derives the object id once. The static
 * objectIdFromType, typeFromObjectId and idFromObjectId share one format: a three-character prefix
 * ("TE!" or "TG!") followed by the id's string form, so an id built by the first can be read back
 * by the other two.
 */
package com.zenvitec.un.draw2.unit.tag;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;

public class DrUnTaggableObject implements CtTaggableObject
{
	private static final String ID_PREFIX_ELEMENT = "TE!";
	private static final String ID_PREFIX_GROUP = "TG!";

	/** target objct type */
	private Type m_type;
	/** DrUnTaggableObject UUID */
	private DrUtId m_uid;
	/** target object bounds */
	private final RectEx m_bounds = IOSUtil.CGRectNull();
	/** DrUnTaggableObject's sprite */
	private Sprite m_baseSprite;
	/** DrUnTaggableObject's owner. This is reference. */
	private CtTaggableObject m_owner;

	/** objectId */
	private String m_objectId;

	public enum Type
    {
    	UNKNOWN,
    	ELEMENT,
    	GROUP,
    }

    
    // ------
    // - Accessor
    // ------
    public Type type()
    { return m_type; }
    public DrUtId uid() { return m_uid; }
    public RectEx bounds()
    { return m_bounds; }

    public Sprite baseSprite()
    { return m_baseSprite; }

    public CtTaggableObject owner() { return m_owner; }

	@Override
	public CtObjectType getObjectType() 
	{
		// Maps the unit type to the interface's type: ELEMENT gives CT_OBJTYPE_ELEM, GROUP gives
		// null, and UNKNOWN gives CT_OBJTYPE_UNKNOWN.
		CtObjectType type = null; 
		switch (m_type) {
		case ELEMENT:
			type = CtObjectType.CT_OBJTYPE_ELEM;
			break;
		case GROUP:
			type = null; //groupは未対応
			break;
		default:
			type = CtObjectType.CT_OBJTYPE_UNKNOWN;
			break;
		}
		return type;
	}

	@Override
	public String getObjectId() 
	{
		return m_objectId;
	}

	@Override
	public RectEx getObjectBounds() 
	{
		return m_bounds;
	}

	@Override
	public Sprite getObjectSprite() 
	{
		return m_baseSprite;
	}


	@Override
	public CtTaggableObject getOwnerUnit() 
	{
		return m_owner;
	}
	/**
	 * Returns the same owner as getOwnerUnit, because no separate parent is stored.
	 */
	@Override
	public CtTaggableObject getParentObject() 
	{
		return m_owner;
	}

    
    // ------
    // - Public Methods
    //-------
    public static DrUnTaggableObject newTaggableObjectWithType(Type type, DrUtId uid, RectEx bounds,
    		Sprite baseSprite, CtTaggableObject owner)
    {
    	// A null uid logs an error and returns null, so callers must check the result; type,
    	// bounds, sprite and owner are not checked.
    	DrUnTaggableObject ret = null;
    	if ( uid == null ) {
    		DrUtLogger.error(0, null);
        } else {
	    	ret = new DrUnTaggableObject();
	    	ret.m_type = type;
	    	ret.m_uid = uid;
	    	// m_bounds is final, so the passed rectangle is applied through set on the instance
	    	// created with the object rather than by reassignment.
	    	ret.m_bounds.set(bounds);
			ret.m_baseSprite = baseSprite;
			ret.m_owner = owner;
			ret.m_objectId = objectIdFromType(type, uid);
    	}
    	return ret;
    }

    /**
     * Builds the object id as prefix plus the id's string form; for example, ELEMENT with an id
     * whose string is "abc" gives "TE!abc". An UNKNOWN type or a null uid gives null.
     */
    public static String objectIdFromType(Type type, DrUtId uid)
    {
    	String objectId = null;
    	if ( uid != null ) {
    		switch (type) {
			case ELEMENT:
				objectId = ID_PREFIX_ELEMENT + DrUtIdGenerator.stringFromId(uid);
				break;
			case GROUP:
				objectId = ID_PREFIX_GROUP + DrUtIdGenerator.stringFromId(uid);
				break;
			default:
				break;
			}
    	}
    	return objectId;
    }

    public static Type typeFromObjectId(String objectId)
    {
    	Type type;
    	
    	// Requires at least four characters, with 'T' first and '!' third, so a bare prefix such
    	// as "TE!" is rejected; the second character then picks the type.
    	if ( objectId == null || objectId.length() < 4 || objectId.charAt(0) != 'T' || objectId.charAt(2) != '!'){
    		type = Type.UNKNOWN;
    	} else {
    		switch ( objectId.charAt(1) ) {
			case 'E':
				type = Type.ELEMENT;
				break;
			case 'G':
				type = Type.GROUP;
				break;
			default:
	    		type = Type.UNKNOWN;
				break;
			}
    	}

    	return type;
    }

    public static DrUtId idFromObjectId(String objectId)
    {
    	DrUtId id = null;
    	// Uses the same shape check as typeFromObjectId but ignores the second character, so any
    	// string of the form 'T', any character, '!' yields the id parsed from everything after
    	// index 3.
    	if ( objectId != null && objectId.length() >= 4 && objectId.charAt(0) == 'T' && objectId.charAt(2) == '!') {
    		id = DrUtIdGenerator.idFromString(objectId.substring(3));
    	}
    	return id;
    }


}
