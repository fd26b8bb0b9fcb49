package si.belnedex.aero;

public final class R {
  private R() {}

  public static final class drawable {
    public static int aero_mark = 0x7f07004f;
    private drawable() {}
  }

  public static final class string {
    public static int asset_statements = 0x7f0c001d;
    private string() {}
  }

  public static final class style {
    public static int AeroTheme = 0x7f0d0000;
    private style() {}
  }
}
