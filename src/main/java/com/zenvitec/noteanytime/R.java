package com.zenvitec.noteanytime;

public final class R {
    public static final class styleable {

        public static final int ImageButtonWithText_text = 0x00000000;

        public static final int ImageButtonWithText_textSize = 0x00000001;

        public static final int ImageButtonWithText_minTextSize = 0x00000002;

        public static final int ImageButtonWithText_textHorizontalAlign = 0x00000003;

        public static final int[] ImageButtonWithText = { 0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043 };

        public static final int TextUnitEdit_fontSize = 0x00000000;

        public static final int TextUnitEdit_placeHolder = 0x00000001;

        public static final int[] TextUnitEdit = { 0x7f010044, 0x7f010045 };

        public static final int TextUnitView_fontSize = 0x00000000;

        public static final int[] TextUnitView = { 0x7f010044 };

        public static final int UiAngleSlider_circle_stroke_width = 0x00000000;

        public static final int UiAngleSlider_axis_stroke_width = 0x00000001;

        public static final int UiAngleSlider_axis_margin = 0x00000002;

        public static final int UiAngleSlider_ball_radius = 0x00000003;

        public static final int UiAngleSlider_font_size = 0x00000004;

        public static final int UiAngleSlider_cirgle_margin_ratio = 0x00000005;

        public static final int UiAngleSlider_line_color = 0x00000006;

        public static final int UiAngleSlider_ball_color = 0x00000007;

        public static final int[] UiAngleSlider = { 0x7f010038, 0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f };

        public static final int UiButton_android_enabled = 0x00000000;

        public static final int UiButton_android_layout_width = 0x00000001;

        public static final int UiButton_android_layout_height = 0x00000002;

        public static final int UiButton_android_minWidth = 0x00000003;

        public static final int UiButton_maintitle = 0x00000004;

        public static final int UiButton_subtitle = 0x00000005;

        public static final int UiButton_maintitle_weight = 0x00000006;

        public static final int UiButton_subtitle_weight = 0x00000007;

        public static final int UiButton_selected = 0x00000008;

        public static final int UiButton_maintitle_gravity = 0x00000009;

        public static final int UiButton_button_type = 0x0000000a;

        public static final int UiButton_button_padding_right = 0x0000000b;

        public static final int UiButton_title_padding_left = 0x0000000c;

        public static final int UiButton_title_padding_right = 0x0000000d;

        public static final int UiButton_force_resizable = 0x0000000e;

        public static final int[] UiButton = { android.R.attr.enabled, android.R.attr.layout_width, android.R.attr.layout_height, android.R.attr.minWidth, 0x7f010000, 0x7f010001, 0x7f010003, 0x7f010004, 0x7f010007, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e };

        public static final int UiButtonHeader_title = 0x00000000;

        public static final int UiButtonHeader_imageresource = 0x00000001;

        public static final int[] UiButtonHeader = { 0x7f01000f, 0x7f010010 };

        public static final int UiColorSelectionView_cell_width = 0x00000000;

        public static final int UiColorSelectionView_cell_height = 0x00000001;

        public static final int UiColorSelectionView_cell_vert_spacing = 0x00000002;

        public static final int UiColorSelectionView_cell_horz_spacing = 0x00000003;

        public static final int UiColorSelectionView_cell_vert_margin = 0x00000004;

        public static final int UiColorSelectionView_cell_horz_margin = 0x00000005;

        public static final int UiColorSelectionView_cell_per_line = 0x00000006;

        public static final int UiColorSelectionView_transpose = 0x00000007;

        public static final int UiColorSelectionView_color_type = 0x00000008;

        public static final int[] UiColorSelectionView = { 0x7f01002f, 0x7f010030, 0x7f010031, 0x7f010032, 0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037 };

        public static final int UiFitInParentLinearLayout_android_minWidth = 0x00000000;

        public static final int UiFitInParentLinearLayout_android_minHeight = 0x00000001;

        public static final int[] UiFitInParentLinearLayout = { android.R.attr.minWidth, android.R.attr.minHeight };

        public static final int UiPlainSlider_vertical = 0x00000000;

        public static final int UiPlainSlider_division = 0x00000001;

        public static final int UiPlainSlider_color0 = 0x00000002;

        public static final int UiPlainSlider_color1 = 0x00000003;

        public static final int UiPlainSlider_value_min = 0x00000004;

        public static final int UiPlainSlider_value_max = 0x00000005;

        public static final int UiPlainSlider_value_precision = 0x00000006;

        public static final int UiPlainSlider_block_parent_scroll = 0x00000007;

        public static final int UiPlainSlider_label_text_color = 0x00000008;

        public static final int UiPlainSlider_label_bg_color = 0x00000009;

        public static final int UiPlainSlider_tick_color = 0x0000000b;

        public static final int UiPlainSlider_balloon_text_color = 0x0000000a;

        public static final int UiPlainSlider_label_height = 0x0000000c;

        public static final int UiPlainSlider_bar_height = 0x0000000d;

        public static final int UiPlainSlider_tick_width = 0x0000000e;

        public static final int UiPlainSlider_tick_height = 0x0000000f;

        public static final int UiPlainSlider_tracker_width = 0x00000010;

        public static final int UiPlainSlider_tracker_height = 0x00000011;

        public static final int UiPlainSlider_label_text_size = 0x00000012;

        public static final int UiPlainSlider_balloon_text_size = 0x00000013;

        public static final int UiPlainSlider_balloon_width = 0x00000014;

        public static final int UiPlainSlider_balloon_height = 0x00000015;

        public static final int UiPlainSlider_balloon_spacing = 0x00000016;

        public static final int UiPlainSlider_inner_margin_left = 0x00000017;

        public static final int UiPlainSlider_inner_margin_top = 0x00000018;

        public static final int UiPlainSlider_inner_margin_right = 0x00000019;

        public static final int UiPlainSlider_inner_margin_bottom = 0x0000001a;

        public static final int[] UiPlainSlider = { 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e };

        public static final int UiRadioButton_android_enabled = 0x00000000;

        public static final int UiRadioButton_android_layout_width = 0x00000001;

        public static final int UiRadioButton_android_layout_height = 0x00000002;

        public static final int UiRadioButton_android_checked = 0x00000003;

        public static final int UiRadioButton_android_minWidth = 0x00000004;

        public static final int UiRadioButton_maintitle = 0x00000005;

        public static final int UiRadioButton_subtitle = 0x00000006;

        public static final int UiRadioButton_dummytitle = 0x00000007;

        public static final int UiRadioButton_maintitle_weight = 0x00000008;

        public static final int UiRadioButton_subtitle_weight = 0x00000009;

        public static final int UiRadioButton_icon = 0x0000000a;

        public static final int UiRadioButton_radiobutton_type = 0x0000000b;

        public static final int[] UiRadioButton = { android.R.attr.enabled, android.R.attr.layout_width, android.R.attr.layout_height, android.R.attr.checked, android.R.attr.minWidth, 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010008, 0x7f010011 };

        public static final int UiRadioGroup_justify_width_withlargestchild = 0x00000000;

        public static final int UiRadioGroup_divide_equally = 0x00000001;

        public static final int[] UiRadioGroup = { 0x7f010012, 0x7f010013 };

        public static final int UiTextView_android_enabled = 0x00000000;

        public static final int UiTextView_android_textColor = 0x00000001;

        public static final int UiTextView_enabled_color = 0x00000002;

        public static final int UiTextView_disabled_color = 0x00000003;

        public static final int[] UiTextView = { android.R.attr.enabled, android.R.attr.textColor, 0x7f010005, 0x7f010006 };
    }

    public static final class xml {
        public static final int appwidget_info = 0x7f050000;
    }

    public static final class style {
        public static final int ActionBarButton = 0x7f0b0021;
        public static final int AddOnStoreProductGroup = 0x7f0b0032;
        public static final int AppTheme = 0x7f0b0000;
        public static final int CabinetDetailNewButtonText = 0x7f0b002b;
        public static final int CabinetDetailNormalTag = 0x7f0b002d;
        public static final int CabinetDetailSmallTag = 0x7f0b002c;
        public static final int CabinetDetailText = 0x7f0b0027;
        public static final int CabinetDetailText_Header = 0x7f0b0029;
        public static final int CabinetDetailText_Value = 0x7f0b002a;
        public static final int CabinetNormalMainText = 0x7f0b002e;
        public static final int CabinetNormalSubText = 0x7f0b002f;
        public static final int CabinetSimpleText = 0x7f0b0028;
        public static final int CabinetSimpleText_Header = 0x7f0b0031;
        public static final int DetailWindow_CommandButton = 0x7f0b0023;
        public static final int EditorPageTheme = 0x7f0b0002;
        public static final int LibraryStoreText = 0x7f0b0026;
        public static final int LogoTheme = 0x7f0b0003;
        public static final int NoteAnytimeTheme = 0x7f0b0001;
        public static final int NotifyAddonStore_TextView = 0x7f0b0024;
        public static final int NotifyGuideMovie_TextView = 0x7f0b0025;
        public static final int TextHandleAnimation = 0x7f0b0022;
        public static final int UiAlertDialogTheme = 0x7f0b0004;
        public static final int UiDialogAnimation = 0x7f0b0010;
        public static final int UiDialogBackgroundStyle = 0x7f0b0006;
        public static final int UiDialogBodyStyle = 0x7f0b000c;
        public static final int UiDialogBodyWithScrollStyle = 0x7f0b000d;
        public static final int UiDialogCenterStyle = 0x7f0b0008;
        public static final int UiDialogFade = 0x7f0b000f;
        public static final int UiDialogFullScreenStyle = 0x7f0b0009;
        public static final int UiDialogGroupDownStyle = 0x7f0b001e;
        public static final int UiDialogGroupDownWhiteStyle = 0x7f0b001f;
        public static final int UiDialogGroupTitleStyle = 0x7f0b0014;
        public static final int UiDialogGroupUpStyle = 0x7f0b001a;
        public static final int UiDialogGroupUpStyleBottom = 0x7f0b001d;
        public static final int UiDialogGroupUpStyleMid = 0x7f0b001c;
        public static final int UiDialogGroupUpStyleTop = 0x7f0b001b;
        public static final int UiDialogHeaderFullScreenStyle = 0x7f0b000b;
        public static final int UiDialogHeaderStyle = 0x7f0b000a;
        public static final int UiDialogLabelStyle = 0x7f0b0015;
        public static final int UiDialogNarrowLabelStyle = 0x7f0b0016;
        public static final int UiDialogProductNameBackgroundStyle = 0x7f0b0020;
        public static final int UiDialogScrollViewStyle = 0x7f0b000e;
        public static final int UiDialogSmallSliderStyle = 0x7f0b0019;
        public static final int UiDialogStyle = 0x7f0b0007;
        public static final int UiDialogSwitchStyle = 0x7f0b0017;
        public static final int UiDialogSwitchTextStyle = 0x7f0b0018;
        public static final int UiDialogTheme = 0x7f0b0005;
        public static final int UiDialogTitleStyle = 0x7f0b0013;
        public static final int UiProgressBar = 0x7f0b0012;
        public static final int UiProgressRingTheme = 0x7f0b0011;
        public static final int ui_toast_animation = 0x7f0b0030;
    }

    public static final class string {
        public static final int APP_NEW_DOCTEMPLATE_FROM_CURRENT = 0x7f0a058a;
        public static final int AddOnStore_DefaultUrl_Mazec2 = 0x7f0a0333;
        public static final int AddOnStore_GooglePlayBtn = 0x7f0a0332;
        public static final int AddOnStore_Title = 0x7f0a01ad;
        public static final int AnytimeNotify_Dialog_Msg_Offline = 0x7f0a01ae;
        public static final int App_DocumentNotAvailable = 0x7f0a05b2;
        public static final int App_Retry = 0x7f0a05b3;
        public static final int App_SenddialogSharedVoiceFiles = 0x7f0a05fd;
        public static final int BookmarkAdd_Title = 0x7f0a052d;
        public static final int BookmarkEdit_Title = 0x7f0a052e;
        public static final int Bookmark_Add = 0x7f0a052c;
        public static final int Bookmark_Address_Placeholder = 0x7f0a0530;
        public static final int Bookmark_DefaultUrlTitle = 0x7f0a05d6;
        public static final int Bookmark_List_Title = 0x7f0a052b;
        public static final int Bookmark_Title_Placeholder = 0x7f0a052f;
        public static final int Button_Back = 0x7f0a027a;
        public static final int Button_Back_J = 0x7f0a0529;
        public static final int Button_Cancel = 0x7f0a0279;
        public static final int Button_Cancel_J = 0x7f0a0528;
        public static final int Button_Close = 0x7f0a027b;
        public static final int Button_Close_J = 0x7f0a052a;
        public static final int Button_Done = 0x7f0a0278;
        public static final int Button_Done_J = 0x7f0a0527;
        public static final int Button_Edit = 0x7f0a04e1;
        public static final int Button_Send = 0x7f0a03ff;
        public static final int CABINET_EDIT_NOTESTYLE2 = 0x7f0a058c;
        public static final int CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE = 0x7f0a056c;
        public static final int CABINET_SEARCH_STRING_TARGET = 0x7f0a03f7;
        public static final int CABINET_SEARCH_STRING_TARGET_NOTE = 0x7f0a03f9;
        public static final int CABINET_SEARCH_STRING_TARGET_TITLE = 0x7f0a03f8;
        public static final int CABINET_SEARCH_STRING_TARGET_TITLENOTE = 0x7f0a03fa;
        public static final int CHARDECORATION_BACKGROUNDCOLOR = 0x7f0a0413;
        public static final int COMBINE_TEXTUNIT = 0x7f0a03e9;
        public static final int CONTEXTMENU_ORDER = 0x7f0a0589;
        public static final int CONTEXTMENU_ORDER_BOTTOM = 0x7f0a0594;
        public static final int CONTEXTMENU_ORDER_HORIZONTAL = 0x7f0a0590;
        public static final int CONTEXTMENU_ORDER_HORIZONTAL_ADJUST = 0x7f0a0595;
        public static final int CONTEXTMENU_ORDER_LEFT = 0x7f0a058f;
        public static final int CONTEXTMENU_ORDER_RIGHT = 0x7f0a0591;
        public static final int CONTEXTMENU_ORDER_TOP = 0x7f0a0592;
        public static final int CONTEXTMENU_ORDER_VERTICAL = 0x7f0a0593;
        public static final int CONTEXTMENU_ORDER_VERTICAL_ADJUST = 0x7f0a0596;
        public static final int CONTEXTMENU_RECONVERT = 0x7f0a03ed;
        public static final int CONTEXTMENU_TEXTITALIC = 0x7f0a03e2;
        public static final int CONTEXTMENU_TEXT_BULLETEDLIST = 0x7f0a03e3;
        public static final int CONTEXTMENU_TEXT_BULLETEDLIST_COMMAND = 0x7f0a03e8;
        public static final int CONTEXTMENU_TEXT_DEMOTE_LISTLEVEL = 0x7f0a03e5;
        public static final int CONTEXTMENU_TEXT_NUMBEREDLIST = 0x7f0a03e4;
        public static final int CONTEXTMENU_TEXT_PROMOTE_LISTLEVEL = 0x7f0a03e6;
        public static final int CONTEXTMENU_TEXT_REMOVE_LISTFORMAT = 0x7f0a03e7;
        public static final int CONTEXT_SHARE_OBJECT_INFO_VIEW = 0x7f0a03fe;
        public static final int CONVERT_TEXT_TO_FONTTEXT = 0x7f0a03cb;
        public static final int CONVERT_TEXT_TO_STROKETEXT = 0x7f0a03cc;
        public static final int CabinetAnytimeLicenseExpiredException_Msg = 0x7f0a04a9;
        public static final int CabinetAnytimeLicenseInvalidException_Msg = 0x7f0a04a8;
        public static final int CabinetExportFolderNoteList_Share_Failed = 0x7f0a0498;
        public static final int CabinetSdAlert_ConflictNotice = 0x7f0a046c;
        public static final int CabinetSdAlert_ConflictNoticeWithName = 0x7f0a046b;
        public static final int CabinetSdAlert_CopyAndOpen = 0x7f0a046f;
        public static final int CabinetSdAlert_Open = 0x7f0a046e;
        public static final int CabinetSdAlert_OpenAsReadOnly = 0x7f0a046d;
        public static final int CabinetSdAlreadyMember_Msg = 0x7f0a0494;
        public static final int CabinetSdConflictNoticeMsg = 0x7f0a048c;
        public static final int CabinetSdContextMenu_ClearLocalDrive = 0x7f0a0459;
        public static final int CabinetSdContextMenu_ConfirmAmountUsed = 0x7f0a0458;
        public static final int CabinetSdContextMenu_DeleteDrive = 0x7f0a0456;
        public static final int CabinetSdContextMenu_DriveOperations = 0x7f0a045a;
        public static final int CabinetSdContextMenu_EditDriveName = 0x7f0a0455;
        public static final int CabinetSdContextMenu_MemberList = 0x7f0a0454;
        public static final int CabinetSdContextMenu_OpenAsReadOnly = 0x7f0a045b;
        public static final int CabinetSdContextMenu_RemoveFromMembers = 0x7f0a0457;
        public static final int CabinetSdFolderCopyAndMoveFromDrive_Msg = 0x7f0a0492;
        public static final int CabinetSdFolderCopyAndMoveToDrive_Msg = 0x7f0a0490;
        public static final int CabinetSdGuestLimitOver_Msg = 0x7f0a0495;
        public static final int CabinetSdMenu_AddMember = 0x7f0a0563;
        public static final int CabinetSdMenu_CurrentSync = 0x7f0a0451;
        public static final int CabinetSdMenu_FullSync = 0x7f0a0450;
        public static final int CabinetSdMenu_MakeDrive = 0x7f0a0452;
        public static final int CabinetSdMsg_DeleteDriveConfirm = 0x7f0a0468;
        public static final int CabinetSdMsg_NotRegistAnytimeServiceForUse = 0x7f0a04c7;
        public static final int CabinetSdMsg_RemoveFromMemberConfirm = 0x7f0a0469;
        public static final int CabinetSdNoteCopyAndMoveFromDrive_Msg = 0x7f0a0493;
        public static final int CabinetSdNoteCopyAndMoveToDrive_Msg = 0x7f0a0491;
        public static final int CabinetSdReferenceRemovedMsg = 0x7f0a048b;
        public static final int CabinetSdRootLabel_Text = 0x7f0a0453;
        public static final int CabinetSdTrialCourseMaxDriveCount_Msg = 0x7f0a049b;
        public static final int CabinetSdUserTypeGuest = 0x7f0a048f;
        public static final int CabinetSdUserTypeOwnew = 0x7f0a048e;
        public static final int CabinetSd_AmountUsedTitle = 0x7f0a046a;
        public static final int CabinetSd_DriveMember_DgMsg_InvitationSuccess = 0x7f0a0465;
        public static final int CabinetSd_DriveMember_DgMsg_RemoveFromMemberConfirm = 0x7f0a0464;
        public static final int CabinetSd_DriveMember_DgTitle_Invitation = 0x7f0a0463;
        public static final int CabinetSd_DriveMember_DgTitle_Text = 0x7f0a0461;
        public static final int CabinetSd_DriveMember_Dg_AddMemberBtn = 0x7f0a0462;
        public static final int CabinetSd_DriveSyincStart = 0x7f0a0466;
        public static final int CabinetSd_EditDriveName_DgTitle = 0x7f0a045d;
        public static final int CabinetSd_MakeDrive_DgMsg_NoInputName = 0x7f0a045f;
        public static final int CabinetSd_MakeDrive_DgMsg_Success = 0x7f0a0460;
        public static final int CabinetSd_MakeDrive_DgTitle = 0x7f0a045c;
        public static final int CabinetSd_MakeDrive_DgTopic_Text = 0x7f0a045e;
        public static final int CabinetSd_TagListRoot = 0x7f0a0467;
        public static final int CabinetUserPasswordResetConfirmMessage = 0x7f0a03ec;
        public static final int Cabinet_All = 0x7f0a004d;
        public static final int Cabinet_Button_Delete = 0x7f0a026e;
        public static final int Cabinet_ContextMenu_CopyNote = 0x7f0a0046;
        public static final int Cabinet_ContextMenu_CreateFolder = 0x7f0a0041;
        public static final int Cabinet_ContextMenu_Delete = 0x7f0a0044;
        public static final int Cabinet_ContextMenu_DeleteFolder = 0x7f0a0043;
        public static final int Cabinet_ContextMenu_Edit = 0x7f0a0045;
        public static final int Cabinet_ContextMenu_Edit_Tag = 0x7f0a01db;
        public static final int Cabinet_ContextMenu_Edit_Title = 0x7f0a01da;
        public static final int Cabinet_ContextMenu_Rename = 0x7f0a0042;
        public static final int Cabinet_CreateDate = 0x7f0a006f;
        public static final int Cabinet_CreateFolder_Alert_Error1 = 0x7f0a0075;
        public static final int Cabinet_CreateFolder_Alert_Error2 = 0x7f0a0076;
        public static final int Cabinet_CreateFolder_Alert_No_Title = 0x7f0a0077;
        public static final int Cabinet_CreateFolder_Message = 0x7f0a0074;
        public static final int Cabinet_CreateFolder_Msg_Alert_Error3 = 0x7f0a0258;
        public static final int Cabinet_CreateFolder_SelectTag = 0x7f0a0073;
        public static final int Cabinet_CreateFolder_Title = 0x7f0a0054;
        public static final int Cabinet_CreateNote = 0x7f0a003f;
        public static final int Cabinet_CreateSharedDrive_BtnCaption = 0x7f0a04b3;
        public static final int Cabinet_DeleteNote_Trash = 0x7f0a0057;
        public static final int Cabinet_DocInfo_Copied_Title = 0x7f0a0071;
        public static final int Cabinet_Error_Message_CopyDocToLocalFailed_Text = 0x7f0a04a0;
        public static final int Cabinet_Error_Message_DiskQuotaExceed_Text = 0x7f0a04a5;
        public static final int Cabinet_Error_Message_DocDownloadOperation_Text = 0x7f0a049f;
        public static final int Cabinet_Error_Message_DocumentNotRetrieved_Text = 0x7f0a04b2;
        public static final int Cabinet_Error_Message_DriveAlreadyDeleted_Text = 0x7f0a04c8;
        public static final int Cabinet_Error_Message_DriveNoLongerValid_Text = 0x7f0a04a4;
        public static final int Cabinet_Error_Message_LicenseExpiryDate_Text = 0x7f0a04a6;
        public static final int Cabinet_Error_Message_TrafficQuotaExceed_Text = 0x7f0a049e;
        public static final int Cabinet_FolderName = 0x7f0a006b;
        public static final int Cabinet_Folder_Copy = 0x7f0a004a;
        public static final int Cabinet_Folder_Move = 0x7f0a004b;
        public static final int Cabinet_Make_Folder_Name = 0x7f0a0072;
        public static final int Cabinet_Move_Parent_Folder = 0x7f0a0240;
        public static final int Cabinet_Msg_All_Trash_Data_Delete = 0x7f0a007d;
        public static final int Cabinet_Msg_Confirm_DCSync_Start = 0x7f0a02b3;
        public static final int Cabinet_Msg_Confrict_SyncProcess = 0x7f0a01d3;
        public static final int Cabinet_Msg_Could_Not_Copy_Same_Folder = 0x7f0a062e;
        public static final int Cabinet_Msg_Delete_Folder_Only = 0x7f0a01d8;
        public static final int Cabinet_Msg_Delete_Note_Multi_Folders = 0x7f0a0630;
        public static final int Cabinet_Msg_Delete_Note_Multi_Folders_2 = 0x7f0a0631;
        public static final int Cabinet_Msg_Delete_Note_Multi_Select = 0x7f0a0634;
        public static final int Cabinet_Msg_Delete_Permanent = 0x7f0a007c;
        public static final int Cabinet_Msg_Error_Default = 0x7f0a0078;
        public static final int Cabinet_Msg_Error_Default2 = 0x7f0a033d;
        public static final int Cabinet_Msg_Error_Doc_Restriction = 0x7f0a0087;
        public static final int Cabinet_Msg_Error_Document_Not_Found = 0x7f0a0083;
        public static final int Cabinet_Msg_Error_Folder_Not_Found = 0x7f0a0085;
    }
}
