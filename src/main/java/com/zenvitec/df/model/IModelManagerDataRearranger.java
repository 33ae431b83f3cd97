/*
 * Hook given stored model bytes with their model type and source version. It returns the bytes to
 * use in their place.
 */
package com.zenvitec.df.model;

public interface IModelManagerDataRearranger {
	public ByteData rearrangeModelData(ByteData modelData, String modelType, int srcVersion);
}
