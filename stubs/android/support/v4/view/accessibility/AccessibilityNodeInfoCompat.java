// Stand-in for the support library's AccessibilityNodeInfoCompat
// (android.support.v4.view.accessibility.AccessibilityNodeInfoCompat): wraps a framework
// android.view.accessibility.AccessibilityNodeInfo, held untyped.
package android.support.v4.view.accessibility;

public class AccessibilityNodeInfoCompat {

    private final Object info;

    public AccessibilityNodeInfoCompat(Object info) {
        this.info = info;
    }

    /**
     * The wrapped framework AccessibilityNodeInfo.
     */
    public Object getInfo() {
        return info;
    }
}
