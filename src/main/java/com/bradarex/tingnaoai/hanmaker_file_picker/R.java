package com.bradarex.tingnaoai.hanmaker_file_picker;

public final class R {
  private R() {
  }
}
