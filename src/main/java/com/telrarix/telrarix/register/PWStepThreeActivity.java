/*
 * Runs the last password-reset screen. It takes a new password and sends it with the username from
 * step two through PasswordResetTask. On code 0 it stores the username, a password hash and an
 * authenticated flag in SharedPreferences, then logs in with UserLoginTask using the plain
 * password. The login result fills Globals.USER and Globals.USERATTR and starts ChatWebSocket. A
 * successful login opens MainTabFragmentActivity, and a failed one returns to MainActivity, both
 * with CLEAR_TOP. The requestInProgress flag and the overlay guard the reset request the same way
 * as the earlier steps.
 */
package com.telrarix.telrarix.register;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrarix.telrarix.ChatWebSocket;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.MainActivity;
import com.telrarix.telrarix.MainTabFragmentActivity;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.PasswordResetTask;
import com.telrarix.telrarix.task.RemoteFetchTask;
import com.telrarix.telrarix.task.UserLoginTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password reset step three, let user input the new password
 */
public class PWStepThreeActivity extends AppCompatActivity {

    /**
     * Comes from the "username" extra set by PWStepTwoActivity; getStringExtra gives null if that
     * extra is missing.
     */
    private String username;
    /**
     * Cleared as soon as PasswordResetTask reports, before the login task starts, so goBack and
     * resetPassword accept taps again while login runs.
     */
    private boolean requestInProgress = false;
    private RelativeLayout progressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwstep_three);
        Utils.setupStatusBar(PWStepThreeActivity.this);
        Intent intent = getIntent();
        username = intent.getStringExtra("username");

        // The overlay goes on the layout root as in the other reset steps and stays hidden until a
        // request starts.
        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
        rootView = (ViewGroup)rootView.getChildAt(0);
        rootView.addView(progressView);
        rootView.bringChildToFront(progressView);
        progressView.setVisibility(View.INVISIBLE);
    }

    public void goBack(View view) {
        if(!requestInProgress) {
            finish();
        }
    }

    public void resetPassword(View view) {
        final EditText passwordEditText = (EditText)findViewById(R.id.pwreset_stepthree_password);
        // After trimming, at least 4 characters are required: "abc" is rejected and "abcd" is
        // accepted.
        final String password = passwordEditText.getText().toString().trim();
        if(password.isEmpty() || password.length() < 4) {
            Toast.makeText(getApplicationContext(), R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
        } else {
            if(!requestInProgress) {
                requestInProgress = true;
                progressView.setVisibility(View.VISIBLE);
                PasswordResetTask passwordResetTask = new PasswordResetTask(getApplicationContext(), username, password);
                passwordResetTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                    @Override
                    public void onSuccess(int errcode) {
                        requestInProgress = false;
                        // Any nonzero code hides the overlay and shows the generic error; on 0 the
                        // overlay stays visible through the login.
                        if (errcode != 0) {
                            progressView.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), R.string.password_reset_error, Toast.LENGTH_SHORT).show();
                        } else {
                            // after reset password succeed, we need to login with new password for the user
                            // save auth info to SharedRef
                            SharedPreferences.Editor editor = getSharedPreferences("com.telrarix.telrarix", MODE_PRIVATE).edit();
                            editor.putString("username", username);
                            // Stores the SHA-1 digest of the password as 40 lowercase hex
                            // characters; only UserLoginTask receives the plain password.
                            editor.putString("password", new String(Hex.encodeHex(DigestUtils.sha(password))));
                            editor.putBoolean("authenticated", true);
                            // commit writes synchronously, so the values are saved before the
                            // login task starts.
                            editor.commit();
                            // send login json request
                            UserLoginTask userLoginTask = new UserLoginTask(getApplicationContext(), username, password, false);
                            userLoginTask.setFailure(new UserLoginTask.OnLoginFailure() {
                                @Override
                                public void onFailure() {
                                    // Only this path hides the overlay; on success the overlay
                                    // stays up while the next screen opens.
                                    progressView.setVisibility(View.INVISIBLE);
                                    // go back to main activity when failed
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    // CLEAR_TOP removes the reset screens above MainActivity when
                                    // MainActivity is already in the back stack.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                            userLoginTask.setSuccess(new UserLoginTask.OnLoginSuccess() {
                                @Override
                                public void onSuccess() {
                                    Intent intent = new Intent(getApplicationContext(), MainTabFragmentActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                            userLoginTask.setResult(new UserLoginTask.OnResult() {
                                @Override
                                public void onResult(JSONObject result) {
                                    // parse login json response
                                    try {
                                        // If either parse throws, the exception is swallowed:
                                        // later globals keep their old values and ChatWebSocket is
                                        // not started, because start comes after the parses.
                                        Globals.USER = Utils.parseUserResponse(result);
                                        Globals.USERATTR = Utils.parseUserAttrResponse(result);
                                        ChatWebSocket.start(getApplicationContext());
                                    } catch(JSONException e) {
                                    }
                                }
                            });
                            userLoginTask.execute((Void)null);
                        }
                    }

                    @Override
                    public void onFailure(int errcode) {
                        // A task failure resets the flag and overlay and shows the generic error,
                        // whatever the errcode.
                        requestInProgress = false;
                        progressView.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), R.string.password_reset_error, Toast.LENGTH_SHORT).show();
                    }
                });
                passwordResetTask.execute((Void)null);
            }
        }
    }
}
