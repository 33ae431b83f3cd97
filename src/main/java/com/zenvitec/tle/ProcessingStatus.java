/*
 * Result codes of the native text-line extractor calls, converted from ints by fromInt.
 */
package com.zenvitec.tle;

public enum ProcessingStatus {
	Success,			// 成功(処理OK)
	NotAvailable,		// 利用できない(未初期化)
	MemoryAlloc,		// メモリ確保に失敗(ex OutOfMemory)
	FileOpen,			// ファイルオープンに失敗(ex 指定したパスが間違っている)
	IllegalArg,			// 不正な引数(ex 引数が0/NULL)
	Other;				// その他

	// スタティックメソッド <<//////////////////////////////////////////////////////
	public static ProcessingStatus fromInt(int anInt){
		ProcessingStatus ret ;
		// Codes 0 to 4 map in declaration order. Any other int, negative ones included, becomes
		// Other; for example, 7 gives Other.
		switch(anInt){
			case 0: ret = Success; break ;
			case 1: ret = NotAvailable; break ;
			case 2: ret = MemoryAlloc; break ;
			case 3: ret = FileOpen; break ;
			case 4: ret = IllegalArg; break ;
			default: ret = Other; break ;
		}
		return ret ;
	}
	// スタティックメソッド >>//////////////////////////////////////////////////////
}
