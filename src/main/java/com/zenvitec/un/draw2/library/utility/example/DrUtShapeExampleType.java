/*
 * Example shapes, each with a fixed integer code returned by intValue. The hundreds digit gives
 * the shape family and the units digit the variant, so 402 is the second block arrow and 801 the
 * line arrow.
 */
package com.zenvitec.un.draw2.library.utility.example;

import com.zenvitec.un.draw2.library.utility.EnumUtil;

public enum DrUtShapeExampleType implements EnumUtil.UnordinalEnum {
    TRIANGLE_1(101),
    TRIANGLE_2(102),

    RECTANGLE_1(201),
    RECTANGLE_2(202),
    RECTANGLE_3(203),

    CIRCLE_1(301),
    CIRCLE_2(302),
    CIRCLE_3(303),

    BLOCK_ARROW_1(401),
    BLOCK_ARROW_2(402),
    BLOCK_ARROW_3(403),

    STAR_1(501),
    STAR_2(502),

    BALLOON_1(601),
    BALLOON_2(602),

    LINE_1(701),
    LINE_2(702),
    LINE_3(703),
    LINE_4(704),

    LINE_ARROW(801),
    ;

    /**
     * Stored per constant, so the code stays fixed even if the constants are reordered.
     */
    private final int _value;

    private DrUtShapeExampleType(int value) {
        _value = value;
    }

    @Override
    public int intValue() {
        return _value;
    }
}
