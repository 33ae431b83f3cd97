/*
 * Holds one piece of editable content, either a text string with one style attribute per UTF-16
 * unit, a list of handwritten stroke groups with one attribute per group, or both, plus a
 * paragraph style. isRenderStrokes decides which side is live: when it is true, lengths, indices
 * and attribute lookups count stroke groups instead of characters. serialize writes or reads all
 * of this through a DataArchiver, prefixed by the body's size. The measuring and drawing methods
 * walk the runs of a TextLine, whose ranges index into the string, style each run from the
 * attribute at its first character, and treat surrogate-pair runs in a fixed code-point range as
 * emoji laid out with StaticLayout.
 */
package com.zenvitec.un.text.model.stringws;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zenvitec.cm.CharacterSet;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ISerializable;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.StringUtils;
import com.zenvitec.cm.mutable.MutableFloat;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.un.text.model.TextLine;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.linetable.ColumnInfo;
import com.zenvitec.un.text.model.linetable.ColumnTable;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.paragstyle.MutableParagraphStyle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps string and stringAttributes index-aligned, one attribute per UTF-16 unit, and strokes and
 * strokeAttributes aligned one attribute per stroke group; a null list means that side is absent.
 */
public class ImmutableStringWithStrokes implements ISerializable {

	/**
	 * Null means there is no text; getters then return null, 0 or char 0 instead of throwing.
	 */
	protected StringBuilder					string             = null;
	protected List<StringAttributes>		stringAttributes   = null;

	/**
	 * Each entry is one handwritten unit, and it counts as one position when strokes are rendered.
	 */
	protected List<IHandwriteStrokes>		strokes;
	protected List<StrokeAttributes>		strokeAttributes;
	protected MutableParagraphStyle paragraphStyle;
	/**
	 * Only consulted when both string and strokes are present; with strokes alone isRenderStrokes
	 * is true whatever this holds.
	 */
	protected boolean renderStrokes;
	
	/**
	 * Read by index through getLineRef; the constructors start it empty.
	 */
	protected List<TextLine>		lineRefArray;
	protected List<TextPosition>	_lineRefTextPositionArray;
	/**
	 * A range with length -1 is open-ended, as isUrl reads it; a null list means no hot spots.
	 */
	protected List<Range>			hotSpotRanges;   // URLとして扱う範囲
	

	public MutableParagraphStyle getParagraphStyle() {
		return this.paragraphStyle;
	}
	

	/**
	 * Leaves string and both attribute lists null, so hasString and hasStrokes are false and every
	 * length is 0.
	 */
	public ImmutableStringWithStrokes() {
		lineRefArray               = new ArrayList<TextLine>();
		_lineRefTextPositionArray  = new ArrayList<TextPosition>();
		strokes = null;
		strokeAttributes = null;
		paragraphStyle = new MutableParagraphStyle();
		renderStrokes = false;
	}

	// 文字列から生成する場合
	public ImmutableStringWithStrokes(CharSequence aString) {
		this(aString, null, null, null);
	}

	public ImmutableStringWithStrokes(CharSequence aString, List<StringAttributes> attrArray) {
		this(aString, attrArray, null, null);
	}

	// 手書きから生成する場合（これらのコンストラクタでは手書き文字と属性データを持つ）
	public ImmutableStringWithStrokes(List<IHandwriteStrokes> strokes) {
		this(null, null, strokes, null);
	}

	public ImmutableStringWithStrokes(List<IHandwriteStrokes> strokes, List<StrokeAttributes> attrArray) {
		this(null, null, strokes, attrArray);
	}
	
	
	// 文字列が無い場合は、文字属性は初期化していない
	// 他のコンストラクタからも呼ばれるので最終的にはこれに集まる。
	public ImmutableStringWithStrokes(CharSequence aString, List<StringAttributes> strAttrArray, List<IHandwriteStrokes> strokes, List<StrokeAttributes> strokeAttrArray) {
		super();
		if (aString != null) {
			this.string = new StringBuilder(aString);

			// 文字属性のカスケード
			if (strAttrArray != null) {
				// 文字数と属性数が同じ事
				assert(aString.length() == strAttrArray.size());
				stringAttributes = new ArrayList<StringAttributes>(strAttrArray);
			} else {
				// With no attributes given, every character gets one shared default
				// StringAttributes.
				fillAttributesForString(null);	// 文字列に属性をカスケードする
			}
		}
		this.lineRefArray               = new ArrayList<TextLine>();
		this._lineRefTextPositionArray  = new ArrayList<TextPosition>();
		
		this.strokes = null;
		this.strokeAttributes = null;
		
		if (strokes != null) {
			this.strokes = new ArrayList<IHandwriteStrokes>(strokes); // copy
			if(strokeAttrArray != null) {
				this.strokeAttributes = new ArrayList<StrokeAttributes>(strokeAttrArray);
			} else {
				// Same cascade for strokes: one shared default attribute for every stroke group.
				fillAttributesForStroke(null);   // 属性をカスケードする
			}
		}
		// Always a fresh style; the copy constructor replaces it afterwards with a copy of the
		// source's style.
		this.paragraphStyle = new MutableParagraphStyle();	
	}
	
	/**
	 * On store, writes the body to a temporary buffer first so that its size can be written ahead
	 * of it. On load, reads that size and jumps to its end afterwards, so a reader skips bytes it
	 * did not consume. Null lists are stored as a count of 0. Empty lists are read back as null,
	 * so an empty list and a null list are indistinguishable after a round trip.
	 */
	public int serialize(DataArchiver ar) {
		int totalSize = 0;

		if (ar.isStoring()) {
			// Body writes go to the temporary buffer until switchDataBackToMain returns it.
			ar.switchDataToTemporary();
			
			totalSize += ar.writeString(this.getString());
			
			if (this.stringAttributes != null) {
				totalSize += ListUtils.serialize(this.stringAttributes, ar, StringAttributes.class);
			} else {
				totalSize += ar.writeInt32(0);
			}

			// strokes
			if (this.strokes != null) {
				totalSize += ListUtils.serialize(this.strokes, ar, IHandwriteStrokes.class);
			} else {
				totalSize += ar.writeInt32(0);
			}
			
			if (this.strokeAttributes != null) {
				totalSize += ListUtils.serialize(this.strokeAttributes, ar, StrokeAttributes.class);
			} else {
				totalSize += ar.writeInt32(0);
			}

			if (this.paragraphStyle != null) {
				totalSize += this.paragraphStyle.serialize(ar);				
			} else {
				totalSize += ar.writeInt32(0);
			}
			
			ByteArrayOutputStream tmpData = ar.switchDataBackToMain();
			
			// At this point totalSize is the sum of the body writes, and that sum is what the
			// prefix holds; the returned total also adds the prefix write's own result.
			totalSize += ar.writeInt32(totalSize);
			ar.appendData(tmpData);
		} else {
			int datalen = ar.readInt32();

			// Marks where the body starts, so the final seek is relative to the size prefix.
			int beforeLoadingRefPt = ar.getReadPointer();

			
			// string
			String strtmp = ar.readString();
			if (strtmp != null) {
				this.string = new StringBuilder(strtmp);
			} else {
				this.string = null;
			}
			
			// stringAttributes
			this.stringAttributes = new ArrayList<StringAttributes>();
			ListUtils.serialize(this.stringAttributes, ar, StringAttributes.class);
			// A stored count of 0 comes back as null, matching the constructors' null-means-absent
			// rule.
			if (this.stringAttributes.size() == 0) {
				this.stringAttributes = null;
			}

			this.strokes = new ArrayList<IHandwriteStrokes>();
			ListUtils.serialize(this.strokes, ar, IHandwriteStrokes.class);
			if (this.strokes.size() == 0) {
				this.strokes = null;
			}

			this.strokeAttributes = new ArrayList<StrokeAttributes>();
			ListUtils.serialize(this.strokeAttributes, ar, StrokeAttributes.class);
			if (this.strokeAttributes.size() == 0) {
				this.strokeAttributes = null;
			}

			// Reads into the existing style object, which every constructor creates, rather than
			// replacing it.
			this.paragraphStyle.serialize(ar);
			
			// Skips any bytes in the body that were not read, for example fields added by a newer
			// writer.
			ar.setReadPointer(beforeLoadingRefPt + datalen);
		}
		
		return totalSize;
	}
		
	/**
	 * Passes src's StringBuilder as a CharSequence, so the text is copied into a new builder; the
	 * lists are re-wrapped by the main constructor and the paragraph style is copied by its own
	 * copy constructor.
	 */
	public ImmutableStringWithStrokes(ImmutableStringWithStrokes src) {
		this(src.string, src.stringAttributes, src.strokes, src.strokeAttributes);
		this.paragraphStyle = new MutableParagraphStyle(src.paragraphStyle);
	}
	

	/**
	 * Requires string to be non-null. Every slot gets the same StringAttributes instance, built
	 * from attr or a default, so changing that object through one index changes it for all; for
	 * "abc" the list holds three references to one object. The caller's attr itself is not stored.
	 */
	protected void fillAttributesForString(StringAttributes	attr) {
		int	len = this.string.length();

		if (this.stringAttributes == null) {
			this.stringAttributes = new ArrayList<StringAttributes>(len);
		} else {
			this.stringAttributes.clear();
		}

		StringAttributes strAttr = (attr == null) ? new StringAttributes() : new StringAttributes(attr);
		for (int i = 0; i < len; i++) {
			this.stringAttributes.add(strAttr);
		}
	}

	// collectionはstrokes自体を数えれば良いのでstroke数とlengthは一致する
	protected void fillAttributesForStroke(StrokeAttributes	attr) {
		// Requires strokes to be non-null; like fillAttributesForString, the same attribute
		// instance fills every slot.
		int	len = this.strokes.size();

		if (this.strokeAttributes == null) {
			this.strokeAttributes = new ArrayList<StrokeAttributes>(len);
		} else {
			this.strokeAttributes.clear();
		}

		StrokeAttributes strokeAttr = (attr == null) ? new StrokeAttributes() : new StrokeAttributes(attr);
		for (int i = 0; i < len; i++) {
			this.strokeAttributes.add(strokeAttr);
		}
	}

	/**
	 * Throws if the range runs past the string's end; returns null when there is no text.
	 */
	public String substringWithRange(int startIndex, int length) {
		return (this.string != null) ? this.string.substring(startIndex, startIndex + length) : null;
	}

	// 手書きを描画する場合、replaceStrokeToSpace指定でスペースに置き換える
	public CharSequence subSequenceWithRange(int startIndex, int length, boolean replaceStrokeToSpace) {
		CharSequence result;
		
		if(replaceStrokeToSpace && this.isRenderStrokes()) {
			StringBuilder spaces = new StringBuilder(length);
			result = spaces;
			for(int i=0; i<length; i++) {
				spaces.append(" ");
			}
		} else {
			result = (this.string != null) ? this.string.substring(startIndex, startIndex + length) : null;
		}
		
		return result;
	}
	
	
	public CharSequence subSequenceWithRange(Range range, boolean replaceStrokeToSpace) {
		return subSequenceWithRange(range.location, range.length, replaceStrokeToSpace);
	}

	public String substringWithRange(Range range) {
		return (this.string != null) ? this.string.substring(range.location, range.location + range.length) : null;
	}

	public String getString() {
		return (this.string != null) ? this.string.toString() : null;
	}
	
	// 手書きを描画する場合、replaceStrokeToSpace指定でストローク数分のスペースを返す
	public CharSequence getCharSequence(boolean replaceStrokeToSpace) {
		CharSequence result;
		
		if(replaceStrokeToSpace && isRenderStrokes()) {
			int len = this.strokes.size();
			StringBuilder spaces = new StringBuilder(len);
			result = spaces;
			for(int i=0; i<len; i++) {
				spaces.append(" ");
			}
		} else {
			result = (this.string != null) ? this.string : null;
		}
		
		return result;
	}
	
	/**
	 * Returns the live builder, so edits through the result change this object's text.
	 */
	public CharSequence getCharSequence() {
		return this.string;
	}

	/**
	 * Returns char 0 both for out-of-range indices and when there is no text.
	 */
	public char characterAtIndex(int index) {
		char aChar = 0;
		if (this.string != null && 0 <= index && this.string.length() > index) {
			aChar = this.string.charAt(index);
		}

		return aChar;
	}

	// length as a string (UTF-16). backward compatibility
	public int getStringLength() {
		return (this.string != null) ? this.string.length() : 0;
	}
	
	// length as a string in UCS4
	public int getStringLengthUCS4() {
		return (this.string != null) ? StringUtils.lengthUCS4(this.string) : 0;
	}
	
	// index from @index in offset
	public int indexFrom(int index, int offset){
		return indexFrom(index, offset, true);
	}
	
	// index from @index in offset with if you consider UCS4 charactor (x32 unicode) or not.
	public int indexFrom(int index, int offset, boolean isUnitCP){
		int result;
		
		if(isRenderStrokes()==false && isUnitCP){
			// return n char from @index as a unit of UCS4
			result = (this.string != null) ? StringUtils.indexFrom(this.string, index, offset) : 0;
		} else {
			// return n char from @index as a unit of Android's string
			result = index + offset;
			if(result >= getLength()){
				result = getLength() - 1;
			}
		}
		
		return result;
	}
	
	// offset length between startIndex and endIndex
	public int offsetFromIndexToIndex(int startIndex, int endIndex){
		return offsetFromIndexToIndex(startIndex, endIndex, true);
	}
	
	// offset length between startIndex and endIndex with if you consider UCS4 charactor (x32 unicode) or not.
	public int offsetFromIndexToIndex(int startIndex, int endIndex, boolean isUnitCP){
		int result;
		if(isRenderStrokes()==false && isUnitCP){
			result = (this.string != null) ? StringUtils.offsetFromIndexToIndex(this.string, startIndex, endIndex) : 0;
		} else {
			result = endIndex - startIndex;
		}
		return result;
	}

	// max index
	public int getMaxIndex() {
		int result;
		if(isRenderStrokes()) {
			result = strokes.size() - 1;
		} else{
			result = (this.string != null) ? StringUtils.maxIndex(this.string) : 0;
		}
		return result;
	}
	
	// max index with if you consider UCS4 charactor (x32 unicode) or not.
	public int getMaxIndex(boolean isUnitCP){
		// With isUnitCP false this is getLength() - 1, which is -1 for empty content.
		return (isUnitCP==true)? getMaxIndex() : getLength()-1;
	}
	
	// length as a string, or the number of strokes when rendering strokes.
	public int getLength() {
		// The string length is computed first and then overridden by the stroke count when strokes
		// are rendered.
		int length = getStringLength();
		if(isRenderStrokes()) {
			length = strokes.size();
		}
		
		return length;
	}
	
	
	// length as a unit of UCS4, or the number of strokes when rendering strokes.
	// use getStringLength() or getStringLengthUCS4() what you really want
	public int getLengthUCS4() {
		int result = 0;
		if(isRenderStrokes()) {
			result = strokes.size();
		} else {
			result = getStringLengthUCS4();
		}
		
		return result;
	}

	// length with if you consider UCS4 charactor (x32 unicode) or not.
	public int getLength(boolean isUnitCP) {
		return (isUnitCP==true)? getLengthUCS4() : getLength();
	}
	
	
	/**
	 * Only the upper bound is checked here, so a negative index goes straight to StringUtils.
	 */
	public boolean isFollowigCodeAtIndex(int index){
		boolean ret = false;
		if (this.string != null && this.string.length() > index) {
			ret =  StringUtils.isFollowigCodeAtIndex(this.string, index);
		}
		
		return ret;
	}
	
	public boolean stringEndWithNewLineChar() {
		boolean ret = false;
		if (this.string != null && this.string.length() > 0) {
			ret = CharacterSet.newlineCharacterSet().characterIsMember(this.string.charAt(this.string.length() - 1));
		}

		return ret;
	}
	
	// 改行で終わり、かつ行区切りでない（段落終わり）か調べる
	public boolean stringEndWithEndOfParagraphChar() {	
		boolean ret = false;
		if (this.string != null && this.string.length() > 0) {
			char lastChar = this.string.charAt(this.string.length() - 1);
			if (CharacterSet.newlineCharacterSet().characterIsMember(lastChar)) {
				if(!TextModel.lineSeparatorCharSet.characterIsMember(lastChar)){
					ret = true;
				}
			}		
		}
		return ret;
	}
	
	// 同じ文字属性が続く範囲ごとに文字列と属性をまとめる
	public List<StringAndAttribute> getStringAndAttributeRunArray() {
		List<StringAndAttribute>	runArray = null;
		StringAndAttribute strAndAttr = null;
		
		int length = getStringLength();
		
		if (length == 0) {
			return null;
		} else {
			runArray = new ArrayList<StringAndAttribute>(1);
		}
		
		int currentRunstartIx = 0;
		StringAttributes strAttr;
		StringAttributes prevAttr = null;
		for (int i = 0; i < length; i++) {
			strAttr = getStringAttributesAtIndex(i);
			// The first character only seeds prevAttr; a run is closed when the attribute changes,
			// never on the first character.
			if (prevAttr == null) {
				prevAttr = strAttr;
			} else if (prevAttr.equals(strAttr) == true) {
				// 継続だから何もしない
			} else {
				// 継続を閉める
				strAndAttr = new StringAndAttribute(this.string.substring(currentRunstartIx, i), prevAttr);
				runArray.add(strAndAttr);
				// 次へ
				currentRunstartIx = i;
				prevAttr = strAttr;
			}
		}		
		// Always reached with length > 0, so the last run is always emitted.
		strAndAttr = new StringAndAttribute(this.string.substring(currentRunstartIx, length), prevAttr);
		runArray.add(strAndAttr);
		
		return runArray;
	}
	
	/**
	 * Strokes and text both present: renderStrokes decides. Strokes only: true. No strokes: false,
	 * whatever renderStrokes holds. Every length, index and attribute-range method branches on
	 * this result.
	 */
	public boolean isRenderStrokes(){
		boolean ret = false;
		if (hasStrokes() && string != null){
			ret = renderStrokes;
		} else if (hasStrokes() && string == null) {
			ret = true;
		}
		return ret;	
	}

	public boolean hasString(){
		boolean ret = false;
		if (string != null && string.length() > 0){
			ret = true;
		}
		return ret;	
	}

	public boolean hasStrokes(){
		boolean ret = false;
		if (strokes != null && strokes.size() > 0){
			ret = true;
		}
		return ret;	
	}


	public List<IHandwriteStrokes> getStrokes(){
		return strokes;
	}

	public List<IHandwriteStrokes> getStrokesWithRange(Range range){
		return ListUtils.getRange(strokes, range);
	}
	
	public List<StrokeAttributes> getStrokeAttributes(){
		return strokeAttributes;
	}
	
	/**
	 * Returns null past the end or with no attributes; a negative index reaches ArrayList.get and
	 * throws.
	 */
	public StrokeAttributes getStrokeAttributesAtIndex(int	index) {
		return (strokeAttributes != null && index < strokeAttributes.size()) ? strokeAttributes.get(index) : null;
	}

	/**
	 * Checks the range's last inclusive index against the size: location 2 with length 3 needs
	 * index 4 < size, otherwise the result is null.
	 */
	public List<StrokeAttributes> getStrokeAttributesWithRange(Range range){
		if(range.location + range.length - 1 < strokeAttributes.size()){
			return ListUtils.getRange(strokeAttributes, range);
		} else {
			return null;
		}
	}
	
	public StringAttributes	getStringAttributesAtIndex(int	index) {
		return (stringAttributes != null && index < stringAttributes.size()) ? stringAttributes.get(index) : null;
	}

	public List<StringAttributes> getStringAttributes(){
		return stringAttributes;
	}
	
	/**
	 * The same bound as for strokes, written as size >= end; null when there are no string
	 * attributes.
	 */
	public List<StringAttributes> getStringAttributesWithRange(Range range){
		List<StringAttributes> attrs = null;
		
		if(stringAttributes != null && stringAttributes.size() >= range.location + range.length){
			attrs = ListUtils.getRange(stringAttributes, range);
		}
		return attrs;
	}
	
	/**
	 * Clips the range to getLength() by writing range.length in place, so the caller's Range is
	 * changed: with length 5, a range of 3 and 4 becomes 3 and 2. It then takes stroke or string
	 * attributes, depending on isRenderStrokes. Returns null for empty content.
	 */
	public List<Attributes> getAttributeArrayInRange(Range range) {
		List<Attributes>  attrs = null;
		
		int length = getLength();
		if (length == 0) {
			attrs = null;
		} else {
			int endLocation = range.location + range.length;
			if(length < endLocation){
				endLocation = length;
			}
			range.length = endLocation - range.location; 
			
			attrs = new ArrayList<Attributes>(range.length);
			if (isRenderStrokes() == true) {
				List<StrokeAttributes> strokeAttrs = getStrokeAttributesWithRange(range);
				for(StrokeAttributes attr : strokeAttrs){
					attrs.add(attr);
				}
			} else {
				List<StringAttributes> stringAttrs = getStringAttributesWithRange(range);
				for(StringAttributes attr : stringAttrs){
					attrs.add(attr);
				}
			}
		}
		return attrs;
	}
	
	/**
	 * Requires strokes to be non-null. Gathers the distinct styles of every stroke inside each
	 * stroke group in the range, clipping the end to the group count.
	 */
	public HashSet<IStrokeStyle> getStrokeStyleSetInRange(Range range) {
		HashSet<IStrokeStyle> styleSet = null;
		
		int length = this.strokes.size();
		if (length == 0) {
			return null;
		}
		
		int endLocation = range.location + range.length;
		if(length < range.length + range.location){
			endLocation = length;
		}
		styleSet = new HashSet<IStrokeStyle>();
		
		for(int i = range.location; i < endLocation; i++) {
			IHandwriteStrokes strokes = this.strokes.get(i);
			
			for(IHandwriteStroke stroke : strokes){
				styleSet.add(stroke.getStyle());
			}
		}
		
		return styleSet;
	}
	


	
	public int getLineRefCount() {
		return this.lineRefArray.size();
	}
	
	public TextLine getLineRef(int	index) {
		return this.lineRefArray.get(index);
	}

	public TextPosition getLineRefTextPosition(int	index) {
		return this._lineRefTextPositionArray.get(index);
	}
	
	public List<Range> getHotSpotRanges(){
		return this.hotSpotRanges;
	}
		
	/**
	 * Text marked as composing never counts as a URL. A hot-spot range covers location through
	 * location + length - 1, so (10,5) covers 10 to 14, and a length of -1 covers everything from
	 * location on. Requires an attribute at index.
	 */
	public boolean isUrl(int index) {
		StringAttributes strAttrs = getStringAttributesAtIndex(index);
		if (strAttrs.isComposingText() == false && this.hotSpotRanges != null) {
			// lengthが-1の範囲は終わり無し
			for(Range range : this.hotSpotRanges) {
				if (range.location <= index && (range.length == -1 || index <= range.location + range.length - 1)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 私用領域の絵文字（サロゲートペア）か調べる
	 */
	public boolean isEmojiAt(int index){
		// emoji test
		boolean emoji = false;
		// Only a surrogate character can start the check; codePointAt on a low half returns that
		// lone half, whose value lies below the range, so only the leading half of a pair reports
		// true.
		char ch = string.charAt(index);
		if(Character.isHighSurrogate(ch) || Character.isLowSurrogate(ch)){
			int code = string.codePointAt(index);
			if(code >= 0xF3000 && code <= 0xFEBA1){
				emoji = true;
			}
		}
		
		return emoji;
	}
	
	/**
	 *   行の描画サイズを求める
	 */
	public SizeF getImageSize(TextLine lineRef, TextPaint defPaint) {
		SizeF 			retSize = new SizeF();
		StringAttributes	attr;
		String			substr = null;
		String			str = getString();
		
		for (Range run : lineRef.runs) {
			attr = getStringAttributesAtIndex(run.location);
			TextPaint workPaint = new TextPaint(defPaint);
			// The attribute at the run's first character styles the whole run, so runs are
			// expected to share one attribute.
			attr.updateMeasureState(workPaint);
			
			// 絵文字はStaticLayoutで幅を取る
			if(isEmojiAt(run.location)) {
				substr = str.substring(run.location, run.location + run.length);
				StaticLayout layout =
						new StaticLayout(substr, workPaint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
				retSize.width += layout.getLineWidth(0);
				
			} else {
				retSize.width += workPaint.measureText(str, run.location, run.location + run.length);
			}
			
			 Paint.FontMetrics fm = workPaint.getFontMetrics();
			 float height = -fm.ascent + fm.descent;
			if (height > retSize.height) {
				retSize.height = height;
			}
		}
		return retSize;
	}
	
	
	/**
	 *  getImageSize float版（幅のみ）
	 *  @param lineRef
	 *  @param defPaint
	 *  @return
	 */
	public float getImageWidth(TextLine lineRef, TextPaint defPaint) {
		// Must measure runs the same way getImageSize does, so the width agrees with the size it
		// computes.
		float ret = 0.0f;
		StringAttributes attr;
		String substr = null;
		String str = getString();
		
		for (Range run : lineRef.runs) {
			attr = getStringAttributesAtIndex(run.location);
			TextPaint workPaint = new TextPaint(defPaint);
			attr.updateMeasureState(workPaint);

			// 絵文字はStaticLayoutで幅を取る
			if(isEmojiAt(run.location)) {
				substr = str.substring(run.location, run.location + run.length);
				StaticLayout layout =
						new StaticLayout(substr, workPaint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
				ret += layout.getLineWidth(0);
				
			}
			else {
				ret += workPaint.measureText(str, run.location, run.location + run.length);
			}
		}
		return ret;
	}
	
	// run毎に文字の位置・幅・インデックスを求める
	public void getGlyphPosAdvIdx(TextLine lineRef, TextPaint defTextPaint, List<List<Float>>	posLists, List<List<Float>>	advLists, List<List<Integer>>	idxLists) {
		StringAttributes	attr;

		CharSequence str = this.getCharSequence();
		float		pos = 0.0f;
		List<Float>	posList = null;
		List<Float>	advList = null;
		List<Integer> idxList = null;


		int firstRunLoc = lineRef.runs.get(0).location;

		int i;
		for (Range run : lineRef.runs)
		{
			posList = new ArrayList<Float>();
			advList = new ArrayList<Float>();
			idxList = new ArrayList<Integer>();

			// 属性を設定してから文字幅は自分で計算
			attr = getStringAttributesAtIndex(run.location); // 最初の属性を取る
			
			TextPaint workPaint = new TextPaint(defTextPaint);
			attr.updateMeasureState(workPaint);
			
			float[] widths = new float[run.length];

			// 絵文字はStaticLayoutで幅を取る（サロゲートペアの2つ目は幅0）
			if(isEmojiAt(run.location)) {
				// Steps two units at a time, one per surrogate pair; the pair's width goes to the
				// first half and 0 to the second, so the filter below keeps one entry per emoji.
				for(int j=0; j < run.length; j+=2) {
					CharSequence substr = str.subSequence(run.location + j, run.location + j + 2);
					StaticLayout layout =
							new StaticLayout(substr, workPaint, Integer.MAX_VALUE,
									Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
					widths[j] = layout.getLineWidth(0);
					widths[j+1] = 0.0f;
				}
			}
			else {
				workPaint.getTextWidths(str, run.location, run.location + run.length , widths);
			}
			float adv;
			for (i = run.location; i < run.location + run.length; i++)
			{
				adv = widths[i - run.location];
				// Dropping zero-width units keeps combining or trailing surrogate units out of the
				// caret positions; newlines are kept even at zero width so they stay addressable.
				if(0.0f < adv ||
						CharacterSet.newlineCharacterSet().characterIsMember(str.charAt(i)))
				{
					posList.add(pos);
					advList.add(adv);
					// インデックスは最初のrunの位置からの相対
					idxList.add(i-firstRunLoc); 
					pos += adv;
				}
			}
			posLists.add(posList);
			advLists.add(advList);
			idxLists.add(idxList);
		}
	}
	


	// return total run width.
	public float draw(Canvas canvas, TextLine textLine, float	baseline, ColumnTable colTbl, MutableInt col, LineInfo	lineInfo,
			MutableFloat dashPhase, boolean isRenderSpellErrorMark, TextPaint defPaint) {
		PointF	pt;
		int		unitNum;
		int		i, j;
		String	substr;
		StringAttributes	attr;
		int			startCol = col.getValue();	// 描画前の列（最後に差分をとるために必要）

		boolean isUrl = false;
		
		for (Range run : textLine.runs) {
			substr = substringWithRange(run);
			attr = getStringAttributesAtIndex(run.location);	// 属性は最初の属性を取る
			
			isUrl = isUrl(run.location);
			
			TextPaint paint = new TextPaint();
			paint.set(defPaint);
			attr.updateDrawState(paint);
			
			if (isUrl) { // URLは色を変えて、アンダーラインを引く
				paint.setColor(Color.BLUE);
				paint.setUnderlineText(true);
			}
			
			// The current column's origin gives the run's starting x.
			pt = colTbl.getColumnInfo(col.getValue()).origin;

			if(isEmojiAt(run.location)) {
				// 絵文字はStaticLayoutで表示
				drawEmoji(canvas, substr, pt.x, baseline, paint);
				// One column per surrogate pair, so a four-unit emoji run advances two columns.
				col.setValue(col.getValue()+run.length/2);
				continue;
			}

			ColumnInfo colInfo;
			ColumnInfo endColInfo = null;

			// 列を調べてWidthを求める
			float startX;
			float endX;
			int len = 0;
			// 最終列を調べる
			i = col.getValue();
			while (len < substr.length()) {
				endColInfo = colTbl.getColumnInfo(i);
				len += endColInfo.unitNum;
				i++;
			}

			endX = endColInfo.origin.x + endColInfo.size.width; // 終わりX（終わり列の大きさも入れる）
			startX = pt.x;
			
			// 確定中文字の場合は背景に色を付ける
			if (attr.isUseComposingBgColor()) {
				int		colorOrg = paint.getColor();		// originalを保存
				Paint.Style	styleOrg = paint.getStyle();
				
				paint.setColor(attr.getComposingBgColor());
				paint.setStyle(Paint.Style.FILL);

				canvas.drawRect(startX, lineInfo.origin.y, endX, lineInfo.origin.y + lineInfo.size.height, paint);

				paint.setColor(colorOrg);
				paint.setStyle(styleOrg);
			}

			int		nextCol = col.getValue();
			for (i = 0; i < substr.length();) {
				colInfo = colTbl.getColumnInfo(nextCol);
				unitNum = colInfo.unitNum;
				
				// 列結合があった時は後に続く列内容を抱き合わせ
				for (j = 1; j < colInfo.combineColumnInfoNum; j++) {
					unitNum += colTbl.getColumnInfo(nextCol + j).unitNum;
				}
				pt = colInfo.origin;
				canvas.drawText(substr, i, i + unitNum, pt.x, baseline, paint);

				i += unitNum;
				nextCol += colInfo.combineColumnInfoNum;
			}

			// スペルエラーマーク
			if (attr.isSpellErrorMark() && isRenderSpellErrorMark) {
				paint.setStyle(Paint.Style.STROKE );
				paint.setStrokeWidth(1.0f);
				// Dashes of 3 on and 3 off, starting at the phase the previous run left.
				float[] dashs = {3.0f, 3.0f};
				paint.setPathEffect(new DashPathEffect(dashs, dashPhase.getValue())); // dash線引く

                int color = Color.argb(0xff, 0xff, 0x00, 0x00);
                paint.setColor(color);
				
				canvas.drawLine(startX, baseline, endX, baseline, paint);
				dashPhase.setValue(endX);
			} else {
				// A run without a mark resets the phase, so the next marked run starts a fresh
				// pattern.
				dashPhase.setValue(0.0f);
			}
			
			col.setValue(nextCol);
		}
		
		// col now points one past the last column used, so the column before it gives the right
		// edge.
		ColumnInfo	endInfo = colTbl.getColumnInfo(col.getValue() - 1);
		
		float endX = endInfo.origin.x + endInfo.size.width; // 終わりX（終わり列のsize.widthを入れる）
		
		// 描画前の開始列から末尾列までの距離を返す
		return endX - colTbl.getColumnInfo(startCol).origin.x;
	}
	
	/**
	 * Lays runs out left to right from xx, advancing offset by each run's measured or emoji width
	 * rather than by columns. Only the plain background color is painted here; the composing color
	 * and spell marks are not drawn by this variant.
	 */
	public void draw(Canvas canvas, TextLine textLine, float xx, float yy, LineInfo lineInfo, TextPaint defPaint) {
		float offset = 0.0f; 	// 描画済みの幅
		String	substr;
		StringAttributes	attr;
		
		TextPaint paint;
		float width;
		boolean isUrl = false;

		for (Range run : textLine.runs) {
			substr = substringWithRange(run);
			attr = getStringAttributesAtIndex(run.location);	// 属性は最初の属性を取る
			
			isUrl = isUrl(run.location);
			
			paint = new TextPaint();
			paint.set(defPaint);
			attr.updateDrawState(paint);
			
			if (isUrl) { // URLは色を変えて、アンダーラインを引く
				paint.setColor(Color.BLUE);
				paint.setUnderlineText(true);
			}

			if(isEmojiAt(run.location)) {
				offset += drawEmoji(canvas, substr, xx + offset, yy, paint);
			}
			else 
			{
				width = paint.measureText(substr);
				
				if (attr.isUseBackgroundColor()) {
					int            colorOrg   = paint.getColor();            // originalを保存
					Paint.Style    styleOrg   = paint.getStyle();


					paint.setColor(attr.getBackgroundColor().getUIColor());
					paint.setStyle(Paint.Style.FILL);

					// The background spans the run's measured width over the full line height,
					// using lineInfo's y rather than yy.
					canvas.drawRect(xx + offset, lineInfo.origin.y, xx +  offset + width, lineInfo.origin.y + lineInfo.size.height, paint);
					paint.setColor(colorOrg);
					paint.setStyle(styleOrg);
				}
				// 実際に文字を打つ
				canvas.drawText(substr, xx +  offset, yy, paint);
				offset += width;
			}
		}
	}
	
	
	/**
	 * StaticLayoutで絵文字表示
	 */
	private float drawEmoji(Canvas canvas, String text, float xorg, float yorg, TextPaint textPaint){
		StaticLayout layout 
			= new StaticLayout(text, textPaint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
		float width = layout.getLineWidth(0);
		// 現在のCanvasの状態を保存
		canvas.save();
		// ベースラインが合うように移動
		canvas.translate(xorg, yorg - layout.getLineBaseline(0));
		layout.draw(canvas);
		canvas.restore();
		
		return width;
	}
	
}
