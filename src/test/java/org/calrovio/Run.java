/*
 * Drives the app under Robolectric the way a user would. main() stores a language, marks the first
 * launch as used and brings MainActivity up to resumed. next() turns the last intent an activity
 * started into that activity, and the text helpers read TextViews. Each launch step runs the
 * queued main-looper work before returning, so the screen is fully loaded when a test asserts on
 * it.
 */
package org.calrovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Helpers that drive the app as a user would.
 */
class Run {
    /**
     * The controller of the last main screen that main() built, kept so tests can pause, stop,
     * restart and resume that screen later.
     */
    static ActivityController<MainActivity> mainController;

    /** The main screen of a launch after the first, in the given language. */
    static MainActivity main(String lang) {
        DTBApplication.instance.saveLanguage(lang);
        // Without this the screen would open on the first-launch language list that StartTest
        // checks, not on the study pager.
        DTBApplication.consumeFirstLaunch();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once when the last started intent names a different activity class, so a test
        // never builds the wrong screen from it.
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(android.view.View view) {
        return ((android.widget.TextView) view).getText().toString();
    }
}
