/*
 * Holds parallel per-label lists of text, font name, font size, colour and alpha, and turns an
 * index into either measured text sizes or graphics settings. Measurement is lazy: the first call
 * to maxLabelWidth, textWidth or textHeight runs initFontSize once, which fills m_labelSizes and
 * caches the widest label, with -1 meaning "not measured yet". To draw label i, callers first call
 * applyToGraphics(g, i) and then drawString, because drawString sets no font or colour itself.
 */
package com.zenvitec.un.form;

import android.graphics.RectF;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;

import java.util.ArrayList;
import java.util.List;

public class UnFormTextStyle {
	//
	// ラベルの文字列とフォント属性をまとめて保持する
	//
	List<Object>	m_labelText;
	List<Object>	m_fontNames;
	List<Object>	m_fontSizes;
	List<Object>	m_textColors;
	List<Object>	m_textAlphas;
	//
	int				m_numberOfLabel;
	/**
	 * One RectF per label in index order, filled only by initFontSize, so textWidth and textHeight
	 * index into it directly.
	 */
	List<Object>	m_labelSizes;
	float			m_maxLabelWidth;
	
	//
	// コンストラクタ
	//
	public UnFormTextStyle(List<Object> text,List<Object> fontNames,List<Object> fontSizes,List<Object> textColors,List<Object> textAlphas) {
		m_labelText = text;
		m_fontNames = fontNames;
		m_fontSizes = fontSizes;
		m_textColors = textColors;
		m_textAlphas = textAlphas;
		m_numberOfLabel = text.size();
		m_labelSizes = new ArrayList<Object>(m_numberOfLabel);
		// initFontSize starts its maximum at 0, so a measured width is never -1 and this sentinel
		// reliably means "unmeasured".
		m_maxLabelWidth = -1.0f;
	}
	
	//
	// ラベル個数の取得
	//
	public int getCount() {
		return m_numberOfLabel;
	}
	//
	// ラベルの最大幅を取り出す
	//
	public float maxLabelWidth(Graphics g) {
		if(m_maxLabelWidth == -1.0f) {
			initFontSize(g);
		}
		return m_maxLabelWidth;
	}
	//
	// 一度だけ呼ばれ、各ラベルの大きさと最大幅を求めるメソッド
	//
	private void initFontSize(Graphics g) {
		float maxLabelWidth = 0;
		// Each label is measured with its own font and size, so g is left holding the last label's
		// font after this loop.
		for(int i = 0 ; i < m_numberOfLabel ; i++ ) {
			String _fontName = fontName(i);
			float _fontSize = fontSize(i);
			g.setFontName(_fontName);
			g.setFontSize(_fontSize);
			String 	label = labelText(i);
			RectF size = g.rectOfString(label);
			m_labelSizes.add(size);
			if(maxLabelWidth < size.width()) {
				maxLabelWidth = size.width();
			}
		}
		m_maxLabelWidth = maxLabelWidth;
	}
	//
	// ラベルの高さと幅の取得
	//
	public float textWidth(Graphics g,int i) {
		if(m_maxLabelWidth == -1.0f) {
			initFontSize(g);
		}
		RectF size = (RectF) m_labelSizes.get(i);
		return size.width();
	}
	public float textHeight(Graphics g,int i) {
		if(m_maxLabelWidth == -1.0f) {
			initFontSize(g);
		}
		RectF size = (RectF) m_labelSizes.get(i);
		return size.height();
	}
	public String labelText(int i) {
		// An empty list yields "" for any index, but a non-empty list shorter than the label count
		// throws on a missing index.
		if(!m_labelText.isEmpty()) {
			String label = (String) m_labelText.get(i);
			if(!label.isEmpty() ) {
				return label;
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	public String fontName(int i) {
		// A missing list or an empty entry gives null, and applyToGraphics passes that null
		// straight to setFontName.
		if(m_fontNames == null || m_fontNames.isEmpty()) {
			return null;
		}
		String fontName = (String) m_fontNames.get(i);
		if(!fontName.isEmpty() ) {
			return fontName;
		} else {
			return null;
		}
	}
	
	public float fontSize(int i) {
		// An empty list gives 12 for every label, while a present entry is converted with 0 passed
		// as the toFloat fallback.
		if(!m_fontSizes.isEmpty()) {
			Object fontSize= m_fontSizes.get(i);
			return CmUtils.toFloat(fontSize, 0f);
		} else {
			return 12.0f;
		}
	}
	
	public String textColor(int i) {
		if(!m_textColors.isEmpty()) {
			String textColor = (String) m_textColors.get(i);
			if(!textColor.isEmpty() ) {
				return textColor;
			} else {
				return "#000000";
			}
		} else {
			return "#000000";
		}
	}
	
	public float textAlpha(int i) {
		if(!m_textAlphas.isEmpty()) {
			Object textAlpha = m_textAlphas.get(i);
			return CmUtils.toFloat(textAlpha,1f);
		} else {
			return 1.0f;
		}
		
	}
	
	//
	// 文字描画
	//
	public void applyToGraphics(Graphics g,int i) {
		// フォントの指定
		String fontName = fontName(i);
		float fontSize = fontSize(i);
		g.setFontName(fontName);
		g.setFontSize(fontSize);
		String textColor = textColor(i);
		// The colour string, "#000000" when absent, is parsed into an int before being wrapped in
		// a solid text paint.
		int color = ( WebColor.colorWithString(textColor));
		g.setTextPaint(new PaintSolid(color));
		float	textAlpha = textAlpha(i);
		g.setTextAlpha(textAlpha);
	}
	
	public void drawString(Graphics g,int i,float x,float y) {
		// This reads m_labelText directly rather than through labelText, so the empty-list
		// fallback does not apply here.
		g.drawString(x,y,(String) m_labelText.get(i));
	}
	
	
}
