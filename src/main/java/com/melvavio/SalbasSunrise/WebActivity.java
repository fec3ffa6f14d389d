/*
 * Hosts the school's web pages in a WebView and exposes WebAppInterface to them as the JavaScript
 * object Android. The page drives the native side through that bridge. remember saves or removes a
 * student and subscribes to a push topic named by their id. getTransport and saveTransport read
 * and write the bus settings and hand them back to the page's getUrl function. Topic changes go
 * through subscribTopic, which reports each successful change via sendSubscriptionToServer. Links
 * outside baseUrl open in the external browser, load errors show a bundled error page, and without
 * a network the cache is preferred.
 */
package com.melvavio.SalbasSunrise;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebActivity extends AppCompatActivity {

    private WebView webView;
    private String url;
    databaseHelper myDb;

    /**
     * Nanoseconds, compared with System.nanoTime deltas; 500000000 ns is half a second.
     */
    private static final long DOUBLE_PRESS_INTERVAL = 500000000L;
    /**
     * Time of the previous back press, used to detect a second press within the interval.
     */
    private long lastPressTime;

    /**
     * subscribe must be "true" to subscribe; any other value unsubscribes. The server is told only
     * when Firebase reports success, and a toast shows the outcome either way.
     */
    public void subscribTopic(final String category, final String topic, String subscribe){

        if(subscribe.equals("true")) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = "Subscription Failed";
                            if (task.isSuccessful()) {
                                msg = "Subscribed " + topic;
                                sendSubscriptionToServer(category, topic, "true");
                            }
                            Log.d("Subscribtion", msg);
                            Toast.makeText(WebActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = "UnSubscription Failed ";
                            if (task.isSuccessful()) {
                                msg = "UnSubscribed " + topic;
                                sendSubscriptionToServer(category, topic, "false");
                            }
                            Log.d("UnSubscribtion", msg);
                            Toast.makeText(WebActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        myDb=new databaseHelper(this);

        Bundle bundle = getIntent().getExtras();
        // Both launching activities put the target page in the "url" extra.
        this.url = bundle.getString("url");

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // Pages loaded here can call the WebAppInterface methods as Android.remember(...),
        // Android.getTransport(...) and so on.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        webView.getSettings().setAppCachePath(WebActivity.this.getApplicationContext().getCacheDir().getAbsolutePath());

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // LOAD_DEFAULT uses cached content only while it is valid. When no network is found below,
        // the mode becomes LOAD_CACHE_ELSE_NETWORK, so stale cached pages are shown instead.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the school's own pages get the Android bridge; other links open in the browser
                if (url.startsWith(getString(R.string.baseUrl))) {
                    // Returning false lets the WebView load the page itself.
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                // Any load error replaces the page with the bundled asset.
                webView.loadUrl("file:///android_asset/errorPage.html");
            }
        });

        if ( !isNetworkAvailable() ) { // loading offline
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.loadUrl(this.url);
    }

    private static String jsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item opens the page's own menu by calling its showMenu function.
            webView.loadUrl("javascript:showMenu()");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Each press first hides any open jQuery modal in the page. The activity closes only when
        // a second press follows within DOUBLE_PRESS_INTERVAL.
        webView.loadUrl("javascript:$('.modal').modal('hide');");

        long pressTime = System.nanoTime();

        if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
            super.onBackPressed();
        }

        lastPressTime = pressTime;
    }

    /**
     * Reports a topic change as a POST with cat, topic and subscription, and shows a toast on a
     * "Success" reply. Each call builds its own Volley queue and stops it on reply or error.
     */
    public void sendSubscriptionToServer(final String category, final String topic, final String subscription){
        Log.d("topic","Subscription Topic: "+topic);

        final RequestQueue queue = Volley.newRequestQueue(this);
        String url = getString(R.string.baseUrl)+"Mobile/Subscription";

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        if(response.equals("Success")){
                            Toast.makeText(WebActivity.this, "Done !!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { queue.stop(); }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("cat", category);
                params.put("topic", topic);
                params.put("subscription", subscription);

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void playSound() {
            //Start Sound
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }

        @JavascriptInterface
        public void remember(String uuid, String name, String state){

            // A state of "true" stores the student, or renames them, since insertStudent updates
            // by uuid; anything else deletes them. The same state then subscribes or unsubscribes
            // the topic named by the uuid.
            if(state.equals("true")){
                myDb.insertStudent(uuid, name);
            }else{
                myDb.deleteStudent(uuid);
            }

            subscribTopic("Student", uuid, state);
        }

        @JavascriptInterface
        public void getTransport(String uuid){
            // Each key must exist in settings; databaseHelper seeds them all when the database is
            // created.
            String gpsId=  myDb.getSettings("gpsId");
            String pickUp= myDb.getSettings("pickUp");
            String dropOff=  myDb.getSettings("dropOff");
            String pick_time=  myDb.getSettings("pick_time");
            String drop_time=  myDb.getSettings("drop_time");
            String week_days=  myDb.getSettings("week_days");

            // Every value passes through jsString so it stays inside the quoted argument of
            // getUrl.
            final String url = "javascript:getUrl('/Mobile/Student/Transport?id="+jsString(uuid)+"&gpsId="+jsString(gpsId)+"&pickUp="+jsString(pickUp)+"&dropOff="+jsString(dropOff)+"&pick_time="+jsString(pick_time)+"&drop_time="+jsString(drop_time)+"&week_days="+jsString(week_days)+"')";

            // post moves loadUrl onto the UI thread, where WebView calls must run.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void saveTransport(String uuid, String gpsId, String pickUp, String dropOff, String pick_time, String drop_time,String week_days){
            String pc = myDb.getSettings("pickUp");
            String dc = myDb.getSettings("dropOff");

            // A saved stop that differs from the new one is unsubscribed first. An unchanged stop
            // keeps its subscription, and an empty saved stop has nothing to drop.
            if(!pc.equals("") && !pc.equals(pickUp)){
                subscribTopic("Transport", pc, "false");
            }
            if(!dc.equals("") && !dc.equals(dropOff)){
                subscribTopic("Transport", dc, "false");
            }

            final String url = "javascript:getUrl('/Mobile/Student/Transport?id="+jsString(uuid)+"&gpsId="+jsString(gpsId)+"&pickUp="+jsString(pickUp)+"&dropOff="+jsString(dropOff)+"&pick_time="+jsString(pick_time)+"&drop_time="+jsString(drop_time)+"&week_days="+jsString(week_days)+"')";

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });

            // These stored values are what MyFirebaseMessagingService compares against each Bus
            // message.
            myDb.updateSettings("gpsId", gpsId);
            myDb.updateSettings("pickUp", pickUp);
            myDb.updateSettings("dropOff", dropOff);
            myDb.updateSettings("pick_time", pick_time);
            myDb.updateSettings("drop_time", drop_time);
            myDb.updateSettings("week_days", week_days);

            Toast.makeText(WebActivity.this, "Saved !!", Toast.LENGTH_LONG).show();

            // Without a gpsId the settings are saved, but no stop topic is subscribed.
            if(gpsId.equals("")) return;
            if(!pickUp.equals("")){
                subscribTopic("Transport", pickUp, "true");
            }
            if(!dropOff.equals("")){
                subscribTopic("Transport", dropOff, "true");
            }
        }
    }
}
