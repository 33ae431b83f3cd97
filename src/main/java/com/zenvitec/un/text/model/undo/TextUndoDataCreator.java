/*
 * Builds undo records as nested maps: an outer map whose NAME entry holds an operation name from
 * UndoDataName and whose PARAM entry holds a parameter map for that operation. Parameters are
 * boxed numbers, strings, nested maps and lists, or Blob byte arrays filled through a
 * DataArchiver. Every public method is static and independent, with no shared state, so any of
 * them can be called at any time and in any order. Private helpers turn attributes, colors and
 * text positions into maps and hex strings, filtered by the caller's property flags. The returned
 * maps have the Map<String, Object> shape that ITextUndoManager.addUndoData accepts.
 */
package com.zenvitec.un.text.model.undo;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Generate undo data dictionay from parameters.
 * </p>
 */
public class TextUndoDataCreator {
	
	//----------------------------------------------
	// String
	//----------------------------------------------
	/**
	 * Create insert string undo data.
	 * @param arrayIndex
	 * @param index Global index by string.
	 * @param aString
	 * @param stringAttrs
	 * @return
	 */
	public static Map<String, Object> createInsertString(final int arrayIndex, final int index, final CharSequence aString, final List<StringAttributes> stringAttrs) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.ARRAY_INDEX, arrayIndex );
		params.put( UndoDataKey.INDEX, index);
		// toString turns the CharSequence into an immutable String, so later edits to a mutable
		// sequence such as a StringBuilder cannot alter the recorded text.
		params.put( UndoDataKey.A_STRING, aString.toString());

		// The attribute list is stored as serialized bytes inside a Blob rather than as the list
		// itself; the Blob's second constructor argument is always null in this class.
		DataArchiver ar = new DataArchiver();
		ListUtils.serialize(stringAttrs, ar, StringAttributes.class);
		params.put( UndoDataKey.STRING_ATTRS, new Blob(ar.getWrittenData().toByteArray(), null) );
		
		// Double-brace initialization creates an anonymous HashMap subclass, and every factory
		// here builds its result this way; because the method is static, only the effectively
		// final local params is captured.
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.INSERT_STRING );
			put( UndoDataKey.PARAM, params );
		} };
		
		return data;
	}
	
	/**
	 * Create remove string undo data.
	 * @param arrayIndex
	 * @param rangeStart Global index by string.
	 * @param rangeEnd
	 * @return
	 */
	public static Map<String, Object> createRemoveString(final int arrayIndex, final int rangeStart, final int rangeEnd) {
		// Removal records only the two range bounds, not the removed content.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.ARRAY_INDEX, arrayIndex );
		params.put( UndoDataKey.RANGE_START, rangeStart );
		params.put( UndoDataKey.RANGE_END, rangeEnd );
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.REMOVE_STRING );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}
	
	//----------------------------------------------
	// Strokes
	//----------------------------------------------
	/**
	 * Create insert strokes undo data.
	 * @param arrayIndex
	 * @param index Global index by string.
	 * @param strokesArray
	 * @param strokesAttrs
	 * @return
	 */
	public static Map<String, Object> createInsertStrokes(final int arrayIndex, final int index, final List<IHandwriteStrokes> strokesArray, final List<StrokeAttributes> strokesAttrs) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.ARRAY_INDEX, arrayIndex );
		params.put( UndoDataKey.INDEX, index);

		// Each list gets its own DataArchiver, so the strokes blob and the attributes blob each
		// hold only their own list's bytes.
		DataArchiver ar = new DataArchiver();
		ListUtils.serialize(strokesArray, ar, IHandwriteStrokes.class);

		params.put( UndoDataKey.STROKES_ARRAY, new Blob(ar.getWrittenData().toByteArray(), null) );
		
		DataArchiver attrsAr = new DataArchiver();
		ListUtils.serialize(strokesAttrs, attrsAr, StrokeAttributes.class);

		params.put( UndoDataKey.STROKES_ATTRS, new Blob(attrsAr.getWrittenData().toByteArray(), null) );
		
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.INSERT_STROKES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}
	
	/**
	 * Create remove strokes undo data.
	 * @param arrayIndex
	 * @param rangeStart Global index by string.
	 * @param rangeEnd
	 */
	public static Map<String, Object> createRemoveStrokes(final int arrayIndex, final int rangeStart, final int rangeEnd) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.ARRAY_INDEX, arrayIndex );
		params.put( UndoDataKey.RANGE_START, rangeStart );
		params.put( UndoDataKey.RANGE_END, rangeEnd );
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.REMOVE_STROKES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}
	
	//----------------------------------------------
	// StringWithStrokes
	//----------------------------------------------
	/**
	 * Create insert stringWithStrokes undo data.
	 * @param index
	 * @param stringWs
	 * @return
	 */
	public static Map<String, Object> createInsertStringWithStrokes(final int index, final StringWithStrokes stringWs) {
		// The whole StringWithStrokes is written through its own serialize method, and only a
		// single index is stored, with no ARRAY_INDEX entry.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.INDEX, index);
		
		DataArchiver ar = new DataArchiver();
		stringWs.serialize(ar);
		params.put( UndoDataKey.STRING_WITH_STROKES, new Blob(ar.getWrittenData().toByteArray(), null)  );
		
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.INSERT_STRING_WITH_STROKES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}
	
	/**
	 * Create remove stringWithStrokes undo data.
	 * @param index
	 * @return
	 */
	public static Map<String, Object> createRemoveStringWithStrokes(final int index) {
		// Only the index is recorded, so this record carries none of the removed content.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.INDEX, index);
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.REMOVE_STRING_WITH_STROKES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}
	
	//----------------------------------------------
	// StringAttrs
	//----------------------------------------------
	/**
	 * Create overwrite string attribute undo data.
	 * @param arrayIndex
	 * @param index Global index by string.
	 * @param stringAttrs
	 * @param stringAttrsNew
	 * @param owFlag Property flag to use for changing the attribute.
	 */
	public static Map<String, Object> createOverwriteStringAttributes(final int arrayIndex, final int index, final List<StringAttributes> stringAttrs, final List<StringAttributes> stringAttrsNew, final EnumSet<Attributes.PropertyFlag> owFlag) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.ARRAY_INDEX, arrayIndex );
		params.put( UndoDataKey.INDEX, index);
		
		// Each attribute becomes a map containing only the properties named in owFlag, and the
		// list keeps the order of stringAttrs.
		List<Object> jsonStringAttrs = new ArrayList<Object>( stringAttrs.size() );
		for (StringAttributes strAttr : stringAttrs) {
			Map<String, Object> jsonAttr = createJSONStringAttr(strAttr, owFlag);
			jsonStringAttrs.add(jsonAttr);
		}
		params.put( UndoDataKey.STRING_ATTRS, jsonStringAttrs);
		
		// The flag set is stored as an int from enumSetToInt, not as the EnumSet.
		params.put( UndoDataKey.ATTR_OVERWRITE_FLAG, Attributes.PropertyFlag.enumSetToInt(owFlag));

		// New attributes are recorded only when they are given and FontSize is among the flags;
		// otherwise the STRING_ATTRS_NEW key is absent. For example, owFlag {Color} with a
		// non-null new list records no new values.
		if (stringAttrsNew != null && owFlag.contains(Attributes.PropertyFlag.FontSize)) {
			List<Object> jsonStringAttrsNew = new ArrayList<Object>( stringAttrs.size() );
			for (StringAttributes strAttrNew : stringAttrsNew) {
				Map<String, Object> jsonAttrNew = createJSONStringAttr(strAttrNew, owFlag);
				jsonStringAttrsNew.add(jsonAttrNew);
			}
			params.put( UndoDataKey.STRING_ATTRS_NEW, jsonStringAttrsNew);
		}
		
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.OVERWRITE_STRING_ATTRS );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}
	
	//----------------------------------------------
	// StrokesAttrs
	//----------------------------------------------
	/**
	 * Create overwrite strokes attribute undo data.
	 * @param arrayIndex
	 * @param index Global index by string.
	 * @param strokesAttrs
	 * @param strokesAttrsNew
	 * @param owFlag Property flag to use for changing the attribute.
	 */
	public static Map<String, Object> createOverwriteStrokesAttributes(final int arrayIndex, final int index, final List<StrokeAttributes> strokesAttrs, final List<StrokeAttributes> strokesAttrsNew, final EnumSet<Attributes.PropertyFlag> owFlag) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.ARRAY_INDEX, arrayIndex );
		params.put( UndoDataKey.INDEX, index);
		
		// Mirrors the string-attribute case, but each map comes from createJSONStrokesAttr, which
		// adds nothing beyond the common properties.
		List<Object> jsonStrokesAttrs = new ArrayList<Object>( strokesAttrs.size() );
		for (StrokeAttributes strokeAttr : strokesAttrs) {
			Map<String, Object> jsonAttr = createJSONStrokesAttr(strokeAttr, owFlag);
			jsonStrokesAttrs.add(jsonAttr);
		}
		params.put( UndoDataKey.STROKES_ATTRS, jsonStrokesAttrs);
		
		params.put( UndoDataKey.ATTR_OVERWRITE_FLAG, Attributes.PropertyFlag.enumSetToInt(owFlag));
		// As with strings, new stroke attributes are kept only when non-null and FontSize is
		// flagged.
		if (strokesAttrsNew != null && owFlag.contains(Attributes.PropertyFlag.FontSize)) {
			List<Object> jsonStrokesAttrsNew = new ArrayList<Object>( strokesAttrs.size() );
			for (StrokeAttributes strokeAttrNew : strokesAttrsNew) {
				Map<String, Object> jsonAttrNew = createJSONStrokesAttr(strokeAttrNew, owFlag);
				jsonStrokesAttrsNew.add(jsonAttrNew);
			}
			params.put( UndoDataKey.STROKES_ATTRS_NEW, jsonStrokesAttrsNew);
		}
		
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.OVERWRITE_STROKES_ATTRS );
			put( UndoDataKey.PARAM, params );
		} };
		
		return data;
	}

	//----------------------------------------------
	// StrokesStyle
	//----------------------------------------------
	/**
	 * Create overwrite strokes style undo data.
	 * @param owFlag Property flag to use for changing the attribute.
	 * @param strokesArray
	 * @param position
	 */
	public static Map<String, Object> createOverwriteStrokesStyle(final EnumSet<StrokeStyleOverwriteFlag> owFlag, final List<IHandwriteStrokes> strokesArray, final TextPosition position) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The array index and the text offset are taken from the TextPosition's swsaOffset and
		// textOffset fields.
		params.put( UndoDataKey.ARRAY_INDEX, position.swsaOffset );
		params.put( UndoDataKey.INDEX, position.textOffset);

		// A null strokesArray still writes the STROKE_STYLE_ARRAY key with a null value, which
		// HashMap permits. Readers therefore see the key as present even when no strokes were
		// given.
		if (strokesArray != null) {
			DataArchiver ar = new DataArchiver();
			ListUtils.serialize(strokesArray, ar, IHandwriteStrokes.class);
			
			Blob strokesArrayBlob = new Blob(ar.getWrittenData().toByteArray(), null);
			params.put( UndoDataKey.STROKE_STYLE_ARRAY,  strokesArrayBlob);
		} else {
			params.put( UndoDataKey.STROKE_STYLE_ARRAY, null);
		}
		
		// This flag set comes from StrokeStyleOverwriteFlag, not Attributes.PropertyFlag, and is
		// likewise reduced to an int.
		params.put( UndoDataKey.ATTR_OVERWRITE_FLAG, StrokeStyleOverwriteFlag.enumSetToInt(owFlag));
		
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.OVERWRITE_STROKES_STYLES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}

	/**
	 * Create replace strokes style undo data.
	 * @param strokesArray
	 * @param position
	 */
	public static Map<String, Object> createReplaceStrokesStyle(final List<IHandwriteStrokes> strokesArray, final TextPosition position) {
		// Same layout as createOverwriteStrokesStyle, but without an overwrite flag entry.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put( UndoDataKey.ARRAY_INDEX, position.swsaOffset );
		params.put( UndoDataKey.INDEX, position.textOffset);
		
		if (strokesArray != null) {
			DataArchiver ar = new DataArchiver();
			ListUtils.serialize(strokesArray, ar, IHandwriteStrokes.class);
				
			Blob strokesArrayBlob = new Blob(ar.getWrittenData().toByteArray(), null);
			params.put( UndoDataKey.STROKE_STYLE_ARRAY,  strokesArrayBlob);
		} else {
			params.put( UndoDataKey.STROKE_STYLE_ARRAY, null);
		}
			
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.REPLACE_STROKES_STYLES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}

	//----------------------------------------------
	// ParagraphStyle
	//----------------------------------------------
	/**
	 * Create overwrite paragraph style undo data.
	 * @param swsa
	 * @param swsaIndexs
	 * @param owFlag Overwrite property flag for paragStyles.
	 */
	public static Map<String, Object> createOverwriteParagraphStyles(final StringWithStrokesArray swsa, final List<Object> swsaIndexs, final EnumSet<ParagraphStyle.OverwriteFlag> owFlag) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The caller's index list is put into the map as is, and it also drives the loop below.
		params.put( UndoDataKey.SWSA_INDEXS, swsaIndexs);

		List<Object> jsonParagStyles = new ArrayList<Object>( swsaIndexs.size() );
		// Each element must be an Integer, because the cast throws ClassCastException otherwise.
		// PARAG_STYLES then lists one encoded style per index, in the same order as swsaIndexs.
		for (Object swsaIndex : swsaIndexs) {
			// The paragraph style is encoded with owFlag, so the dictionary holds only the flagged
			// properties.
			Map<String, Object> jsonParagStyle = swsa.textsAtIndex((Integer)swsaIndex).getParagraphStyle().encodeToJSONDictionary(owFlag);
			jsonParagStyles.add(jsonParagStyle);
		}
		params.put( UndoDataKey.PARAG_STYLES, jsonParagStyles);
		
		params.put( UndoDataKey.PARAG_OW_FLAG, ParagraphStyle.OverwriteFlag.enumSetToInt(owFlag));
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.OVERWRITE_PARAGRAPHSTYLES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}

	/**
	 * Create set paragraph style undo data.
	 * @param paragStyle
	 * @param swsaIndex
	 */
	public static Map<String, Object> createSetParagraphStyle(final ParagraphStyle paragStyle, final int swsaIndex) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put( UndoDataKey.ARRAY_INDEX, swsaIndex );
		
		DataArchiver ar = new DataArchiver();
		// Unlike the overwrite case, the whole paragraph style is serialized to bytes with no flag
		// filtering.
		paragStyle.serialize(ar);
		params.put( UndoDataKey.PARAGRAPH_STYLE, new Blob(ar.getWrittenData().toByteArray(), null)  );
			
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.SET_PARAGRAPHSTYLE_TO_STRING_WITH_STROKES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}

	//----------------------------------------------
	// For StringWithStrokes
	//----------------------------------------------
	/**
	 * Create swtich rendering string with strokes.
	 * @param renderStrokesFlag
	 * @param swsaIndex
	 */
	public static Map<String, Object> createForSwitchRenderingStringWs(final boolean renderStrokesFlag, final int swsaIndex) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Records the index of the target StringWithStrokes and the boolean render-strokes flag.
		params.put( UndoDataKey.ARRAY_INDEX, swsaIndex ); 
		params.put( UndoDataKey.RENDER_STROKES, renderStrokesFlag );
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.SWITCH_RENDERING_STRING_WITH_STROKES );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}

	//----------------------------------------------
	// Other
	//----------------------------------------------
	/**
	 * Create unit resize undo data.
	 * @param props
	 * @param propsNew
	 * @param drUndoModel
	 */
	public static Map<String, Object> createResizeUnitParams(final GeometricProps props, final GeometricProps propsNew, final IModel drUndoModel){
		Map<String, Object> params = new HashMap<String, Object>();
		
		// Each group of geometry values is written only when both the old and the new props have
		// it. For example, an origin present only in props produces no X, Y, X_NEW or Y_NEW keys.
		if (props.origin != null && propsNew.origin != null) {
			PointF origin = props.origin;
			params.put( UndoDataKey.X, origin.x );
			params.put( UndoDataKey.Y, origin.y );
			
			PointF originNew = propsNew.origin;
			params.put( UndoDataKey.X_NEW, originNew.x );
			params.put( UndoDataKey.Y_NEW, originNew.y );
		}
		
		if (props.size != null && propsNew.size != null) {
			SizeF size = props.size;
			params.put( UndoDataKey.WIDTH, size.width );
			params.put( UndoDataKey.HEIGHT, size.height );

			SizeF sizeNew = propsNew.size;
			params.put( UndoDataKey.WIDTH_NEW, sizeNew.width );
			params.put( UndoDataKey.HEIGHT_NEW, sizeNew.height );
		}
		
		if (props.rotation != null && propsNew.rotation != null) {
			// floatValue unboxes the rotation and content scale, so they are stored as boxed
			// floats.
			params.put( UndoDataKey.ROTATION, props.rotation.floatValue() );
			params.put( UndoDataKey.ROTATION_NEW, propsNew.rotation.floatValue() );
		}
		
		if (props.contentScale != null && propsNew.contentScale != null) {
			params.put( UndoDataKey.CONTENTSCALE, props.contentScale.floatValue() );
			params.put( UndoDataKey.CONTENTSCALE_NEW, propsNew.contentScale.floatValue() );
		}
		
		if (drUndoModel != null) {
			// The model is stored as an object reference, not serialized, and its key is omitted
			// when it is null.
			params.put( UndoDataKey.DRUNDOMODEL, drUndoModel );
		}
		
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.RESIZE_UNIT );
			put( UndoDataKey.PARAM, params );
		} };
		
		return data;
	}

	/**
	 * Create unit style undo data.<br>
	 * Create unit style for unit style & selected text style.
	 * @param unitStyles
	 * @param fontSizeNew
	 */
	public static Map<String, Object> createUnitStyleParams(final UnitStyles unitStyles, final Float fontSizeNew) {
		// Defaults shareSend to true.
		return createUnitStyleParams(unitStyles, fontSizeNew, true);
	}
	/**
	 * Create unit style undo data.<br>
	 * Create unit style for unit style & selected text style.
	 * @param unitStyles
	 * @param fontSizeNew
	 * @param shareSend
	 */
	public static Map<String, Object> createUnitStyleParams(final UnitStyles unitStyles, final Float fontSizeNew, final boolean shareSend) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		// Every unit-style property is optional: each key is written only when its value is
		// non-null.
		if (unitStyles.fontFamilyName != null) {
			params.put( UndoDataKey.FONT_NAME, unitStyles.fontFamilyName );
		}
		// Font size is recorded only when both the old size and fontSizeNew are non-null.
		if (unitStyles.fontSize != null && fontSizeNew != null) {
			params.put( UndoDataKey.FONT_SIZE, unitStyles.fontSize );
			params.put( UndoDataKey.FONT_SIZE_NEW, fontSizeNew );
		}
		if (unitStyles.lineHeight != null) {
			// Line height is stored reduced by one; for example, lineHeight 1.5 gives LINE_SPACING
			// 0.5.
			params.put( UndoDataKey.LINE_SPACING, unitStyles.lineHeight - 1.0f );
		}
		if (unitStyles.ruledLineStyle != null) {
			// Ruled-line and border styles are stored as their int values.
			params.put( UndoDataKey.RULEDLINE_STYLE, unitStyles.ruledLineStyle.getIntValue() );
		}
		if (unitStyles.unitBorderStyle != null) {
			params.put( UndoDataKey.BORDER_STYLE, unitStyles.unitBorderStyle.getIntValue() );
		}
		if (unitStyles.bgColor != null) {
			// Colors are stored as eight-digit hex strings built by createJSONColorRGBA.
			params.put( UndoDataKey.BACKGROUND_COLOR, createJSONColorRGBA(unitStyles.bgColor) );
		}
		if (unitStyles.charColor != null) {
			params.put( UndoDataKey.FONT_COLOR, createJSONColorRGBA(unitStyles.charColor) );
		}
		// SHARE_SEND is written unconditionally, unlike the optional keys above.
		params.put( UndoDataKey.SHARE_SEND, shareSend );
		
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.UNIT_STYLE );
			put( UndoDataKey.PARAM, params );
		} };
		
		return data;
	}

	/**
	 * Create set selected text range undo data.
	 * @param range
	 */
	public static Map<String, Object> createSetSelectedTextRange(final TextRange range) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The selection is stored as a nested map of start and end positions plus the selected-all
		// flag.
		params.put( UndoDataKey.TEXT_RANGE, createJSONTextRange(range) );
		Map<String, Object> data = new HashMap<String, Object>() { {
			put( UndoDataKey.NAME, UndoDataName.SET_SELECTED_TEXT_RANGE );
			put( UndoDataKey.PARAM, params );
		} };
		return data;
	}

	//----------------------------------------------
	// Private functions
	//----------------------------------------------
	private static Map<String, Object> createJSONAttr(final Attributes attr, final EnumSet<Attributes.PropertyFlag> outputFlag){
		// A property is written only when outputFlag contains it and the attribute reports it as
		// in use. Underline and strikeout appear as 1 only when true, so a false value leaves the
		// key absent. For example, with outputFlag {Underline, Color}, underline off and a color
		// set, the map holds only COLOR.
		Map<String, Object> data = new HashMap<String, Object>();
		
		if (outputFlag.contains(Attributes.PropertyFlag.FontSize) && attr.isUseFontSize()) {
			data.put( UndoDataKey.FONT_SIZE , attr.getFontSize() );
		}
		if (outputFlag.contains(Attributes.PropertyFlag.FontWeight) && attr.isUseFontWeight()) {
			data.put( UndoDataKey.FONT_WEIGHT, attr.getFontWeight() );
		}
		if (outputFlag.contains(Attributes.PropertyFlag.Underline) && attr.isUnderline()) {
			data.put( UndoDataKey.UNDERLINE, 1 );
		}
		if (outputFlag.contains(Attributes.PropertyFlag.Strikeout) && attr.isStrikeout()) {
			data.put( UndoDataKey.STRIKEOUT, 1 );
		}
		if (outputFlag.contains(Attributes.PropertyFlag.Color) && attr.isUseColor()) {
			// Text color uses the six-digit RGB form, while background color goes through
			// getUIColor and the eight-digit RGBA form.
			data.put( UndoDataKey.COLOR, createJSONColorRGB(attr.getColor()) );
		}
		if (outputFlag.contains(Attributes.PropertyFlag.BackgroundColor) && attr.isUseBackgroundColor()) {
			data.put( UndoDataKey.BACKGROUND_COLOR, createJSONColorRGBA(attr.getBackgroundColor().getUIColor()) );
		}
		
		return data;
	}
	
	/**
	 * Adds the string-only properties on top of the common map. A flagged font name is still
	 * skipped when getFontName returns null.
	 */
	private static Map<String, Object> createJSONStringAttr(final StringAttributes stringAttr, final EnumSet<Attributes.PropertyFlag> outputFlag) {
		Map<String, Object> data = createJSONAttr(stringAttr, outputFlag);
		
		if (outputFlag.contains(Attributes.PropertyFlag.FontName)) {
			String fontName = stringAttr.getFontName();
			if (fontName != null) {
				data.put( UndoDataKey.FONT_NAME, stringAttr.getFontName() );
			}
		}
		if (outputFlag.contains(Attributes.PropertyFlag.Italic) && stringAttr.isItalic()) {
			data.put( UndoDataKey.ITALIC, 1 );
		}
		
		return data;
	}
	
	/**
	 * Stroke attributes carry only the common properties; font name and italic are never written
	 * for them.
	 */
	private static Map<String, Object> createJSONStrokesAttr(final StrokeAttributes strokesAttr, final EnumSet<Attributes.PropertyFlag> outputFlag) {
		return createJSONAttr(strokesAttr, outputFlag);
	}
	

	/**
	 * Each component is clamped to the range 0 to 1, scaled by 255 and rounded before lowercase
	 * hex formatting. For example, red 0.5 gives round(127.5) = 128 = "80", red 1.2 clamps to
	 * "ff", and -0.1 clamps to "00".
	 */
	private static String createJSONColorRGB(final ColorComponent inColor) {
		// Translate to JSON compatible definition
		int r = Math.round( Math.min( Math.max(inColor.red, 0), 1 ) * 255);
		int g = Math.round( Math.min( Math.max(inColor.green, 0), 1 ) * 255);
		int b = Math.round( Math.min( Math.max(inColor.blue, 0), 1 ) * 255);
		return String.format("%02x%02x%02x", r, g, b);
	}

	/**
	 * Splits an Android ARGB int but writes red, green, blue, then alpha. RGB digits are lowercase
	 * and alpha digits uppercase, so 0xABFF0000 gives "ff0000AB".
	 */
	private static String createJSONColorRGBA(final int inColor) {
		int r = Color.red(inColor);
		int g = Color.green(inColor);
		int b = Color.blue(inColor);
		int a = Color.alpha(inColor);
		return String.format("%02x%02x%02x%02X", r, g, b, a);
	}

	/**
	 * Public, so other code can produce the same range map that createSetSelectedTextRange stores
	 * under TEXT_RANGE.
	 */
	public static Map<String, Object> createJSONTextRange(final TextRange range) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put( UndoDataKey.START_POS, createJSONTextPosition(range.getStart()) );
		data.put( UndoDataKey.END_POS, createJSONTextPosition(range.getEnd()) );
		data.put( UndoDataKey.SELECTED_ALL, range.isSelectedAll() );
		return data;
	}

	/**
	 * A position is reduced to its swsaOffset and textOffset integers.
	 */
	private static Map<String, Object> createJSONTextPosition(final TextPosition pos) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put( UndoDataKey.SWSA_OFFSET, pos.swsaOffset);
		data.put( UndoDataKey.TEXT_OFFSET, pos.textOffset);
		return data;
	}

}
