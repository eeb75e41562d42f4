package com.sytedex.tryon;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_notification=0x7f06001b;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0a0000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0c0003;
    public static int bubble_channel=0x7f0c0004;
    public static int bubble_notification_text=0x7f0c0005;
    public static int bubble_notification_title=0x7f0c0006;
    public static int bubble_turn_off=0x7f0c0007;
    public static int capture_failed=0x7f0c000f;
    public static int live=0x7f0c0022;
    public static int overlay_app_info=0x7f0c0023;
    public static int overlay_continue=0x7f0c0024;
    public static int overlay_message=0x7f0c0025;
    public static int overlay_title=0x7f0c0026;
    public static int photo=0x7f0c0027;
    public static int save_failed=0x7f0c0028;
    public static int saved=0x7f0c0029;
    public static int share_title=0x7f0c002a;
    private string() {}
  }

  public static final class style {
    public static int Theme_TryOn=0x7f0d0006;
    public static int Theme_TryOn_Transparent=0x7f0d0007;
    private style() {}
  }

  public static final class xml {
    public static int file_paths=0x7f0f0001;
    private xml() {}
  }
}
