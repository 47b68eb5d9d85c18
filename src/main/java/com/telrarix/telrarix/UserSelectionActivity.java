/*
 * Lets the user pick one contact from the signed-in user's contacts and returns it to the calling
 * activity as a Parcelable "user" extra. The contacts are fetched once with FetchContactTask,
 * starting at 0 and capped at CONFIG.MaxRemoteFetchItemCount, while a progress overlay is shown;
 * groups in the reply are ignored. Leaving by the back button or the system back key also returns
 * RESULT_OK but with no extra, so a result without "user" means nothing was picked.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.task.FetchContactTask;

import java.util.List;

public class UserSelectionActivity extends AppCompatActivity
    implements AdapterView.OnItemClickListener{

    View progressView;
    private UserViewAdapter userViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selection);
        Utils.setupStatusBar(this);

        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup rootViewGroup = (ViewGroup) contentView.getChildAt(0);
        rootViewGroup.addView(progressView);

        ListView listView = (ListView)findViewById(R.id.user_selection_contact_table);
        userViewAdapter = new UserViewAdapter(getApplicationContext(), listView);
        userViewAdapter.setDisableFollow(true);
        listView.setAdapter(userViewAdapter);
        listView.setOnItemClickListener(this);

        FetchContactTask fetchContactTask = new FetchContactTask(getApplicationContext());
        fetchContactTask.setStart(0);
        fetchContactTask.setUserid(Globals.USER.userid);
        fetchContactTask.setCount(CONFIG.MaxRemoteFetchItemCount);
        fetchContactTask.setListener(new FetchContactTask.TaskListener() {
            @Override
            public void onSuccess(List<UserProfile> userList, List<GroupProfile> groupList) {
                progressView.setVisibility(View.INVISIBLE);
                if (userList != null) {
                    userViewAdapter.updateData(userList);
                }
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
        fetchContactTask.execute((Void)null);
    }

    public void goBack(View view) {

        Intent returnIntent = new Intent();

        // Inside a parent activity the result is set on the parent, since that is the activity
        // whose result reaches the caller.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }

        finish();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the adapter's image requests once the window is gone; the null check covers a
        // detach before onCreate finished.
        if (userViewAdapter != null) {
            userViewAdapter.cancelAllImageRequests();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through goBack, so it also ends with RESULT_OK.
        goBack(null);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Sent as a Parcelable, so UserProfile must implement Parcelable for this cast to succeed.
        UserProfile user = (UserProfile)userViewAdapter.getItem(position);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("user", (Parcelable) user);

        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }

        finish();
    }
}
