/*
 * Three search targets: documents, templates, or all types.
 */
package com.zenvitec.dm.fw.metadata;

@SuppressWarnings("unused")
public enum DmSearchDocumentType {
	SearchDocument,
	SearchTemplate,
	SearchAllType,
}
