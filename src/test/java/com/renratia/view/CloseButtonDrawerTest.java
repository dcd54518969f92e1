/*
 * Drives the close button drawer on a RenraTiaNativeActivity and checks where it sits, how the
 * handle expands and collapses it, and what a tap sends to Unity. setUp first builds, inits and
 * destroys one activity, so the tests run against a drawer set up again for a second, live one.
 * settle lets delayed main-looper work run before positions are read, and Unity messages are
 * counted from the log that the UnityPlayer stub writes.
 */
package com.renratia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renratia.R;
import com.renratia.activity.RenraTiaNativeActivity;
import com.renratia.utils.ViewUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CloseButtonDrawerTest {
    /**
     * Matches, character for character, the line the UnityPlayer stub logs for this object, method
     * and argument.
     */
    private static final String CLOSE_MESSAGE = "UnitySendMessage TocaGrowTool.InvokeOnCloseButtonClicked(true)";
    private RenraTiaNativeActivity game;
    private View drawer;

    @Before
    public void setUp() {
        // An earlier game activity had the drawer and was destroyed, as on a rotation.
        ActivityController<RenraTiaNativeActivity> earlier = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup();
        CloseButtonDrawer.getInstance(earlier.get()).init();
        earlier.destroy();
        game = Robolectric.buildActivity(RenraTiaNativeActivity.class).setup().get();
        CloseButtonDrawer.getInstance(game).init();
        settle();
        // The drawer has no id of its own; it is taken as the handle's parent.
        drawer = (View) game.findViewById(R.id.close_button_drawer_handle).getParent();
    }

    private static void settle() {
        // Runs every task posted or delayed within three seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private int closeMessages() {
        int count = 0;
        // Only exact matches count, so other Unity calls in the log are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.equals(CLOSE_MESSAGE)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void drawerSitsOverThePlayerAndTheHandleExpandsAndCollapsesIt() {
        assertSame(ViewUtil.getRootContainer(game), drawer.getParent());
        // The drawer hangs on the Unity player, which is also what getRootContainer returns here.
        assertSame(game.getUnityPlayer(), drawer.getParent());
        int screenWidth = ViewUtil.getScreenResolution(game).first;
        View handle = game.findViewById(R.id.close_button_drawer_handle);
        int paddingWidth = game.findViewById(R.id.close_button_drawer_padding).getWidth();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // Collapsed, only the handle shows at the right edge: screen 1080 and handle 100 put x at
        // 980.
        assertEquals(screenWidth - handle.getWidth(), drawer.getX(), 0f);

        handle.performClick();
        settle();
        // Expanded, all but the padding shows: width 300 and padding 50 put x at screenWidth -
        // 250.
        assertEquals(screenWidth - (drawer.getWidth() - paddingWidth), drawer.getX(), 0f);
        handle.performClick();
        settle();
        assertEquals(screenWidth - handle.getWidth(), drawer.getX(), 0f);
    }

    @Test
    public void releaseInsideTheCloseButtonTellsUnityAndOutsideDoesNot() {
        View button = game.findViewById(R.id.close_button_drawer_button);
        float middle = button.getHeight() / 2f;

        // x = 2 is just inside the left edge, at half the button's height.
        touch(button, MotionEvent.ACTION_DOWN, 2, middle);
        touch(button, MotionEvent.ACTION_UP, 2, middle);
        assertEquals(1, closeMessages());

        touch(button, MotionEvent.ACTION_DOWN, 2, middle);
        // Released 2 px past the right edge, the tap counts as outside, so the total stays at 1.
        touch(button, MotionEvent.ACTION_UP, button.getWidth() + 2, middle);
        assertEquals(1, closeMessages());
    }
}
