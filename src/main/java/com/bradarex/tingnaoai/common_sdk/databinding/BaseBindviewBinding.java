/*
 * Exposes typed references to the two views of the base_bindview layout, a ConstraintLayout root
 * and a FrameLayout content container, and offers static factories that inflate that layout or
 * bind an existing view. Each overload without a component argument passes
 * DataBindingUtil.getDefaultComponent() to its deprecated sibling, and that sibling hands the
 * layout id to ViewDataBinding, which builds and returns the binding. Both view fields are final
 * and set once through the protected constructor.
 */
package com.bradarex.tingnaoai.common_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.bradarex.tingnaoai.common_sdk.R;

public abstract class BaseBindviewBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout baseRoot;

  @NonNull
  public final FrameLayout flContent;

  /**
   * Receives views already located in the inflated hierarchy; _localFieldCount is forwarded to
   * ViewDataBinding as the number of observable fields the binding tracks.
   */
  protected BaseBindviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout baseRoot, FrameLayout flContent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.baseRoot = baseRoot;
    this.flContent = flContent;
  }

  @NonNull
  public static BaseBindviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static BaseBindviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflating with a parent lets the parent supply layout params; attachToRoot decides whether
    // the new root is also added to it.
    return ViewDataBinding.<BaseBindviewBinding>inflateInternal(inflater, R.layout.base_bindview, root, attachToRoot, component);
  }

  @NonNull
  public static BaseBindviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static BaseBindviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add binding.getRoot() to a
    // container itself.
    return ViewDataBinding.<BaseBindviewBinding>inflateInternal(inflater, R.layout.base_bindview, null, false, component);
  }

  @NonNull
  public static BaseBindviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static BaseBindviewBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells ViewDataBinding which binding to build for this view, so the cast
    // matches the type returned for base_bindview.
    return (BaseBindviewBinding)bind(component, view, R.layout.base_bindview);
  }
}
