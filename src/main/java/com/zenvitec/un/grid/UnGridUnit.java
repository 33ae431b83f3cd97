package com.zenvitec.un.grid;

/******************************************//**
 * \~english
 * NoteAnytime Grid Unit class
 *
 * \~japanese
 * NoteAnytimeのGridユニットクラス
 *
 **********************************************/
public class UnGridUnit {
	
	////////////////////////////////////////////////////////////////////////////////
	// Constants
	// 定数定義
	////////////////////////////////////////////////////////////////////////////////
	public static final String MODELTYPE = "$grid";
	
}
