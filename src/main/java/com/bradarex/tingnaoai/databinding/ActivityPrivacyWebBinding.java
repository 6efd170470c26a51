/*
 * Abstract view binding for the privacy page that holds the back bar and the web view as final
 * non-null fields; a generated subclass finds those views in the inflated layout and passes them
 * to the constructor.
 */
package com.bradarex.tingnaoai.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.tencent.smtt.sdk.WebView;

/**
 * Binding for R.layout.activity_privacy_web: the back bar and the web view under it.
 */
public abstract class ActivityPrivacyWebBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout rlBack;

  @NonNull
  public final WebView privacyWeb;

  protected ActivityPrivacyWebBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout rlBack, WebView privacyWeb) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rlBack = rlBack;
    this.privacyWeb = privacyWeb;
  }
}
