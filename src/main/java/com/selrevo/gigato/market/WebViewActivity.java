/*
 * Shows a web page whose URL and title come from intent extras, built by start, with the title in
 * the action bar. HelpWebViewClient keeps navigation inside the view, hands mailto links to an
 * email app, and shows or hides the progress bar, while the chrome client updates its percentage.
 * Pull-to-refresh reloads the URL the activity was opened with and is allowed only when the page
 * is scrolled to the top.
 */
package com.selrevo.gigato.market;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gigato.market.R;
import com.selrevo.gigato.widget.CustomSwipeRefreshLayout;

import android.support.v7.app.AppCompatActivity;

/**
 * Activity used for displaying help pages.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private String helpUrl = null;
    /**
     * These keys are private, so start is the way to supply title and URL.
     */
    private static final String TITLE_EXTRA_KEY = "t";
    private static final String URL_EXTRA_KEY = "u";

    CustomSwipeRefreshLayout swipeContainer;

    /**
     * Web view client that hands mailto: links to an email app and tracks page loading progress.
     */
    private class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true in both branches means the WebView never loads the URL itself. mailto
            // links go to ACTION_SENDTO, and every other URL is loaded explicitly in the same
            // view.
            if(url.startsWith("mailto:")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(emailIntent);
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bar is set to full when the page ends, and the refresh indicator is cleared so a
            // pull-to-refresh spinner stops.
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(100);

            swipeContainer.setRefreshing(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new page resets the bar to 0 and shows it; onProgressChanged then moves it
            // through 0 to 100.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Start {@link WebViewActivity} with a title and URL.
     * @param context Context to get the activity started in.
     * @param title Title of the activity.
     * @param url URL to be launched in the web view of the activity.
     */
    public static void start(Context context, String title, String url) {
        Intent webViewIntent = new Intent(context, WebViewActivity.class);
        webViewIntent.putExtra(TITLE_EXTRA_KEY, title);
        webViewIntent.putExtra(URL_EXTRA_KEY, url);
        // NEW_TASK is required when the caller's context is not an activity.
        webViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(webViewIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helpUrl = getIntent().getStringExtra(URL_EXTRA_KEY);
        String title = getIntent().getStringExtra(TITLE_EXTRA_KEY);
        setContentView(R.layout.activity_help);

        getSupportActionBar().setTitle(title);

        progressBar = (ProgressBar) findViewById(R.id.help_progressbar);
        webView = (WebView) findViewById(R.id.help_webview);

        webView.setWebViewClient(new HelpWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });

        // JavaScript is turned on for every page loaded in this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(helpUrl);

        swipeContainer = (CustomSwipeRefreshLayout) findViewById(R.id.help_swipe_refresh_layout);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the starting URL, not whatever page the user has navigated to since.
                webView.loadUrl(helpUrl);
            }
        });

        swipeContainer.setCanChildScrollUpCallback(new CustomSwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canSwipeRefreshChildScrollUp() {
                // Returns true while the page is scrolled down, so a downward pull scrolls the
                // page; refresh triggers only at scrollY 0.
                return webView.getScrollY() > 0;
            }
        });
    }
}
