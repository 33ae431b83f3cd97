/*
 * Names the model type and owner key used for document metadata models.
 */
package com.zenvitec.nt;

public class NtDocMetaDef
{
    public static final String MODELTYPE = "docmeta";
    public static final String OWNER_DOC_META_DATA = "docMetaData";
}
