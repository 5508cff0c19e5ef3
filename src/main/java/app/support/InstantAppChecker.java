/*
 * Determines whether this app runs as an instant app and caches the answer, together with the
 * application context it was computed for, in two static fields guarded by the class lock. Newer
 * platforms ask the package manager directly, while older ones probe the class loader for a
 * runtime class.
 */
package app.support;

import android.content.Context;

import platform.BuildInfo;

public abstract class InstantAppChecker {
   private static Boolean cachedIsInstantApp = null;
   private static Context cachedAppContext = null;

   public static synchronized boolean isInstantApp2(Context context) {
         Context appContext = context.getApplicationContext();
         // A cached answer is reused only for the very same application context object, compared
         // by identity. Any other context recomputes the answer and replaces both fields.
         if (cachedAppContext != null && cachedIsInstantApp != null && cachedAppContext == appContext) {
            return cachedIsInstantApp;
         } else {
            cachedIsInstantApp = null;
            boolean isInstant = false;
            if (BuildInfo.isAtLeastO()) {
               isInstant = appContext.getPackageManager().isInstantApp();
            } else {
               // Older platforms: the instant apps runtime class is only present inside an instant app
               try {
                  context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                  isInstant = true;
               } catch (ClassNotFoundException e) {
                  isInstant = false;
               }
            }

            cachedIsInstantApp = isInstant;
            cachedAppContext = appContext;
            return cachedIsInstantApp;
         }
   }
}
