/*
 * A RadioGroup that installs itself as its own check listener and forwards changes to an outer
 * listener saved by the overridden setter. Each change is mirrored into mCheckedId and into the
 * checked state of every UiRadioButton child. When justify mode is on, from the XML attribute or
 * the setter, each measure pass gives narrower UiRadioButton children the title of the widest one
 * as a dummy title, then posts a forced relayout. Enabled state is read and written through the
 * UiRadioButton children rather than the group. Saved state holds only the checked id.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;

/**
 * ネイティブのRadioGroupとの違いは、最大幅にUiRadioButtonに合わせる處理
 *
 */
public class UiRadioGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener{

	private RadioGroup.OnCheckedChangeListener _outerCheckChangedListener = null;

	public UiRadioGroup(Context context) {
		this(context, null);
	}

	public UiRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the justify-width flag of the UiRadioGroup styleable is read; the array is recycled
		// even if reading throws.
		TypedArray attrsarray = context.obtainStyledAttributes(attrs, R.styleable.UiRadioGroup);
		try {
			mJustfyWidth = attrsarray.getBoolean(R.styleable.UiRadioGroup_justify_width_withlargestchild, false);
		} finally {
			attrsarray.recycle();
		}
		// super is used because the overridden setter below would store this object as the outer
		// listener instead of registering it with RadioGroup.
		super.setOnCheckedChangeListener(this);
	}

	@Override
	public void setOnCheckedChangeListener(
            RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
		// Storing the caller's listener here keeps this group registered with RadioGroup, so
		// onCheckedChanged always runs first and then forwards.
		_outerCheckChangedListener = onCheckedChangeListener;
	}


	/**
	 * Field initializers run right after super() and before the rest of the constructor body, so
	 * this false does not overwrite the value read from the XML attribute.
	 */
	private boolean mJustfyWidth = false;
	/**
	 * 最大幅のGroup内の要素に各要素の幅とサイズを合わせる
	 * @param justlyWidth
	 */
	public void setJustifyWidthWithLargestChild(boolean justlyWidth) {
		mJustfyWidth = justlyWidth;
	}

	public void setEnabled(boolean enabled) {
		// Only UiRadioButton children change; the group's own enabled flag is left as it is.
		for (int id = 0; id < getChildCount(); ++id) {
			View view = getChildAt(id);
			if (view instanceof UiRadioButton) {
				((UiRadioButton)view).setEnabled(enabled);
			}
		}
	}
	public boolean isEnabled() {
		// Reports the state of the first UiRadioButton child only, and false when there is none.
		for (int id = 0; id < getChildCount(); ++id) {
			View view = getChildAt(id);
			if (view instanceof UiRadioButton) {
				return  ((UiRadioButton)view).isEnabled();
			}
		}
		return false;
	}

	private int mCheckedId = -1;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A repeat of the already mirrored id is ignored, including the listener call.
		if (mCheckedId != checkedId) {
			for (int id = 0; id < getChildCount(); ++id) {
				View view = getChildAt(id);
				if (view instanceof UiRadioButton) {
					UiRadioButton viewRadioButton = (UiRadioButton)view;
					viewRadioButton.setChecked(view.getId() == checkedId);
					if (view.getId() == checkedId) {
						// mCheckedId moves only when some UiRadioButton child carries the id,
						// while the outer listener is told of any new id, -1 from clearCheck
						// included.
						mCheckedId = checkedId;
					}
				}
			}
			if (_outerCheckChangedListener != null) {
				_outerCheckChangedListener.onCheckedChanged(group, checkedId);
			}
		}
	}

	/**
	 * 選択されているボタンのIDを設定する。
	 * @param checkedId UiRadioButtonのID
	 */
	public void setCurrentButton(int checkedId) {
		// findViewById searches the whole subtree, and ids that are not UiRadioButton views are
		// ignored.
		View btn = this.findViewById(checkedId);
		if (btn instanceof UiRadioButton) {
			// check runs before mCheckedId is updated, so the callback it triggers still sees the
			// old id and syncs the children and notifies the outer listener.
			super.check(checkedId);
			mCheckedId = checkedId;
			((UiRadioButton)btn).setChecked(true);
		}
	}

	/**
	 * 選択されているボタンのIDを取得する。
	 */
	public int getCurrentButton() {
		return mCheckedId;
	}

	/**
	 * 選択されているボタンのインデックスを設定する。
	 * @param index 子要素としてのRadioButtonのindex
	 */
	public void setCurrentButtonIndex(int index) {
		// Out-of-range indexes are ignored rather than clearing the selection.
		if (index < 0 || index >= getChildCount()) {
			return;
		}
		View view = getChildAt(index);
		if (view != null) {
			setCurrentButton(view.getId());
		}
	}

	/**
	 * 選択されているボタンのインデックスを取得する
	 */
	public int getCurrentButtonIndex() {
		// Gives -1 when nothing is checked or the checked id is not a direct child.
		if (mCheckedId >= 0) {
			for (int id = 0; id < getChildCount(); ++id) {
				View view = getChildAt(id);
				if (view != null) {
					if (view.getId() == mCheckedId) {
						return id;
					}
				}
			}
		}
		return -1;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if ( mJustfyWidth ) {
			justifyWidthWithLargestChild();
		}
	}

	/**
	 * 子供の各要素の幅を一番太いradionBottonにあわせる
	 */
	private void justifyWidthWithLargestChild() {
		// First pass: take the widest UiRadioButton that has a main title and keep its dummy title
		// if non-empty, else its main title. For widths 80, 120 and 100 the second child wins.
		int widthMax = 0;
		CharSequence titleMax = null;
		for (int id = 0; id < getChildCount(); ++id) {
			View view = getChildAt(id);
			if (view != null && view instanceof UiRadioButton) {
				final UiRadioButton viewRadioButton = (UiRadioButton)view;
				final int width = viewRadioButton.getRadioButtonWidth();
				if (widthMax < width) {
					final CharSequence titleDmy = viewRadioButton.getDummyTitle();
					final CharSequence title = viewRadioButton.getMainTitle();
					if (title != null) {
						widthMax = width;
						if (titleDmy != null && titleDmy.length() > 0) {
							titleMax = titleDmy;
						} else {
							titleMax = title;
						}
					}
				}
			}
		}
		if (titleMax != null) {
			boolean forceLayout = false;
			for (int id = 0; id < getChildCount(); ++id) {
				View view = getChildAt(id);
				if (view != null && view instanceof UiRadioButton) {
					final UiRadioButton viewRadioButton = (UiRadioButton)view;
					final int width = viewRadioButton.getRadioButtonWidth();
					// Only strictly narrower children get the dummy title, so in the example the
					// first and third children change and the widest keeps its own.
					if (widthMax > width) {
						viewRadioButton.setDummyTitle(titleMax);
						forceLayout = true;
					}
				}
			}
			if (forceLayout) {
				// 子要素と自身のレイアウトを後から強制する
				CmTaskManager.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						for (int id = 0; id < getChildCount(); ++id) {
							View view = getChildAt(id);
							view.forceLayout();
						}
						forceLayout();
					}
				});
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// チェック中のボタンのIDだけを保存する。
		super.onSaveInstanceState();
		return new UiIntParcelable(getCheckedRadioButtonId());
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// 親クラスの状態は復帰させず、保存したIDでチェックし直す。
		super.onRestoreInstanceState(null);
		UiIntParcelable parcel = (UiIntParcelable)state;
		// The cast expects the UiIntParcelable from onSaveInstanceState. check goes through
		// onCheckedChanged, which re-syncs the children and the outer listener.
		check(parcel.value);
	}
}
