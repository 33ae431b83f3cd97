package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.ISerializable;

import java.util.EnumSet;
import java.util.List;

/**
 * [MazecClientLib用] ストロークのスタイル情報インタフェース
 */
public interface IStrokeStyle extends ISerializable {
    /// ペンタイプを返します
    public StrokePenType getPenType();
    
    /// インクを返します
    public IStrokeInk getInk();
    
    /// ラインカラーを返します
    public int getLineColor();
    
    /// 高さを指定してラインの幅を返します
	public float getLineWidthForHeight(final float height);
	
	/// ラインの幅と高さの割合を返します
	public float getLineWidthRatio();
	
	/// ラインのダッシュを返します
	public List<Float> getLineDash();
	
	/// カリグラフィーの角度を返します
	public float getCalliAngle();
	
	/// カリグラフィーの率を返します
	public float getCalliRate();
	
	/// カリグラフィーの筆タイプを返します
	public CalligraphyPaintType getCalliPaintType();
	
	/// フォンテンプロパティを返します
	public IFountainProperties getFountainProperties();
	
    /// 他のスタイルと比較して同一属性か否かを調べます
    ///
    /// 戻り値は非同一属性のフラグの組を返します
    public EnumSet<StrokeStylePropertyFlag> compare(final IStrokeStyle anotherStyle);
    
    /// 内容が変更されることのないクローンを生成して返します
    public IStrokeStyle cloneImmutable();
}
