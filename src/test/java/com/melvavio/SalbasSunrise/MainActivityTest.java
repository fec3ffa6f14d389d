/*
 * Launches the app through its manifest's launcher intent, checks that the main screen comes up,
 * and checks where its two buttons lead. The school button should open the web screen on the login
 * page, and the student button should open the student login screen.
 */
package com.melvavio.SalbasSunrise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the manifest's launcher activity, as a phone would: the README's start command. */
    static Activity launch() throws Exception {
        // A launcher intent missing from the manifest gives null here, and the next line then
        // fails with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melvavio.SalbasSunrise");
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the buttons are clicked.
        return (Activity) Robolectric.buildActivity(activity.asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void startShowsStudentAndSchool() throws Exception {
        Activity activity = launch();
        assertEquals(MainActivity.class, activity.getClass());

        activity.findViewById(R.id.school).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the second
        // click sees only that click's intent.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(activity.getString(R.string.baseUrl) + "login", web.getStringExtra("url"));

        activity.findViewById(R.id.student).performClick();
        assertEquals(StudentLogin.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
