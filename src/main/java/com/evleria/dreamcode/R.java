package com.evleria.dreamcode;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f060021;
    public static int purple_200 = 0x7f060068;
    public static int purple_500 = 0x7f060069;
    public static int purple_700 = 0x7f06006a;
    public static int splash_background = 0x7f060071;
    public static int teal_200 = 0x7f060078;
    public static int teal_700 = 0x7f060079;
    public static int white = 0x7f06007e;

    private color() {}
  }

  public static final class drawable {
    public static int article = 0x7f08004f;
    public static int audio_shop_icon_1788260346291 = 0x7f080050;
    public static int course = 0x7f08006e;
    public static int ic_launcher_background = 0x7f0800c6;
    public static int ic_launcher_foreground = 0x7f0800c7;
    public static int ic_nav_course = 0x7f0800c8;
    public static int ic_nav_download = 0x7f0800c9;
    public static int ic_nav_home = 0x7f0800ca;
    public static int ic_nav_profile = 0x7f0800cb;
    public static int ic_notification = 0x7f0800cc;
    public static int podcast = 0x7f0800e4;
    public static int splash_background = 0x7f0800e6;
    public static int videos = 0x7f0800ea;

    private drawable() {}
  }

  public static final class font {
    public static int iransans_bold = 0x7f090000;
    public static int iransans_demibold = 0x7f090001;
    public static int iransans_extrabold = 0x7f090002;
    public static int iransans_light = 0x7f090003;
    public static int iransans_medium = 0x7f090004;
    public static int iransans_regular = 0x7f090005;
    public static int iransans_thin = 0x7f090006;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001c;
    public static int gcm_defaultSenderId = 0x7f110078;
    public static int google_api_key = 0x7f110079;
    public static int google_app_id = 0x7f11007a;
    public static int google_crash_reporting_api_key = 0x7f11007b;
    public static int google_storage_bucket = 0x7f11007c;
    public static int project_id = 0x7f1100c2;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f120147;
    public static int Theme_MyApplication_Splash = 0x7f120148;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;
    public static int data_extraction_rules = 0x7f140001;
    public static int file_paths = 0x7f140002;

    private xml() {}
  }
}
