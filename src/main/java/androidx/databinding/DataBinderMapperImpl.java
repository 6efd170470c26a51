package androidx.databinding;

import android.view.View;

import com.bradarex.tingnaoai.R;
import com.bradarex.tingnaoai.common_sdk.databinding.BaseBindviewBindingImpl;
import com.bradarex.tingnaoai.databinding.ActivityMainBindingImpl;
import com.bradarex.tingnaoai.databinding.ActivityPrivacyWebBindingImpl;
import com.bradarex.tingnaoai.databinding.ActivityTnLoginBindingImpl;

/**
 * The app's data-binding mapper: the binding class of each bound layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == com.bradarex.tingnaoai.common_sdk.R.layout.base_bindview) {
            return new BaseBindviewBindingImpl(component, view);
        }
        if (layoutId == R.layout.activity_main) {
            return new ActivityMainBindingImpl(component, view);
        }
        if (layoutId == R.layout.activity_tn_login) {
            return new ActivityTnLoginBindingImpl(component, view);
        }
        if (layoutId == R.layout.activity_privacy_web) {
            return new ActivityPrivacyWebBindingImpl(component, view);
        }
        return null;
    }
}
