/*
 * Holds fixed integer identifiers, one public static int field per named item, grouped into nested
 * holder classes by kind: drawable, mipmap, layout, color, string, style and xml. Each holder,
 * like the outer class, has a private constructor and is never instantiated; code reads the fields
 * directly, for example R_2.drawable.ic_stat_notify or R_2.string.app_name. Names may repeat
 * across holders, such as ic_launcher_background in both drawable and color, and stay distinct
 * because each lives in its own class. The values are plain constants here, so renaming or
 * removing a field breaks every reference to it at compile time.
 */
package grid.zero.chat;

public final class R_2 {
  private R_2() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230839;
    public static int ic_launcher_foreground = 2131230840;
    public static int ic_stat_notify = 2131230841;
    public static int splash = 2131230857;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099716;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
    public static int call_action_accept = 2131689501;
    public static int call_action_decline = 2131689502;
    public static int call_notification_text = 2131689510;
    public static int call_notification_title = 2131689511;
    public static int call_type_video = 2131689512;
    public static int call_type_voice = 2131689513;
    public static int channel_calls_desc = 2131689514;
    public static int channel_calls_name = 2131689515;
    public static int channel_messages_desc = 2131689516;
    public static int channel_messages_name = 2131689517;
    public static int channel_service_desc = 2131689518;
    public static int channel_service_name = 2131689519;
    public static int custom_url_scheme = 2131689539;
    public static int msg_notification_default_body = 2131689552;
    public static int msg_notification_default_title = 2131689553;
    public static int package_name = 2131689555;
    public static int service_notification_text = 2131689557;
    public static int service_notification_title = 2131689558;
    public static int title_activity_main = 2131689560;
    public static int user_unknown = 2131689561;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755013;
    public static int AppTheme_NoActionBar = 2131755014;
    public static int AppTheme_NoActionBarLaunch = 2131755015;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131886080;
    public static int file_paths = 2131886081;
  }
}
