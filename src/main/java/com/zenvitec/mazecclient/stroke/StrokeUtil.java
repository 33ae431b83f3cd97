package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazecapi.Stroke;
import com.zenvitec.mazecapi.StrokeFountainProperties;
import com.zenvitec.mazecapi.Strokes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrokeUtil {
	private static final int MAX_STROKE_ENCODE_BUF = 2048; 
	
	/**
	 * ストロークを構成する点座標列を、各座標値の整数部に32768を加えた文字の列にエンコードする。-20480.0から20479.0の範囲外の点は除外する
	 * @param points ストロークを構成する点座標列
	 * @return ストロークを構成する点座標列の文字列表現
	 */
	public static String encodeToStringFromPoints(List<PointF> points) {
		// The capacity is a hint only; dropped points make the result shorter, and an empty list
		// yields an empty string.
		StringBuilder stringBuilder = new StringBuilder(points.size() * 2);
		
		int count = 0;
		// One extra slot is allocated beyond the flush size, but the flush check keeps writes
		// within the first 2048 chars.
		char[] strokeEncodeBuf = new char[MAX_STROKE_ENCODE_BUF + 1];
		for (int i = 0, size = points.size(); i < size; i++) {
			// 一定範囲内の座標だけ有効とする
			PointF ptf = points.get(i);
			// A coordinate outside -20480..20479 becomes 65535, which marks the point as dropped;
			// the integer part is truncated toward zero, so 12.7 encodes as 32780 and -3.9 as
			// 32765.
			char px = (char)((ptf.x < -20480.0) ? 65535 : ((20479.0f < ptf.x) ? 65535 : (int)ptf.x + 32768)); 
			char py = (char)((ptf.y < -20480.0) ? 65535 : ((20479.0f < ptf.y) ? 65535 : (int)ptf.y + 32768));			
			// A point is kept only if both axes are in range, so x and y always stay paired and
			// the decoder can read them two chars at a time.
			if (px != 65535 && py != 65535) {
				strokeEncodeBuf[count + 0] = px;
				strokeEncodeBuf[count + 1] = py;
				
				count += 2;
			}
			
			// 文字列に変換する
			if (count == MAX_STROKE_ENCODE_BUF || i == size - 1) {
				stringBuilder.append(strokeEncodeBuf, 0, count);
				count = 0;
			}
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * ストロークを構成する点座標列を点座標データに戻す。このメソッドは「encodeToStringFromPoints」に対して逆の操作ができる
	 * @param encStr ストロークを構成する点座標列を文字列にエンコードしたデータ
	 * @return ストロークを構成する点座標列
	 */
	public static List<PointF> decodeToPointsFromString(String encStr) {
		List<PointF> points = new ArrayList<PointF>();

		// An odd trailing char is ignored because count is length/2; each pair decodes back as
		// char minus 32768, so 32780 gives 12.0. Fractions lost in encoding are not recovered.
		for (int count = encStr.length() / 2, idx = 0; count > 0; count--) {
			char px = encStr.charAt(idx++); 
			char py = encStr.charAt(idx++);
			points.add(new PointF((float)px - 32768.0f, (float)py - 32768.0f));
		}
		
		return points;
	}
	
	/**
	 * SDKで持つ NA 展開用内部CLASS {@linkplain com.zenvitec.mazecapi.Strokes} のリストを Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStrokes} のリストに変換する
	 * @param strokesList Mazec SDKの {@linkplain com.zenvitec.mazecapi.Strokes} のリスト
	 * @return {@linkplain IHandwriteStrokes} のリスト
	 */
	public static List<IHandwriteStrokes> convertStrokesListFromNA(List<Strokes> strokesList) {
		// A null input list returns null rather than an empty list.
		List<IHandwriteStrokes> result = null;
		
		if (strokesList != null) {
			result = new ArrayList<IHandwriteStrokes>();
			// These maps live for the whole list, so a style, ink or pen info object shared by
			// several strokes converts to one shared object, and identity sharing is kept across
			// the list.
			Map<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle> strokeStyleMap = new HashMap<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle>();
			Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> strokeInkMap = new HashMap<com.zenvitec.mazecapi.StrokeInk, IStrokeInk>();
			Map<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo> strokePenInfoMap = new HashMap<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo>();
			for (Strokes strokes : strokesList) {
				result.add(convertStrokesFromNA(strokes, strokeStyleMap, strokeInkMap, strokePenInfoMap));
			}
		}
		return result;
	}
	
	/**
	 * Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStrokes} のリストをMazec SDK定義 {@linkplain com.zenvitec.mazecapi.Strokes} のリストに変換する
	 * @param strokesList {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStrokes} のリスト
	 * @return {@linkplain com.zenvitec.mazecapi.Strokes} のリスト
	 */
	public static List<Strokes> convertStrokesListToNA(List<IHandwriteStrokes> strokesList) {
		List<Strokes> result = null;
		
		if (strokesList != null) {
			result = new ArrayList<Strokes>();
			// These maps are shared across all entries, so repeated source objects map to a single
			// converted object.
			Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> styleMap = new HashMap<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle>();
			Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> inkMap = new HashMap<IStrokeInk, com.zenvitec.mazecapi.StrokeInk>();
			Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> penInfoMap = new HashMap<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo>();
			for (IHandwriteStrokes strokes : strokesList) {
				result.add(convertStrokesToNA(strokes, styleMap, inkMap, penInfoMap));
			}
		}
		return result;
	}
	
	/**
	 * Mazec SDKの展開数リストをリストデータレベルで {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStrokes} 継承クラスにディープコピーして変換します
	 * @param strokes {@linkplain com.zenvitec.mazecapi.Strokes} のリスト
	 * @param strokeStyleMap ストロークスタイルの参照用マップ
	 * @param strokeInkMap ストロークインクの参照用マップ
	 * @param strokePenInfoMap ストロークペンインフォの参照用マップ
	 * @return 等価データを持った Mazecclient向け独自定義の IHandwriteStrokes継承クラス
	 */
	protected static HandwriteStrokes convertStrokesFromNA(Strokes strokes, Map<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle> strokeStyleMap, Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> strokeInkMap, Map<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo> strokePenInfoMap) {
		HandwriteStrokes result = new HandwriteStrokes(strokes.getTopLine(), strokes.getBaseLine());
		for (Stroke stroke : strokes) {
			result.addStroke(convertStrokeFromNA(stroke, strokeStyleMap, strokeInkMap, strokePenInfoMap));
		}
		// The outer bounds are copied into a new RectF, so the result does not alias the source's
		// rectangle.
		result.setOuterBounds(new RectF(strokes.getOuterBounds()));
		return result;
	}
	
	/**
	 * Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStrokes} をリストデータレベルで {@linkplain com.zenvitec.mazecapi.Strokes} にディープコピーして変換します
	 * @param strokes Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStrokes}
	 * @return 等価データを持った Mazec SDKの {@linkplain com.zenvitec.mazecapi.Strokes}
	 */
	public static Strokes convertStrokesToNA(IHandwriteStrokes strokes) {
		// Fresh maps mean sharing is kept only within this one Strokes, not with other calls.
		Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> styleMap = new HashMap<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle>();
		Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> inkMap = new HashMap<IStrokeInk, com.zenvitec.mazecapi.StrokeInk>();
		Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> penInfoMap = new HashMap<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo>();
		return convertStrokesToNA(strokes, styleMap, inkMap, penInfoMap);
	}
	
	/**
	 * Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStrokes} をリストデータレベルで {@linkplain com.zenvitec.mazecapi.Strokes} にディープコピーして変換します
	 * @param strokes Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStrokes}
	 * @param strokeStyleMap ストロークスタイルの参照用マップ
	 * @param strokeInkMap ストロークインクの参照用マップ
	 * @param strokePenInfoMap ストロークペンインフォの参照用マップ
	 * @return 等価データを持った Mazec SDKの {@linkplain com.zenvitec.mazecapi.Strokes}
	 */
	protected static Strokes convertStrokesToNA(IHandwriteStrokes strokes, Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> strokeStyleMap, Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> strokeInkMap, Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> strokePenInfoMap) {
		Strokes result = new Strokes(strokes.getTopLine(), strokes.getBaseLine());
		for (IHandwriteStroke st : strokes) {
			result.addStroke(convertStrokeToNA(st, strokeStyleMap, strokeInkMap, strokePenInfoMap));
		}
		// Outer bounds on the SDK side come from getBounds() of the client object, not from a
		// stored outer-bounds value.
		result.setOuterBounds(strokes.getBounds());
		return result;
	}
	
	/**
	 * SDKで持つ NA 展開用内部CLASS {@linkplain com.zenvitec.mazecapi.Stroke} を Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStroke} 継承クラスに変換します
	 * @param stroke Mazec SDKの {@linkplain com.zenvitec.mazecapi.Stroke}
	 * @param strokeStyleMap ストロークスタイルの参照用マップ
	 * @param strokeInkMap ストロークインクの参照用マップ
	 * @param strokePenInfoMap ストロークペンインフォの参照用マップ
	 * @return {@linkplain IHandwriteStroke} 継承クラス
	 */
	protected static HandwriteStroke convertStrokeFromNA(Stroke stroke, Map<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle> strokeStyleMap, Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> strokeInkMap, Map<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo> strokePenInfoMap) {
		// Style and pen info go through the caches, while points, segment and pen attributes and
		// delta are passed straight through.
		return new HandwriteStroke(stroke.getPoints(), stroke.getSegmentAttr(), stroke.getPenAttr(), convertStrokeStyleFromNA(stroke.getStyle(), strokeStyleMap, strokeInkMap), convertStrokePenInfoFromNA(stroke.getPenInfo(), strokePenInfoMap), stroke.getDelta());
	}
	
	/**
	 * Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStroke} 継承クラスを Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.Stroke} に変換します
	 * @param stroke {@linkplain com.zenvitec.mazecclient.stroke.IHandwriteStroke} 継承クラス
	 * @param strokeStyleMap ストロークスタイルの参照用マップ
	 * @param strokeInkMap ストロークインクの参照用マップ
	 * @param strokePenInfoMap ストロークペンインフォの参照用マップ
	 * @return Mazec SDKの {@linkplain com.zenvitec.mazecapi.Stroke} 
	 */
	protected static Stroke convertStrokeToNA(IHandwriteStroke stroke, Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> strokeStyleMap, Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> strokeInkMap, Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> strokePenInfoMap) {
		Stroke result = new Stroke();
		result.setPoints(stroke.getDelta(), stroke.getPoints(), stroke.getSegmentAttr(), stroke.getPenAttr());
		result.setStyle(convertStrokeStyleToNA(stroke.getStyle(), strokeStyleMap, strokeInkMap));
		result.setPenInfo(convertStrokePenInfoToNA(stroke.getPenInfo(), strokePenInfoMap));
		return result;
	}
	
	/**
	 * Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} を Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IStrokeStyle} 継承クラスに変換します
	 * @param strokeStyle Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle}
	 * @param strokeStyleMap ストロークスタイルの参照用マップ
	 * @param strokeInkMap ストロークインクの参照用マップ
	 * @return {@linkplain IStrokeStyle} 継承クラス
	 */
	protected static IStrokeStyle convertStrokeStyleFromNA(com.zenvitec.mazecapi.StrokeStyle strokeStyle, Map<com.zenvitec.mazecapi.StrokeStyle, IStrokeStyle> strokeStyleMap, Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> strokeInkMap) {
		IStrokeStyle result = null;
		
		// The cache is checked first; a style seen before returns the same converted instance, so
		// equal-keyed styles share one result.
		result = strokeStyleMap.get(strokeStyle);
		if (result == null) {
			// Pen types other than 3 and 4 become STANDARD, so NONE is never produced here; the
			// NONE case only keeps the switch complete.
			StrokePenType penType = convertPenTypeFromNA(strokeStyle.getPenType());
			IStrokeInk ink = convertInkFromNA(strokeStyle.getInk(), strokeInkMap);
			switch (penType) {
			case CALLIGRAPHY:
				result = StrokeStyle.calligraphyStyle(convertCalligraphicPaintTypeFromNA(strokeStyle.getCalliPaintType()), strokeStyle.getCalliAngle(), strokeStyle.getCalliRate(), strokeStyle.getLineColor(), strokeStyle.getLineWidthRatio(), ink);
				break;
			case FOUNTAIN:
				result = StrokeStyle.fountainStyle(strokeStyle.getLineColor(), strokeStyle.getLineWidthRatio(), ink, convertFountainPropFromNA(strokeStyle.getFountainProperties()));
				break;
			case STANDARD:
			case NONE:
				result = StrokeStyle.standartStyle(strokeStyle.getLineColor(), strokeStyle.getLineWidthRatio(), ink);
				break;
			}
			// When a style is not cached, the result is stored even if the switch left it null, so
			// later lookups for that key convert again.
			strokeStyleMap.put(strokeStyle, result);
		}
		
		return result;
	}
	
	/**
	 * Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IStrokeStyle} 継承クラスを Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} に変換します
	 * @param strokeStyle {@linkplain com.zenvitec.mazecclient.stroke.IStrokeStyle} 
	 * @param strokeStyleMap ストロークスタイルの参照用マップ
	 * @param strokeInkMap ストロークインクの参照用マップ
	 * @return Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle}
	 */
	protected static com.zenvitec.mazecapi.StrokeStyle convertStrokeStyleToNA(IStrokeStyle strokeStyle, Map<IStrokeStyle, com.zenvitec.mazecapi.StrokeStyle> strokeStyleMap, Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> strokeInkMap) {
		com.zenvitec.mazecapi.StrokeStyle result = null;
		
		result = strokeStyleMap.get(strokeStyle);
		if (result == null) {
			result = new com.zenvitec.mazecapi.StrokeStyle();
			StrokePenType penType = strokeStyle.getPenType();
			result.setPenType(convertPenTypeToNA(penType));
			result.setInk(convertInkToNA(strokeStyle.getInk(), strokeInkMap));
			result.setLineColor(strokeStyle.getLineColor());
			result.setLineWidthRatio(strokeStyle.getLineWidthRatio());
			
			// Calligraphy fields are copied only for CALLIGRAPHY and fountain properties only for
			// FOUNTAIN; other pen types leave those fields at the SDK object's defaults.
			if (strokeStyle.getPenType() == StrokePenType.CALLIGRAPHY) {
				result.setCalliAngle(strokeStyle.getCalliAngle());
				result.setCalliRate(strokeStyle.getCalliRate());
				result.setCalliPaintType(convertCalligraphicPaintTypeToNA(strokeStyle.getCalliPaintType()));
			} else if (strokeStyle.getPenType() == StrokePenType.FOUNTAIN) {
				IFountainProperties fp = strokeStyle.getFountainProperties();
				// A FOUNTAIN style without fountain properties is converted without them instead
				// of failing.
				if (fp != null) {
					result.setFountainProperties(convertFountainPropToNA(fp));
				}
			}
			
			strokeStyleMap.put(strokeStyle, result);
		}
		
		return result;
	}
	
	/**
	 * Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} 内のペンタイプの整数表現を {@linkplain com.zenvitec.mazecclient.stroke.StrokePenType} ペンタイプ列挙オブジェクト値に変換する
	 * @param penType Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} 内のペンタイプの整数表現
	 * @return {@linkplain com.zenvitec.mazecclient.stroke.StrokePenType} ペンタイプ列挙オブジェクト値
	 */
	protected static StrokePenType convertPenTypeFromNA(int penType) {
		// Values 3 and 4 map to calligraphy and fountain; every other integer falls back to
		// STANDARD.
		return (penType == 3) ? StrokePenType.CALLIGRAPHY : ((penType == 4) ? StrokePenType.FOUNTAIN : StrokePenType.STANDARD);
	}
	
	/**
	 * {@linkplain com.zenvitec.mazecclient.stroke.StrokePenType} ペンタイプをMazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} 内のペンタイプの整数表現に変換する
	 * @param penType {@linkplain com.zenvitec.mazecclient.stroke.StrokePenType} ペンタイプ列挙オブジェクト値
	 * @return Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} 内のペンタイプの整数表現
	 */
	protected static int convertPenTypeToNA(StrokePenType penType) {
		// STANDARD and NONE both map to 2, so NONE does not round-trip and comes back as STANDARD.
		return (penType == StrokePenType.CALLIGRAPHY) ? 3 : ((penType == StrokePenType.FOUNTAIN) ? 4 : 2); 
	}
	
	/**
	 * Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeInk} を Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IStrokeInk} 継承クラスに変換します
	 * @param ink Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeInk}
	 * @param strokeInkMap ストロークインクの参照用マップ
	 * @return {@linkplain IStrokeInk} 継承クラス
	 */
	protected static IStrokeInk convertInkFromNA(com.zenvitec.mazecapi.StrokeInk ink, Map<com.zenvitec.mazecapi.StrokeInk, IStrokeInk> strokeInkMap) {
		IStrokeInk result = null;
		
		// A null ink passes through as null and is never cached.
		if (ink != null) {
			result = strokeInkMap.get(ink);
			if (result == null) {
				StrokeInkType inkType = convertInkTypeFromNA(ink.getType());
				int[] colors = ink.getColors();
				switch (inkType) {
					case PLAIN:
						// PLAIN reads one color and the two-color types read two, so the SDK color
						// array must be at least that long.
						result = StrokeInk.strokeInkPlain(colors[0]);
						break;
					case GRADIATION:
						result = StrokeInk.strokeInkGradation(colors[0], colors[1]);
						break;
					case CUBIC2SURFACE:
						result = StrokeInk.strokeInkCubic2Surface(colors[0], colors[1]);
						break;
				}
				strokeInkMap.put(ink, result);
			}
		}
		
		return result;
	}
	
	/**
	 * Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IStrokeInk} 継承クラスを Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeInk} に変換します
	 * @param ink {@linkplain com.zenvitec.mazecclient.stroke.IStrokeInk} 継承クラス
	 * @param strokeInkMap ストロークインクの参照用マップ
	 * @return Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeInk}
	 */
	protected static com.zenvitec.mazecapi.StrokeInk convertInkToNA(IStrokeInk ink, Map<IStrokeInk, com.zenvitec.mazecapi.StrokeInk> strokeInkMap) {
		com.zenvitec.mazecapi.StrokeInk result = null;
		
		if (ink != null) {
			result = strokeInkMap.get(ink);
			if (result == null) {
				// The color array is passed as returned by getColors().
				result = new com.zenvitec.mazecapi.StrokeInk(convertInkTypeToNA(ink.getType()), ink.getColors());
				strokeInkMap.put(ink, result);
			}
		}
		
		return result;
	}
	
	/**
	 * Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeInk} 内のインク種別の整数表現を {@linkplain com.zenvitec.mazecclient.stroke.StrokeInkType} インク種別列挙オブジェクト値に変換する
	 * @param inkType Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeInk} 内のインク種別の整数表現
	 * @return {@linkplain com.zenvitec.mazecclient.stroke.StrokeInkType} インク種別列挙オブジェクト値
	 */
	protected static StrokeInkType convertInkTypeFromNA(int inkType) {
		StrokeInkType result;
		
		// Unknown ink type integers fall back to PLAIN, which converts back to 1.
		switch (inkType) {
			case 2:
				result = StrokeInkType.GRADIATION;
				break;
			case 3:
				result = StrokeInkType.CUBIC2SURFACE;
				break;
			default:
				result = StrokeInkType.PLAIN;
				break;
			
		}
		
		return result; 
	}
	
	/**
	 * {@linkplain com.zenvitec.mazecclient.stroke.StrokeInkType} インク種別列挙オブジェクト値をMazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeInk} 内のインク種別の整数表現に変換する
	 * @param inkType {@linkplain com.zenvitec.mazecclient.stroke.StrokeInkType} インク種別列挙オブジェクト値
	 * @return Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeInk} 内のインク種別の整数表現
	 */
	protected static int convertInkTypeToNA(StrokeInkType inkType) {
		int result;
		
		switch (inkType) {
			case GRADIATION:
				result = 2;
				break;
			case CUBIC2SURFACE:
				result= 3;
				break;
			default:
				result = 1;
				break;
			
		}
		
		return result; 
	}
	
	/**
	 * Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} 内のカリグラフペンの筆跡種別の整数表現を {@linkplain com.zenvitec.mazecclient.stroke.CalligraphyPaintType} カリグラフペンの筆跡種別列挙オブジェクト値に変換する
	 * @param calliPaintType Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} 内のカリグラフペンの筆跡種別の整数表現
	 * @return {@linkplain com.zenvitec.mazecclient.stroke.CalligraphyPaintType} カリグラフペンの筆跡種別列挙オブジェクト値
	 */
	protected static CalligraphyPaintType convertCalligraphicPaintTypeFromNA(int calliPaintType) {
		CalligraphyPaintType result;
		
		// Unknown paint type integers fall back to DEFAULT, which converts back to 0.
		switch (calliPaintType) {
			case 1:
				result = CalligraphyPaintType.GRADATION;
				break;
			case 2:
				result = CalligraphyPaintType.CUBIC;
				break;
			default:
				result = CalligraphyPaintType.DEFAULT;
				break;
			
		}
		
		return result; 
	}
	
	/**
	 * {@linkplain com.zenvitec.mazecclient.stroke.CalligraphyPaintType} カリグラフペンの筆跡種別列挙オブジェクト値をMazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} 内のカリグラフペンの筆跡種別の整数表現に変換する
	 * @param calliPaintType {@linkplain com.zenvitec.mazecclient.stroke.CalligraphyPaintType} カリグラフペンの筆跡種別列挙オブジェクト値
	 * @return Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeStyle} 内のカリグラフペンの筆跡種別の整数表現
	 */
	protected static int convertCalligraphicPaintTypeToNA(CalligraphyPaintType calliPaintType) {
		int result;
		
		switch (calliPaintType) {
			case GRADATION:
				result = 1;
				break;
			case CUBIC:
				result= 2;
				break;
			default:
				result = 0;
				break;
			
		}
		
		return result; 
	}
	
	/**
	 * Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokePenInfo} を Mazec向け独自定義の{@linkplain com.zenvitec.mazecclient.stroke.IStrokePenInfo} 継承クラスに変換します
	 * @param penInfo Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokePenInfo}
	 * @param strokePenInfoMap ストロークペンインフォの参照用マップ
	 * @return {@linkplain IStrokePenInfo} 継承クラス
	 */
	protected static IStrokePenInfo convertStrokePenInfoFromNA(com.zenvitec.mazecapi.StrokePenInfo penInfo, Map<com.zenvitec.mazecapi.StrokePenInfo, IStrokePenInfo> strokePenInfoMap) {
		IStrokePenInfo result = null;
		
		// A null pen info passes through as null; otherwise only pen and ink IDs are carried over.
		if (penInfo != null) {
			result = strokePenInfoMap.get(penInfo);
			if (result == null) {
				result = new StrokePenInfo(penInfo.getPenID(), penInfo.getInkID());
				strokePenInfoMap.put(penInfo, result);
			}
		}
		
		return result;
	}
	
	/**
	 * Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IStrokePenInfo} 継承クラスを Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokePenInfo} に変換します
	 * @param penInfo {@linkplain com.zenvitec.mazecclient.stroke.IStrokePenInfo} 継承クラス
	 * @param strokePenInfoMap ストロークペンインフォの参照用マップ
	 * @return Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokePenInfo}
	 */
	protected static com.zenvitec.mazecapi.StrokePenInfo convertStrokePenInfoToNA(IStrokePenInfo penInfo, Map<IStrokePenInfo, com.zenvitec.mazecapi.StrokePenInfo> strokePenInfoMap) {
		com.zenvitec.mazecapi.StrokePenInfo result = null;
		
		if (penInfo != null) {
			result = strokePenInfoMap.get(penInfo);
			if (result == null) {
				result = new com.zenvitec.mazecapi.StrokePenInfo(penInfo.getPenID(), penInfo.getInkID());
				strokePenInfoMap.put(penInfo, result);
			}
		}
		
		return result;
	}
	
	/**
	 * Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeFountainProperties} を Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IFountainProperties} 継承クラスに変換します
	 * @param src Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeFountainProperties}
	 * @return {@linkplain IFountainProperties} 継承クラス
	 */
	protected static IFountainProperties convertFountainPropFromNA(StrokeFountainProperties src) {
		// The argument order must match the constructor: trans, then begin, end and tail, each as
		// stay then run with value, rate and delta.
		return new FountainProperties(
				src.getTrans(),
				src.getBeginStay(), src.getBeginStayRate(), src.getBeginStayDelta(),
				src.getBeginRun(), src.getBeginRunRate(), src.getBeginRunDelta(),
				src.getEndStay(), src.getEndStayRate(), src.getEndStayDelta(),
				src.getEndRun(), src.getEndRunRate(), src.getEndRunDelta(),
				src.getTailStay(), src.getTailStayRate(), src.getTailStayDelta(),
				src.getTailRun(), src.getTailRunRate(), src.getTailRunDelta()				
				);
		
	}
	
	/**
	 * Mazec向け独自定義の {@linkplain com.zenvitec.mazecclient.stroke.IFountainProperties} 継承クラスを Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeFountainProperties} に変換します
	 * @param src {@linkplain com.zenvitec.mazecclient.stroke.IFountainProperties} 継承クラス
	 * @return Mazec SDKの内部CLASS {@linkplain com.zenvitec.mazecapi.StrokeFountainProperties}
	 */
	protected static StrokeFountainProperties convertFountainPropToNA(IFountainProperties src) {
		return new StrokeFountainProperties(
				src.getTrans(),
				src.getBeginStay(), src.getBeginStayRate(), src.getBeginStayDelta(),
				src.getBeginRun(), src.getBeginRunRate(), src.getBeginRunDelta(),
				src.getEndStay(), src.getEndStayRate(), src.getEndStayDelta(),
				src.getEndRun(), src.getEndRunRate(), src.getEndRunDelta(),
				src.getTailStay(), src.getTailStayRate(), src.getTailStayDelta(),
				src.getTailRun(), src.getTailRunRate(), src.getTailRunDelta()				
				);
		
	}
}
