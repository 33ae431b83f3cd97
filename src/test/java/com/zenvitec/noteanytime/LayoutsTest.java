/*
 * Checks the app's layout resources against the expectations written out in string tables. The
 * main test resolves each LAYOUTS row by name and inflates it, including a <merge> root. It then
 * looks up each listed id and checks the view's class by simple name along its superclass chain,
 * and where a count is given, the group's number of children. Every fault is collected and
 * asserted once, so a single run lists all problems. The other tests share failing(), which
 * inflates layouts named by rows and applies one check to each named view. isMerge, missingClass,
 * rootCause and isA are helpers for the main test.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every layout the code names inflates and holds the views the code looks up in it, each of the
 * class the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * The package that getIdentifier searches. Layouts and ids are resolved by name at run time,
     * so a missing one becomes a listed fault, not a compile error.
     */
    private static final String P = "com.zenvitec.noteanytime";

    /**
     * One row per layout: its name, then each id the code looks up in it, with ":Class" (simple name)
     * where the code casts the view, and "#n" where the code picks among a group's n options by
     * their position. A leading '*' marks a UiDialog layout, which also holds the
     * dialog frame that UiDialog looks up (control_dialog and the header's title and buttons).
     */
    private static final String[] LAYOUTS = {
        "activity_bulk_import progress_text:TextView each_text:TextView progress_bar_each:ProgressBar total_text:TextView progress_bar_total:ProgressBar report_scroller:ScrollView report_view:TextView button_return:UiButton",
        "activity_cabinet_user button_user_entry:UiButton button_user_login:UiButton button_back:UiButton button_question:ImageButton",
        "activity_editor_error_alternative",
        "activity_error",
        "activity_image_edit cancel:UiButton done:UiButton scrollView:UiScrollView seek_bar:SeekBar text_percent:TextView",
        "activity_import progressText:TextView progressBar:ProgressBar",
        "activity_login_page login_page_text_co_login_id:EditText login_page_text_login_name:EditText login_page_text_password:EditText login_page_button_login:UiButton login_page_button_change_root_server:Button",
        "activity_note_list actionbar_button_layer:ViewGroup cabinet_anytime_button cabinet_list_button:Button cabinet_system_button cabinet_synccancel_button cabinet_refresh_button cabinet_commandbar_btn_addmenu cabinet_commandbar_btn_help cabinet_node_view CustomMenuView:CustomMenuView",
        "activity_notify_preview webPreview",
        "activity_startup progressRing progressText:TextView progressBar:ProgressBar progressCancelButton:UiButtonHeader",
        "activity_web_page cancel:UiButtonHeader text_url:EditText done:UiButtonHeader web_view:WebView back:ImageButton forward:ImageButton bookmark",
        "addon_store_goldservice layout_goldservice",
        "addon_store_goldservice_item goldservice_purchase_label:TextView goldservice_price:TextView goldservice_cart_image:ImageView goldservice_button_purchase:UiButton",
        "addon_store_item_separator",
        "addon_store_product_title title_comment:TextView subtitle_comment:TextView icon_pink_cart:ImageView text_price:TextView button_purchase:UiButton button_install:UiButton button_to_googleplay:UiButton",
        "addon_store_product_title_bottom icon_pink_cart:ImageView text_price:TextView button_purchase:UiButton button_install:UiButton button_to_googleplay:UiButton",
        "appwidget_config widget_shortcuts:GridView",
        "appwidget_config_item widget_item_delete:UiImageButton widget_item_title:TextView widget_item_image:ImageView",
        "appwidget_item widget_item widget_item_image widget_item_title",
        "appwidget_main widget_shortcuts",
        "bookmark_item bookmark_check bookmark_title:TextView",
        "cabinet_actionbar actionbar_button_layer",
        "cabinet_note_list_core cabinet_node_view",
        "cabinet_syncstatusbar",
        "collabo_chat_input_phone chat_cancel_button:UiButtonHeader chat_done_button:UiButtonHeader chatInputField:TextUnitEdit",
        "collabo_mode_bar mainContainerForGuidance collaboStartBtn:LinearLayout closeButtonForGuidance:ImageButton guidanceScrollView:ScrollView guidanceLabel:LinearLayout guidanceBtn:Button subContainerForGuidance subCollaboStartBtn:ImageButton openButtonForGuidance:ImageButton mainContainer collaboModeBtn:LinearLayout collaboModeBtnImage:ImageView privateModeBtn:LinearLayout modeIcon:ImageView userLabelLayout:RelativeLayout userListLabel:TextView userCountLabel:TextView userList:ListView chatList:ListView textUnit:TextUnitView chatInputField:TextUnitEdit chatSendBtn:UiButton inputIndicator:ImageView outputIndicator:ImageView closeButton:ImageButton subContainer subCollaboModeBtn:ImageButton subPrivateModeBtn:ImageButton subModeIcon:ImageView subPresenterIcon:ImageView subClerkIcon:ImageView subClerkLabel:TextView subSpeakerIcon:ImageView subSpeakerLabel:TextView subVisitorIcon:ImageView subVisitorLabel:TextView subInputIndicator:ImageView subOutputIndicator:ImageView openButton:ImageButton chatAlert:ImageButton",
        "collabo_mode_bar_chatlist_chat nickName:TextView timeStamp textUnit",
        "collabo_mode_bar_chatlist_chat_history_btn chatHistoryBtn:UiButton",
        "collabo_mode_bar_chatlist_info infoText timeStamp",
        "collabo_mode_bar_phone collabo_mode_dialog_layer button_back:UiButton radiogroup:UiRadioGroup button_chat button_user chatListGroup:LinearLayout chatList:ListView textUnit:TextUnitView chatSendBtn:UiButton userListGroup:LinearLayout userCountLabel:TextView userList:ListView",
        "collabo_mode_bar_userlist_item modeIcon:ImageView subIcon:ImageView nickName:TextView",
        "control_button_header control_button_header:ImageButton control_button_header_title:TextView",
        "control_dialog_background",
        "control_dialog_background_center",
        "control_dialog_background_fullscreen",
        "control_dialog_header dlg_left_button:UiButtonHeader dlg_title:TextView dlg_right_button_base:FrameLayout dlg_right_button:UiButtonHeader",
        "control_dialog_header_fullscreen dlg_left_button:UiButtonHeader dlg_title:TextView dlg_right_button_base:FrameLayout dlg_right_button:UiButtonHeader",
        "control_history_menu closeIcon:ImageView label:TextView itemView docIcon:ImageView",
        "control_history_tab label:TextView closeIcon:ImageView docIcon:ImageView",
        "control_laserpointer_color paletteLeftButton colorPalette:UiColorSelectionView2 paletteRightButton bottle0 bottle1",
        "control_laserpointer_thickness textSize:UiPlainSlider preSize1:UiButton preSize2:UiButton preSize3:UiButton preSize4:UiButton preSize5:UiButton",
        "control_textandbackgroundcolor_backgroundcolor transparent:UiButton paletteLeftButton colorPalette:UiColorSelectionView2 paletteRightButton bottle0 bottle1 opacity:UiPlainSlider",
        "control_textandbackgroundcolor_color toDefault:UiButton label_color paletteLeftButton colorPalette:UiColorSelectionView2 paletteRightButton bottle0 bottle1",
        "control_textunitstyle_border label_lineheight:TextView lineheight:UiPlainSlider preSize1:UiButton preSize2:UiButton preSize3:UiButton preSize4:UiButton preSize5:UiButton ruled_line_style:UiButton ruledlinestyle_sample:TextUnitRuledLineStyleSampleView unit_border_style:UiButton unitborderstyle_sample:TextUnitBorderStyleSampleView label_bgcolor background_color:UiButton",
        "control_textunitstyle_color paletteLeftButton colorPalette:UiColorSelectionView2 paletteRightButton bottle0 bottle1",
        "control_textunitstyle_text textSize:UiPlainSlider preSize1:UiButton preSize2:UiButton preSize3:UiButton preSize4:UiButton preSize5:UiButton",
        "*dialog_addon_store dialog_scrollview product_gold_service layout_goldservice:FrameLayout goldservice_drive_image:ImageView goldservice_drive_caption goldservice_drive_comment goldservice_cloud_increase_image:ImageView goldservice_cloud_increase_caption goldservice_cloud_increase_comment goldservice_share_image:ImageView goldservice_share_caption goldservice_share_comment goldservice_autosync_caption goldservice_autosync_comment goldservice_contents_caption goldservice_contents_comment goldservice_customize_caption goldservice_customize_comment goldservice_functions_caption goldservice_functions_comment dc_regist account_cource:TextView account_term:TextView account_capacity:TextView dc_not_regist registDCFreeButton:LinearLayout layout_goldservice_base1_1month layout_goldservice_base1_12month product_mazec layout_mazec:FrameLayout image_mazec2:ImageView image_mazec2en:ImageView layout_mazecaddon:FrameLayout langpack_list_1:LinearLayout langpack_list_2:LinearLayout button_restore:UiButton",
        "*dialog_addon_store_kindle dialog_scrollview button_restore",
        "*dialog_another_product_promotion APPwebPreview:WebView APPdownload:UiButton APPMoreInfo:UiButton APPnomorepromo:UiButton",
        "*dialog_backgroundcolor transparent:UiButton paletteLeftButton colorPalette:UiColorSelectionView2 paletteRightButton bottle0 bottle1 opacity:UiPlainSlider",
        "*dialog_bookmark_edit bookmark_title:EditText bookmark_address:EditText",
        "*dialog_bookmark_list bookmarklist_list:ListView bookmarklist_add:UiButton bookmarklist_delete:UiButton",
        "*dialog_cabinet_drive_member memberList:ListView inviteBlock inviteButton:UiButton deleteButton:UiButton",
        "dialog_cabinet_drive_member_listitem check:CheckBox nameText:TextView roleText:TextView",
        "*dialog_cabinet_rename_drive driveNameText:TextView",
        "*dialog_cabinet_user_account TextView_Nickname:TextView TextView_mailaddress:TextView textview_accountkind_label:UiTextView textview_accountexpires_group textview_accountexpires_label:UiTextView button_cabinetuser_editaccount:UiButton button_cabinetuser_changepassword:UiButton button_cabinetuser_withdrawal:UiButton button_cabinetuser_about:UiButton",
        "*dialog_cabinet_user_select groupSelectBtn:UiButton groupSelectLabel searchText:UiEditText selectBtnLayout selectAllBtn:UiButton selectAllClearBtn:UiButton listView:ListView indicator",
        "dialog_cabinet_user_select_listitem labelText:TextView checkBox:CheckBox selectedLabel:TextView",
        "*dialog_collabo_create_document basePanel titleEdit memberBtn passwordBtn distributeBtn distributeSharedDriveBtn startBtn basePanelForOldProtocol titleEditOld memberBtnOld passwordBtnOld distributeBtnOld distributeSharedDriveBtnOld startBtnOld",
        "*dialog_collabo_distribute_select radiogroup_distribute:UiRadioGroup distribute_by_shareddrive distribute_by_application distribute_url_by_application distribute_cancel",
        "*dialog_collabo_info",
        "*dialog_collabo_member_settings containerLayout dlgHeaderLayout memberCountLabel:TextView guidanceLabel:TextView memberList:ListView addMemberBtn:UiButton deleteBtn:UiButton guestBtn:UiButton",
        "*dialog_collabo_member_settings_for_guest radiogroup_roomType:UiRadioGroup roomType_casual roomType_formal roomType_limited",
        "dialog_collabo_member_settings_listitem checkBox:CheckBox address:TextView scrollView:HorizontalScrollView roleRadioGroup:UiRadioGroup#3 roleRadioGroup_presenter roleRadioGroup_speaker:UiRadioButton roleRadioGroup_visitor:UiRadioButton",
        "*dialog_collabo_password_setting dlg_docinfo_pass_chk:CheckBox dlg_docinfo_pass_edit:EditText",
        "*dialog_collabo_service_info containerLayout licenseText:TextView indicator:ProgressBar btn:Button",
        "*dialog_collabo_service_simulation containerLayout messageText:TextView licenseText:TextView indicator:ProgressBar btn:Button",
        "*dialog_collabo_settings startupLayout:LinearLayout startupGuidance:TextView startupEulaBtn:UiButton startupPrivacyBtn:UiButton nicknameLabel:TextView nickname:UiEditText entryBtn:Button systemOptionLayout:LinearLayout dispMemberInOutSwitch:UiSwitch dispLoginMessageSwitch:UiSwitch dispPrivateModeTypeSwitch:UiSwitch sleepSwitch:UiSwitch licenseInfoBtn:UiButton eulaBtn:UiButton privacyBtn:UiButton",
        "dialog_collabo_waitview panel:LinearLayout message:TextView button_cancel:UiButton",
        "*dialog_contactus",
        "*dialog_create_folder cabinet_create_folder_select_tag_btn:UiButton CreateFolder_EditText:EditText",
        "*dialog_customer_promotion dlg_customer_promo_btn:UiButton",
        "*dialog_dc_promotion dlg_promo_dc_regist_btn:UiButton dlg_promo_dc_later_btn:UiButton",
        "*dialog_doc_info dlg_docinfo_scrollview:ScrollView dlg_docinfo_doctitle_edit:EditText dlg_docinfo_createtime:UiTextView dlg_docinfo_timestamp:UiTextView dlg_docinfo_pass_title:UiTextView dlg_docinfo_pass_chk:CheckBox dlg_docinfo_pass_edit:EditText Tag_SearchText:EditText dlg_docinfo_new_tag_btn:UiButton dlg_docinfo_taglist_view:ListView",
        "*dialog_doc_info_tag_list Tag_SearchText:EditText dlg_docinfo_new_tag_btn:UiButton dlg_docinfo_tag_list_view:ListView",
        "*dialog_doc_password dlg_doc_password_chk:CheckBox dlg_doc_password_txt:EditText",
        "*dialog_doc_settings dlg_doc_thumb_group:RelativeLayout dlg_doc_set_btn_thumb:UiButton dlg_doc_set_btn_img_thumb:ImageView dlg_doc_set_chk_firstpage:UiSwitch dlg_doc_set_cover_prt dlg_doc_set_chk_cover_prt:UiSwitch dlg_doc_set_btn_header:UiButton dlg_doc_set_btn_footer:UiButton dlg_doc_set_btn_textunit_def:UiButton",
        "*dialog_doc_settings2 titleGroup dlg_doc_set2_txt_title:EditText titleRuleBtn:UiButton dlg_doc_set2_btn_password:UiButton dlg_doc_set2_btn_tag:UiButton dlg_doc_set2_btn_header:UiButton dlg_doc_set2_btn_footer:UiButton dlg_doc_set2_group_thumb:RelativeLayout dlg_doc_set2_btn_thumb:UiButton dlg_doc_set2_img_thumb:ImageView dlg_doc_set2_chk_firstpage:UiSwitch dlg_doc_set2_cover_prt dlg_doc_set2_chk_cover_prt:UiSwitch dlg_doc_set2_chk_use_system:UiSwitch dlg_doc_set2_btn_textunit_def:UiButton voiceGroup isIncludeVoiceFileSwitch:UiSwitch noteInfoGroup dlg_doc_set2_lbl_create:UiTextView dlg_doc_set2_lbl_update:UiTextView",
        "*dialog_doc_settings_titlerule titleRuleText:UiEditText",
        "*dialog_doc_thumb dlg_doc_thumb_grp_used:UiRadioGroup dlg_doc_thumb_btn_use dlg_doc_thumb_btn_none dlg_doc_thumb_btn_import:UiButton dlg_doc_thumb_preview:ImageView",
        "dialog_download_progress progressText:TextView progressBar:ProgressBar progressCancelButton:UiButtonHeader",
        "*dialog_drive_member_admin containerLayout dlgHeaderLayout memberCountLabel:TextView memberList:ListView addMemberBtn:UiButton deleteBtn:UiButton reinviteBtn:UiButton",
        "dialog_drive_member_admin_listitem checkBox:CheckBox name:TextView scrollView:HorizontalScrollView typeRadioGroup:UiRadioGroup typeRadioGroup_Editor:UiRadioButton typeRadioGroup_Admin",
        "*dialog_drive_member_reinvite edittext_invite_msg:UiEditText dlg_right_button:UiButtonHeader",
        "*dialog_dwindow_settings switch_dwindow_auto_scroll:UiSwitch textview_dwindow_auto_scroll_interval:UiTextView seekbar_dwindow_auto_scroll_interval:SeekBar label_dwindow_auto_scroll_area_width group_dwindow_auto_scroll_area_width:UiRadioGroup button_dwindow_auto_scroll_area_width_wide button_dwindow_auto_scroll_area_width_normal button_dwindow_auto_scroll_area_width_small group_dwindow_feed_type:UiRadioGroup button_dwindow_feed_type_stepper button_dwindow_feed_type_slider textview_dwindow_line_feed_width:UiTextView seekbar_dwindow_line_feed_width:SeekBar textview_dwindow_line_feed_width_min:UiTextView textview_dwindow_line_feed_width_max:UiTextView textview_dwindow_feed_step_width:UiTextView button_feedStepMinus:UiButton button_feedStepPlus:UiButton switch_dwindow_show_margin:UiSwitch",
        "*dialog_entry_tag EntryTag_EditText:EditText cabinet_entry_tag_view:ListView",
        "*dialog_entry_user EditText_Nickname:EditText EditText_Mainaddress:EditText EditText_Password:EditText EditText_ConfirmPassword:EditText button_termofuse:UiButton button_privacy:UiButton button_go_entry:UiButton button_cancel:UiButton",
        "*dialog_file_selection",
        "*dialog_file_selection_create_folder CreateFolder_EditText:EditText",
        "*dialog_header_footer dlg_doc_hed_grp:UiRadioGroup dlg_doc_hed_btn_0:UiRadioButton dlg_doc_hed_btn_1:UiRadioButton dlg_doc_hed_btn_2:UiRadioButton dlg_doc_hed_btn_3:UiRadioButton dlg_doc_hed_btn_4:UiRadioButton dlg_doc_hed_btn_5:UiRadioButton",
        "*dialog_header_footer_custom dlg_hed_cst_edit:EditText",
        "*dialog_image_edit imageEditor:UiImageEditorView select_rect select_lasso seek_bar:SeekBar text_percent:TextView",
        "*dialog_laserpointer radiogroup:UiRadioGroup laserpointer_color laserpointer_thickness container:FrameLayout",
        "*dialog_laserpointer_color paletteLeftButton colorPalette paletteRightButton bottle0 bottle1",
        "*dialog_library_info image_libinfo_thumbnail:ImageView edit_libinfo_title:EditText switch_libinfo_bookmark:UiSwitch",
        "*dialog_libraryview body:RelativeLayout",
        "dialog_libraryview2 header noteTemplateTabGroup#2 sheetButton tabContainer body cabinet_node_view downloadPanel progressBar:ProgressBar footer storeButton libraryCustomMenuView",
        "dialog_libraryview2_phone header noteTemplateTabGroup:UiRadioGroup#2 sheetButton tabContainer:FrameLayout body:RelativeLayout cabinet_node_view downloadPanel:LinearLayout progressBar:ProgressBar footer:RelativeLayout storeButton:UiButton libraryCustomMenuView:CustomMenuView",
        "dialog_libraryview_downloadpanel downloadPanel progressBar:ProgressBar",
        "*dialog_login_user LinearLayout_normalMessage:LinearLayout TextView_normalMessage:TextView LinearLayout_message3:LinearLayout EditText_Mainaddress:EditText EditText_Password:EditText button_login:UiButton button_forgotpass:TextView button_createZenviTecID:UiButton LinearLayout_guideHide:LinearLayout switch_guideHide:UiSwitch button_cancel:UiButton",
        "*dialog_media_uploaded_list medialist_list:ListView medialist_prev medialist_play medialist_pause medialist_next medialist_slider:SeekBar medialist_delete:UiButton",
        "*dialog_notify_preview webPreview:WebView",
        "*dialog_paperbackground dlg_paper_bk_gr2:UiRadioGroup#4 dlg_paper_bk_btn_3 dlg_paper_bk_gr_imgtype:UiRadioGroup#2 dlg_paper_bk_btn_jpg dlg_paper_bk_gr_resolution:UiRadioGroup#2 dlg_paper_bk_btn_normal dlg_paper_bk_btn_inport:UiButton dlg_paper_bk_img_preview:ImageView image_opacity:UiPlainSlider",
        "*dialog_paperbackground_preset dlg_paper_pre_img_btn_0:ImageButton dlg_paper_pre_img_btn_1:ImageButton dlg_paper_pre_img_btn_2:ImageButton dlg_paper_pre_img_btn_3:ImageButton dlg_paper_pre_img_btn_4:ImageButton dlg_paper_pre_img_btn_5:ImageButton paperbackground_preset_btn_album:UiButton dlg_paper_bk_alb_btn_img:ImageView",
        "*dialog_paperselect radiogroup_papersize:UiRadioGroup editor_dlg_paperselect_btn_1 editor_dlg_paperselect_btn_2 editor_dlg_paperselect_btn_3 editor_dlg_paperselect_btn_4 editor_dlg_paperselect_btn_5 editor_dlg_paperselect_btn_6 editor_dlg_paperselect_btn_7 editor_dlg_paperselect_btn_8 editor_dlg_paperselect_btn_9 editor_dlg_paperselect_btn_10 editor_dlg_paperselect_btn_11 editor_dlg_paperselect_btn_12",
        "*dialog_papersettings",
        "dialog_password message:TextView password:UiEditText",
        "*dialog_pdf_import_options dlg_pdfopt_preview:ImageView dlg_pdfopt_rotation:UiRadioGroup#4 dlg_pdfopt_rotation_0 dlg_pdfopt_rotation_90 dlg_pdfopt_rotation_180 dlg_pdfopt_rotation_270 dlg_pdfopt_location:RadioGroup dlg_pdfopt_location_c dlg_pdfopt_location_lt dlg_pdfopt_location_rt dlg_pdfopt_location_rb dlg_pdfopt_location_lb",
        "*dialog_pdf_location dlg_pdflocation:UnPDFLocationContentView",
        "*dialog_pensettings2 styleName:UiTextView button_pendropper:UiButton pentypeStd1 pentypeMrk1 pentypeCal1 pentypeFnt1 pentypeBrs1 radiogroup_pen_standard:UiRadioGroup#2 radiogroup_pen_calligraphy:UiRadioGroup#3 radiogroup_pen_calligraphy_lite:UiRadioGroup#2 drawSample:ImageView PenSettingsScrollView:ScrollView button_inkcolor:UiButton style_inkcolor paletteLeftButton colorPalette:UiColorSelectionView2 paletteRightButton bottle0 bottle1 bottle2 bottle3 bottle4 button_opacity:UiButton style_opacity sliderOpacity:UiPlainSlider button_thickness:UiButton style_thickness sliderWeight:UiPlainSlider penWeight0:UiButton penWeight1:UiButton penWeight2:UiButton penWeight3:UiButton penWeight4:UiButton button_penangle:UiButton style_penangle angleValue:UiTextView angleSlider:UiAngleSlider penLocus_Angle:ImageView preAngle0:UiButton preAngle1:UiButton preAngle2:UiButton preAngle3:UiButton preAngle4:UiButton preAngle5:UiButton angleDec10:UiButton angleDec:UiButton angleInc:UiButton angleInc10:UiButton button_penrate:UiButton style_penrate sliderRatio:UiPlainSlider penLocus_Rate:ImageView ratio0:UiButton ratio1:UiButton ratio2:UiButton ratio3:UiButton ratio4:UiButton ratio5:UiButton",
        "*dialog_poisonousmushroom_creator list:ListView datetime_edit:TextView for_detox:CheckBox",
        "*dialog_previewview webview_preview:WebView",
        "dialog_progress_ring progressRing:ProgressBar",
        "*dialog_required_eula button_policy:UiButton button_privacy:UiButton button_yes:UiButton button_no:UiButton",
        "*dialog_search_string SearchString_EditText:EditText radiogroup_target:UiRadioGroup target_title target_titlenote target_note",
        "*dialog_search_tag_list Tag_SearchText:EditText cabinet_search_tag_list_view:ListView",
        "*dialog_select_bulleted_list_char list:ListView",
        "*dialog_select_bulleted_list_numbered_kind list:ListView",
        "*dialog_select_locale radiogroup_locale:UiRadioGroup",
        "*dialog_select_note select_note_drive_list cabinet_folder_path_view:HorizontalScrollView cabinet_normal_view:NormalGridView",
        "*dialog_select_tag Tag_SearchText:EditText cabinet_select_tag_view:ListView",
        "*dialog_select_tag_list cabinet_newtag_btn:UiButton Tag_SearchText:EditText cabinet_select_tag_list_view:ListView",
        "*dialog_senddialog groupType radioGroupType:UiRadioGroup typePdfBtn typeJpegBtn:UiRadioButton typeTextBtn typeTextFileBtn typeNoteAnytimeBtn groupPage radioGroupPage:UiRadioGroup pageSelectedAreaBtn pageAllBtn:UiRadioButton pageCurrentBtn:UiRadioButton pageNumRangeBtn:UiRadioButton groupPageNumRange fromPageNumBtn:Button toPageNumBtn:Button groupMedia groupIncludeVoiceFile switchIncludeVoiceFile:UiSwitch groupShareVoiceFile textShareVoiceFile:UiTextView switchShareVoiceFile:UiSwitch execBtn:UiButton",
        "*dialog_shapelist shapeList:UiShapeSelectionView dlg_shapesettings:UiButton",
        "*dialog_shapesettings radiogroup_shape_setting:UiRadioGroup#2 radiogroup_pen_standard:UiRadioGroup#2 button_shape_fill:UiButton drawSample:ImageView PenSettingsScrollView:ScrollView style_line button_inkcolor:UiButton style_inkcolor paletteLeftButton colorPalette:UiColorSelectionView2 paletteRightButton bottle0 bottle1 bottle2 bottle3 bottle4 button_opacity:UiButton style_opacity sliderOpacity:UiPlainSlider button_thickness:UiButton style_thickness sliderWeight:UiPlainSlider penWeight0:UiButton penWeight1:UiButton penWeight2:UiButton penWeight3:UiButton penWeight4:UiButton button_arrow:UiButton style_arrow arrow_list:ListView style_fill button_inkcolor_fill:UiButton style_inkcolor_fill paletteLeftButton_fill colorPalette_fill:UiColorSelectionView2 paletteRightButton_fill bottle0_fill bottle1_fill bottle2_fill button_opacity_fill:UiButton style_opacity_fill sliderOpacity_fill:UiPlainSlider",
        "*dialog_shareobjectinfoview dlg_shareobjectinfo_list_view:ListView",
        "*dialog_sns_promotion dlg_sns_promo_btn_facebook:UiButton dlg_sns_promo_btn_twitter:UiButton",
        "*dialog_sort_list cabinet_radiogroup_sort_subtitle:UiRadioGroup cabinet_sort_title_btn cabinet_sort_updated_btn cabinet_sort_created_btn cabinet_radiogroup_sort_order:UiRadioGroup cabinet_sort_ascending_btn cabinet_sort_descending_btn",
        "*dialog_store_server_select switchLabel:UiTextView uiSwitch:UiSwitch serverList:ListView serverText check_area:ImageView url_edit:EditText",
        "*dialog_systemoption button_user:UiButton switch_generatehdimage:UiSwitch SystemOptionGroup_ShowHistoryTab:LinearLayout switch_history_tab:UiSwitch SystemOptionGroup_OneTapScroller:LinearLayout switch_onetapscroller:UiSwitch textview_onetapscroller_location:UiTextView group_onetapscroller_location:UiRadioGroup#2 textview_onetapscroller_displaydeelay:UiTextView seekbar_onetapscroller_displaydeelay:SeekBar SystemOptionGroup_ShowHover:LinearLayout switch_showhover:UiSwitch SystemOptionGroup_CommandButton:LinearLayout group_commandbuttons:UiRadioGroup#2 SystemOptionGroup_PositionMap:LinearLayout switch_positionmap:UiSwitch textview_positionmap_place:UiTextView group_positionmap:UiRadioGroup#2 switch_drawlongpress:UiSwitch textview_drawtime:UiTextView seekbar_drawtime:SeekBar SystemOption_TextModeSettings_btn:UiButton switch_savecameraroll:UiSwitch radiogroup_paintresponse:UiRadioGroup#3 textview_settings_mazec view_update_mazecdic button_update_mazecdic:UiButton textview_tumblr_certify_status:UiTextView button_tumblr_logout:UiButton textview_google_certify textview_google_controls textview_google_certify_status:UiTextView button_google_logout:UiButton button_download_samplenote:UiButton",
        "*dialog_systemoption_changepassword EditText_Now_Password:EditText EditText_New_Password:EditText EditText_New_Password_Confirm:EditText button_changepassword:UiButton dlg_chgpass_forget_text:TextView",
        "*dialog_systemoption_disconnect button_disconnect:Button",
        "*dialog_systemoption_editaccount EditText_Nickname:EditText EditText_Mainaddress:EditText EditText_Password:EditText dlg_editaccount_locale_button:UiButton button_editaccount:UiButton dlg_text_editaccount:TextView",
        "*dialog_systemoption_user textview_useCloud:UiTextView switch_useCloud:UiSwitch switch_autosync:UiSwitch autosync_sutosync_label:UiTextView switch_autosync_cellular:UiSwitch autosync_cellular_label:UiTextView autosync_interval_controls autosync_interval_label:UiTextView autosync_interval_group:UiRadioGroup autosync_interval_15min autosync_interval_30min autosync_interval_60min autosync_interval_1day textview_accountexpires_group textview_accountexpires_label:UiTextView textview_accountspec_label:UiTextView button_cabinetuser_recalc:UiButton textview_accountkind_label:UiTextView button_cabinetuser_upgrade:UiButton",
        "*dialog_systemoption_whats button_cabinetuser_term:UiButton button_cabinetuser_privacy:UiButton button_cabinetuser_aboutus:UiButton",
        "*dialog_systemoption_withdrawal EditText_Password:EditText button_withdrawal:Button dlg_forget_text:TextView",
        "*dialog_tag_list cabinet_newtag_btn:UiButton cabinet_delete_tag_btn:UiButton Tag_SearchText:EditText cabinet_tag_list_view:TagListView",
        "*dialog_textandbackgroundcolor radiogroup:UiRadioGroup button_textcolor button_backgroundcolor container:FrameLayout",
        "*dialog_textcolor toDefault:UiButton label_color paletteLeftButton colorPalette:UiColorSelectionView2 paletteRightButton bottle0 bottle1",
        "*dialog_textsettings button_textunitstyleinit:UiButton SystemOptionGroup_SpellCheck:LinearLayout switch_spellcheck:UiSwitch SystemOptionGroup_TextUnitDropShadow:LinearLayout switch_textunitdropshadow:UiSwitch textview_settings_textlinesettings SystemOptionGroup_UseTextLineEngine:LinearLayout switch_UseTextLineEngine:UiSwitch SystemOptionGroup_TextLine_AllSingle:LinearLayout switch_TextLine_AllSingle:UiSwitch textview_TextLineExtractLevel group_TextLineExtractLevel:UiRadioGroup#3",
        "*dialog_textsize toDefault:UiButton textSize:UiPlainSlider preSize1:UiButton preSize2:UiButton preSize3:UiButton preSize4:UiButton preSize5:UiButton",
        "*dialog_textunit_ruledlinestyle list:ListView",
        "*dialog_textunit_unitborderstyle list:ListView",
        "*dialog_textunitstyle radiogroup:UiRadioGroup button_text button_color button_border container:FrameLayout",
        "*dialog_title_edit Title_EditText:EditText dlg_title_edit_createtime:UiTextView dlg_title_edit_timestamp:UiTextView",
        "*dialog_tumblr_login dlg_tumblr_email_edit:EditText dlg_tumblr_pass_edit:EditText",
        "*dialog_usergroup addressList:ListView",
        "*dialog_usermanagement InstructionText:TextView MailaddressText:UiMailAddressEditText selectButton:UiButton history_type_radiogroup:UiRadioGroup history_address_btn listview:ListView label_invite:TextView edittext_invite_msg:EditText",
        "dialog_usermanagement_listitem checkBox:CheckBox image:ImageView nameText:TextView scrollView:HorizontalScrollView button:UiButton",
        "*dialog_voice_playlist vc_playlist_delete:UiButton vc_playlist_listview_layer:FrameLayout vc_playlist_CustomMenuView:CustomMenuView",
        "*dialog_voice_preferences recording_quality:UiRadioGroup recording_quality_standard recording_quality_middle recording_quality_high delete_all_playlist:UiButton upload_files upload_files_label upload_files_space",
        "*dialog_voice_rename_title voice_title:UiEditText",
        "*dialog_voice_select_recordings voice_select_recordigns_list:ListView",
        "dwindow_frame dwindow_frame_border dwindow_size_handle",
        "dwindow_margin dwindow_margin dwindow_margin_line",
        "dwindow_selector dwindow_selector_back dwindow_bar:LinearLayout dwindow_bar_close",
        "dwindow_selector_button dwindow_select_preview:ImageView dwindow_select_button",
        "editor_actionbar actionbar_base:LinearLayout editor_commandbar_btn_done:Button actionbar_left_sep:LinearLayout editor_title_text:TextView actionbar_right_sep:LinearLayout editor_commandbar_btn_newdoc:Button editor_commandbar_btn_menu:Button actionbar_base2:LinearLayout editor_modebar:LinearLayout editor_modebar_btn_view:Button editor_modebar_btn_pen:Button editor_modebar_btn_eraser:Button editor_modebar_btn_select:Button editor_modebar_btn_text:Button editor_modebar_btn_laser:Button",
        "editor_banner",
        "editor_bottombar",
        "editor_dwindow dwindow_selector_container:ViewGroup dwindow_base dwindow_main:ViewGroup dwindow_view:DetailView dwindow_autoscroll_area dwindow_right_tools dwindow_close dwindow_pen dwindow_eraser dwindow_select:DetailSelectorButton dwindow_undo dwindow_redo dwindow_left dwindow_right dwindow_enter dwindow_option dwindow_resize dwindow_additional_line_view:DetailAdditionalLineView",
        "editor_floater floater_undo floater_redo",
        "editor_history_bar",
        "editor_jumplist_controls",
        "editor_minipallet_fragment",
        "editor_pagelist_controls",
        "editor_zoom_bar button_zoombar_thumb",
        "fragment_folder_tree",
        "fragment_invited_shared_drive cabinet_folder_path_view:HorizontalScrollView cabinet_drive_member_button:UiButton cabinet_shared_drive_participate_button:UiButton cabinet_shared_drive_reject_button:UiButton cabinet_drive_invitation_guidance:TextView cabinet_drive_wait_sync_message:TextView",
        "fragment_note_list note_list_root cabinet_normal_layout cabinet_normal_mode_button cabinet_detail_mode_button cabinet_simple_mode_button cabinet_sort_button cabinet_share_button cabinet_search_button cabinet_drive_member_button cabinet_trash_all_delete_button cabinet_multiselect_button cabinet_multiselect_layout cabinet_multiselect_cancel_button cabinet_multiselect_delete_button cabinet_multiselect_select_button cabinet_multiselect_star_button cabinet_multiselect_etc_button cabinet_multiselect_revert_button cabinet_search_label_left cabinet_search_label_center cabinet_search_label_right cabinet_folder_path_view:HorizontalScrollView cabinet_normal_view:NormalGridView cabinet_detail_view:DetailGridView cabinet_simple_view:SimpleGridView",
        "item_cabinet_detail_base",
        "item_cabinet_detail_doc cabinetItemLinearLayout thumbnail:ImageView cabinetSync:ImageView cabinetSyncWait:ImageView cabinetMultiSelectCheck cabinetnotetemplateicon:ImageView cabinetshareicon:ImageView title:TextView createDate updateDate smallTagViews smallTag1:ImageView smallTag2:ImageView smallTag3:ImageView smallTag4:ImageView smallTag5:ImageView smallTag6:ImageView smallTag7:ImageView smallTag8:ImageView smallTag9:ImageView smallTag10:ImageView smallTag11:ImageView smallTag12:ImageView detailSmallTagOverflow:ImageView normalTagViews tag1:DetailNormalTagView tag2:DetailNormalTagView tag3:DetailNormalTagView tag4:DetailNormalTagView tag5:DetailNormalTagView detailNormalTagOverflow:ImageView",
        "item_cabinet_detail_folder cabinet_thumb_folder:ImageView folderNameHeader:OutlineCharacterOnActivatedTextView folderName:TextView noteNum:TextView",
        "item_cabinet_detail_new_button thumbnailImage:ImageView title:TextView",
        "item_cabinet_detail_new_drive_button title:TextView",
        "item_cabinet_normal_doc cabinetItemLinearLayout:LinearLayout thumbnail:ImageView cabinetSync:ImageView cabinetSyncWait:ImageView cabinetMultiSelectCheck:ImageView cabinetnotetemplateicon:ImageView cabinetshareicon:ImageView mainText:TextView subText:TextView smallTag1:ImageView smallTag2:ImageView smallTag3:ImageView smallTag4:ImageView smallTag5:ImageView detailSmallTagOverflow:ImageView",
        "item_cabinet_normal_folder thumbnail:ImageView mainText:TextView subText:TextView",
        "item_cabinet_simple_base",
        "item_cabinet_simple_doc cabinetItemLinearLayout:LinearLayout cabinetSync:ImageView cabinetSyncWait:ImageView cabinetMultiSelectCheck:ImageView cabinetnotetemplateicon:ImageView cabinetshareicon:ImageView title:TextView updateDate:TextView",
        "item_cabinet_simple_folder cabinet_thumb_folder:ImageView folderName:TextView",
        "item_cabinet_simple_header title:TextView updateDate:TextView",
        "item_cabinet_simple_header_base",
        "item_cabinet_simple_new_button thumbnailImage:ImageView title:TextView",
        "item_cabinet_simple_new_drive_button title:TextView",
        "item_inklist_tmp",
        "item_medialist medialist_item_margin medialist_item_check:ToggleButton medialist_item_title:TextView medialist_item_date_and_author medialist_item_filesize:TextView medialist_item_download",
        "item_medialist_header medialist_header_title",
        "item_notetemplateselector_doc thumbnail:ImageView mainText:TextView cabinetnotetemplateicon:ImageView",
        "item_poisonousmushroom_creator check_area title:TextView",
        "item_select_bulleted_list check_area prefix_tv1:TextView prefix_tv2:TextView prefix_tv3:TextView",
        "item_shape_arrow sampleview:ShapeArrowSampleView",
        "item_store_server_select check_area name:TextView url:TextView",
        "item_textunit_ruledlinestyle check_area textview_for_none sampleview:TextUnitRuledLineStyleSampleView",
        "item_textunit_unitborderstyle check_area textview_for_none sampleview:TextUnitBorderStyleSampleView",
        "library_item image_library_thumbnail:ImageView overlay_library_trial overlay_library_shortcut button_library_delete:ImageButton",
        "library_note image_library_thumbnail_layout:FrameLayout image_library_thumbnail:ImageView overlay_library_trial overlay_library_shortcut button_library_delete:ImageButton label_library_title:TextView",
        "*license_info_dialog license_message1:TextView license_message2:TextView license_message3:TextView license_info_ok_button:UiButton",
        "*licensekey_input_dialog editUserId:EditText editPassword:EditText license_login_button:UiButton licenseinput_message:TextView",
        "listviewitem_shareobjectitem lvitem_textView1:TextView lvitem_textView2:TextView",
        "nt_jumplist nt_itemlist_vertical_scrollview:FrameLayout nt_itemlist_listview:LinearLayout nt_itemlist_commandpanel nt_jumplist_back:ImageButton nt_jumplist_add:ImageButton",
        "nt_pagelist nt_itemlist_vertical_scrollview:FrameLayout nt_itemlist_listview:LinearLayout nt_itemlist_commandpanel",
        "nt_pagelist_item nt_pagelist_item_thumbnail:ImageView nt_itemlist_item_check:ImageView nt_itemlist_item_jump:ImageView infoIcon:ImageView nt_pagelist_item_label:TextView nt_itemlist_tag_view:ContentsTagView",
        "nt_set_textunit_location",
        "searchtextbar stb_keyword:EditText stb_prev:ImageButton stb_next:ImageButton stb_close:ImageButton barrier_for_searchtextbar",
        "sub_pensettings_select_pentype2 pentypeStd1 pentypeMrk1 pentypeCal1 pentypeFnt1 pentypeBrs1",
        "sub_pensettings_style",
        "sub_shapesettings_style",
        "textunit_input_style_bar boldBtn:ToggleButton italicBtn:ToggleButton underlineBtn:ToggleButton strikeoutBtn:ToggleButton fontsizeMinusBtn:ImageButton fontsizeBtn:ImageButtonWithText fontsizePlusBtn:ImageButton textColorBtn:ImageButton textAlignBtn:ImageButton listBtn:ImageButton insertLineSeparatorBtn:ImageButton",
        "toast_progress_view text",
        "toast_text_view text:TextView",
        "trial_mode_bar main:LinearLayout trialmodebar_exit trialmodebar_openlist buttons:UiFillingLinearLayout trialmodebar_itemlist",
        "trial_mode_bar_item trialmodebar_item_type:TextView trialmodebar_item_name:TextView trialmodebar_item_cart:ImageView trialmodebar_item_price:TextView trialmodebar_item_buy:UiButton",
        "vc_player vc_player_close:UiImageButton vc_player_title:TextView vc_player_menu:UiImageButton vc_player_playlist:UiImageButton vc_player_send:UiImageButton vc_player_editor_layout:LinearLayout vc_player_wave_palette:UiImageButton vc_player_add_label:UiImageButton vc_player_return:UiImageButton vc_player_play:UiImageButton vc_player_elapsed:TextView vc_player_seekbar:SeekBar vc_player_remaining:TextView vc_wave_scroll_view vc_wave_view:VcWaveView",
        "vc_playlist vc_playlist_title:UiTextView vc_playlist_edit:UiButton vc_playlist_delete:UiButton vc_playlist_listview_layer:FrameLayout",
        "vc_playlist_item_chapter vc_playlist_item_range vc_playlist_item_left_margin vc_playlist_item_check vc_playlist_item_chapter vc_playlist_item_title vc_playlist_item_duration",
        "vc_playlist_item_record vc_playlist_item_range vc_playlist_item_left_margin vc_playlist_item_check vc_playlist_item_title:TextView vc_playlist_item_date_and_author:TextView vc_playlist_item_duration:TextView"
    };

    /**
     * The views a '*' row gets in addition to its own ids. They use the same "id:Class" cell
     * syntax, without counts.
     */
    private static final String[] DIALOG_FRAME = {
        "control_dialog:LinearLayout", "dlg_title:TextView", "dlg_left_button:UiButtonHeader",
        "dlg_right_button:UiButtonHeader", "dlg_right_button_base:FrameLayout"
    };

    /**
     * Cells are parsed as follows. "widget_item_delete:UiImageButton" yields an id and a class.
     * "roleRadioGroup:UiRadioGroup#3" is split first on "#" into the id:Class part and the count
     * 3, then on ":". A bare "sheetButton" is checked only for being present.
     * "noteTemplateTabGroup#2" has no class but still needs exactly two children.
     */
    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        // A plain set-up Activity supplies the themed context, the resources and the layout
        // inflater.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Resources res = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Layouts whose inflation failed only because a view class could not be loaded are
        // collected here. They are printed at the end but are not faults.
        List<String> notInBuild = new ArrayList<>();
        List<String> faults = new ArrayList<>();
        int inflated = 0;
        for (String row : LAYOUTS) {
            // Rows are split on single spaces. The first cell is the layout name, with a leading
            // '*' for UiDialog rows.
            String[] cells = row.split(" ");
            boolean dialog = cells[0].startsWith("*");
            String name = cells[0].substring(dialog ? 1 : 0);
            // getIdentifier returns 0 when no layout has that name, and then the row's ids are not
            // checked at all.
            int layoutId = res.getIdentifier(name, "layout", P);
            if (layoutId == 0) {
                faults.add(name + " is missing");
                continue;
            }
            View root;
            try {
                // Each layout gets a fresh FrameLayout parent, so the root's layout params are
                // built for a real parent. A <merge> root can only inflate attached to a parent;
                // inflate then returns that parent, which holds the merged children, so
                // findViewById works the same either way.
                FrameLayout parent = new FrameLayout(activity);
                root = isMerge(res, layoutId) ? inflater.inflate(layoutId, parent, true) : inflater.inflate(layoutId, parent, false);
            } catch (InflateException e) {
                // Any other inflation failure is a fault, reported with the innermost cause, which
                // is usually more telling than the InflateException itself.
                if (missingClass(e)) {
                    notInBuild.add(name);
                } else {
                    faults.add(name + " does not inflate: " + rootCause(e));
                }
                continue;
            }
            inflated++;
            // The ids are copied into an ArrayList because List.of and its subList cannot grow,
            // and DIALOG_FRAME is appended to them for dialog rows.
            List<String> wanted = new ArrayList<>(List.of(cells).subList(1, cells.length));
            if (dialog) {
                wanted.addAll(List.of(DIALOG_FRAME));
            }
            for (String cell : wanted) {
                String[] idAndCount = cell.split("#");
                String[] idAndClass = idAndCount[0].split(":");
                // An id name that does not exist gives 0, and is then reported the same way as a
                // view that is absent from this layout.
                int id = res.getIdentifier(idAndClass[0], "id", P);
                View view = id != 0 ? root.findViewById(id) : null;
                if (view == null) {
                    faults.add(name + " lacks " + idAndClass[0]);
                } else if (idAndClass.length > 1 && !isA(view.getClass(), idAndClass[1])) {
                    faults.add(name + "/" + idAndClass[0] + " is a " + view.getClass().getName() + ", not a " + idAndClass[1]);
                } else if (idAndCount.length > 1 && ((ViewGroup) view).getChildCount() != Integer.parseInt(idAndCount[1])) {
                    faults.add(name + "/" + idAndClass[0] + " holds " + ((ViewGroup) view).getChildCount() + " options, not " + idAndCount[1]);
                }
            }
        }
        System.out.println("LayoutsTest: " + inflated + " layouts inflated; view classes not in the build: " + notInBuild);
        // The failure message is every fault, one per line, so one run shows every layout and id
        // to correct.
        assertEquals(String.join("\n", faults), 0, faults.size());
        // If every row were skipped as "not in the build", the fault list would be empty and the
        // test would pass while checking nothing; this assertion prevents that.
        assertTrue(inflated > 0);
    }

    /**
     * The palettes and presets that no job test opens (the text unit's text and background colours and
     * its style's colour page; the paper presets) show an image on each button, a selected bottle standing out.
     */
    @Test
    public void paletteAndPresetButtonsShowImages() throws Exception {
        // Each layout is inflated attached to a new FrameLayout and then measured, so the buttons
        // have sizes before their images are checked.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int layout : new int[] {R.layout.dialog_textcolor, R.layout.dialog_backgroundcolor, R.layout.control_textunitstyle_color, R.layout.dialog_paperbackground_preset}) {
            View root = activity.getLayoutInflater().inflate(layout, new FrameLayout(activity), true);
            // The width is fixed at 1200 and the height left unspecified, so each layout takes the
            // height its content needs.
            root.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            // The preset layout has no bottles, so only its six image buttons are checked, and the
            // loop moves on.
            if (layout == R.layout.dialog_paperbackground_preset) {
                EditorToolSettingsTest.showImages(root, false, R.id.dlg_paper_pre_img_btn_0, R.id.dlg_paper_pre_img_btn_1, R.id.dlg_paper_pre_img_btn_2,
                        R.id.dlg_paper_pre_img_btn_3, R.id.dlg_paper_pre_img_btn_4, R.id.dlg_paper_pre_img_btn_5);
                continue;
            }
            // bottle1 is marked selected before the check, so the bottles, checked with true, are
            // compared with one of them selected and bottle0 not.
            root.findViewById(R.id.bottle1).setSelected(true);
            EditorToolSettingsTest.showImages(root, false, R.id.paletteLeftButton, R.id.paletteRightButton);
            EditorToolSettingsTest.showImages(root, true, R.id.bottle0, R.id.bottle1);
        }
    }

    /** The password fields that the code gives no input type mask what is typed (rows: layout, field). */
    @Test
    public void passwordFieldsMaskWhatIsTyped() throws Exception {
        // A field passes on either mark of a password field. With inputType textPassword, the type
        // is TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD = 0x81; masking with
        // TYPE_MASK_VARIATION (0xff0) leaves 0x80, which equals the password variation. A
        // PasswordTransformationMethod set without that input type also passes.
        List<String> shown = failing(new String[] {"dialog_doc_password dlg_doc_password_txt",
                "dialog_collabo_password_setting dlg_docinfo_pass_edit", "dialog_tumblr_login dlg_tumblr_pass_edit",
                "licensekey_input_dialog editPassword"}, view -> {
            TextView field = (TextView) view;
            // The variation bits are masked out first because the class bits would make a plain
            // equality fail.
            return (field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || field.getTransformationMethod() instanceof PasswordTransformationMethod;
        });
        assertEquals("password fields that show what is typed: " + shown, 0, shown.size());
    }

    /**
     * The captions that the code looks up but never gives a text show one from their layout
     * (one row per layout: its name, then the captions' ids).
     */
    @Test
    public void captionsShowTheirText() throws Exception {
        // Each row is a layout name followed by caption ids, and every id must be a TextView,
        // since the check casts it.
        String[] captions = {
            "dialog_systemoption textview_onetapscroller_location textview_positionmap_place textview_settings_mazec",
            "dialog_senddialog textShareVoiceFile",
            "dialog_textsettings textview_settings_textlinesettings textview_TextLineExtractLevel",
            "dialog_collabo_settings nicknameLabel", "dialog_usermanagement label_invite",
            "dialog_cabinet_user_select groupSelectLabel", "dialog_cabinet_user_select_listitem selectedLabel",
            "dialog_doc_info dlg_docinfo_pass_title", "dialog_doc_password dlg_doc_password_chk",
            "collabo_mode_bar userListLabel",
            "fragment_note_list cabinet_search_label_left cabinet_search_label_right", "vc_playlist vc_playlist_title"
        };
        // Only the text as inflated is checked: any text at all passes, including blanks.
        List<String> blank = failing(captions, view -> ((TextView) view).getText().length() > 0);
        assertEquals("captions without text: " + blank, 0, blank.size());
    }

    /**
     * Each switch (and choice group) that draws only ON/OFF (or its options) has a caption with
     * words directly above it in its own group (one row per layout: its name, then the controls' ids).
     */
    @Test
    public void switchesHaveACaptionAboveThem() throws Exception {
        // The ids of one row all sit in the same layout; a long row is joined from several
        // literals, each continuation starting with a space.
        String[] switches = {
            "dialog_systemoption switch_generatehdimage switch_history_tab switch_onetapscroller switch_showhover"
                + " group_commandbuttons switch_positionmap switch_drawlongpress switch_savecameraroll"
                + " radiogroup_paintresponse",
            "dialog_textsettings switch_spellcheck switch_textunitdropshadow switch_UseTextLineEngine"
                + " switch_TextLine_AllSingle",
            "dialog_doc_settings2 dlg_doc_set2_chk_firstpage dlg_doc_set2_chk_cover_prt dlg_doc_set2_chk_use_system"
                + " isIncludeVoiceFileSwitch",
            "dialog_doc_settings dlg_doc_set_chk_firstpage dlg_doc_set_chk_cover_prt",
            "dialog_collabo_settings dispMemberInOutSwitch dispLoginMessageSwitch dispPrivateModeTypeSwitch"
                + " sleepSwitch",
            "dialog_dwindow_settings switch_dwindow_auto_scroll switch_dwindow_show_margin",
            "dialog_library_info switch_libinfo_bookmark"
        };
        // The caption must be the control's immediate previous sibling within the same parent. A
        // control that is its parent's first child has nothing above it and is refused.
        List<String> bare = failing(switches, control -> {
            ViewGroup parent = (ViewGroup) control.getParent();
            int at = parent.indexOfChild(control);
            View above = at > 0 ? parent.getChildAt(at - 1) : null;
            // A TextView whose text is empty or only whitespace is refused, just like a non-text
            // view above the control.
            return above instanceof TextView && !((TextView) above).getText().toString().trim().isEmpty();
        });
        assertEquals("switches without a caption above them: " + bare, 0, bare.size());
    }

    /** Rows "layout id id ...": each layout inflated, the "layout/id" of each view that the check refuses. */
    private static List<String> failing(String[] rows, Predicate<View> check) {
        // Each call builds its own Activity, so the tests using failing do not share inflated
        // views or state.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Resources res = activity.getResources();
        List<String> refused = new ArrayList<>();
        for (String row : rows) {
            String[] cells = row.split(" ");
            int layoutId = res.getIdentifier(cells[0], "layout", P);
            // The layout is inflated without attaching, so root is the layout's own root element,
            // and the ids are looked up beneath it.
            View root = activity.getLayoutInflater().inflate(layoutId, new FrameLayout(activity), false);
            for (String id : List.of(cells).subList(1, cells.length)) {
                // Each id is resolved by name and the view found is given to the check. A refusal
                // is recorded as "layout/id", for example
                // "dialog_tumblr_login/dlg_tumblr_pass_edit".
                if (!check.test(root.findViewById(res.getIdentifier(id, "id", P)))) {
                    refused.add(cells[0] + "/" + id);
                }
            }
        }
        // The list is empty when every view passes; callers assert on its size and print it in the
        // failure message.
        return refused;
    }

    /**
     * Follows getCause to the deepest exception. For example, an InflateException wrapping an
     * InvocationTargetException that wraps a RuntimeException yields the RuntimeException's
     * toString.
     */
    private static String rootCause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.toString();
    }

    private static boolean isMerge(Resources res, int layoutId) throws Exception {
        // Reads the compiled layout XML up to its first start tag, the root element. Only a root
        // named "merge" must be inflated into a parent.
        XmlResourceParser parser = res.getLayout(layoutId);
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        return "merge".equals(parser.getName());
    }

    private static boolean missingClass(Throwable e) {
        // The whole cause chain is searched because the inflater wraps class-loading failures.
        // ClassNotFoundException means a tag's class could not be found; NoClassDefFoundError
        // means a class was found but something it needs was not.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                return true;
            }
        }
        return false;
    }

    private static boolean isA(Class<?> c, String simpleName) {
        // The walk stops after Object, whose superclass is null. Only simple names are compared,
        // so two classes with the same simple name in different packages both match.
        for (; c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }
}
