/*
 * Checks three ViewUtil helpers on a Robolectric Activity: the depth-first leaf search with the
 * container it derives, the immersive flags as they depend on a hardware menu key, and the screen
 * size below API 17. The last test changes static fields by reflection and resets them in a
 * finally block so later tests in the process are not affected.
 */
package com.renratia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilTest {

    @Test
    public void leafViewIsTheFirstLeafDepthFirstAndRootContainerIsItsParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        LinearLayout inner = new LinearLayout(activity);
        TextView first = new TextView(activity);
        root.addView(new FrameLayout(activity));
        root.addView(inner);
        inner.addView(first);
        root.addView(new TextView(activity));
        // The empty FrameLayout comes first but is passed over, since a group with no children is
        // not a leaf; the search then enters inner and reaches first before root's last TextView.
        assertSame(first, ViewUtil.getLeafView(root));

        FrameLayout empty = new FrameLayout(activity);
        empty.addView(new FrameLayout(activity));
        // A tree of only containers has no leaf, so the result is null rather than the innermost
        // group.
        assertNull(ViewUtil.getLeafView(empty));

        activity.setContentView(root);
        // The container is inner, the leaf's parent, not the root given to setContentView.
        assertSame(inner, ViewUtil.getRootContainer(activity));
    }

    @Test
    public void enableImmersiveSetsTheStickyImmersiveFlagsOnlyWithoutAMenuKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        ViewUtil.enableImmersive(activity);
        // With a menu key the decor view's flags stay at 0.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());

        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        ViewUtil.enableImmersive(activity);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void screenDimensionBelowApi17IsTheDisplaySize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Point expected = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(expected);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(ViewUtil.class, "screenDimensions", null);
        // Level 16 is below 17, so the older branch runs; expected was read from getSize
        // beforehand. Clearing screenDimensions first makes the value get computed under this
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            assertEquals(expected, ViewUtil.getScreenDimension(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.setStaticField(ViewUtil.class, "screenDimensions", null);
        }
    }
}
