/*
 * Shows one linked external account, given by the "type" and "username" intent extras, with a
 * button that unlinks it. Pressing the button shows a progress overlay and runs an
 * AccountUnlinkTask for the lowercased type. On success the activity finishes with the extra
 * "unlinked" set to true. On failure it shows a toast and stays open, and leaving by Back or
 * goBack returns RESULT_OK without that extra.
 */
package com.telrarix.telrarix.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.AccountUnlinkTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

public class AccountUnlinkActivity extends AppCompatActivity implements View.OnClickListener {

    private String accountType;
    private RelativeLayout progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_unlink);

        accountType = getIntent().getStringExtra("type");
        String username = getIntent().getStringExtra("username");

        // Both extras are required, because the type is sent to the task and the username is only
        // displayed.
        if (accountType == null || username == null) {
            goBack(null);
            return;
        }

        // set account type
        TextView typeView = (TextView) findViewById(R.id.account_unlink_title);
        typeView.setText(accountType.toUpperCase());

        // set username
        TextView usernameView = (TextView) findViewById(R.id.account_unlink_username);
        usernameView.setText(username);

        // create progress view
        progressView = Utils.createProgressView(getApplicationContext());
        final ViewGroup contentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.addView(progressView);
        contentView.bringChildToFront(progressView);
        // Added hidden; it is shown only while the unlink task runs.
        progressView.setVisibility(View.INVISIBLE);

        findViewById(R.id.account_unlink_action).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_unlink_action) {
            // The overlay covers the screen during the request, which blocks a second tap on the
            // button.
            progressView.setVisibility(View.VISIBLE);

            AccountUnlinkTask accountUnlinkTask = new AccountUnlinkTask(getApplicationContext(), accountType.toLowerCase());
            accountUnlinkTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                @Override
                public void onSuccess(int errcode) {
                    progressView.setVisibility(View.INVISIBLE);

                    // finish
                    Intent intent = new Intent();
                    // Callers tell a completed unlink apart from a plain exit by this extra, since
                    // the result code is RESULT_OK either way.
                    intent.putExtra("unlinked", true);
                    if(getParent() == null) {
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }

                @Override
                public void onFailure(int errcode) {
                    progressView.setVisibility(View.INVISIBLE);
                    // The activity stays open after the toast, so the user can try again.
                    Toast.makeText(getApplicationContext(), R.string.failed_unlink_account, Toast.LENGTH_SHORT).show();
                }
            });
            accountUnlinkTask.execute((Void)null);
        }
    }

    /**
     * Same RESULT_OK routing as the success path, but without "unlinked".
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

}
