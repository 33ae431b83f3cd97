/*
 * Reads a free note sheet XML file into a $freenote model tree. accept binds one freenote model to
 * the conversion context. convert then loads the file, checks for the free-note-sheet root, and
 * walks down through pages, page, layers and layer, creating $page and $layer models and attaching
 * each as a child once its contents are parsed. Layer contents and chat entries are not parsed
 * here; they are handed to context.converter.importModels by their ref. Referenced thumbnail files
 * are resolved against context.directory and rejected if they resolve outside it, and a missing
 * required element raises a CmException.
 */
package com.zenvitec.cv.xml.freenotesheet;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.docsettings.CvDocSettingsIncomingSubconverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CvFreeNoteIncomingSubconverter implements ICvSubconverter {

	// ########################################################################
	// ICvSubconverter implementation
	// ########################################################################

	@Override
	public String getKey() {
		// accept passes this key to fillIncomingItem when the context has no freenote model yet.
		return CvFreeNoteDef.FILE_PREFIX;
	}

	@Override
	public boolean accept(CvConvertItem item) {
		
		// Contexts of any other type are declined, which is what lets convert cast item.context
		// without a check.
		CvHayabusadocConvertContext context = CmUtils.as(item.context, CvHayabusadocConvertContext.class );
		if( context==null ){
			return false;
		}

		// The first accepted item creates the freenote model through fillIncomingItem and stores
		// it in the context. Each later item in the same context receives that same model, so
		// every sheet in one conversion fills a single model.
		if( context.freenoteModel != null ){
			// reuse the freenote model already created in this context
			item.model = context.freenoteModel;
		} else {
			context.fillIncomingItem( item, getKey() );
			context.freenoteModel = item.model;
		}

		return true;
	}

	@Override
	public void convert(CvConvertItem item) {

		// This cast has no check; convert depends on accept having returned true for the same
		// item.
		CvHayabusadocConvertContext context = (CvHayabusadocConvertContext)item.context;
		// Keeps context.freenoteModel in step with item.model before any parsing starts.
		context.freenoteModel = item.model;
		
		// The whole sheet is loaded into a DOM Document through item.externalRef before the model
		// is touched.
		File manifestPath = context.makeExternalFilePath( item.externalRef, false );
		Document document = XmlUtils.loadXMLFile( manifestPath );

		// <free-note-sheet> 要素を取得する
		Element rootElement = XmlUtils.Incoming.getChildElementByName( document, CvFreeNoteDef.ELEMENT_FREE_NOTE_SHEET, CvFreeNoteDef.NAMESPACE_URI );
		// A missing root ends conversion with CV0023, the same code checkInsideDirectory uses for
		// bad referenced paths.
		if (rootElement == null) {
			String reason = String.format("invalid file. root element is null for %s.", CvFreeNoteDef.ELEMENT_FREE_NOTE_SHEET );
			throw new CmException("CV0023", reason);
		}
		
		// <free-note-sheet> 要素の解析
		parseFreeNoteSheetElement( rootElement, item.model /*parent*/, context );

	}

	// ########################################################################
	// analyzing style
	// ########################################################################

	// map free-note-sheet element to $freenote model
	// free-note-sheet要素をfreenoteモデルに変換
	void parseFreeNoteSheetElement( Element freeNoteSheetElem, IModel freenoteModel, CvHayabusadocConvertContext context ){
		
		// The credential attribute is stored under the model property name password.
		XmlUtils.Incoming.getAttributeAsString( freeNoteSheetElem, freenoteModel, "password", CvFreeNoteDef.ATTR_CREDENTIAL );
		
		// <pages>要素の取得
		Element pagesElems = XmlUtils.Incoming.getChildElementByName( freeNoteSheetElem, CvFreeNoteDef.ELEMENT_PAGES, CvFreeNoteDef.NAMESPACE_URI );
		// pages is required: CV0024 is thrown before any optional section is read.
		if( pagesElems == null ) {
			throw new CmException( "CV0024", "pages element is not found." );
		}
		// pages 要素の解析
		parsePagesElement( pagesElems, freenoteModel, context );
		
		
		// Only a CvAtCollaboConvertContext reads canonical-page-list; for other contexts the
		// element is ignored without error.
		if( context instanceof CvAtCollaboConvertContext ){
			
			// canonical-page-list 要素の解析
			Element canonicalPageListElems = XmlUtils.Incoming.getChildElementByName( freeNoteSheetElem, CvCollaboNoteDef.ELEMENT_CANONICAL_PAGE_LIST, CvFreeNoteDef.NAMESPACE_URI );
			if( canonicalPageListElems != null ){
				parseCanonicalPageListElement( canonicalPageListElems, freenoteModel, context );
			}
		}
		
		// jump-targets要素の取得
		Element jumpTargetsElems = XmlUtils.Incoming.getChildElementByName( freeNoteSheetElem, CvFreeNoteDef.ELEMENT_JUMP_TARGETS, CvFreeNoteDef.NAMESPACE_URI );
		// NOTE: jump-targets element is optional
		if( jumpTargetsElems != null ){
			// jump-targets要素の解析
			parseJumpTargetsElement( jumpTargetsElems, freenoteModel, context );
		}
		
		// chat-list is also read only for the collaborative context, and it is optional; when it
		// is absent, chatdata is left unset.
		if( context instanceof CvAtCollaboConvertContext ){
			
			// chat-list 要素の解析
			Element chatListElems = XmlUtils.Incoming.getChildElementByName( freeNoteSheetElem, CvCollaboNoteDef.ELEMENT_CHAT_LIST, CvFreeNoteDef.NAMESPACE_URI );
			if( chatListElems != null ){
				parseChatListElement( chatListElems, freenoteModel, context );
			}
		}
		
		// NOTE: pm 要素の属性を options に退避する
		if( context.options != null ){
			// pm is looked up only when options exist, so without options its attributes are
			// dropped.
			Element mushroomElem = XmlUtils.Incoming.getChildElementByName( freeNoteSheetElem, CvFreeNoteDef.ELEMENT_MUSHROOM, CvFreeNoteDef.NAMESPACE_URI );
			if( mushroomElem != null ){
				
				Map<String, String> dic = new HashMap< String, String >();
		
				NamedNodeMap attrs = mushroomElem.getAttributes();
				// Each attribute is copied by its node name. For example, a="1" b="2" gives {a=1,
				// b=2}, while an element with no attributes stores nothing.
				for( int i=0; i<attrs.getLength(); i++ ){
					Node attr = attrs.item(i);
					dic.put( attr.getNodeName(), attr.getNodeValue() );
				}
				if( dic.size() > 0 ){
					context.options.put( CvFreeNoteDef.POISONOUS_MUSHROOM, dic );
				}
			}
		}
		
		// 追加子要素の取り込み(暫定)	
		XmlUtils.Incoming.getAdditionals( freeNoteSheetElem, freenoteModel );
	}

	/**
	 * Parses each page child in document order, then reads current-page bounded by the number of
	 * listed pages.
	 */
	void parsePagesElement( Element pagesElem, IModel freenoteModel, CvHayabusadocConvertContext context ) {
		
		// "page"要素の取得		
		XmlUtils.NodeListEx pageElems = XmlUtils.Incoming.listChildElementsByNameEx( pagesElem, CvFreeNoteDef.ELEMENT_PAGE, CvFreeNoteDef.NAMESPACE_URI );
		// CV0025 is thrown only when the lookup returns null; nodes in a non-null list that are
		// not Elements are skipped below.
		if( pageElems == null ){
			throw new CmException( "CV0025", "at least one page element is required." );
		}
		
		for( Node pageElem : pageElems ){
			if( pageElem instanceof Element ){
				// page要素の解析
				parsePageElement( (Element)pageElem, freenoteModel, context );
			}
		}
		
		// Taken from the node list length; the checker below uses it as the exclusive upper bound.
		final int	pageCount = pageElems.getList().getLength();
		
		// currentPageの解析
		XmlUtils.Incoming.getAttributeAsInt( pagesElem, freenoteModel, CvFreeNoteDef.PROPERTY_CURRENT_PAGE, CvFreeNoteDef.ATTR_CURRENT_PAGE, new XmlUtils.Incoming.IChecker<Integer>(){
				@Override
				public Integer check( Integer attrValue) {
					// Missing or out-of-range values fall back to 0. With 3 pages, current-page 5
					// or -1 becomes 0, while 2 is kept.
					return ( attrValue!=null && attrValue>=0 && attrValue<pageCount )? attrValue : 0;
				}
			}
		);
	}
	
	/**
	 * Builds one $page model, fills it from its layers section, extra children and attributes, and
	 * attaches it under the freenote model only at the end.
	 */
	void parsePageElement( Element pageElem, IModel freenoteModel, CvHayabusadocConvertContext context ){

		IModelManager modelManager = freenoteModel.getModelManager();
		
		IModel pageModel = modelManager.newModel( CvFreeNoteDef.MODEL_PAGE );
		
		// layers/layers2要素の取得
		Element layersElems = XmlUtils.Incoming.getChildElementByName( pageElem, CvFreeNoteDef.ELEMENT_LAYERS, CvFreeNoteDef.NAMESPACE_URI );
		// layers is looked up first, so a page carrying both layers and layers2 is read as version
		// 1.
		if( layersElems != null ){
			// "page" model version 1 (layers)
			pageModel.setVersion( 1 );
		} else {
			layersElems = XmlUtils.Incoming.getChildElementByName( pageElem, CvFreeNoteDef.ELEMENT_LAYERS2, CvFreeNoteDef.NAMESPACE_URI );
			if( layersElems == null ){ // NOTE: layersまたはlayers2は必須
				throw new CmException( "CV0026", "layers element is required." );
			}
			// "page" model version 2 (layers2)
			pageModel.setVersion( 2 );
		}

		// layers要素の解析		
		parseLayersElement( layersElems, pageModel, context );
		
		// 追加子要素の取り込み(暫定)
		XmlUtils.Incoming.getAdditionals( pageElem, pageModel );
		
		// (POOT) id(String)の変換
		XmlUtils.Incoming.getAttributeAsString( pageElem, pageModel, CvFreeNoteDef.PROPERTY_PAGE_ID, CvFreeNoteDef.ATTR_PAGE_ID );
		
		// (POOT) paper-width(double)の解析
		XmlUtils.Incoming.getAttributeAsDouble( pageElem, pageModel, CvFreeNoteDef.PROPERTY_PAPER_WIDTH, CvFreeNoteDef.ATTR_PAPER_WIDTH );
	
		// (POOT) paper-height(double)の解析
		XmlUtils.Incoming.getAttributeAsDouble( pageElem, pageModel, CvFreeNoteDef.PROPERTY_PAPER_HEIGHT, CvFreeNoteDef.ATTR_PAPER_HEIGHT );
		
		// (POOT) print-width(double)の解析
		XmlUtils.Incoming.getAttributeAsDouble( pageElem, pageModel, CvFreeNoteDef.PROPERTY_PRINT_WIDTH, CvFreeNoteDef.ATTR_PRINT_WIDTH );
		
		// (POOT) print-height(double)の解析
		XmlUtils.Incoming.getAttributeAsDouble( pageElem, pageModel, CvFreeNoteDef.PROPERTY_PRINT_HEIGHT, CvFreeNoteDef.ATTR_PRINT_HEIGHT );
		
		// (POOT) dw-lines(List<Double>)の解析
		List<Object>	dwLines = null;
		// dw-lines holds numbers separated by spaces, which are stored as a list of Doubles.
		final String	dwLinesAttr = pageElem.getAttribute( CvFreeNoteDef.ATTR_DW_LINES );
		if( !XmlUtils.isEmpty( dwLinesAttr ) ){
			
			// The value is split on single spaces, and tokens for which safeParseDouble returns
			// null are skipped, so "10 x 20.5" gives [10.0, 20.5].
			String[] dwLineStrings = dwLinesAttr.split(" ");
			for (String oneDwLine : dwLineStrings) {
				Double lineNum = CmUtils.safeParseDouble(oneDwLine);
				if (lineNum != null) {
					
					if( dwLines==null ){
						 dwLines = new ArrayList< Object >();
					}
					dwLines.add( lineNum );
				}
			}
			// The list is created lazily, so the property is set only when at least one token
			// parsed.
			if( dwLines != null ){
				pageModel.setProperty( CvFreeNoteDef.PROPERTY_DW_LINES, dwLines );
			}
		}
		
		// (POOT) thumbnail(M)の解析
		final String dataFileName = pageElem.getAttribute( CvFreeNoteDef.ATTR_THUMBNAIL );		
		if( !XmlUtils.isEmpty( dataFileName ) ){
			// The thumbnail path is relative to context.directory and must resolve inside it
			// before any bytes are read.
			File dataPath = new File( context.directory, dataFileName );
			checkInsideDirectory( dataPath, new File( context.directory, "." ) );

			// The whole file is read into a Blob together with a MIME type taken from the path.
			final Blob blob = new Blob( CmUtils.loadFileInBuffer( dataPath ), CmUtils.getMimeType( dataPath) );
				
			// The Blob is wrapped in a pagethumbnail model under property v and attached to the
			// page as thumbModel.
			IModel thumbnailModel = modelManager.newModel( "pagethumbnail" );
			thumbnailModel.setProperty( "v", blob );				
			
			pageModel.setProperty( "thumbModel", thumbnailModel );
		}
		
		// (POOT) textUnitSettings(M)の解析
		final Element defaultTextUnitStyleElem = XmlUtils.Incoming.getChildElementByName( pageElem, CvFreeNoteDef.ELEMENT_DEFAULT_TEXT_UNIT_STYLE, CvFreeNoteDef.NAMESPACE_URI );
		if( defaultTextUnitStyleElem != null ){

			// This Settings model, at version 1, is filled by the doc settings parser using this
			// sheet's namespace.
			IModel textUnitSettingsModel = modelManager.newModel( "Settings" );
			textUnitSettingsModel.setVersion( 1 );
		
			CvDocSettingsIncomingSubconverter.parseDefaultTextUnitStyleElement( defaultTextUnitStyleElem, textUnitSettingsModel, context, CvFreeNoteDef.NAMESPACE_URI );
			
			pageModel.setProperty( "textUnitSettings", textUnitSettingsModel );	
		}
		
		// The page is attached last, after its layers and properties, and pages are parsed in
		// document order, so the freenote model's page children follow the page elements.
		modelManager.addChildModel( pageModel.getModelID(), freenoteModel.getModelID() );
	}
	
	/**
	 * Parses every layer, then copies current-layer as an int. Unlike current-page, no checker is
	 * passed, so the value is not bounded by the layer count.
	 */
	void parseLayersElement( Element layersElem, IModel pageModel, CvHayabusadocConvertContext context ){
				
		// "layer" 要素の取得
		XmlUtils.NodeListEx layerElems = XmlUtils.Incoming.listChildElementsByNameEx( layersElem, CvFreeNoteDef.ELEMENT_LAYER, CvFreeNoteDef.NAMESPACE_URI );
		// CV0027 is thrown only when the lookup returns null.
		if (layerElems == null ){ // NOTE: layerは必須
			throw new CmException( "CV0027", "at least one layer element is required." );
		}
		
		// Each node goes through CmUtils.as, whereas parsePagesElement filters with instanceof.
		for( Node layerElem : layerElems ){
			// layer要素の解析
			parseLayerElement( CmUtils.as( layerElem, Element.class), pageModel, context );
		}

		// NOTE: currentLayerの退避		
		{
			// currentLayerの解析
			XmlUtils.Incoming.getAttributeAsInt( layersElem, pageModel, CvFreeNoteDef.PROPERTY_CURRENT_LAYER, CvFreeNoteDef.ATTR_CURRENT_LAYER );
		}
	}
	
	void parseLayerElement( Element layerElem, IModel pageModel, CvHayabusadocConvertContext context ){
		
		IModelManager modelManager = pageModel.getModelManager();
		
		// Every $layer model is created at version 1, whether the page used layers or layers2.
		IModel layerModel = modelManager.newModel( CvFreeNoteDef.MODEL_LAYER );
		// NOTE: $layer のモデルバージョンはここで設定する。
		layerModel.setVersion( 1 );
		
		// "layer-content"要素の取得
		XmlUtils.NodeListEx layerContentElems = XmlUtils.Incoming.listChildElementsByNameEx( layerElem, CvFreeNoteDef.ELEMENT_LAYER_CONTENT, CvFreeNoteDef.NAMESPACE_URI );
		// layer-content is optional: a layer with none still gets its attributes and is attached
		// to the page.
		if( layerContentElems != null ){
	
			for( Node layerContentElem : layerContentElems ){
				// layer-content要素の解析
				parseLayerContentElement( CmUtils.as( layerContentElem, Element.class), layerModel, context );
			}
		}
		
		// 追加子要素の取り込み(暫定)	
		XmlUtils.Incoming.getAdditionals( layerElem, layerModel );
		
		// (POOT) id(String)の変換		
		XmlUtils.Incoming.getAttributeAsString( layerElem, layerModel, CvFreeNoteDef.PROPERTY_LAYER_ID, CvFreeNoteDef.ATTR_LAYER_ID );
		
		// (POOT) layerType(String)の解析
		XmlUtils.Incoming.getAttributeAsString( layerElem, layerModel, CvFreeNoteDef.PROPERTY_LAYER_TYPE, CvFreeNoteDef.ATTR_LAYER_TYPE );
		
		// The layer is attached after its contents, so imported content models are already its
		// children.
		modelManager.addChildModel( layerModel.getModelID(), pageModel.getModelID() );
	}

	
	void parseLayerContentElement( Element layerContentElem, IModel layerModel, CvHayabusadocConvertContext context ){
		
		// "ref"属性の取得
		final String refAttr = layerContentElem.getAttribute( CvFreeNoteDef.ATTR_REF ); 
		// A ref that XmlUtils.isEmpty reports as empty stops conversion with CV0028.
		if( XmlUtils.isEmpty( refAttr ) ){ // NOTE: attribute value of ref is required
			throw new CmException( "CV0028", "ref attribute is not found in layer-content element." );
		}
		
		// The referenced part is converted by the main converter with the same context; a null
		// result adds nothing to the layer.
		IModel model = context.converter.importModels( refAttr, context );
		if( model != null ){
			layerModel.getModelManager().addChildModel( model.getModelID(), layerModel.getModelID() );
		}
	}
	
	
	
	/**
	 * Builds a linkjumps model at version 2 whose linkjumps property is a list of maps, one per
	 * jump-target in document order, and stores it on the freenote model.
	 */
	void parseJumpTargetsElement( Element jumpTargetsElem, IModel freenoteModel, CvHayabusadocConvertContext context ){

		IModelManager modelManager = freenoteModel.getModelManager();
		
		// LinkJumpsModelを準備する
		IModel linkJumpsModel= modelManager.newModel( "linkjumps" );
		linkJumpsModel.setVersion( 2 );

		List<Object>	linkJumps = new ArrayList< Object >();
		
		// jump-target要素の取得
		XmlUtils.NodeListEx jumpTargetElems = XmlUtils.Incoming.listChildElementsByNameEx( jumpTargetsElem, CvFreeNoteDef.ELEMENT_JUMP_TARGET, CvFreeNoteDef.NAMESPACE_URI );
		if( jumpTargetElems != null ){
			for( Node jumpTargetNode : jumpTargetElems ){

				// This is a direct cast, so every listed node is expected to be an Element.
				Element jumpTargetElem = (Element)jumpTargetNode;
				
				// LinkJumpModelを準備する
				HashMap<String, Object> item = new HashMap< String, Object >();
				
				final String urlAttr = jumpTargetElem.getAttribute( CvFreeNoteDef.ATTR_URL );
				// DOM getAttribute returns an empty string, not null, for a missing attribute, so
				// url is put on every item.
				if( urlAttr != null ){
					item.put( "url", urlAttr );
				}
				
				final String thumbnailAttr = jumpTargetElem.getAttribute( CvFreeNoteDef.ATTR_THUMBNAIL );
				// The thumbnail is resolved and loaded for each jump target whose getAttribute
				// result is not empty.
				if( !XmlUtils.isEmpty( thumbnailAttr ) ){
					// thumbnail(M)のインポート
					File dataPath = new File( context.directory, thumbnailAttr );
					// Uses the same containment check as page thumbnails, but the Blob is wrapped
					// in a map model rather than pagethumbnail.
					checkInsideDirectory( dataPath, new File( context.directory, "." ) );

					final Blob blob = new Blob( CmUtils.loadFileInBuffer( dataPath ), CmUtils.getMimeType( dataPath) );

					IModel thumbModel = modelManager.newModel( "map" );
					thumbModel.setProperty( "v", blob );	
					item.put( "thumbM", thumbModel );
				}
				
				// Items with no thumbnail still take a slot, so list positions follow element
				// order.
				linkJumps.add( item );
			}
		}
		
		// The property is set even when there are no jump-target children, and then holds an empty
		// list.
		linkJumpsModel.setProperty( "linkjumps", linkJumps );
		freenoteModel.setProperty( "linkjumps", linkJumpsModel );
		
	}
	
	
	/**
	 * Throws CV0023 for any referenced path that does not resolve inside baseDir.
	 */
	private static void checkInsideDirectory( File dataPath, File baseDir ) {
		try {
			String basePath = baseDir.getCanonicalPath();
			// Canonical paths resolve .. segments and symbolic links, so doc/../x is compared as
			// the parent of doc followed by x.
			String path = dataPath.getCanonicalPath();
			// The trailing separator stops sibling names from matching by prefix. With base /doc,
			// /doc2/a fails while /doc/a passes, and a path equal to the base also passes.
			String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
			if( !path.equals( basePath ) && !path.startsWith( prefix ) ){
				throw new CmException( "CV0023", "invalid file. referenced file is outside of the document directory." );
			}
		} catch( IOException e ){
			// A failure to resolve either path is reported with the same CV0023 code.
			throw new CmException( "CV0023", "invalid file. referenced file path cannot be resolved." );
		}
	}
	
	private void parseCanonicalPageListElement( Element canonicalPageListElems, IModel freenoteModel, CvHayabusadocConvertContext context ) {

		XmlUtils.NodeListEx pageElems = XmlUtils.Incoming.listChildElementsByNameEx( canonicalPageListElems, CvCollaboNoteDef.ELEMENT_CANONICAL_PAGE, CvFreeNoteDef.NAMESPACE_URI );
		if( pageElems != null ){
			
			// Collects page-id strings in document order and skips nodes that are not Elements.
			List<Object>	canonicalPageList = new ArrayList< Object >( pageElems.size() );

			for( Node pageNode : pageElems ){
				
				if( (pageNode instanceof Element) == false ){
					continue;
				}
				
				Element pageElem = (Element)pageNode;
				
				final String pageIDAttr = pageElem.getAttribute( CvCollaboNoteDef.ATTR_PAGE_ID );
				if( pageIDAttr != null ){
					canonicalPageList.add( pageIDAttr );
				}
			}
			
			// The property is set only when the lookup returned a list, which may be empty.
			freenoteModel.setProperty( "canonicalPageList", canonicalPageList );
		}
	}
	
	
	/**
	 * Imports each chat's ref as a model, copies its timestamp and nickname onto that model, and
	 * stores the list in a map model under chatdata on the freenote model.
	 */
	private void parseChatListElement( Element chatListElems, IModel freenoteModel, CvHayabusadocConvertContext context ) {

		IModelManager modelManager = freenoteModel.getModelManager();
		
		XmlUtils.NodeListEx chatElems = XmlUtils.Incoming.listChildElementsByNameEx( chatListElems, CvCollaboNoteDef.ELEMENT_CHAT, CvFreeNoteDef.NAMESPACE_URI );
		if( chatElems != null ){
			
			List<Object>	chatList = new ArrayList< Object >( chatElems.size() );

			for( Node chatNode : chatElems ){
				
				if( (chatNode instanceof Element) == false ){
					continue;
				}
				
				Element chatElem = (Element)chatNode;
				
				final String refAttr = chatElem.getAttribute( CvCollaboNoteDef.ATTR_REF );
				if( refAttr != null ){
					
					// A null import result is skipped quietly, like the check in
					// parseLayerContentElement.
					IModel chatItemModel = context.converter.importModels( refAttr, context );
					if( chatItemModel == null ){ continue; }

					final String timestampAttr = chatElem.getAttribute( CvCollaboNoteDef.ATTR_TIMESTAMP );
					if( timestampAttr != null ){
						// Timestamp and nickname go on the imported model itself, under the
						// [chat]timestamp and [chat]nickname keys.
						chatItemModel.setProperty( "[chat]timestamp", timestampAttr );
					}

					final String nicknameAttr = chatElem.getAttribute( CvCollaboNoteDef.ATTR_NICKNAME );
					if( nicknameAttr != null ){
						chatItemModel.setProperty( "[chat]nickname", nicknameAttr );
					}
					
					chatList.add( chatItemModel );
				}
			}
			
			// The list is wrapped in a map model; both that model's property and the freenote
			// property use the key chatdata.
			IModel chatModel = modelManager.newModel( "map" );
			chatModel.setProperty( "chatdata", chatList );
			freenoteModel.setProperty( "chatdata", chatModel );
		}
	}
}
