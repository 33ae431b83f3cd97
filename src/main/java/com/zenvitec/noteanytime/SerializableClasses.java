/*
 * Registers with ListUtils a table that pairs fully qualified class names with small integer tags.
 * The application calls initialize once during start-up.
 */
package com.zenvitec.noteanytime;

import com.zenvitec.cm.ListUtils;
import com.zenvitec.mazecclient.stroke.HandwriteStroke;
import com.zenvitec.mazecclient.stroke.HandwriteStrokes;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.un.text.model.attr.MutableStringAttributes;
import com.zenvitec.un.text.model.attr.MutableStrokeAttributes;
import com.zenvitec.un.text.model.attr.StringAttributes;
import com.zenvitec.un.text.model.attr.StrokeAttributes;
import com.zenvitec.un.text.model.stringws.StringWithStrokes;

public class SerializableClasses {

	/**
	 * Tag values used in the table below; None is 0 and has no table entry.
	 */
	public static class MMJEdSerializableClass {
		public static final int None				= 0;
		public static final int StringWithStrokes	= 1;
		public static final int StringAttributes	= 2;
		public static final int StrokeAttributes	= 3;
		public static final int HandwriteStrokes	= 4;
		public static final int HandwriteStroke		= 5;
		public static final int NtAuthorInfo		= 6;
	}
	
	/**
	 * Names come from getName, so they stay correct if a class is moved or renamed. Mutable and
	 * immutable attribute classes share a tag: StringAttributes and MutableStringAttributes both
	 * map to 2, and the stroke attribute pair both map to 3.
	 */
	private final static ListUtils.SerializableClassTable[] serializableClassTable = {
		/* class name,    tag */
		new ListUtils.SerializableClassTable(StringWithStrokes.class.getName(), MMJEdSerializableClass.StringWithStrokes),
		new ListUtils.SerializableClassTable(MutableStringAttributes.class.getName(), MMJEdSerializableClass.StringAttributes),
		new ListUtils.SerializableClassTable(StringAttributes.class.getName(), MMJEdSerializableClass.StringAttributes),
		new ListUtils.SerializableClassTable(MutableStrokeAttributes.class.getName(), MMJEdSerializableClass.StrokeAttributes),
		new ListUtils.SerializableClassTable(StrokeAttributes.class.getName(), MMJEdSerializableClass.StrokeAttributes),
		new ListUtils.SerializableClassTable(HandwriteStrokes.class.getName(), MMJEdSerializableClass.HandwriteStrokes),
		new ListUtils.SerializableClassTable(HandwriteStroke.class.getName(), MMJEdSerializableClass.HandwriteStroke),
		new ListUtils.SerializableClassTable(NtAuthorInfo.class.getName(), MMJEdSerializableClass.NtAuthorInfo),
	};
	
	public static void initialize() {
		ListUtils.initialize(serializableClassTable);
	}

}
