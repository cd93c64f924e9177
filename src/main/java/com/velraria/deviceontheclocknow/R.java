package com.velraria.deviceontheclocknow;

/**
 * Wrapper class for resource.
 */
public final class R {
  private R() {}

  /**
   * Wrapper class for color values.
   */
  public static final class color {
    public static int ic_launcher_background = 0x7f040034;

    public static int purple_500 = 0x7f04004b;

    public static int purple_700 = 0x7f04004c;

    public static int teal_200 = 0x7f040059;

    private color() {}
  }

  /**
   * Wrapper class for drawable values.
   */
  public static final class drawable {
    public static int ic_launcher_background = 0x7f060065;

    public static int ic_launcher_foreground = 0x7f060066;

    private drawable() {}
  }

  /**
   * Wrapper class for mipmap values.
   */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_foreground = 0x7f0b0001;

    public static int ic_launcher_round = 0x7f0b0002;

    private mipmap() {}
  }

  /**
   * Wrapper class for string values.
   */
  public static final class string {
    public static int app_name = 0x7f0c001c;

    private string() {}
  }

  /**
   * Wrapper class for style values.
   */
  public static final class style {
    public static int Theme_DeviceOnTheClockNow = 0x7f0d010c;

    private style() {}
  }

  /**
   * Wrapper class for xml values.
   */
  public static final class xml {
    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    public static int device_filter = 0x7f0f0002;

    public static int network_security_config = 0x7f0f0003;

    private xml() {}
  }
}
