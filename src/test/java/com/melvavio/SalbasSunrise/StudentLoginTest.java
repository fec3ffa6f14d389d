/*
 * Checks the student login screen's three ways to a pupil's web page: tapping a pupil kept in the
 * database, typing a code, and scanning a code with the barcode scanner app. Each one should start
 * the web screen on the student index page for that code. "&remember=true" should be added only
 * when the code belongs to a pupil already kept. Robolectric gives each test a fresh app, so each
 * test inserts its own pupils before the screen is set up.
 */
package com.melvavio.SalbasSunrise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudentLoginTest {

    /**
     * Prefix of every expected URL; the code, and for a kept pupil "&remember=true", follow it.
     */
    private final String page = RuntimeEnvironment.getApplication().getString(R.string.baseUrl) + "Mobile/Student/Index?id=";

    /**
     * Pops the next started intent, checks that it targets the web screen, and returns its "url"
     * extra.
     */
    private static String openedUrl(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void listsKeptPupilsAndOpensTheTappedOne() {
        // Inserted before the activity is set up so the list it builds includes this pupil.
        new databaseHelper(RuntimeEnvironment.getApplication()).insertStudent("U1", "Sara");
        StudentLogin activity = Robolectric.setupActivity(StudentLogin.class);

        RelativeLayout list = activity.findViewById(R.id.RL);
        // The test expects the newest pupil's view to be the layout's last child, showing name,
        // blank line and "ID : " code.
        TextView pupil = (TextView) list.getChildAt(list.getChildCount() - 1);
        assertEquals("Sara\n\nID : U1", pupil.getText().toString());

        pupil.performClick();
        assertEquals(page + "U1&remember=true", openedUrl(activity));
    }

    @Test
    public void submitOpensTypedCodeAndRefusesAnEmptyOne() {
        new databaseHelper(RuntimeEnvironment.getApplication()).insertStudent("KEPT", "Omar");
        StudentLogin activity = Robolectric.setupActivity(StudentLogin.class);
        EditText code = activity.findViewById(R.id.qrCode);

        // With the code field empty, the click only shows a toast and starts nothing.
        activity.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Please Enter Qr Code !!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        code.setText("NEW");
        activity.findViewById(R.id.buttonSubmit).performClick();
        // "NEW" was never kept, so it gets no remember suffix, and the field is cleared after a
        // submit.
        assertEquals(page + "NEW", openedUrl(activity));
        assertEquals("", code.getText().toString());

        code.setText("KEPT");
        activity.findViewById(R.id.buttonSubmit).performClick();
        // "KEPT" was inserted above, so typing it gives the same URL as tapping a kept pupil.
        assertEquals(page + "KEPT&remember=true", openedUrl(activity));
    }

    @Test
    public void scanGoesToTheScannerAppAndItsResultOpensThePage() {
        // the barcode scanner app installed on the phone
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        // Android delivers implicit intents passed to startActivity only to activities whose
        // filters declare CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);

        StudentLogin activity = Robolectric.setupActivity(StudentLogin.class);
        activity.findViewById(R.id.buttonScan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("com.google.zxing.client.android", scan.getPackage());

        // A cancelled scan shows a toast and opens no page.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());

        // "Q7" was never kept, so the scanned code opens the page without the remember suffix.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Q7"));
        assertEquals(page + "Q7", openedUrl(activity));
    }
}
