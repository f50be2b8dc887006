/*
 * Checks that ColumnGridLayoutManager, built with a base span count of 3, changes its count only
 * on a large screen, and only once the RecyclerView has a real width. attachList creates a fresh
 * list with the manager and makes it the activity's content. Idling the main looper runs the
 * pending layout pass. The first test uses a 2000 by 1200 dp landscape xlarge mdpi screen, and the
 * second uses the default configuration.
 */
package com.syletra.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private RecyclerView attachList(Activity activity) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(list);
        return list;
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-xlarge-land-mdpi")
    public void largeScreenCountsColumnsAgainOnceListIsLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = attachList(activity);
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) list.getLayoutManager();
        // Attached but not laid out yet: width 0 keeps the base count.
        assertEquals(3, manager.getSpanCount());

        // Runs the pending layout, so the list takes the full window width.
        shadowOf(Looper.getMainLooper()).idle();
        // Screen held upright 1200 wide, base 3: columns of 400, so a 2000-wide list gets 5.
        assertEquals(2000, list.getWidth());
        assertEquals(5, manager.getSpanCount());

        // Attached again, it counts from the base count, not from its last result.
        activity.setContentView(new View(activity));
        // Swapping the content detaches the list and attaches it again. Counting from 5 would give
        // columns of 240 and 8 spans on the same width, which is why 5 here shows the count
        // restarts from the base of 3.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void screenThatIsNotLargeKeepsBaseCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = attachList(activity);
        // The default configuration is not xlarge, so even after layout the count stays at 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
