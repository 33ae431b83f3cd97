/*
 * Turns a color name or hex text into an Android ARGB color int. Input is lowercased and first
 * looked up in a fixed table of names and a few hex spellings of white and black. Anything not
 * found there is passed to ColorUtils.parseColor.
 */
package com.zenvitec.cm;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class WebColor {

	/**
	 * Shared static table filled once by the static initializer. Its keys must be lowercase,
	 * because lookups lowercase the input before searching.
	 */
	static Map<String, Integer> colorMap = new HashMap<String, Integer>();
	
	static {
		// RGB定義
		int black = Color.rgb(0, 0, 0);
		int white = Color.rgb(255, 255, 255);

		// カラー名定義
		colorMap.put("black",  black);
		colorMap.put("gray",   Color.rgb(128, 128, 128));
		colorMap.put("darkgray",   Color.rgb(85, 85, 85));
		colorMap.put("lightgray",   Color.rgb(170, 170, 170));
		colorMap.put("white",  white);
		colorMap.put("red",    Color.rgb(255, 0, 0));
		colorMap.put("green",  Color.rgb(0, 255, 0));
		colorMap.put("blue",   Color.rgb(0, 0, 255));
		colorMap.put("cyan",   Color.rgb(0, 255, 255));
		colorMap.put("yellow", Color.rgb(255, 255, 0));
		colorMap.put("magenta", Color.rgb(255, 0, 255));
		colorMap.put("orange", Color.rgb(255, 128, 0));
		colorMap.put("purple", Color.rgb(128, 0, 128));
		colorMap.put("brown", Color.rgb(153, 102, 51));
		// 透過
		colorMap.put("transparent", Color.TRANSPARENT);
		// HTML/CSS のカラー名
		colorMap.put("aqua", Color.rgb(0, 255, 255)); // シアンと同じ
		colorMap.put("fuchsia", Color.rgb(255, 0, 255)); // マゼンタと同じ
		colorMap.put("lime", Color.rgb(0, 255, 0)); // グリーンと同じ

		colorMap.put("maroon", Color.rgb(136, 0, 0));
		colorMap.put("pink", Color.rgb(255, 192, 203));
		colorMap.put("navy", Color.rgb(0, 0, 128));
		colorMap.put("silver", Color.rgb(192, 192, 192));
		colorMap.put("olive", Color.rgb(128, 128, 0));
		colorMap.put("teal", Color.rgb(0, 128, 128));

		// 16進表記の白と黒
		colorMap.put("fff", white);
		colorMap.put("ffff", white);
		colorMap.put("ffffff", white);
		colorMap.put("ffffffff", white);
		colorMap.put("000", black);
		colorMap.put("f000", black);
		colorMap.put("000000", black);
		colorMap.put("ff000000", black);
	}

	/**
	 * A null argument fails at toLowerCase. The table is checked before the parser, so a table
	 * entry wins for any text it contains.
	 */
	public static Integer colorWithString(final String s) {
		String s1 = s.toLowerCase();
		Integer i = colorMap.get(s1);
		if (i == null) {
			i = ColorUtils.parseColor(s1);
		}
		return i;
	}
	
	/**
	 * A null result from the lookup is replaced by defColor; other results pass through unchanged.
	 */
	public static int colorWithString(final String s, int defColor) {
		Integer i = colorWithString(s);
		return i != null ? i : defColor;
	}
}
