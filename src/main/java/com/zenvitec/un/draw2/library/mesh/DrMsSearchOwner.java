/*
 * Callbacks a mesh search makes on its client: one decides whether an ID is excluded, and one
 * receives each hit block.
 */
package com.zenvitec.un.draw2.library.mesh;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

public interface DrMsSearchOwner {
	abstract boolean checkExclusionWithId(DrUtId id);
	abstract void receiveHitReportWithId(DrUtId id, RectEx rect, int blockIndex);
}
