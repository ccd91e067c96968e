// Stand-in for the support library's AccessibilityNodeProviderCompat
// (android.support.v4.view.accessibility.AccessibilityNodeProviderCompat): wraps a framework
// android.view.accessibility.AccessibilityNodeProvider, held untyped.
package android.support.v4.view.accessibility;

public class AccessibilityNodeProviderCompat {

    private final Object provider;

    public AccessibilityNodeProviderCompat(Object provider) {
        this.provider = provider;
    }

    /**
     * The wrapped framework AccessibilityNodeProvider.
     */
    public Object getProvider() {
        return provider;
    }
}
