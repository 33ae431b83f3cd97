/*
 * Defines the rubber-band enums. HandleType lists the handle kinds, ending in a sentinel, and
 * ActionType names the kind of result. In Activity, each single-handle constant is 1 shifted by
 * its HandleType ordinal, and each group constant ORs those values together. Activity bits and
 * HandleType ordinals must stay aligned, because RbHandleStyle.setImage tests bit i against handle
 * index i.
 */
package com.zenvitec.rb;

// ****************************************************************
//
// RbConstants
//
// ================================================================
public class RbConstants
{
    //--------
    public enum HandleType
    {
        Move,

        Resize_Left,
        Resize_Right,
        Resize_Top,
        Resize_Bottom,

        Resize_UpperLeft,
        Resize_UppderRight,
        Resize_LowerLeft,
        Resize_LowerRight,

        Scale_UppderLeft,
        Scale_LowerRight,

        Rotate_Left,
        Rotate_Right,
        StepRotate_Left,
        StepRotate_Right,

        END_OF_HandleType;
        /**
         * Returns the sentinel's ordinal, which is 15 here (Move through StepRotate_Right). New
         * kinds must be declared before END_OF_HandleType, or they fall outside the arrays sized
         * by this count.
         */
        public static int count()
        {
            return RbConstants.HandleType.END_OF_HandleType.ordinal();
        }
    }

    public enum ActionType
    {
        REACTED,
        MOVED,
        RESIZED,
        ROTATED
    }

    public enum Activity
    {
        NONE                         (0),

        /**
         * BODY is 1<<0 = 1 and HANDLE_LEFT is 2, rising up to HANDLE_STEP_ROTATION_RIGHT = 1<<14 =
         * 16384. The values fit in an int only while there are fewer than 32 handle kinds.
         */
        BODY                         (1<<HandleType.Move.ordinal()),

        HANDLE_LEFT                  (1<<HandleType.Resize_Left.ordinal()),
        HANDLE_RIGHT                 (1<<HandleType.Resize_Right.ordinal()),
        HANDLE_TOP                   (1<<HandleType.Resize_Top.ordinal()),
        HANDLE_BOTTOM                (1<<HandleType.Resize_Bottom.ordinal()),

        HANDLE_UPPER_LEFT            (1<<HandleType.Resize_UpperLeft.ordinal()),
        HANDLE_UPPER_RIGHT           (1<<HandleType.Resize_UppderRight.ordinal()),
        HANDLE_LOWER_LEFT            (1<<HandleType.Resize_LowerLeft.ordinal()),
        HANDLE_LOWER_RIGHT           (1<<HandleType.Resize_LowerRight.ordinal()),

        HANDLE_SCALE_UPPER_LEFT      (1<<HandleType.Scale_UppderLeft.ordinal()),
        HANDLE_SCALE_LOWER_RIGHT     (1<<HandleType.Scale_LowerRight.ordinal()),

        HANDLE_ROTATION_LEFT         (1<<HandleType.Rotate_Left.ordinal()),
        HANDLE_ROTATION_RIGHT        (1<<HandleType.Rotate_Right.ordinal()),
        HANDLE_STEP_ROTATION_LEFT    (1<<HandleType.StepRotate_Left.ordinal()),
        HANDLE_STEP_ROTATION_RIGHT   (1<<HandleType.StepRotate_Right.ordinal()),

        /**
         * Enum constants are built in declaration order, so each group can read toValule of the
         * constants above it; a group must never be moved above the constants it uses. For
         * example, HANDLES_LEFT_RIGHT = 2 | 4 = 6.
         */
        HANDLES_LEFT_RIGHT           (HANDLE_LEFT.toValule()  | HANDLE_RIGHT.toValule()),
        HANDLES_TOP_BOTTOM           (HANDLE_TOP.toValule()   | HANDLE_BOTTOM.toValule()),
        HANDLES_MIDPOINT             (HANDLES_LEFT_RIGHT.toValule() | HANDLES_TOP_BOTTOM.toValule()),

        HANDLES_CORNER               (HANDLE_UPPER_LEFT.toValule()  | HANDLE_UPPER_RIGHT.toValule()
                                      | HANDLE_LOWER_LEFT.toValule()  | HANDLE_LOWER_RIGHT.toValule()),
        /**
         * This has the same value as HANDLES_TO_RESIZE: midpoints are bits 1 to 4 (30) and corners
         * are bits 5 to 8 (480), giving 510.
         */
        HANDLES_MIDPOIT_OR_CORNER    (HANDLES_MIDPOINT.toValule()   | HANDLES_CORNER.toValule()),

        HANDLES_TO_RESIZE            (HANDLES_MIDPOINT.toValule()   | HANDLES_CORNER.toValule()),
        HANDLES_TO_SCALE             (HANDLE_SCALE_UPPER_LEFT.toValule()        | HANDLE_SCALE_LOWER_RIGHT.toValule()),

        HANDLES_TO_RESIZE_OR_SCALE   (HANDLES_TO_RESIZE.toValule()  | HANDLES_TO_SCALE.toValule()),

        HANDLES_FREE_ROTATION        (HANDLE_ROTATION_LEFT.toValule() | HANDLE_ROTATION_RIGHT.toValule()),
        HANDLES_STEP_ROTATION        (HANDLE_STEP_ROTATION_LEFT.toValule() | HANDLE_STEP_ROTATION_RIGHT.toValule()),
        HANDLES_TO_ROTATE            (HANDLES_FREE_ROTATION.toValule() | HANDLES_STEP_ROTATION.toValule()),

        /**
         * Covers bits 1 to 14, which is 32766. BODY (bit 0) is not included.
         */
        HANDLES_ALL                  (HANDLES_TO_RESIZE.toValule() | HANDLES_TO_SCALE.toValule() | HANDLES_TO_ROTATE.toValule());

        private int m_activity;

        Activity(int activity_)
        {
            m_activity = activity_;
        }
        public int toValule()
        {
            return m_activity;
        }
    }

    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private RbConstants()
    {
    }
}
