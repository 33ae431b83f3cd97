/*
 * Combines an outline with a fill color and fill alpha. The outline is delegated to
 * UnFormLineStyle under the same line-name prefix and default map; the fill values are read from
 * prefixed model properties. Getters fall back to defaults from the map. applyToGraphics sets the
 * outline first, then the fill paint and alpha.
 */
package com.zenvitec.un.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;

import java.util.Map;

public class UnFormShapeStyle {
	
	/*=================================================================*\
     * Constants
    \*=================================================================*/
	// Property keys.
	private static final String F_FILLCOLOR = "fillColor";
	private static final String F_FILLALPHA = "fillAlpha";
	
	// Def keys.
	public static class ModelDef {
		public final static String FILL_COLOR = "fillColor";
		public final static String FILL_ALPHA = "fillAlpha";
	}
	
	/*=================================================================*\
     * Fields
    \*=================================================================*/
	IModel m_model;
	String m_attrname_fillColor;
	String m_attrname_fillAlpha;
    String m_propname_fillColor;
    String m_propname_fillAlpha;
    String m_def_fillColor;
    double m_def_fillAlpha;
    UnFormLineStyle m_lineStyle;
    
    /*=================================================================*\
     * Constructors
    \*=================================================================*/
	public UnFormShapeStyle(
        IModel model,
        String lineName, // プロパティ名の接頭辞となるライン名
        Map<String, Object> dos)
    {
    	m_lineStyle = new UnFormLineStyle(model, lineName, dos);
    	
        m_model = model;

        m_attrname_fillColor = F_FILLCOLOR;
        m_attrname_fillAlpha = F_FILLALPHA;
        
        // 名称にライン名を付加
        m_propname_fillColor = lineName + F_FILLCOLOR;
        m_propname_fillAlpha = lineName + F_FILLALPHA;
       
        this.setDefValue(dos);
    }

    /*=================================================================*\
     * Property accessors
    \*=================================================================*/
    private void setDefValue(Map<String, Object> dos)
    {
        // Without map entries there is no fill color and the fill alpha is 0. The FILL_COLOR entry
        // must be a String, since it is cast directly.
        m_def_fillColor = null;
        m_def_fillAlpha = 0.0;

        if(dos != null){
            String dostr = null;
            dostr = (String)dos.get(ModelDef.FILL_COLOR);
            if (dostr != null) {
                m_def_fillColor = dostr;
            }

            Object doobj = null;
            doobj = dos.get(ModelDef.FILL_ALPHA);
            if (doobj != null) {
                m_def_fillAlpha = CmUtils.toDouble(doobj);
            }
        }
    }

    public boolean enabled()
    {
        // A shape counts as enabled if it has an outline or, failing that, a fill color from the
        // model or the defaults.
        boolean enabled = true;
    	
    	if(!m_lineStyle.enabled()){
            String fillColor = this.fillColor();
            enabled = fillColor != null;
        }
    	
        return enabled;
    }

    /*=================================================================*\
     * Public Methods
    \*=================================================================*/
    
    public UnFormLineStyle.LineStyle getStyle(){
    	return m_lineStyle.getStyle();
    }
    public double getWeight(){
    	return m_lineStyle.getWeight();
    }
    public String getColor(){
    	return m_lineStyle.getColor();
    }
    public float getAlpha(){
    	return m_lineStyle.getAlpha();
    }
    
    
    public String fillColor()
    {
        String fillColor = m_model.getPropertyAsString(m_propname_fillColor);
        if(fillColor == null){
            fillColor = m_def_fillColor;
        }
        return fillColor;
    }

    public float fillAlpha()
    {
        return (float)m_model.getPropertyAsDouble(m_propname_fillAlpha, m_def_fillAlpha);
    }

    public void applyToGraphics(Graphics graphics)
    {
        m_lineStyle.applyToGraphics(graphics);

        String fillColor = this.fillColor();
        if(fillColor != null){
        	// 0xff000000 is passed to colorWithString as the fallback color for the fill.
        	graphics.setFillPaint(new PaintSolid(WebColor.colorWithString(fillColor, 0xff000000)));
        }
        else{
        	// Clearing the fill paint keeps a fill from an earlier style from carrying over to
        	// this shape.
        	graphics.setFillPaint(null);
        }

        // The fill alpha is set even when there is no fill color, using the model value or the
        // default.
        graphics.setFillAlpha(this.fillAlpha());
    }
}
