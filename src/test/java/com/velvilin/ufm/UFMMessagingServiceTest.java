/*
 * Robolectric tests of UFMMessagingService, fed RemoteMessage objects built from bundles.
 * CleverTap pushes must become a notification without being forwarded, and any other push is
 * forwarded to MessageForwardingService with its extras. A message that fails is dropped. Forwards
 * are read in order from ShadowApplication's started-service queue and notifications from the
 * shadow NotificationManager.
 */
package com.velvilin.ufm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;


import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.MessageForwardingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UFMMessagingServiceTest {

    private Application app;
    private UFMMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(UFMMessagingService.class);
    }

    @Test
    public void manifestRoutesMessagingEventToTheService() {
        // Exactly one service in this package must answer the Firebase messaging action.
        List<ResolveInfo> services = app.getPackageManager()
                .queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, services.size());
        assertEquals(UFMMessagingService.class.getName(), services.get(0).serviceInfo.name);
    }

    @Test
    public void cleverTapPushIsRenderedAsNotification() throws Exception {
        // Test credentials let getDefaultInstance build the instance the push renderer uses.
        CleverTapAPI.changeCredentials("TEST-000-000-0000", "TEST-token");
        CleverTapAPI.getDefaultInstance(app);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The channel id matches wzrk_cid below so the notification has a channel to post to.
        notificationManager.createNotificationChannel(
                new NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_DEFAULT));

        Bundle data = new Bundle();
        // wzrk_pn marks the payload as a CleverTap push; nt and nm give title and message.
        data.putString("wzrk_pn", "true");
        data.putString("wzrk_cid", "offers");
        data.putString("nt", "Sale");
        data.putString("nm", "Half price today");
        service.onMessageReceived(new RemoteMessage(data));

        // Rendering may finish later, so this polls up to ten seconds while idling the main
        // looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (shadowOf(notificationManager).getAllNotifications().isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        // A rendered CleverTap push must not also be forwarded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void otherPushesAreForwardedWithTheirExtrasAndFailuresAreDropped() {
        Bundle data = new Bundle();
        data.putString("score", "7");
        service.onMessageReceived(new RemoteMessage(data));
        // An empty bundle is still forwarded, giving a second intent.
        service.onMessageReceived(new RemoteMessage(new Bundle()));

        ShadowApplication shadowApp = shadowOf(app);
        // getNextStartedService removes intents in start order, so the first is the one carrying
        // "score".
        Intent withData = shadowApp.getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), withData.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", withData.getAction());
        assertEquals("7", withData.getStringExtra("score"));
        Intent withoutData = shadowApp.getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", withoutData.getAction());
        // No third intent: each message is forwarded exactly once.
        assertNull(shadowApp.getNextStartedService());

        // A message that fails inside is logged, and neither shown nor forwarded.
        service.onMessageReceived(new RemoteMessage(null));
        assertNull(shadowApp.getNextStartedService());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
