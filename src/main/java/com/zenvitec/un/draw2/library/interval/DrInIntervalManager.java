/*
 * Keeps one-dimensional intervals, each with its own ID, in groups and answers range queries
 * within one group. Each group holds its intervals in a TreeSet sorted by start, then end, then
 * ID. A second map from interval ID to its entry lets removal and group lookup skip a search of
 * the set. The two maps must stay in step: addInterval fills both, the remove methods clear both,
 * and a group is dropped once it holds nothing. Lookups of unknown IDs log an error and yield
 * null.
 */
package com.zenvitec.un.draw2.library.interval;

import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class DrInIntervalManager {
	/**
	 * Group ID to group; the remove methods drop a group as soon as it holds no intervals.
	 */
	private final HashMap<DrUtId, IntervalGroupType>	m_groups	= new HashMap<DrUtId, IntervalGroupType>();
	/**
	 * Interval ID to its sorted-set entry, whose group field leads back to the owning group.
	 */
	private final HashMap<DrUtId, IntervalType>			m_intervals	= new HashMap<DrUtId, IntervalType>();
	
	public void addInterval(DrUtId interval, double start, double end, DrUtId group) {
		assert interval != null && group != null;
		
		if (group != null) {
			// A reused ID is refused with a logged error, leaving the first interval in place.
			if (m_intervals.containsKey(interval)) {
				DrUtLogger.error(0, String.format("同じ ID=%s の interval が既にある", interval));
			}
			else {
				IntervalGroupType group2 = m_groups.get(group);
				if (group2 == null) {
					group2 = new IntervalGroupType(group);
					m_groups.put(group, group2);
				}
				// Intervals with the same start and end in one group are told apart by ID in the
				// sorted set, so each is kept and indexed.
				IntervalType interval2 = group2.insert(interval, start, end);
				// insert returns null when the set already holds an equal entry (same start, end,
				// prefix and count); that ID is then not indexed.
				if (interval2 != null) {
					m_intervals.put(interval, interval2);
				}
			}
		}
	}

	public void removeInterval(DrUtId interval) {
		IntervalType interval2 = m_intervals.get(interval);
		if (interval2 == null) {
			DrUtLogger.error(0, String.format("指定された ID=%s の interval が見つからなかった", interval));
		}
		else {
			IntervalGroupType g = interval2.group;
			DrUtId group = g.id;
			
			g.erase(interval2);
			m_intervals.remove(interval);

			// Dropping the emptied group makes checkGroup return false and the range queries
			// return null for it.
			if (g.size() == 0) {
				m_groups.remove(group);
			}
		}
	}
	
	public void removeAllIntervalsInGroup(DrUtId group) {
		IntervalGroupType group2 = m_groups.get(group);
		if (group2 == null) {
			DrUtLogger.error(0, String.format("指定された ID=%s の group が見つからなかった", group));
		}
		else {
			// Only the ID index needs clearing entry by entry; the group's set goes away with the
			// group itself.
			for (IntervalType interval: group2.intervals()) {
				m_intervals.remove(interval.id);
			}
			m_groups.remove(group);
		}
	}
		
	public void removeAllIntervals() {
		if (m_groups != null) {
			m_groups.clear();
		}
		if (m_groups != null) {
			m_intervals.clear();
		}
	}
	
	public boolean checkGroup(DrUtId group) {
		return m_groups.containsKey(group);
	}

	/**
	 * Returns null, after logging an error, for an interval that is not present.
	 */
	public DrUtId getGroupOfInterval(DrUtId interval) {
		DrUtId group = null;
		IntervalType interval2 = m_intervals.get(interval);
		if (interval2 == null) {
			DrUtLogger.error(0, String.format("指定された ID=%s の interval が見つからなかった", interval));
		}
		else {
			group = interval2.group.id;
		}
		return group;
	}
	
	/**
	 * Returns null, not an empty list, for a group that is not present.
	 */
	public List<DrUtId> getIntervalsInGroup(DrUtId group) {
		List<DrUtId> array = null;
		if (m_groups != null) {
			IntervalGroupType g = m_groups.get(group);
			if (g != null) {
				array = new ArrayList<DrUtId>();
				for (IntervalType interval: g.intervals()) {
					array.add(interval.id);
				}
			}
		}
		return array;
	}

	/**
	 * Returns intervals lying within [start, end] that begin at or after start and end at or
	 * before end. The scan runs until an interval starts after end, so with [0,5], [1,9], [2,3]
	 * and a query of [0,6] both [0,5] and [2,3] are returned.
	 */
	public List<DrUtId> getSubIntervalsOfInterval(double start, double end, DrUtId group) {
		ArrayList<DrUtId> array = null;
		// An unknown group yields null, while a known group yields a list that may be empty.
		IntervalGroupType g = m_groups.get(group);
		if (g != null) {
			if (g.size() == 0) {
				DrUtLogger.error(0, String.format("なぜかグループ ID=%s 内の区間が 0 個", group));
			}
			else {
				array = new ArrayList<DrUtId>();
				Iterator<IntervalType> i = g.intervals().iterator();
				IntervalType interval = next(i);
				// Skips intervals starting before start; since the set is sorted by start, none of
				// them can lie inside the query.
				while (interval != null && interval.start < start) {
					interval = next(i);
				}
				while (interval != null && interval.start <= end) {
					if (interval.end <= end) {
						array.add(interval.id);
					}
					interval = next(i);
				}
			}
		}
		return array;
	}
	
	/**
	 * Skips intervals whose end is before start, then collects until an interval starts after end.
	 * The skip stops at the first interval reaching start, so later intervals are checked
	 * against start again while collecting.
	 */
	public List<DrUtId> getIntervalsIntersectingInterval(double start, double end, DrUtId group) {
		ArrayList<DrUtId> array = null;
		IntervalGroupType g = m_groups.get(group);
		if (g != null) {
			if (g.size() == 0) {
				DrUtLogger.error(0, String.format("なぜかグループ ID=%s 内の区間が 0 個", group));
			}
			else {
				array = new ArrayList<DrUtId>();
				Iterator<IntervalType> i = g.intervals().iterator();
				IntervalType interval = next(i);
				// With [0,2], [1,9] and [3,4] and a query of [5,6], [0,2] is skipped, [1,9] stops
				// the skip and is kept, and [3,4] fails the end check below.
				while (interval != null && interval.end < start) {
					interval = next(i);
				}
				while (interval != null && interval.start <= end) {
					if (interval.end >= start) {
						array.add(interval.id);
					}
					interval = next(i);
				}
			}
		}
		return array;
	}
	
	public DrUtId getIntervalContainingInterval(double start, double end, DrUtId group) {
		DrUtId interval = null;
		IntervalGroupType g = m_groups.get(group);
		if (g != null) {
			// [start, end] と一致する区間を除き、終端が end 以上になる最初の区間だけを調べる
			for (IntervalType v: g.intervals()) {
				if (v.end >= end && !(v.start == start && v.end == end)) {
					if (v.start <= start) {
						interval = v.id;
					}
					break;
				}
			}
		}
		return interval;
	}
	
	
	public void destroy() {
		removeAllIntervals();
	}
	
	// １次元ん区間クラス

	private static class IntervalGroupType {
		final DrUtId id;
		private final TreeSet<IntervalType> m_intervals	= new TreeSet<IntervalType>();
		
		IntervalGroupType(DrUtId group) {
			id = group;
		}
		
		/**
		 * Returns the live set, so callers iterating it must not add to or remove from this group
		 * during the loop.
		 */
		SortedSet<IntervalType> intervals() {
			return m_intervals;
		}
		
		IntervalType insert(DrUtId id, double start, double end) {
			IntervalType interval = new IntervalType(id, start, end, this);
			// add fails only when compareTo finds an equal entry, that is, the same start, end,
			// prefix and count.
			if (!m_intervals.add(interval)) {
				interval = null;
			}
			return interval;
		}
		
		void erase(IntervalType interval) {
			m_intervals.remove(interval);
		}
		
		int size() {
			return m_intervals.size();
		}
	}
	
	private static class IntervalType implements Comparable<IntervalType> {
		final DrUtId				id;
		final double				start;
		final double				end;
		final IntervalGroupType		group;
		
		IntervalType(DrUtId id, double start, double end, IntervalGroupType group) {
			this.id		= id;
			this.start	= start;
			this.end	= end;
			this.group	= group;
		}
		
		/**
		 * Orders by start, then end, then ID prefix and count, so entries with equal spans are
		 * kept apart and compare equal only when all four match.
		 */
		@Override
		public int compareTo(IntervalType interval) {
			int c = Double.compare(start, interval.start);
			if (c == 0) {
				c = Double.compare(end, interval.end);
			}
			if (c == 0) {
				c = Long.compare(id.prefix(), interval.id.prefix());
			}
			if (c == 0) {
				c = Long.compare(id.count(), interval.id.count());
			}
			return c;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "ID=%s [%f, %f]", id, start, end);
		}
	}

	/**
	 * Returns null once the iterator is exhausted, so the scan loops can test the current interval
	 * for null instead of calling hasNext.
	 */
	private static <T> T next(Iterator<T> iterator) {
		return iterator.hasNext() ? iterator.next() : null;
	}
}
