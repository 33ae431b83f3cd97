/*
 * Callback interface that the MeshManager search natives are given; every id is passed as a pair
 * of longs.
 */
package com.zenvitec.un.draw2.jni.library.mesh;

public interface SearchOwner {
	
	public boolean checkExclusion(long inclusionId1, long inclusionId2);
	
	public void receiveHitReport(long blockId1, long blockId2, float x, float y, float width, float height, int layerId);
	
	public void receiveHitsReport(long queryId1, long queryId2, int[] layerIdArray);
}
