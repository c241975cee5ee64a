package com.syleria.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syleria.app.Activities.LoadingActivity;
import com.syleria.app.Activities.MainActivity;
import com.syleria.app.Services.ImageDownloaderService;
import com.syleria.app.Services.RealmHelperService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.BackendStandIn;

/**
 * What the host does for the app in the job tests: the back-end stand-in on localhost, a device
 * id, the bound image service, started services run, the main looper idled, and a new process
 * (the app's singletons begin anew) for every test.
 */
public abstract class JobTestSupport {
    protected Zuo app;
    protected ImageDownloaderService imageService;

    @BeforeClass
    public static void startBackEnd() throws Exception {
        BackendStandIn.start(BackendStandIn.DEFAULT_PORT);
    }

    @Before
    public void setUpHost() throws Exception {
        app = (Zuo) RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID means code that reads the device id sees the same value in every
        // test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // These statics are cleared by reflection so that each test rebuilds them. The field names
        // must match exactly, or NoSuchFieldException fails the setup.
        setStatic(WebRequest.class, "mInstance", null);
        setStatic(Utils.class, "internalStoragePath", null);
        setStatic(Utils.class, "externalStoragePath", null);
        setStatic(Utils.class, "options", null);
        // The service is created here and its binder is registered, so when the app binds
        // ImageDownloaderService it gets this very instance. Tests can then call it and poll
        // isServiceRunning.
        imageService = Robolectric.buildService(ImageDownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ImageDownloaderService.class), imageService.onBind(null));
    }

    @After
    public void tearDownHost() throws Exception {
        // The queue is stopped so its threads end with the test. ImageLoader is not among the
        // cleared statics, so it is destroyed instead.
        WebRequest.getInstance(app).getRequestQueue().stop();
        ImageLoader.getInstance().destroy();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each round idles the looper, checks the condition and
        // then sleeps 20 ms so background threads can advance, which allows roughly 1000 rounds at
        // most.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the services that the app started, as the system would, until it starts an activity. */
    protected Intent runUntilActivityStarts() throws Exception {
        // A one-element array lets the lambda hand the found intent back.
        final Intent[] started = new Intent[1];
        waitUntil("an activity to start", () -> {
            runStartedServices();
            // getNextStartedActivity consumes the intent it returns, so each started activity is
            // seen once, and only after that round's services have run.
            started[0] = shadowOf(app).getNextStartedActivity();
            return started[0] != null;
        });
        return started[0];
    }

    /** Runs the RealmHelperService intents that the app started since the last call. */
    protected void runStartedServices() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // Started services of any other class are drained from the queue but not run.
            if (service.getComponent().getClassName().equals(RealmHelperService.class.getName())) {
                // Each service is run with flags 0 and start id 1.
                Robolectric.buildIntentService(RealmHelperService.class, service).create().startCommand(0, 1);
            }
        }
    }

    /** Launches the app from LoadingActivity and returns the MainActivity it opens, started. */
    protected MainActivity launch() throws Exception {
        // setup drives the activity through create, start and resume, and that start is what
        // queues the services.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent main = runUntilActivityStarts();
        if (!MainActivity.class.getName().equals(main.getComponent().getClassName())) {
            fail("expected MainActivity, got " + main);
        }
        // MainActivity is built from the intent LoadingActivity sent, so its extras arrive. Idling
        // afterwards runs the work posted during setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only the fields of this exact class. The target is null because
        // the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
