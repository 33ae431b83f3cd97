/*
 * Reads a document settings XML file into an MMJNtDocumentSettings model. accept claims the item
 * for a directory conversion context and has that context fill in the incoming item. convert then
 * loads the file named by the item's external reference, finds the document-settings root and
 * hands it to parseDocSettingsElement, which copies header, footer, thumbnail, front cover,
 * default text-unit style and title rule settings into model properties. The version and
 * thumbnailType are always set; the other properties are set only when their element or attribute
 * is present. parseDefaultTextUnitStyleElement is public and takes the namespace as a parameter,
 * so the style block can be parsed under other namespaces.
 */
package com.zenvitec.cv.xml.docsettings;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.ICvSubconverter;
import com.zenvitec.cv.xml.CvDirectoryConvertContext;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.df.model.IModel;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CvDocSettingsIncomingSubconverter implements ICvSubconverter {

	@Override
	public boolean accept(CvConvertItem prevItem) {
		// Any other context type is declined, so convert, which casts the context without
		// checking, only runs for directory contexts.
		CvDirectoryConvertContext ctx = CmUtils.as(prevItem.context, CvDirectoryConvertContext.class);
		if (ctx == null) {
			return false;
		}

		ctx.fillIncomingItem(prevItem, CvDocSettingsDef.MODEL_DOCSETTINGS);
		return true;
	}

	@Override
	public void convert(CvConvertItem item) {
		//
		// .../documentsettings.xml --> MMJNtDocumentSettings
		//

		CvDirectoryConvertContext ctx = (CvDirectoryConvertContext)item.context;

		File path = ctx.makeExternalFilePath(item.externalRef, false);
		Document doc = XmlUtils.loadXMLFile(path);
		Element e = XmlUtils.Incoming.getChildElementByName(doc,
				CvDocSettingsDef.ELEMENT_DOCSETTINGS, CvDocSettingsDef.NAMESPACE_URI);
		// A file whose root is not document-settings in the settings namespace fails the whole
		// conversion with a CmException instead of producing an empty model.
		if (e == null) {
			String msg = "not a document settings file.";
			msg += " (no root element)";
			throw new CmException("CV0016", msg);
		}
		parseDocSettingsElement(e, item.model, ctx);
	}

	@Override
	public String getKey() {
		return CvDocSettingsDef.FILE_PREFIX;
	}

	/* package */ void parseDocSettingsElement(Element elem, IModel model, CvDirectoryConvertContext ctx) {
		Element e;
		String s;

		// Set before any property, so the version is present even when the root has no children.
		model.setVersion(1);

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_PAGE_HEADER, CvDocSettingsDef.NAMESPACE_URI);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsString(e, model, "header", CvDocSettingsDef.ATTR_FORMAT);
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_PAGE_FOOTER, CvDocSettingsDef.NAMESPACE_URI);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsString(e, model, "footer", CvDocSettingsDef.ATTR_FORMAT);
		}

		// Starts at 0 and becomes 1 only once a thumbnail blob is attached. The outgoing converter
		// writes a thumbnail element only for 1, so a missing or rejected file is not written
		// back.
		int thumbnailType = 0;
		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_THUMBNAIL, CvDocSettingsDef.NAMESPACE_URI);
		if (e != null) {
			s = e.getAttribute(CvDocSettingsDef.ATTR_DATA);
			// A missing or empty data attribute leaves thumbnailPath null; otherwise the name is
			// resolved relative to the context directory.
			File thumbnailPath = XmlUtils.isEmpty(s) ? null : new File(ctx.directory, s);
			// The file is loaded only when isInsideDirectory finds the context directory among its
			// canonical ancestors. A data value such as docthumbnail.png passes, while
			// ../other.png resolves outside the directory and is skipped, leaving thumbnailType at
			// 0.
			if (thumbnailPath != null && isInsideDirectory(new File(ctx.directory, "."), thumbnailPath)) {
				Blob blob = new Blob(CmUtils.loadFileInBuffer(thumbnailPath), CmUtils.getMimeType(thumbnailPath));
				IModel thumbnailModel = model.getModelManager().newModel(CvDocSettingsDef.MODEL_THUMBNAIL);
				thumbnailModel.setProperty(CvDocSettingsDef.MODEL_THUMBNAIL, blob);
				model.setProperty(CvDocSettingsDef.MODEL_THUMBNAIL, thumbnailModel);
				thumbnailType = 1;
			}
		}
		model.setProperty("thumbnailType", thumbnailType);

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_FRONT_COVER, CvDocSettingsDef.NAMESPACE_URI);
		if (e != null) {
			// Only the exact strings true and false set frontCover; a missing, empty or other
			// value leaves the property unset rather than defaulting it.
			s = e.getAttribute(CvDocSettingsDef.ATTR_VALUE);
			if (XmlUtils.isEmpty(s) == false) {
				if (CvDocSettingsDef.VALUE_TRUE.equals(s)) {
					model.setProperty("frontCover", true);
				} else if (CvDocSettingsDef.VALUE_FALSE.equals(s)) {
					model.setProperty("frontCover", false);
				}
			}

			// the print attribute is the inverse of noFrontCoverOnPrinting
			s = e.getAttribute(CvDocSettingsDef.ATTR_PRINT);
			// Example: print=false sets noFrontCoverOnPrinting to true, and print=true sets it to
			// false.
			if (XmlUtils.isEmpty(s) == false) {
				if (CvDocSettingsDef.VALUE_TRUE.equals(s)) {
					model.setProperty("noFrontCoverOnPrinting", false);
				} else if (CvDocSettingsDef.VALUE_FALSE.equals(s)) {
					model.setProperty("noFrontCoverOnPrinting", true);
				}
			}
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_DEFAULT_TEXT_UNIT_STYLE, CvDocSettingsDef.NAMESPACE_URI);
		if(e != null) {
			// useSystemTextSettings is an attribute of the style element itself, not a child
			// element. Like frontCover, it is set only for the exact values true or false.
			Attr attr = e.getAttributeNode("useSystemTextSettings");
			if(attr != null) {
				String value = attr.getValue();
				if("true".equals(value)) {
					model.setProperty("useSystemTextSettings", true);
				} else if("false".equals(value)) {
					model.setProperty("useSystemTextSettings", false);
				}
			}

			parseDefaultTextUnitStyleElement(e, model, ctx, CvDocSettingsDef.NAMESPACE_URI);
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_TITLERULE, CvDocSettingsDef.NAMESPACE_URI);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsString(e, model, "titleRule", "value");
		}

	}

	/**
	 * Canonicalises both paths, resolving . and .. segments, then walks up from the file's parent
	 * directory until it reaches the base or runs out of parents. A file directly in the base or
	 * in any subfolder matches; the base itself does not, because the walk starts at the parent.
	 * An IOException while canonicalising yields false.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			File root = base.getCanonicalFile();
			for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
				if (f.equals(root)) {
					return true;
				}
			}
		} catch (IOException ex) {
			return false;
		}
		return false;
	}

	/**
	 * Each of the seven style children is optional and maps its value attribute to one textUnit
	 * property, read as a string or a double. unit-background-color contributes two properties.
	 */
	public static void parseDefaultTextUnitStyleElement(Element elem, IModel model, CvDirectoryConvertContext ctx, String namespaceUri) {
		Element e;

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_FONT_FAMILY, namespaceUri);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsString(e, model, "textUnitFontFamily", CvDocSettingsDef.ATTR_VALUE);
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_FONT_SIZE, namespaceUri);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsDouble(e, model, "textUnitFontSize", CvDocSettingsDef.ATTR_VALUE);
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_CHAR_COLOR, namespaceUri);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsString(e, model, "textUnitFontColor", CvDocSettingsDef.ATTR_VALUE);
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_LINE_HEIGHT, namespaceUri);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsDouble(e, model, "textUnitLineHeight", CvDocSettingsDef.ATTR_VALUE);
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_RULED_LINE, namespaceUri);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsString(e, model, "textUnitRuledLineStyle", CvDocSettingsDef.ATTR_VALUE);
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_UNIT_BACKGROUND_COLOR, namespaceUri);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsString(e, model, "textUnitBackgroundColor", CvDocSettingsDef.ATTR_VALUE);
			// The outgoing converter may write this element with only value or only alpha, so both
			// reads are attempted independently.
			XmlUtils.Incoming.getAttributeAsDouble(e, model, "textUnitBackgroundColorAlpha", CvDocSettingsDef.ATTR_ALPHA);
		}

		e = XmlUtils.Incoming.getChildElementByName(elem, CvDocSettingsDef.ELEMENT_UNIT_BORDER_STYLE, namespaceUri);
		if (e != null) {
			XmlUtils.Incoming.getAttributeAsString(e, model, CvDocSettingsDef.PROPERTY_TEXT_UNIT_BORDER_STYLE, CvDocSettingsDef.ATTR_VALUE);
		}
	}
}
