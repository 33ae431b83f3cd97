/*
 * Resolves the stroke settings of one named line of a form unit from model properties and applies
 * them to a Graphics. Each getter reads a property named by the line-name prefix plus a key. It
 * falls back to a default from the def map or to a built-in value. applyToGraphics turns the
 * result into width, paint, alpha, round caps and joins, and a dash pattern.
 */
package com.zenvitec.un.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.PaintSolid;

import java.util.Map;

public class UnFormLineStyle {
	/**
	 * Stored in the model as its int value; valueOf returns null for an int with no matching
	 * constant.
	 */
	public static enum LineStyle
    {
        NONE(0),
        SOLID(1),
        DOTTED(2),
        DASHED(3),

        DOT(4),
        CROSS(5);

        private int m_value;
    	LineStyle(int value){ m_value = value; }
    	public int getIntValue(){ return m_value; }
    	public static LineStyle valueOf(int value){
    		for(LineStyle v : values()){
    			if(v.getIntValue() == value){
    				return v;
    			}
    		}
    		assert false;
    		return null;
    	}
    };

    /*=================================================================*\
     * Constants
    \*=================================================================*/
    // Def keys.
	public static class ModelDef {
		public final static String STYLE = "style";
		public final static String WEIGHT = "weight";
		public final static String COLOR = "color";
		public final static String ALPHA = "alpha";
	}

    IModel m_model;
    String m_propname_style;
    String m_propname_weight;
    String m_propname_color;
    String m_propname_alpha;
    LineStyle m_def_style;
    double m_def_weight;
    String m_def_color;
    double m_def_alpha;

    public UnFormLineStyle(
        IModel model,
        String lineName, // プロパティ名の接頭辞となるライン名
        Map<String, Object> def)
    {
        // Property names are the prefix plus the key, so a line name of "h" reads "hstyle",
        // "hweight", "hcolor" and "halpha".
        m_model = model;
        m_propname_style = lineName + ModelDef.STYLE;
        m_propname_weight = lineName + ModelDef.WEIGHT;
        m_propname_color = lineName + ModelDef.COLOR;
        m_propname_alpha = lineName + ModelDef.ALPHA;
        this.setDefValue(def);
    }

    void setDefValue(Map<String, Object> def)
    {
        m_def_style = LineStyle.NONE;
        m_def_weight = 0.3;
        m_def_color = "#000000";
        m_def_alpha = 1.0;

        if(def != null){
            if(def.containsKey(ModelDef.STYLE)){
                Object value = def.get(ModelDef.STYLE);
                m_def_style = (LineStyle)value;
            }
            if(def.containsKey(ModelDef.WEIGHT)){
                Object value = def.get(ModelDef.WEIGHT);
                m_def_weight = CmUtils.toDouble(value, 0);
            }
            if(def.containsKey(ModelDef.COLOR)){
                Object value = def.get(ModelDef.COLOR);
                m_def_color = CmUtils.toString(value);
            }
            if(def.containsKey(ModelDef.ALPHA)){
                Object value = def.get(ModelDef.ALPHA);
                m_def_alpha = CmUtils.toDouble(value, 0);
            }
        }
    }

    public boolean enabled()
    {
        // A line is enabled whenever its stored or default style is anything other than NONE.
        return this.getStyle() != LineStyle.NONE;
    }

    public LineStyle getStyle()
    {
    	int defInt = m_def_style.getIntValue();
        return LineStyle.valueOf(m_model.getPropertyAsInt(m_propname_style, defInt));
    }
    public float getWeight()
    {
        return (float)m_model.getPropertyAsDouble(m_propname_weight, m_def_weight);
    }

    public String getColor()
    {
        String color = m_model.getPropertyAsString(m_propname_color);
        // Only a null color property falls back to the default color.
        if(color == null){
            color = m_def_color;
        }
        return color;
    }

    public float getAlpha()
    {
        return (float)m_model.getPropertyAsDouble(m_propname_alpha, m_def_alpha);
    }

    public void applyToGraphics(Graphics graphics)
    {
        //ペン太さ
        float weight = this.getWeight();
        graphics.setLineWidth(weight);

        //ペンの色
        Integer color = WebColor.colorWithString(this.getColor());
        // When colorWithString yields null, the line paint is set to null.
        graphics.setLinePaint(color != null ? new PaintSolid(color.intValue()) : null);
        graphics.setLineAlpha(this.getAlpha());
        graphics.setLineCap(LineCap.ROUND);
        graphics.setLineJoin(LineJoin.ROUND);

        //線種
        switch(this.getStyle()){
        	case SOLID:
	            graphics.setLineDash(null);
        		break;

        	case DASHED: {
	                float[] dash = {(weight * 4), (weight * 10)};
	                graphics.setLineDash(dash);
        		}
        		break;

        	case DOTTED: {
	                float[] dotdash = {weight, (float)10};
	                graphics.setLineDash(dotdash);
        		}
	        	break;
        }
    }
}
