/*
 * Covers FeedbackActivity's submit path: a subject from the spinner, body text, and the request
 * Device.server() lists under v1/submitfeedback. The first test sends a problem report and checks
 * that the diagnostics file travels with it and that the screen finishes. The second drops the
 * configured subjects so the defaults serve, checks both refusals, then sends once without the
 * file.
 */
package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.gigato.market.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.network.model.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void problemReportIsSentWithTheDiagnosticsFileAndTheScreenCloses() throws IOException {
        FeedbackActivity feedback = Device.openFromDrawer(Device.signUp("9876508005", "Alpha Mobile", "Delhi"), "Feedback");
        Spinner subjects = (Spinner) feedback.findViewById(R.id.feedback_spinner);
        // The spinner holds one entry more than the configured options; the second test shows that
        // submitting with none picked is refused.
        assertEquals(1 + GigatoApplication.sv.getUserConfig().feedbackOptions.size(), subjects.getCount());
        Device.select(subjects, "Report a problem");
        ((EditText) feedback.findViewById(R.id.feedbackBody)).setText("The wallet does not refresh.");
        feedback.findViewById(R.id.submit_feedback).performClick();
        Device.settle();

        // Exactly one stored request shows that one submit made one call.
        List<String> sent = Device.server().storedRequests("v1/submitfeedback");
        assertEquals(1, sent.size());
        JsonObject request = JsonParser.parseString(sent.get(0)).getAsJsonObject();
        assertEquals("Report a problem", request.get("subject").getAsString());
        assertEquals("The wallet does not refresh.", request.get("body").getAsString());
        // The attachment must equal the full text of GigatoDiagnostics.txt in the app's files
        // directory, read with the platform charset.
        assertEquals(new String(Files.readAllBytes(Device.app().getFileStreamPath("GigatoDiagnostics.txt").toPath())),
                request.get("attachment").getAsString());
        assertEquals("Feedback sent! Thank You.", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());

        // The FAQ link still answers on the finishing screen and opens the FAQ page from
        // resources.
        Device.tapText(feedback, feedback.getString(R.string.faq_link));
        assertEquals(feedback.getString(R.string.faq_url), WebViewActivityTest.openedPage());
    }

    @Test
    public void missingSubjectOrEmptyBodyIsRefusedAndTheDefaultSubjectsServe() {
        MainActivity main = Device.signUp("9876508015", "Alpha Mobile", "Delhi");
        // Round-trips the current config through a Gson JSON tree, so one member can be dropped
        // while every other keeps its value.
        JsonObject config = GigatoApplication.gson.toJsonTree(GigatoApplication.sv.getUserConfig()).getAsJsonObject();
        config.remove("feedbackOptions");
        GigatoApplication.sv.updateUserConfig(GigatoApplication.gson.fromJson(config, UserConfig.class));
        FeedbackActivity feedback = Device.openFromDrawer(main, "Feedback");
        Spinner subjects = (Spinner) feedback.findViewById(R.id.feedback_spinner);
        // Without feedbackOptions the spinner falls back to three entries.
        assertEquals(3, subjects.getCount());

        // Each refusal only shows a toast and sends nothing.
        feedback.findViewById(R.id.submit_feedback).performClick();
        assertEquals("Select a Subject Above.", ShadowToast.getTextOfLatestToast());
        Device.select(subjects, feedback.getString(R.string.love_gigato));
        feedback.findViewById(R.id.submit_feedback).performClick();
        assertEquals("Write something above for us.", ShadowToast.getTextOfLatestToast());
        // Settling first lets any queued call run, so an empty list means nothing was sent.
        Device.settle();
        assertTrue(Device.server().storedRequests("v1/submitfeedback").isEmpty());

        // This subject does not ask for the diagnostics file.
        ((EditText) feedback.findViewById(R.id.feedbackBody)).setText("Nice app.");
        feedback.findViewById(R.id.submit_feedback).performClick();
        Device.settle();
        JsonObject request = JsonParser.parseString(Device.server().storedRequests("v1/submitfeedback").get(0)).getAsJsonObject();
        assertEquals(feedback.getString(R.string.love_gigato), request.get("subject").getAsString());
        // JsonObject.get gives null for an absent member, so this checks the attachment field was
        // left out entirely.
        assertTrue(request.get("attachment") == null);
    }
}
