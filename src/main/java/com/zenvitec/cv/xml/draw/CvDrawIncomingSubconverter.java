/*
 * Converts an incoming draw XML file into a model tree. convert loads the file, finds the
 * namespaced draw root and hands it to parseDrawElement, which reads the header attributes and
 * then calls parseContentsElement to build styles, elements and groups, in that order. Files of
 * version 2 and earlier take the old* path, which renumbers IDs, maps old type codes through the
 * static to* helpers and flattens nested group elements into a separate group table; files of
 * version 3 to 5 are read almost attribute for attribute. The parsed styles, the default-style ID,
 * the old-to-new style ID map and the group map are kept in fields, so each later stage reads what
 * an earlier stage stored. Unit elements import their referenced child models through the
 * context's converter and attach them both to the element and to the draw model.
 */
package com.zenvitec.cv.xml.draw;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.CvConverterUtils;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.style.pen.DrStPenType;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.library.utility.id.DrUtOldIdGenerator;
import com.zenvitec.un.draw2.module.element.DrElementBaseType;
import com.zenvitec.un.draw2.module.element.DrElementType;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.val;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fields below carry state from one parsing stage to the next, so the stages of a single
 * convert call depend on each other's side effects and must run in the order parseDrawElement
 * drives them.
 */
public class CvDrawIncomingSubconverter implements ICvSubconverter
{
    /**
     * ID of the fallback pen style made when a style is missing; null until one is made. It is
     * reset whenever a contents block's styles are parsed or found absent, so at most one default
     * style is created per contents block and every later unstyled element reuses it.
     */
    String m_defaultStyleId;
    /**
     * Old format only: maps each re-encoded group ID to the new IDs of every element nested
     * anywhere inside that group; filled while old elements are parsed and read afterwards by
     * oldCreateGroup.
     */
    protected HashMap<String, ArrayList<String>> m_groupIdMap;
    /**
     * Largest decoded element ID seen in an old-format elements block, later written as the
     * element counter C; for example, IDs decoding to 3, 9 and 5 leave 9.
     */
    protected int m_maxIdCount;
    /**
     * Old-format style ID to re-encoded style ID, built by oldParseStylesElement so that old
     * stroke elements can find their renumbered style from the ID written in the file.
     */
    protected HashMap<String, String> m_stylesIdMap;
    /**
     * Styles model of the contents block being parsed. Once the styles step of
     * parseContentsElement has run it is never null, because an empty model is made when the file
     * has none; element parsing looks styles up here and may add a default style to it.
     */
    protected IModel m_stylesModel;
    /**
     * Format version of the current draw file, set in parseDrawElement; values below 3 select the
     * old-format parsing paths for styles, elements and groups.
     */
    protected int m_version;

    /**
     * Draw model being filled; unit elements add their imported child models to it as well as to
     * their own element.
     */
    IModel _drawModel = null;

    // 旧フォーマットの要素種別を新しい要素種別に変換する
    static int toNewElementType(int oldElementType) {
        int newType;
        // The old codes are UNIT -1, STROKE 1 and GROUP 2. A group maps to NONE because groups
        // become a separate table; any other code, for example 0 or 7, becomes UNKNOWN.
        switch (oldElementType) {
            case CvDrawIncomingSubconverter.DrElementTypeVer2.UNIT:
                newType = DrElementType.UNIT.intValue();
                break;
            case CvDrawIncomingSubconverter.DrElementTypeVer2.STROKE:
                newType = DrElementType.STROKE.intValue();
                break;
            case CvDrawIncomingSubconverter.DrElementTypeVer2.GROUP:
                newType = DrElementType.NONE.intValue();
                break;
            default:
                newType = DrElementType.UNKNOWN.intValue();
                break;
        }
        return newType;
    }

    /**
     * 新しい要素種別を旧フォーマットの要素種別に変換する
     * */
    static int toOldElementType(int newElementType) {
        int oldType;
        // Inverse of toNewElementType: STROKE, UNIT and NONE map back to 1, -1 and 2. Every other
        // new type becomes the old UNKNOWN 0, so only these three kinds survive a round trip.
        if (newElementType == DrElementType.STROKE.intValue())
            oldType = DrElementTypeVer2.STROKE;
        else if (newElementType == DrElementType.UNIT.intValue())
            oldType = DrElementTypeVer2.UNIT;
        else if (newElementType == DrElementType.NONE.intValue())
            oldType = DrElementTypeVer2.GROUP;
        else
            oldType = DrElementTypeVer2.UNKNOWN;
        return oldType;
    }

    /**
     * The old stroke codes are 0, -1 and -2. -1 becomes CALLIGRAPHIC, -2 becomes REDUCED, and 0 or
     * any unlisted code, for example 5, falls through to SIMPLE.
     */
    static int toNewStrokeType(int oldStrokeType) {
        int newType;
        switch (oldStrokeType) {
            case CvDrawIncomingSubconverter.DrStrokeTypeVer2.CALLIGRAPHIC:
                newType = DrStrokeType.CALLIGRAPHIC.intValue();
                break;
            case CvDrawIncomingSubconverter.DrStrokeTypeVer2.REDUCED:
                newType = DrStrokeType.REDUCED.intValue();
                break;
            case CvDrawIncomingSubconverter.DrStrokeTypeVer2.DEFAULT:
            default:
                newType = DrStrokeType.SIMPLE.intValue();
                break;
        }
        return newType;
    }

    /**
     * Inverse of toNewStrokeType. Any new stroke type other than CALLIGRAPHIC and REDUCED, such as
     * FOUNTAIN, is written back as the old default 0.
     */
    static int toOldStrokeType(int newStrokeType) {
        int oldType;
        if (newStrokeType == DrStrokeType.CALLIGRAPHIC.intValue())
            oldType = CvDrawIncomingSubconverter.DrStrokeTypeVer2.CALLIGRAPHIC;
        else if (newStrokeType == DrStrokeType.REDUCED.intValue())
            oldType = CvDrawIncomingSubconverter.DrStrokeTypeVer2.REDUCED;
        else
            oldType = CvDrawIncomingSubconverter.DrStrokeTypeVer2.DEFAULT;
        return oldType;
    }

    /**
     * Every old style code, including eraser, lasso, group and unknown, becomes a pen style, so
     * old files only ever give the new model pen styles.
     */
    static int toNewStyleType(int oldStyleType) {
        int newType;
        switch (oldStyleType) {
            case CvDrawIncomingSubconverter.DrStyleTypeVer2.PEN:
                newType = DrStStyleType.PEN.intValue();
                break;
            case CvDrawIncomingSubconverter.DrStyleTypeVer2.ERASER:
            case CvDrawIncomingSubconverter.DrStyleTypeVer2.LASSO:
            case CvDrawIncomingSubconverter.DrStyleTypeVer2.GROUP:
            case CvDrawIncomingSubconverter.DrStyleTypeVer2.UNKNOWN:
            default:
                newType = DrStStyleType.PEN.intValue();
                break;
        }
        return newType;
    }

    static int toOldStyleType(int newStyleType) {
        int oldType;
        if (newStyleType == DrStStyleType.PEN.intValue())
            oldType = CvDrawIncomingSubconverter.DrStyleTypeVer2.PEN;
        oldType = CvDrawIncomingSubconverter.DrStyleTypeVer2.PEN;
        return oldType;
    }

    /**
     * -1 becomes CALLIGRAPHIC; 0 and every other old pen code become SIMPLE.
     */
    static int toNewPenType(int oldPenType) {
        int newType;
        switch (oldPenType) {
            case CvDrawIncomingSubconverter.DrPenTypeVer2.CALLIGRAPHIC:
                newType = DrStPenType.CALLIGRAPHIC.intValue();
                break;
            case CvDrawIncomingSubconverter.DrPenTypeVer2.DEFAULT:
            default:
                newType = DrStPenType.SIMPLE.intValue();
                break;
        }
        return newType;
    }

    /**
     * Only CALLIGRAPHIC maps back to -1; every other new pen type collapses to the old default 0.
     */
    static int toOldPenType(int newPenType) {
        int oldType;
        if (newPenType == DrStPenType.CALLIGRAPHIC.intValue())
            oldType = CvDrawIncomingSubconverter.DrPenTypeVer2.CALLIGRAPHIC;
        else
            oldType = CvDrawIncomingSubconverter.DrPenTypeVer2.DEFAULT;
        return oldType;
    }
    
    /**
     * Accepts an item only when its context is a directory conversion context. In that case
     * fillIncomingItem is called with the $draw marker before true is returned; any other context
     * gets false and the item is left untouched.
     */
    @Override
    public boolean accept(CvConvertItem item) {

        val ctx = CmUtils.as(item.context, CvDirectoryConvertContext.class);
        if(ctx == null){
            return false;
        }

        ctx.fillIncomingItem(item, "$draw");

        return true;
    }

    /**
     * convert casts the context without a check, so it relies on accept having returned true for
     * this item.
     */
    @Override
    public void convert(CvConvertItem item) {
        val ctx = (CvDirectoryConvertContext)item.context;
        File incomingPath = ctx.makeExternalFilePath(item.externalRef, false);
        Document incomingDoc = XmlUtils.loadXMLFile(incomingPath);

        // The root must be a draw element in the draw 1.0 namespace. A missing or differently
        // named root aborts with error CV0021 rather than yielding an empty model.
        Element rootElem = XmlUtils.Incoming.getChildElementByName(incomingDoc, "draw", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        if (rootElem == null) {
            String message = String.format("invalid file. root element is null for %s", "draw") ;
            throw new CmException("CV0021", message);
        }

        // The item's own model is the draw model that all parsed data goes into.
        parseDrawElement(rootElem, item.model, ctx);
    }

    /**
     * Key identifying this subconverter; it matches the name of the root element that convert
     * expects.
     */
    @Override
    public String getKey() {
        return "draw";
    }

    /**
     * Reads the header first, then the contents, and sets the model version afterwards. The
     * version check has to come before contents parsing, because m_version selects the old or new
     * paths below.
     */
    void parseDrawElement(Element drawElem, IModel drawModel, CvDirectoryConvertContext ctx) {
        int version;

        // Stored first so that unit elements met during contents parsing can add their child
        // models to this draw model.
        _drawModel = drawModel;

        version = XmlUtils.Incoming.getAttributeAsModelVersion(drawElem, drawModel, "version");
        // A negative result is taken as no usable version. The model then gets version 2, which
        // selects the old-format paths.
        if (version < 0) {
            drawModel.setProperty("!version", 2);
        }
        XmlUtils.Incoming.getAttributeAsString(drawElem, drawModel, "unitId", "unit-id");

        // Reads the stored version back so that later stages see one value, with 0 if the property
        // is absent. Versions above 5 are rejected with CV0050 before any contents are read;
        // version 6 fails here, while 5 continues.
        m_version = drawModel.getPropertyAsInt("!version", 0);
        if(m_version > 5) {
            String message = String.format("invalid version. %s version is %d; expected: %s", "draw", m_version, "draw");
            throw new CmException("CV0050", message);
        }
        // Each getAttributeAs* call copies the XML attribute named by the last argument into the
        // model property named by the third, converting the value to the given type. Here the
        // revision counters and the loaded and modified version and revision go in as ints.
        XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "R", "revision");
        XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "LV", "loaded-version");
        XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "LR", "loaded-revision");
        XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "MV", "modified-version");
        XmlUtils.Incoming.getAttributeAsInt(drawElem, drawModel, "MR", "modified-revision");

        XmlUtils.Incoming.getAttributeAsString(drawElem, drawModel, "SC", "start-count");

        // Placement of the draw (position, size, rotation and content scale), copied as doubles
        // under the same names.
        XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "x", "x");
        XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "y", "y");
        XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "width", "width");
        XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "height", "height");
        XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "rotation", "rotation");
        XmlUtils.Incoming.getAttributeAsDouble(drawElem, drawModel, "contentScale", "contentScale");

        // The contents block is optional; without it the model gets no M property, and no styles,
        // elements or groups are parsed.
        Element contentsElems = XmlUtils.Incoming.getChildElementByName(drawElem,"contents", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        if (contentsElems != null) {
            IModel contentsModel;
            contentsModel = parseContentsElement(contentsElems, drawModel, ctx);
            drawModel.setProperty("M", contentsModel);
        }

        // バージョン4未満は4として扱う
        drawModel.setVersion((m_version < 4) ? 4 : m_version);

        // Additional data under the draw element is parsed into a string map and saved as model
        // properties by the shared converter helpers.
        Element additionalsElem = CvConverterUtils.childAdditionalsElement(drawElem);
        if (additionalsElem != null) {
            Map<String,String> additionalsDic;
            additionalsDic = CvConverterUtils.parseAdditionalsElement(additionalsElem);
            CvConverterUtils.saveAdditionalsProperty(additionalsDic, drawModel);
        }
    }

    IModel parseContentsElement(Element contentsElem, IModel drawModel, CvDirectoryConvertContext ctx) {
        // Builds the contents model in a fixed order: styles, then elements, then groups. Each
        // stage depends on the fields filled by the one before it.
        IModel contentsModel = drawModel.getModelManager().newModel("M");

        // Cleared first so that a styles model from an earlier parse is never used for this
        // contents block.
        m_stylesModel = null;
        Element stylesElems = XmlUtils.Incoming.getChildElementByName(contentsElem,"styles", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        // Styles are parsed before elements because stroke, shape and arrow elements resolve their
        // style-id against m_stylesModel and, in old files, against m_stylesIdMap.
        if (stylesElems != null) {
            if (m_version >= 3) {
                IModel stylesModel;
                stylesModel = parseStylesElement(stylesElems, contentsModel, ctx);
                m_stylesModel = stylesModel;
                contentsModel.setProperty("SM", stylesModel);
            } else {
                IModel stylesModel;
                stylesModel = oldParseStylesElement(stylesElems, contentsModel, ctx);
                m_stylesModel = stylesModel;
                contentsModel.setProperty("SM", stylesModel);
            }
        }
        // Without a styles block, an empty styles model is made so that element parsing can still
        // look styles up and add a default style. This model is not stored under SM here.
        if (m_stylesModel == null) {
            m_stylesModel = contentsModel.getModelManager().newModel("SM");
            m_defaultStyleId = null;
        }

        // The elements block is optional. Version 3 and later read elements as they stand; earlier
        // versions go through the old parser, which renumbers IDs and flattens groups.
        Element elemsElems = XmlUtils.Incoming.getChildElementByName(contentsElem,"elements", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        if (elemsElems != null) {
            if (m_version >= 3) {
                IModel elemsModel;
                elemsModel = parseElemsElement(elemsElems, contentsModel, ctx);
                contentsModel.setProperty("EM", elemsModel);
            } else {
                IModel elemsModel;
                elemsModel = oldParseElemsElement(elemsElems, contentsModel, ctx);
                contentsModel.setProperty("EM", elemsModel);
            }
        }

        // Groups come last. New files carry an explicit groups block, while old files have none
        // and their groups are rebuilt from m_groupIdMap, which old element parsing filled; on the
        // old path a GM model is always stored, even when it is empty.
        if(m_version >= 3){
            Element groupsElem = XmlUtils.Incoming.getChildElementByName(contentsElem,"groups", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            if (groupsElem != null) {
                IModel groupsModel = parseGroupsElement(groupsElem, contentsModel, ctx);
                contentsModel.setProperty("GM", groupsModel);
            }
        } else {
            IModel groupsModel = oldCreateGroup(contentsModel);
            contentsModel.setProperty("GM", groupsModel);
        }
        return contentsModel;
    }

    //
    // Element : styles
    //
    protected IModel parseStylesElement(Element stylesElem, IModel contentsModel, CvDirectoryConvertContext ctx) {
        IModel stylesModel = contentsModel.getModelManager().newModel("SM");
        // The ID counter is kept under C! as the string the file gives.
        XmlUtils.Incoming.getAttributeAsString(stylesElem, stylesModel, "C!", "id-count");

        // No default style exists yet for this block; element parsing creates one if an element's
        // style cannot be found.
        m_defaultStyleId = null;

        NodeList styleElems = XmlUtils.Incoming.listChildElementsByName(stylesElem,"style", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        if (styleElems != null) {
            for (int idx = 0; idx < styleElems.getLength(); ++idx) {
                Node styleNode = styleElems.item(idx);
                if (styleNode != null && styleNode instanceof Element) {
                    Element styleElem = (Element)styleNode;
                    IModel styleModel = parseStyleElement(styleElem, stylesModel, ctx);
                    String styleId = styleModel.getPropertyAsString("I");
                    if (styleId != null) {
                        stylesModel.setProperty(styleId, styleModel);
                    }
                }
            }
        }
        return stylesModel;
    }

    // Elemet : styles (旧フォーマット)
    // IDを新しい形式に振り直す
    // IDの無いスタイルがあった場合はデフォルトのペンスタイルを追加する
    protected IModel oldParseStylesElement(Element stylesElem, IModel contentsModel, CvDirectoryConvertContext ctx) {
        IModel stylesModel = contentsModel.getModelManager().newModel("SM");

        // Fresh map for this file, from old style ID to new style ID, read later by
        // oldParseElemElement.
        m_stylesIdMap = new HashMap<String, String>();
        m_defaultStyleId = null;
        // maxIdCount tracks the largest decoded style ID. The default style, if one is needed,
        // takes the next number, and the final value becomes the new C! counter.
        int maxIdCount = 0;
        boolean missStyle = false;

        NodeList styleElems = XmlUtils.Incoming.listChildElementsByName(stylesElem,"style", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        if (styleElems != null) {
            for (int idx = 0; idx < styleElems.getLength(); ++idx) {
                Node styleNode = styleElems.item(idx);

                if (styleNode instanceof Element) {
                    // The DOM returns an empty string for a missing attribute, so both null and
                    // empty count as missing. Such styles are skipped and only flagged, so that
                    // one default style stands in for all of them.
                    String styleId = ((Element) styleNode).getAttribute("id");
                    if (styleId == null || styleId.length() == 0  ) {
                        missStyle = true;
                        continue;
                    }
                }

                if (styleNode != null && styleNode instanceof Element) {
                    Element styleElem = (Element)styleNode;
                    IModel styleModel = parseStyleElement(styleElem, stylesModel, ctx);

                    // The old ID is decoded to a number and re-encoded in the new ID form. The
                    // pair is recorded so that strokes naming the old ID find the renumbered
                    // style.
                    String oldId = styleModel.getPropertyAsString("I");
                    int idCount = DrUtOldIdGenerator.Decode(oldId);
                    if (maxIdCount < idCount) {
                        maxIdCount = idCount;
                    }
                    String newId = DrUtIdGenerator.stringFromNumber(idCount);
                    styleModel.setProperty("I", newId);
                    m_stylesIdMap.put(oldId, newId);

                    if (newId != null) {
                        stylesModel.setProperty(newId, styleModel);
                    }
                }
            }

            // Example: styles decoding to 3 and 7 plus one style without an ID give a default
            // style numbered 8, and C! becomes 8. Without a missing style, C! would be 7.
            if(missStyle){
                maxIdCount++;
                m_defaultStyleId = DrUtIdGenerator.stringFromNumber(maxIdCount);
                IModel styleModel = stylesModel.getModelManager().newModel("S");
                styleModel.setProperty("I", m_defaultStyleId);
                styleModel.setProperty("T", DrStStyleType.PEN.intValue());
                styleModel.setProperty("P", DrStPenType.SIMPLE.intValue());
                styleModel.setProperty("W", 2);
                stylesModel.setProperty(m_defaultStyleId, styleModel);
            }
        }
        // Written even when there are no style children, in which case the counter is encoded from
        // 0.
        stylesModel.setProperty("C!",DrUtIdGenerator.stringFromNumber(maxIdCount));

        return stylesModel;
    }

    // Element: style
    IModel parseStyleElement(Element styleElem, IModel stylesModel, CvDirectoryConvertContext ctx) {
        // Builds one style model and is used by both the new and the old styles parsers; m_version
        // decides whether type codes are taken as they are or translated.
        IModel styleModel = stylesModel.getModelManager().newModel("S");

        XmlUtils.Incoming.getAttributeAsString(styleElem, styleModel, "I", "id");
        if (m_version >= 3) {
            XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "T", "type");
        } else {
            // Old files store style types in the old numbering. The checker translates each value
            // read, turning every code into PEN, and passes null through unchanged.
            XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "T", "type", new XmlUtils.Incoming.IChecker<Integer>() {
                @Override
                public Integer check(Integer oldStyleType) {
                    return (oldStyleType != null) ? CvDrawIncomingSubconverter.toNewStyleType(oldStyleType) : null;
                }
            });
        }
        if (m_version >= 3) {
            XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "P", "pen-type");
        } else {
            // Old pen types are translated: -1 becomes CALLIGRAPHIC and everything else becomes
            // SIMPLE.
            XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "P", "pen-type", new XmlUtils.Incoming.IChecker<Integer>() {
                @Override
                public Integer check(Integer oldPenType) {
                    return (oldPenType != null) ? CvDrawIncomingSubconverter.toNewPenType(oldPenType) : null;
                }
            });
        }
        // Drawing parameters: width, color, alpha, line cap, join, miter limit and dash list,
        // followed by fill type, fill colors, fill alpha and the arrow settings.
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "W", "width");
        XmlUtils.Incoming.getAttributeAsString(styleElem, styleModel, "C", "color");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "A", "alpha");
        XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "c", "cap");
        XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "j", "join");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "m", "miter-limit");
        XmlUtils.Incoming.getAttributeAsDoubleList(styleElem, styleModel, "d", "dash");
        XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "ft", "fill-type");
        XmlUtils.Incoming.getAttributeAsStringList(styleElem, styleModel, "fc", "fill-color");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "fa", "fill-alpha");
        XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "h", "arrow-type");
        XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "p", "arrow-pos");
        XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "r", "arrow-ratio");

        XmlUtils.Incoming.getAttributeAsInt(styleElem, styleModel, "t", "ink-type");
        if(m_version >= 3) {
            // From version 3 on, ink-colors is already a list of color strings and is read
            // directly.
            XmlUtils.Incoming.getAttributeAsStringList(styleElem, styleModel, "c", "ink-colors");
        } else {
            // 旧フォーマットでは数値列で保持されているので色文字列に変換する
            String inkColors = styleElem.getAttribute("ink-colors");
            // For example, an old ink-colors value of "255,0,0,0,128,255" becomes ["ff0000",
            // "0080ff"]. A value with fewer than two colors leaves c unset.
            ArrayList<Object> inkColorList = colorArrayFromNumArrayString(inkColors);
            if (inkColorList != null) {
                styleModel.setProperty("c", inkColorList);
            }
        }
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "a", "pen-angle");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "r", "pen-rate");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "r", "trans");

        // b0 to b5, e0 to e5 and t0 to t5 are copied as doubles under the same names.
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b0", "b0");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b1", "b1");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b2", "b2");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b3", "b3");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b4", "b4");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "b5", "b5");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e0", "e0");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e1", "e1");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e2", "e2");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e3", "e3");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e4", "e4");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "e5", "e5");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t0", "t0");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t1", "t1");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t2", "t2");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t3", "t3");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t4", "t4");
        XmlUtils.Incoming.getAttributeAsDouble(styleElem, styleModel, "t5", "t5");

        return styleModel;
    }

    //
    // Element : elements
    //
    IModel parseElemsElement(Element elemsElem, IModel contentsModel, CvDirectoryConvertContext ctx) {
        // New-format elements are added to the elements model in document order, and the id-count
        // attribute is kept as given under C.
        IModel elemsModel = contentsModel.getModelManager().newModel("EM");
        XmlUtils.Incoming.getAttributeAsString(elemsElem, elemsModel, "C", "id-count");

        NodeList elemElems = XmlUtils.Incoming.listChildElementsByName(elemsElem,"element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        if (elemElems != null) {
            int max = elemElems.getLength();
            for (int idx = 0; idx < max; ++idx) {
                Node elemNode = elemElems.item(idx);
                if (elemNode != null && elemNode instanceof Element) {
                    IModel elemModel = parseElemElement((Element)elemNode, elemsModel, ctx);
                    elemsModel.add(elemModel);
                }
            }
        }
        return elemsModel;
    }

    // Element:  element
    protected IModel parseElemElement(Element elemElem, IModel elemsModel, CvDirectoryConvertContext ctx) {
        // Reads the attributes shared by all element kinds, then branches on the raw type
        // attribute. A missing or unparsable type reads as UNKNOWN, which matches no branch and
        // leaves only the shared properties.
        IModel elemModel = elemsModel.getModelManager().newModel("E");

          XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "I", "id");
          XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "T", "type");
          XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "B", "base-type");
          XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "A", "angle");
          XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "C", "contentscale");
          // Boolean flags go through getAttributeAsBool, which accepts both numeric and true/false
          // text.
          getAttributeAsBool(elemElem, elemModel, "S?", "is-select");

          getAttributeAsBool(elemElem, elemModel, "M?", "is-move");
          getAttributeAsBool(elemElem, elemModel, "R?", "is-resize");
          getAttributeAsBool(elemElem, elemModel, "V?", "is-reverse");

          getAttributeAsBool(elemElem, elemModel, "O?", "is-rotate");
          getAttributeAsBool(elemElem, elemModel, "E?", "is-erase");
          getAttributeAsBool(elemElem, elemModel, "PE", "pre-edit");

          XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PR", "pre-angle");
          XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PS", "pre-contentscale");
          // uIC, uIT and uIR hold the creator, creation time and collaboration room.
          XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "uIC", "creator");
          XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "uIT", "creation-time");
          XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "uIR", "collaboration-room");

        String type = elemElem.getAttribute("type");
        int intType = CmUtils.toInt(type, DrElementType.UNKNOWN.intValue());
        if (intType == DrElementType.STROKE.intValue()) {
            XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "t", "stroke-type");
            // The DOM returns an empty string for a missing attribute, so the null test alone does
            // not detect absence; the fallback below runs whenever the lookup finds no model.
            String styleId = elemElem.getAttribute("style-id");
            IModel styleModel;
            if (styleId != null) {
                styleModel = m_stylesModel.getPropertyAsModel(styleId);
            } else {
                styleModel = null;
            }
            if (styleModel == null) {
                // When no style matches, a default pen style of width 2 is created once per
                // contents block. Its number is one more than the styles counter C!, which is
                // advanced as well; for example, C! decoding to 5 gives a default style numbered 6
                // and C! 6, and later unstyled strokes reuse it.
                if (m_defaultStyleId == null) {
                    int maxIdCount = 0;
                    String count = m_stylesModel.getPropertyAsString("C!");
                    if (count != null) {
                        maxIdCount = (int)DrUtIdGenerator.numberFromString(count);
                    }
                    maxIdCount++;
                    m_defaultStyleId = DrUtIdGenerator.stringFromNumber(maxIdCount);
                    IModel styleModel2 = m_stylesModel.getModelManager().newModel("S");
                    styleModel2.setProperty("I", m_defaultStyleId);
                    styleModel2.setProperty("T", DrStStyleType.PEN.intValue());
                    styleModel2.setProperty("P", DrStPenType.SIMPLE.intValue());
                    styleModel2.setProperty("W", 2);
                    m_stylesModel.setProperty("C!",DrUtIdGenerator.stringFromNumber(maxIdCount));
                    m_stylesModel.setProperty(m_defaultStyleId, styleModel2);
                }

                // ストロークなのにスタイルIDが無いデータだった。
                styleId = m_defaultStyleId;
                // A styleless stroke is forced to REDUCED, replacing any stroke-type read above.
                styleModel = m_stylesModel.getPropertyAsModel(styleId);
                elemModel.setProperty("t",DrStrokeType.REDUCED.intValue());
            }

            // The resolved style model is stored under p rather than the ID string.
            if (styleModel != null) {
                elemModel.setProperty("p", styleModel);
            }

            // Start and end index are doubles; the base ID is kept as a string.
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "s", "start-index");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "e", "end-index");
            XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "b", "base-id");

            XmlUtils.Incoming.getAttributeAsPointArray(elemElem, elemModel, "P", "points");

            // Two sets of six doubles, TA to TY and PA to PY, copied under upper-case keys.
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TA", "ta");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TB", "tb");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TC", "tc");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TD", "td");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TX", "tx");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TY", "ty");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PA", "pa");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PB", "pb");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PC", "pc");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PD", "pd");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PX", "px");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PY", "py");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "d", "reducer-delta");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "z", "zoom");

            // 線分をエンコーディングしたバイナリ
            Attr segattrnode = elemElem.getAttributeNode("segment-data");

            // The presence test uses the attribute node, because getAttribute cannot tell an
            // absent attribute from an empty one. A present value is hex-decoded into g, and a
            // present but empty value gives an empty blob.
            if(segattrnode != null){
                String segmentDataStr = elemElem.getAttribute("segment-data");

                 if(!XmlUtils.isEmpty(segmentDataStr)){
                     byte[] segmentData = HashGenerator.decodeHexString(segmentDataStr);
                     Blob segmentBlob = new Blob(segmentData, "application/octet-stream");
                     elemModel.setProperty("g", segmentBlob);
                 }else{
                     Blob segmentBlob = new Blob(new byte[0], "application/octet-stream");
                     elemModel.setProperty("g", segmentBlob);
                 }
            }else{
                // 属性が無い場合、線分データを使うストローク種別には空データを設定する
                int strokeType = elemModel.getPropertyAsInt("t", DrStrokeType.SIMPLE.intValue());
                // The stroke type read here already includes the REDUCED override for styleless
                // strokes, so those strokes always get an empty segment blob when no segment data
                // exists. A SIMPLE stroke gets no g at all.
                if( strokeType == DrStrokeType.CALLIGRAPHIC.intValue()
                        || strokeType == DrStrokeType.REDUCED.intValue()
                        || strokeType == DrStrokeType.FOUNTAIN.intValue()
                        ){
                    Blob segmentBlob = new Blob(new byte[0], "application/octet-stream");
                    elemModel.setProperty("g", segmentBlob);
                }
            }


            // ペンストローク属性
            Attr attrnode = elemElem.getAttributeNode("penattr-data");
            // Same hex-to-blob handling for q, except that an absent attribute leaves q unset for
            // every stroke type.
            if(attrnode != null){
                String penattrDataStr = elemElem.getAttribute("penattr-data");

                 if(!XmlUtils.isEmpty(penattrDataStr)){
                     byte[] penattrdData = HashGenerator.decodeHexString(penattrDataStr);
                     Blob penattrBlob = new Blob(penattrdData, "application/octet-stream");
                     elemModel.setProperty("q", penattrBlob);
                 }else{
                     Blob penattrBlob = new Blob(new byte[0], "application/octet-stream");
                     elemModel.setProperty("q", penattrBlob);
                 }
            }

            // sc and wc are copied as doubles under the same names.
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "sc", "sc");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "wc", "wc");
        } else if (intType == DrElementType.SHAPE.intValue()) {
            // A shape has a box, a translation, sizes and p* values as doubles, then RX? to PRY?
            // flags and its shape type.
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "X", "x");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "Y", "y");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "W", "w");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "H", "h");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TX", "tx");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TY", "ty");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "SW", "sw");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "SH", "sh");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PX", "px");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PY", "py");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PW", "pw");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PH", "ph");
            getAttributeAsBool(elemElem, elemModel, "RX?", "rx");
            getAttributeAsBool(elemElem, elemModel, "RY?", "ry");
            getAttributeAsBool(elemElem, elemModel, "PRX?", "prx");
            getAttributeAsBool(elemElem, elemModel, "PRY?", "pry");

            XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "t", "shape-type");

            // スタイルID
            String styleId = elemElem.getAttribute("style-id");
            IModel styleModel = null;
            // Unlike strokes, shapes without a matching style get no p property and no default
            // style.
            if (styleId != null) {
                styleModel = m_stylesModel.getPropertyAsModel(styleId);
            }

            if (styleModel != null) {
                elemModel.setProperty("p", styleModel);
            }

            // 可変内容を扱うGenericShape要素の任意アトリビュートのロード.
            String name;
            NamedNodeMap nodeList;
            int length;
            Node node;
            String value, valueType;
            nodeList = elemElem.getAttributes();
            length = nodeList.getLength();
            // Copies every attribute named shapeProp-<name> that has a non-empty value into the
            // model under <name>; the excluded names are the fixed attributes read above.
            for (int attrIdx = 0; attrIdx < length; attrIdx++) {
                node = nodeList.item(attrIdx);
                name = node.getNodeName();
                if ((name != null) && (!name.equals("id")) && (!name.equals("type")) && (!name.equals("base-type")) && (!name.equals("angle"))
                    && (!name.equals("contentscale")) && (!name.equals("is-select"))
                    && (!name.equals("is-move")) && (!name.equals("is-resize")) && (!name.equals("is-reverse")) && (!name.equals("is-rotate")) && (!name.equals("is-erase"))
                    && (!name.equals("pre-edit")) && (!name.equals("pre-angle")) && (!name.equals("pre-contentscale"))
                    && (!name.equals("creator")) && (!name.equals("creation-time")) && (!name.equals("collaboration-room"))
                    && !name.equals("x") && !name.equals("y") && !name.equals("w")&& !name.equals("h")
                    && !name.equals("tx") && !name.equals("ty")
                    && !name.equals("sw") && !name.equals("sh")
                    && !name.equals("px") && !name.equals("py") && !name.equals("pw") && !name.equals("ph")
                    && (!name.equals("rx")) && (!name.equals("ry")) && (!name.equals("prx")) && (!name.equals("pry"))
                    && (!name.equals("shape-type")) && !name.equals("style-id")
                    && name.startsWith("shapeProp-")) {

                    // shapeProp-を除去した名前でモデルに登録する.
                    final String SHAPEPROP_ARG_NAME = "shapeProp-";
                    final String SHAPEPROPTYPE_ARG_NAME = "shapePropType-";
                    final String SHAPEPROPTYPE_ARG_TYPE_STR = "s";
                    final String SHAPEPROPTYPE_ARG_TYPE_BOOL = "b";
                    final String SHAPEPROPTYPE_ARG_TYPE_NUM = "n";

                    final String SHAPEPROPTYPE_ARG_TYPE_STR_ARRAY = "sa";
                    final String SHAPEPROPTYPE_ARG_TYPE_BOOL_ARRAY = "ba";
                    final String SHAPEPROPTYPE_ARG_TYPE_NUM_ARRAY = "na";
                    final String SHAPEPROPTYPE_ARG_TYPE_POINT_ARRAY = "pa";

                    // Empty values are skipped, so an empty shapeProp- attribute leaves no
                    // property.
                    value = node.getNodeValue();
                    if ((value != null) && (value.length() > 0)) {
                        // valueの型に応じて変換.
                        String propName = name.substring(SHAPEPROP_ARG_NAME.length());

                        // 型情報.
                        Attr argTypeNode = elemElem.getAttributeNode(
                                SHAPEPROPTYPE_ARG_NAME + propName);

                        // Without a shapePropType-<name> partner, the value stays a string. With
                        // one, s stores a string, b a boolean, n a double, sa and na comma-split
                        // arrays, and pa keeps the string only if PointArray.parse accepts it; ba
                        // and unknown codes store nothing. Example: shapeProp-radius="4.5" with
                        // shapePropType-radius="n" gives radius = 4.5.
                        if (argTypeNode == null) {
                            elemModel.setProperty(propName, value);
                        } else {
                            valueType = argTypeNode.getValue();
                            if (SHAPEPROPTYPE_ARG_TYPE_STR.equals(valueType)) {
                                elemModel.setProperty(propName, value);
                            } else if (SHAPEPROPTYPE_ARG_TYPE_BOOL.equals(valueType)) {
                                setPropertyAsBool(elemModel, propName, value);
                            } else if (SHAPEPROPTYPE_ARG_TYPE_NUM.equals(valueType)) {
                                Double doubleValue = CmUtils.toDouble(value);
                                if (doubleValue != null) {
                                    elemModel.setProperty(propName, doubleValue);
                                }
                            } else if (SHAPEPROPTYPE_ARG_TYPE_STR_ARRAY.equals(valueType)) {
                                setPropertyAsArray(elemModel, propName, value, new XmlUtils.Incoming.IObjectGenerator() {
                                    @Override
                                    public Object generate(String value) {
                                        return value;
                                    }
                                });
                            } else if (SHAPEPROPTYPE_ARG_TYPE_BOOL_ARRAY.equals(valueType)) {
                                // 未対応
                            } else if (SHAPEPROPTYPE_ARG_TYPE_NUM_ARRAY.equals(valueType)) {
                                setPropertyAsArray(elemModel, propName, value, new XmlUtils.Incoming.IObjectGenerator() {
                                    @Override
                                    public Object generate(String value) {
                                        return CmUtils.toDouble(value);
                                    }
                                });
                            } else if (SHAPEPROPTYPE_ARG_TYPE_POINT_ARRAY.equals(valueType)) {
                                if (PointArray.parse(value) != null)
                                    elemModel.setProperty(propName, value);
                            }
                        }
                    }
                }
            }

            // Child Elements
            NodeList segmentElems = XmlUtils.Incoming.listChildElementsByName(elemElem,"shape-segment", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            // shape-segment children become segment models, added to the element in document
            // order.
            if (segmentElems != null) {
                int max = segmentElems.getLength();
                for (int idx = 0; idx < max; ++idx) {
                    Node segmentNode = segmentElems.item(idx);
                    if (segmentNode != null && segmentNode instanceof Element) {
                        Element segmentElem = (Element)segmentNode;
                        IModel segmentModel = parseSegmentElement(segmentElem, elemModel, ctx);
                        elemModel.add(segmentModel);
                    }
                }
            }
        } else if (intType == DrElementType.UNIT.intValue()) {
            // A unit has a box, a translation, sizes and p* values plus flags, and it may
            // reference a child model.
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "X", "x");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "Y", "y");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "W", "w");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "H", "h");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TX", "tx");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TY", "ty");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "SW", "sw");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "SH", "sh");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PX", "px");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PY", "py");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PW", "pw");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PH", "ph");

            getAttributeAsBool(elemElem, elemModel, "RX?", "rx");
            getAttributeAsBool(elemElem, elemModel, "RY?", "ry");
            getAttributeAsBool(elemElem, elemModel, "PRX?", "prx");
            getAttributeAsBool(elemElem, elemModel, "PRY?", "pry");

            // unit refのロード
            String refStr = elemElem.getAttribute("ref");

            // The ref names another model, which the context's converter imports. The result is
            // set on the element under u and is also added to the draw model when one has been
            // set.
            if (!XmlUtils.isEmpty(refStr)) {
                // 子Childモデルの取得.
                IModel childUnitModel = ctx.converter.importModels(refStr, ctx);

                // 要素モデルに子Unitを設定する
                elemModel.setProperty("u", childUnitModel );

                // drawモデルにも子Unitを追加する
                if(_drawModel != null)
                    _drawModel.add(childUnitModel);
            }
        } else if (intType == DrElementType.ARROW.intValue()) {

            // An arrow reads points and the same two six-value sets as a stroke, plus its arrow
            // type.
            XmlUtils.Incoming.getAttributeAsPointArray(elemElem, elemModel, "P", "points");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TA", "ta");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TB", "tb");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TC", "tc");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TD", "td");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TX", "tx");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "TY", "ty");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PA", "pa");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PB", "pb");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PC", "pc");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PD", "pd");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PX", "px");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "PY", "py");

            XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "a", "arrow-type");

            // スタイルID
            String styleId = elemElem.getAttribute("style-id");
            IModel styleModel = null;
            // As with shapes, an arrow whose style cannot be found gets no p property and no
            // default style.
            if (styleId != null) {
                styleModel = m_stylesModel.getPropertyAsModel(styleId);
            }
            if (styleModel != null) {
                elemModel.setProperty("p", styleModel);
            }

            // "path"
            XmlUtils.Incoming.getAttributeAsIntList(elemElem, elemModel, "i", "path-info");

            // "extra-enabled"
            getAttributeAsBool(elemElem, elemModel, "e", "extra-enabled");

            // 可変内容を扱うGenericShape要素の任意アトリビュートのロード.
            String name;
            NamedNodeMap nodeList;
            int length;
            Node node;
            String value, valueType;
            // Same shapeProp- copying as for shapes, but with the arrow's own fixed attribute
            // names excluded.
            nodeList = elemElem.getAttributes();
            length = nodeList.getLength();
            for (int attrIdx = 0; attrIdx < length; attrIdx++) {
                node = nodeList.item(attrIdx);
                name = node.getNodeName();
                if ((name != null) && (!name.equals("id")) && (!name.equals("type")) && (!name.equals("base-type")) && (!name.equals("angle"))
                        && (!name.equals("contentscale")) && (!name.equals("is-select"))
                        && (!name.equals("is-move")) && (!name.equals("is-resize")) && (!name.equals("is-reverse")) && (!name.equals("is-rotate")) && (!name.equals("is-erase"))
                        && (!name.equals("pre-edit")) && (!name.equals("pre-angle")) && (!name.equals("pre-contentscale"))
                        && (!name.equals("creator")) && (!name.equals("creation-time")) && (!name.equals("collaboration-room"))
                        && (!name.equals("points")) && (!name.equals("ta")) && (!name.equals("tb")) && (!name.equals("tc")) && (!name.equals("td"))
                        && (!name.equals("tx")) && (!name.equals("ty"))
                        && (!name.equals("pa")) && (!name.equals("pb")) && (!name.equals("pc")) && (!name.equals("pd"))
                        && (!name.equals("px")) && (!name.equals("py"))
                        && !name.equals("arrow-type")
                        && (!name.equals("style-id")) && (!name.equals("path-info")) && (!name.equals("extra-enabled"))
                        && name.startsWith("shapeProp-")) {

                    // shapeProp-を除去した名前でモデルに登録する.
                    final String SHAPEPROP_ARG_NAME = "shapeProp-";
                    final String SHAPEPROPTYPE_ARG_NAME = "shapePropType-";
                    final String SHAPEPROPTYPE_ARG_TYPE_STR = "s";
                    final String SHAPEPROPTYPE_ARG_TYPE_BOOL = "b";
                    final String SHAPEPROPTYPE_ARG_TYPE_NUM = "n";

                    final String SHAPEPROPTYPE_ARG_TYPE_STR_ARRAY = "sa";
                    final String SHAPEPROPTYPE_ARG_TYPE_BOOL_ARRAY = "ba";
                    final String SHAPEPROPTYPE_ARG_TYPE_NUM_ARRAY = "na";
                    final String SHAPEPROPTYPE_ARG_TYPE_POINT_ARRAY = "pa";

                    value = node.getNodeValue();
                    if ((value != null) && (value.length() > 0)) {
                        // valueの型に応じて変換.
                        String propName = name.substring(SHAPEPROP_ARG_NAME.length());

                        // 型情報.
                        Attr argTypeNode = elemElem.getAttributeNode(
                                SHAPEPROPTYPE_ARG_NAME + propName);

                        if (argTypeNode == null) {
                            elemModel.setProperty(propName, value);
                        } else {
                            valueType = argTypeNode.getValue();
                            if (SHAPEPROPTYPE_ARG_TYPE_STR.equals(valueType)) {
                                elemModel.setProperty(propName, value);
                            } else if (SHAPEPROPTYPE_ARG_TYPE_BOOL.equals(valueType)) {
                                setPropertyAsBool(elemModel, propName, value);
                            } else if (SHAPEPROPTYPE_ARG_TYPE_NUM.equals(valueType)) {
                                Double doubleValue = CmUtils.toDouble(value);
                                if (doubleValue != null) {
                                    elemModel.setProperty(propName, doubleValue);
                                }
                            } else if (SHAPEPROPTYPE_ARG_TYPE_STR_ARRAY.equals(valueType)) {
                                setPropertyAsArray(elemModel, propName, value, new XmlUtils.Incoming.IObjectGenerator() {
                                    @Override
                                    public Object generate(String value) {
                                        return value;
                                    }
                                });
                            } else if (SHAPEPROPTYPE_ARG_TYPE_BOOL_ARRAY.equals(valueType)) {
                                // 未対応
                            } else if (SHAPEPROPTYPE_ARG_TYPE_NUM_ARRAY.equals(valueType)) {
                                setPropertyAsArray(elemModel, propName, value, new XmlUtils.Incoming.IObjectGenerator() {
                                    @Override
                                    public Object generate(String value) {
                                        return CmUtils.toDouble(value);
                                    }
                                });
                            } else if (SHAPEPROPTYPE_ARG_TYPE_POINT_ARRAY.equals(valueType)) {
                                if (PointArray.parse(value) != null)
                                    elemModel.setProperty(propName, value);
                            }
                        }
                    }
                }
            }

        }

        return elemModel;
    }

  //
  // Element 線分（shapeの構成要素）
  //
  IModel parseSegmentElement(Element elemElem, IModel elemModel, CvDirectoryConvertContext ctx) {
      // A shape segment keeps its type, points and visible and boundable flags in an S model,
      // which the caller adds to the shape element.
      IModel segmentModel = elemModel.getModelManager().newModel("S");

      XmlUtils.Incoming.getAttributeAsInt(elemElem, segmentModel, "T", "type");
      XmlUtils.Incoming.getAttributeAsPointArray(elemElem, segmentModel, "P", "points");

      getAttributeAsBool(elemElem, segmentModel, "V", "is-visible");
      getAttributeAsBool(elemElem, segmentModel, "B", "is-boundable");
      return segmentModel;
  }

    //
    // Element : elements
    //
    IModel oldParseElemsElement(Element elemsElem, IModel contentsModel, CvDirectoryConvertContext ctx) {
        // Resets the group map and the ID maximum, then walks the top-level elements. Groups
        // recurse through the two old parsers, so every leaf element ends up flat in elemsModel.
        IModel elemsModel = contentsModel.getModelManager().newModel("EM");

        m_groupIdMap = new HashMap<String, ArrayList<String>>();
        m_maxIdCount = 0;

        NodeList elemElems = XmlUtils.Incoming.listChildElementsByName(elemsElem,"element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        if (elemElems != null) {
            int max = elemElems.getLength();
            for (int idx = 0; idx < max; ++idx) {
                Node elemNode = elemElems.item(idx);
                if (elemNode != null && elemNode instanceof Element) {
                    // A null group list means top-level elements belong to no group.
                    oldParseElemsElement((Element)elemNode, elemsModel, null, ctx);
                }
            }
        }

        // The counter C is the largest decoded element ID, for example 9 when the IDs decode to 3,
        // 9 and 5; an empty block gives the encoding of 0.
        elemsModel.setProperty("C",DrUtIdGenerator.stringFromNumber(m_maxIdCount));
        return elemsModel;
    }

    // Element:  element
    // 旧フォーマットではGROUPを表現するためにElementが入れ子になっていたのでフラットに再構成する
    protected void oldParseElemsElement(Element elemElem, IModel parentModel, ArrayList<String> groupIdList, CvDirectoryConvertContext ctx) {
        // Group elements return null after their children have been handled, so only leaf elements
        // get a new ID and join parentModel.
        IModel elemModel = oldParseElemElement(elemElem, parentModel, groupIdList, ctx);

        if(elemModel == null)
            return;

        // The old ID is decoded and re-encoded in the new form, and the running maximum is updated
        // for the C counter.
        String oldId = elemModel.getPropertyAsString("I");
        int idCount = DrUtOldIdGenerator.Decode(oldId);
        if (m_maxIdCount < idCount) {
            m_maxIdCount = idCount;
        }
        String newId = DrUtIdGenerator.stringFromNumber(idCount);
        elemModel.setProperty("I", newId);
        parentModel.add(elemModel);

        // 所属グループ情報
        if(groupIdList != null)
            for(String groupId : groupIdList) {
                // groupIdList holds the IDs of all enclosing groups from outermost to innermost,
                // so the element joins each of them; a stroke inside G2 inside G1 is listed under
                // both G1 and G2.
                ArrayList<String> groupArray = m_groupIdMap.get(groupId);
                if (groupArray != null) {
                    groupArray.add(newId);
                }
            }

        return;
    }

    protected IModel oldParseElemElement(Element elemElem, IModel elemsModel, ArrayList<String> groupIdList, CvDirectoryConvertContext ctx) {
        // The stored type is translated through toNewElementType, but the branches below test the
        // raw old code against the DrElementTypeVer2 constants.
        IModel elemModel = elemsModel.getModelManager().newModel("E");

        XmlUtils.Incoming.getAttributeAsString(elemElem, elemModel, "I", "id");
        XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "T", "type", new XmlUtils.Incoming.IChecker<Integer>() {
            @Override
            public Integer check(Integer oldElementType) {
                return (oldElementType != null) ? CvDrawIncomingSubconverter.toNewElementType(oldElementType) : null;
            }
        });
        XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "A", "angle");

        // Old position values are stored under BX and BY, not X and Y.
        XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "BX", "x");
        XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "BY", "y");
        XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "W", "w");
        XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "H", "h");

        String type = elemElem.getAttribute("type");
        int intType = CmUtils.toInt(type, DrElementType.UNKNOWN.intValue());
        if (intType == DrElementTypeVer2.STROKE) {
            // Old strokes are always point-based.
            elemModel.setProperty("B", DrElementBaseType.POINTS.intValue());

            // Old stroke codes are translated by toNewStrokeType, with null passed through.
            XmlUtils.Incoming.getAttributeAsInt(elemElem, elemModel, "t", "stroke-type", new XmlUtils.Incoming.IChecker<Integer>() {
                @Override
                public Integer check(Integer oldStrokeType) {
                    return (oldStrokeType != null) ? CvDrawIncomingSubconverter.toNewStrokeType(oldStrokeType) : null;
                }
            });

            String oldId = elemElem.getAttribute("style-id");
            // The style is looked up through the old-to-new ID map. With no map or no entry, the
            // stroke falls through to the default style below.
            String newId = (m_stylesIdMap != null) ? m_stylesIdMap.get(oldId) : null;
            IModel styleModel = null;
            if (newId != null) {
                styleModel = m_stylesModel.getPropertyAsModel(newId);
            }

            // Same default-style rule as in the new format: the style is created once, numbered C!
            // plus one, and the stroke is forced to REDUCED.
            if (styleModel == null) {
                if (m_defaultStyleId == null) {
                    int maxIdCount = 0;
                    String count = m_stylesModel.getPropertyAsString("C!");
                    if (count != null) {
                        maxIdCount = (int)DrUtIdGenerator.numberFromString(count);
                    }
                    maxIdCount++;
                    m_defaultStyleId = DrUtIdGenerator.stringFromNumber(maxIdCount);
                    IModel styleModel2 = m_stylesModel.getModelManager().newModel("S");
                    styleModel2.setProperty("I", m_defaultStyleId);
                    styleModel2.setProperty("T", DrStStyleType.PEN.intValue());
                    styleModel2.setProperty("P", DrStPenType.SIMPLE.intValue());
                    styleModel2.setProperty("W", 2);
                    m_stylesModel.setProperty("C!",DrUtIdGenerator.stringFromNumber(maxIdCount));
                    m_stylesModel.setProperty(m_defaultStyleId, styleModel2);
                }

                // ストロークなのにスタイルIDが無いデータだった。
                newId = m_defaultStyleId;
                styleModel = m_stylesModel.getPropertyAsModel(newId);
                elemModel.setProperty("t",DrStrokeType.REDUCED.intValue());
            }

            if (styleModel != null) {
                elemModel.setProperty("p", styleModel);
            }

            XmlUtils.Incoming.getAttributeAsPointArray(elemElem, elemModel, "P", "points");

            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "d", "reducer-delta");
            XmlUtils.Incoming.getAttributeAsDouble(elemElem, elemModel, "z", "zoom");

            // 線分をエンコーディングしたバイナリ
            if(elemElem.getAttributeNode("segment-data") != null) {
                // Same segment-data rules as in the new format: hex-decoded when present, empty
                // when present but blank, and an empty blob for segment-based stroke types when
                // absent.
                String segmentDataStr = elemElem.getAttribute("segment-data");
                if(!XmlUtils.isEmpty(segmentDataStr)){
                    byte[] segmentData = HashGenerator.decodeHexString(segmentDataStr);
                    Blob segmentBlob = new Blob(segmentData, "application/octet-stream");
                    elemModel.setProperty("g", segmentBlob);
                }else{
                    Blob segmentBlob = new Blob(new byte[0], "application/octet-stream");
                    elemModel.setProperty("g", segmentBlob);
                }
            } else {
                // 属性が無い場合、線分データを使うストローク種別には空データを設定する
                int strokeType = elemModel.getPropertyAsInt("t", DrStrokeType.SIMPLE.intValue());
                if( strokeType == DrStrokeType.CALLIGRAPHIC.intValue()
                        || strokeType == DrStrokeType.REDUCED.intValue()
                        || strokeType == DrStrokeType.FOUNTAIN.intValue()
                        ){
                    Blob segmentBlob = new Blob(new byte[0], "application/octet-stream");
                    elemModel.setProperty("g", segmentBlob);
                }
            }

            // internal-angle
            Double value = CmUtils.toDouble(elemElem.getAttribute("internal-angle"));
            if(value != null) {
                elemModel.setProperty("oi", value.doubleValue());
            }
        } else if (intType == DrElementTypeVer2.GROUP) {
            // The group's own ID is re-encoded like element IDs, and an empty member list is
            // registered for it before its children are parsed, so that they can add themselves to
            // it.
            String groupId = DrUtIdGenerator.stringFromNumber(DrUtOldIdGenerator.Decode(elemModel.getPropertyAsString("I")));

            ArrayList<String> groupArray = new ArrayList<String>();
            m_groupIdMap.put(groupId, groupArray);

            // The group ID is pushed onto the shared list of enclosing groups; a top-level group
            // starts a new list.
            if(groupIdList != null) {
                groupIdList.add(groupId);
            } else {
                groupIdList = new ArrayList<String>();
                groupIdList.add(groupId);
            }

            NodeList elemElems = XmlUtils.Incoming.listChildElementsByName(elemElem, "element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            if (elemElems != null) {
                int max = elemElems.getLength();
                for (int idx = 0; idx < max; ++idx) {
                    Node elemNode = elemElems.item(idx);
                    if (elemNode != null && elemNode instanceof Element) {
                        // Children are parsed into the same elemsModel, so nested elements land
                        // flat beside their ancestors.
                        oldParseElemsElement((Element)elemNode, elemsModel, groupIdList, ctx);
                    }
                }
                // Popping restores the list for the group's siblings, and the group itself then
                // yields null so that it is not added as an element.
                groupIdList.remove(groupIdList.size() - 1);
                // GROUP自体は要素として追加しない
                elemModel = null;
            }
        } else if (intType == DrElementTypeVer2.UNIT) {
            // A unit gets a rectangle base type, and E? is set to false on the elements container.
            elemsModel.setProperty("E?", false);
            elemModel.setProperty("B", DrElementBaseType.RECT.intValue());

            // unit refのロード
            String refStr = elemElem.getAttribute("ref");

            // Same ref import as in the new format: the child model goes under u and into the draw
            // model.
            if (!XmlUtils.isEmpty(refStr)) {
                // 子Childモデルの取得.
                IModel childUnitModel = ctx.converter.importModels(refStr, ctx);
                // 要素モデルに子Unitを設定する
                elemModel.setProperty("u", childUnitModel);
                // drawモデルにも子Unitを追加する
                if(_drawModel != null)
                    _drawModel.add(childUnitModel);
            }
        }
        return elemModel;
    }

    //
    // Element : groups
    //
    IModel parseGroupsElement(Element groupsElem, IModel contentsModel, CvDirectoryConvertContext ctx) {
      // Each group element becomes a G model stored under its ID, and id-count is kept under C!.
      IModel groupsModel = contentsModel.getModelManager().newModel("GM");
      XmlUtils.Incoming.getAttributeAsString(groupsElem, groupsModel, "C!", "id-count");

      NodeList groupElems = XmlUtils.Incoming.listChildElementsByName(groupsElem,"group", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
      if (groupElems != null) {
          int max = groupElems.getLength();
          for (int idx = 0; idx < max; ++idx) {
              Node groupNode = groupElems.item(idx);
              if (groupNode != null && groupNode instanceof Element) {
                  // ResultString carries the group ID out of parseGroupElement alongside the
                  // returned model.
                  ResultString groupid = new ResultString();
                  IModel groupModel = parseGroupElement((Element)groupNode, groupsModel, ctx, groupid);

                  if(groupid.value != null)
                    groupsModel.setProperty(groupid.value, groupModel);
              }
          }
      }

      return groupsModel;
    }

    // Element: group
    IModel parseGroupElement(Element groupElem, IModel groupsModel, CvDirectoryConvertContext ctx, ResultString groupid) {
        // Membership is kept as a set: each group-element ID becomes a property with value 0. For
        // example, group g1 listing a, b and a again gives G {a: 0, b: 0}.
        IModel groupModel = groupsModel.getModelManager().newModel("G");

        groupid.value = groupElem.getAttribute("id");
        if (groupid.value == null) {
            groupModel = null;
        } else {
            NodeList elems = XmlUtils.Incoming.listChildElementsByName(groupElem, "group-element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
            if (elems != null) {
                int max = elems.getLength();
                for (int i = 0; i < max; ++i) {
                  Node node = elems.item(i);
                    if (node != null && node instanceof Element) {
                        String elemid = ((Element)node).getAttribute("id");
                        if (elemid != null) {
                            groupModel.setProperty(elemid, 0);
                        }
                    }
                }
            }
        }
        return groupModel;
    }

    /**
     * Builds the reverse map, from element ID to the IDs of the groups that contain it, appending
     * into groupMap, which the caller owns and can reuse across groups. Example: g1 with a and b,
     * and g2 with a, give {a: [g1, g2], b: [g1]}; an element listed twice in one group gets that
     * group twice.
     */
    protected void parseGroupElementForParts(Element groupElem, CvDirectoryConvertContext ctx, HashMap<String, ArrayList<String>> groupMap) {
        String groupId = groupElem.getAttribute("id");

        if (groupId == null) {
            return;
        }

        NodeList elems = XmlUtils.Incoming.listChildElementsByName(groupElem, "group-element", "http://xmlns.zenvitec.com/noteanytime/draw/1.0");
        if (elems != null) {
            int max = elems.getLength();
            for (int i = 0; i < max; ++i) {
                Node node = elems.item(i);
                if (node != null && node instanceof Element) {
                    String elemid = ((Element)node).getAttribute("id");
                    if (elemid != null) {
                        ArrayList<String> groupList = groupMap.get(elemid);
                        if (groupList == null) {
                            groupList = new ArrayList<String>();
                            groupMap.put(elemid, groupList);
                        }
                        groupList.add(groupId);
                    }
                }
            }
        }

        return;
    }

    // 旧フォーマットの要素解析時に集めたグループ情報からグループモデルを構築する
    IModel oldCreateGroup(IModel contentsModel) {
        // Turns m_groupIdMap into group models. Each group gets its member IDs as properties with
        // value 0, and C! is set to the largest group number; with no map or an empty one, the
        // result holds only C!, encoded from 0.
        IModel groupsModel = contentsModel.getModelManager().newModel("GM");

        int maxIdCount = 0;
        if(m_groupIdMap != null) {
            for (String group : m_groupIdMap.keySet()) {
                IModel groupModel = contentsModel.getModelManager().newModel("G");

                // Group keys are already in the new ID form, so numberFromString recovers their
                // numbers.
                int idCount = (int) DrUtIdGenerator.numberFromString(group);
                if (maxIdCount < idCount) {
                    maxIdCount = idCount;
                }

                ArrayList<String> groupArray = m_groupIdMap.get(group);
                if (groupArray != null) {
                    for (String elem : groupArray) {
                        groupModel.setProperty(elem, 0);
                    }
                }
                groupsModel.setProperty(group, groupModel);
            }
        }

        groupsModel.setProperty("C!", DrUtIdGenerator.stringFromNumber(maxIdCount));

        return groupsModel;
    }

    // "r,g,b,r,g,b,..." 形式の数値列を16進の色文字列のリストに変換する
    private ArrayList<Object> colorArrayFromNumArrayString(String str) {
        // Splits on commas, keeps only whole triples and needs at least two of them.
        // "255,0,0,0,128,255" gives ["ff0000", "0080ff"], while "10,20,30,40" (one triple) and ""
        // (none) both return null. When there are at least two triples, every entry is parsed, and
        // a non-integer entry makes Integer.valueOf throw NumberFormatException out of this
        // method.
        ArrayList<Object> result;
        if (str == null) {
            result = null;
        } else {
            String[] strnums = str.split(",");
            result = new ArrayList<Object>();
            int count = strnums.length / 3 * 3;
            if (count >= 6) {
                ArrayList<Integer> nums = new ArrayList<Integer>(strnums.length);
                for (String s : strnums) {
                    nums.add(Integer.valueOf(s));
                }
                for (int i = 0; i < count; i += 3) {
                    result.add(String.format("%02x", nums.get(i)) + String.format("%02x", nums.get(i + 1))
                            + String.format("%02x", nums.get(i + 2)));
                }
            }
            // One color or none yields null, so the caller sets no c property.
            if (result.size() <= 1) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Mutable holder used as an out parameter for the group ID.
     */
    class ResultString{
        public String value;
    }

    /**
     * Ink type codes of the old format.
     */
    class UnDrInkTypeVer2
    {
        public static final int STANDARD = 0;
        public static final int GRADATION = 1;
        public static final int TWOCOLORS = 2;
    }

    /**
     * Old pen codes read by toNewPenType.
     */
    class DrPenTypeVer2
    {
        public static final int CALLIGRAPHIC = -1;
        public static final int DEFAULT = 0;
    }

    /**
     * Old style type codes; toNewStyleType maps all of them to PEN.
     */
    class DrStyleTypeVer2
    {
        public static final int UNKNOWN = 0;
        public static final int PEN = 1;
        public static final int ERASER = 2;
        public static final int LASSO = 3;
        public static final int GROUP = 4;
        public static final int UNIT = -1;
    }

    /**
     * Old stroke codes read by toNewStrokeType.
     */
    class DrStrokeTypeVer2
    {
        public static final int DEFAULT = 0;
        public static final int CALLIGRAPHIC = -1;
        public static final int REDUCED = -2;
    }

    /**
     * Old element codes, compared against the raw type attribute in oldParseElemElement.
     */
    class DrElementTypeVer2
    {
        public static final int UNKNOWN = 0;
        public static final int STROKE = 1;
        public static final int GROUP = 2;
        public static final int UNIT = -1;
    }

    
    //////////////////////////////////////////////////
	// Bool型アトリビュートを読む.
	//   数値として読めれば0以外をtrue、読めなければtrue/falseの文字列として読む
	//////////////////////////////////////////////////
    void getAttributeAsBool(Element element, IModel model, String modelPropertyName, String attrName) {
        // An empty or missing attribute sets nothing. Otherwise "2" gives true and "0" false,
        // while non-numeric text falls back to Boolean.valueOf, where only "true" in any letter
        // case gives true, so "yes" gives false.
        String attrValue = element.getAttribute(attrName);

		if(!XmlUtils.isEmpty(attrValue)){

			try{
				int num = Integer.valueOf(attrValue);

				model.setProperty(modelPropertyName, num != 0);
			}catch(Exception e){

				boolean bool = Boolean.valueOf(attrValue);
				model.setProperty(modelPropertyName, bool);

			}
		}
	} 

	//////////////////////////////////////////////////
	// Bool型プロパティを設定する.
	//   数値として読めれば0以外をtrue、読めなければtrue/falseの文字列として読む
	//////////////////////////////////////////////////
    void setPropertyAsBool(IModel model, String modelPropertyName, String attrValue) {

		// Same rule as getAttributeAsBool but without the empty check: an empty string fails the
		// integer parse and stores false.
		try{
			int num = Integer.valueOf(attrValue);
			model.setProperty(modelPropertyName, num != 0);
		}catch(Exception e){

			boolean bool = Boolean.valueOf(attrValue);
			model.setProperty(modelPropertyName, bool);

		}
    }
	
	//////////////////////////////////////////////////
	// 配列データを設定する.
	//   カンマ区切りの文字列アトリビュートを配列として読み出す。
	//   エスケープ処理はしないため、値自体にカンマを含む場合は正しく読めない
	//////////////////////////////////////////////////
    void setPropertyAsArray(IModel model, String modelPropertyName, String attrValue, XmlUtils.Incoming.IObjectGenerator converter) {

		// Each comma-separated piece goes through converter. String.split drops trailing empty
		// pieces, so "a,b," gives two entries while "a,,b" keeps an empty middle entry; an empty
		// attrValue sets nothing.
		if(!XmlUtils.isEmpty(attrValue)){
			String[] ary = attrValue.split(",");
			
			List<Object> ar = new ArrayList<Object>(ary.length);
		
			for(String obj : ary) {
				ar.add(converter.generate(obj));
			}
			
			model.setProperty(modelPropertyName, ar);
		}
    }
}
