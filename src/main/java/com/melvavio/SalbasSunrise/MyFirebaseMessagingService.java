/*
 * Receives push messages and turns each accepted one into a notification, a sound and a
 * full-screen MyNotificationActivity; new registration tokens are posted to the server. Data
 * messages fill the title, msg, sender, remark and link fields. Those with remark "Bus" are
 * dropped unless they match the stop, hour window and weekday that WebActivity's saveTransport
 * stored in settings. The Ringtone started here sits in a static field so MyNotificationActivity
 * can stop it. Token registration sends one POST through a fresh Volley queue, which stops itself
 * after the reply or error.
 */
package com.melvavio.SalbasSunrise;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseIdService";
    private static final String TOPIC_GLOBAL = "global";

    /**
     * Fields shared by the steps of onMessageReceived. A notification-only message replaces just
     * title and msg, so sender, remark and link keep what the last data message set on this
     * instance.
     */
    String title, msg, sender, remark;
    String link = "";

    /**
     * Static so MyNotificationActivity can reach the sound started by the latest message and stop
     * it; each new message overwrites it.
     */
    static Ringtone ringtone;

    databaseHelper myDb;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        myDb=new databaseHelper(this);

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();
            title = data.get("title");
            msg = data.get("msg");
            sender = data.get("sender");
            remark = data.get("remark");
            link = data.get("link");

            // For bus messages, link carries a stop value. It is compared with the pickUp and
            // dropOff stops saved by saveTransport, which are also the topics the device
            // subscribes to.
            if(this.remark.equals("Bus")){
                String pickUp = myDb.getSettings("pickUp");
                String dropOff = myDb.getSettings("dropOff");
                String pick_time = myDb.getSettings("pick_time");
                String drop_time = myDb.getSettings("drop_time");
                String week_days = myDb.getSettings("week_days");

                Calendar calendar = Calendar.getInstance();
                int time = calendar.get(Calendar.HOUR_OF_DAY);
                // An empty time becomes -1, so its window (hours -2 or -1) never matches and that
                // stop never notifies. Example: pick_time "7" matches when the hour is 6 or 7.
                int pt = pick_time.equals("") ? -1 : Integer.parseInt(pick_time);
                int dt = drop_time.equals("") ? -1 : Integer.parseInt(drop_time);

                // Only notify for the saved stop within the hour before its scheduled time
                boolean pickMatch = (time == pt-1 || time == pt) && pickUp.equals(this.link);
                boolean dropMatch = (time == dt-1 || time == dt) && dropOff.equals(this.link);
                if(!pickMatch && !dropMatch){
                    return;
                }

                // Day names are formatted in English so they can be found as substrings of
                // week_days, e.g. "Monday". A day not found drops the message.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
                String day = sdf.format(System.currentTimeMillis());
                if(week_days.indexOf(day)==-1){
                    return;
                }
            }
        } else if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            title = remoteMessage.getNotification().getTitle();
            msg = remoteMessage.getNotification().getBody();
        }

        // Used both for the notification tap and for the direct start at the end. NEW_TASK is
        // required to start an activity from a service, and CLEAR_TASK replaces any task the
        // activity already had.
        Intent intentNot = new Intent(this, MyNotificationActivity.class);
        intentNot.putExtra("title",this.title);
        intentNot.putExtra("msg",this.msg);
        intentNot.putExtra("sender",this.sender);
        intentNot.putExtra("remark",this.remark);
        intentNot.putExtra("link",this.link);
        intentNot.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras with this message's values.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentNot, PendingIntent.FLAG_UPDATE_CURRENT);

            String CHANNEL_ID = "stc_notification_1";// The id of the channel.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(this.title)
                .setContentText(this.msg)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(1, mBuilder.build());

        try {
            Uri notification;
            // Bus messages use the default ringtone sound and others the notification sound. Any
            // failure here, including a null remark, is caught so the activity still starts.
            if(this.remark.equals("Bus")){
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }else{
                notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        startActivity(intentNot);
    }

    public void sendRegistrationToServer(final String token){
        Log.d("FCMTOKEN","FCM TOKEN received");

        final RequestQueue queue = Volley.newRequestQueue(this);
        // Registration endpoint; getParams sends only the token.
        String url = getString(R.string.baseUrl)+"Mobile/Register";

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    response.equals("Success");
                    // A queue is created per call, so stopping it on either outcome releases its
                    // threads.
                    queue.stop();
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { queue.stop(); }
            }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", token);

                return params;
            }
        };

        // 30 s timeout with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }
}
