package com.zenvitec.df.model;

/**
 * 根幹的なモデルタイプ識別子リスト
 */
public class ModelType
{
    /**
     * map モデルタイプ
     */
    public static final String MAP = "map";
    
    /**
     * node モデルタイプ
     */
    public static final String NODE = "node";
}
