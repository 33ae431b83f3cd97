package com.zenvitec.un.draw2.library.utility.color;

import android.graphics.Color;

import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * DrawEngineにおける色を取り扱う際に便利なメソッド達
 */

public class DrUtColorUtility {

    /**
     * 「nil」(NSNull)を加味した、color値の等価性チェックを行う。
     *
     * @param colorL 比較対象１
     * @param colorR 比較対象２
     * @return true:一致, false:不一致
     */
    public static boolean checkEquality(Integer colorL, Integer colorR) {
        // 不整合はハンドル
        if (colorL == null || colorR == null) {
            // A null on either side counts as a mismatch, so two nulls are also unequal.
            DrUtLogger.error(0, null);
            return false;
        }

        // 比較結果を返す
        return colorL.intValue() == colorR.intValue();
    }


    //===============================================
    //@name 色 <-> 数値変換系
    //===============================================

    /**
     * 色値から16進数のカラー文字列を生成する
     *
     * @param colorInt 色値
     * @return カラー文字列(RRGGBB)
     */
    public static String hexColorStringFromColor(Integer colorInt) {
        if (colorInt == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        int color = colorInt;

        // RGB値を取得
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return hexColorStringFromRGB(red, green, blue);
    }

    /**
     * RGBから16進数のカラー文字列を生成する
     *
     * @param red   Red 0～255
     * @param green Green 0～255
     * @param blue  Blue 0～255
     * @return カラー文字列(RRGGBB)
     */
    public static String hexColorStringFromRGB(int red, int green, int blue) {
        // 0～255に補正
        red = clamp(red, 0, 255);
        green = clamp(green, 0, 255);
        blue = clamp(blue, 0, 255);

        // Lowercase hex with two digits per channel. For example, (255, 8, 0) gives "ff0800".
        // Alpha is dropped.
        return String.format("%02x%02x%02x", red, green, blue);
    }


    /**
     * 指定の範囲に丸め込む
     *
     * @param value 値
     * @param min   最小値
     * @param max   最大値
     *
     * @return 範囲内の値
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }

        return value;
    }

    /**
     * hexColorStringを変換して色値を生成する
     *
     * @param hexColorString カラーの16進数表現(RRGGBB)
     * @return 色値 / 失敗時：null
     */
    public static Integer colorFromHexColorString(String hexColorString) {
        Integer result = null;

        // Only 6-character strings are parsed. Any other length returns null without logging. A
        // null string throws here.
        if (hexColorString.length() == 6) {
            try {
                // The "#" prefix is what Color.parseColor expects. Invalid hex digits throw, and
                // that is logged and turned into null.
                result = Color.parseColor("#" + hexColorString);
            } catch (Exception e) {
                DrUtLogger.error(0, "invalid color format: \"" + hexColorString + "\"");
            }
        }

        return result;
    }

    /**
     * hexColorStringを変換して色値を生成する
     *
     * @param hexColorString カラーの16進数表現(RRGGBB)
     * @param alpha          アルファ値
     * @return 色値 / 失敗時：null
     */
    public static Integer colorFromHexColorString(String hexColorString, float alpha) {
        // Alpha goes from 0–1 to 0–255 and is clamped. For example, 0.5 gives 128.
        int newAlpha = Math.round(alpha * 255);
        if (newAlpha < 0) {
            newAlpha = 0;
        } else if (newAlpha > 255) {
            newAlpha = 255;
        }

        Integer result = colorFromHexColorString(hexColorString);
        if (result == null) {
            return null;
        }

        // parseColor on 6 digits returns an opaque color (0xFF alpha), so that alpha is cleared
        // before newAlpha is applied.
        return (result & 0x00FFFFFF) | (newAlpha << 24);
    }

    /**
     * 色値からカラー文字列を生成する
     * 複数形
     *
     * @param colors 色値リスト
     * @return カラーの16進数表現リスト(RRGGBB)
     */
    public static List<String> hexColorStringsFromColors(List<Integer> colors) {
        if (colors == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        List<String> strings = new ArrayList<>(colors.size());

        for(Integer colorInt : colors) {
            String hexColorString = hexColorStringFromColor(colorInt);
            // Null entries are skipped, so the result may be shorter than the input.
            if (hexColorString != null) {
                strings.add(hexColorString);
            }
        }

        return strings;
    }

    /**
     * カラー文字列から色値を生成する
     * 複数形
     *
     * @param colorStrings カラーの16進数表現リスト(RRGGBB)
     * @return 色値リスト
     */
    public static List<Integer> colorsFromHexColorStrings(List<String> colorStrings) {
        if (colorStrings == null) {
            DrUtLogger.error(0, null);
            return null;
        }

        List<Integer> colors = new ArrayList<>(colorStrings.size());

        for(Object object : colorStrings) {
            // Non-string or null elements and unparseable strings are skipped without failing the
            // whole list.
            if (object instanceof String) {
                Integer color = colorFromHexColorString((String)object);
                if (color != null) {
                    colors.add(color);
                }
            }
        }

        return colors;
    }

}
