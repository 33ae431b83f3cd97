/*
 * Keeps an ordered list of selected elements together with aggregates derived from them: the union
 * of their bounds and display bounds, the set of their element types, and move, resize, reverse,
 * rotate and repaint-highlight flags. Adding grows the aggregates in place, while each removal
 * rebuilds them from the remaining elements. Editing mode copies the list and types into a
 * snapshot that getElements() and getElementTypes() return instead of the live data. While the
 * selection is active, every add or remove is reported to the selection manager, so that manager
 * must be set before elements change on an active selection. Snapshot rectangles, scale and id are
 * package-private and are reset whenever the selection is deactivated.
 */
package com.zenvitec.un.draw2.module.selection;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.overlay.DrOvOverlay;
import com.zenvitec.un.draw2.library.overlay.DrOvTouch;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBand;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DrSelection {

	/**
	 * Passed on to the rubber band when one is set or when the selection becomes active.
	 */
	private DrUtId m_uid;

	private Bitmap m_snapShotImage;
	private float m_snapShotImageScale;

	private boolean m_isActive;
	private boolean m_isEditing;

	private DrOvRubberBand m_rubberBand;

	private DrOvOverlay m_overlay;
	private ArrayList<DrElement> m_elements;
	private HashSet<DrElementType> m_elementTypes;
	/**
	 * Union of the element bounds; starts from IOSUtil.CGRectNull, the value every rebuild and
	 * every deactivation resets it to.
	 */
	private final RectEx m_bounds = new RectEx();
	private final RectEx m_displayBounds = new RectEx();
	/**
	 * Copy of m_elements taken when editing begins; it keeps removals in step but not later
	 * additions.
	 */
	private ArrayList<DrElement> m_snapShot;
	private HashSet<DrElementType> m_snapShotTypes;

	private Sprite m_snapShotSprite;

	private DrOvTouch m_touch;
	/**
	 * Final, so setTouchPosition copies into it and callers holding the returned point see later
	 * changes.
	 */
	private final PointF m_touchPosition = new PointF();

	private Set<DrUtId> m_groupIds;
	private HashMap<DrUtId, RectEx> m_groupFrameMap;
	private boolean m_groupMemberOnly;
	private Set<Set<DrUtId>> m_connectedGroupComponents;

	/**
	 * Each flag starts true and is cleared as soon as one element reports false for the matching
	 * query; only a rebuild can set it back to true.
	 */
	private boolean m_isMovable;
	private boolean m_isResizable;
	private boolean m_isReversible;
	private boolean m_isRotatable;

	/**
	 * True when at least one element asks for its highlight to be repainted every time.
	 */
	private boolean m_repaintHighlightAlways;

	private DrSelectionManager m_selectionManager;

	private final RectEx m_snapShotBounds = new RectEx();
	private final RectEx m_snapShotTargetBounds = new RectEx();
	private final RectEx m_snapShotImageBounds = new RectEx();
	private int m_snapShotId;

	private List<Integer> m_groupFrameIds;

	private HashSet<RectEx> m_groupFrames;

	private HashSet<Integer> m_disusedHighlightObjectIds;


	/**
	 * A null overlay is logged with error code 0 but still stored; all four capability flags start
	 * true, which is the value for an empty selection.
	 */
	public DrSelection(DrOvOverlay overlay) {

		if (overlay == null) {
			DrUtLogger.error(0, null);
		}

		m_overlay = overlay;
		m_elements = new ArrayList<>();
		m_elementTypes = new HashSet<>();

		m_isMovable = true;
		m_isResizable = true;
		m_isReversible = true;
		m_isRotatable = true;

		setTouchPosition(new PointF(Float.MAX_VALUE, Float.MAX_VALUE));

		// Deactivating here resets bounds, rubber band and snapshot properties, so a new selection
		// starts in the same state as a deactivated one.
		setIsActive(false);
		m_isEditing = false;
		m_snapShot = new ArrayList<>();
		m_snapShotTypes = new HashSet<>();

		m_repaintHighlightAlways = false;
		
	}

	public DrUtId uid() {
		return m_uid;
	}
	public void setUid(DrUtId uid) {
		m_uid = uid;
	}

	public boolean isMovable() {
		return m_isMovable;
	}

	public boolean isResizable() {
		return m_isResizable;
	}

	public boolean isReversible() {
		return m_isReversible;
	}

	public boolean isRotatable() {
		return m_isRotatable;
	}

	public boolean isActive() {
		return m_isActive;
	}
	/**
	 * Deactivation clears the bounds but keeps the elements, so the bounds stay CGRectNull until
	 * update() or a removal rebuilds them; adding an element unions only that element's bounds.
	 */
	public void setIsActive(boolean isActive) {
		synchronized(this) {
			m_isActive = isActive;
			if (m_isActive) {
				if (m_rubberBand != null) {
					m_rubberBand.setUid(uid());
				}
			} else {
				m_bounds.set(IOSUtil.CGRectNull);
				m_displayBounds.set(IOSUtil.CGRectNull);
				m_rubberBand = null;

				clearSnapShotProperties();
			}
		}
	}

	public boolean isEditing() {
		return m_isEditing;
	}

	public void setIsEditing(boolean isEditing) {

		// The early return matters: entering editing twice would otherwise addAll the elements
		// onto the snapshot a second time.
		if (m_isEditing == isEditing) {
			return;
		}

		synchronized(this) {

			m_isEditing = isEditing;
			if (m_isEditing) {
				// The snapshot is empty at this point, because leaving editing clears it, so it
				// ends up as an exact copy of the element order.
				m_snapShot.addAll(m_elements);
				m_snapShotTypes = new HashSet<>(m_elementTypes);
			} else {
				m_snapShot.clear();
				m_snapShotTypes.clear();
			}
		}
	}


	public Set<DrUtId> groupIds() {
		return m_groupIds;
	}
	public void setGroupIds(Set<DrUtId> value) {
		m_groupIds = value;
	}

	public HashMap<DrUtId, RectEx> groupFrameMap() {
		return m_groupFrameMap;
	}
	public void setGroupFrameMap(HashMap<DrUtId, RectEx> value) {
		m_groupFrameMap = value;
	}

	public boolean groupMemberOnly() {
		return m_groupMemberOnly;
	}
	public void setGroupMemberOnly(boolean value) {
		m_groupMemberOnly = value;
	}

	public Set<Set<DrUtId>> connectedGroupComponents() {
		return m_connectedGroupComponents;
	}
	public void setConnectedGroupComponents(Set<Set<DrUtId>> value) {
		m_connectedGroupComponents = value;
	}

	public DrOvTouch touch() {
		return m_touch;
	}
	/**
	 * Touches can only be assigned while inactive; while active the call is logged and ignored.
	 */
	public void setTouch(DrOvTouch touch) {
		if(m_isActive) {
			DrUtLogger.error(0, null);
		} else {
			m_touch = touch;
		}
	}

	public PointF touchPosition() {
		return m_touchPosition;
	}
	public void setTouchPosition(PointF touchPosition) {
		m_touchPosition.set(touchPosition);
	}


	public DrOvOverlay overlay() {
		return m_overlay;
	}

	public DrOvRubberBand rubberBand() {
		return m_rubberBand;
	}
	/**
	 * The rubber band is stamped with the current uid; if the uid changes later, only
	 * setIsActive(true) stamps it again.
	 */
	public void setRubberBand(DrOvRubberBand rubberBand) {
		m_rubberBand = rubberBand;
		if (m_rubberBand != null) {
			m_rubberBand.setUid(uid());
		}
	}

	public Sprite snapShotSprite() {
		return m_snapShotSprite;
	}
	public void setSnapShotSprite(Sprite snapShotSprite) {
		m_snapShotSprite = snapShotSprite;
	}

	public Bitmap snapShotImage() {
		return m_snapShotImage;
	}
	public void setSnapShotImage(Bitmap snapShotImage) {
		m_snapShotImage = snapShotImage;
	}

	public RectEx bounds() {
		return m_bounds;
	}

	public RectEx displayBounds() {
		return m_displayBounds;
	}

	public int elementCount() {
		return m_elements.size();
	}

	public boolean repaintHighlightAlways() {
		return m_repaintHighlightAlways;
	}

	public void addElement(DrElement element) {
		addElement(element, m_elements.size());
	}
	/**
	 * Rejects a null element, one without a uid, or one that is not selectable, logging codes 0, 1
	 * and 2 respectively. An order at or past the end appends, so order 5 on three elements places
	 * it at index 3; order must not be negative, or ArrayList.add throws.
	 */
	public void addElement(DrElement element, int order) {
		if (element == null) {
			DrUtLogger.error(0, null);
		} else if (element.uid() == null) {
			DrUtLogger.error(1, null);
		} else if (element.isSelectable() == false) {
			DrUtLogger.error(2, null);
		} else {
			synchronized(this) {
				if (order >= m_elements.size()) {
					m_elements.add(element);
				} else {
					m_elements.add(order, element);
				}
				// Adding can only grow the bounds and clear flags, so merging the new element
				// alone keeps the aggregates correct without a full rebuild.
				IOSUtil.CGRectUnion(m_bounds, element.bounds(), m_bounds);
				IOSUtil.CGRectUnion(m_displayBounds, element.displayBounds(), m_displayBounds);
				if (element.isMovable() == false) {
					m_isMovable = false;
				}
				if (element.isResizable() == false) {
					m_isResizable = false;
				}
				if (element.isReversible() == false) {
					m_isReversible = false;
				}
				if (element.isRotatable() == false) {
					m_isRotatable = false;
				}
				if (element.repaintHighlightAlways() == true) {
					m_repaintHighlightAlways = true;
				}
				m_elementTypes.add(element.type());

				if (m_isActive) {
					selectionManager().notifyElementAddedToSelection(this, element);
				}
			}
		}
	}

	/**
	 * A removal cannot be undone incrementally, because a flag cleared by the removed element may
	 * need to become true again. One pass therefore resets everything, finds the element by
	 * identity (==) and merges every other element. If the element is absent, the aggregates are
	 * still rebuilt, and nothing is removed or notified.
	 */
	public void removeElement(DrElement element) {
		synchronized(this) {
			int order;
			DrElement aElement;
			
			order = -1;
			m_bounds.set(IOSUtil.CGRectNull);
			m_displayBounds.set(IOSUtil.CGRectNull);
			m_isMovable = true;
			m_isResizable = true;
			m_isReversible = true;
			m_isRotatable = true;
			m_repaintHighlightAlways = false;
			m_elementTypes.clear();
			for (int i = 0; i < m_elements.size(); i++) {
				aElement = m_elements.get(i);
				if (element == aElement) {
					order = i;
				} else {
					IOSUtil.CGRectUnion(m_bounds, aElement.bounds(), m_bounds);
					IOSUtil.CGRectUnion(m_displayBounds, aElement.displayBounds(), m_displayBounds);
					if (aElement.isMovable() == false) {
						m_isMovable = false;
					}
					if (aElement.isResizable() == false) {
						m_isResizable = false;
					}
					if (aElement.isReversible() == false) {
						m_isReversible = false;
					}
					if (aElement.isRotatable() == false) {
						m_isRotatable = false;
					}
					if (aElement.repaintHighlightAlways() == true) {
						m_repaintHighlightAlways = true;
					}
					m_elementTypes.add(aElement.type());
				}
			}
			if (order >= 0) {
				m_elements.remove(order);

				if (m_isEditing) {
					// The snapshot drops the element by equals (first match), and its type set is
					// replaced by a copy of the freshly rebuilt live types.
					m_snapShot.remove(element);
					m_snapShotTypes = new HashSet<>(m_elementTypes);
				}

				if (m_isActive) {
					selectionManager().notifyElementRemovedFromSelection(this, element);
				}
			}
		}
	}

	/**
	 * Does the same rebuild as removeElement, skipping the index instead of matching identity. An
	 * order at or past the end is logged and returns false; order must not be negative.
	 */
	public boolean removeElementAtOrder(int order) {
		boolean result;

		result = false;

		synchronized(this) {
			int i;
			DrElement element;
			DrElement aElement;

			if (order >= m_elements.size()) {
				DrUtLogger.error(0, null);
				result = false;
			} else {
				m_bounds.set(IOSUtil.CGRectNull);
				m_displayBounds.set(IOSUtil.CGRectNull);
				m_isMovable = true;
				m_isResizable = true;
				m_isReversible = true;
				m_isRotatable = true;
				m_repaintHighlightAlways = false;
				m_elementTypes.clear();
				for (i = 0; i < m_elements.size(); i++) {
					aElement = m_elements.get(i);
					if (i != order) {
						IOSUtil.CGRectUnion(m_bounds, aElement.bounds(), m_bounds);
						IOSUtil.CGRectUnion(m_displayBounds, aElement.displayBounds(), m_displayBounds);
						if (aElement.isMovable() == false) {
							m_isMovable = false;
						}
						if (aElement.isResizable() == false) {
							m_isResizable = false;
						}
						if (aElement.isReversible() == false) {
							m_isReversible = false;
						}
						if (aElement.isRotatable() == false) {
							m_isRotatable = false;
						}
						if (aElement.repaintHighlightAlways() == true) {
							m_repaintHighlightAlways = true;
						}
						m_elementTypes.add(aElement.type());
					}
				}
				// The element is read before it is removed so that the snapshot and the manager
				// notification can refer to it.
				element = m_elements.get(order);
				m_elements.remove(order);

				if (m_isEditing) {
					m_snapShot.remove(element);
					m_snapShotTypes = new HashSet<>(m_elementTypes);
				}

				if (m_isActive) {
					selectionManager().notifyElementRemovedFromSelection(this, element);
				}

				result = true;
			}
		}

		return result;
	}

	/**
	 * An empty selection is left untouched and produces no notification; the snapshot is cleared
	 * only while editing.
	 */
	public void removeAllElements() {
		synchronized(this) {
			if (m_elements.size() != 0) {
				m_elements.clear();
				m_elementTypes.clear();

				if (m_isEditing == true) {
					m_snapShot.clear();
					m_snapShotTypes.clear();
				}

				m_bounds.set(IOSUtil.CGRectNull);
				m_displayBounds.set(IOSUtil.CGRectNull);
				m_isMovable = true;
				m_isResizable = true;
				m_isReversible = true;
				m_isRotatable = true;
				m_repaintHighlightAlways = false;

				if (m_isActive) {
					selectionManager().notifyAllElementsRemovedFromSelection(this);
				}
			}
		}
	}

	/**
	 * Returns null and logs code 0 for an order at or past the end.
	 */
	public DrElement getElementAtOrder(int order) {
		DrElement element;
		element = null;
		synchronized(this) {
			if (order >= m_elements.size()) {
				DrUtLogger.error(0, null);
				element = null;
			} else {
				element = m_elements.get(order);
			}
		}
		return element;
	}

	public DrElement getLastElement() {
		DrElement element;
		synchronized(this) {
			int count = m_elements.size();
			if (count == 0) {
				element = null;
			} else {
				element = m_elements.get(count - 1);
			}
		}
		return element;
	}

	/**
	 * Returns the internal list itself, not a copy; while editing this is the snapshot.
	 */
	public List<DrElement> getElements() {
		return m_isEditing == true ? m_snapShot : m_elements;
	}

	public Set<DrElementType> getElementTypes() {
		return m_isEditing == true ? m_snapShotTypes : m_elementTypes;
	}

	/**
	 * Uses List.contains, so membership is decided by equals rather than identity.
	 */
	public boolean checkElement(DrElement element) {
		boolean result = false;

		if (element == null) {
			DrUtLogger.error(0, null);
			result = false;
		} else {
			synchronized(this) {
				result = m_elements.contains(element);
			}
		}

		return result;
	}

	public boolean checkElementType(DrElementType elementType) {
		boolean result = false;

		// NONE never matches, even if an element of that type is present.
		if (elementType == DrElementType.NONE) {
			result = false;
		} else {
			synchronized(this) {
				if (m_elementTypes == null || m_elementTypes.size() == 0) {
					result = false;
				} else {
					result = m_elementTypes.contains(elementType);
				}
			}
		}

		return result;
	}

	public int getOrderOfElement(DrElement element) {
		int order;

		if (element == null) {
			DrUtLogger.error(0, null);
			order = -1;
		} else {
			synchronized(this) {
				order = m_elements.indexOf(element);
			}
		}

		return order;
	}

	/**
	 * Moves an element so that it ends at index newOrder; newOrder must be below the current size.
	 * After the element is removed, testElement still sits at newOrder only if the element came
	 * after it, and insertion then pushes testElement back: moving D to 1 in [A,B,C,D] gives
	 * [A,D,B,C]. Otherwise everything shifted left: moving A to 2 gives [B,C,D] then [B,C,A,D],
	 * and moving A to 3 finds newOrder equal to the new size and appends, giving [B,C,D,A].
	 */
	public boolean changeOrderOfElement(DrElement element, int newOrder) {
		boolean result = false;

		if (element == null) {
			DrUtLogger.error(0, null);
			result = false;
		} else {
			synchronized(this) {

				if (newOrder >= m_elements.size()) {
					DrUtLogger.error(1, null);
					result = false;
				} else {
					DrElement testElement = m_elements.get(newOrder);
					if (testElement == element) {
						result = true;
					} else {
						m_elements.remove(element);
						boolean insertsToBehind = newOrder < m_elements.size() && m_elements.get(newOrder) == testElement ? true : false;
						boolean addFlag = insertsToBehind == false && (newOrder == m_elements.size() ? true : false);
						if (addFlag) {
							m_elements.add(element);
						} else {
							m_elements.add(newOrder, element);
						}
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Without a rubber band this always returns false. A hit on the rubber band wins first;
	 * otherwise only SHAPE elements are tested, against their outline distance. A negative margin
	 * is treated as 0, and the first shape found returns immediately from inside the lock.
	 */
	public boolean hitTestPoint(PointF point, float margin) {
		boolean result = false;
		
		if (m_rubberBand != null) {
			if (m_rubberBand.hitTestPoint(point)) {
				result = true;
			} else {
				synchronized(this) {
					if (m_elementTypes == null || m_elementTypes.size() == 0) {
						result = false;
					} else {
						
						if (margin < 0) {
							margin = 0;
						}
						
						// shapes also hit when the point lies within the margin of their outline
						if (m_elementTypes.contains(DrElementType.SHAPE)) {
							for (DrElement element : m_elements) {
								
								switch (element.type()) {
								case SHAPE:
									if (element.distanceToPoint(point) <= margin) {
										return true;
									}
									break;
									
								default:
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}


	/**
	 * Rebuilds every aggregate from the current elements. This picks up changes to the elements'
	 * own bounds or flags, which add and remove read only at the moment they run. It also resets
	 * the touch position to the same far-away value the constructor uses.
	 */
	public void update() {
		m_bounds.set(IOSUtil.CGRectNull);
		m_displayBounds.set(IOSUtil.CGRectNull);
		m_isMovable = true;
		m_isResizable = true;
		m_isReversible = true;
		m_isRotatable = true;
		m_repaintHighlightAlways = false;
		m_elementTypes.clear();
		for (DrElement element : m_elements) {
			IOSUtil.CGRectUnion(m_bounds, element.bounds(), m_bounds);
			IOSUtil.CGRectUnion(m_displayBounds, element.displayBounds(), m_displayBounds);
			if (element.isMovable() == false) {
				m_isMovable = false;
			}
			if (element.isResizable() == false) {
				m_isResizable = false;
			}
			if (element.isReversible() == false) {
				m_isReversible = false;
			}
			if (element.isRotatable() == false) {
				m_isRotatable = false;
			}
			if (element.repaintHighlightAlways() == true) {
				m_repaintHighlightAlways = true;
			}
			m_elementTypes.add(element.type());
		}
		setTouchPosition(new PointF(Float.MAX_VALUE, Float.MAX_VALUE));
	}

	/**
	 * After this call m_elements, m_elementTypes and the snapshot lists are null, so the selection
	 * must not be used again. The rubber band has its uid cleared before it is released.
	 */
	public void destroy() {
		synchronized(this) {
			if (m_elements != null) {
				m_elements.clear();
				m_elements = null;
			}
			if (m_elementTypes != null) {
				m_elementTypes.clear();
				m_elementTypes = null;
			}
			setUid(null);
			setGroupIds(null);
			setGroupFrameMap(null);

			m_touch = null;
			m_overlay = null;
			if (m_rubberBand != null) {
				m_rubberBand.setUid(null);
				m_rubberBand = null;
			}

			setSelectionManager(null);
			setSnapShotSprite(null);
			setSnapShotImage(null);
			setGroupFrameIds(null);
			setGroupFrames(null);
			setDisusedHighlightObjectIds(null);

			if (m_snapShot != null) {
				m_snapShot.clear();
				m_snapShot = null;
			}
			if (m_snapShotTypes != null) {
				m_snapShotTypes.clear();
				m_snapShotTypes = null;
			}
		}
	}


	/**
	 * Package-private, so the selection manager can attach itself.
	 */
	DrSelectionManager selectionManager() {
		return m_selectionManager;
	}
	void setSelectionManager(DrSelectionManager selectionManager) {
		m_selectionManager = selectionManager;
	}

	RectEx snapShotBounds() {
		return m_snapShotBounds;
	}
	/**
	 * Copies into the final rectangle, so the caller's rectangle can be reused afterwards.
	 */
	void setSnapShotBounds(RectEx snapShotBounds) {
		m_snapShotBounds.set(snapShotBounds);
	}

	RectEx snapShotTargetBounds() {
		return m_snapShotTargetBounds;
	}
	void setSnapShotTargetBounds(RectEx snapShotTargetBounds) {
		m_snapShotTargetBounds.set(snapShotTargetBounds);
	}

	RectEx snapShotImageBounds() {
		return m_snapShotImageBounds;
	}
	void setSnapShotImageBounds(RectEx snapShotImageBounds) {
		m_snapShotImageBounds.set(snapShotImageBounds);
	}

	float snapShotImageScale() {
		return m_snapShotImageScale;
	}
	void setSnapShotImageScale(float snapShotImageScale) {
		m_snapShotImageScale = snapShotImageScale;
	}

	int snapShotId() {
		return m_snapShotId;
	}
	void setSnapShotId(int snapShotId) {
		m_snapShotId = snapShotId;
	}

	/**
	 * Releases the sprite and image, and resets the three snapshot rectangles to CGRectNull. The
	 * id and scale are set to their type's MAX_VALUE, the values that setIsActive(false) and the
	 * constructor leave in place.
	 */
	void clearSnapShotProperties() {

		setSnapShotSprite(null);
		setSnapShotImage(null);

		setSnapShotBounds(IOSUtil.CGRectNull);
		setSnapShotTargetBounds(IOSUtil.CGRectNull);
		setSnapShotImageBounds(IOSUtil.CGRectNull);
		setSnapShotId(Integer.MAX_VALUE);
		setSnapShotImageScale(Float.MAX_VALUE);

	}

	List<Integer> groupFrameIds() {
		return m_groupFrameIds;
	}
	void setGroupFrameIds(List<Integer> groupFrameIds) {
		m_groupFrameIds = groupFrameIds;
	}

	public HashSet<RectEx> groupFrames() {
		return m_groupFrames;
	}
	public void setGroupFrames(HashSet<RectEx> groupFrames) {
		m_groupFrames = groupFrames;
	}

	public HashSet<Integer> disusedHighlightObjectIds() {
		return m_disusedHighlightObjectIds;
	}
	public void setDisusedHighlightObjectIds(
			HashSet<Integer> disusedHighlightObjectIds) {
		this.m_disusedHighlightObjectIds = disusedHighlightObjectIds;
	}
}
