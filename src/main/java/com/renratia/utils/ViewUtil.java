/*
 * Static helpers for Android views and displays, holding no shared state except one cached screen
 * size. One group measures the screen and views and infers the current orientation from rotation
 * and size. Another finds the first leaf view under a root, which getRootContainer uses to locate
 * a container to add overlays to. The rest set immersive system UI flags, post work to the main
 * thread, and build spring animations that the caller starts.
 */
package com.renratia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renratia.Logging;

public class ViewUtil {
    
    private final static String TAG = ViewUtil.class.getSimpleName();
    
    /**
     * Filled on the first getScreenDimension call and never reset. Every later call returns this
     * same Point object, even after a rotation, and a caller that changes the Point changes the
     * cache.
     */
    private static Point screenDimensions = null;
    
    /**
     * From API 17, getRealSize reports the full display including system decoration areas. Older
     * versions use getSize, which reports only the area available to the app.
     */
    public static Point getScreenDimension(Activity context) {
        if (screenDimensions != null) {
            return screenDimensions;
        }
        Display display = context.getWindowManager().getDefaultDisplay();
        screenDimensions = new Point();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenDimensions);
        } else {
            display.getSize(screenDimensions);
        }
        return screenDimensions;
    }

    /**
     * Not cached, so the result follows the current rotation. It comes from display metrics, which
     * can leave out areas taken by system bars, so it may be smaller than getScreenDimension.
     */
    public static Pair<Integer, Integer> getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Pair<Integer, Integer>(width, height);
    }

    /**
     * Returns the view's bottom-right corner in screen coordinates, not its size. For example, a
     * view at (100, 50) measuring 200x80 gives (300, 130).
     */
    public static Point getViewDimension(View view) {
        int[] array = new int[2];
        view.getLocationOnScreen(array);
        
        int absoluteRight = array[0] + view.getWidth();
        int absoluteBottom = array[1] + view.getHeight();
        
        return new Point(absoluteRight, absoluteBottom);
    }
    
    /**
     * Even when called from the main thread, the runnable is queued and runs later, not inline.
     */
    public static void postOnMainThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
        
    }
    
    /**
     * Depth-first search in child order that returns the first view which is not a ViewGroup. An
     * empty ViewGroup yields null, and the search moves on to its next sibling. If every branch
     * ends in an empty group, the result is null.
     */
    public static View getLeafView(View root) {
        View result = null;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View chview = vg.getChildAt(i);
                result = getLeafView(chview);
                if (result != null) { return result; }
            }
        }
        else {
            Logging.log(TAG, "Found leaf view");
            result = root;
        }
        return result;
    }
    
    /**
     * Turns the orientation into its constant name for logging. Any value other than the four
     * handled cases stays UNKNOWN.
     */
    public static String getScreenOrientationLog(Activity context) {
        int screenOrientation = getScreenOrientation(context);
        
        
        String orientation = "UNKNOWN";
        
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                orientation =  "SCREEN_ORIENTATION_LANDSCAPE";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                orientation =  "SCREEN_ORIENTATION_PORTRAIT";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                orientation =  "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                orientation =  "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
                break;
        }
        return orientation;
    }
    
    /**
     * Infers the natural orientation from rotation and current size: if the screen is taller than
     * wide at rotation 0 or 180, or wider than tall at 90 or 270, it is portrait. For example, a
     * phone at ROTATION_90 reporting 1920x1080 takes the portrait branch and gives LANDSCAPE.
     */
    @SuppressWarnings("ResourceType")
    private static int getScreenOrientation(Activity context) {
        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Logging.logError(TAG, "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Square screens land here, because the height > width and width > height tests both
            // fail.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG, "Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    public static void enableImmersive(@NonNull Activity activity) {
        if (Logging.isDebuggingEnabled()) {
            Logging.log(TAG, "enableImmersive called from: " + activity.getClass().getSimpleName());
        }
        // Flags are set only from KitKat and only on devices without a hardware menu key;
        // otherwise the window is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                !ViewConfiguration.get(activity).hasPermanentMenuKey()) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(getSystemUIFlags());
        }
    }

    /**
     * The layout and hide flags are always included. IMMERSIVE_STICKY is added only from KitKat,
     * the API level that introduced it.
     */
    public static int getSystemUIFlags() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return flags;
        } else {
            return flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
    }

    /**
     * Builds the animation but does not start it; callers start it themselves, on the UI thread as
     * CloseButtonDrawer does. The Float arguments are unboxed by SpringForce, so each one must be
     * non-null.
     */
    public static SpringAnimation createSpringAnimation(View view, DynamicAnimation.ViewProperty property, Float finalPosition, Float stiffness, Float dampingRatio) {
        SpringAnimation animation = new SpringAnimation(view, property);
        SpringForce spring = new SpringForce(finalPosition);
        spring.setStiffness(stiffness);
        spring.setDampingRatio(dampingRatio);
        animation.setSpring(spring);
        return animation;
    }

    /**
     * @return container of main top view. Such container can be manipulated,
     * such as setting system UI visibility.
     */
    public static ViewGroup getRootContainer(Activity activity) {
        // The content view must contain at least one non-group view. Otherwise getLeafView returns
        // null and the getParent call fails.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        View topMostView = ViewUtil.getLeafView(root);
        return (ViewGroup) topMostView.getParent();
    }


    
    
}
