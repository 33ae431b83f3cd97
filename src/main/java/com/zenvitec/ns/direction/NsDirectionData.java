/*
 * Holds one direction object, either a model or a map, and lets its owner read it, drop it with
 * destroy, or hand it off with detachDirection so this holder no longer refers to it. The two
 * static checks test any object against a wanted type without a cast at the call site. They return
 * false for other kinds of object or a null type.
 */
package com.zenvitec.ns.direction;

import com.zenvitec.df.model.IModel;

import java.util.Map;

/**
 * ディレクションデータの基底クラス。
 * ディレクション本体はモデル (IModel) か、"!type" と "!version" を持つ Map のどちらかです。
 */
public class NsDirectionData {
    // ====================================================================================
    // - Variables
    // ====================================================================================
    protected Object m_direction;

    // ====================================================================================
    // - Init/Release
    // ====================================================================================
    public NsDirectionData(Object direction) {
        // Stored as given with no null check, so getDirection returns whatever was passed until
        // destroy or detachDirection clears it.
        m_direction = direction;
    }

    public void destroy() {
        m_direction = null;
    }

    // ディレクション本体を切り離して返す (本体は破棄せず、受け取った側が持ち続ける)
    public Object detachDirection() {
        // Clearing the field after reading it means only the first caller receives the object and
        // any later call returns null.
        Object direction = m_direction;
        m_direction = null;
        return direction;
    }

    // ====================================================================================
    // - Public Methods
    // ====================================================================================
    public Object getDirection() {
        return m_direction;
    }

    // 指定した型のモデルディレクションか
    public static boolean isModelDirection(Object direction, String modelType) {
        if (direction instanceof IModel) {
            // The wanted type is the receiver of equals, so a model whose getModelType returns
            // null yields false rather than throwing.
            return (null != modelType) && modelType.equals(((IModel) direction).getModelType());
        }
        return false;
    }

    // 指定した型の Map ディレクションか
    public static boolean isDictionaryDirection(Object direction, String type) {
        if (direction instanceof Map<?, ?>) {
            // A map without a "!type" key gives null here, which never equals a non-null type, so
            // such a map is rejected; "!version" is not checked.
            Object directionType = ((Map<?, ?>) direction).get("!type");
            return (null != type) && type.equals(directionType);
        }
        return false;
    }
}
