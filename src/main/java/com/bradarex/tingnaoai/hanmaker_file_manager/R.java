package com.bradarex.tingnaoai.hanmaker_file_manager;

public final class R {
  private R() {
  }
}
