package org.talrelix.terminal;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int terminal_selection_copy = 0x7f100123;

    public static int terminal_selection_mode_character = 0x7f100124;

    public static int terminal_selection_mode_line = 0x7f100125;

    public static int terminal_selection_mode_word = 0x7f100126;

    public static int terminal_selection_more_options = 0x7f100127;

    public static int terminal_selection_more_options_description = 0x7f100128;

    public static int terminal_selection_paste = 0x7f100129;

    public static int terminal_selection_select_all = 0x7f10012a;

    public static int terminal_selection_share = 0x7f10012b;
  }
}
