/*
 * Defines the operations on a document being edited: getting its IDs and read-only state, opening
 * and closing its state file, reaching its model, edit engine and settings, and setting or getting
 * metadata by key. The initializer uses them in one order: open a state file, read metadata, then
 * close in a chosen mode.
 */
package com.zenvitec.dm;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngine;

import java.io.File;

/**
 *  ドキュメント編集I/Fメソッド
 *	編集中ドキュメントに対するI/Fを定義
 *
 */
public interface IDmDocumentEditor
{
	public String getDocumentID();
	public String getDriveID();
	public boolean isReadOnly();	/// true：読み込み専用、false：読み書き可能

		/// 状態ファイルを開く
	public void openStateFile( String docId, File statePath );
	public void openStateFile( String driveId, String docId, File statePath, boolean readOnly );
	public void openNewStateFile( String driveId, String docId );
		/// 状態ファイルの格納ディレクトリを閉じる
	public void closeInMode( DmDocumentManagerCloseMode thisMode );

		/// モデルへのアクセス
	public IModelManager		getModelManager();
	public NtDocumentEditEngine	getEditEngine();
	public NtDocumentSettings	getDocumentSettings();

		/// メタデータ保存／取得
	public void	setMetaData(String nameForKey, Object object);
	public Object metaDataForKey(String nameForKey);
}
