/*
 * Lets a student open their web page by scanning a QR code, typing the code, or tapping one of the
 * students saved on the device. Every path ends in getAddress, which checks whether that id is
 * stored in the students table. It then opens WebActivity on the student URL, adding remember=true
 * when the id is stored. getList runs once in onCreate and draws one tappable card per saved row;
 * those rows are filled by WebActivity's remember bridge.
 */
package com.melvavio.SalbasSunrise;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class StudentLogin extends AppCompatActivity {

    private Button buttonScan;
    private Button buttonSubmit;
    private EditText qrCode;

    /**
     * ZXing helper: initiateScan starts the scanner, and the result comes back through
     * onActivityResult.
     */
    private IntentIntegrator qrScan;

    databaseHelper myDb;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_student);

        myDb=new databaseHelper(this);

        getList();

        buttonScan = findViewById(R.id.buttonScan);
        buttonSubmit = findViewById(R.id.buttonSubmit);
        qrCode =  findViewById(R.id.qrCode);

        qrScan = new IntentIntegrator(this);

        buttonScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                qrScan.initiateScan();
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String resultRQ = StudentLogin.this.qrCode.getText().toString();
                // The field is cleared before the check, so an empty entry only shows the toast.
                StudentLogin.this.qrCode.setText("");

                if(resultRQ.equals("")){
                    Toast.makeText(StudentLogin.this,"Please Enter Qr Code !!", Toast.LENGTH_LONG).show();
                }else{
                    getAddress(resultRQ);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super. Null contents means the scan ended without a code.
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                getAddress(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void getList() {

        Cursor res = myDb.getStudents();
        RelativeLayout ll = findViewById(R.id.RL);

        float scale = getResources().getDisplayMetrics().density;
        // Side margins of 30 dp, converted to pixels with the display density.
        int dpWidthInPx  = (int) (scale * 30);
        int index = 0;

        while (res.moveToNext()) {
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            // Cards are stacked by absolute top margins rather than layout rules: 380 dp plus 100
            // dp per earlier card. Example at scale 2: index 2 gets 760 + 400 = 1160 px.
            lp.setMargins(dpWidthInPx, (int) (380 * scale + 100 * scale * index), dpWidthInPx, (int) (scale * 25));

            // Column 2 is name and column 1 is uuid, following the students table's id, uuid, name
            // order.
            SpannableString s = new SpannableString(res.getString(2));
            s.setSpan(new RelativeSizeSpan(1.3f), 0, s.length(), 0);
            s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);

            SpannableString ss = new SpannableString("ID : " + res.getString(1));
            ss.setSpan(new RelativeSizeSpan(0.9f), 0, ss.length(), 0);

            final TextView tv = new TextView(this);
            // The view id is the row index, and the tag keeps the uuid for the click handler.
            tv.setId(index);
            tv.setTag(res.getString(1));
            tv.setText(TextUtils.concat(s, "\n\n", ss));
            tv.setBackgroundColor(0xFFDBDEEB);
            tv.setPadding((int) (10 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
            tv.setClickable(true);
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getAddress(String.valueOf(tv.getTag()));
                }
            });

            tv.setLayoutParams(lp);
            ll.addView(tv, lp);

            index++;

        }
        res.close();
    }

    public void getAddress(String resultRQ){
        Cursor res = myDb.getStudent(resultRQ);
        String url = "";
        String baseUrl = getString(R.string.baseUrl);
        // resultRQ is the id of the student and can be got without scanning
        if(res.getCount() > 0 ){
            // The id is appended as given. remember=true is added only when the id is already in
            // the students table.
            url = baseUrl +"Mobile/Student/Index?id="+resultRQ+"&remember=true";
        }else{
            url = baseUrl +"Mobile/Student/Index?id="+resultRQ;
        }
        res.close();

        Intent intent = new Intent(StudentLogin.this, WebActivity.class);
        intent.putExtra("url",url);
        startActivity(intent);
    }
}
