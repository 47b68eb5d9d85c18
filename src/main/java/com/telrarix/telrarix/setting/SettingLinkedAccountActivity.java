/*
 * Shows which Instagram, Flickr and 500px accounts are linked, and starts linking or unlinking one
 * when its row is tapped. fetchLinkedInfo runs FetchLinkedAccountTask behind a progress overlay
 * and, on success, fills each service's username label and linked flag. onClick reads that flag to
 * open either AccountAuthorizationActivity or AccountUnlinkActivity, with a request code that
 * names the service and the direction. onActivityResult then reads the returned extra: after a
 * link it waits and fetches again, and after an unlink it resets the row locally. The three linked
 * flags are the state these paths share.
 */
package com.telrarix.telrarix.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.register.CustomLinkMovementMethod;
import com.telrarix.telrarix.task.DelayedTask;
import com.telrarix.telrarix.task.FetchLinkedAccountTask;

import java.util.List;

public class SettingLinkedAccountActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Start false and become true only in fetchLinkedInfo's success callback; onActivityResult
     * sets one back to false after an unlink. Each flag decides whether a tap on its row links or
     * unlinks.
     */
    private boolean instagramLinked = false;
    private boolean flickrLinked = false;
    private boolean fivepxLinked = false;
    private RelativeLayout progressView;
    // request codes
    private static final int INS_UNLINK_CODE = 100;
    /**
     * Unlink codes are 100, 200 and 300, and link codes are 1000, 2000 and 3000, for Instagram,
     * Flickr and 500px in that order; onActivityResult relies on all six being distinct to tell
     * both the service and the direction.
     */
    private static final int FLICKR_UNLINK_CODE = 200;
    private static final int FIVEPX_UNLINK_CODE = 300;
    private static final int INS_LINK_CODE = 1000;
    private static final int FLICKR_LINK_CODE = 2000;
    private static final int FIVEPX_LINK_CODE = 3000;
    /**
     * The rows that get this activity as click listener; each id also needs a case in onClick's
     * switch.
     */
    private static int[] row_ids = {
            R.id.linked_account_activity_instagram_row,
            R.id.linked_account_activity_flickr_row,
            R.id.linked_account_activity_500px_row
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_linked_account);

        progressView = Utils.createProgressView(getApplicationContext());
        // The overlay is added to the first child of the content frame and brought to the front,
        // so it draws over the rows while a fetch runs.
        ViewGroup rootView = (ViewGroup)((ViewGroup)(findViewById(android.R.id.content))).getChildAt(0);
        rootView.addView(progressView);
        rootView.bringChildToFront(progressView);

        TextView linkIntroTextView = (TextView) findViewById(R.id.linked_account_intro_view);
        // The movement method lets links in the intro text respond to taps; setTextViewHTML turns
        // the string resource's markup into spans.
        linkIntroTextView.setMovementMethod(CustomLinkMovementMethod.getInstance(getApplicationContext()));
        setTextViewHTML(linkIntroTextView, getText(R.string.linked_account_intro).toString());

        fetchLinkedInfo();
        setupRowAction();
    }

    private void setupRowAction() {
        for (int row : row_ids) {
            TableRow tableRow = (TableRow) findViewById(row);
            // A row missing from the layout is skipped instead of causing a failure.
            if (tableRow != null) {
                tableRow.setClickable(true);
                tableRow.setOnClickListener(this);
            }
        }
    }

    protected void setTextViewHTML(TextView text, String html)
    {
        // Html.fromHtml turns the markup into styled text carrying spans, and the
        // SpannableStringBuilder copy keeps those spans in a mutable form for the TextView.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        text.setText(strBuilder);
    }

    private void fetchLinkedInfo() {
        progressView.setVisibility(View.VISIBLE);
        FetchLinkedAccountTask fetchLinkedAccountTask = new FetchLinkedAccountTask(getApplicationContext());
        fetchLinkedAccountTask.setListener(new FetchLinkedAccountTask.TaskListener() {
            @Override
            public void onSuccess(List<String> accountType, List<String> accountId) {
                progressView.setVisibility(View.INVISIBLE);
                for (int i = 0; i < accountType.size(); ++i) {
                    TextView textView = null;
                    if (accountType.get(i).equalsIgnoreCase("instagram")) {
                        textView = (TextView) findViewById(R.id.linked_account_instagram_username);
                        instagramLinked = true;
                    } else if (accountType.get(i).equalsIgnoreCase("500px")) {
                        textView = (TextView) findViewById(R.id.linked_account_500px_username);
                        fivepxLinked = true;
                    } else if (accountType.get(i).equalsIgnoreCase("flickr")) {
                        textView = (TextView) findViewById(R.id.linked_account_flickr_username);
                        flickrLinked = true;
                    }

                    if (textView != null) {
                        textView.setText(accountId.get(i));
                    }
                }
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.failed_read_info, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        fetchLinkedAccountTask.execute((Void)null);
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // type stays empty for an unhandled view id, which makes the method do nothing.
        String type = "";
        String userName = "";
        int code = -1;
        boolean launchLink = false;

        switch (v.getId()) {
            case R.id.linked_account_activity_instagram_row:
                type = "instagram";
                // Example: with instagramLinked false, launchLink is true, code is 1000 and
                // AccountAuthorizationActivity opens; once the account is linked, the same tap
                // sends code 100 to AccountUnlinkActivity.
                launchLink = !instagramLinked;
                code = launchLink ? INS_LINK_CODE : INS_UNLINK_CODE;
                // Passes on whatever text the label currently holds as the username.
                userName = ((TextView)findViewById(R.id.linked_account_instagram_username)).getText().toString();
                break;
            case R.id.linked_account_activity_flickr_row:
                type = "flickr";
                launchLink = !flickrLinked;
                code = launchLink ? FLICKR_LINK_CODE : FLICKR_UNLINK_CODE;
                userName = ((TextView)findViewById(R.id.linked_account_flickr_username)).getText().toString();
                break;
            case R.id.linked_account_activity_500px_row:
                type = "500px";
                launchLink = !fivepxLinked;
                code = launchLink ? FIVEPX_LINK_CODE : FIVEPX_UNLINK_CODE;
                userName = ((TextView)findViewById(R.id.linked_account_500px_username)).getText().toString();
                break;
        }
        if (!type.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), launchLink ? AccountAuthorizationActivity.class : AccountUnlinkActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("username", userName);
            startActivityForResult(intent, code);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; both branches read their outcome from boolean extras in data.
        if (requestCode == INS_LINK_CODE || requestCode == FLICKR_LINK_CODE ||
                requestCode == FIVEPX_LINK_CODE) {
            boolean success = data.getBooleanExtra("authorized", false);
            if (success) {
                progressView.setVisibility(View.VISIBLE);
                // After a successful link, the list is fetched again only once a DelayedTask of
                // 5000 has finished, with the overlay shown in the meantime; that fetch is what
                // sets the linked flag.
                DelayedTask delayedTask = new DelayedTask(5000, new DelayedTask.TaskListener() {
                    @Override
                    public void onFinished() {
                        fetchLinkedInfo();
                    }
                });
                delayedTask.execute((Void)null);
            }
        } else if (requestCode == INS_UNLINK_CODE || requestCode == FLICKR_UNLINK_CODE ||
                requestCode == FIVEPX_UNLINK_CODE) {
            // An unlink is applied locally without a new fetch: the service's flag goes false and
            // its label shows the not-linked text, so the next tap on that row starts a link.
            TextView textView = null;
            boolean unlinked = data.getBooleanExtra("unlinked", false);
            if (unlinked) {
                switch (requestCode) {
                    case INS_UNLINK_CODE:
                        textView = (TextView) findViewById(R.id.linked_account_instagram_username);
                        instagramLinked = false;
                        break;
                    case FLICKR_UNLINK_CODE:
                        textView = (TextView) findViewById(R.id.linked_account_flickr_username);
                        flickrLinked = false;
                        break;
                    case FIVEPX_UNLINK_CODE:
                        textView = (TextView) findViewById(R.id.linked_account_500px_username);
                        fivepxLinked = false;
                        break;
                }
                if (textView != null) {
                    textView.setText(getText(R.string.not_linked));
                }
            }
        }
    }
}
