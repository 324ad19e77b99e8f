package com.sylavio.teleparktv;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int alertdialogbg=0x7f050000;
        public static final int black=0x7f050001;
        public static final int favorites_center_off=0x7f050002;
        public static final int favorites_center_on=0x7f050003;
        public static final int menu=0x7f050004;
        public static final int menu_item_selected=0x7f050005;
        public static final int record=0x7f050006;
        public static final int row=0x7f050007;
        public static final int white=0x7f050008;
    }
    public static final class drawable {
        public static final int battery_icon=0x7f020000;
        public static final int bglogin=0x7f020001;
        public static final int border_bottom_box=0x7f020002;
        public static final int button_background=0x7f020003;
        public static final int button_pressed=0x7f020004;
        public static final int checkbox=0x7f020005;
        public static final int checkbox_active=0x7f020006;
        public static final int close_32=0x7f020007;
        public static final int close_50=0x7f020008;
        public static final int close_512=0x7f020009;
        public static final int cursor=0x7f02000a;
        public static final int dialog_background=0x7f02000b;
        public static final int dialog_button=0x7f02000c;
        public static final int fav_off=0x7f02000d;
        public static final int fav_on=0x7f02000e;
        public static final int favorites_off=0x7f02000f;
        public static final int favorites_off_selected=0x7f020010;
        public static final int favorites_on=0x7f020011;
        public static final int favorites_on_selected=0x7f020012;
        public static final int i1=0x7f020013;
        public static final int i2=0x7f020014;
        public static final int i3=0x7f020015;
        public static final int i4=0x7f020016;
        public static final int i5=0x7f020017;
        public static final int i6=0x7f020018;
        public static final int i_logo=0x7f020019;
        public static final int ic_launcher=0x7f02001a;
        public static final int icon=0x7f02001b;
        public static final int info_32=0x7f02001c;
        public static final int info_50=0x7f02001d;
        public static final int info_75=0x7f02001e;
        public static final int launch_23=0x7f02001f;
        public static final int logintext=0x7f020020;
        public static final int logo=0x7f020021;
        public static final int logo2=0x7f020022;
        public static final int logo_120=0x7f020023;
        public static final int menu=0x7f020024;
        public static final int menubt=0x7f020025;
        public static final int menumini=0x7f020026;
        public static final int play=0x7f020027;
        public static final int progressbar=0x7f020028;
        public static final int record=0x7f020029;
        public static final int reload=0x7f02002a;
        public static final int remember=0x7f02002b;
        public static final int str_img=0x7f02002c;
        public static final int style_checkbox_remember=0x7f02002d;
        public static final int style_social_row_border=0x7f02002e;
        public static final int timeflag=0x7f02002f;
        public static final int tp_logo=0x7f020030;
        public static final int tv_show_32=0x7f020031;
        public static final int tv_show_50=0x7f020032;
        public static final int tv_show_512=0x7f020033;
        public static final int tvlogo=0x7f020034;
    }
    public static final class id {
        public static final int CategoryLogo=0x7f0a004c;
        public static final int CategoryName=0x7f0a004d;
        public static final int ChannelsLayout=0x7f0a0002;
        public static final int ChannelsScrollviewLeft=0x7f0a0003;
        public static final int ChannelsScrollviewRight=0x7f0a0005;
        public static final int LauncherProgressBar=0x7f0a0011;
        public static final int LeftTable=0x7f0a0004;
        public static final int LoadingScreen=0x7f0a000f;
        public static final int Logo=0x7f0a0010;
        public static final int MainAlertDialog=0x7f0a0018;
        public static final int MainBottomMenu=0x7f0a0022;
        public static final int MainBufferingDialog=0x7f0a002c;
        public static final int MainCategoriesButton=0x7f0a0020;
        public static final int MainChannelsButton=0x7f0a001d;
        public static final int MainCloseDialog=0x7f0a0029;
        public static final int MainCloseNo=0x7f0a002b;
        public static final int MainCloseYes=0x7f0a002a;
        public static final int MainFavoritesButton=0x7f0a001e;
        public static final int MainLeftMenuButton=0x7f0a001c;
        public static final int MainMainLayout=0x7f0a0019;
        public static final int MainSeparator1=0x7f0a001f;
        public static final int MainSeparator2=0x7f0a0021;
        public static final int MainTimelineFlag=0x7f0a0025;
        public static final int MainTimelineGreen=0x7f0a0023;
        public static final int MainTimelineProgressTextGreen=0x7f0a0026;
        public static final int MainTimelineProgressTextWhite=0x7f0a0027;
        public static final int MainTimelineWhite=0x7f0a0024;
        public static final int MainTopMenu=0x7f0a001b;
        public static final int MainVideoView=0x7f0a001a;
        public static final int MainViewPager=0x7f0a0028;
        public static final int ProgressLayout=0x7f0a0049;
        public static final int RightTable=0x7f0a0006;
        public static final int action_settings=0x7f0a0051;
        public static final int allChannels=0x7f0a0032;
        public static final int bottomMenu=0x7f0a0037;
        public static final int categories=0x7f0a0034;
        public static final int channelBlock=0x7f0a0036;
        public static final int channelMenu=0x7f0a003c;
        public static final int channelTable=0x7f0a003d;
        public static final int close=0x7f0a004e;
        public static final int desc=0x7f0a004f;
        public static final int favicon=0x7f0a000c;
        public static final int favs=0x7f0a0033;
        public static final int favsMenu=0x7f0a0038;
        public static final int favsTable=0x7f0a0039;
        public static final int genresMenu=0x7f0a003a;
        public static final int genresTable=0x7f0a003b;
        public static final int image=0x7f0a000a;
        public static final int loading=0x7f0a0017;
        public static final int login=0x7f0a0014;
        public static final int loginText=0x7f0a0013;
        public static final int logo=0x7f0a0012;
        public static final int mainContent=0x7f0a002e;
        public static final int menuButton=0x7f0a0031;
        public static final int name=0x7f0a000b;
        public static final int nofavsblock=0x7f0a0007;
        public static final int number=0x7f0a0009;
        public static final int password=0x7f0a0001;
        public static final int passwordText=0x7f0a0000;
        public static final int pb_progressbar=0x7f0a004a;
        public static final int percentLastTimeline=0x7f0a0047;
        public static final int percentTimeline=0x7f0a0045;
        public static final int programmMenu=0x7f0a003e;
        public static final int programmTable=0x7f0a0040;
        public static final int programmTableScroll=0x7f0a003f;
        public static final int programme=0x7f0a0050;
        public static final int progressBar1=0x7f0a002d;
        public static final int record=0x7f0a000d;
        public static final int reloadButton=0x7f0a0035;
        public static final int remember=0x7f0a0015;
        public static final int rememberbox=0x7f0a0016;
        public static final int row=0x7f0a0008;
        public static final int time=0x7f0a000e;
        public static final int timeFlag=0x7f0a0046;
        public static final int timeFlagBlock=0x7f0a0044;
        public static final int timeLine=0x7f0a0043;
        public static final int timeLineBg=0x7f0a0042;
        public static final int titleTimeline=0x7f0a0041;
        public static final int topMenu=0x7f0a0030;
        public static final int tv_loadingtext=0x7f0a0048;
        public static final int tv_progress=0x7f0a004b;
        public static final int video=0x7f0a002f;
    }
    public static final class anim {
        public static final int bottom_slide_down=0x7f040000;
        public static final int bottom_slide_up=0x7f040001;
        public static final int fadein=0x7f040002;
        public static final int fadein_fast=0x7f040003;
        public static final int fadeout=0x7f040004;
        public static final int fadeout_fast=0x7f040005;
        public static final int left_slide_in=0x7f040006;
        public static final int left_slide_out=0x7f040007;
        public static final int right_slide_in=0x7f040008;
        public static final int right_slide_out=0x7f040009;
        public static final int slide_in_bottom=0x7f04000a;
        public static final int slide_in_left=0x7f04000b;
        public static final int slide_in_right=0x7f04000c;
        public static final int slide_in_right_fast=0x7f04000d;
        public static final int slide_in_top=0x7f04000e;
        public static final int slide_out_bottom=0x7f04000f;
        public static final int slide_out_left=0x7f040010;
        public static final int slide_out_right=0x7f040011;
        public static final int slide_out_right_right=0x7f040012;
        public static final int slide_out_top=0x7f040013;
        public static final int top_slide_down=0x7f040014;
        public static final int top_slide_up=0x7f040015;
    }
    public static final class layout {
        public static final int adult=0x7f030000;
        public static final int alert=0x7f030001;
        public static final int channels_menu=0x7f030002;
        public static final int fragment_changels=0x7f030003;
        public static final int fragment_genres=0x7f030004;
        public static final int fragment_programm=0x7f030005;
        public static final int launcher=0x7f030006;
        public static final int login=0x7f030007;
        public static final int main=0x7f030008;
        public static final int main_backup=0x7f030009;
        public static final int row_category=0x7f03000a;
        public static final int row_channel=0x7f03000b;
        public static final int row_channel_cat=0x7f03000c;
        public static final int row_channel_info=0x7f03000d;
        public static final int row_genres=0x7f03000e;
        public static final int row_programm=0x7f03000f;
        public static final int row_tables=0x7f030010;
        public static final int start_image=0x7f030011;
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int all_channels=0x7f070001;
        public static final int app_name=0x7f070002;
        public static final int categories=0x7f070003;
        public static final int close=0x7f070004;
        public static final int close_telepark=0x7f070005;
        public static final int favorites=0x7f070006;
        public static final int loading=0x7f070007;
        public static final int no=0x7f070008;
        public static final int percent=0x7f070009;
        public static final int yes=0x7f07000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
    public static final class menu {
        public static final int menu_main=0x7f090000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
}
