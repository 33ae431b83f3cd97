/*
 * Abstract base for the entity classes, giving each table the same database-generated integer key
 * column f_pkey.
 */
package com.zenvitec.sd.entities;

import com.j256.ormlite.field.DatabaseField;

public abstract class SdManagedObject {

    /**
     * generatedId makes the database assign the key when the row is created, so new objects should
     * leave it null.
     */
    @DatabaseField (columnName = "f_pkey", generatedId = true)
    private Integer m_pkey;

    // ---------------------------------------------------------------
    // Getter / Setter
    // ---------------------------------------------------------------

    public Integer getPkey() {
        return m_pkey;
    }

    public void setPkey(Integer value) {
        m_pkey = value;
    }
}
