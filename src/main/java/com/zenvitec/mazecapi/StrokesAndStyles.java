/*
 * Packs one or more stroke groups into an Android Parcel and rebuilds them from one. Setting the
 * strokes collects every distinct style, pen info and ink they use into hash sets. Writing then
 * emits each set as a table with sequential integer IDs starting at 1. Each stroke refers to its
 * style and pen info, and each style to its ink, by those IDs, so shared objects are written once.
 * The data version chosen at construction decides whether stroke deltas and pen attributes are
 * included. Reading must follow the order writeToParcel uses: version, pen infos, inks, styles,
 * then stroke groups.
 */
package com.zenvitec.mazecapi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StrokesAndStyles implements Parcelable {
	/**
	 * ID 0 is reserved to mean "no object", which is why table IDs start at ID_FIRST.
	 */
	private static final int ID_NULL = 0;
	private static final int ID_FIRST = 1;
	
	/**
	 * Version 0 omits the per-stroke delta and the pen attribute list; version 1 writes both.
	 */
	private static final int DATA_VER_1ST = 0;
	private static final int DATA_VER_2ND = 1;  // delta とペン属性を追加
	private static final int DATA_VER_CUR = DATA_VER_2ND;
		
	/**
	 * Written first into every parcel and checked by the reading constructor before anything else
	 * is read.
	 */
	private int _dataVer = DATA_VER_CUR;
	private List<Strokes> _strokesList = new ArrayList<Strokes>();
	private Set<StrokeStyle> _styles = new HashSet<StrokeStyle>(); 
	private Set<StrokePenInfo> _penInfos = new HashSet<StrokePenInfo>();
	private Set<StrokeInk> _inks = new HashSet<StrokeInk>();
	
	/**
	 * 引数なし(最新データバージョン)のコンストラクタです
	 */
	public StrokesAndStyles() {
	}		

	/**
	 * コンストラクタです
	 * protcolVer が 2 未満であれば、古いデータバージョンが使用されます 
	 *
	 * @param protcolVer プロトコルバージョン
	 */
	public StrokesAndStyles(int protcolVer) {
		// Example: protocol version 1 selects DATA_VER_1ST, while 2 or higher keeps the current
		// version set by the field initializer.
		if (protcolVer < 2) {
			_dataVer = DATA_VER_1ST;
		}
	}

	private StrokesAndStyles(Parcel in) {
		_dataVer = in.readInt();
		// A version above the current one cannot be decoded, so reading stops before any table is
		// read; older versions are accepted.
		if (DATA_VER_CUR < _dataVer) {
			throw new RuntimeException("Invalid data");
		}
		
		SparseArray<StrokePenInfo> penInfoMap = readPenInfos(in);
		// Inks are read before styles because each style entry holds an ink ID that must already
		// be in inkMap; strokes come last since they refer to styles and pen infos.
		SparseArray<StrokeInk> inkMap = readInks(in);
		SparseArray<StrokeStyle> styleMap = readStyles(in, inkMap);

		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			_strokesList.add(readStrokes(in, styleMap, penInfoMap));
		}
	}

	/**
	 * コンストラクタです
	 * 
	 * @param strokes ストロークとスタイル
	 */
	public StrokesAndStyles(Strokes strokes) {
		setStrokes(strokes);
	}

	/**
	 * コンストラクタです
	 * 
	 * @param strokes ストロークとスタイル
	 */
	public StrokesAndStyles(List<Strokes> strokes) {
		setStrokesList(strokes);
	}

	/**
	 * コンストラクタです
	 * protcolVer が 2 未満であれば、古いデータバージョンが使用されます 
	 *
	 * @param protcolVer プロトコルバージョン
	 * 
	 * @param strokes ストロークとスタイル
	 */
	public StrokesAndStyles(int protcolVer, Strokes strokes) {
		this(protcolVer);
		setStrokes(strokes);
	}
	
	/**
	 * コンストラクタです
	 * protcolVer が 2 未満であれば、古いデータバージョンが使用されます 
	 *
	 * @param protcolVer プロトコルバージョン
	 * 
	 * @param strokes ストロークとスタイル
	 */
	public StrokesAndStyles(int protcolVer, List<Strokes> strokes) {
		this(protcolVer);
		setStrokesList(strokes);
	}
	
	/**
	 * 保持しているStrokesList, style, penInfo, inkをクリアします
	 */
	public void clear() {
		_strokesList.clear();
		_styles.clear();
		_penInfos.clear();
		_inks.clear();
	}
	
	/**
	 * 保持しているストローク群を取得します
	 * 
	 * @return ストローク群 
	 */
	public List<Strokes> getStrokesList() {
		return _strokesList;
	}

	/**
	 * ストロークを設定します。
	 * 
	 * @param strokesList ストローク 
	 */
	public void setStrokesList(List<Strokes> strokesList) {
		// Clearing first means the sets describe only the new list. Each stroke's style and pen
		// info, and each style's ink, are then added, with duplicates merged by their equals
		// methods.
		clear();
		_strokesList.addAll(strokesList);
		for (Strokes sts : _strokesList) {
			scanStrokes(sts);
		}		
	}
	
	/**
	 * ストローク(OneStroke)を設定します。
	 * 
	 * @param strokes ストローク 
	 */
	public void setStrokes(Strokes strokes) {
		List<Strokes> strokesList = new ArrayList<Strokes>();
		strokesList.add(strokes);
		setStrokesList(strokesList);
	}

	/**
	 * 保持しているスタイルを取得します
	 * 
	 * @return スタイルの Set
	 */
	public Set<StrokeStyle> getStyles() {
		return _styles;
	}
	
	/**
	 * 保持している PenInfo の Set を取得します
	 * 
	 * @return PenInfo の Set
	 */
	public Set<StrokePenInfo> getPenInfos() {
		return _penInfos;
	}
	
	/**
	 * 保持している Ink の Set を取得します
	 * 
	 * @return Ink の Set
	 */
	public Set<StrokeInk> getInks() {
		return _inks;
	}
	
	private void scanStrokes(Strokes strokes) {
		for (Stroke st : strokes) {
			scanStroke(st);
		}
	}

	private void scanStroke(Stroke stroke) {
		scanStyle(stroke.getStyle());
		scanPenInfo(stroke.getPenInfo());
	}
	
	/**
	 * Only the ink is gathered from a style; fountain properties are written inline with the style
	 * itself.
	 */
	private void scanStyle(StrokeStyle style) {
		_styles.add(style);
		
		scanInk(style.getInk());
	}

	/**
	 * Strokes without pen info are skipped here and later written with ID_NULL.
	 */
	private void scanPenInfo(StrokePenInfo penInfo) {
		if (penInfo != null) {
			_penInfos.add(penInfo);
		}
	}
	
	private void scanInk(StrokeInk ink) {
		if (ink != null) {
			_inks.add(ink);
		}
	}
	
	public static final Parcelable.Creator<StrokesAndStyles> CREATOR = new Parcelable.Creator<StrokesAndStyles>() {
		@Override
		public StrokesAndStyles createFromParcel(Parcel source) {
			return new StrokesAndStyles(source);
		}

		@Override
		public StrokesAndStyles[] newArray(int size) {
			return new StrokesAndStyles[size];
		}		
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_dataVer);
		
		Map<StrokePenInfo, Integer> penInfoMap = writePenInfos(out);
		Map<StrokeInk, Integer> inkMap = writeInks(out);
		Map<StrokeStyle, Integer> styleMap = writeStyles(out, inkMap);

		out.writeInt(_strokesList.size());
		for (Strokes sts : _strokesList) {
			writeStrokes(out, flags, sts, styleMap, penInfoMap);
		}
	}

	private Map<StrokePenInfo, Integer> writePenInfos(Parcel out) {
		Map<StrokePenInfo, Integer> penInfoMap = new HashMap<StrokePenInfo, Integer>();
		// IDs follow the set's iteration order: the first pen info gets 1, the second 2, and so
		// on. The returned map lets each stroke look up the ID of an equal pen info.
		int i = ID_FIRST;
		out.writeInt(_penInfos.size());
		for (StrokePenInfo pi : _penInfos) {
			out.writeInt(i);
			writePenInfo(out, pi);
			penInfoMap.put(pi, i);
			i++;
		}
		return penInfoMap;
	}
	
	private SparseArray<StrokePenInfo> readPenInfos(Parcel in) {
		SparseArray<StrokePenInfo> penInfoMap = new SparseArray<StrokePenInfo>();
		
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int id = in.readInt();
			StrokePenInfo penInfo = readPenInfo(in);
			// Read objects are also put back into the sets, so a rebuilt instance can be written
			// again with the same tables.
			_penInfos.add(penInfo);
			penInfoMap.put(id, penInfo);
		}
		
		return penInfoMap;
	}

	private void writePenInfo(Parcel out, StrokePenInfo penInfo) {
		out.writeString(penInfo.getPenID());
		out.writeString(penInfo.getInkID());
	}

	private StrokePenInfo readPenInfo(Parcel in) {
		String penId = in.readString();
		String inkId = in.readString();
		
		StrokePenInfo penInfo = new StrokePenInfo(penId, inkId);
		
		return penInfo;
	}

	private Map<StrokeInk, Integer> writeInks(Parcel out) {
		Map<StrokeInk, Integer> inkMap = new HashMap<StrokeInk, Integer>();
		int i = ID_FIRST;
		out.writeInt(_inks.size());
		for (StrokeInk si : _inks) {
			out.writeInt(i);
			writeInk(out, si);
			inkMap.put(si, i);
			i++;
		}
		return inkMap;
	}
	
	private SparseArray<StrokeInk> readInks(Parcel in) {
		SparseArray<StrokeInk> inkMap = new SparseArray<StrokeInk>();
		
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int id = in.readInt();
			StrokeInk ink = readInk(in);
			_inks.add(ink);
			inkMap.put(id, ink);
		}
		
		return inkMap;
	}
	
	private void writeInk(Parcel out, StrokeInk ink) {
		out.writeInt(ink.getType());
		// writeIntArray stores the length before the elements, which createIntArray in readInk
		// relies on.
		out.writeIntArray(ink.getColors());
	}

	private StrokeInk readInk(Parcel in) {
		int type = in.readInt();
		int[] colors = in.createIntArray();
		
		StrokeInk ink = new StrokeInk(type, colors);
		
		return ink;
	}

	private Map<StrokeStyle, Integer> writeStyles(Parcel out, Map<StrokeInk, Integer> inkMap) {
		Map<StrokeStyle, Integer> styleMap = new HashMap<StrokeStyle, Integer>();
		int i = ID_FIRST;
		out.writeInt(_styles.size());
		for (StrokeStyle ss : _styles) {
			out.writeInt(i);
			writeStyle(out, inkMap, ss);
			styleMap.put(ss, i);
			i++;
		}
		return styleMap;
	}

	private SparseArray<StrokeStyle> readStyles(Parcel in, SparseArray<StrokeInk> inkMap) {
		SparseArray<StrokeStyle> styleMap = new SparseArray<StrokeStyle>();
		
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int id = in.readInt();
			StrokeStyle style = readStyle(in, inkMap);
			_styles.add(style);
			styleMap.put(id, style);
		}
		
		return styleMap;
	}

	private void writeStyle(Parcel out, Map<StrokeInk, Integer> inkMap, StrokeStyle style) {
		int penType = style.getPenType();
		out.writeInt(penType);
		StrokeInk ink = style.getInk();
		int inkId = ID_NULL;
		if (ink != null) {
			// An ink that is not in the table is written as ID_NULL, which readStyle turns into no
			// ink.
			if (inkMap.containsKey(ink)) {
				inkId = inkMap.get(ink);
			}
		}
		out.writeInt(inkId);
		out.writeInt(style.getLineColor());
		out.writeFloat(style.getLineWidthRatio());
		float[] dash = style.getLineDash();
		// Both a null and an empty dash array are written as a single 0, so the reader leaves the
		// dash null in either case.
		if (dash == null || dash.length == 0) {
			out.writeInt(0);
		}
		else {
			// 長さの後に、長さ付きの配列を書き込む
			out.writeInt(dash.length);
			out.writeFloatArray(dash);			
		}
		
		// Only calligraphy and fountain pens carry extra fields; other pen types end the entry
		// here, and readStyle must branch on the same pen type to stay aligned.
		switch (penType) {
		case StrokeStyleConstants.PEN_TYPE_CALLIGRAPHY:
			out.writeFloat(style.getCalliAngle());
			out.writeFloat(style.getCalliRate());
			out.writeInt(style.getCalliPaintType());
			break;
		case StrokeStyleConstants.PEN_TYPE_FOUNTAIN:
			writeFountainProps(out, style.getFountainProperties());
			break;
		}
	}

	private StrokeStyle readStyle(Parcel in, SparseArray<StrokeInk> inkMap) {
		StrokeStyle style = new StrokeStyle();
		
		int penType = in.readInt();
		style.setPenType(penType);
		int inkId = in.readInt();
		if (inkId != ID_NULL) {
			style.setInk(inkMap.get(inkId));
		}
		style.setLineColor(in.readInt());
		style.setLineWidthRatio(in.readFloat());
		int n = in.readInt();
		if (n > 0) {
			float[] dash = in.createFloatArray();
			style.setLineDash(dash);
		}
		
		switch (penType) {
		case StrokeStyleConstants.PEN_TYPE_CALLIGRAPHY:
			style.setCalliAngle(in.readFloat());
			style.setCalliRate(in.readFloat());
			style.setCalliPaintType(in.readInt());
			break;
		case StrokeStyleConstants.PEN_TYPE_FOUNTAIN:
			style.setFountainProperties(readFountainProps(in));
			break;
		}

		return style;
	}
	
	/**
	 * The nineteen doubles are written in a fixed order that must match the argument order of the
	 * constructor call in readFountainProps.
	 */
	private void writeFountainProps(Parcel out, StrokeFountainProperties sfp) {
		out.writeDouble(sfp.getTrans());
		out.writeDouble(sfp.getBeginStay());
		out.writeDouble(sfp.getBeginStayRate());
		out.writeDouble(sfp.getBeginStayDelta());
		out.writeDouble(sfp.getBeginRun());
		out.writeDouble(sfp.getBeginRunRate());
		out.writeDouble(sfp.getBeginRunDelta());
		out.writeDouble(sfp.getEndStay());
		out.writeDouble(sfp.getEndStayRate());
		out.writeDouble(sfp.getEndStayDelta());
		out.writeDouble(sfp.getEndRun());
		out.writeDouble(sfp.getEndRunRate());
		out.writeDouble(sfp.getEndRunDelta());
		out.writeDouble(sfp.getTailStay());
		out.writeDouble(sfp.getTailStayRate());
		out.writeDouble(sfp.getTailStayDelta());
		out.writeDouble(sfp.getTailRun());
		out.writeDouble(sfp.getTailRunRate());
		out.writeDouble(sfp.getTailRunDelta());
	}
	
	private StrokeFountainProperties readFountainProps(Parcel in) {
		// Java evaluates arguments left to right, so each readDouble takes the next value in the
		// order writeFountainProps wrote them.
		StrokeFountainProperties sfp = new StrokeFountainProperties(
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble(),
				in.readDouble());
		return sfp;
	}

	private void writeStrokes(Parcel out, int flags, Strokes strokes, Map<StrokeStyle, Integer> styleMap, Map<StrokePenInfo, Integer> penInfoMap) {
		out.writeFloat(strokes.getTopLine());
		out.writeFloat(strokes.getBaseLine());
		out.writeParcelable(strokes.getOuterBounds(), flags);
		
		out.writeInt(strokes.getStrokeCount());
		for (Stroke st : strokes) {
			writeStroke(out, st, styleMap, penInfoMap);
		}
	}

	private Strokes readStrokes(Parcel in, SparseArray<StrokeStyle> styleMap, SparseArray<StrokePenInfo> penInfoMap) {
		float top = in.readFloat();
		float base = in.readFloat();
		Strokes strokes = new Strokes(top, base);
		
		// The class loader is passed so the parcel can resolve the RectF class when rebuilding the
		// bounds.
		RectF bounds = in.readParcelable(this.getClass().getClassLoader());
		strokes.setOuterBounds(bounds);
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			strokes.addStroke(readStroke(in, styleMap, penInfoMap));
		}
		
		return strokes;
	}

	private void writeStroke(Parcel out, Stroke stroke, Map<StrokeStyle, Integer> styleMap, Map<StrokePenInfo, Integer> penInfoMap) {
		// Version 0 parcels carry no delta and no pen attributes, so both are skipped on write and
		// replaced by defaults on read.
		if (_dataVer >= DATA_VER_2ND) {
			out.writeDouble(stroke.getDelta());
		}
		writePoints(out, stroke.getPoints());
		writeAttrs(out, stroke.getSegmentAttr());
		if (_dataVer >= DATA_VER_2ND) {
			writeAttrs(out, stroke.getPenAttr());
		}
		// The style is looked up without a null check, so it must be one that was collected when
		// the strokes were set.
		int styleId = styleMap.get(stroke.getStyle());
		out.writeInt(styleId);
		StrokePenInfo penInfo = stroke.getPenInfo();
		int penId = ID_NULL;
		if (penInfo != null) {
			if (penInfoMap.containsKey(penInfo)) {
				penId = penInfoMap.get(penInfo);
			}
		}
		out.writeInt(penId);
	}

	private Stroke readStroke(Parcel in, SparseArray<StrokeStyle> styleMap, SparseArray<StrokePenInfo> penInfoMap) {
		Stroke stroke = new Stroke();
		// 0.75 is the delta given to strokes read from version 0 parcels, which carry none.
		double delta = 0.75;
		if (_dataVer >= DATA_VER_2ND) {
			delta = in.readDouble();
		}
		List<PointF> pts = readPoints(in);
		List<Byte> attrs = readAttrs(in);
		List<Byte> penAttrs = null;
		if (_dataVer >= DATA_VER_2ND) {
			penAttrs = readAttrs(in);
		}
		stroke.setPoints(delta, pts, attrs, penAttrs);
		int styleId = in.readInt();
		// An ID that is not in the table gives null from the SparseArray.
		stroke.setStyle(styleMap.get(styleId));
		int penId = in.readInt();
		if (penId != ID_NULL) {
			stroke.setPenInfo(penInfoMap.get(penId));
		}
		return stroke;
	}

	private void writePoints(Parcel out, List<PointF> points) {
		// Each point is written as two floats, x then y, after the count; readPoints reads them in
		// the same order.
		int n = points.size();
		out.writeInt(n);
		for (PointF pt : points) {
			out.writeFloat(pt.x);
			out.writeFloat(pt.y);
		}
	}

	private List<PointF> readPoints(Parcel in) {
		int n = in.readInt();
		List<PointF> pts = new ArrayList<PointF>();
		for (int i = 0; i < n; i++) {
			float x = in.readFloat();
			float y = in.readFloat();
			pts.add(new PointF(x, y));
		}
		return pts;
	}

	private void writeAttrs(Parcel out, List<Byte> attrs) {
		// A null list is written as count 0, and readAttrs turns count 0 back into null, so an
		// empty list also comes back as null.
		int n = attrs == null ? 0 : attrs.size();
		out.writeInt(n);
		if (n > 0) {
			for (Byte attr : attrs) {
				out.writeByte(attr);
			}			
		}
	}

	private List<Byte> readAttrs(Parcel in) {
		List<Byte> attrs;
		int n = in.readInt();
		if (n == 0) {
			attrs = null;
		}
		else {
			attrs = new ArrayList<Byte>();
			for (int i = 0; i < n; i++) {
				attrs.add(in.readByte());
			}
		}
		return attrs;
	}
}
