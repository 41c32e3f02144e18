package com.zalleren.mobile.obd2;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int light_background_color=0x7f050033;
        public static int light_text_color=0x7f050034;
    }
    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin=0x7f060051;
        public static int activity_vertical_margin=0x7f060052;
    }
    public static final class drawable {
        private drawable() {}
        public static int button_flat=0x7f070057;
        public static int dashed_line=0x7f070058;
        public static int settings_icon=0x7f070065;
        public static int settings_light_icon=0x7f070066;
    }
    public static final class id {
        private id() {}
        public static int FindMyCarButton=0x7f080003;
        public static int FindMyCarId=0x7f080004;
        public static int FindMyCarMenuId=0x7f080005;
        public static int MainId=0x7f080007;
        public static int batteryTextView=0x7f080057;
        public static int batteryValueTextView=0x7f080058;
        public static int commandTempTextView=0x7f08006f;
        public static int coolantTempTextView=0x7f080074;
        public static int dashboardButton=0x7f080079;
        public static int devLabel=0x7f080080;
        public static int dtcsButton=0x7f080090;
        public static int dummyLabel=0x7f080091;
        public static int editText=0x7f080096;
        public static int editText2=0x7f080097;
        public static int findMyCarTextView=0x7f08009c;
        public static int hello2TextView=0x7f0800a7;
        public static int helloTextView=0x7f0800a8;
        public static int labelEditText1=0x7f0800ba;
        public static int labelEditText2=0x7f0800bb;
        public static int languageButton=0x7f0800bc;
        public static int languageSpinner=0x7f0800bd;
        public static int languagesLabel=0x7f0800be;
        public static int mainDTCsId=0x7f0800c7;
        public static int mainDTCsIdLayout=0x7f0800c8;
        public static int mainMenuId=0x7f0800c9;
        public static int mainSettingsId=0x7f0800ca;
        public static int mainSettingsIdLayout=0x7f0800cb;
        public static int mainTerminalId=0x7f0800cc;
        public static int mainTerminalIdLayout=0x7f0800cd;
        public static int myButton=0x7f0800d4;
        public static int resultTextView=0x7f0800f0;
        public static int rpmTextView=0x7f0800f5;
        public static int rpmValueTextView=0x7f0800f6;
        public static int settingsButton=0x7f080107;
        public static int settingsIcon=0x7f080108;
        public static int settingsTextView=0x7f080109;
        public static int speedTextView=0x7f080115;
        public static int speedValueTextView=0x7f080116;
        public static int submitButton=0x7f080128;
        public static int terminalButton=0x7f080139;
        public static int themeButton=0x7f08013e;
        public static int themeLabel=0x7f08013f;
        public static int themeSpinner=0x7f080140;
        public static int versionTextView=0x7f08014f;
    }
    public static final class layout {
        private layout() {}
        public static int activity_dashboard=0x7f0b001c;
        public static int activity_dtcs=0x7f0b001d;
        public static int activity_findmycar=0x7f0b001e;
        public static int activity_main=0x7f0b001f;
        public static int activity_settings=0x7f0b0020;
        public static int activity_terminal=0x7f0b0021;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f0d0005;
    }
}
