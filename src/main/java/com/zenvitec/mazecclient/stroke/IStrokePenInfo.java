package com.zenvitec.mazecclient.stroke;

/**
 * IStrokePenInfo.
 */
public interface IStrokePenInfo {

    // ペンID.
    String getPenID();

    // インクID.
    String getInkID();

}
