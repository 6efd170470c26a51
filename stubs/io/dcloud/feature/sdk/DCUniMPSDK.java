// Stand-in for the uni-app mini-program SDK (a host program, not served). It releases a mini-program package
// (.wgt, a zip) into the app's run path and reads its version from the released manifest.json, opens a mini-program
// as DCUniMPActivity (an activity of this stand-in whose AbsSDKInstance holds the registered modules), and carries
// events both ways: the app's sendUniMPEvent reaches the JS side set with setJSSide, and the JS side's events
// (sendEventToApp, played by a test or the start's call file) reach the app's IOnUniMPEventCallBack.
package io.dcloud.feature.sdk;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.Interface.IUniMPOnCloseCallBack;
import io.dcloud.feature.sdk.multi.DCUniMPActivity;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.dcloud.feature.unimp.config.IUniMPReleaseCallBack;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DCUniMPSDK {

    /** JS side of the app's sendUniMPEvent calls. */
    public interface JSSide {
        void onUniMPEvent(String appid, String event, Object data);
    }

    private static final DCUniMPSDK INSTANCE = new DCUniMPSDK();

    private volatile IOnUniMPEventCallBack eventCallBack;
    private volatile IUniMPOnCloseCallBack closeCallBack;
    private volatile JSSide jsSide;
    private volatile UniMP current;

    /**
     * The SDK must be initialized before use, but this stub has no initialize method and works at
     * once.
     */
    public static DCUniMPSDK getInstance() {
        return INSTANCE;
    }

    public String getAppBasePath(Context context) {
        return new File(context.getFilesDir(), "apps").getAbsolutePath() + "/";
    }

    private File wwwDir(String appid) {
        return new File(getAppBasePath(ActivityThread.currentApplication()), appid + "/www");
    }

    public boolean isExistsApp(String appid) {
        return new File(wwwDir(appid), "manifest.json").isFile();
    }

    /** {name, code} of the released mini-program's version, or null when none is released. */
    public JSONObject getAppVersionInfo(String appid) {
        try {
            File manifest = new File(wwwDir(appid), "manifest.json");
            if (!manifest.isFile()) {
                return null;
            }
            JSONObject version = new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8))
                    .getJSONObject("version");
            return new JSONObject().put("name", version.getString("name")).put("code", version.getInt("code"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Unzips the package into the run path (replacing what was there); 1 on success, -1 with the reason if not. */
    public void releaseWgtToRunPath(String appid, UniMPReleaseConfiguration configuration, IUniMPReleaseCallBack callBack) {
        File target = wwwDir(appid);
        try (InputStream in = new FileInputStream(configuration.wgtPath); ZipInputStream zip = new ZipInputStream(in)) {
            deleteTree(target);
            target.mkdirs();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(target, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    throw new IllegalArgumentException("entry outside the package: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    zip.transferTo(os);
                }
            }
            if (!isExistsApp(appid)) {
                throw new IllegalArgumentException("no manifest.json in the package");
            }
            callBack.onCallBack(1, null);
        } catch (Exception e) {
            callBack.onCallBack(-1, e.getMessage());
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Opens the mini-program as DCUniMPActivity; the returned handle sends it events and closes it. */
    public IUniMP openUniMP(Context context, String appid, UniMPOpenConfiguration configuration) {
        Intent intent = new Intent(context, DCUniMPActivity.class);
        intent.putExtra(DCUniMPActivity.EXTRA_APPID, appid);
        intent.putExtra(DCUniMPActivity.EXTRA_DATA, configuration.extraData.toString());
        if (configuration.splashClass != null) {
            intent.putExtra(DCUniMPActivity.EXTRA_SPLASH, configuration.splashClass.getName());
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        UniMP uniMP = new UniMP(appid);
        current = uniMP;
        context.startActivity(intent);
        return uniMP;
    }

    public void setOnUniMPEventCallBack(IOnUniMPEventCallBack callBack) {
        eventCallBack = callBack;
    }

    public void setUniMPOnCloseCallBack(IUniMPOnCloseCallBack callBack) {
        closeCallBack = callBack;
    }

    // ---- the JS side ----

    public void setJSSide(JSSide side) {
        jsSide = side;
    }

    /** The opened mini-program, or null when none is open. */
    public IUniMP getCurrentUniMP() {
        UniMP uniMP = current;
        return uniMP != null && !uniMP.closed ? uniMP : null;
    }

    /** The JS side sends an event to the app (uni.sendNativeEvent); false when the app set no event callback. */
    public boolean sendEventToApp(String appid, String event, Object data, DCUniMPJSCallback callback) {
        IOnUniMPEventCallBack target = eventCallBack;
        if (target == null) {
            return false;
        }
        target.onUniMPEventReceive(appid, event, data, callback);
        return true;
    }

    /** Called by DCUniMPActivity when it goes away. */
    public void onUniMPClosed(String appid) {
        UniMP uniMP = current;
        if (uniMP != null && uniMP.appid.equals(appid)) {
            uniMP.markClosed();
        }
    }

    private final class UniMP implements IUniMP {
        private final String appid;
        private volatile boolean closed;

        UniMP(String appid) {
            this.appid = appid;
        }

        @Override
        public String getAppid() {
            return appid;
        }

        @Override
        public boolean sendUniMPEvent(String event, Object data) {
            JSSide side = jsSide;
            if (closed || side == null) {
                return false;
            }
            side.onUniMPEvent(appid, event, data);
            return true;
        }

        @Override
        public boolean closeUniMP() {
            DCUniMPActivity activity = DCUniMPActivity.getRunning(appid);
            if (activity != null) {
                activity.finish();
            }
            markClosed();
            return true;
        }

        void markClosed() {
            if (closed) {
                return;
            }
            closed = true;
            IUniMPOnCloseCallBack callBack = closeCallBack;
            if (callBack != null) {
                callBack.onClose(appid);
            }
        }
    }
}
