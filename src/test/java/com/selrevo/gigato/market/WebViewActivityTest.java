/*
 * Opens Help from the drawer of a signed-up main screen and drives its WebView by calling the
 * WebViewClient and WebChromeClient callbacks directly, checking the progress bar, link handling
 * and pull-to-refresh. pullDown builds a drag gesture from MotionEvents on the swipe-refresh
 * layout, then completes its animation by reflection. openedPage serves callers that only need the
 * address a started WebViewActivity loaded.
 */
package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gigato.market.R;
import com.selrevo.gigato.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Opens the page the app started last and returns the address it loaded.
     */
    static String openedPage() {
        WebViewActivity page = Device.openStartedActivity();
        return shadowOf((WebView) page.findViewById(R.id.help_webview)).getLastLoadedUrl();
    }

    @Test
    public void helpLoadsTheFaqWithItsProgressAndRefreshesWhenPulledAtTheTop() {
        WebViewActivity help = Device.openFromDrawer(Device.signUp("9876508006", "Alpha Mobile", "Delhi"), "Help");
        WebView web = (WebView) help.findViewById(R.id.help_webview);
        ProgressBar progress = (ProgressBar) help.findViewById(R.id.help_progressbar);
        String faq = help.getString(R.string.faq_url);
        assertEquals(help.getString(R.string.title_activity_help), help.getSupportActionBar().getTitle());
        assertEquals(faq, shadowOf(web).getLastLoadedUrl());

        // The page loads as the WebView reports it.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView loads nothing, so each page event is sent by hand in the order a
        // real load gives them.
        client.onPageStarted(web, faq, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        client.onPageFinished(web, faq);
        assertEquals(View.GONE, progress.getVisibility());

        // A mail link goes to a mail app; another link loads in place.
        client.shouldOverrideUrlLoading(web, "mailto:help@example.com");
        Intent mail = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        client.shouldOverrideUrlLoading(web, "https://example.com/faq/wallet");
        assertEquals("https://example.com/faq/wallet", shadowOf(web).getLastLoadedUrl());

        // Scrolled down, a pull scrolls the page; at the top it reloads the first page.
        web.scrollTo(0, 100);
        pullDown(help);
        assertEquals("https://example.com/faq/wallet", shadowOf(web).getLastLoadedUrl());
        web.scrollTo(0, 0);
        pullDown(help);
        // The refresh loads the FAQ address again, not the last link that was followed.
        assertEquals(faq, shadowOf(web).getLastLoadedUrl());
    }

    private static void pullDown(WebViewActivity help) {
        View layout = help.findViewById(R.id.help_swipe_refresh_layout);
        // All events share this down time; each move's event time is start plus its y, so the
        // gesture lasts 500 ms.
        long start = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Twenty moves from y 30 to 410 in steps of 20 drag 400 px down from the touch at y 10,
        // far enough for the layout to start a refresh.
        for (int y = 30; y <= 410; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start + 500, MotionEvent.ACTION_UP, 50, 410, 0));
        // Two seconds of main-looper time let the spinner's animation run to its last frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric runs the spinner's animation but not the View.onAnimationEnd call that its
        // last frame makes on Android, where the layout starts the refresh.
        try {
            // onAnimationEnd is protected in View, so it is looked up on View, made accessible and
            // called on every child of the layout, the spinner among them.
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
                animationEnd.invoke(((ViewGroup) layout).getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            // A missing or failing method fails the test instead of silently skipping the refresh.
            throw new AssertionError(e);
        }
    }
}
