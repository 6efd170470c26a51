// Stand-in for the uni-app SDK (a host program, not served): the runtime's access to the app's own package data.
// Only what the app calls: the application meta-data of the manifest.
package io.dcloud.common.adapter.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class AndroidResources {

    private AndroidResources() {
    }

    /** The manifest's application meta-data value under key, as a string; null when it is not there. */
    public static String getMetaValue(String key) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
