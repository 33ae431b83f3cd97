/*
 * Shared state for tag classes and tag instances: a string tag id, a system tag id and an
 * unmodifiable map of properties keyed by each property's name. Constructors accept either id and
 * derive the other through CtTagUtil, or read both from a model; getModel writes the "name",
 * "tagId" and "properties" keys that the model constructor reads back. Drawing is left to
 * subclasses.
 */
package com.zenvitec.ct.tag;

import android.graphics.Canvas;

import com.zenvitec.cm.RectEx;
import com.zenvitec.ct.CtTagUtil;
import com.zenvitec.ct.CtUtils;
import com.zenvitec.ct.property.CtProperty;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Sprite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * タグの抽象クラス。プロパティ、プロパティの一覧などの情報を管理する。
 * 
 */
public abstract class CtTagBase {
	/**
	 * タグID。
	 */
	private String tagId;

	/**
	 * システムタグID。
	 */
	private CtSystemTagId systemTagId;

	/**
	 * プロパティ一覧。
	 */
	private Map<String, CtProperty> properties;

	protected CtTagBase(String tagId) {
		this(tagId, null);
	}

	protected CtTagBase(String tagId, List<CtProperty> prop) {
		this.tagId = tagId;
		systemTagId = CtTagUtil.getSystemTagId(this.tagId);
		Map<String, CtProperty> map = new HashMap<String, CtProperty>();
		// A null list gives an empty map; when two properties share a name the later one wins.
		if (prop != null) {
			for (CtProperty p:prop) {
				map.put(p.getName(), p);
			}
		}
		// Wrapped so the map cannot change after construction; the getters hand out copies.
		properties = Collections.unmodifiableMap(map);
	}

	protected CtTagBase(CtSystemTagId systemTagId) {
		this(systemTagId, null);
	}

	protected CtTagBase(CtSystemTagId systemTagId, List<CtProperty> prop) {
		tagId = CtTagUtil.getTagId(systemTagId);
		this.systemTagId = systemTagId;
		Map<String, CtProperty> map = new HashMap<String, CtProperty>();
		if (prop != null) {
			for (CtProperty p:prop) {
				map.put(p.getName(), p);
			}
		}
		properties = Collections.unmodifiableMap(map);
	}

	protected CtTagBase(IModel model) {
		tagId = model.getPropertyAsString("name");
		// The "tagId" key holds the system id number, while "name" holds the string tag id; a
		// missing number means CT_TAGID_UNKNOWN.
		systemTagId = CtSystemTagId.enumOf(model.getPropertyAsInt("tagId", CtSystemTagId.CT_TAGID_UNKNOWN.getValue()));
		Map<String, CtProperty> map = new HashMap<String, CtProperty>();
		Map<String, IModel> dict = model.getPropertyAsDictionary("properties");
		if (dict != null) {
			Collection<IModel> modelValues = dict.values();
			// Dictionary keys are not used; each entry is re-keyed by the name its CtProperty
			// reports.
			for (IModel value:modelValues) {
				CtProperty p = new CtProperty(value);
				String propertyName = p.getName();
				map.put(propertyName, p);
			}
		}
		properties = Collections.unmodifiableMap(map);
	}

	public IModel getModel(IModelManager modelManager) {
		IModel model = modelManager.newModel("TAG");
		model.setVersion(1);
		model.setProperty("name", tagId);
		model.setProperty("tagId", systemTagId.getValue());
		Map<String, IModel> dict = new HashMap<String, IModel>();
		Collection<CtProperty> propValues = properties.values();
		// Each property is stored under its own name, the same key the model constructor ends up
		// using.
		for (CtProperty p: propValues) {
			IModel m = p.getModel(modelManager);
			dict.put(p.getName(), m);
		}
		model.setProperty("properties", dict);
		return model;
	}

	public boolean isSystemTag() {
		return systemTagId != CtSystemTagId.CT_TAGID_UNKNOWN;
	}

	public CtSystemTagId getSystemTagId() {
		return systemTagId;
	}

	public String getTagId() {
		return tagId;
	}

	public String getDisplayName() {
		String name = null;
		// System tags get fixed labels; CT_TAGID_UNKNOWN falls to default and shows the raw tagId.
		switch (systemTagId) {
		case CT_TAGID_VOICE:
			name = "ボイスレコーダー";
			break;
		case CT_TAGID_EVENT:
			name = "イベント";
			break;
		case CT_TAGID_VIDEO:
			name = "Video";
			break;
		case CT_TAGID_REL_EVENT:
			name = "イベントに関連";
			break;
		case CT_TAGID_REL_DATE:
			name = "日付に関連";
			break;
		default:
			name = tagId;
			break;
		}
		return name;
	}

	public CtProperty getProperty(String id) {
		return properties.get(id);
	}

	public List<String> getPropertyNames() {
		// A new list on each call, in unspecified HashMap order, so callers may modify it freely.
		return new ArrayList<String>(properties.keySet());
	}

	public List<CtProperty> getProperties() {
		return new ArrayList<CtProperty>(properties.values());
	}

	abstract protected void drawForDialog(Canvas c, RectEx r);
	abstract protected void drawForThumbnail(Canvas c, RectEx r);
	abstract protected void drawForSprite(Sprite spr, RectEx r);

	@Override
	public boolean equals(Object obj) {
		return (obj != null && (obj instanceof CtTagBase)) ? this.equalsCtTagBase((CtTagBase) obj) : false;
	}

	public boolean equalsCtTagBase(CtTagBase other) {
		// Properties are compared as maps, so two tags with the same properties given in a
		// different order are equal.
		return CtUtils.objectEquals(this.tagId, other.tagId)
				&& CtUtils.objectEquals(this.systemTagId, other.systemTagId)
				&& CtUtils.objectEquals(this.properties, other.properties);
	}

	@Override
	public int hashCode() {
		return CtUtils.objectHashCode(this.tagId, this.systemTagId, this.properties);
	}
}
