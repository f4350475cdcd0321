package com.jaldaria.controllerlink;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_expand_more = 0x7f020000;
    public static int ic_link = 0x7f020001;
    public static int ic_more_horiz = 0x7f020002;
    public static int ic_robot_cloud_foreground = 0x7f020003;
    public static int ic_robot_cloud_monochrome = 0x7f020004;
    public static int ic_stat_robot_cloud = 0x7f020005;
    public static int ic_wifi = 0x7f020006;

    private drawable() {}
  }

  public static final class color {
    public static int robot_cloud_icon_background = 0x7f010000;

    private color() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f060000;

    private style() {}
  }

  public static final class string {
    public static int active_connections = 0x7f050000;
    public static int app_name = 0x7f050001;
    public static int s10_guide_recheck = 0x7f050002;
    public static int service_channel = 0x7f050003;
    public static int target_endpoint = 0x7f050004;

    private string() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f070000;
    public static int data_extraction_rules = 0x7f070001;
    public static int network_security_config = 0x7f070002;

    private xml() {}
  }

  public static final class raw {
    public static int isrg_root_x1 = 0x7f040000;

    private raw() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_round = 0x7f030001;

    private mipmap() {}
  }
}
