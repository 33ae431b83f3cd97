package com.zenvitec.nt;

/**
 * 内部的にはundoに積みたいがユーザ側からはundo（redo）操作に対する項目を表示しない操作や
 * undo（redo）する必要がない操作を示すためのインタフェース。
 * ex)
 * NoteAnyTimeExpress:モード切り替えのundo
 * 
 */
public interface INoNeedUpdatePageThumbnailUndo {
	
}
