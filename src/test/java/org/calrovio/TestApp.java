/*
 * Sets up the application for Robolectric tests. Its onCreate finishes the environment setup, the
 * one-time server start and the reset of static fields before calling the app's own onCreate. The
 * order matters because the app's start-up fetches from the server and reads those fields.
 */
package org.calrovio;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;

/**
 * The app on a device with mounted storage whose media player prepares any file or address, with
 * the stand-in servers up. Background tasks run at once, and the singletons that a new process
 * would not have are cleared.
 */
public class TestApp extends DTBApplication {
    static StubServer server;

    static void startServer() throws Exception {
        // The relative path is resolved against the working directory, so the tests must run from
        // the folder that contains stubs/data.
        server = StubServer.start(new File("stubs/data").getAbsoluteFile());
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets private static fields be overwritten. A misspelt name throws
        // NoSuchFieldException, which onCreate wraps in IllegalStateException.
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        try {
            // The server is static, so it starts once per JVM and every later test reuses it.
            // Binding ports 80 and 443 a second time would fail.
            if (server == null) {
                startServer();
            }
            setStatic(DTBApplication.class, "firstLaunch", true);
            setStatic(StudyManager.class, "instance", null);
            setStatic(AudioPlayer.class, "instance", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
