/*
 * Runs the first password-reset screen. It checks the typed email locally, then runs
 * PasswordRequestToken, and only a server code of 0 opens PWStepTwoActivity with the email as the
 * "email" extra. The click handlers and the task listener share the requestInProgress flag and an
 * overlay progress view. Together they block a second request and a back press while one is
 * running. Every listener branch hides the overlay and clears the flag, so the form is usable
 * again after any outcome.
 */
package com.telrarix.telrarix.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.PasswordRequestToken;
import com.telrarix.telrarix.task.RemoteFetchTask;

/**
 * Password reset step one, let user input their email to request a password reset
 */
public class PWStepOneActivity extends AppCompatActivity {

    /**
     * Set just before the task starts and cleared in both listener methods; nextStep and goBack
     * check it.
     */
    private boolean requestInProgress = false;
    private RelativeLayout progressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwstep_one);
        Utils.setupStatusBar(PWStepOneActivity.this);
        // The overlay is added to the first child of the content frame, which is the layout root,
        // so that root must be a ViewGroup; it is brought to front to cover the form and stays
        // hidden until a request starts.
        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
        rootView = (ViewGroup)rootView.getChildAt(0);
        rootView.addView(progressView);
        rootView.bringChildToFront(progressView);
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Ignored while a request runs, so the screen stays until its result arrives.
     */
    public void goBack(View view) {
        if(!requestInProgress) {
            finish();
        }
    }

    public void nextStep(View view) {
        final EditText emailEditText = (EditText)findViewById(R.id.pwreset_stepone_email);
        final String email = emailEditText.getText().toString().trim();
        if(email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getApplicationContext(), R.string.email_invalid_error, Toast.LENGTH_SHORT).show();
        } else {
            // A second tap while busy does nothing and shows no message.
            if(!requestInProgress) {
                requestInProgress = true;
                progressView.setVisibility(View.VISIBLE);
                PasswordRequestToken passwordRequestToken = new PasswordRequestToken(getApplicationContext(), email);
                passwordRequestToken.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                    @Override
                    public void onSuccess(int errcode) {
                        // onSuccess means a response arrived; errcode then decides: 300 shows
                        // unknown email, any other nonzero code shows the generic error, and only
                        // 0 moves on.
                        progressView.setVisibility(View.INVISIBLE);
                        requestInProgress = false;
                        // 300: no user with this email
                        if(errcode == 300) {
                            Toast.makeText(getApplicationContext(), R.string.email_not_exist, Toast.LENGTH_SHORT).show();
                        } else if(errcode != 0) {
                            Toast.makeText(getApplicationContext(), R.string.password_reset_error, Toast.LENGTH_SHORT).show();
                        } else {
                            // The email is forwarded because step two sends it along with the
                            // passcode.
                            Intent intent = new Intent(getApplicationContext(), PWStepTwoActivity.class);
                            intent.putExtra("email", email);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onFailure(int errcode) {
                        // The errcode is not inspected; any task failure shows the same generic
                        // error.
                        progressView.setVisibility(View.INVISIBLE);
                        requestInProgress = false;
                        Toast.makeText(getApplicationContext(), R.string.password_reset_error, Toast.LENGTH_SHORT).show();
                    }
                });
                // The cast passes one null Void element rather than a null array to the varargs
                // parameter.
                passwordRequestToken.execute((Void)null);
            }
        }
    }

}
