/*
 * Holds the result of getTextLineRotateInfo: the centre (cx, cy) and the angle in radians that
 * rotatePoint undoes.
 */
package com.zenvitec.tle;

/**
 * CPolygonとベースラインから求めた補正角度と重心座標を持つ為の構造体.
 */
public class TextLineRotateInfo {
    public float cx ;
    public float cy ;
    public double radian;
}
