/*
 * Holds one queued element's id and, for strokes, its range and base stroke id; -1 means no range.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.un.draw2.library.utility.id.DrUtId;

class DrSelectInternal {
	DrUtId elementId;
	double strokeStartIndex;
	double strokeEndIndex;
	DrUtId baseStrokeId;
	
	DrSelectInternal() {
		strokeStartIndex = -1.0;
		strokeEndIndex = -1.0;
	}
}
