/*
 * Collects direct-search results as a map from ID to the block indices reported for it. Per-block
 * and exclusion callbacks are not supported and throw.
 */
package com.zenvitec.un.draw2.library.mesh;

import com.zenvitec.un.draw2.jni.library.mesh.SearchOwner;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.HashMap;

class InternalOwner implements SearchOwner {
	HashMap<DrUtId, int[]> result = new HashMap<DrUtId, int[]>();

	@Override
	public boolean checkExclusion(long idP, long idC) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void receiveHitReport(long idP, long idC, float left, float top, float right, float bottom, int blockIndex) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void receiveHitsReport(long idP, long idC, int[] blockIndices) {
		// idWithCount takes count before prefix, the reverse of the callback's order; a second
		// report for the same ID replaces the first.
		result.put(DrUtId.idWithCount(idC, idP), blockIndices);
	}
}
