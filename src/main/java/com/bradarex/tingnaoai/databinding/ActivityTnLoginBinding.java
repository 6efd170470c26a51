/*
 * Abstract view binding for the login page that holds the close button, the privacy text and the
 * other-login link as final non-null fields; a generated subclass supplies them from the inflated
 * layout.
 */
package com.bradarex.tingnaoai.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for R.layout.activity_tn_login: the close button, the privacy text and the other-login link.
 */
public abstract class ActivityTnLoginBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout rlClose;

  @NonNull
  public final TextView privacyTextview;

  @NonNull
  public final TextView otherLogin;

  /**
   * The views arrive in the order close, privacy text, other login, and each is assigned to the
   * field of the same role.
   */
  protected ActivityTnLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout rlClose, TextView privacyTextview, TextView otherLogin) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rlClose = rlClose;
    this.privacyTextview = privacyTextview;
    this.otherLogin = otherLogin;
  }
}
