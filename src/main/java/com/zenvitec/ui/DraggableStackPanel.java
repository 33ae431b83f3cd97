/*
 * Lays out child views of a FrameLayout in one row or column along a single axis, and lets one
 * item at a time be dragged along that axis into a new slot. Each item's position is the sum of
 * the extents (size plus margins) of the items before it. The ordered list mChildren is what all
 * positions are computed from; the add, insert, replace, move and remove calls update it and then
 * reposition the affected items. A drag runs dragBegin, then any number of drag calls, then
 * dragEnd or dragCancel. The DragInfo created at dragBegin animates neighbours out of the way,
 * while the list itself stays unchanged until dragEnd commits the move and notifies the drop
 * listener.
 */
package com.zenvitec.ui;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.zenvitec.cm.PointUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DraggableStackPanel implements IDraggableContainer {

	/**
	 * Holds the container only weakly, so once it is collected getContainer returns null and the
	 * mutating methods do nothing; any layout change of the container re-places every item from
	 * index 0 to the end.
	 */
	public DraggableStackPanel(FrameLayout container) {
		mContainer = new WeakReference<FrameLayout>(container);
		mChildren = new ArrayList<>();
		container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				reposition(0,-1);
			}
		});
	}
	
	public FrameLayout getContainer(){
		return mContainer.get();
	}
	
	/**
	 * Weak reference, so a listener that nothing else keeps alive can be collected, and later
	 * drops then go unreported.
	 */
	private WeakReference<IDraggableContainer.OnItemDropListener> mDropListener = null;
	
	private OnItemDropListener getDropListener(){ return mDropListener != null ? mDropListener.get() : null; }
	
	private ArrayList<View> mChildren;
	private WeakReference<FrameLayout> mContainer = null;
	
	/**
	 * Duration in milliseconds of the slide animation for items displaced during a drag.
	 */
	private static final int ANIM_DURATION = 150;


	@Override
	public boolean isDragging() {
		return mDragInfo != null;
	}
	
	/**
	 * Non-null exactly while a drag is in progress; isDragging reports this, and dragEnd and
	 * dragCancel clear it.
	 */
	private DragInfo mDragInfo = null;
	@Override
	public boolean dragBegin(View target, PointF startPos) {
    	boolean b = false;
		FrameLayout container = getContainer();
		// A drag needs at least two panel items; otherwise it returns false and no drag
		// state is created.
		if(container != null && getChildCount() > 1){
			// Only one drag may run at a time; a second dragBegin before dragEnd or dragCancel is
			// treated as a caller error.
			if(mDragInfo != null){
				throw new IllegalStateException("DraggableStackPanel: beginDrag() : beginDrag called during other item being dragged.");
			}
			mDragInfo = new DragInfo(target, startPos);
			// Half alpha marks the item being dragged; dragEnd and dragCancel restore full
			// opacity.
			target.setAlpha(0.5f);
    		b = true;
		}
    	return b;
	}

	@Override
	public void drag(View target, PointF newPos) {
		// Moves reported for a view other than the one that began the drag are ignored.
		if(mDragInfo != null && mDragInfo.check(target)){
			mDragInfo.dragTo(newPos);
		}
	}

	/**
	 * Removes and then reinserts, so to is the item's final index: moving 0 to 2 in [A,B,C] gives
	 * [B,C,A]. When from equals to it returns false and leaves the list untouched.
	 */
	private boolean moveChildInList(int from, int to){
		boolean b = false;
		if(from != to){
			View v = mChildren.remove(from);
			mChildren.add(to,v);
			b = true;
		}
		return b;
	}

	/**
	 * Common end of a drag. With decide true, the final position picks the slot, the list is
	 * reordered and the listener receives from and to; with decide false nothing is reordered.
	 * Either way the drag state is cleared and every item, including the freely moved target,
	 * snaps to the slot the list gives it.
	 */
	private void dragEnd(View target, PointF endPos, boolean decide) {
		getContainer();
		if(mDragInfo != null && mDragInfo.check(target)){
			if(decide){
				if(endPos != null){
					mDragInfo.dragTo(endPos);
				}
				// To is the slot last chosen while dragging, so the list move matches what was
				// shown on screen.
				int from = mDragInfo.From();
				int to = mDragInfo.To();
				if(from != to){
					moveChildInList(from, to);
					OnItemDropListener listener = getDropListener();
					if(listener != null){
						listener.onItemMoved(target, from, to);
					}
				}
			}
			mDragInfo = null;
			target.setAlpha(1.0f);
			reposition(0,-1);
		}
	}
	
	@Override
	public void dragEnd(View target, PointF endPos) {
		dragEnd(target, endPos, true);
	}

	@Override
	public void dragCancel(View target) {
		dragEnd(target, null, false);
	}

	






	@Override
	public ViewGroup asView() {
		return getContainer();
	}

	@Override
	public void setOnItemDropListener(OnItemDropListener listener) {
		if(listener != null){
			mDropListener = new WeakReference<>(listener);
		}else{
			mDropListener = null;
		}
	}


	
	

	/**
	 * Scratch objects reused by getPosition and getViewMargin; each call overwrites them, so a
	 * returned point must be read before the next call.
	 */
	PointF mPos1 = new PointF();
	RectF mRect1 = new RectF();
	
	
	private RectF getViewMargin(View v, RectF r){
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
		r.left = lp.leftMargin;
		r.top = lp.topMargin;
		r.right = lp.rightMargin;
		r.bottom = lp.bottomMargin;
		return r;
	}

	// position of the item at index: its own margins plus the extents of all items before it
	private PointF getPosition(int index, View target, PointF r){
		// Index may equal the count, so the position just past the last item can be requested. For
		// example, with two earlier items 100 wide, no margins, and a target leftMargin of 5,
		// index 2 gives x = 205.
		if(index > mChildren.size()){
			throw new IndexOutOfBoundsException("DraggableStackPanel:getPosition() count="+mChildren.size()+" index="+index);
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)target.getLayoutParams();
		PointUtils.set(r, lp.leftMargin, lp.topMargin);
		for(int i=0; i<index; i++){
			View e = mChildren.get(i);
			RectF margin = getViewMargin(e, mRect1);
			if(mVertical){
				r.y += e.getHeight() + margin.top + margin.bottom;
			}else{
				r.x += e.getWidth() + margin.left + margin.right;
			}
		}
		return r;
	}
	
	/**
	 * Layout axis: false stacks along x using widths, true stacks along y using heights; the drag
	 * code branches on it the same way.
	 */
	private boolean mVertical = false;
	
	/**
	 * A negative or out-of-range to means the last index; with an empty list the loop does not
	 * run.
	 */
	private void reposition(int from, int to){
		if(to < 0 || to >= mChildren.size()){
			to = mChildren.size()-1;
		}
		for(int i=from; i<=to; i++){
			View item = mChildren.get(i);
			PointF pos = getPosition(i, item, mPos1);
			item.setX(pos.x);
			item.setY(pos.y);
		}
	}
	private int findChild(View item){
		return mChildren.indexOf(item);
	}
	private boolean containsChild(View item){
		return mChildren.contains(item);
	}
	/**
	 * A size change of one item moves only the items after it, so repositioning starts at its
	 * index; views not in the list (index -1) are ignored.
	 */
	private void onItemSizeChanged(View item){
		int index = findChild(item);
		if(index >= 0){
			reposition(index, -1);
		}
	}

	/**
	 * Per-drag state: the target's original slot start, the touch start, and mSensePos, the
	 * current far edge of each slot along the axis, which repositionOnDragging updates as
	 * neighbours shift.
	 */
	class DragInfo{
		private float mOrgTargetPos;
		/**
		 * Hysteresis of one tenth of the target's extent. The pivot must pass a slot edge by this
		 * much before the slot changes, and the target may overshoot either end by this much.
		 */
		private float mDragMargin;
		private View mTarget;
		private int mFromIndex;
		private int mCurrentIndex;
		private float mStartPos;
		/**
		 * Centre of the target's original slot; it is moved by the same offset as the touch to
		 * decide which slot the target is over.
		 */
		private float mPivot;
		// far edge of each slot; the dragged item's pivot is compared against these
		private float[] mSensePos;
		
		/**
		 * Upper clamp for the target's start position, taken at drag start from the far edge of
		 * the second-to-last slot.
		 */
		private float mMaxPos;
    	
		public int From(){ return mFromIndex; }
    	public int To(){ return mCurrentIndex; }
    	
    	public boolean check(View target){
    		return target == mTarget;
    	}
    	
		public DragInfo(View target, PointF startPos){
			final int count = getChildCount();
			if(count < 2) 
				throw new IllegalStateException("DraggableStackPanel.DragInfo" +
						" cannot begin drag and drop: few items.");
			
			mTarget = target;
			
			mFromIndex = findChild(target);
			mCurrentIndex = mFromIndex;
			
    		// sp is mPos1, which the loop below overwrites, so its values are copied into fields
    		// first.
    		PointF sp = getPosition(mFromIndex, target, mPos1);
    		
    		float s;
    		if(mVertical){
				mStartPos = startPos.y;
				s = getItemHeight(target);
				mPivot = sp.y + s/2;
				mDragMargin = s/10.0f;
				mOrgTargetPos = sp.y;;
    		}else{
    			mStartPos = startPos.x;
    			s = getItemWidth(target);
    			mPivot = sp.x + s/2;
    			mOrgTargetPos = sp.x;
    		}
			mDragMargin = s/10.0f;
    		
    		mSensePos = new float[count];
    		for(int i=0; i<count; i++){
    			View item = getChildAt(i);
    			if(mVertical){
    				mSensePos[i] = getPosition(i, item, mPos1).y + getItemHeight(item);
    			}else{
    				mSensePos[i] = getPosition(i, item, mPos1).x + getItemWidth(item);
    			}
	    	}
    		// Raises the target in the container's drawing order so it passes over its neighbours.
    		mTarget.bringToFront();
    		mMaxPos = mSensePos[count-2];
		}
		
		/**
		 * Clamps to the range from -mDragMargin to mMaxPos + mDragMargin; with a margin of 10 and
		 * mMaxPos of 200, a request of 250 becomes 210.
		 */
		private float limitMovePos(float reqPos){
			if(reqPos < -mDragMargin){
				reqPos = -mDragMargin;
			}else if(reqPos > mMaxPos + mDragMargin){
				reqPos = mMaxPos + mDragMargin;
			}
			return reqPos;
		}
		
		/**
		 * Horizontal example with three items 100 wide and no margins: mSensePos is [100,200,300],
		 * the margin is 10, and item 0 has pivot 50. A move of 70 gives pivot 120; the downward
		 * scan finds 120 > mSensePos[0] + 10 = 110 at i = 1, so the item takes slot 1. A move of
		 * 55 (pivot 105) changes nothing.
		 */
		public void dragTo(PointF curPos){
			float move;
			if(mVertical){
				move = curPos.y - mStartPos;
				mTarget.setY(limitMovePos(mOrgTargetPos + move));
			}else{
				move = curPos.x - mStartPos;
				mTarget.setX(limitMovePos(mOrgTargetPos + move));
			}
			float newPivot = mPivot + move;
			
			// Scans earlier slots from the first, so the lowest slot whose edge the pivot has
			// moved back past by the margin wins; at most one slot change happens per call.
			for(int i=0; i<mCurrentIndex; i++){
				if(newPivot < mSensePos[i]-mDragMargin){
					if(mCurrentIndex != i){
						repositionOnDragging(i);
					}
					return;
				}
			}
			// Scans later slots from the last, so the farthest slot whose preceding edge the pivot
			// has passed wins.
			for(int i=getChildCount()-1; i>mCurrentIndex; i--){
				if(newPivot > mSensePos[i-1]+mDragMargin){
					if(mCurrentIndex != i){
						repositionOnDragging(i);
					}
					return;
				}
			}

		}
		
		// animates the other items to make room for the dragged item at newIndex
		private void repositionOnDragging(final int newIndex){
			float targetSize;
			if(mVertical){
				targetSize = getItemHeight(mTarget);
			}else{
				targetSize = getItemWidth(mTarget);
			}
			// Only items between the original and the new index shift, by the target's extent,
			// toward the original slot. Positions come from mChildren, which does not change
			// during the drag, so offsets are always measured from the original order.
			final int rmin = Math.min(mFromIndex, newIndex);
			final int rmax = Math.max(mFromIndex, newIndex);
			final int ci = getChildCount();
			for(int i=0; i<ci; i++){
				if(i == mFromIndex){
					continue;
				}
				// vindex is the slot the item occupies after the shift, and its far edge is
				// recorded in mSensePos.
				int vindex = i;
				final View item = getChildAt(i);
				PointF pos = getPosition(i, item, mPos1);
				float d;
				if(mVertical){
					d = pos.y;
				}else{
					d = pos.x;
				}
				if(rmin <= i && i <= rmax){
					if(i < mFromIndex){
						d += targetSize;
						vindex = i + 1;
					}else if(i > mFromIndex){
						d -= targetSize;
						vindex = i - 1;
					}
				}
				if(mVertical){
					float s = item.getX();
					if(s != d){
						ValueAnimator anim = ValueAnimator.ofFloat(s,d);
						anim.setDuration(ANIM_DURATION);
						anim.setInterpolator(new AccelerateDecelerateInterpolator());
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							
							@Override
							public void onAnimationUpdate(
									ValueAnimator animation) {
								float v = (Float)animation.getAnimatedValue();
						        item.setY(v);
							}
						});
						anim.start();
					}
					mSensePos[vindex] = getItemHeight(item) + d;
				}else{
					float s = item.getX();
					if(s != d){
						ValueAnimator anim = ValueAnimator.ofFloat(s,d);
						anim.setDuration(ANIM_DURATION);
						anim.setInterpolator(new AccelerateDecelerateInterpolator());
						anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							
							@Override
							public void onAnimationUpdate(
									ValueAnimator animation) {
								float v = ((Float) animation.getAnimatedValue()).floatValue();
						        item.setX(v);
							}
						});
						anim.start();
					}
					mSensePos[vindex] = getItemWidth(item) + d;
				}
			}
			// The target's slot edge is rebuilt from the edge before it. Continuing the example,
			// moving item 0 to slot 1 slides item 1 from 100 to 0, sets mSensePos[0] to 100, and
			// sets mSensePos[1] to 100 + 100 = 200.
			mSensePos[newIndex] = targetSize + (newIndex != 0 ? mSensePos[newIndex-1] : 0);
			mCurrentIndex = newIndex;
		}
		
		/**
		 * Extent along x including horizontal margins, the same measure getPosition adds up.
		 */
		private float getItemWidth(View item){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)item.getLayoutParams();
			return item.getWidth() + lp.leftMargin + lp.rightMargin;
		}
		
		private float getItemHeight(View item){
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)item.getLayoutParams();
			return item.getHeight() + lp.topMargin + lp.bottomMargin;
		}
    }
	
    /**
     * A single shared instance is registered on every item, so the same object can be passed to
     * removeOnLayoutChangeListener when an item leaves.
     */
    private class OnItemLayoutChangedListener implements View.OnLayoutChangeListener{

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			onItemSizeChanged(v);
		}
    };
    
    public View getChildAt(int index){
		if(index < 0 || index >= mChildren.size()){
			throw new IndexOutOfBoundsException("DraggableStackPanel:setChildAt() count="+mChildren.size()+" index="+index);
		}
		return mChildren.get(index);
    }

	private OnItemLayoutChangedListener mOnItemLayoutChanged = null;
    private OnItemLayoutChangedListener getOnItemLayoutChangedListener(){
    	if(mOnItemLayoutChanged == null){
    		mOnItemLayoutChanged = new OnItemLayoutChangedListener();
    	}
    	return mOnItemLayoutChanged;
    }
    
    /**
     * Replaces the item at index and returns the previous one, or returns null without changes
     * when the container is gone. All later items are repositioned because the new item's size may
     * differ.
     */
    public View setChildAt(int index, View item){
    	View oldItem = null;
		FrameLayout container = getContainer();
		if(container != null){
			if(index < 0 || index >= mChildren.size()){
				throw new IndexOutOfBoundsException("DraggableStackPanel:setChildAt() count="+mChildren.size()+" index="+index);
			}
			if(item instanceof IDraggableContainer.IDraggableItem){
				((IDraggableContainer.IDraggableItem)item).setDraggableContainer(this);
			}
			oldItem = mChildren.get(index);
			oldItem.removeOnLayoutChangeListener(getOnItemLayoutChangedListener());
			container.removeView(oldItem);
			item.addOnLayoutChangeListener(getOnItemLayoutChangedListener());
			mChildren.set(index, item);
			container.addView(item);
			PointF pos = getPosition(index, item, mPos1);
			item.setX(pos.x);
			item.setY(pos.y);
			reposition(index+1, -1);
		}
		return oldItem;
    }
    
    public int getChildCount(){ return mChildren.size(); } 
    
    /**
     * Appends to the list and the container; existing items keep their positions.
     */
    public void addChild(View item){
		FrameLayout container = getContainer();
		if(container != null){
        	if(item instanceof IDraggableContainer.IDraggableItem){
        		((IDraggableContainer.IDraggableItem)item).setDraggableContainer(this);
        	}
			item.addOnLayoutChangeListener(getOnItemLayoutChangedListener());
			mChildren.add(item);
			container.addView(item);
			PointF pos = getPosition(mChildren.size(), item, mPos1);
			item.setX(pos.x);
			item.setY(pos.y);
		}
    }


    /**
     * Inserts at index, which may equal the count, and shifts every later item.
     */
    public void insertChild(int index, View item){
		FrameLayout container = getContainer();
		if(container != null){
        	if(item instanceof IDraggableContainer.IDraggableItem){
        		((IDraggableContainer.IDraggableItem)item).setDraggableContainer(this);
        	}
			item.addOnLayoutChangeListener(getOnItemLayoutChangedListener());
			mChildren.add(index, item);
			container.addView(item);
			PointF pos = getPosition(index, item, mPos1);
			item.setX(pos.x);
			item.setY(pos.y);
			reposition(index+1, -1);
		}
    }

    /**
     * Only the range between the two indexes changes slots, so only that range is repositioned; no
     * container or listener calls are made.
     */
    public void moveChild(int from, int to){
    	moveChildInList(from, to);
    	reposition(Math.min(from, to), Math.max(from, to));
    }
    
    public void removeChild(int index){
		FrameLayout container = getContainer();
		if(container != null && index >= 0 && index < mChildren.size()){
			View item = mChildren.remove(index);
			item.removeOnLayoutChangeListener(getOnItemLayoutChangedListener());
			container.removeView(item);
			reposition(index, -1);
		}
    }

    /**
     * An unknown view gives index -1, which removeChild(int) ignores.
     */
    public void removeChild(View item){
    	removeChild(findChild(item));
    }

    
    public void removeAllChildren(){
    	// Removes from the end so earlier indexes stay valid, and after each removal there are no
    	// later items to reposition.
    	for(int i=mChildren.size()-1; i>=0; i--){
    		removeChild(i);
    	}
    }
    
    
}
