/*
 * Models an elliptical ring sector: the region between an outer ellipse filling the shape bounds
 * and an inner ellipse inset by a horizontal and a vertical disk width, swept from a start angle
 * to an end angle. The geometry lives in six segments. createSegmentsWithBaseBounds builds them
 * and applyStartDiskAngle copies them into place, while the radius, width and angle accessors read
 * values back from those segments rather than from fields. Up to three extra handles map from
 * indices through handleTypeFromHandleIndex. A handle point or a recorded variation becomes
 * candidate angles and widths in checkPropertiesForHandlePoint or checkPropertiesForVariation, and
 * those are then applied to the segments. Preserve flags decide whether angles and absolute widths
 * survive bounds changes, and m_angleDifference tracks the uncovered gap so a dragged angle handle
 * stops on the other one instead of crossing it.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrDiskShapeElement extends DrSegmentalShapeElement{
	
	/**
	 * Handle roles. NONE is what handleTypeFromHandleIndex returns for an index that maps to no
	 * enabled handle, and every switch over this type in the class logs an error when it meets
	 * NONE.
	 */
	private enum DrDiskShapeHandleType
	{
		NONE,
		START_DISK_ANGLE,
		END_DISK_ANGLE,
		DISK_WIDTH
	}
	
	/**
	 * Out-parameter holder for a start and an end angle in degrees. The helpers that fill it leave
	 * end at or after start: end equals start for an empty sector and start plus 360 for a full
	 * ring.
	 */
	private static class Range{
		
		float start;
		
		float end;
		
		Range(){
			
		}
		
		Range(float a,float b){
			start = a;
			end = b;
		}
	}
	
	/**
	 * Out-parameter holder for the horizontal and vertical disk widths, that is, how far the inner
	 * ellipse's x and y radii sit inside the outer ones.
	 */
	private static class Extent{
		
		float   horizontal;
		
		float	vertical;
	}
	
	/**
	 * Whether the two angle handles are offered. Together with m_diskWidthHandleEnablement it
	 * fixes both the handle count and the index-to-handle mapping.
	 */
	private boolean		m_diskAngleHandleEnablement;
	
	/**
	 * Whether the disk width handle is offered. When it is the only kind enabled it takes handle
	 * index 0; when both kinds are on it takes index 2.
	 */
	private boolean		m_diskWidthHandleEnablement;
	
	/**
	 * When true, angle handle drags are checked against m_angleDifference, so a dragged angle
	 * handle snaps onto the other one instead of passing it. constructWithBaseBounds clears it
	 * when neither handle kind is enabled.
	 */
	private boolean		m_restrainAngleHandleMovement;
	
	/**
	 * When true, bounds changes keep the current start and end angles instead of re-deriving them
	 * from the stretched arc end points.
	 */
	private boolean		m_preserveDiskAngle;
	
	/**
	 * When true, bounds changes use the absolute preserved widths, scaled by content scale and
	 * capped at half the bounds, instead of scaling the ring with the shape. On load
	 * initWithTranslate_ derives it from whether either preserved width is non-negative.
	 */
	private boolean		m_preserveDiskWidth;
	
	/**
	 * Absolute horizontal width kept while preserving widths. -1 means not preserved, and
	 * applyPreservedHorizontalDiskWidth forces that value whenever m_preserveDiskWidth is off.
	 */
	private float		m_preservedHorizontalDiskWidth;
	
	/**
	 * Vertical counterpart of m_preservedHorizontalDiskWidth, with the same -1 meaning.
	 */
	private float		m_preservedVerticalDiskWidth;
	
	/**
	 * Reference horizontal width, persisted as a ratio to half the bounds width. A width handle
	 * drag uses the ellipse inset by this width as an extra step between the inner and the outer
	 * ellipse.
	 */
	private float		m_baseHorizontalDiskWidth;
	
	/**
	 * Vertical counterpart of m_baseHorizontalDiskWidth, persisted as a ratio to half the bounds
	 * height.
	 */
	private float		m_baseVerticalDiskWidth;
	
	/**
	 * Uncovered part of the turn in degrees, which is 360 minus the sweep: 0 for a full ring and
	 * 360 for an empty sector. For example, start 30 and end 120 give 30 - 120 + 360 = 270.
	 */
	private float       m_angleDifference;
	
	/**
	 * The boolean model keys are written only as false and removed when true, so a missing key
	 * reads back as the default true that initWithTranslate_ starts from.
	 */
	private static final String MODEL_PROPERTY_DISK_ANGLE_HANDLE_ENABLEMENT       = "a";
	
	private static final String MODEL_PROPERTY_DISK_WIDTH_HANDLE_ENABLEMENT       = "w";
	
	private static final String MODEL_PROPERTY_PRESERVE_DISK_ANGLE                = "n";
	
	/**
	 * Preserved width keys are removed when the width is negative, which matches the -1 default
	 * used on load.
	 */
	private static final String MODEL_PROPERTY_PRESERVED_HORIZONTAL_DISK_WIDTH    = "h";
	
	private static final String MODEL_PROPERTY_PRESERVED_VERTICAL_DISK_WIDTH      = "v";
	
	/**
	 * Base ratio keys hold the base width divided by half the bounds size. They are removed when
	 * zero, which matches the 0 default used on load.
	 */
	private static final String MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO   = "z";
	
	private static final String MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO     = "c";
	
	private static final String MODEL_PROPERTY_RESTRAIN_ANGLE_HANDLE_MOVEMENT     = "r";
	
	/**
	 * Variation map keys. variationFromStartDiskAngle leaves out values that are defaults or out
	 * of range, and each reader below returns a default for a missing key.
	 */
	private static final String VARIATION_KEY_START_DISK_ANGLE               	  = "s";
	
	private static final String VARIATION_KEY_END_DISK_ANGLE              		  = "e";
	
	private static final String VARIATION_KEY_BASE_WIDTH              			  = "d";
	
	private static final String VARIATION_KEY_BASE_HEIGHT             			  = "g";
	
	private static final String VARIATION_KEY_HORIZONTAL_DISK_WIDTH_RATIO 		  = "h";
	
	private static final String VARIATION_KEY_VERTICAL_DISK_WIDTH_RATIO   		  = "v";
	
	private static final String VARIATION_KEY_PRESERVED_HORIZONTAL_DISK_WIDTH     = "z";
	
	private static final String VARIATION_KEY_PRESERVED_VERTICAL_DISK_WIDTH       = "c";
	
	private static final String VARIATION_KEY_CONTENT_SCALE                       = "o";
	
	private static final String VARIATION_KEY_HANDLE_TYPE                         = "t";
	
    /**
     * Each of the five flag getters logs an error and returns true once the element is destroyed;
     * otherwise it returns the field as it stands.
     */
    public boolean diskAngleHandleEnablement()
    {
        if (isDestroyed()){
        	
            DrUtLogger.error(0, null);
            
            return true;
        }
        else{
        	
            return m_diskAngleHandleEnablement;
        }
    }
    
    public boolean diskWidthHandleEnablement()
    {
        if (isDestroyed()){
        	
            DrUtLogger.error(0, null);
            
            return true;
        }
        else{
        	
            return m_diskWidthHandleEnablement;
        }
    }
    
    public boolean restrainAngleHandleMovement()
    {
        if (isDestroyed()){
        	
            DrUtLogger.error(0, null);
            
            return true;
        }
        else{
        	
            return m_restrainAngleHandleMovement;
        }
    }
    
    public boolean preserveDiskAngle()
    {
        if (isDestroyed()){
        	
            DrUtLogger.error(0, null);
            
            return true;
        }
        else{
        	
            return m_preserveDiskAngle;
        }
    }
    
    public boolean preserveDiskWidth()
    {
        if (isDestroyed()){
        	
            DrUtLogger.error(0, null);
            
            return true;
        }
        else{
        	
            return m_preserveDiskWidth;
        }
    }
    
    /**
     * Sets both the start and the end angle while keeping the current widths and bounds. Logs an
     * error and changes nothing when the element is destroyed or has no segments.
     */
    public void setStartDiskAngleInDegrees(float startDiskAngleInDegrees, float endDiskAngleInDegrees)
    {
        if (isDestroyed()){
        	
            DrUtLogger.error(0, null);
        }
        else if (segmentCount() == 0){
        	
            DrUtLogger.error(1, null);
        }
        else{
        	
            Range	diskAngle  = new Range(startDiskAngleInDegrees, endDiskAngleInDegrees);

            // Normalizes first so that end follows start. If normalization leaves 350 and 10 as
            // they are, then 350 > 10 and end becomes 370. Two distinct inputs that normalize to
            // the same angle become a full turn.
            adjustDiskAngles(diskAngle);
            float start = diskAngle.start;
            float end = diskAngle.end;
            
            // Rebuilds all six segments from the current widths and bounds, and refreshes both the
            // segments and the handles.
            applyStartDiskAngle(start, end, horizontalDiskWidth(), verticalDiskWidth(), segmentBounds(), true, true);
            // The gap has to follow every angle change, because handle evaluation and the movement
            // check compare against it. For 350 and 370 it becomes 350 - 370 + 360 = 340.
            applyAngleDifferenceWithStartDiskAngle(start, end);
        }
    }
    
    public void setStartDiskAngleInRadians(float startDiskAngleInRadians, float endDiskAngleInRadians)
    {
        setStartDiskAngleInDegrees(DrUtMathUtility.degreeFromRadian(startDiskAngleInRadians), DrUtMathUtility.degreeFromRadian(endDiskAngleInRadians));
    }
    
    /**
     * Sets both width ratios, each a fraction of half the bounds size, while keeping the current
     * angles. Logs an error and changes nothing when the element is destroyed or has no segments.
     */
    public void setHorizontalDiskWidthRatio(float horizontalDiskWidthRatio, float verticalDiskWidthRatio)
    {
        if (isDestroyed()){
        	
            DrUtLogger.error(0, null);
        }
        else if (segmentCount() == 0){
        	
            DrUtLogger.error(1, null);
        }
        else{
        	
            float		outflow[];
            float		inflowX;
            float		inflowY;
            float		horizontalRatio;
            float		verticalRatio;
            RectEx		segmentBounds;
            float		horizontalDiskWidth;
            float		verticalDiskWidth;
            Range		diskAngle;

            outflow = DrUtMathUtility.tempFloatArray();
            
            inflowX = horizontalDiskWidthRatio;
            outflow[0] = inflowX;
            
            // Clamps the ratio into 0..1. A false result is only logged, and outflow[0] is read
            // back either way.
            if (! DrUtMathUtility.adjustFloatValue(outflow, 0.0f, 1.0f, -1)){
            	
                DrUtLogger.error(2, null);
            }
            
            horizontalRatio = outflow[0];
            
            inflowY = verticalDiskWidthRatio;
            outflow[0] = inflowY;
            
            if (! DrUtMathUtility.adjustFloatValue(outflow, 0.0f, 1.0f, -1)){
            	
                DrUtLogger.error(3, null);
            }
            
            verticalRatio = outflow[0];
            segmentBounds = segmentBounds();

            // A ratio becomes an absolute width against the current bounds. For example, 0.5 on a
            // 200-wide shape gives 0.5 * 200 / 2 = 50.
            horizontalDiskWidth = diskWidthFromDiskWidthRatio(horizontalRatio, segmentBounds.width);
            verticalDiskWidth = diskWidthFromDiskWidthRatio(verticalRatio , segmentBounds.height);
            diskAngle = new Range();
            
            // Reads the current angles back from the outer arc, so only the widths change.
            checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
            applyStartDiskAngle(diskAngle.start, diskAngle.end, horizontalDiskWidth, verticalDiskWidth, segmentBounds, true, true);
            // These stick only while widths are preserved; otherwise applyPreserved* turns them
            // into -1.
            applyPreservedHorizontalDiskWidth(horizontalDiskWidth);
            applyPreservedVerticalDiskWidth(verticalDiskWidth);

            // A base size of -1 makes applyBase* measure against segmentBounds(). With unchanged
            // bounds the saved ratio then equals the clamped input ratio: (0.5 * 200 / 2) / (200 /
            // 2) = 0.5.
            applyBaseHorizontalDiskWidth(horizontalDiskWidth, -1.0f);
            applyBaseVerticalDiskWidth(verticalDiskWidth, -1.0f);
        }
    }
    
    /**
     * Resets every field to its default, then overlays the values stored in the model, if there is
     * one, and reconciles them with the segments already present. Returns false on both paths.
     */
    @Override
	protected boolean initWithTranslate_(float translateX, float translateY, float scaleWidth, float scaleHeight, boolean reverseX, boolean reverseY, float contentScale)
    {
        float		baseHorizontalDiskWidthRatio;
        float		baseVerticalDiskWidthRatio;

        m_preservedHorizontalDiskWidth = -1.0f;
        m_preservedVerticalDiskWidth   = -1.0f;
        m_baseHorizontalDiskWidth      =  0.0f;
        m_baseVerticalDiskWidth        =  0.0f;
        m_diskAngleHandleEnablement    =  true;
        m_diskWidthHandleEnablement    =  true;
        m_restrainAngleHandleMovement  =  true;
        m_preserveDiskAngle            =  true;
        m_preserveDiskWidth            =  false;
        m_angleDifference              =  0.0f;
        
        // Without segments the defaults stay in place and nothing else runs, because the radius
        // accessors need segments 0 and 1.
        if (segmentCount() == 0){
        	
            return false;
        }
        
        baseHorizontalDiskWidthRatio = 0.0f;
        baseVerticalDiskWidthRatio = 0.0f;
        
        if (model() != null){
        	
            m_diskAngleHandleEnablement  = DrAcModel.boolPropertyForName(MODEL_PROPERTY_DISK_ANGLE_HANDLE_ENABLEMENT, m_diskAngleHandleEnablement, model());
            m_diskWidthHandleEnablement  = DrAcModel.boolPropertyForName(MODEL_PROPERTY_DISK_WIDTH_HANDLE_ENABLEMENT, m_diskWidthHandleEnablement , model());
            m_preserveDiskAngle          = DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRESERVE_DISK_ANGLE          , m_preserveDiskAngle         , model());
            
            m_preservedHorizontalDiskWidth = 
            		DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_HORIZONTAL_DISK_WIDTH, m_preservedHorizontalDiskWidth, model());
            m_preservedVerticalDiskWidth = 
            		DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_VERTICAL_DISK_WIDTH, m_preservedVerticalDiskWidth, model());
            
            baseHorizontalDiskWidthRatio = 
            		DrAcModel.floatPropertyForName(MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO, baseHorizontalDiskWidthRatio, model());
            baseVerticalDiskWidthRatio = 
            		DrAcModel.floatPropertyForName(MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO, baseVerticalDiskWidthRatio, model());
            
            m_restrainAngleHandleMovement = DrAcModel.boolPropertyForName(MODEL_PROPERTY_RESTRAIN_ANGLE_HANDLE_MOVEMENT, m_restrainAngleHandleMovement, model());
        }

        // The stored ratio is width over half the bounds size, and the outer radius is that half,
        // so ratio times radius restores the width. For example, 0.2 with an outer radius of 100
        // gives 20.
        m_baseHorizontalDiskWidth = baseHorizontalDiskWidthRatio * outsideRadiusX();
        m_baseVerticalDiskWidth   = baseVerticalDiskWidthRatio * outsideRadiusY();
        // Preserving width has no key of its own; it is inferred from either preserved width being
        // non-negative.
        m_preserveDiskWidth       = (m_preservedHorizontalDiskWidth >= 0.0f)  || (m_preservedVerticalDiskWidth >= 0.0f) ? true : false;
        // Lets the preserved widths follow the actual geometry, then re-reads the gap from the
        // outer arc.
        updatePreservedDiskWidthsWithBaseBounds(segmentBounds());
        updateAngleDifference();

        return false;
    }
    
	@Override
	protected DrShapeType shapeType_(){
		
    	return DrShapeType.DISK_SHAPE;
    }

	/**
	 * True whenever either preserve flag is set. This is the same condition under which
	 * applySegmentBounds_ and highlightPathWithSegmentBounds_ skip the superclass behaviour.
	 */
	@Override
	protected boolean editOriginally_(){
		
    	return m_preserveDiskAngle || m_preserveDiskWidth;
    }

	@Override
	protected boolean isAbleToFill_(){
		
    	return true;
    }

	/**
	 * Fits the ring to new bounds. With neither preserve flag set, the superclass transforms the
	 * segments. Otherwise the angles and widths are recomputed for the new bounds and all six
	 * segments are rebuilt.
	 */
	@Override
	protected void applySegmentBounds_(RectEx segmentBounds, float contentScale){
        Range		diskAngle;
    	
    	if (segmentCount() == 0){
    		
    		return;
    	}
    	
        // Base widths are updated first, because that update compares the new bounds with
        // segmentBounds() before the segments change.
        updateBaseDiskWidthsWithBaseBounds(segmentBounds, contentScale);
        
        if (! m_preserveDiskAngle && ! m_preserveDiskWidth){
        	
            super.applySegmentBounds_(segmentBounds, contentScale);
            // Re-derives the gap from the segments as they stand after the superclass call.
            updateAngleDifference();
        }
        else{

            diskAngle = new Range();

            // Preserving angles keeps the angles read from the current arc. Otherwise each
            // relative arc end point is scaled by new size over old size per axis before its angle
            // is taken. Scaling x by 2 turns a 45° point (1, 1) into (2, 1), which is about 26.6°.
            if (m_preserveDiskAngle){
            	
                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
            }
            else{
            	
                checkDiskAngles(diskAngle, segmentBounds);
            }
            
            float startDiskAngle = diskAngle.start;
            float endDiskAngle = diskAngle.end;
            
            float horizontalDiskWidth;
            float verticalDiskWidth;
            
            if (m_preserveDiskWidth){
            
                horizontalDiskWidth = m_preservedHorizontalDiskWidth;
                verticalDiskWidth = m_preservedVerticalDiskWidth;
            
                // A content scale other than 1 multiplies the stored absolute widths, and the
                // scaled values are saved as the new preserved widths. For example, 10 at scale 2
                // becomes 20.
                if (contentScale != 1.0f){
                
                    horizontalDiskWidth *= contentScale;
                    verticalDiskWidth *= contentScale;
                
                    applyPreservedHorizontalDiskWidth(horizontalDiskWidth);
                    applyPreservedVerticalDiskWidth(verticalDiskWidth);
                }
                // Capping at half the bounds keeps the inner radius at or above zero. A width of
                // 20 in 30-wide bounds becomes 15.
                horizontalDiskWidth = Math.min(horizontalDiskWidth, segmentBounds.width / 2.0f);
                verticalDiskWidth = Math.min(verticalDiskWidth, segmentBounds.height / 2.0f);
            }
            else{
            
                RectEx	currentBounds;
            
                currentBounds = segmentBounds();
            
                // Without preserved widths, each width scales with its bounds dimension. A width
                // of 20 at size 100 becomes 30 at size 150, and a zero current size gives width 0.
                if (currentBounds.width != 0.0f){
                	
                	horizontalDiskWidth = horizontalDiskWidth() * segmentBounds.width / currentBounds.width;
                }
                else{
                	
                	horizontalDiskWidth = 0.0f;
                }
            
                if (currentBounds.height != 0.0f){
                	
                	verticalDiskWidth = verticalDiskWidth() * segmentBounds.height / currentBounds.height;
                }
                else{
                	
                	verticalDiskWidth = 0.0f;
                }
            }

            // Passes false for both refresh flags, so neither updateSegments nor
            // updateExtraHandles runs here.
            applyStartDiskAngle(startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, segmentBounds, false, false);
            applyAngleDifferenceWithStartDiskAngle(startDiskAngle,endDiskAngle );
        }
    }
    
	/**
	 * Rebuilds the derived state from the current segments and model. It re-reads the base ratios
	 * (0 when a key is missing), turns them into widths against the outer radii, then reconciles
	 * the preserved widths and the gap.
	 */
	@Override
	protected void applySegments_(){
		
    	float	baseHorizontalDiskWidthRatio;
    	float	baseVerticalDiskWidthRatio;
    	
    	if (segmentCount() == 0){
    		
    		return;
    	}
    	
        baseHorizontalDiskWidthRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO, 0.0f, model());
        baseVerticalDiskWidthRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO, 0.0f, model());

        m_baseHorizontalDiskWidth = baseHorizontalDiskWidthRatio * outsideRadiusX();
        m_baseVerticalDiskWidth   = baseVerticalDiskWidthRatio   * outsideRadiusY();
        updatePreservedDiskWidthsWithBaseBounds(segmentBounds());
        updateAngleDifference();
    }
    
    /**
     * Counts two for the angle handles and one for the width handle, matching the indices that
     * handleTypeFromHandleIndex maps. For example, with both kinds on there are 3 handles.
     */
    @Override
	protected int extraHandleCount_(){
    	
        int		extraHandleCount;

        if (segmentCount() == 0){
        	
            return 0;
        }
        
        extraHandleCount = 0;
        
        if (m_diskAngleHandleEnablement){
        	
            extraHandleCount += 2;
        }
        
        if (m_diskWidthHandleEnablement){
        	
            extraHandleCount += 1;
        }
        
        return extraHandleCount;
    }
    
    /**
     * Returns the current position of the handle at index. Both angle handles sit at the ends of
     * the outer arc and the width handle at the inner ellipse's start-angle point. With no
     * segments, or for an unmapped index, the result is a point with Float.MAX_VALUE in both
     * coordinates.
     */
    @Override
	protected PointF extraHandlePointAtIndex_(int index){
    
        DrDiskShapeHandleType	handleType;
    
        if (segmentCount() == 0){
        	
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);

        switch (handleType){

	        case START_DISK_ANGLE:
	            return startDiskAngleHandlePoint();
	
	        case END_DISK_ANGLE:
	            return endDiskAngleHandlePoint();
	
	        case DISK_WIDTH:
	            return diskWidthHandlePoint();
	
	        default:
	            break;
        }
        
        DrUtLogger.error(0, null);

        return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
    }
    
    /**
     * Handle position for a recorded variation. If checkPropertiesForVariation finds it differs
     * from the current geometry, the handle is placed on the current bounds' ellipse at the
     * variation's angle; the width handle goes on the ellipse inset by the variation's widths, at
     * its start angle. Otherwise the current handle point is returned.
     */
    @Override
	protected PointF extraHandlePointAtIndex_(int index, Map<String, Number> variation){
    
        PointF 		newHandlePoint;
        DrDiskShapeHandleType	handleType;
        Range		diskAngle;
        Extent		size;
        float		startDiskAngle;
        float		endDiskAngle;
        float		horizontalDiskWidth;
        float		verticalDiskWidth;
        RectEx		segmentBounds;
    
        if (segmentCount() == 0){
        	
            return IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        diskAngle = new Range();
        size  = new Extent();

        // Passes false, so preserved widths in the variation are only read and never applied while
        // a position is being computed.
        if (checkPropertiesForVariation(variation, index, diskAngle, size, false)){

            startDiskAngle = diskAngle.start;
            endDiskAngle = diskAngle.end;
            horizontalDiskWidth = size.horizontal;
            verticalDiskWidth = size.vertical;
            segmentBounds = segmentBounds();
            
            switch (handleType){

	            case START_DISK_ANGLE:
	                return DrUtMathUtility.pointOnEllipseWithCenterInDegrees(DrUtMathUtility.centerOfRect(segmentBounds), segmentBounds.width / 2.0f, segmentBounds.height / 2.0f, startDiskAngle);
	
	            case END_DISK_ANGLE:
	                return DrUtMathUtility.pointOnEllipseWithCenterInDegrees(DrUtMathUtility.centerOfRect(segmentBounds), segmentBounds.width / 2.0f, segmentBounds.height / 2.0f, endDiskAngle);
	
	            case DISK_WIDTH:
	                // The width handle always lies on the start-angle ray, just as
	                // diskWidthHandlePoint() does.
	                return DrUtMathUtility.pointOnEllipseWithCenterInDegrees(DrUtMathUtility.centerOfRect(segmentBounds), segmentBounds.width / 2.0f - horizontalDiskWidth, segmentBounds.height / 2.0f - verticalDiskWidth, startDiskAngle);
	
	            default:
	                break;
            }
            
            // Reached only for NONE, because every other case returns.
            DrUtLogger.error(0, null);

            newHandlePoint = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
        }
        else{

            switch (handleType){

	            case START_DISK_ANGLE:
	                newHandlePoint = startDiskAngleHandlePoint();
	                break;
	
	            case END_DISK_ANGLE:
	                newHandlePoint = endDiskAngleHandlePoint();
	                break;
	
	            case DISK_WIDTH:
	                newHandlePoint = diskWidthHandlePoint();
	                break;
	
	            default:
	                DrUtLogger.error(1, null);
	                newHandlePoint = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
	                break;
            }
        }

        return newHandlePoint;
    }
    
    /**
     * Angle handles report m_diskAngleHandleEnablement and the width handle reports
     * m_diskWidthHandleEnablement. Since the mapping yields a type only when its kind is enabled,
     * every mapped index reports true and NONE reports false after logging.
     */
    @Override
	protected boolean extraHandleEnablementAtIndex_(int index){
    
        boolean		extraHandleEnablement;
        DrDiskShapeHandleType	handleType;
    
        extraHandleEnablement = false;
    
        if (segmentCount() != 0){
        	
            handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);

            switch (handleType){

	            case START_DISK_ANGLE:
	            case END_DISK_ANGLE:
	                extraHandleEnablement = m_diskAngleHandleEnablement;
	                break;
	
	            case DISK_WIDTH:
	                extraHandleEnablement = m_diskWidthHandleEnablement;
	                break;
				default:
					DrUtLogger.error(0, null);
					break;
            }
        }
    
        return extraHandleEnablement;
    }
    
    /**
     * Snapshot of the current state for the handle at index. Angle handles record the current
     * angles, plus the bounds size when angles are not preserved. The width handle records either
     * the preserved widths with the content scale, or ratios against the current bounds.
     */
    @Override
	protected Map<String, Number> extraHandleVariationAtIndex_(int index){
    
        DrDiskShapeHandleType	handleType;
        Map<String, Number>		handleVariation;
        Range		diskAngle;
        // These starting values are exactly the ones variationFromStartDiskAngle leaves out, so
        // fields a handle type does not set stay out of the map.
        float		startDiskAngle = 0;
        float		endDiskAngle = 0;
        float		baseWidth = -1;
        float		baseHeight = -1;
        float		horizontalDiskWidthRatio = -1;
        float		verticalDiskWidthRatio = -1;
        float		preservedHorizontalDiskWidth = -1;
        float		preservedVerticalDiskWidth = -1;
        float		contentScale = 1;
    
        handleVariation = null;
        if (segmentCount() == 0){
        	
            return null;
        }
        
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);

        switch (handleType){

	        case START_DISK_ANGLE:
	        case END_DISK_ANGLE:{
	
	            diskAngle = new Range();
	
	            checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
	
				startDiskAngle = diskAngle.start;
				endDiskAngle = diskAngle.end;
	            
	            if (! m_preserveDiskAngle){
	            	
	                // The bounds size is recorded so that checkPropertiesForVariation can rescale
	                // the angles if the bounds have changed by the time the variation is replayed.
	                baseWidth = segmentBounds().width;
	                baseHeight = segmentBounds().height;
	            }
	
	        }
	            break;
	
	        case DISK_WIDTH:{
	
	            if (m_preserveDiskWidth){
	            	
	                preservedHorizontalDiskWidth = m_preservedHorizontalDiskWidth;
	                preservedVerticalDiskWidth = m_preservedVerticalDiskWidth;
	                contentScale = contentScale();
	            }
	            else{
	            	
	                // Example ratio: width 25 on a 200-wide shape gives 25 / 100 = 0.25, clamped
	                // to 0..1.
	                horizontalDiskWidthRatio = diskWidthRatioFromDiskWidth(horizontalDiskWidth(), segmentBounds().width);
	                verticalDiskWidthRatio = diskWidthRatioFromDiskWidth(verticalDiskWidth(), segmentBounds().height);
	
	            }
	        }
	            break;
	
	        default:
	            DrUtLogger.error(0, null);
	            return handleVariation;
        }

        handleVariation = variationFromStartDiskAngle(startDiskAngle, endDiskAngle, baseWidth, baseHeight, horizontalDiskWidthRatio, verticalDiskWidthRatio, preservedHorizontalDiskWidth, preservedVerticalDiskWidth, contentScale);

        return handleVariation;
    }
    
    /**
     * Variation the handle at index would produce if dropped at point, built from the candidate
     * values of checkPropertiesForHandlePoint. The angle case clears the widths and the width case
     * clears the angles, so each map carries only what that handle changes.
     */
    @Override
	protected Map<String, Number> extraHandleVariationAtIndex_(int index, PointF point){
    
        DrDiskShapeHandleType handleType;
        Range diskAngle;
        float startDiskAngle;
        float endDiskAngle;
        Extent diskWidth;
        float horizontalDiskWidth;
        float verticalDiskWidth;
        float baseWidth;
        float baseHeight;
        float horizontalDiskWidthRatio;
        float verticalDiskWidthRatio;
        float contentScale;
    
        if (segmentCount() == 0){
        	
            return null;
        }
        
        diskAngle = new Range();
        diskWidth = new Extent();

        // Reads the out-parameters whatever the returned difference flag is; for NONE they keep
        // their zero defaults, but that case returns null below.
        checkPropertiesForHandlePoint(point, index, diskAngle, diskWidth);
        


		startDiskAngle = diskAngle.start;
		endDiskAngle = diskAngle.end;
        horizontalDiskWidth = diskWidth.horizontal;
        verticalDiskWidth = diskWidth.vertical;
        
        baseWidth = -1.0f;
        baseHeight = -1.0f;
        horizontalDiskWidthRatio = -1.0f;
        verticalDiskWidthRatio = -1.0f;
        contentScale = 1.0f;
        
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        
        switch (handleType){

	        case START_DISK_ANGLE:
	        case END_DISK_ANGLE:
	
	            if (! m_preserveDiskAngle){
	            	
	                baseWidth = segmentBounds().width;
	                baseHeight = segmentBounds().height;
	            }
	
	            horizontalDiskWidth = -1.0f;
	            verticalDiskWidth = -1.0f;
	
	            break;
	
	        case DISK_WIDTH:
	
	            // With preserved widths the candidate absolute widths are stored together with the
	            // current content scale. checkPropertiesForVariation later divides by that scale
	            // to rescale them.
	            if (m_preserveDiskWidth){
	            	
	                contentScale = contentScale();
	            }
	            else{
	            	
	                horizontalDiskWidthRatio = diskWidthRatioFromDiskWidth(horizontalDiskWidth, segmentBounds().width);
	                verticalDiskWidthRatio   = diskWidthRatioFromDiskWidth(verticalDiskWidth, segmentBounds().height);
	
	                horizontalDiskWidth = -1.0f;
	                verticalDiskWidth = -1.0f;
	            }
	
	            // Zero angles are left out of the map, just as the -1 widths are left out in the
	            // angle case.
	            startDiskAngle = 0.0f;
	            endDiskAngle = 0.0f;
	            
	            break;
	
	        default:
	            DrUtLogger.error(0, null);
	            return null;
        }

        return variationFromStartDiskAngle(startDiskAngle, endDiskAngle, baseWidth, baseHeight, horizontalDiskWidthRatio, verticalDiskWidthRatio, horizontalDiskWidth, verticalDiskWidth, contentScale);
    }
    
    /**
     * Replays a variation onto the element. Preserved widths in it are applied (true is passed),
     * and the segments are rebuilt and the gap refreshed only when the variation differs from the
     * current geometry.
     */
    @Override
	protected void setExtraHandleVariation_(Map<String, Number> variation, int index){
    
        float		startDiskAngle;
        float		endDiskAngle;
        float		horizontalDiskWidth;
        float		verticalDiskWidth;
        Range		diskAngle;
        Extent		diskWidth;
    
        if (segmentCount() == 0){
        	
            return;
        }
        
        diskAngle = new Range();
        diskWidth = new Extent();

        if (! checkPropertiesForVariation(variation, index, diskAngle, diskWidth, true)){
        	
            return;
        }
        startDiskAngle = diskAngle.start;
        endDiskAngle = diskAngle.end;
        horizontalDiskWidth = diskWidth.horizontal;
        verticalDiskWidth = diskWidth.vertical;
        applyStartDiskAngle(startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, segmentBounds(), true, true);
        applyAngleDifferenceWithStartDiskAngle(startDiskAngle, endDiskAngle);
    }
    
    /**
     * Compares two variations only in the fields the handle type records, using checkEquality with
     * argument 5 for each. A missing field compares as its reader's default.
     */
    @Override
	protected boolean checkEqualityOfExtraHandleVariation(Map<String, Number> variation1, Map<String, Number> variation2, int index){
    
        DrDiskShapeHandleType handleType;
        float startDiskAngle1;
        float startDiskAngle2;
        float endDiskAngle1;
        float endDiskAngle2;
        float baseWidth1;
        float baseWidth2;
        float baseHeight1;
        float baseHeight2;
        float horizontalDiskWidthRatio1;
        float horizontalDiskWidthRatio2;
        float verticalDiskWidthRatio1;
        float verticalDiskWidthRatio2;
        float preservedHorizontalDiskWidth1;
        float preservedHorizontalDiskWidth2;
        float preservedVerticalDiskWidth1;
        float preservedVerticalDiskWidth2;
        float contentScale1;
        float contentScale2;
    
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);

        switch (handleType){

	        case START_DISK_ANGLE:
	        case END_DISK_ANGLE:
	
	            startDiskAngle1 = startDiskAngleFromVariation(variation1);
	            startDiskAngle2 = startDiskAngleFromVariation(variation2);
	            endDiskAngle1 = endDiskAngleFromVariation(variation1);
	            endDiskAngle2 = endDiskAngleFromVariation(variation2);
	            baseWidth1 = baseWidthFromVariation(variation1);
	            baseWidth2 = baseWidthFromVariation(variation2);
	            baseHeight1 = baseHeightFromVariation(variation1);
	            baseHeight2 = baseHeightFromVariation(variation2);

	            return 	DrUtMathUtility.checkEquality(startDiskAngle1, startDiskAngle2, 5) && 
	            		DrUtMathUtility.checkEquality(endDiskAngle1, endDiskAngle2, 5) && 
	            		DrUtMathUtility.checkEquality(baseWidth1, baseWidth2, 5) && 
	            		DrUtMathUtility.checkEquality(baseHeight1, baseHeight2, 5);
	
	        case DISK_WIDTH:
	
	            horizontalDiskWidthRatio1 = horizontalDiskWidthRatioFromVariation(variation1);
	            // Negative ratios are folded to -1, so any two ratios that stand for "not
	            // recorded" compare equal.
	            if (horizontalDiskWidthRatio1 < 0.0f){
	            	
	                horizontalDiskWidthRatio1 = -1.0f;
	            }
	
	            horizontalDiskWidthRatio2 = horizontalDiskWidthRatioFromVariation(variation2);
	            if (horizontalDiskWidthRatio2 < 0.0f){
	            	
	                horizontalDiskWidthRatio2 = -1.0f;
	            }
	
	            verticalDiskWidthRatio1 = verticalDiskWidthRatioFromVariation(variation1);
	            if (verticalDiskWidthRatio1 < 0.0f){
	            	
	                verticalDiskWidthRatio1 = -1.0f;
	            }
	
	            verticalDiskWidthRatio2 = verticalDiskWidthRatioFromVariation(variation2);
	            if (verticalDiskWidthRatio2 < 0.0f){
	            	
	                verticalDiskWidthRatio2 = -1.0f;
	            }
	
	            preservedHorizontalDiskWidth1 = preservedHorizontalDiskWidthFromVariation(variation1);
	            preservedHorizontalDiskWidth2 = preservedHorizontalDiskWidthFromVariation(variation2);
	            preservedVerticalDiskWidth1 = preservedVerticalDiskWidthFromVariation(variation1);
	            preservedVerticalDiskWidth2 = preservedVerticalDiskWidthFromVariation(variation2);
	            contentScale1 = contentScaleFromVariation(variation1);
	            contentScale2 = contentScaleFromVariation(variation2);

	            return 	DrUtMathUtility.checkEquality(horizontalDiskWidthRatio1, horizontalDiskWidthRatio2, 5) && 
	            		DrUtMathUtility.checkEquality(verticalDiskWidthRatio1, verticalDiskWidthRatio2, 5) && 
	            		DrUtMathUtility.checkEquality(preservedHorizontalDiskWidth1, preservedHorizontalDiskWidth2, 5) && 
	            		DrUtMathUtility.checkEquality(preservedVerticalDiskWidth1, preservedVerticalDiskWidth2, 5) && 
	            		DrUtMathUtility.checkEquality(contentScale1, contentScale2, 5);
	
	        default:
	            DrUtLogger.error(0, null);
	            return false;
        }
    }
    
    /**
     * Decides whether a handle drag counts as a move. Any change of position does. For angle
     * handles with restraint on, an unchanged position still counts when the gap read from the
     * segments disagrees with m_angleDifference. For example, the segments may show a full ring
     * (gap 0) while evaluation has set 360.
     */
    @Override
	protected boolean checkMovementOfExtraHandleAtIndex_(int index, PointF newCenterPoint, PointF oldCenterPoint){
    
        boolean isMovable;
        DrDiskShapeHandleType handleType;
        
    
        isMovable = false;
        if (segmentCount() == 0){
        	
            return isMovable;
        }
        
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);

        switch (handleType){

	        case START_DISK_ANGLE:
	        case END_DISK_ANGLE:

	            if (! DrUtMathUtility.checkEquality(newCenterPoint, oldCenterPoint, 5)){
	            	
	                isMovable = true;
	            }
	            else if (m_restrainAngleHandleMovement){
	
	                Range diskAngle = new Range();
	                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
	
	                // start - end + 360 is the gap as applyAngleDifferenceWithStartDiskAngle
	                // defines it; for example, 30 and 120 give 270.
	                isMovable = DrUtMathUtility.checkEquality(diskAngle.start - diskAngle.end + 360.0f, m_angleDifference, 5) ? false : true;
	            }
	
	            break;
	
	        case DISK_WIDTH:
	            isMovable = DrUtMathUtility.checkEquality(newCenterPoint, oldCenterPoint, 5) ? false : true;
	            break;
	
	        default:
	            DrUtLogger.error(0, null);
	            break;
        }
    
        return isMovable;
    }
    
    /**
     * Constrains a dragged handle point. Angle handles are projected onto the outer ellipse along
     * the ray from the center, and with restraint on they are stopped on the other angle handle
     * rather than crossing it. The width handle goes to the point getNearestPointToSegment returns
     * for the segment from the center to the outer start-angle point.
     */
    @Override
	protected PointF evaluateExtraHandlePoint_(PointF point, int index){
    
        DrDiskShapeHandleType 	handleType;
        float					angleDifference;
        float					angle;
        PointF					centerPoint;
        boolean					start;
        PointF					startPoint;
        PointF					endPoint;
    
        if (segmentCount() == 0){
        	
            return point;
        }
         
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);

        switch (handleType){

	        case START_DISK_ANGLE:
	        case END_DISK_ANGLE:
	
	            centerPoint = DrUtMathUtility.centerOfRect(segmentBounds());
	            // Angle of the pointer around the bounds center, measured from the +x axis.
	            angle = DrUtMathUtility.angleInDegreesMadeByVector(IOSUtil.CGPointMake(1.0f, 0.0f), IOSUtil.CGPointMake(point.x - centerPoint.x, point.y - centerPoint.y));
	            point = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(centerPoint , outsideRadiusX(), outsideRadiusY(), angle);

	            if (m_restrainAngleHandleMovement){
	            	
	                start = (handleType == DrDiskShapeHandleType.START_DISK_ANGLE);
	                startPoint = start ? point : startDiskAngleHandlePoint();
	                endPoint = start ? endDiskAngleHandlePoint() : point;
	                // Signed angle from the end ray to the start ray. When it is negative, adding
	                // 360 gives the new gap.
	                angleDifference = angleDifferenceBetweenStartDiskAnglePoint(startPoint, endPoint, segmentBounds());

	                // Crossing test when the previous gap was at most 180: a non-positive
	                // difference whose jump stays under 180 means the handles crossed. Previous
	                // gap 10 and difference -5 give 5 + 10 = 15 < 180, so the point snaps onto the
	                // other handle and the gap becomes 0, a full ring.
	                if (m_angleDifference <= 180.0f){
	                    if (angleDifference <= 0.0f && -angleDifference + m_angleDifference < 180.0f){
	                    	
	                        point = start ? endPoint : startPoint;
	                        angleDifference = 0.0f;
	                    }
	                }
	                else if (angleDifference >= 0.0f && 360.0f + angleDifference - m_angleDifference < 180.0f){
	                	
	                    // Mirror case for a previous gap above 180. Gap 350 and difference 5 give
	                    // 360 + 5 - 350 = 15 < 180, so the handles snap together and the gap
	                    // becomes 360, an empty sector.
	                    point = start ? endPoint : startPoint;
	                    angleDifference = 360.0f;
	                }
	
	                m_angleDifference = (angleDifference >= 0.0f) ? angleDifference : (angleDifference + 360.0f);
	                // Snaps near-zero and near-360 gaps to the exact values, because
	                // checkPropertiesForHandlePoint tests them with ==.
	                if (DrUtMathUtility.checkEquality(m_angleDifference, 0.0f, 5)){
	                	
	                    m_angleDifference = 0.0f;
	                }
	                else if (DrUtMathUtility.checkEquality(m_angleDifference, 360.0f, 5)){
	                	
	                    m_angleDifference = 360.0f;
	                }
	            }
	
	            break;
	
	        case DISK_WIDTH:
	
	            centerPoint = DrUtMathUtility.centerOfRect(segmentBounds());
	            // Keeps the width handle on its ray from the center through the outer start-angle
	            // point.
	            point = DrUtPathUtility.getNearestPointToSegment(centerPoint, startDiskAngleHandlePoint(), point);
	            break;
	
	        default:
	            DrUtLogger.error(0, null);
	            break;
        }
    
        return point;
    }
    
    /**
     * Discards any gap set during evaluation by re-reading it from the segments.
     */
    @Override
	protected void cancelEvaluationOfExtraHandleAtIndex_(int index){
    
        updateAngleDifference();
    }
    
    
    @Override
	protected boolean editExtraHandleWithVariationAlways_(){
        return m_preserveDiskWidth;
    }
    
    /**
     * Commits a handle drop at point. It derives candidate angles and widths, rebuilds the
     * segments with a full refresh, records the widths as preserved (which sticks only while
     * preserving), and refreshes the gap. Returns false without changes when there are no segments
     * or the candidate matches the current geometry.
     */
    @Override
	protected boolean applyExtraHandlePoint_(PointF point, int index){
        Range		diskAngle;
        Extent		size;

        float		startDiskAngle;
        float		endDiskAngle;
        float		horizontalDiskWidth;
        float		verticalDiskWidth;

        if (segmentCount() == 0){
        	
            return false;
        }
        
        diskAngle = new Range();
        size = new Extent();

        if (! checkPropertiesForHandlePoint(point, index, diskAngle, size)){
        	
            return false;
        }

		startDiskAngle = diskAngle.start;
		endDiskAngle = diskAngle.end;
        horizontalDiskWidth = size.horizontal;
        verticalDiskWidth = size.vertical;

        applyStartDiskAngle(startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, segmentBounds(), true, true);
        applyPreservedHorizontalDiskWidth(horizontalDiskWidth);
        applyPreservedVerticalDiskWidth(verticalDiskWidth);
        // Replaces the gap tracked during the drag with the gap of the committed angles.
        applyAngleDifferenceWithStartDiskAngle(startDiskAngle,endDiskAngle );

        return true;
    }
    
    /**
     * Outline the ring would have in the given bounds and content scale. It is computed like
     * applySegmentBounds_, but it touches neither the segments, the model nor the preserved
     * widths.
     */
    @Override
	protected Path highlightPathWithSegmentBounds_(RectEx segmentBounds, float contentScale){

        Path 	 path;
        float	startDiskAngle;
        float	endDiskAngle;
        float	horizontalDiskWidth;
        float	verticalDiskWidth;
        Range	diskAngle;

        if (segmentCount() == 0){
        	
            return null;
        }

        if (! m_preserveDiskAngle && ! m_preserveDiskWidth){

            return super.highlightPathWithSegmentBounds_(segmentBounds, contentScale);
        }

        diskAngle = new Range();

        if (m_preserveDiskAngle){
        	
            checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
        }
        else{
        	
            checkDiskAngles(diskAngle, segmentBounds);
        }

        

		startDiskAngle = diskAngle.start;
		endDiskAngle = diskAngle.end;

        if (m_preserveDiskWidth){

            horizontalDiskWidth = m_preservedHorizontalDiskWidth;
            verticalDiskWidth = m_preservedVerticalDiskWidth;
        
            if (contentScale != 1.0f){
            
                horizontalDiskWidth *= contentScale;
                verticalDiskWidth *= contentScale;
            }

            horizontalDiskWidth = Math.min(horizontalDiskWidth, segmentBounds.width / 2.0f);
            verticalDiskWidth = Math.min(verticalDiskWidth, segmentBounds.height / 2.0f);
        }
        else{
        
            RectEx		currentBounds;
        
            currentBounds = segmentBounds();
        
            if (currentBounds.width != 0.0f){
            	
                horizontalDiskWidth = horizontalDiskWidth() * segmentBounds.width / currentBounds.width;
            }
            else{
            	
                horizontalDiskWidth = 0.0f;
            }
        
            if (currentBounds.height != 0.0f){
            	
                verticalDiskWidth = verticalDiskWidth() * segmentBounds.height / currentBounds.height;
            }
            else{
            	
                verticalDiskWidth = 0.0f;
            }
        }

        // Builds the outline from throwaway segments for these values.
        path = createPathWithBaseBounds(segmentBounds, startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth);

        return path;
    }
    
    /**
     * Returns the current segment bounds, whatever the point and index.
     */
    @Override
	protected RectEx highlightRectWithExtraHandlePoint_(PointF point, int index){
        
    	return segmentBounds();
    }
    
    /**
     * Preview outline for a handle dropped at point, built from the same candidate values
     * applyExtraHandlePoint_ would commit and drawn in the current bounds.
     */
    @Override
	protected Path highlightPathWithExtraHandlePoint_(PointF point, int index){

        Range		diskAngle;
        Extent		size;
        Path 		path;
    
        if (segmentCount() == 0){
        	
            return null;
        }

        diskAngle = new Range();
        size = new Extent();

        checkPropertiesForHandlePoint(point, index, diskAngle, size);

		path = createPathWithBaseBounds(segmentBounds(), diskAngle.start, diskAngle.end, size.horizontal, size.vertical);

        return path;
    }
	
    
    @Override
	protected Path replacementPath_(){
        
    	return null;
    }
    
    @Override
	protected boolean containsPoint_(PointF point){
        return false;
    }
	
	@Override
	protected void destroy_(){
		
		super.destroy_();
	}

	/**
	 * Creates a segmental-shape model under family and tags it with the disk shape type. Logs an
	 * error and returns null when the base model can't be made.
	 */
	public static IModel newEmptyDiskShapeElementModelWithFamily(IModel family){
    
        IModel 	model;
    
        model = newEmptySegmentalShapeElementModelWithFamily(family);
        if (model != null){

			DrAcModel.setIntPropertyForName("t", DrShapeType.DISK_SHAPE, model);
				
        }
        else{
        	
            DrUtLogger.error(0, null);
        }
        
        
        return model;
    }
    
    /**
     * Builds a disk element from bounds, angles in degrees and width ratios, each ratio a fraction
     * of half the bounds size. Logs an error and returns null for non-finite bounds or a negative
     * size. A model is created only when family is non-null.
     */
    public static DrDiskShapeElement newDiskShapeElementWithBaseBounds(RectEx baseBounds, float startDiskAngleInDegrees, float endDiskAngleInDegrees, float horizontalDiskWidthRatio, float verticalDiskWidthRatio, boolean diskAngleHandleEnablement, boolean diskWidthHandleEnablement, boolean restrainAngleHandleMovement, boolean preserveDiskAngle, boolean preserveDiskWidth, DrStSimplePenStyle simplePenStyle, IModel family, DrModuleContext context, DrEditContext editContext){
    
        DrDiskShapeElement	diskShapeElement = null;
        IModel 		model;
		float		inflowX;
		float		inflowY;
		float		horizontalRatio;
		float		verticalRatio;
		float		outflow[];
    
        if (! DrUtMathUtility.checkFiniteRect(baseBounds)){
        	
            DrUtLogger.error(0, null);
            diskShapeElement = null;
        }
        else if (baseBounds.width < 0.0f || baseBounds.height < 0.0f){
        	
            DrUtLogger.error(1, null);
            diskShapeElement = null;
        }
        else{
        

			outflow = DrUtMathUtility.tempFloatArray();

			inflowX = horizontalDiskWidthRatio;
			outflow[0] = inflowX;

			// Clamps each ratio into 0..1 before construction; a false result is only logged.
			if (! DrUtMathUtility.adjustFloatValue(outflow, 0.0f, 1.0f, -1)){
				
					
			   DrUtLogger.error(2, null);
			}
            
			horizontalRatio = outflow[0];
            
			inflowY = verticalDiskWidthRatio;
			outflow[0] = inflowY;
            
			if (! DrUtMathUtility.adjustFloatValue(outflow, 0.0f, 1.0f, -1)){
            	
			    DrUtLogger.error(3, null);
			}
            
			verticalRatio = outflow[0];
			
            model = family != null ? newEmptyDiskShapeElementModelWithFamily(family) : null;
            
            // Initializes, sets the pen style and builds the segments, in that order. Editing with
            // editContext starts only after the segments exist.
            diskShapeElement = (DrDiskShapeElement)new DrDiskShapeElement().initWithModel(model, context, null);
    
            diskShapeElement.setPenStyle(simplePenStyle);
            diskShapeElement.constructWithBaseBounds(baseBounds, startDiskAngleInDegrees, endDiskAngleInDegrees, horizontalRatio, verticalRatio, diskAngleHandleEnablement, diskWidthHandleEnablement, restrainAngleHandleMovement, preserveDiskAngle, preserveDiskWidth);
            
            if (editContext != null){
            	
                diskShapeElement.editWithContext(editContext);
            }
        }
    
        return diskShapeElement;
    }
    
    /**
     * Sets up a new element. It normalizes the angles, turns the ratios into widths against
     * baseBounds, sets the flags, saves the non-default values, then creates and adds six segments
     * with the model as family and refreshes segments and handles.
     */
    private void constructWithBaseBounds(RectEx baseBounds, float startDiskAngle, float endDiskAngle, float horizontalDiskWidthRatio, float verticalDiskWidthRatio, boolean diskAngleHandleEnablement, boolean diskWidthHandleEnablement, boolean restrainAngleHandleMovement, boolean preserveDiskAngle, boolean preserveDiskWidth){
    
        Range 	diskAngle;
        float	horizontalDiskWidth;
        float	verticalDiskWidth;
        
        if (! diskAngleHandleEnablement && ! diskWidthHandleEnablement){
        	
            // With no handle enabled the restrain flag is cleared before it is stored.
            restrainAngleHandleMovement = false;
        }
        
        diskAngle = new Range(startDiskAngle, endDiskAngle);

        adjustDiskAngles(diskAngle);
        float start = diskAngle.start;
        float end = diskAngle.end;
        // The gap depends only on the two angles, so it can be set before any segment exists.
        applyAngleDifferenceWithStartDiskAngle(start, end);
        horizontalDiskWidth = diskWidthFromDiskWidthRatio(horizontalDiskWidthRatio, baseBounds.width);
        verticalDiskWidth = diskWidthFromDiskWidthRatio(verticalDiskWidthRatio, baseBounds.height);
        
        // The construction widths become the preserved widths when preserving; otherwise the -1
        // sentinel is stored.
        if (preserveDiskWidth){
        	m_preservedHorizontalDiskWidth = horizontalDiskWidth;
        	m_preservedVerticalDiskWidth = verticalDiskWidth;
        }
        else{
        	m_preservedHorizontalDiskWidth = -1.0f;
        	m_preservedVerticalDiskWidth = -1.0f;
        }
        m_diskAngleHandleEnablement   = diskAngleHandleEnablement;
        m_diskWidthHandleEnablement	  = diskWidthHandleEnablement;
        m_restrainAngleHandleMovement = restrainAngleHandleMovement;
        m_preserveDiskAngle			  = preserveDiskAngle;
        m_preserveDiskWidth			  = preserveDiskWidth;
        // The base widths start equal to the construction widths.
        m_baseHorizontalDiskWidth     = horizontalDiskWidth;
        m_baseVerticalDiskWidth		  = verticalDiskWidth;
        
        if (model() != null){
        	
            saveDiskAngleHandleEnablementToModel(model(), m_diskAngleHandleEnablement);
            saveDiskWidthHandleEnablementToModel(model(), m_diskWidthHandleEnablement);
            savePreserveDiskAngleToModel(model(), m_preserveDiskAngle);
            savePreservedHorizontalDiskWidthToModel(model(), m_preservedHorizontalDiskWidth);
            savePreservedVerticalDiskWidthToModel(model(), m_preservedVerticalDiskWidth);
            // The ratios are saved as passed in. This matches what applyBase* would compute: width
            // divided by half the bounds size.
            saveBaseHorizontalDiskWidthRatioToModel(model(), horizontalDiskWidthRatio);
            saveBaseVerticalDiskWidthRatioToModel(model(), verticalDiskWidthRatio);
            saveRestrainAngleHandleMovementToModel(model(), m_restrainAngleHandleMovement);
        }
        
        // The segments are created with the model as their family, unlike the temporary lists
        // built elsewhere with null.
        ArrayList<DrSgSegment> segments = createSegmentsWithBaseBounds(baseBounds, start, end , horizontalDiskWidth, verticalDiskWidth, model());

        for (int i = 0, count = segments.size(); i < count; i++){

            addSegment(segments.get(i));
        }

        updateSegments();
        updateExtraHandles();
    }
    
    /**
     * Both angle handles are the end points of the outer arc. In the empty-sector layout segment 3
     * is a zero-length line at the outer start point, so the two coincide there.
     */
    private PointF startDiskAngleHandlePoint(){
        return segmentAtIndex(3).startPoint();
    }
    
    private PointF endDiskAngleHandlePoint(){
        return segmentAtIndex(3).endPoint();
    }
    
    /**
     * Start of segment 2, which is the inner ellipse point at the start angle in both layouts.
     */
    private PointF diskWidthHandlePoint(){
        return segmentAtIndex(2).startPoint();
    }
    
    /**
     * Segment 1 runs from (cx + inner x radius, cy) to (cx, cy + inner y radius), so its end x and
     * its start y give the center.
     */
    private PointF centerPoint(){
    
        DrSgSegment 	segment;
    
        segment = segmentAtIndex(1);
    
        return IOSUtil.CGPointMake(segment.endPoint().x, segment.startPoint().y);
    }

    /**
     * Start x minus end x of segment 1 equals the inner x radius by construction.
     */
    private float insideRadiusX(){
    
        DrSgSegment segment;
    
        segment = segmentAtIndex(1);
    
        return segment.startPoint().x - segment.endPoint().x;
    }
    
    /**
     * End y minus start y of segment 1 equals the inner y radius by construction.
     */
    private float insideRadiusY(){
    
        DrSgSegment segment;
    
        segment = segmentAtIndex(1);

        return segment.endPoint().y - segment.startPoint().y;
    }
    
    /**
     * Segment 0 is the diagonal of the bounds, so its x extent is the bounds width.
     */
    private float outsideRadiusX(){
    
        DrSgSegment segment;
    
        segment = segmentAtIndex(0);

        return (segment.endPoint().x - segment.startPoint().x) / 2.0f; //全体→半分
    }
    
    private float outsideRadiusY(){
    
        DrSgSegment segment;
        
        segment = segmentAtIndex(0);

        return (segment.endPoint().y - segment.startPoint().y) / 2.0f;
    }
    
    /**
     * Disk width is outer radius minus inner radius; for example, 100 and 75 give 25.
     */
    private float horizontalDiskWidth(){

        return outsideRadiusX() - insideRadiusX();
    }
    
    private float verticalDiskWidth(){

        return outsideRadiusY() - insideRadiusY();
    }
    
    /**
     * Reads the current angles from the outer arc end points, relative to the center. With a
     * non-null baseBounds, the relative points are first scaled per axis by baseBounds size over
     * current bounds size (factor 0 for a zero current size), giving the angles after a resize to
     * baseBounds.
     */
    private void checkDiskAngles(Range diskAngle, RectEx baseBounds){
    
        DrSgSegment segment;
        PointF		centerPoint;
        PointF		startDiskAnglePoint;
        PointF		endDiskAnglePoint;
        float		resizeX;
        float		resizeY;
        RectEx		segmentBounds;

        centerPoint = centerPoint();
        segment = segmentAtIndex(3);
        startDiskAnglePoint = IOSUtil.CGPointMake(segment.startPoint().x - centerPoint.x, segment.startPoint().y - centerPoint.y);
        endDiskAnglePoint  = IOSUtil.CGPointMake(segment.endPoint().x - centerPoint.x, segment.endPoint().y - centerPoint.y);

        if (! IOSUtil.CGRectIsNull(baseBounds)){
        	
            resizeX = 0.0f;
            resizeY = 0.0f;
            segmentBounds = segmentBounds();
            
            if (segmentBounds.width != 0.0){
            	
                resizeX = baseBounds.width / segmentBounds.width;
            }
            
            if (segmentBounds.height != 0.0){
                resizeY = baseBounds.height / segmentBounds.height;
            }
            startDiskAnglePoint.x *= resizeX; startDiskAnglePoint.y *= resizeY;
            endDiskAnglePoint.x *= resizeX; endDiskAnglePoint.y *= resizeY;
        }

        // The points are already relative to the center, so the zero point serves as center.
        checkAnglesOfStartDiskAnglePoint(startDiskAnglePoint, endDiskAnglePoint, IOSUtil.CGPointZero, diskAngle);

        // Equal angles mean either an empty sector or a full ring whose outer arc starts and ends
        // at one point. Only the full ring has a visible segment 3, so only it gets end = start +
        // 360.
        if (diskAngle.start == diskAngle.end && segment.isVisible()){
        	diskAngle.end += 360.0f;
        }

    }
    
    /**
     * Rebuilds the geometry in place. It builds a temporary list without a family, copies each
     * entry into the existing segment at the same index, and destroys the temporary, so the
     * element keeps its own segment objects. If the counts differ, the temporaries are destroyed
     * after logging and nothing changes.
     */
    private void applyStartDiskAngle(float startDiskAngle, float endDiskAngle, float horizontalDiskWidth, float verticalDiskWidth, RectEx baseBounds, boolean updateSegments, boolean updateExtraHandles){
    
        ArrayList<DrSgSegment> segments;
        DrSgSegment	 segment;
    
        segments = createSegmentsWithBaseBounds(baseBounds, startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, null);
    
        if (segments.size() != segmentCount()){
        	
            DrUtLogger.error(0, null);
            
            for (int i = 0, count = segments.size(); i < count; i++){
            	
                segment = segments.get(i);
            	segment.destroy();

            }
        }
        else{
        
        	for (int i = 0, count = segments.size(); i < count; i++){
        		
        		segment = segments.get(i);
        		segment.copyToSegment(segmentAtIndex(i));
        		segment.destroy();
        	}

            // The refresh flags let applySegmentBounds_ rebuild without updating segments or
            // handles, while the other callers pass true for both.
            if (updateSegments){

                updateSegments();
            }

            if (updateExtraHandles){

                updateExtraHandles();
            }
        }

    }
    
    /**
     * Stores a preserved width, saving it to the model only when it changes. While widths are not
     * preserved, any input becomes -1, which removes the model key.
     */
    private void applyPreservedHorizontalDiskWidth(float preservedHorizontalDiskWidth){
    
        if (! m_preserveDiskWidth){
        	
            preservedHorizontalDiskWidth = -1.0f;
        }

        if (m_preservedHorizontalDiskWidth != preservedHorizontalDiskWidth){

            m_preservedHorizontalDiskWidth = preservedHorizontalDiskWidth;

            if (model() != null){
            	
                savePreservedHorizontalDiskWidthToModel(model(), m_preservedHorizontalDiskWidth);
                
            }
        }

    }
    
    /**
     * Vertical counterpart of applyPreservedHorizontalDiskWidth, with the same -1 rule.
     */
    private void applyPreservedVerticalDiskWidth(float preservedVerticalDiskWidth){
    
        if (! m_preserveDiskWidth){
        	
            preservedVerticalDiskWidth = -1.0f;
        }

        if (m_preservedVerticalDiskWidth != preservedVerticalDiskWidth){

            m_preservedVerticalDiskWidth = preservedVerticalDiskWidth;

            if (model() != null){
            	
                savePreservedVerticalDiskWidthToModel(model(), m_preservedVerticalDiskWidth);
            }
        }
 
    }
    
    /**
     * Sets the base width and, with a model, saves it as a ratio to half of baseWidth, or of the
     * current bounds width when baseWidth is negative. The ratio is clamped to 0..Float.MAX_VALUE,
     * not 0..1. For example, 40 against width 200 saves 0.4.
     */
    private void applyBaseHorizontalDiskWidth(float baseHorizontalDiskWidth, float baseWidth){
    
        m_baseHorizontalDiskWidth = baseHorizontalDiskWidth;
        
        if (model() != null){
        	
            if (baseWidth < 0.0f){
            	
                baseWidth = segmentBounds().width;
            }
            saveBaseHorizontalDiskWidthRatioToModel(model(), diskWidthRatioFromDiskWidth(m_baseHorizontalDiskWidth, baseWidth, Float.MAX_VALUE));
        }

    }
    
    /**
     * Vertical counterpart of applyBaseHorizontalDiskWidth, measured against the height.
     */
    private void applyBaseVerticalDiskWidth(float baseVerticalDiskWidth, float baseHeight){
    
        m_baseVerticalDiskWidth = baseVerticalDiskWidth;

        if (model() != null){
            if (baseHeight < 0.0f){
                baseHeight = segmentBounds().height;
            }
            saveBaseVerticalDiskWidthRatioToModel(model(), diskWidthRatioFromDiskWidth(m_baseVerticalDiskWidth, baseHeight, Float.MAX_VALUE));
        }
    }
    
    /**
     * Stores the uncovered gap 360 - (end - start), clamped to 0..360. Start equal to end within
     * checkEquality gives 360 (empty sector), and end equal to start + 360 gives 0 (full ring).
     * For example, 30 and 120 give 270.
     */
    private void applyAngleDifferenceWithStartDiskAngle(float startDiskAngle, float endDiskAngle){
    
        float[]		outflow;
        float		inflowCore;
        float		lowerLimit;
        float		upperLimit;
    
        if (DrUtMathUtility.checkEquality(startDiskAngle, endDiskAngle, 5))
            m_angleDifference = 360.0f;
        else if (DrUtMathUtility.checkEquality(360.0f + startDiskAngle, endDiskAngle, 5)){
        	m_angleDifference = 0.0f;        
        }
        else{
        
            m_angleDifference = startDiskAngle - endDiskAngle + 360.0f;
            outflow = DrUtMathUtility.tempFloatArray();
            inflowCore = m_angleDifference;
            outflow[0] = inflowCore;
        
            lowerLimit = 0.0f;
       
            upperLimit = 360.0f;

            // A false result from the clamp is only logged, and outflow[0] is used either way.
            if (! DrUtMathUtility.adjustFloatValue(outflow, lowerLimit, upperLimit, 5)){
            	
                DrUtLogger.error(0, null);
            }
            
            m_angleDifference = outflow[0];
        }

    }
    
    /**
     * While widths are preserved, each preserved width follows the actual width, except when the
     * actual width is smaller only because it is capped at half the bounds. Preserved 30 in
     * 40-wide bounds with actual 20 stays 30, since 20 is not below 20. An actual width of 12
     * would replace it.
     */
    private void updatePreservedDiskWidthsWithBaseBounds(RectEx baseBounds){
        float horizontalDiskWidth;
        float verticalDiskWidth;
        float halfWidth;
        float halfHeight;
        float preservedHorizontalDiskWidth;
        float preservedVerticalDiskWidth;
    
        if (m_preserveDiskWidth){
        	
            horizontalDiskWidth = horizontalDiskWidth();
            verticalDiskWidth = verticalDiskWidth();
            halfWidth = baseBounds.width / 2.0f;
            halfHeight = baseBounds.height / 2.0f;
            preservedHorizontalDiskWidth = m_preservedHorizontalDiskWidth;
            preservedVerticalDiskWidth = m_preservedVerticalDiskWidth;

            // The second condition excludes a width held down by the half-bounds cap, so the
            // larger preserved value survives until the bounds grow again.
            if (horizontalDiskWidth > preservedHorizontalDiskWidth || (horizontalDiskWidth < preservedHorizontalDiskWidth && horizontalDiskWidth < halfWidth))
                preservedHorizontalDiskWidth = horizontalDiskWidth;
            if (verticalDiskWidth > preservedVerticalDiskWidth || (verticalDiskWidth < preservedVerticalDiskWidth && verticalDiskWidth < halfHeight))
                preservedVerticalDiskWidth = verticalDiskWidth;

            applyPreservedHorizontalDiskWidth(preservedHorizontalDiskWidth);
            applyPreservedVerticalDiskWidth(preservedVerticalDiskWidth);
        }

    }
    
    /**
     * Keeps the base widths in step with a bounds change. A content scale other than 1 only
     * multiplies both base widths, without saving them. Otherwise each axis whose size ratio
     * differs from 1 is updated. Base 20 at width 100 going to 200 becomes 40, saved as 0.4, or
     * stays 20, saved as 0.2, when preserving.
     */
    private void updateBaseDiskWidthsWithBaseBounds(RectEx bounds, float contentScale){
    
        RectEx 	currentSize;
        float	ratio;

        if (contentScale != 1.0f){
        	
            m_baseHorizontalDiskWidth *= contentScale;
            m_baseVerticalDiskWidth *= contentScale;
        }
        else{
        
            currentSize = segmentBounds();
        
            // A zero current size gives ratio 0. That still counts as a change, and without
            // preserving it makes the base width 0.
            if (currentSize.width != 0.0f)
                ratio = bounds.width / currentSize.width;
            else
                ratio = 0.0f;
            if (ratio != 1.0f){
            
                // Preserving keeps the absolute base width but re-saves its ratio against the new
                // size.
                if (m_preserveDiskWidth){
                	
                    applyBaseHorizontalDiskWidth(m_baseHorizontalDiskWidth, bounds.width);
                }
                else{
                	
                    applyBaseHorizontalDiskWidth(m_baseHorizontalDiskWidth * ratio, bounds.width);
                }
            }
        
            if (currentSize.height != 0.0f)
                ratio = bounds.height / currentSize.height;
            else
                ratio = 0.0f;
            if (ratio != 1.0f){
            
                if (m_preserveDiskWidth){
                	
                    applyBaseVerticalDiskWidth(m_baseVerticalDiskWidth, bounds.height);
                }
                else{
                	
                    applyBaseVerticalDiskWidth(m_baseVerticalDiskWidth * ratio, bounds.height);
                }
            }
        }

    }
    
    /**
     * Re-derives m_angleDifference from the outer arc as it currently is.
     */
    private void updateAngleDifference(){
    
        Range		 diskAngle = new Range();
    
        checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
        applyAngleDifferenceWithStartDiskAngle(diskAngle.start, diskAngle.end);
    }
    
    /**
     * Turns a variation back into angles and widths for the handle at index and reports whether
     * they differ from the current geometry. Values within checkEquality of the current ones are
     * replaced by them, so a match reproduces the geometry exactly. Parts the handle type does not
     * record come from the segments. Returns false after logging for an unmapped index or a
     * missing ratio.
     */
    private boolean checkPropertiesForVariation(Map<String, Number> variation, int index, Range diskAngle, Extent diskWidth , boolean applyPreservedDiskWidths){
    
        DrDiskShapeHandleType handleType;
        float startDiskAngle;
        float endDiskAngle;
        float baseWidth;
        float baseHeight;
        float horizontalDiskWidth;
        float verticalDiskWidth;
        float preservedHorizontalDiskWidth;
        float preservedVerticalDiskWidth;
        float contentScale;
        float contentScaleRatio;
        float horizontalDiskWidthRatio;
        float verticalDiskWidthRatio;
        float resizeX;
        float resizeY;
        float currentStartDiskAngle;
        float currentEndDiskAngle;
        PointF startPoint;
        PointF endPoint;
        float currentWidth;
        float currentHeight;
        boolean different;
        
    
        different = false;
    
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);

        switch (handleType){

	        case START_DISK_ANGLE:
	        case END_DISK_ANGLE:
	
	            startDiskAngle = startDiskAngleFromVariation(variation);
	            endDiskAngle = endDiskAngleFromVariation(variation);
	
	            // When angles are not preserved, angles recorded against other bounds are mapped
	            // into the current ones. Points on the unit circle at the recorded angles are
	            // scaled by current size over recorded size per axis, then measured again. A zero
	            // recorded size gives factor 0.
	            if (! m_preserveDiskAngle){
	            	
	                baseWidth = baseWidthFromVariation(variation);
	                baseHeight = baseHeightFromVariation(variation);
	                	resizeX = 0.0f;
	                	resizeY = 0.0f;

	                if (baseWidth != 0.0f){
	                	
	                    resizeX = segmentBounds().width / baseWidth;
	                }
	
	                if (baseHeight != 0.0f){
	                	
	                    resizeY = segmentBounds().height / baseHeight;
	                }

	                if (! DrUtMathUtility.checkEquality(resizeX, 1.0f, 5) || ! DrUtMathUtility.checkEquality(resizeY, 1.0f, 5)){
	                
	                    // a non-empty arc that collapses after resizing becomes a full ring
	                    boolean circlePossible = ((startDiskAngle != endDiskAngle) ? true : false);
	                    startPoint = DrUtMathUtility.pointOnCircleWithCenterInDegrees(IOSUtil.CGPointZero, 1.0f, startDiskAngle);
	                    endPoint   = DrUtMathUtility.pointOnCircleWithCenterInDegrees(IOSUtil.CGPointZero, 1.0f, endDiskAngle);
	                    startPoint.x *= resizeX;
	                    startPoint.y *= resizeY;
	                    endPoint.x *= resizeX;
	                    endPoint.y *= resizeY;
	                    
	                    checkAnglesOfStartDiskAnglePoint(startPoint, endPoint, IOSUtil.CGPointZero, diskAngle);
	                    
						startDiskAngle = diskAngle.start;
						endDiskAngle = diskAngle.end;
	    	                    
	    	            if (startDiskAngle == endDiskAngle && circlePossible){
	                        endDiskAngle += 360.0f;
	                    }
	                }
	            }
	
	            // Reads the current angles only after the variation angles are final, reusing
	            // diskAngle as scratch; the chosen values are written back at the end.
	            checkDiskAngles(diskAngle, IOSUtil.CGRectNull);

	    	                currentStartDiskAngle = diskAngle.start;
	    	                currentEndDiskAngle = diskAngle.end;

					if (DrUtMathUtility.checkEquality(startDiskAngle, currentStartDiskAngle, 5)){
						
					    startDiskAngle = currentStartDiskAngle;
					}
					else{
						
					    different = true;
					}
	    	                
	   	            if (DrUtMathUtility.checkEquality(endDiskAngle, currentEndDiskAngle, 5)){
	                	
	                    endDiskAngle = currentEndDiskAngle;
	                }
	                else{
	                
	                    different = true;
	                }
	   	            // An angle handle leaves the widths as they are.
	   	            horizontalDiskWidth = horizontalDiskWidth();
	    	 		verticalDiskWidth = verticalDiskWidth();

	            break;
	
	        case DISK_WIDTH:
	
	            if (m_preserveDiskWidth){
	            	
	                preservedHorizontalDiskWidth = preservedHorizontalDiskWidthFromVariation(variation);
	                preservedVerticalDiskWidth = preservedVerticalDiskWidthFromVariation(variation);
	                contentScale = contentScaleFromVariation(variation);
	            	contentScaleRatio = 1.0f;
	                
	                // Absolute widths recorded under another content scale are scaled by current
	                // over recorded scale. For example, 10 recorded at scale 1 becomes 20 at scale
	                // 2.
	                if (contentScale != 0.0f){
	                	
	                    contentScaleRatio = contentScale() / contentScale;
	                }

	            	preservedHorizontalDiskWidth *= contentScaleRatio;
	            	preservedVerticalDiskWidth *= contentScaleRatio;
	            
	                // Only setExtraHandleVariation_ passes true, so a replay also restores the
	                // preserved widths, while computing a handle position does not.
	                if (applyPreservedDiskWidths){
	                
	                    applyPreservedHorizontalDiskWidth(preservedHorizontalDiskWidth);
	                    applyPreservedVerticalDiskWidth(preservedVerticalDiskWidth);
	                }
	
	                // Capped at half the current bounds, as in applySegmentBounds_.
	                horizontalDiskWidth = Math.min(preservedHorizontalDiskWidth, segmentBounds().width / 2.0f);
	                verticalDiskWidth = Math.min(preservedVerticalDiskWidth, segmentBounds().height / 2.0f);
	            }
	            else{
	            
	                horizontalDiskWidthRatio = horizontalDiskWidthRatioFromVariation(variation);
	                
	                // Without preserved widths the ratios are required; a missing one reads as -1
	                // and aborts the check.
	                if (horizontalDiskWidthRatio < 0.0f){
	                	
	                    DrUtLogger.error(0, null);
	                    return false;
	                }

	                verticalDiskWidthRatio = verticalDiskWidthRatioFromVariation(variation);
	                if (verticalDiskWidthRatio < 0.0f){
	                	
	                    DrUtLogger.error(1, null);
	                    return false;
	                }

	                horizontalDiskWidth = diskWidthFromDiskWidthRatio(horizontalDiskWidthRatio, segmentBounds().width);
	                verticalDiskWidth = diskWidthFromDiskWidthRatio(verticalDiskWidthRatio, segmentBounds().height);
	            }

	            currentWidth = horizontalDiskWidth();
                currentHeight = verticalDiskWidth();
                
                // Within checkEquality the current width is adopted exactly; otherwise the
                // variation differs.
                if (DrUtMathUtility.checkEquality(horizontalDiskWidth, currentWidth, 5)){
                	
                    horizontalDiskWidth = currentWidth;
                }
                else{
                	
                    different = true;
                }
 
                if (DrUtMathUtility.checkEquality(verticalDiskWidth, currentHeight, 5)){
                	
                    verticalDiskWidth = currentHeight;
                }
                else{
                	
                    different = true;
                }
  
                // A width handle leaves the angles as they are.
                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
                startDiskAngle = diskAngle.start;
				endDiskAngle = diskAngle.end;              

	            break;
	
	        default:
	            DrUtLogger.error(2, null);
	            return false;
        }
        
        diskAngle.start = startDiskAngle;
        diskAngle.end = endDiskAngle;
       	diskWidth.horizontal = horizontalDiskWidth;
   	 	diskWidth.vertical = verticalDiskWidth;

        return different;
    }
    
    /**
     * Derives the angles and widths a handle would produce at handlePoint, fills the
     * out-parameters and returns whether they differ from the current geometry. An unmoved angle
     * handle can still report a change, when the tracked gap calls for a full ring or an empty
     * sector but the segments show the other.
     */
    private boolean checkPropertiesForHandlePoint(PointF handlePoint, int index, Range diskAngle, Extent diskWidth){
    
        DrDiskShapeHandleType handleType;
        float startDiskAngle;
        float endDiskAngle;
        float horizontalDiskWidth;
        float verticalDiskWidth;
        boolean start;
        PointF handlePoint2;
        PointF centerPoint;
        float currentDistance;
        float currentDistanceY;
        float currentDistanceX;
        float outsideRadiusX;
        float outsideRadiusY;
        float insideRadiusX;
        float insideRadiusY;
        float baseRadiusX;
        float baseRadiusY;
        float baseDistance;
        PointF adjustedPoint;
        float[]		outflow;
        float		inflowCore;
    	PointF	startPoint;
    	PointF	endPoint;
    	boolean	different;
        
    
        different = false;
    
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);

        switch (handleType){

	        case START_DISK_ANGLE:
	        case END_DISK_ANGLE:
	
	            checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
	
				startDiskAngle = diskAngle.start;
				endDiskAngle = diskAngle.end;
	    
	            start = (handleType == DrDiskShapeHandleType.START_DISK_ANGLE);
	            // The dragged handle replaces its own end, and the other end stays where the
	            // segments put it.
	            startPoint = start ? handlePoint : startDiskAngleHandlePoint();
	            endPoint = start ? endDiskAngleHandlePoint() : handlePoint;
	            handlePoint2 = start ? startDiskAngleHandlePoint() : endDiskAngleHandlePoint();
	
	            if (DrUtMathUtility.checkEquality(handlePoint, handlePoint2, 5)){
	            	
	                // The segments show an empty sector but the tracked gap is 0, so the result
	                // becomes a full ring; the next branch handles the reverse case.
	                if (startDiskAngle == endDiskAngle && m_angleDifference == 0.0f){
	                	
	                    endDiskAngle += 360.0f;
	                    different = true;
	                }
	                else if (360.0f + startDiskAngle == endDiskAngle && m_angleDifference == 360.0f){
	                	
	                    endDiskAngle = startDiskAngle;
	                    different = true;
	                }
	            }
	            else{
	                different = true;
	                
	                // Measures the angles around the bounds center. Coinciding points give end
	                // equal to start, which becomes a full ring when the tracked gap is 0.
	                checkAnglesOfStartDiskAnglePoint(startPoint, endPoint, DrUtMathUtility.centerOfRect(segmentBounds()), diskAngle);
	                
					startDiskAngle = diskAngle.start;
					endDiskAngle = diskAngle.end;
	                
	                if (startDiskAngle == endDiskAngle && m_angleDifference == 0.0f){
	                	
	                    endDiskAngle += 360.0f;
	                }
	            }

	            horizontalDiskWidth = horizontalDiskWidth();
	            verticalDiskWidth = verticalDiskWidth();
	
	            break;
	
	        case DISK_WIDTH:
	
	            checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
	
				startDiskAngle = diskAngle.start;
				endDiskAngle = diskAngle.end;
	            
	            handlePoint2 = diskWidthHandlePoint();

	            // An unmoved width handle keeps the current widths, and different stays false.
	            if (DrUtMathUtility.checkEquality(handlePoint, handlePoint2, 5)){
	            	
	                horizontalDiskWidth = horizontalDiskWidth();
	                verticalDiskWidth = verticalDiskWidth();

	                break;
	            }
	
	            centerPoint = DrUtMathUtility.centerOfRect(segmentBounds());
	            
	            // A pointer farther from the center than the outer start-angle point is pulled
	            // back to that point, so it is measured as if dropped on the outer ellipse.
	            currentDistance  = DrUtPathUtility.getDistanceBetweenPoints(handlePoint, centerPoint);
	            
	            handlePoint2 = startDiskAngleHandlePoint();      
	            
	            currentDistanceY   = DrUtPathUtility.getDistanceBetweenPoints(handlePoint2, centerPoint);
	            
	            if (currentDistance > currentDistanceY){
	            
	                handlePoint = handlePoint2;
	                currentDistance   = currentDistanceY;
	            }

	            handlePoint2 = diskWidthHandlePoint();       
	            
	            currentDistanceX = DrUtPathUtility.getDistanceBetweenPoints(handlePoint2, centerPoint);


	            outsideRadiusX = outsideRadiusX();
	            outsideRadiusY = outsideRadiusY();
	            insideRadiusX = insideRadiusX();
	            insideRadiusY = insideRadiusY();
	            // The base ellipse sits inside the outer one by the base widths. If either base
	            // radius is not positive, its distance stays 0.
	            baseRadiusX = outsideRadiusX - m_baseHorizontalDiskWidth;
	            
	            baseRadiusY = outsideRadiusY - m_baseVerticalDiskWidth;
	            baseDistance = 0.0f;
	            
	            if (baseRadiusX > 0.0f && baseRadiusY > 0.0f){
	            
	                adjustedPoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(centerPoint, baseRadiusX, baseRadiusY, startDiskAngle);
	            	
	                baseDistance = DrUtPathUtility.getDistanceBetweenPoints(adjustedPoint, centerPoint);
	                
	            }

	            PointF radiiSaver;
	            // The distances along the start ray split the radius into bands, and the pair of
	            // ellipses handed to checkMorphedEllipseRadiuses encloses the pointer distance.
	            // When the base ellipse lies at or beyond the current inner one, the bands run
	            // center to inner, inner to base, and base to outer.
	            if (baseDistance >= currentDistanceX){
	            
	                if (currentDistance >= baseDistance){
	                
	                    radiiSaver = DrUtMathUtility.checkMorphedEllipseRadiuses(centerPoint, handlePoint, baseRadiusX, baseRadiusY, outsideRadiusX, outsideRadiusY);
	                }
	                else if (currentDistance >= currentDistanceX){
	                
	                    radiiSaver = DrUtMathUtility.checkMorphedEllipseRadiuses(centerPoint, handlePoint, insideRadiusX, insideRadiusY, baseRadiusX, baseRadiusY);
	                }
	                else{
	                
	                    radiiSaver = DrUtMathUtility.checkMorphedEllipseRadiuses(centerPoint, handlePoint, 0.0f, 0.0f, insideRadiusX, insideRadiusY);
	                }
	            }
	            else{
	            
	                // Here the base ellipse lies inside the current inner one. Beyond the inner
	                // point the band is inner to outer, between base and inner it is base to
	                // outer, and below the base it is center to base.
	                if (currentDistance >= currentDistanceX){
	                
	                    radiiSaver = DrUtMathUtility.checkMorphedEllipseRadiuses(centerPoint, handlePoint, insideRadiusX, insideRadiusY, outsideRadiusX, outsideRadiusY);
	                }
	                else if (currentDistance >= baseDistance){
	                
	                    radiiSaver = DrUtMathUtility.checkMorphedEllipseRadiuses(centerPoint, handlePoint, baseRadiusX, baseRadiusY, outsideRadiusX, outsideRadiusY);
	                }
	                else{
	                
	                    radiiSaver = DrUtMathUtility.checkMorphedEllipseRadiuses(centerPoint, handlePoint, 0.0f, 0.0f, baseRadiusX, baseRadiusY);
	                }
	            }

				// Widths are outer radius minus the returned radii, clamped below to 0..outer
				// radius. For example, outer 100 and radius 70 give 30.
				horizontalDiskWidth = outsideRadiusX - radiiSaver.x;
				verticalDiskWidth = outsideRadiusY - radiiSaver.y;

	            outflow = DrUtMathUtility.tempFloatArray();
	            
	            inflowCore = horizontalDiskWidth;
	            outflow[0] = inflowCore;
	            
				if (! DrUtMathUtility.adjustFloatValue(outflow, 0.0f, outsideRadiusX, 5)){
	            	
	                DrUtLogger.error(0, null);
	            }
				horizontalDiskWidth = outflow[0];
	            
	            inflowCore = verticalDiskWidth;
	            outflow[0] = inflowCore;
	            
				if (! DrUtMathUtility.adjustFloatValue(outflow, 0.0f, outsideRadiusY, 5)){
	            	
				    DrUtLogger.error(1, null);
				}
				verticalDiskWidth = outflow[0];
	            
	            // A moved width handle always reports a change.
	            different = true;
	            break;
	
	        default:
	            DrUtLogger.error(2, null);
	            return false;
        }

        diskAngle.start = startDiskAngle;
        diskAngle.end = endDiskAngle;
       	diskWidth.horizontal = horizontalDiskWidth;
   	 	diskWidth.vertical = verticalDiskWidth;
        return different;
    }
    
    // Segments: 0 bounds diagonal, 1 inside radii, 2 edge to outer arc start, 3 outer arc, 4 edge to inner arc start, 5 inner arc.
    private static ArrayList<DrSgSegment> createSegmentsWithBaseBounds(RectEx baseBounds, float startDiskAngle, float endDiskAngle, float horizontalDiskWidth, float verticalDiskWidth, IModel family){
    
    
        float centerX;
        float centerY;
        PointF centerPoint;
        float outsideRadiusX;
        float outsideRadiusY;
        float insideRadiusX;
        float insideRadiusY;
        PointF startPoint;
        PointF endPoint;
        boolean segmentsVisible;
    
        PointF startPoint2;
        PointF endPoint2;
        DrSgSegment segment;
        DrSgSegment segment2;
        DrSgSegment segment3;
        
    
        // Snaps angles within checkEquality of equal, or of a full turn apart, to exact forms,
        // because the layout below tests them with != and ==.
        if (DrUtMathUtility.checkEquality(startDiskAngle, endDiskAngle, 5)){
        	
            endDiskAngle = startDiskAngle; 
        }
        else if (DrUtMathUtility.checkEquality(360.0f + startDiskAngle, endDiskAngle, 5)){     
        	
            endDiskAngle = startDiskAngle + 360.0f;
            startDiskAngle = endDiskAngle - 360.0f;
        }
        
        centerX = IOSUtil.CGRectGetMidX(baseBounds);
        centerY = IOSUtil.CGRectGetMidY(baseBounds);
        centerPoint = IOSUtil.CGPointMake(centerX, centerY);
        // Outer radii are half the bounds and inner radii are outer minus the widths. A width
        // equal to half the bounds therefore puts the inner ellipse at the center.
        outsideRadiusX = baseBounds.width / 2.0f;
        outsideRadiusY = baseBounds.height / 2.0f;
        insideRadiusX = outsideRadiusX - horizontalDiskWidth;
        insideRadiusY = outsideRadiusY - verticalDiskWidth;

        ArrayList<DrSgSegment> segments = new ArrayList<DrSgSegment>();
     
        // Segment 0 is the bounds diagonal; segments 1 through 5 are all marked not boundable, in
        // both layouts.
        segment = DrSgSegment.newSegmentWithFamily(family);
    
        segment.setIsVisible(false);
        segment.setLine(IOSUtil.CGPointMake(baseBounds.x, baseBounds.y), IOSUtil.CGPointMake(IOSUtil.CGRectGetMaxX(baseBounds), IOSUtil.CGRectGetMaxY(baseBounds)));
        segments.add(segment);
        segment = DrSgSegment.newSegmentWithFamily(family);
        segment.setIsVisible(false);
        segment.setIsBoundable(false);
        // Encodes the center and inner radii that centerPoint(), insideRadiusX() and
        // insideRadiusY() read back.
        segment.setLine(IOSUtil.CGPointMake(centerX + insideRadiusX, centerY), IOSUtil.CGPointMake(centerX, centerY + insideRadiusY));
        segments.add(segment);
        if (startDiskAngle != endDiskAngle){
        	
            DrSgSegment outsideSegment;
            DrSgSegment insideSegment;
            
            outsideSegment = DrSgSegment.newSegmentWithFamily(family);
            outsideSegment.setIsBoundable(false);
            // The outer arc runs from start to end. The inner arc runs back from end to start with
            // the opposite flag, so the outline goes out along the outer arc and returns along the
            // inner one.
            outsideSegment.setEllipseArcInDegrees(centerPoint, outsideRadiusX, outsideRadiusY, startDiskAngle, endDiskAngle, true);

            insideSegment = DrSgSegment.newSegmentWithFamily(family);
            insideSegment.setIsBoundable(false);
            // If either inner radius is 0, the inner arc collapses to an invisible point at the
            // center, which makes a pie slice.
            if (insideRadiusX != 0.0f && insideRadiusY != 0.0f){
            
                insideSegment.setEllipseArcInDegrees(centerPoint, insideRadiusX, insideRadiusY, endDiskAngle, startDiskAngle, false);
            }
            else{
            
                insideSegment.setLine(centerPoint, centerPoint);
                insideSegment.setIsVisible(false);
            }

            // For a full ring the two radial edges lie on the same ray and are hidden.
            segmentsVisible = (endDiskAngle != 360.0f + startDiskAngle) ? true : false;       
            
            // Edge into the outer arc, starting at the inner start-angle point; that start is the
            // width handle position.
            startPoint = insideSegment.endPoint();
                
            endPoint = outsideSegment.startPoint();
     
            segment = DrSgSegment.newSegmentWithFamily(family);
            segment.setIsVisible(segmentsVisible);
            segment.setIsBoundable(false);
            segment.setLine(startPoint, endPoint);
            segments.add(segment);
            segments.add(outsideSegment);

            // Edge from the outer arc's end back to the start of the inner arc.
            startPoint = outsideSegment.endPoint();
            
            endPoint = insideSegment.startPoint();
            segment = DrSgSegment.newSegmentWithFamily(family);
            segment.setIsVisible(segmentsVisible);
            segment.setIsBoundable(false);
            segment.setLine(startPoint, endPoint);
            segments.add(segment);
            segments.add(insideSegment);
        }
        else{
        
            // Empty sector: a visible radial line goes out and back along the start angle.
            // Invisible zero-length segments keep the count at six, and keep indices 2 and 3 on
            // the inner and outer start points that the handle accessors read.
            startPoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(centerPoint, insideRadiusX, insideRadiusY, startDiskAngle);
            endPoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(centerPoint, outsideRadiusX, outsideRadiusY, startDiskAngle);
        	
            segment2 = DrSgSegment.newSegmentWithFamily(family);
            segment2.setIsBoundable(false);
            segment2.setLine(startPoint, endPoint);
            segments.add(segment2);

            segment2 = DrSgSegment.newSegmentWithFamily(family);
            segment2.setIsVisible(false);
            segment2.setIsBoundable(false);
            segment2.setLine(endPoint, endPoint);
            segments.add(segment2);
            
            startPoint2 =endPoint;
            endPoint2 = startPoint;
            segment3 = DrSgSegment.newSegmentWithFamily(family);
            segment3.setIsBoundable(false);
            segment3.setLine(startPoint2, endPoint2);
            segments.add(segment3);

            segment3 = DrSgSegment.newSegmentWithFamily(family);
            segment3.setIsVisible(false);
            segment3.setIsBoundable(false);
            segment3.setLine(startPoint, startPoint);
            segments.add(segment3);
        }

        return segments;
    }
    
    /**
     * Builds a throwaway segment list and appends each segment in order to a new Path, passing one
     * running point that starts at NaN. Each temporary segment is destroyed right after use.
     */
    private static Path createPathWithBaseBounds(RectEx baseBounds, float startDiskAngle, float endDiskAngle, float horizontalDiskWidth, float verticalDiskWidth){
    
        Path path;
        PointF currentPoint;
        PointF max = new PointF(Float.NaN, Float.NaN);
        
    
        ArrayList<DrSgSegment> segments = createSegmentsWithBaseBounds(baseBounds, startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, null);
        
        path = Path.create();
        
        currentPoint = max;

        for (int i = 0, count = segments.size(); i < count; i++){

            DrSgSegment segment = segments.get(i);
            segment.addToPath(path, currentPoint);
            segment.destroy();
        }

        return path;
    }
    
    

    
    /**
     * Normalizes both angles with adjustDegree and orders them so that end follows start. Equal
     * inputs stay equal, giving an empty sector. Distinct inputs that normalize to the same angle
     * become a full turn, and a normalized end below start gets 360 added.
     */
    private static void adjustDiskAngles(Range diskAngle){
    
        float startDiskAngle;
        float endDiskAngle;

        startDiskAngle = DrUtMathUtility.adjustDegree(diskAngle.start);
        endDiskAngle   = DrUtMathUtility.adjustDegree(diskAngle.end);
    
        if (diskAngle.start != diskAngle.end){
        	
            if (startDiskAngle == endDiskAngle){
            	
                endDiskAngle = startDiskAngle + 360.0f;
            }
            else if (startDiskAngle > endDiskAngle){
            	
                endDiskAngle += 360.0f;
            }
        }
        
        diskAngle.start = startDiskAngle;
        diskAngle.end = endDiskAngle;

    }
    
    /**
     * Start is the angle of the start point around centerPoint, measured from +x and wrapped to be
     * non-negative. End is start plus the sweep from the start ray to the end ray, also wrapped,
     * so end never lies below start. For example, start 30 with a sweep reported as -60 gives 30 +
     * 300 = 330.
     */
    private static void checkAnglesOfStartDiskAnglePoint(PointF startDiskAnglePoint, PointF endDiskAnglePoint, PointF centerPoint, Range diskAngle){
 
        PointF startPoint;
        PointF endPoint;
        PointF originPoint;
        float angle;
        
        startPoint = IOSUtil.copy(startDiskAnglePoint);
        endPoint = IOSUtil.copy(endDiskAnglePoint);
        startPoint.x -= centerPoint.x;
        startPoint.y -= centerPoint.y;
        endPoint.x -= centerPoint.x;
        endPoint.y -= centerPoint.y;

        originPoint = IOSUtil.CGPointMake(1.0f, 0.0f);

    
        angle = DrUtMathUtility.angleInDegreesMadeByVector(originPoint, startPoint);
        if (angle < 0.0f){
        	
            angle += 360.0f;
        }
        diskAngle.start = angle;
    
        angle = DrUtMathUtility.angleInDegreesMadeByVector(startPoint, endPoint);
        if (angle < 0.0f){
        	
            angle += 360.0f;
        }
        diskAngle.end = diskAngle.start + angle;
    }
    
    /**
     * Signed angle from the end ray to the start ray around the bounds center. It is not wrapped,
     * so its sign tells evaluateExtraHandlePoint_ which side the handles are on.
     */
    private static float angleDifferenceBetweenStartDiskAnglePoint(PointF startDiskAnglePoint, PointF endDiskAnglePoint, RectEx baseBounds){
    
        float centerX;
        float centerY;
        PointF startPoint;
        PointF endPoint;
    
        centerX = IOSUtil.CGRectGetMidX(baseBounds);
        centerY = IOSUtil.CGRectGetMidY(baseBounds);
        startPoint = IOSUtil.CGPointMake(startDiskAnglePoint.x - centerX, startDiskAnglePoint.y - centerY);
        endPoint = IOSUtil.CGPointMake(endDiskAnglePoint.x - centerX, endDiskAnglePoint.y - centerY);
        return DrUtMathUtility.angleInDegreesMadeByVector(endPoint, startPoint);
    }
    
    /**
     * Index 0 is the end angle handle when angle handles are on, and otherwise the width handle.
     * Index 1 is the start angle handle, and index 2 is the width handle only when both kinds are
     * on. With only width enabled, index 0 is DISK_WIDTH and indices 1 and 2 are NONE.
     */
    private static DrDiskShapeHandleType handleTypeFromHandleIndex(int handleIndex, boolean diskAngleHandleEnablement, boolean diskWidthHandleEnablement){
    
        switch (handleIndex){

        case 0:
            if (diskAngleHandleEnablement)
                return DrDiskShapeHandleType.END_DISK_ANGLE;
            if (diskWidthHandleEnablement)
                return DrDiskShapeHandleType.DISK_WIDTH;
            break;

        case 1:
            if (diskAngleHandleEnablement)
                return DrDiskShapeHandleType.START_DISK_ANGLE;
            break;

        case 2:
            if (diskAngleHandleEnablement && diskWidthHandleEnablement)
                return DrDiskShapeHandleType.DISK_WIDTH;
            break;
        }
        
        return DrDiskShapeHandleType.NONE;
    }
    
    /**
     * A ratio is a fraction of half the base size: 0.25 with base 200 gives 25, and a ratio of 1
     * puts the inner ellipse at the center.
     */
    private static float diskWidthFromDiskWidthRatio(float diskWidthRatio, float baseWidth){
        return (diskWidthRatio *baseWidth) / 2.0f;    	
    }
    
    private static float diskWidthRatioFromDiskWidth(float diskWidth, float baseWidth){
    	return diskWidthRatioFromDiskWidth(diskWidth, baseWidth, 1.0f);
    }
    
    /**
     * Inverse of diskWidthFromDiskWidthRatio, clamped to 0..maxRatio; a zero base gives 0. For
     * example, 25 against 200 gives 25 / 100 = 0.25.
     */
    private static float diskWidthRatioFromDiskWidth(float diskWidth, float baseWidth, float maxRatio){
        
    	float	outflow[];
        float	inflowX;
    	float	ratio;
    	
        ratio = baseWidth != 0.0f ? diskWidth / (baseWidth / 2.0f): 0.0f;
        outflow = DrUtMathUtility.tempFloatArray();
        
        inflowX = ratio;
        outflow[0] = inflowX;
        
        if (! DrUtMathUtility.adjustFloatValue(outflow, 0.0f,  maxRatio, 5)){
        	
            DrUtLogger.error(0, null);
        }
        ratio = outflow[0];
        
        return ratio;
    }
    
    /**
     * Builds the map a handle records, leaving out zero angles, negative base sizes and preserved
     * widths, ratios outside 0..1, and a content scale of 1. The readers below return the matching
     * defaults for missing keys.
     */
    private static HashMap<String, Number> variationFromStartDiskAngle(float startDiskAngle, float endDiskAngle, float baseWidth, float baseHeight, float horizontalDiskWidthRatio, float verticalDiskWidthRatio, float preservedHorizontalDiskWidth, float preservedVerticalDiskWidth, float contentScale){
    
        HashMap<String, Number>	variation;
        
        variation = new HashMap<String, Number>();

        if (startDiskAngle != 0.0f){
        	
            variation.put(VARIATION_KEY_START_DISK_ANGLE, startDiskAngle);
        }
        
        if (endDiskAngle != 0.0f){
        	
            variation.put(VARIATION_KEY_END_DISK_ANGLE, endDiskAngle);
        }

        if (baseWidth >= 0.0f){
        	
            variation.put(VARIATION_KEY_BASE_WIDTH, baseWidth);
        }
        
        if (baseHeight >= 0.0f){
        	
            variation.put(VARIATION_KEY_BASE_HEIGHT, baseHeight);
        }
        
        if (horizontalDiskWidthRatio >= 0.0f && horizontalDiskWidthRatio <= 1.0f){
        	
            variation.put(VARIATION_KEY_HORIZONTAL_DISK_WIDTH_RATIO, horizontalDiskWidthRatio);
        }
        
        if (verticalDiskWidthRatio >= 0.0f && verticalDiskWidthRatio <= 1.0f){
        	
            variation.put(VARIATION_KEY_VERTICAL_DISK_WIDTH_RATIO, verticalDiskWidthRatio);
        }
        
        if (preservedHorizontalDiskWidth >= 0.0f){
        	
            variation.put(VARIATION_KEY_PRESERVED_HORIZONTAL_DISK_WIDTH, preservedHorizontalDiskWidth);
        }
        
        if (preservedVerticalDiskWidth >= 0.0f){
        	
            variation.put(VARIATION_KEY_PRESERVED_VERTICAL_DISK_WIDTH, preservedVerticalDiskWidth);
        }
        
        if (contentScale != 1.0f){
        	
            variation.put(VARIATION_KEY_CONTENT_SCALE, contentScale);
        }

        return variation;
    }
    
    /**
     * A missing start angle reads as 0, the same value the builder leaves out.
     */
    private static float startDiskAngleFromVariation(Map<String, Number> variation){
    	
    	Number	value;
    	float	angle;

		angle = 0.0f;
        value = variation.get(VARIATION_KEY_START_DISK_ANGLE);
        
        if (value != null){
        	
            angle = value.floatValue();
        }
       
        return angle;
    }
    
    private static float endDiskAngleFromVariation(Map<String, Number> variation){
    	
    	Number	value;
    	float	angle;

		angle = 0.0f;
        value = variation.get(VARIATION_KEY_END_DISK_ANGLE);
        
        if (value != null){
        	
            angle = value.floatValue();
        }
        
        return angle;
    }
    
    /**
     * A missing base size reads as -1, which checkPropertiesForVariation turns into a negative
     * resize factor.
     */
    private static float baseWidthFromVariation(Map<String, Number> variation){
    	
    	Number value;
    	float width;

        width = -1.0f;
        value = variation.get(VARIATION_KEY_BASE_WIDTH);
        
		if (value != null){
			
		    width = value.floatValue();
		}
        
        return width;
    }
    
    private static float baseHeightFromVariation(Map<String, Number> variation){
       
    	Number	value;
    	float	height;

        height = -1.0f;
        value = variation.get(VARIATION_KEY_BASE_HEIGHT);
        
        if (value != null){
        	
            height = value.floatValue();
        }
        
        return height;
    }
    

    

    
    /**
     * A missing ratio reads as -1. A stored ratio is clamped to 0..1, and a false clamp result is
     * only logged.
     */
    private static float horizontalDiskWidthRatioFromVariation(Map<String, Number> variation){

        Number	value;
        float	outflow[];
        float	inflowX;
        
        float	ratio;
        
        ratio = -1.0f;

        value = variation.get(VARIATION_KEY_HORIZONTAL_DISK_WIDTH_RATIO);
        
        if (value != null){
        	
            ratio = value.floatValue();
            outflow = DrUtMathUtility.tempFloatArray();
            inflowX = ratio;
            outflow[0] = inflowX;
                
            if (! DrUtMathUtility.adjustFloatValue(outflow, 0f, 1.0f, -1)){
            	
                DrUtLogger.error(0, null);
            }
            
            ratio =outflow[0];
        }
        
        return ratio;
    }
    
    private static float verticalDiskWidthRatioFromVariation(Map<String, Number> variation){
    	
        Number	value;
        float	outflow[];
        float	inflowY;
        float	ratio;

        ratio = -1.0f;

        value = variation.get(VARIATION_KEY_VERTICAL_DISK_WIDTH_RATIO);

        if (value != null){
        	
            ratio = value.floatValue();
            outflow = DrUtMathUtility.tempFloatArray();
  
            inflowY = ratio;
            outflow[0] = inflowY;
                
            if (! DrUtMathUtility.adjustFloatValue(outflow, 0.0f, 1.0f, -1)){
            	
                DrUtLogger.error(0, null);
            }
            
            ratio = outflow[0];
        }
        
        return ratio;
    }
    
    /**
     * A missing or negative preserved width reads as -1; a negative stored value is logged first.
     */
    private static float preservedHorizontalDiskWidthFromVariation(Map<String, Number> variation){

        Number	value;
        float	width;

        width = -1.0f;

        value = variation.get(VARIATION_KEY_PRESERVED_HORIZONTAL_DISK_WIDTH);
        
        if (value != null){
        	
            width = value.floatValue();
        
            if (width < 0.0f){
            	
                DrUtLogger.error(0, null);
                width = -1.0f;
            }
        }
        
        return width;
    }
    
    private static float preservedVerticalDiskWidthFromVariation(Map<String, Number> variation){
    	
        Number	value;
        float	width;

        width = -1.0f;

        value = variation.get(VARIATION_KEY_PRESERVED_VERTICAL_DISK_WIDTH);
        
        if (value != null){
        	
            width = value.floatValue();
        
            if (width < 0.0f){
            	
                DrUtLogger.error(0, null);
                width = -1.0f;
            }
        }
        
        return width;
    }
    
    /**
     * A missing content scale reads as 1, and a stored 0 is replaced by 1 after logging, since the
     * value is used as a divisor.
     */
    private static float contentScaleFromVariation(Map<String, Number> variation){
        
        Number	value;
        float	contentScale;

        contentScale = 1.0f;
        value = variation.get(VARIATION_KEY_CONTENT_SCALE);
        
        if (value != null){
        	
            contentScale = value.floatValue();
        
            if (contentScale == 0.0f){
            	
                DrUtLogger.error(0, null);
                contentScale = 1.0f;
            }
        }

        return contentScale;
    }
    
    /**
     * Stores only the non-default false. True removes the key, so it reads back as the default
     * true.
     */
    private static void saveDiskAngleHandleEnablementToModel(IModel model, boolean diskAngleHandleEnablement){
        if (model != null){
        	
            if (! diskAngleHandleEnablement){
            	
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_DISK_ANGLE_HANDLE_ENABLEMENT, false, model);
            }
            else{
            	
                DrAcModel.removePropertyForName(MODEL_PROPERTY_DISK_ANGLE_HANDLE_ENABLEMENT, model);
            }
        }

    }
    
    private static void saveDiskWidthHandleEnablementToModel(IModel model, boolean diskWidthHandleEnablement){
       
        if (model != null){
        	
            if (! diskWidthHandleEnablement){
            	
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_DISK_WIDTH_HANDLE_ENABLEMENT, false, model);
            }
            else{
            	
                DrAcModel.removePropertyForName(MODEL_PROPERTY_DISK_WIDTH_HANDLE_ENABLEMENT, model);
            }
        }

    }
    
    private static void savePreserveDiskAngleToModel(IModel model, boolean preserveDiskAngle){
        if (model != null){
        	
            if (! preserveDiskAngle){
            	
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_PRESERVE_DISK_ANGLE, false, model);
            }
            else{
            	
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVE_DISK_ANGLE, model);
            }
        }

    }
    
    /**
     * Non-negative widths are stored; a negative one removes the key, which reads back as -1.
     */
    private static void savePreservedHorizontalDiskWidthToModel(IModel model, float preservedHorizontalDiskWidth){
        if (model != null){
        	
            if (preservedHorizontalDiskWidth >= 0.0f){
            	
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_HORIZONTAL_DISK_WIDTH, preservedHorizontalDiskWidth, model);
            }
            else{
            	
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_HORIZONTAL_DISK_WIDTH, model);
            }
        }

    }
    
    private static void savePreservedVerticalDiskWidthToModel(IModel model, float preservedVerticalDiskWidth){
        if (model != null){
        	
            if (preservedVerticalDiskWidth >= 0.0f){
            	
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_VERTICAL_DISK_WIDTH, preservedVerticalDiskWidth, model);
            }
            else{
            	
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_VERTICAL_DISK_WIDTH, model);
            }
        }
     }
    
    /**
     * A zero ratio removes the key, which reads back as 0.
     */
    private static void saveBaseHorizontalDiskWidthRatioToModel(IModel model, float baseHorizontalDiskWidthRatio){
        if (model != null){
        	
            if (baseHorizontalDiskWidthRatio != 0.0f){
            	
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO, baseHorizontalDiskWidthRatio, model);
            }
            else{
            	
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO, model);
            }
        }

    }
    
    private static void saveBaseVerticalDiskWidthRatioToModel(IModel model, float baseVerticalDiskWidthRatio){
        if (model != null){
        	
            if (baseVerticalDiskWidthRatio != 0.0f){
            	
                DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO, baseVerticalDiskWidthRatio, model);
            }
            else{
            	
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO, model);
            }
        }
    }
    
    /**
     * Stores only false; true removes the key, matching the default true used on load.
     */
    private static void saveRestrainAngleHandleMovementToModel(IModel model, boolean restrainAngleHandleMovement){
        if (model != null){
        	
            if (! restrainAngleHandleMovement){
            	
                DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_RESTRAIN_ANGLE_HANDLE_MOVEMENT, false, model);
            }
            else{
            	
                DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTRAIN_ANGLE_HANDLE_MOVEMENT, model);
            }
        }
    }

  
}
