/*
 * Keeps one shared factory in a static field and hands it out through getInstance; concrete
 * subclasses supply the two editor constructors, one for full editors and one for quick-edit
 * editors.
 */
package com.zenvitec.dm;

/**
 * 各種エディタクラスのファクトリクラスです。<br>
 * アプリケーションはこのファクトリクラスを通じて各エディタを生成します。<br>
 * 
 */
public abstract class DmDocumentEditorFactory {
	protected static DmDocumentEditorFactory _factory;
	
	//================================================================
	public static DmDocumentEditorFactory getInstance() {
		// Returns null until some subclass or package class assigns _factory.
		return _factory;
	}
	
	//================================================================
	/**
	 * 全種類のファイルを表示・編集可能なドキュメントエディタインスタンスを生成します。<br>
	 * ドキュメントの分類はコンテンツリソースファイルの有無やフォルダ構成違いによります。<br>
	 * @return 生成したインスタンス
	 */
	public abstract IDmDocumentEditor newDocumentEditor();

	/**
	 * セットされたノートのクイックアクセスデータだけを表示・編集可能なドキュメントエディタインスタンスを生成します。<br>
	 * @return 生成したインスタンス
	 */
	public abstract IDmDocumentEditor newDocumentEditorForQuickEdit();

}
