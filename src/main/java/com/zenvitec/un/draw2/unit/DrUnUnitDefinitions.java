/*
 * Holds the fixed settings of the drawing units as constants of one interface: format version
 * numbers, touch and gesture thresholds, default pen styles for each stroke kind, and the widths,
 * dashes, colors and alphas of the eraser, lasso, rubber band, frames, long-press effect and mask.
 * Nothing here runs code; other classes read the fields, and each field of an interface is
 * implicitly public, static and final, so the repeated modifiers change nothing. Most colors are
 * spread over three int component fields in the 0x00 to 0xff range, with a float alpha field from
 * 0.0 to 1.0 beside them. Primitive and String fields are compile-time constants that the Java
 * compiler copies into each class that reads them, so a changed value reaches those classes only
 * once they are recompiled too.
 */
package com.zenvitec.un.draw2.unit;

import android.graphics.PointF;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.style.pen.DrStArrowPenStyle;
import com.zenvitec.un.draw2.library.style.pen.DrStCalligraphicInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStFountainInkType;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

import java.util.ArrayList;

/**
 * 設計定数
 */
public interface DrUnUnitDefinitions {

    /**
     * VERSION, DIRECTION_VERSION and PARTS_VERSION are separate counters with the values 5, 2 and
     * 3, so raising one leaves the others as they are.
     */
    public  static final  int  VERSION = 5;

    public  static final  int  DIRECTION_VERSION = 2;

    public  static final  int  PARTS_VERSION = 3;

    /**
     * PASTEBOARD_DATA_VERSION below is 3, one above this old value of 2; the two are independent
     * literals, so raising the current version does not move this one.
     */
    public  static final  int  PASTEBOARD_DATA_OLD_VERSION = 2;

    public  static final  int  PASTEBOARD_DATA_VERSION = 3;

    /**
     * リビジョン番号
     */
    public  static final  int  REVISION = 0;

    /**
     * A compile-time boolean, so an if on it is a constant condition in Java, and a reading class
     * compiled while it is false may have such blocks left out of its bytecode.
     */
    public  static final  boolean  ENABLE_LOGGER = true;

    public  static final  boolean  AUTO_CLIPPING = true;

    /**
     * Declared double unlike the float thresholds around it; LONG_PRESS_EFFECT_DURATION further
     * down is 0.4, half of this 0.8, but the two are separate literals and do not follow each
     * other.
     */
    public  static final  double  LONG_PRESS_DURATION = 0.8;

    /**
     * 10.0 like TAP_THRESHOLD and the eraser, lasso and rubber band movement thresholds, yet each
     * is its own literal, so changing one leaves the others at 10.0.
     */
    public  static final  float  LONG_PRESS_MOVEMENT = 10.0f;

    public  static final  int  PERMITTED_FINGER_COUNT = 1;

    public  static final  int  MIN_EXTERNAL_FINGER_NUMBER = 100000;

    public  static final  boolean  RESTRICT_PEN_TO_REGISTERED_ID = true;

    public  static final  boolean  RECOGNIZE_MOUSE = false;

    public  static final  float  MESH_SIZE_MAGNIFICATION_RATE = 10.0f;

    public  static final  float  UNCANCEL_THRESHOLD = 20.0f;

    public  static final  float  HIT_TEST_MARGIN = 15.0f;

    public  static final  float  TAP_THRESHOLD = 10.0f;

    /**
     * Two reducer deltas of very different size, 0.25 and 0.0001, a ratio of 2500 to 1.
     */
    public  static final  float  REDUCER_DELTA = 0.25f;

    public  static final  float  REDUCER_REALTIME_DELTA = 0.0001f;

    public  static final  float  SYSTEM_PEN_LINE_DASH_BASE_INTERVAL_1 = 10.0f;

    public  static final  float  SYSTEM_PEN_LINE_DASH_BASE_INTERVAL_2 = 5.0f;

    public  static final  float  MIN_PEN_SIZE = 0.02f;

    /**
     * Float.MAX_VALUE leaves pen size with no practical upper bound; float arithmetic past it
     * gives infinity, for example MAX_PEN_SIZE * 2 evaluates to Float.POSITIVE_INFINITY rather
     * than a larger finite number.
     */
    public  static final  float  MAX_PEN_SIZE = Float.MAX_VALUE;

    public  static final  float  PARTS_OPTIMIZATION_RATIO = 0.7f;

    public  static final  int  ROTATION_STEP = 45;

    public  static final  float  HIGHLIGHT_MIN_LINE_WIDTH = 0.3f;

    public  static final  float  HIGHLIGHT_DROP_SHADOW_BLUR = 6.0f;

    public  static final  float  HIGHLIGHT_BASE_MARGIN = 3.0f;

    /**
     * Components of the first highlight color, 255, 0, 0 in decimal.
     */
    public  static final  int  HIGHLIGHT_BASE_COLOR_RED = 0xff;

    public  static final  int  HIGHLIGHT_BASE_COLOR_GREEN = 0x00;

    public  static final  int  HIGHLIGHT_BASE_COLOR_BLUE = 0x00;

    /**
     * The second highlight color repeats the first, 255, 0, 0, through separate literals, so the
     * two can be changed apart.
     */
    public  static final  int  HIGHLIGHT_BASE_COLOR_2_RED = 0xff;

    public  static final  int  HIGHLIGHT_BASE_COLOR_2_GREEN = 0x00;

    public  static final  int  HIGHLIGHT_BASE_COLOR_2_BLUE = 0x00;

    /**
     * The third highlight color is 0x5a, 0xe6, 0x5a, that is 90, 230, 90 in decimal.
     */
    public  static final  int  HIGHLIGHT_BASE_COLOR_3_RED = 0x5a;

    public  static final  int  HIGHLIGHT_BASE_COLOR_3_GREEN = 0xe6;

    public  static final  int  HIGHLIGHT_BASE_COLOR_3_BLUE = 0x5a;

    /**
     * Two highlight alphas, 1.0 and 0.5, each inside the 0.0 to 1.0 range that the other alpha
     * fields here also keep.
     */
    public  static final  float  HIGHLIGHT_BASE_ALPHA = 1.0f;

    public  static final  float  HIGHLIGHT_EDIT_ALPHA = 0.5f;

    public  static final  float  HIGHLIGHT_IMAGE_SURPLUS_RATIO = 0.25f;

    public  static final  float  HIGHLIGHT_IMAGE_UPDATE_THRESHOLD = 1.0f;

    /**
     * PointF has public mutable x and y fields, so final fixes only the reference; a write to this
     * shared offset's x or y is seen by every reader of the constant.
     */
    public  static final  PointF  HIGHLIGHT_DROP_SHADOW_OFFSET = new PointF(0.0f, 0.0f);

    /**
     * Smoothness is an int per stroke kind: 4 for simple strokes, 3 for calligraphic, and 1 each
     * for fountain, eraser and lasso.
     */
    public  static final  int  SIMPLE_STROKE_SMOOTHNESS = 4;

    public  static final  int  CALLIGRAPHIC_STROKE_SMOOTHNESS = 3;

    public  static final  int  FOUNTAIN_STROKE_SMOOTHNESS = 1;

    public  static final  int  ERASER_SMOOTHNESS = 1;

    public  static final  int  LASSO_SMOOTHNESS = 1;

    public  static final  float  CALLIGRAPHIC_STROKE_PEN_ANGLE = 225.0f;

    public  static final  float  CALLIGRAPHIC_STROKE_PEN_RATE = 0.03f;

    public  static final  float  CALLIGRAPHER_INFERENCE_RATIO = 5.0f;

    public  static final  float  MIDDLE_POINT_SMOOTHER_INFERENCE_RATIO_1 = 2.0f;

    public  static final  float  MIDDLE_POINT_SMOOTHER_INFERENCE_RATIO_2 = 2.3f;

    public  static final  float  FOUNTAINER_SC_DISTANCE = 5.0f;

    public  static final  float  FOUNTAINER_WC_DISTANCE = 20.0f;

    /**
     * The six fountain stay and run deltas all hold 35.0 and the six matching rates below all hold
     * 0.2, each as its own literal, so a change to one phase leaves the others unchanged.
     */
    public  static final  float  FOUNTAIN_STROKE_BEGIN_STAY_DELTA = 35.0f;

    public  static final  float  FOUNTAIN_STROKE_BEGIN_RUN_DELTA = 35.0f;

    public  static final  float  FOUNTAIN_STROKE_END_STAY_DELTA = 35.0f;

    public  static final  float  FOUNTAIN_STROKE_END_RUN_DELTA = 35.0f;

    public  static final  float  FOUNTAIN_STROKE_TAIL_STAY_DELTA = 35.0f;

    public  static final  float  FOUNTAIN_STROKE_TAIL_RUN_DELTA = 35.0f;

    public  static final  float  FOUNTAIN_STROKE_BEGIN_STAY_RATE = 0.2f;

    public  static final  float  FOUNTAIN_STROKE_BEGIN_RUN_RATE = 0.2f;

    public  static final  float  FOUNTAIN_STROKE_END_STAY_RATE = 0.2f;

    public  static final  float  FOUNTAIN_STROKE_END_RUN_RATE = 0.2f;

    public  static final  float  FOUNTAIN_STROKE_TAIL_STAY_RATE = 0.2f;

    public  static final  float  FOUNTAIN_STROKE_TAIL_RUN_RATE = 0.2f;

    /**
     * The fountain stay and run factors differ by phase: begin 1.5 and 0.9, end 1.2 and 1.2, tail
     * 0.9 and 0.9.
     */
    public  static final  float  FOUNTAIN_STROKE_TRANS = 0.33f;

    public  static final  float  FOUNTAIN_STROKE_BEGIN_STAY = 1.5f;

    public  static final  float  FOUNTAIN_STROKE_BEGIN_RUN = 0.9f;

    public  static final  float  FOUNTAIN_STROKE_END_STAY = 1.2f;

    public  static final  float  FOUNTAIN_STROKE_END_RUN = 1.2f;

    public  static final  float  FOUNTAIN_STROKE_TAIL_STAY = 0.9f;

    public  static final  float  FOUNTAIN_STROKE_TAIL_RUN = 0.9f;

    /**
     * Default simple stroke style: round cap and join, a null dash array, fill type NONE and a
     * null fill color list.
     */
    public  static final  LineCap  SIMPLE_STROKE_LINE_CAP = LineCap.ROUND;

    public  static final  LineJoin  SIMPLE_STROKE_LINE_JOIN = LineJoin.ROUND;

    /**
     * Null rather than an empty array, so reading its length without a null check throws
     * NullPointerException.
     */
    public  static final  float[]  SIMPLE_STROKE_LINE_DASH = null;

    public  static final  DrStSimplePenStyle.FillType  SIMPLE_STROKE_FILL_TYPE = DrStSimplePenStyle.FillType.NONE;

    /**
     * Typed as an ArrayList but set to null, so a reader must check for null before iterating or
     * calling size on it.
     */
    public  static final  ArrayList<Integer>  SIMPLE_STROKE_FILL_COLORS = null;

    /**
     * Calligraphic and fountain strokes each take the STANDARD value of their own ink type enum.
     */
    public  static final  DrStCalligraphicInkType  CALLIGRAPHIC_STROKE_INK_TYPE = DrStCalligraphicInkType.STANDARD;

    public  static final  DrStFountainInkType  FOUNTAIN_STROKE_INK_TYPE = DrStFountainInkType.STANDARD;

    /**
     * Arrow strokes use a BUTT cap where simple strokes use ROUND, with the same round join, null
     * dash, NONE fill type and null fill colors.
     */
    public  static final  LineCap  ARROW_STROKE_LINE_CAP = LineCap.BUTT;

    public  static final  LineJoin  ARROW_STROKE_LINE_JOIN = LineJoin.ROUND;

    public  static final  float[]  ARROW_STROKE_LINE_DASH = null;

    public  static final  DrStSimplePenStyle.FillType  ARROW_STROKE_FILL_TYPE = DrStSimplePenStyle.FillType.NONE;

    public  static final  ArrayList<Integer>  ARROW_STROKE_FILL_COLORS = null;

    /**
     * Both the arrow head type and the head position default to NONE.
     */
    public  static final  DrStArrowPenStyle.DrStArrowHeadType  ARROW_STROKE_HEAD_TYPE = DrStArrowPenStyle.DrStArrowHeadType.NONE;

    public  static final  DrStArrowPenStyle.DrStArrowHeadPosition  ARROW_STROKE_HEAD_POSITION = DrStArrowPenStyle.DrStArrowHeadPosition.NONE;

    /**
     * Each of the four stroke kinds, simple, arrow, calligraphic and fountain, gets its own black
     * color with all components 0x00, a width of 2.0 and a line alpha of 1.0, spread over separate
     * fields.
     */
    public  static final  int  SIMPLE_STROKE_LINE_COLOR_RED = 0x00;

    public  static final  int  SIMPLE_STROKE_LINE_COLOR_GREEN = 0x00;

    public  static final  int  SIMPLE_STROKE_LINE_COLOR_BLUE = 0x00;

    public  static final  int  ARROW_STROKE_LINE_COLOR_RED = 0x00;

    public  static final  int  ARROW_STROKE_LINE_COLOR_GREEN = 0x00;

    public  static final  int  ARROW_STROKE_LINE_COLOR_BLUE = 0x00;

    public  static final  int  CALLIGRAPHIC_STROKE_LINE_COLOR_RED = 0x00;

    public  static final  int  CALLIGRAPHIC_STROKE_LINE_COLOR_GREEN = 0x00;

    public  static final  int  CALLIGRAPHIC_STROKE_LINE_COLOR_BLUE = 0x00;

    public  static final  int  FOUNTAIN_STROKE_LINE_COLOR_RED = 0x00;

    public  static final  int  FOUNTAIN_STROKE_LINE_COLOR_GREEN = 0x00;

    public  static final  int  FOUNTAIN_STROKE_LINE_COLOR_BLUE = 0x00;

    public  static final  float  SIMPLE_STROKE_LINE_WIDTH = 2.0f;

    public  static final  float  ARROW_STROKE_LINE_WIDTH = 2.0f;

    public  static final  float  CALLIGRAPHIC_STROKE_LINE_WIDTH = 2.0f;

    public  static final  float  FOUNTAIN_STROKE_LINE_WIDTH = 2.0f;

    public  static final  float  SIMPLE_STROKE_LINE_ALPHA = 1.0f;

    public  static final  float  ARROW_STROKE_LINE_ALPHA = 1.0f;

    public  static final  float  CALLIGRAPHIC_STROKE_LINE_ALPHA = 1.0f;

    public  static final  float  FOUNTAIN_STROKE_LINE_ALPHA = 1.0f;

    /**
     * Fill alpha 0.0 for both simple and arrow strokes, matching their NONE fill type above.
     */
    public  static final  float  SIMPLE_STROKE_FILL_ALPHA = 0.0f;

    public  static final  float  ARROW_STROKE_FILL_ALPHA = 0.0f;

    public  static final  float  ERASER_MOVEMENT_THRESHOLD = 10.0f;

    /**
     * Eraser line: width 25.0, alpha 0.5 and color 0xbb, 0xbb, 0xc4, that is 187, 187, 196, with
     * its round cap and join and null dash defined further down.
     */
    public  static final  float  ERASER_LINE_WIDTH = 25.0f;

    public  static final  float  ERASER_LINE_ALPHA = 0.5f;

    public  static final  int  ERASER_LINE_COLOR_RED = 0xbb;

    public  static final  int  ERASER_LINE_COLOR_GREEN = 0xbb;

    public  static final  int  ERASER_LINE_COLOR_BLUE = 0xc4;

    /**
     * Lasso line: width 3.0, butt cap, miter join, dash intervals of 3.0 and 3.0, alpha 0.5 and
     * color 102, 102, 255.
     */
    public  static final  float  LASSO_MOVEMENT_THRESHOLD = 10.0f;

    public  static final  float  LASSO_LINE_WIDTH = 3.0f;

    public  static final  LineCap  LASSO_LINE_CAP = LineCap.BUTT;

    public  static final  LineJoin  LASSO_LINE_JOIN = LineJoin.MITER;

    public  static final  float  LASSO_LINE_DASH_INTERVAL_1 = 3.0f;

    public  static final  float  LASSO_LINE_DASH_INTERVAL_2 = 3.0f;

    public  static final  float[]  LASSO_LINE_DASH = null;

    public  static final  float  LASSO_LINE_ALPHA = 0.5f;

    public  static final  int  LASSO_LINE_COLOR_RED = 0x66;

    public  static final  int  LASSO_LINE_COLOR_GREEN = 0x66;

    public  static final  int  LASSO_LINE_COLOR_BLUE = 0xff;

    /**
     * Lasso fill: alpha 0.5 and color 0xdd, 0xf7, 0xff; the long-press effect below repeats these
     * line and fill values through its own fields, so the two do not change together.
     */
    public  static final  float  LASSO_FILL_ALPHA = 0.5f;

    public  static final  int  LASSO_FILL_COLOR_RED = 0xdd;

    public  static final  int  LASSO_FILL_COLOR_GREEN = 0xf7;

    public  static final  int  LASSO_FILL_COLOR_BLUE = 0xff;

    /**
     * Image names for the rubber band handles; the X and Y resize handles share the string
     * resize_midpoint, while the corner resize handles use resize_corner.
     */
    public  static final  String  RUBBER_BAND_EXTRA_HANDLE_IMAGE_NAME = "rubberband_extra_handle";

    public  static final  String  RUBBER_BAND_XY_RESIZE_HANDLE_IMAGE_NAME = "resize_corner";

    public  static final  String  RUBBER_BAND_X_RESIZE_HANDLE_IMAGE_NAME = "resize_midpoint";

    public  static final  String  RUBBER_BAND_Y_RESIZE_HANDLE_IMAGE_NAME = "resize_midpoint";

    public  static final  String  RUBBER_BAND_UPPER_SCALE_HANDLE_IMAGE_NAME = "scale_upper_left";

    public  static final  String  RUBBER_BAND_LOWER_SCALE_HANDLE_IMAGE_NAME = "scale_lower_right";

    public  static final  String  RUBBER_BAND_LEFT_ROTATE_HANDLE_IMAGE_NAME = "rotate_left";

    public  static final  String  RUBBER_BAND_RIGHT_ROTATE_HANDLE_IMAGE_NAME = "rotate_right";

    public  static final  String  RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_IMAGE_NAME = "step_rotate_left";

    public  static final  String  RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_IMAGE_NAME = "step_rotate_right";

    /**
     * 80 by 80, twice each side of MIN_RUBBER_BAND_SIZE at 40 by 40.
     */
    public  static final  SizeF  MIN_EXTRA_HANDLEABLE_SIZE = new SizeF(80.0f, 80.0f);

    /**
     * Rubber band frame: butt cap, miter join, dash intervals 6.0 and 4.0, alpha 0.8 and color
     * 0x99, 0xaa, 0xff; its width of 3.0 is defined further down beside the rasterized image
     * values.
     */
    public  static final  LineCap  RUBBER_BAND_FRAME_LINE_CAP = LineCap.BUTT;

    public  static final  LineJoin  RUBBER_BAND_FRAME_LINE_JOIN = LineJoin.MITER;

    public  static final  float  RUBBER_BAND_FRAME_LINE_DASH_INTERVAL_1 = 6.0f;

    public  static final  float  RUBBER_BAND_FRAME_LINE_DASH_INTERVAL_2 = 4.0f;

    public  static final  float[]  RUBBER_BAND_FRAME_LINE_DASH = null;

    public  static final  float  RUBBER_BAND_FRAME_LINE_ALPHA = 0.8f;

    public  static final  int  RUBBER_BAND_FRAME_LINE_COLOR_RED = 0x99;

    public  static final  int  RUBBER_BAND_FRAME_LINE_COLOR_GREEN = 0xaa;

    public  static final  int  RUBBER_BAND_FRAME_LINE_COLOR_BLUE = 0xff;

    public  static final  float  RUBBER_BAND_ADSORPTION_MARGIN = 10.0f;

    /**
     * Frame paddings differ by frame: rubber band 17.0, group 9.0, unit 3.0 and shape 3.5.
     */
    public  static final  float  RUBBER_BAND_FRAME_PADDING = 17.0f;

    public  static final  float  RUBBER_BAND_MOVEMENT_THRESHOLD = 10.0f;

    /**
     * Each handle kind pairs its positions with a single function type; the two X resize handles
     * sit at the frame left and right and are both RESIZE_X.
     */
    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_X_RESIZE_HANDLE_POSITION_0 = DrOvRubberBandHandle.Position.FRAME_LEFT;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_X_RESIZE_HANDLE_POSITION_1 = DrOvRubberBandHandle.Position.FRAME_RIGHT;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_X_RESIZE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.RESIZE_X;

    /**
     * The two Y resize handles sit at the frame top and bottom and are both RESIZE_Y.
     */
    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_Y_RESIZE_HANDLE_POSITION_0 = DrOvRubberBandHandle.Position.FRAME_TOP;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_Y_RESIZE_HANDLE_POSITION_1 = DrOvRubberBandHandle.Position.FRAME_BOTTOM;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_Y_RESIZE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.RESIZE_Y;

    /**
     * Four corner handles, indexed 0 to 3 as left top, left bottom, right top and right bottom,
     * all of function type RESIZE.
     */
    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_0 = DrOvRubberBandHandle.Position.FRAME_LEFT_TOP;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_1 = DrOvRubberBandHandle.Position.FRAME_LEFT_BOTTOM;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_2 = DrOvRubberBandHandle.Position.FRAME_RIGHT_TOP;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_XY_RESIZE_HANDLE_POSITION_3 = DrOvRubberBandHandle.Position.FRAME_RIGHT_BOTTOM;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_XY_RESIZE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.RESIZE;

    /**
     * Two scale handles outside the frame at opposite corners, left top and right bottom, both of
     * function type SCALE.
     */
    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_UPPER_SCALE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_LEFT_TOP;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_UPPER_SCALE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.SCALE;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_LOWER_SCALE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_RIGHT_BOTTOM;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_LOWER_SCALE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.SCALE;

    /**
     * Rotate handles sit at OUTSIDE_LEFT and OUTSIDE_RIGHT; the step rotate handles below use the
     * OUTSIDE_2 positions on the same sides with STEP_ROTATE.
     */
    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_LEFT_ROTATE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_LEFT;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_LEFT_ROTATE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.ROTATE;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_RIGHT_ROTATE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_RIGHT;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_RIGHT_ROTATE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.ROTATE;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_2_LEFT;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_LEFT_STEP_ROTATE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.STEP_ROTATE;

    public  static final  DrOvRubberBandHandle.Position  RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_POSITION = DrOvRubberBandHandle.Position.OUTSIDE_2_RIGHT;

    public  static final  DrOvRubberBandHandle.FunctionType  RUBBER_BAND_RIGHT_STEP_ROTATE_HANDLE_FUNCTION_TYPE = DrOvRubberBandHandle.FunctionType.STEP_ROTATE;

    public  static final  SizeF  MIN_RUBBER_BAND_SIZE = new SizeF(40.0f, 40.0f);

    /**
     * Rasterized image values: margin 3.0, base size 94.0, and two scale bounds named max and min
     * holding 1.5 and 3.5.
     */
    public  static final  float  RASTERIZED_IMAGE_MARGIN = 3.0f;

    public  static final  float  RASTERIZED_IMAGE_BASE_SIZE = 94.0f;

    public  static final  float  RASTERIZED_IMAGE_MAX_SCALE = 1.5f;

    public  static final  float  RASTERIZED_IMAGE_MIN_SCALE = 3.5f;

    public  static final  float  RUBBER_BAND_FRAME_LINE_WIDTH = 3.0f;

    /**
     * Group frame: butt cap, miter join, dash intervals 3.0 and 2.0, alpha 0.75, color 0x99, 0x33,
     * 0xff and width 2.0.
     */
    public  static final  LineCap  GROUP_FRAME_LINE_CAP = LineCap.BUTT;

    public  static final  LineJoin  GROUP_FRAME_LINE_JOIN = LineJoin.MITER;

    public  static final  float  GROUP_FRAME_LINE_DASH_INTERVAL_1 = 3.0f;

    public  static final  float  GROUP_FRAME_LINE_DASH_INTERVAL_2 = 2.0f;

    public  static final  float[]  GROUP_FRAME_LINE_DASH = null;

    public  static final  float  GROUP_FRAME_LINE_ALPHA = 0.75f;

    public  static final  int  GROUP_FRAME_LINE_COLOR_RED = 0x99;

    public  static final  int  GROUP_FRAME_LINE_COLOR_GREEN = 0x33;

    public  static final  int  GROUP_FRAME_LINE_COLOR_BLUE = 0xff;

    public  static final  float  GROUP_FRAME_LINE_WIDTH = 2.0f;

    public  static final  float  GROUP_FRAME_PADDING = 9.0f;

    /**
     * Unit frame: dash intervals 3.0 and 1.0, line alpha 0.5, color 0x33, 0x33, 0xff and width
     * 2.0, plus a fill of 0xff, 0x00, 0x00 at alpha 0.1.
     */
    public  static final  LineCap  UNIT_FRAME_LINE_CAP = LineCap.BUTT;

    public  static final  LineJoin  UNIT_FRAME_LINE_JOIN = LineJoin.MITER;

    public  static final  float  UNIT_FRAME_LINE_DASH_INTERVAL_1 = 3.0f;

    public  static final  float  UNIT_FRAME_LINE_DASH_INTERVAL_2 = 1.0f;

    public  static final  float[]  UNIT_FRAME_LINE_DASH = null;

    public  static final  float  UNIT_FRAME_LINE_ALPHA = 0.5f;

    public  static final  int  UNIT_FRAME_LINE_COLOR_RED = 0x33;

    public  static final  int  UNIT_FRAME_LINE_COLOR_GREEN = 0x33;

    public  static final  int  UNIT_FRAME_LINE_COLOR_BLUE = 0xff;

    public  static final  float  UNIT_FRAME_LINE_WIDTH = 2.0f;

    public  static final  float  UNIT_FRAME_PADDING = 3.0f;

    public  static final  float  UNIT_FRAME_FILL_ALPHA = 0.1f;

    public  static final  int  UNIT_FRAME_FILL_COLOR_RED = 0xff;

    public  static final  int  UNIT_FRAME_FILL_COLOR_GREEN = 0x00;

    public  static final  int  UNIT_FRAME_FILL_COLOR_BLUE = 0x00;

    /**
     * Shape frame: width 1.0, line alpha 0.5 and color 0xff, 0x96, 0x00; the extra handle color
     * repeats these three components in separate fields and has no alpha field of its own.
     */
    public  static final  LineCap  SHAPE_FRAME_LINE_CAP = LineCap.BUTT;

    public  static final  LineJoin  SHAPE_FRAME_LINE_JOIN = LineJoin.MITER;

    public  static final  float  SHAPE_FRAME_LINE_WIDTH = 1.0f;

    public  static final  float  SHAPE_FRAME_PADDING = 3.5f;

    public  static final  float[]  SHAPE_FRAME_LINE_DASH = null;

    public  static final  float  SHAPE_FRAME_LINE_ALPHA = 0.5f;

    public  static final  int  SHAPE_FRAME_LINE_COLOR_RED = 0xff;

    public  static final  int  SHAPE_FRAME_LINE_COLOR_GREEN = 0x96;

    public  static final  int  SHAPE_FRAME_LINE_COLOR_BLUE = 0x00;

    public  static final  int  SHAPE_EXTRA_HANDLE_COLOR_RED = 0xff;

    public  static final  int  SHAPE_EXTRA_HANDLE_COLOR_GREEN = 0x96;

    public  static final  int  SHAPE_EXTRA_HANDLE_COLOR_BLUE = 0x00;

    public  static final  LineCap  ERASER_LINE_CAP = LineCap.ROUND;

    public  static final  LineJoin  ERASER_LINE_JOIN = LineJoin.ROUND;

    public  static final  float[]  ERASER_LINE_DASH = null;

    /**
     * Long-press effect: duration 0.4, circle radius 25.0 and line width 3.0, with butt cap, miter
     * join and dash intervals 3.0 and 3.0.
     */
    public  static final  double  LONG_PRESS_EFFECT_DURATION = 0.4;

    public  static final  float  LONG_PRESS_EFFECT_CIRCLE_RADIUS = 25.0f;

    public  static final  float  LONG_PRESS_EFFECT_LINE_WIDTH = 3.0f;

    public  static final  LineCap  LONG_PRESS_EFFECT_LINE_CAP = LineCap.BUTT;

    public  static final  LineJoin  LONG_PRESS_EFFECT_LINE_JOIN = LineJoin.MITER;

    public  static final  float  LONG_PRESS_EFFECT_LINE_DASH_INTERVAL_1 = 3.0f;

    public  static final  float  LONG_PRESS_EFFECT_LINE_DASH_INTERVAL_2 = 3.0f;

    public  static final  float[]  LONG_PRESS_EFFECT_LINE_DASH = null;

    public  static final  float  LONG_PRESS_EFFECT_LINE_ALPHA = 0.5f;

    public  static final  int  LONG_PRESS_EFFECT_LINE_COLOR_RED = 0x66;

    public  static final  int  LONG_PRESS_EFFECT_LINE_COLOR_GREEN = 0x66;

    public  static final  int  LONG_PRESS_EFFECT_LINE_COLOR_BLUE = 0xff;

    public  static final  float  LONG_PRESS_EFFECT_FILL_ALPHA = 0.5f;

    public  static final  int  LONG_PRESS_EFFECT_FILL_COLOR_RED = 0xdd;

    public  static final  int  LONG_PRESS_EFFECT_FILL_COLOR_GREEN = 0xf7;

    public  static final  int  LONG_PRESS_EFFECT_FILL_COLOR_BLUE = 0xff;

    /**
     * Mask line and fill both use 0x33, that is 51, for all three components, with line alpha 0.4
     * and fill alpha 0.2.
     */
    public  static final  float  MASK_LINE_WIDTH = 1.0f;

    public  static final  LineCap  MASK_LINE_CAP = LineCap.BUTT;

    public  static final  LineJoin  MASK_LINE_JOIN = LineJoin.MITER;

    public  static final  float[]  MASK_LINE_DASH = null;

    public  static final  float  MASK_LINE_ALPHA = 0.4f;

    public  static final  int  MASK_LINE_COLOR_RED = 0x33;

    public  static final  int  MASK_LINE_COLOR_GREEN = 0x33;

    public  static final  int  MASK_LINE_COLOR_BLUE = 0x33;

    public  static final  float  MASK_FILL_ALPHA = 0.2f;

    public  static final  int  MASK_FILL_COLOR_RED = 0x33;

    public  static final  int  MASK_FILL_COLOR_GREEN = 0x33;

    public  static final  int  MASK_FILL_COLOR_BLUE = 0x33;

    /**
     * Overlay IDs: external is -1, outside the positive values, and default is 1.
     */
    public  static final  int  OVERLAY_ID_EXTERNAL = -1;

    public  static final  int  OVERLAY_ID_DEFAULT = 1;

    /**
     * Layer IDs take each value from 1 to 8 exactly once: stroke, lasso, eraser, rubber band,
     * highlight, highlight image, effect and mask.
     */
    public  static final  int  LAYER_ID_STROKE = 1;

    public  static final  int  LAYER_ID_LASSO = 2;

    public  static final  int  LAYER_ID_ERASER = 3;

    public  static final  int  LAYER_ID_RUBBER_BAND = 4;

    public  static final  int  LAYER_ID_HIGHLIGHT = 5;

    public  static final  int  LAYER_ID_HIGHLIGHT_IMAGE = 6;

    public  static final  int  LAYER_ID_EFFECT = 7;

    public  static final  int  LAYER_ID_MASK = 8;
}
