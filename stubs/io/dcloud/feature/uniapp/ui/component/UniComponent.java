// Stand-in for the uni-app SDK (a host program, not served): the base of a native component that a mini-program
// page embeds. The runtime (AbsSDKInstance.createComponent) makes it with the attributes the page gives and asks it
// for its host view; it is told when the page's activity goes away.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    private final AbsSDKInstance instance;
    private final Map<String, Object> attrs;

    public UniComponent(AbsSDKInstance instance, Map<String, Object> attrs) {
        this.instance = instance;
        this.attrs = attrs;
    }

    protected abstract T initComponentHostView(Context context);

    public T createView() {
        return initComponentHostView(instance.getContext());
    }

    public AbsSDKInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void onActivityDestroy() {
    }
}
