/*
 * A header built from an inflated layout with an image button and a bold title. The title and
 * image resources come from styled attributes, and setImageResource picks the title colour from
 * the drawable chosen. Clicks on the inner button go to the listener given to setOnClickListener,
 * which the class overrides to store the listener instead of calling View's own handling.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

public class UiButtonHeader extends RelativeLayout {
    private LayoutInflater mInf = null;
    /**
     * Called from the inner button's click handler; stays null until setOnClickListener is used.
     */
    private View.OnClickListener mListener = null;
    private ImageButton mImageButton = null;
    private TextView mTitleView = null;
    private int mButtonTextColor = 0;

    public UiButtonHeader(Context context) {
        this(context, null);
    }

    public UiButtonHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by position: index 0 is the title string resource, index 1 the
        // image; 0 means absent.
        TypedArray attrsarray = context.obtainStyledAttributes(attrs, R.styleable.UiButtonHeader);
        int title;
        int imageResource;
        try {
            title = attrsarray.getResourceId(0, 0);
            imageResource = attrsarray.getResourceId(1, 0);
        } finally {
            // In finally so the array is recycled even if a read throws.
            attrsarray.recycle();
        }

        // インフレータの作成
        mInf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's views to the header.
        View layout = mInf.inflate(R.layout.control_button_header, this);

        // ImageButtonの取得
        mImageButton = (ImageButton) layout.findViewById(R.id.control_button_header);

        // TextViewの取得
        mTitleView = (TextView) layout.findViewById(R.id.control_button_header_title);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);

        if (title != 0) {
            // タイトルの設定
            setTitle(title);
        }

        if (imageResource != 0) {
            // 画像の設定
            setImageResource(imageResource);
        }

        // ボタンのコールバック
        mImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null check lets clicks arrive before any listener is set.
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // super is not called, so only clicks on the inner button, passed as v, reach this
        // listener.
        mListener = listener;
    }

    public void setTitle(final int resId) {
        if (mTitleView!=null) {
            mTitleView.setText(resId);
        }
    }

    public void setImageResource(final int resId) {
        if (mImageButton!=null) {
            mImageButton.setImageResource(resId);
            if (mTitleView != null) {
                // Any drawable other than the two listed gets the purple text colour.
                switch(resId)
                {
                    case R.drawable.control_button_header_blue:
                        mButtonTextColor = getResources().getColor(R.color.button_header_blue);
                        break;
                    case R.drawable.control_button_header_inapppurchase:
                        mButtonTextColor = getResources().getColor(R.color.button_header_inapppurchase);
                        break;
                    default:
                        mButtonTextColor = getResources().getColor(R.color.button_header_purple);
                        break;
                }
                mTitleView.setTextColor(mButtonTextColor);
            }
        }
    }

    public void setTextColor(int color){
        // Unlike setTitle, there is no null guard.
        mTitleView.setTextColor(color);
    }
}
