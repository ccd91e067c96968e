/*
 * Checks NestedScrollHelper on a plain View nested two levels deep, under a FrameLayout inside a
 * recording Parent. The helper must find the Parent past the middle layout and report the parent's
 * answer from each dispatch. It must also skip dispatches with nothing to move and drop the parent
 * once scrolling stops. The parent's recorded calls are compared at the end.
 */
package android.support.v4.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollHelperTest
{
    /** A parent that takes vertical nested scrolls, eats half of each pre-scroll and records the calls. */
    static class Parent extends FrameLayout
    {
        ArrayList<String> calls = new ArrayList<>();

        Parent(Context context)
        {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes)
        {
            // Only the vertical axis is accepted, which makes the horizontal start in the test
            // fail.
            return axes == View.SCROLL_AXIS_VERTICAL;
        }

        @Override
        public void onNestedScrollAccepted(View child, View target, int axes)
        {
            // child is the parent's direct child, the middle layout at index 0, not the scrolling
            // view.
            calls.add("accepted " + indexOfChild(child));
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
        {
            // Integer halving: dy 10 consumes 5, and dy 7 would consume 3.
            consumed[1] = dy / 2;
            calls.add("prescroll " + dy);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
        {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        @Override
        public boolean onNestedPreFling(View target, float velocityX, float velocityY)
        {
            calls.add("prefling " + velocityY);
            return false;
        }

        @Override
        public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed)
        {
            calls.add("fling " + velocityY + " " + consumed);
            return true;
        }

        @Override
        public void onStopNestedScroll(View target)
        {
            calls.add("stop");
        }
    }

    @Test
    public void handsNestedScrollsAndFlingsToTheAcceptingParent()
    {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        FrameLayout middle = new FrameLayout(context);
        Parent parent = new Parent(context);
        middle.addView(view);
        parent.addView(middle);
        NestedScrollHelper helper = new NestedScrollHelper(view);

        // Nested scrolling is off until enabled, so this start fails.
        assertFalse(helper.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        helper.setNestedScrollingEnabled(true);
        assertFalse(helper.startNestedScroll(View.SCROLL_AXIS_HORIZONTAL));
        assertTrue(helper.startNestedScroll(View.SCROLL_AXIS_VERTICAL));

        int[] consumed = new int[2];
        int[] offset = {7, 7};
        assertTrue(helper.dispatchNestedPreScroll(0, 10, consumed, null));
        assertArrayEquals(new int[]{0, 5}, consumed);
        // Zero deltas are not dispatched: the result is false, no prescroll 0 is recorded, and the
        // offset is still reset from {7, 7} to zeros.
        assertFalse(helper.dispatchNestedPreScroll(0, 0, consumed, offset));
        assertArrayEquals(new int[]{0, 0}, offset);
        assertTrue(helper.dispatchNestedScroll(0, 5, 0, 5, offset));
        // Likewise there is no call for an all-zero scroll.
        assertFalse(helper.dispatchNestedScroll(0, 0, 0, 0, null));
        assertFalse(helper.dispatchFling(0, 100));
        // The parent's pre-fling returned false above, while its fling returns true, and each
        // dispatch reports that answer.
        assertTrue(helper.dispatchFlingConsumed(0, 100, false));
        helper.stopNestedScroll();
        assertFalse(helper.hasNestedScrollingParent());
        // After stop there is no parent, so this returns false without reaching it.
        assertFalse(helper.dispatchNestedScroll(0, 5, 0, 5, null));

        assertEquals(asList("accepted 0", "prescroll 10", "scroll 5 5", "prefling 100.0", "fling 100.0 false", "stop"), parent.calls);
    }
}
