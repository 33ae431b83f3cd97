/*
 * List cell view that shows a check mark, a jump icon, an info icon and a tag view, all found by
 * ID among its own inflated children. initialize creates a ViewHolder that caches those children,
 * and every accessor goes through it. Before initialize or after destroy, setters do nothing and
 * getters return INVISIBLE, false or an empty tag list. The checked state is the selected flag of
 * the check ImageView, which setSelected preserves.
 */
package com.zenvitec.nt.itemlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.ContentsTagView;

import java.util.Collections;
import java.util.List;

/**
 * サムネイルイメージセル用のView
 */
public class NtItemListItem extends LinearLayout {
    private ViewHolder m_holder;

    public NtItemListItem(Context context) {
        super(context);
    }

    public NtItemListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NtItemListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize() {
        // Must run after the children are inflated, since the holder looks them up by ID; repeat
        // calls keep the first holder.
        if(m_holder == null) m_holder = new ViewHolder(this);
    }

    public void destroy() {
        if(m_holder != null) {
            m_holder.destroy();
            m_holder = null;
        }
    }

    public ViewHolder getViewHolder() {
        return m_holder;
    }

    /* ジャンプアイコン */
    public void setJumpIconVisibility(int visibility) {
        if(m_holder != null) m_holder.m_jumpIcon.setVisibility(visibility);
    }

    public int getJumpIconVisibility() {
        return m_holder == null ? View.INVISIBLE : m_holder.m_jumpIcon.getVisibility();
    }

    /* チェックアイコン */
    public void setCheckIconVisibility(int visibility) {
        if(m_holder != null) m_holder.m_checkButton.setVisibility(visibility);
    }

    public int getCheckIconVisibility() {
        return m_holder == null ? View.INVISIBLE : m_holder.m_checkButton.getVisibility();
    }

    /* チェックをオンオフ */
    public boolean isChecked() {
        return m_holder == null ? false : m_holder.m_checkButton.isSelected();
    }

    public void setChecked(boolean checked) {
        if(m_holder != null) m_holder.m_checkButton.setSelected(checked);
    }

    public void toggle() {
        setChecked(!isChecked());
    }

    /* 選択状態の変更でチェック状態が変わらないようにする */
    @Override
    public void setSelected(boolean selected) {
        // LinearLayout passes setSelected down to its children, which would change the check
        // image, so the check state is saved and restored around the call.
        boolean checkState = isChecked();
        super.setSelected(selected);
        setChecked(checkState);
    }

    /* 情報アイコン */
    public void setInfoIconVisibility(int visibility) {
        if(m_holder != null) m_holder.m_infoIcon.setVisibility(visibility);
    }

    public int getInfoIconVisibility() {
        return m_holder == null ? View.INVISIBLE : m_holder.m_infoIcon.getVisibility();
    }

    /* Holder */
    class ViewHolder {
        ImageView m_checkButton;
        ImageView m_jumpIcon;
        ImageView m_infoIcon;
        ContentsTagView tagView;

        /**
         * The layout must contain the check view; if it is missing, the setSelected call below
         * throws NullPointerException.
         */
        ViewHolder(View owner) {

        	m_checkButton = (ImageView)owner.findViewById(R.id.nt_itemlist_item_check);
        	m_jumpIcon = (ImageView)owner.findViewById(R.id.nt_itemlist_item_jump);
        	m_infoIcon = (ImageView)owner.findViewById(R.id.infoIcon);

            m_checkButton.setSelected(false);

            tagView = (ContentsTagView)owner.findViewById(R.id.nt_itemlist_tag_view);
        }

        void destroy() {
            // Drawables are released and references nulled so the holder stops holding the views;
            // the tag view is only dereferenced.
            if(m_checkButton != null) {
                m_checkButton.setImageDrawable(null);
                m_checkButton = null;
            }
            if(m_jumpIcon != null) {
                m_jumpIcon.setImageDrawable(null);
                m_jumpIcon = null;
            }
            if(m_infoIcon != null) {
                m_infoIcon.setImageDrawable(null);
                m_infoIcon = null;
            }

            if(tagView != null) {
                tagView = null;
            }
        }
    }

    public void setTagInstances(List<CtTagInstance> tagInstances) {
        if (m_holder != null) {
            // Assumes the tag view was found during initialize.
            m_holder.tagView.setTagInstances(tagInstances);
        }
    }

    public List<CtTagInstance> getTagInstances() {
        return m_holder == null ? Collections.<CtTagInstance>emptyList() : m_holder.tagView.getTagInstances();
    }
}
