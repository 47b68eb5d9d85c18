/*
 * Runs the first registration screen. The typed username is normalized by removing all whitespace
 * and lowercasing it, then checked locally for at least 3 characters. It is then checked with
 * UsernameValidateTask, and only code 300, meaning no such user, opens RegisterActivity with the
 * name. The activity is both the click listener of the next button and the TextWatcher of the
 * field, which enables that button only while the raw text has at least 3 characters. The
 * validateInProgress flag stops overlapping checks.
 */
package com.telrarix.telrarix.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.UsernameValidateTask;

/**
 * Username Validate activity, only accept username and check if username is already used in system
 */
public class RegisterUsernameValidateActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    /**
     * Set before the task starts and cleared at the end of both listener methods; unlike the
     * password screens, goBack ignores it.
     */
    private boolean validateInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_username_validate);
        Utils.setupStatusBar(RegisterUsernameValidateActivity.this);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView nextStep = (TextView)findViewById(R.id.register_username_validate_next_step);
        // The button starts gray and disabled because the field starts empty; onTextChanged takes
        // over from the first edit.
        nextStep.setTextColor(getResources().getColor(R.color.colorDarkGray));
        nextStep.setEnabled(false);
        nextStep.setOnClickListener(this);

        EditText usernameEditText = (EditText)findViewById(R.id.register_username_validate_edittext);
        usernameEditText.addTextChangedListener(this);
        usernameEditText.requestFocus();
        // toggleSoftInput with SHOW_IMPLICIT asks for the keyboard after focusing the field; being
        // a toggle, it hides the keyboard if it is already showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    private String getUsernameString() {
        final EditText usernameEditText = (EditText)findViewById(R.id.register_username_validate_edittext);
        // Removes whitespace anywhere in the text, not only at the ends, then lowercases: " Ann
        // Lee " becomes "annlee".
        return usernameEditText.getText().toString().replaceAll("\\s+","").toLowerCase();
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        final String username = getUsernameString();

        EditText usernameEditText = (EditText)findViewById(R.id.register_username_validate_edittext);
        // Writes the normalized name back so the user sees what is checked; setText fires
        // onTextChanged, so the button state follows the new length, and setSelection puts the
        // cursor at the end.
        usernameEditText.setText(username);
        usernameEditText.setSelection(usernameEditText.length());

        // Checked after normalization: "a b" enables the button with 3 raw characters but becomes
        // "ab" and is rejected here.
        if(username.isEmpty() || username.length() < 3) {
            Toast.makeText(getApplicationContext(), R.string.username_invalid, Toast.LENGTH_SHORT).show();
        }
        else {
            if(!validateInProgress) {
                validateInProgress = true;
                UsernameValidateTask usernameValidateTask = new UsernameValidateTask(getApplicationContext(), username);
                usernameValidateTask.setListener(new UsernameValidateTask.TaskListener() {
                    @Override
                    public void onSuccess(int errcode) {
                        // 300: user does not exist, so the name is free
                        if(errcode == 300) {
                            Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                            intent.putExtra("username", username);
                            startActivity(intent);
                        }
                        else {
                            // Any other code, including 0, is reported as the name already being
                            // used.
                            Toast.makeText(getApplicationContext(), R.string.username_used, Toast.LENGTH_SHORT).show();
                        }
                        // Cleared after RegisterActivity is started, so returning to this screen
                        // allows another check.
                        validateInProgress = false;
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(getApplicationContext(), R.string.username_validate_error, Toast.LENGTH_SHORT).show();
                        validateInProgress = false;
                    }
                });
                usernameValidateTask.execute((Void)null);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextView nextStep = (TextView)findViewById(R.id.register_username_validate_next_step);
        // Counts raw characters, spaces included, so the button can be enabled for text that
        // normalizes to fewer than 3 characters.
        if(s.length() >= 3) {
            nextStep.setTextColor(getResources().getColor(android.R.color.white));
            nextStep.setEnabled(true);
        }
        else {
            nextStep.setTextColor(getResources().getColor(R.color.colorDarkGray));
            nextStep.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

}
