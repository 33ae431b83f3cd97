/*
 * Keeps a static table of class names and ids, set by initialize. serialize uses the table to
 * write list elements tagged with their class id and to recreate them by reflection when reading.
 * Both lookups scan the table linearly, so the first matching entry wins in each direction. The
 * rest are small helpers for list ranges and for converting between byte arrays and Byte lists.
 */
package com.zenvitec.cm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * List のユーティリティ.
 * serialize はリストの要素をクラス ID 付きで DataArchiver に書き込み/読み込みする。
 * クラス ID の表は initialize で登録する (noteanytime.SerializableClasses)。
 */
public class ListUtils {
	
	/** クラス名とクラス ID の組 */
	public static class SerializableClassTable {
		public final String className;
		public final int classId;
		
		public SerializableClassTable(String className, int classId) {
			this.className = className;
			this.classId = classId;
		}
	}
	
	/**
	 * Empty until initialize runs, so until then every id is 0 and every element is written as
	 * null.
	 */
	private static SerializableClassTable[] sClassTable = new SerializableClassTable[0];
	
	public static void initialize(SerializableClassTable[] table) {
		// The array is stored, not copied.
		sClassTable = table;
	}
	
	/**
	 * @return クラス ID。登録されていない場合は 0
	 */
	public static int classIdByName(String className) {
		for (SerializableClassTable entry : sClassTable) {
			// Only the exact runtime class name matches, so a subclass needs its own entry.
			if (entry.className.equals(className)) {
				return entry.classId;
			}
		}
		return 0;
	}
	
	/**
	 * 同じ ID のクラスが複数ある場合は表の先に登録されたもの。
	 * @return クラス名。登録されていない場合は null
	 */
	public static String classNameById(int classId) {
		for (SerializableClassTable entry : sClassTable) {
			if (entry.classId == classId) {
				return entry.className;
			}
		}
		return null;
	}
	
	//--------------------------------------------------------------------------------
	
	/** @return 先頭の要素。空の場合は null */
	public static <T> T getFirst(List<T> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}
	
	/** @return 末尾の要素。空の場合は null */
	public static <T> T getLast(List<T> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		return list.get(list.size() - 1);
	}
	
	/** @return range の範囲の要素を持つ新しいリスト */
	public static <T> List<T> getRange(List<T> list, Range range) {
		// range.location is the start index and length the count; the sublist is copied, so later
		// changes to list do not reach the result.
		return new ArrayList<T>(list.subList(range.location, range.location + range.length));
	}
	
	public static <T> void removeRange(List<T> list, Range range) {
		// Clearing the sublist view removes the elements from list itself and shifts the later
		// ones down.
		list.subList(range.location, range.location + range.length).clear();
	}
	
	/** index の位置に src の要素を挿入する */
	public static <T> void add(List<T> list, int index, List<T> src) {
		list.addAll(index, src);
	}
	
	//--------------------------------------------------------------------------------
	
	/**
	 * リストのシリアライズ.
	 * 書き込み時: 要素数(Int32)、各要素についてクラス ID(Int32) と要素自身の serialize(ar)。
	 * 読み込み時: クラス ID のクラスを生成して serialize(ar) で読み込み、list に追加する。
	 * クラス ID が 0 の要素は null。
	 * @param elementClass 要素の型 (インターフェースでもよい)
	 * @return 書き込んだバイト数 (読み込み時は 0)
	 */
	@SuppressWarnings("unchecked")
	public static <T> int serialize(List<T> list, DataArchiver ar, Class<T> elementClass) {
		int size = 0;
		try {
			if (ar.isStoring()) {
				// Writing produces the count, then each element's class id and, for a nonzero id,
				// the element's own data; size sums the writer's return values.
				size += ar.writeInt32(list.size());
				for (T element : list) {
					// Null elements and unregistered classes are both written as id 0, so an
					// unregistered element reads back as null.
					int classId = (element != null) ? classIdByName(element.getClass().getName()) : 0;
					size += ar.writeInt32(classId);
					if (classId != 0) {
						size += serializeElement(element, ar);
					}
				}
			} else {
				int count = ar.readInt32();
				for (int i = 0; i < count; i++) {
					int classId = ar.readInt32();
					T element = null;
					if (classId != 0) {
						// The id must be in the table, and the class needs a no-argument
						// constructor that newInstance can reach.
						Class<?> clazz = Class.forName(classNameById(classId));
						element = elementClass.cast(clazz.newInstance());
						// Bytes read are not counted, so reading returns 0.
						serializeElement(element, ar);
					}
					list.add(element);
				}
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures are rethrown as a CmException with code LU0001.
			throw new CmException("LU0001", "serialize failed", e);
		}
		return size;
	}
	
	/** ISerializable か、同じ形の serialize(DataArchiver) を持つ要素をシリアライズする */
	private static int serializeElement(Object element, DataArchiver ar) throws ReflectiveOperationException {
		// ISerializable elements are called directly; any other element must have a public
		// serialize(DataArchiver) that returns an Integer, found by reflection.
		if (element instanceof ISerializable) {
			return ((ISerializable)element).serialize(ar);
		}
		Method method = element.getClass().getMethod("serialize", DataArchiver.class);
		return (Integer)method.invoke(element, ar);
	}
	
	//--------------------------------------------------------------------------------
	
	public static List<Byte> toObjectList(byte[] bytes) {
		// Boxes each byte into a list presized to the array's length.
		List<Byte> list = new ArrayList<Byte>(bytes.length);
		for (byte b : bytes) {
			list.add(b);
		}
		return list;
	}
	
	public static byte[] toPrimitiveArrayFromByteList(List<Byte> list) {
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = list.get(i);
		}
		return bytes;
	}
}
