/*
 * Arrow-head styles for shape examples: NONE, a hat, and parasol, round parasol, triangle, right
 * triangle, circle and diamond shapes, each of these with a filled variant.
 */
package com.zenvitec.un.draw2.library.utility.example;

/**
 * 図形例の矢印の先頭の種類
 */
enum DrUtShapeExampleArrowHeadType {
    NONE,               // なし
    HAT,                // ＜型
    PARASOL,            // ＜型、下まで
    PARASOL_FILLED,     // 　〃 　塗りつぶし
    ROUND_PARASOL,      // 　〃 　丸い形
    ROUND_PARASOL_FILLED,  // 　〃 　丸い形、塗りつぶし
    TRIANGLE,           // △
    TRIANGLE_FILLED,    // ▲
    RIGHT_TRIANGLE,     // ▷
    RIGHT_TRIANGLE_FILLED, // ▶
    CIRCLE,             // ○
    CIRCLE_FILLED,      // ● （塗りつぶし）
    DIAMOND,            // ◇
    DIAMOND_FILLED      // ◆  (塗りつぶし)
}
