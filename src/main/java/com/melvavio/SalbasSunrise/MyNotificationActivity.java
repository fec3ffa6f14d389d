/*
 * Full-screen detail view for a pushed message. onCreate shows the title, msg and sender extras
 * put by MyFirebaseMessagingService. onAttachedToWindow sets flags so the view appears over the
 * lock screen, dismisses the keyguard and turns the screen on. Pressing back closes it and stops
 * the shared static ringtone.
 */
package com.melvavio.SalbasSunrise;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;

public class MyNotificationActivity extends AppCompatActivity {

    TextView myTitle , myBody , mySender;
    String title, msg, sender, remark, link;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Bundle bundle = getIntent().getExtras();
        this.title = bundle.getString("title");
        this.msg = bundle.getString("msg");
        this.sender = bundle.getString("sender");
        this.remark = bundle.getString("remark");
        this.link = bundle.getString("link");

        myTitle = findViewById(R.id.titleView);
        myTitle.setText(this.title);

        myBody = findViewById(R.id.msgView);
        myBody.setText(this.msg);

        mySender = findViewById(R.id.senderView);
        mySender.setText(this.sender);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        try {
            // The static ringtone is null until a message has played a sound; the empty catch
            // absorbs that as well as any failure to stop.
            MyFirebaseMessagingService.ringtone.stop();
        }catch(Exception e){

        }
    }

    @Override
    public void onAttachedToWindow() {
        // The first argument is the flag values and the second the mask, so only these four window
        // flags change.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON ,

                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onAttachedToWindow();
    }
}
