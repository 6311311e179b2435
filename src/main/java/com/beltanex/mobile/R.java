package com.beltanex.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int city_launcher_foreground = 0x7f070057;

    public static int city_logo = 0x7f070058;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int city_app_name = 0x7f0e0024;

    public static int direct_download = 0x7f0e0025;

    public static int double_back_to_exit = 0x7f0e0026;

    public static int exit = 0x7f0e0027;

    public static int offline_message = 0x7f0e0028;

    public static int offline_title = 0x7f0e0029;

    public static int open_browser = 0x7f0e002a;

    public static int retry = 0x7f0e002b;

    public static int retry_update = 0x7f0e002c;

    public static int support_code_format = 0x7f0e0033;

    public static int update = 0x7f0e0034;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110000;

    public static int network_security_config = 0x7f110001;
  }

  public static final class color {
    private color() {}

    public static int accent = 0x7f050019;

    public static int black = 0x7f050022;

    public static int city_launcher_background = 0x7f05002d;

    public static int primary = 0x7f050046;

    public static int primary_dark = 0x7f050047;

    public static int purple_200 = 0x7f050050;

    public static int purple_500 = 0x7f050051;

    public static int purple_700 = 0x7f050052;

    public static int teal_200 = 0x7f05005f;

    public static int teal_700 = 0x7f050060;

    public static int white = 0x7f050063;
  }

  public static final class id {
    private id() {}

    public static int webView = 0x7f0800c0;

    public static int swipeRefreshLayout = 0x7f08009a;

    public static int rootContainer = 0x7f08007b;

    public static int blockingPanel = 0x7f080041;

    public static int blockingTitle = 0x7f080042;

    public static int blockingMessage = 0x7f080040;

    public static int primaryAction = 0x7f080073;

    public static int quaternaryAction = 0x7f080076;

    public static int supportCode = 0x7f080099;

    public static int tertiaryAction = 0x7f0800ab;

    public static int secondaryAction = 0x7f08008a;
  }

  public static final class style {
    private style() {}

    public static int Theme_Beltanex = 0x7f0f0111;

    public static int Theme_Beltanex_Splash = 0x7f0f0112;
  }

  public static final class raw {
    private raw() {}

    public static int city_trust_anchor = 0x7f0d0000;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }
}
