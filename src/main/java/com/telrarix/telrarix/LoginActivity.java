/*
 * Signs the user in. doLogin cleans up the typed username and password, rejects empty ones, and
 * runs a UserLoginTask while a full-screen progress overlay is shown. The loginInProgress flag
 * blocks a second submission and keeps goBack from closing the screen during a request; the
 * failure callback clears it. The result callback fills the global user profile and attributes and
 * starts the chat socket. The success callback saves the username and a password digest in private
 * preferences and replaces this screen with the main tabs.
 */
package com.telrarix.telrarix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrarix.telrarix.register.PWStepOneActivity;
import com.telrarix.telrarix.task.UserLoginTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with username and password; on success the login is saved and the tabs are shown.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Set when a request starts and cleared only by the failure callback; on success the activity
     * finishes, so it is not reset there.
     */
    private boolean loginInProgress = false;
    private RelativeLayout progressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Utils.setupStatusBar(this);

        progressView = Utils.createProgressView(getApplicationContext());
        // The first child of the content frame is the root of activity_login, cast to a ViewGroup
        // so the overlay can be added to it as its last child.
        ViewGroup rootView = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        rootView.addView(progressView);
        rootView.bringChildToFront(progressView);
        // createProgressView returns the overlay visible, so it is hidden here; otherwise it would
        // cover the form and swallow taps from the start.
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing while a login request runs, so the screen stays until the request resolves.
     */
    public void goBack(View view) {
        if(!loginInProgress) {
            finish();
        }
    }

    /**
     * Opens the first step of password reset; this screen stays on the back stack beneath it.
     */
    public void forgotPassword(View view) {
        startActivity(new Intent(this, PWStepOneActivity.class));
    }

    public void doLogin(View view) {
        // usernames are stored lower-cased without spaces (see RegisterUsernameValidateActivity)
        final String username = ((EditText)findViewById(R.id.login_username)).getText().toString().replaceAll("\\s+","").toLowerCase();
        // The password is only trimmed at both ends, so inner spaces count, while the username
        // loses all whitespace: " Jo Doe " becomes "jodoe", but " a b " as a password becomes "a
        // b".
        final String password = ((EditText)findViewById(R.id.login_password)).getText().toString().trim();
        if(username.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.username_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        if(password.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
            return;
        }
        // The in-progress check comes after validation, so empty input still shows its toast while
        // a login is running.
        if(loginInProgress) {
            return;
        }
        // The flag and overlay are set before execute because the failure callback is what clears
        // them.
        loginInProgress = true;
        progressView.setVisibility(View.VISIBLE);

        UserLoginTask loginTask = new UserLoginTask(getApplicationContext(), username, password, false);
        loginTask.setFailure(new UserLoginTask.OnLoginFailure() {
            @Override
            public void onFailure() {
                Log.d("xxx", "login failed: " + username);
                // Clearing the flag allows another attempt and lets goBack close the screen again.
                loginInProgress = false;
                progressView.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.login_failed_try_app, Toast.LENGTH_SHORT).show();
            }
        });
        loginTask.setSuccess(new UserLoginTask.OnLoginSuccess() {
            @Override
            public void onSuccess() {
                // save auth info to SharedRef
                SharedPreferences.Editor editor = getSharedPreferences(Globals.PreferenceName, MODE_PRIVATE).edit();
                editor.putString("username", username);
                // Stores the hex string of the SHA-1 digest of the trimmed password, 40 characters
                // long, instead of the password text.
                editor.putString("password", new String(Hex.encodeHex(DigestUtils.sha(password))));
                editor.putBoolean("authenticated", true);
                // commit writes synchronously, so the saved login is on disk before the main tabs
                // start.
                editor.commit();

                Intent intent = new Intent(getApplicationContext(), MainTabFragmentActivity.class);
                // CLEAR_TOP removes any activities above an existing MainTabFragmentActivity in
                // the task, and finish then drops this login screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        loginTask.setResult(new UserLoginTask.OnResult() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    // parseUserResponse falls back to defaults for missing keys, but
                    // parseUserAttrResponse throws when "email" is absent. In that case USER has
                    // already been replaced, USERATTR keeps its old value, and the chat socket is
                    // not started.
                    Globals.USER = Utils.parseUserResponse(response);
                    Globals.USERATTR = Utils.parseUserAttrResponse(response);
                    ChatWebSocket.start(getApplicationContext());
                } catch (JSONException e) {
                    // ignore
                }
            }
        });
        loginTask.execute((Void)null);
    }
}
