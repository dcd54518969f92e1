/*
 * Adds a slide-out close button at the right edge of an Activity's content and tells Unity when it
 * is tapped. getInstance binds the shared instance to an Activity. init then inflates the drawer
 * on the UI thread and adds it to the container found by ViewUtil.getRootContainer. After the
 * first layout pass it measures the screen and drawer, parks the drawer off-screen and springs it
 * to its collapsed position. Tapping the handle toggles between collapsed and expanded, and
 * releasing a touch inside the button sends the close message through UnityMessenger. The sizes
 * and isExpanded are set only in that layout callback, so expand and collapse depend on it having
 * run.
 */
package com.renratia.view;

import android.app.Activity;
import android.graphics.Rect;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

public class CloseButtonDrawer {
    /**
     * One instance for the process. Each getInstance call points it at the Activity it is given.
     */
    private static CloseButtonDrawer _singleton;
    private static final String TAG = CloseButtonDrawer.class.getSimpleName();
    /**
     * Replaced on every getInstance call. Posted runnables use whichever Activity is bound when
     * they run.
     */
    private Activity context;

    private ViewGroup drawerLayout;
    private ImageView button;
    private View handle;

    /**
     * Set together with screenSize, handleWidth and paddingWidth in the first global layout
     * callback. Until then the Pairs are null and the widths are 0.
     */
    private Pair<Integer, Integer> drawerSize;
    private Pair<Integer, Integer> screenSize;
    /**
     * Horizontal space the drawer keeps on screen when collapsed.
     */
    private int handleWidth;
    /**
     * Width of the drawer's padding view, which stays past the right screen edge when expanded.
     */
    private int paddingWidth;

    /**
     * Boxed, and null until the first layout callback sets it to false. The handle click unboxes
     * it.
     */
    private Boolean isExpanded;

    /**
     * A damping ratio below 1 makes the drawer overshoot its target before settling.
     */
    private final Float stiffness = SpringForce.STIFFNESS_MEDIUM;
    private final Float dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY;

    /**
     * Creates the instance lazily and rebinds it to the given Activity on every call, so a later
     * Activity reuses the same drawer state.
     */
    public static CloseButtonDrawer getInstance(Activity context) {
        if (_singleton == null) {
            _singleton = new CloseButtonDrawer();
        }
        _singleton.context = context;
        return _singleton;
    }
    
    /**
     * Each call inflates and attaches a new drawer view and overwrites the view fields, so the
     * previous drawer is no longer referenced.
     */
    public void init() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerLayout = (ViewGroup)context.getLayoutInflater().inflate(R.layout.close_button_drawer, null, false );
                handle = drawerLayout.findViewById(R.id.close_button_drawer_handle);
                button = (ImageView)drawerLayout.findViewById(R.id.close_button_drawer_button);
                // Gravity keeps the drawer vertically centred. Its horizontal place is then driven
                // by setX.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                drawerLayout.setLayoutParams(params);
                button.setOnTouchListener(touchListener);
                handle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isExpanded) { collapse(); }
                        else { expand(); }
                    }
                });
                
                ViewGroup topMost = ViewUtil.getRootContainer(context);
                topMost.addView(drawerLayout);
                
                // Views report zero sizes until laid out, so measuring waits for the first global
                // layout. The listener then removes itself, so this setup runs once per init.
                drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        screenSize = ViewUtil.getScreenResolution(context);
                        drawerSize = new Pair<>(drawerLayout.getWidth(), drawerLayout.getHeight());
                        handleWidth = handle.getWidth();
                        paddingWidth = drawerLayout.findViewById(R.id.close_button_drawer_padding).getWidth();

                        Logging.log(TAG, "Screen size: " + screenSize.first + "x" + screenSize.second + ". Layoutsize: " + drawerSize.first + "x" + drawerSize.second + ". Handle width: " + handleWidth);
                        // Putting the left edge at the screen width places the whole drawer
                        // off-screen. The collapse call below then springs it in so the handle
                        // slides into view.
                        drawerLayout.setX(screenSize.first);
                        isExpanded = false;
                        drawerLayout.setVisibility(View.VISIBLE);
                        drawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Force a redraw of layout and content once on start up
                        drawerLayout.invalidate();
                        button.invalidate();

                        collapse();
                    }
                });
            }
        });
    }

    private Boolean inside = false;
    private Rect hitRect = null;
    /**
     * Tracks whether the finger is inside the bounds captured at ACTION_DOWN. getDrawingRect gives
     * those bounds in the view's own coordinates, the same frame as event.getX and getY. Moving
     * out releases the press animation and moving back in presses it again.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    inside = true;
                    hitRect = new Rect();
                    v.getDrawingRect(hitRect);
                    animatePress();
                    break;
                case MotionEvent.ACTION_UP:
                    // Strict comparisons, so a release exactly on an edge counts as outside and
                    // sends nothing.
                    if (event.getX() > hitRect.left && event.getX() < hitRect.right && event.getY() > hitRect.top && event.getY() < hitRect.bottom) {
                        UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_INVOKE_ON_CLOSE_BUTTON_CLICKED, "true");
                    }
                    animateRelease();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (inside && (event.getX() < hitRect.left || event.getX() > hitRect.right || event.getY() < hitRect.top || event.getY() > hitRect.bottom)) {
                        inside = false;
                        animateRelease();
                    } else if (!inside && (event.getX() > hitRect.left && event.getX() < hitRect.right && event.getY() > hitRect.top && event.getY() < hitRect.bottom)) {
                        inside = true;
                        animatePress();
                    }
                    break;
            }
            // Returning true consumes the gesture, so this listener keeps receiving the MOVE and
            // UP events that follow DOWN.
            return true;
        }

        private void animatePress() {
            context.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Shrinks the button to 80% over 60 ms; animateRelease restores full size over
                    // the same time.
                    button.animate().scaleX(0.8f).scaleY(0.8f).setDuration(60);
                }
            });
        }
        private void animateRelease() {
            context.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    button.animate().scaleX(1f).scaleY(1f).setDuration(60);
                }
            });
        }

    };

    /**
     * isExpanded changes before the animation is posted, so a quick second tap already sees the
     * new state.
     */
    private void expand() {
        isExpanded = true;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves everything but the padding on screen. For example, a 1920-wide screen, a
                // 300-wide drawer and 40 of padding give X = 1920 - 260 = 1660.
                float endValue = screenSize.first - (drawerSize.first - paddingWidth);
                SpringAnimation animation = ViewUtil.createSpringAnimation(drawerLayout, SpringAnimation.X, endValue, stiffness, dampingRatio);
                Logging.log(TAG, "Animating from " + drawerLayout.getX() + " to " + endValue + " Screensize first: " + screenSize.first + ". Drawersize first: " + drawerSize.first + ", paddingWidth: " + paddingWidth);
                Logging.log(TAG, "Starting animation");
                animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                        // Redraws once the spring settles.
                        drawerLayout.invalidate();
                    }
                });
                animation.start();
            }
        });
    }

    private void collapse() {
        isExpanded = false;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Leaves only handleWidth pixels on screen. For example, 1920 - 60 = 1860.
                float endValue = screenSize.first - handleWidth;
                Logging.log(TAG, "Animating from " + drawerLayout.getX() + " to " + endValue + ". Screensize first: " + screenSize.first + ", drawersize.first: " + drawerSize.first + ", handleWidth: " + handleWidth);

                // Each call starts a new spring from the drawer's current X, so a collapse during
                // an expand starts from wherever the drawer is.
                SpringAnimation animation = ViewUtil.createSpringAnimation(drawerLayout, SpringAnimation.X, endValue, stiffness, dampingRatio);
                animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                        drawerLayout.invalidate();
                    }
                });
                animation.start();
            }
        });
    }

}
