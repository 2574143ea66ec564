package ru.evrerex.familyvpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f020000;

    public static int ic_launcher_foreground = 0x7f020001;

    public static int ic_support = 0x7f020002;

    public static int ic_vpn_notification = 0x7f020003;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f030000;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f040000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f050000;
  }
}
