/*
 * Checks GCMIntentService through the GCM stubs: registration posts its fields to the newsstand
 * once, unregistering posts pushalert disabled, and a message raises notification 1, which opens
 * CineflyerActivity. Before each test a NewsstandServer starts on a fresh temporary folder and the
 * push service package is installed; the server is stopped after the test so port 80 is free
 * again.
 */
package it.gardalio.flyerucimarche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;

import newsstand.NewsstandServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    @Rule
    public TemporaryFolder edicola = new TemporaryFolder();
    private NewsstandServer newsstand;

    @Before
    public void startNewsstand() throws IOException {
        newsstand = new NewsstandServer(edicola.getRoot());
        AppHost.installPushService();
    }

    @After
    public void stopNewsstand() {
        newsstand.stop();
    }

    private Map<String, String> posted() {
        // The newsstand keys each post by its deviceuid field, so this reads the post made under
        // the id GCMIntentService.id gives.
        return newsstand.recorded(GCMIntentService.id(AppHost.app()));
    }

    @Test
    public void startRegistersOnceAndPostsRegistration() {
        AppHost.launch();
        // This is the REGISTRATION intent the stub register started, carrying a random
        // registration id.
        Intent registration = shadowOf(AppHost.app()).getNextStartedService();
        AppHost.deliver(registration);

        String issued = registration.getStringExtra("registration_id");
        assertNotNull(issued);
        assertEquals("register", posted().get("task"));
        // The token posted must be exactly the id the stub issued.
        assertEquals(issued, posted().get("devicetoken"));
        assertEquals("enabled", posted().get("pushalert"));
        assertEquals("1.0", posted().get("appversion"));

        // Delivery stored the id through the stub's setRegistrationId, so a second launch must
        // start no registration service.
        AppHost.launch();
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
    }

    @Test
    public void unregisteredPostsPushDisabled() {
        // The intent has no registration_id, so the stub takes its unregistered branch and calls
        // onUnregistered.
        AppHost.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "it.gardalio.flyerucimarche"));

        assertEquals("disabled", posted().get("pushalert"));
    }

    @Test
    public void messageShowsNotificationThatOpensTheApp() {
        AppHost.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Nuovo programma"));

        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Nuovo programma", notification.tickerText.toString());
        assertEquals(R.layout.custom_notification, notification.contentView.getLayoutId());
        // getSavedIntent returns the Intent wrapped in the PendingIntent, so its target can be
        // checked.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CineflyerActivity.class.getName(), opens.getComponent().getClassName());
    }
}
