/*
 * Tracks a single view's nested-scroll session. startNestedScroll walks up the view's ancestors to
 * find a parent that accepts and stores it; the dispatch methods then forward scroll and fling
 * deltas to that parent until stopNestedScroll clears it. Every dispatch does nothing and returns
 * false while nested scrolling is disabled or no parent is stored. The scroll dispatches also
 * report, through offsetInWindow, how far the view moved in its window while the parent handled
 * the event.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollHelper {

   private final View view;
   /**
    * False until setNestedScrollingEnabled(true) is called, so a new helper dispatches nothing.
    */
   private boolean nestedScrollingEnabled;
   /**
    * The parent that accepted the current session; it is non-null only between a successful start
    * and stopNestedScroll.
    */
   private ViewParent nestedScrollingParent;
   /**
    * Lazily created scratch array, used and reused whenever dispatchNestedPreScroll receives no
    * consumed array.
    */
   private int[] tempConsumed;


   public NestedScrollHelper(View view) {
      this.view = view;
   }

   public void setNestedScrollingEnabled(boolean flag) {
      // Stops any running session through the view before the flag changes, even when the new
      // value is also true.
      if(this.nestedScrollingEnabled) {
         ViewCompat.stopNestedScroll(this.view);
      }

      this.nestedScrollingEnabled = flag;
   }

   public boolean isNestedScrollingEnabled() {
      return this.nestedScrollingEnabled;
   }

   public boolean dispatchFling(float velocityX, float velocityY) {
      return this.isNestedScrollingEnabled() && this.nestedScrollingParent != null?ViewParentCompat.onNestedPreFling(this.nestedScrollingParent, this.view, velocityX, velocityY):false;
   }

   public boolean dispatchFlingConsumed(float velocityX, float velocityY, boolean consumed) {
      return this.isNestedScrollingEnabled() && this.nestedScrollingParent != null?ViewParentCompat.onNestedFling(this.nestedScrollingParent, this.view, velocityX, velocityY, consumed):false;
   }

   public boolean startNestedScroll(int axes) {
      // An existing session is reused as it is, and the new axes value is not passed to any
      // parent.
      if(this.hasNestedScrollingParent()) {
         return true;
      } else if(this.isNestedScrollingEnabled()) {
         ViewParent p = this.view.getParent();

         // child holds the nearest View at or below p on the path, starting with the view itself;
         // a non-View parent leaves child unchanged.
         for(View child = this.view; p != null; p = p.getParent()) {
            if(ViewParentCompat.onStartNestedScroll(p, child, this.view, axes)) {
               this.nestedScrollingParent = p;
               // Only the first ancestor that answers true is notified and kept; ancestors above
               // it are never asked.
               ViewParentCompat.onNestedScrollAccepted(p, child, this.view, axes);
               return true;
            }

            if(p instanceof View) {
               child = (View)p;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
      if(this.isNestedScrollingEnabled() && this.nestedScrollingParent != null) {
         // When every delta is zero, the parent call is skipped and the method returns false.
         if(dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
            int startX = 0;
            int startY = 0;
            if(offsetInWindow != null) {
               this.view.getLocationInWindow(offsetInWindow);
               startX = offsetInWindow[0];
               startY = offsetInWindow[1];
            }

            ViewParentCompat.onNestedScroll(this.nestedScrollingParent, this.view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
            if(offsetInWindow != null) {
               this.view.getLocationInWindow(offsetInWindow);
               // Reports movement, not position: if the view was at y 300 before the call and at
               // 280 after it, offsetInWindow[1] becomes -20.
               offsetInWindow[0] -= startX;
               offsetInWindow[1] -= startY;
            }

            return true;
         }

         // Zeroed so that callers read no movement when nothing was dispatched.
         if(offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
         }
      }

      return false;
   }

   public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
      if(this.isNestedScrollingEnabled() && this.nestedScrollingParent != null) {
         if(dx != 0 || dy != 0) {
            int startX = 0;
            int startY = 0;
            if(offsetInWindow != null) {
               this.view.getLocationInWindow(offsetInWindow);
               startX = offsetInWindow[0];
               startY = offsetInWindow[1];
            }

            // A caller that does not need the consumed amounts still gets a valid array for the
            // parent to write into.
            if(consumed == null) {
               if(this.tempConsumed == null) {
                  this.tempConsumed = new int[2];
               }

               consumed = this.tempConsumed;
            }

            // Reset so that a parent consuming nothing leaves zeros rather than the caller's old
            // values.
            consumed[0] = 0;
            consumed[1] = 0;
            ViewParentCompat.onNestedPreScroll(this.nestedScrollingParent, this.view, dx, dy, consumed);
            if(offsetInWindow != null) {
               this.view.getLocationInWindow(offsetInWindow);
               offsetInWindow[0] -= startX;
               offsetInWindow[1] -= startY;
            }

            // True when the parent took any part of dx or dy; for example, dx 10, dy 0 with
            // consumed {4, 0} returns true.
            boolean result = consumed[0] != 0 || consumed[1] != 0;
            return result;
         }

         if(offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
         }
      }

      return false;
   }

   public boolean hasNestedScrollingParent() {
      return this.nestedScrollingParent != null;
   }

   public void stopNestedScroll() {
      // Calls after the first do nothing, because the parent has already been cleared.
      if(this.nestedScrollingParent != null) {
         ViewParentCompat.onStopNestedScroll(this.nestedScrollingParent, this.view);
         this.nestedScrollingParent = null;
      }

   }
}
