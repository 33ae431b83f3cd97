/*
 * A ScrollView holding one inner view that draws a grid of sample shapes and line arrows in a pen
 * style, and reports the ShapeListing value of a tapped cell to a listener. createContents must
 * run before setSelectedListener or any drawing, because it stores the style and builds the inner
 * view. The inner view derives its column and row counts from its width during layout. It draws
 * the cells left to right and wraps rows, then maps the coordinates of an ACTION_UP back to the
 * same cell index.
 */
package com.zenvitec.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.share.Path;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.UIUtils;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExampleType;
import com.zenvitec.un.draw2.library.utility.example.DrUtShapeExamples;

import java.util.List;

/**
 * サンプル図形を選択するUIViewクラス。
 *
 */
public class UiShapeSelectionView extends ScrollView{

	/**
	 * Receives the ShapeListing value of the tapped cell, not its index.
	 */
	public static interface IShapeSelected {
		// Intではサンプル図形の種類を表すが、Arrowの場合には定義値に DrUtShapeExampleType.LINE_ARROW を加えている。
		void onShapeSelected(int shapeType);
	}

    /**
     * Order sets the cell order, row by row. The last four entries are LINE_ARROW plus offsets 0
     * to 3, and the offset picks the arrow style when drawing. With 14 entries and 5 columns the
     * grid has 3 rows.
     */
    public static  int[] ShapeListing = {
    	DrUtShapeExampleType.RECTANGLE_1.intValue(), DrUtShapeExampleType.CIRCLE_1.intValue(), DrUtShapeExampleType.TRIANGLE_2.intValue(), DrUtShapeExampleType.STAR_1.intValue(),
    	DrUtShapeExampleType.RECTANGLE_2.intValue(), DrUtShapeExampleType.TRIANGLE_1.intValue(), DrUtShapeExampleType.BLOCK_ARROW_2.intValue(), DrUtShapeExampleType.BLOCK_ARROW_3.intValue(),
    	DrUtShapeExampleType.CIRCLE_2.intValue(), DrUtShapeExampleType.BALLOON_1.intValue(),
    	DrUtShapeExampleType.LINE_ARROW.intValue(), DrUtShapeExampleType.LINE_ARROW.intValue()+1, DrUtShapeExampleType.LINE_ARROW.intValue()+2, DrUtShapeExampleType.LINE_ARROW.intValue()+3, };

	private Context mContext;
	private UiShapeListView mContentView;
	/**
	 * Read by the inner view on every draw, and stays null until createContents runs.
	 */
	private NtPenStyle mStyle = null;

	public UiShapeSelectionView(Context context) {
		// デフォルトのコンストラクタ
		this(context, null);
	}

	public UiShapeSelectionView(Context context, AttributeSet attrs) {

		super(context, attrs, 0);

		// Context保持
		mContext = context;
	}

    public void createContents(NtPenStyle style) {
        // スタイルをコピー
        mStyle = new NtPenStyle(style);
        // Calling again drops the previous inner view, so the grid is rebuilt with the new style.
        if ( mContentView != null ) {
            removeAllViews();
            mContentView = null;
        }

		mContentView = new UiShapeListView(mContext);
		mContentView.createContent(this);
        // Keeps the inner view out of the hierarchy's save and restore of instance state.
        mContentView.setSaveFromParentEnabled(false);
		addView(mContentView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

	/**
	 * サンプル図形が選択された時のイベントリスナを設定する。
	 * @param iShapeSelected
	 */
	public void setSelectedListener(IShapeSelected iShapeSelected) {
		// Requires createContents to have run, because mContentView is null until then.
		mContentView.setSelectedListener(iShapeSelected);
	}

	/**
	 * サンプル図形の一覧を描画するViewクラス
	 */
	private class UiShapeListView extends View {

		// 所有者保持
		UiShapeSelectionView mOwner;

		// 描画・位置
		private int mColumnCount = 5;
		/**
		 * Both counts are recomputed in onLayout, so these starting values only hold before the
		 * first layout.
		 */
		private int mRowCount = 6;

		/**
		 * Index into ShapeListing of the last tapped cell, -1 before any tap.
		 */
		private int mSelected = -1;
		/**
		 * One Paint is shared by every cell, so a shader or path effect set for one cell must be
		 * cleared before the next.
		 */
		private Paint mColor = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		IShapeSelected mSelectedListener = null;
		// Cache of sizing and positioning values
		private int mCellWidth = 56;
		/**
		 * Defaults in pixels, each overwritten by a dimension resource in the constructor.
		 */
		private int mCellHeight = 56;
		private int mCellHorzSpacing = 30;
		private int mCellVertSpacing = 25;
		private int mSideMargin = 20;
		private int mTopMargin = 20;

		public UiShapeListView(Context context) {
			super(context);
			// Makes the outer ScrollView stretch this child to at least the viewport height.
			UiShapeSelectionView.this.setFillViewport(true);

			// セルサイズ
			final Resources res = getResources();
			mCellWidth = res.getDimensionPixelSize(R.dimen.ShapeListCellWidth);
			mCellHeight = res.getDimensionPixelSize(R.dimen.ShapeListCellHeight);
			mCellHorzSpacing = res.getDimensionPixelSize(R.dimen.ShapeListCellHorzSpacing);
			mCellVertSpacing = res.getDimensionPixelSize(R.dimen.ShapeListCellVertSpacing);
			mSideMargin = res.getDimensionPixelSize(R.dimen.ShapeListSideMargin);
			mTopMargin = res.getDimensionPixelSize(R.dimen.ShapeListTopMargin);
		}

		public void setSelectedListener(IShapeSelected listener)
		{
			mSelectedListener = listener;
		}

		public void createContent(UiShapeSelectionView owner)
		{
			mOwner = owner;
		}

		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			final float w = getWidth();
			// n cells take n*cell + (n-1)*spacing after the side margin, which solves to this.
			// With width 400, margin 20, cell 56 and spacing 30 this gives 410/86, about 4.77,
			// before CmUtils.toInt.
			mColumnCount = CmUtils.toInt((w - mSideMargin + mCellHorzSpacing) / (mCellWidth + mCellHorzSpacing), 1);

			// Ceiling division. For 14 entries and 5 columns, (14+4)/5 gives 3 rows.
			mRowCount = ((ShapeListing.length + mColumnCount - 1) / mColumnCount);
		}

		@SuppressLint("DrawAllocation")
		protected void onDraw(Canvas canvas) {
			// キャンバスをクリア
			mColor.setColor(0xFFFFFFFF);

			// 幅と高さ
			final float w = getWidth();
			final float h = getHeight();

			// 全体を矩形で塗りつぶす
			canvas.drawRect(0, 0, w, h, mColor);

            // 描画パラメータを計算するワークエリア
            RectF frectWork = new RectF();
            // frectWork lies 1 px inside the cell border and only sets the gradient endpoints.
            // With margin 20 and cell 56 the border spans 20 to 76 and frectWork spans 21 to 75.
            frectWork.left = mSideMargin+1;
            frectWork.top = mTopMargin+1;
            RectF border = new RectF();
            border.left = mSideMargin;
            border.top = mTopMargin;
			for (int i = 0; i < ShapeListing.length; i++) {
				frectWork.right = frectWork.left + mCellWidth - 2;
				frectWork.bottom = frectWork.top + mCellHeight - 2;
	            border.right = border.left + mCellWidth;
	            border.bottom = border.top + mCellHeight;
	            if ( !UIUtils.isLineArrow(ShapeListing[i]) ) {
		            DrUtShapeExampleType type = DrUtShapeExampleType.TRIANGLE_1 ;
					Path path;
					RectEx bounds = new RectEx(border);

					// Shape outlines clamp the width to 0.5..9, and the dash length steps with it:
					// width 3 gives a 6-on, 6-off dash. Only whether lineDash is present matters;
					// its values are not used.
					float lineWidth = mOwner.mStyle.lineWidth;
					if (lineWidth <= 0.5f) {
						lineWidth = 0.5f;
					} else if (lineWidth > 9.0f) {
						lineWidth = 9.0f;
					}

					float[] lineDash = null;
					if (mOwner.mStyle.lineDash != null ) {
						lineDash = new float[2];
						if (lineWidth <= 0.5f) {
							lineDash[0]= 2;
							lineDash[1]= 2;
						} else if (lineWidth <= 2.0f) {
							lineDash[0]= 4;
							lineDash[1]= 4;
						} else if (lineWidth <= 4.0f) {
							lineDash[0]= 6;
							lineDash[1]= 6;
						} else if (lineWidth <= 8.0f) {
							lineDash[0]= 12;
							lineDash[1]= 12;
						} else {
							lineDash[0]= 14;
							lineDash[1]= 14;
						}
					}

		        	// Linear search for the enum constant; if no value matches, TRIANGLE_1 is
		        	// drawn.
		        	for (int s = 0;s < DrUtShapeExampleType.values().length;s++) {
						if (DrUtShapeExampleType.values()[s].intValue() == ShapeListing[i]) {
							type = DrUtShapeExampleType.values()[s];
							break;
						}
					}
					// 描画経路作成
					path = DrUtShapeExamples.createPathForType(type, bounds);
					// Fills only when the style is a fill type, fillType is not "none" and colors
					// exist. Two or more colors give a diagonal gradient from the first two, and
					// fillAlpha in 0..1 is scaled to 0..255.
					if (mOwner.mStyle.isFillType() && !mOwner.mStyle.fillType.equals("none") && mOwner.mStyle.getFillColors() != null) {
						mColor.setStyle(Paint.Style.FILL);
						mColor.setStrokeWidth(0);
						List<Integer> fillColors = mOwner.mStyle.getFillColors();
						if (fillColors.size() > 1) {
							// グラデーション
							final Integer color1 = fillColors.get(0);
							final Integer color2 = fillColors.get(1);
							final Shader g = new LinearGradient(
									frectWork.left, frectWork.top, frectWork.right,
									frectWork.bottom, color1, color2,
									Shader.TileMode.CLAMP);
							mColor.setAlpha(CmUtils.toInt(255f * mOwner.mStyle.fillAlpha));
							mColor.setShader(g);
							canvas.drawPath(path.resolve(), mColor);
							mColor.setShader(null);	// 解除しないと後の描画でも使われるた
						} else {
							// 単色
							mColor.setColor(fillColors.get(0));
							mColor.setAlpha(CmUtils.toInt(255f * mOwner.mStyle.fillAlpha));
							canvas.drawPath(path.resolve(), mColor);
						}
					}
					// The stroke is drawn after the fill so the outline stays on top.
					mColor.setStyle(Paint.Style.STROKE);
					mColor.setStrokeWidth(lineWidth);
					if ( lineDash != null ) {
						mColor.setPathEffect(new DashPathEffect(lineDash, 0));
					}
					mColor.setColor(mOwner.mStyle.getLineColor());
					mColor.setAlpha(CmUtils.toInt(255f * mOwner.mStyle.lineAlpha));
					mColor.setStrokeCap(Paint.Cap.ROUND);
					mColor.setStrokeJoin(Paint.Join.ROUND);
					canvas.drawPath(path.resolve(), mColor);
					// Cleared because the shared Paint is used for later cells.
					mColor.setPathEffect(null);
	            } else {
	            	// Arrows use a copy of the style, so only arrowType and arrowKinds taken from
	            	// the offset's arrow style replace the owner's values. Width is clamped to
	            	// 0.5..5 and the dash is 2 or 8.
	            	final NtPenStyle style = new NtPenStyle(mOwner.mStyle);
	            	final NtPenStyle arrowStyle = UIUtils.getArrowStyle(ShapeListing[i] - DrUtShapeExampleType.LINE_ARROW.intValue());
	            	style.arrowType = arrowStyle.arrowType;
	            	style.arrowKinds = arrowStyle.arrowKinds;
					float lineWidth = mOwner.mStyle.lineWidth;
					if (lineWidth <= 0.5f) {
						lineWidth = 0.5f;
					} else if (lineWidth > 5.0f) {
						lineWidth = 5.0f;
					}
	            	style.lineWidth = lineWidth;

	            	float[] lineDash = null;
					if (mOwner.mStyle.lineDash != null ) {
						lineDash = new float[2];
						if (lineWidth <= 0.5f) {
							lineDash[0]= 2;
							lineDash[1]= 2;
						} else {
							lineDash[0]= 8;
							lineDash[1]= 8;
						}
					}

	            	style.setLineColor(mOwner.mStyle.getLineColor());
	            	style.setLineAlpha(mOwner.mStyle.getLineAlpha());

					// Cap and join are set here because drawArrow draws with this same Paint.
					mColor.setStrokeCap(Paint.Cap.ROUND);
					mColor.setStrokeJoin(Paint.Join.ROUND);
	        		UIUtils.drawArrow(canvas, mColor, border, style, lineDash);
	            }

				// After every mColumnCount-th cell the position wraps to the next row. With 5
				// columns, i = 4 wraps and i = 5 starts row 2.
				if ((i + 1) % mColumnCount == 0) {
					frectWork.left = mSideMargin + 1;
					border.left = mSideMargin;
					frectWork.top += (mCellHeight + mCellVertSpacing);
		            border.top += (mCellHeight + mCellVertSpacing);
				} else {
					frectWork.left += (mCellWidth + mCellHorzSpacing);
		            border.left += (mCellWidth + mCellHorzSpacing);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean handled = true;
			Log.i("Touch", "X=" + event.getX() + ", Y=" + event.getY() + " Action=" + event.getAction());
			// Returning true for the other actions, ACTION_DOWN included, is what lets this view
			// receive the later ACTION_UP.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// タッチされた位置のitemを取得
				float x = event.getX();
				float y = event.getY();
				// Adding half the spacing splits each gap between neighbouring cells. With margin
				// 20, cell 56 and spacing 30, x from about 5 up to 91 maps to column 0 and x = 91
				// maps to column 1.
				int col = (int)((x - mSideMargin + mCellHorzSpacing / 2.0f) / (mCellWidth + mCellHorzSpacing));
				if (col < 0 || mColumnCount <= col) {
					return false;
				}
				int row = (int)((y - mTopMargin + mCellVertSpacing / 2.0f) / (mCellHeight + mCellVertSpacing));
				if (row < 0 || mRowCount <= row) {
					return false;
				}
				handled = selectItem(pos2index(row, col));
			}
			return handled;
		}

		int pos2index(int row, int column)
		{
			// Cells past the end of the last row map to -1. With 5 columns, row 2 column 4 is
			// index 14, one past the 14 entries.
			int index = mColumnCount * row + column;
			if (index < 0 || index >= ShapeListing.length) {
				index = -1;
			}
			return index;
		}

		public boolean selectItem(int index)
		{
			// -1 passes this check, stores no selection, skips the listener and still counts as
			// handled.
			if (index >= ShapeListing.length) {
				return false;
			}
			mSelected = index;
			if ( mSelected >= 0 && mSelectedListener != null ) {
				mSelectedListener.onShapeSelected(ShapeListing[mSelected]);
			}
			return true;
		}
	}
}
