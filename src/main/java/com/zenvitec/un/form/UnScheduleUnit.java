/*
 * Draws a calendar-style form unit in one of three layouts, chosen by the model's "type" property:
 * a monthly grid of six week rows, a yearly sheet with one row per month and one column per day
 * slot, or a weekly list of seven day rows. updateFormSprite dispatches on type(), and each layout
 * reads its sizes, labels and styles from model properties through the accessor methods. It then
 * draws grid lines and weekday labels into the form sprite's Graphics, and adds date numbers when
 * year and month (or year and weeks) are non-zero. The monthly and weekly layouts also store each
 * day's cell rectangle under a "yyyy/mm/dd" key in the page controller's form position data.
 * Static helpers place day 1 of a month using Zeller's congruence and count the days per month,
 * and collectDescription summarises a model without needing an instance.
 */
package com.zenvitec.un.form;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Paint;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UnScheduleUnit extends UnFormBase {
	public static final String MODELTYPE = "$schedule";

	public class ModelDef extends NtUnitController.ModelDef {
		public final int VERSION_LATEST = 1;
	}

    static public enum CAL_TYPE {
        MONTHLY (0),                                        //! 月毎のカレンダー
        YEARLY(1),                                          //! 年毎のカレンダー
        WEEKLY(2),                                          //! 週毎のカレンダー
        ;

        /**
         * The int argument is discarded; code compares the constants directly in switch
         * statements, and their declaration order matches the numbers given.
         */
        CAL_TYPE(int value) {}
    };

	/**
	 * Returns null for WEEKLY and whenever year or month is 0. Otherwise it returns a new map with
	 * the calendar kind under "type", the year under "cy", the month under "cm" (monthly) or "csm"
	 * as the start month (yearly), the start weekday index under "csd" and a title under "ct".
	 */
	public static Map<String, Object> collectDescription(IModel unitModel) {
		int cy = unitModel.getPropertyAsInt("year", 0);
		int cm = unitModel.getPropertyAsInt("month", 0);
		int csd = unitModel.getPropertyAsInt("startDayOfTheWeek", 0);
		CAL_TYPE calType = calenderType(unitModel);
		
		Map<String, Object> info = null;
		switch (calType) {
		case MONTHLY:
			if ((cy != 0) && (cm != 0)) {
				info = new HashMap<String, Object>();
				info.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_CALENDER_MONTHLY);
				info.put("cy", cy);
				info.put("cm", cm);
				info.put("csd", csd);

				// GregorianCalendar months are zero-based, hence cm-1; both %1$t conversions read
				// the first argument, so the title is the full English month name followed by the
				// year in at least four digits.
				Calendar ct = new GregorianCalendar(cy, cm-1, 1);
				String calTitle = String.format(Locale.ENGLISH, "%1$tB %1$tY", ct, ct);
				info.put("ct", calTitle);
			}
			break;
		case YEARLY:
			if ((cy != 0) && (cm != 0)) {
				info = new HashMap<String, Object>();
				info.put("type", UnBGFormUnit.FORMDESC_VAL_TYPE.FORMDESC_VAL_TYPE_CALENDER_YEARLY);
				info.put("cy", cy);
				info.put("csm", cm);
				info.put("csd", csd);
				
				// The yearly title is the start year alone, even when the twelve months run into
				// the next year.
				String calTitle = String.format("%d", cy);
				info.put("ct", calTitle);
				
			}
			break;
		default:
			break;
		}
		return info;
	}

    
	/**
	 * "yearly" and "weekly" select those layouts, while null or any other string falls back to
	 * MONTHLY; type() applies the same mapping to this instance's model.
	 */
	public static CAL_TYPE calenderType(IModel unitModel) {
		String cTypeStr = unitModel.getPropertyAsString("type");
		CAL_TYPE cType;
		if (cTypeStr == null) {
			cType = CAL_TYPE.MONTHLY;
		} else if ("yearly".equals(cTypeStr)) {
            cType = CAL_TYPE.YEARLY;
        } else if ("weekly".equals(cTypeStr)) {
            cType = CAL_TYPE.WEEKLY;
		}else {
			cType = CAL_TYPE.MONTHLY;	//! default
		}
		return cType;
	}
	

	public UnScheduleUnit(ControllerContext context, IModel model, String xid) {
		super(context, model, xid);
	}

	/**
	 * m_gl_style draws the grid, m_ml_style the per-day separator bars of the monthly view, and
	 * m_bl_style the outer border; every layout applies m_gl_style, so init must have run before
	 * updateFormSprite.
	 */
	UnFormLineStyle m_bl_style;              
	UnFormLineStyle m_gl_style;              
	UnFormLineStyle m_ml_style;              
    
	@Override
	protected void init(ControllerContext context) {
		super.init(context);

		// All three styles are built from this one defaults map, which holds the SOLID line style.
		Map<String, Object> defs = new HashMap<String, Object>();
		defs.put("style", UnFormLineStyle.LineStyle.SOLID);
		m_bl_style = new UnFormLineStyle(_model, "bl-", defs);
		m_gl_style = new UnFormLineStyle(_model, "gl-", defs);
		m_ml_style = new UnFormLineStyle(_model, "ml-", defs);
	}

	@Override
	protected void initAfter(ControllerContext context, int zIndex) {
		super.initAfter(context, zIndex);
	}
	
	
	
    //label info
    public List month_label() {
    	// These list accessors return the raw model lists, which the draw methods hand to
    	// UnFormTextStyle and index by weekday label (lb-), zero-based month (month-label-) or
    	// date slot (dl-).
    	return _model.getPropertyAsList("month-label-label");
    }
    public List month_fontName() {
    	return _model.getPropertyAsList("month-label-fontName");
    }
    public List month_fontSize() {
    	return _model.getPropertyAsList("month-label-fontSize");
    }
    public List month_textColor() {
    	return _model.getPropertyAsList("month-label-textColor");
    }
    public List month_textAlpha() {
    	return _model.getPropertyAsList("month-label-textAlpha");
    }
    public List lb_label() {
    	return _model.getPropertyAsList("lb-label");
    }
    public List lb_fontName() {
    	return _model.getPropertyAsList("lb-fontName");
    }
    public List lb_fontSize() {
    	return _model.getPropertyAsList("lb-fontSize");
    }
    public List lb_textColor() {
    	return _model.getPropertyAsList("lb-textColor");
    }
    public List lb_textAlpha() {
    	return _model.getPropertyAsList("lb-textAlpha");
    }
    public List lb_fillColor() {
    	// The fill colour and fill alpha lists are read only by the yearly layout, at indices 0 to
    	// 6.
    	return _model.getPropertyAsList("lb-fillColor");
    }
    public List lb_fillAlpha() {
    	return _model.getPropertyAsList("lb-fillAlpha");
    }
    public List dl_fontSize() {
    	return _model.getPropertyAsList("dl-fontSize");
    }
    public List dl_textColor() {
    	return _model.getPropertyAsList("dl-textColor");
    }
    public List dl_textAlpha() {
    	return _model.getPropertyAsList("dl-textAlpha");
    }

	public float month_width() {
		// Width in points of the month-name column of the yearly layout; when unset it is 10 mm
		// converted by DfUtility.pointFromMm.
		return (float)_model.getPropertyAsDouble("month-label-width", DfUtility.pointFromMm(10.0f));
	}

	public MMJHAlign month_halign() {
		// The integer property, 2 when absent, is converted through MMJHAlign.valueOf; the other
		// alignment accessors use the same default.
		int val = _model.getPropertyAsInt("month-label-halign", 2);
		return MMJHAlign.valueOf(val);
	}

	public MMJVAlign month_valign() {
		int val = _model.getPropertyAsInt("month-label-valign", 2);
		return MMJVAlign.valueOf(val);
	}

	public float lb_height() {
		// Height of the weekday label band at the top of the monthly and yearly layouts; the
		// weekly layout does not read it.
		return (float)_model.getPropertyAsDouble("lb-height", DfUtility.pointFromMm(10.0f));
	}

	public MMJHAlign lb_halign() {
		int val = _model.getPropertyAsInt("lb-halign", 2);
		return MMJHAlign.valueOf(val);
	}

	public MMJVAlign lb_valign() {
		int val = _model.getPropertyAsInt("lb-valign", 2);
		return MMJVAlign.valueOf(val);
	}
    
    public CAL_TYPE type(){
    	String cTypeStr = _model.getPropertyAsString("type");
    	CAL_TYPE cType;
    	if (cTypeStr == null) {
    		cType = CAL_TYPE.MONTHLY;
    	} else if ("yearly".equals(cTypeStr)) {
            cType = CAL_TYPE.YEARLY;
        } else if ("weekly".equals(cTypeStr)) {
            cType = CAL_TYPE.WEEKLY;
    	}else {
    		cType = CAL_TYPE.MONTHLY;	//! default
    	}
    	return cType;
    }
    
    public int year(){
    	// A year or month of 0 turns off date labels in the monthly and yearly layouts.
    	return _model.getPropertyAsInt("year",0);
    }
    public int month(){
    	return _model.getPropertyAsInt("month",0);
    }
    public int startDayOfTheWeek(){
    	// Added to a column index modulo 7 to pick that column's weekday label, and passed to
    	// topLeftDate, whose stated result range assumes a value from 0 to 6.
    	return _model.getPropertyAsInt("startDayOfTheWeek",0);
    }
    
    //for weekly-calendar
    public int weeks(){
    	// Week number within year() for the weekly layout; 0 turns off its date labels, and week 1
    	// begins at the slot that topLeftDate gives for month 1.
    	return _model.getPropertyAsInt("weeks",0);
    }

    
    //static utils for calendar.
    static private int topLeftDate(int y,int m,int startDayOfTheWeek){
    	//! ツェラーの公式を用いる
    	int first_week = calcFirstDayOfTheWeek(y,m);
    	// Returns the day number of the top-left cell, so day 1 sits in column 1 - result, and a
    	// result of 0 or less means leading empty slots. The raw value s - h - 4 is shifted by
    	// whole weeks into -5..1 when s is in 0..6. For example, s = 0 and h = 2 give -6, which is
    	// corrected to 1, while s = 0 and h = 1 give -5, which is kept.
    	int top_left;
    	top_left = startDayOfTheWeek - first_week -4;
    	if(top_left <=-6) top_left = top_left+ 7;       //もし値が-6以下になった場合は+1週しなければいけないので補正する
    	else if(2 <= top_left) top_left = top_left - 7;       //もし値が2以上になった場合は-1週しなければいけないので補正する
    	return top_left;
    }

    /**
     * 月の最初の日に当たる曜日を取得します
     */
    static private int calcFirstDayOfTheWeek(int year, int month){	//ツェラーの公式を使う
    	// Zeller's congruence for the first of the month: c is the century and y the year within
    	// it, and 26*(m+1)/10 equals the usual 13(m+1)/5 term under integer division. The result h
    	// is 0 to 6, with 0 for Saturday, 1 for Sunday and so on.
    	int c,y,m,d,h;

    	if(month == 1 || month == 2){
    		month = month + 12;                                     //ツェラーの公式では1月を13、2月を14とするため
    		year--;                                                 //その為西暦も1つ戻す
    	}
    	c = year/100;
    	y = year - (100* c);
    	m = month;
    	d = 1;
    	h = (d + (26*(m+1)/10) + y + (y/4) + (c/4) + (5*c)) % 7;

    	return h;
    }


    public  static int calcDaysOfMonth(int year, int month) {
        // Month numbers outside 1..12 fall to the default case and count as 30 days.
        switch (month) {
        case 1: case 3: case 5: case 7:
        case 8: case 10:case 12:
            return 31;
        case 4: case 6: case 9: case 11:
            return 30;
        case 2:
            return isLeapYear(year) ? 29 : 28;
        default:
            return 30;
        }
    }

    public static boolean isLeapYear(int year) {
    	// Gregorian rule: divisible by 4 but not by 100, or divisible by 400.
    	return ((((year%4==0) && (year%100!=0)) ||	(year%400==0)) ? true:false);
    }
    

    public float ml_voffset() {
        // Height of the band at the top of each day cell that holds the date number and ends at
        // the separator bar; 10 mm in points when unset.
        float def = DfUtility.pointFromMm(10.0f);
        return (float)(_model.getPropertyAsDouble("ml-voffset", def));
    }

    public float ml_width() {
        // Width of the separator bar and of the box the date number is centred in; in the weekly
        // layout it is also the width of the left column.
        float def = DfUtility.pointFromMm(10.0f);
        return (float)(_model.getPropertyAsDouble("ml-width", def));
    }
    
    @Override
    protected void updateFormSprite(ControllerContext.MediaType mediatype) {
		// type() is read on every call, so changing the model's "type" switches the layout on the
		// next update.
		switch (type()) {
		case MONTHLY:
			updateFormSprite_Monthly(mediatype);
			break;
		case YEARLY:
			updateFormSprite_Yearly(mediatype);
			break;
		case WEEKLY:
			updateFormSprite_Weekly(mediatype);
			break;
		}
    }
    
	protected void updateFormSprite_Monthly(ControllerContext.MediaType mediatype) {
		//for monthly
		float width = getContentWidth();
		float height = getContentHeight();
		UnFormTextStyle labels = new UnFormTextStyle(lb_label(), lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		// The label count sets the number of columns, while the date arithmetic steps rows by 7
		// cells, so the two agree only with seven labels.
		int numberOfLabel = labels.getCount();
		int year = year();
		int month = month();
		int startDayOfTheWeek = startDayOfTheWeek();
		boolean isDrawDateLabel = (year != 0 && month != 0) ? true : false;//! for draw date label.
		int topLeftDate = 0;
		int maxDate = 0;
		int maxDatePos = 0;
		if (isDrawDateLabel) {
			topLeftDate = topLeftDate(year, month, startDayOfTheWeek);
			maxDate = calcDaysOfMonth(year, month);
			// maxDatePos is the zero-based cell index of the last day, counted row by row from the
			// top-left cell. For example, 31 days with topLeftDate -2 give 33, so maxDayWeek 4 and
			// maxDayCol 5 put the last day in row 4, column 5.
			maxDatePos = maxDate - topLeftDate;
		}
		int maxDayWeek = maxDatePos / 7;
		int maxDayCol = maxDatePos % 7;

		Graphics g = m_formSprite.getGraphics();
		
		//! draw horizontal grid liens
		m_gl_style.applyToGraphics(g);
		float labelHeight = lb_height();
		// Six rows always suffice: topLeftDate is at least -5, so the last day's index is at most
		// 36, which falls in row 5.
		float cellHeight = (height - labelHeight) / 6;
		float cellWidth = width / numberOfLabel;
		//
		float y = labelHeight;
		if (!isDrawDateLabel) {
			// Without dates, all six row tops are drawn at full width.
			for (int i = 0; i < 6; ++i) {
				g.moveTo(0, y);
				g.lineTo(width, y);
				y += cellHeight;
			}
		}else {
			// Row tops down to the last day's row span the full width; lower lines stop at the
			// right edge of the last day's cell, so no empty cells after the month ends are
			// outlined.
			for (int i = 0; i < 6; ++i) {
				g.moveTo(0, y);
				if (i <= maxDayWeek) {
					g.lineTo(width, y);
				} else {
					g.lineTo((maxDayCol+1)*cellWidth, y);
				}
				y += cellHeight;
			}
		}
		//! draw vertical grid lines
		float x = cellWidth;
		// Without dates the layout is five full rows plus two cells in the sixth: the first two
		// inner vertical lines run the full height and the rest stop at hfree, matching the
		// separator loop below.
		float hfree = labelHeight + 5 * cellHeight;
		if (!isDrawDateLabel) {
			for (int i = 0; i < (numberOfLabel-1); ++i) {
				g.moveTo(x, 0);
				g.lineTo(x, (i<2) ? height : hfree);
				x += cellWidth;
			}
		}else {
			// The inner line right of column i reaches the bottom of the last day's row only when
			// that row's cell in column i holds a day (i <= maxDayCol); otherwise it stops at that
			// row's top.
			float hfreeShort = labelHeight + maxDayWeek * cellHeight;
			float hfreeLong = hfreeShort + cellHeight;
			for (int i = 0; i < (numberOfLabel-1); ++i) {
				g.moveTo(x, 0);
				g.lineTo(x, (i<=maxDayCol) ? hfreeLong : hfreeShort);
				x += cellWidth;
			}
		}
		g.closePath();

		
        //! 日付の仕切り線を描画する
        m_ml_style.applyToGraphics(g);
        float ml_voffset = ml_voffset();
        float ml_width = ml_width();
        
        y = labelHeight;
        // Draws one separator bar per cell, ml_voffset below the cell top; the loop stops at the
        // first cell past the last day, or after two cells of the sixth row when no dates are
        // drawn.
        for (int i = 0; i < 6; ++i) {
        	x = 0;
        	for (int j = 0; j < numberOfLabel; ++j) {
        		if (isDrawDateLabel) {
        			if (maxDatePos < (i*7+j)) break;
        		} else if (i == 5 && j > 1) {
        			break;
        		}
        		//! 仕切り線を描画する
        		g.moveTo(x, y+ml_voffset);
        		g.lineTo(x+ml_width, y+ml_voffset);
        		//
        		x += cellWidth;
        	}
        	y += cellHeight;
        }
        
        g.closePath();
        
        //! 外枠を矩形で囲む
        m_bl_style.applyToGraphics(g);
        g.drawRect(0, 0, width, height);

        //! テキスト（曜日）を描画する
        x = 0;
        MMJHAlign ha = lb_halign();
        MMJVAlign va = lb_valign();
        for (int i = 0; i < numberOfLabel; ++i) {
            // Column i shows label (i + startDayOfTheWeek) % 7; for example, a start of 2 makes
            // column 0 show label 2 and column 5 show label 0.
            int dayOfWeek = (i + startDayOfTheWeek) % 7;
            float textWidth = labels.textWidth(g, dayOfWeek);
            float textHeight = labels.textHeight(g, dayOfWeek);
            float labelX = boxOffsetX(ha, cellWidth, textWidth);
            float labelY = boxOffsetY(va, labelHeight, textHeight);
            labels.applyToGraphics(g, dayOfWeek);
            labels.drawString(g, dayOfWeek, x + labelX, labelY);
            x += cellWidth;
        }
        
       //! make draw-pos table
        if (isDrawDateLabel) {
        	HashMap<String, RectEx> dayPosMap = new HashMap<String, RectEx>();
        	//! テキスト（日付）を描画する
        	y = labelHeight;
        	// These offsets turn positions inside the content area into form coordinates by adding
        	// the sprite position, margin and padding.
        	float offsetY = _sprite.getY()+getMarginTop()+getPaddingTop();
        	float offsetX = _sprite.getX()+getMarginLeft()+getPaddingLeft();
        	for (int i = 0; i < 6; ++i) {
        		x = 0;
        		List<Object> dateStr = new ArrayList<Object>();
        		for (int j = 0; j < numberOfLabel; ++j) {
        			// The list is built rotated so that entry dayOfWeek = (j + startDayOfTheWeek) % 7,
        			// read back below, holds i*7 + topLeftDate + j, the same value as dayIndex for
        			// that cell.
        			int date = i*7+topLeftDate+j-startDayOfTheWeek;
        			if (j < startDayOfTheWeek) date = date + 7;
        			dateStr.add(Integer.toString(date));
        		}
        		UnFormTextStyle dateLabels = new UnFormTextStyle(dateStr, null, dl_fontSize(), dl_textColor(), dl_textAlpha());
        		
        		for (int j = 0; j < numberOfLabel; ++j) {
        			int dayIndex = i*7+j+topLeftDate;
        			// Only cells holding days 1 to maxDate are drawn and recorded; leading and
        			// trailing slots stay empty.
        			if (0 < dayIndex && maxDate >= dayIndex) {
        				int dayOfWeek = (j + startDayOfTheWeek) % 7;
        				float dateWidth = dateLabels.textWidth(g, dayOfWeek);
        				float dateHeight = dateLabels.textHeight(g, dayOfWeek);

        				dateLabels.applyToGraphics(g, dayOfWeek);
        				// The date is centred horizontally over the ml_width bar and vertically
        				// within the ml_voffset band above it.
        				float xx = x + (ml_width-dateWidth)/2;
        				float yy = y + (ml_voffset - dateHeight)/2;
        				dateLabels.drawString(g, dayOfWeek, xx, yy);
        				
        				// pos in form(unit)
        				RectEx rect = new RectEx(x+offsetX, y+ml_voffset+offsetY , cellWidth, cellHeight - ml_voffset);
        				String dateKey = String.format("%04d/%02d/", year(), month());
        				String dayKey = dateLabels.labelText(dayOfWeek);
        				// Single-digit day numbers get a leading zero so keys read yyyy/mm/dd,
        				// e.g. day 7 of month 3 gives a key ending "/03/07".
        				if (dayKey.length()==1) dayKey=  "0" + dayKey;
        				dateKey = dateKey + dayKey;
        				dayPosMap.put(dateKey, rect);
        			}
        			//
        			x += cellWidth;
        		}
        		y += cellHeight;
        	}

            //! set day position data
			UnFormPositionData posData = ((NtPageController)pageController()).formPosData();
			posData.setScheduleInfo(dayPosMap);
        }
	}
	
	
	
	protected void updateFormSprite_Yearly(ControllerContext.MediaType mediatype){
		// Without dates 37 columns are used. Columns 6 to 27 form a common block: every
		// topLeftDate lies in -5..1 and every month has at least 28 days, so those columns hold a
		// day in every month row.
		int COLNUM = 37;
		int ROWNUM = 12;
		int COMMON_MINCOL = 6;
		int COMMON_MAXCOL = 27;	
		
		float width = getContentWidth();
		float height = getContentHeight();
		UnFormTextStyle labels = new UnFormTextStyle(lb_label(), lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		int numberOfLabel = labels.getCount();
		int startYear = year();
		int startMonth = month();
		int startDayOfTheWeek = startDayOfTheWeek();
		boolean isDrawDateLabel = (startYear != 0 && startMonth != 0) ? true : false;//! for draw date label.
		Graphics g = m_formSprite.getGraphics();
		
		int[] topLeftDayCache = new int[ROWNUM];
		int[] maxDaysCache = new int[ROWNUM];
		if (isDrawDateLabel) {
			int maxColNum = 0;
			for (int i = 0; i < ROWNUM; i++) {
				// Row i shows month startMonth + i and wraps past 12 into the next year; e.g.
				// start month 11 gives rows for months 11 and 12, then months 1 to 10 of startYear
				// + 1.
				int month = startMonth + i;
				int year = startYear;
				if (12 < month) {
					month -= 12;
					year++;
				}
				int topLeft = topLeftDate(year, month, startDayOfTheWeek);
				int maxDays = calcDaysOfMonth(year, month);
				topLeftDayCache[i] = topLeft;
				maxDaysCache[i] = maxDays;
				// Counts the columns needed from the top-left cell to the last day: 31 days with
				// topLeft -5 need 37, the most any month can need.
				int colnum = (maxDays-topLeft +1);
				if (maxColNum < colnum) {
					maxColNum = colnum;
				}
			}
			COLNUM = maxColNum;
		}

		float labelHeight = lb_height();
		float monthLabelWidth = month_width();
		float x = monthLabelWidth;
		MMJHAlign lb_halign = lb_halign();
		MMJVAlign lb_valign = lb_valign();
		
		Paint[] fillPaintCache = new Paint[7];
		float[] fillAlphaCache = new float[7];
		List<Object> fColor = lb_fillColor();
		List<Object> fAlpha = lb_fillAlpha();
		// The alpha is taken from the fill-alpha list when the entry is a Double or Integer, and
		// anything else counts as 0. A solid paint is built from the fill-colour list only for a
		// non-zero alpha. With no alpha list every entry stays 0 and no column is filled.
		for (int i = 0; i < 7; i++) {
			float alphaVal = 0;
			if (fAlpha != null) {
				Object num = fAlpha.get(i);
				if (num != null && num instanceof Double) {
					alphaVal = ((Double) num).floatValue();
				} else if (num != null && num instanceof Integer) {
					alphaVal = ((Integer) num).intValue();
				}
				fillAlphaCache[i] = alphaVal;
				if (alphaVal != 0) {
					int colorVal = WebColor.colorWithString((String) fColor.get(i));
					fillPaintCache[i] = new PaintSolid(colorVal);
				}
			}
		}
		
		float cellHeight = (height - labelHeight) / (ROWNUM);
        float cellWidth = (width - monthLabelWidth) / (COLNUM);

		// Column i uses weekday label (i + startDayOfTheWeek) % 7, the same rotation as the
		// monthly header.
		for (int i = 0; i < (COLNUM); ++i) {	//! 曜日+日付の列数分(縦線の数)
			int dayOfWeek = (i + startDayOfTheWeek) % 7;
			//! テキスト（曜日）を描画する
			float textWidth = labels.textWidth(g, dayOfWeek);
			float textHeight = labels.textHeight(g, dayOfWeek);
			float labelX = boxOffsetX(lb_halign, cellWidth, textWidth);
			float labelY = boxOffsetY(lb_valign, labelHeight, textHeight);
			labels.applyToGraphics(g, dayOfWeek);
			labels.drawString(g, dayOfWeek, labelX + x, labelY);

			//! 曜日ごとの背景塗りを行う
			float fillAlpha = fillAlphaCache[dayOfWeek];
			if (fillAlpha != 0) {
				g.setFillPaint(fillPaintCache[dayOfWeek]);
				g.setFillAlpha(fillAlpha);
				// Fill rectangles are drawn with zero line width.
				g.setLineWidth(0.0f);
				// Outside the common block, only the label cell and the month rows whose day
				// topLeft + i falls in 1..maxDays are filled, leaving blanks before day 1 and
				// after the month's end. Common columns, and all columns when no dates are drawn,
				// are filled at full height.
				if (isDrawDateLabel && (COMMON_MINCOL > i || i > COMMON_MAXCOL)) {
					g.drawRect(x, 0, cellWidth, labelHeight);
	        		for (int j = 0; j < ROWNUM; j++) {
	        			int d = topLeftDayCache[j] + i;
	        			if (1 <= d && d <= maxDaysCache[j]) {
	        				g.drawRect(x, (j * cellHeight + labelHeight), cellWidth, cellHeight);
	        			}
	        		}
				}else {
					g.drawRect(x, 0, cellWidth, height);
				}
			}
			x += cellWidth;
		}
        //! 日付の仕切り線を描画する
        m_gl_style.applyToGraphics(g);
        float y = labelHeight;
        //! 横線を描画する
        for (int i = 0; i < ROWNUM; ++i) {  //! 月数(12)分の横線
			g.moveTo(0, y);
			g.lineTo(width, y);
			y += cellHeight;
		}
        //! 縦線を描画する
        x = monthLabelWidth;
        if (!isDrawDateLabel) {
        	for (int i = 0; i < (COLNUM); ++i) {	//! 曜日+日付の列数分(縦線の数)
        		g.moveTo(x, 0);
        		g.lineTo(x, height);
        		x += cellWidth;
        	}
        }else {
        	for (int i = 0; i < (COLNUM); ++i) {	//! 曜日+日付の列数分(縦線の数)
        		g.moveTo(x, 0);
        		// With dates, full-height lines run along the left edge of column 0 and of columns
        		// 6 to 28, which bound the common block; the other boundaries are drawn through
        		// the label band only and are completed per row below.
        		if ((i == 0) || (COMMON_MINCOL <= i && i <= 28)) {
        			g.lineTo(x, height);
        		} else {
        			g.lineTo(x, labelHeight);
        		}
        		x += cellWidth;
        	}
        	//日間の縦線を引く(共通領域をのぞく)
        	y = labelHeight;
    		for (int j = 0; j < ROWNUM; j++) {
    			int topLeftDate = topLeftDayCache[j];
    			int maxDayCol = maxDaysCache[j];
        		// For each month row, the right edge of column i is drawn when d = topLeft + i is
        		// in 0..maxDays, so d = 0 gives the line left of day 1. Columns 5 to 27 are
        		// skipped because their right edges are the full-height lines drawn above.
        		for (int i = 0; i <= (COLNUM); i++) {
        			if (5 <= i && i <= COMMON_MAXCOL) continue;	 //共通領域は引かない
        			//
        			int d = topLeftDate + i;
        			if (0 <= d && d <= maxDayCol) {
        				x = (i+1)*cellWidth + monthLabelWidth;
        				g.moveTo(x, y);
        				g.lineTo(x, y + cellHeight);
        			}
        		}
        		y += cellHeight;
    		}
        }
       g.closePath();
       m_bl_style.applyToGraphics(g);
       //! 外枠を矩形で囲む
       g.setFillAlpha(0);	//! 塗りはすべて終わっているので塗りは行わない。
       g.drawRect(0, 0, width, height);

       //! draw month text 
       if (isDrawDateLabel) {
    	   UnFormTextStyle mlabels = new UnFormTextStyle(month_label(), month_fontName(), month_fontSize(), month_textColor(), month_textAlpha());
    	   MMJHAlign ml_halign = month_halign();
    	   MMJVAlign ml_valign = month_valign();
    	   y = labelHeight;
    	   for (int j = 0; j < ROWNUM; j++) {
    		   // Zero-based index into the month-label lists, wrapping with the rows; e.g. start
    		   // month 11 and row 2 give (11 + 2 - 1) % 12 = 0.
    		   int mi = (startMonth + j - 1) % 12;
    		   float ml_textWidth = mlabels.textWidth(g, mi);
    		   float ml_textHeight = mlabels.textHeight(g, mi);
    		   mlabels.applyToGraphics(g, mi);
    		   // The month name is aligned within the month column and the current row's height.
    		   float ml_labelX = boxOffsetX(ml_halign, monthLabelWidth, ml_textWidth);
    		   float ml_labelY = y + boxOffsetY(ml_valign, cellHeight, ml_textHeight);
    		   mlabels.drawString(g, mi, ml_labelX, ml_labelY);
    		   
    		   
        	   //! draw date and day labels. 
    		   //! テキスト（日付）を描画する
    		   x = monthLabelWidth;
    		   int topLeftDate = topLeftDayCache[j];
    		   int maxDate = maxDaysCache[j];
        	   // Six weeks of slots walk across the row without resetting x, so slot (i, k) lands
        	   // in column i*7 + k and day d sits in column d - topLeftDate.
        	   for (int i = 0; i < 6; ++i) {
        		   List<Object> dateStr = new ArrayList<Object>();
        		   for (int k = 0; k < numberOfLabel; ++k) {
        			   // This builds the same rotated list as the monthly layout, so index (k +
        			   // startDayOfTheWeek) % 7 holds that slot's dayIndex.
        			   int date = i*7+topLeftDate+k-startDayOfTheWeek;
        			   if (k < startDayOfTheWeek) date = date + 7;
        			   dateStr.add(Integer.toString(date));
        		   }
        		   UnFormTextStyle dateLabels = new UnFormTextStyle(dateStr, null, dl_fontSize(), dl_textColor(), dl_textAlpha());

        		   for (int k = 0; k < numberOfLabel; ++k) {
        			   int dayIndex = i*7+k+topLeftDate;
        			   if (0 < dayIndex && maxDate >= dayIndex) {
        				   int dayOfWeek = (k + startDayOfTheWeek) % 7;

        				   float dl_textWidth = dateLabels.textWidth(g, dayOfWeek);
        				   dateLabels.applyToGraphics(g, dayOfWeek);
        				   float dl_labelX = x + (cellWidth-dl_textWidth)/2;
        				   // Dates sit at the top of the month row, centred in their column.
        				   float dl_labelY = y;
        				   dateLabels.drawString(g, dayOfWeek, dl_labelX, dl_labelY);
        			   }
        			   x += cellWidth;
        		   }
        	   }
        	   y += cellHeight;
    	   }
       }
	}


	
	protected void updateFormSprite_Weekly(ControllerContext.MediaType mediatype) {
		//for weekly
		float width = getContentWidth();
		float height = getContentHeight();
		UnFormTextStyle labels = new UnFormTextStyle(lb_label(), lb_fontName(), lb_fontSize(), lb_textColor(), lb_textAlpha());
		int numberOfLabel = labels.getCount();
		int year = year();
		int month = 0;
		int weeks = weeks();
		int startDayOfTheWeek = startDayOfTheWeek();
		boolean isDrawDateLabel = (year != 0 && weeks != 0) ? true : false;//! for draw date label.
		int firstDayInTargetWeek = 0;
		if (isDrawDateLabel) {
			// firstDayInTargetWeek starts as the month-1 day number in the first slot of the
			// chosen week, and whole months are then subtracted until it fits. For example,
			// topLeft -2 and weeks 10 give 61, then 30 after month 1, then 2 after a 28-day month
			// 2, so the week starts on day 2 of month 3. A value of 0 or less stays in month 1.
			int topLeftDate = topLeftDate(year, 1, startDayOfTheWeek);
			firstDayInTargetWeek = topLeftDate + (weeks - 1) * 7;
			for (month = 1; month <= 12; month++) {
				int days = calcDaysOfMonth(year, month);
				if (firstDayInTargetWeek <= days) {
					break;
				}
				firstDayInTargetWeek -= days;
			}
		}
		// Seven rows, one per day, split the full height; the loop draws eight lines so both the
		// top and bottom edges are included.
		final int ROWCOUNT = 7;
		Graphics g = m_formSprite.getGraphics();
		m_gl_style.applyToGraphics(g);
		float cellHeight = height / ROWCOUNT;
		float y = 0;
		for (int i = 0; i <= ROWCOUNT; ++i) {
			g.moveTo(0, y);
			g.lineTo(width, y);
			y += cellHeight;
		}

		float ml_voffset = ml_voffset();
		float ml_width = ml_width();
		float labelTop = ml_voffset;
		MMJHAlign ha = lb_halign();
		MMJVAlign va = lb_valign();
		// Each row's weekday label sits in the left column, ml_width wide, aligned within the part
		// of the row below the ml_voffset band.
		for (int i = 0; i < numberOfLabel; ++i) {
			int dayOfWeek = (i + startDayOfTheWeek) % 7;
			float textWidth = labels.textWidth(g, dayOfWeek);
			float textHeight = labels.textHeight(g, dayOfWeek);
			float labelX = boxOffsetX(ha, ml_width, textWidth);
			float labelY = boxOffsetY(va, cellHeight - ml_voffset, textHeight);
			labels.applyToGraphics(g, dayOfWeek);
			labels.drawString(g, dayOfWeek, labelX, labelTop + labelY);
			labelTop += cellHeight;
		}

		if (isDrawDateLabel) {
			HashMap<String, RectEx> dayPosMap = new HashMap<String, RectEx>();
			float offsetX = _sprite.getX()+getMarginLeft()+getPaddingLeft();
			float offsetY = _sprite.getY()+getMarginTop()+getPaddingTop();
			//! テキスト（日付）を描画する
			float x = 0;
			labelTop = 0;
			int maxDay = calcDaysOfMonth(year, month);
			ArrayList<Object> dateStr = new ArrayList<Object>(numberOfLabel);
			ArrayList<String> dateStrForKey = new ArrayList<String>(numberOfLabel);
			for (int k = 0; k < numberOfLabel; ++k) {
				// Slot k gets firstDayInTargetWeek + k - startDayOfTheWeek, plus 7 for k below the
				// start; reading index (k + startDayOfTheWeek) % 7 later therefore yields
				// firstDayInTargetWeek + k for row k.
				int date = firstDayInTargetWeek + k - startDayOfTheWeek;
				if (k < startDayOfTheWeek) date = date + 7;
				String dateFormat;
				String dateStrFormat;
				// Dates before day 1 roll into the previous month, or December of the prior year
				// when month is 1; e.g. -1 with a 30-day previous month becomes 29.
				if (date <= 0) {
					int _month = (month == 1) ? 12 : month - 1;
					int _year = (month == 1) ? year - 1 : year;
					date = date + calcDaysOfMonth(_year, _month);
					dateFormat = String.format("%d/%d", _month, date);
					dateStrFormat = String.format("%04d/%02d/%02d", _year, _month, date);
				}else if (maxDay < date) {
					date = date - maxDay;
					int _month = (month == 12) ? 1 : month + 1;
					int _year = (month == 12) ? year + 1 : year;
					dateFormat = String.format("%d/%d", _month, date);
					dateStrFormat = String.format("%04d/%02d/%02d", _year, _month, date);
				}else {
					// The displayed text is an unpadded "m/d", while the key uses the zero-padded
					// yyyy/mm/dd form.
					dateFormat = String.format("%d/%d", month, date);
					dateStrFormat = String.format("%04d/%02d/%02d", year, month, date);
				}
				//
				dateStr.add(dateFormat);
				dateStrForKey.add(dateStrFormat);
			}
			UnFormTextStyle dateLabels = new UnFormTextStyle(dateStr, null, dl_fontSize(), dl_textColor(), dl_textAlpha());

			for (int k = 0; k < numberOfLabel; ++k) {
				int dayOfWeek = (k + startDayOfTheWeek) % 7;

				float textWidth = dateLabels.textWidth(g, dayOfWeek);
				float textHeight = dateLabels.textHeight(g, dayOfWeek);
				dateLabels.applyToGraphics(g, dayOfWeek);
				// The date is centred in the top band of the left column of its row.
				dateLabels.drawString(g, dayOfWeek, x + (ml_width-textWidth)/2, labelTop +  (ml_voffset - textHeight)/2);
				
				// pos in form(unit)
				RectEx rect = new RectEx(ml_width+offsetX, offsetY+k*cellHeight, width-ml_width, cellHeight);
				dayPosMap.put(dateStrForKey.get(dayOfWeek),  rect);
				labelTop += cellHeight;
			}
            //! set day position data
			UnFormPositionData posData = ((NtPageController)pageController()).formPosData();
			posData.setScheduleInfo(dayPosMap);
		}
	}
	
}
