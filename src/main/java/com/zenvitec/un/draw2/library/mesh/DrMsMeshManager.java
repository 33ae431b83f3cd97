/*
 * Wraps a native mesh index that stores rectangular blocks under DrUtId keys and answers hit tests
 * by point, segment or area. If the constructor gets a null rectangle, blocks are queued in a map
 * keyed by ID, and every mutator and counter works on that map. Once updateBounds sets bounds, it
 * pushes the queued blocks into the native index and discards the map, and from then on calls go
 * to native. A read/write lock covers both states: mutators take the write lock, while counts and
 * searches take the read lock. Rectangles cross to native as corner coordinates, and IDs cross as
 * prefix and count.
 */
package com.zenvitec.un.draw2.library.mesh;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.jni.library.mesh.MeshManager;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DrMsMeshManager extends MeshManager {
	private final RectEx m_bounds = new RectEx();
	private HashMap<DrUtId, ArrayList<RectEx>> m_queued_blocks = null; // bounds が未設定の間、追加されたブロックを保持する
	private final ReentrantReadWriteLock m_rwl;
	private final ReentrantReadWriteLock.ReadLock m_rlock;
	private final ReentrantReadWriteLock.WriteLock m_wlock;
	/**
	 * Native index handle created in the constructor and passed to every native call.
	 */
	private long m_instance;
	
	/**
	 * One proxy per thread, reused across searches, so threads searching at once under the shared
	 * read lock each report to their own owner.
	 */
	private static ThreadLocal<OwnerProxy> localOwnerProxy = new ThreadLocal<OwnerProxy>() {
		@Override
		protected OwnerProxy initialValue() {
			return new OwnerProxy();
		}
	};

	// bounds が CGRectNull の場合、ブロックは updateBounds まで保留する
	public DrMsMeshManager(RectEx bounds) {
		m_rwl = new ReentrantReadWriteLock();
		m_rlock = m_rwl.readLock();
		m_wlock = m_rwl.writeLock();
		m_instance = native_create();
		
		if (IOSUtil.CGRectIsNull(bounds)) {
			m_queued_blocks = new HashMap<DrUtId, ArrayList<RectEx>>();
		}
		else {
			m_bounds.set(bounds);
			native_updateBounds(m_instance, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
		}
	}

	public RectEx bounds() {
		try {
			m_rlock.lock();
			// Null while blocks are still queued, meaning no bounds have been set; otherwise a new
			// RectEx built from m_bounds.
			return m_queued_blocks == null ? new RectEx(m_bounds) : null;
		}
		finally {
			m_rlock.unlock();
		}
	}

	public void addBlock(RectEx block, DrUtId id) {
		try {
			m_wlock.lock();
			if (m_queued_blocks != null) {
				ArrayList<RectEx> list = m_queued_blocks.get(id);
				if (list == null) {
					list = new ArrayList<RectEx>();
					m_queued_blocks.put(id, list);
				}
				// The caller's RectEx is stored by reference until the queue is flushed.
				list.add(block);
			}
			else {
				// Sent as (x, y, x+width, y+height) with the ID split into prefix and count.
				native_addBlock(m_instance, block.x, block.y, block.x + block.width, block.y + block.height, id.prefix(), id.count());
			}
		}
		finally {
			m_wlock.unlock();
		}
	}

	public void addBlocks(List<RectEx> blocks, DrUtId id) {
		try {
			m_wlock.lock();
			if (m_queued_blocks != null) {
				ArrayList<RectEx> list = m_queued_blocks.get(id);
				if (list == null) {
					list = new ArrayList<RectEx>(blocks);
					m_queued_blocks.put(id, list);
				}
				else {
					list.addAll(blocks);
				}
			}
			else {
				// Begin, one Exec per rectangle, then End form one batch for this ID; the write
				// lock keeps another thread's batch from interleaving.
				native_addBlocksBegin(m_instance, id.prefix(), id.count());
				for (RectEx rect: blocks) {
					native_addBlocksExec(m_instance, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
				}
				native_addBlocksEnd(m_instance);
			}
		}
		finally {
			m_wlock.unlock();
		}
	}

	public boolean updateBlock(RectEx block, int index, DrUtId id) {
		try {
			m_wlock.lock();
			if (m_queued_blocks != null) {
				ArrayList<RectEx> list = m_queued_blocks.get(id);
				if (list != null) {
					// Only an existing slot can be replaced: an unknown ID, or an index at or past
					// the list size, returns false.
					if (index < list.size()) {
						list.set(index, block);
						return true;
					}
				}
			}
			else {
				return native_updateBlock(m_instance, block.x, block.y, block.x + block.width, block.y + block.height, index, id.prefix(), id.count());
			}
			return false;
		}
		finally {
			m_wlock.unlock();
		}
	}

	public boolean updateBlocks(List<RectEx> blocks, DrUtId id) {
		try {
			m_wlock.lock();
			if (m_queued_blocks != null) {
				ArrayList<RectEx> list = m_queued_blocks.get(id);
				if (list != null) {
					// The whole list is replaced only when the counts match; three queued blocks
					// and two new ones returns false and leaves the three in place.
					if (blocks.size() == list.size()) {
						list.clear();
						list.addAll(blocks);
						return true;
					}
				}
			}
			else {
				// If Begin returns false, nothing is sent and false is returned; otherwise the
				// result is End's.
				if (native_updateBlocksBegin(m_instance, id.prefix(), id.count())) {
					for (RectEx rect: blocks) {
						native_updateBlocksExec(m_instance, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
					}
					return native_updateBlocksEnd(m_instance);
				}
			}
			return false;
		}
		finally {
			m_wlock.unlock();
		}
	}

	public void removeBlocksWithId(DrUtId id) {
		try {
			m_wlock.lock();
			if (m_queued_blocks != null) {
				m_queued_blocks.remove(id);
			}
			else {
				native_removeBlocksWithId(m_instance, id.prefix(), id.count());
			}
		}
		finally {
			m_wlock.unlock();
		}
	}

	public void removeAllBlocks() {
		try {
			m_wlock.lock();
			if (m_queued_blocks != null) {
				m_queued_blocks.clear();
			}
			else {
				native_removeAllBlocks(m_instance);
			}
		}
		finally {
			m_wlock.unlock();
		}
	}

	public int blockCount() {
		try {
			m_rlock.lock();
			if (m_queued_blocks != null) {
				int count = 0;
				for (ArrayList<RectEx> list: m_queued_blocks.values()) {
					count += list.size();
				}
				return count;
			}
			else {
				return native_blockCount(m_instance);
			}
		}
		finally {
			m_rlock.unlock();
		}
	}

	public int blockCountWithId(DrUtId id) {
		try {
			m_rlock.lock();
			if (m_queued_blocks != null) {
				ArrayList<RectEx> list = m_queued_blocks.get(id);
				return list == null ? 0 : list.size();
			}
			else {
				return native_blockCountWithId(m_instance, id.prefix(), id.count());
			}
		}
		finally {
			m_rlock.unlock();
		}
	}

	public void updateBounds(RectEx bounds) {
		try {
			m_wlock.lock();
			// With current bounds of 100×100 (area 10000), a contained 40×40 (1600 ≤ 2500) is
			// applied, while a contained 60×60 (3600) is ignored and m_bounds stays unchanged.
			if (!IOSUtil.CGRectContainsRect(m_bounds, bounds) || bounds.width * bounds.height <= 0.25F * (m_bounds.width * m_bounds.height)) { // 現在の範囲からはみ出す場合、または面積が 25% 以下になる場合のみ native update
				m_bounds.set(bounds);
				native_updateBounds(m_instance, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
				// The queue is flushed only inside this branch, after the native bounds are set;
				// setting it to null switches every other method to the native path.
				if (m_queued_blocks != null) {
					for (Map.Entry<DrUtId, ArrayList<RectEx>> item: m_queued_blocks.entrySet()) {
						DrUtId id = item.getKey();
						ArrayList<RectEx> blocks = item.getValue();
						native_addBlocksBegin(m_instance, id.prefix(), id.count());
						for (RectEx block: blocks) {
							native_addBlocksExec(m_instance, block.x, block.y, block.x + block.width, block.y + block.height);
						}
						native_addBlocksEnd(m_instance);
					}
					m_queued_blocks.clear();
					m_queued_blocks = null;
				}
			}
		}
		finally {
			m_wlock.unlock();
		}
	}

	public void searchWithContext(DrMsSearchContext context) {
		OwnerProxy owner = localOwnerProxy.get();
		// Native calls back into this proxy during the search, and the proxy forwards each call to
		// context.owner.
		owner.owner = context.owner;
		
		try {
			m_rlock.lock();
			switch (context.type) {
			case HIT_TEST_WITH_POINT: {
				PointF p = context.point1;
				native_searchWithPoint(m_instance, owner, p.x, p.y, context.hitTestMargin);
				break;
			}
			case HIT_TEST_WITH_SEGMENT: {
				PointF p1 = context.point1;
				PointF p2 = context.point2;
				native_searchWithSegment(m_instance, owner, p1.x, p1.y, p2.x, p2.y, context.hitTestMargin);
				break;
			}
			case HIT_TEST_WITH_AREA: {
				// Only the path's bounding box is passed, so area hits are tested against the box
				// rather than the exact path shape.
				RectF bounds = IOSUtil.CGPathGetPathBoundingBox(context.area);
				native_searchWithBounds(m_instance, owner, bounds.left, bounds.top, bounds.right, bounds.bottom);
				break;
			}
			default:
				assert false;
				break;
			}
		}
		finally {
			m_rlock.unlock();
		}
	}
	
	/**
	 * ヒットしたブロックの index を ID ごとにまとめて返す
	 * @param context
	 * @return
	 */
	public Map<DrUtId, int[]> directSearchWithContext(DrMsSearchContext context) {
		try {
			// A fresh collector for each call, filled through receiveHitsReport; for an unmatched
			// type the map comes back empty.
			InternalOwner owner = new InternalOwner();
			m_rlock.lock();
			switch (context.type) {
			case HIT_TEST_WITH_POINT: {
				PointF p = context.point1;
				native_directSearchWithPoint(m_instance, owner, p.x, p.y, context.hitTestMargin);
				break;
			}
			case HIT_TEST_WITH_SEGMENT: {
				PointF p1 = context.point1;
				PointF p2 = context.point2;
				native_directSearchWithSegment(m_instance, owner, p1.x, p1.y, p2.x, p2.y, context.hitTestMargin);
				break;
			}
			case HIT_TEST_WITH_AREA: {
				RectF bounds = IOSUtil.CGPathGetPathBoundingBox(context.area);
				native_directSearchWithBounds(m_instance, owner, bounds.left, bounds.top, bounds.right, bounds.bottom);
				break;
			}
			default:
				assert false;
				break;
			}
			return owner.result;
		}
		finally {
			m_rlock.unlock();
		}
	}
	
	public void destroy() {
		native_destroy(m_instance);
		// Cleared so that finalize does not release the native instance a second time.
		m_instance = 0;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (m_instance != 0) {
				native_destroy(m_instance);
			}
		}
		finally{
			super.finalize();
		}
	}
	
}
