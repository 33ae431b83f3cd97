/*
 * Describes one laid-out line as a list of character ranges. getLocation is the first run's
 * location, or -1 when there are no runs, and getLength spans from there to the last run's end
 * with gaps included: runs (5,3) and (10,2) give 10+2-5 = 7.
 */
package com.zenvitec.un.text.model;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.Range;

import java.util.ArrayList;
import java.util.List;

public class TextLine {
	
	public TextLine() {
		runs = new ArrayList<Range>();
	}
	
	public List<Range> runs;
	
	public int getLocation() {
		return this.runs.size() > 0 ? this.runs.get(0).location : -1;
	}
	
	public int getLength() {
		return this.runs.size() > 0 ?
				ListUtils.getLast(this.runs).location + ListUtils.getLast(this.runs).length - this.runs.get(0).location : 0;
	}

	public int getRunCount() {
		return this.runs.size();
	}
}
