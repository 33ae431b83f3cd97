/*
 * A hotspot location that also holds spelling suggestions, which stay null until a caller sets
 * them.
 */
package com.zenvitec.un.text.hotspot;

import com.zenvitec.un.text.model.TextRange;

import java.util.List;

public class HotSpotLocationForSpellCheck extends HotSpotLocation
{
	public List<String> suggestions;
	
	public HotSpotLocationForSpellCheck(TextRange r) {
		super(r);
	}

}
