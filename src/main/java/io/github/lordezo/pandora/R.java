package io.github.lordezo.pandora;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f06003c;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f0800ae;

    public static int ic_pandora = 0x7f0800af;

    public static int ic_panel_next = 0x7f0800b0;

    public static int ic_panel_pause = 0x7f0800b1;

    public static int ic_panel_play = 0x7f0800b2;

    public static int ic_panel_previous = 0x7f0800b3;

    public static int pandora_title_logo = 0x7f08010d;

    public static int pc_app_icon = 0x7f08010e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class raw {
    private raw() {}

    public static int ytdlp = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int bubble_save_range = 0x7f11001e;
    public static int action_add_to_collections = 0x7f11001f;
    public static int action_delete = 0x7f110020;
    public static int action_details = 0x7f110021;
    public static int action_move = 0x7f110022;
    public static int action_open = 0x7f110023;
    public static int action_rename = 0x7f110024;
    public static int action_share = 0x7f110025;
  }

  public static final class style {
    private style() {}

    public static int Theme_Pandora = 0x7f120134;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 0x7f140000;

    public static int log_paths = 0x7f140001;

    public static int update_paths = 0x7f140002;
  }
}
