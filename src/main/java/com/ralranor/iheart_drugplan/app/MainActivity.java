/*
 * Hosts a full-screen WebView that opens a start URL read from resources. It shows a splash image
 * that fades out, and a loading overlay (a dark backdrop, then a centred white box with a spinning
 * pill) while pages load. One Handler drives both timed steps: message 0 fades the splash, and
 * message 1 reveals the white box. The WebViewClient shows the backdrop when a page starts and
 * queues message 1. When the page finishes or fails, it hides the overlay and drops any queued
 * message 1. Links outside two configured address bases stay out of the WebView and prompt a
 * dialog offering an external browser.
 */
package com.ralranor.iheart_drugplan.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MainActivity extends ActionBarActivity
{
    protected WebView iHeart_webView;
    protected View darkView;
    protected RelativeLayout whiteBoxView;
    protected ImageView pillView;
    /**
     * Built in the pre-draw listener, so it exists only once the pill view has been measured.
     */
    protected RotateAnimation animation;
    /**
     * Created on the main thread, so its messages run on the UI thread and may touch views.
     */
    protected Handler handler;
    private ImageView imageView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageView = (ImageView) findViewById(R.id.imageView);
        darkView = findViewById(R.id.dark_view);
        whiteBoxView = (RelativeLayout) findViewById(R.id.whiteRoundedView);
        pillView = (ImageView) findViewById(R.id.pillView);

        //We want the animation to be based on the imageview size,
        //so wait until this view is drawn to construct the animation
        ViewTreeObserver vto = pillView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // onPreDraw fires before every frame, so the listener removes itself to build and
                // start the rotation once.
                pillView.getViewTreeObserver().removeOnPreDrawListener(this);

                int pillViewHeight = pillView.getMeasuredHeight();
                int pillViewWidth = pillView.getMeasuredWidth();
                // Pivots at the view's centre; for an 80x80 pill the pivot is (40, 40), and each
                // 900 ms linear turn repeats forever.
                animation = new RotateAnimation(0, 355, pillViewWidth/2, pillViewHeight/2);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(900);
                pillView.startAnimation(animation);

                // Returning true lets the pending draw go ahead.
                return true;
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // The white box is sized from the screen; on a 1080x1920 display it is (int)617.14 = 617
        // wide and 1920/2.5 = 768 high.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (screenWidth / 1.75f), (int) (screenHeight / 2.5f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        whiteBoxView.setLayoutParams(params);

        // Both overlay views stay hidden until a page load starts.
        darkView.setVisibility(View.INVISIBLE);
        whiteBoxView.setVisibility(View.INVISIBLE);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    Animation fadeout = new AlphaAnimation(1, 0);
                    fadeout.setInterpolator(new AccelerateInterpolator());
                    fadeout.setDuration(500);
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // An AlphaAnimation without fill-after snaps back to full opacity, so
                            // the image is set GONE to keep it hidden.
                            imageView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    imageView.startAnimation(fadeout);
                }
                else if (msg.what == 1) {
                    // This only runs if the page is still loading 1.3 s after it started, because
                    // onPageFinished and onReceivedError remove message 1.
                    whiteBoxView.setVisibility(View.VISIBLE);
                    pillView.setAnimation(animation);
                }
            }
        };

        // The splash fade begins 1.8 s after creation, whatever the page load is doing.
        handler.sendEmptyMessageDelayed(0, 1800);

        iHeart_webView = (WebView) findViewById(R.id.webview);
        iHeart_webView.getSettings().setJavaScriptEnabled(true);
        iHeart_webView.getSettings().setDomStorageEnabled(true);
        iHeart_webView.getSettings().setGeolocationEnabled(true);
        iHeart_webView.loadUrl(getString(R.string.initial_url));
        iHeart_webView.setWebViewClient(new webViewClient());

        getSupportActionBar().hide();
    }

    private class webViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            final Context context = view.getContext();
            boolean shouldShowAlert = true;

            // A URL under either the pharmacy base or the main base stays in the WebView with no
            // prompt.
            if (isWithin(url, context.getString(R.string.four_d_pharmacy_url)))
            {
                shouldShowAlert = false;
            }
            else if (isWithin(url, context.getString(R.string.base_url)))
            {
                shouldShowAlert = false;
            }

            // If we should Show alert
            if (shouldShowAlert)
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle(context.getString(R.string.alert_title));
                alertBuilder.setMessage(context.getString(R.string.alert_message));

                alertBuilder.setPositiveButton(context.getString(R.string.alert_ok_button_title),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
                    // Confirming hands the URL to whatever app handles ACTION_VIEW.
                    context.startActivity(browserIntent);

                }
                });

                alertBuilder.setNegativeButton(context.getString(R.string.alert_cancel_button_title), null);
                alertBuilder.show();
            }

            // True cancels the WebView's own load whether or not the user confirms; false lets it
            // load in place.
            return shouldShowAlert;
        }

        private boolean isWithin(String url, String base)
        {
            Uri target = Uri.parse(url);
            String host = target.getHost();
            // URLs with no host, such as opaque or relative forms, never count as within.
            if (host == null)
            {
                return false;
            }
            // The scheme is compared only when the base spells one out.
            boolean baseHasScheme = base.contains("://");
            Uri reference = Uri.parse(baseHasScheme ? base : "http://" + base);
            String baseHost = reference.getHost();
            if (baseHost == null)
            {
                return false;
            }
            if (baseHasScheme && (target.getScheme() == null
                    || !target.getScheme().equalsIgnoreCase(reference.getScheme())))
            {
                return false;
            }
            // Accepts the exact host or any subdomain; the leading dot stops a host that merely
            // ends in the same letters from matching.
            if (!host.equalsIgnoreCase(baseHost)
                    && !host.toLowerCase().endsWith("." + baseHost.toLowerCase()))
            {
                return false;
            }
            // A base with no path yields "", which every path starts with.
            String basePath = reference.getPath() == null ? "" : reference.getPath();
            String path = target.getPath() == null ? "" : target.getPath();
            return path.startsWith(basePath);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            // The backdrop appears at once; the white box follows 1.3 s later through message 1.
            darkView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(1, 1300);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clearing the animation stops the pill spinning.
            pillView.setAnimation(null);
            darkView.setVisibility(View.GONE);
            whiteBoxView.setVisibility(View.GONE);
            // Drops a pending reveal, so a fast load never shows the white box.
            handler.removeMessages(1);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A failed load ends the overlay the same way a finished one does.
            super.onReceivedError(view, errorCode, description, failingUrl);
            pillView.setAnimation(null);
            darkView.setVisibility(View.GONE);
            whiteBoxView.setVisibility(View.GONE);
            handler.removeMessages(1);
        }
    }
}
