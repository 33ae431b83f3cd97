package com.zenvitec.noteanytime;

public final class R {
	public static final class anim {
		public static final int dialog_enter=0x7f040000;
		public static final int dialog_exit=0x7f040001;
		public static final int dialog_fade_in=0x7f040002;
		public static final int dialog_fade_out=0x7f040003;
		public static final int slide_in_editor=0x7f040004;
		public static final int slide_in_notelist_from_left=0x7f040005;
		public static final int slide_in_notelist_from_right=0x7f040006;
		public static final int slide_in_tree=0x7f040007;
		public static final int slide_out_editor=0x7f040008;
		public static final int slide_out_notelist_from_left=0x7f040009;
		public static final int slide_out_notelist_from_right=0x7f04000a;
		public static final int slide_out_tree=0x7f04000b;
		public static final int text_handle_fade_in=0x7f04000c;
		public static final int text_handle_fade_out=0x7f04000d;
	}
	public static final class attr {
		public static final int axis_margin=0x7f01003a;

		public static final int axis_stroke_width=0x7f010039;

		public static final int ball_color=0x7f01003f;

		public static final int ball_radius=0x7f01003b;

		public static final int balloon_height=0x7f010029;

		public static final int balloon_spacing=0x7f01002a;

		public static final int balloon_text_color=0x7f01001e;

		public static final int balloon_text_size=0x7f010027;

		public static final int balloon_width=0x7f010028;

		public static final int bar_height=0x7f010021;

		public static final int block_parent_scroll=0x7f01001b;

		public static final int button_padding_right=0x7f01000b;

		public static final int button_type=0x7f01000a;

		public static final int cell_height=0x7f010030;

		public static final int cell_horz_margin=0x7f010034;

		public static final int cell_horz_spacing=0x7f010032;

		public static final int cell_per_line=0x7f010035;

		public static final int cell_vert_margin=0x7f010033;

		public static final int cell_vert_spacing=0x7f010031;

		public static final int cell_width=0x7f01002f;

		public static final int circle_stroke_width=0x7f010038;

		public static final int cirgle_margin_ratio=0x7f01003d;

		public static final int color0=0x7f010016;

		public static final int color1=0x7f010017;

		public static final int color_type=0x7f010037;

		public static final int disabled_color=0x7f010006;

		public static final int divide_equally=0x7f010013;

		public static final int division=0x7f010015;

		public static final int dummytitle=0x7f010002;

		public static final int enabled_color=0x7f010005;

		public static final int fontSize=0x7f010044;

		public static final int font_size=0x7f01003c;

		public static final int force_resizable=0x7f01000e;

		public static final int icon=0x7f010008;

		public static final int imageresource=0x7f010010;

		public static final int inner_margin_bottom=0x7f01002e;

		public static final int inner_margin_left=0x7f01002b;

		public static final int inner_margin_right=0x7f01002d;

		public static final int inner_margin_top=0x7f01002c;

		public static final int justify_width_withlargestchild=0x7f010012;

		public static final int label_bg_color=0x7f01001d;

		public static final int label_height=0x7f010020;

		public static final int label_text_color=0x7f01001c;

		public static final int label_text_size=0x7f010026;

		public static final int line_color=0x7f01003e;

		public static final int maintitle=0x7f010000;

		public static final int maintitle_gravity=0x7f010009;

		public static final int maintitle_weight=0x7f010003;

		public static final int minTextSize=0x7f010042;

		public static final int placeHolder=0x7f010045;

		public static final int radiobutton_type=0x7f010011;

		public static final int selected=0x7f010007;

		public static final int subtitle=0x7f010001;

		public static final int subtitle_weight=0x7f010004;

		public static final int text=0x7f010040;

		public static final int textHorizontalAlign=0x7f010043;

		public static final int textSize=0x7f010041;

		public static final int tick_color=0x7f01001f;

		public static final int tick_height=0x7f010023;

		public static final int tick_width=0x7f010022;

		public static final int title=0x7f01000f;

		public static final int title_padding_left=0x7f01000c;

		public static final int title_padding_right=0x7f01000d;

		public static final int tracker_height=0x7f010025;

		public static final int tracker_width=0x7f010024;

		public static final int transpose=0x7f010036;

		public static final int value_max=0x7f010019;

		public static final int value_min=0x7f010018;

		public static final int value_precision=0x7f01001a;

		public static final int vertical=0x7f010014;
	}

	public static final class bool {
		public static final int isTabletSize=0x7f060000;
		public static final int textColorTranspose=0x7f060001;
		public static final int textUnitStyleColorTranspose=0x7f060002;
	}

	public static final class color {
		public static final int button_header_blue=0x7f070006;
		public static final int button_header_inapppurchase=0x7f070007;
		public static final int button_header_pink=0x7f070008;
		public static final int button_header_purple=0x7f070009;
		public static final int button_normal_blue=0x7f07000a;
		public static final int button_normal_red=0x7f07000b;
		public static final int cabinet_detail_leabel=0x7f07000e;
		public static final int cabinet_folder_tree_background=0x7f07000c;
		public static final int cabinet_invited_drive_message_back=0x7f07000f;
		public static final int cabinet_invited_drive_message_border=0x7f070010;
		public static final int cabinet_invited_drive_message_text=0x7f070011;
		public static final int cabinet_main_color=0x7f070004;
		public static final int cabinet_notelist_background=0x7f07000d;
		public static final int dialog_background=0x7f070023;
		public static final int dialog_text=0x7f070024;
		public static final int dwindow_autoscroll_area=0x7f070019;
		public static final int dwindow_background=0x7f070018;
		public static final int dwindow_border=0x7f07001b;
		public static final int dwindow_bottom=0x7f07001a;
		public static final int dwindow_margin_line=0x7f07001c;
		public static final int editor_title=0x7f070012;
		public static final int historytabbar_background=0x7f07002a;
		public static final int historytabbar_background_dark=0x7f07002b;
		public static final int historytabbar_background_lite=0x7f07002c;
		public static final int hitarea_background=0x7f070025;
		public static final int image_button_tapped=0x7f070017;
		public static final int lasso_fill=0x7f070033;
		public static final int lasso_line=0x7f070032;
		public static final int library_store_text=0x7f070020;
		public static final int lightgray=0x7f070001;
		public static final int main_stage_background=0x7f070005;
		public static final int new_logo_background=0x7f070003;
		public static final int notify_addonstore_dropshadow=0x7f07001e;
		public static final int notify_addonstore_text=0x7f07001d;
		public static final int notify_guidemovie_text=0x7f07001f;
		public static final int pagelist_background=0x7f070013;
		public static final int pagelist_item=0x7f070035;
		public static final int pagelist_label=0x7f070036;
		public static final int pagelist_selected=0x7f070014;
		public static final int pagelist_text=0x7f070015;
		public static final int pagelist_text_selected=0x7f070016;
		public static final int rubber_band_frame_line=0x7f070034;
		public static final int text_color=0x7f070037;
		public static final int text_disabled=0x7f070022;
		public static final int text_enabled=0x7f070021;
		public static final int text_standard=0x7f070027;
		public static final int transparent=0x7f070000;
		public static final int uitoast_background=0x7f070028;
		public static final int uitoast_foreground=0x7f070029;
		public static final int vc_player_background=0x7f07002d;
		public static final int vc_player_border=0x7f07002e;
		public static final int vc_wave_center_line=0x7f070030;
		public static final int vc_wave_current_line=0x7f070031;
		public static final int vc_wave_line=0x7f07002f;
		public static final int white=0x7f070002;
		public static final int widget_background=0x7f070026;
	}

	public static final class dimen {
		public static final int AddOnStoreCaptionLargeTextSize=0x7f0800c9;
		public static final int AddOnStoreCaptionTextSize=0x7f0800c7;
		public static final int AddOnStoreCommentMiniTextSize=0x7f0800ca;
		public static final int AddOnStoreCommentTextSize=0x7f0800c8;
		public static final int AddOnStoreDCRegistMsgTopMargin=0x7f0800c6;
		public static final int AddOnStoreGroupPadding=0x7f0800c0;
		public static final int AddOnStoreItemInnerMargin=0x7f0800c2;
		public static final int AddOnStoreItemLabelSize=0x7f0800bf;
		public static final int AddOnStoreItemOuterMargin=0x7f0800c1;
		public static final int AddOnStoreLabelTextRightMargin=0x7f0800c4;
		public static final int AddOnStoreLogoBottomMargin=0x7f0800be;
		public static final int AddOnStoreLogoTopMargin=0x7f0800bd;
		public static final int AddOnStorePriceTextMargin=0x7f0800c5;
		public static final int AddOnStoreServerMsgHeight=0x7f0800c3;
		public static final int BackgroundColorDialogWidth=0x7f080003;
		public static final int ColorWheel_gradation_marginleft=0x7f0800a9;
		public static final int ColorWheel_gradation_size=0x7f0800a7;
		public static final int ColorWheel_margintop=0x7f0800a8;
		public static final int ColorWheel_size=0x7f0800a6;
		public static final int ContactUsDialogWidth=0x7f080004;
		public static final int JudgeDragMovePoint=0x7f0800bc;
		public static final int LibraryViewDialogWidth=0x7f080002;
		public static final int PaperSettingsDialogWidth=0x7f080001;
		public static final int PenSettingsAccordionInterval=0x7f080092;
		public static final int PenSettingsCal1MinWidth=0x7f08008f;
		public static final int PenSettingsCal2MinWidth=0x7f080090;
		public static final int PenSettingsDummyWidth=0x7f080091;
		public static final int PenSettingsGroupPenNextMargin=0x7f080093;
		public static final int PenSettingsStd1MinWidth=0x7f08008d;
		public static final int PenSettingsStd2MinWidth=0x7f08008e;
		public static final int ShapeListCellHeight=0x7f0800cc;
		public static final int ShapeListCellHorzSpacing=0x7f0800cd;
		public static final int ShapeListCellVertSpacing=0x7f0800ce;
		public static final int ShapeListCellWidth=0x7f0800cb;
		public static final int ShapeListSideMargin=0x7f0800cf;
		public static final int ShapeListTopMargin=0x7f0800d0;
		public static final int SimpleModeColumnWidth_FolderTitle=0x7f0800b5;
		public static final int SimpleModeColumnWidth_Header=0x7f0800b1;
		public static final int SimpleModeColumnWidth_Header2=0x7f0800b2;
		public static final int SimpleModeColumnWidth_Icon=0x7f0800b6;
		public static final int SimpleModeColumnWidth_RenewDate=0x7f0800b4;
		public static final int SimpleModeColumnWidth_Sync=0x7f0800b7;
		public static final int SimpleModeColumnWidth_Title=0x7f0800b3;
		public static final int SimpleModeColumnWidth_Title_Full_Landscape=0x7f0800bb;
		public static final int SimpleModeColumnWidth_Title_Full_Portrait=0x7f0800ba;
		public static final int SimpleModeColumnWidth_Title_Landscape=0x7f0800b9;
		public static final int SimpleModeColumnWidth_Title_Portrait=0x7f0800b8;
		public static final int SliderBrightness_bar_height=0x7f0800af;
		public static final int SliderBrightness_label_height=0x7f0800ae;
		public static final int SliderBrightness_marginbottom=0x7f0800ad;
		public static final int SliderBrightness_marginleft=0x7f0800aa;
		public static final int SliderBrightness_marginright=0x7f0800ac;
		public static final int SliderBrightness_margintop=0x7f0800ab;
		public static final int SliderBrightness_mount_height=0x7f0800b0;
		public static final int ThumbPageNumTopMargin=0x7f08009b;
		public static final int ThumbViewArrangePositionY=0x7f08009a;
		public static final int ThumbViewBetweenThumbsAndGrip=0x7f080096;
		public static final int ThumbViewIconRealSize=0x7f080095;
		public static final int ThumbViewIconSize=0x7f080094;
		public static final int ThumbViewMargin=0x7f080097;
		public static final int ThumbViewPageMargin=0x7f080099;
		public static final int ThumbViewTopMargin=0x7f080098;
		public static final int bodyPaddingBottom=0x7f080017;
		public static final int bodyPaddingLeft=0x7f080014;
		public static final int bodyPaddingRight=0x7f080016;
		public static final int bodyPaddingTop=0x7f080015;
		public static final int buttonColorDropshadowHeight=0x7f080036;
		public static final int buttonColorHeight=0x7f08002f;
		public static final int buttonColorMinWidth=0x7f080034;
		public static final int buttonHeaderHeight=0x7f08002e;
		public static final int buttonImageHeight=0x7f08003c;
		public static final int buttonImageWidth=0x7f08003b;
		public static final int buttonMiniHeight=0x7f080030;
		public static final int buttonMiniTitleMargin=0x7f080031;
		public static final int buttonNormalDropshadowHeight=0x7f080035;
		public static final int buttonNormalHeight=0x7f08002c;
		public static final int buttonNormalMinWidth=0x7f08002d;
		public static final int buttonPresetWidth=0x7f080040;
		public static final int buttonSmallHeight=0x7f080032;
		public static final int buttonSmallTitleOffset=0x7f080033;
		public static final int buttonSubDropshadowHeight=0x7f080037;
		public static final int buttonSubMinWidth=0x7f080038;
		public static final int buttonSubTitleMargin=0x7f08003a;
		public static final int buttonSubVCenterOffset=0x7f080039;
		public static final int cabinetDetailDateTextRightPadding=0x7f08004c;
		public static final int cabinetDetailDateTextTopPadding=0x7f08004b;
		public static final int cabinetDetailDateTextWidth=0x7f08004a;
		public static final int cabinetDetailHeaderWidth=0x7f08005c;
		public static final int cabinetDetailItemPaddingRight=0x7f08005b;
		public static final int cabinetDetailItemWidth=0x7f08005a;
		public static final int cabinetDetailTagPaddingBottom=0x7f080060;
		public static final int cabinetDetailThumbnailHPadding=0x7f080050;
		public static final int cabinetDetailThumbnailHeight=0x7f080053;
		public static final int cabinetDetailThumbnailHeightExcludeShadow=0x7f080056;
		public static final int cabinetDetailThumbnailVPadding=0x7f08004f;
		public static final int cabinetDetailThumbnailWidth=0x7f080054;
		public static final int cabinetDetailThumbnailWidthExcludeShadow=0x7f080057;
		public static final int cabinetDetailValueWidth=0x7f08005d;
		public static final int cabinetFolderPathIconSize=0x7f08006a;
		public static final int cabinetFolderPathPaddingSize=0x7f08006c;
		public static final int cabinetFolderPathTextWidth=0x7f08006b;
		public static final int cabinetFolderTreeDumySize=0x7f08006e;
		public static final int cabinetFolderTreeHeight=0x7f08006d;
		public static final int cabinetFolderTreeIconBadgeShadow=0x7f080077;
		public static final int cabinetFolderTreeIconBadgeSize=0x7f080070;
		public static final int cabinetFolderTreeIconBadgeTextSize=0x7f080073;
		public static final int cabinetFolderTreeIconBadgeTextX=0x7f080074;
		public static final int cabinetFolderTreeIconBadgeTextX2=0x7f080075;
		public static final int cabinetFolderTreeIconBadgeTextY=0x7f080076;
		public static final int cabinetFolderTreeIconBadgeX=0x7f080071;
		public static final int cabinetFolderTreeIconBadgeY=0x7f080072;
		public static final int cabinetFolderTreeIconSize=0x7f08006f;
		public static final int cabinetFolderTreeIndentWidth=0x7f080078;
		public static final int cabinetFolderTreeViewMargin=0x7f08007d;
		public static final int cabinetFolderTreeWidth=0x7f080079;
		public static final int cabinetMultiSelectMarginLeft=0x7f080065;
		public static final int cabinetMultiSelectMarginTop=0x7f080064;
		public static final int cabinetNormalBottomPadding=0x7f080048;
		public static final int cabinetNormalHPadding=0x7f080046;
		public static final int cabinetNormalSelectorWidth=0x7f080041;
		public static final int cabinetNormalTagTextSize=0x7f080061;
		public static final int cabinetNormalThumbnailHeight=0x7f080043;
		public static final int cabinetNormalThumbnailHeightExcludeShadow=0x7f080045;
		public static final int cabinetNormalThumbnailWidth=0x7f080042;
		public static final int cabinetNormalThumbnailWidthExcludeShadow=0x7f080044;
		public static final int cabinetNormalTopPadding=0x7f080047;
		public static final int cabinetOnTouchMargin=0x7f080049;
		public static final int cabinetSeparatorSwipMaxOffPath=0x7f08007b;
		public static final int cabinetSeparatorSwipMinDistance=0x7f08007a;
		public static final int cabinetSeparatorSwipThresholdVelocity=0x7f08007c;
		public static final int cabinetShareIconMarginBottom=0x7f080068;
		public static final int cabinetShareIconMarginRight=0x7f080069;
		public static final int cabinetSimpleModeHeight=0x7f080089;
		public static final int cabinetSimpleThumbnailHPadding=0x7f080052;
		public static final int cabinetSimpleThumbnailHeight=0x7f080058;
		public static final int cabinetSimpleThumbnailNewNoteHeight=0x7f080059;
		public static final int cabinetSimpleThumbnailVPadding=0x7f080051;
		public static final int cabinetSimpleThumbnailWidth=0x7f080055;
		public static final int cabinetSmallTagPadding=0x7f08004e;
		public static final int cabinetSmallTagWidth=0x7f08004d;
		public static final int cabinetSyncWaitMarginRight=0x7f080063;
		public static final int cabinetSyncWaitMarginTop=0x7f080062;
		public static final int cabinetTagHeight=0x7f08005f;
		public static final int cabinetTagListIconSize=0x7f08007e;
		public static final int cabinetTagListLabelPaddingSize=0x7f080080;
		public static final int cabinetTagListPaddingSize=0x7f08007f;
		public static final int cabinetTagWidth=0x7f08005e;
		public static final int cabinetTemplateIconMarginBottom=0x7f080066;
		public static final int cabinetTemplateIconMarginRight=0x7f080067;
		public static final int cabinetThumbsViewScrollMargin=0x7f080081;
		public static final int cabinetUserViewMessagePaddingLeft=0x7f080086;
		public static final int cabinetUserViewMessagePaddingRight=0x7f080087;
		public static final int cabinetUserViewPaddingBottom=0x7f080085;
		public static final int cabinetUserViewPaddingLeft=0x7f080082;
		public static final int cabinetUserViewPaddingRight=0x7f080084;
		public static final int cabinetUserViewPaddingTop=0x7f080083;
		public static final int cabinetUserViewSpace=0x7f080088;
		public static final int colorSelectionCellMinWidth=0x7f08008c;
		public static final int controlSpace=0x7f080020;
		public static final int controlSpaceWide=0x7f080021;
		public static final int dialogCenterPaddingBottom=0x7f08000c;
		public static final int dialogCenterPaddingLeft=0x7f080009;
		public static final int dialogCenterPaddingRight=0x7f08000b;
		public static final int dialogCenterPaddingTop=0x7f08000a;
		public static final int dialogPaddingBottom=0x7f080008;
		public static final int dialogPaddingLeft=0x7f080005;
		public static final int dialogPaddingRight=0x7f080007;
		public static final int dialogPaddingTop=0x7f080006;
		public static final int dialogWidth=0x7f080000;
		public static final int groupPaddingBottom=0x7f08001b;
		public static final int groupPaddingLeft=0x7f080018;
		public static final int groupPaddingRight=0x7f08001a;
		public static final int groupPaddingTop=0x7f080019;
		public static final int groupSpace=0x7f080022;
		public static final int groupTitleHeight=0x7f080023;
		public static final int headerBodySpace=0x7f080012;
		public static final int headerButtonPaddingTop=0x7f080013;
		public static final int headerHeight=0x7f08000d;
		public static final int headerPaddingBottom=0x7f080011;
		public static final int headerPaddingLeft=0x7f08000e;
		public static final int headerPaddingRight=0x7f080010;
		public static final int headerPaddingTop=0x7f08000f;
		public static final int iconHeight=0x7f08003e;
		public static final int iconPadding=0x7f08003f;
		public static final int mainTitleMarginLeft=0x7f080024;
		public static final int mainTitleMarginLeftWithAccordion=0x7f080026;
		public static final int mainTitleMarginLeftWithCheckBox=0x7f080025;
		public static final int mainTitleMarginRight=0x7f080027;
		public static final int mainTitleMarginRightMenu=0x7f08002b;
		public static final int mainTitleMinWidth=0x7f080028;
		public static final int notifyPreviewTitleTextSize=0x7f08009c;
		public static final int notifyPreviewTitleTextSizeM=0x7f08009d;
		public static final int productNamePaddingBottom=0x7f08001f;
		public static final int productNamePaddingLeft=0x7f08001c;
		public static final int productNamePaddingRight=0x7f08001e;
		public static final int productNamePaddingTop=0x7f08001d;
		public static final int subTitleMarginRight=0x7f080029;
		public static final int subTitleMarginRightWithSubMenu=0x7f08002a;
		public static final int switchHeight=0x7f08003d;
		public static final int syncbutton_cancel_matginleft=0x7f08009f;
		public static final int syncbutton_normal_matginbottom=0x7f0800a2;
		public static final int syncbutton_normal_matginleft=0x7f08009e;
		public static final int syncbutton_normal_matginright=0x7f0800a1;
		public static final int syncbutton_normal_matgintop=0x7f0800a0;
		public static final int syncstatusview_normal_leftmargin=0x7f0800a3;
		public static final int syncstatusview_normal_topmargin=0x7f0800a4;
		public static final int syncstatusview_time_leftmargin=0x7f0800a5;
		public static final int textColorWidth=0x7f08008a;
		public static final int textUnitStyleColorWidth=0x7f08008b;
	}

	public static final class drawable {
		public static final int tuisb_underline_n=0x7f0203d3;
		public static final int tuisb_underline_p=0x7f0203d4;
		public static final int ui_switch_back=0x7f0203d5;
		public static final int ui_switch_base_off=0x7f0203d6;
		public static final int ui_switch_base_on=0x7f0203d7;
		public static final int user_account=0x7f0203d8;
		public static final int user_btn_maru=0x7f0203d9;
		public static final int user_btn_maru_on=0x7f0203da;
		public static final int user_dccloud=0x7f0203db;
		public static final int user_signin=0x7f0203dc;
		public static final int user_signout=0x7f0203dd;
		public static final int vc_mediafiles=0x7f0203de;
		public static final int vc_player_add_label=0x7f0203df;
		public static final int vc_player_background=0x7f0203e0;
		public static final int vc_player_close=0x7f0203e1;
		public static final int vc_player_pause=0x7f0203e2;
		public static final int vc_player_play=0x7f0203e3;
		public static final int vc_player_playlist=0x7f0203e4;
		public static final int vc_player_return=0x7f0203e5;
		public static final int vc_player_send=0x7f0203e6;
		public static final int vc_player_wave_palette=0x7f0203e7;
		public static final int vc_playlist_frame=0x7f0203e8;
		public static final int vc_playlist_label=0x7f0203e9;
		public static final int vc_playlist_linked_label=0x7f0203ea;
		public static final int vc_playlist_range_label=0x7f0203eb;
		public static final int vc_wave_label_handle_head=0x7f0203ec;
		public static final int voice_download_media_file=0x7f0203ed;
	}

}
