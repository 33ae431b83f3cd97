/*
 * A serializable ink description: a type, one or more colors reachable by index or as an array,
 * gradation start and end colors, a main color, and main and sub colors for a Cubic2 surface.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.ISerializable;

public interface IStrokeInk extends ISerializable {

    /** インクタイプを返します. */
    StrokeInkType getType();

    /** インク色を返します. */
    int getColor();

    /** インク色を指定インデックスで返します. */
    int getColorAt(int index);
    
    /** グラデーション開始色. */
    int getGradationStartColor();

    /** グラデーション終了色. */
    int getGradationEndColor();

    /** インク色の数. */
    int getCountOfColor();
    
    /** メインカラーを取得する */
    public int getMainColor();
    
    /** Cubic2 サーフェスのメインカラーを取得する */
    public int getCubic2SurfaceMainColor();
    
    /** Cubic2 サーフェスのサブカラーを取得する */
    public int getCubic2SurfaceSubColor();
    
    /** インク色を配列で返します。 */
    public int[] getColors();
}
