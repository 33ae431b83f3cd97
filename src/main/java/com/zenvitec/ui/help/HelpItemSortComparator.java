/*
 * Orders help items by the ordinal of their anchor state first. Within one state, TOP, BOTTOM and
 * CENTER items go left to right by the center of their anchor rect, and items in any other state
 * go top to bottom by the top of their frame.
 */
package com.zenvitec.ui.help;

import com.zenvitec.ui.flexible.FxManager;

import java.util.Comparator;

public class HelpItemSortComparator implements Comparator<HelpItem>  {
	@Override
	public int compare( HelpItem lhs, HelpItem rhs) {
		if(lhs.anchorState != rhs.anchorState) {
			if(lhs.anchorState.ordinal() < rhs.anchorState.ordinal()) {
				return -1;
			}
			else {
				return 1;
			}
		}
		
		if(lhs.anchorState == FxManager.FxAnchorState.TOP || lhs.anchorState == FxManager.FxAnchorState.BOTTOM || lhs.anchorState == FxManager.FxAnchorState.CENTER) {
			float l = lhs.anchorRectReal().centerX();
			float r = rhs.anchorRectReal().centerX();

			if(l > r) {
				return 1;
			}
			else if(l < r) {
				return -1;
			}
			
			return 0;
		}
		else {
			
			if(lhs.frame().top > rhs.frame().top) {
				return 1;
			}
			else if(lhs.frame().top < rhs.frame().top) {
				return -1;
			}
			
			return 0;
		}
	}
}
