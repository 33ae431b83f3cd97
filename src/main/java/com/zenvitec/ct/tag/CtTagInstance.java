/*
 * A tag attached to some object: it carries the base tag data plus an optional object reference,
 * and finds its CtTagClass lazily by tag id through CtTemplateManager. Every draw call is
 * forwarded to that class, passing the instance itself where the class accepts one. Equality and
 * hashing use only the base tag fields. A nested builder collects the fields and picks the
 * constructor.
 */
package com.zenvitec.ct.tag;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.property.CtProperty;
import com.zenvitec.ct.template.CtTemplateManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * タグクラスのインスタンス。
 *
 */
public class CtTagInstance extends CtTagBase {
	/**
	 * オブジェクトの参照。
	 */
	private CtObjectReference objectReference;

	/**
	 * タグクラス
	 */
	private CtTagClass tagClass;

	/**
	 * コンストラクタ。タグIDを受け取り、プロパティ・参照情報なしでCtTagInstance を生成する。
	 * @param id タグID
	 */
	public CtTagInstance(String id) {
		this(id, null, null);
	}

	/**
	 * コンストラクタ。タグIDとプロパティを受け取り、参照情報なしでCtTagInstance を生成する。
	 * @param id タグID
	 * @param props プロパティ一覧
	 */
	public CtTagInstance(String id, List<CtProperty> props) {
		this(id, props, null);
	}

	/**
	 * コンストラクタ。タグIDと参照情報を受け取り、プロパティなしでCtTagInstance を生成する。
	 * @param id タグID
	 * @param objRef オブジェクトの参照
	 */
	public CtTagInstance(String id, CtObjectReference objRef) {
		this(id, null, objRef);
	}

	/**
	 * コンストラクタ。タグID、プロパティ、参照情報を受け取り、CtTagInstance を生成する。
	 * @param id タグID
	 * @param props プロパティ一覧
	 * @param objRef オブジェクトの参照
	 */
	public CtTagInstance(String id, List<CtProperty> props, CtObjectReference objRef) {
		super(id, props);
		this.objectReference = objRef;
		// Left null so getTagClass looks it up on first use.
		this.tagClass = null;
	}

	public CtTagInstance(CtSystemTagId id) {
		this(id, null, null);
	}

	public CtTagInstance(CtSystemTagId id, List<CtProperty> props) {
		this(id, props, null);
	}

	public CtTagInstance(CtSystemTagId id, CtObjectReference objRef) {
		this(id, null, objRef);
	}

	public CtTagInstance(CtSystemTagId id, List<CtProperty> props, CtObjectReference objRef) {
		super(id, props);
		this.objectReference = objRef;
		this.tagClass = null;
	}

	/**
	 * コンストラクタ。IModelを受け取り、参照情報なしでCtTagInstance を生成する。
	 * @param model モデル
	 */
	public CtTagInstance(IModel model) {
		super(model);
		// The saved model holds no object reference; the second model constructor lets the caller
		// supply one.
		objectReference = null;
		tagClass = null;
	}

	/**
	 * コンストラクタ。IModelを受け取り、参照情報ありでCtTagInstance を生成する。
	 * @param model モデル
	 * @param objRef オブジェクトの参照
	 */
	public CtTagInstance(IModel model, CtObjectReference objRef) {
		super(model);
		objectReference = objRef;
		tagClass = null;
	}

	/**
	 * 対応するTagClassを返す。未取得の場合はテンプレートマネージャから取得する。
	 * @return CtTagClass
	 */
	public CtTagClass getTagClass() {
		if (tagClass == null) {
			// Cached after the first non-null lookup; a null result is not cached, so the next
			// call asks again.
			tagClass = CtTemplateManager.instance().getTagClass(this.getTagId());
		}
		return tagClass;
	}

	/**
	 * CtObjectReferenceへのゲッター。
	 * @return オブジェクトの参照。
	 */
	public CtObjectReference getObjectReference() {
		return objectReference;
	}

	@Override
	public void drawForDialog(Canvas c, RectEx r) {
		// CtTagClass.drawForDialog takes no instance, so this call forwards only the canvas and
		// rect.
		getTagClass().drawForDialog(c, r);
	}

	@Override
	public void drawForThumbnail(Canvas c, RectEx r) {
		getTagClass().drawForThumbnail(c, r, this);
	}

	@Override
	public void drawForSprite(Sprite spr, RectEx r) {
		getTagClass().drawForSprite(spr, r, this);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj != null && (obj instanceof CtTagInstance)) ? this.equalsCtTagInstance((CtTagInstance) obj) : false;
    }

	public boolean equalsCtTagInstance(CtTagInstance other) {
		// The object reference and cached tag class are ignored, so instances with the same ids
		// and properties are equal.
		return super.equalsCtTagBase(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public static class CtTagInstanceBuilder {
		private String tagId = null;
		private CtSystemTagId systemTagId = null;
		private CtObjectReference objectReference = null;
		/**
		 * Starts empty and grows with each property call; CtTagBase copies it into its own map, so
		 * later additions do not change an instance already built.
		 */
		private List<CtProperty> properties = new ArrayList<CtProperty>();

		public CtTagInstanceBuilder() {
		}

		public CtTagInstanceBuilder tagId(String id) {
			tagId = id;
			return this;
		}

		public CtTagInstanceBuilder systemTagId(CtSystemTagId id) {
			systemTagId = id;
			return this;
		}

		public CtTagInstanceBuilder objectReference(CtObjectReference obj) {
			objectReference = obj;
			return this;
		}

		public CtTagInstanceBuilder property(CtProperty prop) {
			properties.add(prop);
			return this;
		}

		public CtTagInstance getTagInstance() {
			// A tag id takes precedence over a system id; with neither, or only CT_TAGID_UNKNOWN,
			// the result is null. E.g. tagId "a" plus CT_TAGID_VOICE builds from "a" alone.
			return tagId != null
				? new CtTagInstance(tagId, properties, objectReference)
				: systemTagId != null && systemTagId != CtSystemTagId.CT_TAGID_UNKNOWN
				? new CtTagInstance(systemTagId, properties, objectReference)
				: null;
		}
	}
}
