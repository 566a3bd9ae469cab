/*
 * Checks the push path under Robolectric. A new Firebase token is queued as work for
 * RegistrationIntentService, which stores it in the "MyPreferences" file and reaches a running
 * MainActivity through its registration broadcast receiver. A data message with a JSON payload
 * becomes a notification and a page reload. Robolectric's job scheduler only records jobs, so
 * runEnqueuedRegistration checks the pending job's service, clears the scheduler and calls
 * onHandleWork directly with the token. Idling the main looper after each step lets posted
 * broadcasts and UI work run before the assertions.
 */
package com.Melbezo.MelbezoApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /** Runs the token's work once it waits in the job scheduler, as Android would; Robolectric keeps no work item. */
    private static void runEnqueuedRegistration(String token) {
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is checked, and it has to target RegistrationIntentService.
        assertEquals(RegistrationIntentService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // Clearing the scheduler keeps a later enqueue in the same test from finding this old job
        // at index 0.
        jobs.cancelAll();
        registration(new Intent().putExtra("token", token));
    }

    private static void registration(Intent work) {
        // onHandleWork is called directly on a created service in place of the scheduler running
        // it; idling then delivers whatever it posted or broadcast.
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RemoteMessage message(String payload) {
        // The payload travels as the "payload" data entry, which is where the messaging service
        // reads the JSON from.
        return new RemoteMessage.Builder("server").addData("payload", payload).build();
    }

    private static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newTokenIsStoredAndAnnounced() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MyFirebaseMessagingService messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        messaging.onNewToken("token-1");
        runEnqueuedRegistration("token-1");
        assertEquals("token-1", preferences().getString(QuickstartPreferences.GCM_TOKEN, null));
        // The log line shows that the activity's registration receiver got the broadcast after the
        // token was stored.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("mRegistrationBroadcastReceiver::onReceive")));

        // A refreshed token reaches an activity that started with a stored token.
        Robolectric.buildActivity(MainActivity.class).setup();
        messaging.onNewToken("token-2");
        runEnqueuedRegistration("token-2");
        assertEquals("token-2", preferences().getString(QuickstartPreferences.GCM_TOKEN, null));
    }

    @Test
    public void intentWithoutTokenStoresNothing() {
        // A work intent whose token extra is null leaves the preferences without the key, not even
        // with an empty value.
        registration(new Intent().putExtra("token", (String) null));
        assertFalse(preferences().contains(QuickstartPreferences.GCM_TOKEN));
    }

    @Test
    public void pushMessageNotifiesAndReloadsPageUnlessLoading() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        MyFirebaseMessagingService messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The notification takes its title and text from the android object's title and alert.
        String payload = "{\"android\":{\"title\":\"New message\",\"alert\":\"Anna: see you at nine\"}}";
        messaging.onMessageReceived(message(payload));
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notifications().get(0);
        // The notification is posted on the channel with id "1".
        assertEquals("1", notification.getChannelId());
        assertEquals("New message", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Anna: see you at nine", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // With the page idle, the message also reloads the WebView once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // onPageStarted marks the page as loading, so a message arriving now leaves the reload
        // count at 1.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://online.harborlink.example/home", null);
        messaging.onMessageReceived(message(payload));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void malformedPayloadPostsNothing() {
        MyFirebaseMessagingService messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Each of these messages fails at a different step: the payload is not JSON, there is no
        // payload entry, or the payload has no android object; none posts a notification.
        messaging.onMessageReceived(message("not json"));
        messaging.onMessageReceived(new RemoteMessage.Builder("server").addData("kind", "chat").build());
        messaging.onMessageReceived(message("{\"ios\":{\"title\":\"New message\"}}"));
        assertTrue(notifications().isEmpty());
    }
}
