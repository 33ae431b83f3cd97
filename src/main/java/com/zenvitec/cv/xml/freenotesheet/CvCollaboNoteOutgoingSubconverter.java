/*
 * Collaborative-note outgoing subconverter that inherits all free note output and changes only its
 * key, to the $sharenote model type.
 */
package com.zenvitec.cv.xml.freenotesheet;

public class CvCollaboNoteOutgoingSubconverter extends CvFreeNoteOutgoingSubconverter {

	// ########################################################################
	// ICvSubconverter implementation
	// ########################################################################

	@Override
	public String getKey() {
		return CvCollaboNoteDef.MODELTYPE;
	}

}
