package com.ixnovik.Ixnovik;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int page_loading_textview_textsize=0x7f050000;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int dialog_full_holo_light=0x7f020001;
        public static final int progressbar_middle=0x7f020002;
        public static final int tw_widget_progressbar_effect_holo_light=0x7f020003;
        public static final int tw_widget_progressbar_holo_light=0x7f020004;
    }
    public static final class id {
        public static final int body=0x7f080001;
        public static final int message=0x7f080002;
        public static final int share_app_icon=0x7f080004;
        public static final int share_app_label=0x7f080005;
        public static final int share_list=0x7f080003;
        public static final int video_surface=0x7f080000;
        public static final int web_view=0x7f080006;
    }
    public static final class layout {
        public static final int full_screen_video=0x7f030000;
        public static final int progress_dialog=0x7f030001;
        public static final int share_dialog=0x7f030002;
        public static final int share_dialog_item=0x7f030003;
        public static final int static_content_activity=0x7f030004;
    }
    public static final class raw {
        public static final int anno=0x7f040000;
        public static final int hiq40_20_38generic=0x7f040001;
        public static final int tutorial=0x7f040002;
    }
    public static final class string {
        public static final int IDS_SAPPS_BODY_WAITING_ING=0x7f06000a;
        public static final int IDS_SAPPS_HEADER_ITEM_PURCHASED=0x7f06000f;
        public static final int IDS_SAPPS_POP_ALREADY_PURCHASED=0x7f06000c;
        public static final int IDS_SAPPS_POP_AN_ERROR_OCCURRED_WHILE_RESETTING_SAMSUNG_IN_APP_PURCHASE=0x7f060001;
        public static final int IDS_SAPPS_POP_AN_INVALID_VALUE_HAS_BEEN_PROVIDED_FOR_SAMSUNG_IN_APP_PURCHASE=0x7f060002;
        public static final int IDS_SAPPS_POP_AN_UNEXPECTED_ERROR_HAS_OCCURRED_SAMSUNG_ACCOUNT_AUTHENTICATION_HAS_BEEN_CANCELLED=0x7f060003;
        public static final int IDS_SAPPS_POP_A_NEW_VERSION_OF_SAMSUNG_IN_APP_PURCHASE_IS_AVAILABLE_UPDATE_Q=0x7f060009;
        public static final int IDS_SAPPS_POP_NETWORK_UNAVAILABLE=0x7f06000e;
        public static final int IDS_SAPPS_POP_PAYMENT_CANCELLED=0x7f06000d;
        public static final int IDS_SAPPS_POP_PRODUCT_DOES_NOT_EXIST_IN_THIS_STORE=0x7f06000b;
        public static final int IDS_SAPPS_POP_SAMSUNG_IN_APP_PURCHASE=0x7f060006;
        public static final int IDS_SAPPS_POP_SAMSUNG_IN_APP_PURCHASE_NEEDS_TO_BE_UPDATED=0x7f060007;
        public static final int IDS_SAPPS_POP_TO_PURCHASE_ITEMS_YOU_NEED_TO_INSTALL_SAMSUNG_IN_APP_PURCHASE_INSTALL_Q=0x7f060008;
        public static final int IDS_SAPPS_POP_UNKNOWN_ERROR_OCCURRED=0x7f060005;
        public static final int IDS_SAPPS_POP_YOUR_PURCHASE_VIA_SAMSUNG_IN_APP_PURCHASE_IS_INVALID_A_FAKE_APPLICATION_HAS_BEEN_DETECTED_CHECK_THE_APP_MSG=0x7f060004;
        public static final int already_purchased_message=0x7f06001e;
        public static final int app_name=0x7f060011;
        public static final int apprater_decline=0x7f060031;
        public static final int apprater_prompt_end=0x7f06002f;
        public static final int apprater_prompt_start=0x7f06002e;
        public static final int apprater_rate_title=0x7f06002d;
        public static final int apprater_remind=0x7f060030;
        public static final int cancel_label=0x7f060020;
        public static final int com_crashlytics_android_build_id=0x7f060010;
        public static final int default_share_item_desc=0x7f06001d;
        public static final int default_share_item_text=0x7f06001c;
        public static final int dlg_msg_payment_success=0x7f060000;
        public static final int locked_item_dialog_title=0x7f060021;
        public static final int no=0x7f060013;
        public static final int no_amazon_apps=0x7f060034;
        public static final int no_custom_image_activity=0x7f060033;
        public static final int no_delegate=0x7f060029;
        public static final int no_google_play_account=0x7f060024;
        public static final int no_product_info=0x7f060025;
        public static final int no_samsung_apps=0x7f060026;
        public static final int no_tts_result=0x7f06002b;
        public static final int no_visemes=0x7f060027;
        public static final int ok=0x7f060016;
        public static final int out_of_memory=0x7f060035;
        public static final int product_info_error=0x7f060028;
        public static final int purchase_label=0x7f06001f;
        public static final int purchase_prompt_contains=0x7f060023;
        public static final int purchase_prompt_for=0x7f06002c;
        public static final int purchase_prompt_start=0x7f060022;
        public static final int query_inventory_error=0x7f06002a;
        public static final int reset=0x7f060014;
        public static final int reset_message=0x7f060015;
        public static final int share_complete=0x7f060018;
        public static final int share_dialog_title=0x7f06001a;
        public static final int share_email_body=0x7f06001b;
        public static final int share_subject=0x7f060019;
        public static final int video_encoding_error=0x7f060017;
        public static final int video_player_error=0x7f060032;
        public static final int yes=0x7f060012;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int IapProgressBar=0x7f070002;
        public static final int Theme_Empty=0x7f070003;
    }
}
