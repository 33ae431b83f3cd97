/*
 * Reports a view's insertion marker and per-character bounds to the input method through a
 * CursorAnchorInfo built from the given matrix and coordinates.
 */
package com.zenvitec.un.text.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * Helper class for exercising CursorAnchorInfo class.
 */
@TargetApi(21)
public class CursorInfoUpdater {
	public static void updateCursor(View targetView, Matrix matrix, float left, float top, float abscent, float descent, RectF[] characterBounds) {
		// When the input method service is unavailable nothing is sent.
		InputMethodManager imm = (InputMethodManager) targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			CursorAnchorInfo.Builder builder = new CursorAnchorInfo.Builder();
			// Baseline and bottom are offsets from top, so with top 100, abscent 20 and descent 25
			// the marker has baseline 120 and bottom 125.
			builder.setMatrix(matrix).setInsertionMarkerLocation(left, top, top + abscent, top + descent, CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION);
			if (characterBounds != null) {
				// The array position is used as the character index, so characterBounds[0] is
				// reported as character 0.
				for (int i = 0; i < characterBounds.length; i++) {
					RectF rc = characterBounds[i];
					builder.addCharacterBounds(i, rc.left, rc.top, rc.right, rc.bottom, CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION);
				}
			}
			imm.updateCursorAnchorInfo(targetView, builder.build());
		}
	}

}
