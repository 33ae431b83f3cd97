/*
 * Adapts native search callbacks to the DrMsSearchOwner held in owner, rebuilding each ID from
 * prefix and count and each rectangle from its corners.
 */
package com.zenvitec.un.draw2.library.mesh;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.jni.library.mesh.SearchOwner;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

class OwnerProxy implements SearchOwner {
	DrMsSearchOwner owner;
	private final RectEx m_rect = new RectEx();

	@Override
	public boolean checkExclusion(long idP, long idC) {
		return owner.checkExclusionWithId(DrUtId.idWithCount(idC, idP));
	}

	@Override
	public void receiveHitReport(long idP, long idC, float left, float top, float right, float bottom, int blockIndex) {
		OwnerProxy o = this;
		// m_rect is reused for every hit, so a receiver that keeps the rectangle past the callback
		// must copy it.
		o.m_rect.set(left, top, right - left, bottom - top);
		o.owner.receiveHitReportWithId(DrUtId.idWithCount(idC, idP), o.m_rect, blockIndex);
	}
	
	@Override
	public void receiveHitsReport(long idP, long idC, int[] blockIndices) {
		throw new UnsupportedOperationException();
	}
}
