/*
 * Robolectric tests that launch the app's launcher activity and check its full-screen WebView
 * setup, the page script injected after each resource load, the back-button rules and the exit
 * confirmation dialog. Before each test, launch() builds a fresh activity and looks up its
 * WebView, so no state carries between tests. Dialog tests open the prompt through exitPrompt(),
 * click or cancel it, then idle the main looper before checking the outcome.
 */
package com.prirero.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    /** Starts the activity that the manifest's launcher entry names, as the home screen does. */
    @Before
    public void launch() throws Exception {
        // The package manager resolves the manifest's launcher entry, so the test fails if that
        // entry stops naming this activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prirero.application");
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume so its views exist; the
        // cast fails if the launcher names a different class.
        activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        webView = activity.findViewById(R.id.webkit);
    }

    @Test
    public void startShowsTheSiteFullScreen() {
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Color.parseColor("#FFBB00"), activity.getWindow().getStatusBarColor());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getAllowFileAccess());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.isVerticalScrollBarEnabled() || webView.isHorizontalScrollBarEnabled());
        assertEquals("https://sportsbook.example/", webView.getUrl());
    }

    @Test
    public void eachLoadedResourceAddsThePagesScript() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onLoadResource(webView, "https://sportsbook.example/app.css");
        // A resource load stores the page URL in mUrl and then loads a script into the WebView,
        // which is why getUrl() afterwards holds script text rather than the page address.
        assertEquals("https://sportsbook.example/", activity.mUrl);
        assertTrue(webView.getUrl().contains("document.getElementsByClassName('nav-wrapper')"));

        // The URL "LOGIN" selects a different script, one aimed at the first b element instead of
        // the nav-wrapper class.
        webView.loadUrl("https://sportsbook.example/LOGIN");
        client.onLoadResource(webView, "https://sportsbook.example/app.css");
        assertEquals("https://sportsbook.example/LOGIN", activity.mUrl);
        assertTrue(webView.getUrl().contains("document.getElementsByTagName('b')[0]"));

        // The error description is logged under this tag, and the first entry for the tag is
        // checked.
        client.onReceivedError(webView, -2, "host lookup failed", "https://sportsbook.example/");
        assertEquals("host lookup failed", ShadowLog.getLogsForTag("mUrl E : ").get(0).msg);
    }

    @Test
    public void backAsksBeforeExitingOnTheHomeLikePages() {
        // For each page, the WebView is marked as able to go back, yet back must still open the
        // prompt and make no goBack call.
        String[] asking = {"#inplay", "home#cricket", "client/123", "backend/home/45", "logout"};
        for (String page : asking) {
            webView.loadUrl("https://sportsbook.example/" + page);
            shadowOf(webView).setCanGoBack(true);
            // Resetting makes getLatestDialog() report only the dialog opened in this iteration.
            ShadowDialog.reset();
            activity.onBackPressed();
            assertTrue(page, ShadowDialog.getLatestDialog().isShowing());
            assertEquals(page, 0, shadowOf(webView).getGoBackInvocations());
        }
    }

    @Test
    public void backAsksOnTheLoginPageThatTheLastResourceSaw() {
        webView.loadUrl("https://sportsbook.example/login");
        // After this load, getUrl() holds script text while mUrl still holds the login address, so
        // the prompt shows that back decides from mUrl.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://sportsbook.example/a.js");
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backElsewhereGoesBackThenLeaves() {
        // With two history entries, the first back returns to the previous page without a prompt,
        // unlike "client/123" above. The second back has no history left and finishes the
        // activity.
        shadowOf(webView).pushEntryToHistory("https://sportsbook.example/");
        shadowOf(webView).pushEntryToHistory("https://sportsbook.example/client/12a");
        activity.onBackPressed();
        assertEquals("https://sportsbook.example/", webView.getUrl());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The helper opens the prompt directly and returns it once it is showing.
     */
    private AlertDialog exitPrompt() {
        activity.exitApplication();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void exitPromptYesGoesHomeAndFinishes() {
        AlertDialog dialog = exitPrompt();
        assertEquals("Sportsbook", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals("Are you sure you want to exit?", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity and
        // the finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(activity).getNextStartedActivity();
        // The positive button sends the user to the home screen with a MAIN intent in the HOME
        // category and also finishes the activity.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitPromptNoOrCancelClosesOnlyTheDialog() {
        AlertDialog dialog = exitPrompt();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        dialog = exitPrompt();
        // Back on the dialog cancels it, and the test checks that this, like No, starts no
        // activity and leaves the activity running.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
