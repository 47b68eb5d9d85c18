/*
 * Links an external photo account through its OAuth page, shown inside a WebView, and returns the
 * outcome to the caller. The intent extra "type" selects Instagram, Flickr or 500px. An
 * AccountAuthorizationStartTask fetches the client id, token, callback and permissions, and its
 * success callback loads the provider's authorize URL. MyWebViewClient watches each finished page
 * and ends the activity with "authorized" set once the callback page loads. A progress overlay
 * stays up until the first page finishes.
 */
package com.telrarix.telrarix.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.AccountAuthorizationStartTask;

public class AccountAuthorizationActivity extends AppCompatActivity {

    private WebView webView;
    private RelativeLayout progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_authorization);

        String type = getIntent().getStringExtra("type");

        // With no type there is nothing to authorize, so the activity ends at once with a plain
        // result.
        if (type == null || type.isEmpty()) {
            goBack(null);
            return;
        }

        // create progress view
        progressView = Utils.createProgressView(getApplicationContext());
        // The first child of the content frame is the root of activity_account_authorization; it
        // must be a ViewGroup so the overlay can be added over the other views.
        final ViewGroup contentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.addView(progressView);
        contentView.bringChildToFront(progressView);
        progressView.setVisibility(View.VISIBLE);

        // initialize web view
        webView = (WebView) findViewById(R.id.account_authorization_webview);
        // Cookies are cleared before any page loads, so the provider sign-in starts without an
        // earlier session.
        Utils.clearCookies(getApplicationContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());

        // setup corresponding account type
        TextView typeView = (TextView) findViewById(R.id.account_authorization_title);
        typeView.setText(type.toUpperCase());

        // A type matching none of these starts no task and loads no page, so the overlay added
        // above stays visible.
        if (type.equalsIgnoreCase("instagram")) {
            initiateInstagramAuthorization();
        } else if (type.equalsIgnoreCase("flickr")) {
            initiateFlickrAuthorization();
        } else if (type.equalsIgnoreCase("500px")) {
            initiate500pxAuthorization();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A page counts as the callback only when "callback.php" appears after index 0 and the
            // URL has no "/authorize" in either plain or encoded form. The Instagram authorize URL
            // built below carries the callback inside redirect_uri, but it contains "/authorize",
            // so it is not mistaken for the callback.
            if(url.indexOf("callback.php") > 0 && (url.indexOf("/authorize") < 0 && url.indexOf("%2Fauthorize") < 0)) {
                finishAuthorized();
            }
            // Runs for every finished page, including redirects, so the overlay is hidden after
            // the first load.
            progressView.setVisibility(View.INVISIBLE);
            super.onPageFinished(view, url);
        }
    }

    private void initiateInstagramAuthorization() {
        AccountAuthorizationStartTask accountAuthorizationStartTask = new AccountAuthorizationStartTask(getApplicationContext(), "instagram");
        accountAuthorizationStartTask.setListener(new AccountAuthorizationStartTask.TaskListener() {
            @Override
            public void onSuccess(String client_id, String oauth_token, String callback, String perms) {
                // start webview to do interactions with instagram
                webView.loadUrl("https://api.instagram.com/oauth/authorize/?client_id="+client_id+"&redirect_uri="+callback+"?user="+Integer.toString(Globals.USER.userid)+"&response_type=code");
            }

            @Override
            public void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.failed_link_account, Toast.LENGTH_SHORT).show();
                // Returns without the "authorized" extra, so the caller sees the link as not made.
                goBack(null);
            }
        });
        accountAuthorizationStartTask.execute((Void)null);
    }

    private void initiateFlickrAuthorization() {
        AccountAuthorizationStartTask accountAuthorizationStartTask = new AccountAuthorizationStartTask(getApplicationContext(), "flickr");
        accountAuthorizationStartTask.setListener(new AccountAuthorizationStartTask.TaskListener() {
            @Override
            public void onSuccess(String client_id, String oauth_token, String callback, String perms) {
                // start webview to do interactions with flickr
                webView.loadUrl("https://www.flickr.com/services/oauth/authorize?oauth_token="+oauth_token+"&perms="+perms);
            }

            @Override
            public void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.failed_link_account, Toast.LENGTH_SHORT).show();
                goBack(null);
            }
        });
        accountAuthorizationStartTask.execute((Void)null);
    }

    private void initiate500pxAuthorization() {
        AccountAuthorizationStartTask accountAuthorizationStartTask = new AccountAuthorizationStartTask(getApplicationContext(), "500px");
        accountAuthorizationStartTask.setListener(new AccountAuthorizationStartTask.TaskListener() {
            @Override
            public void onSuccess(String client_id, String oauth_token, String callback, String perms) {
                // start webview to do interactions with 500px, no client id needed
                webView.loadUrl("https://api.500px.com/v1/oauth/authorize?oauth_token="+oauth_token+"&oauth_callback="+callback+"?user="+Integer.toString(Globals.USER.userid));
            }

            @Override
            public void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.failed_link_account, Toast.LENGTH_SHORT).show();
                goBack(null);
            }
        });
        accountAuthorizationStartTask.execute((Void)null);
    }

    /**
     * The result is RESULT_OK here too, so callers must check the "authorized" extra, not the
     * result code. When the activity is embedded in a parent, the result is set on the parent,
     * since that is the activity its caller hears from.
     */
    public void goBack(View v) {
        Intent intent = new Intent();
        if(getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * The only path that sets "authorized" to true; it is reached from MyWebViewClient.
     */
    private void finishAuthorized() {
        Intent intent = new Intent();
        intent.putExtra("authorized", true);
        if(getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Routes Back through goBack so a result is always set before finishing.
        goBack(null);
    }

}
