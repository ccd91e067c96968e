/*
 * Adapts accessibility callbacks across Android API levels by choosing one Impl strategy in the
 * static initializer and routing every public method through it. Each helper builds a platform
 * bridge object when it is constructed, and the bridge's callbacks call back into the helper's own
 * public methods, so a subclass that overrides one of those methods changes what the bridge does.
 * The public methods pass the shared DEFAULT_DELEGATE to IMPL rather than the per-instance bridge.
 * Below API 14 the base strategy makes both delegates null and turns every call into a no-op with
 * a fixed result.
 */
package android.support.v4.view;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeProviderCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityHelper {

   /**
    * Per-instance bridge from IMPL.createDelegate, wrapping this helper; it is null when the base
    * strategy is active, and only getDelegate reads it in this class.
    */
   final Object delegate;
   /**
    * Shared delegate from IMPL.createDefaultDelegate, created once in the static initializer and
    * passed by every public method; it is null under the base strategy.
    */
   private static final Object DEFAULT_DELEGATE;
   /**
    * Version strategy chosen once in the static initializer; the constructor and every public
    * method depend on it already being set.
    */
   private static AccessibilityHelper.Impl IMPL;


   /**
    * Under the API 16 strategy the bridge also forwards node-provider and action callbacks, while
    * under API 14 it forwards only the event and node-info callbacks.
    */
   public AccessibilityHelper() {
      this.delegate = IMPL.createDelegate(this);
   }

   /**
    * Below API 16 this always returns null; on API 16 and later it wraps whatever provider the
    * default delegate reports, and returns null when there is none.
    */
   public AccessibilityNodeProviderCompat getNodeProvider(View host) {
      return IMPL.getNodeProvider(DEFAULT_DELEGATE, host);
   }

   /**
    * Returns the bridge built in the constructor, or null below API 14.
    */
   Object getDelegate() {
      return this.delegate;
   }

   public void sendAccessibilityEvent(View host, int eventType) {
      IMPL.sendAccessibilityEvent(DEFAULT_DELEGATE, host, eventType);
   }

   /**
    * The API 14 and later strategies unwrap info with getInfo(), so a null info throws there; the
    * base strategy ignores it.
    */
   public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
      IMPL.initializeNodeInfo(DEFAULT_DELEGATE, host, info);
   }

   public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
      IMPL.onInitializeAccessibilityEvent(DEFAULT_DELEGATE, host, event);
   }

   /**
    * Returns false below API 16, because only Api16Impl overrides this call.
    */
   public boolean performAccessibilityAction(View host, int action, Bundle args) {
      return IMPL.performAccessibilityAction(DEFAULT_DELEGATE, host, action, args);
   }

   /**
    * Returns true under the base strategy, unlike the other boolean calls, which default to false.
    */
   public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
      return IMPL.onRequestSendAccessibilityEvent(DEFAULT_DELEGATE, host, child, event);
   }

   /**
    * Returns false below API 14.
    */
   public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
      return IMPL.dispatchPopulateAccessibilityEvent(DEFAULT_DELEGATE, host, event);
   }

   public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
      IMPL.onPopulateAccessibilityEvent(DEFAULT_DELEGATE, host, event);
   }

   public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
      IMPL.sendAccessibilityEventUnchecked(DEFAULT_DELEGATE, host, event);
   }

   static {
      // The checks run newest first: a device on API 16 or later gets Api16Impl, API 14 or 15 gets
      // Api14Impl, and anything older gets the no-op BaseImpl.
      if(Build.VERSION.SDK_INT >= 16) {
         IMPL = new AccessibilityHelper.Api16Impl();
      } else if(Build.VERSION.SDK_INT >= 14) {
         IMPL = new AccessibilityHelper.Api14Impl();
      } else {
         IMPL = new AccessibilityHelper.BaseImpl();
      }

      // This must run after IMPL is assigned. Api16Impl inherits createDefaultDelegate from
      // Api14Impl, so both strategies build the same kind of default delegate.
      DEFAULT_DELEGATE = IMPL.createDefaultDelegate();
   }

   /**
    * Adds node-provider and action support on top of Api14Impl and replaces the bridge with one
    * that also forwards those two callbacks; every other call is inherited.
    */
   static class Api16Impl extends AccessibilityHelper.Api14Impl {

      @Override
      public AccessibilityNodeProviderCompat getNodeProvider(Object delegate, View host) {
         Object provider = AccessibilityDelegateCompatJellyBean.getAccessibilityNodeProvider(delegate, host);
         // A non-null platform provider is wrapped in the compat type, while null passes through
         // as null.
         return provider != null?new AccessibilityNodeProviderCompat(provider):null;
      }

      @Override
      public Object createDelegate(final AccessibilityHelper helper) {
         // Each bridge callback converts types at the boundary; for example, the raw node-info
         // Object is wrapped in a new AccessibilityNodeInfoCompat before it reaches the helper.
         return AccessibilityDelegateCompatJellyBean.newAccessibilityDelegateBridge(new AccessibilityDelegateCompatJellyBean.AccessibilityDelegateBridgeJellyBean() {
            @Override
            public Object getAccessibilityNodeProvider(View host) {
               // Goes through helper.getNodeProvider so that a subclass override is used, then
               // unwraps the result to the raw platform object.
               AccessibilityNodeProviderCompat provider = helper.getNodeProvider(host);
               return provider != null?provider.getProvider():null;
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
               helper.sendAccessibilityEvent(host, eventType);
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, Object info) {
               helper.onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoCompat(info));
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
               return helper.performAccessibilityAction(host, action, args);
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
               return helper.dispatchPopulateAccessibilityEvent(host, event);
            }

            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
               return helper.onRequestSendAccessibilityEvent(host, child, event);
            }

            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
               helper.onInitializeAccessibilityEvent(host, event);
            }

            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
               helper.onPopulateAccessibilityEvent(host, event);
            }

            @Override
            public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
               helper.sendAccessibilityEventUnchecked(host, event);
            }
         });
      }

      @Override
      public boolean performAccessibilityAction(Object delegate, View host, int action, Bundle args) {
         return AccessibilityDelegateCompatJellyBean.performAccessibilityAction(delegate, host, action, args);
      }
   }

   /**
    * Supplies the default delegate and a bridge that has no provider or action callbacks;
    * getNodeProvider and performAccessibilityAction keep BaseImpl's null and false.
    */
   static class Api14Impl extends AccessibilityHelper.BaseImpl {

      @Override
      public Object createDefaultDelegate() {
         return AccessibilityDelegateCompatIcs.newAccessibilityDelegateDefaultImpl();
      }

      @Override
      public Object createDelegate(final AccessibilityHelper helper) {
         // Unlike the API 16 bridge, this one forwards neither getAccessibilityNodeProvider nor
         // performAccessibilityAction.
         return AccessibilityDelegateCompatIcs.newAccessibilityDelegateBridge(new AccessibilityDelegateCompatIcs.AccessibilityDelegateBridge() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
               helper.sendAccessibilityEvent(host, eventType);
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, Object info) {
               helper.onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoCompat(info));
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
               return helper.dispatchPopulateAccessibilityEvent(host, event);
            }

            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
               return helper.onRequestSendAccessibilityEvent(host, child, event);
            }

            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
               helper.onInitializeAccessibilityEvent(host, event);
            }

            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
               helper.onPopulateAccessibilityEvent(host, event);
            }

            @Override
            public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
               helper.sendAccessibilityEventUnchecked(host, event);
            }
         });
      }

      @Override
      public void sendAccessibilityEvent(Object delegate, View host, int eventType) {
         AccessibilityDelegateCompatIcs.sendAccessibilityEvent(delegate, host, eventType);
      }

      @Override
      public void initializeNodeInfo(Object delegate, View host, AccessibilityNodeInfoCompat info) {
         // Unwraps the compat wrapper so that the platform call receives the raw node info.
         AccessibilityDelegateCompatIcs.onInitializeAccessibilityNodeInfo(delegate, host, info.getInfo());
      }

      @Override
      public boolean dispatchPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event) {
         return AccessibilityDelegateCompatIcs.dispatchPopulateAccessibilityEvent(delegate, host, event);
      }

      @Override
      public boolean onRequestSendAccessibilityEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event) {
         return AccessibilityDelegateCompatIcs.onRequestSendAccessibilityEvent(delegate, host, child, event);
      }

      @Override
      public void onInitializeAccessibilityEvent(Object delegate, View host, AccessibilityEvent event) {
         AccessibilityDelegateCompatIcs.onInitializeAccessibilityEvent(delegate, host, event);
      }

      @Override
      public void onPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event) {
         AccessibilityDelegateCompatIcs.onPopulateAccessibilityEvent(delegate, host, event);
      }

      @Override
      public void sendAccessibilityEventUnchecked(Object delegate, View host, AccessibilityEvent event) {
         AccessibilityDelegateCompatIcs.sendAccessibilityEventUnchecked(delegate, host, event);
      }
   }

   /**
    * Creates no delegates, does nothing and returns fixed values: false for dispatch and action
    * calls, true for onRequestSendAccessibilityEvent, and null for providers.
    */
   static class BaseImpl implements AccessibilityHelper.Impl {

      @Override
      public AccessibilityNodeProviderCompat getNodeProvider(Object delegate, View host) {
         return null;
      }

      @Override
      public Object createDefaultDelegate() {
         return null;
      }

      @Override
      public Object createDelegate(AccessibilityHelper helper) {
         return null;
      }

      @Override
      public void sendAccessibilityEvent(Object delegate, View host, int eventType) {}

      @Override
      public void initializeNodeInfo(Object delegate, View host, AccessibilityNodeInfoCompat info) {}

      @Override
      public boolean performAccessibilityAction(Object delegate, View host, int action, Bundle args) {
         return false;
      }

      @Override
      public boolean dispatchPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event) {
         return false;
      }

      @Override
      public boolean onRequestSendAccessibilityEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event) {
         // The only default here that returns true.
         return true;
      }

      @Override
      public void onInitializeAccessibilityEvent(Object delegate, View host, AccessibilityEvent event) {}

      @Override
      public void onPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event) {}

      @Override
      public void sendAccessibilityEventUnchecked(Object delegate, View host, AccessibilityEvent event) {}
   }

   /**
    * Apart from the two create methods, each call takes the delegate as its first argument, and
    * the helper's public methods always fill it with DEFAULT_DELEGATE.
    */
   interface Impl {

      AccessibilityNodeProviderCompat getNodeProvider(Object delegate, View host);

      Object createDefaultDelegate();

      Object createDelegate(AccessibilityHelper helper);

      void sendAccessibilityEvent(Object delegate, View host, int eventType);

      void initializeNodeInfo(Object delegate, View host, AccessibilityNodeInfoCompat info);

      boolean performAccessibilityAction(Object delegate, View host, int action, Bundle args);

      boolean dispatchPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event);

      boolean onRequestSendAccessibilityEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event);

      void onInitializeAccessibilityEvent(Object delegate, View host, AccessibilityEvent event);

      void onPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event);

      void sendAccessibilityEventUnchecked(Object delegate, View host, AccessibilityEvent event);
   }
}
