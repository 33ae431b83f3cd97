/*
 * Renders a text unit onto a sprite canvas. It draws the background fill, the unit border and the
 * ruled lines first. Then, for each laid-out line, it draws character background runs, list
 * prefixes, paragraph marks, string pieces and handwritten stroke groups. Search-result highlights
 * come next, and the caret or selection last. paintContent drives all of this while holding the
 * model manager's lock, reading layout from the model's LineTable and content from its
 * StringWithStrokesArray. A pen point moves along each line's baseline as pieces are drawn, and
 * stroke groups are placed by translating and scaling the canvas. setTextModel must be called
 * before the first paint, because painting uses the model without a null check.
 */
package com.zenvitec.un.text.sprite;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.EdgeInsets;
import com.zenvitec.cm.PointUtils;
import com.zenvitec.cm.Range;
import com.zenvitec.cm.RectUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.MutableFloat;
import com.zenvitec.cm.mutable.MutableInt;
import com.zenvitec.df.sprite.Context;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.mazecclient.stroke.IHandwriteStroke;
import com.zenvitec.mazecclient.stroke.IHandwriteStrokes;
import com.zenvitec.mazecclient.stroke.IStrokeInk;
import com.zenvitec.mazecclient.stroke.IStrokeStyle;
import com.zenvitec.mazecclient.stroke.StrokeInkType;
import com.zenvitec.mazecclient.stroke.StrokePenType;
import com.zenvitec.mazecclient.strokedraw.IStrokeDraw;
import com.zenvitec.mazecclient.strokedraw.StrokeDrawCIStd;
import com.zenvitec.mazecclient.strokedraw.StrokeDrawFountain;
import com.zenvitec.mazecclient.strokedraw.StrokeGradationParams;
import com.zenvitec.un.text.model.ColorComponent;
import com.zenvitec.un.text.model.MMJEdTrdParagraphMark;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.StringWithStrokesArray;
import com.zenvitec.un.text.model.TextLine;
import com.zenvitec.un.text.model.TextModel;
import com.zenvitec.un.text.model.TextPosition;
import com.zenvitec.un.text.model.TextRange;
import com.zenvitec.un.text.model.UnitBorderStyle;
import com.zenvitec.un.text.model.attr.Attributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.linetable.ColumnTable;
import com.zenvitec.un.text.model.linetable.LineInfo;
import com.zenvitec.un.text.model.linetable.LineTable;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

import java.util.List;

public class TextSprite extends Sprite {

	/**
	 * Reference height that stroke line-width ratios are divided by in getRenderingLineWidth, so a
	 * ratio of 1 gives a width of refHeight/12.
	 */
	private static final float MMJ_STROKE_BASEFONTSIZE =  12.0f;

    /**
     * Stroke width shared by unit borders, ruled lines, search-result frames and stroke underlines
     * and strikeouts.
     */
    private static final float CHARATTRLINE_WIDTH    =  1.0f;
    /**
     * Gap added below the pen's baseline before the stroke underline is drawn.
     */
    private static final float UNDERLINE_OFFSET      =  1.0f;
    
	/**
	 * RGBA components of the vertical line drawn beside paragraphs whose mark is Voice; it is
	 * shown only when isRenderMarkInViewMode is set.
	 */
	private static final int PARAGMARK_VOICETAG_RED   = 90;
    private static final int PARAGMARK_VOICETAG_GREEN = 230;
    private static final int PARAGMARK_VOICETAG_BLUE  = 90;
    private static final int PARAGMARK_VOICETAG_ALPHA = 255;
    
	// ///////////////////////////////////////////////////////////////////
	// property
    private boolean isRenderCursor;
    /**
     * When true, paintContent draws the Voice paragraph mark at the start of paragraph-top lines.
     */
    private boolean isRenderMarkInViewMode;
    
    /**
     * Passed through to each string piece's draw call; defaults to on.
     */
    private boolean _renderSpellErrorMark = true;
	
	/**
	 * Bound to the main looper, so the cursor-controller update posted after each paint runs on
	 * the main thread, not inside paintContent.
	 */
	private Handler handler;

    /**
     * Source of layout, content, styles and selection for every draw step; it stays null until
     * setTextModel is called.
     */
    private TextModel textModel;

    /**
     * Reports the flag that makes paintContent draw the caret or the selection highlight.
     */
    public boolean isRedererCursor(){
    	return isRenderCursor;
    }
    
    public void setRendererCursor(boolean val){
    	this.isRenderCursor = val;
    }

    public boolean isRendererMarkInViewMode(){
    	return isRenderMarkInViewMode;
    }
    
    public void setRendererMarkInViewMode(boolean val){
    	this.isRenderMarkInViewMode = val;
    }

    /** スペルエラーマークを表示するか
     */
    public boolean isRenderSpellErrorMark(){
        return _renderSpellErrorMark;
    }

    /** スペルエラーマークを表示するか
     */
    public void setRenderSpellErrorMark(boolean value){
        _renderSpellErrorMark = value;
    }

    // ///////////////////////////////////////////////////////////////////
    // public method
	public TextSprite() {
		// Creating the handler here ties it to the main looper, whatever thread constructs the
		// sprite.
		handler = new Handler((Looper.getMainLooper()));
	}
	
    public void setTextModel(TextModel textModel) {
    	this.textModel = textModel;
    }
    
    
    // ///////////////////////////////////////////////////////////////////
    // Sprite override
    @Override
    public boolean buildBounds(RectF r) {
        // Extends past the unit rectangle so the blurred border fits. For example, a 100x50 unit
        // yields (-0.5, -0.5, 102.5, 51.0), because Math.max(0.5, 2.0) is 2.0. That covers the
        // blur clip, which reaches 1 unit beyond the right and bottom edges.
        r.set(-0.5f, -0.5f, getWidth() + 0.5f + Math.max(0.5f, 2.0f), getHeight() + 1.0f);
        return true;
    }
    
	/**
	 * Maps an alpha in 0..1 to 0..255 by truncation; for example, 0.5 gives (int)127.5 = 127.
	 */
	int f2i(float value){
		return (int)(255f * value);
	}
	
	float i2f(int value){
		return (float)value/255f;
	}
    
	/**
	 * Draws the whole unit in a fixed order, and each later layer paints over the earlier ones.
	 * The model manager's lock is held for the whole pass and is released in finally, even if
	 * drawing throws.
	 */
	@Override
    protected void paintContent(Context ctx) {
		
		LineTable lineTable = textModel.getLineTable();
		
		textModel.getModelManager().lock();
		try{
			RectF drawingBounds = new RectF(ctx.getClipBounds());
			Canvas canvas = ctx.getCanvas();
			
			// ///////////////////////////////////////////////////////////////////
			// set alpha value
			int restoreCountOuter = canvas.save();
			
			// When the context asks for transparency, the content is drawn at full opacity into an
			// offscreen layer, and the layer is then composed at the requested alpha. This fades
			// overlapping pieces as one image instead of compounding their alpha. The 0.999
			// threshold treats near-opaque values as opaque.
			float alpha = ctx.getAlpha();
			if(alpha < 0.999){
				ctx.setAlpha(1.0f);
				canvas.saveLayerAlpha(drawingBounds, f2i(alpha), Canvas.ALL_SAVE_FLAG);
			}
			
			// Background, border and ruled lines are drawn before the clip to the unit is applied,
			// so the blurred border can reach outside it.
			drawBackground(ctx, drawingBounds);
			
			drawUnitBorder(ctx, drawingBounds);
			
			drawRuledLine(ctx, drawingBounds);
            
            // From here on, text and strokes are clipped to the unit rectangle, and drawingBounds
            // is narrowed to match for the visibility tests below.
            ctx.clipRect(new RectF(0,0,getWidth(),getHeight()));
			drawingBounds = new RectF(ctx.getClipBounds());
	        
	        // ///////////////////////////////////////////////////////////////////
	        // draw string
	        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	        StringAttributes defaultStringAttributes;
	        
        	defaultStringAttributes = textModel.getDefaultStringAttributes();
        	// The default attributes set the paint's initial state, which list prefixes and string
        	// pieces draw with.
        	defaultStringAttributes.updateDrawState(textPaint);

	        StringWithStrokesArray stringWsArray = textModel.getStringWsArrayObject();
	        int ltCount = lineTable.getLineCount();
	        // Declared outside the line loop so it persists across lines. A string element wrapped
	        // over several rows then continues on each new row with its next TextLine, instead of
	        // restarting at the first.
	        int currentLineRefIx = 0;
	        
        	// Carried across consecutive string pieces on all lines and reset to 0 whenever a
        	// stroke element is met.
        	MutableFloat dashPhase = new MutableFloat();
	        for(int il=0; il<ltCount; il++) {
	        	LineInfo lineInfo = lineTable.getLineInfoGetterAtIndex(il);
	        	LineInfo nextLineInfo = null;
	        	if (il + 1 < ltCount) {
	        		nextLineInfo = lineTable.getLineInfoGetterAtIndex(il + 1);
	        	}
	        	
	            PointF pt = PointUtils.PointF(lineInfo.origin);
	            // Baseline is placed at 88% of the line height below the line's top; the ruled
	            // lines use the same factor.
	            pt.y += lineInfo.size.height * 0.88f;
	        	
	        	boolean renderFlag = true;
	        	int startPos = lineInfo.position.swsaOffset;
	        	// Elements are consumed from this line's array offset up to the next line's
	        	// offset. The last line defaults to the final element index, so the loop below
	        	// visits it as well.
	        	int endPos = stringWsArray.getCount() - 1;
	        	if (nextLineInfo != null) {
	        		endPos = nextLineInfo.position.swsaOffset;
	        	}

	            RectF lineRect = RectUtils.Rect(lineInfo.origin, lineInfo.size);
	            lineRect.top -= lineInfo.size.height * 0.5f;
	            // The visibility rectangle is padded by half a line above and a full line below
	            // before testing against the clip. Lines just outside the dirty area are still
	            // drawn, so parts that reach beyond the line box are not lost.
	            lineRect.bottom += lineInfo.size.height * 0.5f * 2;
	            if(!RectF.intersects(drawingBounds, lineRect)){
	            	renderFlag = false;
	            }
	        	
	        	// 文字背景色
	            if(renderFlag){
	            	// Background runs are drawn before the glyphs of the same line, so text
	            	// appears over its highlight.
	            	drawCharAttrBackgroundColor(ctx, lineInfo, nextLineInfo);
	            }

	        	ColumnTable colTable = lineInfo.getColumnTable();
	        	// Running column counter for this line; string draws use it with the column table,
	        	// and stroke groups advance it by their group count.
	        	MutableInt col = new MutableInt(0);
	          
	            // 段落マーク分インデントをするので別出し
	            if(lineInfo.paragraphTop){
	            	StringWithStrokes ws = textModel.getListPrefixSnapshot(il);
	            	if(ws != null){
	            		TextLine tl = ws.getLineRef(0);
	                	float w = ws.getImageWidth(tl, textPaint);
	                	// Right-aligned to end at the pen's start x, so the prefix occupies the
	                	// space to the left of the first character.
	                	ws.draw(canvas, tl, pt.x - w, pt.y, lineInfo, textPaint);
	            	}
	            	
	            	MMJEdTrdParagraphMark mark = textModel.getParagraphMarkOfLine(il);
	    			if( isRenderMarkInViewMode ){
	    				// マークの出力
	    				if( MMJEdTrdParagraphMark.Voice == mark ){
	    					Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
	    					paint.setStyle(Paint.Style.STROKE);
	    					paint.setStrokeWidth(2);  // <-- 2ピクセル幅でVoiceMarkを表示する
	    					paint.setColor(Color.argb(PARAGMARK_VOICETAG_ALPHA,
	    							PARAGMARK_VOICETAG_RED,
	    							PARAGMARK_VOICETAG_GREEN,
	    							PARAGMARK_VOICETAG_BLUE));
	    					
	    					// Drawn 1 unit right of the rounded-up line origin, as a 2-wide line
	    					// spanning the line rectangle's height. This happens even when the
	    					// line is outside the dirty area.
	    					float x = (float)Math.ceil(lineInfo.origin.x) + 1;
	    					canvas.drawLine( x,
	    							lineInfo.origin.y,
	    							x,
	    							lineInfo.origin.y+ lineInfo.getLineRect().height(),
	    							paint);
	    				}
	    			}
	            }
	            
	        	StringWithStrokes stringWs = null;
	            // Walks array elements starting at startPos, drawing each one's share of this
	            // line, until the break test at the bottom decides the line is complete.
	            while(true) {
	            	// The lookup may return null; the null check below skips drawing, but startPos
	            	// still advances.
	            	StringWithStrokes newStringWs = stringWsArray.textsAtIndex(startPos);
	            	if(stringWs != null && stringWs != newStringWs){
	            		// 別のswsに移ったら行参照を先頭に戻す
	            		currentLineRefIx = 0;
	            	}
	            	stringWs = newStringWs;
	            	
	            	if(stringWs != null){
		                // Text elements are laid out as a list of TextLines, one per wrapped row,
		                // and each pass draws the row at currentLineRefIx.
		                if(!stringWs.isRenderStrokes()) {
		                	
		                	int lineRefCount = stringWs.getLineRefCount();
	                		if(lineRefCount > 0) {
	                			// Off-screen lines skip drawing, but the row index below still
	                			// advances, so the element stays in step with the line table.
	                			if(renderFlag) {
	                				TextLine tl = stringWs.getLineRef(currentLineRefIx);
	                				if(tl.getLength() > 0){
	                                    // Returns the drawn width; the pen moves right by it so
	                                    // the next element starts where this one ended.
	                                    float width = stringWs.draw(canvas, tl, pt.y, colTable, col, lineInfo, dashPhase, _renderSpellErrorMark, textPaint);
	                                    pt.x += width;
	                				}
	                			}
	                			currentLineRefIx++;
	                			// Wrapping to 0 after the last row keeps the index in range if the
	                			// element is visited again.
	                			if(currentLineRefIx >= lineRefCount){
	                				currentLineRefIx = 0;
	                			}
	                		}
		                }
		                else{
		                	// mmj strokes
	                        PointF pt2 = null;
	                		// Stroke elements interrupt any dash pattern, so the phase restarts
	                		// for the next string piece.
	                		dashPhase.setValue(0);
	                		
	                		if(renderFlag) {
	                			Range range;
	                			// Picks the character range of this stroke element that belongs to
	                			// this line. For example, if this line starts at (5,2) and the
	                			// next line at (5,7), element 5 is split and the range is (2, 5).
	                			// If this line started in an earlier element, the range is (0, 7).
	                			// Without a split at either end, the whole element is used.
	                			if(nextLineInfo != null && nextLineInfo.position.swsaOffset == startPos) {
	                				if(lineInfo.position.swsaOffset == startPos) {
	                					range = new Range(lineInfo.position.textOffset, nextLineInfo.position.textOffset - lineInfo.position.textOffset);
	                				}
	                				else {
	                					range = new Range(0, nextLineInfo.position.textOffset);
	                				}
	                			}
	                			else if(lineInfo.position.swsaOffset == startPos) {
	                				range = new Range(lineInfo.position.textOffset, stringWs.getLength() - lineInfo.position.textOffset);
	                			}
	                			else {
	                				range = new Range(0, stringWs.getLength());
	                			}
	                			
	                			List<IHandwriteStrokes> strokeArray = stringWs.getStrokesWithRange(range);
	                			List<StrokeAttributes> attributes = stringWs.getStrokeAttributesWithRange(range);
		                        pt2 = drawStrokes(ctx, strokeArray, attributes, pt, lineInfo.origin.y, lineInfo.size.height, drawingBounds);
		                        // Each stroke group counts as one column, so later string pieces
		                        // on the line look up the right column.
		                        col.setValue(col.getValue() + strokeArray.size());
	                		}
	                        else {
	                            // Off-screen lines leave the pen unmoved, since nothing after it
	                            // on this line is drawn.
	                            pt2 = pt;
	                        }
	                        pt = pt2;
		                }
	            	}
	            	
	            	startPos++;
	            	
	            	// Decides whether this line is finished after advancing. On the last line, the
	            	// loop stops only once startPos passes endPos, so the final element is
	            	// included. Otherwise, if the next line begins at text offset 0, the loop
	            	// stops at endPos, leaving that element to the next line. If the next line
	            	// starts mid-element, for example at (5,3), the loop also visits element 5, so
	            	// its first part is drawn here.
	            	if((nextLineInfo == null || nextLineInfo.position.textOffset == 0 || startPos != endPos)
	            			&& (nextLineInfo != null || startPos != endPos) && startPos >= endPos) {
			            break;
			        }
	            }
	        }
	        
	        // ///////////////////////////////////////////////////////////////////
	        // search result
	        if(null != this.textModel.getSearchResults()){
	        	drawSearchResults(ctx);
	        }
	        
	        // ///////////////////////////////////////////////////////////////////
	        // the caret
	        if(isRenderCursor){
	        	drawCaret(ctx);
	        }
			
			// Restores the context alpha that was set to 1 for the offscreen layer.
			if(alpha < 0.999){
				// alpha値を戻す
				ctx.setAlpha(alpha);
			}
			
            // Pops the alpha layer, compositing it onto the canvas, and drops any clips added
            // during this pass.
            canvas.restoreToCount(restoreCountOuter);
			
			// update cursor controller positions later on the main thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Cursor controllers depend on the layout just drawn, so the update is queued
					// on the main looper instead of being run inside the locked paint.
					textModel.updateCursorControlerPositions();
				}
			});
			
			// The base class draws after this sprite's content, with the original alpha and clip
			// restored.
			super.paintContent(ctx);
		}
		finally{
            textModel.getModelManager().unlock();
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // background
    private void drawBackground(Context ctx, RectF drawingBounds){
    	Canvas canvas = ctx.getCanvas();
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        canvas.save();
        // The clip keeps the fill within the unit even if the current clip is wider.
        canvas.clipRect(rect);
        
        Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The model provides the background color; it fills the whole unit rectangle.
        backPaint.setColor(textModel.getUnitBackgroundColor().getUIColor());
        backPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, backPaint);
        
        canvas.restore();
    }

    // ///////////////////////////////////////////////////////////////////
    // unit border
    private void drawUnitBorder(Context ctx, RectF drawingBounds) {
        RectF borderRect = new RectF(0, 0, getWidth(), getHeight());
    	UnitBorderStyle style = textModel.getUnitBorderStyleForRendering();
        // Only the listed styles draw a border; any other value draws nothing here except the
        // optional blur below. Style6 and Style7 use gray dashes of 1/1 and 3/3.
        switch(style){
        	case Style1:
        		drawNormalUnitBorder(ctx, borderRect, 170, 204, 255, null, drawingBounds);
        		break;
            case Style2:
            	drawNormalUnitBorder(ctx, borderRect, 153, 238, 187, null, drawingBounds);
            	break;
            case Style3:
            	drawNormalUnitBorder(ctx, borderRect, 255, 170, 204, null, drawingBounds);
            	break;
            case Style4:
            	drawNormalUnitBorder(ctx, borderRect, 255, 204, 170, null, drawingBounds);
            	break;
            case Style5:
            	drawNormalUnitBorder(ctx, borderRect, 204, 204, 204, null, drawingBounds);
            	break;
            case Style6:
            	drawNormalUnitBorder(ctx, borderRect, 204, 204, 204, new float[]{1, 1}, drawingBounds);
            	break;
            case Style7:
            	drawNormalUnitBorder(ctx, borderRect, 204, 204, 204, new float[]{3, 3}, drawingBounds);
            	break;
            case StyleBonyari:
            	drawBonyariUnitBorder(ctx, borderRect, drawingBounds);
            	break;
        }
        
        // Styles flagged _plusBonyari add the blurred outline on top of their normal border.
        // StyleBonyari is excluded because the switch already drew it.
        if(style._plusBonyari && UnitBorderStyle.StyleBonyari != style){
        	drawBonyariUnitBorder(ctx, borderRect, drawingBounds);
        }
    }
    
    private void drawNormalUnitBorder(Context ctx, RectF borderRect, int r, int g, int b, float[] dashs, RectF drawingBounds){
    	// Skips drawing when the dirty area misses the unit entirely, or lies wholly inside the
    	// rectangle inset by 1 unit, where no border pixel can change.
    	if(!RectF.intersects(borderRect, drawingBounds)
    			|| RectUtils.inset(borderRect, 1, 1).contains(drawingBounds))
    	{
    		// not need to draw border line
    		return;
    	}
    	
    	Canvas canvas = ctx.getCanvas();
    	canvas.save();
    	canvas.clipRect(borderRect);
    	
    	Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	borderPaint.setStyle(Paint.Style.STROKE);
    	borderPaint.setStrokeWidth(CHARATTRLINE_WIDTH);
    	
    	if( dashs != null ){
    		borderPaint.setPathEffect(new DashPathEffect(dashs, 0));
    	}
    	
    	borderPaint.setColor(Color.argb(255, r, g, b));
    	
        // Insetting by half the stroke width centers the 1-wide line on the pixel row just inside
        // the edge. For a width of 100, the left edge is stroked at x=0.5, covering 0..1, and so
        // stays within the clip.
        RectF drawRect = RectUtils.inset(borderRect, 0.5f, 0.5f);
    	canvas.drawRect(drawRect, borderPaint);
    	
    	canvas.restore();
    }
    private void drawBonyariUnitBorder(Context ctx, RectF borderRect, RectF drawingBounds){
    	// The clip reaches 0.5 beyond the left and top edges and 1 beyond the right and bottom
    	// edges, so the soft edge falls mostly to the lower right.
    	float bonyariSize = 1f;
    	RectF clipRect = new RectF(borderRect);
    	clipRect.left	-= bonyariSize / 2f;
    	clipRect.top	-= bonyariSize / 2f;
    	clipRect.right	+= bonyariSize;
    	clipRect.bottom += bonyariSize;
		
    	// Skips drawing when the dirty area misses the expanded rectangle or sits wholly inside
    	// the unit, where the outer blur never paints.
    	if(!RectF.intersects(clipRect, drawingBounds)
    			|| borderRect.contains(drawingBounds))
    	{
    		// not need to draw border line
    		return;
    	}
    	
    	Canvas canvas = ctx.getCanvas();
    	canvas.save();
    	canvas.clipRect(clipRect);
    	// Subtracting the unit rectangle leaves only the thin ring outside it, so the blur never
    	// covers the unit's own content.
    	canvas.clipRect(borderRect, Region.Op.DIFFERENCE);
    	
    	Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	borderPaint.setStyle(Paint.Style.FILL);
    	
    	borderPaint.setColor(Color.argb(204, 127, 127, 127));
    	// An OUTER blur paints only outside the shape's edge, giving a soft translucent gray
    	// outline of 1 unit.
    	borderPaint.setMaskFilter(new BlurMaskFilter(bonyariSize, BlurMaskFilter.Blur.OUTER));

        RectF drawRect = new RectF(borderRect);
        // Shifting the left and top edges inward by 0.5 biases the outline toward the right and
        // bottom.
        drawRect.left += bonyariSize / 2f;
        drawRect.top += bonyariSize / 2f;
        
    	canvas.drawRect(drawRect, borderPaint);
    	
    	canvas.restore();
    }

    // ///////////////////////////////////////////////////////////////////
    // ruled line
    private void drawRuledLine(Context ctx, RectF drawingBounds) {
    	RuledLineStyle style = textModel.getRuledLineStyle();
    	
    	if(RuledLineStyle.None == style){
    		return;
    	}
    	
		// Line pitch is the default font height plus the line-spacing fraction; for example,
		// height 20 with spacing 0.5 gives 30. A non-positive pitch returns early, because the
		// drawing loops add it to y and would never advance.
		float lineHeight = textModel.getDefaultFontHeight() * (1f + textModel.getLineSpacing());
		if(lineHeight <= 0){
			return;
		}
    	
        // Each style chooses a color and dash pattern; L20 draws a double line, and any other
        // value draws nothing.
        switch(style){
        	case L10:
        		drawRuledLineSolid(ctx, 170, 204, 255, lineHeight, drawingBounds);
        		break;
            case L11:
            	drawRuledLineSolid(ctx, 153, 238, 187, lineHeight, drawingBounds);
            	break;
            case L12:
            	drawRuledLineSolid(ctx, 255, 170, 204, lineHeight, drawingBounds);
            	break;
            case L13:
            	drawRuledLineSolid(ctx, 255, 204, 170, lineHeight, drawingBounds);
            	break;
            case L14:
            	drawRuledLineSolid(ctx, 221, 221, 221, lineHeight, drawingBounds);
            	break;
            case L15:
            	drawRuledLineDashed(ctx, 221, 221, 221, new float[]{3, 3}, lineHeight, drawingBounds);
            	break;
            case L16:
            	drawRuledLineDashed(ctx, 221, 221, 221, new float[]{8, 8}, lineHeight, drawingBounds);
            	break;
            case L17:
            	drawRuledLineDashed(ctx, 221, 221, 221, new float[]{16, 4}, lineHeight, drawingBounds);
            	break;
            case L20:
            	drawRuledLineStyledLine20(ctx, lineHeight, drawingBounds);
            	break;
            case L22:
            	drawRuledLineSolid(ctx, 170, 170, 170, lineHeight, drawingBounds);
            	break;
        }
    }
    
    private void drawRuledLineSolid(Context ctx, int r, int g, int b, float lineHeight, RectF drawingBounds){
    	drawRuledLineDashed(ctx, r, g, b, null, lineHeight, drawingBounds);
    }
    private void drawRuledLineDashed(Context ctx, int r, int g, int b, float[] dashs, float lineHeight, RectF drawingBounds){
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(CHARATTRLINE_WIDTH);
    	
    	if(dashs != null){
    		paint.setPathEffect(new DashPathEffect(dashs, 0));
    	}
    	
    	paint.setColor(Color.argb(255, r, g, b));
    	
    	RectF renderingRect = renderingRect();
    	float offsetY = 0;
    	
        // ベースラインの計算
        float fontHeight = textModel.getDefaultFontHeight();
        // First line sits on the first row's baseline. The font is centered in the row and then
        // the 0.88 baseline factor is applied. For example, top 10, pitch 30 and font height 20
        // give 10 + 5 + 17.6 = 32.6.
        float startYpos = renderingRect.top + ((lineHeight - fontHeight) / 2) + fontHeight * 0.88f;
    	
    	// Lines repeat down to the bottom of the padded area. A line is drawn only where its y
    	// falls inside the dirty area and the area overlaps horizontally.
    	for(float ypos=startYpos; ypos<=renderingRect.bottom; ypos += lineHeight){
            if(drawingBounds.top <= ypos + offsetY && ypos + offsetY <= drawingBounds.bottom
                && drawingBounds.left <= renderingRect.right && renderingRect.left <= drawingBounds.right) {
            	ctx.getCanvas().drawLine(renderingRect.left, ypos + offsetY, renderingRect.right, ypos + offsetY, paint);
            }
    	}
    }
    
    private void drawRuledLineStyledLine20(Context ctx, float lineHeight, RectF drawingBounds){
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(CHARATTRLINE_WIDTH);
    	paint.setColor(Color.argb(255, 221, 221, 221));
    	
    	RectF renderingRect = renderingRect();
    	float offsetY = 0;
    	
        // ベースラインの計算
        float fontHeight = textModel.getDefaultFontHeight();
        float startYpos = renderingRect.top + ((lineHeight - fontHeight) / 2) + fontHeight * 0.88f;
    	
    	for(float ypos=startYpos; ypos<=renderingRect.bottom; ypos += lineHeight){
            // 二重線: ベースラインの上下1ピクセルに描画
            if(drawingBounds.top <= ypos + offsetY - 1f && ypos + offsetY + 1f <= drawingBounds.bottom
                    && drawingBounds.left <= renderingRect.right && renderingRect.left <= drawingBounds.right) {
                ctx.getCanvas().drawLine(renderingRect.left, ypos + offsetY - 1, renderingRect.right, ypos + offsetY - 1, paint);
            	ctx.getCanvas().drawLine(renderingRect.left, ypos + offsetY + 1, renderingRect.right, ypos + offsetY + 1, paint);
            }
    	}
    }
    
    /**
     * Padding insets are in units of the default font size. For example, a left inset of 0.5 with
     * a font size of 16 moves the left edge in by 8.
     */
    private RectF renderingRect(){
    	EdgeInsets insets = textModel.getPaddingRect();
        StringAttributes defStrAttr = textModel.getDefaultStringAttributes();
    	float fontSize = defStrAttr.getFontSize();
    	RectF rrect = new RectF(0, 0, getWidth(), getHeight());

    	rrect.left += insets.left * fontSize;
    	rrect.top += insets.top * fontSize;
    	rrect.right -= insets.right * fontSize;
    	rrect.bottom -= insets.bottom * fontSize;
    	return rrect;
    }
    
    
    // ///////////////////////////////////////////////////////////////////
    // char attribute
    private void drawCharAttrBackgroundColor(Context ctx, LineInfo lineInfo, LineInfo nextLineInfo){
        final LineTable lineTable = textModel.getLineTable();
        final StringWithStrokesArray stringWsArray = textModel.getStringWsArrayObject();

        // With no elements there is nothing to read, and the end-position lookups below would
        // fail.
        if(stringWsArray.getCount() == 0){
            return;
        }

        // get start position
        final TextPosition startPos = lineInfo.position;

        // get end position
        TextPosition endPos = null;
        if(nextLineInfo != null){
            StringWithStrokes ws = stringWsArray.textsAtIndex(nextLineInfo.position.swsaOffset);
            if(ws != null){
                int swsaOffsetOfEnd = nextLineInfo.position.swsaOffset;
                int textOffsetOfEnd = nextLineInfo.position.textOffset;

                // When the next line starts at offset 0 of element k, this line ends at the full
                // length of element k-1. Element k then stays outside the loop, and none of its
                // characters are painted on this line.
                if(textOffsetOfEnd <= 0 && swsaOffsetOfEnd > 0){
                    // contains linebattom StringWithStrokes
                    swsaOffsetOfEnd--;
                    StringWithStrokes stringWsOfEnd = stringWsArray.textsAtIndex(swsaOffsetOfEnd);
                    textOffsetOfEnd = stringWsOfEnd.getLength();
                }
                endPos = new TextPosition(swsaOffsetOfEnd, textOffsetOfEnd);
                endPos.lineEndPosition = true;
            }
        }
        // Last line, or an unreadable next element: the range runs to the end of the final
        // element.
        if(endPos == null){
            int swsaOffsetOfEnd = stringWsArray.getCount() - 1;
            StringWithStrokes stringWs = stringWsArray.textsAtIndex(swsaOffsetOfEnd);
            endPos = new TextPosition(swsaOffsetOfEnd, stringWs.getLength());
        }
        // get end position end

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // The first run starts at the line's left edge, not at the first character's own
        // rectangle.
        RectF startRect = lineInfo.getLineRect();
        ColorComponent prevColorCmp = null;
        Attributes prevAttr = null;

        for(int swsaOffset = startPos.swsaOffset; swsaOffset <= endPos.swsaOffset; swsaOffset++){
            StringWithStrokes stringWs = stringWsArray.textsAtIndex(swsaOffset);
            int startTextOffset = 0;
            int endTextOffset = stringWs.getLength();
            if(swsaOffset == startPos.swsaOffset){
                startTextOffset = startPos.textOffset;
            }
            if(swsaOffset == endPos.swsaOffset){
                endTextOffset = endPos.textOffset;
            }

            // Each character's background is read from its string or stroke attributes, and null
            // means no background.
            for(int ni = startTextOffset; ni < endTextOffset; ni++){
                Attributes attr;

                if(!stringWs.isRenderStrokes()){
                    attr = stringWs.getStringAttributesAtIndex(ni);
                }
                else{
                    attr = stringWs.getStrokeAttributesAtIndex(ni);
                }

                ColorComponent colorCmp;
                if(attr.isUseBackgroundColor()){
                    colorCmp = attr.getBackgroundColor();
                }
                else{
                    colorCmp = null;
                }

                // A run ends when the color switches between none and some, or between two unequal
                // colors; identical colors keep extending the run. For example, with a plain "a"
                // followed by red "b" and "c", the change at "b" draws nothing, and the run start
                // moves to b's rectangle.
                if (prevAttr != null &&
                    ((prevColorCmp == null && colorCmp != null) ||
                     (prevColorCmp != null && colorCmp == null) ||
                     (prevColorCmp != null && colorCmp != null &&
                      !prevColorCmp.equals(colorCmp))))
                {
                    RectF endRect = lineTable.getRectOfTextPosition(new TextPosition(swsaOffset, ni), textModel);

                    if (prevColorCmp != null)
                    {
                        ColorComponent prevAttrColorCmp = getColorComponentForBackground(prevAttr);
                        if (prevAttrColorCmp != null)
                        {
                            paint.setColor(prevAttrColorCmp.getUIColor());
                            // The run spans from its start to the left edge of the first character
                            // that differs, and it covers the full line height.
                            ctx.getCanvas().drawRect(startRect.left, lineInfo.origin.y, endRect.left, lineInfo.origin.y + lineInfo.size.height, paint);
                        }
                    }
                    // 次回用にstart・prev更新
                    startRect = endRect;
                    prevAttr = attr;
                    prevColorCmp = colorCmp;
                }
                else if (prevAttr == null)
                {
                    prevAttr = attr;
                    prevColorCmp = colorCmp;
                }

            }
        }


        // 現状の色が残っていればendRangeを延長して描画
        if (prevColorCmp != null)
        {
            // Closes the run still open at the end, extending it to the rectangle of the line's
            // end position.
            RectF endRect = lineTable.getRectOfTextPosition(endPos, textModel);

            ColorComponent prevAttrColorCmp = getColorComponentForBackground(prevAttr);
            if (prevAttrColorCmp != null)
            {
                paint.setColor(prevAttrColorCmp.getUIColor());
                ctx.getCanvas().drawRect(startRect.left, lineInfo.origin.y, endRect.left, lineInfo.origin.y + lineInfo.size.height, paint);
            }
        }
    }

    /**
     * Returns null when the attributes are absent or do not use a background color.
     */
    private ColorComponent getColorComponentForBackground(Attributes attrs){
        ColorComponent color = null;
        if(attrs != null && attrs.isUseBackgroundColor()){
            color = attrs.getBackgroundColor();
        }
        return color;
    }

    // ///////////////////////////////////////////////////////////////////
    // caret
    private void drawCaret(Context ctx){
        TextRange range = textModel.getSelectedTextRange();
        // An empty selection draws a solid blue caret at the range end; otherwise the selection
        // highlight is drawn in its place.
        if(range.isEmpty()) {
            // draw caret
        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            RectF rc = textModel.caretRectInWholeViewForPosition(range.getEnd());
            
            ctx.getCanvas().drawRect(rc, paint);
        }
        else {
        	drawSelectedRange(ctx);
        }
    }

    private void drawSelectedRange(Context ctx){
        // Selection uses translucent blue with no frame, and its rows stretch across the padded
        // width.
        drawRangeBack(ctx, textModel.getSelectedTextRange(), Color.argb(40, 0, 0, 255), null, false);
    }
    /** 指定レンジの背景を塗りつぶすユーティリティ
     *
     *  @param range          レンジ（実体は書き換えられない）
     *  @param backColor      塗りつぶしパターン
     *  @param frameColor     枠線を描画する場合は数値で、しない場合はnull
     */
    private void drawRangeBack(Context ctx, TextRange range, int backColor, Integer frameColor, boolean drawOnlyCharBack){
        // Paints a range row by row in the line table's coordinates. The first row runs from the
        // start to the row's end, middle rows are full rows, and the last row runs from the left
        // to the end position. drawOnlyCharBack limits the first and middle rows to the laid-out
        // text instead of the padded width.
        Canvas canvas = ctx.getCanvas();
        canvas.save();
        canvas.clipRect(canvas.getClipBounds());
        // Rectangles outside the current clip are skipped before drawing.
        RectF clipRect = new RectF(canvas.getClipBounds());
        
        Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(backColor);
        
        Paint framePaint = null;
        if(frameColor != null){
        	framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	framePaint.setStyle(Paint.Style.STROKE);
        	framePaint.setStrokeWidth(CHARATTRLINE_WIDTH);
        	framePaint.setColor(frameColor);
        }
        
        LineTable lineTable = textModel.getLineTable();

        // 正規化された文字列範囲を取得
        TextRange normalizedTextRange = range.getNormalizedTextRange();
        // 開始位置、終了位置の行インデックスを検索して線を引く
        TextPosition start = normalizedTextRange.getStart();
        TextPosition end = normalizedTextRange.getEnd();

        // 開始行
        int startLineIx = lineTable.getLineIndex(start);
        // 終了行
        int endLineIx = lineTable.getLineIndex(end);

        // Within a single row, the fill runs from the start character's left edge to the end
        // character's left edge, at the row's full height.
        if(startLineIx == endLineIx){
        	LineInfo line = lineTable.getLineInfoGetterAtIndex(startLineIx);
        	RectF startRect = lineTable.getRectOfTextPosition(start, textModel);
        	RectF endRect = lineTable.getRectOfTextPosition(end, textModel);

            startRect.top = line.origin.y;
            RectUtils.setHeight(startRect, line.size.height);
            startRect.right = endRect.left;
            if(RectF.intersects(clipRect, startRect)){
            	canvas.drawRect(startRect, backPaint);
            	if(framePaint != null){
            		canvas.drawRect(startRect, framePaint);
            	}
            }
        }
        else {
            RectF renderingRect = renderingRect();

            // 開始行
            LineInfo line;
            // startLine
            line = lineTable.getLineInfoGetterAtIndex(startLineIx);
            RectF selectingRect = lineTable.getRectOfTextPosition(start, textModel);

            selectingRect.top = line.origin.y;
            RectUtils.setHeight(selectingRect, line.size.height);
            
            // 開始行は、開始位置から末尾まで全てを選択状態とする
            if(drawOnlyCharBack){
            	// Char-only mode stops at the row's text width; otherwise the fill reaches the
            	// right padding edge.
            	selectingRect.right = line.size.width + line.origin.x;
            }
            else{
                selectingRect.right = renderingRect.right;
            }
            
            // 開始行線描画
            if(RectF.intersects(clipRect, selectingRect)){
            	canvas.drawRect(selectingRect, backPaint);
            	if(framePaint != null){
            		canvas.drawRect(selectingRect, framePaint);
            	}
            }

            // 中間行
            if((startLineIx + 1) < endLineIx){
            	selectingRect.left = renderingRect.left;
                selectingRect.right = renderingRect.right;

                // 選択範囲の縦座標を更新
                for(int lx = startLineIx + 1; lx < endLineIx; lx++){
                    line = lineTable.getLineInfoGetterAtIndex(lx);

                    if(drawOnlyCharBack){
	                    // Char-only mode takes each middle row's own origin and size, so short
	                    // rows are covered only as far as their text.
	                    RectUtils.setOriginSize(selectingRect, line.origin, line.size);
                    }
                    else{
                        selectingRect.top = line.origin.y;
                        RectUtils.setHeight(selectingRect, line.size.height);
                    }

                    if(RectF.intersects(clipRect, selectingRect)){
                    	canvas.drawRect(selectingRect, backPaint);
                    	if(framePaint != null){
                    		canvas.drawRect(selectingRect, framePaint);
                    	}
                    }
                }
            }
            // The last row always starts at the padded left edge and stops at the end position's
            // left edge.
            line = lineTable.getLineInfoGetterAtIndex(endLineIx);
            // 線描画
            selectingRect = lineTable.getRectOfTextPosition(end, textModel);
            selectingRect.right = selectingRect.left;
            selectingRect.left = renderingRect.left;
            selectingRect.top = line.origin.y;
            RectUtils.setHeight(selectingRect, line.size.height);

            if(RectF.intersects(clipRect, selectingRect)){
            	canvas.drawRect(selectingRect, backPaint);
            	if(framePaint != null){
            		canvas.drawRect(selectingRect, framePaint);
            	}
            }
        }
        
        canvas.restore();
    }

    // ///////////////////////////////////////////////////////////////////
    // search result
    private void drawSearchResults(Context context) {
        for (TextRange range : this.textModel.getSearchResults()){
            // Each search hit gets a translucent fill with an opaque frame of the same hue,
            // limited to the text of each row.
            drawRangeBack(context, range, Color.argb(51, 102, 102, 229), Color.argb(255, 102, 102, 229), true);
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // strokes
	private PointF drawStrokes(Context ctx, List<IHandwriteStrokes> strokesArray, List<StrokeAttributes> attributes, PointF pt, float lineTop, float lineHeight, RectF drawingBounds)
	{
		// Draws each stroke group at the pen position, advances the pen by the group's zoomed
		// right edge, and returns the same PointF it was given.
		Paint charBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        charBgPaint.setStyle(Paint.Style.FILL);
        
        for (int ni = 0; ni < strokesArray.size(); ni++){
            IHandwriteStrokes strokes = strokesArray.get(ni);
            StrokeAttributes strokesAttr = attributes.get(ni);
            
            // Zoom is chosen per group from its strokes and attributes, so groups on one line can
            // differ in scale.
            float zoomRatioPercent = textModel.getRenderingStrokesZoomRatioPercent(strokes, strokesAttr);
            
            // ストロークの全体矩形を求める
            RectF strokesBounds = strokes.getBounds();
            RectF zoomedStrokesBounds = textModel.getZoomedBounds(strokesBounds, zoomRatioPercent);
            // Visibility is tested on the zoomed bounds moved to the pen position; groups outside
            // the dirty area are skipped.
            RectF drawStrokesBounds = RectUtils.offset(zoomedStrokesBounds, pt.x, pt.y);
            // 可視部分に含まれなければ次へ行く
            if(RectF.intersects(drawStrokesBounds, drawingBounds)) {
	            drawMMJHandwriteStrokes(ctx, strokes, strokesAttr, strokesBounds, zoomRatioPercent, pt, drawingBounds);
	            drawStrokesLines(ctx, strokes, strokesAttr, pt, drawingBounds);
            }
            // The pen advances even for skipped groups, so later groups on the line keep their
            // positions.
            pt.x += zoomedStrokesBounds.right;
        }
        return pt;
	}

    /** 下線 / 取り消し線を描画
     *
     */
	private void drawStrokesLines(Context ctx, IHandwriteStrokes strokes, StrokeAttributes strokesAttr, PointF pt, RectF drawingBounds){
        // 下線と取消線を処理
        if(strokesAttr.isUnderline() || strokesAttr.isStrikeout()){
        	float lineWidth = CHARATTRLINE_WIDTH;
            RectF sBounds = textModel.getRenderingStrokesBounds(strokes, strokesAttr);
            
            // 線の色は、最初の線のスタイルから取得してみる
            int color;
            // The line color comes from the first stroke's style if the group has strokes, then
            // from the attribute color, and otherwise black.
            if(strokes.getCountOfStroke() > 0){
                IHandwriteStroke stroke = strokes.getStrokeAt(0);
                color = stroke.getStyle().getLineColor();
            }
            else if(strokesAttr.isUseColor()){
            	color = strokesAttr.getColor().getUIColor();
            }
            else{
            	color = Color.BLACK;
            }
            
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(lineWidth);
        	paint.setColor(color);
        	Path path = new Path();
            // 下線
            if(strokesAttr.isUnderline()) {
                float lineOffset = UNDERLINE_OFFSET;
                // Underline sits 1 unit below the baseline, plus half the line width so the line's
                // top edge touches that offset; for example, baseline 40 gives y = 41.5.
                float ypos = pt.y + lineOffset + lineWidth * 0.5f;

                path.moveTo(pt.x, ypos);
                // Both lines span from the pen x to the right edge of the group's rendering
                // bounds.
                path.lineTo(pt.x + sBounds.right, ypos);
            }
            // 取消線
            if(strokesAttr.isStrikeout()) {
                // カットオフラインの高さの半分の位置に引く
                float cutOffHeight = textModel.getCutOffHeight( strokes, strokesAttr );
                // Strikeout is drawn at half the cut-off height above the baseline, shifted down
                // by half the line width.
                float offset = pt.y - cutOffHeight/2;

                float ypos = offset + (lineWidth * 0.5f);
                path.moveTo(pt.x, ypos);
                path.lineTo(pt.x + sBounds.right, ypos);
            }
            // Underline and strikeout are combined in one path and drawn with a single call.
            ctx.getCanvas().drawPath(path, paint);
        }
	}
	
	private void drawMMJHandwriteStrokes(Context ctx, IHandwriteStrokes strokes, StrokeAttributes strokesAttr, RectF strokesBounds, float zoomRatioPercent, PointF pt, RectF drawingBounds){
		Canvas canvas = ctx.getCanvas();
		float dx = pt.x;
		float dy = pt.y;
		canvas.save();
        // Translating the canvas to the pen point lets stroke coordinates be used as they are. The
        // dirty area is moved by the opposite offset so it is expressed in those coordinates.
        canvas.translate(dx, dy);
        RectF drawingBounds2 = RectUtils.offset(drawingBounds, -dx, -dy);
        
		drawMMJHandwriteStrokes(ctx, strokes, strokesAttr, strokesBounds, zoomRatioPercent, drawingBounds2);
        
        canvas.restore();
	}
	
	private void drawMMJHandwriteStrokes(Context ctx, IHandwriteStrokes strokes, StrokeAttributes strokesAttr, RectF strokesBounds, float zoomRatioPercent, RectF drawingBounds){
        for(int i=0; i<strokes.getCountOfStroke(); i++) {
            IHandwriteStroke stroke = strokes.getStrokeAt(i);
            // 線グループの全体矩形から基準高さを求める
            float refHeight = strokes.getBaseLine() - strokes.getTopLine();
            drawMMJHandwriteStroke(ctx, stroke, strokesAttr, strokesBounds, refHeight, zoomRatioPercent, drawingBounds);
        }
	}
	
	private void drawMMJHandwriteStroke(Context ctx, IHandwriteStroke stroke, StrokeAttributes strokesAttr, RectF strokesBounds, float refHeight, float zoomRatioPercent, RectF drawingBounds){
		IStrokeDraw drawer;
		// Width is computed at 100% zoom because the canvas is scaled by the zoom ratio below, and
		// that scale also enlarges the width.
		drawer = drawerForAllWithPoints(stroke, stroke.getStyle(), getRenderingLineWidth(stroke, strokesAttr, refHeight, 100.0f), strokesBounds);
		
		if(drawer != null){
			// Save and restore confine the zoom scale to this one stroke.
			ctx.getCanvas().save();
			if(zoomRatioPercent != 100.0f){
				float ratio = zoomRatioPercent / 100.0f;
				ctx.getCanvas().scale(ratio, ratio);
			}
            // Fountain-pen strokes need the stroke itself to draw, so the drawer is cast to the
            // fountain type for that call; other pens draw from the drawer alone.
            if(stroke.getStyle().getPenType() == StrokePenType.FOUNTAIN){
                ((StrokeDrawFountain) drawer).draw(ctx, stroke);
            }
            else{
            	drawer.draw(ctx);
            }
			ctx.getCanvas().restore();
		}
	}
	
	/**
	 * Width is the style's ratio times refHeight divided by 12, times zoom over 100. For example,
	 * ratio 1.5, refHeight 24 and zoom 100 give 1.5 * 24 / 12 = 3.0.
	 */
	private float getRenderingLineWidth(IHandwriteStroke stroke, StrokeAttributes strokesAttr, float refHeight, float zoomRatioPercent){
        // 線の太さを求める
    	float lineWidth = stroke.getStyle().getLineWidthRatio();
    	
    	lineWidth = lineWidth * refHeight / MMJ_STROKE_BASEFONTSIZE;
    	float ratio = zoomRatioPercent / 100.0f;
    	return lineWidth * ratio;
	}
	
	/**
	 * Falls back to the stroke's own style when none is given, and returns null if neither exists,
	 * in which case the caller draws nothing.
	 */
	private IStrokeDraw drawerForAllWithPoints(IHandwriteStroke stroke, IStrokeStyle strokeStyle, float lineWidth, RectF strokesBounds) {
        IStrokeDraw drawer = null;
        if(strokeStyle == null) {
            strokeStyle = stroke.getStyle();
        }
        if(strokeStyle != null) {
            drawer = StrokeDrawCIStd.drawer(stroke.getPoints(), stroke.getSegmentAttr(), strokeStyle, null);
            drawer.setLineWidth(lineWidth);
            IStrokeInk ink = strokeStyle.getInk();
            // Gradient ink runs linearly from the top-left to the bottom-right of the group's
            // unzoomed bounds, which matches the scaled canvas. Both end colors take the alpha of
            // the style's line color.
            if (ink != null && StrokeInkType.GRADIATION == ink.getType())
            {
                PointF startPoint = new PointF(strokesBounds.left, strokesBounds.top);
                PointF endPoint = new PointF(strokesBounds.right, strokesBounds.bottom);
                int lineAlpha = Color.alpha(strokeStyle.getLineColor());
                int startColor = ColorUtils.colorWithAlpha(ink.getGradationStartColor(), lineAlpha);
                int endColor = ColorUtils.colorWithAlpha(ink.getGradationEndColor(), lineAlpha);
                StrokeGradationParams gradationParams = StrokeGradationParams.linearGradation(startPoint, endPoint, startColor, endColor);
                drawer.setGradationParams(gradationParams);
            }
        }
        return drawer;
    }
	
    // ///////////////////////////////////////////////////////////////////
    // static func
	public static SizeF getSizeOfStringWithFont(String targetStr, String fontName, float fontSize){
	    // Measures with a fresh paint at the given size, so the result uses the default typeface.
	    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    	// 文字サイズを抽出
    	textPaint.setTextSize(fontSize);
    	Paint.FontMetrics fm = textPaint.getFontMetrics();
    	float w = textPaint.measureText(targetStr);
    	// Width comes from measureText. Height is descent minus ascent, because ascent is
    	// negative; for example, ascent -12 and descent 3 give 15.
    	return new SizeF(w, -fm.ascent + fm.descent);
	}
}
