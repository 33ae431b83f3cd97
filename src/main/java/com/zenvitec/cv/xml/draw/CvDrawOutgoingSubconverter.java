/*
 * Turns a drawing model into an XML document and saves it as an external file for a directory
 * conversion context. accept claims items whose context is a directory context. convert then
 * builds the document through generateDrawElement, which picks one of three output shapes from the
 * model's version: the current layout for version 4 and up or in collaboration contexts, a
 * downgrade of version 3 to the format-2 layout, or a direct copy of older format-2 models. The
 * downgrade path numbers styles, elements and groups afresh, and it holds its counter, id maps,
 * group manager and pending-group tree in instance fields between calls. Unit elements in every
 * path hand their nested model back to the context's converter and store the returned reference as
 * a relative path.
 */
package com.zenvitec.cv.xml.draw;

import static com.zenvitec.cv.xml.XmlUtils.Outgoing.addAttribute;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.CvPartConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.XmlUtils.Outgoing.IStringConverter;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.group.DrGrGroupManager;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.id.DrUtOldIdGenerator;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvDrawOutgoingSubconverter implements ICvSubconverter {

	/**
	 * Recomputed on every generateDrawElement call; when true, a version-3 model is written in the
	 * current layout instead of being downgraded to format 2.
	 */
	private boolean m_shareMode;  // collaboration context (out-going only)

	/**
	 * Only a directory context is accepted. For it the item is filled in as an outgoing "draw"
	 * item with an "xml" extension before true is returned, so convert can rely on that context
	 * type.
	 */
	public boolean accept(CvConvertItem item)
	{
		final CvDirectoryConvertContext  dirContext =  CmUtils.as(item.context, CvDirectoryConvertContext.class);
		boolean result = false;
		if(dirContext != null)
		{
			dirContext.fillOutgoingItem(item, "draw", "xml"); 
			result = true;
		}
	    return result;
	}
	
	public void convert(CvConvertItem item)
	{
		// The cast assumes accept returned true for this item; any other context type throws
		// ClassCastException here.
		CvDirectoryConvertContext context = (CvDirectoryConvertContext)item.context;
		
		// The whole document is built in memory first and saved only at the end, so a CmException
		// from an unsupported version stops the conversion before the save step.
		Document doc = XmlUtils.newDocument(); 
		IModel partModel = item.model;  
		generateDrawElement(doc, partModel, context);
		File outFile = context.makeExternalFilePath(item.externalRef, true);
		XmlUtils.saveXMLFile(doc, outFile);
	}
	
	public String getKey() { return "$draw"; }

	/**
	 * Builds the root draw element and chooses the output layout from the "!version" property,
	 * read as 0 when absent; the root is appended to the document last, after all children are in
	 * place.
	 */
	void generateDrawElement(Document doc, IModel drawModel, CvDirectoryConvertContext context) {
		Element  drawElem = doc.createElementNS(NAMESPACE_NIC, "draw" );

		addAttribute(drawElem, drawModel, "unitId", "unit-id");

		// Must be set before the version branch below reads it: with a CvAtCollaboConvertContext,
		// version 3 keeps the current attribute set instead of being downgraded.
		m_shareMode = (context instanceof CvAtCollaboConvertContext); 
		
		int version = drawModel.getPropertyAsInt("!version", 0);
		
        // Versions 0 to 5 are handled. For example, version 6 throws CmException CV0051 with the
        // reason "invalid version. draw version is 6; expected: draw".
        if( version > 5 ){  
            // 未対応のバージョン
			String reason = String.format("invalid version. %s version is %d; expected: %s", "draw", (Integer)version, "draw");
			throw new  CmException("CV0051", reason);
        }

        // Version 3 splits by target. Collaboration contexts, and versions 4 and 5 anywhere, keep
        // the current attribute set; version 3 elsewhere is rewritten in the format-2 layout.
        if( version >= 3 ){
            if( m_shareMode || version >= 4 ){
                // サーバとのやりとりか、すでに XML4.0で保存済みの場合
            	addAttribute(drawElem, drawModel, "!version", "version");
            	addAttribute(drawElem, drawModel, "R", "revision");
            	addAttribute(drawElem, drawModel, "LV", "loaded-version");
            	addAttribute(drawElem, drawModel, "LR", "loaded-revision");
            	addAttribute(drawElem, drawModel, "MV", "modified-version");
            	addAttribute(drawElem, drawModel, "MR", "modified-revision");
            	addAttribute(drawElem, drawModel, "SC", "start-count");
            	addAttribute(drawElem, drawModel, "x", "x");
            	addAttribute(drawElem, drawModel, "y", "y");
            	addAttribute(drawElem, drawModel, "width", "width");
            	addAttribute(drawElem, drawModel, "height", "height");
            	addAttribute(drawElem, drawModel, "rotation", "rotation");
            	addAttribute(drawElem, drawModel, "contentScale", "contentScale");
    
            	// The current layout nests styles, elements and groups under the "M" model;
            	// without it the draw element carries attributes only.
            	IModel M = drawModel.getPropertyAsModel("M");
            	if(M != null)
                	generateMElement(drawElem, M, context);
            }
            else
            {
                // ver3.0 のファイルを蓄積ファイルに保存する場合 (XML2.0 として出力)
				drawElem.setAttribute("version", "2");

            	// The output was labelled version 2 above, whatever the model's own version; the
            	// format-3 "M" model is then downgraded to match that label.
            	IModel M = drawModel.getPropertyAsModel("M");
            	if(M != null)
                	generateContentsElementFromV3(drawElem, M, context);
            }
        } else {
        	// Versions below 3, including a missing version read as 0, keep their own version
        	// number and copy their format-2 "contents" model unchanged in shape.
        	addAttribute(drawElem, drawModel, "!version", "version");

        	IModel contentsModel = drawModel.getPropertyAsModel("contents");
        	if(contentsModel != null)
        		generateContentsElementFromV2(drawElem, contentsModel, context);
        	
		}
        
		doc.appendChild(drawElem);
	}

	/**
	 * Wraps the three managers in a "contents" element, emitting styles, elements and groups in
	 * that fixed order, each only when its sub-model exists.
	 */
	void generateMElement(Element parent, IModel mModel, CvDirectoryConvertContext context) {
		Element mElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "contents");

		IModel SM = mModel.getPropertyAsModel("SM");
		if(SM != null)
			generateSMElement(mElem, SM, context);
		
		IModel EM = mModel.getPropertyAsModel("EM");
		if(EM != null)
			generateEMElement(mElem, EM, context);
		
		IModel GM = mModel.getPropertyAsModel("GM");
		if(GM != null)
			generateGMElement(mElem, GM, context);
		
		parent.appendChild(mElem);
	}
	
	/**
	 * Copies the style id counter from "C!", then emits one style for each property name whose
	 * value getPropertyAsModel returns as a model; names that yield no model are skipped.
	 */
	protected void generateSMElement(Element parent, IModel smModel, CvDirectoryConvertContext context) {
		Element smElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "styles");

    	addAttribute(smElem, smModel, "C!", "id-count");

        List<String> styles = smModel.getAllPropertyNames();
        for (String modelName: styles) {
        	IModel sModel = smModel.getPropertyAsModel(modelName);
			if(sModel != null)
				generateSElement(smElem, sModel, context);
		}
        
		parent.appendChild(smElem);
	}

	/**
	 * Writes one style in the current layout. The pen type chooses which short keys follow, and
	 * the same key can feed a different attribute per pen type: "c" is cap for simple and arrow
	 * pens but ink-colors for calligraphic and fountain pens, and "r" is arrow-ratio, pen-rate or
	 * trans.
	 */
	void generateSElement(Element parent, IModel sModel, CvDirectoryConvertContext context) {
		Element sElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "style");

    	// Strings pass through unchanged; any other value is cast to a list and joined with
    	// commas, e.g. a list of 1, 0, 0 becomes "1,0,0".
    	IStringConverter stringConverter = new IStringConverter() {
			@SuppressWarnings("unchecked")
			public String convert(Object prop)
			{
	            String s;
				if(prop instanceof String)
					s = (String)prop;
				else {
		            final List<Object> list = (List<Object>) prop;
		            final  StringBuilder sb = new StringBuilder();
		            for (final Object v: list) {
		            	if (sb.length() > 0) sb.append(",");
		                sb.append(v);
		            }
		            s = sb.toString();
				}
	            return s;
			};
		};

        addAttribute(sElem, sModel, "I", "id");
        addAttribute(sElem, sModel, "T", "type");
        addAttribute(sElem, sModel, "P", "pen-type");
        addAttribute(sElem, sModel, "W", "width");
        addAttribute(sElem, sModel, "C", "color");
        addAttribute(sElem, sModel, "A", "alpha");

		// A style without "P" is treated as a simple pen. Pen types other than simple, arrow,
		// calligraphic and fountain get only the six common attributes written above.
		final int type = sModel.getPropertyAsInt("P", DrStPenType.SIMPLE.intValue());
		if (type == DrStPenType.SIMPLE.intValue() || type == DrStPenType.ARROW.intValue()) {
			// Arrow pens get the three arrow settings in addition to every simple-pen attribute
			// below.
			if (type == DrStPenType.ARROW.intValue()) {
                addAttribute(sElem, sModel, "h", "arrow-type");
                addAttribute(sElem, sModel, "p", "arrow-pos");
                addAttribute(sElem, sModel, "r", "arrow-ratio");
            }
			addAttribute(sElem, sModel, "c", "cap");
            addAttribute(sElem, sModel, "j", "join");
            addAttribute(sElem, sModel, "m", "miter-limit");
            addAttribute(sElem, sModel, "d", "dash", stringConverter);
            addAttribute(sElem, sModel, "ft", "fill-type");
            addAttribute(sElem, sModel, "fc", "fill-color", stringConverter);
            addAttribute(sElem, sModel, "fa", "fill-alpha");
		}
        else if (type == DrStPenType.CALLIGRAPHIC.intValue()) {
            addAttribute(sElem, sModel, "t", "ink-type");
            addAttribute(sElem, sModel, "c", "ink-colors", stringConverter);
            addAttribute(sElem, sModel, "a", "pen-angle");
            addAttribute(sElem, sModel, "r", "pen-rate");
        }
        else if (type == DrStPenType.FOUNTAIN.intValue()) {
            addAttribute(sElem, sModel, "t", "ink-type");
            addAttribute(sElem, sModel, "c", "ink-colors", stringConverter);
            addAttribute(sElem, sModel, "r", "trans");
            addAttribute(sElem, sModel, "b0", "b0");
            addAttribute(sElem, sModel, "b1", "b1");
            addAttribute(sElem, sModel, "b2", "b2");
            addAttribute(sElem, sModel, "b3", "b3");
            addAttribute(sElem, sModel, "b4", "b4");
            addAttribute(sElem, sModel, "b5", "b5");
            addAttribute(sElem, sModel, "e0", "e0");
            addAttribute(sElem, sModel, "e1", "e1");
            addAttribute(sElem, sModel, "e2", "e2");
            addAttribute(sElem, sModel, "e3", "e3");
            addAttribute(sElem, sModel, "e4", "e4");
            addAttribute(sElem, sModel, "e5", "e5");
            addAttribute(sElem, sModel, "t0", "t0");
            addAttribute(sElem, sModel, "t1", "t1");
            addAttribute(sElem, sModel, "t2", "t2");
            addAttribute(sElem, sModel, "t3", "t3");
            addAttribute(sElem, sModel, "t4", "t4");
            addAttribute(sElem, sModel, "t5", "t5");
		}

		parent.appendChild(sElem);
	}
		
	/**
	 * The element id counter comes from "C" here, unlike "C!" used by the style and group
	 * managers; elements are written in the model's sibling order.
	 */
	void generateEMElement(Element parent, IModel emModel, CvDirectoryConvertContext context) {
		Element emElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "elements");

    	addAttribute(emElem, emModel, "C", "id-count");

		for (IModel model = emModel.getFirstChild(); model != null; model = model.getNextSibling())
		{
			generateEElement(emElem, model, context);
		}
        
		parent.appendChild(emElem);
	}

	/**
	 * Writes one element in the current layout: common flags first, then per-type attributes
	 * chosen from "T", read as NONE when absent. Stroke, shape, unit and arrow types get extra
	 * content; any other type gets the common attributes only.
	 */
	protected void generateEElement(Element parent, IModel eModel, CvDirectoryConvertContext context) {
		Document doc = parent.getOwnerDocument();
		Element eElem = doc.createElementNS(NAMESPACE_NIC, "element");

		// Only a Boolean true becomes "1"; false and any non-Boolean value give "0".
		IStringConverter convertBoolToString = new IStringConverter() {
			public String convert(Object prop)
			{
				return prop instanceof Boolean ? ((Boolean)prop).booleanValue() ? "1" : "0" : "0";
			}
		};
		
        addAttribute(eElem, eModel, "I", "id");
        addAttribute(eElem, eModel, "T", "type");
		addAttribute(eElem, eModel, "B", "base-type");
        addAttribute(eElem, eModel, "A", "angle");
        addAttribute(eElem, eModel, "C", "contentscale");
        addAttribute(eElem, eModel, "S?", "is-select", convertBoolToString);
        addAttribute(eElem, eModel, "M?", "is-move", convertBoolToString);
        addAttribute(eElem, eModel, "R?", "is-resize", convertBoolToString);
        addAttribute(eElem, eModel, "V?", "is-reverse", convertBoolToString);
        addAttribute(eElem, eModel, "O?", "is-rotate", convertBoolToString);
        addAttribute(eElem, eModel, "E?", "is-erase", convertBoolToString);
        addAttribute(eElem, eModel, "PE", "pre-edit", convertBoolToString);
        addAttribute(eElem, eModel, "PR", "pre-angle");
        addAttribute(eElem, eModel, "PS", "pre-contentscale");
        
        // Creator, creation time and collaboration room are left out when converting a part
        // context.
        if (! (context instanceof CvPartConvertContext)) {
	        addAttribute(eElem, eModel, "uIC", "creator");
	        addAttribute(eElem, eModel, "uIT", "creation-time");
	        addAttribute(eElem, eModel, "uIR", "collaboration-room");
        }
  
        
        
        final int type = eModel.getPropertyAsInt("T", DrElementType.NONE.intValue());
		if (type == DrElementType.STROKE.intValue()) {
			addAttribute(eElem, eModel, "t", "stroke-type");
			
            // The style is referenced by the nested style model's "I" id rather than copied into
            // the element.
            IModel p = eModel.getPropertyAsModel("p");
            if(p != null)
            	eElem.setAttribute("style-id", p.getPropertyAsString("I"));

            addAttribute(eElem, eModel, "s", "start-index");
            addAttribute(eElem, eModel, "e", "end-index");
            addAttribute(eElem, eModel, "b", "base-id");
            addAttribute(eElem, eModel, "P", "points");

            addAttribute(eElem, eModel, "TA", "ta");
            addAttribute(eElem, eModel, "TB", "tb");
            addAttribute(eElem, eModel, "TC", "tc");
            addAttribute(eElem, eModel, "TD", "td");
            addAttribute(eElem, eModel, "TX", "tx");
            addAttribute(eElem, eModel, "TY", "ty");

            addAttribute(eElem, eModel, "PA", "pa");
            addAttribute(eElem, eModel, "PB", "pb");
            addAttribute(eElem, eModel, "PC", "pc");
            addAttribute(eElem, eModel, "PD", "pd");
            addAttribute(eElem, eModel, "PX", "px");
            addAttribute(eElem, eModel, "PY", "py");

            addAttribute(eElem, eModel, "d", "reducer-delta");
            addAttribute(eElem, eModel, "z", "zoom");

            // Blob bytes are hex-encoded, so two bytes give four hex digits. An empty blob still
            // yields an empty attribute and a missing blob yields none, which keeps the two cases
            // apart for readers.
            Blob segmentDataBlob = eModel.getPropertyAsBlob("g");
            if(segmentDataBlob != null)
            {
            	if(segmentDataBlob.getData().length > 0)
            	{
            		String segmentDataCodeText = HashGenerator.encodeHexString(segmentDataBlob.getData());
            		eElem.setAttribute("segment-data", segmentDataCodeText);
            	}
            	else
            		eElem.setAttribute("segment-data", "");
            }
            
            // Pen attribute bytes follow the same present, empty or absent rule as segment-data.
            Blob penAttrDataBlob = eModel.getPropertyAsBlob("q");
            if(penAttrDataBlob != null)
            {
            	if(penAttrDataBlob.getData().length > 0)
            	{
            		String penattrDataCodeText = HashGenerator.encodeHexString(penAttrDataBlob.getData());
            		eElem.setAttribute("penattr-data", penattrDataCodeText);
            	}
            	else
            		eElem.setAttribute("penattr-data", "");
            }
           
            addAttribute(eElem, eModel, "sc", "sc");
            addAttribute(eElem, eModel, "wc", "wc");

		} else if (type == DrElementType.SHAPE.intValue()) {
		
			// Shapes carry their box, transformed size and previous box, then rounding radii, all
			// copied under lower-case names.
			addAttribute(eElem, eModel, "X", "x");
            addAttribute(eElem, eModel, "Y", "y");
            addAttribute(eElem, eModel, "W", "w");
            addAttribute(eElem, eModel, "H", "h");
            
            addAttribute(eElem, eModel, "TX", "tx");
            addAttribute(eElem, eModel, "TY", "ty");
            addAttribute(eElem, eModel, "SW", "sw");
            addAttribute(eElem, eModel, "SH", "sh");

            addAttribute(eElem, eModel, "PX", "px");
            addAttribute(eElem, eModel, "PY", "py");
            addAttribute(eElem, eModel, "PW", "pw");
            addAttribute(eElem, eModel, "PH", "ph");

            addAttribute(eElem, eModel, "RX?", "rx");
            addAttribute(eElem, eModel, "RY?", "ry");
            addAttribute(eElem, eModel, "PRX?", "prx");
            addAttribute(eElem, eModel, "PRY?", "pry");
            addAttribute(eElem, eModel, "t", "shape-type");
            
            IModel p = eModel.getPropertyAsModel("p");
            if(p != null)
            	eElem.setAttribute("style-id", p.getPropertyAsString("I"));
            
            // Every property not written explicitly is copied generically as a shapeProp-
            // attribute with a matching shapePropType- tag. The exclusion list must therefore name
            // every key already handled above, or that key would be written twice.
            List<String> keys = eModel.getAllPropertyNames();
            for(String key : keys)
            {
            	// Keys starting with "!" are skipped, as are the common keys, the shape keys
            	// above, and BX, BY, BW and BH.
            	if (key.startsWith("!") ||
            			key.equals("I") ||
            			key.equals("T") ||
            			key.equals("B") ||
            			key.equals("A") ||
            			key.equals("C") ||
            			key.equals("S?") ||
            			key.equals("M?") ||
            			key.equals("R?") ||
            			key.equals("V?") ||
            			key.equals("O?") ||
            			key.equals("E?") ||
            			key.equals("PE") || 
            			key.equals("PR") ||
            			key.equals("PS") ||
            			key.equals("uIC") ||
            			key.equals("uIT") ||
            			key.equals("uIR") ||
            			key.equals("X") ||
            			key.equals("Y") ||
            			key.equals("W") ||
            			key.equals("H") ||
            			key.equals("TX") ||
            			key.equals("TY") ||
            			key.equals("SW") ||
            			key.equals("SH") ||
            			key.equals("PX") ||
            			key.equals("PY") ||
            			key.equals("PW") ||
            			key.equals("PH") ||
            			key.equals("RX?") ||
            			key.equals("RY?") ||
            			key.equals("PRX?") ||
            			key.equals("PRY?") ||
            			key.equals("t") || // type 
            			key.equals("p") || // style
            			// 訳わからんやつ hack xml に入れるな
            			key.equals("BX") ||
            			key.equals("BY") ||
            			key.equals("BW") ||
            			key.equals("BH")
            			)
            	{
            		continue;
            	}

            	Object prop =  eModel.getPropertyAsObject(key);
            	
            	if(prop != null)
            	{
	            	// The value is written even when no type tag is found below, as for an empty
	            	// list or an object of an unrecognised class.
	            	eElem.setAttribute("shapeProp-" + key, propertyToString(prop));
	            	
	            	// Tags are s for String, b for Boolean, n for Number and pa for PointArray. A
	            	// non-empty list is tagged from its first item: sa for strings, and na for
	            	// both Booleans and numbers. An empty list, or a list of other items, gets no
	            	// tag.
	            	String type2 = null;
	            	if(prop instanceof String)
	            	{
	            		type2 = "s";
	            	}
	            	else if(prop instanceof Boolean)
	            	{
	            		type2 = "b";
	            	}
	            	else if(prop instanceof Number)
	            	{
	            		type2 = "n";
	            	}
	            	else if(prop instanceof List)
	            	{
	            		List<?> array = (List<?>)prop;
	            		
	            		if(array.size() > 0)
	            		{
	            			Object val1 = array.get(0);
	            			
	            			if(val1 instanceof String)
	            				type2 = "sa";
	            			else if(val1 instanceof Boolean)
	            				type2 = "na";
	            			else if(val1 instanceof Number)
	            				type2 = "na" ;          		
	            		}
	            	}
	            	else if(prop instanceof PointArray)
	            	{
	            		type2 = "pa";
	            	}
	            	            	
	            	if(type2 != null)
	            		eElem.setAttribute("shapePropType-" + key, type2);
            	}                 	            		
            }
            
            // A shape's child models are its segments, written after all attributes in sibling
            // order.
            for (IModel model2 = eModel.getFirstChild(); model2 != null; model2 = model2.getNextSibling())
			{
				generateSegmentElement(eElem, model2, context);
			}

		} else if (type == DrElementType.UNIT.intValue()) {
			
            // Units carry the same box, size and radius attributes as shapes, but no generic
            // property copy.
            addAttribute(eElem, eModel, "X", "x");
            addAttribute(eElem, eModel, "Y", "y");
            addAttribute(eElem, eModel, "W", "w");
            addAttribute(eElem, eModel, "H", "h");
            
            addAttribute(eElem, eModel, "TX", "tx");
            addAttribute(eElem, eModel, "TY", "ty");
            addAttribute(eElem, eModel, "SW", "sw");
            addAttribute(eElem, eModel, "SH", "sh");

            addAttribute(eElem, eModel, "PX", "px");
            addAttribute(eElem, eModel, "PY", "py");
            addAttribute(eElem, eModel, "PW", "pw");
            addAttribute(eElem, eModel, "PH", "ph");

            addAttribute(eElem, eModel, "RX?", "rx");
            addAttribute(eElem, eModel, "RY?", "ry");
            addAttribute(eElem, eModel, "PRX?", "prx");
            addAttribute(eElem, eModel, "PRY?", "pry");
            
            // The nested unit model is exported through the context's converter, and the reference
            // it returns is turned into a relative path stored in "ref". When no relative path
            // comes back, the attribute is omitted.
            IModel childUnitModel = eModel.getPropertyAsModel("u");
            if (childUnitModel != null) {
            	Object contentRef  = context.converter.exportModels(childUnitModel, context);
            	String contentFileName =  context.makeExternalFilePathRelative(contentRef);
            	if (contentFileName != null)
            	{
                    eElem.setAttribute("ref", contentFileName);
            	}
            }
            
		} else if (type == DrElementType.ARROW.intValue()) {
			
            // Arrows carry points and two sets of transform terms like strokes, plus the arrow
            // type and style reference.
            addAttribute(eElem, eModel, "P", "points");

            addAttribute(eElem, eModel, "TA", "ta");
            addAttribute(eElem, eModel, "TB", "tb");
            addAttribute(eElem, eModel, "TC", "tc");
            addAttribute(eElem, eModel, "TD", "td");
            addAttribute(eElem, eModel, "TX", "tx");
            addAttribute(eElem, eModel, "TY", "ty");

            addAttribute(eElem, eModel, "PA", "pa");
            addAttribute(eElem, eModel, "PB", "pb");
            addAttribute(eElem, eModel, "PC", "pc");
            addAttribute(eElem, eModel, "PD", "pd");
            addAttribute(eElem, eModel, "PX", "px");
            addAttribute(eElem, eModel, "PY", "py");
            addAttribute(eElem, eModel, "a", "arrow-type");

            IModel p = eModel.getPropertyAsModel("p");
            if(p != null)
            	eElem.setAttribute("style-id", p.getPropertyAsString("I"));
            
            // Path info is cast straight to a list and joined with commas.
            addAttribute(eElem, eModel, "i", "path-info", new IStringConverter() {
				@SuppressWarnings("unchecked")
				public String convert(Object prop) {
	                final List<Object> list = (List<Object>) prop;
	                final  StringBuilder sb = new StringBuilder();
	                for (final Object v: list) {
	                	if (sb.length() > 0) sb.append(",");
	                    sb.append(v);
	                }
	                return sb.toString();
				}
			});
            addAttribute(eElem, eModel, "e", "extra-enabled");

            // Same generic copy as for shapes, with an exclusion list covering the arrow's own
            // explicit keys: P, TA to TY, PA to PY, a, p, i and e.
            List<String> keys = eModel.getAllPropertyNames();
            for(String key : keys)
            {
            	// Keys are tested for a leading '!' by their first character here.
            	if ((key.charAt(0) == '!') ||
            			key.equals("I") ||
            			key.equals("T") ||
            			key.equals("B") ||
            			key.equals("A") ||
            			key.equals("C") ||
            			key.equals("S?") ||
            			key.equals("M?") ||
            			key.equals("R?") ||
            			key.equals("V?") ||
            			key.equals("O?") ||
            			key.equals("E?") ||
            			key.equals("PE") || 
            			key.equals("PR") ||
            			key.equals("PS") ||
            			key.equals("uIC") ||
            			key.equals("uIT") ||
            			key.equals("uIR") ||
            			key.equals("P") ||
            			key.equals("TA") ||
            			key.equals("TB") ||
            			key.equals("TC") ||
            			key.equals("TD") ||
            			key.equals("TX") ||
            			key.equals("TY") ||
            			
            			key.equals("PA") ||
            			key.equals("PB") ||
            			key.equals("PC") ||
            			key.equals("PD") ||
            			key.equals("PX") ||
            			key.equals("PY") ||
            			key.equals("a") ||
            			key.equals("p") ||
            			key.equals("i") ||
            			key.equals("e") ||
            			// 訳わからんやつ hack xml に入れるな
            			key.equals("BX") ||
            			key.equals("BY") ||
            			key.equals("BW") ||
            			key.equals("BH"))
            	{
            		continue;
            	} 
            	
            	Object prop =  eModel.getPropertyAsObject(key);
            	
            	if(prop != null)
            	{
	            	eElem.setAttribute("shapeProp-" + key, propertyToString(prop));
	            	
	            	String type2 = null;
	            	if(prop instanceof String)
	            	{
	            		type2 = "s";
	            	}
	            	else if(prop instanceof Boolean)
	            	{
	            		type2 = "b";
	            	}
	            	else if(prop instanceof Number)
	            	{
	            		type2 = "n";
	            	}
	            	else if(prop instanceof List)
	            	{
	            		List<?> array = (List<?>)prop;
	            		
	            		if(array.size() > 0)
	            		{
	            			Object val1 = array.get(0);
	            			
	            			if(val1 instanceof String)
	            				type2 = "sa";
	            			else if(val1 instanceof Boolean)
	            				type2 = "na";
	            			else if(val1 instanceof Number)
	            				type2 = "na" ;          		
	            		}
	            	}
	            	else if(prop instanceof PointArray)
	            	{
	            		type2 = "pa";
	            	}
	            	
	            	if(type2 != null)
	            	eElem.setAttribute("shapePropType-" + key, type2);
            	}
            }
		} 

		parent.appendChild(eElem);
	}
	
	/**
	 * One shape segment: its type, points and the visible and boundable flags, copied as they are.
	 */
	protected void generateSegmentElement(Element parent, IModel segModel, CvDirectoryConvertContext context) {
		Element segElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "shape-segment");

        addAttribute(segElem, segModel, "T", "type");
        addAttribute(segElem, segModel, "P", "points");
        addAttribute(segElem, segModel, "V", "is-visible");
        addAttribute(segElem, segModel, "B", "is-boundable");
		
		parent.appendChild(segElem);
	}
	
	/**
	 * Each group is a model property whose name serves as the group id; "C!" supplies the id
	 * counter.
	 */
	protected void generateGMElement(Element parent, IModel gmModel, CvDirectoryConvertContext context) {
		Element gmElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "groups");

    	addAttribute(gmElem, gmModel, "C!", "id-count");

        List<String> groups = gmModel.getAllPropertyNames();
        for (String modelName: groups)
        {
        	IModel gModel = gmModel.getPropertyAsModel(modelName);
			if(gModel != null)
				generateGElement(gmElem, gModel, modelName, context);
		}
        
        parent.appendChild(gmElem);
	}

	/**
	 * Lists as group-element children only the property names whose integer value is 0. Properties
	 * with any other value, or read as the default -1, are left out.
	 */
	void generateGElement(Element parent, IModel gModel, String id, CvDirectoryConvertContext context) {
		Document doc = parent.getOwnerDocument(); 
		Element gElem = doc.createElementNS(NAMESPACE_NIC, "group"); 
		gElem.setAttribute("id", id);

		List <String> array = gModel.getAllPropertyNames();
        for (String elemId: array)
        {
        	final int value = gModel.getPropertyAsInt(elemId, -1);
    		if (value == 0) {
    			Element elem = doc.createElementNS(NAMESPACE_NIC, "group-element");
        		elem.setAttribute("id", elemId);

        		gElem.appendChild(elem);
    		}
        } 
        
        parent.appendChild(gElem);
	}
	
	/**
	 * Downgrades format-3 contents to the format-2 layout. All per-run state is reset first and
	 * cleared at the end, so one run must finish before another starts on the same instance.
	 */
	void generateContentsElementFromV3(Element parent, IModel mModel, CvDirectoryConvertContext context) {
		
		Element contentsElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "contents");

	
		// old id 生成時のためのカウントおよびマップ
		m_idCount = 0;
		m_styleIdMap = new HashMap<String,String>();
		m_elemIdMap = new HashMap<String,String>();

		// グループ関連初期化
		m_groupManager = null;
		
		
		// Styles go first so that m_styleIdMap holds every style's old id before strokes look them
		// up.
		IModel smModel = mModel.getPropertyAsModel("SM");
		if(smModel != null)
			generateStylesElementFromV3(contentsElem, smModel, context);
		
		// グループ関連準備
		IModel gmModel = mModel.getPropertyAsModel("GM");
		// The group manager must exist before elements are processed, because
		// generateElemsElementFromV3 uses it to decide grouping.
		if(gmModel != null) {
			m_groupManager = new DrGrGroupManager(gmModel);
		}
        
		IModel emModel = mModel.getPropertyAsModel("EM");
		if(emModel != null)
			generateElemsElementFromV3(contentsElem, emModel, context);
		
		
		// "c" is the number of old ids handed out to styles, elements and groups together; e.g.
		// two styles and three ungrouped elements give c = 5.
		contentsElem.setAttribute("c", String.valueOf(m_idCount)); // count
		
		parent.appendChild(contentsElem);
		
		m_idCount = 0;

		m_styleIdMap.clear();
		m_styleIdMap = null;

		m_elemIdMap.clear(); 
		m_elemIdMap = null;
		
		// グループ関連 終了
		m_groupManager = null;
	}
	
	/**
	 * No id counter attribute is copied; old ids are numbered in the order styles are visited.
	 */
	protected void generateStylesElementFromV3(Element parent, IModel smModel, CvDirectoryConvertContext context) {
		
		Element stylesElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "styles");


        List<String> styles = smModel.getAllPropertyNames();
        for (String modelName: styles) {
        	IModel sModel = smModel.getPropertyAsModel(modelName);
			if(sModel != null)
				generateStyleElementFromV3(stylesElem, sModel, context);
		}
        
		parent.appendChild(stylesElem);
	}

	void generateStyleElementFromV3(Element parent, IModel sModel, CvDirectoryConvertContext context) {
		
		Element styleElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "style");

    	// Unlike the current-layout converter this one has no String case: the value is cast to a
    	// list and joined with commas.
    	IStringConverter stringConverter = new IStringConverter() {
			@SuppressWarnings("unchecked")
			public String convert(Object prop)
			{
	            String s;

				final List<Object> list = (List<Object>) prop;
	            final  StringBuilder sb = new StringBuilder();
	            for (final Object v: list) {
	            	if (sb.length() > 0) sb.append(",");
	                sb.append(v);
	            }
	            s = sb.toString();
	            return s;
			};
		};
		
		
		// id 変換・設定
		String newId = sModel.getPropertyAsString("I");
		// The counter is raised before encoding, so the first id handed out encodes 1. The
		// new-to-old pair is kept so that strokes can reference the style by its old id.
		m_idCount++;
		String oldId = DrUtOldIdGenerator.Encode(m_idCount);
		m_styleIdMap.put(newId,  oldId);
		styleElem.setAttribute("id", oldId);

		// type 変換・設定
		int newType = sModel.getPropertyAsInt("T", DrStStyleType.PEN.intValue());
        // toOldStyleType yields PEN (1) for every input.
        int oldType = toOldStyleType(newType);

		styleElem.setAttribute("type", String.valueOf(oldType));

		// pen-type 変換・設定
        int newPenType = sModel.getPropertyAsInt("P", DrStPenType.SIMPLE.intValue());
        // Calligraphic pens become -1 and every other pen type, arrow included, becomes 0.
        int oldPenType = toOldPenType(newPenType);
		styleElem.setAttribute("pen-type", String.valueOf(oldPenType));
		
		
        // 共通項目
		addAttribute(styleElem, sModel, "W", "width");
		addAttribute(styleElem, sModel, "C", "color");
		addAttribute(styleElem, sModel, "A", "alpha");
		
		addAttribute(styleElem, sModel, "d", "dash", stringConverter);
		
		// 筆タイプ共通（筆なら常にあるとして、そのまま出力） 
		addAttribute(styleElem, sModel, "a", "pen-angle");
		addAttribute(styleElem, sModel, "r", "pen-rate");

		addAttribute(styleElem, sModel, "t", "ink-type");
		// ink-colors is written only for pen types other than simple and arrow.
		if (newPenType != DrStPenType.SIMPLE.intValue() && newPenType != DrStPenType.ARROW.intValue())
			addAttribute(styleElem, sModel, "c", "ink-colors", stringConverter);

		parent.appendChild(styleElem);
	}
		
	/**
	 * Elements are visited in sibling order; grouping is decided per element by the overload
	 * below.
	 */
	void generateElemsElementFromV3(Element parent, IModel emModel, CvDirectoryConvertContext context) {
		Element elemsElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "elements");

		for (IModel model = emModel.getFirstChild(); model != null; model = model.getNextSibling())
		{
			generateElemsElementFromV3(model, elemsElem, context);
		}
        
		parent.appendChild(elemsElem);
	}

	/**
	 * Handles one element. Elements outside all groups are written at once. Grouped ones are
	 * collected into a pending tree rooted at m_groupElem until every member of the chosen group
	 * has arrived, and the tree is then written as nested group elements.
	 */
	protected void generateElemsElementFromV3(IModel eModel, Element elemsElem, CvDirectoryConvertContext context) {
		// 属するグループ数が 0 か、有る場合はその中で members の中に含まれない場合は、そのまま出力する
		String idstr = eModel.getPropertyAsString("I");
		DrUtId id = DrUtIdGenerator.idFromString(idstr);
		if (m_groupManager == null || !m_groupManager.checkMember(id)) {
			generateElemElementFromV3(elemsElem, eModel, context);
		}
		else {
			// With no pending group, one group containing this element is chosen: the loop keeps
			// the count and member set of the last group the set yields, and a fresh node map is
			// started.
			if (m_groupMembers == null) {
				HashSet<DrUtId> groups = m_groupManager.getGroupsContainingMember(id, true, false);
				for (DrUtId groupId_: groups) {
					m_groupCount = m_groupManager.getMemberCountOfGroup(groupId_);
					m_groupMembers = m_groupManager.getMembersOfGroup(groupId_);
				}
				m_groupMap = new HashMap<DrUtId,DrCvElem>();
			}
			
			// Each arriving member lowers the count. For example, a group of three members is
			// written when its third member arrives, provided no non-member came in between.
			if (m_groupMembers.contains(id)) {
				m_groupCount--;
				constructGroup(id, m_groupElem, eModel);
				if (m_groupCount == 0) {
					generateGroupElementFromV3(elemsElem, m_groupElem, context);

					m_groupMap.clear();
					m_groupMap = null;
					m_groupElem = null;
					m_groupMembers = null;
					m_groupCount = 0;
				}
			}
			else {
				// フラグ準備直後にメンバではないならば、既にグループ参照の中にある
				
				// 既に有るグループを出力する
				generateGroupElementFromV3(elemsElem, m_groupElem, context);

				// Whatever remains pending is dropped here after being written above, even if
				// members are still missing. Processing the same element again then starts a new
				// pending group for it or writes it directly.
				m_groupMap.clear();
				m_groupMap = null;
				m_groupElem = null;
				m_groupMembers = null;
				m_groupCount = 0;

				// 同じやり直し
				generateElemsElementFromV3(eModel, elemsElem, context);
			}
		}
	}
	
	/**
	 * Type 0 nodes are plain elements written through generateElemElementFromV3. Type 2 nodes
	 * become an element of format-2 type GROUP (2) holding their children in insertion order. Any
	 * other type yields an empty element without an id.
	 */
	void generateGroupElementFromV3(Element parent, DrCvElem cvElement, CvDirectoryConvertContext context) {
		// DrCvElem.type: 0 = 要素, 2 = グループ
		if (cvElement.type == 0) {
			generateElemElementFromV3(parent, cvElement.model, context);
		}
		else {
			Element groupElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "element"); 
			
    		// id 変換・設定
			if (cvElement.type == 2) {

				// The group takes its old id before its children are written, so ids follow
				// document order; group ids are not recorded in either id map.
				m_idCount++;
				String oldId = DrUtOldIdGenerator.Encode(m_idCount);
				groupElem.setAttribute("id", oldId);

	    		// type 変換・設定
				groupElem.setAttribute("type", String.valueOf(DrElementTypeVer2.GROUP));
				
				for (DrCvElem cvElem: cvElement.children) {
					generateGroupElementFromV3(groupElem, cvElem, context);
				}
			}

			parent.appendChild(groupElem);
		}
	}

	/**
	 * Writes one element in the format-2 layout. Element types other than STROKE, UNIT and NONE
	 * map to 0 and get only id, type, x and y.
	 */
	void generateElemElementFromV3(Element parent, IModel eModel, CvDirectoryConvertContext context) {
		Document doc = parent.getOwnerDocument();
		Element elemElem = doc.createElementNS(NAMESPACE_NIC, "element");


		// id 変換・設定
		String newId = eModel.getPropertyAsString("I");
		m_idCount++;
		String oldId = DrUtOldIdGenerator.Encode(m_idCount);
		m_elemIdMap.put(newId, oldId);
		elemElem.setAttribute("id", oldId);

		
		// type 変換・設定
        int newType = eModel.getPropertyAsInt("T", DrElementType.UNKNOWN.intValue());
        int oldType = toOldElementType(newType);
		elemElem.setAttribute("type", String.valueOf(oldType));

        // Format-2 positions come from the BX and BY properties, which the current layout leaves
        // out.
        addAttribute(elemElem, eModel, "BX", "x");
        addAttribute(elemElem, eModel, "BY", "y");
        
		if (oldType == DrElementTypeVer2.STROKE) {

			
			// stroke-type
			int newStrokeType = eModel.getPropertyAsInt("t", DrStrokeType.NONE.intValue());
	        // Calligraphic maps to -1 and reduced to -2; any other stroke type becomes 0.
	        int oldStrokeType = toOldStrokeType(newStrokeType);
			
			elemElem.setAttribute("stroke-type", String.valueOf(oldStrokeType));
            
			// points
            addAttribute(elemElem, eModel, "P", "points");
            
            // The style id is looked up in m_styleIdMap; a style that was not written earlier
            // leaves no style-id attribute.
            IModel p = eModel.getPropertyAsModel("p");
            if (p != null) { 
   				String newStyleId = p.getPropertyAsString("I");
   				String oldStyleId = m_styleIdMap.get(newStyleId);
				if (oldStyleId != null)
					elemElem.setAttribute("style-id", oldStyleId);
            }

            // segment data blob
            Blob segmentDataBlob = eModel.getPropertyAsBlob("g");
            // segment-data follows the same present, empty or absent rule as in the current
            // layout.
            if (segmentDataBlob != null) {
            	if (segmentDataBlob.getData().length > 0) {
            		String segmentDataCodeText = HashGenerator.encodeHexString(segmentDataBlob.getData());
            		elemElem.setAttribute("segment-data", segmentDataCodeText);
            	}
            	else
            		elemElem.setAttribute("segment-data", "");
            }

            addAttribute(elemElem, eModel, "d", "reducer-delta");
            addAttribute(elemElem, eModel, "z", "zoom");
            
            // For calligraphic strokes a non-zero "A" is written negated, e.g. 0.5 is written as
            // -0.5; zero writes nothing.
            if (oldStrokeType == DrStrokeTypeVer2.CALLIGRAPHIC) {
            	double  angleValue = eModel.getPropertyAsDouble("A", 0.0);
    			if (angleValue != 0.0)
    			{
    				elemElem.setAttribute("internal-angle", CmUtils.toString(-angleValue)); // 符号を反転して出力
    			}
            }
        } else if (oldType == DrElementTypeVer2.UNIT) {

            // Width and height are written only for part contexts.
            if (context instanceof CvPartConvertContext) {
                addAttribute(elemElem, eModel, "W", "w");
                addAttribute(elemElem, eModel, "H", "h");
            }
        	
            addAttribute(elemElem, eModel, "A", "angle");
            
            // The nested unit is exported and referenced by relative path, as in the current
            // layout.
            IModel childUnitModel = eModel.getPropertyAsModel("u");
            if (childUnitModel != null) {
            	Object contentRef  = context.converter.exportModels(childUnitModel, context);
            	String contentFileName =  context.makeExternalFilePathRelative(contentRef);
            	if (contentFileName != null) {
            		elemElem.setAttribute("ref", contentFileName);
                }
            }
        }
        
		parent.appendChild(elemElem);
	}

	/**
	 * Inserts one element into the pending tree. It walks the element's group chain from outermost
	 * to innermost, reusing nodes already in m_groupMap and creating missing ones, then adds a
	 * type-0 leaf under the innermost group. The first node created while m_groupElem is null
	 * becomes the root; later new nodes are attached under the previous node in the chain.
	 */
	void constructGroup(DrUtId id, DrCvElem rootDrCvElem, IModel eModel) {
		List<DrUtId> groupHier = getIncludingGroupHier(id);
		DrCvElem parentDrCvElem = rootDrCvElem;
		for (DrUtId groupId: groupHier) {
			DrCvElem  drCvElem = m_groupMap.get(groupId);
			if (drCvElem == null) {
				drCvElem = new DrCvElem();
				
				if (m_groupElem == null) {
					m_groupElem = drCvElem;
				}
				else {
					parentDrCvElem.children.add(drCvElem);
				}
				drCvElem.id = groupId;
				drCvElem.type = 2; // グループ
				m_groupMap.put(groupId, drCvElem);
			}
			parentDrCvElem = drCvElem;
		}

		DrCvElem drCvElem = new DrCvElem();
		drCvElem.id = id;
		drCvElem.type = 0; // 要素
		drCvElem.model = eModel;
		parentDrCvElem.children.add(drCvElem);
	}
	
	/**
	 * Builds the chain by taking the smallest group holding the element, then repeatedly the
	 * smallest group holding that group, inserting each at the front. For example, an element in
	 * G1 with G1 inside G2 gives [G2, G1].
	 */
	List<DrUtId> getIncludingGroupHier(DrUtId elementId) {
		ArrayList<DrUtId> result = new ArrayList<DrUtId>();
		
		DrUtId groupId = getMinimumGroupContainingMember(elementId);
		while (groupId != null) {
			result.add(0, groupId);
			groupId = getMinimumGroupContainingGroup(groupId);
		}
		
		return result;
	}
	
	/**
	 * Chooses the group with the fewest members. On a tie the first one in the set's iteration
	 * order wins, because the test is strict; a null or empty set yields null.
	 */
	DrUtId getMinimumGroupContainingMember(DrUtId id) {
		HashSet<DrUtId> groups = m_groupManager.getGroupsContainingMember(id, false, false);
		if (groups == null)
			return null;
		
		// メンバ数が最小のグループを返す
		int  minCount = Integer.MAX_VALUE;
		DrUtId minGroupId = null;
		
		for (DrUtId testId: groups) {
			int count = m_groupManager.getMemberCountOfGroup(testId);
			if (count < minCount) {
				minCount = count;
				minGroupId = testId;
			}
		}
		
		return minGroupId;
	}

	/**
	 * Same minimum search over the groups that include the given group; a null result ends the
	 * chain in getIncludingGroupHier.
	 */
	DrUtId getMinimumGroupContainingGroup(DrUtId id) {
		HashSet<DrUtId> groups = m_groupManager.getGroupsIncludingGroup(id);
		if (groups == null)
			return null;
		
		int  minCount = Integer.MAX_VALUE;
		DrUtId minGroupId = null;
		for (DrUtId testId: groups) {
			int count = m_groupManager.getMemberCountOfGroup(testId);
			if (count < minCount) {
				minCount = count;
				minGroupId = testId;
			}
		}
		
		return minGroupId;
	}


	/**
	 * Copies format-2 contents as they are: the counter "c", styles from "S", elements from "E",
	 * and an additionals element when CvConverterUtils loads such properties from the model.
	 */
	void generateContentsElementFromV2(Element parent, IModel contentsModel, CvDirectoryConvertContext context) {
		Document doc = parent.getOwnerDocument();
		Element contentsElem = doc.createElementNS(NAMESPACE_NIC, "contents");
    	addAttribute(contentsElem, contentsModel, "c", "c");

		IModel stylesModel = contentsModel.getPropertyAsModel("S");
		if(stylesModel != null)
			generateStylesElementFromV2(contentsElem, stylesModel, context);
		
		IModel elemsModel = contentsModel.getPropertyAsModel("E");
		if(elemsModel != null)
			generateElemsElementFromV2(contentsElem, elemsModel, context);

        final Map<String, String> additionalsDic = CvConverterUtils.loadAdditionalsPropertyFromModel(contentsModel);
        if(additionalsDic != null)
            contentsElem.appendChild(CvConverterUtils.generateAdditionalsElement(doc, additionalsDic));

		parent.appendChild(contentsElem);
	}
	
	/**
	 * One style element is written for each property of the styles model that is itself a model.
	 */
	protected void generateStylesElementFromV2(Element parent, IModel stylesModel, CvDirectoryConvertContext context) {
		Element stylesElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "styles");

        List<String> styles = stylesModel.getAllPropertyNames();
        for (String propname: styles) {
        	IModel styleModel = stylesModel.getPropertyAsModel(propname);
			if(styleModel != null)
				generateStyleElementFromV2(stylesElem, styleModel, context);
		}
        
		parent.appendChild(stylesElem);
	}

	void generateStyleElementFromV2(Element parent, IModel styleModel, CvDirectoryConvertContext context) {
		Element styleElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "style");
    	// Dash and ink-colors values are cast straight to lists and joined with commas.
    	IStringConverter stringConverter = new IStringConverter() {
			@SuppressWarnings("unchecked")
			public String convert(Object prop)
			{
	            final List<Object> list = (List<Object>) prop;
	            final  StringBuilder sb = new StringBuilder();
	            for (final Object v: list) {
	            	if (sb.length() > 0) sb.append(",");
	                sb.append(v);
	            }
	            return sb.toString();
			};
		};
		addAttribute(styleElem, styleModel, "i", "id");
		addAttribute(styleElem, styleModel, "t", "type");
		addAttribute(styleElem, styleModel, "k", "pen-type");
		addAttribute(styleElem, styleModel, "s", "width");
		addAttribute(styleElem, styleModel, "c", "color");
		addAttribute(styleElem, styleModel, "a", "alpha");
		addAttribute(styleElem, styleModel, "d", "dash", stringConverter);
		addAttribute(styleElem, styleModel, "C", "cap");
		addAttribute(styleElem, styleModel, "J", "join");
		addAttribute(styleElem, styleModel, "A", "pen-angle");
		addAttribute(styleElem, styleModel, "R", "pen-rate");
        addAttribute(styleElem, styleModel, "IT", "ink-type");
        addAttribute(styleElem, styleModel, "CA", "ink-colors", stringConverter);


		parent.appendChild(styleElem);
	}
		
	void generateElemsElementFromV2(Element parent, IModel elemsModel, CvDirectoryConvertContext context) {
		Element elemsElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "elements");

		for (IModel model = elemsModel.getFirstChild(); model != null; model = model.getNextSibling())
		{
			generateElemElementFromV2(elemsElem, model, context);
		}
        
		parent.appendChild(elemsElem);
	}

	/**
	 * Copies one format-2 element. Groups recurse into their child models so nesting is kept,
	 * strokes add their stroke data, and units export their nested model.
	 */
	protected void generateElemElementFromV2(Element parent, IModel elemModel, CvDirectoryConvertContext context) {
		Element elemElem = parent.getOwnerDocument().createElementNS(NAMESPACE_NIC, "element");

		addAttribute(elemElem, elemModel, "i", "id");
		addAttribute(elemElem, elemModel, "t", "type");
		addAttribute(elemElem, elemModel, "a", "angle");
		addAttribute(elemElem, elemModel, "x", "x");
		addAttribute(elemElem, elemModel, "y", "y");
		
		int type = elemModel.getPropertyAsInt("t", 0);
		if (type == DrElementTypeVer2.STROKE) {
			addAttribute(elemElem, elemModel, "k", "stroke-type");
			addAttribute(elemElem, elemModel, "p", "points");
			addAttribute(elemElem, elemModel, "s", "style-id");

			// Unlike the other paths, an empty segment blob writes no attribute at all.
			Blob segmentDataBlob = elemModel.getPropertyAsBlob("S");
			if (segmentDataBlob != null && segmentDataBlob.getData().length > 0) {
	            final String segmentDataCodeText = HashGenerator.encodeHexString(segmentDataBlob.getData());
	            elemElem.setAttribute("segment-data", segmentDataCodeText);
			}

			addAttribute(elemElem, elemModel, "RD", "reducer-delta");
			addAttribute(elemElem, elemModel, "z", "zoom");
			addAttribute(elemElem, elemModel, "A", "internal-angle");
        } else if (type == DrElementTypeVer2.GROUP) {
			for (IModel model = elemModel.getFirstChild(); model != null; model = model.getNextSibling())
			{
				generateElemElementFromV2(elemElem, model, context);
			}
		} else if (type == DrElementTypeVer2.UNIT) {
			IModel childUnitModel = elemModel.getPropertyAsModel("u");
			if (childUnitModel != null) {
				Object contentRef  = context.converter.exportModels(childUnitModel, context);
				String contentFileName =  context.makeExternalFilePathRelative(contentRef);
            	if (contentFileName != null)
            	{
                    elemElem.setAttribute("ref", contentFileName);
            	}
            }
		} 

		parent.appendChild(elemElem);
	}
	
	/**
	 * Renders a generic property. Null stays null, and Booleans become 1 or 0 both alone and
	 * inside lists; list items are joined with commas, and everything else goes through
	 * CmUtils.toString. For example, a list of true, false gives "1,0".
	 */
	private String propertyToString(Object prop)
	{
		String s;
		if(prop == null)
			s = null;
		else
		{
			if(prop instanceof List)
			{
	            final List<?> list = (List<?>)prop;
	            final  StringBuilder sb = new StringBuilder();
	            for (final Object v: list) {
	            	if (sb.length() > 0) sb.append(",");
	            	if(v instanceof Boolean)
	            		sb.append(((Boolean)v).booleanValue() ? "1" : "0");
	            	else
	                    sb.append(CmUtils.toString(v));
	            }
	            s = sb.toString();
			}
			else
			{
				if(prop instanceof Boolean)
					s = ((Boolean)prop).booleanValue() ? "1" : "0";
				else if(prop instanceof Number)
					s = CmUtils.toString(prop );
				else if(prop instanceof PointArray)
					s =  CmUtils.toString(prop );
				else
					s = CmUtils.toString(prop);
				
			}
		}
		return s;
	}
	
	
    /**
     * Every element created here is in this namespace; attributes are set without one.
     */
    static final String NAMESPACE_NIC = "http://xmlns.zenvitec.com/noteanytime/draw/1.0";
    
    // formatter:off
    class DrStrokeTypeVer2 {
        /**
         * Format-2 stroke type codes, as written to stroke-type by the downgrade path.
         */
        public static final int DEFAULT       = 0;
        public static final int CALLIGRAPHIC  = -1;
        public static final int REDUCED       = -2;
    };
    
    class DrElementTypeVer2 {
        /**
         * Format-2 element type codes: strokes, groups and units, with 0 for anything else.
         */
        public static final int UNKNOWN       = 0;
        public static final int STROKE        = 1;
        public static final int GROUP         = 2;
        public static final int UNIT          = -1;
    };
	
    class DrPenTypeVer2 {
        /**
         * Format-2 pen type codes; only calligraphic differs from the default.
         */
        public static final int DEFAULT       = 0;
        public static final int CALLIGRAPHIC  = -1;
    };

    class UnDrInkTypeVer2 {
        /**
         * Format-2 ink type codes.
         */
        public static final int STANDARD      = 0;
        public static final int GRADATION     = 1;
        public static final int TWOCOLORS     = 2;
    };
	
    class DrStyleTypeVer2 {
        /**
         * Format-2 style type codes; the downgrade path only ever writes PEN.
         */
        public static final int UNKNOWN       = 0;
        public static final int PEN           = 1;
        public static final int ERASER        = 2;
        public static final int LASSO         = 3;
        public static final int GROUP         = 4;
        public static final int UNIT          = -1;
    };
    
    // グループ参照用
    protected HashMap<DrUtId,DrCvElem>  m_groupMap;
    /**
     * Pending-group state for generateElemsElementFromV3. m_groupMap maps group ids to tree nodes,
     * m_groupMembers and m_groupCount track the chosen group and how many of its members are still
     * expected, and m_groupElem is the tree root; all are null or 0 between groups.
     */
    protected HashSet<DrUtId>  m_groupMembers;
    protected int  m_groupCount;
    protected DrCvElem  m_groupElem;
    
    // c 用（ファイル内文字列IDを振るための）
	protected int m_idCount;
	// 変換用
	protected HashMap<String,String> m_styleIdMap;
	/**
	 * Map new style and element ids to the old ids written out; both are created and cleared by
	 * generateContentsElementFromV3.
	 */
	protected HashMap<String,String> m_elemIdMap;

	// グループ管理（入力用）
	protected DrGrGroupManager  m_groupManager;

    /**
     * Maps format-2 element codes to current types: GROUP becomes NONE, and any unrecognised code
     * becomes UNKNOWN, the reverse of toOldElementType.
     */
    static int toNewElementType(int type)
    {
    	int result;
        switch (type) {
        case DrElementTypeVer2.STROKE:      result = DrElementType.STROKE.intValue();   break; //    =  1;
        case DrElementTypeVer2.UNIT:        result = DrElementType.UNIT.intValue();     break; //    = -1;
        case DrElementTypeVer2.GROUP:       result = DrElementType.NONE.intValue();     break; //     = 2;
        case DrElementTypeVer2.UNKNOWN:     result = DrElementType.UNKNOWN.intValue();  break; //     = 0;
        default:                       result = DrElementType.UNKNOWN.intValue();  break;
        }
        return result;
        
    }

    static int toOldElementType(int type)
    {
        // STROKE, UNIT and NONE map back to 1, -1 and 2; every other current type becomes 0.
        int result  =  ((type ==  DrElementType.STROKE.intValue())?  DrElementTypeVer2.STROKE:
                		(type ==  DrElementType.UNIT.intValue())?    DrElementTypeVer2.UNIT:        
                		(type ==  DrElementType.NONE.intValue())?    DrElementTypeVer2.GROUP:
                		DrElementTypeVer2.UNKNOWN); 
        return result;
    }

    /**
     * Calligraphic and reduced codes map across; every other code, including DEFAULT 0, becomes
     * SIMPLE.
     */
    static int toNewStrokeType(int type)
    {
    	int result;
        switch (type) {
   		case  DrStrokeTypeVer2.CALLIGRAPHIC: result = DrStrokeType.CALLIGRAPHIC.intValue(); break;
   		case  DrStrokeTypeVer2.REDUCED:      result = DrStrokeType.REDUCED.intValue(); break;
         default:                       result = DrStrokeType.SIMPLE.intValue();  break; 
        }
        return result;
        
    }

    static int toOldStrokeType(int type) {
        // Every current stroke type other than calligraphic and reduced, simple included, maps to
        // DEFAULT 0.
        int result = ((type ==  DrStrokeType.CALLIGRAPHIC.intValue())?   DrStrokeTypeVer2.CALLIGRAPHIC:
				        (type ==  DrStrokeType.REDUCED.intValue())?  DrStrokeTypeVer2.REDUCED:
				         DrStrokeTypeVer2.DEFAULT);
        return result;
    }

    /**
     * Every format-2 style code, pen or not, maps to PEN.
     */
    static int toNewStyleType(int type) {
    	int result;
        switch (type) {
        case DrStyleTypeVer2.PEN:       result = DrStStyleType.PEN.intValue();  break; //    = 1;
       
        // 他は、PEN の PEN タイプでカバーする
        default:                        result = DrStStyleType.PEN.intValue();  break; 
        }
        return result; 
    }

    static int toOldStyleType(int type) {
    	int result  =  ((type ==  DrStStyleType.PEN.intValue())?       DrStyleTypeVer2.PEN:
                         /* not found */                    DrStyleTypeVer2.PEN);
        return result;
    }

    /**
     * Only the calligraphic code maps to a calligraphic pen; everything else becomes SIMPLE.
     */
    static int toNewPenType(int type)
    {
    	int result;
        switch (type) {
        case DrPenTypeVer2.CALLIGRAPHIC:     result = DrStPenType.CALLIGRAPHIC.intValue();  break;
        default:                             result = DrStPenType.SIMPLE.intValue();   break;
        }
        return result;
        
    }

    static int toOldPenType(int type) {
        int result =  ((type ==  DrStPenType.CALLIGRAPHIC.intValue())?   DrPenTypeVer2.CALLIGRAPHIC:
		          /* not found */     DrPenTypeVer2.DEFAULT);
        return result;
    }
    // formatter:on
}
