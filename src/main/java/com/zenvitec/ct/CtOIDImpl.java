/*
 * Wraps a DrUtId; the comparison casts the other id, so both ids must be this implementation.
 */
package com.zenvitec.ct;

import com.zenvitec.un.draw2.library.utility.id.DrUtId;

class CtOIDImpl implements CtOID {
	private DrUtId id;

	CtOIDImpl(DrUtId id) {
		this.id = id;
	}
	
	DrUtId getId() {
		return this.id;
	}
	
	@Override
	public boolean isEqualsToId(CtOID o) {
		CtOIDImpl impl = (CtOIDImpl)o;
		return id.isEqualToId(impl.id);
	}
}
