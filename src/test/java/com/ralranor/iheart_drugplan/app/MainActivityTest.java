/*
 * Robolectric tests for MainActivity. Each test gets a freshly set-up activity, keeps its web
 * view, the captured WebViewClient and the overlay views, and drives the main looper's clock by
 * hand. This lets it check when the splash and the loading overlay appear and leave. The tests
 * call the client's callbacks directly instead of loading real pages, including the link check
 * that either loads a link in place or asks before opening the browser.
 */
package com.ralranor.iheart_drugplan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    // Robolectric moves the clock on while it runs the view animations, so waits count from here.
    private final long created = SystemClock.uptimeMillis();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own created,
     * resumed activity and its own views.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final WebView webView = (WebView) activity.findViewById(R.id.webview);
    /**
     * The client is taken from the web view's shadow so tests can fire page start, finish, error
     * and link callbacks themselves.
     */
    private final WebViewClient client = shadowOf(webView).getWebViewClient();
    private final View darkView = activity.findViewById(R.id.dark_view);
    private final View box = activity.findViewById(R.id.whiteRoundedView);

    @Test
    public void startsWithTheActionBarHidden()
    {
        assertTrue(activity.getWindow().getDecorView().isShown());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void splashFadesOutAndIsGone()
    {
        View splash = activity.findViewById(R.id.imageView);
        // At 1799 ms, one short of 1800, the splash must still show with no fade attached; at 1800
        // plus the 500 ms fade it must be gone.
        idleUntil(created + 1799);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNull(splash.getAnimation());
        idleUntil(created + 1800 + 500);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void loadsTheInitialUrlWithItsSettings()
    {
        assertEquals(activity.getString(R.string.initial_url), shadowOf(webView).getLastLoadedUrl());
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getGeolocationEnabled());
    }

    @Test
    public void overlayShowsTheBoxOnlyAfter1300msAndGoesWhenThePageFinishes()
    {
        assertEquals(View.INVISIBLE, darkView.getVisibility());
        // The page starts only once the splash has had its 1800 ms plus 500 ms, the point where
        // the splash test sees it gone.
        idleUntil(created + 1800 + 500);
        client.onPageStarted(webView, "https://drugplan.example/a", null);
        assertEquals(View.VISIBLE, darkView.getVisibility());
        // Idling 1299 ms and then 1 ms pins the box's appearance to exactly 1300 ms after the page
        // starts.
        idle(1299);
        assertEquals(View.INVISIBLE, box.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, box.getVisibility());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The box is sized to the screen width divided by 1.75, truncated; a 1080 px wide screen
        // gives 617.
        assertEquals((int) (width / 1.75f), box.getLayoutParams().width);
        client.onPageFinished(webView, "https://drugplan.example/a");
        assertOverlayGone();
    }

    @Test
    public void overlayGoesOnAnErrorAndABoxNotYetShownNeverShows()
    {
        idleUntil(created + 1800 + 500);
        client.onPageStarted(webView, "https://drugplan.example/a", null);
        // The error arrives before the 1300 ms delay, and the following 1300 ms idle passes the
        // time the box was due, yet both views stay gone.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://drugplan.example/a");
        idle(1300);
        assertOverlayGone();
        // Page b finishes at 500 ms, and the clock then runs on to 1800 ms, past the 1300 ms mark,
        // without the box ever showing.
        client.onPageStarted(webView, "https://drugplan.example/b", null);
        idle(500);
        client.onPageFinished(webView, "https://drugplan.example/b");
        idle(1300);
        assertOverlayGone();
    }

    @Test
    public void linksWithinEitherSiteLoadInPlace()
    {
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://drugplan.example/plan"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pharmacy.example/4d/order"));
        // A false return lets the web view load the link itself, and no dialog may have been
        // raised.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anOtherSiteAsksAndOkOpensTheBrowser()
    {
        AlertDialog dialog = ask("https://other.example/page");
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals(activity.getString(R.string.alert_title), shown.getTitle());
        assertEquals(activity.getString(R.string.alert_message), shown.getMessage());
        assertEquals(activity.getString(R.string.alert_ok_button_title),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.alert_cancel_button_title),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posts to the main looper before the started intent is read.
        idle(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://other.example/page"), started.getData());
    }

    @Test
    public void cancelStartsNothing()
    {
        ask("https://other.example/page").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void isWithinRules()
    {
        // A subdomain counts; the pharmacy setting names no scheme, so any scheme does.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.drugplan.example/x"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://shop.pharmacy.example/4d"));
        // A host that merely ends with the same letters, a link with no host, a scheme other than
        // the setting's, and a path outside the setting's all ask.
        ask("https://notdrugplan.example/x");
        ask("mailto:help@drugplan.example");
        ask("http://drugplan.example/x");
        ask("https://pharmacy.example/other");
    }

    /**
     * Resets the recorded dialogs so the latest one belongs to this url, and passes the url as the
     * assertion message so a failure names it. A true return means the web view does not load the
     * link itself.
     */
    private AlertDialog ask(String url)
    {
        ShadowAlertDialog.reset();
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(url, dialog.isShowing());
        return dialog;
    }

    private void assertOverlayGone()
    {
        assertEquals(View.GONE, darkView.getVisibility());
        assertEquals(View.GONE, box.getVisibility());
    }

    private void idle(long ms)
    {
        // The main looper's clock only moves when told, so this advances it by ms and runs every
        // task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void idleUntil(long uptime)
    {
        // The wait is clamped at zero, so a target the clock has already passed, because setup ran
        // animations, runs only what is due now.
        idle(Math.max(0, uptime - SystemClock.uptimeMillis()));
    }
}
