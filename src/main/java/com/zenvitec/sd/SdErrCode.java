package com.zenvitec.sd;

/**
 * Error codes for the storage engine. Several later entries use plain block comments, not Javadoc,
 * so their text is not shown in generated documentation.
 */
public enum SdErrCode {
	/** 不明なエラー */
	UnkownError,
	/** 必要な引数が設定されていない時 */
	ArgumentIsNilError,
	/** 捨てられたドライブに対する操作を行った時 */
	DriveIsDiscardError,
	/** 存在しない(もしくは誰も何も保持していない) Drive,IDocument ,IFolder,ITagを参照したとき */
	NoSuchObjectError,
	/** データの保存に失敗した時 */
	DataSaveFailedError,
	/** ロックされているDriveを操作しようとした時 */
	DriveIsLockedError,
	/** Documentが見つからなかった時 */
	DocumentNotFoundError,
	/** ロックされているDocumentを操作しようとした時、アップロード中のDocumentの本文を更新しようとした時 */
	DocumentIsLockedError,
	/** open()が呼び出されていないIDocumentに対し実行できない操作を行う時 */
	DocumentNotOpenError,
	/** 作成しようとするIFolderの親IFolderが存在しない時 */
	ParentFolderNotExistsError,
	/** フォルダの削除に失敗した時 */
	FolderDeleteError,
	/** フォルダを参照したが存在しなかった時 */
	FolderNotExistsError,
	/** ログインしていないのにログインしないと実行出来ない方法を呼び出した時 */
	NotLoginError,
	/** Local上の存在しないを表すIDocumentに対し、save()を呼び出した時 */
	DocumentNotRetrievedError,
	/** メンテナンス中時 */
	ServerMaintenanceError,
	/** ロックされている、IDocumentのローカル実体に対し更新を行おうとした時 */
	LocalDocumentIsLockedError,
	/** IDocumentのローカル実体が存在しない */
	LocalDocumentMetaNotFoundError,
	/** ローカルに実体を作成する際に失敗した時 */
	LocalDocumentCreationError,
	/** 不正なタグ名を指定した */
	InvalidTagNameError,
	/** タグの個数が制限を超えた時 */
	TagCountLimitError,
	/** 既に同じタグが存在する時 */
	TagAlreadyExistsError,
	/** タグが存在しない時 */
	TagNotFoundError,
	/** ローカルドライブのドキュメントをローカル以外へコピーした時 */
	CopyToLocalDriveError,
	/** フォルダの階層が上限を超える場合 */
	FolderDepthLimitError,
	/** ユーザあたりフォルダ数が上限を超える場合にフォルダの作成を行おうとした場合 */
	FolderCountLimitError,
	/** 同一階層に作成できるフォルダ数が上限の場合に作成を行おうとした場合 */
	FolderSiblingLimitError,
	/** IDocumentに対するIFolderで、タグの操作に於いて同じタグが存在する場合 */
	TagAlreadyExistInParentError,
	/** タグを設定しようとしたIDocumentの存在するIFolderに設定済み、またはIFolderに全てのsubフォルダに設定済みの場合 */
	TagAlreadyExistsInSiblingError,
	/** ドキュメントの移動に失敗した */
	MoveDocumentToFolderError,
	/** ドキュメントのコピーに失敗した */
	CopyDocumentToFolderError,
	/** コピー/移動先に同一名称のフォルダが存在する */
	CopyFolderAlreadyExistsError,
	/** 規定の通信量を超えたとき */
	TrafficQuotaExceedError,
	/** 処理の実行が規定により拒否された場合 */
	OperationDeniedError,
	/** ライセンス有効期限時 */
	LicenseExpiryDateError,
	/** Onlineドライブのドキュメントをローカルへコピーした時 */
	CopyDocumentToLocalError,
	/** ドキュメントデータのバージョンが異なる場合 */
	CopyDocumentMetaVersionError,
	/** 通信エラー */
	NetworkError,
	/** サーバーエラー */
	ServerError,
	/* 要求が中止された */
	RequestCancelError,
	/* ドライブが削除済みエラー */
	DriveAlreadyDeletedError,
	/* ドライブアクセス権無しエラー */
	DriveAccessDeniedError,
	/* サポートされていない機能 */
	NotImplementedError
}
