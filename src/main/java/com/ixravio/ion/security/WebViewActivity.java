/*
 * Shows a single web page in a WebView built in code. onCreate reads the URL, title and JavaScript
 * switch from intent extras unless those fields are already set, and finishes at once if the URL
 * is blank. onStart loads the URL, and back and up navigation stop loading and dismiss the
 * progress dialog first. The page client makes the current progress dialog cancelable when a page
 * starts and dismisses it when the page finishes, while pause and resume are forwarded to the
 * WebView.
 */
package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;

/**
 * Activity that displays web content in a WebView.
 */
public class WebViewActivity extends IonActivity
{
    private static final String TAG = "WebViewActivity";
    public WebView webView;
    public String url;
    public String title;
    public Boolean allowJavaScript;
    /**
     * Owns the progress dialog used by the page client and by stopLoadingAndDismiss.
     */
    public final DialogController dialogController = new DialogController(this);

    @Override
    public void onBackPressed()
    {
        Logger.d2(TAG, "Back Button Pressed.");

        stopLoadingAndDismiss();

        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Extras fill only fields that are still null, so values set before onCreate take priority
        // over the intent.
        if(url == null)
        {
            url = intent.getStringExtra("WEBVIEW_EXTRA_URL");
        }

        // A null or empty URL closes the screen before the WebView exists. Finishing inside
        // onCreate skips onStart, so loadUrl is never reached with a blank URL.
        if(TextUtils.isEmpty(url))
        {
            Logger.e2(TAG, "url from intent is blank " + url);
            finish();
            return;
        }

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView webViewInt, String loadingUrl, Bitmap favicon)
            {
                super.onPageStarted(webViewInt, loadingUrl, favicon);
                // The dialog is fetched at every page start, so each new page load makes whichever
                // progress dialog is current cancelable. Cancelling it goes to
                // ProgressCancelListener.
                final Dialog dialog = dialogController.getProgressDialog();

                // allow progress dialog to be dismissed
                if(dialog != null)
                {
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new ProgressCancelListener(WebViewActivity.this));
                }
            }

            @Override
            public void onPageFinished(WebView webViewInt, String loadedUrl)
            {
                dialogController.dismissProgressDialog();
                super.onPageFinished(webViewInt, loadedUrl);
            }
        });

        WebSettings webSettings = webView.getSettings();

        if(allowJavaScript == null)
        {
            // When the extra is absent, JavaScript stays off.
            allowJavaScript = intent.getBooleanExtra("WEBVIEW_ALLOW_JAVASCRIPT", false);
        }

        webSettings.setJavaScriptEnabled(allowJavaScript);
        // A wide viewport with overview mode lays a page out at its own width and zooms out to fit
        // the screen, and the zoom settings let the user zoom back in.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Turning file access off blocks file-system URLs in this view.
        webSettings.setAllowFileAccess(false);

        if(title == null)
        {
            title = intent.getStringExtra("WEBVIEW_ACTIVITY_TITLE");
        }
        setTitle(title);
        setContentView(webView);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(android.R.color.transparent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            Logger.d2(TAG, "Up navigation selected.");

            stopLoadingAndDismiss();

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume()
    {
        // The WebView resumes before the superclass does, the reverse of onPause, where it pauses
        // after the superclass.
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Because loading happens in onStart, the URL is reloaded each time the screen becomes
        // visible again, not only when it is first created.
        webView.loadUrl(url);
    }

    /**
     * Shared by back and up navigation so that loading stops and the dialog closes before the
     * screen goes away.
     */
    public final void stopLoadingAndDismiss()
    {
        webView.stopLoading();

        dialogController.dismissProgressDialog();
    }
}
