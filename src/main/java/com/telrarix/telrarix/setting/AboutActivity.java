/*
 * Shows the app's about screen: a version label and four clickable rows, which open a bundled
 * license page, the terms and privacy pages, or an account-deletion prompt. onCreate registers the
 * activity itself as the click listener for every id in row_ids, and onClick branches on the
 * clicked row's id. Confirming deletion clears the saved login in shared preferences, shuts down
 * the chat socket on a background thread, and restarts MainActivity in a fresh task.
 */
package com.telrarix.telrarix.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.telrarix.telrarix.ChatWebSocket;
import com.telrarix.telrarix.MainActivity;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.WebViewActivity;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Rows wired to onClick in setupRowAction; each id here needs a matching case in onClick, or
     * its clicks fall to the default branch and do nothing.
     */
    private static int[] row_ids = {
            R.id.about_activity_open_license_row,
            R.id.about_activity_terms_row,
            R.id.about_activity_privacy_row,
            R.id.about_activity_delete_account_row
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Utils.setupStatusBar(this);

        TextView versionView = (TextView) findViewById(R.id.about_activity_version);
        // The localized label from R.string.version_number followed by a version string that is
        // fixed in code.
        versionView.setText(getText(R.string.version_number) + " 1.6.18");

        setupRowAction();
    }

    /**
     * Matches the signature of an XML onClick handler; the view argument is not used.
     */
    public void goBack(View v) {
        finish();
    }

    private void setupRowAction() {
        for(int id : row_ids) {
            TableRow row = (TableRow) findViewById(id);
            // An id missing from the inflated layout gives null, and that row is skipped instead
            // of throwing.
            if (row != null) {
                row.setClickable(true);
                row.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // getLanguage returns only the language code, e.g. "zh" for both zh_CN and zh_TW, so the
        // check below matches every Chinese variant.
        String lang = Locale.getDefault().getLanguage();

        switch (v.getId()) {
            case R.id.about_activity_open_license_row:
                Intent licenseIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                licenseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                licenseIntent.putExtra("url", "file:///android_res/raw/open_source_license.html");
                licenseIntent.putExtra("title", getApplicationContext().getResources().getString(R.string.open_source_license));
                startActivity(licenseIntent);
                break;
            case R.id.about_activity_terms_row:
                Intent termIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                termIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With a language such as "en" or "fr", the non-Chinese terms page is chosen.
                if (lang != null && lang.startsWith("zh")) {
                    termIntent.putExtra("url", "http://www.photoshare.example/ios/support/tmc_cn.html");
                } else {
                    termIntent.putExtra("url", "http://www.photoshare.example/ios/support/tmc.html");
                }
                termIntent.putExtra("title", getApplicationContext().getResources().getString(R.string.terms_and_conditions));
                startActivity(termIntent);
                break;
            case R.id.about_activity_privacy_row:
                Intent privacyIntent = new Intent(getApplicationContext(), WebViewActivity.class);
                privacyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (lang != null && lang.startsWith("zh")) {
                    privacyIntent.putExtra("url", "http://www.photoshare.example/ios/support/privacy_cn.html");
                } else {
                    privacyIntent.putExtra("url", "http://www.photoshare.example/ios/support/privacy.html");
                }
                privacyIntent.putExtra("title", getApplicationContext().getResources().getString(R.string.privacy_policy));
                startActivity(privacyIntent);
                break;
            case R.id.about_activity_delete_account_row:
                // A confirmation dialog; only the positive button acts, and the negative one just
                // dismisses it.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_confirm)
                        .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }})
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // go back to main activity, clear all previous
                                final Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                                // clear username and password, reset authenticated
                                SharedPreferences sharedPreferences = getSharedPreferences("com.telrarix.telrarix", MODE_PRIVATE);
                                // Overwrites the stored credentials with empty strings rather than
                                // removing the keys.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("username", "");
                                editor.putString("password", "");
                                editor.putBoolean("authenticated", false);
                                // commit writes synchronously, so the cleared values are on disk
                                // before MainActivity is started below.
                                editor.commit();
                                // in the background, as logout does: after the socket's own start task
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatWebSocket.shutdown();
                                    }
                                });

                                // a new task: MainActivity may be gone from the stack (WelcomeActivity clears it)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // Together with NEW_TASK, CLEAR_TASK finishes every activity in
                                // the existing task, this one included, so Back cannot return to
                                // the logged-out settings.
                                startActivity(intent);
                            }})
                        .create()
                        .show();
                break;
            default:
                // Clicks on any view not listed in row_ids are ignored.
                break;
        }
    }

}
