/*
 * Robolectric tests for RenraTiaNativeActivity and the RenraTiaUnityInterface it delegates to.
 * They cover the view tree around the player, lifecycle and back-key forwarding, activity results,
 * the prompt slot, audio focus, the x86 one-pixel view, the kiosk reset receiver, OBB registration
 * and calls made from the Unity side. Player behaviour is observed only through log lines under
 * UnityPlayer.TAG, which ShadowLog collects. Several tests read fields such as mParentLayout
 * directly, which is why the tests share the activity's package.
 */
package com.renratia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmedex.AdInstanceID;
import com.renratia.broadcast.ZioskResetReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The game activity as the splash starts it. */
    private ActivityController<RenraTiaNativeActivity> launch() {
        // setup runs create, start, postCreate, resume and visible, so the player has already been
        // resumed on return.
        return Robolectric.buildActivity(RenraTiaNativeActivity.class, new Intent(app, RenraTiaNativeActivity.class)).setup();
    }

    private static void idle() {
        // Runs every main-looper task that is already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityLog() {
        List<String> lines = new ArrayList<>();
        // ShadowLog keeps every line from the current test, so tests compare list sizes or look at
        // the last entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The player's state as its last pause, resume or quit line reports it. */
    private static String playerState() {
        // Stays null when no state line has been logged.
        String state = null;
        for (String line : unityLog()) {
            // Later lines overwrite earlier ones, so the latest state wins. Other lines, such as
            // onKeyUp entries, are ignored.
            if (line.startsWith("pause") || line.startsWith("resume") || line.equals("quit")) {
                state = line;
            }
        }
        return state;
    }

    private static int gravity(View view) {
        // The cast requires the view to sit in a FrameLayout.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
    }

    @Test
    public void gameScreenHoldsThePlayerWithPromptAndBannerAboveIt() {
        ActivityController<RenraTiaNativeActivity> controller = launch();
        RenraTiaUnityInterface unity = controller.get().getUnityInterface();

        // The expected tree is content, then the parent layout, then the player, banner and prompt
        // in that order, with later children drawn on top.
        assertSame(unity.mParentLayout, ((FrameLayout) controller.get().findViewById(android.R.id.content)).getChildAt(0));
        assertSame(controller.get().getUnityPlayer(), unity.mParentLayout.getChildAt(0));
        assertSame(unity.mBannerLayout, unity.mParentLayout.getChildAt(1));
        assertSame(unity.mPromtLayout, unity.mParentLayout.getChildAt(2));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, gravity(unity.mBannerLayout));
        // By default the prompt slot holds an ImageView, the settings button that
        // settingsButtonOpensTheSettingsScreenWithItsExtras clicks.
        assertTrue(unity.mPromtLayout.getChildAt(0) instanceof ImageView);

        // This banner comes from AdInstanceImpl.activityResume on the first resume.
        View banner = unity.mBannerLayout.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        controller.pause();
        assertEquals(View.GONE, banner.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // On resume the banner is still in its container, so it is shown again and no second
        // banner is added.
        assertEquals(1, unity.mBannerLayout.getChildCount());
    }

    @Test
    public void lifecycleReachesThePlayerAndAPlayerPausedByUnityStaysPaused() {
        ActivityController<RenraTiaNativeActivity> controller = launch();
        RenraTiaNativeActivity game = controller.get();
        // launch() has already resumed the player.
        assertEquals("resume -> running", playerState());

        controller.pause();
        assertEquals("pause -> paused", playerState());
        // By the first pause, the first Tracker line is a session start for this activity.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.startsWith("send session_start activity=RenraTiaNativeActivity"));
        controller.resume();
        assertEquals("resume -> running", playerState());

        // A pause requested by Unity must survive an activity pause and resume; only resumeUnity
        // restarts the player.
        game.getUnityInterface().pauseUnity(game);
        controller.pause().resume();
        assertEquals("pause -> paused", playerState());
        game.getUnityInterface().resumeUnity(game);
        assertEquals("resume -> running", playerState());

        controller.pause().stop().destroy();
        // Full teardown ends with the player quitting.
        assertEquals("quit", playerState());
    }

    @Test
    public void backButtonFollowsTheListener() {
        RenraTiaNativeActivity game = launch().get();
        // The one-element array lets the anonymous listener read an answer that the test changes
        // later.
        final boolean[] answer = {true};
        game.getUnityInterface().setBackButtonListener(new RenraTiaUnityInterface.BackButtonListener() {
            @Override
            public boolean onBackButtonPressed() {
                return answer[0];
            }
        });
        int logged = unityLog().size();
        // With the listener answering true, both back events are consumed and nothing new reaches
        // the player log.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(logged, unityLog().size());
        game.onBackPressed();
        assertFalse(game.isFinishing());

        answer[0] = false;
        game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // KEYCODE_BACK is 4. With the listener answering false, the up event goes on to the
        // player, which logs that it took it.
        assertEquals("onKeyUp 4 taken=true", unityLog().get(unityLog().size() - 1));
        game.onBackPressed();
        // onBackPressed now lets super run, and that finishes the activity.
        assertTrue(game.isFinishing());

        RenraTiaNativeActivity withoutListener = launch().get();
        // With no listener set, the outcome is the same as a false answer.
        withoutListener.onBackPressed();
        assertTrue(withoutListener.isFinishing());
    }

    @Test
    public void activityObserverHearsActivityResults() {
        RenraTiaNativeActivity game = launch().get();
        final List<String> heard = new ArrayList<>();
        game.getUnityInterface().setActivityObserver(new ActivityObserver() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                heard.add(activity.getClass().getSimpleName() + " " + requestCode + " " + resultCode + " " + data.getAction());
            }
        });
        game.startActivityForResult(new Intent(game, TocaSettingsActivity.class), 7);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK, new Intent("done"));
        // Request code 7, RESULT_OK as -1 and the result intent's action must all reach the
        // observer unchanged.
        assertEquals("[RenraTiaNativeActivity 7 -1 done]", heard.toString());
    }

    @Test
    public void promoteCountPutsThePromoteUnitInThePromptSlot() {
        // commit comes first because launch reads the count.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("promote_count", 1).commit();
        RenraTiaUnityInterface unity = launch().get().getUnityInterface();
        assertEquals(1, unity.mPromtLayout.getChildCount());
        // The promote unit replaces the settings button: there is one child, a TextView whose text
        // carries the promote ID.
        assertEquals("AD " + AdInstanceID.getTTInt(), ((TextView) unity.mPromtLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsButtonOpensTheSettingsScreenWithItsExtras() {
        RenraTiaNativeActivity game = launch().get();
        // Child 0 is the settings ImageView.
        game.getUnityInterface().mPromtLayout.getChildAt(0).performClick();

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(TocaSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Seven extras, one for each name in TocaSettingsActivity.EXTRAS.
        assertEquals(7, intent.getExtras().size());
        TocaSettingsActivity settings = Robolectric.buildActivity(TocaSettingsActivity.class, intent).setup().get();
        TextView shown = (TextView) ((FrameLayout) settings.findViewById(android.R.id.content)).getChildAt(0);
        // Every value is empty, and the text is compared exactly, trailing newline included.
        assertEquals("com.renratia.settings.json: \nunityVersion: \ngrowtoolVersion: \ncrosspromoMode: \n"
                + "analyticsMode: \nsdk: \nparentsUrl: \n", shown.getText().toString());
    }

    @Test
    public void audioFocusGainAndLossReachUnity() {
        RenraTiaNativeActivity game = launch().get();
        ShadowAudioManager audio = shadowOf(game.getSystemService(AudioManager.class));
        // The listener is the one registered during launch.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Each focus change is sent to Unity as a message that names the constant.
        assertEquals("UnitySendMessage TocaGrowTool.OnAudioFocusChange(AUDIOFOCUS_GAIN)", unityLog().get(unityLog().size() - 1));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("UnitySendMessage TocaGrowTool.OnAudioFocusChange(AUDIOFOCUS_LOSS)", unityLog().get(unityLog().size() - 1));
        // The listener abandoned by then must be the same one that was registered.
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
    }

    private static int onePixelViews(FrameLayout parent) {
        int count = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Only direct children that are ImageViews with 1x1 layout params are counted.
            if (child instanceof ImageView && child.getLayoutParams().width == 1 && child.getLayoutParams().height == 1) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void onePixelViewIsAddedOnX86Only() {
        // An ABI list containing x86 gives one such view and an arm-only list gives none. Each
        // launch() builds a new activity, which sees the list set just before it.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "x86"});
        assertEquals(1, onePixelViews(launch().get().getUnityInterface().mParentLayout));
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertEquals(0, onePixelViews(launch().get().getUnityInterface().mParentLayout));
    }

    @Test
    public void kioskResetFinishesTheGameAndTheReceiverStopsWithIt() {
        ActivityController<RenraTiaNativeActivity> controller = launch();
        // The app-wide broadcast reaches the receiver that the game registered, and idle()
        // delivers it.
        app.sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
        idle();
        assertTrue(controller.get().isFinishing());

        controller.pause().stop().destroy();
        // After destroy no receiver remains for the action, so the game unregisters it during
        // teardown.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ZioskResetReceiver.ACTION_RESET)).isEmpty());
    }

    @Test
    public void thalesObbOnTheSearchPathsIsRegisteredWithThePlayer() throws Exception {
        // A mounted state and a file named main.1.<package>.obb under external storage's
        // Android/obb are what this test places on the search paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb");
        assertTrue(obbDir.mkdirs());
        File obb = new File(obbDir, "main.1.com.renratia.obb");
        assertTrue(obb.createNewFile());
        launch();

        // After the static hook runs, the path field must hold the file's canonical path and the
        // player log must show a nativeFile line for it.
        RenraTiaUnityInterface.__thalesHack();
        assertEquals(obb.getCanonicalPath(), RenraTiaUnityInterface.thalesOBBPath);
        assertTrue(unityLog().contains("nativeFile " + obb.getCanonicalPath()));
    }

    @Test
    public void unityCalledPromptAndListeners() {
        ActivityController<RenraTiaNativeActivity> controller = launch();
        RenraTiaUnityInterface unity = controller.get().getUnityInterface();
        final List<String> heard = new ArrayList<>();
        unity.addUIChangeListener(new RenraTiaUnityInterface.UIChangeListener() {
            @Override
            public void uiChanged(int visibility) {
            }

            @Override
            public void configurationChanged(Configuration config) {
                heard.add("configuration " + config.orientation);
            }
        });
        unity.addLifecycleEventListener(new RenraTiaUnityInterface.LifecycleEventListener() {
            @Override
            public void onActivityResume() {
                heard.add("resume");
            }

            @Override
            public void onActivityPause() {
                heard.add("pause");
            }

            @Override
            public void onActivityDestroy() {
                heard.add("destroy");
            }
        });

        // With false, the prompt slot is emptied and the banner moves to top right. idle() lets
        // any posted work run before the checks.
        unity.showPromptFromUnity(false);
        idle();
        assertEquals(0, unity.mPromtLayout.getChildCount());
        assertEquals(Gravity.TOP | Gravity.RIGHT, gravity(unity.mBannerLayout));
        unity.showPromptFromUnity(true);
        idle();
        assertEquals(1, unity.mPromtLayout.getChildCount());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, gravity(unity.mBannerLayout));

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Orientation 2 is ORIENTATION_LANDSCAPE. The listeners were added after launch, so no
        // resume entry comes before the configuration entry.
        controller.configurationChange(landscape);
        controller.pause().resume().pause().stop().destroy();
        // stop yields no listener entry, so the expected sequence holds only the pause, resume and
        // destroy events.
        assertEquals("[configuration 2, pause, resume, pause, destroy]", heard.toString());
    }
}
