/*
 * Entry screen with two routes: the student button opens StudentLogin, and the school button opens
 * WebActivity on the server's login page. It also constructs the local database helper, though no
 * query runs here.
 */
package com.melvavio.SalbasSunrise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity implements View.OnClickListener  {

    private Button buttonStudent,buttonSchool, buttonPrivate, buttonPublic;

    databaseHelper myDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myDb=new databaseHelper(this);

        buttonStudent = findViewById(R.id.student);
        buttonSchool = findViewById(R.id.school);

        buttonStudent.setOnClickListener(this);
        buttonSchool.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String url = "";
        String baseUrl = getString(R.string.baseUrl);

        switch (view.getId()){
            case R.id.student:
                startActivity(new Intent(this, StudentLogin.class));
                break;
            case R.id.school:
                // The school login address is the baseUrl string resource with "login" appended,
                // passed in the "url" extra that WebActivity reads in onCreate.
                url = baseUrl + "login";
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url",url);
                startActivity(intent);
                break;
        }
    }
}
