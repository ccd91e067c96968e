/*
 * Uses the same Object-handle pattern as the API 19 helpers, adding action objects, the selected
 * flag on collection items and the selection mode on collection info.
 */
package android.support.v4.view.accessibility;

import android.annotation.TargetApi;
import android.view.accessibility.AccessibilityNodeInfo;

@TargetApi(21)
class NodeInfoApi21 {

   static Object newAccessibilityAction(int actionId, CharSequence label) {
      return new AccessibilityNodeInfo.AccessibilityAction(actionId, label);
   }

   /**
    * Returns the platform's result; action must be an AccessibilityAction, such as one made by
    * newAccessibilityAction.
    */
   public static boolean removeAction(Object info, Object action) {
      return ((AccessibilityNodeInfo)info).removeAction((AccessibilityNodeInfo.AccessibilityAction)action);
   }

   public static Object obtainCollectionItemInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean heading, boolean selected) {
      return AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading, selected);
   }

   /**
    * selectionMode goes to the platform unchecked in this code.
    */
   public static Object obtainCollectionInfo(int rowCount, int columnCount, boolean hierarchical, int selectionMode) {
      return AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, hierarchical, selectionMode);
   }

   static class CollectionItemInfoApi21 {

      public static boolean isSelected(Object collectionItemInfo) {
         return ((AccessibilityNodeInfo.CollectionItemInfo)collectionItemInfo).isSelected();
      }
   }
}
