/*
 * Shows a text passed in by the caller, with a close button that returns to the main activity.
 * Callers put the text under INFORMATION_BODY_STRING; without that extra, the layout's own text
 * stays.
 */
package com.selrevo.gigato.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.util.Utils;

import android.support.v7.app.AppCompatActivity;

public class InformationActivity extends AppCompatActivity {

    public static final String INFORMATION_BODY_STRING = "Information Body String";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        Intent intent = getIntent();
        String bodyString = intent.getStringExtra(INFORMATION_BODY_STRING);
        if (bodyString != null) {
            TextView body = (TextView) findViewById(R.id.information_body);
            body.setText(bodyString);
        }
    }

    public void closeButtonAction(View view){
        Utils.launchMainActivity(view.getContext());
    }
}
