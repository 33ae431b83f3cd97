/*
 * Holds one line of handwritten strokes between a top line and a baseline, caches their bounds and
 * point centroid, splits them into per-character blocks and archives them. Division starts with
 * one block per stroke and sorts the blocks left to right. It then runs a fixed series of merges:
 * overlapping x-ranges, a lone stroke with the block holding the stroke written just before it,
 * small marks near the top, narrow blocks, and small gaps. Finally it assigns outer bounds and
 * inserts empty blocks for wide gaps. Any added stroke or style change invalidates or extends the
 * cached bounds and centroid. serialize writes a size-prefixed record that the Parcelable methods
 * wrap as a byte array.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.DataArchiver;
import com.zenvitec.cm.ListUtils;
import com.zenvitec.cm.RectUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/** 手書きストロークの集合 */
public class HandwriteStrokes implements IHandwriteStrokes, Parcelable {

    /**
     * Most of these ratios are fractions of the base height; MERGE_BLOCK_WIDTH_HEIGHT_MAX_RATIO is
     * a width-to-height limit, MERGE_BLOCK_WIDTH_RATIO a fraction of the average block width, and
     * MERGE_OVERLAP_RATIO a fraction of the mean width of two blocks.
     */
    static final double HEIGHT_INTERVAL_LIIT_RATIO = 0.5;
    static final double MERGE_BLOCK_WIDTH_HEIGHT_MAX_RATIO = 1.5;
    static final double MERGE_BLOCK_WIDTH_RATIO = 0.6;
    static final double MERGE_CHAR_BLOCK_HEIGHT_INTERVAL_RATIO = 0.25;
    static final double MERGE_OVERLAP_RATIO = 0.05;
    static final double PARTS_BLOCK_BOTTOM_RATIO = 0.5;
    static final double PARTS_BLOCK_INTERVAL_RATIO = 0.2;
    static final double PARTS_BLOCK_SIZE_RATIO = 0.2;
    static final double TOP_SPACE_THRESHOLD_RATIO = 2.0;
	
    /**
     * Kept in insertion order; mergeNeighborBackStroke relies on that order to find the stroke
     * added just before another one.
     */
    List<HandwriteStroke>   _strokes        = new ArrayList<HandwriteStroke>();
    /**
     * Compared by identity with RectUtils.Empty, which marks the cache as not yet computed.
     */
    RectF                   _innerBounds    = RectUtils.Empty;			//ベースラインに交差するストロークがある場合、ベースラインでフラグメント化したbounds（ベースラインから外に出ない部分だけを考慮）
    RectF                   _outerBounds    = RectUtils.Empty;			//ベースライン制限なしのbounds
    /**
     * One flag guards both the centroid and _countOfPoints, because recalcCenterOfGravity fills
     * both in the same pass.
     */
    boolean                 _centerOfGravityEnable = false;
    PointF					_centerOfGravity = new PointF();
    int						_countOfPoints = 0;
    
    float 					_topLine;
    float 					_baseLine;

    /**
     * getBaseHeight is yBase minus yTop, and every size limit used by the division scales with
     * that value.
     */
    public HandwriteStrokes(float yTop, float yBase) {
    	_topLine = yTop;
    	_baseLine = yBase;
    }
    
    /**
     * Reads the byte length written by writeToParcel first, so the array can be sized before the
     * archive is decoded.
     */
    private HandwriteStrokes(final Parcel in) {
        int len = in.readInt();
        
        byte[] byteArray = new byte[len];
        in.readByteArray(byteArray);
        
        DataArchiver ar = new DataArchiver(byteArray, 0, len);
        this.serialize(ar);
    }
    
    public HandwriteStrokes() {
    	// Gives a base height of 256 with the baseline at 0.
    	this(-256.0f, 0.0f);
    }
    
    public RectF getBounds() {
        return this.getOuterBounds();
    }

    public RectF getOuterBounds() {
        // Outer bounds are only stored when set explicitly, through setOuterBounds or
        // deserialization; otherwise callers get the inner bounds.
        return (_outerBounds == RectUtils.Empty) ? this.getInnerBounds() : _outerBounds;
    }
    
    public void setOuterBounds(RectF value) {
        _outerBounds = value;
    }

    public RectF getInnerBounds() {
        // Computed lazily the first time it is needed after the cache is reset to Empty.
        if (RectUtils.Empty == _innerBounds) {
            this.recalcInnerBounds();
        }
        return _innerBounds;
    }

    private void recalcInnerBounds() {
        float bh = this.getBaseHeight();
        RectF boundsUnion = RectUtils.Empty;
        for (HandwriteStroke stroke : _strokes) {
            // Each stroke's bounds are limited by the base height; the first rectangle found
            // becomes the union object, and later Empty results are skipped.
            RectF bounds = stroke.getBoundsForBaseHeight(bh);
            if (RectUtils.Empty == boundsUnion) {
                boundsUnion = bounds;
            } else if (RectUtils.Empty != bounds) {
                boundsUnion.union(bounds);
            }
        }
        _innerBounds    = boundsUnion;
    }
    
    private PointF getCenterOfGravity() {
    	if (!_centerOfGravityEnable) {
    		this.recalcCenterOfGravity();
    	}
    	return _centerOfGravity;
    }
    
    /**
     * Averages every point of every stroke, so strokes with many points pull the centroid harder.
     * The point count is cached for calcCommonCenterOfGravity.
     */
    private void recalcCenterOfGravity() {
    	double x = 0;
    	double y = 0;
    	int n = 0;
    	
    	for (HandwriteStroke st : _strokes) {
    		for (PointF pt : st.getPoints()) {
    			x += (double)pt.x;
    			y += (double)pt.y;
    			++n;
    		}
    	}
    	
    	_centerOfGravity.x = (float)(x / (double)n);
    	_centerOfGravity.y = (float)(y / (double)n);
    	_centerOfGravityEnable = true;
    	_countOfPoints = n;
    }
    
    private int getCountOfPoints() {
    	if (!_centerOfGravityEnable) {
    		this.recalcCenterOfGravity();
    	}
    	return _countOfPoints;
    }
    
    /**
     * Returns the point-weighted mean of both centroids. For example, A at (0,0) with 2 points and
     * B at (6,3) with 1 point gives (2,1).
     */
    PointF calcCommonCenterOfGravity(HandwriteStrokes a, HandwriteStrokes b) {
    	PointF ptA = a.getCenterOfGravity();
    	PointF ptB = b.getCenterOfGravity();
    	int nA = a.getCountOfPoints();
    	int nB = b.getCountOfPoints();
    	int n = nA + nB;
    	return new PointF((ptA.x * (float)nA + ptB.x * (float)nB) / (float)n, (ptA.y * (float)nA + ptB.y * (float)nB) / (float)n);
    }

    public float getTopLine() {
    	return _topLine;
    }
    
    public float getBaseLine() {
    	return _baseLine;
    }
    
    public float getBaseHeight() {
    	return _baseLine - _topLine;
    }
    
    public int getCountOfStroke() {
    	return _strokes.size();
    }

    public IHandwriteStroke getStrokeAt(int i) {
    	return _strokes.get(i);
    }
    
    public Iterator<HandwriteStroke> iterator() {
    	return _strokes.iterator();
    }

    public void addStroke(HandwriteStroke stroke) {
    	_strokes.add(stroke);
        
        // The first stroke's bounds replace the cache. Later strokes extend the inner bounds only
        // while that cache is valid, and extend the outer bounds only if they were set explicitly.
        RectF bounds = stroke.getBoundsForBaseHeight(this.getBaseHeight());
        if (_strokes.size() == 1) {
            _innerBounds    = bounds;
        } else if (RectUtils.Empty != _innerBounds) {
            _innerBounds.union(bounds);
        }
        if (RectUtils.Empty != _outerBounds) {
            _outerBounds.union(bounds);
        }
        // A new stroke changes the point sums, so the centroid is recomputed on next use.
        _centerOfGravityEnable = false;
    }
	
    public void addStrokes(HandwriteStrokes strokes) {
		for (HandwriteStroke st : strokes) {
			this.addStroke(st);
		}
	}
    
	public void applyStyle(IStrokeStyle style, EnumSet<StrokeStyleOverwriteFlag> flags) {
		// Without flags nothing would change, so the loop is skipped.
		if (flags.isEmpty()) return;
		StrokePenType newPenType = style.getPenType();
		int maxii = _strokes.size();
		for (int ii = 0; ii < maxii; ++ii) {
			HandwriteStroke    orgStroke    = _strokes.get(ii);
			IMutableStrokeStyle orgStyle = new MutableStrokeStyle(orgStroke.getStyle());
			StrokePenType orgPenType = orgStyle.getPenType(); 
			// A pen type change rebuilds the stroke from its points; other changes only update its
			// style in place.
			if (flags.contains(StrokeStyleOverwriteFlag.PEN_TYPE)
            &&  newPenType != orgPenType) {
				//ペンの種類を変える場合は新しいストロークの作り直し
				//つまり、既存の他の属性も引き継ぐ
				
				IMutableStrokeStyle replaceStyle = new MutableStrokeStyle(style);
				// The flagged properties come from the new style, and every unflagged property is
				// copied back from the stroke's old style.
				EnumSet<StrokeStyleOverwriteFlag> replaceFlag = EnumSet.allOf(StrokeStyleOverwriteFlag.class);
				replaceFlag.removeAll(flags);
				
				replaceStyle.applyProperties(orgStyle, replaceFlag);
				HandwriteStroke	newStroke = HandwriteStroke.createStroke(orgStroke.getPoints(), replaceStyle);
				_strokes.set(ii, newStroke);
				//キャッシュの無効化
				_innerBounds = RectUtils.Empty;
				_outerBounds = RectUtils.Empty;
			} else {
				orgStyle.applyProperties(style, flags);
				orgStroke.setStyle(orgStyle);
			}
		}
	}

    public List<HandwriteStrokes> divide2CharacterStrokes(boolean adjustCoodinate) {
    	// Passes true, so all three block merges run.
    	List<HandwriteStrokes> strokesList = this.divide2CharacterStrokesWithoutCoordinateTransform(true);
    	if (adjustCoodinate) {
    		throw new CmException();
    	}
    	return strokesList;
    }
    
	private List<HandwriteStrokes> divide2CharacterStrokesWithoutCoordinateTransform(boolean blockMerge) {
    	// Order matters: each step works on blocks produced by the previous one, and the
    	// x-projection merge leaves the list sorted left to right, which all later neighbour
    	// checks assume.
    	List<HandwriteStrokes> strokesList = this.divide2EachStroke();
    	strokesList = this.mergeStrokesByXProjection(strokesList);
    	
    	// 直前に書かれたストロークを含む右隣のブロックとマージする
    	strokesList = this.mergeNeighborBackStroke(strokesList);                      
        
        if (blockMerge) {
        	strokesList = this.mergeCharStrokesVoicedConsonantMarks(strokesList);
        	strokesList = this.mergeCharStrokesByBlockWidth(strokesList);
        	strokesList = this.mergeCharStrokesByBlockInterval(strokesList);
        }
        // Outer bounds are assigned only after all merges, because they depend on the final gaps
        // between blocks.
        this.setCharStrokesBounds(strokesList);
        
        // レンダリング順の正序
        for (HandwriteStrokes sts : strokesList) {
        	sts.reorder();
        }
        
        return strokesList;
	}
	
	private List<HandwriteStrokes> divide2EachStroke() {
		List<HandwriteStrokes> results = new ArrayList<HandwriteStrokes>();
		for (HandwriteStroke st : _strokes) {
			// Each single-stroke block shares this line's top and baseline, so its size limits
			// match the parent's.
			HandwriteStrokes	strokes	= new HandwriteStrokes(_topLine, _baseLine);
			strokes.addStroke(st);
			results.add(strokes);
		}
		return results;
	}

	private List<HandwriteStrokes> mergeStrokesByXProjection(List<HandwriteStrokes> strokesList) {
		if (strokesList.size() > 1) {
			//left -> right
			Collections.sort(strokesList, new StrokesCompareByXProjection());
			
			List<HandwriteStrokes> result = new ArrayList<HandwriteStrokes>();
			HandwriteStrokes prevStrokes = null;
			for (HandwriteStrokes curStrokes : strokesList) {
				if (prevStrokes != null) {
					// prevStrokes grows as blocks are absorbed, so each new block is tested
					// against the whole accumulated block's bounds.
					if (canMergeByXProjection(prevStrokes, curStrokes)) {
			            prevStrokes.addStrokes(curStrokes);
			            continue;
					} else {
						result.add(prevStrokes);						
					}
				}
				prevStrokes = curStrokes;
			}
			if (prevStrokes != null) {
				result.add(prevStrokes);
			}
			strokesList = result;
		}

		return strokesList;
	}

	private boolean canMergeByXProjection(HandwriteStrokes left, HandwriteStrokes right) {
		boolean result = true;
        RectF boundsLeft    = left.getInnerBounds();
        RectF boundsRight   = right.getInnerBounds();

        // Three cases: a gap separates the blocks, the right block ends inside the left one and is
        // merged, or the overlap decides.
        if (boundsLeft.right < boundsRight.left) {
        	//分離
        	result = false;
        } else if (boundsRight.right < boundsLeft.right) {
        	//マージ
        } else {
        	//マージするかどうか
        	double overlap 			= boundsLeft.right - boundsRight.left;
        	// The overlap is divided by the mean width. For example, left [0,10] and right [9,20]
        	// overlap by 1, giving 2/21 ≈ 0.095 and a merge; right starting at 9.8 gives 0.4/20.2
        	// ≈ 0.02 and stays separate.
        	double overlapRatio 	= 2.0 * overlap / (boundsLeft.width() + boundsRight.width());
        	if (overlapRatio > MERGE_OVERLAP_RATIO) {
        		// マージ
        	} else {
        		// 分離
        		result = false;
        	}
        }
        return result;
	}

	/**
	 * Joins a single-stroke block with the next block when the next one holds the stroke added
	 * immediately before it, unless that next block lies far to the right.
	 */
	private List<HandwriteStrokes> mergeNeighborBackStroke(List<HandwriteStrokes> strokesList) {
		List<HandwriteStroke> allStrokes = _strokes;
		int blockCount = strokesList.size();
		HandwriteStrokes curStrokes;
		for (int ii = 0; ii < blockCount - 1; ++ii) {
			curStrokes = strokesList.get(ii);
			if (curStrokes.getCountOfStroke() == 1) {
				HandwriteStrokes  nextStrokes = strokesList.get(ii + 1);
				
				HandwriteStroke   curStroke   = curStrokes._strokes.get(0); 
				// Position in this object's full stroke list, so index minus one is the stroke
				// added just before.
				int      curIndex    = allStrokes.indexOf(curStroke);
				
				if (curIndex > 0) {
					HandwriteStroke lastStroke  = allStrokes.get(curIndex-1);
					if (nextStrokes._strokes.indexOf(lastStroke) >= 0) {
						RectF nextBounds   = nextStrokes.getBounds();
						RectF curBounds    = curStrokes.getBounds();
						
						// The next block's height serves as the distance limit. For example, a
						// current left edge of 10 and a next block of height 30 starting at 45
						// gives 10+30 < 45, so no merge.
						if (curBounds.left + nextBounds.height() < nextBounds.left) {
							//次のブロックが左に離れているので、マージしない
						} else {
							curStrokes.addStrokes(nextStrokes);
							// ii is not decremented; the merged block now has several strokes and
							// would be skipped anyway.
							strokesList.remove(ii + 1);
							--blockCount;
						}
					}
				}
			}
		}
		return strokesList;
	}

	private List<HandwriteStrokes> mergeCharStrokesVoicedConsonantMarks(List<HandwriteStrokes> strokesList) {
		//濁点・半濁点のマージ
		double lineHeight = this.getBaseHeight();
		double partsBlockBottom = _topLine + PARTS_BLOCK_BOTTOM_RATIO * lineHeight;
		double partsBlockSize = PARTS_BLOCK_SIZE_RATIO * lineHeight;
		double limitInterval = PARTS_BLOCK_INTERVAL_RATIO * lineHeight;
		
		int n = strokesList.size();
		for (int i = 1; i < n; ++i) {
			HandwriteStrokes curStrokes = strokesList.get(i);
			RectF           curBounds   = curStrokes.getInnerBounds();
			// A mark must end above the middle of the line, be smaller than 0.2 base height on
			// both sides, and start less than 0.2 base height right of the previous block. With
			// top -256 and base 0 these limits are -128, 51.2 and 51.2.
			if (curBounds.bottom < partsBlockBottom) {
				if (curBounds.width() < partsBlockSize && curBounds.height() < partsBlockSize) {
					HandwriteStrokes   prevStrokes = strokesList.get(i-1);
					if (calcBlockInterval(prevStrokes, curStrokes) < limitInterval) {
						prevStrokes.addStrokes(curStrokes);
						strokesList.remove(i);
						// Steps back so the block that moved into position i is tested too; the
						// first block is never absorbed.
						--i;
						--n;
					}
				}
			}
		}
		return strokesList;
	}

	private double calcBlockInterval(HandwriteStrokes left, HandwriteStrokes right) {
		RectF lBounds = left.getInnerBounds();
		RectF rBounds = right.getInnerBounds();
		return rBounds.left - lBounds.right;
	}

	/**
	 * Each round picks the smallest width above the last processed width and merges every block of
	 * that width into a neighbour. Rounds stop once that width exceeds 0.6 of the average or no
	 * wider block remains.
	 */
	private List<HandwriteStrokes> mergeCharStrokesByBlockWidth(List<HandwriteStrokes> strokesList) {
		//幅の狭いブロックを、重心の距離が近い方の隣のブロックにマージする
		double ignoreMaxW = 0;	//処理済みの幅以下のブロックを無視するため
		while (true) {
			if (strokesList.size() <= 1) {
				break;
			}
			int    n         = strokesList.size();
			double avgW      = 0;
			double targetW   = 0;
			for(HandwriteStrokes ss : strokesList) {
				double w = ss.getInnerBounds().width();
				avgW += w;
				// Because ignoreMaxW starts at 0, zero-width blocks are never chosen as targets.
				if (ignoreMaxW < w) {
					if (targetW <= 0 || w < targetW) {
						targetW = w;
					}
				}
			}
			
			if (targetW <= 0) {
				break;
			}
			
			// For example, widths 10, 40 and 40 average 30, giving a limit of 18, so the width-10
			// block gets merged.
			double limitW = (avgW / n) * MERGE_BLOCK_WIDTH_RATIO;
			if (limitW < targetW) {
				break;
			}
			
			for (int i = 0; i < n; ++i) {
				HandwriteStrokes curStrokes = strokesList.get(i);
				double w = curStrokes.getInnerBounds().width();
				if (ignoreMaxW < w && w <= targetW) {
					HandwriteStrokes prevStrokes = null;
					HandwriteStrokes nextStrokes = null;
					if (i != 0) {
						prevStrokes = strokesList.get(i-1);
						if (!this.canMergeByBlockWidth(prevStrokes, curStrokes)) {
							prevStrokes = null;
						}
					}
					if (i != n - 1) {
						nextStrokes = strokesList.get(i+1);
						if (!this.canMergeByBlockWidth(curStrokes, nextStrokes)) {
							nextStrokes = null;
						}
					}
					// The merged centroid is weighted by point count, so the neighbour that moves
					// it least, fewer points or a closer centroid, wins; on a tie the next block
					// is taken.
					if (prevStrokes != null && nextStrokes != null) {
						//両方ともマージ可能なので、どちらか一方を採用しないとならない
						//マージ後の重心から現在のブロック重心までの距離が小さい方を採用するのだ
						PointF curPt = curStrokes.getCenterOfGravity();
						PointF prevPt = this.calcCommonCenterOfGravity(prevStrokes, curStrokes);
						PointF nextPt = this.calcCommonCenterOfGravity(nextStrokes, curStrokes);
						double prevD2 = calcD2(curPt, prevPt);
						double nextD2 = calcD2(curPt, nextPt);
						if (prevD2 < nextD2) {
							nextStrokes = null;
						} else {
							prevStrokes = null;
						}
					}
					if (prevStrokes != null) {
						prevStrokes.addStrokes(curStrokes);
						strokesList.remove(i);
						--i;
						--n;
					} else if (nextStrokes != null) {
						curStrokes.addStrokes(nextStrokes);
						// The right neighbour is absorbed into the current block, so i is not
						// stepped back.
						strokesList.remove(i+1);
						--n;
					}
				}
			}
			
			// Widths up to this value are not targeted again, which guarantees the loop advances.
			ignoreMaxW = targetW;
		}
		return strokesList;
	}

	/**
	 * Squared distance is enough, since it is only compared.
	 */
	private double calcD2(PointF ptA, PointF ptB) {
		double dx = (double)ptA.x - (double)ptB.x;
		double dy = (double)ptA.y - (double)ptB.y;
		return dx * dx + dy * dy;
	}

	private List<HandwriteStrokes> mergeCharStrokesByBlockInterval(List<HandwriteStrokes> strokesList) {
		double limitInterval = MERGE_CHAR_BLOCK_HEIGHT_INTERVAL_RATIO * this.getBaseHeight();
		if (strokesList.size() > 1) {
			int n = strokesList.size();
			for (int i = 1; i < n; ++i) {
				HandwriteStrokes curSs = strokesList.get(i);
				HandwriteStrokes prevSs = strokesList.get(i-1);
				double interval = calcBlockInterval(prevSs, curSs);
				// Negative gaps from overlapping blocks also pass, as long as the union keeps its
				// width at most 1.5 times its height.
				if (interval < limitInterval) {
					if (this.canMergeByBlockWidth(prevSs, curSs)) {
						prevSs.addStrokes(curSs);
						strokesList.remove(i);
						--i;
						--n;
					}
				}
				
			}
		}
		return strokesList;
	}

	private boolean canMergeByBlockWidth(HandwriteStrokes left, HandwriteStrokes right) {
		// Copied so the union does not change the left block's cached inner bounds.
		RectF bounds = new RectF(left.getInnerBounds());
		bounds.union(right.getInnerBounds());
		return (bounds.width() / bounds.height()) <= MERGE_BLOCK_WIDTH_HEIGHT_MAX_RATIO;
	}

	/**
	 * Derives a typical gap from the blocks, then passes half of it as the margin that
	 * setStrokesBounds adds around blocks.
	 */
	private void setCharStrokesBounds(List<HandwriteStrokes> strokesList) {
		int n = strokesList.size();
		if (n != 0) {
			double baseInterval;
			double limitInterval = HEIGHT_INTERVAL_LIIT_RATIO * this.getBaseHeight();
			if (n == 1) {
				HandwriteStrokes ss = strokesList.get(0);
				RectF iBounds = ss.getInnerBounds();
				// With one block, the gaps to the top line and baseline, each clamped at 0, are
				// averaged instead.
				double topInterval = iBounds.top - this._topLine;
				if (topInterval < 0) topInterval = 0;
				double bottomInterval = this._baseLine - iBounds.bottom;
				if (bottomInterval < 0) bottomInterval = 0;
				baseInterval = (topInterval + bottomInterval) / 2;
			} else {
				double sumOfInterval = 0;
				HandwriteStrokes prevSs = null;
				for (HandwriteStrokes curSs : strokesList) {
					if (prevSs != null) {
						double interval = calcBlockInterval(prevSs, curSs);
						// Only the excess over half the base height counts for wide gaps. With
						// base height 256, gaps 20 and 200 add 20+72, averaging 46, so the margin
						// is 23.
						if (0.0 < interval && limitInterval < interval) {
							interval -= limitInterval;
						}
						sumOfInterval += interval;
					}
					prevSs = curSs;
				}
				baseInterval = sumOfInterval / (double)(n - 1);
			}
			this.setStrokesBounds(strokesList, limitInterval, baseInterval/2);
		}
	}

	/**
	 * Turns each block's outer bounds into adjacent slots along the line, widening blocks across
	 * small gaps and inserting empty blocks for large ones. It reads the line's overall outer
	 * bounds before any block is changed.
	 */
	void setStrokesBounds(List<HandwriteStrokes> strokesList, double limitInterval, double baseMargin) {
		int n = strokesList.size();
		if (n != 0) {
			RectF oBounds = this.getOuterBounds();
			if (limitInterval < 0) limitInterval = 0;
			if (baseMargin < 0) baseMargin = 0;
			HandwriteStrokes ss;
			ss = strokesList.get(n-1);
			// Empty blocks at the end are dropped first; if every block is empty, nothing is set.
			while(ss.getCountOfStroke() == 0) {
				strokesList.remove(n-1);
				if (--n == 0) return;
				ss = strokesList.get(n-1);
			}
			
			{
				// The last block reaches baseMargin past its strokes on the right.
				RectF bounds = new RectF(ss.getInnerBounds());
				bounds.right += baseMargin;
				ss.setOuterBounds(bounds);
			}
			
			int next;
			double dx;
			ss = strokesList.get(0);
			while(ss.getCountOfStroke() == 0) {
				strokesList.remove(0);
				--n;
				ss = strokesList.get(0);
			}
			next = 1;
			RectF bounds = new RectF(ss.getInnerBounds());
			// dx is how far the first block starts right of the line's left edge.
			dx = bounds.left - oBounds.left;
			if (dx <= 0){
				//外枠が伸びる必要なし
			} else if (dx < 2 * limitInterval + baseMargin) {
				//外枠の拡張で対処
				float boundsWidth = (float)(bounds.width() + dx);
				bounds.left = oBounds.left;
				bounds.right = bounds.left + boundsWidth;
			} else {
				//先頭に空白ブロックを追加
				bounds.left -= baseMargin;

				HandwriteStrokes newSs = new HandwriteStrokes(this._topLine, this._baseLine);
				RectF newBounds = new RectF(oBounds.left, this._baseLine, bounds.left, 0);
				newSs.setOuterBounds(newBounds);
				strokesList.add(0, newSs);
				// The inserted block and the first block are both done, so the loop starts at
				// index 2.
				next = 2;
				++n;
			}
			ss.setOuterBounds(bounds);
			
			HandwriteStrokes prevSs = ss;
			for (int i = next; i < n; ++i) {
				HandwriteStrokes curSs = strokesList.get(i);
				RectF prevBounds = new RectF(prevSs.getOuterBounds());
				RectF curBounds = new RectF(curSs.getOuterBounds());
				// An empty block is placed between its neighbours. A second empty block right
				// after it is dropped, and the neighbours are widened by baseMargin only when
				// their gap exceeds twice that.
				if (curSs.getCountOfStroke() == 0) {
					HandwriteStrokes nextSs = strokesList.get(i+1);
					if (nextSs.getCountOfStroke() == 0) {
						strokesList.remove(i+1);
						--n;
						nextSs = strokesList.get(i+1);
					}
					RectF nextBounds = new RectF(nextSs.getOuterBounds());
					double interval = calcBlockInterval(prevSs, nextSs);
					if (interval > 2.0 * baseMargin) {
						prevBounds.right += baseMargin;
						nextBounds.left -= baseMargin;
					}
					
					// The empty block has zero height at the baseline. If the neighbours overlap,
					// it collapses to a point at the next block's left edge.
					curBounds.left = prevBounds.left + prevBounds.width();
					curBounds.top = this._baseLine;
					curBounds.right = nextBounds.left;
					curBounds.bottom = curBounds.top;
					if (curBounds.width() < 0) {
						curBounds.left = nextBounds.left;
						curBounds.right = curBounds.left;
					}
					
					prevSs.setOuterBounds(prevBounds);
					curSs.setOuterBounds(curBounds);
					nextSs.setOuterBounds(nextBounds);
					++i;
					prevSs = nextSs;
				} else {
					// The gap is measured on inner bounds, while widening is applied to copies of
					// the current outer bounds.
					double interval = calcBlockInterval(prevSs, curSs);
					if (interval <= 0) {
						// ブロックが重なっているから、変更なし
					} else if (interval <= limitInterval) {
						//ブロックは重なっていないがlimitIntervalの中に収まったので、ここで対処する
						double delta = interval / 2;
						prevBounds.right += delta;
						prevSs.setOuterBounds(prevBounds);
						curBounds.left = prevBounds.right;
						curSs.setOuterBounds(curBounds);
					} else {
						// Each side takes a quarter of the excess. For example, a gap of 200 with
						// limit 128 extends each block by 18 and leaves a 164-wide empty block
						// between them.
						prevBounds.right += (interval - limitInterval) / 4;
						prevSs.setOuterBounds(prevBounds);
						curBounds.left -= (interval - limitInterval) / 4;
						curSs.setOuterBounds(curBounds);
						HandwriteStrokes newSs = new HandwriteStrokes(this._topLine, this._baseLine);
						RectF newBounds = new RectF(prevBounds.right, this._baseLine, curBounds.left, this._baseLine);
						newSs.setOuterBounds(newBounds);
						strokesList.add(i, newSs);
						// Skips the inserted empty block so the current block is not processed
						// twice.
						++i;
						++n;
					}
					prevSs = curSs;
				}
			}
		}
	}

	private void reorder() {
		// Merges append whole blocks, which groups strokes by block; sorting with
		// StrokeCompareBySerialNumber restores the comparator's order.
		Collections.sort(_strokes, new StrokeCompareBySerialNumber());
	}

    //////////////////////////////
    // Coding
    //////////////////////////////
    
    private static final int kCodingMajorVer = 2;
    private static final int kCodingMinorVer = 1;
    /**
     * Packs the major version into the high 16 bits and the minor version into the low 16; version
     * 2.1 becomes 0x20001.
     */
    private int MAKE_VER (int ma, int mi) { return ((ma << 16) | mi); }
    private int MAJOR_VER(int ver) { return (ver >> 16); }
    
    /**
     * When storing, the fields are written to a temporary buffer, and their byte count is written
     * before the buffer is appended. When loading, that count is used to skip any trailing data
     * this reader does not consume.
     */
    public int serialize(DataArchiver ar) {
    	int bytesWritten = 0;
        if (ar.isStoring()) {
        	ar.switchDataToTemporary();
            
            bytesWritten += ar.writeInt32(MAKE_VER(kCodingMajorVer, kCodingMinorVer));
            bytesWritten += ListUtils.serialize(_strokes, ar, HandwriteStroke.class);
            // An unset outer bound is stored as four zeros, and loading turns four zeros back into
            // Empty; bounds are stored as left, top, width and height.
            if (_outerBounds == RectUtils.Empty) {
                bytesWritten += ar.writeFloat32(0);
                bytesWritten += ar.writeFloat32(0);
                bytesWritten += ar.writeFloat32(0);
                bytesWritten += ar.writeFloat32(0);
            } else {
                bytesWritten += ar.writeFloat32(_outerBounds.left);
                bytesWritten += ar.writeFloat32(_outerBounds.top);
                bytesWritten += ar.writeFloat32(_outerBounds.width());
                bytesWritten += ar.writeFloat32(_outerBounds.height());
            }
            bytesWritten += ar.writeFloat32(_topLine);
            bytesWritten += ar.writeFloat32(_baseLine);
            // Fills the slot that loading reads as placeholderForLeftMargin.
            bytesWritten += ar.writeInt32(64);
            
            ByteArrayOutputStream temporaryData = ar.switchDataBackToMain();
            
            // At this point bytesWritten counts only the payload, so the prefix gives the payload
            // size.
            bytesWritten += ar.writeInt32(bytesWritten);
            ar.appendData(temporaryData);
        } else {
            int dataSize = ar.readInt32();
            // Marks where the payload begins, so the end of this record can be found from
            // dataSize.
            int readPointer = ar.getReadPointer();
            
            int ver = ar.readInt32();
            if (MAJOR_VER(ver) > kCodingMajorVer) {
                // 新しいバージョンでもそのまま読み込む
            }
            
            List<HandwriteStroke> sts = new ArrayList<HandwriteStroke>(1);
            ListUtils.serialize(sts, ar, HandwriteStroke.class);
            // Decoded strokes are appended to whatever the list already holds.
            if (sts.size() > 0) _strokes.addAll(sts);
            float boundsReadX = ar.readFloat32();
            float boundsReadY = ar.readFloat32();
            float boundsReadWidth = ar.readFloat32();
            float boundsReadHeight = ar.readFloat32();
            if (boundsReadX == 0 && boundsReadY == 0 && boundsReadWidth == 0 && boundsReadHeight == 0) {
            	_outerBounds = RectUtils.Empty;
            } else {
            	this.setOuterBounds(new RectF(boundsReadX, boundsReadY, boundsReadX + boundsReadWidth, boundsReadY + boundsReadHeight));
            }
            _topLine = ar.readFloat32();
            _baseLine = ar.readFloat32();
            @SuppressWarnings("unused")
			int placeholderForLeftMargin = ar.readInt32();
            
            // Jumps to the end of the record even when a newer writer stored extra fields after
            // those read here.
            ar.setReadPointer(readPointer + dataSize);
        }
        // Only storing adds to this count, so loading returns 0.
        return bytesWritten;
    }

	public int describeContents() {
		// The parcel holds only bytes, no file descriptors.
		return 0;
	}
	
	public void writeToParcel(final Parcel out, final int flags) {
		DataArchiver ar = new DataArchiver();
		this.serialize(ar);

		byte[] byteArray = ar.getWrittenData().toByteArray();
		
		// Parcel.readByteArray needs an array of exactly the written length, so the length is
		// written first for the reading constructor.
		out.writeInt(byteArray.length);
		out.writeByteArray(byteArray);
	}
	
    /**
     * Rebuilds instances through the private Parcel constructor, which decodes the archived bytes.
     */
    public static final Parcelable.Creator<HandwriteStrokes> CREATOR = new Parcelable.Creator<HandwriteStrokes>() {
        public HandwriteStrokes createFromParcel(final Parcel in) { return new HandwriteStrokes(in); }
        public HandwriteStrokes[] newArray(int size) { return new HandwriteStrokes[size]; }
    };
}
