/*
 * Lets a type write itself into a DataArchiver, returning an int.
 */
package com.zenvitec.cm;

public interface ISerializable {
	public int serialize(DataArchiver dataArchiver);
}
