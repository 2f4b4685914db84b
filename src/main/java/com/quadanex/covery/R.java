package com.quadanex.covery;

public final class R {
  private R() {}

  public static final class color {
    public static int ink = 0x7f050054;

    private color() {}
  }

  public static final class drawable {
    public static int logo = 0x7f07016a;
    public static int note = 0x7f070189;
    public static int w_close = 0x7f0701c1;
    public static int w_next = 0x7f0701c2;
    public static int w_pause = 0x7f0701c3;
    public static int w_play = 0x7f0701c4;
    public static int w_prev = 0x7f0701c5;
    public static int w_queue = 0x7f0701c6;
    public static int wave = 0x7f0701c7;
    public static int web_gradient = 0x7f0701c8;
    public static int web_wave = 0x7f0701c9;
    public static int widget_bg = 0x7f0701ca;
    public static int widget_button = 0x7f0701cb;

    private drawable() {}
  }

  public static final class id {
    public static int band = 0x7f08004c;
    public static int card = 0x7f080059;
    public static int cover = 0x7f080073;
    public static int credit = 0x7f080074;
    public static int entry = 0x7f080081;
    public static int heading = 0x7f080087;
    public static int mini = 0x7f0800a0;
    public static int name = 0x7f0800df;
    public static int next = 0x7f0800e1;
    public static int num = 0x7f0800e7;
    public static int panel = 0x7f0800ea;
    public static int play = 0x7f0800ec;
    public static int playIcon = 0x7f0800ed;
    public static int prev = 0x7f0800ee;
    public static int queue = 0x7f0800f2;
    public static int queueIcon = 0x7f0800f3;
    public static int singer = 0x7f08010c;
    public static int song = 0x7f08010d;
    public static int tracks = 0x7f08013a;
    public static int upcoming = 0x7f08013e;

    private id() {}
  }

  public static final class layout {
    public static int player = 0x7f0b0041;
    public static int widget_track = 0x7f0b0046;

    private layout() {}
  }

  public static final class string {
    public static int cast_receiver_id = 0x7f0c003f;
    public static int wait_net = 0x7f0c0088;

    private string() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 0x7f0f0000;
    public static int exports = 0x7f0f0001;
    public static int widget = 0x7f0f0002;

    private xml() {}
  }
}
