/*
 * Runs a full-screen web app inside a WebView. onCreate hides the title and action bar, keeps the
 * screen on, tints the status bar, turns on script and storage settings, and loads mainUrl. A
 * WebViewClient records the page address in mUrl after each resource load and injects JavaScript:
 * on the login page it hides an element, and elsewhere it adds a refresh link. onBackPressed
 * checks that address and the WebView's current URL to choose between going back in history, the
 * default back behaviour, or exitApplication's confirmation dialog.
 */
package com.prirero.application;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    WebView browserView;
    /**
     * mainUrl ends with a slash, so appending loginLink or the path pieces in onBackPressed gives
     * full addresses without adding a separator.
     */
    String mainUrl = "https://sportsbook.example/";
    String loginLink = "login";
    /**
     * Set on each resource load. It starts empty, so onBackPressed's login comparison fails until
     * the first resource has loaded.
     */
    String mUrl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        String statusBarColor = "#FFBB00"; // Orange

        // The colour takes effect because the two lines above clear the translucent flag and ask
        // the window to draw the system bar backgrounds.
        getWindow().setStatusBarColor(Color.parseColor(statusBarColor));
        setContentView(R.layout.activity_main);

        browserView = findViewById(R.id.webkit);
        WebSettings webSettings = browserView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        // API 22 and later get a hardware layer, and anything older gets a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            browserView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else{
            browserView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // These settings are called through reflection, so a method missing on this platform
        // throws NoSuchMethodException. That ends the block without any error shown, and every
        // call after the failing one is skipped.
        Method m;
        try {
            // enable DOM storage API:
            m = WebSettings.class.getMethod(
                    "setDomStorageEnabled", boolean.class);
            m.invoke(webSettings, Boolean.TRUE);

            // enable WebSQL database:
            m = WebSettings.class.getMethod(
                    "setDatabaseEnabled", boolean.class);
            m.invoke(webSettings, Boolean.TRUE);
            m = WebSettings.class.getMethod(
                    "setDatabasePath", String.class);
            m.invoke(webSettings, "/data/data/"
                    + getPackageName() + "/databases/");

            // enable HTML5 application cache API:
            m = WebSettings.class.getMethod(
                    "setAppCacheMaxSize", long.class);
            // 8*1024*1024 is 8,388,608 bytes. It is boxed as an Integer, and reflection widens it
            // to the long parameter.
            m.invoke(webSettings, 8*1024*1024);
            m = WebSettings.class.getMethod(
                    "setAppCachePath", String.class);
            m.invoke(webSettings, "/data/data/"
                    + getPackageName() + "/cache/");
            m = WebSettings.class.getMethod(
                    "setAppCacheEnabled", boolean.class);
            m.invoke(webSettings, Boolean.TRUE);

        } catch (NoSuchMethodException e) {
            // Optional request failed ...
        } catch (InvocationTargetException e) {
            // Optional request failed ...
        } catch (IllegalAccessException e) {
            // Optional request failed ...
        }

        this.browserView.setVerticalScrollBarEnabled(false);
        this.browserView.setHorizontalScrollBarEnabled(false);
        browserView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged, and no retry or error page follows.
                Log.d("mUrl E : ",description);
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                mUrl = view.getUrl();
                // This is an exact, case-insensitive match. A trailing slash or a query string on
                // the login address sends the page to the refresh-link branch instead.
                if(mUrl.equalsIgnoreCase(mainUrl+loginLink)){
                    // hide the parent of the first bold element on the login page
                    String js = "javascript:(function() { document.getElementsByTagName('b')[0].parentElement.style.display = 'none'; })()";
                    // Loading a javascript: URL runs the script in the current page rather than
                    // navigating away from it.
                    browserView.loadUrl(js);
                }else{
                    // add a refresh button to the navigation bar
                    String js = "javascript:(function() { if (document.getElementById('refresh-link')) return; var i =  document.createElement('i'); var i_text = document.createTextNode('refresh'); i.classList.add('material-icons'); i.appendChild(i_text);var a =  document.createElement('a'); a.appendChild(i); a.style.position = 'absolute'; a.style.top = '0px'; a.style.left = 'calc(100vw - 33px)'; a.style.backgroundColor = '#303030'; a.onclick = function(e){e.preventDefault;location.reload()}; a.classList.add('sidenav-trigger'); a.id = 'refresh-link';document.getElementsByClassName('nav-wrapper')[0].appendChild(a); })()";
                    // This appends to the first element with class nav-wrapper. Later calls on the
                    // same page find the link by its id and add no other.
                    browserView.loadUrl(js);
                }
                Log.d("mUrl : ",mUrl);
            }
        });
        browserView.loadUrl(mainUrl);
    }

    @Override
    public void onBackPressed() {
        String currentURL = browserView.getUrl();
        // The trailing \d*$ accepts only digits up to the end. For example, mainUrl+"client/42"
        // and mainUrl+"client/" match, but mainUrl+"client/42?x" does not.
        String clientPattern = "^(" + mainUrl + "client/)\\d*$";
        String backendPattern = "^(" + mainUrl + "backend/home/)\\d*$";
        String logoutPattern = "^(" + mainUrl + "logout)$";
        Pattern p1 = Pattern.compile(clientPattern);
        Pattern p2 = Pattern.compile(backendPattern);
        Pattern p3 = Pattern.compile(logoutPattern);
        Matcher m1 = p1.matcher(currentURL);
        Matcher m2 = p2.matcher(currentURL);
        Matcher m3 = p3.matcher(currentURL);

        // The fragment check comes first, so any URL containing #inplay or #cricket asks to exit,
        // whatever its path.
        if(currentURL.contains("#inplay") || currentURL.contains("#cricket")){
            exitApplication();
        }else{
            // This test reads mUrl, the address from the last resource load, not currentURL.
            if(mUrl.equalsIgnoreCase(mainUrl+loginLink)){
                exitApplication();
            }else{
                if(m1.find() || m2.find() || m3.find()){
                    exitApplication();
                }else{
                    // When no listed page matched, back walks the WebView history. With no history
                    // left, the default behaviour runs.
                    if (browserView.canGoBack()) {
                        browserView.goBack();
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * Shows a cancelable Yes/No dialog. Only the positive button leaves the app, and cancelling or
     * choosing No leaves the current page as it is.
     */
    public void exitApplication(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.MyAlertDialogStyle);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.sure_exit));
        builder.setIcon(R.mipmap.ic_launcher_rd);
        builder.setCancelable(true);
        builder.setPositiveButton(
                getString(R.string.yes_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The home-screen intent sends the user to the launcher, and finish then
                        // closes this activity.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });

        builder.setNegativeButton(
                getString(R.string.no_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only the dialog closes, and the page stays loaded.
                        dialog.cancel();
                    }
                });

        AlertDialog exitDialog = builder.create();
        exitDialog.show();
    }

}
