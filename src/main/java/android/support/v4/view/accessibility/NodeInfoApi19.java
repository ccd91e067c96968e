/*
 * Static helpers that take untyped Object handles, cast them to the API 19 accessibility node
 * classes and forward each call to the platform, so callers can keep those classes out of their
 * own signatures.
 */
package android.support.v4.view.accessibility;

import android.annotation.TargetApi;
import android.view.accessibility.AccessibilityNodeInfo;

@TargetApi(19)
class NodeInfoApi19 {

   public static Object obtainCollectionInfo(int rowCount, int columnCount, boolean hierarchical, int selectionMode) {
      return AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, hierarchical);
   }

   /**
    * info must be an AccessibilityNodeInfo or the cast throws ClassCastException; the platform
    * returns null when no item info has been set.
    */
   static Object getCollectionItemInfo(Object info) {
      return ((AccessibilityNodeInfo)info).getCollectionItemInfo();
   }

   /**
    * The result is a platform CollectionItemInfo typed as Object, ready to pass to
    * setCollectionItemInfo.
    */
   public static Object obtainCollectionItemInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean heading) {
      return AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading);
   }

   public static void setCollectionInfo(Object info, Object collectionInfo) {
      ((AccessibilityNodeInfo)info).setCollectionInfo((AccessibilityNodeInfo.CollectionInfo)collectionInfo);
   }

   public static void setCollectionItemInfo(Object info, Object collectionItemInfo) {
      ((AccessibilityNodeInfo)info).setCollectionItemInfo((AccessibilityNodeInfo.CollectionItemInfo)collectionItemInfo);
   }

   /**
    * Getters over a CollectionItemInfo handle, such as one returned by getCollectionItemInfo; any
    * other object makes the cast throw.
    */
   static class CollectionItemInfoApi19 {

      static int getColumnIndex(Object info) {
         return ((AccessibilityNodeInfo.CollectionItemInfo)info).getColumnIndex();
      }

      static int getColumnSpan(Object info) {
         return ((AccessibilityNodeInfo.CollectionItemInfo)info).getColumnSpan();
      }

      static int getRowIndex(Object info) {
         return ((AccessibilityNodeInfo.CollectionItemInfo)info).getRowIndex();
      }

      static int getRowSpan(Object info) {
         return ((AccessibilityNodeInfo.CollectionItemInfo)info).getRowSpan();
      }
   }
}
