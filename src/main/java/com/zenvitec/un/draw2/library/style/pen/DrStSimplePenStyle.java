package com.zenvitec.un.draw2.library.style.pen;

import android.graphics.Color;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.EnumUtil;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple pen style.
 *
 */
public class DrStSimplePenStyle extends DrStPenStyle {
    //
    // Constant
    //
	//! Line cap round
	protected static final int LINE_CAP_ROUND = 0;
	//! Line cap square
	protected static final int LINE_CAP_SQUARE = 1;
	//! Line cap butt
	protected static final int LINE_CAP_BUTT = 2;
	//! Line join round
	protected static final int LINE_JOIN_ROUND = 0;
	//! Line join miter
	protected static final int LINE_JOIN_MITER = 1;
	//! Line join bevel
	protected static final int LINE_JOIN_BEVEL = 2;

    //
    // Keys for model properties.
    //
	//! Key of line cap for JSON. (int)
	protected static final String MODEL_PROPERTY_LINE_CAP = "c";
    //! Key of line join for JSON. (int)
	protected static final String MODEL_PROPERTY_LINE_JOIN = "j";
    //! Key of miter limit for JSON. (float)
	protected static final String MODEL_PROPERTY_MITER_LIMIT = "m";
    //! Key of dash pattern for JSON. (float array)
	protected static final String MODEL_PROPERTY_LINE_DASH = "d";
    //! Key of fill type for JSON. (int)
	protected static final String MODEL_PROPERTY_FILL_TYPE = "ft";
    //! Key of fill colors for JSON. (string array)
	protected static final String MODEL_PROPERTY_FILL_COLORS = "fc";
    //! Key of fill alpha value for JSON. (float)
	protected static final String MODEL_PROPERTY_FILL_ALPHA = "fa";

	//
	// Types
	//
	//! Type of fill
	public static enum FillType implements EnumUtil.UnordinalEnum {
	    //! No fill
	    NONE(0),
	    //! Standard fill
	    STANDARD(1),
	    //! Gradation (top to bottom)
	    GRADATION_TOP_BOTTOM(2),
	    //! Gradation (left to right)
	    GRADATION_LEFT_RIGHT(3),
	    //! Gradation (left top to right bottom)
	    GRADATION_LEFTTOP_RIGHTBOTTOM(4),
	    //! Gradation (right top to left bottom)
	    GRADATION_RIGHTTOP_LEFTBOTTOM(5);

        private final int _value;
        FillType(int value) {
            _value = value;
        }
        @Override public int intValue() {
            return _value;
        }
	}

	//
	// Member variables
	//
	//! Line cap type of pen
	private LineCap m_lineCap;
	//! Line join type of pen
	private LineJoin m_lineJoin;
	//! Miter limit of pen
	private float m_miterLimit;
	//! Line dash pattern of line
	private float[] m_lineDash;
	//! Fill type
	private FillType m_fillType;
	//! Fill color array
	private List<Integer> m_fillColors;
	//! Fill alpha value
	private float m_fillAlpha;

	//
	// Methods
	//

	/**
	 * Constructor.
	 */
	public DrStSimplePenStyle() {
		super();

		// Create container for fill color.
		m_fillColors = new ArrayList<Integer>();
	}
    @Override
    protected boolean init_() {
        // Call super class method.
        if ( !super.init_() ) {
            DrUtLogger.error( 0, null );
            return false;
        }

        // Initialize with model.
        int lineCap = 0;
        int lineJoin = 0;
        float[] lineDash = null;
        FillType fillType = FillType.NONE;
        List<Integer> fillColors = null;
        float fillAlpha = 0.0f;
        // Without a model every attribute keeps its default: ROUND cap and join, no dash, NONE
        // fill with no colors, and alpha 0. The miter limit is never read from the model, so it
        // keeps the field default.
        if ( model() != null ) {
            // Get line cap.
            lineCap = DrAcModel.intPropertyForName(MODEL_PROPERTY_LINE_CAP, lineCap, model() );

            // Get line join.
            lineJoin = DrAcModel.intPropertyForName(MODEL_PROPERTY_LINE_JOIN, lineJoin, model() );

            // Get line dash.
            List<Number> lineDashArray = DrAcModel.numberArrayPropertyForName(MODEL_PROPERTY_LINE_DASH, model() );
            // When the key is absent, lineDash stays null, meaning a solid line. Each element is
            // narrowed to float.
            if ( lineDashArray != null ) {
                lineDash = new float[ lineDashArray.size() ];
                int index = 0;
                for ( Number value: lineDashArray ) {
                    lineDash[ index++ ] = value.floatValue();
                }
            }

            // Get fill type.
            fillType = DrAcModel.intPropertyForName(MODEL_PROPERTY_FILL_TYPE, fillType, model() );

            // Get fill colors (string array, or a single color).
            List<String> fillColorStrings = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_FILL_COLORS, model() );
            if ( fillColorStrings != null ) {
                fillColors = DrUtColorUtility.colorsFromHexColorStrings( fillColorStrings );
                // An unparsable or empty color array is logged and then stored as given. A null
                // result becomes an empty list in updateFillColors, and in both cases the fill
                // type drops to NONE.
                if ( ( fillColors == null ) || ( fillColors.size() == 0 ) ) {
                    DrUtLogger.error( 1, null );
                }
            } else {
                // When the fill-colors key does not hold a string array, a single color value
                // under the same key is accepted. The model is then rewritten in the array form,
                // so later reads take the branch above.
                Integer fillColor = DrAcModel.colorForName(MODEL_PROPERTY_FILL_COLORS, model() );
                if ( fillColor != null ) {
                    fillColors = IOSUtil.listWithObjects( new Integer[]{ fillColor } );
                    // Update model.
                    DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_FILL_COLORS,
                                                      DrUtColorUtility.hexColorStringsFromColors( fillColors ),
                                                      model() );
                }
            }

            // Get fill alpha.
            fillAlpha = DrAcModel.floatPropertyForName(MODEL_PROPERTY_FILL_ALPHA, fillAlpha, model() );
        }

        // Initialize members.
        updateLineCap( lineCap );
        updateLineJoin( lineJoin );
        updateLineDash( lineDash );
        // Order matters here. updateFillType may clear m_fillColors and save the alpha before
        // updateFillColors installs the loaded list, and updateFillColors may then reset the type
        // to NONE if the list is empty. updateFillAlpha runs last, so the loaded alpha overrides
        // the 1.0 that NONE sets.
        updateFillType( fillType );
        updateFillColors( fillColors );
        updateFillAlpha( fillAlpha );
        if ( fillType == FillType.NONE ) {
            // Write the loaded alpha back over the 1.0 that NONE saved.
            saveFillAlpha();
        }

        return true;
    }
    @Override
    protected DrStPenType penType_() {
        return DrStPenType.SIMPLE;
    }
    @Override
    public int lineColorRed() {
        // When no line color is set, the first fill color stands in for the line color. The same
        // rule is applied in lineColorGreen, lineColorBlue and lineColor.
        if ( ( super.lineColor() == null ) && ( m_fillColors.size() > 0 ) ) {
            return Color.red( m_fillColors.get( 0 ) );
        }
        return super.lineColorRed();
    }
    @Override
    public int lineColorGreen() {
        if ( ( super.lineColor() == null ) && ( m_fillColors.size() > 0 ) ) {
            return Color.green( m_fillColors.get( 0 ) );
        }
        return super.lineColorGreen();
    }
    @Override
    public int lineColorBlue() {
        if ( ( super.lineColor() == null ) && ( m_fillColors.size() > 0 ) ) {
            return Color.blue( m_fillColors.get( 0 ) );
        }
        return super.lineColorBlue();
    }
    @Override
    public Integer lineColor() {
        Integer lineColor = super.lineColor();
        if ( ( lineColor == null ) && ( m_fillColors.size() > 0 ) ) {
            lineColor = m_fillColors.get( 0 );
        }
        return lineColor;
    }
    @Override
    protected boolean isEqualToPenStyle_( DrStPenStyle defaultPenStyle ) {
        // Check type of pen style.
        if ( defaultPenStyle.penType() != DrStPenType.SIMPLE ) {
            // Type is not simple.
            return false;
        }

        // Check equality with type casting.
        return checkEquality( this, (DrStSimplePenStyle )defaultPenStyle );
    }
    @Override
    protected DrStPenStyle cloneWithScale_( float scale, IModel familyModel  ) {
        //
        // Create a new instance and copy members.
        //
        DrStSimplePenStyle newSimplePenStyle;

        // With a null family the new style has no model, so the setters below change only its
        // fields and persist nothing.
        newSimplePenStyle = newSimplePenStyleWithFamily( familyModel );

        newSimplePenStyle.setLineCap( m_lineCap );
        newSimplePenStyle.setLineJoin( m_lineJoin );
        // Dash lengths are scaled without adding the line width. The line width and color
        // themselves are handled by the superclass.
        newSimplePenStyle.setLineDash( cloneLineDashWithScale( scale, false ) );
        newSimplePenStyle.setFillType( m_fillType );
        // The color list is copied so the clone and this style never share one mutable list.
        // setFillColors keeps the reference it is given.
        newSimplePenStyle.setFillColors( new ArrayList<Integer>( m_fillColors ) );
        newSimplePenStyle.setFillAlpha( m_fillAlpha );

        return newSimplePenStyle;
    }
    @Override
    protected boolean copyToPenStyle_( DrStPenStyle targetPenStyle, float scale ) {
        //
        // Copy members.
        //
        if ( targetPenStyle instanceof DrStSimplePenStyle ) {
            DrStSimplePenStyle n = (DrStSimplePenStyle )targetPenStyle;
            n.setLineCap( m_lineCap );
            n.setLineJoin( m_lineJoin );
            n.setLineDash( cloneLineDashWithScale( scale, false ) );
            n.setFillType( m_fillType );
            // A new list is passed so the target does not share this style's color list.
            n.setFillColors( new ArrayList<Integer>( m_fillColors ) );
            n.setFillAlpha( m_fillAlpha );
        }

        return true;
    }

    /**
     * Get the type of line cap. (LineCap.ROUND, LineCap.SQUARE or LineCap.BUTT)
     * @return The type of line cap.
     */
    public LineCap lineCap() {
        return m_lineCap;
    }
    /**
     * Set the type of line cap.
     * @param lineCap The type of line cap.
     */
    public void setLineCap( LineCap lineCap ) {
        // Persisting happens only on an actual change, to avoid needless model writes.
        if ( m_lineCap != lineCap ) {
            m_lineCap = lineCap;
            saveLineCap();
        }
    }
    /**
     * Get the type of line join. (LineJoin.ROUND, LineJoin.MITER or LineJoin.BEVEL)
     * @return The type of line join.
     */
    public LineJoin lineJoin() {
        return m_lineJoin;
    }
    /**
     * Set the type of line join.
     * @param lineJoin The type of line join.
     */
    public void setLineJoin( LineJoin lineJoin ) {
        if ( m_lineJoin != lineJoin ) {
            // Update and save line join.
            m_lineJoin = lineJoin;
            saveLineJoin();
        }
    }
    /**
     * Get the miter limit of pen.
     * @return The miter limit of pen.
     */
    public float miterLimit() {
        return m_miterLimit;
    }
    /**
     * Set the miter limit of pen.
     * @param miterLimit The miter limit of pen.
     */
    public void setMiterLimit( float miterLimit ) {
        // The comparison uses the raw argument, so setting a negative value while the stored limit
        // is already 0 still writes the clamped 0 back.
        if ( m_miterLimit != miterLimit ) {
            updateMiterLimit( miterLimit );
            saveMiterLimit();
        }
    }
    /**
     * Get the line dash pattern.
     * @return The line dash pattern of line. Returns null if no dash defined.
     */
    public float[] lineDash() {
        // This returns the internal array, not a copy, while updateLineDash copies on the way in.
        return m_lineDash;
    }
    /**
     * Set the line dash pattern.
     * @param lineDash The line dash pattern. No dash is used if set null.
     */
    public void setLineDash( float[] lineDash ) {
        // Dash equality is checked with a tolerance (see checkLineDashIsEqualToLineDash). A
        // pattern that differs only by rounding noise is therefore neither stored nor saved.
        if ( !checkLineDashIsEqualToLineDash( lineDash ) ) {
            updateLineDash( lineDash );
            saveLineDash();
        }
    }
    /**
     * Get the line dash array.
     * @return The line dash array. Returns null it line dash is not defined.
     */
    public List<Float> getLineDashAsList() {
        // Check line dash is defined.
        if ( m_lineDash == null ) {
            return null;
        }

        // Create list and fill values.
        List<Float> ld = new ArrayList<Float>( m_lineDash.length );
        for ( float value: m_lineDash ) {
            ld.add( value );
        }
        return ld;
    }
    /**
     * Set line dash array.
     * @param lineDash The line dash array. No dash is used if set null.
     */
    public void setLineDashByList( List<Float> lineDash ) {
        float[] ld = null;
        if ( lineDash != null ) {
            ld = new float[ lineDash.size() ];
            int index = 0;
            for ( Float value: lineDash ) {
                ld[ index++ ] = value.floatValue();
            }
        }
        setLineDash( ld );
    }
    /**
     * Get the fill type.
     * @return The fill type.
     */
    public FillType fillType() {
        return m_fillType;
    }
    /**
     * Set the fill type.
     * @param fillType The fill type.
     */
    public void setFillType( FillType fillType ) {
        if ( m_fillType != fillType ) {
            updateFillType( fillType );
            saveFillType();
        }
    }
    /**
     * Get the fill color array.
     * @return The fill color array.
     */
    public List<Integer> fillColors() {
        // This returns the live internal list. Editing it changes the style without saving to the
        // model and without the NONE rule.
        return m_fillColors;
    }
    /**
     * Set the fill color array.
     * @param fillColors The fill color array.
     */
    public void setFillColors( List<Integer> fillColors ) {
        // A null argument never counts as equal, so setting null always goes through
        // updateFillColors. That replaces it with an empty list and forces the type to NONE.
        if ( !checkEqualityOfFillColors( fillColors ) ) {
            updateFillColors( fillColors );
            saveFillColors();
        }
    }
    /**
     * Get the alpha value of fill
     * @return The alpha value of fill
     */
    public float fillAlpha() {
        return m_fillAlpha;
    }
    /**
     * Set the alpha value of fill
     * @param fillAlpha The alpha value of fill
     */
    public void setFillAlpha( float fillAlpha ) {
        if ( m_fillAlpha != fillAlpha ) {
            // Update and save fill alpha.
            updateFillAlpha( fillAlpha );
            saveFillAlpha();
        }
    }
    /**
     * Get the fill color.
     * @return The fill color. Returns null if no fill colors defined.
     */
    public Integer fillColor() {
        // The first entry is the solid fill color. Any further entries are used only as gradient
        // stops.
        return ( m_fillColors.size() > 0 ) ? m_fillColors.get( 0 ) : null;
    }
    /**
     * Get the fill gradient color (start).
     * @return The fill gradient color (start).
     */
    public Integer gradientFillStartColor() {
        Integer gradientColor = null;

        // Only one or two colors form a valid gradient. Three or more, or none, yield null for
        // both ends.
        switch ( m_fillColors.size() ) {
        case 1:
        case 2:
            gradientColor = m_fillColors.get( 0 );
            break;
        default:
            break ;
        }

        return gradientColor;
    }
    /**
     * Get the fill gradient color (end).
     * @return The fill gradient color (end).
     */
    public Integer gradientFillEndColor() {
        Integer gradientColor = null;

        switch ( m_fillColors.size() ) {
        // A single color gives a flat gradient, with the same start and end color.
        case 1:
            gradientColor = m_fillColors.get( 0 );
            break;
        case 2:
            gradientColor = m_fillColors.get( 1 );
            break;
        default:
            break ;
        }

        return gradientColor;
    }
    /**
     * Update line dash array by multiplying scale factor to each element.
     * @param scale Scale factor.
     * @param adjustOffset True if offset value is included to line dash.
     */
    public void updateLineDashWithScale( float scale, boolean adjustOffset ) {
        // Check line dash is defined and scale factor is not 1.0f.
        if ( ( m_lineDash == null ) || ( scale == 1.0f ) ) {
            // No dash is defined or scale factor is 1.0f.
            return ;
        }

        // Update line dash.
        m_lineDash = cloneLineDashWithScale( scale, adjustOffset );
        saveLineDash();
    }
    /**
     * Get the scale factor of the line dash relative to a base dash interval.
     * @param baseDashInterval Dash interval to be used to calculate scale factor.
     * @return Scale factor to apply.
     */
    public float getLineDashScaleWithBaseDashInterval( float baseDashInterval, boolean adjustOffset ) {
        // Initialize scale factor as 1.0f.
        float scale = 1.0f;

        // Check line dash is defined and base dash interval is not 0.0f.
        if ( ( m_lineDash != null ) && ( baseDashInterval != 0.0f ) ) {
            // Dash is defined.
            float dashInterval = m_lineDash[ 0 ];
            if ( adjustOffset ) {
                // Exclude offset.
                dashInterval -= lineWidth();
            }

            // Calculate scale.
            scale = dashInterval / baseDashInterval;
        }

        // Return scale factor.
        return scale;
    }
    /**
     * Update line dash array by modifying line width.
     * @param lineWidth New line width value to be applied to line dash.
     */
    public void updateLineDashWithLineWidth( float lineWidth ) {
        // Do nothing if no line dash or same line width value.
        if ( ( m_lineDash != null ) && ( lineWidth != lineWidth() ) ) {
            // Update line dash with new line width.
            m_lineDash = cloneLineDashWithLineWidth( lineWidth );
            saveLineDash();
        }
    }
    /**
     * Create a new empty simple pen style model.
     * @param familyModel The collection of model data the new model belongs to.
     */
    public static IModel newEmptySimplePenStyleModelWithFamily( IModel familyModel ) {
        IModel newModel = DrStPenStyle.newEmptyPenStyleModelWithFamily( familyModel );

        if ( newModel != null ) {
            // The pen type tag is written under the key "P" so checkSimplePenStyleModel and
            // getPenTypeFromModel recognise this model as SIMPLE.
            DrAcModel.setIntPropertyForName("P",
                                      DrStPenType.SIMPLE, newModel );
        } else {
            DrUtLogger.error( 0, null );
        }

        return newModel;
    }
    /**
     * Check the model is suitable for SimplePen or not.
     * @param model The model data to be checked.
     * @return True if the model is suitable for SimplePen.
     */
    public static boolean checkSimplePenStyleModel( IModel model ) {
        return ( DrStPenStyle.checkPenStyleModel( model ) &&
                 ( DrStPenStyle.getPenTypeFromModel( model ) == DrStPenType.SIMPLE ) );
    }
    /**
     * Creates a DrStSimplePenStyle instance.
     * @param familyModel The collection of model data the model belongs to.
     * @return Created DrStSimplePenStyle instance. Returns null if failed to create instance.
     */
    public static DrStSimplePenStyle newSimplePenStyleWithFamily( IModel familyModel ) {
        // Create a new model.
        IModel newModel = null;
        // A null family gives a style with no model, whose setters change only its fields.
        if ( familyModel != null ) {
            newModel = newEmptySimplePenStyleModelWithFamily( familyModel );
        }

        // Create a new instance and initialize it.
        return (DrStSimplePenStyle )(
                new DrStSimplePenStyle().initWithModel( newModel ) );
    }
    /**
     * Check the given two pens styles are the same or not.
     * @param penStyle1 Pen style 1.
     * @param penStyle2 Pen style 2.
     * @return true when penStyle1 is same as penStyle2, otherwise return false
     */
    public static boolean checkEquality( DrStSimplePenStyle penStyle1, DrStSimplePenStyle penStyle2 ) {
        // Check argument.
        if ( ( penStyle1 == null ) || ( penStyle2 == null ) ) {
            return false;
        }

        // Check identity.
        if ( penStyle1 == penStyle2 ) {
            return true;
        }

        // Check attributes.
        if ( ( penStyle1.lineCap() != penStyle2.lineCap() ) ||
             ( penStyle1.lineJoin() != penStyle2.lineJoin() ) ||
             ( !penStyle1.checkLineDashIsEqualToLineDash( penStyle2.lineDash() ) ) ||
             ( penStyle1.fillType() != penStyle2.fillType() ) ||
             ( !penStyle1.checkEqualityOfFillColors( penStyle2.fillColors() ) ) ||
             ( penStyle1.fillAlpha() != penStyle2.fillAlpha() ) ) {
            return false;
        }

        return true;
    }
    /**
     * Update m_lineCap member from lineCap.(LINE_CAP_ROUND,
     * LINE_CAP_SQUARE, LINE_CAP_BUTT). If lineCap was invalid value,
     * m_lineCap is set to LineCap.ROUND.
     * @param lineCap type of cap (LINE_CAP_ROUND, LINE_CAP_SQUARE,
     *   LINE_CAP_BUTT)
     */
    private void updateLineCap( int lineCap ) {
        // Convert the stored lineCap value to LineCap.
        switch ( lineCap ) {
        case LINE_CAP_ROUND :
            m_lineCap = LineCap.ROUND;
            break;
        case LINE_CAP_SQUARE :
            m_lineCap = LineCap.SQUARE;
            break;
        case LINE_CAP_BUTT :
            m_lineCap = LineCap.BUTT;
            break;
        default :
            m_lineCap = LineCap.ROUND;
            break;
        }
    }
    /**
     * Update m_lineJoin member by lineJoin.(LINE_JOIN_ROUND,
     * LINE_JOIN_MITER, LINE_JOIN_BEVEL). If join was invalid value,
     * m_lineJoin is set to LineJoin.ROUND.
     * @param lineJoin type of join (LINE_JOIN_ROUND, LINE_JOIN_MITER,
     *   LINE_JOIN_BEVEL)
     */
    private void updateLineJoin( int lineJoin ) {
        // Convert the stored lineJoin value to LineJoin.
        switch ( lineJoin ) {
        case LINE_JOIN_ROUND :
            m_lineJoin = LineJoin.ROUND;
            break;
        case LINE_JOIN_MITER :
            m_lineJoin = LineJoin.MITER;
            break;
        case LINE_JOIN_BEVEL :
            m_lineJoin = LineJoin.BEVEL;
            break;
        default :
            m_lineJoin = LineJoin.ROUND;
            break;
        }
    }
    /**
     * Update miterLimit member by miterLimit. If miterLimit is smaller
     * than 0.0f, miterlimit will be set 0.0f;
     * @param miterLimit miter limit
     */
    private void updateMiterLimit( float miterLimit ) {
        // Negative limits are clamped to 0. Any other value is stored as given.
        m_miterLimit = ( miterLimit < 0.0f ) ? 0.0f : miterLimit; // Force a positive value.
    }
    /**
     * Update line dash member m_lineDash with a copy of lineDash.
     * @param lineDash dash pattern to apply, or null for no dash
     */
    private void updateLineDash( float[] lineDash ) {
        // A copy is stored so later changes to the caller's array cannot alter this style.
        m_lineDash = ( lineDash != null ) ? lineDash.clone() : null;
    }
    /**
     * Update member from fillType. If fillType is NONE, fill colors are
     * removed and fill alpha is reset.
     * @param fillType type of fill
     */
    private void updateFillType( FillType fillType ) {
        switch ( fillType ) {
        case NONE :
            // Update members.
            m_fillType = FillType.NONE;
            // Remove fill colors.
            if ( m_fillColors.size() > 0 ) {
                // Changing the type to NONE also discards the colors and resets the alpha, and
                // both changes are saved to the model right away. Because init_ calls
                // updateFillType before updateFillColors, the colors read from the model are
                // restored afterward even if the stored type is NONE.
                m_fillColors.clear();
                saveFillColors();
            }
            // Reset alpha value
            m_fillAlpha = 1.0f;
            saveFillAlpha();
            break;
        case STANDARD :
            m_fillType = FillType.STANDARD;
            break;
        case GRADATION_TOP_BOTTOM:
        	m_fillType = FillType.GRADATION_TOP_BOTTOM;
        	break;
        case GRADATION_LEFT_RIGHT:
        	m_fillType = FillType.GRADATION_LEFT_RIGHT;
        	break;
        case GRADATION_LEFTTOP_RIGHTBOTTOM:
        	m_fillType = FillType.GRADATION_LEFTTOP_RIGHTBOTTOM;
        	break;
        case GRADATION_RIGHTTOP_LEFTBOTTOM:
        	m_fillType = FillType.GRADATION_RIGHTTOP_LEFTBOTTOM;
        	break;
        default: break ;
        }
    }
    /**
     * Update member from fillColors. If fillColors is null, an empty
     * list is used.
     * @param fillColors fill colors
     */
    private void updateFillColors( List<Integer> fillColors ) {
        // Check the specified fill color.
        m_fillColors = ( fillColors != null ) ? fillColors : new ArrayList<Integer>();

        // If fill colors are empty, change fill type to NONE.
        if ( m_fillColors.size() == 0 ) {
            // Empty fill colors force the fill type to NONE and persist that, so a filled type
            // never stays without a color. This writes to the model directly rather than going
            // through updateFillType, so the colors and alpha saved for NONE are not touched here.
            if ( m_fillType != FillType.NONE ) {
                m_fillType = FillType.NONE;
                saveFillType();
            }
        }
    }
    /**
     * Update alpha value.
     * @param fillAlpha Alpha value for fill.
     */
    private void updateFillAlpha( float fillAlpha )
    {
        // Alpha is clamped to the range 0..1, so -0.2 becomes 0 and 1.5 becomes 1.
        if ( fillAlpha < 0 ) {
            fillAlpha = 0;
        }
        else if ( fillAlpha > 1.0f ) {
            fillAlpha = 1.0f;
        }
        m_fillAlpha = fillAlpha;
    }
    /**
     * Save line cap to model.
     */
    private void saveLineCap() {
        // Check availability of model data.
        if ( model() == null ) {
            // No model data exists. Skip operation.
            return ;
        }

        // Convert value.
        int lineCap;
        switch ( m_lineCap ) {
        case SQUARE:
            lineCap = LINE_CAP_SQUARE;
            break;
        case BUTT:
            lineCap = LINE_CAP_BUTT;
            break;
        default:
            lineCap = LINE_CAP_ROUND;
            break;
        }

        // Save value to model.
        if ( m_lineCap != LineCap.ROUND ) {
            // Save attribute in model.
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_LINE_CAP, lineCap, model() );
        }
        else {
            // Remove attribute from model.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_CAP, model() );
        }
    }
    /**
     * Save line join to model.
     */
    private void saveLineJoin() {
        // Check availability of model data.
        if ( model() == null ) {
            // No model data exists. Skip operation.
            return ;
        }

        // Convert value.
        int lineJoin;
        switch ( m_lineJoin ) {
        case MITER:
            lineJoin = LINE_JOIN_MITER;
            break;
        case BEVEL:
            lineJoin = LINE_JOIN_BEVEL;
            break;
        default:
            lineJoin = LINE_JOIN_ROUND;
            break;
        }

        // Save value to model.
        if ( m_lineJoin != LineJoin.ROUND ) {
            // Save attribute in model.
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_LINE_JOIN, lineJoin, model() );
        }
        else {
            // Remove attribute from model.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_JOIN, model() );
        }
    }
    /**
     * Save miter limit to model.
     */
    private void saveMiterLimit() {
        // Check availability of model data.
        if ( model() == null ) {
            // No model data exists. Skip operation.
            return ;
        }

        // Save value to model.
        if ( m_miterLimit != 10.0f ) {
            // Save attribute in model.
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_MITER_LIMIT, m_miterLimit, model() );
        }
        else {
            // Remove attribute from model.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_MITER_LIMIT, model() );
        }
    }
    /**
     * Save dash array to model.
     */
    private void saveLineDash() {
        // Check availability of model data.
        if ( model() == null ) {
            // No model data exists. Skip operation.
            return ;
        }

        // Save value to model.
        if ( m_lineDash != null ) {
            // Convert format to save into model.
            List<Float> lineDash = new ArrayList<Float>( m_lineDash.length );
            for ( float value: m_lineDash ) {
                lineDash.add( value );
            }
            // Save attribute in model.
            DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_LINE_DASH, lineDash, model() );
        }
        else {
            // Remove attribute from model.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_DASH, model() );
        }
    }
    /**
     * Save fill type to model.
     */
    private void saveFillType() {
        // Check availability of model data.
        if ( model() == null ) {
            // No model data exists. Skip operation.
            return ;
        }

        // Save value to model.
        if ( m_fillType != FillType.NONE ) {
            // Save attribute in model.
            DrAcModel.setIntPropertyForName(MODEL_PROPERTY_FILL_TYPE, m_fillType, model() );
        }
        else {
            // Remove attribute from model.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_FILL_TYPE, model() );
        }
    }
    /**
     * Save fill colors to model.
     */
    private void saveFillColors() {
        // Check availability of model data.
        if ( model() == null ) {
            // No model data exists. Skip operation.
            return ;
        }

        // Save value to model.
        if ( m_fillColors.size() > 0 ) {
            // Convert color array to string array
            List<String> fillColorNames = DrUtColorUtility.hexColorStringsFromColors( m_fillColors );

            // Save attribute in model.
            DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_FILL_COLORS, fillColorNames, model() );
        }
        else {
            // Remove attribute from model.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_FILL_COLORS, model() );
        }
    }
    /**
     * Save fill alpha to model.
     */
    private void saveFillAlpha() {
        // Check availability of model data.
        if ( model() == null ) {
            // No model data exists. Skip operation.
            return ;
        }

        // Save value to model.
        if ( m_fillAlpha != 0 ) {
            // Save attribute in model.
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_FILL_ALPHA, m_fillAlpha, model() );
        }
        else {
            // Remove attribute from model.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_FILL_ALPHA, model() );
        }
    }
    /**
     * Check the lineDash isEqual to m_lineDash or not.
     * @param lineDash A dash pattern array.
     * @return true when lineDash isEqual to m_lineDash, otherwise return false.
     */
    private boolean checkLineDashIsEqualToLineDash( float[] lineDash ) {
        // Check identity.
        if ( lineDash == m_lineDash ) {
            return true;
        }

        // Check nullity.
        if ( ( lineDash == null ) || ( m_lineDash == null ) ) {
            return false;
        }

        // Check count of elements.
        if ( lineDash.length != m_lineDash.length ) {
            return false;
        }

        // Check each elements.
        int count = lineDash.length;
        for ( int i = 0; i < count; ++i ) {
            // Compare values.
            if ( !DrUtMathUtility.checkEquality( lineDash[ i ], m_lineDash[ i ], 5 ) ) {
                return false;
            }
        }
        return true;
    }
    /**
     * Check the fillColors isEqual to m_fillColors or not.
     * @param fillColors An array of color values for fill.
     * @return true when fillColors isEqual to m_fillColors, otherwise return false.
     */
    private boolean checkEqualityOfFillColors( List<Integer> fillColors ) {
        // Check nullity.
        if ( fillColors == null ) {
            return false;
        }

        // Check count of elements.
        if ( fillColors.size() != m_fillColors.size() ) {
            return false;
        }

        // Check each elements.
        for ( int i = 0; i < fillColors.size(); ++i ) {
            // Compare values.
            if ( !DrUtColorUtility.checkEquality( fillColors.get( i ), m_fillColors.get( i ) ) ) {
                return false;
            }
        }
        return true;
    }
    /**
     * Clone line dash array by multiplying scale factor to each element.
     * @param scale Scale factor.
     * @return Cloned line dash array. Returns null if no line dash defined.
     */
    private float[] cloneLineDashWithScale( float scale, boolean adjustOffset ) {
        // Check line dash is defined.
        if ( m_lineDash == null ) {
            // No dash is used.
            return null;
        }

        // Prepare adjustment value based on adjustOffset.
        float valueToAdd = adjustOffset ? lineWidth() : 0.0f;

        // Update line dash.
        float[] newLineDash = new float[ m_lineDash.length ];
        int index = 0;
        for ( float value: m_lineDash ) {
            // Each element becomes value*scale plus, optionally, the current line width. For
            // example, {4,2} at scale 2 with width 1 and adjustOffset true becomes {9,5}.
            newLineDash[ index++ ] = value * scale + valueToAdd;
        }
        return newLineDash;
    }
    /**
     * Clone line dash array by modifying line width.
     * @param lineWidth New line width value to be applied to line dash.
     * @return Cloned line dash array. Returns null if no line dash defined. m_lineDash is not modified by this method.
     */
    private float[] cloneLineDashWithLineWidth( float lineWidth ) {
        // Check line dash is defined.
        if ( m_lineDash == null ) {
            // No dash is used.
            return null;
        }

        // Difference between the new and the current line width.
        float valueToAdd = lineWidth - lineWidth();

        // Update line dash.
        float[] newLineDash = new float[ m_lineDash.length ];
        int index = 0;
        for ( float value: m_lineDash ) {
            newLineDash[ index++ ] = value + valueToAdd;
        }
        return newLineDash;
    }

    @Override
    public void applyTo( Path path ) {
        super.applyTo( path );
        // Line attributes are applied only when a stroke will actually be visible, meaning both
        // its width and alpha are positive.
        if ( ( super.lineWidth() > 0.0f ) && ( super.lineAlpha() > 0.0f ) ) {
            // Set line attribute to the path.
            path.setLineCap( m_lineCap );
            path.setLineJoin( m_lineJoin );
            path.setLineDash( m_lineDash );
        }
        // Fill is applied only with at least one color and a positive alpha. Only the first color
        // is used, as a solid paint, so gradient fill types are not drawn here.
        if ( ( m_fillColors.size() > 0 ) && ( m_fillAlpha > 0.0f ) ) {
            // Set fill color to the path.
            path.setFillPaint( new PaintSolid( m_fillColors.get( 0 ) ) );
            // Set fill alpha to the path.
            path.setFillAlpha( m_fillAlpha );
        }
    }
    @Override
    public void applyTo( Graphics context ) {
        super.applyTo( context );
        if ( ( super.lineWidth() > 0.0f ) && ( super.lineAlpha() > 0.0f ) ) {
            // Set line attribute to the context.
            context.setLineCap( m_lineCap );
            context.setLineJoin( m_lineJoin );
            context.setLineDash( m_lineDash );
        }
        // This uses the same fill rule as applyTo(Path): the first color as a solid paint, and
        // only when the alpha is positive.
        if ( ( m_fillColors.size() > 0 ) && ( m_fillAlpha > 0.0f ) ) {
            // Set fill color to the context.
            context.setFillPaint( new PaintSolid( m_fillColors.get( 0 ) ) );
            // Set fill alpha to the context.
            context.setFillAlpha( m_fillAlpha );
        }
    }
    public int getFillColorARGB() {
        // The cast truncates toward zero, so 0.999f gives 254, not 255. The clamp below only
        // matters if m_fillAlpha lies outside 0..1, which updateFillAlpha normally prevents.
        int fillAlphaInt = (int )( 255 * m_fillAlpha );
        if ( fillAlphaInt < 0 ) {
            fillAlphaInt = 0;
        } else if (  fillAlphaInt > 255 ) {
            fillAlphaInt = 255;
        }

        // With no fill colors the RGB part is 0, so the result is black at the fill alpha, not
        // null.
        int fillColor = 0;
        if ( m_fillColors.size() > 0 ){
            fillColor = m_fillColors.get( 0 );
        }

        // Packs the clamped fill alpha into the top byte and keeps only the RGB of the first fill
        // color, so any alpha stored in the color itself is dropped. For example, m_fillAlpha 0.5
        // gives 127, and a first color of 0xFF336699 becomes 0x7F336699.
        return ( fillAlphaInt << 24 ) | ( 0x00FFFFFF & fillColor );
    }
}
