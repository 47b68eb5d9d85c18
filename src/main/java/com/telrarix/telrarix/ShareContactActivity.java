/*
 * Shows the groups and users the signed-in user can share with and returns the ones the user
 * checked. onCreate reads the earlier selection and the "return_upon_selection" flag from the
 * launching intent, attaches the list adapter and starts a background fetch. On success, groups
 * are listed before users, and each contact is marked checked if it appears in the earlier
 * selection. Tapping a row flips its checked state. goBack sends the adapter's currently checked
 * contacts back under "selected_users" with RESULT_OK; it runs on the back key, and also on any
 * tap when the flag is set.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.ShareContact;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.task.FetchContactTask;

import java.util.ArrayList;
import java.util.List;

public class ShareContactActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {
    private ShareContactAdapter shareContactAdpater;
    /**
     * Holds the contacts checked when the screen opened, taken from the "selected_users" extra. It
     * may be null, which isChecked treats as nothing checked.
     */
    private ArrayList<ShareContact> selectedUsers = null;
    private RelativeLayout progressView = null;
    /**
     * When true, the first tap on a row ends the screen and returns the selection.
     */
    private boolean finishUponSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_contact);

        Utils.setupStatusBar(this);

        // The overlay goes over the root layout and stays visible until the fetch reports back.
        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup viewGroup = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        viewGroup.addView(progressView);
        viewGroup.bringChildToFront(progressView);

        // Defaults to false, so unless the caller asks otherwise the user may check several
        // contacts before leaving.
        finishUponSelection = getIntent().getBooleanExtra("return_upon_selection", false);
        selectedUsers = getIntent().getParcelableArrayListExtra("selected_users");
        ListView contactList = (ListView)findViewById(R.id.photo_share_contact_table);
        contactList.setOnItemClickListener(this);
        shareContactAdpater = new ShareContactAdapter(this);
        contactList.setAdapter(shareContactAdpater);

        // Fetch groups and users the user can share with
        FetchContactTask fetchContactTask = new FetchContactTask(getApplicationContext());
        fetchContactTask.setUserid(Globals.USER.userid);
        // The count comes from the shared CONFIG limit; no start offset is set here.
        fetchContactTask.setCount(CONFIG.MaxRemoteFetchItemCount);
        fetchContactTask.setListener(new FetchContactTask.TaskListener() {
            @Override
            public void onSuccess(List<UserProfile> userProfileList, List<GroupProfile> groupProfileList) {
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
                // This local list shadows the ListView of the same name in onCreate; it only holds
                // the data handed to the adapter.
                List<ShareContact> contactList = new ArrayList<>();
                // Groups are added first, so they appear above users; a group's id is stored in
                // the userid field, and isGroup marks it as a group.
                for (GroupProfile group : groupProfileList) {
                    ShareContact shareContact = new ShareContact();
                    shareContact.userid = group.id;
                    shareContact.name = group.displayName;
                    shareContact.profileImageUrl = group.profileImageUrl;
                    shareContact.isGroup = true;
                    // Example: a group with id 7 is checked only if selectedUsers holds an entry
                    // with userid 7 and isGroup true; a user with id 7 does not match it.
                    shareContact.checked = isChecked(shareContact.userid, true);
                    contactList.add(shareContact);
                }
                for (UserProfile user : userProfileList) {
                    ShareContact shareContact = new ShareContact();
                    shareContact.userid = user.userid;
                    shareContact.name = user.displayName;
                    shareContact.profileImageUrl = user.profileImageUrl;
                    // Each user is matched against the earlier selection as a non-group.
                    shareContact.checked = isChecked(shareContact.userid, false);
                    contactList.add(shareContact);
                }

                // Update adapter with data
                shareContactAdpater.updateData(contactList);
            }

            // On failure the progress overlay is hidden and the list stays empty.
            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
        fetchContactTask.execute((Void)null);
    }

    /**
     * Linear scan by id and kind over the earlier selection, since a group and a user may have the
     * same id.
     */
    private Boolean isChecked(int userid, boolean isGroup) {
        if (selectedUsers != null) {
            for (ShareContact contact : selectedUsers) {
                if (contact.userid == userid && contact.isGroup == isGroup) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // flipChecked changes only the model and does not notify the list, so the tapped row's
        // icon is set here by hand.
        boolean checked = shareContactAdpater.flipChecked(position);
        ImageView checkImageView = (ImageView)view.findViewById(R.id.share_contact_cell_check);
        if (checkImageView != null) {
            checkImageView.setImageResource(checked ? R.drawable.icon_checkmark_on : R.drawable.icon_checkmark_off);
        }
        // With the flag set, the selection made by this tap is returned at once.
        if (finishUponSelection) {
            goBack(null);
        }
    }

    public void goBack(View v) {
        Intent result = new Intent();
        // The list holds only checked rows in list order, groups first, then users. When nothing
        // is checked, the caller receives an empty list.
        ArrayList<ShareContact> shareContactArrayList = shareContactAdpater.getSelectedUsers();
        if (shareContactArrayList != null) {
            result.putParcelableArrayListExtra("selected_users", shareContactArrayList);
        }
        // If this activity is hosted inside a parent activity, the result goes to the parent.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, result);
        } else {
            getParent().setResult(Activity.RESULT_OK, result);
        }
        finish();
    }

    /**
     * Back goes through goBack, so leaving this way still returns the current selection as
     * RESULT_OK.
     */
    public void onBackPressed() {
        goBack(null);
    }
}
