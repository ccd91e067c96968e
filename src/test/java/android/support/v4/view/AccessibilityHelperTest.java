/*
 * Checks that the delegate from AccessibilityHelper.getDelegate routes the framework's node-info,
 * action and event calls on a real Button to the helper's overridable methods, recording each call
 * in order. An anonymous subclass overrides them and calls super. The test then checks that the
 * button's own behaviour still works.
 */
package android.support.v4.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityHelperTest
{
    @Test
    public void frameworkCallbacksReachTheHelpersMethods()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Accessibility must be enabled, or the button's sendAccessibilityEvent would send nothing
        // and record no calls.
        shadowOf((AccessibilityManager) activity.getSystemService(Activity.ACCESSIBILITY_SERVICE)).setEnabled(true);
        ArrayList<String> calls = new ArrayList<>();
        AccessibilityHelper helper = new AccessibilityHelper()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
            {
                // super runs first so the default node info is filled before the description is
                // replaced, and the class-name check below relies on that default.
                super.onInitializeAccessibilityNodeInfo(host, info);
                ((AccessibilityNodeInfo) info.getInfo()).setContentDescription("from helper");
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args)
            {
                calls.add("action " + action);
                // Returning the default result lets the click action reach the button's click
                // listener.
                return super.performAccessibilityAction(host, action, args);
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType)
            {
                calls.add("send " + eventType);
                super.sendAccessibilityEvent(host, eventType);
            }

            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event)
            {
                calls.add("init event");
                super.onInitializeAccessibilityEvent(host, event);
            }

            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event)
            {
                calls.add("populate");
                super.onPopulateAccessibilityEvent(host, event);
            }
        };
        Button button = new Button(activity);
        button.setText("Ok");
        button.setOnClickListener(v -> calls.add("clicked"));
        activity.setContentView(button);
        button.setAccessibilityDelegate((View.AccessibilityDelegate) helper.getDelegate());

        AccessibilityNodeInfo info = button.createAccessibilityNodeInfo();
        assertEquals("from helper", info.getContentDescription());
        assertEquals(Button.class.getName(), info.getClassName());
        assertTrue(button.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
        // ACTION_CLICK has value 16, and the action is recorded before the listener adds its
        // clicked entry.
        assertEquals("action 16", calls.get(0));
        assertTrue(calls.contains("clicked"));
        // Cleared so the next check sees only the calls made for the focus event.
        calls.clear();
        button.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // TYPE_VIEW_FOCUSED is 8; the order shows the send call first, after which the event is
        // initialised and then populated through the same delegate.
        assertEquals(asList("send 8", "init event", "populate"), calls);
    }
}
