package com.bradarex.tingnaoai.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bradarex.tingnaoai.http.TnMainViewModel;

/**
 * Binding for R.layout.activity_main: the root ConstraintLayout and the page's view model.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout clMainRoot;

  @Nullable
  protected TnMainViewModel mVm;

  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout clMainRoot) {
    super(_bindingComponent, _root, _localFieldCount);
    this.clMainRoot = clMainRoot;
  }

  public abstract void setVm(@Nullable TnMainViewModel vm);
}
