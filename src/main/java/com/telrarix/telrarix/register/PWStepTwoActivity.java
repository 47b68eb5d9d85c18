/*
 * Runs the second password-reset screen. It sends the typed passcode and the email from step one
 * to PasscodeValidateTask. On success it passes the username returned by the task to
 * PWStepThreeActivity as the "username" extra. The requestInProgress flag and the overlay block a
 * second request and a back press while one is running. Every failure, whatever its code, shows
 * the same invalid-passcode message.
 */
package com.telrarix.telrarix.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.PasscodeValidateTask;

/**
 * Password reset step two, let user input passcode for password reset
 */
public class PWStepTwoActivity extends AppCompatActivity {

    private boolean requestInProgress = false;
    private RelativeLayout progressView = null;
    /**
     * The "" default is replaced in onCreate by getStringExtra, which returns null if the extra is
     * missing.
     */
    private String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwstep_two);
        Utils.setupStatusBar(PWStepTwoActivity.this);
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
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

    public void nextStep(View view) {
        final EditText passcodeEditText = (EditText)findViewById(R.id.pwreset_steptwo_passcode);
        // The only local check is that the trimmed passcode is not empty.
        final String passcode = passcodeEditText.getText().toString().trim();
        if(passcode.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.invalid_passcode, Toast.LENGTH_SHORT).show();
        }
        else if(!requestInProgress) {
            requestInProgress = true;
            progressView.setVisibility(View.VISIBLE);
            PasscodeValidateTask passcodeValidateTask = new PasscodeValidateTask(getApplicationContext(), passcode, email);
            passcodeValidateTask.setListener(new PasscodeValidateTask.TaskListener() {
                @Override
                public void onSuccess(String username) {
                    requestInProgress = false;
                    progressView.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(getApplicationContext(), PWStepThreeActivity.class);
                    intent.putExtra("username", username);
                    startActivity(intent);
                }

                @Override
                public void onFailure(int errcode) {
                    requestInProgress = false;
                    progressView.setVisibility(View.INVISIBLE);
                    // for all errors we just show invalid passcode
                    Toast.makeText(getApplicationContext(), R.string.invalid_passcode, Toast.LENGTH_SHORT).show();
                }
            });
            // The cast passes a single null Void element to the varargs parameter.
            passcodeValidateTask.execute((Void)null);
        }
    }

}
