// Stand-in for the support library's AccessibilityDelegateCompatJellyBean
// (android.support.v4.view.AccessibilityDelegateCompatJellyBean): adds node providers and actions
// to the Ics bridge, handing the work to android.view.View.AccessibilityDelegate.
package android.support.v4.view;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeProvider;

class AccessibilityDelegateCompatJellyBean {

    /**
     * The Ics callbacks plus the node provider and actions.
     */
    public interface AccessibilityDelegateBridgeJellyBean extends AccessibilityDelegateCompatIcs.AccessibilityDelegateBridge {

        Object getAccessibilityNodeProvider(View host);

        boolean performAccessibilityAction(View host, int action, Bundle args);
    }

    public static Object newAccessibilityDelegateBridge(final AccessibilityDelegateBridgeJellyBean bridge) {
        return new AccessibilityDelegateCompatIcs.BridgeDelegate(bridge) {
            @Override
            public AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
                return (AccessibilityNodeProvider) bridge.getAccessibilityNodeProvider(host);
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return bridge.performAccessibilityAction(host, action, args);
            }
        };
    }

    public static Object getAccessibilityNodeProvider(Object delegate, View host) {
        return ((View.AccessibilityDelegate) delegate).getAccessibilityNodeProvider(host);
    }

    public static boolean performAccessibilityAction(Object delegate, View host, int action, Bundle args) {
        return ((View.AccessibilityDelegate) delegate).performAccessibilityAction(host, action, args);
    }
}
