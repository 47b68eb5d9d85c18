/*
 * Second registration step, for the username passed in the intent. register validates the email
 * and password, then sends them with a hashed password, device id and model through RegisterTask.
 * On success it stores the credentials, logs in with UserLoginTask, and moves on to
 * WelcomeActivity. If that login fails, it returns to MainActivity instead. The requestInProgress
 * flag and the overlaid progress view stop a second submission and block back navigation while the
 * request runs.
 */
package com.telrarix.telrarix.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.ChatWebSocket;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.MainActivity;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.RegisterTask;
import com.telrarix.telrarix.task.UserLoginTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register step two: email and password for the validated username, then login and the welcome screen
 */
public class RegisterActivity extends AppCompatActivity {

    private String username;
    /**
     * Set when a request starts. It is cleared only in the registration failure callback.
     */
    private boolean requestInProgress = false;
    private RelativeLayout progressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Utils.setupStatusBar(RegisterActivity.this);
        username = getIntent().getStringExtra("username");
        ((TextView)findViewById(R.id.register_username)).setText(username);

        TextView termsView = (TextView)findViewById(R.id.register_terms);
        termsView.setMovementMethod(CustomLinkMovementMethod.getInstance(getApplicationContext()));
        // toString() drops any styling spans from the resource, so Html.fromHtml parses the raw
        // markup text.
        termsView.setText(Html.fromHtml(getText(R.string.register_terms).toString()));

        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup rootView = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        rootView.addView(progressView);
        rootView.bringChildToFront(progressView);
        // Starts hidden. It is shown only once a valid registration request begins.
        progressView.setVisibility(View.INVISIBLE);
    }

    public void goBack(View view) {
        // While a request is running, the back button is ignored and the screen stays open for its
        // callbacks.
        if(!requestInProgress) {
            finish();
        }
    }

    public void register(View view) {
        final String email = ((EditText)findViewById(R.id.register_email)).getText().toString().trim();
        final String password = ((EditText)findViewById(R.id.register_password)).getText().toString().trim();
        if(email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getApplicationContext(), R.string.email_invalid_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Length is checked after trimming: "abc" or "  abc " is rejected, and "abcd" is accepted.
        if(password.isEmpty() || password.length() < 4) {
            Toast.makeText(getApplicationContext(), R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
            return;
        }
        // Validation runs before this guard, so an invalid entry still shows its toast during a
        // running request.
        if(requestInProgress) {
            return;
        }
        // Set before the task starts, so a second tap returns at the guard above.
        requestInProgress = true;
        progressView.setVisibility(View.VISIBLE);

        // the server keeps the SHA-1 hex that UserLoginTask sends
        final String encodedPassword = new String(Hex.encodeHex(DigestUtils.sha(password)));
        RegisterTask registerTask = new RegisterTask(getApplicationContext());
        registerTask.setUsername(username);
        registerTask.setDisplayName(((EditText)findViewById(R.id.register_displayname)).getText().toString().trim());
        registerTask.setEmail(email);
        registerTask.setPassword(encodedPassword);
        // ANDROID_ID and the device model are sent along with the account data.
        registerTask.setDeviceid(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        registerTask.setDevicedesc(Build.MODEL);
        registerTask.setListener(new RegisterTask.TaskListener() {
            @Override
            public void onSuccess(UserProfile profile) {
                Log.d("xxx", "registered: " + username);
                // save auth info to SharedRef
                SharedPreferences.Editor editor = getSharedPreferences(Globals.PreferenceName, MODE_PRIVATE).edit();
                editor.putString("username", username);
                editor.putString("password", encodedPassword);
                editor.putBoolean("authenticated", true);
                // commit writes synchronously, so the stored credentials exist before the login
                // task starts.
                editor.commit();
                // Holds the registration profile until the login result replaces it with the
                // parsed user.
                Globals.USER = profile;
                // login for the user attributes and the websocket, as after a password reset
                UserLoginTask userLoginTask = new UserLoginTask(getApplicationContext(), username, encodedPassword, true);
                userLoginTask.setFailure(new UserLoginTask.OnLoginFailure() {
                    @Override
                    public void onFailure() {
                        // Hides the overlay and returns to MainActivity. FLAG_ACTIVITY_CLEAR_TOP
                        // removes any activities above it if it is already in the task.
                        progressView.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                userLoginTask.setSuccess(new UserLoginTask.OnLoginSuccess() {
                    @Override
                    public void onSuccess() {
                        startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
                        // Finishing after starting the welcome screen means back from there does
                        // not return to this form.
                        finish();
                    }
                });
                userLoginTask.setResult(new UserLoginTask.OnResult() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            // A JSONException in either parse skips the remaining steps, including
                            // the chat websocket start.
                            Globals.USER = Utils.parseUserResponse(result);
                            Globals.USERATTR = Utils.parseUserAttrResponse(result);
                            ChatWebSocket.start(getApplicationContext());
                        } catch(JSONException e) {
                        }
                    }
                });
                userLoginTask.execute((Void)null);
            }

            @Override
            public void onFailure() {
                // Clearing the flag allows another attempt and re-enables the back button.
                requestInProgress = false;
                progressView.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.register_error, Toast.LENGTH_SHORT).show();
            }
        });
        registerTask.execute((Void)null);
    }
}
