package dev.tormelio.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_accent = 0x7f05005f;

    public static int icon_agent = 0x7f050060;

    public static int icon_background = 0x7f050061;

    public static int icon_ink = 0x7f050062;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070092;

    public static int ic_launcher_monochrome = 0x7f070093;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tormelio = 0x7f1102b1;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;
  }
}
