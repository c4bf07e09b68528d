package com.zallezo.suishenhao.gateway;

public final class R {
  private R() {
  }

  public static final class color {
    public static int green_dark = 2131034205;

    public static int green_primary = 2131034206;

    public static int ink = 2131034209;

    public static int paper = 2131034866;

    public static int white = 2131034889;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_gateway_settings = 2131165327;

    public static int suishenhao_mark = 2131165410;

    private drawable() {
    }
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int channel_gateway = 2131623979;

    public static int channel_gateway_desc = 2131623980;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Suishenhao = 2131690100;

    private style() {
    }
  }
}
