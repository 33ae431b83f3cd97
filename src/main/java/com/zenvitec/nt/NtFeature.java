package com.zenvitec.nt;

/**
 * Feature flags. Ordinal order can matter if ordinals are stored, so new entries should be added
 * at the end.
 */
public enum NtFeature {
	PositionMap,                        // ポジションマップ
	OneTapScroller,                     // １タップスクロール
	SelectCoverInsertFront,             // カバーページ単独選択時の前方挿入動作
	NewPageToLast,                      // ページ追加時の最後の子ページの前への挿入
	TextReedit,                         // テキスト再編集機能
	TextReconvert,                      // テキスト再変換機能
	TextParagraphList,                  // テキストパラグラフリスト機能
	ConvertTextToFont,                  // テキストのフォント変換機能
	ConvertTextToStroke,                // テキストのストローク変換機能
	CabinetExport,                      // キャビネットベースのQuickトークエクスポート機能
	DrawClear,                          // 全消し機能
	DrawOrder,                          // mlc配置順 -> ソース順変更機能
	TextSpellCheck,                     // スペルチェック機能
	CombineTextUnit,                    // 複数テキストを文字として合成する機能
	SeparateTextUnit,                   // テキストを文字単位に分解する機能
	PenCalligraphy,                     // 毛筆
	PenCalligraphyOption,               // 毛筆のオプション機能（入り抜き、傾き）
	PenFountain,                        // フリーハンド
	PenMarker,                          // マーカー
	ColorWheel,                         // カラーホイール
	TextReplace,                        // テキスト置き換え機能
	Shape,                              // 図形挿入機能
	PenDropper,                         // ペン設定読み込み機能
	ShareBarGuidance,                   // 選択中のバー上に共有バーの心理的ガイダンスを表示する
	BarCutomize,                        // バーカスタマイズ機能
	CreateSharedDrive,                  // 共有ドライブの新規作成画面の表示
	AnyTrialOrGold,                     // 任意のトライアルユーザ、もしくはGoldライセンスのユーザか
	Gold,                               // Goldライセンスのユーザか
}
