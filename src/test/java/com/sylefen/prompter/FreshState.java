/*
 * Gives each Robolectric test of the prompter a known start. Before each test, the non-final
 * static fields of the listed classes are set back to a snapshot taken the first time any test
 * ran, and the package manager reports a camera and a microphone. Activities are started only
 * through launch or start, which record their controllers in started, so destroyActivities can
 * destroy afterwards each one that is still alive. The static helpers click views, choose menu
 * items and idle the main looper, while run and waitFor spend real time so the app's scroll thread
 * can move.
 */
package com.sylefen.prompter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app keeps its state in static fields, which outlive an activity and so a test: each test
 * starts from the values they held when the app was first loaded, and its activities are
 * destroyed after it.
 */
public abstract class FreshState {
    /**
     * Only statics declared in these classes are snapshotted and restored; statics of any other
     * class keep whatever earlier tests left in them.
     */
    private static final Class<?>[] CLASSES = {MainActivity.class, FileBrowser.class,
            app.prompter.PrompterDatabase.class, prompter.ui.AppListPrefs.class, prompter.ui.NetworkFetcher.class};
    /**
     * Shared by every test of the run and keyed by field; it stays null until the first
     * resetStatics fills it.
     */
    private static Map<Field, Object> initial;
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** The controller that drives the activity's life cycle, as the system would. */
    <T extends android.app.Activity> ActivityController<T> controllerOf(T activity) {
        // Matches by identity and returns null for an activity not started through launch or
        // start, so a pause or restart chained on the result would then throw.
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) return (ActivityController<T>) controller;
        }
        return null;
    }

    /** Starts the activity that the given one asked for last. */
    <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        // Takes the intent off the shadow's queue of started activities; if nothing was started,
        // the null intent makes getComponent throw before the assert runs.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    @Before
    public void resetStatics() throws Exception {
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> type : CLASSES) {
                for (Field field : type.getDeclaredFields()) {
                    // Static finals are skipped, since Field.set refuses them.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        // Collections are copied so that the app adding to the same object later
                        // cannot change the snapshot.
                        initial.put(field, value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value);
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            Object value = entry.getValue();
            // A new copy for every test, so what one test adds to a restored list reaches neither
            // the snapshot nor the next test.
            entry.getKey().set(null, value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value);
        }
        // A phone with a camera and a microphone
        android.content.pm.PackageManager packages = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        shadowOf(packages).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
    }

    @After
    public void destroyActivities() throws Exception {
        boolean prompter = false;
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) controller.destroy();
            // Only when a MainActivity was among them does the test wait out its scroll thread
            // below.
            prompter |= controller.get() instanceof MainActivity;
        }
        // A scroll thread sees that its activity is gone within one pause of 500 ms
        if (prompter) Thread.sleep(600);
    }

    <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, as a
        // fresh launch would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The prompter screen, with the text opened the way another app opens it. */
    MainActivity start(String text) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(script(text)));
        // Unlike launch, this also gives the window focus after setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)
                .setup().windowFocusChanged(true);
        started.add(controller);
        return controller.get();
    }

    static File script(String text) throws Exception {
        // Every call makes a new temporary file, so tests never share a script.
        File file = File.createTempFile("script", ".txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String lines(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= count; i++) text.append("Line ").append(i).append(" of the script\n");
        return text.toString();
    }

    /** Lets the scroll thread run while the main looper handles what it posts. */
    static void run(long millis) {
        // Counts wall-clock time, since the scroll thread is a real thread; about every 20 ms the
        // main looper runs what was posted to it, so run(300) idles it about 15 times.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    /** A field of the app that no call reads out, such as the menu it built for itself. */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        // Looks only in the given class and not its superclasses, so type must be the class that
        // declares name.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Chooses an item of the options menu that the prompter screen built for itself. */
    static void menu(MainActivity activity, int id) throws Exception {
        // Works through the private optionsMenu field, so the screen must already have built its
        // options menu.
        activity.onOptionsItemSelected(((android.view.Menu) field(activity, MainActivity.class, "optionsMenu")).findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run until the condition holds, five seconds at most; tells whether it did. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) run(50);
        // The condition is checked once more after the deadline, so one that turned true during
        // the last 50 ms still counts.
        return condition.getAsBoolean();
    }

    static String label(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
