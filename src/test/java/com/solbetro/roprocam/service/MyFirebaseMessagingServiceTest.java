/*
 * Checks that the manifest routes Firebase messaging events to MyFirebaseMessagingService, and
 * that the service turns only the notification part of a message into a status-bar notification. A
 * data-only message posts nothing. Two notification messages leave a single notification that
 * shows the later body, a fixed title and a tap intent opening the main menu.
 */
package com.solbetro.roprocam.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.solbetro.roprocam.activity.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	@Test
	public void notificationPartPostsOneNotificationOpeningTheMenu() {
		Context app = RuntimeEnvironment.getApplication();
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		// Resolving the messaging-event intent within the app package proves the service is
		// registered for it.
		assertEquals(MyFirebaseMessagingService.class.getName(),
				app.getPackageManager().resolveService(event, 0).serviceInfo.name);
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Bundle data = new Bundle();
		data.putString("k", "v");
		service.onMessageReceived(new RemoteMessage(data));
		// The data-only bundle has no gcm.n. keys, so nothing is posted.
		assertEquals(0, nm.size());
		service.onMessageReceived(message("first"));
		service.onMessageReceived(message("second"));
		// One notification after two messages means the second replaced the first.
		assertEquals(1, nm.size());
		Notification n = nm.getNotification(0);
		// The title is fixed text, not the message's own "title" value.
		assertEquals("CARCAM HYBRID Message", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("second", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private static RemoteMessage message(String body) {
		Bundle b = new Bundle();
		// These gcm.n. keys make RemoteMessage see a notification part, which the data-only bundle
		// above lacks.
		b.putString("gcm.n.e", "1");
		b.putString("gcm.n.title", "title");
		b.putString("gcm.n.body", body);
		return new RemoteMessage(b);
	}
}
