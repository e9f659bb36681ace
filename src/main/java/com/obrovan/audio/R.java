package com.obrovan.audio;

/** Application resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    public static int accent_blue = 0x7f050019;
    public static int bg_dark = 0x7f050022;
    public static int black = 0x7f050023;
    public static int card_bg = 0x7f05002c;
    public static int card_border = 0x7f05002d;
    public static int primary = 0x7f0502ef;
    public static int primary_hover = 0x7f0502f2;
    public static int secondary = 0x7f0502fb;
    public static int text_main = 0x7f050306;
    public static int text_muted = 0x7f050307;
    public static int white = 0x7f05030a;

    private color() {}
  }

  public static final class drawable {
    public static int spinner_bg = 0x7f0800d9;

    private drawable() {}
  }

  public static final class id {
    public static int btnDownloadModels = 0x7f090062;
    public static int btnExportShare = 0x7f090063;
    public static int btnGenerateAudio = 0x7f090064;
    public static int btnImportFile = 0x7f090065;
    public static int btnPlayAudio = 0x7f090066;
    public static int cardPlayer = 0x7f09006b;
    public static int progressBar = 0x7f090165;
    public static int rbM4b = 0x7f09016a;
    public static int rbMp3 = 0x7f09016b;
    public static int rbWav = 0x7f09016c;
    public static int rgExportFormat = 0x7f090170;
    public static int spnVoices = 0x7f0901a1;
    public static int tvFileInfo = 0x7f0901e3;
    public static int tvModelStatus = 0x7f0901e4;
    public static int tvProgressStatus = 0x7f0901e5;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static int Theme_ObrovanAudio = 0x7f100221;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    private xml() {}
  }
}
