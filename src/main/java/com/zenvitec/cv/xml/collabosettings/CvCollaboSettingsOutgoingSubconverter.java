/*
 * Writes a MMJNsShareSettings model back to share-settings XML, but only under a collaboration
 * context. The inherited value-list writer handles most values. A received map model is written as
 * a map-value. A sending node model becomes an array-value whose sending-data children each point
 * to a newly saved external data file.
 */
package com.zenvitec.cv.xml.collabosettings;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.valuelist.CvValueListOutgoingSubconverter;
import com.zenvitec.df.model.IModel;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvCollaboSettingsOutgoingSubconverter extends CvValueListOutgoingSubconverter {

	public String targetFilePrefix() {
		return CvCollaboSettingsDef.FILE_PREFIX;
	}
	
	public String targetExtension() {
		return CvCollaboSettingsDef.FILE_EXTENSION;
	}
	
	public String namespaceURI() {
		return CvCollaboSettingsDef.NAMESPACE_URI;
	}
	
	public String targetModelType() {
		return "MMJNsShareSettings";
	}
	
	public void convert(CvConvertItem item) { 
		// Other contexts produce no output, matching the check in the incoming converter.
		if( (item.context instanceof CvAtCollaboConvertContext) == false ) {
			return;
		}
		super.convert(item);
	}

	protected Element generateValueElement( Document targetDoc, Object value, String key, CvDirectoryConvertContext context ) {
		Element elem = null;
		// Both the key and the model type must match; a received value that is not a map model
		// falls through to the generic writer.
		if( "received".equals(key) && (value instanceof IModel) && "map".equals(((IModel)value).getModelType()) ) {
			elem = targetDoc.createElementNS( namespaceURI(), "map-value" );
			addChildValues( elem, (IModel)value, context );
			elem.setAttribute( "key", key );
		} else if("sending".equals(key) && (value instanceof IModel) && "node".equals(((IModel)value).getModelType()) ) {
			elem = generateSendingValueElement( targetDoc,  (IModel)value, key, context );
		} else {
			elem = super.generateValueElement(targetDoc,value, key, context );
		}
		return elem;
	}
	
	/**
	 * Walks the node model's children in sibling order and emits one sending-data element per
	 * child, even when the child has no data; such an element simply lacks a ref attribute.
	 */
	Element generateSendingValueElement( Document targetDoc, IModel sendingModel, String key, CvDirectoryConvertContext context ) { 
		Element elem = targetDoc.createElementNS( namespaceURI(), "array-value" );
		elem.setAttribute( "key", key );
		
		IModel child = sendingModel.getFirstChild();
		while( child != null ) {
			Element dataElem = targetDoc.createElementNS( namespaceURI(), CvCollaboSettingsDef.ELEMENT_SENDING_DATA );
			
			Blob blob = child.getPropertyAsBlob( "data" );
			if( blob != null && blob.getData().length > 0 ) {
				CvConvertItem dataItem = new CvConvertItem();
				// Each blob gets its own external name from the context, built from the sending
				// prefix and the dat extension. The context then gives the relative form of that
				// path for the ref attribute, which the incoming side resolves against the
				// conversion directory.
				context.fillOutgoingItem( dataItem, CvCollaboSettingsDef.FILE_DATA_PREFIX, CvCollaboSettingsDef.FILE_DATA_EXTENSION );
				
				File dir = context.makeExternalFilePath( dataItem.externalRef, true );
				
				CmUtils.saveBufferToFile(dir,blob.getData());
				String filepath2 = context.makeExternalFilePathRelative( dataItem.externalRef );
				dataElem.setAttribute( CvCollaboSettingsDef.ATTR_REF, filepath2 );
			}
			
			// send-back is always written, defaulting to false when the property is absent,
			// whereas rip-off-size and booth appear only when set.
			String str = child.getPropertyAsBool( "sendBack", false )? CvCollaboSettingsDef.VALUE_TRUE : CvCollaboSettingsDef.VALUE_FALSE;
			dataElem.setAttribute( CvCollaboSettingsDef.ATTR_SEND_BACK, str );
			str = child.getPropertyAsString( "ripOffSize" );
			if( str != null ) {
				dataElem.setAttribute( CvCollaboSettingsDef.ATTR_RIP_OFF_SIZE, str);
			}
			str = child.getPropertyAsString( "boothID" );
			if( str != null ) {
				dataElem.setAttribute( CvCollaboSettingsDef.ATTR_BOOTH, str );
			}
			
			elem.appendChild( dataElem );

			child = child.getNextSibling();
		}
		
		
		return elem;
	}

}
