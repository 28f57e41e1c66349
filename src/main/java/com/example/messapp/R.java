package com.example.messapp;

public final class R {
    private R() {}

    public static final class attr {
        public static int editTextBackgroundColor = 0x7f03019d;
        public static int editTextBorderColor = 0x7f03019e;
        public static int editTextFocusColor = 0x7f0301a0;

        private attr() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int blue = 0x7f050022;
        public static int bubble_in = 0x7f050029;
        public static int bubble_out = 0x7f05002a;
        public static int icon_on_primary = 0x7f05006e;
        public static int message_text = 0x7f0502c6;
        public static int time_on_in = 0x7f050314;
        public static int time_on_out = 0x7f050315;
        public static int white = 0x7f050318;

        private color() {}
    }

    public static final class dimen {
        public static int button_corner_radius = 0x7f060052;
        public static int button_height = 0x7f060053;
        public static int button_text_size = 0x7f060054;
        public static int input_corner_radius = 0x7f06009d;
        public static int input_horizontal_padding = 0x7f06009e;
        public static int input_text_size = 0x7f06009f;
        public static int input_vertical_padding = 0x7f0600a0;
        public static int item_avatar_size = 0x7f0600a1;
        public static int item_avatar_small = 0x7f0600a2;
        public static int item_horizontal_padding = 0x7f0600a3;
        public static int item_vertical_padding = 0x7f0600a7;
        public static int message_bubble_corner_radius = 0x7f060251;
        public static int message_bubble_horizontal_padding = 0x7f060252;
        public static int message_bubble_max_width = 0x7f060253;
        public static int message_bubble_vertical_padding = 0x7f060254;
        public static int message_horizontal_padding = 0x7f060255;
        public static int message_vertical_padding = 0x7f060256;
        public static int screen_horizontal_margin = 0x7f06032c;
        public static int screen_vertical_margin = 0x7f06032d;
        public static int spacing_large = 0x7f06032e;
        public static int spacing_medium = 0x7f06032f;
        public static int spacing_small = 0x7f060330;
        public static int spacing_tiny = 0x7f060331;
        public static int spacing_xlarge = 0x7f060332;
        public static int text_body = 0x7f060333;
        public static int text_hint = 0x7f060334;
        public static int text_small = 0x7f060335;
        public static int text_subtitle = 0x7f060336;
        public static int text_title = 0x7f060337;
        public static int top_bar_height = 0x7f060340;
        public static int top_bar_horizontal_padding = 0x7f060341;
        public static int top_bar_icon_size = 0x7f060342;
        public static int top_bar_title_size = 0x7f060343;

        private dimen() {}
    }

    public static final class drawable {
        public static int badge_background = 0x7f07007a;
        public static int chip_background = 0x7f070083;
        public static int circle_color_background = 0x7f070084;
        public static int circle_selected_border = 0x7f070085;
        public static int date_chip_background = 0x7f070099;
        public static int edit_text_border = 0x7f07009f;
        public static int group_6 = 0x7f0700a2;
        public static int ic_badge_tester = 0x7f0700a4;
        public static int ic_badge_verified = 0x7f0700a5;
        public static int ic_bolt = 0x7f0700a6;
        public static int ic_chevron_right = 0x7f0700ad;
        public static int ic_edit = 0x7f0700b0;
        public static int ic_emoji = 0x7f0700b1;
        public static int ic_info_outline = 0x7f0700b2;
        public static int ic_launcher_background = 0x7f0700b4;
        public static int ic_launcher_foreground = 0x7f0700b5;
        public static int ic_logout = 0x7f0700b6;
        public static int ic_more_vert = 0x7f0700ba;
        public static int ic_person_add = 0x7f0700bf;
        public static int ic_search = 0x7f0700c0;
        public static int ic_search_gray = 0x7f0700c2;
        public static int ic_star_plus = 0x7f0700c3;
        public static int ic_theme_dark = 0x7f0700c4;
        public static int ic_theme_light = 0x7f0700c5;
        public static int message_avatar_background = 0x7f0700dc;
        public static int message_background = 0x7f0700dd;
        public static int message_bubble_in = 0x7f0700de;
        public static int message_bubble_out = 0x7f0700df;
        public static int profile_color_preview_bg = 0x7f070113;
        public static int search_background = 0x7f070114;

        private drawable() {}
    }

    public static final class id {
        public static int appBar = 0x7f080053;
        public static int appTitle = 0x7f080054;
        public static int badgeContainer = 0x7f08005d;
        public static int buttonAddContact = 0x7f08006a;
        public static int buttonAddMember = 0x7f08006b;
        public static int buttonAttach = 0x7f08006c;
        public static int buttonBack = 0x7f08006d;
        public static int buttonChipRemove = 0x7f08006e;
        public static int buttonClose = 0x7f08006f;
        public static int buttonCreate = 0x7f080070;
        public static int buttonCreateChannel = 0x7f080071;
        public static int buttonCreateGroup = 0x7f080072;
        public static int buttonEmoji = 0x7f080073;
        public static int buttonLeave = 0x7f080074;
        public static int buttonLogin = 0x7f080075;
        public static int buttonMenu = 0x7f080076;
        public static int buttonMessage = 0x7f080077;
        public static int buttonPickPhoto = 0x7f080079;
        public static int buttonRegister = 0x7f08007a;
        public static int buttonRemove = 0x7f08007b;
        public static int buttonReplyCancel = 0x7f08007c;
        public static int buttonSave = 0x7f08007d;
        public static int buttonSearch = 0x7f08007e;
        public static int buttonSend = 0x7f08007f;
        public static int buttonSubmit = 0x7f080080;
        public static int cardBolts = 0x7f080084;
        public static int cardMore = 0x7f080085;
        public static int cardPremium = 0x7f080086;
        public static int checkBox = 0x7f080090;
        public static int colorCircle = 0x7f08009c;
        public static int colorGrid = 0x7f08009d;
        public static int colorHeader = 0x7f08009e;
        public static int colorSelectedBorder = 0x7f08009f;
        public static int displayNameRow = 0x7f0800c5;
        public static int editTextBio = 0x7f0800d4;
        public static int editTextDisplayName = 0x7f0800d5;
        public static int editTextEmail = 0x7f0800d6;
        public static int editTextGroupName = 0x7f0800d7;
        public static int editTextMessage = 0x7f0800d8;
        public static int editTextPassword = 0x7f0800d9;
        public static int editTextPasswordConfirm = 0x7f0800da;
        public static int editTextSearch = 0x7f0800db;
        public static int editTextSearchUsers = 0x7f0800dc;
        public static int editTextUsername = 0x7f0800dd;
        public static int fabNewChat = 0x7f0800ea;
        public static int imageAvatar = 0x7f080113;
        public static int imageFullscreen = 0x7f080114;
        public static int imageMessage = 0x7f080115;
        public static int imageView = 0x7f080116;
        public static int inputLayout = 0x7f08011b;
        public static int ivAvatar = 0x7f080121;
        public static int ivTheme = 0x7f080122;
        public static int labelBio = 0x7f080125;
        public static int labelDisplayName = 0x7f080126;
        public static int labelProfileColor = 0x7f080127;
        public static int labelRegisteredAt = 0x7f080128;
        public static int labelUsername = 0x7f080129;
        public static int logo = 0x7f080135;
        public static int main = 0x7f080137;
        public static int messageColumn = 0x7f080152;
        public static int messageContainer = 0x7f080153;
        public static int messageRow = 0x7f080154;
        public static int messageRowWrapper = 0x7f080155;
        public static int nameRow = 0x7f080177;
        public static int profileCard = 0x7f0801ae;
        public static int recyclerViewContacts = 0x7f0801b4;
        public static int recyclerViewDialogs = 0x7f0801b5;
        public static int recyclerViewEmoji = 0x7f0801b6;
        public static int recyclerViewMembers = 0x7f0801b7;
        public static int recyclerViewMessages = 0x7f0801b8;
        public static int recyclerViewResults = 0x7f0801b9;
        public static int recyclerViewUsers = 0x7f0801ba;
        public static int replyContainer = 0x7f0801bb;
        public static int replyName = 0x7f0801bc;
        public static int replyPreviewLayout = 0x7f0801bd;
        public static int replyPreviewName = 0x7f0801be;
        public static int replyPreviewText = 0x7f0801bf;
        public static int replyText = 0x7f0801c0;
        public static int rootFullscreen = 0x7f0801c7;
        public static int rootLayout = 0x7f0801c8;
        public static int rowAbout = 0x7f0801ca;
        public static int rowBuyBolts = 0x7f0801cb;
        public static int rowLogout = 0x7f0801cc;
        public static int rowPlus = 0x7f0801cd;
        public static int rowTheme = 0x7f0801ce;
        public static int selectedContainer = 0x7f0801e6;
        public static int selectedScroll = 0x7f0801e7;
        public static int subtitleText = 0x7f08020e;
        public static int swTheme = 0x7f080210;
        public static int swipeRefresh = 0x7f080211;
        public static int textBio = 0x7f080222;
        public static int textChipLabel = 0x7f080223;
        public static int textDate = 0x7f080224;
        public static int textDisplayName = 0x7f080225;
        public static int textEmoji = 0x7f080226;
        public static int textEmpty = 0x7f080227;
        public static int textGoToLogin = 0x7f080229;
        public static int textGoToRegister = 0x7f08022a;
        public static int textGroupName = 0x7f08022b;
        public static int textHint = 0x7f08022c;
        public static int textLastMessage = 0x7f08022d;
        public static int textMembersCount = 0x7f08022e;
        public static int textMessage = 0x7f08022f;
        public static int textRegisteredAt = 0x7f080230;
        public static int textSenderName = 0x7f080231;
        public static int textTime = 0x7f080235;
        public static int textUsername = 0x7f080237;
        public static int textUsernameLabel = 0x7f080238;
        public static int textView = 0x7f080239;
        public static int textView3 = 0x7f08023a;
        public static int titleText = 0x7f080247;
        public static int topBar = 0x7f08024b;
        public static int tvThemeLabel = 0x7f080259;
        public static int tvUserName = 0x7f08025a;
        public static int tvUserRegisteredAt = 0x7f08025b;
        public static int tvUserUsername = 0x7f08025c;
        public static int usernameRow = 0x7f080262;

        private id() {}
    }

    public static final class layout {
        public static int activity_add_group_member = 0x7f0b001c;
        public static int activity_chat = 0x7f0b001d;
        public static int activity_chat_list = 0x7f0b001e;
        public static int activity_create_group = 0x7f0b001f;
        public static int activity_fullscreen_image = 0x7f0b0020;
        public static int activity_group_profile = 0x7f0b0021;
        public static int activity_introductory_window = 0x7f0b0022;
        public static int activity_login = 0x7f0b0023;
        public static int activity_main = 0x7f0b0024;
        public static int activity_messapp_plus = 0x7f0b0025;
        public static int activity_new_chat = 0x7f0b0026;
        public static int activity_profile = 0x7f0b0027;
        public static int activity_registration = 0x7f0b0028;
        public static int activity_search = 0x7f0b0029;
        public static int activity_settings = 0x7f0b002a;
        public static int activity_user_profile = 0x7f0b002b;
        public static int item_date_separator = 0x7f0b003e;
        public static int item_dialog = 0x7f0b003f;
        public static int item_emoji = 0x7f0b0040;
        public static int item_group_member = 0x7f0b0041;
        public static int item_message = 0x7f0b0042;
        public static int item_profile_color = 0x7f0b0043;
        public static int item_selectable_user = 0x7f0b0044;
        public static int item_selected_chip = 0x7f0b0045;
        public static int item_user = 0x7f0b0046;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_app_id = 0x7f100049;
        public static int google_crash_reporting_api_key = 0x7f10004a;
        public static int google_storage_bucket = 0x7f10004b;
        public static int project_id = 0x7f1000b8;

        private string() {}
    }

    public static final class style {
        public static int AppBody = 0x7f11000b;
        public static int AppButton = 0x7f11000c;
        public static int AppButtonOutlined = 0x7f11000d;
        public static int AppEditText = 0x7f11000e;
        public static int AppSubtitle = 0x7f11000f;
        public static int AppTitle = 0x7f110010;
        public static int AppTopBar = 0x7f110011;
        public static int Base_Theme_MessApp = 0x7f11007f;
        public static int CircleImageView = 0x7f11012a;
        public static int RoundedImageView = 0x7f11014d;
        public static int SettingsRow = 0x7f11015f;
        public static int SettingsSectionHeader = 0x7f110160;
        public static int Theme_MessApp = 0x7f110280;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;

        private xml() {}
    }
}
