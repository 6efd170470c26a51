// The start's Android system: it launches the activities and starts the services the app asks for (Robolectric
// only records those requests), finishes what finishes, answers permission requests as the user and the system
// would, and lets time pass on the main looper. Pickers and other apps' screens are not launched: the run plays them.
// Its document picker (DocumentsUI, with the provider of the files picked there) answers GET_CONTENT, plain or in a
// chooser; a singleTask activity brought forward clears the activities above it in its task. Other apps' screens that
// the app opens print what they see: the share sheet (what the receiving app reads through the URIs under the grant
// the intent carries), the package installer (the package it reads), Settings' overlay screen; another app's activity
// (WeChat's) is kept as played, for the run to answer.
package com.bradarex.tingnaoai.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;

import com.bradarex.tingnaoai.host.PickedFilesProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class SystemDriver {
    /** Screens the run plays itself (the media picker, the screen-capture consent; the file picker, another app's, too). */
    private static final List<String> PLAYED = Arrays.asList("com.luck.picture.lib.basic.PictureSelectorSupporterActivity");

    private final Application app;
    private final Consumer<String> out;
    /**
     * Activity controllers from back to front: the last one is on screen. One list holds both the
     * app's task and the mini-program's task, and syncTasks splits them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Holds at most one instance of each Service class, because startService reuses a running
     * instance.
     */
    private final List<Service> services = new ArrayList<>();
    /**
     * Compares by identity. The shadow keeps returning the same last request object, and this set
     * makes sure each request is answered only once.
     */
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Intents of screens the run plays, newest last. */
    public final List<Intent> played = new ArrayList<>();

    /** Told of each permission request the user answered: the activity and the request code. */
    private final java.util.function.BiConsumer<Activity, Integer> permissionsAnswered;

    public SystemDriver(Application app, Consumer<String> out, java.util.function.BiConsumer<Activity, Integer> permissionsAnswered) {
        this.app = app;
        this.out = out;
        this.permissionsAnswered = permissionsAnswered;
        // Installed at construction, so the app can resolve GET_CONTENT from its very first
        // screen.
        installDocumentPicker();
    }

    /** The system's document picker: resolveActivity finds it for GET_CONTENT; its provider serves what is picked. */
    private void installDocumentPicker() {
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        // Registering the component alone does not make it resolvable; the filter added below is
        // what lets resolveActivity match GET_CONTENT for any MIME type.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        // CATEGORY_DEFAULT is required because launch resolves implicit intents with
        // MATCH_DEFAULT_ONLY.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        // The provider serves files under its authority, so content URIs handed back from the
        // played picker can be queried and opened.
        Robolectric.setupContentProvider(PickedFilesProvider.class, PickedFilesProvider.AUTHORITY);
    }

    /** Every activity finishes and is destroyed, every service stops. */
    public void finishAll() {
        // Walks from the top down. finish is skipped for activities already finishing, but every
        // controller is still paused, stopped and destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) {
                c.get().finish();
            }
            c.pause().stop().destroy();
        }
        stack.clear();
        for (Service service : services) {
            service.onDestroy();
        }
        services.clear();
        // One idle lets messages posted during the teardown run before the run ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        // Searches from the top, so when several instances exist, the newest one of the type is
        // returned.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i).get())) {
                return (T) stack.get(i).get();
            }
        }
        return null;
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            list.add(c.get());
        }
        return list;
    }

    /** The system starts the activity an intent names or resolves to: that activity (null if none of the app's starts). */
    public Activity launch(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return null; // the permission dialog: answerPermissions plays the user
        }
        // A chooser wraps the real request in EXTRA_INTENT, and the checks below look at that
        // inner intent. played still records the intent exactly as it was sent, chooser included.
        Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
        if (asked != null && (Intent.ACTION_GET_CONTENT.equals(asked.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(asked.getAction()))) {
            played.add(intent);
            out.accept("system: the file picker opens (played by the run)");
            return null;
        }
        // asked differs from intent only for a chooser. So a share goes to the share sheet only
        // through a chooser; a bare SEND falls through to resolution further down.
        if (asked != null && asked != intent && (Intent.ACTION_SEND.equals(asked.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(asked.getAction()))) {
            shareSheet(asked);
            return null;
        }
        // The installer is only reported: it reads the package's URI through received, and no
        // activity starts.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(intent.getType())) {
            out.accept("system: the package installer opens, reads " + received(intent.getData(), intent));
            return null;
        }
        if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            played.add(intent);
            out.accept("system: Settings' overlay permission screen opens for " + intent.getData() + " (played by the run)");
            return null;
        }
        // An explicit intent keeps its component. An implicit one is resolved, and "nothing here
        // handles" is printed when no activity matches.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || info.activityInfo == null) {
                out.accept("system: nothing here handles " + intent);
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        boolean ours = app.getPackageName().equals(component.getPackageName());
        // The media picker, any MediaProjectionPermissionActivity and every other package's
        // activity are recorded in played instead of being started; the run answers them later.
        if (PLAYED.contains(component.getClassName()) || component.getClassName().endsWith(".MediaProjectionPermissionActivity") || !ours) {
            played.add(intent);
            // The app's own screens print the short class name, and other packages print
            // package/class.
            out.accept("system: " + (ours ? component.getShortClassName() : component.flattenToShortString()) + " opens (played by the run)");
            return null;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            out.accept("system: no activity " + component.getClassName());
            return null;
        }
        ActivityController<? extends Activity> existing = null;
        // The loop keeps the last match, which is the topmost instance of that class that is not
        // finishing.
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == type && !c.get().isFinishing()) {
                existing = c;
            }
        }
        // Reuse happens when the match is on top and the intent has SINGLE_TOP, when the intent
        // has REORDER_TO_FRONT, or when the manifest launch mode is anything but standard.
        // Example: a standard activity lower in the stack with no flags gets a new instance.
        boolean reuse = existing != null && (existing == stack.get(stack.size() - 1)
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                || launchMode(type) != ActivityInfo.LAUNCH_MULTIPLE);
        Activity previous = top();
        if (reuse) {
            // The target is not on top. A singleTask target first clears the activities above it;
            // then the current top is paused and stopped, and the target moves to the end and
            // restarts.
            if (existing != stack.get(stack.size() - 1)) {
                if (launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TASK) {
                    clearAbove(existing);
                }
                // clearAbove may already have destroyed and removed the old top; in that case
                // nothing is stopped here.
                if (previous != null && controllerOf(previous) != null) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                stack.remove(existing);
                stack.add(existing);
                existing.restart();
            } else {
                // Already on top, so it is only paused: onNewIntent then arrives between onPause
                // and onResume, as on a device.
                existing.pause();
            }
            existing.newIntent(intent).resume();
            out.accept("system: " + type.getSimpleName() + " comes forward with " + describe(intent));
            return existing.get();
        }
        // The old top is paused before the new activity is built, and stopped only after the new
        // one has been set up, the order the system uses.
        if (previous != null) {
            stack.get(stack.size() - 1).pause();
        }
        // The resolved component is written into the intent, so the new activity's getIntent()
        // names it.
        intent.setComponent(component);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        out.accept("system: " + type.getSimpleName() + " starts with " + describe(intent));
        // setup drives the new activity through create, start, postCreate, resume and visible;
        // anything it starts is only queued and is handled by settle.
        controller.setup();
        // The previous activity may have finished, or been removed, while the new one was set up;
        // only one that is still live and still on the stack is stopped.
        if (previous != null && stack.contains(controllerOf(previous)) && !previous.isFinishing()) {
            controllerOf(previous).stop();
        }
        return controller.get();
    }

    /** The share sheet: the user picks an app, which gets the shared intent and reads what it names. */
    private void shareSheet(Intent send) {
        StringBuilder s = new StringBuilder("system: the share sheet opens; the receiving app gets ").append(send.getType());
        if (send.getStringExtra(Intent.EXTRA_TEXT) != null) {
            s.append(" \"").append(send.getStringExtra(Intent.EXTRA_TEXT)).append('"');
        }
        List<android.net.Uri> streams = new ArrayList<>();
        // SEND carries a single URI in EXTRA_STREAM and SEND_MULTIPLE carries a list; when neither
        // is present, only the type and text are printed.
        if (Intent.ACTION_SEND.equals(send.getAction()) && send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class) != null) {
            streams.add(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(send.getAction()) && send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri.class) != null) {
            streams.addAll(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri.class));
        }
        for (android.net.Uri stream : streams) {
            s.append(", reads ").append(received(stream, send));
        }
        out.accept(s.toString());
    }

    /** What another app reads through a URI it was handed: the name and size, if the intent grants it reading. */
    private String received(android.net.Uri uri, Intent intent) {
        // A content URI without FLAG_GRANT_READ_URI_PERMISSION on the intent is reported as
        // unreadable; URIs with other schemes are read without this check.
        if ("content".equals(uri.getScheme()) && (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            return uri + " (no read grant: it may not read it)";
        }
        // The last path segment is the name used when there is no cursor or no DISPLAY_NAME
        // column.
        String name = uri.getLastPathSegment();
        // For schemes other than content the resource is null, which try-with-resources accepts,
        // and no query runs.
        try (android.database.Cursor cursor = "content".equals(uri.getScheme()) ? app.getContentResolver().query(uri, null, null, null, null) : null) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME) >= 0) {
                name = cursor.getString(cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME));
            }
        }
        // Any failure to open or read, a null stream included, goes into the returned text instead
        // of propagating.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            return name + " (" + in.readAllBytes().length + " bytes)";
        } catch (Exception e) {
            return name + " (not readable: " + e + ")";
        }
    }

    /** The system finishes the activities above a singleTask activity in its task (the mini-program's is its own). */
    private void clearAbove(ActivityController<? extends Activity> existing) {
        // Only activities on the same side as the target are cleared, because the mini-program's
        // activities form a task of their own. Activities on the other side stay on the stack even
        // when they sit above the target.
        boolean uni = isUni(existing.get());
        // Walks down from the top until it reaches the target, which must be on the stack.
        // Removing index i is safe because i only decreases afterwards.
        for (int i = stack.size() - 1; stack.get(i) != existing; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (isUni(c.get()) == uni && !c.get().isFinishing()) {
                stack.remove(i);
                c.get().finish();
                c.pause().stop().destroy();
                out.accept("system: " + c.get().getClass().getSimpleName() + " cleared (above "
                        + existing.get().getClass().getSimpleName() + " in its task)");
            }
        }
    }

    private static boolean isUni(Activity activity) {
        return activity.getClass().getName().startsWith("io.dcloud.feature.sdk.multi.DCUniMP");
    }

    /**
     * A class the package manager does not know counts as standard, so it is never reused by
     * launch mode.
     */
    private int launchMode(Class<?> type) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /**
     * Matches by identity; returns null once the activity has left the stack.
     */
    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        if (intent.getData() != null) {
            s.append(intent.getData()).append(' ');
        }
        if (intent.getExtras() != null) {
            s.append(new ArrayList<>(intent.getExtras().keySet()));
        }
        return s.length() == 0 ? "no data" : s.toString().trim();
    }

    /** Runs what is due on the main looper and carries out what the app asked the system for, until calm. */
    public void settle() {
        // Each round idles the looper, then carries out queued activity and service starts,
        // permission answers, stops, finishes and task moves. It returns after the first round
        // with no change; after 100 rounds that still change something, it throws instead of
        // looping forever.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            // Activities started while earlier ones are launched are queued again, and this same
            // loop drains them.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                launch(next);
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            // The |= form runs every step even after one has already reported a change.
            changed |= answerPermissions();
            changed |= destroyStopped();
            changed |= finishFinished();
            changed |= syncTasks();
            if (!changed) {
                return;
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    /** Lets time pass (delayed work runs), then settles; it passes in real time for the app's worker threads too. */
    public void advance(Duration duration) {
        // Time moves in 100 ms steps. Each step advances the looper's clock, settles, then sleeps
        // as long in wall time. Example: 250 ms runs the steps at t = 0, 100 and 200, so 300 ms
        // pass in all.
        long step = 100;
        for (long t = 0; t < duration.toMillis(); t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the remaining time is skipped.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void startService(Intent intent) {
        try {
            // The intent must name a component. Any failure, a missing component included, is
            // printed instead of thrown.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service running = null;
            for (Service s : services) {
                if (s.getClass() == type) {
                    running = s;
                }
            }
            // Only a new instance goes through create(); a running one gets just another
            // onStartCommand.
            if (running == null) {
                running = Robolectric.buildService(type, intent).create().get();
                services.add(running);
            }
            out.accept("system: service " + type.getSimpleName() + " starts");
            running.onStartCommand(intent, 0, services.size());
        } catch (Exception e) {
            out.accept("system: cannot start service " + intent + ": " + e);
        }
    }

    /** A service that stopped itself or that the app stopped is destroyed; its next start makes a new one. */
    private boolean destroyStopped() {
        List<String> stopped = new ArrayList<>();
        Intent stop;
        // Stop requests are drained first, and each one names a class. All running services of
        // that class are destroyed in the loop below.
        while ((stop = shadowOf(app).getNextStoppedService()) != null) {
            stopped.add(stop.getComponent().getClassName());
        }
        boolean changed = false;
        // Iterates a copy, because services is changed inside the loop.
        for (Service service : new ArrayList<>(services)) {
            if (shadowOf(service).isStoppedBySelf() || stopped.contains(service.getClass().getName())) {
                services.remove(service);
                service.onDestroy();
                out.accept("system: service " + service.getClass().getSimpleName() + " stopped");
                changed = true;
            }
        }
        return changed;
    }

    private boolean finishFinished() {
        boolean changed = false;
        // Iterates a copy, because finished controllers are removed from stack inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                // The activity below is restarted and resumed only when the finished one was on
                // top and the one below is not finishing itself.
                boolean wasTop = c == stack.get(stack.size() - 1);
                stack.remove(c);
                c.pause().stop().destroy();
                out.accept("system: " + c.get().getClass().getSimpleName() + " finished");
                if (wasTop && !stack.isEmpty()) {
                    ActivityController<? extends Activity> now = stack.get(stack.size() - 1);
                    if (!now.get().isFinishing()) {
                        now.restart().resume();
                    }
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Rebuilt by each syncTasks: the AppTask at a position in tasks is the one reported for the
     * controller at the same position in taskTops.
     */
    private final List<ActivityManager.AppTask> tasks = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> taskTops = new ArrayList<>();
    /**
     * Identity set that makes each activity's move to the back print only once.
     */
    private final java.util.Set<Activity> movedBack = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * The app's tasks as the system lists them, the front one first: the mini-program runs in a task of its own. A task
     * the app moves to the front comes forward; one it moves to the back is reported (the home screen shows).
     */
    private boolean syncTasks() {
        boolean changed = false;
        // Checks the tasks handed to ActivityManager last time for moveToFront. A task whose top
        // is still on the stack and not already on top is brought forward.
        for (int i = 0; i < tasks.size(); i++) {
            ActivityController<? extends Activity> c = taskTops.get(i);
            if (shadowOf(tasks.get(i)).hasMovedToFront() && stack.contains(c) && c != stack.get(stack.size() - 1)) {
                stack.get(stack.size() - 1).pause().stop();
                stack.remove(c);
                stack.add(c);
                c.restart().resume();
                out.accept("system: the task of " + c.get().getClass().getSimpleName() + " comes to the front");
                changed = true;
            }
        }
        // Only reported; the activities stay where they are on the stack.
        for (ActivityController<? extends Activity> c : stack) {
            if (shadowOf(c.get()).isTaskMovedToBack() && movedBack.add(c.get())) {
                out.accept("system: " + c.get().getClass().getSimpleName() + "'s task goes to the back");
            }
        }
        // Then the list is rebuilt from the stack. Scanning from the top, the first mini-program
        // activity and the first other activity each top a task, so the front task comes first.
        // Example: a stack of Main, UniA, UniB gives the tasks UniB, then Main.
        tasks.clear();
        taskTops.clear();
        ActivityController<? extends Activity> uni = null;
        ActivityController<? extends Activity> main = null;
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean isUni = stack.get(i).get().getClass().getName().startsWith("io.dcloud.feature.sdk.multi.DCUniMP");
            if (isUni && uni == null) {
                uni = stack.get(i);
                taskTops.add(uni);
            } else if (!isUni && main == null) {
                main = stack.get(i);
                taskTops.add(main);
            }
        }
        for (ActivityController<? extends Activity> c : taskTops) {
            ActivityManager.AppTask task = org.robolectric.shadows.ShadowAppTask.newInstance();
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            // topActivity and baseActivity both name the task's top class; a task's base is not
            // tracked separately.
            info.topActivity = new ComponentName(app, c.get().getClass());
            info.baseActivity = info.topActivity;
            shadowOf(task).setTaskInfo(info);
            tasks.add(task);
        }
        // A copy is handed over, so clearing tasks on the next sync leaves the list the app reads
        // unchanged.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(new ArrayList<>(tasks));
        return changed;
    }

    /**
     * The user grants what an activity asks for; the system still denies what it no longer grants to apps that
     * target API 33 or newer (broad storage reading), as it does on such a device.
     */
    private boolean answerPermissions() {
        boolean changed = false;
        // Only each activity's latest request is visible. A request object already in answered is
        // skipped, so each request is answered exactly once.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity shadow = shadowOf(c.get());
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request == null || !answered.add(request)) {
                continue;
            }
            int target = app.getApplicationInfo().targetSdkVersion;
            int[] results = new int[request.requestedPermissions.length];
            List<String> granted = new ArrayList<>();
            for (int i = 0; i < results.length; i++) {
                String permission = request.requestedPermissions[i];
                // READ_EXTERNAL_STORAGE is denied only when both the runtime SDK and the app's
                // targetSdkVersion are 33 or higher. Every other permission is granted.
                boolean denied = Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                        && Build.VERSION.SDK_INT >= 33 && target >= 33;
                results[i] = denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
                if (!denied) {
                    granted.add(permission);
                }
            }
            // The granted permissions are granted app-wide, so later checkSelfPermission calls
            // return granted.
            shadowOf(app).grantPermissions(granted.toArray(new String[0]));
            out.accept("user: answers " + Arrays.toString(request.requestedPermissions) + " → granted " + granted);
            // The result goes straight to the activity; the callback then hears the request code,
            // so the run knows which request was answered.
            c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            permissionsAnswered.accept(c.get(), request.requestCode);
            changed = true;
        }
        return changed;
    }
}
