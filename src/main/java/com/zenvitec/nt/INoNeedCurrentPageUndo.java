package com.zenvitec.nt;

/**
 * operation like "change page"
 * 
 */
public interface INoNeedCurrentPageUndo extends INoNeedUpdatePageThumbnailUndo {
	
}
