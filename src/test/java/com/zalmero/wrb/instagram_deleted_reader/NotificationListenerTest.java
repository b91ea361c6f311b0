/*
 * Robolectric tests for NotificationListener. Each test feeds the listener StatusBarNotifications
 * through onNotificationPosted and onNotificationRemoved. The effects are then read back from the
 * SQLite store, the "insta_saved" preferences, the listener's alert with id 19951 and the services
 * started after the listener is destroyed. A new service is built before each test. The post
 * helper gives every notification the same blue picture and the same post time, so stored rows and
 * alerts can be compared exactly.
 */
package com.zalmero.wrb.instagram_deleted_reader;

import static android.service.notification.NotificationListenerService.REASON_APP_CANCEL;
import static android.service.notification.NotificationListenerService.REASON_CANCEL;
import static android.service.notification.NotificationListenerService.REASON_CLICK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationListenerTest {

    /**
     * Only notifications from this package are expected to be stored or counted; "com.other.app"
     * serves as the counter-example.
     */
    private static final String INSTAGRAM = "com.instagram.android";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preference file ChatsActivity reads, so a flag written here shows up in the
     * list.
     */
    private final SharedPreferences saved = app.getSharedPreferences("insta_saved", Context.MODE_PRIVATE);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ServiceController<NotificationListener> controller;
    private NotificationListener listener;

    @Before
    public void startListener() {
        // create() runs the service's onCreate, so the listener is set up before any notification
        // is posted.
        controller = Robolectric.buildService(NotificationListener.class).create();
        listener = controller.get();
    }

    /** Posts a notification as the system does; its text lines and summary give its message count. */
    private StatusBarNotification post(String pkg, String tag, String title, String summary, String... lines) {
        // The listener counts a chat from its lines plus the summary. For example, two lines and
        // "+2 more messages" make 4, which agrees with the title "(4 messages)".
        Notification.InboxStyle inbox = new Notification.InboxStyle().setSummaryText(summary);
        for (String line : lines) {
            inbox.addLine(line);
        }
        // A solid blue 8x8 picture lets the alert test tell the picture's pixels from the
        // transparent area around them.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Notification notification = new Notification.Builder(app, "chats")
                .setContentTitle(title).setContentText("hello").setLargeIcon(picture)
                .setStyle(lines.length > 0 ? inbox : null).build();
        Calendar postTime = Calendar.getInstance();
        // A fixed post time makes the stored time string predictable, as the first test's row
        // shows.
        postTime.set(2026, Calendar.MARCH, 3, 14, 5);
        // The tag argument is passed on so that a null tag can be tested, as with "carl".
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, tag, 0, 0, notification,
                Process.myUserHandle(), null, postTime.getTimeInMillis());
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    private Notification alert() {
        // Returns null while the listener has posted no alert under this id.
        return shadowOf(notifications).getNotification(19951);
    }

    @Test
    public void storesEachTaggedMessageOfTheWatchedAppOnce() {
        post(INSTAGRAM, "chat", "anna (2 messages)", null);
        post(INSTAGRAM, "chat", "anna (2 messages)", null);
        post("com.other.app", "chat", "ben", null);
        // Besides the repeated post, the second package and the untagged post must also leave the
        // store unchanged.
        post(INSTAGRAM, null, "carl", null);

        assertEquals(0, saved.getInt("ID", -1));
        List<Message> stored = new DbHelper(app, null, 1).readMessages();
        // Two identical posts leave one row, which shows checkDuplicate holding back the repeat.
        assertEquals(1, stored.size());
        assertNotNull(stored.get(0).getImage());
        ListView rows = Robolectric.setupActivity(ChatsActivity.class).findViewById(R.id.messages);
        // The stored title loses the " (2 messages)" suffix, and the text comes from the content
        // text.
        assertEquals("anna  03/03 02:05 pm\nhello", rows.getAdapter().getItem(0));
    }

    @Test
    public void aChatThatLostAMessageIsFlaggedAndAlerted() {
        post(INSTAGRAM, "chat", "anna (4 messages)", "+2 more messages", "hi", "there");
        post(INSTAGRAM, "chat", "anna (4 messages)", null, "hi", "there", "you", "ok");
        post(INSTAGRAM, "chat", "anna (5 messages)", null, "hi", "there", "you", "ok", "yes");
        // Counts of 4, 4 and 5 never fall, so no alert may exist yet.
        assertNull(alert());

        // The count drops from 5 to 3, which is the case that must flag the chat and alert.
        post(INSTAGRAM, "chat", "anna (3 messages)", null, "hi", "there", "you");

        assertEquals(1, saved.getInt("anna", 0));
        Notification alert = alert();
        assertEquals("Channel_1", alert.getChannelId());
        assertEquals("anna deleted a message", alert.extras.getString(Notification.EXTRA_TITLE));
        Bitmap picture = ((BitmapDrawable) alert.getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(Color.BLUE, picture.getPixel(4, 4));
        // The centre keeps the sender's blue, while the corner stays transparent.
        assertEquals(Color.TRANSPARENT, picture.getPixel(0, 0));
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(ChatsActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void aClickOrDismissForgetsTheChat() {
        // The loop runs once for a click and once for a dismissal with the same steps.
        for (int reason : new int[] {REASON_CLICK, REASON_CANCEL}) {
            StatusBarNotification sbn = post(INSTAGRAM, "chat", "anna (2 messages)", null, "hi", "there");
            listener.onNotificationRemoved(sbn, null, reason);
            // Going from 2 lines to 1 would be a drop, so the missing alert shows the earlier
            // count was forgotten.
            post(INSTAGRAM, "chat", "anna", null, "hi");
        }
        assertNull(alert());
    }

    /** Usage stats tell that the watched app was last used at the given time. */
    private void lastUsed(long time) {
        // A single daily usage entry marks the watched app as last used at time.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(INSTAGRAM)
                        .setFirstTimeStamp(time - 1000).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    @Test
    public void anAppCancelAlertsWhenTheAppWasNotJustUsed() {
        // Last use 3 seconds ago counts as not just used.
        lastUsed(System.currentTimeMillis() - 3000);
        StatusBarNotification sbn = post(INSTAGRAM, "chat", "anna (2 messages)", null, "hi", "there");
        listener.onNotificationRemoved(sbn, null, REASON_APP_CANCEL);
        // The app cancel is handled in work queued on the main looper, so nothing shows until the
        // looper is idled.
        assertNull(alert());
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, saved.getInt("anna", 0));
        assertEquals("anna deleted a message", alert().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anAppCancelRightAfterTheAppWasUsedIsNoDeletion() {
        // Last use right now makes the app cancel count as the user reading the chat.
        lastUsed(System.currentTimeMillis());
        StatusBarNotification sbn = post(INSTAGRAM, "chat", "anna (2 messages)", null, "hi", "there");
        listener.onNotificationRemoved(sbn, null, REASON_APP_CANCEL);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(0, saved.getInt("anna", 0));
        assertNull(alert());
    }

    @Test
    public void destroyingTheListenerStartsItAgain() {
        controller.destroy();
        // Idling runs the work queued during destroy, after which a service start must have been
        // recorded.
        shadowOf(app.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationListener.class.getName(), started.getComponent().getClassName());
    }
}
