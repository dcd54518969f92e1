/*
 * Stand-in for the Unity engine's player, which these machines don't have. It holds one plain view
 * where the game would draw, keeps the state that the project's calls set, and logs each call under
 * the tag "UnityPlayer", so that a run shows what reached the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "UnityPlayer";

    private final Bundle settings = new Bundle();
    private boolean running = false;
    private boolean quit = false;

    public UnityPlayer(Activity activity) {
        super(activity);
        TextView gameArea = new TextView(activity);
        gameArea.setText("Unity");
        gameArea.setGravity(Gravity.CENTER);
        gameArea.setTextColor(Color.WHITE);
        gameArea.setBackgroundColor(0xFF2E7D32);
        addView(gameArea, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Log.i(TAG, "created for " + activity.getClass().getSimpleName());
    }

    public Bundle getSettings() {
        return settings;
    }

    public void init(int glesMode, boolean trueColor8888) {
        Log.i(TAG, "init gles_mode=" + glesMode);
    }

    public View getView() {
        return this;
    }

    public void pause() {
        running = false;
        Log.i(TAG, "pause -> paused");
    }

    /**
     * Unity's player resumes the engine here; this stub only sets a flag and logs.
     */
    public void resume() {
        running = !quit;
        Log.i(TAG, "resume -> " + (running ? "running" : "quit"));
    }

    public void quit() {
        running = false;
        quit = true;
        Log.i(TAG, "quit");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged orientation=" + newConfig.orientation);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    /** The game takes a key only while it runs. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode + " taken=" + running);
        return running;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp " + keyCode + " taken=" + running);
        return running;
    }

    /**
     * Unity's player calls the named method on the named game object with the message; this stub
     * only logs the call.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }

    private void nativeFile(String path) {
        Log.i(TAG, "nativeFile " + path);
    }
}
