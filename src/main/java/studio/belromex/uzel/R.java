package studio.belromex.uzel;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;
    public static int uzel_background = 0x7f020007;
    public static int widget_accent = 0x7f02000a;
    public static int widget_bg = 0x7f02000b;
    public static int widget_bg_dark = 0x7f02000c;
    public static int widget_soft = 0x7f02000d;
    public static int widget_soft_dark = 0x7f02000e;
    public static int widget_text = 0x7f02000f;
    public static int widget_text_dark = 0x7f020010;

    private color() {}
  }

  public static final class drawable {
    public static int art_empty_offline = 0x7f040000;
    public static int art_onb_1 = 0x7f040001;
    public static int art_onb_2 = 0x7f040002;
    public static int art_onb_3 = 0x7f040003;
    public static int art_success = 0x7f040004;
    public static int ic_launcher_mono = 0x7f04000b;
    public static int ic_tile = 0x7f04000c;
    public static int mark = 0x7f04000d;
    public static int widget_bg = 0x7f04001b;

    private drawable() {}
  }

  public static final class font {
    public static int manrope = 0x7f050000;

    private font() {}
  }

  public static final class id {
    public static int widget_label = 0x7f060057;
    public static int widget_root = 0x7f060058;
    public static int widget_rope = 0x7f060059;

    private id() {}
  }

  public static final class layout {
    public static int widget_rope = 0x7f080009;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_foreground = 0x7f090001;
    public static int ic_launcher_round = 0x7f090002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int widget_description = 0x7f0a0057;

    private string() {}
  }

  public static final class style {
    public static int Theme_Uzel = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int widget_rope_info = 0x7f0d0000;

    private xml() {}
  }
}
