package com.bradarex.tingnaoai.hanmaker_vibrate;

public final class R {
  private R() {
  }
}
