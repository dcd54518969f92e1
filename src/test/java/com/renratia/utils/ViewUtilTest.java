package com.renratia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilTest {

    @Test
    public void leafViewIsTheFirstLeafDepthFirstAndRootContainerIsItsParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity;
        LinearLayout root = new LinearLayout(context);
        LinearLayout inner = new LinearLayout(context);
        TextView first = new TextView(context);
        root.addView(new FrameLayout(context));
        root.addView(inner);
        inner.addView(first);
        root.addView(new TextView(context));
        assertSame(first, ViewUtil.getLeafView(root));

        FrameLayout empty = new FrameLayout(context);
        empty.addView(new FrameLayout(context));
        assertNull(ViewUtil.getLeafView(empty));

        activity.setContentView(root);
        assertSame(inner, ViewUtil.getRootContainer(activity));
    }

    @Test
    public void enableImmersiveSetsTheStickyImmersiveFlagsOnlyWithoutAMenuKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        ViewUtil.enableImmersive(activity);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());

        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        ViewUtil.enableImmersive(activity);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility());
    }
}
