/*
 * Game activity that owns one RenraTiaUnityInterface and forwards its lifecycle, input, back and
 * result callbacks to it. The interface gets the activity in onCreateBeforeSuper and reaches the
 * player slot through the UnityContainer methods. getUnityPlayer returns null until something
 * calls setUnityPlayer.
 */
package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

/**
 * The game activity. It hosts the Unity player and hands every callback to its
 * RenraTiaUnityInterface, in the BeforeSuper, super, AfterSuper order that the names give.
 */
public class RenraTiaNativeActivity extends Activity implements RenraTiaUnityInterface.UnityContainer {
    /**
     * Created along with the activity, so it already exists when onCreate hands it this activity.
     */
    private final RenraTiaUnityInterface unityInterface = new RenraTiaUnityInterface();
    protected UnityPlayer mUnityPlayer;

    @Override
    public void setUnityPlayer(UnityPlayer player) {
        mUnityPlayer = player;
    }

    @Override
    public UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    @Override
    public RenraTiaUnityInterface getUnityInterface() {
        return unityInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        unityInterface.onCreateBeforeSuper(this);
        super.onCreate(savedInstanceState);
        unityInterface.onCreateAfterSuper();
    }

    @Override
    protected void onStart() {
        // Start and stop are forwarded only after super, with no before-super step.
        super.onStart();
        unityInterface.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unityInterface.onStop();
    }

    @Override
    protected void onPause() {
        unityInterface.onPauseBeforeSuper();
        super.onPause();
        unityInterface.onPauseAfterSuper();
    }

    @Override
    protected void onResume() {
        unityInterface.onResumeBeforeSuper();
        super.onResume();
        unityInterface.onResumeAfterSuper();
    }

    @Override
    protected void onDestroy() {
        unityInterface.onDestroyBeforeSuper();
        super.onDestroy();
        unityInterface.onDestroyAfterSuper();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        unityInterface.onConfigurationChangedBeforeSuper(newConfig);
        super.onConfigurationChanged(newConfig);
        unityInterface.onConfigurationChangedAfterSuper(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        unityInterface.onWindowFocusChangedBeforeSuper(hasFocus);
        super.onWindowFocusChanged(hasFocus);
        unityInterface.onWindowFocusChangedAfterSuper(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go only to the interface, and its answer becomes the result, so super never
        // sees them. GameActivityTest expects the back key to be consumed when the back listener
        // answers true.
        return unityInterface.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return unityInterface.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A false answer lets the framework's default back handling finish the activity, while
        // true keeps it open.
        if (!unityInterface.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded after super. GameActivityTest expects an ActivityObserver to
        // hear it together with this activity.
        unityInterface.onActivityResult(requestCode, resultCode, data);
    }
}
