/*
 * Robolectric tests of two UI classes. One checks ColumnGridLayoutManager's span count on a
 * default phone screen and on an xlarge xhdpi screen. The other checks that
 * CustomCheckboxPreference clears single-line mode on the title when it binds. spanCounts lays out
 * a RecyclerView, removes it and adds it again, then reports both span counts, so the tests also
 * catch a count that keeps growing on reattach.
 */
package com.sellevel.lagufelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    /** The span counts after layout, then after a detach and attach of the same view. */
    private static String spanCounts() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity, Robolectric.buildAttributeSet().build());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        root.addView(list);
        // Runs the layout pass that adding the view posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        int first = manager.getSpanCount();
        // Removing and re-adding the same view detaches and reattaches it to the window.
        root.removeView(list);
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Joined as "first second" so that one assertEquals checks both counts.
        return first + " " + manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge-port-xhdpi")
    public void gridOnALargeDenseScreenRaisesTheSpanCountOnce() {
        // 720 dp are 1440 px: 2 columns of 720 dp want 360 px columns, which 4 spans give.
        assertEquals("4 4", spanCounts());
    }

    @Test
    public void gridOnAPhoneKeepsTheRequestedSpanCount() {
        assertEquals("2 2", spanCounts());
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        LinearLayout layout = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        layout.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertFalse(title.isSingleLine());
        // A layout with no android.R.id.title view must also bind without throwing; the test
        // passes only if no exception occurs.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(context)));
    }
}
