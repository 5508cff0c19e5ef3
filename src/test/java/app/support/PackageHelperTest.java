/*
 * Checks under Robolectric that PackageHelper answers package questions about this app. It covers
 * the permission state before and after the shadow grants it, application info, label, version
 * name, instant-app status and UID ownership. It also checks that an unknown package throws
 * NameNotFoundException.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {
    @Test
    public void answersAboutThisApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageHelper helper = new PackageHelper(app);
        // Robolectric starts with no runtime permission granted, so CAMERA is denied until
        // grantPermissions runs on the application's shadow.
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkPermission("android.permission.CAMERA"));
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkPermission("android.permission.CAMERA"));
        assertEquals("com.sylefen.prompter", helper.getApplicationInfo2("com.sylefen.prompter", 0).packageName);
        assertEquals("Prompter", helper.getApplicationLabel2("com.sylefen.prompter").toString());
        assertEquals("5.0", helper.getPackageInfo2("com.sylefen.prompter", 0).versionName);
        assertFalse(helper.isCallerInstantApp());
        // The test process's own UID is expected to own the app's package.
        assertTrue(helper.isPackageOwnedByUid(Process.myUid(), "com.sylefen.prompter"));
    }

    @Test(expected = PackageManager.NameNotFoundException.class)
    public void unknownPackage() throws Exception {
        // For a name the package manager does not know, getPackageInfo2 must throw rather than
        // return a value.
        new PackageHelper(RuntimeEnvironment.getApplication()).getPackageInfo2("no.such.package", 0);
    }
}
