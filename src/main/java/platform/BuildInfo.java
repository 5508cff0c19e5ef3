/*
 * Answers whether the running Android release is at least Oreo, or at least KitKat, by comparing
 * the SDK level with the platform's version codes.
 */
package platform;

import android.os.Build;

/**
 * The platform version checks, from Build.VERSION.SDK_INT.
 */
public class BuildInfo {
   public static boolean isAtLeastO() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
   }

   public static boolean isAtLeastKitKat() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
   }
}
