/*
 * Runs the whole app under Robolectric against a local NewsstandServer that serves a folder of
 * issues, then prints what a user would see: toasts, progress messages, the saved lastVer, the
 * stub viewer's text and the fields the newsstand recorded for this device. The push service is
 * installed before launch so that registration starts, and the started services are delivered
 * after launch so that the registration reaches the newsstand before it is read. A message
 * property adds a RECEIVE delivery and prints the notification that results.
 */
package it.gardalio.flyerucimarche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;

import newsstand.NewsstandServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its host (not a test):
 * mvn -q test -Dtest=AppLauncher -Dedicola=<folder of issues> -Dmessage=<push message>
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        Application app = AppHost.app();
        NewsstandServer newsstand = new NewsstandServer(new File(System.getProperty("edicola", "stubs/edicola")));
        try {
            // Without this package the launch starts no registration service, as the first
            // CineflyerActivityTest case checks.
            AppHost.installPushService();
            Intent viewer = AppHost.launch();
            // This delivers the REGISTRATION intent that the stub register started, so
            // GCMIntentService posts to the newsstand before the recorded fields are read below.
            AppHost.deliverStartedServices();

            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The cast assumes every shown dialog is a ProgressDialog.
                System.out.println("Avanzamento: " + shadowOf((ProgressDialog) dialog).getMessage());
            }
            System.out.println("lastVer: " + app.getSharedPreferences("flyerPrefs", Context.MODE_PRIVATE).getString("lastVer", null));

            // The stub viewer only shows the file name and its size, as the first child of the
            // content view.
            MuPDFActivity pdf = Robolectric.buildActivity(MuPDFActivity.class, viewer).setup().get();
            ViewGroup content = pdf.findViewById(android.R.id.content);
            System.out.println("MuPDFActivity: " + viewer.getData() + " -> " + ((TextView) content.getChildAt(0)).getText());
            System.out.println("Edicola ha registrato: " + newsstand.recorded(GCMIntentService.id(app)));

            String message = System.getProperty("message");
            if (message != null) {
                AppHost.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(1);
                // Applying the RemoteViews inflates custom_notification, so its title and text
                // views can be read.
                View shown = notification.contentView.apply(app, null);
                System.out.println("Notifica: " + notification.tickerText
                        + " | " + ((TextView) shown.findViewById(R.id.notification_title)).getText()
                        + " | " + ((TextView) shown.findViewById(R.id.notification_text)).getText());
            }
        } finally {
            newsstand.stop();
        }
    }
}
