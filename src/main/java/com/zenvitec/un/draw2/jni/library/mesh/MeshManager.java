/*
 * Declares native methods that act on a native object addressed by a long handle: native_create
 * returns a handle, and every other method takes a handle as its first argument. Blocks are given
 * as a rectangle plus an id split into two longs, and the search methods report results to a
 * SearchOwner. All members are protected and static, so only subclasses and this package can call
 * them.
 */
package com.zenvitec.un.draw2.jni.library.mesh;

import com.zenvitec.un.draw2.jni.DrawUnitComponent;

public class MeshManager {
	
	static {
		// Calling use() runs DrawUnitComponent's static initializer, which loads the native
		// library before any native method below is first called.
		DrawUnitComponent.use();
	}
	
	protected native static long native_create();
	protected native static void native_destroy(long handle);
	
	protected native static void native_updateBounds(long handle, float x, float y, float width, float height);
	
	/**
	 * In the Begin, Exec and End variants, the id pair is passed once to Begin and each Exec takes
	 * only a rectangle.
	 */
	protected native static void native_addBlocksBegin(long handle, long idPart1, long idPart2);
	protected native static void native_addBlocksExec(long handle, float x, float y, float width, float height);
	protected native static void native_addBlocksEnd(long handle);
	
	protected native static boolean native_updateBlocksBegin(long handle, long idPart1, long idPart2);
	protected native static void native_updateBlocksExec(long handle, float x, float y, float width, float height);
	protected native static boolean native_updateBlocksEnd(long handle);
	
	protected native static void native_addBlock(long handle, float x, float y, float width, float height, long idPart1, long idPart2);
	protected native static boolean native_updateBlock(long handle, float x, float y, float width, float height, int layerId, long idPart1, long idPart2);
	protected native static void native_removeBlocksWithId(long handle, long idPart1, long idPart2);
	protected native static void native_removeAllBlocks(long handle);
	
	protected native static int native_blockCountWithId(long handle, long idPart1, long idPart2);
	protected native static int native_blockCount(long handle);
	
	/**
	 * The SearchOwner passed in receives the callbacks; only the point and segment searches take a
	 * threshold.
	 */
	protected native static void native_searchWithPoint(long handle, SearchOwner owner, float x, float y, float threshold);
	protected native static void native_searchWithSegment(long handle, SearchOwner owner, float x1, float y1, float x2, float y2, float threshold);
	protected native static void native_searchWithBounds(long handle, SearchOwner owner, float x, float y, float width, float height);
	
	protected native static void native_directSearchWithPoint(long handle, SearchOwner owner, float x, float y, float threshold);
	protected native static void native_directSearchWithSegment(long handle, SearchOwner owner, float x1, float y1, float x2, float y2, float threshold);
	protected native static void native_directSearchWithBounds(long handle, SearchOwner owner, float x, float y, float width, float height);
}
