/*
 * Checks two widgets under Robolectric: the span count of ColumnGridLayoutManager on phone and
 * tablet configurations, and what CustomCheckboxPreference does to a bound title. Each test gets
 * an Activity that has been set up and a RecyclerView. columns() attaches the list and runs the
 * main looper, so a layout pass happens before the span count is read.
 */
package com.dalvaza.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ControlsTest extends AppTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView list = new RecyclerView(activity);

    /** The columns of a grid that fills a screen. */
    private int columns() {
        // The manager is created with 2 spans only on the first call; later calls measure the same
        // manager again.
        if (list.getLayoutManager() == null) {
            list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        }
        // Setting the list as content attaches it, and any other content set before it is
        // detached.
        activity.setContentView(list);
        // Idling the looper runs the pending layout that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneKeepsItsColumns() {
        // At 360dp wide the grid keeps the 2 columns it was given.
        assertEquals(2, columns());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land")
    public void landscapeTabletGetsColumnsAsWideAsOnItsPortraitSide() {
        // 600 px on the portrait side make columns of 300 px: 1024 px hold three of about that width.
        assertEquals(3, columns());
        // Attached again, as after switching tabs: the count stays.
        activity.setContentView(new View(activity));
        assertEquals(3, columns());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        // The support library's preference layout, whose title starts out single-line.
        View view = LayoutInflater.from(app).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());
        // createInstanceForTests wraps the inflated view for binding.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
    }

    @Test
    public void checkboxPreferenceLeavesLayoutWithoutTitleAlone() {
        FrameLayout view = new FrameLayout(app);
        // A layout with no title view: binding adds nothing and throws nothing.
        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(0, view.getChildCount());
    }
}
