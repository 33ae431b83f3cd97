/*
 * Reserved property names all start with '!', and isPreloadProperty checks only that first
 * character.
 */
package com.zenvitec.df.model;

/**
 * モデルの予約プロパティ情報
 */
public class ModelProperty
{
    
    /**
     * モデルタイプ
     */
    public static final String TYPE = "!type";
    
    /**
     * バージョン
     */
    public static final String VERSION = "!version";
    
    /**
     * 設定されたプロパティに対し、そのプロパティを子供が継承することを抑止.
     */
    public static final String STOP_PROPAGATION = "!stopPropergation";
    
    /**
     * プリロードプロパティ用の接頭文字.
     */
    public static final char PRELOAD_PREFIX = '!';
    
    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private ModelProperty()
    {
        
    }
    
    /**
     * このプロパティがモデルのプリロードプロパティかを調べる. 
     */
    static public boolean isPreloadProperty(String propName)
    {
        // An empty name throws StringIndexOutOfBoundsException and a null name throws
        // NullPointerException.
        return propName.charAt(0) == PRELOAD_PREFIX;
    }
}
