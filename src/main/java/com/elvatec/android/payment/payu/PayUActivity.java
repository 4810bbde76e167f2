/*
 * Flow: onCreate reads the PayuConfig parcelable and payment_url, then pulls surl and furl out of
 * the form data. It ends at once as a failure when there is no URL; otherwise it posts the data.
 * Every navigation is passed to checkResult, which compares it with surl and furl. The shared
 * fields surl, furl and finished link onCreate, the WebViewClient callbacks and the back handling.
 * onDestroy tears down the WebView.
 */
package com.elvatec.android.payment.payu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.payu.india.Model.PayuConfig;

import elvatec.jsonparsing.R;

import java.io.UnsupportedEncodingException;

/**
 * The payment page. The config's form data ("key=value" pairs joined by "&") is posted to
 * payment_url in a WebView. When the page moves on to the data's surl or furl, this finishes with
 * RESULT_OK or RESULT_CANCELED and the outcome in the "result" extra; Back cancels.
 */
public class PayUActivity extends Activity {

    /**
     * Back and home send this text instead of PAYU_FAILURE. Both come with RESULT_CANCELED, so
     * callers tell a user cancel from a failed payment by the extra alone.
     */
    private static final String RESULT_CANCELLED_BY_USER = "cancelled";

    private WebView webView;
    private ProgressBar progress;
    /**
     * onCreate fills these from the posted data and checkResult reads them. If the data has no
     * such key, the field stays null and that ending is never matched.
     */
    private String surl = null, furl = null;
    /**
     * The first finishWith sets this, so any later call does nothing.
     */
    private boolean finished = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payu);

        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.back);
        getActionBar().setTitle(R.string.payu_title);

        progress = (ProgressBar) findViewById(R.id.payu_progress);
        webView = (WebView) findViewById(R.id.payu_webview);

        PayuConfig payuConfig = (PayuConfig) getIntent().getParcelableExtra("payuConfig");
        String paymentUrl = getIntent().getStringExtra("payment_url");
        // With no config or no data the string is "": the loop finds neither page, and an empty
        // body would be posted.
        String data = payuConfig != null && payuConfig.getData() != null ? payuConfig.getData() : "";

        // The success and failure pages are named inside the posted data.
        for (String pair : data.split("&")) {
            // Only the first '=' splits a pair, so a value may itself contain '='. Example:
            // "a=1&surl=S&furl=F" sets surl to "S" and furl to "F".
            int eq = pair.indexOf('=');
            // An index of -1 (no '=') or 0 (empty key) skips the pair.
            if (eq <= 0)
                continue;
            String key = pair.substring(0, eq);
            if (key.equals("surl"))
                surl = pair.substring(eq + 1);
            else if (key.equals("furl"))
                furl = pair.substring(eq + 1);
        }

        // Without a page to post to, the screen ends as a failure before the WebView is set up.
        if (paymentUrl == null || paymentUrl.equals("")) {
            finishWith(RESULT_CANCELED, ElvatecSettings.PAYU_FAILURE);
            return;
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True stops the WebView from loading the success or failure page, since the
                // activity is finishing. Other URLs return false and load normally.
                return checkResult(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
                // Checked here too because not every load passes through shouldOverrideUrlLoading;
                // the first page, loaded by postUrl, does not. The finished flag makes a second
                // match harmless.
                checkResult(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }
        });

        progress.setVisibility(View.VISIBLE);
        try {
            // Java guarantees UTF-8, so the catch below is there only for the checked exception.
            webView.postUrl(paymentUrl, data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            finishWith(RESULT_CANCELED, ElvatecSettings.PAYU_FAILURE);
        }
    }

    /**
     * Finishes when url is the success or failure page; returns whether it did.
     */
    private boolean checkResult(String url) {
        if (url == null)
            return false;
        // startsWith lets text after the page address still match: surl "S" matches "S?status=ok".
        // Success is tested first, so a URL that matches both counts as success.
        if (surl != null && !surl.equals("") && url.startsWith(surl)) {
            finishWith(RESULT_OK, ElvatecSettings.PAYU_SUCCESS);
            return true;
        }
        if (furl != null && !furl.equals("") && url.startsWith(furl)) {
            finishWith(RESULT_CANCELED, ElvatecSettings.PAYU_FAILURE);
            return true;
        }
        return false;
    }

    private void finishWith(int resultCode, String result) {
        // The page can report the same end more than once (start and redirect); only the first
        // counts.
        if (finished)
            return;
        finished = true;
        // setResult comes before finish so the caller receives the code and the "result" extra.
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The action-bar home button also arrives here through onOptionsItemSelected.
        finishWith(RESULT_CANCELED, RESULT_CANCELLED_BY_USER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens a session on each resume, paired with endSession in onPause.
        Amplitude.startSession();
        Amplitude.logEvent("PayU Payment");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Amplitude.endSession();
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that failed before webView was assigned. Otherwise
        // loading is stopped and the WebView is released before the activity goes.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
