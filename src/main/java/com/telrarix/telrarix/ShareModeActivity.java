/*
 * Lets the user pick a share mode, an index from 0 to 4, and returns it together with any picked
 * users. onCreate checks the radio for the incoming mode. Tapping a plain mode finishes at once.
 * The two user-list modes open ShareContactActivity first and take effect only if users come back.
 * pickingMode remembers which of those two rows opened the picker.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.telrarix.telrarix.Object.ShareContact;

import java.util.ArrayList;

/**
 * Picks who a photo is shared with; the users of modes 2 and 4 are picked in ShareContactActivity.
 */
public class ShareModeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code checked in onActivityResult.
     */
    private static final int SHARE_CONTACT_CODE = 1000;

    /**
     * Indexed by share mode: public, private, selected users, followers, excluded users.
     */
    private static int[] row_ids = {
            R.id.share_mode_public_row,
            R.id.share_mode_private_row,
            R.id.share_mode_selected_row,
            R.id.share_mode_follower_row,
            R.id.share_mode_exclude_row
    };
    /**
     * Same order as row_ids, so index i links a row, its radio and share mode i.
     */
    private static int[] radio_ids = {
            R.id.share_mode_public_radio,
            R.id.share_mode_private_radio,
            R.id.share_mode_selected_radio,
            R.id.share_mode_follower_radio,
            R.id.share_mode_exclude_radio
    };

    /**
     * Mode index, 0 when the intent carries none.
     */
    private int shareMode = 0;
    /**
     * Set to 2 or 4 when the contact picker opens and read when it returns.
     */
    private int pickingMode = 0;
    private ArrayList<ShareContact> selectedUsers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_mode);

        Utils.setupStatusBar(this);

        shareMode = getIntent().getIntExtra("share_mode", 0);
        // May be null. It is passed to the picker and returned in the result as it is.
        selectedUsers = getIntent().getParcelableArrayListExtra("selected_users");
        // An incoming mode outside 0 to 4 leaves every radio unchecked.
        for (int i = 0; i < row_ids.length; i++) {
            findViewById(row_ids[i]).setOnClickListener(this);
            ((RadioButton) findViewById(radio_ids[i])).setChecked(i == shareMode);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < row_ids.length; i++) {
            if (row_ids[i] != v.getId()) {
                continue;
            }
            // The current mode and users stay unchanged until the picker returns a non-empty list.
            if (i == 2 || i == 4) {
                pickingMode = i;
                Intent intent = new Intent(getApplicationContext(), ShareContactActivity.class);
                // A null list is not put into the intent, so the picker then gets no
                // "selected_users" extra.
                if (selectedUsers != null) {
                    intent.putParcelableArrayListExtra("selected_users", selectedUsers);
                }
                startActivityForResult(intent, SHARE_CONTACT_CODE);
            } else {
                // the other modes send no users
                shareMode = i;
                selectedUsers = null;
                goBack(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHARE_CONTACT_CODE) {
            // Tapping the exclude row and picking two users returns mode 4 with those two. An
            // empty or missing list keeps this screen open.
            ArrayList<ShareContact> users = data.getParcelableArrayListExtra("selected_users");
            // with nobody picked the mode stays as it was
            if (users != null && users.size() > 0) {
                shareMode = pickingMode;
                selectedUsers = users;
                goBack(null);
            }
        }
    }

    /**
     * Always returns the mode, so PhotoShareActivity can read the result without a null check.
     */
    public void goBack(View v) {
        Log.d("xxx", "share mode: " + shareMode);
        Intent intent = new Intent();
        intent.putExtra("share_mode", shareMode);
        // Null for any mode set by a plain row tap.
        intent.putParcelableArrayListExtra("selected_users", selectedUsers);
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }
}
