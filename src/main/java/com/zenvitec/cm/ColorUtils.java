/*
 * Converts between Android ARGB color ints and CSS-like strings. parseColor reads #rrggbb,
 * #rrggbbaa or rgba() with channels from 0 to 1, and composeColorString writes the rgba() form
 * with three decimals.
 */
package com.zenvitec.cm;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Color setting utility.
 */
public class ColorUtils
{
    final public static String FORMAT_RGBA_COLOR = "rgba(%.3f,%.3f,%.3f,%.3f)";
    /**
     * Groups 2 to 5 hold the hex pairs, and groups 7 to 10 hold the four rgba() fields. The alpha
     * pair comes last, so "#aabbffcc" gives r=aa, g=bb, b=ff, a=cc. Because group 5 repeats,
     * "#aabbffccdd" takes dd as the alpha.
     */
    static final Pattern pattern = Pattern.compile("(#([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})*)|([rR][gG][bB][aA][(]([^,]+)[,]([^,]+)[,]([^,]+)[,]([^,)]+)[)])"); 
    
    public static int colorWithAlpha(int src, int alpha)
    {
        return Color.argb(alpha, Color.red(src), Color.green(src), Color.blue(src));
    }
    
    public static int colorWithAlphaByFloat(int src, float alpha)
    {
        // The 0 to 1 alpha is scaled and then truncated, not rounded, so 0.5 becomes 127.
        return Color.argb((int)(alpha*255.0f), Color.red(src), Color.green(src), Color.blue(src));
    }

    /**
     * parse color string of CSS represent
     * 
     * @param src
     *            css color string. example rgba(0.1,1.0,0.1,1.0) or #aabbff #aabbffff
     * @return converted ARGB color int or null
     */
    public static Integer parseColor(String src) {
        final Integer result;
        Matcher m = pattern.matcher(src);
        try{
            // find accepts a match anywhere in the string, so surrounding text is ignored.
            if (m.find()) {
                assert(m.groupCount()==10);
                String r = m.group(2);
                String g = m.group(3);
                String b = m.group(4);
                String a = m.group(5);
                if (r != null && g != null && b != null) {
                    if (a == null) {
                        result = Color.rgb(Integer.parseInt(r, 16), Integer.parseInt(g, 16), Integer.parseInt(b, 16));
                    }
                    else {
                        result = Color.argb(Integer.parseInt(a, 16), Integer.parseInt(r, 16), Integer.parseInt(g, 16), Integer.parseInt(b, 16));
                    }
                }
                else {
                    r = m.group(7);
                    g = m.group(8);
                    b = m.group(9);
                    a = m.group(10);                
                    if (r != null && g != null && b != null && a != null) {
                        // Each field is parsed as a double and rounded to 0 to 255, so 0.5 becomes
                        // 128. Text that is not a number throws, and the catch below returns null.
                        result = Color.argb(icolor(Double.parseDouble(a)), icolor(Double.parseDouble(r)), icolor(Double.parseDouble(g)), icolor(Double.parseDouble(b)));
                    }
                    else {
                        result = null;
                    }
                }
            }
            else {
                result = null;
            }
        }catch(Exception e){
            CmLog.error(e);
            return null;
        }
        return result;
    }

    /**
     * color int to RGBA.
     * @param color color int (ARGB)
     * @return css represent
     */
    public static String composeColorString(int color)
    {
        // Locale.US keeps "." as the decimal point. For example, 0xFF336699 gives
        // rgba(0.200,0.400,0.600,1.000), since 51/255 = 0.2.
        return String.format(Locale.US, FORMAT_RGBA_COLOR, dcolor(Color.red(color)), dcolor(Color.green(color)), dcolor(Color.blue(color)), dcolor(Color.alpha(color)));
    }
    
    private static double dcolor(int c)
    {
        return (double)c / 255.0;
    }

    private static int icolor(double c)
    {
        return (int)Math.round(255.0 * c);
    }
    
    //テキストのノーマル色
    /** does not need to be const object. */
    public static int textStandard()
    {
        // A fixed opaque color is built on each call.
        return Color.argb(255, 50, 58, 69);
    }
}
