/*
 * Edits one text field of the user's profile (nickname, email, password or bio), chosen by the
 * request_code extra that SettingActivity sends. onCreate fills the title and text box from the
 * extras. updateAttr checks the trimmed text for that field, sends it through UpdateUserTask and,
 * on success, returns the text as display_value so SettingActivity can update Globals. Backing out
 * returns an empty result, which the caller treats as no change.
 */
package com.telrarix.telrarix.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.RemoteFetchTask;
import com.telrarix.telrarix.task.UpdateUserTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SettingAttrChangeActivity extends AppCompatActivity {
    /**
     * Defaults to -1 when the extra is missing, which makes updateAttr return without sending
     * anything.
     */
    private int requestCode = -1;
    /**
     * Blocks a second submit while a request is pending; each early return and both callbacks
     * reset it.
     */
    private boolean updateInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_attr_change);
        Utils.setupStatusBar(this);

        TextView textView = (TextView)findViewById(R.id.setting_attr_edit_textbox);
        String displayValue = getIntent().getStringExtra("display_value");
        if (displayValue != null) {
            textView.setText(displayValue);
        }
        String title = getIntent().getStringExtra("title_value");
        if (title != null) {
            textView = (TextView)findViewById(R.id.setting_attr_edit_title);
            textView.setText(title);
        }

        this.requestCode = getIntent().getIntExtra("request_code", -1);
    }

    /**
     * Returns RESULT_OK with no extras; SettingActivity finds no display_value and keeps the old
     * value.
     */
    public void goBack(View v) {
        Intent intent = new Intent();
        if (getParent() == null) {
            setResult (RESULT_OK, intent);
        } else {
            getParent().setResult (RESULT_OK, intent);
        }
        finish();
    }
    @Override
    public void onBackPressed() {
        this.goBack(null);
    }

    /**
     * Runs on the save button; the checks for each field run before the task is given a listener
     * or started, so rejected input never reaches the server.
     */
    public void updateAttr(View v) {
        if (!updateInProgress) {
            updateInProgress = true;
            TextView textView = (TextView) findViewById(R.id.setting_attr_edit_textbox);
            final String attrValue = textView.getText().toString().trim();
            UpdateUserTask updateUserTask = new UpdateUserTask(getApplicationContext());
            if (requestCode == SettingActivity.BIO_CHANGE_CODE) { //Bio
                updateUserTask.setBio(attrValue);
                updateUserTask.setActionType(UpdateUserTask.ActionType.bio);
            } else if (requestCode == SettingActivity.EMAIL_CHANGE_CODE) { // email
                // Empty text, or text that fails Android's EMAIL_ADDRESS pattern, shows an error
                // and clears the flag so the user can try again.
                if (attrValue.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(attrValue).matches()) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.email_invalid_error, Toast.LENGTH_SHORT);
                    toast.show();
                    updateInProgress = false;
                    return;
                }
                updateUserTask.setActionType(UpdateUserTask.ActionType.email);
                updateUserTask.setEmail(attrValue);
            } else if (requestCode == SettingActivity.NAME_CHANGE_CODE) { //nickname
                if (attrValue.isEmpty()) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.nickname_empty_error, Toast.LENGTH_SHORT);
                    toast.show();
                    updateInProgress = false;
                    return;
                }
                updateUserTask.setActionType(UpdateUserTask.ActionType.nickname);
                updateUserTask.setNickname(attrValue);
            } else if (requestCode == SettingActivity.PASSWORD_CHANGE_CODE) { //password
                // The length check already covers empty text; after trimming, three characters
                // fail and four pass.
                if (attrValue.isEmpty() || attrValue.length() < 4) {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.password_invalid_error, Toast.LENGTH_SHORT);
                    toast.show();
                    updateInProgress = false;
                    return;
                }
                updateUserTask.setActionType(UpdateUserTask.ActionType.password);
                updateUserTask.setUsername(Globals.USER.username);
                // Only the hex SHA-1 digest of the password is sent, together with the current
                // username; SettingActivity stores the same digest locally once this screen
                // returns.
                updateUserTask.setPassword(new String(Hex.encodeHex(DigestUtils.sha(attrValue))));
            } else {
                // Any other request code, including the -1 default, ends here without a request.
                updateInProgress = false;
                return;
            }

            updateUserTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                @Override
                public void onSuccess(int errcode) {
                    updateInProgress = false;
                    // errcode 0 means success; any other code keeps the screen open with an error
                    // so the text can be edited and sent again.
                    if (errcode != 0) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.update_user_general_error, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Intent intent = new Intent();
                        // The trimmed text is returned, not the digest, so for passwords
                        // SettingActivity hashes it itself.
                        intent.putExtra("display_value", attrValue);
                        if (getParent() == null) {
                            setResult(RESULT_OK, intent);
                        } else {
                            getParent().setResult(RESULT_OK, intent);
                        }
                        finish();
                    }
                }

                @Override
                public void onFailure(int errcode) {
                    updateInProgress = false;
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.update_user_general_error, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            updateUserTask.execute((Void) null);
        }
    }
}
