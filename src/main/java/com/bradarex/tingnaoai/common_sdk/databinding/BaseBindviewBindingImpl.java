/*
 * Concrete binding for base_bindview that finds the root and the content FrameLayout when
 * constructed and keeps a single dirty flag. The layout declares no variables, so binding work
 * only clears that flag.
 */
package com.bradarex.tingnaoai.common_sdk.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradarex.tingnaoai.common_sdk.R;

public class BaseBindviewBindingImpl extends BaseBindviewBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The bindings array has two slots: index 0 is cast to the root ConstraintLayout and index
        // 1, mapped here from fl_content, to the FrameLayout.
        sViewsWithIds.put(R.id.fl_content, 1);
    }

    /**
     * Starts with all bits set so hasPendingBindings reports true until executeBindings first
     * runs.
     */
    private long mDirtyFlags = -1L;

    public BaseBindviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private BaseBindviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[1]
            );
        // Clears the root's tag once mapping is done, before setRootTag marks the root with this
        // binding.
        this.baseRoot.setTag(null);
        setRootTag(root);
        // Marks dirty and schedules a rebind, so executeBindings runs once after construction.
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
        boolean variableSet = true;
            // This layout has no variables, so the id and value are ignored and true is returned.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting under the same lock that invalidateAll uses makes hasPendingBindings
            // return false afterwards.
            mDirtyFlags = 0;
        }
    }
}
