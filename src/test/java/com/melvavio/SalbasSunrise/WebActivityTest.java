/*
 * Checks the web screen that hosts the school's pages: what it loads, its cache mode online and
 * offline, the JavaScript it sends for the menu, errors and back presses, and which links it hands
 * to other apps. It also checks the "Android" bridge page scripts call. Transport settings are
 * saved to the database and to push topics and echoed back to the page. Remembering a pupil keeps
 * them, joins their topic and reports the change to the local school server. startServer and await
 * are static so the push-service test can reuse them.
 */
package com.melvavio.SalbasSunrise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melvavio.SalbasSunrise.server.SchoolServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The web screen is started on pupil U1's index page in every test.
     */
    private final String URL = app.getString(R.string.baseUrl) + "Mobile/Student/Index?id=U1";

    private WebActivity start() {
        return Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", URL))
                .setup().get();
    }

    private static WebView web(WebActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * The bridge is fetched by the name "Android", the object page scripts call.
     */
    private static WebActivity.WebAppInterface bridge(WebActivity activity) {
        return (WebActivity.WebAppInterface) shadowOf(web(activity)).getJavascriptInterface("Android");
    }

    private static String lastUrl(WebActivity activity) {
        // Idles the main looper first so loads queued there have run before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** Starts the school server stand-in on baseUrl's port. */
    static SchoolServer startServer() throws Exception {
        String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.baseUrl);
        // The port is taken from baseUrl so the app's requests to baseUrl reach this server.
        return new SchoolServer(java.net.URI.create(baseUrl).getPort()).start();
    }

    /** Idles the main looper, where Volley answers and Task listeners arrive, until done or 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; the assert after the loop fails if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loadsUrlWithBridgeMenuBackAndErrorPage() {
        WebActivity activity = start();
        WebView webView = web(activity);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Online, the page uses the default cache mode; the offline test expects
        // LOAD_CACHE_ELSE_NETWORK instead.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

        // Only checks that playing the sound does not throw.
        bridge(activity).playSound();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals("javascript:showMenu()", lastUrl(activity));

        // -2 is WebViewClient's host-lookup error code; any reported error replaces the page with
        // the bundled error page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", URL);
        assertEquals("file:///android_asset/errorPage.html", lastUrl(activity));

        // links leave the WebView and its bridge unless they stay on the school's site
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, URL));
        // Returning true means the WebView does not load the link; the app sends it out as an
        // ACTION_VIEW intent instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The first back press closes open modals through JavaScript and keeps the screen, and the
        // second one finishes it.
        activity.onBackPressed();
        assertEquals("javascript:$('.modal').modal('hide');", lastUrl(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineReadsFromTheCache() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how this test makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web(start()).getSettings().getCacheMode());
    }

    @Test
    public void transportSettingsAreHandedToThePageAndSaved() {
        WebActivity activity = start();
        // The stub's live topic set, so the checks below see every later subscribe and
        // unsubscribe.
        Set<String> topics = FirebaseMessaging.getInstance().getTopics();

        // Arguments are pupil id, gpsId, pick-up stop, drop-off stop, pick time, drop time and
        // weekdays; they come back to the page as a getUrl call with the same query fields.
        bridge(activity).saveTransport("U1", "G1", "P1", "D1", "7", "15", "Monday");
        assertEquals("Saved !!", ShadowToast.getTextOfLatestToast());
        String saved = "javascript:getUrl('/Mobile/Student/Transport?id=U1&gpsId=G1&pickUp=P1&dropOff=D1"
                + "&pick_time=7&drop_time=15&week_days=Monday')";
        assertEquals(saved, lastUrl(activity));
        assertTrue(topics.contains("P1") && topics.contains("D1"));

        // getTransport hands the page the same URL again, built from the values saved for U1.
        bridge(activity).getTransport("U1");
        assertEquals(saved, lastUrl(activity));

        // a changed stop leaves its old topic; without a gpsId no new topic is joined
        bridge(activity).saveTransport("U1", "", "P2", "D1", "7", "15", "Monday");
        // Lets the Task listeners on the main looper run before the topics are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(topics.contains("P1"));
        assertFalse(topics.contains("P2"));
        assertTrue(topics.contains("D1"));
        // The changed stop is saved to the database even though no topic was joined for it.
        assertEquals("P2", new databaseHelper(app).getSettings("pickUp"));
    }

    @Test
    public void rememberKeepsPupilAndReportsTheSubscription() throws Exception {
        SchoolServer server = startServer();
        try {
            WebActivity activity = start();
            databaseHelper db = new databaseHelper(app);

            // With "true" the pupil is kept in the database, subscribed to their own id as a
            // topic, and reported to the server as a Student subscription.
            bridge(activity).remember("S1", "Sara", "true");
            assertEquals(1, db.getStudent("S1").getCount());
            assertTrue(FirebaseMessaging.getInstance().getTopics().contains("S1"));
            // The report travels over HTTP asynchronously, so the test polls until the server has
            // recorded it.
            await(() -> server.getSubscription("S1") != null);
            assertArrayEquals(new String[]{"Student", "true"}, server.getSubscription("S1"));
            await(() -> "Done !!".equals(ShadowToast.getTextOfLatestToast()));

            // With "false" the pupil's row is deleted, the server is told "false", and the topic
            // is left.
            bridge(activity).remember("S1", "Sara", "false");
            assertEquals(0, db.getStudent("S1").getCount());
            await(() -> "false".equals(server.getSubscription("S1")[1]));
            assertFalse(FirebaseMessaging.getInstance().getTopics().contains("S1"));
        } finally {
            server.stop();
        }
    }
}
