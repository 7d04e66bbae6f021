package com.telravan.ainote;

/**
 * AI Note application resources
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f060064;
        public static int white = 0x7f06030f;
        public static int black = 0x7f060023;
        public static int gray = 0x7f060060;
        public static int gray_light = 0x7f060061;
        public static int accent = 0x7f060019;
        public static int primary = 0x7f0602f5;
        public static int primary_dark = 0x7f0602f6;
        public static int text_primary = 0x7f06030b;
        public static int text_secondary = 0x7f06030c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f080095;
        public static int bg_chat_input = 0x7f080079;
        public static int bg_send_btn = 0x7f08007b;
        public static int bg_selected_day = 0x7f08007a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c0020;
        public static int activity_main_test = 0x7f0c0021;
        public static int activity_note_editor = 0x7f0c0022;
        public static int activity_note_viewer = 0x7f0c0023;
        public static int item_note = 0x7f0c003b;
        public static int activity_kanban = 0x7f0c001e;
        public static int activity_reminder_list = 0x7f0c0024;
        public static int dialog_edit = 0x7f0c0035;
        public static int dialog_reminder = 0x7f0c0036;
        public static int activity_drawing = 0x7f0c001d;
        public static int activity_calendar = 0x7f0c001c;
        public static int item_calendar_day = 0x7f0c003a;
        public static int activity_login = 0x7f0c001f;
        public static int note_widget = 0x7f0c006f;
    }

    public static final class menu {
        private menu() {}

        public static int menu_note = 0x7f0e0002;
        public static int menu_editor = 0x7f0e0000;
        public static int menu_viewer = 0x7f0e0003;
        public static int menu_multi_select = 0x7f0e0001;
    }

    public static final class id {
        private id() {}

        public static int toolbar = 0x7f09025a;
        public static int tabLayout = 0x7f090235;
        public static int recyclerNotes = 0x7f0901e9;
        public static int searchView = 0x7f0901ff;
        public static int swipeRefresh = 0x7f090234;
        public static int fabNewNote = 0x7f090126;
        public static int tvNoNotes = 0x7f090279;
        public static int appBarLayout = 0x7f090069;
        public static int recentNotesRecycler = 0x7f0901e3;
        public static int recyclerTodo = 0x7f0901ec;
        public static int recyclerDone = 0x7f0901e8;
        public static int recyclerProgress = 0x7f0901ea;
        public static int recyclerReminders = 0x7f0901eb;
        public static int toolbarReminderList = 0x7f09025d;
        public static int btnPrevMonth = 0x7f090099;
        public static int tvMonthYear = 0x7f090278;
        public static int btnNextMonth = 0x7f090095;
        public static int tvSelectedDate = 0x7f09027a;
        public static int recyclerDayNotes = 0x7f0901e7;
        public static int gridCalendar = 0x7f090142;
        public static int cat_inbox = 0x7f0900b3;
        public static int cat_ideas = 0x7f0900b2;
        public static int cat_daily = 0x7f0900b1;
        public static int cat_todo = 0x7f0900b6;
        public static int cat_projects = 0x7f0900b4;
        public static int cat_watch = 0x7f0900b7;
        public static int cat_tech = 0x7f0900b5;
        public static int etReminderContent = 0x7f090120;
        public static int dpReminderDate = 0x7f0900fe;
        public static int tpReminderTime = 0x7f090262;
        public static int colorPalette = 0x7f0900d2;
        public static int color_none = 0x7f0900d5;
        public static int color_red = 0x7f0900d7;
        public static int color_orange = 0x7f0900d6;
        public static int color_yellow = 0x7f0900d8;
        public static int color_green = 0x7f0900d4;
        public static int color_blue = 0x7f0900d3;
        public static int spRepeatMode = 0x7f09021c;
        public static int etUsername = 0x7f090121;
        public static int etPassword = 0x7f09011f;
        public static int etEmail = 0x7f09011d;
        public static int btnAuth = 0x7f090082;
        public static int cbRememberPassword = 0x7f0900b8;
        public static int cardAiPanel = 0x7f0900ae;
        public static int aiPanelHeader = 0x7f09005f;
        public static int btnHideAi = 0x7f090090;
        public static int aiPanelContent = 0x7f09005e;
        public static int tvAiReply = 0x7f09026e;
        public static int etInput = 0x7f09011e;
        public static int btnSend = 0x7f0900a0;
        public static int btnMinimizeAi = 0x7f090094;
        public static int btnClear = 0x7f090087;
        public static int btnSort = 0x7f0900a5;
        public static int btnSettings = 0x7f0900a1;
        public static int btnDarkMode = 0x7f090089;
        public static int colorBar = 0x7f0900d1;
        public static int btnBold = 0x7f090083;
        public static int btnItalic = 0x7f090092;
        public static int btnStrikethrough = 0x7f0900a7;
        public static int btnHeading = 0x7f09008f;
        public static int btnQuote = 0x7f09009b;
        public static int btnBullet = 0x7f090084;
        public static int btnNumber = 0x7f090096;
        public static int btnCheckbox = 0x7f090086;
        public static int btnLink = 0x7f090093;
        public static int btnImage = 0x7f090091;
        public static int btnCode = 0x7f090088;
        public static int btnDivider = 0x7f09008b;
        public static int checkMultiSelect = 0x7f0900c1;
        public static int toolbarEditor = 0x7f09025c;
        public static int btnRecordAudio = 0x7f09009d;
        public static int recordingIndicator = 0x7f0901e5;
        public static int chronometerRecording = 0x7f0900c8;
        public static int attachmentScroll = 0x7f09006f;
        public static int attachmentContainer = 0x7f09006d;
        public static int formatBar = 0x7f090139;
        public static int tvCategory = 0x7f090273;
        public static int tvWordCount = 0x7f090282;
        public static int tvTitle = 0x7f09027d;
        public static int tvContent = 0x7f090274;
        public static int etEditTitle = 0x7f090119;
        public static int etEditContent = 0x7f090117;
        public static int etEditTags = 0x7f090118;
        public static int etEditorTitle = 0x7f09011c;
        public static int drawingView = 0x7f090107;
        public static int btnPen = 0x7f090097;
        public static int btnEraser = 0x7f09008d;
        public static int btnUndo = 0x7f0900a8;
        public static int btnRedo = 0x7f09009e;
        public static int btnSave = 0x7f09009f;
        public static int toolbarDrawing = 0x7f09025b;
        public static int tvApiStatus = 0x7f09026f;
        public static int tvAudioStatus = 0x7f090270;
        public static int btnVoice = 0x7f0900a9;
        public static int fabAi = 0x7f090125;
        public static int btnCamera = 0x7f090085;
        public static int btnAddAttachment = 0x7f090081;
        public static int btnDelete = 0x7f09008a;
        public static int btnStats = 0x7f0900a6;
        public static int btnQuick = 0x7f09009a;
        public static int btnExport = 0x7f09008e;
        public static int btnDrawing = 0x7f09008c;
        public static int tilEmail = 0x7f090254;
        public static int tvToggleAuth = 0x7f09027e;
        public static int tvBacklinksTitle = 0x7f090272;
        public static int backlinksList = 0x7f090074;
        public static int btnPlayAudio = 0x7f090098;
        public static int btnRecord = 0x7f09009c;
        public static int backlinksSection = 0x7f090075;
        public static int chipGroupEditorTags = 0x7f0900c4;
        public static int etEditorTags = 0x7f09011b;
        public static int etEditorContent = 0x7f09011a;
        public static int dotIndicator = 0x7f0900fd;
        public static int tvEmpty = 0x7f090276;
        public static int chipGroupTags = 0x7f0900c5;
        public static int chipViewerTags = 0x7f0900c6;
        public static int tvViewerTitle = 0x7f090281;
        public static int tvViewerContent = 0x7f09027f;
        public static int tvViewerMeta = 0x7f090280;
        public static int tvTime = 0x7f09027c;
        public static int tvEmptyReminders = 0x7f090277;
        public static int tvSkipLogin = 0x7f09027b;
        public static int widgetContainer = 0x7f090292;
        public static int widgetTitle = 0x7f090295;
        public static int widgetNotes = 0x7f090294;
        public static int widgetEmpty = 0x7f090293;
        public static int attachmentList = 0x7f09006e;
        public static int ivEditAttachment = 0x7f09015d;
        public static int ivAttachment = 0x7f09015c;
        public static int ivPinned = 0x7f09015e;
        public static int cardNote = 0x7f0900af;
        public static int recordingDot = 0x7f0901e4;
        public static int tvAuthTitle = 0x7f090271;
        public static int tvDay = 0x7f090275;
        public static int btnSizeLarge = 0x7f0900a2;
        public static int btnSizeMedium = 0x7f0900a3;
        public static int btnSizeSmall = 0x7f0900a4;
        public static int action_add_attachment = 0x7f090033;
        public static int action_ai_summary = 0x7f090034;
        public static int action_archive = 0x7f090035;
        public static int action_batch_category = 0x7f09003d;
        public static int action_batch_delete = 0x7f09003e;
        public static int action_batch_done = 0x7f09003f;
        public static int action_batch_undo = 0x7f090040;
        public static int action_category = 0x7f090041;
        public static int action_color = 0x7f090042;
        public static int action_copy = 0x7f090045;
        public static int action_decrypt = 0x7f090046;
        public static int action_delete = 0x7f090047;
        public static int action_done = 0x7f090049;
        public static int action_edit = 0x7f09004a;
        public static int action_encrypt = 0x7f09004b;
        public static int action_export_pdf = 0x7f09004c;
        public static int action_history = 0x7f09004d;
        public static int action_pin = 0x7f090054;
        public static int action_save = 0x7f090055;
        public static int action_select_all = 0x7f090056;
        public static int action_share = 0x7f090057;
        public static int action_share_image = 0x7f090058;
        public static int action_toggle_done = 0x7f09005a;
    }

    public static final class array {
        private array() {}

        public static int repeat_modes = 0x7f030005;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001d;
        public static int tab_all = 0x7f1100b7;
        public static int tab_diary = 0x7f1100b8;
        public static int tab_todo = 0x7f1100bb;
        public static int tab_ideas = 0x7f1100b9;
        public static int tab_inbox = 0x7f1100ba;
        public static int hint_input = 0x7f110044;
        public static int btn_send = 0x7f110025;
        public static int empty_notes = 0x7f110033;
        public static int api_key_hint = 0x7f11001c;
        public static int widget_description = 0x7f1100bc;
    }

    public static final class style {
        private style() {}

        public static int Theme_AiNote = 0x7f12020b;
        public static int Theme_AiNote_Dark = 0x7f12020c;
        public static int Theme_AiNote_Paper = 0x7f12020e;
        public static int Theme_AiNote_Minimal = 0x7f12020d;
        public static int Theme_AiNote_Vintage = 0x7f12020f;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f140000;
        public static int note_widget_info = 0x7f140001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }
}
