/*
 * Concrete binding for the privacy layout. A static table maps each view id to a slot in the array
 * that mapBindings fills, and the constructor hands slots 1 and 2 to the parent's fields. The
 * layout binds no variables, so the dirty flag only records whether a rebind is still pending.
 */
package com.bradarex.tingnaoai.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradarex.tingnaoai.R;

public class ActivityPrivacyWebBindingImpl extends ActivityPrivacyWebBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Each id is given a fixed slot index. The array size of 3 passed to mapBindings must be
        // larger than the highest index used here, which is 2.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.rlBack, 1);
        sViewsWithIds.put(R.id.privacyWeb, 2);
    }

    /**
     * Starts with every bit set. The constructor's invalidateAll then narrows it to 1, and
     * executeBindings clears it to 0.
     */
    private long mDirtyFlags = -1L;

    public ActivityPrivacyWebBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view and fills an Object array in which each view sits at the
        // slot taken from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityPrivacyWebBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[1]
            , (com.tencent.smtt.sdk.WebView) bindings[2]
            );
        // The root's tag is cleared before setRootTag stores this binding on it, so the tag points
        // to this binding alone.
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There is nothing to bind, so executing only marks the binding clean, and
            // hasPendingBindings then returns false.
            mDirtyFlags = 0;
        }
    }
}
