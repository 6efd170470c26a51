package com.bradarex.tingnaoai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bradarex.tingnaoai.R;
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

  @NonNull
  public static ActivityPrivacyWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<ActivityPrivacyWebBinding>inflateInternal(inflater, R.layout.activity_privacy_web, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityPrivacyWebBinding bind(@NonNull View view) {
    return (ActivityPrivacyWebBinding)bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_privacy_web);
  }
}
