/*
 * Lets the user report a media item under one of seven categories. Each table row sends a
 * ReportPhotoTask for the "media_id" from the launching intent; the screen closes on success and
 * stays open on failure. Leaving through back or goBack also returns RESULT_OK with an empty
 * intent, so the result code alone does not tell the caller whether a report was sent.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TableRow;
import android.widget.Toast;

import com.telrarix.telrarix.task.RemoteFetchTask;
import com.telrarix.telrarix.task.ReportPhotoTask;

public class ReportPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * A row's position in this array is the category number sent, 0 to 6, so reordering it changes
     * which category each row reports.
     */
    private static final int report_rows[] = {
            R.id.report_photo_cat_1_row,
            R.id.report_photo_cat_2_row,
            R.id.report_photo_cat_3_row,
            R.id.report_photo_cat_4_row,
            R.id.report_photo_cat_5_row,
            R.id.report_photo_cat_6_row,
            R.id.report_photo_cat_7_row,
    };

    /**
     * Stays -1 when the intent has no "media_id" extra, and is sent as it is.
     */
    private int mediaId = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_photo);
        Utils.setupStatusBar(this);
        setupRowAction();
        mediaId = getIntent().getIntExtra("media_id", -1);
    }

    private void setupRowAction() {
        for (int i=0; i<report_rows.length; i++) {
            TableRow tableRow = (TableRow) findViewById(report_rows[i]);
            // A row missing from the layout is skipped; the other rows keep their array index as
            // their tag.
            if (tableRow != null) {
                tableRow.setOnClickListener(this);
                tableRow.setTag(i);
            }
        }
    }

    @Override
    public void onClick(View v) {
        //the row tag is the report category
        ReportPhotoTask reportPhotoTask = new ReportPhotoTask(getApplicationContext());
        reportPhotoTask.setMediaId(mediaId);
        reportPhotoTask.setCategory((Integer) v.getTag());
        reportPhotoTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
            @Override
            public void onSuccess(int errcode) {
                Toast.makeText(getApplicationContext(),R.string.report_success,Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                // The result goes to the parent activity when this one is embedded.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, data);
                } else {
                    getParent().setResult(Activity.RESULT_OK, data);
                }
                finish();
            }

            @Override
            public void onFailure(int errcode) {
                // The screen stays open after a failure, so the user can tap a row again.
                Toast.makeText(getApplicationContext(),R.string.report_error,Toast.LENGTH_SHORT).show();
            }
        });
        reportPhotoTask.execute((Void)null);
    }

    /**
     * Takes a View so it can serve as a click handler; onBackPressed passes null, which the method
     * never reads.
     */
    public void goBack(View view) {
        Intent data = new Intent();
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }
}
