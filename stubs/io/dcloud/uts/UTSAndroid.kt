// Stand-in for the UTS runtime (a host program, not served): the Android side the plug-ins reach through UTSAndroid
// — the app context, the mini-program's current activity, that activity's results and the permission requests made
// on it. The host (UTSJSBridge) attaches the activity and hands on its events.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import java.util.concurrent.CopyOnWriteArrayList

object UTSAndroid {
    private const val PERMISSION_REQUEST_CODE = 0x7554

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var uniActivity: Activity? = null

    private val activityResultListeners =
        CopyOnWriteArrayList<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

    private class PermissionRequest(
        val activity: Activity,
        val permissions: UTSArray<String>,
        val success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        val fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit,
    )

    private var pendingPermissionRequest: PermissionRequest? = null

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    /** Registers a listener for the results of activities started from the mini-program's activity. */
    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(callback)
    }

    fun getSystemPermissionDenied(context: Context, permissions: UTSArray<String>): UTSArray<String> =
        UTSArray(permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED })

    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean =
        getSystemPermissionDenied(context, permissions).isEmpty()

    /** Opens the app's page in the system settings, where the user grants permissions by hand. */
    fun gotoSystemPermissionActivity(context: Context, permissions: UTSArray<String>) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Asks the user for the permissions not yet granted. success(allRight, granted) when every one is granted (at once
     * when they already are) or some are; fail(doNotAskAgain, granted) when any is refused, doNotAskAgain when the
     * system will not ask for a refused one again.
     */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        fail: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit,
    ) {
        val denied = getSystemPermissionDenied(context, permissions)
        if (denied.isEmpty()) {
            success(true, UTSArray(permissions))
            return
        }
        pendingPermissionRequest = PermissionRequest(context, permissions, success, fail)
        context.requestPermissions(denied.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    // ---- the host's side ----

    internal fun attach(activity: Activity) {
        uniActivity = activity
        appContext = activity.applicationContext
    }

    internal fun detach(activity: Activity) {
        if (uniActivity === activity) uniActivity = null
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.forEach { it(requestCode, resultCode, data) }
    }

    internal fun dispatchRequestPermissionsResult(requestCode: Int) {
        val request = pendingPermissionRequest
        if (requestCode != PERMISSION_REQUEST_CODE || request == null) return
        pendingPermissionRequest = null
        val denied = getSystemPermissionDenied(request.activity, request.permissions)
        val granted = UTSArray(request.permissions.filter { it !in denied })
        if (denied.isEmpty()) {
            request.success(true, granted)
            return
        }
        if (granted.isNotEmpty()) request.success(false, granted)
        request.fail(denied.any { !request.activity.shouldShowRequestPermissionRationale(it) }, granted)
    }
}
