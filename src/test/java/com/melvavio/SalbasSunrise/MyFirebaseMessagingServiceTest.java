/*
 * Drives the push-message service with hand-built data messages and counts the notifications
 * Robolectric's notification manager then holds. One test checks that a plain message posts a
 * notice and starts the notice screen, which shows the title, message and sender and closes on
 * back. Another test fills the settings database with bus stops, hours and weekdays and checks
 * which bus messages get through. The last test hands the service a new token and waits for the
 * local school server to record it.
 */
package com.melvavio.SalbasSunrise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.melvavio.SalbasSunrise.server.SchoolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    /**
     * Sends one data message whose topic and link are both the given link. It returns how many
     * notifications are active afterwards, so counts build up over calls within one test.
     */
    private int notices(String remark, String link) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Title");
        data.put("msg", "Message");
        data.put("sender", "School");
        data.put("remark", remark);
        data.put("link", link);
        // Title and body are null, so the stub builds a message with no notification part, only
        // data.
        service.onMessageReceived(new RemoteMessage("/topics/" + link, data, null, null));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void messagePostsNoticeAndOpensNoticeScreen() {
        assertEquals(1, notices("News", "N1"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MyNotificationActivity.class.getName(), opened.getComponent().getClassName());

        // The started intent is replayed to build the screen, so its extras are what fill the
        // three text views.
        MyNotificationActivity screen = Robolectric.buildActivity(MyNotificationActivity.class, opened).setup().get();
        assertEquals("Title", ((TextView) screen.findViewById(R.id.titleView)).getText().toString());
        assertEquals("Message", ((TextView) screen.findViewById(R.id.msgView)).getText().toString());
        assertEquals("School", ((TextView) screen.findViewById(R.id.senderView)).getText().toString());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void busMessageOnlyForSavedStopHourAndWeekday() {
        databaseHelper db = new databaseHelper(app);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(System.currentTimeMillis());
        db.updateSettings("pickUp", "P1");
        db.updateSettings("dropOff", "D1");
        // Pick-up is saved one hour ahead of now and drop-off three hours ahead. The checks below
        // expect the pick-up stop to be noticed now and the drop-off stop not.
        db.updateSettings("pick_time", String.valueOf(hour + 1));
        db.updateSettings("drop_time", String.valueOf(hour + 3));
        db.updateSettings("week_days", "Someday");

        // "Someday" is not today's English weekday name, so even the saved stop posts nothing.
        assertEquals("other weekday", 0, notices("Bus", "P1"));
        // Today's full English weekday name (for example "Monday") is appended after a comma.
        db.updateSettings("week_days", "Someday," + today);
        assertEquals("other stop", 0, notices("Bus", "P9"));
        assertEquals("drop-off stop outside its hour", 0, notices("Bus", "D1"));
        // A count of 1 means this is the only notice so far, since the three earlier messages
        // posted none.
        assertEquals("saved stop in its hour", 1, notices("Bus", "P1"));

        db.updateSettings("drop_time", "");
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        assertEquals("saved stop with no drop-off time", 1, notices("Bus", "P1"));
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        // The server listens on baseUrl's port, and stopping it in finally frees that port for
        // other tests.
        SchoolServer server = WebActivityTest.startServer();
        try {
            service.onNewToken("T1");
            // The token reaches the server asynchronously, so the check polls instead of asserting
            // once.
            WebActivityTest.await(() -> server.getTokens().contains("T1"));
        } finally {
            server.stop();
        }
    }
}
