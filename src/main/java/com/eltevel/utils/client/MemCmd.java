package com.eltevel.utils.client;

/**
 * memcached commands that the operation and error handlers count, by their protocol names.
 */
public enum MemCmd {
  _get("get"), _set("set"), _delete("delete"), _flush("flush");

  private final String cmd;

  private MemCmd(String cmd) {
    this.cmd = cmd;
  }

  /**
   * The command for a protocol name, or null when none matches (add, incr, ...).
   */
  public static MemCmd valueOfCmd(String cmd) {
    for (MemCmd memCmd : values()) {
      if (memCmd.cmd.equals(cmd)) {
        return memCmd;
      }
    }
    return null;
  }

  public String getCmd() {
    return cmd;
  }
}
