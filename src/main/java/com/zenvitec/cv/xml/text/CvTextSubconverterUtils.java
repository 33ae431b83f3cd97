/*
 * Converts between a list of StringWithStrokes items and a namespaced XML text markup made of p,
 * char-format, br, stroke and render-strokes elements, in both directions. On the writing side,
 * generateStringWsElementInto walks the items and uses three helpers: addParagraphStyleAttribute
 * puts the style on each p, generateAttrElement wraps formatted text runs, and
 * generateStrokeElement embeds handwriting as JSON in a src attribute. On the reading side,
 * parseParagraphElements passes each p to parseParagraphAttribute and parseParagraphChildren,
 * which calls parseCharFormatElement, parseCharStyleElement and parseStokeSrcString. All the
 * readers add finished items to one shared output list. Breaks other than U+2028 end a p when
 * writing, while a br read directly under a p comes back as a line separator.
 */
package com.zenvitec.cv.xml.text;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.ImmutableStringWithStrokes;
import com.zenvitec.un.text.model.stringws.StringAndAttribute;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;
import com.zenvitec.un.text.util.NtAuthorInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CvTextSubconverterUtils {

	/**
	 * Appends one or more p elements to ioElement, built from the items in order. A p is closed in
	 * two cases: a break other than U+2028 is found, or an item has neither strokes nor a string.
	 * Stroke items and text runs are appended to whichever p is open at that moment.
	 */
	public static void generateStringWsElementInto(Element ioElement, List<StringWithStrokes> arrayOfStringws) {
		
		// Every node is created from the owner document so it can be attached under ioElement.
		Document doc = ioElement.getOwnerDocument(); 
	
		Element paragraphElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/text/1.0", "p");
		// paragraphStyleSet makes each p take the style of the first item handled after it was
		// opened. It is reset whenever a p is closed, so the next item styles the new p.
		boolean paragraphStyleSet = false;
		// Tracks whether the open p has received any child since it was started, so that the last
		// p is appended only when it is not empty.
		boolean addedParagraphElementMoreOnce = false;
		// Group 1 is a run of text without line breaks and group 2 the break characters after it.
		// Group 2 holds at most one break, so each break is handled by its own match and decides
		// whether the paragraph ends.
		Pattern regex = Pattern.compile("([^\r\n\u2028]*)(\r\n|\n|\r|\u2028)?");
		for( ImmutableStringWithStrokes item : arrayOfStringws) {

			// After a break closes a p partway through an item, the remaining text of that item
			// goes into the new p unstyled until the next item in the loop sets the style.
			if( paragraphStyleSet == false) {
				addParagraphStyleAttribute(paragraphElem, item.getParagraphStyle());
				paragraphStyleSet = true;
			}
			
			// Stroke items go out as a stroke element and never end the paragraph. Any text they
			// carry is written inside the stroke element, not through the break handling below.
			if( item.hasStrokes() == true) {
				generateStrokeElement(paragraphElem, item);
				addedParagraphElementMoreOnce = true;
						
			} else if( item.hasString() == true) {
				List<StringAndAttribute> strAndAttrArray = item.getStringAndAttributeRunArray();
				int max = strAndAttrArray.size();
				for( int ni = 0; ni < max; ni++) {
					final StringAndAttribute strAndAttr = strAndAttrArray.get(ni);
					// Each find yields one run and at most one following break. The pattern can
					// also match an empty string, so the run at the end of the text returns with
					// group 2 null and reaches the break below. Example: "ab\ncd" gives "ab" plus
					// "\n" first, then "cd" with no break.
					Matcher matches = regex.matcher(strAndAttr.text);
					while (matches.find()) {
						// The pattern has exactly two groups, so this test always holds. Group 2
						// alone decides between the break branch and the plain-run branch.
						if (matches.groupCount() == 2) {
							String text = matches.group(2);
							if (text != null && text.length() > 0) {
								// 改行コードはbr要素に変換する。
								text = matches.group(1);
								
								Element attrElement = null;
								if (text != null && text.length() > 0) {
									Text textNode = doc.createTextNode(text);
									attrElement = generateAttrElement(doc, strAndAttr.attributes);
									if (attrElement != null) {
										safeAppendChild(attrElement, textNode);
									}
								}else{
									// When the text before a break is empty, the char-format
									// element is still built but never appended. It is used only
									// so the br can copy its formatting attributes.
									attrElement = generateAttrElement(doc, strAndAttr.attributes);
								}
								Element brElement = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/text/1.0", "br");
								
								if (attrElement != null) {
									NamedNodeMap attrs = attrElement.getAttributes();
									if (attrs != null) {
										for (int nj = 0; nj < attrs.getLength(); nj++) {
											Attr attr = CmUtils.as(attrs.item(nj), Attr.class);
											if (attr != null) {
												// Copying the run's attributes onto br keeps the
												// formatting of an empty line.
												// parseParagraphChildren reads them back through
												// parseCharStyleElement.
												brElement.setAttribute(attr.getNodeName(), attr.getNodeValue());
											}
										}
									}
								}
								
								if (text != null && text.length() > 0) {
									if (attrElement != null) {
										safeAppendChild(paragraphElem, attrElement);
									}else{
										Text textNode = doc.createTextNode(text);
										safeAppendChild(paragraphElem, textNode);
									}
								}
								
								safeAppendChild(paragraphElem, brElement);
								addedParagraphElementMoreOnce = true;
								
								String newLineChar = matches.group(2);
								if (newLineChar != null && !newLineChar.equals(TextModel.UNICODE_LINE_SEPARATOR_STRING)) {
									//改行コードを見つけたのでパラグラフを終了
									safeAppendChild(ioElement, paragraphElem);
									addedParagraphElementMoreOnce = false;
									paragraphElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/text/1.0", "p");
									paragraphStyleSet = false;
								}
								
								
								
							}else{
								// 改行コードの含まれていない文字列はchar-format属性付きでそのまま出力する。
								text = matches.group(1);
								if (text != null && text.length() > 0) {
									Text textNode = doc.createTextNode(text);
									Element attrElement = generateAttrElement(doc, strAndAttr.attributes);
									if (attrElement != null) {
										safeAppendChild(attrElement, textNode);
										safeAppendChild(paragraphElem, attrElement);
										addedParagraphElementMoreOnce = true;
									}else{
										safeAppendChild(paragraphElem, textNode);
										addedParagraphElementMoreOnce = true;
									}
								}
								// Leaving the loop after a match with no break stops it before the
								// empty match at the end, so the matcher never loops on a
								// zero-length match.
								break;
							}
						}
					}
				}
				
			} else {
				// An item with neither strokes nor string closes the paragraph. A new p element is
				// started for the output that follows.
				safeAppendChild(ioElement, paragraphElem);
				// The p is appended here even if it is empty. An empty item therefore becomes an
				// empty p, which parseParagraphChildren turns back into an item that holds only a
				// style.
				addedParagraphElementMoreOnce = false;
				paragraphElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/text/1.0", "p");
				paragraphStyleSet = false;
			}
		}

		// paragraphElemに入れの要素がaddChildされていなかったら、ここであえてaddChildする
		if (addedParagraphElementMoreOnce == true) {
			safeAppendChild(ioElement, paragraphElem);
		}
	}

	/**
	 * Detaches the child from any current parent before appending, so a node is moved rather than
	 * left attached in two places.
	 */
	private static void safeAppendChild(Node parent, Node child) {
		Node childsParent = child.getParentNode();
		if (childsParent != null) {
			childsParent.removeChild(child);
		}

		parent.appendChild(child);
	}
	
	/**
	 * Writes one stroke element under parent. Its src attribute holds the strokes and their
	 * attributes as JSON, any text of the item goes into char-format or text children, and a
	 * render-strokes child carries the rendering flag.
	 */
	private static void generateStrokeElement(Element parent, ImmutableStringWithStrokes stringWs) {

		Document doc = parent.getOwnerDocument();

		Element strokeElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/text/1.0", "stroke");

		ArrayList<Object> outStrokesArray = new ArrayList<Object>();
		ArrayList<Object> outStrokesAttrArray = new ArrayList<Object>();
		
		List<IHandwriteStrokes> strokesArray = stringWs.getStrokes();
		List<StrokeAttributes> strokeAttributesArray = stringWs.getStrokeAttributes();

		// Strokes and stroke attributes are read in pairs by index. The attribute list must
		// therefore have at least as many entries as the stroke list, or get throws
		// IndexOutOfBoundsException.
		for( int ni = 0; ni < strokesArray.size(); ni++) {

			IHandwriteStrokes strokes = strokesArray.get(ni);
			StrokeAttributes strokesAttr = strokeAttributesArray.get(ni);

			outStrokesArray.add(DataUtil.createMMJEdRichTextHandwriteStrokes(strokes));
			outStrokesAttrArray.add(DataUtil.createMMJEdRichTextWithStrokesPartStrokeAttributesItem(strokesAttr));
		}
									
		HashMap<String, Object> strokesData = new HashMap<String, Object>(2);
		// These two key names are the ones parseParagraphChildren looks up when it reads a stroke
		// element back.
		strokesData.put("m_handwriteStrokes", outStrokesArray);
		strokesData.put("m_strokeAttributes", outStrokesAttrArray);
		final JSONObject object;
		try {
			object = CmJson.createJsonFromMap(strokesData);
		} catch( JSONException e) {
			CmLog.error(e);
			// A JSON failure is logged and then rethrown as the unchecked CmException, which
			// aborts the whole write.
			throw new CmException("json error", e);
		}
		final String jsonString = object.toString();

		// Produces "data:stroke/strk;json," followed by the JSON text. parseStokeSrcString splits
		// exactly this shape back into its four parts.
		String srcString = String.format("%s:%s;%s,%s", 
				"data",
				"stroke/strk",
				"json",
				jsonString);
		
		if( stringWs.hasString() == true) {
			List<StringAndAttribute> strAndAttrArray = stringWs.getStringAndAttributeRunArray();
			int max = strAndAttrArray.size();
			for( int ni = 0; ni < max; ni++) {

				final StringAndAttribute strAndAttr = strAndAttrArray.get(ni);
		
				String text = strAndAttr.text;
				// Empty runs are skipped, so they leave no empty char-format elements inside the
				// stroke.
				if( text.length() > 0 ) {
					Element attrElement = generateAttrElement(doc, strAndAttr.attributes);
					if( attrElement != null ) {
						attrElement.appendChild(doc.createTextNode(text));
						strokeElem.appendChild(attrElement);
					} else {
						strokeElem.appendChild(doc.createTextNode(text));
					}
				}
			}
		}
		
		strokeElem.setAttribute("src", srcString);
		Element renderStrokesElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/text/1.0", "render-strokes");
		// The flag is always written, as "true" or "false". The reader treats any value other than
		// "true" as false.
		if (stringWs.isRenderStrokes()) {
			renderStrokesElem.setAttribute("render-strokes", "true");
		}else{
			renderStrokesElem.setAttribute("render-strokes", "false");
		}
		strokeElem.appendChild(renderStrokesElem);
		parent.appendChild(strokeElem);
	}

	/**
	 * Returns a char-format element carrying only the attributes that are in use, or null when
	 * none applies. A null result tells callers to append bare text nodes instead.
	 */
	public static Element generateAttrElement(Document doc, StringAttributes attr) {
		
		Element attrElem = doc.createElementNS("http://xmlns.zenvitec.com/noteanytime/text/1.0", "char-format");
		boolean existAttr = false;
		
		// Any weight above 400 is written as "bold": 700 becomes bold, while 400 or below writes
		// nothing. On reading, "bold" comes back as weight 700, so other heavy weights are not
		// kept.
		if( attr.isUseFontWeight() && attr.getFontWeight() > 400) {
			attrElem.setAttribute("font-weight", "bold");
			existAttr = true;
		}
		
		if( attr.isItalic() == true) {
			attrElem.setAttribute("font-style", "italic");
			existAttr = true;
		}
	
		if( attr.isStrikeout()) {
			attrElem.setAttribute("strikeout", "true");
			existAttr = true;
		}	
		
		if( attr.isUnderline() == true){
			attrElem.setAttribute("underline", "true");
			existAttr = true;
		}
		
		if( attr.isUseColor() == true){
			attrElem.setAttribute("color", DataUtil.createCSSRgbaColorStringFromUIColor(attr.getColor().getUIColor()));
			existAttr = true;
		}

		if( attr.isUseBackgroundColor() == true) {
			attrElem.setAttribute("background-color", DataUtil.createCSSRgbaColorStringFromUIColor(attr.getBackgroundColor().getUIColor()));
			existAttr = true;
		}

		if( attr.isUseFontSize() == true) {
			// %f writes six decimals, so 12.0 becomes "12.000000px". parseCharStyleElement reads
			// it back with CmUtils.extractDoubleFromString.
			attrElem.setAttribute("font-size", String.format("%fpx", attr.getFontSize()));
			existAttr = true;
		}
		
		// The font name is written whenever it is not null, with no isUse flag checked, unlike the
		// other attributes.
		if( attr.getFontName() != null) {
			attrElem.setAttribute("font-family", attr.getFontName());
			existAttr = true;
		}
		
		// Returning null instead of an empty char-format lets callers skip the wrapper entirely.
		if( existAttr == false ) {
			attrElem = null;
		} 
		return attrElem;
	}

	/**
	 * Copies paragraph style onto a p element. DataUtil first fills a map, then each known key is
	 * copied to the attribute that parseParagraphAttribute reads back.
	 */
	public static void addParagraphStyleAttribute( Element parent, MutableParagraphStyle inParagStyle) {

		HashMap<String, Object> paragraphStyleDic = new HashMap<String, Object>();
		DataUtil.putStyleOfMMJEdRichTextParagraph( inParagStyle, paragraphStyleDic);
		
		String value;
		// text-align is the only value read through CmUtils.as. The other keys are cast straight
		// to String, so a non-String value under one of them throws ClassCastException.
		if( (value = CmUtils.as(paragraphStyleDic.get("text-align"), String.class)) != null) {
			parent.setAttribute("align", value);
		}

		if ((value = (String)paragraphStyleDic.get("list-type")) != null) {
			parent.setAttribute("list-type", value);
		}
		if ((value = (String)paragraphStyleDic.get("list-mark")) != null) {
			parent.setAttribute("list-mark", value);
		}
		if ((value = (String)paragraphStyleDic.get("list-style-type")) != null) {
			parent.setAttribute("list-style-type", value);
		}
		
		if ((value = (String)paragraphStyleDic.get("list-level")) != null) {
			parent.setAttribute("list-level", value);
		}
		
		if ((value = (String)paragraphStyleDic.get("tag-id")) != null) {
			parent.setAttribute("tag-id", value);
		}

		@SuppressWarnings("unchecked")
		Map<String,Object> authorInfoDic = (Map<String,Object>)paragraphStyleDic.get("author-info");
		// The author info is a nested map, present only when the style has one.
		if( authorInfoDic != null) {

			if( (value = (String)authorInfoDic.get(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_USERID)) != null) {
				parent.setAttribute("creator", value);
			}
			if ((value = (String) authorInfoDic.get(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_ROOMID)) != null) {
				parent.setAttribute("collaboration-room", value);
			}
			
			final double dvalue;
			// A creation time of 0.0 counts as absent and is not written.
			if ((dvalue = CmUtils.toDouble(authorInfoDic.get(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_ACTIONTIME))) != 0.0) {
				parent.setAttribute("creation-time", String.valueOf(dvalue));
			}
		}

	}



	/**
	 * Items that are finished inside each paragraph are added by parseParagraphChildren. The
	 * unfinished item returned for each paragraph is added here.
	 */
	public static List<StringWithStrokes> parseParagraphElements(NodeList paragraphElements) {

		// The list's initial capacity is set to the paragraph count, because each p usually yields
		// at least one item.
		List<StringWithStrokes> stringWsArray = new ArrayList<StringWithStrokes>(paragraphElements.getLength());	
		StringWithStrokes stringws = null;
		int max = paragraphElements.getLength();
		for(int i = 0; i < max; i++) {

			// The cast assumes every node in the list is an Element.
			Element paragElement = (Element)paragraphElements.item(i);
			if( stringws != null) {
				stringWsArray.add(stringws);
			}
			// Every p gets a non-null style from parseParagraphAttribute, so even an empty p
			// yields one item through the empty-children branch.
			stringws = parseParagraphChildren(paragElement.getChildNodes(), stringWsArray, parseParagraphAttribute(paragElement));
		}

		if( stringws != null) {
			stringWsArray.add(stringws);
		}
		return stringWsArray;
	}
	
	/**
	 * Turns a possibly null local name into a String, using "" for null, so the equals tests below
	 * never run on null.
	 */
	static String safe_local_name(Object n){
		return n != null ? CmUtils.toString(n) : "";
	}


	/**
	 * Reads the children of one p, adding each finished item to stringWsArray and returning the
	 * unfinished one, which may be null. The paragraph style goes only to the first item created
	 * here and is then set to null. For text nested in a stroke, this is called with a null list
	 * and a null style.
	 */
	static StringWithStrokes parseParagraphChildren( NodeList childrenOfParag, List<StringWithStrokes> stringWsArray, MutableParagraphStyle paragraphStyle) {

		StringWithStrokes stringws = null;
		if( childrenOfParag.getLength() > 0 ) {
			int max = childrenOfParag.getLength();
			for(int i = 0; i < max; i++) {

				Node child = childrenOfParag.item(i);

				short nodeType = child.getNodeType();
				switch( nodeType ) {
				case Node.ELEMENT_NODE:
					
					// Elements outside the text namespace, and namespaced elements with other
					// local names, are skipped without producing anything.
					if (child.getNamespaceURI().equals("http://xmlns.zenvitec.com/noteanytime/text/1.0")) {

						if (safe_local_name(((Element)child).getLocalName()).equals("char-format")) {
							/*
							 * boolean : staretWithNewlineCharのtrueはstringWsArrayに追加済み、falseは未追加
							 */
							
							if (stringws == null) {
								stringws = new StringWithStrokes();
								if (paragraphStyle != null) {
									stringws.setParagraphStyle(paragraphStyle);
									paragraphStyle = null;
								}
							}
							// The item is finished only when the char-format ended with a br.
							// Otherwise the next char-format or text node keeps appending to the
							// same item.
							if (CvTextSubconverterUtils.parseCharFormatElement((Element) child, stringws) == true) {
								stringWsArray.add(stringws);
								stringws = null;
							}

						} else if (safe_local_name(((Element)child).getLocalName()).equals("br")) {
							
							if (stringws == null) {
								stringws = new StringWithStrokes();
								if (paragraphStyle != null) {
									stringws.setParagraphStyle(paragraphStyle);
									paragraphStyle = null;
								}
							}
							StringAttributes strAttr = CvTextSubconverterUtils.parseCharStyleElement((Element) child);
							// Attributes equal to the defaults are dropped, so a plain br appends
							// the separator with no attribute list.
							if (strAttr.sameAsDefaultValue()) {
								strAttr = null;
							}
							
							if (strAttr == null) {
								
								stringws.appendString(TextModel.UNICODE_LINE_SEPARATOR_STRING, null, 0);
								
							}else{
								
								stringws.appendString(TextModel.UNICODE_LINE_SEPARATOR_STRING, Arrays.asList(strAttr), null, 0);
								
							}
	
							// A br directly under p always finishes the current item.
							stringWsArray.add(stringws);
							stringws = null;
						} else if (safe_local_name(((Element)child).getLocalName()).equals("stroke")) {
							// Any pending text is finished first, so the stroke becomes an item of
							// its own.
							if (stringws != null) {
								stringWsArray.add(stringws);
								stringws = null;
							}
	
							Element childElement = (Element)child;
							String strokeJsonData = childElement.getAttribute("src");
							// A stroke with an empty or missing src produces no item at all.
							if (!XmlUtils.isEmpty(strokeJsonData)) {
								Map<String, Object> strokeDicData = parseStokeSrcString(strokeJsonData);
								@SuppressWarnings("unchecked")
								List<Object> strokesArray = (List<Object>)strokeDicData.get("m_handwriteStrokes");
								List<IHandwriteStrokes> handwriteStrokesArray = DataUtil.makeHandwriteStrokesArray(strokesArray);
								
								List<StrokeAttributes> strokesAttrArray = null;
								@SuppressWarnings("unchecked")
								List<Object> jsonStrokesAttrArray = (List<Object>)strokeDicData.get("m_strokeAttributes");
								// Attribute entries that are null are skipped, so this list can
								// end up shorter than the stroke list.
								if( jsonStrokesAttrArray != null) {
									strokesAttrArray = new ArrayList<StrokeAttributes>(jsonStrokesAttrArray.size());
									int size = jsonStrokesAttrArray.size();
									for( int ni = 0; ni < size; ni++) {
										@SuppressWarnings("unchecked")
										Map<String, Object> jsonStrokesAttr = (Map<String, Object>)jsonStrokesAttrArray.get(ni);
										if( jsonStrokesAttr != null) {
											strokesAttrArray.add(DataUtil.createStrokeAttributesWithMMJEdRichTextWithStrokesPartStrokeAttributes(jsonStrokesAttr));
										}
									}
								}
		
								stringws = new StringWithStrokes(handwriteStrokesArray, strokesAttrArray);
								if (paragraphStyle != null) {
									stringws.setParagraphStyle(paragraphStyle);
									paragraphStyle = null;
								}
		
								// The render flag can come from an attribute on the stroke element
								// itself. It is overridden by the first render-strokes descendant,
								// which is where generateStrokeElement writes it.
								String value = childElement.getAttribute("render-strokes");
								NodeList renderStrokesElems = childElement.getElementsByTagNameNS("http://xmlns.zenvitec.com/noteanytime/text/1.0", "render-strokes");
								if (renderStrokesElems.getLength() > 0) {
									value = ((Element)renderStrokesElems.item(0)).getAttribute("render-strokes");
								}
								if (value != null && value.equals("true")) {
									stringws.setRenderStrokes(true);
								} else {
									stringws.setRenderStrokes(false);
								}
								// Text inside the stroke is parsed with no output list and no
								// style, and only the pending item it returns is used. Its string
								// and attributes are then appended to the stroke item.
								StringWithStrokes textPartSws = parseParagraphChildren(child.getChildNodes(), null, null);
								
								if (textPartSws != null && textPartSws.getStringLength() > 0) {
									stringws.appendString(textPartSws.getString(), textPartSws.getStringAttributes(), null, -1);
								}
								
								stringWsArray.add(stringws);
								stringws = null;
							}
						}
					}
					break;
					
				// Bare text gets one shared default attribute object per character, so
				// appendString receives as many attributes as there are characters. Example: "abc"
				// gives three references to the same instance.
				case Node.TEXT_NODE:
					{
						String text = child.getNodeValue();
						MutableStringAttributes strAttr = new MutableStringAttributes();
						int num = text.length();
						ArrayList<StringAttributes> attrArray = new ArrayList<StringAttributes>(num);
						for( int ix = 0; ix < num; ix++) {
							attrArray.add(strAttr);
						}
						if( stringws == null ) {
							stringws = new StringWithStrokes();
							if( paragraphStyle != null ) {
								stringws.setParagraphStyle(paragraphStyle);
								paragraphStyle = null;
							}
						}
						stringws.appendString(text, attrArray, null, 0);
					}
					break;
				}
	
			}
		} else {
			// An empty p still yields an item holding only its style, which preserves empty
			// paragraphs. When the style is null, as in the recursive stroke call, nothing is
			// added.
			if( paragraphStyle != null) {
				stringws = new StringWithStrokes();
				stringws.setParagraphStyle(paragraphStyle);
				stringWsArray.add(stringws);
				stringws = null;
			}
		}
	
		// When the paragraph ends with no pending item, the last finished item in the list may end
		// in a line break that is not an end-of-paragraph character. In that case
		// replaceNewLineCodeAtEnd rewrites that trailing break.
		if( stringws == null && stringWsArray != null) {
			StringWithStrokes lastStringWs = ListUtils.getLast(stringWsArray);
			if( lastStringWs != null && lastStringWs.stringEndWithNewLineChar() == true && lastStringWs.stringEndWithEndOfParagraphChar() == false) {
				lastStringWs.replaceNewLineCodeAtEnd();
			}
		}
		
		return stringws;
	}

	/**
	 * XMLの<p>要素に付与されている共通の属性値を読み取り、その属性値を加えたパラグラフのスタイルを生成する
	 */
	static MutableParagraphStyle parseParagraphAttribute(Element paragElement) {

		// Attributes that are missing or empty leave the defaults of a new MutableParagraphStyle
		// unchanged.
		MutableParagraphStyle paragraphStyle = new MutableParagraphStyle();

		String alignValue = paragElement.getAttribute("align");
		if (!XmlUtils.isEmpty(alignValue)) {
			// Only "center" and "right" are recognised. Any other non-empty value, such as
			// "justify", maps to Left.
			if( alignValue.equals("center")) {
				paragraphStyle.setAlign(ParagraphStyle.Align.Centering);
			}else if( alignValue.equals("right")) {
				paragraphStyle.setAlign(ParagraphStyle.Align.Right);
			}else{
				paragraphStyle.setAlign(ParagraphStyle.Align.Left);	
			}
		}

		String listTypeValue = paragElement.getAttribute("list-type");
		if ( !XmlUtils.isEmpty(listTypeValue) ) {
			// Only "ul" and "ol" set a list kind, and other values leave the default. list-mark is
			// read only for ul, and list-style-type only for ol.
			if ( listTypeValue.equals("ul") ) {
				paragraphStyle.setListKind(ParagraphStyle.ListKind.BulletedList);
				
				String markValue = paragElement.getAttribute("list-mark");
				if (!XmlUtils.isEmpty(markValue)) {
					paragraphStyle.setBulletedChar(markValue);
				}
			}else if( listTypeValue.equals("ol") ) {
				paragraphStyle.setListKind(ParagraphStyle.ListKind.NumberedList);

				String numberedListKindValue = paragElement.getAttribute("list-style-type");
				paragraphStyle.setNumberedListKind(DataUtil.createParagraphNumberedListKindFromString(numberedListKindValue));
			}
			
			if (ParagraphStyle.ListKind.NoList != paragraphStyle.getListKind()) {
				String listLevelValue = paragElement.getAttribute("list-level");
				if (!XmlUtils.isEmpty(listLevelValue)) {
					// Integer.valueOf throws NumberFormatException on non-numeric text, and levels
					// of zero or below are ignored.
					int listLevel = Integer.valueOf(listLevelValue);
					if (listLevel > 0) {
						paragraphStyle.setListLevel(listLevel);
					}
				}
			}
		}

		String tagId = paragElement.getAttribute("tag-id");
		if (!XmlUtils.isEmpty(tagId)) {
			paragraphStyle.setTagId(tagId);
		}
		
		Map<String, Object> authorInfoDic = new HashMap<String, Object>();
		boolean isAuthorInfoExists = false;
		
		String userId = paragElement.getAttribute("creator");
		if (!XmlUtils.isEmpty(userId)) {
			authorInfoDic.put(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_USERID, userId);
			isAuthorInfoExists = true;
		}
		String roomId = paragElement.getAttribute("collaboration-room");
		if (!XmlUtils.isEmpty(roomId)) {
			authorInfoDic.put(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_ROOMID, roomId);
			isAuthorInfoExists = true;
		}
	
		String creationTimeValue = paragElement.getAttribute("creation-time");
		if (!XmlUtils.isEmpty(creationTimeValue)) {
			// Double.valueOf accepts the String.valueOf output that addParagraphStyleAttribute
			// writes, for example "1.5E9".
			Double actionTime = Double.valueOf(creationTimeValue);
			authorInfoDic.put(NtAuthorInfoUtil.UNDODATAKEY_PLIST_AI_ACTIONTIME, actionTime);
			isAuthorInfoExists = true;
		}

		// An NtAuthorInfo is built only when at least one of creator, collaboration-room or
		// creation-time is present.
		if (isAuthorInfoExists == true ) {
			
			NtAuthorInfo authorInfo = NtAuthorInfoUtil.init(new NtAuthorInfo(),authorInfoDic);
			paragraphStyle.setAuthorInfo(authorInfo);
		}
		
		return paragraphStyle;
	}

	/**
	 * char-format要素の文字列を属性付きでstringwsに追加する
	 * @return 最後の子要素がbr要素ならtrue
	 */
	static boolean parseCharFormatElement(Element charFormatElement, StringWithStrokes stringws) {

		// Only the last child counted decides the result: a text node after a br resets it to
		// false. Example: "ab<br/>" appends "ab\n" and returns true, while "<br/>ab" returns
		// false.
		boolean endWithNewLine = false;
		
		StringAttributes strAttr = CvTextSubconverterUtils.parseCharStyleElement(charFormatElement);

		StringBuilder text = new StringBuilder();
		NodeList elements = charFormatElement.getChildNodes();
		for (int ni = 0; ni < elements.getLength(); ni++) {
			Node childOfCharFormat = elements.item(ni);
			// Text from child nodes is concatenated in order. Element children other than br in
			// the text namespace are skipped, and so is any text inside them.
			if (childOfCharFormat instanceof Text) {
				text.append(childOfCharFormat.getNodeValue());
				endWithNewLine = false;
			}else if (childOfCharFormat instanceof Element) {
				if (childOfCharFormat.getNamespaceURI().equals("http://xmlns.zenvitec.com/noteanytime/text/1.0")) {
					if (childOfCharFormat.getLocalName().equals("br")) {
						
						// A br inside char-format becomes "\n", while a br directly under p
						// becomes U+2028 in parseParagraphChildren.
						text.append("\n");
						endWithNewLine = true;
					}
				}
			}
		}
		
		int num = text.length();
		ArrayList<StringAttributes> attrArray = new ArrayList<StringAttributes>(num);
		// Every character of the run shares the one attribute object parsed from this element.
		for (int ix = 0; ix < num; ix++) {
			attrArray.add(strAttr);
		}
		stringws.appendString(text, attrArray, null, 0);
		return endWithNewLine;
	}
	
	/**
	 * Builds attributes from the char-format or br attributes that generateAttrElement writes.
	 * Values that are missing, empty or unrecognised leave the defaults in place.
	 */
	static StringAttributes parseCharStyleElement(Element charStyleElem) {
		
		MutableStringAttributes strAttr = new MutableStringAttributes();
		
		String attr;
		if( !XmlUtils.isEmpty(attr = charStyleElem.getAttribute("font-family"))) {
			strAttr.setFontName(attr);
		}

		if( !XmlUtils.isEmpty(attr = charStyleElem.getAttribute("font-weight"))) {
			// Only "bold" is recognised, and it maps to weight 700. Other values, including
			// numeric weights, are ignored.
			if( "bold".equals(attr)) {
				strAttr.setFontWeight(700);
			}
		}
		
		if( !XmlUtils.isEmpty(attr = charStyleElem.getAttribute("font-size"))) {
			// A font-size from which no number can be taken is ignored, leaving the default size.
			Double fontSize = CmUtils.extractDoubleFromString(attr);
			if( fontSize != null ) {
				strAttr.setFontSize(fontSize.floatValue());
			}
		}

		if( !XmlUtils.isEmpty(attr = charStyleElem.getAttribute("font-style"))) {
			if("italic".equals(attr)) {
				strAttr.setItalic(true);
			}
		}

		if( !XmlUtils.isEmpty(attr = charStyleElem.getAttribute("strikeout"))) {
			if( "true".equals(attr)) {
				strAttr.setStrikeout(true);
			}
		}

		if( !XmlUtils.isEmpty(attr = charStyleElem.getAttribute("underline"))) {
			if( "true".equals(attr)) {
				strAttr.setUnderline(true);
			}
		}

		if( !XmlUtils.isEmpty(attr = charStyleElem.getAttribute("color"))) {
			// A color that ColorUtils.parseColor cannot parse returns null and is skipped, so the
			// character keeps its default color.
			Integer uiColor = ColorUtils.parseColor(attr);
			if( uiColor != null ) {
				strAttr.setColor(new ColorComponent(uiColor.intValue()));
			}
		}
		
		if( !XmlUtils.isEmpty(attr = charStyleElem.getAttribute("background-color"))) {
			Integer uiColor = ColorUtils.parseColor(attr);
			if( uiColor != null ) {
				strAttr.setBackgroundColor(new ColorComponent(uiColor.intValue()));
			}
		}
		
		return strAttr;
	}

	/**
	 * Splits a src value of the form scheme:type;encoding,payload and parses the payload as a JSON
	 * object into a map. It returns null unless the parts are exactly "data", "stroke/strk" and
	 * "json" with a non-empty payload.
	 */
	static Map<String, Object> parseStokeSrcString(String srcString) {
	
		Map<String, Object> map = null;
		
		// DOTALL lets the last group take a payload that spans lines. Example:
		// "data:stroke/strk;json,{}" gives "data", "stroke/strk", "json" and "{}".
		Pattern regex = Pattern.compile("([^:]+)[:]([^;]+)[;]([^,]+)[,](.*)", Pattern.DOTALL);
		Matcher match = regex.matcher(srcString);
		if( match.find() ) {
		
			String value;
			if( !XmlUtils.isEmpty(value = match.group(1))) {
				if( value.equals("data")) {
					
					if( !XmlUtils.isEmpty(value = match.group(2))) {
						if( value.equals("stroke/strk")) {
							
							if( !XmlUtils.isEmpty(value = match.group(3))) {
								if( value.equals("json") ) {
								
									// json data
									if( !XmlUtils.isEmpty(value = match.group(4))) {
										try {
											JSONObject json = new JSONObject(value);
											map = CmJson.createMapFromJson(json);
										} catch( JSONException e) {
											// A malformed payload is only logged, and the method
											// returns null.
											CmLog.error(e);
										}
									}
								}
							}
						}
					}
				}
			}
			
		}
		return map;
	}

}
