package com.artifex.mupdfdemo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class animator {
        public static final int info = 0x7f060000;
    }
    public static final class attr {
        public static final int max = 0x7f010053;
        public static final int roundColor = 0x7f01004e;
        public static final int roundProgressColor = 0x7f01004f;
        public static final int roundWidth = 0x7f010050;
        public static final int style = 0x7f010055;
        public static final int textColor = 0x7f010051;
        public static final int textIsDisplayable = 0x7f010054;
        public static final int textSize = 0x7f010052;
    }
    public static final class color {
        public static final int busy_indicator = 0x7f0e0016;
        public static final int button_normal = 0x7f0e0019;
        public static final int button_pressed = 0x7f0e001a;
        public static final int canvas = 0x7f0e001b;
        public static final int page_indicator = 0x7f0e0045;
        public static final int seek_progress = 0x7f0e0056;
        public static final int seek_thumb = 0x7f0e0057;
        public static final int text_border_focused = 0x7f0e005c;
        public static final int text_border_normal = 0x7f0e005d;
        public static final int text_border_pressed = 0x7f0e005e;
        public static final int text_normal = 0x7f0e005f;
        public static final int text_pressed = 0x7f0e0060;
        public static final int toolbar = 0x7f0e0061;
    }
    public static final class drawable {
        public static final int busy = 0x7f020052;
        public static final int button = 0x7f020053;
        public static final int ic_annot = 0x7f020072;
        public static final int ic_annotation = 0x7f020073;
        public static final int ic_arrow_left = 0x7f020074;
        public static final int ic_arrow_right_mupdf = 0x7f020075;
        public static final int ic_arrow_up = 0x7f020076;
        public static final int ic_cancel = 0x7f02007d;
        public static final int ic_check = 0x7f02007e;
        public static final int ic_clipboard = 0x7f020080;
        public static final int ic_dir = 0x7f020084;
        public static final int ic_doc = 0x7f020085;
        public static final int ic_highlight = 0x7f02008f;
        public static final int ic_launcher = 0x7f020095;
        public static final int ic_link = 0x7f020096;
        public static final int ic_list = 0x7f020097;
        public static final int ic_magnifying_glass = 0x7f02009a;
        public static final int ic_more = 0x7f02009b;
        public static final int ic_pen = 0x7f0200a0;
        public static final int ic_print = 0x7f0200a3;
        public static final int ic_reflow = 0x7f0200a6;
        public static final int ic_select = 0x7f0200ae;
        public static final int ic_strike = 0x7f0200af;
        public static final int ic_trash = 0x7f0200b3;
        public static final int ic_underline = 0x7f0200b4;
        public static final int icon = 0x7f0200cb;
        public static final int page_num = 0x7f0200e6;
        public static final int search = 0x7f0200ec;
        public static final int seek_progress = 0x7f0200ed;
        public static final int seek_thumb = 0x7f0200ee;
    }
    public static final class id {
        public static final int FILL = 0x7f0f002c;
        public static final int STROKE = 0x7f0f002d;
        public static final int acceptButton = 0x7f0f019a;
        public static final int annotType = 0x7f0f0199;
        public static final int cancelAcceptButton = 0x7f0f0198;
        public static final int cancelAnnotButton = 0x7f0f0189;
        public static final int cancelDeleteButton = 0x7f0f018f;
        public static final int cancelMoreButton = 0x7f0f0193;
        public static final int cancelSearch = 0x7f0f0184;
        public static final int copyTextButton = 0x7f0f0195;
        public static final int deleteButton = 0x7f0f0191;
        public static final int deleteLabel = 0x7f0f0190;
        public static final int docNameText = 0x7f0f017d;
        public static final int editAnnotButton = 0x7f0f0196;
        public static final int highlightButton = 0x7f0f018a;
        public static final int info = 0x7f0f0173;
        public static final int inkButton = 0x7f0f018d;
        public static final int layout = 0x7f0f0071;
        public static final int linkButton = 0x7f0f017e;
        public static final int lowerButtons = 0x7f0f019b;
        public static final int moreButton = 0x7f0f0182;
        public static final int outlineButton = 0x7f0f0180;
        public static final int page = 0x7f0f0175;
        public static final int pageNumber = 0x7f0f019d;
        public static final int pageSlider = 0x7f0f019c;
        public static final int printButton = 0x7f0f0194;
        public static final int progress = 0x7f0f0091;
        public static final int reflowButton = 0x7f0f017f;
        public static final int searchBack = 0x7f0f0186;
        public static final int searchButton = 0x7f0f0181;
        public static final int searchForward = 0x7f0f0187;
        public static final int searchText = 0x7f0f0185;
        public static final int strikeOutButton = 0x7f0f018c;
        public static final int switcher = 0x7f0f017b;
        public static final int title = 0x7f0f0043;
        public static final int topBar0Main = 0x7f0f017c;
        public static final int topBar1Search = 0x7f0f0183;
        public static final int topBar2Annot = 0x7f0f0188;
        public static final int topBar3Delete = 0x7f0f018e;
        public static final int topBar4More = 0x7f0f0192;
        public static final int topBar5Accept = 0x7f0f0197;
        public static final int underlineButton = 0x7f0f018b;
        public static final int webview = 0x7f0f0177;
    }
    public static final class layout {
        public static final int activity_report_main = 0x7f04001f;
        public static final int outline_entry = 0x7f040065;
        public static final int print_dialog = 0x7f040067;
        public static final int reporturl_buttons = 0x7f04006a;
        public static final int textentry = 0x7f040070;
    }
    public static final class string {
        public static final int accept=0x7f0800cf;
        public static final int app_name = 0x7f08001f;
        public static final int cancel = 0x7f080026;
        public static final int cannot_open_buffer = 0x7f0800d0;
        public static final int cannot_open_document = 0x7f0800d1;
        public static final int cannot_open_document_Reason = 0x7f0800d2;
        public static final int cannot_open_file_Path = 0x7f0800d3;
        public static final int choose_value = 0x7f0800d4;
        public static final int copied_to_clipboard = 0x7f0800d5;
        public static final int copy_text = 0x7f0800d6;
        public static final int copy_text_to_the_clipboard = 0x7f0800d7;
        public static final int delete=0x7f0800d8;
        public static final int dismiss = 0x7f0800d9;
        public static final int document_has_changes_save_them_ = 0x7f0800da;
        public static final int draw_annotation = 0x7f0800db;
        public static final int edit_annotations=0x7f0800dc;
        public static final int enter_password = 0x7f0800dd;
        public static final int entering_reflow_mode = 0x7f0800de;
        public static final int fill_out_text_field=0x7f0800df;
        public static final int format_currently_not_supported = 0x7f0800e0;
        public static final int highlight=0x7f0800e1;
        public static final int ink = 0x7f0800e2;
        public static final int leaving_reflow_mode = 0x7f0800e3;
        public static final int more = 0x7f0800e4;
        public static final int no = 0x7f0800e5;
        public static final int no_further_occurrences_found = 0x7f0800e6;
        public static final int no_text_selected = 0x7f0800e7;
        public static final int not_supported = 0x7f0800e8;
        public static final int nothing_to_save = 0x7f0800e9;
        public static final int okay = 0x7f0800ea;
        public static final int outline_title = 0x7f0800eb;
        public static final int print = 0x7f0800ed;
        public static final int print_failed = 0x7f0800ee;
        public static final int register_complete_tiplabel=0x7f0800ef;
        public static final int search = 0x7f0800f0;
        public static final int search_backwards = 0x7f0800f1;
        public static final int search_document = 0x7f0800f2;
        public static final int search_forwards = 0x7f0800f3;
        public static final int searching_ = 0x7f0800f4;
        public static final int select_text=0x7f0800f5;
        public static final int strike_out=0x7f0800f7;
        public static final int text_not_found = 0x7f0800f8;
        public static final int toggle_links = 0x7f0800f9;
        public static final int toggle_reflow_mode = 0x7f0800fa;
        public static final int underline=0x7f0800fb;
        public static final int yes = 0x7f0800fc;
    }
    public static final class styleable {
        public static final int[] RoundProgressBar = { 0x7f01004e, 0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055 };
        public static final int RoundProgressBar_max = 5;
        public static final int RoundProgressBar_roundColor = 0;
        public static final int RoundProgressBar_roundProgressColor = 1;
        public static final int RoundProgressBar_roundWidth = 2;
        public static final int RoundProgressBar_style = 7;
        public static final int RoundProgressBar_textColor = 3;
        public static final int RoundProgressBar_textIsDisplayable = 6;
        public static final int RoundProgressBar_textSize = 4;
    }
}
