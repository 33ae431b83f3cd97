/*
 * Holds one page's size and the object IDs that PrintPDFDocument assigns while writing it; -1
 * marks an ID not yet assigned, and id is set only in endPage.
 */
package com.zenvitec.df.sprite.printpdf;

public class PrintPDFPage
{
	/** ページ番号 */
	int index = -1;

	/** 親のページ ID */
	int parentobjid = -1;

	/** ページID */
	int id = -1;

	int objidContents = -1;

	/** コンテントオブジェクトのレングス */
	int objidContentsLength = -1;

	/** リソース */
	int objidResource = -1;

	/** ページ 開始点を示すもの */
	long beginning;
	
	float width;
	float height;

	public PrintPDFPage(int index, int parentobjid, float width, float height)
	{
		this.index = index;
		this.parentobjid = parentobjid;
		this.width = width;
		this.height = height;
	}
}
