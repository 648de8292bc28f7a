package it.gardalio.flyerucimarche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Does Android's part around the app under Robolectric, as the device would. */
final class AppHost {
    private static final long TIMEOUT_MS = 20000;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device the push service. */
    static void installPushService() {
        PackageInfo gsf = new PackageInfo();
        // GCMRegistrar.checkDevice only asks the package manager for this package, so an otherwise
        // empty PackageInfo is enough.
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app().getPackageManager()).installPackage(gsf);
    }

    /** Starts CineflyerActivity as the launcher would and runs its tasks until it opens the next activity. */
    static Intent launch() {
        Robolectric.buildActivity(CineflyerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-slot array keeps the
        // polled intent for the return.
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, "the viewer never opened");
        return next[0];
    }

    /** Hands each service intent that the app started to GCMIntentService. */
    static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    /** Hands one intent to GCMIntentService and waits until it has handled it. */
    static void deliver(Intent intent) {
        ServiceController<GCMIntentService> service =
                Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), "GCMIntentService never finished");
    }

    private static void waitFor(BooleanSupplier done, String failure) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(failure);
            }
            // Each pass runs what is queued on the main looper, then sleeps 10 ms so worker
            // threads can progress. It fails after 20 s.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
