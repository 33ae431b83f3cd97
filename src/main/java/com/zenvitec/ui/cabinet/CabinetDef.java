/*
 * Holds the cabinet screens' layout constants: ten label color indices with their count, fixed
 * column, tag and scroll-speed numbers, and many pixel sizes read from dimension resources through
 * the application context. All fields are static finals set once when the class loads, and the
 * private constructor blocks instances, so code reads them only as CabinetDef.NAME. Fields
 * declared without public are visible only inside this package.
 */
package com.zenvitec.ui.cabinet;

import com.zenvitec.noteanytime.R;
import com.zenvitec.cm.CmUtils;

/*************************************************************************************************************************
 *【定義】
 **************************************************************************************************************************
 */
public final class CabinetDef
{
	/*
	 *【ラベル色定義】
	 */
	public static final int	CabinetTagColorRed           = 0; 
	public static final int	CabinetTagColorPink          = 1;   							 
	public static final int	CabinetTagColorPurple        = 2;             
	public static final int	CabinetTagColorBlue          = 3;  
	public static final int	CabinetTagColorSky           = 4;  
	public static final int	CabinetTagColorEmerald       = 5;        
	public static final int CabinetTagColorGreen         = 6;      
	public static final int CabinetTagColorbrown         = 7;                 
	public static final int	CabinetTagColorGrey          = 8;            
	public static final int	CabinetTagColorBlueGrey      = 9;  
	/**
	 * Number of label colors, one past the highest index (BlueGrey is 9), so valid colors run 0 to
	 * 9 and this value can size a per-color array or bound a loop.
	 */
	public static final int	CabinetTagColorNum           = 10;       

	
	/**************************************************
	 *【定数】
	 **************************************************
	 */
	static final int COM_MAX_DOCUMENT_TITLE_LENGTH				= 64;						// ドキュメントタイトルの最大文字数
	/**
	 * Column counts for the normal grid view: 2 in portrait, 3 in landscape, 4 in landscape on a
	 * tablet; which one applies is decided by callers.
	 */
	static final int NORMAL_VIEW_PORT_COLUMNS					= 2;
	static final int NORMAL_VIEW_LAND_COLUMNS					= 3;
	static final int NORMAL_VIEW_LAND_COLUMNS_TABLET			= 4;
	/**
	 * Plain counts, not pixels: the normal view shows 5 small tags, the detail view 12 small tags
	 * and 5 tags.
	 */
	static final int NORMAL_VIEW_SMALL_TAG_COUNT				= 5;		// 小タグの表示数
	static final int DETAIL_VIEW_SMALL_TAG_COUNT				= 12;		// 小タグの表示数
	static final int DETAIL_VIEW_TAG_COUNT						= 5;		// タグの表示数

	/**
	 * From here on each size is fetched once during class initialization via
	 * getDimensionPixelSize, which converts the resource to whole pixels for the current display
	 * density, so the application context must already be available when cabinet code first
	 * touches this class; any exception thrown while reading these fails class initialization, and
	 * every later use of CabinetDef then fails as well.
	 */
	static final int NORMAL_SELECTOR_WIDTH						= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_normal_selector_width);
	/**
	 * Normal-view thumbnail size including its shadow; the _EXCLUDE_SHADOW pair below reads
	 * separate resources, so the two stay consistent only if the resource files agree.
	 */
	static final int NORMAL_THUMBNAIL_WIDTH						= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_normal_thumbnail_width);
	static final int NORMAL_THUMBNAIL_HIGHT						= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_normal_thumbnail_hight);
	
	// 影を除いたサイズ
	public static final int NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_normal_shadow_thumbnail_width);
	/**
	 * These two are public while the shadowed normal sizes above are package-private, so code
	 * outside this package can read only the inner size.
	 */
	public static final int NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_normal_shadow_thumbnail_hight);

	/**
	 * Touch margin in pixels; like every value here it is not refreshed on a later configuration
	 * change, because the field is computed only once.
	 */
	static final int ON_TOUCH_MARGIN							= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.on_touch_margin);

	/**
	 * Date label geometry for the detail view: a fixed width plus top and right padding, all in
	 * pixels.
	 */
	static final int DETAIL_DATE_TEXT_WIDTH						= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_date_text_width);
	static final int DETAIL_DATE_TEXT_TOP_PADDING				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_date_text_top_padding);		// サムネールとテキストのy方向の間隔
	static final int DETAIL_DATE_TEXT_RIGHT_PADDING				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_date_text_right_padding);

	/**
	 * Small tag sizes in pixels; unlike the tag counts above, these scale with screen density.
	 */
	static final int SMALL_TAG_WIDTH							= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_small_tag_width);
	static final int SMALL_TAG_PADDING							= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_small_tag_padding);

	static final int DETAIL_THMBNAIL_V_PADDING					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_thumbnail_v_padding);				// サムネールとテキストのの間隔
	static final int DETAIL_THMBNAIL_H_PADDING					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_thumbnail_h_padding);				// サムネールとテキストのの間隔


	/**
	 * Detail-view thumbnail size with and without shadow, read from four separate resources, so
	 * changing one does not adjust its pair.
	 */
	static final int DETAIL_THUMBNAIL_HEIGHT					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_thumbnail_height);
	static final int DETAIL_THUMBNAIL_WIDTH						= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_thumbnail_width);
	static final int DETAIL_THUMBNAIL_HEIGHT_EXCLUDE_SHADOW		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_thumbnail_height_exclude_shadow);
	static final int DETAIL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_thumbnail_width_exclude_shadow);

	/*
	 * フォルダパスの設定
	 */
	// フォルダパスのアイコンのサイズ
	public static final int FOLDER_PATH_ICON_SIZE			    	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_path_icon_size);
	public static final int FOLDER_PATH_TEXT_WIDTH			    	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_path_text_width);
	public static final int FOLDER_PATH_PADDING_SIZE			    = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_path_padding_size);
	
	/*
	 * フォルダツリーの設定
	 */
	public static final int FOLDER_TREE_VIEW_HEIGHT			    = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_view_height);
	/**
	 * Public so views outside the package can size the folder tree and its DUMY view; the icon and
	 * badge values below are package-private.
	 */
	public static final int FOLDER_TREE_DUMY_VIEW_SIZE			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_dumy_view_size);
	static final int FOLDER_TREE_ICON_SIZE						= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_size);
	/**
	 * Badge geometry on folder tree icons: badge size and x/y offset, text size and offsets, and
	 * shadow; TEXT_X and TEXT_X2 are two separate x offsets read from distinct resources.
	 */
	static final int FOLDER_TREE_ICON_BADGE_SIZE				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_badge_size);
	static final int FOLDER_TREE_ICON_BADGE_X					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_badge_x);
	static final int FOLDER_TREE_ICON_BADGE_Y					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_badge_y);
	static final int FOLDER_TREE_ICON_BADGE_TEXT_SIZE			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_badge_text_size);
	static final int FOLDER_TREE_ICON_BADGE_TEXT_X				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_badge_text_x);
	static final int FOLDER_TREE_ICON_BADGE_TEXT_X2				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_badge_text_x2);
	static final int FOLDER_TREE_ICON_BADGE_TEXT_Y				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_badge_text_y);
	static final int FOLDER_TREE_ICON_BADGE_SHADOW				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_icon_badge_shadow);
	/**
	 * Indent width for the folder tree, in pixels.
	 */
	static final int FOLDER_TREE_INDENT_WIDTH					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_folder_tree_indent_width);

	/* スワイプ関連 */
	public static final int SEPARATOR_SWIPE_MIN_DISTANCE 		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_separator_swipe_min_distance);
	/**
	 * Swipe thresholds for the separator bar; because they are read as dimensions, even the
	 * velocity threshold is scaled by display density like a length.
	 */
	public static final int SEPARATOR_SWIPE_MAX_OFF_PATH 	 	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_separator_swipe_max_off_path);
	public static final int SEPARATOR_SWIPE_THRESHOLD_VELOCITY	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_separator_swipe_threshold_velocity);

	// 階層のツリービューとの隙間
	static final int TREE_VIEW_WIDTH_MARGIN	 					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_tree_view_width_margin);

	/*
	 *タグリストの設定
	 */
	public static final int TAG_LIST_ICON_SIZE			    	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_tag_list_icon_size);
	public static final int TAG_LIST_PADDING_SIZE			    = CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_tag_list_padding_size);
	public static final int TAG_LIST_LABEL_PADDING_SIZE			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_tag_list_label_padding_size);
	/*
	 *
	 *ページサムネイルの設定
	 */
	public static final int PAGE_THUMBNAIL_ICON_SIZE			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_page_thumbnail_icon_size);
	/**
	 * The page thumbnail icon has two sizes, ICON_SIZE and ICON_REAL_SIZE, read from separate
	 * resources; neither is derived from the other.
	 */
	public static final int PAGE_THUMBNAIL_ICON_REAL_SIZE		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_page_thumbnail_icon_real_size);

	/*
	 *ページサムネイルの設定
	 */
	public static final int THUMB_VIEW_BETWEEN_THUMBS_AND_GRIP	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.thumb_view_between_thumbs_and_grip);
	public static final int PAGE_THUMBNAIL_PAGENUMBER_TOP_MARGIN= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_page_thumbnail_pagenumber_top_margin);	// サムネイルと落丁ページ表示のマージン
	public static final int THUMB_VIEW_ARRANGE_POSITION_Y		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_thumb_view_arrange_position_Y);	// 整理ボタンのY座標
	public static final int THUMB_VIEW_MARGIN					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_thumb_view_margin);									// サムネイルビュー内の左右余白
	public static final int THUMB_VIEW_TOP_MARGIN				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_thumb_view_top_margin);								// サムネイルビュー内の上余白
	public static final int THUMB_VIEW_PAGE_MARGIN				= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_thumb_view_page_margin);								// ページ間の余白



	/*
	 * タグ関係
	 */
	public static final int DETAIL_ITEM_WIDTH			    	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_detail_item_width);
	public static final int TAG_WIDTH			    			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_tag_width);
	public static final int TAG_HEIGHT			    			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinet_tag_height);
	
	// 画面端までスクロールするためのマージン
	public static final int THUMBS_VIEW_SCROLL_MARGIN			= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.thumbs_view_scroll_margin);

	// スクロールスピード
	public static final int SCROLL_SPEED_SLOW = 8;
	/**
	 * Scroll speeds are raw numbers, not resource dimensions, so unlike the sizes around them they
	 * do not scale with screen density; FAST is a little over three times SLOW (25 vs 8).
	 */
	public static final int SCROLL_SPEED_FAST = 25;
	
	// シンプルモードのタイトル幅
	public static final int SIMPLE_MODE_TITLE_WIDTH					= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinetdef_simple_mode_title_width);
	/**
	 * Simple-mode title widths: a general value plus variants for full and regular layouts in
	 * portrait and landscape; which one applies is picked by callers.
	 */
	public static final int SIMPLE_MODE_TITLE_WIDTH_FULL_PORTRAIT	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinetdef_simple_mode_title_width_full_portrait);
	public static final int SIMPLE_MODE_TITLE_WIDTH_FULL_LANDSCAPE	= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinetdef_simple_mode_title_width_full_landscape);
	public static final int SIMPLE_MODE_TITLE_WIDTH_PORTRAIT		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinetdef_simple_mode_title_width_portrait);
	public static final int SIMPLE_MODE_TITLE_WIDTH_LANDSCAPE		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinetdef_simple_mode_title_width_landscape);


	// X座標がリストをドラッグと判定するのに十分かどうかを判定する座標
	public static final int JUDGE_DRAG_MOVE_POINT		= CmUtils.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.cabinetdef_judge_drag_move_point);
	
	/*************************************************************************************************************************
	 *［コンストラクタ］
	 **************************************************************************************************************************
	 */
	private CabinetDef(){}	
	
}
