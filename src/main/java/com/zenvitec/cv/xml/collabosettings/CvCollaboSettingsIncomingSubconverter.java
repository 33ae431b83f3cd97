/*
 * Reads a share-settings XML file into a model of type MMJNsShareSettings, but only when the
 * conversion runs under a collaboration context. Parsing is inherited from the value-list
 * converter, with two keys intercepted. A received map-value becomes a map model. A sending
 * array-value becomes a node model whose children each load one sending data file from the
 * conversion directory. After parsing, a delegate found in the context options under
 * ProcessCollaboSettingsDelegate, if present, receives the finished model.
 */
package com.zenvitec.cv.xml.collabosettings;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.ICvProcessCollaboSettings;
import com.zenvitec.cv.xml.valuelist.CvValueListIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CvCollaboSettingsIncomingSubconverter extends CvValueListIncomingSubconverter {
	public String targetModelType() {
		return "MMJNsShareSettings";
	}
	public int targetModelVersion() {
		return 1;
	}
	public String namespaceURI() {
		return CvCollaboSettingsDef.NAMESPACE_URI;
	}
	public String targetFilePrefix() {
		return CvCollaboSettingsDef.FILE_PREFIX;
	}
	public void convert(CvConvertItem item) { 
		// Any other context type makes the whole conversion a no-op, so the item gets no model and
		// the delegate is not called.
		if( (item.context instanceof CvAtCollaboConvertContext) == false ) {
			return;
		}

		super.convert(item);
		
		// The delegate runs only after super.convert has filled item.model, so it receives the
		// parsed settings.
		if( item.context.options != null ) {
			ICvProcessCollaboSettings delegate =
				(ICvProcessCollaboSettings)item.context.options.get( "ProcessCollaboSettingsDelegate" );
			if( delegate != null ) {
				delegate.processCollaboSettings( item.model ); 
			}
		}
	}

	protected void parseValueElement( Element valueElem, IModel parentModel, CvDirectoryConvertContext context ) {

		IModel model = null;
		String key = valueElem.getAttribute("key");
		// Only these two key and element-name pairs are intercepted; a received key on anything
		// but map-value, or a sending key on anything but array-value, falls through to the
		// inherited parser.
		if(  key != null ) {
			if( "received".equals( key) ) {
				String localname = valueElem.getLocalName();
				if( "map-value".equals(localname) ) {
					model = parentModel.getModelManager().newModel( "map" );
					parseChildValues( valueElem, model, context );
					parentModel.setProperty( key, model );
					return;
				}
			}
			
			if( "sending".equals( key) ) {
				String localname = valueElem.getLocalName();
				if( "array-value".equals( localname) ) {
					model = parentModel.getModelManager().newModel( "node" );
					parseSendingValue( valueElem, model, context );
					parentModel.setProperty( key, model );
					return;
				}
			}
		}
		
		super.parseValueElement( valueElem, parentModel, context );
	}
	
	private void parseSendingValue( Element valueElem, IModel nodeModel, CvDirectoryConvertContext context ) { 
		
		/* e.g.
		 
		 <array-value key="sending">
		 	<sending-data ref="sending0000.dat"/>
		 	<sending-data ref="sending0001.dat"/>
		 	<sending-data ref="sending0002.dat" send-back="true" rip-off-size="20480000" />
		 </array-value>
		 
		*/
		
		IModelManager modelManager = nodeModel.getModelManager();
		NodeList children = valueElem.getChildNodes();
		int count = children.getLength();
		// Non-element nodes such as whitespace text, and elements other than sending-data, are
		// skipped, so the node model gets one child per usable entry, in document order.
		for( int i = 0; i < count; i++ ) {
			Node child = children.item(i);
			if( child != null && child instanceof Element ) {
				Element elem = (Element)child;
				if( CvCollaboSettingsDef.ELEMENT_SENDING_DATA.equals(elem.getLocalName()) ) {
					String ref =  elem.getAttribute( CvCollaboSettingsDef.ATTR_REF);
					if( ref != null ) {
						File file = new File(context.directory,ref);
						// A reference that resolves outside the conversion directory is skipped
						// with a warning; for example, ref ../x.dat canonicalises to a path that
						// does not start with the directory plus a separator.
						if( !isInsideDirectory( new File(context.directory,"."), file ) ) {
							CmLog.debug( "[WARN] sending data is not found - {0}", ref );
							continue;
						}
						Blob blob = new Blob(CmUtils.loadFileInBuffer(file),CmUtils.getMimeType(file));
						// An empty loaded buffer is treated as a missing file: the entry is logged
						// and dropped rather than stored as an empty blob.
						if(blob.getData().length == 0) {
							CmLog.debug( "[WARN] sending data is not found - {0}", ref );
							continue;
						}
						// The mime type guessed from the file name is replaced, so each stored
						// sending blob is typed application/octet-stream.
						blob.setMimeType( "application/octet-stream" ); 
						IModel sendingData = modelManager.newModel( "shareSendingData" );
						sendingData.setProperty( "data", blob );
						String str = elem.getAttribute( CvCollaboSettingsDef.ATTR_SEND_BACK );
						if( str != null ) {
							// Only the exact string true gives true; false, TRUE or any other text
							// stores false.
							boolean boolValue = CvCollaboSettingsDef.VALUE_TRUE.equals(str);
							sendingData.setProperty( "sendBack" , boolValue );
						}
						str = elem.getAttribute( CvCollaboSettingsDef.ATTR_RIP_OFF_SIZE );
						if( str != null ) {
							sendingData.setProperty( "ripOffSize", str );
						}
						str = elem.getAttribute( CvCollaboSettingsDef.ATTR_BOOTH );
						if( str != null ) {
							sendingData.setProperty( "boothID", str );
						}
						nodeModel.add( sendingData );
					}
				}
			}
		}
	}

	/**
	 * Compares canonical paths, which resolves dot segments. The separator is appended so that a
	 * sibling such as dir2 does not pass as inside dir. Any I/O failure while resolving counts as
	 * outside.
	 */
	private static boolean isInsideDirectory( File base, File file ) {
		try {
			String basePath = base.getCanonicalPath();
			if( !basePath.endsWith( File.separator ) ) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith( basePath );
		} catch( IOException e ) {
			return false;
		}
	}
}
