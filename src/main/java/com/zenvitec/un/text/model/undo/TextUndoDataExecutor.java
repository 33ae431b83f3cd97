/*
 * Replays one recorded undo or redo entry, a map holding a "name" and a "param" map, against a
 * TextModel. Each handler also records the opposite entry through TextUndoDataCreator, so running
 * that entry later reverses the change. Removals and overwrites read the current model state
 * before changing it; insertions change the model first and then record a removal over the
 * inserted span. Resize and unit-style entries can carry nested "relatedResizeModel" and
 * "fontSizeUndoModel" lists. Their opposite entries are placed inside the param map of the
 * outgoing entry instead of being recorded on their own. Attribute and color values come in as
 * maps and hex strings, and the private create helpers at the end convert them.
 */
package com.zenvitec.un.text.model.undo;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.StrokeStyleOverwriteFlag;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.UnitStyles;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.IAttributesAccess;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;
import com.zenvitec.un.text.model.paragstyle.ParagraphStyle;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class TextUndoDataExecutor {
	
	/**
	 * Model that every handler reads and changes: its string-with-strokes array, unit styles,
	 * selection and edit undo manager.
	 */
	private TextModel textModel;
	/**
	 * Fixed at construction. It is passed to every setGeometricUndoOrRedo and
	 * delayShareSendTextUnitDataAfterUndoOrRedo call. In processResizeUnitTask it also decides
	 * whether related resizes run before the main resize or after it.
	 */
	private boolean isUndo;
	
	/**
	 * One instance replays entries in one direction, because isUndo cannot change after
	 * construction.
	 */
	public TextUndoDataExecutor(TextModel textModel, boolean isUndo) {
		this.textModel = textModel;
		this.isUndo = isUndo;
	}
	
	/**
	 * Dispatches on the entry's "name". A null name throws NullPointerException at the first
	 * equals. An unknown name reaches assert(false), which throws only when assertions are
	 * enabled; otherwise nothing changes and no opposite entry is recorded.
	 */
	public void processUndoData(Map<String,Object> data){
		String name = (String)data.get("name");
		Map<String,Object> params = (Map<String,Object>)data.get("param");
		
		if(name.equals("insertString")){
			processInsertString(params);
		}else if(name.equals("removeString")){
			processRemoveString(params);
		}else if(name.equals("insertStrokes")){
			processInsertStrokes(params);
		}else if(name.equals("removeStrokes")){
			processRemoveStrokes(params);
		}else if(name.equals("insertStringWithStrokes")){
			processInsertStringWithStrokes(params);
		}else if(name.equals("removeStringWithStrokes")){
			processRemoveStringWithStrokes(params);
		}else if(name.equals("overwriteStringAttributes")){
			processOverwriteStringAttributes(params);
		}else if(name.equals("overwriteStrokesAttributes")){
			processOverwriteStrokesAttributes(params);
		}else if(name.equals("overwriteStrokesStyles")){
			processOverwriteStrokeStyles(params);
		}else if(name.equals("replaceStrokesStyles")){
			processReplaceStrokesStyles(params);
		}else if(name.equals("overwriteParagraphStyles")){
			processOverwriteParagraphStyles(params);
		}else if(name.equals("setParagraphStyleToStringWithStrokes")){
			processSetParagraphStyle(params);
		}else if(name.equals("switchRenderingStringWithStrokes")){
			processForSwitchRenderingStringWs(params);
		}else if(name.equals("resizeUnit")){
			processResizeUnitTask(params);
		}else if(name.equals("unitStyle")){
			processUnitStyleTask(params);
		}else if(name.equals("setSelectedTextRange")){
			processSetSelectedTextRange(params);
		}else{
			assert(false);
		}
	}
	
	/**
	 * Every handler that records its opposite entry directly, rather than into a caller's list,
	 * goes through here to the model's edit undo manager.
	 */
	private void addUndoRedoData(Map<String,Object> data){
		textModel.getEditTextUndoManager().addUndoData(data);
	}
	
	/**
	 * Inserts a run of characters with their attributes into one paragraph of the array and
	 * records a removeString over exactly that run.
	 */
	private void processInsertString(Map<String,Object> params){
		int arrayIndex = (Integer)params.get("arrayIndex");
		int index = (Integer)params.get("index");
		String aString = (String)params.get("aString");
		// The blob holds an archived list of StringAttributes. ListUtils.serialize fills the empty
		// list from the archiver built over the blob's whole byte array.
		byte[] stringAttrsData = ((Blob)params.get("StringAttrs")).getData();
		DataArchiver ar = new DataArchiver(stringAttrsData, 0, stringAttrsData.length);
		List<StringAttributes> stringAttrs = new ArrayList<StringAttributes>();	
		ListUtils.serialize(stringAttrs, ar, StringAttributes.class);
		
		textModel.getStringWsArrayObject().textsAtIndex(arrayIndex)
				.insertString(aString, stringAttrs, index, null, 0);
		
		// The removal end is inclusive. For index 3 and "abc", it covers 3 to 3+3-1 = 5. For an
		// empty string, the end is index-1.
		Map<String,Object> undoRedoData = TextUndoDataCreator.createRemoveString(
												arrayIndex, index, aString.length()+index-1);
		addUndoRedoData(undoRedoData);
	}
	
	/**
	 * "rangeEnd" is inclusive, but Range takes a start and a length, so the length is end-start+1.
	 * For example, start 3 and end 5 give Range(3, 3).
	 */
	private void processRemoveString(Map<String,Object> params){
		int arrayIndex = (Integer)params.get("arrayIndex");
		int rangeStart = (Integer)params.get("rangeStart");
		int rangeEnd = (Integer)params.get("rangeEnd");
		Range range = new Range(rangeStart, (rangeEnd-rangeStart)+1);
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		// The substring and its attributes must be read before the removal below, because the
		// recorded insertString needs them to restore the text.
		String substr = stringWs.substringWithRange(range);
		List<StringAttributes> subattrs = stringWs.getStringAttributesWithRange(range);
		
		Map<String,Object> undoRedoData = TextUndoDataCreator.createInsertString(
												arrayIndex, rangeStart, substr, subattrs);
		addUndoRedoData(undoRedoData);
		
		// The same inclusive-to-length conversion as the range above, so exactly the captured span
		// is removed.
		stringWs.removeStringAndAttributesInRange(new Range(rangeStart, (rangeEnd-rangeStart)+1));
	}

	/**
	 * Inserts handwriting stroke groups with one attributes entry each, read from two separate
	 * blobs, then records a removeStrokes over the inserted groups.
	 */
	public void processInsertStrokes(Map<String,Object> params){
		int arrayIndex  = (Integer)params.get("arrayIndex");
		int index 		= (Integer)params.get("index");
		
		byte[] strokesArrayData = ((Blob)params.get("strokesArray")).getData();
		List<IHandwriteStrokes> strokesArray = new ArrayList<IHandwriteStrokes>();
		DataArchiver ar = new DataArchiver(strokesArrayData, 0, strokesArrayData.length);
		ListUtils.serialize(strokesArray, ar, IHandwriteStrokes.class);
		
		byte[] strokesAttrsData = ((Blob)params.get("strokesAttrs")).getData();
		DataArchiver strokesAttrsAr = new DataArchiver(strokesAttrsData, 0, strokesAttrsData.length);
		List<StrokeAttributes> strokesAttrs = new ArrayList<StrokeAttributes>();
		ListUtils.serialize(strokesAttrs, strokesAttrsAr, StrokeAttributes.class);
		
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		stringWs.insertStrokes(strokesArray, strokesAttrs, index);
		
		// The end is inclusive. Inserting 4 groups at index 2 records a removal of groups 2
		// through 5.
		Map<String, Object> undoRedoData = TextUndoDataCreator.createRemoveStrokes(
														arrayIndex, index, strokesArray.size()+index-1);
		addUndoRedoData(undoRedoData);
	}
	
	/**
	 * The stroke version of processRemoveString. The groups and attributes in the inclusive range
	 * are captured for the recorded insertStrokes before they are removed.
	 */
	private void processRemoveStrokes(Map<String,Object> params){
		int arrayIndex = (Integer)params.get("arrayIndex");
		int rangeStart = (Integer)params.get("rangeStart");
		int rangeEnd = (Integer)params.get("rangeEnd");
		Range range = new Range(rangeStart, (rangeEnd-rangeStart)+1);
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		List<IHandwriteStrokes> substrokes = stringWs.getStrokesWithRange(range);
		List<StrokeAttributes> subattrs = stringWs.getStrokeAttributesWithRange(range);
		
		Map<String,Object> undoRedoData = TextUndoDataCreator.createInsertStrokes(
				arrayIndex, rangeStart, substrokes, subattrs);
		addUndoRedoData(undoRedoData);
		
		stringWs.removeStrokesAndAttributesInRange(new Range(rangeStart, (rangeEnd-rangeStart)+1));
	}
	
	/**
	 * Restores a whole paragraph. The blob holds one archived StringWithStrokes, which is inserted
	 * at "index" in the array. The opposite entry removes it again at that same index.
	 */
	private void processInsertStringWithStrokes(Map<String,Object> params){
		int index 		= (Integer)params.get("index");
		byte[] stringWsData = ((Blob)params.get("strWs")).getData();
		DataArchiver ar = new DataArchiver(stringWsData, 0, stringWsData.length);
		StringWithStrokes stringWs = new StringWithStrokes();
		stringWs.serialize(ar);
		textModel.getStringWsArrayObject().insertStringWs(stringWs, index, false);
		
		Map<String,Object> undoRedoData = TextUndoDataCreator.createRemoveStringWithStrokes(
													index);
		addUndoRedoData(undoRedoData);
	}
	
	/**
	 * The paragraph object at "index" is handed to the creator before it is removed, so the
	 * recorded insert can rebuild it.
	 */
	private void processRemoveStringWithStrokes(Map<String,Object> params){
		int index = (Integer)params.get("index");
		Map<String,Object> undoRedoData = TextUndoDataCreator.createInsertStringWithStrokes(
									index, textModel.getStringWsArrayObject().textsAtIndex(index));
		addUndoRedoData(undoRedoData);
		
		textModel.getStringWsArrayObject().removeStringWsAtIndex(index, false);
	}
	
	/**
	 * Top-level form: the opposite entry is recorded directly with the undo manager.
	 */
	private void processOverwriteStringAttributes(Map<String,Object> params){
		processOverwriteStringAttributes(params, null);
	}
	
	/**
	 * Overwrites string attributes of consecutive characters starting at "index". The number of
	 * maps in "StringAttrs" sets how many characters are touched. When addUndoList is not null,
	 * the opposite entry is appended to it instead of being recorded, which lets
	 * processResizeUnitTask nest it.
	 */
	private void processOverwriteStringAttributes(Map<String,Object> params, List<Map<String,Object>> addUndoList){
		int arrayIndex 			 = (Integer)params.get("arrayIndex");
		int index 	   			 = (Integer)params.get("index");
		List<Object> jsonAttrs   = (List<Object>)params.get("StringAttrs");
		EnumSet<Attributes.PropertyFlag> owFlag = Attributes.PropertyFlag.enumSetFromInt(
												(Integer)params.get("overwriteFlag"));
		List<Object> jsonAttrsNew = (List<Object>)params.get("StringAttrs.New");
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		// The range length comes from the incoming list, not from the paragraph. The later loop
		// writes range.length characters, so the list must not run past the paragraph's attribute
		// count.
		Range range = new Range(index, jsonAttrs.size());
		List<StringAttributes> targetAttrs;
		// Without "StringAttrs.New", the values passed to the creator as targetAttrs are read from
		// the model now, before anything is written. With it, they are built from that list
		// instead.
		if(jsonAttrsNew == null){
			targetAttrs = stringWs.getStringAttributesWithRange(range);
		}else{
			targetAttrs = new ArrayList<StringAttributes>(jsonAttrsNew.size());
			for(int i = 0; i < jsonAttrsNew.size(); i++){
				Map<String,Object> jsonAttrNew = (Map<String,Object>)jsonAttrsNew.get(i);
				StringAttributes attr = createMMJEdMutableStringAttributes(jsonAttrNew);
				targetAttrs.add(attr);
			}
		}
		List<StringAttributes> stringAttrs = new ArrayList<StringAttributes>(jsonAttrs.size());
		
		for(int i = 0; i < jsonAttrs.size(); i++){
			Map<String,Object> jsonAttr = (Map<String,Object>)jsonAttrs.get(i);
			StringAttributes attr = createMMJEdMutableStringAttributes(jsonAttr);
			stringAttrs.add(attr);
		}
		
		// The opposite entry is created before the writes below, so a targetAttrs list read from
		// the model still holds the old values.
		Map<String,Object> undoRedoData = TextUndoDataCreator.createOverwriteStringAttributes(
				arrayIndex, index, targetAttrs, stringAttrs, owFlag);
		
		// Each character gets its own one-character put, with a freshly built attribute object
		// rather than the entry from stringAttrs. owFlag selects which properties each put
		// overwrites.
		for(int i = 0; i < range.length; i++){
			Map<String,Object> jsonAttr = (Map<String,Object>)jsonAttrs.get(i);
			StringAttributes attr = createMMJEdMutableStringAttributes(jsonAttr);
			stringWs.putStringAttributes(attr, new Range(range.location+i, 1), owFlag, null, arrayIndex);
		}
		
		// Related resizes are replayed from last to first, and their opposite entries are
		// collected in that reversed order. For related entries [A, B], B runs before A and the
		// list holds [B', A']. Entries not named "resizeUnit", or without a "param", are skipped.
		List<Map<String,Object>> relatedResizeModels = (List<Map<String,Object>>)params.get("relatedResizeModel");
		List<Map<String,Object>> relatedResizeUndoRedoModels = null;
		if(relatedResizeModels != null){
			for(int i = relatedResizeModels.size() - 1; i >= 0; i--){
				Map<String,Object> relatedResizeModel = relatedResizeModels.get(i);
				String name = (String)relatedResizeModel.get("name");
				if(name != null && "resizeUnit".equals(name)){
					Map<String,Object> resizeParams = (Map<String,Object>)relatedResizeModel.get("param");
					if(resizeParams != null){
						Map<String,Object> relatedResizeUndo = processRelatedResizeUnit(resizeParams, false);
						if(relatedResizeUndo != null){
							if(relatedResizeUndoRedoModels == null){
								relatedResizeUndoRedoModels = new ArrayList<Map<String,Object>>();
							}
							relatedResizeUndoRedoModels.add(relatedResizeUndo);
						}
					}
				}
			}
		}
		
		// The related opposite entries travel inside this entry's own param map, so replaying it
		// later also replays them.
		Map<String,Object> resizeUndoDataParams = (Map<String,Object>)undoRedoData.get("param");
		if(resizeUndoDataParams != null && relatedResizeUndoRedoModels != null){
			resizeUndoDataParams.put("relatedResizeModel", relatedResizeUndoRedoModels);
		}
		
		// A null addUndoList means a top-level call.
		if(addUndoList == null){
			addUndoRedoData(undoRedoData);
		}else{
			addUndoList.add(undoRedoData);
		}
	}
	
	/**
	 * Top-level form: the opposite entry is recorded directly with the undo manager.
	 */
	private void processOverwriteStrokesAttributes(Map<String,Object> params){
		processOverwriteStrokesAttributes(params, null);
	}
	
	/**
	 * The stroke version of processOverwriteStringAttributes. It reads "strokesAttrs" and
	 * "strokesAttrsNew" (no dot, unlike "StringAttrs.New"). Each stroke group in the range gets a
	 * one-group put, with the same related-resize nesting and the same addUndoList rule.
	 */
	private void processOverwriteStrokesAttributes(Map<String, Object> params, List<Map<String,Object>> addUndoList){
		int arrayIndex = (Integer)params.get("arrayIndex");
		int index 	   = (Integer)params.get("index");
		List<Object> jsonAttrs = (List<Object>)params.get("strokesAttrs");
		EnumSet<Attributes.PropertyFlag> owFlag = Attributes.PropertyFlag.enumSetFromInt(
												(Integer)params.get("overwriteFlag"));
		List<Object> jsonAttrsNew = (List<Object>)params.get("strokesAttrsNew");
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		// One attribute map per stroke group, so the incoming list length sets how many groups
		// starting at "index" are overwritten.
		Range range = new Range(index, jsonAttrs.size());
		List<StrokeAttributes> targetAttrs;
		if(jsonAttrsNew == null){
			targetAttrs = stringWs.getStrokeAttributesWithRange(range);
		}else{
			targetAttrs = new ArrayList<StrokeAttributes>(jsonAttrsNew.size());
			for(int i = 0; i < jsonAttrsNew.size(); i++){
				Map<String,Object> jsonAttrNew = (Map<String,Object>)jsonAttrsNew.get(i);
				StrokeAttributes attr = createMMJEdMutableStrokeAttributes(jsonAttrNew);
				targetAttrs.add(attr);
			}
		}
		List<StrokeAttributes> strokeAttrs = new ArrayList<StrokeAttributes>(jsonAttrs.size());
		
		for(int i = 0; i < jsonAttrs.size(); i++){
			Map<String, Object> jsonAttr = (Map<String,Object>)jsonAttrs.get(i);
			StrokeAttributes attr = createMMJEdMutableStrokeAttributes(jsonAttr);
			strokeAttrs.add(attr);
		}
		
		// Created before the writes, so targetAttrs read from the model keep the pre-change
		// values.
		Map<String,Object> undoRedoData = TextUndoDataCreator.createOverwriteStrokesAttributes(
				arrayIndex, index, targetAttrs, strokeAttrs, owFlag);
		
		for(int i = 0; i < range.length; i++){
			Map<String,Object> jsonAttr = (Map<String,Object>)jsonAttrs.get(i);
			StrokeAttributes attr = createMMJEdMutableStrokeAttributes(jsonAttr);
			stringWs.putStrokeAttributes(attr, new Range(range.location+i, 1), owFlag, null, arrayIndex);
		}
		
		// The same reverse-order replay of related "resizeUnit" entries as in the string variant,
		// with runOnUIThread false.
		List<Map<String,Object>> relatedResizeModels = (List<Map<String,Object>>)params.get("relatedResizeModel");
		List<Map<String,Object>> relatedResizeUndoRedoModels = null;
		if(relatedResizeModels != null){
			for(int i = relatedResizeModels.size() - 1; i >= 0; i--){
				Map<String,Object> relatedResizeModel = relatedResizeModels.get(i);
				String name = (String)relatedResizeModel.get("name");
				if(name != null && "resizeUnit".equals(name)){
					Map<String,Object> resizeParams = (Map<String,Object>)relatedResizeModel.get("param");
					if(resizeParams != null){
						Map<String,Object> relatedResizeUndo = processRelatedResizeUnit(resizeParams, false);
						if(relatedResizeUndo != null){
							if(relatedResizeUndoRedoModels == null){
								relatedResizeUndoRedoModels = new ArrayList<Map<String,Object>>();
							}
							relatedResizeUndoRedoModels.add(relatedResizeUndo);
						}
					}
				}
			}
		}
		
		Map<String,Object> resizeUndoDataParams = (Map<String,Object>)undoRedoData.get("param");
		if(resizeUndoDataParams != null && relatedResizeUndoRedoModels != null){
			resizeUndoDataParams.put("relatedResizeModel", relatedResizeUndoRedoModels);
		}
		
		if(addUndoList == null){
			addUndoRedoData(undoRedoData);
		}else{
			addUndoList.add(undoRedoData);
		}
	}
	
	/**
	 * Copies per-stroke styles from archived stroke groups onto the existing groups starting at
	 * "index". The strokes themselves are left in place and only their styles change.
	 */
	private void processOverwriteStrokeStyles(Map<String,Object> params){
		int arrayIndex = (Integer)params.get("arrayIndex");
		int index	   = (Integer)params.get("index");
		Blob strokesArrayBlob = (Blob)params.get("strokeStyleArray");
		EnumSet<StrokeStyleOverwriteFlag> owFlag = StrokeStyleOverwriteFlag.enumSetFromInt(
											 (Integer)params.get("overwriteFlag"));
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		List<IHandwriteStrokes> strokesArray = null;
		int strokesCount = 0;
		// A missing blob leaves strokesCount at 0, so the range is empty, the copy loop never runs
		// and strokesArray stays unread. An opposite entry over the empty range is still recorded.
		if(strokesArrayBlob != null){
			byte[] data = strokesArrayBlob.getData();
			DataArchiver ar = new DataArchiver(data, 0, data.length);
			strokesArray = new ArrayList<IHandwriteStrokes>();
			ListUtils.serialize(strokesArray, ar, IHandwriteStrokes.class);
			strokesCount = strokesArray.size();
		}
		Range range = new Range(index, strokesCount);
		// The current groups in the range and the flag go to the creator before any style is
		// changed, so the entry can restore the old styles.
		Map<String,Object> undoRedoData 
						= TextUndoDataCreator.createOverwriteStrokesStyle(owFlag, 
						stringWs.getStrokesWithRange(range),
						new TextPosition(arrayIndex, range.location));
		addUndoRedoData(undoRedoData);
		
		List<IHandwriteStrokes> strokesInStringWs = stringWs.getStrokes();
	
		// Stroke k of saved group i supplies the style for stroke k of group index+i. The inner
		// loop is bounded by the saved group's stroke count, so each target group needs at least
		// that many strokes. owFlag is not used here; each stroke's whole style is copied.
		for(int i = 0; i < range.length; i++){
			IHandwriteStrokes handwriteStrokes = strokesInStringWs.get(range.location+i);
			IHandwriteStrokes savedStrokes = strokesArray.get(i);
			int savedStrokeCount = savedStrokes.getCountOfStroke();
			for(int k = 0; k < savedStrokeCount; k++){
				IHandwriteStroke handwriteStroke = handwriteStrokes.getStrokeAt(k);
				handwriteStroke.setStyle(savedStrokes.getStrokeAt(k).getStyle());
			}
		}
	}
	
	/**
	 * Unlike the style overwrite above, this swaps out the stroke groups in the range for the
	 * archived ones.
	 */
	private void processReplaceStrokesStyles(Map<String,Object> params){
		int arrayIndex  = (Integer)params.get("arrayIndex");
		int index		= (Integer)params.get("index");
		Blob strokesArrayBlob = (Blob)params.get("strokeStyleArray");
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		List<IHandwriteStrokes> strokesArray = null;
		int strokesCount = 0;
		if(strokesArrayBlob != null){
			byte[] data = strokesArrayBlob.getData();
			DataArchiver ar = new DataArchiver(data, 0, data.length);
			strokesArray = new ArrayList<IHandwriteStrokes>();
			ListUtils.serialize(strokesArray, ar, IHandwriteStrokes.class);
			strokesCount = strokesArray.size();
		}
		Range range = new Range(index, strokesCount);
		// Recorded even when the blob is missing and the range is empty. In that case
		// replaceStrokes below is skipped.
		Map<String, Object> undoRedoData = 
								TextUndoDataCreator.createReplaceStrokesStyle(
								stringWs.getStrokesWithRange(range), new TextPosition(arrayIndex, range.location));
		addUndoRedoData(undoRedoData);
		
		if(strokesCount > 0){
			stringWs.replaceStrokes(strokesArray, range);
		}
	}
	
	/**
	 * "swsaIndexs" and "paragStyles" are parallel lists: the ni-th style map applies to the
	 * paragraph at the ni-th index. "paragStyles" needs at least as many entries as "swsaIndexs".
	 */
	private void processOverwriteParagraphStyles(Map<String,Object> params){
		List<Object> swsaIndexs = (List<Object>)params.get("swsaIndexs");
		List<Object> jsonParagStyles = (List<Object>)params.get("paragStyles");
		EnumSet<ParagraphStyle.OverwriteFlag> owFlag = ParagraphStyle.OverwriteFlag.enumSetFromInt(
										(Integer)params.get("paragOwFlag"));
		// Created before the loop, while every listed paragraph still has its old style.
		Map<String,Object> undoData = TextUndoDataCreator.createOverwriteParagraphStyles(
											textModel.getStringWsArrayObject(), swsaIndexs, owFlag);
		addUndoRedoData(undoData);
		
		for(int ni = 0; ni < swsaIndexs.size(); ni++){
			int swsaIndex = (Integer)swsaIndexs.get(ni);
			Map<String,Object> jsonParagStyle = (Map<String,Object>)jsonParagStyles.get(ni);
			ParagraphStyle paragStyle = new ParagraphStyle(jsonParagStyle);
			StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(swsaIndex);
			// Merges rather than replaces. It copies the paragraph's current style, overwrites
			// only the properties selected by owFlag from the parsed style, and installs the copy.
			MutableParagraphStyle newParagStyle = new MutableParagraphStyle(stringWs.getParagraphStyle());
			newParagStyle.overwriteOtherStyles(paragStyle, owFlag);
			stringWs.setParagraphStyle(newParagStyle);
		}
	}
	
	/**
	 * Replaces one paragraph's style entirely with an archived style. If no paragraph is returned
	 * for the index, nothing changes and nothing is recorded.
	 */
	private void processSetParagraphStyle(Map<String,Object> params){
		int arrayIndex = (Integer)params.get("arrayIndex");
		byte[] paragStyleData = ((Blob)params.get("paragraphStyle")).getData();
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		if(stringWs != null){
			ParagraphStyle prevParagStyle = stringWs.getParagraphStyle();
			// The current style is captured for the opposite entry before the new one is
			// installed.
			Map<String,Object> undoRedoData = TextUndoDataCreator.createSetParagraphStyle(
										prevParagStyle, arrayIndex);
			addUndoRedoData(undoRedoData);
			DataArchiver ar = new DataArchiver(paragStyleData, 0, paragStyleData.length);
			MutableParagraphStyle paragStyle = new MutableParagraphStyle();
			paragStyle.serialize(ar);
			stringWs.setParagraphStyle(paragStyle);
		}
	}
	
	/**
	 * Toggles whether a paragraph draws its strokes. It records the previous flag first, so the
	 * opposite entry restores it. A null paragraph is skipped without recording anything.
	 */
	private void processForSwitchRenderingStringWs(Map<String,Object> params){
		int arrayIndex = (Integer)params.get("arrayIndex");
		boolean renderStrokes = (Boolean)params.get("renderStrokes");
		StringWithStrokes stringWs = textModel.getStringWsArrayObject().textsAtIndex(arrayIndex);
		if(stringWs != null){
			boolean prevFlag = stringWs.isRenderStrokes();
			Map<String,Object> undoRedoData = TextUndoDataCreator.createForSwitchRenderingStringWs(
						prevFlag, arrayIndex);
			addUndoRedoData(undoRedoData);
			stringWs.setRenderStrokes(renderStrokes);
			// Line layout is marked for rebuilding from offset 0 of the changed paragraph.
			textModel.needsRemakeLineTable(new TextPosition(arrayIndex, 0));
		}
	}
	
	/**
	 * Replays a unit geometry change, any font-size sub-entries, and related resizes. It records
	 * one opposite entry that nests all of their opposite entries. When undoing, related resizes
	 * run before the main resize, from last to first. When redoing, they run after it, from first
	 * to last, so redo reverses undo's order.
	 */
	private void processResizeUnitTask(Map<String,Object> params){
		List<Map<String,Object>> relatedResizeModels = (List<Map<String,Object>>)params.get("relatedResizeModel");
		List<Map<String,Object>> relatedResizeUndoRedoModels = null;
		if(isUndo && relatedResizeModels != null){
			int relatedCount = relatedResizeModels.size();
			for(int i = relatedCount-1; i >= 0; i--){
				Map<String,Object> relatedResizeModel = relatedResizeModels.get(i);
				String name = (String)relatedResizeModel.get("name");
				if(name != null && "resizeUnit".equals(name)){
					Map<String,Object> resizeParams = (Map<String,Object>)relatedResizeModel.get("param");
					if(resizeParams != null){
						Map<String,Object> relatedResizeUndo = processRelatedResizeUnit(resizeParams, true);
						if(relatedResizeUndo != null){
							if(relatedResizeUndoRedoModels == null){
								relatedResizeUndoRedoModels = new ArrayList<Map<String,Object>>();
							}
							relatedResizeUndoRedoModels.add(relatedResizeUndo);
						}
					}
				}
			}
		}
		
		// props takes the plain keys and propsNew the ".New" keys. Each pair (origin, size,
		// rotation, contentScale) is set only when every component of it is present; otherwise
		// both keep their GeometricProps defaults.
		GeometricProps props = new GeometricProps();
		GeometricProps propsNew = new GeometricProps();

		Float x = (Float)params.get("x");
		Float y = (Float)params.get("y");
		
		Float xNew = (Float)params.get("x.New");
		Float yNew = (Float)params.get("y.New");
		if(x != null && y != null && xNew != null && yNew != null){
			props.origin = new PointF(x, y);
			propsNew.origin = new PointF(xNew, yNew);
		}
		
		Float width  = (Float)params.get("width");
		Float height = (Float)params.get("height");
		
		Float widthNew  = (Float)params.get("width.New");
		Float heightNew = (Float)params.get("height.New");
		if(width != null && height != null && widthNew != null && heightNew != null){
			props.size = new SizeF(width, height);
			propsNew.size = new SizeF(widthNew, heightNew);
		}
		
		Float rotation = (Float)params.get("rotation");
		Float rotationNew = (Float)params.get("rotation.New");
		if(rotation != null && rotationNew != null){
			props.rotation = rotation;
			propsNew.rotation = rotationNew;
		}
		
		Float contentScale = (Float)params.get("contentScale");
		Float contentScaleNew = (Float)params.get("contentScale.New");
		if(contentScale != null && contentScaleNew != null){
			props.contentScale = contentScale;
			propsNew.contentScale = contentScaleNew;
		}
		
		IModel drUndoModel = (IModel)params.get("drUndoModel");
		
		// propsNew is passed first and props second, so the recorded entry's plain and ".New"
		// values appear in the opposite order. Only props is applied below.
		Map<String,Object> undoRedoData = TextUndoDataCreator.createResizeUnitParams(propsNew, props, drUndoModel);
		
		textModel.unitControllerDelegate.setGeometricUndoOrRedo(props, drUndoModel, isUndo, true);
		
		List<Map<String,Object>> fontSizeRedoModelArray = null;
		// Only the first "unitStyle" sub-entry is used. It is removed from the params list itself,
		// then replayed ahead of the attribute entries with fontSizeRedoModelArray as its
		// collecting list.
		List<Map<String,Object>> fontSizeUndoModelArray = (List<Map<String,Object>>)params.get("fontSizeUndoModel");
		if(fontSizeUndoModelArray != null){
			Map<String,Object> unitStyleParams = null;
			int unitStyleParamsIndex = -1;
			for(int i = 0; i < fontSizeUndoModelArray.size(); i++){
				Map<String,Object> fontSizeUndo = fontSizeUndoModelArray.get(i);
				if("unitStyle".equals(fontSizeUndo.get("name"))){
					unitStyleParams = (Map<String,Object>)fontSizeUndo.get("param");
					unitStyleParamsIndex = i;
					break;
				}
			}
			if(-1 != unitStyleParamsIndex){
				fontSizeUndoModelArray.remove(unitStyleParamsIndex);
			}
			if(unitStyleParams != null){
				fontSizeRedoModelArray = new ArrayList<Map<String,Object>>();
				processUnitStyleTask(unitStyleParams, fontSizeRedoModelArray);
			}
			// The remaining "overwriteStringAttributes" and "overwriteStrokesAttributes"
			// sub-entries are replayed, and other names are ignored. They append to
			// fontSizeRedoModelArray only when a unitStyle entry created it; otherwise it is still
			// null and they record their opposite entries directly with the undo manager.
			if(fontSizeUndoModelArray != null && fontSizeUndoModelArray.size() > 0){
				for(int i = 0; i < fontSizeUndoModelArray.size(); i++){
					Map<String,Object> fontSizeUndo = fontSizeUndoModelArray.get(i);
					Map<String,Object> fontSizeParams = (Map<String,Object>)fontSizeUndo.get("param");
					if("overwriteStringAttributes".equals(fontSizeUndo.get("name"))){
						processOverwriteStringAttributes(fontSizeParams, fontSizeRedoModelArray);
					}else if("overwriteStrokesAttributes".equals(fontSizeUndo.get("name"))){
						processOverwriteStrokesAttributes(fontSizeParams, fontSizeRedoModelArray);
					}
				}
			}
		}
		
		if(!isUndo && relatedResizeModels != null){
			int relatedCount = relatedResizeModels.size();
			for(int i = 0; i < relatedCount; i++){
				Map<String,Object> relatedResizeModel = relatedResizeModels.get(i);
				String name = (String)relatedResizeModel.get("name");
				if(name != null && "resizeUnit".equals(name)){
					Map<String,Object> resizeParams = (Map<String,Object>)relatedResizeModel.get("param");
					if(resizeParams != null){
						Map<String,Object> relatedResizeUndo = processRelatedResizeUnit(resizeParams, true);
						if(relatedResizeUndo != null){
							if(relatedResizeUndoRedoModels == null){
								relatedResizeUndoRedoModels = new ArrayList<Map<String,Object>>();
							}
							relatedResizeUndoRedoModels.add(relatedResizeUndo);
						}
					}
				}
			}
		}
		
		// Font-size and related opposite entries are attached under the same keys they were read
		// from, so replaying this entry later finds them.
		Map<String,Object> resizeUndoDataParams = (Map<String,Object>)undoRedoData.get("param");
		if(resizeUndoDataParams != null){
			if(fontSizeRedoModelArray != null){
				resizeUndoDataParams.put("fontSizeUndoModel", fontSizeRedoModelArray);
			}
			if(relatedResizeUndoRedoModels != null){
				resizeUndoDataParams.put("relatedResizeModel", relatedResizeUndoRedoModels);
			}
		}
		
		addUndoRedoData(undoRedoData);
	
		// Called once for the whole resize, after recording. Nested unit-style replays started
		// with a list skip their own call.
		textModel.unitControllerDelegate.delayShareSendTextUnitDataAfterUndoOrRedo(isUndo);
	}
	
	/**
	 * Applies one related resize and returns its opposite entry, without recording it, so the
	 * caller can nest it. It parses the same keys in the same all-or-nothing pairs as
	 * processResizeUnitTask, but handles no nested lists.
	 */
	private Map<String, Object> processRelatedResizeUnit(Map<String,Object> params, boolean runOnUIThread){
		GeometricProps props = new GeometricProps();
		GeometricProps propsNew = new GeometricProps();

		Float x = (Float)params.get("x");
		Float y = (Float)params.get("y");
		
		Float xNew = (Float)params.get("x.New");
		Float yNew = (Float)params.get("y.New");
		if(x != null && y != null && xNew != null && yNew != null){
			props.origin = new PointF(x, y);
			propsNew.origin = new PointF(xNew, yNew);
		}
		
		Float width  = (Float)params.get("width");
		Float height = (Float)params.get("height");
		
		Float widthNew  = (Float)params.get("width.New");
		Float heightNew = (Float)params.get("height.New");
		if(width != null && height != null && widthNew != null && heightNew != null){
			props.size = new SizeF(width, height);
			propsNew.size = new SizeF(widthNew, heightNew);
		}
		
		Float rotation = (Float)params.get("rotation");
		Float rotationNew = (Float)params.get("rotation.New");
		if(rotation != null && rotationNew != null){
			props.rotation = rotation;
			propsNew.rotation = rotationNew;
		}
		
		Float contentScale = (Float)params.get("contentScale");
		Float contentScaleNew = (Float)params.get("contentScale.New");
		if(contentScale != null && contentScaleNew != null){
			props.contentScale = contentScale;
			propsNew.contentScale = contentScaleNew;
		}
		
		IModel drUndoModel = (IModel)params.get("drUndoModel");
		
		Map<String, Object> undoRedoData = TextUndoDataCreator.createResizeUnitParams(propsNew, props, drUndoModel);
		
		textModel.unitControllerDelegate.setGeometricUndoOrRedo(props, drUndoModel, isUndo, runOnUIThread);
		
		return undoRedoData;
	}
	
	/**
	 * Top-level form: records the opposite entry and triggers the delayed share send.
	 */
	private void processUnitStyleTask(Map<String,Object> params){
		processUnitStyleTask(params,null);
	}
	
	/**
	 * Applies unit-wide styles from the params. For each key present, newStyles gets the incoming
	 * value and oldStyles gets the value the model holds now, which the opposite entry needs.
	 * Absent keys leave both at their UnitStyles defaults.
	 */
	private void processUnitStyleTask(Map<String,Object> params, List<Map<String,Object>> addUndoList){
		UnitStyles newStyles = new UnitStyles();
		UnitStyles  oldStyles = new UnitStyles();
		
		String fontName = (String)params.get("fontName");
		if(fontName != null){
			newStyles.fontFamilyName = fontName;
			oldStyles.fontFamilyName = textModel.getDefaultStringAttributes().getFontName();
		}
		
		// Both values come from the params, not the model. With "fontSize" 12 and "fontSize.New"
		// 16, the model is set to 12 and the opposite entry carries 16. Both keys must be present.
		Float fontSize = (Float)params.get("fontSize");
		Float fontSizeNew = (Float)params.get("fontSize.New");
		if(fontSize != null && fontSizeNew != null){
			newStyles.fontSize = fontSize;
			oldStyles.fontSize = fontSizeNew;
		}
		
		Float lineSpacing = (Float)params.get("lineSpacing");
		
		if(lineSpacing != null){
			// Line height is spacing plus 1. A "lineSpacing" of 0.5 gives 1.5, and the old value
			// is the model's current spacing plus 1.
			newStyles.lineHeight = lineSpacing + 1;
			oldStyles.lineHeight = textModel.getLineSpacing() + 1;
		}
		
		Integer ruledLineStyle = (Integer)params.get("ruledLineStyle");
		if(ruledLineStyle != null){
			newStyles.ruledLineStyle = RuledLineStyle.valueOf(ruledLineStyle);
			oldStyles.ruledLineStyle = textModel.getRuledLineStyle();
		}
		
		Integer borderStyle = (Integer)params.get("borderStyle");
		if(borderStyle != null){
			newStyles.unitBorderStyle = UnitBorderStyle.valueOf(borderStyle);
			oldStyles.unitBorderStyle = textModel.getUnitBorderStyle();
		}
		
		String bgColor = (String)params.get("backgroundColor");
		if(bgColor != null){
			newStyles.bgColor= createUIColorFromRGBA(bgColor);
			oldStyles.bgColor= textModel.getUnitBackgroundColor().getUIColor();
		}
		
		String fontColor = (String)params.get("fontColor");
		if(fontColor != null){
			newStyles.charColor = createUIColorFromRGBA(fontColor);
			oldStyles.charColor = textModel.getDefaultStringAttributes().getColor().getUIColor();
		}
		
		// When "shareSend" is absent, it defaults to true. The flag goes both into the opposite
		// entry and into setUnitStyles.
		boolean shareSend = true;
		Boolean shareSendValue = (Boolean)params.get("shareSend");
		if(shareSendValue != null){
			shareSend = shareSendValue;
		}
		
		// Created before setUnitStyles, although oldStyles was already filled from the model
		// above.
		Map<String,Object> undoData = TextUndoDataCreator.createUnitStyleParams(oldStyles,
						newStyles.fontSize, shareSend);
		
		textModel.setUnitStyles(newStyles, false, shareSend);
		List<Map<String,Object>> relatedResizeModels = (List<Map<String,Object>>)params.get("relatedResizeModel");
		List<Map<String,Object>> relatedResizeUndoRedoModels = null;
		// Related resizes run after the styles are applied, from last to first, with runOnUIThread
		// false.
		if(relatedResizeModels != null){
			int relatedCount = relatedResizeModels.size();
			for(int i = relatedCount - 1; i >= 0; i--){
				Map<String,Object> relatedResizeModel = relatedResizeModels.get(i);
				String name = (String)relatedResizeModel.get("name");
				if(name != null && "resizeUnit".equals(name)){
					Map<String,Object> resizeParams = (Map<String,Object>)relatedResizeModel.get("param");
					if(resizeParams != null){
						Map<String,Object> relatedResizeUndo = processRelatedResizeUnit(resizeParams, false);
						if(relatedResizeUndo != null){
							if(relatedResizeUndoRedoModels == null){
								relatedResizeUndoRedoModels = new ArrayList<Map<String,Object>>();
							}
							relatedResizeUndoRedoModels.add(relatedResizeUndo);
						}
					}
				}
			}
		}
		
		Map<String,Object> resizeUndoDataParams = (Map<String,Object>)undoData.get("param");
		if(resizeUndoDataParams != null && relatedResizeUndoRedoModels != null){
			resizeUndoDataParams.put("relatedResizeModel", relatedResizeUndoRedoModels);
		}
		
		// Nested calls from processResizeUnitTask only append, leaving recording and the share
		// send to that caller.
		if(addUndoList == null){
			addUndoRedoData(undoData);
			textModel.unitControllerDelegate.delayShareSendTextUnitDataAfterUndoOrRedo(isUndo);
		}else{
			addUndoList.add(undoData);
		}
	}
	
	/**
	 * Restores a selection only. No opposite entry is recorded for it.
	 */
	private void processSetSelectedTextRange(Map<String,Object> params){
		TextRange range = createTextRange((Map<String, Object>)params.get("textRange"));
		textModel.setSelectedTextRange(range);
	}
	
	/**
	 * Fills the attributes shared by string and stroke attributes. A missing fontSize, fontWeight,
	 * color or backgroundColor clears that property's use flag rather than leaving an earlier
	 * value. Underline and strikeout are true whenever their key is present, whatever its value,
	 * even 0.
	 */
	private void setMMJEdAttributesProperty(IAttributesAccess attr, Map<String,Object> jsonAttr){
		Float fontSize = (Float)jsonAttr.get("fontSize");
		if(fontSize != null){
			attr.setFontSize(fontSize.floatValue());
		}else{
			attr.setUseFontSize(false);
		}
		
		Integer fontWeight = (Integer)jsonAttr.get("fontWeight");
		if(fontWeight != null){
			attr.setFontWeight(fontWeight);
		}else{
			attr.setUseFontWeight(false);
		}
		
		attr.setUnderline(((Integer)jsonAttr.get("underline")) != null);
		attr.setStrikeout(((Integer)jsonAttr.get("strikeout")) != null);
		
		String color = (String)jsonAttr.get("color");
		if(color != null){
			attr.setColor(createMMJEdColorComponentFromRGB(color));
		}else{
			attr.setUseColor(false);
		}
		
		// The background is read as eight hex digits with alpha last, unlike "color", which is
		// read as six digits and made opaque.
		String color1 = (String)jsonAttr.get("backgroundColor");
		if(color1 != null){
			attr.setBackgroundColor(new ColorComponent(
					createUIColorFromRGBA(color1)));
		}else{
			attr.setUseBackgroundColor(false);
		}
	}
	
	/**
	 * fontName is set even when the key is absent, so it may be set to null. Italic, like
	 * underline, is decided by the key's presence alone.
	 */
	private MutableStringAttributes createMMJEdMutableStringAttributes(Map<String,Object> jsonStringAttr){
		MutableStringAttributes stringAttr = new MutableStringAttributes();
		setMMJEdAttributesProperty(stringAttr, jsonStringAttr);
		
		String fontName = (String)jsonStringAttr.get("fontName");
		stringAttr.setFontName(fontName);
		
		Integer italic = (Integer)jsonStringAttr.get("italic");
		stringAttr.setItalic(italic != null);
		return stringAttr;
	}
	
	private MutableStrokeAttributes createMMJEdMutableStrokeAttributes(Map<String,Object> jsonStrokesAttr){
		MutableStrokeAttributes strokesAttr = new MutableStrokeAttributes();
		setMMJEdAttributesProperty(strokesAttr, jsonStrokesAttr);
		return strokesAttr;
	}
	
	/**
	 * Reads "RRGGBB" as three hex pairs scaled to 0..1, with 1.0f as the first constructor
	 * argument. For example, "FF8000" gives 1.0, 128/255 ≈ 0.502 and 0.0. Characters after the
	 * sixth are ignored. A shorter string throws StringIndexOutOfBoundsException, and a non-hex
	 * digit throws NumberFormatException.
	 */
	private ColorComponent createMMJEdColorComponentFromRGB(String jsonColor){
		String hex = jsonColor.substring(0, 2);
		float red   = (float)Integer.parseInt(hex, 16)/255.0f;
		float green = Integer.parseInt(jsonColor.substring(2, 4), 16)/255.0f;
		float blue  = Integer.parseInt(jsonColor.substring(4, 6), 16)/255.0f;
		return new ColorComponent(1.0f, red, green, blue);
	}
	
	/**
	 * Reads "RRGGBBAA" and repacks it with alpha first through Color.argb. For example, "FF000080"
	 * gives alpha 128 and red 255, which is 0x80FF0000. Inputs shorter than eight characters throw
	 * StringIndexOutOfBoundsException.
	 */
	private int createUIColorFromRGBA(String jsonColor){
		String hex = jsonColor.substring(0, 2);
		int red   = Integer.parseInt(hex, 16);
		int green = Integer.parseInt(jsonColor.substring(2, 4), 16);
		int blue  = Integer.parseInt(jsonColor.substring(4, 6), 16);
		int alpha = Integer.parseInt(jsonColor.substring(6, 8), 16);
		return Color.argb(alpha, red, green, blue);
	}
	
	/**
	 * Builds a range from "startPos" and "endPos" maps. "selectedAll" must be present, since
	 * unboxing a null Boolean throws NullPointerException.
	 */
	public static TextRange createTextRange(Map<String,Object> jsonRange){
		TextPosition start = createTextPosition((Map<String,Object>)jsonRange.get("startPos"));
		TextPosition end = createTextPosition((Map<String,Object>)jsonRange.get("endPos"));
		boolean selectedAll = (Boolean)jsonRange.get("selectedAll");
		TextRange range = new TextRange(start, end);
		range.setSelectedAll(selectedAll);
		return range;
	}
	
	/**
	 * "swsaOffset" fills the same constructor slot that arrayIndex fills elsewhere in this class,
	 * and "textOffset" fills the offset inside that paragraph. Both must be present to unbox.
	 */
	private static TextPosition createTextPosition(Map<String,Object> jsonPos){
		int swsaOffset = (Integer)jsonPos.get("swsaOffset");
		int textOffset = (Integer)jsonPos.get("textOffset");
		return new TextPosition(swsaOffset, textOffset);
	}
	
}
