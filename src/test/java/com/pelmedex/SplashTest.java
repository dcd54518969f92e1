/*
 * Robolectric tests for RSPlashActivity, the launcher screen. They cover copying the bundled
 * main.obb asset into the OBB dir, the first-launch notice and permission request, the splash ad
 * that holds back the jump to the game activity, and the ad IDs read from shared preferences.
 * Device.setUp gives each test a fresh external dir and inline background tasks. The tests write
 * the app's private preferences file, named after the package, and expect the activity to act on
 * what they write.
 */
package com.pelmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renratia.Device;
import com.renratia.R;
import com.renratia.activity.RenraTiaNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Name of the file that the extraction is expected to produce in the app's OBB dir.
     */
    private static final String OBB = "main.1.com.renratia.obb";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private void grantStoragePermissions() {
        // Tests that grant these go straight to extraction. Without them, the first launch shows
        // the notice instead, as in firstLaunchShowsTheNoticeOnlyOnce.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    private void goOffline() {
        // A null active network makes AdInstanceImpl.okToShowAd false, so no splash ad is loaded
        // and the splash jumps without waiting.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static void idle(int seconds) {
        // idleFor runs every main-looper task due within that time. This includes results posted
        // back by the inline background work and the splash ad's delayed dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The activities the splash started, skipping the system's permission dialog. */
    private static Intent nextStartedActivity(RSPlashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Intents with neither a component nor data are dropped. The game intent has a component
        // and the app-details intent has data, so both are kept. Each call consumes one intent, so
        // a later null means nothing else was started.
        while (next != null && next.getComponent() == null && next.getData() == null) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    /** The splash's ad container, above the splash layout in its root layout. */
    private static ViewGroup adContainer(RSPlashActivity splash) {
        // This depends on the splash layout's child order, so reordering that layout breaks every
        // ad check here.
        ViewGroup rootLayout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) rootLayout.getChildAt(1);
    }

    private byte[] asset() throws IOException {
        try (InputStream in = app.getAssets().open("main.obb")) {
            // InputStream.readAllBytes needs Java 9 or later.
            return in.readAllBytes();
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Test
    public void offlineLaunchExtractsTheDataThenJumpsToTheGameOnceWithoutAnAd() throws IOException {
        grantStoragePermissions();
        goOffline();
        RSPlashActivity splash = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        idle(1);

        // The extracted file must hold exactly the asset's bytes.
        assertTrue(Arrays.equals(asset(), Files.readAllBytes(new File(app.getObbDir(), OBB).toPath())));
        // Zero children confirms that no ad view was loaded while offline.
        assertEquals(0, adContainer(splash).getChildCount());
        Intent next = nextStartedActivity(splash);
        assertEquals(RenraTiaNativeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The second lookup must find nothing, so the game was started exactly once.
        assertNull(nextStartedActivity(splash));
    }

    @Test
    public void leftoverOfTheSameSizeIsRenamedOthersRemovedAndAMatchIsNotExtractedAgain() throws IOException {
        grantStoragePermissions();
        goOffline();
        // Zeros with the asset's length give a file of the same size but different content.
        byte[] sameSize = new byte[asset().length];
        File leftover = new File(app.getObbDir(), "main.0.com.renratia.obb");
        File other = new File(app.getObbDir(), "other.obb");
        write(leftover, sameSize);
        write(other, new byte[3]);

        RSPlashActivity first = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        idle(1);
        // The OBB file now holds the zeros, so the leftover was renamed into place and not
        // replaced by a fresh copy: a same-size file counts as a match.
        assertTrue(Arrays.equals(sameSize, Files.readAllBytes(new File(app.getObbDir(), OBB).toPath())));
        assertFalse(leftover.exists());
        // Any other file in the OBB dir is expected to be deleted.
        assertFalse(other.exists());
        assertNotNull(nextStartedActivity(first));

        RSPlashActivity second = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        // With a matching file already present, the second launch creates no extraction task. The
        // field is readable because the test shares the activity's package.
        assertNull(second.extractTask);
        assertNotNull(nextStartedActivity(second));
    }

    @Test
    public void failedCopyShowsTheStatusAndDoesNotJump() throws IOException {
        grantStoragePermissions();
        goOffline();
        File blocked = new File(app.getObbDir(), OBB);
        // A non-empty directory sits at the OBB path, kept non-empty by the file inside it, so the
        // copy cannot write its file there and fails.
        assertTrue(blocked.mkdirs());
        write(new File(blocked, "keep"), new byte[1]);

        RSPlashActivity splash = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        idle(1);

        TextView status = splash.findViewById(R.id.ta_splashcontent1);
        // The failure status is compared word for word, so any change to the activity's text must
        // be mirrored here.
        assertEquals("存储空间不足，启动失败，请确保有足够内存空间", status.getText().toString());
        assertNull(nextStartedActivity(splash));
    }

    @Test
    public void firstLaunchShowsTheNoticeOnlyOnce() {
        // No permissions are granted and the preferences are fresh, so the notice is expected.
        RSPlashActivity splash = Robolectric.buildActivity(RSPlashActivity.class).setup().get();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.ta_splashpermission).getVisibility());
        assertEquals("感谢您使用Game ShellAPP", ((TextView) splash.findViewById(R.id.ta_splashtitle)).getText().toString());
        Spanned privacy = (Spanned) ((TextView) splash.findViewById(R.id.ta_splashcontent1)).getText();
        URLSpan[] links = privacy.getSpans(0, privacy.length(), URLSpan.class);
        // Two URL spans are expected in this order, and each is also checked by the text it
        // covers.
        assertEquals("http://product.vendor.example/privacy/gameshell.html", links[0].getURL());
        assertEquals("http://product.vendor.example/user/gameshell.html", links[1].getURL());
        assertEquals("《隐私政策》", privacy.subSequence(privacy.getSpanStart(links[0]), privacy.getSpanEnd(links[0])).toString());
        assertEquals("《用户协议》", privacy.subSequence(privacy.getSpanStart(links[1]), privacy.getSpanEnd(links[1])).toString());
        assertTrue(((TextView) splash.findViewById(R.id.ta_splashcontent2)).getText().toString().contains("存储空间"));

        splash.findViewById(R.id.ta_splashok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Request code 1024 is the code the next test passes back to onRequestPermissionsResult.
        assertEquals(1024, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(request.requestedPermissions));
        splash.findViewById(R.id.ta_splashexit).performClick();
        // The exit button finishes the splash without any permission result.
        assertTrue(splash.isFinishing());

        // Preferences survive between launches within one test. The later launch must keep the
        // notice INVISIBLE rather than GONE, and must request nothing.
        RSPlashActivity later = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        assertEquals(View.INVISIBLE, later.findViewById(R.id.ta_splashpermission).getVisibility());
        assertNull(shadowOf(later).getLastRequestedPermission());
    }

    @Test
    public void permissionResultGoesOnWhenGrantedAndOpensSettingsWhenRefusedWhileRequired() {
        // commit writes synchronously, so the activity built next sees both flags. rs_first false
        // skips the notice, and require_permission adds fine location to the request.
        prefs.edit().putBoolean("rs_first", false).putBoolean("require_permission", true).commit();

        RSPlashActivity granted = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(granted).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        int[] results = new int[3];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // All three results are granted and delivered directly, with the same request code and
        // array.
        granted.onRequestPermissionsResult(1024, request.requestedPermissions, results);
        // The loading status text is expected and the splash stays open.
        assertEquals("正在进行资源加载……", ((TextView) granted.findViewById(R.id.ta_splashcontent1)).getText().toString());
        assertFalse(granted.isFinishing());

        RSPlashActivity refused = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The second activity reuses the first request's permission array; only the results change
        // to denied.
        refused.onRequestPermissionsResult(1024, request.requestedPermissions, results);
        Intent settings = nextStartedActivity(refused);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.renratia", settings.getDataString());
        // After starting the app-details settings screen, the splash is expected to finish.
        assertTrue(refused.isFinishing());
    }

    @Test
    public void splashAdHoldsTheJumpUntilDismissedOrClicked() {
        // The network is left at Robolectric's connected default, so the splash ad loads.
        grantStoragePermissions();
        RSPlashActivity dismissed = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        idle(1);
        // One child in the container is the ad view.
        assertEquals(1, adContainer(dismissed).getChildCount());
        // While the ad is up, the jump waits.
        assertNull(nextStartedActivity(dismissed));
        // 3000 / 1000 gives 3 more seconds, 4 in all since launch, which is past the dismissal
        // delay.
        idle((int) (AdInstanceImpl.SPLASH_AD_MILLIS / 1000));
        assertNotNull(nextStartedActivity(dismissed));

        RSPlashActivity clicked = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        idle(1);
        // The click reaches AdCallback.onAdClicked, and the splash jumps without waiting for the
        // delay.
        adContainer(clicked).getChildAt(0).performClick();
        assertNotNull(nextStartedActivity(clicked));
    }

    @Test
    public void storedAdIdsAreUsedOnlyWhenAllFourAreSet() {
        // commit makes the values visible at once to the getters below.
        prefs.edit().putString("tt_key", "key").putString("tt_banner_id", "banner")
                .putString("tt_int_id", "int").putString("tt_splash_id", "splash").commit();
        // In each block getTTKey, the only getter given a context, is called first, and the three
        // context-free getters are checked after it.
        assertEquals("key", AdInstanceID.getTTKey(app));
        assertEquals("banner", AdInstanceID.getTTBanner());
        assertEquals("int", AdInstanceID.getTTInt());
        assertEquals("splash", AdInstanceID.getTTSplash());

        // Removing one ID makes all four fall back to the defaults, so stored IDs are used only as
        // a full set.
        prefs.edit().remove("tt_int_id").commit();
        assertEquals("YOUR_TT_APP_ID", AdInstanceID.getTTKey(app));
        assertEquals("YOUR_TT_BANNER_ID", AdInstanceID.getTTBanner());
        assertEquals("YOUR_TT_INTERSTITIAL_ID", AdInstanceID.getTTInt());
        assertEquals("YOUR_TT_SPLASH_ID", AdInstanceID.getTTSplash());
    }
}
