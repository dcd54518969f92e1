/*
 * The loop keeps one current activity. It acts on that activity, idles ten seconds, then builds
 * the next activity from the first started intent that names a component, and stops when none is
 * left. User actions are simulated only by tapping the notice's OK button and granting whatever
 * was last requested. Output goes to standard out: one screen dump per activity, then the
 * collected log lines.
 */
package com.renratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: runs the app on Robolectric as a device would, from the launcher activity on, with a
 * user who agrees to the notice and the permissions, and prints what each screen shows and what
 * reached the Unity stand-in. Not a test: it asserts nothing, and `mvn test` does not run it.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // The walk begins at whatever the manifest declares as the launcher, and its class is
        // loaded by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(activity);

        while (activity != null) {
            ShadowActivity shadow = shadowOf(activity);
            // This is null on screens without the button, and isShown is false while the notice is
            // hidden.
            View ok = activity.findViewById(R.id.ta_splashok);
            if (ok != null && ok.isShown()) {
                System.out.println("-- the user taps OK on the notice");
                ok.performClick();
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null) {
                System.out.println("-- the user grants " + Arrays.toString(request.requestedPermissions));
                // Permissions are granted in the shadow application too, so later permission
                // checks pass. A matching result is then delivered with the same request code.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                show(activity);
            }
            // Ten seconds covers the inline background work's posted results and the splash ad's
            // 3000 ms dismissal delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Intent next = shadow.getNextStartedActivity();
            // Intents without a component are skipped, such as the permission dialog or a
            // data-only settings intent. SplashTest keeps data intents, but this walk does not.
            while (next != null && next.getComponent() == null) {
                next = shadow.getNextStartedActivity();
            }
            // The walk ends at the first activity that started nothing that names a component.
            if (next == null) {
                System.out.println("-- " + activity.getClass().getSimpleName() + " starts nothing more");
                break;
            }
            System.out.println("-- " + activity.getClass().getSimpleName() + " starts " + next.getComponent().getClassName());
            // The next activity is built with the very intent that was started, so its extras
            // carry through.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            show(activity);
        }

        System.out.println("== What reached the Unity stand-in");
        // ShadowLog holds every line logged during the run, so this prints the whole session for
        // the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("  " + item.msg);
        }
        System.out.println("== What the ad network stand-in served");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdNetwork")) {
            System.out.println("  " + item.msg);
        }
    }

    private static void show(Activity activity) {
        System.out.println("== Screen " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Names are printed only for app resource IDs, whose top byte is 0x7f; for example
        // 0x7f0a0012 >>> 24 gives 0x7f. Framework and generated IDs get no name, which also avoids
        // getResourceEntryName throwing for an ID that is not a resource.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Sizes are the laid-out pixel width and height, and read 0x0 for a view that was never
        // laid out.
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
