/*
 * Base drawer that owns one Sprite and keeps it attached to whichever DrOvDrawerLayer it is set
 * on. end() marks the drawer as ending and posts, through the layer, a task that notifies the
 * owner and then clears the flag; the layer reads that flag to put off detaching.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import com.zenvitec.df.sprite.Sprite;

public abstract class DrOvSpriteDrawer implements DrOvDrawer {
	protected DrOvDrawerLayer m_layer;
	protected final Sprite m_sprite;
	
	private DrOvDrawerOwner m_owner;
	private int m_uid;
	private boolean m_ending = false;

	protected DrOvSpriteDrawer() {
		super();

		m_sprite = new Sprite();
	}

	@Override
	public DrOvDrawerOwner owner() { return m_owner; }
	@Override
	public void setOwner(DrOvDrawerOwner owner) { m_owner = owner; }

	@Override
	public DrOvDrawerLayer layer() { return m_layer; }
	@Override
	public void setLayer(DrOvDrawerLayer layer) {
		if(m_layer != null) {
			m_layer.sprite().removeChild(m_sprite);
		}

		m_layer = layer;

		if(m_layer != null) {
			m_layer.sprite().addChild(m_sprite);
		}
	}

	@Override
	public int uid() { return m_uid; }
	@Override
	public void setUid(int uid) { m_uid = uid; }

	@Override
	public boolean ending() { return m_ending; }

	@Override
	public void end() {
		// A layer must be set when end() is called, and an owner when the task runs, since both
		// are dereferenced without a check.
		m_ending = true;
		final DrOvSpriteDrawer drawer = this;
		m_layer.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_owner.receiveCompletionWithDrawer(drawer);
				m_ending = false;
			}
		});
	}

	@Override
	public void repaint() {
	}

}
