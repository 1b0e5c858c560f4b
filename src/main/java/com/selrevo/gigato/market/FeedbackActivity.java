/*
 * Lets the user pick a feedback subject, write a message and send it to the server, optionally
 * with the tail of a local diagnostics log. onCreate loads the subject map from the stored user
 * config, falling back to two built-in subjects, and puts its keys in the spinner. The selection
 * listener copies the chosen subject's Boolean into sendDiagnostics. submitFeedback takes the
 * clicked View, checks that a subject and some text are present, reads diagnostics through
 * getDiagnostics when that flag is set, and enqueues the request on the shared Retrofit interface
 * from GigatoApplication.
 */
package com.selrevo.gigato.market;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gigato.market.R;
import com.selrevo.gigato.model.ID;
import com.selrevo.gigato.network.model.SubmitFeedback;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.widget.NothingSelectedSpinnerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.support.v7.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {

    private EditText feedbackBodyView;
    private Spinner feedbackOptionSpinner;
    /**
     * Maps each subject label to whether choosing it attaches diagnostics; the keys are exactly
     * the spinner entries.
     */
    private Map <String, Boolean> feedbackOptions;
    /**
     * Written by the spinner listener; stays false until a subject is chosen.
     */
    private boolean sendDiagnostics;
    private TextView submitFeedbackTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        submitFeedbackTextView = (TextView) findViewById(R.id.submit_feedback);

        feedbackOptions = GigatoApplication.sv.getUserConfig().feedbackOptions;
        // A missing or empty config list falls back to two subjects, and only the problem-report
        // subject sends diagnostics.
        if (feedbackOptions == null || feedbackOptions.size() == 0) {
            feedbackOptions = new HashMap<>();
            feedbackOptions.put(getString(R.string.love_gigato), false);
            feedbackOptions.put(getString(R.string.report_problem), true);
        }

        feedbackOptionSpinner = (Spinner) findViewById(R.id.feedback_spinner);
        setupSpinner(feedbackOptionSpinner, feedbackOptions, R.layout.spinner_no_feedback_option_selected);

        feedbackOptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A null item is treated as no subject chosen; otherwise the label is looked up in
                // feedbackOptions, which supplied every spinner entry.
                if (feedbackOptionSpinner.getSelectedItem() != null)
                    sendDiagnostics = feedbackOptions.get(feedbackOptionSpinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        Utils.hideKeyboard(this, feedbackOptionSpinner);
    }

    public void submitFeedback(View view){
        if (feedbackOptionSpinner.getSelectedItem() != null) {
            feedbackBodyView = (EditText) findViewById(R.id.feedbackBody);
            if (feedbackBodyView.getText().length() > 0) {
                // Disabled so repeated taps don't enqueue duplicate requests; both callbacks below
                // enable it again.
                submitFeedbackTextView.setEnabled(false);
                Utils.hideKeyboard(this, submitFeedbackTextView);
                ID id = new ID(view.getContext(), "1");
                String diagnostics = null;
                if (sendDiagnostics) {
                    // A read failure is swallowed, so the feedback still goes out with null
                    // diagnostics instead of being abandoned.
                    try {
                        diagnostics = getDiagnostics(view.getContext());
                    } catch (IOException e) {}
                }
                SubmitFeedback.Request request = new SubmitFeedback.Request(id, feedbackOptionSpinner.getSelectedItem().toString(), feedbackBodyView.getText().toString(), diagnostics);
                // Asynchronous; on Android, Retrofit runs these callbacks on the main thread, so
                // they can show toasts and call finish().
                GigatoApplication.serverCall.submitFeedback(request).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, final Response<Void> response) {
                        submitFeedbackTextView.setEnabled(true);
                        // Only a 2xx reply closes the screen; any other status keeps the typed
                        // text so the user can try again.
                        if (response.isSuccessful()) {
                            Toast.makeText(FeedbackActivity.this, "Feedback sent! Thank You.", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(FeedbackActivity.this, "Error sending feedback! Try Again.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        submitFeedbackTextView.setEnabled(true);
                        Toast.makeText(FeedbackActivity.this, "Error sending feedback! Try Again.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Toast.makeText(view.getContext(), "Write something above for us.", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(view.getContext(), "Select a Subject Above.", Toast.LENGTH_SHORT).show();
        }
    }

    private String getDiagnostics(Context context) throws IOException {
        // Looks in the app's private files directory; if the log doesn't exist the method returns
        // null and the request carries no diagnostics.
        File logFile = context.getFileStreamPath("GigatoDiagnostics.txt");
        if (logFile.exists()) {
            StringBuilder builder = new StringBuilder();
            RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
            long fileLength = raf.length();

            // Don't send anything more than 500kB
            long maxSize = 500 * 1024;
            // Keeps only the last 512000 bytes: for a 614400-byte log it seeks to 102400, so the
            // first line read may begin mid-line.
            if (fileLength > maxSize) {
                raf.seek(fileLength - maxSize);
            } else {
                raf.seek(0);
            }

            String line = null;
            // readLine strips line terminators, so each line gets a \n appended; it turns each
            // byte into one char, so multi-byte text may not come through unchanged.
            while ((line = raf.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            raf.close();
            return builder.toString();
        }
        return null;
    }

    public void onFAQClick(View view) {
        WebViewActivity.start(this, getString(R.string.title_activity_help), getString(R.string.faq_url));
    }

    private void setupSpinner(Spinner spinner, Map <String, Boolean> feedbackOptions, int nothingSelectedLayout) {
        // HashMap key order is unspecified, so the spinner order may differ from the order in the
        // config.
        List<String> spinnerArray = new ArrayList<>(feedbackOptions.keySet());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The inner adapter supplies the subject rows; the wrapper also gets the layout used while
        // no subject is chosen.
        spinner.setAdapter(new NothingSelectedSpinnerAdapter(adapter, nothingSelectedLayout, this));
        spinner.setVisibility(View.VISIBLE);
        spinner.setClickable(true);
    }
}
