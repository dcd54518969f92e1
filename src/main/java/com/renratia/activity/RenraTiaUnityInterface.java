/*
 * Runs a Unity player inside a host Activity that implements UnityContainer. The activity forwards
 * each lifecycle, key, focus and configuration callback to the matching Before/After-super method
 * here. onCreateBeforeSuper must run first: it creates the UnityPlayer and stores it in the
 * container. onCreateAfterSuper then builds the view tree, the audio manager and both listener
 * sets, which later calls rely on. Audio focus is requested on start and resume and abandoned on
 * stop, pause and destroy, and each gain or loss is relayed to Unity through UnityMessenger. The
 * layout stacks the player, a banner slot and a prompt slot in one FrameLayout, and a boolean
 * resource flag can start a filesystem search for an OBB file that is registered with the player
 * by reflection.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;
import com.pelmedex.AdInstanceImpl;
import com.renratia.Logging;
import com.renratia.broadcast.ZioskResetReceiver;
import com.renratia.plugin.Tracker;
import com.renratia.tracking.AnalyticsSessionTracker;
import com.renratia.utils.ResourceUtil;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RenraTiaUnityInterface {
    final static String TAG = RenraTiaUnityInterface.class.getSimpleName();
    /**
     * Points to the interface whose onCreateBeforeSuper ran most recently.
     */
    static RenraTiaUnityInterface currentActivity;

    private UnityContainer unityContainer;
    private Activity activity;
    /**
     * pauseUnity clears this and resumeUnity sets it, so onResumeAfterSuper does not resume a
     * player that was explicitly held paused.
     */
    private boolean shouldResumeUnity = true;
    private Set<UIChangeListener> uiChangeListeners;
    private Set<LifecycleEventListener> lifeCycleEventListeners;
    private ZioskResetReceiver zioskResetReceiver;
    private BackButtonListener backButtonListener;
    private ActivityObserver mObserver;
    private AudioManager mAudioManager;

    /**
     * The constructor sets this to the most recently constructed interface; the static OBB hook
     * dereferences it, so an instance must exist before that hook runs.
     */
    private static RenraTiaUnityInterface instance;

    /**
     * Holds the canonical path of the OBB file found by the search, and stays null when none is
     * found.
     */
    public static String thalesOBBPath;


    // Mask : AUDIOFOCUS_NONE = 0 ; AUDIOFOCUS_GAIN = 1 ;
    // AUDIOFOCUS_GAIN_TRANSIENT = 2
    // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK = 3
    // AUDIOFOCUS_LOSS = -1
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A gain tells Unity that focus is back. All three loss kinds, including the duckable
            // and transient ones, reach Unity as one loss message, and focus is then abandoned.
            // Focus is therefore taken again only by the next requestAudioFocus call, from onStart
            // or onResumeAfterSuper.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN :
                    UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_AUDIOFOCUS_CHANGE, UnityMessenger.CONTROLLER_AUDIOFOCUS_GAIN_MESSAGE);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK :
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT :
                case AudioManager.AUDIOFOCUS_LOSS :
                    UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_AUDIOFOCUS_CHANGE, UnityMessenger.CONTROLLER_AUDIOFOCUS_LOSS_MESSAGE);
                    mAudioManager.abandonAudioFocus(this);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The layouts start as null; setView and addPromtView create them later, and they test for
     * null so that each layout is built only once.
     */
    public RenraTiaUnityInterface() {
        instance = this;
        mParentLayout = null;
        mBannerLayout = null;
        mPromtLayout = null;
    }

    /**
     * Implemented by the host activity, which owns the UnityPlayer and this interface.
     * onCreateBeforeSuper casts the activity to it without a check, so a host that does not
     * implement it fails there with ClassCastException.
     */
    interface UnityContainer {
        void setUnityPlayer(UnityPlayer player);
        UnityPlayer getUnityPlayer();
        RenraTiaUnityInterface getUnityInterface();
    }

    /**
     * Returns null for a null activity or for one that is not a UnityContainer, instead of
     * throwing.
     */
    public static RenraTiaUnityInterface getInstanceFromActivity(Activity activity) {
        if (activity != null && (activity instanceof UnityContainer)) {
            return ((UnityContainer) activity).getUnityInterface();
        }
        else {
            return null;
        }
    }

    /**
     * While a listener is set, onKeyDown swallows back presses, and onKeyUp and onBackPressed ask
     * the listener whether the back event was consumed.
     */
    public interface BackButtonListener {
        boolean onBackButtonPressed();
    }

    /**
     * Receives the raw system UI visibility flags from the decor view, and each new Configuration
     * before Unity sees it.
     */
    public interface UIChangeListener {
        void uiChanged (int visibility);
        void configurationChanged (Configuration config);
    }

    public interface LifecycleEventListener {
        void onActivityResume ();
        void onActivityPause ();
        void onActivityDestroy ();

        /**
         * Codes passed to callLifeCycleListeners to choose which callback to fire; any other value
         * fires nothing.
         */
        int RESUME = 1;
        int PAUSE = 2;
        int DESTROY = 3;
    }

    /**
     * Must run before the activity's super.onCreate. requestWindowFeature only works before
     * content is set, and the player has to be in the container before onCreateAfterSuper reads it
     * back. The OBB search runs here only when the boolean resource flag is true.
     */
    public void onCreateBeforeSuper(Activity activity) {
        this.activity = activity;
        currentActivity = this;
        this.unityContainer = (UnityContainer) activity;

        UnityPlayer mUnityPlayer = new UnityPlayer(activity);
        this.unityContainer.setUnityPlayer(mUnityPlayer);

        if (ResourceUtil.getResourceBoolean(activity, "build_for_thales")) {
            __thalesHack();
        }

        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // onDestroyBeforeSuper stops and drops this receiver.
        this.zioskResetReceiver = new ZioskResetReceiver();
        this.zioskResetReceiver.start(activity);

    }

    public void onCreateAfterSuper () {
        UnityPlayer mUnityPlayer = this.unityContainer.getUnityPlayer();

        this.activity.getWindow().takeSurface(null);
        this.activity.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        this.activity.getWindow().setFormat(PixelFormat.RGB_565);
        this.activity.getWindow().setBackgroundDrawableResource(android.R.color.white);

        // gles_mode comes from the player's own settings and falls back to 1 when absent.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);

        View playerView = mUnityPlayer.getView();
        playerView.setBackgroundColor(this.activity.getResources().getColor(android.R.color.white));
        playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // setView wraps the player in the parent FrameLayout and adds the banner and prompt slots,
        // so it must run before any banner or prompt call.
        this.setView(playerView);

        playerView.requestFocus();

        mAudioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);

        // Both listener sets are created only here (the UI set inside SetupUiChangeListener), so
        // the add and remove methods need onCreateAfterSuper to have run first.
        this.lifeCycleEventListeners = new HashSet<>();
        this.SetupUiChangeListener();

        AnalyticsSessionTracker.init(this.activity);
        // Needs mAudioManager, which is assigned a few lines above.
        requestAudioFocus();
    }

    /**
     * Can be called from a non-UI thread; posting to the decor view runs the view changes on the
     * UI thread. Showing refills the prompt and moves the banner to the bottom, while hiding
     * empties the prompt slot and moves the banner to the top right.
     */
    public void showPromptFromUnity(final boolean show) {
        Log.d("AdInstanceImpl", "showPromptFromUnity");
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    Log.d("AdInstanceImpl", "doShowPrompt");
                    addPromtView();
                }
                else {
                    removePromtView();
                }
            }
        });
    }

    public void onStart () {
        requestAudioFocus();
    }

    public void onStop () {
        abandonAudioFocus();
    }

    /**
     * Sets ignore duplicates, so adding the same listener twice still yields one callback per
     * event.
     */
    public void addUIChangeListener(UIChangeListener listener) {
        this.uiChangeListeners.add(listener);
    }

    public void removeUIChangeListener(UIChangeListener listener) {
        this.uiChangeListeners.remove(listener);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        this.lifeCycleEventListeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        this.lifeCycleEventListeners.remove(listener);
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null turns back-button
     * interception off.
     */
    public void setBackButtonListener(BackButtonListener listener) {
        this.backButtonListener = listener;
    }

    /**
     * Listeners hear DESTROY before the activity's own teardown. The receiver field is nulled, so
     * a second call skips stopping it.
     */
    public void onDestroyBeforeSuper() {
        this.callLifeCycleListeners(LifecycleEventListener.DESTROY);

        if (this.zioskResetReceiver != null) {
            this.zioskResetReceiver.stop();
        }
        this.zioskResetReceiver = null;

    }

    FrameLayout mParentLayout;
    FrameLayout mBannerLayout;
    FrameLayout mPromtLayout;

    /**
     * Empties the prompt slot but keeps the slot itself, then moves the banner to the top right;
     * needs setView to have built both layouts.
     */
    public void removePromtView() {
        mPromtLayout.removeAllViews();
        addBannerView(false);
    }

    /**
     * Quits the player after super.onDestroy; onPauseBeforeSuper may already have quit it if the
     * activity was finishing.
     */
    public void onDestroyAfterSuper() {
        abandonAudioFocus();
        this.unityContainer.getUnityPlayer().quit();
    }

    /**
     * Steps run in this order: listeners first, then the Adjust pause (only while the SDK is
     * enabled), then the flush of cached tracking data, then focus release and the player pause.
     * Exceptions from the flush are logged and swallowed so that pausing continues. A finishing
     * activity also quits the player here.
     */
    public void onPauseBeforeSuper() {
        this.callLifeCycleListeners(LifecycleEventListener.PAUSE);

        if (Adjust.isEnabled()) {
            Adjust.onPause();
        }

        try {
            Tracker.sendCachedData();
        }
        catch (Exception spx) {
            Log.i("spx", " spxed " + spx.getMessage() + " \n ");
        }

        abandonAudioFocus();
        this.unityContainer.getUnityPlayer().pause();

        if (this.activity.isFinishing()) {
            this.unityContainer.getUnityPlayer().quit();
        }
    }

    /**
     * Hands pause to the ad layer and releases focus again after super.onPause; the returned
     * status is ignored.
     */
    public void onPauseAfterSuper() {

        AdInstanceImpl.activityPause(this.activity);
        abandonAudioFocus();
    }

    public void onResumeBeforeSuper() {
        Adjust.onResume();
        // Listeners hear RESUME before super.onResume.
        this.callLifeCycleListeners(LifecycleEventListener.RESUME);
    }

    public void onResumeAfterSuper() {
        // Hands the banner slot to the ad layer, takes audio focus again and re-applies immersive
        // mode. It then resumes the player unless pauseUnity is holding it paused.
        AdInstanceImpl.activityResume(this.activity, mBannerLayout);

        requestAudioFocus();

        ViewUtil.enableImmersive(this.activity);
        if (this.shouldResumeUnity) {
            this.unityContainer.getUnityPlayer().resume();
        }
    }

    /**
     * Sets the flag at once on the calling thread and queues the pause on the UI thread of the
     * given activity. The flag stops later onResumeAfterSuper calls from undoing the pause until
     * resumeUnity runs.
     */
    public void pauseUnity (Activity context) {
        Logging.log(TAG, "pauseUnity");
        this.shouldResumeUnity = false;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RenraTiaUnityInterface.this.unityContainer.getUnityPlayer().pause();
            }
        });
    }

    /**
     * Allows resuming in onResumeAfterSuper again and queues an immediate resume on the UI thread.
     */
    public void resumeUnity (Activity context) {
        Logging.log(TAG, "resumeUnityFromBackgroundThread");
        this.shouldResumeUnity = true;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RenraTiaUnityInterface.this.unityContainer.getUnityPlayer().resume();
            }
        });
    }

    /**
     * Does nothing before onCreateAfterSuper creates the set, or when the set is empty. Null
     * entries are skipped, and listeners run in HashSet iteration order, which is not fixed.
     */
    private void callLifeCycleListeners (int type) {
        if (this.lifeCycleEventListeners != null && this.lifeCycleEventListeners.size() > 0) {
            for (LifecycleEventListener listener : this.lifeCycleEventListeners) {
                if (listener != null) {
                    switch (type) {
                        case LifecycleEventListener.RESUME:
                            listener.onActivityResume();
                            break;
                        case LifecycleEventListener.PAUSE:
                            listener.onActivityPause();
                            break;
                        case LifecycleEventListener.DESTROY:
                            listener.onActivityDestroy();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the UI listener set and installs a decor-view visibility listener. That listener
     * first passes the new flags to each UI listener, then re-enters immersive mode whenever the
     * fullscreen bit is clear.
     */
    private void SetupUiChangeListener() {
        this.uiChangeListeners = new HashSet<>();

        View decorView = this.activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                for (UIChangeListener listener: RenraTiaUnityInterface.this.uiChangeListeners) {
                    if (listener != null) {
                        listener.uiChanged(visibility);
                    }
                }

                // Fullscreen flag cleared: go immersive again
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // Example: visibility 0 (bars shown) has the fullscreen bit clear, so
                    // immersive mode is re-applied on KitKat and later; on earlier versions the
                    // flags are only forwarded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Logging.log(TAG, "onSystemUiVisibilityChange() -> Enabling Immersive Again");
                        ViewUtil.enableImmersive(RenraTiaUnityInterface.this.activity);
                    }
                } else {
                    switch (visibility) {
                        case View.SYSTEM_UI_FLAG_LOW_PROFILE:
                            Logging.log(TAG, "onSystemUiVisibilityChange(System UI Flag Low Profile");
                            break;

                        case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
                            Logging.log(TAG, "onSystemUiVisibilityChange(System UI Flag Hide Navigation");
                            break;

                        default:
                            Logging.log(TAG, "onSystemUiVisibilityChange(" + visibility + ")");
                            break;
                    }

                }
            }
        });
    }

    /**
     * Forwards the configuration to the UI listeners before super. Unlike callLifeCycleListeners
     * it does not skip null entries, and it needs the set created by onCreateAfterSuper.
     */
    public void onConfigurationChangedBeforeSuper(Configuration newConfig) {
        if(this.uiChangeListeners.size() > 0) {
            for(RenraTiaUnityInterface.UIChangeListener listener : this.uiChangeListeners) {
                listener.configurationChanged(newConfig);
            }
        }
    }

    public void onConfigurationChangedAfterSuper(Configuration newConfig) {
        // Unity receives the configuration after super has applied it.
        this.unityContainer.getUnityPlayer().configurationChanged(newConfig);
    }

    public void onWindowFocusChangedBeforeSuper(boolean hasFocus) {
        // Only a focus gain re-applies immersive mode; both gains and losses reach the player
        // after super.
        if (hasFocus) {
            ViewUtil.enableImmersive(this.activity);
        }
    }

    public void onWindowFocusChangedAfterSuper(boolean hasFocus) {
        this.unityContainer.getUnityPlayer().windowFocusChanged(hasFocus);
    }

    /**
     * With a back listener set, back key-downs are consumed here and never reach Unity, which
     * leaves the decision to onKeyUp. Every other key, and back with no listener, goes to the
     * player.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK && backButtonListener != null) {
            Logging.log(TAG, "onKeyDown(" + keyCode + ", " + event.getAction() + ") -> Swallowing input to not let it propagate.");
            ret = true;
        } else {
            ret = this.unityContainer.getUnityPlayer().onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * On back key-up the listener is asked, and only a true answer consumes the event. Otherwise
     * the event still goes to the player, like any other key.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logging.log(TAG, "onKeyUp(" + keyCode + ", " + event.getAction() + ") -> Back button hit");
            if (backButtonListener != null) {
                if(backButtonListener.onBackButtonPressed()){
                    return true;
                }
            }
        }
        return this.unityContainer.getUnityPlayer().onKeyUp(keyCode, event);
    }

    public boolean onBackPressed() {
        Logging.log(TAG, "onBackPressed()");
        // Returns false when no listener is set, so the caller can tell that the back press was
        // not handled.
        return backButtonListener != null && backButtonListener.onBackButtonPressed();
    }

    /**
     * Passes results to the observer along with the stored activity; without an observer the
     * result is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mObserver != null) {
            mObserver.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("unused")
    public void setActivityObserver(ActivityObserver observer) {
        this.mObserver = observer;
    }


    /**
     * Requests permanent music-stream focus through the shared listener and returns true only when
     * it is granted. Needs mAudioManager from onCreateAfterSuper.
     */
    private boolean requestAudioFocus() {
        int status = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Abandoning through the same listener object releases the focus that requestAudioFocus took.
     */
    private boolean abandonAudioFocus() {
        int status = mAudioManager.abandonAudioFocus(mAudioFocusListener);
        return status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    /**
     * Runs the OBB search on the static instance. Any reflective or I/O failure only has its stack
     * trace printed, so startup goes on. It is called from onCreateBeforeSuper after the player is
     * stored, which the reflective registration needs.
     */
    public static void __thalesHack() {

        try {
            instance.findAndRegisterThalesOBB();
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an ordered list of candidate directories: first under external storage when it is
     * mounted, then under the app's external files directory, then fixed system and root
     * locations. Each directory is searched recursively for the expansion file name. The first hit
     * is stored in the static path field and passed to the player's private nativeFile method, and
     * no later directory is searched. If the package info lookup fails, nothing is searched.
     */
    private void findAndRegisterThalesOBB() throws IOException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The file name looks like main.<versionCode>.<packageName>.obb,
        // where the version code is the one of the installed package.
        String packageName = this.activity.getPackageName();
        int versionCode = 0;
        try {
            // Uses the installed package's version code, so the file name follows the running
            // version.
            versionCode = this.activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logging.logError(TAG, "OBB registration: Error when trying to find package info");
            return;
        }
        List<String> searchPaths = new ArrayList<>();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String externalStorage = Environment.getExternalStorageDirectory().getCanonicalPath();
            searchPaths.add(externalStorage + "/Android/obb/thales/content");
            searchPaths.add(externalStorage + "/Android/thales/content");
            searchPaths.add(externalStorage + "/thales/content/Android/obb");
            searchPaths.add(externalStorage + "/Android/obb");
            searchPaths.add(externalStorage + "/thales/content/Android");
            searchPaths.add(externalStorage + "/Android");
            searchPaths.add(externalStorage + "/thales/content");
            searchPaths.add(externalStorage + "/thales");

            // getExternalFilesDir can return null, and then the app-specific candidates are
            // skipped.
            File externalFilesDirFile = this.activity.getExternalFilesDir(null);
            if (externalFilesDirFile != null) {
                String externalFilesDir = externalFilesDirFile.getCanonicalPath();
                // The app's own external files directory
                searchPaths.add(externalFilesDir + "/Android/obb/thales/content");
                searchPaths.add(externalFilesDir + "/Android/thales/content");
                searchPaths.add(externalFilesDir + "/thales/content/Android/obb");
                searchPaths.add(externalFilesDir + "/Android/obb");
                searchPaths.add(externalFilesDir + "/thales/content/Android");
                searchPaths.add(externalFilesDir + "/Android");
                searchPaths.add(externalFilesDir + "/thales/content");
                searchPaths.add(externalFilesDir + "/thales");
                searchPaths.add(externalFilesDir);
            }
        }

        // Fixed system locations
        searchPaths.add("/system/glibc/Android/obb/thales/content");
        searchPaths.add("/system/glibc/Android/thales/content");
        searchPaths.add("/system/glibc/thales/content/Android/obb");
        searchPaths.add("/system/glibc/thales/content/Android");
        searchPaths.add("/system/glibc/thales/content");
        searchPaths.add("/system/glibc/thales");

        searchPaths.add("/thales/content/Android/obb");
        searchPaths.add("/thales/content");
        searchPaths.add("/thales");

        // Example: version 42 of package com.example.app gives main.42.com.example.app.obb.
        String obbNameToFind = "main." + versionCode + "." + packageName + ".obb";

        for (String pathEntry : searchPaths) {
            Log.d(TAG, "***** Looking for " + obbNameToFind + " in: " + pathEntry);

            // A null result means the name is nowhere under this directory, or the directory is
            // missing or unreadable.
            String obbPath = findFirstFileRecursively(pathEntry, obbNameToFind);
            if (obbPath == null) {
                // Try again, now including a directory named 'packageName'
                Log.d(TAG, "***** Looking for " + obbNameToFind + " in: " + pathEntry + "/" + packageName);
                obbPath = findFirstFileRecursively(pathEntry + "/" + packageName + "/", obbNameToFind);
            }

            if (obbPath != null) {
                Log.d(TAG, "***** Found OBB at: " + obbPath);
                thalesOBBPath = obbPath;

                // Register the OBB file with Unity through the private nativeFile method of UnityPlayer.
                Method nativeFileMethod = UnityPlayer.class.getDeclaredMethod("nativeFile", String.class);
                nativeFileMethod.setAccessible(true);
                nativeFileMethod.invoke(unityContainer.getUnityPlayer(), obbPath);
                // Stops at the first match, so earlier search paths take precedence.
                break;
            }
        }
    }

    /**
     * Searches depth-first in listFiles order. It returns the canonical path of the first regular
     * file whose name matches exactly, and descends into each directory as it meets one. Returns
     * null for a missing path, a non-directory, an unreadable directory (listFiles gives null) or
     * no match.
     */
    private String findFirstFileRecursively(String path, String fileToFind) throws IOException {
        File pathFile = new File(path);
        if (pathFile.exists() && pathFile.isDirectory()) {
            Log.i(TAG, "***** Directory [" + pathFile.getCanonicalPath() + "] exists, scanning for obb.");
            File[] filesInPath = pathFile.listFiles();

            if (filesInPath == null) {
                Log.w(TAG, "Could not list directory: [" + pathFile.getCanonicalPath() + "] read permission might be missing.");
            } else {
                for (File fileEntry : filesInPath) {
                    if (fileEntry.exists()) {
                        if (fileEntry.isFile() && fileEntry.getName().equals(fileToFind)) {
                            return fileEntry.getCanonicalPath();
                        } else if (fileEntry.isDirectory()) {
                            String found = findFirstFileRecursively(fileEntry.getCanonicalPath(), fileToFind);
                            if (found != null) {
                                return found;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The player sits at index 0 of mParentLayout, and the banner and prompt slots added by
     * addPromtView come after it, so they draw over the game.
     */
    private void setView(View playerView) {

        mParentLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mParentLayout.addView(playerView, 0, lp);
        activity.setContentView(mParentLayout);

        addPromtView();

        // When the primary ABI is x86, a 1x1 ImageView is also added to the parent, queued on the
        // UI thread through X86HackPixelRunnable.
        if (Build.SUPPORTED_ABIS[0].startsWith("x86")) {
            ImageView pixel = new ImageView(activity);
            pixel.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            activity.runOnUiThread(new X86HackPixelRunnable(this, mParentLayout, pixel));
        }
    }

    /**
     * Creates the banner slot on the first call only, then sizes and places it on every call.
     * Width is the full screen when 300dp would not fit, otherwise 288dp. Density 2 at 1080px wide
     * gives 600 <= 1080, so 576px; density 3 at 720px wide gives 900 > 720, so 720px. bottom=true
     * centers the slot at the bottom, and false pins it to the top right.
     */
    private void addBannerView(boolean bottom) {

        if (mBannerLayout == null) {
            mBannerLayout = new FrameLayout(activity);
            mParentLayout.addView(mBannerLayout);
        }
        int w;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        if (metrics.density * 300.0f > metrics.widthPixels) {
            w = metrics.widthPixels;
        } else {
            w = (int) (metrics.density * 288.0f);
        }

        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParam.gravity = bottom ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.TOP | Gravity.RIGHT;

        mBannerLayout.setLayoutParams(layoutParam);
    }

    /**
     * Moves the banner to the bottom first, then builds the prompt slot once as a 70dp square at
     * the top left with 2dp left and 8dp top margins. At density 2 that is a 140px square with 4px
     * and 16px margins. The slot is not cleared here; removePromtView does that.
     */
    private void addPromtView() {

        addBannerView(true);

        if (mPromtLayout == null) {

            // Prompt button layout
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int size = (int) (metrics.density * 70.0f);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.leftMargin = (int) (2 * metrics.density);
            layoutParams.topMargin = (int) (8 * metrics.density);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            mPromtLayout = new FrameLayout(activity);
            mParentLayout.addView(mPromtLayout, layoutParams);
        }

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        // Has promote Ad
        if (prefs.getInt("promote_count", 0) > 0) {
            AdInstanceImpl.addPromoteView(activity, mPromtLayout);
        } else {
            ImageView btn = new ImageView(activity);
            // getImageFromAssetsFile returns null if the asset cannot be opened, which leaves the
            // image view empty.
            btn.setImageBitmap(getImageFromAssetsFile("settings.png"));
            mPromtLayout.addView(btn);

            View.OnClickListener clk = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the settings activity with each of its extras set to an empty string.
                    Intent intent = new Intent(activity, TocaSettingsActivity.class);
                    intent.putExtra("com.renratia.settings.json", "");
                    intent.putExtra("unityVersion", "");
                    intent.putExtra("growtoolVersion", "");
                    intent.putExtra("crosspromoMode", "");
                    intent.putExtra("analyticsMode", "");
                    intent.putExtra("sdk", "");
                    intent.putExtra("parentsUrl", "");
                    activity.startActivity(intent);
                }
            };
            btn.setOnClickListener(clk);
        }
    }

    /**
     * Decodes an asset into a Bitmap. Returns null when opening fails, after printing the stack
     * trace, or when the stream cannot be decoded.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = activity.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }
}
