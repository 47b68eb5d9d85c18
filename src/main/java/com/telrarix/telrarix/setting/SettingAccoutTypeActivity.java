/*
 * Lets the user choose between a public and a private account and save the choice on the server.
 * Clicks on the two rows update the radio buttons and the pending acctType field, but the global
 * user profile is left untouched. updateAcctType sends the choice with an UpdateUserTask. Only
 * when the server answers with errcode 0 is the value copied into Globals.USER and
 * Globals.USERATTR, and the activity then finishes.
 */
package com.telrarix.telrarix.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.Toast;

import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.RemoteFetchTask;
import com.telrarix.telrarix.task.UpdateUserTask;

public class SettingAccoutTypeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The pending choice, which starts as the current profile type and is written to the globals
     * only after a successful update.
     */
    private UserProfile.AcctType acctType;
    /**
     * Guards against starting a second update while one runs; both callbacks reset it, so a failed
     * update can be retried.
     */
    private boolean updateInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_accout_type);

        Utils.setupStatusBar(this);

        // Set click handler
        TableRow tablePrivate = (TableRow) findViewById(R.id.setting_acct_private_row);
        tablePrivate.setOnClickListener(this);

        TableRow tablePublic = (TableRow) findViewById(R.id.setting_acct_public_row);
        tablePublic.setOnClickListener(this);

        // Set UI Content
        setAcctType(Globals.USER.type == UserProfile.AcctType.Public ? true : false);
        acctType = Globals.USER.type;
    }

    /**
     * Sets both radios from one flag, so exactly one of them is checked.
     */
    private void setAcctType(boolean isPublic) {
        RadioButton priv = (RadioButton) findViewById(R.id.setting_acct_private_radio);
        priv.setChecked(!isPublic);

        RadioButton pub = (RadioButton) findViewById(R.id.setting_acct_public_radio);
        pub.setChecked(isPublic);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.setting_acct_public_row:
                setAcctType(true);
                acctType = UserProfile.AcctType.Public;
                break;
            case R.id.setting_acct_private_row:
                setAcctType(false);
                acctType = UserProfile.AcctType.Private;
                break;
            default:
                break;
        }
    }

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
     * Takes a View so it can serve as a layout click handler; repeated taps while a request is
     * pending return here at once.
     */
    public void updateAcctType(View v) {
        if (updateInProgress) {
            return;
        }
        updateInProgress = true;

        // start an update task
        UpdateUserTask updateUserTask = new UpdateUserTask(getApplicationContext());
        updateUserTask.setAcctType(acctType);
        updateUserTask.setActionType(UpdateUserTask.ActionType.account_type);
        updateUserTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
            @Override
            public void onSuccess(int errcode) {
                updateInProgress = false;

                // onSuccess only means a reply arrived; a nonzero errcode, e.g. 1, is still
                // treated as a failed update, and the activity stays open.
                if (errcode != 0) {
                    Toast.makeText(getApplicationContext(), R.string.update_accttype_error, Toast.LENGTH_SHORT).show();
                } else {
                    // store the new account type
                    Globals.USERATTR.acctType = acctType;
                    // Both global copies are updated so later screens read the new type without
                    // fetching the profile again.
                    Globals.USER.type = acctType;

                    // finish
                    Intent intent = new Intent();
                    if(getParent() == null) {
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            }

            @Override
            public void onFailure(int errcode) {
                updateInProgress = false;
                // The earlier choice stays in the globals, while the radios keep showing the
                // unsaved selection.
                Toast.makeText(getApplicationContext(), R.string.update_accttype_error, Toast.LENGTH_SHORT).show();
            }
        });
        updateUserTask.execute((Void)null);
    }

    @Override
    public void onBackPressed() {
        // Back leaves without saving; any change made only on the radios is dropped.
        goBack(null);
    }
}
