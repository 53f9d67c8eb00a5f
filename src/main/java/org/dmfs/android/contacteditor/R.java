package org.dmfs.android.contacteditor;

public final class R {
    
    public static final class anim {
        public static final int dummy_animation = 2130968576;
        public static final int quickcontact = 2130968577;
        public static final int quickcontact_above_enter = 2130968578;
        public static final int quickcontact_above_exit = 2130968579;
        public static final int quickcontact_below_enter = 2130968580;
        public static final int quickcontact_below_exit = 2130968581;
    }
    
    public static final class array {
        public static final int dateformats = 2131230720;
        public static final int dateformatvalues = 2131230721;
        public static final int back_key_options_quit = 2131230722;
        public static final int back_key_options_quit_values = 2131230723;
        public static final int unsaved_contact_options_quit = 2131230724;
        public static final int back_key_options = 2131230725;
        public static final int back_key_options_values = 2131230726;
        public static final int photo_size_options = 2131230727;
        public static final int photo_size_options_values = 2131230728;
        /** Array of values for the number of secondary sections shown when clicking on expand_more. */
        public static final int expand_more_section_options = 2131230729;
        /** name of values referencing number of secondary sections shown when clicking on expand_more. */
        public static final int expand_more_section_options_values = 2131230730;

        public static final int otherLabels = 2131230731;
    }
    
    public static final class attr {
        /** <p>Must be a string value, using '\/' to escape characters if needed.
    This is the value that will be matched against incoming mimeTypes.
    */
        public static final int mimeType = 2130771968;
        /** <p>Optional attribute to define the {@link RemoteViews} that
    represent this display, such as when rendering aggregates.
    */
        public static final int remoteViews = 2130771969;
        /** <p>Optional attribute to define the resource identifier that
    represent the icon of this display.
    */
        public static final int icon = 2130771970;
        /** <p>Column that provides summary information about this data type,
    of which an entire section should be dedicated.
    */
        public static final int summaryColumn = 2130771971;
        /** <p>Column that provides detailed information about this data type,
    which may be displayed in a dedicated summary list, or in
    the case of singular entries, as all the information.
    */
        public static final int detailColumn = 2130771972;
        /** <p>The width, in pixels, of the allowed edge strip to listen for
    starting interaction.
    */
        public static final int edgeWidth = 2130771973;
        /** Bitwise-or of edge flags that include edges to listen for
    starting interaction. For example, the flags <code>left</code>
    and <code>right</code> indicate any touch down events inside
    the left or right edges should begin an interaction.
    
    <p>Must be one or more (separated by '|') of the following constant values.</p>
    <table>
    <colgroup align="left" />
    <colgroup align="left" />
    <colgroup align="left" />
    <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
    <tr><td><code>left</code></td><td>0x0001</td><td></td></tr>
    <tr><td><code>right</code></td><td>0x0002</td><td></td></tr>
    <tr><td><code>bottom</code></td><td>0x0004</td><td></td></tr>
    <tr><td><code>top</code></td><td>0x0008</td><td></td></tr>
    </table>
    */
        public static final int listenEdges = 2130771974;
        /** The optional class name implementing your custom labeler. */
        public static final int labelerClass = 2130771975;
        /** The optional format id. This format id will be passed to the labeler instance if present. */
        public static final int labelerFormat = 2130771976;
        /** <p>The width, in pixels, each child uses.
    */
        public static final int childWidth = 2130771977;
        /** <p>The height, in pixels, each child uses.
    */
        public static final int childHeight = 2130771978;
    }
    
    public static final class bool {
        public static final int bug_notification_enable_default_value = 2131165184;
        /** Whether allows users to import 'multiple' VCard files from SDCard. */
        public static final int config_allow_import_from_sdcard = 2131165185;
        public static final int config_import_all_vcard_from_sdcard_automatically = 2131165186;
        public static final int config_allow_users_select_all_vcard_import = 2131165187;
        public static final int config_allow_export_to_sdcard = 2131165188;
        /** Whether the dialer should vibrate when keys are pressed. */
        public static final int config_enable_dialer_key_vibration = 2131165189;
        public static final int config_show_onscreen_dial_button = 2131165190;
    }
    
    public static final class color {
        public static final int sect_secondary = 2131361794;
        public static final int quickcontact_disambig = 2131361795;
        public static final int quickcontact_disambig_divider = 2131361796;
        public static final int edit_divider = 2131361797;
        public static final int kind_title = 2131361798;
        public static final int tab_indicator_text = 2131361799;
        public static final int textColorIconOverlay = 2131361792;
        public static final int textColorIconOverlayShadow = 2131361793;
    }
    
    public static final class dimen {
        public static final int quickcontact_shadow_horiz = 2131492864;
        public static final int quickcontact_shadow_vert = 2131492865;
        public static final int quickcontact_shadow_touch = 2131492866;
        public static final int edit_photo_size = 2131492867;
        public static final int edit_photo_spacing = 2131492868;
        public static final int tab_height = 2131492869;
        public static final int account_name_height = 2131492870;
        public static final int contact_shortcut_frame_width = 2131492871;
        public static final int contact_shortcut_frame_height = 2131492872;
    }
    
    public static final class drawable {
        public static final int badge_action_call = 2130837504;
        public static final int badge_action_sms = 2130837505;
        public static final int bg_infobar_new = 2130837506;
        public static final int btn_circle = 2130837507;
        public static final int btn_circle_disable = 2130837508;
        public static final int btn_circle_disable_focused = 2130837509;
        public static final int btn_circle_normal = 2130837510;
        public static final int btn_circle_pressed = 2130837511;
        public static final int btn_circle_selected = 2130837512;
        public static final int btn_contact_picture = 2130837513;
        public static final int call_background = 2130837514;
        public static final int contact_picture_border_highlight = 2130837515;
        public static final int contact_picture_border_in_list = 2130837516;
        public static final int contact_picture_border_normal = 2130837517;
        public static final int contact_picture_border_pressed = 2130837518;
        public static final int divider_horizontal_dark_opaque = 2130837519;
        public static final int divider_vertical_dark = 2130837520;
        public static final int expander_ic_maximized = 2130837521;
        public static final int expander_ic_minimized = 2130837522;
        public static final int ic_btn_delete = 2130837523;
        public static final int ic_btn_round_less = 2130837524;
        public static final int ic_btn_round_minus = 2130837525;
        public static final int ic_btn_round_more = 2130837526;
        public static final int ic_btn_round_plus = 2130837527;
        public static final int ic_btn_search = 2130837528;
        public static final int ic_contact_list_picture = 2130837529;
        public static final int ic_contact_picture = 2130837530;
        public static final int ic_contact_picture_2 = 2130837531;
        public static final int ic_contact_picture_3 = 2130837532;
        public static final int ic_contacts_details = 2130837533;
        public static final int ic_default_number = 2130837534;
        public static final int ic_join = 2130837535;
        public static final int ic_launcher_contacts = 2130837536;
        public static final int ic_launcher_folder_live_contacts = 2130837537;
        public static final int ic_launcher_folder_live_contacts_phone = 2130837538;
        public static final int ic_launcher_folder_live_contacts_starred = 2130837539;
        public static final int ic_launcher_phone = 2130837540;
        public static final int ic_launcher_shortcut_contact = 2130837541;
        public static final int ic_launcher_shortcut_directdial = 2130837542;
        public static final int ic_launcher_shortcut_directmessage = 2130837543;
        public static final int ic_list_split = 2130837544;
        public static final int ic_menu_2sec_pause = 2130837545;
        public static final int ic_menu_account_list = 2130837546;
        public static final int ic_menu_add_picture = 2130837547;
        public static final int ic_menu_export_contact = 2130837548;
        public static final int ic_menu_import_contact = 2130837549;
        public static final int ic_menu_import_export = 2130837550;
        public static final int ic_menu_mark = 2130837551;
        public static final int ic_menu_merge = 2130837552;
        public static final int ic_menu_show_barcode = 2130837553;
        public static final int ic_menu_sources = 2130837554;
        public static final int ic_menu_split = 2130837555;
        public static final int ic_menu_wait = 2130837556;
        public static final int icon = 2130837557;
        public static final int icon2 = 2130837558;
        public static final int infobar_dark = 2130837559;
        public static final int left_shadow = 2130837560;
        public static final int popup_bottom_dark = 2130837561;
        public static final int popup_center_bright = 2130837562;
        public static final int popup_center_dark = 2130837563;
        public static final int quickcontact = 2130837564;
        public static final int right_shadow = 2130837565;
        public static final int section_dark = 2130837566;
        public static final int slider_back = 2130837567;
        public static final int sym_action_add = 2130837568;
        public static final int sym_action_map = 2130837569;
        public static final int sym_action_organization = 2130837570;
        public static final int sym_action_sms = 2130837571;
        public static final int sym_action_view_contact = 2130837572;
        public static final int sym_note = 2130837573;
        public static final int sym_ringtone = 2130837574;
        public static final int sym_send_to_voicemail = 2130837575;
        public static final int title_bar_medium = 2130837576;
        public static final int title_bar_shadow = 2130837577;
        public static final int unknown_source = 2130837578;
        public static final int tab_indicator_bg = 2130837579;
    }
    
    public static final class id {
        public static final int left = 2131296256;
        public static final int right = 2131296257;
        public static final int data = 2131296258;
        public static final int header_phones = 2131296259;
        public static final int dialog_delete = 2131296260;
        public static final int dialog_photo = 2131296261;
        public static final int dialog_name = 2131296262;
        public static final int dialog_label = 2131296263;
        public static final int dialog_label_custom = 2131296264;
        public static final int dialog_sync_add = 2131296265;
        public static final int dialog_import_export = 2131296266;
        public static final int dialog_searching_vcard = 2131296267;
        public static final int dialog_sdcard_not_found = 2131296268;
        public static final int dialog_vcard_not_found = 2131296269;
        public static final int dialog_select_import_type = 2131296270;
        public static final int dialog_select_one_vcard = 2131296271;
        public static final int dialog_select_multiple_vcard = 2131296272;
        public static final int dialog_reading_vcard = 2131296273;
        public static final int dialog_io_exception = 2131296274;
        public static final int dialog_error_with_message = 2131296275;
        public static final int dialog_delete_contact_confirmation = 2131296276;
        public static final int dialog_readonly_contact_hide_confirmation = 2131296277;
        public static final int dialog_multiple_contact_delete_confirmation = 2131296278;
        public static final int dialog_readonly_contact_delete_confirmation = 2131296279;
        public static final int dialog_export_confirmation = 2131296280;
        public static final int dialog_exporting_vcard = 2131296281;
        public static final int dialog_fail_to_export_with_reason = 2131296282;
        public static final int scrollView1 = 2131296283;
        public static final int linearLayout1 = 2131296284;
        public static final int about_text = 2131296285;
        public static final int btn_done = 2131296286;
        public static final int btn_discard = 2131296287;
        public static final int editors = 2131296288;
        public static final int buttonbar = 2131296289;
        public static final int dateSliderContainer = 2131296290;
        public static final int tv_message = 2131296291;
        public static final int cb_dont_show_again = 2131296292;
        public static final int tv_title = 2131296293;
        public static final int btn_send_report = 2131296294;
        public static final int icon = 2131296295;
        public static final int type = 2131296296;
        public static final int time = 2131296297;
        public static final int duration = 2131296298;
        public static final int emptyText = 2131296299;
        public static final int line2 = 2131296300;
        public static final int label = 2131296301;
        public static final int number = 2131296302;
        public static final int card_root_view = 2131296303;
        public static final int contact_header_widget = 2131296304;
        public static final int contact_data = 2131296305;
        public static final int ringtone = 2131296306;
        public static final int voicemail = 2131296307;
        public static final int join_contact_blurb = 2131296308;
        public static final int header = 2131296309;
        public static final int right_side = 2131296310;
        public static final int presence = 2131296311;
        public static final int call_view = 2131296312;
        public static final int call_button = 2131296313;
        public static final int name = 2131296314;
        public static final int divider = 2131296315;
        public static final int photo = 2131296316;
        public static final int noQuickContactPhoto = 2131296317;
        public static final int list_divider = 2131296318;
        public static final int addicon = 2131296319;
        public static final int title = 2131296320;
        public static final int dateSliderButLayout = 2131296321;
        public static final int dateSliderOkButton = 2131296322;
        public static final int dateSliderCancelButton = 2131296323;
        public static final int dateSliderTitleText = 2131296324;
        public static final int text = 2131296325;
        public static final int banner = 2131296326;
        public static final int photoImage = 2131296327;
        public static final int star = 2131296328;
        public static final int list = 2131296329;
        public static final int saveButton = 2131296330;
        public static final int discardButton = 2131296331;
        public static final int delete = 2131296332;
        public static final int entry_group = 2131296333;
        public static final int data2 = 2131296334;
        public static final int entry_ringtone = 2131296335;
        public static final int checkable = 2131296336;
        public static final int checkbox = 2131296337;
        public static final int phonetic_name = 2131296338;
        public static final int separator = 2131296339;
        public static final int add = 2131296340;
        public static final int header_color_bar = 2131296341;
        public static final int header_icon = 2131296342;
        public static final int header_account_type = 2131296343;
        public static final int header_account_name = 2131296344;
        public static final int expand_editor = 2131296345;
        public static final int category = 2131296346;
        public static final int account_header = 2131296347;
        public static final int content = 2131296348;
        public static final int stub_photo = 2131296349;
        public static final int edit_photo = 2131296350;
        public static final int edit_name = 2131296351;
        public static final int read_only_name = 2131296352;
        public static final int sect_general = 2131296353;
        public static final int head_secondary_divider = 2131296354;
        public static final int head_secondary = 2131296355;
        public static final int sect_secondary = 2131296356;
        public static final int edit_read_only = 2131296357;
        public static final int edit_label = 2131296358;
        public static final int edit_delete = 2131296359;
        public static final int edit_fields = 2131296360;
        public static final int date_field = 2131296361;
        public static final int edit_more = 2131296362;
        public static final int group_name_field = 2131296363;
        public static final int kind_header = 2131296364;
        public static final int kind_title = 2131296365;
        public static final int kind_editors = 2131296366;
        public static final int spacer = 2131296367;
        public static final int plusbutton = 2131296368;
        public static final int group_list_ectivity = 2131296369;
        public static final int color_bar = 2131296370;
        public static final int account_headerro = 2131296371;
        public static final int read_only_warning = 2131296372;
        public static final int primary_icon = 2131296373;
        public static final int footer = 2131296374;
        public static final int presence_icon = 2131296375;
        public static final int action_icon = 2131296376;
        public static final int secondary_action_button = 2131296377;
        public static final int header_text = 2131296378;
        public static final int preference = 2131296379;
        public static final int linearLayout = 2131296380;
        public static final int remember_checkbox = 2131296381;
        public static final int setPrimary = 2131296382;
        public static final int sourceIcon = 2131296383;
        public static final int additionalData = 2131296384;
        public static final int ok = 2131296385;
        public static final int cancel = 2131296386;
        public static final int account_name = 2131296387;
        public static final int tab_scroll_view = 2131296388;
        public static final int tab_icon = 2131296389;
        public static final int tab_title = 2131296390;
        public static final int totalContactsText = 2131296391;
        public static final int menu_done = 2131296392;
        public static final int menu_discard = 2131296393;
        public static final int menu_add = 2131296394;
        public static final int menu_merge_contact = 2131296395;
        public static final int menu_delete = 2131296396;
        public static final int menu_split = 2131296397;
        public static final int menu_join = 2131296398;
        public static final int menu_info_details = 2131296399;
        public static final int menu_preferences = 2131296400;
        public static final int context_menu_copy_to_account = 2131296401;
        public static final int context_menu_move_to_account = 2131296402;
        public static final int context_menu_change_to_account = 2131296403;
        public static final int context_menu_remove_from_account = 2131296404;
        public static final int menu_search = 2131296405;
        public static final int menu_display_groups = 2131296406;
        public static final int menu_accounts = 2131296407;
        public static final int menu_import_export = 2131296408;
        public static final int menu_edit = 2131296409;
        public static final int menu_share = 2131296410;
        public static final int menu_options = 2131296411;
    }
    
    public static final class integer {
        public static final int config_export_file_min_index = 2131427328;
        public static final int config_export_file_max_index = 2131427329;
    }
    
    public static final class layout {
        public static final int about = 2130903040;
        public static final int about_box_activity = 2130903041;
        public static final int act_display_groups = 2130903042;
        public static final int act_edit = 2130903043;
        public static final int all_tab_indicator = 2130903044;
        public static final int altdateslider = 2130903045;
        public static final int app_on_sd_warning = 2130903046;
        public static final int bug_notifications = 2130903047;
        public static final int call_detail = 2130903048;
        public static final int call_detail_list_item = 2130903049;
        public static final int contact_card_layout = 2130903050;
        public static final int contact_options = 2130903051;
        public static final int contacts_list_content = 2130903052;
        public static final int contacts_list_content_join = 2130903053;
        public static final int contacts_list_item = 2130903054;
        public static final int contacts_list_item_photo = 2130903055;
        public static final int contacts_list_show_all_item = 2130903056;
        public static final int create_new_contact = 2130903057;
        public static final int defaultdateslider = 2130903058;
        public static final int dialogbuttons = 2130903059;
        public static final int dialogtitle = 2130903060;
        public static final int dialpad_chooser_list_item = 2130903061;
        public static final int display_child = 2130903062;
        public static final int display_group = 2130903063;
        public static final int display_header = 2130903064;
        public static final int edit_contact = 2130903065;
        public static final int edit_contact_entry = 2130903066;
        public static final int edit_contact_entry_group = 2130903067;
        public static final int edit_contact_entry_org = 2130903068;
        public static final int edit_contact_entry_ringtone = 2130903069;
        public static final int edit_contact_entry_static_label = 2130903070;
        public static final int edit_contact_entry_voicemail = 2130903071;
        public static final int edit_divider = 2130903072;
        public static final int edit_phonetic_name = 2130903073;
        public static final int edit_separator = 2130903074;
        public static final int edit_separator_alone = 2130903075;
        public static final int empty = 2130903076;
        public static final int header_view = 2130903077;
        public static final int item_aggr_contact_editor = 2130903078;
        public static final int item_contact_editor = 2130903079;
        public static final int item_date_editor = 2130903080;
        public static final int item_editor_field = 2130903081;
        public static final int item_generic_editor = 2130903082;
        public static final int item_group_editor = 2130903083;
        public static final int item_group_kind_section = 2130903084;
        public static final int item_group_list = 2130903085;
        public static final int item_kind_section = 2130903086;
        public static final int item_photo_editor = 2130903087;
        public static final int item_read_only_contact_editor = 2130903088;
        public static final int item_read_only_field = 2130903089;
        public static final int item_relation_kind_section = 2130903090;
        public static final int list_item_text_icons = 2130903091;
        public static final int list_section = 2130903092;
        public static final int list_separator = 2130903093;
        public static final int main = 2130903094;
        public static final int preference_with_more_button = 2130903095;
        public static final int quit_footer = 2130903096;
        public static final int set_primary_checkbox = 2130903097;
        public static final int split_aggregate_list_item = 2130903098;
        public static final int sync_settings = 2130903099;
        public static final int tab_account_name = 2130903100;
        public static final int tab_indicator = 2130903101;
        public static final int tab_layout = 2130903102;
        public static final int total_contacts = 2130903103;
    }
    
    public static final class menu {
        public static final int edit = 2131689472;
        public static final int header_icon_context_menu = 2131689473;
        public static final int list = 2131689474;
        public static final int view = 2131689475;
    }
    
    public static final class plurals {
        public static final int groupDescrip = 2131558400;
        public static final int groupDescripPhones = 2131558401;
        public static final int listTotalPhoneContacts = 2131558402;
        public static final int listTotalAllContacts = 2131558403;
        public static final int listFoundAllContacts = 2131558404;
    }
    
    public static final class string {
        public static final int hello = 2131099648;
        public static final int app_name = 2131099649;
        public static final int oops_that_should_not_happen = 2131099650;
        public static final int dont_show_this_bug_again = 2131099651;
        public static final int send_bug_report = 2131099652;
        public static final int dismiss = 2131099653;
        public static final int bug_report_recipient = 2131099654;
        public static final int chooser_send_bug_report = 2131099655;
        public static final int could_not_send_bug_report = 2131099656;
        public static final int bug_notification_enable = 2131099657;
        public static final int bug_notification_enable_summary = 2131099658;
        public static final int app_on_sd_warning_ticker = 2131099659;
        public static final int app_on_sd_warning_title = 2131099660;
        public static final int app_on_sd_warning_message = 2131099661;
        public static final int app_on_sd_warning_dont_show_again = 2131099662;
        public static final int app_on_sd_warning_confirm = 2131099663;
        public static final int bug_notifications_enable = 2131099664;
        public static final int bug_notifications_enable_summary = 2131099665;
        public static final int config_import_vcard_type = 2131099666;
        public static final int config_export_vcard_type = 2131099667;
        public static final int config_export_dir = 2131099668;
        public static final int config_export_file_prefix = 2131099669;
        public static final int config_export_file_suffix = 2131099670;
        public static final int config_export_file_extension = 2131099671;
        public static final int config_export_extensions_to_consider = 2131099672;
        public static final int contactsList = 2131099673;
        public static final int launcherDialer = 2131099674;
        public static final int shortcutContact = 2131099675;
        public static final int shortcutDialContact = 2131099676;
        public static final int shortcutMessageContact = 2131099677;
        public static final int shortcutActivityTitle = 2131099678;
        public static final int callShortcutActivityTitle = 2131099679;
        public static final int messageShortcutActivityTitle = 2131099680;
        public static final int starredList = 2131099681;
        public static final int frequentList = 2131099682;
        public static final int strequentList = 2131099683;
        public static final int viewContactTitle = 2131099684;
        public static final int viewContactDesription = 2131099685;
        public static final int editContactDescription = 2131099686;
        public static final int insertContactDescription = 2131099687;
        public static final int searchHint = 2131099688;
        public static final int menu_search = 2131099689;
        public static final int menu_newContact = 2131099690;
        public static final int menu_viewContact = 2131099691;
        public static final int menu_callNumber = 2131099692;
        public static final int menu_addStar = 2131099693;
        public static final int menu_removeStar = 2131099694;
        public static final int menu_showBarcode = 2131099695;
        public static final int menu_editContact = 2131099696;
        public static final int menu_deleteContact = 2131099697;
        public static final int menu_call = 2131099698;
        public static final int menu_sendSMS = 2131099699;
        public static final int menu_sendEmail = 2131099700;
        public static final int menu_viewAddress = 2131099701;
        public static final int menu_makeDefaultNumber = 2131099702;
        public static final int menu_makeDefaultEmail = 2131099703;
        public static final int menu_splitAggregate = 2131099704;
        public static final int splitAggregate_title = 2131099705;
        public static final int contactsSplitMessage = 2131099706;
        public static final int splitConfirmation_title = 2131099707;
        public static final int splitConfirmation = 2131099708;
        public static final int menu_joinAggregate = 2131099709;
        public static final int menu_showSources = 2131099710;
        public static final int menu_hideSources = 2131099711;
        public static final int titleJoinAggregate = 2131099712;
        public static final int titleJoinContactDataWith = 2131099713;
        public static final int blurbJoinContactDataWith = 2131099714;
        public static final int showAllContactsJoinItem = 2131099715;
        public static final int separatorJoinAggregateSuggestions = 2131099716;
        public static final int separatorJoinAggregateAll = 2131099717;
        public static final int contactsJoinedMessage = 2131099718;
        public static final int menu_contactOptions = 2131099719;
        public static final int contactOptionsTitle = 2131099720;
        public static final int deleteConfirmation_title = 2131099721;
        public static final int readOnlyContactWarning = 2131099722;
        public static final int readOnlyContactDeleteConfirmation = 2131099723;
        public static final int multipleContactDeleteConfirmation = 2131099724;
        public static final int deleteConfirmation = 2131099725;
        public static final int menu_done = 2131099726;
        public static final int menu_doNotSave = 2131099727;
        public static final int editContact_title_edit = 2131099728;
        public static final int editContact_title_insert = 2131099729;
        public static final int menu_addItem = 2131099730;
        public static final int label_phonetic_name = 2131099731;
        public static final int label_notes = 2131099732;
        public static final int label_sip_address = 2131099733;
        public static final int label_ringtone = 2131099734;
        public static final int label_groups = 2131099735;
        public static final int group_list = 2131099736;
        public static final int menu_viewGroup = 2131099737;
        public static final int ghostData_name = 2131099738;
        public static final int ghostData_phonetic_name = 2131099739;
        public static final int ghostData_company = 2131099740;
        public static final int ghostData_title = 2131099741;
        public static final int ghostData_im = 2131099742;
        public static final int ghostData_notes = 2131099743;
        public static final int ghostData_phone = 2131099744;
        public static final int ghostData_email = 2131099745;
        public static final int ghostData_postal = 2131099746;
        public static final int ghostData_group = 2131099747;
        public static final int invalidContactMessage = 2131099748;
        public static final int pickerNewContactHeader = 2131099749;
        public static final int selectLabel = 2131099750;
        public static final int phoneLabelsGroup = 2131099751;
        public static final int emailLabelsGroup = 2131099752;
        public static final int imLabelsGroup = 2131099753;
        public static final int postalLabelsGroup = 2131099754;
        public static final int otherLabelsGroup = 2131099755;
        public static final int errorDialogTitle = 2131099756;
        public static final int photoPickerNotFoundText = 2131099757;
        public static final int attachToContact = 2131099758;
        public static final int customLabelPickerTitle = 2131099759;
        public static final int menu_displayGroup = 2131099760;
        public static final int displayGroups = 2131099761;
        public static final int syncGroupPreference = 2131099762;
        public static final int importFromSim = 2131099763;
        public static final int send_to_voicemail_checkbox = 2131099764;
        public static final int send_to_voicemail_view = 2131099765;
        public static final int default_ringtone = 2131099766;
        public static final int addPicture = 2131099767;
        public static final int changePicture = 2131099768;
        public static final int removePicture = 2131099769;
        public static final int noContacts = 2131099770;
        public static final int noMatchingContacts = 2131099771;
        public static final int noContactsWithPhoneNumbers = 2131099772;
        public static final int noFavorites = 2131099773;
        public static final int select_group_title = 2131099774;
        public static final int groupEmpty = 2131099775;
        public static final int showAllGroups = 2131099776;
        public static final int showFilterPhones = 2131099777;
        public static final int showFilterPhonesDescrip = 2131099778;
        public static final int headerContactGroups = 2131099779;
        public static final int syncAllGroups = 2131099780;
        public static final int groupNameMyContacts = 2131099781;
        public static final int groupNameWithPhones = 2131099782;
        public static final int starredInAndroid = 2131099783;
        public static final int savingContact = 2131099784;
        public static final int savingDisplayGroups = 2131099785;
        /** Toast message saying that the contact was created */
        public static final int contactCreatedToast = 2131099786;
        /** Toast message saying that the contact was saved */
        public static final int contactSavedToast = 2131099787;
        public static final int contactSavedErrorToast = 2131099788;
        public static final int listSeparatorCallNumber = 2131099789;
        public static final int listSeparatorCallNumber_edit = 2131099790;
        public static final int listSeparatorSendSmsMms = 2131099791;
        public static final int listSeparatorSendEmail = 2131099792;
        public static final int listSeparatorSendEmail_edit = 2131099793;
        public static final int listSeparatorSendIm = 2131099794;
        public static final int listSeparatorSendIm_edit = 2131099795;
        public static final int listSeparatorMapAddress = 2131099796;
        public static final int listSeparatorMapAddress_edit = 2131099797;
        public static final int listSeparatorOrganizations = 2131099798;
        public static final int listSeparatorGroups = 2131099799;
        public static final int listSeparatorOtherInformation = 2131099800;
        public static final int listSeparatorOtherInformation_edit = 2131099801;
        public static final int listSeparatorMore_edit = 2131099802;
        public static final int listTotalPhoneContactsZero = 2131099803;
        public static final int listTotalAllContactsZero = 2131099804;
        public static final int listFoundAllContactsZero = 2131099805;
        public static final int socialStreamIconLabel = 2131099806;
        public static final int contactsIconLabel = 2131099807;
        public static final int contactsFavoritesLabel = 2131099808;
        public static final int dialerIconLabel = 2131099809;
        public static final int recentCallsIconLabel = 2131099810;
        public static final int liveFolderAll = 2131099811;
        public static final int liveFolderFavorites = 2131099812;
        public static final int liveFolderPhone = 2131099813;
        public static final int menu_sendTextMessage = 2131099814;
        public static final int recentCalls_callNumber = 2131099815;
        public static final int recentCalls_editNumberBeforeCall = 2131099816;
        public static final int recentCalls_addToContact = 2131099817;
        public static final int recentCalls_removeFromRecentList = 2131099818;
        public static final int recentCalls_deleteAll = 2131099819;
        public static final int recentCalls_empty = 2131099820;
        public static final int imei = 2131099821;
        public static final int meid = 2131099822;
        public static final int voicemail = 2131099823;
        public static final int unknown = 2131099824;
        public static final int private_num = 2131099825;
        public static final int payphone = 2131099826;
        public static final int dialerKeyboardHintText = 2131099827;
        public static final int dialerDialpadHintText = 2131099828;
        public static final int simContacts_emptyLoading = 2131099829;
        public static final int simContacts_title = 2131099830;
        public static final int contactsSyncPlug = 2131099831;
        public static final int noContactsHelpText = 2131099832;
        public static final int noContactsHelpTextWithSync = 2131099833;
        public static final int noContactsNoSimHelpText = 2131099834;
        public static final int noContactsNoSimHelpTextWithSync = 2131099835;
        public static final int noFavoritesHelpText = 2131099836;
        public static final int seclectSyncGroups_title = 2131099837;
        public static final int liveFolder_all_label = 2131099838;
        public static final int liveFolder_favorites_label = 2131099839;
        public static final int liveFolder_phones_label = 2131099840;
        public static final int dialer_useDtmfDialpad = 2131099841;
        public static final int dialer_returnToInCallScreen = 2131099842;
        public static final int dialer_addAnotherCall = 2131099843;
        public static final int callDetailTitle = 2131099844;
        public static final int toast_call_detail_error = 2131099845;
        public static final int call_type = 2131099846;
        public static final int type_incoming = 2131099847;
        public static final int type_outgoing = 2131099848;
        public static final int type_missed = 2131099849;
        public static final int call_time = 2131099850;
        public static final int datetime_relative = 2131099851;
        public static final int call_duration = 2131099852;
        public static final int header_actions = 2131099853;
        public static final int ringtone_spinner = 2131099854;
        public static final int add_more_items = 2131099855;
        public static final int actionCall = 2131099856;
        public static final int actionEmail = 2131099857;
        public static final int actionText = 2131099858;
        public static final int actionChat = 2131099859;
        public static final int actionMap = 2131099860;
        public static final int actionIncomingCall = 2131099861;
        public static final int detailIncomingCallsGoToVoicemail = 2131099862;
        public static final int detailsRingtone = 2131099863;
        public static final int callBack = 2131099864;
        public static final int callAgain = 2131099865;
        public static final int returnCall = 2131099866;
        public static final int callDetailsDurationFormat = 2131099867;
        public static final int favoritesFrquentSeparator = 2131099868;
        public static final int add_contact_dlg_title = 2131099869;
        public static final int add_contact_dlg_message_fmt = 2131099870;
        public static final int all_tab_label = 2131099871;
        public static final int description_image_button_one = 2131099872;
        public static final int description_image_button_two = 2131099873;
        public static final int description_image_button_three = 2131099874;
        public static final int description_image_button_four = 2131099875;
        public static final int description_image_button_five = 2131099876;
        public static final int description_image_button_six = 2131099877;
        public static final int description_image_button_seven = 2131099878;
        public static final int description_image_button_eight = 2131099879;
        public static final int description_image_button_nine = 2131099880;
        public static final int description_image_button_star = 2131099881;
        public static final int description_image_button_zero = 2131099882;
        public static final int description_image_button_pound = 2131099883;
        public static final int no_sdcard_title = 2131099884;
        public static final int no_sdcard_message = 2131099885;
        public static final int searching_vcard_title = 2131099886;
        public static final int select_import_type_title = 2131099887;
        public static final int import_from_sim = 2131099888;
        public static final int import_from_sdcard = 2131099889;
        public static final int export_to_sdcard = 2131099890;
        public static final int import_one_vcard_string = 2131099891;
        public static final int import_multiple_vcard_string = 2131099892;
        public static final int import_all_vcard_string = 2131099893;
        public static final int searching_vcard_message = 2131099894;
        public static final int scanning_sdcard_failed_title = 2131099895;
        public static final int scanning_sdcard_failed_message = 2131099896;
        public static final int fail_reason_io_error = 2131099897;
        public static final int fail_reason_vcard_parse_error = 2131099898;
        public static final int fail_reason_vcard_not_supported_error = 2131099899;
        public static final int fail_reason_no_vcard_file = 2131099900;
        public static final int fail_reason_no_vcard_entry = 2131099901;
        public static final int fail_reason_failed_to_read_files = 2131099902;
        public static final int fail_reason_unknown = 2131099903;
        public static final int select_vcard_title = 2131099904;
        public static final int select_vcard_message = 2131099905;
        public static final int progress_shower_message = 2131099906;
        public static final int reading_vcard_title = 2131099907;
        public static final int reading_vcard_message = 2131099908;
        public static final int importing_vcard_message = 2131099909;
        public static final int reading_vcard_failed_title = 2131099910;
        public static final int reading_vcard_failed_message = 2131099911;
        public static final int reading_vcard_contacts = 2131099912;
        public static final int reading_vcard_files = 2131099913;
        public static final int export_all_contacts = 2131099914;
        public static final int export_phone_local_only = 2131099915;
        public static final int export_contact_list = 2131099916;
        public static final int confirm_export_title = 2131099917;
        public static final int confirm_export_message = 2131099918;
        public static final int exporting_contact_failed_title = 2131099919;
        public static final int exporting_contact_failed_message = 2131099920;
        public static final int fail_reason_no_exportable_contact = 2131099921;
        public static final int fail_reason_too_many_vcard = 2131099922;
        public static final int fail_reason_too_long_filename = 2131099923;
        public static final int fail_reason_cannot_open_destination_dir = 2131099924;
        public static final int exporting_contact_list_title = 2131099925;
        public static final int exporting_contact_list_message = 2131099926;
        public static final int fail_reason_could_not_initialize_exporter = 2131099927;
        public static final int fail_reason_error_occurred_during_export = 2131099928;
        public static final int composer_failed_to_get_database_infomation = 2131099929;
        public static final int composer_has_no_exportable_contact = 2131099930;
        public static final int composer_not_initialized = 2131099931;
        public static final int fail_reason_could_not_open_file = 2131099932;
        public static final int exporting_contact_list_progress = 2131099933;
        public static final int search_settings_description = 2131099934;
        public static final int add_2sec_pause = 2131099935;
        public static final int add_wait = 2131099936;
        public static final int dial_button_label = 2131099937;
        public static final int call_disambig_title = 2131099938;
        public static final int sms_disambig_title = 2131099939;
        public static final int make_primary = 2131099940;
        public static final int quickcontact_missing_app = 2131099941;
        public static final int quickcontact_remember_choice = 2131099942;
        public static final int quickcontact_missing_name = 2131099943;
        public static final int menu_accounts = 2131099944;
        public static final int menu_import_export = 2131099945;
        public static final int dialog_import_export = 2131099946;
        public static final int menu_share = 2131099947;
        public static final int share_via = 2131099948;
        public static final int share_error = 2131099949;
        /** Label for the name section header */
        public static final int nameLabelsGroup = 2131099950;
        /** Label for the nickname section header */
        public static final int nicknameLabelsGroup = 2131099951;
        public static final int organizationLabelsGroup = 2131099952;
        public static final int websiteLabelsGroup = 2131099953;
        public static final int eventLabelsGroup = 2131099954;
        public static final int type_short_home = 2131099955;
        public static final int type_short_mobile = 2131099956;
        public static final int type_short_work = 2131099957;
        public static final int type_short_pager = 2131099958;
        public static final int type_short_other = 2131099959;
        public static final int edit_read_only = 2131099960;
        public static final int edit_secondary_collapse = 2131099961;
        public static final int dialog_primary_name = 2131099962;
        public static final int dialog_new_contact_account = 2131099963;
        public static final int menu_sync_remove = 2131099964;
        public static final int dialog_sync_add = 2131099965;
        public static final int display_more_groups = 2131099966;
        public static final int display_ungrouped = 2131099967;
        public static final int display_all_contacts = 2131099968;
        public static final int display_warn_remove_ungrouped = 2131099969;
        public static final int account_phone = 2131099970;
        public static final int label_email_display_name = 2131099971;
        public static final int call_custom = 2131099972;
        public static final int call_home = 2131099973;
        public static final int call_mobile = 2131099974;
        public static final int call_work = 2131099975;
        public static final int call_fax_work = 2131099976;
        public static final int call_fax_home = 2131099977;
        public static final int call_pager = 2131099978;
        public static final int call_other = 2131099979;
        public static final int call_callback = 2131099980;
        public static final int call_car = 2131099981;
        public static final int call_company_main = 2131099982;
        public static final int call_isdn = 2131099983;
        public static final int call_main = 2131099984;
        public static final int call_other_fax = 2131099985;
        public static final int call_radio = 2131099986;
        public static final int call_telex = 2131099987;
        public static final int call_tty_tdd = 2131099988;
        public static final int call_work_mobile = 2131099989;
        public static final int call_work_pager = 2131099990;
        public static final int call_assistant = 2131099991;
        public static final int call_mms = 2131099992;
        public static final int sms_custom = 2131099993;
        public static final int sms_home = 2131099994;
        public static final int sms_mobile = 2131099995;
        public static final int sms_work = 2131099996;
        public static final int sms_fax_work = 2131099997;
        public static final int sms_fax_home = 2131099998;
        public static final int sms_pager = 2131099999;
        public static final int sms_other = 2131100000;
        public static final int sms_callback = 2131100001;
        public static final int sms_car = 2131100002;
        public static final int sms_company_main = 2131100003;
        public static final int sms_isdn = 2131100004;
        public static final int sms_main = 2131100005;
        public static final int sms_other_fax = 2131100006;
        public static final int sms_radio = 2131100007;
        public static final int sms_telex = 2131100008;
        public static final int sms_tty_tdd = 2131100009;
        public static final int sms_work_mobile = 2131100010;
        public static final int sms_work_pager = 2131100011;
        public static final int sms_assistant = 2131100012;
        public static final int sms_mms = 2131100013;
        public static final int email_home = 2131100014;
        public static final int email_mobile = 2131100015;
        public static final int email_work = 2131100016;
        public static final int email_other = 2131100017;
        public static final int email_custom = 2131100018;
        public static final int email = 2131100019;
        public static final int map_home = 2131100020;
        public static final int map_work = 2131100021;
        public static final int map_other = 2131100022;
        public static final int map_custom = 2131100023;
        public static final int chat_aim = 2131100024;
        public static final int chat_msn = 2131100025;
        public static final int chat_yahoo = 2131100026;
        public static final int chat_skype = 2131100027;
        public static final int chat_qq = 2131100028;
        public static final int chat_gtalk = 2131100029;
        public static final int chat_icq = 2131100030;
        public static final int chat_jabber = 2131100031;
        public static final int chat = 2131100032;
        public static final int postal_street = 2131100033;
        public static final int postal_pobox = 2131100034;
        public static final int postal_neighborhood = 2131100035;
        public static final int postal_city = 2131100036;
        public static final int postal_region = 2131100037;
        public static final int postal_postcode = 2131100038;
        public static final int postal_country = 2131100039;
        public static final int name_given = 2131100040;
        public static final int name_family = 2131100041;
        public static final int name_prefix = 2131100042;
        public static final int name_middle = 2131100043;
        public static final int name_suffix = 2131100044;
        public static final int name_phonetic_given = 2131100045;
        public static final int name_phonetic_middle = 2131100046;
        public static final int name_phonetic_family = 2131100047;
        public static final int split_label = 2131100048;
        public static final int split_explanation = 2131100049;
        public static final int account_name_format = 2131100050;
        public static final int account_type_format = 2131100051;
        public static final int from_account_format = 2131100052;
        public static final int use_photo_as_primary = 2131100053;
        public static final int contact_read_only = 2131100054;
        public static final int no_contact_details = 2131100055;
        public static final int event_birthday = 2131100056;
        public static final int event_anniversary = 2131100057;
        public static final int event_other = 2131100058;
        public static final int event_custom = 2131100059;
        public static final int website_work = 2131100060;
        public static final int website_home = 2131100061;
        public static final int website_other = 2131100062;
        public static final int website_blog = 2131100063;
        public static final int website_ftp = 2131100064;
        public static final int website_homepage = 2131100065;
        public static final int website_profile = 2131100066;
        public static final int website_custom = 2131100067;
        public static final int label_relation = 2131100068;
        public static final int relation_custom = 2131100069;
        public static final int relation_assistant = 2131100070;
        public static final int relation_brother = 2131100071;
        public static final int relation_child = 2131100072;
        public static final int relation_domestic_partner = 2131100073;
        public static final int relation_father = 2131100074;
        public static final int relation_friend = 2131100075;
        public static final int relation_manager = 2131100076;
        public static final int relation_mother = 2131100077;
        public static final int relation_parent = 2131100078;
        public static final int relation_partner = 2131100079;
        public static final int relation_referred_by = 2131100080;
        public static final int relation_relative = 2131100081;
        public static final int relation_sister = 2131100082;
        public static final int relation_spouse = 2131100083;
        public static final int fast_scroll_alphabet = 2131100084;
        public static final int menu_about = 2131100085;
        public static final int menu_merge_contact = 2131100086;
        public static final int no_contact_data = 2131100087;
        public static final int about_contact_editor = 2131100088;
        public static final int default_date_format = 2131100089;
        public static final int date_settings = 2131100090;
        public static final int date_format = 2131100091;
        public static final int preferences = 2131100092;
        public static final int dlg_alert = 2131100093;
        public static final int date_message = 2131100094;
        public static final int take_photo = 2131100095;
        public static final int pick_photo = 2131100096;
        public static final int no_photo_returned = 2131100097;
        public static final int photo_size_options_title = 2131100098;
        public static final int call_options = 2131100099;
        public static final int select_group = 2131100100;
        public static final int back_key_option_title = 2131100101;
        /** Confirm options for quitting dialog */
        public static final int back_key_option_ask = 2131100102;
        public static final int back_key_option_cancel = 2131100103;
        public static final int back_key_option_save = 2131100104;
        public static final int remember_decision = 2131100105;
        public static final int quit_dialog_title = 2131100106;
        public static final int expand_more_section_options_title = 2131100107;
        public static final int expand_more_section_option_never = 2131100108;
        public static final int expand_more_section_option_if_not_empty = 2131100109;
        public static final int expand_more_section_option_always = 2131100110;
        public static final int do_it_now = 2131100111;

        public static final int account_icon_context_menu_title = 2131100112;

        public static final int account_icon_context_menu_change_account = 2131100113;

        public static final int account_icon_context_menu_remove_account = 2131100114;

        public static final int account_icon_context_menu_copy_account = 2131100115;

        public static final int account_icon_context_menu_move_account = 2131100116;

        public static final int dialog_change_account_title = 2131100117;

        public static final int clear_default_account = 2131100118;

        public static final int clear_default_account_summary = 2131100119;

        public static final int label_custom = 2131100120;

        public static final int multi_photo = 2131100121;

        public static final int ghostData_department = 2131100122;

        public static final int ghostData_role = 2131100123;

        public static final int dateSliderTitle = 2131100124;

        public static final int set = 2131100125;

        public static final int use_alternative_date_picker = 2131100126;

        public static final int use_alternative_date_picker_summary = 2131100127;

        public static final int unsaved_session_found = 2131100128;

        public static final int unsaved_session_discard = 2131100129;

        public static final int unsaved_session_save = 2131100130;

        public static final int unsaved_session_return = 2131100131;

        public static final int new_group = 2131100132;

        public static final int group_name = 2131100133;

        public static final int hint_group_name = 2131100134;

        public static final int group_exists = 2131100135;

        public static final int group_name_empty = 2131100136;

        public static final int disable_phone_number_auto_format = 2131100137;

        public static final int disable_phone_number_auto_format_summary = 2131100138;

        public static final int trial_period = 2131100139;

        public static final int trial_period_expired = 2131100140;
    }
    
    public static final class style {
        public static final int DialtactsTheme = 2131623936;
        public static final int MinusButton = 2131623937;
        public static final int PlusButton = 2131623938;
        public static final int SearchButton = 2131623939;
        public static final int MoreButton = 2131623940;
        public static final int ExpandButton = 2131623941;
        public static final int TallTitleBarTheme = 2131623942;
        public static final int BackgroundOnly = 2131623943;
        public static final int FullyTranslucent = 2131623944;
        public static final int FullyTranslucent_QuickContact = 2131623945;
        public static final int QuickContact = 2131623946;
        public static final int QuickContactAboveAnimation = 2131623947;
        public static final int QuickContactBelowAnimation = 2131623948;
        /** No animation for dummy activity */
        public static final int DummyAnimation = 2131623949;
        public static final int Scroller = 2131623950;
    }
    
    public static final class styleable {
        public static final int[] EdgeTriggerView = {
            0x7f010005, 0x7f010006
        };
        public static final int EdgeTriggerView_edgeWidth = 0;
        public static final int EdgeTriggerView_listenEdges = 1;
        public static final int[] Mapping = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int Mapping_detailColumn = 4;
        public static final int Mapping_mimeType = 0;
        public static final int Mapping_icon = 2;
        public static final int Mapping_remoteViews = 1;
        public static final int Mapping_summaryColumn = 3;
        public static final int[] ScrollLayout = {
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a
        };
        public static final int ScrollLayout_labelerClass = 0;
        public static final int ScrollLayout_labelerFormat = 1;
        public static final int ScrollLayout_childWidth = 2;
        public static final int ScrollLayout_childHeight = 3;
    }
    
    public static final class xml {
        public static final int preferences = 2131034112;
    }
    
}
