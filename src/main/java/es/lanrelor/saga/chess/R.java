package es.lanrelor.saga.chess;

public final class R {
  public static final class string {
    public static final int app_name = 0x7f020000;
    public static final int exit_leave = 0x7f020001;
    public static final int exit_message = 0x7f020002;
    public static final int exit_stay = 0x7f020003;
  }

  public static final class style {
    public static final int GaiaTheme = 0x7f030000;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f010000;
  }

  public static final class xml {
    public static final int language_packages_network = 0x7f040000;
    public static final int locales_config = 0x7f040001;
  }
}
