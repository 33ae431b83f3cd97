package com.zenvitec.un.draw2.library.mesh;

import android.graphics.PointF;

import com.zenvitec.cm.share.Path;

public class DrMsSearchContext {
	// インスタンス変数
	
	public enum DrMsSearchType {
		HIT_TEST_WITH_POINT,
		HIT_TEST_WITH_SEGMENT,
		HIT_TEST_WITH_AREA,
	}
	
	/**
	 * Chooses which of the fields below the search reads.
	 */
	public DrMsSearchType type;
	// type == HIT_TEST_WITH_POINT までは point1 のみ使う。
	// type == HIT_TEST_WITH_SEGMENT から point2 を使う。
	public PointF point1;
	public PointF point2;
	// type == HIT_TEST_WITH_AREA から area を使う。
	public Path area;
	// type == HIT_TEST_WITH_POINT || HIT_TEST_WITH_SEGMENT から hitTestMargin を使う。
	public float hitTestMargin;
	/**
	 * Receives exclusion checks and hit reports from searchWithContext; directSearchWithContext
	 * does not use it.
	 */
	public DrMsSearchOwner owner;

	
	// 初期化
	
	public DrMsSearchContext() {
	}
}
