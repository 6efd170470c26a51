// Replacement for androidx data binding's runtime (not served): makes the binding of a layout for its root view
// (the app's build makes one mapper, androidx.databinding.DataBinderMapperImpl, naming its layouts).
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    /**
     * androidx's mapper also declares getDataBinder for a View array, getLayoutId and
     * convertBrIdToString; only this one is here.
     */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId);
}
