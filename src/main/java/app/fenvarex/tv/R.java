package app.fenvarex.tv;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int banner = 2131034112;
    public static int luxoria_banner = 2131034200;
    public static int luxoria_icon = 2131034201;

    private drawable() {
    }
  }

  public static final class layout {
    public static int video_view = 2131296284;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131492865;

    private string() {
    }
  }

  public static final class xml {
    public static int report_paths = 2131689472;

    private xml() {
    }
  }
}
