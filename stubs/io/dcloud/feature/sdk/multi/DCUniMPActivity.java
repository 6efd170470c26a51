// Stand-in for the uni-app SDK (a host program, not served): the activity a mini-program runs in. It shows the
// app's splash view in place of the JS side's pages and holds the mini-program's AbsSDKInstance, through which the
// JS side (a test or the start's call file) calls the registered modules; activity results go on to them.
package io.dcloud.feature.sdk.multi;

import androidx.fragment.app.FragmentActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;
import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.lang.ref.WeakReference;

public class DCUniMPActivity extends FragmentActivity {
    public static final String EXTRA_APPID = "appid";
    public static final String EXTRA_DATA = "extraData";
    public static final String EXTRA_SPLASH = "splashClass";

    private static volatile WeakReference<DCUniMPActivity> sRunning;

    private AbsSDKInstance sdkInstance;
    private String appid;

    /** The running mini-program activity of appid, or null. */
    public static DCUniMPActivity getRunning(String appid) {
        DCUniMPActivity activity = sRunning != null ? sRunning.get() : null;
        return activity != null && !activity.isFinishing() && activity.appid.equals(appid) ? activity : null;
    }

    public AbsSDKInstance getSDKInstance() {
        return sdkInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appid = getIntent().getStringExtra(EXTRA_APPID);
        sdkInstance = new AbsSDKInstance(this);
        sRunning = new WeakReference<>(this);
        FrameLayout root = new FrameLayout(this);
        root.setContentDescription("mini-program " + appid + " " + getIntent().getStringExtra(EXTRA_DATA));
        String splash = getIntent().getStringExtra(EXTRA_SPLASH);
        if (splash != null) {
            try {
                IDCUniMPAppSplashView view = (IDCUniMPAppSplashView) Class.forName(splash).getDeclaredConstructor().newInstance();
                root.addView(view.getSplashView(this, appid, appid, ""));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        setContentView(root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdkInstance.onActivityPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdkInstance.onActivityDestroy();
        DCUniMPSDK.getInstance().onUniMPClosed(appid);
    }
}
