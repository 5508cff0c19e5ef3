/*
 * Wraps a Context to answer package and permission questions about this process, the binder caller
 * or a named package. Most methods pass straight through to the context or its package manager and
 * leave NameNotFoundException to the caller. isCallerInstantApp and isPackageOwnedByUid pick a
 * path by platform level, using the binder caller identity and AppOpsManager where available.
 */
package app.support;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import platform.BuildInfo;

public class PackageHelper {
   protected final Context context;

   public PackageHelper(Context context) {
      this.context = context;
   }

   public int checkPermission(String permission) {
      return this.context.checkCallingOrSelfPermission(permission);
   }

   public ApplicationInfo getApplicationInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getApplicationInfo(packageName, flags);
   }

   public CharSequence getApplicationLabel2(String packageName) throws PackageManager.NameNotFoundException {
      // Fetches ApplicationInfo with no flags only to read its label, so an unknown package throws
      // NameNotFoundException.
      return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
   }

   public PackageInfo getPackageInfo2(String packageName, int flags) throws PackageManager.NameNotFoundException {
      return this.context.getPackageManager().getPackageInfo(packageName, flags);
   }

   public boolean isCallerInstantApp() {
      // When the caller is this same process, the cached self-check answers. This includes code
      // not running inside a binder transaction, where the calling uid is our own.
      if (Binder.getCallingUid() == android.os.Process.myUid()) {
         return InstantAppChecker.isInstantApp2(this.context);
      } else {
         // For another process, only newer platforms can ask about a foreign package, so older
         // ones report false.
         if (BuildInfo.isAtLeastO()) {
            String callerName = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            // getNameForUid can return null for an unknown uid, and that case falls through to
            // false.
            if (callerName != null) {
               return this.context.getPackageManager().isInstantApp(callerName);
            }
         }

         return false;
      }
   }

   public final boolean isPackageOwnedByUid(int uid, String packageName) {
      // checkPackage throws SecurityException when the package does not belong to the uid, and
      // that becomes false. A missing AppOps service throws NullPointerException, which is not
      // caught here.
      if (BuildInfo.isAtLeastKitKat()) {
         try {
            AppOpsManager appOpsManager = (AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
               throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            } else {
               appOpsManager.checkPackage(uid, packageName);
               return true;
            }
         } catch (SecurityException e) {
            return false;
         }
      } else {
         // Older platforms scan the uid's package list for an exact name match instead. A null
         // name or a null list gives false.
         String[] packages = this.context.getPackageManager().getPackagesForUid(uid);
         if (packageName != null && packages != null) {
            for(int index = 0; index < packages.length; ++index) {
               if (packageName.equals(packages[index])) {
                  return true;
               }
            }
         }

         return false;
      }
   }
}
