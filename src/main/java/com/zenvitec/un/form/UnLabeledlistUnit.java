/*
 * Lays out and draws a vertical stack of labelled rows into the form sprite's graphics.
 * updateFormSprite chooses one of seven layouts from the ar-style property. Each layout builds a
 * UnFormTextStyle from the lb-* list properties, splits the content height into row boxes, draws
 * every label in its box, and then draws horizontal rules in the hl- line style. Every horizontal
 * segment drawn through line() records its absolute Y in m_hLines. That set exists only during one
 * updateFormSprite call and is passed to registHLineInfo at the end.
 */
package com.zenvitec.un.form;

import android.graphics.RectF;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.nt.NtUnitController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class UnLabeledlistUnit extends UnFormBase {
	//
	// 定数
	//
	public static final String MODELTYPE = "$labeledlist";	// モデルクラス

	/**
	 * Absolute Y positions of the horizontal rules drawn in the current pass; being a set, a Y
	 * recorded twice counts once. It is null outside updateFormSprite, so line() must only run
	 * inside it.
	 */
	private HashSet<Float> m_hLines;
	UnFormLineStyle m_hl_style;		// 横線の属性
	
	/**
	 * モデルクラス定義
	 */
	public class ModelDef extends NtUnitController.ModelDef {
		public static final int VERSION_LATEST = 1;
	}
	
	public static Map<String,Object> collectDescription(IModel unitModel){
		return null;
	}
	
	//
	// コンストラクタ
	//
	public UnLabeledlistUnit(ControllerContext context, IModel model,String modelType) {
		super(context, model,modelType);
	}
	
	//------------------------------------------------
	// 親クラスから呼ばれるeventハンドラ／他
	//------------------------------------------------
	@Override
	protected void init(ControllerContext context) {
		super.init(context);
		Map<String,Object> defs = new HashMap<String,Object>();
		// SOLID is passed as the default style for the hl- line properties.
		defs.put("style", UnFormLineStyle.LineStyle.SOLID);		
		m_hl_style = new UnFormLineStyle(_model,"hl-",defs);
	}
	
	@Override
	protected void initAfter(ControllerContext context,int index) {
		super.initAfter(context,index);
	}
	
	//------------------------------------------------
	// プロパティアクセスウィザード
	//------------------------------------------------
	public int style() {
		// Only values 1 to 7 select a layout; any other value draws nothing but still registers an
		// empty line set.
		return _model.getPropertyAsInt("ar-style",1);
	}
	
	public MMJVAlign valign() {
		int align = _model.getPropertyAsInt("ar-valign",0);
		return MMJVAlign.valueOf(align);
	}
	
	public float pitch() {
		// Default row height is 8, in the same units as the content height.
		double pitch = _model.getPropertyAsDouble("ar-pitch",8);
		return (float) pitch;
	}
	
	//
	// ボーダーの属性を取り出すメソッド
	//
	
	public float lb_width() {
		// A width of 0, meaning "auto", is later replaced by the widest label's width in the
		// uniform and enclose layouts.
		double width =_model.getPropertyAsDouble("lb-width",0);
		return (float) width;
	}
	
	public float lb_margin_left() {
		double margin = _model.getPropertyAsDouble("lb-margin-left",DfUtility.pointFromMm(0));
		return  (float) margin;
	}
	public float lb_margin_right() {
		double margin = _model.getPropertyAsDouble("lb-margin-right",DfUtility.pointFromMm(0));
		return (float) margin;
	}
	public MMJHAlign lb_halign() {
		int align = _model.getPropertyAsInt("lb-halign",2);
		return MMJHAlign.valueOf(align);
	}
	public MMJVAlign lb_valign() {
		int align = _model.getPropertyAsInt("lb-valign",2);
		return MMJVAlign.valueOf(align);
	}
	public List<Object> lb_label(){
		return _model.getPropertyAsList("lb-label");
	}
	
	public List<Object> lb_fontName(){
		return _model.getPropertyAsList("lb-fontName");
	}
	
	public List<Object> lb_fontSize(){
		return _model.getPropertyAsList("lb-fontSize");
	}
	
	public List<Object> lb_textColor(){
		return _model.getPropertyAsList("lb-textColor");
	}
	
	public List<Object> lb_textAlpha(){
		return _model.getPropertyAsList("lb-textAlpha");
	}
	
	// 
	// フォームのレイアウトを行う
	// ラベルありの時
	@Override
	protected void updateFormSprite(ControllerContext.MediaType mediatype) {
		if(m_hLines == null) {
			m_hLines = new HashSet<Float>();
		}
		
		int style = style();
		// 1/2 are leader lines under or through the row middle, 3/4 the same with a uniform label
		// column, 5/7 full-width rules with or without a top rule, and 6 a closed table.
		switch (style) {
		case 1:
			updateFormSpriteLeaderType(true);
			break;						// ---------------------------------------- >>>
		case 2:
			updateFormSpriteLeaderType(false);
			break;						// ---------------------------------------- >>>
		case 3:
			updateFormSpriteUniformLabels(true);
			break;						// ---------------------------------------- >>>
		case 4:
			updateFormSpriteUniformLabels(false);
			break;						// ---------------------------------------- >>>
		case 5:
			updateFormSpriteEncloseRuledline(true);
			break;						// ---------------------------------------- >>>
		case 6:
			updateFormSpriteEncloseTable();
			break;						// ---------------------------------------- >>>
		case 7:
			updateFormSpriteEncloseRuledline(false);
			break;						// ---------------------------------------- >>>
		}
		// The set is cleared after registration so the next pass starts empty.
		registHLineInfo(m_hLines);
		m_hLines = null;
	}
	

	//
	// 直線を描くメソッド
	//
	void line(Graphics g,float x1,float y1,float x2,float y2,float ox,float oy) {
		g.moveTo(ox+x1,oy+y1);
		g.lineTo(ox+x2,oy+y2);
		// Only horizontal segments are recorded, translated to absolute Y by adding the sprite Y,
		// top margin and top padding; ox and oy are not added to the stored value.
		if(y1 == y2) {
			float offset = _sprite.getY()  + getMarginTop() + getPaddingTop();
			m_hLines.add(offset + y1);
		}
	}
	
	/**
	 * Leader-Type / Leader-DSLine-Type
	 * @param underlineType　trueの時、下線型になる
	 */
	void updateFormSpriteLeaderType(boolean underlineType) {
		float width = getContentWidth();
		float height = getContentHeight();
		
		// ラベルの枠組みを作成
		UnFormTextStyle labels = new UnFormTextStyle(
				this.lb_label(),
				this.lb_fontName(),
				this.lb_fontSize(),
				this.lb_textColor(),
				this.lb_textAlpha() );
		
		int numberOfLabel = labels.getCount();
		// コンテキスト情報の準備
		Graphics g = m_formSprite.getGraphics();
		
		// 行の幅を求める
		MMJVAlign	box_valign = valign();
		float box_pitch = pitch();
		// Rows overflow, so the equal split is forced: 5 labels at pitch 8 in height 30 need 40,
		// so the pitch becomes 30 / 5 = 6. With zero labels an EQUALLY split divides by zero, but
		// no box is built, so nothing is drawn.
		if(numberOfLabel * box_pitch > height) {
			box_valign = MMJVAlign.EQUALLY;
		}
		if(box_valign == MMJVAlign.EQUALLY) {
			box_pitch = height / numberOfLabel;
		}
		RectF[] boxes = new RectF[numberOfLabel];
		float			y=0;
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			// Boxes span the full content width and stack from y = 0 with no gaps.
			boxes[i] = new RectF(0,y,width,y + box_pitch);
			y = y + box_pitch;
		}
		float lb_margin_left = lb_margin_left();
		float lb_margin_right = lb_margin_right();
		MMJVAlign lb_valign = lb_valign();
		float		lineX_,lineY_;
		float		textWidth,textHeight;
		float		labelX,labelY;
		float		drawX,drawY;
		m_hl_style.applyToGraphics(g);
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			textWidth = labels.textWidth(g,i);
			textHeight = labels.textHeight(g,i);
			// 本文文字列の描画
			labelX = 0;
			labelY = boxOffsetY(lb_valign,boxes[i].height(),textHeight);
			drawX = labelX + lb_margin_left;
			drawY = labelY + boxes[i].top;
			labels.applyToGraphics(g,i);
			labels.drawString(g,i, drawX , drawY );
			
			// 罫線の描画
			lineX_ = boxes[i].left + textWidth + lb_margin_left + lb_margin_right;
			if(underlineType) {
				// The underline type rules the box bottom, while the other type rules through the
				// box's vertical middle.
				lineY_ = boxes[i].top + boxes[i].height();
			} else {
				lineY_ = boxes[i].top + boxes[i].height()/2;
			}
			
			line(g, lineX_, lineY_, width, lineY_,0,0);
		
			g.closePath();		
		}
		
	}
	
	/**
	 * Uniform-Labels-Type / Uniform-Labels-DSLine-Type
	 * @param underlineType　trueの時、下線型になる
	 */
	void updateFormSpriteUniformLabels(boolean underlineType) {
		float width = getContentWidth();
		float height = getContentHeight();
		Graphics g = m_formSprite.getGraphics();
		
		// ラベルの枠組みを作成
		UnFormTextStyle labels = new UnFormTextStyle(
				this.lb_label(),
				this.lb_fontName(),
				this.lb_fontSize(),
				this.lb_textColor(),
				this.lb_textAlpha() );
		int numberOfLabel = labels.getCount();
	
		
		// 行の幅を求める
		MMJVAlign	box_valign = valign();
		float box_pitch = pitch();
		if(numberOfLabel * box_pitch > height) {
			box_valign = MMJVAlign.EQUALLY;
		}
		if(box_valign == MMJVAlign.EQUALLY) {
			box_pitch = height / numberOfLabel;
		}
		RectF[] boxes = new RectF[numberOfLabel];
		float			y=0;
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			boxes[i] = new RectF(0,y,width,y + box_pitch);
			y = y + box_pitch;
		}
		float maxLabelWidth = labels.maxLabelWidth(g);
		float lb_width = lb_width();
		float lb_margin_left = lb_margin_left();
		float lb_margin_right = lb_margin_right();
		MMJHAlign lb_halign = lb_halign();
		MMJVAlign lb_valign = lb_valign();
		
		// An auto width takes the widest label, so all labels share one column: with widths 30, 52
		// and 41 the column is 52.
		if(lb_width < 1.0e-15) {
			lb_width = maxLabelWidth;
		}
		// コンテキスト情報の準備
		float		textWidth,textHeight;
		float		labelX,labelY;
		float		lineX_,lineY_;
		float		drawX,drawY;
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			textWidth = labels.textWidth(g,i);
			textHeight = labels.textHeight(g,i);
			// 本文文字列の描画
			labelX = boxOffsetX(lb_halign,lb_width,textWidth);
			labelY = boxOffsetY(lb_valign,boxes[i].height(),textHeight);
			drawX = labelX + lb_margin_left;
			drawY = labelY + boxes[i].top;
			labels.applyToGraphics(g,i);
			labels.drawString(g,i, drawX , drawY );
		}
		
		m_hl_style.applyToGraphics(g);
		// 罫線の描画
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			// Unlike the leader layout, every rule starts at the same x, just past the column and
			// both margins.
			lineX_ = boxes[i].left + lb_width + lb_margin_left + lb_margin_right;
			if(underlineType) {
				lineY_ = boxes[i].top + boxes[i].height();
			} else {
				lineY_ = boxes[i].top + boxes[i].height()/2;
			}
			line(g, lineX_, lineY_, width, lineY_,0,0);
			g.closePath();
		}
	}
	
	/**
	 * Enclose-Ruledline-Type / Enclose-DSRuledline-Type
	 * @param drawTopLine　trueの時、上線を引く。
	 */
	void updateFormSpriteEncloseRuledline(boolean drawTopLine) {
		float width = getContentWidth();
		float height = getContentHeight();
	
		
		// ラベルの枠組みを作成
		UnFormTextStyle labels = new UnFormTextStyle(
				this.lb_label(),
				this.lb_fontName(),
				this.lb_fontSize(),
				this.lb_textColor(),
				this.lb_textAlpha() );
		int numberOfLabel = labels.getCount();
	
		
		// 行の幅を求める
		Graphics g = m_formSprite.getGraphics();
		MMJVAlign	box_valign = valign();
		float box_pitch = pitch();
		if(numberOfLabel * box_pitch > height) {
			box_valign = MMJVAlign.EQUALLY;
		}
		if(box_valign == MMJVAlign.EQUALLY) {
			box_pitch = height / numberOfLabel;
		}
		
		RectF[] boxes = new RectF[numberOfLabel];
		float y=0;
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			boxes[i] = new RectF(0,y,width,y + box_pitch);
			y = y + box_pitch;
		}
		float maxLabelWidth = labels.maxLabelWidth(g);
		// This layout reads no right margin because its rules span the full width from x = 0.
		float lb_width = lb_width();
		float lb_margin_left = lb_margin_left();
		MMJHAlign lb_halign = lb_halign();
		MMJVAlign lb_valign = lb_valign();
		
		if(lb_width < 1.0e-15) {
			lb_width = maxLabelWidth;
		}
		// コンテキスト情報の準備
		
		float		textWidth,textHeight;
		float		labelX,labelY;
		float		drawX,drawY;
		float		lineY_;
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			textWidth = labels.textWidth(g,i);
			textHeight = labels.textHeight(g,i);
			// 本文文字列の描画
			labelX = boxOffsetX(lb_halign,lb_width,textWidth);
			labelY = boxOffsetY(lb_valign,boxes[i].height(),textHeight);
			labels.applyToGraphics(g,i); 
			drawX = labelX + lb_margin_left;
			drawY = labelY + boxes[i].top;
			labels.drawString(g,i, drawX , drawY );
		}
		
		m_hl_style.applyToGraphics(g);
		// 横罫線
		if(drawTopLine) {
			// The top rule sits on the first box's top edge at y = 0.
			line(g,0,0,width,0,0,0);			// 上罫線の描画
		}
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			// Each row gets a bottom rule, so without drawTopLine only the top edge of the first
			// row stays open.
			lineY_ = boxes[i].top + boxes[i].height();
			line(g, 0, lineY_, width, lineY_,0,0);
			g.closePath();
		}
		
	}
	
	/**
	 * Enclose-Table-Type / Enclose-DSTable-Type 
	 */
	void updateFormSpriteEncloseTable() {
		
		float width = getContentWidth();
		float height = getContentHeight();
		
		// ラベルの枠組みを作成
		UnFormTextStyle labels = new UnFormTextStyle(
				this.lb_label(),
				this.lb_fontName(),
				this.lb_fontSize(),
				this.lb_textColor(),
				this.lb_textAlpha() );
		
		
		int numberOfLabel = labels.getCount();
		// コンテキスト情報の準備
		Graphics g = m_formSprite.getGraphics();
		
		// 行の幅を求める
		MMJVAlign	box_valign = valign();
		float box_pitch = pitch();
		if(numberOfLabel * box_pitch > height) {
			box_valign = MMJVAlign.EQUALLY;
		}
		if(box_valign == MMJVAlign.EQUALLY) {
			box_pitch = height / numberOfLabel;
		}
		RectF[] boxes = new RectF[numberOfLabel];
		float			y=0;
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			boxes[i] = new RectF(0,y,width,y + box_pitch);
			y = y + box_pitch;
		}
		float maxLabelWidth = labels.maxLabelWidth(g);
		float lb_width = lb_width();
		float lb_margin_left = lb_margin_left();
		float lb_margin_right = lb_margin_right();
		MMJHAlign lb_halign = lb_halign();
		MMJVAlign lb_valign = lb_valign();
		
		if(lb_width < 1.0e-15) {
			lb_width = maxLabelWidth;
		}
		float		textWidth,textHeight;
		float		labelX,labelY;
		float		lineX,lineY;
		float		drawX,drawY;
		for(int i = 0 ; i < numberOfLabel ; i++ ) {
			textWidth = labels.textWidth(g,i);
			textHeight = labels.textHeight(g,i);
			// 本文文字列の描画
			labelX = boxOffsetX(lb_halign,lb_width,textWidth);
			labelY = boxOffsetY(lb_valign,boxes[i].height(),textHeight);
			drawX = labelX + lb_margin_left;
			drawY = labelY + boxes[i].top;
			labels.applyToGraphics(g,i);
			labels.drawString(g,i, drawX , drawY );
		}
		m_hl_style.applyToGraphics(g);
		// 上下の横罫線を描く
		float offsetY = _sprite.getY()  + getMarginTop() + getPaddingTop();
		m_hLines.add(offsetY);
		// Only the n - 1 separators between rows are drawn here; the last row's bottom comes from
		// drawRect.
		for(int i = 0 ; i < numberOfLabel - 1 ; i++ ) {
			lineY = boxes[i].top + boxes[i].height();
			line(g, 0, lineY, width, lineY,0,0);
		}
		
		// 縦罫線を描く
		lineX = lb_width + lb_margin_left + lb_margin_right;
		// Bottom of the last box, or 0 with no labels; in that case the divider has y1 == y2 == 0,
		// and line() records the same top Y again, which the set ignores.
		lineY = numberOfLabel > 0 ? boxes[numberOfLabel-1].top + boxes[numberOfLabel-1].height() : 0;
		line(g,lineX,0,lineX,lineY,0,0);
		
		g.drawRect(0, 0, width, lineY);
		// The bottom edge of the rectangle is recorded here, matching the top edge recorded above.
		m_hLines.add(offsetY + lineY);
		g.closePath();
	}
	
}
