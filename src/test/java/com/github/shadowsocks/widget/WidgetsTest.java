/*
 * Runs Robolectric tests for two widgets inside a set-up AboutUsActivity, which supplies their
 * context and content view. One test measures BoundedGridLayout with and without bound attributes
 * against AT_MOST and EXACTLY specs. The other drives UndoSnackbarManager through removal, undo,
 * timeout and flush. It idles the main looper after each step so the posted snackbar work runs
 * before the asserts.
 */
package com.github.shadowsocks.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.github.shadowsocks.R;
import com.ixleto.thundervpn.ui.AboutUsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();

    /**
     * Returns the measured width and height as a two-element array, so the asserts can compare
     * both through Arrays.toString.
     */
    private static int[] measure(GridLayout grid, int widthSpec, int heightSpec) {
        grid.measure(widthSpec, heightSpec);
        return new int[]{grid.getMeasuredWidth(), grid.getMeasuredHeight()};
    }

    @Test
    public void boundedGridLayoutCapsOnlyLargerOffers() {
        // This grid is bounded to 100 by 200 px; the one built next has no bounds.
        BoundedGridLayout bounded = new BoundedGridLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.boundedWidth, "100px").addAttribute(R.attr.boundedHeight, "200px").build());
        BoundedGridLayout plain = new BoundedGridLayout(activity);
        for (GridLayout g : new GridLayout[]{bounded, plain})
            g.addView(new View(activity), 400, 400);
        int atMost500 = MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), exactly500 = MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY);
        // Both bounds are below the 500 offer, so they replace it, even for the EXACTLY height.
        assertEquals("[100, 200]", Arrays.toString(measure(bounded, atMost500, exactly500)));
        // Offers of 50 and 150 are already under the bounds, so they pass through unchanged.
        assertEquals("[50, 150]", Arrays.toString(measure(bounded, MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY))));
        // Without bounds, the child's 400 width fits within AT_MOST 500, and the exact 500 height
        // is taken as it is.
        assertEquals("[400, 500]", Arrays.toString(measure(plain, atMost500, exactly500)));
    }

    @Test
    public void undoSnackbarUndoesBatchReversedOrCommitsOnDismissal() {
        View content = activity.findViewById(android.R.id.content);
        List<String> undone = new ArrayList<>(), committed = new ArrayList<>();
        UndoSnackbarManager<String> manager = new UndoSnackbarManager<>(content,
                l -> { undone.add(l.toString()); return Unit.INSTANCE; },
                l -> { committed.add(l.toString()); return Unit.INSTANCE; });
        // The removed items collect into one pending batch; idling runs the posted snackbar show.
        manager.remove(new Pair<>(0, "a"));
        shadowOf(Looper.getMainLooper()).idle();
        manager.remove(new Pair<>(3, "b"));
        shadowOf(Looper.getMainLooper()).idle();
        // The two removals share one snackbar, whose text counts the whole batch.
        assertEquals("2 items removed", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Undo hands over the whole batch in a single call, newest first: (3, b) was removed last,
        // so it leads. Nothing is committed, and the snackbar is gone.
        assertEquals("[[(3, b), (0, a)]]", undone.toString());
        assertEquals("[]", committed.toString());
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_text));

        manager.remove(new Pair<>(1, "c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 item removed", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // Five seconds with no undo dismisses the snackbar, which commits [(1, c)] as its own
        // batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        manager.remove(new Pair<>(2, "d"));
        // flush commits the pending (2, d) at once, without waiting for the timeout, and undo is
        // not called again.
        manager.flush();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[[(1, c)], [(2, d)]]", committed.toString());
        assertEquals(1, undone.size());

        // A second removal replaces the showing snackbar; flush still commits the whole batch.
        manager.remove(new Pair<>(4, "e"));
        shadowOf(Looper.getMainLooper()).idle();
        manager.remove(new Pair<>(5, "f"));
        shadowOf(Looper.getMainLooper()).idle();
        manager.flush();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[[(1, c)], [(2, d)], [(4, e), (5, f)]]", committed.toString());
    }
}
