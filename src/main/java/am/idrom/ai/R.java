package am.idrom.ai;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_background = 0x7f05001d;

    public static int app_status_bar = 0x7f05001e;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f070077;
  }

  public static final class id {
    private id() {}

    public static int root_container = 0x7f080154;

    public static int top_inset_scrim = 0x7f0801b3;

    public static int webview = 0x7f0801cc;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;

    public static int download_failed = 0x7f0e0042;

    public static int pick_file = 0x7f0e00b7;

    public static int voice_prompt = 0x7f0e00bf;
  }

  public static final class style {
    private style() {}

    public static int Theme_IdromAI = 0x7f0f0227;
  }
}
