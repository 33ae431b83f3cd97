/*
 * Reads and writes a property-list style XML index that groups part entity ids by page type. parse
 * walks plist, then array, then each dict, keeps only the dicts whose integer value maps to the
 * requested page type, and builds a map for each one. That map holds the type under "type" and a
 * list of one-key maps under "partsArray". save does the reverse, writing every map it is given in
 * the same element layout, so a list returned by parse can be passed straight back to save.
 */
package com.zenvitec.lb;

import com.zenvitec.cv.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static members. The tag and text constants are shared by parse and save, so the layout
 * that is written matches the layout that is read back.
 */
public class LbLibraryIndexParser {

    private static final String XML_TAG_PLIST = "plist";
    private static final String XML_TAG_ARRAY = "array";
    private static final String XML_TAG_DICT = "dict";
    private static final String XML_TAG_KEY = "key";
    private static final String XML_TAG_STRING = "string";
    private static final String XML_TAG_INTEGER = "integer";
    /**
     * These strings serve twice: as keys of the in-memory maps and as the text of key elements in
     * the XML. When parsing, only entityId is compared against key text.
     */
    private static final String XML_TEXT_TYPE = "type";
    private static final String XML_TEXT_PARTSARRAY = "partsArray";
    private static final String XML_TEXT_ENTITYID = "entityId";

    /**
     * save writes this as the version attribute of the root plist element; parse never reads it.
     */
    private static final String XML_TEXT_VERSION = "1.0";
    private static final String XML_ATTR_VERSION = "version";

    /**
     * Looks up a child element with the given name through XmlUtils.Incoming, passing null as the
     * third argument. parse treats a null result as a missing section.
     */
    public static Element
    getChildElementByName (Node parentNode, String name) {
        return XmlUtils.Incoming.getChildElementByName (parentNode, name, null);
    }

    /**
     * Uses the same delegation for all matching children. parse skips the section when this
     * returns null.
     */
    public static NodeList
    listChildElementsByName (Node parentNode, String name) {
        return XmlUtils.Incoming.listChildElementsByName (parentNode, name, null);
    }

    /**
     * Returns null when the plist root or its array is not found, or when the dict lookup returns
     * null. Otherwise it returns a list, possibly empty, with one map for each dict whose type
     * equals pageType, in document order. Dicts with no integer child, or with another type, are
     * dropped.
     */
    public static List<Object>
    parse (LbConstants.LbPageType pageType, File file) {

        Document doc = XmlUtils.loadXMLFile (file);
        // The plist element is looked up as a child of the Document node itself, so it has to be
        // the document's root element.
        Element docElem = getChildElementByName (doc, XML_TAG_PLIST);
        if (docElem != null) {
            Element arrayElem = getChildElementByName (docElem, XML_TAG_ARRAY);
            if (arrayElem != null) {
                NodeList dictElems = listChildElementsByName (arrayElem, XML_TAG_DICT);
                if (dictElems != null) {
                    List<Object> pageDicArray = new ArrayList<Object> ();
                    for (Node dictNode : new XmlUtils.NodeListEx (dictElems)) {
                        // A fresh map is made for every dict, but it is added to the result only
                        // when the type matches.
                        HashMap<String, Object> pageDic = new HashMap<String, Object> ();
                        // The type comes from an integer child found by element name, and the text
                        // of the key before it is not checked. For example, <integer>2</integer>
                        // gives LbPageType.valueOf(2), which is then compared with pageType.
                        Element intElem = getChildElementByName (dictNode, XML_TAG_INTEGER);
                        if (intElem != null) {
                            // Text that is not a number makes Integer.parseInt throw
                            // NumberFormatException, and this propagates out of parse.
                            LbConstants.LbPageType partType = LbConstants.LbPageType.valueOf (Integer.parseInt (intElem.getTextContent ()));
                            if (partType == pageType) {
                                pageDic.put (XML_TEXT_TYPE, partType);
                                ArrayList<Object> partDicArray = new ArrayList<Object> ();
                                // The parts list is also found by element name, as the array
                                // child, not by the partsArray key. If there is no array, the page
                                // still gets an empty partsArray list.
                                Element partsArray = getChildElementByName (dictNode, XML_TAG_ARRAY);
                                if (partsArray != null) {
                                    NodeList partDicElems = listChildElementsByName (partsArray, XML_TAG_DICT);
                                    if (partDicElems != null) {
                                        for (Node partDicNode : new XmlUtils.NodeListEx (partDicElems)) {
                                            // Walks the part dict's child elements in order,
                                            // looking for a key element whose text is entityId.
                                            // The id is the next sibling element, which has to be
                                            // a string element.
                                            Element keyElem = XmlUtils.Incoming.getFirstChildElement (partDicNode);
                                            for (;keyElem != null; keyElem = XmlUtils.Incoming.getSiblingElement (keyElem.getNextSibling ())) {
                                                if (XML_TAG_KEY.equals (keyElem.getLocalName ())) {
                                                    if (XML_TEXT_ENTITYID.equals (keyElem.getTextContent ())) {
                                                        Element entityIdElem = XmlUtils.Incoming.getSiblingElement (keyElem.getNextSibling ());
                                                        if (XML_TAG_STRING.equals (entityIdElem.getLocalName ())) {
                                                            String id = entityIdElem.getTextContent ();
                                                            if (id != null) {
                                                                HashMap<String, Object> partDic = new HashMap<String, Object> ();
                                                                partDic.put (XML_TEXT_ENTITYID, id);
                                                                partDicArray.add (partDic);
                                                                // Stops at the first entityId, so each part dict
                                                                // contributes at most one map. A part dict with no
                                                                // entityId key contributes nothing.
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Example: a matching dict holding two part dicts with entityId
                                // strings "a" and "b" yields {type=that type,
                                // partsArray=[{entityId=a}, {entityId=b}]}.
                                pageDic.put (XML_TEXT_PARTSARRAY, partDicArray);
                                pageDicArray.add (pageDic);
                            }
                        }
                    }
                    return pageDicArray;
                }
            }
        }
        return null;
    }

    /**
     * Each list element must be a Map with an LbPageType under "type" and a List under
     * "partsArray". That list's elements must be Maps with a String under "entityId". Other shapes
     * fail the casts with ClassCastException, and a missing type or parts list gives a
     * NullPointerException.
     */
    public static void
    save (List<Object> pageDicArray, File file) {

        Document doc = XmlUtils.newDocument ();
        Element docElem = doc.createElement (XML_TAG_PLIST);
        {
            docElem.setAttribute (XML_ATTR_VERSION, XML_TEXT_VERSION);
            doc.appendChild (docElem);
        }
        Element arrayElem = doc.createElement (XML_TAG_ARRAY);
        {
            docElem.appendChild (arrayElem);

            // Every entry is written whatever its type. parse, by contrast, returns only one type.
            for (Object pageDicObj : pageDicArray) {
                @SuppressWarnings("unchecked")
                Map<String,Object> pageDic = (Map<String, Object>)pageDicObj;
                {
                    Element dicElem = doc.createElement (XML_TAG_DICT);
                    {
                        arrayElem.appendChild (dicElem);

                        // Each page dict is written as key/value pairs in a fixed order: key type,
                        // integer, key partsArray, array. This is the order in which parse finds
                        // them by element name.
                        Element typeKeyElem = doc.createElement (XML_TAG_KEY);
                        {
                            typeKeyElem.appendChild (doc.createTextNode (XML_TEXT_TYPE));
                            dicElem.appendChild (typeKeyElem);

                            LbConstants.LbPageType pageType = (LbConstants.LbPageType)pageDic.get (XML_TEXT_TYPE);
                            Element typeElem = doc.createElement (XML_TAG_INTEGER);
                            {
                                // parse reads this decimal text back through Integer.parseInt and
                                // LbPageType.valueOf. For example, an intValue of 3 is written as
                                // the text 3.
                                typeElem.appendChild (doc.createTextNode (String.format ("%d", pageType.intValue ())));
                                dicElem.appendChild (typeElem);
                            }
                        }
                        Element partsArrayKeyElem = doc.createElement (XML_TAG_KEY);
                        {
                            partsArrayKeyElem.appendChild (doc.createTextNode (XML_TEXT_PARTSARRAY));
                            dicElem.appendChild (partsArrayKeyElem);

                            @SuppressWarnings("unchecked")
                            List<Object> partDicArray = (List<Object>)pageDic.get (XML_TEXT_PARTSARRAY);

                            Element partArrayElem = doc.createElement (XML_TAG_ARRAY);
                            {
                                dicElem.appendChild (partArrayElem);

                                for (Object partDicObj : partDicArray) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> partDic = (Map<String, Object>)partDicObj;
                                    {
                                        Element partDicElem = doc.createElement (XML_TAG_DICT);
                                        {
                                            partArrayElem.appendChild (partDicElem);

                                            // Each part becomes a dict holding a single entityId
                                            // key followed by its string value, which is the pair
                                            // parse searches for.
                                            Element partDicKeyElem = doc.createElement (XML_TAG_KEY);
                                            {
                                                partDicKeyElem.appendChild (doc.createTextNode (XML_TEXT_ENTITYID));
                                                partDicElem.appendChild (partDicKeyElem);

                                                Object obId = partDic.get (XML_TEXT_ENTITYID);
                                                Element partDicIdElem = doc.createElement (XML_TAG_STRING);
                                                {
                                                    partDicIdElem.appendChild (doc.createTextNode ((String)obId));
                                                    partDicElem.appendChild (partDicIdElem);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Nothing is written to the file before this call; the whole DOM is built in memory first.
        XmlUtils.saveXMLFile (doc, file);
    }
}
