/*
 * Collaborative-note incoming subconverter that inherits all free note parsing and overrides only
 * the key, which holds the same string as the free note prefix.
 */
package com.zenvitec.cv.xml.freenotesheet;

public class CvCollaboNoteIncomingSubconverter extends CvFreeNoteIncomingSubconverter {

	// ########################################################################
	// ICvSubconverter implementation
	// ########################################################################

	@Override
	public String getKey() {
		return CvCollaboNoteDef.FILE_PREFIX;
	}

}
