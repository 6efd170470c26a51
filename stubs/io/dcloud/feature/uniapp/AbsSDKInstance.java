// Stand-in for the uni-app SDK (a host program, not served): one mini-program instance. It registers the native
// modules named in the app's plug-in list (assets/dcloud_uniplugins.json) as the real runtime does, creates each
// module once per instance, and lets the JS side (a test or the start's call file) call a module's @UniJSMethod by
// name and listen to the global events that modules fire. Weex modules (@JSMethod, JSCallback) are called the same way.
package io.dcloud.feature.uniapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AbsSDKInstance {

    /** JS side of the global events (uni.$on / globalEvent.addEventListener). */
    public interface GlobalEventListener {
        void onEvent(String eventName, Map<String, Object> params);
    }

    public static final String PLUGIN_LIST = "dcloud_uniplugins.json";

    private final Context context;
    private final Map<String, String> moduleClasses = new LinkedHashMap<>();
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private final Map<String, String> componentClasses = new LinkedHashMap<>();
    private final List<UniComponent<?>> components = new CopyOnWriteArrayList<>();
    private final List<GlobalEventListener> listeners = new CopyOnWriteArrayList<>();

    public AbsSDKInstance(Context context) {
        this.context = context;
        readPluginList();
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (GlobalEventListener listener : listeners) {
            listener.onEvent(eventName, params);
        }
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.add(listener);
    }

    private void readPluginList() {
        try (InputStream in = context.getAssets().open(PLUGIN_LIST)) {
            JSONObject list = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray groups = list.getJSONArray("nativePlugins");
            for (int i = 0; groups != null && i < groups.size(); i++) {
                JSONArray plugins = groups.getJSONObject(i).getJSONArray("plugins");
                for (int j = 0; plugins != null && j < plugins.size(); j++) {
                    JSONObject plugin = plugins.getJSONObject(j);
                    if ("module".equals(plugin.getString("type"))) {
                        moduleClasses.put(plugin.getString("name"), plugin.getString("class"));
                    } else if ("component".equals(plugin.getString("type"))) {
                        componentClasses.put(plugin.getString("name"), plugin.getString("class"));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + PLUGIN_LIST, e);
        }
    }

    /** The module registered under name, created on first use. */
    public synchronized UniModule getModule(String name) {
        UniModule module = modules.get(name);
        if (module == null) {
            String className = moduleClasses.get(name);
            if (className == null) {
                throw new IllegalArgumentException("no module registered as " + name);
            }
            try {
                module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create module " + className, e);
            }
            module.mUniSDKInstance = this;
            module.mWXSDKInstance = this;
            modules.put(name, module);
        }
        return module;
    }

    /**
     * The JS side calls module.method(args..., callbacks...): the arguments fill the method's other parameters in
     * order (converted as the JS bridge converts JSON), the callbacks its UniJSCallback parameters. Returns what a
     * synchronous method returns.
     */
    public Object callModuleMethod(String moduleName, String methodName, Object[] args, UniJSCallback... callbacks) {
        UniModule module = getModule(moduleName);
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName)
                    && (m.isAnnotationPresent(UniJSMethod.class) || m.isAnnotationPresent(JSMethod.class))) {
                method = m;
                break;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException(moduleName + " has no JS method " + methodName);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int arg = 0;
        int callback = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                values[i] = callback < callbacks.length ? callbacks[callback++] : null;
            } else if (types[i] == JSCallback.class) {
                values[i] = callback < callbacks.length ? weexCallback(callbacks[callback++]) : null;
            } else if (args != null && arg < args.length) {
                values[i] = TypeUtils.castToJavaBean(args[arg++], types[i]);
            } else if (types[i].isPrimitive()) {
                values[i] = TypeUtils.castToJavaBean(0, types[i]);
            }
        }
        // The method always runs on the calling thread and its uiThread flag is never read,
        // whereas the uni-app runtime runs uiThread methods on the main thread.
        try {
            return method.invoke(module, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Weex module method takes the same JS callback as a Weex JSCallback. */
    private static JSCallback weexCallback(UniJSCallback callback) {
        return callback == null ? null : new JSCallback() {
            @Override
            public void invoke(Object data) {
                callback.invoke(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                callback.invokeAndKeepAlive(data);
            }
        };
    }

    /** A page embeds the component registered under name with these attributes; its host view is made and put in the page. */
    public UniComponent<?> createComponent(String name, Map<String, Object> attrs) {
        String className = componentClasses.get(name);
        if (className == null) {
            throw new IllegalArgumentException("no component registered as " + name);
        }
        try {
            UniComponent<?> component = (UniComponent<?>) Class.forName(className)
                    .getDeclaredConstructor(AbsSDKInstance.class, Map.class).newInstance(this, attrs);
            View view = component.createView();
            if (getContext() instanceof Activity) {
                ((ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content)).addView(view);
            }
            components.add(component);
            return component;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create component " + className, e);
        }
    }

    // ---- the host activity's events, handed on to the modules as the runtime does ----

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (UniModule module : new ArrayList<>(modules.values())) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniModule module : new ArrayList<>(modules.values())) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityPause() {
        for (UniModule module : new ArrayList<>(modules.values())) {
            module.onActivityPause();
        }
    }

    public void onActivityDestroy() {
        for (UniModule module : new ArrayList<>(modules.values())) {
            module.onActivityDestroy();
        }
        modules.clear();
        for (UniComponent<?> component : components) {
            component.onActivityDestroy();
        }
        components.clear();
    }
}
