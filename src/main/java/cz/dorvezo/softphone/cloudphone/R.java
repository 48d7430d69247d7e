package cz.dorvezo.softphone.cloudphone;

public final class R {
  private R() {}

  public static final class bool {
    public static final int crashlyticsAvailable=0x7f050002;

    private bool() {}
  }
  public static final class color {
    public static final int splash_background_color=0x7f060199;

    private color() {}
  }
  public static final class drawable {
    public static final int icon_notification=0x7f0802e6;
    public static final int login_input=0x7f080302;
    public static final int login_logo=0x7f080303;
    public static final int login_scan=0x7f080304;
    public static final int splash_logo=0x7f08035e;

    private drawable() {}
  }
  public static final class mipmap {
    public static final int icon=0x7f0e0000;
    public static final int icon_background=0x7f0e0001;
    public static final int icon_foreground=0x7f0e0002;

    private mipmap() {}
  }
  public static final class string {
    public static final int app_name=0x7f1100e9;
    public static final int com_google_firebase_crashlytics_mapping_file_id=0x7f1102ac;
    public static final int default_web_client_id=0x7f11034d;
    public static final int gcm_defaultSenderId=0x7f1104c0;
    public static final int google_api_key=0x7f1104c6;
    public static final int google_app_id=0x7f1104c7;
    public static final int google_crash_reporting_api_key=0x7f1104cf;
    public static final int google_map_key=0x7f1104d0;
    public static final int google_storage_bucket=0x7f1104d1;
    public static final int privacy_policy_link=0x7f1107dc;
    public static final int project_id=0x7f1107e1;
    public static final int release_secret=0x7f110843;

    private string() {}
  }
  public static final class xml {
    public static final int supported_schemes=0x7f140008;

    private xml() {}
  }
}
